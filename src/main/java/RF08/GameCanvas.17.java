/*
 * Runs a two-stage card tournament on a Canvas, with all state held in static fields. setupDeal
 * fills the slot table itemIds with cards taken from mapData or deckOrder and places cursor on one
 * slot. For each round number in countdown, buildMoveList2 or buildHints writes that round's slot
 * pairs into candidates and records in blankSlots[1] the slot paired with blankSlots[0]. The
 * seeding rounds rank each group by cardState and copy the top two into cellMap2 or moveList, and
 * later knockout rounds read their pairs from there. moveCard swaps or places cards between slots,
 * and resetState and clearCounters zero the shared tables before a new run.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runnable is declared, but every member shown is static and works on shared class-level state
 * rather than on this instance.
 */
public class GameCanvas extends Canvas implements Runnable {

    static int counter = 0;

    /**
     * Card source, indexed as [row][column], with -1 for an empty entry; the deal code reads rows
     * 0 to 3 only.
     */
    public static short[][] mapData;

    public static byte difficulty = 0;
    private static int selectedRow;
    /**
     * Used with selectedRow to pick the mapData card whose slot becomes blankSlots[0] and cursor.
     */
    private static int cursorIndex = 0;
    /**
     * colStart and colEnd bound the mapData columns that the random deal draws from; the band
     * width is colEnd - colStart + 1.
     */
    private static int colStart = 0;
    private static int colEnd;

    private static Image backgroundImage;
    private static Image backImage;

    private static int highlightIndex;

    /**
     * Entry 0 is the slot followed through the rounds, set along with cursor when dealing; entry 1
     * receives whichever slot the current round pairs with it.
     */
    private static int[] blankSlots = new int[2];

    public static String statusText;

    static int speedLevel = 3;
    static int ammoSetting = 4;
    static int animStep = 0;
    static int animFrames = 0;

    static int bossPhase = 0;
    static byte[] levelData;
    /**
     * Per-card record: byte 0 is copied from levelData, byte 1 is the primary ranking key, and
     * bytes 5 onward hold the short read by readShort as the tiebreak. Rows are slots during the
     * first stage and qualifier positions 0 to 15 after seeding.
     */
    private static byte[][] cardState = new byte[58][8];
    /**
     * Two halves of 16 entries, chosen by bufferIndex % 2, holding consecutive slot pairs for the
     * knockout rounds; -1 marks an unused entry.
     */
    private static short[] moveList = new short[16 * 2];

    private static byte[] auxTableB;
    /**
     * The 16 qualifier slots, taken two per group, with the last pair fixed to slots 56 and 57.
     */
    private static short[] cellMap2 = new short[16];
    /**
     * Slot-to-card table, with -1 for an empty slot; the 56-card deal replaces it with a 58-entry
     * array.
     */
    private static short[] itemIds = new short[58];
    private static byte[] nameBytes = new byte[10];
    private static short[] extraA = new short[20 + 1];
    private static short[] colCounts = new short[20 + 1];

    private static short[] averageLevels = new short[10 + 1];

    private static int countdown = 0;
    private static int cursor = 0;

    /**
     * Pair list with a stride of 4: entry n keeps its two slots at [4n] and [4n+1], and the other
     * two cells stay unused; -1 means empty.
     */
    private static short[] candidates = new short[7 * (6 + 2) * 2];
    private static int candidateCount = 0;
    /**
     * Set to true by the seeding rounds when cursor's slot finishes outside the top two of its
     * group.
     */
    private static boolean flagA = false;

    private static int slotCount = 0;

    private static boolean showSelection = false;

    private static int emptySlots = 0;

    private static int bufferIndex = 0;
    private static int gameMode = 0;
    private static boolean flagB = false;

    /**
     * Set whenever blankSlots[0] is found in a pair: it shows whether that slot was the first or
     * second member, inverted by flagB in some branches.
     */
    public static boolean flipView = true;

    private static byte[][] board;

