package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static final int[] MENU_OFFSETS = {74, 58, 36, 20, 9};
    static int[] slotValues = new int[8];
    static final int[] GRADIENT_PURPLE = {6167730, 11430655, 6167730};
    static final int[] GRADIENT_TEAL = {4049562, 10740421, 4049562};
    static final int[] MARKER_COLORS = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] BUTTON_X = {66, 120, 174, 66, 120, 174};
    static final int[] BUTTON_Y = {105, 115, 105, 163, 173, 163};
    static int highlightIndex = -1;
    static boolean paused = false;
    static Image offscreenImage;
    static Graphics offscreen;
    static int menuCursor;
    static int menuScroll;
    static int[] mainMenu = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] optionsMenu = {3, 12, 15, 14, 13, 56, 57};
    static int[] modeMenu = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] difficultyMenu = {5, 21, 23, 25, 56, 57};
    static int[] pauseMenu = {63, 358, 29, 0, 7, 56, 57};
    static int[] helpMenu = {42, 43, 44, 56, 57};
    static int[] aboutMenu = {45, 46, 47, 56, 57};
    static int[] currentMenu;
    static int currentMenuLength;
    static int[] menuIdStack = new int[8];
    static int[][] menuItemStack = new int[8][];
    static int[] menuCursorStack = new int[8];
    static Image logoImage;
    static int awardFlags = 0;
    static int tileAwardFlags = 0;
    static int pendingAwards = 0;
    static int pendingTileAwards = 0;
    static int pendingScoreAwards = 0;
    static byte levelProgress = 0;
    static byte[] saveBuffer = new byte[12];
    static int totalScore = 0;
    static boolean challengeMode;
    static byte rewardLevel;
    static int rewardCount;
    static int savedLevel;
    static int savedScore;
    static int pendingUnlock;
    static boolean recordsChanged;
    static int boardCols = 8;
    static int boardRows = 7;
    // tileState: 25 = covered, 26 = bonus item, 0x8000 flag = matched
    static int[] tileState = new int[56];
    /**
     * All tile arrays are laid out 8 columns by 7 rows and indexed col + row * 8 whatever the
     * board size. The active board uses the first boardCols columns and boardRows rows.
     */
    static int[] tileFace = new int[56];
    static int[] tileItem = new int[56];
    static byte[] tileVisible = new byte[56];
    static int[] tileAnim = new int[56];
    static int[] tileDepth = new int[56];
    static int[] tileX = new int[56];
    static int[] tileY = new int[56];
    static int[] tileHomeX = new int[56];
    static int[] tileHomeY = new int[56];
    static int cursorCol;
    static int cursorRow;
    static int boardX;
    static int boardY;
    static int faceKinds = 6;
    static int menuTimer;
    static int menuFrame;
    static int stateTimer;
    static int introTimer;
    static int introStep = 0;
    static int gameMode;
    static int modeCursor;
    static int firstPick;
    static int secondPick;
    static int hintTimer;
    static int levelIndex;
    static int score;
    static int comboBonus;
    static int lastScore;
    static int dialogTimer;
    static boolean boardCleared;
    static int tickCounter;
    static int timeSeconds;
    static int startClock;
    static int[] faceOrder = new int[6];
    static byte fortuneFirst = -1;
    static byte fortuneSecond = -1;
    static byte fortuneThird = -1;
    static int[] faceMatches = new int[6];
    static int statPlayed;
    static int statCleared;
    static int statStreak;
    static int statBest;
    static int[] faceTotals = new int[6];
    static int clock = 0;
    static int bestScore = 0;
    static int[] faceRanking = new int[6];
    static int resultIconY;
    static int resultStatsY;
    static int rankedCount;
    static int bestAccuracy = 0;
    static int tilesLeft;
    static int tilesRemoved;
    static int bestTime = -1;
    static int attempts;
    static GameSprite pictureSprite;
    static int dialogMode;
    static boolean dialogDismissable;
    static String statusText;
    static boolean tilesOnBoard;
    static int keysPressed;
    static int needsBlit;
    static int needsRender;
    static GameSprite font;
    static GameSprite[] sprites;
    static boolean skipLevel;
    static int matchStreak;

    static void flipTileDown(int tile) {
        // A bonus tile whose item is outside 0..4 is left as it is. One in range is reset to face
        // 0 before the effect.
        if (tileState[tile] == 26) {
            if (tileItem[tile] < 0 || tileItem[tile] >= 5) {
                return;
            }
            tileState[tile] = 0;
        }
        // The low byte keeps the face even after the 0x8000 matched flag is set. A covered tile
        // gives 25 and spawns no effect.
        int face = tileState[tile] & 0xff;
        if (face < 6) {
            int x = boardX + tileX[tile] + 14;
            int y = boardY + tileY[tile] + 14;
            addEffect(new Effect(1, new int[]{0}, sprites[31 + face], x, y, null));
        }
        tileState[tile] = 25;
    }

    static void sparkleTile(int tile) {
        if (tileState[tile] == 26) {
            return;
        }
        int x = boardX + tileX[tile];
        int y = boardY + tileY[tile];
        // Bonus tiles get no sparkle, and the effect starts after a delay of 10.
        Effect effect = new Effect(1, new int[]{2}, sprites[27], x, y, null);
        effect.setDelay(10);
        addEffect(effect);
    }

    static void updateLevelEnd() {
        stateTimer++;
        if (stateTimer == 1) {
            firstPick = -1;
        }
        if (stateTimer == 1) {
            playSound(1);
        }
        // The best score is kept and saved once, on the first tick, and only for mode 1 outside
        // challenge mode.
        if (stateTimer == 1 && gameMode == 1 && !challengeMode) {
            if (score > bestScore) {
                bestScore = score;
            }
            saveSettings(true);
        }
        // The first tick only does setup, and the flip wave starts at tick 2.
        if (stateTimer < 2) {
            return;
        }
        if (stateTimer < 100) {
            // flip tiles from both ends of the board towards the middle
            int step = stateTimer - 2;
            int col = step % boardCols;
            int row = step / boardCols;
            int front = col + row * 8;
            // back mirrors front through the board centre, so front walks from the top-left and
            // back from the bottom-right of the active area. On a 6 by 6 board step 0 gives tiles
            // 0 and 45, and step 18 gives front 24 and back 21, so flipping stops after steps 0 to
            // 17.
            int back = boardCols - col - 1 + (boardRows - row - 1) * 8;
            // When both ends meet on one tile it is flipped twice. The second call finds it
            // already covered (25) and adds no effect.
            if (front <= back) {
                flipTileDown(front);
                flipTileDown(back);
                sparkleTile(front);
                sparkleTile(back);
            }
            // Tiles vanish 18 ticks behind the flip wave, so each pair is seen face down before it
            // disappears.
            int hideStep = stateTimer - 2 - 18;
            if (hideStep >= 0) {
                int hideCol = hideStep % boardCols;
                int hideRow = hideStep / boardCols;
                int hideFront = hideCol + hideRow * 8;
                int hideBack = boardCols - hideCol - 1 + (boardRows - hideRow - 1) * 8;
                // Once the hide wave crosses the middle every tile is gone. Jumping to 195 skips
                // the idle ticks up to 100, and the dialog then comes at 201, six ticks later.
                if (hideBack < hideFront) {
                    stateTimer = 195;
                    return;
                }
                tileVisible[hideFront] = 0;
                tileVisible[hideBack] = 0;
                tileAnim[hideFront] = -1;
                tileAnim[hideBack] = -1;
            }
        } else if (stateTimer == 201) {
            if (boardCleared) {
                int textId = 324 + random(5);
                if (challengeMode) {
                    switch (gameMode) {
                        case 0:
                            textId = 74;
                            break;
                        case 1:
                            textId = 78;
                            break;
                        case 2:
                            textId = 80;
                            break;
                        case 3:
                            textId = 82;
                            break;
                        case 5:
                            textId = 76;
                            break;
                        default:
                            break;
                    }
                }
                openDialog(1);
                setDialogText(text(textId + random(2)));
                setDialogTitle(text(69));
                if (random(2) == 0) {
                    dialogMode = 1;
                } else {
                    dialogMode = 2;
                    dialogDismissable = false;
                }
                setDialogColors(-2389082, -4037499);
                showDialog();
            }
        } else if (stateTimer == 202) {
            needsBlit = -1;
            needsRender = -1;
            stateTimer = 0;
            finishRound();
        }
    }

    static void updateGameOver() {
        stateTimer++;
        if (stateTimer == 1) {
            if (gameMode == 0) {
                // At time-up in mode 0, every tile holding an item 0..4 becomes a bonus tile.
                // Other modes go straight to the dialog at tick 30.
                for (int tile = 0; tile < 56; tile++) {
                    if (tileItem[tile] != -1 && tileItem[tile] < 5) {
                        tileState[tile] = 26;
                        int x = 28 * (tile % 8);
                        int y = 28 * (tile / 8);
                        spawnBurst(x, y, 200);
                        int screenX = x + boardX;
                        int screenY = y + boardY;
                        addEffect(new Effect(1, new int[]{0}, sprites[27], screenX, screenY, null));
                    }
                }
                refreshBoard();
            } else {
                stateTimer = 30;
            }
        }
        if (stateTimer == 4) {
            for (int tile = 0; tile < 56; tile++) {
                if (tileItem[tile] != -1 && tileItem[tile] < 5) {
                    int item = tileItem[tile];
                    int x = 28 * (tile % 8);
                    int y = 28 * (tile / 8);
                    int centerX = x + (boardX + 14);
                    int centerY = y + (boardY + 14);
                    // The delayed item effects are queued at tick 4, after the bursts from tick 1.
                    addDelayedEffect(new Effect(5, new int[]{centerX, centerY, item, 100, 0}, sprites[25], centerX, centerY, null), 90);
                }
            }
        }
        if (stateTimer == 30) {
            openDialog(1);
            setDialogTitle(text(68));
            setDialogText(text((gameMode == 0 ? 72 : 70) + random(2)));
            dialogMode = 0;
            setDialogColors(-2389082, -4037499);
            showDialog();
        }
        if (stateTimer == 35) {
            saveSettings(true);
            if (challengeMode) {
                nextChallengeStage();
            } else {
                releaseLevel();
                setScreen(2);
                setMenu(mainMenu);
            }
        }
        advanceFade(2);
    }

    static void leaveResults() {
        if (challengeMode) {
            stopMusic();
            nextChallengeStage();
        } else {
            releaseGame();
            setScreen(2);
        }
    }

    static void finishRound() {
        setState(8);
        if (challengeMode) {
            totalScore += score;
            updateChallenge();
            recordsChanged = checkRecords();
        }
        // The score award needs 20000 points in mode 1 outside challenge mode. It is queued only
        // while bit 4 is absent from awardFlags.
        if (gameMode == 1 && score >= 20000 && !challengeMode && (awardFlags & 4) == 0) {
            pendingScoreAwards |= 4;
        }
        for (int face = 0; face < 6; face++) {
            int bit = 1 << face;
            if (faceTotals[face] >= 5000 && (tileAwardFlags & bit) == 0) {
                pendingTileAwards |= bit;
            }
        }
        // Tile award bits are marked earned as soon as they become pending, so a face is never
        // queued twice.
        tileAwardFlags |= pendingTileAwards;
        saveSettings(true);
    }

    static void updateResults() {
        stateTimer++;
        needsBlit = -1;
        if (challengeMode && stateTimer == 1 && rewardCount > 0) {
            playSound(3);
        }
        // Keys are ignored for the first 10 ticks, so the results stay up briefly.
        if (stateTimer >= 10 && keysPressed != 0) {
            stopMusic();
            commitAwards();
            // With no award or unlock pending, the results screen leaves directly. Otherwise the
            // award screen (state 21) runs first.
            if (pendingAwards == 0 && pendingTileAwards == 0 && pendingScoreAwards == 0 && pendingUnlock == -1) {
                leaveResults();
            } else {
                needsBlit = -1;
                needsRender = -1;
                stateTimer = 0;
                prepareAwards();
                setState(21);
            }
        }
    }

    static void paintResults(Graphics graphics) {
        // The offscreen page is composed only when needsRender is set. needsBlit on its own just
        // copies it.
        if (needsRender != 0) {
            needsRender = 0;
            if (rewardCount > 0) {
                resultIconY = 242;
                resultStatsY = 157;
            } else {
                resultIconY = 242;
                resultStatsY = 157;
            }
            for (int face = 0; face < 6; face++) {
                faceRanking[face] = face;
            }
            // sort faces by match count, highest first
            int sorted;
            do {
                sorted = 1;
                for (int k = 0; k < 5; k++) {
                    // Swapping only when a face has strictly fewer matches keeps tied faces in
                    // face order.
                    if (faceMatches[faceRanking[k]] < faceMatches[faceRanking[k + 1]]) {
                        sorted = 0;
                        int swap = faceRanking[k];
                        faceRanking[k] = faceRanking[k + 1];
                        faceRanking[k + 1] = swap;
                    }
                }
            } while (sorted == 0);
            rankedCount = 6;
            // Faces with no matches are dropped from the end of the ranking, so only matched faces
            // get an icon.
            while (rankedCount > 0 && faceMatches[faceRanking[rankedCount - 1]] == 0) {
                rankedCount--;
            }
            drawBackground(-1, false);
            drawHeader(offscreen, text(100));
            font.setPalette(12);
            for (int k = 0; k < rankedCount; k++) {
                // Icons are spread evenly over the 240-pixel width. With 3 ranked faces they sit
                // at x 60, 120 and 180.
                int x = (k + 1) * 240 / (rankedCount + 1);
                int count = faceMatches[faceRanking[k]];
                font.drawString(offscreen, Integer.toString(count), x, resultIconY + 14 + 2, 17);
            }
            drawStat(resultStatsY + 0, 117, Integer.toString(statPlayed));
            drawStat(resultStatsY + 17, 120, Integer.toString(statCleared));
            drawStat(resultStatsY + 34, 102, statStreak < 2 ? "-" : Integer.toString(statStreak));
            drawStat(resultStatsY + 51, 103, statBest < 1 ? "-" : Integer.toString(statBest));
            if (challengeMode) {
                if (gameMode != 4) {
                    drawStat(70, 118, Integer.toString(score));
                }
                if (rewardCount > 0) {
                    drawStat(87, 98, Integer.toString(rewardCount));
                    sprites[10].setPalette(3 - rewardLevel);
                    sprites[10].drawFrame(offscreen, 1, 120, 121, 0, 0, 0);
                } else {
                    font.drawString(offscreen, text(99), 120, 104, 17);
                }
                font.drawString(offscreen, text(119), 22, 138, 20);
                font.setPalette(10);
                font.drawString(offscreen, Integer.toString(totalScore), 218, 138, 24);
            } else {
                drawStat(70, 118, Integer.toString(score));
                drawStat(87, 88, Integer.toString(bestScore));
            }
            font.setPalette(5);
            font.drawString(offscreen, text(84), 120, 299, 3);
        }
        // Face icons are drawn onto the screen after each blit, not into the offscreen image.
        if (needsBlit != 0) {
            needsBlit = 0;
            graphics.drawImage(offscreenImage, 0, 0, 0);
            for (int k = 0; k < rankedCount; k++) {
                int x = (k + 1) * 240 / (rankedCount + 1);
                drawFaceIcon(graphics, faceRanking[k], x, resultIconY, true);
            }
        }
    }

    static void updateFortune() {
        stateTimer++;
        needsBlit = -1;
        // As on the results screen, keys are ignored for the first 10 ticks.
        if (stateTimer >= 10 && keysPressed != 0) {
            releaseGame();
            setScreen(2);
        }
    }

    static void paintFortune(Graphics graphics) {
        if (needsRender != 0) {
            needsRender = 0;
            drawBackground(-1, false);
            drawHeader(offscreen, text(191));
            String first = text(238 + fortuneFirst);
            String second = text(268 + fortuneSecond);
            String third = text(298 + fortuneThird);
            font.setPalette(12);
            font.setLineGap(0);
            // measure the three wrapped texts to center them vertically
            font.wrap(first, 212, 320);
            int firstHeight = (GameSprite.lineHeights[0] - 1) * 0 + GameSprite.lineHeights[0] * (font.lineCounts[0] & 0xff);
            font.wrap(second, 212, 320);
            int secondHeight = (GameSprite.lineHeights[0] - 1) * 0 + GameSprite.lineHeights[0] * (font.lineCounts[0] & 0xff);
            font.wrap(third, 212, 320);
            int thirdHeight = (GameSprite.lineHeights[0] - 1) * 0 + GameSprite.lineHeights[0] * (font.lineCounts[0] & 0xff);
            // The three blocks are stacked with 8-pixel gaps, and the whole column is centred on y
            // 170. Heights 30, 45 and 15 give a top of 117, with the second block at 155 and the
            // third at 208.
            int top = 170 - (firstHeight + secondHeight + thirdHeight) / 2 - 8;
            short[] firstLines = font.wrap(first, 212, 320);
            font.drawWrapped(offscreen, first, firstLines, 120, top, 0, -1, 17);
            short[] secondLines = font.wrap(second, 212, 320);
            font.drawWrapped(offscreen, second, secondLines, 120, top + firstHeight + 8, 0, -1, 17);
            short[] thirdLines = font.wrap(third, 212, 320);
            font.drawWrapped(offscreen, third, thirdLines, 120, top + firstHeight + secondHeight + 16, 0, -1, 17);
            font.setPalette(5);
            font.drawString(offscreen, text(84), 120, 299, 3);
        }
        if (needsBlit != 0) {
            needsBlit = 0;
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
    }

    static void paintPlay(Graphics graphics) {
        renderBoard();
        if (boardCleared) {
            font.setPalette(5);
            font.drawString(offscreen, text(84), 120, 299, 3);
        }
        graphics.drawImage(offscreenImage, 0, 0, 0);
        // Picked faces are drawn directly on the screen over the blitted board. tileState holds
        // the face only from tick 2 of the reveal; before that the covered value 25 is passed.
        if (firstPick != -1) {
            drawFaceIcon(graphics, tileState[firstPick], boardX + tileX[firstPick] + 14, boardY + tileY[firstPick] + 14, false);
        }
        if (secondPick != -1) {
            drawFaceIcon(graphics, tileState[secondPick], boardX + tileX[secondPick] + 14, boardY + tileY[secondPick] + 14, false);
        }
        if (tilesLeft == 0) {
            tilesOnBoard = false;
        } else {
            tilesOnBoard = true;
        }
        drawEffects(graphics);
        needsRender = 0;
    }

    static void updatePlay() {
        // timeSeconds reaching 0 opened the time-up dialog on an earlier update, and the stage
        // ends on the next one.
        if (challengeMode && timeSeconds == 0) {
            needsBlit = -1;
            needsRender = -1;
            recordsChanged = true;
            nextChallengeStage();
            return;
        }
        if (!boardCleared) {
            tickCounter++;
            // one second passes every 12 ticks
            if (tickCounter >= 12) {
                tickCounter = 0;
                clock++;
                if (challengeMode) {
                    timeSeconds--;
                    if (timeSeconds == 0) {
                        openDialog(1);
                        setDialogTitle(text(68));
                        setDialogText(text(70 + random(2)));
                        dialogMode = 0;
                        setDialogColors(-2389082, -4037499);
                        showDialog();
                        playSound(8);
                        return;
                    }
                } else {
                    timeSeconds++;
                }
            }
            stateTimer++;
            pollKeys();
            if ((keysPressed & 0x4020) != 0) {
                if (firstPick == -1 || secondPick == -1) {
                    int tile = cursorCol + cursorRow * 8;
                    // Only covered tiles that are not already picked can be chosen. Matched tiles
                    // carry the 0x8000 flag and never equal 25.
                    if (tileState[tile] == 25 && tile != firstPick && tile != secondPick) {
                        playSound(27);
                        // Picking restarts the reveal sequence. Faces show at tick 2, the pair is
                        // compared at tick 6, and a mismatch is covered again at tick 10.
                        stateTimer = 0;
                        addEffect(new Effect(1, new int[]{4}, sprites[27], boardX + tileX[tile], boardY + tileY[tile], null));
                        if (firstPick == -1) {
                            firstPick = tile;
                        } else {
                            secondPick = tile;
                        }
                        if (firstPick == secondPick) {
                            firstPick = -1;
                            secondPick = -1;
                        }
                    }
                }
                if (firstPick != -1 && secondPick != -1) {
                    attempts++;
                }
            }
            if (skipLevel) {
                matchStreak = 0;
                stateTimer = 10;
                // Skipping forces the finished state: no tiles left and one attempt per pair, so
                // accuracy shows 100%. Setting stateTimer to 10 lets the check below mark the
                // board cleared in this same update.
                tilesLeft = 0;
                tilesRemoved = boardCols * boardRows;
                attempts = boardCols * boardRows / 2;
            }
        } else {
            stateTimer++;
        }
        if (stateTimer == 2) {
            if (firstPick != -1) {
                tileState[firstPick] = tileFace[firstPick];
            }
            if (secondPick != -1) {
                tileState[secondPick] = tileFace[secondPick];
            }
        }
        if (stateTimer == 6 && firstPick != -1 && secondPick != -1) {
            if (tileFace[firstPick] == tileFace[secondPick]) {
                playSound(9);
                addEffect(new Effect(1, new int[]{0}, sprites[31 + tileFace[firstPick]], boardX + tileX[firstPick] + 14, boardY + tileY[firstPick] + 14, null));
                addEffect(new Effect(1, new int[]{0}, sprites[31 + tileFace[secondPick]], boardX + tileX[secondPick] + 14, boardY + tileY[secondPick] + 14, null));
                tileState[firstPick] |= 0x8000;
                tileState[secondPick] |= 0x8000;
                // Matched tiles are drawn straight into the offscreen image, so they stay visible
                // on later frames.
                sprites[27].drawFrame(offscreen, 11, boardX + tileX[firstPick], boardY + tileY[firstPick], 0, 0, 0);
                sprites[27].drawFrame(offscreen, 11, boardX + tileX[secondPick], boardY + tileY[secondPick], 0, 0, 0);
                if (pictureSprite != null) {
                    // uncover the picture piece under each matched tile
                    int firstPiece = firstPick % 8 + firstPick / 8 * boardCols;
                    pictureSprite.drawTile(offscreen, firstPiece, boardX + tileX[firstPick], boardY + tileY[firstPick], 0);
                    int secondPiece = secondPick % 8 + secondPick / 8 * boardCols;
                    pictureSprite.drawTile(offscreen, secondPiece, boardX + tileX[secondPick], boardY + tileY[secondPick], 0);
                }
                tilesLeft -= 2;
                tilesRemoved += 2;
                firstPick = -1;
                secondPick = -1;
            } else {
                playSound(14);
            }
        }
        if (stateTimer == 10) {
            if (tilesLeft == 0) {
                playSound(1);
                boardCleared = true;
                return;
            }
            if (firstPick != -1 && secondPick != -1 && tileFace[firstPick] != tileFace[secondPick]) {
                tileState[firstPick] = 25;
                tileState[secondPick] = 25;
                tileAnim[firstPick] = -1;
                tileAnim[secondPick] = -1;
                firstPick = -1;
                secondPick = -1;
            }
        }
        if (tilesLeft == 0) {
            // The board waits here until a key is pressed. Resetting to 10 works because the next
            // update increments to 11 before this check, so the tick-10 block does not run again.
            if (stateTimer == 11 && keysPressed == 0) {
                stateTimer = 10;
            }
            if (stateTimer == 12) {
                if (challengeMode) {
                    // Each challenge level owns two bits, and this sets the upper one. For
                    // example, levelIndex 2 sets bit 5 (0x20). Levels 0 to 3 fit the byte.
                    levelProgress |= 1 << levelIndex * 2 + 1;
                    // In challenge mode timeSeconds counted down, so the elapsed time is rebuilt
                    // from the seconds clock since setupBoard stored startClock.
                    timeSeconds = clock - startClock;
                } else {
                    // A bestTime of -1 means no time has been recorded yet.
                    if (bestTime == -1 || timeSeconds < bestTime) {
                        bestTime = timeSeconds;
                    }
                    // Finishing in under 120 seconds outside challenge mode queues award bit 8,
                    // unless it is already in awardFlags.
                    if (timeSeconds < 120 && (awardFlags & 8) == 0) {
                        pendingScoreAwards |= 8;
                    }
                }
                if (pictureSprite != null) {
                    pictureSprite = null;
                    System.gc();
                }
                recordsChanged = checkRecords();
                saveSettings(true);
                setState(36);
                stateTimer = 0;
                needsRender = -1;
                needsBlit = -1;
            }
        }
    }

    static void setupBoard() {
        needsRender = -1;
        startClock = clock;
        resetClock(0);
        stateTimer = 0;
        setState(35);
        // Outside challenge mode every board is 6 by 6 with 6 face kinds.
        boardCols = 6;
        boardRows = 6;
        faceKinds = 6;
        firstPick = -1;
        secondPick = -1;
        rewardCount = 0;
        clearEffects();
        if (challengeMode) {
            // Challenge rounds count down from 180 seconds, while other modes count up from 0.
            timeSeconds = 180;
            switch (levelIndex) {
                case 0:
                    boardCols = 4;
                    boardRows = 4;
                    faceKinds = 3;
                    break;
                case 1:
                    boardCols = 4;
                    boardRows = 6;
                    faceKinds = 4;
                    break;
                case 2:
                    boardCols = 6;
                    boardRows = 6;
                    faceKinds = 4;
                    break;
                case 3:
                    boardCols = 6;
                    boardRows = 6;
                    faceKinds = 5;
                    break;
                default:
                    break;
            }
            pictureSprite = null;
            System.gc();
            if (levelIndex <= 3) {
                // Levels 0 to 3 load "/i1", "/i3", "/i5" and "/i7". The previous picture is
                // released above before the next one is loaded.
                openResource(new StringBuffer().append("/i").append(2 * levelIndex + 1).toString(), true);
                pictureSprite = new GameSprite();
                pictureSprite.load(readResource(0, false), 0);
                closeResource();
            }
        } else {
            timeSeconds = 0;
        }
        moveCursor(0, 0);
        tickCounter = 0;
        boardCleared = false;
        attempts = 0;
        int tileCount = boardCols * boardRows;
        tilesLeft = tileCount;
        tilesRemoved = 0;
        // All 56 cells are reset, not just the active ones, so a smaller board keeps nothing from
        // a larger earlier one.
        for (int tile = 0; tile < 56; tile++) {
            tileState[tile] = 25;
            tileFace[tile] = 0;
            tileX[tile] = 28 * (tile % 8);
            tileY[tile] = 28 * (tile / 8);
            tileHomeX[tile] = tileX[tile];
            tileHomeY[tile] = tileY[tile];
        }
        // lay out the faces in pairs, then shuffle them
        for (int k = 0; k < tileCount; k += 2) {
            // Each pair fills two consecutive cells in reading order, and faces cycle through
            // faceOrder. A 4 by 4 board with 3 kinds uses faceOrder entries 0,1,2,0,1,2,0,1 for
            // its 8 pairs, so counts differ. The tile count must be even, and every size set above
            // gives that.
            int face = faceOrder[k / 2 % faceKinds];
            int col = k % boardCols;
            int row = k / boardCols;
            tileFace[col + row * 8] = face;
            int nextCol = (k + 1) % boardCols;
            int nextRow = (k + 1) / boardCols;
            tileFace[nextCol + nextRow * 8] = face;
        }
        // The loop makes 2 * tileCount random swaps, with both ends drawn only from the active
        // columns and rows, so faces never leave the board.
        for (int k = 2 * tileCount; k > 0; k--) {
            int from = random(boardCols) + random(boardRows) * 8;
            int to = random(boardCols) + random(boardRows) * 8;
            int swap = tileFace[from];
            tileFace[from] = tileFace[to];
            tileFace[to] = swap;
        }
        for (int tile = 0; tile < 56; tile++) {
            tileVisible[tile] = 1;
            tileDepth[tile] = 2;
        }
    }

    static void startGame() {
        setupBoard();
        score = 0;
        startIntro();
    }

    static void paintLevelSummary(Graphics graphics) {
        if (needsRender != 0) {
            needsRender = 0;
            int fullPercent = 100;
            int accuracy;
            if (attempts == 0) {
                accuracy = 0;
            } else {
                // Integer maths runs left to right. A 6 by 6 board with 24 attempts gives
                // 36/2*100/24 = 75. A result of 100 means every attempt matched, and zero attempts
                // shows 0.
                accuracy = boardCols * boardRows / 2 * 100 / attempts;
            }
            // The best accuracy is updated here during painting, and only outside challenge mode.
            if (!challengeMode && accuracy > bestAccuracy) {
                bestAccuracy = accuracy;
            }
            int timeRank = 5;
            if (timeSeconds < 90) {
                timeRank = 0;
            } else if (timeSeconds < 120) {
                timeRank = 1;
            } else if (timeSeconds < 150) {
                timeRank = 2;
            } else if (timeSeconds < 180) {
                timeRank = 3;
            } else if (timeSeconds < 240) {
                timeRank = 4;
            }
            drawBackground(-1, false);
            drawHeader(offscreen, text(100));
            font.setPalette(12);
            font.drawString(offscreen, text(199), 22, 125, 20);
            font.drawString(offscreen, new StringBuffer().append(accuracy).append("%").toString(), 218, 125, 24);
            font.drawString(offscreen, text(200), 22, 142, 20);
            font.drawString(offscreen, formatTime(timeSeconds, false), 218, 142, 24);
            if (!challengeMode) {
                // Each time rank 0..5 has two comment texts: id 329+2*rank and the one after it.
                String comment = text(329 + 2 * timeRank + random(2));
                short[] lines = font.wrap(comment, 204, 320);
                font.setLineGap(0);
                font.drawWrapped(offscreen, comment, lines, 120, 193, 0, -1, 17);
            }
            font.setPalette(5);
            font.drawString(offscreen, text(84), 120, 299, 3);
        }
        if (needsBlit != 0) {
            needsBlit = 0;
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
    }
}
