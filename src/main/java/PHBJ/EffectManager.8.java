package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game state in static fields and runs the clear, cascade and scoring sequence for the
 * board.
 */
public class EffectManager
extends Canvas
implements Runnable {
    static final int[] columnWidths = new int[]{74, 58, 36, 20, 9};
    static int[] columnCounts = new int[8];
    static final int[] lightColors = new int[]{16375779, 16176095, 16176095};
    static final int[] darkColors = new int[]{6167730, 11430655, 6167730};
    static final int[] gemColors = new int[]{-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] panelOffsets = new int[]{182, 70, 14, 126};
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int settleCount;
    static int keyQueueLength;
    static int[] keyMapA = new int[]{0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] gemIds = new int[]{3, 12, 15, 14, 13, 56, 57};
    static int[] crystalIds = new int[]{4, 16, 17, 18, 19, 20, 56, 57};
    static int[] helpMenuLayout = new int[]{5, 21, 23, 25, 56, 57};
    static int[] hintTiles = new int[]{63, 358, 29, 0, 7, 56, 57};
    static int[] menuI = new int[]{32, 33, 34, 56, 57};
    static boolean redrawNeeded;
    static Image tileSheet;
    static int totalScore = 0;
    static byte[] textBuffer = new byte[12];
    static int spriteLayer = 0;
    static boolean hardMode;
    static int hudState;
    static int boardCols = 8;
    static int boardRows = 7;
    /**
     * Board arrays hold 8 columns by 7 rows; a cell index is column + row * 8.
     */
    static int[] cellTypes = new int[56];
    static int[] cellMatched = new int[56];
    static int[] cellBonus = new int[56];
    static byte[] cellHits = new byte[56];
    /**
     * Clock value a cell was reached at; counts down to zero in phase 3, and zero means untouched.
     */
    static byte[] cellTimers = new byte[56];
    static byte[] cellDelays = new byte[56];
    static int[] cellAge = new int[56];
    static int maxCellAge;
    static int[] tileAlpha = new int[56];
    static int[] savedX = new int[56];
    static int[] savedY = new int[56];
    static int[] barLit = new int[5];
    static int cellCount;
    /**
     * Ascending score tiers; 99999 is the last threshold and the cap.
     */
    static int[] scoreLevels = new int[]{0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int boardX;
    static int boardY;
    static int currentState;
    static int blinkTimer;
    static int stateTimer;
    static int difficulty;
    static int levelIndex;
    static int contentHeight;
    static int[] itemPriceA = new int[32];
    static int[] itemPriceB = new int[32];
    static byte[] itemFlags = new byte[32];
    static int cursorRow2;
    static int actions;
    static int coinCount;
    static int levelNumber;
    static int activePieces;
    static int goalCount;
    static int bonusTimer;
    static int goalCells;
    static int activeItem;
    static int colorGoal;
    static boolean levelComplete;
    static boolean bonusLevel2;
    static int barValue;
    static int barMax = 1;
    static boolean barAnimating;
    static int barTarget;
    static final int[] costTable = new int[]{10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int cellCost;
    static int budget;
    static int dirtyMinX;
    static int dirtyMaxX;
    static int dirtyMinY;
    static int dirtyMaxY;
    static byte currentKey;
    static int multiplier;
    static byte defaultColorIndex = -1;
    static byte hintTo = -1;
    static byte hintSpot = -1;
    static boolean clockRunning;
    static boolean boardReady2;
    static int idleTicks = 0;
    static int[] bonusUsed = new int[6];
    static int[] colorWeights = new int[6];
    static int[] colorScores = new int[6];
    static int layerCount;
    static int cellsRevealed;
    static int comboStreak;
    static int bestStreak;
    static int[] kindRevealed = new int[6];
    static int lifetimeRevealed = 0;
    static int actionCount2 = 0;
    static int maxPieceTotal = 0;
    static int bestRevealed = 0;
    static int sessionRevealed = 0;
    static int threeCount = 0;
    static int fourCount = 0;
    static int fiveCount = 0;
    static int bestTierIndex = 0;
    static int bestLevel = 0;
    static int activeEffect;
    static boolean bannerVisible;
    static boolean labelDirty;
    static int activeSprites;
    static int inputFlags;
    static int contentDirty;
    static SpriteSheet effectFrames;
    static SpriteSheet[] sprites;
    static SpriteSheet bombFrames;


    static void drawBoard2(Graphics g) {
        // Dirty cells are repainted into the screen buffer before it is blitted as the background.
        if (contentDirty != 0) {
            EffectManager.updateCells(screenGraphics);
        }
        EffectManager.drawHud();
        contentDirty = 0;
        g.drawImage(backgroundImage, 0, 0, 0);
        EffectManager.drawBoard(g);
        // Band half-height grows 8 px per state tick up to 32: stateTimer 2 gives a black band
        // from y 154 to 186.
        int n = 8 * stateTimer;
        if (n > 32) {
            n = 32;
        }
        g.setColor(0);
        g.fillRect(0, 170 - n, 240, 2 * n);
        // The edge lines sit one pixel inside the band, so they are drawn only once it is at least
        // 2 px tall.
        if (n >= 2) {
            g.setColor(-601386);
            g.drawLine(0, 170 - n + 1, 240, 170 - n + 1);
            g.drawLine(0, 170 + n - 2, 240, 170 + n - 2);
        }
        EffectManager.drawSprites(g);
    }

    static void advanceState() {
        int n = currentState;
        switch (n) {
            // State 35 reinitialises the level and keeps the state value in blinkTimer before
            // switching screens.
            case 35: {
                EffectManager.initLevel();
                blinkTimer = currentState;
                EffectManager.setScreen(19);
                break;
            }
            default: {
                EffectManager.startLevel2();
            }
        }
    }

    static void advanceClock() {
        if (!clockRunning) {
            return;
        }
        // Cells timed after this one count down longer, so a clear ripples outward in the order
        // cells were reached.
        ++currentKey;
    }

    static void recordCell(int n) {
        int n2 = cellTypes[n] & 255;
        if (difficulty == 3 && n2 == activeItem) {
            int n3 = boardX + savedX[n] + 14;
            int n4 = boardY + savedY[n] + 14;
            EffectManager.addSprite(new SpriteEffect(1, sprites[31 + n2], 0, n3, n4, 224, 15));
        }
        // Only kinds 0..5 are counted; higher kinds stop here after the optional fly sprite.
        if (n2 >= 6) {
            return;
        }
        ++sessionRevealed;
        ++cellsRevealed;
        ++lifetimeRevealed;
        int[] nArray = colorWeights;
        int n5 = n2;
        ++nArray[n5];
        int[] nArray2 = kindRevealed;
        int n6 = n2;
        int n7 = nArray2[n6] + 1;
        nArray2[n6] = n7;
        if (difficulty == 8) {
            // This mode scores one per revealed gem instead of the per-line bonus.
            ++budget;
        } else if (difficulty == 3 && n2 == activeItem && colorWeights[activeItem] >= colorGoal) {
            levelComplete = true;
        }
        // Uses equality so the bit for a kind is set only once, on its 5000th reveal.
        if (kindRevealed[n2] == 5000) {
            totalScore |= 1 << n2;
        }
    }

    // Clears a whole row (horizontal) or column, chaining through cells flagged 0x1000.
    static void revealArea(int n, int n2, boolean bl, int n3) {
        ++actionCount2;
        if (barAnimating) {
            barValue += 5;
            if (barValue > barMax) {
                barValue = barMax;
            }
        }
        if (difficulty != 8) {
            budget += cellCost * 5;
        }
        if (bl) {
            dirtyMinX = 0;
            dirtyMaxX = boardCols - 1;
            for (int k = 0; k < boardCols; ++k) {
                int n4 = k + n2 * 8;
                if (cellTypes[n4] == 25 || EffectManager.isWall(cellTypes[n4])) continue;
                if (cellTimers[n4] == 0) {
                    EffectManager.recordCell(n4);
                }
                // Keep the smallest delay when several lines cross a cell, so it pops with the
                // earliest blast that reached it.
                if (cellDelays[n4] == 0 || cellDelays[n4] > n3) {
                    cellDelays[n4] = (byte)n3;
                }
                if (cellTimers[n4] != 0 && cellTimers[n4] <= currentKey) continue;
                cellTimers[n4] = currentKey;
                EffectManager.advanceClock();
                // 2 marks a row clear and 1 a column clear; the pop animation later picks its
                // frame pair from this value.
                cellMatched[n4] = 2;
                if ((cellTypes[n4] & 0x1000) == 0) continue;
                // A blast cell found in this row clears its column as well, five ticks later than
                // the current line.
                EffectManager.revealArea(k, n2, false, n3 + 5);
            }
        } else {
            dirtyMinY = 0;
            dirtyMaxY = boardRows - 1;
            for (int k = 0; k < boardRows; ++k) {
                int n5 = n + k * 8;
                if (cellTypes[n5] == 25 || EffectManager.isWall(cellTypes[n5])) continue;
                if (cellTimers[n5] == 0) {
                    EffectManager.recordCell(n5);
                }
                if (cellDelays[n5] == 0 || cellDelays[n5] > n3) {
                    cellDelays[n5] = (byte)n3;
                }
                // Skipping a cell whose timer is already set is what ends the mutual recursion: a
                // blast cell met again by the crossing line is passed over instead of
                // re-triggering. Each cell is therefore timed at most once per step, so currentKey
                // rises at most 56 above its starting 7 and stays within byte range.
                if (cellTimers[n5] != 0 && cellTimers[n5] <= currentKey) continue;
                cellTimers[n5] = currentKey;
                EffectManager.advanceClock();
                cellMatched[n5] = 1;
                if ((cellTypes[n5] & 0x1000) == 0) continue;
                // A blast cell found in this column clears its row as well, five ticks later than
                // the current line.
                EffectManager.revealArea(n, k, true, n3 + 5);
            }
        }
    }

    static void revealCell(int n) {
        if (cellMatched[n] == 0 || cellTimers[n] != 0 || EffectManager.isWall(cellTypes[n])) {
            return;
        }
        int n2 = n % 8;
        int n3 = n / 8;
        if (cellDelays[n] == 0) {
            // A delay of at least 1 makes the delay countdown reach zero for this cell and spawn
            // its pop sprite.
            cellDelays[n] = 1;
        }
        // The blast line below sees this cell already timed, so it neither records it nor
        // re-triggers it; recordCell is called here for that reason.
        cellTimers[n] = currentKey;
        EffectManager.advanceClock();
        if ((cellTypes[n] & 0x1000) != 0) {
            EffectManager.revealArea(n2, n3, true, 5);
        }
        EffectManager.recordCell(n);
        if (n2 < dirtyMinX) {
            dirtyMinX = n2;
        }
        // The maximum is kept one past the cell, so the centre works out in pixels: a single cell
        // in column 3 gives (3 + 4) * 28 / 2 = 98 = 3 * 28 + 14.
        if (n2 + 1 > dirtyMaxX) {
            dirtyMaxX = n2 + 1;
        }
        if (n3 < dirtyMinY) {
            dirtyMinY = n3;
        }
        if (n3 + 1 > dirtyMaxY) {
            dirtyMaxY = n3 + 1;
        }
    }

    static void spawnBurst(int n, int n2, int n3) {
        EffectManager.playSound(6);
        // Multipliers stack for the step and are applied to the budget when the step ends; sprite
        // frame n - 2 gives 0..2 for factors 2..4.
        multiplier *= n;
        EffectManager.addSprite(new SpriteEffect(1, new int[]{n - 2}, sprites[30], n2, n3, null));
    }

    static void spawnScore(int n, int n2, int n3) {
        // Zero or negative amounts add neither a popup nor coins.
        if (n <= 0) {
            return;
        }
        EffectManager.addSpriteAt(new SpriteEffect(2, new int[]{n, 0}, effectFrames, n2, n3, null), 100);
        coinCount += n;
    }

    // Advances the clear and cascade sequence by one step.
    static void updateFrame() {
        int n2 = cursorRow2 / 3 + 1;
        EffectManager.processKeyQueue();
        // While paused only the key queue runs; the state timer and settleCells both wait.
        if (idleTicks > 0) {
            --idleTicks;
            return;
        }
        ++stateTimer;
        if (difficulty == 9 && levelComplete) {
            if (stateTimer == 3) {
                int n3;
                n3 = 189;
                if (actions <= 1) {
                    n3 = 183;
                } else if (actions <= 10) {
                    n3 = 185;
                } else if (actions <= 30) {
                    n3 = 187;
                }
                EffectManager.enterScreenLocked(1);
                // Fewer actions pick an earlier pair of strings: 1 or fewer gives 183, up to 10
                // gives 185, up to 30 gives 187, otherwise 189. randomInt(2) picks one of the two.
                EffectManager.setTitle(EffectManager.getString(n3 + EffectManager.randomInt(2)));
                EffectManager.setColors(-2389082, -4037499);
                if (EffectManager.randomInt(2) == 0) {
                    activeEffect = 1;
                } else {
                    activeEffect = 2;
                    bannerVisible = false;
                }
                EffectManager.measureContent();
            } else {
                int n4 = 0;
                int n5 = 0;
                int n6 = 1;
                while (n6 < 6) {
                    if (colorWeights[n4] < colorWeights[n6]) {
                        n4 = n6;
                    }
                    if (colorWeights[n5] > colorWeights[n6]) {
                        n5 = n6;
                    }
                    ++n6;
                }
                // Strict comparisons keep the lowest index on ties. Each result is 5 * colour +
                // 0..4, giving 0..29.
                defaultColorIndex = (byte)(5 * n4 + EffectManager.randomInt(5));
                hintTo = (byte)(5 * n5 + EffectManager.randomInt(5));
                hintSpot = (byte)EffectManager.randomInt(26);
                EffectManager.maybeResetState(true);
                contentDirty = -1;
                stateTimer = 0;
                EffectManager.setScreen(18);
            }
            return;
        }
        // Phase 1 runs once per step, then falls straight into phase 2 in the same call. Phase 2
        // resets stateTimer to 1 while any delay is still counting; phase 3 resets it to 2 while
        // any timer is counting. The step finishes only at 3 or more with no active sprites.
        if (stateTimer == 1) {
            stateTimer = 2;
            int n7 = 0;
            while (n7 < 56) {
                cellTimers[n7] = 0;
                cellDelays[n7] = 0;
                ++n7;
            }
            dirtyMinX = boardCols;
            dirtyMaxX = 0;
            dirtyMinY = boardRows;
            dirtyMaxY = 0;
            currentKey = 7;
            cellCost = 0;
            budget = 0;
            multiplier = 1;
            int n8 = 0;
            while (n8 < activePieces) {
                switch (itemPriceA[n8]) {
                    case 3: {
                        ++threeCount;
                        break;
                    }
                    case 4: {
                        ++fourCount;
                        break;
                    }
                    case 5: {
                        ++fiveCount;
                        break;
                    }
                }
                ++n8;
            }
            if (activePieces > 1) {
                ++comboStreak;
            }
            if (bestStreak < activePieces) {
                bestStreak = activePieces;
            }
            if (maxPieceTotal < activePieces) {
                maxPieceTotal = activePieces;
            }
            if (difficulty == 0 || difficulty == 1 || difficulty == 2 || difficulty == 3) {
                if (hardMode) {
                    // n2 is cursorRow2 / 3 + 1, so cursorRow2 = 7 gives a cost of 30 per cell.
                    cellCost = 10 * n2;
                } else {
                    cellCost = 50;
                }
                if (activePieces == 0) {
                    int n9;
                    // With no pieces the budget is four cells' worth plus one cell's worth per
                    // matched cell.
                    budget = 4 * cellCost;
                    n9 = 0;
                    while (n9 < 56) {
                        if (cellMatched[n9] != 0) {
                            budget += cellCost;
                        }
                        ++n9;
                    }
                } else if (boardReady2) {
                    int n11;
                    int n12;
                    n12 = 0;
                    n11 = 0;
                    while (n11 < 56) {
                        if (cellMatched[n11] != 0) {
                            ++n12;
                        }
                        ++n11;
                    }
                    budget = cellCost * n12;
                } else {
                    int n10;
                    int n13;
                    int n14;
                    n13 = 0;
                    n10 = 0;
                    while (n10 < activePieces) {
                        n14 = 1;
                        // Each piece is weighted 4^(length - 3): length 3 gives 1, 4 gives 4 and 5
                        // gives 16.
                        int n15 = itemPriceA[n10] - 3;
                        while (n15 > 0) {
                            n14 *= 4;
                            --n15;
                        }
                        n13 += n14;
                        ++n10;
                    }
                    // Example: cellCost 50, pieces of length 3 and 4, levelNumber 1: (1 + 4) * 2 +
                    // 0 = 10, so the budget is 500.
                    budget = cellCost * (n13 * activePieces + levelNumber - 1);
                }
            }
            // Pieces are revealed before the full-board sweep, so their cells take the earliest
            // clock values and pop first. A piece with itemFlags 2 runs across from itemPriceB;
            // any other value runs down in steps of 8.
            int n16 = 0;
            while (n16 < activePieces) {
                int n17 = itemPriceA[n16];
                if (itemFlags[n16] == 2) {
                    int n18 = 0;
                    while (n18 < n17) {
                        int n19;
                        n19 = itemPriceB[n16] + n18;
                        EffectManager.revealCell(n19);
                        ++n18;
                    }
                } else {
                    int n20 = 0;
                    while (n20 < n17) {
                        int n21;
                        n21 = itemPriceB[n16] + n20 * 8;
                        EffectManager.revealCell(n21);
                        ++n20;
                    }
                }
                ++n16;
            }
            // Catches every other matched cell; revealCell ignores unmatched, already-timed and
            // wall cells.
            int n22 = 0;
            while (n22 < 56) {
                EffectManager.revealCell(n22);
                ++n22;
            }
            if (sessionRevealed > bestRevealed) {
                bestRevealed = sessionRevealed;
            }
            layerCount += activePieces;
            int n23 = 0;
            while (n23 < activePieces) {
                int n24 = cellTypes[itemPriceB[n23]];
                if (n24 < 6) {
                    int n25;
                    n25 = n24;
                    colorScores[n25]++;
                }
                ++n23;
            }
            int n26 = levelNumber - 1;
            if (n26 >= 5) {
                n26 = 4;
            }
            if (activePieces == 1) {
                int n27 = 13;
                switch (n26) {
                    case 0: {
                        n27 = 9;
                        break;
                    }
                    case 1: {
                        n27 = 10;
                        break;
                    }
                    case 2: {
                        n27 = 11;
                        break;
                    }
                    case 3: {
                        n27 = 12;
                    }
                }
                EffectManager.playSound(n27);
            } else if (activePieces > 1) {
                int n28 = 24;
                switch (n26) {
                    case 0: {
                        n28 = 20;
                        break;
                    }
                    case 1: {
                        n28 = 21;
                        break;
                    }
                    case 2: {
                        n28 = 22;
                        break;
                    }
                    case 3: {
                        n28 = 23;
                    }
                }
                EffectManager.playSound(n28);
            }
        }
        if (stateTimer == 2) {
            int n29 = 0;
            int n30;
            while (n29 < 56) {
                if (cellTimers[n29] != 0 && cellDelays[n29] > 0) {
                    --cellDelays[n29];
                    stateTimer = 1;
                    if (cellDelays[n29] == 0) {
                        int n31 = n29 % 8;
                        int n32 = n29 / 8;
                        int n33 = boardX + n31 * 28 + 14;
                        n30 = boardY + n32 * 28 + 14;
                        int n34 = cellTypes[n29] & 255;
                        if (n34 < 6) {
                            EffectManager.addSpriteAt(new SpriteEffect(1, new int[]{0}, sprites[31 + n34], n33, n30, null), 1);
                        } else {
                            int n35 = 2;
                            if ((cellTypes[n29] & 0x1000) != 0) {
                                n35 = 0;
                            }
                            EffectManager.addSprite(new SpriteEffect(1, new int[]{n35}, bombFrames, n33, n30, null));
                        }
                        if (cellMatched[n29] != 0) {
                            if ((cellTypes[n29] & 0x1000) != 0) {
                                int n36 = cellMatched[n29] == 1 ? 0 : 2;
                                EffectManager.addSprite(new SpriteEffect(1, new int[]{n36}, sprites[23], n33, n30, null));
                                EffectManager.addSprite(new SpriteEffect(1, new int[]{n36 + 1}, sprites[23], n33, n30, null));
                                EffectManager.playSound(16);
                            }
                            if (n34 < 6) {
                                int n37;
                                n37 = n34;
                                bonusUsed[n37]--;
                            }
                            cellTypes[n29] |= 0x8000;
                        }
                    }
                }
                ++n29;
            }
            n29 = 0;
            while (n29 < activePieces) {
                n30 = itemPriceB[n29];
                if (cellDelays[n30] == 0) {
                    int n39;
                    if (itemFlags[n29] == 2) {
                        n39 = n30 + itemPriceA[n29] - 1;
                    } else {
                        int n40 = 8;
                        n39 = n30 + n40 * (itemPriceA[n29] - 1);
                    }
                    int n41 = boardX + 14 + (savedX[n30] + savedX[n39]) / 2;
                    int n42 = boardY + 14 + (savedY[n30] + savedY[n39]) / 2;
                    EffectManager.addSpriteAt(new SpriteEffect(1, 5, bombFrames, 3, n41, n42), 1);
                }
                ++n29;
            }
        }
        if (stateTimer == 3) {
            int n43;
            int n44;
            int n45;
            int n46;
            // These input bits cut every running timer to 1, so the whole board finishes on this
            // pass.
            if ((inputFlags & 0x4020) != 0) {
                n46 = 0;
                while (n46 < 56) {
                    if (cellTimers[n46] > 0) {
                        cellTimers[n46] = 1;
                    }
                    ++n46;
                }
            }
            n46 = 0;
            while (n46 < 56) {
                if (cellTimers[n46] > 0) {
                    stateTimer = 2;
                    n45 = cellTimers[n46] - 1;
                    cellTimers[n46] = (byte)n45;
                    // When the clock is stopped, timers still run out but no hit, bonus or sound
                    // is produced.
                    if (clockRunning && n45 == 0) {
                        n44 = n46 % 8;
                        n43 = n46 / 8;
                        int n47 = boardX + n44 * 28;
                        int n48 = boardY + n43 * 28;
                        int n49 = cellAge[n46] + 1;
                        cellAge[n46] = n49;
                        if (n49 > maxCellAge) {
                            maxCellAge = cellAge[n46];
                        }
                        if (cellHits[n46] > 0) {
                            SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{0}, sprites[27], n47, n48, null);
                            EffectManager.addSprite(spriteEffect);
                            EffectManager.activateSprite(spriteEffect);
                            n45 = cellHits[n46] - 1;
                            cellHits[n46] = (byte)n45;
                            if (n45 == 0) {
                                // A 5% chance that a cell whose last hit was just used gains bonus
                                // 20. It needs no existing bonus, difficulty other than 4, 8 or 9,
                                // and the bar below half.
                                if (cellBonus[n46] == -1 && difficulty != 4 && difficulty != 9 && difficulty != 8 && barValue < barMax / 2 && EffectManager.randomInt(100) < 5) {
                                    cellBonus[n46] = 20;
                                }
                                if (difficulty == 2 && ++bonusTimer == goalCells) {
                                    levelComplete = true;
                                }
                                // Drawn onto the persistent screen buffer, so the final frame
                                // stays after the sprite ends.
                                sprites[27].drawFrame(screenGraphics, 4, n47, n48, 0, 0, 0);
                            }
                        } else {
                            SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{1}, sprites[27], n47, n48, null);
                            EffectManager.addSprite(spriteEffect);
                            EffectManager.activateSprite(spriteEffect);
                        }
                        EffectManager.playSound(19);
                        if (cellBonus[n46] >= 0) {
                            int n50 = cellBonus[n46];
                            n47 += 14;
                            n48 += 14;
                            if (n50 == 20) {
                                barValue += barMax / 4;
                                if (barValue > barMax) {
                                    barValue = barMax;
                                }
                                EffectManager.playSound(18);
                                SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{0}, sprites[28], n47, n48, null);
                                spriteEffect.setDelay(3);
                                EffectManager.addSprite(spriteEffect);
                                EffectManager.activateSprite(spriteEffect);
                                idleTicks = 5;
                                cellBonus[n46] = -1;
                            } else if (n50 == 768) {
                                EffectManager.spawnBurst(4, n47, n48);
                                idleTicks = 5;
                                cellBonus[n46] = -1;
                            } else if (n50 == 512) {
                                EffectManager.spawnBurst(3, n47, n48);
                                idleTicks = 5;
                                cellBonus[n46] = -1;
                            } else if (n50 == 256) {
                                EffectManager.spawnBurst(2, n47, n48);
                                idleTicks = 5;
                                cellBonus[n46] = -1;
                            } else if (n50 == 30) {
                                EffectManager.playSound(26);
                                SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{0}, sprites[29], n47, n48, null);
                                spriteEffect.flags = 65536;
                                spriteEffect.setDelay(3);
                                EffectManager.addSprite(spriteEffect);
                                EffectManager.addSprite(new SpriteEffect(0, 20, sprites[22], 0, n47, n48));
                                EffectManager.addSprite(new SpriteEffect(0, 20, bombFrames, 3, n47, n48));
                                idleTicks = 20;
                                cellBonus[n46] = -1;
                                levelComplete = true;
                            } else {
                                EffectManager.playSound(26);
                                // Any other bonus value is used as an index into columnWidths and
                                // barLit, so it must be 0 to 4. The sprite flies to 240 minus that
                                // column's width.
                                int n51 = 240 - columnWidths[n50];
                                int n52 = 13;
                                int n53 = -1;
                                if (barLit[n50] == 0) {
                                    barLit[n50] = 30;
                                    n53 = 10;
                                }
                                SpriteEffect spriteEffect = new SpriteEffect(5, new int[]{n51, n52, n50, 9, n53}, sprites[25], n47, n48, null);
                                spriteEffect.setDelay(3);
                                EffectManager.addSpriteAt(spriteEffect, 90);
                                EffectManager.activateSprite(spriteEffect);
                                EffectManager.addSprite(new SpriteEffect(0, 10, sprites[22], 0, n47, n48));
                                EffectManager.addSprite(new SpriteEffect(0, 10, bombFrames, 3, n47, n48));
                                int n54 = 1;
                                int n55 = 0;
                                while (n55 < 5) {
                                    if (barLit[n55] == 0) {
                                        n54 = 0;
                                    }
                                    ++n55;
                                }
                                // The cell becomes type 26 and is unmatched, so the final clear
                                // does not turn it into 25.
                                cellTypes[n46] = 26;
                                cellMatched[n46] = 0;
                                tileAlpha[n46] = 2;
                                EffectManager.drawCellBase(screenGraphics, n46, boardX + savedX[n46], boardY + savedY[n46]);
                                // Once all five barLit slots are set, the level ends with six gem
                                // sprites at random points, x 20..219 and y 40..279, staggered 10,
                                // 15 ... 35 ticks.
                                if (n54 != 0) {
                                    idleTicks = 50;
                                    bonusLevel2 = true;
                                    levelComplete = true;
                                    int n56 = 0;
                                    while (n56 < 6) {
                                        int n57 = 20 + EffectManager.randomInt(200);
                                        int n58 = 40 + EffectManager.randomInt(240);
                                        SpriteEffect spriteEffect2 = new SpriteEffect(0, 5, sprites[31 + n56], 0, n57, n58);
                                        spriteEffect2.setDelay(10 + n56 * 5);
                                        EffectManager.addSprite(spriteEffect2);
                                        ++n56;
                                    }
                                    EffectManager.playSound(2);
                                } else {
                                    idleTicks = 5;
                                }
                            }
                        }
                    }
                }
                ++n46;
            }
        }
        if (stateTimer >= 3 && activeSprites == 0) {
            int n59;
            int n60;
            // Burst bonuses multiply together: one of 2 and one of 3 turn a budget of 500 into
            // 3000.
            budget *= multiplier;
            // Centre of the touched area in pixels, used to place the score popup.
            n60 = (dirtyMinX + dirtyMaxX) * 28 / 2;
            n59 = (dirtyMinY + dirtyMaxY) * 28 / 2;
            EffectManager.spawnScore(budget, boardX + n60, boardY + n59);
            if (difficulty == 1 && hardMode && coinCount >= goalCount) {
                levelComplete = true;
            }
            if (difficulty == 8) {
                bestLevel = coinCount;
                // barTarget is progress toward the next tier in thousandths: 60 coins against a
                // threshold of 100 gives 600.
                barTarget = coinCount * 1000 / EffectManager.scoreLevels[bestTierIndex + 1];
                if (coinCount >= 99999) {
                    barTarget = 1000;
                } else if (coinCount >= EffectManager.scoreLevels[bestTierIndex + 1]) {
                    // The else branch has coinCount below 99999, so this loop stops at index 14 at
                    // most and bestTierIndex + 1 stays inside scoreLevels.
                    while (coinCount >= EffectManager.scoreLevels[bestTierIndex + 1]) {
                        ++bestTierIndex;
                    }
                    EffectManager.enterScreenLocked(3);
                    EffectManager.setColors(-2389082, -4037499);
                    // At the last tier only the final message is shown; otherwise the next
                    // threshold is appended.
                    String string = bestTierIndex == EffectManager.scoreLevels.length - 2 ? EffectManager.getString(96) : new StringBuffer().append(EffectManager.getString(94)).append("\n").append(EffectManager.getString(95)).append(EffectManager.scoreLevels[bestTierIndex + 1]).toString();
                    EffectManager.setTitle(string);
                    EffectManager.measureContent();
                    labelDirty = true;
                    EffectManager.setHoldTicks(28);
                    barTarget = coinCount * 1000 / EffectManager.scoreLevels[bestTierIndex + 1];
                }
            }
            n59 = 0;
            while (n59 < 56) {
                int n61;
                n61 = n59;
                // Clears the 0x8000 mark that the pop phase sets on matched cells.
                cellTypes[n61] &= ~0x8000;
                ++n59;
            }
            if (levelNumber == 1 && !boardReady2) {
                int n62 = 0;
                while (n62 < activePieces) {
                    n60 = 0;
                    int n63 = itemPriceA[n62];
                    if (barAnimating) {
                        if (n63 > 10) {
                            barValue += 10;
                        } else {
                            barValue += n63;
                        }
                        if (barValue > barMax) {
                            barValue = barMax;
                        }
                    }
                    if (n63 >= 4) {
                        // Search outward from the middle of the piece for a plain gem cell.
                        int n64 = n63 / 2;
                        int n65 = -1;
                        while (true) {
                            if (itemFlags[n62] == 2) {
                                n60 = itemPriceB[n62] + n64;
                            } else {
                                n60 = itemPriceB[n62] + n64 * 8;
                            }
                            // Only kinds 0..5 qualify; cells that already carry a flag are above
                            // 255 and are skipped.
                            if (cellTypes[n60] < 0 || cellTypes[n60] >= 6) {
                                n60 = -1;
                                n64 += n65;
                                n65 = n65 < 0 ? 1 - n65 : -1 - n65;
                            }
                            if (n64 < 0 || n64 >= n63 || n60 != -1) break;
                        }
                        if (n60 != -1) {
                            // A piece of length 4 leaves a 0x1000 blast cell; length 5 or more
                            // leaves a 128 cell.
                            int n66 = 4096;
                            if (n63 >= 5) {
                                n66 = 128;
                            }
                            if (n66 == 4096) {
                                EffectManager.playSound(15);
                            } else {
                                EffectManager.playSound(29);
                            }
                            n59 = cellTypes[n60] & 255;
                            cellTypes[n60] = n59 | n66;
                            // Unmatched so the clear loop below keeps the new special cell.
                            cellMatched[n60] = 0;
                            EffectManager.queueChoice(cellTypes[n60]);
                        }
                    }
                    ++n62;
                }
                if (difficulty != 4 && activePieces > 1) {
                    n62 = EffectManager.randomInt(activePieces);
                    n60 = EffectManager.randomInt(itemPriceA[n62]);
                    int n67 = n62;
                    int n68 = n60;
                    // Scans cyclically from a random cell across all pieces for the first plain
                    // gem. If it comes back to the start without finding one, nothing is placed.
                    while (true) {
                        int n69;
                        if (itemFlags[n62] == 2) {
                            n69 = itemPriceB[n62] + n60;
                        } else {
                            n69 = itemPriceB[n62] + n60 * 8;
                        }
                        boolean bl = cellTypes[n69] >= 0 && cellTypes[n69] < 6;
                        if (!bl) {
                            ++n60;
                            if (n60 >= itemPriceA[n62]) {
                                n60 = 0;
                                ++n62;
                                if (n62 >= activePieces) {
                                    n62 = 0;
                                }
                            }
                            if (n60 != n68 || n62 != n67) continue;
                        }
                        if (bl) {
                            cellTypes[n69] = 21;
                            cellMatched[n69] = 0;
                            EffectManager.queueChoice(cellTypes[n69]);
                        }
                        break;
                    }
                }
            }
            n59 = 0;
            while (n59 < 56) {
                // Every cell still matched is cleared to 25; revealArea skips that value.
                if (cellMatched[n59] != 0) {
                    cellTypes[n59] = 25;
                }
                ++n59;
            }
            boardReady2 = false;
            stateTimer = 0;
            currentState = 4;
        }
        EffectManager.settleCells(2);
    }

}
