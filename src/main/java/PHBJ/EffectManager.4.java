package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectManager extends Canvas implements Runnable {
    static final int[] layoutStops = {74, 58, 36, 20, 9};
    static int[] slotValues = new int[8];
    static final int[] yellowColors = {16375779, 16176095, 16176095};
    static final int[] blueColors = {6167730, 11430655, 6167730};
    static final int[] darkBlueColors = {4049562, 10740421, 4049562};
    static final int[] creamColors = {16376799, 16179155, 16179155};
    static final int[] markerColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] cornerOffsets = {182, 70, 14, 126};
    static EffectManager instance;
    static int fadeTimer = -1;
    static boolean paused2 = false;
    static boolean dirty;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int frameCounter;
    static int frameStep;
    static int state;
    static int[] keyMapA = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] subMenuItems = {3, 12, 15, 14, 13, 56, 57};
    static int[] extraMenuItems = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] hintTiles = {63, 358, 29, 0, 7, 56, 57};
    static int selectedOption;
    static int[] bufferX = new int[8];
    static int[] bufferY = new int[8];
    static Image overlayImage;
    static SpriteSheet bigFont;
    static int unlockFlags = 0;
    static int displayValue;
    static boolean optionFlag = false;
    static byte[] textBuffer = new byte[12];
    static int pendingValue = 0;
    static int pendingIndex = 0;
    static int levelTimer;
    static boolean hardMode;
    static boolean dialogYes;
    static int selectedItem = -1;
    static int previousItem = -1;
    static int layoutX;
    static int layoutY;
    static int layoutWidth;
    static int layoutHeight;
    static int layoutStep;
    static int hoverRow;
    static int flagA;
    static int flagB;
    static int lastResult;
    static boolean showIntro = false;
    static int[] cellOffsetX = new int[10];
    static int[] rowOffsets = new int[9];
    static int boardCols = 8;
    static int boardRows = 7;
    static int[] cellTypes = new int[56];
    static int[] boardBackup = new int[56];
    static int matchCount;
    static int[] cellMarks = new int[56];
    static int[] savedX = new int[56];
    static int[] savedY = new int[56];
    static int[] altSavedX = new int[56];
    static int[] altSavedY = new int[56];
    static int cursorCol2;
    static int cursorRow;
    static int[] barLit = new int[5];
    static int matchBonus;
    static int[] scoreLevels = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int boardX;
    static int boardY;
    static int animFrames = 6;
    static int currentState;
    static int blinkTimer;
    static int stateTimer;
    static int actionType;
    static int pickCount = 0;
    static int levelNumber;
    static int glassesStyle;
    static int firstPick;
    static int cursorX;
    static int comboCount;
    static int moveCount;
    static int bestScoreTier;
    static int bonusCount;
    static int swapStep;
    static int scoreValue;
    static boolean levelComplete;
    static boolean bonusLevel2;
    static int[] garmentIds = new int[56];
    static boolean boardDirty = false;
    static int hintCount = 0;
    static int hintTimer = 0;
    static int fromCell;
    static int swapTo;
    static boolean horizontal = false;
    static int tickCounter;
    static int debtAmount;
    static int endingTimer;
    static int barValue;
    static boolean barAnimating;
    static int phase;
    static int cellCount;
    static int repeatKeys;
    static int highlightType;
    static int nailColor;
    static boolean active = false;
    static int inputCooldown = 0;
    static int barValue2;
    static int barTarget;
    static int countdown = 90;
    static int startTime;
    static int[] animSeq = new int[6];
    static boolean boardReady2;
    static int[] bonusUsed = new int[6];
    static int clock = 0;
    static int errors = 0;
    static int drawCount = 0;
    static int flagD = 0;
    static int bestTierIndex = 0;
    static int bestLevel = 0;
    static int pendingWait = -1;
    static boolean labelDirty;
    static int channelCount;
    static int inputFlags;
    static int inputFlags2;
    // ring buffer of queued key states, indexed with & 0x1f
    static int[] escapeKeys = new int[32];
    static int keyHead = 0;
    static int keyCount = 0;
    static int backgroundDirty;
    static int contentDirty;
    static SpriteSheet textFont;
    static SpriteSheet[] sprites;
    static SpriteSheet bombFrames;
    static boolean autoSolve;
    static int idleCounter;

    static void paintOverlay(Graphics g) {
        if (contentDirty != 0) {
            contentDirty = 0;
            textFont.setStyle(3);
            drawBackdrop(-1, false);
            drawCenteredText(screenGraphics, getString(2));
            if (showIntro) {
                sprites[6].drawAt(screenGraphics, 0, 0, 290, 0, 0, 0);
                String text = getString(181);
                textFont.setSpacing(12);
                short layout[] = textFont.layoutText(text, 152, 320);
                textFont.drawText(screenGraphics, text, layout, 74, 160, 0, -1, 6);
            } else {
                if (hoverRow != -1) {
                    String text = getString(195) + "\u0001\f" + getString(152 + 2 * hoverRow) + "\u0001\u00ff";
                    short layout[] = textFont.layoutText(text, 212, 320);
                    textFont.setSpacing(1);
                    textFont.drawText(screenGraphics, text, layout, 120, 170, 0, -1, 3);
                } else {
                    String text = "";
                    if (flagA != -1) {
                        text = text + getString(194) + "\u0001\f" + getString(168 + flagA) + "\u0001\u00ff\n\n";
                    }
                    if (flagB != -1) {
                        text = text + getString(192) + "\u0001\f" + getString(flagB) + "\u0001\u00ff\n";
                    }
                    short layout[] = textFont.layoutText(text, 212, 320);
                    textFont.setSpacing(1);
                    textFont.drawText(screenGraphics, text, layout, 120, 170, 0, -1, 3);
                }
            }
            textFont.setSpacing(5);
            textFont.drawTextAt(screenGraphics, getString(84), 120, 299, 3);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    static void setScreen(int newScreen) {
        currentState = newScreen;
    }

    static void updateTimers() {
        if (levelNumber == 0) {
            levelComplete = true;
            for (int i = 0; i < 5; i++) {
                if (barLit[i] > 1) {
                    barLit[i]--;
                }
                if (barLit[i] == 0) {
                    levelComplete = false;
                }
            }

        }
    }

    static boolean canUndo() {
        if (state != 4) {
            return false;
        } else if (isActive()) {
            return false;
        } else if (currentState == 8 || currentState == 36 || currentState == 35 && levelComplete
                || currentState == 18 || currentState == 17 || currentState == 21) {
            return false;
        } else if (currentState == 6 && stateTimer >= 200) {
            return false;
        }
        return true;
    }

    static boolean tryRepaint() {
        if (canUndo()) {
            stopSound();
            System.gc();
            for (int i = 1; i <= hintTiles.length - 3; i++) {
                int item = hintTiles[i] & 0xfffcffff;
                if (item == 0x1f) {
                    if (hardMode && !dialogYes) {
                        hintTiles[i] &= 0xfffdffff;
                    } else {
                        hintTiles[i] |= 0x20000;
                    }
                }
                if (item == 0x1e) {
                    if (levelNumber == 8 || levelNumber == 9) {
                        hintTiles[i] |= 0x20000;
                    } else {
                        hintTiles[i] &= 0xfffdffff;
                    }
                }
            }
            pushState();
            openMenuWith(hintTiles, 1);
            setState(5);
            drawBoard(screenGraphics);
            drawSprites(screenGraphics);
            return true;
        }
        if (isActive()) {
            for (int i = 0; i < 56; i++) {
                cellMarks[i] = -1;
            }
        }
        return false;
    }

    static void stepFrame() {
        if (hintTimer > 0) {
            hintTimer--;
        }
        removeDeadSprites();
        updateTimers();
        if (fadeTimer >= 0) {
            fadeTimer--;
        }
        if ((inputFlags & 0x10000) != 0 && tryRepaint()) {
            return;
        }
        if (currentState != 2 && currentState != 4 || channelCount <= 0) {
            switch (currentState) {
                case 0:
                    stepPlaying();
                    break;
                case 1:
                    stepMove();
                    break;
                case 2:
                    updateFrame();
                    break;
                case 3:
                    advanceLevel();
                    break;
                case 4:
                    updateCascade();
                    break;
                case 5:
                    tickCountdown();
                    break;
                case 6:
                    advanceIntro();
                    return;
                case 7:
                    advanceLevelStart();
                    return;
                case 8:
                    updateResults();
                    break;
                case 10:
                    animateSwapBack();
                    break;
                case 12:
                    cycleDemo();
                    break;
                case 13:
                    updateBonusPick();
                    break;
                case 14:
                    animateSwap();
                    break;
                case 15:
                    tickSplash();
                    return;
                case 16:
                    tickReturn();
                    return;
                case 17:
                    animateShuffle();
                    break;
                case 18:
                    updateGameOver();
                    break;
                case 19:
                    updateTransition();
                    return;
                case 20:
                    updateIntro();
                    break;
                case 21:
                    updateIntro2();
                    return;
                case 35:
                    updateGame();
                    break;
                case 36:
                    updateResults();
                    break;
                default:
                    break;
            }
            switch (currentState) {
                case 0:
                case 1:
                    if (barValue == 0) {
                        if (levelNumber == 1 && !hardMode) {
                            setScreen(6);
                            stateTimer = 0;
                            hintTimer = 0;
                            return;
                        }
                        if (!levelComplete && (levelNumber == 0 || levelNumber == 2 || levelNumber == 1 || levelNumber == 3)) {
                            setScreen(7);
                            stateTimer = 0;
                            hintTimer = 0;
                            playSound(8);
                            return;
                        }
                    }
                    // falls through
                case 2:
                case 3:
                case 4:
                    if (!levelComplete) {
                        tickCounter++;
                        if (tickCounter >= 12) {
                            tickCounter = 0;
                            clock++;
                            countdown--;
                            if (countdown == 0) {
                                EffectManager current = instance;
                                paused2 = true;
                            }
                            if (!barAnimating) {
                                barValue--;
                                if (barValue < 0) {
                                    barValue = 0;
                                }
                            }
                        }
                        if (barAnimating) {
                            debtAmount++;
                            if (debtAmount >= endingTimer) {
                                debtAmount = 0;
                                endingTimer = 12 - (clock - startTime) / 60;
                                if (endingTimer < 1) {
                                    endingTimer = 1;
                                }
                                barValue--;
                                if (barValue < 0) {
                                    barValue = 0;
                                }
                            }
                        }
                        phase++;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        pickChoice();
    }

    static void moveCursor(int keys) {
        if ((keys & 0x1010) != 0) {
            inputCooldown = 2;
            cursorCol2--;
            if (cursorCol2 < 0) {
                selectCell(boardCols - 1, cursorRow);
            }
        }
        if ((keys & 0x2040) != 0) {
            inputCooldown = 2;
            cursorCol2++;
            if (cursorCol2 >= boardCols) {
                selectCell(0, cursorRow);
            }
        }
        if ((keys & 0x404) != 0) {
            inputCooldown = 2;
            cursorRow--;
            if (cursorRow < 0) {
                selectCell(cursorCol2, boardRows - 1);
            }
        }
        if ((keys & 0x900) != 0) {
            inputCooldown = 2;
            cursorRow++;
            if (cursorRow >= boardRows) {
                selectCell(cursorCol2, 0);
            }
        }
    }

    static boolean processKeyQueue() {
        for (int i = 0; i < keyCount; i++) {
            cellCount = 12;
            repeatKeys = escapeKeys[(keyHead - keyCount + i + 32) & 0x1f];
            moveCursor(repeatKeys);
        }
        if (repeatKeys != 0) {
            if ((inputFlags & repeatKeys) == 0) {
                repeatKeys = 0;
            } else {
                cellCount--;
                if (cellCount == 0) {
                    cellCount = 2;
                    moveCursor(repeatKeys);
                }
            }
        }
        keyHead = 0;
        keyCount = 0;
        return false;
    }

    static void tickSplash() {
        stateTimer++;
        if (stateTimer == 10) {
            resetStack();
            setState(2);
            openMenu(keyMapA);
        }
    }

    static void tickReturn() {
        stateTimer++;
        if (stateTimer == 10) {
            currentState = blinkTimer;
            advanceState();
        }
    }

    static void animateShuffle() {
        stateTimer++;
        if (stateTimer == 1) {
            for (int i = 0; i < 56; i++) {
                switch (randomInt(4)) {
                    case 0:
                        altSavedX[i] = -boardX - 28;
                        altSavedY[i] += 32 - randomInt(64);
                        break;

                    case 1:
                        altSavedX[i] = 268;
                        altSavedY[i] += 32 - randomInt(64);
                        break;

                    case 2:
                        altSavedY[i] = -boardY - 28;
                        altSavedX[i] += 32 - randomInt(64);
                        break;

                    case 3:
                        altSavedY[i] = 348;
                        altSavedX[i] += 32 - randomInt(64);
                        break;

                    default:
                        break;
                }
            }

        }
        if (stateTimer == 10) {
            int[] savedXCopy = new int[56];
            int[] savedYCopy = new int[56];
            for (int i = 0; i < 56; i++) {
                savedXCopy[i] = savedX[i];
                savedYCopy[i] = savedY[i];
            }

            int[] typesCopy = new int[56];
            System.arraycopy(cellTypes, 0, typesCopy, 0, 56);

            // regenerate until the kept special cells form no match
            boolean settled;
            do {
                settled = true;
                generateBoard();
                currentState = 17;
                stateTimer = 10;
                int row = 0;
                int rowStart = 0;
                while (row < boardRows) {
                    int col = 0;
                    int cell = rowStart;
                    while (col < boardCols) {
                        if (typesCopy[cell] >= 6) {
                            cellTypes[cell] = typesCopy[cell];
                            if (hasMatchAt(col, row)) {
                                settled = false;
                            }
                        }
                        col++;
                        cell++;
                    }
                    row++;
                    rowStart += 8;
                }
            } while (!settled);
            drawBoard();
            for (int i = 0; i < 56; i++) {
                savedX[i] = savedXCopy[i];
                savedY[i] = savedYCopy[i];
            }

        }
        if (stateTimer == 20) {
            stateTimer = 0;
            currentState = 0;
        }
        settleCells(2);
    }

    static void animateSwapBack() {
        if (stateTimer == 0) {
            int col = cursorX % 8;
            int row = cursorX / 8;
            altSavedX[firstPick] = cellOffsetX[col];
            altSavedY[firstPick] = rowOffsets[row];
            col = firstPick % 8;
            row = firstPick / 8;
            altSavedX[cursorX] = cellOffsetX[col];
            altSavedY[cursorX] = rowOffsets[row];
            playSound(14);
        }
        if (stateTimer == 5) {
            int col = cursorX % 8;
            int row = cursorX / 8;
            altSavedX[cursorX] = cellOffsetX[col];
            altSavedY[cursorX] = rowOffsets[row];
            col = firstPick % 8;
            row = firstPick / 8;
            altSavedX[firstPick] = cellOffsetX[col];
            altSavedY[firstPick] = rowOffsets[row];
        }
        if (stateTimer > 10) {
            keyHead = 0;
            keyCount = 0;
            currentState = 0;
            stateTimer = 0;
        }
        settleCells(2);
        stateTimer++;
    }

    static void animateSwap() {
        if (stateTimer == 0) {
            int col = cursorX % 8;
            int row = cursorX / 8;
            altSavedX[firstPick] = cellOffsetX[col];
            altSavedY[firstPick] = rowOffsets[row];
            col = firstPick % 8;
            row = firstPick / 8;
            altSavedX[cursorX] = cellOffsetX[col];
            altSavedY[cursorX] = rowOffsets[row];
            playSound(28);
        }
        if (stateTimer == 5) {
            if ((glassesStyle & 0x80) != 0) {
                highlightType = cellTypes[cursorX] & 0xff;
                nailColor = (glassesStyle & 0xff) - 128;
                cellTypes[firstPick] = nailColor;
            } else {
                highlightType = glassesStyle & 0xff;
                nailColor = (cellTypes[cursorX] & 0xff) - 128;
                cellTypes[cursorX] = nailColor;
            }
        }
        if (stateTimer == 15) {
            altSavedX[firstPick] = cellOffsetX[firstPick % 8];
            savedX[firstPick] = altSavedX[firstPick];
            altSavedY[firstPick] = cellOffsetX[firstPick / 8];
            savedY[firstPick] = altSavedY[firstPick];
            altSavedX[cursorX] = cellOffsetX[cursorX % 8];
            savedX[cursorX] = altSavedX[cursorX];
            altSavedY[cursorX] = cellOffsetX[cursorX / 8];
            savedY[cursorX] = altSavedY[cursorX];
            // recolor every cell of the old type to the new one
            for (int i = 0; i < 56; i++) {
                if ((cellTypes[i] & 0xff) == highlightType) {
                    cellTypes[i] = nailColor + (cellTypes[i] & 0xffffff00);
                    bonusUsed[highlightType]--;
                    bonusUsed[nailColor]++;
                }
            }
            swapStep = 0;
            stateTimer = 1;
            currentState = 4;
        }
        settleCells(2);
        stateTimer++;
    }

    static void openPopup(int cell) {
        addSprite(new SpriteEffect(1, new int[] { 2 }, bombFrames, boardX + altSavedX[cell] + 18 / 2,
                boardY + altSavedY[cell] + 18 / 2, null));
        stateTimer = 0;
        currentState = 1;
    }

    static void stepPlaying() {
        firstPick = -1;
        if (levelComplete) {
            stateTimer = 0;
            hintTimer = 0;
            setScreen(6);
            return;
        }
        if (levelNumber == 8 && bestTierIndex == scoreLevels.length - 2 && (unlockFlags & 1) == 0) {
            unlockFlags |= 1;
            enterScreenLocked(1);
            setColors(-2389082, -4037499);
            setTitle(getString(141));
            labelDirty = true;
            pendingWait = 1000;
            measureContent();
            return;
        }
        boolean flag = (inputFlags & 1) != 0;
        if (active != flag) {
            active = flag;
            for (int i = 0; i < 56; i++) {
                cellMarks[i] = -1;
            }
        }
        if (active) {
            keyHead = 0;
            keyCount = 0;
            clearSprites();
            return;
        }
        if (processKeyQueue()) {
            return;
        }
        if ((inputFlags2 & 0x4020) != 0 && inputCooldown == 0) {
            int cell = cursorCol2 + cursorRow * 8;
            flagD = 0;
            glassesStyle = cellTypes[cell];
            firstPick = cell;
            cellMarks[cell] = -1;
            if (glassesStyle == 21) {
                matchBonus = animSeq[(frameCounter - 1) / 4 % animFrames];
                cellTypes[cell] = matchBonus;
                moveCount++;
                setScreen(13);
                drawCount++;
                stateTimer = 0;
                clearSprites();
                playSound(17);
                return;
            }
            if (glassesStyle != 26 && glassesStyle != 25) {
                playSound(27);
            }
            if (isMovable(glassesStyle) & glassesStyle != 25) {
                openPopup(cell);
                return;
            }
        }
        if (!boardDirty) {
            settleBoard();
        }
        if (boardDirty && hintCount == 0 && !levelComplete) {
            setScreen(17);
            stateTimer = 0;
            enterScreenLocked(3);
            setColors(-2389082, -4037499);
            setTitle(getString(67));
            measureContent();
            setHoldTicks(28);
            return;
        }
        stateTimer++;
        if (stateTimer > 150) {
            stateTimer = 0;
            if (boardDirty && hintCount > 0) {
                int startCell = randomInt(56);
                for (int i = 0; i < 56; i++) {
                    int cell = (startCell + i) % 56;
                    int startDir = randomInt(4);
                    for (int j = 0; j < 4; j++) {
                        int dir = (startDir + j) % 4;
                        if ((garmentIds[cell] & 1 << dir) != 0) {
                            hintTimer = 16;
                            horizontal = true;
                            switch (dir + 1) {
                                case 1:
                                    fromCell = cell - 1;
                                    swapTo = cell;
                                    break;

                                case 2:
                                    fromCell = cell;
                                    swapTo = cell + 1;
                                    break;

                                case 3:
                                    fromCell = cell - 8;
                                    swapTo = cell;
                                    horizontal = false;
                                    break;

                                case 4:
                                    fromCell = cell;
                                    swapTo = cell + 8;
                                    horizontal = false;
                                    break;

                                default:
                                    break;
                            }
                            // end both loops after the first hint found
                            j = 4;
                            i = 56;
                            int cursorCell = cursorCol2 + cursorRow * 8;
                            if (fromCell != cursorCell && swapTo != cursorCell) {
                                playSound(30);
                            } else {
                                hintTimer = 0;
                            }
                        }
                    }
                }
            }
        }
        settleCells(2);
        if (autoSolve) {
            idleCounter = 0;
            if (levelNumber == 9) {
                setScreen(2);
                stateTimer = 2;
                levelComplete = true;
            } else if (levelNumber == 8) {
                if (bestTierIndex < scoreLevels.length - 2) {
                    bestScoreTier = scoreLevels[bestTierIndex + 1];
                    bestLevel = bestScoreTier;
                    barTarget = bestScoreTier * 1000 / scoreLevels[bestTierIndex + 1];
                    while (bestScoreTier >= scoreLevels[bestTierIndex + 1]) {
                        bestTierIndex++;
                    }
                    enterScreenLocked(3);
                    setColors(-2389082, -4037499);
                    String s;
                    if (bestTierIndex == scoreLevels.length - 2) {
                        s = getString(96);
                    } else {
                        s = getString(94) + "\n" + getString(95) + scoreLevels[bestTierIndex + 1];
                    }
                    setTitle(s);
                    measureContent();
                    labelDirty = true;
                    setHoldTicks(28);
                    barTarget = bestScoreTier * 1000 / scoreLevels[bestTierIndex + 1];
                }
            } else {
                bonusLevel2 = true;
                levelComplete = true;
                barValue2 = 1000;
                barTarget = 1000;
                for (int i = 0; i < 5; i++) {
                    barLit[i] = 1;
                }
            }
        }
    }

    static void stepMove() {
        keyHead = 0;
        keyCount = 0;
        if (!boardDirty) {
            settleBoard();
        }
        settleCells(2);
        if ((inputFlags2 & 0x4020) != 0) {
            int cell = cursorCol2 + cursorRow * 8;
            altSavedX[cell] = cellOffsetX[cursorCol2];
            altSavedY[cell] = rowOffsets[cursorRow];
            stateTimer = 0;
            currentState = 0;
            return;
        }
        stateTimer++;
        if (stateTimer == 20) {
            stateTimer = 0;
            int cell = cursorCol2 + cursorRow * 8;
            addSprite(new SpriteEffect(1, new int[] { 2 }, bombFrames, boardX
                    + altSavedX[cell] + 18 / 2, boardY + altSavedY[cell]
                    + 18 / 2, null));
        }
        actionType = 0;
        if ((inputFlags2 & 0x1010) != 0 && cursorCol2 > 0) {
            actionType = 1;
        } else if ((inputFlags2 & 0x2040) != 0 && cursorCol2 < boardCols - 1) {
            actionType = 2;
        } else if ((inputFlags2 & 0x404) != 0 && cursorRow > 0) {
            actionType = 3;
        } else if ((inputFlags2 & 0x900) != 0 && cursorRow < boardRows - 1) {
            actionType = 4;
        }
        if (actionType != 0) {
            int cell = cursorCol2 + cursorRow * 8;
            altSavedX[cell] = cellOffsetX[cursorCol2];
            altSavedY[cell] = rowOffsets[cursorRow];
            cursorX = firstPick;
            switch (actionType) {
                case 1:
                    if (cursorCol2 > 0) {
                        cursorX--;
                    }
                    break;

                case 2:
                    if (cursorCol2 < boardCols - 1) {
                        cursorX++;
                    }
                    break;

                case 3:
                    if (cursorRow > 0) {
                        cursorX -= 8;
                    }
                    break;

                case 4:
                    if (cursorRow < boardRows - 1) {
                        cursorX += 8;
                    }
                    break;

                default:
                    break;
            }
            if (cellTypes[cursorX] == 26) {
                return;
            }
            boolean flag = false;
            if ((glassesStyle & 0x80) != 0 && cellTypes[cursorX] < 6
                    && cellTypes[cursorX] != glassesStyle - 128) {
                flag = true;
            }
            if ((cellTypes[cursorX] & 0x80) != 0 && glassesStyle < 6
                    && glassesStyle != cellTypes[cursorX] - 128) {
                flag = true;
            }
            if (flag) {
                stateTimer = 0;
                currentState = 14;
                highlightType = -1;
                nailColor = -1;
                errors++;
                moveCount++;
                clearSprites();
                boardReady2 = true;
            } else {
                for (int i = 0; i < 56; i++) {
                    boardBackup[i] = cellTypes[i];
                }

                boolean matched = false;
                if (moveCell(actionType, cursorCol2, cursorRow, false)) {
                    matched = checkMatchAt(cursorCol2, cursorRow);
                    if (!matched) {
                        int col = cursorCol2;
                        int row = cursorRow;
                        switch (actionType) {
                            case 1:
                                col--;
                                break;

                            case 2:
                                col++;
                                break;

                            case 3:
                                row--;
                                break;

                            case 4:
                                row++;
                                break;

                            default:
                                break;
                        }
                        matched = checkMatchAt(col, row);
                    }
                }
                for (int i = 0; i < 56; i++) {
                    cellTypes[i] = boardBackup[i];
                }

                if (matched) {
                    savedX[cell] = altSavedX[cell];
                    savedY[cell] = altSavedY[cell];
                    moveCell(actionType, cursorCol2, cursorRow, true);
                    swapStep = 0;
                    stateTimer = 1;
                    currentState = 4;
                    moveCount++;
                    clearSprites();
                    boardReady2 = false;
                } else {
                    stateTimer = 0;
                    currentState = 10;
                }
            }
        }
    }
}
