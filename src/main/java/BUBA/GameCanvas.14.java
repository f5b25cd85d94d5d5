package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and shared state. Each screen handler takes an event: 0 sets it up, 1 tears it down,
 * 2 updates once per frame and 3 draws.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameMidlet midlet;
    public static Graphics screenGraphics;
    public static int screenIndex;
    public static int[] screenFlags;
    public static byte[][][] textGroups;
    public static byte[][][] packEntries;
    public static byte[] resourcePack;
    public static int[] resourceIndex;
    public static Sprite[] fonts = new Sprite[3];
    public static int keysPressedFrame;
    public static int keysHeldFrame;
    public static int keysReleasedFrame;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static Graphics bufferGraphics;
    public static int menuSelection;
    public static boolean needsRedraw;
    public static int menuFirst;
    public static int menuSize;
    public static int currentLevel;
    public static int gameMode;
    public static int elapsedFrames;
    public static Sprite mainSprite;
    public static boolean transitionActive;
    public static int droppedCount;
    public static int comboCount;
    public static int poppedCount;
    public static int specialCount;
    public static int[] stageData;
    public static byte[] saveData;
    public static int scrollPos;
    public static Image backgroundImage = null;
    public static int offsetX;
    public static int offsetY;
    static int[] rect = new int[4];
    public static int cursorPos;
    public static int ticks;
    public static int stateTimer;
    public static int soundIndex;
    public static int musicIndex;
    public static int vibrationTime;
    static int[] pointX = new int[50];
    static int[] pointY = new int[50];
    public static int pauseTimer;
    public static Sprite effectSprite;
    public static Animation cursorAnim;
    public static short[] textIds;
    public static boolean soundEnabled;
    public static Animation leftAnim;
    public static int leftAnimFrame;
    public static Animation rightAnim;
    public static int rightAnimFrame;
    public static Sprite softKeySprite;
    public static Animation softKeyAnim;
    public static int softKeyFrame;
    public static int listFirst;
    public static int listCursor;
    public static int listSize;
    public static int listScroll;
    static short[][] slotIds = new short[2][15];
    static short[][] slotValues = new short[2][15];
    static boolean[][] slotActive = new boolean[2][15];
    static short[][][] slotData = new short[2][15][];
    public static boolean hasTimeLimit;
    public static int bestScore;
    public static int totalScore;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static int shotCount;
    public static byte playerMood;
    public static byte rivalMood;
    // 4 bits per stage result, 15 stages per level
    static long[] levelResults = new long[11];
    /**
     * Two bits per level, starting at bit currentLevel * 2. Bit 0 of the pair opens stages 5 to 9
     * and bit 1 opens stages 10 and up.
     */
    public static int unlockedGroups;
    static int[] levelParams = new int[10];
    public static int goldBonus;
    static byte[] digitBuffer = new byte[6];
    public static Animation mapAnim;
    public static int entryCount;
    public static int listOffsetX;
    public static int listOffsetY;
    public static boolean listVisible;
    public static short[] listHeaderIds;
    public static short[] entryNameIds;
    public static short[] entryInfoIds;
    public static short[] entryImageIds;
    public static byte[] entryTypes;
    public static byte[] entryValues;
    public static boolean playerStarts;
    public static int dialogTextId;
    public static int dialogPortrait;
    public static int dialogScroll;
    public static byte dialogMood;
    public static int cupRank;
    public static int bestCupRank;
    public static int itemCount;
    public static Sprite resultsSprite;
    public static boolean rangeEnabled;
    public static int rangeEnd;
    public static int rangeStart = 0;
    public static int phase;
    public static int flashTimer;
    public static boolean replayMode;
    public static int selectedGroup;
    public static Sprite cupSprite = null;
    public static int revealedRows;
    public static int revealDelay;
    public static boolean revealAll;
    public static int skippedRows;
    public static short[] rowTextIds = new short[11];
    public static int[] rowCounts = new int[11];
    public static int[] rowValues = new int[11];
    public static byte[] rowFlags = new byte[11];
    public static byte[] timeDigits = new byte[5];
    public static byte[] scoreDigits = new byte[8];
    public static byte[] countDigits = new byte[3];
    public static Sprite mapSprite;
    public static int mapStageCount;
    public static Sprite versusSprite;
    public static Animation versusAnim;
    public static int transitionTimer;
    public static int lastKeyBits = -1;
    public static int lastKeyCode = -1;
    public static int lastStreamLength;

    /**
     * Sets the half-open item range [rangeStart, rangeEnd) that isInUnlockRange reports. When
     * start equals end, no index is in range.
     */
    public static final void computeUnlockRange() {
        int groupBit = currentLevel << 1;
        if (replayMode) {
            // Replay mode with a chosen group shows that group once. The choice is then cleared,
            // so the next call falls back to the unlock bits.
            if (selectedGroup != 0) {
                if (selectedGroup == 1) {
                    rangeStart = 0;
                    rangeEnd = 5;
                } else if (selectedGroup == 2) {
                    rangeStart = 5;
                    rangeEnd = 10;
                } else {
                    rangeStart = 10;
                    rangeEnd = itemCount;
                }
                selectedGroup = 0;
            } else {
                // With no group chosen, rangeStart is set equal to rangeEnd. The range is then
                // empty, and rangeEnd only records how far the level is open.
                if ((unlockedGroups & 1 << groupBit) == 0) {
                    rangeEnd = 0;
                } else if ((unlockedGroups & 1 << groupBit + 1) == 0) {
                    rangeEnd = 5;
                } else if ((unlockedGroups & 1 << groupBit + 2) == 0) {
                    rangeEnd = 10;
                } else {
                    rangeEnd = itemCount;
                }
                rangeStart = rangeEnd;
            }
        } else {
            // Each stage has a 4-bit field. Masking with 0xe is nonzero only for values 2 to 15,
            // so a stored 1 does not count. Masking with 0xf is zero only for a stage with no
            // result at all.
            long results = levelResults[currentLevel];
            // Stages 0 to 4 (bits 0 to 19) must all hold a value of 2 or more before anything
            // further opens.
            if ((results >> 0 & 0xeL) != 0L && (results >> 4 & 0xeL) != 0L && (results >> 8 & 0xeL) != 0L
                    && (results >> 12 & 0xeL) != 0L && (results >> 16 & 0xeL) != 0L) {
                // Stages 5 to 9 open only while they are still untouched and their bit is not yet
                // set. Setting the bit makes the new range appear once, on the first qualifying
                // call.
                if ((results >> 20 & 0xfL) == 0L && (results >> 24 & 0xfL) == 0L && (results >> 28 & 0xfL) == 0L
                        && (results >> 32 & 0xfL) == 0L && (results >> 36 & 0xfL) == 0L
                        && (unlockedGroups & 1 << groupBit) == 0) {
                    rangeStart = 5;
                    rangeEnd = 10;
                    unlockedGroups |= 1 << groupBit;
                } else if ((results >> 20 & 0xeL) != 0L && (results >> 24 & 0xeL) != 0L
                        && (results >> 28 & 0xeL) != 0L && (results >> 32 & 0xeL) != 0L
                        && (results >> 36 & 0xeL) != 0L) {
                    // The same rule, one group on, for stages 10 to 14 (bits 40 to 59).
                    if ((results >> 40 & 0xfL) == 0L && (results >> 44 & 0xfL) == 0L && (results >> 48 & 0xfL) == 0L
                            && (results >> 52 & 0xfL) == 0L && (results >> 56 & 0xfL) == 0L
                            && (unlockedGroups & 1 << groupBit + 1) == 0) {
                        rangeStart = 10;
                        rangeEnd = itemCount;
                        unlockedGroups |= 1 << groupBit + 1;
                    } else {
                        rangeStart = itemCount;
                        rangeEnd = itemCount;
                    }
                } else {
                    rangeStart = 10;
                    rangeEnd = 10;
                }
            } else {
                rangeStart = 5;
                rangeEnd = 5;
            }
        }
    }

    /**
     * Half-open range, and false whenever rangeEnabled is off.
     */
    public static final boolean isInUnlockRange(int index) {
        return index >= rangeStart && index < rangeEnd && rangeEnabled;
    }

    public static final void drawDotGrid() {
        // Squares of side phase * 2 are centred on a 12-pixel pitch at 6, 18, ... For example,
        // phase 3 gives 6-pixel squares from 3 to 9 around centre 6. The loops place centres up to
        // x 246 and y 318.
        int size = phase * 2;
        int start = 6 - (size >> 1);
        int x = start;
        for (int col = 0; col <= 20; col++) {
            int y = start;
            for (int row = 0; row <= 26; row++) {
                screenGraphics.fillRect(x, y, size, size);
                y += 12;
            }
            x += 12;
        }
    }

    public static final void resultsScreen(int screen, int event) {
        if (event == 2) {
            // Mask 393248 combines bit 5 (key '5'), bit 17 (key codes 6 and -6) and bit 18 (key
            // code -5). The first press while rows remain reveals them all. A press after that
            // leaves the screen.
            if (isKeyPressed(393248)) {
                if (revealedRows < 11) {
                    revealAll = true;
                    needsRedraw = true;
                } else {
                    drawBackground(54, bufferGraphics, 0, 0, 120, 160);
                    popScreen();
                }
            }
            updateFrame();
        } else if (event == 3) {
            if (needsRedraw) {
                copyBuffer();
                drawTitle(screenGraphics, 1853);
                // The soft key label stays 1857 while rows are still revealing and changes to 1860
                // once all 11 are shown.
                drawSoftKeys(screenGraphics, -1, !revealAll && revealedRows < 11 ? 1857 : 1860);
            }
            if (revealAll) {
                while (revealedRows < 11) {
                    drawResultRow(revealedRows++);
                }
            } else if (revealedRows < 11) {
                // Rows appear one every fourth draw: three frames counting revealDelay down, then
                // one row.
                if (revealDelay == 0) {
                    revealDelay = 3;
                    drawResultRow(revealedRows++);
                    if (revealedRows == 11) {
                        if (cupRank > bestCupRank) {
                            int cupFrame = 0;
                            System.out.println(new StringBuffer().append("!!!!CUP Anim ").append(cupRank).toString());
                            switch (cupRank) {
                                case 2:
                                    cupFrame = 0;
                                    break;
                                case 4:
                                    cupFrame = 1;
                                    break;
                                case 8:
                                    cupFrame = 2;
                                    break;
                                default:
                                    break;
                            }
                            // Row 5 is the cup row. Its final position applies skippedRows, and
                            // the - 2 matches the cup frame offset used in drawResultRow. No row
                            // after 5 adds to skippedRows, so the final count is correct here.
                            int cupY = 75 + (5 - skippedRows) * 22 - 2;
                            startAnimation(cupSprite, 0, 128, cupY, cupFrame, 1, 1, true, false, -1, -1, 0);
                        }
                        screenGraphics.setClip(0, 305, 240, 15);
                        presentScreen();
                        drawSoftKeys(screenGraphics, -1, 1860);
                    }
                } else {
                    revealDelay--;
                }
            }
            drawAnimations();
            finishFrame();
        } else if (event == 0) {
            clearAnimations();
            revealAll = false;
            revealedRows = 0;
            skippedRows = 0;
            // skippedRows must start at 0, because drawResultRow adds to it as rows are drawn in
            // order.
            revealDelay = 3;
            clearScreenBuffer();
            softKeyAnim = startAnimation(softKeySprite, softKeyFrame, 92, 305, 9, 1, 2, true, false, -1, -1, 0);
            if (resultsSprite == null) {
                resultsSprite = loadSprite(56);
            }
            drawBackground(54, bufferGraphics, 0, 0, 120, 160);
            if (cupSprite == null) {
                cupSprite = createSprite(62, false);
                cupSprite.persistent = true;
            }
        }
    }

    /**
     * Fills the 11 result rows. A rowCounts value of -1 means no count is shown. In rowFlags, bit
     * 0 shows the value as a time and bit 1 switches to palette 1.
     */
    public static final void prepareResults() {
        for (int row = 0; row < 11; row++) {
            rowCounts[row] = -1;
        }
        rowFlags[0] = 0;
        rowFlags[1] = 0;
        rowFlags[2] = 0;
        rowFlags[4] = 1;
        rowFlags[5] = 0;
        rowFlags[7] = 2;
        rowFlags[8] = 2;
        if (gameMode == 4) {
            rowTextIds[0] = 2056;
            rowTextIds[1] = 2048;
            rowTextIds[2] = 2048;
            rowCounts[0] = specialCount;
            // In mode 4 only specials score, 500 each. For example, 3 specials give 1500.
            rowValues[0] = specialCount * 500;
        } else {
            rowTextIds[0] = 2054;
            rowTextIds[1] = 2055;
            if (gameMode != 3) {
                rowTextIds[2] = 2057;
            } else {
                rowTextIds[2] = 2048;
            }
            int bonusCount;
            // The third row counts specials when there are any, and combos otherwise.
            if (specialCount == 0) {
                bonusCount = comboCount;
            } else {
                bonusCount = specialCount;
            }
            rowCounts[0] = poppedCount;
            rowCounts[1] = droppedCount;
            rowCounts[2] = bonusCount;
            // For example, 12 popped and 4 dropped give 1200 and 800.
            rowValues[0] = poppedCount * 100;
            rowValues[1] = droppedCount * 200;
            rowValues[2] = bonusCount * 200;
        }
        rowTextIds[3] = 2048;
        rowTextIds[4] = hasTimeLimit ? (short) 2051 : (short) 2050;
        if (bestCupRank >= cupRank) {
            rowTextIds[5] = 2053;
        } else {
            rowTextIds[5] = 2052;
        }
        rowTextIds[6] = 2048;
        rowTextIds[7] = 2058;
        rowTextIds[8] = replayMode ? (short) 2048 : (short) 2059;
        rowTextIds[9] = 2048;
        rowTextIds[10] = 2048;
        // This is a frame count. With a time limit it is the frames left (levelParams[6] minus
        // those used); otherwise it is the frames used.
        rowValues[4] = hasTimeLimit ? levelParams[6] - elapsedFrames : elapsedFrames;
        // The gold bonus is paid only for cupRank 8.
        rowValues[5] = cupRank == 8 ? goldBonus : 0;
        rowValues[7] = totalScore;
        rowValues[8] = bestScore;
    }

    // Text id 2048 marks an empty row
    public static final void drawResultRow(int row) {
        if (rowTextIds[row] != 2048) {
            // Rows are laid out 22 pixels apart from y 75, moved up by the empty rows skipped so
            // far. An empty row is skipped only when the row above it is also empty, so a single
            // blank row stays as a gap. Rows 9 and 10 are never counted.
            int y = 75 + (row - skippedRows) * 22;
            Sprite font = fonts[0];
            font.setPalette(0);
            byte[] label = getText(rowTextIds[row]);
            formatNumber(rowCounts[row], countDigits, 0);
            // Everything is drawn to both the buffer and the screen, so a later copyBuffer keeps
            // the rows already revealed.
            font.drawText(bufferGraphics, label, 10, y, 2);
            font.drawText(screenGraphics, label, 10, y, 2);
            if (rowCounts[row] >= 0) {
                formatNumber(rowCounts[row], countDigits, 0);
                adjustDigits(countDigits, 0, 2);
                int labelWidth = fonts[0].textWidth(label, 0, label.length - 1);
                font.drawText(bufferGraphics, countDigits, 10 + labelWidth, y, 2);
                font.drawText(screenGraphics, countDigits, 10 + labelWidth, y, 2);
            }
            // The cup icon is shown only on the new-cup row and only when the rank beats the
            // previous best. Ranks 2, 4 and 8 map to frames 39, 40 and 41.
            if (rowTextIds[row] == 2052 && cupRank > bestCupRank) {
                int cupFrame = 39;
                switch (cupRank) {
                    case 2:
                        cupFrame = 39;
                        break;
                    case 4:
                        cupFrame = 40;
                        break;
                    case 8:
                        cupFrame = 41;
                        break;
                    default:
                        break;
                }
                cupSprite.drawFrame(bufferGraphics, cupFrame, 128, y - 2);
                cupSprite.drawFrame(screenGraphics, cupFrame, 128, y - 2);
            }
            if ((rowFlags[row] & 2) != 0) {
                font.setPalette(1);
            }
            if ((rowFlags[row] & 1) != 0) {
                // The frame count is divided by 13 before formatTime.
                formatTime(rowValues[row] / 13, timeDigits);
                font.drawText(bufferGraphics, timeDigits, 230, y, 10);
                font.drawText(screenGraphics, timeDigits, 230, y, 10);
            } else if (rowTextIds[row] != 2053) {
                formatNumber(rowValues[row], scoreDigits, 0);
                padDigits(scoreDigits, 0);
                font.drawText(bufferGraphics, scoreDigits, 230, y, 10);
                font.drawText(screenGraphics, scoreDigits, 230, y, 10);
            }
            if (!revealAll && rowTextIds[row] != 2053) {
                startAnimation(Assets.markerSprite, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
            }
        } else if (row > 0 && row < 9 && rowTextIds[row - 1] == 2048) {
            skippedRows++;
        }
    }

    public static final void mapScreen(int screen, int event) {
        if (event == 2) {
            updateFrame();
            if (isKeyPressed(393248)) {
                popScreen();
            }
            // flashTimer reaches 0 when the flash ends. Decrementing it to -1 makes this block run
            // only once.
            if (flashTimer == 0) {
                flashTimer--;
                if (mapStageCount == 10) {
                    startAnimation(mapSprite, 0, 120, 150, 0, 3, 2, true, false, -1, -1, 0);
                }
            }
        } else if (event == 3) {
            if (needsRedraw) {
                redrawScreen(1);
                drawSprites();
            } else if (flashTimer > 0) {
                // Every 5 frames the newest stage toggles. At multiples of 10 the buffer is
                // restored, which hides the stage; at the other multiples of 5 its frame is drawn.
                if (flashTimer % 5 == 0) {
                    if (flashTimer % 10 == 0) {
                        screenGraphics.setClip(0, 21, 240, 224);
                        presentScreen();
                    } else {
                        mapSprite.drawFrame(screenGraphics, mapStageCount - 1, 120, 150);
                    }
                }
                // When the flash ends, the newest stage is written into the buffer so that it
                // stays.
                if (--flashTimer == 0) {
                    mapSprite.drawFrame(bufferGraphics, mapStageCount - 1, 120, 150);
                }
            }
            drawAnimations();
            finishFrame();
        } else if (event == 0) {
            int maxLevel = maxUnlockedLevel();
            // This counts the stages to show, one more than the higher of the highest unlocked
            // level and currentLevel + 1. For example, level 2 with max 2 gives 4: frames 0 to 2
            // are drawn, and frame 3 flashes.
            mapStageCount = (maxLevel > currentLevel + 1 ? maxLevel : currentLevel + 1) + 1;
            mapSprite = loadSprite(36);
            clearArea(bufferGraphics, 0, 21, 240, 224);
            Sprite font = fonts[0];
            byte[] title = getText(1876);
            font.setPalette(1);
            font.drawText(bufferGraphics, title, 120, 29, 17);
            // Frame 16 is the base map under the stage frames.
            mapSprite.drawFrame(bufferGraphics, 16, 120, 150);
            for (int stage = 0; stage < mapStageCount - 1 && stage < 11; stage++) {
                mapSprite.drawFrame(bufferGraphics, stage, 120, 150);
            }
            drawSoftKeys(bufferGraphics, -1, 1860);
            flashTimer = 40;
        } else if (event == 1) {
            mapSprite = null;
            mapAnim = null;
        }
    }

    public static final void versusScreen(int screen, int event) {
        if (event == 2) {
            updateFrame();
            updateVersus();
            if (hasEvent(59)) {
                finishAnimation(versusAnim);
                phase++;
            } else if (hasEvent(60)) {
                popScreen();
            }
        } else if (event == 3) {
            if (transitionActive) {
                drawTransition();
            }
            if (dialogTextId == -1) {
                redrawScreen(1);
            } else {
                redrawScreen(2);
            }
            drawSprites();
            finishFrame();
            // The sign bit of the screen flags adds the soft key.
            if ((screenFlags[screen] & 0x80000000) != 0) {
                drawSoftKeys(screenGraphics, -1, 1860);
            }
        } else if (event == 0) {
            phase = 0;
            transitionActive = true;
            transitionTimer = 15;
            restartAnimation(leftAnim, leftAnimFrame, 2, true, -1, -1, 0);
            restartAnimation(rightAnim, rightAnimFrame, 2, true, -1, -1, 0);
            restartAnimation(softKeyAnim, 0, 2, true, -1, -1, 0);
            versusSprite = loadSprite(37);
        }
    }

    /**
     * Phases advance in order. 0 is the opening transition. 1 is the first speaker's dialog
     * (1881). 2 is a second transition. 3 and 4 are the first versus animation, ended by event 59.
     * 5 is the other side's dialog (1882). 6 and 7 are the second animation; event 60 closes the
     * screen.
     */
    public static final void updateVersus() {
        if (transitionActive) {
            // Only a transition that starts at 15 calls startTransition. The one set in phase 2
            // starts at 14.
            if (transitionTimer == 15 || transitionTimer == 15) {
                startTransition();
            }
            // The timer is decremented after the test, so a start of 15 runs 16 updates.
            if (transitionTimer-- <= 0) {
                transitionActive = false;
                phase++;
            }
        } else {
            switch (phase) {
                case 1:
                    if (playerStarts) {
                        dialogPortrait = 41;
                        dialogMood = playerMood;
                    } else {
                        dialogPortrait = 42;
                        dialogMood = rivalMood;
                    }
                    dialogTextId = 1881;
                    dialogScroll = 0;
                    openScreen(20);
                    phase++;
                    break;
                case 2:
                    transitionTimer = 14;
                    transitionActive = true;
                    break;
                case 3:
                    versusAnim = startAnimation(versusSprite, 0, 120, 160, 0, 3, 1, true, false, 2, 2, 59);
                    phase++;
                    break;
                case 5:
                    phase++;
                    if (playerStarts) {
                        dialogPortrait = 42;
                        dialogMood = rivalMood;
                    } else {
                        dialogPortrait = 41;
                        dialogMood = playerMood;
                    }
                    dialogTextId = 1882;
                    dialogScroll = 0;
                    openScreen(20);
                    break;
                case 6:
                    removeAnimation(versusAnim);
                    versusAnim = startAnimation(versusSprite, 0, 120, 160, 1, 3, 1, true, false, 3, 2, 60);
                    phase++;
                    break;
                default:
                    break;
            }
        }
    }

    public static final void listScreen(int screen, int event) {
        if (event == 2) {
            updateList();
        } else if (event == 3) {
            drawList();
        } else if (event == 0) {
            try {
                // Each entry record is 10 bytes. The first 2 bytes are skipped, then come the name
                // id, info id and image id (shorts), the type byte and two value bytes. Both
                // branches must consume exactly 10 bytes to keep the records aligned.
                DataInputStream stream = openResourceStream(33);
                entryCount = stream.readInt();
                listOffsetX = 30;
                listOffsetY = 16;
                listVisible = true;
                // initList runs after entryCount is read.
                initList();
                listHeaderIds[0] = 2366;
                for (int entry = 0; entry < entryCount; entry++) {
                    boolean unlocked = isEntryUnlocked(entry);
                    if (unlocked) {
                        stream.skip(2L);
                        entryNameIds[entry] = stream.readShort();
                        entryInfoIds[entry] = stream.readShort();
                    } else {
                        // locked entries show placeholder texts
                        stream.skip(6L);
                        entryNameIds[entry] = 3358;
                        entryInfoIds[entry] = 3359;
                    }
                    entryImageIds[entry] = stream.readShort();
                    entryTypes[entry] = stream.readByte();
                    // Unlocked entries take the first value byte and locked entries take the
                    // second.
                    if (unlocked) {
                        entryValues[entry] = stream.readByte();
                        stream.skip(1L);
                    } else {
                        stream.skip(1L);
                        entryValues[entry] = stream.readByte();
                    }
                }
            } catch (Exception e) {}
        } else if (event == 1) {
            releaseList();
        }
    }

    /**
     * Key codes 21 and 22, and their negatives, are folded onto 6 and 7 so that both report the
     * same soft key bits.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == 21) {
            keyCode = 6;
        } else if (keyCode == -21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = 7;
        } else if (keyCode == -22) {
            keyCode = -7;
        }
        int bits = keyBits(keyCode);
        lastKeyBits = bits;
        lastKeyCode = keyCode;
        // Bits gather here between frames. keysPressed is cleared only in resetKeys in this file.
        keysPressed |= bits;
        keysHeld |= bits;
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == 21) {
            keyCode = 6;
        } else if (keyCode == -21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = 7;
        } else if (keyCode == -22) {
            keyCode = -7;
        }
        int bits = keyBits(keyCode);
        keysReleased |= bits;
        // Release clears only the held bit. A press in the same frame stays recorded.
        keysHeld &= ~bits;
    }

    public static boolean isKeyReleased(int mask) {
        return (keysReleasedFrame & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return keysPressedFrame != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressedFrame & mask) != 0;
    }

    public static void resetKeys() {
        keysPressedFrame = 0;
        keysHeldFrame = 0;
        keysReleasedFrame = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    // Maps a key code to its bit in the key masks
    private int keyBits(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == 42) {
            return 32768;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 65536;
        }
        if (keyCode == 6) {
            return 131072;
        }
        if (keyCode == 7) {
            return 65536;
        }
        return 0;
    }

    public static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append("/BUBA/").append(name).toString()));
    }

    void loadResourceIndex() {
        try {
            DataInputStream stream = openResource("info.bar");
            // info.bar starts with the pack count (unsigned byte) and the resource count (int).
            // After that comes one int per resource.
            packEntries = new byte[stream.readUnsignedByte()][][];
            resourcePack = new byte[stream.readInt()];
            resourceIndex = new int[resourcePack.length];
            for (int id = 0; id < resourcePack.length; id++) {
                int entry = stream.readInt();
                // Bits 24 to 30 hold the pack number, with the top bit dropped, and the low 24
                // bits hold the index within the pack. For example, 0x03000005 is pack 3, entry 5.
                resourcePack[id] = (byte) (entry >> 24 & 0x7f);
                resourceIndex[id] = entry & 0xffffff;
            }
            stream.close();
        } catch (Exception e) {}
    }

    public static DataInputStream openPack(int pack) {
        // The pack number is padded to three digits, so 7 becomes data007.bar and 12 becomes
        // data012.bar.
        String padded = new StringBuffer().append("00").append(pack).toString();
        String suffix = padded.substring(padded.length() - 3, padded.length());
        return openResource(new StringBuffer().append("data").append(suffix).append(".bar").toString());
    }

    public static DataInputStream openResourceData(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
    }

    /**
     * A pack file holds an int entry count, then each entry as an int length followed by its
     * bytes. A cached pack returns its stored array itself. On a read failure the result is null
     * or only partly filled.
     */
    public static byte[] loadResource(int id) {
        byte pack = resourcePack[id];
        int index = resourceIndex[id];
        byte[] data = null;
        if (packEntries[pack] == null) {
            DataInputStream stream = openPack(pack);
            try {
                stream.readInt();
                while (--index >= 0) {
                    stream.skip(stream.readInt());
                }
                data = new byte[stream.readInt()];
                stream.readFully(data);
                stream.close();
            } catch (Exception e) {}
        } else {
            data = packEntries[pack][index];
        }
        return data;
    }

    /**
     * This works like loadResource, but it returns the stream positioned at the entry's data and
     * sets its length in lastStreamLength. The lengths are read as big-endian ints, byte by byte.
     */
    public static InputStream openRawResource(int id) {
        byte pack = resourcePack[id];
        int index = resourceIndex[id];
        int length = 0;
        InputStream stream;
        if (packEntries[pack] == null) {
            String padded = new StringBuffer().append("00").append(pack).toString();
            String suffix = padded.substring(padded.length() - 3, padded.length());
            stream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/BUBA/data").append(suffix).append(".bar").toString()));
            try {
                stream.skip(4L);
                while (--index >= 0) {
                    stream.skip((stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8)
                            + (stream.read() << 0));
                }
                length = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
            } catch (Exception e) {}
        } else {
            stream = new ByteArrayInputStream(packEntries[pack][index]);
            length = packEntries[pack][index].length;
        }
        lastStreamLength = length;
        return stream;
    }

    public static void loadPack(int pack) {
        if (packEntries[pack] == null) {
            DataInputStream stream = openPack(pack);
            try {
                packEntries[pack] = new byte[stream.readInt()][];
                for (int index = 0; index < packEntries[pack].length; index++) {
                    packEntries[pack][index] = new byte[stream.readInt()];
                    stream.readFully(packEntries[pack][index]);
                }
                stream.close();
            } catch (Exception e) {}
        }
    }

    public static void loadTexts(int pack) {
        // Groups from an earlier load are dropped first, because loadTextGroup reuses any group
        // that is already set.
        textGroups = null;
        // The pack is cached so that loadTextGroup reads from memory, and it is released
        // afterwards.
        loadPack(pack);
        int firstResource;
        // This assumes the pack's entries have consecutive resource ids starting at the first id
        // that maps to this pack.
        for (firstResource = 0; firstResource < resourcePack.length && resourcePack[firstResource] != pack; firstResource++) {}
        textGroups = new byte[packEntries[pack].length][][];
        for (int group = 0; group < packEntries[pack].length; group++) {
            loadTextGroup(group, firstResource);
        }
        unloadPack(pack);
    }

    public static void unloadPack(int pack) {
        packEntries[pack] = null;
    }

    // High byte selects the group, low byte the text within it
    public static byte[] getText(int id) {
        // For example, id 1853 is group 7, text 61.
        return textGroups[id >> 8][id & 0xff];
    }

    public static byte[][] loadTextGroup(int group, int firstResource) {
        if (textGroups[group] == null) {
            try {
                DataInputStream stream = openResourceData(group + firstResource);
                // The format is a count byte, then for each text a length byte followed by its
                // bytes. A length byte of 255 means a 16-bit length follows, so texts of up to 254
                // bytes take one length byte.
                byte[][] texts = new byte[stream.readUnsignedByte()][];
                for (int index = 0; index < texts.length; index++) {
                    int length = stream.readUnsignedByte();
                    if (length == 255) {
                        length = stream.readUnsignedShort();
                    }
                    texts[index] = new byte[length];
                    stream.readFully(texts[index]);
                }
                textGroups[group] = texts;
                stream.close();
            } catch (Exception e) {}
        }
        return textGroups[group];
    }
}
