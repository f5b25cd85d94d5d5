/*
 * Draws the in-game overlays on a 240x320 screen through the shared static screenGraphics: a
 * status bar with a gauge fill, icon strips cut from several tall images, two-row portrait buffers
 * built offscreen, animated markers, a side information panel driven by GameState.cursorStep, and
 * black command bars with softkey labels. Every helper sets its own clip before drawing because
 * the previous helper leaves the clip narrowed. buildPortraits must run before drawPortrait or
 * drawSmallPointer, since it creates bannerImage3 and borderImage. The status bar keeps timing
 * state across frames in finished, deadlineTicks and elapsedTime.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{

    /**
     * Tick counter compared against deadlineTicks; its parity also picks the flash colour of a
     * full gauge.
     */
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static int screenState = 1;
    public static boolean musicOn = true;
    private static Graphics screenGraphics;
    public static boolean animateActors;
    static boolean hasSavedGame;
    public static String strings[];
    static int counter;
    static Image tempImage;
    static int frameCount;
    static int offsetX;
    static int offsetY;
    public static int frame;
    public static int levelId;
    private static SpriteSheet barSprites;
    private static Image hudImage;
    private static Image iconImage;
    private static Image buttonImage2;
    private static Image iconSetD;
    private static Image cursorImage2;
    private static Image iconImage2;
    private static Image frameImageC;
    private static Image bannerImage3;
    private static Image bannerImage4;
    private static Image backImage3;
    private static Image borderImage;
    private static Image buttonImage;
    private static Image frameImageM;
    private static Image frameImageN;
    private static Image frameImageO;
    private static Image frameImageP;
    private static Image bannerImage;
    private static Image frameImageR;
    public static Image altIcon;
    private static Image bannerImage2;
    static Graphics backGraphics2;
    public static int phase3 = 0;
    public static int menuChoice;
    private static int scrollOffset;
    public static int textY = 0;
    public static int menuSelection = 0;
    public static int lineHeight;
    public static int menuState = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    private static int animFrame;
    /**
     * Two icon indices, one per side, used directly when boardType is 0 and through itemIds
     * otherwise.
     */
    private static int blankSlots[] = new int[2];
    public static String playerNames[] = new String[2];
    protected static int viewX;
    protected static int viewY;
    public static int displayMode;
    static int currentIcon = 0;
    static int baseIndex = 0;
    static int barHeight = 8;
    static int mapSetting = 5;
    static int pendingSounds = 0;
    public static boolean panelVisible = false;
    public static String captionText = null;
    private static int healthBarWidth;
    /**
     * Put back to 240 by drawPanel2 whenever the panel is not being shown.
     */
    private static int panelSlide = 240;
    /**
     * Tick at which a full-gauge flash ends; set once when finished is latched.
     */
    public static long deadlineTicks = 0L;
    public static boolean finished = false;
    private static boolean optionOne = true;
    static String defaultLabel = null;
    public static int blinkCounter;
    public static int lastIndex;
    public static int formSelect;
    /**
     * Entry 2 is used as the line step for panel text, and together with charOffsets[2] to centre
     * text vertically.
     */
    static byte charWidths[] = new byte[3];
    static byte charOffsets[] = new byte[3];
    public static int phase2;
    /**
     * Read as six-byte records: byte 1 is a unit slot and byte 2 is a board index; 100 records
     * fill the 600 bytes.
     */
    private static byte eventBuffer2[] = new byte[600];
    static String sideNames[] = new String[2];
    /**
     * One label per unit slot for each side, shown next to the selected unit in the info panel.
     */
    public static String labels[][] = new String[2][21];
    /**
     * Bytes 6 and 7 of each side feed zoneBonus to pick captions in the info panel.
     */
    public static byte sideStats[][] = new byte[2][8];
    /**
     * Two blocks of 294 bytes, one per side, each holding 21 records of 14 bytes; byte 13 of a
     * unit's record is printed in the info panel.
     */
    public static byte cellData[] = new byte[588];
    private static short itemIds[] = new short[58];
    private static int boardType = 0;
    public static boolean flipView = true;
    public static boolean canLeave;
    // Remapped icon indices, used when canLeave is set
    private static final int levelOffsets[] = {
        10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 
        158, 10, 96, 137, 7, 7, 94, 117, 10, 167, 
        64, 15, 117, 168, 137, 7, 121, 138
    };


    /**
     * Draws the gauge bar near the bottom-left, flashes it once the gauge passes 107, and writes a
     * label over it. It does nothing in phase2 3 and sits 20 pixels higher in phase2 6.
     */
    private static void drawStatusBar()
    {
        if(phase2 == 3)
            return;
        int yOffset = 0;
        if(phase2 == 6)
            yOffset = 20;
        int frameIndex = 3;
        // Frame 3 is drawn first as the bar background, clipped to its own size.
        screenGraphics.setClip(10, 293 - yOffset, barSprites.widths[frameIndex], barSprites.heights[frameIndex]);
        barSprites.drawImage(screenGraphics, frameIndex, 10, 293 - yOffset, 0);
        frameIndex = 0;
        int width = barSprites.widths[frameIndex];
        int height = barSprites.heights[frameIndex];
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Fill width is scaled so a gauge of 110 covers the whole sprite; e.g. width 80 and gauge
        // 55 give a 40-pixel fill.
        healthBarWidth = (GameState.active2.gauge * width) / 110;
        screenGraphics.setClip(11, 299 - yOffset, healthBarWidth, barSprites.heights[frameIndex]);
        barSprites.drawImage(screenGraphics, frameIndex, 11, 299 - yOffset, 0);
        // Latched only once, so the 300-tick deadline is not pushed back while the gauge stays
        // high.
        if(!finished && GameState.active2.gauge > 107)
        {
            finished = true;
            deadlineTicks = elapsedTime + 300L;
        }
        if(finished)
        {
            if(elapsedTime < deadlineTicks)
            {
                screenGraphics.setClip(11, 299 - yOffset, width, height);
                // Even and odd ticks alternate between two colours over the whole bar area.
                if(elapsedTime % 2L == 0L)
                    screenGraphics.setColor(0x4c6fe0);
                else
                    screenGraphics.setColor(0x1269d);
                screenGraphics.fillRect(11, 299 - yOffset, width, height);
            } else
            {
                // When the deadline passes, the latch is cleared and the gauge emptied, so filling
                // starts again from zero.
                finished = false;
                GameState.active2.gauge = 0;
            }
        }
        String label = defaultLabel;
        boolean bold = Unit.leader != null ? Unit.leader.burst > 0 : GameState.cachedUnitA != null && GameState.cachedUnitA.arena.side == 0 ? GameState.cachedUnitA.burst > 0 : false;
        if(GameState.phase == 1 && GameState.subState < 4 && phase2 != 6 && phase2 != 2)
        {
            // Record index is the combined score2 of both sides minus one; clamping at 99 keeps
            // the highest read at 99*6+2 = 596, inside the 600-byte buffer.
            frameIndex = (GameState.active2.score2 + GameState.activeAi.score2) - 1;
            if(frameIndex > 99)
                frameIndex = 99;
            label = getItemLabel(frameIndex, eventBuffer2[frameIndex * 6 + 2]);
            if(eventBuffer2[frameIndex * 6 + 1] < 11)
                bold = GameState.boards[eventBuffer2[frameIndex * 6 + 2]].units[eventBuffer2[frameIndex * 6 + 1]].burst == 1;
        }
        // Label is placed at the horizontal and vertical middle of the fill sprite, shifted by the
        // same yOffset as the bar.
        drawText(screenGraphics, label, 10 + halfWidth, (298 + halfHeight) - yOffset, 2, 18, 0);
    }

    /**
     * While optionOne and panelVisible hold, plays sparkFx one step per call at the screen's
     * horizontal centre (viewX+120) and hides the panel once the effect reports done.
     */
    private static void drawPanel2()
    {
        if(optionOne && panelVisible)
        {
            Actor.sparkFx.screenX = viewX + 120;
            Actor.sparkFx.screenY = 66 + viewY;
            Actor.sparkFx.advanceFrame();
            Actor.sparkFx.render(screenGraphics, viewX, viewY);
            if(Actor.sparkFx.isDone)
                panelVisible = false;
        } else
        {
            panelSlide = 240;
        }
    }

    public static void setStatusText(String text)
    {
        defaultLabel = text;
    }

    /**
     * Draws one 21x14 cell from seven vertical strip images of 14-pixel rows, choosing the strip
     * by index band. For example, index 90 falls in the 86..105 band and shows row 4 of iconImage.
     * In the first strip the image is shifted by index+1 rows, so index 0 shows its second row.
     * Indices of 208 or more draw nothing.
     */
    private static void drawIcon(Graphics g, int index, int x, int y)
    {
        g.setClip(x, y, 21, 14);
        // With canLeave set, index is first looked up in levelOffsets, so it must then be 0..27.
        if(canLeave)
            index = levelOffsets[index];
        if(index < 86)
            g.drawImage(hudImage, x, y - (index + 1) * 14, 0);
        else if(index < 106)
            g.drawImage(iconImage, x, y - (index - 86) * 14, 0);
        else if(index < 126)
            g.drawImage(buttonImage2, x, y - (index - 106) * 14, 0);
        else if(index < 146)
            g.drawImage(cursorImage2, x, y - (index - 126) * 14, 0);
        else if(index < 166)
            g.drawImage(iconSetD, x, y - (index - 146) * 14, 0);
        else if(index < 184)
            g.drawImage(iconImage2, x, y - (index - 166) * 14, 0);
        else if(index < 208)
            g.drawImage(frameImageC, x, y - (index - 184) * 14, 0);
    }

    /**
     * Shifts the frame up 7 pixels when bit 0x10 of selected is set, then draws a bottom line and
     * a 2-pixel right edge in the flash colour.
     */
    private static void drawSelectionFrame(Graphics g, int color, int x, int y, int flash, int selected)
    {
        if((selected & 0x10) != 0)
            y -= 7;
        g.setClip(x, y, 23, 15);
        g.setColor(flash);
        g.drawLine(x + 1, y + 14, x + 21, y + 14);
        g.fillRect(x + 21, y + 1, 2, 14);
    }

    private static void drawFramedIcon(Graphics g, int index, int x, int y)
    {
        // Clip is reset to the full screen so the black backing and outline drawn around the cell
        // are not cut by an earlier clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 23, 16);
        g.drawRect(x - 1, y - 1, 22, 15);
        drawIcon(g, index, x, y);
    }

    /**
     * Draws only the black outline around a 21x14 cell, with the clip widened one pixel on each
     * side so the outline shows.
     */
    private static void drawFrame(Graphics g, int ignored, int x, int y)
    {
        g.setClip(x - 1, y - 1, 23, 16);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 22, 15);
    }

    /**
     * Half-size counterpart of drawIcon: the same index bands, but 9x7 cells and 7-pixel rows from
     * a second set of strips.
     */
    private static void drawSmallIcon(Graphics g, int index, int x, int y)
    {
        if(canLeave)
            index = levelOffsets[index];
        g.setClip(x, y, 9, 7);
        if(index < 86)
            g.drawImage(buttonImage, x, y - (index + 1) * 7, 0);
        else if(index < 106)
            g.drawImage(frameImageM, x, y - (index - 86) * 7, 0);
        else if(index < 126)
            g.drawImage(frameImageN, x, y - (index - 106) * 7, 0);
        else if(index < 146)
            g.drawImage(frameImageP, x, y - (index - 126) * 7, 0);
        else if(index < 166)
            g.drawImage(frameImageO, x, y - (index - 146) * 7, 0);
        else if(index < 184)
            g.drawImage(bannerImage, x, y - (index - 166) * 7, 0);
        else if(index < 208)
            g.drawImage(frameImageR, x, y - (index - 184) * 7, 0);
    }

    /**
     * Outlines a 9x7 cell and shows row frameIndex of borderImage, which buildPortraits fills with
     * two rows (0 and 1), one per side.
     */
    private static void drawSmallPointer(Graphics g, int frameIndex, int x, int y)
    {
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 10, 8);
        g.setClip(x, y, 9, 7);
        g.drawImage(borderImage, x, y - frameIndex * 7, 0);
    }

    private static void drawPortrait(int side, int x, int y)
    {
        drawPortrait(side, x, y, 0);
    }

    /**
     * bannerImage3 holds two 14-pixel rows, side 0 on top and side 1 below; bit 0x10 of flags
     * raises the cell by 7 pixels.
     */
    private static void drawPortrait(int side, int x, int y, int flags)
    {
        if((flags & 0x10) != 0)
            y -= 7;
        screenGraphics.setClip(x, y, 21, 14);
        screenGraphics.drawImage(bannerImage3, x, y - side * 14, 0);
    }

    /**
     * Renders both sides' icons into new offscreen images each time it is called: a 21x28 large
     * pair for drawPortrait and a 9x14 small pair on a dark fill for drawSmallPointer. It is
     * skipped in phase2 2, which leaves the previous images in place.
     */
    private static void buildPortraits()
    {
        if(phase2 == 2)
            return;
        bannerImage3 = Image.createImage(21, 28);
        backGraphics2 = bannerImage3.getGraphics();
        // With boardType 0 the slot values are icon indices themselves; otherwise they index
        // itemIds.
        if(boardType == 0)
        {
            drawIcon(backGraphics2, blankSlots[0], 0, 0);
            drawIcon(backGraphics2, blankSlots[1], 0, 14);
        } else
        {
            drawIcon(backGraphics2, itemIds[blankSlots[0]], 0, 0);
            drawIcon(backGraphics2, itemIds[blankSlots[1]], 0, 14);
        }
        borderImage = Image.createImage(9, 14);
        backGraphics2 = borderImage.getGraphics();
        backGraphics2.setColor(0x3a0d03);
        backGraphics2.setClip(0, 0, 9, 14);
        backGraphics2.fillRect(0, 0, 9, 14);
        if(boardType == 0)
        {
            drawSmallIcon(backGraphics2, blankSlots[0], 0, 0);
            drawSmallIcon(backGraphics2, blankSlots[1], 0, 7);
        } else
        {
            drawSmallIcon(backGraphics2, itemIds[blankSlots[0]], 0, 0);
            drawSmallIcon(backGraphics2, itemIds[blankSlots[1]], 0, 7);
        }
    }

    /**
     * Picks a marker actor and frame range, advances it one frame and draws it around (x, y) at
     * distance offset. When secondary is 0 it is always iconActor. Otherwise the side chooses the
     * actor, and the default case keeps sirenLamp's current range.
     */
    private static void drawMenuItem(int x, int y, int offset, int side, int secondary)
    {
        Actor actor;
        if(secondary == 0)
        {
            actor = Actor.iconActor;
            actor.setFrameRange(28, false);
        } else
        {
            switch(side)
            {
            case 0:
            case 5:
            case 6:
                actor = Actor.tapActor;
                actor.setFrameRange(26, false);
                break;

            case 1:
            case 4:
                actor = Actor.alertActor;
                actor.setFrameRange(27, false);
                break;

            case 2:
                actor = Actor.nameActor;
                actor.setFrameRange(29, false);
                break;

            default:
                actor = Actor.sirenLamp;
                break;
            }
        }
        actor.advanceFrame();
        // Side 1 draws a horizontal pair and side 0 a vertical pair, each copy differing only in
        // one boolean flag. Side 2 draws frame 30 on the right. Sides 3 and 4 draw a single copy
        // left or right, and sides 5 and 6 a single copy above or below.
        if(side == 1)
        {
            actor.sprite.draw(screenGraphics, x - offset, y, true, false, actor.frameImage, 0);
            actor.sprite.draw(screenGraphics, x + offset, y, false, false, actor.frameImage, 0);
        } else
        if(side == 0)
        {
            actor.sprite.draw(screenGraphics, x, y - offset, false, false, actor.frameImage, 0);
            actor.sprite.draw(screenGraphics, x, y + offset, false, true, actor.frameImage, 0);
        } else
        if(side == 2)
        {
            actor.sprite.draw(screenGraphics, x - offset, y, false, false, actor.frameImage, 0);
            actor.sprite.drawAt(screenGraphics, 30, actor.frameStep, x + offset, y, 0, 0);
        } else
        if(side == 3 || side == 4)
            actor.sprite.draw(screenGraphics, x + (side != 3 ? offset : -offset), y, side == 3, false, actor.frameImage, 0);
        else
        if(side == 5 || side == 6)
            actor.sprite.draw(screenGraphics, x, y + (side != 5 ? offset : -offset), false, side != 5, actor.frameImage, 0);
    }

    private static void drawHoverItem(int x, int y, int offset, int side)
    {
        drawMenuItem(x, y, offset, side, 1);
    }

    /**
     * Draws either the intro and caption view (side 0) or a per-side roster view, keyed on
     * GameState.cursorStep. In the roster view, steps from 411 (0x19b) onward are read relative to
     * 411+14 = 425, so a second sequence can reuse the same layout. Side 2 as an argument returns
     * at once; it is only reached internally.
     */
    private static void drawInfoPanel(int side)
    {
        if(side == 2)
            return;
        if(side != 0)
        {
            drawCommandBar(224, false);
            int start = 0;
            // Example: cursorStep 450 gives start 25, which selects the taller band that leaves
            // room for the two-line entry.
            if(GameState.cursorStep > 0x1a9 && GameState.cursorStep < 808)
                start = (GameState.cursorStep - 0x19b) - 14;
            else
            if(side == 1)
                start = GameState.cursorStep - 14;
            if(start >= 24 && start < 44)
            {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xff6c0c);
                screenGraphics.fillRect(0, 224, 240, 24 + charWidths[2]);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(-1, 224, 242, 23 + charWidths[2]);
            } else
            if(GameState.cursorStep > 9 && GameState.cursorStep < 403 || GameState.cursorStep > 421 && GameState.cursorStep < 814)
            {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xff6c0c);
                screenGraphics.fillRect(0, 224, 240, 24);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(-1, 224, 242, 23);
            }
            if(GameState.cursorStep > 9 && GameState.cursorStep < 411)
                drawSlider(55, 236, 0, 3, 382);
            // Counters are reset exactly when the second sequence begins at step 411.
            if(GameState.cursorStep - 0x19b == 0)
                resetCounters();
            if(GameState.cursorStep > 421)
                drawSlider(55, 236, 0, 3, 382);
        }
        // Outside steps 14..397, a non-zero side either switches to the roster view of the second
        // sequence (steps 426..807) or stops drawing.
        if((GameState.cursorStep < 14 || GameState.cursorStep > 397) && side != 0)
            if(GameState.cursorStep > 0x1a9 && GameState.cursorStep < 808)
                side = 2;
            else
                return;
        if(side == 0)
        {
            // Plays menuActor's intro until it is done; only on the last frame of group 0 are both
            // side names and portraits added.
            if(GameState.cursorStep >= 13 && GameState.cursorStep < 90)
            {
                if(!Actor.menuActor.isDone)
                {
                    Actor.menuActor.sprite.draw(screenGraphics, 0, 0, false, false, Actor.menuActor.frameImage, 0);
                    int group = Actor.menuActor.sprite.getGroup(0);
                    Actor.menuActor.advanceFrame();
                    if(Actor.menuActor.frameStep == group - 1)
                    {
                        drawText(screenGraphics, sideNames[GameState.modeA], 37, 98, 1, 17, 1);
                        drawPortrait(GameState.modeA, 14, 91);
                        drawText(screenGraphics, sideNames[GameState.modeB], 201, 157, 1, 4, 1);
                        drawPortrait(GameState.modeB, 203, 157);
                    }
                }
            } else
            if(GameState.cursorStep == 90)
                resetCounters();
            else
            if(GameState.cursorStep > 90)
            {
                drawBand(212, lineHeight + 3, 80, 0xff6c0c);
                if(menuSelection > 6 && menuSelection < 75)
                {
                    int gap = menuSelection - 4;
                    captionText = fitText(captionText, 50, 223);
                    int lines = countLines(captionText);
                    int offsetH = 10;
                    byte fontH = charWidths[2];
                    // scroll step per text line, spread over the lines beyond the first two
                    int span = (72 - offsetH) / (lines - 2 == 0 ? 1 : lines - 2);
                    screenGraphics.setClip(0, 214, 240, lineHeight + 1);
                    screenGraphics.setColor(0xff6c0c);
                    screenGraphics.fillRect(0, 213, 240, lineHeight + 1);
                    textY = 217;
                    // While the remainder is under one line height the text slides smoothly; for
                    // the rest of each span it holds at a whole-line offset.
                    int lineY2 = gap <= offsetH ? 0 : (gap - offsetH) % span < fontH ? (gap - offsetH) % span + ((gap - offsetH) / span) * fontH : ((gap - offsetH) / span) * fontH + fontH;
                    drawTextLines(captionText, 50, 217 - lineY2, fontH, 1, 1, 1, 3, false, true);
                    drawHighlightAt(5, (216 - scrollOffset) + 20, 0);
                }
            }
        } else
        {
            // Which side's roster is shown depends on flipView; the second sequence enters with
            // side 2, giving 1 when flipView is set and 0 otherwise.
            int which = flipView ? (side - 1) : (2 - side);
            setBounds(27, 75, 185, 116);
            drawPanel(which, 0, 0, 240, 320);
            // relY counts steps into the sequence: 0..11 name, 12..23 player, 24..43 two-line zone
            // caption, 44..63 second caption, then 29 steps per unit.
            int relY = side != 1 ? (GameState.cursorStep - 0x19b) - 14 : GameState.cursorStep - 14;
            int textY2 = 235 + 1 - (charWidths[2] - charOffsets[2] >> 1);
            if(relY >= 0 && relY < 12)
            {
                drawText(screenGraphics, sideNames[which], 75, textY2, 2, 1, 1);
            } else
            if(relY >= 12 && relY < 24)
            {
                drawText(screenGraphics, strings[222] + ": " + playerNames[which], 75, textY2, 2, 1, 1);
            } else
            if(relY >= 24 && relY < 44)
            {
                drawText(screenGraphics, strings[116] + ": ", 75, textY2, 2, 1, 1);
                drawText(screenGraphics, strings[117 + zoneBonus(sideStats[which][6], 6)], 75, textY2 + charWidths[2], 2, 1, 1);
            } else
            if(relY >= 44 && relY < 64)
                drawText(screenGraphics, strings[121 + zoneBonus(sideStats[which][7], 7)], 75, textY2, 2, 1, 1);
            for(int i = 0; i < 11; i++)
            {
                Unit unit = GameState.boards[which].units[i];
                int h = unit.healBonus;
                // Halves the distance of healBonus from -16; e.g. healBonus 8 gives -16+24/2 = -4.
                int health = -16 + (h + 16) / 2;
                int m = unit.moraleBonus;
                int offset = relY;
                int col = -1;
                // Example: relY 122 gives column (122-64)/29 = 2, highlighting unit 2.
                if(relY >= 64)
                    col = (offset - 64) / 29;
                computeHand(which, -(health << 5), m << 5);
                // The highlighted pointer's animation is on for the first five steps of every ten,
                // measured on the step count of that side's sequence.
                drawUnitPointer(cursorX, cursorY, unit.rank, col == i && (which == 0 ? GameState.cursorStep % 10 < 5 : (GameState.cursorStep - 0x19b) % 10 < 5));
                if(col == i)
                {
                    drawText(screenGraphics, strings[225 + unit.rank] + strings[457] + labels[which][i], 75, textY2, 2, 1, 1);
                    drawText(screenGraphics, strings[139] + ": " + cellData[which * 294 + i * 14 + 13], 185, textY2, 2, 1, 1);
                }
            }

            // Only in phases above 15 is the portrait, with its outline, drawn beside the text
            // line.
            if(GameState.phase - 15 > 0 && relY < 397)
            {
                drawPortrait(which, 51, textY2 - 3);
                screenGraphics.setClip(51, textY2 - 4, 22, 15);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(51, textY2 - 4, 21, 14);
                drawHighlightAt(5, (224 - scrollOffset) + 20, 0);
            }
        }
    }

    /**
     * Chooses the pointer frames by rank and by whether the pointer is animating: slot 0 uses 1 or
     * 6, slot 1 uses 4 or 9, slot 2 uses 3 or 8, and others 2 or 7. On screenState 2 it uses
     * nameActor's range 22+slot instead and moves slot 0 down 2 pixels.
     */
    private static void drawUnitPointer(int x, int y, int slot, boolean tick)
    {
        Actor pointer = Actor.pointerActor;
        if(screenState == 2)
        {
            pointer = Actor.nameActor;
            pointer.setFrameRange(22 + slot, true);
            if(slot == 0)
                y += 2;
        } else
        if(slot == 0)
            pointer.setFrameRange(tick ? 1 : 6, false);
        else
        if(slot == 1)
            pointer.setFrameRange(tick ? 4 : 9, false);
        else
        if(slot == 2)
            pointer.setFrameRange(tick ? 3 : 8, false);
        else
            pointer.setFrameRange(tick ? 2 : 7, false);
        // On screenState 2 the frame only advances on half of the animFrame cycle, and only in
        // level 51.
        if(tick && (screenState != 2 || (animFrame % 4 > 1 && levelId == 51)))
            pointer.advanceFrame();
        pointer.sprite.draw(screenGraphics, x, y, false, false, pointer.frameImage, 0);
    }

    /**
     * A null text draws nothing and returns 0. Otherwise the whole string is passed on, with the
     * fifth and sixth arguments given to the longer overload in swapped order.
     */
    private static int drawText(Graphics g, String text, int cols, int maxLineChars, int width, int align, int skip)
    {
        if(text == null)
            return 0;
        return drawText(g, text, 0, text.length(), cols, maxLineChars, align, width, skip);
    }


    // '^' separates lines
    public static int countLines(String text)
    {
        int count = 1;
        int index = -1;
        while((index = text.indexOf('^', index + 1)) > 0)
            count++;
        return count;
    }

    /**
     * Shows the message strings[GameState.enemyY] wrapped to backImage3's width plus 10,
     * bottom-aligned above the command bar. One blank line is added to the height for the band and
     * highlight.
     */
    private static void drawMessageBox()
    {
        // Shows softkey 112 in the first two phase3 values and 113 afterwards; 113 also brings up
        // strings[447] on the left via drawCommandBar.
        drawCommandBar(phase3 < 2 ? 112 : 113, false);
        // Cycles 0..15, wrapping after 15.
        blinkCounter++;
        if(blinkCounter > 15)
            blinkCounter = 0;
        String info = strings[GameState.enemyY];
        int w = backImage3.getWidth() + 10;
        info = fitText(info, w, 223);
        int lines = countLines(info) + 1;
        int totalHeight = lines * charWidths[2];
        if(menuSelection < 44)
        {
            // The orange band is only drawn while menuSelection is below 44.
            drawBand(255 - totalHeight + 22, totalHeight, 50, 0xff6c0c);
            if(menuSelection >= 44)
                menuSelection = 43;
        }
        drawText(info, w, 262 - totalHeight + 20, 8, 1, 1, 1, -1);
        drawHighlightAt(5, (286 - scrollOffset - totalHeight) + 15, 0);
    }

    /**
     * Blacks out the 24-pixel top strip and a bottom strip of 24 or 26 pixels, except on
     * screenState 9, then writes softkey labels. Commands 112, 113 and 224 are anchored at the
     * right (x 232); others at the left (x 8).
     */
    private static void drawCommandBar(int commandId, boolean bottomBar)
    {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        if(screenState != 9)
        {
            screenGraphics.fillRect(0, 0, 240, 24);
            screenGraphics.fillRect(0, 320 - (bottomBar ? 24 : 26), 240, (bottomBar ? 24 : 26));
        }
        if(commandId != -1)
            if(commandId == 112 || commandId == 113 || commandId == 224)
                drawText(screenGraphics, strings[commandId], 232, 313, 2, 12, 0);
            else
                drawText(screenGraphics, strings[commandId], 8, 313, 2, 9, 0);
        // strings[447] goes at the left for command 113, during auto fire, or in phase2 6 while
        // enemyY is 414 or 403.
        if(commandId == 113 || GameState.isAutoFire || (phase2 == 6 && (GameState.enemyY == 414 || GameState.enemyY == 403)))
            drawText(screenGraphics, strings[447], 8, 313, 2, 9, 0);
    }

    /**
     * Phases 15 and 18 use the 24-pixel bottom bar and phase 16 the 26-pixel one, all without a
     * label; other phases draw no bar here.
     */
    private static void updateCommandBar()
    {
        if(GameState.phase == 15 || GameState.phase == 18)
            drawCommandBar(-1, true);
        else
        if(GameState.phase == 16)
            drawCommandBar(-1, false);
    }

}
