package BUBA;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static SplashScreen engine;
    public static Thread gameThread; // Game Thread
    public static Graphics graphics;
    public static int frameCount;
    public static long lastFrameTime;
    public static int gameStatus;
    public static int[] flagBits;
    public static int lives;
    public static byte[][][] cellGrid;
    public static byte[] keyBuffer;
    public static int[] randomTable;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int currentState;
    public static int channelJ;
    public static int channelK;
    public static int channelL;
    public static BitmapFont dialogSprite;
    public static BitmapFont aimSprite;
    public static int menuCursor;
    public static boolean needsRedraw;
    public static int stageNumber;
    public static int stageTotal;
    public static int lastStage;
    public static int worldNumber;
    public static int currentScore;
    public static int highScore;
    public static int timeLimit;
    public static int timeElapsed;
    public static int chainCount;
    public static boolean levelCleared;
    public static int gameTicks;
    public static int idleTicks;
    public static int aimIdleTicks;
    public static BitmapFont titleSprite;
    public static int roundCount;
    public static int gameMode;
    public static boolean isPaused;
    public static boolean isSelecting;
    public static int totalScore;
    public static int leftSoftkeyText;
    public static int rightSoftkeyText;
    public static BitmapFont bgSprite;
    public static int goalCount;
    public static int bonusLevel = 0;
    public static boolean useHardwareSurface = true;
    int hitCount = 0;
    public static int createPanels = 0;
    public static int[] colorTable;
    public static boolean helpVisible;
    public static int bgColor;
    public static Image logoImage = null;
    public static int level;
    public static int bonusPoints;
    public static int increment;
    public static int difficulty;
    public static int combo;
    public static int timer;
    public static BitmapFont effectSprite;
    public static int cameraX;
    public static int cameraY;
    public static int scrollSpeed;
    static int[] eventQueue = new int[50];
    public static int animFrame;
    public static short[] shortTable;
    public static int animPhase;
    public static int animStep;
    public static int currentStep;
    public static int frameTick;
    public static int levelIndex;
    public static int hitCounter;
    public static int comboTimer;
    public static int cursorX;
    public static int cursorY;
    public static BitmapFont hudSprite;
    public static Sprite activeSprite;
    public static Sprite cursorSprite;
    public static int targetX;
    public static int targetY;
    public static short[] textIds;
    public static short[] levelTable;
    public static int stageTimer;
    public static int stageFlags;
    static boolean inMainMenu;
    public static final boolean[] screenFlags = {true, true, false, false, false, false, false, true, true, true};
    public static int scoreBonus;
    public static int timeBonus;
    public static int lifeBonus;
    public static int aimStep = 0;
    public static int aimAngle = 90;
    static int[] menuRows = new int[2];
    static int[] menuCols = new int[2];
    public static int selectedIndex = -1;
    public static boolean quitRequested;
    public static int pickupCount;
    public static int pickupTotal;
    public static int enemyCount;
    public static int enemyTotal;
    public static short[] pathTable;
    public static short[] spawnTable;
    public static int statScore;
    public static int statPlayTime;
    public static int statItems;
    public static int statBonuses;
    public static int statDeaths;
    static long[] stageResults = new long[11];
    public static int selectedLevel;
    public static short[] objectTable;
    public static short[] objectFlags;
    public static int rankChoice;
    static byte[] digitBuffer = new byte[6];
    public static short[] layoutTable;
    static int[] clipRect = new int[4];
    public static int objectLimit;
    public static int objectCount;
    public static int maxObjects;
    public static boolean compactMode;
    public static short[] objectTypes;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] objectState;
    public static byte[] objectFrame;
    public static byte[] objectTimer;
    public static BitmapFont objectSprite;
    public static int objectSpriteId;
    public static boolean loadingDone;
    public static int loadingStep;
    public static byte[] hintText;
    public static short[] tipTextIds;
    public static short tipTextId;
    public static BitmapFont cupSprite;
    public static boolean cupRedraw;
    public static Sprite menuAnimation;
    public static BitmapFont menuBackground;
    public static int savedMenuRow;
    public static int savedMenuCol;
    public static int menuScroll;
    public static boolean optionsChanged;
    public static boolean skipBackgroundReset = false;
    public static short[] endingTextIds;
    public static BitmapFont previewSprite;
    public static BitmapFont previewOverlay;
    public static int previewIndex;
    public static int previewSpriteId;
    public static int previewFrameIndex;
    public static int previewPalette;
    public static boolean confirmShowTitle = true;
    public static int confirmTitleText;
    public static int confirmMessageText;
    public static int confirmYesState;
    public static int confirmNoState;
    public static boolean confirmCanCancel;
    public static byte[] levelData;
    public static BitmapFont statsSprite;
    public static int hintSlide;
    public static boolean hintOpening;
    public static boolean goToEnding;
    public static int lastMenuChoice = 0;
    public static short[] statLabelIds = new short[11];
    public static int[] statExtras = new int[11];
    public static int[] statValues = new int[11];
    public static byte[] statFormats = new byte[11];
    public static byte[] numberBuffer = new byte[8];
    public static byte[] smallNumberBuffer = new byte[3];
    public static int timerUpdates;

    public static final void allocateObjectArrays()
    {
        // objectLimit is clamped first so it never exceeds the arrays sized below.
        if (objectLimit > maxObjects)
        {
            objectLimit = maxObjects;
        }

        // In compact mode objectTypes holds a single entry instead of one per object; the other
        // per-object arrays are always maxObjects long.
        if (compactMode)
        {
            objectTypes = new short[1];
        }
        else
        {
            objectTypes = new short[maxObjects];
        }

        objectX = new short[maxObjects];
        objectY = new short[maxObjects];
        objectState = new short[maxObjects];
        objectFrame = new byte[maxObjects];
        objectTimer = new byte[maxObjects];
        objectCount = 0;
        aimSprite = getSpriteDefault(63);

        // skipBackgroundReset is one-shot: it skips prepareBackground(4) on this call only and is
        // cleared here.
        if (!skipBackgroundReset)
        {
            prepareBackground(4);
        }
        else
        {
            skipBackgroundReset = false;
        }
    }

    /**
     * Drops every per-object array and the sprite, with objectSpriteId back to -1.
     * allocateObjectArrays must run again before any object array is used.
     */
    public static final void freeObjectArrays()
    {
        objectSprite = null;
        objectSpriteId = -1;
        objectTypes = null;
        objectX = null;
        objectY = null;
        objectState = null;
        objectFrame = null;
        objectTimer = null;
    }

    public static final void enterState(int state, int event)
    {
        switch (event)
        {
            case 0:
                leaveStage(0);
                clearSpriteCache();
                loadGame();

                return;

            case 2:
                prepareBackground(0);
                helpVisible = false;
                initSprites2();
                initSprites3();
                loadSprites();
                bgSprite = getSpriteDefault(55);
                SplashScreen engineRef = engine;
                GloftGLMH midlet = SplashScreen.midlet;

                // When GloftGLMH.paused is set, sound is reset, re-enabled and sound 228 restarted
                // before moving to state 3.
                if (GloftGLMH.paused)
                {
                    SoundServer.resetSlots();
                    SoundServer.enabled = true;
                    playSoundEffect(228, false);
                }

                switchState(3);
                return;
        }
    }

    public static final void onSceneEvent(int state, int event)
    {
        switch (event)
        {
            case 0:
                prepareBackground(0);
                initSprites2();
                initSprites3();
                setAnimFrame(addSpriteAt(loadDialog(40), 0, 120, 160, 0, 0, 1, true), 1);
                helpVisible = true;
                bgColor = -16777216;
                return;

            case 1:
                helpVisible = false;
                dialogSprite = null;
                return;

            case 2:
                updateAllChannels();

                // The screen stays until event 1 arrives; sprites and tables are loaded only then,
                // right before state 2.
                if (consumeEvent(1))
                {
                    loadSprites();
                    loadTables();
                    switchState(2);
                }

                return;

            case 3:
                if (needsRedraw)
                {
                    closeDialog();
                }
                else
                {
                    loadAssets(0);
                }

                rebuildGroup(0, false);
                return;
        }
    }

    public static final void handleLoadScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                bgSprite = getSpriteDefault(55);
                loadEffect(29, 4);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                pollInput();

                if (hasKeyState(393248))
                {
                    // When cell flag 0 reads 1, sound is reset, enabled and 228 played before
                    // leaving for state 3.
                    if (getCellFlag(0) == 1)
                    {
                        SoundServer.resetSlots();
                        SoundServer.enabled = true;
                        playSoundEffect(228, false);
                    }

                    isSelecting = false;
                    switchState(3);
                }

                return;

            case 3:
                drawScreen(false);

                if (needsRedraw)
                {
                    BitmapFont font = sprites[0];
                    font.setPalette(0);
                    font.drawText(graphics, getResource(2318), 120, 106, 3);
                    drawPanel(graphics, -1, 1844);
                }

                return;

            case 7:
                switchState(2);
        }
    }

    public static final void handleCountScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                prepareBackground(3);
                return;

            case 2:
                // With no lives left this screen never advances on its own.
                if (lives > 0)
                {
                    switchState(4);
                }

                return;

            case 3:
                if (needsRedraw)
                {
                    closeDialog();
                }

                return;
        }
    }

    public static final void handleHintScreen(int state, int event)
    {

        switch (event)
        {
            case 0:
                loadingDone = false;
                loadingStep = 0;
                hintSlide = -1;
                // The hint text and its opening slide exist only with sound enabled; otherwise
                // hintSlide stays -1 and no box is shown.
                if (SoundServer.enabled)
                {
                    hintText = getResource(2375);
                    sprites[0].setPalette(0);
                    hintOpening = true;
                }
                return;

            case 1:
                hintText = null;
                hintSlide = 0;
                hintOpening = false;
                return;

            case 2:
                long frameTime = lastFrameTime;

                resetHud();
                // Loading only advances while the hint box is fully up (hintSlide above 10) or
                // gone (-1), never while it slides. With sound disabled hintSlide stays -1, so a
                // step runs every frame.
                if (hintSlide > 10 || hintSlide == -1)
                {
                    if (loadingDone)
                    {
                        if (hasAnyKey())
                        {
                            switchState(9);
                        }
                    }
                    else
                    {
                        // One step per frame, so the progress bar is redrawn between heavy loads.
                        // Steps 11 to 13 and 24 do nothing, 15 to 22 load pack offsets 0 to 7, and
                        // any step past 24 only sets loadingDone.
                        switch (loadingStep)
                        {
                            case 0:
                                loadPackEntries(12);
                                loadLevelData();
                                break;
                            case 1:
                                prepareLevel();
                                break;
                            case 2:
                                getSpriteDefault(63);
                                getSpriteDefault(65);
                                getSpriteDefault(66);
                                break;
                            case 3:
                                getSpriteNoExtra(67, false);
                                getSpriteDefault(68);
                                break;
                            case 4:
                                getSpriteDefault(69);
                                break;
                            case 5:
                                getSpriteDefault(70);
                                break;
                            case 6:
                                getSpriteDefault(71);
                                break;
                            case 7:
                                getSpriteDefault(72);
                                break;
                            case 8:
                                getSpriteDefault(73);
                                break;
                            case 9:
                                unloadPack(12);
                                break;
                            case 10:
                                initTiles();
                                initTileAnimations();
                                break;
                            case 11:
                            case 12:
                            case 13:
                            case 24:
                                break;
                            case 14:
                                readDataFile();
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                                loadPackAtOffset(loadingStep - 15);
                                break;
                            case 23:
                                startLevel();
                                break;
                            default:
                                loadingDone = true;
                        }

                        ++loadingStep;
                    }
                }

                return;

            case 3:
                if (needsRedraw)
                {
                    closeDialog();
                }

                drawHintBar();
                if (!loadingDone)
                {
                    // Once every step has run and only the final pass remains, the bar area is
                    // restored from the offscreen image instead of drawn.
                    if (loadingStep > 24)
                    {
                        graphics.setClip(0, 270, 240, 9);
                        drawOffscreen();
                    }
                    else
                    {
                        drawProgress(loadingStep, 23, true, true);
                    }
                }
                else if (frameCount % 14 < 7)
                {
                    // After loading, the prompt blinks on a 14-frame cycle: frames 0 to 6 restore
                    // the area from offscreen, frames 7 to 13 draw the text.
                    graphics.setClip(0, 253, 240, 15);
                    drawOffscreen();
                }
                else
                {
                    int index = 0;
                    sprites[index].setPalette(0);
                    sprites[index].drawText(graphics, getResource(1852), 120, 260, 3);
                }

                drawHintSteps();
        }
    }

    public static final void resetHud()
    {
        if (!SoundServer.enabled)
        {
            return;
        }
        else
        {
            // hintSlide runs from -1 up to 15 while opening, then drops to 10 and is raised to 11
            // on that same call, and closing counts it back down to -1. Values above 10 draw the
            // box at its top position, so steps 11 to 15 hold it still for a few frames.
            if (hintOpening)
            {
                if (hintSlide == 15)
                {
                    hintSlide = 10;
                    hintOpening = false;
                }

                ++hintSlide;
            }
            else if (hintSlide >= 0)
            {
                --hintSlide;
            }
        }
    }

    public static final void drawHintBar()
    {
        // -1 means the hint has not opened yet or has fully closed, so there is nothing to erase.
        if (!SoundServer.enabled || hintSlide == -1)
        {
            return;
        }
        else
        {
            // Restores the strip behind the fully raised box (top 280, 40 rows) before
            // drawHintSteps draws it at its new position, so a box moving down leaves no trail.
            graphics.setClip(15, 280, 210, 40);
            drawOffscreen();
            drawHint();
        }

    }

    public static final void drawHintSteps()
    {
        // At hintSlide 0 the box lies wholly below the screen, so nothing is drawn.
        if (!SoundServer.enabled || hintSlide == 0)
        {
            return;
        }
        else
        {
            // The hint box slides up from the bottom edge, 4 pixels per step
            int top = 320 - (('\n' < hintSlide ? 1 : 0) != 0 ? 10 : hintSlide / 1) * 4;
            // The clip height is 320 minus top, so only the part of the box already above the
            // bottom edge is drawn. At hintSlide 5 top is 300 and 20 of the 40 rows show; at 10 or
            // more top is 280 and the whole box shows.
            graphics.setClip(15, top, 210, 320 - top);
            graphics.setColor(16777215);
            graphics.fillRect(15, top, 210, 40);
            graphics.setColor(16763194);
            graphics.fillRect(16, top + 1, 208, 38);
            drawBytes(sprites[0], graphics, hintText, 120, top + 6, 1);
        }
    }

    /**
     * The reads must stay in this order: each array is prefixed by its int length and follows the
     * previous one in resource 19. A failed read yields null for that array, and later reads
     * continue from wherever the stream stopped.
     */
    public static final void readDataFile()
    {
        DataInputStream stream = openResource(19);
        levelData = readByteArray(stream);
        layoutTable = readShortArray(stream);
        objectTable = readShortArray(stream);
        shortTable = readShortArray(stream);
        textIds = readShortArray(stream);
        levelTable = readShortArray(stream);
        Unit.dirX = readByteArray(stream);
        Unit.dirY = readByteArray(stream);
        Unit.unitSpeed = readByteArray(stream);
        Unit.unitTurn = readByteArray(stream);
        spawnTable = readShortArray(stream);
        tipTextIds = readShortArray(stream);
        pathTable = readShortArray(stream);
        objectFlags = readShortArray(stream);
        endingTextIds = readShortArray(stream);
    }

    /**
     * Reads an int count, then exactly that many bytes. Any exception, such as end of stream or a
     * negative count, is swallowed and gives null; a count of 0 gives an empty array, not null.
     */
    public static final byte[] readByteArray(DataInputStream stream)
    {
        try
        {
            byte[] bytes;
            stream.readFully(bytes = new byte[stream.readInt()]);
            return bytes;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Same framing as readByteArray, with each element a big-endian 16-bit value. Null on any
     * failure, an empty array for a count of 0.
     */
    public static final short[] readShortArray(DataInputStream stream)
    {
        try
        {
            short[] values;
            int index;
            if ((values = new short[stream.readInt()]).length > 0)
            {
                for (index = 0; index < values.length; ++index)
                {
                    values[index] = (short)stream.readShort();
                }
            }

            return values;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Same framing with 32-bit elements.
     */
    public static final int[] readIntArray(DataInputStream stream)
    {
        try
        {
            int[] values;
            int index;
            if ((values = new int[stream.readInt()]).length > 0)
            {
                for (index = 0; index < values.length; ++index)
                {
                    values[index] = stream.readInt();
                }
            }

            return values;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    public static final void handleTimeScreen(int state, int event)
    {
        switch (event)
        {
            case 2:
                ++gameTicks;
                // idleTicks counts frames since event 9 was last seen; aimIdleTicks does the same
                // for event 10.
                if (consumeEvent(9))
                {
                    idleTicks = 0;
                }
                else
                {
                    ++idleTicks;
                }

                if (consumeEvent(10))
                {
                    aimIdleTicks = 0;
                }
                else
                {
                    ++aimIdleTicks;
                }

                tickStageSequence();
                updateEffects();
                updateGame();

                // Event 51 is checked first, so when 51 and 50 come in the same frame the level
                // ends as not cleared.
                if (consumeEvent(51))
                {
                    playSoundEffect(230, false);
                    levelCleared = false;
                    switchState(7);
                }
                else if (consumeEvent(50))
                {
                    // Mode 4 ends a cleared level without sound 229.
                    if (gameMode != 4)
                    {
                        playSoundEffect(229, false);
                    }

                    levelCleared = true;
                    switchState(7);
                }

                if (hasKeyState(131072))
                {
                    pushState(19);
                }

                if (consumeEvent(55))
                {
                    addScore(1000000);
                }

                return;

            case 3:
                // At most one updateTimers call per drawn frame, until timerUpdates reaches 0.
                if (timerUpdates > 0)
                {
                    updateTimers();
                    --timerUpdates;
                }

                drawStatusBar();
                // The top bit of this state's flag word turns on the cell overlay.
                if ((flagBits[state] & Integer.MIN_VALUE) != 0)
                {
                    drawCellsOverlay();
                    aimSprite.drawFrameAt(graphics, 9, 0, 320);
                }

                return;

            case 7:
                pushState(19);
        }
    }

    public static final void handleResultScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                // Dropping the menu background here makes the main menu load it again on its next
                // entry.
                menuBackground = null;
                isSelecting = true;

                // The ending flag wins, then mode 2, then mode 1 picks a level before state 5;
                // every other mode goes straight to 5.
                if (goToEnding)
                {
                    switchState(32);
                }
                else if (gameMode == 2)
                {
                    if (!isLoaded())
                    {
                        // These fields describe the dialog entered through state 27: yes leads to
                        // 31, no to 17, with no cancel and no title.
                        confirmTitleText = 1868;
                        confirmMessageText = 1867;
                        confirmYesState = 31;
                        confirmNoState = 17;
                        leftSoftkeyText = 1846;
                        rightSoftkeyText = 1860;
                        confirmCanCancel = false;
                        confirmShowTitle = false;
                        switchState(27);
                    }
                    else
                    {
                        // In mode 2 the last stage leads to state 32, any other to 31.
                        switchState(selectedLevel == lastStage ? 32 : 31);
                    }
                }
                else if (gameMode == 1)
                {
                    pickLevel();
                    switchState(5);
                }
                else
                {
                    switchState(5);
                }
        }
    }

    public static final void handleCupScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                loadingStep = 0;
                ++roundCount;
                saveRecords();
                loadTables();
                tipTextId = tipTextIds[nextRandom(tipTextIds.length)];
                cupSprite = loadSpriteById(54, false);
                cupSprite.directDraw = true;
                cupSprite.cacheEnabled = true;
                return;

            case 1:
                cupSprite = null;
                return;

            case 2:
                long frameTime = lastFrameTime;

                // One step per frame, as on the hint screen. Steps 2 to 8 call updateBounds with 0
                // to 6 and request a collection after each. Any step past 11 switches to state 6,
                // and loadingStep still advances after that.
                switch (loadingStep)
                {
                    case 0:
                        break;
                    case 1:
                        loadCurrentLevel();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        updateBounds(loadingStep - 2);
                        System.gc();
                        break;
                    case 9:
                        ensureTitleSprite();
                        break;
                    case 10:
                        initMenu();
                        resetCursor();
                        break;
                    case 11:
                        drawMenuIcon();
                        // The preview is loaded only for a valid, locked index outside world 10;
                        // otherwise both preview sprites are cleared.
                        if (previewIndex >= 0 && !isUnlocked(previewIndex) && worldNumber != 10)
                        {
                            loadPreviewSprite();
                            break;
                        }

                        previewSprite = null;
                        previewOverlay = null;
                        break;
                    default:
                        switchState(6);
                }

                ++loadingStep;
                return;

            case 3:
                if (needsRedraw)
                {
                    drawHint();
                    cupSprite.drawFrameAt(graphics, 0, 120, 160);

                    if (cupRedraw)
                    {
                        cupSprite.drawFrameAt(graphics, 0, 120, 160);
                        cupRedraw = false;
                    }

                    drawBackdrop(graphics, 768);
                    byte[] tipText = getResource(tipTextId);
                    BitmapFont font = sprites[0];
                    font.selectPalette(0);
                    font.wrapLines(tipText, 200);
                    drawBytes(font, graphics, tipText, 120, 160, 3);
                }

                drawProgress(loadingStep, 10, needsRedraw, false);
                return;

            case 7:
                cupRedraw = true;
        }
    }

    public static final void loadPreviewSprite()
    {
        // Only the one cached frame is kept; the sprite's pixelData reference is dropped once that
        // frame is cached.
        loadFrames(previewIndex);
        previewSprite = createSprite(previewSpriteId, previewPalette, false);
        previewSprite.cacheFrame(previewPalette, previewFrameIndex);
        previewSprite.pixelData = null;
        previewOverlay = loadDialog(53);
    }

    public static final void resetAllData()
    {
        initSprites2();
        resetMenuData();
        resetStageData();
        resetCursorData();
        resetEffectData();
        resetTitleData();
        resetRoundData();
        resetBoundsData();
        resetIconData();
    }

    public static final void handleMainMenuScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                inMainMenu = true;
                gameMode = 0;
                roundCount = 0;
                selectedLevel = -1;
                goToEnding = false;
                showPanel(23);
                // Restores the cursor saved when an item was last picked, so returning lands on
                // the same entry.
                menuRows[0] = savedMenuRow;
                menuCols[0] = savedMenuCol;
                menuScroll = 0;
                if (isSelecting)
                {
                    playSoundEffect(228, false);
                    System.out.println("333333333333333333333333333333333");
                    isSelecting = false;
                }

                optionsChanged = false;

                if (menuBackground == null)
                {
                    menuBackground = loadDialog(57);
                }

            // Entry falls through to here, which only breaks.
            default:
                break;

            case 1:
                menuAnimation = null;
                resetSlot(0);
                break;

            case 2:
                pollInput();
                if (consumeEvent(12))
                {
                    savedMenuRow = menuRows[0];
                    savedMenuCol = menuCols[0];
                    int choice = getCellFlag(0);
                    lastMenuChoice = choice;
                    System.out.println(new StringBuffer().append("I am selecting from main menu...nextstate.").append(choice).toString());
                    // Only the listed choices leave the menu; any other ends the update with the
                    // menu still active. 101 is mapped to state 23.
                    switch (choice)
                    {
                        // Quit saves records first and pushes state 22 instead of switching,
                        // returning before inMainMenu is cleared.
                        case 22:
                            saveRecords();
                            System.out.println("I select menu quit");
                            quitRequested = true;
                            pushState(choice);
                            return;

                        case 26:
                            break;

                        case 27:
                            confirmTitleText = 2357;
                            confirmMessageText = 2314;
                            confirmNoState = 9;
                            leftSoftkeyText = 1846;
                            // -1 leaves the right softkey without text.
                            rightSoftkeyText = -1;
                            break;

                        case 37:
                            gameThread = null;
                            break;

                        case 101:
                            choice = 23;
                            break;

                        default:
                            return;
                    }

                    inMainMenu = false;
                    switchState(choice);
                }
                break;

            case 3:
                drawScreen(false);
                if (needsRedraw)
                {
                    drawPanel(graphics, -1, 1844);
                }

                // The background is drawn every frame, not only when needsRedraw is set; entry
                // loads it if it is missing.
                menuBackground.drawFrameAt(graphics, 0, 0, 120);
        }
    }

    public static final void handleConfirmScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                showPanel(24);
                // The cursor starts on row 0 with sound enabled and row 1 without.
                selectMenuOption(0, 0, SoundServer.enabled ? 0 : 1);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                pollInput();
                // Key 65536 goes back to state 9 before any selection is read; of the items, only
                // flag 3 leads on, to state 11.
                if (hasKeyState(65536))
                {
                    switchState(9);
                }
                else if (!consumeEvent(12))
                {
                    return;
                }
                else if (getCellFlag(0) == 3)
                {
                    switchState(11);
                }

                return;

            case 3:
                drawScreen(true);
        }
    }

    public static final void handleRankScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                gameMode = 4;
                showPanel(30);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                pollInput();

                if (hasKeyState(65536))
                {
                    switchState(9);
                }
                else if (consumeEvent(12))
                {
                    // The chosen rank is the frame index shown by slot 0.
                    rankChoice = getFrameIndex(0);
                    switchState(30);
                }

                return;

            case 3:
                drawScreen(true);
        }
    }

    public static final void handleBonusScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                // statsSprite is loaded once and kept across visits; nothing here clears it.
                if (statsSprite == null)
                {
                    statsSprite = loadSpriteById(56, false);
                    statsSprite.directDraw = true;
                    statsSprite.cacheEnabled = true;
                }

                return;

            case 2:
                if (hasKeyState(65536))
                {
                    switchState(16);
                }
                return;

            case 3:
                if (needsRedraw)
                {
                    closeDialog();
                    drawItemSlots();
                    drawPanel(graphics, 1846, -1);
                }
        }
    }

    public static final void drawItemSlots()
    {
        drawBackdrop(graphics, 2346);

        for (int i = 0; i < 11; ++i)
        {
            statExtras[i] = -1;
        }

        // Format bits: 1 shows the value divided by 13 through formatHours, 2 switches to palette
        // 1, 4 and 16 append fixed suffixes, 8 draws the icon row. Rows 3, 5 and 7 keep label 2816
        // and are skipped, so their formats are never read.
        statFormats[0] = 2;
        statFormats[1] = 3;
        statFormats[2] = 16;
        statFormats[4] = 8;
        statFormats[6] = 4;
        statFormats[8] = 0;
        statFormats[9] = 0;
        statFormats[10] = 0;
        statLabelIds[0] = 2817;
        statLabelIds[1] = 2818;
        statLabelIds[2] = 2819;
        statLabelIds[3] = 2816;
        statLabelIds[4] = 2820;
        statLabelIds[5] = 2816;
        statLabelIds[6] = 2820;
        statLabelIds[7] = 2816;
        statLabelIds[8] = 2821;
        statLabelIds[9] = 2822;
        statLabelIds[10] = 2823;
        // These three counts feed both the percentage row and the icon row drawn for format bit 8.
        int highCount = countBits(8);
        int midCount = countBits(4);
        int lowCount = countBits(2);
        int total = highCount + midCount + lowCount;
        statValues[0] = statScore;
        statValues[1] = statPlayTime;
        // 110 is the most slots one countBits call can match (10 stages times 11 slots), so a
        // total of 55 shows as 50.
        statValues[2] = total * 100 / 110;
        statValues[6] = total;
        statValues[8] = statItems;
        statValues[9] = statBonuses;
        statValues[10] = statDeaths;
        // Rows start at y 75 and step 22 pixels, skipped rows included, so row 10 sits at y 295.
        int y = 75;

        for (int row = 0; row < statLabelIds.length; ++row)
        {
            // 2816 marks an empty row
            if (statLabelIds[row] != 2816)
            {
                BitmapFont font = sprites[0];
                font.selectPalette(0);

                // Format bit 8 draws three icon-and-count columns instead of a label, at x 180,
                // 120 and 60 with frames 17, 16 and 15 showing the low, mid and high counts.
                if ((statFormats[row] & 8) != 0)
                {
                    int x = 180;

                    for (int i = 0; i < 3; ++i)
                    {
                        statsSprite.drawFrameAt(graphics, 17 - i, x - 16, y - 20);
                        int count;
                        if (i == 0)
                        {
                            count = lowCount;
                        }
                        else if (i == 1)
                        {
                            count = midCount;
                        }
                        else
                        {
                            count = highCount;
                        }

                        formatNumber(count, numberBuffer, 0);
                        trimLeadingZeros(numberBuffer, 0);
                        font.drawText(graphics, numberBuffer, x, y + 19, 3);
                        x -= 60;
                    }
                }
                else
                {
                    byte[] label = getResource(statLabelIds[row]);
                    formatNumber(statExtras[row], smallNumberBuffer, 0);
                    font.drawText(graphics, label, 10, y, 2);
                    if ((statFormats[row] & 2) != 0)
                    {
                        font.selectPalette(1);
                    }

                    if ((statFormats[row] & 1) != 0)
                    {
                        formatHours(statValues[row] / 13, numberBuffer);
                        font.drawText(graphics, numberBuffer, 230, y, 10);
                    }
                    else
                    {
                        if ((statFormats[row] & 16) != 0)
                        {
                            formatNumber(statValues[row], numberBuffer, 1);
                            // The last byte is overwritten with a fixed suffix character after the
                            // digits.
                            numberBuffer[7] = 37;
                            trimLeadingZeros(numberBuffer, 1);
                        }
                        else if ((statFormats[row] & 4) != 0)
                        {
                            formatNumber(statValues[row], numberBuffer, 4);
                            // Positions 4 to 7 are overwritten with a fixed four-byte suffix after
                            // the number is formatted.
                            numberBuffer[4] = 47;
                            numberBuffer[5] = 49;
                            numberBuffer[6] = 49;
                            numberBuffer[7] = 48;
                            trimLeadingZeros(numberBuffer, 4);
                        }
                        else
                        {
                            formatNumber(statValues[row], numberBuffer, 0);
                            trimLeadingZeros(numberBuffer, 0);
                        }

                        font.drawText(graphics, numberBuffer, 230, y, 10);
                    }
                }
            }

            y += 22;
        }

    }

    /**
     * Counts, over the first 10 stage records, the 4-bit slots that share any bit with the mask.
     * Each long holds 11 slots in its low 44 bits, slot n at bits 4n to 4n+3, so at most 110 slots
     * can match.
     */
    public static final int countBits(int bits)
    {
        int mask = bits;
        int count = 0;

        int stage = 0;
        while (stage < 10)
        {
            long record;
            record = stageResults[stage];

            // each stage record packs 11 slots of 4 bits
            for (int slot = 0; slot < 11; ++slot)
            {
                // slot << 2 is the bit offset, so slot 3 tests bits 12 to 15.
                if ((record >> (slot << 2) & mask) > 0L)
                {
                    ++count;
                }
            }
            stage++;
        }

        return count;
    }

    public static final void handleExitScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
            default:
                break;

            case 2:
                if (hasKeyState(65536))
                {
                    switchState(16);
                }
                break;

            case 3:
                if (needsRedraw)
                {
                    closeDialog();
                    drawRecordsPage();
                    drawPanel(graphics, 1846, -1);
                }
        }
    }

}
