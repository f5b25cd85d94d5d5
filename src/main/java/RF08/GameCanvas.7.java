/*
 * Draws the screens of a game on a 240x320 MIDP canvas: hexagonal stat charts, timed transition
 * sweeps and bands, a court seen in perspective, and an animated category banner, plus small text
 * and scene helpers. Every method draws through the shared static screenGraphics, and the chart
 * methods keep their hexagon corners in the shared hexX/hexY rows, so each call overwrites the row
 * it uses. projectCourtPoint returns its result in projectedX/projectedY, and drawCourt reads them
 * right after each call. The transition methods share transitionFrame, sweepX and bandInset, and
 * each call advances transitionFrame by one, so resetTransition comes before a new animation.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime = 0L;
    public static int screenMode = 1;
    private static Graphics screenGraphics;
    public static String[] strings;
    static int counter;
    static Image tempImage;
    static int offsetX;
    static int offsetY;
    public static int levelId;
    private static Image backImage2;
    private static Image bannerImage3;
    private static boolean inBattle;

    // Transition animation state
    public static int transitionFrame = 0;
    /**
     * Distance the band's edges have moved inward; drawBand grows it by step each frame near the
     * end of the band.
     */
    public static int bandInset = 0;
    /**
     * Horizontal position of the moving line, shared by drawSweepLine and drawBand.
     */
    public static int sweepX = 0;

    // Hexagon corner coordinates, one row per chart
    public static int[][] hexX = new int[3][6];
    /**
     * Row 0 is written by drawStatFrame, and drawStatChart writes the row given by its slot
     * argument.
     */
    public static int[][] hexY = new int[3][6];

    // sin(30) and cos(30) in 8.8 fixed point
    private static int hexSin = 128;
    /**
     * With radius 40, the offsets are 40*222>>8 = 34 across and 40*128>>8 = 20 up or down.
     */
    private static int hexCos = 222;

    // Result of projectCourtPoint
    static int projectedX = 0;
    static int projectedY = 0;

    /**
     * Counts calls to drawCategoryBanner, which keys what it shows to frames 9, 44, 48 and 55.
     */
    public static int bannerFrame;
    /**
     * Indexed by the iconIndex that drawCategoryBanner derives from category and subCategory.
     */
    public static final byte[] categoryIcons = {4, 1, 2, 3, 5, 6, 9, 7, 8, 1};
    /**
     * Position in the scene sequence of cycleDemoStep, moved on before each use.
     */
    private static int demoStep = 0;
    /**
     * Selects the paired scene mapping in cycleDemoStep instead of the fixed sequence.
     */
    public static boolean pairedDemo;

    // Court outline: bounds, then top edge and bottom edge
    public static int courtX;
    public static int courtY;
    public static int courtWidth;
    public static int courtHeight;
    public static int topLeftX;
    public static int topY;
    public static int topWidth;
    /**
     * The top edge is inset 30 pixels on each side of the bottom edge, which gives the trapezoid
     * its perspective.
     */
    public static int bottomLeftX;
    public static int bottomY;
    public static int bottomWidth;

    /**
     * Per-font height and baseline correction, indexed by font 0 to 2, used to place labels.
     */
    static byte[] fontHeights = new byte[3];
    static byte[] fontOffsets = new byte[3];
    /**
     * Six indices into a stat array, read in the order top, bottom, upper-left, upper-right,
     * lower-right, lower-left.
     */
    public static byte[] teamStatOrder;
    public static byte[] playerStatOrder;
    static String[] teamNames = new String[2];
    /**
     * drawStatChart tells team stats apart by checking whether it was handed one of these two
     * arrays.
     */
    public static byte[][] teamStats = new byte[2][8];
    private static int subCategory;
    /**
     * category and subCategory choose the banner's icon and title.
     */
    private static int category;

    /**
     * Corners run from the top (0) through upper-right, lower-right, bottom (3), lower-left and
     * upper-left (5). The labels are placed 43 pixels left or right of corner 0 rather than at the
     * side corners. The filled background, the ticks and the three diagonals are drawn in that
     * order, so the lines stay on top.
     */
    public static void drawStatFrame(byte style, int centerX, int centerY, int radius, boolean alternate) {
        int[] xs = hexX[0];
        // xs is the same array as hexX[0], so both lines write the same row.
        hexX[0][3] = centerX;
        xs[0] = centerX;
        hexY[0][0] = centerY - radius;
        hexX[0][1] = hexX[0][2] = centerX + (radius * hexCos >> 8);
        hexY[0][1] = hexY[0][5] = centerY - (radius * hexSin >> 8);
        hexY[0][2] = hexY[0][4] = centerY + (radius * hexSin >> 8);
        hexY[0][3] = centerY + radius;
        hexX[0][4] = hexX[0][5] = centerX - (radius * hexCos >> 8);
        int font = 2;
        int labelShift = 0;
        int tickLength = radius * 32 >> 8;
        drawText(screenGraphics, strings[169 + (alternate ? 2 : 0)], hexX[0][0], hexY[0][0] - fontHeights[font] + fontOffsets[font], font, 2, 4);
        drawText(screenGraphics, strings[167], hexX[0][0] + 47 - 4, hexY[0][1] - fontHeights[font], font, 4, 4);
        drawText(screenGraphics, strings[452], hexX[0][0] + 47 - 4, hexY[0][2] + (fontHeights[font] >> 1), font, 4, 4);
        drawText(screenGraphics, strings[170], hexX[0][3], hexY[0][3], font, 2, 4);
        drawText(screenGraphics, strings[453], hexX[0][0] - 47 + 4, hexY[0][4] + 7, font, 1, 4);
        drawText(screenGraphics, strings[168 + (alternate ? 0 : 4)], hexX[0][0] - 47 + 4, hexY[0][5] - fontHeights[font], font, 1, 4);
        screenGraphics.setColor(7039347);
        // The clip is widened to the full screen so the triangles are not cut by any earlier
        // narrower clip.
        screenGraphics.setClip(0, 0, 240, 320);
        // Corners 1 to 4 with their successors fan out from corner 0 as triangles (0,1,2),
        // (0,2,3), (0,3,4) and (0,4,5), which cover the convex hexagon.
        for (int corner = 1; corner < hexX[0].length - 1; corner++) {
            screenGraphics.fillTriangle(hexX[0][0], hexY[0][0], hexX[0][corner], hexY[0][corner], hexX[0][corner + 1], hexY[0][corner + 1]);
        }
        drawHexTicks(style, centerX, centerY, radius, alternate);
        screenGraphics.setColor(12566975);
        // Diagonals through the centre
        for (int corner = 0; corner < hexX[0].length >> 1; corner++) {
            screenGraphics.drawLine(hexX[0][corner], hexY[0][corner], hexX[0][corner + 3], hexY[0][corner + 3]);
        }
    }

    /**
     * Recomputes the regular corners in local arrays, so hexX/hexY are left as they were.
     */
    public static void drawHexTicks(byte style, int centerX, int centerY, int radius, boolean alternate) {
        int[] xs = new int[6];
        int[] ys = new int[6];
        xs[3] = centerX;
        xs[0] = centerX;
        ys[0] = centerY - radius;
        xs[1] = xs[2] = centerX + (radius * hexCos >> 8);
        ys[1] = ys[5] = centerY - (radius * hexSin >> 8);
        ys[2] = ys[4] = centerY + (radius * hexSin >> 8);
        ys[3] = centerY + radius;
        xs[4] = xs[5] = centerX - (radius * hexCos >> 8);
        screenGraphics.setColor(12566975);
        // Four short ticks along each spoke, perpendicular to it
        for (int corner = 0; corner < xs.length; corner++) {
            // Ticks sit at 4/4, 3/4, 2/4 and 1/4 of each spoke, with integer division. For radius
            // 22 on the top spoke the offsets are -22, -16, -11 and -5.
            for (int step = 0; step < 4; step++) {
                int dx = -1;
                // dy is 0 for the vertical spokes (0 and 3), -1 for spokes 1 and 4 and 1 for
                // spokes 2 and 5. With dx -1 each tick runs from p+(dx,dy) to p-(dx,dy), roughly
                // across its spoke.
                int dy = corner != 0 && corner != 3 ? corner != 1 && corner != 4 ? 1 : -1 : 0;
                screenGraphics.drawLine(centerX + (xs[corner] - centerX) * (4 - step) / 4 + dx, centerY + (ys[corner] - centerY) * (4 - step) / 4 + dy,
                        centerX + (xs[corner] - centerX) * (4 - step) / 4 - dx, centerY + (ys[corner] - centerY) * (4 - step) / 4 - dy);
            }
        }
    }

    public static void drawStatChart(int centerX, int centerY, int scale, byte[] stats, int offset, int slot, int outlineColor) {
        drawStatChart(centerX, centerY, scale, stats, offset, slot, outlineColor, 16739340);
    }

    /**
     * A corner lies (10 - value) * scale from the centre, so a value of 10 sits at the centre and
     * lower values reach farther out. With scale 2 and top 4 the top corner is 12 above centre.
     * With upperRight 4 it is 6*2*222>>8 = 10 right and 6*2*128>>8 = 6 up.
     */
    public static void drawStatChart(int centerX, int centerY, int scale, byte[] stats, int offset, int slot, int outlineColor, int fillColor) {
        byte[] order;
        // Any array other than the two teamStats rows uses playerStatOrder, including copies of
        // team stats.
        if (stats != teamStats[0] && stats != teamStats[1]) {
            order = playerStatOrder;
        } else {
            order = teamStatOrder;
        }
        // offset lets one array hold several stat sets, and each order entry plus offset has to be
        // within stats.
        byte top = stats[order[0] + offset];
        byte bottom = stats[order[1] + offset];
        byte upperLeft = stats[order[2] + offset];
        byte upperRight = stats[order[3] + offset];
        byte lowerRight = stats[order[4] + offset];
        byte lowerLeft = stats[order[5] + offset];
        // slot picks hexX/hexY row 0 to 2; slot 0 replaces the geometry drawStatFrame left there.
        hexX[slot][0] = centerX;
        hexY[slot][0] = centerY - (10 - top) * scale;
        hexX[slot][1] = centerX + ((10 - upperRight) * scale * hexCos >> 8);
        hexY[slot][1] = centerY - ((10 - upperRight) * scale * hexSin >> 8);
        hexX[slot][2] = centerX + ((10 - lowerRight) * scale * hexCos >> 8);
        hexY[slot][2] = centerY + ((10 - lowerRight) * scale * hexSin >> 8);
        hexX[slot][3] = centerX;
        hexY[slot][3] = centerY + (10 - bottom) * scale;
        hexX[slot][4] = centerX - ((10 - lowerLeft) * scale * hexCos >> 8);
        hexY[slot][4] = centerY + ((10 - lowerLeft) * scale * hexSin >> 8);
        hexX[slot][5] = centerX - ((10 - upperLeft) * scale * hexCos >> 8);
        hexY[slot][5] = centerY - ((10 - upperLeft) * scale * hexSin >> 8);
        screenGraphics.setColor(fillColor);
        for (int corner = 1; corner < hexX[0].length - 1; corner++) {
            screenGraphics.fillTriangle(hexX[slot][0], hexY[slot][0], hexX[slot][corner], hexY[slot][corner], hexX[slot][corner + 1], hexY[slot][corner + 1]);
        }
        screenGraphics.setColor(9819775);
        for (int corner = 0; corner < hexX[slot].length; corner++) {
            screenGraphics.drawLine(hexX[slot][corner], hexY[slot][corner], centerX, centerY);
        }
        // The ticks use a fixed radius of 22 whatever the scale, and they are drawn over the fill
        // and spokes.
        drawHexTicks((byte) 0, centerX, centerY, 22, false);
        screenGraphics.setColor(outlineColor);
        // The modulo joins corner 5 back to corner 0, which closes the outline.
        for (int corner = 0; corner < hexX[0].length; corner++) {
            screenGraphics.drawLine(hexX[slot][corner % hexX[0].length], hexY[slot][corner % hexX[0].length], hexX[slot][(corner + 1) % hexX[0].length],
                    hexY[slot][(corner + 1) % hexX[0].length]);
        }
    }

    /**
     * A 3x3 square with one-pixel border lines on its four sides; the corner pixels stay unset.
     */
    public static void drawDot(int x, int y, int fillColor, int borderColor) {
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, 3, 3);
        screenGraphics.setColor(borderColor);
        screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    /**
     * Each of the 14 stats takes the larger of the two inputs, e.g. 3 and 7 give 7. Both arrays
     * need 14 entries past their offset. The merged array is drawn in slot 0 with a white outline,
     * and as it is not a teamStats row, playerStatOrder applies.
     */
    public static void drawCombinedStatChart(int centerX, int centerY, int scale, byte[] first, byte[] second, int firstOffset, int secondOffset) {
        byte[] best = new byte[14];
        int highlightColor = 3364;
        // Keep the higher value of each stat
        for (int i = 0; i < 14; i++) {
            best[i] = first[i + firstOffset] < second[i + secondOffset] ? second[i + secondOffset] : first[i + firstOffset];
        }
        drawStatChart(centerX, centerY, scale, best, 0, 0, 16777215, 9211071);
        screenGraphics.setColor(12811560);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * With d = transitionFrame - startFrame, d from 0 to firstLength moves a 70-pixel line in from
     * the right. d = firstLength+2 resets sweepX to minX, and d from secondStart to
     * firstLength+secondStart moves it right again. The earlier branch wins where ranges overlap.
     * With minX 40 the step is 100: the line is drawn at 240, 140 and then 40, where it stops
     * because 39 is not above 40.
     */
    public static void drawSweepLine(int minX, int y, int startFrame, int firstLength, int secondStart) {
        if (transitionFrame - startFrame < firstLength + 1 && transitionFrame - startFrame >= 0) {
            screenGraphics.setClip(0, y - 1, 240, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(240 - sweepX, y, 240 - sweepX + 70, y);
            if (240 - sweepX - 1 > minX) {
                sweepX += 240 - minX >> 1;
            }
        } else if (transitionFrame - startFrame > firstLength + 1 && transitionFrame - startFrame < firstLength + 3) {
            sweepX = minX;
        } else if (transitionFrame - startFrame < firstLength + secondStart + 1 && transitionFrame - startFrame >= secondStart) {
            screenGraphics.setClip(0, y - 1, 240, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(sweepX, y, sweepX + 70, y);
            if (sweepX < 240) {
                sweepX += 240 - minX >> 1;
            }
        }
        transitionFrame++;
    }

    /**
     * After endFrame+20 it returns without advancing transitionFrame. Before endFrame two black
     * lines grow from opposite sides at 36 px per frame, crossing the screen by frame 7. After
     * endFrame a middle line starts at sweepX.
     */
    public static void drawBand(int top, int height, int endFrame, int color) {
        if (transitionFrame > endFrame + 20) {
            return;
        }
        // For height 40 the step is 20/4 = 5, so over frames endFrame-5 to endFrame-1 the inset
        // grows by 25 and the fill height 39 - 2*inset drops below zero.
        int step = (height >> 1) / 4;
        screenGraphics.setClip(0, top, 240, height + 1);
        screenGraphics.setColor(0);
        if (transitionFrame < endFrame) {
            screenGraphics.drawLine(0, top + bandInset, transitionFrame * 36, top + bandInset);
            screenGraphics.drawLine(240 - transitionFrame * 36, top + height - bandInset, 240, top + height - bandInset);
        } else {
            screenGraphics.drawLine(sweepX, top + height / 2, 240, top + height / 2);
        }
        if (transitionFrame > 6) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, top + 1 + bandInset, 240, height - 1 - bandInset * 2);
            if (transitionFrame > endFrame - 6 && transitionFrame < endFrame) {
                bandInset += step;
            }
            if (transitionFrame > endFrame) {
                // The middle line moves 120 px per frame, so it leaves the 240-pixel screen within
                // two frames.
                sweepX += 120;
            }
        }
        transitionFrame++;
    }

    /**
     * With bounds (0,100,240,150) the top edge runs from x 30 to 210 at y 100 and the bottom edge
     * from 0 to 240 at y 245.
     */
    private static void setCourtBounds(int x, int y, int width, int height) {
        courtX = x;
        courtY = y;
        courtWidth = width;
        courtHeight = height;
        topLeftX = courtX + 30;
        topY = courtY;
        topWidth = courtWidth - 60;
        bottomLeftX = courtX;
        bottomY = courtY + courtHeight - 5;
        bottomWidth = courtWidth;
    }

    // Maps a point on the court to screen coordinates in perspective
    private static void projectCourtPoint(int team, int depth, int lateral) {
        // Depth 0 to 528 maps linearly onto the court's height, since *2/1056 equals /528. The
        // other team's side is flipped top to bottom in screenMode 4 or level 135. For a span of
        // 145, depth 264 gives 264*145*2/1056 = 72.
        int rowY = (team != MatchState.playerTeam && (screenMode == 4 || levelId == 135) ? 528 - depth : depth) * (bottomY - topY) * 2 / 1056;
        // Linear mix of topWidth at the top and bottomWidth at the bottom. With widths 180 and 240
        // and rowY 72 of 145, (240*72 + 180*73)/145 = 209.
        int rowWidth = (bottomWidth * rowY + topWidth * (bottomY - topY - rowY)) / (bottomY - topY);
        // Lateral is scaled by rowWidth/672 and the court is centred on it; the other team's
        // lateral is negated to mirror it. Lateral 68 with rowWidth 209 gives 28424/672 = 42, then
        // 21, so x = 21 + 120 at courtX 0.
        projectedX = ((team == MatchState.playerTeam ? lateral : -lateral) * rowWidth * 2 / 672 >> 1) + (courtWidth >> 1) + courtX;
        projectedY = topY + rowY;
    }

    /**
     * Draws the trapezoid outline, then an inner box (depth 476 to 528, lateral ±68), an outer box
     * (358 to 528, ±189) and two arcs, using setCourtBounds' values.
     */
    public static void drawCourt(int team, int clipX, int clipY, int clipWidth, int clipHeight) {
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The header is drawn only in screenMode 4 once bannerImage3 is set.
        if (bannerImage3 != null && screenMode == 4) {
            Game.assets.hudSprite.drawRegion(screenGraphics, 31, 0, 109, 43, 0, 0);
            drawText(screenGraphics, teamNames[team], 147, 46, 1, 1, 1);
            drawTeamIcon(team, 118, 45);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.drawLine(topLeftX, topY, topLeftX + topWidth, topY);
        screenGraphics.drawLine(bottomLeftX, bottomY, bottomLeftX + bottomWidth, bottomY);
        screenGraphics.drawLine(topLeftX, topY, bottomLeftX, bottomY);
        screenGraphics.drawLine(topLeftX + topWidth, topY, bottomLeftX + bottomWidth, bottomY);
        projectCourtPoint(team, 476, -68);
        int innerLeftX = projectedX;
        int innerLeftY = projectedY;
        projectCourtPoint(team, 528, -68);
        // The far end of this line is pinned to bottomY or topY by team rather than taken from
        // projectedY.
        screenGraphics.drawLine(innerLeftX, innerLeftY, projectedX, team == MatchState.playerTeam ? bottomY : topY);
        projectCourtPoint(team, 476, 68);
        screenGraphics.drawLine(innerLeftX, innerLeftY, projectedX, projectedY);
        int innerRightX = projectedX;
        int innerRightY = projectedY;
        projectCourtPoint(team, 528, 68);
        screenGraphics.drawLine(innerRightX, innerRightY, projectedX, team == MatchState.playerTeam ? bottomY : topY);
        projectCourtPoint(team, 358, -189);
        int outerLeftX = projectedX;
        int outerLeftY = projectedY;
        // The arc is centred on the court: its left edge is outerLeftX+25 and its width is twice
        // the distance from there to the centre. Angles 0 to 180 draw the upper half, and 0 to
        // -180 the lower half.
        if (team == MatchState.playerTeam) {
            screenGraphics.drawArc(outerLeftX + 25, outerLeftY - 5, ((courtWidth >> 1) + courtX - outerLeftX - 25) * 2, 10, 0, 180);
        } else {
            screenGraphics.drawArc(outerLeftX + 18, outerLeftY - 5, ((courtWidth >> 1) + courtX - outerLeftX - 18) * 2, 10, 0, -180);
        }
        projectCourtPoint(team, 528, -189);
        screenGraphics.drawLine(outerLeftX, outerLeftY, projectedX, team == MatchState.playerTeam ? bottomY : topY);
        projectCourtPoint(team, 358, 189);
        screenGraphics.drawLine(outerLeftX, outerLeftY, projectedX, projectedY);
        int outerRightX = projectedX;
        int outerRightY = projectedY;
        projectCourtPoint(team, 528, 189);
        screenGraphics.drawLine(outerRightX, outerRightY, projectedX, team == MatchState.playerTeam ? bottomY : topY);
        // The small arc is centred on the top edge and hangs below it for the player's team; for
        // the other team it sits on the bottom edge and rises above it.
        if (team == MatchState.playerTeam) {
            screenGraphics.drawArc((courtWidth >> 1) + courtX - 20, topY - 10, 40, 20, 0, -180);
        } else {
            screenGraphics.drawArc((courtWidth >> 1) + courtX - 30, bottomY - 15, 60, 30, 0, 180);
        }
    }

    public static void drawBackground() {
        screenGraphics.drawImage(backImage2, 0, 0, 0);
    }

    /**
     * Categories 0 and 1 both give icon 0, 2 to 4 give 1 to 3, 5 gives 4 plus subCategory, and 6
     * and 7 give 9 and 10.
     */
    public static void drawCategoryBanner() {
        int iconIndex = 0;
        switch (category) {
            case 0:
                iconIndex = category;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                iconIndex = category - 1;
                break;
            case 5:
                iconIndex = category - 1 + subCategory;
                break;
            case 6:
            case 7:
                iconIndex = category - 1 + 4;
                break;
            default:
                break;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(14150576);
        screenGraphics.fillRect(0, 84, 240, 152);
        screenGraphics.setColor(14938544);
        screenGraphics.fillRect(0, 104, 240, 112);
        if (bannerFrame > 48) {
            screenGraphics.setColor(16736768);
            screenGraphics.drawLine(0, 84, 240, 84);
            screenGraphics.drawLine(0, 235, 240, 235);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 85, 240, 85);
            screenGraphics.drawLine(0, 236, 240, 236);
        }
        // Horizontal wobble of the title
        byte[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};
        // Icon and title show only from frame 9 to 43.
        if (bannerFrame < 44 && bannerFrame >= 9) {
            drawIcon(categoryIcons[iconIndex], 0);
            String prefix = strings[472];
            // Every category but 5 picks its title at 39 + category - 1, and category 0 also picks
            // string 39. The prefix loses its first character and is joined to the title with '^'.
            String title = category == 5 ? strings[440 + subCategory] : strings[39 + (category == 0 ? category : category - 1)];
            drawTextBlock(new StringBuffer().append(prefix.substring(1, prefix.length())).append("^").append(title).toString(),
                    120 + wobble[bannerFrame / 2 % 8], 89, fontHeights[1], 1, 2, 1, -1, false, true);
        }
        if (bannerFrame > 55) {
            drawHint(strings[317], 35);
        }
        bannerFrame++;
    }

    /**
     * Call before each new sweep or band sequence, since those methods keep moving these values.
     */
    public static void resetTransition() {
        transitionFrame = 0;
        sweepX = 0;
        bandInset = 0;
    }

    // Replaces the first occurrence of marker in text with replacement
    public static String replaceFirst(String text, char marker, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int indexOf = text.indexOf(marker);
        if (indexOf != -1) {
            buffer.deleteCharAt(indexOf);
            return buffer.insert(indexOf, replacement).toString();
        }
        return text;
    }

    /**
     * Acts only while sceneIndex is below 9. In paired mode scenes 0 to 5 map in pairs to 9, 10
     * and 11 (4 and 5 give 11), and scenes 6, 7 and 8 give 2, 4 and 0. Otherwise demoStep moves on
     * before it is read, so the first call picks sequence[1]. After the last of its 21 entries it
     * goes back to 0.
     */
    private static void cycleDemoStep() {
        int[] sequence = {0, 1, 0, 1, 0, 1, 6, 2, 3, 2, 3, 2, 3, 7, 4, 5, 4, 5, 4, 5, 8};
        Game game = Game.instance;
        int scene = game.sceneIndex;
        if (game.sceneIndex < 9) {
            if (pairedDemo) {
                int next;
                if (game.sceneIndex < 6) {
                    next = (scene - scene % 2) / 2 + 9;
                } else {
                    next = (scene - 5) * 2 % 6;
                }
                game.setScene(next, false);
            } else {
                demoStep++;
                if (demoStep == sequence.length) {
                    demoStep = 0;
                }
                game.setScene(sequence[demoStep], false);
            }
        }
    }
}
