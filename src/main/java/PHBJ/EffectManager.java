package PHBJ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: runs the game loop, dispatches update and paint by screen state,
// and keeps the menu stack together with the helpers that draw the current menu.
public 
class EffectManager extends Canvas
        implements Runnable {
    static final int[] columnWidths = {74, 58, 36, 20, 9};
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
    // the hub screen to return to: 2 its menu, 3 the buy link
    static int exitMode = 2;
    static boolean dirty;
    static Image backgroundImage;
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
    static byte enabledFlags[] = new byte[4];
    static Image backImage;
    static SpriteSheet effectFrames;
    static int loadProgress = -1;
    static int loadStep;
    static int clearedMask = 0;
    static int unlockFlags = 0;
    static int achievedFlags = 0;
    static int earnedMask = 0;
    static int cascadeCount = 0;
    static int comboCount = 0;
    static int dragStartX;
    static int dragStartY;
    static int dragEndX;
    static int dragEndY;
    static int dragTimer;
    static int swapProgress;
    static byte cellFlags = 0;
    static boolean swapActive = false;
    static final int[] KEY_TEXT_PAIRS = {214, 0, 215, 341, 216, 205, 216, 208, 216, 211, 216, 203, 216, 201, 217, 8, 217, 9, 217,
            10, 217, 11, 217, 13};
    static boolean keyRepeat;
    static byte[] saveHeader = new byte[4];
    static byte[] saveOptions = new byte[12];
    static int totalScore = 0;
    static byte[] saveBuffer = new byte[48];
    static byte[] loadBuffer = new byte[48];
    static int openCellCount = 0;
    static int recordOffset;
    static boolean hardMode;
    static boolean loadPending;
    static int pressedKey = -1;
    static int releasedKey = -1;
    static int keyState;
    static int keyHeld;
    static int keyTime;
    static int keyRepeatTime;
    static byte bonusLevel;
    static int bonusDelta;
    static int hoverRow;
    static int pointerStartX;
    static int pointerStartY;
    static int flagC;
    static boolean allowAutoPlay;
    static int level;
    static int levelScore;
    static int levelTarget;
    static int levelTime;
    static int timeLeft;
    static int timeBonus;
    static boolean gameFinished = false;
    static int[] columnFill = new int[10];
    static int[] rowFill = new int[9];
    static int boardColumns = 8;
    static int boardRows = 7;
    static int[] cellTypes = new int[56];
    static int[] cellY = new int[8];
    static int[] cellTargetX = new int[56];
    static int[] cellTargetY = new int[56];
    static int[] cellSpeedX = new int[56];
    static int[] cellSpeedY = new int[56];
    static byte[] cellHits = new byte[56];
    static byte[] cellState = new byte[56];
    static int[] cellTimer = new int[56];
    static int cellCount;
    static int[] cellMarks = new int[56];
    static int[] tileAlpha = new int[56];
    static int[] savedX = new int[56];
    static int[] savedY = new int[56];
    static int[] altSavedX = new int[56];
    static int[] altSavedY = new int[56];
    static int cursorCol;
    static int fallCount;
    static int[] comboX = new int[5];
    static int[] comboY = new int[5];
    static int rainbowColor;
    static int[] scoreLevels = new int[]{0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    static int rank;
    static int nextRank;
    static int animFrames = 6;
    static int selectX;
    static int selectY;
    static int swapX;
    static int swapY;
    static int bonusFlags = 0;
    static int difficulty;
    static int hintY;
    static int hintTargetX;
    static int cursorX;
    static int hintDelay;
    static int matchLengths[] = new int[32];
    static int matchStarts[] = new int[32];
    static byte[] popupType = new byte[32];
    static int popupIndex = -1;
    static int cursorRow2;
    static int moveCount;
    static int score;
    static int transitionTimer;
    static int levelNumber;
    static int transitionY;
    static int cameraX;
    static int targetScore;
    static int targetCameraX;
    static int targetCameraY;
    static int goalCount;
    static int viewWidth;
    static int goalCells;
    static int mapColumns;
    static int mapRows;
    static int mapIndex;
    static boolean levelComplete;
    static boolean mapScrolling;
    static boolean bonusActive = false;
    static int bonusCount = 0;
    static int hintTimer = 0;
    static int bonusX;
    static int bonusY;
    static boolean hintShown = false;
    static int tutorialMode = 1;
    static int tickCounter;
    static int messageTimer;
    static int messageX;
    static int barValue;
    static boolean moveMade;
    static int idleTimer;
    static int idleHintTimer = 0;
    static int gemsCleared;
    static int gemsTarget;
    static int specialCount;
    static int specialType;
    static int specialIndex = -1;
    static boolean boardHidden = false;
    static int specialX;
    static int specialY;
    static int inputCooldown = 0;
    static int explosionX;
    static int explosionY;
    static boolean explosionActive = false;
    static boolean explosionDone;
    static int explosionRadius;
    static int explosionTimer;
    static int explosionFrame;
    static int timeLimit = 90;
    static boolean boardReady = false;
    static int timeWarning;
    static byte[] levelData;
    static final int[] LEVEL_TARGETS = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};
    static final int[] LEVEL_BONUSES = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static int startTime;
    static int[] animSeq = new int[6];
    static int goalType;
    static int goalProgress;
    static int goalX;
    static int goalY;
    static int goalTimer;
    static byte goalGem;
    static int goalBonus;
    static byte defaultColorIndex = -1;
    static byte hintTo = -1;
    static byte hintSpot = -1;
    static boolean matchFound;
    static boolean cascadeActive;
    static int[] bonusUsed = new int[6];
    static int[] itemY = new int[6];
    static int[] colorWeights = new int[6];
    static int[] itemTargetY = new int[6];
    static int itemsCollected;
    static int itemIndex;
    static int itemTimer;
    static int bestStreak;
    static int bestLevel2;
    static int[] kindRevealed = new int[6];
    static int clock = 0;
    static int lifetimeRevealed = 0;
    static int actionCount2 = 0;
    static int errors = 0;
    static int drawCount = 0;
    static int maxPieceTotal = 0;
    static int bestLevelCount = 0;
    static int bestCoins = 0;
    static int bestRevealed = 0;
    static int sessionRevealed = 0;
    static int threeCount = 0;
    static int fourCount = 0;
    static int fiveCount = 0;
    static int bestTierIndex = 0;
    static int bestLevel = 0;
    static int[] statGemCounts = new int[6];
    static int highScore;
    static int highLevel;
    static int bestPercent = 0;
    static int remainingTiles;
    static int doneItems;
    static int bestTimeLeft = -1;
    static int resultCount;
    static SpriteSheet boardPreview;
    static int dialogId = -1;
    static int dialogTimer;
    static int dialogX;
    static int dialogY;
    static int speaker;
    static int dialogHeight;
    static boolean speakerOnLeft;
    static boolean dialogModal = false;
    static int dialogIcon = -1;
    static int dialogImage = -1;
    static int transitionLength;
    static String messageText;
    static String titleText;
    static String bodyText;
    static String[] textLines;
    static int textLineCount;
    static int textScroll;
    static int textHeight;
    static boolean endGameOnClose;
    static int storyPage;
    static int storyPageCount;
    static int storyTimer;
    static int storyX;
    static int storyY;
    static int storyWidth;
    static int storyHeight;
    static int cursorY;
    static short[] textOffsets;
    static int textCount;
    static int textStart;
    static int textEnd;
    static SpriteEffect[] entities = new SpriteEffect[256];
    static int entityCount = 0;
    static int activeSprites;
    static boolean boardVisible;
    static int panelY = 176;
    static boolean canvasReady = false;
    static boolean canvasVisible = true;
    static int fadeAlpha = 0;
    static int sessionTutorialFlags = 0;
    static int[] starX = new int[3];
    static int[] starY = new int[3];
    static int pendingTutorialCount;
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
    static int[] keyQueue = new int[32];
    static int queueHead = 0;
    static int queueCount = 0;
    static byte[][] resourceData = new byte[2][];
    static short[][] resourceOffsets = new short[2][];
    static String languageCode;
    static int languageIndex;
    static int[] imageOffsets;
    static byte[][] imageData;
    static int backgroundDirty;
    static int contentDirty;
    static SpriteSheet textFont;
    static SpriteSheet bigFont;
    static SpriteSheet bodyFont;
    static SpriteSheet[] sprites;
    static SpriteSheet arrowSprite;
    static SpriteSheet bombFrames;
    static boolean autoSolve;
    static int idleCounter;
    private static String versionProperty = "MIDlet-Version";
    private static String storeName = "ParisHiltonDQ";
    static final int[] stepValues = new int[]{74, 58, 36, 20, 9};
    static final int[] roseColors = new int[]{16375779, 16176095, 16176095};
    static final int[] violetColors = new int[]{6167730, 11430655, 6167730};
    static final int[] tealColors = new int[]{4049562, 10740421, 4049562};
    static final int[] blushColors = new int[]{16376799, 16179155, 16179155};
    static final int[] markerColors = new int[]{-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] frameOffsets = new int[]{182, 70, 14, 126};
    static final int[] buttonXs = new int[]{66, 120, 174, 66, 120, 174};
    static final int[] buttonYs = new int[]{105, 115, 105, 163, 173, 163};
    static int nextAction;
    static int fadeTimer2;
    static int itemCount2;
    static int currentTextId;
    static int panelOffset;
    static boolean active = false;
    static final int[] fxCommands = new int[]{214, 0, 215, 341, 216, 205, 216, 208, 216, 211, 216, 203, 216, 201, 217, 8, 217, 9, 217, 10, 217, 11, 217, 13};
    static boolean compactLayout;
    static int stateTimer;
    static String title;
    static String versionString = "x.x.x";
    static boolean showIntro = false;
    static boolean dialogYes;
    static int cursorCell;
    static int stageFirstCell;
    static int bonus;
    static int dragRow;
    static int lastHover = -1;
    static int choiceLast;
    static int lastCell = -1;
    static int flagA;
    static int flagB;
    static int animX;
    static int animStep;
    static int targetX;
    static int targetY;
    static int stepX;
    static int stepY;
    static int[] counts = new int[6];
    static boolean lazyLoadFlags[] = { false, true, true, true, true, true, true, true, false, false, false, false, true,
      true,
      true, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, true, true, true };
    static byte textBuffer[] = new byte[12];
    static int[] bonusCounts = new int[8];
    static byte byteBufferA[] = new byte[6 * 8];
    static byte byteBufferB[] = new byte[6 * 8];
    static final int[] pinkColors = { 16375779, 16176095, 16176095 };
    static final int[] purpleColors = { 6167730, 11430655, 6167730 };
    static final int[] peachColors = { 16376799, 16179155, 16179155 };
    static final int[] limeColors = { 6205980, 11468650, 6205980 };
    static final int[] verticalOffsets = { 105, 115, 105, 163, 173, 163 };
    static int selectedSlot = -1;
    static int[] crystalIds = { 4, 16, 17, 18, 19, 20, 56, 57 };
    static int[] helpMenuLayout = { 5, 21, 23, 25, 56, 57 };
    static Image tileSheet;
    static final int[] layoutStops = {74, 58, 36, 20, 9};
    static final int[] yellowColors = {16375779, 16176095, 16176095};
    static final int[] blueColors = {6167730, 11430655, 6167730};
    static final int[] darkBlueColors = {4049562, 10740421, 4049562};
    static final int[] creamColors = {16376799, 16179155, 16179155};
    static final int[] cornerOffsets = {182, 70, 14, 126};
    static int fadeTimer = -1;
    static int frameStep;
    static int[] subMenuItems = {3, 12, 15, 14, 13, 56, 57};
    static int[] extraMenuItems = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] hintTiles = {63, 358, 29, 0, 7, 56, 57};
    static int selectedOption;
    static int[] bufferX = new int[8];
    static int[] bufferY = new int[8];
    static Image overlayImage;
    static int displayValue;
    static boolean optionFlag = false;
    static int pendingValue = 0;
    static int pendingIndex = 0;
    static int levelTimer;
    static int selectedItem = -1;
    static int previousItem = -1;
    static int layoutX;
    static int layoutY;
    static int layoutWidth;
    static int layoutHeight;
    static int layoutStep;
    static int lastResult;
    static int[] cellOffsetX = new int[10];
    static int[] rowOffsets = new int[9];
    static int boardCols = 8;
    static int[] boardBackup = new int[56];
    static int matchCount;
    static int cursorRow;
    static int[] barLit = new int[5];
    static int boardX;
    static int boardY;
    static int currentState;
    static int blinkTimer;
    static int actionType;
    static int pickCount = 0;
    static int glassesStyle;
    static int firstPick;
    static int scoreValue;
    static boolean bonusLevel2;
    static int[] garmentIds = new int[56];
    static boolean boardDirty = false;
    static int hintCount = 0;
    static int fromCell;
    static int swapTo;
    static boolean horizontal = false;
    static int debtAmount;
    static int endingTimer;
    static boolean barAnimating;
    static int phase;
    static int keyRepeatCount;
    static int repeatKeys;
    static int highlightType;
    static int nailColor;
    static int barValue2;
    static int barTarget;
    static int countdown = 90;
    static boolean boardReady2;
    static int inputFlags;
    static final int[] offsetTable = {74, 58, 36, 20, 9};
    static int[] columnBuffer = new int[8];
    static final int[] greenColors = {6205980, 11468650, 6205980};
    static final int[] markerPositions = {182, 70, 14, 126};
    static final int[] itemX = {66, 120, 174, 66, 120, 174};
    static boolean started = false;
    static Graphics menuGraphics;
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
    static int[] columnDrop = new int[8];
    static Image bufferImage;
    static byte[] settingBytes = new byte[12];
    static int selection = 0;
    static int dragX;
    static int dragY;
    static int pressX;
    static int pressY;
    static int releaseX;
    static int releaseY;
    static int scrollX;
    static int scrollY;
    static int[] cellMatched = new int[56];
    static int[] cellSnapshot = new int[56];
    static int[] cellBonus = new int[56];
    static int[] barShown = new int[5];
    static int lastHover2 = -1;
    static int animCounter;
    static int activePieces;
    static int cascadeScore;
    static int bonusTimer;
    static int activeItem;
    static int rewardM;
    static int rewardN;
    static int keyLatch;
    static int barMax = 1;
    static int hairColor;
    static int demoIndex = -1;
    static byte currentKey;
    static int idleTicks = 0;
    private static final int CELL = 28;
    private static final int TILE_TYPES = 6;
    private static final int BOARD_COLS = 8;
    private static final int PROG_LEN = 224;
    private static final int PROG_FULL = 1000;
    static int[] actionCounts = new int[8];
    static final int[] COLOR_A = {4037322, 10733026, 4037322};
    static final int[] COLOR_B = {16375779, 16176095, 16176095};
    static final int[] COLOR_C = {6167730, 11430655, 6167730};
    static final int[] COLOR_D = {4049562, 10740421, 4049562};
    static final int[] COLOR_E = {16376799, 16179155, 16179155};
    static final int[] COLOR_F = {6205980, 11468650, 6205980};
    static Graphics rootGraphics;
    static int coldFrames;
    static long splashStartTime;
    static byte textFlags = 0;
    static int[] fallDelay = new int[56];
    static int cascadeTotal;
    static int matchBonus;
    static int drawX;
    static int drawY;
    static boolean autoplay = false;
    static boolean introDone;
    static int hintCount2;
    static int hintIndex;
    static int lastHint;
    static final int bgColors[] = {16375779, 16176095, 16176095};
    static final int highlightColors[] = {6167730, 11430655, 6167730};
    static final int accentColors[] = {4049562, 10740421, 4049562};
    static final int buttonColorB[] = {6205980, 11468650, 6205980};
    static final int alertColors[] = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static int pendingAction;
    static int sceneTicks;
    static int sceneValueE;
    static int sceneValueF;
    static int cellAge[] = new int[56];
    static int scoreGain;
    static int bonusGain;
    static byte itemFlags[] = new byte[32];
    static int buyTotal;
    static byte mediaData[];
    static final int levelBonuses[] = {
      500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 
      4500, 5000
   };
    static final int costTable[] = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};
    static boolean clockRunning;
    static int colorTiles[] = new int[6];
    static int colorScores[] = new int[6];
    static int layerCount;
    static int cellsRevealed;
    static int comboStreak;
    static SpriteEffect actors[] = new SpriteEffect[256];
    static int actorCount = 0;
    static int[] columnCounts = new int[8];
    static final int[] lightColors = new int[]{16375779, 16176095, 16176095};
    static final int[] darkColors = new int[]{6167730, 11430655, 6167730};
    static final int[] gemColors = new int[]{-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static final int[] panelOffsets = new int[]{182, 70, 14, 126};
    static int settleCount;
    static int keyQueueLength;
    static boolean redrawNeeded;
    static int spriteLayer = 0;
    static int hudState;
    static byte[] cellTimers = new byte[56];
    static byte[] cellDelays = new byte[56];
    static int levelIndex;
    static int contentHeight;
    static int cellCost;
    static int budget;
    static int dirtyMinX;
    static int dirtyMaxX;
    static int dirtyMinY;
    static int dirtyMaxY;
    static int multiplier;
    static final int[] introOffsets = {74, 58, 36, 20, 9};
    static final int[] panelColorsA = {16375779, 16176095, 16176095};
    static final int[] panelColorsB = {6167730, 11430655, 6167730};
    static int selectedIndex = -1;
    static boolean menuFlag = false;
    static int[] mainMenuIds = {0, 357, 358, 2, 3, 4, 5, 28, 6, 7, 63, 57};
    static int[] optionsMenuIds = {3, 12, 15, 14, 13, 56, 57};
    static int[] helpMenuIds = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] soundMenuIds = {5, 21, 23, 25, 56, 57};
    static int[] pauseMenuIds = {63, 358, 29, 0, 7, 56, 57};
    static int[] confirmMenuIds = {42, 43, 44, 56, 57};
    static int menuCursor = 0;
    static boolean demoMode = false;
    static int targetCol;
    static int selectedCell = -1;
    static int targetRow;
    static int swapCol;
    static int swapRow;
    static int fallOffset;
    static int fallSpeed;
    static int hintCell;
    static int stageIndex = 0;
    static int dialogType = -1;
    static int dialogPhase;
    static int openEffect;
    static int closeEffect;
    static int speakerSprite;
    static int dialogTicks;
    static String dialogText;
    static String dialogTitle;
    static String dialogFooter;
    static String[] dialogPages;
    static int dialogPage;
    static int dialogTimerReset;
    static int panelHeight;
    static int panelX;
    static int panelRestY;
    static int textAnchor;
    static int speakerOffset;
    static int topColor;
    static int bottomColor;
    static short[] lineBreaks;
    static int headerHeight;
    static int footerHeight;
    static int sideWidth;
    static int tutorialFlags = 0;
    static int[] pendingTutorials = new int[3];
    static int[] pendingTutorialIcons = new int[3];
    final static int[] tierLimits = new int[]{ 74, 58, 36, 20, 9 };
    static int coinCount;
    static int currentVolume;
    static int playerPrevState = -2;
    static long lastVibrateTime = 0;
    public static long lastSoundTime = 0;
    static int inputLock;
    static int prevKeyState;
    private static int cursorLimit;
    private static int cursorStep;
    static byte[][] audioData = new byte[2][];
    static short[][] audioIndex = new short[2][];
    static String errorText;
    static int chunkCount;
    static int[] chunkOffsets;
    static byte[][] chunkData;
    static final int[] MENU_OFFSETS = {74, 58, 36, 20, 9};
    static final int[] GRADIENT_PURPLE = {6167730, 11430655, 6167730};
    static final int[] GRADIENT_TEAL = {4049562, 10740421, 4049562};
    static final int[] MARKER_COLORS = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
    static int highlightIndex = -1;
    static int menuScroll;
    static int[] optionsMenu = {3, 12, 15, 14, 13, 56, 57};
    static int[] modeMenu = {4, 16, 17, 18, 19, 20, 56, 57};
    static int[] difficultyMenu = {5, 21, 23, 25, 56, 57};
    static int[] pauseMenu = {63, 358, 29, 0, 7, 56, 57};
    static int[] helpMenu = {42, 43, 44, 56, 57};
    static int[] aboutMenu = {45, 46, 47, 56, 57};
    static int currentMenuLength;
    static int[] menuIdStack = new int[8];
    static int[][] menuItemStack = new int[8][];
    static int[] menuCursorStack = new int[8];
    static Image logoImage;
    static int savedLevel;
    static int savedScore;
    static int[] tileFace = new int[56];
    static int menuTimer;
    static int menuFrame;
    static int introTimer;
    static int introStep = 0;
    static int modeCursor;
    static int comboBonus;
    static int lastScore;
    static int[] faceRanking = new int[6];
    static int resultIconY;
    static int resultStatsY;
    static int rankedCount;
    static int attempts;
    static String statusText;

    EffectManager() {
        instance = this;
        // an earlier exit from the menu ended the loop; the demo time, once spent, keeps it ended
        paused = false;
        paused2 = countdown == 0;
        exitMode = 2;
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
        // Setting the canvas that is already shown, or about to be, sends it no showNotify and
        // may send it a hideNotify, so only a paused canvas is resumed and shown again.
        if (paused) {
            paused = false;
            if (Display.getDisplay(GameCore.canvas).getCurrent() != this) {
                Display.getDisplay(GameCore.canvas).setCurrent(this);
            }
        }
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
            saveSettings(true);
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
                    autoSolve = true;
                } else {
                    autoSolve = false;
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
            if (isDialogOpen() && state != 2 && state != 5) {
                updateDialog();
                if (!dialogModal) {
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
                    updateActors();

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
                        arrowSprite.drawFrame(g, 0, 12, 317, 0, 0, 0);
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

            if (isDialogOpen() && state != 2 && state != 5) {
                drawDialog(g);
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
                    textFont.measure(getItemName(currentMenu[j] & 0xffff));
                    if (SpriteSheet.textWidth > combo)
                        combo = SpriteSheet.textWidth;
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
            textFont.drawString(g1, getString(j), 20, 305, 36);
            int l = iconForItem(j);
            if (l >= 0)
                sprites[20].drawFrame(g1, l, 10, 299, 0, 0, 0);
        }
        if (k != 63) {
            textFont.setPalette(4);
            textFont.drawString(g1, getString(k), 220, 305, 40);
            int i1 = iconForItem(k);
            if (i1 >= 0)
                sprites[20].drawFrame(g1, i1, 230, 299, 0, 0, 0);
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
                textFont.setLineSpacing(1);
                textFont.drawMultiline(g, getItemName(currentMenu[0] & 0xffff), 120, 81, 3);
            } else {
                int l = 28;
                String s = getItemName(currentMenu[0] & 0xffff);

                if (s.indexOf("\n") != -1) {
                    l = 26;
                }

                bodyFont.drawMultiline(g, s, 120, l, 3);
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
                textFont.drawString(g, getItemName(menuItem & 0xffff), xPos, yPos + rowIndex * 18, rightAligned ? 10 : 6);
                rowIndex++;
            }
        }

        if (currentMenu == keysB) {
            String s1 = getString(36);
            textFont.setPalette(12);
            textFont.setLineSpacing(1);
            textFont.wrapText(s1, 206, 320);
            textFont.drawWrapped(screenGraphics, s1, SpriteSheet.lastWrap, 120, 170 - totalHeight - 18, 0, -1, 33);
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
        textFont.measure(itemText);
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
            iconX -= SpriteSheet.textWidth;

        textFont.drawString(g, itemText, x, y, rightAligned ? 10 : 6);
        sprites[26].drawAnimFrame(g, 1, frameCounter % 8, iconX, y, 0, 0, 0);

        if (hintTimer2 > 0) {
            bombFrames.drawAnimFrame(g, 2, (6 - hintTimer2) % 6, iconX - 4, y - 4, 0, 0, 0);
            hintTimer2--;
        }

        if (currentMenu == gemIds && (selectedItem & 0x10000) != 0) {
            String hintText = getString(196);
            textFont.setPalette(12);
            textFont.setLineSpacing(1);
            textFont.wrapText(hintText, 206, 320);
            textFont.drawWrapped(g, hintText, SpriteSheet.lastWrap, 120, 258, 0, -1, 33);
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
            return getString(itemIndex + tutorialMode);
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

	private static void drawLabel(int y, int stringId) {
		textFont.setPalette(5);
		textFont.drawString(screenGraphics, getString(stringId), 17, y, 20);
	}

	/**
	 * Pages of the statistics menu, chosen by fadeTimer2. Rows are 17 pixels apart; pages outside
	 * 0 to 2 draw nothing.
	 */
	private static void drawStatsPage(Graphics g) {
		switch (fadeTimer2) {
			case 0:
				drawLabelRow( 93, 101, formatTime(clock, true));
				// A best total under 2, or a level count under 1, shows "-" instead of a number.
				drawLabelRow(110, 102, maxPieceTotal < 2 ? "-" : Integer.toString(maxPieceTotal));
				drawLabelRow(127, 103, bestLevelCount < 1 ? "-" : Integer.toString(bestLevelCount));
				drawLabelRow(144, 104, Integer.toString(actionCount2));
				drawLabelRow(161, 105, Integer.toString(errors));
				drawLabelRow(178, 106, Integer.toString(drawCount));
				drawLabelRow(195, 107, Integer.toString(threeCount));
				drawLabelRow(212, 108, Integer.toString(fourCount));
				drawLabelRow(229, 109, Integer.toString(fiveCount));
				break;
			case 1:
				drawLabel(91, 110);
				drawLabelRow(108, 111, Integer.toString(lifetimeRevealed));

				// two columns of icon + count, three rows
				for (int i = 0; i < 6; ++i)
				{
					// Column 0 puts the icon at x 30 and the right-aligned count at x 98; column 1
					// uses 150 and 218. The rows sit at y 142, 175 and 208.
					int l = i % 2;
					int x0 = l *  240 / 2 + 30;
					int x1 = (l + 1) *  240 / 2 - 22;
					int y0 = 142 + (i >> 1) * 33;

					sprites[31 + i].drawFrame(screenGraphics, 0, x0, y0, 0, 0, 0);
					textFont.drawString(screenGraphics, Integer.toString(kindRevealed[i]), x1, y0, 10);
				}

				drawMenuRow(256, 112, Integer.toString(bestRevealed));

				break;
			case 2:
				drawLabel( 93, 2);
				drawLabelRow(110, 119, Integer.toString(totalScore));
				drawLabel(129, 12);
				drawLabelRow(146, 113, Integer.toString(bestCoins));
				int yOff = 0;
				drawLabel(165, 14);
				// the rank text may take several lines; shift the rows below it
				yOff +=  17 * (drawMenuRow(182, 114, getString(223 + bestTierIndex)) - 1);
				drawLabel(201 + yOff, 13);
				drawLabelRow(218 + yOff, 115, formatTime(bestTimeLeft, false));
				drawLabelRow(235 + yOff, 116, new StringBuffer().append(bestPercent).append("%").toString());
				break;
			default:
				break;
		}
	}

	static void drawSelectionPanel(Graphics g) {
		String msg;
		short[] h;

		// Unlock bits are only ever set here, never cleared. Bit 0 needs the second-to-last entry
		// of scoreLevels (index 14). Bit 3 needs a recorded time, since -1 means none. Bit 1 is
		// not set here.
		if (bestTierIndex >= scoreLevels.length - 2) unlockFlags |=  (1 << 0);
		if (bestCoins >= 20000) unlockFlags |=  (1 << 2);
		if (bestTimeLeft != -1 && bestTimeLeft < 120) unlockFlags |=  (1 << 3);

		// Achievement bit i is earned once kind i reaches 5000 revealed.
		for (int i = 0; i < 6; ++i)
			if (kindRevealed[i] >= 5000) achievedFlags |= 1 << i;

		textFont.setPalette(12);
		textFont.setLineSpacing( 2);

		switch (fadeTimer2) {
			case 0:
				for (int i = 0; i < 4; ++i)
				{
					sprites[11].setPalette((clearedMask & (1 << i)) != 0 ? 1 : 0);
					sprites[11].drawFrame(g, 0, frameOffsets[i], 90, 0, 0, 0);
					g.setColor(0xFFFFFF);
					g.drawRect(frameOffsets[i] - 1, 89, 42 + 1, 96 + 1);
					textFont.drawString(g, getString(144 + i), frameOffsets[i] + 21 , 196, 3);
				}

				// The cleared overlays are drawn only after every frame and outline, so nothing
				// covers them.
				for (int i = 0; i < 4; ++i)
					if ((clearedMask & (1 << i)) != 0) sprites[12].drawFrame(g, i, frameOffsets[i], 90, 0, 0, 0);

				// 0x0F means all four items are cleared.
				msg = (clearedMask == 0x0F ? getString(143) :
													getString(142));
				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 1:
				if ((unlockFlags & (1 << 0)) != 0)
				{
					sprites[14].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(141);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(140);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 2:
				if ((unlockFlags & (1 << 1)) != 0)
				{
					sprites[15].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(132);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(131);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 3:
				if ((unlockFlags & (1 << 2)) != 0)
				{
					sprites[16].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(134);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(133);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 4:
				if ((unlockFlags & (1 << 3)) != 0)
				{
					sprites[17].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(136);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(135);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
				break;
			default: // achievements
			{
				int i0;
				for (i0 = 0; i0 < 6; ++i0)
				{
					if ((achievedFlags & (1 << i0)) != 0)
					{
						sprites[13].drawFrame(g, 0, buttonXs[i0], buttonYs[i0], 0, 0, 0);
						sprites[31 + i0].drawFrame(g, 0, buttonXs[i0], buttonYs[i0], 0, 0, 0);
					}
					else
					{
						sprites[18].drawFrame(g, 0, buttonXs[i0] + 0, buttonYs[i0] + 0, 0, 0, 0);
					}
				}

				// acCnt counts the six achievement bits. The closing message changes only when all
				// six are set.
				int acCnt = 0;
				for (i0 = 0; i0 < 6; ++i0)
					if ((achievedFlags & (1 << i0)) != 0) ++acCnt;

				msg = (acCnt == 6 ? getString(138) :
													getString(137));
				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrapped(g, msg, h, 120, 241, 0, -1, 3);
			}
			break;
		}
	}

	/**
	 * Hands out one pending reward per call and clears its bit, so repeated calls drain the queue
	 * in a fixed order. Cleared items come first (actions 7 to 10, which also set clearedMask),
	 * then achievements (1 to 6), then unlocks (11 to 14, which also set unlockFlags), then an
	 * entry (15 + flagC). nextAction 0 means nothing is left.
	 */
	static void dispatchNextAction( )
	{
		nextAction = 0;//nothing

		for (int i = 0; i < 4; ++i)
			if (earnedMask != 0 && (earnedMask & (1 << i)) != 0) {nextAction = 7 + i;earnedMask &=  ~(1 << i);clearedMask |= 1 << i;return;}
		for (int i = 0; i < 6; ++i)
			if (cascadeCount != 0 && (cascadeCount & (1 << i)) != 0) {nextAction = 1 + i;cascadeCount &=  ~(1 << i);return;}
		for (int i = 0; i < 4; ++i)
			if (comboCount != 0 && (comboCount & (1 << i)) != 0) {nextAction = 11 + i;comboCount &=  ~(1 << i);unlockFlags |= 1 << i;return;}

		if (flagC != -1) {nextAction = 15 + flagC;active = true;flagC = -1;return;}
	}

	static void updateIntro2() {
		// Input is ignored for the first 10 frames. Resetting stateTimer to 0 makes the next
		// reward replay the sound and reset on its first frame.
		stateTimer++;
		if (stateTimer == 1) {
			playSound(4);
			saveSettings(true);

		}

		if (stateTimer >= 10 && inputFlags2 != 0) {
			stopSound();
			dispatchNextAction();

			if (nextAction == 0) {
				leaveResults();
			}
			else {
				stateTimer = 0;
				backgroundDirty = -1;
				contentDirty = -1;
			}
		}
	}

	static void paintPrompt(Graphics g) {
		Graphics screen = screenGraphics;

		if (contentDirty != 0) {
			contentDirty = 0;
			// hint is read before showEntryDialog clears active. On the first pass, which only
			// draws the frame, no hint appears; the hint shows once the picture is drawn.
			boolean hint = true;
			String str;
			int y = 241;
			drawBackdrop(2, false);
			drawCenteredText(screenGraphics, getString(19));
				str = "";

				// These ranges must match dispatchNextAction: 15 and up is an entry, 11 to 14 are
				// unlocks 0 to 3, 7 to 10 are cleared items, and 1 to 6 are achievements.
				if (nextAction >= 15)
				{
					hint = !active;
					fadeTimer2 = nextAction - 15;
					showEntryDialog(150);
					str = getString(193);
					// A colour strip covers the text area, and the text moves down to y 256 below
					// the picture.
					screen.setColor(0xFFF6D2D6);
					screen.fillRect(0, 241, 240, 32);
					y = 256;

				}
				else if (nextAction >= 14) {
					sprites[17].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(136);
				}
				else if (nextAction >= 13) {
					sprites[16].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(134);
				}
				else if (nextAction >= 12) {
					sprites[15].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(132);
				}
				else if (nextAction >= 11) {
					sprites[14].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(141);
				}
				else if (nextAction >= 7) {
					int which = nextAction - 7;
					str = getString(148 + which);

					sprites[12].drawFrame(screen, 4 + which, 120, 127, 0, 0, 0);
				}
				else {
					sprites[13].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					sprites[31 + nextAction - 1].drawFrame(screen, 0, 120, 127, 0, 0, 0);

					str = getString(139);
				}

				if (hint) {
					textFont.setPalette(5);
					textFont.drawString(screen, getString(84), 120, 299, 3);
				}

				short[] h = textFont.wrapText(str, 216, 320);
				textFont.setPalette(12);
				textFont.setLineSpacing(2);
				textFont.drawWrapped(screen, str, h, 120, y, 0, -1, 3);
		}

		if (backgroundDirty != 0) {
			backgroundDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 20);
		}
	}

	/**
	 * animSeq is reset to 0..5 in order. Paging wraps over itemCount2, so count must be at least
	 * 1.
	 */
	private static void initMenu(int idle, int count, int textId) {
		for(int i = 0; i < animSeq.length; ++i)
		{
	   		animSeq[i] = i;
		}

		clearActors();
		pushState();
		compactLayout = false;

		contentDirty = -1;
		backgroundDirty = -1;

		setState( 12);
		fadeTimer2 = 0;
		itemCount2 = count;
		idleTimer = idle;
		currentTextId = textId;
		active = true;

		if (idle == 3) {
			// one page per "*" separator in the credit lines
			itemCount2 = 1;

			for (int i = 0; i < 15; ++i)
				if (getString(342 + i).compareTo("*") == 0) {
					itemCount2++;
				}
		}
	}

	private static void handleInput() {
		// ボタン操作
		if ((inputFlags2 & 0x1010) != 0) { // previous page
			backgroundDirty = -1;
			contentDirty = -1;
			fadeTimer2--;

			if (fadeTimer2 < 0) {
				fadeTimer2 = itemCount2 - 1;
			}

			active = true;
		}

		if ((inputFlags2 & 0x2040) != 0) { // next page
			backgroundDirty = -1;
			contentDirty = -1;
			fadeTimer2++;

			if (fadeTimer2 >= itemCount2) {
				fadeTimer2 = 0;
			}

			active = true;
		}

		if (idleTimer == 2 && autoSolve) {

			idleCounter = 0;
			// cellFlags is a byte, so only pages 0 to 7 can be marked. Higher bits are dropped by
			// the narrowing compound assignment.
			cellFlags |= 1 << fadeTimer2;
			backgroundDirty = -1;
			contentDirty = -1;
		}
		if (idleTimer == 4 && autoSolve) {
			// Page 0 clears all four items, pages 1 to 4 set unlock bit page - 1, and later pages
			// grant all six achievements.
			if (fadeTimer2 == 0) {
				clearedMask = 15;
			}
			else if (fadeTimer2 >= 1 && fadeTimer2 < 5) {
				unlockFlags |= (1 << fadeTimer2 - 1);
			}
			else {
				achievedFlags = 63;
			}

			idleCounter = 0;
			backgroundDirty = -1;
			contentDirty = -1;
		}

		if ((inputFlags2 & 0x8000) != 0) { // leave the menu
			backgroundDirty = -1;
			contentDirty = -1;

			popState();
		}

		// Tutorial pages redraw the background on every input so their overlay keeps animating.
		if (idleTimer == 0) {
			backgroundDirty = -1;
		}
	}

	private static void paintMenu(Graphics g) {
		Graphics screen = screenGraphics;

		if (contentDirty != 0) {
			contentDirty = 0;
			int bgPal = -1;

			if (idleTimer == 2) {
				bgPal = 2;
			}
			if (idleTimer == 4) {
				bgPal = 2;
			}

			drawBackdrop(bgPal, false);

			if (idleTimer == 0) {
				// fxCommands holds pairs: the even entry is the page's title and type, and the odd
				// entry its argument. That gives 12 pages, so itemCount2 must not go above 12
				// here.
				currentTextId = fxCommands[fadeTimer2 * 2];
			}
			drawCenteredText(screen, getString(currentTextId));
			drawItemPair(screen, 56, 63);
			textFont.setLineSpacing( 5);
			textFont.setPalette(12);
			// The reset happens before the page is drawn. showEntryDialog may change panelOffset,
			// which places the arrows.
			panelOffset = 1;

			switch (idleTimer) {
				case 0:
					drawPageContent();
					break;

				case 1:
					drawStatsPage(screen);
					break;

				case 2:
					showEntryDialog(170);
					break;

				case 3:
				{
					textFont.setLineSpacing( 1);

					// the current page starts after the separator with the page's number
					int start = 0;
					int end1 = 0;

					if (fadeTimer2 != 0) {
						for (int i = 0; i < 15; ++i) {
							if (getString(342 + i).compareTo("*") == 0) {
								end1++;

								if (end1 == fadeTimer2) {
									start = i + 1;
									break;
								}
							}
						}
					}

					int end2 = 15;

					for (int i = start + 1; i < 15; ++i) {
						if (getString(342 + i).compareTo("*") == 0) {
							end2 = i;
							break;
						}
					}

					String str = "";

					for (int i = start; i < end2; ++i) {
						str = new StringBuffer().append(str).append(getString(342 + i)).toString();

						// The version string follows line 2, so it appears only on the page
						// containing that line.
						if (i == 2) {
							str = new StringBuffer().append(str).append(versionString).append(" ").toString();
						}

						if (i != end2 - 1) {
							str = new StringBuffer().append(str).append("\n").toString();
						}
					}

					final int TEXT_CENTER_Y = 170;

					textFont.drawMultiline(screen, str, 120, TEXT_CENTER_Y , 3);
					break;
				}

				case 4:
					drawSelectionPanel(screen);
					break;

				default:
					break;
			}

			textFont.setPalette( 5);
			// The indicator shows the page as 1-based, for example "< 2 / 5 >".
			textFont.drawString(screen, new StringBuffer().append("< ").append(fadeTimer2 + 1).append(" / ").append(itemCount2).append(" >").toString(), 120, idleTimer == 4 || idleTimer == 2 ? 299 : 299, 3);

			int yJ = 170;
			if (idleTimer == 4) {
				yJ = 241;
			}
			if (idleTimer == 2) {
				yJ = 170;
			}

			arrowSprite.drawFrame(screen, 1, panelOffset, yJ, 0, 0, 0);
			// The right arrow mirrors the left one about the 240-pixel width.
			arrowSprite.drawFrame(screen, 2, 240 - panelOffset - 1, yJ, 0, 0, 0);
		}

		if (backgroundDirty != 0) {
			backgroundDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 20);

			if (idleTimer == 0) {
				if (currentTextId == 214) {
					paintOverlay(g, false);
				}
				else if (currentTextId == 216) {
					drawHintText(g, false);
				}
			}
		}
	}

	static void showEntryDialog(int centerY) {
		String text;
		// A page whose cellFlags bit is clear shows the locked text instead of the picture.
		if ((cellFlags & (1 << fadeTimer2)) == 0) {
			text = getString(197);

			textFont.setPalette(10);
			textFont.setLineSpacing( 0);
			textFont.wrapText(text, 102 * 2, 160*2);
			textFont.drawWrapped(screenGraphics, text, SpriteSheet.lastWrap, 120, centerY, 0, -1, 3);
		}
		else {
			// On the first pass this only draws the logo and bars and requests a full redraw. The
			// picture is loaded on the next content repaint.
			if (active) {
				active = false;
				contentDirty = -1;
				backgroundDirty = -1;
				drawLogo();
				drawHudBars();
				panelOffset = -10;
			}
			else {
				backgroundDirty = -1;
				// The picture's memory is collected before and after loading, because the sprite
				// is only needed for this one draw.
				System.gc();
				loadResource(new StringBuffer().append("/i").append(fadeTimer2).toString(), false);
				SpriteSheet sprite = new SpriteSheet();
				sprite.load(getChunk(0, false), 0);
				releaseResources();
				int[] roi = new int[4];
				sprite.getBounds(roi, 0, 0, 0, 0, 0, 0);
				// The bounds are in 8-bit fixed point, hence the shifts. For example, a width of
				// 160 gives panelOffset (240 - 160) / 2 - 16 = 24. Anything wider than 208 clamps
				// to 0.
				int w = roi[2] - roi[0];
				int h = roi[3] - roi[1];
				w >>= 8;
				h >>= 8;
				panelOffset = (240 - w) / 2 - 16;

				if (panelOffset < 0) panelOffset = 0;

				int sx = (240 - w) / 2;
				int sy = centerY - h / 2;
				sprite.drawFrame(screenGraphics, 0, sx, sy, 0, 0, 0);
				// drawRect spans width + 1 pixels, so these are three one-pixel rings hugging the
				// picture.
				screenGraphics.setColor(0x9E4170);
				screenGraphics.drawRect(sx - 1, sy - 1, w + 1, h + 1);
				screenGraphics.drawRect(sx - 2, sy - 2, w + 2 + 1, h + 2 + 1);
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.drawRect(sx - 3, sy - 3, w + 4 + 1, h + 4 + 1);
				sprite = null;
				System.gc();
				resetInput(2);
			}
		}
	}

	static void paintFrame(Graphics g) {
		if (contentDirty != 0) {
			contentDirty = 0;
			setDialogColors(0xFFDB8BA6, 0xFFC26485);
			drawPanel(screenGraphics, 0, 166, 18, 18, 200);
			currentTextId = fxCommands[fadeTimer2 * 2];
			textFont.setLineSpacing( 5);
			textFont.setPalette(12);
			drawPageContent();
			textFont.setPalette(0);
			textFont.drawString(screenGraphics, getString(currentTextId), 120, 77, 3);
			textFont.setPalette(5);
			textFont.drawString(screenGraphics, new StringBuffer().append("< ").append(fadeTimer2 + 1).append(" / ").append(itemCount2).append(" >").toString(), 120, 254, 3);
			drawHudBars();
			drawItemPair(screenGraphics, 56, 63);
		}

		// The buffer is copied on every call, so the animated overlay is redrawn over it each
		// frame.
		g.drawImage(backgroundImage, 0, 0, 20);

		if (currentTextId == 214) {
			paintOverlay(g, false);
		}
		else if (currentTextId == 216) {
			drawHintText(g, false);
		}
	}

	static void drawPageContent() {
		String text;
		short[] extents;

		switch (currentTextId) {
			case 214:
				paintOverlay(screenGraphics, true);
				break;

			case 215:
				text = getString(fxCommands[2 * fadeTimer2 + 1]);
				extents = textFont.wrapText(text, compactLayout ? 238 : 102*2, 160*2);
				textFont.drawWrapped(screenGraphics, text, extents, 120, 170, 0, -1, 3);
				break;

			case 216:
				drawHintText(screenGraphics, true);
				break;

			case 217:
				drawLevelInfo(screenGraphics);
				break;
			default:
				break;
		}
	}

	/**
	 * When refreshBackground is true, the title and text go into the back buffer. When false, only
	 * the animated figure is drawn straight onto g each frame.
	 */
	static void drawHintText(Graphics g, boolean refreshBackground) {
		int pageType = fxCommands[2 * fadeTimer2 + 1];
		int jellyType = 0;
		String pageText = "";

		switch (pageType) {
			case 201:
				pageText = getString(202);
				jellyType = -1;
				break;

			case 203:
				pageText = getString(204);
				jellyType = -2;
				break;

			case 205:
				pageText = new StringBuffer().append(getString(206)).append("\n").append(getString(207)).toString();
				jellyType = 4096;
				break;

			case 208:
				pageText = new StringBuffer().append(getString(209)).append("\n").append(getString(210)).toString();
				jellyType = 128;
				break;

			case 211:
				pageText = new StringBuffer().append(getString(212)).append("\n").append(getString(213)).toString();
				jellyType = 21;
				break;

			default:
				break;
		}

		if (refreshBackground) {
			textFont.setPalette(10);
			textFont.drawString(g, getString(pageType), 120, compactLayout ? 88 : 70, 17);
			textFont.setPalette(12);
			short[] ext2 = textFont.wrapText(pageText, compactLayout ? 238 : 102*2, 160*2);
			textFont.setLineSpacing( 5);
			textFont.drawWrapped(g, pageText, ext2, 120, compactLayout ? 195 : 199, 0, -1, 3);
		}
		else {
			int y = compactLayout ? 124 : 108;

			// negative types are animated sprites, others are drawn as a cell
			if (jellyType == -1) {
				// The animation loops over 8 frames of frameCounter.
				sprites[28].drawAnimFrame(g, 0, frameCounter % 8, 120, y, 0, 0, 0);
			}
			else if (jellyType == -2) {
				sprites[30].drawAnimFrame(g, 2, frameCounter % 8, 120, y, 0, 0, 0);
			}
			else {
				drawCell2(g, jellyType, 120, y, false);
				drawCellOverlay(g, jellyType, 120, y);
			}
		}
	}

  static void drawLevelInfo(Graphics g) {
    int i14 = fxCommands[(fadeTimer2 * 2) + 1];
    int i15 = fxCommands[(2 * fadeTimer2) + 1];
    int i16 = 0;
    switch (i15) {
      case 8:
        i16 = 218;
        break;
      case 9:
        i16 = 219;
        break;
      case 10:
        i16 = 220;
        break;
      case 11:
        i16 = 221;
        break;
      case 13:
        i16 = 222;
        break;
    }
    textFont.setPalette(10);
    textFont.drawString(screenGraphics, getString(i15), 120, compactLayout ? 88 : 70,
        17);
    textFont.setPalette(12);
    boolean bool = compactLayout;
    int i20 = bool ? 124 : 108;
    // Entry 13 uses a fixed sprite group. Entries 8-11 pick a frame of sprites[9] by offset from
    // 8.
    if (i15 == 13) {
      sprites[27].drawFrame(screenGraphics, 0, 92, i20 - 14, 0, 0, 0);
      sprites[27].drawFrame(screenGraphics, 0, 120, i20 - 14, 0, 0, 0);
      sprites[31].drawFrame(screenGraphics, 0, 106, i20, 0, 0, 0);
      sprites[31].drawFrame(screenGraphics, 0, 134, i20, 0, 0, 0);
    } else {
      sprites[9].setPalette(0);
      sprites[9].drawFrame(screenGraphics, i15 - 8, 101, i20 - 20, 0, 0, 0);
    }
    String str = getString(i16);
    short[] arrS = textFont.wrapText(str, bool ? 238 : 204, 320);
    textFont.drawWrapped(screenGraphics, str, arrS, 120, bool ? 195 : 199, 0, -1, 3);
  }

  static void drawCell(Graphics g, int i2, int i3, int i4, boolean bool) {
    boolean bool6 = byteBufferA[i2] == 1;
    int i7 = bool6 ? 4 : 0;
    if (bool) {
      // Pulse runs 0,1,2,1 every two frames, so the highlighted palette steps through base+1, +2,
      // +3, +2.
      int i8 = frameCounter / 2 % 4;
      if (i8 >= 3) {
        i8 = 4 - i8;
      }
      i7 += 1 + i8;
    }
    sprites[9].setPalette(i7);
    sprites[9].drawFrame(g, i2 % 4, i3, i4 + 50 / 2 - 7, 0, 0, 0);
    if (bool6) {
      if (byteBufferB[i2] == 0) {
        sprites[20].drawFrame(g, 24, i3 + 38, i4 + 18 + 41, 0, 0, 0);
      } else {
        sprites[10].setPalette(3 - byteBufferB[i2]);
        sprites[10].drawFrame(g, 0, i3 + 38, i4 + 18 + 41, 0, 0, 0);
      }
    }
  }

  static void drawProgressBar(int i2) {
    screenGraphics.setColor(-680514);
    screenGraphics.drawLine(12, 150 + 112, 228, 150 + 112);
    screenGraphics.setColor(-601386);
    screenGraphics.fillRect(12, 151 + 112, 216, 15);
    textFont.setPalette(12);
    textFont.drawString(screenGraphics, getString(8 + i2), 120, 159 + 112, 3);
    arrowSprite.drawFrame(screenGraphics, 1, 12, 159 + 112, 0, 0, 0);
    arrowSprite.drawFrame(screenGraphics, 2, 227, 159 + 112, 0, 0, 0);
  }

  static void drawStageGrid(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;
      clearActors();
      boardVisible = false;

      drawBackdrop(-1, false);
      int i29 = stageFirstCell / 12;

      drawCenteredText(gx, getString(152 + (i29 * 4)));

      int i29x = stageFirstCell;
      for (int i2 = 0; i2 < 3; i2++) {
        // Index of the four-cell group across all stages, the same index tryPlaceCell uses for
        // textBuffer.
        int i3 = (bonus / 2 * 3) + i2;
        String str = new StringBuffer().append("\"").append(getString(168 + i3)).append("\"").toString();
        int i5 = 62 + (i2 * 197 / 3);
        // The opening effect is spawned once, then the group is marked as shown so later redraws
        // skip it.
        if (textBuffer[i3] == 1) {
          textBuffer[i3] = 2;
          for (int i6 = 0; i6 < 4; i6++) {
            int i7 = (0 + 16) + (i6 * 212 / 4);
            i7 += 19;
            SpriteEffect lc = new SpriteEffect(0, 5, bombFrames, 3, i7, i5 + 18 + 20);
            addActor(lc);
            activateActor(lc);
          }
        }
        textFont.setPalette(10);
        textFont.drawString(screenGraphics, str, 0 + 240 / 2, i5 + 3, 17);

        if (i29x < openCellCount) {
          for (int i6 = 0; i6 < 4; i6++) {
            int i31 = 0 + 16 + (i6 * 212 / 4);
            drawCell(gx, i29x + i6, i31, i5, false);
          }
        } else {
          gx.setColor(-5592406);
          gx.fillRect(0 + 16 + 1, i5 + 18 + 1, 202, 39);
          gx.drawRect(0 + 16 - 1, i5 + 18 - 1, 205, 42);
          sprites[9].setPalette(0);

          sprites[9].drawFrame(screenGraphics, 5, 0 + 240 / 2, i5 + 50 / 2 + 13, 0, 0, 0);
        }
        i29x += 4;
      }

      drawProgressBar((cursorCell - stageFirstCell) % 4);
      drawItemPair(gx, 56, 57);
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;
      g.drawImage(backgroundImage, 0, 0, 20);
      int i39 = (cursorCell - stageFirstCell) / 4;
      // Each column is 212 / 4 = 53 px wide, matching the loop above. Column 2 sits at x = 16 +
      // 106 = 122.
      int i309 = 0 + 16 + 3 * ((cursorCell - stageFirstCell) % 4) * 212 / 12;
      int i310 = 62 + i39 * 197 / 3;
      drawCell(g, cursorCell, i309, i310, true);
      drawActors(g);
    }
  }

  static void selectNextCell() {
    // The even stage that holds the last open cell. Example: keyCount 16 gives (15 / 12) * 2 = 2.
    bonus = 2 * ((openCellCount - 1) / 12);
    if (openCellCount == 0) {
      bonus = 0;
      openCellCount = 3 + 1;
      textBuffer[0] = 1;
      setupRow();
      cursorCell = 0;
      selectCell();
      lastCell = cursorCell;
    } else {
      int index = 0;
      while (index < openCellCount && byteBufferA[index] != 0) {
        index++;
      }
      if (index == openCellCount) {
        // Once all 48 cells are open and the last stage is cleared, a random cell from 44-47 is
        // replayed, never the one just played.
        if (openCellCount == 3 * 8 * 2 && enabledFlags[3] == 1) {
          choiceLast = 6;
          bonus = choiceLast;

          do {
            cursorCell = 48 - randomInt(4) - 1;
          } while (cursorCell == lastCell);
          lastCell = cursorCell;
          lastHover = -1;
          selectCell();
        } else {
          // lastHover equals this stage only right after its closing level was launched. Launches
          // therefore alternate with replays of a random cell from the stage's last row.
          if (lastHover == (bonus / 2)) {
            cursorCell = ((lastHover + 1) * 12) - randomInt(4) - 1;
            lastCell = cursorCell;
            lastHover = -1;
            selectCell();
          } else {
            difficulty = 3 + 2;
            bonus++;
            score = 0;
            clearCounts();
            setState(4);
            cursorRow2 = bonus / 2;
            hardMode = true;
            lastCell = -1;
            lastHover = cursorRow2;
            startLevel2();
          }
        }
      } else {
        setupRow();
        // The cell just played is still the first unpassed one, so another cell in its row of four
        // is picked. With three passed, any other cell will do. Otherwise at least two are
        // unpassed, so a different unpassed one exists.
        if (cursorCell == lastCell) {
          int i13 = 4 * (cursorCell / 4);
          int i14 = 0;
          for (int i15 = 0; i15 < 4; i15++) {
            if (byteBufferA[i13 + i15] == 1) {
              i14++;
            }
          }
          int i13x = 0;
          while (i13x == 0) {
            if (i14 == 3) {
              cursorCell = i13 + randomInt(4);
              i13x = cursorCell != lastCell ? 1 : 0;
            } else {
              cursorCell = i13 + randomInt(4);
              i13x = cursorCell != lastCell && byteBufferA[cursorCell] != 1 ? 1 : 0;
            }
          }
        }

        lastCell = cursorCell;
        lastHover = -1;
        selectCell();
      }
    }
    choiceLast = bonus;
  }

  static void setupRow() {
    stageFirstCell = (bonus / 2) * 12;
    dragRow = stageFirstCell + 12;
    cursorCell = dragRow - 1;
    // Defaults to the stage's last cell when all twelve are passed, otherwise the first unpassed
    // one.
    for (int i2 = stageFirstCell; i2 < dragRow; i2++) {
      if (byteBufferA[i2] == 0) {
        cursorCell = i2;
        break;
      }
    }

    backgroundDirty = -1;
    contentDirty = -1;
    setState(16);
  }

  static void selectCell() {
    // Column within the row of four decides difficulty 0-3, and cursorRow2 is the row, 0-11.
    difficulty = cursorCell % 4;
    score = 0;
    clearCounts();
    setState(4);
    cursorRow2 = cursorCell / 4;
    hardMode = true;
    startLevel2();
  }

  static void awardBonus() {
    int[] i2 = new int[4];
    // Rewards scale with the row: rows 0-2 give factor 1 and rows 9-11 give factor 4. Only the
    // gain over the stars already held is added. Example: row 4 going from 1 to 3 stars adds 5000
    // - 1000 = 4000.
    int i3 = (cursorRow2 / 3) + 1;
    int[] arrI = i2;

    arrI[0] = 0;
    arrI[1] = 500 * i3;
    arrI[2] = (6 + 9) * 100 * i3;
    arrI[3] = (5 * 500) * i3;

    bonusLevel = 0;
    bonusDelta = 0;
    // Difficulty 4 matches no case, so it always earns 0 stars.
    switch (difficulty) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
        if (barValue < 15) {
          bonusLevel = 0;
        } else if (barValue < 35) {
          bonusLevel = 1;
        } else if (barValue < 50) {
          bonusLevel = 2;
        } else {
          bonusLevel = 3;
        }
        break;
    }

    if (bonusLevel > byteBufferB[cursorCell]) {
      bonusDelta = arrI[bonusLevel] - arrI[byteBufferB[cursorCell]];
      totalScore += bonusDelta;

      // Sets bit 2 of comboCount only when every other cell already holds 3 stars.
      if (bonusLevel == 3) {
        int i4 = 1;
        for (int i5 = 0; i5 < byteBufferB.length; i5++) {
          if (byteBufferB[i5] != 3 && i5 != cursorCell) {
            i4 = 0;
            break;
          }
        }
        if (i4 != 0) {
          comboCount |= 2;
        }
      }
    }
  }

  static boolean tryPlaceCell() {
    boolean bool2 = false;

    hoverRow = -1;
    flagA = -1;
    flagB = -1;
    flagC = -1;
    if (difficulty == 3 + 2) {
      bool2 = true;
      if (enabledFlags[cursorRow2] == 0) {
        enabledFlags[cursorRow2] = 1;
        if (cursorRow2 < 3) {
          openCellCount += 3 + 1;
          int i3 = openCellCount / 4 - 1;
          if (textBuffer[i3] == 0) {
            textBuffer[i3] = 1;
          }
          hoverRow = 2 * (cursorRow2 + 1);
          flagC = 1 + 2 * cursorRow2;
        } else {
          flagC = 1 + 2 * cursorRow2;
          gameFinished = true;
        }
      }
    } else {
      if (bonusLevel > byteBufferB[cursorCell]) {
        byteBufferB[cursorCell] = bonusLevel;
      }

      if (levelComplete && byteBufferA[cursorCell] == 0) {
        byteBufferA[cursorCell] = 1;
        // Counts passed cells in this stage that are already open. Twelve means the stage is
        // complete, and every fourth pass opens the next group of four cells.
        int i5 = 0;
        for (int i3 = stageFirstCell; i3 < dragRow; i3++) {
          if (i3 <= openCellCount) {
            if (byteBufferA[i3] == 1) {
              i5++;
            }
          }
        }

        if (i5 == 12) {
          int i6 = cursorCell / 12;
          int i7 = 1 << i6;
          // Stages already in clearedMask do not earn their bit again.
          if ((clearedMask & i7) == 0) {
            earnedMask |= i7;
          }
          bool2 = true;
          // A value of 2 marks the stage's odd entry as locked. Setting it to 0 opens it and
          // points the map at that odd stage.
          if (enabledFlags[i6] == 2) {
            enabledFlags[i6] = 0;
            hoverRow = 2 * i6 + 1;
          }
        } else if ((i5 % 4) == 0) {
          openCellCount += 3 + 1;
          flagA = openCellCount / 4 - 1;
          if (textBuffer[flagA] == 0) {
            textBuffer[flagA] = 1;
          }

          switch (flagA) {
            case 1:
              flagB = 3 * 4;
              bonusFlags |= 1;
              break;
            case 2:
              flagC = 0;
              break;
            case 4:
              flagB = 3 * 5;
              bonusFlags |= 2;
              break;
            case 5:
              flagC = 2;
              break;
            case 7:
              flagB = 3 * 4 + 2;
              bonusFlags |= 4;
              break;
            case 8:
              flagC = 4;
              break;
            case 10:
              flagB = 3 * 4 + 1;
              bonusFlags |= 8;
              break;
            case 11:
              flagC = 6;
              break;
          }
        }
      }
    }

    // Keeps the open-cell count within the 48 cells of byteBufferA.
    if (openCellCount > 3 * 8 * 2) {
      openCellCount = 3 * 8 * 2;
    }
    if (flagC != -1) {
      // flagC is at most 7, so the bit still fits the byte.
      cellFlags |= (1 << flagC);
    }
    return bool2;
  }

  static void refreshSelection() {
    // With nothing newly opened, play continues directly. Otherwise state 17 shows what was opened
    // first.
    if (flagA == -1 && flagB == -1 && flagC == -1 && hoverRow == -1 && !gameFinished) {
      enterCell(allowAutoPlay);
    } else {
      backgroundDirty = -1;
      contentDirty = -1;
      setState(17);
    }
  }

  static void moveCursor() {
    backgroundDirty = -1;
    int i2 = cursorCell;

    if ((inputFlags2 & 2304) != 0) {
      cursorCell += 4;
      // Up and down stop at the stage edge or the last open cell. Left and right wrap within the
      // open cells of the stage.
      if (cursorCell >= dragRow || cursorCell >= openCellCount) {
        cursorCell -= 4;
      }
    }
    if ((inputFlags2 & 1028) != 0) {
      cursorCell -= 4;
      if (cursorCell < stageFirstCell) {
        cursorCell += 4;
      }
    }
    if ((inputFlags2 & 4112) != 0) {
      cursorCell--;
      if (cursorCell < stageFirstCell) {
        cursorCell = dragRow - 1;
        if (cursorCell >= openCellCount) {
          cursorCell = openCellCount - 1;
        }
      }
    }
    if ((inputFlags2 & 8256) != 0) {
      cursorCell++;
      if (cursorCell >= dragRow || cursorCell >= openCellCount) {
        cursorCell = stageFirstCell;
      }
    }

    if (i2 != cursorCell) {
      drawProgressBar((cursorCell - stageFirstCell) % 4);
    }

    if ((inputFlags2 & 81952) != 0) {
      clearActors();
      selectCell();
      return;
    } else if ((inputFlags2 & 32768) != 0) {
      clearActors();

      contentDirty = -1;
      backgroundDirty = -1;
      popState();
    }

    updateActors();
  }

  static void drawMainMenu(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;

      drawBackdrop(-1, false);
      String str;
      if (dialogYes) {
        str = getString(1);
      } else {
        str = getString(2);
      }
      drawCenteredText(gx, str);

      sprites[6].drawFrame(screenGraphics, 0, 0, 290, 0, 0, 0);

      str = getString(180);
      textFont.setLineSpacing(3);
      textFont.setPalette(12);
      short[] i2 = textFont.wrapText(str, 152, 320);
      textFont.drawWrapped(screenGraphics, str, i2, 74, 170, 0, -1, 6);

      drawItemPair(gx, 63, 58);
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;
      g.drawImage(backgroundImage, 0, 0, 20);
    }
  }

  static void handleConfirm() {
    if ((inputFlags2 & 81952) != 0) {
      if (dialogYes) {
        selectNextCell();
      } else {
        // the first time only, as selectNextCell does: cells opened before stay open
        if (openCellCount == 0) {
          openCellCount = 3 + 1;
          textBuffer[0] = 1;
        }
        contentDirty = -1;
        backgroundDirty = -1;
        setState(14);
      }
    }
  }

  // even stages open with the cell count, odd ones by their flag
  static boolean isStageUnlocked(int i2) {
    if ((i2 % 2) == 0) {
      if ((i2 / 2) * 12 < openCellCount) {
        return true;
      }
      return false;
    } else {
      return enabledFlags[i2 / 2] != 2;
    }
  }

  static void drawScoreBoard() {
    drawBackdrop(0, false);

    drawCenteredText(screenGraphics, getString(2));

    sprites[8].drawFrame(screenGraphics, 0, 0, 50, 0, 0, 0);

    textFont.setPalette(5);
    textFont.drawString(screenGraphics, new StringBuffer().append(getString(119)).append(" ").append(totalScore).toString(),
        120, 55, 17);

    for (int i2 = 0; i2 < 8; i2++) {
      boolean bool3 = isStageUnlocked(i2);

      if (bool3) {
        sprites[37].setPalette(0);
        if (i2 > 0) {
          sprites[37].drawFrame(screenGraphics, 3 * 3 + i2 - 1, 0, 50, 0, 0, 0);
        }
      } else {
        sprites[37].setPalette(1);
      }

      sprites[37].drawFrame(screenGraphics, i2 + 1, 0, 50, 0, 0, 0); // The Stages 1 - 8
    }
  }

  static void drawStatusBar() {
    screenGraphics.setColor(-601386);
    screenGraphics.fillRect(0, 260, 240, 30);

    if (isStageUnlocked(1)) {
      arrowSprite.drawFrame(screenGraphics, 1, 0, 274, 0, 0, 0);
      arrowSprite.drawFrame(screenGraphics, 2, 240 - 1, 274, 0, 0, 0);
    }

    textFont.setPalette(4);
    String str = new StringBuffer().append(getString(152 + (2 * bonus)))
        .append(" - ")
        .append(getString(152 + (2 * bonus) + 1)).toString();
    short[] arrS = textFont.wrapText(str, 240 - 24, 320);
    textFont.setLineSpacing(1);
    textFont.drawWrapped(screenGraphics, str, arrS, 240 / 2, 274, 0, -1, 0 + 3);
  }

  static void drawMap(Graphics g) {
    Graphics gx = screenGraphics;

    if (contentDirty != 0) {
      contentDirty = 0;

      drawScoreBoard();
      drawStatusBar();
      drawItemPair(gx, 56, 57);
    }

    g.drawImage(backgroundImage, 0, 0, 20);

    sprites[37].setPalette(2);
    sprites[37].drawFrame(g, 1 + bonus, 0, 50, 0, 0, 0);

    int i8 = 0 + bonusCounts[choiceLast];
    int i9 = 50 + cellY[choiceLast];

    int i10 = 0 + bonusCounts[bonus];
    int i11 = 50 + cellY[bonus];

    if (bonus != choiceLast) { // path from the previous stage to the selected one
      SpriteSheet.drawDashedLine(g, i10, i11, i8, i9, -39254, 2, frameCounter % 6);
    }

    sprites[37].drawFrame(g, 16, i8, i9, 0, 0, 0); // marker at the previous stage
  }

  static void handleInput2() {
    int i3 = 0;

    if ((inputFlags2 & 4112) != 0) {
      i3 = 4112;
    }

    if ((inputFlags2 & 8256) != 0) {
      i3 = 8256;
    }

    // On stages 3-5 the vertical keys swap direction. Checks later in this method override earlier
    // ones when several keys are released together.
    if ((inputFlags2 & 1028) != 0) {
      if (bonus >= 3 && bonus <= 5) {
        i3 = 8256;
      } else {
        i3 = 4112;
      }
    }

    if ((inputFlags2 & 2304) != 0) {
      if (bonus >= 3 && bonus <= 5) {
        i3 = 4112;
      } else {
        i3 = 8256;
      }
    }

    if (i3 == 4112) {
      backgroundDirty = -1;

      // Skips locked stages. The loop ends because stage 0 counts as unlocked whenever keyCount is
      // positive.
      do {
        bonus--;
        if (bonus < 0) {
          bonus = 7;
        }
      } while (!isStageUnlocked(bonus));
    }

    if (i3 == 8256) {
      backgroundDirty = -1;

      do {
        bonus++;
        if (bonus >= 8) {
          bonus = 0;
        }
      } while (!isStageUnlocked(bonus));
    }

    if (i3 != 0) {
      drawStatusBar();
    }

    if ((inputFlags2 & 32768) != 0) {
      contentDirty = -1;
      backgroundDirty = -1;
      popState();
    }

    if ((inputFlags2 & 81952) != 0) {
      startMove(bonus);
    }

    if (autoSolve) {
      idleCounter = 0;

      backgroundDirty = -1;
      contentDirty = -1;

      int i3x = 0;
      // Finds the last even stage with an open cell and marks it in clearedMask so no earned bit
      // is set for it.
      for (int i2 = 0; i2 < 4; i2++) {
        if (isStageUnlocked(i2 * 2)) {
          i3x = i2;
        }
      }
      clearedMask |= 1 << i3x;

      i3x++;
      // mark every cell up to the last unlocked stage as passed
      for (int i2 = 0; i2 < i3x * 12; i2++) {
        cursorCell = i2;
        difficulty = cursorCell % 4;

        cursorRow2 = cursorCell / 4;
        levelComplete = true;
        stageFirstCell = i2 - (i2 % 12);
        dragRow = stageFirstCell + 12;

        bonusLevel = 0;
        tryPlaceCell();
        // After each stage's twelfth cell, the stage's closing level is also counted as won, which
        // opens the next stage.
        if (i2 % 12 == 11) {
          cursorRow2 = i2 / 12;
          difficulty = 3 + 2;
          tryPlaceCell();
        }
      }

      // Passing the last stage sets levelComplete during the simulation, so it is reset before
      // leaving.
      gameFinished = false;
      saveSettings(true);
    }
  }

  static void startMove(int i2) {
    backgroundDirty = -1;
    contentDirty = -1;

    bonus = i2;

    // With no previous stage, the marker starts at (120, 50).
    if (choiceLast == -1) {
      animX = 30720;
      animStep = 12800;
    } else {
      animX = 0 + bonusCounts[choiceLast] << 8;
      animStep = 50 + cellY[choiceLast] << 8;
    }

    targetX = 0 + bonusCounts[i2] << 8;
    targetY = 50 + cellY[i2] << 8;

    int i14;
    int x = Math.abs(targetX - animX);
    int y = Math.abs(targetY - animStep);
    // Frame count is the Manhattan distance in pixels divided by ten, at least 1 so the division
    // below cannot be by zero. Example: a stage 100 px to the right gives 25600 / 10 >> 8 = 10
    // frames and stepX = 2560, that is 10 px per frame.
    i14 = (x + y) / 10 >> 8;

    if (i14 == 0) {
      i14 = 1;
    }

    stepX = (targetX - animX) / i14;
    stepY = (targetY - animStep) / i14;

    pushState();
    setState(15);
  }

  static void stepMove2() {
    backgroundDirty = -1;

    // Arrival is checked before moving, so the action runs on the frame after the marker lands.
    // Even stages open their cell grid and odd stages start the stage's closing level with
    // difficulty 5.
    if (animX == targetX && animStep == targetY) {
      choiceLast = bonus;

      if (bonus % 2 == 0) {
        setupRow();
      } else {
        difficulty = 3 + 2;
        score = 0;
        clearCounts();
        setState(4);
        cursorRow2 = bonus / 2;
        hardMode = true;
        startLevel2();
      }
    }

    // Snaps to the target once the remaining distance is within one step, so the rounding left by
    // the integer division in startMove never causes overshoot or endless approach.
    if (Math.abs(animX - targetX) > Math.abs(stepX)) {
      animX += stepX;
    } else {
      animX = targetX;
    }
    if (Math.abs(animStep - targetY) > Math.abs(stepY)) {
      animStep += stepY;
    } else {
      animStep = targetY;
    }
  }

  static void drawMoveMarker(Graphics g) {
    if (contentDirty != 0) {
      contentDirty = 0;

      drawScoreBoard();
      drawStatusBar();
    }

    if (backgroundDirty != 0) {
      backgroundDirty = 0;

      g.drawImage(backgroundImage, 0, 0, 20);
      int x = animX >> 8;
      int y = animStep >> 8;
      sprites[37].drawFrame(g, 16, x, y, 0, 0, 0);
    }
  }

  static void enterCell(boolean bool) {
    // Moves the map selection to the stage that was just opened.
    if (hoverRow != -1) {
      bonus = hoverRow;
    }

    if (dialogYes) {
      selectNextCell();
    } else if (bool) {
      contentDirty = -1;
      backgroundDirty = -1;
      popState();
      // A finished game leaves one more pushed state.
      if (gameFinished) {
        popState();
      }
    } else {
      setupRow();
    }
  }

  static void updateFrame2() {
    if (flashTimer == 0) {
      playSound(4);
    }

    if (inputFlags2 != 0) {
      stopSound();

      // Any key closes this screen. It returns to the map when something was opened or the game
      // was finished.
      enterCell(hoverRow != -1 || gameFinished);
      if (gameFinished) {
        gameFinished = false;
      }
    }
  }

    static void paintOverlay(Graphics g) {
        if (contentDirty != 0) {
            contentDirty = 0;
            textFont.setLineSpacing(3);
            drawBackdrop(-1, false);
            drawCenteredText(screenGraphics, getString(2));
            if (gameFinished) {
                sprites[6].drawFrame(screenGraphics, 0, 0, 290, 0, 0, 0);
                String text = getString(181);
                textFont.setPalette(12);
                short layout[] = textFont.wrapText(text, 152, 320);
                textFont.drawWrapped(screenGraphics, text, layout, 74, 160, 0, -1, 6);
            } else {
                if (hoverRow != -1) {
                    String text = getString(195) + "\u0001\f" + getString(152 + 2 * hoverRow) + "\u0001\u00ff";
                    short layout[] = textFont.wrapText(text, 212, 320);
                    textFont.setPalette(1);
                    textFont.drawWrapped(screenGraphics, text, layout, 120, 170, 0, -1, 3);
                } else {
                    String text = "";
                    if (flagA != -1) {
                        text = text + getString(194) + "\u0001\f" + getString(168 + flagA) + "\u0001\u00ff\n\n";
                    }
                    if (flagB != -1) {
                        text = text + getString(192) + "\u0001\f" + getString(flagB) + "\u0001\u00ff\n";
                    }
                    short layout[] = textFont.wrapText(text, 212, 320);
                    textFont.setPalette(1);
                    textFont.drawWrapped(screenGraphics, text, layout, 120, 170, 0, -1, 3);
                }
            }
            textFont.setPalette(5);
            textFont.drawString(screenGraphics, getString(84), 120, 299, 3);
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
        if (difficulty == 0) {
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
        } else if (isDialogOpen()) {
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
                    if (difficulty == 8 || difficulty == 9) {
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
            drawActors(screenGraphics);
            return true;
        }
        if (isDialogOpen()) {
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
        updateActors();
        updateTimers();
        if (fadeTimer >= 0) {
            fadeTimer--;
        }
        if ((inputFlags & 0x10000) != 0 && tryRepaint()) {
            return;
        }
        if (currentState != 2 && currentState != 4 || pendingTutorialCount <= 0) {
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
                    updateLevelEnd();
                    return;
                case 7:
                    updateGameOver();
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
                    startLevel();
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
                    updateFortune();
                    break;
                case 19:
                    updateResult();
                    return;
                case 20:
                    updateIntro();
                    break;
                case 21:
                    updateIntro2();
                    return;
                case 35:
                    updatePlay();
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
                        if (difficulty == 1 && !hardMode) {
                            setScreen(6);
                            stateTimer = 0;
                            hintTimer = 0;
                            return;
                        }
                        if (!levelComplete && (difficulty == 0 || difficulty == 2 || difficulty == 1 || difficulty == 3)) {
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
        showNextTutorial();
    }

    static void moveCursor(int keys) {
        if ((keys & 0x1010) != 0) {
            inputCooldown = 2;
            cursorCol--;
            if (cursorCol < 0) {
                selectCell(boardCols - 1, cursorRow);
            }
        }
        if ((keys & 0x2040) != 0) {
            inputCooldown = 2;
            cursorCol++;
            if (cursorCol >= boardCols) {
                selectCell(0, cursorRow);
            }
        }
        if ((keys & 0x404) != 0) {
            inputCooldown = 2;
            cursorRow--;
            if (cursorRow < 0) {
                selectCell(cursorCol, boardRows - 1);
            }
        }
        if ((keys & 0x900) != 0) {
            inputCooldown = 2;
            cursorRow++;
            if (cursorRow >= boardRows) {
                selectCell(cursorCol, 0);
            }
        }
    }

    static boolean processKeyQueue() {
        for (int i = 0; i < queueCount; i++) {
            keyRepeatCount = 12;
            repeatKeys = keyQueue[(queueHead - queueCount + i + 32) & 0x1f];
            moveCursor(repeatKeys);
        }
        if (repeatKeys != 0) {
            if ((inputFlags & repeatKeys) == 0) {
                repeatKeys = 0;
            } else {
                keyRepeatCount--;
                if (keyRepeatCount == 0) {
                    keyRepeatCount = 2;
                    moveCursor(repeatKeys);
                }
            }
        }
        queueHead = 0;
        queueCount = 0;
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
            drawFrame();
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
            queueHead = 0;
            queueCount = 0;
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
            altSavedY[firstPick] = rowOffsets[firstPick / 8];
            savedY[firstPick] = altSavedY[firstPick];
            altSavedX[cursorX] = cellOffsetX[cursorX % 8];
            savedX[cursorX] = altSavedX[cursorX];
            altSavedY[cursorX] = rowOffsets[cursorX / 8];
            savedY[cursorX] = altSavedY[cursorX];
            // recolor every cell of the old type to the new one
            for (int i = 0; i < 56; i++) {
                if ((cellTypes[i] & 0xff) == highlightType) {
                    cellTypes[i] = nailColor + (cellTypes[i] & 0xffffff00);
                    bonusUsed[highlightType]--;
                    bonusUsed[nailColor]++;
                }
            }
            levelNumber = 0;
            stateTimer = 1;
            currentState = 4;
        }
        settleCells(2);
        stateTimer++;
    }

    static void openPopup(int cell) {
        addActor(new SpriteEffect(1, new int[] { 2 }, bombFrames, boardX + altSavedX[cell] + 18 / 2,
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
        if (difficulty == 8 && bestTierIndex == scoreLevels.length - 2 && (unlockFlags & 1) == 0) {
            unlockFlags |= 1;
            openDialog(1);
            setDialogColors(-2389082, -4037499);
            setDialogText(getString(141));
            endGameOnClose = true;
            dialogImage = 1000;
            measureDialog();
            return;
        }
        boolean flag = (inputFlags & 1) != 0;
        if (boardHidden != flag) {
            boardHidden = flag;
            for (int i = 0; i < 56; i++) {
                cellMarks[i] = -1;
            }
        }
        if (boardHidden) {
            queueHead = 0;
            queueCount = 0;
            clearActors();
            return;
        }
        if (processKeyQueue()) {
            return;
        }
        if ((inputFlags2 & 0x4020) != 0 && inputCooldown == 0) {
            int cell = cursorCol + cursorRow * 8;
            sessionRevealed = 0;
            glassesStyle = cellTypes[cell];
            firstPick = cell;
            cellMarks[cell] = -1;
            if (glassesStyle == 21) {
                rainbowColor = animSeq[(frameCounter - 1) / 4 % animFrames];
                cellTypes[cell] = rainbowColor;
                moveCount++;
                setScreen(13);
                drawCount++;
                stateTimer = 0;
                clearActors();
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
            scanBoard();
        }
        if (boardDirty && hintCount == 0 && !levelComplete) {
            setScreen(17);
            stateTimer = 0;
            openDialog(3);
            setDialogColors(-2389082, -4037499);
            setDialogText(getString(67));
            measureDialog();
            setDialogTimer(28);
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
                            int cursorCell = cursorCol + cursorRow * 8;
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
            if (difficulty == 9) {
                setScreen(2);
                stateTimer = 2;
                levelComplete = true;
            } else if (difficulty == 8) {
                if (bestTierIndex < scoreLevels.length - 2) {
                    score = scoreLevels[bestTierIndex + 1];
                    bestLevel = score;
                    barTarget = score * PROG_FULL / scoreLevels[bestTierIndex + 1];
                    while (score >= scoreLevels[bestTierIndex + 1]) {
                        bestTierIndex++;
                    }
                    openDialog(3);
                    setDialogColors(-2389082, -4037499);
                    String s;
                    if (bestTierIndex == scoreLevels.length - 2) {
                        s = getString(96);
                    } else {
                        s = getString(94) + "\n" + getString(95) + scoreLevels[bestTierIndex + 1];
                    }
                    setDialogText(s);
                    measureDialog();
                    endGameOnClose = true;
                    setDialogTimer(28);
                    barTarget = score * PROG_FULL / scoreLevels[bestTierIndex + 1];
                }
            } else {
                bonusLevel2 = true;
                levelComplete = true;
                barValue2 = PROG_FULL;
                barTarget = PROG_FULL;
                for (int i = 0; i < 5; i++) {
                    barLit[i] = 1;
                }
            }
        }
    }

    static void stepMove() {
        queueHead = 0;
        queueCount = 0;
        if (!boardDirty) {
            scanBoard();
        }
        settleCells(2);
        if ((inputFlags2 & 0x4020) != 0) {
            int cell = cursorCol + cursorRow * 8;
            altSavedX[cell] = cellOffsetX[cursorCol];
            altSavedY[cell] = rowOffsets[cursorRow];
            stateTimer = 0;
            currentState = 0;
            return;
        }
        stateTimer++;
        if (stateTimer == 20) {
            stateTimer = 0;
            int cell = cursorCol + cursorRow * 8;
            addActor(new SpriteEffect(1, new int[] { 2 }, bombFrames, boardX
                    + altSavedX[cell] + 18 / 2, boardY + altSavedY[cell]
                    + 18 / 2, null));
        }
        actionType = 0;
        if ((inputFlags2 & 0x1010) != 0 && cursorCol > 0) {
            actionType = 1;
        } else if ((inputFlags2 & 0x2040) != 0 && cursorCol < boardCols - 1) {
            actionType = 2;
        } else if ((inputFlags2 & 0x404) != 0 && cursorRow > 0) {
            actionType = 3;
        } else if ((inputFlags2 & 0x900) != 0 && cursorRow < boardRows - 1) {
            actionType = 4;
        }
        if (actionType != 0) {
            int cell = cursorCol + cursorRow * 8;
            altSavedX[cell] = cellOffsetX[cursorCol];
            altSavedY[cell] = rowOffsets[cursorRow];
            cursorX = firstPick;
            switch (actionType) {
                case 1:
                    if (cursorCol > 0) {
                        cursorX--;
                    }
                    break;

                case 2:
                    if (cursorCol < boardCols - 1) {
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
                clearActors();
                boardReady2 = true;
            } else {
                for (int i = 0; i < 56; i++) {
                    boardBackup[i] = cellTypes[i];
                }

                boolean matched = false;
                if (moveCell(actionType, cursorCol, cursorRow, false)) {
                    matched = checkMatchAt(cursorCol, cursorRow);
                    if (!matched) {
                        int col = cursorCol;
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
                    moveCell(actionType, cursorCol, cursorRow, true);
                    levelNumber = 0;
                    stateTimer = 1;
                    currentState = 4;
                    moveCount++;
                    clearActors();
                    boardReady2 = false;
                } else {
                    stateTimer = 0;
                    currentState = 10;
                }
            }
        }
    }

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
                if ((cellTypes[i2] & 0xff) == rainbowColor) {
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
        addActor(new SpriteEffect(1, 10, bombFrames, 3, i4, boardY + savedY[firstPick] + 14));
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
                        sprites[25].drawFrame(screenGraphics, cellBonus[idx], sx + 14, sy + 14, 0, 0, 0);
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
        boardX = 120 - (boardCols * CELL / 2);
        boardY = 170 - (boardRows * CELL / 2);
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
        sprites[2].drawFrame(screenGraphics, 0, top, 0, 0, 0, 0);
        screenGraphics.setColor(-601386);
        screenGraphics.drawLine(0, 49, 240, 49);
        screenGraphics.drawLine(0, 290, 240, 290);
        if (difficulty == 5) {
            if (boardPreview != null) {
                int pw = boardCols * 28;
                int ph = boardRows * 28;
                boardPreview.drawFrame(screenGraphics, 0, 120 - (pw / 2), 170 - (ph / 2), 0, 0, 0);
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
                        sprites[27].drawFrame(screenGraphics, fr, sx, sy, 0, 0, 0);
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
                            sprites[25].drawFrame(screenGraphics, cellBonus[idx], sx, sy, 0, 0, 0);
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
        boardVisible = true;
        drawActors(gr);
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
                paintPlay(gr);
                return;
            case 36:
                paintLevelSummary(gr);
                return;
            case 18:
                paintFortune(gr);
                return;
            case 8:
                paintResults(gr);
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
                        boardVisible = true;
                        break;
                    default:
                        boardVisible = false;
                        break;
                }
                if (boardVisible) {
                    drawCursor(gr);
                }
                drawActors(gr);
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
                barTarget = (barValue * PROG_FULL) / barMax;
                drawWarningBar(screenGraphics);
                return;
            case 1:
                if (contentDirty != 0) {
                    textFont.setPalette(10);
                    if (hardMode) {
                        textFont.drawString(screenGraphics, new StringBuffer().append(getString(87)).append("$").append(targetScore).toString(), 1, 46, 36);
                    } else {
                        textFont.drawString(screenGraphics, new StringBuffer().append(getString(88)).append("$").append(bestCoins).toString(), 1, 46, 36);
                    }
                }
                if (barValue > barMax) {
                    barValue = barMax;
                }
                barTarget = (barValue * PROG_FULL) / barMax;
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
                    sprites[27].drawAnimFrame(screenGraphics, 1, (sprites[27].getFrameCount(1) - 1) - rewardN, 210, 1, 0, 0, 0);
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
                barTarget = (barValue * PROG_FULL) / barMax;
                drawWarningBar(screenGraphics);
                drawMoney(screenGraphics);
                return;
            case 3:
                textFont.setPalette(10);
                if (contentDirty != 0 && rewardN < 0) {
                    rewardN = 0;
                }
                if (rewardN >= 0) {
                    sprites[27].drawFrame(screenGraphics, 0, 210, 1, 0, 0, 0);
                    sprites[31 + activeItem].drawAnimFrame(screenGraphics, 1, rewardN, 224, 15, 0, 0, 0);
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
                barTarget = (barValue * PROG_FULL) / barMax;
                drawWarningBar(screenGraphics);
                drawMoney(screenGraphics);
                return;
            case 5:
                if (contentDirty != 0 && !hardMode) {
                    sprites[10].setPalette(0);
                    sprites[10].drawFrame(screenGraphics, 1, 12, 21, 0, 0, 0);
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
                if (animCounter != score) {
                    animCounter = score;
                    drawClipped(0, 0, 151, 50);
                    textFont.setPalette(10);
                    // The second-to-last tier has no next threshold to show, so only the score is
                    // drawn. The extra entry 99999 keeps bestTierIndex + 1 in range for the lower
                    // tiers.
                    if (bestTierIndex == scoreLevels.length - 2) {
                        textFont.drawString(screenGraphics, Integer.toString(score), 1, 30, 36);
                    } else {
                        textFont.drawString(screenGraphics, new StringBuffer().append(score).append("/").append(scoreLevels[bestTierIndex + 1]).toString(), 1, 30, 36);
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
                sprites[31 + type].drawAnimFrame(gr, 1, frameCounter % 12, sx, sy, 0, 0, 0);
            } else {
                sprites[31 + type].drawFrame(gr, 0, sx, sy, 0, 0, 0);
            }
        } else if (type < 128 || type >= 134) {
            if (type != 25) {
                gr.setColor(16711680);
                gr.fillRect(sx - 11, sy - 11, 22, 22);
                textFont.drawString(gr, "" + type, sx, sy, 3);
            }
        } else {
            int i = type - 128;
            sprites[31 + i].drawFrame(gr, 1, sx, sy, 0, 0, 0);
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
                sprites[24].drawAnimFrame(gr, 0, frameCounter % 14, sx, sy, 0, 0, 0);
            }
        } else if (type >= 128 && type < 134) {
            bombFrames.drawAnimFrame(gr, 2, frameCounter % 6, sx - 4, sy - 4, 0, 0, 0);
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
        sprites[27].drawFrame(gr, fr, sx, sy, 0, 0, 0);
    }

    static void drawBoard(Graphics graphics) {
        if (boardHidden) {
            return;
        }
        // Clips to the board: 8*28 = 224 by 7*28 = 196 pixels. The method's last line restores the
        // full 240x320 screen.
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
                int y = 240 - columnWidths[slot];
                sprites[25].drawFrame(graphics, frame, y, 13, 0, 0, 0);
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
        inputCooldown = 0;
    }

    static void drawCursor(Graphics graphics) {
        int targetX = cellOffsetX[cursorCol] + (CELL / 2);
        int targetY = rowOffsets[cursorRow] + (CELL / 2);
        int dx = targetX - drawX;
        int dy = targetY - drawY;
        // Eases the cursor with equal steps. Example: distance 28 with fadeDirection 4 moves 7,
        // then 21/3, 14/2 and the last 7. At 1 or 0 it jumps straight to the target.
        if (inputCooldown > 1) {
            dx /= inputCooldown;
            dy /= inputCooldown;
        }
        drawX += dx;
        drawY += dy;
        if (inputCooldown > 0) {
            inputCooldown--;
        }
        int screenX = boardX + drawX;
        int screenY = boardY + drawY;
        int index = cursorCol + cursorRow * BOARD_COLS;
        if (difficulty == 5) {
            arrowSprite.drawAnimFrame(graphics, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (currentState == 0) {
            int type = cellTypes[index] & 0xff;
            // The tile glow shows only once the cursor rests exactly on cursorCol*CELL + CELL/2.
            // It is hidden while that cell takes part in the swap hint. Glow sprites are 31 to 36
            // for types 0 to 5.
            if (type >= 0 && type < TILE_TYPES && !boardHidden
                    && drawX == cursorCol * CELL + (CELL / 2)
                    && drawY == cursorRow * CELL + (CELL / 2)
                    && (hintTimer <= 0 || (fromCell != index && swapTo != index))) {
                sprites[31 + type]
                        .drawAnimFrame(graphics, 2, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
            }
            arrowSprite.drawAnimFrame(graphics, 0, frameCounter / 2 % 4, screenX, screenY, 0, 0, 0);
        } else if (currentState == 1) {
            arrowSprite.drawAnimFrame(graphics, 1, frameCounter % 4,
                    screenX - (CELL / 2), screenY - (CELL / 2), 0, 0, 0);
        } else {
            arrowSprite.drawFrame(graphics, 10, screenX, screenY, 0, 0, 0);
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
            sprites[28].drawFrame(graphics, 3, 16, 299, 0, 0, 0);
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
        textFont.setPalette(10);
        textFont.drawString(graphics, Integer.toString(minutes), 13, 41, 10);
        textFont.drawString(graphics, ":", 14, 41, 3);
        String prefix = "";
        if (seconds < 10) {
            prefix = prefix + "0";
        }
        String text = prefix + Integer.toString(seconds);
        textFont.drawString(graphics, text, 15, 41, 6);
        lastHint = 15 + SpriteSheet.textWidth;
    }

    // Repaints the background sprite inside the given rectangle, restoring the previous clip
    static void drawClipped(int x, int y, int w, int h) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(x, y, w, h);
        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawMoney(Graphics graphics) {
        // animCounter holds the amount last drawn.
        if (score == animCounter) {
            return;
        }
        effectFrames.setPalette(0);
        effectFrames.measure("$" + animCounter);
        drawClipped(1, 7, SpriteSheet.textWidth, 19);
        effectFrames.drawString(screenGraphics, "$" + score, 1, 16, 6);
        animCounter = score;
    }

    /**
     * Clears a white strip of twice the text height centred on y 292. With hidden true the strip
     * stays blank, which lets callers blink the text.
     */
    static void drawMessage(boolean hidden) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        String text = getString(359) + countdown;
        bodyFont.measure(text);
        screenGraphics.fillRect(0, 292 - SpriteSheet.textHeight,
                240, SpriteSheet.textHeight * 2);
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

   static void markMatches(int col, int row){
      if (col < 0 || col >= 8) {
         return;
      }
      if (row < 0 || row >= 7) {
         return;
      }
      int idx = col + row * 8;
      // Only the low 8 bits take part in the comparison, so higher bits on a cell never break a
      // run.
      int type = cellTypes[idx] & 0xff;
      // horizontal run through the cell
      if ((cellMatched[idx] & 1) == 0) {
         int startCol;
         // Both scans stop one cell past the run on each side, so the run length is endCol -
         // startCol - 1. A run over columns 2..4 gives startCol 1 and endCol 5, and 5 - 1 = 4 > 3
         // means a run of at least three.
         for (startCol = col; startCol >= 0 && type == (cellTypes[startCol + row * 8] & 0xff); startCol--) {
         }
         int endCol;
         for (endCol = col; endCol < 8 && type == (cellTypes[endCol + row * 8] & 0xff); endCol++) {
         }
         if (endCol - startCol > 3) {
            for (int k = startCol + 1; k < endCol; k++) {
               cellMatched[k + row * 8] |= 1;
            }
            matchBonus += endCol - startCol - 1;
            cascadeTotal++;
            if (lastHover2 >= 0) {
               // The stored value is the index of the first cell of the run. The vertical case
               // stores the top cell's index the same way. Recording happens only while lastHover2
               // is not negative, and each record advances it.
               matchStarts[lastHover2] = startCol + row * 8 + 1;
               itemFlags[lastHover2] = 2;
               matchLengths[lastHover2++] = endCol - startCol - 1;
            }
         }
      }
      // vertical run through the cell
      if ((cellMatched[idx] & 3) == 0) {
         int startRow;
         for (startRow = row; startRow >= 0 && type == (cellTypes[col + startRow * 8] & 0xff); startRow--) {
         }
         int endRow;
         for (endRow = row; endRow < 7 && type == (cellTypes[col + endRow * 8] & 0xff); endRow++) {
         }
         if (endRow - startRow > 3) {
            for (int k = startRow + 1; k < endRow; k++) {
               cellMatched[col + k * 8] |= 1;
            }
            matchBonus += endRow - startRow - 1;
            cascadeTotal++;
            if (lastHover2 >= 0) {
               matchStarts[lastHover2] = col + (startRow + 1) * 8;
               itemFlags[lastHover2] = 4;
               matchLengths[lastHover2++] = endRow - startRow - 1;
            }
         }
      }
   }

   static boolean isOtherGem(int kind, int index){
      // kind carries the 0x80 flag from scanBoard, so kind - 128 is its plain type. Flagged
      // neighbours are 128 or more and fail the < 6 test.
      return cellTypes[index] >= 0 && cellTypes[index] < 6 && cellTypes[index] != kind - 128;
   }

   static void scanBoard(){
      hintCount = 0;
      for (int k = 0; k < 56; k++){
         garmentIds[k] = 0;
      }

      int index = -1;
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 8; col++) {
            index++;
            if ((cellTypes[index] & 0x80) != 0) {
               if (col > 0 && isOtherGem(cellTypes[index], index - 1)) {
                  hintCount++;
               }

               if (col < boardCols - 1 && isOtherGem(cellTypes[index], index + 1)) {
                  hintCount++;
               }

               if (row > 0 && isOtherGem(cellTypes[index], index - 8)) {
                  hintCount++;
               }

               if (row < boardRows - 1 && isOtherGem(cellTypes[index], index + 8)) {
                  hintCount++;
               }
            }

            if (cellTypes[index] == 21) {
               hintCount++;
            }

            // trial swap with the right neighbour, then undo it
            if (col != 7 && isMovable(cellTypes[index]) && isMovable(cellTypes[index + 1])) {
               int temp = cellTypes[index];
               cellTypes[index] = cellTypes[index + 1];
               cellTypes[index + 1] = temp;
               if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                  // Bit 2 on the left cell means its swap to the right completes a match, and bit
                  // 1 marks the same pair from the right cell. Below, 8 and 4 do the same for
                  // downward and upward swaps. Each valid swap adds 2 to hintCount.
                  garmentIds[index] |= 2;
                  garmentIds[index + 1] |= 1;
                  hintCount += 2;
               }

               cellTypes[index + 1] = cellTypes[index];
               cellTypes[index] = temp;
            }
         }
      }

      int index2 = -1;
      // The rows stop at 5 so that index2 + 8 stays inside the 56-cell arrays.
      for (int row = 0; row < 6; row++) {
         for (int col = 0; col < 8; col++) {
            index2++;
            // trial swap with the cell below, then undo it
            if (isMovable(cellTypes[index2]) && isMovable(cellTypes[index2 + 8])) {
               int temp = cellTypes[index2];
               cellTypes[index2] = cellTypes[index2 + 8];
               cellTypes[index2 + 8] = temp;
               if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                  garmentIds[index2] |= 8;
                  garmentIds[index2 + 8] |= 4;
                  hintCount += 2;
               }

               cellTypes[index2 + 8] = cellTypes[index2];
               cellTypes[index2] = temp;
            }
         }
      }

      boardDirty = true;
   }

   static void beginPlay(){
      boardReady = true;
      saveSettings(true);
      pushState();
      setState(7);
      stateTimer = 0;
      // Setting both to -1 forces paintMenu2 to redraw everything on the next paint.
      backgroundDirty = -1;
      contentDirty = -1;
   }

   static void resumeGame(){
      // Only one of the input bits in this mask leaves the screen. Any other input just repaints
      // the background.
      if ((inputFlags2 & 0x14020) != 0) {
         popState();
         stateTimer = 0;
         backgroundDirty = -1;
         contentDirty = -1;
         resetInput(0);
         return;
      }

      backgroundDirty = -1;
   }

   static void paintMenu2(Graphics graphics){
      if (contentDirty != 0) {
         contentDirty = 0;
         drawBackdrop(-1, false);
         drawCenteredText(screenGraphics, getString(54));
         paintOverlay(screenGraphics, true);
         drawItemPair(screenGraphics, 63, 58);
      }

      // The overlay animation is drawn again on top of each fresh copy of the background.
      if (backgroundDirty != 0) {
         backgroundDirty = 0;
         graphics.drawImage(backgroundImage, 0, 0, 0);
         paintOverlay(graphics, false);
      }
   }

   static void paintOverlay(Graphics graphics, boolean first){
      if (first) {
         buyTotal = 0;
         String text = getString(130);
         short[] wrapped = textFont.wrapText(text, 204, 320);
         textFont.setPalette(12);
         textFont.setLineSpacing(5);
         textFont.drawWrapped(graphics, text, wrapped, 120, compactLayout ? 212 : 248, 0, -1, 3);
      } else {
         int idx = 0;
         for (int i = 0; i < buyTotal; i++) {
            // mediaData is a list of frames. Each frame is a count byte followed by count groups
            // of four bytes: sprite, frame, dx, dy. Skipping a frame advances 1 + 4 * count bytes.
            idx += 1 + 4 * mediaData[idx];
         }

         byte count = mediaData[idx++];
         for (int i = 0; i < count; i++) {
            byte sprite = mediaData[idx++];
            byte frame = mediaData[idx++];
            // Offsets are scaled to 28%, truncating toward zero: 50 becomes 14 and -50 becomes
            // -14.
            int dx = mediaData[idx++] * 28 / 100;
            int dy = mediaData[idx++] * 28 / 100;
            sprites[31 + sprite].drawFrame(graphics, frame, 120 + dx, (compactLayout ? 136 : 142) + dy, 0, 0, 0);
         }

         // The animation moves on every second tick. It wraps to frame 0 once the frame just drawn
         // was the last one in mediaData.
         if (frameCounter % 2 == 0) {
            if (idx >= mediaData.length) {
               buyTotal = 0;
            } else {
               buyTotal++;
            }
         }
      }
   }

   static void resetState(){
      if (boardPreview != null) {
         boardPreview = null;
         System.gc();
      }

      sessionTutorialFlags = 0;
      cursorRow2 = 0;
      score = 0;
      clearCounts();
      hardMode = false;
      startLevel2();
   }

   static void loadLevel(){
      int stage = cursorRow2;
      if (stage >= 11) {
         boardCols = 8;
         boardRows = 7;
         selectCell(boardCols / 2, boardRows / 2);
         animFrames = 6;
         for (int k = 0; k < 56; k++) {
            cellBonus[k] = -1;
         }

         // The retry loop gives five distinct cells the marks 0..4.
         for (int k = 0; k < 5; k++) {
            int idx;
            do {
               idx = randomInt(boardCols) + randomInt(boardRows) * 8;
            } while (cellBonus[idx] != -1);
            cellBonus[idx] = k;
         }

         placeBonusGems();
      } else {
         loadResource("/d8", true);
         byte[] chunk = getChunk(stage, false);
         releaseResources();
         boardCols = chunk[0];
         boardRows = chunk[1];
         selectCell(boardCols / 2, boardRows / 2);
         animFrames = chunk[2];
         int k = 3;
         for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
               // The row stride is always 8, whatever boardCols is.
               int idx = col + row * 8;
               // Level bytes are: columns, rows, colour count, then one byte per cell row by row.
               // Bytes 5, 6 and 7 become the same 256, 512 and 768 markers that placeBonusGems
               // uses, and 255 means no bonus.
               cellBonus[idx] = chunk[k++] & 0xff;
               if (cellBonus[idx] == 5) {
                  cellBonus[idx] = 256;
               }

               if (cellBonus[idx] == 6) {
                  cellBonus[idx] = 512;
               }

               if (cellBonus[idx] == 7) {
                  cellBonus[idx] = 768;
               }

               if (cellBonus[idx] == 255) {
                  cellBonus[idx] = -1;
               }
            }
         }
      }

      for (int k = 0; k < 5; k++) {
         barLit[k] = 0;
         barShown[k] = -1;
      }

      generateBoard();
   }

   static void placeBonusGems(){
      // Each marker is placed only on a free cell, so a collision places fewer than three. An
      // earlier marker is never overwritten.
      int idxA = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxA] == -1) {
         cellBonus[idxA] = 256;
      }

      int idxB = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxB] == -1) {
         cellBonus[idxB] = 512;
      }

      int idxC = randomInt(boardCols) + randomInt(boardRows) * 8;
      if (cellBonus[idxC] == -1) {
         cellBonus[idxC] = 768;
      }
   }

   static void startLevel2(){
      for (int k = 0; k < 6; k++) {
         animSeq[k] = k;
      }

      // After 100 random swaps animSeq is a permutation of 0..5. generateBoard draws only from its
      // first animFrames entries, so a 4-colour level gets a random four of the six colours.
      for (int k = 0; k < 100; k++) {
         int pickA = randomInt(6);
         int pickB = randomInt(6);
         int tmp = animSeq[pickA];
         animSeq[pickA] = animSeq[pickB];
         animSeq[pickB] = tmp;
      }

      if (difficulty != 5 && boardPreview != null) {
         boardPreview = null;
         System.gc();
      }

      sessionTutorialFlags = 0;
      pendingTutorialCount = 0;
      firstPick = -1;
      cursorX = -1;
      saveSettings(true);
      backgroundDirty = -1;
      contentDirty = -1;
      animCounter = -1;
      score = 0;
      clearCounts();
      levelComplete = false;
      bonusLevel2 = false;
      boardCols = 8;
      boardRows = 7;
      selectCell(boardCols / 2, boardRows / 2);
      clockRunning = true;
      phase = 0;
      tickCounter = 0;
      debtAmount = 0;
      barAnimating = true;
      endingTimer = 12;
      moveCount = 0;
      startTime = clock;
      earnedMask = 0;
      cascadeCount = 0;
      comboCount = 0;
      flagC = -1;
      hoverRow = -1;
      flagA = -1;
      flagB = -1;
      boardHidden = false;
      barValue = 120;
      hairColor = -1;
      barValue2 = PROG_FULL;
      barTarget = PROG_FULL;
      phase = 0;
      animFrames = 6;
      stateTimer = 0;
      setScreen(0);
      clearActors();
      for (int k = 0; k < 56; k++) {
         cellBonus[k] = -1;
      }

      switch (difficulty) {
      case 0:
         loadLevel();
         break;
      case 1:
         if (hardMode) {
            barValue = 120;
            // cursorRow2 must be 0..11 to index levelBonuses, and the same holds for costTable in
            // mode 3.
            targetScore = levelBonuses[cursorRow2];
         } else {
            barValue = 300;
         }

         barValue2 = PROG_FULL;
         barTarget = PROG_FULL;
         generateBoard();
         placeBonusGems();
         break;
      case 2:
         barValue = 120;
         animFrames = 4;
         boardCols = 7;
         boardRows = 7;
         if (hardMode) {
            switch (cursorRow2) {
            case 0:
               boardCols = 4;
               boardRows = 4;
               break;
            case 1:
               boardCols = 5;
               boardRows = 4;
               break;
            case 2:
               boardCols = 5;
               boardRows = 5;
               break;
            case 3:
               boardCols = 6;
               boardRows = 5;
               break;
            case 4:
               boardCols = 5;
               boardRows = 6;
               break;
            case 5:
               boardCols = 6;
               boardRows = 6;
               break;
            case 6:
               boardCols = 5;
               boardRows = 6;
               animFrames = 5;
               break;
            case 7:
               boardCols = 6;
               boardRows = 5;
               animFrames = 5;
               break;
            case 8:
               boardCols = 6;
               boardRows = 6;
               animFrames = 5;
               break;
            case 9:
               boardCols = 7;
               boardRows = 6;
               animFrames = 5;
               break;
            case 10:
               boardCols = 7;
               boardRows = 7;
               animFrames = 5;
               break;
            case 11:
               boardCols = 8;
               boardRows = 7;
               animFrames = 5;
               break;
            default:
               break;
            }
         }

         selectCell(boardCols / 2, boardRows / 2);
         goalCount = boardCols * boardRows;
         bonusTimer = 0;
         bonusCount = 0;
         generateBoard();
         placeBonusGems();
         clockRunning = true;
         rewardN = 0;
         break;
      case 3:
         barValue = 120;
         animFrames = 6;
         generateBoard();
         placeBonusGems();
         clockRunning = true;
         // The target colour is always one of the colours in play, and it stays within 0..5 for
         // alertColors.
         activeItem = animSeq[randomInt(animFrames)];
         goalCells = costTable[cursorRow2];
         rewardM = 0;
         rewardN = 0;
         break;
      case 5:
         setScreen(35);
         setupBoard();
         barAnimating = false;
         if (!hardMode) {
            barValue = 0;
         }
         break;
      default:
         break;
      case 8:
         barValue2 = 0;
         animFrames = 6;
         score = bestLevel;
         // The bar runs from 0 to 1000 toward the next score tier. A score of 300 with a next tier
         // of 500 gives 600. bestTierIndex must stay at 14 or below.
         barTarget = score * PROG_FULL / scoreLevels[bestTierIndex + 1];
         generateBoard();
         clockRunning = false;
         break;
      case 9:
         animFrames = 6;
         generateBoard();
         // The marked cell is never on the board edge, which needs at least 3 columns and 3 rows.
         int col = 1 + randomInt(boardCols - 2);
         int row = 1 + randomInt(boardRows - 2);
         cellBonus[col + row * 8] = 30;
      }

      cellsRevealed = 0;
      comboStreak = 0;
      bestLevel2 = 0;
      bestStreak = 0;
      resetInput(0);
      if (currentState != 35) {
         if (cursorRow2 <= 4) {
            // tiles drop in from above, lower rows first, columns staggered
            int idx = 0;
            for (int row = 0; row < boardRows; row++) {
               // With 7 rows, row 0 waits 14 ticks and row 6 waits 2. Each column then starts a
               // further 0..27 pixels higher.
               int delay = 2 * (boardRows - row);
               int col = 0;
               // All 8 columns are set, including those outside boardCols.
               while (col < 8) {
                  savedY[idx] = -28;
                  fallDelay[idx] = delay;
                  col++;
                  idx++;
               }
            }

            for (int col = 0; col < 8; col++) {
               int offset = randomInt(28);
               for (int row = 0; row < boardRows; row++) {
                  savedY[col + row * 8] -= offset;
               }
            }
         } else {
            // The value is even, from 0 to 22. The swap below makes the positions just computed
            // the starting ones and keeps the grid positions as the alternate set.
            setLayout(2 * randomInt(12));
            for (int k = 0; k < 56; k++) {
               int tx = savedX[k];
               savedX[k] = altSavedX[k];
               altSavedX[k] = tx;
               int ty = savedY[k];
               savedY[k] = altSavedY[k];
               altSavedY[k] = ty;
            }
         }
      }

      // barMax is taken after every mode has set barValue, so the bar starts full.
      barMax = barValue;
      // updateIntro later returns to this screen through setScreen(blinkTimer).
      blinkTimer = currentState;
      setScreen(19);
   }

   static void clearCounts(){
      for (int k = 0; k < 6; k++) {
         bonusUsed[k] = 0;
         colorTiles[k] = 0;
         colorWeights[k] = 0;
         colorScores[k] = 0;
      }

      for (int k = 0; k < 56; k++) {
         // This recounts how many cells of each colour the current board holds. Types of 6 and
         // above are ignored.
         if ((cellTypes[k] & 0xff) < 6) {
            bonusUsed[cellTypes[k] & 0xff]++;
         }
      }

      layerCount = 0;
   }

   static void generateBoard(){
      do {
         for (int k = 0; k < 6; k++) {
            bonusUsed[k] = 0;
         }

         cellCount = 0;
         int idx = 0;
         for (int row = 0; row < 7; row++) {
            int col = 0;
            while (col < 8) {
               // Cells outside boardCols x boardRows, and cells whose bonus is 26, hold type 26,
               // so the play area is always the top-left corner of the 8 x 7 grid.
               if (col < boardCols && row < boardRows) {
                  if (cellBonus[idx] == 26) {
                     cellTypes[idx] = 26;
                  } else {
                     cellTypes[idx] = animSeq[randomInt(animFrames)];
                     bonusUsed[cellTypes[idx]]++;
                  }
               } else {
                  cellTypes[idx] = 26;
               }

               col++;
               idx++;
            }
         }

         // remove ready-made matches until the board is stable
         do {
            for (int k = 0; k < 56; k++) {
               cellSnapshot[k] = 0;
            }

            cascadeScore = 0;
            for (int row = 0; row < boardRows; row++) {
               for (int col = 0; col < boardCols; col++) {
                  if (cellSnapshot[col + row * 8] == 0 && checkMatchAt(col, row)) {
                     cascadeScore += matchBonus;
                     for (int k = 0; k < 56; k++) {
                        cellSnapshot[k] += cellMatched[k];
                     }
                  }
               }
            }

            for (int k = 0; k < 56; k++) {
               if (cellSnapshot[k] != 0) {
                  bonusUsed[cellTypes[k]]--;
                  cellTypes[k] = 25;
               }
            }

            fillColumns();
         } while (cascadeScore != 0);

         scanBoard();
      } while (hintCount == 0);

      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 8; col++) {
            int idx = col + row * 8;
            savedX[idx] = cellOffsetX[col];
            savedY[idx] = rowOffsets[row];
            altSavedX[idx] = cellOffsetX[col];
            altSavedY[idx] = rowOffsets[row];
         }
      }

      for (int k = 0; k < 56; k++) {
         cellMarks[k] = cellTypes[k];
         tileAlpha[k] = 2;
         fallDelay[k] = 0;
         // State 17 keeps the hit and age values of the cells already on the board.
         if (currentState != 17) {
            cellHits[k] = 1;
            cellAge[k] = 0;
         }
      }

      if (difficulty != 2 || currentState != 17) {
         bonusTimer = 0;
      }

      boardDirty = false;
      // garmentIds keeps the move flags from scanBoard, but hintCount and boardDirty are cleared.
      hintCount = 0;
   }

   static void updateResult(){
      if (stateTimer == 0) {
         if (cursorRow2 <= 4) {
            // The drop-in path is chosen with the same cursorRow2 <= 4 test as in startLevel2.
            // Each path runs until it reports completion.
            if (!animateCells(28)) {
               stateTimer = 1;
            }
         } else if (!settleCells(2)) {
            stateTimer = 1;
         }
      } else {
         stateTimer++;
         if (stateTimer == 5) {
            int textId = -1;
            int subId = -1;
            switch (difficulty) {
            case 0:
               if (hardMode || cursorRow2 == 0) {
                  textId = 121;
               }

               subId = 8;
               break;
            case 1:
               if (hardMode) {
                  textId = 123;
                  subId = 9;
               } else {
                  textId = 122;
                  subId = 12;
               }
               break;
            case 2:
               textId = 127;
               subId = 10;
               break;
            case 3:
               textId = 126;
               subId = 11;
               break;
            case 5:
               if (hardMode) {
                  textId = 129;
               } else {
                  textId = 128;
               }

               subId = 13;
               break;
            case 8:
               textId = 124;
               subId = 14;
               break;
            case 9:
               textId = 125;
               subId = 15;
               break;
            default:
               break;
            }

            if (textId != -1) {
               openDialog(1);
               String text = getString(textId);
               // '*' in the text is replaced by the level target
               if (hardMode && difficulty == 1) {
                  // The text must contain '*'. Without it, indexOf gives -1 and substring throws.
                  int splitAt = text.indexOf(42);
                  text = new StringBuffer().append(text.substring(0, splitAt)).append(targetScore)
                        .append(text.substring(splitAt + 1)).toString();
               }

               if (difficulty == 3) {
                  // Title text in mode 3 takes the colour of the target gem.
                  textFont.cells[3][1] = alertColors[activeItem];
                  int splitAt = text.indexOf(42);
                  text = new StringBuffer().append(text.substring(0, splitAt)).append(goalCells)
                        .append(text.substring(splitAt + 1)).toString();
                  dialogIcon = activeItem;
               }

               setDialogText(text);
               setDialogTitle(getString(subId));
               setDialogColors(-2389082, -4037499);
               measureDialog();
            }
         }

         if (stateTimer == 6) {
            setScreen(20);
            stateTimer = 0;
            playSound(5);
         }
      }
   }

   static void updateIntro(){
      stateTimer++;
      if (stateTimer == 1) {
         SpriteEffect effect = new SpriteEffect(1, new int[]{0}, sprites[19], 120, 170, null);
         addActor(effect);
         activateActor(effect);
      }

      // any input skips to the last frames of the intro animation
      if (inputFlags2 != 0) {
         for (int k = 0; k < actorCount; k++) {
            if (actors[k] != null && actors[k].type == 1 && actors[k].sheet == sprites[19]) {
               int limit = actors[k].sheet.getFrameCount(0) - 2;
               // Only frames before the limit jump ahead, and a frame already past it is left
               // alone.
               if (actors[k].frameIndex < limit) {
                  actors[k].frameIndex = limit;
               }
            }
         }
      }

      // When no sprite is left active, control returns to the screen saved in blinkTimer.
      if (activeSprites == 0) {
         setScreen(blinkTimer);
         stateTimer = 0;
      }
   }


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
        EffectManager.drawActors(g);
    }

    static void advanceState() {
        int n = currentState;
        switch (n) {
            // State 35 reinitialises the level and keeps the state value in blinkTimer before
            // switching screens.
            case 35: {
                EffectManager.setupBoard();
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
            EffectManager.addActor(new SpriteEffect(1, sprites[31 + n2], 0, n3, n4, 224, 15));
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
        } else if (difficulty == 3 && n2 == activeItem && colorWeights[activeItem] >= goalCells) {
            levelComplete = true;
        }
        // Uses equality so the bit for a kind is set only once, on its 5000th reveal.
        if (kindRevealed[n2] == 5000) {
            cascadeCount |= 1 << n2;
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
        EffectManager.addActor(new SpriteEffect(1, new int[]{n - 2}, sprites[30], n2, n3, null));
    }

    static void spawnScore(int n, int n2, int n3) {
        // Zero or negative amounts add neither a popup nor coins.
        if (n <= 0) {
            return;
        }
        EffectManager.addActor(new SpriteEffect(2, new int[]{n, 0}, effectFrames, n2, n3, null), 100);
        score += n;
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
                if (moveCount <= 1) {
                    n3 = 183;
                } else if (moveCount <= 10) {
                    n3 = 185;
                } else if (moveCount <= 30) {
                    n3 = 187;
                }
                EffectManager.openDialog(1);
                // Fewer actions pick an earlier pair of strings: 1 or fewer gives 183, up to 10
                // gives 185, up to 30 gives 187, otherwise 189. randomInt(2) picks one of the two.
                EffectManager.setDialogText(EffectManager.getString(n3 + EffectManager.randomInt(2)));
                EffectManager.setDialogColors(-2389082, -4037499);
                if (EffectManager.randomInt(2) == 0) {
                    speaker = 1;
                } else {
                    speaker = 2;
                    speakerOnLeft = false;
                }
                EffectManager.measureDialog();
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
                EffectManager.saveSettings(true);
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
                switch (matchLengths[n8]) {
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
                        int n15 = matchLengths[n10] - 3;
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
                int n17 = matchLengths[n16];
                if (itemFlags[n16] == 2) {
                    int n18 = 0;
                    while (n18 < n17) {
                        int n19;
                        n19 = matchStarts[n16] + n18;
                        EffectManager.revealCell(n19);
                        ++n18;
                    }
                } else {
                    int n20 = 0;
                    while (n20 < n17) {
                        int n21;
                        n21 = matchStarts[n16] + n20 * 8;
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
                int n24 = cellTypes[matchStarts[n23]];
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
                            EffectManager.addActor(new SpriteEffect(1, new int[]{0}, sprites[31 + n34], n33, n30, null), 1);
                        } else {
                            int n35 = 2;
                            if ((cellTypes[n29] & 0x1000) != 0) {
                                n35 = 0;
                            }
                            EffectManager.addActor(new SpriteEffect(1, new int[]{n35}, bombFrames, n33, n30, null));
                        }
                        if (cellMatched[n29] != 0) {
                            if ((cellTypes[n29] & 0x1000) != 0) {
                                int n36 = cellMatched[n29] == 1 ? 0 : 2;
                                EffectManager.addActor(new SpriteEffect(1, new int[]{n36}, sprites[23], n33, n30, null));
                                EffectManager.addActor(new SpriteEffect(1, new int[]{n36 + 1}, sprites[23], n33, n30, null));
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
                n30 = matchStarts[n29];
                if (cellDelays[n30] == 0) {
                    int n39;
                    if (itemFlags[n29] == 2) {
                        n39 = n30 + matchLengths[n29] - 1;
                    } else {
                        int n40 = 8;
                        n39 = n30 + n40 * (matchLengths[n29] - 1);
                    }
                    int n41 = boardX + 14 + (savedX[n30] + savedX[n39]) / 2;
                    int n42 = boardY + 14 + (savedY[n30] + savedY[n39]) / 2;
                    EffectManager.addActor(new SpriteEffect(1, 5, bombFrames, 3, n41, n42), 1);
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
                        if (n49 > cellCount) {
                            cellCount = cellAge[n46];
                        }
                        if (cellHits[n46] > 0) {
                            SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{0}, sprites[27], n47, n48, null);
                            EffectManager.addActor(spriteEffect);
                            EffectManager.activateActor(spriteEffect);
                            n45 = cellHits[n46] - 1;
                            cellHits[n46] = (byte)n45;
                            if (n45 == 0) {
                                // A 5% chance that a cell whose last hit was just used gains bonus
                                // 20. It needs no existing bonus, difficulty other than 4, 8 or 9,
                                // and the bar below half.
                                if (cellBonus[n46] == -1 && difficulty != 4 && difficulty != 9 && difficulty != 8 && barValue < barMax / 2 && EffectManager.randomInt(100) < 5) {
                                    cellBonus[n46] = 20;
                                }
                                if (difficulty == 2 && ++bonusTimer == goalCount) {
                                    levelComplete = true;
                                }
                                // Drawn onto the persistent screen buffer, so the final frame
                                // stays after the sprite ends.
                                sprites[27].drawFrame(screenGraphics, 4, n47, n48, 0, 0, 0);
                            }
                        } else {
                            SpriteEffect spriteEffect = new SpriteEffect(1, new int[]{1}, sprites[27], n47, n48, null);
                            EffectManager.addActor(spriteEffect);
                            EffectManager.activateActor(spriteEffect);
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
                                EffectManager.addActor(spriteEffect);
                                EffectManager.activateActor(spriteEffect);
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
                                EffectManager.addActor(spriteEffect);
                                EffectManager.addActor(new SpriteEffect(0, 20, sprites[22], 0, n47, n48));
                                EffectManager.addActor(new SpriteEffect(0, 20, bombFrames, 3, n47, n48));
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
                                EffectManager.addActor(spriteEffect, 90);
                                EffectManager.activateActor(spriteEffect);
                                EffectManager.addActor(new SpriteEffect(0, 10, sprites[22], 0, n47, n48));
                                EffectManager.addActor(new SpriteEffect(0, 10, bombFrames, 3, n47, n48));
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
                                        EffectManager.addActor(spriteEffect2);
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
            if (difficulty == 1 && hardMode && score >= targetScore) {
                levelComplete = true;
            }
            if (difficulty == 8) {
                bestLevel = score;
                // barTarget is progress toward the next tier in thousandths: 60 coins against a
                // threshold of 100 gives 600.
                barTarget = score * PROG_FULL / EffectManager.scoreLevels[bestTierIndex + 1];
                if (score >= 99999) {
                    barTarget = PROG_FULL;
                } else if (score >= EffectManager.scoreLevels[bestTierIndex + 1]) {
                    // The else branch has coinCount below 99999, so this loop stops at index 14 at
                    // most and bestTierIndex + 1 stays inside scoreLevels.
                    while (score >= EffectManager.scoreLevels[bestTierIndex + 1]) {
                        ++bestTierIndex;
                    }
                    EffectManager.openDialog(3);
                    EffectManager.setDialogColors(-2389082, -4037499);
                    // At the last tier only the final message is shown; otherwise the next
                    // threshold is appended.
                    String string = bestTierIndex == EffectManager.scoreLevels.length - 2 ? EffectManager.getString(96) : new StringBuffer().append(EffectManager.getString(94)).append("\n").append(EffectManager.getString(95)).append(EffectManager.scoreLevels[bestTierIndex + 1]).toString();
                    EffectManager.setDialogText(string);
                    EffectManager.measureDialog();
                    endGameOnClose = true;
                    EffectManager.setDialogTimer(28);
                    barTarget = score * PROG_FULL / EffectManager.scoreLevels[bestTierIndex + 1];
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
                    int n63 = matchLengths[n62];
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
                                n60 = matchStarts[n62] + n64;
                            } else {
                                n60 = matchStarts[n62] + n64 * 8;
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
                            EffectManager.queueTutorial(cellTypes[n60]);
                        }
                    }
                    ++n62;
                }
                if (difficulty != 4 && activePieces > 1) {
                    n62 = EffectManager.randomInt(activePieces);
                    n60 = EffectManager.randomInt(matchLengths[n62]);
                    int n67 = n62;
                    int n68 = n60;
                    // Scans cyclically from a random cell across all pieces for the first plain
                    // gem. If it comes back to the start without finding one, nothing is placed.
                    while (true) {
                        int n69;
                        if (itemFlags[n62] == 2) {
                            n69 = matchStarts[n62] + n60;
                        } else {
                            n69 = matchStarts[n62] + n60 * 8;
                        }
                        boolean bl = cellTypes[n69] >= 0 && cellTypes[n69] < 6;
                        if (!bl) {
                            ++n60;
                            if (n60 >= matchLengths[n62]) {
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
                            EffectManager.queueTutorial(cellTypes[n69]);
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

    /**
     * Resets every dialog field, so callers set icon, pages, title, colors and effects after this
     * call. panelY and panelRestY are set before setDialogEffects(0, 0) because effect 0 copies
     * panelRestY into panelY. Only the key-driven types 1 and 2 get a footer prompt.
     */
    static void openDialog(int type) {
        endGameOnClose = false;
        dialogPhase = 1;
        dialogType = type;
        dialogTicks = 0;
        speaker = -1;
        speakerOnLeft = true;
        dialogModal = false;
        dialogHeight = 0;
        panelY = 170;
        panelRestY = panelY;
        setDialogEffects(0, 0);
        dialogText = "";
        dialogTitle = null;
        if (type != 1 && type != 2) {
            dialogFooter = null;
        } else {
            dialogFooter = getString(84);
        }
        dialogIcon = -1;
        dialogImage = -1;
        textAnchor = 3;
        topColor = -39254;
        bottomColor = -39254;
        dialogTimer = 0;
        lineBreaks = null;
        resetInput(0);
    }

    static void openModalDialog(int type) {
        // openDialog clears dialogModal, so the flag must be set after it.
        openDialog(type);
        dialogModal = true;
    }

    static void setDialogColors(int top, int bottom) {
        topColor = top;
        bottomColor = bottom;
    }

    static void setDialogTimer(int ticks) {
        // The reset copy lets type 4 restart the countdown for each page.
        dialogTimer = ticks;
        dialogTimerReset = ticks;
        resetInput(0);
    }

    static void setDialogText(String text) {
        dialogText = text;
    }

    static void setDialogPages(String[] pages) {
        dialogPages = pages;
        dialogPage = 0;
    }

    static void layoutDialogText() {
        // Text width is 238 less sideWidth once for a speaker or icon and once more for an image.
        // measureDialog and drawDialog compute the same width and must stay in step.
        int width = 238;
        if (speaker != -1 || dialogIcon != -1) {
            width -= sideWidth;
        }
        if (dialogImage != -1) {
            width -= sideWidth;
        }
        if (dialogType != 2 && dialogType != 4) {
            lineBreaks = textFont.wrapText(dialogText, width, 320);
        } else {
            lineBreaks = textFont.wrapText(dialogPages[dialogPage], width, 320);
        }
    }

    static void layoutDialogFrame() {
        // Later settings win: an image widens the side area from 46 to 80 and a speaker sets it to
        // 95 or 98. Bits 4 and 8 of textAnchor decide in drawDialog where the text starts.
        sideWidth = 0;
        if (dialogIcon != -1) {
            sideWidth = 46;
        }
        if (dialogImage != -1) {
            sideWidth = 80;
            textAnchor = 6;
        }
        if (speaker == -1) {
            headerHeight = 18;
        } else {
            if (speakerOnLeft) {
                textAnchor = 6;
            } else {
                textAnchor = 10;
            }
            headerHeight = 24;
            switch (speaker) {
                case 0:
                    speakerSprite = 3;
                    break;
                case 1:
                    speakerSprite = 4;
                    break;
                case 2:
                    speakerSprite = 5;
                    break;
                case 3:
                    speakerSprite = 3;
                    break;
                // Other speaker numbers keep the sprite chosen last time.
                default:
                    break;
            }
            sideWidth = speakerOnLeft ? 95 : 98;
        }
        footerHeight = 18;
    }

    static void measureDialog() {
        // Frame layout runs first because sideWidth narrows the text width. Height is one line
        // height less one, plus lines times line height, plus header, footer and 16; with line
        // height 12, three lines and 18-pixel bands that is 11 + 36 + 18 + 18 + 16 = 99.
        layoutDialogFrame();
        dialogHeight = 0;
        textFont.setLineSpacing(1);
        if (dialogType != 2 && dialogType != 4) {
            layoutDialogText();
            int spacing = (SpriteSheet.lineHeights[0] - 1) * 1;
            // The mask reads the count as a value from 0 to 255.
            int height = spacing + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff) + headerHeight + footerHeight + 16;
            if (height > dialogHeight) {
                dialogHeight = height;
            }
        } else {
            int width = 238;
            if (speaker != -1 || dialogIcon != -1) {
                width -= sideWidth;
            }
            if (dialogImage != -1) {
                width -= sideWidth;
            }
            // the panel is sized for the tallest page
            for (int page = 0; page < dialogPages.length; page++) {
                // The wrap here only measures; lineBreaks stays as it was, and drawDialog wraps
                // the current page when lineBreaks is null.
                textFont.wrapText(dialogPages[page], width, 320);
                int spacing = (SpriteSheet.lineHeights[0] - 1) * 1;
                int height = spacing + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff) + headerHeight + footerHeight + 16;
                if (height > dialogHeight) {
                    dialogHeight = height;
                }
            }
        }
    }

    static void setDialogTitle(String title) {
        dialogTitle = title;
    }

    /**
     * Sets the starting position of the opening slide. Effects 1 to 5 copy dialogHeight into
     * panelHeight, so measureDialog has to run before this, as showNextTutorial does. Effect 0
     * starts at height 4 because it grows by doubling; from 0 it would never open.
     */
    static void setDialogEffects(int open, int close) {
        openEffect = open;
        closeEffect = close;
        panelX = 0;
        speakerOffset = 0;
        switch (openEffect) {
            case 0:
                panelHeight = 4;
                panelX = 0;
                speakerOffset = -120;
                panelY = panelRestY;
                break;
            case 1:
                panelHeight = dialogHeight;
                panelX = -240;
                speakerOffset = panelX;
                panelY = panelRestY;
                break;
            case 2:
                panelHeight = dialogHeight;
                panelX = 240;
                speakerOffset = panelX;
                break;
            case 3:
                panelHeight = dialogHeight;
                panelY = -160;
                break;
            case 4:
                panelHeight = dialogHeight;
                panelY = 480;
                break;
            case 5:
                panelHeight = dialogHeight;
                panelY = panelRestY;
                break;
            default:
                break;
        }
    }

    static void updateDialog() {
        dialogTicks++;
        switch (dialogPhase) {
            case 1:
                // The first opening tick lays out frame and text, picking up any speaker, icon or
                // image set after openDialog.
                if (dialogTicks == 1) {
                    layoutDialogFrame();
                    layoutDialogText();
                }
                switch (openEffect) {
                    case 0:
                        // Doubles each tick, e.g. 4, 8, 16, 32, 64, then 128 clamped to a height
                        // of 99. Once full, a speaker slides in 60 pixels a tick from -120, taking
                        // two more ticks.
                        panelHeight *= 2;
                        if (panelHeight >= dialogHeight) {
                            panelHeight = dialogHeight;
                            speakerOffset += 60;
                            if (speakerOffset >= 0 || speaker == -1) {
                                speakerOffset = 0;
                                dialogTicks = 0;
                                dialogPhase = 2;
                            }
                        }
                        break;
                    case 1:
                        // 28 pixels a tick from -240 passes 0 on the ninth tick, where it is
                        // clamped.
                        panelX += 28;
                        if (panelX >= 0) {
                            panelX = 0;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 2:
                        panelX -= 28;
                        if (panelX <= 0) {
                            panelX = 0;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 3:
                        panelY += 28;
                        if (panelY >= panelRestY) {
                            panelY = panelRestY;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 4:
                        panelY -= 28;
                        if (panelY <= panelRestY) {
                            panelY = panelRestY;
                            dialogTicks = 0;
                            dialogPhase = 2;
                        }
                        break;
                    case 5:
                        dialogTicks = 0;
                        dialogPhase = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (dialogType) {
                    case 1:
                        if (inputFlags2 != 0) {
                            dialogTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    case 2:
                        if (inputFlags2 != 0) {
                            dialogPage++;
                            // Clearing lineBreaks makes drawDialog wrap the new page again.
                            lineBreaks = null;
                            if (dialogPage == dialogPages.length) {
                                // On the last page the index steps back so drawing during the
                                // close still has a valid page.
                                dialogPage--;
                                dialogTicks = 0;
                                dialogPhase = 3;
                            }
                        }
                        break;
                    case 3:
                        // Counts down once per tick; any key ends the wait early.
                        dialogTimer--;
                        if (dialogTimer > 0 && inputFlags2 == 0) {
                            break;
                        }
                        dialogTicks = 0;
                        dialogPhase = 3;
                        if (endGameOnClose) {
                            // finishGame(true) keeps the statistics.
                            finishGame(true);
                        }
                        break;
                    case 4:
                        dialogTimer--;
                        if (dialogTimer > 0 && inputFlags2 == 0) {
                            break;
                        }
                        // Each page gets the full timer again.
                        dialogTimer = dialogTimerReset;
                        dialogPage++;
                        lineBreaks = null;
                        if (dialogPage == dialogPages.length) {
                            dialogPage--;
                            dialogTicks = 0;
                            dialogPhase = 3;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (closeEffect) {
                    case 0:
                        // A speaker slides out first, 60 pixels a tick, before the panel starts
                        // shrinking.
                        if (speaker != -1 && speakerOffset > -120) {
                            speakerOffset -= 60;
                            break;
                        }
                        // Halving, e.g. 99, 49, 24, 12, 6, 3, closes the dialog on the fifth tick.
                        panelHeight /= 2;
                        if (panelHeight < 4) {
                            closeDialog();
                        }
                        break;
                    case 1:
                        panelX += 28;
                        if (panelX >= 240) {
                            closeDialog();
                        }
                        break;
                    case 2:
                        panelX -= 28;
                        if (panelX <= -240) {
                            closeDialog();
                        }
                        break;
                    case 3:
                        panelY += 28;
                        if (panelY >= 480) {
                            closeDialog();
                        }
                        break;
                    case 4:
                        panelY -= 28;
                        if (panelY <= -160) {
                            closeDialog();
                        }
                        break;
                    case 5:
                        closeDialog();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    static void drawPanel(Graphics g, int x, int y, int topBand, int bottomBand, int height) {
        // y is the vertical center. From the top come a line in topColor, a white line, the top
        // band, the white middle, the bottom band, a white line and a line in bottomColor. With y
        // 160 and height 80 the outer lines are at 120 and 199, and two 18-pixel bands leave a
        // 40-pixel middle.
        int half = height / 2;
        g.setColor(topColor);
        g.drawLine(x, y - half, 240 + x, y - half);
        if (topBand > 0) {
            g.fillRect(x, y - half + 2, 240, topBand);
        }
        g.setColor(bottomColor);
        g.drawLine(x, y + height - half - 1, 240 + x, y + height - half - 1);
        if (bottomBand > 0) {
            g.fillRect(x, y + height - half - 2 - bottomBand, 240, bottomBand);
        }
        g.setColor(-1);
        g.drawLine(x, y - half + 1, 240 + x, y - half + 1);
        g.drawLine(x, y + height - half - 2, 240 + x, y + height - half - 2);
        int middle = height - topBand - bottomBand - 4;
        if (middle > 0) {
            g.fillRect(x, y - half + 2 + topBand, 240, middle);
        }
    }

    static void drawLoadingBanner() {
        setDialogColors(-2389082, -2389082);
        drawPanel(screenGraphics, 0, 160, 18, 18, 80);
        textFont.setPalette(11);
        textFont.drawString(screenGraphics, getString(97), 120, 160, 3);
    }

    static void drawDialog(Graphics g) {
        // Header and footer are capped at half the panel less 2, so while the panel grows or
        // shrinks the bands never overlap and the body may be empty.
        int halfHeight = panelHeight / 2;
        int header = halfHeight - 2;
        if (header > headerHeight) {
            header = headerHeight;
        }
        int footer = halfHeight - 2;
        if (footer > footerHeight) {
            footer = footerHeight;
        }
        int body = panelHeight - header - footer - 4;
        drawPanel(g, panelX, panelY, header, footer, panelHeight);
        int textWidth = 238;
        if (speaker != -1 || dialogIcon != -1) {
            textWidth -= sideWidth;
        }
        if (dialogImage != -1) {
            textWidth -= sideWidth;
        }
        int textX;
        // With bit 4 the text starts right after the side area, e.g. 238 - 143 = 95 for a 95-pixel
        // speaker side; with bit 8 it ends at panelX + textWidth; otherwise it is centered on the
        // text width.
        if ((textAnchor & 4) != 0) {
            textX = 238 - textWidth;
        } else if ((textAnchor & 8) != 0) {
            textX = panelX + textWidth;
        } else {
            textX = panelX + textWidth / 2;
        }
        int titleX;
        if (speaker == -1) {
            if ((textAnchor & 4) != 0) {
                titleX = textX;
            } else {
                titleX = panelX + 120;
            }
        } else {
            titleX = textX;
        }
        if (dialogIcon != -1) {
            textX += sideWidth;
        }
        textFont.setPalette(10);
        if (body > 0) {
            String text = dialogText;
            if (dialogType == 2 || dialogType == 4) {
                text = dialogPages[dialogPage];
                if (lineBreaks == null) {
                    layoutDialogText();
                }
            }
            // Clipped to the body so text taller than the panel is cut off.
            g.setClip(panelX, panelY - halfHeight + 2 + header, 240, body);
            textFont.setLineSpacing(1);
            textFont.drawWrapped(g, text, lineBreaks, textX, panelY + (header - footer) / 2, 0, -1, textAnchor);
            if (dialogIcon != -1) {
                drawCell2(g, dialogIcon, sideWidth / 2, panelY, false);
                drawCellOverlay(g, dialogIcon, sideWidth / 2, panelY);
            }
        }
        if (dialogTitle != null) {
            g.setClip(0, panelY - halfHeight + 2, 240, header);
            textFont.setPalette(0);
            textFont.drawString(g, dialogTitle, titleX, panelY - halfHeight + 2 + header / 2, textAnchor);
        }
        // the footer prompt blinks
        if (dialogFooter != null && frameCounter % 4 < 2) {
            g.setClip(panelX, panelY + halfHeight - 2 - footer, 240, footer);
            textFont.setPalette(0);
            if (!speakerOnLeft && speaker != -1) {
                textFont.drawString(g, dialogFooter, titleX / 2, panelY + halfHeight - 2 - footer / 2, 3);
            } else {
                textFont.drawString(g, dialogFooter, titleX, panelY + (panelHeight - footer) / 2 - 2, textAnchor);
            }
        }
        // The clip goes back to the full 240 by 320 screen before the speaker, which is drawn
        // outside the panel.
        g.setClip(0, 0, 240, 320);
        if (speaker != -1) {
            sprites[speakerSprite].drawFrame(g, 0, speakerOnLeft ? speakerOffset : 240 - speakerOffset, panelY + dialogHeight / 2 - 2, 0, 0, 0);
        }
        // The side image is drawn only while the dialog is fully shown; the value 1000 selects a
        // separate sprite sheet.
        if (dialogImage != -1 && dialogPhase == 2) {
            if (dialogImage == 1000) {
                sprites[14].drawFrame(g, 0, sideWidth / 2, panelY, 0, 0, 0);
            } else {
                sprites[12].drawFrame(g, dialogImage, sideWidth / 2, panelY, 0, 0, 0);
            }
        }
    }

    static void closeDialog() {
        // isDialogOpen checks only dialogType, so the other fields stay until the next openDialog.
        dialogType = -1;
        resetInput(0);
    }

    static boolean isDialogOpen() {
        return dialogType != -1;
    }

    static void addActor(SpriteEffect actor) {
        addActor(actor, 0);
    }

    // keeps the list sorted by depth
    static void addActor(SpriteEffect actor, int depth) {
        if (actorCount == 256) {
            return;
        }
        actor.spare = depth;
        int insertAt;
        for (insertAt = actorCount; insertAt > 0 && actors[insertAt - 1].spare > depth; insertAt--) {}
        for (int i = actorCount; i > insertAt; i--) {
            actors[i] = actors[i - 1];
        }
        actors[insertAt] = actor;
        actorCount++;
    }

    /**
     * Activate and deactivate are idempotent, so repeated calls never count an actor twice.
     */
    static void activateActor(SpriteEffect actor) {
        if (!actor.done) {
            actor.done = true;
            activeSprites++;
        }
    }

    static void deactivateActor(SpriteEffect actor) {
        if (actor.done) {
            actor.done = false;
            activeSprites--;
        }
    }

    /**
     * Actors whose type is 0 are dropped instead of updated. An active one also lowers
     * activeSprites, so the count matches the active actors still in the list.
     */
    static void updateActors() {
        int removed = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type == 0) {
                if (actors[i].done) {
                    activeSprites--;
                }
                actors[i] = null;
                removed++;
            } else {
                actors[i].update();
            }
        }
        if (removed > 0) {
            // compact the list, keeping the order
            int next = 0;
            for (int slot = 0; slot < actorCount; slot++) {
                if (actors[slot] == null) {
                    if (next <= slot) {
                        next = slot + 1;
                    }
                    for (; next < actorCount && actors[next] == null; next++) {}
                    if (next == actorCount) {
                        break;
                    }
                    actors[slot] = actors[next];
                    actors[next] = null;
                }
            }
            actorCount -= removed;
        }
    }

    static void drawActors(Graphics g) {
        if (boardVisible && !boardHidden && !isDialogOpen()) {
            int i;
            // Actors with depth up to 50 go under the board and the rest over it. One pass can
            // split them only because addActor keeps the list sorted by depth.
            for (i = 0; i < actorCount && actors[i].spare <= 50; i++) {
                actors[i].drawByType(g);
            }
            drawBoard(g);
            for (; i < actorCount; i++) {
                actors[i].drawByType(g);
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                actors[i].drawByType(g);
            }
        }
    }

    static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        activeSprites = 0;
        hintTimer = 0;
        actorCount = 0;
    }

    static void finishGame(boolean keepStats) {
        // Statistics survive only when keepStats is true; the timed dialog passes true.
        if (!keepStats) {
            clearStats();
        }
    }

    static void queueTutorial(int piece) {
        // Mode 0 turns tutorials off, mode 1 checks the flags kept across games, and any other
        // mode only those of this session. Piece 21 maps to flag 4, bit 0x80 to 8 and bit 0x1000
        // to 16, tested in that order. Each flag is queued once, so the three slots cannot
        // overflow.
        if (tutorialMode == 0) {
            return;
        }
        int flag = 0;
        int shown;
        if (tutorialMode == 1) {
            shown = tutorialFlags;
        } else {
            shown = sessionTutorialFlags;
        }
        if (piece == 21) {
            if ((shown & 4) == 0) {
                flag = 4;
            }
        } else if ((piece & 0x80) != 0) {
            if ((shown & 8) == 0) {
                flag = 8;
            }
        } else if ((piece & 0x1000) != 0 && (shown & 0x10) == 0) {
            flag = 16;
        }
        if (flag == 0) {
            return;
        }
        for (int i = 0; i < pendingTutorialCount; i++) {
            if (pendingTutorials[i] == flag) {
                return;
            }
        }
        pendingTutorials[pendingTutorialCount] = flag;
        pendingTutorialIcons[pendingTutorialCount] = piece;
        pendingTutorialCount++;
    }

    static void showNextTutorial() {
        // Takes the newest entry, so pendingTutorialCount must be above 0. openModalDialog resets
        // the fields set after it, and measureDialog must run before setDialogEffects, which
        // copies dialogHeight.
        int titleId = -1;
        pendingTutorialCount--;
        String[] pages = new String[2];
        if (pendingTutorials[pendingTutorialCount] == 4) {
            pages[0] = getString(212);
            pages[1] = getString(213);
            titleId = 211;
        } else if (pendingTutorials[pendingTutorialCount] == 8) {
            pages[0] = getString(209);
            pages[1] = getString(210);
            titleId = 208;
        } else if (pendingTutorials[pendingTutorialCount] == 16) {
            pages[0] = getString(206);
            pages[1] = getString(207);
            titleId = 205;
        }
        openModalDialog(2);
        dialogIcon = pendingTutorialIcons[pendingTutorialCount];
        setDialogPages(pages);
        setDialogTitle(getString(titleId));
        measureDialog();
        // Marked as seen in both sets so neither mode shows it again.
        tutorialFlags |= pendingTutorials[pendingTutorialCount];
        sessionTutorialFlags |= pendingTutorials[pendingTutorialCount];
        setDialogColors(-2389082, -4037499);
        setDialogEffects(3, 3);
    }

    /**
     * n must be positive, or the modulo throws ArithmeticException.
     */
    public static final int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    // picks a gem kind for the cell, trying to avoid ready matches and overused kinds
    static int pickSlot(int col, int row) {
        // The row stride is fixed at 8, so this index lines up with cellTypes only while boardCols
        // is 8.
        int pos = col + row * 8;
        int limit = boardRows * boardCols / animFrames;
        int tries = 0;
        int[] totals = new int[6];
        System.arraycopy(bonusUsed, 0, totals, 0, 6);
        // Only the copy is halved, so gemTotals itself is untouched; the kind at index activeItem
        // passes the limit check until it reaches about twice the usual count.
        if (difficulty == 3) {
            totals[activeItem] /= 2;
        }
        int kind;
        int accepted;
        do {
            kind = animSeq[randomInt(animFrames)];
            int saved = cellTypes[pos];
            cellTypes[pos] = kind;
            accepted = (!hasMatchAt(col, row) ? 1 : 0) & (totals[kind] < limit ? 1 : 0);
            cellTypes[pos] = saved;
            tries++;
        } while (accepted == 0 && tries < 7);
        return kind;
    }

    private static void clearStats() {
        // Also clears both tutorial flag sets, so tutorials show again; enabledFlags are reset to
        // 2, not 0.
        for (int i = 0; i < 6; i++) {
            kindRevealed[i] = 0;
        }
        clock = 0;
        lifetimeRevealed = 0;
        actionCount2 = 0;
        errors = 0;
        drawCount = 0;
        maxPieceTotal = 0;
        bestLevelCount = 0;
        bestCoins = 0;
        bestRevealed = 0;
        sessionRevealed = 0;
        threeCount = 0;
        fourCount = 0;
        fiveCount = 0;
        bestTierIndex = 0;
        bestLevel = 0;
        totalScore = 0;
        tutorialFlags = 0;
        sessionTutorialFlags = 0;
        bonusFlags = 0;
        bestPercent = 0;
        bestTimeLeft = -1;
        cellFlags = 0;
        defaultColorIndex = -1;
        hintTo = -1;
        hintSpot = -1;
        boardReady = false;
        clearedMask = 0;
        unlockFlags = 0;
        achievedFlags = 0;
        openCellCount = 0;
        for (int i = 0; i < 48; i++) {
            byteBufferA[i] = 0;
            byteBufferB[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            enabledFlags[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            textBuffer[i] = 0;
        }
    }

    static void loadSounds() {
        // All 31 chunks become MIDI players; one that fails stays null and the loop goes on.
        // System.gc runs after each chunk, whether or not it loaded.
        players = new Player[31];
        loadResource("/snd", true);
        for (int i = 0; i < 31; i++) {
            try {
                byte[] soundBytes = getChunk(i, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(soundBytes);
                players[i] = Manager.createPlayer(stream, mediaTypes[2]);
                players[i].prefetch();
            } catch (Exception ex) {}
            System.gc();
        }
        releaseResources();
    }

    static boolean isPlayerReady() {
        if (players != null && currentSound != -2) {
            try {
                // 400 is Player.STARTED, so this is true only while the current sound plays; a
                // null or missing player gives false through the catch.
                return players[currentSound].getState() == 400;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    static void playSound(int num) {
        playSound(num, 1);
    }
    
    /**
     * Sound -1 requests a vibration instead of a track. currentSound and currentVolume are stored
     * even when hasCoatAllowed is false.
     */
    static void playSound(int sound, int volume) {
        // 距上次开始播放不足0.2秒，则返回
        if (System.currentTimeMillis() - lastSoundTime < 200) {
            return;
        }
        
        // 屏蔽到最高难度播放第25个音乐
        if ( sound == 25 && difficulty == 4 ) {
            return;
        }
        
        // 请求振动时：播放器忙、未开启振动或距上次振动不足1秒，则返回
        if ( sound == -1 && ( isPlayerReady() || !hasScarfAllowed || System.currentTimeMillis() - lastVibrateTime <= 1000 ) ) {
            return;
        }
        
        // 如果要求振动，则进行振动持续0.5s
        if ( sound == -1 ) {
            Display.getDisplay(GameCore.canvas).vibrate(500);
            lastVibrateTime = System.currentTimeMillis();
            return;
        }
        
        // 如果当前播放的是第2个音乐或者第26个音乐，而且要播放的是第19个音乐，则失败。
        if ((currentSound == 2 || currentSound == 26) && 19 == sound) {
            return;
        }
        
        currentVolume = volume;
        currentSound = sound;
        if (hasCoatAllowed && currentSound >= 0) {
            try {
                // Any sound other than a repeat of 19 stops and rewinds the previous player. -2
                // means nothing has played yet.
                if (playerPrevState == -2 || playerPrevState != currentSound ||                 
                    sound != 19) {
                    try {
                        if (playerPrevState >= 0) {
                            players[playerPrevState].stop();    // 停止原来的音乐
                            players[playerPrevState].setMediaTime(0L);
                        }
                    } catch (Exception localException3) {   }
                } else if (isPlayerReady()) {
                    return;
                } else {
                    players[currentSound].stop();
                    players[currentSound].setMediaTime(0L);
                }
            } catch (Exception localException3) {   }
            try {
                ((VolumeControl) ((Controllable) players[currentSound]).getControl("VolumeControl")).setLevel(100);
                players[currentSound].start();
                lastSoundTime = System.currentTimeMillis();
                playerPrevState = currentSound;
            } catch (Exception localException2) {   }
        }
    }

    public static void stopSound() {
        // -2 means no sound has been requested since startup.
        if (players == null || currentSound == -2) {
            return;
        }
        
        try {
            players[currentSound].stop();    // 停止播放
            players[currentSound].setMediaTime(0L);
        } catch (Exception localException) {
        }
    }
    
    /**
     * enter is the number of updateInput calls during which presses and repeats are ignored.
     * Releases are still recorded.
     */
    static void resetInput(int enter) {
        inputLock = enter;
        inputFlags = 0;
        prevKeyState = 0;
        inputFlags2 = 0;
        cursorStep = 0;
        cursorLimit = 0;
        queueHead = 0;
        queueCount = 0;
    }
    
    protected void keyPressed(int keyCode) {
        if ( inputLock > 0 ) {
            return;
        }
        
        // Unmapped keys give mask 0, which is still queued.
        int mask = keyToMask( keyCode );
        cursorLimit |= mask;
        keyQueue[queueHead] = mask;
        // Parses as (queueHead + 1) & 31, so 31 wraps to 0. When the queue is full, the oldest
        // entry is overwritten and the count stays at 32.
        queueHead = queueHead + 1 & 31;
        if ( queueCount < 32 ) {
            queueCount++;
        }
    }
    
    protected void keyRepeated(int keyCode) {
        if ( inputLock > 0 ) { 
            return; 
        }
        
        cursorLimit |= keyToMask( keyCode );
    }
    
    protected void keyReleased(int keyCode) {
        cursorStep |= keyToMask(keyCode);
    }
    
    // Convert key code to bitmask
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;      // Key '0'
            case 49: return 2;      // Key '1'
            case 50: return 4;      // Key '2'
            case 51: return 8;      // Key '3'
            case 52: return 0x10;   // Key '4'
            case 53: return 0x20;   // Key '5'
            case 54: return 0x40;   // Key '6'
            case 55: return 0x80;   // Key '7'
            case 56: return 0x100;  // Key '8'
            case 57: return 0x200;  // Key '9'
            case 42: return 0x40000;   // Key '*'
            case 22: return 0x20000;
            case -1: return 0x400;     // Up
            case -2: return 0x800;     // Down
            case -3: return 0x1000;    // Left
            case -4: return 0x2000;    // Right
            case -5: return 0x4000;    // Center
            case -6: return 0x10000;   // Left soft
            case -7: return 0x8000;    // Right soft
            case -8: return 0x200000;  // Backspace
            case 35: return 0x80000;   // #
            default: return 0;
        }
    }

    // Input update handling
    static void updateInput() {
        if (inputLock > 0) {
            inputLock--;
        }

        // Releases are applied before presses. A key pressed and released within one frame
        // therefore stays set for this update.
        inputFlags &= ~cursorStep;
        inputFlags |= cursorLimit;
        // Keeps a pending release only for keys also pressed this frame, so that key is cleared on
        // the next update.
        cursorStep &= cursorLimit;
        cursorLimit = 0;
        // Bits for keys that became held in this update only.
        inputFlags2 = ~prevKeyState & inputFlags;
        prevKeyState = inputFlags;
    }
    
    static void onIdle() { 
    }
    
    /* ---------------- 资源加载功能 ----------------- */  
    
    // Set chunk data
    static void setChunk(int index, byte[] data, byte[] indexData) {
        audioData[index] = data;
        if (indexData != null) {
            // Layout is a 16-bit little-endian count followed by that many 16-bit little-endian
            // end offsets. For example, 02 00 05 00 09 00 gives offsets 5 and 9.
            int count = indexData[0] & 255 | ((indexData[1] & 255) << 8);
            audioIndex[index] = new short[count];
            for (int i = 0; i < count; i++) {
                audioIndex[index][i] = (short) ((indexData[i * 2 + 2] & 255) + ((indexData[i * 2 + 3] & 255) << 8));
            }
        } else {
            buildOffsets(index);
        }
    }
    
    // Build string end offsets from zero separators; bytes 1 and 2 escape the following byte.
    static void buildOffsets(int index) {
        int count = 0;
        int length = audioData[index].length;
        
        // Count separators
        for (int i = 0; i < length; i++) {
            byte b = audioData[index][i];
            if (b == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                count++;
            }
        }
        
        // Create indices array
        audioIndex[index] = new short[count];
        int j = 0;
        for (int i = 0; i < length; i++) {
            byte b = audioData[index][i];
            if (b == 1 || b == 2) {
                i++;
            } else if (b == 0) {
                // Stores the position just past the zero, which is where the next string starts.
                audioIndex[index][j++] = (short) (i + 1);
            }
        }
    }
    
    // Get string at index
    static String getString(int index) {
        return readString(0, index);
    }
    
    // Read string at specified index
    static String readString(int dataIndex, int stringIndex) {
        // Offsets are read as unsigned 16-bit values. For "AB\0C\0" the offsets are 3 and 5, so
        // string 1 has start 3 and length 5-3-1=1, giving "C". Escape bytes stay in the result.
        int start = ((stringIndex == 0) ? 0 : audioIndex[dataIndex][stringIndex - 1] & 0xFFFF);
        int length = (audioIndex[dataIndex][stringIndex] & 0xFFFF) - start - 1;
        if (length == 0) {
            return "";
        }
        
        try {
            return new String(audioData[dataIndex], start, length, "iso8859-1");
        } catch (UnsupportedEncodingException exception) {
            return "";
        }
    }
    
    // Load resource file
    static boolean loadResource(String name, boolean loadData) {
        // Clears earlier chunk state first, so a failed load leaves chunkCount at 0.
        releaseResources();
        errorText = new StringBuffer().append("/PHBJ").append(name).toString();
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(errorText);
            System.gc();
            
            // Read chunk count
            chunkCount = stream.read() & 255;
            chunkCount += (stream.read() & 255) << 8;
            chunkOffsets = new int[chunkCount];
            
            // Read chunk offsets
            for (int i = 0; i < chunkCount; i++) {
                chunkOffsets[i] = stream.read() & 255;
                chunkOffsets[i] += (stream.read() & 255) << 8;
                chunkOffsets[i] += (stream.read() & 255) << 16;
                chunkOffsets[i] += (stream.read() & 255) << 24;
            }
            
            // Load chunk data if requested
            if (loadData) {
                chunkData = new byte[chunkCount][];
                // The final chunkData slot stays null, and zero-size chunks are also left null.
                for (int i = 0; i < chunkCount - 1; i++) {
                    int size = chunkOffsets[i + 1] - chunkOffsets[i];
                    if (size > 0) {
                        chunkData[i] = new byte[size];
                        for (int n = 0; n < size; n += stream.read(chunkData[i], n, size - n)) {
                        }
                    }
                }
            }
            
            stream.close();
            stream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Release resources
    static void releaseResources() {
        errorText = null;
        chunkOffsets = null;
        chunkData = null;
        chunkCount = 0;
        System.gc();
    }
    
    // Get chunk data
    static byte[] getChunk(int index, boolean copy) {
        // Valid indexes are 0 to chunkCount-2, because the last offset only marks the end.
        if (index < 0 || index >= chunkCount - 1) {
            return null;
        }
        
        int size = chunkOffsets[index + 1] - chunkOffsets[index];
        if (size == 0) { 
            return null; 
        }
        
        byte[] data = null;
        if (chunkData != null) {
            // Without copy, the caller gets the shared cached array.
            if (copy) {
                data = new byte[size];
                System.arraycopy(chunkData[index], 0, data, 0, size);
                return data;
            }
            return chunkData[index];
        }
        
        try {
            InputStream stream = null;
            stream = "a".getClass().getResourceAsStream(errorText);
            // Skips the header and then the chunk offset. With chunkCount 3 and offset 10, that is
            // 2+12+10=24 bytes.
            stream.skip((2 + 4 * chunkCount + chunkOffsets[index]));
            data = new byte[size];
            for (int n = 0; n < size; n += stream.read(data, n, size - n)) {
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        System.gc();
        
        return data;
    }

    static void flipTileDown(int tile) {
        // A bonus tile whose item is outside 0..4 is left as it is. One in range is reset to face
        // 0 before the effect.
        if (cellTypes[tile] == 26) {
            if (cellBonus[tile] < 0 || cellBonus[tile] >= 5) {
                return;
            }
            cellTypes[tile] = 0;
        }
        // The low byte keeps the face even after the 0x8000 matched flag is set. A covered tile
        // gives 25 and spawns no effect.
        int face = cellTypes[tile] & 0xff;
        if (face < 6) {
            int x = boardX + savedX[tile] + 14;
            int y = boardY + savedY[tile] + 14;
            addActor(new SpriteEffect(1, new int[]{0}, sprites[31 + face], x, y, null));
        }
        cellTypes[tile] = 25;
    }

    static void sparkleTile(int tile) {
        if (cellTypes[tile] == 26) {
            return;
        }
        int x = boardX + savedX[tile];
        int y = boardY + savedY[tile];
        // Bonus tiles get no sparkle, and the effect starts after a delay of 10.
        SpriteEffect effect = new SpriteEffect(1, new int[]{2}, sprites[27], x, y, null);
        effect.setDelay(10);
        addActor(effect);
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
        if (stateTimer == 1 && difficulty == 1 && !hardMode) {
            if (score > bestCoins) {
                bestCoins = score;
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
                cellHits[hideFront] = 0;
                cellHits[hideBack] = 0;
                cellMarks[hideFront] = -1;
                cellMarks[hideBack] = -1;
            }
        } else if (stateTimer == 201) {
            if (levelComplete) {
                int textId = 324 + randomInt(5);
                if (hardMode) {
                    switch (difficulty) {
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
                setDialogText(getString(textId + randomInt(2)));
                setDialogTitle(getString(69));
                if (randomInt(2) == 0) {
                    speaker = 1;
                } else {
                    speaker = 2;
                    speakerOnLeft = false;
                }
                setDialogColors(-2389082, -4037499);
                measureDialog();
            }
        } else if (stateTimer == 202) {
            backgroundDirty = -1;
            contentDirty = -1;
            stateTimer = 0;
            finishRound();
        }
    }

    static void updateGameOver() {
        stateTimer++;
        if (stateTimer == 1) {
            if (difficulty == 0) {
                // At time-up in mode 0, every tile holding an item 0..4 becomes a bonus tile.
                // Other modes go straight to the dialog at tick 30.
                for (int tile = 0; tile < 56; tile++) {
                    if (cellBonus[tile] != -1 && cellBonus[tile] < 5) {
                        cellTypes[tile] = 26;
                        int x = 28 * (tile % 8);
                        int y = 28 * (tile / 8);
                        applyForces(x, y, 200);
                        int screenX = x + boardX;
                        int screenY = y + boardY;
                        addActor(new SpriteEffect(1, new int[]{0}, sprites[27], screenX, screenY, null));
                    }
                }
                refreshBoard();
            } else {
                stateTimer = 30;
            }
        }
        if (stateTimer == 4) {
            for (int tile = 0; tile < 56; tile++) {
                if (cellBonus[tile] != -1 && cellBonus[tile] < 5) {
                    int item = cellBonus[tile];
                    int x = 28 * (tile % 8);
                    int y = 28 * (tile / 8);
                    int centerX = x + (boardX + 14);
                    int centerY = y + (boardY + 14);
                    // The delayed item effects are queued at tick 4, after the bursts from tick 1.
                    addActor(new SpriteEffect(5, new int[]{centerX, centerY, item, 100, 0}, sprites[25], centerX, centerY, null), 90);
                }
            }
        }
        if (stateTimer == 30) {
            openDialog(1);
            setDialogTitle(getString(68));
            setDialogText(getString((difficulty == 0 ? 72 : 70) + randomInt(2)));
            speaker = 0;
            setDialogColors(-2389082, -4037499);
            measureDialog();
        }
        if (stateTimer == 35) {
            saveSettings(true);
            if (hardMode) {
                refreshSelection();
            } else {
                releaseLevel();
                setState(2);
                openMenu(keyMapA);
            }
        }
        settleCells(2);
    }

    static void leaveResults() {
        if (hardMode) {
            stopSound();
            refreshSelection();
        } else {
            releaseGame();
            setState(2);
        }
    }

    static void finishRound() {
        setScreen(8);
        if (hardMode) {
            totalScore += score;
            awardBonus();
            allowAutoPlay = tryPlaceCell();
        }
        // The score award needs 20000 points in mode 1 outside challenge mode. It is queued only
        // while bit 4 is absent from awardFlags.
        if (difficulty == 1 && score >= 20000 && !hardMode && (unlockFlags & 4) == 0) {
            comboCount |= 4;
        }
        for (int face = 0; face < 6; face++) {
            int bit = 1 << face;
            if (kindRevealed[face] >= 5000 && (achievedFlags & bit) == 0) {
                cascadeCount |= bit;
            }
        }
        // Tile award bits are marked earned as soon as they become pending, so a face is never
        // queued twice.
        achievedFlags |= cascadeCount;
        saveSettings(true);
    }

    static void updateResults() {
        stateTimer++;
        backgroundDirty = -1;
        if (hardMode && stateTimer == 1 && bonusDelta > 0) {
            playSound(3);
        }
        // Keys are ignored for the first 10 ticks, so the results stay up briefly.
        if (stateTimer >= 10 && inputFlags2 != 0) {
            stopSound();
            commitAwards();
            // With no award or unlock pending, the results screen leaves directly. Otherwise the
            // award screen (state 21) runs first.
            if (earnedMask == 0 && cascadeCount == 0 && comboCount == 0 && flagC == -1) {
                leaveResults();
            } else {
                backgroundDirty = -1;
                contentDirty = -1;
                stateTimer = 0;
                dispatchNextAction();
                setScreen(21);
            }
        }
    }

    static void paintResults(Graphics graphics) {
        // The offscreen page is composed only when needsRender is set. needsBlit on its own just
        // copies it.
        if (contentDirty != 0) {
            contentDirty = 0;
            if (bonusDelta > 0) {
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
                    if (colorWeights[faceRanking[k]] < colorWeights[faceRanking[k + 1]]) {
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
            while (rankedCount > 0 && colorWeights[faceRanking[rankedCount - 1]] == 0) {
                rankedCount--;
            }
            drawBackdrop(-1, false);
            drawCenteredText(screenGraphics, getString(100));
            textFont.setPalette(12);
            for (int k = 0; k < rankedCount; k++) {
                // Icons are spread evenly over the 240-pixel width. With 3 ranked faces they sit
                // at x 60, 120 and 180.
                int x = (k + 1) * 240 / (rankedCount + 1);
                int count = colorWeights[faceRanking[k]];
                textFont.drawString(screenGraphics, Integer.toString(count), x, resultIconY + 14 + 2, 17);
            }
            drawLabelRow(resultStatsY + 0, 117, Integer.toString(layerCount));
            drawLabelRow(resultStatsY + 17, 120, Integer.toString(cellsRevealed));
            drawLabelRow(resultStatsY + 34, 102, bestStreak < 2 ? "-" : Integer.toString(bestStreak));
            drawLabelRow(resultStatsY + 51, 103, bestLevel2 < 1 ? "-" : Integer.toString(bestLevel2));
            if (hardMode) {
                if (difficulty != 4) {
                    drawLabelRow(70, 118, Integer.toString(score));
                }
                if (bonusDelta > 0) {
                    drawLabelRow(87, 98, Integer.toString(bonusDelta));
                    sprites[10].setPalette(3 - bonusLevel);
                    sprites[10].drawFrame(screenGraphics, 1, 120, 121, 0, 0, 0);
                } else {
                    textFont.drawString(screenGraphics, getString(99), 120, 104, 17);
                }
                textFont.drawString(screenGraphics, getString(119), 22, 138, 20);
                textFont.setPalette(10);
                textFont.drawString(screenGraphics, Integer.toString(totalScore), 218, 138, 24);
            } else {
                drawLabelRow(70, 118, Integer.toString(score));
                drawLabelRow(87, 88, Integer.toString(bestCoins));
            }
            textFont.setPalette(5);
            textFont.drawString(screenGraphics, getString(84), 120, 299, 3);
        }
        // Face icons are drawn onto the screen after each blit, not into the offscreen image.
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            for (int k = 0; k < rankedCount; k++) {
                int x = (k + 1) * 240 / (rankedCount + 1);
                drawCell2(graphics, faceRanking[k], x, resultIconY, true);
            }
        }
    }

    static void updateFortune() {
        stateTimer++;
        backgroundDirty = -1;
        // As on the results screen, keys are ignored for the first 10 ticks.
        if (stateTimer >= 10 && inputFlags2 != 0) {
            releaseGame();
            setState(2);
        }
    }

    static void paintFortune(Graphics graphics) {
        if (contentDirty != 0) {
            contentDirty = 0;
            drawBackdrop(-1, false);
            drawCenteredText(screenGraphics, getString(191));
            String first = getString(238 + defaultColorIndex);
            String second = getString(268 + hintTo);
            String third = getString(298 + hintSpot);
            textFont.setPalette(12);
            textFont.setLineSpacing(0);
            // measure the three wrapped texts to center them vertically
            textFont.wrapText(first, 212, 320);
            int firstHeight = (SpriteSheet.lineHeights[0] - 1) * 0 + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff);
            textFont.wrapText(second, 212, 320);
            int secondHeight = (SpriteSheet.lineHeights[0] - 1) * 0 + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff);
            textFont.wrapText(third, 212, 320);
            int thirdHeight = (SpriteSheet.lineHeights[0] - 1) * 0 + SpriteSheet.lineHeights[0] * (textFont.lineCounts[0] & 0xff);
            // The three blocks are stacked with 8-pixel gaps, and the whole column is centred on y
            // 170. Heights 30, 45 and 15 give a top of 117, with the second block at 155 and the
            // third at 208.
            int top = 170 - (firstHeight + secondHeight + thirdHeight) / 2 - 8;
            short[] firstLines = textFont.wrapText(first, 212, 320);
            textFont.drawWrapped(screenGraphics, first, firstLines, 120, top, 0, -1, 17);
            short[] secondLines = textFont.wrapText(second, 212, 320);
            textFont.drawWrapped(screenGraphics, second, secondLines, 120, top + firstHeight + 8, 0, -1, 17);
            short[] thirdLines = textFont.wrapText(third, 212, 320);
            textFont.drawWrapped(screenGraphics, third, thirdLines, 120, top + firstHeight + secondHeight + 16, 0, -1, 17);
            textFont.setPalette(5);
            textFont.drawString(screenGraphics, getString(84), 120, 299, 3);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    static void paintPlay(Graphics graphics) {
        renderBoard();
        if (levelComplete) {
            textFont.setPalette(5);
            textFont.drawString(screenGraphics, getString(84), 120, 299, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // Picked faces are drawn directly on the screen over the blitted board. tileState holds
        // the face only from tick 2 of the reveal; before that the covered value 25 is passed.
        if (firstPick != -1) {
            drawCell2(graphics, cellTypes[firstPick], boardX + savedX[firstPick] + 14, boardY + savedY[firstPick] + 14, false);
        }
        if (cursorX != -1) {
            drawCell2(graphics, cellTypes[cursorX], boardX + savedX[cursorX] + 14, boardY + savedY[cursorX] + 14, false);
        }
        if (remainingTiles == 0) {
            boardVisible = false;
        } else {
            boardVisible = true;
            drawCursor(graphics);
        }
        drawActors(graphics);
        contentDirty = 0;
    }

    static void updatePlay() {
        // timeSeconds reaching 0 opened the time-up dialog on an earlier update, and the stage
        // ends on the next one.
        if (hardMode && barValue == 0) {
            backgroundDirty = -1;
            contentDirty = -1;
            allowAutoPlay = true;
            refreshSelection();
            return;
        }
        if (!levelComplete) {
            tickCounter++;
            // one second passes every 12 ticks
            if (tickCounter >= 12) {
                tickCounter = 0;
                clock++;
                if (hardMode) {
                    barValue--;
                    if (barValue == 0) {
                        openDialog(1);
                        setDialogTitle(getString(68));
                        setDialogText(getString(70 + randomInt(2)));
                        speaker = 0;
                        setDialogColors(-2389082, -4037499);
                        measureDialog();
                        playSound(8);
                        return;
                    }
                } else {
                    barValue++;
                }
            }
            stateTimer++;
            processKeyQueue();
            if ((inputFlags2 & 0x4020) != 0) {
                if (firstPick == -1 || cursorX == -1) {
                    int tile = cursorCol + cursorRow * 8;
                    // Only covered tiles that are not already picked can be chosen. Matched tiles
                    // carry the 0x8000 flag and never equal 25.
                    if (cellTypes[tile] == 25 && tile != firstPick && tile != cursorX) {
                        playSound(27);
                        // Picking restarts the reveal sequence. Faces show at tick 2, the pair is
                        // compared at tick 6, and a mismatch is covered again at tick 10.
                        stateTimer = 0;
                        addActor(new SpriteEffect(1, new int[]{4}, sprites[27], boardX + savedX[tile], boardY + savedY[tile], null));
                        if (firstPick == -1) {
                            firstPick = tile;
                        } else {
                            cursorX = tile;
                        }
                        if (firstPick == cursorX) {
                            firstPick = -1;
                            cursorX = -1;
                        }
                    }
                }
                if (firstPick != -1 && cursorX != -1) {
                    attempts++;
                }
            }
            if (autoSolve) {
                idleCounter = 0;
                stateTimer = 10;
                // Skipping forces the finished state: no tiles left and one attempt per pair, so
                // accuracy shows 100%. Setting stateTimer to 10 lets the check below mark the
                // board cleared in this same update.
                remainingTiles = 0;
                doneItems = boardCols * boardRows;
                attempts = boardCols * boardRows / 2;
            }
        } else {
            stateTimer++;
        }
        if (stateTimer == 2) {
            if (firstPick != -1) {
                cellTypes[firstPick] = tileFace[firstPick];
            }
            if (cursorX != -1) {
                cellTypes[cursorX] = tileFace[cursorX];
            }
        }
        if (stateTimer == 6 && firstPick != -1 && cursorX != -1) {
            if (tileFace[firstPick] == tileFace[cursorX]) {
                playSound(9);
                addActor(new SpriteEffect(1, new int[]{0}, sprites[31 + tileFace[firstPick]], boardX + savedX[firstPick] + 14, boardY + savedY[firstPick] + 14, null));
                addActor(new SpriteEffect(1, new int[]{0}, sprites[31 + tileFace[cursorX]], boardX + savedX[cursorX] + 14, boardY + savedY[cursorX] + 14, null));
                cellTypes[firstPick] |= 0x8000;
                cellTypes[cursorX] |= 0x8000;
                // Matched tiles are drawn straight into the offscreen image, so they stay visible
                // on later frames.
                sprites[27].drawFrame(screenGraphics, 11, boardX + savedX[firstPick], boardY + savedY[firstPick], 0, 0, 0);
                sprites[27].drawFrame(screenGraphics, 11, boardX + savedX[cursorX], boardY + savedY[cursorX], 0, 0, 0);
                if (boardPreview != null) {
                    // uncover the picture piece under each matched tile
                    int firstPiece = firstPick % 8 + firstPick / 8 * boardCols;
                    boardPreview.drawTile(screenGraphics, firstPiece, boardX + savedX[firstPick], boardY + savedY[firstPick], 0);
                    int secondPiece = cursorX % 8 + cursorX / 8 * boardCols;
                    boardPreview.drawTile(screenGraphics, secondPiece, boardX + savedX[cursorX], boardY + savedY[cursorX], 0);
                }
                remainingTiles -= 2;
                doneItems += 2;
                firstPick = -1;
                cursorX = -1;
            } else {
                playSound(14);
            }
        }
        if (stateTimer == 10) {
            if (remainingTiles == 0) {
                playSound(1);
                levelComplete = true;
                return;
            }
            if (firstPick != -1 && cursorX != -1 && tileFace[firstPick] != tileFace[cursorX]) {
                cellTypes[firstPick] = 25;
                cellTypes[cursorX] = 25;
                cellMarks[firstPick] = -1;
                cellMarks[cursorX] = -1;
                firstPick = -1;
                cursorX = -1;
            }
        }
        if (remainingTiles == 0) {
            // The board waits here until a key is pressed. Resetting to 10 works because the next
            // update increments to 11 before this check, so the tick-10 block does not run again.
            if (stateTimer == 11 && inputFlags2 == 0) {
                stateTimer = 10;
            }
            if (stateTimer == 12) {
                if (hardMode) {
                    // Each challenge level owns two bits, and this sets the upper one. For
                    // example, levelIndex 2 sets bit 5 (0x20). Levels 0 to 3 fit the byte.
                    cellFlags |= 1 << cursorRow2 * 2 + 1;
                    // In challenge mode timeSeconds counted down, so the elapsed time is rebuilt
                    // from the seconds clock since setupBoard stored startClock.
                    barValue = clock - startTime;
                } else {
                    // A bestTime of -1 means no time has been recorded yet.
                    if (bestTimeLeft == -1 || barValue < bestTimeLeft) {
                        bestTimeLeft = barValue;
                    }
                    // Finishing in under 120 seconds outside challenge mode queues award bit 8,
                    // unless it is already in awardFlags.
                    if (barValue < 120 && (unlockFlags & 8) == 0) {
                        comboCount |= 8;
                    }
                }
                if (boardPreview != null) {
                    boardPreview = null;
                    System.gc();
                }
                allowAutoPlay = tryPlaceCell();
                saveSettings(true);
                setScreen(36);
                stateTimer = 0;
                contentDirty = -1;
                backgroundDirty = -1;
            }
        }
    }

    static void setupBoard() {
        contentDirty = -1;
        startTime = clock;
        resetInput(0);
        stateTimer = 0;
        setScreen(35);
        // Outside challenge mode every board is 6 by 6 with 6 face kinds.
        boardCols = 6;
        boardRows = 6;
        animFrames = 6;
        firstPick = -1;
        cursorX = -1;
        bonusDelta = 0;
        clearActors();
        if (hardMode) {
            // Challenge rounds count down from 180 seconds, while other modes count up from 0.
            barValue = 180;
            switch (cursorRow2) {
                case 0:
                    boardCols = 4;
                    boardRows = 4;
                    animFrames = 3;
                    break;
                case 1:
                    boardCols = 4;
                    boardRows = 6;
                    animFrames = 4;
                    break;
                case 2:
                    boardCols = 6;
                    boardRows = 6;
                    animFrames = 4;
                    break;
                case 3:
                    boardCols = 6;
                    boardRows = 6;
                    animFrames = 5;
                    break;
                default:
                    break;
            }
            boardPreview = null;
            System.gc();
            if (cursorRow2 <= 3) {
                // Levels 0 to 3 load "/i1", "/i3", "/i5" and "/i7". The previous picture is
                // released above before the next one is loaded.
                loadResource(new StringBuffer().append("/i").append(2 * cursorRow2 + 1).toString(), true);
                boardPreview = new SpriteSheet();
                boardPreview.load(getChunk(0, false), 0);
                releaseResources();
            }
        } else {
            barValue = 0;
        }
        selectCell(0, 0);
        tickCounter = 0;
        levelComplete = false;
        attempts = 0;
        int tileCount = boardCols * boardRows;
        remainingTiles = tileCount;
        doneItems = 0;
        // All 56 cells are reset, not just the active ones, so a smaller board keeps nothing from
        // a larger earlier one.
        for (int tile = 0; tile < 56; tile++) {
            cellTypes[tile] = 25;
            tileFace[tile] = 0;
            savedX[tile] = 28 * (tile % 8);
            savedY[tile] = 28 * (tile / 8);
            altSavedX[tile] = savedX[tile];
            altSavedY[tile] = savedY[tile];
        }
        // lay out the faces in pairs, then shuffle them
        for (int k = 0; k < tileCount; k += 2) {
            // Each pair fills two consecutive cells in reading order, and faces cycle through
            // faceOrder. A 4 by 4 board with 3 kinds uses faceOrder entries 0,1,2,0,1,2,0,1 for
            // its 8 pairs, so counts differ. The tile count must be even, and every size set above
            // gives that.
            int face = animSeq[k / 2 % animFrames];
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
            int from = randomInt(boardCols) + randomInt(boardRows) * 8;
            int to = randomInt(boardCols) + randomInt(boardRows) * 8;
            int swap = tileFace[from];
            tileFace[from] = tileFace[to];
            tileFace[to] = swap;
        }
        for (int tile = 0; tile < 56; tile++) {
            cellHits[tile] = 1;
            tileAlpha[tile] = 2;
        }
    }

    static void startGame() {
        setupBoard();
        score = 0;
        startIntro();
    }

    static void paintLevelSummary(Graphics graphics) {
        if (contentDirty != 0) {
            contentDirty = 0;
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
            if (!hardMode && accuracy > bestPercent) {
                bestPercent = accuracy;
            }
            int timeRank = 5;
            if (barValue < 90) {
                timeRank = 0;
            } else if (barValue < 120) {
                timeRank = 1;
            } else if (barValue < 150) {
                timeRank = 2;
            } else if (barValue < 180) {
                timeRank = 3;
            } else if (barValue < 240) {
                timeRank = 4;
            }
            drawBackdrop(-1, false);
            drawCenteredText(screenGraphics, getString(100));
            textFont.setPalette(12);
            textFont.drawString(screenGraphics, getString(199), 22, 125, 20);
            textFont.drawString(screenGraphics, new StringBuffer().append(accuracy).append("%").toString(), 218, 125, 24);
            textFont.drawString(screenGraphics, getString(200), 22, 142, 20);
            textFont.drawString(screenGraphics, formatTime(barValue, false), 218, 142, 24);
            if (!hardMode) {
                // Each time rank 0..5 has two comment texts: id 329+2*rank and the one after it.
                String comment = getString(329 + 2 * timeRank + randomInt(2));
                short[] lines = textFont.wrapText(comment, 204, 320);
                textFont.setLineSpacing(0);
                textFont.drawWrapped(screenGraphics, comment, lines, 120, 193, 0, -1, 17);
            }
            textFont.setPalette(5);
            textFont.drawString(screenGraphics, getString(84), 120, 299, 3);
        }
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    // state 0: the screen buffer is made, then loading starts
    static void loadStage() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(240, 320);
            screenGraphics = backgroundImage.getGraphics();
        }
        loadStep = 0;
        loadProgress = 0;
        setState(1);
    }

    static void drawLoading(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
    }

    // state 1: one part a tick: strings, sprites and fonts, sounds, then the tables and the saved data
    static void updateLoading() {
        switch (loadStep) {
            case 0:
                loadResource("/str", true);
                setChunk(0, getChunk(0, false), getChunk(1, false));
                String v = GameCore.canvas.getAppProperty(versionProperty);
                if (v != null) {
                    versionString = v;
                }
                break;
            case 1:
                loadResource("/spr", true);
                textFont = loadSheet(0);
                bodyFont = loadSheet(1);
                effectFrames = loadSheet(2);
                arrowSprite = loadSheet(3);
                bombFrames = loadSheet(4);
                sprites = new SpriteSheet[38];
                for (int i = 0; i < 38; i++) {
                    sprites[i] = loadSheet(5 + i);
                }
                mediaData = getChunk(43, false);
                byte[] logo = getChunk(44, false);
                if (logo != null) {
                    backImage = Image.createImage(logo, 0, logo.length);
                }
                releaseResources();
                break;
            case 2:
                loadSounds();
                break;
            case 3:
                for (int i = 0; i < cellOffsetX.length; i++) {
                    cellOffsetX[i] = 28 * i;
                }
                for (int i = 0; i < rowOffsets.length; i++) {
                    rowOffsets[i] = 28 * i;
                }
                // each stage sits at the centre of its frame on the challenge map
                int[] rect = new int[4];
                for (int i = 0; i < 8; i++) {
                    sprites[37].getBounds(rect, 1 + i, 0, 0, 0, 0, 0);
                    bonusCounts[i] = (rect[0] + rect[2]) >> 9;
                    cellY[i] = (rect[1] + rect[3]) >> 9;
                }
                if (!loadSettings()) {
                    clearStats();
                    saveSettings(true);
                }
                break;
            default:
                loadProgress = -2;
                canvasReady = true;
                resetStack();
                setState(2);
                openMenu(matchMaskC);
                return;
        }
        loadStep++;
        loadProgress = loadStep * 25;
    }

    static SpriteSheet loadSheet(int chunk) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(getChunk(chunk, false), 0);
        return sheet;
    }

    static void paintLoading(Graphics g) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (loadStep > 1) {
            drawLoadingBanner();
        }
        screenGraphics.setColor(-2389082);
        screenGraphics.fillRect(20, 210, 2 * loadProgress, 4);
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    // states 2 and 5: up and down move over the items that are neither hidden nor skipped; the
    // left soft key, centre and 5 choose an item that is not locked, the right soft key goes back
    static void tickMenu() {
        if (pendingCount > 0) {
            pendingCount--;
            if (pendingCount == 0) {
                menuAction(currentMenu[cursorIndex] & 0xffff);
            }
            return;
        }
        int step = (inputFlags2 & 0x404) != 0 ? -1 : (inputFlags2 & 0x900) != 0 ? 1 : 0;
        if (step != 0 && sceneLength > 0) {
            do {
                cursorIndex += step;
                if (cursorIndex < 1) {
                    cursorIndex = currentMenu.length - 3;
                } else if (cursorIndex > currentMenu.length - 3) {
                    cursorIndex = 1;
                }
            } while ((currentMenu[cursorIndex] & 0xa0000) != 0);
        } else if ((inputFlags2 & 0x14020) != 0 && sceneLength > 0 && (currentMenu[cursorIndex] & 0x10000) == 0) {
            pendingCount = 3;
            hintTimer2 = 6;
            playSound(27);
        } else if ((inputFlags2 & 0x8000) != 0 && currentMenu[currentMenu.length - 2] != 63) {
            if (currentMenu == matchMaskC) {
                menuAction(41);
            } else {
                popState();
                contentDirty = -1;
                backgroundDirty = -1;
                refreshBoard();
            }
        }
    }

    static void tickIdle() {
        tickMenu();
    }

    static void menuAction(int item) {
        switch (item) {
            case 357:
            case 2:
                // play goes through the stages one after another, the challenge opens the map
                dialogYes = item == 357;
                pushState();
                setState(13);
                contentDirty = -1;
                backgroundDirty = -1;
                break;
            case 3:
                openMenu(gemIds);
                break;
            case 12:
                startQuickGame(1);
                break;
            case 15:
                startQuickGame(9);
                break;
            case 14:
                startQuickGame(8);
                break;
            case 13:
                startQuickGame(5);
                break;
            case 4:
                openMenu(infoMenu);
                break;
            case 16:
                initMenu(0, 12, 16);
                break;
            case 17:
                initMenu(1, 3, 17);
                break;
            case 18:
                initMenu(2, 8, 18);
                break;
            case 19:
                initMenu(4, 6, 19);
                break;
            case 6:
                initMenu(3, 1, 6);
                break;
            case 29:
                initMenu(0, 12, 29);
                setState(18);
                break;
            case 5:
                openMenu(settingsMenu);
                break;
            case 21:
                hasCoatAllowed = !hasCoatAllowed;
                stopSound();
                saveSettings(true);
                openMenuWith(currentMenu, cursorIndex);
                break;
            case 23:
                hasScarfAllowed = !hasScarfAllowed;
                saveSettings(true);
                openMenuWith(currentMenu, cursorIndex);
                break;
            case 25:
                tutorialMode = (tutorialMode + 1) % 3;
                saveSettings(true);
                openMenuWith(currentMenu, cursorIndex);
                break;
            case 20:
                openMenu(keysB);
                break;
            case 37:
                finishGame(false);
                saveSettings(true);
                popState();
                break;
            case 40:
            case 41:
                // the sound question after loading, then the main menu
                hasCoatAllowed = item == 40;
                resetStack();
                openMenu(keyMapA);
                break;
            case 0:
                openMenu(menuI);
                break;
            case 33:
                // back to the board, which returns to the main menu a moment later
                popState();
                popState();
                stopSound();
                releaseLevel();
                setScreen(15);
                stateTimer = 0;
                break;
            case 28:
                openMenu(flowerIds);
                break;
            case 7:
                openMenu(exitMenuLayout);
                break;
            case 358:
            case 43:
                // the hub opens the buy link
                exitMode = 3;
                paused2 = true;
                break;
            case 46:
                paused2 = true;
                break;
            default:
                // the answer "no" of a confirm menu
                popState();
                contentDirty = -1;
                backgroundDirty = -1;
                break;
        }
    }

    static void startQuickGame(int mode) {
        difficulty = mode;
        resetStack();
        setState(4);
        resetState();
        if (!boardReady) {
            beginPlay();
        }
    }

    static void paintDialog(Graphics g) {
        if (state == 2) {
            drawBackdrop(-1, false);
        } else {
            setDialogColors(-2389082, -4037499);
            drawPanel(screenGraphics, 0, 170, 18, 18, 150);
        }
        drawMenuList(screenGraphics, false);
        drawCurrentItem();
        g.drawImage(backgroundImage, 0, 0, 20);
        drawSelectedItem(g, false);
    }

    static void drawBackdrop(int palette, boolean plain) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (!plain) {
            sprites[1].setPalette(palette < 0 ? 0 : palette);
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        }
    }

    static void drawCenteredText(Graphics g, String text) {
        bodyFont.drawMultiline(g, text, 120, text.indexOf('\n') != -1 ? 26 : 28, 3);
    }

    // a statistic: its label on the left, its value on the right
    static void drawLabelRow(int y, int stringId, String value) {
        textFont.setPalette(12);
        textFont.drawString(screenGraphics, getString(stringId), 27, y, 20);
        textFont.setPalette(10);
        textFont.drawString(screenGraphics, value, 223, y, 24);
    }

    // label and value wrapped together; returns the number of lines drawn
    static int drawMenuRow(int y, int stringId, String value) {
        String text = getString(stringId) + " " + value;
        textFont.setPalette(12);
        textFont.setLineSpacing(0);
        short[] lines = textFont.wrapText(text, 196, 320);
        textFont.drawWrapped(screenGraphics, text, lines, 27, y, 0, -1, 20);
        return lines[0];
    }

    static void drawLogo() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (backImage != null) {
            screenGraphics.drawImage(backImage, 120, 160, 3);
        }
    }

    // seconds as m:ss, or h:mm:ss for the long form; a negative time is shown as "-"
    static String formatTime(int seconds, boolean longForm) {
        if (seconds < 0) {
            return "-";
        }
        int minutes = seconds / 60;
        String text = (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
        if (longForm) {
            text = (minutes % 60 < 10 ? ":0" : ":") + minutes % 60 + text;
            return minutes / 60 + text;
        }
        return minutes + text;
    }

    // writes the persistent set (statistics, progress, unlocks, options) to the record store
    static void saveSettings(boolean save) {
        if (!save) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            transferSettings(null, new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static boolean loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            transferSettings(new DataInputStream(new ByteArrayInputStream(data)), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // reads each value from in, or writes it to out when in is null
    static int transfer(DataInputStream in, DataOutputStream out, int value) throws IOException {
        if (in != null) {
            return in.readInt();
        }
        out.writeInt(value);
        return value;
    }

    static void transferSettings(DataInputStream in, DataOutputStream out) throws IOException {
        for (int i = 0; i < 6; i++) {
            kindRevealed[i] = transfer(in, out, kindRevealed[i]);
        }
        clock = transfer(in, out, clock);
        lifetimeRevealed = transfer(in, out, lifetimeRevealed);
        actionCount2 = transfer(in, out, actionCount2);
        errors = transfer(in, out, errors);
        drawCount = transfer(in, out, drawCount);
        maxPieceTotal = transfer(in, out, maxPieceTotal);
        bestLevelCount = transfer(in, out, bestLevelCount);
        bestCoins = transfer(in, out, bestCoins);
        bestRevealed = transfer(in, out, bestRevealed);
        sessionRevealed = transfer(in, out, sessionRevealed);
        threeCount = transfer(in, out, threeCount);
        fourCount = transfer(in, out, fourCount);
        fiveCount = transfer(in, out, fiveCount);
        bestTierIndex = transfer(in, out, bestTierIndex);
        bestLevel = transfer(in, out, bestLevel);
        totalScore = transfer(in, out, totalScore);
        tutorialFlags = transfer(in, out, tutorialFlags);
        bonusFlags = transfer(in, out, bonusFlags);
        bestPercent = transfer(in, out, bestPercent);
        bestTimeLeft = transfer(in, out, bestTimeLeft);
        cellFlags = (byte) transfer(in, out, cellFlags);
        defaultColorIndex = (byte) transfer(in, out, defaultColorIndex);
        hintTo = (byte) transfer(in, out, hintTo);
        hintSpot = (byte) transfer(in, out, hintSpot);
        boardReady = transfer(in, out, boardReady ? 1 : 0) != 0;
        clearedMask = transfer(in, out, clearedMask);
        unlockFlags = transfer(in, out, unlockFlags);
        achievedFlags = transfer(in, out, achievedFlags);
        openCellCount = transfer(in, out, openCellCount);
        for (int i = 0; i < 48; i++) {
            byteBufferA[i] = (byte) transfer(in, out, byteBufferA[i]);
            byteBufferB[i] = (byte) transfer(in, out, byteBufferB[i]);
        }
        for (int i = 0; i < 4; i++) {
            enabledFlags[i] = (byte) transfer(in, out, enabledFlags[i]);
        }
        for (int i = 0; i < 12; i++) {
            textBuffer[i] = (byte) transfer(in, out, textBuffer[i]);
        }
        hasCoatAllowed = transfer(in, out, hasCoatAllowed ? 1 : 0) != 0;
        hasScarfAllowed = transfer(in, out, hasScarfAllowed ? 1 : 0) != 0;
        tutorialMode = transfer(in, out, tutorialMode);
    }

    static void commitAwards() {
        saveSettings(true);
    }

    static void releaseLevel() {
        boardPreview = null;
        clearActors();
        stopSound();
        System.gc();
    }

    static void releaseGame() {
        releaseLevel();
        resetStack();
        setState(2);
        openMenu(keyMapA);
    }

    // every cell is drawn again on the next paint
    static void refreshBoard() {
        for (int i = 0; i < 56; i++) {
            cellMarks[i] = -1;
        }
    }

    static void renderBoard() {
        updateCells(screenGraphics);
        drawHud();
        screenGraphics2.drawImage(backgroundImage, 0, 0, 0);
    }

    static void startIntro() {
        blinkTimer = currentState;
        setScreen(19);
    }

    // sub-state 4: once the cells have settled, a swap is checked for matches (3) and a clear is
    // refilled (5)
    static void updateCascade() {
        processKeyQueue();
        if (!settleCells(2)) {
            stateTimer = 0;
            currentState = levelNumber == 0 ? 3 : 5;
        }
    }
}
