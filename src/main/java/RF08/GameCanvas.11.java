/*
 * Runs the screen effects for a 240x320 display: a random cell-by-cell dissolve between cached
 * icon frames painted as slanted tile grids, a run-length palette image loader with tinting, timed
 * placement of a smoke effect, and snow, rain and streak particles. Icon frames are byte arrays
 * whose third- and second-to-last bytes give width and height. switchFrame picks an icon and its
 * partner four slots away, and setFramePair copies both into the 92x52 buffers. prepareFrame
 * shuffles cell coordinates, repeated stepFill calls reveal them, and drawCells paints a buffer.
 * All state is static and shared, including screenGraphics, the viewX/viewY camera, the
 * elapsedTime clock and the particle arrays reused by every weather effect.
 */
package RF08;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  public static int targetX;
  public static int targetY;
  /**
   * Clock compared against nextRefresh and nextEventTime to space out timed work.
   */
  public static long elapsedTime = 0L;
  private static Graphics screenGraphics;
  static int counter;
  static byte[][] frameBytes;
  static int[][] cellIndices;
  static int[] cellOffsets;
  public static Actor focusSprite;
  static int[][] cellMap;
  public static int cursorY2;
  private static int[] slots = new int[4];
  public static int levelId;
  public static int frameDelay = 101;
  public static int menuIndex = 0;
  public static byte difficulty = 0;
  public static int crackLevel;
  protected static int viewX;
  protected static int viewY;
  /**
   * Eight icon slots; each icon pairs with the slot four away (0 with 4, 5 with 1), and the pair
   * fills bufferA and bufferB.
   */
  static byte[][] cachedIcons = new byte[8][];
  static int currentIcon = 0;
  static int baseIndex = 0;
  /**
   * Together with baseIndex it bounds the run of slots that nextIndex cycles through.
   */
  static int barHeight = 8;
  static long nextRefresh = 0L;
  /**
   * cameraX and bannerX hold the current frame's width and height, and bannerY their product, as
   * written by setFrameSize and prepareFrame.
   */
  static int cameraX;
  static int bannerX;
  static int bannerY;
  /**
   * 92 columns by 52 rows = 4784 cells, row stride 92; each byte is a splash tile index or -1 for
   * an empty cell.
   */
  static byte[] bufferA = new byte[4784];
  static byte[] bufferB = new byte[4784];
  /**
   * Cells still to be revealed, packed as (column << 8) | row; countA and cameraY hold the live
   * lengths of orderA and orderB.
   */
  static short[] orderA = new short[4784];
  static short[] orderB = new short[4784];
  static int countA;
  /**
   * Despite the name, the live length of orderB, counted down by stepFill.
   */
  static int cameraY;
  static Image[] splashFrames;
  static int[] palette;
  static int[] paletteTable;
  static long nextEventTime = 0L;
  /**
   * Sixty particles shared by all weather effects: updateSnow moves all of them, updateRain the
   * first bossPhase and drawStreaks the first bossPhase / 2.
   */
  static final short[] particleX = new short[60];
  static final short[] particleY = new short[60];
  static final byte[] particleSpeed = new byte[60];
  static final byte[] particleDrift = new byte[60];
  static int frameCounter;
  static int animStep;
  static final int[] particleColor = new int[60];
  /**
   * Three particle indices drawn as animated sprites instead of dots, one taken from each band of
   * twenty.
   */
  static int[] slotParticles;
  static int[] slotFrames = new int[3];
  static boolean needsReset;
  static int bossPhase;
  public static int laneNow;
  public static int laneBefore;
  public static int currentPos;
  public static boolean paused = true;
  private static int cooldown = 0;
  private static Random random = new Random();

  /**
   * Fills both buffers at once after prepareFrame has set width and height from frame1. frame2 is
   * read with the same width, so both frames must share that layout.
   */
  static void setFramePair(byte[] frame1, byte[] frame2) {
    GameCanvas.prepareFrame(frame1);

    for (int row = 0; row < 52; ++row) {
      for (int col = 0; col < 92; ++col) {
        // Frames are indexed with their own width as stride, buffers with 92; with cameraX 10,
        // cell (3,2) reads index 23 and writes buffer index 187. Cells outside the frame become
        // -1, so drawCells skips them.
        if (col < cameraX && row < bannerX) {
          setPixel(col, row, frame1[col + row * cameraX], bufferA);
          setPixel(col, row, frame2[col + row * cameraX], bufferB);
        } else {
          setPixel(col, row, -1, bufferA);
          setPixel(col, row, -1, bufferB);
        }
      }
    }

  }
  
  /**
   * Restarts the cycle at newBase and delays the next refresh by 50 clock units.
   */
  static void switchFrame(int newBase, int newHeight) {
    nextRefresh = elapsedTime + 50L;
    baseIndex = newBase;
    barHeight = newHeight;
    currentIcon = baseIndex;
    // Partner slot: currentIcon + 4 when that stays below 8, otherwise currentIcon - 4, so base 2
    // pairs with 6 and base 5 with 1.
    GameCanvas.setFramePair(cachedIcons[currentIcon], cachedIcons[currentIcon + 4 < 8 ? currentIcon + 4 : currentIcon - 4]);
  }

  /**
   * Width and height sit at length - 3 and length - 2; the last entry is not read here.
   */
  static void setFrameSize(int[] sizes) {
    cameraX = sizes[sizes.length - 3];
    bannerX = sizes[sizes.length - 2];
    bannerY = cameraX * bannerX;
  }

  /**
   * Builds the reveal orders for the icon after the current one and for its partner. Each grid
   * takes the larger of the incoming icon's and the current frame's sizes, so cells only the old
   * frame covered still get visited and cleared. A null slot leaves the matching order and count
   * untouched.
   */
  static void prepareFrame(byte[] frame) {
    cameraX = frame[frame.length - 3];
    bannerX = frame[frame.length - 2];
    bannerY = cameraX * bannerX;
    int next = nextIndex();
    byte[] icon = cachedIcons[next];
    if (icon != null) {
      int width = icon[icon.length - 3];
      int height = icon[icon.length - 2];
      if (width < cameraX) {
        width = cameraX;
      }

      if (height < bannerX) {
        height = bannerX;
      }

      // With width 12, entry i = 30 packs column 6 and row 2 as 0x0602.
      countA = width * height;

      // each entry packs a cell as (column << 8) | row
      for (int i = 0; i < countA; ++i) {
        orderA[i] = (short) ((i % width << 8) | (i / width & 255));
      }
    }

    icon = cachedIcons[next + 4 < 8 ? next + 4 : next - 4];
    if (icon != null) {
      int width = icon[icon.length - 3];
      int height = icon[icon.length - 2];
      if (width < cameraX) {
        width = cameraX;
      }

      if (height < bannerX) {
        height = bannerX;
      }

      cameraY = width * height;

      for (int i = 0; i < cameraY; ++i) {
        orderB[i] = (short) ((i % width << 8) | (i / width & 255));
      }
    }

  }

  /**
   * Only computes the following slot without storing it; with baseIndex 0 and barHeight 3 it runs
   * 0, 1, 2, then wraps to 0.
   */
  static int nextIndex() {
    return currentIcon < baseIndex + barHeight - 1 ? currentIcon + 1 : baseIndex;
  }

  // Reveals up to 30 randomly chosen cells; returns true once every cell has been drawn.
  static boolean stepFill(byte[] frame, int mode, boolean useB) {
    int width = frame[frame.length - 3];
    int height = frame[frame.length - 2];
    // Any mode other than 1 does nothing and returns false.
    if (mode == 1) {
      for (int step = 0; step < 30; ++step) {
        if (useB) {
          // Reports done only on a call that finds the list empty, so a list emptied on the 30th
          // step returns true on the next call.
          if (cameraY <= 0) {
            return true;
          }

          // The picked entry is removed by shifting the tail down, which keeps the list dense so
          // every cell is drawn exactly once, at a cost linear in the remaining length.
          int pick = GameCanvas.randomRange(0, cameraY - 1);
          int x = (orderB[pick] >> 8) & 255;
          int y = orderB[pick] & 255;
          // Cells outside the new frame get -1, which erases what the previous frame drew there.
          if (x < width && y < height) {
            setPixel(x, y, frame[x + y * width], bufferB);
          } else {
            setPixel(x, y, -1, bufferB);
          }

          for (int i = pick + 1; i < cameraY; ++i) {
            orderB[i - 1] = orderB[i];
          }

          --cameraY;
        } else {
          if (countA <= 0) {
            return true;
          }

          int pick = randomRange(0, countA - 1);
          int x = (orderA[pick] >> 8) & 255;
          int y = orderA[pick] & 255;
          if (x < width && y < height) {
            setPixel(x, y, frame[x + y * width], bufferA);
          } else {
            setPixel(x, y, -1, bufferA);
          }

          for (int i = pick + 1; i < countA; ++i) {
            orderA[i - 1] = orderA[i];
          }

          --countA;
        }
      }
    }

    return false;
  }

  /**
   * Writes into a 92-wide buffer; -1 is kept as the empty marker.
   */
  static void setPixel(int x, int y, int value, byte[] buf) {
    if (value != -1) {
      value = (randomRange(0, 2) << 8) | value;
    }
    buf[x + y * 92] = (byte) value;
  }

  /**
   * Lays the 92x52 grid out as slanted rows: each column step adds (colDx, colDy) and each row
   * step adds (rowDx, rowDy). In layout 1, with origin (0,100), row 1 column 2 lands at x 6 + 12 =
   * 18 and y 102 - 4 = 98. Any exception, such as a bad tile index, silently ends the drawing.
   */
  static void drawCells(int originX, int originY, int layout, byte[] cells) {
    try {
      int drawn = 0;
      int colDx;
      int colDy;
      int rowDx;
      int rowDy;
      if (layout == 1) {
        colDx = 6;
        colDy = -2;
        rowDx = 6;
        rowDy = 2;
      } else if (layout == 2) {
        colDx = 6;
        colDy = -2;
        rowDx = 3;
        rowDy = 3;
      } else {
        colDx = 6;
        colDy = 2;
        rowDx = -3;
        rowDy = 3;
      }

      int rowX = originX;
      int rowY = originY;
      int rowOffset = 0;

      for (int row = 0; row < 52; ++row) {
        int x = rowX;
        int y = rowY;

        for (int col = 0; col < 92; ++col) {
          int cell = cells[col + rowOffset];
          if (cell != -1) {
            // Off-screen cells still advance the position by hand, because continue skips the step
            // at the loop's end.
            if (x + 11 < 0 || y + 24 >= 320) {
              x += colDx;
              y += colDy;
              continue;
            }

            // Once a cell is past the right edge or above the 24-pixel top band, the rest of the
            // row is skipped.
            if (x >= 240 || y + 5 < 24) {
              break;
            }

            if (layout == 1) {
              // Each cell value picks a group of three splash images; layout 1 always uses the
              // middle one, and other layouts pick by the bits above the low byte. Anchor 20 is
              // TOP | LEFT.
              screenGraphics.drawImage(splashFrames[((cell & 255) >> 0) * 3 + 1], x, y, 20);
            } else {
              screenGraphics.drawImage(splashFrames[((cell & 255) >> 0) * 3 + ((cell & 3584) >> 8)], x,
                  y, 20);
            }
          }

          x += colDx;
          y += colDy;
        }

        rowX += rowDx;
        rowY += rowDy;
        rowOffset += 92;
      }
    } catch (Exception ignored) {
    }

  }

  /**
   * Reads width and height after an 8-byte skip, then the color count and a table of 32-bit
   * colors, then run-length pixel indices into palette.
   */
  static void loadImage(String path) throws Exception {
    DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
    in.skipBytes(8);
    int width = readShortLE(in);
    int height = readShortLE(in);
    in.skipBytes(10);
    in.readUnsignedByte();
    int colorCount = in.readUnsignedByte();
    int remaining = colorCount - 1;
    int colorMask = 1;
    int colorBits = 0;

    // number of bits needed to index the palette
    while (remaining != 0) {
      // Counts the bits needed for an index: 16 colors gives remaining 15, four loops, colorBits 4
      // and colorMask 15.
      remaining >>= 1;
      colorMask <<= 1;
      ++colorBits;
    }

    colorMask -= 1;
    int[] levels = new int[colorCount];
    int maxLevel = 0;
    int minLevel = 2147483647;

    for (int i = 0; i < colorCount; ++i) {
      int color = readIntLE(in);
      int level;
      // A zero top (alpha) byte marks a transparent entry; otherwise the green byte becomes the
      // entry's level.
      if ((color & -16777216) == 0) {
        level = -1;
      } else {
        level = (color & 65280) >> 8;
        if (maxLevel < level) {
          maxLevel = level;
        }

        if (minLevel > level) {
          minLevel = level;
        }
      }

      levels[i] = level;
    }

    paletteTable = new int[colorCount];

    for (int i = 0; i < colorCount; ++i) {
      if (levels[i] == -1) {
        paletteTable[i] = -1;
      } else {
        // Scales levels so the brightest maps to 256; level 128 with maxLevel 200 gives 163.
        paletteTable[i] = (levels[i] << 8) / maxLevel;
      }
    }

    in.skipBytes(4);

    int pos = 0;
    int pixelCount = width * height;
    palette = new int[pixelCount];

    // run-length data: high bits hold the repeat count, low bits the palette index
    while (pos < pixelCount) {
      // With colorBits 4, byte 0x35 gives run 3 and index 5, and the inner loop writes index 5 run
      // + 1 = 4 times.
      int packed = in.readUnsignedByte() & 255;
      int run = packed >> colorBits;

      for (int left = run; left >= 0; --left) {
        palette[pos++] = packed & colorMask;
      }
    }

    in.close();
  }

  /**
   * Tints every pixel with color, scaled by its palette level out of 256; transparent entries
   * become 0. pixels must be as long as palette.
   */
  static void applyPalette(int[] pixels, int color) {
    for (int i = 0; i < pixels.length; ++i) {
      int level = paletteTable[palette[i]];
      if (level != -1) {
        // Red and blue are scaled together under mask 0xFF00FF and green on its own. For color
        // 0xFF8040 at level 128 this gives 0xFF7F4020 with full alpha.
        pixels[i] = -16777216 | ((color & 16711935) * level >> 8) & 16711935
            | ((color & '\uff00') * level >> 8) & '\uff00';

      } else {
        pixels[i] = 0;
      }
    }

  }

  /**
   * Places Actor.smokeFx at most once per event interval, starting it only once a position is
   * chosen.
   */
  static void updateSpawn() {
    int start;
    int span;
    if (elapsedTime < nextEventTime) {
      return;
    }
    // In early phases while the view's bottom is above 713, a random point on screen is converted
    // and tested against two target rectangles. A miss leaves nextEventTime alone, so the next
    // call tries again.
    if (GameState.phase <= 15 && viewY + 320 < 713){
      Actor.smokeFx.screenX = GameCanvas.randomRange(viewX, viewX + 240 - 1);
      Actor.smokeFx.screenY = GameCanvas.randomRange(viewY, viewY + 320 - 1);
      GameCanvas.convertTouch(Actor.smokeFx.screenX, Actor.smokeFx.screenY);
      
      if (-528 < targetX && targetX < 618 && -672 < targetY && targetY < -426||688 < targetX && targetX < 848 && -426 < targetY && targetY < 336) {
        nextEventTime = elapsedTime + GameCanvas.randomRange(1, 5);
        Actor.smokeFx.setFrameRange(0, true);
      }
      return;
    }
    else if(GameState.phase == 15){
      start = 0;
      span = 3;
    }
    else {
      // Horizontal camera bands choose a block of spawnPoints entries; viewX 1000 picks among
      // entries 3 to 11.
      if (viewX < 600) {
        start = 24;
        span = 8;
      } else if (viewX < 1392) {
        start = 3;
        span = 9;
      } else if (viewX < 2184) {
        start = 18;
        span = 6;
      } else {
        start = 12;
        span = 6;
      }

    }
    // spawnPoints holds x,y pairs, hence pick * 2.
    int pick = GameCanvas.randomRange(start, start + span - 1);
    Actor.smokeFx.screenX = GameCanvas.spawnPoints[pick * 2 + 0];
    Actor.smokeFx.screenY = GameCanvas.spawnPoints[pick * 2 + 1];
    nextEventTime = elapsedTime + GameCanvas.randomRange(1, 5);
    Actor.smokeFx.setFrameRange(0, true);
  }

  /**
   * random.nextInt() % 100 lies in -99..99, so x spans -237..237, speed 1..11 and drift -1..7.
   */
  static void initParticles() {
    for (int i = 0; i < 60; ++i) {
      particleX[i] = (short) (random.nextInt() % 100 * 240 / 100);
      particleY[i] = (short) (random.nextInt() % 100 * 320 / 100);
      particleSpeed[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
      particleDrift[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
      particleColor[i] = GameCanvas.randomRange(0, 16777215);
    }

    if (slotParticles == null) {
      slotParticles = new int[3];
      int band = 20;

      // Sprite particles run at a fixed speed of 12 and start at a random animation frame.
      for (int slot = 0; slot < 3; ++slot) {
        slotParticles[slot] = GameCanvas.randomRange(band * slot, band * (slot + 1) - 1);
        slotFrames[slot] = GameCanvas.randomRange(0, 8);
        particleSpeed[slotParticles[slot]] = 12;
      }

    }
  }

  /**
   * Advances and draws all sixty snow particles each call, with a shared wind value that changes
   * at random intervals.
   */
  static void updateSnow() {
    needsReset = true;
    if (slotParticles == null) {
      slotParticles = new int[3];
      int band = 20;

      for (int slot = 0; slot < 3; ++slot) {
        slotParticles[slot] = GameCanvas.randomRange(band * slot, band * (slot + 1));
        slotFrames[slot] = GameCanvas.randomRange(0, 8);
        particleSpeed[slotParticles[slot]] = 12;
      }
    }

    int jitter = 0;
    // Wind holds for 121 to 279 calls, then frameCounter is redrawn in -9..9.
    if (animStep > 1) {
      --animStep;
    } else {
      animStep = 200 + random.nextInt() % 100 * 80 / 100;
      frameCounter = random.nextInt() % 100 / 10;
    }

    int flags = 0;
    // Negative wind sets flag 1 on sprite draws.
    if (frameCounter < 0) {
      flags |= 1;
    }

    for (int p = 0; p < 60; ++p) {
      int slot = -1;

      for (int s = 0; s < 3; ++s) {
        if (p == slotParticles[s]) {
          slot = s;
          break;
        }
      }

      // One random int supplies a decimal digit per particle and is refreshed every nine
      // particles; negative digits always count as below 2.
      if (p % 9 == 0) {
        jitter = random.nextInt();
      }

      // A particle falling past 320 restarts at the top and replays its sprite animation from
      // frame 0.
      particleY[p] += particleSpeed[p];
      if (particleY[p] > 320) {
        particleY[p] = 0;
        if (slot != -1) {
          slotFrames[slot] = 0;
        }
      }

      particleX[p] += particleDrift[p] + frameCounter;
      if (particleX[p] > 240) {
        particleX[p] = 0;
      }

      if (particleX[p] < 0) {
        particleX[p] += 240;
      }

      // A digit of 9 raises drift and 0 or 1 lowers it. Drift is then clamped, with values above 5
      // reset to 4.
      int digit = jitter % 10;
      jitter /= 10;
      if (digit > 8) {
        ++particleDrift[p];
      }

      if (digit < 2) {
        --particleDrift[p];
      }

      if (particleDrift[p] < 0) {
        particleDrift[p] = 0;
      }

      if (particleDrift[p] > 5) {
        particleDrift[p] = 4;
      }

      if (slot != -1) {
        SpriteSheet sheet = SpriteSheet.sheets[12];
        Graphics g = screenGraphics;
        int frame;
        // The sprite animation plays frames 0 to 8 once, then holds on 8.
        if (slotFrames[slot] < 9) {
          frame = slotFrames[slot]++;
        } else {
          frame = 8;
        }
        sheet.drawFrame(g, 0, frame, particleX[p], particleY[p], flags, 0, 0);
      } else {
        screenGraphics.setColor(particleColor[p]);
        int w = GameCanvas.randomRange(1, 4);
        int h = GameCanvas.randomRange(1, 4);
        screenGraphics.fillRect(particleX[p], particleY[p], w, h);
      }
    }

  }

  /**
   * Moves the first bossPhase drops in world coordinates, wrapping them into the 240x320 view so
   * they follow the camera.
   */
  static void updateRain() {
    if (animStep > 1) {
      --animStep;
    } else {
      animStep = 200 + random.nextInt() % 100 * 80 / 100;
      frameCounter = random.nextInt() % 100 / 10;
    }

    screenGraphics.setColor(-1);
    int stepX;
    int stepY;
    int wind;
    // In level 50 while not paused, drops move only when currentPos differs from laneBefore and
    // laneNow, cooldown is positive and key code 64 or 4 is held or pressed. The key decides the
    // direction; otherwise they stay still.
    if (levelId == 50 && !paused) {
      if (currentPos != laneBefore && currentPos != laneNow && cooldown > 0) {
        if (isKeyHeld(64) || isKeyPressed(64)) {
          stepX = -1;
          stepY = -1;
          wind = -frameCounter;
        } else if (isKeyHeld(4) || isKeyPressed(4)) {
          stepX = 1;
          stepY = 1;
          wind = frameCounter;
        } else {
          stepX = 0;
          stepY = 0;
          wind = 0;
        }
      } else {
        stepX = 0;
        stepY = 0;
        wind = 0;
      }
    } else {
      stepX = 1;
      stepY = 1;
      wind = frameCounter;
    }

    for (int i = 0; i < bossPhase; ++i) {
      if (particleDrift[i] > 0) {
        particleX[i] += stepX;
      } else {
        particleX[i] -= stepX;
      }

      particleX[i] += wind >> 1;
      particleY[i] += stepY;

      // With viewY 400, a drop at y 100 wraps to 420.
      while (particleY[i] < viewY) {
        particleY[i] += 320;
      }

      while (particleY[i] > viewY + 320) {
        particleY[i] -= 320;
      }

      while (particleX[i] > viewX + 240) {
        particleX[i] -= 240;
      }

      while (particleX[i] < viewX) {
        particleX[i] += 240;
      }

      screenGraphics.fillRect(particleX[i] - viewX, particleY[i] - viewY, 1, 1);
      // A second, 2-pixel dot is drawn 28 right and 36 down from each drop, wrapped back inside
      // the view.
      int x2 = particleX[i] + 28;
      int y2 = particleY[i] + 36;
      if (x2 > viewX + 240) {
        x2 -= 240;
      }

      if (y2 > viewY + 320) {
        y2 -= 320;
      }

      screenGraphics.fillRect(x2 - viewX, y2 - viewY, 2, 2);
    }

  }

  /**
   * Draws half as many particles as updateRain, as slanted lines that fall 15 and shift 9 left per
   * call by default.
   */
  private static void drawStreaks() {
    screenGraphics.setColor(-2368549);
    int count = bossPhase >> 1;
    int stepX;
    int stepY;
    // Uses the same lane, cooldown and key test as updateRain, with the key reversing or starting
    // the motion.
    if (levelId == 50 && !paused) {
      if (currentPos != laneBefore && currentPos != laneNow && cooldown > 0) {
        if (isKeyHeld(64) || isKeyPressed(64)) {
          stepX = 9;
          stepY = -15;
        } else if (isKeyHeld(4) || isKeyPressed(4)) {
          stepX = -9;
          stepY = 15;
        } else {
          stepX = 0;
          stepY = 0;
        }
      } else {
        stepX = 0;
        stepY = 0;
      }
    } else {
      stepX = -9;
      stepY = 15;
    }

    for (int i = 0; i < count; ++i) {
      particleX[i] += stepX;
      particleY[i] += stepY;

      while (particleY[i] < viewY) {
        particleY[i] += 320;
      }

      while (particleY[i] > viewY + 320) {
        particleY[i] -= 320;
      }

      while (particleX[i] > viewX + 240) {
        particleX[i] -= 240;
      }

      while (particleX[i] < viewX) {
        particleX[i] += 240;
      }

      // Each streak runs 3 pixels left and 8 down from the particle's screen position.
      screenGraphics.drawLine(particleX[i] - viewX, particleY[i] - viewY,
          particleX[i] - viewX - 3, particleY[i] - viewY + 8);
    }

  }
}
