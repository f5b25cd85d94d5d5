package PHBJ;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: runs the game loop, dispatches update and paint by screen state,
// and keeps the menu stack together with the helpers that draw the current menu.
public class EffectManager extends Canvas
        implements Runnable {
    static final int[] SPEED_TABLE = {74, 58, 36, 20, 9};
    static int[] slotValues = new int[8];
    static int[] slotTimers = new int[8];
    static final int[] BLUE_SHADES = {4037322, 10733026, 4037322};
    static final int[] PINK_SHADES = {16375779, 16176095, 16176095};
    static final int[] PURPLE_SHADES = {6167730, 11430655, 6167730};
    static final int[] TEAL_SHADES = {4049562, 10740421, 4049562};
    static final int[] PEACH_SHADES = {16376799, 16179155, 16179155};
    static final int[] GREEN_SHADES = {6205980, 11468650, 6205980};
    static final int[] GEM_COLORS = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] COLUMN_OFFSETS = {182, 70, 14, 126};
    static final int[] BUTTON_X = {66, 120, 174, 66, 120, 174};
    static final int[] BUTTON_Y = {105, 115, 105, 163, 173, 163};
    static EffectManager instance;
    static boolean paused = false;
    static int activeSlot = -1;
    static boolean paused2 = false;
    static boolean dirty;
    static Image offscreenImage;
    static Graphics screenGraphics;
    static Graphics screenGraphics2;
    static int frameCounter;
    static int flashTimer;
    static int state;
    static int[] keyMapA = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] gemIds = {3, 12, 15, 14, 13, 56, 57};
    static int[] infoMenu = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] settingsMenu = {5, 21, 23, 25, 56, 57};
    static int[] quickMenu = {63, 358, 29, 0, 7, 56, 57};
    static int[] flowerIds = {42, 43, 44, 56, 57};
    static int[] keysB = {20, 37, 38, 56, 57};
    static int[] matchMaskC = {39, 40, 41, 56, 57};
    static int[] menuI = {32, 33, 34, 56, 57};
    static int[] exitMenuLayout = {45, 46, 47, 56, 57};
    static int[] currentMenu;
    static int cursorIndex;
    static int combo = 0;
    static int itemCount;
    static int sceneLength;
    static int pendingCount = 0;
    static int[] cellColumns = new int[8];
    static int[][] frameData = new int[8][];
    static int[] cellRows = new int[8];
    static int historyPos = -1;
    static boolean gameOver;
    static int hintTimer2 = 0;
    static int queuedLeft;
    static int queuedRight;
    static boolean[] enabledFlags = {false, true, true, true, true, true, true, true, false, false, false, false, true, true,
            true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true};
    static long startTime;
    static Image backImage;
    static SpriteSheet effectFrames;
    static int loadProgress = -1;
    static int loadStep;
    static int scoreDisplay = 0;
    static int scoreTarget = 0;
    static int bonusScore = 0;
    static int bonusTimer = 0;
    static int chainCount = 0;
    static int chainTimer = 0;
    static int dragStartX;
    static int dragStartY;
    static int dragEndX;
    static int dragEndY;
    static int dragTimer;
    static int swapProgress;
    static byte swapDirection = 0;
    static boolean swapActive = false;
    static final int[] KEY_TEXT_PAIRS = {214, 0, 215, 341, 216, 205, 216, 208, 216, 211, 216, 203, 216, 201, 217, 8, 217, 9, 217,
            10, 217, 11, 217, 13};
    static boolean keyRepeat;
    static byte[] saveHeader = new byte[4];
    static byte[] saveOptions = new byte[12];
    static int recordCount = 0;
    static byte[] saveBuffer = new byte[48];
    static byte[] loadBuffer = new byte[48];
    static int selectedRecord = 0;
    static int recordOffset;
    static boolean saveDirty;
    static boolean loadPending;
    static int pressedKey = -1;
    static int releasedKey = -1;
    static int keyState;
    static int keyHeld;
    static int keyTime;
    static int keyRepeatTime;
    static byte lastGameAction;
    static int pointerX;
    static int pointerY;
    static int pointerStartX;
    static int pointerStartY;
    static int pointerTime;
    static boolean pointerDown;
    static int level;
    static int levelScore;
    static int levelTarget;
    static int levelTime;
    static int timeLeft;
    static int timeBonus;
    static boolean levelComplete = false;
    static int[] columnFill = new int[10];
    static int[] rowFill = new int[9];
    static int boardColumns = 8;
    static int boardRows = 7;
    static int[] cellX = new int[56];
    static int[] cellY = new int[56];
    static int[] cellTargetX = new int[56];
    static int[] cellTargetY = new int[56];
    static int[] cellSpeedX = new int[56];
    static int[] cellSpeedY = new int[56];
    static byte[] cellType = new byte[56];
    static byte[] cellState = new byte[56];
    static byte[] cellFlags = new byte[56];
    static int[] cellTimer = new int[56];
    static int cellCount;
    static int[] markedCells = new int[56];
    static int[] fallDistance = new int[56];
    static int[] fallSpeed = new int[56];
    static int[] dropOffset = new int[56];
    static int[] sparkleFrame = new int[56];
    static int[] sparkleTimer = new int[56];
    static int matchCount;
    static int fallCount;
    static int[] comboX = new int[5];
    static int[] comboY = new int[5];
    static int comboCount;
    static int[] rankScores = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int rank;
    static int nextRank;
    static int gemTypes = 6;
    static int selectX;
    static int selectY;
    static int swapX;
    static int swapY;
    static int bonusFlags = 0;
    static int hintX;
    static int hintY;
    static int hintTargetX;
    static int hintTargetY;
    static int hintTimer;
    static int hintDelay;
    static int[] popupX = new int[32];
    static int[] popupY = new int[32];
    static byte[] popupType = new byte[32];
    static int popupIndex = -1;
    static int popupCount;
    static int popupTimer;
    static int transitionStep;
    static int transitionTimer;
    static int transitionX;
    static int transitionY;
    static int cameraX;
    static int cameraY;
    static int targetCameraX;
    static int targetCameraY;
    static int cameraSpeed;
    static int viewWidth;
    static int viewHeight;
    static int mapColumns;
    static int mapRows;
    static int mapIndex;
    static boolean mapVisible;
    static boolean mapScrolling;
    static int[] cellBonus = new int[56];
    static boolean bonusActive = false;
    static int bonusCount = 0;
    static int bonusTotal = 0;
    static int bonusX;
    static int bonusY;
    static boolean hintShown = false;
    static int colorScheme = 1;
    static int messageId;
    static int messageTimer;
    static int messageX;
    static int messageY;
    static int difficulty = 1;
    static int moveCount;
    static boolean moveMade;
    static int idleTimer;
    static int idleHintTimer = 0;
    static int gemsCleared;
    static int gemsTarget;
    static int specialCount;
    static int specialType;
    static int specialIndex = -1;
    static boolean specialActive = false;
    static int specialX;
    static int specialY;
    static int specialTimer = 0;
    static int explosionX;
    static int explosionY;
    static boolean explosionActive = false;
    static boolean explosionDone;
    static int explosionRadius;
    static int explosionTimer;
    static int explosionFrame;
    static int timeLimit = 90;
    static boolean timeUp = false;
    static int timeWarning;
    static byte[] levelData;
    static final int[] LEVEL_TARGETS = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    static final int[] LEVEL_BONUSES = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int levelIndex;
    static int[] gemCounts = new int[6];
    static int goalType;
    static int goalCount;
    static int goalProgress;
    static int goalX;
    static int goalY;
    static int goalTimer;
    static byte goalGem;
    static int goalBonus;
    static byte firstGem = -1;
    static byte secondGem = -1;
    static byte thirdGem = -1;
    static boolean matchFound;
    static boolean cascadeActive;
    static int cascadeCount = 0;
    static int[] itemX = new int[6];
    static int[] itemY = new int[6];
    static int[] itemTargetX = new int[6];
    static int[] itemTargetY = new int[6];
    static int itemsCollected;
    static int itemIndex;
    static int itemTimer;
    static int itemFrame;
    static int itemState;
    static int[] itemStates = new int[6];
    static int statMatches = 0;
    static int statCombos = 0;
    static int statCascades = 0;
    static int statSpecials = 0;
    static int statBombs = 0;
    static int statHints = 0;
    static int statMoves = 0;
    static int statTime = 0;
    static int statGems = 0;
    static int statLevels = 0;
    static int statBonus = 0;
    static int statPerfect = 0;
    static int statBest = 0;
    static int statTotal = 0;
    static int statGames = 0;
    static int[] statGemCounts = new int[6];
    static int highScore;
    static int highLevel;
    static int totalScore;
    static int finalScore = 0;
    static int resultTimer;
    static int resultStep;
    static int resultIndex = -1;
    static int resultCount;
    static SpriteSheet extraFrames;
    static int dialogId = -1;
    static int dialogTimer;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static boolean dialogOpen;
    static boolean loopFlag = false;
    static int transitionFrom = -1;
    static int transitionTo = -1;
    static int transitionLength;
    static String messageText;
    static String titleText;
    static String bodyText;
    static String[] textLines;
    static int textLineCount;
    static int textScroll;
    static int textHeight;
    static boolean textWrapped;
    static int storyPage;
    static int storyPageCount;
    static int storyTimer;
    static int storyX;
    static int storyY;
    static int storyWidth;
    static int storyHeight;
    static int cursorX;
    static int cursorY;
    static short[] textOffsets;
    static int textCount;
    static int textStart;
    static int textEnd;
    static Entity[] entities = new Entity[256];
    static int entityCount = 0;
    static int entityIndex;
    static boolean entitiesActive;
    static int panelY = 176;
    static boolean canvasReady = false;
    static boolean canvasVisible = true;
    static int fadeAlpha = 0;
    static int fadeDirection = 0;
    static int[] starX = new int[3];
    static int[] starY = new int[3];
    static int starTimer;
    static Random random = new Random();
    static boolean hasCoatAllowed = true;
    static boolean hasScarfAllowed = true;
    static int currentSound = -2;
    static int soundVolume;
    static int nextSound = -2;
    static Player[] players;
    static long soundStartTime = 0L;
    static int soundLoopCount = 0;
    static String[] mediaTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    static int lastSound = -2;
    public static long lastActivityTime = 0L;
    static int inputDelay;
    static int keyMask;
    static int inputFlags2;
    static int keysReleased;
    private static int lastKeyTime;
    private static int keyRepeatDelay;
    static int[] keyBuffer = new int[32];
    static int keyBufferHead = 0;
    static int keyBufferTail = 0;
    static byte[][] resourceData = new byte[2][];
    static short[][] resourceOffsets = new short[2][];
    static String languageCode;
    static int languageIndex;
    static int[] imageOffsets;
    static byte[][] imageData;
    static int backgroundDirty;
    static int backgroundIndex;
    static SpriteSheet textFont;
    static SpriteSheet bigFont;
    static SpriteSheet bodyFont;
    static SpriteSheet[] sprites;
    static SpriteSheet arrowSprite;
    static SpriteSheet bombFrames;
    static boolean slowDevice;
    static int idleCounter;
    static String version = "x.x.x";
    private static String versionProperty = "MIDlet-Version";
    private static String storeName = "ParisHiltonDQ";

    EffectManager() {
        instance = this;
        Display.getDisplay(GameCore.canvas).setCurrent(this);
        setFullScreenMode(true);
        Thread t = new Thread(this);
        t.start();
    }

    protected void showNotify() {
        Thread.yield();
        paused = false;
        resetInput(5);
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }

        if ((getState2() == 2 && currentMenu == keyMapA && pendingCount == 0) || getState2() == 1) {
            playSound(0, 0);
        }
    }

    protected void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    public void refreshDisplay() {
        Display.getDisplay(GameCore.canvas).setCurrent(this);
    }

    public void pauseGame() {
        paused = true;
        backgroundDirty = -1;
        stopSound();
        resetInput(0);
        pendingCount = 0;

        switch (getState2()) {
            case 2:
            case 5:
                if ((currentMenu == menuI || currentMenu == flowerIds || currentMenu == keysB || currentMenu == exitMenuLayout || currentMenu == matchMaskC)) {
                    openMenuWith(currentMenu, 2);
                }
                break;
            case 4:
                if (canUndo()) {
                    tryRepaint();
                }
                // fall through
            default:
                break;
        }
    }

    public void resumeIfReady() {
        if (canvasReady && canvasVisible) {
            maybeResetState(true);
        }
    }

    public void run() {
        setState(0);

        while (!paused2) {
            long frameStart = System.currentTimeMillis();
            Thread.yield();

            if (!paused) {
                updateInput();
                dirty = false;
                tick();
                dirty = true;
                repaint();
                serviceRepaints();

                boolean shouldSleep;
                boolean cond = state == 0;

                shouldSleep = true;

                if (cond && flashTimer != 1) {
                    shouldSleep = false;
                }

                cond = state == 1;

                if (cond && loadProgress != -2) {
                    shouldSleep = false;
                }

                if (shouldSleep) {
                    try {
                        for (long now = System.currentTimeMillis();
                             (now - frameStart) < 71L && now >= frameStart;
                             now = System.currentTimeMillis()) {
                            Thread.sleep(0L);
                        }

                    } catch (Exception ex) {
                    }

                }

                if (idleCounter >= 5) {
                    slowDevice = true;
                } else {
                    slowDevice = false;
                    if (inputFlags2 != 0) {
                        // The constant packs a five-key sequence, one key bit index per byte.
                        if ((inputFlags2 & 1 << (int) ((77326780163L >> (5 - idleCounter - 1 << 3)) & 0xffL)) != 0) {
                            idleCounter++;
                        } else {
                            idleCounter = 0;
                        }
                    }
                }

                onIdle();
            }
        }

        GameCore.getInstance().destroy(true);
    }

    static synchronized void tick() {
        try {
            frameCounter++;
            if (isActive() && state != 2 && state != 5) {
                updateTransition();
                if (!loopFlag) {
                    flashTimer++;

                    switch (state) {
                        case 0:
                            loadStage();
                            break;

                        case 1:
                            updateLoading();
                            break;

                        case 4:
                            stepFrame();
                            break;

                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        default:
                            break;

                        case 7:
                            resumeGame();
                            break;

                        case 12:
                        case 18:
                            handleInput();
                            break;

                        case 13:
                            handleConfirm();
                            break;

                        case 14:
                            handleInput2();
                            break;

                        case 15:
                            stepMove2();
                            break;

                        case 16:
                            moveCursor();
                            break;

                        case 17:
                            updateFrame2();
                            break;
                    }

                    return;
                } else {
                    removeDeadSprites();

                    if (state == 4) {
                        updateTimers();
                    }
                }

                return;
            }

            flashTimer++;

            switch (state) {
                case 0:
                    loadStage();
                    break;

                case 1:
                    updateLoading();
                    break;

                case 2:
                    tickMenu();
                    break;

                case 4:
                    stepFrame();
                    break;

                case 5:
                    tickIdle();
                    break;

                case 7:
                    resumeGame();
                    break;

                case 12:
                    handleInput();
                    break;

                case 13:
                    handleConfirm();
                    break;

                case 14:
                    handleInput2();
                    break;

                case 15:
                    stepMove2();
                    break;

                case 16:
                    moveCursor();
                    break;

                case 17:
                    updateFrame2();
                    break;

                case 18:
                    handleInput();
                    break;

                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public synchronized void paint(Graphics g) {
        if (!dirty)
            return;
        dirty = false;
        screenGraphics2 = g;

        try {
            switch (state) {
                case 0:
                    drawLoading(g);
                    break;

                case 1:
                    paintLoading(g);
                    break;

                case 4:
                    drawState(g);

                    if (canUndo())
                        arrowSprite.drawSprite(g, 0, 12, 317, 0, 0, 0);
                    break;

                case 2:
                case 5:
                    paintDialog(g);
                    break;

                case 7:
                    paintMenu2(g);
                    break;

                case 12:
                    paintMenu(g);
                    break;

                case 13:
                    drawMainMenu(g);
                    break;

                case 14:
                    drawMap(g);
                    break;

                case 15:
                    drawMoveMarker(g);
                    break;

                case 16:
                    drawStageGrid(g);
                    break;

                case 17:
                    paintOverlay(g);
                    break;

                case 18:
                    paintFrame(g);
                    break;

                case 3:
                case 6:
                default:
                    break;
            }

            if (isActive() && state != 2 && state != 5) {
                drawMenu(g);
            }
        } catch (Exception _ex) {
        }

        screenGraphics2 = null;
    }

    static void setState(int newState) {
        state = newState;
        flashTimer = -1;
    }

    static int getState2() {
        return state;
    }

    static void pushState() {
        historyPos++;
        cellColumns[historyPos] = state;
        frameData[historyPos] = currentMenu;
        cellRows[historyPos] = cursorIndex;
        cursorIndex = 1;
        flashTimer = 0;
    }

    static void popState() {
        state = cellColumns[historyPos];
        openMenuWith(frameData[historyPos], cellRows[historyPos]);
        historyPos--;
        flashTimer = 0;
    }

    static void resetStack() {
        historyPos = -1;
        flashTimer = 0;
    }

    private static void openMenu(int menuArray[]) {
        pushState();
        openMenuWith(menuArray, 1);
    }

    // A menu holds its title first and its two soft-key labels last. Item flags:
    // 0x10000 locked, 0x20000 hidden, 0x40000 highlighted, 0x80000 skipped by the cursor.
    private static void openMenuWith(int menuArray[], int cursor) {
        if (menuArray == keyMapA) {
            for (int i = 3; i < keyMapA.length - 5; i++) {
                keyMapA[i] |= 0x10000;
                keyMapA[i] |= 0x80000;
            }
        }

        gameOver = false;
        for (int i = 0; i <= historyPos; i++)
            if (cellColumns[i] == 4) {
                gameOver = true;
                break;
            }

        if (menuArray == gemIds) {
            for (int i = 0; i < gemIds.length - 3; i++) {
                if ((bonusFlags & 1 << i) == 0)
                    gemIds[i + 1] |= 0x10000;
                else
                    gemIds[i + 1] &= ~0x10000;
            }

        }
        combo = 0;
        currentMenu = menuArray;
        cursorIndex = cursor;
        itemCount = sceneLength = 0;
        for (int j = 1; j <= currentMenu.length - 3; j++)
            if ((currentMenu[j] & 0x20000) == 0) {
                itemCount++;
                if ((currentMenu[j] & 0x80000) == 0) {
                    sceneLength++;
                    textFont.prepareText(getItemName(currentMenu[j] & 0xffff));
                    if (SpriteSheet.glyphWidth > combo)
                        combo = SpriteSheet.glyphWidth;
                }
            }

        if (sceneLength > 0) {
            while ((currentMenu[cursorIndex] & 0xa0000) != 0) {
                cursorIndex++;
                if (cursorIndex > currentMenu.length - 3)
                    cursorIndex = 1;
            }
        }
        queuedLeft = currentMenu[currentMenu.length - 2];
        queuedRight = currentMenu[currentMenu.length - 1];
        if (menuArray == keyMapA && menuArray[0] == 0 && state == 2)
            playSound(0, 0);
    }

    static int iconForItem(int itemId) {
        if (itemId == 56)
            return 20;
        if (itemId == 7)
            return 23;
        if (itemId == 57)
            return 21;
        if (itemId == 58)
            return 22;
        return -1;
    }

    static void drawHudBars() {
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(0, 308, 240, 12);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 290, 240, 18);
    }

    private static void drawItemPair(Graphics g, int leftItem, int rightItem) {
        Graphics g1 = g;
        int i = leftItem;
        int j = rightItem;
        int k = i;
        if (j != 63) {
            textFont.setPalette(4);
            textFont.drawText(g1, getString(j), 20, 305, 36);
            int l = iconForItem(j);
            if (l >= 0)
                sprites[20].drawSprite(g1, l, 10, 299, 0, 0, 0);
        }
        if (k != 63) {
            textFont.setPalette(4);
            textFont.drawText(g1, getString(k), 220, 305, 40);
            int i1 = iconForItem(k);
            if (i1 >= 0)
                sprites[20].drawSprite(g1, i1, 230, 299, 0, 0, 0);
        }
    }

    private static void drawMenuList(Graphics g, boolean rightAligned) {
        int xPos = rightAligned ? 210 : (240 - combo) / 2 + 8;
        int totalHeight = (itemCount - 1) * 18;
        int yPos = 170 - totalHeight / 2 - 18;
        if (currentMenu[0] == 3)
            yPos = 170 - totalHeight / 2 - 18;
        if ((currentMenu[0] & 0xffff) != 63) {
            if (gameOver) {
                textFont.setPalette(0);
                textFont.setStyle(1);
                textFont.drawShadowText(g, getItemName(currentMenu[0] & 0xffff), 120, 81, 3);
            } else {
                int l = 28;
                String s = getItemName(currentMenu[0] & 0xffff);

                if (s.indexOf("\n") != -1) {
                    l = 26;
                }

                bodyFont.drawShadowText(g, s, 120, l, 3);
            }
        }
        int itemIndex = 1;
        int endIndex = currentMenu.length - 3;
        int rowIndex = 1;

        for (int idx = itemIndex; idx <= endIndex; idx++) {
            int menuItem = currentMenu[idx];
            if ((menuItem & 0x20000) == 0) {
                int colorIdx;
                if ((menuItem & 0x10000) != 0)
                    colorIdx = 6;
                else if ((menuItem & 0xffff) == 358)
                    colorIdx = 8;
                else if ((menuItem & 0x40000) != 0)
                    colorIdx = 10;
                else
                    colorIdx = 4;

                textFont.setPalette(colorIdx);
                textFont.drawText(g, getItemName(menuItem & 0xffff), xPos, yPos + rowIndex * 18, rightAligned ? 10 : 6);
                rowIndex++;
            }
        }

        if (currentMenu == keysB) {
            String s1 = getString(36);
            textFont.setPalette(12);
            textFont.setStyle(1);
            textFont.prepareText(s1, 206, 320);
            textFont.drawAligned(screenGraphics, s1, SpriteSheet.alignCenter, 120, 170 - totalHeight - 18, 0, -1, 33);
        }
    }

    private static void drawSelectedItem(Graphics g, boolean rightAligned) {
        if (sceneLength <= 0)
            return;
        int x = rightAligned ? 210 : (240 - combo) / 2 + 8;
        int totalHeight = (itemCount - 1) * 18;
        int baseY = 170 - totalHeight / 2 - 18;
        if (currentMenu[0] == 3)
            baseY = 170 - totalHeight / 2 - 18;
        int selectedItem = currentMenu[cursorIndex];
        int visibleRow = cursorIndex;

        for (int i = 1; i < cursorIndex; i++) {
            if ((currentMenu[i] & 0x20000) != 0)
                visibleRow--;
        }

        int y = baseY + visibleRow * 18;
        String itemText = getItemName(selectedItem & 0xffff);
        textFont.prepareText(itemText);
        int paletteIdx;
        if (pendingCount > 0)
            paletteIdx = 7;
        else if ((selectedItem & 0x10000) != 0)
            paletteIdx = 7;
        else
            paletteIdx = 5;
        textFont.setPalette(paletteIdx);
        int iconX = x - 12;
        if (rightAligned)
            iconX -= SpriteSheet.glyphWidth;

        textFont.drawText(g, itemText, x, y, rightAligned ? 10 : 6);
        sprites[26].drawSpriteFrame(g, 1, frameCounter % 8, iconX, y, 0, 0, 0);

        if (hintTimer2 > 0) {
            bombFrames.drawSpriteFrame(g, 2, (6 - hintTimer2) % 6, iconX - 4, y - 4, 0, 0, 0);
            hintTimer2--;
        }

        if (currentMenu == gemIds && (selectedItem & 0x10000) != 0) {
            String hintText = getString(196);
            textFont.setPalette(12);
            textFont.setStyle(1);
            textFont.prepareText(hintText, 206, 320);
            textFont.drawAligned(g, hintText, SpriteSheet.alignCenter, 120, 258, 0, -1, 33);
        }
    }

    static String getItemName(int itemIndex) {
        if (itemIndex == 21) {
            if (!hasCoatAllowed)
                return getString(itemIndex + 1);
            return getString(itemIndex);
        }
        if (itemIndex == 23) {
            if (!hasScarfAllowed)
                return getString(itemIndex + 1);
            return getString(itemIndex);
        }
        if (itemIndex == 25)
            return getString(itemIndex + colorScheme);
        return getString(itemIndex);
    }

    static void drawCurrentItem() {
        queuedLeft = currentMenu[currentMenu.length - 2];
        queuedRight = currentMenu[currentMenu.length - 1];
        if ((currentMenu[cursorIndex] & 0x10000) != 0) {
            if (queuedLeft == 57)
                queuedLeft = 63;
            if (queuedRight == 57)
                queuedRight = 63;
        }
        drawHudBars();
        drawItemPair(screenGraphics, queuedLeft, queuedRight);
    }
}
