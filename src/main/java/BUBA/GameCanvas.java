package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static SplashScreen engine;
   public static GameCanvas instance;
   public static Thread gameThread;
   public static Graphics graphics;
   public static boolean running = true;
   public static int frameCount;
   public static int frameDelta;
   public static long lastFrameTime;
   public static int phase;
   public static int clipBase;
   public static int[] flagBits;
   public static int[] levelIndexes;
   public static int lives;
   public static byte[] buffer;
   public static int fadeLevel2;
   public static byte[][][] levelRoutes;
   public static byte[] keyBuffer;
   public static int[] randomTable;
   public static BitmapFont[] sprites = new BitmapFont[3];
   public static int bestScore;
   public static int keyEvents;
   public static int keyHeld;
   public static int channelJ;
   public static int channelK;
   public static int channelL;
   public static boolean paused;
   public static byte characterId;
   public static byte[] bubbleTypes;
   public static byte[] enemyStats;
   public static Image backgroundImage;
   public static Graphics backBuffer;
   public static int animPhase;
   public static boolean needsRedraw;
   public static int bonus;
   public static int coins;
   public static int delayTicks;
   public static int bonusPoints;
   public static int goalCount;
   public static int errorCode;
   public static int menuIndex;
   public static int menuOffset;
   public static int menuCount;
   public static boolean menuChanged;
   public static int cursorX;
   public static int cursorY;
   public static int cursorTarget;
   public static int cursorStep;
   public static boolean soundEnabled;
   public static int difficulty;
   public static boolean isMenuOpen;
   public static boolean vibrationEnabled;
   public static boolean levelCleared;
   public static int score;
   public static int highScore;
   public static int level;
   public static int stage;
   public static int timeLeft;
   public static int comboCount;
   public static int shotCount;
   public static int idleTicks;
   public static int tutorialStep = 0;
   public static boolean showHints = true;
   public static boolean wasHidden = true;
   public static boolean shown = true;
   int hitCountInstance = 0;
   public static String eventTrace = "";
   static boolean paused3 = false;
   public static boolean ready = false;
   public static int[] colorTable;
   public static byte[] atanTable;
   public static boolean helpVisible;
   public static int bgColor;
   /**
    * Shared read buffer for openResource entries up to 2048 bytes.
    */
   static byte[] moveBuffer = new byte[2048];
   public static Image logoImage = null;
   /**
    * Event queue used by queueEvent; drawPanelIcons holds its length.
    */
   static int[] dataCounts = new int[20];
   public static int drawPanelIcons;
   public static int activeChannels;
   static Sprite[] actors = new Sprite[60];
   public static int scrollX;
   public static int scrollY;
   public static BitmapFont activeFont;
   public static int shakeTimer;
   public static int shakeOffset;
   public static int flashTimer;
   public static int flashColor;
   public static short[] shortTable;
   public static int fadeLevel;
   public static int speedLevel;
   public static int speedTimer;
   public static Sprite ballSprite;
   public static int hitCount3;
   public static int coverX;
   public static int watchdog;
   public static int laneA;
   public static int laneB;
   public static int rewardTimer;
   public static int rewardStep;
   public static int bonusTimer;
   public static int bonusStep;
   public static int bonusTarget;
   public static int bonusValue;
   /**
    * Holds ticks, not milliseconds: scaleTime(6000) gives 78.
    */
   public static final int maxTimeMs = scaleTime(6000);
   public static final boolean[] defaultFlags = new boolean[]{true, true, false, false, false, false, false, true, true, true};
   public static int beCount;
   public static long lastBits;
   public static int filledBits;
   static Image[] assetImages = new Image[18];
   public static int sessionState;
   public static int streamSize;

   /**
    * Only these sound ids are flagged for resuming. activeCount is clamped so repeated hides never
    * make it negative.
    */
   public void hideNotify() {
      shown = false;
      if (!showHints) {
         return;
      }

      showHints = false;
      StringBuffer trace = new StringBuffer();
      SplashScreen.stateTrace = trace.append(SplashScreen.stateTrace).append("h").toString();
      long elapsed = System.currentTimeMillis() - SoundServer.startTime - SoundServer.elapsedMicros / 1000L;
      System.out.println(new StringBuffer().append("flag ").append(elapsed).toString());
      SoundServer.pauseTime = System.currentTimeMillis();
      System.out.println(new StringBuffer().append("CURRENT_STATE() ").append(flagBits[clipBase] & Integer.MAX_VALUE).toString());
      // remember whether one of these sounds was playing so it can be resumed later
      if (SoundServer.isPlaying()) {
         int sound = SoundServer.lastResource;
         if (sound == 228 | sound == 232 | sound >= 238 & sound <= 247 | sound == 229 | sound == 230) {
            paused3 = true;
         } else {
            paused3 = false;
         }
      } else {
         paused3 = false;
      }

      SoundServer.stopPlayback();
      --SoundServer.activeCount;
      if (SoundServer.activeCount < 0) {
         SoundServer.activeCount = 0;
      }

      eventTrace = new StringBuffer().append(eventTrace).append("h").toString();
      onStateEvent(clipBase, 6);
      wasHidden = true;
   }

   /**
    * Painting happens only while running is false and at least 76 ms have passed, about 13 frames
    * a second. The counter runs 0..20, so gc is called every 21st pass. Clearing gameThread ends
    * the loop and quits the engine.
    */
   public void run() {
      lastFrameTime = System.currentTimeMillis();
      while (gameThread != null) {
         Thread.yield();
         if (this.hitCountInstance == 20) {
            System.gc();
            this.hitCountInstance = 0;
         } else {
            ++this.hitCountInstance;
         }

         if (running || System.currentTimeMillis() - lastFrameTime < 76L) {
            continue;
         }

         this.repaint();
         this.serviceRepaints();
      }

      engine.quit(true);
   }

   /**
    * Update (event 2) runs with graphics null, so update code cannot draw, and only the paint
    * event gets the screen. channelK and channelL are snapshotted and cleared each frame, while
    * channelJ is copied but kept.
    */
   public void paint(Graphics screen) {
      long now = System.currentTimeMillis();
      frameDelta = (int)(now - lastFrameTime);
      lastFrameTime = now;
      bestScore = channelK;
      keyEvents = channelL;
      keyHeld = channelJ;
      channelK = 0;
      channelL = 0;
      graphics = null;
      onStateEvent(clipBase, 2);
      graphics = screen;
      onStateEvent(clipBase, 3);
      if (paused) {
         drawOverlay();
      }

      // Re-arms hideNotify, whose body runs once per hide until a frame is painted again.
      showHints = true;
      ++frameCount;
   }

   /**
    * Draws into the bottom 10-pixel strip of the 240x320 screen. Clearing paused makes it draw
    * once per request.
    */
   public static void drawOverlay() {
      graphics.setClip(0, 310, 240, 10);
      if (bubbleTypes != null) {
         sprites[0].setPalette(characterId);
         sprites[0].drawText(graphics, bubbleTypes, 0, 0, 36);
      }

      if (enemyStats != null) {
         sprites[0].setPalette(characterId);
         sprites[0].drawText(graphics, enemyStats, 0, 0, 40);
      }

      paused = false;
   }

   // The top bit of a state entry marks a state that has already been entered.
   public static void pushState(int state) {
      if (clipBase >= 0 && (flagBits[clipBase] & Integer.MIN_VALUE) != 0) {
         flagBits[clipBase] &= Integer.MAX_VALUE;
         onStateEvent(clipBase, 4);
      }

      flagBits[++clipBase] = state;
      // fadeLevel2 is saved one slot above the new top. popState reads it back after the
      // decrement, so it restores the value saved when the state now on top was pushed.
      levelIndexes[clipBase + 1] = fadeLevel2;
      onStateEvent(clipBase, 0);
   }

   /**
    * Needs a non-empty stack, because flagBits[-1] would throw. The top gets event 4 if entered,
    * then event 1, and its slot is reset to -1.
    */
   public static void popState() {
      if ((flagBits[clipBase] & Integer.MIN_VALUE) != 0) {
         flagBits[clipBase] &= Integer.MAX_VALUE;
         onStateEvent(clipBase, 4);
      }

      onStateEvent(clipBase, 1);
      flagBits[clipBase--] = -1;
      fadeLevel2 = levelIndexes[clipBase + 1];
   }

   /**
    * Pops the top first, then optionally empties the stack, then pushes.
    */
   public static void replaceState(int state, boolean clearAll) {
      if (clipBase >= 0) {
         popState();
      }

      if (clearAll) {
         while (clipBase >= 0) {
            popState();
         }
      }

      pushState(state);
   }

   /**
    * The state-9 sound plays only from the second entry on.
    */
   public static void switchState(int state) {
      replaceState(state, false);
      if (state == 9) {
         if (!ready) {
            ready = true;
         } else {
            playSoundEffect(228, false);
         }
      }

   }

   /**
    * Event 3 (paint) is ignored until the top state has had event 2. The first event 2 sets the
    * top bit, zeroes lives and sends event 5. After that, lives counts event 2 calls since entry.
    */
   public static final void onStateEvent(int stateIndex, int event) {
      if (event == 0) {
         needsRedraw = true;
      } else if (event == 1) {
         needsRedraw = true;
      } else {
         if (event == 3 && (flagBits[clipBase] & Integer.MIN_VALUE) == 0) {
            return;
         }

         if (event == 5) {
            if ((flagBits[clipBase] & Integer.MAX_VALUE) != 8) {
               resetKeyState();
            }
         } else if (event == 2) {
            if ((flagBits[clipBase] & Integer.MIN_VALUE) == 0) {
               flagBits[clipBase] |= Integer.MIN_VALUE;
               lives = 0;
               onStateEvent(stateIndex, 5);
            }

            handleKeys();
         }
      }

      dispatchEvent(stateIndex, event);
      if (event == 2) {
         ++lives;
      }

      if (event == 6) {
         stopSound();
      }

      if (event == 7) {
         resetKeyState();
         needsRedraw = true;
         idleTicks = 1;
         StringBuffer trace = new StringBuffer();
         SplashScreen.stateTrace = trace.append(SplashScreen.stateTrace).append("R").toString();
         // Restarts the sound that hideNotify found playing before the canvas was hidden.
         if (paused3) {
            SoundServer.playSoundVolume(SoundServer.lastResource, 0);
            StringBuffer resumeTrace = new StringBuffer();
            SplashScreen.stateTrace = resumeTrace.append(SplashScreen.stateTrace).append("M").toString();
         }
      }

      // needsRedraw stays set for idleTicks more paints. Event 7 sets idleTicks to 1, which gives
      // one extra full redraw.
      if (event == 3) {
         endFrame();
         if (idleTicks == 0) {
            needsRedraw = false;
         } else {
            --idleTicks;
         }
      }

   }

   /**
    * The top bit is masked off before choosing a handler. Ids 11, 12, 28 and unknown ids are
    * ignored.
    */
   public static void dispatchEvent(int stateIndex, int event) {
      if (stateIndex < 0) {
         stateIndex = 0;
      }

      switch (flagBits[stateIndex] & Integer.MAX_VALUE) {
         case 0:
            handleState0(stateIndex, event);
            break;
         case 1:
            handleState1(stateIndex, event);
            break;
         case 2:
            handleState2(stateIndex, event);
            break;
         case 3:
            handleState3(stateIndex, event);
            break;
         case 4:
            handleState4(stateIndex, event);
            break;
         case 5:
            handleState5(stateIndex, event);
            break;
         case 6:
            runMenu(stateIndex, event);
            break;
         case 7:
            runGame(stateIndex, event);
            break;
         case 8:
            handleState8(stateIndex, event);
            break;
         case 9:
            handleState9(stateIndex, event);
            break;
         case 10:
            handleState10(stateIndex, event);
            break;
         case 11:
         case 12:
         case 28:
         default:
            break;
         case 13:
            handleState13(stateIndex, event);
            break;
         case 14:
            handleState14(stateIndex, event);
            break;
         case 15:
            handleState15(stateIndex, event);
            break;
         case 16:
            handleItemScreen(stateIndex, event);
            break;
         case 17:
            handleTitleScreen(stateIndex, event);
            break;
         case 18:
            handleOptionsScreen(stateIndex, event);
            break;
         case 19:
            handleMenuScreen(stateIndex, event);
            break;
         case 20:
            handleMessageScreen(stateIndex, event);
            break;
         case 21:
            handleHelpScreen(stateIndex, event);
            break;
         case 22:
            handleExitScreen(stateIndex, event);
            break;
         case 23:
            startLevel(stateIndex, event);
            break;
         case 24:
            runOptions(stateIndex, event);
            break;
         case 25:
            runInfo(stateIndex, event);
            break;
         case 26:
            runLoadTable(stateIndex, event);
            break;
         case 27:
            runCredits(stateIndex, event);
            break;
         case 29:
            runHelp(stateIndex, event);
            break;
         case 30:
            handleState30(stateIndex, event);
            break;
         case 31:
            updateIntro(stateIndex, event);
            break;
         case 32:
            updateGrid(stateIndex, event);
            break;
         case 33:
            runCupScene(stateIndex, event);
            break;
         case 34:
            runPrizeScene(stateIndex, event);
            break;
         case 35:
            runBonusScene(stateIndex, event);
            break;
         case 36:
            runLoadScene(stateIndex, event);
      }

   }

   /**
    * Entry 18 holds the sine table, then the atan table, and must be read in that order.
    */
   public static final void loadTables() {
      DataInputStream stream = openResource(18);
      colorTable = readIntArray(stream);
      atanTable = readByteArray(stream);
   }

   // 1024 steps per turn; the table holds one quarter wave.
   public static final int sin(int angle) {
      angle &= 1023;
      if (angle < 256) {
         return colorTable[angle];
      } else if (angle < 512) {
         return colorTable[255 - (angle & 255)];
      } else {
         return angle < 768 ? -colorTable[angle & 255] : -colorTable[255 - (angle & 255)];
      }
   }

   public static final int cos(int angle) {
      return sin(angle + 256);
   }

   /**
    * Returns an angle in the same 1024-step turn. The smaller component over the larger one,
    * scaled by 255, indexes the octant table, and the octant picks the offset and sign. For
    * example, dx=100, dy=50 reads atanTable[127]. dx == 0 gives 256 even when dy is 0. 255 times a
    * component overflows int above about 8.4 million.
    */
   public static final int atan2(int dy, int dx) {
      if (dx == 0) {
         if (dy >= 0) {
            return 256;
         } else {
            return 768;
         }
      } else {
         int index;
         int negY;
         if (dx > 0) {
            if (dy >= 0) {
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 256 - atanTable[index];
               }
            } else {
               negY = -dy;
               if (dx >= negY) {
                  index = ( 255 * negY ) / dx;
                  return 1024 - atanTable[index];
               } else {
                  index = ( 255 * dx ) / negY;
                  return 768 + atanTable[index];
               }
            }
         } else {
            dx = -dx;
            if (dy >= 0) {
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return 512 - atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 256 + atanTable[index];
               }
            } else {
               dy = -dy;
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return 512 + atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 768 - atanTable[index];
               }
            }
         }
      }
   }

   /**
    * Rows 0..9 have 11 columns and row 10 has 15, so 125 cells are set. Event 8 also saves, while
    * event 58 instead sets every bit of lastBits and filledBits.
    */
   public static final void handleKeys() {
      if (consumeEvent(7)) {
         resetProgress();
      }

      int row;
      int columns;
      if (consumeEvent(8)) {
         columns = 11;

         for(row = 0; row < 11; ++row) {
            if (row == 10) {
               columns = 15;
            }

            for(int column = 0; column < columns; ++column) {
               setStars(row, column, 2);
            }
         }

         saveGame();
      }

      if (consumeEvent(58)) {
         columns = 11;

         for(row = 0; row < 11; ++row) {
            if (row == 10) {
               columns = 15;
            }

            for(int column = 0; column < columns; ++column) {
               setStars(row, column, 2);
            }
         }

         lastBits = -1L;
         filledBits = -1;
      }

      handleSoundKeys();
   }

   public static final void updateAll() {
      updateGame2();
      updateWave();
      tickPlayState();
      tickBubbles();
      tickTracks();
      tickItems();
      resetChannels();
      Unit.tickTimers();
      Unit.handleAlerts();
      updatePhase();
      drawRewardEffect();
      processQueue();
      updateTimeBar();
      updateAllChannels();
      updateSprites();
      stepSound();
   }

   public static final void endFrame() {
      flushFrame();
   }

   /**
    * With help shown, the box is filled directly with bgColor after the pending frame is flushed.
    */
   public static final void fillBox(int x, int y, int width, int height, boolean markGrid) {
      if (helpVisible) {
         flushFrame();
         graphics.setColor(bgColor);
         graphics.fillRect(x, y, width, height);
      } else {
         drawRect(x, y, width, height);
      }

      if (markGrid) {
         Unit.markGrid(x, y, width, height);
      }

   }

   public static final void postEvent(int event) {
      queueEvent(event);
   }

   // Reads one entry from a data pack, or from the preloaded copy when the pack is cached.
   public static DataInputStream openResource(int index) {
      byte pack = keyBuffer[index];
      index = randomTable[index];
      byte[] data = moveBuffer;
      int size = 0;
      if (levelRoutes[pack] == null) {
         DataInputStream stream = openDataPack(pack);

         try {
            stream.readInt();

            while(true) {
               --index;
               if (index < 0) {
                  size = stream.readInt();
                  if (size > 2048) {
                     data = new byte[size];
                  }

                  stream.readFully(data, 0, size);
                  stream.close();
                  break;
               }

               stream.skip((long)stream.readInt());
            }
         } catch (Exception ignored) {
         }
      } else {
         // A cached pack hands out its own entry array, not a copy.
         data = levelRoutes[pack][index];
         size = data.length;
      }

      streamSize = size;
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   // Linear congruential generator.
   public static int nextRandom(int range) {
      if (range == 0) {
         return 0;
      } else {
         phase = 1664525 * phase + 1013904223;
         return (phase >>> 16) % range;
      }
   }

   /**
    * max is exclusive. When min equals max, min is returned and the generator does not advance.
    */
   public static int randomInRange(int min, int max) {
      return nextRandom(max - min) + min;
   }

   /**
    * The 240x320 back buffer is created once. animPhase -1 forces the first fill, and later calls
    * redraw only when the mode changes. setColor ignores the top byte, so modes 0 and 1 both fill
    * black. Mode 2 leaves the buffer as it is.
    */
   public static final void prepareBackground(int mode) {
      if (backgroundImage == null) {
         backgroundImage = Image.createImage(240, 320);
         backBuffer = backgroundImage.getGraphics();
         animPhase = -1;
      }

      if (animPhase != mode) {
         backBuffer.setClip(0, 0, 240, 320);
         switch(mode) {
            case 0:
               backBuffer.setColor( -16777216);
               backBuffer.fillRect(0, 0, 240, 320);
               break;
            case 1:
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 0, 240, 320);
               break;
            case 2:
            default:
               break;
            case 3:
               // A failed load leaves logoImage null, so it is retried on the next switch to mode
               // 3.
               if (logoImage == null) {
                  try {
                     logoImage = Image.createImage("/BUBA/bg_splash.png");
                  } catch (Exception ignored) {
                  }
               }

               if (logoImage != null) {
                  // Anchor 20 is TOP|LEFT.
                  backBuffer.drawImage(logoImage, 0, 0, 20);
               }
               break;
            case 4:
               drawAsset(54, backBuffer, 0, 0, 120, 160);
               break;
         }

         animPhase = mode;
      }

   }

   public static final void drawOffscreen() {
      if (backgroundImage != null) {
         graphics.drawImage(backgroundImage, 0, 0, 0);
      }

   }

   /**
    * Tests all 32 bits, the sign bit included.
    */
   public static final int bitCount(int bits) {
      int count = 0;

      for(int mask = 1; mask != 0; mask <<= 1) {
         if ((bits & mask) != 0) {
            ++count;
         }
      }

      return count;
   }

   // Position of the n-th set bit, wrapping around the 32 bits.
   public static final int nthSetBit(int bits, int n) {
      if (bits != 0 && n >= 1) {
         int bit;
         // The loop stops on the n-th set bit counting up from bit 0, and wraps to bit 0 when n
         // exceeds the number of set bits. For bits 0b1010, n=2 gives 3 and n=3 wraps to 1. It
         // returns -1 for no bits or n below 1.
         for(bit = 0; (bits & 1 << bit) == 0 || --n != 0; bit %= 32) {
            ++bit;
         }

         return bit;
      } else {
         return -1;
      }
   }

   /**
    * Converts milliseconds to ticks at 13 per second, so 6000 gives 78. Above about 165 million
    * the product overflows.
    */
   public static final int scaleTime(int millis) {
      return ( millis * 13 ) / 1000;
   }

   /**
    * Copies up to target.length bytes. A shorter source is padded with 0 and a longer one is cut
    * off.
    */
   public static final void copyPadded(byte[] source, byte[] target) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = (byte)(i < source.length ? source[i] : 0);
      }

   }

   /**
    * Requests a redraw only when the menu goes from open to closed.
    */
   public static final void setPaused(boolean open) {
      needsRedraw |= isMenuOpen && !open;
      isMenuOpen = open;
   }

   /**
    * assetImages[5] is dropped only at difficulty 3.
    */
   public static final void resetGame() {
      Unit.resetPool();
      releaseSpriteById(74);
      activeFont = null;
      unloadTutorial();
      exitPlayState();
      releaseLevelData();
      clearSound();
      resetMenu();
      if (difficulty == 3) {
         assetImages[5] = null;
      }

      sessionState = 0;
   }

   public static final void resetEventCount() {
      drawPanelIcons = 0;
   }

   // The low byte is the event id; 0x100 allows duplicates, 0x200 keeps the event when consumed.
   public static final void queueEvent(int event) {
      if (drawPanelIcons < 20) {
         if ((event & 255) != 0) {
            if ((event & 256) != 0 || !hasEvent(event)) {
               dataCounts[drawPanelIcons] = event;
               ++drawPanelIcons;
            }

         }
      }
   }

   public static final boolean hasEvent(int event) {
      return indexOfEvent(event) >= 0;
   }

   /**
    * Matches on the low byte. An entry queued with 0x200 stays queued, so it is reported on every
    * call.
    */
   public static final boolean consumeEvent(int event) {
      int index = indexOfEvent(event);
      if (index == -1) {
         return false;
      } else {
         if ((dataCounts[index] & 512) == 0) {
            removeEvent(index);
         }

         return true;
      }
   }

   /**
    * Consumes at most one event, the first of events[0..count) that is queued, and returns its
    * position in that array.
    */
   public static final int findEvent(short[] events, int count) {
      for(int i = 0; i < count; ++i) {
         if (consumeEvent(events[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Only for events queued without 0x200, since a kept entry would match on every pass.
    */
   public static final void consumeAllEvents(int event) {
      while(consumeEvent(event)) {
      }

   }

   public static final int indexOfEvent(int event) {
      event &= 255;

      for(int i = 0; i < drawPanelIcons; ++i) {
         if ((dataCounts[i] & 255) == event) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Shifts later entries down to keep queue order. index must be below the current count.
    */
   public static final void removeEvent(int index) {
      --drawPanelIcons;

      while(index < drawPanelIcons) {
         dataCounts[index] = dataCounts[index + 1];
         ++index;
      }

   }

   public static final void initSprites3() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i] = new Sprite();
      }

      activeChannels = 0;
   }

   public static final void clearSprites() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i].font = null;
      }

      activeChannels = 0;
   }

   /**
    * Sets flag 8 on every sprite without flag 64.
    */
   public static final void flagSprites() {
      for(int i = 0; i < actors.length; ++i) {
         if ((actors[i].flags & 64) == 0) {
            actors[i].flags = (byte)(actors[i].flags | 8);
         }
      }

   }

   /**
    * Takes slots from the 60-sprite pool in order and returns null when all are used. Slots come
    * back only through clearSprites, and initSprites3 must have filled the pool first. Motion
    * fields and flags are cleared because slots are reused.
    */
   public static final Sprite spawnSprite(BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag, boolean secondaryFlag, int animStart, int animEnd, int timer) {
      if (activeChannels >= 60) {
         return null;
      } else {
         Sprite sprite = actors[activeChannels];
         ++activeChannels;
         sprite.velX = 0;
         sprite.velY = 0;
         sprite.accX = 0;
         sprite.accY = 0;
         sprite.boundW = 0;
         sprite.boundH = 0;
         sprite.rate = 0;
         sprite.lifeLeft = 0;
         sprite.flags = 0;
         initSprite(sprite, font, typeId, x, y, frame, anchor, mode, primaryFlag, secondaryFlag, animStart, animEnd, timer);
         return sprite;
      }
   }

   public static final Sprite spawnSpriteAt(BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag) {
      return spawnSprite(font, typeId, x, y, frame, anchor, mode, primaryFlag, false, -1, -1, 0);
   }

   /**
    * font must be set before setFrameIndex, which reads frameStep from it. Values are narrowed to
    * byte or short and wrap. Flag 64 marks the sprite active.
    */
   public static final void initSprite(Sprite sprite, BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag, boolean secondaryFlag, int animStart, int animEnd, int timer) {
      if (sprite != null) {
         sprite.font = font;
         sprite.typeId = (byte)typeId;
         sprite.x = (short)x;
         sprite.y = (short)y;
         setFrameIndex(sprite, frame, 0);
         sprite.anchor = (byte)anchor;
         sprite.mode = (byte)mode;
         sprite.flags = (byte)(sprite.flags | (primaryFlag ? 1 : 0));
         sprite.flags = (byte)(sprite.flags | (secondaryFlag ? 2 : 0));
         sprite.flags = (byte)(sprite.flags | 64);
         sprite.animStart = (byte)animStart;
         sprite.animEnd = (byte)animEnd;
         sprite.timer = (short)timer;
      }
   }

   public static final void setAnim(Sprite sprite, int frame, int mode) {
      setAnimForced(sprite, frame, mode, true);
   }

   /**
    * With force false and the same frame, the current frame position is kept.
    */
   public static final void setAnimForced(Sprite sprite, int frame, int mode, boolean force) {
      if (sprite != null) {
         if (force || sprite.frame != frame) {
            setFrameIndex(sprite, frame, 0);
         }

         sprite.mode = (byte)mode;
         sprite.animStart = -1;
         sprite.animEnd = 0;
         sprite.timer = 0;
      }
   }

   /**
    * Only sprites in mode 2 change, and only to a different frame.
    */
   public static final boolean tryAnim(Sprite sprite, int frame) {
      if (sprite == null) {
         return false;
      } else if (sprite.frame != frame && sprite.mode == 2) {
         setFrameIndex(sprite, frame, 0);
         sprite.animStart = -1;
         sprite.animEnd = 0;
         sprite.timer = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Also sets flag 32, as setFrameIndex does.
    */
   public static final void setActive(Sprite sprite, boolean active) {
      if (sprite != null) {
         if (active) {
            sprite.flags = (byte)(sprite.flags | 64);
         } else {
            sprite.flags &= ~64;
         }

         sprite.flags = (byte)(sprite.flags | 32);
      }
   }

   public static final void setDelay(Sprite sprite, int delay) {
      if (sprite != null) {
         sprite.timer = (short)delay;
      }
   }

   public static final void setAnimRange(Sprite sprite, int start, int end) {
      if (sprite != null) {
         sprite.animStart = (byte)start;
         sprite.animEnd = (byte)end;
      }
   }

   public static final void setRate(Sprite sprite, int rate) {
      if (sprite != null) {
         sprite.rate = (short)rate;
      }
   }

   /**
    * Clears flag 4, which freezeSprite sets.
    */
   public static final void setFrame(Sprite sprite, int frame, int mode, boolean primaryFlag, int start, int end, int delay) {
      if (sprite != null) {
         setFrameIndex(sprite, frame, 0);
         sprite.mode = (byte)mode;
         sprite.flags = (byte)(sprite.flags | (primaryFlag ? 1 : 0));
         sprite.animStart = (byte)start;
         sprite.animEnd = (byte)end;
         sprite.timer = (short)delay;
         sprite.flags = (byte)(sprite.flags & ~4);
      }
   }

   public static final void setFrameIndex(Sprite sprite, int frame, int sequence) {
      if (sprite != null) {
         sprite.frame = (byte)frame;
         sprite.sequence = (byte)sequence;
         sprite.frameStep = 0;
         if (sprite.font != null) {
            sprite.frameStep = (byte)sprite.font.partParam(frame, sequence);
         }

         sprite.flags = (byte)(sprite.flags | 32);
      }
   }

   public static final void hideSprite(Sprite sprite) {
      if (sprite != null) {
         sprite.flags = (byte)(sprite.flags | 8);
      }
   }

   public static final void freezeSprite(Sprite sprite) {
      if (sprite != null) {
         sprite.flags = (byte)(sprite.flags | 4);
      }
   }

   public static final void setPosition(Sprite sprite, int x, int y) {
      if (sprite != null) {
         sprite.x = (short)x;
         sprite.y = (short)y;
      }
   }

   /**
    * The sum wraps within short.
    */
   public static final void movePosition(Sprite sprite, int dx, int dy) {
      if (sprite != null) {
         sprite.x += (short)dx;
         sprite.y += (short)dy;
      }
   }

   public static final void setTypeId(Sprite sprite, int typeId) {
      if (sprite != null) {
         sprite.typeId = (byte)typeId;
      }
   }

   static final class Sprite {
      BitmapFont font;
      byte typeId;
      short x;
      short y;
      byte frame;
      byte sequence;
      byte frameStep;
      byte anchor;
      byte mode;
      short velX;
      short velY;
      short accX;
      short accY;
      short boundW;
      short boundH;
      byte animStart;
      byte animEnd;
      short timer;
      short rate;
      short lifeLeft;
      byte flags;
   }
}
