/*
 * Holds the static state and drawing routines for menu panels, scrolling list screens, status text
 * and wrapped text on a 240x320 canvas. Every routine draws through the shared screenGraphics and
 * works in a fixed clip, and the scroll counters (scrollY, panelHeight, boxTextX) advance each
 * time a routine runs, so these are meant to be called once per repaint. Text layout goes from
 * drawWrappedText to measureText, then to fitText and wrapText, which insert '^' line breaks, and
 * then to drawText for each line. The list screens read rows of four shorts from candidates, map
 * them through itemIds and draw icons and labels2 entries.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static int screenState = 1;
    public static int animFrame2 = 0;
    public static boolean musicOn = true;
    public static String[] strings;
    public static short[][] mapData;
    public static int levelId;

    public static int lastCommand = -1;
    public static String statusText;
    public static int textY = 0;
    private static int scrollY = 0;
    private static int boardType = 0;
    private static boolean flagB;
    private static boolean compact = false;
    /**
     * Set by drawOptionsPanel to the string indices of the two options it shows, 238 and 239.
     */
    private static int[] choices;
    public static int cameraStart;
    protected static int viewX;
    protected static int viewY;
    public static String[][] labels = new String[2][21];

    private static Image background;
    private static Image highlight;
    private static Image backImage3;

    private static Graphics screenGraphics;

    static int counter;
    static int clipLeft;
    static int clipRight;
    private static int rowCount = 0;
    private static int rowY = 0;
    private static int comboStreak;
    private static String alertText;
    private static int textWidth = 0;
    private static int panelHeight = 0;
    private static int boxTextX = 0;
    private static boolean centered = false;

    private static boolean leftKeyBound;
    private static boolean dialogConfirmed;
    private static boolean optionFlag;
    private static boolean menuFlag;
    private static boolean repaintPending = false;
    private static boolean fullRepaint = false;

    private static boolean firstRun = true;
    private static boolean headerDirty = false;
    /**
     * Candidate entries equal to blankSlots[0] blink on the list screens: they are drawn only
     * while animFrame % 10 < 5, which is five frames out of every ten.
     */
    private static int[] blankSlots = new int[2];
    public static boolean paused2 = false;
    public static boolean confirmExit = false;
    private static boolean animatingFlag = false;

    static String defaultLabel = null;
    private static int countdown = 0;
    private static int animFrame;
    private static int clipWidth;
    private static int scrollOffset;
    private static int gameMode;
    /**
     * Holds 100 records of 6 bytes. updateStatusText limits its record index to 99, so the last
     * record starts at byte 594.
     */
    private static byte[] eventBuffer2 = new byte[600];
    /**
     * Entries 1 and 2 are used as vertical offsets and margins when rows and text are placed.
     */
    static byte[] charWidths = new byte[3];
    private static String[] labels2;
    private static short[] itemIds = new short[58];
    /**
     * Holds rows of four shorts. Offsets 0 and 1 index itemIds for the left and right entries, and
     * offsets 2 and 3 are numbers shown between them. The 112 slots make 28 rows, which is the
     * largest rowCount drawGridScreen uses.
     */
    private static short[] candidates = new short[112];
    private static int slotCount = 0;
    /**
     * Read as records of 14 bytes (588 = 42 records). getItemLabel compares byte 8 of the first 21
     * records.
     */
    public static byte[] cellData = new byte[588];

    /**
     * Set to true each time a scrolling text has moved fully past its left edge and restarted.
     */
    private static boolean alertDone;

    /**
     * Draws a list that scrolls upward one pixel per call. Each row is a pair of entries with
     * icon, frame and label, and a score or separator sits between them.
     */
    private static void drawListScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
        drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
        // For boardType 1 the title is strings[210], or in compact mode a string picked by
        // countdown and offset by 3 or 4. Any other boardType uses strings[29].
        String title = boardType == 1
                ? (compact
                ? strings[211 + countdown - (levelId == 115 ? (gameMode != 3 || !flagB ? 4 : 3) : 3)]
                : strings[210])
                : strings[29];
        drawLabeledIcon(17, 64, title, 1, 1, 2, false);
        rowCount = 0;

        // Counts the filled rows. It stops at half of slotCount or at the first row whose first
        // slot is -1, so slotCount 8 gives at most 4 rows.
        while (rowCount < slotCount >> 1 && candidates[rowCount * 4] != -1) {
            ++rowCount;
        }

        rowY = scrollY;

        for (int row = 0; row < rowCount; ++row) {
            // In non-compact boardType 1, every second row starts a group with a header lettered
            // from 'A'. Row 0 gives 'A' and row 2 gives 'B' (65 + row / 2), and the header adds 36
            // pixels.
            if (row % 2 == 0 && !compact && boardType == 1) {
                rowY += 32;
                if (rowY > 80 + charWidths[2] && rowY < 199 - charWidths[2]) {
                    drawText(screenGraphics, strings[209] + " " + (char) (65 + (row >> 1)), 34, rowY + 3, 2, 1, 5);
                }

                rowY += 4;
            }

            rowY += 23;
            // Rows are laid out even when hidden, so rowY stays correct, but a row is drawn only
            // when its y lies strictly between 92 and 199, inside the inner panel.
            if (rowY > 92 && rowY < 199) {
                boolean switched = false;
                // In gameMode 3, switched swaps which stored entry goes on the left (x 34) and
                // which on the right (x 185), depending on levelId, flagB and countdown.
                if (gameMode == 3) {
                    if (levelId == 115) {
                        switched = !(flagB && countdown >= 3 || countdown == 1 && !flagB || countdown == 2 || countdown == 7);
                    } else {
                        switched = flagB && countdown < 6;
                    }
                }

                if (candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                    drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                    drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                }

                drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 1 : 0)]]], 60, rowY + 3, 2, 1, 5);
                if (candidates[row * 4 + (switched ? 0 : 1)] != blankSlots[0] || animFrame % 10 < 5) {
                    drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 0 : 1)]], 185, rowY);
                    drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 0 : 1)]], 185, rowY);
                }

                drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 0 : 1)]]], 180, rowY + 3, 2, 4, 5);
                // For levelId 115 the two numbers at offsets 2 and 3 are drawn either side of
                // strings[462], and their order follows switched. Other levels show strings[463].
                if (levelId == 115) {
                    drawText(screenGraphics,
                            candidates[row * 4 + 2 + (switched ? 1 : 0)] + strings[462] + candidates[row * 4 + 3 - (switched ? 1 : 0)],
                            121, rowY + 3, 2, 2, 5);
                } else {
                    drawText(screenGraphics, strings[463], 120, rowY + 3, 2, 2, 5);
                }
            }
        }

        // The list moves up one pixel per call. Once its bottom passes above y 56 it restarts at
        // 191. With 4 rows in non-compact boardType 1 the height term is 4*3*26/2 = 156, so the
        // restart happens once scrollY < -100.
        --scrollY;
        if (scrollY + rowCount * (compact || boardType != 1 ? 2 : 3) * 26 / 2 < 56) {
            scrollY = 191;
        }
    }

    /**
     * Works like drawListScreen, but the number of rows and the group size depend on countdown.
     * Every fourth row can also collapse into a single entry.
     */
    private static void drawGridScreen() {
        // Keeps the item id of the one valid entry from a pair whose other side maps to -1, until
        // a fourth row draws it.
        short flippedPair = -1;
        screenGraphics.setClip(0, 0, 240, 320);
        drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
        drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
        if (boardType == 4) {
            if (!compact) {
                drawLabeledIcon(17, 64, strings[210], 1, 1, 2, false);
            } else {
                drawLabeledIcon(17, 64, strings[211 + countdown - 15 - (levelId == 115 ? (gameMode != 3 || !flagB ? 4 : 3) : 3)], 1, 1, 2, false);
            }
        }

        rowCount = 0;
        // When countdown is 14 or less, all 28 rows (all 112 slots) are used. From 15 to 18, 8
        // rows are used. Above 18, up to 4 rows are used, stopping at the first row whose first
        // slot is -1.
        if (countdown <= 14) {
            rowCount = 28;
        } else if (countdown <= 18) {
            rowCount = 8;
        } else {
            while (rowCount < 4) {
                if (candidates[rowCount * 4] == -1) {
                    break;
                }

                ++rowCount;
            }
        }

        rowY = scrollY;

        for (int row = 0; row < rowCount; ++row) {
            // Groups hold 4 rows while countdown is 14 or less and 2 rows above that. The header
            // letter is row / 4 or row / 2 added to 'A'.
            if (row % (countdown > 14 ? 2 : 4) == 0 && !compact && (boardType == 1 || boardType == 4)) {
                rowY += 32;
                if (rowY > 80 + charWidths[2] && rowY < 199 - charWidths[2]) {
                    drawText(screenGraphics, strings[209] + " " + (char) (65 + (row >> (countdown > 14 ? 1 : 2))), 34, rowY + 3, 2, 1, 4);
                }

                rowY += 4;
            }

            rowY += 23;
            if (rowY > 92 && rowY < 199) {
                boolean switched = false;
                if (itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]] == -1 || itemIds[candidates[row * 4 + (switched ? 1 : 0)]] == -1) {
                    flippedPair = itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]] == -1 ? itemIds[candidates[row * 4 + (switched ? 1 : 0)]] : itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]];
                }

                // On every fourth row (row % 4 == 3) with a remembered entry and countdown below
                // 15, one icon is drawn with strings[430] instead of the pair, and the remembered
                // id is then cleared.
                if (row % 4 == 3 && flippedPair != -1 && countdown < 15) {
                    if (candidates[row * 4 + (1 - (switched ? 1 : 0))] != blankSlots[0] && candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, flippedPair, 34, rowY);
                        drawFrame(screenGraphics, flippedPair, 34, rowY);
                    }

                    drawText(screenGraphics, strings[430], 60, rowY + 3, 2, 1, 4);
                    flippedPair = -1;
                } else {
                    if (candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                        drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                    }

                    drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 1 : 0)]]], 60, rowY + 3, 2, 1, 4);
                    if (candidates[row * 4 + (1 - (switched ? 1 : 0))] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]], 185, rowY);
                        drawFrame(screenGraphics, itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]], 185, rowY);
                    }

                    drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]]], 180, rowY + 3, 2, 4, 4);
                    if (levelId == 115) {
                        drawText(screenGraphics,
                                candidates[row * 4 + 2 + (switched ? 1 : 0)] + strings[462] + candidates[row * 4 + 3 - (switched ? 1 : 0)],
                                121, rowY + 3, 2, 2, 4);
                    } else {
                        drawText(screenGraphics, strings[463], 120, rowY + 3, 2, 2, 4);
                    }
                }
            }
        }

        --scrollY;
        // The restart threshold is 300 for countdown 14 or less and 80 above that. With 28 rows in
        // non-compact boardType 4 the height term is 28*3*26/2 = 1092, so scrollY restarts at 161
        // once it drops below -792.
        if (scrollY + rowCount * (compact || boardType != 4 ? 2 : 3) * 26 / 2 < (countdown > 14 ? 80 : 300)) {
            scrollY = 161;
        }
    }

    /**
     * Builds statusText from the eventBuffer2 record picked by the combined score2 of both sides.
     * Scores of 2 and 1 pick record 2, which is bytes 12 to 17.
     */
    public static void updateStatusText() {
        int idx = Match.userTeam.score2 + Match.activeAi.score2 - 1;
        if (idx > 99) {
            idx = 99;
        }

        // When bytes 0 and 2 of the record differ, byte 2 picks the label source and strings[428]
        // is added. Otherwise byte 0 picks it. A value of 0 uses getItemLabel for side 0, and any
        // other value uses labels[1] indexed by byte 1.
        if (eventBuffer2[idx * 6] != eventBuffer2[idx * 6 + 2]) {
            if (eventBuffer2[idx * 6 + 2] == 0) {
                lastCommand = 0;
                statusText = getItemLabel(idx, lastCommand);
            } else {
                lastCommand = 1;
                statusText = labels[1][eventBuffer2[idx * 6 + 1]];
            }

            statusText = statusText + strings[428];
        } else if (eventBuffer2[idx * 6] == 0) {
            lastCommand = 0;
            statusText = getItemLabel(idx, lastCommand);
        } else {
            lastCommand = 1;
            statusText = labels[1][eventBuffer2[idx * 6 + 1]];
        }

        // Byte 3 of the record is appended, followed by an apostrophe.
        statusText = statusText + " " + eventBuffer2[idx * 6 + 3] + "'";
    }

    /**
     * Looks for the cellData record whose byte 8 equals byte 1 of event record idx. It returns
     * that record's label with a trailing space when side is the user's side, defaultLabel for the
     * other side, and "" when no record matches.
     */
    public static String getItemLabel(int idx, int side) {
        for (int i = 0; i < (boardType == 4 ? 21 : 21); ++i) {
            if (eventBuffer2[idx * 6 + 1] == cellData[0 + i * 14 + 8]) {
                if (side != Match.userTeam.side) {
                    return defaultLabel;
                }

                return labels[side][i] + " ";
            }
        }

        return "";
    }

    /**
     * Draws highlight when kind is 1 and backImage3 otherwise, clipped to a clipWidth by
     * scrollOffset box at (x, y).
     */
    private static void drawHighlightAt(int x, int y, int kind) {
        screenGraphics.setClip(x, y, clipWidth, scrollOffset);
        if (kind == 1) {
            screenGraphics.drawImage(highlight, x, y, 0);
        } else {
            screenGraphics.drawImage(backImage3, x, y, 0);
        }
    }

    private static void drawBackdrop(boolean hideBackground, boolean drawTiledBackground) {
        screenGraphics.setClip(0, 0, 240, 320);
        // The scene behind the menus is redrawn only while paused2 is set and confirmExit is not.
        if (!hideBackground && paused2 && !confirmExit) {
            drawAroundCamera(viewX, viewY);
            drawScene();
        }

        if (drawTiledBackground && background != null) {
            screenGraphics.setClip(0, 0, 240, 320);

            // Tiles the background image down the screen every 2 pixels, which is 160 draws for
            // 320 rows.
            for (int y = 0; y < 320; y += 2) {
                screenGraphics.drawImage(background, 0, y, 0);
            }
        }

    }

    public static void drawTitleBar(String title, boolean showLeftCommand, boolean showRightCommand) {
        drawSprite(0, 0);
        drawGradient();
        title = title.trim();
        // If the title centred at x 146 would pass x 238, it is right-aligned at 238 instead of
        // left-aligned at 5. A 200-pixel title gives 146 + 100 = 246, so it is right-aligned.
        if (146 + stringWidth(title, 0) / 2 > 238) {
            drawText(screenGraphics, title, 238, 5, 0, 4, 0);
        } else {
            drawText(screenGraphics, title, 5, 5, 0, 1, 0);
        }

        // Some levelId and paused2 combinations shift the command frames by 3 to pick another set
        // of frames.
        int offset = levelId != 3 && (levelId != 124 || !paused2) ? 0 : 3;
        if (showLeftCommand) {
            Scene.actor.sprite.drawFrame(screenGraphics, 8 + offset, 0, 0, 301, 0, 0);
            // The command graphics sit on the bottom edge: this label is bottom-anchored at y 319
            // with x 213, and the other label uses x 27.
            drawText(screenGraphics, strings[levelId == 114 ? 446 : 279], 213, 319, 1, 10, 3);
        }

        if (showRightCommand) {
            Scene.actor.sprite.drawFrame(screenGraphics, 7 + offset, 0, 0, 301, 0, 0);
            drawText(screenGraphics, strings[levelId == 120 ? 21 : 278], 27, 319, 1, 10, 3);
        }

    }

    public static void drawSprite(int x, int y) {
        int frameSet = 0;
        // Frame range 1 is used for levelId 3, or for levels 124 and 121 while paused2 is set.
        // Every other case uses range 0.
        if (levelId == 3 || levelId == 124 && paused2 || levelId == 121 && paused2) {
            frameSet = 1;
        }

        Scene.actor.setFrameRange(frameSet, false);
        Scene.actor.sprite.paint(screenGraphics, x, y, false, false, Scene.actor.frameImage, 0);
    }

    /**
     * Draws a one-line strip from y 29 to 45 and scrolls alertText through it right to left, 3
     * pixels per call, with drawing clipped to the strip.
     */
    private static void drawMarquee() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 29, 240, 17);
        screenGraphics.setColor(screenState == 4 ? 4766212 : 1515606);
        screenGraphics.fillRect(0, 30, 240, 15);
        screenGraphics.setClip(0, 30, 240, 15);
        textWidth = drawText(screenGraphics, alertText, panelHeight, 37, 2, 17, 3);
        panelHeight -= 3;
        // Once the text's right end passes x 0 (x + width < 0), it restarts at x 240 and alertDone
        // is set. A 100-pixel text restarts once panelHeight is below -100.
        if (panelHeight + textWidth < 0) {
            panelHeight = 240;
            alertDone = true;
        }

        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawCenteredText(String text, int left, int top, int width, int height) {
        clipLeft = left + 1;
        clipRight = left + width - 2;
        // Picks the background frame by box width: 72 or less gives frame 12, 73 to 90 gives 13,
        // and over 90 gives 14.
        int frameIndex = 12;
        if (width > 72) {
            if (width > 90) {
                frameIndex = 14;
            } else {
                frameIndex = 13;
            }
        }

        Scene.actor.sprite.drawFrame(screenGraphics, frameIndex, 0, left, top + 2, 0, 0);
        // centered is true only while this single drawText call runs.
        centered = true;
        textWidth = drawText(screenGraphics, text, panelHeight, top + height / 2, 2, 17, 4);
        centered = false;
        panelHeight -= 3;
        // The text restarts at clipRight once it has scrolled past left + 4.
        if (panelHeight + textWidth < left + 4) {
            panelHeight = clipRight;
            alertDone = true;
        }

    }

    private static void drawTextBox(String text, int left, int top, int width, int height, int fillColor) {
        screenGraphics.setClip(0, 0, 240, 320);
        clipLeft = left;
        clipRight = left + width - 2;
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(left, top, width, height);
        // Passes 3 as the last drawText argument when the fill matches the marquee colour used for
        // screenState 4, and 4 otherwise.
        int scrollDirection = fillColor == 4766212 ? 3 : 4;
        textWidth = drawText(screenGraphics, text, boxTextX, top + height / 2, 2, 17, scrollDirection);
        boxTextX -= 3;
        if (boxTextX + textWidth < left) {
            boxTextX = clipRight;
            alertDone = true;
        }

    }

    /**
     * Draws with '^' as the line separator and with the line height scaled by 4/3.
     */
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int mode, int anchor, int font, int maxLines) {
        return drawWrappedText(text, x, y, lineHeight, mode, anchor, font, maxLines, false, false);
    }

    // Draws text line by line ('^' or, if splitOnSpace, ' ' separates lines) and returns the number of lines.
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int mode, int anchor, int font, int maxLines,
            boolean splitOnSpace, boolean keepLineHeight) {
        // The widest line sets the left edge. Anchor bit 4 right-aligns and bit 2 centres. The
        // edge is then kept at 17 or more and the text is wrapped to end by x 223. Centring 250
        // pixels at x 120 gives -5, which is clamped to 17, so the text is wrapped to 206 pixels.
        int textWidth = measureText(text);
        int left = x;
        if ((anchor & 4) != 0) {
            left = x - textWidth;
        } else if ((anchor & 2) != 0) {
            left = x - (textWidth >> 1);
        }

        if (left < 17) {
            left = 17;
        }

        text = fitText(text, left, 223);
        if (!keepLineHeight) {
            // The default 4/3 scaling turns a line height of 12 into 16.
            lineHeight = lineHeight * 4 / 3;
        }

        if (text == null) {
            return 0;
        } else {
            int textLength = text.length();
            int lineStartIndex = 0;
            int lineCount = 0;
            int lineNumber = 0;

            while (lineStartIndex < textLength) {
                // Character 94 is '^' and 32 is a space. If neither is found, the rest of the text
                // is the last line.
                int lineEndIndex = text.indexOf(splitOnSpace ? 32 : 94, lineStartIndex);
                if (lineEndIndex == -1) {
                    lineEndIndex = textLength;
                }

                // Lines outside 0 < y < 320 are skipped but still counted, and they still move y
                // down.
                if (y > 0 && y < 320) {
                    String subString = text.substring(lineStartIndex, lineEndIndex);
                    // For these levels a line starting with '-' is drawn in a second colour with
                    // its dash removed. When levelId is not 121, the next dash line after the
                    // first one also gets an application property appended.
                    if (levelId == 119 || levelId == 121 || levelId == 113 || levelId == -1) {
                        if (lineNumber == 1 && levelId != 121 && subString != null && !subString.equals("") && subString.trim().charAt(0) == '-') {
                            subString = subString + " " + ((MIDlet) Launcher.midlet).getAppProperty(strings[492]);
                        }

                        screenGraphics.setColor(16777215);
                        if (subString.length() != 0 && subString.charAt(0) == '-') {
                            screenGraphics.setColor(16776960);
                            subString = subString.substring(1, subString.length());
                        }
                    }

                    if (levelId != 119 && levelId != 121 && levelId != 113 && levelId != -1) {
                        int style = 2;
                        if ((!leftKeyBound || !dialogConfirmed) && levelId == 113) {
                            style = 1;
                        }

                        if (maxLines == -1) {
                            drawText(screenGraphics, subString, x, y, style, anchor, font);
                        } else if (y >= textY && y <= textY + lineHeight * (maxLines - 1)) {
                            drawText(screenGraphics, subString, x, y, style, anchor, font);
                        }
                    } else if (y >= 89 && y <= 247 - charWidths[2] * 2) {
                        if (levelId == 119 || levelId == 113) {
                            drawText(screenGraphics, subString, x, y, 2, 2, 5);
                        } else if (levelId == -1) {
                            drawText(screenGraphics, subString, x, y, 2, 1, 5);
                        } else {
                            drawText(screenGraphics, subString, x, y, 2, 1, 5);
                        }
                    }
                }

                // Counts lines starting with '-', whether drawn or not. This makes lineNumber 1
                // while the lines after the first dash line are being handled.
                if (levelId == 119 || levelId == 121 || levelId == 113 || levelId == -1) {
                    String levelStr = text.substring(lineStartIndex, lineEndIndex);
                    if (levelStr != null && !levelStr.equals("") && levelStr.trim().charAt(0) == '-') {
                        ++lineNumber;
                    }
                }

                y += lineHeight;
                lineStartIndex = lineEndIndex + 1;
                ++lineCount;
            }

            return lineCount;
        }
    }

    private static void drawProgress() {
        // Nothing is drawn while animFrame2 is 0.
        if (animFrame2 == 0) {
            return;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        // On the first run the screen is cleared and a larger bar is drawn. Later runs draw a
        // panel with a caption and a smaller bar. headerDirty asks for one full clear, and then it
        // is reset.
        if (firstRun) {
            fillScreen(0);
            drawProgressBar(79, 240, 82, animFrame2 + 42, 72);
        } else {
            if (headerDirty) {
                fillScreen(29238);
                headerDirty = false;
            }

            drawRoundedOutline(19, 99, 202, 42, 4, 7104883);
            drawRoundedFill(19, 99, 202, 42, 4, 13816534, true);
            drawText(screenGraphics, strings[318], 120, 114, 2, 18, 5);
            if (animFrame2 != 0) {
                drawProgressBar(65, 128, 110, animFrame2, 30);
            }
        }

    }

    private static void drawOptionsPanel() {
        // The panel, title and marker are drawn once when animatingFlag is set, and the flag is
        // then cleared. Later calls redraw only the cursor and the option texts.
        if (animatingFlag) {
            drawRoundedOutline(8, 108, 220, 83, 4, 7170676);
            drawRoundedFill(8, 108, 220, 83, 4, 16777215, true);
            drawText(screenGraphics,
                    strings[399 + (levelId == 16 ? 1 : 0)],
                    120, 108 + charWidths[2], 1, 2, 4);
            Scene.actor.sprite.drawFrame(screenGraphics, 2, 0, 43, comboStreak == 0 ? 166 : 140, 0, 0);
            animatingFlag = false;
        }

        int numFrames = Scene.actor.sprite.frameCount(4);
        // The cursor advances one animation frame every two ticks of animFrame2. It sits on row
        // 140 or 166 according to comboStreak, opposite the marker drawn above.
        Scene.actor.sprite.drawFrame(screenGraphics, 4, (animFrame2 >> 1) % numFrames, 43, comboStreak == 0 ? 140 : 166, 0, 0);
        screenGraphics.setColor(16777215);
        choices = new int[]{238, 239};
        // The last argument is 1 for the option comboStreak selects and 0 for the other option.
        drawText(screenGraphics, strings[238], 120, 140 + charWidths[1] / 2, 1, 2, comboStreak == 0 ? 1 : 0);
        drawText(screenGraphics, strings[239], 120, 166 + charWidths[1] / 2, 1, 2, comboStreak == 1 ? 1 : 0);
        drawCommandBar(21, false);
    }

    static String fitText(String text, int left, int maxWidth) {
        // Text that fits between left and maxWidth is returned unchanged. Otherwise it is wrapped
        // to maxWidth - left pixels.
        if (left + measureText(text) > maxWidth) {
            text = wrapText(text, maxWidth - left);
        }

        return text;
    }

    static int measureText(String text) {
        int i = 0;
        int start = 0;
        int lineWidth = 0;
        // Text without '^' is measured as one line. Otherwise the widest '^'-separated segment is
        // returned.
        if (text.indexOf('^') == -1) {
            return stringWidth(text, 2);
        } else {
            for (i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == '^' || i == text.length() - 1) {
                    String line = "";
                    if (start < i) {
                        line = text.substring(start, i);
                    }

                    int lineLen = stringWidth(line, 2);
                    if (lineWidth < lineLen) {
                        lineWidth = lineLen;
                    }

                    start = i + 1;
                }
            }

            return lineWidth;
        }
    }

    /**
     * Returns the text with '^' breaks placed so that each line stays under maxWidth pixels,
     * breaking at spaces where a line has one.
     */
    static String wrapText(String text, int maxWidth) {
        int lastIdx = 0;
        int idx = 1;
        String line = "";

        // Single '^' breaks inside the text are joined into spaces before wrapping again.
        int chosenIdx = 0;
        while (chosenIdx < text.length()) {
            // A lone '^' (not doubled and not at either end) is removed. A space takes its place
            // when neither neighbour is a space, so "ab^cd" becomes "ab cd" while "^^" stays.
            // After inserting a space, the index moves past it.
            if (chosenIdx != 0 && chosenIdx != text.length() - 1 && text.charAt(chosenIdx - 1) != '^' && text.charAt(chosenIdx) == '^'
                    && text.charAt(chosenIdx + 1) != '^') {
                String head = text.substring(0, chosenIdx);
                String remaining = text.substring(chosenIdx + 1, text.length());
                String separator = "";
                if (text.charAt(chosenIdx - 1) != ' ' && text.charAt(chosenIdx + 1) != ' ') {
                    separator = " ";
                    ++chosenIdx;
                }

                text = head + separator + remaining;
                continue;
            }

            ++chosenIdx;
        }

        do {
            // The line grows one character at a time while it is narrower than maxWidth and the
            // next character is not '^'.
            if (stringWidth(text.substring(lastIdx, idx), 2) < maxWidth && text.charAt(idx) != '^') {
                ++idx;
            } else {
                // A break at a '^' is kept as it is. Otherwise the break point moves back to the
                // last space, but only when the line holds a space, so a single long word is split
                // where it overflows.
                if (text.charAt(idx) != '^') {
                    if (text.charAt(idx) == ' ') {
                        --idx;
                    }

                    // Step back to the last space so that words are not split.
                    for (; idx >= 0 && text.charAt(idx) != ' ' && text.substring(lastIdx, idx).indexOf(32) != -1; --idx) {
                    }
                }

                line = line + text.substring(lastIdx, idx) + "^";
                // The next line starts after the break character, so the space or '^' is dropped.
                lastIdx = idx + 1;
                idx = lastIdx + 1;
            }
        } while (idx < text.length());

        int length = text.length();
        // Whatever remains after the last break becomes the final line.
        return line + text.substring(lastIdx, length);
    }

}
