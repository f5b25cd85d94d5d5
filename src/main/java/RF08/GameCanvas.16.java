/*
 * Keeps the static state and helpers behind a MIDP canvas: reading bundled resources, playing MIDI
 * sounds, and simulating a multi-round competition between numbered entries. Sounds are grouped
 * into sets, and playSound2 switches to the set holding the requested sound through loadSounds,
 * which frees every player before building new ones. stopSound stops and deallocates whichever
 * sound is current. For the competition, countdown is the round number: buildMoveList and
 * buildMoveTable pair entries for that round and call scoreMove, which writes a score record into
 * candidates and returns 3, 2 or 1 for a first-entry win, draw or second-entry win. The callers
 * turn that code into points and counters in cardState, and knockout rounds copy each winner
 * forward through moveList.
 */
package RF08;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    static int counter = 0;
    private static Image backgroundImage = null;
    private static Image logoImage = null;
    private static Image fontImage = null;
    public static byte[] formationData;
    public static byte[] channelMap = new byte[]{3, 3};

    public static String statusText = null;
    public static byte difficulty = 0;
    private static int[] blankSlots = new int[]{0, 0};
    static Graphics tempGraphics;
    static int mapSetting = 5;
    static int pendingSounds = 0;
    static int frameCounter = 0;
    public static long[] bitmaskTable = new long[22];
    private static Random random = new Random();
    static byte[] levelData;
    private static boolean canRetreat;

    public static Player[] players;
    /**
     * Index into players of the sound last started, or -1 when none is current.
     */
    public static int currentSound = -1;
    /**
     * Index into soundSets of the loaded set, or -1 when no players exist; freeSounds resets it,
     * so loadSounds saves and restores it around that call.
     */
    private static int currentSet = -1;
    private static int setSize = 4;
    /**
     * Groups of sound numbers that are realized together; containsSound checks only the first
     * setSize entries, so a repeat such as {10, 7, 7, 7} just fills a set to that length.
     */
    private static int[][] soundSets = new int[][]{{3, 4, 5, 0}, {3, 3, 4, 9}, {6, 1, 2, 8}, {10, 7, 7, 7}};
    /**
     * Maps a sound number to the set in soundSets that holds it, so playSound2 knows what to load;
     * for example sound 9 maps to set 1, {3, 3, 4, 9}.
     */
    private static int[] soundSetByIndex = new int[]{0, 2, 2, 0, 0, 0, 2, 3, 2, 1, 3};

    /**
     * Selector for selectByVariant: 0 and 1 choose the first and second value, and any other value
     * chooses the third.
     */
    public static int aiDelay;
    /**
     * Per-entry statistics for 58 entries. Byte 0 is the strength scoreMove compares, and byte 1
     * holds points (3 for a win, 1 to each side on a draw). Bytes 2 to 4 count wins, draws and
     * losses, as callers index them with 5 - t and 1 + t. Bytes 5 and 6 hold a running score
     * difference stored high byte first, and byte 7 holds the running total scored.
     */
    private static byte[][] cardState = new byte[58][8];
    /**
     * Holds pairings and winners as entry numbers: the group stage fills one of two 16-short
     * halves chosen by bufferIndex % 2, and each knockout round writes its winners at the offset
     * auxTableB gives for it.
     */
    private static short[] moveList = new short[32];
    private static byte[] auxTableB;
    /**
     * With boardType 4, maps 16 positions to entry numbers; scoreMove translates through it once
     * countdown is past 14.
     */
    private static short[] cellMap2 = new short[16];
    /**
     * A value of -1 marks a position with no entry; buildMoveTable plays a pairing only when both
     * positions hold one.
     */
    private static short[] itemIds = new short[58];
    private static byte playerPieceCount;
    private static byte enemyPieceCount;
    private static int countdown = 0;
    /**
     * The entry whose matches take their scores from GameState and lastResult instead of being
     * drawn at random.
     */
    private static int cursor = 0;
    /**
     * Score records of four shorts each: first entry, second entry, first's score, second's score;
     * 112 shorts hold 28 records, seven groups of four.
     */
    private static short[] candidates = new short[112];
    private static int candidateCount = 0;
    /**
     * Result code of the cursor entry's match seen from the cursor's side; scoreMove mirrors it
     * with 4 - lastResult when the cursor is the second entry, so 3 becomes 1 and 2 stays 2.
     */
    private static byte lastResult = 0;
    /**
     * Cleared when the cursor entry finishes in the top two of its group, or when blankSlots[0]
     * advances in a knockout round, and set true otherwise.
     */
    private static boolean flagA;
    private static int slotCount = 0;
    private static int boardType = 0;
    private static int bufferIndex = 0;
    private static int gameMode;
    private static boolean flagB;
    /**
     * Inverts the comparison scoreMove uses in gameMode 3 to decide a zero score difference.
     */
    public static boolean flipView = true;
    /**
     * board[x][y] holds the round, as countdown + 1, in which positions x and y meet inside each
     * group of eight.
     */
    private static byte[][] board;


    /**
     * Reads the resource at path i into b with a single read call, so the count can be smaller
     * than the resource when it is longer than b. Any failure, including a missing resource, gives
     * -1.
     */
    public static int readResource(String i, byte[] b) {
        int count = -1;
        InputStream resIs = null;
        try {

            // i.getClass() is String.class, so the lookup resolves i as an absolute path or else
            // relative to that class's package.
            resIs = i.getClass().getResourceAsStream(i);
            count = resIs.read(b);
            resIs.close();
            resIs = null;

        } catch (Exception ee) {
            count = -1;
        }
        return count;
    }

    /**
     * Builds a string of L characters from levelData, starting at a fixed offset plus i. Each byte
     * is taken as unsigned, so bytes above 127 become chars 128 to 255 instead of negative codes.
     * levelData must reach that offset plus i + L.
     */
    static String decodeString(int i, int L) {

        char[] buf = new char[L];
        int j;
        for (j = 0; j < L; j++) {
            buf[j] = (char) (levelData[42640 + i + j] & 0xff);

        }


        String ret = new String(buf, 0, j);

        buf = null;
        return ret;

    }

    /**
     * Reads the whole sound archive but creates players only for sounds in currentSet, so the
     * caller must set currentSet first. The stream starts with a count N decoded by readIntLE,
     * then N offsets, and sound i spans offset i to offset i + 1. N offsets therefore describe N -
     * 1 sounds: with N = 12, players gets 11 slots.
     */
    private static void loadSounds() {
        // freeSounds resets currentSet to -1, so the value is kept here and restored after.
        int saveLocal = currentSet;
        freeSounds();
        currentSet = saveLocal;
        try {
            DataInputStream dis = new DataInputStream("/RF08/s".getClass().getResourceAsStream("/RF08/s"));

            byte[] buffer = new byte[4];
            dis.read(buffer);
            int headerOffset = readIntLE(buffer, 0);
            buffer = null;
            // table of sound offsets, one more entry than there are sounds
            buffer = new byte[headerOffset * 4];
            dis.readFully(buffer, 0, headerOffset * 4);
            players = new Player[headerOffset - 1];
            InputStream is = null;

            for (int i = 0; i < (headerOffset - 1); i++) {

                // Gets the size of sound i from two neighbouring offsets; for offsets 40 and 1040
                // the sound is 1000 bytes.
                int size = readIntLE(buffer, i * 4 + 4) - readIntLE(buffer, i * 4);

                byte[] data = new byte[size];
                // Every sound's bytes are read, even those outside the set, so that the stream
                // reaches the start of the next sound.
                dis.read(data, 0, size);

                if (containsSound(soundSets[currentSet], i) == true) {
                    try {
                        is = new ByteArrayInputStream(data);
                        players[i] = Manager.createPlayer(is, "audio/midi");
                        // Realizing at load time leaves playSound2 only the start call.
                        players[i].realize();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        // A failure on one sound shows a Form with the exception and leaves that
                        // slot null, which playSound2 treats as nothing to play; loading goes on
                        // with the next sound.
                        Form e = new Form("initSound()");
                        e.append("Is not wav. Cretating player: m_sounds[" + i + "]");
                        e.append(ex.toString());
                        Display.getDisplay(GameMidlet.midlet).setCurrent(e);
                    }
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            }

            dis.close();
            dis = null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("initSound()");
            e.append(ex.toString());
            Display.getDisplay(GameMidlet.midlet).setCurrent(e);
        }
    }

    /**
     * Plays sound soundnum, loading its set first when the sound is not in the current one;
     * nothing happens unless canRetreat is true.
     */
    public static void playSound2(int soundnum) {
        if (!canRetreat) return;

        System.out.println("play  " + soundnum);
        boolean flagEmergencyPlay = false;
        // A missing set or a sound outside it forces a reload: the current player is stopped and
        // the set is taken from soundSetByIndex. flagEmergencyPlay records that no second stop is
        // needed.
        if (currentSet == -1 || !containsSound(soundSets[currentSet], soundnum)) {
            try {
                stopSound();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Form e = new Form("playSound()");
                e.append("Stop and free sound. Sound to play: " + soundnum);
                e.append(ex.toString());
                Display.getDisplay(GameMidlet.midlet).setCurrent(e);
            }
            flagEmergencyPlay = true;

            currentSet = soundSetByIndex[soundnum];
            loadSounds();
        }
        if (!(soundnum >= 0 && soundnum < players.length)) return;

        // && binds tighter than ||, so this returns whenever the slot has no player. It also
        // returns when a sound is still playing, no reload happened, and the request is either the
        // same sound or one the list keeps out: 7 while 10 plays, 4, 5 or 6 while 0 to 3 plays, or
        // 0 while 1 to 3 plays. For example, asking for 5 while 2 plays leaves 2 playing.
        if (players[soundnum] == null ||
                (currentSound == soundnum ||
                        ((soundnum == 7 || soundnum == 7) && (currentSound == 10)) ||
                                ((soundnum == 5 || soundnum == 4 || soundnum == 6) && (currentSound == 0 || currentSound == 0 || currentSound == 1 || currentSound == 3 || currentSound == 2)) ||
                                ((soundnum == 0 || soundnum == 0) && (currentSound == 1 || currentSound == 3 || currentSound == 2))) &&
                        currentSound != -1 && players[currentSound] != null && !flagEmergencyPlay && players[currentSound].getState() == Player.STARTED) return;

        try {
            if (flagEmergencyPlay == false) {
                // After a reload the old player was already stopped, so it is stopped here only on
                // the normal path.
                stopSound();
            }
            currentSound = soundnum;
            int k = 1;
            if (currentSound == 0) {
                k = 2;
            }
            players[soundnum].start();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("play()");
            e.append(ex.toString());
            Display.getDisplay(GameMidlet.midlet).setCurrent(e);
        }
    }

    /**
     * Stops the current player, releases it, and marks no sound current; this only happens when
     * canRetreat is true. If the current slot has no player, it returns with currentSound
     * unchanged. Errors are shown in a Form rather than thrown.
     */
    public static void stopSound() throws Exception {
        if (!canRetreat) return;
        try {

            System.out.println("stop  " + currentSound);

            if (currentSound == -1 || players == null || players[currentSound] == null) return;
            if (players[currentSound].getState() == Player.STARTED) {
                players[currentSound].stop();
            }
            // A started player returns to PREFETCHED after stop(), so the player just stopped is
            // deallocated here too.
            if (players[currentSound].getState() == Player.PREFETCHED) {
                players[currentSound].deallocate();
            }
            currentSound = -1;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("stop()");
            e.append(ex.toString());
            Display.getDisplay(GameMidlet.midlet).setCurrent(e);
        }
    }

    /**
     * Closes every loaded player, drops the array and sets currentSet to -1; players stays null
     * until loadSounds runs again.
     */
    public static void freeSounds() {
        try {
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = null;

                }
                players = null;
            }
            currentSet = -1;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("free sound()");
            e.append(ex.toString());
            Display.getDisplay(GameMidlet.midlet).setCurrent(e);
        }
    }


    /**
     * Searches the first setSize entries of set linearly and returns true when sound appears among
     * them.
     */
    private static boolean containsSound(int[] set, int sound) {
        for (int i = 0; i < setSize; i++) {
            if (set[i] == sound) return true;
        }
        return false;
    }

    /**
     * Returns one of three values by aiDelay; for example, aiDelay 2 returns difficulty3.
     */
    public static int selectByVariant(int difficulty1, int difficulty2, int difficulty3) {
        if (aiDelay == 0) return difficulty1;
        if (aiDelay == 1) return difficulty2;

        return difficulty3;
    }

    /**
     * Plays entry src against entry dst, writes both scores into cardState and a record into
     * candidates, and returns 3 when src wins, 2 for a draw and 1 when dst wins. When neither side
     * is the cursor entry, the scores are drawn at random from the strengths in byte 0; otherwise
     * they come from GameState. The caller applies the code to points and result counters.
     */
    private static byte scoreMove(int src, int dst) {
        int xOff, yOff;
        // With boardType 4 past round 18, src and dst arrive as entry numbers and are turned into
        // their first matching position in cellMap2, so that cardState below is read by position.
        if (countdown > 18 && boardType == 4) {
            xOff = 1;
            yOff = 1;
            for (int i = 0; i < 16; ++i) {
                if (xOff != 0 && cellMap2[i] == src) {
                    src = i;
                    xOff = 0;
                }
                if (yOff != 0 && cellMap2[i] == dst) {
                    dst = i;
                    yOff = 0;
                }
            }
        }
        // From round 15 on with boardType 4, positions are mapped through cellMap2 before they are
        // compared with cursor.
        if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) != cursor && (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst) != cursor) {
            byte[] score = {cardState[src][0], cardState[dst][0]};
            byte avgScore = (byte) ((score[0] + score[1]) / 2);

            // score[tie] is always the larger strength, so loss ends up as the stronger side's
            // score and win as the weaker side's.
            byte tie = (byte) (score[0] >= score[1] ? 0 : 1);
            byte loserScore = score[tie];
            // For strengths 80 and 50, the average is 65 and the stronger side's base is (80 - 65)
            // / 3 = 5. A base of 0 is raised to 1, then a random shift is added and negatives are
            // clamped to 0.
            byte loss = (byte) ((loserScore - avgScore) / 3);
            loss = loss == 0 ? 1 : loss;
            loss += randomRange(-2, 2);
            if (loss < 0) loss = 0;
            byte win = (byte) randomRange(0, 2);
            // After round 2, equal random scores give one more to the stronger side, so these
            // matches never end level.
            if (countdown > 2 && win == loss) {
                ++loss;
            }
            // src's running difference gains its own score minus the other side's.
            short newScore = readShort(cardState[src], 5);

            if (tie == 0) {
                newScore += (loss - win);

            } else {
                newScore += (win - loss);
            }
            cardState[src][5] = (byte) ((newScore & 0xff00) >> 8);
            cardState[src][6] = (byte) (newScore & 0xff);
            // Byte 7 adds the score src made in this match.
            cardState[src][7] += tie == 0 ? loss : win;
            newScore = readShort(cardState[dst], 5);

            if (tie == 0) {
                newScore += (win - loss);
            } else {
                newScore += (loss - win);
            }
            cardState[dst][5] = (byte) ((newScore & 0xff00) >> 8);
            cardState[dst][6] = (byte) (newScore & 0xff);
            cardState[dst][7] += tie == 0 ? win : loss;
            // Compares the total already held in the record slot, before it is overwritten, with
            // this match's total, inverted by flipView; only the gameMode 3 rule below reads it.
            boolean soundFlag = ((candidates[candidateCount * 4 + 3] + candidates[candidateCount * 4 + 2]) > ((byte) loss + (byte) win)) ^ flipView;

            candidates[candidateCount * 4] = (short) (countdown > 14 && boardType == 4 ? cellMap2[src] : src);
            candidates[candidateCount * 4 + 1] = (short) (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst);
            candidates[candidateCount * 4 + 2] = (short) (tie == 0 ? loss : win);
            candidates[candidateCount * 4 + 3] = (short) (tie == 0 ? win : loss);
            // With boardType 4 up to round 14, the count is left to buildMoveTable, which places
            // records group by group.
            if (boardType != 4 || countdown > 14) {
                ++candidateCount;
            }


            // In gameMode 3 from round 3 with flagB set, no draw is returned: a positive running
            // difference for src wins, zero wins only when soundFlag is set, and anything else
            // loses.
            if (gameMode == 3 && countdown >= 3 && flagB) {
                return ((readShort(cardState[src], 5) > 0 || (readShort(cardState[src], 5) == 0 && soundFlag)) ? (byte) 3 : (byte) 1);
            }
            // The code is turned round when dst is the stronger side: src scoring 2 against a
            // stronger dst scoring 4 gives loss 4 > win 2 and returns 1.
            if (loss > win) {
                return (byte) (tie == 0 ? 3 : 1);
            }
            if (loss == win) {
                return 2;
            }
            return (byte) (tie == 0 ? 1 : 3);
        } else {
            // This is the cursor entry's match: active2.score2 is the cursor side's score and
            // activeAi.score2 the other side's.
            candidates[candidateCount * 4] = (short) (countdown > 14 && boardType == 4 ? cellMap2[src] : src);
            candidates[candidateCount * 4 + 1] = (short) (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst);
            short newScore = readShort(cardState[src], 5);

            if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor) {
                candidates[candidateCount * 4 + 2] = (short) GameState.active2.score2;
                candidates[candidateCount * 4 + 3] = (short) GameState.activeAi.score2;
                newScore += (GameState.active2.score2 - GameState.activeAi.score2);
            } else {
                candidates[candidateCount * 4 + 3] = (short) GameState.active2.score2;
                candidates[candidateCount * 4 + 2] = (short) GameState.activeAi.score2;
                newScore += (GameState.activeAi.score2 - GameState.active2.score2);
            }
            cardState[src][5] = (byte) ((newScore & 0xff00) >> 8);
            cardState[src][6] = (byte) (newScore & 0xff);
            // Byte 7 adds playerPieceCount on the cursor side and enemyPieceCount on the other,
            // not the match scores.
            cardState[src][7] += (countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? playerPieceCount : enemyPieceCount;
            newScore = readShort(cardState[dst], 5);
            if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor) {
                newScore += (GameState.activeAi.score2 - GameState.active2.score2);
            } else {
                newScore += (GameState.active2.score2 - GameState.activeAi.score2);
            }
            cardState[dst][5] = (byte) ((newScore & 0xff00) >> 8);
            cardState[dst][6] = (byte) (newScore & 0xff);
            cardState[dst][7] += (countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? enemyPieceCount : playerPieceCount;
            if (boardType != 4 || countdown > 14) {
                ++candidateCount;
            }
            if (gameMode == 3 && countdown >= 3 && flagB) {
                // Same gameMode 3 rule, except that a zero difference counts as a src win here.
                return (byte) (readShort(cardState[src], 5) >= 0 ? 3 : 1);
            }
            // lastResult is from the cursor's side, so it is mirrored when the cursor is dst: 3
            // becomes 1, 1 becomes 3, and 2 stays.
            return (byte) ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? lastResult : 4 - lastResult);
        }

    }

    /**
     * Plays one round of the grouped format chosen by countdown. Rounds 0 to 2 are the group stage
     * over groups of four, and rounds 3 to 6 are knockout rounds read from moveList. After the
     * last group round, the two best of each group are written into moveList.
     */
    private static void buildMoveList() {
        candidateCount = 0;
        for (int i = 0; i < 64; ++i) {
            candidates[i] = -1;
        }
        // Each group of four plays two matches per round, at offsets (0, countdown + 1) and ((4 -
        // countdown) / 2, 3 - countdown / 2). Round 0 gives 0-1 and 2-3, round 1 gives 0-2 and
        // 1-3, and round 2 gives 0-3 and 1-2, so over three rounds every pair meets once.
        if (countdown < 3) {
            for (int j = 0; j < slotCount / 4; ++j) {
                byte t = scoreMove(j * 4, j * 4 + countdown + 1);
                // A code of 3, 2 or 1 bumps counter 2, 3 or 4 of src and 4, 3 or 2 of dst; points
                // go 3 to the winner, or 1 each for a draw.
                cardState[j * 4][5 - t]++;
                cardState[j * 4 + countdown + 1][1 + t]++;
                if (t == 3) {
                    cardState[j * 4][1] += 3;
                } else if (t == 2) {
                    cardState[j * 4][1]++;
                    cardState[j * 4 + countdown + 1][1]++;
                } else {
                    cardState[j * 4 + countdown + 1][1] += 3;
                }
                t = scoreMove(j * 4 + (4 - countdown) / 2, j * 4 + 3 - countdown / 2);
                cardState[j * 4 + (4 - countdown) / 2][5 - t]++;
                cardState[j * 4 + 3 - countdown / 2][1 + t]++;
                if (t == 3) {
                    cardState[j * 4 + (4 - countdown) / 2][1] += 3;
                } else if (t == 2) {
                    cardState[j * 4 + (4 - countdown) / 2][1]++;
                    cardState[j * 4 + 3 - countdown / 2][1]++;
                } else {
                    cardState[j * 4 + 3 - countdown / 2][1] += 3;
                }
            }
            // Builds the ranking after round 2, or straight after round 0 in gameMode 3 with flagB
            // set.
            if (countdown == 2 && gameMode != 3
                    || countdown == 0 && gameMode == 3 && flagB) {
                byte[] cs = new byte[4];
                byte[] si = new byte[4];
                short[] s = new short[4];
                for (int j = 0; j < slotCount / 4; ++j) {
                    for (int ii = 0; ii < 4; ++ii) {
                        cs[ii] = cardState[4 * j + ii][1];
                        s[ii] = readShort(cardState[4 * j + ii], 5);
                    }
                    for (int k = 0; k < 4; ++k) {
                        si[k] = (byte) k;
                    }
                    byte tmp;
                    short tmp1;
                    // order the group by points, then by score difference
                    for (int ii = 0; ii < 4; ++ii) {
                        for (int jj = ii + 1; jj < 4; ++jj) {
                            // si follows every swap, so si[0] to si[3] end up as the group offsets
                            // from first place to fourth.
                            if ((cs[ii]) < (cs[jj])
                                    || ((cs[ii]) == (cs[jj]) && (s[ii] < s[jj]))) {
                                tmp = cs[ii];
                                cs[ii] = cs[jj];
                                cs[jj] = tmp;
                                tmp = si[ii];
                                si[ii] = si[jj];
                                si[jj] = tmp;
                                tmp1 = s[ii];
                                s[ii] = s[jj];
                                s[jj] = tmp1;
                            }
                        }
                    }
                    // Only the group containing the cursor entry is adjusted and decides flagA.
                    if (j * 4 <= cursor && cursor <= j * 4 + 3) {
                        // a tie with the second place goes in the player's favour
                        if (si[3] + j * 4 == cursor) {
                            // Only an exact match with second place on both points and difference
                            // counts; the cursor entry then takes second place.
                            if (cs[3] == cs[1] && s[3] == s[1]) {
                                tmp = si[3];
                                si[3] = si[1];
                                si[1] = tmp;
                            }
                        } else if (si[2] + j * 4 == cursor) {
                            if (cs[2] == cs[1] && s[2] == s[1]) {
                                tmp = si[2];
                                si[2] = si[1];
                                si[1] = tmp;
                            }
                        }
                        if (si[0] + j * 4 == cursor || si[1] + j * 4 == cursor) {
                            flagA = false;
                        } else {
                            flagA = true;
                        }
                    }
                    // The winner and runner-up of group j go to slots 2j and 2j + 1 of the current
                    // half.
                    moveList[bufferIndex % 2 * 16 + j * 2] = (short) (si[0] + j * 4);
                    moveList[bufferIndex % 2 * 16 + j * 2 + 1] = (short) (si[1] + j * 4);
                }
                // With slotCount 32 (eight groups), j runs from 0 to 3 and slot 1 swaps with 8, 3
                // with 10, 5 with 12 and 7 with 14. Each odd slot below 8 then holds the winner of
                // group j + 4.
                for (int j = 0; j < slotCount / 8; ++j) {
                    short tmp1 = moveList[bufferIndex % 2 * 16 + j * 2 + 1];
                    moveList[bufferIndex % 2 * 16 + j * 2 + 1] = moveList[bufferIndex % 2 * 16 + j * 2 + slotCount / 4];
                    moveList[bufferIndex % 2 * 16 + j * 2 + slotCount / 4] = tmp1;
                }
            }
        } else if (countdown < 7) {
            flagA = true;
            // Plays 2^(6 - countdown) matches: 8, 4, 2, then 1. Each pair is read at the offset
            // auxTableB gives for this round, and the winner is written at the next round's
            // offset; a code of 3 advances the first of the pair.
            for (int j = 0; j < power(2, 6 - countdown); ++j) {
                if (scoreMove(moveList[auxTableB[countdown - 3] + j * 2], moveList[auxTableB[countdown - 3] + j * 2 + 1]) == 3) {
                    moveList[auxTableB[countdown - 2] + j] = moveList[auxTableB[countdown - 3] + j * 2];
                    // flagA is cleared when blankSlots[0] is the entry moving on.
                    if (moveList[auxTableB[countdown - 3] + j * 2] == blankSlots[0]) {
                        flagA = false;
                    }
                } else {
                    moveList[auxTableB[countdown - 2] + j] = moveList[auxTableB[countdown - 3] + j * 2 + 1];
                    if (moveList[auxTableB[countdown - 3] + j * 2 + 1] == blankSlots[0]) {
                        flagA = false;
                    }
                }
            }
        }
    }

    /**
     * Plays one round of the boardType 4 format. Rounds below 14 follow the board schedule across
     * seven groups of eight positions and are the only ones that reset candidates. Rounds up to 17
     * run the group-of-four pairing, and rounds 18 to 21 are knockout rounds through moveList.
     */
    private static void buildMoveTable() {
        candidateCount = 0;
        if (countdown < 14) {
            for (int i = 0; i < 112; ++i) {
                candidates[i] = -1;
            }
            // Every (x, y) pair scheduled for this round is played in each of the seven groups i,
            // as positions x + 8i and y + 8i.
            for (int x = 0; x < 8; ++x) {
                for (int y = 0; y < 8; ++y) {
                    boolean useAble = true;
                    if (board[x][y] == countdown + 1) {
                        for (int i = 0; i < 7; ++i) {
                            if (itemIds[x + i * 8] != -1 && itemIds[y + i * 8] != -1) {
                                boolean boom = false;
                                // scoreMove writes its record at candidateCount; when that slot
                                // already holds a full pairing, the count steps one ahead for the
                                // call and steps back after.
                                if (candidates[candidateCount * 4] != -1 && candidates[candidateCount * 4 + 1] != -1) {
                                    ++candidateCount;
                                    boom = true;
                                }
                                byte t = scoreMove(x + i * 8, y + i * 8);
                                // Results are applied as in buildMoveList, and a code of 0 changes
                                // nothing.
                                if (t > 0) {
                                    cardState[x + i * 8][5 - t]++;
                                    cardState[y + i * 8][1 + t]++;
                                    if (t == 3) {
                                        cardState[x + i * 8][1] += 3;
                                    } else if (t == 2) {
                                        cardState[x + i * 8][1]++;
                                        cardState[y + i * 8][1]++;
                                    } else {
                                        cardState[y + i * 8][1] += 3;
                                    }
                                }
                                if (boom) {
                                    --candidateCount;
                                }
                            } else {
                                // When a side is empty and the pairing uses position 7 of the
                                // group, it is written unplayed into record 3 + 4i and that
                                // position-7 entry's points are set to -1. Either way the pairing
                                // no longer advances candidateCount.
                                if (x == 7) {
                                    candidates[4 * (3 + i * 4)] = (short) (x + i * 8);
                                    candidates[4 * (3 + i * 4) + 1] = (short) (y + i * 8);
                                    cardState[x + i * 8][1] = -1;

                                } else if (y == 7) {
                                    candidates[4 * (3 + i * 4)] = (short) (x + i * 8);
                                    candidates[4 * (3 + i * 4) + 1] = (short) (y + i * 8);
                                    cardState[y + i * 8][1] = -1;
                                }
                                useAble = false;
                            }
                            // Records are laid out with four per group, so the round's pairing c
                            // uses record c + 4i. Adding 4 per group and taking the count modulo 4
                            // returns it to c, and it moves to c + 1 only if every group played;
                            // for example, c = 2 writes records 2, 6, 10 and so on up to 26.
                            candidateCount += 4;
                        }
                        candidateCount %= 4;
                        if (useAble) {
                            ++candidateCount;
                        }
                    }
                }
            }
        } else if (countdown < 18) {
            // The four groups of four use the same three-round pairing as buildMoveList, with
            // countdown - 15 as the round.
            for (int j = 0; j < 4; ++j) {

                byte t = scoreMove(j * 4, j * 4 + (countdown - 15) + 1);

                cardState[j * 4][5 - t]++;
                cardState[j * 4 + (countdown - 15) + 1][1 + t]++;
                if (t == 3) {
                    cardState[j * 4][1] += 3;
                } else if (t == 2) {
                    cardState[j * 4][1]++;
                    cardState[j * 4 + (countdown - 15) + 1][1]++;
                } else {
                    cardState[j * 4 + (countdown - 15) + 1][1] += 3;
                }


                t = scoreMove(j * 4 + (4 - (countdown - 15)) / 2, j * 4 + 3 - (countdown - 15) / 2);

                cardState[j * 4 + (4 - (countdown - 15)) / 2][5 - t]++;
                cardState[j * 4 + 3 - (countdown - 15) / 2][1 + t]++;
                if (t == 3) {
                    cardState[j * 4 + (4 - (countdown - 15)) / 2][1] += 3;
                } else if (t == 2) {
                    cardState[j * 4 + (4 - (countdown - 15)) / 2][1]++;
                    cardState[j * 4 + 3 - (countdown - 15) / 2][1]++;
                } else {
                    cardState[j * 4 + 3 - (countdown - 15) / 2][1] += 3;
                }
            }
        } else if (countdown < 22) {
            flagA = true;
            // Plays 8, 4, 2 and then 1 matches for rounds 18 to 21. Pairs are read at
            // auxTableB[countdown - 18] and winners written at auxTableB[countdown - 17]; flagA is
            // cleared when blankSlots[0] advances.
            for (int j = 0; j < power(2, (21 - countdown)); ++j) {
                if (scoreMove(moveList[auxTableB[countdown - 18] + j * 2],
                        moveList[auxTableB[countdown - 18] + j * 2 + 1]) == 3) {
                    moveList[auxTableB[countdown - 17] + j] = moveList[auxTableB[countdown - 18] + j * 2];

                    if (moveList[auxTableB[countdown - 18] + j * 2] == blankSlots[0]) {
                        flagA = false;
                    }
                } else {
                    moveList[auxTableB[countdown - 17] + j] = moveList[auxTableB[countdown - 18] + j * 2 + 1];
                    if (moveList[auxTableB[countdown - 18] + j * 2 + 1] == blankSlots[0]) {
                        flagA = false;
                    }
                }
            }
        }
    }
}
