/*
 * Runs a key-driven state machine for a Canvas game. handleKeys switches on levelId, tests key
 * values through isKeyPressed, updates shared static fields and then calls setState2 or setState.
 * Because every field is static, each state reads whatever earlier states left behind. For
 * example, case 102 resolves the "pick at random" setting values that the static initializer
 * starts with, and case 106 records results in boardBackup before states 111 to 116 and 122
 * advance countdown round by round. comboStreak is the cursor row for nearly every state, so each
 * transition either resets it or reads it with a new meaning.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so handleKeys and the helpers it calls share one copy of each value. The
 * order in which states run decides what a field holds when another state reads it.
 */
public class GameCanvas
extends Canvas
implements Runnable {
   static int auxCounter;
   static int frameCount;
   private static int roundCount;
   public static Actor focusSprite;
   static int auxValue;
   /**
    * Grid read as [row][column]. A cell holding -1 is treated as empty and skipped by the cursor
    * code in state 103. Any other cell holds the value that is copied into blankSlots and passed
    * to loadUnit.
    */
   public static short[][] mapData;
   private static int selectedRow;
   private static int cursorIndex;
   public static int frame;
   public static int cursorY2;
   private static int colStart;
   private static int colEnd;
   /**
    * Two row/column pairs, one for each selection. Entry selectedIndex*2 is the row and
    * selectedIndex*2+1 is the column, so selection 0 uses indices 0 and 1 and selection 1 uses 2
    * and 3.
    */
   private static int[] slots;
   private static byte[] resourceBuffer;
   /**
    * Chooses which case handleKeys runs. The case labels are the same numbers passed to setState2
    * throughout the switch.
    */
   public static int levelId;
   public static int frameDelay;
   private static boolean leftKeyBound;
   private static boolean dialogConfirmed;
   private static int dialogTextIndex;
   private static boolean headerDirty;
   private static int subMenuIndex;
   public static int menuIndex;
   private static boolean inputLocked;
   private static Image logoImage;
   private static Image backImage;
   private static Image frameImageM;
   public static int phase3;
   public static boolean idle;
   public static boolean debugMode;
   private static boolean busy;
   private static int menuState2;
   static int compareIndex;
   public static int menuChoice;
   public static boolean flipView;
   public static byte[] graphicsData;
   public static byte[] formationData;
   public static byte[] channelMap;
   public static byte[] cursorSizes;
   public static byte[] perm;
   private static boolean revealed;
   private static int panelHeight;
   static int clipRight;
   private static int boxTextX;
   private static boolean inBattle;
   private static boolean redrawPending;
   public static byte difficulty;
   private static boolean gameOverFlag;
   private static int cycleIndex;
   public static boolean autoMode;
   /**
    * Cursor row for whichever state is active. Each case sets its own bound: wrapIndex with 11, 9,
    * 3 or 21, or a stepToward limit. A value left over from one screen is therefore only valid on
    * the next screen after that screen resets or re-bounds it.
    */
   private static int comboStreak;
   private static int highlightIndex;
   private static int bonusCounter;
   private static int firstVisible;
   private static int difficulty3;
   private static int lastDifficulty;
   private static int selectedIndex;
   /**
    * The two chosen entries. In the grid code of state 103 they hold the mapData value under the
    * cursor; in the round states they are slot indices into itemIds and cardState.
    */
   private static int[] blankSlots;
   private static boolean needsLayout;
   static boolean inverted;
   private static int cursorPos;
   public static int pieceIndex;
   private static int mapIndex;
   public static int boardColumns;
   public static int boardRows;
   public static boolean paused2;
   public static boolean confirmExit;
   private static int choiceIndex;
   public static int lastMoveA;
   private static boolean animatingFlag;
   private static int timerOffset;
   private static int timerLimit;
   public static int phase;
   static Graphics tempGraphics;
   static int currentIcon;
   static int difficulty2;
   static int hintLevel;
   static int speedLevel;
   static int ammoSetting;
   static int mapSetting;
   static int pendingSounds;
   static int frameCounter;
   static int animStep;
   static int animFrames;
   static int bossPhase;
   static int animationIndex;
   public static boolean musicOn2;
   private static boolean optionOne;
   private static boolean enableCheat;
   public static int boxWidth;
   public static int boxHeight;
   public static int bestScore;
   public static int bonusCount;
   public static int streak;
   public static int bottomLeftX;
   public static int bottomY;
   public static int bottomWidth;
   public static int blinkCounter;
   public static int sliderX;
   public static int initialTime;
   public static int lastIndex;
   public static int formSelect;
   public static int highScore;
   public static int bottomHeight;
   public static int phase2;
   public static int stageCount;
   private static byte[] flagBuffer;
   private static boolean canRetreat;
   public static int recordCount;
   public static int activeDifficulty;
   /**
    * Byte values indexed by difficulty, turned into milliseconds by multiplying by 60 and 1000. A
    * byte is at most 127, so the product is at most 7,620,000 and stays well inside an int.
    */
   private static byte[] timeTable;
   private static int autoSaveInterval;
   private static boolean hasExtraFlag;
   private static boolean hasBonusFlag;
   /**
    * 58 rows of 8 bytes, one row per board slot. Columns 5 and 6 are zeroed together when a game
    * mode 3 run is left in its later rounds. Column 1 is set to -1 for a slot that has no item
    * when state 116 advances the round.
    */
   private static byte[][] cardState;
   private static short[] moveList;
   private static byte[] auxTableB;
   static short[] shiftTable;
   /**
    * One short per board slot, with -1 meaning no item. The largest slotCount assigned is 56, so
    * indices up to slotCount - 1 stay inside the 58 entries.
    */
   private static short[] itemIds;
   private static byte[] nameBytes;
   /**
    * Round counter for a run. The round states compare it against fixed values: 3 to 8 for
    * boardType 1; 14, 18 and 22 for boardType 4; slotCount/2 or a sizeTable-based count otherwise.
    * It is set to -1 when a run ends, which state 110 checks before letting a run continue.
    */
   private static int countdown;
   private static int pendingCount;
   private static int cursor;
   private static int targetCard;
   private static byte lastResult;
   private static boolean flagA;
   private static int slotCount;
   private static int boardType;
   private static boolean hasHighlight;
   private static boolean showSelection;
   private static boolean drawPanel;
   private static int activeSide;
   private static int emptySlots;
   private static int bufferIndex;
   private static int sizeIndex;
   private static int gameMode;
   private static boolean flagB;
   /**
    * Board sizes for game mode 5, indexed by sizeIndex. The chosen value becomes both slotCount
    * and the row length; for example, sizeIndex 4 gives 18.
    */
   private static final int[] sizeTable;
   public static boolean playerIsHome;
   private static boolean exitFlag;
   private static byte[] order;
   private static int orderIndex;
   /**
    * Three byte counters per entry, at 3*i, 3*i+1 and 3*i+2. After a match one of them is
    * increased: the first for a higher score, the second for an equal score, the third otherwise.
    */
   private static byte[] boardBackup;
   private static int savedIndex;
   /**
    * Three bytes per game mode, at gameMode*3. They hold a marker set to 1, then the low byte and
    * then the high byte of the chosen item id.
    */
   private static byte[] choiceData;
   private static int levelIndex;
   private static int raceLapMax;
   private static int mirrorFlag;
   private static boolean raceActive;
   public static boolean canLeave;
   public static int introStage;
   private static int bonusLevel;

   // Handles key input for the current screen state.
   private static void handleKeys() {
      // Only the branch for the current levelId runs on each call. Most branches end by calling
      // setState2, so the next call handles a different screen.
      switch(levelId) {
         case 15:
            // 8448 equals 8192 + 256, the two values that case 51 tests one at a time. The same
            // pair is used to confirm in most states below.
            if (isKeyPressed(8448)) {
               // canRetreat records, at the moment of leaving, whether the cursor was on row 0.
               canRetreat = comboStreak == 0;
               setState2(101);
            }
            break;
         case 51:
            if (isKeyPressed(4096)) {
               // Going back clears the pending comparison and the scroll window. If paused2 is set
               // the target is state 3; otherwise boardType 0 goes to 105 and every other type
               // goes to 139.
               setState2(paused2 ? 3 : (boardType == 0 ? 105 : 139));
               idle = false;
               compareIndex = -1;
               menuChoice = 0;
            }

            // While idle, the first key other than 256 only wakes the screen and puts the cursor
            // on row 0. That press never moves the cursor or selects anything.
            if (anyKeyDown() && !isKeyPressed(256) && idle && !paused2) {
               idle = false;
               comboStreak = 0;
               animatingFlag = true;
            } else if (isKeyPressed(16)) {
               // When canLeave is set the list has 11 rows and never scrolls. Otherwise it has 21
               // rows, and menuChoice is the first of 11 visible rows.
               if (canLeave) {
                  comboStreak = wrapIndex(++comboStreak, 11);
               } else {
                  // Example of scrolling down: with menuChoice 0, rows 0 to 10 are visible. With
                  // the cursor on row 10, a down press raises menuChoice to 1 before the cursor
                  // moves to 11. When menuChoice is already 10 (21 - 11) it wraps to 0, matching
                  // the cursor wrapping from 20 to 0.
                  if (comboStreak == menuChoice + 10) {
                     if (menuChoice == (boardType == 4 && countdown < 15 ? 21 : 21) - 11) {
                        menuChoice = 0;
                     } else {
                        ++menuChoice;
                     }
                  }

                  comboStreak = wrapIndex(++comboStreak, boardType == 4 && countdown < 15 ? 21 : 21);
               }

               animatingFlag = true;
            } else if (isKeyPressed(1)) {
               if (canLeave) {
                  comboStreak = wrapIndex(--comboStreak, 11);
               } else {
                  // Scrolling up works the same way in reverse. When the cursor is on the first
                  // visible row the window moves up one row. From menuChoice 0 it jumps to 10, so
                  // the cursor, wrapped to row 20, is still inside the window.
                  if (comboStreak == menuChoice) {
                     if (menuChoice == 0) {
                        menuChoice = (boardType == 4 && countdown < 15 ? 21 : 21) - 11;
                     } else {
                        --menuChoice;
                     }
                  }

                  comboStreak = wrapIndex(--comboStreak, boardType == 4 && countdown < 15 ? 21 : 21);
               }

               animatingFlag = true;
            } else if (debugMode && isKeyPressed(64)) {
               debugMode = false;
               animatingFlag = true;
            } else if (!debugMode && isKeyPressed(4)) {
               debugMode = true;
               animatingFlag = true;
            }

            // 256 selects even while paused2 is set; 8192 leaves this screen only when not paused.
            if (isKeyPressed(8192) && !paused2 || isKeyPressed(256)) {
               if (isKeyPressed(256) && (!idle || paused2)) {
                  // Swapping takes two presses. The first press marks the current row in
                  // compareIndex. A press on a different row passes both rows to placeItem and
                  // clears the mark. A press on the same row only clears the mark.
                  if (compareIndex == -1) {
                     compareIndex = comboStreak;
                  } else if (compareIndex != comboStreak) {
                     placeItem(0, compareIndex, comboStreak);
                     compareIndex = -1;
                  } else if (compareIndex == comboStreak) {
                     compareIndex = -1;
                     animatingFlag = true;
                  }

                  animatingFlag = true;
               } else {
                  phase2 = 0;
                  compareIndex = -1;
                  menuChoice = 0;
                  // Leaving a game mode 3 run at round 3 or later, with flagB clear, zeroes
                  // columns 5 and 6 of every slot. The slots are walked in groups of four, up to
                  // slotCount. State 139 repeats this same loop before restarting.
                  if (gameMode == 3 && countdown >= 3 && !flagB) {
                     for(int i = 0; i < slotCount / 4; ++i) {
                        for(int j = 0; j < 4; ++j) {
                           cardState[i * 4 + j][5] = 0;
                           cardState[i * 4 + j][6] = 0;
                        }
                     }
                  }

                  setState(6);
               }
            }

            // 512 drops a pending mark without swapping anything.
            if (isKeyPressed(512) && compareIndex > 0) {
               compareIndex = -1;
               animatingFlag = true;
            }
            break;
         case 101:
            // menuState2 records which screen opened the shared sub-screens, so states 102, 103
            // and 110 can return there. Entering the main menu resets it to 101.
            menuState2 = 101;
            // While autoMode is set, keys are ignored. The code waits until Actor.menuAnim has
            // reached frame 9 and finished; only then does the chosen row take effect, so the
            // animation always plays before the transition.
            if (!autoMode) {
               if (isKeyPressed(16)) {
                  // Seven of the nine rows are visible at a time, so menuIndex runs from 0 to 2.
                  // The window moves down only when the cursor sits on the bottom visible row,
                  // menuIndex + 6.
                  if (comboStreak == menuIndex + 7 - 1 && menuIndex != 2) {
                     ++menuIndex;
                  }

                  // Down is blocked at row 8 and up at row 0 before wrapIndex is called, so this
                  // list never wraps. When inputLocked is set, row 5 is skipped in both
                  // directions: for example, down from row 4 lands on row 6.
                  if (comboStreak < 8) {
                     comboStreak = wrapIndex(++comboStreak, 9);
                  }

                  if (inputLocked && comboStreak == 5) {
                     ++comboStreak;
                  }
               } else if (isKeyPressed(1)) {
                  if (comboStreak == menuIndex && menuIndex != 0) {
                     --menuIndex;
                  }

                  if (comboStreak > 0) {
                     comboStreak = wrapIndex(--comboStreak, 9);
                  }

                  if (inputLocked && comboStreak == 5) {
                     --comboStreak;
                  }
               } else if (isKeyPressed(8448) && !autoMode) {
                  autoMode = true;
                  // Row 1 calls shutdownEngine at the moment of the press. Every other row waits
                  // for the animation to finish.
                  if (comboStreak == 1) {
                     shutdownEngine();
                  }
               }
            } else if (Actor.menuAnim.frame >= 9 && Actor.menuAnim.finished) {
               autoMode = false;
               Actor.menuAnim.setAnimation(0, true);
               cycleIndex = 0;
               phase3 = comboStreak;
               needsLayout = false;
               playerIsHome = true;
               canLeave = false;
               // Each final row sets up the fields its target screen expects. Row 2, for instance,
               // presets boardType 4, gameMode 6, bufferIndex 1 and subMenuIndex 9, then opens
               // state 110 directly without passing through state 129.
               if (comboStreak == 0) {
                  setState2(103);
                  boardType = 0;
               } else if (comboStreak == 2) {
                  subMenuIndex = 9;
                  boardType = 4;
                  gameMode = 6;
                  bufferIndex = 1;
                  setState2(110);
               } else if (comboStreak == 3) {
                  hasExtraFlag = false;
                  hasBonusFlag = false;
                  boardType = 0;
                  setState2(134);
               } else if (comboStreak == 4) {
                  setState2(137);
               } else if (comboStreak == 5) {
                  setState2(131);
               } else if (comboStreak == 6) {
                  setState2(120);
               } else if (comboStreak == 7) {
                  setState2(119);
               } else if (comboStreak == 8) {
                  choiceIndex = 1;
                  setState2(124);
               }
            }
            break;
         case 102:
            // This test is true when no confirm key applies. Coming from the options screen
            // (menuState2 120), key 4096 confirms and 8192 is ignored. Coming from anywhere else,
            // 256 or 8192 confirms and 4096 goes back.
            if (!isKeyPressed(256) && (menuState2 == 120 || !isKeyPressed(8192)) && (menuState2 != 120 || !isKeyPressed(4096))) {
               if (isKeyPressed(4096)) {
                  if (menuState2 == 120) {
                     activeDifficulty = recordCount;
                     lastDifficulty = difficulty3;
                     setState2(menuState2);
                     return;
                  }

                  setState2(boardType == 0 ? 104 : menuState2);
               }
               break;
            }

            // On confirm, any setting still holding its "random" value is rolled: cursorPos 2,
            // hintLevel 2, speedLevel 3, difficulty2 3, ammoSetting 4 and mapSetting 5. These are
            // exactly the values the static initializer assigns.
            saveOrLoadGame(true);
            if (cursorPos == 2) {
               cursorPos = randomRange(0, 1);
            }

            if (hintLevel == 2) {
               hintLevel = randomRange(0, 1);
            }

            if (speedLevel == 3) {
               speedLevel = randomRange(0, 2);
            }

            if (difficulty2 == 3) {
               // Before roundCount reaches 3, difficulty2 is always 0. After that, a roll of 1
               // gives 1, a roll divisible by 5 gives 2, and any other roll gives 0. A nonzero
               // result lowers a hintLevel of 2 to 1.
               if (roundCount < 3) {
                  difficulty2 = 0;
               } else {
                  int roll = randomRange(0, 9);
                  difficulty2 = roll == 1 ? 1 : (roll % 5 == 0 ? 2 : 0);
                  if (difficulty2 != 0 && hintLevel == 2) {
                     hintLevel = 1;
                  }
               }

               // mapSetting follows difficulty2: 0 gives 0, 1 gives 4 and 2 gives 5. A value of 5
               // is then rolled again below: 0 on half of the first rolls, otherwise a second roll
               // from 0 to 4.
               if (difficulty2 == 0) {
                  mapSetting = 0;
               } else if (difficulty2 == 1) {
                  mapSetting = 4;
               } else {
                  mapSetting = 5;
               }
            }

            if (hintLevel == 2) {
               hintLevel = randomRange(0, 1);
            }

            if (mapSetting == 5) {
               mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
            }

            // pieceIndex carries one variant per unit: /2 for unit 0 and %2 for unit 1. For
            // example, pieceIndex 2 loads unit 0 with variant 1 and unit 1 with variant 0, and
            // pieceIndex 3 loads both with variant 1.
            loadUnit(0, blankSlots[0], pieceIndex / 2);
            loadUnit(1, blankSlots[1], pieceIndex % 2);
            // When called from the options screen, this only copies recordCount into
            // activeDifficulty and difficulty3 into lastDifficulty, saves, and returns there
            // without starting a game.
            if (menuState2 == 120) {
               activeDifficulty = recordCount;
               lastDifficulty = difficulty3;
               setState2(menuState2);
               saveOrLoadGame(true);
               break;
            }

            // boardType 0 resets the map to preset 2, which is 5 columns and 5 rows, before
            // opening the map screen 105.
            if (boardType == 0) {
               mapIndex = 2;
               boardColumns = 5;
               boardRows = 5;
               setState2(105);
            } else {
               setState2(103);
            }

            if (ammoSetting == 4) {
               ammoSetting = randomRange(0, 3);
            }

            // The table value is converted to milliseconds. For example, an entry of 5 gives 5 *
            // 60 * 1000 = 300000, the same value the static initializer sets.
            autoSaveInterval = timeTable[difficulty3] * 60 * 1000;
            if (boardType == 0) {
               // For boardType 0 both flags are set together, and they are true only when the
               // resolved cursorPos is 0.
               hasBonusFlag = hasExtraFlag = cursorPos == 0;
            }
            break;
         case 103: {
            // Board types 1, 2 and 4 pick items through highlight mode. boardType 0 goes straight
            // to the grid cursor code below.
            if (boardType == 1 || boardType == 2 || boardType == 4) {
               // 2048 toggles highlight mode, except in game modes 0 and 6. Turning it on clears
               // the pending pick, resets the scroll, and puts the cursor on row 7 for boardType 4
               // or row 0 otherwise.
               if (isKeyPressed(2048) && gameMode != 0 && gameMode != 6) {
                  animatingFlag = true;
                  hasHighlight = !hasHighlight;
                  panelHeight = 240;
                  if (hasHighlight) {
                     showSelection = false;
                     highlightIndex = -1;
                     if (boardType == 4) {
                        comboStreak = 7;
                     } else {
                        comboStreak = 0;
                     }

                     firstVisible = 0;
                     bonusCounter = 0;
                  }
               }

               // 8192 always confirms; 256 confirms only in modes 0 and 6. Those two modes deal a
               // fixed count, 32 or 56, through setupDeal and leave at once.
               if (isKeyPressed(8192) || isKeyPressed(256) && (gameMode == 0 || gameMode == 6)) {
                  animatingFlag = true;
                  if (gameMode == 0) {
                     setupDeal(false, 32);
                     setState2(gameMode > 3 ? 122 : 111);
                     break;
                  }

                  if (gameMode == 6) {
                     setupDeal(false, 56);
                     setState2(gameMode > 3 && gameMode < 6 ? 122 : 111);
                     break;
                  }

                  // Once every slot is filled (emptySlots equals slotCount), the cursor slot
                  // becomes selection 0. Modes 4 and 5 then continue in state 122 and all other
                  // modes in state 111.
                  if (emptySlots == slotCount) {
                     blankSlots[0] = cursor;
                     switch(gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                           setState2(111);
                           break;
                        case 4:
                        case 5:
                           setState2(122);
                        default:
                     }
                  } else {
                     // If no slot is filled yet and an item is highlighted, that item is placed in
                     // a random slot and counted. setupDeal then fills the rest of the slotCount
                     // slots.
                     if (emptySlots == 0 && hasHighlight && !showSelection) {
                        if (gameMode == 5) {
                           cursor = randomRange(0, slotCount - 1);
                           itemIds[cursor] = (short)highlightIndex;
                        } else {
                           cursor = randomRange(0, slotCount - 1);
                           itemIds[cursor] = (short)highlightIndex;
                        }

                        ++emptySlots;
                     }

                     setupDeal(true, slotCount);
                     highlightIndex = -1;
                     if (!hasHighlight) {
                        hasHighlight = true;
                     }
                  }
               }
            }

            // Navigation path. When 256 is pressed, or 8192 is pressed on boardType 0, this block
            // is skipped and control reaches the commit code further down.
            if (!isKeyPressed(256) && (!isKeyPressed(8192) || boardType != 0)) {
               // Going back undoes one selection: the row and column stored in slots for the
               // earlier selection are restored and its unit is reloaded. From selection 0 it
               // leaves to state 137 when inverted, otherwise to 101 or 102 depending on
               // boardType.
               if (isKeyPressed(4096)) {
                  hasHighlight = false;
                  animatingFlag = true;
                  if (selectedIndex > 0) {
                     --selectedIndex;
                     selectedRow = slots[selectedIndex * 2];
                     cursorIndex = slots[selectedIndex * 2 + 1];
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     break;
                  }

                  if (inverted) {
                     setState2(137);
                     break;
                  }

                  setState2(boardType == 0 ? 101 : 102);
                  break;
               }

               // 85 equals 64 + 16 + 4 + 1, the four direction values tested one at a time below.
               if (isKeyPressed(85)) {
                  if (boardType == 0 || gameMode == 0) {
                     boxTextX = clipRight;
                     inBattle = true;
                  }

                  if (hasHighlight) {
                     // Modes 4 and 5 show a scrolled list. bonusCounter is the cursor row and
                     // firstVisible is the first visible entry. The window shifts only when the
                     // cursor is at the top or bottom of a four-row view, and it wraps at the list
                     // length.
                     if (gameMode > 3 && gameMode < 6) {
                        if (gameMode == 5) {
                           if (isKeyPressed(68)) {
                              comboStreak = 0;
                           }

                           if (isKeyPressed(1) && firstVisible == bonusCounter) {
                              --firstVisible;
                              if (firstVisible < 0) {
                                 firstVisible = sizeTable[sizeIndex] - 1;
                              }
                           } else if (isKeyPressed(16) && (firstVisible == bonusCounter - 3 || firstVisible == sizeTable[sizeIndex] + bonusCounter - 3)) {
                              ++firstVisible;
                              if (firstVisible > sizeTable[sizeIndex] - 1) {
                                 firstVisible = 0;
                              }
                           }

                           bonusCounter = stepToward(1, 16, bonusCounter, sizeTable[sizeIndex], true);
                        } else {
                           comboStreak = stepToward(64, 4, comboStreak, 2, true);
                           if (isKeyPressed(68)) {
                              // Mode 4 splits the slots into two halves of slotCount/2, and
                              // comboStreak chooses the half. A left or right press keeps the
                              // offset within the new half: with slotCount 32, firstVisible 5 and
                              // comboStreak 1, the result is 16 + 5 = 21.
                              firstVisible = comboStreak * (slotCount >> 1) + firstVisible % (slotCount >> 1);
                           }

                           if (isKeyPressed(1) && firstVisible == bonusCounter + comboStreak * (slotCount >> 1)) {
                              --firstVisible;
                              if (firstVisible < comboStreak * (slotCount >> 1)) {
                                 firstVisible = (comboStreak + 1) * (slotCount >> 1) - 1;
                              }
                           } else if (isKeyPressed(16) && (firstVisible == bonusCounter + comboStreak * (slotCount >> 1) - 3 || firstVisible == bonusCounter + comboStreak * (slotCount >> 1) + 13)) {
                              ++firstVisible;
                              if (firstVisible > (comboStreak + 1) * (slotCount >> 1) - 1) {
                                 firstVisible = comboStreak * (slotCount >> 1);
                              }
                           }

                           bonusCounter = stepToward(1, 16, bonusCounter, slotCount >> 1, true);
                        }
                     } else {
                        // Other modes use rows of 4, or 8 in mode 6 and above. The row limits per
                        // column differ: row 7 in modes 6+ allows 2 positions, and row 0 allows
                        // one more than the other rows.
                        comboStreak = stepToward(64, 4, comboStreak, gameMode >= 6 ? 8 : slotCount >> 2, false);
                        if (comboStreak == 7 && gameMode >= 6) {
                           bonusCounter = stepToward(1, 16, bonusCounter, 2, true);
                        } else if (comboStreak == 0) {
                           bonusCounter = stepToward(1, 16, bonusCounter, gameMode >= 6 ? 8 : 4, true);
                        } else {
                           bonusCounter = stepToward(1, 16, bonusCounter, gameMode >= 6 ? 7 : 4, true);
                        }

                        // firstVisible is the start of the chosen row plus how far bonusCounter is
                        // past 3. Example: mode 6, comboStreak 2 and bonusCounter 5 give 16 + 2 =
                        // 18.
                        firstVisible = comboStreak * (gameMode >= 6 ? 8 : 4) + (bonusCounter > 3 ? bonusCounter - 3 : 0);
                     }
                  } else if (selectedIndex < 2) {
                     animatingFlag = true;
                     // Right moves one column. If that cell is empty, or the move crossed into a
                     // new block of 8, the cursor jumps to the first column of the next block,
                     // wrapping from colEnd back to colStart. It then steps up rows until it finds
                     // a filled cell, moving on another block whenever it reaches row 0.
                     if (isKeyPressed(4)) {
                        int startRow = selectedRow;
                        ++cursorIndex;
                        if (cursorIndex > colEnd) {
                           cursorIndex = colStart;
                        }

                        if (mapData[selectedRow][cursorIndex] == -1 || cursorIndex % 8 == 0) {
                           frame += 8;
                           if (frame > colEnd) {
                              frame = colStart;
                           }

                           cursorIndex = frame;
                        }

                        while(mapData[selectedRow][cursorIndex] == -1) {
                           if (selectedRow == 0) {
                              frame += 8;
                              if (frame > colEnd) {
                                 frame = colStart;
                              }

                              selectedRow = startRow;
                           } else {
                              --selectedRow;
                           }

                           cursorIndex = frame;
                        }
                     } else if (isKeyPressed(64)) {
                        int startRow = selectedRow;
                        --cursorIndex;
                        if (cursorIndex < colStart) {
                           cursorIndex = colEnd;
                        }

                        if (mapData[selectedRow][cursorIndex] == -1 || (cursorIndex + 1) % 8 == 0) {
                           frame -= 8;
                           if (frame < colStart) {
                              frame = colEnd - 7;
                           }

                           cursorIndex = frame;

                           while(mapData[selectedRow][cursorIndex] == -1) {
                              if (selectedRow == 0) {
                                 frame -= 8;
                                 if (frame < colStart) {
                                    frame = colEnd - 7;
                                 }

                                 selectedRow = startRow;
                              } else {
                                 --selectedRow;
                              }

                              cursorIndex = frame;
                           }

                           int count = 0;

                           for(int col = 0; col < 8; ++col) {
                              if (mapData[selectedRow][frame + col] != -1) {
                                 ++count;
                              }
                           }

                           cursorIndex = frame + count - 1;
                        }
                     } else if (isKeyPressed(1)) {
                        // Up and down count the filled cells in this column within the 4 rows from
                        // cursorY2, and wrap selectedRow inside that range. Example: with 3 filled
                        // rows, up from cursorY2 goes to cursorY2 + 2.
                        int count = 0;

                        for(int row = 0; row < 4; ++row) {
                           if (mapData[cursorY2 + row][cursorIndex] != -1) {
                              ++count;
                           }
                        }

                        if (--selectedRow - cursorY2 < 0) {
                           selectedRow = cursorY2 + count - 1;
                        }
                     } else if (isKeyPressed(16)) {
                        int count = 0;

                        for(int row = 0; row < 4; ++row) {
                           if (mapData[cursorY2 + row][cursorIndex] != -1) {
                              ++count;
                           }
                        }

                        if (++selectedRow - cursorY2 > count - 1) {
                           selectedRow = cursorY2;
                        }
                     }

                     // After any move, the unit under the cursor is loaded and recorded as the
                     // entry for the current selection.
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  }
                  break;
               }

               // 130 equals 128 + 2, the page values tested below. They apply only when the
               // columns span more than one block of 8. Each press jumps a whole block, starts at
               // row 0, and skips blocks whose top cell is empty.
               if (isKeyPressed(130)) {
                  if (boardType == 0 || gameMode == 0) {
                     boxTextX = clipRight;
                     inBattle = true;
                  }

                  if (selectedIndex < 2 && colEnd - colStart > 7) {
                     animatingFlag = true;
                     if (isKeyPressed(2)) {
                        cursorIndex = frame + 8;
                        if (cursorIndex > colEnd) {
                           cursorIndex = colStart;
                        }

                        selectedRow = 0;
                        while(mapData[selectedRow][cursorIndex] == -1) {
                           cursorIndex += 8;
                           if (cursorIndex > colEnd) {
                              cursorIndex = colStart;
                           }
                        }
                     } else if (isKeyPressed(128)) {
                        cursorIndex = frame - 8;
                        if (cursorIndex < colStart) {
                           cursorIndex = colEnd - 7;
                        }

                        selectedRow = 0;
                        while(mapData[selectedRow][cursorIndex] == -1) {
                           cursorIndex -= 8;
                           if (cursorIndex < colStart) {
                              cursorIndex = colEnd - 8;
                           }
                        }
                     }

                     // cursorY2 and frame are moved to the new block's origin, so later arrow
                     // presses count rows and columns from there.
                     cursorY2 = selectedRow;
                     frame = cursorIndex;
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  }
               }
               break;
            }

            // Commit path. For boardType 4 this first clears the last column of rows 1 to 6 in
            // itemIds, which are indices 15, 23 and so on up to 55.
            if (boardType == 4) {
               for(int i = 1; i < 7; ++i) {
                  itemIds[i * 8 + 7] = -1;
               }
            }

            animatingFlag = true;
            if (boardType != 1 && boardType != 2 && boardType != 4) {
               // A team for which isTeamLocked returns true cannot be chosen. Committing selection
               // 0 stores its position and also picks a default for selection 1. That default is
               // the cell to the right if it is filled, not locked, and not the last cell in its
               // block. If the cursor is at a block start, the default is the next block (from row
               // 0) or the cell 7 columns on and one row up. Otherwise it is the cell to the left.
               if (!isTeamLocked(mapData[selectedRow][cursorIndex])) {
                  slots[selectedIndex * 2] = selectedRow;
                  slots[selectedIndex * 2 + 1] = cursorIndex;
                  blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  if (selectedIndex == 0) {
                     ++selectedIndex;
                     if (mapData[selectedRow][(cursorIndex + 1) % (colEnd - colStart) + colStart] != -1 && !isTeamLocked(mapData[selectedRow][(cursorIndex + 1) % (colEnd - colStart) + colStart]) && cursorIndex % 8 != 7) {
                        ++cursorIndex;
                     } else if (cursorIndex % 8 == 0) {
                        if (selectedRow == 0) {
                           cursorIndex += 8;
                        } else {
                           cursorIndex += 7;
                           --selectedRow;
                        }
                     } else {
                        --cursorIndex;
                     }

                     // frame is rounded down to the start of the cursor's block; for example,
                     // column 13 gives frame 8.
                     frame = cursorIndex / 8 * 8;
                     slots[2] = selectedRow;
                     slots[3] = cursorIndex;
                     blankSlots[1] = mapData[selectedRow][cursorIndex];
                     loadUnit(selectedIndex, blankSlots[1], 0);
                     if (boardType == 0 || gameMode == 0) {
                        boxTextX = clipRight;
                        inBattle = true;
                     }
                     break;
                  }

                  // Committing selection 1 resets pieceIndex to 0. When the two flagBuffer entries
                  // are equal, pieceIndex becomes 1 instead and unit 1 is reloaded with variant 1.
                  pieceIndex = 0;
                  if (flagBuffer[0] == flagBuffer[1]) {
                     pieceIndex = 1;
                     loadUnit(1, blankSlots[1], 1);
                  }

                  // The palette is then loaded and input disabled, and the screen returns to the
                  // one recorded in menuState2.
                  loadPalette();
                  disableInput();
                  setState2(menuState2);
               }
               break;
            }

            // In highlight mode the cursor position becomes a slot index as comboStreak *
            // rowLength + bonusCounter. rowLength is 4 for modes up to 3, slotCount/2 for mode 4,
            // sizeTable[sizeIndex] for mode 5, and 8 otherwise. Example: mode 6, row 2 and column
            // 3 give 19.
            int i = 0;
            int rowLength;
            if (gameMode <= 3) {
               rowLength = 4;
            } else if (gameMode < 5) {
               rowLength = slotCount >> 1;
            } else if (gameMode == 5) {
               rowLength = sizeTable[sizeIndex];
            } else {
               rowLength = 8;
            }

            // The first commit stores the slot and shows it as selected. The second passes the
            // stored slot and the current slot to moveCard. If highlight mode is off, the press
            // only turns it on, starting from the grid entry under the cursor.
            if (hasHighlight) {
               if (highlightIndex == -1) {
                  highlightIndex = comboStreak * rowLength + bonusCounter;
                  showSelection = true;
               } else {
                  moveCard((short)highlightIndex, (short)(comboStreak * rowLength + bonusCounter));
               }
            } else {
               hasHighlight = true;
               highlightIndex = mapData[selectedRow][cursorIndex];
               if (boardType == 4) {
                  comboStreak = 7;
               } else {
                  comboStreak = 0;
               }

               showSelection = false;
            }

            moveCardHelper();
            break;
         }
         case 104:
            // Confirm on the match setup screen. When neither inverted nor needsLayout is set,
            // boardType 0 goes to 102 and other types reset the map preset and go to 105. When
            // either flag is set, play starts at once through setState(6) with a random
            // frameCount.
            if (isKeyPressed(8448)) {
               loadPalette();
               if (!inverted && !needsLayout) {
                  if (boardType == 0) {
                     setState2(102);
                  } else {
                     mapIndex = 2;
                     boardColumns = 5;
                     boardRows = 5;
                     setState2(105);
                  }
               } else {
                  phase2 = 0;
                  frameCount = randomRange(0, 1);
                  setState(6);
               }

               if (boardType == 4 && countdown < 15) {
                  // Whichever branch ran, graphicsData and perm are refilled with 0 to 20 twice
                  // across 42 entries, formationData is cleared to -1, and both channelMap and
                  // cursorSizes are set back to 3.
                  for(int i = 0; i < 42; ++i) {
                     graphicsData[i] = perm[i] = (byte)(i % 21);
                  }
               } else {
                  for(int i = 0; i < 42; ++i) {
                     graphicsData[i] = perm[i] = (byte)(i % 21);
                  }
               }

               for(int i = 0; i < formationData.length; ++i) {
                  formationData[i] = -1;
               }

               cursorSizes[0] = channelMap[0] = 3;
               cursorSizes[1] = channelMap[1] = 3;
               break;
            }

            if (isKeyPressed(4096)) {
               if (boardType == 0) {
                  setState2(needsLayout ? 101 : 103);
                  break;
               }

               if (boardType != 1 && boardType != 2 && boardType != 4) {
                  break;
               }

               setState2(116);
               break;
            }

            // 68 equals 64 + 4. Left lowers pieceIndex and right raises it, wrapped over 4 values.
            // boardType 0 uses its selections directly; other types look them up through itemIds.
            if (isKeyPressed(68)) {
               if (isKeyPressed(64)) {
                  --pieceIndex;
               } else {
                  ++pieceIndex;
               }

               pieceIndex = wrapIndex(pieceIndex, 4);
               loadUnit(0, boardType == 0 ? blankSlots[0] : (int)itemIds[blankSlots[0]], pieceIndex / 2);
               loadUnit(1, boardType == 0 ? blankSlots[1] : (int)itemIds[blankSlots[1]], pieceIndex % 2);
            }
            break;
         case 105:
            if (isKeyPressed(2048)) {
               flipView = !flipView;
            }

            // 12544 equals 8192 + 4096 + 256. Before leaving, the bonus values are passed to
            // Engine2.active2. Preset 2 uses timerOffset and timerLimit, which start at -4 and 8.
            // Other presets compute (5 - boardColumns) * 2 and (boardRows - 5) * 2, because the
            // shift binds more loosely than the subtraction; columns 7 and rows 3 give -4 and -4.
            if (isKeyPressed(12544)) {
               if (mapIndex == 2) {
                  Engine2.active2.bonusA = timerOffset;
                  Engine2.active2.bonusB = timerLimit;
               } else {
                  Engine2.active2.bonusA = 5 - boardColumns << 1;
                  Engine2.active2.bonusB = boardRows - 5 << 1;
               }

               if (isKeyPressed(8448) && !paused2) {
                  setState2(paused2 ? 3 : 51);
                  if (!paused2) {
                     idle = true;
                  }
               } else if (isKeyPressed(4096)) {
                  setState2(paused2 ? 3 : (boardType == 0 ? 102 : 104));
               }
            }

            // On row 0, left and right cycle through stageCount stages, and each change loads the
            // new stage into Engine2.active2.
            if (comboStreak == 0 && isKeyPressed(68)) {
               if (isKeyPressed(4)) {
                  ++lastMoveA;
               } else {
                  --lastMoveA;
               }

               lastMoveA = wrapIndex(lastMoveA, stageCount);
               Engine2.active2.loadStage(lastMoveA);
               animatingFlag = true;
            }

            // Row 1 picks one of five presets, each with columns plus rows equal to 10. As
            // columns/rows: 0 gives 0/10, 1 gives 3/7, 2 gives 5/5, 3 gives 7/3 and 4 gives 10/0.
            if (comboStreak == 1) {
               mapIndex = stepToward(64, 4, mapIndex, 5, true);
               if (mapIndex == 4) {
                  boardRows = 0;
                  boardColumns = 10;
               } else if (mapIndex == 3) {
                  boardRows = 3;
                  boardColumns = 7;
               } else if (mapIndex == 2) {
                  boardColumns = 5;
                  boardRows = 5;
               } else if (mapIndex == 1) {
                  boardRows = 7;
                  boardColumns = 3;
               } else if (mapIndex == 0) {
                  boardRows = 10;
                  boardColumns = 0;
               }
            }

            // Rows 2 and 3 each change one value within 0 to 10 and derive the other, so the sum
            // stays 10.
            if (comboStreak == 2) {
               if (isKeyPressed(4) && boardColumns < 10) {
                  ++boardColumns;
               } else if (isKeyPressed(64) && boardColumns > 0) {
                  --boardColumns;
               }

               boardRows = 10 - boardColumns;
            } else if (comboStreak == 3) {
               if (isKeyPressed(4) && boardRows < 10) {
                  ++boardRows;
               } else if (isKeyPressed(64) && boardRows > 0) {
                  --boardRows;
               }

               boardColumns = 10 - boardRows;
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         case 106:
            // After a match, boardType 0 counts the result against the raw selection entry. All
            // other types turn the score comparison into lastResult: 3 for higher, 2 for equal, 1
            // for lower.
            if (isKeyPressed(8448)) {
               drawPanel = false;
               activeSide = 0;
               if (boardType == 0) {
                  setState2(101);
                  if (Engine2.active2.score2 > Engine2.activeAi.score2 && boardBackup[3 * blankSlots[0]] < 255) {
                     ++boardBackup[3 * blankSlots[0]];
                  } else if (Engine2.active2.score2 == Engine2.activeAi.score2 && boardBackup[3 * blankSlots[0] + 1] < 255) {
                     ++boardBackup[3 * blankSlots[0] + 1];
                  } else if (boardBackup[3 * blankSlots[0] + 2] < 255) {
                     ++boardBackup[3 * blankSlots[0] + 2];
                  }
               } else {
                  if (Engine2.active2.score2 > Engine2.activeAi.score2) {
                     lastResult = 3;
                  } else if (Engine2.active2.score2 == Engine2.activeAi.score2) {
                     lastResult = 2;
                  } else {
                     lastResult = 1;
                  }

                  if (nameBytes == null) {
                     nameBytes = new byte[10];
                  }

                  // nameBytes keeps a running mean of rolls times 100 for each of its 10 entries.
                  // In round 0 the entry is simply the new value. Later it is (roll*100 +
                  // old*countdown) / (countdown + 1); for example, countdown 2, old 50 and roll 1
                  // give 200 / 3 = 66.
                  for(int i = 0; i < 10; ++i) {
                     if (countdown == 0) {
                        nameBytes[i] = (byte)(randomRange(-1, 1) * 100);
                     } else {
                        byte roll = (byte)randomRange(-1, 1);
                        nameBytes[i] = (byte)((roll * 100 + nameBytes[i] * countdown) / (countdown + 1));
                     }
                  }

                  // 3 - lastResult maps higher, equal and lower to offsets 0, 1 and 2, the same
                  // layout boardType 0 uses, but indexed by the item id.
                  if (boardBackup[3 * itemIds[blankSlots[0]] + 3 - lastResult] < 255) {
                     ++boardBackup[3 * itemIds[blankSlots[0]] + 3 - lastResult];
                  }

                  if (boardType == 1) {
                     updateCupStats();
                     // In mode 3, flagB splits rounds 3 to 5 into two passes. Example: countdown 4
                     // with flagB clear only sets flagB. The next result, with flagB set, moves
                     // countdown to 5 and clears flagB. Round 2, or rounds 0 and 1 with flagB set,
                     // set flagB and step countdown back when it was already set. Round 0 with
                     // flagB set jumps straight to round 3.
                     if (gameMode == 3) {
                        if (countdown == 0 && flagB) {
                           countdown += 3;
                           flagB = false;
                        } else if (countdown == 2 || countdown < 2 && countdown >= 0 && flagB) {
                           if (flagB) {
                              --countdown;
                           }

                           flagB = true;
                        } else if (countdown <= 2 || countdown >= 6 || flagB) {
                           ++countdown;
                           flagB = false;
                        } else {
                           flagB = true;
                        }
                     } else {
                        ++countdown;
                     }

                     // With bufferIndex 1, round 3 is skipped, so countdown moves from 3 to 4.
                     if (countdown == 3 && bufferIndex == 1) {
                        ++countdown;
                     }
                  } else if (boardType == 4) {
                     buildMoveTable();
                     ++countdown;
                  } else {
                     ++countdown;
                     if (gameMode == 5) {
                        countCellStatsSquare();
                     } else {
                        countCellStats();
                     }
                  }
               }

               // boardType 1 and 4 continue to state 115, boardType 2 to 122 with leftKeyBound
               // set, and boardType 0 back to the main menu. Progress is saved in every case.
               if (boardType != 1 && boardType != 4) {
                  if (boardType == 2) {
                     leftKeyBound = true;
                     setState2(122);
                  } else {
                     setState2(101);
                  }
               } else {
                  setState2(115);
               }

               saveOrLoadGame(true);
            }

            // 2048 shows or hides the side panel, except when inverted. While the panel is shown,
            // activeSide is stepped through two values.
            if (isKeyPressed(2048) && !inverted) {
               drawPanel = !drawPanel;
            }

            if (drawPanel) {
               activeSide = stepToward(4, 4, activeSide, 2, true);
            }
            break;
         case 110:
            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            if (isKeyPressed(4096)) {
               if (gameMode == 6) {
                  setState2(101);
               } else {
                  setState2(129);
               }
            } else if (isKeyPressed(8448)) {
               // Row 0 starts a new run. Modes up to 3 use 32 slots (16 for mode 2). Modes 4 and 5
               // use 32 - bufferIndex*16 (32 or 16) or sizeTable[sizeIndex]. Modes 6 and above use
               // 56. menuState2 is set to 110 so the following screens return here.
               if (comboStreak == 0) {
                  if (gameMode <= 3) {
                     if (gameMode == 2) {
                        slotCount = 16;
                     } else {
                        slotCount = 32;
                     }

                     resetState();
                     revealed = false;
                     flagB = false;
                     setState2(123);
                  } else if (gameMode < 6) {
                     headerDirty = true;
                     dialogTextIndex = 3;
                     if (gameMode != 5) {
                        slotCount = 32 - bufferIndex * 16;
                     } else {
                        slotCount = sizeTable[sizeIndex];
                     }

                     allocateBoard();
                     clearLevelData();
                     clearCellStats();
                     if (gameMode == 5) {
                        fillSquareBoard();
                        setState2(123);
                     } else {
                        fillBoardPattern();
                        setState2(123);
                     }
                  } else {
                     slotCount = 56;
                     resetState();
                     revealed = false;
                     flagB = false;
                     allocateBoard();
                     fillBoardPattern();
                     setState2(123);
                  }

                  menuState2 = 110;
                  busy = true;
                  dialogTextIndex = 3;
                  clearCounters();
               } else if (exitFlag && countdown >= 0) {
                  setState2(114);
                  loadUnit(0, itemIds[cursor], 0);
               }
            }
            break;
         case 111:
            // The opponent slot is derived from the cursor slot by round. Using cursor 5 as an
            // example: round 0 pairs neighbours, giving 4. Round 1 pairs across a group of four,
            // and since 5 % 4 / 2 is 0 it gives 7. Round 2 mirrors within the group: 4 + 3 - 1 =
            // 6.
            if (countdown == 0) {
               targetCard = cursor + (cursor % 2 == 0 ? 1 : -1);
            } else if (countdown == 1) {
               if (cursor % 4 / 2 == 0) {
                  targetCard = (byte)(cursor + 2);
               } else {
                  targetCard = (byte)(cursor - 2);
               }
            } else {
               int j;
               if (countdown == 2) {
                  targetCard = (byte)((cursor >> 2) * 4 + 3 - cursor % 4);
               } else if (countdown < 7) {
                  // Rounds 3 to 6 end the run here when flagA is set, unless game mode 3 is in its
                  // second pass.
                  if (flagA && (gameMode != 3 || gameMode == 3 && !flagB)) {
                     setState2(112);
                     return;
                  }

                  // The search runs through the block of moveList that starts at
                  // auxTableB[countdown - 3], bounded by shiftTable[7 - countdown]. The opponent
                  // is the other half of the pair the cursor belongs to: the next entry when j is
                  // even, the previous one when j is odd.
                  for(j = 0; j < shiftTable[7 - countdown] && moveList[auxTableB[countdown - 3] + j] != cursor; ++j) {
                  }

                  targetCard = moveList[auxTableB[countdown - 3] + j + (j % 2 == 0 ? 1 : -1)];
               } else if (countdown == 8) {
                  if (lastResult == 1) {
                     setState2(112);
                     return;
                  }

                  countdown = -1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
                  return;
               }
            }

            // The opponent slot becomes selection 1. Its unit is loaded only when that slot holds
            // an item.
            blankSlots[1] = targetCard;
            if (itemIds[blankSlots[1]] != -1) {
               loadUnit(1, itemIds[blankSlots[1]], 0);
            }

            setState2(114);
            break;
         case 112:
            if (isKeyPressed(8448)) {
               setState2(101);
            }
            break;
         case 113:
            if (isKeyPressed(8448)) {
               // When leftKeyBound is set, the first confirm only sets dialogConfirmed and the
               // second one proceeds.
               if (!dialogConfirmed && leftKeyBound) {
                  dialogConfirmed = true;
                  return;
               }

               savedIndex = gameMode;
               // The chosen item id is split into bytes; for example, 300 is stored as 44 and 1.
               // In mode 5 the store name also includes sizeIndex, so each board size keeps its
               // own record.
               choiceData[savedIndex * 3] = 1;
               choiceData[savedIndex * 3 + 1] = (byte)(itemIds[blankSlots[0]] & 0xFF);
               choiceData[savedIndex * 3 + 2] = (byte)((itemIds[blankSlots[0]] & 0xFF00) >> 8);
               setState2(gameMode > 3 && gameMode < 6 ? 123 : 101);
               if (gameMode == 5) {
                  persistToStore(true, "cl_sav" + gameMode + sizeIndex);
               } else {
                  persistToStore(true, "cl_sav" + gameMode);
               }

               focusSprite = null;
               dialogConfirmed = false;
               leftKeyBound = false;
            }
            break;
         case 114:
         case 126:
            // 2048 cycles pendingCount through 0 to 3 while a run is past round 0 or in a second
            // pass. Round 15 of boardType 4 is excluded.
            if (isKeyPressed(2048) && (countdown > 0 && (countdown != 15 || boardType != 4) || flagB)) {
               pendingCount = ++pendingCount % 4;
               bonusCounter = 0;
            }

            if (isKeyPressed(8448)) {
               if (levelId == 114) {
                  if (boardType == 1) {
                     // boardType 1 turns both flags on after round 2. In mode 3 the first pass is
                     // excluded, except at round 6. Round 7 advances to the final pairing in state
                     // 111; any other round goes on to state 116.
                     hasExtraFlag = hasBonusFlag = countdown > 2 && (gameMode != 3 || flagB || countdown == 6);
                     if (countdown == 7) {
                        ++countdown;
                        setState2(111);
                     } else {
                        setState2(116);
                        buildMoveList2();
                        revealed = countdown >= 3;
                     }
                  } else if (boardType == 4) {
                     // boardType 4 does the same with its own limits: both flags on after round
                     // 17, and round 18 advances to the final pairing.
                     hasExtraFlag = hasBonusFlag = countdown > 17;
                     if (countdown == 18) {
                        ++countdown;
                        setState2(111);
                     } else {
                        setState2(116);
                        buildHints();
                        revealed = countdown > 17;
                     }
                  } else if (countdown == (slotCount >> 1) - 1 && gameMode != 5 || countdown == (sizeTable[sizeIndex] - 1) * 2 && gameMode == 5) {
                     ++countdown;
                     setState2(122);
                  } else {
                     setState2(116);
                     if (gameMode == 5) {
                        locateCursorSquare();
                     } else {
                        locateCursor();
                     }
                  }

                  // Engine2.modeA is 0 when the player is home and 1 otherwise, and modeB is
                  // always its opposite. State 116 uses them to choose which selection belongs to
                  // which side.
                  Engine2.modeA = playerIsHome ? 0 : 1;
                  Engine2.modeB = 1 - Engine2.modeA;
               } else {
                  // From state 126, boardType 4 rebuilds its hints and moves past rounds 14 and 18
                  // before the next pairing.
                  if (boardType == 4 && (countdown == 14 || countdown == 18)) {
                     buildHints();
                     ++countdown;
                  }

                  pendingCount = 0;
                  setState2(flagA ? 112 : 111);
               }
            } else if (isKeyPressed(4096) && levelId == 114) {
               setState2(101);
            }

            // While the panel is open, bonusCounter is clamped to 0 to 6. Otherwise the cursor
            // moves according to board type, and a horizontal press resets bonusCounter except in
            // mode 5.
            if (pendingCount > 0) {
               if (isKeyPressed(1)) {
                  bonusCounter = bonusCounter <= 0 ? 0 : --bonusCounter;
               } else if (isKeyPressed(16)) {
                  bonusCounter = bonusCounter >= 6 ? 6 : ++bonusCounter;
               }
            } else {
               int prevCg;
               if (boardType == 1) {
                  comboStreak = stepToward(64, 4, comboStreak, slotCount >> 2, false);
               } else if (boardType == 2) {
                  prevCg = comboStreak;
                  if (prevCg != comboStreak) {
                     buildMenu();
                  }

                  if (gameMode == 5) {
                     bonusCounter = stepToward(1, 16, bonusCounter, sizeTable[sizeIndex] - 3, true);
                  } else {
                     bonusCounter = stepToward(1, 16, bonusCounter, (slotCount >> 1) - 3, true);
                     comboStreak = stepToward(64, 4, comboStreak, 2, false);
                     if (prevCg != comboStreak) {
                        buildMenu();
                     }
                  }
               } else {
                  // boardType 4 shows 4 columns after round 14 and 8 before it, and limits the row
                  // differently on row 0.
                  comboStreak = stepToward(64, 4, comboStreak, countdown > 14 ? 4 : 8, false);
                  if (countdown < 15) {
                     if (comboStreak == 0) {
                        bonusCounter = stepToward(1, 16, bonusCounter, 5, true);
                     } else {
                        bonusCounter = stepToward(1, 16, bonusCounter, 4, true);
                     }
                  }
               }

               if ((isKeyPressed(64) || isKeyPressed(4)) && gameMode != 5) {
                  bonusCounter = 0;
               }
            }
            break;
         case 115:
            if (isKeyPressed(8448)) {
               comboStreak = 0;
               // Round 3 (round 4 when bufferIndex is odd) of a boardType 1 first pass, or rounds
               // 14 and 18 of boardType 4, go to the interlude state 126. Modes above 5 with flagA
               // set in rounds 18 to 21 end at state 112. Round 22 ends and saves the run the same
               // way round 8 does in state 111.
               if (countdown == 3 + bufferIndex % 2 && boardType == 1 && !flagB || (countdown == 14 || countdown == 18) && boardType == 4) {
                  setState2(126);
               } else if (flagA && countdown > 17 && countdown < 22 && gameMode > 5) {
                  setState2(112);
               } else if (countdown == 22 && gameMode != 5) {
                  if (lastResult == 1) {
                     setState2(112);
                     return;
                  }

                  countdown = -1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  leftKeyBound = true;
                  setState2(boardType == 1 ? 111 : 114);
               }
            }
            break;
         case 116:
            if (isKeyPressed(4096)) {
               setState2(114);
            } else if (isKeyPressed(8448)) {
               // In modes 6 and above, before round 14, a pairing where one side has no item is
               // settled without play. The empty slot's cardState column 1 is set to -1,
               // lastResult becomes 0, the move table is rebuilt, and the round advances. Mode 5
               // does the same when selection 1 is -1.
               if (countdown < 14 && gameMode > 5 && (itemIds[blankSlots[1 - Engine2.modeA]] == -1 || itemIds[blankSlots[Engine2.modeA]] == -1)) {
                  if (itemIds[blankSlots[1 - Engine2.modeA]] == -1) {
                     cardState[blankSlots[1 - Engine2.modeA]][1] = -1;
                  } else {
                     cardState[blankSlots[Engine2.modeA]][1] = -1;
                  }

                  lastResult = 0;
                  buildMoveTable();
                  ++countdown;
                  setState2(115);
               } else if (blankSlots[1] == -1 && gameMode == 5) {
                  lastResult = 0;
                  ++countdown;
                  countCellStatsSquare();
                  setState2(122);
               } else {
                  // A normal pairing rolls new match settings, using the same difficulty2 rule as
                  // state 102, and opens the setup screen 104.
                  ammoSetting = randomRange(0, 3);
                  speedLevel = randomRange(0, 2);
                  int j = randomRange(0, 9);
                  difficulty2 = j == 1 ? 1 : (j % 5 == 0 ? 2 : 0);
                  hintLevel = difficulty2 > 0 ? 1 : 0;
                  setState2(104);
               }
            }
            break;
         case 119:
            if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 120: {
            // In phase2 2 or 6 fewer rows are shown and option is shifted up by 3, so row 0 there
            // means option 3. The row limit is also smaller when paused2 is set.
            int i = phase2 != 2 && phase2 != 6 ? 0 : 1;
            int option = comboStreak = stepToward(1, 16, comboStreak, paused2 ? (i != 0 ? 2 : 5) : 7, true);
            if (phase2 == 2 || phase2 == 6) {
               option += 3;
            }

            if (isKeyPressed(68)) {
               // Options 0 to 3 are toggled with left or right. For option 3, any exception from
               // stopSound is caught and ignored, so turning it off always finishes.
               if (option == 0) {
                  musicOn2 = !musicOn2;
               } else if (option == 1) {
                  optionOne = !optionOne;
               } else if (option == 2) {
                  enableCheat = !enableCheat;
               } else if (option == 3) {
                  canRetreat = !canRetreat;
                  if (!canRetreat) {
                     try {
                        stopSound();
                     } catch (Exception ignored) {
                     }
                  } else {
                     playSound2(7);
                  }
               }
            }

            // Confirming an option above 3 saves first. Option 4 opens 121, option 5 opens 125,
            // and option 6 opens 102 with menuState2 set to 120, so that screen returns here
            // instead of starting a game.
            if (isKeyPressed(8448) && option > 3) {
               saveOrLoadGame(true);
               if (option < 4) {
                  setState2(paused2 ? 3 : 101);
               } else if (option == 4) {
                  setState2(121);
               } else if (option == 5) {
                  setState2(125);
               } else if (option == 6) {
                  setState2(102);
                  menuState2 = 120;
               }
            }

            // Going back always saves, then returns to state 3 when paused2 is set or to the main
            // menu otherwise.
            if (isKeyPressed(4096)) {
               saveOrLoadGame(true);
               if (paused2) {
                  setState2(3);
               } else {
                  setState2(101);
               }
            }
            break;
         }
         case 121:
            if (isKeyPressed(4352)) {
               setState2(120);
            }
            break;
         case 122:
            // When countdown reaches slotCount/2 (16 with 32 slots), the cells are sorted and the
            // items at order positions 14 and 15 trade places with those at 17 and 16. The cursor
            // then follows its own item by searching itemIds for the saved id, taking the first
            // match.
            if (gameMode != 5 && countdown == slotCount >> 1) {
               sortCellOrder();
               short s0 = itemIds[order[14]];
               short s1 = itemIds[order[15]];
               short s2 = itemIds[cursor];
               itemIds[order[14]] = itemIds[order[17]];
               itemIds[order[15]] = itemIds[order[16]];
               itemIds[order[17]] = s0;
               itemIds[order[16]] = s1;

               for(int jj = 0; jj < slotCount; ++jj) {
                  if (s2 == itemIds[jj]) {
                     blankSlots[0] = jj;
                     cursor = jj;
                     break;
                  }
               }

               clearCounters();
               clearCellStats();
               countdown = 0;
               dialogTextIndex = 0;
               headerDirty = false;
               busy = false;
               // If orderIndex is 0, the run ends and is saved. Otherwise a new phase starts in
               // state 123, with dialogTextIndex set to -1 for orderIndex 14 or 15 and to 2 for
               // orderIndex 16 or 17.
               if (orderIndex == 0) {
                  dialogTextIndex = 1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  if (orderIndex == 14 || orderIndex == 15) {
                     dialogTextIndex = -1;
                  }

                  if (orderIndex == 16 || orderIndex == 17) {
                     dialogTextIndex = 2;
                  }

                  setState2(123);
               }
            } else if (gameMode == 5 && countdown == (sizeTable[sizeIndex] - 1) * 2 + 1) {
               sortCellOrderSquare();
               short s0 = itemIds[cursor];

               for(int jj = 0; jj < slotCount; ++jj) {
                  if (s0 == itemIds[jj]) {
                     blankSlots[0] = jj;
                     cursor = jj;
                     break;
                  }
               }

               clearCounters();
               clearCellStats();
               countdown = 0;
               dialogTextIndex = 0;
               headerDirty = false;
               busy = false;
               if (orderIndex == 0) {
                  dialogTextIndex = 1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode + sizeIndex);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  setState2(123);
               }
            } else if (countdown == 0) {
               if (gameMode == 5) {
                  locateCursorSquare();
               } else {
                  locateCursor();
               }

               setState2(114);
            } else {
               if (gameMode == 5) {
                  sortCellOrderSquare();
               } else {
                  sortCellOrder();
               }

               setState2(115);
            }
            break;
         case 124:
            if (isKeyPressed(8448)) {
               // Confirming row 0 acts on choiceIndex. 0 resets the game state, refills
               // graphicsData, clears formationData, and sets frameDelay to 131 or 101, the same
               // numbers used here as state ids. Any other choiceIndex calls shutdown. Row 1
               // returns to the previous screen.
               if (comboStreak == 0) {
                  if (choiceIndex == 0) {
                     reset();

                     for(int i = 0; i < 42; ++i) {
                        graphicsData[i] = (byte)(i % 21);
                        if (i < formationData.length) {
                           formationData[i] = -1;
                        }
                     }

                     frameDelay = phase2 == 2 ? 131 : 101;
                     paused2 = false;
                     confirmExit = false;
                  } else {
                     shutdown();
                  }
               } else {
                  setState2(paused2 ? 3 : 101);
               }
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         case 125:
            if (isKeyPressed(4352)) {
               setState2(120);
               focusSprite = null;
            }
            break;
         case 129:
            menuState2 = 129;
            // The list has 3 rows, or 2 when subMenuIndex is 1 or 9. The row picks gameMode: 1 to
            // 3 for sub-menu 0 (bufferIndex 1 only for mode 2), 4 and 5 for sub-menu 1 with 32
            // slots, and 6 and 7 for sub-menu 9. Mode 5 goes to state 138 to choose a board size
            // first.
            comboStreak = stepToward(1, 16, comboStreak, subMenuIndex != 1 && subMenuIndex != 9 ? 3 : 2, true);
            if (isKeyPressed(8448)) {
               countdown = 0;
               if (subMenuIndex == 0) {
                  boardType = 1;
                  gameMode = comboStreak + 1;
                  if (gameMode == 2) {
                     bufferIndex = 1;
                  } else {
                     bufferIndex = 0;
                  }
               } else if (subMenuIndex == 1) {
                  bufferIndex = 0;
                  gameMode = comboStreak + 4;
                  boardType = 2;
                  slotCount = 32;
                  orderIndex = 0;
                  if (gameMode != 5) {
                     allocateBoard();
                  }
               } else if (subMenuIndex == 9) {
                  boardType = 4;
                  gameMode = comboStreak + 6;
                  bufferIndex = 1;
               }

               exitFlag = false;
               if (gameMode == 5) {
                  setState2(138);
               } else {
                  setState2(110);
               }
            }

            if (isKeyPressed(4096)) {
               setState2(subMenuIndex == 9 ? 101 : 137);
            }
            break;
         case 131:
            if (isKeyPressed(8448)) {
               // The mapSetting marker 5 is rolled first. Both sides then load unit 10, row 2 sets
               // phase2 2, and other rows set phase2 6 and pass the row to Engine2.animFrame.
               // Engine2.difficulty is written after setState(6): 2 when animFrame is 0, otherwise
               // 1.
               if (mapSetting == 5) {
                  mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
               }

               loadUnit(0, 10, 0);
               loadUnit(1, 10, 1);
               if (comboStreak == 2) {
                  phase2 = 2;
               } else {
                  phase2 = 6;
                  Engine2.animFrame = comboStreak;
               }

               frameCount = randomRange(0, 1);
               setState(6);
               if (Engine2.animFrame == 0) {
                  Engine2.difficulty = 2;
               } else {
                  Engine2.difficulty = 1;
               }
            } else if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 134:
            // levelTable holds 12 bytes per level, and byte 7 is the lap count. More than 1 lap
            // enables lap choice in state 135. Level 0 also sets introStage 1 and restarts
            // Actor.introAnim.
            comboStreak = stepToward(64, 4, comboStreak, 14, true);
            if (isKeyPressed(8448)) {
               levelIndex = comboStreak;
               comboStreak = 0;
               mirrorFlag = 0;
               raceActive = false;
               raceLapMax = levelTable[levelIndex * 12 + 7];
               if (raceLapMax > 1) {
                  raceActive = true;
               }

               if (levelIndex == 0) {
                  introStage = 1;
                  Engine2.isReplay = false;
                  Actor.introAnim.setAnimation(0, true);
               } else {
                  introStage = 0;
               }

               setState2(135);
               canLeave = true;
               Engine2.isReplay = false;
               phase2 = 0;
               initRace();
            }

            if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 135:
            // 17 equals 16 + 1, the up and down values. The lap choice wraps within raceLapMax and
            // is copied to mirrorFlag.
            if (raceActive && isKeyPressed(17)) {
               comboStreak = wrapIndex(++comboStreak, raceLapMax);
               mirrorFlag = comboStreak;
            }

            if (isKeyPressed(8448)) {
               bonusLevel = 0;
               if (levelIndex == 0) {
                  introStage = 1;
                  Engine2.isReplay = false;
                  Actor.introAnim.setAnimation(0, true);
               } else {
                  introStage = 0;
               }

               setState(6);
            }

            // Going back clears state and burst for units 0 to 10 on both sides. This only happens
            // when Engine2.active2 and its first unit are not null.
            if (isKeyPressed(4096)) {
               setState2(134);
               if (Engine2.active2 != null && Engine2.active2.units[0] != null) {
                  for(int i = 0; i < 11; ++i) {
                     Engine2.active2.units[i].state = Engine2.activeAi.units[i].state = 0;
                     Engine2.active2.units[i].burst = Engine2.activeAi.units[i].burst = 0;
                  }
               }
            }
            break;
         case 136:
            if (isKeyPressed(8448)) {
               setState2(134);
            }
            break;
         case 137:
            // Three rows that wrap. Row 2 starts a boardType 0 game in inverted mode, using the
            // interval from timeTable[0] and with both flags set.
            if (isKeyPressed(16)) {
               comboStreak = wrapIndex(++comboStreak, 3);
            } else if (isKeyPressed(1)) {
               comboStreak = wrapIndex(--comboStreak, 3);
            } else if (isKeyPressed(8448)) {
               inverted = false;
               needsLayout = false;
               playerIsHome = true;
               if (comboStreak == 0) {
                  subMenuIndex = 0;
                  setState2(129);
               } else if (comboStreak == 1) {
                  countdown = 0;
                  boardType = 2;
                  hasExtraFlag = false;
                  hasBonusFlag = false;
                  subMenuIndex = 1;
                  setState2(129);
               } else if (comboStreak == 2) {
                  inverted = true;
                  boardType = 0;
                  autoSaveInterval = timeTable[0] * 60 * 1000;
                  hasExtraFlag = true;
                  hasBonusFlag = true;
                  setState2(103);
               }
            } else if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 138:
            // The chosen row becomes sizeIndex, the board is allocated for that size, and control
            // goes to state 110.
            comboStreak = stepToward(1, 16, comboStreak, 5, true);
            if (isKeyPressed(8448)) {
               sizeIndex = comboStreak;
               orderIndex = 0;
               allocateBoard();
               setState2(110);
            }

            if (isKeyPressed(4096)) {
               setState2(129);
            }
            break;
         case 139:
            if (isKeyPressed(8448)) {
               // Row 0 restarts the match: the mode 3 clear runs, the board is reset, the scores
               // are set to 0 and 3, phase is set to 99, then advanceTurn and buildPortraits run
               // before the result screen 106. Row 1 resumes play in state 51.
               if (comboStreak == 0) {
                  if (gameMode == 3 && countdown >= 3 && !flagB) {
                     for(int i = 0; i < slotCount / 4; ++i) {
                        for(int j = 0; j < 4; ++j) {
                           cardState[i * 4 + j][5] = 0;
                           cardState[i * 4 + j][6] = 0;
                        }
                     }
                  }

                  resetBoard();
                  Engine2.active2.score2 = 0;
                  Engine2.activeAi.score2 = 3;
                  phase = 99;
                  advanceTurn();
                  buildPortraits();
                  setState2(106);
               } else {
                  setState2(51);
               }
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         default:
            break;
      }

   }

   static {
      // Initial values. difficulty2 3, hintLevel 2, speedLevel 3, ammoSetting 4 and mapSetting 5
      // are the "random" values that states 102 and 131 roll on first use. The arrays are sized
      // for at most 58 slots and 10 game modes in choiceData.
      roundCount = 0;
      slots = new int[4];
      frameDelay = 101;
      menuIndex = 0;
      phase3 = 0;
      idle = true;
      debugMode = false;
      busy = false;
      menuState2 = 101;
      compareIndex = -1;
      channelMap = new byte[]{3, 3};
      cursorSizes = new byte[]{3, 3};
      revealed = false;
      panelHeight = 0;
      boxTextX = 0;
      redrawPending = false;
      difficulty = 0;
      gameOverFlag = false;
      cycleIndex = 0;
      difficulty3 = 1;
      lastDifficulty = 1;
      selectedIndex = 0;
      blankSlots = new int[2];
      needsLayout = false;
      inverted = false;
      cursorPos = 0;
      mapIndex = 2;
      boardColumns = 5;
      boardRows = 5;
      paused2 = false;
      confirmExit = false;
      choiceIndex = 0;
      lastMoveA = 0;
      animatingFlag = false;
      timerOffset = -4;
      timerLimit = 8;
      currentIcon = 0;
      difficulty2 = 3;
      hintLevel = 2;
      speedLevel = 3;
      ammoSetting = 4;
      mapSetting = 5;
      pendingSounds = 0;
      musicOn2 = true;
      optionOne = true;
      enableCheat = true;
      sliderX = 0;
      initialTime = 10;
      stageCount = 0;
      flagBuffer = new byte[2];
      activeDifficulty = 1;
      autoSaveInterval = 300000;
      cardState = new byte[58][8];
      moveList = new short[32];
      itemIds = new short[58];
      nameBytes = new byte[10];
      countdown = 0;
      pendingCount = 0;
      cursor = 0;
      targetCard = 0;
      lastResult = 0;
      slotCount = 0;
      boardType = 0;
      hasHighlight = false;
      showSelection = false;
      drawPanel = false;
      activeSide = 0;
      emptySlots = 0;
      bufferIndex = 0;
      sizeTable = new int[]{20, 20, 20, 20, 18};
      playerIsHome = true;
      orderIndex = 0;
      boardBackup = new byte[680];
      savedIndex = 0;
      choiceData = new byte[30];
   }
}
