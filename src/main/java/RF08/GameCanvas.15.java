/*
 * Shared static state and integer helpers for a game canvas. The helpers cover byte-order readers,
 * a binary-search log2, clamping, inclusive random ranges, cheap and Newton-based distances, and
 * point-to-segment tests. loadResources must fill levelData before the name parsers and unit
 * loaders run, because they index it at fixed offsets: 15-byte team records from 208 and 9-byte
 * entries from 3328, with 21 entries per group. loadUnit decodes one team record, calls
 * loadUnitData to fill that side's 21 slots of cellData and labels, and then assigns each slot a
 * palette. drawRadar plots both sides' units, the player and the cursor unit on a mini-map, and
 * recordEvent logs six bytes per event.
 */
package RF08;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    static int counter;
    static int frameCount;
    public static int frame;
    private static byte[] dataX;
    public static int levelId;
    private static Image backImage2;
    private static Image backImage3;
    public static Image altIcon;
    private static Image[] cursorImages = new Image[2];
    static Graphics bufferGraphics;
    static Graphics barGraphics;
    public static boolean idle = true;
    public static final int[] percentValues = {60, 65, 70, 75, 80, 85, 90, 95};
    public static byte[] graphicsData;
    public static byte[] channelMap = {3, 3};
    public static byte[] cursorSizes = {3, 3};
    public static String statusText;
    private static String alertText;
    static byte[][][] animTable;
    public static byte difficulty = 0;
    static boolean inverted = false;
    public static int lastMoveA = 0;
    public static int lastMoveB = 0;
    public static int phase;
    public static long lastTickTime = 0L;
    public static int crackLevel;
    public static int cameraStart;
    static short[] orderA = new short[4784];
    static Image[] iconFrames;
    static int difficulty2 = 3;
    static int hintLevel = 2;
    static int botSpeed = 3;
    static int speedLevel = 4;
    // Horizontal centre of the radar box
    private static final int centerX = 169 + ((GameCanvas) null).radarOffsetX;
    public static int colorBg = 0;
    public static int colorFg = 0;
    public static int colorFgAlt = 0;
    /**
     * Filled only when side 1 is loaded: the high and low first nibbles of that team record.
     */
    private static int[] paletteIndex = new int[2];
    /**
     * Toggled on every drawRadar call, so the player and cursor markers alternate colours from
     * frame to frame.
     */
    private static boolean blinkOn;
    private static Random random = new Random();
    public static int recordCount = 0;
    public static byte[] recordData;
    /**
     * Two rows of 12 counters; incrementHits does no bounds check, so row must be 0..1 and col
     * 0..11.
     */
    public static short[][] hitCounts = new short[2][12];
    private static int extraRows;
    /**
     * Room for 100 events of six bytes each; recordEvent drops any event whose slot would reach
     * 100.
     */
    private static byte[] eventBuffer2 = new byte[600];
    static byte[] levelData;
    static byte[] layoutData;
    private static String[] labels2;
    private static String[] equipNames;
    static String[] sideNames = new String[2];
    public static String[][] labels = new String[2][21];
    public static String[] itemNames = new String[11];
    /**
     * Eight stats per side: the first six are stored as 7 minus a nibble, the last two as raw
     * nibbles.
     */
    public static byte[][] sideStats = new byte[2][8];
    /**
     * Two sides of 21 slots of 14 bytes each; a slot starts at side * 294 + index * 14.
     */
    public static byte[] cellData = new byte[588];
    private static byte[] flagBuffer = new byte[2];
    private static byte[][] cardState = new byte[58][8];
    private static short[] itemIds = new short[58];
    private static int countdown = 0;
    private static int slotCount = 0;
    private static int boardType = 0;
    private static int gameMode;

    // Draws the mini-map with both teams, the player and the cursor unit
    private static void drawRadar() {
        screenGraphics.setColor(0x00FFFFFF);
        screenGraphics.setClip(0, 0, 240, 320);
        // The frame spans y 253 to 309, so the map's vertical centre is 281, the base used for
        // every marker below.
        screenGraphics.drawRect(centerX - 44, 253, 88, 56);
        screenGraphics.drawLine(centerX, 253, centerX, 309);
        screenGraphics.drawRect(centerX - 44, 266, 14, 31);
        screenGraphics.drawRect(centerX + 44 - 14, 266, 14, 31);
        screenGraphics.drawArc(centerX - 10, 271, 20, 20, 0, 360);
        int n = 0;
        while(n < 11) {
            Unit unit = GameState.activeAi.units[n];
            if(unit.state == 0 && unit != null) {
                // Positions carry 8 fractional bits; >> 8 gives whole units, and /12 scales them
                // to the map. For example, posX 0x1800 (24 units) gives 24 / 12 = 2, so px =
                // centerX + 1.
                int px = centerX + (unit.posX >> 8) / 12 - 1;
                int py = 281 + (unit.posY >> 8) / 12 - 1;
                screenGraphics.setColor(colorFgAlt);
                screenGraphics.drawRect(px - 1, py - 1, 3, 3);
                screenGraphics.setColor(colorFg);
                screenGraphics.fillRect(px, py, 2, 2);
            }
            n++;
        }
        n = 0;
        while(n < 11) {
            Unit unit = GameState.active2.units[n];
            if(unit.state == 0 && unit != null) {
                int px = centerX + (unit.posX >> 8) / 12 - 1;
                int py = 281 + (unit.posY >> 8) / 12 - 1;
                screenGraphics.setColor(colorFgAlt);
                screenGraphics.drawRect(px - 1, py - 1, 3, 3);
                screenGraphics.setColor(colorBg);
                screenGraphics.fillRect(px, py, 2, 2);
            }
            n++;
        }
        // The colour flips on each call, so the player marker blinks across frames.
        if(blinkOn) {
            blinkOn = false;
            screenGraphics.setColor(0x00FFDC86);
        } else {
            blinkOn = true;
            screenGraphics.setColor(0x00E99E3E);
        }
        Actor player = Actor.playerActor;
        int px = centerX + (player.posX >> 8) / 12 - 1;
        int py = 281 + (player.posY >> 8) / 12 - 1;
        screenGraphics.fillRect(px, py, 4, 4);
        screenGraphics.setColor(0x00C95102);
        screenGraphics.drawRect(px - 1, py - 1, 5, 5);
        if(GameState.cursorUnit != null) {
            // Reads blinkOn after the toggle above, so the cursor marker blinks in step with the
            // player marker.
            if(blinkOn) {
                screenGraphics.setColor(0x004492EE);
            } else {
                screenGraphics.setColor(0x004476EE);
            }
            int cx = centerX + (GameState.cursorUnit.posX >> 8) / 12 - 1;
            int cy = 281 + (GameState.cursorUnit.posY >> 8) / 12 - 1;
            screenGraphics.fillRect(cx, cy, 4, 4);
            screenGraphics.setColor(0x00004ECC);
            screenGraphics.drawRect(cx - 1, cy - 1, 5, 5);
        }
    }

    /**
     * Big-endian 32-bit read; & 255 stops sign extension. For example, bytes 01 02 03 04 give
     * 0x01020304.
     */
    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * Big-endian 16-bit read cast to a signed short, so bytes FF FE give -2; loadUnitData masks
     * with 0xffff when it needs the unsigned value.
     */
    public static short readShort(byte[] bytes, int offset) {
        return (short)((bytes[offset] & 255) << 8 | bytes[offset + 1] & 255);
    }

    /**
     * Same as readInt but with the least significant byte first, so bytes 01 02 03 04 give
     * 0x04030201.
     */
    public static int readIntLE(byte[] bytes, int offset) {
        return (bytes[offset + 3] & 255) << 24 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset] & 255;
    }

    /**
     * Floor of log2 by binary search over the exponent, in steps of 16, 8, 4, 2 and 1. For 1000:
     * 1000 < 0x10000 gives log 0 and threshold 256; 1000 >= 256 gives log 8; 1000 < 4096 and <
     * 1024 add nothing; 1000 >= 512 gives log 9. Zero and negative input return 0.
     */
    public static int ilog2(int value) {
        int log;
        int threshold;
        if(value >= 0x10000) {
            log = 16;
            threshold = 0x1000000;
        } else {
            log = 0;
            threshold = 0x100;
        }
        int half;
        if(value >= threshold) {
            log += 8;
            half = threshold << 4;
        } else {
            half = threshold >> 4;
        }
        int quarter;
        if(value >= half) {
            log += 4;
            quarter = half << 2;
        } else {
            quarter = half >> 2;
        }
        int eighth;
        if(value >= quarter) {
            log += 2;
            eighth = quarter << 1;
        } else {
            eighth = quarter >> 1;
        }
        if(value >= eighth) {
            log++;
        }
        return log;
    }

    public static int clamp(int value, int min, int max) {
        return value > max ? max : (value < min ? min : value);
    }

    /**
     * Returns a value in [lo, hi] inclusive and swaps reversed bounds. For randomRange(1, 100), %
     * 100 gives 0..99 and adding 1 gives 1..100.
     */
    public static int randomRange(int lo, int hi) {
        if(hi == lo) {
            return lo;
        }
        if(hi < lo) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
    }

    /**
     * Octagonal estimate of vector length: max + 0.375 * min, taken from (x + y) - min/2 - min/4 +
     * min/8. For (3, 4), min 3 gives 7 - 1 - 0 + 0 = 6, against an exact 5.
     */
    public static int approxLength(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        int min = x > y ? y : x;
        return x + y - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxDistance(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        int lo;
        int hi;
        if(x < y) {
            lo = x;
            hi = y;
        } else {
            lo = y;
            hi = x;
        }
        // (246 * hi + 102 * lo) / 256, an approximation of the vector length
        return (hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) +
               (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1) >> 8;
    }

    /**
     * (x >> 8) * x is about x² / 256, so for inputs with 8 fractional bits the sum is a square in
     * the same format, and isqrt returns the root in that format. For 3.0 and 4.0 (0x300, 0x400)
     * the sum is 2304 + 4096 = 6400, which gives 1280, that is 5.0.
     */
    public static int distance(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        return isqrt((x >> 8) * x + (y >> 8) * y);
    }

    /**
     * Skews x and y by fixed ratios, stretches the second axis by 1.75 (isoY + isoY/2 + isoY/4),
     * and returns the approxLength of the result.
     */
    public static int isoProject(int x, int y) {
        int isoX = y * 1104 / 672 + x * 1584 / 1056;
        int isoY = y * 368 / 672 + x * -528 / 1056;
        return approxLength(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

    /**
     * Returns true when (A−B)·(A−P) and (A−B)·(B−P) fall on different sides of zero, meaning the
     * foot of P on line AB lies between A and B. For A=(10,0), B=(0,0): P=(5,3) gives 50 and -50,
     * so true; P=(12,0) gives -20 and -120, so false.
     */
    public static boolean sameSide(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int k = bx * px - ax * px + by * py - ay * py;
        return dx * ax + dy * ay + k > 0 ^ dx * bx + dy * by + k > 0;
    }

    /**
     * An endpoint hit counts at once. Otherwise P must project between A and B, and |cross| is
     * |AB| times P's distance from the line. For A=(10,0), B=(0,0), P=(5,3): cross is 30, so tol 4
     * (limit 40) passes and tol 2 (limit 20) fails; approxLength overestimates |AB|, which loosens
     * the limit slightly.
     */
    public static boolean withinSegment(int px, int py, int ax, int ay, int bx, int by, int tol) {
        if(px == ax && py == ay || px == bx && py == by) {
            return true;
        }
        int dx = ax - bx;
        int dy = ay - by;
        int cross = bx * px - ax * px + by * py - ay * py;
        if(((dx * ax + dy * ay + cross > 0 ? 1 : 0) ^ (dx * bx + dy * by + cross > 0 ? 1 : 0)) != 0) {
            return Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= tol * approxLength(dx, dy);
        }
        return false;
    }

    // Fixed-point square root (8 fractional bits) by Newton iteration
    public static int isqrt(int n) {
        if(n == 0) {
            return 0;
        }
        int guess = n;
        int iterations = 0;
        for(;;) {
            // Newton step for sqrt(n * 256): the average of guess and n * 256 / guess. The
            // division runs before the * 256, so fractional precision is lost. For n = 6400 the
            // fixed point is 1280.
            int next = guess + n / guess * 256 >> 1;
            // Stops once two guesses differ by less than 256 (1.0 with 8 fractional bits) and
            // returns the earlier guess.
            if((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    public static void loadFrames() {
        try {
            DataInputStream stream = new DataInputStream("/RF08/f7".getClass().getResourceAsStream("/RF08/f7"));
            // The first byte gives the record count, and each record takes 67 bytes; any exception
            // is swallowed, so recordData may stay null or be only partly filled.
            recordCount = stream.readByte();
            recordData = new byte[recordCount * 67];
            stream.readFully(recordData);
            stream.close();
            Object marker = null;
        } catch (Exception ex) {}
    }

    public static void incrementHits(int row, int col) {
        hitCounts[row][col]++;
    }

    // Stores six bytes per event in the event buffer
    public static void recordEvent(int side) {
        // Chooses the unit to credit: activeUnit in phase 99, else Unit.target, else lastAttacker
        // when prevTarget has index 0 and lastAttacker is on this side, else prevTarget.
        extraRows++;
        Unit source;
        if(phase == 99) {
            source = GameState.activeUnit;
        } else if(Unit.target != null) {
            source = Unit.target;
        } else if(Unit.prevTarget != null && Unit.prevTarget.index == 0 && Unit.lastAttacker != null && Unit.lastAttacker.arena.side == side) {
            source = Unit.lastAttacker;
        } else {
            source = Unit.prevTarget;
        }
        // The slot comes from the two score2 totals minus one, so a call made after the first
        // score writes slot 0.
        int slot = GameState.active2.score2 + GameState.activeAi.score2 - 1;
        if(slot >= 100) {
            return;
        }
        // Record layout: byte 0 side, byte 1 source id, byte 2 source side, byte 3 phase code,
        // byte 4 cameraStart, byte 5 guard id or -1.
        eventBuffer2[slot * 6] = (byte)side;
        eventBuffer2[slot * 6 + 2] = (byte)source.arena.side;
        // Phases 3 and 4 add 90 to crackLevel, phase 99 stores -2 or -1 by inverted, and other
        // phases store crackLevel as is.
        if(phase != 3 && phase != 4) {
            if(phase == 99) {
                if(inverted) {
                    eventBuffer2[slot * 6 + 3] = -2;
                } else {
                    eventBuffer2[slot * 6 + 3] = -1;
                }
            } else {
                eventBuffer2[slot * 6 + 3] = (byte)crackLevel;
            }
        } else {
            eventBuffer2[slot * 6 + 3] = (byte)(crackLevel + 90);
        }
        eventBuffer2[slot * 6 + 4] = (byte)cameraStart;
        int[] limits = {45, 90, 15, 30};
        // Caps crackLevel per phase at 45, 90, 15 or 30, keeping the +90 for phases 3 and 4, and
        // clears byte 4. For phase 3 with crackLevel 20, byte 3 becomes 105 and byte 4 becomes 0.
        if(phase >= 1 && phase <= 4 && crackLevel >= limits[phase - 1]) {
            eventBuffer2[slot * 6 + 3] = (byte)(limits[phase - 1] + (phase >= 3 ? 90 : 0));
            eventBuffer2[slot * 6 + 4] = 0;
        }
        if(source.arena.side == 0) {
            eventBuffer2[slot * 6 + 5] = -1;
            // For side 0, the id is cellData byte 8 of the slot whose label is the same String
            // object as the unit's item name; == compares references, not text.
            for(int k = 0; k < 21; k++) {
                if(itemNames[source.index] == labels[0][k]) {
                    eventBuffer2[slot * 6 + 1] = cellData[0 + k * 14 + 8];
                }
                if(Unit.guard != null && itemNames[Unit.guard.index] == labels[0][k] && Unit.guard != source) {
                    eventBuffer2[slot * 6 + 5] = cellData[0 + k * 14 + 8];
                }
            }
        } else {
            eventBuffer2[slot * 6 + 1] = (byte)source.index;
        }
    }

    /**
     * Buffer sizes are fixed, and parseShortNames must run after levelData is read, since it
     * slices that buffer.
     */
    static void loadResources() {
        levelData = new byte[75068];
        readResource("/RF08/d", levelData);
        parseShortNames();
        layoutData = new byte[4865];
        readResource("/RF08/cb", layoutData);
    }

    private static void parseShortNames() {
        if(labels2 == null) {
            labels2 = new String[208];
        }
        for(int i = 0; i < 208; i++) {
            // Each 15-byte record from 208 holds a three-byte name at record offset 3, decoded
            // with the platform default charset.
            labels2[i] = new String(levelData, 208 + 15 * i + 3, 3);
        }
    }

    private static void parseLongNames() {
        if(equipNames == null) {
            // The array is sized once, with two extra entries when slotCount is 56; later changes
            // to slotCount do not resize it.
            equipNames = new String[slotCount == 56 ? slotCount + 2 : slotCount];
        }
        for(int i = 0; i < (slotCount == 56 ? slotCount + 2 : slotCount); i++) {
            // An id of -1 marks an empty slot, which keeps whatever name it had.
            if(itemIds[i] != -1) {
                int offset = 208 + 15 * itemIds[i];
                int spare1 = 0;
                int spare2 = 0;
                short code = readShort(levelData, offset);
                offset += 2;
                byte kind = levelData[offset++];
                equipNames[i] = decodeString(code, kind);
            }
        }
    }

    private static void initSlots() {
        if(levelData == null) {
            loadResources();
        }
        // Loads the level tables on first use; empty slots get -1 as their first state byte.
        for(int i = 0; i < (boardType == 4 ? slotCount + 2 : slotCount); i++) {
            if(itemIds[i] == -1) {
                cardState[i][0] = -1;
            } else {
                cardState[i][0] = levelData[itemIds[i]];
            }
        }
    }

    /**
     * Mode 6 maps 0..3 to 0, 4..6 to 1, 7..10 to 2 and 11+ to 3; mode 7 gives value / 5 (12 gives
     * 2); any other mode gives 0.
     */
    static int zoneBonus(int value, int mode) {
        int bonus = 0;
        if(mode == 6) {
            if(value < 7) {
                bonus = value > 3 ? 1 : 0;
            } else {
                bonus = value > 10 ? 3 : 2;
            }
        } else if(mode == 7) {
            bonus = value / 5;
        }
        return bonus;
    }

    static void loadUnit(int side, int group, int mode) {
        int offset = 208 + 15 * group;
        int spare1 = 0;
        int spare2 = 0;
        short code = readShort(levelData, offset);
        offset += 2;
        byte kind = levelData[offset++];
        sideNames[side] = decodeString(code, kind);
        // Skips the three-byte name that parseShortNames reads; each of the next four bytes holds
        // a high nibble used in mode 0 and a low nibble used otherwise.
        offset += 3;
        int packed = levelData[offset++] & 255;
        int hi = packed >> 4;
        int lo = packed & 15;
        int packed2 = levelData[offset++] & 255;
        int hi2 = packed2 >> 4;
        int lo2 = packed2 & 15;
        int packed3 = levelData[offset++] & 255;
        int hi3 = packed3 >> 4;
        int lo3 = packed3 & 15;
        int packed4 = levelData[offset++] & 255;
        int hi4 = packed4 >> 4;
        int lo4 = packed4 & 15;
        if(side == 0) {
            lastMoveA = levelData[offset++];
            GameState.active2.loadStage(lastMoveA);
        } else {
            lastMoveB = levelData[offset++];
            GameState.activeAi.loadStage(lastMoveB);
        }
        int style = 19;
        // The style depends on frame >> 3 (frames 16..23 give 2), with some groups excepted, and
        // defaults to 19.
        if(frame >> 3 == 2) {
            style = group != 64 && group != 66 ? 13 : 19;
        } else if(frame >> 3 == 3) {
            style = group == 53 ? 19 : 13;
        } else if(frame >> 3 == 4) {
            style = group != 72 && group != 76 ? 14 : 13;
        }
        if(mode == 0) {
            flagBuffer[side] = (byte)hi;
            SpriteSheet.buildPalette(side, 19, hi, hi2, hi3, style, 19, false, hintLevel == 1, hi4, 0);
        } else {
            flagBuffer[side] = (byte)lo;
            SpriteSheet.buildPalette(side, 19, lo, lo2, lo3, style, 19, false, hintLevel == 1, lo4, 0);
        }
        if(side == 1) {
            paletteIndex[0] = (byte)hi;
            paletteIndex[1] = (byte)lo;
        }
        // Must run before the loop below, which reads cellData bytes 0, 6 and 9 that loadUnitData
        // writes.
        loadUnitData(side, group);
        byte p1 = levelData[offset++];
        // A nibble of 0 becomes 7 and 7 becomes 0; the last two stats are stored unchanged. With
        // bytes 2+1+3+4+1+4, the record ends at 15 bytes.
        sideStats[side][0] = (byte)(7 - (p1 >> 4 & 15));
        sideStats[side][1] = (byte)(7 - (p1 & 15));
        byte p2 = levelData[offset++];
        sideStats[side][2] = (byte)(7 - (p2 >> 4 & 15));
        sideStats[side][3] = (byte)(7 - (p2 & 15));
        byte p3 = levelData[offset++];
        sideStats[side][4] = (byte)(7 - (p3 >> 4 & 15));
        sideStats[side][5] = (byte)(7 - (p3 & 15));
        byte p4 = levelData[offset++];
        sideStats[side][6] = (byte)(p4 >> 4 & 15);
        sideStats[side][7] = (byte)(p4 & 15);
        int count = 0;
        byte[][] seen = new byte[22][4];
        for(int j = 0; j < 21; j++) {
            int base = side * 294 + j * 14;
            // Byte 9 packs flip in bits 2-3, tall in bits 4-5 (+15) and wide in bits 6-7 (+12).
            // For 0x94: flip 1, tall 16, wide 14.
            int attr = cellData[base + 9] & 255;
            byte flip = (byte)(attr >> 2 & 3);
            byte wide = (byte)((attr >> 6 & 3) + 12);
            byte tall = (byte)((attr >> 4 & 3) + 15);
            if(flip == 2) {
                tall = wide;
            }
            int anim = 0;
            // Animation priority: flag 32, then 16, 2 and 4, then a zero byte 0; otherwise 0.
            if((cellData[base + 6] & 32) != 0) {
                anim = 5;
            } else if((cellData[base + 6] & 16) != 0) {
                anim = 4;
            } else if((cellData[base + 6] & 2) != 0) {
                anim = 3;
            } else if((cellData[base + 6] & 4) != 0) {
                anim = 2;
            } else if(cellData[base + 0] == 0) {
                anim = 1;
            }
            if(j == 0) {
                int pick = 6;
                if(6 == (mode == 0 ? hi : lo)) {
                    pick = 6;
                }
                SpriteSheet.buildPalette(2 + side, pick, pick, pick, pick, wide, tall, flip == 1, hintLevel == 1, hi4, anim);
            }
            // Reuse an already built palette with the same attributes
            int found = 0;
            for(int k = 1; k < count; k++) {
                if(seen[k][0] == tall && seen[k][1] == wide && seen[k][2] == anim && seen[k][3] == flip) {
                    found = 1;
                    cellData[base + 9] = (byte)(6 + 22 * side + k);
                    break;
                }
            }
            if(found == 0) {
                seen[count][0] = tall;
                seen[count][1] = wide;
                seen[count][2] = (byte)anim;
                seen[count][3] = flip;
                boolean hinted = hintLevel == 1;
                if(mode == 0) {
                    SpriteSheet.buildPalette(6 + 22 * side + count, 19, hi, hi2, hi3, wide, tall, flip == 1, hinted, hi4, anim);
                } else {
                    SpriteSheet.buildPalette(6 + 22 * side + count, 19, lo, lo2, lo3, wide, tall, flip == 1, hinted, lo4, anim);
                }
                // Each new combination takes the next slot from 6 + 22 * side, and byte 9 is
                // overwritten with that slot number, so the attribute bits are gone once loadUnit
                // returns.
                cellData[base + 9] = (byte)(6 + 22 * side + count);
                count++;
            }
        }
    }

    static String readName(int group, int index) {
        // Each entry is 9 bytes at 3328, with 21 entries per group; the kind is the high nibble of
        // the third byte.
        int offset = 3328 + (group * 21 + index) * 9;
        short code = readShort(levelData, offset);
        offset += 2;
        int kind = (levelData[offset] & 255) >> 4;
        offset++;
        return decodeString(code, kind);
    }

    static int findLevel(int level) {
        // When countdown < 15 and gameMode > 5, the level shifts to level + (level+1)/8 - 1, so 3
        // becomes 2 and 7 stays 7.
        if(countdown < 15 && gameMode > 9 - 4) {
            level = level + (level + 1) / 8 - 1;
        }
        for(int i = 10; i >= 0; i--) {
            int offset = 3328 + (level * 21 + i) * 9;
            readShort(levelData, offset);
            offset += 2;
            int spare = (levelData[offset] & 255) >> 4;
            // Tests the low nibble of entry byte 4, the nibble loadUnitData stores as 7 minus
            // itself in cellData byte 0. The scan runs from entry 10 down and returns 8 when no
            // entry matches.
            if((byte)(levelData[offset + 2] & 15) == 4) {
                return i;
            }
        }
        return 9 - 1;
    }

    static void loadUnitData(int side, int state) {
        for(int i = 0; i < (boardType == 4 && countdown < 15 ? 22 - 1 : 22 - 1); i++) {
            if(i >= 21) {
                labels[side][i] = labels[side][i - 4];
            } else {
                int base = side * 294 + i * 14;
                // Entry bytes 0-1 hold the name code, and byte 2 holds the kind in its high nibble
                // and byte 7's value in its low nibble.
                int offset = 3328 + 9 * (state * 21 + i);
                int code = readShort(levelData, offset) & 0xffff;
                offset += 2;
                int packed = levelData[offset] & 255;
                int hi = packed >> 4;
                offset++;
                labels[side][i] = decodeString(code, hi);
                byte p1 = levelData[offset];
                // Nibble pairs become 7 minus the nibble in bytes 2 and 3, then 1 and 0, then 10
                // and 11.
                cellData[base + 2] = (byte)(7 - (p1 >> 4 & 15));
                cellData[base + 3] = (byte)(7 - (p1 & 15));
                offset++;
                byte p2 = levelData[offset];
                cellData[base + 1] = (byte)(7 - (p2 >> 4 & 15));
                cellData[base + 0] = (byte)(7 - (p2 & 15));
                offset++;
                byte p3 = levelData[offset];
                cellData[base + 10] = (byte)(7 - (p3 >> 4 & 15));
                cellData[base + 11] = (byte)(7 - (p3 & 15));
                offset++;
                byte p4 = levelData[offset];
                // Byte 12 takes the low three bits of p4 and byte 13 takes bits 3-7 plus 16; byte
                // 5 below reuses the low nibble of the same byte.
                cellData[base + 12] = (byte)(p4 & 7);
                cellData[base + 13] = (byte)((p4 >> 3 & 31) + 16);
                cellData[base + 7] = (byte)(packed & 15);
                offset++;
                cellData[base + 9] = levelData[offset];
                // Byte 4 is written only for these levels; otherwise it keeps its previous value.
                if(levelId == 103 || levelId == 110 || levelId == 104 || levelId == 135) {
                    randomizeStance(side, i);
                }
                cellData[base + 5] = (byte)(p4 & 15);
                offset++;
                cellData[base + 6] = levelData[offset];
                cellData[base + 8] = (byte)i;
            }
        }
    }

    public static void randomizeStance(int side, int i) {
        int base = side * 294 + i * 14;
        // The roll is 1..100: 1..50 gives stance 1 (50%), 51..70 gives 0 (20%) and 71..100 gives 2
        // (30%).
        int roll = randomRange(1, 100);
        if(roll <= 50) {
            cellData[base + 4] = 1;
        } else if(roll <= 70) {
            cellData[base + 4] = 0;
        } else {
            cellData[base + 4] = 2;
        }
    }
}
