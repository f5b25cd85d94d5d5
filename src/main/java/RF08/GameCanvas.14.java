/*
 * A Canvas that draws heads-up pieces (the aim slider, option labels, bitmap-font text and a timed
 * banner), records each frame's sprite draws into a ring buffer so they can be stepped through
 * later, and turns raw key events into per-tick masks. All state is static and shared with
 * GameState, Unit, Actor and SpriteSheet. Key events only queue snapshots of the pressed-key mask;
 * updateKeys must run once per tick before the isKey* queries read the derived masks. A frame is
 * recorded by calling beginRecord, then recordEvent once per sprite, then commitRecord;
 * playbackStep and replayEvents read records back.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    public static long elapsedTime = 0L;
    public static int screenState = 1;
    public static int animFrame2 = 0;
    private static Graphics screenGraphics;
    static boolean hasSavedGame;
    public static String strings[];
    static int counter;
    static int cupShifts[];
    static int cellMap[][];
    public static short mapData[][];
    private static byte dataBuffer[];
    public static int levelId;
    private static SpriteSheet barSprites;
    private static Image frameImageC;
    private static Image bannerImage3;
    private static Image bannerImage4;
    private static Image backgroundImage4;
    public static Image altIcon;
    public static Image altIconB;
    static Graphics backGraphics2;
    public static boolean debugMode = false;
    private static StringBuffer textBuffer = new StringBuffer();
    public static byte keyBuffer[] = new byte[6];
    private static boolean centered = false;
    static int clipLeft;
    static int clipRight;
    public static int menuState = 0;
    public static int phase;
    protected static int viewX;
    protected static int viewY;
    static Graphics tempGraphics;
    static int cameraX;
    static int bannerX;
    static int bannerY;
    static int countA;
    static int cameraY;
    static int difficulty2 = 3;
    static int speedLevel = 3;
    static boolean altText = false;
    public static int sliderX = 0;
    public static boolean sliderMovesRight = true;
    public static int initialTime = 10;
    public static int sliderY = 284;
    public static int currentForm;
    public static boolean sliderVisible = false;
    public static int lastDirection;
    public static int aiLevel;
    public static boolean needsFlush;
    static int hintIndex;
    /**
     * Extra pixels added after each glyph, one entry per font index 0 to 2; font 0 draws glyphs
     * one pixel tighter.
     */
    static final byte charSpacing[] = {
        -1, 1, 1
    };
    static byte charWidths[] = new byte[3];
    static byte charOffsets[] = new byte[3];
    public static boolean introShown = false;
    public static int highScore;
    public static int exitCode;
    public static int lives;
    private static short palette2[];
    public static int laneNow;
    public static int laneBefore;
    public static int currentPos;
    public static boolean ringWrapped;
    /**
     * Staging area for one record: length, view x and y, four shorts per sprite, then a trailing
     * copy of the length. With 3 header slots and 1 trailer, 224 slots are left, so a record holds
     * at most 56 sprites.
     */
    private static short eventBuffer[] = new short[228];
    private static int eventLength;
    public static boolean paused = true;
    private static int cooldown = 0;
    /**
     * One press time per mask bit; the masks from keyToMask go up to 131072, which is bit 17,
     * hence 18 slots.
     */
    private static long keyTimes[] = new long[18];
    public static int idleTicks = 0;
    public static int flagBits = 0;
    private static int keysReleased = 0;
    static int holdFrames;
    static int lastPressed;
    static int repeatKeys;
    static int pendingKeys;
    /**
     * Circular queue of key-mask snapshots. One slot is always left empty to tell full from empty,
     * so it holds at most 5 entries.
     */
    private static int keyQueue[] = new int[6];
    private static long keyQueueTime[] = new long[6];
    private static byte queueTail;
    private static byte queueHead;
    public static int phase2;
    public static int colorBg = 0;
    public static int colorFg = 0;
    public static int colorBgAlt = 0;
    public static int colorFgAlt = 0;
    private static int paletteIndex[] = new int[2];
    private static int paletteColors[] = {
        0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 
        15070309, 4473935, 11272322, 8727810
    };
    private static byte flagBuffer[] = new byte[2];
    
    private static void updateSlider()
    {
        int yOffset = 0;
        if(phase2 == 6)
            yOffset = 20;
        // The slider is shown only while the leader can advance and the aim range is not empty,
        // and only in phase 0 (outside phase 99) or during a charge.
        sliderVisible = (GameState.phase == 0 && phase != 99 || GameState.chargeActive) && (Unit.target == null || Unit.target.arena.phase == 0) && Unit.leader != null && Unit.leader.canAdvance() && Unit.minAimY != Unit.maxAimY;
        if(phase2 == 6 && GameState.levelId != 11 && GameState.levelId != 29)
            sliderVisible = false;
        if(!sliderVisible)
        {
            // While hidden in phase 0, the thumb is parked at the middle of the 90-pixel track and
            // set to move right, so each aim starts from the same place.
            if(GameState.phase == 0)
            {
                sliderMovesRight = true;
                sliderX = initialTime + 45;
            }
            return;
        }
        int sliderHeight = barSprites.heights[2] - 2;
        currentForm = 90;
        if(GameState.isHomeTurn() && GameState.isWon)
            currentForm -= 36;
        int range = Unit.maxAimY - Unit.minAimY;
        if(range == 0)
            range = 1;
        // The band from -9216 to 9216 in aim units is mapped onto the track of currentForm pixels.
        // Example: minAimY -18432, maxAimY 18432, range 36864, initialTime 10 gives fillWidth
        // 18432*90/36864 = 45 and fillX 10 + 9216*90/36864 = 32 after truncation.
        int fillWidth = 18432 * currentForm / range;
        int fillX = initialTime + (-9216 - Unit.minAimY) * currentForm / range;
        if(GameState.isHomeTurn() && GameState.isWon)
            fillX += 18;
        // Clip the band to the track, from initialTime to initialTime+90, and keep it at least 2
        // pixels wide so it stays visible.
        if(fillX + fillWidth > initialTime + 90)
            fillWidth = initialTime + 90 - fillX;
        if(fillX < initialTime)
        {
            fillWidth = fillX + fillWidth - initialTime;
            fillX = initialTime;
        }
        if(fillWidth < 2)
            fillWidth = 2;
        int rightFillX = fillX - initialTime > 90 ? 90 + initialTime : fillX;
        int sheetIndex = 2;
        screenGraphics.setClip(initialTime, sliderY - yOffset, barSprites.widths[sheetIndex], barSprites.heights[sheetIndex]);
        barSprites.drawImage(screenGraphics, sheetIndex, initialTime, sliderY - yOffset, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        // Two black rectangles cover the track left and right of the band, leaving only the band
        // showing through the bar sprite.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(initialTime + 1, sliderY + 1 - yOffset, rightFillX - initialTime - 1, sliderHeight);
        screenGraphics.fillRect(rightFillX + fillWidth, sliderY + 1 - yOffset, initialTime + barSprites.widths[sheetIndex] - (rightFillX + fillWidth + 1), sliderHeight);
        int thumbIdx = 4;
        byte bWidth = barSprites.widths[thumbIdx];
        barSprites.drawImage(screenGraphics, thumbIdx, sliderX - (bWidth + 1) / 2, (sliderY - 2) - yOffset, 0);
        // the thumb stays put while an action is being carried out
        if((Unit.actionPhase == 3 || Unit.leader != null && Unit.leader.order == 4) && (GameState.phase == 0 || GameState.subState == 10))
            return;
        // The thumb moves 9 pixels per call and turns at either end of the 90-pixel track, so one
        // sweep takes 10 calls.
        sliderX += sliderMovesRight ? 9 : -9;
        if(sliderX >= initialTime + 90)
        {
            sliderX = initialTime + 90;
            sliderMovesRight = false;
        } else
        if(sliderX <= initialTime)
        {
            sliderX = initialTime;
            sliderMovesRight = true;
        }
    }

    private static void drawOptionsMenu()
    {
        // Labels are only drawn for lane 0.
        if(GameState.activeLane != 0)
            return;
        // Holds up to four string indices. Items are stacked upward from y 282, 14 pixels apart,
        // with the heading strings[251] one row above them.
        int labelIndices[] = {
            0, 0, 0, 0
        };
        int count = 0;
        switch(GameState.subState)
        {
        default:
            break;

        case 5:
            if(GameState.isHomeTurn())
            {
                labelIndices[count++] = 286;
                labelIndices[count++] = 287;
                labelIndices[count++] = 288;
                labelIndices[count++] = 289;
            }
            break;

        case 6:
            labelIndices[count++] = 294;
            labelIndices[count++] = 295;
            if(GameState.isHomeTurn())
                labelIndices[count++] = 291;
            else
            if(GameState.noneIndex != -1)
            {
                // The command bar is drawn once for the unit at noneIndex; resetting the index to
                // -1 stops it from being drawn on later frames.
                drawCommandBar(GameState.active2.units[GameState.noneIndex], true);
                GameState.noneIndex = -1;
            }
            break;

        case 9:
            labelIndices[count++] = 292;
            labelIndices[count++] = 290;
            break;
        }
        if(count > 0)
        {
            // Example with two items: the heading is drawn at y 240 and the items at 254 and 268.
            drawText(screenGraphics, strings[251], 4, 282 - (count + 1) * 14, 2, 1, 0);
            for(int i = 0; i < count; i++)
                drawText(screenGraphics, strings[labelIndices[i]], 4, 282 + (i - count) * 14, 2, 1, 0);

        }
    }

    public static void flushPending()
    {
        // Draws the actor once at the stored position, then clears the flag so later calls do
        // nothing until needsFlush is set again.
        if(needsFlush)
        {
            Actor.SAFE_ACTOR.screenX = lastDirection;
            Actor.SAFE_ACTOR.screenY = aiLevel;
            Actor.SAFE_ACTOR.render(screenGraphics, viewX, viewY);
            Actor.SAFE_ACTOR.advanceFrame();
            needsFlush = false;
        }
    }

    /**
     * Draws characters startIndex up to endIndex but aligns using the width of the whole string.
     * Type bit 4 aligns right, bit 2 centres horizontally, bit 8 aligns the bottom using the full
     * glyph height and 0x10 centres vertically using the height minus the offset. Returns the
     * measured width, which is also kept in hintIndex.
     */
    private static int drawText(Graphics g, String s, int startIndex, int endIndex, int x, int y, int type, int fontIndex, int fxIndex)
    {
        // Font 0 is always drawn with effect 0.
        if(fontIndex == 0)
            fxIndex = 0;
        SpriteSheet font = SpriteSheet.sheets[22 + fontIndex];
        g.setClip(0, 0, 240, 320);
        font.setPalette(fxIndex);
        byte fullHeight = charWidths[fontIndex];
        int height = charWidths[fontIndex] - charOffsets[fontIndex];
        int width = measureText(s, fontIndex);
        hintIndex = width;
        if((type & 4) != 0)
            x -= width;
        else
        if((type & 2) != 0)
            x -= width >> 1;
        if((type & 8) != 0)
            y -= fullHeight;
        else
        if((type & 0x10) != 0)
            y -= height >> 1;
        for(int i = startIndex; i < endIndex; i++)
        {
            char q = s.charAt(i);
            // The characters '~', '$' and '|' draw small sprites in place of glyphs and do not
            // move x.
            if(q == '~' || q == '$' || q == '|')
            {
                g.setClip(0, 0, 240, 320);
                if(q == '|')
                {
                    // When centered is set, anything not wholly inside clipLeft to clipRight is
                    // skipped, but x still advances so the text after it stays in place.
                    if(!centered || x - 3 > clipLeft && x - 3 + 6 < clipRight)
                        drawPoint(x - 2, y + 3, 0xffa400, 0xff7100);
                } else
                {
                    boolean isHome = q == '~';
                    Actor.flashLamp.sprite.drawFrame(g, isHome ? 13 : 33, 0, x + 4 + (isHome ? 0 : 3), y + (isHome ? 9 : 2), 0, 0, 0);
                }
                continue;
            }
            int code = charIndex(q);
            // Characters without a glyph leave a gap of 4 pixels plus the font spacing.
            if(code == -1)
                x += 4 + charSpacing[fontIndex];
            else
            {
                int charWidth = glyphAdvance(font, code);
                charWidth += charSpacing[fontIndex];
                if(!centered || x > clipLeft && x + charWidth < clipRight)
                    font.drawGroup(g, code, x, y, 0, 0, 0);
                x += charWidth;
            }
        }

        return hintIndex;
    }

    /**
     * Returns a glyph index, or -1 when the character has no glyph. Letters and digits are offsets
     * from upperBase, lowerBase and digitBase; any other character is looked up by its position in
     * the table string.
     */
    private static int charIndex(char c)
    {
        int code = -1;
        if(c >= 'A' && c <= 'Z')
        {
            code = (c - 65) + upperBase;
        } else
        {
            if(c >= 'a' && c <= 'z')
                return (c - 97) + lowerBase;
            if(c >= '0' && c <= '9')
                return (c - 48) + digitBase;
            code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(c);
        }
        return code;
    }

    /**
     * Adds each glyph's advance plus the spacing, then takes off one spacing so there is a gap
     * only between glyphs. Example for font 0 with advances 6 and 5: (6-1)+(5-1)+1 = 10. An empty
     * string gives -charSpacing[i].
     */
    private static int measureText(String s, int i)
    {
        int width = 0;
        int length = s.length();
        SpriteSheet font = SpriteSheet.sheets[22 + i];
        for(int j = 0; j < length; j++)
        {
            int idx = charIndex(s.charAt(j));
            if(idx == -1)
                width += 4 + charSpacing[i];
            else
                width += glyphAdvance(font, idx) + charSpacing[i];
        }

        width -= charSpacing[i];
        return width;
    }

    private static int glyphAdvance(SpriteSheet font, int j)
    {
        // Each glyph has four entries in partData; the third one is its advance width.
        return font.partData[j * 4 + 2];
    }

    private static void drawBanner2()
    {
        Actor actor = Actor.bannerActor;
        // On the first call in phase 13 the banner animation is started and highScore becomes a
        // countdown, so the banner is drawn for the next 100 calls.
        if(GameState.phase == 13 && !introShown)
        {
            actor.setFrameRange(difficulty2 + 1, true);
            introShown = true;
            highScore = 100;
        }
        if(highScore-- > 0)
        {
            if(actor.frameIndex == 0)
            {
                SpriteSheet.sheets[17].drawAt(screenGraphics, actor.frameIndex, actor.frameStep, 62, 24, 0, 0);
                drawText(screenGraphics, strings[140 + speedLevel + (altText ? 1 : 0)], 151, 36, 1, 18, 1);
            } else
            {
                SpriteSheet.sheets[17].drawAt(screenGraphics, actor.frameIndex, actor.frameStep, 0, 272, 0, 0);
                drawText(screenGraphics, strings[152 + difficulty2], 32, 284, 1, 17, 1);
                drawText(screenGraphics, "" + exitCode, 95, 284, 1, 17, 1);
                // Counts below 10 are moved 4 pixels right.
                drawText(screenGraphics, lives + "", 139 + (lives > 9 ? 0 : 4), 284, 1, 17, 1);
                int defaultWidth = drawText(screenGraphics, "C", 167, 284, 1, 20, 1);
                screenGraphics.setColor(0xffffff);
                // The small disc and line are placed just left of the text's left edge, using the
                // width returned for "C".
                screenGraphics.fillArc(167 - defaultWidth - 4, 278, 4, 4, 0, 360);
                screenGraphics.setColor(255, 108, 12);
                screenGraphics.drawLine(167 - defaultWidth - 3, 280, 167 - defaultWidth - 2, 280);
            }
        }
    }

    public static boolean canRecord()
    {
        // Recording goes ahead only when this returns false: screenState 4 together with phase 0,
        // subState 11, or phase 1 at subState 0 with cursorStep no more than 14.
        return screenState != 4 || GameState.phase != 0 && GameState.subState != 11 && (GameState.phase != 1 || GameState.subState != 0 || GameState.cursorStep > 14);
    }

    public static void beginRecord()
    {
        if(canRecord())
            return;
        // Slots 0 and 1 and 2 are the header; slot 0 is filled in by commitRecord.
        eventLength = 3;
        eventBuffer[1] = (short)viewX;
        eventBuffer[2] = (short)viewY;
    }

    public static void recordEvent(int type, int x, int y, boolean visible, boolean glow, int anchor, int index)
    {
        if(canRecord())
            return;
        // Packs one draw into four shorts. The index must fit in 8 bits because it is read back
        // with & 0xff, and x and y lose their top bit to the one-bit flag. Example: x 100 with
        // visible set is stored as 201 and read back as 201>>1 = 100 with flag 1.
        eventBuffer[eventLength++] = (short)((type << 8) + index);
        eventBuffer[eventLength++] = (short)((x << 1) + (visible ? 1 : 0));
        eventBuffer[eventLength++] = (short)((y << 1) + (glow ? 1 : 0));
        eventBuffer[eventLength++] = (short)anchor;
    }

    /**
     * laneNow is the start of the oldest record in palette2 and laneBefore is where the next one
     * is written. The ring is 2580 shorts long.
     */
    public static void commitRecord()
    {
        if(canRecord())
            return;
        int remaining = 0;
        // Works out the free space in the ring. Example: laneBefore 2570 and laneNow 100 give 2580
        // - 2570 + 100 = 110 free.
        if(laneNow >= laneBefore && ringWrapped)
            remaining = laneNow - laneBefore;
        else
            remaining = 2580 - laneBefore + laneNow;
        // Reserves the trailing length slot.
        eventLength++;
        // drop the oldest records until the new one fits in the ring buffer
        while(remaining <= eventLength)
        {
            // Each record starts with its own length, so the oldest one is dropped by moving
            // laneNow forward past it.
            remaining += palette2[laneNow];
            laneNow += palette2[laneNow];
            if(laneNow >= 2580)
                laneNow -= 2580;
        }

        // The length is stored at both ends so playback can step forward, reading the first slot,
        // or backward, reading the slot just before the position.
        eventBuffer[0] = (short)eventLength;
        eventBuffer[eventLength - 1] = (short)eventLength;
        if(laneBefore + eventLength < 2580)
        {
            System.arraycopy(eventBuffer, 0, palette2, laneBefore, eventLength);
            laneBefore += eventLength;
        } else
        {
            // A record that runs past the end is split. Example: laneBefore 2575 and length 12
            // copy 5 shorts to the end, 7 to the start, and leave laneBefore at 7.
            int off = 2580 - laneBefore;
            System.arraycopy(eventBuffer, 0, palette2, laneBefore, off);
            System.arraycopy(eventBuffer, off, palette2, 0, eventLength - off);
            laneBefore = eventLength - off;
        }
        ringWrapped = true;
    }

    public static boolean playbackStep()
    {
        boolean retVal = false;
        try
        {
            // The mask 68 is 4 plus 64, the masks for '6' and '4'. When paused, every call waits
            // about 140 ms and then steps forward one record.
            if(paused || isKeyPressed(68) || isKeyHeld(68))
            {
                if(paused)
                {
                    long timeToWait = System.currentTimeMillis() + 140L;
                    do
                        if(System.currentTimeMillis() >= timeToWait)
                            break;
                    while(true);
                }
                if(!paused && (isKeyPressed(4) || isKeyHeld(4)) || paused)
                {
                    // Reaching the write position means the newest record has been shown, so
                    // playback leaves pause and the call returns true.
                    if(currentPos == laneBefore)
                    {
                        retVal = true;
                        paused = false;
                        return retVal;
                    }
                    eventLength = palette2[currentPos];
                    // cooldown counts forward steps so that backward steps cannot go further back
                    // than the first record that was shown.
                    cooldown++;
                    if(currentPos + eventLength < 2580)
                    {
                        System.arraycopy(palette2, currentPos, eventBuffer, 0, eventLength);
                    } else
                    {
                        int off = 2580 - currentPos;
                        System.arraycopy(palette2, currentPos, eventBuffer, 0, off);
                        System.arraycopy(palette2, 0, eventBuffer, off, eventLength - off);
                    }
                    currentPos += eventLength;
                    if(currentPos >= 2580)
                        currentPos -= 2580;
                } else
                if(!paused && (isKeyPressed(64) || isKeyHeld(64)))
                {
                    // Stepping back stops at the oldest record, laneNow.
                    if(currentPos == laneNow)
                        return false;
                    if(cooldown <= 0)
                        return false;
                    cooldown--;
                    int m_nPtr = currentPos - 1;
                    if(m_nPtr < 0)
                        m_nPtr += 2580;
                    // The slot just before currentPos is the trailing length of the previous
                    // record.
                    eventLength = palette2[m_nPtr];
                    if(currentPos - eventLength >= 0)
                    {
                        System.arraycopy(palette2, currentPos - eventLength, eventBuffer, 0, eventLength);
                    } else
                    {
                        // A record that wraps around the end is joined back together. Example:
                        // currentPos 5 and length 12 take 7 shorts from 2573 onward into slots 0
                        // to 6, and 5 shorts from slot 0 onward into slots 7 to 11.
                        System.arraycopy(palette2, 0, eventBuffer, eventLength - currentPos, currentPos);
                        System.arraycopy(palette2, 2580 - (eventLength - currentPos), eventBuffer, 0, eventLength - currentPos);
                    }
                    currentPos -= eventLength;
                    if(currentPos < 0)
                        currentPos += 2580;
                }
                drawAroundCamera(eventBuffer[1], eventBuffer[2]);
                // Stops before the trailing length slot. Each group of four unpacks the type and
                // index, x and y with their flag bits, and the anchor value.
                for(int i = 3; i < eventLength - 1; i += 4)
                {
                    int type = eventBuffer[i] >> 8;
                    int index = eventBuffer[i] & 0xff;
                    int xx = eventBuffer[i + 1] >> 1;
                    int yy = eventBuffer[i + 2] >> 1;
                    boolean anchor = (eventBuffer[i + 1] & 1) == 1;
                    boolean index2 = (eventBuffer[i + 2] & 1) == 1;
                    short direction = eventBuffer[i + 3];
                    SpriteSheet.sheets[type].draw(screenGraphics, xx, yy, anchor, index2, direction, index);
                }

            }
        }
        catch(Exception e)
        {
        }
        return retVal;
    }

    private static void replayEvents()
    {
        // Redraws whatever record is in eventBuffer without moving the playback position.
        drawAroundCamera(eventBuffer[1], eventBuffer[2]);
        for(int i = 3; i < eventLength - 1; i += 4)
        {
            int type = eventBuffer[i] >> 8;
            int index = eventBuffer[i] & 0xff;
            int xx = eventBuffer[i + 1] >> 1;
            int yy = eventBuffer[i + 2] >> 1;
            boolean anchor = (eventBuffer[i + 1] & 1) == 1;
            boolean index2 = (eventBuffer[i + 2] & 1) == 1;
            short direction = eventBuffer[i + 3];
            SpriteSheet.sheets[type].draw(screenGraphics, xx, yy, anchor, index2, direction, index);
        }

    }

    static void resetKeys()
    {
        idleTicks = 0;
        flagBits = 0;
        keysReleased = 0;
        repeatKeys = 0;
        lastPressed = 0;
        holdFrames = 0;
        pendingKeys = 0;
        for(int i = 0; i < 6; i++)
        {
            keyQueue[i] = 0;
            keyQueueTime[i] = 0L;
        }

        queueHead = 0;
        queueTail = 0;
    }

    static boolean queueKey(int key)
    {
        // When the queue is full the snapshot is dropped and false is returned.
        if((queueTail + 1) % 6 == queueHead)
            return false;
        keyQueue[queueTail] = key;
        queueTail = (byte)((queueTail + 1) % 6);
        return true;
    }

    static int dequeueKey()
    {
        // With nothing queued, the live mask is used, so a held key still counts as held.
        if(queueTail == queueHead)
            return pendingKeys;
        int key = keyQueue[queueHead];
        queueHead = (byte)((queueHead + 1) % 6);
        return key;
    }

    private static void updateKeys()
    {
        int key = dequeueKey();
        // flagBits is set to the keys newly down this tick and keysReleased to the keys that went
        // up; idleTicks keeps the current mask for the next comparison.
        flagBits = ~idleTicks & key;
        keysReleased = idleTicks & ~key;
        idleTicks = key;
        holdFrames++;
        if(flagBits != 0)
        {
            // This reduces to: the same keys pressed again with fewer than 5 ticks since the last
            // press counts as a double press. Example: '5' (256) pressed at tick 0 and again at
            // tick 3 sets repeatKeys to 256 and clears lastPressed, so a third press starts over.
            if(lastPressed != 0 && (flagBits != 256 || holdFrames >= 5) && holdFrames >= 5 || lastPressed != flagBits)
            {
                holdFrames = 0;
                repeatKeys = 0;
                lastPressed = flagBits;
            } else
            {
                repeatKeys = flagBits;
                lastPressed = 0;
            }
        } else
        if(repeatKeys != 0)
            repeatKeys = 0;
    }

    static boolean isKeyHeld(int key)
    {
        // On screen 2 with level 50, the digit direction masks 1, 4, 0x10 and 0x40 also match the
        // arrow masks 16384, 32768, 65536 and 131072.
        if(screenState == 2 && levelId == 50)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        return (idleTicks & key) != 0;
    }

    static boolean anyKeyDown()
    {
        return flagBits != 0;
    }

    static boolean isKeyRepeat(int key)
    {
        return (repeatKeys & key) != 0;
    }

    static boolean isKeyPressed(int key)
    {
        // The digit masks also match the arrow masks, except on screen 4 in phase 0.
        if(screenState != 4 || GameState.phase != 0)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        // On screen 2, a matching press that includes mask 256, 4096 or 8192 plays sound 7 as a
        // side effect of the query.
        if(screenState == 2 && (flagBits & key) != 0 && (flagBits & 0x3100) != 0)
            playSound2(7);
        return (flagBits & key) != 0;
    }

    static boolean isKeyReleased(int key)
    {
        if(screenState != 4 || GameState.phase != 0)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        return (keysReleased & key) != 0;
    }

    protected void keyPressed(int key)
    {
        // Key presses are ignored until animFrame2 passes 3.
        if(animFrame2 <= 3)
            return;
        pendingKeys |= keyToMask(key);
        // A snapshot is queued and its time recorded only when no key was down at the last tick.
        // Otherwise pendingKeys is updated in place and is read back when the queue is empty.
        if(idleTicks == 0)
        {
            if(Unit.lastDir != -1 && (pendingKeys & 0x3c000) == 0)
                Unit.lastDir = -1;
            queueKey(pendingKeys);
            int slot = ilog2(pendingKeys);
            keyTimes[slot] = elapsedTime;
            return;
        }
    }

    protected void keyReleased(int key)
    {
        // Every release queues a snapshot, even for keys that map to 0.
        pendingKeys &= ~keyToMask(key);
        queueKey(pendingKeys);
    }

    public static long keyHeldTime(int key)
    {
        // Measured from the elapsedTime stored when the key went down in keyPressed.
        return elapsedTime - keyTimes[ilog2(key)];
    }

    private static int keyToMask(int key)
    {
        // Maps digit, '#', '*' and negative key codes to single-bit masks. '5' and -5 both give
        // 256, and unknown codes give 0 so they do not change pendingKeys.
        switch(key)
        {
        case 48: // '0'
            key = 1024;
            break;

        case 49: // '1'
            key = 128;
            break;

        case 50: // '2'
            key = 1;
            break;

        case 51: // '3'
            key = 2;
            break;

        case 52: // '4'
            key = 64;
            break;

        case 53: // '5'
            key = 256;
            break;

        case 54: // '6'
            key = 4;
            break;

        case 55: // '7'
            key = 32;
            break;

        case 56: // '8'
            key = 16;
            break;

        case 57: // '9'
            key = 8;
            break;

        case 35: // '#'
            key = 512;
            break;

        case 42: // '*'
            key = 2048;
            break;

        case -1: 
            key = 16384;
            break;

        case -2: 
            key = 65536;
            break;

        case -3: 
            key = 131072;
            break;

        case -4: 
            key = 32768;
            break;

        case -7: 
            key = 4096;
            break;

        case -6: 
            key = 8192;
            break;

        case -5:
            key = 256;
            break;

        default:
            key = 0;
            break;
        }
        return key;
    }

    public static void loadPalette()
    {
        // The values -1 and -2 mean white. Otherwise the colour is column 3 of the palette table
        // with its alpha byte removed.
        colorBg = flagBuffer[0] == -1 || flagBuffer[0] == -2 ? 0xffffff : SpriteSheet.paletteTable[flagBuffer[0]][3] & 0xffffff;
        colorBgAlt = paletteColors[flagBuffer[0]];
        colorFg = paletteIndex[0] == -1 || paletteIndex[0] == -2 ? 0xffffff : SpriteSheet.paletteTable[paletteIndex[0]][3] & 0xffffff;
        colorFgAlt = paletteColors[flagBuffer[1]];
        // When the background and foreground colours are the same and not white, the foreground
        // switches to column 4 of the entry at paletteIndex[1], so the two stay apart.
        if(colorBg == colorFg && colorBg != 0xffffff)
        {
            colorFg = SpriteSheet.paletteTable[paletteIndex[1]][4] & 0xffffff;
            colorFgAlt = paletteColors[paletteIndex[1] - 1];
        }
    }
}
