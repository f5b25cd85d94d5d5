package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public static GameMidlet midlet;
    public static Graphics graphics;
    public static int screenState;
    public static int[] flagBits;
    public static byte[] resourceBuffer;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int frameCount;
    public static int tickCount;
    public static int elapsedTime;
    public static Graphics backBuffer;
    public static int animPhase;
    public static boolean needsRedraw;
    public static int stateTimer;
    public static int nextState;
    public static int stage;
    public static int activeCell;
    public static BitmapFont overlaySprite;
    public static BitmapFont effectSprite;
    public static int loadStep = 0;
    public static boolean showHints = true;
    public static boolean musicOn = true;
    public static boolean vibrationOn = true;
    public static boolean hintOn = true;
    int hitCount = 0;
    public static int pauseCount = 0;
    static boolean suspended = false;
    public static boolean paused = false;
    public static byte[] saveData;
    public static boolean soundEnabled;
    public static Image offscreenImage = null;
    static int[] boundsBuffer = new int[4];
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    static int[] hitTimers = new int[50];
    public static int lastKey;
    public static short[] valueTable;
    public static boolean loaded;
    public static Animation cursorAnimation;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int clipMode;
    public static int baseX;
    public static int baseY;
    // one bit per map level whose intro message was already shown
    public static short visitedLevels;
    static short[] stageTitleIds = new short[11];
    static short[] stageHeaderIds = new short[11];
    /**
     * Indexed by stage (10 is the bonus grid) and then by cell.
     */
    static short[][] cellNameIds = new short[11][15];
    static short[][] cellFrameIds = new short[11][15];
    static byte[] stageFlags = new byte[6];
    public static int messageId;
    public static int dropY;
    public static int dropZ;
    public static byte attrA;
    public static byte attrB;
    public static byte attrC;
    public static byte attrD;
    public static boolean clickPending;
    public static boolean exitPending;
    public static int cupSize;
    public static BitmapFont markerSprite;
    public static BitmapFont mainSprite;
    public static Animation mainLayer;
    public static int currentLevel3 = 11;
    public static int levelCount;
    public static boolean inMenu2;
    public static boolean achieved;
    // four neighbour levels per map level, one for each direction
    public static byte[] levelLinks;
    public static BitmapFont backdropSprite;
    public static int gridCount;
    public static int rowCount2;
    public static int gridCapacity;
    public static BitmapFont gridSprite;
    public static int cursorCell;
    public static int lastCell;
    public static boolean gridDirty;
    public static boolean inSelection;
    public static int endSlot;
    public static int firstItem = 0;
    public static int animStep;
    public static int animCounter;
    public static boolean hintActive;
    public static int hintCount;
    public static boolean chainActive;
    public static boolean jumpDone;
    public static boolean bonusDone;
    public static int flashTimer;
    public static boolean resetPending;
    public static int revealIndex;
    public static boolean lastCellHidden;
    public static short[] gridTable;
    public static boolean bonusMode;
    public static int bonusLevel2;
    public static int fadeTimer;

    public static final void updateIntro(int index, int arg) {
        if (arg == 2) {
            updateAllChannels();
            if (achieved) {
                if (consumeEvent(57)) {
                    animStep++;
                } else if (animStep == 19) {
                    mainSprite.selectPalette(0);
                    int unlocked = findFreeSlot() + 1;
                    int[] palette = mainSprite.palettes[0];
                    int[] sourcePalette = mainSprite.palettes[1];
                    // Each level owns a 16-entry block of palette 0. This copies the newly opened
                    // level's block from palette 1, so its colours appear only now. Example:
                    // unlocked 3 gives offset 48, entries 48 to 63.
                    int offset = unlocked << 4;
                    System.arraycopy(sourcePalette, offset, palette, offset, 16);
                    mainSprite.drawFrameAt(backBuffer, 0, 120, 160);
                    backdropSprite.drawFrameAt(backBuffer, 1, 120, 160);
                    drawTitle();
                    mainLayer = playAnimation(mainSprite, 2, 120, 160, unlocked, 0, 2, true);
                    achieved = false;
                    needsRedraw = true;
                }
            } else {
                if (inMenu2) {
                    if (exitPending) {
                        inMenu2 = false;
                        exitPending = false;
                    } else {
                        // Runs on the first update after selection. By then any intro message has
                        // been dismissed, so the level is marked seen and entered. exitPending
                        // cancels entering instead.
                        visitedLevels |= 1 << currentLevel3;
                        switchState(32);
                    }
                    clickPending = false;
                } else if (hasKeyState(65536)) {
                    stopSound();
                    switchState(9);
                }
                int direction = -1;
                if (hasKeyState(1028)) {
                    direction = 0;
                } else if (hasKeyState(4352)) {
                    direction = 1;
                } else if (hasKeyState(8256)) {
                    direction = 2;
                } else if (hasKeyState(2064)) {
                    direction = 3;
                }
                if (direction >= 0) {
                    // Four links per level, stored in direction order. Example: level 3 moving in
                    // direction 2 reads index 14.
                    byte target = levelLinks[(currentLevel3 << 2) + direction];
                    int cleared = findFreeSlot();
                    // A negative link means there is no neighbour in that direction. Moves are
                    // allowed only to cleared levels and the first uncleared one.
                    if (target >= 0 && target <= cleared + 1) {
                        currentLevel3 = target;
                        needsRedraw = true;
                    }
                }
                if (hasKeyState(393248)) {
                    // Levels are 1-based and stage arrays are 0-based. A level count of 11 matches
                    // the 11-entry stage tables.
                    stage = currentLevel3 - 1;
                    activeCell = 0;
                    if ((visitedLevels & 1 << currentLevel3) == 0) {
                        try {
                            DataInputStream in = openResource(34);
                            // Skips a 4-byte header plus one 9-byte record per level (two shorts
                            // and five bytes). Example: level 3 skips 31 bytes. If the read
                            // throws, the fields keep their earlier values and the message is
                            // still pushed.
                            in.skip(4 + 9 * currentLevel3);
                            messageId = in.readShort();
                            dropY = in.readShort();
                            dropZ = in.readByte();
                            attrA = in.readByte();
                            attrB = in.readByte();
                            attrC = in.readByte();
                            attrD = in.readByte();
                        } catch (Exception ex) {
                        }
                        clickPending = true;
                        pushState(20);
                    }
                    inMenu2 = true;
                }
                moveAnimation(mainLayer, currentLevel3);
            }
        } else if (arg == 3) {
            if (needsRedraw) {
                drawBackground();
                BitmapFont font = sprites[0];
                font.setPalette(0);
                short titleId = stageTitleIds[currentLevel3 - 1];
                font.drawText(graphics, getResource(titleId), 120, 280, 3);
                if ((flagBits[index] & 0x80000000) != 0 && !achieved) {
                    drawSoftKeys(graphics, 1846, 1844);
                }
            }
            refreshAll();
            refreshAllGroups();
            if (achieved) {
                advanceAnimation();
            }
        } else if (arg == 0) {
            clearSprites();
            int cleared = findFreeSlot();
            int unlocked = cleared;
            mainSprite = createSprite(248, false);
            mainSprite.directDraw = true;
            mainSprite.cacheEnabled = true;
            backdropSprite = createSprite(54, false);
            backdropSprite.directDraw = true;
            backdropSprite.cacheEnabled = true;
            mainSprite.selectPalette(0);
            if (achieved) {
                unlocked--;
                animStep = 0;
                animCounter = 0;
            } else {
                mainLayer = playAnimation(mainSprite, 2, 120, 160, 0, 0, 2, true);
            }
            int[] palette = mainSprite.palettes[0];
            int[] sourcePalette = mainSprite.palettes[1];
            int offset = 16;
            // Block 0 stays as it is, so copying starts at offset 16. During an achievement,
            // unlocked was lowered by one, so the newest level's block is held back until animStep
            // 19 copies it. Example: cleared 2 with no achievement copies blocks 1 to 3.
            for (int level = 1; level <= unlocked + 1; level++) {
                System.arraycopy(sourcePalette, offset, palette, offset, 16);
                offset += 16;
            }
            animPhase = -1;
            backBuffer.setColor(6732799);
            backBuffer.fillRect(0, 0, 240, 320);
            mainSprite.drawFrameAt(backBuffer, 0, 120, 160);
            backdropSprite.drawFrameAt(backBuffer, 1, 120, 160);
            drawFramedBox(backBuffer, 0, 268, 240, 24);
            // Keeps the marker on a reachable level. After an achievement it always jumps to the
            // level just opened.
            if (currentLevel3 > cleared + 1 || achieved) {
                currentLevel3 = cleared + 1;
            }
            inMenu2 = false;
            // Scales the three counts so a total of 110 reads as 100. Integer division truncates,
            // so a total of 55 gives 50.
            levelCount = (countBits(8) + countBits(4) + countBits(2)) * 100 / 110;
            drawTitle();
            playSoundEffect(232, false);
        } else if (arg == 1) {
            mainSprite = null;
            backdropSprite = null;
            mainLayer = null;
        }
    }

    static void drawTitle() {
        drawHeader(backBuffer, 1858);
        BitmapFont font = sprites[0];
        font.setPalette(0);
        byte[][] parts = new byte[2][];
        parts[0] = getResource(1880);
        parts[1] = new byte[5];
        formatNumber(levelCount, parts[1], 1);
        trimLeadingZeros(parts[1], 1);
        // Byte 0 becomes a space and byte 4 a percent sign, so the number must fit in bytes 1 to
        // 3.
        parts[1][0] = 32;
        parts[1][4] = 37;
        font.drawText(backBuffer, concatBytes(parts), 120, 262, 3);
    }

    public static final void advanceAnimation() {
        boolean shouldDraw = false;
        switch (animStep) {
            case 0:
            case 16:
            case 17:
                shouldDraw = true;
                break;
            case 15: {
                int lastModule = mainSprite.frameModuleCount(findFreeSlot() + 2) - 1;
                mainSprite.fillFrameGlyph(boundsBuffer, findFreeSlot() + 2, lastModule, 0, 0, 0, 0, 0);
                // Bounds carry 8 fractional bits. Subtraction binds tighter than the shifts, so
                // this is left edge plus half the width. Example: bounds 2560 and 5120 give 10 +
                // 5, so x is 135.
                int x = 120 + (boundsBuffer[0] >> 8) + (boundsBuffer[2] - boundsBuffer[0] >> 8 >> 1);
                int y = 160 + (boundsBuffer[1] >> 8) + (boundsBuffer[3] - boundsBuffer[1] >> 8 >> 1);
                spawnAnimation(mainSprite, 0, x, y, 0, 0, 1, true, false, -1, -1, 57);
                break;
            }
            case 18:
                // Alternates palettes 1 and 2 every 3 frames, which makes 7 swaps over the 21
                // blink frames.
                mainSprite.selectPalette(1 + (animCounter / 3 & 1));
                mainSprite.drawFrameAt(graphics, findFreeSlot() + 22, 120, 160);
                animCounter++;
                break;
            default:
                break;
        }
        if (shouldDraw || needsRedraw) {
            mainSprite.selectPalette(2);
            mainSprite.drawFrameAt(graphics, currentLevel3, 120, 160);
        }
        // Steps 0 to 15 and 17 advance every frame. Step 16 waits for event 57 from the animation
        // spawned at step 15. Step 18 blinks until animCounter reaches 21, then moves on to step
        // 19 in updateIntro.
        if (animStep <= 15 || animStep == 17 || animCounter == 21) {
            animStep++;
        }
    }

    public static final void updateGrid(int index, int arg) {
        if (arg == 2) {
            updateAllChannels();
            // Event 63 arrives twice per chain. The first arrival spawns the jump on the active
            // cell. The second ends the chain and, if the last cell is hidden, starts the bonus
            // sequence.
            if (consumeEvent(63)) {
                if (jumpDone) {
                    chainActive = false;
                    jumpDone = false;
                    if (lastCellHidden) {
                        bonusDone = true;
                    }
                } else {
                    int cell = activeCell;
                    // A cupSize of 0 to 3 picks variant 5, 4 to 7 picks variant 4, and so on; 8
                    // gives 3.
                    spawnAnimation(gridSprite, 0, cellX(cell), cellY(cell), 5 - (cupSize >> 2), 0, 1, true, false, -1, -1, 63);
                    jumpDone = true;
                }
            }
            if (inSelection) {
                if (animStep < 15) {
                    animStep++;
                } else if (animStep == 15) {
                    drawHintSteps();
                } else {
                    // At step 17 drawHintSteps spawns one cell animation per frame until every
                    // cell of the row has one.
                    if (animCounter > 0 && animCounter <= hintCount - 1) {
                        drawHintSteps();
                    }
                    if (consumeEvent(62)) {
                        hintActive = true;
                    } else if (consumeEvent(57)) {
                        drawHintSteps();
                    }
                }
            } else if (resetPending) {
                needsRedraw = true;
            } else if (!lastCellHidden) {
                if (hasKeyState(1028)) {
                    moveCursor(0, -1);
                } else if (hasKeyState(4352)) {
                    moveCursor(0, 1);
                } else if (hasKeyState(2064)) {
                    moveCursor(-1, 0);
                } else if (hasKeyState(8256)) {
                    moveCursor(1, 0);
                }
                // Entering needs at least one unlocked cell. firstItem records the unlock count,
                // so new unlocks can be told apart on return.
                if (hasKeyState(393248) && endSlot != 0) {
                    activeCell = cursorCell;
                    firstItem = endSlot;
                    switchState(5);
                }
                if (hasKeyState(65536)) {
                    if (bonusMode) {
                        switchState(9);
                    } else {
                        switchState(31);
                    }
                }
            }
        } else if (arg == 3) {
            if (needsRedraw) {
                if (inSelection && hintCount == 1) {
                    restoreScreen();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawLabel(graphics, 2);
                } else {
                    drawBackground();
                    for (int cell = 0; cell < endSlot; cell++) {
                        drawCell(cell);
                    }
                    for (int cell = 0; cell < endSlot; cell++) {
                        drawCellBadge(cell);
                    }
                    drawGridRows();
                }
                gridDirty = true;
                needsRedraw = false;
            }
            if (bonusDone) {
                // Six transition frames play, then the flash starts, then a 15-frame fade. After
                // that the hidden cell is revealed through the hint steps.
                int step = animStep * 2;
                if (step < 12) {
                    drawTransition();
                    animStep++;
                } else if (step == 12) {
                    flashTimer = 6;
                    animStep++;
                } else if (flashTimer == 0) {
                    fadeTimer = 15;
                }
                restoreScreen();
                // The post-decrement leaves flashTimer below zero once the flash ends. That is why
                // the fade length is set only once, on the frame flashTimer reads exactly 0.
                if (flashTimer-- > 0) {
                    // After the decrement, even values draw a white frame and odd values draw the
                    // dark grid. The flash therefore alternates over 6 frames.
                    if ((flashTimer & 1) == 0) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, 240, 320);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawLabel(graphics, 2);
                        drawGridRows();
                    }
                } else {
                    if (fadeTimer > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        drawFade();
                        fadeTimer--;
                        if (fadeTimer == 0) {
                            bonusDone = false;
                            lastCellHidden = false;
                            inSelection = true;
                            animStep = 15;
                            drawHintSteps();
                        }
                    }
                    drawLabel(graphics, 2);
                    drawGridRows();
                }
            }
            if (gridDirty) {
                if (endSlot != 0) {
                    drawCell(cursorCell);
                    drawCell(lastCell);
                    drawCellBadge(cursorCell);
                    drawCellBadge(lastCell);
                    if (!inSelection && !lastCellHidden) {
                        drawFramedBox(graphics, 0, 268, 240, 24);
                        BitmapFont font = sprites[0];
                        font.setPalette(0);
                        byte[][] parts = new byte[3][];
                        parts[0] = getResource(1829 + cursorCell);
                        parts[1] = new byte[]{58, 32};
                        parts[2] = isCellLocked(cursorCell) ? getResource(2356)
                                : getResource(cellNameIds[stage][cursorCell]);
                        font.drawText(graphics, concatBytes(parts), 120, 280, 3);
                    }
                }
                gridDirty = false;
                if (resetPending) {
                    graphics.setColor(0);
                    drawTransition();
                    drawLabel(graphics, 2);
                    drawCell(cursorCell);
                    // Counts down from 6, set when a single-cell row finishes its hint. The reset
                    // holds for 7 draws before the cursor shows again.
                    if (--animStep < 0) {
                        animStep = 0;
                        resetPending = false;
                        drawCell(cursorCell);
                    }
                }
            }
            if (inSelection) {
                if (animCounter == 0) {
                    if (!jumpDone) {
                        flushChannels(1);
                    }
                    if (hintCount == 1) {
                        restoreScreen();
                        graphics.setColor(0);
                        // Blacks out the single-cell row with a 10-pixel margin. For the 11-cell
                        // grid that is width 62 at x 86, y 194.
                        int width = rowWidth(2) + 10 + 10;
                        int x = 120 - (width >> 1) - 3;
                        int y = rowY(2) - 5 - 5;
                        graphics.fillRect(x, y, width, 64);
                        drawLabel(graphics, 2);
                    }
                    if (animStep == 16) {
                        drawCursorOverlay();
                    }
                } else if (inSelection) {
                    for (int cell = firstItem; cell < endSlot; cell++) {
                        drawCellIcon(cell, cellX(cell), cellY(cell));
                    }
                    if (hintActive) {
                        // One more revealed cell per frame until the whole hint row is uncovered.
                        for (int cell = firstItem; cell <= firstItem + revealIndex; cell++) {
                            int x = cellX(cell);
                            int y = cellY(cell);
                            short frame = cellFrameIds[stage][cell];
                            gridSprite.drawFrameAt(graphics, frame, x, y);
                        }
                        if (revealIndex < hintCount - 1) {
                            revealIndex++;
                        }
                    }
                }
            }
            if (chainActive) {
                flushChannels(0);
                int from = activeCell == 0 ? 0 : activeCell - 1;
                int rowCells = rowCellCount(activeCell / 5);
                // Redraws the active cell and its left and right neighbours. Stops at the row end;
                // the left neighbour may be the previous row's last cell.
                int to = (activeCell + 1) % rowCells == 0 ? activeCell + 1 : activeCell + 2;
                for (int cell = from; cell < to; cell++) {
                    drawCell(cell);
                    drawCellBadge(cell);
                }
            }
            refreshAllGroups();
        } else if (arg == 0) {
            resetEventCount();
            clearSprites();
            prepareBackground(4);
            animPhase = -1;
            if (bonusMode) {
                gridCapacity = 15;
                gridCount = 15;
                stage = 10;
                drawHeader(backBuffer, 2309);
            } else {
                gridCapacity = 11;
                gridCount = 11;
                drawHeader(backBuffer, stageHeaderIds[stage]);
            }
            // Rounds up so a partial last row counts. 11 cells give 3 rows (5, 5, 1); 15 give 3
            // full rows.
            rowCount2 = gridCount % 5 == 0 ? gridCount / 5 : gridCount / 5 + 1;
            for (int row = 0; row < rowCount2; row++) {
                drawLabel(backBuffer, row);
            }
            if (gridSprite == null) {
                gridSprite = loadSprite(56);
            }
            cursorCell = 0;
            // Starts the cursor on the first cell with at most one star. It falls back to cell 0
            // when every cell has more.
            while (getStars(stage, cursorCell) > 1 && cursorCell < gridCount) {
                cursorCell++;
            }
            if (cursorCell >= gridCount) {
                cursorCell = 0;
            }
            lastCell = cursorCell;
            drawGrid();
            animStep = 0;
            animCounter = 0;
            revealIndex = 0;
            fadeTimer = 0;
            flashTimer = 0;
            resetPending = false;
            lastCellHidden = false;
            if (chainActive) {
                int cell = activeCell;
                markerSprite = loadSprite(53);
                spawnAnimation(markerSprite, 0, cellX(cell), cellY(cell), 0, 0, 1, true, false, -1, -1, 63);
            } else if (jumpDone) {
                chainActive = true;
                int cell = activeCell;
                spawnAnimation(gridSprite, 0, cellX(cell), cellY(cell), 5 - (cupSize >> 2), 0, 1, true, false, -1, -1, 63);
            }
            // firstItem holds endSlot from when the level was entered, so cells between the two
            // were just unlocked and get the hint reveal. A row of one cell is hidden instead
            // while a chain plays.
            if (endSlot > firstItem) {
                hintActive = false;
                hintCount = rowCellCount(rowOf(firstItem));
                if (hintCount == 1) {
                    if (chainActive) {
                        lastCellHidden = true;
                    }
                } else {
                    bonusDone = false;
                    inSelection = true;
                    drawHintSteps();
                }
            }
            if (bonusMode) {
                if (cursorCell >= endSlot) {
                    // Bonus mode never lets the cursor rest past the last unlocked cell.
                    cursorCell = lastCell = endSlot - 1;
                }
                messageId = -1;
                // Each unlock threshold (0, 5, 10 cells) shows its message once. bonusLevel2
                // records the highest one already shown.
                if (endSlot == 10 && bonusLevel2 <= 2) {
                    messageId = 1872;
                } else if (endSlot == 5 && bonusLevel2 <= 1) {
                    messageId = 1871;
                    bonusLevel2 = 2;
                } else if (endSlot == 0) {
                    messageId = 1870;
                    bonusLevel2 = 1;
                }
                if (messageId != -1) {
                    dropY = -1;
                    attrB = 1;
                    pushState(20);
                    // Message 1870 leaves 1, 1871 leaves 2 and 1872 leaves 3, overriding the
                    // assignments above.
                    bonusLevel2 = messageId - 1870 + 1;
                }
            }
        } else if (arg == 1) {
            gridSprite = null;
            gridTable = null;
            markerSprite = null;
            chainActive = false;
            jumpDone = false;
        } else if (arg == 5) {
            // With nothing unlocked the second soft key is left out, matching the select check on
            // endSlot.
            drawSoftKeys(backBuffer, 1846, endSlot == 0 ? -1 : 1844);
        }
    }

    public static final void drawLabel(Graphics graphics, int row) {
        int width = rowWidth(row) + 10;
        drawPanel(graphics, 120 - width / 2, rowY(row) - 5, width, 54);
    }

    public static final void drawCursorOverlay() {
        int x = cellX(2);
        if (isSlotVisible(10)) {
            int frame;
            if (rowCellCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            gridSprite.drawFrameAt(graphics, frame, x, y);
        } else {
            int y = cellY(2 + (isSlotVisible(5) ? 5 : 0));
            gridSprite.drawFrameAt(graphics, 26, x, y);
        }
    }

    public static final void drawCell(int cell) {
        int x = cellX(cell);
        int y = cellY(cell);
        // Leaves out cells isSlotVisible reports, and the hidden last cell, so their icon and
        // frame are not drawn over them.
        if (isSlotVisible(cell) || lastCellHidden && cell == gridCount - 1) {
            return;
        }
        drawCellIcon(cell, x, y);
        short frame = cellFrameIds[stage][cell];
        gridSprite.drawFrameAt(graphics, frame, x, y);
    }

    public static final void drawCellIcon(int cell, int x, int y) {
        int id;
        if (cell == cursorCell && !inSelection && !resetPending) {
            id = 1;
        } else if (getStars(stage, cell) > 1) {
            id = 0;
        } else {
            id = 20;
        }
        gridSprite.drawFrameAt(graphics, id, x, y);
    }

    public static final void drawGridRows() {
        int x = cellX(2);
        if (endSlot == 0 || isSlotVisible(0)) {
            int y = cellY(2);
            gridSprite.drawFrameAt(graphics, 26, x, y);
            gridSprite.drawFrameAt(graphics, 18, x, y);
        }
        if (endSlot <= 5 || isSlotVisible(5)) {
            int y = cellY(7);
            gridSprite.drawFrameAt(graphics, 26, x, y);
            gridSprite.drawFrameAt(graphics, 18, x, y);
        }
        // The last row uses frame 20 behind it when it holds fewer than 5 cells.
        if (endSlot <= 10 || isSlotVisible(10) || lastCellHidden) {
            int frame;
            if (rowCellCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            gridSprite.drawFrameAt(graphics, frame, x, y);
            gridSprite.drawFrameAt(graphics, 18, x, y);
        }
    }

    public static final void drawHintSteps() {
        int x = cellX(2);
        int y;
        int variant;
        if (endSlot == gridCapacity) {
            int rowCells = rowCellCount(2);
            y = cellY(12);
            if (rowCells == 5) {
                variant = 1;
            } else {
                variant = 2;
            }
        } else {
            y = cellY(2 + (isSlotVisible(5) ? 5 : 0));
            variant = 1;
        }
        switch (animStep) {
            case 15:
                setEndEvent(spawnAnimation(loadSharedSprite(73), 0, x, y, 0, 1, 1, true, false, -1, -1, 57), 57);
                animStep++;
                // Step 17 is reached on event 57, which the step-16 animation ends with.
                break;
            case 16:
                setEndEvent(spawnAnimation(gridSprite, 0, x, y, variant, 1, 1, true, false, -1, -1, 57), 57);
                animStep++;
                break;
            case 17: {
                int hintTotal = hintCount;
                // Only the last cell animation raises 57, which moves the sequence to step 18. The
                // first raises 62, which starts the reveal.
                int event = animCounter == hintTotal - 1 ? 57 : 0;
                int x2 = cellX(cursorCell + animCounter);
                Animation animation = spawnAnimation(gridSprite, 0, x2, y, 0, 1, 1, true, false, -1, -1, event);
                if (animCounter == 0) {
                    setEndEvent(animation, 62);
                }
                animCounter++;
                if (animCounter == hintTotal) {
                    animStep++;
                }
                break;
            }
            case 18:
                inSelection = false;
                needsRedraw = true;
                if (hintCount == 1) {
                    // A single-cell row skips the normal redraw and runs the 7-frame reset
                    // countdown instead.
                    animStep = 6;
                    resetPending = true;
                }
                break;
            default:
                break;
        }
    }

    public static final void drawCellBadge(int cell) {
        int stars = getStars(stage, cell);
        if (stars > 1) {
            int frame = 17;
            int x = cellX(cell);
            int y = cellY(cell);
            // Star values 2, 4 and 8 get their own frames; any other value above 1 uses frame 17.
            switch (stars) {
                case 2:
                    frame = 14;
                    break;

                case 4:
                    frame = 13;
                    break;

                case 8:
                    frame = 12;
                    break;

                default:
                    break;
            }
            gridSprite.drawFrameAt(graphics, frame, x, y);
        }
    }

    public static final int rowOf(int cell) {
        return cell / 5;
    }

    public static final int columnOf(int cell) {
        return cell % 5;
    }

    public static final int cellX(int cell) {
        // Each row is centred on x 120 with 42-pixel cells and 2-pixel gaps, so cells sit 44
        // apart. The 21 is half a cell. Example: a full row is 218 wide, so cell 0 is centred at
        // 32.
        return 120 - rowWidth(rowOf(cell)) / 2 + columnOf(cell) * 44 + 21;
    }

    public static final int cellY(int cell) {
        return rowY(rowOf(cell)) + 22;
    }

    public static final int rowY(int row) {
        return 80 + row * 62;
    }

    public static final int rowWidth(int row) {
        int count = rowCellCount(row);
        return count * 42 + (count - 1) * 2;
    }

    public static final int rowCellCount(int row) {
        // Every row but the last holds 5 cells; the last holds the rest. With 11 cells row 2 holds
        // 1. Rows past the end give zero or less.
        if ((row + 1) * 5 < gridCount) {
            return 5;
        }
        return gridCount - row * 5;
    }

    public static final void moveCursor(int dx, int dy) {
        int previous = cursorCell;
        if (dx > 0) {
            cursorCell++;
        } else if (dx < 0) {
            cursorCell--;
        }
        if (dy > 0) {
            cursorCell += 5;
        } else if (dy < 0) {
            // From the lone last cell, up returns to the cell it was entered from rather than
            // jumping 5 back.
            if (cursorCell == gridCount - 1 && !bonusMode && cursorCell != lastCell) {
                cursorCell = lastCell;
            } else {
                cursorCell -= 5;
            }
        }
        // Past the unlocked range the move is undone. The snap to the last cell below is therefore
        // reachable only when every cell is unlocked.
        if (cursorCell >= endSlot && endSlot != gridCount) {
            cursorCell = previous;
        } else if (cursorCell < 0) {
            cursorCell = previous;
        } else if (cursorCell >= gridCount) {
            // Moving down into the short last row lands on its single cell. Example: from 7, 12
            // becomes 10.
            if (!bonusMode) {
                cursorCell = gridCount - 1;
            } else {
                cursorCell = previous;
            }
        }
        // lastCell changes only on a real move. The redraw then repaints both the old and the new
        // cursor cell.
        if (cursorCell != previous) {
            lastCell = previous;
            gridDirty = true;
        }
    }

    public static final boolean isCellLocked(int cell) {
        // Cells unlock in order, so every index at or past endSlot is still locked.
        return cell >= endSlot;
    }
}
