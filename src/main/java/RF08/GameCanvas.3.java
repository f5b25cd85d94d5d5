/*
 * Loads the game's assets in stages and decodes palette-based, run-length-coded images from the
 * resources. processState runs one loading step per call, chosen by animFrame2. The first step
 * also sets the random round parameters that later steps use to pick files and palettes.
 * decodeImage reads a little-endian header, a palette table into cellMap and pixel data in one of
 * three codecs. It records the decoded size in offsetX and offsetY, and stores "cup" files raw in
 * the per-cup arrays for later use. loadStrings and loadTables read sections of one packed
 * resource, and loadTableChunk splits a byte block into the static lookup tables.
 */
package RF08;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  private static boolean running = true;
  public static long elapsedTime = 0L;
  /**
   * decodeImage reuses the existing cellMap rows when this is 5, and keeps cellMap after decoding
   * when it is 5 or 6.
   */
  public static int screenState = 1;
  public static int animFrame2 = 0;
  private static Graphics screenGraphics;
  public static String[] strings;
  static int counter;
  private static int roundCount = 0;
  /**
   * These four arrays are indexed by cup slot and are filled only by decodeImage for "cup" files:
   * the raw coded bytes, the palette entries, the colors per palette and the index bit width.
   */
  static byte[][] frameBytes;
  static int[][] cellIndices;
  static int[] cellOffsets;
  static int[] cupShifts;
  public static Actor focusSprite;
  /**
   * Palette table from the last decode: the first index selects a palette (decodeImage's row
   * argument), the second a color within it.
   */
  static int[][] cellMap;
  public static int frame;
  private static int[] slots = new int[4];
  public static int levelId;
  private static SpriteSheet barSprites;
  private static Image bannerImage4;
  private static Image backgroundImage4;
  private static Image background;
  private static Image highlight;
  private static Image logoImage;
  private static Image panelImage;
  private static Image backImage;
  private static Image fontImage;
  private static Image cachedImage;
  private static Image tempImage;
  static Graphics bufferGraphics;
  public static boolean idle = true;
  public static byte difficulty = 0;
  private static int[] blankSlots = new int[2];
  public static int lastMoveA = 0;
  public static int lastMoveB = 0;
  private static boolean animatingFlag = false;
  static Image sideImageA;
  static Image sideImageB;
  static int currentIcon = 0;
  /**
   * The value 3 means "choose for the round"; processState replaces it on the first step, and the
   * choice then stays until something sets it back to 3.
   */
  static int difficulty2 = 3;
  /**
   * The value 3 means "pick at random"; processState replaces it with randomRange(0, 2).
   */
  static int levelIndex = 3;
  static boolean orbSetting = false;
  /**
   * The value 4 means "pick at random"; processState replaces it with randomRange(0, 3).
   */
  static int ammoSetting = 4;
  static int mapSetting = 5;
  public static long deadlineTicks = 0L;
  public static boolean finished = false;
  public static int exitCode;
  public static int lives;
  public static int phase2;
  private static String[] labels2;
  private static String[] selectedLabels = new String[2];
  public static boolean canLeave;

  /**
   * Any exception from a step is printed and swallowed, so a failed load never stops the caller
   * from going on to the next step.
   */
  private static void processState() {
    try {
      resetKeys();
      switch (animFrame2) {
        case 1:
          roundCount++;
          Unit.flagCount = 0;
          deadlineTicks = 0L;
          finished = false;
          idle = false;
          if (levelIndex == 3) levelIndex = randomRange(0, 2);
          if (phase2 == 2) difficulty2 = 0;
          else if (difficulty2 == 3) {
            // roundCount has already been incremented, so rounds 1 to 3 always get difficulty 0.
            if (roundCount < 4) difficulty2 = 0;
            else {
              int mode = randomRange(0, 9);
              // Only mode 1 gives 1, while modes 0 and 5 give 2 (mode % 5 == 0), so for example 5
              // gives 2 and 7 gives 0.
              difficulty2 = mode == 1 ? 1 : (mode % 5 == 0 ? 2 : 0);
            }
            // mapSetting follows difficulty2: 0 gives 0, 1 gives 4 and 2 gives 5, and 5 is
            // resolved on the next line.
            if (difficulty2 == 0) mapSetting = 0;
            else if (difficulty2 == 1) mapSetting = 4;
            else mapSetting = 5;
          }
          // A 5 becomes 0 when the first draw is 0; otherwise it takes a second draw from
          // randomRange(0, 4), which may itself be 0.
          if (mapSetting == 5) mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
          buildPortraits();
          // The two blank slots are mapped to label indices through levelOffsets when canLeave is
          // set, used directly for board type 0, or else mapped through itemIds.
          if (canLeave) {
            selectedLabels[0] = labels2[levelOffsets[blankSlots[0]]];
            selectedLabels[1] = labels2[levelOffsets[blankSlots[1]]];
          } else if (boardType == 0) {
            selectedLabels[0] = labels2[blankSlots[0]];
            selectedLabels[1] = labels2[blankSlots[1]];
          } else {
            selectedLabels[0] = labels2[itemIds[blankSlots[0]]];
            selectedLabels[1] = labels2[itemIds[blankSlots[1]]];
          }
          exitCode = randomRange(1, 5);
          lives = difficulty2 == 0 ? randomRange(20, 30) : (difficulty2 == 1 ? randomRange(0, 5) : randomRange(6, 19));
          // After the two chosen labels are copied, every other label reference is dropped so
          // those strings can be collected.
          for (int i = 0; i < labels2.length; i++) labels2[i] = null;
          releaseImages();
          initParticles();
          break;
        case 3:
          createBuffer();
          break;
        case 5:
          // Level 2 uses strings[521]; every other level uses strings[520].
          sideImageB = Image.createImage("/RF08" + strings[520 + (levelIndex != 2 ? 0 : 1)]);
          break;
        case 7:
          SpriteSheet.sheets[10].load(strings[503]);
          animFrames = randomRange(0, 9) < 5 ? -1 : 1;
          animationIndex = randomRange(40, 60);
          // bossPhase is 2 when animFrames came out -1, and otherwise equals the random
          // animationIndex.
          bossPhase = animFrames == -1 ? 2 : animationIndex;
          break;
        case 9:
          // The palette row is 3 * levelIndex + difficulty2 except on level 2, where it is
          // difficulty2 alone; for example, level 1 with difficulty 2 uses palette 5.
          sideImageA = loadImage(strings[522 + (levelIndex != 2 ? 0 : 1)], (levelIndex != 2 ? 3 * levelIndex + difficulty2 : difficulty2));
          break;
        case 11:
          // Level 2 reads level table entry 1 and all others read entry 0. Level 1 is then
          // remapped to 0 after the side images were already chosen in steps 5 and 9, so step 13
          // takes the level-0 branch for it.
          loadTables(levelIndex != 2 ? 0 : 1);
          orbSetting = levelIndex == 1;
          if (orbSetting) levelIndex = 0;
          break;
        case 13:
          SpriteSheet.sheets[18].load(strings[511]);
          SpriteSheet.sheets[1].load(strings[494]);
          if (ammoSetting == 4) ammoSetting = randomRange(0, 3);
          SpriteSheet.sheets[3].load(strings[496]);
          Actor.leftWheel.setFrameRange(1, true);
          Actor.rightWheel.setFrameRange(0, true);
          SpriteSheet.sheets[20].load(strings[513]);
          SpriteSheet.sheets[21].load(strings[514]);
          if (levelIndex == 0) {
            SpriteSheet.sheets[15].load(strings[508]);
            Actor.oilFx.screenX = 751;
            Actor.oilFx.screenY = 671;
          } else {
            SpriteSheet.sheets[15].load(strings[518]);
            Actor.oilFx.screenX = 0;
            Actor.oilFx.screenY = 655;
          }
          Actor.oilFx.frameIndex = 0;
          // Actors of the kinds whose sheets are loaded per round re-apply their current frame, so
          // they pick up the sheets just loaded; updateActors skips these same kinds.
          for (int i = 0; i < Actor.actorCount; i++) if (Actor.actorsById[i].kind == 3 || Actor.actorsById[i].kind == 1 || Actor.actorsById[i].kind == 20 || Actor.actorsById[i].kind == 21 || Actor.actorsById[i].kind == 15 || Actor.actorsById[i].kind == 17 || Actor.actorsById[i].kind == 18) Actor.actorsById[i].setFrameRange(Actor.actorsById[i].frameIndex, true);
          break;
        case 15:
          // The bar sheet is created once and then reloaded in place on every pass.
          if (null == barSprites) barSprites = new SpriteSheet();
          barSprites.kind = 50;
          barSprites.load(strings[536]);
          break;
        case 17:
          palette2 = new short[2580];
          SpriteSheet.sheets[1].allocate();
          // Takes the first image of sheet 2 for the resolved mapSetting, so step 1 must already
          // have fixed mapSetting to 0 to 4.
          SpriteSheet.bitmaps[101] = SpriteSheet.sheets[2].images[mapSetting][0];
          break;
        case 19:
          if (phase2 == 0 || phase2 == 3 || phase2 == 6) {
            loadTextData("/RF08/t");
            loadIcons();
          }
          break;
        case 21:
          panelImage = loadImage(strings[526], 0);
          break;
        case 23:
          background = loadImage(strings[537], 0);
          highlight = passThrough(loadImage(strings[540], 0));
          break;
        case 25:
        case 31:
          break;
        case 27:
          logoImage = passThrough(loadImage(strings[539], 0));
          // offsetX and offsetY hold the width and height of the image decodeImage produced last,
          // here the logo.
          clipWidth = offsetX;
          scrollOffset = offsetY;
          break;
        case 29:
          fontImage = passThrough(loadImage(strings[525], 0));
          break;
        case 35:
          backImage = loadImage(strings[541], 0);
          break;
        case 37:
          // Two small offscreen buffers are cleared to black; bufferGraphics and barGraphics keep
          // drawing into them afterwards.
          bannerImage4 = Image.createImage(32, 22);
          bufferGraphics = bannerImage4.getGraphics();
          bufferGraphics.setClip(0, 0, 32, 22);
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, 32, 22);
          backgroundImage4 = Image.createImage(87, 7);
          barGraphics = backgroundImage4.getGraphics();
          barGraphics.setColor(0);
          barGraphics.fillRect(0, 0, 87, 7);
          break;
        case 39:
          lastMoveA = GameState.active2.damage;
          lastMoveB = GameState.activeAi.damage;
          GameState.active2.loadStage(lastMoveA);
          GameState.activeAi.loadStage(lastMoveB);
          setState(10);
          animFrame2 = 38;
          break;
        default:
          // Even and unlisted step values only collect garbage and pause briefly between the
          // loading steps.
          System.gc();
          Thread.sleep(10L);
          break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static Image passThrough(Image image) {
    return image;
  }

  /**
   * Keeps one cached focusSprite and rebuilds it, loading strings[550 + type], only when the
   * requested kind (type + 23) differs from the cached one. Mode 0 plays frame range 1 and
   * advances it on every call, while any other mode holds range 0. The frame is drawn at (120,
   * 120).
   */
  public static void showActor(int type, int mode) {
    int kind = type;
    if (focusSprite == null || focusSprite.kind != (kind + 23)) {
      focusSprite = new Actor();
      focusSprite.kind = (kind + 23);
      focusSprite.sprite = new SpriteSheet();
      focusSprite.sprite.kind = (kind + 23);
      focusSprite.sprite.load(strings[550 + kind]);
    }
    if (mode == 0) {
      focusSprite.setFrameRange(1, false);
      focusSprite.advanceFrame();
    } else focusSprite.setFrameRange(0, true);
    focusSprite.sprite.draw(screenGraphics, 120, 120, false, false, focusSprite.frameImage, mode);
  }

  public static Image loadImage(String name, int row) throws Exception {
    return decodeImage(name, row, false);
  }

  /**
   * Header layout as read: 8 skipped bytes, 16-bit width and height, 10 more skipped bytes, then
   * the palette count and the colors per palette as single bytes, each color a 32-bit value, then
   * a 16-bit codec id and data length, then the pixel codes. row selects which palette colors the
   * pixels.
   */
  public static Image decodeImage(String name, int row, boolean toImage) throws Exception {
    DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/RF08" + name));
    stream.skipBytes(8);
    int width = readShortLE(stream);
    int height = readShortLE(stream);
    stream.skipBytes(10);
    int drawHeight = height;
    // When drawing into a mutable image, pixels are decoded in strips of at most 4800 pixels
    if (toImage && width * drawHeight > 4800) drawHeight = 4800 / width;
    // For example, width 120 and height 160 with toImage give drawHeight 40, so pixels holds one
    // 4800-entry strip.
    int pixelCount = drawHeight * width;
    int[] pixels = new int[pixelCount];
    Image image = null;
    if (toImage) image = Image.createImage(width, height);
    int cols = stream.readUnsignedByte();
    int rows = stream.readUnsignedByte();
    int remaining = rows - 1;
    int mask = 1;
    int bits = 0;
    // Number of bits needed for a palette index, and the matching mask
    while (remaining != 0) {
      remaining >>= 1;
      mask <<= 1;
      bits++;
    }
    // For 16 colors, remaining 15 shifts out in four steps, so mask 16 - 1 = 15 and bits 4; for a
    // single color, mask and bits are 0 and every byte is a pure repeat count.
    mask--;
    // In screenState 5 the existing cellMap rows are overwritten instead of reallocated, so they
    // must already be large enough.
    if (screenState != 5) cellMap = new int[cols][];
    // A 13-character name with "cup" after its first character takes its slot from the next
    // character minus '1', so "cup1" goes to slot 0.
    if (name.length() == 13 && name.substring(1, 4).equals("cup")) {
      int cupIndex = name.charAt(4) - 49;
      cellIndices[cupIndex] = new int[cols * rows];
      cellOffsets[cupIndex] = rows;
    }
    for (int col = 0; col < cols; col++) {
      if (screenState != 5) cellMap[col] = new int[rows];
      for (int r = 0; r < rows; r++) {
        int value = readIntLE(stream);
        // Colors whose alpha byte is zero are normalized to 0, fully transparent black.
        if ((value & 0xff000000) == 0) value = 0;
        cellMap[col][r] = value;
        if (name.length() == 13 && name.substring(1, 4).equals("cup")) cellIndices[name.charAt(4) - 49][col * rows + r] = value;
      }
    }
    int codec = readShortLE(stream);
    int dataLength = readShortLE(stream);
    // Cup files stop here: their coded bytes and index width are kept for later decoding, null is
    // returned, and offsetX, offsetY and cellMap are left as the header loop set them.
    if (name.length() == 13 && name.substring(1, 4).equals("cup")) {
      int cupIndex = name.charAt(4) - 49;
      cupShifts[cupIndex] = bits;
      frameBytes[cupIndex] = new byte[dataLength];
      stream.readFully(frameBytes[cupIndex]);
      stream.close();
      return null;
    }
    int pos = 0;
    int total = width * height;
    int y = 0;
    if (toImage) {
      // Only this codec is handled when drawing in strips; any other codec leaves the created
      // image blank.
      if (codec == '\u64f0') {
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // Each byte writes count + 1 pixels, because the inner loop stops only once left goes
            // negative; with bits 4, byte 0x35 writes four pixels of color 5.
            int color = cellMap[row][code & mask];
            int count = code >> bits;
            while (true) {
              int left = count;
              count = left - 1;
              if (left < 0) continue out;
              // The strip buffer is refilled from its start, and it is flushed to the image at y
              // whenever it fills up or the last pixel is written.
              int x = pos % pixelCount;
              pixels[x] = color;
              pos++;
              if (x != pixelCount - 1 && pos != total) continue;
              Image image2 = Image.createRGBImage(pixels, width, drawHeight, true);
              image.getGraphics().drawImage(image2, 0, y, 0);
              y += drawHeight;
              image2 = null;
            }
          }
      }
    } else {
      if (codec == '\u64f0') {
        // Palette index in the low bits, repeat count in the high bits
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            int color = cellMap[row][code & mask];
            int count = code >> bits;
            while (true) {
              int left = count;
              count = left - 1;
              if (left < 0) continue out;
              // Same byte layout as the strip path, again count + 1 pixels per byte.
              pixels[pos++] = color;
            }
          }
      } else if (codec == '\u27f1') {
        // Bytes above 127 start a run of one color, others are single palette indices
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // For example, bytes 0x83 0x02 write three pixels of color 2, and 0x80 writes none but
            // still consumes its index byte.
            if (code > 127) {
              int index = stream.readUnsignedByte() & 0xff;
              int color = cellMap[row][index];
              int run = code - 128;
              while (true) {
                int left = run;
                run = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = color;
              }
            } else pixels[pos++] = cellMap[row][code];
          }
      } else if (codec == '\u56f2') {
        // Bytes above 127 start a run of literal indices, others a run of one color
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // For example, 0x82 followed by two index bytes writes two pixels, and 0x04 followed
            // by one index byte writes four pixels of that color.
            if (code > 127) {
              code -= 128;
              while (true) {
                int left = code;
                code = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = cellMap[row][stream.readUnsignedByte() & 0xff];
              }
            } else {
              int color = cellMap[row][stream.readUnsignedByte() & 0xff];
              while (true) {
                int left = code;
                code = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = color;
              }
            }
          }
      }
    }
    // The palette is released except in screenState 5 or 6, where it stays available after the
    // decode.
    if (screenState != 5 && screenState != 6) cellMap = (int[][]) null;
    stream.close();
    offsetX = width;
    offsetY = height;
    if (!toImage) image = Image.createRGBImage(pixels, width, height, true);
    System.gc();
    return image;
  }

  /**
   * Reads the packed resource: a 16-bit count N followed by N four-byte entries that are skipped,
   * then the string count, its four-byte entries (also skipped), and that many UTF strings.
   * Strings 72 to 99 then get every apostrophe that borders a space, '!', ',' or '.', or that ends
   * the text, doubled. For example, "dogs' bone" becomes "dogs'' bone". ci++ steps over the
   * inserted quote so it is not doubled again.
   */
  private static void loadStrings(boolean flag) throws Exception {
    DataInputStream stream = new DataInputStream(("/RF08/o").getClass().getResourceAsStream("/RF08/o"));
    stream.skipBytes(stream.readUnsignedShort() * 4);
    int count = stream.readUnsignedShort();
    stream.skipBytes(count * 4);
    strings = null;
    strings = new String[count];
    for (int i = 0; i < count; i++) strings[i] = stream.readUTF();
    stream.close();
    stream = null;
    // Double the apostrophes in these texts
    for (int i = 0; i < 28; i++) {
      String text = strings[72 + i];
      for (int ci = 0; ci < text.length(); ci++) {
        if (text.charAt(ci) == '\'' && ((ci > 1 && text.charAt(ci - 1) == ' ') || ci < text.length() - 1 && (text.charAt(ci + 1) == ' ' || text.charAt(ci + 1) == '!' || text.charAt(ci + 1) == ',' || text.charAt(ci + 1) == '.') || ci == text.length() - 1 || (ci == 0 && text.charAt(ci + 1) != '\'')
          )) {
          String before = text.substring(0, ci);
          String after = text.substring(ci + 1, text.length());
          text = before + "''" + after;
          ci++;
        }
      }
      strings[72 + i] = text;
    }
  }

  /**
   * Skips past the block whose size the first offset entry gives, then reads a table of four-byte
   * entries that act as cumulative end positions. Each section starts with 12 bytes that are
   * skipped. For example, with entries [300, 700], level 1 skips 300 bytes and then 12 more, and
   * reads 700 - 12 - 300 = 388 bytes into mapData2.
   */
  private static void loadTables(int level) throws Exception {
    DataInputStream stream = new DataInputStream(("/RF08/o").getClass().getResourceAsStream("/RF08/o"));
    byte[] offsets = new byte[stream.readUnsignedShort() * 4];
    stream.readFully(offsets);
    stream.skipBytes(readInt(offsets, 0));
    byte[] levelTable = new byte[stream.readUnsignedShort() * 4];
    stream.readFully(levelTable);
    int skip;
    if (level > 0) {
      skip = readInt(levelTable, (level - 1) * 4);
      stream.skipBytes(skip);
    } else skip = 0;
    stream.skip(12L);
    mapData2 = new byte[readInt(levelTable, level * 4) - 12 - skip];
    stream.readFully(mapData2);
    anchorX = 2639;
    anchorY = 1087;
    stream.close();
    stream = null;
  }

  /**
   * Creates the 25-slot sheet array on first use; slot i loads strings[493 + i] unless it is one
   * of the sheets processState loads per round, in which case it is left empty.
   */
  private static void initSprite(int index) {
    if (SpriteSheet.sheets == null) SpriteSheet.sheets = new SpriteSheet[25];
    SpriteSheet.sheets[index] = new SpriteSheet();
    SpriteSheet.sheets[index].kind = index;
    if (493 + index == 496 || 493 + index == 494 || 493 + index == 513 || 493 + index == 514 || 493 + index == 503 || 493 + index == 508 || 493 + index == 511) return;
    SpriteSheet.sheets[index].load(strings[493 + index]);
    // Slots 22 to 24 fill charWidths and charOffsets 0 to 2: a sheet height of 12 gives a width of
    // 16 and an offset of 4.
    if (index >= 22) {
      charWidths[index - 25 + 3] = (byte) (SpriteSheet.sheets[index].heights[0] * 4 / 3);
      charOffsets[index - 25 + 3] = (byte) (charWidths[index - 25 + 3] - SpriteSheet.sheets[index].heights[0]);
    }
  }

  /**
   * lineHeight depends on charWidths[2], so initSprite(24) must run first; a value of 16 gives 54.
   * Actor kinds whose sheets load per round are skipped here and set up in step 13 instead.
   */
  private static void updateActors() {
    lineHeight = charWidths[2] * 3 + 6;
    for (int i = 0; i < Actor.actorCount; i++) {
      Actor.actorsById[i].sprite = SpriteSheet.sheets[Actor.actorsById[i].kind];
      if (Actor.actorsById[i].kind != 3 && Actor.actorsById[i].kind != 1 && Actor.actorsById[i].kind != 20 && Actor.actorsById[i].kind != 21 && Actor.actorsById[i].kind != 10 && Actor.actorsById[i].kind != 15 && Actor.actorsById[i].kind != 17 && Actor.actorsById[i].kind != 18) Actor.actorsById[i].setFrameRange(Actor.actorsById[i].frameIndex, true);
    }
  }

  /**
   * data begins with a 16-bit count N and N 16-bit offsets. Chunk 0 starts right after this index,
   * and chunk k adds entry k - 1 to that base; with N = 8, chunk 3 starts at 18 plus the short at
   * byte 6. The counts are signed bytes, so a byte above 127 reads as negative, and chunks above 8
   * are ignored.
   */
  static void loadTableChunk(byte[] data, int chunk) {
    int offset = 2 + readShort(data, 0) * 2;
    if (chunk != 0) offset += readShort(data, 2 + (chunk - 1) * 2);
    if (chunk == 0) {
      byte count = data[offset++];
      animTable = new byte[count][][];
      for (int i = 0; i < count; i++) {
        byte inner = data[offset++];
        animTable[i] = new byte[inner][];
        for (int j = 0; j < inner; j++) {
          animTable[i][j] = new byte[8];
          System.arraycopy(data, offset, animTable[i][j], 0, 8);
          offset += 8;
        }
      }
    } else if (chunk == 1) {
      byte count = data[offset++];
      mapData = new short[count][];
      for (int i = 0; i < count; i++) {
        short len = readShort(data, offset);
        offset += 2;
        mapData[i] = new short[len];
        for (int j = 0; j < len; j++) {
          mapData[i][j] = readShort(data, offset);
          offset += 2;
        }
      }
    } else if (chunk >= 2 && chunk <= 7) {
      byte count = data[offset++];
      byte[] part = new byte[count];
      System.arraycopy(data, offset, part, 0, count);
      if (chunk == 2) indexTable = part;
      else if (chunk == 3) altIndexTable = part;
      else if (chunk == 4) timeTable = part;
      else if (chunk == 5) auxTableB = part;
      else if (chunk == 6) dataBuffer = part;
      else if (chunk == 7) dataX = part;
    } else if (chunk == 8) {
      byte count = data[offset++];
      shiftTable = new short[count];
      for (int i = 0; i < count; i++) {
        shiftTable[i] = readShort(data, offset);
        offset += 2;
      }
    }
  }

  /**
   * Low byte first: 0x34 then 0x12 gives 0x1234.
   */
  static int readShortLE(DataInputStream stream) throws Exception {
    int unused = 0;
    return (stream.readByte() & 0xff) | (stream.readByte()& 0xff) << 8;
  }

  /**
   * The top byte lands in the sign bit, so colors with alpha 0x80 or more come back negative; the
   * alpha test in decodeImage masks it out.
   */
  static int readIntLE(DataInputStream stream) throws Exception {
    int unused = 0;
    return (stream.readByte() & 0xff) | (stream.readByte()& 0xff) << 8 | (stream.readByte()& 0xff) << 16 | (stream.readByte()& 0xff) << 24;
  }

  /**
   * Wraps values from -size up; value -1 with size 4 gives 3, and 4 gives 0.
   */
  private static int wrapIndex(int value, int size) {
    return (value + size) % size;
  }

  /**
   * keyA wins when both keys are held, and the position moves by one and wraps within count.
   * animate only ever sets animatingFlag and never clears it.
   */
  private static int stepToward(int keyA, int keyB, int pos, int count, boolean animate) {
    if (isKeyPressed(keyA) || isKeyPressed(keyB)) {
      int next;
      if (isKeyPressed(keyA)) {
        pos = pos - 1;
        next = pos;
      } else {
        pos = pos + 1;
        next = pos;
      }
      pos = wrapIndex(next, count);
      animatingFlag = animate ? true : animatingFlag;
    }
    return pos;
  }

  /**
   * The outline and panel are skipped for levelId 113. Text is clipped to the panel interior and
   * moves up 2 pixels per call. When its bottom, scrollY + lineCount * 12, passes above 77, it
   * restarts at 247; for example, five lines restart once scrollY drops below 17.
   */
  private static void drawMessage(String text, int unused) {
    screenGraphics.setClip(0, 0, 240, 320);
    if (levelId != 113) {
      drawRoundedOutline(6, 77, 226, 160, 4, 7104883);
      drawRoundedFill(6, 77, 226, 160, 4, 13816534, true);
    }
    screenGraphics.setClip(6, 93, 226, 138);
    screenGraphics.setColor(16777215);
    int lineCount = drawTextLines(text, levelId != 121 ? 120 : 24, scrollY, 12, 1, levelId != 121 ? 2 : 1, 0, -1, false, true);
    scrollY = scrollY - 2;
    if (scrollY + lineCount * 12 < 77) scrollY = 247;
  }

  private static int scrollY = 0;
  public static String statusText;
  private static int clipWidth;
  private static int scrollOffset;
  public static int lineHeight;
  static byte[][][] animTable;
  public static short mapData[][];
  static int offsetX;
  static int offsetY;
  public static byte indexTable[];
  public static byte altIndexTable[];
  private static byte timeTable[];
  private static byte auxTableB[];
  private static byte dataBuffer[];
  private static byte dataX[];
  static Graphics barGraphics;
  public static byte graphicsData[];
  private static int anchorX;
  private static int anchorY;
  static byte[] mapData2;
  /**
   * Per-line metrics derived by initSprite from the heights of sheets 22 to 24.
   */
  static byte[] charWidths = new byte[3];
  static byte[] charOffsets = new byte[3];
  static int animFrames;
  static int animationIndex;
  static int bossPhase;
  private static short[] palette2;
  static short[] shiftTable;
  /**
   * Label indices used in processState for board types other than 0.
   */
  private static short[] itemIds = new short[58];
  private static int boardType = 0;
  public static boolean canLeaveFlagUnused;
  /**
   * Maps a blank slot to its label index when canLeave is set.
   */
  private static final int[] levelOffsets = {10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167, 64, 15, 117, 168, 137, 7, 121, 138};
}
