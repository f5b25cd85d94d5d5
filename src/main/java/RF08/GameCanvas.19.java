/*
 * Keeps one game's state in static fields and moves it between memory and the device record store.
 * There are two saves. One is a per-game record that packSaveData and unpackSaveData lay out in
 * saveBuffer through persistToStore, with a layout that depends on gameMode. The other is the
 * "game_sav" record of settings and history that packGameState and unpackGameState lay out in
 * saveData through saveOrLoadGame. allocateBoard sizes board and then fillBoardPattern or
 * fillSquareBoard writes a round number into each pairing cell. The locate, count and sort methods
 * then read board for round countdown or countdown + 1 and update blankSlots, cardState and order.
 * Every member is static, so all methods share one state, and gameMode, slotCount and sizeIndex
 * must be set before any of them run.
 */
package RF08;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    static int counter;
    private static int menuState2 = 101;
    public static boolean isLocked;
    public static String statusText;
    private static int difficulty3 = 1;
    private static int lastDifficulty = 1;
    /**
     * Index 0 is the current slot, which a load sets from cursor; index 1 is the slot paired with
     * it, which the locate methods fill in.
     */
    private static int[] blankSlots = new int[2];
    private static int cursorPos = 0;
    private static int mapIndex = 2;
    public static int boardColumns = 5;
    public static int boardRows = 5;
    public static boolean paused2 = false;
    static int difficulty2 = 3;
    static int hintLevel = 2;
    static int speedLevel = 3;
    static int ammoSetting = 4;
    public static boolean musicOn2 = true;
    private static boolean optionOne = true;
    private static boolean enableCheat = true;
    public static int scoreRed;
    public static int originY;
    public static int boxWidth;
    public static int boxHeight;
    public static int bestScore;
    public static int bonusCount;
    public static int streak;
    public static int bottomLeftX;
    public static int bottomY;
    public static int bottomWidth;
    public static int blinkCounter;
    public static int sliderX = 0;
    public static int initialTime = 10;
    public static int sliderY = 284;
    public static int currentForm;
    public static int lastIndex;
    private static Random random = new Random();
    public static int aiDelay;
    public static int activeDifficulty = 1;
    /**
     * Indexed by difficulty3 during a load; each entry is multiplied by 60 * 1000, so it is read
     * as minutes.
     */
    private static byte[] timeTable;
    /**
     * Milliseconds; the default 300000 is 5 * 60 * 1000.
     */
    private static int autoSaveInterval = 300000;
    /**
     * One 8-byte row per slot. Byte 1 collects points in the count methods, the tally bytes are
     * indexed by 5 - score and 1 + score, and the sort reads a short from offset 5 through
     * readShort as the tie-break.
     */
    private static byte[][] cardState = new byte[58][8];
    private static short[] moveList = new short[32];
    private static short[] cellMap2 = new short[16];
    private static short[] itemIds = new short[58];
    private static byte[] nameBytes = new byte[10];
    private static short[] extraA = new short[21];
    private static short[] colCounts = new short[21];
    private static short[] averageLevels = new short[11];
    private static int countdown = 0;
    private static int cursor = 0;
    /**
     * Four entries per matching board cell; the locate methods fill only the first two, row and
     * column.
     */
    private static short[] candidates = new short[112];
    private static int candidateCount = 0;
    private static byte lastResult = 0;
    private static boolean flagA;
    private static int slotCount = 0;
    private static int boardType = 0;
    private static int sizeIndex;
    private static int gameMode;
    private static boolean flagB;
    public static int savedScoreA;
    public static int savedScoreB;
    /**
     * Indexed by sizeIndex to give the side length of the mode 5 board, so sizeIndex 4 gives an 18
     * x 18 board.
     */
    private static final int[] sizeTable = new int[]{20, 20, 20, 20, 18};
    public static boolean flipView = true;
    static RecordStore lockStore = null;
    private static byte[] saveBuffer;
    private static boolean exitFlag;
    private static byte[][] board;
    private static byte[] order;
    private static int orderIndex = 0;
    public static int extraState = 0;
    /**
     * 680 bytes laid out as follows: 624 backup bytes; savedIndex at 624; choiceData at 625 to
     * 654; extraState at 655; three flags at 656 to 658; seven settings at 659 to 665; fourteen
     * attack counters at 666 to 679, which ends exactly at the array length.
     */
    private static byte[] saveData = new byte[680];
    private static byte[] boardBackup = new byte[680];
    private static int savedIndex = 0;
    /**
     * Ten history slots of three bytes each, written by recordHistory.
     */
    private static byte[] choiceData = new byte[30];
    /**
     * Each counter is stored as a single byte, so after a reload only values from -128 to 127 come
     * back unchanged.
     */
    private static int[] attackCounters = new int[14];

    /**
     * Returns false only for modes 0 and 2.
     */
    private static boolean isPlayable(int mode) {
        if (mode != 0 && mode != 2) {
            return true;
        }
        return false;
    }

    /**
     * With count 32 the layout fills exactly 490 bytes: 3 + 256 + 64 + 2 + 64 + 5 + 10 + 32 + 32 +
     * 22. With count 58 it fills 750 bytes, plus the 16 cellMap2 bytes when gameMode is above 5,
     * giving 766. These totals match the buffer sizes that persistToStore allocates.
     */
    private static void packSaveData() {
        int count = gameMode >= 5 ? 58 : 32;
        saveBuffer[0] = (byte) countdown;
        saveBuffer[1] = (byte) cursor;
        saveBuffer[2] = (byte) slotCount;
        for (int i = 0; i < count; i++) {
            System.arraycopy(cardState[i], 0, saveBuffer, 3 + i * 8, 8);
        }
        int pos = 3 + count * 8;
        for (int i = 0; i < 32; i++) {
            // Shorts are written low byte first, so 0x0123 is stored as 0x23 followed by 0x01.
            saveBuffer[pos + i * 2] = (byte) (moveList[i] & 0xff);
            saveBuffer[pos + i * 2 + 1] = (byte) ((moveList[i] & 0xff00) >> 8);
        }
        pos += 64;
        // These single-byte fields keep only their low 8 bits.
        saveBuffer[pos++] = (byte) difficulty3;
        saveBuffer[pos++] = (byte) aiDelay;
        for (int i = 0; i < count; i++) {
            saveBuffer[pos + i * 2] = (byte) (itemIds[i] & 0xff);
            saveBuffer[pos + i * 2 + 1] = (byte) ((itemIds[i] & 0xff00) >> 8);
        }
        int idx = pos + (count << 1);
        saveBuffer[idx++] = (byte) (flagA ? 1 : 0);
        saveBuffer[idx++] = lastResult;
        saveBuffer[idx++] = (byte) (flagB ? 1 : 0);
        saveBuffer[idx++] = (byte) savedScoreA;
        saveBuffer[idx++] = (byte) savedScoreB;
        for (int i = 0; i < 10; i++) {
            saveBuffer[idx + i] = nameBytes[i];
        }
        idx += 10;
        // Only the first 16 of the 21 entries in extraA and colCounts are saved.
        for (int i = 0; i < 16; i++) {
            saveBuffer[idx + 2 * i] = (byte) (extraA[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((extraA[i] & 0xff00) >> 8);
        }
        idx += 32;
        for (int i = 0; i < 16; i++) {
            saveBuffer[idx + 2 * i] = (byte) (colCounts[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((colCounts[i] & 0xff00) >> 8);
        }
        idx += 32;
        for (int i = 0; i < 11; i++) {
            saveBuffer[idx + 2 * i] = (byte) (averageLevels[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((averageLevels[i] & 0xff00) >> 8);
        }
        idx += 22;
        // Mode 5 uses the 766-byte buffer without writing these 16 bytes, so they stay zero.
        if (gameMode > 5) {
            for (int i = 0; i < 16; i++) {
                saveBuffer[idx + i] = (byte) cellMap2[i];
            }
        }
    }

    /**
     * Must run with the same gameMode that was in force when the record was packed, because count
     * and the field offsets depend on it. Single bytes are read back signed, so a stored 200
     * returns as -56.
     */
    private static void unpackSaveData() {
        countdown = saveBuffer[0];
        // The saved cursor also becomes the current slot that the locate and sort methods look
        // for.
        blankSlots[0] = cursor = saveBuffer[1];
        slotCount = saveBuffer[2];
        int count = gameMode >= 5 ? 58 : 32;
        for (int i = 0; i < count; i++) {
            System.arraycopy(saveBuffer, 3 + i * 8, cardState[i], 0, 8);
        }
        int pos = 3 + count * 8;
        for (int i = 0; i < 32; i++) {
            moveList[i] = (short) (saveBuffer[pos + i * 2] & 0xff);
            // The mask removes the sign extension of the shifted byte; for example, bytes 0x23 and
            // 0x01 rebuild 0x0123.
            moveList[i] |= (short) (saveBuffer[pos + i * 2 + 1] << 8 & 0xff00);
        }
        pos += 64;
        difficulty3 = saveBuffer[pos++];
        // timeTable must already be set and difficulty3 must be a valid index into it; an entry of
        // 5 gives 300000 ms.
        autoSaveInterval = timeTable[difficulty3] * 60 * 1000;
        aiDelay = saveBuffer[pos++];
        for (int i = 0; i < count; i++) {
            itemIds[i] = (short) (saveBuffer[pos + i * 2] & 0xff);
            itemIds[i] |= (short) (saveBuffer[pos + i * 2 + 1] << 8 & 0xff00);
        }
        int idx = pos + (count << 1);
        flagA = saveBuffer[idx++] == 1;
        lastResult = saveBuffer[idx++];
        flagB = saveBuffer[idx++] == 1;
        savedScoreA = saveBuffer[idx++];
        savedScoreB = saveBuffer[idx++];
        for (int i = 0; i < 10; i++) {
            nameBytes[i] = saveBuffer[idx + i];
        }
        idx += 10;
        for (int i = 0; i < 16; i++) {
            extraA[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            extraA[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 32;
        for (int i = 0; i < 16; i++) {
            colCounts[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            colCounts[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 32;
        for (int i = 0; i < 11; i++) {
            averageLevels[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            averageLevels[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 22;
        if (gameMode > 5) {
            for (int i = 0; i < 16; i++) {
                cellMap2[i] = (short) saveBuffer[idx + i];
            }
        }
        // board is not part of the record, so for modes above 3 it is rebuilt from the restored
        // slotCount and sizeIndex.
        if (gameMode > 3) {
            allocateBoard();
            if (gameMode == 5) {
                fillSquareBoard();
            } else {
                fillBoardPattern();
            }
        }
        // Every load resets these to 5, 5 and 2.
        boardColumns = 5;
        boardRows = 5;
        mapIndex = 2;
    }

    /**
     * Opens the store called name, creating it if needed. A write packs the state and then
     * replaces record 1, or adds it as the first record when the store is empty. A read restores
     * state and sets exitFlag only when a record exists. Any exception is printed and otherwise
     * ignored, so the caller gets no result to check.
     */
    private static void persistToStore(boolean write, String name) {
        try {
            if (gameMode <= 3) {
                saveBuffer = new byte[490];
            } else if (gameMode < 5) {
                saveBuffer = new byte[490];
            } else {
                saveBuffer = new byte[766];
            }
            lockStore = RecordStore.openRecordStore(name, true);
            if (write) {
                if (lockStore.getNumRecords() > 0) {
                    packSaveData();
                    lockStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    packSaveData();
                    lockStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (lockStore.getNumRecords() > 0) {
                lockStore.getRecord(1, saveBuffer, 0);
                unpackSaveData();
                exitFlag = true;
            }
            lockStore.closeRecordStore();
            // The buffer exists only for the length of one call.
            saveBuffer = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must run before the fill and sort methods, which write into board and order. For example,
     * slotCount 16 outside mode 5 gives an 8 x 8 board, and modes 6 and above always get 8 x 8.
     */
    private static void allocateBoard() {
        if (gameMode == 5) {
            board = new byte[sizeTable[sizeIndex]][sizeTable[sizeIndex]];
        } else {
            board = new byte[gameMode >= 6 ? 8 : slotCount >> 1][gameMode >= 6 ? 8 : slotCount >> 1];
        }
        order = new byte[slotCount];
    }

    /**
     * Resets only the first slotCount rows of cardState, together with the round counter.
     */
    private static void clearCellStats() {
        countdown = 0;
        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < 8; j++) {
                cardState[i][j] = 0;
            }
        }
    }

    /**
     * A value of -1 in itemIds marks a slot that has no item.
     */
    private static void clearLevelData() {
        for (int i = 0; i < slotCount; i++) {
            itemIds[i] = -1;
        }
    }

    // Fills board[i][j] with the round in which slots i and j are paired; the mirrored half holds the return rounds.
    private static void fillBoardPattern() {
        // The side length comes from boardType here, but allocateBoard sizes board from gameMode
        // and slotCount, so board must be at least this large.
        int size = boardType == 4 ? 8 : slotCount >> 1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                board[i][j] = 0;
            }
        }
        // Row 0 seeds pairing (0, r) in round r; when boardType is 4, the return pairing gets
        // round r + size - 1.
        for (byte row = 1; row < size; row = (byte) (row + 1)) {
            board[0][row] = row;
            if (boardType == 4) {
                board[row][0] = (byte) (row + size - 1);
            }
        }
        // Each cell starts one round after the cell above it, wraps by subtracting size - 1, and
        // moves up while slot row already plays that round against a lower slot. For example, with
        // size 4 this gives (0,1)=1, (0,2)=2, (0,3)=3, (1,2)=3, (1,3)=2, (2,3)=1, so each round
        // pairs all four slots.
        for (byte row = 1; row < size - 1; row = (byte) (row + 1)) {
            for (int col = row + 1; col < size; col++) {
                byte value = (byte) (board[row - 1][col] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (value > size - 1) {
                        value = (byte) (value - (size - 1));
                    }
                    int conflict = 0;
                    for (int k = 0; k < row; k++) {
                        if (board[k][row] == value) {
                            conflict = 1;
                            value = (byte) (value + 1);
                            break;
                        }
                    }
                    if (conflict == 0) {
                        placed = 1;
                    }
                }
                board[row][col] = value;
                if (boardType == 4) {
                    // With size 4, round 2 becomes return round 5.
                    board[col][row] = (byte) (value + size - 1);
                }
            }
        }
    }

    /**
     * Uses the same round assignment as fillBoardPattern, sized by sizeTable[sizeIndex] and always
     * mirrored. For example, size 20 gives rounds 1 to 19 above the diagonal and rounds 20 to 38
     * below it.
     */
    private static void fillSquareBoard() {
        int size = sizeTable[sizeIndex];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                board[i][j] = 0;
            }
        }
        for (byte row = 1; row < size; row = (byte) (row + 1)) {
            board[0][row] = row;
            board[row][0] = (byte) (row + size - 1);
        }
        for (byte row = 1; row < size - 1; row = (byte) (row + 1)) {
            for (int col = row + 1; col < size; col++) {
                byte value = (byte) (board[row - 1][col] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (value > size - 1) {
                        value = (byte) (value - (size - 1));
                    }
                    int conflict = 0;
                    for (int k = 0; k < row; k++) {
                        if (board[k][row] == value) {
                            conflict = 1;
                            value = (byte) (value + 1);
                            break;
                        }
                    }
                    if (conflict == 0) {
                        placed = 1;
                    }
                }
                board[row][col] = value;
                board[col][row] = (byte) (value + size - 1);
            }
        }
    }

    /**
     * Finds every cell set to the next round, countdown + 1. A cell that contains the current slot
     * puts the other slot into blankSlots[1], and flipView is true when the current slot is the
     * row. That opponent's item id is then passed to loadUnit.
     */
    private static void locateCursor() {
        for (int i = 0; i < slotCount * 2; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        for (int side = 0; side < 2; side++) {
            for (int row = 0; row < slotCount >> 1; row++) {
                for (int col = 0; col < slotCount >> 1; col++) {
                    if (board[row][col] == countdown + 1) {
                        // On side 1 the same board cells are recorded again with 16 added to both
                        // indices.
                        candidates[4 * found] = (short) (side == 0 ? row : row + 16);
                        candidates[4 * found + 1] = (short) (side == 0 ? col : col + 16);
                        if (candidates[found * 4] == blankSlots[0]) {
                            blankSlots[1] = candidates[found * 4 + 1];
                            flipView = true;
                        } else if (candidates[found * 4 + 1] == blankSlots[0]) {
                            blankSlots[1] = candidates[found * 4];
                            flipView = false;
                        }
                        found++;
                    }
                }
            }
        }
        loadUnit(1, itemIds[blankSlots[1]], 0);
    }

    /**
     * Scans the whole square board. blankSlots[1] starts at -1, so loadUnit is called only when a
     * pairing for the current slot is found in the next round.
     */
    private static void locateCursorSquare() {
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        blankSlots[1] = -1;
        for (int row = 0; row < sizeTable[sizeIndex]; row++) {
            for (int col = 0; col < sizeTable[sizeIndex]; col++) {
                if (board[row][col] == countdown + 1) {
                    candidates[4 * found] = (short) row;
                    candidates[4 * found + 1] = (short) col;
                    if (candidates[found * 4] == blankSlots[0]) {
                        blankSlots[1] = candidates[found * 4 + 1];
                        flipView = true;
                    } else if (candidates[found * 4 + 1] == blankSlots[0]) {
                        blankSlots[1] = candidates[found * 4];
                        flipView = false;
                    }
                    found++;
                }
            }
        }
        if (blankSlots[1] > -1) {
            loadUnit(1, itemIds[blankSlots[1]], 0);
        }
    }

    /**
     * Scores every pairing in the current round, countdown. The tally index 5 - score goes to the
     * row slot and 1 + score to the column slot, so scores 3 and 1 mirror each other. Score 3
     * gives the row 3 points, score 2 gives each side 1 point, and any other score gives the
     * column 3 points. For example, score 1 adds 1 to row[4], 1 to col[2] and 3 points to col[1].
     */
    private static void countCellStats() {
        candidateCount = 0;
        int half = slotCount >> 1;
        for (int side = 0; side < 2; side++) {
            // Side 1 covers slots 16 and up, using the same half x half block of board.
            int base = side == 0 ? 0 : 16;
            for (int row = 0; row < half; row++) {
                for (int col = 0; col < half; col++) {
                    if (board[row][col] == countdown) {
                        byte score = scoreMove(row + base, col + base);
                        cardState[row + base][5 - score]++;
                        cardState[col + base][1 + score]++;
                        if (score == 3) {
                            cardState[row + base][1] += 3;
                        } else if (score == 2) {
                            cardState[row + base][1]++;
                            cardState[col + base][1]++;
                        } else {
                            cardState[col + base][1] += 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same scoring as countCellStats, over the full square with no offset. Cells below
     * the diagonal hold return rounds, so they match only once countdown passes size - 1.
     */
    private static void countCellStatsSquare() {
        candidateCount = 0;
        int size = sizeTable[sizeIndex];
        int offset = 0;
        for (int row = 0; row < sizeTable[sizeIndex]; row++) {
            for (int col = 0; col < sizeTable[sizeIndex]; col++) {
                if (board[row][col] == countdown) {
                    byte score = scoreMove(row + offset, col + offset);
                    cardState[row + offset][5 - score]++;
                    cardState[col + offset][1 + score]++;
                    if (score == 3) {
                        cardState[row + offset][1] += 3;
                    } else if (score == 2) {
                        cardState[row + offset][1]++;
                        cardState[col + offset][1]++;
                    } else {
                        cardState[col + offset][1] += 3;
                    }
                }
            }
        }
    }

    /**
     * Sorts by points in descending order and breaks ties by the short at offset 5. Each side is
     * sorted only within its own range, so with slotCount 32 the ranges are 0 to 15 and 16 to 31.
     * Afterwards orderIndex is the position of the current slot in order.
     */
    private static void sortCellOrder() {
        int half = slotCount >> 1;
        byte[] weights = new byte[slotCount];
        short[] scores = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            order[i] = (byte) i;
            weights[i] = cardState[i][1];
            scores[i] = readShort(cardState[i], 5);
        }
        for (int side = 0; side < 2; side++) {
            for (int i = side == 0 ? 0 : 16; i < half + (side == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half + (side == 0 ? 0 : 16); j++) {
                    // Weights and scores are swapped together with order so that they stay aligned
                    // by position. For example, weights [3, 6] become order [1, 0], which moves
                    // slot 0 to position 1.
                    if (weights[i] < weights[j] || weights[i] == weights[j] && scores[i] < scores[j]) {
                        byte tmpWeight = weights[i];
                        weights[i] = weights[j];
                        weights[j] = (byte) tmpWeight;
                        byte tmpOrder = order[i];
                        order[i] = order[j];
                        order[j] = (byte) tmpOrder;
                        short tmpScore = scores[i];
                        scores[i] = scores[j];
                        scores[j] = (short) tmpScore;
                    }
                }
            }
        }
        for (int i = 0; i < slotCount; i++) {
            if (order[i] == blankSlots[0]) {
                orderIndex = i;
            }
        }
    }

    /**
     * Sorts only positions 0 to size - 1, so slotCount must be at least sizeTable[sizeIndex].
     */
    private static void sortCellOrderSquare() {
        int size = sizeTable[sizeIndex];
        byte[] weights = new byte[slotCount];
        short[] scores = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            order[i] = (byte) i;
            weights[i] = cardState[i][1];
            scores[i] = readShort(cardState[i], 5);
        }
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (weights[i] < weights[j] || weights[i] == weights[j] && scores[i] < scores[j]) {
                    byte tmpWeight = weights[i];
                    weights[i] = weights[j];
                    weights[j] = (byte) tmpWeight;
                    byte tmpOrder = order[i];
                    order[i] = order[j];
                    order[j] = (byte) tmpOrder;
                    short tmpScore = scores[i];
                    scores[i] = scores[j];
                    scores[j] = (short) tmpScore;
                }
            }
        }
        for (int i = 0; i < slotCount; i++) {
            if (order[i] == blankSlots[0]) {
                orderIndex = i;
            }
        }
    }

    /**
     * When menuState2 is 120, the first 656 bytes keep whatever was last loaded or packed. When
     * paused2 is set, only the three flags are written and the later settings bytes are left
     * unchanged.
     */
    private static void packGameState() {
        int unused = 0;
        int choiceLength = 30;
        if (menuState2 != 120) {
            for (int i = 0; i < 624; i++) {
                saveData[i] = boardBackup[i];
            }
            saveData[624] = (byte) savedIndex;
            System.arraycopy(choiceData, 0, saveData, 625, choiceLength);
            saveData[625 + choiceLength] = (byte) extraState;
        }
        int k = 0;
        // The pre-increment puts the first flag at 656, just after extraState at 655.
        saveData[625 + choiceLength + ++k] = (byte) (musicOn2 ? 1 : 0);
        saveData[625 + choiceLength + ++k] = (byte) (optionOne ? 1 : 0);
        saveData[625 + choiceLength + ++k] = (byte) (enableCheat ? 1 : 0);
        if (paused2) {
            return;
        }
        saveData[625 + choiceLength + ++k] = (byte) aiDelay;
        saveData[625 + choiceLength + ++k] = (byte) difficulty3;
        saveData[625 + choiceLength + ++k] = (byte) speedLevel;
        saveData[625 + choiceLength + ++k] = (byte) difficulty2;
        saveData[625 + choiceLength + ++k] = (byte) hintLevel;
        saveData[625 + choiceLength + ++k] = (byte) ammoSetting;
        saveData[625 + choiceLength + ++k] = (byte) cursorPos;
        int start = 625 + choiceLength + k + 1;
        for (int j = 0; j < 14; j++) {
            saveData[start + j] = (byte) attackCounters[j];
        }
    }

    /**
     * Always restores the first 656 bytes, including the backup and history. While paused2 is set,
     * the settings stay as they are in memory.
     */
    private static void unpackGameState() {
        int unused = 0;
        for (int i = 0; i < 624; i++) {
            boardBackup[i] = saveData[i];
        }
        int choiceLength = 30;
        savedIndex = saveData[624];
        System.arraycopy(saveData, 625, choiceData, 0, choiceLength);
        extraState = saveData[625 + choiceLength];
        int k = 0;
        musicOn2 = saveData[625 + choiceLength + ++k] == 1;
        optionOne = saveData[625 + choiceLength + ++k] == 1;
        enableCheat = saveData[625 + choiceLength + ++k] == 1;
        if (paused2) {
            return;
        }
        aiDelay = saveData[625 + choiceLength + ++k];
        difficulty3 = saveData[625 + choiceLength + ++k];
        speedLevel = saveData[625 + choiceLength + ++k];
        difficulty2 = saveData[625 + choiceLength + ++k];
        hintLevel = saveData[625 + choiceLength + ++k];
        ammoSetting = saveData[625 + choiceLength + ++k];
        cursorPos = saveData[625 + choiceLength + ++k];
        int start = 625 + choiceLength + k + 1;
        for (int j = 0; j < 14; j++) {
            attackCounters[j] = saveData[start + j];
        }
        // The active copies of the difficulty values follow the loaded settings only when the full
        // record has been read.
        activeDifficulty = aiDelay;
        lastDifficulty = difficulty3;
    }

    /**
     * setRecord needs record 1 to exist, and the library throws when it does not. A load on an
     * empty store creates that record from the current in-memory state, which is what lets later
     * saves succeed. All exceptions are dropped without any output.
     */
    public static void saveOrLoadGame(boolean save) {
        try {
            if (save) {
                lockStore = RecordStore.openRecordStore("game_sav", true);
                packGameState();
                lockStore.setRecord(1, saveData, 0, saveData.length);
            } else {
                lockStore = RecordStore.openRecordStore("game_sav", true);
                if (lockStore.getNumRecords() > 0) {
                    lockStore.getRecord(1, saveData, 0);
                    unpackGameState();
                } else {
                    packGameState();
                    lockStore.addRecord(saveData, 0, saveData.length);
                }
            }
            lockStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Maps gameMode to a history slot: mode 0 and mode 1 both map to 0, modes 2 to 4 map to 1 to
     * 3, mode 5 maps to 4 + sizeIndex, and mode 6 maps to 9. It then stores a marker and the
     * current slot's item id low byte first, and saves at once.
     */
    private static void recordHistory() {
        int slot = 0;
        switch (gameMode) {
            case 0:
                slot = gameMode;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                slot = gameMode - 1;
                break;
            case 5:
                slot = gameMode - 1 + sizeIndex;
                break;
            case 6:
            case 7:
                slot = gameMode - 1 + 4;
                break;
            default:
                break;
        }
        // The value 1 in the first byte marks this history slot as filled.
        choiceData[slot * 3] = 1;
        choiceData[slot * 3 + 1] = (byte) (itemIds[blankSlots[0]] & 0xff);
        choiceData[slot * 3 + 2] = (byte) ((itemIds[blankSlots[0]] & 0xff00) >> 8);
        savedIndex = slot;
        saveOrLoadGame(true);
    }
}
