package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class EffectManager extends Canvas implements Runnable {
    private static final int CELL = 28;
    private static final int TILE_TYPES = 6;
    private static final int BOARD_COLS = 8;
    private static final int PROG_LEN = 224;
    private static final int PROG_FULL = 1000;
    static final int[] BMP_SCALE = {74, 58, 36, 20, 9};
    static int[] actionCounts = new int[8];
    static final int[] COLOR_A = {4037322, 10733026, 4037322};
    static final int[] COLOR_B = {16375779, 16176095, 16176095};
    static final int[] COLOR_C = {6167730, 11430655, 6167730};
    static final int[] COLOR_D = {4049562, 10740421, 4049562};
    static final int[] COLOR_E = {16376799, 16179155, 16179155};
    static final int[] COLOR_F = {6205980, 11468650, 6205980};
    static EffectManager instance;
    static boolean paused = false;
    static Graphics screenGraphics;
    static Graphics rootGraphics;
    static int frameCounter;
    static int coldFrames;
    static int[] keyMapA = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] gemIds = {3, 12, 15, 14, 13, 56, 57};
    static int[] crystalIds = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] helpMenuLayout = {5, 21, 23, 25, 56, 57};
    static int[] hintTiles = {63, 358, 29, 0, 7, 56, 57};
    static int[] flowerIds = {42, 43, 44, 56, 57};
    static int[] keysB = {20, 37, 38, 56, 57};
    static int cursorIndex;
    static int combo = 0;
    static boolean gameOver;
    static long splashStartTime;
    static SpriteSheet bigFont;
    static byte textFlags = 0;
    static byte[] textBuffer = new byte[12];
    static int animX;
    static int animStep;
    static int[] cellOffsetX = new int[10];
    static int[] rowOffsets = new int[9];
    static int boardCols = 8;
    static int boardRows = 7;
    static int[] cellTypes = new int[56];
    static int[] cellMatched = new int[56];
    static int[] cellSnapshot = new int[56];
    static int[] fallDelay = new int[56];
    static int[] cellMarks = new int[56];
    static int[] tileAlpha = new int[56];
    static int[] savedX = new int[56];
    static int[] savedY = new int[56];
    static int[] altSavedX = new int[56];
    static int[] altSavedY = new int[56];
    static int cursorCol;
    static int cursorRow;
    static int[] barLit = new int[5];
    static int[] barShown = new int[5];
    static int boardX;
    static int boardY;
    static int currentState;
    static int actionType;
    static int difficulty;
    static int cascadeTotal;
    static int matchBonus;
    static int lastHover2 = -1;
    static int bestScoreTier;
    static int animCounter;
    static int activePieces;
    static int cascadeScore;
    static boolean levelComplete;
    static int hintTimer = 0;
    static int fromCell;
    static int swapTo;
    static boolean horizontal = false;
    static int barValue;
    static int hairColor;
    static int highlightType;
    static boolean demoMode = false;
    static int drawX;
    static int drawY;
    static int fadeDirection = 0;
    static int barValue2;
    static int barTarget;
    static boolean autoplay = false;
    static boolean introDone;
    static int hintCount2;
    static int hintIndex;
    static int lastHint;
    static int countdown = 90;
    static int[] bonusUsed = new int[6];
    static int contentDirty;
    static SpriteSheet textFont;
    static SpriteSheet effectFrames;
    static SpriteSheet bodyFont;
    static SpriteSheet[] sprites;
    static SpriteSheet arrowSprite;

    static void drawBoard(Graphics graphics) {
        if (demoMode) {
            return;
        }
        // Clips to the board: 8*28 = 224 by 7*28 = 196 pixels. Line 167 restores the full 240x320
        // screen before returning.
        graphics.setClip(boardX, boardY, boardCols * CELL, boardRows * CELL);
        int selected = cursorCol + cursorRow * BOARD_COLS;
        int row = 0;
        int rowStart = 0;
        while (row < boardRows) {
            int col = 0;
            int index = rowStart;
            while (col < boardCols) {
                int cx = boardX + savedX[index] + (CELL / 2);
                int cy = boardY + savedY[index] + (CELL / 2);
                int highlight = 0;
                // cellMarks[index] = -1 flags a cell that draws no base this frame. Type 21 always
                // gets it.
                if (cellTypes[index] == 21) {
                    cellMarks[index] = -1;
                }
                // In state 14 every tile of highlightType blinks: 2 frames on, 2 off.
                if (currentState == 14 && (cellTypes[index] & 0xff) == highlightType
                        && frameCounter % 4 < 2) {
                    cellMarks[index] = -1;
                    highlight = 1;
                }
                boolean isSelected = index == selected && currentState == 1;
                if (tileAlpha[index] == 2 || isSelected) {
                    highlight = 1;
                }
                if (highlight != 0) {
                    drawCell2(graphics, cellTypes[index], cx, cy, isSelected);
                    // cellMarks records the type whose base was drawn this frame.
                    cellMarks[index] = cellTypes[index];
                }
                drawCellOverlay(graphics, cellTypes[index], cx, cy);
                col++;
                index++;
            }
            row++;
            rowStart += BOARD_COLS;
        }
        // Swap hint: the two cells wobble towards each other
        if (hintTimer > 0) {
            // Builds a triangle wave from hintTimer: 0,2,4,6,8,6,4,2, then it repeats every 8
            // ticks. The wobble never exceeds 8 pixels.
            int phase = (hintTimer & 7) << 1;
            if (phase > 8) {
                phase = 16 - phase;
            }
            int fx = boardX + savedX[fromCell];
            int fy = boardY + savedY[fromCell];
            int tx = boardX + savedX[swapTo];
            int ty = boardY + savedY[swapTo];
            // Both cells are redrawn at rest first. The shifted tiles are then drawn over them.
            drawCellBase(graphics, fromCell, fx, fy);
            drawCellBase(graphics, swapTo, tx, ty);
            if (horizontal) {
                fx += phase;
                tx -= phase;
            } else {
                fy += phase;
                ty -= phase;
            }
            fx += CELL / 2;
            tx += CELL / 2;
            fy += CELL / 2;
            ty += CELL / 2;
            drawCell2(graphics, cellTypes[fromCell], fx, fy, false);
            drawCellOverlay(graphics, cellTypes[fromCell], fx, fy);
            drawCell2(graphics, cellTypes[swapTo], tx, ty, false);
            drawCellOverlay(graphics, cellTypes[swapTo], tx, ty);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static void drawIndicators(Graphics graphics) {
        int slot = 0;
        while (slot < 5) {
            int frame;
            if (levelComplete) {
                // On level completion a lit gap chases across the five slots. A negative
                // frameCounter - slot gives a negative remainder, so that slot shows frame slot.
                if ((frameCounter - slot) % 5 != 0 && (frameCounter - slot) % 5 != 1) {
                    frame = slot;
                } else {
                    frame = slot + 5;
                }
            } else if (barLit[slot] == 1) {
                frame = slot;
            } else {
                frame = slot + 5;
            }
            // A slot is drawn only when its frame differs from barShown. barShown must change
            // whenever the area is cleared, or the slot is not redrawn.
            if (frame != barShown[slot]) {
                barShown[slot] = frame;
                // Example: slot 0 sits at 240 - 74 = 166.
                int y = 240 - BMP_SCALE[slot];
                sprites[25].draw(graphics, frame, y, 13, 0, 0, 0);
            }
            slot++;
        }
    }

    /**
     * Moves the cursor with no glide, because fadeDirection is 0.
     */
    static void selectCell(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        drawX = cellOffsetX[cursorCol] + (CELL / 2);
        drawY = rowOffsets[cursorRow] + (CELL / 2);
        fadeDirection = 0;
    }

    static void drawCursor(Graphics graphics) {
        int targetX = cellOffsetX[cursorCol] + (CELL / 2);
        int targetY = rowOffsets[cursorRow] + (CELL / 2);
        int dx = targetX - drawX;
        int dy = targetY - drawY;
        // Eases the cursor with equal steps. Example: distance 28 with fadeDirection 4 moves 7,
        // then 21/3, 14/2 and the last 7. At 1 or 0 it jumps straight to the target.
        if (fadeDirection > 1) {
            dx /= fadeDirection;
            dy /= fadeDirection;
        }
        drawX += dx;
        drawY += dy;
        if (fadeDirection > 0) {
            fadeDirection--;
        }
        int screenX = boardX + drawX;
        int screenY = boardY + drawY;
        int index = cursorCol + cursorRow * BOARD_COLS;
        if (difficulty == 5) {
            arrowSprite.drawAnimated(graphics, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (currentState == 0) {
            int type = cellTypes[index] & 0xff;
            // The tile glow shows only once the cursor rests exactly on cursorCol*CELL + CELL/2.
            // It is hidden while that cell takes part in the swap hint. Glow sprites are 31 to 36
            // for types 0 to 5.
            if (type >= 0 && type < TILE_TYPES && !demoMode
                    && drawX == cursorCol * CELL + (CELL / 2)
                    && drawY == cursorRow * CELL + (CELL / 2)
                    && (hintTimer <= 0 || (fromCell != index && swapTo != index))) {
                sprites[31 + type]
                        .drawAnimated(graphics, 2, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
            }
            arrowSprite.drawAnimated(graphics, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (currentState == 1) {
            arrowSprite.drawAnimated(graphics, 1, frameCounter % 4,
                    screenX - (CELL / 2), screenY - (CELL / 2), 0, 0, 0);
        } else {
            arrowSprite.draw(graphics, 10, screenX, screenY, 0, 0, 0);
        }
        drawCellOverlay(graphics, cellTypes[index], boardX + targetX, boardY + targetY);
    }

    static void drawTimerBar(Graphics graphics) {
        // The same clamp and 10-per-call step as in drawWarningBar.
        if (barTarget > PROG_FULL) {
            barTarget = PROG_FULL;
        }
        if (barValue2 < barTarget) {
            barValue2 += 10;
            if (barValue2 > barTarget) {
                barValue2 = barTarget;
            }
        }
        if (barValue2 > barTarget) {
            barValue2 -= 10;
            if (barValue2 < barTarget) {
                barValue2 = barTarget;
            }
        }
        if (contentDirty != 0) {
            graphics.setColor(-601386);
            graphics.fillRect(0, 50, 240, 12);
            graphics.setColor(-3507337);
            graphics.drawLine(7, 52, 232, 52);
            graphics.drawLine(7, 58, 232, 58);
            graphics.drawLine(6, 53, 6, 57);
            graphics.drawLine(233, 53, 233, 57);
        }
        // The bar has 224 pixels, x 8 to 231. Example: 500 gives 112.
        int width = barValue2 * PROG_LEN / PROG_FULL;
        if (width > 0) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(COLOR_D[i]);
                graphics.drawLine(8, 54 + i, 7 + width, 54 + i);
            }
        }
        if (width < PROG_LEN) {
            for (int i = 0; i < 3; i++) {
                graphics.setColor(COLOR_E[i]);
                graphics.drawLine(8 + width, 54 + i, 231, 54 + i);
            }
        }
        // Marks the stretch still to be covered, in either direction.
        if (barValue2 != barTarget) {
            int targetWidth = barTarget * PROG_LEN / PROG_FULL;
            if (targetWidth > PROG_LEN) {
                targetWidth = PROG_LEN;
            }
            for (int i = 0; i < 3; i++) {
                graphics.setColor(COLOR_F[i]);
                graphics.drawLine(8 + width, 54 + i, 7 + targetWidth, 54 + i);
            }
        }
    }

    static void drawWarningBar(Graphics graphics) {
        boolean warning = false;
        // Below 142 of 1000 the bar blinks: 3 frames on, 3 off. It stays solid while the level is
        // complete or in state 6 or 7.
        if (barTarget < 142) {
            if (frameCounter % 6 < 3 || levelComplete
                    || currentState == 7 || currentState == 6) {
                warning = true;
            }
            // autoplay latches, so playSound(-1) fires once per drop below the threshold. It
            // rearms only when barTarget climbs back to 142 or more.
            if (!levelComplete && currentState != 7 && !isPlayerReady() && !autoplay) {
                autoplay = true;
                playSound(-1);
            }
        } else {
            autoplay = false;
        }
        if (barTarget > PROG_FULL) {
            barTarget = PROG_FULL;
        }
        // Every call steps barValue2 by 10 towards barTarget, in this method and in drawTimerBar.
        // Calling both in one frame moves the value 20.
        if (barValue2 < barTarget) {
            barValue2 += 10;
            if (barValue2 > barTarget) {
                barValue2 = barTarget;
            }
        }
        if (barValue2 > barTarget) {
            barValue2 -= 10;
            if (barValue2 < barTarget) {
                barValue2 = barTarget;
            }
        }
        // Bit 2 of contentDirty: the bottom bar needs a full redraw
        if ((contentDirty & 2) != 0 || warning != introDone) {
            contentDirty |= 2;
            if (warning) {
                graphics.setColor(-65536);
                graphics.fillRect(0, 292, 240, 15);
                graphics.setColor(-1);
                graphics.fillRect(15, 297, 218, 5);
            } else {
                graphics.setColor(-1);
                graphics.fillRect(0, 292, 240, 15);
            }
            sprites[28].draw(graphics, 3, 16, 299, 0, 0, 0);
            graphics.setColor(-3507337);
            graphics.drawLine(15, 296, 232, 296);
            graphics.drawLine(15, 302, 232, 302);
            graphics.drawLine(14, 297, 14, 301);
            graphics.drawLine(233, 297, 233, 301);
        }
        // hintIndex and hintCount2 hold the values last drawn. The bar is redrawn whenever either
        // one changed.
        if (hintIndex != barValue2 || barTarget != hintCount2) {
            contentDirty |= 2;
        }
        if ((contentDirty & 2) != 0) {
            // The bar has 216 pixels, x 16 to 231. Example: 500 gives 108.
            int width = barValue2 * 216 / PROG_FULL;
            if (width > 0) {
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(COLOR_A[i]);
                    graphics.drawLine(16, 298 + i, 15 + width, 298 + i);
                }
            }
            if (width < 216) {
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(COLOR_B[i]);
                    graphics.drawLine(16 + width, 298 + i, 231, 298 + i);
                }
            }
            // Only a rising value shows the pending segment here, unlike the top bar.
            if (barValue2 < barTarget) {
                int targetWidth = barTarget * 216 / PROG_FULL;
                if (targetWidth > 216) {
                    targetWidth = 216;
                }
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(COLOR_C[i]);
                    graphics.drawLine(16 + width, 298 + i, 15 + targetWidth, 298 + i);
                }
            }
        }
        hintIndex = barValue2;
        hintCount2 = barTarget;
        introDone = warning;
    }

    static void drawClock(Graphics graphics) {
        // hairColor caches the shown time, so an unchanged time costs nothing.
        if (barValue == hairColor) {
            return;
        }
        hairColor = barValue;
        // Example: 125 gives "2", ":" and "05". Seconds under 10 get a leading zero.
        int minutes = barValue / 60;
        int seconds = barValue % 60;
        // The old digits are erased by repainting the background over width lastHint.
        drawClipped(0, 31, lastHint, 18);
        textFont.setMaxWidth(10);
        textFont.drawString(graphics, Integer.toString(minutes), 13, 41, 10);
        textFont.drawString(graphics, ":", 14, 41, 3);
        String prefix = "";
        if (seconds < 10) {
            prefix = prefix + "0";
        }
        String text = prefix + Integer.toString(seconds);
        textFont.drawString(graphics, text, 15, 41, 6);
    }

    // Repaints the background sprite inside the given rectangle, restoring the previous clip
    static void drawClipped(int x, int y, int w, int h) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, w, h);
        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawMoney(Graphics graphics) {
        // animCounter holds the amount last drawn.
        if (bestScoreTier == animCounter) {
            return;
        }
        effectFrames.setMaxWidth(0);
        effectFrames.setText("$" + animCounter);
        drawClipped(1, 7, SpriteSheet.TEXT_WIDTH, 19);
        effectFrames.drawString(screenGraphics, "$" + bestScoreTier, 1, 16, 6);
        animCounter = bestScoreTier;
    }

    /**
     * Clears a white strip of twice the text height centred on y 292. With hidden true the strip
     * stays blank, which lets callers blink the text.
     */
    static void drawMessage(boolean hidden) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        String text = getString(359) + countdown;
        bodyFont.setText(text);
        screenGraphics.fillRect(0, 292 - SpriteSheet.TEXT_HEIGHT,
                240, SpriteSheet.TEXT_HEIGHT * 2);
        if (!hidden) {
            bodyFont.drawString(screenGraphics, text, 120, 292, 3);
        }
    }

    static void findMatches() {
        for (int i = 0; i < 56; i++) {
            cellSnapshot[i] = 0;
        }
        activePieces = 0;
        cascadeScore = 0;
        // lastHover2 is 0 only while this scan runs and -1 otherwise.
        lastHover2 = 0;
        int row = 0;
        int base = 0;
        while (row < boardRows) {
            int col = 0;
            int cell = base;
            while (col < boardCols) {
                // Cells already counted in an earlier match are skipped, so a group is scored
                // once. Its first cell in scan order starts the count.
                if (cellSnapshot[cell] == 0 && checkMatchAt(col, row)) {
                    activePieces += cascadeTotal;
                    cascadeScore += matchBonus;
                    for (int k = 0; k < 56; k++) {
                        cellSnapshot[k] += cellMatched[k];
                    }
                }
                col++;
                cell++;
            }
            row++;
            base += BOARD_COLS;
        }
        lastHover2 = -1;
    }

    // Moves every cell towards its target position by a fixed step; returns true while anything moves
    static boolean animateCells(int speed) {
        boolean moved = false;
        int row = 0;
        int base = 0;
        while (row < boardRows) {
            int col = 0;
            int cell = base;
            while (col < boardCols) {
                // A cell waits out its fallDelay in place. Waiting still counts as movement, so
                // the caller keeps animating.
                if (fallDelay[cell] > 0) {
                    fallDelay[cell]--;
                    moved = true;
                } else {
                    int curX = savedX[cell];
                    int tgtX = altSavedX[cell];
                    if (curX != tgtX) {
                        // Closer than one step, the cell snaps to its target without setting
                        // moved. So the method returns false on the frame the last cell lands.
                        // Example: speed 8 from -20 goes -12, -4, then 0.
                        if (Math.abs(curX - tgtX) < speed) {
                            savedX[cell] = tgtX;
                        } else {
                            moved = true;
                            if (curX < tgtX) {
                                savedX[cell] += speed;
                            } else {
                                savedX[cell] -= speed;
                            }
                        }
                    }
                    int curY = savedY[cell];
                    int tgtY = altSavedY[cell];
                    if (curY != tgtY) {
                        if (Math.abs(curY - tgtY) < speed) {
                            savedY[cell] = tgtY;
                        } else {
                            moved = true;
                            if (curY < tgtY) {
                                savedY[cell] += speed;
                            } else {
                                savedY[cell] -= speed;
                            }
                        }
                    }
                }
                col++;
                cell++;
            }
            row++;
            base += BOARD_COLS;
        }
        return moved;
    }

    // Moves every cell halfway towards its target position; returns true while anything moves
    static boolean settleCells(int speed) {
        boolean moved = false;
        int row = 0;
        int base = 0;
        while (row < boardRows) {
            int col = 0;
            int cell = base;
            while (col < boardCols) {
                if (fallDelay[cell] > 0) {
                    fallDelay[cell]--;
                    moved = true;
                } else {
                    int curX = savedX[cell];
                    int tgtX = altSavedX[cell];
                    if (curX != tgtX) {
                        if (Math.abs(curX - tgtX) < speed) {
                            curX = tgtX;
                        } else {
                            moved = true;
                        }
                        // Halves the remaining distance with integer division. Inside speed the
                        // cell is set straight to its target. Example: speed 4 from 40 goes 20,
                        // 10, 5, 2, then 0.
                        savedX[cell] = (curX + tgtX) / 2;
                    }
                    int curY = savedY[cell];
                    int tgtY = altSavedY[cell];
                    if (curY != tgtY) {
                        if (Math.abs(curY - tgtY) < speed) {
                            curY = tgtY;
                        } else {
                            moved = true;
                        }
                        savedY[cell] = (curY + tgtY) / 2;
                    }
                }
                col++;
                cell++;
            }
            row++;
            base += BOARD_COLS;
        }
        return moved;
    }

    static void fillColumns() {
        // 4 is the only action dropColumn handles. Row 6 is the bottom row.
        actionType = TILE_TYPES - 2;
        for (int col = 0; col < BOARD_COLS; col++) {
            dropColumn(actionType, col, 6, true);
        }
    }

    // Swaps a cell with its neighbour in the given direction (1 left, 2 right, 3 up, 4 down)
    static boolean moveCell(int direction, int col, int row, boolean animate) {
        // Only cellTypes is swapped, so the per-type counters stay valid. Only the neighbour is
        // checked for being movable. An unknown direction changes nothing but still returns true.
        int index = col + row * BOARD_COLS;
        int type = cellTypes[index];
        switch (direction) {
            case 1: {
                if (col == 0) {
                    return false;
                }
                int neighbor = index - 1;
                if (!isMovable(cellTypes[neighbor])) {
                    return false;
                }
                cellTypes[index] = cellTypes[neighbor];
                cellTypes[neighbor] = type;
                if (animate) {
                    // savedX holds each cell's drawn position. Shifting it puts the swapped tiles
                    // back where they were drawn, and animateCells then slides them into place.
                    savedX[index] -= CELL;
                    savedX[neighbor] += CELL;
                }
                break;
            }
            case 2: {
                if (col == boardCols - 1) {
                    return false;
                }
                int neighbor = index + 1;
                if (!isMovable(cellTypes[neighbor])) {
                    return false;
                }
                cellTypes[index] = cellTypes[neighbor];
                cellTypes[neighbor] = type;
                if (animate) {
                    savedX[index] += CELL;
                    savedX[neighbor] -= CELL;
                }
                break;
            }
            case 3: {
                if (row == 0) {
                    return false;
                }
                int neighbor = index - BOARD_COLS;
                if (!isMovable(cellTypes[neighbor])) {
                    return false;
                }
                cellTypes[index] = cellTypes[neighbor];
                cellTypes[neighbor] = type;
                if (animate) {
                    savedY[index] -= CELL;
                    savedY[neighbor] += CELL;
                }
                break;
            }
            case 4: {
                if (row == boardRows - 1) {
                    return false;
                }
                int neighbor = index + BOARD_COLS;
                if (!isMovable(cellTypes[neighbor])) {
                    return false;
                }
                cellTypes[index] = cellTypes[neighbor];
                cellTypes[neighbor] = type;
                if (animate) {
                    savedY[index] += CELL;
                    savedY[neighbor] -= CELL;
                }
                break;
            }
        }
        return true;
    }

    /**
     * This compares the full value, while isMovable looks only at the low byte.
     */
    static boolean isWall(int type) {
        if (type == 26) {
            return true;
        }
        return false;
    }

    static boolean isMovable(int type) {
        return (type & 0xff) != 26;
    }

    // Sets a cell's type and keeps the per-type counters up to date
    static void setCellType(int index, int type) {
        // bonusUsed counts types 0 to 5 by low byte. Direct writes to cellTypes, as in moveCell
        // and dropColumn, bypass these counters.
        int old = cellTypes[index] & 0xff;
        if (old < TILE_TYPES) {
            bonusUsed[old]--;
        }
        cellTypes[index] = type;
        int now = cellTypes[index] & 0xff;
        if (now < TILE_TYPES) {
            bonusUsed[now]++;
        }
    }

    // Lets the cells of a column fall into empty slots (type 25) and refills the column from the top
    static void dropColumn(int action, int col, int maxRow, boolean animate) {
        int empty = 25;
        int settle = 1;
        if (difficulty == 6) {
            settle = 0;
        }
        int gapRow = -1;
        // Cells are numbered col + row * BOARD_COLS and scanned bottom-up from maxRow. gapRow is
        // the lowest empty slot still waiting for a tile, or -1 while no gap has been seen.
        switch (action) {
            case 4:
                for (int row = maxRow; row >= 0; row--) {
                    int type = cellTypes[col + row * BOARD_COLS];
                    if (!isWall(type)) {
                        if (type == 25) {
                            gapRow = row;
                            // Skips upward past empty slots and walls to the next real tile. The
                            // row++ after the loop undoes the outer loop's row--, so that tile is
                            // handled on the next pass.
                            while (row >= 0) {
                                int other = cellTypes[col + row * BOARD_COLS];
                                if (other != 25 && !isWall(other)) {
                                    break;
                                }
                                row--;
                            }
                            row++;
                        } else if (gapRow != -1) {
                            // The tile falls into gapRow and its old slot becomes empty. Walls are
                            // never moved, so tiles fall past them.
                            cellTypes[col + gapRow * BOARD_COLS] = cellTypes[col + row * BOARD_COLS];
                            cellTypes[col + row * BOARD_COLS] = 25;
                            if (animate) {
                                // savedY is the drawn position, so the fallen tile starts at its
                                // old row and slides down. Example: row 2 into gap 5 gives 5*28 +
                                // 28*(2-5) = 56, the y of row 2.
                                savedY[col + gapRow * BOARD_COLS] += CELL * (row - gapRow);
                                savedY[col + row * BOARD_COLS] = row * CELL;
                            }
                            gapRow--;
                            // The next gap is the first non-wall row above the one just filled.
                            while (gapRow >= 0 && isWall(cellTypes[col + gapRow * BOARD_COLS])) {
                                gapRow--;
                            }
                            while (row >= 0) {
                                int other = cellTypes[col + row * BOARD_COLS];
                                if (other != 25 && !isWall(other)) {
                                    break;
                                }
                                row--;
                            }
                            row++;
                        }
                    }
                }
                // Only runs when animate is true. Without it, the emptied top slots keep type 25
                // and are not refilled.
                if (animate && gapRow != -1) {
                    if (settle != 0) {
                        // New tiles are stacked above the board in their final order. Example:
                        // gapRow 2 puts row 2 at -28, row 1 at -56 and row 0 at -84.
                        for (int r = gapRow; r >= 0; r--) {
                            int cellIdx = col + r * BOARD_COLS;
                            if (!isWall(cellTypes[cellIdx])) {
                                setCellType(cellIdx, pickSlot(col, r));
                                savedX[cellIdx] = col * CELL;
                                savedY[cellIdx] = (-1 - gapRow + r) * CELL;
                            }
                        }
                        // Staggers the start frames from the bottom up. Each cell not yet at its
                        // resting y waits one frame more than the moving cell below it, so lower
                        // tiles land first.
                        int count = 0;
                        for (int r = boardRows - 1; r >= 0; r--) {
                            int idx = col + r * BOARD_COLS;
                            if (savedY[idx] != altSavedY[idx]) {
                                fallDelay[idx] += count;
                                count++;
                            }
                        }
                    } else {
                        int cellIdx = col + gapRow * BOARD_COLS;
                        cellTypes[cellIdx] = empty;
                        if (empty != 25) {
                            savedX[cellIdx] = -CELL;
                            savedY[cellIdx] = -CELL;
                        }
                    }
                }
                break;
        }
    }

    // True if the cell is part of a horizontal or vertical run of at least three
    static boolean hasMatchAt(int col, int row) {
        // Empty slots (25), type 21, walls and any type with bit 0x80 never match.
        int index = col + row * BOARD_COLS;
        int type = cellTypes[index] & 0xff;
        if (type == 25 || (type & 0x80) != 0
                || type == 21 || isWall(type)) {
            return false;
        }
        int run = 1;
        int x = col - 1;
        // The scan stops at the column edges, so runs never wrap into the next row. Both sides add
        // to the run: two left + the cell + one right = 4.
        for (int scan = index - 1; x >= 0 && (cellTypes[scan] & 0xff) == type; scan--, x--) {
            run++;
        }
        int rx = col + 1;
        for (int scan = index + 1; rx < BOARD_COLS && (cellTypes[scan] & 0xff) == type; scan++, rx++) {
            run++;
        }
        if (run >= 3) {
            return true;
        }
        int vrun = 1;
        int y = row - 1;
        for (int scan = index - BOARD_COLS; y >= 0 && (cellTypes[scan] & 0xff) == type; scan -= BOARD_COLS, y--) {
            vrun++;
        }
        int ry = row + 1;
        // The vertical scan is bounded by 7 rows.
        for (int scan = index + BOARD_COLS; ry < 7 && (cellTypes[scan] & 0xff) == type; scan += BOARD_COLS, ry++) {
            vrun++;
        }
        if (vrun >= 3) {
            return true;
        }
        return false;
    }

    static boolean checkMatchAt(int col, int row) {
        int type = cellTypes[col + row * BOARD_COLS] & 0xff;
        if (type == 25 || (type & 0x80) != 0
                || type == 21 || isWall(type)) {
            return false;
        }
        // cellMatched, matchBonus and cascadeTotal are cleared before markMatches fills them. A
        // match counts only when cascadeTotal ends above 0.
        for (int k = 0; k < 56; k++) {
            cellMatched[k] = 0;
        }
        matchBonus = 0;
        cascadeTotal = 0;
        markMatches(col, row);
        return cascadeTotal > 0;
    }

}
