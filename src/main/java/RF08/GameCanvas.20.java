/*
 * Sets up, runs and grades the levels of a match-based mode, with all state held in static fields
 * shared with GameState, Actor and Unit. loadLevelSetup reads the current level's 12-byte row of
 * levelSetup, picks the two teams, builds their palettes through loadUnitLayout and sets the time
 * limit. beginTurn then reads scores, stage and starting minute from the same row and starts play
 * through GameState.applyAction. During play, chooseMoveDirection and chooseFallbackDirection set
 * bonusLevel from the goal type in levelParams. updateThreatLevel turns the result into a grade
 * and stores the best grade per level in misc. cellEffect decides throughout which stored team
 * becomes side 0.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static int targetX;
    public static int targetY;
    public static long elapsedTime = 0L;
    public static boolean musicOn = true;

    private static Graphics screenGraphics;
    static int counter;
    static Image tempImage;
    static int offsetX;
    public static int cursorY2;
    private static int[] slots = new int[4];
    private static byte[] dataBuffer;
    private static Image cursorImage2;
    private static Image iconImage2;
    private static Image bannerImage4;
    private static Image borderImage;
    private static Image buttonImage;
    public static int menuChoice;

    public static byte[] graphicsData;
    public static byte[] formationData;
    /**
     * Both arrays are reset to 3 for each side by loadLevelSetup.
     */
    public static byte[] channelMap = {3, 3};
    public static byte[] cursorSizes = {3, 3};
    public static byte[] perm;
    public static String statusText;
    public static byte prefDifficulty = 0;

    static int cursorX = 0, cursorY = 0;

    /**
     * Team entry index per side, taken from the first two bytes of the level row and passed as
     * number to loadUnitLayout.
     */
    private static int[] fullCount = new int[2];
    /**
     * Third byte of the level row; moveCount / 2 and moveCount % 2 choose the colour set of the
     * two sides.
     */
    public static int moveCount;

    /**
     * Fifth byte of each team's layout row, also handed to setLastMove of the matching side.
     */
    public static int lastMoveA = 0, lastMoveB = 0;

    /**
     * 1 to 4 for the match periods, or 99 when the level row's minute marker is 120; chosen in
     * beginTurn.
     */
    public static int stage;
    public static long gameTime;
    private static long lastMs;
    /**
     * Current match minute, with elapsedSec holding the seconds within it; both are derived from
     * gameTime in beginTurn.
     */
    public static int heartbeatCycle;
    public static int elapsedSec;
    public static int minutesAllotted;
    public static int combatLevel;
    protected static int viewX;
    protected static int viewY;
    static int levelVariant = 3;
    /**
     * maxHint, standardLevel and theme start at a marker value that loadLevelSetup replaces once
     * with randomRange; the chosen value then persists across later levels because nothing shown
     * resets it.
     */
    static int maxHint = 2;
    static int standardLevel = 3;
    static int theme = 4;
    static int extraOption = 5;
    public static int testAttempts;
    public static int superHint;
    public static int aiTimer;
    public static int undoneMoves;
    public static int bgColor = 67584;
    private static int[] paletteIndex = new int[2];
    private static int numQuestions;
    /**
     * Records of six bytes each (100 in all): byte 0 is the side (0 or 1) and byte 1 is the key
     * that countMatchingUnits compares.
     */
    private static byte[] fen1 = new byte[600];
    static byte[] levelData;
    static byte[] layoutData;
    static String[] nameTexts = new String[2];
    /**
     * Two sides of 294 bytes, 21 rows of 14 bytes each: byte 0 and the flag byte 6 feed the
     * mobility value, byte 9 packs the look, and byte 13 is the drawing section.
     */
    public static byte[] cellData = new byte[588];
    /**
     * First colour index of the colour set chosen for each side.
     */
    private static byte[] flagBuffer = new byte[2];
    public static int aiDelay;
    /**
     * Minutes of play per level, indexed by byte 10 of the level row.
     */
    private static byte[] timeTable;
    /**
     * Time limit in milliseconds; loadLevelSetup overwrites it, for example a table value of 3
     * gives 3 * 60 * 1000 = 180000.
     */
    private static int maxTime = 300000;
    private static boolean hasExtraFlag;
    private static boolean hasAltFlag;
    public static boolean showCommandBar = true;
    /**
     * Index of the current level; levelParams and misc hold 14 levels, so it must stay within
     * 0..13.
     */
    private static int levelCount;
    /**
     * Zero keeps the stored team order; any other value swaps the teams between side 0 and side 1
     * and hides the command bar.
     */
    private static int cellEffect;
    public static int introStage;
    public static boolean gameOver;

    /**
     * Indexed by team number; each value selects a 15-byte record starting at offset 208 of
     * levelData.
     */
    private static final int[] levelOffsets = {10, 55, 91, 147, 7, 137, 0, 64, 94, 96,
            158, 10, 96, 137, 7, 7, 94, 117, 10, 167,
            64, 15, 117, 168, 137, 7, 121, 138};

    // three entries per level: goal type followed by two goal parameters
    private static final int[] levelParams = {8, 0, 0,
            1, 0, 0,
            64, 0, 0,
            2, 3, 1,
            32, 0, 0,
            128, 5, 0,
            16, 0, 0,
            4, 9, 0,
            2, 3, 4,
            1, 0, 0,
            2, 1, 2,
            1024, 0, 0,
            512, 7, 2,
            2, 2, 2};

    /**
     * Outcome set during play: 1, 0 or -1; several branches leave it unchanged when no rule
     * applies.
     */
    private static int bonusLevel;
    /**
     * Grade of the finished level, from 0 (best) to 4.
     */
    private static int combatUnit;

    /**
     * Best grade per level; 5 marks a level with no grade yet.
     */
    private static int[] misc = new int[14];

    /**
     * Initializes the sides, palettes and time limit for the current level.
     */
    private static void loadLevelSetup() {
        // Row layout: bytes 0–1 teams, 2 colour split, 3–4 starting scores, 5 minute marker, 6
        // preset level, 9 diagram, 10 time index, 11 levelVariant.
        int offset = 12 * levelCount;

        if (cellEffect == 0) {
            fullCount[0] = levelSetup[offset++];
            fullCount[1] = levelSetup[offset++];
            showCommandBar = true;
        } else {
            fullCount[1] = levelSetup[offset++];
            fullCount[0] = levelSetup[offset++];
            showCommandBar = false;
        }
        moveCount = levelSetup[offset++];
        // Fills the first 42 entries of both arrays with 0..20 twice, so each side starts with the
        // identity order of its 21 rows.
        for (int i = 0; i < 42; i++)
            graphicsData[i] = perm[i] = (byte) (i % 21);
        // -1 marks every formation entry as empty.
        for (int i = 0; i < formationData.length; i++)
            formationData[i] = -1;

        channelMap[0] = 3;
        cursorSizes[0] = 3;
        channelMap[1] = 3;
        cursorSizes[1] = 3;
        aiDelay = 3;

        // 12 * (levelCount + 1) - 2 is byte 10 of the current row, so the next read yields byte
        // 11.
        offset = 12 * (levelCount + 1) - 2;
        maxTime = timeTable[levelSetup[offset++]] * 60 * 1000;
        if (maxHint == 2)
            maxHint = randomRange(0, 1);
        if (standardLevel == 3)
            standardLevel = randomRange(0, 2);
        levelVariant = levelSetup[offset++];
        if (levelVariant != 0 && maxHint == 2) maxHint = 1;
        if (theme == 4)
            theme = randomRange(0, 3);
        if (extraOption == 5)
            standardLevel = randomRange(0, 4);
        // Example: moveCount 2 gives 2 / 2 = 1 and 2 % 2 = 0, so side 0 uses the second colour set
        // and side 1 the first; when cellEffect is set, the split is reversed.
        if (cellEffect == 0) {
            loadUnitLayout(0, fullCount[0], moveCount / 2);
            loadUnitLayout(1, fullCount[1], moveCount % 2);
        } else {
            loadUnitLayout(0, fullCount[0], moveCount % 2);
            loadUnitLayout(1, fullCount[1], moveCount / 2);
        }

        loadPalette();

        // positive values mark a unit on side 0, negative ones a unit on side 1
        int diagram = levelSetup[12 * (levelCount + 1) - 3];
        if (diagram != 0) {
            // Example: a diagram value of -3 selects side 1, unit 3; 0 means no unit, so unit 0
            // can never be picked here.
            int overseerSide = diagram > 0 ? 0 : 1, overseerIndex = diagram > 0 ? diagram : -diagram;
            GameState.boards[overseerSide].units[overseerIndex].state = 1;
            GameState.boards[overseerSide].units[overseerIndex].pivotRotation = 2;
        }
    }

    /**
     * Flips the active player and both counterpartSwapped flags together, so two calls restore the
     * starting state.
     */
    private static void swapSides() {
        GameState.ACTIVE_PLAYER = 1 - GameState.ACTIVE_PLAYER;
        GameState.active2.counterpartSwapped = !GameState.active2.counterpartSwapped;
        GameState.activeAi.counterpartSwapped = !GameState.activeAi.counterpartSwapped;
    }

    /**
     * True only on levels with goal type 1024, once play is past stage 2.
     */
    public static boolean hasBonusTurn() {
        return levelParams[3 * levelCount] == 1024 && stage > 2;
    }

    /**
     * Sets up scores, stage and clock for the start of the current level.
     */
    private static void beginTurn() {
        // Starts at byte 3, the two starting scores.
        int offset = 12 * levelCount + 3;
        int presetLevel = 0;

        if (cellEffect == 0) {
            GameState.active2.count2 = levelSetup[offset++];
            GameState.activeAi.count2 = levelSetup[offset++];
        } else {
            GameState.activeAi.count2 = levelSetup[offset++];
            GameState.active2.count2 = levelSetup[offset++];
        }
        // Total goals at the start, which is also the number of fen1 records in use.
        numQuestions = GameState.active2.count2 + GameState.activeAi.count2;

        hasExtraFlag = false;
        switch (levelParams[3 * levelCount]) {
            case 4:
                // Example: scores 2 and 1 mark records 0 and 1 as side 0 and record 2 as side 1.
                for (int i = 0; i < GameState.active2.count2 + GameState.activeAi.count2; i++)
                    fen1[6 * i] = (byte) (i < GameState.active2.count2 ? 0 : 1);
                break;
            case 8:
                hasAltFlag = true;
                break;
            case 256:
            case 1024:
                hasExtraFlag = true;
                break;
            default:
                break;
        }

        // Byte 5 encodes both period and minute: 120 means stage 99; above 90 means stage 3 or 4
        // (or 2 with a preset level); 45 and up means stage 2; what remains is the minute within
        // that period.
        int defendingUnits = levelSetup[offset++];
        if (defendingUnits == 120) {
            GameState.hasTarget = false;
            GameState.aiLevel = 0;
            stage = 99;

            // Byte 6 here gives the number of history entries; even entries belong to side 0 and
            // odd ones to side 1, each true while that side still has goals left to account for.
            // Example: 5 entries with scores 2 and 1 give true, true, true, false, false.
            int upC = levelSetup[offset++];
            if (upC != 0) {
                int upB = GameState.active2.count2;
                int upD = GameState.activeAi.count2;
                GameState.historyIndex = upC;
                for (int i = 0; i < upC; i++) {
                    if (i % 2 == 0) {
                        if (upB > 0) {
                            upB--;
                            GameState.keysDown[i] = true;
                        } else GameState.keysDown[i] = false;
                    } else if (upD > 0) {
                        upD--;
                        GameState.keysDown[i] = true;
                    } else GameState.keysDown[i] = false;
                }
            } else GameState.historyIndex = 0;
            // An odd number of entries means the other side takes the next turn.
            if (upC % 2 != 0) swapSides();

            toScreen(106496, 0, 0);
            scrollTo(true, targetX, targetY, 0, -1);
            updateCamera(true);
            Actor.resetPosition(106496, 256);
        } else if (defendingUnits > 90) {
            presetLevel = levelSetup[12 * levelCount + 6];
            if (presetLevel != 0) {
                stage = 2;
                defendingUnits -= 45;
            } else {
                stage = 3;
                defendingUnits -= 90;
                // Example: marker 110 gives 110 - 90 = 20, which is 15 or more, so stage 4 at
                // minute 5 and the sides are swapped.
                if (defendingUnits >= 15) {
                    stage++;
                    defendingUnits -= 15;
                    swapSides();
                }
            }
        } else if (defendingUnits >= 45) {
            stage = 2;
            defendingUnits -= 45;
        }

        if (presetLevel != 0)
            combatLevel = presetLevel;
        else
            combatLevel = randomRange(2, stage == 1 ? 3 : 5);
        // Stages 1 and 2 run 45 minutes plus combatLevel; later stages run 15.
        minutesAllotted = stage <= 2 ? 45 + combatLevel : 15;
        int diagram = levelSetup[12 * (levelCount + 1) - 3];
        if (diagram != 0) {
            int overseerSide = diagram > 0 ? 0 : 1, overseerIndex = diagram > 0 ? diagram : -diagram;
            GameState.boards[overseerSide].units[overseerIndex].state = 1;
        }
        // The opening action depends on the level: stage 99, level 0 (sides swapped, side 1's unit
        // 6 targeted, gameOver set) and level 4 (random sign on the last argument) each start
        // differently from the default.
        if (stage == 99)
            GameState.applyAction(8, GameState.ACTIVE_PLAYER, 106496, 0);
        else if (levelCount == 0) {
            swapSides();
            Unit.pendingTarget = GameState.activeAi.units[6];
            GameState.resetUnitsState();
            GameState.applyAction(4, 1 - GameState.ACTIVE_PLAYER, 121856, 10240);
            gameOver = true;
            GameState.resetAllUnits();
        } else if (levelCount == 4) {
            GameState.resetUnitsState();
            Unit.pendingTarget = GameState.active2.units[6];
            GameState.applyAction(4, 1 - GameState.ACTIVE_PLAYER, 121856, randomRange(0, 1) == 0 ? 10240 : -10240);
            GameState.subState = 4;
            GameState.resetAllUnits();
        } else
            GameState.applyAction(2, GameState.ACTIVE_PLAYER, 0, 1536);

        // Resets the reference time so the clock counts from now, not from loading.
        lastMs = System.currentTimeMillis();
        // Scales the minute within the period to milliseconds of the time limit. Example: maxTime
        // 180000 at minute 30 gives 60001, then 5400 * 60001 / 180000 = 1800 seconds, which is
        // minute 30, second 0; stage 2 then adds 45. The long constant keeps the product from
        // overflowing int.
        gameTime = maxTime * defendingUnits / 90 + 1;
        // 5400 seconds make up the 90 match minutes
        elapsedSec = (int) (5400L * gameTime / maxTime);
        heartbeatCycle = elapsedSec / 60;
        elapsedSec %= 60;
        if (stage == 2) heartbeatCycle += 45;
        else if (stage == 4) heartbeatCycle += 15;

        drawClock();
    }

    public static void chooseMoveDirection() {
        // Each level has three levelParams entries: goal type, then two goal numbers.
        int offset = 3 * levelCount,
                type = levelParams[offset++], compound1 = levelParams[offset++], compound2 = levelParams[offset++];
        switch (type) {
            case 1:
            case 16:
                // Goal types 1 and 16 give 1 only while side 0 leads; a draw or deficit gives 0.
                bonusLevel = GameState.active2.count2 > GameState.activeAi.count2 ? 1 : 0;
                break;
            case 2:
                // Example on a level with numbers 3 and 1: once the opponent scores 1, the result
                // is -1, even if side 0 already has 3.
                if (GameState.activeAi.count2 >= compound2)
                    bonusLevel = -1;
                else if (GameState.active2.count2 >= compound1)
                    bonusLevel = 1;
                break;
            case 4:
                // Goal type 4 needs a lead and at least three side-0 records whose key matches the
                // first goal number.
                if (GameState.active2.count2 <= GameState.activeAi.count2)
                    bonusLevel = 0;
                else {
                    int choice = countMatchingUnits(compound1);
                    if (choice >= 3)
                        bonusLevel = 1;
                }
                break;
            case 512:
                if (GameState.activeAi.count2 >= compound2)
                    bonusLevel = -1;
                else if (GameState.active2.count2 >= compound1)
                    bonusLevel = 1;
                break;
            case 1024:
                // Goal type 1024 only decides in stages 3 and 4, and a draw leaves bonusLevel as
                // it was.
                if (stage == 3 || stage == 4) {
                    if (GameState.active2.count2 > GameState.activeAi.count2)
                        bonusLevel = 1;
                    else if (GameState.active2.count2 < GameState.activeAi.count2)
                        bonusLevel = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides by stage and goal type; combinations that are not listed leave bonusLevel untouched.
     */
    public static void chooseFallbackDirection() {
        int defending = levelParams[3 * levelCount];
        if (stage == 1) {
            if (defending == 128) {
                int offset = 3 * levelCount;
                offset++;
                int compound1 = levelParams[offset++];
                int compound2 = levelParams[offset++];

                // A second goal number of 0 means side 0 needs a lead plus at least one matching
                // record; otherwise the two numbers act as goal limits, as in chooseMoveDirection.
                if (compound2 == 0) {
                    if (GameState.active2.count2 > GameState.activeAi.count2
                            && countMatchingUnits(compound1) > 0)
                        bonusLevel = 1;
                    else bonusLevel = -1;
                } else if (GameState.activeAi.count2 > compound2) bonusLevel = -1;
                else if (GameState.active2.count2 >= compound1) bonusLevel = 1;
            }
        } else if (stage == 2) {
            switch (defending) {
                case 256:
                case 1024:
                    if (GameState.active2.count2 > GameState.activeAi.count2) bonusLevel = 1;
                    else if (GameState.active2.count2 < GameState.activeAi.count2) bonusLevel = -1;
                    break;
                default:
                    // Any other goal type in stage 2 turns a still-neutral result into -1.
                    if (bonusLevel == 0)
                        bonusLevel = -1;
            }
        } else if (stage == 3) {
            switch (defending) {
                case 256:
                    if (GameState.active2.count2 > GameState.activeAi.count2) bonusLevel = 1;
                    else if (GameState.active2.count2 < GameState.activeAi.count2) bonusLevel = -1;
                    break;
            }
        } else if (stage == 4) {
            switch (defending) {
                case 8:
                    if (GameState.active2.count2 > GameState.activeAi.count2) bonusLevel = 1;
                    else if (GameState.active2.count2 < GameState.activeAi.count2) bonusLevel = -1;
                    break;
                case 32:
                case 256:
                case 1024:
                    // In stage 4 these types count a draw as -1.
                    if (GameState.active2.count2 > GameState.activeAi.count2) bonusLevel = 1;
                    else bonusLevel = -1;
            }
        } else if (stage == 99) {
            switch (defending) {
                case 16:
                case 8:
                case 64:
                    if (GameState.active2.count2 > GameState.activeAi.count2) bonusLevel = 1;
                    else bonusLevel = -1;
                    break;
            }
        }
    }

    /**
     * Counts only records with side byte 0 and a key equal to key cast to byte, over the records
     * made from the current total score.
     */
    private static int countMatchingUnits(int key) {
        int units = 0;
        for (int i = 0; i < GameState.active2.count2 + GameState.activeAi.count2; i++)
            if (fen1[i * 6] == 0
                    && (fen1[i * 6 + 1] == (byte) key)) units++;
        return units;
    }

    private static void resetAttackCounters() {
        // 5 is worse than any grade 0–4, so the first graded result always gets stored.
        for (int i = 0; i < misc.length; i++) misc[i] = 5;
    }

    /**
     * Grades the finished level and stores the grade when it is at least as good as the stored one.
     */
    private static void updateThreatLevel() {
        // Five grade thresholds are stored per level at 5 * levelCount.
        int defending = levelParams[3 * levelCount], offset = 12 * levelCount, offset2 = 5 * levelCount;
        // Goals scored (lockon) and goals conceded (earlyGame) during the level, each relative to
        // the row's starting score.
        int lockon = GameState.active2.count2 - levelSetup[offset + 3];
        int earlyGame = GameState.activeAi.count2 - levelSetup[offset + 4];
        // Turns the period-relative minute into an absolute one. Example: minute 7 of stage 4 is
        // 15 + 7 + 90 = 112.
        if (stage > 2) heartbeatCycle += 90;
        int surround = levelSetup[offset + 5];
        // Minutes played in this level, with the starting minute capped at 90. Example: marker 110
        // and minute 112 give 112 - 90 = 22.
        int contact = heartbeatCycle - (surround > 90 ? 90 : surround);
        // Rounds up half of the history count plus one. Example: 5 entries give (5 + 2) / 2 = 3.
        int emcPriority = (GameState.historyIndex + 2) / 2;
        // Grade 4 remains whenever no threshold is met.
        combatUnit = 4;

        switch (defending) {
            case 1:
            case 2:
                for (int i = 0; i < 5; i++)
                    if (GameState.active2.count2 - GameState.activeAi.count2 >= thresholds[offset2 + i]) {
                        combatUnit = i;
                        break;
                    }
                break;

            case 4:
            case 128: {
                int choice = countMatchingUnits(levelParams[3 * levelCount + 1]);
                for (int i = 0; i < 5; i++)
                    if (choice >= thresholds[offset2 + i]) {
                        combatUnit = i;
                        break;
                    }
                break;
            }

            case 8:
                if (stage == 4) {
                    combatUnit = 0;
                    break;
                }
                if (stage == 99) {
                    // Stage 99 can earn grade 1 at best, with fewer history entries being better.
                    for (int i = 1; i < 5; i++)
                        if (emcPriority <= thresholds[offset2 + i]) {
                            combatUnit = i;
                            break;
                        }
                }
                break;

            case 16:
            case 64:
                for (int i = 0; i < 5; i++)
                    if (emcPriority <= thresholds[offset2 + i]) {
                        combatUnit = i;
                        break;
                    }
                break;

            case 32:
                // high nibble is compared with the own goal difference, low nibble with goals conceded
                if (earlyGame == 0) {
                    for (int i = 0; i < 3; i++)
                        if (lockon << 4 >= (thresholds[offset2 + i] & 0xf0)) {
                            combatUnit = i;
                            break;
                        }
                } else {
                    for (int i = 3; i < 5; i++)
                        if (earlyGame <= (thresholds[offset2 + i] & 0xf)) {
                            combatUnit = i;
                            break;
                        }
                }
                break;

            case 256:
            case 1024:
                if (stage == 2) {
                    combatUnit = 0;
                    break;
                }
                if (stage == 3) {
                    // In stage 3, fewer minutes played give better grades, from 1 to 3.
                    for (int i = 1; i < 4; i++)
                        if (contact <= thresholds[offset2 + i]) {
                            combatUnit = i;
                            break;
                        }
                    break;
                }
                combatUnit = 4;
                break;

            case 512:
                for (int i = 0; i < 5; i++)
                    if (lockon >= thresholds[offset2 + i]) {
                        combatUnit = i;
                        break;
                    }
                break;

            default:
                break;
        }
        // An equal grade also triggers a save.
        if (combatUnit <= misc[levelCount]) {
            misc[levelCount] = combatUnit;
            saveOrLoadGame(true);
        }
    }

    /**
     * Draws the backdrop, then every unit in state 0 of both boards, using the coordinates
     * computeHand produces in cursorX and cursorY.
     */
    private static void drawBoardUnits() {
        Actor.sheet.sprite.drawAt(screenGraphics, 1, 0, 27, 74, 0, 0);
        setBounds(2, 81, 147, 82);
        for (int i = 0; i < 11; i++) {
            Unit unit = GameState.boards[0].units[i];
            if (unit.state == 0) {
                int limit = unit.rank;
                // << binds weaker than + and /, so healBonus 0 gives -((-16 + 8) << 5) = 256, and
                // healBonus 16 gives 0.
                computeHand(1, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
                byte thisSection = cellData[i * 14 + 13];
                // Sections above 33 share the last drawing group.
                if (thisSection > 33) thisSection = 34;
                Actor.sheet.sprite.drawGroup(screenGraphics, 1 + thisSection, cursorX - 3, cursorY - 3, 0, 0, 0);
            }
        }

        setBounds(2, 141, 147, 82);
        for (int i = 0; i < 11; i++) {
            Unit unit = GameState.boards[1].units[i];
            if (unit.state == 0) {
                int limit = unit.rank;
                computeHand(0, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
                // Side 1's rows start 294 bytes into cellData.
                byte thisSection = cellData[294 + i * 14 + 13];
                if (thisSection > 33) thisSection = 34;
                Actor.sheet.sprite.drawGroup(screenGraphics, 35 + thisSection, cursorX - 3, cursorY - 3, 0, 0, 0);
            }
        }
    }

    /**
     * Draws a frame of the intro animation and moves to the next intro stage when it ends.
     */
    public static void drawMenuFrame(boolean transition) {
        Actor actor = Actor.currentActor;
        // During a transition, the world is redrawn around the view; otherwise a fixed backdrop
        // image is drawn.
        if (transition) drawAroundCamera(viewX, viewY);
        else {
            Actor.sheet.sprite.drawAt(screenGraphics, 70, 0, 27, 74, 0, 0);
        }
        // Each intro stage plays the frame range one below its number.
        actor.setFrameRange(introStage - 1, false);
        actor.sprite.draw(screenGraphics, 80, 200, false, false, actor.frameImage, 0);

        actor.advanceFrame();
        // When the animation ends, stage 1 moves to 2; otherwise gameOver chooses between
        // restarting at 1 and ending at 0.
        if (actor.animDone) {
            GameState.startPhase(0);
            if (introStage == 1)
                introStage++;
            else if (gameOver) introStage = 1;
            else introStage = 0;
        }
    }

    /**
     * Reads the name, kit colours and unit palettes of one side.
     * @param side is 0 or 1
     * @param number is the team entry to load
     * @param parm selects which of the two colour sets is used
     */
    static void loadUnitLayout(int side, int number, int parm) {
        // The record's leading short and byte are handed to decodeString to build the side's name.
        int address = 208 + 15 * levelOffsets[number];
        int overseer = 0, form = 0;
        short psc = readShort(levelData, address);
        address += 2;
        byte iter = levelData[address++];
        nameTexts[side] = decodeString(psc, iter);
        // each byte holds the colour of the first set in its high nibble and of the second set in its low nibble
        int row = 0 + 11 * number + 6;
        int packed = layoutData[row++] & 0xff;
        int ind1 = packed >> 4, age1 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int ind2 = packed >> 4, age2 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int ind3 = packed >> 4, age3 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int mood1 = packed >> 4, rel1 = packed & 0xf;
        if (side == 0) {
            lastMoveA = layoutData[row++];
            GameState.active2.setLastMove(lastMoveA);
        } else {
            lastMoveB = layoutData[row++];
            GameState.activeAi.setLastMove(lastMoveB);
        }
        if (parm == 0) {
            flagBuffer[side] = (byte) ind1;
            SpriteSheet.buildPalette(side, 19, ind1, ind2, ind3, 19, 19, false, maxHint == 1, mood1, 0);
        } else {
            flagBuffer[side] = (byte) age1;
            SpriteSheet.buildPalette(side, 19, age1, age2, age3, 19, 19, false, maxHint == 1, rel1, 0);
        }
        // Only side 1 stores both first colours in paletteIndex.
        if (side == 1) {
            paletteIndex[0] = (byte) ind1;
            paletteIndex[1] = (byte) age1;
        }

        // The row must be loaded first, because the loop below reads byte 9 of each unit and
        // overwrites it.
        loadCellRow(side, number);

        // palettes already built for this side, so units with equal looks share one
        int countRecs = 0;
        byte[][] historyRecords = new byte[22][4];
        for (int i = 0; i < 11; i++) {
            int count = side * 294 + i * 14;
            // Byte 9 packs the view in bits 2–3, width minus 12 in bits 6–7 and height minus 15 in
            // bits 4–5. Example: 0x94 gives view 1, width 14, height 16; view 2 sets the height
            // equal to the width.
            int photo2 = cellData[count + 9] & 0xff;
            byte view = (byte) (photo2 >> 2 & 3);
            byte width = (byte) ((photo2 >> 6 & 3) + 12);
            byte heightShift = (byte) ((photo2 >> 4 & 3) + 15);
            if (view == 2) heightShift = width;
            int mobile = 0;
            // The flags are checked in priority order, so 0x20 wins over 0x10, 2 and 4; with no
            // flag set, a zero byte 0 gives 1.
            if ((cellData[count + 6] & 0x20) != 0) mobile = 5;
            else if ((cellData[count + 6] & 0x10) != 0) mobile = 4;
            else if ((cellData[count + 6] & 2) != 0) mobile = 3;
            else if ((cellData[count + 6] & 4) != 0) mobile = 2;
            else if (cellData[count + 0] == 0) mobile = 1;
            if (i == 0) {
                int paletteInstr = 6;
                if (6 == (parm == 0 ? ind1 : age1)) paletteInstr = 6;
                SpriteSheet.buildPalette(2 + side, paletteInstr, paletteInstr, paletteInstr, paletteInstr, width, heightShift, view == 1, maxHint == 1, mood1, mobile);
            }
            boolean useRecord = false;
            // A match replaces byte 9 with the slot number of an existing palette, so after this
            // loop the look bits are gone from cellData.
            for (int j = 1; j < countRecs; j++)
                if (historyRecords[j][0] == heightShift && historyRecords[j][1] == width && historyRecords[j][2] == mobile
                        && historyRecords[j][3] == view) {
                    useRecord = true;
                    cellData[count + 9] = (byte) (6 + 22 * side + j);
                    break;
                }
            if (!useRecord) {
                historyRecords[countRecs][0] = heightShift;
                historyRecords[countRecs][1] = width;
                historyRecords[countRecs][2] = (byte) mobile;
                historyRecords[countRecs][3] = view;
                boolean inversion = maxHint == 1;
                if (parm == 0)
                    SpriteSheet.buildPalette(6 + 22 * side + countRecs, 19, ind1, ind2, ind3, width, heightShift, view == 1, inversion, mood1, mobile);
                else
                    SpriteSheet.buildPalette(6 + 22 * side + countRecs, 19, age1, age2, age3, width, heightShift, view == 1, inversion, rel1, mobile);
                // Slots start at 6 for side 0 and 28 for side 1, one per distinct look.
                cellData[count + 9] = (byte) (6 + 22 * side + countRecs);
                countRecs++;
            }
        }
    }
}
