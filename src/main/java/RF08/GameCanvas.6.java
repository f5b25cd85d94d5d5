/*
 * Renders the game's 240x320 overlays: the results panel, an animated banner, the scoreboard
 * strip, the text input panel with its slot list, a ten-cell gauge, a scrolling menu list and
 * chamfered boxes. Every helper except drawMenuItems draws through the shared static
 * screenGraphics, so it must be assigned before any of them run. menuSelection works as a frame
 * clock: drawBanner advances it once per call, and the scoreboard and input panel compare it
 * against thresholds to decide when their rows appear. lineHeight is widened or shrunk for one
 * draw and then set back to charWidths[2] * 3 + 6. The box helpers end with the clip at full
 * screen and the colour at 0x545151, and later drawing inherits that state.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one set of screen values per application and every helper reads
 * and writes the same fields.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static int animFrame2 = 0;
    /**
     * Target surface for every helper here except drawMenuItems, which takes its Graphics as a
     * parameter.
     */
    private static Graphics screenGraphics;
    public static boolean animateActors;
    public static String[] strings;
    static int counter;
    static int offsetY;
    public static int levelId;
    public static int menuIndex = 0;
    private static boolean inputLocked;
    private static Image fontImage;
    public static int phase3 = 0;
    public static int lastSelected = -1;
    /**
     * drawSlotList reads this in blocks of six bytes per side, and each byte is an index into
     * labels[side].
     */
    public static byte[] formationData;
    /**
     * channelMap and cursorSizes are indexed by side 0 or 1. The difference cursorSizes[side] -
     * channelMap[side] is the number of rows drawSlotList draws, so equal values such as 3 and 3
     * give no rows.
     */
    public static byte[] channelMap = {3, 3};
    public static byte[] cursorSizes = {3, 3};
    private static boolean dirty = false;
    public static String statusText;
    private static int scrollOffset;
    private static boolean centered = false;
    private static boolean firstRun = true;
    static byte[][][] animTable;
    /**
     * Element 0 picks both the results message strings[319 + n] and the animTable row drawn on the
     * results panel.
     */
    private static int[] recentKeys = new int[1];
    /**
     * Counts drawBanner calls and is never reset by these methods, so the code that restarts the
     * banner animation must zero it, together with shift and scrollX.
     */
    public static int menuSelection = 0;
    /**
     * shift grows by 4 on banner calls 18 to 22 and narrows the orange band. scrollX grows by 120
     * per call from 23 and retracts the top line.
     */
    public static int shift = 0;
    public static int scrollX = 0;
    /**
     * Height of the text band under the banner, as passed to drawBand.
     */
    public static int lineHeight;
    public static boolean autoMode;
    /**
     * comboStreak is the highlighted row of drawMenuItems. highlightIndex keeps its value from the
     * previous row pass, so the skip loop can tell which way the highlight was moving.
     */
    private static int comboStreak;
    private static int highlightIndex;
    public static int phase;
    public static int cameraEnd;
    static Graphics tempGraphics;
    public static String captionText = null;
    /**
     * Entries 1 and 2 are used as vertical spacing between text lines, and charOffsets[2] as a
     * small baseline shift for slot labels.
     */
    static byte[] charWidths = new byte[3];
    static byte[] charOffsets = new byte[3];
    public static int phase2;
    private static String[] selectedLabels = new String[2];
    static String[] sideNames = new String[2];
    /**
     * Two sides of 21 strings each. Side 0 entries 0 to 10 also serve as the rotating captions at
     * the bottom of the results panel.
     */
    public static String[][] labels = new String[2][21];
    public static boolean flipView = true;
    public static int screenState = 1;

    /**
     * Does nothing while animFrame2 is 0. Otherwise it draws a two-layer rounded box, a sprite,
     * the title strings[251], the wrapped message for recentKeys[0], one bottom caption, a
     * progress bar that is full at animFrame2 38, and any sprite placements listed for the entry
     * in animTable.
     */
    private static void drawResults() {
        if (animFrame2 == 0) return;
        fillScreen(5133);
        GameCanvas.drawRoundedOutline(19, 69, 199, 157, 4, 0x6C6973);
        GameCanvas.drawRoundedFill(19, 69, 199, 157, 4, 0xD2D2D6, true);
        Actor.stage.sprite.drawAt(GameCanvas.screenGraphics, 31, 0, 45, 82, 0, 0);
        drawText(GameCanvas.screenGraphics, strings[251], 120, 82 + charWidths[1] / 2 - 2, 1, 2, 1);
        int entry = recentKeys[0];
        String state = GameCanvas.wrapText(GameCanvas.strings[319 + entry], 191);
        // Shifts the message up 9 pixels for each line beyond three, so the block stays anchored.
        // One line starts at 178, three lines at 160 and four lines at 151.
        drawText(state, 120, 160 + (3 - countLines(state)) * 9, 9, 1, 2, 5, -1);
        // Only the first matching case draws a caption. The order is: the screen-state label, the
        // phase2 strings, the joined side names while animFrame2 is below 7, and then the cycling
        // labels.
        if ((GameCanvas.phase3 < 1) && (GameCanvas.screenState == 10)) {
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[0][10], 120, 204, 2, 2, 5);
        } else if (phase2 == 2) {
            drawText(GameCanvas.screenGraphics, GameCanvas.strings[111], 120, 204, 2, 2, 5);
        } else if (phase2 == 6) {
            drawText(GameCanvas.screenGraphics, GameCanvas.strings[109 + GameState.animFrame], 120, 204, 2, 2, 5);
        } else if (animFrame2 < 7) {
            if (sideNames[0] != null) {
                drawText(GameCanvas.screenGraphics, new StringBuffer().append(sideNames[0]).append(" ").append(strings[429]).append(" ").append(sideNames[1]).toString(), 120, 204, 2, 2, 5);
            }
        } else if ((animFrame2 - 7) / 3 < 11) {
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[0][(animFrame2 - 7) / 3], 120, 204, 2, 2, 5);
        }
        drawProgressBar(65, 220, 109, GameCanvas.animFrame2, 38);
        // Guards against a missing table, an out-of-range entry and an empty row, so a message
        // without placements simply draws no sprites.
        if ((animTable != null) && (entry < animTable.length) && (animTable[entry] != null)) {
            // Placements are skipped for messages longer than four lines, which would overlap
            // them.
            if (countLines(state) <= 4) {
                for (int i = 0; i < animTable[entry].length; i++) {
                    // Each row holds a sheet index in byte 0, readShort fields at offsets 1 and 4,
                    // x in byte 3, a flip flag in byte 6 and a last argument in byte 7.
                    // Coordinates are rescaled from 176x220 to 240x320. For example x 88 becomes
                    // 120, and y 143 becomes (110 * 320 / 220) + 5 = 165.
                    SpriteSheet.sheets[animTable[entry][i][0]].draw(GameCanvas.screenGraphics, animTable[entry][i][2 + 1] * 240 / 176, (readShort(animTable[entry][i], 4) - 33) * 320 / 220 + 5, animTable[entry][i][6] == 1, false, readShort(animTable[entry][i], 1), animTable[entry][i][7]);
                }
            }
        }
    }

    /**
     * Draws a horizontal bar whose filled length is value * w / max. The value is clamped to max,
     * and max must be nonzero or the integer division throws.
     */
    private static void drawProgressBar(int x, int y, int w, int value, int max) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        // Inside this branch the ternaries always yield 1, so the track and bar are 2 pixels high
        // and the outline is 5 pixels high.
        if (GameCanvas.firstRun) {
            GameCanvas.screenGraphics.setColor(0x172056);
            GameCanvas.screenGraphics.fillRect(x, y + 2, w, 1 + (GameCanvas.firstRun ? 1 : 0));
            GameCanvas.screenGraphics.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            // For example value 19 of max 38 with w 109 fills 19 * 109 / 38 = 54 pixels. Values
            // below zero are not clamped.
            GameCanvas.screenGraphics.fillRect(x, y + 2, value * w / max, 1 + (GameCanvas.firstRun ? 1 : 0));
            GameCanvas.screenGraphics.setColor(0xCCCCCC);
            GameCanvas.screenGraphics.drawRect(x - 2, y, w + 3, 4 + (GameCanvas.firstRun ? 1 : 0));
        } else {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.fillRect(x, y, w, 4);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawRect(x, y, w - 1, 4 - 1);
            GameCanvas.screenGraphics.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            // The width is value * w / max - 2, so a value of 0 gives -2. MIDP fillRect draws
            // nothing for a non-positive width, so an empty bar leaves the white interior.
            GameCanvas.screenGraphics.fillRect(x + 1, y + 1, value * w / max - 2, 4 - 2);
        }
    }

    /**
     * Draws a sprite marker and then a label. Selected rows get two sprite frames, and unselected
     * rows get the single frame used elsewhere as a title icon.
     */
    private static void drawLabeledIcon(int x, int y, String label, int fontSize, int color, int flags, boolean selected) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        if (selected) {
            Actor.stage.sprite.drawAt(GameCanvas.screenGraphics, 16, 1, x, y, 0, 0);
            Actor.stage.sprite.drawAt(GameCanvas.screenGraphics, 14, 0, x + 40, y + 2, 0, 0);
        } else {
            Actor.stage.sprite.drawAt(GameCanvas.screenGraphics, 31, 0, x + 28, y + 1, 0, 0);
        }
        // Moves the text down 6 pixels for font size 2 and 4 pixels for other sizes, to line it up
        // with the icon.
        int textY = y + (fontSize == 2 ? 6 : 4);
        // When bit 2 of flags is set the label x is forced to 120, half the 240-pixel width, and
        // the caller's x is ignored.
        if ((flags & 2) != 0) {
            drawText(GameCanvas.screenGraphics, label, 120, textY, fontSize, flags, color);
        } else {
            drawText(GameCanvas.screenGraphics, label, x, textY, fontSize, flags, color);
        }
    }

    /**
     * Advances the banner animation by one step on each call, with menuSelection as the step
     * number. Lines slide in, an orange band with the image and text holds, then the band narrows
     * and the top line retracts.
     */
    private static void drawBanner(String text) {
        GameCanvas.screenGraphics.setClip(0, 48 + 6, 240, 36 + 7);
        // Before step 23 two white lines grow 36 pixels per step from opposite edges. By step 7,
        // at 252 pixels, they span the full 240 width.
        if (menuSelection < 24 - 1) {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.drawLine(0, 6 + 48 + shift, menuSelection * 36, 6 + 48 + shift);
            GameCanvas.screenGraphics.drawLine(240 - menuSelection * 36, 95 - shift, 240, 95 - shift);
        } else {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.drawLine(scrollX, 6 + 48 + shift, 240, 6 + 48 + shift);
        }
        if (menuSelection > 5 + 1) {
            // This is true only on step 7, so the sound plays once per banner, and only while
            // GameState is in substate 0 with a phase from 3 to 8.
            if ((GameState.subState == 0) && (GameState.phase >= 3) && (GameState.phase <= 8) && (GameCanvas.phase != 99) && (menuSelection == 5 + 1 + 1)) {
                playSound2(3);
            }
            GameCanvas.screenGraphics.setColor(0xFF6C0C);
            // Band height is 40 - 2 * shift. After five closing steps shift is 20 and the height
            // reaches 0.
            GameCanvas.screenGraphics.fillRect(0, 7 + 48 + shift, 240, 40 - shift * 2);
            // The clip is widened here so the image at y 46 and the text at y 75 are not cut by
            // the band clip set above.
            GameCanvas.screenGraphics.setClip(0, 38 - 12, 240, 320);
            // The image is right-aligned to x 216, and the text x is half of the image's left
            // edge.
            int textX = 216 - GameCanvas.fontImage.getWidth();
            if (menuSelection < 18 - 1) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.fontImage, textX, 46, 0);
            }
            if (menuSelection < 18) {
                drawText(GameCanvas.screenGraphics, text, textX >> 1, 75, 0, 20 - 2, 0);
            }
            if ((menuSelection > 18 - 1) && (menuSelection < 23)) {
                shift += 4;
            }
            if (menuSelection > 22) {
                scrollX += 120;
            }
        }
        // The counter is incremented after drawing, so the first call draws step 0.
        menuSelection++;
    }

    /**
     * Draws two portraits with frames, labels and scores in the band under the banner. It shows
     * content only while menuSelection is between 7 and 66, so it depends on drawBanner having
     * advanced the counter.
     */
    private static void drawScoreboard() {
        // Outside phase 1 the band is drawn at three quarters of its height. For example 42
        // becomes 31 when charWidths[2] is 12.
        if (GameState.phase != 1) {
            lineHeight = (lineHeight * 3) / 4;
        }
        // This return skips the reset at the end, so lineHeight keeps the reduced value until
        // another method restores it.
        if (phase2 == 2) return;
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawBand(68 + 171, lineHeight, 72, 0xFF6C0C);
        if ((menuSelection > 5 + 1) && (menuSelection < 67)) {
            // The row is centred in the band starting at y 240. In phase 1 it moves up 6 pixels to
            // leave room for statusText.
            int rowY = (68 + 172) + (lineHeight >> 1) - ((GameState.phase == 1) ? 6 : 0);
            drawPortrait(GameState.modeA, 62, rowY, 16);
            drawSelectionFrame(GameCanvas.screenGraphics, GameState.modeA, 62, rowY, 0, 16);
            drawPortrait(GameState.modeB, 157, rowY, 16);
            drawSelectionFrame(GameCanvas.screenGraphics, GameState.modeB, 157, rowY, 0, 16);
            drawText(GameCanvas.screenGraphics, selectedLabels[GameState.modeA], 52, rowY, 0, 20 - 0, 0);
            drawText(GameCanvas.screenGraphics, selectedLabels[GameState.modeB], 188, rowY, 0, 18 - 1, 0);
            // In phase 1 the score of the lane that is not active blinks, visible for three
            // cursorStep values out of every six. The active lane's score stays steady.
            if ((GameState.phase != 1) || (GameState.activeLane == GameState.modeA) || (GameState.cursorStep % 6 < 3)) {
                // flipView swaps which GameState supplies the left and right score.
                GameState state = GameCanvas.flipView ? GameState.active2 : GameState.activeAi;
                drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(state.score2).toString(), 112, rowY, 0, 20, 0);
            }
            if ((GameState.phase != 1) || (GameState.activeLane == GameState.modeB) || (GameState.cursorStep % 6 < 3)) {
                GameState state = GameCanvas.flipView ? GameState.activeAi : GameState.active2;
                drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(state.score2).toString(), 129, rowY, 0, 18 - 1, 0);
            }
            drawText(GameCanvas.screenGraphics, "-", 120, rowY, 0, 20 - 2, 0);
            if (GameState.phase == 1) {
                int textY = rowY + (GameCanvas.charWidths[1] - 3);
                drawText(GameCanvas.screenGraphics, GameCanvas.statusText, 120, textY, 2, 2, 1);
            }
        }
        lineHeight = GameCanvas.charWidths[2] * 3 + 6;
    }

    /**
     * Draws the banner step, then a band holding either the caption text or the slot list, plus a
     * highlight marker. The band grows when the caption needs more than three lines.
     */
    private static void drawInputPanel(String text, int mode) {
        // Runs first so the menuSelection thresholds below see this frame's step.
        drawBanner();
        if (GameState.subState != 3) {
            // The caption is rewrapped in place each frame except in substate 3, where the
            // previous wrapping is kept.
            captionText = fitText(captionText, 0 + 55, 80 + 143);
            int lineCount = countLines(captionText);
            // For example five lines with charWidths[2] 12 give a height of 66 instead of the
            // default 42.
            if (lineCount > 3) {
                lineHeight = GameCanvas.charWidths[2] * lineCount + 6;
            }
        }
        drawBand(62 + 148, lineHeight + 3, 57 - 22, 0xFF6C0C);
        if ((menuSelection > 5 + 1) && (menuSelection < 29 + 1)) {
            // The slot list replaces the caption only in substate 12, for a side that has rows to
            // list. It uses mode 3 before step 17 and mode 0 after.
            if ((lastSelected != -1) && (cursorSizes[lastSelected] != channelMap[lastSelected]) && (GameState.subState == 12)) {
                drawSlotList(lastSelected, menuSelection < 17 ? 3 : 0);
            } else {
                drawText(captionText, 0 + 55, 215, 9, 1, 1, 1, -1);
            }
            if (GameState.subState == 2) {
                // The highlight sits at the band's bottom, corrected by scrollOffset. Its last
                // argument is 1 only in substate 2.
                drawHighlightAt(5, 206 + lineHeight - scrollOffset, 1);
            } else {
                drawHighlightAt(5, 206 + lineHeight - scrollOffset, 0);
            }
        }
        lineHeight = GameCanvas.charWidths[2] * 3 + 6;
    }

    /**
     * Lists the extra rows of one side, cursorSizes[side] - channelMap[side] of them. Each row has
     * a triangle marker and a label from labels[side], and the labels are looked up through
     * formationData.
     */
    public static void drawSlotList(int side, int mode) {
        drawFrame(side, 0 + 55, 148 + 74);
        GameCanvas.screenGraphics.setColor(0xCCCCCC);
        int count = cursorSizes[side] - channelMap[side];
        for (int row = 0; row < cursorSizes[side] - channelMap[side]; row++) {
            // The clip is reset on every row to the band from y 207, lineHeight + 5 pixels high,
            // so rows that fall outside it are cut off.
            GameCanvas.screenGraphics.setClip(0 + 55, 207, 185, GameCanvas.lineHeight + 5);
            GameCanvas.screenGraphics.setColor(mode == 3 ? 0 : 0xFF00);
            int x = 193;
            // Rows are spaced 13 pixels apart around y 233. With two rows, the integer maths gives
            // 233 - 6 = 227 and 233 + 6 = 239.
            int y = 233 + (row * 2 - count + 1) * 13 / 2;
            // Mode 0 draws the base at y with the tip 5 pixels above, pointing up. Any other mode
            // puts the base 5 pixels above and points the tip down.
            GameCanvas.screenGraphics.fillTriangle(x, y - (mode == 0 ? 0 : 5), x + 9, y - (mode == 0 ? 0 : 5), x + 4, y - (mode == 0 ? 5 : 0));
            // For example side 1, row 0, mode 0 and cursorSizes 3 give byte 6 + 0 + 0 + 3 - 3 = 6,
            // which is the first byte of side 1's block.
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[side][formationData[6 * side + row + mode + 2 + 1 - cursorSizes[side]]], 0 + 55 + 25, 233 + 1 + charOffsets[2] + (row * 2 - count + 1) * 13 / 2, 2, 9, 1);
        }
    }

    /**
     * Draws ten 5-pixel cells on a 6-pixel pitch. The first filled cells are coloured, and every
     * cell gets black side lines.
     */
    private static void drawGauge(int x, int y, int side, int filled) {
        // The colour changes by 6144 per cell, in opposite directions for the two sides. Cell 2 is
        // 0xFF + 12288 = 0x30FF for side 0 and 0xFFFF00 - 12288 = 0xFFCF00 for side 1. Ten cells
        // stay within one colour channel.
        int color = side == 0 ? 0xFF : 0xFFFF00;
        int delta = side == 0 ? 6144 : -6144;
        GameCanvas.screenGraphics.setClip(x - 1, y - 1, 63, 7);
        for (int cell = 0; cell < 10; cell++) {
            if (cell < filled) {
                GameCanvas.screenGraphics.setColor(color + cell * delta);
                GameCanvas.screenGraphics.fillRect(x + cell * 6, y, 5, 5);
            }
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawLine(x + cell * 6, y, x + cell * 6, y + 5 - 1);
            GameCanvas.screenGraphics.drawLine(x + cell * 6 + 5, y, x + cell * 6 + 5, y + 5 - 1);
        }
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.drawLine(x + 61 - 1, y - 1, x + 61 - 1, y + 5);
        GameCanvas.screenGraphics.drawRect(x - 1, y - 1, 60, 6);
        // Restores the full-screen clip that other helpers expect.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a vertical list of menu strings strings[ids[i]], each with a sprite marker. The
     * highlighted row gets an animated sprite. Row colour depends on levelId, the index and the
     * selected index.
     */
    public static void drawMenuItems(Graphics graphics, int x, int y, int count, int selected, int[] ids, int offset, boolean flag) {
        // Two-item menus use wider spacing: each row advances 16 + 18 = 34 pixels instead of 28.
        int rowHeight = count == 2 ? 2 * 9 : 12;
        // autoMode selects sprite group 3 at full speed. Otherwise group 4 is used, advancing
        // every second animFrame2.
        int frameCount = autoMode ? Actor.stage.sprite.getGroup(3) : Actor.stage.sprite.getGroup(4);
        graphics.setClip(0, 0, 240, 320);
        // For level 101 a window of seven entries starting at menuIndex is drawn. Other levels
        // draw entries 0 to count - 1.
        for (int index = 0 + (levelId == 101 ? menuIndex : 0); index < (levelId == 101 ? menuIndex + 7 : count); index++) {
            // The skipped entry does not advance y, so the rows below it move up one slot.
            if ((inputLocked) && (levelId == 101) && (index == 5)) {
                continue;
            }
            // Step the highlight past entries 2..6 in the direction it was moving and pick the scroll page
            while ((levelId == 101) && ((comboStreak == 2) || (comboStreak == 3) || (comboStreak == 4) || (comboStreak == 5) || (comboStreak == 6))) {
                // For example, a highlight coming from 1 onto 2 climbs through 3 to 7 and sets
                // menuIndex to 2. A highlight coming from 7 onto 6 descends to 1 and sets
                // menuIndex to 0.
                if (highlightIndex < comboStreak) {
                    comboStreak++;
                    if (comboStreak > 6) {
                        menuIndex = 2;
                    } else {
                        menuIndex = 0;
                    }
                } else {
                    comboStreak--;
                    if (comboStreak < 6) {
                        menuIndex = 0;
                    } else {
                        menuIndex = 2;
                    }
                }
            }
            highlightIndex = comboStreak;
            // Rows whose y would pass 162 + 7 * rowHeight are not drawn and do not advance y.
            if (y <= 162 + rowHeight * 7) {
                if (index == comboStreak) {
                    if (GameCanvas.autoMode) {
                        Actor.stage.sprite.drawAt(graphics, 3, animFrame2 % frameCount, 12, y, 0, 0);
                    } else {
                        Actor.stage.sprite.drawAt(graphics, 4, (animFrame2 >> 1) % frameCount, 12, y, 0, 0);
                    }
                } else {
                    Actor.stage.sprite.drawAt(graphics, 2, 0, 12, y, 0, 0);
                }
                // Colour rules: indices from 7 up use 4 when selected and 0 otherwise. On level
                // 101, indices 2 to 6 always use 4, and index 1 uses 0 when selected and 2
                // otherwise. On level 3, index 0 always uses 2.
                if(index >= 7 ) {
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 4 : 0);
                }else if((levelId == 101) && ((index == 2) || (index == 3) || (index == 4) || (index == 5)|| (index == 6))){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, 4);
                }else if ((levelId == 101) && (index == 1)){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 0 : 2);
                }else if ((levelId == 3) && (index == 0)){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, 2);
                }else{
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 4 : 0);
                }

                y += 2 * 8 + rowHeight;
            }
        }
    }

    public static void drawGradient() {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        for (int row = 0; row < 0; row++) {
            GameCanvas.screenGraphics.setColor(16763972 - (row / 2 * 2827));
            GameCanvas.screenGraphics.drawLine(0, 320 - row, 240, 320 - row);
        }
    }

    /**
     * Draws a 2-pixel chamfered border whose outer edges lie at x + w + r and y + h + r, so the
     * box is larger than w by h. Each edge is drawn twice, the second copy one pixel further out.
     * For example the results box at 19, 69 with w 199, h 157 and r 4 reaches x 223 and y 231.
     */
    public static void drawRoundedOutline(int x, int y, int w, int h, int r, int color) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        // Leaves this colour and the full clip set for whatever draws next.
        GameCanvas.screenGraphics.setColor(0x545151);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the chamfered shape and then traces the same border lines in the fill colour.
     */
    public static void drawRoundedFill(int x, int y, int w, int h, int r, int color, boolean inset) {
        // The inset pulls every edge in by 5 pixels. The results panel's fill therefore spans x 24
        // to 218, inside the outline at 19 to 223.
        if (inset) {
            x += 5;
            y += 5;
            w -= 10;
            h -= 10;
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        // Two overlapping rectangles cover the body. The four triangles then fill the diagonal
        // corners between them.
        GameCanvas.screenGraphics.fillRect(x + r, y, w - r, h + r);
        GameCanvas.screenGraphics.fillRect(x, y + r, w + r, h - r);
        GameCanvas.screenGraphics.fillTriangle(x + r, y, x, y + r, x + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x, y + h, x + r, y + h, x + r, y + h + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y, x + w, y + r, x + w + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y + h + r, x + w, y + h, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        GameCanvas.screenGraphics.setColor(0x545151);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the same chamfered shape as drawRoundedFill, without an inset.
     */
    public static void drawRoundedFrame(int x, int y, int w, int h, int r, int color, int style) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(x + r, y, w - r, h + r);
        GameCanvas.screenGraphics.fillRect(x, y + r, w + r, h - r);
        GameCanvas.screenGraphics.fillTriangle(x + r, y, x, y + r, x + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x, y + h, x + r, y + h, x + r, y + h + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y, x + w, y + r, x + w + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y + h + r, x + w, y + h, x + w + r, y + h);
        // Style 2 gives a black border and any other style a green one. Style 1 also adds the
        // shadow lines below.
        GameCanvas.screenGraphics.setColor(style == 2 ? 0 : 0x88C313);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        GameCanvas.screenGraphics.setColor(0x545151);
        if (style == 1) {
            // Shadow along the right and bottom edges
            GameCanvas.screenGraphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + w + 2 + 1, y + 1, x + w + 2 + 1, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + 1, y + h + 2, x + 1 + w + 2, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + 1, y + 1 + h + 2, x + 1 + w + 2, y + 1 + h + 2);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

}