    /**
     * Writes the pairs for round countdown of a 32-slot layout, then stops as soon as it has set
     * blankSlots[1].
     */
    private static void buildMoveList2() {
        candidateCount = 0;

        for (int i = 0; i < 64; i++) {
            candidates[i] = -1;
        }

        // Rounds 0 to 2 form a round robin inside each group of four. For a group at base b: round
        // 0 gives (b,b+1),(b+2,b+3); round 1 gives (b,b+2),(b+1,b+3); round 2 gives
        // (b,b+3),(b+1,b+2). These three rounds cover all six pairs of the group.
        if (countdown < 3) {

            for (int i = 0; i < (slotCount >> 2); i++) {
                candidates[candidateCount * 4] = (short) (i * 4);
                candidates[candidateCount * 4 + 1] = (short) (i * 4 + countdown + 1);
                candidateCount++;
                candidates[candidateCount * 4] = (short) (i * 4 + (4 - countdown) / 2);
                candidates[candidateCount * 4 + 1] = (short) (i * 4 + 4 - 1 - (countdown / 2));
                candidateCount++;
            }

            // There are slotCount >> 1 entries in total, two for each group; the first one that
            // holds blankSlots[0] decides the opponent and ends the method.
            for (int i = 0; i < (slotCount >> 1); i++) {
                if (candidates[i << 2] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2) + 1];
                    flipView = !flagB;
                    return;
                }

                if (candidates[(i << 2) + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2)];
                    flipView = flagB;
                    return;
                }
            }

        } else if (countdown < 3 + 4) {

            // Rounds 3 to 6 are knockout rounds with 8, 4, 2 and 1 pairs (2^(6 - countdown)). They
            // read consecutive pairs from moveList starting at the offset that auxTableB gives for
            // the round, and they keep scanning after a match.
            for (int i = 0; i < power(2, 6 - countdown); i++) {
                candidates[candidateCount * 4] = moveList[auxTableB[countdown - 3] + i * 2];
                candidates[candidateCount * 4 + 1] = moveList[auxTableB[countdown - 3] + i * 2 + 1];

                if (candidates[candidateCount * 4] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4 + 1];
                    flipView = !flagB;
                } else if (candidates[candidateCount * 4 + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4];
                    flipView = flagB;
                }

                candidateCount++;
            }
        }
    }

    /**
     * Builds the pairs for round countdown of the 58-slot tournament: rounds 0 to 13 are the group
     * stage, 14 is seeding, 15 to 17 are groups of four, 18 is seeding again, and 19 to 21 are
     * knockout rounds.
     */
    private static void buildHints() {
        int i;
        int j;
        int k;

        candidateCount = 0;

        for (i = 0; i < slotCount * 2; i++) {
            candidates[i] = -1;
        }

        // Group-stage rounds: every (i, j) with board[i][j] == countdown + 1 becomes the pair (i +
        // 8d, j + 8d) in each of the seven groups d. Each group has four entries, inc + 4d, and
        // inc moves forward once per pair.
        if (countdown < 14) {
            int depth;
            boolean cont;
            int inc = 0;

            for (i = 0; i < 8; i++) {
                for (j = 0; j < 8; j++) {
                    cont = true;
                    if (board[i][j] == countdown + 1) {
                        for (depth = 0; depth < 7; depth++) {
                            // Both slots filled, or inc already 3, uses entry inc of the group. If
                            // that entry already holds a complete pair, this pair alone moves to
                            // entry inc + 1, because right steps inc back afterwards.
                            if ((itemIds[i + depth * 8] != -1 && itemIds[j + depth * 8] != -1) || inc == 3) {
                                boolean right = false;

                                if (!(candidates[4 * (inc + depth * 4)] != -1 && candidates[4 * (inc + depth * 4) + 1] != -1)) {

                                } else {
                                    inc++;
                                    right = true;
                                }

                                candidates[4 * (inc + depth * 4)] = (short) (i + depth * 8);
                                candidates[4 * (inc + depth * 4) + 1] = (short) (j + depth * 8);

                                if (candidates[(inc + depth * 4) * 4] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(inc + depth * 4) * 4 + 1];
                                    flipView = true;
                                } else if (candidates[(inc + depth * 4) * 4 + 1] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(inc + depth * 4) * 4];
                                    flipView = false;
                                }

                                if (right) {
                                    inc--;
                                }
                            } else {
                                // A pair that meets an empty slot always goes to the group's last
                                // entry (3). Clearing cont then stops inc from moving forward for
                                // this (i, j).
                                candidates[4 * (3 + depth * 4)] = (short) (i + depth * 8);
                                candidates[4 * (3 + depth * 4) + 1] = (short) (j + depth * 8);

                                if (candidates[(3 + depth * 4) * 4] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(3 + depth * 4) * 4 + 1];
                                    flipView = true;
                                } else if (candidates[(3 + depth * 4) * 4 + 1] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(3 + depth * 4) * 4];
                                    flipView = false;
                                }

                                cont = false;
                            }
                        }
                        if (cont) {
                            inc++;
                        }
                    }
                }

            }

        } else if (countdown == 14) {

            for (i = 0; i < slotCount * 2; i++) {
                candidates[i] = -1;
            }

            for (i = 0; i < 6 + 1; i++) {
                byte[] fu = new byte[8];
                short[] re = new short[8];

                for (j = 0; j < 8; j++) {
                    fu[j] = cardState[i * 8 + j][1];
                    re[j] = readShort(cardState[i * 8 + j], 5);
                }

                byte[] lf = {0, 1, 2, 3, 4, 5, 6, 7};

                // Sort descending by byte 1, then by the short at offset 5
                for (j = 0; j < 8; j++) {
                    for (k = j + 1; k < 8; k++) {
                        if (fu[j] < fu[k] || (fu[j] == fu[k] && re[j] < re[k])) {
                            byte t = fu[j];
                            fu[j] = fu[k];
                            fu[k] = t;

                            byte u = lf[j];
                            lf[j] = lf[k];
                            lf[k] = u;

                            short s = re[j];
                            re[j] = re[k];
                            re[k] = s;
                        }
                    }
                }

                if (!(i * 8 <= cursor && cursor <= (i * 8 + 7))) {
                } else {
                    // When cursor's slot is tied with second place on both keys, it swaps with
                    // second place so that it qualifies ahead of an equal card.
                    if (lf[3] + i * 8 == cursor) {
                        if (fu[3] == fu[1] && re[3] == re[1]) {
                            byte t = lf[3];
                            lf[3] = lf[1];
                            lf[1] = t;
                        }
                    } else if (lf[2] + i * 8 == cursor) {
                        if (fu[2] == fu[1] && re[2] == re[1]) {
                            byte t = lf[2];
                            lf[2] = lf[1];
                            lf[1] = t;
                        }
                    }

                    // Only cursor's own group sets flagA; true means its slot did not get into the
                    // top two.
                    if (lf[0] + i * 8 == cursor || lf[1] + i * 8 == cursor) {
                        flagA = false;
                    } else {
                        flagA = true;
                    }
                }

                cellMap2[i * 2] = (short) (lf[0] + i * 8);
                cellMap2[i * 2 + 1] = (short) (lf[1] + i * 8);
            }

            // Groups 0 to 6 fill cellMap2 entries 0 to 13, and entries 14 and 15 take the two
            // extra slots 56 and 57.
            cellMap2[(6 + 1) * 2] = 8 * 7;
            cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;

            // Swaps entry 2i with entry 2i + 9 for i = 0 to 3, so pairs (0,9), (2,11), (4,13) and
            // (6,15) trade places. Each winner of groups 0 to 3 changes place with a runner-up of
            // groups 4 to 7.
            for (i = 0; i < 4; i++) {
                short sh = cellMap2[i * 2];
                cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                cellMap2[i * 2 + 8 + 1] = sh;
            }

            // From now on cardState rows are qualifier positions 0 to 15 rather than slots, so the
            // table is cleared and byte 0 is reloaded through cellMap2. An empty qualifier slot
            // gets -1.
            for (i = 0; i < cardState.length; i++) {
                for (j = 0; j < 8; j++) {
                    cardState[i][j] = 0;
                }
            }

            for (i = 0; i < moveList.length; i++) {
                moveList[i] = -1;
            }

            for (i = 0; i < 16; i++) {
                if (itemIds[cellMap2[i]] == -1) {
                    cardState[i][0] = -1;
                } else {
                    cardState[i][0] = levelData[itemIds[cellMap2[i]]];
                }
            }

        } else if (countdown > 14 && countdown < 14 + 4) {
            for (i = 0; i < 4; i++) {
                candidates[candidateCount * 4] = cellMap2[i * 4];
                candidates[candidateCount * 4 + 1] = cellMap2[i * 4 + (countdown - (14 + 1)) + 1];
                candidateCount++;
                candidates[candidateCount * 4] = cellMap2[i * 4 + (4 - (countdown - (14 + 1))) / 2];
                candidates[candidateCount * 4 + 1] = cellMap2[i * 4 + 4 - 1 - ((countdown - (14 + 1)) / 2)];
                candidateCount++;
            }

            for (i = 0; i < (4 << 1); i++) {
                if (candidates[i << 2] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2) + 1];
                    flipView = !flagB;
                    return;
                }

                if (candidates[(i << 2) + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2)];
                    flipView = flagB;
                    return;
                }
            }
        } else if (countdown == 14 + 4) {

            for (i = 0; i < 4; i++) {
                byte[] fu = new byte[4];
                short[] re = new short[4];

                for (j = 0; j < 4; j++) {
                    fu[j] = cardState[i * 4 + j][1];
                    re[j] = readShort(cardState[i * 4 + j], 5);
                }

                byte[] lf = {0, 1, 2, 3};

                for (j = 0; j < 4; j++) {
                    for (k = j + 1; k < 4; k++) {
                        if (fu[j] < fu[k] || (fu[j] == fu[k] && re[j] < re[k])) {
                            byte t = fu[j];
                            fu[j] = fu[k];
                            fu[k] = t;

                            byte u = lf[j];
                            lf[j] = lf[k];
                            lf[k] = u;

                            short s = re[j];
                            re[j] = re[k];
                            re[k] = s;
                        }
                    }
                }

                // This loop only finds out whether cursor belongs to group i. The tie swap and the
                // flagA update work as in the first seeding, but compare through cellMap2.
                for (j = 0; j < 4; j++) {
                    if (cellMap2[i * 4 + j] == cursor) {
                        if (cellMap2[lf[3] + i * 4] == cursor) {
                            if (fu[3] == fu[1] && re[3] == re[1]) {
                                byte t = lf[3];
                                lf[3] = lf[1];
                                lf[1] = t;
                            }
                        } else if (cellMap2[lf[2] + i * 4] == cursor) {
                            if (fu[2] == fu[1] && re[2] == re[1]) {
                                byte t = lf[2];
                                lf[2] = lf[1];
                                lf[1] = t;
                            }
                        }

                        if (cellMap2[lf[0] + i * 4] == cursor || cellMap2[lf[1] + i * 4] == cursor) {
                            flagA = false;
                        } else {
                            flagA = true;
                        }
                    }
                }

                moveList[(bufferIndex % 2) * 16 + i * 2] = cellMap2[lf[0] + i * 4];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 1] = cellMap2[lf[1] + i * 4];
            }

            // The half starts as [g0 1st, g0 2nd, g1 1st, g1 2nd, g2 1st, g2 2nd, g3 1st, g3 2nd].
            // Swapping entries 1↔4 and 3↔6 turns it into [g0 1st, g2 1st, g1 1st, g3 1st, g0 2nd,
            // g2 2nd, g1 2nd, g3 2nd].
            for (i = 0; i < 2; i++) {
                short sh = moveList[(bufferIndex % 2) * 16 + i * 2 + 1];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 1] = moveList[(bufferIndex % 2) * 16 + i * 2 + 4];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 4] = sh;
            }

        } else if (countdown < 14 + 8) {
            // Rounds 19 to 21 are knockout rounds with 4, 2 and 1 pairs (2^(21 - countdown)),
            // taken from moveList at the offset auxTableB gives for countdown - 18.
            for (i = 0; i < power(2, (14 + 7) - countdown); i++) {
                candidates[candidateCount * 4] = moveList[auxTableB[(countdown - (14 + 4))] + i * 2];
                candidates[candidateCount * 4 + 1] = moveList[auxTableB[(countdown - (14 + 4))] + i * 2 + 1];

                if (candidates[candidateCount * 4] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4 + 1];
                    flipView = !flagB;
                } else if (candidates[candidateCount * 4 + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4];
                    flipView = flagB;
                }

                candidateCount++;
            }
        }
    }

    /**
     * Multiplies a by itself b times, so power(2, 3) = 8. When b is zero or negative the loop does
     * not run and the result is 1.
     */
    private static int power(int a, int b) {
        int result = 1;

        for (int i = 0; i < b; i++) {
            result *= a;
        }
        return result;
    }

    /**
     * Returns to round 0 with zeroed card records and an empty moveList, so the next seeding
     * writes into clean tables.
     */
    private static void resetState() {

        countdown = 0;

        for (int i = 0; i < cardState.length; i++) {
            for (int j = 0; j < 8; j++) {
                cardState[i][j] = 0;
            }
        }

        for (int i = 0; i < moveList.length; i++) {
            moveList[i] = -1;
        }

    }

    /**
     * Moves a card between slots and keeps cursor and cardState byte 0 consistent with the move.
     */
    private static void moveCard(short from, short to) {

        int location = -1;

        short temp = itemIds[to];

        // In selection mode, from and to are both slots: their cards are swapped, and cursor moves
        // with the card it was on.
        if (showSelection) {
            if (itemIds[to] == -1 && itemIds[from] == -1) {
                return;
            }

            itemIds[to] = itemIds[from];
            itemIds[from] = (short) temp;

            if (itemIds[from] != -1) {
                cardState[from][0] = levelData[itemIds[from]];
            }
            if (cursor == from || cursor == to) {
                cursor = (cursor == from ? to : from);
            }

        } else {

            // Otherwise from is a card id: every slot holding it is emptied, and the card goes
            // into slot to. temp becomes 0 when the card is found, so emptySlots only increases
            // when the card was absent and slot to had been empty.
            for (int i = 0; i < slotCount; i++) {
                if (itemIds[i] == from) {
                    itemIds[i] = -1;
                    temp = 0;

                    if (i == cursor) {
                        cursor = to;
                    }

                    if (itemIds[to] != -1) {
                        emptySlots--;
                    }
                }
            }
            itemIds[to] = from;
            if (emptySlots == 0) {
                cursor = to;
            }
            if (temp == -1) {
                emptySlots++;
            }
        }

        if (itemIds[to] != -1) {
            cardState[to][0] = levelData[itemIds[to]];
        }

        // Any slot highlight is cleared after every move.
        highlightIndex = -1;

    }

    /**
     * Deals cards into itemIds, picks cursor, prepares the slot records, and finally sets
     * emptySlots to slotCount.
     */
    private static void setupDeal(boolean mult, int max) {
        int i;
        int j;
        int offset = 0;
        boolean found;
        int k;
        short card;

        // Fixed 32-card deal: slot j holds card j, so cursor starts on the slot whose number
        // equals the chosen mapData card.
        if (!mult && max == 32) {
            for (j = 0; j < max; j++) {
                itemIds[j] = (short) j;
            }
            blankSlots[0] = mapData[selectedRow][cursorIndex];
            cursor = blankSlots[0];
        } else if (!mult && max == 56) {

            // Reads deckOrder starting at index 2 and wraps at 52. An entry of -1 is skipped by
            // running the same slot again, so the 56 reads can go through more than one full pass.
            offset = 2;

            itemIds = new short[max + 2];
            for (i = 0; i < max + 2; i++) {
                itemIds[i] = -1;
            }

            // With 58 slots, the empty slots are 15, 23, 31, 39, 47 and 55; slots 7, 56 and 57 are
            // filled.
            for (i = 0; i < max + 2; i++) {
                // The last slot of every row but the first stays empty
                if (((i + 1) / 8) != 1) {
                    if (((i + 1) % 8) == 0) {
                        itemIds[i] = -1;
                        continue;
                    }
                }

                card = deckOrder[offset];
                if (card == -1) {
                    i--;
                } else {
                    itemIds[i] = (short) card;
                }
                offset++;
                if (offset >= 52) {
                    offset += -52;
                }

            }

            // Every slot is scanned, so if the chosen card appears more than once, the last slot
            // holding it wins.
            for (i = 0; i < itemIds.length; i++) {
                if (itemIds[i] == mapData[selectedRow][cursorIndex]) {
                    blankSlots[0] = i;
                    cursor = i;
                }
            }

            // A cursor on slot 56 or 57 takes no part in the group stage. Random qualifiers are
            // drawn instead (0..7 for group 0, 8j..8j+6 for the other groups, retried while the
            // two are equal), and play starts directly at round 15.
            if (cursor == 8 * 7 || cursor == 8 * 7 + 1) {

                for (j = 0; j < 7; j++) {
                    cellMap2[2 * j] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);
                    cellMap2[2 * j + 1] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);

                    if (cellMap2[2 * j] == cellMap2[2 * j + 1]) {
                        j--;
                    }
                }

                cellMap2[(6 + 1) * 2] = 8 * 7;
                cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;
                countdown = 15;

                for (i = 0; i < 4; i++) {
                    short sh = cellMap2[i * 2];
                    cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                    cellMap2[i * 2 + 8 + 1] = sh;
                }

                for (i = 0; i < cardState.length; i++) {
                    for (j = 0; j < 8; j++) {
                        cardState[i][j] = 0;
                    }
                }

                for (i = 0; i < moveList.length; i++) {
                    moveList[i] = -1;
                }

                for (i = 0; i < 16; i++) {
                    if (itemIds[cellMap2[i]] == -1) {
                        cardState[i][0] = -1;
                    } else {
                        cardState[i][0] = levelData[itemIds[cellMap2[i]]];
                    }
                }

            }
        } else if (gameMode == 5) {
            // Mode-5 deal: fills each empty slot by walking the 64 positions of mapData in order,
            // with row = (p % 32) / 8 and column = colStart + 8 × (p / 32) + p % 8. For example, p
            // = 37 gives row 0 and column colStart + 13.
            int offset0 = 0;

            for (j = 0; j < max; j++) {
                if (itemIds[j] != -1) {
                    continue;
                }

                int count = 0;

                for (k = colStart; k <= colEnd; k++) {
                    for (i = 0; i < 4; i++) {
                        if (mapData[i][k] == -1) {
                            continue;
                        }

                        count++;
                    }
                }

                card = mapData[offset0 % 32 / 8][colStart + 8 * (offset0 / 32) + offset0 % 32 % 8];

                // Step forward until a card not yet dealt is found
                do {
                    found = false;
                    for (i = 0; i < max; i++) {
                        if (!(itemIds[i] == card || card == -1)) {
                            continue;
                        }
                        offset0++;
                        offset0 %= 64;
                        card = mapData[offset0 % 32 / 8][colStart + 8 * (offset0 / 32) + offset0 % 32 % 8];
                        found = true;
                        break;
                    }
                } while (found);

                itemIds[j] = card;
            }

            if (emptySlots == 0) {
                cursor = randomRange(0, max - 1);
            }
        } else {

            // Random deal: fills the empty slots and, in the 58-slot layout, keeps the group-end
            // slots empty as above.
            for (j = 0; j < (max == 56 ? max + 2 : max); j++) {
                if (itemIds[j] != -1) {
                    continue;
                }

                if (max == 56) {
                    if (((j + 1) / 8) != 1) {
                        if (((j + 1) % 8) == 0) {
                            itemIds[j] = -1;
                            continue;
                        }
                    }
                }

                int count = 0;

                for (k = colStart; k < colEnd; k++) {
                    for (i = 0; i < 4; i++) {
                        if (mapData[i][k] == -1) {
                            continue;
                        }

                        count++;
                    }
                }

                if (gameMode > 5) {
                    count += 8;
                }

                // The random start p is turned into a position with width w = colEnd - colStart +
                // 1 as row p / w and column colStart + p % w. For example, w = 10 and p = 23 give
                // row 2, column colStart + 3.
                int offset0 = randomRange(0, count - 1);
                card = mapData[offset0 / (colEnd - colStart + 1)][colStart + offset0 % (colEnd - colStart + 1)];

                // Step forward until a card not yet dealt is found
                do {
                    found = false;
                    for (i = 0; i < (max == 56 ? max + 2 : max); i++) {
                        if (!(itemIds[i] == card || card == -1)) {
                            continue;
                        }
                        offset0++;
                        // Stepping wraps over the 4 × w cells of the band.
                        offset0 %= ((colEnd - colStart + 1) << 2);
                        card = mapData[offset0 / (colEnd - colStart + 1)][colStart + offset0 % (colEnd - colStart + 1)];
                        found = true;
                        break;
                    }
                } while (found);

                itemIds[j] = card;
            }

            if (emptySlots == 0) {
                // In modes above 5, a cursor drawn on a group-end slot outside the first row is
                // drawn again. For example, 23 (23 / 8 = 2, 23 % 8 = 7) is rejected, while 7 (7 /
                // 8 = 0) is accepted.
                if (gameMode > 5) {
                    int rand = randomRange(0, max + 1);
                    while (rand / 8 != 0 && rand % 8 == 8 - 1) {
                        rand = randomRange(0, max + 1);
                    }
                    cursor = rand;
                } else {
                    cursor = randomRange(0, max - 1);
                }
            }

            if (cursor == 8 * 7 || cursor == 8 * 7 + 1) {

                for (j = 0; j < 7; j++) {
                    cellMap2[2 * j] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);
                    cellMap2[2 * j + 1] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);

                    if (cellMap2[2 * j] == cellMap2[2 * j + 1]) {
                        j--;
                    }
                }

                cellMap2[(6 + 1) * 2] = 8 * 7;
                cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;
                countdown = 15;

                for (i = 0; i < 4; i++) {
                    short sh = cellMap2[i * 2];
                    cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                    cellMap2[i * 2 + 8 + 1] = sh;
                }

                for (i = 0; i < cardState.length; i++) {
                    for (j = 0; j < 8; j++) {
                        cardState[i][j] = 0;
                    }
                }

                for (i = 0; i < moveList.length; i++) {
                    moveList[i] = -1;
                }

                for (i = 0; i < 16; i++) {
                    if (itemIds[cellMap2[i]] == -1) {
                        cardState[i][0] = -1;
                    } else {
                        cardState[i][0] = levelData[itemIds[cellMap2[i]]];
                    }
                }

            }
        }

        // initSlots is skipped when cursor sits on slot 56 or 57, because that case has already
        // built its qualifier records above.
        if (cursor != 8 * 7 && cursor != 8 * 7 + 1) {
            initSlots();
        }

        parseLongNames();


        emptySlots = slotCount;
    }

    /**
     * Zeroes the counter and name buffers, leaving the deal and tournament tables untouched.
     */
    public static void clearCounters() {
        for (int i = 0; i < extraA.length; i++) {
            extraA[i] = 0;
        }

        for (int i = 0; i < colCounts.length; i++) {
            colCounts[i] = 0;
        }

        for (int i = 0; i < averageLevels.length; i++) {
            averageLevels[i] = 0;
        }

        for (int i = 0; i < nameBytes.length; i++) {
            nameBytes[i] = 0;
        }

    }

}
