package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Display metrics
    private static final int BUFFER_HEIGHT = 24;

    // Game flow
    private static final int DULL_TIMER = 3;

    // State variables
    public static SplashScreen engine;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCount;
    public static int phase;
    public static int clipBase;
    public static int[] flagBits;
    public static int gameMode;
    public static int difficulty3;
    public static byte[] keyBuffer;
    public static int[] randomTable;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int bestScore;
    public static int frameDelay;
    public static byte stateFlags;
    public static Image offscreenImage;
    public static int loadStep;
    public static boolean needsRedraw;
    public static int groupOffset;
    public static int currentLevel;
    public static int lives;
    public static int col;
    public static int rowIndex;
    public static int itemCount;
    public static int letterIndex;
    public static boolean paused;
    public static int targetX;
    public static int cameraX;
    public static int cameraY;
    public static BitmapFont cursorSprite;
    public static int scrollX;
    public static int previousMode;
    public static boolean isSelecting;
    public static boolean isGameOver;
    public static int delayTicks;
    public static int enemyCount;
    public static int confirmLabel;
    public static int[] colorTable;
    public static boolean helpVisible;
    public static int bgColor;
    static int[] boundsBuffer = new int[4];
    public static int timerValue;
    public static int gridHeight;
    public static int gridWidth;
    public static int patternIndex;
    public static int combo;
    static int[] historyTable = new int[50];
    public static int spawnTimer;
    public static int gridRow;
    public static int activeCount;
    public static int difficulty;
    public static short[] textOffsets;
    public static short[] textLengths;
    public static int comboCount;
    static short[][] itemIds = new short[2][15];
    static short[][] itemXs = new short[2][15];
    static int[] listColors = new int[2];
    static int[] pageSizes = new int[2];
    static short[] sliderX = new short[2];
    static int[] listCursor = new int[2];
    static int[] listScroll = new int[2];
    public static int pendingNotice = -1;
    public static boolean exitConfirmPending;
    public static int bonusTimer;
    public static int bonusCount;
    public static int levelCount;
    public static int maxRows;
    static short[] labelStarts = new short[30];
    static short[] labelLengths = new short[30];
    public static int bonusRound;
    public static int baseX;
    public static int baseY;
    public static int baseIndex;
    public static int baseCount;
    public static int baseLevel;
    public static byte difficulty2;
    public static byte musicLevel;
    public static byte selectedSlot2;
    static short[][] dialogTable = new short[11][15];
    static int[] thresholds = new int[10];
    public static int savedMenuCursor;
    public static BitmapFont leftButton2;
    public static BitmapFont rightButton;
    public static BitmapFont okButton;
    public static boolean isLeftPlayer;
    public static boolean busy;
    public static boolean openedFromGame;
    public static boolean clipDirty;
    public static BitmapFont arrowSprite;
    public static int slotIndex;
    public static int slotLimit;
    static byte[][] slotNames = new byte[3][6];
    static int[] slotValues = new int[3];
    static BitmapFont[] slotWidgets = new BitmapFont[3];
    static boolean[] slotValid = new boolean[3];
    /**
     * Column centres for the three slots, 70 apart.
     */
    public static int[] slotX = {50, 120, 190};
    /**
     * Per-slot base added to value - 1 for the isUnlocked check.
     */
    public static byte[] slotOffsets = {30, 46, 38};
    public static int menuAction;
    public static boolean restoreSaved = false;
    public static boolean mapOpenedFromMenu = false;
    public static int savedSlotX;
    public static int savedSlotY;
    public static BitmapFont itemSprite;
    public static int scrollPos2;
    public static int scrollStep2;
    public static int scrollMax2;
    public static int messageId;
    public static int dropY;
    public static int dropZ;
    public static byte attrA;
    public static byte attrB;
    public static byte attrC;
    public static byte attrD;
    public static boolean closeRequested;
    public static boolean closeReady;
    public static boolean exitPending;
    public static boolean scrollDirty;
    public static byte[] iconBytes = new byte[25];
    public static boolean exitFlag;
    public static boolean inputLocked2;
    public static int inputDelay;
    public static int cursorCell;
    public static short[] statLabels = new short[11];
    public static int[] statExtras = new int[11];
    public static int[] statValues = new int[11];
    public static byte[] statFlags = new byte[11];
    public static byte[] valueText = new byte[8];
    public static byte[] extraText = new byte[3];

    public static final void drawItemSlots() {
        drawScreenTitle(graphics, 2346);
        for (int dx = 0; dx < 11; dx++) {
            statExtras[dx] = -1;
        }
        statFlags[0] = 0;
        statFlags[1] = 0;
        statFlags[2] = 1;
        statFlags[3] = 0;
        statFlags[4] = 0;
        statLabels[0] = 2824;
        statLabels[1] = 2825;
        statLabels[2] = 2818;
        statLabels[3] = 2816;
        statLabels[4] = 2821;
        statLabels[5] = 2822;
        statLabels[6] = 2816;
        statLabels[7] = 2816;
        statLabels[8] = 2816;
        statLabels[9] = 2816;
        statLabels[10] = 2816;
        statValues[0] = baseX;
        // Shown one-based.
        statValues[1] = baseY + 1;
        statValues[2] = baseIndex;
        // statValues[3] is left unset because row 3 is labelled 2816 and never drawn.
        statValues[4] = baseCount;
        statValues[5] = baseLevel;
        for (int dx = 0; dx < statLabels.length; dx++) {
            // 2816 marks an empty row
            if (statLabels[dx] != 2816) {
                // Rows are spaced 22 apart from y 75, and skipped rows keep their gap, so row 4 is
                // drawn at 75 + 4 * 22 = 163.
                int dy = 75 + (dx * 22);
                BitmapFont bitmapfont = sprites[0];
                bitmapfont.selectPalette(0);
                byte[] s = getResource(statLabels[dx]);
                formatNumber(statExtras[dx], extraText, 0);
                bitmapfont.drawText(graphics, s, 10, dy, 2);
                // Flag bit 2 draws the value in palette 1. Flag bit 1 divides it by 13 and formats
                // it with formatHours.
                if ((statFlags[dx] & 2) != 0) {
                    bitmapfont.selectPalette(1);
                }
                // valueText is one shared buffer, so each row's text is built and drawn before the
                // next row overwrites it.
                s = valueText;
                if ((statFlags[dx] & 1) != 0) {
                    formatHours(statValues[dx] / 13, s);
                } else {
                    formatNumber(statValues[dx], valueText, 0);
                    trimLeadingZeros(s, 0);
                }
                bitmapfont.drawText(graphics, s, 230, dy, 10);
            }
        }
    }

    /**
     * In each handler, msg 0 prepares the screen, 1 releases it, 2 reads keys and 3 draws.
     */
    public static final void handleItemScreen(int event, int msg) {
        if (msg == 2) {
            updateSlotRange();
            // When inputLocked2 is set, progress is wiped, lives and level are zeroed and the game
            // is saved before returning to state 9.
            if (inputLocked2) {
                resetProgress();
                lives = 0;
                currentLevel = 0;
                saveGame();
                inputLocked2 = false;
                switchState(9);
                return;
            }
            if (hasKeyState(65536)) {
                switchState(9);
                return;
            } else {
                if (consumeEvent(12)) {
                    // The cursor is saved before leaving so that entry can restore it.
                    savedMenuCursor = listCursor[0];
                    int dx = getCellFlag(0);
                    // Cell flag 16 opens message 2361 instead of switching state.
                    if (dx == 16) {
                        showMessage(2361);
                        inputDelay = 0;
                    } else {
                        switchState(dx);
                        return;
                    }
                }
                return;
            }
        }
        if (msg == 3) {
            drawScreen((flagBits[event] & (1 << 31)) != 0);
            return;
        }
        if (msg == 0) {
            showPanel(27);
            inputLocked2 = false;
            listCursor[0] = savedMenuCursor;
            return;
        }
        if (msg == 1) {
            resetSlot(0);
        }
    }

    // Title screen (mode selection)
    public static final void handleTitleScreen(int event, int msg) {
        if (msg == 2) {
            updateAllChannels();
            if (!busy) {
                if (hasKeyState(2064)) {
                    // With only two choices, both direction masks simply flip the selection.
                    isLeftPlayer = !isLeftPlayer;
                    needsRedraw = true;
                } else {
                    if (hasKeyState(8256)) {
                        isLeftPlayer = !isLeftPlayer;
                        needsRedraw = true;
                    }
                }
                if (hasKeyState(393248)) {
                    // The overlay plays at the selected icon's x. From then on, busy blocks input
                    // until consumeEvent(2) fires; 2 is the same id given to setDelay here.
                    setDelay(drawOverlayIcon(okButton, 0, isLeftPlayer ? 130 : 45, isLeftPlayer ? 117 : 117, 2, 0, 1, true), 2);
                    playSound(233);
                    busy = true;
                    clipDirty = true;
                } else {
                    if (hasKeyState(65536)) {
                        switchState(openedFromGame ? 9 : 16);
                        return;
                    }
                }
                return;
            }
            // The choice is stored in flag 4 and saved before the level starts. busy is cleared
            // last.
            if (consumeEvent(2)) {
                setFlag(4, isLeftPlayer);
                saveGame();
                startLevel();
                switchState(openedFromGame ? 30 : 16);
                busy = false;
                return;
            }
            return;
        }
        if (msg == 3) {
            if (needsRedraw) {
                drawTimeIndicatorFrame();
                drawSoftKeys(graphics, 1846, 1844);
                drawScreenTitle(graphics, 2347);
                drawSelectionBox();
                leftButton2.drawFrameAt(graphics, 1, 50, 124);
                rightButton.drawFrameAt(graphics, 1, 134, 122);
                drawSelectionIcons();
                drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
                BitmapFont font = sprites[0];
                font.setPalette(0);
                font.drawText(graphics, getResource(3074), 120, 280, 3);
                leftButton2.fillFrameGlyph(boundsBuffer, 1, 0, 0, 0, 0, 0, 0);
                // Width is shifted one bit more than height, which halves it: 0x2000 gives 16 on x
                // but 32 on y.
                int dx = boundsBuffer[2] >> 9;
                int dy = boundsBuffer[3] >> 8;
                font.setPalette(isLeftPlayer ? 0 : 1);
                font.drawText(graphics, getResource(3072), 50 + dx, 124 + dy + 10, 3);
                font.setPalette(isLeftPlayer ? 1 : 0);
                font.drawText(graphics, getResource(3073), 134 + dx, 122 + dy + 12, 3);
            }
            if (clipDirty) {
                clipDirty = false;
                // Only the strip from y 305 to 320 is copied from the offscreen image.
                graphics.setClip(0, 305, 240, 15);
                drawOffscreen();
            }
            drawOverlay();
            return;
        }
        if (msg == 0) {
            resetEventCount();
            clearSprites();
            leftButton2 = getSpriteById(41);
            rightButton = getSpriteDefaultAt(42, musicLevel);
            okButton = getSpriteById(58);
            isLeftPlayer = isFlagSet(4);
            busy = false;
            stopSound();
            return;
        }
        if (msg == 1) {
            // Drops the three sprites on exit; entry loads them again.
            leftButton2 = rightButton = okButton = null;
        }
    }

    public static final void drawSelectionBox() {
        graphics.setColor(16763194);
        // The highlight sits 2 pixels right of and 2 pixels below the icon drawn at x 45 or 130, y
        // 117.
        graphics.fillRect((isLeftPlayer ? 130 : 45) + 2, 119, 64, 68);
    }

    public static final void drawSelectionIcons() {
        // While busy, both icons use frame 0.
        okButton.drawFrameLimited(graphics, !isLeftPlayer && (!busy) ? 1 : 0, 0, 45, 117);
        okButton.drawFrameLimited(graphics, isLeftPlayer && (!busy) ? 1 : 0, 0, 130, 117);
    }

    public static final void handleOptionsScreen(int event, int msg) {
        if (msg == 2) {
            if (hasKeyState(2064)) {
                // slotIndex stays within 0..2 and each value within 0..slotLimit - 1. drawArrows
                // shows arrows by the same bounds.
                if ((slotIndex - 1) >= 0) {
                    slotIndex--;
                    // slotLimit depends on the slot, so it is recomputed whenever slotIndex
                    // changes.
                    updateSlotLimit();
                    needsRedraw = true;
                }
            } else if (hasKeyState(8256)) {
                if ((slotIndex + 1) < 3) {
                    slotIndex++;
                    updateSlotLimit();
                    needsRedraw = true;
                }
            } else if (hasKeyState(1028)) {
                if ((slotValues[slotIndex] + 1) < slotLimit) {
                    slotValues[slotIndex]++;
                    needsRedraw = true;
                }
            } else if (hasKeyState(4352)) {
                if ((slotValues[slotIndex] - 1) >= 0) {
                    slotValues[slotIndex]--;
                    needsRedraw = true;
                }
            }
            confirmLabel = 1845;
            for (int i = 0; i < 3; i++) {
                int dy = slotValues[i];
                // Value 0 is always allowed. Any other value v in slot i needs isUnlocked(v - 1 +
                // slotOffsets[i]); for example, slot 1 with value 3 checks 3 - 1 + 46 = 48.
                boolean flag = (dy == 0) || (isUnlocked(dy - 1 + slotOffsets[i]));
                slotValid[i] = flag;
                if (!flag) {
                    // One invalid slot hides the confirm soft key, and through the check below it
                    // also blocks confirming.
                    confirmLabel = -1;
                }
            }
            if (hasKeyState(65536)) {
                switchState(16);
            }
            if (hasKeyState(393248) && (confirmLabel != -1)) {
                if (slotValid[0]) {
                    difficulty2 = (byte) slotValues[0];
                }
                if (slotValid[0]) {
                    musicLevel = (byte) slotValues[2];
                }
                if (slotValid[0]) {
                    selectedSlot2 = (byte) slotValues[1];
                }
                // Slot 0 feeds difficulty2, slot 1 feeds selectedSlot2 and slot 2 feeds
                // musicLevel; entry reads them back with the same mapping.
                applySlotChoices(difficulty2, musicLevel, selectedSlot2);
                saveGame();
                switchState(16);
            }
            // The digit is value + 1 as ASCII, so value 0 shows '1' and value 8 shows '9'. It
            // stays one character only because slotLimit never exceeds 9.
            slotNames[slotIndex][5] = (byte) (slotValues[slotIndex] + 1 + '0');
            return;
        }
        if (msg == 3) {
            if (needsRedraw) {
                drawTimeIndicatorFrame();
                drawScreenTitle(graphics, 2352);
                drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
                BitmapFont bitmapfont = sprites[0];
                bitmapfont.setPalette(0);
                bitmapfont.drawText(graphics, getResource(2353), 120, 280, 3);
                drawArrows(slotX[slotIndex], 197, slotIndex, slotValues[slotIndex]);
                for (int i = 0; i < 3; i++) {
                    sprites[0].drawText(graphics, slotNames[i], slotX[i], 197, 3);
                    if (!slotValid[i]) {
                        sprites[0].drawText(graphics, getResource(2356), slotX[i], 224, 3);
                    }
                    slotWidgets[i].selectPalette(slotValues[i]);
                    slotWidgets[i].drawFrameAt(graphics, slotValid[i] ? 0 : 1, slotX[i], 172);
                }
                drawSoftKeys(graphics, 1846, confirmLabel);
            }
            return;
        }
        if (msg == 0) {
            resetEventCount();
            clearSprites();
            slotWidgets[0] = loadSprite(59, 0, false);
            slotWidgets[1] = loadSprite(61, 0, false);
            slotWidgets[2] = loadSprite(60, 0, false);
            slotWidgets[0].needsRedraw = true;
            slotWidgets[1].needsRedraw = true;
            slotWidgets[2].needsRedraw = true;
            arrowSprite = getSprite(63);
            // slotValues must be filled before loadSlotName, which writes each slot's current
            // value into the last byte of its name.
            slotValues[0] = difficulty2;
            slotValues[1] = selectedSlot2;
            slotValues[2] = musicLevel;
            loadSlotName((short) 2355, 0);
            loadSlotName((short) 2355, 2);
            loadSlotName((short) 2354, 1);
            updateSlotLimit();
            return;
        }
        if (msg == 1) {
            arrowSprite = null;
        }
    }

    /**
     * Builds a 6-byte label: the resource bytes from index 0, then a space at 4 and the value
     * digit at 5. A resource longer than 6 bytes throws. Bytes 4 and 5 of a 5- or 6-byte resource
     * are overwritten. A resource shorter than 3 bytes leaves the earlier contents of the bytes
     * after it.
     */
    public static final void loadSlotName(short uid, int s) {
        byte[] tmp = getResource(uid);
        int dx = tmp.length;
        // This space is written before the copy, so a 3-byte resource is followed by it and a
        // 4-byte resource overwrites it.
        slotNames[s][3] = ' ';
        for (int dy = 0; dy < dx; dy++) {
            slotNames[s][dy] = tmp[dy];
        }
        slotNames[s][4] = ' ';
        slotNames[s][5] = (byte) (slotValues[s] + 1 + '0');
    }

    public static final void drawArrows(int x, int y, int s, int iargs) {
        // The frame is 50 wide and 21 tall, centred on (x, y), and each arrow sits just outside an
        // edge.
        drawPanelFrame(graphics, x - 25, y - 10 - 1, 50, 21);
        if (s > 0) {
            arrowSprite.drawPart(graphics, 8, 0, x - 25 - 2, y, 0, 0, 0);
        }
        if (s < 2) {
            arrowSprite.drawPart(graphics, 9, 0, x + 25 + 1, y, 0, 0, 0);
        }
        if (iargs < (slotLimit - 1)) {
            arrowSprite.drawPart(graphics, 1, 0, x, y - 10 - 6, 0, 0, 0);
        }
        if (iargs > 0) {
            arrowSprite.drawPart(graphics, 4, 0, x, y + 10 + 5, 0, 0, 0);
        }
    }

    /**
     * Slot 1 allows 8 values, and slots 0 and 2 allow 9. Any other slotIndex keeps the previous
     * limit.
     */
    public static final void updateSlotLimit() {
        switch (slotIndex) {
            case 0:
                slotLimit = 9;
                break;
            case 1:
                slotLimit = 8;
                break;
            case 2:
                slotLimit = 9;
                break;
        }
    }

    // Pause menu
    public static final void handleMenuScreen(int event, int msg) {
        if (msg == 2) {
            handleInput(0);
            int dx = getCellFlag(0);
            // After a confirmed prompt, menuAction picks the outcome: 0 resumes into state 7, 1
            // saves and returns to state 9, and 2 saves and goes to state 32.
            if (inputLocked2) {
                if (menuAction == 0) {
                    exitFlag = true;
                    // Any nonzero comboCount becomes 1; only 0 becomes 2.
                    comboCount = (comboCount == 0) ? 2 : 1;
                    paused = false;
                    replaceState(7, true);
                } else if (menuAction == 1) {
                    saveGame();
                    resetGame();
                    replaceState(9, true);
                    playSoundEffect(228, true);
                    menuAction = -1;
                } else if (menuAction == 2) {
                    saveGame();
                    resetGame();
                    replaceState(32, true);
                }
            }
            if (hasKeyState(65536)) {
                popState();
                return;
            } else if (consumeEvent(13)) {
                if (dx == 1) {
                    // The cell value is scaled by 10, so 7 sets level 70.
                    SoundServer.setLevel(getCellValue(0) * 10);
                }
            } else if (hasKeyState(393248)) {
                if (dx == 3) {
                    popState();
                    return;
                } else if (dx == 4) {
                    showMessage(2363);
                    inputDelay = 0;
                    menuAction = 0;
                } else if (dx == 5) {
                    showMessage(2362);
                    inputDelay = 0;
                    menuAction = 1;
                } else if (dx == 7) {
                    showMessage(1863);
                    inputDelay = 0;
                    menuAction = 2;
                } else if (dx == 6) {
                    pushState(22);
                } else if (dx == 26) {
                    // Cursor and scroll are kept so that returning here with restoreSaved set puts
                    // the list back where it was.
                    savedSlotX = listCursor[0];
                    savedSlotY = listScroll[0];
                    restoreSaved = true;
                    mapOpenedFromMenu = true;
                    switchState(26);
                } else if (dx == 37) { // quit game
                    // Clearing gameThread is also how the exit screen ends after saving.
                    gameThread = null;
                }
            }
        } else if (msg == 3) {
            if (needsRedraw) {
                drawMenuBackground();
            }
            if ((flagBits[event] & (1 << 31)) != 0) {
                // Box height is 18 per row, plus two rows, plus 40, centred on y 160. With
                // pageSizes[0] = 5 it is 7 * 18 + 40 = 166 tall and starts at y 77.
                int select = ((pageSizes[0] + 2) * 18) + 40;
                int y = 160 - (select >> 1);
                if (needsRedraw) {
                    drawSelectionIcons2();
                    drawFramedBox(graphics, 0, y, 240, select);
                    drawLabel(graphics, 1850, y + 20);
                    BitmapFont bitmapfont = sprites[0];
                    bitmapfont.setPalette(0);
                    bitmapfont.drawText(graphics, iconBytes, 120, y + 41, 3);
                    drawSoftKeys(graphics, 2330, 1844);
                }
                // The list starts 70 below the box top, under the title at +20 and the iconBytes
                // line at +41.
                sliderX[0] = (short) (y + 70);
            } else {
                // Without the high bit in flagBits[event], nothing is drawn here, including the
                // list.
                return;
            }
            drawSlot(0, needsRedraw);
        } else if (msg == 0) {
            stopSound();
            // Arriving from mode 1, 3 or 4 queues notice 2365.
            if (previousMode == 4 || previousMode == 3 || previousMode == 1) {
                pendingNotice = 2365;
            }
            loadLevel(0, 22);
            listColors[0] = 16763194;
            // Applies once; restoreSaved is set only when the map is opened from this menu.
            if (restoreSaved) {
                listCursor[0] = savedSlotX;
                listScroll[0] = savedSlotY;
                restoreSaved = false;
            }
            return;
        } else if (msg == 1) {
            isSelecting = true;
            resetSlot(0);
        } else if (msg == 7) {
            isSelecting = true;
            listCursor[0] = 0;
        }
    }

    public static final void handleMessageScreen(int event, int msg) {
        if (msg == 2) {
            if (gameMode == 1) {
                if (consumeEvent(65)) {
                    saveGame();
                }
                if (consumeEvent(66)) {
                    resumeAfterMessage();
                }
            }
            // The 4352 key only counts while more text remains, so at the end of the text only
            // 393248 closes the box.
            if (hasKeyState(393248) || ((scrollPos2 + scrollStep2 < (scrollMax2)) && hasKeyState(4352))) {
                if (scrollPos2 + scrollStep2 < (scrollMax2)) {
                    scrollPos2 += scrollStep2;
                    scrollDirty = true;
                } else {
                    exitPending = false;
                    popState();
                }
            } else {
                if (hasKeyState(66564)) {
                    if (scrollPos2 > 0) {
                        scrollPos2 -= scrollStep2;
                        scrollDirty = true;
                    } else {
                        // At the top, the box closes on 65536 only when closeReady is set.
                        // exitPending tells a close by 65536 (true) from a close by confirm
                        // (false).
                        if (closeReady && hasKeyState(65536)) {
                            exitPending = true;
                            popState();
                        }
                    }
                }
            }
            // Back on the first page, the backdrop is redrawn in full.
            if (scrollPos2 == 0) {
                needsRedraw = true;
            }
            return;
        } else if (msg == 3) {
            if (needsRedraw) {
                drawMessageBackdrop(1);
                scrollDirty = true;
            }
            if (scrollDirty) {
                drawSelectionIcons2();
                drawSoftKeys(graphics, (closeReady || (scrollPos2 != 0)) ? 1846 : -1, 1860);
                if (messageId < 0) {
                    scrollMax2 = 0;
                } else {
                    BitmapFont bitmapfont = sprites[0];
                    bitmapfont.selectPalette(0);
                    int dx = bitmapfont.getLineHeight();
                    int dy;
                    int zoffset;
                    byte[] s = transformText(getResource(messageId));
                    scrollMax2 = bitmapfont.wrapLines(s, 208, false);
                    if (attrB == 0) {
                        // box anchored to the bottom of the screen
                        dy = dx * (scrollStep2 + 1);
                        zoffset = 320 - dy - 16;
                        drawFramedBox(graphics, 0, zoffset, 240, dy);
                        // scrollMax2 is replaced by the count drawWrappedText returns, and the
                        // scroll checks use that count from then on.
                        scrollMax2 = drawWrappedText(bitmapfont, graphics, s, 8, zoffset + (dx >> 1), 20, scrollPos2, scrollStep2);
                    } else {
                        // centered box showing the whole text
                        dy = ((scrollMax2 + 1) * dx) + 2;
                        zoffset = 160 - (dy >> 1);
                        drawFramedBox(graphics, 0, zoffset, 240, dy);
                        graphics.setColor(16770926);
                        // A highlight band two lines tall at the top of the box, closed by a rule
                        // at zoffset + 2 * line height.
                        graphics.fillRect(0, zoffset + 3, 240, (dx << 1) - 3);
                        drawHorizontalLine(zoffset + (dx << 1), 5583633);
                        drawCenteredText(bitmapfont, graphics, s, 120, zoffset + (dx >> 1) + 2, 17);
                        // Setting the step to the whole line count keeps scrollPos2 + scrollStep2
                        // from ever being below scrollMax2. So no down arrow is drawn and confirm
                        // closes at once.
                        scrollStep2 = scrollMax2;
                    }
                    BitmapFont bitmapfont2 = getSprite(63);
                    if (scrollPos2 > 0) {
                        bitmapfont2.drawFrameLimited(graphics, 1, 0, (240 - 9), zoffset + 10);
                    }
                    if ((scrollPos2 + scrollStep2) < (scrollMax2)) {
                        bitmapfont2.drawFrameLimited(graphics, 4, 0, (240 - 9), zoffset + dy - 10);
                    }
                    if (itemSprite != null) {
                        itemSprite.drawFrameAt(graphics, dropZ, 120, zoffset);
                    }
                }
                scrollDirty = false;
            }
        } else if (msg == 0) {
            if ((messageId < 0) || closeRequested) {
                closeRequested = false;
                popState();
            }
            // Sprites 42 and 43 use the saved musicLevel and selectedSlot2 variants instead of
            // attrA; sprite 42 is paired with musicLevel on the title screen too.
            if (dropY >= 0) {
                if ((dropY) == 42) {
                    attrA = musicLevel;
                } else if ((dropY) == 43) {
                    attrA = selectedSlot2;
                }
                itemSprite = loadSprite(dropY, attrA, false);
                itemSprite.autoPlay = true;
                itemSprite.needsRedraw = true;
            } else {
                itemSprite = null;
            }
            scrollPos2 = 0;
            scrollStep2 = DULL_TIMER;
            scrollMax2 = 0;
            // Exit resets attrD to 1, so the offset is nextRandom(0) unless attrD was set before
            // entry.
            messageId += nextRandom(attrD - 1);
        } else if (msg == 1) {
            // Resets every message parameter, so the next message starts with no sprite, attrB and
            // attrC at 0, and attrD at 1.
            itemSprite = null;
            messageId = -1;
            dropY = -1;
            dropZ = 0;
            attrC = attrB = 0;
            attrD = 1;
        }
    }

    public static final byte[] transformText(byte[] s) {
        switch (attrC) {
            case 0:
                return s;
            case 1:
                // currentLevel must be below 11 and cursorCell below 15 to index dialogTable.
                switch (dialogTable[currentLevel][cursorCell]) {
                    case 1818:
                    case 1819:
                    case 1820:
                    case 1821:
                    case 1823:
                        return substitutePlaceholders(s, enemyCount, 0);
                    case 1822:
                        // thresholds[6] is divided by 13, the same scaling the item screen applies
                        // before formatHours.
                        return substitutePlaceholders(s, thresholds[6] / 13, enemyCount);
                    case 1825:
                        return substitutePlaceholders(s, enemyCount, thresholds[6] / 13);
                    default:
                        return substitutePlaceholders(s, 0, 0);
                }
            default:
                return substitutePlaceholders(s, 0, 0);
        }
    }

    public static final void handleHelpScreen(int event, int msg) {
        if (msg == 2) {
            handleInput(1);
            if (consumeEvent(12) || hasKeyState(65536)) {
                popState();
            }
            return;
        } else if (msg == 3) {
            if (needsRedraw) {
                drawSelectionIcons2();
                drawPanelFrame(graphics, 20, 53, 200, 244);
            }
            drawSlot(1, needsRedraw);
        } else if (msg == 0) {
            loadLevel(1, 20);
            // Row 0 of the loaded labels is skipped. Rows 1 to maxRows - 1 fill help list 1, which
            // holds at most 15 entries, so maxRows may be at most 16.
            pageSizes[1] = maxRows - 1;
            for (int i = 0; i < maxRows - 1; i++) {
                itemXs[1][i] = labelStarts[i + 1];
                itemIds[1][i] = labelLengths[i + 1];
            }
            helpVisible = true;
            bgColor = 16763194;
            return;
        } else if (msg == 1) {
            resetSlot(1);
            helpVisible = false;
            return;
        }
    }

    public static final void handleExitScreen(int event, int msg) {
        if (msg == 2) {
            // Each update settles the prompt. With inputLocked2 set, the game is saved and
            // gameThread cleared. Otherwise the screen closes, and sound 228 plays unless clipBase
            // is 1.
            if (inputLocked2) {
                saveGame();
                gameThread = null;
            } else {
                exitConfirmPending = false;
                popState();
                if (clipBase != 1) {
                    playSoundEffect(228, false);
                }
            }
        } else if (msg == 3) {
            drawMessageBackdrop(2);
        } else if (msg == 0) {
            showMessage(1848);
            inputDelay = 0;
        }
    }

}
