package BUBA;

import SellaNia.GloftGLMH;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static SplashScreen engine;
   public static GameCanvas instance;
   public static Thread gameThread;
   public static Graphics graphics;
   public static boolean running = true;
   public static int frameCount;
   public static int frameDelta;
   public static long lastFrameTime;
   public static int phase;
   public static int clipBase;
   public static int[] flagBits;
   public static int[] levelIndexes;
   public static int lives;
   public static byte[] buffer;
   public static int fadeLevel2;
   public static byte[][][] levelRoutes;
   public static byte[] keyBuffer;
   public static int[] randomTable;
   public static BitmapFont[] sprites = new BitmapFont[3];
   public static int bestScore;
   public static int keyEvents;
   public static int keyHeld;
   public static int channelJ;
   public static int channelK;
   public static int channelL;
   public static boolean paused = false;
   public static byte characterId;
   public static byte[] bubbleTypes;
   public static byte[] enemyStats;
   public static Image backgroundImage;
   public static Graphics backBuffer;
   public static int animPhase;
   public static boolean needsRedraw;
   public static int bonus;
   public static int coins;
   public static int delayTicks;
   public static int bonusPoints;
   public static int goalCount = 0;
   public static int errorCode;
   public static int menuIndex;
   public static int menuOffset;
   public static int menuCount;
   public static boolean menuChanged;
   public static int cursorY;
   public static int cursorTarget;
   public static int cursorStep;
   public static boolean soundEnabled;
   public static int difficulty;
   public static boolean isMenuOpen;
   public static boolean vibrationEnabled;
   public static boolean levelCleared;
   public static int score;
   public static int highScore;
   public static int level;
   public static int timeLeft;
   public static int comboCount = 0;
   public static int shotCount;
   public static int idleTicks;
   public static boolean showHints = true;
   public static boolean wasHidden = true;
   public static boolean shown = true;
   static int hitCountInstance = 0;
   public static String eventTrace = "";
   static boolean paused3 = false;
   public static boolean ready = false;
   public static int[] colorTable;
   public static byte[] atanTable;
   public static boolean helpVisible;
   public static int bgColor;
   static byte[] moveBuffer = new byte[2048];
   public static Image logoImage = null;
   static int[] dataCounts = new int[20];
   public static int drawPanelIcons;
   public static int activeChannels;
   static Sprite[] actors = new Sprite[60];
   public static int scrollX;
   public static int scrollY;
   public static BitmapFont activeFont;
   public static int shakeTimer = 0;
   public static int shakeOffset;
   public static int flashTimer;
   public static int flashColor;
   public static short[] shortTable;
   public static short[] rowTextIds = new short[11];
   public static short[] gridTable;
   public static int fadeLevel;
   public static int speedLevel;
   public static int speedTimer;
   public static Sprite ballSprite;
   public static int hitCount3;
   public static int coverX = -1;
   public static int watchdog;
   public static int laneA;
   public static int laneB;
   public static int rewardTimer;
   public static int rewardStep;
   public static int bonusTimer;
   public static int bonusStep;
   public static final int maxTimeMs = scaleTime(6000);
   public static final boolean[] defaultFlags = new boolean[]{true, true, false, false, false, false, false, true, true, true};
   public static int beCount;
   public static long lastBits;
   public static int filledBits;
   static Image[] assetImages = new Image[18];
   public static int sessionState;
   public static int streamSize;
   public static int[] screenFlags;
   public static byte[][][] textGroups;
   public static int gameMode;
   public static BitmapFont cursorSprite;
   public static boolean transitionActive = true;
   static int hitCount = 0;
   public static int poppedCount;
   public static int offsetX;
   public static int offsetY;
   static int[] rect = new int[4];
   public static int cursorPos;
   public static int ticks;
   public static int stateTimer;
   public static int soundIndex;
   public static int musicIndex;
   public static int vibrationTime;
   static int[] pointX = new int[50];
   static int[] pointY = new int[50];
   public static int pauseTimer;
   public static BitmapFont effectSprite;
   public static Sprite cursorAnim;
   public static Sprite leftAnim;
   public static int leftAnimFrame;
   public static Sprite rightAnim;
   public static int rightAnimFrame;
   public static BitmapFont softKeySprite;
   public static Sprite softKeyAnim;
   public static int softKeyFrame;
   public static int listFirst;
   public static int listCursor;
   public static int listSize;
   public static int listScroll;
   static short[][] slotIds = new short[2][15];
   static short[][] slotValues = new short[2][15];
   static boolean[][] slotActive = new boolean[2][15];
   static short[][][] slotData = new short[2][15][];
   public static int bestScore14;
   public static int boardWidth;
   public static int boardHeight;
   public static int boardLeft;
   public static int boardTop;
   static long[] stageStars = new long[11];
   public static int unlockedGroups;
   static int[] levelParams = new int[10];
   static byte[] digitBuffer = new byte[6];
   public static int entryCount;
   public static int dialogTextId;
   public static byte dialogMood;
   public static int cupRank;
   public static int bestCupRank;
   public static int itemCount;
   public static boolean rangeEnabled;
   public static int rangeEnd;
   public static int selectedGroup;
   public static BitmapFont cupSprite = null;
   public static int revealedRows;
   public static int revealDelay;
   public static boolean revealAll;
   public static int[] rowCounts = new int[11];
   public static int[] rowValues = new int[11];
   public static byte[] rowFlags = new byte[11];
   public static byte[] timeDigits = new byte[5];
   public static byte[] scoreDigits = new byte[8];
   public static byte[] countDigits = new byte[3];
   public static BitmapFont mapSprite;
   public static int mapStageCount;
   public static BitmapFont versusSprite;
   public static int lastKeyCode = -1;
   public static int subState;
   public static int keyStates;
   public static int keyEdges;
   public static int channelL10;
   public static BitmapFont dialogSprite;
   public static BitmapFont aimSprite;
   public static int menuCursor;
   public static int currentScore;
   public static int highScore10;
   public static int aimIdleTicks;
   public static BitmapFont titleSprite;
   public static boolean isPaused;
   public static boolean isSelecting = true;
   public static int totalScore;
   public static int timer;
   public static int bonusLevel = 0;
   public static int level10;
   public static int bonusPoints10;
   public static int increment;
   public static int combo;
   public static int timer10;
   public static int activeCount;
   static int[] eventQueue = new int[50];
   public static int animFrame;
   public static int animStep;
   public static int currentStep;
   public static int frameTick;
   public static int levelIndex;
   public static int comboTimer;
   public static BitmapFont hudSprite;
   public static Sprite activeSprite;
   public static Sprite cursorSprite10;
   public static int targetX;
   public static int targetY;
   public static int stageTimer;
   public static int stageFlags;
   static boolean inMainMenu;
   public static int scoreBonus;
   public static int timeBonus;
   public static int lifeBonus;
   public static int aimAngle = 90;
   static int[] menuRows = new int[2];
   static int[] menuCols = new int[2];
   public static int pickupCount;
   public static int pickupTotal;
   public static int enemyCount;
   public static int enemyTotal;
   public static short[] pathTable;
   public static short[] spawnTable;
   public static int statPlayTime;
   public static int statItems;
   public static int statBonuses;
   public static int statDeaths;
   public static int selectedLevel;
   public static int goldBonus;
   public static short[] layoutTable;
   static int[] clipRect = new int[4];
   public static int objectLimit;
   public static int listOffsetY;
   public static boolean listVisible;
   public static short[] listHeaderIds;
   public static short[] entryNameIds;
   public static short[] entryInfoIds;
   public static short[] entryImageIds;
   public static byte[] entryTypes;
   public static byte[] entryValues;
   public static boolean playerStarts;
   public static int loadingStep;
   public static byte[] hintText;
   public static short[] tipTextIds;
   public static short tipTextId;
   public static boolean cupRedraw;
   public static BitmapFont menuBackground;
   public static int savedMenuRow;
   public static int savedMenuCol;
   public static boolean skipBackgroundReset = false;
   public static short[] trainingStages;
   public static int trainingIndex;
   public static short[] textIds;
   public static short[] levelTable;
   public static BitmapFont previewSprite;
   public static boolean replayMode;
   public static int confirmTitleText;
   public static int confirmMessageText;
   public static int confirmYesState;
   public static int confirmNoState;
   public static boolean confirmCanCancel;
   public static byte[] turnLimits;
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
   public static int levelOffset;
   public static boolean gameOver;
   public static boolean helpPending;
   public static int viewX;
   public static int viewY;
   public static int playerX;
   public static int playerY;
   public static int playerState;
   public static int playerDir;
   public static int moveCount;
   static byte[][] smallGrid = new byte[5][5];
   static int[] pathX = new int[50];
   static int[] pathY = new int[50];
   public static int turnCount;
   public static Sprite introActor;
   public static int hintCount;
   public static Sprite cursorActor;
   public static int menuTop;
   public static int menuResult;
   public static int cardCount;
   public static byte pulseCount;
   public static int bossMaxHealth;
   public static int attemptCount;
   // The pending message: its text, sprite and frame. Nothing queues one, so none is pending.
   public static int nextX = -1;
   public static int nextY;
   public static int aimStep = 0;
   public static Image buffer2;
   public static int[] pixelBuffer;
   public static Sprite bottomPanel;
   public static Sprite[] cellPieces;
   public static int delayTicks12;
   public static BitmapFont rewardSprite;
   public static int pendingIndex;
   public static boolean bonusPending;
   public static Sprite dialogActor;
   public static int tableCount;
   public static int tableX;
   public static int returnState;
   public static boolean tableVisible;
   public static short[] tableTitles;
   public static short[] tableColA;
   public static short[] tableColB;
   public static short[] tableColC;
   public static byte[] tableFlagsA;
   public static byte[] tableFlagsB;
   public static BitmapFont modeSprite;
   public static int messageId;
   public static int dropY;
   public static int dropZ;
   public static byte attrA;
   public static byte attrB;
   public static byte attrC;
   public static byte attrD;
   public static boolean closeRequested;
   public static int phase3;
   public static byte[] iconBytes = new byte[25];
   public static int listOffsetX;
   public static int dataCount;
   static int[] cheatCodes = new int[4];
   static int[] dataY = new int[4];
   static int[] dataKind = new int[4];
   static byte[] dataA = new byte[4];
   static byte[] dataB = new byte[4];
   static byte[] dataC = new byte[4];
   public static int queueIndex;
   public static boolean queueActive;
   static short[] choiceA = new short[4];
   static short[] choiceB = new short[4];
   static byte[] choiceC = new byte[4];
   static byte[] choiceD = new byte[4];
   static byte[] choiceE = new byte[4];
   static short[] altA = new short[4];
   static short[] altB = new short[4];
   static byte[] altC = new byte[4];
   static byte[] altD = new byte[4];
   static byte[] altE = new byte[4];
   public static int choiceIndex;
   public static int state2;
   public static int cupSize;
   public static int cupLimit;
   public static short[] animScript;
   public static boolean animating;
   public static int animStart;
   public static int animPos;
   public static int animEnd;
   public static boolean exitFlag;
   public static boolean winFlag;
   public static boolean scoreFlag;
   public static boolean bonusFlag;
   public static int startPos;
   public static byte[] rawText;
   public static boolean inputLocked2;
   public static boolean returnFlag;
   public static int textHeight;
   public static int okIndex;
   public static int cancelIndex;
   public static int inputDelay;
   public static BitmapFont rewardIcon;
   public static BitmapFont previewOverlay;
   public static int frameA;
   public static int frameB;
   public static int rewardFrame;
   public static int pulse;
   public static int scrollMax;
   public static byte[] creditsText;
   public static boolean autoScroll = true;
   public static int textLines = 0;
   public static boolean achieved;
   public static boolean chainActive;
   public static boolean bonusDone;
   public static boolean altFlow;
   public static BitmapFont popupSprite;
   public static Sprite flashSprite;
   private static final int BUFFER_HEIGHT = 24;
   private static final int TEXT_PAGE_LINES = 3;
   public static int difficulty3;
   public static int frameDelay;
   public static int targetX11;
   public static boolean isGameOver;
   static int[] boundsBuffer = new int[4];
   public static int gridHeight;
   public static int gridWidth;
   public static int patternIndex;
   public static int combo11;
   static int[] historyTable = new int[50];
   public static int spawnTimer;
   public static short[] textLengths;
   static short[][] itemIds = new short[2][15];
   static short[][] itemXs = new short[2][15];
   static int[] listColors = new int[2];
   static int[] pageSizes = new int[2];
   static short[] sliderX = new short[2];
   static int[] listCursor11 = new int[2];
   static int[] listScroll11 = new int[2];
   public static int pendingNotice = -1;
   public static boolean exitConfirmPending;
   public static int bonusCount;
   public static int levelCount;
   public static int maxRows;
   static short[] labelStarts = new short[30];
   static short[] labelLengths = new short[30];
   public static int bonusRound;
   public static int baseY;
   public static int baseIndex;
   public static byte difficulty2;
   public static byte dropChance;
   public static byte dropType;
   static short[][] dialogTable = new short[11][15];
   static int[] thresholds = levelParams;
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
   static int[] slotValues11 = new int[3];
   static BitmapFont[] slotWidgets = new BitmapFont[3];
   static boolean[] slotValid = new boolean[3];
   public static int[] slotX = {50, 120, 190};
   public static byte[] slotOffsets = {30, 46, 38};
   public static int menuAction;
   public static boolean restoreSaved = false;
   public static int savedSlotX;
   public static int savedSlotY;
   public static BitmapFont itemSprite;
   public static int scrollPos2;
   public static int scrollStep2;
   public static int scrollMax2;
   public static boolean exitPending;
   public static boolean scrollDirty;
   public static int cursorCell;
   public static int previewSpriteId;
   public static int colorIndex;
   public static int previewPalette;
   public static short[] statLabels = new short[11];
   public static byte[] statFlags = new byte[11];
   public static byte[] valueText = new byte[8];
   public static byte[] extraText = new byte[3];
   public static int stageResource;
   public static int scrollOffset;
   public static boolean bonusMode;
   public static int bonusAccum;
   public static int hintTimer;
   public static BitmapFont menuFont;
   public static String statusText = "";
   static int[] scratchValues = new int[20];
   public static int menuCount6;
   public static int dragStartX;
   public static int dragStartY;
   public static int originX;
   public static int originY;
   public static int viewWidth;
   public static int viewHeight;
   public static int blinkTimer;
   public static int animFrame6;
   public static int animDelay;
   public static int messageX;
   public static int messageY;
   public static int messageWidth;
   public static int messageHeight;
   public static int selectionX;
   public static int selectionY;
   public static int touchSensitivity;
   public static int magnifierDelay;
   public static int maxScroll;
   public static int cursorBrightness;
   public static int messageMaxWidth;
   public static int tutorialStep6;
   public static short[] pathTable6;
   public static short[] tileTable;
   public static Sprite activeEffect;
   static short[][] modeTable = new short[2][15];
   public static boolean hasTimeLimit;
   public static boolean mapOpenedFromMenu = false;
   public static boolean countdownMode;
   static byte[] scoreText = new byte[8];
   static byte[] timeText = new byte[5];
   static byte[] levelBytes = new byte[2];
   static byte[] levelLabel = new byte[2];
   public static int progress;
   public static byte[] hudText = new byte[8];
   public static int shownScore;
   public static int shownTime;
   public static Graphics hudGraphics;
   public static boolean soundActive;
   public static short previousToneId = -1;
   public static boolean startNewLevel = true;
   static byte[] saveBytes = new byte[6];
   public static int saveByteCount;
   public static short[] streakThresholds;
   public static int storyScore;
   public static int storyTime;
   public static int storyIdleTime;
   public static int storyBonus;
   public static int storyCoins;
   public static int bestBoardLevel;
   public static int endlessTime;
   public static int endlessIdleTime;
   public static int endlessBonus;
   public static byte colorSetting;
   public static byte selectDifficulty;
   public static byte controlSetting;
   public static long unlockedBits;
   public static byte optionFlags;
   public static short statusBits;
   public static int playCount;
   static byte[] identityMap = new byte[256];
   public static byte[] outputBytes = new byte[256];
   static short[] stageCount = new short[11];
   static short[] stageRows = new short[11];
   static short[][] tileLayouts = new short[11][15];
   static short[][] tileLayoutsC = new short[11][15];
   public static int lastStage;
   public static int lastCol;
   static byte[] pendingBits = new byte[20];
   public static int nextBonus;
   public static int bonusTotal;
   public static int cooldown;
   public static Sprite pendingEffect;
   public static boolean bonusClaimed;
   public static boolean thresholdTable;
   public static boolean previewSliding;
   public static int bonusLevel2;
   public static int livesValue;
   static int instanceCounter = 0;
   public static int loadTotal;
   public static int scrollLimit;
   public static int pageIndex;
   public static int pageCount;
   public static int optionIndex;
   public static int optionCount;
   public static int popupTimer;
   public static int popupState;
   public static int messageTimer;
   public static int nextBallType;
   public static Sprite popupActor;
   public static int deadLineY;
   public static int timerB;
   public static int markerType;
   public static boolean quitRequested;
   public static int guideMode;
   public static int guideAnimTick;
   static Sprite[] guideMarkers = new Sprite[10];
   public static BitmapFont aimSprite4;
   public static Sprite aimActor;
   public static int aimAnim;
   public static int aimPalette;
   public static boolean altAimSprite;
   public static int aimPosX;
   public static int aimPosY;
   public static BitmapFont faceSprite;
   public static Sprite mapAnim;
   public static int faceAnim;
   public static int facePalette;
   public static boolean altFaceSprite;
   public static int facePosX;
   public static int facePosY;
   public static BitmapFont logoFont;
   public static Sprite logoActor;
   public static int logoPalette;
   public static int logoPosX;
   public static int logoPosY;
   public static BitmapFont decorSprite;
   public static Sprite decorActor;
   public static int decorPosX;
   public static int decorPosY;
   static BitmapFont[] spriteCache = new BitmapFont[18];
   static int[] spriteCacheKeys = new int[18];
   static short[] lineBreaks = new short[170];
   public static int savedClipX;
   public static int savedClipY;
   public static int savedClipWidth;
   public static int savedClipHeight;
   public static int barProgress;
   public static int lastSecondTick = 0;
   public static int demoTimeLeft = 90;
   static Image[] panelImages = new Image[2];
   public static int roundBonus;
   public static int shiftTicks;
   static byte[] previewSteps = new byte[6];
   public static int effectTimer;
   public static boolean paused2;
   public static int roundTicks;
   public static int hitCount33;
   public static int coverY;
   public static int bubbles;
   public static int gumballs;
   static EffectSlot[] bodies = new EffectSlot[5];
   static byte[][] cells = new byte[5][5];
   public static int hitCellIndex;
   static int[] pendingTypes = new int[50];
   static int[] hitTimers = new int[50];
   static int[] pendingOn = new int[50];
   static int[] pendingOff = new int[50];
   static int[] pendingHitOn = new int[50];
   static int[] pendingInputOn = new int[50];
   static int[] pendingOrder = new int[50];
   public static int comboBonus;
   public static int clearCount;
   public static int levelTimer;
   public static int boardY;
   public static int aimAngle3;
   public static int prevAimAngle;
   public static int shotSpeed;
   public static int bonusValue;
   public static int swapNext;
   public static int currentBall;
   public static int nextBall;
   public static BitmapFont aimSheet;
   public static int dropCount;
   public static Sprite launcherSprite;
   public static Sprite nextBallSprite;
   public static int shiftFrames;
   public static int aimFrames;
   public static int armor;
   public static int tutorialStep = 0;
   static byte[] keyBuffer2 = new byte[21];
   public static int timerF;
   public static int timerA;
   public static short[] objectTable;
   public static short[] objectFlags;
   public static boolean isAiming;
   public static BitmapFont blockSprite;
   public static boolean hasLoaded;
   static Sprite[] blocks = new Sprite[10];
   public static Sprite bonusSprite;
   public static int startX;
   public static int[] shotOrder;
   public static int levelId;
   public static boolean sceneReady;
   public static int stageKind;
   public static int itemsHeld;
   public static int displayState;
   public static int totalCount;
   public static int remainingCount;
   public static int noticeId;
   public static int noticeTimer;
   public static int loadStep = 0;
   public static int shiftOriginX;
   public static int shiftOriginY;
   public static int roundState;
   public static int roundCombo;
   public static int coverY9;
   public static Sprite currentOverlay;
   public static int markerFrame;
   public static int markerTimer;
   public static Sprite extraSprite;
   public static int extraX;
   public static int extraFrame;
   public static int bonusTarget;
   public static int footerX;
   public static int footerFrame;
   public static int footerY;
   public static final int LONG_WAIT = scaleTime(6000);
   public static int bonusEarned;
   public static int timeLeft9;
   public static int timeLimit;
   public static int pointCount;
   static int[] pointX9 = new int[16];
   static int[] pointY9 = new int[16];
   public static int cooldownStep;
   public static int laneX;
   public static int laneStep;
   public static int prevLaneX;
   public static int currentLevel2;
   public static boolean levelDone;
   public static int lastLaneX;
   public static int pendingStage;
   public static int shiftDirection;
   public static Image backImage;
   public static Graphics backGraphics;
   public static BitmapFont leftButton;
   public static BitmapFont overlaySprite;
   public static final int CONFIRM_WAIT = scaleTime(500);
   public static int phase9;
   public static int selectedIndex = -1;
   public static int lessonStep;
   public static boolean turnLeft;
   public static boolean movingLeft;
   public static boolean movingRight;
   static int[] posX1 = new int[6];
   static int[] posY1 = new int[6];
   static int[] posZ1 = new int[6];
   static byte[] frame1 = new byte[6];
   static int[] posX2 = new int[6];
   static int[] posY2 = new int[6];
   static int[] posZ2 = new int[6];
   static byte[] frame2 = new byte[6];
   static int[] posX3 = new int[6];
   static int[] posY3 = new int[6];
   static int[] posZ3 = new int[6];
   static byte[] frame3 = new byte[6];
   public static int heldBackup;
   public static int popupX;
   public static int popupY;
   public static int popupDrawnX;
   public static int popupDrawnY;
   public static BitmapFont popupFont;
   public static boolean popupRising;
   public static boolean popupActive;
   static Sprite[] bubbleCells = new Sprite[4];
   static Sprite[] bubbleIcons = new Sprite[4];
   static int[] bubbleX = new int[4];
   static int[] bubbleY = new int[4];
   static byte[] bubbleRoute = new byte[4];
   static byte[] bubbleSeg = new byte[4];
   static int[] bubbleStep = new int[4];
   static boolean[] bubbleForward = new boolean[4];
   static byte[] bubbleItem = new byte[4];
   static byte[] routeLength = new byte[16];
   static byte[][] routeNodes = new byte[16][12];
   static byte[][] routeSteps = new byte[16][12];
   static byte[] routeData = new byte[48];
   public static int bubbleCount;
   public static int routeCount;
   public static int routeDataLength;
   public static int routeCursor;
   public static int trackCount;
   public static int trackSpeed;
   public static int trackSpacing;
   public static int trackHalfSpan;
   public static int tickCounter;
   public static int maxGap;
   public static int nextSpawnTimer;
   static int[] trackPos = new int[7];
   static int[] trackY = new int[7];
   public static int itemSpawned;
   public static int lastSpawnStep;
   static byte[] itemKind = new byte[20];
   static short[] itemStep = new short[20];
   static short[] itemX = new short[20];
   static byte[] itemSpeed = new byte[20];
   public static int loadedFontId;
   public static byte[] slashGlyph = {47};
   public static byte[] counterDigits = {0, 0};
   public static int screenId;
   public static int cursorX;
   public static int hintX;
   public static int hintY;
   public static int hintZ;
   public static byte hintFrame;
   public static int gameType;
   public static int cameraX;
   public static int loadCounter = 0;
   static Sprite[] spritePool = new Sprite[60];
   public static int targetScore;
   static EffectSlot[] effectSlots = new EffectSlot[5];
   public static int scoreBase;
   public static int scoreBonus7;
   public static int progressRange;
   static int progressValue = 0;
   public static int dropSpeed;
   static byte[] bubbleOdds = new byte[21];
   static byte[] bubbleOddsBase = new byte[21];
   public static int hudX;
   public static int hudY;
   public static int stageNumber;
   public static boolean useAltPalette;
   public static boolean useDarkPalette;
   public static int warnTime;
   public static int endTime;
   public static int timerMode;
   public static int timerParam;
   public static int itemAreaWidth;
   public static int itemAreaHeight;
   public static int itemAreaKind;
   public static byte itemPage;
   public static byte itemStyle;
   public static int backSpriteId;
   public static int backFrame;
   public static int backPalette;
   public static int frontSpriteId;
   public static int frontFrame;
   public static int frontPalette;
   public static int drawnBackSpriteId;
   public static int drawnBackFrame;
   public static int drawnBackPalette;
   public static int drawnFrontSpriteId;
   public static int drawnFrontFrame;
   public static int baseX;
   public static int drawnWallLeft;
   public static int drawnWallRight;
   public static boolean assetsUnloaded;
   public static Sprite carrierSprite;
   public static Sprite cargoSprite;
   public static int carrierState;
   public static int carrierTimer;
   public static int carrierDuration;
   public static int carrierX;
   public static int carrierY;
   public static int carrierTargetX;
   public static int carrierTargetY;
   public static int carrierStartX;
   public static int carrierStartY;
   public static Unit targetUnit;
   public static int targetSlot;
   public static int cargoColor;
   public static boolean carrierFlipped;
   public static int pendingDeliveries;
   public static BitmapFont tutorialSprite;
   public static Sprite tutorialPanel;
   public static int moverCount;
   public static int nextEventTime;
   public static int gaugeMax;
   static int[] moverX = new int[16];
   static int[] moverY = new int[16];
   static int[] waveLengths = new int[3];
   static byte[][] waveKinds = new byte[3][12];
   static short[][] waveX = new short[3][12];
   static short[][] waveY = new short[3][12];
   static byte[][] waveColors = new byte[3][12];
   static byte[][] waveDelays = new byte[3][12];
   static byte[][] waveFlags = new byte[3][12];
   static int[] thresholdTimes = new int[3];
   static int[] dropRates = new int[3];
   public static int vertexCount;
   static int[] vertexX = new int[3];
   static int[] vertexY = new int[3];
   static int[] vertexCounters = new int[3];
   public static int ringPatternCount;
   static int[] ringSizes = new int[7];
   static byte[][] ringOffsetX = new byte[7][20];
   static byte[][] ringOffsetY = new byte[7][20];
   static byte[][] ringColors = new byte[7][20];
   static short[][] ringFlags = new short[7][20];
   public static int ringColorMask;
   public static int stageSpriteId;
   public static int stageSpriteFrame;
   public static int phaseArg;
   public static int launcherCount;
   static int[] launcherX = new int[4];
   static int[] launcherY = new int[4];
   static int[] launcherKind = new int[4];
   static byte[] launcherColor = new byte[4];
   static byte[] launcherDir = new byte[4];
   static byte[] launcherRate = new byte[4];
   static short[] itemX7 = new short[4];
   static short[] itemY = new short[4];
   static byte[] itemKind7 = new byte[4];
   static byte[] itemColor = new byte[4];
   static byte[] itemValue = new byte[4];
   public static int choiceCount;
   public static int altCount;
   static short[] floatItemX = new short[4];
   static short[] floatItemY = new short[4];
   static byte[] floatItemKind = new byte[4];
   static byte[] floatItemColor = new byte[4];
   static byte[] floatItemValue = new byte[4];
   public static boolean boardDirty;
   public static int controlState;
   public static int menuTimer;
   public static int loadProgress;
   public static boolean showHelp;
   public static boolean keyRepeat;
   public static int progressPercent;
   public static int idleTimer = 0;
   static EffectSlot[] slots = bodies;
   public static int launchY;
   public static Sprite shooterSprite;
   public static int hitCounter;
   public static int scoreX;
   public static int scoreY;
   public static int levelX;
   public static int levelY;
   public static int timeX;
   public static int timeY;
   public static int barX;
   public static int barY;
   public static int barWidth;
   public static Sprite messageSprite;
   public static boolean screenShake;
   static Image[] images = new Image[18];
   public static int creatureState;
   public static int lastCreatureState;
   public static int creatureX;
   public static int creatureY;
   public static int creatureSize;
   public static int attackState;
   public static int attackChance;
   public static int pathShield;
   public static int creatureHealth;
   public static int stage8;
   public static int pathIndex;
   public static int killCount;
   public static int moveMemory;
   public static int gauge;
   public static int gaugeStep;
   public static boolean targetFound;
   public static int lastIndex;
   public static int stateTimer8;
   public static int actionTimer;
   public static int resumeState;
   public static int stateBeforeEat;
   static int[] pathLengths = new int[3];
   static byte[][] pathNodes = new byte[3][12];
   static short[][] pathWaits = new short[3][12];
   static short[][] pathDurations = new short[3][12];
   static byte[][] pathActions = new byte[3][12];
   static byte[][] pathShields = new byte[3][12];
   static byte[][] pathChances = new byte[3][12];
   static int[] stateDurations = new int[3];
   static int[] healthThresholds = new int[3];
   public static int lineSpeedBack;
   public static int lineSpeedNormal;
   public static int lineSpeedLow;
   public static int lineArrivalTime;
   public static int spawnIndex;
   static int[] spawnKinds = new int[7];
   public static int sessionScore;
   public static int laserInterval;
   public static int laserIntervalCorrection;
   public static boolean exposed;
   public static boolean closeReady;
   public static boolean hurtWhileDeflecting;
   static Sprite[] pickups = new Sprite[3];
   public static int hitWidth;
   public static byte[] levelColors;
   public static byte[] levelShotsPerRow;
   public static byte[] levelMaxSpecials;
   public static byte[] levelRowsToClear;
   public static byte[] levelDropFrames;
   public static byte[] levelAimFrames;
   public static int[] levelSpecialMask;
   public static byte[] levelSpecialStart;
   public static byte[] levelSpecialReset;
   public static byte[] levelSpecialStep;
   public static byte[] levelSpeeds;
   public static byte[] levelDelays;
   public static byte[] levelBonuses;
   public static byte[][] levelExtras;
   public static byte[][] levelTripleOdds;
   public static byte[][] levelPairOdds;
   public static int rowsPushed;
   public static int rowsCleared;
   public static int pendingRows;
   public static int specialMeter;
   public static int[] nextRowColors;
   public static Sprite[] previewSprites;
   public static int previewStartX;
   public static int previewRevealStep;
   public static int previewRevealed;
   public static short[] previewOffsets;
   public static int slideFrame;
   public static boolean bool_needPaint;
   public static int gameState;
   public static int spriteID_timeDisplay;
   public static int mapActNo;
   public static boolean pauseSkipFlag;
   public static int gameCounter;
   public static boolean nonSelectable;
   public static boolean bool_refresh;
   public static boolean inputLocked;
   public static int spriteID_waitTime;
   public static int spriteID_waitTimeMax;
   static short[][] itemTextIds = new short[2][15];
   static short[][] itemParams = new short[2][15];
   static short[][] itemFlags = new short[2][15];
   static short[][] itemValueTypes = new short[2][15];
   static short[][] itemOptionIndices = new short[2][15];
   static byte[][] itemOptionCounts = new byte[2][15];
   static short[][][] itemOptionEvents = new short[2][15][];
   static short[][][] itemOptionValues = new short[2][15][];
   static int[] panelColors = new int[2];
   static byte[] valueAnchors = new byte[2];
   static short[] valueXs = new short[2];
   static int[] itemCounts = new int[2];
   static boolean[] slotWraps = new boolean[2];
   static short[] slotXs = new short[2];
   static short[] slotTopYs = new short[2];
   static byte[] slotVisibleRows = new byte[2];
   static byte[] slotRowHeights = new byte[2];
   static byte[] textAnchors = new byte[2];
   static BitmapFont[] arrowSprites = new BitmapFont[2];
   static Sprite[] slotUpCursors = new Sprite[2];
   static Sprite[] slotDownCursors = new Sprite[2];
   static int[] upArrowStates = new int[2];
   static int[] downArrowStates = new int[2];
   static int[] slotFonts = new int[2];
   static byte[] textColors = new byte[2];
   static byte[] selectedTextColors = new byte[2];
   static byte[] disabledTextColors = new byte[2];
   static byte[] selectedDisabledTextColors = new byte[2];
   static int[] backgroundIds = new int[2];
   static int[] slotScrollXs = new int[2];
   static int[] slotScrollYs = new int[2];
   static short[] slotSpacings = new short[2];
   static short[] slotMargins = new short[2];
   static byte[] slotStyles = new byte[2];
   static int[] selectedItems = new int[2];
   static int[] firstVisibleItems = new int[2];
   static int[] slotLastRows = new int[2];
   static BitmapFont[] slotIcons = new BitmapFont[2];
   static byte[] selectedIconFrames = new byte[2];
   static byte[] iconFrames = new byte[2];
   public static int blockedIndex = -1;
   public static boolean selectionHidden;
   static boolean[] slotDirty = new boolean[2];
   public static int spriteCount;
   static short[] spriteOrder = new short[9];
   static Image[] spriteImages = new Image[9];
   static byte[] spriteLayers = new byte[9];
   static short[] spriteDxs = new short[9];
   static short[] spriteDys = new short[9];
   static short[] spriteDurations = new short[9];
   static byte[] spriteModes = new byte[9];
   static short[] spriteStartXs = new short[9];
   static short[] spriteStartYs = new short[9];
   static short[] spriteHoldTimes = new short[9];
   static byte[] spriteHoldModes = new byte[9];
   static short[] spriteExitDxs = new short[9];
   static short[] spriteExitDys = new short[9];
   static short[] spriteExitDurations = new short[9];
   static byte[] spriteExitModes = new byte[9];
   static short[] spriteDrawXs = new short[9];
   static short[] spriteDrawYs = new short[9];
   static short[] spriteDrawWidths = new short[9];
   static short[] spriteDrawHeights = new short[9];
   static short[] spriteLastXs = new short[9];
   static short[] spriteLastYs = new short[9];
   static short[] spriteLastWidths = new short[9];
   static short[] spriteLastHeights = new short[9];
   static byte[] spritePhases = new byte[9];
   static byte[] spriteDrawModes = new byte[9];
   static short[] spriteTimers = new short[9];
   static short[] spriteCenterXs = new short[9];
   static short[] spriteCenterYs = new short[9];
   static boolean[] spriteFirstFrame = new boolean[9];
   static boolean[] spriteChanged = new boolean[9];
   static boolean[] spriteRemoved = new boolean[9];
   static boolean[] spriteFinished = new boolean[9];
   static int[] spriteEvents = new int[9];
   static int[] rectBuffer = new int[4];
   public static int tick;
   public static int cursorRow;
   public static int cursorCol;
   public static int scrollMax2x;
   public static boolean soundOn;
   public static boolean vibrationOn;
   public static int roundMoves;
   public static boolean needRepaint;
   public static int groupsDone;
   static int[] boundsBuf = new int[4];
   public static int zoneLimit1;
   public static int zoneLimit2;
   public static int zoneLimit3;
   public static int lateLimit;
   static Sprite[] subGroups = new Sprite[3];
   public static int tickCount;
   public static BitmapFont overlaySprite13;
   public static boolean hintOn = true;
   public static int specialCount = 0;
   static boolean suspended = false;
   public static int lastKey;
   public static short[] valueTable;
   public static boolean loaded;
   public static Sprite cursorAnimation;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static int clipMode;
   public static short visitedLevels;
   static short[] stageTitleIds = new short[11];
   static short[] stageHeaderIds = new short[11];
   static short[][] cellNameIds = new short[11][15];
   static short[][] cellFrameIds = new short[11][15];
   static byte[] stageFlags13 = new byte[6];
   public static BitmapFont markerSprite;
   public static BitmapFont mainSprite;
   public static Sprite mainLayer;
   public static int currentLevel3 = 11;
   // four neighbour levels per map level, one for each direction
   public static byte[] levelLinks = new byte[48];
   public static boolean inMenu2;
   public static BitmapFont backdropSprite;
   public static int gridCount;
   public static int rowCount2;
   public static int gridCapacity;
   public static BitmapFont gridSprite;
   public static int lastCell;
   public static boolean gridDirty;
   public static boolean inSelection;
   public static int firstItem = 0;
   public static int menuSelection;
   public static boolean hintActive;
   public static int hintCount13;
   public static boolean jumpDone;
   public static boolean resetPending;
   public static boolean lastCellHidden;
   public static int fadeTimer;


   /**
    * Sets up the state stack (empty, clipBase -1), reads info.bar and the text pack (the last
    * pack), then enters state 0.
    */
   public GameCanvas() {
      instance = this;
      setFullScreenMode(true);
      flagBits = new int[16];
      levelIndexes = new int[17];
      for (int i = 0; i < flagBits.length; i++) {
         flagBits[i] = -1;
      }
      clipBase = -1;
      loadResourceIndex();
      loadTexts(levelRoutes.length - 1);
      pushState(0);
   }


   /**
    * Only these sound ids are flagged for resuming. activeCount is clamped so repeated hides never
    * make it negative.
    */
   public void hideNotify() {
      shown = false;
      if (!showHints) {
         return;
      }

      showHints = false;
      StringBuffer trace = new StringBuffer();
      SplashScreen.stateTrace = trace.append(SplashScreen.stateTrace).append("h").toString();
      long elapsed = System.currentTimeMillis() - SoundServer.startTime - SoundServer.elapsedMicros / 1000L;
      System.out.println(new StringBuffer().append("flag ").append(elapsed).toString());
      SoundServer.pauseTime = System.currentTimeMillis();
      System.out.println(new StringBuffer().append("CURRENT_STATE() ").append(flagBits[clipBase] & Integer.MAX_VALUE).toString());
      // remember whether one of these sounds was playing so it can be resumed later
      if (SoundServer.isPlaying()) {
         int sound = SoundServer.lastResource;
         if (sound == 228 | sound == 232 | sound >= 238 & sound <= 247 | sound == 229 | sound == 230) {
            paused3 = true;
         } else {
            paused3 = false;
         }
      } else {
         paused3 = false;
      }

      SoundServer.stopPlayback();
      --SoundServer.activeCount;
      if (SoundServer.activeCount < 0) {
         SoundServer.activeCount = 0;
      }

      eventTrace = new StringBuffer().append(eventTrace).append("h").toString();
      onStateEvent(clipBase, 6);
      wasHidden = true;
   }

   /**
    * Mirror of hideNotify: the paused time is added to SoundServer.elapsedMicros and the state
    * gets event 7, which resumes the sound that hideNotify found playing.
    */
   public void showNotify() {
      shown = true;
      ++SoundServer.activeCount;
      SoundServer.elapsedMicros += (System.currentTimeMillis() - SoundServer.pauseTime) * 1000L;
      eventTrace = new StringBuffer().append(eventTrace).append("s").toString();
      onStateEvent(clipBase, 7);
   }


   /**
    * Painting happens only while running is false and at least 76 ms have passed, about 13 frames
    * a second. The counter runs 0..20, so gc is called every 21st pass. Clearing gameThread ends
    * the loop and quits the engine.
    */
   public void run() {
      lastFrameTime = System.currentTimeMillis();
      while (gameThread != null) {
         Thread.yield();
         if (this.hitCountInstance == 20) {
            System.gc();
            this.hitCountInstance = 0;
         } else {
            ++this.hitCountInstance;
         }

         if (running || System.currentTimeMillis() - lastFrameTime < 76L) {
            continue;
         }

         this.repaint();
         this.serviceRepaints();
      }

      engine.quit(true);
   }


   /**
    * Update (event 2) runs with graphics null, so update code cannot draw, and only the paint
    * event gets the screen. channelK and channelL are snapshotted and cleared each frame, while
    * channelJ is copied but kept.
    */
   public void paint(Graphics screen) {
      long now = System.currentTimeMillis();
      frameDelta = (int)(now - lastFrameTime);
      lastFrameTime = now;
      bestScore = channelK;
      keyEvents = channelL;
      keyHeld = channelJ;
      channelK = 0;
      channelL = 0;
      graphics = null;
      onStateEvent(clipBase, 2);
      graphics = screen;
      onStateEvent(clipBase, 3);
      if (paused) {
         drawOverlay();
      }

      // Re-arms hideNotify, whose body runs once per hide until a frame is painted again.
      showHints = true;
      ++frameCount;
   }


   /**
    * Draws into the bottom 10-pixel strip of the 240x320 screen. Clearing paused makes it draw
    * once per request.
    */
   public static void drawOverlay() {
      graphics.setClip(0, 310, 240, 10);
      if (bubbleTypes != null) {
         sprites[0].setPalette(characterId);
         sprites[0].drawText(graphics, bubbleTypes, 0, 0, 36);
      }

      if (enemyStats != null) {
         sprites[0].setPalette(characterId);
         sprites[0].drawText(graphics, enemyStats, 0, 0, 40);
      }

      paused = false;
   }


   // The top bit of a state entry marks a state that has already been entered.
   public static void pushState(int state) {
      if (clipBase >= 0 && (flagBits[clipBase] & Integer.MIN_VALUE) != 0) {
         flagBits[clipBase] &= Integer.MAX_VALUE;
         onStateEvent(clipBase, 4);
      }

      flagBits[++clipBase] = state;
      // fadeLevel2 is saved one slot above the new top. popState reads it back after the
      // decrement, so it restores the value saved when the state now on top was pushed.
      levelIndexes[clipBase + 1] = fadeLevel2;
      onStateEvent(clipBase, 0);
   }


   /**
    * Needs a non-empty stack, because flagBits[-1] would throw. The top gets event 4 if entered,
    * then event 1, and its slot is reset to -1.
    */
   public static void popState() {
      if ((flagBits[clipBase] & Integer.MIN_VALUE) != 0) {
         flagBits[clipBase] &= Integer.MAX_VALUE;
         onStateEvent(clipBase, 4);
      }

      onStateEvent(clipBase, 1);
      flagBits[clipBase--] = -1;
      fadeLevel2 = levelIndexes[clipBase + 1];
   }


   /**
    * Pops the top first, then optionally empties the stack, then pushes.
    */
   public static void replaceState(int state, boolean clearAll) {
      if (clipBase >= 0) {
         popState();
      }

      if (clearAll) {
         while (clipBase >= 0) {
            popState();
         }
      }

      pushState(state);
   }


   /**
    * The state-9 sound plays only from the second entry on.
    */
   public static void switchState(int state) {
      replaceState(state, false);
      if (state == 9) {
         if (!ready) {
            ready = true;
         } else {
            playSoundEffect(228, false);
         }
      }

   }


   /**
    * Event 3 (paint) is ignored until the top state has had event 2. The first event 2 sets the
    * top bit, zeroes lives and sends event 5. After that, lives counts event 2 calls since entry.
    */
   public static final void onStateEvent(int stateIndex, int event) {
      if (event == 0) {
         needsRedraw = true;
      } else if (event == 1) {
         needsRedraw = true;
      } else {
         if (event == 3 && (flagBits[clipBase] & Integer.MIN_VALUE) == 0) {
            return;
         }

         if (event == 5) {
            if ((flagBits[clipBase] & Integer.MAX_VALUE) != 8) {
               resetKeys();
            }
         } else if (event == 2) {
            if ((flagBits[clipBase] & Integer.MIN_VALUE) == 0) {
               flagBits[clipBase] |= Integer.MIN_VALUE;
               lives = 0;
               onStateEvent(stateIndex, 5);
            }

            handleKeys();
         }
      }

      dispatchEvent(stateIndex, event);
      if (event == 2) {
         ++lives;
      }

      if (event == 6) {
         stopSound();
      }

      if (event == 7) {
         resetKeys();
         needsRedraw = true;
         idleTicks = 1;
         StringBuffer trace = new StringBuffer();
         SplashScreen.stateTrace = trace.append(SplashScreen.stateTrace).append("R").toString();
         // Restarts the sound that hideNotify found playing before the canvas was hidden.
         if (paused3) {
            SoundServer.playSoundVolume(SoundServer.lastResource, 0);
            StringBuffer resumeTrace = new StringBuffer();
            SplashScreen.stateTrace = resumeTrace.append(SplashScreen.stateTrace).append("M").toString();
         }
      }

      // needsRedraw stays set for idleTicks more paints. Event 7 sets idleTicks to 1, which gives
      // one extra full redraw.
      if (event == 3) {
         endFrame();
         if (idleTicks == 0) {
            needsRedraw = false;
         } else {
            --idleTicks;
         }
      }

   }


   /**
    * The top bit is masked off before choosing a handler. Ids 11, 12, 28 and unknown ids are
    * ignored.
    */
   public static void dispatchEvent(int stateIndex, int event) {
      if (stateIndex < 0) {
         stateIndex = 0;
      }

      switch (flagBits[stateIndex] & Integer.MAX_VALUE) {
         case 0:
            enterState(stateIndex, event);
            break;
         case 1:
            onSceneEvent(stateIndex, event);
            break;
         case 2:
            handleLoadScreen(stateIndex, event);
            break;
         case 3:
            handleCountScreen(stateIndex, event);
            break;
         case 4:
            handleHintScreen(stateIndex, event);
            break;
         case 5:
            handleCupScreen(stateIndex, event);
            break;
         case 6:
            runMenu(stateIndex, event);
            break;
         case 7:
            runGame(stateIndex, event);
            break;
         case 8:
            handleTimeScreen(stateIndex, event);
            break;
         case 9:
            handleMainMenuScreen(stateIndex, event);
            break;
         case 10:
            handleConfirmScreen(stateIndex, event);
            break;
         case 11:
         case 12:
         case 28:
         default:
            break;
         case 13:
            runAltStage(stateIndex, event);
            break;
         case 14:
            handleBonusScreen(stateIndex, event);
            break;
         case 15:
            handleRecordsScreen(stateIndex, event);
            break;
         case 16:
            handleItemScreen(stateIndex, event);
            break;
         case 17:
            handleTitleScreen(stateIndex, event);
            break;
         case 18:
            handleOptionsScreen(stateIndex, event);
            break;
         case 19:
            handleMenuScreen(stateIndex, event);
            break;
         case 20:
            handleMessageScreen(stateIndex, event);
            break;
         case 21:
            handleHelpScreen(stateIndex, event);
            break;
         case 22:
            handleExitScreen(stateIndex, event);
            break;
         case 23:
            handleRankScreen(stateIndex, event);
            break;
         case 24:
            runOptions(stateIndex, event);
            break;
         case 25:
            runInfo(stateIndex, event);
            break;
         case 26:
            runLoadTable(stateIndex, event);
            break;
         case 27:
            runCredits(stateIndex, event);
            break;
         case 29:
            runHelp(stateIndex, event);
            break;
         case 30:
            handleResultScreen(stateIndex, event);
            break;
         case 31:
            updateIntro(stateIndex, event);
            break;
         case 32:
            updateGrid(stateIndex, event);
            break;
         case 33:
            resultsScreen(stateIndex, event);
            break;
         case 34:
            mapScreen(stateIndex, event);
            break;
         case 35:
            versusScreen(stateIndex, event);
            break;
         case 36:
            listScreen(stateIndex, event);
      }

   }


   /**
    * Entry 18 holds the sine table, then the atan table, and must be read in that order.
    */
   public static final void loadTables() {
      DataInputStream stream = openResource(18);
      colorTable = readIntArray(stream);
      atanTable = readByteArray(stream);
   }


   // 1024 steps per turn; the table holds one quarter wave.
   public static final int sin(int angle) {
      angle &= 1023;
      if (angle < 256) {
         return colorTable[angle];
      } else if (angle < 512) {
         return colorTable[255 - (angle & 255)];
      } else {
         return angle < 768 ? -colorTable[angle & 255] : -colorTable[255 - (angle & 255)];
      }
   }

   public static final int cos(int angle) {
      return sin(angle + 256);
   }


   /**
    * Returns an angle in the same 1024-step turn. The smaller component over the larger one,
    * scaled by 255, indexes the octant table, and the octant picks the offset and sign. For
    * example, dx=100, dy=50 reads atanTable[127]. dx == 0 gives 256 even when dy is 0. 255 times a
    * component overflows int above about 8.4 million.
    */
   public static final int atan2(int dy, int dx) {
      if (dx == 0) {
         if (dy >= 0) {
            return 256;
         } else {
            return 768;
         }
      } else {
         int index;
         int negY;
         if (dx > 0) {
            if (dy >= 0) {
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 256 - atanTable[index];
               }
            } else {
               negY = -dy;
               if (dx >= negY) {
                  index = ( 255 * negY ) / dx;
                  return 1024 - atanTable[index];
               } else {
                  index = ( 255 * dx ) / negY;
                  return 768 + atanTable[index];
               }
            }
         } else {
            dx = -dx;
            if (dy >= 0) {
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return 512 - atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 256 + atanTable[index];
               }
            } else {
               dy = -dy;
               if (dx >= dy) {
                  index = ( 255 * dy ) / dx;
                  return 512 + atanTable[index];
               } else {
                  index = ( 255 * dx ) / dy;
                  return 768 - atanTable[index];
               }
            }
         }
      }
   }


   /**
    * Rows 0..9 have 11 columns and row 10 has 15, so 125 cells are set. Event 8 also saves, while
    * event 58 instead sets every bit of lastBits and filledBits.
    */
   public static final void handleKeys() {
      if (consumeEvent(7)) {
         resetProgress();
      }

      int row;
      int columns;
      if (consumeEvent(8)) {
         columns = 11;

         for(row = 0; row < 11; ++row) {
            if (row == 10) {
               columns = 15;
            }

            for(int column = 0; column < columns; ++column) {
               setStars(row, column, 2);
            }
         }

         saveGame();
      }

      if (consumeEvent(58)) {
         columns = 11;

         for(row = 0; row < 11; ++row) {
            if (row == 10) {
               columns = 15;
            }

            for(int column = 0; column < columns; ++column) {
               setStars(row, column, 2);
            }
         }

         lastBits = -1L;
         filledBits = -1;
      }

      handleSoundKeys();
   }

   public static final void updateAll() {
      updateCarrier();
      updateRows();
      tickPlayState();
      tickBubbles();
      tickTracks();
      tickItems();
      updateCreature();
      Unit.tick();
      Unit.handleAlerts();
      updatePreview();
      drawRewardEffect();
      processQueue();
      updateTimeBar();
      animateAllSprites();
      updateSprites();
      updateCharacters();
   }

   public static final void endFrame() {
      flushFrame();
   }


   /**
    * With help shown, the box is filled directly with bgColor after the pending frame is flushed.
    */
   public static final void fillBox(int x, int y, int width, int height, boolean markGrid) {
      if (helpVisible) {
         flushFrame();
         graphics.setColor(bgColor);
         graphics.fillRect(x, y, width, height);
      } else {
         drawRect(x, y, width, height);
      }

      if (markGrid) {
         Unit.markGrid(x, y, width, height);
      }

   }


   // Kept here for Unit, which sets and reads them (wave and unit counts of the stage, drawing
   // and bonus settings).
   public static int renderMode;
   public static int effectsLevel;
   public static int specialKind;
   public static int bonusId = -1;
   public static int blastSize;
   public static int blastStrength;
   public static boolean redrawAll;
   public static int currentWave;
   public static int waveCount;
   public static int waveUnitCount;
   public static int cellCount;
   public static int unitsTotal;
   public static int unitsRemaining;
   public static int comboTotal;
   public static boolean specialTouched;

   /** Resets both list slots. */
   public static final void resetMenuData() {
      resetSlot(0);
      resetSlot(1);
   }

   /** Fills the back buffer black again, even when it already shows mode 1. */
   public static final void clearScreenBuffer() {
      animPhase = -1;
      prepareBackground(1);
   }

   /** Arrays of the table screen (state 26): one title, then tableCount rows. */
   public static final void allocTables() {
      tableTitles = new short[1];
      tableColA = new short[tableCount];
      tableColB = new short[tableCount];
      tableColC = new short[tableCount];
      tableFlagsA = new byte[tableCount];
      tableFlagsB = new byte[tableCount];
      aimSprite = getSpriteDefault(63);
   }

   public static final void freeTables() {
      tableTitles = null;
      tableColA = null;
      tableColB = null;
      tableColC = null;
      tableFlagsA = null;
      tableFlagsB = null;
      modeSprite = null;
      loadedFontId = -1;
   }

   /** Removes a unit that reached the bottom in mode 1, as pushRow removes one. */
   public static final void clearSlot(short slot) {
      Unit unit = Unit.unitById(slot);
      if (unit != null) {
         removeSprite(unit);
         unit.flags |= 0x20000;
      }
   }

   /** Redraws the top strip when it changed and gives the map its clip back. */
   public static final void drawScore() {
      refreshHud();
      setMapClip();
   }

   public static final boolean hasBlockSprite() {
      return blockSprite != null;
   }

   public static final boolean isPanelActive() {
      return tutorialPanel != null;
   }

   /** The highest of the first 11 levels that is unlocked, 0 when none is. */
   public static final int maxUnlockedLevel() {
      int max = 0;
      for (int level = 0; level < 11; level++) {
         if (isUnlocked(level)) {
            max = level;
         }
      }
      return max;
   }

   /** The next row's warning; no piece gives its body (updateRows counts shots in Unit.turnCount). */
   public static final void onRowWarning() {
   }

   /** Starts a screen shake of 15 frames (effectTimer, which shake() reads). */
   public static final void startEffect() {
      effectTimer = 15;
   }

   public static final void triggerEffect(int kind) {
      startEffect();
   }

   /** A new transition repaints the whole screen first. */
   public static final void startTransition() {
      needsRedraw = true;
   }

   /** Hits every unit within size of (x, y), as a shot hit does. */
   public static final void triggerBlast(int x, int y, int size, int strength, boolean clearVel) {
      if (Unit.collectNear(x, y, size)) {
         for (int i = 0; i < Unit.nearCount; i++) {
            Unit.setTarget(Unit.nearBuffer[i], strength, clearVel);
         }
      }
   }

   /**
    * Called as a lesson step's hint changes (hintX, hintY, hintZ, hintFrame); no piece gives its
    * body or the sheet its hint is drawn from (tutorialSprite is the mode-1 creature's, loaded
    * with mode-1 stages only), so it does nothing.
    */
   public static final void fade(int frames) {
   }

   /** The entry list (state 36): select or back returns to the extras list, as its other pages do. */
   public static final void updateList() {
      animateAllSprites();
      if (isKeyPressed(393248) || isKeyPressed(65536)) {
         switchState(16);
      }
   }

   public static final void drawList() {
      if (needsRedraw) {
         resetClipAndDraw();
         BitmapFont font = sprites[0];
         font.drawText(graphics, getText(listHeaderIds[0]), 120, 30, 17);
         for (int entry = 0; entry < entryCount; entry++) {
            font.drawText(graphics, getText(entryNameIds[entry]), 120, 60 + entry * 16, 17);
         }
      }
   }

   /** Areas to restore from the back buffer at the next flushFrame, four ints (x, y, w, h) each. */
   static int[] dirtyRects = new int[64 * 4];
   static int dirtyCount;

   public static final void drawRect(int x, int y, int width, int height) {
      if (width <= 0 || height <= 0) {
         return;
      }
      if (dirtyCount == 64) {
         flushFrame();
      }
      int i = dirtyCount++ * 4;
      dirtyRects[i] = x;
      dirtyRects[i + 1] = y;
      dirtyRects[i + 2] = width;
      dirtyRects[i + 3] = height;
   }

   public static final void invalidateRect(int x, int y, int width, int height) {
      drawRect(x, y, width, height);
   }

   public static final void drawBox(int x, int y, int width, int height) {
      drawRect(x, y, width, height);
   }

   /**
    * Restores each listed area from the back buffer (or fills it with bgColor when there is none)
    * and empties the list. With no screen graphics (update events) the list is kept.
    */
   public static final void flushFrame() {
      if (graphics == null || dirtyCount == 0) {
         return;
      }
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipH = graphics.getClipHeight();
      for (int n = 0; n < dirtyCount; n++) {
         int i = n * 4;
         graphics.setClip(dirtyRects[i], dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3]);
         if (backgroundImage != null) {
            drawOffscreen();
         } else {
            graphics.setColor(bgColor);
            graphics.fillRect(dirtyRects[i], dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3]);
         }
      }
      dirtyCount = 0;
      graphics.setClip(clipX, clipY, clipW, clipH);
   }

   /** Sprites are drawn over restored areas, so the pending ones are restored first. */
   public static final void prepareDraw() {
      flushFrame();
   }

   /** A unit past the dead line in a game of type 4 ends the round as lost, as other types do. */
   public static final void onDeadLineCrossed() {
      postEvent(51);
   }

   public static final void postEvent(int event) {
      queueEvent(event);
   }


   // Reads one entry from a data pack, or from the preloaded copy when the pack is cached.
   public static DataInputStream openResource(int index) {
      byte pack = keyBuffer[index];
      index = randomTable[index];
      byte[] data = moveBuffer;
      int size = 0;
      if (levelRoutes[pack] == null) {
         DataInputStream stream = openPack(pack);

         try {
            stream.readInt();

            while(true) {
               --index;
               if (index < 0) {
                  size = stream.readInt();
                  if (size > 2048) {
                     data = new byte[size];
                  }

                  stream.readFully(data, 0, size);
                  stream.close();
                  break;
               }

               stream.skip((long)stream.readInt());
            }
         } catch (Exception ignored) {
         }
      } else {
         // A cached pack hands out its own entry array, not a copy.
         data = levelRoutes[pack][index];
         size = data.length;
      }

      streamSize = size;
      return new DataInputStream(new ByteArrayInputStream(data));
   }


   // Linear congruential generator.
   public static int nextRandom(int range) {
      if (range == 0) {
         return 0;
      } else {
         phase = 1664525 * phase + 1013904223;
         return (phase >>> 16) % range;
      }
   }


   /**
    * max is exclusive. When min equals max, min is returned and the generator does not advance.
    */
   public static int randomInRange(int min, int max) {
      return nextRandom(max - min) + min;
   }


   /**
    * The 240x320 back buffer is created once. animPhase -1 forces the first fill, and later calls
    * redraw only when the mode changes. setColor ignores the top byte, so modes 0 and 1 both fill
    * black. Mode 2 leaves the buffer as it is.
    */
   public static final void prepareBackground(int mode) {
      if (backgroundImage == null) {
         backgroundImage = Image.createImage(240, 320);
         backBuffer = backgroundImage.getGraphics();
         animPhase = -1;
      }

      if (animPhase != mode) {
         backBuffer.setClip(0, 0, 240, 320);
         switch(mode) {
            case 0:
               backBuffer.setColor( -16777216);
               backBuffer.fillRect(0, 0, 240, 320);
               break;
            case 1:
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 0, 240, 320);
               break;
            case 2:
            default:
               break;
            case 3:
               // A failed load leaves logoImage null, so it is retried on the next switch to mode
               // 3.
               if (logoImage == null) {
                  try {
                     logoImage = Image.createImage("/BUBA/bg_splash.png");
                  } catch (Exception ignored) {
                  }
               }

               if (logoImage != null) {
                  // Anchor 20 is TOP|LEFT.
                  backBuffer.drawImage(logoImage, 0, 0, 20);
               }
               break;
            case 4:
               drawSpriteById(54, backBuffer, 0, 0, 120, 160);
               break;
         }

         animPhase = mode;
      }

   }

   public static final void drawOffscreen() {
      if (backgroundImage != null) {
         graphics.drawImage(backgroundImage, 0, 0, 0);
      }

   }


   /**
    * Tests all 32 bits, the sign bit included.
    */
   public static final int bitCount(int bits) {
      int count = 0;

      for(int mask = 1; mask != 0; mask <<= 1) {
         if ((bits & mask) != 0) {
            ++count;
         }
      }

      return count;
   }


   // Position of the n-th set bit, wrapping around the 32 bits.
   public static final int nthSetBit(int bits, int n) {
      if (bits != 0 && n >= 1) {
         int bit;
         // The loop stops on the n-th set bit counting up from bit 0, and wraps to bit 0 when n
         // exceeds the number of set bits. For bits 0b1010, n=2 gives 3 and n=3 wraps to 1. It
         // returns -1 for no bits or n below 1.
         for(bit = 0; (bits & 1 << bit) == 0 || --n != 0; bit %= 32) {
            ++bit;
         }

         return bit;
      } else {
         return -1;
      }
   }


   /**
    * Converts milliseconds to ticks at 13 per second, so 6000 gives 78. Above about 165 million
    * the product overflows.
    */
   public static final int scaleTime(int millis) {
      return ( millis * 13 ) / 1000;
   }


   /**
    * Copies up to target.length bytes. A shorter source is padded with 0 and a longer one is cut
    * off.
    */
   public static final void copyPadded(byte[] source, byte[] target) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = (byte)(i < source.length ? source[i] : 0);
      }

   }


   /**
    * Requests a redraw only when the menu goes from open to closed.
    */
   public static final void setPaused(boolean open) {
      needsRedraw |= isMenuOpen && !open;
      isMenuOpen = open;
   }


   /**
    * assetImages[5] is dropped only at difficulty 3.
    */
   public static final void resetGame() {
      Unit.resetPool();
      releaseSpriteById(74);
      activeFont = null;
      unloadTutorial();
      exitPlayState();
      releaseLevels();
      stopSound();
      resetAllData();
      if (difficulty == 3) {
         assetImages[5] = null;
      }

      sessionState = 0;
   }

   public static final void resetEventCount() {
      drawPanelIcons = 0;
   }


   // The low byte is the event id; 0x100 allows duplicates, 0x200 keeps the event when consumed.
   public static final void queueEvent(int event) {
      if (drawPanelIcons < 20) {
         if ((event & 255) != 0) {
            if ((event & 256) != 0 || !hasEvent(event)) {
               dataCounts[drawPanelIcons] = event;
               ++drawPanelIcons;
            }

         }
      }
   }

   public static final boolean hasEvent(int event) {
      return indexOfEvent(event) >= 0;
   }


   /**
    * Matches on the low byte. An entry queued with 0x200 stays queued, so it is reported on every
    * call.
    */
   public static final boolean consumeEvent(int event) {
      int index = indexOfEvent(event);
      if (index == -1) {
         return false;
      } else {
         if ((dataCounts[index] & 512) == 0) {
            removeEvent(index);
         }

         return true;
      }
   }


   /**
    * Consumes at most one event, the first of events[0..count) that is queued, and returns its
    * position in that array.
    */
   public static final int findEvent(short[] events, int count) {
      for(int i = 0; i < count; ++i) {
         if (consumeEvent(events[i])) {
            return i;
         }
      }

      return -1;
   }


   /**
    * Only for events queued without 0x200, since a kept entry would match on every pass.
    */
   public static final void consumeAllEvents(int event) {
      while(consumeEvent(event)) {
      }

   }

   public static final int indexOfEvent(int event) {
      event &= 255;

      for(int i = 0; i < drawPanelIcons; ++i) {
         if ((dataCounts[i] & 255) == event) {
            return i;
         }
      }

      return -1;
   }


   /**
    * Shifts later entries down to keep queue order. index must be below the current count.
    */
   public static final void removeEvent(int index) {
      --drawPanelIcons;

      while(index < drawPanelIcons) {
         dataCounts[index] = dataCounts[index + 1];
         ++index;
      }

   }

   public static final void initSprites3() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i] = new Sprite();
      }

      activeChannels = 0;
   }

   public static final void clearSprites() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i].font = null;
      }

      activeChannels = 0;
   }


   /**
    * Sets flag 8 on every sprite without flag 64.
    */
   public static final void flagSprites() {
      for(int i = 0; i < actors.length; ++i) {
         if ((actors[i].flags & 64) == 0) {
            actors[i].flags = (byte)(actors[i].flags | 8);
         }
      }

   }


   /**
    * Takes slots from the 60-sprite pool in order and returns null when all are used. Slots come
    * back only through clearSprites, and initSprites3 must have filled the pool first. Motion
    * fields and flags are cleared because slots are reused.
    */
   public static final Sprite spawnSprite(BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag, boolean secondaryFlag, int animStart, int animEnd, int timer) {
      if (activeChannels >= 60) {
         return null;
      } else {
         Sprite sprite = actors[activeChannels];
         ++activeChannels;
         sprite.velX = 0;
         sprite.velY = 0;
         sprite.accX = 0;
         sprite.accY = 0;
         sprite.boundW = 0;
         sprite.boundH = 0;
         sprite.rate = 0;
         sprite.lifeLeft = 0;
         sprite.flags = 0;
         initSprite(sprite, font, typeId, x, y, frame, anchor, mode, primaryFlag, secondaryFlag, animStart, animEnd, timer);
         return sprite;
      }
   }

   public static final Sprite spawnSpriteAt(BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag) {
      return spawnSprite(font, typeId, x, y, frame, anchor, mode, primaryFlag, false, -1, -1, 0);
   }


   /**
    * font must be set before setFrameIndex, which reads frameStep from it. Values are narrowed to
    * byte or short and wrap. Flag 64 marks the sprite active.
    */
   public static final void initSprite(Sprite sprite, BitmapFont font, int typeId, int x, int y, int frame, int anchor, int mode, boolean primaryFlag, boolean secondaryFlag, int animStart, int animEnd, int timer) {
      if (sprite != null) {
         sprite.font = font;
         sprite.typeId = (byte)typeId;
         sprite.x = (short)x;
         sprite.y = (short)y;
         setFrameIndex(sprite, frame, 0);
         sprite.anchor = (byte)anchor;
         sprite.mode = (byte)mode;
         sprite.flags = (byte)(sprite.flags | (primaryFlag ? 1 : 0));
         sprite.flags = (byte)(sprite.flags | (secondaryFlag ? 2 : 0));
         sprite.flags = (byte)(sprite.flags | 64);
         sprite.animStart = (byte)animStart;
         sprite.animEnd = (byte)animEnd;
         sprite.timer = (short)timer;
      }
   }

   public static final void setAnim(Sprite sprite, int frame, int mode) {
      setAnimForced(sprite, frame, mode, true);
   }


   /**
    * With force false and the same frame, the current frame position is kept.
    */
   public static final void setAnimForced(Sprite sprite, int frame, int mode, boolean force) {
      if (sprite != null) {
         if (force || sprite.frame != frame) {
            setFrameIndex(sprite, frame, 0);
         }

         sprite.mode = (byte)mode;
         sprite.animStart = -1;
         sprite.animEnd = 0;
         sprite.timer = 0;
      }
   }


   /**
    * Only sprites in mode 2 change, and only to a different frame.
    */
   public static final boolean tryAnim(Sprite sprite, int frame) {
      if (sprite == null) {
         return false;
      } else if (sprite.frame != frame && sprite.mode == 2) {
         setFrameIndex(sprite, frame, 0);
         sprite.animStart = -1;
         sprite.animEnd = 0;
         sprite.timer = 0;
         return true;
      } else {
         return false;
      }
   }


   /**
    * Also sets flag 32, as setFrameIndex does.
    */
   public static final void setActive(Sprite sprite, boolean active) {
      if (sprite != null) {
         if (active) {
            sprite.flags = (byte)(sprite.flags | 64);
         } else {
            sprite.flags &= ~64;
         }

         sprite.flags = (byte)(sprite.flags | 32);
      }
   }

   public static final void setDelay(Sprite sprite, int delay) {
      if (sprite != null) {
         sprite.timer = (short)delay;
      }
   }

   public static final void setAnimRange(Sprite sprite, int start, int end) {
      if (sprite != null) {
         sprite.animStart = (byte)start;
         sprite.animEnd = (byte)end;
      }
   }

   public static final void setRate(Sprite sprite, int rate) {
      if (sprite != null) {
         sprite.rate = (short)rate;
      }
   }


   /**
    * Clears flag 4, which freezeSprite sets.
    */
   public static final void setFrame(Sprite sprite, int frame, int mode, boolean primaryFlag, int start, int end, int delay) {
      if (sprite != null) {
         setFrameIndex(sprite, frame, 0);
         sprite.mode = (byte)mode;
         sprite.flags = (byte)(sprite.flags | (primaryFlag ? 1 : 0));
         sprite.animStart = (byte)start;
         sprite.animEnd = (byte)end;
         sprite.timer = (short)delay;
         sprite.flags = (byte)(sprite.flags & ~4);
      }
   }

   public static final void setFrameIndex(Sprite sprite, int frame, int sequence) {
      if (sprite != null) {
         sprite.frame = (byte)frame;
         sprite.sequence = (byte)sequence;
         sprite.frameStep = 0;
         if (sprite.font != null) {
            sprite.frameStep = (byte)sprite.font.partParam(frame, sequence);
         }

         sprite.flags = (byte)(sprite.flags | 32);
      }
   }

   public static final void hideSprite(Sprite sprite) {
      if (sprite != null) {
         sprite.flags = (byte)(sprite.flags | 8);
      }
   }

   public static final void freezeSprite(Sprite sprite) {
      if (sprite != null) {
         sprite.flags = (byte)(sprite.flags | 4);
      }
   }

   public static final void setPosition(Sprite sprite, int x, int y) {
      if (sprite != null) {
         sprite.x = (short)x;
         sprite.y = (short)y;
      }
   }


   /**
    * The sum wraps within short.
    */
   public static final void movePosition(Sprite sprite, int dx, int dy) {
      if (sprite != null) {
         sprite.x += (short)dx;
         sprite.y += (short)dy;
      }
   }

   public static final void setTypeId(Sprite sprite, int typeId) {
      if (sprite != null) {
         sprite.typeId = (byte)typeId;
      }
   }

   static final class Sprite {
      BitmapFont font;
      byte typeId;
      short x;
      short y;
      byte frame;
      byte sequence;
      byte frameStep;
      byte anchor;
      byte mode;
      short velX;
      short velY;
      short accX;
      short accY;
      short boundW;
      short boundH;
      byte animStart;
      byte animEnd;
      short timer;
      short rate;
      short lifeLeft;
      byte flags;
      byte repeatCount;
   }


    /** Группа единиц, движущихся вместе со своим спрайтом */
    static final class EffectSlot {
        /** Группа активна */
        boolean active;

        /**
         * The first unitCount entries are non-null. addSprite does not check capacity, so a group
         * can never hold more than the 180 slots allocated in initGroups.
         */
        Unit[] units;

        /** Число единиц в группе */
        short unitCount;

        /** Число единиц в группе в предыдущем кадре */
        short prevUnitCount;

        /** Опорная единица, за которой движется вся группа */
        Unit leader;

        /** Количество "занятых" единиц в группе */
        short lastCount;

        /** Счётчик добавлений в группу */
        short pendingCount;

        /** Счётчик добавлений, по которому меняется кадр спрайта */
        short step;

        /** Значение step в предыдущем кадре */
        short lastStep;

        /** Целевая горизонтальная позиция опорной единицы */
        int anchorX;

        /** Целевая вертикальная позиция опорной единицы */
        int posX;

        /** Горизонтальная скорость опорной единицы */
        int velX;

        /** Вертикальная скорость опорной единицы */
        int velY;

        /** Спрайт, соответствующий группе */
        Sprite sprite;

        /** Текущий кадр спрайта группы */
        int frameIndex;

        /** Фиксированное вертикальное смещение за кадр; 0 - обычное движение */
        int bonusOffset;

        /** Если true, группа должна сдвинуться вниз */
        boolean flagLeft;

        /** Если true, группа должна сдвинуться вверх */
        boolean flagRight;

        /** Границы группы относительно опорной единицы */
        int minX, maxX, minY, maxY;

        /** Прямоугольник перерисовки группы в пикселях */
        int drawX, drawY, drawW, drawH;
    }


    /** Освобождает слот спрайта, перенося его в конец списка */
    public static final void freeSpriteSlot(int index) {
        // The index must be below spriteCount. The freed sprite is swapped to the end, which keeps
        // the live part dense without allocating. Any caller walking the array must re-check the
        // same index afterwards.
        if (activeChannels > 0) {
            activeChannels--;
            Sprite sprite = actors[index];
            actors[index] = actors[activeChannels];
            actors[activeChannels] = sprite;
            sprite.font = null;
        }
    }


    /** Продвигает анимацию спрайта на один шаг */
    public static final void animateSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        // Flag bit 4 stops advancing entirely. Bit 8 marks a finished animation. Bit 0x10 asks
        // animateSprites to remove the sprite. Bit 0x20 records that the frame changed.
        if ((sprite.flags & 4) == 0) {
            // A finished sprite is only marked for removal on the next call. animateSprites then
            // frees it on the pass after that.
            boolean finished = (sprite.flags & 8) != 0;
            if (finished) {
                sprite.flags |= 0x10;
            }
            BitmapFont def = sprite.font;
            if (def != null && !finished) {
                int steps = 1;
                // Because steps starts at 1, the body runs once. The check at the bottom also
                // stops further steps once the sprite is held (4) or finished (8).
                while (steps > 0) {
                    if (--sprite.frameStep <= 0) {
                        int frame = sprite.sequence + 1;
                        byte anim = sprite.frame;
                        int frames = def.frameCount((int) anim);
                        // Setting 0x20 makes invalidateSprites dirty the sprite's area even when
                        // it has not moved.
                        sprite.flags |= 0x20;
                        if (frame >= frames) {
                            // loopMode 1 plays once, then switches to the queued nextAnim or
                            // finishes. Mode 2 loops from frame 0. Mode 3 holds the last frame and
                            // sets bit 4. Every ending also advances chainOnEnd by one step.
                            switch (sprite.mode) {
                                case 1:
                                    if (sprite.animStart != -1) {
                                        byte next = sprite.frame = sprite.animStart;
                                        sprite.mode = sprite.animEnd;
                                        sprite.animStart = -1;
                                        frame = 0;
                                        sprite.frameStep = (byte) def.partParam(next, frame);
                                        break;
                                    }
                                    sprite.flags |= 8;
                                    postEvent(sprite.timer);
                                    break;
                                case 2:
                                    frame = 0;
                                    sprite.frameStep = (byte) def.partParam(anim, frame);
                                    postEvent(sprite.timer);
                                    break;
                                case 3:
                                    frame = frames - 1;
                                    sprite.frameStep = (byte) def.partParam(anim, frame);
                                    sprite.flags |= 4;
                                    postEvent(sprite.timer);
                                    break;
                                default:
                                    break;
                            }
                            sprite.sequence = (byte) frame;
                        } else {
                            // Each frame takes 5 bytes in frameData, and byte 4 holds its flags.
                            // Cue bits 0x10 and 0x20 step the linked sprites when this frame
                            // starts.
                            byte frameFlags = def.parts[(def.frameOffsets[anim] + frame) * 5 + 4];
                            if ((frameFlags & 0x10) != 0) {
                                postEvent(sprite.rate);
                            }
                            if ((frameFlags & 0x20) != 0) {
                                postEvent(sprite.lifeLeft);
                            }
                            sprite.sequence = (byte) frame;
                            sprite.frameStep = (byte) def.partParam(anim, frame);
                        }
                    }
                    if (--steps > 0 && (sprite.flags & 0xc) != 0) {
                        steps = 0;
                    }
                }
            }
        }
    }

    public static final void animateAllSprites() {
        animateSprites(-1);
    }


    /** Удаляет завершённые спрайты и анимирует спрайты слоя (-1 - все слои) */
    public static final void animateSprites(int layer) {
        int index = 0;
        // Finished sprites are removed before animating, so freed slots are never animated. The
        // index is not advanced after a removal because a different sprite now sits there.
        while (index < activeChannels) {
            if ((actors[index].flags & 0x10) != 0) {
                freeSpriteSlot(index);
                continue;
            }
            index++;
        }
        for (int i = 0; i < activeChannels; i++) {
            Sprite sprite = actors[i];
            if (layer == -1 || layer == sprite.anchor) {
                animateSprite(sprite);
            }
        }
    }

    public static final void invalidateAllSprites() {
        invalidateSprites(-1);
    }


    /** Отмечает для перерисовки области изменившихся спрайтов слоя (-1 - все слои) */
    public static final void invalidateSprites(int layer) {
        for (int i = 0; i < activeChannels; i++) {
            Sprite sprite = actors[i];
            if (layer == -1 || layer == sprite.anchor) {
                if ((sprite.flags & 1) != 0) {
                    short w = sprite.boundW;
                    if (w > 0) {
                        short bx = sprite.velX;
                        short by = sprite.velY;
                        byte flags = sprite.flags;
                        // The rectangle comes from the last draw, so it covers the old area. It is
                        // added only when the frame changed, the sprite moved, or it finished.
                        if ((flags & 0x20) != 0 || sprite.y != sprite.accY || sprite.x != sprite.accX || (flags & 8) != 0) {
                            fillBox(bx, by, w, sprite.boundH, (sprite.flags & 2) != 0);
                        }
                    }
                }
                // 0x20 is cleared for every sprite on the layer, including ones without bit 1. A
                // frame change is therefore reported only once.
                sprite.flags &= ~0x20;
            }
        }
    }

    public static final void drawSpriteLayer(int layer) {
        drawSprites(layer, true);
    }


    /** Рисует спрайты слоя и запоминает их ограничивающие прямоугольники */
    public static final void drawSprites(int layer, boolean prepare) {
        if (prepare) {
            prepareDraw();
        }
        for (int i = 0; i < activeChannels; i++) {
            Sprite sprite = actors[i];
            if (sprite.anchor == layer) {
                BitmapFont def = sprite.font;
                // Only sprites that are visible (0x40) and not finished are drawn. All others get
                // zero bounds, and invalidateSprites skips sprites with zero width.
                if (def != null && (sprite.flags & 8) == 0 && (sprite.flags & 0x40) != 0) {
                    byte palette = sprite.typeId;
                    // The AnimationData may be shared, so the sprite's palette is set only for
                    // this draw and the previous one is restored afterwards.
                    int oldPalette = def.getCurrentPalette();
                    def.setPalette(palette);
                    def.drawPart(graphics, sprite.frame, sprite.sequence, sprite.x, sprite.y, 0, 0, 0);
                    if (palette != oldPalette) {
                        def.setPalette(oldPalette);
                    }
                    sprite.accX = sprite.x;
                    sprite.accY = sprite.y;
                    def.fillPart(boundsBuf, sprite.frame, sprite.sequence, 0, 0, 0, 0, 0);
                    // boundsBuf values are scaled by 256. For example, boundsBuf[0] = -2048 puts
                    // boundX 8 px left of x.
                    sprite.velX = (short) (sprite.x + (boundsBuf[0] >> 8));
                    sprite.velY = (short) (sprite.y + (boundsBuf[1] >> 8));
                    // Subtraction binds tighter than the shift, so the width is (right - left) /
                    // 256.
                    sprite.boundW = (short) (boundsBuf[2] - boundsBuf[0] >> 8);
                    sprite.boundH = (short) (boundsBuf[3] - boundsBuf[1] >> 8);
                } else {
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.boundW = 0;
                    sprite.boundH = 0;
                }
            }
        }
    }


    /** Рисует слои спрайтов с 3 по 0 */
    public static final void drawAllLayers() {
        int layer = 4;
        // Layer 3 is drawn first, so layer 0 ends up on top.
        while (layer > 0) {
            layer--;
            drawSpriteLayer(layer);
        }
    }


    /** Создание массивов для групп, если это необходимо, и их сброс */
    public static final void initGroups() {
        int i = 5;
        while (--i >= 0) {
            if (bodies[i] == null) {
                bodies[i] = new EffectSlot();
                bodies[i].units = new Unit[180];
            }
        }
        reset();

        // In mode 3, addSprite creates no sprites. When only stageMode is 3, activeFont keeps its
        // previous value.
        if (gameMode != 3 && roundMoves != 3) {
            activeFont = loadPalettedSprite(74, loadCounter);
        }
    }


    /** Пересчёт уровней высоты поля (25%, 50%, 75%, 90%, низ и верх) */
    public static final void computeLevels() {
        // The shift binds after the subtraction. With thresholds[0] = 28, fieldSpan is 240 px, and
        // gridHeight lands at 28 + 60 = 88 px.
        scrollX = 268 - thresholds[0] << 16;
        zoneLimit1 = (thresholds[0] << 16) + (scrollX * 25) / 100;
        zoneLimit2 = (thresholds[0] << 16) + (scrollX * 50) / 100;
        zoneLimit3 = (thresholds[0] << 16) + (scrollX * 75) / 100;
        cursorY = (thresholds[0] << 16) + scrollX;
        // fieldSpan * 90 stays within int only while the span is below about 364 px.
        lateLimit = (thresholds[0] << 16) + (scrollX * 90) / 100;
        scrollY = thresholds[0] << 16;
    }


    /** Сброс всех групп с удалением их спрайтов */
    public static final void reset() {
        for (int i = 0; i < 5; i++) {
            resetGroup(i, true);
        }
        for (int i = 0; i < 3; i++) {
            subGroups[i] = null;
        }
        // resetGroup already subtracted each group's unitCount, so this only clears drift.
        activeCount = 0;
    }

    public static final int findFreeGroup() {
        for (int i = 0; i < 5; i++) {
            EffectSlot eg = bodies[i];
            if (eg.unitCount == 0) {
                return i;
            }
        }
        // addSprite ignores a negative index, so -1 leaves the groups unchanged.
        return -1;
    }


    /** Сброс значений группы
     * @param groupIndex индекс обрабатываемой группы
     * @param del если true, то спрайт группы удаляется
     */
    public static final void resetGroup(int groupIndex, boolean del) {
        EffectSlot g = bodies[groupIndex];
        // This must run before unitCount is zeroed below.
        activeCount -= g.unitCount;
        if (g.active) {
            groupsDone++;
            if (del) {
                hideSprite(g.sprite);
            } else {
                // With del false, the sprite plays animation 5 once instead of being released, and
                // it stays referenced in subGroups in mode 1.
                setAnim(g.sprite, 5, 1);
                if (gameMode == 1) {
                    subGroups[groupIndex] = g.sprite;
                }
            }
        }
        g.active = false;
        for (int i = 0; i < 180; i++) {
            g.units[i] = null;
        }
        g.unitCount = 0;
        g.prevUnitCount = 0;
        g.leader = null;
        g.lastCount = 0;
        g.pendingCount = 0;
        g.step = 0;
        g.lastStep = 0;
        g.anchorX = 0;
        g.posX = 0;
        g.velX = 0;
        g.velY = 0;
        g.sprite = null;
        g.frameIndex = 0;
        g.flagLeft = false;
        g.flagRight = false;
        g.bonusOffset = 0;

        g.minX = 0;
        g.maxX = 0;
        g.minY = 0;
        g.maxY = 0;

        g.drawX = 0;
        g.drawY = 0;
        g.drawW = 0;
        g.drawH = 0;
    }


    /** Обновление состояния всех групп за один кадр */
    public static final void advanceGroups() {
        for (int i = 0; i < 5; i++) {
            EffectSlot g = bodies[i];
            if (g.unitCount > 0) {
                Unit leader = g.leader;
                if (leader != null) {
                    // The drawing rectangle adds a 9 px margin on each side. For example, minX =
                    // -19 px and maxX = 19 px give drawW = 58 and drawX = leader - 28.
                    g.drawX = (leader.posX + g.minX >> 16) - 9;
                    g.drawY = (leader.posY + g.minY >> 16) - 9;
                    g.drawW = (g.maxX - g.minX >> 16) + 19 + 1;
                    g.drawH = (g.maxY - g.minY >> 16) + 19 + 1;

                    // Скорость роста и сдвиг вниз зависят от высоты нижнего края группы
                    int cy = g.maxY + g.leader.posY + 589824;
                    int ctrlSpeedX;
                    int dropDown;
                    if (cy < zoneLimit1) {
                        ctrlSpeedX = 327680;
                        dropDown = 1966080;
                    } else if (cy < zoneLimit2) {
                        ctrlSpeedX = 262144;
                        dropDown = 1310720;
                    } else if (cy < zoneLimit3) {
                        ctrlSpeedX = 196608;
                        dropDown = 983040;
                    } else {
                        ctrlSpeedX = 131072;
                        dropDown = 327680;
                    }
                    // Скорость уменьшения и сдвиг вверх зависят от высоты опорной единицы
                    int cyTop = g.leader.posY - 589824;
                    int ctrlSpeedY;
                    int riseUp;
                    if (cyTop < zoneLimit1) {
                        ctrlSpeedY = 131072;
                        riseUp = 327680;
                    } else if (cyTop < zoneLimit2) {
                        ctrlSpeedY = 131072;
                        riseUp = 983040;
                    } else if (cyTop < zoneLimit3) {
                        ctrlSpeedY = 196608;
                        riseUp = 1310720;
                    } else {
                        ctrlSpeedY = 262144;
                        riseUp = 1966080;
                    }
                    int sdif = g.unitCount - g.prevUnitCount;
                    if (sdif > 0) {
                        g.posX += sdif * ctrlSpeedX;
                    } else {
                        g.posX += (sdif * ctrlSpeedX) >> 1;
                    }
                    g.posX += sdif * ((sdif > 0) ? ctrlSpeedX : ctrlSpeedY);
                    // posX holds the target vertical position, and it is never allowed above the
                    // top line gridRow.
                    if (g.posX < scrollY) {
                        g.posX = scrollY;
                    }
                    // Скорости стремятся к целевой позиции с затуханием
                    int vx = (g.velX + (g.anchorX - leader.posX) * 5 / 100) * 80 / 100;
                    if (vx > 32768) {
                        vx = 32768;
                    } else if (vx < -32768) {
                        vx = -32768;
                    }
                    g.velX = vx;
                    int vy = (g.velY + (g.posX - leader.posY) * 5 / 100) * 90 / 100;
                    if (vy > 32768) {
                        vy = 32768;
                    } else if (vy < -32768) {
                        vy = -32768;
                    }
                    g.velY = vy;
                    // In modes 2 and 3 the leader stays still, but its sprite is still placed at
                    // its position.
                    if (gameMode != 2 && gameMode != 3) {
                        leader.posX += vx;
                        if (g.bonusOffset == 0) {
                            leader.posY += vy;
                        } else {
                            leader.posY += g.bonusOffset;
                        }
                    }
                    // Не даём группе выйти за горизонтальные границы поля
                    if (leader.posX + g.maxX > Unit.maxPos && g.anchorX > leader.posX) {
                        g.anchorX = Unit.maxPos - g.maxX;
                    }
                    if (leader.posX + g.minX < Unit.minPos && g.anchorX < leader.posX) {
                        g.anchorX = Unit.minPos - g.minX;
                    }
                    setPosition(g.sprite, leader.posX >> 16, leader.posY >> 16);
                    // Смена кадра спрайта по мере добавления единиц
                    short count = g.step;
                    if (g.bonusOffset == 0 && g.step != g.lastStep) {
                        int period = thresholds[1];
                        if (count % period == 0) {
                            g.flagLeft = true;
                        } else if (g.sprite != null) {
                            int frame = 0;
                            if ((count + 1) % period == 0) {
                                frame = 3;
                            } else if ((count + 2) % period == 0) {
                                frame = 2;
                            } else if ((count + 3) % period == 0) {
                                frame = 1;
                            }
                            g.frameIndex = frame;
                            if (g.sprite.frame != frame) {
                                g.sprite.mode = 1;
                            }
                            setAnimRange(g.sprite, frame, 2);
                        }
                    }
                    // flagLeft lowers the target by dropDown and flagRight raises it by riseUp.
                    // Both are cleared even when bonusOffset suppresses the move.
                    if (g.flagLeft) {
                        if (g.bonusOffset == 0) {
                            moveGroupBy(i, 0, dropDown);
                            setAnim(g.sprite, 4, 1);
                            g.frameIndex = 0;
                            setAnimRange(g.sprite, g.frameIndex, 2);
                        }
                        g.flagLeft = false;
                    }
                    if (g.flagRight) {
                        if (g.bonusOffset == 0) {
                            moveGroupBy(i, 0, -riseUp);
                            setAnim(g.sprite, 8, 1);
                            g.frameIndex = 0;
                            setAnimRange(g.sprite, g.frameIndex, 2);
                        }
                        g.flagRight = false;
                    }
                    // Once every unit in the group is busy, the whole group is released.
                    if (g.unitCount == g.lastCount) {
                        releaseGroup(i);
                    }
                }
                // These are refreshed even when there is no leader, so the next frame's difference
                // starts from the current count.
                g.prevUnitCount = g.unitCount;
                g.lastStep = g.step;
            }
        }
    }


    /** Добавляет единицу в группу соседа в заданном направлении от него */
    public static final void attachSprite(Unit u, Unit unit, int da) {
        // The new unit goes into the neighbour's group, one step away in direction da.
        final int lane = unit.lane + Unit.dirXOf(da);
        final int group = unit.group + Unit.dirYOf(da);
        addSprite(u, unit.cellIndex, lane, group);
    }


    /** Добавляет единицу в группу с заданной позицией
     * @param unit добавляемая единица
     * @param groupIndex индекс группы
     * @param lane позиция единицы в группе
     * @param group глубина единицы в группе
     */
    public static final void addSprite(Unit unit, int groupIndex, int lane, int group) {
        if (unit == null || groupIndex < 0) {
            return;
        }
        // activeCount goes up even if the group's sprite is not created.
        activeCount++;
        EffectSlot g = bodies[groupIndex];
        g.pendingCount++;
        g.step++;
        if (g.active == false) {
            g.active = true;
            if (gameMode != 3) {
                g.sprite = spawnSprite(activeFont, loadCounter, 0,
                        0, g.frameIndex, 2, 2, true, false, -1, -1, 0);
            }
        }
        // unitCount must be below 180 here.
        g.units[g.unitCount] = unit;
        g.unitCount++;
        if (unit.isBusy()) {
            g.lastCount++;
        }
        // Обновить границы группы
        if ((unit.flags & 0x8000) == 0 && (lane != 0 || group != 0)) {
            // Each lane is 19 px wide and each depth row shifts half a lane. For example, lane 0
            // group 1 gives 622592, which is 9.5 px. Because min and max start at 0, a single
            // offset can move only one of them.
            int dx = ((lane << 1) + group) * 1245184 / 2;
            int dy = -group * 19 * 56755;
            if (dx < g.minX) {
                g.minX = dx;
            } else if (dx > g.maxX) {
                g.maxX = dx;
            }
            if (dy < g.minY) {
                g.minY = dy;
            } else if (dy > g.maxY) {
                g.maxY = dy;
            }
        } else {
            // Опорная единица группы
            g.leader = unit;
            unit.flags |= 0x8000;
            g.anchorX = unit.posX;
            g.posX = unit.posY;
            g.minX = 0;
            g.maxX = 0;
            g.minY = 0;
            g.maxY = 0;
        }
        unit.cellIndex = (byte) groupIndex;
        // Позиция единицы в координатах группы
        unit.lane = (byte) lane;
        unit.group = (byte) group;
        // Связываем единицу с соседями
        final short count = g.unitCount;
        // This scans the 3x3 window of lane/group offsets. Offsets that dirIndex maps to -1, such
        // as the unit itself, create no link. Links are set in both directions.
        for (int i = 0; i < count; i++) {
            Unit other = g.units[i];
            int lane2 = other.lane - lane;
            int group2 = other.group - group;
            if (lane2 >= -1 && lane2 <= 1
                    && group2 >= -1 && group2 <= 1) {
                int da = Unit.dirIndex(lane2, group2);
                if (da != -1) {
                    unit.members[da] = other;
                    other.members[Unit.slotOf[da]] = unit;
                }
            }
        }
        unit.velX = 0;
        unit.velY = 0;
        unit.moveAlongPath();
    }


    /**
     * Сбрасывает единицы группы вниз и освобождает группу
     * @param groupIndex индекс группы
     */
    public static final void releaseGroup(int groupIndex) {
        EffectSlot g = bodies[groupIndex];
        Unit leader = g.leader;
        // With no leader, nothing happens, no score is added, and the group is not reset.
        if (leader == null) {
            return;
        }
        if (gameMode != 3) {
            addScore(200);
        }
        int dx = leader.posX;
        int dy = leader.posY;
        final short count = g.unitCount;
        for (int i = 0; i < count; i++) {
            Unit other = g.units[i];
            if (other != null) {
                other.cellIndex = -2;
                other.detach();
                // Each unit flies outward at one sixteenth of its offset from the leader. For
                // example, 19 px to the right gives 77824, about 1.2 px per frame. The leader
                // itself gets zero.
                other.velX = (other.posX - dx) >> 4;
                other.velY = (other.posY - dy) >> 4;
                other.flags |= 0x100000;
                int delay = randomInRange(2, 8);
                Unit.busyFlag = true;
                Unit.setTarget(other, delay, false);
            }
        }

        // The units are detached first, then the group is reset with its sprite kept for the end
        // animation.
        resetGroup(groupIndex, false);
        countDown(groupIndex);
    }


    /** Сброс всех групп */
    public static final void releaseAllGroups() {
        for (int i = 0; i < 5; i++) {
            releaseGroup(i);
        }
    }


    /** Удаляет единицу из группы и роняет её
     * @param unit удаляемая единица
     */
    public static final void removeSprite(Unit unit) {
        int groupIndex = unit.cellIndex;
        // A negative cellIndex, such as -2 for a dropped unit, means the unit is in no group.
        if (groupIndex < 0) {
            return;
        }
        EffectSlot g = bodies[groupIndex];
        if (unit.isBusy()) {
            g.lastCount--;
        }
        if ((unit.flags & 0x8000) == 0) {
            // Only this branch adjusts activeCount, because in the leader case resetGroup
            // subtracts the whole count.
            activeCount--;
            Unit leader = g.leader;
            int dx = (unit.posX - leader.posX) >> 4;
            int dy = (unit.posY - leader.posY) >> 4;
            unit.velX += dx;
            unit.velY += dy;
            unit.flags |= 0x100000;
            final short count = g.unitCount;
            for (int i = 0; i < count; i++) {
                if (g.units[i] == unit) {
                    // The last unit is swapped into the freed slot, so the order of units changes.
                    g.units[i] = g.units[count - 1];
                    g.units[count - 1] = null;
                    g.unitCount--;
                    break;
                }
            }
            // Пересчитать границы группы
            int minx = 0;
            int maxx = 0;
            int miny = 0;
            int maxy = 0;
            final short count2 = g.unitCount;
            for (int i = 0; i < count2; i++) {
                Unit other = g.units[i];
                int x = (other.lane << 1) + other.group;
                int y = -other.group;
                if (x < minx) {
                    minx = x;
                } else if (x > maxx) {
                    maxx = x;
                }
                if (y < miny) {
                    miny = y;
                } else if (y > maxy) {
                    maxy = y;
                }
            }
            g.minX = minx * 1245184 / 2;
            g.maxX = maxx * 1245184 / 2;
            g.minY = miny * 19 * 56755;
            g.maxY = maxy * 19 * 56755;
        } else {
            // Losing the leader drops the whole group.
            releaseGroup(groupIndex);
        }
        unit.cellIndex = -2;
        unit.detach();
        // Роняем единицу вниз
        int delay = randomInRange(2, 8);
        Unit.busyFlag = true;
        Unit.setTarget(unit, delay, false);
    }


    /** Удаляет из группы единицы, не связанные с опорной
     * @param groupIndex индекс группы
     */
    public static final void clearGroup(int groupIndex) {
        EffectSlot g = bodies[groupIndex];
        Unit.clearFlags();
        Unit anchor = g.leader;
        if (anchor != null) {
            markSpriteGroup(anchor, 0);
            // i is not advanced after a removal because removeSprite moves the last unit into slot
            // i. The leader carries 0x10000 from the walk, so it is never removed.
            for (int i = 0; i < g.unitCount; ) {
                Unit other = g.units[i];
                if (other.cellIndex != groupIndex || (other.flags & 0x10000) != 0) {
                    i++;
                } else {
                    // A unit with negative actionDelay adds 200 score and one bonus when it is cut
                    // off.
                    if (other.actionDelay < 0) {
                        addScore(200);
                        bonus++;
                    }
                    removeSprite(other);
                }
            }
        }
    }


    /** Подсчет числа непустых групп
     * @return число непустых групп
     */
    public static final int countActiveGroups() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (bodies[i].unitCount > 0) {
                count++;
            }
        }
        return count;
    }


    /** Сдвиг целевой позиции и скорости группы
     * @param groupIndex индекс группы
     * @param turn горизонтальный сдвиг цели
     * @param speed вертикальный сдвиг цели
     * @param amp добавка к горизонтальной скорости
     * @param dv добавка к вертикальной скорости
     */
    public static final void moveGroup(int groupIndex, int turn, int speed, int amp, int dv) {
        if (gameMode == 2 || gameMode == 3) {
            return;
        }
        // The direction flags are set even in modes 1 and 5, where only vertical movement applies.
        movingLeft = turn < 0;
        movingRight = turn > 0;
        EffectSlot g = bodies[groupIndex];
        // posX is the target vertical position, so speed moves the target down and negative values
        // move it up.
        g.posX += speed;
        g.velY += dv;

        if (gameMode != 1 && gameMode != 5) {
            g.anchorX += turn;
            g.velX += amp;

            if (turn > 0) {
                setAnim(g.sprite, 6, 1);
                setAnimRange(g.sprite, g.frameIndex, 2);
            } else if (turn < 0) {
                setAnim(g.sprite, 7, 1);
                setAnimRange(g.sprite, g.frameIndex, 2);
            }
        }
    }


    /** Сдвиг целевой позиции группы
     * @param groupIndex индекс группы
     * @param turn горизонтальный сдвиг цели
     * @param amp вертикальный сдвиг цели
     */
    public static final void moveGroupBy(int groupIndex, int turn, int amp) {
        moveGroup(groupIndex, turn, amp, 0, 0);
    }


    /** Рекурсивно помечает связанные единицы
     * @param unit единица, с которой начинается обход
     * @param mode 0 - все связанные единицы; 1 - связанные единицы того же вида
     * @param depth глубина текущего уровня обхода
     * @return число помеченных единиц
     */
    public static final int assignSpriteGroup(Unit unit, int mode, int depth) {
        // 0x10000 marks a unit as visited. Units with 0x10000 or 0x20000 are never entered. The
        // recursion can go as deep as the group's size.
        unit.flags |= 0x10000;
        unit.weight = depth;
        // orderId is the order of the visit, and depth is the depth along this walk, which need
        // not be the shortest distance.
        unit.order = idleTicks;
        idleTicks++;
        int count = 1;
        for (int da = 0; da < 6; da++) {
            Unit other = unit.members[da];
            if (other != null && (other.flags & 0x30000) == 0) {
                switch (mode) {
                    case 0:
                        if ((other.flags & 0x20000) == 0) {
                            count += assignSpriteGroup(other, 0, depth + 1);
                        }
                        break;
                    case 1:
                        // In mode 1, both units must be of the same kind, and neither may be able
                        // to use an ability toward the other.
                        if (other.kind == unit.kind
                                && !other.canUseAbility((int) Unit.slotOf[da])
                                && !unit.canUseAbility(da)) {
                            count += assignSpriteGroup(other, 1, depth + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return count;
    }


    /** Помечает единицы, связанные с заданной, начиная счёт обхода заново
     * @param unit единица, с которой начинается обход
     * @param mode 0 - все связанные единицы; 1 - связанные единицы того же вида
     * @return число помеченных единиц
     */
    public static final int markSpriteGroup(Unit unit, int mode) {
        // Only the numbering is restarted here. Marks from earlier walks are not cleared, so units
        // already marked are neither entered nor counted.
        idleTicks = 0;
        return assignSpriteGroup(unit, mode, 0);
    }


    /** Передаёт прямоугольники всех непустых групп в drawBox */
    public static final void updateFlagsAll() {
        for (int i = 0; i < 5; i++) {
            EffectSlot g = bodies[i];
            if (g.unitCount > 0) {
                // These rectangles are the ones advanceGroups computed this frame.
                drawBox(g.drawX, g.drawY, g.drawW, g.drawH);
            }
        }
    }


    /**
     * Pushes apart groups of units that touch. Returns false at once when fewer than two groups
     * are active.
     */
    public static final boolean checkCollisions() {
        if (countActiveGroups() < 2) {
            return false;
        }
        // The contact matrix must be cleared first because every pass below only ORs bits into it.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                cells[row][col] = 0;
            }
        }
        int bodyIdxA = 5;
        // 589824 is 9 << 16. Each group's bounding box is widened by this margin on every side
        // before testing.
        int margin = 589824;
        int contacts = 0;
        // The outer index runs from 4 down to 1 and the inner index below it, so each unordered
        // pair of the five groups is tested once. Pair results go in cells[A][B] and cells[B][A],
        // and the diagonal cell collects every contact bit the group took part in.
        while (--bodyIdxA > 0) {
            EffectSlot body = bodies[bodyIdxA];
            if (body.unitCount > 0) {
                Unit anchor = body.leader;
                int bodyIdxB = bodyIdxA;
                int x1 = body.minX + anchor.posX - margin;
                int x2 = body.maxX + anchor.posX + margin;
                int y1 = body.minY + anchor.posY - margin;
                int y2 = body.maxY + anchor.posY + margin;
                while (--bodyIdxB >= 0) {
                    EffectSlot body2 = bodies[bodyIdxB];
                    if (body2.unitCount > 0 && cells[bodyIdxA][bodyIdxB] == 0) {
                        Unit anchor2 = body2.leader;
                        int otherX1 = body2.minX + anchor2.posX - margin;
                        int otherX2 = body2.maxX + anchor2.posX + margin;
                        int otherY1 = body2.minY + anchor2.posY - margin;
                        int otherY2 = body2.maxY + anchor2.posY + margin;
                        // bit 1: the two groups' boxes overlap
                        if (overlaps(x1, x2, y1, y2, otherX1, otherX2, otherY1, otherY2)) {
                            cells[bodyIdxA][bodyIdxB] |= 1;
                            cells[bodyIdxA][bodyIdxA] |= 1;
                            cells[bodyIdxB][bodyIdxA] |= 1;
                            cells[bodyIdxB][bodyIdxB] |= 1;
                            contacts++;
                        }
                        // bit 4 / bit 2: the area above one anchor touches the other group
                        if (overlaps(anchor.posX - 786432, anchor.posX + 786432, anchor.posY - 2621440, anchor.posY, otherX1, otherX2, otherY1, otherY2)) {
                            cells[bodyIdxA][bodyIdxB] |= 4;
                            cells[bodyIdxA][bodyIdxA] |= 4;
                            cells[bodyIdxB][bodyIdxA] |= 2;
                            cells[bodyIdxB][bodyIdxB] |= 2;
                            contacts++;
                        }
                        if (overlaps(anchor2.posX - 786432, anchor2.posX + 786432, anchor2.posY - 2621440, anchor2.posY, x1, x2, y1, y2)) {
                            cells[bodyIdxA][bodyIdxB] |= 2;
                            cells[bodyIdxA][bodyIdxA] |= 2;
                            cells[bodyIdxB][bodyIdxA] |= 4;
                            cells[bodyIdxB][bodyIdxB] |= 4;
                            contacts++;
                        }
                    }
                }
            }
        }
        // With no box or zone contact no unit can touch, so the per-unit pass is skipped.
        if (contacts <= 0) {
            return false;
        }
        int boxMatrix = 5;
        int hits = 0;
        while (--boxMatrix > 0) {
            EffectSlot body = bodies[boxMatrix];
            // Only groups whose diagonal cell shows some contact are scanned.
            if (body.unitCount > 0 && cells[boxMatrix][boxMatrix] != 0) {
                Unit anchor = body.leader;
                // This is the same zone as the first pass, grown by the 9 << 16 margin: x within
                // the anchor ±21 << 16, y from 49 << 16 above the anchor down to the anchor.
                int dx1 = anchor.posX - 786432 - 589824;
                int dy1 = anchor.posY - 2621440 - 589824;
                int dx2 = anchor.posX + 786432 + 589824;
                int dy2 = anchor.posY;
                int bodyIdxB = boxMatrix;
                while (--bodyIdxB >= 0) {
                    EffectSlot body2 = bodies[bodyIdxB];
                    byte cell = cells[boxMatrix][bodyIdxB];
                    byte mirrorCell = cells[bodyIdxB][boxMatrix];
                    if (body2.unitCount > 0 && cell != 0) {
                        // Bit 4 in cell means this group's anchor zone reached the other group.
                        // Bit 4 in the mirror cell means the other anchor's zone reached this
                        // group. Bit 1 means the boxes overlap.
                        int checkOwnAnchor = (cell & 4) > 0 ? 1 : 0;
                        int checkOtherAnchor = (mirrorCell & 4) > 0 ? 1 : 0;
                        int checkUnits = (cell & 1) > 0 ? 1 : 0;
                        int hit = 0;
                        Unit[] units = body.units;
                        Unit[] units2 = body2.units;
                        Unit anchor2 = body2.leader;
                        int x1 = anchor2.posX - 786432 - 589824;
                        int y1 = anchor2.posY - 2621440 - 589824;
                        int x2 = anchor2.posX + 786432 + 589824;
                        int y2 = anchor2.posY;
                        // hit ends both loops after the first contact, so each pair is pushed
                        // apart at most once per call even when many units touch.
                        for (int unitIdx = body.unitCount - 1; unitIdx >= 0 && hit == 0; unitIdx--) {
                            Unit unit = units[unitIdx];
                            if (checkOtherAnchor != 0 && unit.posX >= x1 && unit.posX <= x2 && unit.posY >= y1 && unit.posY <= y2) {
                                // 0x400000 is ORed into every unit that took part in a contact.
                                // Nothing here clears it.
                                unit.flags |= 0x400000;
                                hits++;
                                hit = 1;
                                swapPair(boxMatrix, bodyIdxB, anchor2.posX - unit.posX, anchor2.posY - unit.posY);
                            }
                            for (int unitIdx2 = body2.unitCount - 1; unitIdx2 >= 0 && hit == 0; unitIdx2--) {
                                Unit unit2 = units2[unitIdx2];
                                if (checkOwnAnchor != 0 && unit2.posX >= dx1 && unit2.posX <= dx2 && unit2.posY >= dy1 && unit2.posY <= dy2) {
                                    unit2.flags |= 0x400000;
                                    hits++;
                                    hit = 1;
                                    swapPair(boxMatrix, bodyIdxB, unit2.posX - anchor.posX, unit2.posY - anchor.posY);
                                }
                                // Units count as touching when their distance is under 1638400 (25
                                // << 16) and each lies inside a square of ±1310720 (20 << 16)
                                // around the other.
                                if (checkUnits != 0 && Unit.distanceBetween(unit, unit2) < 1638400 && unit2.posX >= unit.posX - 1310720
                                        && unit2.posX <= unit.posX + 1310720 && unit2.posY >= unit.posY - 1310720
                                        && unit2.posY <= unit.posY + 1310720) {
                                    unit.flags |= 0x400000;
                                    unit2.flags |= 0x400000;
                                    hits++;
                                    hit = 1;
                                    swapPair(boxMatrix, bodyIdxB, unit2.posX - unit.posX, unit2.posY - unit.posY);
                                }
                            }
                        }
                    }
                }
            }
        }
        return hits > 0;
    }

    public static final boolean overlaps(int left1, int right1, int top1, int bottom1, int left2, int right2,
                                         int top2, int bottom2) {
        return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2;
    }

    public static final void swapPair(int bodyIdxA, int bodyIdxB, int dx, int dy) {
        // Both groups stop and move by 2 * (cos, sin) of the contact direction: the first group
        // against (dx, dy), the second along it. Callers therefore pass dx, dy pointing from the
        // first group toward the second.
        int angle = atan2(dy, dx);
        int sinValue = sin(angle);
        int deltaX = cos(angle) << 1;
        int deltaY = sinValue << 1;
        EffectSlot body = bodies[bodyIdxA];
        body.leader.velX = 0;
        body.leader.velY = 0;
        moveGroupBy(bodyIdxA, body.leader.posX - body.anchorX - deltaX, body.leader.posY - body.posX - deltaY);
        EffectSlot body2 = bodies[bodyIdxB];
        body2.leader.velX = 0;
        body2.leader.velY = 0;
        moveGroupBy(bodyIdxB, body2.leader.posX - body2.anchorX + deltaX, body2.leader.posY - body2.posX + deltaY);
    }

    public static final boolean findNearest(int x, int y) {
        for (int i = 0; i < 5; ++i) {
            EffectSlot body = bodies[i];
            if (body.unitCount > 0) {
                Unit anchor = body.leader;
                // The probe point is 2621440 (40 << 16) above each anchor. The first group in
                // index order within Manhattan distance 1310720 (20 << 16) wins, and its index
                // goes to chainCount.
                if (Unit.manhattan(x, y, anchor.posX, anchor.posY - 2621440) < 1310720) {
                    hitCellIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    public static final void resetQueue() {
        scrollY = 0;
        // With clearCount at -1, the next updateFlags treats every bit as previously set. It then
        // reports no rising edges and a falling edge for every condition that is false.
        clearCount = -1;
        levelTimer = 0;
        scrollX = 0;

        for (int i = 0; i < 50; ++i) {
            // pendingOrder starts as the identity mapping, and removeAt permutes it later.
            pendingOrder[i] = i;
        }

    }

    public static final void loadState(DataInputStream in) {
        // Loading replaces the queue rather than appending to it.
        comboBonus = 0;

        try {
            // Each record is seven ints: flags, repeat, on mask, off mask, rise mask, fall mask,
            // type. At most 50 records are read, and each is enqueued repeat times. enqueue drops
            // entries once 50 are held.
            int count = in.readInt();
            if (count >= 50) {
                count = 50;
            }

            while (true) {
                int remaining = count;
                --count;
                if (remaining <= 0) {
                    break;
                }

                int flags = in.readInt();
                int repeat = in.readInt();
                int onMask = in.readInt();
                int offMask = in.readInt();
                int hitOnMask = in.readInt();
                int inputOnMask = in.readInt();
                int type = in.readInt();

                while (true) {
                    int left = repeat;
                    --repeat;
                    if (left <= 0) {
                        break;
                    }

                    enqueue(type, flags, onMask, offMask, hitOnMask, inputOnMask);
                }
            }
        } catch (Exception ex) {
        }

        updateFlags();
    }

    public static final void processQueue() {
        levelTimer = 0;
        scrollX = 0;
        updateFlags();
        int count = comboBonus;

        int i = 0;
        while (i < comboBonus) {
            int slot = pendingOrder[i];
            int mode = hitTimers[slot];
            int onMask = pendingOn[slot];
            int offMask = pendingOff[slot];
            int hitOnMask = pendingHitOn[slot];
            int inputOnMask = pendingInputOn[slot];
            // An entry fires when all its on bits are set and all its off bits are clear. All its
            // rise bits must also have turned on, and all its fall bits turned off, since the edge
            // sets were last cleared.
            if ((clearCount & onMask) == onMask && (~clearCount & offMask) == offMask && (levelTimer & hitOnMask) == hitOnMask && (scrollX & inputOnMask) == inputOnMask) {
                queueEvent(pendingTypes[slot]);
                // bit 1 marks a one-shot entry
                if ((mode & 1) != 0) {
                    // removeAt swaps the last active entry into position i, so i is not advanced
                    // and the swapped-in entry is tested next.
                    removeAt(i);
                } else {
                    ++i;
                }

                // Flags are recomputed after each fired event so later entries see its effects.
                // Edges keep accumulating in levelTimer and scrollX for the rest of this pass.
                updateFlags();
                continue;
            }
            ++i;
        }

    }

    public static final void enqueue(int type, int hitTimerFlags, int triggerOnMask, int triggerOffMask, int eventHitOnMask, int eventInputOnMask) {
        // Once 50 entries are held, new ones are dropped.
        if (comboBonus >= 50) {
            return;
        }
        pendingTypes[comboBonus] = type;
        hitTimers[comboBonus] = hitTimerFlags;
        pendingOn[comboBonus] = triggerOnMask;
        pendingOff[comboBonus] = triggerOffMask;
        pendingHitOn[comboBonus] = eventHitOnMask;
        pendingInputOn[comboBonus] = eventInputOnMask;
        ++comboBonus;
    }


    /**
     * Removal swaps with the last active slot in pendingOrder, so queue order is not kept. An
     * index at or past the count is ignored.
     */
    public static final void removeAt(int activeIndex) {
        if (activeIndex >= comboBonus) {
            return;
        }
        --comboBonus;
        int tmp = pendingOrder[comboBonus];
        pendingOrder[comboBonus] = pendingOrder[activeIndex];
        pendingOrder[activeIndex] = tmp;
    }

    public static final void updateFlags() {
        scrollY = clearCount;
        clearCount = 0;
        int step = score;
        int currentTime = 1000 * step / 13;
        if (step == 1) {
            clearCount |= 1;
        }

        if (hasBlockSprite()) {
            clearCount |= 2;
        }

        if (isPanelActive()) {
            clearCount |= 4;
        }

        if (Unit.frozen) {
            clearCount |= 8;
        }

        int bits = 0;
        // value % divisor needs thresholds[1] to be nonzero whenever the target group's value is
        // positive. thresholds[6] and thresholds[7] are guarded by > 0 below for the same reason.
        int divisor = thresholds[1];
        if (Unit.foundTarget != null && Unit.foundTarget.cellIndex >= 0) {
            short value = bodies[Unit.foundTarget.cellIndex].step;
            if (value > 0 && value % divisor == 0) {
                clearCount |= 16;
            }
        }

        if (Unit.fleeFlag) {
            clearCount |= 32;
        }

        if (Unit.killCount == 1) {
            clearCount |= 64;
        }

        if (aimFrames > thresholds[2]) {
            clearCount |= 128;
        }

        if (aimFrames > thresholds[3]) {
            clearCount |= 256;
        }

        if (thresholds[6] > 0) {
            if (roundTicks > thresholds[6]) {
                clearCount |= 512;
            }

            if (roundTicks > 0 && roundTicks % thresholds[6] == 0) {
                clearCount |= 1024;
            }
        }

        if (thresholds[7] > 0) {
            if (menuCount > thresholds[7]) {
                clearCount |= 2048;
            }

            if (menuCount > 0 && menuCount % thresholds[7] == 0) {
                clearCount |= 4096;
            }
        }

        // collect the bits that were just set and just cleared
        levelTimer |= (scrollY ^ clearCount) & clearCount;
        // Example: prev 0b0110 and now 0b0011 give rise 0b0001 in levelTimer and fall 0b0100 in
        // scrollX. Both only accumulate until processQueue clears them.
        scrollX |= (scrollY ^ clearCount) & scrollY;
    }

    public static final void initMenu() {
        fadeLevel = 120;
        // 14352384 is 219 << 16, the aim limit on either side. The frame formula in updateGame
        // divides by the same 219.
        speedLevel = 14352384;
        aimSheet = getSpriteDefault(68);
        // The launcher sheet is treated as 51 frames: 0 to 25 for angles at or left of zero, 26 to
        // 50 for the right.
        dropCount = 17 * 3;
        initSprites();
    }


    /**
     * Needs aimSheet and blockSprite from initMenu, which are used here and in initBlocks.
     */
    public static final void initLayout() {
        boardY = 320;
        deadLineY = boardY - 52;
        aimAngle3 = 0;
        prevAimAngle = 0;
        speedTimer = 0;
        shotSpeed = 25;
        bonusValue = 0;
        BitmapFont ballSheet = getSpriteDefault(69);
        nextBallSprite = spawnSpriteAt(ballSheet, 0, 0, 0, 0, 2, 2, true);
        setActive(nextBallSprite, true);
        ballSprite = spawnSpriteAt(ballSheet, 0, 0, 0, 0, 2, 2, true);
        setActive(ballSprite, true);
        launcherSprite = spawnSpriteAt(aimSheet, 0, fadeLevel, boardY - 26, 0, 2, 2, true);
        freezeSprite(launcherSprite);
        animStep = -1;
        // nextBall is picked here so drawHeader can promote it to current and pick another. The
        // ball sprites must exist first, since drawHeader sets their frames.
        nextBall = pickRandom();
        drawHeader();
        aimFrames = 0;
        timerA = 0;
        initBlocks();
    }

    public static final void updateGame() {
        deadLineY = boardY - 52;
        prevAimAngle = aimAngle3;
        int freeMode = difficulty == 4 ? 0 : 1;

        if (isKeyReleased(2064)) {
            // Pressing the opposite way first drops the speed to zero for one frame. Holding adds
            // 294912 a frame, up to 9830400 (150 << 16). Releasing both keys stops at once.
            if (speedTimer < 0) {
                speedTimer = 0;
            } else {
                speedTimer += 4 * 73728;
                if (speedTimer > 640 * 15360) {
                    speedTimer = 640 * 15360;
                }
            }
        } else if (isKeyReleased(8256)) {
            if (speedTimer > 0) {
                speedTimer = 0;
            } else {
                speedTimer -= 4 * 73728;
                if (speedTimer < -640 * 15360) {
                    speedTimer = -640 * 15360;
                }
            }
        } else {
            speedTimer = 0;
        }

        aimAngle3 += speedTimer;
        if (aimAngle3 > speedLevel) {
            aimAngle3 = speedLevel;
        }

        if (aimAngle3 < -speedLevel) {
            aimAngle3 = -speedLevel;
        }

        if (prevAimAngle != aimAngle3) {
            int baseFrame = 0;
            int frame;
            // left angles use the first half of the frames, right angles start at frame 26
            if (aimAngle3 <= 0) {
                // Example with dropCount 51: aimAngle -(219 << 16) gives frame 25, while +(219 <<
                // 16) gives 26 + 25 = 51, clamped to 50.
                frame = -aimAngle3 * (dropCount >> 1) / 219 >> 16;
            } else {
                frame = 26 + (aimAngle3 * (dropCount >> 1) / 219 >> 16);
                if (frame >= dropCount) {
                    frame = dropCount - 1;
                }
            }

            setFrameIndex(launcherSprite, 0, frame);
        }

        // Event 40 saves the current step unless it is already paused in step 5. Events 41 and 39
        // restore it.
        if (consumeEvent(40)) {
            if (animStep != 5) {
                currentStep = animStep;
            }

            animStep = 5;
        } else if (consumeEvent(38)) {
            isAiming = true;
        } else if (consumeEvent(39)) {
            isAiming = false;
            if (animStep == 5) {
                animStep = currentStep;
            }
        }

        if (animStep != 5) {
            int eventIndex = findEvent(objectTable, objectTable.length);
            if (eventIndex >= 0) {
                fireLeft(objectFlags[eventIndex]);
            }

            if (shiftFrames > 0) {
                // progress is shiftFrames / 4 in 16.16 form, from 1.0 down to 0.25. Over four
                // frames the ball slides from boardX + 30 toward boardX while the next ball rises
                // from boardY + 8 to boardY + 3.
                int progress = (shiftFrames << 16) / 4;
                int ballX = fadeLevel + (30 * progress >> 16);
                int ballY = boardY + (2 * progress >> 16) - (sin(progress * 512 >> 16) * 20 >> 16);
                setPosition(ballSprite, ballX, ballY - 26);
                int nextX = fadeLevel + 30;
                int nextY = boardY + 2 + 6 * shiftFrames / 4;
                setPosition(nextBallSprite, nextX, nextY - 26);
                --shiftFrames;
                // In difficulty 3 the visible count grows by gapRows each time a ball finishes
                // sliding in, capped at 11.
                if (difficulty == 3 && shiftFrames == 0 && comboTimer < 11) {
                    comboTimer += hitCounter;
                    if (comboTimer > 11) {
                        comboTimer = 11;
                    }
                }
            } else {
                setPosition(ballSprite, fadeLevel, boardY - 26);
                setPosition(nextBallSprite, fadeLevel + 30, boardY + 2 - 26);
            }

            setPosition(launcherSprite, fadeLevel, boardY - 26);
            // timerB only counts down outside step 5, so a held pause delays the bonus display.
            if (--timerB == 0) {
                setFrame(bonusSprite, coverX, 2, true, -1, -1, 0);
            }
        }

        switch (animStep) {
            case 0:
                {
                    setActive(ballSprite, true);
                    setActive(nextBallSprite, true);
                    int bonusShown = timerB > 0 ? 1 : 0;
                    hasLoaded = bonusShown == 0;
                    if (bonusShown == 0 && !isAiming && (isKeyPressed(262176) || consumeEvent(37))) {
                        // This break leaves the switch. In difficulty 4 firing is refused while
                        // units still move, while alerts exist, or while stageState is 2.
                        if (freeMode == 0 && Unit.anyMoving() || difficulty == 4 && (Unit.hasAlerts() || cursorY == 2)) {
                            break;
                        }
                        // timerA counts shots fired within 8 frames of the previous one. Once it
                        // reaches 2, step 1 starts a 3000 ms bonus countdown, and firing waits for
                        // it.
                        if (aimFrames < 8) {
                            ++timerA;
                        } else {
                            timerA = 0;
                        }

                        playShotAnimations();
                        aimFrames = 0;
                        animStep = 1;
                        timerF = 8;
                        break;
                    }
                    // Both replacements may start in the same frame. swapCurrent and swapNext are
                    // set first, so the ball that keeps its colour is restored unchanged in step
                    // 4.
                    if (gameMode != 2 && difficulty != 4 && gameMode != 4) {
                        int kindMask = Unit.getKindMask();
                        if (kindMask > 0) {
                            frameTick = currentBall;
                            swapNext = nextBall;
                            // replace balls whose colour is no longer on the board
                            if (currentBall < 8 && (1 << currentBall & kindMask) == 0) {
                                fireLeft(pickRandom());
                            }

                            if (nextBall < 8 && (1 << nextBall & kindMask) == 0) {
                                fireRight(pickRandom());
                            }
                        }
                    }
                    break;
                }
            case 1:
                {
                    hasLoaded = false;
                    // Waits for event 25 or for the 8 frames set in timerF to run out.
                    if (!consumeEvent(25) && timerF >= 0) {
                        break;
                    }
                    ++bonusValue;
                    // With no free unit no shot is launched, yet attempts still counts and the
                    // sequence still moves on.
                    Unit shot = Unit.allocUnit();
                    if (shot != null) {
                        int startY;
                        if (cursorX > 0) {
                            startY = launchY;
                        } else {
                            startY = boardY;
                        }

                        shot.setPosition(fadeLevel, startY - 26);
                        shot.velX = sin((aimAngle3 >> 16) + 512);
                        shot.velY = cos((aimAngle3 >> 16) + 512);
                        shot.velX *= shotSpeed;
                        shot.velY *= shotSpeed;
                        shot.kind = currentBall;
                    }

                    animStep = 2;
                    if (timerA >= 2) {
                        timerA = 0;
                        timerB = scaleTime(3000);
                    }
                    break;
                }
            case 2:
                hasLoaded = false;
                drawHeader();
                animStep = 3;
                break;
            case 3:
                hasLoaded = false;
                // In difficulty 4 the next shot waits until the slide-in finishes.
                if (freeMode == 0 && shiftFrames > 0) {
                    break;
                }

                animStep = 0;
                break;
            case 4:
                hasLoaded = false;
                // The swap is applied on event 48 or once the 16-frame timeout has passed. The
                // step returns to 0 on event 49 or the same timeout.
                if (consumeEvent(48) || timerF < 0) {
                    currentBall = frameTick;
                    setAnim(ballSprite, currentBall, 2);
                    nextBall = swapNext;
                    setAnim(nextBallSprite, nextBall, 2);
                }

                if (!consumeEvent(49) && timerF >= 0) {
                    break;
                }

                animStep = 0;
                break;
            case 5:
                hasLoaded = false;
                if (consumeEvent(41)) {
                    animStep = currentStep;
                }
                break;
            case 6:
                hasLoaded = false;
                break;
            default:
                break;
        }

        if (!gameOver) {
            ++aimFrames;
        }

        --timerF;
        updateAimGuide();
    }

    public static final void drawCornerIcons() {
        drawScore();
    }

    public static final void drawFooter() {
        drawScore();
    }

    public static final int randomShot() {
        int mask = Unit.getKindMask();
        // With no kinds on the board, any of the eight kinds may come.
        return mask > 0 ? nthSetBit(mask, nextRandom(bitCount(mask)) + 1) : nextRandom(8);
    }

    public static final int pickRandom() {
        // In difficulty 3 the allowed kinds are the low shotTable[levelIndex] bits. An empty mask
        // or gameMode 4 allows all eight.
        int mask = difficulty == 3 ? (1 << iconBytes[levelIndex]) - 1 : Unit.getKindMask();
        if (mask == 0 || gameMode == 4) {
            mask = 255;
        }

        int kind;
        // armor acts as a percent chance of the weighted branch. It is reset to brickCount after a
        // weighted pick, and grows by hitCount2 after each pick made while no queued sequence is
        // pending.
        if (nextBonus != 0 || armor <= nextRandom(100)) {
            int count = 0;
            do {
                if (nextBonus > 0) {
                    // The queued sequence in pendingBits is used from its end backward, and startX
                    // counts the remaining refills.
                    kind = pendingBits[--nextBonus];
                    // refill the queued sequence; -1 repeats forever
                    if (nextBonus == 0 && (startX == -1 || startX-- > 0)) {
                        nextBonus = bonusTotal;
                    }
                } else {
                    kind = nextRandom(8);
                }
                ++count;
            } while (kind < 8 && (1 << kind & mask) == 0 && count < 20);
        } else {
            if (difficulty == 3) {
                int shot = shotOrder[levelIndex];
                int idx = nthSetBit(shot, nextRandom(bitCount(shot)) + 1);
                kind = shortTable[idx];
            } else {
                int total = 0;
                for (int idx = 0; idx < 21; ++idx) {
                    total += keyBuffer2[idx];
                }

                // With all weights zero, the pick falls back to a kind present on the board.
                if (total > 0) {
                    // weighted pick over keyBuffer2
                    int roll = nextRandom(total);
                    int sum = 0;
                    int idx = 0;
                    do {
                        sum += keyBuffer2[idx];
                        ++idx;
                    } while (roll > sum && idx <= 21);
                    kind = shortTable[idx - 1];
                } else {
                    kind = randomShot();
                }
            }

            armor = tableX;
        }

        if (nextBonus == 0) {
            armor += tutorialStep;
        }

        return kind;
    }

    public static final void drawHeader() {
        animStep = 3;
        currentStep = 3;
        // The old next ball becomes current, so every call draws exactly one new random kind.
        currentBall = nextBall;
        nextBall = pickRandom();
        setAnim(ballSprite, currentBall, 2);
        setActive(ballSprite, true);
        setPosition(ballSprite, fadeLevel + 30, boardY + 2 - 26);
        setAnim(nextBallSprite, nextBall, 2);
        setActive(nextBallSprite, true);
        // The next-ball sprite is parked off screen at y -100 until the slide in updateGame places
        // it. shiftFrames starts that four-frame slide.
        setPosition(nextBallSprite, 0, -100);
        shiftFrames = 4;
    }

    public static final void fireLeft(int kind) {
        frameTick = kind;
        setRate(spawnSprite(Unit.effectSprites, 0, fadeLevel, boardY - 26, 0, 1, 1, true, false, -1, -1, 49), 48);
        animStep = 4;
        timerF = 16;
    }

    public static final void fireRight(int kind) {
        swapNext = kind;
        setRate(spawnSprite(Unit.effectSprites, 0, fadeLevel + 30, boardY + 2 - 26, 0, 1, 1, true, false, -1, -1, 49), 48);
        animStep = 4;
        timerF = 16;
    }

    public static final void removeSprites() {
        if (ballSprite != null) {
            short spriteX = ballSprite.x;
            short spriteY = ballSprite.y;
            hideSprite(ballSprite);
            spawnSprite(Unit.actionSprite, 0, spriteX, spriteY - 26, 3, 0, 1, true, true, -1, -1, 0);
        }

        if (nextBallSprite != null) {
            short spriteX = nextBallSprite.x;
            short spriteY = nextBallSprite.y;
            hideSprite(nextBallSprite);
            spawnSprite(Unit.actionSprite, 0, spriteX, spriteY - 26, 3, 0, 1, true, true, -1, -1, 0);
        }

        hideSprite(launcherSprite);
        // Step 6 does nothing in updateGame, so the launcher stays idle after this.
        animStep = 6;
    }

    public static final void initSprites() {
        if (blockSprite == null) {
            blockSprite = getSpriteNoExtra(67, false);

            // Frames 0 to 8 are cached first because pixelData is released right after. The null
            // check keeps this to a single run.
            for (int frame = 0; frame < 9; ++frame) {
                blockSprite.cacheGlyphs(frame, 0, -1, -1);
            }

            blockSprite.pixelData = null;
        }
    }

    public static final void initBlocks() {
        boolean visible = false;

        for (int i = 0; i < 10; ++i) {
            blocks[i] = spawnSprite(blockSprite, 0, 0, 0, 1, 1, 2, true, visible, -1, -1, 0);
            setActive(blocks[i], false);

            // Block i is advanced 10 - i times, so block 0 starts 10 updates in and block 9 one,
            // staggering the ten blocks.
            for (int steps = 10 - i; steps-- > 0; animateSprite(blocks[i])) {
            }
        }

        shakeOffset = 0;
        hasLoaded = false;
    }


	/**
	 * Draws up to 10 guide markers along the aim line, stepping 15 pixels each, and stops at the
	 * first point that is blocked or past the mode's marker count. Every later marker is hidden,
	 * so no marker is left over from the last frame.
	 */
	public static final void updateAimGuide() {
		if (consumeEvent(42)) {
			guideMode = 0;
			needsRedraw = true;
		}
		if (consumeEvent(43)) {
			guideMode = 1;
			needsRedraw = true;
		}
		aimAngle = (cooldown >> 16) + 512;
		if (markerType != nextBallType) {
			markerType = nextBallType < 8 ? nextBallType : 8;
		}
		int sin = sin(aimAngle);
		int cos = cos(aimAngle);
		int offset = guideMode == 1 ? 30 : 30;
		int step = guideMode == 1 ? 15 : 15;
		int maxMarkers = guideMode == 1 ? 10 : 5;
		int phases = guideMode == 1 ? 5 : 5;
		// Shift makes the markers march outward over 5 ticks. For example, tick 7 gives 15 * (7 %
		// 5) / 5 = 6 pixels.
		int shift = (step * (guideAnimTick % phases)) / phases;
		guideAnimTick++;
		int baseY;
		if (shiftTicks > 0) {
			baseY = animStep;
		} else {
			baseY = bonusValue;
		}
		// positions are 16.16 fixed point
		int x = (bonusTarget << 16) + (offset + shift) * sin;
		// The guide starts 26 pixels above the base Y. The alternate Y is used while shiftTicks is
		// running.
		int y = ((baseY - 26) << 16) + (offset + shift) * cos;
		int vx = sin * step;
		int vy = cos * step;

		int hitWall = 0;

		for (int i = 0; i < 10; i++) {
			if (hitWall == 0 && quitRequested) {
				// reflect the guide off the side walls
				if (x < Unit.minPos) {
					// Mirrors the point about the wall, giving 2 * minPos - x, and the horizontal
					// speed flips so later markers travel back toward the board.
					x = x + ((Unit.minPos - x) * 2);
					vx = -1 * vx;
				} else if (x > Unit.maxPos) {
					x = x - ((x - Unit.maxPos) * 2);
					vx = -1 * vx;
				}
				// In mode 0 only 5 markers show. Index 5 sets hitWall, so markers 5 to 9 stay
				// hidden.
				if (!Unit.hasNearUnit(x, y) && !findNearest(x, y) && i < maxMarkers) {
					setPosition(guideMarkers[i], x >> 16, y >> 16);
					tryAnim(guideMarkers[i], markerType);
					setActive(guideMarkers[i], true);
					x += vx;
					y += vy;
				} else {
					hitWall = 1;
					setActive(guideMarkers[i], false);
				}
			} else {
				setActive(guideMarkers[i], false);
			}
		}
	}

public static final void prepareEffects() {}

public static final void releaseEffects() {}


	/**
	 * Only sprites that are null are reloaded. The variant and palette setters null them to force
	 * this.
	 */
	public static final void loadCharacterSprites() {
		if (aimSprite4 == null)
			aimSprite4 = loadPalettedSprite(altAimSprite ? 78 : 75, aimPalette);
		if (faceSprite == null)
			faceSprite = loadPalettedSprite(altFaceSprite ? 76 : 77, facePalette);
		if (logoFont == null) {
			if (difficulty == 3) {
				logoFont = loadPalettedSprite(80, logoPalette);
			} else {
				// Outside difficulty 3 the logo keeps its pixel data, because cache is false, and
				// caches only the glyph range given here.
				logoFont = loadSprite(80, logoPalette, false);
				logoFont.cacheGlyphs(logoPalette, 0, 11, -1);
			}
		}
		if (decorSprite == null)
			decorSprite = loadPalettedSprite(81, hitCount3);
		aimPosX = 120;
		aimPosY = 320;
		facePosX = 120;
		facePosY = 320;
		logoPosX = 120;
		logoPosY = 320;
		decorPosX = 120;
		decorPosY = 320;
	}

public static final void createCharacterActors() {
		aimActor = spawnSprite(aimSprite4, aimPalette, 0, 0, aimAnim, 1, 2, true, false, -1, -1, 0);
		aimAnim = 0;
		setAnim(aimActor, aimAnim, 2);
		setRate(aimActor, 25);
		mapAnim = spawnSprite(faceSprite, facePalette, 0, 0, faceAnim, 1, 2, true, false, -1, -1, 0);
		faceAnim = 2;
		setAnim(mapAnim, faceAnim, 2);
		logoActor = spawnSprite(logoFont, logoPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
		setRate(logoActor, 46);
		decorActor = spawnSprite(decorSprite, hitCount3, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
		timerB = 0;
	}

public static final void releaseCharacterSprites() {
		aimSprite4 = null;
		faceSprite = null;
		aimActor = null;
		mapAnim = null;
		// On screen 9 the logo sprite and actor are kept alive.
		if (screenId != 9) {
			logoFont = null;
			logoActor = null;
		}
		decorSprite = null;
		decorActor = null;
	}

public static final void setSpriteVariants(boolean altAim, boolean altFace) { // sprites reload when a variant changes
		if (altAimSprite != altAim) {
			aimSprite4 = null;
			altAimSprite = altAim;
		}
		if (altFaceSprite != altFace) {
			faceSprite = null;
			altFaceSprite = altFace;
		}
	}


	/**
	 * The palette picked for the aim and face sprites depends on the current variants, so
	 * setSpriteVariants must run first. The logo palette is always stored, and the sprite is
	 * dropped only when it changes.
	 */
	public static final void setSpritePalettes(int e, int u, int jc) {
		int f11 = altAimSprite ? u : e;
		if (aimPalette != f11) {
			aimSprite4 = null;
			aimPalette = f11;
		}

		int f12 = altFaceSprite ? u : e;
		if (facePalette != f12) {
			faceSprite = null;
			facePalette = f12;
		}

		if (logoPalette != jc)
			logoFont = null;
		logoPalette = jc;
	}

public static final void playShotAnimations() {
		playSound(234);
		setFrame(aimActor, 1, 1, true, aimAnim, 2, 0);
		setFrame(mapAnim, 0, 1, true, faceAnim, 2, 0);
		int f16 = 0;
		if (difficulty == 3) {
			// Maps turn progress to 0 to 4. For example, turn 6 of 12 gives 6 * 4 / 12 = 2, which
			// plays animation 6. The turn limit for the level must not be zero.
			f16 = (Unit.turnCount * 4) / turnLimits[levelIndex];
		}
		setFrame(logoActor, 4 + f16, 1, true, f16 + 0, 2, 0);
	}

public static final void updateCharacters() {

		if (gameOver)
			return;
		if (timerB > 0 && isAimIdle()) {
			setFrame(aimActor, 8, 2, true, aimAnim, 2, 0);
		}
		if (Unit.alertFlag) {
			int idleStreak = Unit.idleStreak;
			int idleTicks = Unit.idleTicks;
			// An idle streak of 2 or more takes precedence over idle ticks. The idle-tick
			// expressions only play when there is no danger.
			if ((idleStreak >= 2)) {
				int expression;
				if (idleStreak >= 4) {
					expression = 10;
				} else if (idleStreak >= 3) {
					expression = 9;
				} else {
					expression = 8;
				}

				setFrame(mapAnim, expression, 1, true, faceAnim, 2, 0);
			} else if ((Unit.lateCount == 0) && (idleTicks >= 4)) {
				int expression;
				if (idleTicks >= 6) {
					expression = 6;
				} else if (idleTicks >= 5) {
					expression = 5;
				} else {
					expression = 4;
				}

				setFrame(mapAnim, expression, 1, true, faceAnim, 2, 0);
			}
		}
		// Base face: 3 in danger, 1 once the round time passes maxTimeMs, otherwise 2. The
		// animation restarts only when this value changes.
		int f2;
		if (Unit.lateCount > 0) {
			f2 = 3;
		} else if (score > maxTimeMs) {
			f2 = 1;
		} else {
			f2 = 2;
		}
		if (f2 != faceAnim) {
			faceAnim = f2;

			mapAnim.repeatCount = 1;
			setAnim(mapAnim, faceAnim, 2);
		}
		setPosition(aimActor, aimPosX, aimPosY);
		setPosition(mapAnim, facePosX, facePosY);
		setPosition(logoActor, logoPosX, logoPosY);
		setPosition(decorActor, decorPosX, decorPosY);
	}

public static final void playEndAnimations(boolean e) {
		setFrame(mapAnim, e ? 11 : 7, 2, true, faceAnim, 2, 0);
		setFrame(aimActor, e ? 6 : 4, 2, true, aimAnim, 2, 0);

		if (e)
			setFrame(logoActor, 9, 2, true, 0, 2, 0);

	}

public static final boolean isAimIdle() {
		return (aimActor != null && aimActor.frame == 0);
	}

public static final boolean isFaceIdle() {
		return (mapAnim != null && mapAnim.frame == faceAnim);
	}

public static final void clearSpriteCache() {
		for (int v1 = 0; v1 < 18; v1++) {
			spriteCache[v1] = null;
			spriteCacheKeys[v1] = -1;
		}
		System.gc();
	}

public static final BitmapFont getSpriteNoExtra(int id, boolean flag) {
		return getSprite(id, flag, 0);
	}

public static final BitmapFont getSpriteDefault(int id) {
		return getSprite(id, true, 0);
	}


	/**
	 * Slot 17 is never filled here. When slots 0 to 16 are all taken, the sprite is returned but
	 * not cached, so every call loads it again.
	 */
	public static final BitmapFont getSprite(int id, boolean flag, int flag2) {
		BitmapFont sp = findCachedSprite(id);
		if (sp != null)
			return sp;
		sp = loadSprite(id, flag2, flag);
		// store in the highest free slot below 17
		int i = 17;
		while (i-- > 0) {
			if (spriteCacheKeys[i] == -1) {
				spriteCacheKeys[i] = id;
				spriteCache[i] = sp;
				return sp;
			}
		}
		return sp;
	}


	/**
	 * Frees every slot holding this id, not only the first.
	 */
	public static final void releaseSpriteById(int id) {
		for (int i = 0; i < 18; i++)
			if (spriteCacheKeys[i] == id) {
				spriteCache[i] = null;
				spriteCacheKeys[i] = -1;
			}
	}


	/**
	 * Returns the first slot whose key matches. An id of -1 would match a free slot, because -1
	 * marks free slots.
	 */
	public static final BitmapFont findCachedSprite(int id) {
		for (int i = 0; i < 18; i++) {
			if (spriteCacheKeys[i] == id) {
				return spriteCache[i];
			}
		}
		return null;
	}

public static final BitmapFont loadDefaultSprite(int id) {
		return loadSprite(id, 0, true);
	}

public static final BitmapFont loadPalettedSprite(int id, int flag2) {
		return loadSprite(id, flag2, true);
	}


	/**
	 * Any exception while reading gives null, so callers must check for it. With cache true, the
	 * pixel data is dropped once the glyphs are cached.
	 */
	public static final BitmapFont loadSprite(int s, int flag2, boolean cache) {
		BitmapFont f = new BitmapFont();
		try {
			InputStream inputstream = openRawResource(s);
			f.readStream(inputstream, 0, streamSize);
			inputstream.close();
			if (cache) {
				f.cacheGlyphs(flag2, 0, -1, -1);
				f.pixelData = null;
			}
			f.selectPalette(flag2);
		} catch (Exception e) {
			f = null;
		}
		return f;
	}

public static final BitmapFont loadRawSprite(int id, boolean cache) {
		return loadSprite(id, 0, cache);
	}

public static final void drawSpriteById(int id, Graphics g, int flag2, int x, int y,
			int anim) {
		BitmapFont f = null;
		f = findCachedSprite(id);

		// A non-zero palette always loads a fresh uncached copy, so the cache is only used for
		// palette 0.
		if (f == null || flag2 != 0) {
			f = loadRawSprite(id, false);
			f.directDraw = true;
			f.cacheEnabled = true;
			f.selectPalette(flag2);
		}
		f.drawOverlayFrame(g, x, y, anim);
	}

public static final void setTimerValue(int j) {
		dispatchEvent(clipBase - j, 3);
	}


	/**
	 * A negative id skips that key. The first id is drawn right-aligned at x 238 and the second
	 * left-aligned at x 2, both at the bottom edge.
	 */
	public static final void drawSoftKeys(Graphics g, int x2, int x3) {
		BitmapFont f = sprites[0];
		f.setPalette(0);
		if (x2 >= 0)
			f.drawText(g, getText((short) x2), 238, 318, 40);
		if (x3 >= 0)
			f.drawText(g, getText((short) x3), 2, 318, 32 | 4);
	}

public static final void showScreen(int id, int x) {
		clearSprites();
		loadLevel(0, id);
		prepareBackground(x);
		panelImages[0] = backgroundImage;
		needsRedraw = true;
	}

public static final void showPanel(int id) {
		showScreen(id, 4);
	}

public static final void updateFrame() {
		handleInput(0);
		animateAllSprites();
	}

public static final void drawScreen(boolean flag) {
		if (needsRedraw) {
			resetClipAndDraw();
			if (flag) {
				drawSoftKeys(graphics, 1846, 1844);
			}
		}
		invalidateAllSprites();
		updateFlagsAll();
		resetClip();
		drawSlot(0, needsRedraw);
	}


	/**
	 * Corners and sides use 8 pixel tiles.
	 */
	public static final void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
		BitmapFont f = getSpriteDefault(65);
		drawFramedBox(g, x + 8, y, w - 16, h);
		int x2 = x + w - 8;
		int y2 = y + h - 8;
		h -= 16;
		f.drawOverlayFrame(g, 0, x, y);
		f.drawOverlayFrame(g, 2, x2, y);
		f.drawOverlayFrame(g, 5, x, y2);
		f.drawOverlayFrame(g, 7, x2, y + h + 8);
		f.drawOverlayFrame(g, 3, x, y + 8);
		f.drawOverlayFrame(g, 4, x2, y + 8);
		int lineCount = h / 8;
		if (lineCount > 0) {
			y += 8;
			// The h % 8 leftover goes at the top so the side tiles end flush with the bottom
			// corner. For example, h = 50 leaves 34 inner pixels, which is 4 tiles starting 2
			// pixels lower.
			y += h % 8;
			h = lineCount;
			while (h-- > 0) {
				f.drawOverlayFrame(g, 3, x, y);
				f.drawOverlayFrame(g, 4, x2, y);
				y += 8;
			}
		}
	}

public static final void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		BitmapFont f = getSpriteDefault(65);
		int y2 = y + h - 8;
		f.drawOverlayFrame(g, 1, x, y);
		f.drawOverlayFrame(g, 6, x, y2);
		int lineCount = w / 8;
		if (lineCount > 0) {
			// The w % 8 leftover shifts the first edge tile right, as in drawPanelFrame.
			int x2 = x + w % 8;
			int count = lineCount;
			while (count-- > 0) {
				f.drawOverlayFrame(g, 1, x2, y);
				f.drawOverlayFrame(g, 6, x2, y2);
				x2 += 8;
			}
		}
		g.setColor(16763194);
		g.fillRect(x, y + 8, w, h - 16);
	}

public static final void drawHorizontalLine(int y, int n) {
		graphics.setColor(n);
		graphics.drawLine(0, y, 240, y);
	}


	/**
	 * Splits the buffer at byte 10. The line break table holds 170 entries, so at most 169
	 * newlines fit. Lines whose Y lies outside the clip, widened by one line height on each side,
	 * are skipped. Returns the total line count, not the number drawn.
	 */
	public static final int drawWrappedText(BitmapFont font, Graphics g, byte[] buf, int x, int y,
			int flags, int startLine, int maxLines) {
		int lineCount = 0;
		short bufLen = (short) buf.length;
		short[] lineBreaks = GameCanvas.lineBreaks;
		for (short i = 0; i < bufLen; i++) {

			if (buf[i] == 10) {
				lineBreaks[lineCount++] = i;
			}
		}
		lineBreaks[lineCount++] = bufLen;

		if (lineCount < maxLines)
			maxLines = lineCount;

		int lineHeight = font.getLineSpacing() + (font.heights[0] & 255);

		// The bottom flag lifts the block so its last line sits at y. For example, 3 lines of
		// height 12 move y up by 24. The vcenter flag moves it half as far.
		if ((flags & 32) != 0)
			y -= lineHeight * (maxLines - 1);

		else if ((flags & 2) != 0)
			y -= (lineHeight * (maxLines - 1)) >> 1;

		// A start line past the end makes maxLines zero or negative, so nothing is drawn.
		if ((startLine + maxLines) > lineCount)
			maxLines = lineCount - startLine;
		int clipY = g.getClipY() - lineHeight;
		int clipBottom = clipY + g.getClipHeight() + (lineHeight << 1);

		for (int i = startLine; i < startLine + maxLines; i++) {
			BitmapFont.clipStart = (i <= 0 ? 0 : lineBreaks[i - 1] + 1);
			BitmapFont.clipEnd = lineBreaks[i];
			if (y > clipY && y < clipBottom) {
				font.drawText(g, buf, x, y, flags);
			}
			y += lineHeight;
		}

		// Resets the range so later drawText calls draw the whole buffer.
		BitmapFont.clipStart = -1;
		BitmapFont.clipEnd = -1;

		return lineCount;
	}

public static final int drawTextBox(BitmapFont font, Graphics g, byte[] buf, int x, int y,
			int flags) {
		return drawWrappedText(font, g, buf, x, y, flags, 0, 99);
	}

public static final void resetClip() {
		graphics.setClip(0, 0, 240, 320);
	}

public static final void setMapClip() {
		graphics.setClip(0, 25, 240, 320);
	}

public static final void storeClip() {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

public static final void restoreClip() {
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

public static final void resetClipAndDraw() {
		graphics.setClip(0, 0, 240, 320);
		drawOffscreen();
	}


	/**
	 * The given rectangle is intersected with the map area below y 25 before drawing.
	 */
	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(0, 25, 240, 320);
		graphics.clipRect(x, y, w, h);
		drawOffscreen();
	}

public static final void drawTitleAt(Graphics g, int id, int y) {
		g.setClip(0, 0, 240, 320);
		BitmapFont f = sprites[1];
		f.setPalette(1);

		f.drawText(g, getText(id), 120, y, 1 | 2);
	}

public static final void drawTitle(Graphics g, int id) {
		drawTitleAt(g, id, 22);
	}


	/**
	 * The fill is clamped to the width, and x is the centre. With sel, the background is redrawn
	 * and progress restarts at 0. Without sel, a smaller h than before leaves the old fill in
	 * place.
	 */
	public static final void drawBar(Graphics g, int x, int y, int w, int h,
			boolean sel) {
		BitmapFont bar = getSpriteDefault(66);
		if (h > w) {
			h = w;
		}
		x -= w >> 1;
		int i = 0;
		if (sel == true) {
			bar.drawOverlayFrame(g, 0, x, y); // Start
			bar.drawOverlayFrame(g, 1, x + w, y); // End

			while (i < w) {
				bar.drawOverlayFrame(g, 4, x + i, y); // Back
				i++;
			}
			barProgress = 0;
		}
		// only the part added since the last call is drawn
		i = barProgress;
		while (i < h) {
			bar.drawOverlayFrame(g, 3, x + i, y);
			i++;
		}
		bar.drawOverlayFrame(g, 2, x + h, y); // Position
		barProgress = h;
	}

public static final void drawProgressBar(int x, int y, boolean sel, boolean sel2) {
		int y2 = sel2 ? 270 : 306;
		// Scales value x of total y to the 216 pixel bar, minus 2. For example, 50 of 100 gives
		// 106. The total must not be zero.
		int y3 = ((x * 216) / y) - 2;
		drawBar(graphics, 120, y2, 216, y3, sel);

	}

public static final void drawGameScreen() {
		needsRedraw = true;
		int j;

		if (!(needsRedraw) && (bonus != 0)) {
			Unit.updateSelection();
			invalidateAllSprites();
			flushSprites();
			drawCornerIcons();
			drawScore();

		} else {
			setMapClip();
			drawOffscreen();
			// A second is taken off only when secondTick has changed and is non-zero. Each
			// successful check stores secondTick, so the later checks in the same frame do not
			// count that second again.
			demoTimeLeft -= lastSecondTick != shownTime & shownTime != 0 ? 1 : 0;

			if (demoTimeLeft > -1) {
				BitmapFont f = sprites[0];
				f.setPalette(0);

				f.drawText(graphics, new StringBuffer().append("Time Left ").append(demoTimeLeft).toString(), 120, 213, 1 | 2);
				lastSecondTick = shownTime;
			} else {
				switchState(38);
			}
		}
		if (isMenuOpen && !gameOver) {
			setMapClip();
			graphics.setColor(((frameCount & 0x1) == 0) ? -16711936 : -1);
			graphics.drawLine(roundBonus + 1, deadLineY, 240 - returnState - 1, deadLineY);

		}
		drawBonus();
		invalidatePopup();
		Unit.drawUnits();
		drawScore();
		drawFooter();
		// Sprite layers are drawn from 3 down to 0.
		j = 4;
		while (j > 0) {
			j--;
			drawSprites((byte) j);
			drawSpriteLayer(j);
		}
		drawPopup();
		refreshHud();
		bonus = coins;
		// A used action, unless the step is 3, or a running block timer forces the step to 0.
		if ((Unit.actionUsed > 0) && (bonus != 3)) {
			bonus = 0;
		}

		if (flashTimer > 0) {
			bonus = 0;
		}
		demoTimeLeft -= (lastSecondTick != shownTime & shownTime != 0 ? 1 : 0);
		if (demoTimeLeft > -1) {
			BitmapFont f = sprites[0];
			f.setPalette(0);
			f.drawText(graphics, new StringBuffer().append("Time Left ").append(demoTimeLeft).toString(), 120, 213, 0x1 | 0x2);
			lastSecondTick = shownTime;
		} else {
			switchState(38);
		}

		demoTimeLeft -= (lastSecondTick != shownTime & shownTime != 0 ? 1 : 0);
		if (demoTimeLeft > -1) {
			BitmapFont f = sprites[0];
			f.setPalette(0);
			f.drawText(graphics, new StringBuffer().append("Tiempo Restante ").append(demoTimeLeft).toString(), 120, 213, 1 | 2);
			lastSecondTick = shownTime;
		} else {
			gameThread = null;
		}

	}


	/**
	 * Writes "MM:SS" as ASCII. For example, 125 gives "02:05". Minutes past 99 keep only two
	 * digits. Buffers shorter than 5 bytes are left untouched.
	 */
	public static final void formatMinutes(int seconds, byte[] buf) {
		if (buf.length < 5)
			return;
		int min = seconds / 60;
		int sec = seconds % 60;
		buf[0] = (byte) (48 + min / 10 % 10);
		buf[1] = (byte) (48 + min % 10);
		buf[2] = (byte) 58;
		buf[3] = (byte) (48 + sec / 10 % 10);
		buf[4] = (byte) (48 + sec % 10);
	}


	/**
	 * Writes "HH:MM:SS" and needs at least 8 bytes. For example, 3725 gives "01:02:05".
	 */
	public static final void formatHours(int seconds, byte[] buf) {
		int hours = seconds / 3600;
		int min = (seconds - (hours * 3600)) / 60;
		int sec = seconds % 60;
		buf[0] = (byte) (48 + hours / 10 % 10);
		buf[1] = (byte) (48 + hours % 10);
		buf[2] = (byte) 58;
		buf[3] = (byte) (48 + min / 10 % 10);
		buf[4] = (byte) (48 + min % 10);
		buf[5] = (byte) 58;
		buf[6] = (byte) (48 + sec / 10 % 10);
		buf[7] = (byte) (48 + sec % 10);
	}

public static final void shake() {
		if ((effectTimer & 0x1) == 0)
			graphics.translate(-2, -2);
		else
			graphics.translate(0, 0);
		needsRedraw = true;
	}

public static final int centerImageX(Image img, int x, int marginLeft) {
		// keeps an image centred at x inside the 240 pixel wide screen minus the margin
		int w = img.getWidth();
		int left = x - (w >> 1); // 图像左边
		int right = left + w; // 图像右边

		final int SCREEN_WIDTH = 240; // 屏幕宽度
		int maxRight = SCREEN_WIDTH - marginLeft;

		// The same margin is applied on both sides. For example, width 100 at x 40 with margin 10
		// gives left -10, so x becomes 60.
		if (left < marginLeft)
			x += marginLeft - left; // 如果左边缘超出，向右调整
		else if (right > maxRight)
			x -= right - maxRight; // 如果右边缘超出，向左调整
		return x;

	}


	/**
	 * Reads one list layout into slot 0 or 1. Fields are read in a fixed order, so any change here
	 * must match the resource byte for byte. On any exception the slot is left empty with no
	 * arrows or icon.
	 */
	public static final void loadLevel(int slot, int resId) {
		try {
			DataInputStream stream = openResource(resId);
			slotXs[slot] = stream.readShort();
			short startY = stream.readShort();
			byte padTop = stream.readByte();
			byte padBottom = stream.readByte();
			slotRowHeights[slot] = stream.readByte();
			textAnchors[slot] = stream.readByte();
			valueXs[slot] = stream.readShort();
			valueAnchors[slot] = stream.readByte();

			int leftIconId = stream.readInt();
			short leftIconX = stream.readShort();
			short leftIconY = stream.readShort();
			short rightIconX = stream.readShort();
			short rightIconY = stream.readShort();

			slotFonts[slot] = stream.readInt();
			textColors[slot] = stream.readByte();
			selectedTextColors[slot] = stream.readByte();
			disabledTextColors[slot] = stream.readByte();
			selectedDisabledTextColors[slot] = stream.readByte();

			backgroundIds[slot] = stream.readInt();
			slotScrollXs[slot] = stream.readInt();
			slotScrollYs[slot] = stream.readInt();

			slotSpacings[slot] = stream.readShort();
			slotMargins[slot] = stream.readShort();
			slotStyles[slot] = stream.readByte();
			short rightIconId = stream.readShort();

			selectedIconFrames[slot] = stream.readByte();
			iconFrames[slot] = stream.readByte();
			slotWraps[slot] = stream.readByte() == 1;

			itemCounts[slot] = stream.readInt();

			System.out.println("in_nResId ." + resId + " m_listcontrolItemCount[selectorNum] . " + itemCounts[slot]);

			// The count drops before the loop, so the final item record of this resource is never
			// read.
			if (!isLoaded() && resId == 27) {
				itemCounts[slot]--;
			}

			for (int itemIndex = 0; itemIndex < itemCounts[slot]; itemIndex++) {
				itemTextIds[slot][itemIndex] = stream.readShort();
				itemParams[slot][itemIndex] = stream.readShort();
				itemFlags[slot][itemIndex] = stream.readShort();
				itemValueTypes[slot][itemIndex] = stream.readByte();

				// Counts are stored as an int but truncated to a byte, so values above 127 wrap.
				byte frameCount = (byte) stream.readInt();
				itemOptionCounts[slot][itemIndex] = frameCount;

				if (frameCount > 0) {
					itemOptionValues[slot][itemIndex] = new short[frameCount];
					itemOptionEvents[slot][itemIndex] = new short[frameCount];

					for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
						itemOptionValues[slot][itemIndex][frameIndex] = stream.readShort();
					}

					itemOptionIndices[slot][itemIndex] = 0;
				}

				// Options past markCount get event 0.
				byte markCount = (byte) stream.readInt();
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					itemOptionEvents[slot][itemIndex][frameIndex] = (frameIndex < markCount)
							? stream.readShort()
							: (short) 0;
				}
				// a hidden item is overwritten by the next one read
				if (itemTextIds[slot][itemIndex] == blockedIndex) {
					itemIndex--;
				}
			}

			// The window holds padTop rows above the start row and padBottom below. For example, 2
			// and 2 give 5 rows.
			slotVisibleRows[slot] = (byte) (1 + padTop + padBottom);
			// startY is the row padTop rows down. For example, startY 160, padTop 2 and rowHeight
			// 20 give a top of 120.
			slotTopYs[slot] = (short) (startY - padTop * slotRowHeights[slot]);
			if (blockedIndex != -1) {
				itemCounts[slot]--;
			}
			selectedItems[slot] = 0;
			firstVisibleItems[slot] = 0;

			slotLastRows[slot] = 0;
			// This must run before the cursors are created, since their first animation is the
			// arrow state.
			updateArrowStates(slot);
			slotUpCursors[slot] = null;
			slotDownCursors[slot] = null;

			if (leftIconId >= 0) {
				arrowSprites[slot] = getSpriteDefault(leftIconId);
				// The cursors sit one row outside the window. For example, startY 160, padTop 2
				// and height 20 give 100 plus leftIconY.
				slotUpCursors[slot] = spawnSprite(arrowSprites[slot], 0,
						slotXs[slot] + leftIconX,
						startY - (padTop + 1) * slotRowHeights[slot] + leftIconY,
						upArrowStates[slot], 0, 2, true, false, -1, -1, 0);
				slotDownCursors[slot] = spawnSprite(arrowSprites[slot], 0,
						slotXs[slot] + rightIconX,
						startY + (padBottom + 1) * slotRowHeights[slot] + rightIconY,
						downArrowStates[slot], 0, 2, true, false, -1, -1, 0);
			}

			if (rightIconId >= 0) {
				slotIcons[slot] = getSpriteDefault(rightIconId);
			}

			panelImages[slot] = null;
			panelColors[slot] = 0;

			// Drops any pending event 12, the event handleInput queues on confirm.
			consumeAllEvents(12);
			selectionHidden = false;
		} catch (Exception ex) {
			itemCounts[slot] = 0;
			arrowSprites[slot] = null;
			slotUpCursors[slot] = null;
			slotDownCursors[slot] = null;
			slotIcons[slot] = null;
		}
	}

public static final int getFrameIndex(int slot) {
		return selectedItems[slot];
	}


	/**
	 * These getters read the selected item, so they assume the slot has at least one item.
	 */
	public static final int getCellFlag(int slot) {
		return itemFlags[slot][selectedItems[slot]];
	}

public static final int getCellParam(int slot) {
		return itemParams[slot][selectedItems[slot]];
	}

public static final int getCellValue(int slot) {
		return itemOptionIndices[slot][selectedItems[slot]];
	}


	/**
	 * For example, value 7 with 3 options gives 1. A negative value keeps its sign.
	 */
	public static final void setAnimFrame(int slot, int itemIndex, int value) {
		byte frameCount = itemOptionCounts[slot][itemIndex];
		if (frameCount > 0) {
			itemOptionIndices[slot][itemIndex] = (short) (value % frameCount);
		}
	}


	/**
	 * Up uses animation 1 when it can move or the list wraps, otherwise 0. Down uses 4, otherwise
	 * 3.
	 */
	public static final void updateArrowStates(int slot) {
		upArrowStates[slot] = (selectedItems[slot] > 0 || slotWraps[slot])
				? 1
				: 0;
		downArrowStates[slot] = (selectedItems[slot] < itemCounts[slot] - 1 || slotWraps[slot])
				? 4
				: 3;
	}

public static final void resetSlot(int slot) {
		itemCounts[slot] = 0;
		arrowSprites[slot] = null;
		if (slotUpCursors[slot] != null) {
			hideSprite(slotUpCursors[slot]);
		}
		if (slotDownCursors[slot] != null) {
			hideSprite(slotDownCursors[slot]);
		}
		slotIcons[slot] = null;
		// Clearing this makes the next load keep every item.
		blockedIndex = -1;
	}

public static final void handleInput(int slot) {
		// Key mask 393248 cycles options when the item has any. Confirm below fires only for items
		// without options.
		if ((isKeyPressed(8256) || isKeyPressed(393248))
				&& itemOptionCounts[slot][selectedItems[slot]] > 0) {
			itemOptionIndices[slot][selectedItems[slot]]++;
			if (itemOptionIndices[slot][selectedItems[slot]] >= itemOptionCounts[slot][selectedItems[slot]]) {
				itemOptionIndices[slot][selectedItems[slot]] = 0;
			}
			short frame = itemOptionIndices[slot][selectedItems[slot]];
			queueEvent(itemOptionEvents[slot][selectedItems[slot]][frame]);
			// The option's event goes first, then 13.
			queueEvent(13);
			slotActive[slot][selectedItems[slot]] = true;
		} else if (isKeyPressed(393248)) {
			if (getCellParam(slot) != 0 || getCellFlag(slot) != -1) {
				// Event 12 is followed by the item's param as a pair.
				queueEvent(12);
				queueEvent(getCellParam(slot));
			}
		} else if (isKeyPressed(1028)) {
			boolean changed = false;
			if (selectedItems[slot] > 0) {
				selectedItems[slot]--;
				// A move from 7 onto disabled 6 jumps to 1.
				if (inMainMenu && !defaultFlags[selectedItems[slot]]) {
					selectedItems[slot] = 1;
					slotDirty[slot] = true;
				}

				if (selectedItems[slot] < firstVisibleItems[slot]) {
					firstVisibleItems[slot] = selectedItems[slot];
					slotDirty[slot] = true;
				} else {
					// When no scroll is needed, only the old and new rows repaint.
					slotActive[slot][selectedItems[slot] + 1] = true;
					slotActive[slot][selectedItems[slot]] = true;
				}
				changed = true;
			} else if (slotWraps[slot]) {
				selectedItems[slot] = itemCounts[slot] - 1;
				if (slotVisibleRows[slot] < itemCounts[slot]) {
					// For example, 12 items and 5 rows put the last item at the bottom row, with
					// the first visible item at 7.
					firstVisibleItems[slot] = selectedItems[slot] - slotVisibleRows[slot] + 1;
				}
				slotDirty[slot] = true;
				changed = true;
			}
			if (changed) {
				updateArrowStates(slot);
				// The pressed arrow plays animation 2 once, then settles on its state. The other
				// arrow just switches state.
				setAnim(slotUpCursors[slot], 2, 1);
				setAnimRange(slotUpCursors[slot], upArrowStates[slot], 2);
				setAnim(slotDownCursors[slot], downArrowStates[slot], 2);
			}
		} else if (isKeyPressed(4352)) {
			boolean changed = false;
			if (selectedItems[slot] < itemCounts[slot] - 1) {
				selectedItems[slot]++;
				if (inMainMenu && !defaultFlags[selectedItems[slot]]) {
					// A move from 1 onto disabled 2 jumps to 7.
					selectedItems[slot] = 7;
					slotDirty[slot] = true;
				}
				if (selectedItems[slot] - firstVisibleItems[slot] >= slotVisibleRows[slot]) {
					firstVisibleItems[slot] = selectedItems[slot] - slotVisibleRows[slot] + 1;
					slotDirty[slot] = true;
				} else {
					slotActive[slot][selectedItems[slot] - 1] = true;
					slotActive[slot][selectedItems[slot]] = true;
				}
				changed = true;
			} else if (slotWraps[slot]) {
				selectedItems[slot] = 0;
				if (slotVisibleRows[slot] < itemCounts[slot]) {
					firstVisibleItems[slot] = 0;
				}
				slotDirty[slot] = true;
				changed = true;
			}
			if (changed) {
				updateArrowStates(slot);
				setAnim(slotDownCursors[slot], 5, 1);
				setAnimRange(slotDownCursors[slot], downArrowStates[slot], 2);
				setAnim(slotUpCursors[slot], upArrowStates[slot], 2);
			}
		} else if (isKeyPressed(2064) && itemOptionCounts[slot][selectedItems[slot]] > 0) {
			itemOptionIndices[slot][selectedItems[slot]]--;

			if (itemOptionIndices[slot][selectedItems[slot]] < 0) {
				itemOptionIndices[slot][selectedItems[slot]] = (short) (itemOptionCounts[slot][selectedItems[slot]] - 1);
			}
			short frame = itemOptionIndices[slot][selectedItems[slot]];
			queueEvent(itemOptionEvents[slot][selectedItems[slot]][frame]);
			queueEvent(13);
			slotActive[slot][selectedItems[slot]] = true;
		}
	}


	/**
	 * forceRedraw repaints the background and every visible row. Otherwise only rows marked dirty
	 * are drawn.
	 */
	public static final void drawSlot(int slot, boolean forceRedraw) {
		if (forceRedraw) {
			if (backgroundIds[slot] != 1816) {
				drawTitle(graphics, backgroundIds[slot]);
			}
			slotDirty[slot] = true;
		}

		prepareDraw();

		// Read once so every row in this pass sees the same flag.
		boolean slotDirtyNow = slotDirty[slot];

		for (int row = 0; row < slotVisibleRows[slot]; row++) {
			int itemIdx = firstVisibleItems[slot] + row;
			if (itemIdx < itemCounts[slot]
					&& (slotActive[slot][itemIdx] || slotDirtyNow)) {
				// Rows are centred on rowY. For example, height 20 and rowY 120 give a band from
				// 110 to 130.
				int rowTop = slotTopYs[slot] + row * slotRowHeights[slot]
						- (slotRowHeights[slot] >> 1);
				int rowY = slotTopYs[slot] + row * slotRowHeights[slot];
				int isSelected = (itemIdx == selectedItems[slot]) ? 1 : 0;

				boolean useAlt = false;
				// Items count as disabled only while menuRestricted is set.
				if (inMainMenu) {
					useAlt = defaultFlags[itemIdx];
				}
				if (!inMainMenu) {
					useAlt = true;
				}

				if (panelImages[slot] != null) {
					graphics.setClip(0, rowTop, 240,
							slotRowHeights[slot]);
					graphics.drawImage(panelImages[slot], 0, 0, 0);
					resetClip();
				} else if (panelColors[slot] != 0) {
					graphics.setColor(panelColors[slot]);
					graphics.fillRect(0, rowTop - 1, 240,
							slotRowHeights[slot] + 1);
				}

				byte colorId;
				byte iconFrame;
				// With selectionHidden set, the selected row looks like any other.
				if (isSelected == 0 || selectionHidden) {
					colorId = useAlt
							? textColors[slot]
							: disabledTextColors[slot];
					iconFrame = iconFrames[slot];
				} else {
					colorId = useAlt
							? selectedTextColors[slot]
							: selectedDisabledTextColors[slot];
					iconFrame = selectedIconFrames[slot];
				}

				if (slotIcons[slot] != null) {
					slotIcons[slot].drawOverlayFrame(graphics, iconFrame,
							slotXs[slot], rowY);
				}

				byte[] text = getText(itemTextIds[slot][itemIdx]);
				if (itemTextIds[slot][itemIdx] == 2306) {
					colorId = 5;
				}
				sprites[slotFonts[slot]].selectPalette(colorId);
				sprites[slotFonts[slot]].drawText(graphics, text,
						slotXs[slot], rowY, textAnchors[slot]);

				if (itemOptionCounts[slot][itemIdx] > 0) {
					sprites[slotFonts[slot]].measureWidth(text, 0, text.length - 1);

					// Values are drawn 3 pixels below the label's row.
					drawItemValue(slot, itemIdx, valueXs[slot],
							rowY + 3,
							valueAnchors[slot],
							(itemIdx == selectedItems[slot]));

					bool_needPaint = true;
				}

				slotActive[slot][itemIdx] = false;
			}
		}

		slotDirty[slot] = false;
		resetClip();
	}


	/**
	 * Type 1 values are text resource ids. Type 2 values are printed as a number. Any other type
	 * draws nothing, not even arrows.
	 */
	public static final void drawItemValue(int slot, int itemIndex, int x, int y,
			int align, boolean selected) {
		byte[] text;
		if (itemValueTypes[slot][itemIndex] == 1) {
			text = getText(itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]]);
		} else if (itemValueTypes[slot][itemIndex] == 2) {
			// Counts digits. For example, 305 gives 3.
			int digitCount = 1;
			int value = itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]];
			while (value >= 10) {
				value /= 10;
				digitCount++;
			}
			text = new byte[digitCount];
			formatNumber(
					itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]],
					text, 0);
		} else {
			return;
		}

		sprites[slotFonts[slot]].drawText(graphics, text, x, y - 1, align);

		// Needs arrowSprites for this slot, so a selected value requires a layout loaded with
		// arrows.
		if (selected) {
			int textWidth = sprites[slotFonts[slot]].measureWidth(text, 0,
					text.length - 1);
			int textX = x - 9;

			// Bits 1, 8, 2 and 32 are the Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM.
			if ((align & 1) != 0) {
				// Half the width rounds up. For example, width 15 moves the left arrow 8 pixels.
				textX -= ((textWidth >> 1) + ((((textWidth & 0x1) == 0)) ? 0 : 1));
			} else if ((align & 8) != 0) {
				textX -= textWidth;
			}

			// The right arrow sits 12 pixels past the text end, measured from the left arrow.
			int secondX = textX + 7 + 4 + textWidth + 1;
			int drawY = y;

			byte rowHeight = slotRowHeights[slot];

			if ((align & 2) != 0) {
				drawY -= 6;
			} else if ((align & 32) != 0) {
				drawY -= rowHeight;
			}

			// arrows on both sides of the selected value
			arrowSprites[slot].drawPart(graphics, 6, 0, textX, drawY, 0,
					0, 0);
			arrowSprites[slot].drawPart(graphics, 7, 0, secondX, drawY, 0,
					0, 0);
		}
	}


	/**
	 * The first spriteCount entries of spriteOrder are live sprite ids. The rest are free ids.
	 */
	public static final void initSprites2() {
		spriteCount = 0;
		for (short index = 0; index < 9; index++) {
			spriteOrder[index] = index;
			spriteImages[index] = null;
		}
	}


	/**
	 * Returns -1 when all 9 sprites are in use.
	 */
	public static final short addSprite(Image image, int layer,
			int startX, int startY,
			int holdTime, int holdMode) {
		if (spriteCount >= 9) {
			return -1;
		}
		short sprite = spriteOrder[spriteCount];
		spriteCount++;
		spriteImages[sprite] = image;
		spriteLayers[sprite] = (byte) layer;
		spriteDxs[sprite] = 0;
		spriteDys[sprite] = 0;
		spriteDurations[sprite] = 0;
		spriteModes[sprite] = 0;
		spriteStartXs[sprite] = (short) startX;
		spriteStartYs[sprite] = (short) startY;
		spriteHoldTimes[sprite] = (short) scaleTime(holdTime);
		spriteHoldModes[sprite] = (byte) holdMode;
		spriteExitDxs[sprite] = 0;
		spriteExitDys[sprite] = 0;
		spriteExitDurations[sprite] = 0;
		spriteExitModes[sprite] = 0;
		spriteLastXs[sprite] = 0;
		spriteLastYs[sprite] = 0;
		spriteLastWidths[sprite] = 0;
		spriteLastHeights[sprite] = 0;
		spritePhases[sprite] = 0;
		spriteDrawModes[sprite] = 0;
		spriteTimers[sprite] = 0;
		spriteCenterXs[sprite] = -1000;
		spriteCenterYs[sprite] = -1000;
		// Parked off screen until the first update computes a position.
		spriteDrawXs[sprite] = -1000;
		spriteDrawYs[sprite] = -1000;
		spriteFirstFrame[sprite] = true;
		spriteChanged[sprite] = false;
		spriteRemoved[sprite] = false;
		spriteFinished[sprite] = false;
		spriteEvents[sprite] = 0;
		return sprite;
	}

public static final void setSpriteMotion(short sprite,
			int mode,
			int dx, int dy,
			int duration,
			int exitMode,
			int exitDx,
			int exitDy,
			int exitDuration) {
		// Ignores the -1 from a full pool.
		if (sprite < 0) {
			return;
		}

		spriteModes[sprite] = (byte) mode;
		spriteDxs[sprite] = (short) dx;
		spriteDys[sprite] = (short) dy;
		spriteDurations[sprite] = (short) scaleTime(duration);
		spriteExitModes[sprite] = (byte) exitMode;
		spriteExitDxs[sprite] = (short) exitDx;
		spriteExitDys[sprite] = (short) exitDy;
		spriteExitDurations[sprite] = (short) scaleTime(exitDuration);
		spritePhases[sprite] = 0;
		spriteDrawModes[sprite] = (byte) mode;
		// The timer counts down from the entry duration in phase 0.
		spriteTimers[sprite] = spriteDurations[sprite];
	}


	/**
	 * Takes a position in spriteOrder, not a sprite id. The last live id is swapped in, so order
	 * changes.
	 */
	public static final void removeSprite(int index) {
		spriteCount--;
		short sprite = spriteOrder[index];
		spriteOrder[index] = spriteOrder[spriteCount];
		spriteOrder[spriteCount] = sprite;
		spriteImages[sprite] = null;
	}


	/**
	 * Clears every sprite first. The effect appears at 120,160, blinks while held, and queues
	 * event 52 once removed.
	 */
	public static final void spawnEffect(int imageIndex) {
		initSprites2();
		short effect = addSprite(assetImages[imageIndex],
				0, 120, 160, 2000, 2);
		// A zero entry duration ends phase 0 on the first update. That is only valid while dx and
		// dy are zero, since division by the duration is skipped only then.
		setSpriteMotion(effect, 0, 0, 0, 0,
				1, 0, 0, 500);
		spriteEvents[effect] = 52;
	}

public static final void updateSprites() {
		if (consumeEvent(30)) {
			int hudY = (gameState != 3)
					? 252
					: sessionState - 320 + 252;
			setSpriteMotion(addSprite(assetImages[2],
					0, 50, hudY, 2000, 2), 0, 0, 0, 0, 1,
					0, 0, 500);
		}

		// The index stays put after a removal, because the swapped-in sprite still needs checking.
		for (int index = 0; index < spriteCount;) {
			if (spriteRemoved[spriteOrder[index]]) {
				queueEvent(spriteEvents[spriteOrder[index]]);
				removeSprite(index);
			} else {
				index++;
			}
		}

		for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
			short sprite = spriteOrder[spriteIndex];
			// phase 0 moves in, phase 1 holds, phase 2 moves out
			byte phase = spritePhases[sprite];
			short x = spriteStartXs[sprite];
			short y = spriteStartYs[sprite];
			short timer = spriteTimers[sprite];

			if (phase == 0) {
				short dur = spriteDurations[sprite];
				short dx = spriteDxs[sprite];
				if (dx != 0) {
					// The sprite enters from start plus dx and arrives at start. For example, dx
					// 100, duration 10 and timer 5 give 50.
					x = (short) (x + dx * timer / dur);
				}
				short dy = spriteDys[sprite];
				if (dy != 0) {
					y = (short) (y + dy * timer / dur);
				}
			} else if (phase == 2) {
				short dur = spriteExitDurations[sprite];
				short dx = spriteExitDxs[sprite];
				if (dx != 0) {
					// Exit motion grows from 0 to exitDx as the timer runs down.
					x = (short) (x + dx
							* (spriteExitDurations[sprite] - timer)
							/ dur);
				}
				short dy = spriteExitDys[sprite];
				if (dy != 0) {
					y = (short) (y + dy
							* (spriteExitDurations[sprite] - timer)
							/ dur);
				}
			}

			spriteCenterXs[sprite] = x;
			spriteCenterYs[sprite] = y;

			// Finished sprites are flagged here and removed on the following update, when their
			// event is queued.
			if (spriteFinished[sprite]) {
				spriteRemoved[sprite] = true;
			}

			// A phase ends on the tick its timer is zero, with no decrement that tick.
			if (spriteTimers[sprite] == 0) {
				switch (phase) {
				case 0:
					spritePhases[sprite] = 1;
					spriteDrawModes[sprite] = spriteHoldModes[sprite];
					spriteTimers[sprite] = spriteHoldTimes[sprite];
					break;
				case 1:
					spritePhases[sprite] = 2;
					spriteDrawModes[sprite] = spriteExitModes[sprite];
					spriteTimers[sprite] = spriteExitDurations[sprite];
					break;
				case 2:
					spriteFinished[sprite] = true;
					break;
				default:
					break;
				}
			} else {
				spriteTimers[sprite]--;
			}

			// Every live sprite must have an image.
			Image image = spriteImages[sprite];
			int width = image.getWidth();
			int height = image.getHeight();
			int drawX = spriteCenterXs[sprite] - (width >> 1);
			int drawY = spriteCenterYs[sprite] - (height >> 1);

			// a zero width hides the sprite; modes 2 and 3 blink
			switch (spriteDrawModes[sprite]) {
			case 0:
				width = 0;
				break;
			case 2:
				// Mode 2 hides 4 ticks of every 8. Mode 3 hides 2 of every 4.
				if ((spriteTimers[sprite] & 4) != 0) {
					width = 0;
				}
				break;
			case 3:
				if ((spriteTimers[sprite] & 2) != 0) {
					width = 0;
				}
				break;
			default:
				break;
			}

			spriteDrawXs[sprite] = (short) drawX;
			spriteDrawYs[sprite] = (short) drawY;
			spriteDrawWidths[sprite] = (short) width;
			spriteDrawHeights[sprite] = (short) height;

			// Ored so a change survives until flushSprites handles it.
			spriteChanged[sprite] |= width != spriteLastWidths[sprite]
					|| height != spriteLastHeights[sprite]
					|| drawX != spriteLastXs[sprite]
					|| drawY != spriteLastYs[sprite];
		}
	}


	/**
	 * Invalidates each changed sprite's previous area. It must run before drawSprites overwrites
	 * the last rectangle.
	 */
	public static final void flushSprites() {
		if (spriteCount == 0) {
			return;
		}

		for (int index = 0; index < spriteCount; index++) {
			short sprite = spriteOrder[index];
			if (spriteChanged[sprite]) {
				short oldW = spriteLastWidths[sprite];
				short oldH = spriteLastHeights[sprite];

				if (oldW != 0 && oldH != 0) {
					invalidateRect(spriteLastXs[sprite],
							spriteLastYs[sprite],
							oldW, oldH);
				}

				spriteChanged[sprite] = false;
			}
		}
	}

public static final void drawSprites(byte layer) {
		if (spriteCount == 0) {
			return;
		}

		prepareDraw();

		for (int index = 0; index < spriteCount; index++) {
			short sprite = spriteOrder[index];
			// The first frame is not drawn and records no rectangle, so there is nothing old to
			// clear.
			if (spriteFirstFrame[sprite]) {
				spriteFirstFrame[sprite] = false;
			} else if (!spriteFinished[sprite]
					&& spriteLayers[sprite] == layer) {
				short drawX = spriteDrawXs[sprite];
				short drawY = spriteDrawYs[sprite];
				short drawWidth = spriteDrawWidths[sprite];
				short drawHeight = spriteDrawHeights[sprite];

				if (drawWidth != 0 && drawHeight != 0) {
					graphics.drawImage(spriteImages[sprite],
							drawX, drawY, 0);
				}

				// Recorded even when hidden, so a zero width later means nothing needs clearing.
				spriteLastXs[sprite] = drawX;
				spriteLastYs[sprite] = drawY;
				spriteLastWidths[sprite] = drawWidth;
				spriteLastHeights[sprite] = drawHeight;
			}
		}
	}

    public static final void drawMenuIcon() {
        backBuffer.setClip(0, 0, 240, 320);
        int i2;
        if (bonusLevel == 4) {
            i2 = gameMode == 3 ? 19 : 18;
        } else {
            i2 = isWinScreen() ? 0 : 1;
            if (gameMode == 3) {
                // In gameMode 3 this choice replaces the win-screen frame picked just above.
                i2 = isWinScreen() || thresholdTable ? 2 : 3;
            } else if (bonusLevel == 3) {
                i2 = 4;
            } else if (gameMode == 1) {
                i2 = scrollMax;
            } else if (gameMode == 4) {
                i2 = 15;
            } else if (gameMode == 5) {
                i2 = 16;
            } else if (gameMode == 6) {
                i2 = 17;
            }
            sprites[0].cacheGlyphs(6, 27, 36, -1);
            sprites[0].cacheGlyphs(6, 47, 47, -1);
        }
        drawSpriteById(82, backBuffer, 0, i2, 120, 0);
        updateHudText();
    }

    public static final void resetHud() {
        if (bonusLevel != 4) {
            // -1 never equals a real value, so the next set call always reformats the text.
            shownScore = -1;
            setScore(bonusRound);
            shownTime = -1;
            setTimeLeft(0);
        }
        setProgress(100);
        drawHud();
    }

    public static final void requestRedraw() {
        mapOpenedFromMenu = true;
    }

    public static final void setScore(int score) {
        // Unlike setTimeLeft, this does not mark the HUD dirty. New digits appear on the next
        // redraw triggered by other changes.
        if (score != shownScore) {
            formatNumber(score, GameCanvas.scoreText, 0);
            shownScore = score;
        }
    }

    public static final void setTimeLeft(int time) {
        if (time != shownTime) {
            formatMinutes(time, GameCanvas.timeText);
            shownTime = time;
            mapOpenedFromMenu = true;
        }
    }

    public static final void setLevelLabel(int level) {
        // Levels are shown 1-based in two digits, so level 4 becomes "05".
        formatNumber(level + 1, GameCanvas.levelBytes, 0);
        GameCanvas.hudText[3] = GameCanvas.levelBytes[0];
        GameCanvas.hudText[4] = GameCanvas.levelBytes[1];
    }

    public static final void updateHudText() {
        if (bonusLevel == 4) {
            return;
        }
        byte[] prefix = GameCanvas.getText(1792);
        GameCanvas.hudText[0] = prefix[0];
        GameCanvas.hudText[1] = prefix[1];
        GameCanvas.hudText[2] = 32;
        if (bonusLevel == 3) {
            // bonusLevel 3 shows the two digits prepared by setLevelLabel and blanks the rest.
            GameCanvas.hudText[3] = GameCanvas.levelBytes[0];
            GameCanvas.hudText[4] = GameCanvas.levelBytes[1];
            GameCanvas.hudText[5] = 0;
            GameCanvas.hudText[6] = 0;
            GameCanvas.hudText[7] = 0;
        } else {
            int length = GameCanvas.iconBytes.length;
            int stageNumber = GameCanvas.menuCount + 1;
            int levelNumber = GameCanvas.levelIndex + 1;
            // The layout is two prefix bytes, a space, the stage number padded to two columns,
            // '-', and the level number. A single-digit level ends with a 0 byte. Stage 0 and
            // level 11 give "  1-12" after the prefix.
            GameCanvas.hudText[3] = stageNumber < 10 ? (byte) 32 : (byte) (stageNumber / 10 + 48);
            GameCanvas.hudText[4] = (byte) (stageNumber % 10 + 48);
            GameCanvas.hudText[5] = (byte) 45;
            if (levelNumber < 10) {
                GameCanvas.hudText[6] = (byte) (levelNumber % 10 + 48);
                GameCanvas.hudText[7] = (byte) 0;
            } else {
                GameCanvas.hudText[6] = (byte) (levelNumber / 10 + 48);
                GameCanvas.hudText[7] = (byte) (levelNumber % 10 + 48);
            }
        }
        prefix = null;
    }

    public static final void setProgress(int value) {
        progress = value;
    }

    public static final void setLevelCode(int code) {
        formatNumber(code, GameCanvas.levelLabel, 0);
    }

    public static final void updateTimeBar() {
        if (!gameOver) {
            setScore(bonusRound);
            // The timer counts ticks and the HUD shows it divided by 13, so 1300 ticks shows 100.
            // In countdown mode it shows what is left of layoutValues[6].
            setTimeLeft((countdownMode ? levelParams[6] - score : score) / 13);
        }
    }

    public static final void drawHud() {
        if (graphics == null) {
            return;
        }
        hudGraphics = graphics;
        // Only the top 25-pixel strip is redrawn. drawHud does nothing until display is set.
        graphics.setClip(0, 0, 240, 25);
        drawOffscreen();
        if (bonusLevel != 4) {
            sprites[0].selectPalette(6);
            if (gameMode != 1) {
                GameCanvas.sprites[0].drawText(GameCanvas.hudGraphics, GameCanvas.scoreText,
                        224,//x
                        9,//y
                        10);//size
            }
            GameCanvas.sprites[0].drawText(GameCanvas.hudGraphics, GameCanvas.timeText,
                    119,//x
                    9,//y
                    3);//size
            if (gameMode == 1) {
                int[] barColors = {9167709, -4557, -65536};
                GameCanvas.hudGraphics.setColor(barColors[colorIndex]);
                // energy and cooldown are percentages scaled to a 33-pixel bar, so 50 draws 16
                // pixels. colorIndex must be 0..2.
                GameCanvas.hudGraphics.fillRect(190, 8, 33 * sessionState / 100, 4);
                GameCanvas.hudGraphics.setColor(9167709);
                GameCanvas.hudGraphics.fillRect(96, -10, 33 * cooldown / 100, 4);
            } else if (gameMode == 6) {
                GameCanvas.hudGraphics.setColor(9167709);
                GameCanvas.hudGraphics.fillRect(125, -10, 33 * cooldown / 100, 4);
            }
            if (gameMode == 4 || gameMode == 5 || gameMode == 6) {
                GameCanvas.sprites[0].drawText(GameCanvas.hudGraphics, GameCanvas.levelLabel,
                        87,//x
                        9,//y
                        3);//size
            }
            if (bonusLevel == 3) {
                GameCanvas.hudGraphics.setColor(15258011);
                GameCanvas.hudGraphics.fillRect(58,
                        7,
                        34 * progress / 100, 4);
            }
            if (bonusLevel != 4) {
                GameCanvas.sprites[0].drawText(GameCanvas.hudGraphics, GameCanvas.hudText,
                        7,//x
                        9,//y
                        6);//size
            }
        }
        mapOpenedFromMenu = false;
        hasTimeLimit = true;
    }

    public static final void refreshHud() {
        if (needsRedraw || mapOpenedFromMenu) {
            drawHud();
        }
    }

    public static final void handleSoundKeys() {
        if (consumeEvent(3)) {
            if (!SoundServer.enabled) {
                SoundServer.initSounds();
                SoundServer.enabled = true;
                playSound(233);
            }
        } else if (consumeEvent(4)) {
            GameCanvas.stopSound();
            if (SoundServer.enabled) {
                SoundServer.stopAll();
                SoundServer.enabled = false;
                System.out.println("Now sounds are false.....");
            }
        }
        // startNewLevel gates vibrate2. Turning it on buzzes twice as feedback.
        if (consumeEvent(5)) {
            startNewLevel = true;
            vibrate2();
            vibrate2();
        } else if (consumeEvent(6)) {
            startNewLevel = false;
        }
    }

    public static final void playSound(int id) {
        if (id >= 0 && !soundActive) {
            soundActive = false;
            SoundServer.playSoundNoLoop(id);
        }
    }

    public static final void playSoundEffect(int n2, boolean loop) {
        if (SoundServer.enabled && n2 >= 0) {
            if (loop) {
                SoundServer.playSound(n2, -1);
            } else {
                SoundServer.playSoundNoLoop(n2);
            }
            soundActive = true;
        }
        soundActive = false;
    }

    public static void stopSound() {
        SoundServer.stopAll();
        soundActive = false;
    }

    public static final void playTone(int index) {
        GameCanvas.stopSound();
        // The index wraps around the tone list. toneIds must not be empty, or the modulo throws.
        // The current sound is stopped first so tones never overlap.
        short s = sliderX[index % sliderX.length];
        GameCanvas.playSoundEffect(s, false);
        previousToneId = s;
    }

    public static final void vibrate2() {
        if (startNewLevel) {
            try {
                SplashScreen owner = engine;
                Display.getDisplay(SplashScreen.host).vibrate(500);
            }
            catch (Exception var0) {
            }
        }
    }

    public static final void loadLevelTable() {
        DataInputStream dataInputStream = GameCanvas.openResource(31);
        try {
            saveByteCount = dataInputStream.readInt();
            // saveBytes holds 6 entries and the label arrays hold 30. Larger counts throw, the
            // exception is caught, and the tables stay partly filled.
            for (int i = 0; i < saveByteCount; ++i) {
                GameCanvas.saveBytes[i] = dataInputStream.readByte();
            }
            maxRows = dataInputStream.readInt();
            for (int i = 0; i < maxRows; ++i) {
                GameCanvas.labelStarts[i] = dataInputStream.readShort();
                GameCanvas.labelLengths[i] = dataInputStream.readShort();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void resetRound() {
        bonusRound = 0;
        sessionScore = 0;
    }

    public static final void drawRewardEffect() {
        if (consumeEvent(36)) {
            bonusRound = 0;
        }
        if (consumeEvent(31) && !gameOver && bonusLevel != 4 && (Unit.idleStreak >= 2 || GameCanvas.bonusPending && !GameCanvas.bonusClaimed)) {
            int imageIndex;
            if (GameCanvas.bonusPending && !GameCanvas.bonusClaimed) {
                GameCanvas.bonusClaimed = true;
                imageIndex = 6 + 11;
            } else {
                int step;
                // step counts the leading thresholds the streak has reached, so the image is the
                // last reached one, starting at index 6. A pending unclaimed bonus instead uses
                // image 17, and only once.
                for (step = 0; step < GameCanvas.streakThresholds.length && Unit.idleStreak >= GameCanvas.streakThresholds[step]; ++step) {
                }
                imageIndex = 6 + step - 1;
            }
            // The + is applied before >> 1, so this is the midpoint. From 100 and rally 140 the
            // result is 120.
            int centerX = Unit.lastFromX + Unit.rallyX >> 1;
            int x = GameCanvas.centerImageX(GameCanvas.assetImages[imageIndex], centerX, 2);
            int centerY = Unit.lastFromY + Unit.rallyY >> 1;
            GameCanvas.setSpriteMotion(GameCanvas.addSprite(GameCanvas.assetImages[imageIndex], 0, x, centerY, 500, 3), 0, 0, 0, 100, 1, 0, -20, 500);
        }
    }

    public static final void addScore(int n2) {
        // Points count while the game runs or after a clear, never when bonusLevel is 4.
        if ((!gameOver || levelCleared) && bonusLevel != 4) {
            bonusRound += n2;
            sessionScore += n2;
        }
    }

    public static final void loadGame() {
        // Everything is zeroed first. If a read fails part way, fields read so far keep their
        // values and the rest stay at zero.
        GameCanvas.resetProgress();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("saves", true);
            // On first run the store is empty. An empty record is added so that saveGame's
            // setRecord(1) has a target, and defaults are then written at once.
            if (recordStore.getNumRecords() == 0) {
                bonusMode = true;
                recordStore.addRecord(null, 0, 0);
                recordStore.closeRecordStore();
                SoundServer.setLevel(100);
                GameCanvas.saveGame();
            } else {
                bonusMode = false;
                // Load records
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                storyScore = dataInputStream.readInt();
                storyTime = dataInputStream.readInt();
                storyIdleTime = dataInputStream.readInt();
                storyBonus = dataInputStream.readInt();
                storyCoins = dataInputStream.readInt();
                bestScore14 = dataInputStream.readInt();
                bestBoardLevel = dataInputStream.readInt();
                endlessTime = dataInputStream.readInt();
                endlessIdleTime = dataInputStream.readInt();
                endlessBonus = dataInputStream.readInt();
                GameCanvas.difficulty = dataInputStream.readByte();
                GameCanvas.colorSetting = dataInputStream.readByte();
                GameCanvas.selectDifficulty = dataInputStream.readByte();
                GameCanvas.controlSetting = dataInputStream.readByte();
                GameCanvas.unlockedBits = dataInputStream.readLong();
                GameCanvas.optionFlags = dataInputStream.readByte();
                GameCanvas.statusBits = dataInputStream.readShort();
                for (int n2 = 0; n2 < 11; ++n2) {
                    GameCanvas.stageStars[n2] = dataInputStream.readLong();
                }
                GameCanvas.playCount = dataInputStream.readInt();
                SoundServer.setLevel(dataInputStream.readByte());
                // Bit 2 of optionFlags stores startNewLevel, and bits 4..5 store bonusLevel2.
                startNewLevel = GameCanvas.isFlagSet(2);
                // Mask 48 holds bits 4..5, so this yields 0..3. For example, optionFlags 42 gives
                // 42 & 48 = 32, and 32 >> 4 = 2.
                bonusLevel2 = GameCanvas.getFlagValue(48, 4);
            }
        }
        catch (Exception exception) {
        }
    }

    public static final void resetProgress() {
        bonusRound = 0;
        storyScore = 0;
        storyTime = 0;
        storyIdleTime = 0;
        storyBonus = 0;
        storyCoins = 0;
        bestScore14 = 0;
        endlessTime = 0;
        endlessIdleTime = 0;
        endlessBonus = 0;
        bestBoardLevel = 0;
        GameCanvas.difficulty = 0;
        GameCanvas.colorSetting = 0;
        GameCanvas.selectDifficulty = 0;
        GameCanvas.controlSetting = 0;
        GameCanvas.unlockedBits = 0L;
        GameCanvas.optionFlags = 0;
        GameCanvas.statusBits = 0;
        for (int n2 = 0; n2 < 11; ++n2) {
            GameCanvas.stageStars[n2] = 0L;
        }
        GameCanvas.playCount = 0;
    }

    public static final void saveGame() {
        if (bonusLevel == 2) {
            storyScore = bonusRound;
            storyTime += score;
            storyIdleTime += delayTicks;
            storyBonus += bonusAccum;
            storyCoins += coins;
        } else if (bonusLevel == 3) {
            bestScore14 = Math.max(bestScore14, bonusRound);
            bestBoardLevel = Math.max(bestBoardLevel, rangeEnd);
            endlessTime += score;
            endlessIdleTime += delayTicks;
            endlessBonus += bonusAccum;
        }
        // The per-level counters are zeroed after being added in, so a second save does not count
        // the same level twice.
        score = 0;
        delayTicks = 0;
        bonusAccum = 0;
        coins = 0;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order here must match the read order in loadGame field for field. Adding,
            // removing or reordering a field makes existing saves misread.
            dataOutputStream.writeInt(storyScore);
            dataOutputStream.writeInt(storyTime);
            dataOutputStream.writeInt(storyIdleTime);
            dataOutputStream.writeInt(storyBonus);
            dataOutputStream.writeInt(storyCoins);
            dataOutputStream.writeInt(bestScore14);
            dataOutputStream.writeInt(bestBoardLevel);
            dataOutputStream.writeInt(endlessTime);
            dataOutputStream.writeInt(endlessIdleTime);
            dataOutputStream.writeInt(endlessBonus);
            dataOutputStream.writeByte(GameCanvas.difficulty);
            dataOutputStream.writeByte(GameCanvas.colorSetting);
            dataOutputStream.writeByte(GameCanvas.selectDifficulty);
            dataOutputStream.writeByte(GameCanvas.controlSetting);
            dataOutputStream.writeLong(GameCanvas.unlockedBits);
            // The flag bits must be updated before optionFlags is written, or the saved byte would
            // hold the previous vibration and bonusLevel2 values.
            GameCanvas.setFlag(2, startNewLevel);
            GameCanvas.setFlagBits(48, 4, bonusLevel2);
            dataOutputStream.writeByte(GameCanvas.optionFlags);
            dataOutputStream.writeShort(GameCanvas.statusBits);
            for (int n2 = 0; n2 < 11; ++n2) {
                dataOutputStream.writeLong(GameCanvas.stageStars[n2]);
            }
            dataOutputStream.writeInt(GameCanvas.playCount);
            // The sound level is stored as one byte. The default of 100 fits.
            dataOutputStream.writeByte((byte) SoundServer.currentLevel);
            byte[] result = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("saves", false);
            // Record 1 always exists here, because loadGame adds an empty record on first run
            // before its first save. Any failure is swallowed and the save is lost silently.
            recordStore.setRecord(1, result, 0, result.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void startLevel() {
        GameCanvas.pickLevel();
        GameCanvas.resetRound();
        boolean bl2 = GameCanvas.isFlagSet(4);
        GameCanvas.setSpriteVariants(bl2, !bl2);
        GameCanvas.setSpritePalettes(GameCanvas.colorSetting, GameCanvas.selectDifficulty, GameCanvas.controlSetting);
    }


    // Each stage entry packs one 4-bit star value per level.
    public static final int getStars(int n2, int n3) {
        // Level n3 sits at bits 4*n3..4*n3+3 of stage n2's long, so there is room for 16 fields.
        // For level 3 the shift is 12 and the mask 15. Field 10 is used elsewhere as a per-stage
        // marker.
        return (int) (GameCanvas.stageStars[n2] >> (n3 << 2)) & 15;
    }

    public static final void setStars(int n2, int n3, int n4) {
        if (n4 > GameCanvas.getStars(n2, n3)) {
            int n5 = n3 << 2;
            long packed = GameCanvas.stageStars[n2];
            // Clears the 4-bit field, then ORs in the new value. n4 must be 0..15 or its high bits
            // spill into the next level's field. The guard means stars only ever rise. For
            // example, 2 stored and 3 offered gives 3, while 1 offered keeps 2.
            GameCanvas.stageStars[n2] = packed & ~(15L << n5) | (long) n4 << n5;
        }
    }


    /**
     * Takes the first stage whose field 10 is at most 1, then its first level with at most 1 star.
     * If no level qualifies, levelIndex is left unchanged. Once stage 9's field 10 exceeds 1, both
     * are picked at random with bounds 10 and 11.
     */
    public static final void pickLevel() {
        if (GameCanvas.getStars(9, 10) <= 1) {
            GameCanvas.menuCount = GameCanvas.findFreeSlot();
            for (int n2 = 0; n2 < 10; ++n2) {
                if (GameCanvas.getStars(GameCanvas.menuCount, n2) > 1) continue;
                GameCanvas.levelIndex = n2;
                return;
            }
        } else {
            GameCanvas.menuCount = GameCanvas.nextRandom(10);
            GameCanvas.levelIndex = GameCanvas.nextRandom(11);
        }
    }

    public static final int findFreeSlot() {
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.getStars(i, 10) > 1) continue;
            return i;
        }
        // Falls back to 9 when every stage's field 10 is above 1.
        return 9;
    }

    public static final boolean isFlagSet(int n2) {
        return (GameCanvas.optionFlags & n2) != 0;
    }

    public static final int getFlagValue(int n2, int n3) {
        return (GameCanvas.optionFlags & n2) >> n3;
    }

    public static final void setFlag(int n2, boolean bl2) {
        if (bl2) {
            GameCanvas.optionFlags |= n2;
        } else {
            GameCanvas.optionFlags &= ~n2;
        }
    }

    public static final void setFlagBits(int n2, int n3, int n4) {
        // Clears the masked bits, then ORs in n4 << n3. n4 must fit the mask, or bits outside it
        // get set. bonusLevel2 = 3 with shift 4 gives 48.
        GameCanvas.optionFlags &= ~n2;
        GameCanvas.optionFlags |= n4 << n3;
    }

    public static final void unlock(int i) {
        // Bit i of the 64-bit mask. Java uses only the low 6 bits of i for a long shift.
        GameCanvas.unlockedBits |= 1L << i;
    }

    public static final boolean isUnlocked(int i) {
        return (GameCanvas.unlockedBits & 1L << i) != 0L;
    }

    public static final boolean isWinScreen() {
        return bonusLevel == 2;
    }

    public static final void markLoaded() {
        GameCanvas.optionFlags = (byte) (GameCanvas.optionFlags | 8);
    }

    public static final boolean isLoaded() {
        return (GameCanvas.optionFlags & 8) != 0;
    }

    public static final void initIdentityMap() {
        for (int i = 0; i < 256; ++i) {
            GameCanvas.identityMap[i] = (byte) i;
        }
    }

    public static final BitmapFont loadSprite(int id, byte[] map) {
        BitmapFont font = new BitmapFont();
        font.load(GameCanvas.loadResource(id), 0);
        font.charMap = map;
        return font;
    }

    public static final void loadSprites() {
        // The identity map must be filled before fonts are created, because each text byte indexes
        // its glyph directly.
        initIdentityMap();
        sprites[0] = loadSprite(38, identityMap);
        sprites[1] = loadSprite(39, identityMap);
    }


    /**
     * Fills right to left with fixed width and keeps only the low digits. 1234 into a 3-byte array
     * gives "234", and 5 into 2 bytes gives "05". The last `start` bytes are left untouched.
     */
    public static final void formatNumber(int value, byte[] out, int start) {
        for (int i = out.length - 1 - start; i >= 0; i--) {
            out[i] = (byte) (48 + (value % 10));
            value /= 10;
        }
    }

    public static final void trimLeadingZeros(byte[] buffer, int length) {
        GameCanvas.trimZeros(buffer, length, 1);
    }


    /**
     * Turns leading '0' bytes into 0 but stops before the last startOffset + margin bytes, so at
     * least margin digits survive. With "0042" and a margin of 1 the result is {0,0,'4','2'}; with
     * "0000" it is {0,0,0,'0'}.
     */
    public static final void trimZeros(byte[] array, int startOffset, int margin) {
        int target = array.length - startOffset - margin;
        int i = 0;
        while (i < target && array[i] == 48) {
            array[i++] = 0;
        }
    }

    public static final byte[] concatBytes(byte[][] byteArrays) {
        int totalLength = 0;
        for (int i = 0; i < byteArrays.length; ++i) {
            totalLength += byteArrays[i].length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (int j = 0; j < byteArrays.length; ++j) {
            int length = byteArrays[j].length;
            System.arraycopy(byteArrays[j], 0, result, offset, length);
            offset += length;
        }
        return result;
    }


    // "%i" and "%j" are replaced by the two numbers, "%%" by a single percent sign.
    public static final byte[] substitutePlaceholders(byte[] input, int arg1, int arg2) {
        int dst = 0;
        for (int src = 0; src < input.length; ++src) {
            int n = input[src];
            if (n == 37) {
                n = input[++src];
                if (n == 37) {
                    GameCanvas.outputBytes[dst++] = (byte) n;
                    continue;
                }
                switch (n) {
                    case 105: {
                        dst += GameCanvas.writeNumber(arg1, GameCanvas.outputBytes, dst);
                        break;
                    }
                    case 106: {
                        dst += GameCanvas.writeNumber(arg2, GameCanvas.outputBytes, dst);
                        break;
                    }
                }
                continue;
            }
            GameCanvas.outputBytes[dst++] = (byte) n;
        }
        byte[] result = new byte[dst];
        System.arraycopy(GameCanvas.outputBytes, 0, result, 0, result.length);
        return result;
    }

    public static final int writeNumber(int value, byte[] data, int offset) {
        int i;
        int digits = 0;
        // Counts digits until i reaches 0, so inner zeros still count: 305 gives 305, 30, 3, which
        // is 3 digits. A value of 0 gives 0 digits and writes nothing.
        for (i = value; i % 10 != 0 || i / 10 != 0; i /= 10) {
            ++digits;
        }
        i = value;
        int pos = offset + digits - 1;
        while (pos >= offset) {
            data[pos] = (byte) (48 + i % 10);
            i /= 10;
            --pos;
        }
        return digits;
    }

    public static final void loadLevelData() {
        try {
            DataInputStream dataInputStream = GameCanvas.openResource(93);
            int n2 = dataInputStream.readInt();
            int n3 = 11;
            for (int i = 0; i < n2; ++i) {
                dataInputStream.readFully(levelLinks, i + 1 << 2, 4);
                GameCanvas.stageCount[i] = dataInputStream.readShort();
                GameCanvas.stageRows[i] = dataInputStream.readShort();
                // Every stage record has 11 level entries except the last, which has 15, matching
                // the 15-wide inner arrays.
                if (i == n2 - 1) {
                    n3 = 15;
                }
                for (int j = 0; j < n3; ++j) {
                    GameCanvas.tileLayouts[i][j] = dataInputStream.readShort();
                    GameCanvas.dialogTable[i][j] = dataInputStream.readShort();
                    GameCanvas.tileLayoutsC[i][j] = dataInputStream.readShort();
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Set to -1 so that the first resetLevelState after loading never counts as a retry of the
        // same level.
        GameCanvas.lastCol = -1;
        GameCanvas.lastStage = -1;
        nextBonus = 0;
    }

    public static final void loadCurrentLevel() {
        short n2;
        GameCanvas.bonusPoints = 0;
        if (bonusLevel == 4) {
            n2 = GameCanvas.trainingStages[GameCanvas.trainingIndex];
            GameCanvas.skipLevels(GameCanvas.trainingIndex);
        } else if (bonusLevel == 3) {
            // bonusLevel 3 always uses resource 213. bonusLevel 4 takes its stage from
            // trainingStages instead of the layout table.
            n2 = 213;
        } else {
            n2 = GameCanvas.tileLayouts[GameCanvas.menuCount][GameCanvas.levelIndex];
        }
        // Kept so that reloadStage can reopen the same resource later.
        GameCanvas.stageResource = n2;
        GameCanvas.loadStage(n2);
    }

    public static final void resetLevelState() {
        GameCanvas.coins = 0;
        GameCanvas.bonusAccum = 0;
        GameCanvas.delayTicks = 0;
        if (bonusLevel == 4) {
            GameCanvas.attemptCount = 1;
            GameCanvas.lessonStep = 0;
        } else if (bonusLevel == 3) {
            GameCanvas.attemptCount = 1;
            GameCanvas.comboCount = 0;
        } else {
            // Replaying the same stage and level counts as a retry: attemptCount grows. comboCount
            // goes back to 0 once it reaches 2, otherwise a lost game sets it to 1. Any other
            // level resets both.
            if (GameCanvas.lastStage == GameCanvas.menuCount && GameCanvas.lastCol == GameCanvas.levelIndex) {
                if (GameCanvas.comboCount == 2) {
                    GameCanvas.comboCount = 0;
                } else {
                    GameCanvas.comboCount = GameCanvas.gameOver && !GameCanvas.levelCleared ? 1 : GameCanvas.comboCount;
                }
                ++GameCanvas.attemptCount;
            } else {
                GameCanvas.comboCount = 0;
                GameCanvas.attemptCount = 1;
            }
            GameCanvas.lastStage = GameCanvas.menuCount;
            GameCanvas.lastCol = GameCanvas.levelIndex;
        }
        score = 0;
        GameCanvas.roundTicks = 0;
        GameCanvas.roundMoves = 0;
        GameCanvas.gameOver = false;
        // With bonusLevel 2 the round starts from the carried storyScore, since saveGame stores
        // storyScore from bonusRound in that mode.
        if (bonusLevel == 2) {
            bonusRound = GameCanvas.storyScore;
        } else {
            bonusRound = 0;
        }
        GameCanvas.pendingEffect = null;
        GameCanvas.roundBonus = 0;
    }

    public static final void loadStage(int id) {
        try {
            DataInputStream uis = GameCanvas.openResource(id);
            GameCanvas.currentWave = 0;
            GameCanvas.waveCount = 1;
            // The stream is sequential. The config must be read before the mode-specific block,
            // and the bonus bytes and state follow it, so the read order here must follow the
            // resource layout.
            GameCanvas.loadConfig(uis);
            Unit.initUnits();
            GameCanvas.flashTimer = 0;
            switch (gameMode) {
                case 0:
                    Unit.loadUnits(uis);
                    break;
                case 1:
                    loadStageData(uis);
                    break;
                case 2:
                    loadLevels(uis);
                    break;
                case 3:
                    loadLevel(uis);
                    break;
                case 4:
                    loadRoutes(uis);
                    break;
                case 5:
                    loadTrackSpeeds(uis);
                    break;
                case 6:
                    loadItems(uis);
                    break;
                default:
                    break;
            }
            if ((GameCanvas.timer & 1) != 0) {
                Unit.setFreeze(true, true);
            }
            int count = uis.readInt();
            nextBonus = count;
            bonusTotal = count;
            // Bytes are stored from the highest index down, so the first byte read ends at index
            // count-1 and the last at index 0. count above 20 overflows pendingBits and aborts the
            // load.
            while (count-- > 0) {
                GameCanvas.pendingBits[count] = uis.readByte();
            }
            Unit.setBounds();
            GameCanvas.loadState(uis);
            if (gameMode == 1) {
                loadTutorial();
            }
            GameCanvas.computeLevels();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void scaleLayout() {
        int[] nArray = levelParams;
        nArray[2] = GameCanvas.scaleTime(nArray[2]);
        nArray = levelParams;
        nArray[3] = GameCanvas.scaleTime(nArray[3]);
        nArray = levelParams;
        // Entries 4 and 5 are per-mille of the 240-pixel width, so 500 becomes 120. The other
        // entries go through scaleTime.
        nArray[4] = nArray[4] * 240 / 1000;
        nArray = levelParams;
        nArray[5] = nArray[5] * 240 / 1000;
        nArray = levelParams;
        nArray[6] = GameCanvas.scaleTime(nArray[6]);
        nArray = levelParams;
        nArray[7] = GameCanvas.scaleTime(nArray[7]);
    }

    public static final void reloadStage() {
        // Pack 25 is loaded only for this reread. It is unloaded even if reading fails, because
        // the catch does not rethrow.
        GameCanvas.loadPack(25);
        try {
            DataInputStream dataInputStream = GameCanvas.openResource(GameCanvas.stageResource);
            GameCanvas.loadConfig(dataInputStream);
            // Only the config and, for modes 0 and 3, their block are reread. Units and state are
            // not reset here.
            if (gameMode == 0) {
                Unit.loadUnits(dataInputStream);
            } else if (gameMode == 3) {
                loadLevel(dataInputStream);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        GameCanvas.unloadPack(25);
    }


	/**
	 * Reads one level record field by field, so the read order must match the stored layout
	 * exactly. Any exception ends the read silently, and every field after the failure keeps its
	 * value from the previous level.
	 */
	public static final void loadConfig(DataInputStream in) {
		try {
			int i;
			int count;

			gameType = in.readByte();
			gameMode = in.readByte();
			backSpriteId = in.readShort();
			backFrame = in.readByte();
			backPalette = in.readByte();
			frontSpriteId = in.readShort();
			frontFrame = in.readByte();
			frontPalette = in.readByte();
			timeLimit = in.readShort();
			difficulty = in.readByte();

			{
				useAltPalette = in.readByte() != 0;
				useDarkPalette = in.readByte() != 0;
			}

			nextBonus = in.readByte();

			timerMode = in.readInt();
			warnTime = scaleTime(in.readInt());
			timerParam = in.readInt();
			// The end time is relative: it is the warning time plus a second scaled span, not an
			// absolute value.
			endTime = warnTime + scaleTime(in.readInt());
			progressRange = in.readByte();
			progressValue = in.readByte();
			dropSpeed = in.readByte();

			// The base copy is kept so the live odds can change during play and still be restored
			// from it.
			for (i = 0; i < 21; i++) {
				bubbleOddsBase[i] = in.readByte();
				bubbleOdds[i] = bubbleOddsBase[i];
			}

			count = in.readInt();
			// At most 10 parameters are kept, and slots at or past count are set to 0.
			for (i = 0; i < 10; i++) {
				levelParams[i] = i < count ? in.readInt() : 0;
			}

			scaleLayout();

			// Slot 9 of the level parameters is the target score. It is read only after
			// applyConfig has run.
			targetScore = levelParams[9];

			// The launcher arrays hold 4 entries. A larger count throws, and the catch then skips
			// the rest of the record.
			launcherCount = in.readInt();
			for (i = 0; i < launcherCount; i++) {
				launcherX[i] = in.readShort();
				launcherY[i] = in.readShort();
				launcherKind[i] = in.readByte();
				launcherColor[i] = in.readByte();
				launcherDir[i] = in.readByte();
				launcherRate[i] = in.readByte();
				// This is a spare byte in each launcher record. It is read only to keep the stream
				// aligned.
				in.readByte();
			}

			itemAreaWidth = in.readShort();
			itemAreaHeight = in.readShort();
			itemAreaKind = in.readByte();
			itemPage = in.readByte();
			in.readByte();
			in.readByte();
			itemStyle = in.readByte();

			choiceCount = in.readInt();
			for (i = 0; i < choiceCount; i++) {
				itemX7[i] = in.readShort();
				itemY[i] = in.readShort();
				itemKind7[i] = in.readByte();
				itemColor[i] = in.readByte();
				// Two bytes in each item record are skipped to keep the stream aligned.
				in.readByte();
				in.readByte();
				itemValue[i] = in.readByte();
			}

			altCount = in.readInt();
			for (i = 0; i < altCount; i ++) {
				floatItemX[i] = in.readShort();
				floatItemY[i] = in.readShort();
				floatItemKind[i] = in.readByte();
				floatItemColor[i] = in.readByte();
				in.readByte();
				in.readByte();
				floatItemValue[i] = in.readByte();
			}

		} catch (Exception e) {
		}
	}


	/**
	 * This redraws the level scene into the back buffer in steps 1 to 6, which must come in order.
	 * Steps 1 and 3 load a sprite into activeDialog, and steps 2 and 4 draw it and release it.
	 * Step 6 records what was drawn so later calls can return early.
	 */
	public static final void updateBounds(int eventId) {
		// nothing to redraw while the drawn scene still matches the level setup
		if (frameCount == 6   && 
			backSpriteId == drawnBackSpriteId && backFrame == drawnBackFrame && backPalette == drawnBackPalette &&
			frontSpriteId == drawnFrontSpriteId && frontFrame == drawnFrontFrame && frontPalette == baseX &&
			drawnWallLeft == levelParams[4] && drawnWallRight == levelParams[5]) {
			activeFont = null;
			return;
		}
		switch (eventId) {
			default:
				break;
			case 1:
				if (backSpriteId >= 0) {
					activeFont = loadRawSprite(backSpriteId, false);
					activeFont.directDraw = true;
					activeFont.cacheEnabled = true;
				}
				break;
				
			case 2:
				if (activeFont != null) {
					activeFont.selectPalette(backPalette);
					// Frames are drawn at 120,160, the centre of the 240x320 screen.
					activeFont.drawOverlayFrame(backBuffer, backFrame, 120, 160);
					activeFont.clearCache();
				}
				activeFont = null;
				break;
				
			case 3:
				if (frontSpriteId >= 0) {
					activeFont = loadRawSprite(frontSpriteId, false);
					activeFont.directDraw = true;
					activeFont.cacheEnabled = true;
				}
				break;
				
			case 4:
				if (activeFont != null) {
					activeFont.selectPalette(frontPalette);
					activeFont.drawOverlayFrame(backBuffer, frontFrame, 120, 160);
					activeFont.clearCache();
				}
				activeFont = null;
				break;
				
			case 5:
				if (gameType != 3) {
					activeFont = getSpriteDefault(64);
					activeFont.drawOverlayFrame(backBuffer, 0, 120, 268);
					activeFont = null;
				}
				break;
				
			case 6:
				if (levelParams[4] > 0 || levelParams[5] > 0) {
					if (gameType != 3) {
						activeFont = loadRawSprite(87, false);
					} else {
						activeFont = loadRawSprite(88, false);
					}
					activeFont.directDraw = true;
					activeFont.cacheEnabled = true;
					System.out.println(" LevelParams.WALL_LEFT_LIMIT . 4 LevelParams.WALL_RIGHT_LIMIT. 5");
					
					// The wall frames go near the left edge (x 8) and the right edge (x 232).
					activeFont.drawOverlayFrame(backBuffer, 0, 8, 160);
					activeFont.drawOverlayFrame(backBuffer, 1, 232, 160);

					activeFont = null;
				}
				drawnBackSpriteId = backSpriteId;
				drawnBackFrame = backFrame;
				drawnBackPalette = backPalette;
				drawnFrontSpriteId = frontSpriteId;
				drawnFrontFrame = frontFrame;
				baseX = frontPalette;
				drawnWallLeft = levelParams[4];
				drawnWallRight = levelParams[5];
				frameCount = 6;
				if (gameType == 3) {
					overlaySprite = getSpriteDefault(64);
					leftButton = getSpriteDefault(83);
				}
		}
	}


	/**
	 * This is one loading step per index. Index 3 does nothing. After step 7 the scratch buffers
	 * are gone, and every later call returns at once.
	 */
	public static final void loadAssets(int idx) {
		if (assetsUnloaded) {
			return;
		}
		switch (idx) {
			case 0:
				// 240x18 is 4320 pixels, which is the size of pixelBuffer and the cap used in
				// renderImage.
				buffer2 = Image.createImage(240, 18);
				pixelBuffer = new int[4320];
				break;
			case 1:
				assetImages[0] = renderImage(4106, 1, 0);
				assetImages[1] = renderImage(4107, 1, 0);
				break;
			case 2:
				assetImages[2] = renderImage(4097, 0, 0);
				break;
			case 4:
				assetImages[4] = renderImage(4096, 1, 0);
				break;
			case 5:
				assetImages[3] = renderImage(4099, 1, 0);
				break;
			case 6:
				// assetImages has 18 slots starting from 6, so iconIds can hold at most 12
				// entries.
				for (int i = 0; i < textIds.length; i++) {
					assetImages[6 + i] = renderImage(textIds[i], 0, 0);
				}
				break;
			case 7:
				buffer2 = null;
				pixelBuffer = null;
				assetsUnloaded = true;
				break;
		}
	}


	/**
	 * This returns null once the scratch buffers are freed, or when the text needs more than 4320
	 * pixels.
	 */
	public static final Image renderImage(int textId, int spriteId, int paletteId) {
		if (buffer2 == null || pixelBuffer == null) return null;
		byte[] data;
		Image img;
		data = getText(textId);
		BitmapFont sprite = sprites[spriteId];
		sprite.measureText(data, false);
		int w = BitmapFont.textWidth;
		int h = BitmapFont.textHeight;
		int pts = w * h;
		if (pts > 4320) return null;
		// magenta background becomes transparent in the resulting image
		Graphics g = buffer2.getGraphics();
		g.setColor(0xFFFF00FF);
		g.fillRect(0, 0, w, h);
		sprite.selectPalette(paletteId);
		sprite.drawText(g, data, 0, 0, 0);
		buffer2.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
		// MicroEmulator's Graphics has no getDisplayColor; its true-colour display keeps magenta as
		// it is.
		int transpKey = 0xFFFF00FF;
		transpKey = transpKey | 0xFF000000;
		for (int i = 0; i < pts; i ++) {
			int c = pixelBuffer[i];
			pixelBuffer[i] = c == transpKey ? 0x00000000 : c | 0xFF000000;
		}
		// A zero width or height gives a 1x1 image instead of an empty RGB image.
		if(w == 0 || h == 0){
			img = Image.createImage(1, 1);
		}
		else{
			img = Image.createRGBImage(pixelBuffer, w, h, true); 
		}
		return img;
	}

public static final void ensureTitleSprite() {
		if (hudSprite == null) {
			hudSprite = getSpriteDefault(72);
		}
	}

public static final void initCarrier() {
		carrierState = 0;
		pendingDeliveries = 0;
		carrierSprite = spawnSpriteAt(hudSprite, 0, 0, 0, 0, 0, 2, true);
		setActive(carrierSprite, false);
		cargoSprite = spawnSpriteAt(getSpriteDefault(69), 0, 0, 0, 0, 1, 2, true);
		setActive(cargoSprite, false);
	}

public static final boolean isSlotFree(Unit unit, int slot) {
		// Units in state -1 never count as having a free slot.
		return unit.cellIndex != -1 && unit.members[slot] == null && unit.canMoveTo(slot, false);
	}


	// Picks a random unit with a free slot and sends the carrier to it;
	// while the carrier is busy the request is queued.
	public static final void startDelivery() {
		if (carrierState != 0) {
			pendingDeliveries++;
			return;
		}
		targetUnit = null;
		// Slot 1 is preferred over slot 2 when both are free.
		Unit[] candidates = new Unit[Unit.activeCount];
		int found = 0;
		for (int i = 0; i < Unit.activeCount; i++) {
			Unit unit = Unit.activeUnits[i];
			if (isSlotFree(unit, 1) || isSlotFree(unit, 2)) {
				candidates[found] = unit;
				found++;
			}
		}
		if (found > 0) {
			targetUnit = candidates[nextRandom(found)];
			targetSlot = isSlotFree(targetUnit, 1) ? 1 : 2;
			cargoColor = Unit.lastOrigin < 0 ? randomShot() : Unit.lastOrigin;
			carrierFlipped = Unit.sideCount == 3;
			// The carrier starts 25 px beyond the left or right edge of the 240 px screen.
			carrierStartX = carrierFlipped ? -25 : 265;
			carrierStartY = 160;
			// The sum is in 16.16 fixed point, shifted to pixels as a whole. The slot offset is
			// slotDx*19 px plus slotDy*10 px.
			int slotX = targetUnit.posX + Unit.dirXOf(targetSlot) * 1245184 + Unit.dirYOf(targetSlot) * 655360 >> 16;
			// The flight lasts the horizontal distance divided by 6 ticks. For example, starting
			// at 265 with a slot at 85 gives 30 ticks.
			carrierTimer = carrierDuration = (carrierStartX - slotX < 0 ? -(carrierStartX - slotX) : carrierStartX - slotX) / 6;
			// The duration is kept at 1 or more because updateCarrier divides by it.
			if (carrierDuration == 0) {
				carrierDuration = 1;
				carrierTimer = 1;
			}
			carrierState = 1;
			int anim = carrierFlipped ? 1 : 0;
			setAnim(carrierSprite, anim, 2);
			setPosition(carrierSprite, carrierStartX, carrierStartY);
			setActive(carrierSprite, true);
			setAnim(cargoSprite, cargoColor, 2);
			setActive(cargoSprite, true);
			return;
		}
	}

public static final void startFlyBy(int y, boolean flipped) {
		if (carrierState != 0) {
			return;
		}
		carrierState = 4;
		carrierFlipped = flipped;
		carrierTimer = carrierDuration = scaleTime(3000);
		carrierStartX = !carrierFlipped ? -25 : 265;
		carrierTargetX = carrierFlipped ? -25 : 265;
		carrierTargetY = y;
		carrierStartY = y;
		int anim = carrierFlipped ? 1 : 0;
		setAnim(carrierSprite, anim, 2);
		setPosition(carrierSprite, carrierStartX, carrierStartY);
		setActive(carrierSprite, true);
	}

public static final void updateCarrier() {
		// Event 28 requests a delivery. Requests made while the carrier is busy are counted and
		// served one per tick once it is idle.
		if (consumeEvent(28)) {
			startDelivery();
		}
		if (carrierState == 0 && pendingDeliveries > 0) {
			pendingDeliveries--;
			startDelivery();
		}
		if (carrierState != 0) {
			int remaining = 0;
			// States: 0 idle, 1 flying in, 2 holding at the slot, 3 flying out, 4 fly-by.
			if (carrierState == 1) {
				// The slot position is re-read every tick so the carrier follows a moving target.
				// If the target stops being in motion or its slot gets filled, the cargo is
				// dropped.
				if (targetUnit.actionDelay < 0 && targetUnit.members[targetSlot] == null) {
					carrierTargetX = targetUnit.posX + Unit.dirXOf(targetSlot) * 1245184 + Unit.dirYOf(targetSlot) * 655360 >> 16;
					// The vertical slot offset is slotDy*-17 px.
					carrierTargetY = targetUnit.posY + Unit.dirXOf(targetSlot) * 0 + Unit.dirYOf(targetSlot) * -1114112 >> 16;
					remaining = carrierTimer;
				} else {
					dropCargo();
				}
			}
			if (carrierState == 3 || carrierState == 4) {
				// Here the timer runs the other way, so the input to sin ends at the value that
				// starts state 1. The carrier therefore finishes at carrierStartX/Y.
				remaining = carrierDuration - carrierTimer;
			}
			// eased interpolation between start and target, 16.16 fixed point
			int progress = 65536 - sin(256 - (remaining << 8) / carrierDuration);
			carrierX = carrierTargetX - ((carrierTargetX - carrierStartX) * progress >> 16);
			carrierY = carrierTargetY - ((carrierTargetY - carrierStartY) * progress >> 16);
			setPosition(carrierSprite, carrierX, carrierY);
			setPosition(cargoSprite, carrierX, carrierY);
			carrierTimer--;
			if (carrierTimer <= 0) {
				switch (carrierState) {
					case 1:
						carrierState = 2;
						// The carrier hovers 3 ticks before handing over the cargo.
						carrierDuration = 3;
						carrierTimer = 3;
						break;
					case 2:
						{
							carrierState = 3;
							carrierStartX = !carrierFlipped ? -25 : 265;
							carrierStartY = 160;
							carrierTimer = carrierDuration = (carrierX - carrierStartX < 0 ? -(carrierX - carrierStartX) : carrierX - carrierStartX) / 6;
							Unit unit = Unit.allocUnit();
							unit.kind = cargoColor;
							// The new unit is linked into the target's slot before the cargo
							// sprite is hidden.
							attachSprite(unit, targetUnit, targetSlot);
							setActive(cargoSprite, false);
							break;
						}
					case 3:
					case 4:
						setActive(carrierSprite, false);
						carrierState = 0;
						targetUnit = null;
						// Events 29 and 41 mark the carrier as finished.
						queueEvent(29);
						queueEvent(41);
						break;
					default:
						break;
				}
			}
		}
	}


	// Releases the cargo as a free-falling unit and sends the carrier away.
	public static final void dropCargo() {
		if (carrierState == 1) {
			carrierState = 3;
			// The carrier leaves from where it is now, so its current point becomes the far end of
			// the return flight.
			carrierTargetX = carrierX;
			carrierTargetY = carrierY;
			carrierStartX = !carrierFlipped ? -25 : 265;
			carrierStartY = 160;
			carrierTimer = carrierDuration = (carrierX - carrierStartX < 0 ? -(carrierX - carrierStartX) : carrierX - carrierStartX) / 6;
			Unit unit = Unit.allocUnit();
			unit.kind = cargoColor;
			unit.cellIndex = -2;
			unit.setPosition(carrierX, carrierY);
			unit.flags |= 0x100000;
			setActive(cargoSprite, false);
		}
	}

public static final void checkCarrierHit(Unit unit) {
		// The hit box is 40x20, centred on the carrier.
		if (carrierState != 0 && unit.isInRect(carrierX - 20, carrierY - 10, 40, 20)) {
			// A hit animation plays once, then the flying animation resumes.
			setAnim(carrierSprite, carrierFlipped ? 3 : 2, 1);
			setAnimRange(carrierSprite, carrierFlipped ? 1 : 0, 2);
			dropCargo();
			Unit.hitFlag = true;
			Unit.setTarget(unit, 0, false);
			triggerEffect(0);
		}
	}

public static final void loadStageData(DataInputStream in) {
		try {
			int i;

			stageSpriteId = in.readInt();
			stageSpriteFrame = in.readByte();
			// Slot 0 is always 100, and only the other two rates come from the data.
			healthThresholds[0] = 100;
			healthThresholds[1] = in.readByte();
			healthThresholds[2] = in.readByte();
			killCount = in.readByte();

			for (i = 0; i < 3; i++) {
				stateDurations[i] = scaleTime(in.readInt());
			}

			lineSpeedBack = in.readByte();
			lineSpeedNormal = in.readByte();
			lineSpeedLow = in.readByte();

			lineArrivalTime = scaleTime(in.readInt());
			laserInterval = in.readByte();
			laserIntervalCorrection = in.readByte();
			storyIdleTime = in.readByte();
			// Capacities are 16 movers, 12 entries per wave and 3 vertices. A larger count throws
			// and skips everything after it, including the gauge reset.
			moverCount = in.readInt();
			// positions are stored in thousandths of the screen size
			for (i = 0; i < moverCount; i++) {
				moverX[i] = in.readShort() * 240 / 1000;
				moverY[i] = in.readShort() * 320 / 1000;
			}
			for (i = 0; i < 3; i++) {
				pathLengths[i] = in.readInt();
				for (int j = 0; j < pathLengths[i]; j++) {
					pathNodes[i][j] = in.readByte();
					pathWaits[i][j] = in.readShort();
					pathDurations[i][j] = in.readShort();
					pathActions[i][j] = in.readByte();
					pathShields[i][j] = in.readByte();
					pathChances[i][j] = in.readByte();
				}
			}

			vertexCount = in.readInt();
			for (i = 0; i < vertexCount; i++) {
				// The same thousandths scaling applies here. For example, 500 becomes x 120 or y
				// 160.
				vertexX[i] = in.readShort() * 240 / 1000;
				vertexY[i] = in.readShort() * 320 / 1000;
			}

			loadSegments(in);

			{
				// The gauge state is reset before nextStep, which runs on these values.
				moveMemory = 0;
				creatureHealth = 100;
				lastIndex = 100;
				stage8 = 0;
				pathIndex = -1;
				initCarrier();
			}
			
			// This delay is added on top of the time left after nextStep.
			nextEventTime += scaleTime(3500);
			spawnIndex = -1;
			for (i = 0; i < vertexCount; i++) {
				vertexCounters[i] = 8;
			}
			bonusPending = false;
			// The hit box size depends on which stage sprite is used.
			if (stageSpriteId == 84) {
				hitWidth = 20;
				phaseArg = 18;
			} else if (stageSpriteId == 85) {
				hitWidth = 27;
				phaseArg = 19;
			} else {
				hitWidth = 15;
				phaseArg = 21;
			}
			creatureSize = hitWidth * 2;
		} catch (Exception e) {
		}
	}

public static final void loadSegments(DataInputStream in) {
		try {
			int i;
			int j;
			int count;

			// Capacities are at most 7 patterns of 20 entries each.
			ringPatternCount = in.readByte();
			ringColorMask = 0;
			for (i = 0; i < ringPatternCount; i++) {
				count = in.readInt();
				ringSizes[i] = count;
				for (j = 0; j < count; j++) {
					ringOffsetX[i][j] = in.readByte();
					ringOffsetY[i][j] = in.readByte();
					ringColors[i][j] = in.readByte();
					ringFlags[i][j] = in.readShort();
					// Each colour sets one bit. Colours must stay within 0..31, because Java's
					// shift wraps and 32 would alias bit 0.
					ringColorMask |= 1 << ringColors[i][j];
				}
			}
			// This is the number of distinct colours. For example, colours 0, 2, 2 give the mask
			// 0b101, which counts 2.
			messageId = bitCount(ringColorMask);
		} catch (Exception e) {
		}
	}

public static final void spawnRing(int mode, int kind, int x, int y) {
		int count = ringSizes[mode];
		for (int i = 0; i < count; i++) {
			Unit obj = Unit.allocUnit();
			// Only the first unit gets the anchor flag and the absolute position. The others are
			// placed by their pattern offsets.
			if (i == 0) {
				obj.flags |= 0x8000;
				obj.posX = x;
				obj.posY = y;
			}
			byte yield = ringOffsetX[mode][i];
			byte proxy = ringOffsetY[mode][i];
			obj.kind = ringColors[mode][i];
			obj.flags |= ringFlags[mode][i];
			addSprite(obj, kind, yield, proxy);
			obj.flags |= 0x800000;
			obj.snapshotTile();
			obj.updateGrid();
			obj.animState = 42;
			// Spawns are staggered by 2 ticks per unit.
			obj.startAnim(i * 2);
		}
		// kind indexes the 5 groups, whose counters restart for each new ring.
		EffectSlot row = bodies[kind];
		row.prevUnitCount = row.unitCount;
		row.lastCount = 0;
		row.pendingCount = 0;
	}

public static final void loadTutorial() {
		if (tutorialSprite == null) {
			tutorialSprite = loadPalettedSprite(stageSpriteId, stageSpriteFrame);
		}
		// The sprite set is cached, but the panel is rebuilt at the screen centre on every call.
		tutorialPanel = spawnSpriteAt(tutorialSprite, stageSpriteFrame, 120, 160, 0, 3, 2, false);
	}

public static final void unloadTutorial() {
		tutorialSprite = null;
		tutorialPanel = null;
	}

public static final void updateCreature ()
		{
			if (gameMode != 1)
			{
				return;
			}
			// Checked on every unpaused frame, so states 9 and 10 override the current state.
			if (!paused && creatureHealth <= 0)
			{
				queueEvent (50);
				creatureState = 9;
			}
			else if (!paused && lastIndex <= 0)
			{
				queueEvent (51);
				creatureState = 10;
			}
			boolean stateChanged = lastCreatureState != creatureState;
			lastCreatureState = creatureState;
			switch (creatureState)
			{
				case 0:
				{
					int anim = exposed ? 11 : 0;
					tryAnim (tutorialPanel, anim);
					creatureX = moverX [gauge];
					creatureY = moverY [gauge];
					// The creature stays at its node for waitFrames + 1 frames.
					if (moverCount-- <= 0)
					{
						creatureState = 1;
					}
					break;
				}
				case 1:
				{
					int anim = exposed ? 12 : 1;
					tryAnim (tutorialPanel, anim);
					// Searched once per path leg and never while a shot is flying. When several
					// slots are in range, the last slot within 3 px of the creature's x wins.
					if (!targetFound && !Unit.hasMovingUnit)
					{
						Unit target = null;
						int range = 3;
						for (int k = 0; k < vertexCount; k++)
						{
							Unit bubble = slots [k].leader;
							if (bubble != null && bubble.posX >= creatureX - range && bubble.posX <= creatureX + range)
							{
								target = bubble;
								targetSlot = bubble.cellIndex;
							}
						}
						if (target != null)
						{
							targetFound = true;
							if (attackChance >= nextRandom (100))
							{
								returnState = creatureState;
								actionTimer = 12;
								creatureState = attackState;
							}
						}
					}
					if (killCount >= moveMemory)
					{
						nextPathStep ();
						break;
					}
					// 두 경로 노드 사이를 선형 보간
					creatureX = (moverX [gaugeStep] - moverX [gauge]) * killCount / moveMemory;
					creatureX += moverX [gauge];
					creatureY = (moverY [gaugeStep] - moverY [gauge]) * killCount / moveMemory;
					creatureY += moverY [gauge];
					killCount++;
					break;
				}
				case 2:
					if (!hurtWhileDeflecting)
					{
						tryAnim (tutorialPanel, 7);
					}
					// Leaves after stateTimer + 2 frames: a timer of 3 is checked as 3, 2, 1, 0,
					// -1. The other "-- < 0" timers count the same way.
					if (stateTimer8-- < 0)
					{
						exposed = closeReady;
						creatureState = resumeState;
						hurtWhileDeflecting = false;
					}
					break;
				case 3:
				{
					tryAnim (tutorialPanel, 2);
					// One-shot effects of the attack states run only on the frame the state is
					// entered.
					if (stateChanged)
					{
						slots [targetSlot].flagLeft = true;
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 4:
				{
					tryAnim (tutorialPanel, 3);
					if (stateChanged)
					{
						queueEvent (28);
						break;
					}
					if (consumeEvent (29))
					{
						creatureState = returnState;
					}
					break;
				}
				case 5:
				{
					tryAnim (tutorialPanel, 4);
					if (stateChanged)
					{
						int remaining = randomInRange (laserInterval, laserIntervalCorrection);
						while (remaining-- > 0)
						{
							Unit bubble = Unit.activeUnits [nextRandom (Unit.activeCount)];
							if (bubble != null)
							{
								bubble.animState = bubble.kind;
								int pick = nextRandom (sessionScore);
								bubble.kind = nthSetBit (ringColorMask, pick + 1);
								// The same bubble may be picked twice. Starts are staggered by
								// remaining << 2, so earlier picks start later. The new color is a
								// set bit of recolorMask taken by 1-based rank, so recolorCount
								// must not exceed its set-bit count.
								bubble.startAnim (remaining << 2);
							}
						}
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 6:
				{
					tryAnim (tutorialPanel, 4);
					if (stateChanged)
					{
						int slotIndex = targetSlot;
						EffectSlot slot = slots [slotIndex];
						// Recolors at least 2 of the targeted slot's bubbles, staggered by k << 2.
						int recolored = randomInRange (2, slot.unitCount);
						for (int k = 0; k < recolored; k++)
						{
							Unit bubble = slot.units [k];
							if (bubble != null)
							{
								bubble.animState = bubble.kind;
								int pick = nextRandom (sessionScore);
								bubble.kind = nthSetBit (ringColorMask, pick + 1);
								bubble.startAnim (k << 2);
							}
						}
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 7:
				{
					tryAnim (tutorialPanel, 5);
					if (stateChanged)
					{
						queueEvent (44);
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 8:
				{
					tryAnim (tutorialPanel, 13);
					if (stateTimer8-- < 0)
					{
						exposed = closeReady;
						creatureState = stateBeforeEat;
					}
					break;
				}
				case 9:
				{
					tryAnim (tutorialPanel, 10);
					break;
				}
				case 10:
				{
					tryAnim (tutorialPanel, 9);
					break;
				}
				default:
					break;
			}
			setPosition (tutorialPanel, creatureX, creatureY);
			if (!paused && creatureState != 9)
			{
				// A timer of 0 means idle and a positive timer counts down. A dead slot starts at
				// respawnDelay and respawns when the count reaches 0.
				for (int k = 0; k < vertexCount; k++)
				{
					if (vertexCounters [k] == 0)
					{
						if (!slots [k].active)
						{
							vertexCounters [k] = lineArrivalTime;
						}
					}
					else if (vertexCounters [k] > 0)
					{
						vertexCounters [k]--;
						if (vertexCounters [k] == 0)
						{
							spawnItem (k);
						}
					}
					if (pickups [k] != null && pickups [k].frame == 5 && (pickups [k].flags & 8) == 0 && creatureState != 8)
					{
						Sprite pickup = pickups [k];
						short top = pickup.y;
						int bottom = top + pickup.boundH;
						int minY = creatureY - phaseArg;
						int maxY = creatureY + phaseArg;
						// The pickup is eaten when its top or bottom edge and its left or right
						// edge fall strictly inside the creature's hit box.
						if (top > minY && top < maxY || bottom > minY && bottom < maxY)
						{
							short left = pickup.x;
							int right = left + pickup.boundW;
							int minX = creatureX - hitWidth;
							int maxX = creatureX + hitWidth;
							if (left > minX && left < maxX || right > minX && right < maxX)
							{
								pickups [k] = null;
								stateTimer8 = stateDurations [stage8];
								stateBeforeEat = creatureState;
								creatureState = 8;
							}
						}
					}
				}
			}
		}

public static final void damageCreature (int damage)
		{
			creatureHealth -= damage;
			// The last k whose threshold the health has reached wins, so with descending
			// thresholds stage becomes the deepest one reached.
			for (int k = 0; k < 3; k++)
			{
				if (creatureHealth <= healthThresholds [k])
				{
					stage8 = k;
				}
			}
			stateTimer8 = stateDurations [stage8];
			// A hit while eating resumes the state held before eating; if that was state 2,
			// resumeState is kept, because resuming into state 2 would leave the creature stuck
			// there, since case 2 only resumes to resumeState.
			if (creatureState != 8 || stateBeforeEat != 2)
			{
				resumeState = creatureState == 8 ? stateBeforeEat : creatureState;
			}
			creatureState = 2;
			closeReady = exposed;
			exposed = false;
			screenShake = true;
		}

public static final void checkCreatureHit (Unit bubble)
		{
			if (creatureState == 9)
			{
				return;
			}
			int size = creatureSize;
			int half = size >> 1;
			// A bubble only counts once the creature's lower edge (creatureY + hitHalfHeight) is
			// past y 25.
			if (bubble.isInRect (creatureX - half, creatureY - half, size, size) && creatureY + phaseArg > 25)
			{
				// 방어 중이면 버블을 튕겨낸다
				if (!exposed && creatureState != 8 || creatureState == 2)
				{
					byte anim = tutorialPanel.frame;
					// Deflecting during animation 7 restarts the hurt timer. It also sets
					// hurtWhileDeflecting, so state 2 stops forcing animation 7 and the creature
					// returns to animation 0 after the deflect animation.
					if (anim == 7)
					{
						anim = 0;
						hurtWhileDeflecting = true;
						stateTimer8 = stateDurations [stage8];
					}
					setAnim (tutorialPanel, 6, 1);
					setAnimRange (tutorialPanel, anim, 2);
					bubble.cellIndex = -2;
					bubble.velY >>= 1;
					bubble.moveStep = 0;
					bubble.flags |= 0x100000;
				}
				else
				{
					if (lineSpeedBack > 0)
					{
						damageCreature (lineSpeedBack);
					}
					else
					{
						// With hitDamage 0, a hit makes the creature eat for the current stage's
						// duration instead.
						stateTimer8 = stateDurations [stage8];
						stateBeforeEat = creatureState;
						creatureState = 8;
					}
					Unit.hitCreature = true;
					Unit.setTarget (bubble, 0, false);
				}
			}
		}

public static final void onSlotBubbleLost (Unit bubble)
		{
			clearSlot (bubble.slot);
			// Energy at or below 0 switches the creature to state 10 on its next unpaused update.
			lastIndex -= lineSpeedNormal;
		}

public static final void updateCreatureEffects ()
		{
		}

public static final void spawnItem (int slot)
		{
			spawnIndex++;
			// The index advances before use, so from spawnIndex 0 the first spawn uses entry 1.
			// spawnCycle must be 1..7 to stay within spawnKinds.
			spawnIndex %= ringPatternCount;
			int x = vertexX [slot];
			int y = vertexY [slot];
			int kind = spawnKinds [spawnIndex];
			spawnRing (spawnIndex, slot, x << 16, y << 16);
		}

public static final void nextPathStep ()
		{
			int currentStage = stage8;
			// pathIndex -1 marks the first step, which starts at node 0; later steps start where
			// the previous leg ended. The modulo also wraps pathIndex after a switch to a shorter
			// stage path.
			gauge = pathIndex == -1 ? 0 : gaugeStep;
			pathIndex++;
			pathIndex %= pathLengths [currentStage];
			gaugeStep = pathNodes [currentStage][pathIndex];
			creatureState = 0;
			attackState = pathActions [currentStage][pathIndex];
			pathShield = pathShields [currentStage][pathIndex];
			attackChance = pathChances [currentStage][pathIndex];
			moverCount = scaleTime (pathWaits [currentStage][pathIndex]);
			killCount = 0;
			moveMemory = scaleTime (pathDurations [currentStage][pathIndex]);
			targetFound = false;
			// Shield 0 leaves the creature open to damage instead of deflecting.
			exposed = pathShield == 0;
		}

public static final void loadLevels (DataInputStream stream)
		{
			try
			{
				byte rowCount = stream.readByte ();
				levelCount = stream.readInt ();
				// Tables hold 20 levels; a levelCount above 20 throws inside the loop, and the
				// empty catch drops the rest of the load.
				levelColors = new byte[20];
				levelShotsPerRow = new byte[20];
				levelMaxSpecials = new byte[20];
				levelRowsToClear = new byte[20];
				levelDropFrames = new byte[20];
				levelAimFrames = new byte[20];
				levelSpecialMask = new int[20];
				levelSpecialStart = new byte[20];
				levelSpecialReset = new byte[20];
				levelSpecialStep = new byte[20];
				levelSpeeds = new byte[20];
				levelDelays = new byte[20];
				levelBonuses = new byte[20];
				levelExtras = new byte[20][];
				levelPairOdds = new byte[20][6];
				levelTripleOdds = new byte[20][4];
				for (int k = 0; k < levelCount; k++)
				{
					levelColors [k] = stream.readByte ();
					levelShotsPerRow [k] = stream.readByte ();
					levelMaxSpecials [k] = stream.readByte ();
					levelRowsToClear [k] = stream.readByte ();
					// toFrames results are cast to byte, so they must fit -128..127.
					levelDropFrames [k] = (byte) scaleTime (stream.readInt ());
					levelAimFrames [k] = (byte) scaleTime (stream.readInt ());
					levelSpecialMask [k] = stream.readInt ();
					levelSpecialStart [k] = stream.readByte ();
					levelSpecialReset [k] = stream.readByte ();
					levelSpecialStep [k] = stream.readByte ();
					levelSpeeds [k] = stream.readByte ();
					levelDelays [k] = stream.readByte ();
					levelBonuses [k] = stream.readByte ();
					int extraLength = stream.readInt ();
					levelExtras [k] = new byte[extraLength];
					for (int j = 0; j < extraLength; j++)
					{
						levelExtras [k][j] = stream.readByte ();
					}
					levelTripleOdds [k][0] = stream.readByte ();
					levelTripleOdds [k][1] = stream.readByte ();
					levelTripleOdds [k][2] = stream.readByte ();
					levelTripleOdds [k][3] = stream.readByte ();
					levelPairOdds [k][0] = stream.readByte ();
					levelPairOdds [k][1] = stream.readByte ();
					levelPairOdds [k][2] = stream.readByte ();
					levelPairOdds [k][3] = stream.readByte ();
					levelPairOdds [k][4] = stream.readByte ();
					levelPairOdds [k][5] = stream.readByte ();
				}
				levelIndex = 0;
				shiftTicks = 0;
				pendingRows = 0;
				rowsCleared = 0;
				// Builds filler row 0 over columns -5..5, with its centre anchored at (111, 17).
				createBubble (42, 0, 0, 0, 8388864, 111, 17);
				for (int k = 1; k <= 5; k++)
				{
					createBubble (42, 0, k, 0, 8388864, 0, 0);
					createBubble (42, 0, -k, 0, 8388864, 0, 0);
				}
				rowsPushed = 0;
				// startLevel must run before the pushes, since pushRow reads levelIndex tables.
				// pendingRows is 0 here, so these rows get random colors.
				startLevel (0);
				for (int k = 0; k < rowCount; k++)
				{
					pushRow ();
				}
				BitmapFont set = getSpriteDefault (69);
				nextRowColors = new int[11];
				generateRowColors ();
				previewSprites = new Sprite[11];
				previewSteps = new byte[11];
				for (int k = 10; k >= 0; k--)
				{
					previewSprites [k] = spawnSpriteAt (set, 0, 150, 296, nextRowColors [k], 2, 2, true);
					setActive (previewSprites [k], false);
					previewSteps [k] = 0;
				}
				previewStartX = 13;
				// 4 shots per row gives 11 / 4 + 1 = 3.
				previewRevealStep = 11 / levelShotsPerRow [levelIndex] + 1;
				previewRevealed = -previewRevealStep;
				controlState = 3;
				// 240 x 18 = 4320 pixels of scratch space for createTextImage, dropped right
				// after.
				buffer2 = Image.createImage (240, 18);
				pixelBuffer = new int[4320];
				images [5] = renderImage (4108, 1, 0);
				buffer2 = null;
				pixelBuffer = null;
			}
			catch (Exception ex)
			{
			}
		}


	/** 확률 테이블에서 굴림 값이 속하는 구간의 인덱스를 찾는다 */
	public static final int findOddsIndex (int table, int roll)
		{
			byte[] odds;
			if (table == 0)
			{
				odds = levelTripleOdds [levelIndex];
			}
			else
			{
				odds = levelPairOdds [levelIndex];
			}
			int length = odds.length;
			int index = length >> 1;
			// Walks from the middle toward the interval holding roll, so odds must be ascending.
			// It returns i where odds[i-1] < roll < odds[i] or roll == odds[i], and returns 0 on
			// reaching either end. With {0, 30, 60, 100}, a roll of 45 gives 2, 30 gives 1, 0
			// gives 0, and 150 gives 0.
			while (index != 0 && index != length)
			{
				if (roll < odds [index])
				{
					if (roll > odds [index - 1])
					{
						return index;
					}
					index--;
					continue;
				}
				if (roll == odds [index])
				{
					return index;
				}
				index++;
			}
			return 0;
		}


	/** 다음 줄 11칸의 색을 3연속/2연속 묶음을 섞어 정한다 */
	public static final void generateRowColors ()
		{
			int triples = findOddsIndex (0, nextRandom (100));
			int pairs = findOddsIndex (1, nextRandom (100));
			int tripleCells = triples * 3;
			int pairCells = pairs * 2;
			// Caps pairs to the cells the triples leave free. For example, two triples use 6
			// cells, which leaves 5, so at most 2 pairs. This reads as (11 - tripleCells) >> 1.
			if (pairs << 1 > 11 - tripleCells)
			{
				pairs = 11 - tripleCells >> 1;
			}
			// Triples go left to right with random gaps. limit starts at 12 minus the triple cells
			// and grows by 3 per triple, so room is kept for the triples still to come.
			int limit = 12 - tripleCells;
			int pos = 0;
			int used = 0;
			for (int k = 0; k < triples; k++)
			{
				int color = nextRandom (levelColors [levelIndex]);
				pos += nextRandom (limit - pos);
				used |= 7 << pos;
				nextRowColors [pos++] = color;
				nextRowColors [pos++] = color;
				nextRowColors [pos++] = color;
				limit += 3;
			}
			for (int k = 0; k < pairs; k++)
			{
				int color = nextRandom (levelColors [levelIndex]);
				int cell;
				// Probes right from a random cell, wrapping at 11, to the first free one. The cap
				// above keeps at least one cell free here. The pair's second cell wraps from 10 to
				// 0.
				for (cell = nextRandom (11); (used & 1 << cell) != 0; cell = (cell + 1) % 11)
				{
				}
				int marked = used | 1 << cell;
				nextRowColors [cell++] = color;
				int next = cell == 11 ? 0 : cell;
				used = marked | 1 << next;
				nextRowColors [next] = color;
			}
			// 0x7ff is all 11 cells; any cell not covered by a triple or pair gets its own random
			// color.
			if ((used ^ 0x7ff) != 0)
			{
				for (int k = 0; k < 11; k++)
				{
					if ((used & 1 << k) == 0)
					{
						nextRowColors [k] = nextRandom (levelColors [levelIndex]);
					}
				}
			}
		}

public static final void resetPreview ()
		{
			generateRowColors ();
			for (int k = 10; k >= 0; k--)
			{
				setAnim (previewSprites [k], nextRowColors [k], 2);
				setPosition (previewSprites [k], fadeLevel + 30, boardY + 2 - 26);
				setActive (previewSprites [k], false);
				previewSteps [k] = 0;
			}
			// Even counts start 9 px further right, where sprite 0 is skipped.
			previewStartX = 13 + ((rowsPushed & 1) != 0 ? 0 : 9);
		}

public static final Unit createBubble (int color, int group, int column, int row, int flags, int x, int y)
		{
			Unit bubble = Unit.allocUnit ();
			// Only column 0, row 0 gets the anchor flag and a fixed position in 16.16.
			if (column == 0 && row == 0)
			{
				bubble.flags |= 0x8000;
				bubble.posX = x << 16;
				bubble.posY = y << 16;
			}
			bubble.kind = color;
			addSprite (bubble, group, column, row);
			bubble.flags |= flags;
			bubble.snapshotTile ();
			bubble.updateGrid ();
			return bubble;
		}

public static final void pushRow ()
		{
			controlState = 3;
			boardDirty = true;
			Unit.rebuildPending = true;
			boolean oddRow = (rowsPushed & 1) != 0;
			// slots[0].bubble must already hold the current anchor. The 0x8000 mark and the fixed
			// position pass from it to the new bubble that ends up at column 0.
			Unit oldAnchor = slots [0].leader;
			int shift = oddRow ? -1 : 0;
			Unit anchor = createBubble (42, 0, shift, 1, 8388864, 120, 20);
			for (int k = 1; k <= 5; k++)
			{
				createBubble (42, 0, shift + k, 1, 8388864, 120, 20);
				createBubble (42, 0, shift - k, 1, 8388864, 120, 20);
			}
			slots [0].leader = anchor;
			oldAnchor.flags &= ~0x8000;
			anchor.flags |= 0x8000;
			anchor.posX = oldAnchor.posX;
			anchor.posY = oldAnchor.posY;
			// 589824 is 9 << 16 and fixedX is in 16.16, so each new anchor sits 9 px left on odd
			// pushes and 9 px right on even ones.
			anchor.posX += oddRow ? -589824 : 589824;
			specialMeter += levelSpecialStep [levelIndex];
			int specialCells = 0;
			if (specialMeter > nextRandom (100))
			{
				specialMeter = levelSpecialReset [levelIndex];
				int picks;
				for (picks = 1; picks < levelMaxSpecials [levelIndex] && nextRandom (4) == 0; picks++)
				{
				}
				// 11칸 중 picks개를 겹치지 않게 골라 특수 버블 칸으로 표시
				int freeCells = 2047;
				int taken = 0;
				while (picks-- > 0)
				{
					// freeCells starts with the 11 low bits set. Each pass clears one still-set
					// bit, chosen by 1-based rank among the 11 - taken cells left, so no cell is
					// picked twice. After 2 picks, random(9) + 1 ranks the 9 remaining cells.
					freeCells ^= 1 << nthSetBit (freeCells, nextRandom (11 - taken) + 1);
					taken++;
				}
				// Only bits 0..10 are read below, through column + 5 for columns -5..5, so the
				// high bits set by the inversion do not matter.
				specialCells = ~freeCells;
			}
			for (int k = 0; k < Unit.activeCount; k++)
			{
				Unit bubble = Unit.activeUnits [k];
				// Row 0 is always the filler row, built with color 42 and flag 0x100. On each push
				// it gets its real colors and drops to row -1, while the new filler row built at
				// row 1 becomes row 0. Even pushes drop its column -5, so rows alternate 11 and 10
				// cells.
				if (!oddRow && bubble.group == 0 && bubble.lane == -5)
				{
					removeSprite (bubble);
					bubble.flags |= 0x20000;
				}
				else
				{
					if (bubble.group == 0)
					{
						bubble.flags &= ~0x100;
						if ((1 << bubble.lane + 5 & specialCells) != 0)
						{
							int mask = levelSpecialMask [levelIndex];
							int pick = nthSetBit (mask, nextRandom (bitCount (mask)) + 1);
							bubble.kind = shortTable [pick];
						}
						else if (pendingRows == 0)
						{
							bubble.kind = nextRandom (levelColors [levelIndex]);
						}
						else
						{
							bubble.kind = nextRowColors [bubble.lane + 5];
						}
					}
					// On odd pushes shift is -1, so every column moves up by one. This brings the
					// new row, built at -6..4, back to -5..5.
					bubble.lane -= shift;
					bubble.group--;
				}
			}
			rowsPushed++;
		}

public static final void startLevel (int level)
		{
			setLevelLabel (level);
			// prepareLevel gets the requested number; past the last level, the last level's
			// parameters are reused.
			if (level >= levelCount)
			{
				level = levelCount - 1;
			}
			levelIndex = level;
			launchY = 0;
			Unit.popCount = 0;
			rowsCleared = 0;
			specialMeter = levelSpecialStart [levelIndex];
			frameTick = levelSpeeds [levelIndex];
			frontSpriteId = levelDelays [levelIndex];
			hitCounter = levelBonuses [levelIndex];
		}

public static final void updateRows ()
		{
			if (gameMode == 2 && !paused)
			{
				// The pending row is pushed before the shot checks, so it takes the preview
				// colors.
				if (pendingRows > 0)
				{
					pushRow ();
					pendingRows--;
					previewRevealed = 0;
					resetPreview ();
				}
				// Warns one shot before the limit. Reaching the limit, or a board down to 11
				// bubbles, starts the preview slide and resets the shot count.
				if (Unit.arrived && Unit.turnCount == levelShotsPerRow [levelIndex] - 1)
				{
					setFrame (messageSprite, 10, 2, true, -1, -1, 0);
					sessionState = 24;
					onRowWarning ();
				}
				else if (Unit.turnCount >= levelShotsPerRow [levelIndex] || Unit.activeCount == 11 && !previewSliding)
				{
					controlState = 0;
					previewSliding = true;
					slideFrame = 0;
					setActive (shooterSprite, false);
					setFrame (messageSprite, 8, 1, true, 0, 2, 0);
					Unit.turnCount = 0;
				}
				if (rowsCleared >= levelRowsToClear [levelIndex])
				{
					startLevel (++shiftTicks);
					setSpriteMotion (addSprite (images [5], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
					previewRevealStep = 11 / levelShotsPerRow [levelIndex] + 1;
				}
				for (int k = 0; k < previewRevealed; k++)
				{
					byte step = previewSteps [k];
					if (step < 3)
					{
						// Six shorts per preview sprite, three steps of dx, dy. Sprite 2 at step 1
						// reads offsets 14 and 15.
						int offset = k * 6 + (step << 1);
						setActive (previewSprites [k], true);
						movePosition (previewSprites [k], previewOffsets [offset], previewOffsets [offset + 1]);
						previewSteps [k]++;
					}
				}
				// levelRowsToClear must be nonzero; 3 of 12 rows gives 25.
				setProgress (rowsCleared * 100 / levelRowsToClear [levelIndex]);
			}
		}

public static final void updatePreview ()
		{
			if (difficulty != 3)
			{
				return;
			}
			// The > 0 guard keeps messageDelay from going below 0, so animation 3 fires once.
			if (sessionState > 0 && --sessionState == 0)
			{
				setFrame (messageSprite, 3, 2, true, -1, -1, 0);
			}
			if (previewSliding)
			{
				if (slideFrame == 8)
				{
					setActive (shooterSprite, true);
					previewSliding = false;
					pendingRows++;
				}
				else
				{
					// On even counts sprite 0 (column -5) is skipped, matching pushRow dropping
					// column -5 on even pushes. y reaches 17 at slideFrame 7, and frame 8 hands
					// the row to updateRows through pendingRows.
					int skip = 1 - (rowsPushed & 1);
					int startX = fadeLevel + 30;
					int startY = boardY + 2 - 26;
					int y = startY - (startY - 17) * slideFrame / 7;
					for (int k = 0; k < 11 - skip; k++)
					{
						int x = startX + (previewStartX + k * 19 - startX) * slideFrame / 7;
						int index = skip == 1 ? k + 1 : k;
						setPosition (previewSprites [index], x, y);
					}
					slideFrame++;
				}
			}
		}

public static final void releaseLevels ()
		{
			// Row and preview code index these arrays, so loadLevels must run again before they
			// are used.
			levelColors = null;
			levelShotsPerRow = null;
			levelMaxSpecials = null;
			levelRowsToClear = null;
			levelDropFrames = null;
			levelAimFrames = null;
			levelSpecialMask = null;
			levelSpecialStart = null;
			levelSpecialReset = null;
			levelSpecialStep = null;
			levelSpeeds = null;
			levelDelays = null;
			levelBonuses = null;
			levelExtras = null;
			levelPairOdds = null;
			levelTripleOdds = null;
			nextRowColors = null;
			previewSprites = null;
			previewSteps = null;
		}

    public static final void loadLevel(DataInputStream stream) {
        try {
            // levelIndex2 must be 0 to 4 to index bodies. Any exception skips the rest, including
            // the lane reset.
            currentLevel2 = timer;
            Unit.loadUnits(stream);
            Unit.isMenuOpen = true;
            Unit ring = bodies[currentLevel2].leader;
            if (ring != null) {
                ring.setPosition(120, 17);
            }
            laneStep = 13;
            laneX = 320;
            prevLaneX = 320;
            lastLaneX = laneX;
            levelDone = false;
            if (cheatCodes[0] == 1026) {
                bonus = 3;
            }
        } catch (Exception ignored) {}
    }

    public static final void tickPlayState() {
        if (gameMode == 3 && !gameOver) {
            if (bottomPanel == null) {
                bottomPanel = spawnSpriteAt(leftButton, 0, 120, 320, 0, 3, 2, false);
            }
            // At difficulty 4, tickStageSequence decides when the stage ends.
            if (Unit.groupsClear && difficulty != 4) {
                queueEvent(50);
            }
            // The lane moves up one laneStep only after all units have stopped: 320 becomes 307
            // with the step of 13.
            if (levelDone && !Unit.hasAlerts() && !gameOver) {
                laneX -= laneStep;
                levelDone = false;
                Unit.isMenuOpen = true;
            }
            // The two moves before the threshold start shakes of 24 and then 36 ticks.
            if (Unit.arrived && Unit.turnCount == thresholds[8] - 2) {
                startShift(24, 1);
            }
            if (Unit.arrived && Unit.turnCount == thresholds[8] - 1) {
                startShift(36, 1);
            }
            // Reaching the threshold resets the move count and stops any shake. The lane itself
            // moves later, once the units are idle.
            if (Unit.turnCount >= thresholds[8]) {
                levelDone = true;
                Unit.turnCount = 0;
                pendingStage = 0;
            }
            // progressRange must not be zero. For example, a value of 61 with a range of 50 gives
            // 100.
            setProgress((progressValue - 11) * 100 / progressRange);
            animPhase = -1;
            int y = laneX;
            // Shake: alternate the offset sign every tick while a shift is pending.
            if (pendingStage > 0) {
                // With a direction of 1, the drawn lane jitters by one pixel either way.
                y += (pendingStage & 1) == 0 ? shiftDirection : -shiftDirection;
                pendingStage--;
            }
            baseY = y;
            footerY = y;
            bonusTarget = y;
            levelCount = y;
            coverY9 = y;
            setPosition(bottomPanel, 120, y);
            // prevLaneX keeps the last drawn y, shake included, so a redraw happens only when the
            // picture moves.
            needsRedraw |= y != prevLaneX;
            prevLaneX = y;
            return;
        }
    }

    public static final void drawBonus() {
        if (gameMode != 3) {
            return;
        }
        setMapClip();
        overlaySprite.drawOverlayFrame(graphics, 0, 120, scrollY);
    }

    public static final void exitPlayState() {
        if (gameMode != 3) {
            return;
        }
        backImage = null;
        backGraphics = null;
        releaseSpriteById(83);
        leftButton = null;
        bottomPanel = null;
        releaseSpriteById(64);
        overlaySprite = null;
        pendingStage = 0;
        // Restores the full 240x320 clip.
        backBuffer.setClip(0, 0, 240, 320);
    }


    /**
     * The origin is saved before applyShift so the shift is measured from the position before the
     * shake.
     */
    public static final void startShift(int stage, int direction) {
        pendingStage = stage;
        shiftDirection = direction;
        shiftOriginX = baseX;
        shiftOriginY = baseY;
        startEffect();
    }


    /**
     * Record layout: an int level count, then per level an int record count. Every step has three
     * records (start, success and retry hints), so the count divided by 3 gives steps, at most 6.
     * Each record is 9 bytes: short x, short y, byte z, byte frame, then 3 bytes that are not
     * used.
     */
    public static final void skipLevels(int level) {
        try {
            DataInputStream in = openResource(35);
            // Returns without loading when the resource holds fewer levels than the number to
            // skip.
            if (in.readInt() < level) {
                return;
            }
            while ((level--) > 0) {
                int entries = in.readInt() / 3;
                while ((entries--) > 0) {
                    // 27 bytes are one step's three 9-byte records.
                    in.skip(27L);
                }
            }
            int count = in.readInt() / 3;
            for (int step = 0; step < count; step++) {
                posX1[step] = in.readShort();
                posY1[step] = in.readShort();
                posZ1[step] = in.readByte();
                frame1[step] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                posX2[step] = in.readShort();
                posY2[step] = in.readShort();
                posZ2[step] = in.readByte();
                frame2[step] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                posX3[step] = in.readShort();
                posY3[step] = in.readShort();
                posZ3[step] = in.readByte();
                frame3[step] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
            }
            return;
        } catch (Exception ignored) {}
    }


    /**
     * Runs only at difficulty 4. Phases cycle 0 (set up the step and show its opening hint), 1
     * (wait for the goal), 2 (hold before moving on), 3 (reload the stage), then back to 0. The
     * same lessonStep is replayed after a retry and the next one after a success.
     */
    public static void tickStageSequence() {
        if (difficulty != 4) {
            return;
        }
        switch (phase9) {
            case 0:
                // Set up the lesson step and show its opening hint.
                setAnim(bonusSprite, coverX, 2);
                setAnim(currentOverlay, animStep, 2);
                setAnim(extraSprite, 0, 2);
                hintX = posX1[lessonStep];
                hintY = posY1[lessonStep];
                hintZ = posZ1[lessonStep];
                hintFrame = frame1[lessonStep];
                fade(20);
                roundTicks = 0;
                turnLeft = false;
                delayTicks12 = 0;
                movingLeft = false;
                movingRight = false;
                Unit.busyFlag = false;
                Unit.missed = false;
                bonusValue = 0;
                // Held items are stashed and zeroed so lesson type 5 counts from zero and type 2
                // can fail on any pickup. They are restored in phase 2 before the reload.
                heldBackup = itemsHeld;
                itemsHeld = 0;
                phase9 = 1;
                break;
            case 1:
                {
                    // Wait until the lesson's goal is met, or until a retry is due.
                    boolean done = false;
                    int retry = roundTicks > thresholds[6] ? 1 : 0;
                    if (trainingIndex == 0) {
                        switch (lessonStep) {
                            case 0:
                                if (consumeEvent(25)) {
                                    retry = 1;
                                    break;
                                }
                                // 4587520 is 70 << 16, on the same 16.16 scale as the other
                                // positions here. Raising event 25 instead of dragging far enough
                                // counts as a retry.
                                done = aimAngle3 > 4587520;
                                break;
                            case 1:
                                if (consumeEvent(25)) {
                                    retry = 1;
                                    break;
                                }
                                done = aimAngle3 < -4587520;
                                break;
                            case 2:
                                done = turnLeft;
                                // delayTicks is rewritten on every waiting tick, so once the goal
                                // is met phase 2 always counts down from CONFIRM_WAIT. Lesson type
                                // 0, steps 0 and 1 leave it at the 0 set in phase 0, so their
                                // phase 2 lasts a single tick.
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                    } else if (trainingIndex == 1) {
                        done = turnLeft;
                        delayTicks12 = CONFIRM_WAIT;
                    } else if (trainingIndex == 2) {
                        switch (lessonStep) {
                            case 0:
                                done = turnLeft;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            case 1:
                                done = activeCount > waveUnitCount && !Unit.busyFlag;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            case 2:
                                done = activeCount > waveUnitCount + 3;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                        if (itemsHeld != 0) {
                            retry = 1;
                            done = false;
                        }
                    } else if (trainingIndex == 3) {
                        switch (lessonStep) {
                            case 0:
                                done = movingRight;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            case 1:
                                done = movingLeft;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            case 2:
                                done = turnLeft;
                                delayTicks12 = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                    } else if (trainingIndex == 4) {
                        done = activeCount <= waveUnitCount - 6;
                        delayTicks12 = CONFIRM_WAIT;
                    } else if (trainingIndex == 5) {
                        done = itemsHeld == 1;
                        delayTicks12 = CONFIRM_WAIT;
                    } else {
                        done = consumeEvent(25);
                        delayTicks12 = CONFIRM_WAIT;
                    }
                    // A miss that leaves no unit moving and nothing popped forces a retry in every
                    // lesson except type 2, step 2.
                    if (Unit.missed && !Unit.anyMoving() && !Unit.busyFlag && (trainingIndex != 2 || lessonStep != 2)) {
                        retry = 1;
                    }
                    // Success shows the second hint and advances both lessonStep and levelIndex2.
                    // lessonStep must stay below 6, the size of the hint arrays.
                    if (done) {
                        hintX = posX2[lessonStep];
                        hintY = posY2[lessonStep];
                        hintZ = posZ2[lessonStep];
                        hintFrame = frame2[lessonStep];
                        lessonStep++;
                        currentWave++;
                        phase9 = 2;
                        break;
                    }
                    // A retry shows the third hint of the same step and goes to phase 2 without
                    // advancing lessonStep, so phase 3 reloads and phase 0 replays that step.
                    if (retry != 0) {
                        setNextTarget();
                    }
                    break;
                }
            case 2:
                // When no ring is left, the fade starts as the hold runs out. Once delayTicks goes
                // negative, the last ring queues event 50, and otherwise only the unit pool is
                // reset for the next step.
                if (delayTicks12 == 0 && currentWave >= waveCount) {
                    fade(20);
                } else if (delayTicks12 < 0) {
                    if (currentWave >= waveCount) {
                        fade(20);
                        queueEvent(50);
                    } else {
                        Unit.resetPool();
                    }
                    queueEvent(40);
                    phase9 = 3;
                    itemsHeld = heldBackup;
                }
                delayTicks12--;
                break;
            case 3:
                reloadStage();
                roundTicks = 0;
                roundCombo = 0;
                timeLeft9 = timeLimit;
                clearCount = pickRandom();
                resetQueue();
                fade(20);
                phase9 = 0;
                break;
            default:
                break;
        }
    }

    public static final void setNextTarget() {
        hintX = posX3[lessonStep];
        hintY = posY3[lessonStep];
        hintZ = posZ3[lessonStep];
        hintFrame = frame3[lessonStep];
        phase9 = 2;
    }

    public static final void closePopup() {
        popupFont = null;
        popupActive = false;
        scrollDirty = false;
        dialogActor = null;
    }

    public static final void openPopup(int x, int y, BitmapFont font, int frame, boolean rising) {
        popupX = x;
        popupY = y;
        popupFont = font;
        pendingIndex = frame;
        System.out.println("It is confirm sounds..........");
        playSound(233);
        bonusPending = false;
        popupRising = rising;
        popupActive = true;
    }

    public static final void movePopup(int x, int y, boolean rising) {
        // Without a font, the popup is just marked done and stays hidden.
        if (popupFont != null) {
            popupX = x;
            popupY = y;
            bonusPending = false;
            popupActive = true;
            popupRising = rising;
        } else {
            bonusPending = true;
            popupActive = false;
        }
    }

    public static final void stepPopup() {
        if (popupActive) {
            if (popupRising) {
                // A rising popup moves 12 px per tick and stops at y 160. A falling one ends once
                // it passes the bottom at 320.
                popupY -= 12;
                if (popupY < 160) {
                    popupY = 160;
                    bonusPending = true;
                    popupActive = false;
                }
            } else {
                popupY += 12;
                if (popupY > 320) {
                    bonusPending = true;
                    popupActive = false;
                }
            }
        }
    }

    public static final void invalidatePopup() {
        if (popupActive) {
            popupFont.fillRect(boundsBuffer, pendingIndex, 0, 0, 0, 0, 0);
            // The rectangle is taken at the position last drawn, not the current one, so the old
            // image is erased. Call this before drawPopup, which updates that position. Bounds are
            // in 1/256 pixel and subtraction binds before >>: left -2560, right 5120 gives x
            // offset -10 and width 30.
            fillBox(popupDrawnX + (boundsBuffer[0] >> 8), popupDrawnY + (boundsBuffer[1] >> 8),
                    boundsBuffer[2] - boundsBuffer[0] >> 8, boundsBuffer[3] - boundsBuffer[1] >> 8, true);
        }
    }

    public static final void drawPopup() {
        if (popupActive) {
            popupFont.drawOverlayFrame(graphics, pendingIndex, popupX, popupY);
            popupDrawnX = popupX;
            popupDrawnY = popupY;
        }
    }

    public static final void loadRoutes(DataInputStream in) {
        try {
            pointCount = in.readInt();
            for (int point = 0; point < pointCount; point++) {
                // Points are stored in thousandths of the 240x320 screen: 500, 500 becomes 120,
                // 160.
                pointX9[point] = in.readShort() * 240 / 1000;
                pointY9[point] = in.readShort() * 320 / 1000;
            }
            routeCount = in.readInt();
            for (int route = 0; route < routeCount; route++) {
                routeLength[route] = (byte) in.readInt();
                for (int node = 0; node < routeLength[route]; node++) {
                    routeNodes[route][node] = in.readByte();
                    // Step counts are stored as bytes, so scaled values above 127 wrap.
                    routeSteps[route][node] = (byte) scaleTime(in.readShort());
                }
            }
            bubbleCount = in.readByte();
            totalCount = in.readByte();
            remainingCount = totalCount;
            routeDataLength = in.readInt();
            for (int index = 0; index < routeDataLength; index++) {
                routeData[index] = in.readByte();
            }
        } catch (Exception ignored) {}
        // Runs even when reading failed, so the sprite and the timer are always set up.
        hudSprite = getSpriteDefault(72);
        for (int bubble = 0; bubble < bubbleCount; bubble++) {
            // -1 marks a bubble as free, so it picks up a route on its first tick.
            bubbleRoute[bubble] = -1;
        }
        routeCursor = 0;
        setLevelCode(remainingCount);
    }

    public static final void tickBubbles() {
        if (gameMode != 4) {
            return;
        }
        if (score == 0) {
            return;
        }
        if (score == 1) {
            for (int bubble = 0; bubble < bubbleCount; bubble++) {
                bubbleCells[bubble] = spawnSpriteAt(hudSprite, 0, 0, 0, 0, 2, 1, false);
                setAnim(bubbleCells[bubble], 0, 1);
                bubbleIcons[bubble] = spawnSpriteAt(getSpriteDefault(69), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int bubble = 0; bubble < bubbleCount; bubble++) {
            // A free bubble takes the next route and carried item from the route data.
            if (bubbleRoute[bubble] < 0) {
                bubbleRoute[bubble] = routeData[routeCursor++];
                bubbleItem[bubble] = routeData[routeCursor++];
                if (bubbleItem[bubble] >= 0) {
                    setAnim(bubbleIcons[bubble], bubbleItem[bubble], 2);
                }
                // routeData holds (route, item) pairs read from routeCursor. The cursor wraps only
                // after a whole pair is taken, so pairs stay aligned only when routeDataLength is
                // even. A length of zero throws on the modulo.
                routeCursor %= routeDataLength;
                bubbleSeg[bubble] = 0;
                bubbleStep[bubble] = 1;
            }
            byte[] nodes = routeNodes[bubbleRoute[bubble]];
            byte from = nodes[bubbleSeg[bubble]];
            // The last segment runs from the last node back to node 0, so each route is a closed
            // loop travelled once before the bubble takes a new one.
            byte to = nodes[(bubbleSeg[bubble] + 1) % routeLength[bubbleRoute[bubble]]];
            byte steps = routeSteps[bubbleRoute[bubble]][bubbleSeg[bubble]];
            bubbleForward[bubble] = pointX9[from] < pointX9[to];
            setAnim(bubbleCells[bubble], bubbleForward[bubble] ? 1 : 0, 1);
            if (steps > 0) {
                // bubbleStep runs from 1 to steps, so the last tick of a segment lands exactly on
                // the target point. For example, x from 40 to 200 over 8 steps is 80 at step 2. A
                // segment with steps of 0 or less keeps the previous position.
                bubbleX[bubble] = pointX9[from] + (pointX9[to] - pointX9[from]) * bubbleStep[bubble] / steps;
                bubbleY[bubble] = pointY9[from] + (pointY9[to] - pointY9[from]) * bubbleStep[bubble] / steps;
            }
            setPosition(bubbleCells[bubble], bubbleX[bubble], bubbleY[bubble]);
            setPosition(bubbleIcons[bubble], bubbleX[bubble], bubbleY[bubble]);
            setActive(bubbleIcons[bubble], bubbleItem[bubble] >= 0);
            bubbleStep[bubble]++;
            if (bubbleStep[bubble] > steps) {
                bubbleSeg[bubble]++;
                bubbleStep[bubble] = 1;
                if (bubbleSeg[bubble] >= routeLength[bubbleRoute[bubble]]) {
                    bubbleRoute[bubble] = -1;
                }
            }
        }
    }

    public static final void checkBubbleHits(Unit unit) {
        for (int bubble = 0; bubble < bubbleCount; bubble++) {
            // The hit box is 30x30, centred on the bubble.
            if (unit.isInRect(bubbleX[bubble] - 15, bubbleY[bubble] - 15, 30, 30)) {
                setAnim(bubbleCells[bubble], bubbleForward[bubble] ? 3 : 2, 1);
                Unit.busyFlag = true;
                Unit.setTarget(unit, 0, false);
                triggerEffect(0);
                // A popped bubble releases its carried item as a pickup.
                if (bubbleItem[bubble] >= 0) {
                    Unit drop = Unit.allocUnit();
                    drop.kind = bubbleItem[bubble];
                    drop.cellIndex = -2;
                    drop.setPosition(bubbleX[bubble], bubbleY[bubble]);
                    drop.flags |= 0x100000;
                    remainingCount--;
                    setLevelCode(remainingCount);
                    if (remainingCount == 0) {
                        queueEvent(50);
                    }
                }
                // The bubble keeps flying after a hit but carries nothing, so later hits drop no
                // more items.
                bubbleItem[bubble] = -1;
            }
        }
    }

    public static final void loadTrackSpeeds(DataInputStream in) {
        try {
            loadSegments(in);
            trackCount = in.readInt();
            for (int track = 0; track < trackCount; track++) {
                trackY[track] = in.readShort() * 320 / 1000 << 16;
            }
            totalCount = in.readInt();
            remainingCount = totalCount;
            trackSpeed = (in.readInt() << 16) / 13;
            trackSpacing = in.readInt() << 16;
            tickCounter = scaleTime(in.readInt());
            maxGap = scaleTime(in.readInt());
            // Example: 3 tracks spaced 40 px give a half span of 60 px, so the positions are 80,
            // 120 and 160.
            trackHalfSpan = trackCount * trackSpacing >> 1;
            // 7864320 is the screen centre x (120) in 16.16 fixed point.
            for (int track = 0; track < trackCount; track++) {
                trackPos[track] = 7864320 + track * trackSpacing - trackHalfSpan + (trackSpacing >> 1);
            }
            setLevelCode(remainingCount);
            nextSpawnTimer = -1;
        } catch (Exception ignored) {}
    }

    public static final void tickTracks() {
        if (gameMode != 5) {
            return;
        }
        int low = 7864320 - trackHalfSpan;
        int high = 7864320 + trackHalfSpan;
        int minVisible = -(trackSpacing >> 1);
        int maxVisible = 15728640 + (trackSpacing >> 1);
        for (int track = 0; track < trackCount; track++) {
            int pos = trackPos[track] + trackSpeed;
            // Tracks move on a loop as wide as the whole span: passing one end puts the track back
            // at the other.
            if (pos > high) {
                pos = 7864320 - trackHalfSpan;
            } else if (pos < low) {
                pos = 7864320 + trackHalfSpan;
            }
            trackPos[track] = pos;
            EffectSlot slot = bodies[track];
            if (slot.unitCount == 0) {
                // A new body is placed only while its track is outside the screen, widened by half
                // a spacing on each side (15728640 is 240 in 16.16), so bodies never appear in
                // view.
                if (!gameOver && (pos < minVisible || pos > maxVisible)) {
                    spawnRing(track, track, pos, trackY[track]);
                }
            } else {
                slot.leader.posX = pos;
            }
        }
        // A timer of -1 means no gap has been picked yet. At 0 a ring spawns and the timer drops
        // to -1, so the next tick picks a new gap between minGap and maxGap.
        if (nextSpawnTimer == 0) {
            int value = randomInRange(64, 256);
            startFlyBy(value, (value & 1) == 0);
        } else if (nextSpawnTimer < 0) {
            nextSpawnTimer = randomInRange(tickCounter, maxGap);
        }
        nextSpawnTimer--;
    }

    public static final void countDown(int id) {
        if (gameMode != 5 && gameMode != 6) {
            return;
        }
        // After game over the count stays fixed, but the display is still refreshed.
        if (!gameOver) {
            itemsHeld++;
            remainingCount--;
            if (remainingCount == 0) {
                queueEvent(50);
            }
        }
        setLevelCode(remainingCount);
    }

    public static final void loadItems(DataInputStream in) {
        try {
            loadSegments(in);
            lastSpawnStep = 0;
            itemCount = in.readInt();
            for (int item = 0; item < itemCount; item++) {
                itemKind[item] = in.readByte();
                // The +1 keeps every scheduled step above 0, and tickBubbles treats step 0 as
                // idle.
                itemStep[item] = (short) (scaleTime(in.readInt()) + 1);
                if (itemStep[item] > lastSpawnStep) {
                    lastSpawnStep = itemStep[item];
                }
                itemX[item] = (short) (in.readShort() * 240 / 1000);
                itemSpeed[item] = in.readByte();
            }
            cooldownStep = in.readByte();
            totalCount = in.readByte();
            remainingCount = totalCount;
            itemSpawned = 0;
            cooldown = 100;
            setLevelCode(remainingCount);
        } catch (Exception ignored) {}
    }

    public static final void tickItems() {
        if (gameMode != 6) {
            return;
        }
        if (!gameOver && remainingCount != 0) {
            // With no group active, the next item in order spawns at once so the field is never
            // empty.
            if (countActiveGroups() == 0) {
                spawnItem(findFreeGroup(), itemSpawned);
            }
            // Scheduled items start at itemSpawned and spawn on their exact step only when a group
            // is free. If none is free, that item is not spawned.
            for (int item = itemSpawned; item < itemCount; item++) {
                if (itemStep[item] == score) {
                    int group = findFreeGroup();
                    if (group >= 0) {
                        spawnItem(group, item);
                    }
                }
            }
            if (cooldown <= 0) {
                queueEvent(51);
            }
        }
        setLevelCode(remainingCount);
    }

    public static final void collectItem(Unit unit) {
        itemsHeld--;
        remainingCount++;
        // Each ring that reaches the dead line lowers the cooldown by cooldownStep and drops away,
        // its count undone by releaseGroup. Once it reaches 0, tickItems raises event 51.
        cooldown -= cooldownStep;
        releaseGroup(unit.cellIndex);
    }

    public static final void spawnItem(int group, int item) {
        if (item >= itemCount) {
            return;
        }
        bodies[group].lastStep = 4;
        // Items start at y -14 (-917504 in 16.16), above the top edge.
        spawnRing(itemKind[item], group, itemX[item] << 16, -917504);
        bodies[group].bonusOffset = (itemSpeed[item] << 16) / 13;
        itemSpawned++;
    }

    public static final void handleMenuKeys() {
        if (isKeyPressed(65536)) {
            switchState(returnState);
        } else if (isKeyPressed(2064)) {
            // Adding pageCount keeps the index non-negative: page 0 goes back to the last page.
            // pageCount must be above 0.
            pageIndex = (pageIndex - 1 + tableCount) % tableCount;
            needsRedraw = true;
        } else if (isKeyPressed(8256)) {
            pageIndex = (pageIndex + 1) % tableCount;
            needsRedraw = true;
        }
    }

    public static final void renderMenu() {
        if (needsRedraw) {
            resetClipAndDraw();
            drawSoftKeys(graphics, 1846, -1);
            if (tableVisible) {
                drawTitle(graphics, tableTitles[0]);
            } else {
                drawTitle(graphics, tableTitles[pageIndex]);
            }
            BitmapFont font = sprites[0];
            // A page with a picture font draws its picture at y 111 and moves the body text down
            // to 141.
            if (tableColC[pageIndex] >= 0) {
                font.drawText(graphics, getText(tableColA[pageIndex]), 120, 78, 3);
                // Load the page's picture font only when it changes.
                if (tableColC[pageIndex] != loadedFontId) {
                    modeSprite = loadRawSprite(tableColC[pageIndex], false);
                    loadedFontId = tableColC[pageIndex];
                    modeSprite.directDraw = true;
                    modeSprite.cacheEnabled = true;
                }
                modeSprite.selectPalette(tableFlagsB[pageIndex]);
                modeSprite.drawOverlayFrame(graphics, tableFlagsA[pageIndex], 120, 111);
                byte[] body = getText(tableColB[pageIndex]);
                font.wrapLines(body, 220, false);
                font.setScroll(0);
                drawWrappedText(font, graphics, body, 120, 141, 17, 0, 10);
            } else {
                font.drawText(graphics, getText(tableColA[pageIndex]), 120, 78, 3);
                byte[] body = getText(tableColB[pageIndex]);
                font.wrapLines(body, 220, false);
                font.setScroll(0);
                drawWrappedText(font, graphics, body, 120, 111, 17, 0, 10);
            }
            drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
            font.setScroll(0);
            font.drawText(graphics, slashGlyph, 120, 280, 3);
            // The current page number goes left of the slash and the total goes right of it. Both
            // share the two-byte counterDigits buffer, so each number is drawn before the next one
            // is formatted.
            formatNumber(pageIndex + 1, counterDigits, 0);
            trimLeadingZeros(counterDigits, 1);
            font.drawText(graphics, counterDigits, 100, 280, 3);
            formatNumber(tableCount, counterDigits, 0);
            font.drawText(graphics, counterDigits, 140, 280, 3);
            aimSprite.drawFrameLimited(graphics, 8, 0, 16, 280);
            aimSprite.drawFrameLimited(graphics, 9, 0, 224, 280);
        }
    }

    public static final void allocateObjectArrays()
    {
        // objectLimit is clamped first so it never exceeds the arrays sized below.
        if (objectLimit > listOffsetY)
        {
            objectLimit = listOffsetY;
        }

        // In compact mode objectTypes holds a single entry instead of one per object; the other
        // per-object arrays are always maxObjects long.
        if (listVisible)
        {
            listHeaderIds = new short[1];
        }
        else
        {
            listHeaderIds = new short[listOffsetY];
        }

        entryNameIds = new short[listOffsetY];
        entryInfoIds = new short[listOffsetY];
        entryImageIds = new short[listOffsetY];
        entryTypes = new byte[listOffsetY];
        entryValues = new byte[listOffsetY];
        shakeOffset = 0;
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
        activeFont = null;
        nextBonus = -1;
        listHeaderIds = null;
        entryNameIds = null;
        entryInfoIds = null;
        entryImageIds = null;
        entryTypes = null;
        entryValues = null;
    }

    public static final void enterState(int state, int event)
    {
        switch (event)
        {
            case 0:
                resetSlot(0);
                clearSpriteCache();
                loadGame();

                return;

            case 2:
                prepareBackground(0);
                helpVisible = false;
                initSprites2();
                initSprites3();
                loadSprites();
                cursorSprite = getSpriteDefault(55);
                SplashScreen engineRef = engine;
                GloftGLMH midlet = SplashScreen.host;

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
                setDelay(spawnSpriteAt(getSpriteDefault(40), 0, 120, 160, 0, 0, 1, true), 1);
                helpVisible = true;
                bgColor = -16777216;
                return;

            case 1:
                helpVisible = false;
                dialogSprite = null;
                return;

            case 2:
                animateAllSprites();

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
                    resetClipAndDraw();
                }
                else
                {
                    loadAssets(0);
                }

                drawSprites(0, false);
                return;
        }
    }

    public static final void handleLoadScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                cursorSprite = getSpriteDefault(55);
                showScreen(29, 4);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                updateFrame();

                if (isKeyPressed(393248))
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
                    font.drawText(graphics, getText(2318), 120, 106, 3);
                    drawSoftKeys(graphics, -1, 1844);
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
                    resetClipAndDraw();
                }

                return;
        }
    }

    public static final void handleHintScreen(int state, int event)
    {

        switch (event)
        {
            case 0:
                playerStarts = false;
                loadingStep = 0;
                hintSlide = -1;
                // The hint text and its opening slide exist only with sound enabled; otherwise
                // hintSlide stays -1 and no box is shown.
                if (SoundServer.enabled)
                {
                    hintText = getText(2375);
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

                resetHintSlide();
                // Loading only advances while the hint box is fully up (hintSlide above 10) or
                // gone (-1), never while it slides. With sound disabled hintSlide stays -1, so a
                // step runs every frame.
                if (hintSlide > 10 || hintSlide == -1)
                {
                    if (playerStarts)
                    {
                        if (anyKeyPressed())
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
                                loadPack(12);
                                loadLevelData();
                                break;
                            case 1:
                                loadLevelTable();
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
                                initGroups();
                                prepareEffects();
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
                                loadAssets(loadingStep - 15);
                                break;
                            case 23:
                                startLevel();
                                break;
                            default:
                                playerStarts = true;
                        }

                        ++loadingStep;
                    }
                }

                return;

            case 3:
                if (needsRedraw)
                {
                    resetClipAndDraw();
                }

                drawHintBar();
                if (!playerStarts)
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
                        drawProgressBar(loadingStep, 23, true, true);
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
                    sprites[index].drawText(graphics, getText(1852), 120, 260, 3);
                }

                drawHintSteps();
        }
    }

    public static final void resetHintSlide()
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
            drawHintSteps();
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
            drawTextBox(sprites[0], graphics, hintText, 120, top + 6, 1);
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
        turnLimits = readByteArray(stream);
        layoutTable = readShortArray(stream);
        objectTable = readShortArray(stream);
        shortTable = readShortArray(stream);
        textIds = readShortArray(stream);
        streakThresholds = readShortArray(stream);
        Unit.dirX = readByteArray(stream);
        Unit.dirY = readByteArray(stream);
        Unit.slotOf = readByteArray(stream);
        Unit.slotOrder = readByteArray(stream);
        animScript = readShortArray(stream);
        tipTextIds = readShortArray(stream);
        pathTable = readShortArray(stream);
        objectFlags = readShortArray(stream);
        trainingStages = readShortArray(stream);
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
                    values[index] = stream.readShort();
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
                ++score;
                // roundTicks counts frames since event 9 was last seen; aimIdleTicks does the same
                // for event 10.
                if (consumeEvent(9))
                {
                    roundTicks = 0;
                }
                else
                {
                    ++roundTicks;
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
                updateAll();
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
                    if (bonusLevel != 4)
                    {
                        playSoundEffect(229, false);
                    }

                    levelCleared = true;
                    switchState(7);
                }

                if (isKeyPressed(131072))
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
                    drawHud();
                    --timerUpdates;
                }

                drawGameScreen();
                // The top bit of this state's flag word turns on the cell overlay.
                if ((flagBits[state] & Integer.MIN_VALUE) != 0)
                {
                    drawOverlay();
                    aimSprite.drawOverlayFrame(graphics, 9, 0, 320);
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
                else if (bonusLevel == 2)
                {
                    if (!isLoaded())
                    {
                        // These fields describe the dialog entered through state 27: yes leads to
                        // 31, no to 17, with no cancel and no title.
                        confirmTitleText = 1868;
                        confirmMessageText = 1867;
                        confirmYesState = 31;
                        confirmNoState = 17;
                        goalCount = 1846;
                        errorCode = 1860;
                        confirmCanCancel = false;
                        replayMode = false;
                        switchState(27);
                    }
                    else
                    {
                        // In mode 2 the last stage leads to state 32, any other to 31.
                        switchState(selectedLevel == delayTicks ? 32 : 31);
                    }
                }
                else if (bonusLevel == 1)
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
                resetEventCount();
                loadingStep = 0;
                ++timeLeft;
                saveGame();
                loadTables();
                tipTextId = tipTextIds[nextRandom(tipTextIds.length)];
                cupSprite = loadRawSprite(54, false);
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
                        initLayout();
                        break;
                    case 11:
                        drawMenuIcon();
                        // The preview is loaded only for a valid, locked index outside level 10;
                        // otherwise both preview sprites are cleared.
                        if (cursorCell >= 0 && !isUnlocked(cursorCell) && levelIndex != 10)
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
                    drawHintSteps();
                    cupSprite.drawOverlayFrame(graphics, 0, 120, 160);

                    if (cupRedraw)
                    {
                        cupSprite.drawOverlayFrame(graphics, 0, 120, 160);
                        cupRedraw = false;
                    }

                    drawTitle(graphics, 768);
                    byte[] tipText = getText(tipTextId);
                    BitmapFont font = sprites[0];
                    font.selectPalette(0);
                    font.wrapLines(tipText, 200);
                    drawTextBox(font, graphics, tipText, 120, 160, 3);
                }

                drawProgressBar(loadingStep, 10, needsRedraw, false);
                return;

            case 7:
                cupRedraw = true;
        }
    }

    public static final void loadPreviewSprite()
    {
        // Only the one cached frame is kept; the sprite's pixelData reference is dropped once that
        // frame is cached.
        loadFrames(cursorCell);
        previewSprite = loadSprite(previewSpriteId, previewPalette, false);
        previewSprite.cacheFrame(previewPalette, rewardFrame);
        previewSprite.pixelData = null;
        previewOverlay = getSpriteDefault(53);
    }

    public static final void resetAllData()
    {
        initSprites2();
        resetMenuData();
        resetQueue();
        closePopup();
        releaseEffects();
        releaseCharacterSprites();
        resetHud();
        reset();
        clearSpriteCache();
    }

    public static final void handleMainMenuScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                inMainMenu = true;
                bonusLevel = 0;
                timeLeft = 0;
                selectedLevel = -1;
                goToEnding = false;
                showPanel(23);
                // Restores the cursor saved when an item was last picked, so returning lands on
                // the same entry.
                menuRows[0] = savedMenuRow;
                menuCols[0] = savedMenuCol;
                levelCount = 0;
                if (isSelecting)
                {
                    playSoundEffect(228, false);
                    System.out.println("333333333333333333333333333333333");
                    isSelecting = false;
                }

                inputLocked2 = false;

                if (menuBackground == null)
                {
                    menuBackground = getSpriteDefault(57);
                }

            // Entry falls through to here, which only breaks.
            default:
                break;

            case 1:
                ballSprite = null;
                resetSlot(0);
                break;

            case 2:
                updateFrame();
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
                            saveGame();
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
                            goalCount = 1846;
                            // -1 leaves the right softkey without text.
                            errorCode = -1;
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
                    drawSoftKeys(graphics, -1, 1844);
                }

                // The background is drawn every frame, not only when needsRedraw is set; entry
                // loads it if it is missing.
                menuBackground.drawOverlayFrame(graphics, 0, 0, 120);
        }
    }

    public static final void handleConfirmScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
                showPanel(24);
                // The cursor starts on row 0 with sound enabled and row 1 without.
                setAnimFrame(0, 0, SoundServer.enabled ? 0 : 1);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                updateFrame();
                // Key 65536 goes back to state 9 before any selection is read; of the items, only
                // flag 3 leads on, to state 11.
                if (isKeyPressed(65536))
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
                bonusLevel = 4;
                showPanel(30);
                return;

            case 1:
                resetSlot(0);
                return;

            case 2:
                updateFrame();

                if (isKeyPressed(65536))
                {
                    switchState(9);
                }
                else if (consumeEvent(12))
                {
                    // The chosen rank is the frame index shown by slot 0.
                    bonusLevel = getFrameIndex(0);
                    trainingIndex = bonusLevel;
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
                    statsSprite = loadRawSprite(56, false);
                    statsSprite.directDraw = true;
                    statsSprite.cacheEnabled = true;
                }

                return;

            case 2:
                if (isKeyPressed(65536))
                {
                    switchState(16);
                }
                return;

            case 3:
                if (needsRedraw)
                {
                    resetClipAndDraw();
                    drawItemSlots();
                    drawSoftKeys(graphics, 1846, -1);
                }
        }
    }

    public static final void drawItemSlots()
    {
        drawTitle(graphics, 2346);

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
        statValues[0] = bonusRound;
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
                        statsSprite.drawOverlayFrame(graphics, 17 - i, x - 16, y - 20);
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
                    byte[] label = getText(statLabelIds[row]);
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
            record = stageStars[stage];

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

    public static final void handleRecordsScreen(int state, int event)
    {
        switch (event)
        {
            case 0:
            default:
                break;

            case 2:
                if (isKeyPressed(65536))
                {
                    switchState(16);
                }
                break;

            case 3:
                if (needsRedraw)
                {
                    resetClipAndDraw();
                    drawRecordsPage();
                    drawSoftKeys(graphics, 1846, -1);
                }
        }
    }

    public static final void drawRecordsPage() {
        drawTitle(graphics, 2346);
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
        statValues[4] = timerB;
        statValues[5] = menuCount;
        for (int dx = 0; dx < statLabels.length; dx++) {
            // 2816 marks an empty row
            if (statLabels[dx] != 2816) {
                // Rows are spaced 22 apart from y 75, and skipped rows keep their gap, so row 4 is
                // drawn at 75 + 4 * 22 = 163.
                int dy = 75 + (dx * 22);
                BitmapFont bitmapfont = sprites[0];
                bitmapfont.selectPalette(0);
                byte[] s = getText(statLabels[dx]);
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
            updateFrame();
            // When inputLocked2 is set, progress is wiped, lives and level are zeroed and the game
            // is saved before returning to state 9.
            if (inputLocked2) {
                resetProgress();
                gameMode = 0;
                menuCount = 0;
                saveGame();
                inputLocked2 = false;
                switchState(9);
                return;
            }
            if (isKeyPressed(65536)) {
                switchState(9);
                return;
            } else {
                if (consumeEvent(12)) {
                    // The cursor is saved before leaving so that entry can restore it.
                    savedMenuCursor = listCursor11[0];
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
            listCursor11[0] = savedMenuCursor;
            return;
        }
        if (msg == 1) {
            resetSlot(0);
        }
    }


    // Title screen (mode selection)
    public static final void handleTitleScreen(int event, int msg) {
        if (msg == 2) {
            animateAllSprites();
            if (!busy) {
                if (isKeyPressed(2064)) {
                    // With only two choices, both direction masks simply flip the selection.
                    isLeftPlayer = !isLeftPlayer;
                    needsRedraw = true;
                } else {
                    if (isKeyPressed(8256)) {
                        isLeftPlayer = !isLeftPlayer;
                        needsRedraw = true;
                    }
                }
                if (isKeyPressed(393248)) {
                    // The overlay plays at the selected icon's x. From then on, busy blocks input
                    // until consumeEvent(2) fires; 2 is the same id given to setDelay here.
                    setDelay(spawnSpriteAt(okButton, 0, isLeftPlayer ? 130 : 45, isLeftPlayer ? 117 : 117, 2, 0, 1, true), 2);
                    playSound(233);
                    busy = true;
                    clipDirty = true;
                } else {
                    if (isKeyPressed(65536)) {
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
                resetClipAndDraw();
                drawSoftKeys(graphics, 1846, 1844);
                drawTitle(graphics, 2347);
                drawSelectionBox();
                leftButton2.drawOverlayFrame(graphics, 1, 50, 124);
                rightButton.drawOverlayFrame(graphics, 1, 134, 122);
                drawSelectionIcons();
                drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
                BitmapFont font = sprites[0];
                font.setPalette(0);
                font.drawText(graphics, getText(3074), 120, 280, 3);
                leftButton2.fillFrameGlyph(boundsBuffer, 1, 0, 0, 0, 0, 0, 0);
                // Width is shifted one bit more than height, which halves it: 0x2000 gives 16 on x
                // but 32 on y.
                int dx = boundsBuffer[2] >> 9;
                int dy = boundsBuffer[3] >> 8;
                font.setPalette(isLeftPlayer ? 0 : 1);
                font.drawText(graphics, getText(3072), 50 + dx, 124 + dy + 10, 3);
                font.setPalette(isLeftPlayer ? 1 : 0);
                font.drawText(graphics, getText(3073), 134 + dx, 122 + dy + 12, 3);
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
            leftButton2 = getSpriteDefault(41);
            rightButton = loadPalettedSprite(42, dropChance);
            okButton = getSpriteDefault(58);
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
            if (isKeyPressed(2064)) {
                // slotIndex stays within 0..2 and each value within 0..slotLimit - 1. drawArrows
                // shows arrows by the same bounds.
                if ((slotIndex - 1) >= 0) {
                    slotIndex--;
                    // slotLimit depends on the slot, so it is recomputed whenever slotIndex
                    // changes.
                    updateSlotLimit();
                    needsRedraw = true;
                }
            } else if (isKeyPressed(8256)) {
                if ((slotIndex + 1) < 3) {
                    slotIndex++;
                    updateSlotLimit();
                    needsRedraw = true;
                }
            } else if (isKeyPressed(1028)) {
                if ((slotValues11[slotIndex] + 1) < slotLimit) {
                    slotValues11[slotIndex]++;
                    needsRedraw = true;
                }
            } else if (isKeyPressed(4352)) {
                if ((slotValues11[slotIndex] - 1) >= 0) {
                    slotValues11[slotIndex]--;
                    needsRedraw = true;
                }
            }
            goalCount = 1845;
            for (int i = 0; i < 3; i++) {
                int dy = slotValues11[i];
                // Value 0 is always allowed. Any other value v in slot i needs isUnlocked(v - 1 +
                // slotOffsets[i]); for example, slot 1 with value 3 checks 3 - 1 + 46 = 48.
                boolean flag = (dy == 0) || (isUnlocked(dy - 1 + slotOffsets[i]));
                slotValid[i] = flag;
                if (!flag) {
                    // One invalid slot hides the confirm soft key, and through the check below it
                    // also blocks confirming.
                    goalCount = -1;
                }
            }
            if (isKeyPressed(65536)) {
                switchState(16);
            }
            if (isKeyPressed(393248) && (goalCount != -1)) {
                if (slotValid[0]) {
                    difficulty2 = (byte) slotValues11[0];
                }
                if (slotValid[0]) {
                    dropChance = (byte) slotValues11[2];
                }
                if (slotValid[0]) {
                    dropType = (byte) slotValues11[1];
                }
                // Slot 0 feeds difficulty2, slot 1 feeds selectedSlot2 and slot 2 feeds
                // musicLevel; entry reads them back with the same mapping.
                setSpritePalettes(difficulty2, dropChance, dropType);
                saveGame();
                switchState(16);
            }
            // The digit is value + 1 as ASCII, so value 0 shows '1' and value 8 shows '9'. It
            // stays one character only because slotLimit never exceeds 9.
            slotNames[slotIndex][5] = (byte) (slotValues11[slotIndex] + 1 + '0');
            return;
        }
        if (msg == 3) {
            if (needsRedraw) {
                resetClipAndDraw();
                drawTitle(graphics, 2352);
                drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
                BitmapFont bitmapfont = sprites[0];
                bitmapfont.setPalette(0);
                bitmapfont.drawText(graphics, getText(2353), 120, 280, 3);
                drawArrows(slotX[slotIndex], 197, slotIndex, slotValues11[slotIndex]);
                for (int i = 0; i < 3; i++) {
                    sprites[0].drawText(graphics, slotNames[i], slotX[i], 197, 3);
                    if (!slotValid[i]) {
                        sprites[0].drawText(graphics, getText(2356), slotX[i], 224, 3);
                    }
                    slotWidgets[i].selectPalette(slotValues11[i]);
                    slotWidgets[i].drawOverlayFrame(graphics, slotValid[i] ? 0 : 1, slotX[i], 172);
                }
                drawSoftKeys(graphics, 1846, goalCount);
            }
            return;
        }
        if (msg == 0) {
            resetEventCount();
            clearSprites();
            slotWidgets[0] = loadSprite(59, 0, false);
            slotWidgets[1] = loadSprite(61, 0, false);
            slotWidgets[2] = loadSprite(60, 0, false);
            slotWidgets[0].cacheEnabled = true;
            slotWidgets[1].cacheEnabled = true;
            slotWidgets[2].cacheEnabled = true;
            arrowSprite = getSpriteDefault(63);
            // slotValues must be filled before loadSlotName, which writes each slot's current
            // value into the last byte of its name.
            slotValues11[0] = difficulty2;
            slotValues11[1] = dropType;
            slotValues11[2] = dropChance;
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
        byte[] tmp = getText(uid);
        int dx = tmp.length;
        // This space is written before the copy, so a 3-byte resource is followed by it and a
        // 4-byte resource overwrites it.
        slotNames[s][3] = ' ';
        for (int dy = 0; dy < dx; dy++) {
            slotNames[s][dy] = tmp[dy];
        }
        slotNames[s][4] = ' ';
        slotNames[s][5] = (byte) (slotValues11[s] + 1 + '0');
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
                    menuAction = -1;
                }
            }
            if (isKeyPressed(65536)) {
                popState();
                return;
            } else if (consumeEvent(13)) {
                if (dx == 1) {
                    // The cell value is scaled by 10, so 7 sets level 70.
                    SoundServer.setLevel(getCellValue(0) * 10);
                }
            } else if (isKeyPressed(393248)) {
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
                    savedSlotX = listCursor11[0];
                    savedSlotY = listScroll11[0];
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
                resetClipAndDraw();
            }
            if ((flagBits[event] & (1 << 31)) != 0) {
                // Box height is 18 per row, plus two rows, plus 40, centred on y 160. With
                // pageSizes[0] = 5 it is 7 * 18 + 40 = 166 tall and starts at y 77.
                int select = ((pageSizes[0] + 2) * 18) + 40;
                int y = 160 - (select >> 1);
                if (needsRedraw) {
                    resetClipAndDraw();
                    drawFramedBox(graphics, 0, y, 240, select);
                    drawTitleAt(graphics, 1850, y + 20);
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
            if (cursorY == 4 || cursorY == 3 || cursorY == 1) {
                pendingNotice = 2365;
            }
            loadLevel(0, 22);
            listColors[0] = 16763194;
            // Applies once; restoreSaved is set only when the map is opened from this menu.
            if (restoreSaved) {
                listCursor11[0] = savedSlotX;
                listScroll11[0] = savedSlotY;
                restoreSaved = false;
            }
            return;
        } else if (msg == 1) {
            isSelecting = true;
            resetSlot(0);
        } else if (msg == 7) {
            isSelecting = true;
            listCursor11[0] = 0;
        }
    }

    public static final void handleMessageScreen(int event, int msg) {
        if (msg == 2) {
            if (lives == 1) {
                if (consumeEvent(65)) {
                    saveGame();
                }
                if (consumeEvent(66)) {
                    popState();
                }
            }
            // The 4352 key only counts while more text remains, so at the end of the text only
            // 393248 closes the box.
            if (isKeyPressed(393248) || ((scrollPos2 + scrollStep2 < (scrollMax2)) && isKeyPressed(4352))) {
                if (scrollPos2 + scrollStep2 < (scrollMax2)) {
                    scrollPos2 += scrollStep2;
                    scrollDirty = true;
                } else {
                    exitPending = false;
                    popState();
                }
            } else {
                if (isKeyPressed(66564)) {
                    if (scrollPos2 > 0) {
                        scrollPos2 -= scrollStep2;
                        scrollDirty = true;
                    } else {
                        // At the top, the box closes on 65536 only when closeReady is set.
                        // exitPending tells a close by 65536 (true) from a close by confirm
                        // (false).
                        if (closeReady && isKeyPressed(65536)) {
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
                prepareBackground(1);
                scrollDirty = true;
            }
            if (scrollDirty) {
                resetClipAndDraw();
                drawSoftKeys(graphics, (closeReady || (scrollPos2 != 0)) ? 1846 : -1, 1860);
                if (messageId < 0) {
                    scrollMax2 = 0;
                } else {
                    BitmapFont bitmapfont = sprites[0];
                    bitmapfont.selectPalette(0);
                    int dx = bitmapfont.getLineHeight();
                    int dy;
                    int zoffset;
                    byte[] s = transformText(getText(messageId));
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
                        drawTextBox(bitmapfont, graphics, s, 120, zoffset + (dx >> 1) + 2, 17);
                        // Setting the step to the whole line count keeps scrollPos2 + scrollStep2
                        // from ever being below scrollMax2. So no down arrow is drawn and confirm
                        // closes at once.
                        scrollStep2 = scrollMax2;
                    }
                    BitmapFont bitmapfont2 = getSpriteDefault(63);
                    if (scrollPos2 > 0) {
                        bitmapfont2.drawFrameLimited(graphics, 1, 0, (240 - 9), zoffset + 10);
                    }
                    if ((scrollPos2 + scrollStep2) < (scrollMax2)) {
                        bitmapfont2.drawFrameLimited(graphics, 4, 0, (240 - 9), zoffset + dy - 10);
                    }
                    if (itemSprite != null) {
                        itemSprite.drawOverlayFrame(graphics, dropZ, 120, zoffset);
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
                    attrA = dropChance;
                } else if ((dropY) == 43) {
                    attrA = dropType;
                }
                itemSprite = loadSprite(dropY, attrA, false);
                itemSprite.directDraw = true;
                itemSprite.cacheEnabled = true;
            } else {
                itemSprite = null;
            }
            scrollPos2 = 0;
            scrollStep2 = TEXT_PAGE_LINES;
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
                switch (dialogTable[menuCount][cursorCell]) {
                    case 1818:
                    case 1819:
                    case 1820:
                    case 1821:
                    case 1823:
                        return substitutePlaceholders(s, bonusPoints, 0);
                    case 1822:
                        // thresholds[6] is divided by 13, the same scaling the item screen applies
                        // before formatHours.
                        return substitutePlaceholders(s, thresholds[6] / 13, bonusPoints);
                    case 1825:
                        return substitutePlaceholders(s, bonusPoints, thresholds[6] / 13);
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
            if (consumeEvent(12) || isKeyPressed(65536)) {
                popState();
            }
            return;
        } else if (msg == 3) {
            if (needsRedraw) {
                resetClipAndDraw();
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
            prepareBackground(2);
        } else if (msg == 0) {
            showMessage(1848);
            inputDelay = 0;
        }
    }


    /**
     * Event 0 sets up the intro, 2 advances it by one update, 3 paints it, and 7 leaves through
     * state 19. phase3 runs 0 → 2 → 1 → 4 → 5 → 6. Play mode 4 starts at 1 and goes straight from
     * 1 to 6.
     */
    public static final void runMenu(int id, int event) {
        if (event == 2) {
            updateAll();
            updateGame();
            // Skipping is allowed only once the queued messages are done, that is, once phase3 has
            // reached 4.
            if (isKeyPressed(131072) && phase3 >= 4) {
                pushState(19);
                return;
            }
            switch (phase3) {
                case 0:
                    phase3 = 2;
                    playTone(menuCount);
                    return;
                case 1:
                    // One queued message per update: pushState(20) shows it, and the next update
                    // of this state resumes with the next entry. Entries whose dataB is not 1 are
                    // shown only on attempt 1.
                    if (queueActive && queueIndex < dataCount) {
                        if (dataB[queueIndex] != 1 && attemptCount != 1) {
                            queueIndex++;
                            return;
                        }
                        messageId = cheatCodes[queueIndex];
                        dropY = dataY[queueIndex];
                        dropZ = dataKind[queueIndex];
                        attrA = dataA[queueIndex];
                        attrB = dataB[queueIndex];
                        attrC = dataC[queueIndex];
                        pushState(20);
                        queueIndex++;
                        return;
                    } else {
                        setActive(introActor, true);
                        phase3 = bonusLevel == 4 ? 6 : 4;
                        return;
                    }
                case 2:
                    // The pending message shows on attempts 3, 5, 7 and so on. Attempt 4 gives (4
                    // - 3) % 2 = 1 and skips it. A negative nextX means there is none.
                    if (nextX >= 0 && attemptCount > 2 && (attemptCount - 3) % 2 == 0) {
                        messageId = nextX;
                        dropY = nextY;
                        dropZ = aimStep;
                        attrA = dropChance;
                        attrD = dropType;
                        pushState(20);
                    }
                    phase3 = 1;
                    return;
                case 4:
                    // Post-decrement: with waitTicks at n the state waits n updates and leaves
                    // waitTicks at -1.
                    if (shakeTimer-- > 0) {
                        return;
                    }
                    shakeTimer = scaleTime(500);
                    phase3 = 5;
                    queueEvent(41);
                    queueEvent(38);
                    return;
                case 5:
                    if (shakeTimer-- > 0) {
                        return;
                    }
                    addSprite(assetImages[1], 0, 120, 160, 500, 1);
                    phase3 = 6;
                    return;
                case 6:
                    delayTicks12 = 0;
                    switchState(8);
                    queueEvent(39);
                    return;
                default:
                    return;
            }
        } else if (event == 3) {
            drawGameScreen();
            if (phase3 == 4 || phase3 == 5) {
                int off = 0;
                // Play modes 3 and 4 (endless, training) show no text line. Otherwise the image sits 15 px lower,
                // below the text.
                if (bonusLevel != 3 && bonusLevel != 4) {
                    sprites[1].setPalette(0);
                    drawTextBox(sprites[1], graphics, iconBytes, 120, 145, 3);
                    off = 15;
                }
                graphics.drawImage(assetImages[0], 120, 160 + off, 3);
            }
            // The high bit of flagBits for this state enables the overlay.
            if ((flagBits[id] & 0x80000000) != 0) {
                drawOverlay();
                if (phase3 >= 4) {
                    aimSprite.drawOverlayFrame(graphics, 9, 0, 320);
                    return;
                }
                return;
            }
            return;
        } else if (event == 0) {
            loadCharacterSprites();
            createCharacterActors();
            setActive(introActor, false);
            if (bonusLevel == 4) {
                phase3 = 1;
            } else {
                phase3 = 0;
            }
            queueEvent(40);
            queueIndex = 0;
            shakeTimer = scaleTime(500);
            copyPadded(getText(phaseArg), iconBytes);
            queueActive = true;
            // "%W" becomes the stage number, "%L" the level number
            for (int i = 0; i < iconBytes.length - 1; i++) {
                byte b = iconBytes[i];
                byte b2 = iconBytes[i + 1];
                if (b == 37 && b2 == 87) {
                    // Both placeholders are two bytes, so the text length is unchanged. %W is
                    // right-aligned: bonusPoints 4 gives " 5" and 11 gives "12". %L is
                    // left-aligned: col 2 gives "3 " and col 9 gives "10". Only two digits fit.
                    int n = menuCount + 1;
                    iconBytes[i] = n < 10 ? (byte) 32 : (byte) ((n / 10) + 48);
                    iconBytes[i + 1] = (byte) ((n % 10) + 48);
                }
                if (b == 37 && b2 == 76) {
                    if (levelIndex < 9) {
                        iconBytes[i] = (byte) (((levelIndex + 1) % 10) + 48);
                        iconBytes[i + 1] = 32;
                    } else {
                        iconBytes[i] = (byte) (((levelIndex + 1) / 10) + 48);
                        iconBytes[i + 1] = (byte) (((levelIndex + 1) % 10) + 48);
                    }
                }
            }
            requestRedraw();
            speedTimer = 0;
            aimSprite = getSpriteDefault(63);
            if (bonusLevel == 2) {
                markLoaded();
            }
            exitFlag = false;
            return;
        } else if (event != 1) {
            if (event == 7) {
                pushState(19);
            }
        }
    }


    /**
     * Results sequence after a stage. state2 runs from 0 through the message and reward steps to
     * 10, where the next state is chosen. Each message or reward screen is pushed, and this state
     * resumes after it.
     */
    public static final void runGame(int i, int event) {
        if (event == 2) {
            // A yes answer to the question from state 6 comes back here in inputLocked2 and turns
            // into exitFlag.
            if (inputLocked2) {
                exitFlag = true;
                inputLocked2 = false;
            }
            updateAll();
            updateGame();
            switch (state2) {
                case 0:
                    gameOver = true;
                    releaseAllGroups();
                    queueEvent(40);
                    removeSprites();
                    if (bonusLevel == 4 || exitFlag) {
                        state2 = 10;
                        return;
                    }
                    // cupLimit is read before setStars overwrites the stored value, so the later
                    // comparisons are against the earlier result.
                    cupLimit = getStars(menuCount, levelIndex);
                    cupSize = 1;
                    if (levelCleared) {
                        comboCount = 2;
                        cupSize = 2;
                        // The warnTime threshold is tested first, so play frames below both
                        // thresholds give 8. The extra score for 8 is paid only when the stored
                        // value was not already 8.
                        if (score < warnTime) {
                            cupSize = 8;
                        } else if (score < endTime) {
                            cupSize = 4;
                        }
                        addScore(timerMode);
                        if (cupSize == 8 && cupLimit != 8) {
                            addScore(timerParam);
                        }
                    } else if (bonusLevel == 3) {
                        for (int k = 0; k < 11; k++) {
                            hideSprite(cellPieces[k]);
                        }
                    }
                    // achieved is set only when setStars moved the first free slot forward, and
                    // not onto slot 10.
                    startPos = findFreeSlot();
                    setStars(menuCount, levelIndex, cupSize);
                    int slotAfter = findFreeSlot();
                    if (slotAfter > startPos && slotAfter != 10) {
                        achieved = true;
                    }
                    playEndAnimations(levelCleared);
                    if (levelCleared) {
                        spawnEffect(3);
                        animating = true;
                        animStart = frameCount;
                        flagSprites();
                        // Each cup size plays its own slice of animScript in steps of three. Size
                        // 2 uses entries 150–179 (10 effects), 4 uses 108–149 (14) and 8 uses
                        // 0–107 (36). The slices must stay disjoint and end on a multiple of
                        // three.
                        switch (cupSize) {
                            case 2:
                                animPos = 150;
                                animEnd = animPos + 30;
                                break;
                            case 4:
                                animPos = 108;
                                animEnd = animPos + 42;
                                break;
                            case 8:
                                animPos = 0;
                                animEnd = animPos + 108;
                                break;
                        }
                    } else {
                        spawnEffect(4);
                    }
                    state2 = 1;
                    return;
                case 1:
                    // Waits until the cup animation has ended and event 52 has been consumed.
                    if (animating || !consumeEvent(52)) {
                        return;
                    }
                    if (levelIndex == 10) {
                        if (menuCount == 9 && levelCleared) {
                            winFlag = true;
                            bonusFlag = false;
                        }
                        state2 = 5;
                        hideSprite(bottomPanel);
                        unloadTutorial();
                        return;
                    } else {
                        state2 = 3;
                        return;
                    }
                case 2:
                    if (levelCleared && levelIndex == 10 && !altFlow) {
                        queueActive = true;
                        bonusFlag = true;
                        pushState(35);
                    }
                    state2 = 4;
                    return;
                case 3:
                    if (levelCleared && rewardSprite != null) {
                        dialogActor = spawnSprite(Unit.unitSprites, 0, 120, 320, 2, 0, 1, true, false, -1, -1, 0);
                        movePopup(120, 320, true);
                    }
                    state2 = 4;
                    return;
                case 4:
                    if (bonusPending) {
                        // The same key mask confirms in runOptions and closes runInfo; the dialog
                        // stays up until it is pressed.
                        if (isKeyPressed(393248)) {
                            bonusPending = false;
                            hideSprite(dialogActor);
                            needsRedraw = true;
                            return;
                        }
                        return;
                    } else {
                        if (levelCleared && !altFlow) {
                            pushState(25);
                        }
                        state2 = achieved ? 6 : 5;
                        return;
                    }
                case 5:
                    // choiceIndex is -1 on entry, so this setup runs once.
                    if (choiceIndex == -1) {
                        prepareResults();
                        if (levelCleared) {
                            if (isUnlocked(cursorCell)) {
                                scoreFlag = true;
                            } else if (!achieved && !winFlag) {
                                scoreFlag = false;
                                unlock(cursorCell);
                            }
                            queueEvent(65);
                            if (cursorCell >= 0 && !isUnlocked(cursorCell) && levelIndex == 10) {
                                queueEvent(66);
                            }
                        } else if (bonusLevel == 3) {
                            queueEvent(65);
                        }
                        choiceIndex = 0;
                    }
                    // Entries are shown one per update. Some branches advance choiceIndex to skip
                    // an entry before it is read.
                    if (queueActive && levelCleared && choiceIndex < choiceCount) {
                        if (winFlag) {
                            if (choiceIndex == 1 && !bonusFlag) {
                                queueActive = false;
                                if (isUnlocked(37)) {
                                    bonusFlag = true;
                                } else {
                                    unlock(37);
                                    unlock(45);
                                    unlock(52);
                                }
                            }
                        } else if (gameMode == 1) {
                            if (menuCount == startPos && choiceIndex == 2) {
                                closeRequested = true;
                            } else if (menuCount < startPos && choiceIndex == 1) {
                                choiceIndex++;
                            }
                        } else if (cursorCell >= 0 && choiceCount > 1) {
                            if (scoreFlag) {
                                choiceIndex++;
                            } else if (choiceIndex == 1) {
                                closeRequested = true;
                            }
                        }
                        messageId = itemX7[choiceIndex];
                        dropY = itemY[choiceIndex];
                        dropZ = itemKind7[choiceIndex];
                        attrA = itemColor[choiceIndex];
                        attrD = itemValue[choiceIndex];
                        pushState(20);
                        choiceIndex++;
                        return;
                    }
                    if (queueActive && !levelCleared && choiceIndex < altCount) {
                        messageId = floatItemX[choiceIndex];
                        dropY = floatItemY[choiceIndex];
                        dropZ = floatItemKind[choiceIndex];
                        attrA = floatItemColor[choiceIndex];
                        attrD = floatItemValue[choiceIndex];
                        pushState(20);
                        choiceIndex++;
                        return;
                    }
                    if (winFlag) {
                        state2 = bonusFlag ? 7 : 2;
                        return;
                    } else if (achieved) {
                        rewardSprite = rewardIcon;
                        pendingIndex = rewardFrame;
                        state2 = 3;
                        return;
                    } else {
                        state2 = 6;
                        return;
                    }
                case 6:
                    if (achieved) {
                        pushState(34);
                    }
                    state2 = 7;
                    if (levelCleared || exitFlag) {
                        return;
                    }
                    // returnFlag makes the question open with the upper answer selected.
                    returnFlag = true;
                    showMessage(bonusLevel == 2 ? 1864 : 1865);
                    return;
                case 7:
                    if (cursorCell >= 0) {
                        // Only the low 30 bits of lastBits are tested: 4095 covers bits 0–11,
                        // 2093056 bits 12–20 and 1071644672 bits 21–29. Bits 20, 21 and 22 of
                        // filledBits record which group was already rewarded. The else-if chain
                        // grants at most one record per pass, and never a later group before the
                        // earlier one.
                        long v = lastBits;
                        boolean newBest = false;
                        hitCounter = 0;
                        // each group of bits complete for the first time earns a record
                        if ((filledBits & 1048576) == 0) {
                            if ((v & 4095) == 4095) {
                                filledBits |= 1048576;
                                hitCounter = 1;
                                newBest = true;
                            }
                        } else if ((filledBits & 2097152) == 0) {
                            if ((v & 2093056) == 2093056) {
                                filledBits |= 2097152;
                                hitCounter = 2;
                                newBest = true;
                            }
                        } else if ((filledBits & 4194304) == 0 && (v & 1071644672) == 1071644672) {
                            filledBits |= 4194304;
                            hitCounter = 3;
                            newBest = true;
                        }
                        if (newBest) {
                            messageId = 1873;
                            attrB = 1;
                            pushState(20);
                        }
                    }
                    state2 = 9;
                    return;
                case 9:
                    if (levelCleared && (isWinScreen() || altFlow)) {
                        if (flashSprite != null) {
                            popupSprite = null;
                            flashSprite = null;
                        }
                        pushState(33);
                    }
                    state2 = 10;
                    return;
                case 10:
                    // Only paused2 in play mode 2 (story) on col 10 leads to state 29 (bonusPoints 9) or
                    // state 31. exitFlag reloads the same stage instead.
                    if (!levelCleared || bonusLevel != 2 || levelIndex != 10) {
                        if (exitFlag) {
                            resetEventCount();
                            clearSprites();
                            Unit.resetPool();
                            loadStage(stageResource);
                            initMenu();
                            initLayout();
                            switchState(6);
                            return;
                        } else if (bonusLevel == 4) {
                            switchState(13);
                            return;
                        } else {
                            if (bonusLevel == 3) {
                                switchState(9);
                                return;
                            }
                            if (levelCleared) {
                                // A cupLimit of at most 1 before this run sets chainActive.
                                // Beating the earlier value sets bonusDone.
                                if (cupLimit <= 1) {
                                    chainActive = true;
                                } else if (cupSize > cupLimit) {
                                    bonusDone = true;
                                }
                            }
                            switchState(30);
                            return;
                        }
                    } else if (menuCount == 9) {
                        switchState(29);
                        return;
                    } else {
                        switchState(31);
                        return;
                    }
                default:
                    return;
            }
        } else if (event == 3) {
            if (state2 < 9) {
                drawGameScreen();
                if (bonusPending) {
                    drawSoftKeys(graphics, -1, 1857);
                }
            }
            if (animating) {
                playSequence();
                return;
            }
            return;
        } else if (event == 0) {
            state2 = 0;
            choiceIndex = -1;
            tickCounter = 0;
            animating = false;
            inputLocked2 = false;
            winFlag = false;
            return;
        } else {
            if (event == 1) {
                // Leaving with exitFlag set skips resetGame, since state 10 has already reloaded
                // the stage.
                if (exitFlag) {
                    return;
                }
                resetGame();
                return;
            }
            return;
        }
    }


    /**
     * Steps through animScript from animPos to animEnd, spawning one effect when the frame counter
     * reaches an entry's offset from animStart. Matching is by equality, so this must run once per
     * frame count and offsets within a slice must strictly increase. An entry whose offset has
     * already passed is never reached, and animating then stays true.
     */
    public static final void playSequence() {
        if (animPos >= animEnd) {
            animating = false;
            return;
        }
        // script entries are (frame offset, x, y) triples
        if (frameCount == animScript[animPos] + animStart) {
            spawnSprite(Unit.actionSprite, 0, animScript[animPos + 1], animScript[animPos + 2], 0, 1, 1, true, true, -1, -1, 0);
            animPos += 3;
        }
    }

    public static final void runAltStage(int i, int event) {
        // Forces play mode 3 before running the shared stage code.
        bonusLevel = 3;
        modeSprite = null;
        handleCupScreen(i, event);
    }

    public static final void showQuestion(int textId, int yesState, int noState) {
        rawText = getText(textId);
        okIndex = yesState;
        cancelIndex = noState;
        inputDelay = -1;
        pushState(24);
    }

    public static final void showMessage(int textId) {
        showQuestion(textId, -1, -1);
    }


    /**
     * Yes/no question: inputLocked2 holds the selection and is true for the upper answer.
     * Confirming goes to okIndex or cancelIndex, or pops when that index is negative, as it always
     * is for showMessage.
     */
    public static final void runOptions(int i, int event) {
        if (event == 2) {
            if (!inputLocked2 && isKeyPressed(1028)) {
                inputLocked2 = true;
                needsRedraw = true;
            } else if (inputLocked2 && isKeyPressed(4352)) {
                inputLocked2 = false;
                needsRedraw = true;
            }
            if (!isKeyPressed(393248)) {
                return;
            }
            if (inputLocked2 && okIndex >= 0) {
                switchState(okIndex);
                return;
            } else if (!inputLocked2 && cancelIndex >= 0) {
                switchState(cancelIndex);
                return;
            } else {
                popState();
                return;
            }
        } else if (event == 3) {
            if (!needsRedraw) {
                return;
            }
            setTimerValue(1);
            resetClipAndDraw();
            // The box is built from 16 px rows: the text lines plus padding and two answer rows,
            // centred on y 160. With textHeight 2, boxH is 96 and boxY is 112. The text is then
            // centred at 136 and the answers sit at 176 and 192.
            int boxH = (4 + textHeight) * 16;
            int boxY = 160 - (boxH >> 1);
            drawFramedBox(graphics, 0, boxY, 240, boxH);
            BitmapFont fnt = sprites[0];
            fnt.selectPalette(0);
            drawTextBox(fnt, graphics, rawText, 120, boxY + ((1 + textHeight) * 16 >> 1), 3);
            int yA = boxY + (2 + textHeight) * 16;
            int yB = yA + 16;
            cursorSprite.drawOverlayFrame(graphics, 3, 120, inputLocked2 ? yA : yB);
            fnt.selectPalette(inputLocked2 ? 1 : 0);
            fnt.drawText(graphics, getText(2319), 120, yA, 3);
            fnt.selectPalette(inputLocked2 ? 0 : 1);
            fnt.drawText(graphics, getText(2320), 120, yB, 3);
            if ((flagBits[i] & 0x80000000) != 0) {
                drawSoftKeys(graphics, -1, 1844);
                return;
            }
            return;
        } else if (event != 0) {
            if (event != 1) {
                // Event 7 sets the selection from inputDelay, which showQuestion sets to -1 to
                // turn this off.
                if (event == 7 && inputDelay != -1) {
                    inputLocked2 = inputDelay == 1;
                    return;
                }
                return;
            }
            returnFlag = false;
            return;
        } else {
            aimSprite = getSpriteDefault(63);
            // Text is wrapped at 192 px, inside the 240 px box.
            textHeight = sprites[0].wrapLines(rawText, 192);
            inputLocked2 = returnFlag;
            needsRedraw = true;
            return;
        }
    }

    public static final void runInfo(int i, int event) {
        if (event == 2) {
            pulse++;
            if (isKeyPressed(393248)) {
                popState();
                return;
            }
            return;
        } else if (event == 3) {
            if (needsRedraw) {
                setTimerValue(1);
                resetClipAndDraw();
                drawFramedBox(graphics, 0, 104, 240, 98);
                BitmapFont fnt = sprites[0];
                fnt.setPalette(0);
                fnt.drawWrapped(graphics, getText(frameA), 120, 111, 17);
                fnt.setPalette(0);
                fnt.drawText(graphics, getText(frameB), 120, 196, 33);
                drawSoftKeys(graphics, -1, 1860);
            }
            // The reward icon is painted on every paint, not only on redraw, because the glow
            // animates with pulse.
            if (rewardIcon != null) {
                graphics.setColor(16763194);
                graphics.fillRect(0, 141, 240, 38);
                rewardIcon.drawOverlayFrame(graphics, rewardFrame, 120, 160);
                previewOverlay.drawFrameLimited(graphics, 0, pulse, 120, 160);
                return;
            }
            return;
        } else if (event != 0) {
            if (event == 1) {
                rewardIcon = null;
                previewOverlay = null;
                return;
            }
            return;
        } else {
            pulse = 0;
            // With no reward item, or one already unlocked and nothing new achieved, there is
            // nothing to show and the state pops itself at once.
            if (cursorCell < 0 || (isUnlocked(cursorCell) && !achieved)) {
                popState();
            } else {
                pulseCount++;
                playSoundEffect(231, false);
            }
            if (flashSprite != null) {
                hideSprite(flashSprite);
                spawnSprite(popupSprite, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
                return;
            }
            return;
        }
    }


    /**
     * Resource 33 holds an int count followed by 11-byte records: short, short, 2 skipped, short,
     * byte, byte, 1 skipped. The loop reads records 0 through atk, so the fields end up holding
     * record atk. An atk at or above the count returns without touching them. A negative atk reads
     * nothing but still renders frameB. A failed read leaves the last record read in place and
     * skips the render.
     */
    public static final void loadFrames(int atk) {
        try {
            DataInputStream dis = openResource(33);
            if (atk >= dis.readInt()) {
                return;
            }
            int i = atk;
            while (true) {
                int i2 = i - 1;
                if (i < 0) {
                    break;
                }
                frameA = dis.readShort();
                frameB = dis.readShort();
                dis.skip(2L);
                previewSpriteId = dis.readShort();
                rewardFrame = dis.readByte();
                previewPalette = dis.readByte();
                dis.skip(1L);
                i = i2;
            }
            // The 240×18 work image and its 4320-int pixel buffer (240 * 18) exist only while
            // renderImage runs and are dropped straight after.
            buffer2 = Image.createImage(240, 18);
            pixelBuffer = new int[4320];
            assetImages[17] = renderImage(frameB, 0, 0);
            buffer2 = null;
            pixelBuffer = null;
        } catch (Exception ex) {
        }
    }

    public static final void runLoadTable(int i, int event) {
        if (event == 2) {
            handleMenuKeys();
        } else if (event == 3) {
            renderMenu();
        } else if (event == 0) {
            // Resource 32 holds an int count followed by 8-byte rows of three shorts and two
            // bytes. A failed read is swallowed and keeps the rows read so far.
            try {
                DataInputStream dis = openResource(32);
                tableCount = dis.readInt();
                tableX = 24;
                returnState = bonusLevel == 0 ? 9 : 19;
                tableVisible = true;
                allocTables();
                tableTitles[0] = 2313;
                for (int i2 = 0; i2 < tableCount; i2++) {
                    tableColA[i2] = dis.readShort();
                    tableColB[i2] = dis.readShort();
                    tableColC[i2] = dis.readShort();
                    tableFlagsA[i2] = dis.readByte();
                    tableFlagsB[i2] = dis.readByte();
                }
            } catch (Exception ex) {
            }
        } else if (event == 1) {
            freeTables();
        }
    }

    public static final void runCredits(int i, int event) {
        if (event == 2) {
            if (autoScroll) {
                bgColor++;
                // While 4352 is held the text moves 5 pixels per frame instead of 1.
                if (isKeyReleased(4352)) {
                    bgColor += 4;
                }
            }
            // holdAtEnd keeps the screen open after the text has scrolled out. Otherwise reaching
            // scrollMax acts like a key press.
            boolean end = !confirmCanCancel && bgColor >= scrollMax;
            // errorCode -1 disables the confirm exit, and goalCount -1 disables the other one.
            // Confirm or end goes to rightKeyState, or pops when that is negative. Key 65536 or
            // end goes to leftKeyState.
            if (!isKeyPressed(393248) && !end || errorCode == -1) {
                if ((isKeyPressed(65536) || end) && goalCount != -1) {
                    switchState(confirmNoState);
                }
            } else if (confirmYesState >= 0) {
                switchState(confirmYesState);
            } else {
                popState();
            }
        } else if (event == 3) {
            if (needsRedraw) {
                drawOffscreen();
                if ((flagBits[i] & 0x80000000) != 0) {
                    drawSoftKeys(graphics, goalCount, errorCode);
                }
                drawTitle(graphics, confirmMessageText);
            }
            graphics.setClip(0, 54, 240, 224);
            if (!needsRedraw) {
                resetClipAndDraw();
            }
            drawWrappedText(sprites[0], graphics, creditsText, 120, 278 - bgColor, 17, 0, textLines);
        } else if (event == 0) {
            creditsText = getText(confirmTitleText);
            if (confirmTitleText == 2357) {
                // the '%' placeholder line is replaced by the version string
                for (int i2 = 0; i2 < creditsText.length; i2++) {
                    if (creditsText[i2] == 37) {
                        String vers = "1.0.1";
                        int j = 0;
                        while (j < vers.length()) {
                            creditsText[i2 + j] = (byte) vers.charAt(j);
                            j++;
                        }
                        // After the version, the rest of that line up to its newline becomes
                        // spaces, so the byte count is unchanged. The line must be longer than the
                        // version and must end in a newline.
                        while (creditsText[i2 + j] != 10) {
                            creditsText[i2 + j] = 32;
                            j++;
                        }
                        break;
                    }
                }
            }
            BitmapFont font = sprites[0];
            int lines = font.wrapLines(creditsText, 220, false);
            textLines = lines + 2;
            int h = font.getLineSpacing() + (font.heights[0] & 255);
            int lh = lines * h;
            // 224 is the height of the clip window, which spans y 54 to 278. Text starts at 278 -
            // scrollPos, so it enters at the bottom, and scrolling ends once its last line passes
            // the top. With 20 lines of 14 px, lh is 280 and scrollMax is 504.
            scrollMax = lh + 224;
            font.setPalette(0);
            prepareBackground(4);
            if (autoScroll) {
                bgColor = 0;
                font.cacheGlyphs(0, 0, -1, -1);
            } else {
                // Without auto-scroll the text stays still, centred on y 166, the middle of the
                // window; its top is at 166 - lh/2.
                bgColor = 278 - (166 - (lh >> 1));
            }
        } else if (event == 1) {
            creditsText = null;
            autoScroll = true;
            // runHelp sets helpPending, so closing its text pushes state 27 again with text 2357
            // and the version line. The glyph cache is kept for that second page.
            if (helpPending) {
                helpPending = false;
                confirmTitleText = 2357;
                confirmMessageText = 2314;
                confirmYesState = -1;
                goalCount = -1;
                errorCode = 1857;
                confirmCanCancel = false;
                pushState(27);
                return;
            }
            sprites[0].clearCache();
        }
    }

    public static final void runHelp(int i, int event) {
        if (event == 2) {
            switchState(9);
        } else if (event == 3) {
            // Only the bottom 15-pixel strip is repainted here.
            graphics.setClip(0, 305, 240, 15);
            resetClipAndDraw();
        } else if (event == 0) {
            confirmTitleText = 1869;
            confirmMessageText = 1874;
            confirmYesState = -1;
            goalCount = -1;
            errorCode = 1857;
            confirmCanCancel = false;
            pushState(27);
            helpPending = true;
        }
    }

    public static final void updateIntro(int index, int arg) {
        if (arg == 2) {
            animateAllSprites();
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
                    mainSprite.drawOverlayFrame(backBuffer, 0, 120, 160);
                    backdropSprite.drawOverlayFrame(backBuffer, 1, 120, 160);
                    drawTitle();
                    mainLayer = spawnSpriteAt(mainSprite, 2, 120, 160, unlocked, 0, 2, true);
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
                    closeRequested = false;
                } else if (isKeyPressed(65536)) {
                    stopSound();
                    switchState(9);
                }
                int direction = -1;
                if (isKeyPressed(1028)) {
                    direction = 0;
                } else if (isKeyPressed(4352)) {
                    direction = 1;
                } else if (isKeyPressed(8256)) {
                    direction = 2;
                } else if (isKeyPressed(2064)) {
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
                if (isKeyPressed(393248)) {
                    // Levels are 1-based and stage arrays are 0-based. A level count of 11 matches
                    // the 11-entry stage tables.
                    menuCount = currentLevel3 - 1;
                    levelIndex = 0;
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
                        closeRequested = true;
                        pushState(20);
                    }
                    inMenu2 = true;
                }
                tryAnim(mainLayer, currentLevel3);
            }
        } else if (arg == 3) {
            if (needsRedraw) {
                resetClipAndDraw();
                BitmapFont font = sprites[0];
                font.setPalette(0);
                short titleId = stageTitleIds[currentLevel3 - 1];
                font.drawText(graphics, getText(titleId), 120, 280, 3);
                if ((flagBits[index] & 0x80000000) != 0 && !achieved) {
                    drawSoftKeys(graphics, 1846, 1844);
                }
            }
            invalidateAllSprites();
            updateFlagsAll();
            if (achieved) {
                advanceAnimation();
            }
        } else if (arg == 0) {
            clearSprites();
            int cleared = findFreeSlot();
            int unlocked = cleared;
            mainSprite = loadRawSprite(248, false);
            mainSprite.directDraw = true;
            mainSprite.cacheEnabled = true;
            backdropSprite = loadRawSprite(54, false);
            backdropSprite.directDraw = true;
            backdropSprite.cacheEnabled = true;
            mainSprite.selectPalette(0);
            if (achieved) {
                unlocked--;
                animStep = 0;
                menuSelection = 0;
            } else {
                mainLayer = spawnSpriteAt(mainSprite, 2, 120, 160, 0, 0, 2, true);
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
            mainSprite.drawOverlayFrame(backBuffer, 0, 120, 160);
            backdropSprite.drawOverlayFrame(backBuffer, 1, 120, 160);
            drawFramedBox(backBuffer, 0, 268, 240, BUFFER_HEIGHT);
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
        drawTitle(backBuffer, 1858);
        BitmapFont font = sprites[0];
        font.setPalette(0);
        byte[][] parts = new byte[2][];
        parts[0] = getText(1880);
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
                int lastModule = mainSprite.frameCount(findFreeSlot() + 2) - 1;
                mainSprite.fillFrameGlyph(boundsBuffer, findFreeSlot() + 2, lastModule, 0, 0, 0, 0, 0);
                // Bounds carry 8 fractional bits. Subtraction binds tighter than the shifts, so
                // this is left edge plus half the width. Example: bounds 2560 and 5120 give 10 +
                // 5, so x is 135.
                int x = 120 + (boundsBuffer[0] >> 8) + (boundsBuffer[2] - boundsBuffer[0] >> 8 >> 1);
                int y = 160 + (boundsBuffer[1] >> 8) + (boundsBuffer[3] - boundsBuffer[1] >> 8 >> 1);
                spawnSprite(mainSprite, 0, x, y, 0, 0, 1, true, false, -1, -1, 57);
                break;
            }
            case 18:
                // Alternates palettes 1 and 2 every 3 frames, which makes 7 swaps over the 21
                // blink frames.
                mainSprite.selectPalette(1 + (menuSelection / 3 & 1));
                mainSprite.drawOverlayFrame(graphics, findFreeSlot() + 22, 120, 160);
                menuSelection++;
                break;
            default:
                break;
        }
        if (shouldDraw || needsRedraw) {
            mainSprite.selectPalette(2);
            mainSprite.drawOverlayFrame(graphics, currentLevel3, 120, 160);
        }
        // Steps 0 to 15 and 17 advance every frame. Step 16 waits for event 57 from the animation
        // spawned at step 15. Step 18 blinks until animCounter reaches 21, then moves on to step
        // 19 in updateIntro.
        if (animStep <= 15 || animStep == 17 || menuSelection == 21) {
            animStep++;
        }
    }

    public static final void updateGrid(int index, int arg) {
        if (arg == 2) {
            animateAllSprites();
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
                    int cell = levelIndex;
                    // A cupSize of 0 to 3 picks variant 5, 4 to 7 picks variant 4, and so on; 8
                    // gives 3.
                    spawnSprite(gridSprite, 0, cellX(cell), cellY(cell), 5 - (cupSize >> 2), 0, 1, true, false, -1, -1, 63);
                    jumpDone = true;
                }
            }
            if (inSelection) {
                if (animStep < 15) {
                    animStep++;
                } else if (animStep == 15) {
                    drawIntroHintSteps();
                } else {
                    // At step 17 drawHintSteps spawns one cell animation per frame until every
                    // cell of the row has one.
                    if (menuSelection > 0 && menuSelection <= hintCount13 - 1) {
                        drawIntroHintSteps();
                    }
                    if (consumeEvent(62)) {
                        hintActive = true;
                        // In a one-cell row the first cell is also the last, whose end leads on
                        // to step 18.
                        if (hintCount13 == 1) {
                            postEvent(57);
                        }
                    } else if (consumeEvent(57)) {
                        drawIntroHintSteps();
                    }
                }
            } else if (resetPending) {
                needsRedraw = true;
            } else if (!lastCellHidden) {
                if (isKeyPressed(1028)) {
                    moveCursor(0, -1);
                } else if (isKeyPressed(4352)) {
                    moveCursor(0, 1);
                } else if (isKeyPressed(2064)) {
                    moveCursor(-1, 0);
                } else if (isKeyPressed(8256)) {
                    moveCursor(1, 0);
                }
                // Entering needs at least one unlocked cell. firstItem records the unlock count,
                // so new unlocks can be told apart on return.
                if (isKeyPressed(393248) && rangeEnd != 0) {
                    levelIndex = cursorCell;
                    firstItem = rangeEnd;
                    switchState(5);
                }
                if (isKeyPressed(65536)) {
                    if (thresholdTable) {
                        switchState(9);
                    } else {
                        switchState(31);
                    }
                }
            }
        } else if (arg == 3) {
            if (needsRedraw) {
                if (inSelection && hintCount13 == 1) {
                    resetClipAndDraw();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawLabel(graphics, 2);
                } else {
                    resetClipAndDraw();
                    for (int cell = 0; cell < rangeEnd; cell++) {
                        drawCell(cell);
                    }
                    for (int cell = 0; cell < rangeEnd; cell++) {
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
                    drawDotGrid();
                    animStep++;
                } else if (step == 12) {
                    flashTimer = 6;
                    animStep++;
                } else if (flashTimer == 0) {
                    fadeTimer = 15;
                }
                resetClipAndDraw();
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
                        drawDotGrid();
                        fadeTimer--;
                        if (fadeTimer == 0) {
                            bonusDone = false;
                            lastCellHidden = false;
                            inSelection = true;
                            animStep = 15;
                            drawIntroHintSteps();
                        }
                    }
                    drawLabel(graphics, 2);
                    drawGridRows();
                }
            }
            if (gridDirty) {
                if (rangeEnd != 0) {
                    drawCell(cursorCell);
                    drawCell(lastCell);
                    drawCellBadge(cursorCell);
                    drawCellBadge(lastCell);
                    if (!inSelection && !lastCellHidden) {
                        drawFramedBox(graphics, 0, 268, 240, BUFFER_HEIGHT);
                        BitmapFont font = sprites[0];
                        font.setPalette(0);
                        byte[][] parts = new byte[3][];
                        parts[0] = getText(1829 + cursorCell);
                        parts[1] = new byte[]{58, 32};
                        parts[2] = isCellLocked(cursorCell) ? getText(2356)
                                : getText(cellNameIds[menuCount][cursorCell]);
                        font.drawText(graphics, concatBytes(parts), 120, 280, 3);
                    }
                }
                gridDirty = false;
                if (resetPending) {
                    graphics.setColor(0);
                    drawDotGrid();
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
                if (menuSelection == 0) {
                    if (!jumpDone) {
                        drawCell(1);
                    }
                    if (hintCount13 == 1) {
                        resetClipAndDraw();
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
                    for (int cell = firstItem; cell < rangeEnd; cell++) {
                        drawCellIcon(cell, cellX(cell), cellY(cell));
                    }
                    if (hintActive) {
                        // One more revealed cell per frame until the whole hint row is uncovered.
                        for (int cell = firstItem; cell <= firstItem + flashColor; cell++) {
                            int x = cellX(cell);
                            int y = cellY(cell);
                            short frame = cellFrameIds[menuCount][cell];
                            gridSprite.drawOverlayFrame(graphics, frame, x, y);
                        }
                        if (flashColor < hintCount13 - 1) {
                            flashColor++;
                        }
                    }
                }
            }
            if (chainActive) {
                drawCell(0);
                int from = levelIndex == 0 ? 0 : levelIndex - 1;
                int rowCells = rowCellCount(levelIndex / 5);
                // Redraws the active cell and its left and right neighbours. Stops at the row end;
                // the left neighbour may be the previous row's last cell.
                int to = (levelIndex + 1) % rowCells == 0 ? levelIndex + 1 : levelIndex + 2;
                for (int cell = from; cell < to; cell++) {
                    drawCell(cell);
                    drawCellBadge(cell);
                }
            }
            updateFlagsAll();
        } else if (arg == 0) {
            resetEventCount();
            clearSprites();
            prepareBackground(4);
            animPhase = -1;
            if (thresholdTable) {
                gridCapacity = 15;
                gridCount = 15;
                menuCount = 10;
                drawTitle(backBuffer, 2309);
            } else {
                gridCapacity = 11;
                gridCount = 11;
                drawTitle(backBuffer, stageHeaderIds[menuCount]);
            }
            // Rounds up so a partial last row counts. 11 cells give 3 rows (5, 5, 1); 15 give 3
            // full rows.
            rowCount2 = gridCount % 5 == 0 ? gridCount / 5 : gridCount / 5 + 1;
            for (int row = 0; row < rowCount2; row++) {
                drawLabel(backBuffer, row);
            }
            if (gridSprite == null) {
                gridSprite = getSpriteDefault(56);
            }
            cursorCell = 0;
            // Starts the cursor on the first cell with at most one star. It falls back to cell 0
            // when every cell has more.
            while (getStars(menuCount, cursorCell) > 1 && cursorCell < gridCount) {
                cursorCell++;
            }
            if (cursorCell >= gridCount) {
                cursorCell = 0;
            }
            lastCell = cursorCell;
            drawGrid();
            animStep = 0;
            menuSelection = 0;
            flashColor = 0;
            fadeTimer = 0;
            flashTimer = 0;
            resetPending = false;
            lastCellHidden = false;
            if (chainActive) {
                int cell = levelIndex;
                markerSprite = getSpriteDefault(53);
                spawnSprite(markerSprite, 0, cellX(cell), cellY(cell), 0, 0, 1, true, false, -1, -1, 63);
            } else if (jumpDone) {
                chainActive = true;
                int cell = levelIndex;
                spawnSprite(gridSprite, 0, cellX(cell), cellY(cell), 5 - (cupSize >> 2), 0, 1, true, false, -1, -1, 63);
            }
            // firstItem holds endSlot from when the level was entered, so cells between the two
            // were just unlocked and get the hint reveal. A row of one cell is hidden instead
            // while a chain plays.
            if (rangeEnd > firstItem) {
                hintActive = false;
                hintCount13 = rowCellCount(rowOf(firstItem));
                if (hintCount13 == 1) {
                    if (chainActive) {
                        lastCellHidden = true;
                    }
                } else {
                    bonusDone = false;
                    inSelection = true;
                    drawIntroHintSteps();
                }
            }
            if (thresholdTable) {
                if (cursorCell >= rangeEnd) {
                    // Bonus mode never lets the cursor rest past the last unlocked cell.
                    cursorCell = lastCell = rangeEnd - 1;
                }
                messageId = -1;
                // Each unlock threshold (0, 5, 10 cells) shows its message once. bonusLevel2
                // records the highest one already shown.
                if (rangeEnd == 10 && bonusLevel2 <= 2) {
                    messageId = 1872;
                } else if (rangeEnd == 5 && bonusLevel2 <= 1) {
                    messageId = 1871;
                    bonusLevel2 = 2;
                } else if (rangeEnd == 0) {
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
            drawSoftKeys(backBuffer, 1846, rangeEnd == 0 ? -1 : 1844);
        }
    }

    public static final void drawLabel(Graphics graphics, int row) {
        int width = rowWidth(row) + 10;
        drawPanelFrame(graphics, 120 - width / 2, rowY(row) - 5, width, 54);
    }

    public static final void drawCursorOverlay() {
        int x = cellX(2);
        if (isInUnlockRange(10)) {
            int frame;
            if (rowCellCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            gridSprite.drawOverlayFrame(graphics, frame, x, y);
        } else {
            int y = cellY(2 + (isInUnlockRange(5) ? 5 : 0));
            gridSprite.drawOverlayFrame(graphics, 26, x, y);
        }
    }

    public static final void drawCell(int cell) {
        int x = cellX(cell);
        int y = cellY(cell);
        // Leaves out cells isSlotVisible reports, and the hidden last cell, so their icon and
        // frame are not drawn over them.
        if (isInUnlockRange(cell) || lastCellHidden && cell == gridCount - 1) {
            return;
        }
        drawCellIcon(cell, x, y);
        short frame = cellFrameIds[menuCount][cell];
        gridSprite.drawOverlayFrame(graphics, frame, x, y);
    }

    public static final void drawCellIcon(int cell, int x, int y) {
        int id;
        if (cell == cursorCell && !inSelection && !resetPending) {
            id = 1;
        } else if (getStars(menuCount, cell) > 1) {
            id = 0;
        } else {
            id = 20;
        }
        gridSprite.drawOverlayFrame(graphics, id, x, y);
    }

    public static final void drawGridRows() {
        int x = cellX(2);
        if (rangeEnd == 0 || isInUnlockRange(0)) {
            int y = cellY(2);
            gridSprite.drawOverlayFrame(graphics, 26, x, y);
            gridSprite.drawOverlayFrame(graphics, 18, x, y);
        }
        if (rangeEnd <= 5 || isInUnlockRange(5)) {
            int y = cellY(7);
            gridSprite.drawOverlayFrame(graphics, 26, x, y);
            gridSprite.drawOverlayFrame(graphics, 18, x, y);
        }
        // The last row uses frame 20 behind it when it holds fewer than 5 cells.
        if (rangeEnd <= 10 || isInUnlockRange(10) || lastCellHidden) {
            int frame;
            if (rowCellCount(2) == 5) {
                frame = 26;
            } else {
                frame = 20;
            }
            int y = cellY(12);
            gridSprite.drawOverlayFrame(graphics, frame, x, y);
            gridSprite.drawOverlayFrame(graphics, 18, x, y);
        }
    }

    public static final void drawIntroHintSteps() {
        int x = cellX(2);
        int y;
        int variant;
        if (rangeEnd == gridCapacity) {
            int rowCells = rowCellCount(2);
            y = cellY(12);
            if (rowCells == 5) {
                variant = 1;
            } else {
                variant = 2;
            }
        } else {
            y = cellY(2 + (isInUnlockRange(5) ? 5 : 0));
            variant = 1;
        }
        switch (animStep) {
            case 15:
                setDelay(spawnSprite(getSpriteDefault(73), 0, x, y, 0, 1, 1, true, false, -1, -1, 57), 57);
                animStep++;
                // Step 17 is reached on event 57, which the step-16 animation ends with.
                break;
            case 16:
                setDelay(spawnSprite(gridSprite, 0, x, y, variant, 1, 1, true, false, -1, -1, 57), 57);
                animStep++;
                break;
            case 17: {
                int hintTotal = hintCount13;
                // Only the last cell animation raises 57, which moves the sequence to step 18. The
                // first raises 62, which starts the reveal.
                int event = menuSelection == hintTotal - 1 ? 57 : 0;
                int x2 = cellX(cursorCell + menuSelection);
                Sprite animation = spawnSprite(gridSprite, 0, x2, y, 0, 1, 1, true, false, -1, -1, event);
                if (menuSelection == 0) {
                    setDelay(animation, 62);
                }
                menuSelection++;
                if (menuSelection == hintTotal) {
                    animStep++;
                }
                break;
            }
            case 18:
                inSelection = false;
                needsRedraw = true;
                if (hintCount13 == 1) {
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
        int stars = getStars(menuCount, cell);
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
            gridSprite.drawOverlayFrame(graphics, frame, x, y);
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
            if (cursorCell == gridCount - 1 && !thresholdTable && cursorCell != lastCell) {
                cursorCell = lastCell;
            } else {
                cursorCell -= 5;
            }
        }
        // Past the unlocked range the move is undone. The snap to the last cell below is therefore
        // reachable only when every cell is unlocked.
        if (cursorCell >= rangeEnd && rangeEnd != gridCount) {
            cursorCell = previous;
        } else if (cursorCell < 0) {
            cursorCell = previous;
        } else if (cursorCell >= gridCount) {
            // Moving down into the short last row lands on its single cell. Example: from 7, 12
            // becomes 10.
            if (!thresholdTable) {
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
        return cell >= selectedGroup;
    }


    /**
     * Sets the half-open item range [rangeStart, rangeEnd) that isInUnlockRange reports. When
     * start equals end, no index is in range.
     */
    public static final void computeUnlockRange() {
        int groupBit = menuCount << 1;
        if (replayMode) {
            // Replay mode with a chosen group shows that group once. The choice is then cleared,
            // so the next call falls back to the unlock bits.
            if (selectedGroup != 0) {
                if (selectedGroup == 1) {
                    shakeTimer = 0;
                    rangeEnd = 5;
                } else if (selectedGroup == 2) {
                    shakeTimer = 5;
                    rangeEnd = 10;
                } else {
                    shakeTimer = 10;
                    rangeEnd = gridCount;
                }
                selectedGroup = 0;
            } else {
                // With no group chosen, rangeStart is set equal to rangeEnd. The range is then
                // empty, and rangeEnd only records how far the level is open.
                if ((unlockedGroups & 1 << groupBit) == 0) {
                    rangeEnd = 0;
                } else if ((unlockedGroups & 1 << groupBit + 1) == 0) {
                    rangeEnd = 5;
                } else if ((unlockedGroups & 1 << groupBit + 2) == 0) {
                    rangeEnd = 10;
                } else {
                    rangeEnd = gridCount;
                }
                shakeTimer = rangeEnd;
            }
        } else {
            // Each stage has a 4-bit field. Masking with 0xe is nonzero only for values 2 to 15,
            // so a stored 1 does not count. Masking with 0xf is zero only for a stage with no
            // result at all.
            long results = stageStars[menuCount];
            // Stages 0 to 4 (bits 0 to 19) must all hold a value of 2 or more before anything
            // further opens.
            if ((results >> 0 & 0xeL) != 0L && (results >> 4 & 0xeL) != 0L && (results >> 8 & 0xeL) != 0L
                    && (results >> 12 & 0xeL) != 0L && (results >> 16 & 0xeL) != 0L) {
                // Stages 5 to 9 open only while they are still untouched and their bit is not yet
                // set. Setting the bit makes the new range appear once, on the first qualifying
                // call.
                if ((results >> 20 & 0xfL) == 0L && (results >> 24 & 0xfL) == 0L && (results >> 28 & 0xfL) == 0L
                        && (results >> 32 & 0xfL) == 0L && (results >> 36 & 0xfL) == 0L
                        && (unlockedGroups & 1 << groupBit) == 0) {
                    shakeTimer = 5;
                    rangeEnd = 10;
                    unlockedGroups |= 1 << groupBit;
                } else if ((results >> 20 & 0xeL) != 0L && (results >> 24 & 0xeL) != 0L
                        && (results >> 28 & 0xeL) != 0L && (results >> 32 & 0xeL) != 0L
                        && (results >> 36 & 0xeL) != 0L) {
                    // The same rule, one group on, for stages 10 to 14 (bits 40 to 59).
                    if ((results >> 40 & 0xfL) == 0L && (results >> 44 & 0xfL) == 0L && (results >> 48 & 0xfL) == 0L
                            && (results >> 52 & 0xfL) == 0L && (results >> 56 & 0xfL) == 0L
                            && (unlockedGroups & 1 << groupBit + 1) == 0) {
                        shakeTimer = 10;
                        rangeEnd = gridCount;
                        unlockedGroups |= 1 << groupBit + 1;
                    } else {
                        shakeTimer = gridCount;
                        rangeEnd = gridCount;
                    }
                } else {
                    shakeTimer = 10;
                    rangeEnd = 10;
                }
            } else {
                shakeTimer = 5;
                rangeEnd = 5;
            }
        }
    }


    /**
     * Half-open range, and false whenever rangeEnabled is off.
     */
    public static final boolean isInUnlockRange(int index) {
        return index >= shakeTimer && index < rangeEnd && rangeEnabled;
    }

    /**
     * Works out how far the world's grid is open (rangeEnd cells), then asks for the whole grid,
     * cells, badges and rows, to be drawn by the next paint of updateGrid.
     */
    public static final void drawGrid() {
        computeUnlockRange();
        needsRedraw = true;
    }

    public static final void drawDotGrid() {
        // Squares of side phase * 2 are centred on a 12-pixel pitch at 6, 18, ... For example,
        // phase 3 gives 6-pixel squares from 3 to 9 around centre 6. The loops place centres up to
        // x 246 and y 318.
        int size = shakeOffset * 2;
        int start = 6 - (size >> 1);
        int x = start;
        for (int col = 0; col <= 20; col++) {
            int y = start;
            for (int row = 0; row <= 26; row++) {
                graphics.fillRect(x, y, size, size);
                y += 12;
            }
            x += 12;
        }
    }

    public static final void resultsScreen(int screen, int event) {
        if (event == 2) {
            // Mask 393248 combines bit 5 (key '5'), bit 17 (key codes 6 and -6) and bit 18 (key
            // code -5). The first press while rows remain reveals them all. A press after that
            // leaves the screen.
            if (isKeyPressed(393248)) {
                if (revealedRows < 11) {
                    revealAll = true;
                    needsRedraw = true;
                } else {
                    drawSpriteById(54, backBuffer, 0, 0, 120, 160);
                    popState();
                }
            }
            updateFrame();
        } else if (event == 3) {
            if (needsRedraw) {
                drawOffscreen();
                drawTitle(graphics, 1853);
                // The soft key label stays 1857 while rows are still revealing and changes to 1860
                // once all 11 are shown.
                drawSoftKeys(graphics, -1, !revealAll && revealedRows < 11 ? 1857 : 1860);
            }
            if (revealAll) {
                while (revealedRows < 11) {
                    drawResultRow(revealedRows++);
                }
            } else if (revealedRows < 11) {
                // Rows appear one every fourth draw: three frames counting revealDelay down, then
                // one row.
                if (revealDelay == 0) {
                    revealDelay = 3;
                    drawResultRow(revealedRows++);
                    if (revealedRows == 11) {
                        if (cupRank > bestCupRank) {
                            int cupFrame = 0;
                            System.out.println(new StringBuffer().append("!!!!CUP Anim ").append(cupRank).toString());
                            switch (cupRank) {
                                case 2:
                                    cupFrame = 0;
                                    break;
                                case 4:
                                    cupFrame = 1;
                                    break;
                                case 8:
                                    cupFrame = 2;
                                    break;
                                default:
                                    break;
                            }
                            // Row 5 is the cup row. Its final position applies skippedRows, and
                            // the - 2 matches the cup frame offset used in drawResultRow. No row
                            // after 5 adds to skippedRows, so the final count is correct here.
                            int cupY = 75 + (5 - flashColor) * 22 - 2;
                            spawnSprite(cupSprite, 0, 128, cupY, cupFrame, 1, 1, true, false, -1, -1, 0);
                        }
                        graphics.setClip(0, 305, 240, 15);
                        drawOffscreen();
                        drawSoftKeys(graphics, -1, 1860);
                    }
                } else {
                    revealDelay--;
                }
            }
            drawAllLayers();
            endFrame();
        } else if (event == 0) {
            clearSprites();
            revealAll = false;
            revealedRows = 0;
            flashColor = 0;
            // skippedRows must start at 0, because drawResultRow adds to it as rows are drawn in
            // order.
            revealDelay = 3;
            clearScreenBuffer();
            softKeyAnim = spawnSprite(softKeySprite, softKeyFrame, 92, 305, 9, 1, 2, true, false, -1, -1, 0);
            if (activeFont == null) {
                activeFont = getSpriteDefault(56);
            }
            drawSpriteById(54, backBuffer, 0, 0, 120, 160);
            if (cupSprite == null) {
                cupSprite = loadRawSprite(62, false);
                cupSprite.cacheEnabled = true;
            }
        }
    }


    /**
     * Fills the 11 result rows. A rowCounts value of -1 means no count is shown. In rowFlags, bit
     * 0 shows the value as a time and bit 1 switches to palette 1.
     */
    public static final void prepareResults() {
        for (int row = 0; row < 11; row++) {
            rowCounts[row] = -1;
        }
        rowFlags[0] = 0;
        rowFlags[1] = 0;
        rowFlags[2] = 0;
        rowFlags[4] = 1;
        rowFlags[5] = 0;
        rowFlags[7] = 2;
        rowFlags[8] = 2;
        if (gameMode == 4) {
            rowTextIds[0] = 2056;
            rowTextIds[1] = 2048;
            rowTextIds[2] = 2048;
            rowCounts[0] = specialCount;
            // In mode 4 only specials score, 500 each. For example, 3 specials give 1500.
            rowValues[0] = specialCount * 500;
        } else {
            rowTextIds[0] = 2054;
            rowTextIds[1] = 2055;
            if (gameMode != 3) {
                rowTextIds[2] = 2057;
            } else {
                rowTextIds[2] = 2048;
            }
            int bonusCount;
            // The third row counts specials when there are any, and combos otherwise.
            if (specialCount == 0) {
                bonusCount = comboCount;
            } else {
                bonusCount = specialCount;
            }
            rowCounts[0] = poppedCount;
            rowCounts[1] = hitCount;
            rowCounts[2] = bonusCount;
            // For example, 12 popped and 4 dropped give 1200 and 800.
            rowValues[0] = poppedCount * 100;
            rowValues[1] = hitCount * 200;
            rowValues[2] = bonusCount * 200;
        }
        rowTextIds[3] = 2048;
        rowTextIds[4] = hasTimeLimit ? (short) 2051 : (short) 2050;
        if (bestCupRank >= cupRank) {
            rowTextIds[5] = 2053;
        } else {
            rowTextIds[5] = 2052;
        }
        rowTextIds[6] = 2048;
        rowTextIds[7] = 2058;
        rowTextIds[8] = replayMode ? (short) 2048 : (short) 2059;
        rowTextIds[9] = 2048;
        rowTextIds[10] = 2048;
        // This is a frame count. With a time limit it is the frames left (levelParams[6] minus
        // those used); otherwise it is the frames used.
        rowValues[4] = hasTimeLimit ? levelParams[6] - errorCode : errorCode;
        // The gold bonus is paid only for cupRank 8.
        rowValues[5] = cupRank == 8 ? goldBonus : 0;
        rowValues[7] = idleTicks;
        rowValues[8] = bestScore14;
    }


    // Text id 2048 marks an empty row
    public static final void drawResultRow(int row) {
        if (rowTextIds[row] != 2048) {
            // Rows are laid out 22 pixels apart from y 75, moved up by the empty rows skipped so
            // far. An empty row is skipped only when the row above it is also empty, so a single
            // blank row stays as a gap. Rows 9 and 10 are never counted.
            int y = 75 + (row - flashColor) * 22;
            BitmapFont font = sprites[0];
            font.setPalette(0);
            byte[] label = getText(rowTextIds[row]);
            formatNumber(rowCounts[row], countDigits, 0);
            // Everything is drawn to both the buffer and the screen, so a later copyBuffer keeps
            // the rows already revealed.
            font.drawText(backBuffer, label, 10, y, 2);
            font.drawText(graphics, label, 10, y, 2);
            if (rowCounts[row] >= 0) {
                formatNumber(rowCounts[row], countDigits, 0);
                trimZeros(countDigits, 0, 2);
                int labelWidth = sprites[0].measureWidth(label, 0, label.length - 1);
                font.drawText(backBuffer, countDigits, 10 + labelWidth, y, 2);
                font.drawText(graphics, countDigits, 10 + labelWidth, y, 2);
            }
            // The cup icon is shown only on the new-cup row and only when the rank beats the
            // previous best. Ranks 2, 4 and 8 map to frames 39, 40 and 41.
            if (rowTextIds[row] == 2052 && cupRank > bestCupRank) {
                int cupFrame = 39;
                switch (cupRank) {
                    case 2:
                        cupFrame = 39;
                        break;
                    case 4:
                        cupFrame = 40;
                        break;
                    case 8:
                        cupFrame = 41;
                        break;
                    default:
                        break;
                }
                cupSprite.drawOverlayFrame(backBuffer, cupFrame, 128, y - 2);
                cupSprite.drawOverlayFrame(graphics, cupFrame, 128, y - 2);
            }
            if ((rowFlags[row] & 2) != 0) {
                font.setPalette(1);
            }
            if ((rowFlags[row] & 1) != 0) {
                // The frame count is divided by 13 before formatTime.
                formatMinutes(rowValues[row] / 13, timeDigits);
                font.drawText(backBuffer, timeDigits, 230, y, 10);
                font.drawText(graphics, timeDigits, 230, y, 10);
            } else if (rowTextIds[row] != 2053) {
                formatNumber(rowValues[row], scoreDigits, 0);
                trimLeadingZeros(scoreDigits, 0);
                font.drawText(backBuffer, scoreDigits, 230, y, 10);
                font.drawText(graphics, scoreDigits, 230, y, 10);
            }
            if (!revealAll && rowTextIds[row] != 2053) {
                spawnSprite(GameCanvas.markerSprite, 0, 219, y, 0, 1, 1, true, false, -1, -1, 0);
            }
        } else if (row > 0 && row < 9 && rowTextIds[row - 1] == 2048) {
            flashColor++;
        }
    }

    public static final void mapScreen(int screen, int event) {
        if (event == 2) {
            updateFrame();
            if (isKeyPressed(393248)) {
                popState();
            }
            // flashTimer reaches 0 when the flash ends. Decrementing it to -1 makes this block run
            // only once.
            if (flashTimer == 0) {
                flashTimer--;
                if (mapStageCount == 10) {
                    spawnSprite(mapSprite, 0, 120, 150, 0, 3, 2, true, false, -1, -1, 0);
                }
            }
        } else if (event == 3) {
            if (needsRedraw) {
                prepareBackground(1);
                drawAllLayers();
            } else if (flashTimer > 0) {
                // Every 5 frames the newest stage toggles. At multiples of 10 the buffer is
                // restored, which hides the stage; at the other multiples of 5 its frame is drawn.
                if (flashTimer % 5 == 0) {
                    if (flashTimer % 10 == 0) {
                        graphics.setClip(0, 21, 240, 224);
                        drawOffscreen();
                    } else {
                        mapSprite.drawOverlayFrame(graphics, mapStageCount - 1, 120, 150);
                    }
                }
                // When the flash ends, the newest stage is written into the buffer so that it
                // stays.
                if (--flashTimer == 0) {
                    mapSprite.drawOverlayFrame(backBuffer, mapStageCount - 1, 120, 150);
                }
            }
            drawAllLayers();
            endFrame();
        } else if (event == 0) {
            int maxLevel = maxUnlockedLevel();
            // This counts the stages to show, one more than the higher of the highest unlocked
            // level and currentLevel + 1. For example, level 2 with max 2 gives 4: frames 0 to 2
            // are drawn, and frame 3 flashes.
            mapStageCount = (maxLevel > menuCount + 1 ? maxLevel : menuCount + 1) + 1;
            mapSprite = getSpriteDefault(36);
            drawPanelFrame(backBuffer, 0, 21, 240, 224);
            BitmapFont font = sprites[0];
            byte[] title = getText(1876);
            font.setPalette(1);
            font.drawText(backBuffer, title, 120, 29, 17);
            // Frame 16 is the base map under the stage frames.
            mapSprite.drawOverlayFrame(backBuffer, 16, 120, 150);
            for (int stage = 0; stage < mapStageCount - 1 && stage < 11; stage++) {
                mapSprite.drawOverlayFrame(backBuffer, stage, 120, 150);
            }
            drawSoftKeys(backBuffer, -1, 1860);
            flashTimer = 40;
        } else if (event == 1) {
            mapSprite = null;
            mapAnim = null;
        }
    }

    public static final void versusScreen(int screen, int event) {
        if (event == 2) {
            updateFrame();
            updateVersus();
            if (consumeEvent(59)) {
                hideSprite(ballSprite);
                shakeOffset++;
            } else if (consumeEvent(60)) {
                popState();
            }
        } else if (event == 3) {
            if (transitionActive) {
                drawDotGrid();
            }
            if (dialogTextId == -1) {
                prepareBackground(1);
            } else {
                prepareBackground(2);
            }
            drawAllLayers();
            endFrame();
            // The sign bit of the screen flags adds the soft key.
            if ((flagBits[screen] & 0x80000000) != 0) {
                drawSoftKeys(graphics, -1, 1860);
            }
        } else if (event == 0) {
            shakeOffset = 0;
            transitionActive = true;
            hitCount3 = 15;
            setFrame(leftAnim, leftAnimFrame, 2, true, -1, -1, 0);
            setFrame(rightAnim, rightAnimFrame, 2, true, -1, -1, 0);
            setFrame(softKeyAnim, 0, 2, true, -1, -1, 0);
            versusSprite = getSpriteDefault(37);
        }
    }


    /**
     * Phases advance in order. 0 is the opening transition. 1 is the first speaker's dialog
     * (1881). 2 is a second transition. 3 and 4 are the first versus animation, ended by event 59.
     * 5 is the other side's dialog (1882). 6 and 7 are the second animation; event 60 closes the
     * screen.
     */
    public static final void updateVersus() {
        if (transitionActive) {
            // A transition that starts at 15 or at 14 (the one set in phase 2) calls
            // startTransition.
            if (hitCount3 == 15 || hitCount3 == 14) {
                startTransition();
            }
            // The timer is decremented after the test, so a start of 15 runs 16 updates.
            if (hitCount3-- <= 0) {
                transitionActive = false;
                shakeOffset++;
            }
        } else {
            switch (shakeOffset) {
                case 1:
                    if (playerStarts) {
                        speedLevel = 41;
                        dialogMood = attrA;
                    } else {
                        speedLevel = 42;
                        dialogMood = attrB;
                    }
                    dialogTextId = 1881;
                    speedTimer = 0;
                    pushState(20);
                    shakeOffset++;
                    break;
                case 2:
                    hitCount3 = 14;
                    transitionActive = true;
                    break;
                case 3:
                    ballSprite = spawnSprite(versusSprite, 0, 120, 160, 0, 3, 1, true, false, 2, 2, 59);
                    shakeOffset++;
                    break;
                case 5:
                    shakeOffset++;
                    if (playerStarts) {
                        speedLevel = 42;
                        dialogMood = attrB;
                    } else {
                        speedLevel = 41;
                        dialogMood = attrA;
                    }
                    dialogTextId = 1882;
                    speedTimer = 0;
                    pushState(20);
                    break;
                case 6:
                    hideSprite(ballSprite);
                    ballSprite = spawnSprite(versusSprite, 0, 120, 160, 1, 3, 1, true, false, 3, 2, 60);
                    shakeOffset++;
                    break;
                default:
                    break;
            }
        }
    }

    public static final void listScreen(int screen, int event) {
        if (event == 2) {
            updateList();
        } else if (event == 3) {
            drawList();
        } else if (event == 0) {
            try {
                // Each entry record is 10 bytes. The first 2 bytes are skipped, then come the name
                // id, info id and image id (shorts), the type byte and two value bytes. Both
                // branches must consume exactly 10 bytes to keep the records aligned.
                DataInputStream stream = openResource(33);
                entryCount = stream.readInt();
                listOffsetX = 30;
                listOffsetY = 16;
                listVisible = true;
                // initList runs after entryCount is read.
                allocateObjectArrays();
                listHeaderIds[0] = 2366;
                for (int entry = 0; entry < entryCount; entry++) {
                    boolean unlocked = isUnlocked(entry);
                    if (unlocked) {
                        stream.skip(2L);
                        entryNameIds[entry] = stream.readShort();
                        entryInfoIds[entry] = stream.readShort();
                    } else {
                        // locked entries show placeholder texts
                        stream.skip(6L);
                        entryNameIds[entry] = 3358;
                        entryInfoIds[entry] = 3359;
                    }
                    entryImageIds[entry] = stream.readShort();
                    entryTypes[entry] = stream.readByte();
                    // Unlocked entries take the first value byte and locked entries take the
                    // second.
                    if (unlocked) {
                        entryValues[entry] = stream.readByte();
                        stream.skip(1L);
                    } else {
                        stream.skip(1L);
                        entryValues[entry] = stream.readByte();
                    }
                }
            } catch (Exception e) {}
        } else if (event == 1) {
            freeObjectArrays();
        }
    }


    /**
     * Key codes 21 and 22, and their negatives, are folded onto 6 and 7 so that both report the
     * same soft key bits.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == 21) {
            keyCode = 6;
        } else if (keyCode == -21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = 7;
        } else if (keyCode == -22) {
            keyCode = -7;
        }
        int bits = keyBits(keyCode);
        coverX = bits;
        lastKeyCode = keyCode;
        // Bits gather here between frames. keysPressed is cleared only in resetKeys in this file.
        channelK |= bits;
        channelJ |= bits;
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == 21) {
            keyCode = 6;
        } else if (keyCode == -21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = 7;
        } else if (keyCode == -22) {
            keyCode = -7;
        }
        int bits = keyBits(keyCode);
        channelL |= bits;
        // Release clears only the held bit. A press in the same frame stays recorded.
        channelJ &= ~bits;
    }

    public static boolean isKeyReleased(int mask) {
        return (keyHeld & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return bestScore != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (bestScore & mask) != 0;
    }

    public static void resetKeys() {
        bestScore = 0;
        keyEvents = 0;
        keyHeld = 0;
        channelJ = 0;
        channelK = 0;
        channelL = 0;
    }


    // Maps a key code to its bit in the key masks
    private int keyBits(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == 42) {
            return 32768;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 65536;
        }
        if (keyCode == 6) {
            return 131072;
        }
        if (keyCode == 7) {
            return 65536;
        }
        return 0;
    }

    public static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append("/BUBA/").append(name).toString()));
    }

    void loadResourceIndex() {
        try {
            DataInputStream stream = openResource("info.bar");
            // info.bar starts with the pack count (unsigned byte) and the resource count (int).
            // After that comes one int per resource.
            levelRoutes = new byte[stream.readUnsignedByte()][][];
            keyBuffer = new byte[stream.readInt()];
            randomTable = new int[keyBuffer.length];
            for (int id = 0; id < keyBuffer.length; id++) {
                int entry = stream.readInt();
                // Bits 24 to 30 hold the pack number, with the top bit dropped, and the low 24
                // bits hold the index within the pack. For example, 0x03000005 is pack 3, entry 5.
                keyBuffer[id] = (byte) (entry >> 24 & 0x7f);
                randomTable[id] = entry & 0xffffff;
            }
            stream.close();
        } catch (Exception e) {}
    }

    public static DataInputStream openPack(int pack) {
        // The pack number is padded to three digits, so 7 becomes data007.bar and 12 becomes
        // data012.bar.
        String padded = new StringBuffer().append("00").append(pack).toString();
        String suffix = padded.substring(padded.length() - 3, padded.length());
        return openResource(new StringBuffer().append("data").append(suffix).append(".bar").toString());
    }

    public static DataInputStream openResourceData(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
    }


    /**
     * A pack file holds an int entry count, then each entry as an int length followed by its
     * bytes. A cached pack returns its stored array itself. On a read failure the result is null
     * or only partly filled.
     */
    public static byte[] loadResource(int id) {
        byte pack = keyBuffer[id];
        int index = randomTable[id];
        byte[] data = null;
        if (levelRoutes[pack] == null) {
            DataInputStream stream = openPack(pack);
            try {
                stream.readInt();
                while (--index >= 0) {
                    stream.skip(stream.readInt());
                }
                data = new byte[stream.readInt()];
                stream.readFully(data);
                stream.close();
            } catch (Exception e) {}
        } else {
            data = levelRoutes[pack][index];
        }
        return data;
    }


    /**
     * This works like loadResource, but it returns the stream positioned at the entry's data and
     * sets its length in lastStreamLength. The lengths are read as big-endian ints, byte by byte.
     */
    public static InputStream openRawResource(int id) {
        byte pack = keyBuffer[id];
        int index = randomTable[id];
        int length = 0;
        InputStream stream;
        if (levelRoutes[pack] == null) {
            String padded = new StringBuffer().append("00").append(pack).toString();
            String suffix = padded.substring(padded.length() - 3, padded.length());
            stream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/BUBA/data").append(suffix).append(".bar").toString()));
            try {
                stream.skip(4L);
                while (--index >= 0) {
                    stream.skip((stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8)
                            + (stream.read() << 0));
                }
                length = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
            } catch (Exception e) {}
        } else {
            stream = new ByteArrayInputStream(levelRoutes[pack][index]);
            length = levelRoutes[pack][index].length;
        }
        streamSize = length;
        return stream;
    }

    public static void loadPack(int pack) {
        if (levelRoutes[pack] == null) {
            DataInputStream stream = openPack(pack);
            try {
                levelRoutes[pack] = new byte[stream.readInt()][];
                for (int index = 0; index < levelRoutes[pack].length; index++) {
                    levelRoutes[pack][index] = new byte[stream.readInt()];
                    stream.readFully(levelRoutes[pack][index]);
                }
                stream.close();
            } catch (Exception e) {}
        }
    }

    public static void loadTexts(int pack) {
        // Groups from an earlier load are dropped first, because loadTextGroup reuses any group
        // that is already set.
        textGroups = null;
        // The pack is cached so that loadTextGroup reads from memory, and it is released
        // afterwards.
        loadPack(pack);
        int firstResource;
        // This assumes the pack's entries have consecutive resource ids starting at the first id
        // that maps to this pack.
        for (firstResource = 0; firstResource < keyBuffer.length && keyBuffer[firstResource] != pack; firstResource++) {}
        textGroups = new byte[levelRoutes[pack].length][][];
        for (int group = 0; group < levelRoutes[pack].length; group++) {
            loadTextGroup(group, firstResource);
        }
        unloadPack(pack);
    }

    public static void unloadPack(int pack) {
        levelRoutes[pack] = null;
    }


    // High byte selects the group, low byte the text within it
    public static byte[] getText(int id) {
        // For example, id 1853 is group 7, text 61.
        return textGroups[id >> 8][id & 0xff];
    }

    public static byte[][] loadTextGroup(int group, int firstResource) {
        if (textGroups[group] == null) {
            try {
                DataInputStream stream = openResourceData(group + firstResource);
                // The format is a count byte, then for each text a length byte followed by its
                // bytes. A length byte of 255 means a 16-bit length follows, so texts of up to 254
                // bytes take one length byte.
                byte[][] texts = new byte[stream.readUnsignedByte()][];
                for (int index = 0; index < texts.length; index++) {
                    int length = stream.readUnsignedByte();
                    if (length == 255) {
                        length = stream.readUnsignedShort();
                    }
                    texts[index] = new byte[length];
                    stream.readFully(texts[index]);
                }
                textGroups[group] = texts;
                stream.close();
            } catch (Exception e) {}
        }
        return textGroups[group];
    }
}
