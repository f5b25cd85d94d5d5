/*
 * Holds the game's shared state as static fields of a full-screen MIDP Canvas that also implements
 * Runnable. One static initializer gives those fields their starting values, and toScreen is a
 * fixed-point projection from world coordinates to screen coordinates. Because every field is
 * static, all instances share one set of state. The constructor only switches the canvas to
 * full-screen mode and then calls initParticles. toScreen stores its result in the shared targetX
 * and targetY fields instead of returning it, so a caller reads them right after the call and
 * before anything else calls it again.
 */
package RF08;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field below is static, so a second instance gets no fresh copy and no reset: all instances
 * read and write the same values. Fields given values in the static initializer keep whatever was
 * last stored in them, not their starting values, once the game has run.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * Screen coordinates written only by toScreen in the shown code. Each call overwrites both this
    * field and targetY.
    */
   public static int targetX;
   public static int targetY;
   private static boolean running;
   public static long elapsedTime;
   public static long elapsedTime2;
   public static int screenState;
   public static int animFrame2;
   public static boolean musicOn;
   private static Graphics screenGraphics;
   public static boolean animateActors;
   static boolean hasSavedGame;
   public static String[] strings;
   static int counter;
   static Image tempImage;
   static Graphics backGraphics;
   static int frameCount;
   private static int roundCount;
   static byte[][] frameBytes;
   static int[][] cellIndices;
   static int[] cellOffsets;
   static int[] cupShifts;
   public static Actor focusSprite;
   static int[][] cellMap;
   static int offsetX;
   static int offsetY;
   public static short[][] mapData;
   /**
    * Set once to 52 entries in which every value from 0 through 51 appears exactly once, with no
    * gaps or repeats. Changing a single entry on its own necessarily duplicates one value and
    * drops another.
    */
   private static final short[] tileOrder;
   private static int selectedRow;
   private static int cursorIndex;
   public static int frame;
   public static int cursorY2;
   private static int colStart;
   private static int colEnd;
   private static int[] slots;
   private static byte[] dataBuffer;
   private static byte[] dataX;
   public static int levelId;
   public static int frameDelay;
   private static boolean leftKeyBound;
   private static boolean dialogConfirmed;
   private static int dialogTextIndex;
   private static boolean hasTeamLimit;
   private static int dialogValue;
   private static int subMenuIndex;
   private static int menuDepth;
   public static int menuIndex;
   public static int scrollX2;
   public static int hudHeight;
   public static int hudOffset;
   private static Image titleImage;
   private static Image backImage2;
   private static Image backgroundImage;
   private static Image cursorImage;
   private static Image backgroundImage3;
   private static Image creditsImage;
   private static boolean inputLocked;
   private static Sprite barSprites;
   private static Image hudImage;
   private static Image iconImage;
   private static Image buttonImage2;
   private static Image iconSetD;
   private static Image cursorImage2;
   private static Image iconImage2;
   private static Image frameImageC;
   private static Image bannerImage3;
   private static Image bannerImage4;
   private static Image backgroundImage4;
   private static Image background;
   private static Image highlight;
   private static Image backImage3;
   private static Image logoImage;
   private static Image fontImage;
   private static Image backImage;
   private static Image borderImage;
   private static Image buttonImage;
   private static Image frameImageM;
   private static Image frameImageN;
   private static Image frameImageO;
   private static Image frameImageP;
   private static Image bannerImage;
   private static Image frameImageR;
   private static Image frameImageS;
   public static Image altIcon;
   public static Image altIconB;
   private static Image backgroundImage2;
   private static Image bannerImage2;
   /**
    * A two-slot array whose entries are null until images are stored in them. Code that draws from
    * it must not assume either slot is filled.
    */
   private static Image[] cursorImages;
   private static Image extraImage;
   static Graphics bufferGraphics;
   static Graphics barGraphics;
   static Graphics backGraphics2;
   public static int phase3;
   public static boolean idle;
   public static boolean debugMode;
   private static boolean hasSave;
   private static boolean busy;
   private static int menuState2;
   static int compareIndex;
   static int selectedSlot;
   static int hoverSlot;
   public static int menuChoice;
   public static boolean isLocked;
   private static StringBuffer textBuffer;
   /**
    * A final table of eight values rising by 5 from 60, so entry i equals 60 + 5 * i. Index 3
    * gives 75, and the last valid index, 7, gives 95. The array reference is final but its
    * contents can still be written.
    */
   public static final int[] percentValues;
   /**
    * Starts at -1, below any array index, as do compareIndex, lastCommand, lastHover, lastCursor,
    * currentSound and currentSet. Using any of them directly as an index before it is set would
    * throw ArrayIndexOutOfBoundsException.
    */
   public static int lastSelected;
   public static byte[] graphicsData;
   public static byte[] formationData;
   /**
    * channelMap and cursorSizes below both start as two-element arrays holding 3 and 3.
    */
   public static byte[] channelMap;
   public static byte[] cursorSizes;
   public static byte[] keyBuffer;
   public static byte[] perm;
   private static int rowCount;
   private static int scrollY;
   private static int rowY;
   private static boolean showBanner;
   public static String statusText;
   public static int lastCommand;
   private static int clipWidth;
   private static int scrollOffset;
   private static int panelHeight;
   private static int textWidth;
   private static String alertText;
   private static boolean centered;
   static int clipLeft;
   static int clipRight;
   private static int boxTextX;
   private static int bottomY2;
   private static boolean inBattle;
   public static int textY;
   private static boolean firstRun;
   private static boolean headerDirty;
   static byte[][][] animTable;
   private static int[] recentKeys;
   public static int maxLevel;
   public static int menuSelection;
   public static int shift;
   public static int scrollX;
   public static int lineHeight;
   public static int menuState;
   public static int stepCount;
   private static int nodeSize;
   private static int nodeGap;
   /**
    * pointX and pointY share the same 3 by 6 shape and start as all zeros. An index pair valid in
    * one is therefore valid in the other.
    */
   public static int[][] pointX;
   public static int[][] pointY;
   public static byte difficulty;
   private static int ySpan;
   private static int xSpan;
   static int cursorX;
   static int cursorY;
   public static int hintCounter;
   public static int rowIndex;
   public static int colIndex;
   public static int highlightColor;
   public static short[][] collisionData;
   public static int maxPlayers;
   public static short[][] spawnData;
   private static boolean gameOverFlag;
   public static int animTick;
   /**
    * A final ten-entry table whose values cover 1 to 9. The value 1 appears twice, at positions 1
    * and 9, so two different positions lead to the same value and the table cannot be inverted
    * one-to-one.
    */
   public static final byte[] indexMap;
   private static int cycleIndex;
   public static boolean autoMode;
   private static int animFrame;
   private static int comboStreak;
   private static int highlightIndex;
   private static int bonusCounter;
   private static int firstVisible;
   private static int chainCounter;
   private static int difficulty3;
   private static int lastDifficulty;
   private static int selectedIndex;
   private static int[] blankSlots;
   private static int pageIndex;
   private static boolean needsLayout;
   static boolean inverted;
   private static int cursorPos;
   public static int pieceIndex;
   private static int mapIndex;
   public static int boardColumns;
   public static int boardRows;
   public static String[] playerNames;
   public static boolean paused2;
   public static boolean confirmExit;
   private static int screenCenterY;
   private static int choiceIndex;
   public static int lastMoveA;
   public static int lastMoveB;
   private static boolean animatingFlag;
   private static int[] choices;
   public static int lastHover;
   public static int lastCursor;
   public static int panelX;
   public static int fadeDelay;
   private static int labelOffset;
   private static int timerOffset;
   private static int timerLimit;
   public static boolean levelClearedFlag;
   public static boolean bonusAwardedFlag;
   public static int phase;
   public static long timeLimit;
   public static long remainingTime;
   public static long lastTickTime;
   public static long elapsedMs;
   private static long lastMs;
   public static int crackLevel;
   public static int cameraStart;
   public static int cameraEnd;
   public static int limitMinutes;
   public static int chosenLevel;
   public static int lapSeconds;
   private static int phaseCounter;
   private static boolean phaseDoneFlag;
   private static boolean phaseFlagA;
   private static boolean alertDone;
   private static int anchorX;
   private static int anchorY;
   protected static int viewX;
   protected static int viewY;
   private static int velX;
   private static int velY;
   private static int camMode;
   private static boolean arrived;
   private static boolean instant;
   private static Actor focusTarget;
   private static boolean followFocus;
   private static int targetX2;
   private static int targetY2;
   private static int deltaX;
   private static int deltaY;
   private static int step;
   private static int startX;
   private static int startY;
   public static boolean atTarget;
   public static int displayMode;
   public static boolean moving;
   static byte[] mapData2;
   static Image mapImage;
   static Graphics tempGraphics;
   static Image sideImageA;
   static Image sideImageB;
   private static int drawX0;
   private static int drawY0;
   private static int drawX1;
   private static int drawY1;
   static boolean fullRedraw;
   /**
    * The outer array of eight slots exists from class load, but each inner byte array is null
    * until assigned, so every row needs a null check before use.
    */
   static byte[][] cachedIcons;
   static int currentIcon;
   static int baseIndex;
   static int barHeight;
   static long nextRefresh;
   static int cameraX;
   static int bannerX;
   static int bannerY;
   /**
    * bufferA, bufferB, orderA and orderB are all created with 4784 elements, so any index from 0
    * to 4783 is in range for all four. countA starts at 0.
    */
   static byte[] bufferA;
   static byte[] bufferB;
   static short[] orderA;
   static short[] orderB;
   static int countA;
   static int cameraY;
   static Image[] iconFrames;
   static int[] palette;
   static int[] paletteTable;
   static long nextEventTime;
   static final short[] pointTable;
   static int difficulty2;
   static int hintLevel;
   static int speedLevel;
   static boolean altText;
   static int ammoSetting;
   static int mapSetting;
   static int pendingSounds;
   /**
    * particleX, particleY, particleSpeed, particleDrift and particleColor are all created with 60
    * entries, so an index from 0 to 59 is in range for each of them. Resizing one without the
    * others breaks that.
    */
   static final short[] particleX;
   static final short[] particleY;
   static final byte[] particleSpeed;
   static final byte[] particleDrift;
   static int frameCounter;
   static int animStep;
   static final int[] particleColor;
   /**
    * Unlike slotFrames, this array is not created in the static initializer, so it stays null
    * until something assigns it.
    */
   static int[] slotParticles;
   static int[] slotFrames;
   static boolean needsReset;
   static int animFrames;
   static int bossPhase;
   static int animationIndex;
   private static int animCounter;
   static boolean showPopup;
   public static int[] particleData;
   public static int fadeLevel;
   public static boolean panelVisible;
   private static boolean drawPending;
   public static String captionText;
   public static int barX;
   public static int barY;
   private static int blinkFlag;
   private static StringBuffer timeBuffer;
   private static int slideX;
   private static int healthBarWidth;
   private static int panelSlide;
   public static long lastFrameTime;
   public static boolean wasPaused;
   public static long deadlineTicks;
   public static boolean finished;
   public static boolean musicOn2;
   private static boolean optionOne;
   public static boolean showHud;
   private static boolean enableCheat;
   static String defaultLabel;
   static final int[] dirTable;
   public static int scoreRed;
   public static int originY;
   public static int boxWidth;
   public static int boxHeight;
   public static int bestScore;
   public static int bonusCount;
   public static int streak;
   public static int bottomLeftX;
   public static int bottomY;
   public static int bottomWidth;
   public static int blinkCounter;
   public static int sliderX;
   public static boolean sliderMovesRight;
   public static int initialTime;
   public static int sliderY;
   public static int currentForm;
   public static boolean sliderVisible;
   public static int lastIndex;
   public static int formSelect;
   public static int lastDirection;
   public static int aiLevel;
   public static int aiTimer;
   public static int flagMask;
   public static boolean needsFlush;
   public static boolean dirtyFlag;
   static final int zeroIndex;
   static final int aIndex;
   static final int zIndexNext;
   static final int charCount;
   static int hintIndex;
   /**
    * Final three-entry table holding -1, 1 and 1, the same length as charWidths and charOffsets
    * below, which start as three zero bytes.
    */
   static final byte[] charSpacing;
   static byte[] charWidths;
   static byte[] charOffsets;
   public static boolean introShown;
   public static int highScore;
   public static int exitCode;
   public static int lives;
   private static short[] palette2;
   public static int laneNow;
   public static int laneBefore;
   public static int currentPos;
   public static boolean ringWrapped;
   private static short[] eventBuffer;
   private static int eventLength;
   public static boolean paused;
   public static boolean useTimer;
   private static int cooldown;
   private static long[] keyTimes;
   private static long[] keyTimesPrev;
   public static int idleTicks;
   public static int flagBits;
   private static int keysReleased;
   static int holdFrames;
   static int lastPressed;
   static int repeatKeys;
   static int pendingKeys;
   /**
    * keyQueue and keyQueueTime are both created with six slots. queueHead and queueTail are bytes
    * that both start at 0, so they begin equal.
    */
   private static int[] keyQueue;
   private static long[] keyQueueTime;
   private static byte queueTail;
   private static byte queueHead;
   public static int keyIndex;
   public static int phase2;
   private static final int centerX;
   public static int colorBg;
   public static int colorFg;
   public static int colorBgAlt;
   public static int colorFgAlt;
   private static int[] paletteIndex;
   private static int[] paletteColors;
   private static boolean blinkOn;
   public static long[] bitmaskTable;
   /**
    * A single Random made with the no-argument constructor at class load. Every caller in the
    * class draws from this same sequence.
    */
   private static Random random;
   public static int recordCount;
   public static byte[] recordData;
   public static short[][] hitCounts;
   private static int extraRows;
   private static byte[] eventBuffer2;
   static byte[] levelData;
   static byte[] layoutData;
   public static byte[] indexTable;
   public static byte[] altIndexTable;
   private static String[] labels2;
   private static String[] selectedLabels;
   private static String[] equipNames;
   static String[] sideNames;
   public static String[][] labels;
   public static String[] itemNames;
   public static byte[][] sideStats;
   public static byte[] cellData;
   private static byte[] flagBuffer;
   private static boolean canRetreat;
   public static Player[] players;
   public static int currentSound;
   private static int currentSet;
   private static int setSize;
   /**
    * Four rows of four ints each, matching setSize = 4, so a column index from 0 to 3 is valid in
    * any row.
    */
   private static int[][] soundSets;
   /**
    * Eleven entries, each 0, 1, 2 or 3. Every value therefore falls within soundSets' four row
    * indices.
    */
   private static int[] soundSetByIndex;
   public static int aiDelay;
   public static int activeDifficulty;
   private static byte[] timeTable;
   private static int autoSaveInterval;
   private static boolean hasExtraFlag;
   private static boolean hasBonusFlag;
   /**
    * A final reference to a 693-byte array. Only the reference is fixed, and its bytes start at
    * zero.
    */
   public static final byte[] saveLayout;
   /**
    * 58 blocks of 8 bytes each, the same count of 58 as itemIds below, so an index from 0 to 57
    * fits both.
    */
   private static byte[][] stateBlocks;
   private static short[] moveList;
   private static byte[] auxTableB;
   static short[] shiftTable;
   private static short[] cellMap2;
   private static short[] itemIds;
   private static byte[] nameBytes;
   private static short[][][] animData;
   private static short[] extraA;
   private static short[] colCounts;
   private static short[] averageLevels;
   private static byte playerPieceCount;
   private static byte enemyPieceCount;
   private static int countdown;
   private static int pendingCount;
   private static int cursor;
   private static int targetCard;
   private static short[] candidates;
   private static int candidateCount;
   private static byte lastResult;
   private static boolean flagA;
   private static int slotCount;
   private static int chosenRank;
   private static int boardType;
   private static boolean hasHighlight;
   private static boolean showSelection;
   private static boolean drawPanel;
   private static int activeSide;
   private static int maxRows;
   private static int emptySlots;
   private static int bufferIndex;
   private static int sizeIndex;
   private static int gameMode;
   private static boolean flagB;
   public static int savedScoreA;
   public static int savedScoreB;
   /**
    * Starts at 511, which is 0x1FF: the low nine bits set and all others clear.
    */
   private static int bitMask;
   private static final int[] sizeTable;
   public static boolean flipView;
   static RecordStore lockStore;
   private static byte[] saveBuffer;
   private static boolean exitFlag;
   private static byte[][] board;
   private static byte[] order;
   private static int orderIndex;
   public static int extraState;
   /**
    * saveData and boardBackup are both created with 680 bytes, so a full copy from one into the
    * other fits exactly.
    */
   private static byte[] saveData;
   private static byte[] boardBackup;
   private static int savedIndex;
   private static byte[] choiceData;
   private static int levelIndex;
   private static int raceLapMax;
   private static int mirrorFlag;
   private static boolean raceActive;
   public static boolean canLeave;
   public static int introStage;
   public static boolean flagC;
   /**
    * Laid out as 14 runs of 12 ints. The first int of each run counts 0 to 13 and the second
    * counts 14 to 27, which keeps every run aligned on a multiple of 12. Inserting or removing a
    * single value shifts every later run. attackCounters also has 14 slots.
    */
   private static final int[] levelTable;
   private static final int[] levelOffsets;
   private static final int[] levelParams;
   private static int bonusLevel;
   private static final int[] scoreTable;
   private static int quizLevel;
   private static int[] attackCounters;
   private static int cheatStep;
   public static boolean isDemo;
   private static boolean debugMenuOpen;
   /**
    * Five ints, with 64 appearing twice in a row.
    */
   private static int[] cheatSequence;
   private static int secretStep;
   private static boolean secretUnlocked;
   private static boolean hidden;
   private static boolean pendingShow;
   static boolean restoreOnShow;
   static int savedKey;

   static {
      // Runs once when the class is loaded, before any constructor. Fields not named in this block
      // keep Java defaults of 0, false or null, which is why every Image field starts out null.
      running = true;
      elapsedTime = 0L;
      elapsedTime2 = 0L;
      screenState = 1;
      animFrame2 = 0;
      musicOn = true;
      counter = 0;
      frameCount = 0;
      roundCount = 0;
      tileOrder = new short[]{11, 49, 1, 4, 6, 22, 21, 23, 50, 51, 10, 7, 24, 13, 25, 26, 27, 15, 29, 18, 28, 30, 32, 31, 0, 8, 16, 33, 34, 35, 36, 9, 19, 20, 2, 38, 37, 39, 3, 12, 42, 14, 43, 41, 40, 17, 44, 5, 46, 47, 45, 48};
      slots = new int[4];
      frameDelay = 101;
      menuDepth = 0;
      menuIndex = 0;
      scrollX2 = 0;
      hudHeight = 72;
      hudOffset = 0;
      inputLocked = false;
      cursorImages = new Image[2];
      phase3 = 0;
      idle = true;
      debugMode = false;
      hasSave = false;
      busy = false;
      menuState2 = 101;
      compareIndex = -1;
      selectedSlot = 0;
      hoverSlot = 0;
      isLocked = false;
      textBuffer = new StringBuffer();
      percentValues = new int[]{60, 65, 70, 75, 80, 85, 90, 95};
      lastSelected = -1;
      channelMap = new byte[]{3, 3};
      cursorSizes = new byte[]{3, 3};
      keyBuffer = new byte[6];
      rowCount = 0;
      scrollY = 0;
      rowY = 0;
      showBanner = false;
      lastCommand = -1;
      panelHeight = 0;
      textWidth = 0;
      centered = false;
      boxTextX = 0;
      inBattle = false;
      textY = 0;
      firstRun = true;
      headerDirty = false;
      recentKeys = new int[1];
      maxLevel = 3;
      menuSelection = 0;
      shift = 0;
      scrollX = 0;
      menuState = 0;
      stepCount = 0;
      nodeSize = 15;
      nodeGap = 5;
      pointX = new int[3][6];
      pointY = new int[3][6];
      difficulty = 0;
      ySpan = 128;
      xSpan = 222;
      cursorX = 0;
      cursorY = 0;
      hintCounter = 0;
      rowIndex = 0;
      colIndex = 0;
      highlightColor = 0xFFAAAA;
      maxPlayers = 5;
      gameOverFlag = false;
      animTick = 0;
      indexMap = new byte[]{4, 1, 2, 3, 5, 6, 9, 7, 8, 1};
      cycleIndex = 0;
      autoMode = false;
      animFrame = 0;
      comboStreak = 0;
      highlightIndex = 0;
      bonusCounter = 0;
      firstVisible = 0;
      chainCounter = 0;
      difficulty3 = 1;
      lastDifficulty = 1;
      selectedIndex = 0;
      blankSlots = new int[2];
      pageIndex = 0;
      needsLayout = false;
      inverted = false;
      cursorPos = 0;
      pieceIndex = 0;
      mapIndex = 2;
      boardColumns = 5;
      boardRows = 5;
      playerNames = new String[2];
      paused2 = false;
      confirmExit = false;
      screenCenterY = 0;
      choiceIndex = 0;
      lastMoveA = 0;
      lastMoveB = 0;
      animatingFlag = false;
      lastHover = -1;
      lastCursor = -1;
      panelX = 22;
      fadeDelay = 10;
      labelOffset = 60;
      timerOffset = -4;
      timerLimit = 8;
      levelClearedFlag = false;
      bonusAwardedFlag = false;
      phase = 0;
      timeLimit = 90L;
      remainingTime = 0L;
      lastTickTime = 0L;
      elapsedMs = 0L;
      lastMs = 0L;
      crackLevel = 0;
      phaseCounter = 0;
      phaseDoneFlag = false;
      phaseFlagA = false;
      alertDone = false;
      anchorX = 0;
      anchorY = 0;
      camMode = 0;
      instant = false;
      followFocus = false;
      deltaX = 0;
      deltaY = 0;
      startX = 0;
      startY = 0;
      atTarget = false;
      moving = false;
      cachedIcons = new byte[8][];
      currentIcon = 0;
      baseIndex = 0;
      barHeight = 8;
      nextRefresh = 0L;
      cameraX = 0;
      bannerX = 0;
      // Both 4784-byte buffers are allocated here at class load, so that memory is held from the
      // first use of the class onward.
      bufferA = new byte[4784];
      bufferB = new byte[4784];
      orderA = new short[4784];
      orderB = new short[4784];
      countA = 0;
      cameraY = 0;
      nextEventTime = 0L;
      pointTable = new short[]{880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010, 1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514, 2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722, 143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786};
      difficulty2 = 3;
      hintLevel = 2;
      speedLevel = 3;
      altText = false;
      ammoSetting = 4;
      mapSetting = 5;
      pendingSounds = 0;
      particleX = new short[60];
      particleY = new short[60];
      particleSpeed = new byte[60];
      particleDrift = new byte[60];
      frameCounter = 0;
      animStep = 0;
      particleColor = new int[60];
      slotFrames = new int[3];
      needsReset = false;
      animFrames = 0;
      bossPhase = 0;
      animationIndex = 0;
      animCounter = 0;
      showPopup = false;
      particleData = new int[40];
      fadeLevel = 0;
      panelVisible = false;
      drawPending = true;
      captionText = null;
      barX = 13;
      barY = 294;
      blinkFlag = 0;
      timeBuffer = new StringBuffer();
      slideX = 0;
      panelSlide = 240;
      lastFrameTime = 0L;
      wasPaused = false;
      deadlineTicks = 0L;
      finished = false;
      musicOn2 = true;
      optionOne = true;
      showHud = true;
      enableCheat = true;
      defaultLabel = null;
      dirTable = new int[]{13, 31, 18, 15, 28, 23, 8, 20, 16, 11, 24, 4, 0};
      sliderX = 0;
      sliderMovesRight = true;
      initialTime = 10;
      sliderY = 284;
      sliderVisible = false;
      formSelect = 0;
      aiLevel = 0;
      aiTimer = 0;
      // 67584 is 0x10800, which has exactly bits 11 and 16 set (2048 + 65536).
      flagMask = 67584;
      needsFlush = false;
      dirtyFlag = false;
      // Positions inside the bitmap font's character table
      zeroIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf('0');
      // The table string begins with 26 capitals, then 26 lower-case letters, then the digits.
      // That gives zeroIndex above the value 52 and aIndex here the value 0. The same literal is
      // repeated in each of these four assignments, so an edit to one copy must be made to all
      // four or the indices will disagree with the length.
      aIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf('A');
      // indexOf('Z') is 25, so this is 26: the first position past the capitals, and a half-open
      // end for the range starting at aIndex.
      zIndexNext = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf('Z') + 1;
      // The total number of characters in the table. A valid table position runs from 0 up to
      // charCount - 1.
      charCount = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".length();
      hintIndex = 0;
      charSpacing = new byte[]{-1, 1, 1};
      charWidths = new byte[3];
      charOffsets = new byte[3];
      introShown = false;
      highScore = 0;
      exitCode = 0;
      lives = 0;
      laneNow = 0;
      laneBefore = 0;
      currentPos = 0;
      ringWrapped = false;
      eventBuffer = new short[228];
      eventLength = 0;
      // The canvas starts paused, even though running was already set true at the top of this
      // block.
      paused = true;
      useTimer = false;
      cooldown = 0;
      keyTimes = new long[18];
      keyTimesPrev = new long[18];
      idleTicks = 0;
      flagBits = 0;
      keysReleased = 0;
      holdFrames = 0;
      repeatKeys = 0;
      pendingKeys = 0;
      keyQueue = new int[6];
      keyQueueTime = new long[6];
      queueTail = 0;
      queueHead = 0;
      keyIndex = 4;
      phase2 = 0;
      // Reads fadeDelay, which is assigned 10 earlier in this same block, so centerX becomes 179.
      // If this line were moved above that assignment, fadeDelay would still hold its default of 0
      // and centerX would be 169.
      centerX = 169 + GameCanvas.fadeDelay;
      colorBg = 0;
      colorFg = 0;
      colorBgAlt = 0;
      colorFgAlt = 0;
      paletteIndex = new int[2];
      paletteColors = new int[]{0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 15070309, 4473935, 11272322, 8727810};
      blinkOn = false;
      bitmaskTable = new long[22];
      random = new Random();
      recordCount = 0;
      hitCounts = new short[2][12];
      extraRows = 0;
      eventBuffer2 = new byte[600];
      selectedLabels = new String[2];
      sideNames = new String[2];
      labels = new String[2][21];
      itemNames = new String[11];
      sideStats = new byte[2][8];
      cellData = new byte[588];
      flagBuffer = new byte[2];
      currentSound = -1;
      currentSet = -1;
      setSize = 4;
      // Each row holds exactly four entries, matching setSize.
      soundSets = new int[][]{{3, 4, 5, 0}, {3, 3, 4, 9}, {6, 1, 2, 8}, {10, 7, 7, 7}};
      soundSetByIndex = new int[]{0, 2, 2, 0, 0, 0, 2, 3, 2, 1, 3};
      activeDifficulty = 1;
      autoSaveInterval = 300000;
      hasExtraFlag = false;
      hasBonusFlag = false;
      saveLayout = new byte[693];
      stateBlocks = new byte[58][8];
      moveList = new short[32];
      cellMap2 = new short[16];
      itemIds = new short[58];
      nameBytes = new byte[10];
      extraA = new short[21];
      colCounts = new short[21];
      averageLevels = new short[11];
      countdown = 0;
      pendingCount = 0;
      cursor = 0;
      targetCard = 0;
      candidates = new short[112];
      candidateCount = 0;
      lastResult = 0;
      flagA = false;
      slotCount = 0;
      chosenRank = 0;
      boardType = 0;
      hasHighlight = false;
      showSelection = false;
      drawPanel = false;
      activeSide = 0;
      maxRows = 6;
      emptySlots = 0;
      bufferIndex = 0;
      gameMode = 0;
      flagB = false;
      // Only the low nine bits are set, so masking a value with this keeps a result from 0 to 511.
      bitMask = 511;
      sizeTable = new int[]{20, 20, 20, 20, 18};
      flipView = true;
      lockStore = null;
      exitFlag = false;
      orderIndex = 0;
      extraState = 0;
      saveData = new byte[680];
      boardBackup = new byte[680];
      savedIndex = 0;
      choiceData = new byte[30];
      levelIndex = 0;
      raceLapMax = 0;
      mirrorFlag = 0;
      raceActive = false;
      canLeave = false;
      introStage = 0;
      flagC = false;
      levelTable = new int[]{0, 14, 2, 1, 1, 110, 0, 1, 4, 7, 1, 0, 1, 15, 1, 0, 1, 80, 0, 1, 4, 0, 3, 0, 2, 16, 2, 1, 3, 120, 6, 1, 4, 0, 1, 2, 3, 17, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 4, 18, 1, 1, 1, 110, 0, 1, 4, -7, 1, 0, 5, 19, 0, 1, 1, 15, 0, 1, 3, 0, 2, 0, 6, 20, 0, 0, 0, 120, 0, 1, 5, 0, 1, 0, 7, 21, 0, 0, 0, 46, 0, 1, 5, 0, 1, 0, 8, 22, 1, 0, 3, 46, 0, 1, 3, 0, 1, 0, 9, 23, 1, 0, 1, 91, 5, 1, 3, 0, 3, 0, 10, 24, 0, 3, 1, 92, 6, 1, 3, 0, 4, 0, 11, 25, 1, 0, 1, 91, 3, 1, 5, 0, 4, 0, 12, 26, 1, 0, 0, 0, 0, 1, 5, 0, 1, 0, 13, 27, 2, 0, 1, 20, 0, 1, 5, 0, 0, 0};
      levelOffsets = new int[]{10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167, 64, 15, 117, 168, 137, 7, 121, 138};
      levelParams = new int[]{8, 0, 0, 1, 0, 0, 64, 0, 0, 2, 3, 1, 32, 0, 0, 128, 5, 0, 16, 0, 0, 4, 9, 0, 2, 3, 4, 1, 0, 0, 2, 1, 2, 1024, 0, 0, 512, 7, 2, 2, 2, 2};
      scoreTable = new int[]{0, 3, 4, 5, 99, 6, 5, 4, 3, 2, 6, 7, 8, 9, 90, 7, 6, 5, 4, 3, 48, 32, 16, 1, 2, 5, 4, 3, 2, 1, 3, 4, 5, 6, 90, 7, 6, 5, 4, 3, 7, 6, 5, 4, 3, 6, 5, 4, 3, 2, 5, 4, 3, 2, 1, 0, 5, 10, 15, 99, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
      attackCounters = new int[14];
      debugMenuOpen = false;
      cheatSequence = new int[]{1, 64, 64, 4, 1};
      secretStep = 0;
      secretUnlocked = false;
      hidden = false;
      pendingShow = false;
      restoreOnShow = false;
      savedKey = 0;
   }

   /**
    * Full-screen mode is set before initParticles is called. Under MIDP the canvas size can change
    * with that mode, so the size is already the full-screen one if that call depends on it.
    */
   public GameCanvas() {
      ((Canvas) this).setFullScreenMode(true);
      initParticles();
   }

   // Projects world coordinates (x, y, height z) into screen coordinates stored in targetX/targetY
   public static void toScreen(final int x, final int y, final int z) {
      // The inputs are in 1/256 units. Each product is scaled by a factor over 256 (420 for y, 384
      // for x), the two are summed, and the sum is shifted right by 8 again. Worked example: x = y
      // = 25600 gives 42000 + 38400 = 80400, which shifts to 314, so targetX = 1392 + 314 = 1706.
      // y * 420 leaves the int range once |y| passes about 5.1 million.
      GameCanvas.targetX = 1392 + ((y * 0x1A4 >> 8) + (x * 0x180 >> 8) >> 8);
      // Growing x pulls the point up (factor -128), while growing y pushes it down (factor 140). z
      // is subtracted before the last shift, so every 256 units of z raise the point by one pixel.
      // For the same inputs, 14000 - 12800 = 1200 shifts to 4, giving targetY = 884. With z = 1024
      // the sum is 176, giving 880. A negative sum rounds toward minus infinity, so -1 >> 8 is -1,
      // not 0.
      GameCanvas.targetY = 880 + ((y * 0x8C >> 8) + (x * -128 >> 8) - z >> 8);
   }

}
