package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One section of a larger class that drives the board, menus and animation states
// of the game. It covers the level start and advance logic, cell layout presets,
// and the drawing of the board, heads-up display and cells.
// Members used here but declared in other sections:
//   static void processKeyQueue()
//   static void addSprite(SpriteEffect sprite)
//   static void setScreen(int screen)
//   static boolean settleCells(int arg)
//   static boolean animateCells(int arg)
//   static void findMatches()
//   static void fillColumns()
//   static void updateFrame()
//   static void playSound(int id)
//   static int randomInt(int limit)
//   static String formatTime(int time, boolean flag)
//   static String getString(int id)
//   static void drawBackdrop(int id, boolean flag)
//   static void drawMessage(boolean flag)
//   static void drawSprites(Graphics graphics)
//   static void drawBoard(Graphics graphics)
//   static void drawScoreChart(Graphics graphics)
//   static void drawResultScreen(Graphics graphics)
//   static void drawBoard2(Graphics graphics)
//   static void paintBoard(Graphics graphics)
//   static void drawLevelStats(Graphics graphics)
//   static void paintPrompt(Graphics graphics)
//   static void drawIndicators(Graphics graphics)
//   static void drawMoney(Graphics graphics)
//   static void drawWarningBar(Graphics graphics)
//   static void drawClock(Graphics graphics)
//   static void drawTimerBar(Graphics graphics)
//   static void drawClipped(int x, int y, int width, int height)
public class EffectManager extends Canvas implements Runnable
{
    static final int[] offsetTable = {74, 58, 36, 20, 9};
    static int[] columnBuffer = new int[8];
    static final int[] purpleColors = {6167730, 11430655, 6167730};
    static final int[] greenColors = {6205980, 11468650, 6205980};
    static final int[] markerPositions = {182, 70, 14, 126};
    static final int[] itemX = {66, 120, 174, 66, 120, 174};
    static final int[] itemY = {105, 115, 105, 163, 173, 163};
    static boolean started = false;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static Graphics menuGraphics;
    static int frameCounter;
    static int animTick;
    static int pauseTicks;
    static int[] PRESET_DEFAULT = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] PRESET_EASY = {3, 12, 15, 14, 13, 56, 57};
    static int[] PRESET_FIX_SCORE = {5, 21, 23, 25, 56, 57};
    static int[] PRESET_FIX_MOVES = {63, 358, 29, 0, 7, 56, 57};
    static int[] PRESET_FIX_PIECES = {42, 43, 44, 56, 57};
    static int[] PRESET_FIX_TIME = {20, 37, 38, 56, 57};
    static int[] PRESET_TIMED = {32, 33, 34, 56, 57};
    static int[] PRESET_TETRIS = {45, 46, 47, 56, 57};
    static int[] currentPreset;
    static int[] columnFill = new int[8];
    static int[] columnDrop = new int[8];
    static Image bufferImage;
    static byte[] settingBytes = new byte[12];
    static int selection = 0;
    static boolean hardMode;
    static int cursorX;
    static int cursorY;
    static int dragX;
    static int dragY;
    static int pressX;
    static int pressY;
    static int releaseX;
    static int releaseY;
    static int scrollX;
    static int scrollY;
    static int[] cellOffsetX = new int[10];
    static int[] rowOffsets = new int[9];
    static int boardCols = 8;
    static int boardRows = 7;
    /**
     * 56 slots hold 8 columns by 7 rows, indexed column + 8 * row. The low byte is the cell type;
     * bits 4096 and 32768 are flags tested elsewhere.
     */
    static int[] cellTypes = new int[56];
    static int[] cellMatched = new int[56];
    static int[] cellSnapshot = new int[56];
    static int[] cellBonus = new int[56];
    static byte[] cellHits = new byte[56];
    static int[] cellMarks = new int[56];
    static int[] tileAlpha = new int[56];
    static int[] savedX = new int[56];
    static int[] savedY = new int[56];
    static int[] altSavedX = new int[56];
    static int[] altSavedY = new int[56];
    static int[] barShown = new int[5];
    static int actionCount;
    static int[] SCORE_LEVELS = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int boardX;
    static int boardY;
    static int animFrames = 6;
    static int currentState;
    static int blinkTimer;
    static int stateTimer;
    static int difficulty;
    static int firstPick;
    static int lastHover2 = -1;
    static int bestScoreTier;
    static int animCounter;
    static int levelNumber;
    static int activePieces;
    static int cascadeScore;
    static int coinCount;
    static int bonusTimer;
    static int bonusCount;
    static int goalCount;
    static int activeItem;
    static int goalCells;
    static int rewardM;
    static int rewardN;
    static int keyLatch;
    static boolean boardDirty = false;
    static int barValue;
    static int barMax = 1;
    static int hairColor;
    static boolean barAnimating;
    static int highlightType;
    static int nailColor;
    static int demoIndex = -1;
    static int barTarget;
    static int[] animSeq = new int[6];
    static byte currentKey;
    static boolean boardReady2;
    static int idleTicks = 0;
    static int[] colorWeights = new int[6];
    static int bestLevel2;
    static int bestLevelCount = 0;
    static int bestCoins = 0;
    static int bestTierIndex = 0;
    static int remainingTiles;
    static int doneItems;
    static int bestTimeLeft = -1;
    static Sprite boardPreview;
    static boolean hasBoost;
    static int inputFlags;
    static int backgroundDirty;
    static int contentDirty;
    static Sprite textFont;
    static Sprite effectFrames;
    static Sprite[] sprites;
    static Sprite bombFrames;

    static void startLevel() {
        int i4;
        processKeyQueue();
        if (barAnimating) {
            barValue = barValue + 5;
            if (barValue > barMax) {
                barValue = barMax;
            }
        }
        currentKey = 7;
        int i2 = 0;
        for (int i3 = 0; i3 < boardRows; i3++) {
            for (i4 = 0; i4 < boardCols; i4++) {
                // Only the low byte is the type, so the flag bits do not stop a cell from matching
                // actionCount.
                if ((cellTypes[i2] & 0xff) == actionCount) {
                    cellMatched[i2] = 1;
                } else {
                    cellMatched[i2] = 0;
                }
                i2 = i2 + 1;
            }
            // Rows are stored with a fixed stride of 8 whatever boardCols is, so after boardCols
            // steps the index skips the unused tail of the row. With boardCols = 6, index 6
            // becomes 8.
            i2 = (i2 - boardCols) + 8;
        }
        // The +14 is half of the 28-pixel cell, which places the effect at the centre of the
        // picked cell.
        i4 = boardX + savedX[firstPick] + 14;
        addSprite(new SpriteEffect(1, 10, bombFrames, 3, i4, boardY + savedY[firstPick] + 14));
        levelNumber = 1;
        activePieces = 0;
        cascadeScore = 0;
        lastHover2 = 0;
        boardReady2 = false;
        setScreen(2);
        idleTicks = 0;
        stateTimer = 0;
    }

    static void advanceLevel() {
        settleCells(2);
        processKeyQueue();
        findMatches();
        // With fewer than 3 points the cascade ends and the state returns to 0. Otherwise the
        // snapshot is restored and the next level begins.
        if (cascadeScore >= 3) {
            for (int i2 = 0; i2 < 56; i2 = i2 + 1) {
                cellMatched[i2] = cellSnapshot[i2];
            }
            if (bestLevel2 < levelNumber) {
                bestLevel2 = levelNumber;
            }
            if (bestLevelCount < levelNumber) {
                bestLevelCount = levelNumber;
            }
            levelNumber = levelNumber + 1;
            stateTimer = 0;
            idleTicks = 0;
            currentState = 2;
            updateFrame();
        } else {
            boardDirty = false;
            stateTimer = 0;
            currentState = 0;
        }
    }

    static void tickCountdown() {
        processKeyQueue();
        stateTimer = stateTimer + 1;
        // Columns are filled only on the first tick of each countdown.
        if (stateTimer == 1) {
            fillColumns();
        }
        // The animation allowance grows by 2 per level, for example 14 at level 1 and 18 at level
        // 3. Once animateCells reports false the state moves to 3.
        if (animateCells(12 + (2 * levelNumber))) {
            if (stateTimer == 1 && levelNumber == 1) {
                playSound(25);
            }
        } else {
            currentState = 3;
        }
    }

    // Pushes every cell away from (i2, i3) with a strength that falls off with the squared distance.
    static void applyForces(int i2, int i3, int i4) {
        for (int i5 = 0; i5 < 56; i5 = i5 + 1) {
            int i6 = savedX[i5] - i2;
            int i7 = savedY[i5] - i3;
            int i8 = (i6 * i6) + (i7 * i7);
            if (i8 != 0) {
                // Integer division truncates toward zero, so distant cells whose push is under one
                // unit do not move. The zero check skips a cell sitting exactly on the point,
                // which would otherwise divide by zero.
                altSavedX[i5] = altSavedX[i5] + ((i4 * i6) / i8);
                altSavedY[i5] = altSavedY[i5] + ((i4 * i7) / i8);
            }
        }
    }

    static void resetTurn() {
        // Nothing is done until settleCells reports false. The layout then resets to the grid and
        // the state returns to the one kept in blinkTimer.
        if (!settleCells(2)) {
            setLayout(-1);
            stateTimer = 0;
            currentState = blinkTimer;
        }
    }

    static void cycleDemo() {
        // Any input bit other than 0x40000 ends the demo and snaps the cells back to the grid.
        if ((inputFlags & ~0x40000) != 0) {
            setLayout(-1);
            stateTimer = 0;
            currentState = 0;
        } else {
            if (!settleCells(2)) {
                // demoIndex starts at -1, so the first step shows layout 0, and it wraps from 25
                // back to 0.
                demoIndex = demoIndex + 1;
                if (demoIndex >= 26) {
                    demoIndex = 0;
                }
                setLayout(demoIndex);
            }
        }
    }

    // Sets the offsets the cells start from for the given layout pattern.
    static void setLayout(int i2) {
        switch (i2) {
            // Odd indexes, 25 and anything not listed fall through to the plain grid, so cycleDemo
            // shows the grid for those steps.
            default:
            case -1:
                for (int i3 = 0; i3 < 7; i3 = i3 + 1) {
                    for (int i4 = 0; i4 < 8; i4 = i4 + 1) {
                        int i5 = i4 + (8 * i3);
                        altSavedX[i5] = 28 * i4;
                        altSavedY[i5] = 28 * i3;
                    }
                }
                break;
            case 0:
                for (int i6 = 0; i6 < 56; i6 = i6 + 1) {
                    // Subtracting 280 lets random starts fall on either side of the board.
                    altSavedX[i6] = (randomInt(784) - 280);
                    altSavedY[i6] = (randomInt(756) - 280);
                }
                break;
            case 2:
                for (int i7 = 0; i7 < 56; i7 = i7 + 1) {
                    // All cells start on one diagonal line, and cell 28 sits at (98, 84), the
                    // centre of the 8 by 7 grid.
                    altSavedX[i7] = 98 + ((i7 - 28) * 28);
                    altSavedY[i7] = 84 + ((i7 - 28) * 28);
                }
                break;
            case 4:
                for (int i8 = 0; i8 < 56; i8 = i8 + 1) {
                    altSavedX[i8] = 98;
                    altSavedY[i8] = 84;
                }
                break;
            case 6:
                for (int i9 = 0; i9 < 7; i9 = i9 + 1) {
                    for (int i10 = 0; i10 < 8; i10 = i10 + 1) {
                        int i11 = i10 + (8 * i9);
                        // Anti-diagonal start: x = (6 + c - r) * 14, y = (7 + r - c) * 14. The
                        // top-left cell starts at (84, 98).
                        altSavedX[i11] = ((7 + (i10 - i9)) - 1) * 28 / 2;
                        altSavedY[i11] = ((8 + (i9 - i10)) - 1) * 28 / 2;
                    }
                }
                break;
            case 8:
                for (int i12 = 0; i12 < 7; i12 = i12 + 1) {
                    for (int i13 = 0; i13 < 8; i13 = i13 + 1) {
                        int i14 = i13 + (8 * i12);
                        altSavedX[i14] = ((i12 + i13) * 28) / 2;
                        altSavedY[i14] = ((i12 + i13) * 28) / 2;
                    }
                }
                break;
            case 10:
                for (int i15 = 0; i15 < 7; i15 = i15 + 1) {
                    for (int i16 = 0; i16 < 8; i16 = i16 + 1) {
                        int i17 = i16 + (8 * i15);
                        // Doubled spacing centred on the grid: column 0 starts at -98 and column 7
                        // at 294.
                        altSavedX[i17] = (((i16 * 28) * 2) - 98);
                        altSavedY[i17] = (((i15 * 28) * 2) - 84);
                    }
                }
                break;
            case 12:
                for (int i18 = 0; i18 < 56; i18 = i18 + 1) {
                    altSavedX[i18] = randomInt(28 * 7);
                    altSavedY[i18] = randomInt(28 * 6);
                }
                break;
            case 14:
                for (int i19 = 0; i19 < 7; i19 = i19 + 1) {
                    for (int i20 = 0; i20 < 8; i20 = i20 + 1) {
                        int i21 = i20 + (8 * i19);
                        altSavedX[i21] = 28 * i20;
                        altSavedY[i21] = 84;
                    }
                }
                break;
            case 16:
                for (int i22 = 0; i22 < 7; i22 = i22 + 1) {
                    for (int i23 = 0; i23 < 8; i23 = i23 + 1) {
                        int i24 = i23 + (8 * i22);
                        altSavedX[i24] = 98;
                        altSavedY[i24] = 28 * i22;
                    }
                }
                break;
            case 18:
                for (int i25 = 0; i25 < 7; i25 = i25 + 1) {
                    for (int i26 = 0; i26 < 8; i26 = i26 + 1) {
                        int i27 = i26 + (8 * i25);
                        // The grid starts shifted a full 240 pixels to the right, the width used
                        // by the frame lines.
                        altSavedX[i27] = (28 * i26) + 240;
                        altSavedY[i27] = 28 * i25;
                    }
                }
                break;
            case 20:
                for (int i28 = 0; i28 < 7; i28 = i28 + 1) {
                    for (int i29 = 0; i29 < 8; i29 = i29 + 1) {
                        int i30 = i29 + (8 * i28);
                        altSavedX[i30] = (28 * i29) - 240;
                        altSavedY[i30] = 28 * i28;
                    }
                }
                break;
            case 22:
                for (int i31 = 0; i31 < 7; i31 = i31 + 1) {
                    for (int i32 = 0; i32 < 8; i32 = i32 + 1) {
                        int i33 = i32 + (8 * i31);
                        // Transposed start: x = (6 - row) * 28 and y = column * 28.
                        altSavedX[i33] = ((7 - i31) - 1) * 28;
                        altSavedY[i33] = 28 * i32;
                    }
                }
                break;
            case 23:
                for (int i34 = 0; i34 < 7; i34 = i34 + 1) {
                    for (int i35 = 0; i35 < 8; i35 = i35 + 1) {
                        int i36 = i35 + (8 * i34);
                        // Rotated 180 degrees: cell (0, 0) starts at (196, 168).
                        altSavedX[i36] = ((8 - i35) - 1) * 28;
                        altSavedY[i36] = 28 * ((7 - i34) - 1);
                    }
                }
                break;
            case 24:
                for (int i37 = 0; i37 < 7; i37 = i37 + 1) {
                    for (int i38 = 0; i38 < 8; i38 = i38 + 1) {
                        int i39 = i38 + (8 * i37);
                        // x = row * 28 and y = (7 - column) * 28, a quarter turn of the grid.
                        altSavedX[i39] = 28 * i37;
                        altSavedY[i39] = 28 * ((8 - i38) - 1);
                    }
                }
                break;
        }
    }

    static void drawGrid() {
        int sy = boardY;
        for (int r = 0; r < boardRows; r++) {
            int sx = boardX;
            for (int c = 0; c < boardCols; c++) {
                int idx = c + r * 8;
                // Type 26 cells show only their bonus icon, and only for bonus values 0 to 4. In
                // state 35, cells flagged 32768 are not drawn at all.
                if (cellTypes[idx] == 26) {
                    if (cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                        drawCellBase(screenGraphics, idx, sx, sy);
                        sprites[25].paintFrame(screenGraphics, cellBonus[idx], sx + 14, sy + 14, 0, 0, 0);
                    }
                } else if (currentState != 35 || (cellTypes[idx] & 32768) == 0) {
                    // MIDP setColor ignores the high byte, so only the low 24 bits of this
                    // negative value set the colour.
                    screenGraphics.setColor(-9211021);
                    screenGraphics.drawRect(sx, sy, 28, 28);
                    drawCellBase(screenGraphics, idx, sx, sy);
                }
                sx += 28;
            }
            sy += 28;
        }
    }

    static void drawFrame() {
        // The board is centred on (120, 170). 8 columns give boardX = 120 - 112 = 8, and 7 rows
        // give boardY = 170 - 98 = 72.
        boardX = 120 - (boardCols * 28 / 2);
        boardY = 170 - (boardRows * 28 / 2);
        drawBackdrop(0, false);
        int top = 64;
        switch (difficulty) {
            case 0:
                top = 60;
                break;
            case 1:
                top = hardMode ? 136 : 139;
                break;
            case 2:
                top = 72;
                break;
            case 3:
                top = 68;
                break;
            case 4:
                top = 68;
                break;
            case 5:
                top = 74;
                break;
            case 8:
                top = 151;
                // In this mode boardY is clamped to 62 or more, so tall boards cannot rise into
                // the HUD above the line at y = 49.
                if (boardY < 62) {
                    boardY = 62;
                }
                break;
        }
        sprites[2].paintFrame(screenGraphics, 0, top, 0, 0, 0, 0);
        screenGraphics.setColor(-601386);
        screenGraphics.drawLine(0, 49, 240, 49);
        screenGraphics.drawLine(0, 290, 240, 290);
        if (difficulty == 5) {
            if (boardPreview != null) {
                int pw = boardCols * 28;
                int ph = boardRows * 28;
                boardPreview.paintFrame(screenGraphics, 0, 120 - (pw / 2), 170 - (ph / 2), 0, 0, 0);
                screenGraphics.setColor(10371440);
                // Three nested outlines, the two inner ones coloured and the outer one white,
                // frame the preview 1 to 3 pixels outside the board.
                screenGraphics.drawRect(boardX - 1, boardY - 1, pw + 1, ph + 1);
                screenGraphics.drawRect(boardX - 2, boardY - 2, pw + 3, ph + 3);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(boardX - 3, boardY - 3, pw + 5, ph + 5);
            }
            int sy = boardY;
            for (int r = 0; r < boardRows; r++) {
                int sx = boardX;
                for (int c = 0; c < boardCols; c++) {
                    int fr = (cellTypes[c + (r * 8)] & 32768) != 0 ? 11 : 0;
                    // With a preview image, flagged cells are left undrawn so the preview shows
                    // through them.
                    if (boardPreview == null || fr != 11) {
                        sprites[27].paintFrame(screenGraphics, fr, sx, sy, 0, 0, 0);
                    }
                    sx += 28;
                }
                sy += 28;
            }
        } else {
            drawGrid();
        }
    }

    static void updateCells(Graphics gr) {
        int idx = 0;
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                // A cell counts as settled when it is at its rest offset and its type matches
                // cellMarks. tileAlpha 2 means it must be baked into the background; 1 means it
                // already is.
                if (savedX[idx] == cellOffsetX[c] && savedY[idx] == rowOffsets[r] && cellMarks[idx] == cellTypes[idx]) {
                    if (tileAlpha[idx] == 2) {
                        int sx = boardX + cellOffsetX[c] + 14;
                        int sy = boardY + rowOffsets[r] + 14;
                        if (cellTypes[idx] == 26 && cellBonus[idx] >= 0 && cellBonus[idx] < 5) {
                            sprites[25].paintFrame(screenGraphics, cellBonus[idx], sx, sy, 0, 0, 0);
                        }
                        // The picked cell is left at state 2 so it is never baked in and keeps
                        // being redrawn on top.
                        if (idx != firstPick) {
                            drawCell2(gr, cellTypes[idx], sx, sy, false);
                            tileAlpha[idx] = 1;
                        }
                    }
                } else if (tileAlpha[idx] == 1 && cellTypes[idx] != 26) {
                    // A cell that moved or changed gets its base redrawn over the old image, then
                    // waits in state 2 until it settles again.
                    drawCellBase(gr, idx, boardX + cellOffsetX[c], boardY + rowOffsets[r]);
                    tileAlpha[idx] = 2;
                }
                idx++;
            }
            // Same fixed stride of 8 as the cell arrays. Narrower boards leave the last slots of
            // each row unvisited.
            idx = (idx - boardCols) + 8;
        }
    }

    static void drawIntro(Graphics gr) {
        updateCells(screenGraphics);
        gr.drawImage(backgroundImage, 0, 0, 0);
        drawBoard(gr);
        hasBoost = true;
        drawSprites(gr);
        contentDirty = 0;
    }

    static void drawState(Graphics gr) {
        // A content redraw rebuilds the frame and sets every cached HUD value to -1, so each one
        // differs from its live value and is drawn again.
        if (contentDirty != 0) {
            drawFrame();
            backgroundDirty = -1;
            for (int i = 0; i < 5; i++) {
                barShown[i] = -1;
            }
        }
        if (contentDirty != 0) {
            animCounter = -1;
            hairColor = -1;
            keyLatch = -1;
        }
        switch (currentState) {
            case 17:
                drawIntro(gr);
                return;
            case 20:
                drawBoard2(gr);
                return;
            case 21:
                paintPrompt(gr);
                return;
            case 35:
                paintBoard(gr);
                return;
            case 36:
                drawLevelStats(gr);
                return;
            case 18:
                drawResultScreen(gr);
                return;
            case 8:
                drawScoreChart(gr);
                return;
            // Only the default path draws the HUD, and it clears contentDirty afterwards. The
            // states above return early and leave the flag for their own drawing code.
            default:
                updateCells(screenGraphics);
                drawHud();
                contentDirty = 0;
                gr.drawImage(backgroundImage, 0, 0, 0);
                drawBoard(gr);
                switch (currentState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                        hasBoost = true;
                        break;
                    default:
                        hasBoost = false;
                        break;
                }
                drawSprites(gr);
                return;
        }
    }

    static void drawHud() {
        switch (difficulty) {
            case 0:
                drawIndicators(screenGraphics);
                drawMoney(screenGraphics);
                // barTarget is per mille of barMax. For example, barValue 30 and barMax 120 give
                // 250. barMax starts at 1 so the first division never divides by zero.
                barTarget = (barValue * 1000) / barMax;
                drawWarningBar(screenGraphics);
                return;
            case 1:
                if (contentDirty != 0) {
                    textFont.setPalette(10);
                    if (hardMode) {
                        textFont.drawString(screenGraphics, new StringBuffer().append(getString(87)).append("$").append(coinCount).toString(), 1, 46, 36);
                    } else {
                        textFont.drawString(screenGraphics, new StringBuffer().append(getString(88)).append("$").append(bestCoins).toString(), 1, 46, 36);
                    }
                }
                if (barValue > barMax) {
                    barValue = barMax;
                }
                barTarget = (barValue * 1000) / barMax;
                drawWarningBar(screenGraphics);
                drawMoney(screenGraphics);
                return;
            case 2:
                boolean reveal = false;
                textFont.setPalette(10);
                if (contentDirty != 0) {
                    textFont.drawString(screenGraphics, getString(92), 239, 46, 40);
                }
                // A full redraw with no reveal running sets rewardN to 0, so exactly one frame of
                // the icon is drawn again.
                if (contentDirty != 0 && rewardN < 0) {
                    rewardN = 0;
                }
                if (rewardN >= 0) {
                    reveal = true;
                    drawClipped(208, 0, 32, 28);
                    sprites[27].paintAnimFrame(screenGraphics, 1, (sprites[27].getFrameCount(1) - 1) - rewardN, 210, 1, 0, 0, 0);
                    rewardN = rewardN - 1;
                }
                if (bonusCount != bonusTimer || reveal) {
                    // bonusCount advances by only one step, and only after the previous reveal
                    // animation has run out (rewardN == -1). Each step restarts the animation.
                    if (bonusCount < bonusTimer && rewardN == -1) {
                        bonusCount = bonusCount + 1;
                        rewardN = sprites[27].getFrameCount(1) - 1;
                    }
                    effectFrames.drawString(screenGraphics, Integer.toString(goalCount - bonusCount), 224, 15, 3);
                }
                barTarget = (barValue * 1000) / barMax;
                drawWarningBar(screenGraphics);
                drawMoney(screenGraphics);
                return;
            case 3:
                textFont.setPalette(10);
                if (contentDirty != 0 && rewardN < 0) {
                    rewardN = 0;
                }
                if (rewardN >= 0) {
                    sprites[27].paintFrame(screenGraphics, 0, 210, 1, 0, 0, 0);
                    sprites[31 + activeItem].paintAnimFrame(screenGraphics, 1, rewardN, 224, 15, 0, 0, 0);
                    rewardN = rewardN - 1;
                }
                if (rewardM != colorWeights[activeItem] || contentDirty != 0) {
                    // The counter rises every other frame, never past the target weight or
                    // goalCells, and each step starts the icon animation if it is idle.
                    if (rewardM < colorWeights[activeItem] && rewardM < goalCells && frameCounter % 2 == 0) {
                        rewardM = rewardM + 1;
                        if (rewardN == -1) {
                            rewardN = sprites[31 + activeItem].getFrameCount(1) - 1;
                        }
                    }
                    drawClipped(192, 28, 48, 21);
                    textFont.drawString(screenGraphics, new StringBuffer().append(rewardM).append("/").append(goalCells).toString(), 239, 46, 40);
                }
                barTarget = (barValue * 1000) / barMax;
                drawWarningBar(screenGraphics);
                drawMoney(screenGraphics);
                return;
            case 5:
                if (contentDirty != 0 && !hardMode) {
                    sprites[10].setPalette(0);
                    sprites[10].paintFrame(screenGraphics, 1, 12, 21, 0, 0, 0);
                    textFont.setPalette(2);
                    textFont.drawString(screenGraphics, formatTime(bestTimeLeft, false), 5 + sprites[10].frameWidths[0], 15, 6);
                }
                drawClipped(180, 31, 60, 18);
                textFont.setPalette(10);
                textFont.drawString(screenGraphics, new StringBuffer().append(doneItems).append("/").append(remainingTiles + doneItems).toString(), 238, 41, 10);
                drawClock(screenGraphics);
                return;
            case 8:
                // The tier text is redrawn only when bestScoreTier changes or after a full redraw
                // resets animCounter.
                if (animCounter != bestScoreTier) {
                    animCounter = bestScoreTier;
                    drawClipped(0, 0, 151, 50);
                    textFont.setPalette(10);
                    // The second-to-last tier has no next threshold to show, so only the score is
                    // drawn. The extra entry 99999 keeps bestTierIndex + 1 in range for the lower
                    // tiers.
                    if (bestTierIndex == SCORE_LEVELS.length - 2) {
                        textFont.drawString(screenGraphics, Integer.toString(bestScoreTier), 1, 30, 36);
                    } else {
                        textFont.drawString(screenGraphics, new StringBuffer().append(bestScoreTier).append("/").append(SCORE_LEVELS[bestTierIndex + 1]).toString(), 1, 30, 36);
                    }
                    textFont.drawString(screenGraphics, new StringBuffer().append(getString(85)).append(getString(223 + bestTierIndex)).toString(), 1, 41, 6);
                }
                drawTimerBar(screenGraphics);
                drawMessage(false);
                return;
            default:
                return;
        }
    }

    static void drawCell2(Graphics gr, int raw, int sx, int sy, boolean selected) {
        if (raw == 26 || (raw & 32768) != 0) {
            return;
        }
        int type = raw & 255;
        // During state 14 the highlighted type swaps to nailColor for 2 frames out of every 4,
        // which makes it blink.
        if (currentState == 14 && type == highlightType && frameCounter % 4 < 2) {
            type = nailColor;
        }
        if (type == 21) {
            // Type 21 cycles through animSeq, one entry every 4 frames. animFrames must not exceed
            // the length of animSeq (6).
            type = animSeq[(frameCounter / 4) % animFrames];
        }
        if (type >= 0 && type < 6) {
            if (selected) {
                sprites[31 + type].paintAnimFrame(gr, 1, frameCounter % 12, sx, sy, 0, 0, 0);
            } else {
                sprites[31 + type].paintFrame(gr, 0, sx, sy, 0, 0, 0);
            }
        } else if (type < 128 || type >= 134) {
            if (type != 25) {
                gr.setColor(16711680);
                gr.fillRect(sx - 11, sy - 11, 22, 22);
                textFont.drawString(gr, "" + type, sx, sy, 3);
            }
        } else {
            int i = type - 128;
            sprites[31 + i].paintFrame(gr, 1, sx, sy, 0, 0, 0);
        }
    }

    static void drawCellOverlay(Graphics gr, int raw, int sx, int sy) {
        if (raw == 26 || (raw & 32768) != 0) {
            return;
        }
        int type = raw & 255;
        if (type >= 0 && type < 6) {
            // Flag 4096 adds a 14-frame overlay to normal types. Types 128 to 133 get the bomb
            // animation instead, shifted 4 pixels up and left.
            if ((raw & 4096) != 0) {
                sprites[24].paintAnimFrame(gr, 0, frameCounter % 14, sx, sy, 0, 0, 0);
            }
        } else if (type >= 128 && type < 134) {
            bombFrames.paintAnimFrame(gr, 2, frameCounter % 6, sx - 4, sy - 4, 0, 0, 0);
        }
    }

    static void drawCellBase(Graphics gr, int idx, int sx, int sy) {
        int fr = 11;
        // A bonus cell with a bonus in the range 0 to 4 always uses frame 11. Otherwise positive
        // hits give frame 0, zero hits give frame 4, and negative hits keep frame 11.
        if (cellTypes[idx] != 26 || cellBonus[idx] < 0 || cellBonus[idx] >= 5) {
            if (cellHits[idx] > 0) {
                fr = 0;
            } else if (cellHits[idx] == 0) {
                fr = 4;
            }
        }
        sprites[27].paintFrame(gr, fr, sx, sy, 0, 0, 0);
    }

}
