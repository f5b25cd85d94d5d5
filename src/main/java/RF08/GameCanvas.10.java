/*
 * Static state and methods that switch the game between screen states and run match rounds.
 * setState2 records the new state in levelId, clears shared counters and does per-state setup; for
 * state 106 it also turns the match event log into per-unit ratings. startRound calls resetBoard,
 * places actors and calls beginPhase. advanceTurn asks isRoundOver whether to end the round or
 * hand play to the other side, and isPlayerAhead compares scores, adding the carried scores when
 * flagB is set. All state lives in shared static fields, so call order matters: resetBoard copies
 * the old scores into savedScoreA and savedScoreB before zeroing them, and the later comparisons
 * read those copies.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主逻辑类
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * startRound reads these straight after each toScreen call and copies them into an actor's
     * screen position, so they must hold that call's output before being read.
     */
    public static int targetX;
    public static int targetY;
    public static long elapsedTime = 0;
    public static long elapsedTime2 = 0;
    public static int animFrame2 = 0;

    public static boolean musicOn = true;
    static boolean hasSavedGame = false;

    public static String[] strings;
    static int counter = 0;
    static Image tempImage;

    static Graphics backGraphics;

    static int[] cellOffsets;
    static int offsetX;
    static int offsetY;
    /**
     * Indexed as [row][column]; state 103 reads the cell at selectedRow and cursorIndex into both
     * blankSlots.
     */
    public static short[][] mapData;
    private static int selectedRow;
    private static int cursorIndex;
    public static int frame;
    public static int cursorY2;

    private static int colStart;
    private static int colEnd;
    private static int[] slots = new int[4];

    public static int levelId;
    /**
     * advanceTurn writes 136 or 106 here when a round ends; both values are also cases handled in
     * setState2.
     */
    public static int frameDelay = 101;
    private static boolean leftKeyBound = false;
    private static int dialogValue;
    public static int hudHeight = 72;
    public static int hudOffset = 0;

    private static Image backgroundImage3;
    private static Image iconImage2;
    private static Image logoImage;
    static Graphics barGraphics;
    public static int phase3 = 0;
    public static boolean debugMode = false;
    public static int menuChoice;
    public static byte[] cursorSizes = new byte[]{3, 3};
    private static int scrollY = 0;
    private static int panelHeight = 0;
    private static boolean inBattle;
    public static int menuSelection = 0;
    public static int[][] pointY = new int[3][6];
    public static byte difficulty = 0;
    private static boolean gameOverFlag = false;
    public static int animTick;
    private static int animFrame;
    private static int comboStreak;
    private static int highlightIndex;
    private static int bonusCounter;
    private static int firstVisible;
    private static int chainCounter;

    /**
     * Index into timeTable when state 106 works out the rating divisor.
     */
    private static int difficulty3 = 1;
    private static int selectedIndex = 0;
    /**
     * Two indices into itemIds, read by state 104 to load units 0 and 1.
     */
    private static int blankSlots[] = new int[2];
    private static int pageIndex = 0;
    private static boolean needsLayout = false;
    static boolean inverted = false;
    public static int pieceIndex;
    private static int mapIndex = 2;
    public static int boardColumns = 5;
    public static int boardRows = 5;
    public static boolean confirmExit = false;
    private static int screenCenterY = 0;
    private static boolean animatingFlag = false;
    private static int timerOffset = -4;
    private static int timerLimit = 8;
    public static boolean levelClearedFlag;
    public static boolean bonusAwardedFlag = false;
    public static int phase;
    public static long lastTickTime = 0;
    public static long elapsedMs;
    public static int crackLevel;
    public static int cameraStart;
    public static int limitMinutes;
    public static int chosenLevel;
    public static int lapSeconds;
    private static int phaseCounter;
    private static boolean phaseDoneFlag;
    private static boolean phaseFlagA;
    private static boolean alertDone;
    protected static int viewX;
    protected static int viewY;
    public static int displayMode;

    static int countA, speedLevel = 3, animationIndex;
    public static boolean finished = false;
    public static int flagMask = 0x10800;
    /**
     * Only entry 2 is read here, to place scrollY for state 106.
     */
    static byte[] charWidths = new byte[3];
    public static int laneNow, laneBefore;
    public static boolean ringWrapped;
    public static int phase2;
    /**
     * Two rows of 12 counters, cleared to zero by resetBoard at the start of every round.
     */
    public static short[][] hitCounts = new short[2][12];

    /**
     * Count of 6-byte records in eventBuffer2, so the 600-byte buffer holds at most 100 records;
     * resetBoard sets it back to 0.
     */
    private static int extraRows;
    private static byte eventBuffer2[] = new byte[600];
    private static String[] equipNames;
    private static byte[] flagBuffer = new byte[2];
    /**
     * Indexed by difficulty3 and halved to give the rating divisor, so any entry used must be at
     * least 2 for that divisor to be nonzero.
     */
    private static byte timeTable[];
    private static boolean hasExtraFlag;
    private static boolean hasBonusFlag;
    /**
     * In states 114 and 126 with boardType 4 and countdown above 14, the position k where this
     * array holds cursor gives the rank k / 4.
     */
    private static short[] cellMap2 = new short[16];
    /**
     * Filled with -1 on entering state 103 when boardType is not 0.
     */
    private static short[] itemIds = new short[58];
    private static short[] extraA = new short[21];
    private static short[] colCounts = new short[21];
    /**
     * Running average of unit ratings scaled by 100, one entry per unit of the 11-unit team.
     */
    private static short averageLevels[] = new short[11];
    private static byte playerPieceCount;
    private static byte enemyPieceCount;
    /**
     * Used as the count of earlier samples when averageLevels is updated.
     */
    private static int countdown = 0;
    private static int pendingCount = 0;
    private static int cursor = 0;
    private static boolean flagA;
    private static int chosenRank = 0;

    private static int boardType = 0;
    private static boolean hasHighlight = false;
    private static int maxRows = 6;
    private static int emptySlots = 0;
    private static int sizeIndex;
    private static int gameMode;
    private static boolean flagB;
    public static int savedScoreA;
    public static int savedScoreB;
    /**
     * Nine-bit mask consumed one bit per entry into state 113.
     */
    private static int bitMask = 0x1ff;
    /**
     * Indexed by sizeIndex and used to wrap bonusCounter in gameMode 5.
     */
    private static final int sizeTable[] = new int[]{20, 20, 20, 20, 18};
    public static boolean flipView = true;
    private static boolean exitFlag;
    private static int orderIndex = 0;
    public static int extraState = 0;
    private static int savedIndex = 0;
    private static byte choiceData[] = new byte[30];
    private static int levelIndex;
    public static boolean canLeave;
    /**
     * Three ints per level; isRoundOver reads the first value of the triple at levelIndex and
     * compares it with 0x80 and 0x400.
     */
    private static final int levelParams[] = new int[]{
            0x08, 0x00, 0x00,
            0x01, 0x00, 0x00,
            0x40, 0x00, 0x00,
            0x02, 0x03, 0x01,
            0x20, 0x00, 0x00,
            0x80, 0x05, 0x00,
            0x10, 0x00, 0x00,
            0x04, 0x09, 0x00,
            0x02, 0x03, 0x04,
            0x01, 0x00, 0x00,
            0x02, 0x01, 0x02,
            0x400, 0x00, 0x00,
            0x200, 0x07, 0x02,
            0x02, 0x02, 0x02};
    private static int bonusLevel;

    //=================================================================================================================
    public static void setState2(int i) {
        // Counters are kept only when either the old or the new state is 3.
        if (levelId != 3 && i != 3)
            resetCounters();
        // levelId still holds the previous state here, since it is assigned below, so this branch
        // runs when leaving state 103 and puts the board back to 5 by 5 with mapIndex 2.
        if (levelId == 103) {
            alertDone = false;
            inBattle = false;
            boardColumns = boardRows = 5;
            mapIndex = 2;
        }
        gameOverFlag = false;
        levelId = i;
        animatingFlag = true;
        highlightIndex = 0;
        comboStreak = bonusCounter = chainCounter = menuChoice = 0;
        // screenCenterY and panelHeight become 176, and scrollY becomes 161.
        scrollY = (panelHeight = (screenCenterY = 176)) - 15;
        firstVisible = animFrame = animTick = 0;
        // levelId is already the new state here, so equipNames is kept only when entering state
        // 103.
        if (levelId != 103) equipNames = null;
        if (i == 103) {
            // On entering 103 the column window colStart to colEnd depends on boardType and
            // gameMode; for example gameMode 5 with sizeIndex 2 gives cursorIndex 64 and colEnd
            // 71.
            if (boardType != 0) {
                emptySlots = 0;
                for (int j = 0; j < itemIds.length; j++) {
                    cursor = -2;
                    itemIds[j] = -1;
                }
            }
            hasHighlight = false;
            cursorY2 = selectedRow = 0;
            if (boardType == 0) {
                cursorIndex = 0;
                colEnd = 95;
            } else if (gameMode == 5) {
                colEnd = 7 + (cursorIndex = 48 + (8 * sizeIndex));
            } else if (gameMode == 3) {
                cursorIndex = 48;
                colEnd = 95;
            } else if (gameMode == 0) {
                colEnd = 39;
                cursorIndex = 0;
            } else if (gameMode == 1 || gameMode == 4) {
                colEnd = 39;
                cursorIndex = 0;
            } else if (gameMode == 6 || gameMode == 7 || gameMode == 2) {
                colEnd = 15;
                cursorIndex = 0;
            }
            frame = cursorIndex;
            colStart = cursorIndex;
            // Both slots start on the same map cell, and unit 0 is loaded from it.
            blankSlots[0] = blankSlots[1] = mapData[selectedRow][cursorIndex];
            loadUnit(selectedIndex = 0, blankSlots[0], 0);
        } else if (i == 124 || i == 53)
            comboStreak = 1;
        else if (i == 106) {
            // For example, charWidths[2] of 10 gives 264 - 10 - 2 - 18 = 234.
            scrollY = (264 - charWidths[2] - 2) - 18;
            int j = extraRows;
            for (int k = 0; k < j; k++) {
                // Each record is 6 bytes. A record counts only when bytes 0 and 2 match and bytes
                // 1 and 5 are below 11, so both stay valid indices into an 11-unit team.
                if (eventBuffer2[k * 6] != eventBuffer2[(k * 6) + 2] || eventBuffer2[(k * 6) + 1] >= 11 || eventBuffer2[(k * 6) + 5] >= 11)
                    continue;
                // Byte 0 picks the side: 0 credits active2, any other value credits activeAi. The
                // unit in byte 1 gets delay + 1, and the unit in byte 5 gets timer + 1 unless byte
                // 5 is -1 or 0.
                if (eventBuffer2[k * 6] == 0) {
                    if (boardType != 0) {
                        playerPieceCount++;
                        extraA[eventBuffer2[(k * 6) + 1]]++;
                        if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                            colCounts[eventBuffer2[(k * 6) + 5]]++;
                    }
                    GameState.active2.units[eventBuffer2[(k * 6) + 1]].delay++;
                    if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                        GameState.active2.units[eventBuffer2[(k * 6) + 5]].timer++;
                } else {
                    if (boardType != 0)
                        enemyPieceCount++;
                    GameState.activeAi.units[eventBuffer2[(k * 6) + 1]].delay++;
                    if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                        GameState.activeAi.units[eventBuffer2[(k * 6) + 5]].timer++;
                }
            }
            for (int k = 0; k < 2; k++) {
                for (int l = 0; l < 11; l++) {
                    GameState team;
                    if (k == 0) team = GameState.active2;
                    else team = GameState.activeAi;
                    Unit[] units = team.units;
                    // Example with a timeTable entry of 4, so divisor 2: deaths 12 adds 2, kills 0
                    // adds 0, shots 8 adds 1, passes 4 adds 1, delay 3 adds 2, timer 0 adds 0, and
                    // a win adds 1; 6 + 7 = 13, clamped to 10.
                    int divisor = (timeTable[difficulty3] / 2);
                    // rating from the match statistics plus the result, clamped to 3..10
                    units[l].ammo = 6
                            + (units[l].deaths / (3 * divisor))
                            + (units[l].kills / (3 * divisor))
                            + (units[l].shots / (4 * divisor))
                            + (units[l].passes / (2 * divisor))
                            + ((units[l].delay + 1) / 2)
                            + ((units[l].timer + 1) / 2)
                            + ((team == GameState.active2 ? 1 : -1) *
                            (GameState.active2.score2 > GameState.activeAi.score2 ? 1 : GameState.active2.score2 < GameState.activeAi.score2 ? -1 : 0));
                    if (units[l].ammo < 3) units[l].ammo = 3;
                    else if (units[l].ammo > 10) units[l].ammo = 10;
                    // Running average: an old value of 500 with countdown 4 and a new rating of 7
                    // gives (700 + 2000) / 5 = 540.
                    if (boardType != 0 && k == 0)
                        averageLevels[l] = (short) (((units[l].ammo * 100) + (averageLevels[l] * countdown)) / (countdown + 1));
                    // For boardType 4 once countdown passes 14, the player's value is recomputed
                    // to average only the samples from the 15th on, overwriting the line above;
                    // countdown 16 gives (rating * 100 + old) / 2.
                    if (boardType != 4 || countdown <= 14 || k != 0) continue;
                    averageLevels[l] = (short) (((units[l].ammo * 100) + (averageLevels[l] * (countdown - 15))) / ((countdown + 1) - 15));
                }
            }
            // Becomes 7 after a win, 5 after a loss and 6 after a draw.
            maxRows = 6 + ((GameState.active2.score2 > GameState.activeAi.score2) ? 1 : GameState.active2.score2 < GameState.activeAi.score2 ? -1 : 0);
        } else if (i == 114 || i == 126) {
            // Only state 114 saves, and not when countdown is 7 with gameMode 3 or below; the key
            // for gameMode 5 also carries sizeIndex.
            if (i == 114 && (countdown != 7 || gameMode > 3)) {
                if (gameMode == 5) saveRMS(true, "cl_sav" + gameMode + sizeIndex);
                else saveRMS(true, "cl_sav" + gameMode);
            }
            // The rank comes from cursor: cursor / 4 for boardType 1, and cursor / 8 for boardType
            // 4 before countdown 15. In the last branch, cursor 37 gives rank 2 and, with
            // countdown 0, bonusCounter 5.
            if (boardType == 1) {
                comboStreak = chosenRank = cursor >> 2;
            } else if (boardType == 4) {
                if (countdown > 14) {
                    for (int k = 0; k < 16; k++)
                        if (cellMap2[k] == cursor) chosenRank = k / 4;
                } else chosenRank = cursor >> 3;
                comboStreak = chosenRank;
            } else if (gameMode == 5) {
                chosenRank = 0;
                comboStreak = chosenRank;
                bonusCounter = ((countdown == 0) ? cursor : orderIndex);
                // Only one wrap is applied: 23 with a table size of 20 becomes 3.
                if (bonusCounter >= sizeTable[sizeIndex])
                    bonusCounter -= sizeTable[sizeIndex];
            } else {
                comboStreak = chosenRank = cursor >> 4;
                bonusCounter = (((countdown == 0) ? cursor : orderIndex) % 16);
            }
            // Runs after the rank is chosen, and pendingCount is cleared after it.
            buildMenu();
            pendingCount = 0;
        } else if (i == 101) {
            comboStreak = phase3;
            inverted = false;
            leftKeyBound = false;
            boardType = 0;
            GameState.modeA = 0;
            GameState.modeB = 1;
            levelIndex = 0;
            exitFlag = false;
        } else if (i == 130) {
            menuSelection = 0;
        } else if (i == 125) {
            // With no saved entry a dialog is shown. Otherwise a 16-bit id is built from the
            // page's triple, low byte first: bytes 0x34 and 0x12 give 0x1234.
            if (savedIndex == 0) {
                Dialog.show(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
            } else {
                comboStreak = savedIndex;
                loadUnit(0, choiceData[pageIndex * 3 + 1] & 0xff | choiceData[pageIndex * 3 + 2] << 8 & 0xff00, 0);
            }
        } else if (i == 104 && boardType != 0) {
            // With pieceIndex 0 both units load variant 0. If the two flagBuffer bytes match, unit
            // 1 is reloaded as variant 1.
            pieceIndex = 0;
            loadUnit(0, itemIds[blankSlots[0]], pieceIndex / 2);
            loadUnit(1, itemIds[blankSlots[1]], pieceIndex % 2);
            if (flagBuffer[0] == flagBuffer[1]) {
                pieceIndex = 1;
                loadUnit(1, itemIds[blankSlots[1]], 1);
            }
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            // A failed load is ignored and leaves backgroundImage3 null, because the old image was
            // dropped first.
            try {
                backgroundImage3 = loadImage(strings[528], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 102 || i == 120) {
            resetMenu(false);
        } else if (i == 110) {
            flagA = false;
            if (gameMode == 5) saveRMS(false, "cl_sav" + gameMode + sizeIndex);
            else saveRMS(false, "cl_sav" + gameMode);
        } else if (i == 105 || i == 51 || i == 109) {
            if (i == 51) {
                debugMode = false;
            }
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            try {
                backgroundImage3 = loadImage(strings[527], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 104 || i == 136) {
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            try {
                backgroundImage3 = loadImage(strings[528], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 113) {
            // the lowest set bit of the mask picks the dialog, then the mask is shifted on
            for (int j = 0; j < 32; j++) {
                if ((bitMask & 1 << j) != 0) {
                    dialogValue = j + 77;
                    break;
                }
            }
            leftKeyBound = true;
            if (bitMask == 0) {
                leftKeyBound = false;
            }
            // Shifting left clears each bit once it is used, so a full mask 0x1ff gives 77, 78 and
            // so on up to 85 over nine calls and then reaches 0; with a zero mask dialogValue
            // stays unchanged and leftKeyBound is false.
            bitMask = bitMask << 1 & 0x1ff;
            return;
        } else if (i == 139) {
            comboStreak = 1;
        } else if (i == 134) {
            comboStreak = levelIndex;
            // The dialog opens only if it has no items, so entering the state again keeps the
            // items it already has.
            if (Dialog.instances[7].items == null) {
                Dialog.instances[7].open(0, 0, -1, -1);
            }
        } else if (i == 135) {
            scrollY = 300;
            if (Dialog.instances[8].items == null) {
                Dialog.instances[8].open(0, 0, -1, -1);
            }
        }
    }

    /**
     * Prepares both teams for a new round: side modes, which side starts, cleared hit counters,
     * saved and zeroed scores, cleared cached selections, and reset aim and state for all 22
     * units.
     */
    private static void resetBoard() {
        GameState.active2.mode = 0;
        GameState.activeAi.mode = 1;
        if (phase2 == 3) {
            GameState.active2.mode = 1;
        } else if (phase2 == 2) {
            GameState.active2.bonusA = timerOffset;
            GameState.active2.bonusB = timerLimit;
        }
        // flipView decides which side starts, and modeB is always the opposite side.
        GameState.activeSide = GameState.modeA = flipView ? 0 : 1;
        GameState.modeB = 1 - GameState.modeA;
        GameState.active2.mirrored = flipView;
        GameState.activeAi.mirrored = !flipView;
        GameState.isReplay = false;
        GameState.phaseTicks = 0;

        for (int i = 0; i < 12; i++) {
            hitCounts[0][i] = 0;
            hitCounts[1][i] = 0;
        }
        // The scores from the round that just ended are kept here before zeroing, because
        // isRoundOver and isPlayerAhead compare against them when flagB is set.
        savedScoreA = GameState.active2.score2;
        savedScoreB = GameState.activeAi.score2;
        GameState.active2.score2 = 0;
        GameState.activeAi.score2 = 0;

        extraRows = 0;
        GameState.backupUnit = GameState.cachedUnitD = GameState.cachedUnitB = null;
        Unit.bufferA = null;
        Unit.selectedUnits[1] = Unit.selectedUnits[0] = null;
        Unit.lastWasRetreat[1] = Unit.lastWasRetreat[0] = false;
        GameState.focusIndex = -1;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = GameState.boards[i].units[j];
                unit.initAim(0);
                unit.bounceOffWalls();
                unit.state = 0;
            }
        }
    }

    /**
     * Starts a round after resetBoard. phase2 4 only repositions the camera, while other modes
     * also set out the units and effects and call beginPhase.
     */
    private static void startRound() {
        resetBoard();

        for (int i = 0; i < 2; i++) {
            GameState.boards[i].lastShotTime = 0L;
            GameState.boards[i].boundLeft = 0;
            GameState.boards[i].boundRight = 0;
        }

        GameState.isAutoFire = false;
        // Becomes -2 when phase3 is below 2, otherwise -1.
        GameState.levelId = phase3 < 2 ? -2 : -1;

        if (phase2 == 4) {
            Actor.resetPosition(83968, 0);
            updateCamera(true);
            GameState.phase = 0;
        } else {
            // phase2 2 or 6 skips resetRound and unit placement but still goes on to beginPhase
            // below.
            if (phase2 == 2 || phase2 == 6) {
                GameState.applyAction(2, GameState.activeSide, 0, 1536);
            } else {
                GameState.resetRound();
                GameState.phase = -1;
                GameState.lastStance = GameState.phase;
                // The camera scroll target depends on speedLevel: one point each for 0 and 1, and
                // a third point for any other value.
                if (!inverted) {
                    if (speedLevel == 0) {
                        scrollTo(true, 2224, 352, 0, -1);
                    } else if (speedLevel == 1) {
                        scrollTo(true, 1552, 144, 0, -1);
                    } else {
                        scrollTo(true, 1840, 288, 0, -1);
                    }

                    updateCamera(true);
                    switchFrame(0, 2);
                    GameState.applyAction(11, GameState.activeSide, 0, 1536);
                    Actor.resetPosition(0, 0);
                } else {
                    GameState.hasTarget = false;
                    GameState.aiLevel = 0;
                    toScreen(106496, 0, 0);
                    scrollTo(true, targetX, targetY, 0, -1);
                    updateCamera(true);
                }

                // All 11 units of a side share one start point. When speedLevel is not 0 the two
                // sides get slightly different points, and every unit is stopped.
                for (int i = 0; i < 11; i++) {
                    Unit unit1 = flipView ? GameState.active2.units[i] : GameState.activeAi.units[i];
                    unit1.posX = speedLevel == 0 ? 0 : 157696;
                    unit1.posY = speedLevel == 0 ? -105216 : -100864;
                    unit1.pose = speedLevel == 0 ? 4 : 5;
                    unit1.stopMove(true);
                    unit1.moving = false;
                    Unit unit2 = flipView ? GameState.activeAi.units[i] : GameState.active2.units[i];
                    unit2.posX = speedLevel == 0 ? 0 : 159488;
                    unit2.posY = speedLevel == 0 ? -105216 : -98816;
                    unit2.pose = speedLevel == 0 ? 4 : 5;
                    unit2.stopMove(true);
                    unit2.moving = false;
                }
            }

            // phase is set to 0 so that beginPhase raises it to 1.
            phase = 0;
            beginPhase();
            refreshTimer();
            Actor debris = Actor.debrisFx;
            debris.setFrameRange(speedLevel == 0 ? 2 : 3, false);
            debris.posX = speedLevel == 0 ? -8960 : -147968;
            debris.posY = speedLevel == 0 ? -86016 : -75776;
            toScreen(debris.posX, debris.posY, 0);
            debris.screenX = targetX;
            debris.screenY = targetY;
            Actor shadow = Actor.shadowFx;
            shadow.setFrameRange(speedLevel == 0 ? 0 : 1, false);
            shadow.posX = speedLevel == 0 ? 7680 : -133888;
            shadow.posY = speedLevel == 0 ? -86016 : -91136;
            toScreen(shadow.posX, shadow.posY, 0);
            shadow.screenX = targetX;
            shadow.screenY = targetY;
        }

        // inverted moves phase to 99 after beginPhase has run, and isRoundOver always reports
        // phase 99 as over.
        if (inverted) {
            phase = 99;
            GameState.historyIndex = 0;
            GameState.activeSide = 0;
            GameState.active2.mirrored = true;
            GameState.activeAi.mirrored = false;
            Actor.resetPosition(106496, 0x100);
            updateCamera(true);
            GameState.applyAction(8, GameState.activeSide, 106496, 0);
        }

        laneNow = 0;
        laneBefore = 0;
        ringWrapped = false;
        finished = false;
        resetParticles();
        initParticles();
    }

    /**
     * Ends a round: the state becomes 5, then the scene is drawn, or the events are replayed when
     * confirmExit is set. After that the per-unit burst and aim values are cleared.
     */
    public static void reset() {
        setState(5);
        if (!confirmExit) {
            drawAroundCamera(viewX, viewY);
            drawScene();
        } else {
            replayEvents();
        }
        drawBackdrop(false, true);
        musicOn = true;
        Unit.nextAction = 0L;
        Unit.flagCount = 0;

        // Stances are randomised for 21 entries, but only the first 11 have a unit on each team to
        // reset.
        for (int j = 0; j < 21; j++) {
            randomizeStance(0, j);
            if (j < 11) {
                Unit unit = GameState.active2.units[j];
                GameState.activeAi.units[j].burst = 0;
                unit.burst = 0;
                GameState.active2.units[j].initAim(0);
                GameState.activeAi.units[j].initAim(0);
            }
        }

        levelClearedFlag = false;
        GameState.hasAlarm = false;
        bonusAwardedFlag = false;
        crackLevel = 0;
    }

    /**
     * i stays 0 unless canLeave is set, so the bonus checks in phases 1, 3 and 4 cannot pass then.
     * In phases 2 and 4 the round ends without the extra flag, on any score difference when flagB
     * is clear, or when flagB is set and either score differs from its saved copy. For example,
     * with flagB clear and a 1 to 1 score the round goes on.
     */
    public static boolean isRoundOver() {
        int i = 0;
        if (canLeave) i = levelParams[3 * levelIndex];
        boolean flag = false;
        if (phase == 2) {
            flag = !hasExtraFlag || GameState.active2.score2 != GameState.activeAi.score2 && !flagB ||
                    flagB && (GameState.activeAi.score2 != savedScoreA || GameState.active2.score2 != savedScoreB);
        } else if (phase == 1 && canLeave) {
            flag = (i == 0x80) && (bonusLevel != 0);
        } else if (phase == 3 && canLeave) {
            flag = (i == 0x400) && (bonusLevel != 0);
        } else if (phase == 4) {
            flag = !hasBonusFlag || GameState.active2.score2 != GameState.activeAi.score2 && !flagB ||
                    flagB && (GameState.activeAi.score2 != savedScoreA || GameState.active2.score2 != savedScoreB) ||
                    canLeave && (i == 0x400) && (bonusLevel != 0);
        } else if (phase == 99) {
            flag = true;
        } else if (phase == 100) {
            flag = true;
        }
        return flag;
    }

    public static void advanceTurn() {
        // There are three outcomes: a finished round is reset and the next state code is chosen, a
        // tie in phase 4 moves to phase 99, and anything else passes play to the other side.
        if (isRoundOver()) {
            if (levelId != 139) reset();
            if (canLeave) {
                if (bonusLevel > 0) updateThreatLevel();
                frameDelay = 136;
            } else frameDelay = 106;
            // Counts finished rounds and stops at 255.
            if (extraState < 255) extraState++;
        } else if (phase == 4) {
            // isRoundOver reports phase 99 as over, so the next advanceTurn call ends the round.
            phase = 99;
            GameState.historyIndex = 0;
            GameState.hasTarget = false;
            GameState.activeSide = 0;
            GameState.active2.mirrored = true;
            GameState.activeAi.mirrored = false;
            GameState.applyAction(8, GameState.activeSide, 106496, 0);
        } else {
            // Swaps the active side and both mirror flags, then beginPhase moves phase on by one.
            GameState.activeSide = 1 - GameState.activeSide;
            GameState.active2.mirrored = !GameState.active2.mirrored;
            GameState.activeAi.mirrored = !GameState.activeAi.mirrored;
            GameState.applyAction(2, GameState.activeSide, 0, 1536);
            beginPhase();
        }
        // Errors from stopSound are ignored so they cannot interrupt the turn change.
        try {
            stopSound();
        } catch (Exception ignored) {
        }
    }

    /**
     * In phase 99, totals including the saved scores are compared when flagB is set. In other
     * phases a flagB tie on totals is settled by a cross comparison that depends on flipView:
     * active2 1, activeAi 1 and saved 2 and 2 give 3 to 3, and with flipView set savedScoreA 2
     * beats activeAi's 1, so the result is true.
     */
    public static boolean isPlayerAhead() {
        if (phase == 99) {
            return flagB ? GameState.active2.score2 + savedScoreA > GameState.activeAi.score2 + savedScoreB : GameState.active2.score2 > GameState.activeAi.score2;
        } else {
            return !flagB && GameState.active2.score2 > GameState.activeAi.score2 || flagB &&
                    (GameState.active2.score2 + savedScoreA > GameState.activeAi.score2 + savedScoreB || GameState.active2.score2 + savedScoreA == GameState.activeAi.score2 + savedScoreB &&
                            (flipView && savedScoreA > GameState.activeAi.score2 || !flipView && GameState.active2.score2 > savedScoreB)
                    );
        }
    }

    /**
     * Moves on to the next phase and resets its timers and flags. crackLevel is 0x2D in phase 2,
     * 0xF in phase 4 and 0 otherwise. Phases 1 and 2 get a limit of 45 plus chosenLevel, for
     * example 47 when chosenLevel is 2, and later phases get 15.
     */
    private static void beginPhase() {
        phase++;
        elapsedMs = 0L;
        crackLevel = phase == 2 ? 0x2D : phase == 4 ? 0xF : 0;
        cameraStart = 0;
        phaseDoneFlag = false;
        phaseFlagA = false;
        alertDone = false;
        phaseCounter = 0;
        chosenLevel = randomRange(2, phase == 1 ? 3 : 5);
        lapSeconds = 0;
        limitMinutes = phase <= 2 ? 45 + chosenLevel : 15;
    }


}
