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
import SellaNia.GloftGLMH;
import java.io.IOException;
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;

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
   private static SpriteSheet barSprites;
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
   static int menuState2;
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
   public static String statusText;
   public static int lastCommand;
   private static int clipWidth;
   static int scrollOffset;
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
   static int selectedIndex;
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
   public static int matchMinute;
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
   static boolean optionOne;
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
   static int keysReleased;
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
   static int gameMode;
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
   static int levelIndex;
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
   /** Best grade per level, saved with the game; 5 marks a level with no grade yet. */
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
      matchMinute = 0;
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
      // Leaving to the hub cleared running; a later visit builds a new canvas whose thread must
      // loop again.
      running = true;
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
    public static int isoX;
    public static int isoY;
    /**
     * Frames since the last setState; zeroed there and incremented at the end of every paint that
     * completes, so a state set during paint sees tick 1 on its first own frame.
     */
    public static int frameTick = 0;
    /**
     * Reentrancy guard: set while paint runs. Every exit from paint must clear it, or all later
     * paints return at once.
     */
    static boolean painting;
    /**
     * Menu that state 2 opens after the title screen or after a level load; set to 131 when a
     * match ends from state 4.
     */
    public static int nextMenu = 101;
    private static boolean needsRedraw = false;
    public static int chosenTeam;
    static boolean resumeFlag = false;
    public static boolean gameOver;
    public static boolean cheatMode;
    
    // Fixed-point (8-bit) coordinate transform into isoX/isoY.
    public static void convertTouch(final int n, final int n2) {
        // The shift applies to the whole difference because << binds more loosely than - and +,
        // and division by a negative constant truncates toward zero. At n=1392, n2=880 both
        // results are 0. At n=1392, n2=881, isoX is (420 << 8) / -107520 = -1, and isoY is -98304
        // / -107520, which truncates to 0.
        GameCanvas.isoX = ((n2 - 880) * 420 - (n - 1392) * 140 << 8) / -107520;
        GameCanvas.isoY = ((n - 1392) * -128 - (n2 - 880) * 384 << 8) / -107520;
    }
    
    /**
     * Drives the game until running is cleared, then calls shutdownEngine and drops
     * Engine.instance. Each pass yields, waits until at least 90 ms have passed since the previous
     * frame began, then calls repaint and serviceRepaints, so paint completes before frameCounter
     * advances.
     */
    public void run() {
        long n = 0L;
        boolean b = true;
        // b is always true, so this loops while running is true.
        while (GameCanvas.running == b) {
            if (GameCanvas.hidden) {
                Thread.yield();
            }
            else {
                // 0xF masks the low four bits, which are zero on frames 0, 16, 32 and so on.
                if ((GameCanvas.frameCounter & 0xFL) == 0x0L) {
                    Runtime.getRuntime().gc();
                }
                Thread.yield();
                // Spins with yields until 90 ms have passed since n. Because n starts at 0, the
                // first frame never waits, and if the clock reads below n the loop also exits at
                // once.
                while (System.currentTimeMillis() >= n && System.currentTimeMillis() < n + 90L) {
                    Thread.yield();
                }
                // Marks the start of the frame before painting, so time spent in paint counts
                // toward the 90 ms budget.
                n = System.currentTimeMillis();
                // serviceRepaints blocks until the pending paint has run, which keeps one update
                // per loop pass.
                this.repaint();
                this.serviceRepaints();
                ++GameCanvas.frameCounter;
            }
        }
        // Runs on this thread after the loop exits, so teardown never overlaps a paint driven by
        // this loop.
        stopEngine();
        Launcher.canvas = null;
    }
    
    /**
     * Ends the run loop; any exception from stopSound is swallowed so running is still cleared.
     */
    private static void stopEngine() {
        try {
            stopSound();
        }
        catch (Exception ex) {}
        GameCanvas.running = false;
    }
    
    /**
     * Every state change restarts the per-state tick at 0. When this is called inside paint, the
     * increment at the end of paint means the new state's first frame sees tick 1, which is why
     * loadLevel's work begins at case 1.
     */
    public static void setState(final int screenState) {
        GameCanvas.screenState = screenState;
        GameCanvas.frameTick = 0;
        if (screenState == 6) {
            // Fill recentKeys with distinct random values from randomRange(0, 21), never 13.
            int n = 0;
            // With recentKeys of length 1, the outer loop runs once and the duplicate scan finds
            // nothing, so the first value other than 13 is kept.
            while (n < 1) {
                while (true) {
                    final int value = randomRange(0, 21);
                    if (value == 13) {
                        continue;
                    }
                    int n2;
                    // Empty-bodied scan that stops at the first earlier slot equal to value, or at
                    // n when there is none.
                    for (n2 = 0; n2 < n && GameCanvas.recentKeys[n2] != value; ++n2) {}
                    if (n2 == n) {
                        GameCanvas.recentKeys[n] = value;
                        ++n;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Resets the clip before filling, since earlier drawing may have narrowed it; 240 by 320 is
     * the screen size used throughout this class.
     */
    private static final void fillScreen(final int color) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Performs a whole frame: input, logic and drawing for the current screenState, then it
     * advances frameTick and, while paused2 is set, the units' waitUntil values. A state without a
     * case draws nothing but still advances the tick.
     */
    protected void paint(final Graphics screenGraphics) {
        // Drops a paint that arrives while one is already running, so the shared static state is
        // never stepped twice at once.
        if (GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;
        GameCanvas.screenGraphics = screenGraphics;
        beginFrame();
        switch (GameCanvas.screenState) {
            case 1: {
                fillScreen(0);
                // Tick 0 only loads the loading-screen image and draws no bar; loading work starts
                // at tick 1.
                if (GameCanvas.frameTick == 0) {
                    try {
                        GameCanvas.cursorImage = Image.createImage("/RF08/l1");
                        Runtime.getRuntime().gc();
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                // The bar's progress value is frameTick plus counter, so it keeps rising while
                // sprites load at the held tick 7.
                drawProgressBar(79, 240, 82, GameCanvas.frameTick + GameCanvas.counter, 72);
                loadAssets();
                break;
            }
            case 2: {
                paintScreen();
                break;
            }
            case 3: {
                // State 3 lasts one frame: it sets up the round, reloads the countdown, and hands
                // off to state 11 when gameOver is set, otherwise to state 4.
                startRound();
                GameCanvas.remainingTime = GameCanvas.timeLimit;
                if (GameCanvas.canLeave) {
                    beginTurn();
                }
                if (GameCanvas.gameOver) {
                    // On game over the camera is moved to a fixed point before the state-11 screen
                    // is shown.
                    scrollTo(true, 1760, 928, 0, -1);
                    updateCamera(true);
                    setState(11);
                }
                else {
                    setState(4);
                }
                fillScreen(0);
                break;
            }
            case 4: {
                // Counted only in state 4, so it measures match frames.
                ++GameCanvas.elapsedTime;
                // While the debug menu is open it takes the whole frame, and nothing below runs.
                if (GameCanvas.cheatMode) {
                    updateDebugMenu();
                    if (GameCanvas.debugMenuOpen) {
                        break;
                    }
                }
                if (GameCanvas.phase2 == 6) {
                    if (isKeyPressed(4096)) {
                        GameState.actionPending = false;
                        // With menuState at least 2 the match ends and paint returns early.
                        // painting must be cleared here, and this frame skips the frameTick
                        // increment and the unit wait update at the end.
                        if (GameCanvas.menuState >= 2) {
                            endMatch();
                            GameCanvas.nextMenu = 131;
                            GameState.actionPending = true;
                            GameCanvas.painting = false;
                            return;
                        }
                        // Otherwise the round restarts through state 3.
                        GameCanvas.phase2 = 0;
                        setState(3);
                    }
                }
                else if (isKeyPressed(8192) && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 16 && GameState.phase != 17 && GameState.phase != 18 && GameState.phase != 9 && (GameState.phase != 1 || GameState.defaultLine != 0) && GameState.defaultLine != 1) {
                    // Leaving for the pause menu is refused in GameState phases 9 and 12 to 18,
                    // whenever subState is 1, and in phase 1 with subState 0. Sound is stopped
                    // first, and any failure there is ignored.
                    try {
                        stopSound();
                    }
                    catch (Exception ex2) {}
                    // The switch to state 2 takes effect on the next frame; the rest of this
                    // state-4 frame still runs below.
                    setState(2);
                    setState2(3);
                    GameCanvas.paused2 = true;
                    GameCanvas.confirmExit = false;
                }
                // The same key in GameState phase 0 turns autoFire back on and clears bit 0x2000 of
                // flagBits.
                if (GameCanvas.phase2 == 6 && !GameState.actionPending && isKeyPressed(8192) && GameState.phase == 0) {
                    GameState.actionPending = true;
                    GameCanvas.flagBits &= ~0x2000;
                }
                // Steps GameState's state machine; if that moved the screen to state 5, paint stops
                // here and clears painting itself.
                if (!GameState.actionPending && GameCanvas.phase2 == 6 && (GameState.phase == 0 || (GameState.phase == 2 && GameState.defaultLine == 5) || GameState.phase == 1 || GameState.phase == 10)) {
                    GameState.runStateMachine();
                    if (GameCanvas.screenState == 5) {
                        GameCanvas.painting = false;
                        return;
                    }
                }
                // While autoFire is set, the world is drawn without updateTimer, updateAndRender
                // or updateCamera, and the break skips the countdown below.
                if (GameState.actionPending && GameCanvas.screenState != 5) {
                    // The key leaves this mode once elapsedTime has passed GameState.lastTime. When
                    // enemyY is 414 or 403, it also needs phase2 equal to 6.
                    if ((GameCanvas.elapsedTime > GameState.lastTime && isKeyPressed(8192) && GameState.timeOffset != 414 && GameState.timeOffset != 403) || (isKeyPressed(8192) && GameCanvas.phase2 == 6 && (GameState.timeOffset == 414 || GameState.timeOffset == 403))) {
                        GameState.actionPending = false;
                        // lastMoveTime takes the same frame units as elapsedTime.
                        GameState.actionTime = GameCanvas.elapsedTime;
                        updateStatusText();
                    }
                    drawAroundCamera(GameCanvas.viewX, GameCanvas.viewY);
                    this.updateSlider();
                    drawScene();
                    // difficulty2 picks the overlay: 1 draws through updateRain, 2 through
                    // drawStreaks, and other values draw none.
                    if (GameCanvas.difficulty2 == 1) {
                        updateRain();
                    }
                    else if (GameCanvas.difficulty2 == 2) {
                        drawStreaks();
                    }
                    drawMessageBox();
                    break;
                }
                // Normal match frame: state is updated first, then the camera moves, then drawing
                // happens around viewX and viewY.
                updateTimer();
                updateAndRender();
                updateCamera(false);
                drawAroundCamera(GameCanvas.viewX, GameCanvas.viewY);
                // animateActors is true only while updateSlider and drawScene run on this path.
                GameCanvas.animateActors = true;
                this.updateSlider();
                drawScene();
                GameCanvas.animateActors = false;
                // The radar shows only when enableCheat is set, phase is not 99, phase2 is neither
                // 2 nor 6, and GameState is in phase 0 with phase2 not 5, in phases 1 to 7, or in
                // phase 8 with subState 9.
                if (GameCanvas.enableCheat && GameCanvas.phase != 99) {
                    if (((GameState.phase == 0 && GameCanvas.phase2 != 5) || (GameState.phase <= 7 && GameState.phase > 0) || (GameState.phase == 8 && GameState.defaultLine == 9)) && GameCanvas.phase2 != 2 && GameCanvas.phase2 != 6) {
                        drawRadar();
                    }
                }
                // The countdown runs and is shown only in GameState phases 0 to 8.
                if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 3 || GameState.phase == 4 || GameState.phase == 5 || GameState.phase == 6 || GameState.phase == 7 || GameState.phase == 8) {
                    // First countdown frame: remainingTime still equals timeLimit and no tick has
                    // been recorded, so timing starts now.
                    if (GameCanvas.remainingTime == GameCanvas.timeLimit && GameCanvas.lastTickTime == 0L) {
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    }
                    drawText(GameCanvas.screenGraphics, String.valueOf(new StringBuffer().append(GameCanvas.strings[563]).append(GameCanvas.remainingTime)), 90, 10, 1, 1, 2);
                    // Steps by wall-clock seconds, at most once per frame. With timeLimit 90,
                    // remainingTime reaches -1 about 91 seconds after the first tick, and
                    // shutdownEngine is then called.
                    if (System.currentTimeMillis() - GameCanvas.lastTickTime > 1000L) {
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                        --GameCanvas.remainingTime;
                        if (GameCanvas.remainingTime < 0L) {
                            exitGame();
                        }
                    }
                }
                // The HUD layer draws in phases 0 to 2, when subState exceeds 5, or for message
                // ids from 10010. The overlay also needs showHud and a phase other than 5 or 8.
                if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.defaultLine > 5 || GameState.timeOffset >= 10010) {
                    Actor.signalLamp.followVehicle(GameCanvas.screenGraphics, GameCanvas.viewX, GameCanvas.viewY, Unit.leader);
                    if (GameCanvas.showHud && GameState.phase != 8 && GameState.phase != 5) {
                        Actor.sirenLamp.followVehicle(GameCanvas.screenGraphics, GameCanvas.viewX, GameCanvas.viewY, GameState.cursorUnit);
                    }
                }
                updateKeys();
                updateActors();
                drawParticles();
                flushPending();
                if (GameState.phase == 0 && GameCanvas.frameTick % 300 == 150 && GameCanvas.phase2 == 0) {
                    break;
                }
                break;
            }
            case 5: {
                // Each frame runs one loadLevel step for the current tick and then draws the
                // progress display.
                loadLevel();
                drawProgress();
                break;
            }
            case 6: {
                processState();
                renderFrame();
                break;
            }
            case 8: {
                GameCanvas.screenGraphics.drawImage(GameCanvas.titleImage, 0, 0, 0);
                drawText(GameCanvas.screenGraphics, "\u00a9 2007 EXAMPLE STUDIO", 120, 320 + GameCanvas.charOffsets[2], 2, 10, 4);
                final int n3 = 0;
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(9276308);
                // The strip is 14 pixels tall and sits 15 pixels plus charWidths[2] above the
                // bottom edge, shifted by charOffsets[2].
                GameCanvas.screenGraphics.fillRect(0, 320 - GameCanvas.charWidths[2] - 1 - 14 + n3 + GameCanvas.charOffsets[2], 240, 14);
                final int n4 = GameCanvas.charWidths[2] * 5 / 2;
                final int n5 = 299 + n3;
                // Blinks the prompt: it is drawn on ticks whose remainder modulo 10 is 0 to 4, so
                // at 90 ms per frame it is visible for about 450 ms of every 900 ms.
                if (GameCanvas.frameTick % 10 < 5) {
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[344], 120, n5, 2, 2, 0);
                }
                // Any key opens the menu held in nextMenu, and the title and background images are
                // dropped so their memory can be reclaimed.
                if (anyKeyDown()) {
                    setState(2);
                    setState2(GameCanvas.nextMenu);
                    GameCanvas.titleImage = null;
                    GameCanvas.backgroundImage = null;
                    updateStatusText();
                    break;
                }
                break;
            }
            case 9: {
                // After a toggle the whole screen is cleared first, to white when paused2 is set
                // and to 5133 otherwise.
                if (GameCanvas.animatingFlag) {
                    if (GameCanvas.paused2) {
                        fillScreen(16777215);
                    }
                    else {
                        fillScreen(5133);
                    }
                }
                drawOptionsPanel();
                // Key value 17 flips comboStreak: 1 - 0 gives 1, and 1 - 1 gives 0.
                if (isKeyPressed(17)) {
                    GameCanvas.comboStreak = 1 - GameCanvas.comboStreak;
                    GameCanvas.animatingFlag = true;
                }
                // Confirm: canRetreat records whether comboStreak is 0, then the title screen is
                // shown and musicOn is cleared after playSound2(10).
                if (isKeyPressed(8448)) {
                    GameCanvas.canRetreat = (GameCanvas.comboStreak == 0);
                    setState(8);
                    playSound2(10);
                    GameCanvas.musicOn = false;
                    break;
                }
                break;
            }
            case 10: {
                // Key value 256 frees animTable and starts the round through state 3.
                if (isKeyPressed(256)) {
                    GameCanvas.animTable = null;
                    setState(3);
                }
                if (GameCanvas.animatingFlag) {
                    GameCanvas.animatingFlag = false;
                    renderFrame();
                }
                // Uses the same 5-of-10 blink as the title prompt; on the off frames the strip
                // from y 299 down is painted over instead.
                if (GameCanvas.frameTick % 10 < 5) {
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[345], 120, 299, 2, 2, 0);
                    break;
                }
                GameCanvas.screenGraphics.setColor(5133);
                GameCanvas.screenGraphics.fillRect(0, 299, 240, 320);
                break;
            }
            case 11: {
                // A replay shows particles, otherwise the menu frame is drawn; black bars 40
                // pixels high then cover the top and bottom.
                if (GameState.replaying) {
                    drawParticles();
                }
                else {
                    drawMenuFrame(true);
                }
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 40);
                GameCanvas.screenGraphics.fillRect(0, 280, 240, 40);
                drawCommandBar(224, false);
                // Key value 4352 returns to the match with GameState.defaultLine 4, and sprite sheet
                // 8's images are dropped first.
                if (isKeyPressed(4352)) {
                    if (SpriteSheet.sheets[8].images != null) {
                        SpriteSheet.sheets[8].images = null;
                    }
                    GameCanvas.gameOver = false;
                    GameState.defaultLine = 4;
                    GameState.replaying = false;
                    setState(4);
                    break;
                }
                break;
            }
            case 12: {
                fillScreen(0);
                // Tick 1 loads the image, and that frame draws only the black fill.
                if (GameCanvas.frameTick == 1) {
                    try {
                        GameCanvas.creditsImage = Image.createImage("/RF08/ub");
                        break;
                    }
                    catch (IOException ex4) {
                        ex4.printStackTrace();
                        break;
                    }
                }
                // The credits stay up through tick 36, about 3.3 seconds at 90 ms per frame; after
                // that come state 9 and the release of the image.
                if (GameCanvas.frameTick <= 36) {
                    GameCanvas.screenGraphics.drawImage(GameCanvas.creditsImage, 120, 160, 3);
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[475], 120, 245, 2, 2, 0);
                    drawText(GameCanvas.screenGraphics, "www.game.example", 120, 258, 2, 2, 0);
                    break;
                }
                if (GameCanvas.frameTick > 36) {
                    setState(9);
                    GameCanvas.creditsImage = null;
                }
                break;
            }
        }
        // Catches frames that just switched into state 3 from case 4 or case 10, so the next round
        // starts from a black screen.
        if (GameCanvas.screenState == 3) {
            fillScreen(0);
        }
        // setState inside the switch zeroes the tick, and this increment makes it 1.
        ++GameCanvas.frameTick;
        // While paused2 is set, each of the 11 units in both GameState.active2 and GameState.activeAi
        // has waitUntil raised by one per frame. Both arrays must hold 11 non-null units.
        if (GameCanvas.paused2) {
            for (int n6 = 0; n6 < 11; ++n6) {
                final Unit[] units = GameState.active2.units;
                final int n7 = n6;
                ++units[n7].waitUntil;
                final Unit[] units2 = GameState.activeAi.units;
                final int n8 = n6;
                ++units2[n8].waitUntil;
            }
        }
        GameCanvas.painting = false;
    }
    
    /**
     * Loading-screen steps keyed to frameTick, one step per frame: strings and frames at tick 1,
     * title images at 2, Hud at 5, 25 sprites at 7, resource chunks 2 to 8 at 34, saved data and
     * defaults at 36, then state 5 at 42. Ticks without a case only collect garbage and sleep 10
     * ms. Any exception is printed, and loading continues at the next tick.
     */
    private static void loadAssets() {
        try {
            switch (GameCanvas.frameTick) {
                case 1: {
                    loadStrings(false);
                    loadFrames();
                    break;
                }
                case 2: {
                    GameCanvas.titleImage = decodeImage(GameCanvas.strings[560], 0, false);
                    GameCanvas.backImage2 = decodeImage(GameCanvas.strings[549], 0, true);
                    break;
                }
                case 3: {
                    break;
                }
                case 5: {
                    Actor.initActors();
                    break;
                }
                case 7: {
                    // Holds the tick: decrementing here cancels paint's increment, so tick 7
                    // repeats with counter 0 to 24, running one initSprite per frame.
                    if (GameCanvas.counter < 25) {
                        --GameCanvas.frameTick;
                        initSprite(GameCanvas.counter++);
                        break;
                    }
                    finishSprites();
                    createMenuActors();
                    GameCanvas.counter = 0;
                    // 32 becomes 33 after paint's increment, a filler tick, and 34 comes next.
                    GameCanvas.frameTick = 32;
                    break;
                }
                case 34: {
                    // Reads into a fixed 1783-byte buffer; loadLevel rereads the same resource for
                    // chunks 0 and 1.
                    final byte[] array = new byte[1783];
                    readResource("/RF08/a", array);
                    loadTableChunk(array, 2);
                    loadTableChunk(array, 3);
                    loadTableChunk(array, 4);
                    loadTableChunk(array, 5);
                    loadTableChunk(array, 6);
                    loadTableChunk(array, 7);
                    loadTableChunk(array, 8);
                    GameCanvas.graphicsData = new byte[42];
                    GameCanvas.perm = new byte[42];
                    GameCanvas.formationData = new byte[12];
                    // Both halves of graphicsData and perm, indices 0 to 20 and 21 to 41, get the
                    // identity 0 to 20; for example, index 3 and index 24 both hold 3.
                    for (byte b = 0; b < 21; ++b) {
                        final byte[] graphicsData = GameCanvas.graphicsData;
                        final byte[] perm = GameCanvas.perm;
                        final byte[] graphicsData2 = GameCanvas.graphicsData;
                        final byte b2 = (byte)(b + 21);
                        final byte b3 = b;
                        graphicsData2[b2] = b3;
                        perm[b2] = b3;
                        perm[b] = (graphicsData[b] = b);
                    }
                    // All 12 entries of formationData start at -1, set in pairs n and n + 6.
                    for (byte b4 = 0; b4 < 6; ++b4) {
                        final byte[] formationData = GameCanvas.formationData;
                        final byte[] formationData2 = GameCanvas.formationData;
                        final byte n = b4;
                        final byte b5 = -1;
                        formationData2[n + 6] = b5;
                        formationData[n] = b5;
                    }
                    break;
                }
                case 36: {
                    resetAttackCounters();
                    GameCanvas.aiDelay = 1;
                    // game_sav is read after resetState and resetDefaults, so the saved settings
                    // replace the defaults.
                    resetState();
                    resetDefaults();
                    saveOrLoadGame(false);
                    accessLockRecord(false);
                    break;
                }
                case 42: {
                    // setState zeroes frameTick, so loadLevel begins at tick 1 on the next frame.
                    setState(5);
                    GameCanvas.comboStreak = 1;
                    break;
                }
                default: {
                    Runtime.getRuntime().gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Restores option defaults. mapSetting becomes 0 here although its field starts at 5, and
     * cursorPos returns to 0.
     */
    private static void resetDefaults() {
        GameCanvas.speedLevel = 3;
        GameCanvas.difficulty2 = 3;
        GameCanvas.hintLevel = 2;
        GameCanvas.ammoSetting = 4;
        GameCanvas.aiDelay = 1;
        GameCanvas.mapSetting = 0;
        GameCanvas.cursorPos = 0;
        GameCanvas.musicOn2 = true;
    }
    
    /**
     * Level-loading steps keyed to frameTick, run one per frame by state 5: release old assets at
     * 1, allocate cell tables at 3, match data at 7, images at 11, 23 and 25, chunks 0 and 1 at
     * 27, match flags at 29, and the exit to the title screen or a menu at 31. The other ticks
     * only pace the load, and unlisted ones also collect garbage and sleep 10 ms.
     */
    private static void loadLevel() {
        try {
            switch (GameCanvas.frameTick) {
                case 1: {
                    releaseImages();
                    break;
                }
                case 3: {
                    // Seven-entry tables are allocated here; cellMap is released again at tick 25.
                    GameCanvas.cellMap = new int[4][256];
                    GameCanvas.frameBytes = new byte[7][];
                    GameCanvas.cellIndices = new int[7][];
                    GameCanvas.cupShifts = new int[7];
                    GameCanvas.cellOffsets = new int[7];
                    break;
                }
                case 5: {
                    if (!GameCanvas.firstRun) {}
                    break;
                }
                case 7: {
                    initMatchData();
                    break;
                }
                case 9:
                case 13:
                case 15:
                case 19:
                case 21: {
                    break;
                }
                case 11: {
                    // All fourteen paths come from the string table loaded by loadAssets, so that
                    // table must exist by this tick.
                    GameCanvas.hudImage = loadImage(GameCanvas.strings[529], 0);
                    GameCanvas.iconImage = loadImage(GameCanvas.strings[530], 0);
                    GameCanvas.buttonImage2 = loadImage(GameCanvas.strings[531], 0);
                    GameCanvas.iconSetD = loadImage(GameCanvas.strings[532], 0);
                    GameCanvas.cursorImage2 = loadImage(GameCanvas.strings[533], 0);
                    GameCanvas.iconImage2 = loadImage(GameCanvas.strings[534], 0);
                    GameCanvas.frameImageC = loadImage(GameCanvas.strings[535], 0);
                    GameCanvas.buttonImage = loadImage(GameCanvas.strings[542], 0);
                    GameCanvas.frameImageM = loadImage(GameCanvas.strings[543], 0);
                    GameCanvas.frameImageN = loadImage(GameCanvas.strings[544], 0);
                    GameCanvas.frameImageO = loadImage(GameCanvas.strings[545], 0);
                    GameCanvas.frameImageP = loadImage(GameCanvas.strings[546], 0);
                    GameCanvas.bannerImage = loadImage(GameCanvas.strings[547], 0);
                    GameCanvas.frameImageR = loadImage(GameCanvas.strings[548], 0);
                    break;
                }
                case 23: {
                    GameCanvas.backImage = loadImage(GameCanvas.strings[541], 0);
                    break;
                }
                case 25: {
                    GameCanvas.backgroundImage2 = loadImage(GameCanvas.strings[519], 0);
                    GameCanvas.cellMap = null;
                    break;
                }
                case 27: {
                    final byte[] array = new byte[1783];
                    readResource("/RF08/a", array);
                    loadTableChunk(array, 0);
                    loadTableChunk(array, 1);
                    break;
                }
                case 29: {
                    // Per-match flags are reset before the loader exits; teamSize 11 matches the
                    // 11-unit loops elsewhere in this class.
                    GameCanvas.phase2 = 0;
                    GameState.lastKey = 11;
                    GameState.isDucking = false;
                    GameState.flipped = false;
                    GameState.helpShown = true;
                    GameState.active2.engaged = GameState.activeAi.engaged = false;
                    GameState.active2.attacking = GameState.activeAi.attacking = false;
                    break;
                }
                case 31: {
                    GameCanvas.paused2 = false;
                    // First load only: shows the title screen, drops the loading-screen image from
                    // state 1, and clears firstRun so later loads take the other branch.
                    if (GameCanvas.firstRun) {
                        final GloftGLMH midlet = Launcher.midlet;
                        // canRetreat is taken from GloftGLMH's static paused flag.
                        GameCanvas.canRetreat = GloftGLMH.paused;
                        setState(8);
                        playSound2(10);
                        GameCanvas.musicOn = false;
                        GameCanvas.firstRun = false;
                        GameCanvas.cursorImage = null;
                        Runtime.getRuntime().gc();
                        break;
                    }
                    // Later loads reset all 11 units of both teams to state 0, guarded only by a
                    // check on the first unit of active2. The menu in nextMenu then opens, with
                    // speedLevel forced to 1 when resumeFlag is set.
                    if (GameState.active2 != null && GameState.active2.units[0] != null) {
                        for (int n = 0; n < 11; ++n) {
                            final Unit unit = GameState.active2.units[n];
                            GameState.activeAi.units[n].state = 0;
                            unit.state = 0;
                        }
                    }
                    setState(2);
                    if (GameCanvas.resumeFlag) {
                        GameCanvas.speedLevel = 1;
                    }
                    setState2(GameCanvas.nextMenu);
                    break;
                }
                default: {
                    Runtime.getRuntime().gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops references to level images, graphics, tables and strings and clears several sprite
     * sheets, so garbage collection can reclaim them before loadLevel loads the next set. The gc
     * call and 10 ms sleep give the collector a chance to run. Exceptions are printed, and loading
     * carries on.
     */
    private static void releaseImages() {
        try {
            GameCanvas.backgroundImage2 = null;
            GameCanvas.extraImage = null;
            GameCanvas.bannerImage2 = null;
            GameCanvas.frameBytes = null;
            GameCanvas.cellIndices = null;
            GameCanvas.cellOffsets = null;
            GameCanvas.cupShifts = null;
            // Sheets 1, 3, 15, 18, 20 and 21 are cleared only when present; sheet 7 keeps its
            // object and loses only its images.
            if (SpriteSheet.sheets[1] != null) {
                SpriteSheet.sheets[1].clear();
            }
            if (SpriteSheet.sheets[3] != null) {
                SpriteSheet.sheets[3].clear();
            }
            if (SpriteSheet.sheets[20] != null) {
                SpriteSheet.sheets[20].clear();
            }
            if (SpriteSheet.sheets[21] != null) {
                SpriteSheet.sheets[21].clear();
            }
            if (SpriteSheet.sheets[15] != null) {
                SpriteSheet.sheets[15].clear();
            }
            if (SpriteSheet.sheets[18] != null) {
                SpriteSheet.sheets[18].clear();
            }
            if (SpriteSheet.sheets[7].images != null) {
                SpriteSheet.sheets[7].images = null;
            }
            if (GameCanvas.barSprites != null) {
                GameCanvas.barSprites.clear();
            }
            SpriteSheet.bitmaps = null;
            GameCanvas.iconFrames = null;
            GameCanvas.mapData = null;
            GameCanvas.collisionData = null;
            GameCanvas.spawnData = null;
            GameCanvas.background = null;
            GameCanvas.hudImage = null;
            GameCanvas.backImage = null;
            GameCanvas.fontImage = null;
            GameCanvas.logoImage = null;
            GameCanvas.backImage3 = null;
            GameCanvas.iconImage = null;
            GameCanvas.buttonImage2 = null;
            GameCanvas.iconSetD = null;
            GameCanvas.cursorImage2 = null;
            GameCanvas.iconImage2 = null;
            GameCanvas.frameImageC = null;
            GameCanvas.backGraphics2 = null;
            GameCanvas.buttonImage = null;
            GameCanvas.frameImageM = null;
            GameCanvas.frameImageN = null;
            GameCanvas.frameImageO = null;
            GameCanvas.frameImageP = null;
            GameCanvas.bannerImage = null;
            GameCanvas.frameImageR = null;
            GameCanvas.frameImageS = null;
            GameCanvas.backgroundImage4 = null;
            GameCanvas.bannerImage4 = null;
            GameCanvas.mapData2 = null;
            GameCanvas.mapImage = null;
            GameCanvas.tempGraphics = null;
            GameCanvas.sideImageA = null;
            GameCanvas.sideImageB = null;
            GameCanvas.bannerImage4 = null;
            GameCanvas.bufferGraphics = null;
            GameCanvas.backgroundImage4 = null;
            GameCanvas.barGraphics = null;
            GameCanvas.tempImage = null;
            GameCanvas.backGraphics = null;
            GameCanvas.levelData = null;
            GameCanvas.palette2 = null;
            GameCanvas.defaultLabel = null;
            GameCanvas.captionText = null;
            GameCanvas.alertText = null;
            // The array stays allocated, so its eight slots can be refilled later.
            for (int n = 0; n < 8; ++n) {
                GameCanvas.cachedIcons[n] = null;
            }
            Runtime.getRuntime().gc();
            Thread.sleep(10L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
  private static Image panelImage;
  private static Image cachedImage;

  /**
   * Any exception from a step is printed and swallowed, so a failed load never stops the caller
   * from going on to the next step.
   */
  private static void processState() {
    try {
      resetKeys();
      switch (animFrame2) {
        case 1:
          roundCount++;
          Unit.flagCount = 0;
          deadlineTicks = 0L;
          finished = false;
          idle = false;
          if (speedLevel == 3) speedLevel = randomRange(0, 2);
          if (phase2 == 2) difficulty2 = 0;
          else if (difficulty2 == 3) {
            // roundCount has already been incremented, so rounds 1 to 3 always get difficulty 0.
            if (roundCount < 4) difficulty2 = 0;
            else {
              int mode = randomRange(0, 9);
              // Only mode 1 gives 1, while modes 0 and 5 give 2 (mode % 5 == 0), so for example 5
              // gives 2 and 7 gives 0.
              difficulty2 = mode == 1 ? 1 : (mode % 5 == 0 ? 2 : 0);
            }
            // mapSetting follows difficulty2: 0 gives 0, 1 gives 4 and 2 gives 5, and 5 is
            // resolved on the next line.
            if (difficulty2 == 0) mapSetting = 0;
            else if (difficulty2 == 1) mapSetting = 4;
            else mapSetting = 5;
          }
          // A 5 becomes 0 when the first draw is 0; otherwise it takes a second draw from
          // randomRange(0, 4), which may itself be 0.
          if (mapSetting == 5) mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
          buildPortraits();
          // The two blank slots are mapped to label indices through levelOffsets when canLeave is
          // set, used directly for board type 0, or else mapped through itemIds.
          if (canLeave) {
            selectedLabels[0] = labels2[levelOffsets[blankSlots[0]]];
            selectedLabels[1] = labels2[levelOffsets[blankSlots[1]]];
          } else if (boardType == 0) {
            selectedLabels[0] = labels2[blankSlots[0]];
            selectedLabels[1] = labels2[blankSlots[1]];
          } else {
            selectedLabels[0] = labels2[itemIds[blankSlots[0]]];
            selectedLabels[1] = labels2[itemIds[blankSlots[1]]];
          }
          exitCode = randomRange(1, 5);
          lives = difficulty2 == 0 ? randomRange(20, 30) : (difficulty2 == 1 ? randomRange(0, 5) : randomRange(6, 19));
          // After the two chosen labels are copied, every other label reference is dropped so
          // those strings can be collected.
          for (int i = 0; i < labels2.length; i++) labels2[i] = null;
          releaseImages();
          initParticles();
          break;
        case 3:
          createBuffer();
          break;
        case 5:
          // Stadium 2 uses strings[521]; every other stadium uses strings[520].
          sideImageB = Image.createImage("/RF08" + strings[520 + (speedLevel != 2 ? 0 : 1)]);
          break;
        case 7:
          SpriteSheet.sheets[10].load(strings[503]);
          animFrames = randomRange(0, 9) < 5 ? -1 : 1;
          animationIndex = randomRange(40, 60);
          // bossPhase is 2 when animFrames came out -1, and otherwise equals the random
          // animationIndex.
          bossPhase = animFrames == -1 ? 2 : animationIndex;
          break;
        case 9:
          // The palette row is 3 * speedLevel + difficulty2 except on stadium 2, where it is
          // difficulty2 alone; for example, stadium 1 with difficulty 2 uses palette 5.
          sideImageA = loadImage(strings[522 + (speedLevel != 2 ? 0 : 1)], (speedLevel != 2 ? 3 * speedLevel + difficulty2 : difficulty2));
          break;
        case 11:
          // Stadium 2 reads level table entry 1 and all others read entry 0. Stadium 1 is then
          // remapped to 0 after the side images were already chosen in steps 5 and 9, so step 13
          // takes the stadium-0 branch for it.
          loadTables(speedLevel != 2 ? 0 : 1);
          altText = speedLevel == 1;
          if (altText) speedLevel = 0;
          break;
        case 13:
          SpriteSheet.sheets[18].load(strings[511]);
          SpriteSheet.sheets[1].load(strings[494]);
          if (ammoSetting == 4) ammoSetting = randomRange(0, 3);
          SpriteSheet.sheets[3].load(strings[496]);
          Actor.leftWheel.setFrameRange(1, true);
          Actor.rightWheel.setFrameRange(0, true);
          SpriteSheet.sheets[20].load(strings[513]);
          SpriteSheet.sheets[21].load(strings[514]);
          if (speedLevel == 0) {
            SpriteSheet.sheets[15].load(strings[508]);
            Actor.oilFx.screenX = 751;
            Actor.oilFx.screenY = 671;
          } else {
            SpriteSheet.sheets[15].load(strings[518]);
            Actor.oilFx.screenX = 0;
            Actor.oilFx.screenY = 655;
          }
          Actor.oilFx.frameIndex = 0;
          // Actors of the kinds whose sheets are loaded per round re-apply their current frame, so
          // they pick up the sheets just loaded; updateActors skips these same kinds.
          for (int i = 0; i < Actor.actorCount; i++) if (Actor.actorsById[i].kind == 3 || Actor.actorsById[i].kind == 1 || Actor.actorsById[i].kind == 20 || Actor.actorsById[i].kind == 21 || Actor.actorsById[i].kind == 15 || Actor.actorsById[i].kind == 17 || Actor.actorsById[i].kind == 18) Actor.actorsById[i].setFrameRange(Actor.actorsById[i].frameIndex, true);
          break;
        case 15:
          // The bar sheet is created once and then reloaded in place on every pass.
          if (null == barSprites) barSprites = new SpriteSheet();
          barSprites.kind = 50;
          barSprites.load(strings[536]);
          break;
        case 17:
          palette2 = new short[2580];
          SpriteSheet.sheets[1].allocate();
          // Takes the first image of sheet 2 for the resolved mapSetting, so step 1 must already
          // have fixed mapSetting to 0 to 4.
          SpriteSheet.bitmaps[101] = SpriteSheet.sheets[2].images[mapSetting][0];
          break;
        case 19:
          if (phase2 == 0 || phase2 == 3 || phase2 == 6) {
            loadImage("/RF08/t");
            loadIcons();
          }
          break;
        case 21:
          panelImage = loadImage(strings[526], 0);
          break;
        case 23:
          background = loadImage(strings[537], 0);
          highlight = passThrough(loadImage(strings[540], 0));
          break;
        case 25:
        case 31:
          break;
        case 27:
          logoImage = passThrough(loadImage(strings[539], 0));
          // offsetX and offsetY hold the width and height of the image decodeImage produced last,
          // here the logo.
          clipWidth = offsetX;
          scrollOffset = offsetY;
          break;
        case 29:
          fontImage = passThrough(loadImage(strings[525], 0));
          break;
        case 35:
          backImage = loadImage(strings[541], 0);
          break;
        case 37:
          // Two small offscreen buffers are cleared to black; bufferGraphics and barGraphics keep
          // drawing into them afterwards.
          bannerImage4 = Image.createImage(32, 22);
          bufferGraphics = bannerImage4.getGraphics();
          bufferGraphics.setClip(0, 0, 32, 22);
          bufferGraphics.setColor(0);
          bufferGraphics.fillRect(0, 0, 32, 22);
          backgroundImage4 = Image.createImage(87, 7);
          barGraphics = backgroundImage4.getGraphics();
          barGraphics.setColor(0);
          barGraphics.fillRect(0, 0, 87, 7);
          break;
        case 39:
          lastMoveA = GameState.active2.damage;
          lastMoveB = GameState.activeAi.damage;
          GameState.active2.loadStage(lastMoveA);
          GameState.activeAi.loadStage(lastMoveB);
          setState(10);
          animFrame2 = 38;
          break;
        default:
          // Even and unlisted step values only collect garbage and pause briefly between the
          // loading steps.
          System.gc();
          Thread.sleep(10L);
          break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static Image passThrough(Image image) {
    return image;
  }

  /**
   * Keeps one cached focusSprite and rebuilds it, loading strings[550 + type], only when the
   * requested kind (type + 23) differs from the cached one. Mode 0 plays frame range 1 and
   * advances it on every call, while any other mode holds range 0. The frame is drawn at (120,
   * 120).
   */
  public static void showActor(int type, int mode) {
    int kind = type;
    if (focusSprite == null || focusSprite.kind != (kind + 23)) {
      focusSprite = new Actor();
      focusSprite.kind = (kind + 23);
      focusSprite.sprite = new SpriteSheet();
      focusSprite.sprite.kind = (kind + 23);
      focusSprite.sprite.load(strings[550 + kind]);
    }
    if (mode == 0) {
      focusSprite.setFrameRange(1, false);
      focusSprite.advanceFrame();
    } else focusSprite.setFrameRange(0, true);
    focusSprite.sprite.draw(screenGraphics, 120, 120, false, false, focusSprite.frameImage, mode);
  }

  public static Image loadImage(String name, int row) throws Exception {
    return decodeImage(name, row, false);
  }

  /**
   * Header layout as read: 8 skipped bytes, 16-bit width and height, 10 more skipped bytes, then
   * the palette count and the colors per palette as single bytes, each color a 32-bit value, then
   * a 16-bit codec id and data length, then the pixel codes. row selects which palette colors the
   * pixels.
   */
  public static Image decodeImage(String name, int row, boolean toImage) throws Exception {
    DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/RF08" + name));
    stream.skipBytes(8);
    int width = readShortLE(stream);
    int height = readShortLE(stream);
    stream.skipBytes(10);
    int drawHeight = height;
    // When drawing into a mutable image, pixels are decoded in strips of at most 4800 pixels
    if (toImage && width * drawHeight > 4800) drawHeight = 4800 / width;
    // For example, width 120 and height 160 with toImage give drawHeight 40, so pixels holds one
    // 4800-entry strip.
    int pixelCount = drawHeight * width;
    int[] pixels = new int[pixelCount];
    Image image = null;
    if (toImage) image = Image.createImage(width, height);
    int cols = stream.readUnsignedByte();
    int rows = stream.readUnsignedByte();
    int remaining = rows - 1;
    int mask = 1;
    int bits = 0;
    // Number of bits needed for a palette index, and the matching mask
    while (remaining != 0) {
      remaining >>= 1;
      mask <<= 1;
      bits++;
    }
    // For 16 colors, remaining 15 shifts out in four steps, so mask 16 - 1 = 15 and bits 4; for a
    // single color, mask and bits are 0 and every byte is a pure repeat count.
    mask--;
    // In screenState 5 the existing cellMap rows are overwritten instead of reallocated, so they
    // must already be large enough.
    if (screenState != 5) cellMap = new int[cols][];
    // A 13-character name with "cup" after its first character takes its slot from the next
    // character minus '1', so "cup1" goes to slot 0.
    if (name.length() == 13 && name.substring(1, 4).equals("cup")) {
      int cupIndex = name.charAt(4) - 49;
      cellIndices[cupIndex] = new int[cols * rows];
      cellOffsets[cupIndex] = rows;
    }
    for (int col = 0; col < cols; col++) {
      if (screenState != 5) cellMap[col] = new int[rows];
      for (int r = 0; r < rows; r++) {
        int value = readIntLE(stream);
        // Colors whose alpha byte is zero are normalized to 0, fully transparent black.
        if ((value & 0xff000000) == 0) value = 0;
        cellMap[col][r] = value;
        if (name.length() == 13 && name.substring(1, 4).equals("cup")) cellIndices[name.charAt(4) - 49][col * rows + r] = value;
      }
    }
    int codec = readShortLE(stream);
    int dataLength = readShortLE(stream);
    // Cup files stop here: their coded bytes and index width are kept for later decoding, null is
    // returned, and offsetX, offsetY and cellMap are left as the header loop set them.
    if (name.length() == 13 && name.substring(1, 4).equals("cup")) {
      int cupIndex = name.charAt(4) - 49;
      cupShifts[cupIndex] = bits;
      frameBytes[cupIndex] = new byte[dataLength];
      stream.readFully(frameBytes[cupIndex]);
      stream.close();
      return null;
    }
    int pos = 0;
    int total = width * height;
    int y = 0;
    if (toImage) {
      // Only this codec is handled when drawing in strips; any other codec leaves the created
      // image blank.
      if (codec == '\u64f0') {
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // Each byte writes count + 1 pixels, because the inner loop stops only once left goes
            // negative; with bits 4, byte 0x35 writes four pixels of color 5.
            int color = cellMap[row][code & mask];
            int count = code >> bits;
            while (true) {
              int left = count;
              count = left - 1;
              if (left < 0) continue out;
              // The strip buffer is refilled from its start, and it is flushed to the image at y
              // whenever it fills up or the last pixel is written.
              int x = pos % pixelCount;
              pixels[x] = color;
              pos++;
              if (x != pixelCount - 1 && pos != total) continue;
              Image image2 = Image.createRGBImage(pixels, width, drawHeight, true);
              image.getGraphics().drawImage(image2, 0, y, 0);
              y += drawHeight;
              image2 = null;
            }
          }
      }
    } else {
      if (codec == '\u64f0') {
        // Palette index in the low bits, repeat count in the high bits
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            int color = cellMap[row][code & mask];
            int count = code >> bits;
            while (true) {
              int left = count;
              count = left - 1;
              if (left < 0) continue out;
              // Same byte layout as the strip path, again count + 1 pixels per byte.
              pixels[pos++] = color;
            }
          }
      } else if (codec == '\u27f1') {
        // Bytes above 127 start a run of one color, others are single palette indices
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // For example, bytes 0x83 0x02 write three pixels of color 2, and 0x80 writes none but
            // still consumes its index byte.
            if (code > 127) {
              int index = stream.readUnsignedByte() & 0xff;
              int color = cellMap[row][index];
              int run = code - 128;
              while (true) {
                int left = run;
                run = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = color;
              }
            } else pixels[pos++] = cellMap[row][code];
          }
      } else if (codec == '\u56f2') {
        // Bytes above 127 start a run of literal indices, others a run of one color
        out:
          while (pos < total) {
            int code = stream.readUnsignedByte() & 0xff;
            // For example, 0x82 followed by two index bytes writes two pixels, and 0x04 followed
            // by one index byte writes four pixels of that color.
            if (code > 127) {
              code -= 128;
              while (true) {
                int left = code;
                code = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = cellMap[row][stream.readUnsignedByte() & 0xff];
              }
            } else {
              int color = cellMap[row][stream.readUnsignedByte() & 0xff];
              while (true) {
                int left = code;
                code = left - 1;
                if (left <= 0) continue out;
                pixels[pos++] = color;
              }
            }
          }
      }
    }
    // The palette is released except in screenState 5 or 6, where it stays available after the
    // decode.
    if (screenState != 5 && screenState != 6) cellMap = null;
    stream.close();
    offsetX = width;
    offsetY = height;
    if (!toImage) image = Image.createRGBImage(pixels, width, height, true);
    System.gc();
    return image;
  }

  /**
   * Reads the packed resource: a 16-bit count N followed by N four-byte entries that are skipped,
   * then the string count, its four-byte entries (also skipped), and that many UTF strings.
   * Strings 72 to 99 then get every apostrophe that borders a space, '!', ',' or '.', or that ends
   * the text, doubled. For example, "dogs' bone" becomes "dogs'' bone". ci++ steps over the
   * inserted quote so it is not doubled again.
   */
  private static void loadStrings(boolean flag) throws Exception {
    DataInputStream stream = new DataInputStream(("/RF08/o").getClass().getResourceAsStream("/RF08/o"));
    stream.skipBytes(stream.readUnsignedShort() * 4);
    int count = stream.readUnsignedShort();
    stream.skipBytes(count * 4);
    strings = null;
    strings = new String[count];
    for (int i = 0; i < count; i++) strings[i] = stream.readUTF();
    stream.close();
    stream = null;
    // Double the apostrophes in these texts
    for (int i = 0; i < 28; i++) {
      String text = strings[72 + i];
      for (int ci = 0; ci < text.length(); ci++) {
        if (text.charAt(ci) == '\'' && ((ci > 0 && text.charAt(ci - 1) == ' ') || ci < text.length() - 1 && (text.charAt(ci + 1) == ' ' || text.charAt(ci + 1) == '!' || text.charAt(ci + 1) == ',' || text.charAt(ci + 1) == '.') || ci == text.length() - 1 || (ci == 0 && text.charAt(ci + 1) != '\'')
          )) {
          String before = text.substring(0, ci);
          String after = text.substring(ci + 1, text.length());
          text = before + "''" + after;
          ci++;
        }
      }
      strings[72 + i] = text;
    }
  }

  /**
   * Skips past the block whose size the first offset entry gives, then reads a table of four-byte
   * entries that act as cumulative end positions. Each section starts with 12 bytes that are
   * skipped. For example, with entries [300, 700], level 1 skips 300 bytes and then 12 more, and
   * reads 700 - 12 - 300 = 388 bytes into mapData2.
   */
  private static void loadTables(int level) throws Exception {
    DataInputStream stream = new DataInputStream(("/RF08/o").getClass().getResourceAsStream("/RF08/o"));
    byte[] offsets = new byte[stream.readUnsignedShort() * 4];
    stream.readFully(offsets);
    stream.skipBytes(readInt(offsets, 0));
    byte[] levelTable = new byte[stream.readUnsignedShort() * 4];
    stream.readFully(levelTable);
    int skip;
    if (level > 0) {
      skip = readInt(levelTable, (level - 1) * 4);
      stream.skipBytes(skip);
    } else skip = 0;
    stream.skip(12L);
    mapData2 = new byte[readInt(levelTable, level * 4) - 12 - skip];
    stream.readFully(mapData2);
    anchorX = 2639;
    anchorY = 1087;
    stream.close();
    stream = null;
  }

  /**
   * Creates the 25-slot sheet array on first use; slot i loads strings[493 + i] unless it is one
   * of the sheets processState loads per round, in which case it is left empty.
   */
  private static void initSprite(int index) {
    if (SpriteSheet.sheets == null) SpriteSheet.sheets = new SpriteSheet[25];
    SpriteSheet.sheets[index] = new SpriteSheet();
    SpriteSheet.sheets[index].kind = index;
    if (493 + index == 496 || 493 + index == 494 || 493 + index == 513 || 493 + index == 514 || 493 + index == 503 || 493 + index == 508 || 493 + index == 511) return;
    SpriteSheet.sheets[index].load(strings[493 + index]);
    // Slots 22 to 24 fill charWidths and charOffsets 0 to 2: a sheet height of 12 gives a width of
    // 16 and an offset of 4.
    if (index >= 22) {
      charWidths[index - 25 + 3] = (byte) (SpriteSheet.sheets[index].heights[0] * 4 / 3);
      charOffsets[index - 25 + 3] = (byte) (charWidths[index - 25 + 3] - SpriteSheet.sheets[index].heights[0]);
    }
  }

  /**
   * lineHeight depends on charWidths[2], so initSprite(24) must run first; a value of 16 gives 54.
   * Actor kinds whose sheets load per round are skipped here and set up in step 13 instead.
   */
  private static void finishSprites() {
    lineHeight = charWidths[2] * 3 + 6;
    for (int i = 0; i < Actor.actorCount; i++) {
      Actor.actorsById[i].sprite = SpriteSheet.sheets[Actor.actorsById[i].kind];
      if (Actor.actorsById[i].kind != 3 && Actor.actorsById[i].kind != 1 && Actor.actorsById[i].kind != 20 && Actor.actorsById[i].kind != 21 && Actor.actorsById[i].kind != 10 && Actor.actorsById[i].kind != 15 && Actor.actorsById[i].kind != 17 && Actor.actorsById[i].kind != 18) Actor.actorsById[i].setFrameRange(Actor.actorsById[i].frameIndex, true);
    }
  }

  /**
   * data begins with a 16-bit count N and N 16-bit offsets. Chunk 0 starts right after this index,
   * and chunk k adds entry k - 1 to that base; with N = 8, chunk 3 starts at 18 plus the short at
   * byte 6. The counts are signed bytes, so a byte above 127 reads as negative, and chunks above 8
   * are ignored.
   */
  static void loadTableChunk(byte[] data, int chunk) {
    int offset = 2 + readShort(data, 0) * 2;
    if (chunk != 0) offset += readShort(data, 2 + (chunk - 1) * 2);
    if (chunk == 0) {
      byte count = data[offset++];
      animTable = new byte[count][][];
      for (int i = 0; i < count; i++) {
        byte inner = data[offset++];
        animTable[i] = new byte[inner][];
        for (int j = 0; j < inner; j++) {
          animTable[i][j] = new byte[8];
          System.arraycopy(data, offset, animTable[i][j], 0, 8);
          offset += 8;
        }
      }
    } else if (chunk == 1) {
      byte count = data[offset++];
      mapData = new short[count][];
      for (int i = 0; i < count; i++) {
        short len = readShort(data, offset);
        offset += 2;
        mapData[i] = new short[len];
        for (int j = 0; j < len; j++) {
          mapData[i][j] = readShort(data, offset);
          offset += 2;
        }
      }
    } else if (chunk >= 2 && chunk <= 7) {
      byte count = data[offset++];
      byte[] part = new byte[count];
      System.arraycopy(data, offset, part, 0, count);
      if (chunk == 2) indexTable = part;
      else if (chunk == 3) altIndexTable = part;
      else if (chunk == 4) timeTable = part;
      else if (chunk == 5) auxTableB = part;
      else if (chunk == 6) dataBuffer = part;
      else if (chunk == 7) dataX = part;
    } else if (chunk == 8) {
      byte count = data[offset++];
      shiftTable = new short[count];
      for (int i = 0; i < count; i++) {
        shiftTable[i] = readShort(data, offset);
        offset += 2;
      }
    }
  }

  /**
   * Low byte first: 0x34 then 0x12 gives 0x1234.
   */
  static int readShortLE(DataInputStream stream) throws Exception {
    return (stream.readByte() & 0xff) | (stream.readByte()& 0xff) << 8;
  }

  /**
   * The top byte lands in the sign bit, so colors with alpha 0x80 or more come back negative; the
   * alpha test in decodeImage masks it out.
   */
  static int readIntLE(DataInputStream stream) throws Exception {
    return (stream.readByte() & 0xff) | (stream.readByte()& 0xff) << 8 | (stream.readByte()& 0xff) << 16 | (stream.readByte()& 0xff) << 24;
  }

  /**
   * Wraps values from -size up; value -1 with size 4 gives 3, and 4 gives 0.
   */
  private static int wrapIndex(int value, int size) {
    return (value + size) % size;
  }

  /**
   * keyA wins when both keys are held, and the position moves by one and wraps within count.
   * animate only ever sets animatingFlag and never clears it.
   */
  private static int stepToward(int keyA, int keyB, int pos, int count, boolean animate) {
    if (isKeyPressed(keyA) || isKeyPressed(keyB)) {
      int next;
      if (isKeyPressed(keyA)) {
        pos = pos - 1;
        next = pos;
      } else {
        pos = pos + 1;
        next = pos;
      }
      pos = wrapIndex(next, count);
      animatingFlag = animate ? true : animatingFlag;
    }
    return pos;
  }

  /**
   * The outline and panel are skipped for levelId 113. Text is clipped to the panel interior and
   * moves up 2 pixels per call. When its bottom, scrollY + lineCount * 12, passes above 77, it
   * restarts at 247; for example, five lines restart once scrollY drops below 17.
   */
  private static void drawMessage(String text, int unused) {
    screenGraphics.setClip(0, 0, 240, 320);
    if (levelId != 113) {
      drawRoundedOutline(6, 77, 226, 160, 4, 7104883);
      drawRoundedFill(6, 77, 226, 160, 4, 13816534, true);
    }
    screenGraphics.setClip(6, 93, 226, 138);
    screenGraphics.setColor(16777215);
    int lineCount = drawWrappedText(text, levelId != 121 ? 120 : 24, scrollY, 12, 1, levelId != 121 ? 2 : 1, 0, -1, false, true);
    scrollY = scrollY - 2;
    if (scrollY + lineCount * 12 < 77) scrollY = 247;
  }
  public static boolean canLeaveFlagUnused;
   private static Graphics g;
   public static int subState;
   public static byte[] entry;
   public static int index;

   private static void drawPanel() {
      int firstRow = 0;
      int y = 76;
      // The full list and the right-hand box are drawn only while animatingFlag is set; otherwise
      // only the sprite, the overlays and small background patches are redrawn below.
      if(animatingFlag) {
         drawRoundedFill(6, 35, 124, 14, 4, 13816534, false);
         if(hudImage != null) {
            drawIcon(screenGraphics, boardType == 0?blankSlots[0]:(int)itemIds[blankSlots[0]], 9, 37);
         } else {
            drawPortrait(0, 9, 37);
         }

         drawText(screenGraphics, sideNames[0], 34, 39, 1, 1, 5);
         drawRoundedOutline(2, 71, 132, 197, 4, 7104883);
         screenGraphics.setColor(15132394);
         screenGraphics.fillRect(6, y - 2, 129, 196);
         int percentWidth = measureText("99%", 2);

         // Eleven rows starting at menuChoice are drawn 18 px apart; rows above 10 are bench rows
         // and get a grey band.
         for(int row = menuChoice; row < menuChoice + 11; ++row) {
            screenGraphics.setClip(0, 0, 240, 320);
            if(row > 10) {
               screenGraphics.setColor(10855847);
               screenGraphics.setColor(10855847);
               screenGraphics.fillRect(6, y - 3, 129, 17);
            } else if(GameState.active2.units[row].state == 1) {
               screenGraphics.setColor(7566195);
               screenGraphics.fillRect(6, y - 3, 129, 17);
            }

            if(levelId == 51) {
               int fillColor = 0;
               int shadeColor = 0;
               int lightColor = 0;
               // On level 51 the compared row gets a red band and the selected row an orange one.
               // The selected-row band shows only while not idle or while paused2 is set, and
               // comparison wins when both match.
               if(row == compareIndex) {
                  lightColor = 16731754;
                  shadeColor = 7667731;
                  fillColor = 14745636;
               } else if(row == comboStreak && (!idle || paused2)) {
                  lightColor = 16687203;
                  shadeColor = 9714690;
                  fillColor = 16739340;
               }

               if(fillColor != 0) {
                  screenGraphics.setColor(lightColor);
                  screenGraphics.drawLine(6, y - 3, 134, y - 3);
                  screenGraphics.setColor(shadeColor);
                  screenGraphics.drawLine(6, y - 3 + 18 - 2, 134, y - 3 + 18 - 2);
                  screenGraphics.setColor(fillColor);
                  screenGraphics.fillRect(6, y - 2, 129, 15);
               }
            }

            // The row's graphicsData entry, reduced modulo 42, picks the slot whose label and
            // record byte 4 are shown. Entry 53 therefore still shows slot 11.
            int slot = graphicsData[row] % 42;
            String rankLabel = "";
            if(row >= 11) {
               // Bench rows take their rank label from the low bits of record byte 7: all three
               // clear gives strings[225]; otherwise for bit 1 to 3 the mask 1 << (bit - 1) is
               // tested, so a byte 7 of 4 gives strings[228].
               for(int bit = 0; bit < 4; ++bit) {
                  if((cellData[0 + row * 14 + 7] & 7) == 0 && bit == 0) {
                     rankLabel = strings[225];
                     break;
                  }

                  if((cellData[0 + row * 14 + 7] & 1 << bit - 1) != 0) {
                     rankLabel = strings[225 + bit];
                     break;
                  }
               }
            } else {
               rankLabel = strings[225 + GameState.boards[0].units[row].rank];
            }

            int textColor = 5;
            if(row == compareIndex) {
               textColor = 2;
            } else if(row == comboStreak && (!idle || paused2)) {
               textColor = 1;
            } else if(row > 10) {
               textColor = 6;
            } else if(GameState.active2.units[row].state == 1) {
               textColor = 0;
            }

            drawText(screenGraphics, rankLabel, 7, y + 1, 2, 1, textColor);
            drawText(screenGraphics, labels[0][slot], 27, y + 1, 2, 1, textColor);
            textBuffer.delete(0, textBuffer.length());
            if(row < 11) {
               // A field row shows 99 minus half its fatigue clamped to 0..99: fatigue 40 gives
               // 79%, fatigue 99 gives 50%. A row whose entry points at a bench slot shows 99%.
               int percent = 99 - (graphicsData[row] > 10?0:clamp(GameState.active2.units[row].aimTotal, 0, 99) >> 1);
               if(percent < 10) {
                  textBuffer.append('0');
               }

               textBuffer.append(percent);
               textBuffer.append("%");
            } else if(paused2) {
               textBuffer.append("--%");
            } else {
               textBuffer.append("99%");
            }

            drawText(screenGraphics, textBuffer.toString(), 133, y + 1, 2, 4, textColor);
            // The status icon sits 12 px wide just left of the percentage column. y is lowered by
            // one for this cell and restored before the row divider is drawn.
            int iconX = 136 - percentWidth - 6 - 12;
            y--;
            // The 12x12 clip shows one cell of the vertical strip backImage, and shifting the
            // image up 12 px per step chooses the cell. Burst 1 uses cell 4 and burst above 1 uses
            // cell 5; otherwise record byte 4 values 0 to 2 pick cells 0 to 2 and any other value
            // picks cell 3.
            screenGraphics.setClip(iconX, y, 12, 12);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(iconX, y, 12, 12);
            byte iconType = cellData[0 + slot * 14 + 4];
            if(row < 11 && graphicsData[row] < 11 && GameState.active2.units[row].burst > 0) {
               int iconRow = GameState.active2.units[row].burst > 1?5:4;
               screenGraphics.drawImage(backImage, iconX, y - 12 * iconRow, 4 | 16);
            } else if(iconType == 0) {
               screenGraphics.drawImage(backImage, iconX, y, 4 | 16);
            } else if(iconType == 1) {
               screenGraphics.drawImage(backImage, iconX, y - 12, 4 | 16);
            } else if(iconType == 2) {
               screenGraphics.drawImage(backImage, iconX, y - 24, 4 | 16);
            } else {
               screenGraphics.drawImage(backImage, iconX, y - 36, 4 | 16);
            }

            y++;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(6, y + 18 - 4, 134, y + 18 - 4);
            y += 18;
         }

         screenGraphics.setColor(16777215);
         screenGraphics.setClip(0, 0, 240, 320);
         int nameColumnX = 25;
         screenGraphics.drawLine(nameColumnX, 74, nameColumnX, 269);
         int iconColumnX = 136 - percentWidth - 7 - 12;
         screenGraphics.drawLine(iconColumnX, 74, iconColumnX, 269);
         int percentColumnX = 136 - percentWidth - 6;
         screenGraphics.drawLine(percentColumnX, 74, percentColumnX, 269);
         screenGraphics.setClip(0, 0, 240, 320);
         drawRoundedOutline(143, 71, 91, 197, 4, 7104883);
         drawRoundedFill(147, 75, 83, backgroundImage3.getHeight(), 4, 15394538, false);
         // The image is scaled by 320/256 wide and 281/256 high, centred on x 192 and
         // bottom-aligned with the drawn image. A 64 px wide image gives 80 px and left edge (384
         // - 80) / 2 = 152.
         int scaledWidth = backgroundImage3.getWidth() * 320 >> 8;
         int scaledHeight = backgroundImage3.getHeight() * 281 >> 8;
         setCourtBounds((384 - scaledWidth) / 2, 77 - scaledHeight + backgroundImage3.getHeight(), scaledWidth, scaledHeight);
         screenGraphics.drawImage(backgroundImage3, 192, 77, 16 | 1);
      }

      for(int unitIndex = 0; unitIndex < 11; ++unitIndex) {
         byte flags = cellData[0 + unitIndex * 14 + 7];
         Unit unit = GameState.boards[0].units[unitIndex];
         int rank = unit.rank;
         // Since + binds before <<, the x argument is -((-16 + (healBonus + 16) / 2) << 5).
         // healBonus 16 gives 0 and healBonus 0 gives 256. Pointers are drawn only for units whose
         // active2 state is 0.
         projectCourtPoint(0, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
         if(GameState.active2.units[unitIndex].state == 0) {
            drawUnitPointer(projectedX - 3, projectedY - 3, rank, unitIndex == comboStreak && !idle);
         }
      }

      String traits = "";
      int selectedSlot = graphicsData[comboStreak] % 42;
      if(!animatingFlag) {
         screenGraphics.setClip(172, 19, 32, 40);
         drawBackground();
      }

      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(13816534);
      screenGraphics.fillArc(172, 51, 32, 16, 0, 360);
      Actor.playerVehicle.loops = true;
      Actor.playerVehicle.advanceFrame();
      // animFrame is mapped to a pose 0..7 in 50-frame steps; poses above 4 are mirrored as 8 -
      // pose with the sprite flipped, so frames 79 to 83 swing back and forth. animFrame 150 gives
      // (350 / 50) = 7, drawn as pose 1 flipped.
      int pose = (animFrame + 200) % 400 / 50;
      if(pose > 4) {
         pose = 8 - pose;
         Actor.playerVehicle.mirrorX = true;
      } else {
         Actor.playerVehicle.mirrorX = false;
      }

      Actor.playerVehicle.setFrameRange(79 + pose, false);
      byte palette;
      // Palette 0 while idle; 2 when the selected record's byte 7 has no low rank bits; otherwise
      // record byte 9.
      if(idle) {
         palette = 0;
      } else if((cellData[0 + selectedSlot * 14 + 7] & 7) == 0) {
         palette = 2;
      } else {
         palette = cellData[selectedSlot * 14 + 9];
      }

      Actor.playerVehicle.sprite.draw(screenGraphics, 188, 59, Actor.playerVehicle.mirrorX, Actor.playerVehicle.mirrorY, Actor.playerVehicle.frameImage, palette);

      // Each set bit of record byte 6 adds strings[230 + bit] followed by strings[457], joined by
      // "  | ", and trim drops only the leading spaces.
      for(int bit = 0; bit < 8; ++bit) {
         if((cellData[selectedSlot * 14 + 6] & 1 << bit) != 0) {
            traits = traits + "  | " + strings[230 + bit] + strings[457];
         }
      }

      int selectedOffset = 0 + selectedSlot * 14;
      // debugMode switches the right box from the wheel, rank and specialty view to the numeric
      // stat table of drawComparison.
      if(!debugMode) {
         if(!traits.equals("")) {
            drawCenteredText(traits.trim(), 148, 249, 83, 18);
         }

         if(animatingFlag) {
            drawRoundedFill(147, 208, 83, 56, 4, 15394538, false);
            drawStatFrame(difficulty, 193, 173, 22, comboStreak == 0 || comboStreak == 11);
            drawStatChart(193, 173, 2, cellData, selectedOffset, 1, 16777215);
            // The second shape is drawn in the comparison colour over the selected one; the
            // blended shape is added only when a different row is compared.
            if(compareIndex != -1) {
               int compareOffset = 0 + graphicsData[compareIndex] % 42 * 14;
               int sameUnit = comboStreak == compareIndex?1:0;
               drawStatChart(193, 173, 2, cellData, compareOffset, 2, 16777215, 49139);
               if(sameUnit == 0) {
                  drawCombinedStatChart(193, 173, 2, cellData, cellData, compareOffset, selectedOffset);
               }
            }

            int textY = 212;
            String rankText = "";

            for(int bit = 0; bit < 4; ++bit) {
               if((cellData[0 + selectedSlot * 14 + 7] & 7) == 0 && bit == 0) {
                  rankText = rankText + strings[225];
               } else if((cellData[0 + selectedSlot * 14 + 7] & 1 << bit - 1) != 0) {
                  if(rankText != strings[466]) {
                     rankText = rankText + ' ';
                  }

                  rankText = rankText + strings[225 + bit];
               }
            }

            drawText(screenGraphics, rankText, 188, textY, 2, 2, 5);
            byte specialty = cellData[0 + selectedSlot * 14 + 12];
            textY += 12;
            drawText(screenGraphics, strings[124], 188, textY, 2, 2, 4);
            // Record byte 12 is a 1-based specialty; 0 shows no specialty line, and n shows
            // strings[124 + n].
            if(specialty != 0) {
               textY += 12;
               drawText(screenGraphics, strings[125 + specialty - 1], 188, textY, 2, 2, 7);
            }
         } else {
            screenGraphics.setClip(222, 168, 8, 11);
            drawBackground();
            screenGraphics.setClip(0, 0, 240, 320);
         }

         // The small animated icon cycles through frame group 34 by animFrame modulo its frame
         // count.
         int frameCount = Actor.pumpD.sprite.getGroup(34);
         Actor.pumpD.sprite.drawAt(screenGraphics, 34, animFrame % frameCount, 222, 168, 0, 0);
      } else if(animatingFlag) {
         drawComparison(cellData, selectedOffset, comboStreak == 0 || comboStreak == 11);
      }

      if(!animatingFlag) {
         screenGraphics.setClip(68, 58, 11, 10);
         drawBackground();
         screenGraphics.setClip(68, 276, 11, 10);
         drawBackground();
      }

      drawHoverItem(68, 172, 112, 0);
   }

   /**
    * Draws six stat rows from a 14-byte record at offset, using altIndexTable to find each stat.
    * isLeader swaps in different labels for the first and third rows. The left column shows the
    * compared row's value, or the selected record's own value when compareIndex is -1, because
    * compareOffset then stays equal to offset.
    */
   public static void drawComparison(byte[] stats, int offset, boolean isLeader) {
      drawRoundedFill(147, 142, 83, 120, 4, 15394538, false);
      byte[] offsets = altIndexTable;
      int font = 2;
      int[] labelIds = new int[]{175 + (isLeader?2:0), 176, 174 + (isLeader?0:4), 173, 180, 179};
      int compareOffset = offset;
      int highlightColor = 16739340;
      if(compareIndex != -1) {
         compareOffset = 0 + graphicsData[compareIndex] % 42 * 14;
      }

      for(int stat = 0; stat < 6; ++stat) {
         drawText(screenGraphics, strings[labelIds[stat]], 191, 144 + stat * 20, font, 2, 4);
         if(compareIndex != -1) {
            int ownColor = 4;
            int otherColor = 4;
            // Colour 7 goes to the side whose stored value is smaller, which is the larger
            // percentage, since percentValues is read in reverse.
            if(stats[offsets[stat] + offset] < stats[offsets[stat] + compareOffset]) {
               ownColor = 7;
            } else if(stats[offsets[stat] + offset] > stats[offsets[stat] + compareOffset]) {
               otherColor = 7;
            }

            drawText(screenGraphics, "" + percentValues[7 - stats[offsets[stat] + compareOffset]], 148, 156 + stat * 20 - 2, font, 1, otherColor);
            drawText(screenGraphics, "" + percentValues[7 - stats[offsets[stat] + offset]], 234, 156 + stat * 20 - 2, font, 4, ownColor);
            // Both shares are shifted by 3 so the split never reaches either end. Values 0 and 2
            // split the bar 3 : 5.
            drawSplitBar(171, 156 + stat * 20, 3 + stats[offsets[stat] + offset], 3 + stats[offsets[stat] + compareOffset]);
         } else {
            drawText(screenGraphics, "" + percentValues[7 - stats[offsets[stat] + compareOffset]], 148, 156 + stat * 20 - 2, font, 1, 4);
            // Without a comparison the bar fills 10 - v of its ten segments, so a stored 0 fills
            // it completely.
            drawBar(171, 156 + stat * 20, 1, 10 - stats[offsets[stat] + offset]);
         }
      }

   }

   /**
    * Draws ten 4 px segments, filling the first filled segments with a colour ramp, then black
    * dividers and a frame. The clip is reset to the full 240x320 screen afterwards.
    */
   private static void drawBar(int x, int y, int style, int filled) {
      // Style 0 starts blue and adds 6144 to the colour per segment; any other style starts yellow
      // and subtracts 6144, so segment 9 is 16776960 - 55296.
      int baseColor = style == 0?255:16776960;
      int colorStep = style == 0?6144:-6144;
      screenGraphics.setClip(x - 1, y - 1, 43, 6);

      for(int segment = 0; segment < 10; ++segment) {
         if(segment < filled) {
            screenGraphics.setColor(baseColor + segment * colorStep);
            screenGraphics.fillRect(x + segment * 4, y, 4, 4);
         }

         screenGraphics.setColor(0);
         screenGraphics.drawLine(x + segment * 4, y, x + segment * 4, y + 4 - 1);
      }

      screenGraphics.setColor(0);
      screenGraphics.drawLine(x + 41 - 1, y - 1, x + 41 - 1, y + 4);
      screenGraphics.drawRect(x, y - 1, 40, 5);
      screenGraphics.setClip(0, 0, 240, 320);
   }

   private static void drawSplitBar(int x, int y, int left, int right) {
      int start = 0;
      // The red part gets left's share of 41 px and the green part the rest: left 3 and right 5
      // give 123 / 8 = 15 px red.
      int split = left * 41 / (left + right);
      screenGraphics.setClip(x - 1, y - 1, 43, 6);
      screenGraphics.setColor(16711680);
      screenGraphics.fillRect(x, y, split, 4);
      screenGraphics.setColor(65280);
      screenGraphics.fillRect(x + split, y, 41 - split, 4);
      screenGraphics.setColor(0);
      screenGraphics.drawLine(x + split, y - 1, x + split, y + 4);
      screenGraphics.drawRect(x, y - 1, 40, 5);
      screenGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * Swaps slot from with slot to on one side; nothing happens unless from is a field row. Two
    * field rows are swapped through GameState.swapUnits. A field-to-bench swap exchanges the
    * 14-byte records at side * 294 + slot * 14, the labels and, outside screenState 2 or while
    * paused2, the positions of from and to in the side's 21-entry entry table.
    */
   static void swapItems(int side, int from, int to) {
      int fromOffset = side * 294 + from * 14;
      int toOffset = side * 294 + to * 14;
      if(from < 11) {
         Unit unit = GameState.boards[side].units[from];
         if(to < 11) {
            GameState.swapUnits(unit, GameState.boards[side].units[to]);
         } else {
            for(int k = 0; k < 14; ++k) {
               byte tmp = cellData[fromOffset + k];
               cellData[fromOffset + k] = cellData[toOffset + k];
               cellData[toOffset + k] = tmp;
            }

            String label = labels[side][from];
            labels[side][from] = labels[side][to];
            labels[side][to] = label;
            byte fromEntry = -1;
            byte toEntry = -1;
            if(screenState != 2 || paused2) {
               for(byte k = 0; k < 21; ++k) {
                  if(entry[side * 21 + k] == from) {
                     fromEntry = k;
                  }

                  if(entry[side * 21 + k] == to) {
                     toEntry = k;
                  }
               }

               byte tmp = entry[side * 21 + fromEntry];
               entry[side * 21 + fromEntry] = entry[side * 21 + toEntry];
               entry[side * 21 + toEntry] = tmp;
            }

            // The unit now holds a different record, so its burst is cleared and its aim reset
            // from index before the common aim update below.
            unit.burst = 0;
            unit.initAim(index);
         }

         unit.lastAim = index - 1;
         unit.setTargetAim(index);
      }

   }

   /**
    * Checks a move between two rows of one side and either performs it or records it as pending in
    * graphicsData; at least one row must be a field row. Bench moves are refused when no
    * substitutions remain, when the bench entry is already used or when the field unit's state is
    * not 0.
    */
   static void placeItem(int side, int from, int to) {
      if(from != to && (from < 11 || to < 11)) {
         if(from > to) {
            int tmp = from;
            from = to;
            to = tmp;
         }

         int base = 21 * side;
         int limit = 42;
         if(to >= 11 && (channelMap[side] == 0 || graphicsData[base + to] >= limit || GameState.boards[side].units[from].state != 0)) {
            return;
         }

         // Rejects any pair touching row 0 or row 11 except the pair 0 and 11 itself. For 0 and 5
         // the product is 0 but 11 * 16 = 176 leaves 55 mod 121, so it is refused; for 0 and 11,
         // 11 * 22 = 242 is divisible by 121.
         if(from * to % 11 == 0 && (from + 11) * (to + 11) % 121 != 0) {
            return;
         }

         // Side 0 outside paused2 swaps at once; otherwise the move is only recorded in
         // graphicsData until resetSlots.
         if(side != 1 && !paused2) {
            swapItems(side, from, to);
         } else {
            if(side == 1 || to >= 11) {
               byte occupied = 0;

               // Counts bench entries already holding a field unit or marked used, stopping at 3;
               // once more than two are taken, a field unit may not be moved onto a free bench
               // row.
               for(int k = 0; k < 10; ++k) {
                  if(graphicsData[base + 11 + k] < 11 || graphicsData[base + 11 + k] >= limit) {
                     ++occupied;
                  }

                  if(occupied > 2) {
                     break;
                  }
               }

               if(occupied > 2 && graphicsData[base + from] < 11 && graphicsData[base + to] > 10) {
                  return;
               }

               // A field row that already points at a bench slot is first restored, undoing its
               // earlier pending exchange, unless the new target is that same slot.
               byte fromSlot = graphicsData[base + from];
               if(fromSlot > 10 && fromSlot != to) {
                  graphicsData[base + from] = graphicsData[base + fromSlot];
                  graphicsData[base + fromSlot] = fromSlot;
               }

               if(fromSlot != to && graphicsData[base + to] < 11) {
                  swapItems(side, graphicsData[base + from], graphicsData[base + to]);
               } else {
                  byte tmp = graphicsData[base + from];
                  graphicsData[base + from] = graphicsData[base + to];
                  graphicsData[base + to] = tmp;
               }

               lastSelected = side;
               return;
            }

            // Reached only for side 0 while paused2, with both rows on the field. The units are
            // swapped at once, then any pending bench mapping on either row is redirected so that
            // the bench entry points at the unit's new row.
            byte fromSlot = graphicsData[from];
            byte toSlot = graphicsData[to];
            swapItems(0, from, to);
            if(fromSlot >= 11) {
               graphicsData[fromSlot] = (byte)to;
               graphicsData[to] = fromSlot;
               graphicsData[from] = toSlot >= 11?toSlot:(byte)from;
            }

            if(toSlot >= 11) {
               graphicsData[toSlot] = (byte)from;
               graphicsData[from] = toSlot;
               graphicsData[to] = fromSlot >= 11?fromSlot:(byte)to;
            }

            GameState.active2.units[from].bounceOffWalls();
            GameState.active2.units[to].bounceOffWalls();
         }
      }
   }

   /**
    * Commits pending exchanges for one side. Each bench entry holding a field unit stores that
    * unit in keyBuffer and in the upper half of the side's six formationData entries, lowers
    * channelMap and is marked used as 42 + its row. Other unused bench entries return to their own
    * index.
    */
   public static void resetSlots(int side) {
      int remaining = channelMap[side];
      int base = 21 * side;
      int limit = 42;

      for(int k = 0; k < 10; ++k) {
         if(graphicsData[base + 11 + k] < 11) {
            // With channelMap 3 on side 0, the first committed unit goes to keyBuffer[0] and
            // formationData[3], the next to keyBuffer[1] and formationData[4].
            keyBuffer[3 * side + 3 - channelMap[side]] = graphicsData[base + 11 + k];
            formationData[6 * side + 6 - channelMap[side]] = graphicsData[base + 11 + k];
            channelMap[side]--;
            graphicsData[base + 11 + k] = (byte)(limit + 11 + k);
         } else if(graphicsData[base + 11 + k] < limit) {
            graphicsData[base + 11 + k] = (byte)(11 + k);
         }
      }

      // Field rows that pointed at bench slots record those slots in formationData entries 0 to 2
      // of the side, counted from the channelMap value before the bench loop. Every field row then
      // points at itself again.
      for(int k = 0; k < 11; ++k) {
         if(graphicsData[base + k] > 10) {
            formationData[6 * side + 3 - remaining] = graphicsData[base + k];
            remaining--;
         }

         graphicsData[base + k] = (byte)k;
      }

   }
    private static boolean compact = false;
    private static boolean optionFlag;
    private static boolean menuFlag;
    private static boolean repaintPending = false;
    private static boolean fullRepaint = false;

    /**
     * Draws a list that scrolls upward one pixel per call. Each row is a pair of entries with
     * icon, frame and label, and a score or separator sits between them.
     */
    private static void drawListScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
        drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
        // For boardType 1 the title is strings[210], or in compact mode a string picked by
        // countdown and offset by 3 or 4. Any other boardType uses strings[29].
        String title = boardType == 1
                ? (compact
                ? strings[211 + countdown - (levelId == 115 ? (gameMode != 3 || !flagB ? 4 : 3) : 3)]
                : strings[210])
                : strings[29];
        drawLabeledIcon(17, 64, title, 1, 1, 2, false);
        rowCount = 0;

        // Counts the filled rows. It stops at half of slotCount or at the first row whose first
        // slot is -1, so slotCount 8 gives at most 4 rows.
        while (rowCount < slotCount >> 1 && candidates[rowCount * 4] != -1) {
            ++rowCount;
        }

        rowY = scrollY;

        for (int row = 0; row < rowCount; ++row) {
            // In non-compact boardType 1, every second row starts a group with a header lettered
            // from 'A'. Row 0 gives 'A' and row 2 gives 'B' (65 + row / 2), and the header adds 36
            // pixels.
            if (row % 2 == 0 && !compact && boardType == 1) {
                rowY += 32;
                if (rowY > 80 + charWidths[2] && rowY < 199 - charWidths[2]) {
                    drawText(screenGraphics, strings[209] + " " + (char) (65 + (row >> 1)), 34, rowY + 3, 2, 1, 5);
                }

                rowY += 4;
            }

            rowY += 23;
            // Rows are laid out even when hidden, so rowY stays correct, but a row is drawn only
            // when its y lies strictly between 92 and 199, inside the inner panel.
            if (rowY > 92 && rowY < 199) {
                boolean switched = false;
                // In gameMode 3, switched swaps which stored entry goes on the left (x 34) and
                // which on the right (x 185), depending on levelId, flagB and countdown.
                if (gameMode == 3) {
                    if (levelId == 115) {
                        switched = !(flagB && countdown >= 3 || countdown == 1 && !flagB || countdown == 2 || countdown == 7);
                    } else {
                        switched = flagB && countdown < 6;
                    }
                }

                if (candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                    drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                    drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                }

                drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 1 : 0)]]], 60, rowY + 3, 2, 1, 5);
                if (candidates[row * 4 + (switched ? 0 : 1)] != blankSlots[0] || animFrame % 10 < 5) {
                    drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 0 : 1)]], 185, rowY);
                    drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 0 : 1)]], 185, rowY);
                }

                drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 0 : 1)]]], 180, rowY + 3, 2, 4, 5);
                // For levelId 115 the two numbers at offsets 2 and 3 are drawn either side of
                // strings[462], and their order follows switched. Other levels show strings[463].
                if (levelId == 115) {
                    drawText(screenGraphics,
                            candidates[row * 4 + 2 + (switched ? 1 : 0)] + strings[462] + candidates[row * 4 + 3 - (switched ? 1 : 0)],
                            121, rowY + 3, 2, 2, 5);
                } else {
                    drawText(screenGraphics, strings[463], 120, rowY + 3, 2, 2, 5);
                }
            }
        }

        // The list moves up one pixel per call. Once its bottom passes above y 56 it restarts at
        // 191. With 4 rows in non-compact boardType 1 the height term is 4*3*26/2 = 156, so the
        // restart happens once scrollY < -100.
        --scrollY;
        if (scrollY + rowCount * (compact || boardType != 1 ? 2 : 3) * 26 / 2 < 56) {
            scrollY = 191;
        }
    }

    /**
     * Works like drawListScreen, but the number of rows and the group size depend on countdown.
     * Every fourth row can also collapse into a single entry.
     */
    private static void drawGridScreen() {
        // Keeps the item id of the one valid entry from a pair whose other side maps to -1, until
        // a fourth row draws it.
        short flippedPair = -1;
        screenGraphics.setClip(0, 0, 240, 320);
        drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
        drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
        if (boardType == 4) {
            if (!compact) {
                drawLabeledIcon(17, 64, strings[210], 1, 1, 2, false);
            } else {
                drawLabeledIcon(17, 64, strings[211 + countdown - 15 - (levelId == 115 ? (gameMode != 3 || !flagB ? 4 : 3) : 3)], 1, 1, 2, false);
            }
        }

        rowCount = 0;
        // When countdown is 14 or less, all 28 rows (all 112 slots) are used. From 15 to 18, 8
        // rows are used. Above 18, up to 4 rows are used, stopping at the first row whose first
        // slot is -1.
        if (countdown <= 14) {
            rowCount = 28;
        } else if (countdown <= 18) {
            rowCount = 8;
        } else {
            while (rowCount < 4) {
                if (candidates[rowCount * 4] == -1) {
                    break;
                }

                ++rowCount;
            }
        }

        rowY = scrollY;

        for (int row = 0; row < rowCount; ++row) {
            // Groups hold 4 rows while countdown is 14 or less and 2 rows above that. The header
            // letter is row / 4 or row / 2 added to 'A'.
            if (row % (countdown > 14 ? 2 : 4) == 0 && !compact && (boardType == 1 || boardType == 4)) {
                rowY += 32;
                if (rowY > 80 + charWidths[2] && rowY < 199 - charWidths[2]) {
                    drawText(screenGraphics, strings[209] + " " + (char) (65 + (row >> (countdown > 14 ? 1 : 2))), 34, rowY + 3, 2, 1, 4);
                }

                rowY += 4;
            }

            rowY += 23;
            if (rowY > 92 && rowY < 199) {
                boolean switched = false;
                if (itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]] == -1 || itemIds[candidates[row * 4 + (switched ? 1 : 0)]] == -1) {
                    flippedPair = itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]] == -1 ? itemIds[candidates[row * 4 + (switched ? 1 : 0)]] : itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]];
                }

                // On every fourth row (row % 4 == 3) with a remembered entry and countdown below
                // 15, one icon is drawn with strings[430] instead of the pair, and the remembered
                // id is then cleared.
                if (row % 4 == 3 && flippedPair != -1 && countdown < 15) {
                    if (candidates[row * 4 + (1 - (switched ? 1 : 0))] != blankSlots[0] && candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, flippedPair, 34, rowY);
                        drawFrame(screenGraphics, flippedPair, 34, rowY);
                    }

                    drawText(screenGraphics, strings[430], 60, rowY + 3, 2, 1, 4);
                    flippedPair = -1;
                } else {
                    if (candidates[row * 4 + (switched ? 1 : 0)] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                        drawFrame(screenGraphics, itemIds[candidates[row * 4 + (switched ? 1 : 0)]], 34, rowY);
                    }

                    drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (switched ? 1 : 0)]]], 60, rowY + 3, 2, 1, 4);
                    if (candidates[row * 4 + (1 - (switched ? 1 : 0))] != blankSlots[0] || animFrame % 10 < 5) {
                        drawIcon(screenGraphics, itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]], 185, rowY);
                        drawFrame(screenGraphics, itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]], 185, rowY);
                    }

                    drawText(screenGraphics, labels2[itemIds[candidates[row * 4 + (1 - (switched ? 1 : 0))]]], 180, rowY + 3, 2, 4, 4);
                    if (levelId == 115) {
                        drawText(screenGraphics,
                                candidates[row * 4 + 2 + (switched ? 1 : 0)] + strings[462] + candidates[row * 4 + 3 - (switched ? 1 : 0)],
                                121, rowY + 3, 2, 2, 4);
                    } else {
                        drawText(screenGraphics, strings[463], 120, rowY + 3, 2, 2, 4);
                    }
                }
            }
        }

        --scrollY;
        // The restart threshold is 300 for countdown 14 or less and 80 above that. With 28 rows in
        // non-compact boardType 4 the height term is 28*3*26/2 = 1092, so scrollY restarts at 161
        // once it drops below -792.
        if (scrollY + rowCount * (compact || boardType != 4 ? 2 : 3) * 26 / 2 < (countdown > 14 ? 80 : 300)) {
            scrollY = 161;
        }
    }

    /**
     * Builds statusText from the eventBuffer2 record picked by the combined score2 of both sides.
     * Scores of 2 and 1 pick record 2, which is bytes 12 to 17.
     */
    public static void updateStatusText() {
        int idx = GameState.active2.score2 + GameState.activeAi.score2 - 1;
        if (idx > 99) {
            idx = 99;
        }
        // The title screen calls this before any goal: there is no record to read yet.
        if (idx < 0) {
            return;
        }

        // When bytes 0 and 2 of the record differ, byte 2 picks the label source and strings[428]
        // is added. Otherwise byte 0 picks it. A value of 0 uses getItemLabel for side 0, and any
        // other value uses labels[1] indexed by byte 1.
        if (eventBuffer2[idx * 6] != eventBuffer2[idx * 6 + 2]) {
            if (eventBuffer2[idx * 6 + 2] == 0) {
                lastCommand = 0;
                statusText = getItemLabel(idx, lastCommand);
            } else {
                lastCommand = 1;
                statusText = labels[1][eventBuffer2[idx * 6 + 1]];
            }

            statusText = statusText + strings[428];
        } else if (eventBuffer2[idx * 6] == 0) {
            lastCommand = 0;
            statusText = getItemLabel(idx, lastCommand);
        } else {
            lastCommand = 1;
            statusText = labels[1][eventBuffer2[idx * 6 + 1]];
        }

        // Byte 3 of the record is appended, followed by an apostrophe.
        statusText = statusText + " " + eventBuffer2[idx * 6 + 3] + "'";
    }

    /**
     * Looks for the cellData record whose byte 8 equals byte 1 of event record idx. It returns
     * that record's label with a trailing space when side is the user's side, defaultLabel for the
     * other side, and "" when no record matches.
     */
    public static String getItemLabel(int idx, int side) {
        for (int i = 0; i < (boardType == 4 ? 21 : 21); ++i) {
            if (eventBuffer2[idx * 6 + 1] == cellData[0 + i * 14 + 8]) {
                if (side != GameState.active2.side) {
                    return defaultLabel;
                }

                return labels[side][i] + " ";
            }
        }

        return "";
    }

    /**
     * Draws highlight when kind is 1 and backImage3 otherwise, clipped to a clipWidth by
     * scrollOffset box at (x, y).
     */
    private static void drawHighlightAt(int x, int y, int kind) {
        screenGraphics.setClip(x, y, clipWidth, scrollOffset);
        if (kind == 1) {
            screenGraphics.drawImage(highlight, x, y, 0);
        } else {
            screenGraphics.drawImage(backImage3, x, y, 0);
        }
    }

    private static void drawBackdrop(boolean hideBackground, boolean drawTiledBackground) {
        screenGraphics.setClip(0, 0, 240, 320);
        // The scene behind the menus is redrawn only while paused2 is set and confirmExit is not.
        if (!hideBackground && paused2 && !confirmExit) {
            drawAroundCamera(viewX, viewY);
            drawScene();
        }

        if (drawTiledBackground && background != null) {
            screenGraphics.setClip(0, 0, 240, 320);

            // Tiles the background image down the screen every 2 pixels, which is 160 draws for
            // 320 rows.
            for (int y = 0; y < 320; y += 2) {
                screenGraphics.drawImage(background, 0, y, 0);
            }
        }

    }

    public static void drawTitleBar(String title, boolean showLeftCommand, boolean showRightCommand) {
        drawSprite(0, 0);
        drawGradient();
        title = title.trim();
        // If the title centred at x 146 would pass x 238, it is right-aligned at 238 instead of
        // left-aligned at 5. A 200-pixel title gives 146 + 100 = 246, so it is right-aligned.
        if (146 + measureText(title, 0) / 2 > 238) {
            drawText(screenGraphics, title, 238, 5, 0, 4, 0);
        } else {
            drawText(screenGraphics, title, 5, 5, 0, 1, 0);
        }

        // Some levelId and paused2 combinations shift the command frames by 3 to pick another set
        // of frames.
        int offset = levelId != 3 && (levelId != 124 || !paused2) ? 0 : 3;
        if (showLeftCommand) {
            menuActor.sprite.drawAt(screenGraphics, 8 + offset, 0, 0, 301, 0, 0);
            // The command graphics sit on the bottom edge: this label is bottom-anchored at y 319
            // with x 213, and the other label uses x 27.
            drawText(screenGraphics, strings[levelId == 114 ? 446 : 279], 213, 319, 1, 10, 3);
        }

        if (showRightCommand) {
            menuActor.sprite.drawAt(screenGraphics, 7 + offset, 0, 0, 301, 0, 0);
            drawText(screenGraphics, strings[levelId == 120 ? 21 : 278], 27, 319, 1, 10, 3);
        }

    }

    public static void drawSprite(int x, int y) {
        int frameSet = 0;
        // Frame range 1 is used for levelId 3, or for levels 124 and 121 while paused2 is set.
        // Every other case uses range 0.
        if (levelId == 3 || levelId == 124 && paused2 || levelId == 121 && paused2) {
            frameSet = 1;
        }

        menuActor.setFrameRange(frameSet, false);
        menuActor.sprite.draw(screenGraphics, x, y, false, false, menuActor.frameImage, 0);
    }

    /**
     * Draws a one-line strip from y 29 to 45 and scrolls alertText through it right to left, 3
     * pixels per call, with drawing clipped to the strip.
     */
    private static void drawMarquee() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 29, 240, 17);
        screenGraphics.setColor(screenState == 4 ? 4766212 : 1515606);
        screenGraphics.fillRect(0, 30, 240, 15);
        screenGraphics.setClip(0, 30, 240, 15);
        textWidth = drawText(screenGraphics, alertText, panelHeight, 37, 2, 17, 3);
        panelHeight -= 3;
        // Once the text's right end passes x 0 (x + width < 0), it restarts at x 240 and alertDone
        // is set. A 100-pixel text restarts once panelHeight is below -100.
        if (panelHeight + textWidth < 0) {
            panelHeight = 240;
            alertDone = true;
        }

        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawCenteredText(String text, int left, int top, int width, int height) {
        clipLeft = left + 1;
        clipRight = left + width - 2;
        // Picks the background frame by box width: 72 or less gives frame 12, 73 to 90 gives 13,
        // and over 90 gives 14.
        int frameIndex = 12;
        if (width > 72) {
            if (width > 90) {
                frameIndex = 14;
            } else {
                frameIndex = 13;
            }
        }

        menuActor.sprite.drawAt(screenGraphics, frameIndex, 0, left, top + 2, 0, 0);
        // centered is true only while this single drawText call runs.
        centered = true;
        textWidth = drawText(screenGraphics, text, panelHeight, top + height / 2, 2, 17, 4);
        centered = false;
        panelHeight -= 3;
        // The text restarts at clipRight once it has scrolled past left + 4.
        if (panelHeight + textWidth < left + 4) {
            panelHeight = clipRight;
            alertDone = true;
        }

    }

    private static void drawTextBox(String text, int left, int top, int width, int height, int fillColor) {
        screenGraphics.setClip(0, 0, 240, 320);
        clipLeft = left;
        clipRight = left + width - 2;
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(left, top, width, height);
        // Passes 3 as the last drawText argument when the fill matches the marquee colour used for
        // screenState 4, and 4 otherwise.
        int scrollDirection = fillColor == 4766212 ? 3 : 4;
        textWidth = drawText(screenGraphics, text, boxTextX, top + height / 2, 2, 17, scrollDirection);
        boxTextX -= 3;
        if (boxTextX + textWidth < left) {
            boxTextX = clipRight;
            alertDone = true;
        }

    }

    /**
     * Draws with '^' as the line separator and with the line height scaled by 4/3.
     */
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int mode, int anchor, int font, int maxLines) {
        return drawWrappedText(text, x, y, lineHeight, mode, anchor, font, maxLines, false, false);
    }

    // Draws text line by line ('^' or, if splitOnSpace, ' ' separates lines) and returns the number of lines.
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int mode, int anchor, int font, int maxLines,
            boolean splitOnSpace, boolean keepLineHeight) {
        // The widest line sets the left edge. Anchor bit 4 right-aligns and bit 2 centres. The
        // edge is then kept at 17 or more and the text is wrapped to end by x 223. Centring 250
        // pixels at x 120 gives -5, which is clamped to 17, so the text is wrapped to 206 pixels.
        int textWidth = measureText(text);
        int left = x;
        if ((anchor & 4) != 0) {
            left = x - textWidth;
        } else if ((anchor & 2) != 0) {
            left = x - (textWidth >> 1);
        }

        if (left < 17) {
            left = 17;
        }

        text = fitText(text, left, 223);
        if (!keepLineHeight) {
            // The default 4/3 scaling turns a line height of 12 into 16.
            lineHeight = lineHeight * 4 / 3;
        }

        if (text == null) {
            return 0;
        } else {
            int textLength = text.length();
            int lineStartIndex = 0;
            int lineCount = 0;
            int lineNumber = 0;

            while (lineStartIndex < textLength) {
                // Character 94 is '^' and 32 is a space. If neither is found, the rest of the text
                // is the last line.
                int lineEndIndex = text.indexOf(splitOnSpace ? 32 : 94, lineStartIndex);
                if (lineEndIndex == -1) {
                    lineEndIndex = textLength;
                }

                // Lines outside 0 < y < 320 are skipped but still counted, and they still move y
                // down.
                if (y > 0 && y < 320) {
                    String subString = text.substring(lineStartIndex, lineEndIndex);
                    // For these levels a line starting with '-' is drawn in a second colour with
                    // its dash removed. When levelId is not 121, the next dash line after the
                    // first one also gets an application property appended.
                    if (levelId == 119 || levelId == 121 || levelId == 113 || levelId == -1) {
                        if (lineNumber == 1 && levelId != 121 && subString != null && !subString.equals("") && subString.trim().charAt(0) == '-') {
                            subString = subString + " " + ((MIDlet) Launcher.midlet).getAppProperty(strings[492]);
                        }

                        screenGraphics.setColor(16777215);
                        if (subString.length() != 0 && subString.charAt(0) == '-') {
                            screenGraphics.setColor(16776960);
                            subString = subString.substring(1, subString.length());
                        }
                    }

                    if (levelId != 119 && levelId != 121 && levelId != 113 && levelId != -1) {
                        int style = 2;
                        if ((!leftKeyBound || !dialogConfirmed) && levelId == 113) {
                            style = 1;
                        }

                        if (maxLines == -1) {
                            drawText(screenGraphics, subString, x, y, style, anchor, font);
                        } else if (y >= textY && y <= textY + lineHeight * (maxLines - 1)) {
                            drawText(screenGraphics, subString, x, y, style, anchor, font);
                        }
                    } else if (y >= 89 && y <= 247 - charWidths[2] * 2) {
                        if (levelId == 119 || levelId == 113) {
                            drawText(screenGraphics, subString, x, y, 2, 2, 5);
                        } else if (levelId == -1) {
                            drawText(screenGraphics, subString, x, y, 2, 1, 5);
                        } else {
                            drawText(screenGraphics, subString, x, y, 2, 1, 5);
                        }
                    }
                }

                // Counts lines starting with '-', whether drawn or not. This makes lineNumber 1
                // while the lines after the first dash line are being handled.
                if (levelId == 119 || levelId == 121 || levelId == 113 || levelId == -1) {
                    String levelStr = text.substring(lineStartIndex, lineEndIndex);
                    if (levelStr != null && !levelStr.equals("") && levelStr.trim().charAt(0) == '-') {
                        ++lineNumber;
                    }
                }

                y += lineHeight;
                lineStartIndex = lineEndIndex + 1;
                ++lineCount;
            }

            return lineCount;
        }
    }

    private static void drawProgress() {
        // Nothing is drawn while animFrame2 is 0.
        if (animFrame2 == 0) {
            return;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        // On the first run the screen is cleared and a larger bar is drawn. Later runs draw a
        // panel with a caption and a smaller bar. headerDirty asks for one full clear, and then it
        // is reset.
        if (firstRun) {
            fillScreen(0);
            drawProgressBar(79, 240, 82, animFrame2 + 42, 72);
        } else {
            if (headerDirty) {
                fillScreen(29238);
                headerDirty = false;
            }

            drawRoundedOutline(19, 99, 202, 42, 4, 7104883);
            drawRoundedFill(19, 99, 202, 42, 4, 13816534, true);
            drawText(screenGraphics, strings[318], 120, 114, 2, 18, 5);
            if (animFrame2 != 0) {
                drawProgressBar(65, 128, 110, animFrame2, 30);
            }
        }

    }

    private static void drawOptionsPanel() {
        // The panel, title and marker are drawn once when animatingFlag is set, and the flag is
        // then cleared. Later calls redraw only the cursor and the option texts.
        if (animatingFlag) {
            drawRoundedOutline(8, 108, 220, 83, 4, 7170676);
            drawRoundedFill(8, 108, 220, 83, 4, 16777215, true);
            drawText(screenGraphics,
                    strings[399 + (levelId == 16 ? 1 : 0)],
                    120, 108 + charWidths[2], 1, 2, 4);
            menuActor.sprite.drawAt(screenGraphics, 2, 0, 43, comboStreak == 0 ? 166 : 140, 0, 0);
            animatingFlag = false;
        }

        int numFrames = menuActor.sprite.getGroup(4);
        // The cursor advances one animation frame every two ticks of animFrame2. It sits on row
        // 140 or 166 according to comboStreak, opposite the marker drawn above.
        menuActor.sprite.drawAt(screenGraphics, 4, (animFrame2 >> 1) % numFrames, 43, comboStreak == 0 ? 140 : 166, 0, 0);
        screenGraphics.setColor(16777215);
        choices = new int[]{238, 239};
        // The last argument is 1 for the option comboStreak selects and 0 for the other option.
        drawText(screenGraphics, strings[238], 120, 140 + charWidths[1] / 2, 1, 2, comboStreak == 0 ? 1 : 0);
        drawText(screenGraphics, strings[239], 120, 166 + charWidths[1] / 2, 1, 2, comboStreak == 1 ? 1 : 0);
        drawCommandBar(21, false);
    }

    static String fitText(String text, int left, int maxWidth) {
        // Text that fits between left and maxWidth is returned unchanged. Otherwise it is wrapped
        // to maxWidth - left pixels.
        if (left + measureText(text) > maxWidth) {
            text = wrapText(text, maxWidth - left);
        }

        return text;
    }

    static int measureText(String text) {
        int i = 0;
        int start = 0;
        int lineWidth = 0;
        // Text without '^' is measured as one line. Otherwise the widest '^'-separated segment is
        // returned.
        if (text.indexOf('^') == -1) {
            return measureText(text, 2);
        } else {
            for (i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == '^' || i == text.length() - 1) {
                    String line = "";
                    if (start < i) {
                        line = text.substring(start, i);
                    }

                    int lineLen = measureText(line, 2);
                    if (lineWidth < lineLen) {
                        lineWidth = lineLen;
                    }

                    start = i + 1;
                }
            }

            return lineWidth;
        }
    }

    /**
     * Returns the text with '^' breaks placed so that each line stays under maxWidth pixels,
     * breaking at spaces where a line has one.
     */
    static String wrapText(String text, int maxWidth) {
        int lastIdx = 0;
        int idx = 1;
        String line = "";

        // Single '^' breaks inside the text are joined into spaces before wrapping again.
        int chosenIdx = 0;
        while (chosenIdx < text.length()) {
            // A lone '^' (not doubled and not at either end) is removed. A space takes its place
            // when neither neighbour is a space, so "ab^cd" becomes "ab cd" while "^^" stays.
            // After inserting a space, the index moves past it.
            if (chosenIdx != 0 && chosenIdx != text.length() - 1 && text.charAt(chosenIdx - 1) != '^' && text.charAt(chosenIdx) == '^'
                    && text.charAt(chosenIdx + 1) != '^') {
                String head = text.substring(0, chosenIdx);
                String remaining = text.substring(chosenIdx + 1, text.length());
                String separator = "";
                if (text.charAt(chosenIdx - 1) != ' ' && text.charAt(chosenIdx + 1) != ' ') {
                    separator = " ";
                    ++chosenIdx;
                }

                text = head + separator + remaining;
                continue;
            }

            ++chosenIdx;
        }

        do {
            // The line grows one character at a time while it is narrower than maxWidth and the
            // next character is not '^'.
            if (measureText(text.substring(lastIdx, idx), 2) < maxWidth && text.charAt(idx) != '^') {
                ++idx;
            } else {
                // A break at a '^' is kept as it is. Otherwise the break point moves back to the
                // last space, but only when the line holds a space, so a single long word is split
                // where it overflows.
                if (text.charAt(idx) != '^') {
                    if (text.charAt(idx) == ' ') {
                        --idx;
                    }

                    // Step back to the last space so that words are not split.
                    for (; idx >= 0 && text.charAt(idx) != ' ' && text.substring(lastIdx, idx).indexOf(32) != -1; --idx) {
                    }
                }

                line = line + text.substring(lastIdx, idx) + "^";
                // The next line starts after the break character, so the space or '^' is dropped.
                lastIdx = idx + 1;
                idx = lastIdx + 1;
            }
        } while (idx < text.length());

        int length = text.length();
        // Whatever remains after the last break becomes the final line.
        return line + text.substring(lastIdx, length);
    }
    private static boolean dirty = false;

    /**
     * Does nothing while animFrame2 is 0. Otherwise it draws a two-layer rounded box, a sprite,
     * the title strings[251], the wrapped message for recentKeys[0], one bottom caption, a
     * progress bar that is full at animFrame2 38, and any sprite placements listed for the entry
     * in animTable.
     */
    private static void drawResults() {
        if (animFrame2 == 0) return;
        fillScreen(5133);
        GameCanvas.drawRoundedOutline(19, 69, 199, 157, 4, 0x6C6973);
        GameCanvas.drawRoundedFill(19, 69, 199, 157, 4, 0xD2D2D6, true);
        menuActor.sprite.drawAt(GameCanvas.screenGraphics, 31, 0, 45, 82, 0, 0);
        drawText(GameCanvas.screenGraphics, strings[251], 120, 82 + charWidths[1] / 2 - 2, 1, 2, 1);
        int entry = recentKeys[0];
        String state = GameCanvas.wrapText(GameCanvas.strings[319 + entry], 191);
        // Shifts the message up 9 pixels for each line beyond three, so the block stays anchored.
        // One line starts at 178, three lines at 160 and four lines at 151.
        drawWrappedText(state, 120, 160 + (3 - countLines(state)) * 9, 9, 1, 2, 5, -1);
        // Only the first matching case draws a caption. The order is: the screen-state label, the
        // phase2 strings, the joined side names while animFrame2 is below 7, and then the cycling
        // labels.
        if ((GameCanvas.phase3 < 1) && (GameCanvas.screenState == 10)) {
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[0][10], 120, 204, 2, 2, 5);
        } else if (phase2 == 2) {
            drawText(GameCanvas.screenGraphics, GameCanvas.strings[111], 120, 204, 2, 2, 5);
        } else if (phase2 == 6) {
            drawText(GameCanvas.screenGraphics, GameCanvas.strings[109 + GameState.speedFactor], 120, 204, 2, 2, 5);
        } else if (animFrame2 < 7) {
            if (sideNames[0] != null) {
                drawText(GameCanvas.screenGraphics, new StringBuffer().append(sideNames[0]).append(" ").append(strings[429]).append(" ").append(sideNames[1]).toString(), 120, 204, 2, 2, 5);
            }
        } else if ((animFrame2 - 7) / 3 < 11) {
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[0][(animFrame2 - 7) / 3], 120, 204, 2, 2, 5);
        }
        drawProgressBar(65, 220, 109, GameCanvas.animFrame2, 38);
        // Guards against a missing table, an out-of-range entry and an empty row, so a message
        // without placements simply draws no sprites.
        if ((animTable != null) && (entry < animTable.length) && (animTable[entry] != null)) {
            // Placements are skipped for messages longer than four lines, which would overlap
            // them.
            if (countLines(state) <= 4) {
                for (int i = 0; i < animTable[entry].length; i++) {
                    // Each row holds a sheet index in byte 0, readShort fields at offsets 1 and 4,
                    // x in byte 3, a flip flag in byte 6 and a last argument in byte 7.
                    // Coordinates are rescaled from 176x220 to 240x320. For example x 88 becomes
                    // 120, and y 143 becomes (110 * 320 / 220) + 5 = 165.
                    SpriteSheet.sheets[animTable[entry][i][0]].draw(GameCanvas.screenGraphics, animTable[entry][i][2 + 1] * 240 / 176, (readShort(animTable[entry][i], 4) - 33) * 320 / 220 + 5, animTable[entry][i][6] == 1, false, readShort(animTable[entry][i], 1), animTable[entry][i][7]);
                }
            }
        }
    }

    /**
     * Draws a horizontal bar whose filled length is value * w / max. The value is clamped to max,
     * and max must be nonzero or the integer division throws.
     */
    private static void drawProgressBar(int x, int y, int w, int value, int max) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        // Inside this branch the ternaries always yield 1, so the track and bar are 2 pixels high
        // and the outline is 5 pixels high.
        if (GameCanvas.firstRun) {
            GameCanvas.screenGraphics.setColor(0x172056);
            GameCanvas.screenGraphics.fillRect(x, y + 2, w, 1 + (GameCanvas.firstRun ? 1 : 0));
            GameCanvas.screenGraphics.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            // For example value 19 of max 38 with w 109 fills 19 * 109 / 38 = 54 pixels. Values
            // below zero are not clamped.
            GameCanvas.screenGraphics.fillRect(x, y + 2, value * w / max, 1 + (GameCanvas.firstRun ? 1 : 0));
            GameCanvas.screenGraphics.setColor(0xCCCCCC);
            GameCanvas.screenGraphics.drawRect(x - 2, y, w + 3, 4 + (GameCanvas.firstRun ? 1 : 0));
        } else {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.fillRect(x, y, w, 4);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawRect(x, y, w - 1, 4 - 1);
            GameCanvas.screenGraphics.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            // The width is value * w / max - 2, so a value of 0 gives -2. MIDP fillRect draws
            // nothing for a non-positive width, so an empty bar leaves the white interior.
            GameCanvas.screenGraphics.fillRect(x + 1, y + 1, value * w / max - 2, 4 - 2);
        }
    }

    /**
     * Draws a sprite marker and then a label. Selected rows get two sprite frames, and unselected
     * rows get the single frame used elsewhere as a title icon.
     */
    private static void drawLabeledIcon(int x, int y, String label, int fontSize, int color, int flags, boolean selected) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        if (selected) {
            menuActor.sprite.drawAt(GameCanvas.screenGraphics, 16, 1, x, y, 0, 0);
            menuActor.sprite.drawAt(GameCanvas.screenGraphics, 14, 0, x + 40, y + 2, 0, 0);
        } else {
            menuActor.sprite.drawAt(GameCanvas.screenGraphics, 31, 0, x + 28, y + 1, 0, 0);
        }
        // Moves the text down 6 pixels for font size 2 and 4 pixels for other sizes, to line it up
        // with the icon.
        int textY = y + (fontSize == 2 ? 6 : 4);
        // When bit 2 of flags is set the label x is forced to 120, half the 240-pixel width, and
        // the caller's x is ignored.
        if ((flags & 2) != 0) {
            drawText(GameCanvas.screenGraphics, label, 120, textY, fontSize, flags, color);
        } else {
            drawText(GameCanvas.screenGraphics, label, x, textY, fontSize, flags, color);
        }
    }

    /**
     * Advances the banner animation by one step on each call, with menuSelection as the step
     * number. Lines slide in, an orange band with the image and text holds, then the band narrows
     * and the top line retracts.
     */
    private static void drawBanner(String text) {
        GameCanvas.screenGraphics.setClip(0, 48 + 6, 240, 36 + 7);
        // Before step 23 two white lines grow 36 pixels per step from opposite edges. By step 7,
        // at 252 pixels, they span the full 240 width.
        if (menuSelection < 24 - 1) {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.drawLine(0, 6 + 48 + shift, menuSelection * 36, 6 + 48 + shift);
            GameCanvas.screenGraphics.drawLine(240 - menuSelection * 36, 95 - shift, 240, 95 - shift);
        } else {
            GameCanvas.screenGraphics.setColor(0xFFFFFF);
            GameCanvas.screenGraphics.drawLine(scrollX, 6 + 48 + shift, 240, 6 + 48 + shift);
        }
        if (menuSelection > 5 + 1) {
            // This is true only on step 7, so the sound plays once per banner, and only while
            // GameState is in substate 0 with a phase from 3 to 8.
            if ((GameState.defaultLine == 0) && (GameState.phase >= 3) && (GameState.phase <= 8) && (GameCanvas.phase != 99) && (menuSelection == 5 + 1 + 1)) {
                playSound2(3);
            }
            GameCanvas.screenGraphics.setColor(0xFF6C0C);
            // Band height is 40 - 2 * shift. After five closing steps shift is 20 and the height
            // reaches 0.
            GameCanvas.screenGraphics.fillRect(0, 7 + 48 + shift, 240, 40 - shift * 2);
            // The clip is widened here so the image at y 46 and the text at y 75 are not cut by
            // the band clip set above.
            GameCanvas.screenGraphics.setClip(0, 38 - 12, 240, 320);
            // The image is right-aligned to x 216, and the text x is half of the image's left
            // edge.
            int textX = 216 - GameCanvas.fontImage.getWidth();
            if (menuSelection < 18 - 1) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.fontImage, textX, 46, 0);
            }
            if (menuSelection < 18) {
                drawText(GameCanvas.screenGraphics, text, textX >> 1, 75, 0, 20 - 2, 0);
            }
            if ((menuSelection > 18 - 1) && (menuSelection < 23)) {
                shift += 4;
            }
            if (menuSelection > 22) {
                scrollX += 120;
            }
        }
        // The counter is incremented after drawing, so the first call draws step 0.
        menuSelection++;
    }

    /**
     * Draws two portraits with frames, labels and scores in the band under the banner. It shows
     * content only while menuSelection is between 7 and 66, so it depends on drawBanner having
     * advanced the counter.
     */
    private static void drawScoreboard() {
        // Outside phase 1 the band is drawn at three quarters of its height. For example 42
        // becomes 31 when charWidths[2] is 12.
        if (GameState.phase != 1) {
            lineHeight = (lineHeight * 3) / 4;
        }
        // This return skips the reset at the end, so lineHeight keeps the reduced value until
        // another method restores it.
        if (phase2 == 2) return;
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        drawBand(68 + 171, lineHeight, 72, 0xFF6C0C);
        if ((menuSelection > 5 + 1) && (menuSelection < 67)) {
            // The row is centred in the band starting at y 240. In phase 1 it moves up 6 pixels to
            // leave room for statusText.
            int rowY = (68 + 172) + (lineHeight >> 1) - ((GameState.phase == 1) ? 6 : 0);
            drawPortrait(GameState.modeA, 62, rowY, 16);
            drawSelectionFrame(GameCanvas.screenGraphics, GameState.modeA, 62, rowY, 0, 16);
            drawPortrait(GameState.modeB, 157, rowY, 16);
            drawSelectionFrame(GameCanvas.screenGraphics, GameState.modeB, 157, rowY, 0, 16);
            drawText(GameCanvas.screenGraphics, selectedLabels[GameState.modeA], 52, rowY, 0, 20 - 0, 0);
            drawText(GameCanvas.screenGraphics, selectedLabels[GameState.modeB], 188, rowY, 0, 18 - 1, 0);
            // In phase 1 the score of the lane that is not active blinks, visible for three
            // cursorStep values out of every six. The active lane's score stays steady.
            if ((GameState.phase != 1) || (GameState.activeLane == GameState.modeA) || (GameState.lineCount % 6 < 3)) {
                // flipView swaps which GameState supplies the left and right score.
                GameState state = GameCanvas.flipView ? GameState.active2 : GameState.activeAi;
                drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(state.score2).toString(), 112, rowY, 0, 20, 0);
            }
            if ((GameState.phase != 1) || (GameState.activeLane == GameState.modeB) || (GameState.lineCount % 6 < 3)) {
                GameState state = GameCanvas.flipView ? GameState.activeAi : GameState.active2;
                drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(state.score2).toString(), 129, rowY, 0, 18 - 1, 0);
            }
            drawText(GameCanvas.screenGraphics, "-", 120, rowY, 0, 20 - 2, 0);
            if (GameState.phase == 1) {
                int textY = rowY + (GameCanvas.charWidths[1] - 3);
                drawText(GameCanvas.screenGraphics, GameCanvas.statusText, 120, textY, 2, 2, 1);
            }
        }
        lineHeight = GameCanvas.charWidths[2] * 3 + 6;
    }

    /**
     * Draws the banner step, then a band holding either the caption text or the slot list, plus a
     * highlight marker. The band grows when the caption needs more than three lines.
     */
    private static void drawInputPanel(String text, int mode) {
        // Runs first so the menuSelection thresholds below see this frame's step.
        drawBanner();
        if (GameState.defaultLine != 3) {
            // The caption is rewrapped in place each frame except in substate 3, where the
            // previous wrapping is kept.
            captionText = fitText(captionText, 0 + 55, 80 + 143);
            int lineCount = countLines(captionText);
            // For example five lines with charWidths[2] 12 give a height of 66 instead of the
            // default 42.
            if (lineCount > 3) {
                lineHeight = GameCanvas.charWidths[2] * lineCount + 6;
            }
        }
        drawBand(62 + 148, lineHeight + 3, 57 - 22, 0xFF6C0C);
        if ((menuSelection > 5 + 1) && (menuSelection < 29 + 1)) {
            // The slot list replaces the caption only in substate 12, for a side that has rows to
            // list. It uses mode 3 before step 17 and mode 0 after.
            if ((lastSelected != -1) && (cursorSizes[lastSelected] != channelMap[lastSelected]) && (GameState.defaultLine == 12)) {
                drawSlotList(lastSelected, menuSelection < 17 ? 3 : 0);
            } else {
                drawWrappedText(captionText, 0 + 55, 215, 9, 1, 1, 1, -1);
            }
            if (GameState.defaultLine == 2) {
                // The highlight sits at the band's bottom, corrected by scrollOffset. Its last
                // argument is 1 only in substate 2.
                drawHighlightAt(5, 206 + lineHeight - scrollOffset, 1);
            } else {
                drawHighlightAt(5, 206 + lineHeight - scrollOffset, 0);
            }
        }
        lineHeight = GameCanvas.charWidths[2] * 3 + 6;
    }

    /**
     * Lists the extra rows of one side, cursorSizes[side] - channelMap[side] of them. Each row has
     * a triangle marker and a label from labels[side], and the labels are looked up through
     * formationData.
     */
    public static void drawSlotList(int side, int mode) {
        drawPortrait(side, 0 + 55, 148 + 74);
        GameCanvas.screenGraphics.setColor(0xCCCCCC);
        int count = cursorSizes[side] - channelMap[side];
        for (int row = 0; row < cursorSizes[side] - channelMap[side]; row++) {
            // The clip is reset on every row to the band from y 207, lineHeight + 5 pixels high,
            // so rows that fall outside it are cut off.
            GameCanvas.screenGraphics.setClip(0 + 55, 207, 185, GameCanvas.lineHeight + 5);
            GameCanvas.screenGraphics.setColor(mode == 3 ? 0 : 0xFF00);
            int x = 193;
            // Rows are spaced 13 pixels apart around y 233. With two rows, the integer maths gives
            // 233 - 6 = 227 and 233 + 6 = 239.
            int y = 233 + (row * 2 - count + 1) * 13 / 2;
            // Mode 0 draws the base at y with the tip 5 pixels above, pointing up. Any other mode
            // puts the base 5 pixels above and points the tip down.
            GameCanvas.screenGraphics.fillTriangle(x, y - (mode == 0 ? 0 : 5), x + 9, y - (mode == 0 ? 0 : 5), x + 4, y - (mode == 0 ? 5 : 0));
            // For example side 1, row 0, mode 0 and cursorSizes 3 give byte 6 + 0 + 0 + 3 - 3 = 6,
            // which is the first byte of side 1's block.
            drawText(GameCanvas.screenGraphics, GameCanvas.labels[side][formationData[6 * side + row + mode + 2 + 1 - cursorSizes[side]]], 0 + 55 + 25, 233 + 1 + charOffsets[2] + (row * 2 - count + 1) * 13 / 2, 2, 9, 1);
        }
    }

    /**
     * Draws ten 5-pixel cells on a 6-pixel pitch. The first filled cells are coloured, and every
     * cell gets black side lines.
     */
    private static void drawGauge(int x, int y, int side, int filled) {
        // The colour changes by 6144 per cell, in opposite directions for the two sides. Cell 2 is
        // 0xFF + 12288 = 0x30FF for side 0 and 0xFFFF00 - 12288 = 0xFFCF00 for side 1. Ten cells
        // stay within one colour channel.
        int color = side == 0 ? 0xFF : 0xFFFF00;
        int delta = side == 0 ? 6144 : -6144;
        GameCanvas.screenGraphics.setClip(x - 1, y - 1, 63, 7);
        for (int cell = 0; cell < 10; cell++) {
            if (cell < filled) {
                GameCanvas.screenGraphics.setColor(color + cell * delta);
                GameCanvas.screenGraphics.fillRect(x + cell * 6, y, 5, 5);
            }
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawLine(x + cell * 6, y, x + cell * 6, y + 5 - 1);
            GameCanvas.screenGraphics.drawLine(x + cell * 6 + 5, y, x + cell * 6 + 5, y + 5 - 1);
        }
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.drawLine(x + 61 - 1, y - 1, x + 61 - 1, y + 5);
        GameCanvas.screenGraphics.drawRect(x - 1, y - 1, 60, 6);
        // Restores the full-screen clip that other helpers expect.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a vertical list of menu strings strings[ids[i]], each with a sprite marker. The
     * highlighted row gets an animated sprite. Row colour depends on levelId, the index and the
     * selected index.
     */
    public static void drawMenuItems(Graphics graphics, int x, int y, int count, int selected, int[] ids, int offset, boolean flag) {
        // Two-item menus use wider spacing: each row advances 16 + 18 = 34 pixels instead of 28.
        int rowHeight = count == 2 ? 2 * 9 : 12;
        // autoMode selects sprite group 3 at full speed. Otherwise group 4 is used, advancing
        // every second animFrame2.
        int frameCount = autoMode ? menuActor.sprite.getGroup(3) : menuActor.sprite.getGroup(4);
        graphics.setClip(0, 0, 240, 320);
        // For level 101 a window of seven entries starting at menuIndex is drawn. Other levels
        // draw entries 0 to count - 1.
        for (int index = 0 + (levelId == 101 ? menuIndex : 0); index < (levelId == 101 ? menuIndex + 7 : count); index++) {
            // The skipped entry does not advance y, so the rows below it move up one slot.
            if ((inputLocked) && (levelId == 101) && (index == 5)) {
                continue;
            }
            // Step the highlight past entries 2..6 in the direction it was moving and pick the scroll page
            while ((levelId == 101) && ((comboStreak == 2) || (comboStreak == 3) || (comboStreak == 4) || (comboStreak == 5) || (comboStreak == 6))) {
                // For example, a highlight coming from 1 onto 2 climbs through 3 to 7 and sets
                // menuIndex to 2. A highlight coming from 7 onto 6 descends to 1 and sets
                // menuIndex to 0.
                if (highlightIndex < comboStreak) {
                    comboStreak++;
                    if (comboStreak > 6) {
                        menuIndex = 2;
                    } else {
                        menuIndex = 0;
                    }
                } else {
                    comboStreak--;
                    if (comboStreak < 6) {
                        menuIndex = 0;
                    } else {
                        menuIndex = 2;
                    }
                }
            }
            highlightIndex = comboStreak;
            // Rows whose y would pass 162 + 7 * rowHeight are not drawn and do not advance y.
            if (y <= 162 + rowHeight * 7) {
                if (index == comboStreak) {
                    if (GameCanvas.autoMode) {
                        menuActor.sprite.drawAt(graphics, 3, animFrame2 % frameCount, 12, y, 0, 0);
                    } else {
                        menuActor.sprite.drawAt(graphics, 4, (animFrame2 >> 1) % frameCount, 12, y, 0, 0);
                    }
                } else {
                    menuActor.sprite.drawAt(graphics, 2, 0, 12, y, 0, 0);
                }
                // Colour rules: indices from 7 up use 4 when selected and 0 otherwise. On level
                // 101, indices 2 to 6 always use 4, and index 1 uses 0 when selected and 2
                // otherwise. On level 3, index 0 always uses 2.
                if(index >= 7 ) {
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 4 : 0);
                }else if((levelId == 101) && ((index == 2) || (index == 3) || (index == 4) || (index == 5)|| (index == 6))){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, 4);
                }else if ((levelId == 101) && (index == 1)){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 0 : 2);
                }else if ((levelId == 3) && (index == 0)){
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, 2);
                }else{
                    drawText(graphics, strings[ids[index]], x + offset, y + 9 - 4, 1, 1, selected == index ? 4 : 0);
                }

                y += 2 * 8 + rowHeight;
            }
        }
    }

    public static void drawGradient() {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        for (int row = 0; row < 0; row++) {
            GameCanvas.screenGraphics.setColor(16763972 - (row / 2 * 2827));
            GameCanvas.screenGraphics.drawLine(0, 320 - row, 240, 320 - row);
        }
    }

    /**
     * Draws a 2-pixel chamfered border whose outer edges lie at x + w + r and y + h + r, so the
     * box is larger than w by h. Each edge is drawn twice, the second copy one pixel further out.
     * For example the results box at 19, 69 with w 199, h 157 and r 4 reaches x 223 and y 231.
     */
    public static void drawRoundedOutline(int x, int y, int w, int h, int r, int color) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        // Leaves this colour and the full clip set for whatever draws next.
        GameCanvas.screenGraphics.setColor(0x545151);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the chamfered shape and then traces the same border lines in the fill colour.
     */
    public static void drawRoundedFill(int x, int y, int w, int h, int r, int color, boolean inset) {
        // The inset pulls every edge in by 5 pixels. The results panel's fill therefore spans x 24
        // to 218, inside the outline at 19 to 223.
        if (inset) {
            x += 5;
            y += 5;
            w -= 10;
            h -= 10;
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        // Two overlapping rectangles cover the body. The four triangles then fill the diagonal
        // corners between them.
        GameCanvas.screenGraphics.fillRect(x + r, y, w - r, h + r);
        GameCanvas.screenGraphics.fillRect(x, y + r, w + r, h - r);
        GameCanvas.screenGraphics.fillTriangle(x + r, y, x, y + r, x + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x, y + h, x + r, y + h, x + r, y + h + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y, x + w, y + r, x + w + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y + h + r, x + w, y + h, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        GameCanvas.screenGraphics.setColor(0x545151);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the same chamfered shape as drawRoundedFill, without an inset.
     */
    public static void drawRoundedFrame(int x, int y, int w, int h, int r, int color, int style) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(x + r, y, w - r, h + r);
        GameCanvas.screenGraphics.fillRect(x, y + r, w + r, h - r);
        GameCanvas.screenGraphics.fillTriangle(x + r, y, x, y + r, x + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x, y + h, x + r, y + h, x + r, y + h + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y, x + w, y + r, x + w + r, y + r);
        GameCanvas.screenGraphics.fillTriangle(x + w, y + h + r, x + w, y + h, x + w + r, y + h);
        // Style 2 gives a black border and any other style a green one. Style 1 also adds the
        // shadow lines below.
        GameCanvas.screenGraphics.setColor(style == 2 ? 0 : 0x88C313);
        GameCanvas.screenGraphics.drawLine(x + r, y, x + w, y);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y - 1, x + w - 1, y - 1);
        GameCanvas.screenGraphics.drawLine(x + r, y, x, y + r);
        GameCanvas.screenGraphics.drawLine(x + r - 1, y, x, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x, y + r, x, y + h);
        GameCanvas.screenGraphics.drawLine(x - 1, y + r + 1, x - 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x, y + h, x + r, y + r + h);
        GameCanvas.screenGraphics.drawLine(x, y + h + 1, x + r - 1, y + r + h);
        GameCanvas.screenGraphics.drawLine(x + w, y, x + w + r, y + r);
        GameCanvas.screenGraphics.drawLine(x + w + 1, y, x + w + r, y + r - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + r, x + w + r, y + h);
        GameCanvas.screenGraphics.drawLine(x + w + r + 1, y + r + 1, x + w + r + 1, y + h - 1);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + w + r, y + h + 1, x + w + 1, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r, y + h + r, x + w, y + h + r);
        GameCanvas.screenGraphics.drawLine(x + r + 1, y + h + r + 1, x + w - 1, y + h + r + 1);
        GameCanvas.screenGraphics.setColor(0x545151);
        if (style == 1) {
            // Shadow along the right and bottom edges
            GameCanvas.screenGraphics.drawLine(x + w + 2, y + 1, x + w + 2, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + w + 2 + 1, y + 1, x + w + 2 + 1, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + 1, y + h + 2, x + 1 + w + 2, y + h + 2);
            GameCanvas.screenGraphics.drawLine(x + 1, y + 1 + h + 2, x + 1 + w + 2, y + 1 + h + 2);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }
    public static int screenMode = 1;

    // Transition animation state
    public static int transitionFrame = 0;
    /**
     * Distance the band's edges have moved inward; drawBand grows it by step each frame near the
     * end of the band.
     */
    public static int bandInset = 0;
    /**
     * Horizontal position of the moving line, shared by drawSweepLine and drawBand.
     */
    public static int sweepX = 0;

    // Hexagon corner coordinates, one row per chart
    public static int[][] hexX = new int[3][6];
    /**
     * Row 0 is written by drawStatFrame, and drawStatChart writes the row given by its slot
     * argument.
     */
    public static int[][] hexY = new int[3][6];

    // sin(30) and cos(30) in 8.8 fixed point
    private static int hexSin = 128;
    /**
     * With radius 40, the offsets are 40*222>>8 = 34 across and 40*128>>8 = 20 up or down.
     */
    private static int hexCos = 222;

    // Result of projectCourtPoint
    static int projectedX = 0;
    static int projectedY = 0;

    /**
     * Counts calls to drawCategoryBanner, which keys what it shows to frames 9, 44, 48 and 55.
     */
    public static int bannerFrame;
    /**
     * Indexed by the iconIndex that drawCategoryBanner derives from category and subCategory.
     */
    public static final byte[] categoryIcons = {4, 1, 2, 3, 5, 6, 9, 7, 8, 1};
    /**
     * Position in the scene sequence of cycleDemoStep, moved on before each use.
     */
    private static int demoStep = 0;
    /**
     * Selects the paired scene mapping in cycleDemoStep instead of the fixed sequence.
     */
    public static boolean pairedDemo;

    // Court outline: bounds, then top edge and bottom edge
    public static int courtX;
    public static int courtY;
    public static int courtWidth;
    public static int courtHeight;
    public static int topLeftX;
    public static int topY;
    public static int topWidth;

    /**
     * Per-font height and baseline correction, indexed by font 0 to 2, used to place labels.
     */
    static byte[] fontHeights = new byte[3];
    static byte[] fontOffsets = new byte[3];
    static String[] teamNames = new String[2];
    /**
     * drawStatChart tells team stats apart by checking whether it was handed one of these two
     * arrays.
     */
    public static byte[][] teamStats = new byte[2][8];
    private static int subCategory;
    /**
     * category and subCategory choose the banner's icon and title.
     */
    private static int category;

    /**
     * Corners run from the top (0) through upper-right, lower-right, bottom (3), lower-left and
     * upper-left (5). The labels are placed 43 pixels left or right of corner 0 rather than at the
     * side corners. The filled background, the ticks and the three diagonals are drawn in that
     * order, so the lines stay on top.
     */
    public static void drawStatFrame(byte style, int centerX, int centerY, int radius, boolean alternate) {
        int[] xs = hexX[0];
        // xs is the same array as hexX[0], so both lines write the same row.
        hexX[0][3] = centerX;
        xs[0] = centerX;
        hexY[0][0] = centerY - radius;
        hexX[0][1] = hexX[0][2] = centerX + (radius * hexCos >> 8);
        hexY[0][1] = hexY[0][5] = centerY - (radius * hexSin >> 8);
        hexY[0][2] = hexY[0][4] = centerY + (radius * hexSin >> 8);
        hexY[0][3] = centerY + radius;
        hexX[0][4] = hexX[0][5] = centerX - (radius * hexCos >> 8);
        int font = 2;
        int labelShift = 0;
        int tickLength = radius * 32 >> 8;
        drawText(screenGraphics, strings[169 + (alternate ? 2 : 0)], hexX[0][0], hexY[0][0] - fontHeights[font] + fontOffsets[font], font, 2, 4);
        drawText(screenGraphics, strings[167], hexX[0][0] + 47 - 4, hexY[0][1] - fontHeights[font], font, 4, 4);
        drawText(screenGraphics, strings[452], hexX[0][0] + 47 - 4, hexY[0][2] + (fontHeights[font] >> 1), font, 4, 4);
        drawText(screenGraphics, strings[170], hexX[0][3], hexY[0][3], font, 2, 4);
        drawText(screenGraphics, strings[453], hexX[0][0] - 47 + 4, hexY[0][4] + 7, font, 1, 4);
        drawText(screenGraphics, strings[168 + (alternate ? 0 : 4)], hexX[0][0] - 47 + 4, hexY[0][5] - fontHeights[font], font, 1, 4);
        screenGraphics.setColor(7039347);
        // The clip is widened to the full screen so the triangles are not cut by any earlier
        // narrower clip.
        screenGraphics.setClip(0, 0, 240, 320);
        // Corners 1 to 4 with their successors fan out from corner 0 as triangles (0,1,2),
        // (0,2,3), (0,3,4) and (0,4,5), which cover the convex hexagon.
        for (int corner = 1; corner < hexX[0].length - 1; corner++) {
            screenGraphics.fillTriangle(hexX[0][0], hexY[0][0], hexX[0][corner], hexY[0][corner], hexX[0][corner + 1], hexY[0][corner + 1]);
        }
        drawHexTicks(style, centerX, centerY, radius, alternate);
        screenGraphics.setColor(12566975);
        // Diagonals through the centre
        for (int corner = 0; corner < hexX[0].length >> 1; corner++) {
            screenGraphics.drawLine(hexX[0][corner], hexY[0][corner], hexX[0][corner + 3], hexY[0][corner + 3]);
        }
    }

    /**
     * Recomputes the regular corners in local arrays, so hexX/hexY are left as they were.
     */
    public static void drawHexTicks(byte style, int centerX, int centerY, int radius, boolean alternate) {
        int[] xs = new int[6];
        int[] ys = new int[6];
        xs[3] = centerX;
        xs[0] = centerX;
        ys[0] = centerY - radius;
        xs[1] = xs[2] = centerX + (radius * hexCos >> 8);
        ys[1] = ys[5] = centerY - (radius * hexSin >> 8);
        ys[2] = ys[4] = centerY + (radius * hexSin >> 8);
        ys[3] = centerY + radius;
        xs[4] = xs[5] = centerX - (radius * hexCos >> 8);
        screenGraphics.setColor(12566975);
        // Four short ticks along each spoke, perpendicular to it
        for (int corner = 0; corner < xs.length; corner++) {
            // Ticks sit at 4/4, 3/4, 2/4 and 1/4 of each spoke, with integer division. For radius
            // 22 on the top spoke the offsets are -22, -16, -11 and -5.
            for (int step = 0; step < 4; step++) {
                int dx = -1;
                // dy is 0 for the vertical spokes (0 and 3), -1 for spokes 1 and 4 and 1 for
                // spokes 2 and 5. With dx -1 each tick runs from p+(dx,dy) to p-(dx,dy), roughly
                // across its spoke.
                int dy = corner != 0 && corner != 3 ? corner != 1 && corner != 4 ? 1 : -1 : 0;
                screenGraphics.drawLine(centerX + (xs[corner] - centerX) * (4 - step) / 4 + dx, centerY + (ys[corner] - centerY) * (4 - step) / 4 + dy,
                        centerX + (xs[corner] - centerX) * (4 - step) / 4 - dx, centerY + (ys[corner] - centerY) * (4 - step) / 4 - dy);
            }
        }
    }

    public static void drawStatChart(int centerX, int centerY, int scale, byte[] stats, int offset, int slot, int outlineColor) {
        drawStatChart(centerX, centerY, scale, stats, offset, slot, outlineColor, 16739340);
    }

    /**
     * A corner lies (10 - value) * scale from the centre, so a value of 10 sits at the centre and
     * lower values reach farther out. With scale 2 and top 4 the top corner is 12 above centre.
     * With upperRight 4 it is 6*2*222>>8 = 10 right and 6*2*128>>8 = 6 up.
     */
    public static void drawStatChart(int centerX, int centerY, int scale, byte[] stats, int offset, int slot, int outlineColor, int fillColor) {
        byte[] order;
        // Any array other than the two sideStats rows (the team stats) uses altIndexTable,
        // including copies of team stats.
        if (stats != sideStats[0] && stats != sideStats[1]) {
            order = altIndexTable;
        } else {
            order = indexTable;
        }
        // offset lets one array hold several stat sets, and each order entry plus offset has to be
        // within stats.
        byte top = stats[order[0] + offset];
        byte bottom = stats[order[1] + offset];
        byte upperLeft = stats[order[2] + offset];
        byte upperRight = stats[order[3] + offset];
        byte lowerRight = stats[order[4] + offset];
        byte lowerLeft = stats[order[5] + offset];
        // slot picks hexX/hexY row 0 to 2; slot 0 replaces the geometry drawStatFrame left there.
        hexX[slot][0] = centerX;
        hexY[slot][0] = centerY - (10 - top) * scale;
        hexX[slot][1] = centerX + ((10 - upperRight) * scale * hexCos >> 8);
        hexY[slot][1] = centerY - ((10 - upperRight) * scale * hexSin >> 8);
        hexX[slot][2] = centerX + ((10 - lowerRight) * scale * hexCos >> 8);
        hexY[slot][2] = centerY + ((10 - lowerRight) * scale * hexSin >> 8);
        hexX[slot][3] = centerX;
        hexY[slot][3] = centerY + (10 - bottom) * scale;
        hexX[slot][4] = centerX - ((10 - lowerLeft) * scale * hexCos >> 8);
        hexY[slot][4] = centerY + ((10 - lowerLeft) * scale * hexSin >> 8);
        hexX[slot][5] = centerX - ((10 - upperLeft) * scale * hexCos >> 8);
        hexY[slot][5] = centerY - ((10 - upperLeft) * scale * hexSin >> 8);
        screenGraphics.setColor(fillColor);
        for (int corner = 1; corner < hexX[0].length - 1; corner++) {
            screenGraphics.fillTriangle(hexX[slot][0], hexY[slot][0], hexX[slot][corner], hexY[slot][corner], hexX[slot][corner + 1], hexY[slot][corner + 1]);
        }
        screenGraphics.setColor(9819775);
        for (int corner = 0; corner < hexX[slot].length; corner++) {
            screenGraphics.drawLine(hexX[slot][corner], hexY[slot][corner], centerX, centerY);
        }
        // The ticks use a fixed radius of 22 whatever the scale, and they are drawn over the fill
        // and spokes.
        drawHexTicks((byte) 0, centerX, centerY, 22, false);
        screenGraphics.setColor(outlineColor);
        // The modulo joins corner 5 back to corner 0, which closes the outline.
        for (int corner = 0; corner < hexX[0].length; corner++) {
            screenGraphics.drawLine(hexX[slot][corner % hexX[0].length], hexY[slot][corner % hexX[0].length], hexX[slot][(corner + 1) % hexX[0].length],
                    hexY[slot][(corner + 1) % hexX[0].length]);
        }
    }

    /**
     * A 3x3 square with one-pixel border lines on its four sides; the corner pixels stay unset.
     */
    public static void drawDot(int x, int y, int fillColor, int borderColor) {
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, 3, 3);
        screenGraphics.setColor(borderColor);
        screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    /**
     * Each of the 14 stats takes the larger of the two inputs, e.g. 3 and 7 give 7. Both arrays
     * need 14 entries past their offset. The merged array is drawn in slot 0 with a white outline,
     * and as it is not a teamStats row, altIndexTable applies.
     */
    public static void drawCombinedStatChart(int centerX, int centerY, int scale, byte[] first, byte[] second, int firstOffset, int secondOffset) {
        byte[] best = new byte[14];
        int highlightColor = 3364;
        // Keep the higher value of each stat
        for (int i = 0; i < 14; i++) {
            best[i] = first[i + firstOffset] < second[i + secondOffset] ? second[i + secondOffset] : first[i + firstOffset];
        }
        drawStatChart(centerX, centerY, scale, best, 0, 0, 16777215, 9211071);
        screenGraphics.setColor(12811560);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * With d = transitionFrame - startFrame, d from 0 to firstLength moves a 70-pixel line in from
     * the right. d = firstLength+2 resets sweepX to minX, and d from secondStart to
     * firstLength+secondStart moves it right again. The earlier branch wins where ranges overlap.
     * With minX 40 the step is 100: the line is drawn at 240, 140 and then 40, where it stops
     * because 39 is not above 40.
     */
    public static void drawSweepLine(int minX, int y, int startFrame, int firstLength, int secondStart) {
        if (transitionFrame - startFrame < firstLength + 1 && transitionFrame - startFrame >= 0) {
            screenGraphics.setClip(0, y - 1, 240, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(240 - sweepX, y, 240 - sweepX + 70, y);
            if (240 - sweepX - 1 > minX) {
                sweepX += 240 - minX >> 1;
            }
        } else if (transitionFrame - startFrame > firstLength + 1 && transitionFrame - startFrame < firstLength + 3) {
            sweepX = minX;
        } else if (transitionFrame - startFrame < firstLength + secondStart + 1 && transitionFrame - startFrame >= secondStart) {
            screenGraphics.setClip(0, y - 1, 240, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(sweepX, y, sweepX + 70, y);
            if (sweepX < 240) {
                sweepX += 240 - minX >> 1;
            }
        }
        transitionFrame++;
    }

    /**
     * After endFrame+20 it returns without advancing transitionFrame. Before endFrame two black
     * lines grow from opposite sides at 36 px per frame, crossing the screen by frame 7. After
     * endFrame a middle line starts at sweepX.
     */
    public static void drawBand(int top, int height, int endFrame, int color) {
        if (transitionFrame > endFrame + 20) {
            return;
        }
        // For height 40 the step is 20/4 = 5, so over frames endFrame-5 to endFrame-1 the inset
        // grows by 25 and the fill height 39 - 2*inset drops below zero.
        int step = (height >> 1) / 4;
        screenGraphics.setClip(0, top, 240, height + 1);
        screenGraphics.setColor(0);
        if (transitionFrame < endFrame) {
            screenGraphics.drawLine(0, top + bandInset, transitionFrame * 36, top + bandInset);
            screenGraphics.drawLine(240 - transitionFrame * 36, top + height - bandInset, 240, top + height - bandInset);
        } else {
            screenGraphics.drawLine(sweepX, top + height / 2, 240, top + height / 2);
        }
        if (transitionFrame > 6) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, top + 1 + bandInset, 240, height - 1 - bandInset * 2);
            if (transitionFrame > endFrame - 6 && transitionFrame < endFrame) {
                bandInset += step;
            }
            if (transitionFrame > endFrame) {
                // The middle line moves 120 px per frame, so it leaves the 240-pixel screen within
                // two frames.
                sweepX += 120;
            }
        }
        transitionFrame++;
    }

    /**
     * With bounds (0,100,240,150) the top edge runs from x 30 to 210 at y 100 and the bottom edge
     * from 0 to 240 at y 245.
     */
    private static void setCourtBounds(int x, int y, int width, int height) {
        courtX = x;
        courtY = y;
        courtWidth = width;
        courtHeight = height;
        topLeftX = courtX + 30;
        topY = courtY;
        topWidth = courtWidth - 60;
        bottomLeftX = courtX;
        bottomY = courtY + courtHeight - 5;
        bottomWidth = courtWidth;
    }

    // Maps a point on the court to screen coordinates in perspective
    private static void projectCourtPoint(int team, int depth, int lateral) {
        // Depth 0 to 528 maps linearly onto the court's height, since *2/1056 equals /528. The
        // other team's side is flipped top to bottom in screenMode 4 or level 135. For a span of
        // 145, depth 264 gives 264*145*2/1056 = 72.
        int rowY = (team != GameState.modeA && (screenMode == 4 || levelId == 135) ? 528 - depth : depth) * (bottomY - topY) * 2 / 1056;
        // Linear mix of topWidth at the top and bottomWidth at the bottom. With widths 180 and 240
        // and rowY 72 of 145, (240*72 + 180*73)/145 = 209.
        int rowWidth = (bottomWidth * rowY + topWidth * (bottomY - topY - rowY)) / (bottomY - topY);
        // Lateral is scaled by rowWidth/672 and the court is centred on it; the other team's
        // lateral is negated to mirror it. Lateral 68 with rowWidth 209 gives 28424/672 = 42, then
        // 21, so x = 21 + 120 at courtX 0.
        projectedX = ((team == GameState.modeA ? lateral : -lateral) * rowWidth * 2 / 672 >> 1) + (courtWidth >> 1) + courtX;
        projectedY = topY + rowY;
    }

    /**
     * Draws the trapezoid outline, then an inner box (depth 476 to 528, lateral ±68), an outer box
     * (358 to 528, ±189) and two arcs, using setCourtBounds' values.
     */
    public static void drawCourt(int team, int clipX, int clipY, int clipWidth, int clipHeight) {
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The header is drawn only in screenMode 4 once bannerImage3 is set.
        if (bannerImage3 != null && screenMode == 4) {
            menuActor.sprite.drawAt(screenGraphics, 31, 0, 109, 43, 0, 0);
            drawText(screenGraphics, teamNames[team], 147, 46, 1, 1, 1);
            drawIcon(screenGraphics, team, 118, 45);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.drawLine(topLeftX, topY, topLeftX + topWidth, topY);
        screenGraphics.drawLine(bottomLeftX, bottomY, bottomLeftX + bottomWidth, bottomY);
        screenGraphics.drawLine(topLeftX, topY, bottomLeftX, bottomY);
        screenGraphics.drawLine(topLeftX + topWidth, topY, bottomLeftX + bottomWidth, bottomY);
        projectCourtPoint(team, 476, -68);
        int innerLeftX = projectedX;
        int innerLeftY = projectedY;
        projectCourtPoint(team, 528, -68);
        // The far end of this line is pinned to bottomY or topY by team rather than taken from
        // projectedY.
        screenGraphics.drawLine(innerLeftX, innerLeftY, projectedX, team == GameState.modeA ? bottomY : topY);
        projectCourtPoint(team, 476, 68);
        screenGraphics.drawLine(innerLeftX, innerLeftY, projectedX, projectedY);
        int innerRightX = projectedX;
        int innerRightY = projectedY;
        projectCourtPoint(team, 528, 68);
        screenGraphics.drawLine(innerRightX, innerRightY, projectedX, team == GameState.modeA ? bottomY : topY);
        projectCourtPoint(team, 358, -189);
        int outerLeftX = projectedX;
        int outerLeftY = projectedY;
        // The arc is centred on the court: its left edge is outerLeftX+25 and its width is twice
        // the distance from there to the centre. Angles 0 to 180 draw the upper half, and 0 to
        // -180 the lower half.
        if (team == GameState.modeA) {
            screenGraphics.drawArc(outerLeftX + 25, outerLeftY - 5, ((courtWidth >> 1) + courtX - outerLeftX - 25) * 2, 10, 0, 180);
        } else {
            screenGraphics.drawArc(outerLeftX + 18, outerLeftY - 5, ((courtWidth >> 1) + courtX - outerLeftX - 18) * 2, 10, 0, -180);
        }
        projectCourtPoint(team, 528, -189);
        screenGraphics.drawLine(outerLeftX, outerLeftY, projectedX, team == GameState.modeA ? bottomY : topY);
        projectCourtPoint(team, 358, 189);
        screenGraphics.drawLine(outerLeftX, outerLeftY, projectedX, projectedY);
        int outerRightX = projectedX;
        int outerRightY = projectedY;
        projectCourtPoint(team, 528, 189);
        screenGraphics.drawLine(outerRightX, outerRightY, projectedX, team == GameState.modeA ? bottomY : topY);
        // The small arc is centred on the top edge and hangs below it for the player's team; for
        // the other team it sits on the bottom edge and rises above it.
        if (team == GameState.modeA) {
            screenGraphics.drawArc((courtWidth >> 1) + courtX - 20, topY - 10, 40, 20, 0, -180);
        } else {
            screenGraphics.drawArc((courtWidth >> 1) + courtX - 30, bottomY - 15, 60, 30, 0, 180);
        }
    }

    public static void drawBackground() {
        screenGraphics.drawImage(backImage2, 0, 0, 0);
    }

    /**
     * Categories 0 and 1 both give icon 0, 2 to 4 give 1 to 3, 5 gives 4 plus subCategory, and 6
     * and 7 give 9 and 10.
     */
    public static void drawCategoryBanner() {
        int iconIndex = 0;
        switch (category) {
            case 0:
                iconIndex = category;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                iconIndex = category - 1;
                break;
            case 5:
                iconIndex = category - 1 + subCategory;
                break;
            case 6:
            case 7:
                iconIndex = category - 1 + 4;
                break;
            default:
                break;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(14150576);
        screenGraphics.fillRect(0, 84, 240, 152);
        screenGraphics.setColor(14938544);
        screenGraphics.fillRect(0, 104, 240, 112);
        if (bannerFrame > 48) {
            screenGraphics.setColor(16736768);
            screenGraphics.drawLine(0, 84, 240, 84);
            screenGraphics.drawLine(0, 235, 240, 235);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 85, 240, 85);
            screenGraphics.drawLine(0, 236, 240, 236);
        }
        // Horizontal wobble of the title
        byte[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};
        // Icon and title show only from frame 9 to 43.
        if (bannerFrame < 44 && bannerFrame >= 9) {
            showActor(categoryIcons[iconIndex], 0);
            String prefix = strings[472];
            // Every category but 5 picks its title at 39 + category - 1, and category 0 also picks
            // string 39. The prefix loses its first character and is joined to the title with '^'.
            String title = category == 5 ? strings[440 + subCategory] : strings[39 + (category == 0 ? category : category - 1)];
            drawWrappedText(new StringBuffer().append(prefix.substring(1, prefix.length())).append("^").append(title).toString(),
                    120 + wobble[bannerFrame / 2 % 8], 89, fontHeights[1], 1, 2, 1, -1, false, true);
        }
        if (bannerFrame > 55) {
            drawMessage(strings[317], 35);
        }
        bannerFrame++;
    }

    /**
     * Call before each new sweep or band sequence, since those methods keep moving these values.
     */
    public static void resetTransition() {
        transitionFrame = 0;
        sweepX = 0;
        bandInset = 0;
    }

    // Replaces the first occurrence of marker in text with replacement
    public static String replaceFirst(String text, char marker, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int indexOf = text.indexOf(marker);
        if (indexOf != -1) {
            buffer.deleteCharAt(indexOf);
            return buffer.insert(indexOf, replacement).toString();
        }
        return text;
    }

    /**
     * Acts only while sceneIndex is below 9. In paired mode scenes 0 to 5 map in pairs to 9, 10
     * and 11 (4 and 5 give 11), and scenes 6, 7 and 8 give 2, 4 and 0. Otherwise demoStep moves on
     * before it is read, so the first call picks sequence[1]. After the last of its 21 entries it
     * goes back to 0.
     */
    private static void cycleDemoStep() {
        int[] sequence = {0, 1, 0, 1, 0, 1, 6, 2, 3, 2, 3, 2, 3, 7, 4, 5, 4, 5, 4, 5, 8};
        Game game = Game.instance;
        int scene = game.sceneIndex;
        if (game.sceneIndex < 9) {
            if (pairedDemo) {
                int next;
                if (game.sceneIndex < 6) {
                    next = (scene - scene % 2) / 2 + 9;
                } else {
                    next = (scene - 5) * 2 % 6;
                }
                game.setScene(next, false);
            } else {
                demoStep++;
                if (demoStep == sequence.length) {
                    demoStep = 0;
                }
                game.setScene(sequence[demoStep], false);
            }
        }
    }
	/**
	 * Drives the animation of the highlighted row's marker: the marker frame is `score2 % frames`,
	 * where `frames` is the size of sprite group 16, so any non-negative value cycles through the
	 * group.
	 */
	public static int	score2 = 0;
	
	/**
	 * When `frameEnd - frameStart` exceeds 7 the team-select header draws a scroll arrow, meaning
	 * there are more entries than fit on one page.
	 */
	private static int frameStart;
	private static int frameEnd;
	static Graphics overlayGraphics;
	public static boolean done = false;
	/**
	 * When set, the statistics list drops ten rows and the footer hint 297 is not shown.
	 */
	static boolean captive = false;
	public static int subPhase;
	public static int globalFlag;
	static Graphics tempGraphics2;
	private static boolean showRoster = false;
	
	/**
	 * Draws the frame for the screen in `levelId` and handles its keys, then advances `animFrame`;
	 * it must run once per frame, because blinking, scrolling and the `animatingFlag` full redraw
	 * all count on being called again.
	 */
	private static void paintScreen() {
		switch (levelId) {
		case 3:
		{
			// 1 when `cameraX` is 99, the game phase is not 0, `phase2` is 2 or 6, or phase 9 has
			// finished its round; otherwise 0.
			int altMode = (cameraX == 99 ? 1 : 0) == 0 && GameState.phase == 0 && phase2 != 2 && phase2 != 6
					&& (GameState.phase != 9 || !isRoundOver()) ? 0 : 1;
			int itemCount = confirmExit ? dataX.length : altMode != 0 ? dataBuffer.length - 2 : dataBuffer.length;
			// On the first frame the pause menu repaints what lies under it: the replay if
			// `confirmExit` is set, otherwise the scene around the camera and the command bar.
			if (animatingFlag) {
				if (confirmExit) {
					replayEvents();
				} else {
					drawAroundCamera(viewX, viewY);
					drawScene();
					updateCommandBar();
				}
				drawBackdrop(true, true);
				animatingFlag = false;
			}
			choices = new int[]{562, 194, 199, 200};
			int length = choices.length;
			// Draws the four pause options from `choices` at 40,75, highlighting row
			// `comboStreak`.
			drawMenuItems(screenGraphics, 40, 75, length, comboStreak, choices, 0, false);
			String score = sideNames[0] + " " + GameState.active2.score2 + ":" + GameState.activeAi.score2 + " "
					+ sideNames[1];
			// The score line is only shown while `phase2` is 0.
			if (phase2 == 0) {
				drawTextBox(score, 0, 39, 240, 15, 4766212);
			}
			drawTitleBar(strings[252], !confirmExit, true);
			// Moves the highlight over the four rows, wrapping at the ends.
			comboStreak = stepToward(1, 16, comboStreak, length, true);
			int selection = comboStreak;
			// Confirm: the first `setState` picks 4 only to resume play (row 1 outside replay) and
			// 2 otherwise. Row 0 also shuts the engine down, row 1 in replay restarts playback in
			// screen 50, and rows 2 and 3 open confirmation 124 with `choiceIndex` 0 or 1.
			if (isKeyPressed(8448)) {
				setState(selection == 1 && !confirmExit ? 4 : 2);
				if (selection == 0) {
					exitGame();
				}
				if (selection == 1) {
					if (confirmExit) {
						replayEvents();
						setState2(50);
						confirmExit = false;
						break;
					}
					paused2 = false;
					break;
				}
				if (selection == 2) {
					choiceIndex = 0;
					setState2(124);
					break;
				}
				choiceIndex = 1;
				setState2(124);
				break;
			}
			// Key 4096 leaves the pause menu and resumes play, except when the menu was opened
			// from a replay.
			if (isKeyPressed(4096) && !confirmExit) {
				setState(4);
				paused2 = false;
			}
			break;
		}
		case 50:
		{
			// Replay frame: advance playback first, so the control bar drawn below shows the
			// updated position.
			playbackStep();
			if (needsReset) {
				initParticles();
				needsReset = false;
			}
			if (difficulty2 == 2) {
				updateSnow();
			} else if (difficulty2 == 1) {
				updateRain();
			}
			// Key 256 toggles pause; the same key at the end of the replay also counts towards
			// leaving, as the next test shows.
			if (isKeyPressed(256)) {
				paused = !paused;
			}
			// The replay stays on screen unless key 4096 is pressed or playback is at `laneBefore`
			// and key 256 is pressed; in those cases it falls through to the exit steps below.
			if (!isKeyPressed(4096) && (currentPos != laneBefore || !isKeyPressed(256))) {
				// Replay controls and progress bar
				int barTop = 320 - charWidths[2];
				drawCommandBar(224, false);
				// The label blinks, visible for frames 0 to 4 of every ten.
				if (animFrame % 10 < 5) {
					drawText(screenGraphics, strings[455], 5, 12, 0, 17, 0);
				}
				for (int side = 0; side < 2; side++) {
					// Pressing or holding key 64 lights the left arrow and key 4 the right one in
					// yellow; either unpauses playback.
					if ((!isKeyPressed(64) && !isKeyHeld(64) || side != 0) && (!isKeyPressed(4) && !isKeyHeld(4) || side != 1)) {
						screenGraphics.setColor(16777215);
					} else {
						screenGraphics.setColor(251, 207, 2);
						paused = false;
					}
					drawText(screenGraphics, side == 0 ? "4" : "6", (side == 0 ? 3 : 75) + panelX, 320, 2, 9, 0);
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.fillRect((side == 0 ? 21 : 62) + panelX, barTop, 2, 8);
					screenGraphics.fillTriangle((side == 0 ? 21 : 64) + panelX, barTop,
							(side == 0 ? 13 : 72) + panelX, barTop + 4,
							(side == 0 ? 22 : 62) + panelX, barTop + 4 + 4);
				}
				screenGraphics.setColor(16777215);
				screenGraphics.drawRect(24 + panelX, barTop + 1, 36, 5);
				screenGraphics.setColor(228, 140, 6);
				int progress = currentPos - laneNow;
				int total = laneBefore - laneNow;
				// Positions wrap around the 2580-entry event ring
				if (progress < 0) {
					// Example: `laneNow` 2500, `laneBefore` 100 and `currentPos` 20 give progress
					// 20 + 2580 - 2500 = 100 and total 100 + 2580 - 2500 = 180, so the bar is 35 *
					// 100 / 180 = 19 pixels wide; equal start and end count as the whole ring of
					// 2580.
					progress = currentPos + 2580 - laneNow;
				}
				if (total <= 0) {
					total = laneBefore + 2580 - laneNow;
				}
				screenGraphics.fillRect(25 + panelX, barTop + 2, 35 * progress / total, 4);
				screenGraphics.setColor(16711680);
				// At the end of the replay a solid square is drawn; otherwise a blinking pause or
				// play symbol follows `paused`.
				if (currentPos == laneBefore) {
					screenGraphics.fillRect(90 + panelX, barTop + 1, 8, 8);
				} else if (animFrame % 10 < 5) {
					if (paused) {
						screenGraphics.fillRect(90 + panelX, barTop + 1, 4, 8);
						screenGraphics.fillRect(96 + panelX, barTop + 1, 4, 8);
					} else {
						screenGraphics.fillTriangle(91 + panelX, barTop, 99 + panelX, barTop + 4, 91 + panelX,
								barTop + 4 + 4);
					}
				}
				drawText(screenGraphics, "5", 105 + panelX, 320, 2, 9, 0);
				break;
			}
			paused = true;
			fullRedraw = true;
			GameState.foundTarget = true;
			// Leaving the replay resets through `reset` when `canLeave` holds and either
			// `bonusLevel` is negative or it is positive and `hasBonusTurn` agrees;
			// `gradeLevel` runs first in the positive case. In every other case play
			// resumes with state 4.
			if (canLeave && (bonusLevel < 0 || bonusLevel > 0 && hasBonusTurn())) {
				if (bonusLevel > 0) {
					gradeLevel();
				}
				reset();
				nextMenu = 136;
				break;
			}
			setState(4);
			break;
		}
		case 51:
			// First frame of the comparison screen: the slots and the mask are cleared, then, if
			// an entry is being compared, bit n is set for each of the six stats where the
			// highlighted 14-byte record is lower than the compared one.
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				selectedSlot = 0;
				hoverSlot = 0;
				difficulty = 0;
				if (compareIndex != -1) {
					int base = 0 + comboStreak * 14;
					int otherBase = 0 + compareIndex * 14;
					// Example: if only stats 0 and 2 are lower, the mask becomes 1 + 4 = 5.
					for (int stat = 0; stat < 6; stat++) {
						if (cellData[base + altIndexTable[stat]] < cellData[otherBase + altIndexTable[stat]]) {
							difficulty |= (byte) (1 << stat);
						}
					}
				}
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			drawPanel();
			// Footer text depends on `idle`; the panel itself is redrawn every frame.
			if (idle) {
				drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			} else {
				drawTextBox(strings[20] + " - " + strings[283], 0, 286, 240, 15, 4766212);
			}
			if (animatingFlag) {
				drawTitleBar(strings[12], true, !paused2);
				animatingFlag = false;
			}
			handleKeys();
			break;
		case 101:
		{
			// Plays sound 10 only when the global frame counter reads 1, so it is requested at
			// most once per run of `animFrame`.
			if (animFrame == 1 && musicOn) {
				playSound2(10);
				if (canRetreat) {
					musicOn = false;
				}
			}
			// On the first frame the whole background is drawn; on later frames only the region
			// under the loading icon is cleared, which keeps the animated icon from smearing.
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			} else {
				screenGraphics.setClip(140, 140, 100, 146);
				drawBackground();
			}
			Actor loader = loadingIcon;
			loadingIcon.sprite.draw(screenGraphics, 182, 289, false, false, loadingIcon.frameImage, 0);
			loadingIcon.advanceFrame();
			if (!loader.frameDone) {
				drawFlash2();
			}
			// In auto mode, sound is stopped once the loading animation reaches frame 9 at step 4;
			// any exception from stopping it is ignored so drawing goes on.
			if (autoMode && loader.frameIndex >= 9 && loader.frameStep == 4) {
				try {
					stopSound();
				} catch (Exception ignored) {}
			}
			// Nine ids are listed but only the first seven are drawn, starting at 32,58.
			choices = new int[]{561, 562, 37, 30, 38, 32, 33, 35, 36};
			drawMenuItems(screenGraphics, 32, 58, 7, comboStreak, choices, 0, false);
			// The two arrow areas, 98 pixels above and below `arrowY`, are cleared on later frames
			// before `drawHoverItem` redraws the arrow.
			int arrowY = 154;
			int arrowType = 0;
			if (menuIndex == 0) {
				arrowType = 6;
			} else if (menuIndex == 2) {
				arrowType = 5;
			}
			if (!animatingFlag) {
				screenGraphics.setClip(85, arrowY + 98, 11, 10);
				drawBackground();
				screenGraphics.setClip(85, arrowY - 98 - 10, 11, 10);
				drawBackground();
			}
			drawHoverItem(85, arrowY, 106, arrowType);
			if (animatingFlag) {
				drawTitleBar(strings[0], false, true);
				animatingFlag = false;
			}
			drawTextBox(strings[283], 0, 286, 240, 15, 4766212);
			handleKeys();
			drawSelectionFrame2();
			break;
		}
		case 102:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			}
			// Board type 0 shows all nine options, others two; opened from in-game menu 120 it is
			// always two.
			int rows = boardType == 0 ? 9 : 2;
			if (menuState2 == 120) {
				rows = 2;
			}
			choices = new int[]{129, 130, 131, 132, 133, 134, 135, 136, 137};
			// Centres the list around y 137: nine rows give top 137 - 100 = 37, two rows give 137
			// - 30 = 107.
			int top = 137 - (rows + 1) * 20 / 2;
			if (animatingFlag) {
				drawRoundedOutline(8, top, 223, rows * 24 + 14, 3, 7104883);
				drawRoundedFill(8, top, 223, rows * 24 + 14, 3, 16777215, true);
			}
			int frames = menuActor.sprite.getGroup(16);
			for (int row = 0; row < rows; row++) {
				// After the first frame only the highlighted row is redrawn, with the animated
				// marker from sprite group 16; other rows keep what was drawn before.
				if (animatingFlag || row == comboStreak) {
					int rowY = top + 11 + row * 24;
					int textX = 18;
					if (row == comboStreak) {
						menuActor.sprite.drawAt(screenGraphics, 16, score2 % frames, textX, rowY, 0, 0);
					} else {
						menuActor.sprite.drawAt(screenGraphics, 15, 0, textX, rowY, 0, 0);
					}
					menuActor.sprite.drawAt(screenGraphics, 12, 0, 137, rowY + 2, 0, 0);
					if (row == comboStreak) {
						drawMenuItem(173, rowY + 4, 38, 1, 0);
					}
					int labelY = rowY + (charWidths[1] / 2 + 2);
					textX += 5;
					drawText(screenGraphics, strings[choices[row]], textX, labelY, 1, 17, row == comboStreak ? 1 : 5);
					String value = "";
					switch (row) {
					case 0:
						value = timeTable[difficulty3] + " " + strings[115];
						break;
					case 1:
						value = strings[146 + aiDelay];
						break;
					case 2:
						value = strings[238 + cursorPos];
						break;
					case 3:
						// Rows 3 to 8 show `strings[138]` when the setting is at its top value and
						// otherwise a string chosen by offset from that setting's own base.
						value = strings[speedLevel == 3 ? 138 : 140 + speedLevel];
						break;
					case 4:
						value = strings[difficulty2 == 3 ? 138 : 152 + difficulty2];
						break;
					case 5:
						value = strings[hintLevel == 2 ? 138 : 155 + hintLevel];
						break;
					case 6:
						value = strings[ammoSetting == 4 ? 138 : 157 + ammoSetting];
						break;
					case 7:
						value = strings[253 + (musicOn2 ? 0 : 1)];
						break;
					case 8:
						if (mapSetting == 4) {
							value = strings[159];
							break;
						}
						value = strings[mapSetting == 5 ? 138 : 161 + mapSetting];
						break;
					default:
						break;
					}
					drawText(screenGraphics, value, 173, labelY + 1, 1, 18, 4);
				}
			}
			if (menuState2 != 120) {
				drawTextBox(strings[17] + " - " + strings[14], 0, 286, 240, 15, 4766212);
			}
			if (animatingFlag) {
				drawTitleBar(strings[1], true, menuState2 != 120);
				animatingFlag = false;
			}
			// The highlight wraps over the visible rows; then keys 64 and 4 change the value of
			// whichever row is highlighted.
			comboStreak = stepToward(1, 16, comboStreak, rows, true);
			if (comboStreak == 0) {
				difficulty3 = stepToward(64, 4, difficulty3, 5, false);
			}
			if (comboStreak == 1) {
				aiDelay = stepToward(64, 4, aiDelay, 6, false);
			} else if (comboStreak == 2) {
				cursorPos = stepToward(64, 4, cursorPos, 2, false);
			} else if (comboStreak == 3) {
				speedLevel = stepToward(64, 4, speedLevel, 4, false);
			} else if (comboStreak == 4) {
				// Only this row wraps, and each `difficulty2` value fixes `mapSetting`: 0 gives 0,
				// 1 gives 4 and anything else 5.
				difficulty2 = stepToward(64, 4, difficulty2, 4, true);
				if (difficulty2 == 0) {
					mapSetting = 0;
				} else if (difficulty2 == 1) {
					mapSetting = 4;
				} else {
					mapSetting = 5;
				}
			} else if (comboStreak == 5) {
				hintLevel = stepToward(64, 4, hintLevel, 3, false);
			} else if (comboStreak == 6) {
				ammoSetting = stepToward(64, 4, ammoSetting, 5, false);
			} else if (comboStreak == 7) {
				if (isKeyPressed(64) || isKeyPressed(4)) {
					musicOn2 = !musicOn2;
				}
			} else if (comboStreak == 8) {
				mapSetting = stepToward(64, 4, mapSetting, 6, false);
			}
			handleKeys();
			break;
		}
		case 103:
		{
			// Cleared every frame so a footer hint appears only when a later branch sets it.
			bottomY = -1;
			String info = "";
			if (animatingFlag) {
				drawBackdrop(true, false);
				difficulty = 0;
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				// Bit n of the mask is set when side 0's stat n is higher than side 1's, but only
				// once the first side has picked and only in the two-sided layout.
				if (selectedIndex > 0 && boardType == 0) {
					for (int stat = 0; stat < 6; stat++) {
						if (sideStats[0][indexTable[stat]] > sideStats[1][indexTable[stat]]) {
							difficulty += 1 << stat;
						}
					}
				}
			}
			// `hasHighlight` switches from the team grid to a paged item list.
			if (hasHighlight) {
				if (comboStreak == 7 && gameMode == 4) {
					drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
					drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);
					drawLabeledIcon(17, 193, strings[431], 1, 4, 2, true);
					drawMenuItem(120, 197, 72, 1, 0);
					drawText(screenGraphics, strings[244], 103, 74, 2, 2, 5);
					drawText(screenGraphics, strings[449], 185, 74, 2, 2, 5);
					for (int line = firstVisible; line < 2 + firstVisible; line++) {
						int item = line % 8 + 8 * comboStreak;
						int color = 5;
						// The `bonusCounter` row gets an orange bar and text colour 1; the
						// `highlightIndex` item, when selection is shown, gets the other bar and
						// colour 3.
						if (item % 8 == bonusCounter || item == highlightIndex && showSelection) {
							screenGraphics.setColor(item % 8 == bonusCounter ? 16739340 : 4766212);
							screenGraphics.fillRect(48, 94 + (line - firstVisible) * 21, 182, 14);
							color = item % 8 == bonusCounter ? 1 : 3;
						}
						// The cursor item's icon blinks: it is skipped for five of every ten
						// frames.
						if (item != cursor || animFrame % 10 < 5) {
							if (itemIds[item] != -1) {
								drawIcon(screenGraphics, itemIds[item], 27, 94 + (line - firstVisible) * 21);
							} else {
								screenGraphics.setClip(0, 0, 240, 320);
								screenGraphics.setColor(3618872);
								screenGraphics.fillRect(27, 94 + (line - firstVisible) * 21, 21, 14);
							}
							drawFrame(screenGraphics, 1, 27, 94 + (line - firstVisible) * 21);
						}
						drawText(screenGraphics, "" + (itemIds[item] != -1 ? equipNames[item] : strings[468]), 103,
								98 + (line - firstVisible) * 21, 2, 2, color);
						drawText(screenGraphics, "" + (item == cursor ? strings[450] : strings[451]), 185,
								98 + (line - firstVisible) * 21, 2, 2, color);
					}
				} else {
					drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
					drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);
					drawLabeledIcon(17, 193,
							strings[gameMode > 3 && gameMode < 6 ? 29 : 209] + " " + (char) (65 + comboStreak),
							1, 4, 2, true);
					bottomY = 298;
					drawText(screenGraphics, strings[244], 103, 74, 1, 2, 5);
					drawText(screenGraphics, strings[449], 185, 74, 1, 2, 5);
					// Page size by mode: 4 up to mode 3, half of `slotCount` in mode 4,
					// `sizeTable` in mode 5, and 8 above.
					int offset = 0;
					int perPage;
					if (gameMode <= 3) {
						perPage = 4;
					} else if (gameMode < 5) {
						perPage = slotCount >> 1;
					} else if (gameMode == 5) {
						perPage = sizeTable[sizeIndex];
					} else {
						perPage = 8;
					}
					for (int line = firstVisible; line < 4 + firstVisible; line++) {
						int marker = 0;
						int color = 5;
						int item = line % perPage + perPage * comboStreak;
						if (item % perPage == bonusCounter || item == highlightIndex && showSelection) {
							screenGraphics.setColor(item % perPage == bonusCounter ? 16739340 : 4766212);
							screenGraphics.fillRect(48, 94 + (line - firstVisible) * 21, 182, 14);
							color = item % perPage == bonusCounter ? 1 : 3;
						}
						if (item != cursor || animFrame % 10 < 5) {
							if (itemIds[item] != -1) {
								drawIcon(screenGraphics, itemIds[item], 27, 94 + (line - firstVisible) * 21);
							} else {
								screenGraphics.setClip(0, 0, 240, 320);
								screenGraphics.setColor(3618872);
								screenGraphics.fillRect(27, 94 + (line - firstVisible) * 21, 21, 14);
							}
							drawFrame(screenGraphics, 1, 27, 94 + (line - firstVisible) * 21);
						}
						drawText(screenGraphics, "" + (itemIds[item] != -1 ? equipNames[item] : strings[468]), 103,
								98 + (line - firstVisible) * 21, 2, 2, color);
						drawText(screenGraphics, "" + (item == cursor ? strings[450] : strings[451]), 185,
								98 + (line - firstVisible) * 21, 2, 2, color);
					}
					// The scroll arrow is drawn whenever the page size differs from four.
					if (perPage != 4 || sizeTable[sizeIndex] != 4 && gameMode == 5) {
						drawHoverItem(120, 121, 60, 0);
					}
					if (gameMode != 5) {
						drawMenuItem(120, 197, 72, 1, 0);
					}
				}
			} else {
				screenGraphics.setClip(0, 0, 240, 320);
				// Each page shows eight columns, so `cursorIndex` 19 shows page 2.
				int page = cursorIndex >> 3;
				if (animatingFlag) {
					screenGraphics.setColor(15132394);
					screenGraphics.fillRect(6, 83, 229, 12);
					drawRoundedOutline(5, 46, 226, 113, 4, 7170676);
					drawRoundedFill(5, 46, 226, 113, 4, 13816534, true);
					screenGraphics.setColor(15394538);
					screenGraphics.fillRect(6, 82, 226, 13);
					screenGraphics.setColor(7170676);
					screenGraphics.drawLine(5, 82, 235, 82);
					screenGraphics.drawLine(5, 95, 235, 95);
					screenGraphics.drawLine(119, 46, 119, 163);
					screenGraphics.drawLine(120, 46, 120, 163);
					menuActor.sprite.drawAt(screenGraphics, 17, 0, 95, 32, 0, 0);
					// Board type 0 draws both sides' headers, other types only the left one;
					// before the first pick the right side shows a blank box and placeholder
					// texts.
					for (int side = 0; side < (boardType == 0 ? 2 : 1); side++) {
						if (selectedIndex == 0 && side == 1) {
							screenGraphics.fillRect(172, 55, 21, 14);
						} else {
							// `isPlayable` ids are drawn with icon id -1 instead of their own.
							drawIcon(screenGraphics, isPlayable(blankSlots[side]) ? -1 : blankSlots[side],
									side == 0 ? 47 : 172, 55);
						}
						drawFrame(screenGraphics, isPlayable(blankSlots[side]) ? -1 : blankSlots[side],
								side == 0 ? 47 : 172, 55);
						screenGraphics.setClip(0, 0, 240, 320);
						drawText(screenGraphics, selectedIndex == 0 && side == 1 ? strings[469] : sideNames[side],
								side == 0 ? 58 : 182, 72, 2, 2, 5);
						drawText(screenGraphics, strings[222], 10 + side * 116, 85, 2, 1, 4);
						drawText(screenGraphics, selectedIndex == 0 && side == 1 ? strings[467] : playerNames[side],
								110 + side * 116, 85, 2, 4, 4);
					}
					drawStatFrame(difficulty, 62, 128, 22, false);
					if (boardType == 0) {
						int sameSlot = blankSlots[0] == blankSlots[1] ? 1 : 0;
						drawStatChart(62, 128, 2, sideStats[0], 0, 1, 16777215);
						if (selectedIndex > 0) {
							drawStatFrame(difficulty, 178, 128, 22, false);
							drawStatChart(178, 128, 2, sideStats[1], 0, 2, 16777215);
						}
					}
					if (boardType == 1 || boardType == 2 || boardType == 4) {
						drawStatChart(62, 128, 2, sideStats[0], 0, 1, 16777215);
					}
					drawRoundedOutline(5, 167, 226, 110, 4, 7170676);
					drawRoundedFill(5, 167, 226, 110, 4, 13816534, true);
					menuActor.sprite.drawAt(screenGraphics, 14, 0, 58, 174, 0, 0);
					drawText(screenGraphics, strings[434 + (page > 15 ? page - 16 : page)], 120, 177, 2, 2, 4);
					if (frameEnd - frameStart > 7) {
						drawHoverItem(120, 175, 81, 2);
					}
				} else {
					screenGraphics.setColor(13816534);
					screenGraphics.fillRect(11, 191, 218, 86);
				}
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 8; col++) {
						// Cell (row, col) of the current page is tile `mapData[row][page * 8 +
						// col]`, drawn at x 15 + col * 27 and y 196 + row * 21.
						short tile = mapData[row][page * 8 + col];
						if (tile != -1) {
							drawIcon(screenGraphics, isPlayable(tile) ? -1 : (int) tile, 15 + col * 27, 196 + row * 21);
							drawFrame(screenGraphics, tile, 15 + col * 27, 196 + row * 21);
						}
					}
				}
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(16777215);
				// Double frames mark the picked cells of sides that have already chosen, when side
				// 0's chosen column falls on the page shown.
				for (int side = 0; side < 2; side++) {
					if (selectedIndex > side && slots[1] / 8 == cursorIndex / 8) {
						screenGraphics.drawRect(15 + slots[side * 2 + 1] % 8 * 27 - 1, 196 + slots[side * 2] % 8 * 21 - 1, 22, 15);
						screenGraphics.drawRect(15 + slots[side * 2 + 1] % 8 * 27 - 2, 196 + slots[side * 2] % 8 * 21 - 2, 24, 17);
					}
				}
				int cursorFrames = menuActor.sprite.getGroup(32);
				// The cursor uses sprite group 32 for the first pick and 33 for the second, and is
				// hidden one frame in seven.
				if (selectedIndex < 2 && animFrame % 7 < 6) {
					menuActor.sprite.drawAt(screenGraphics, selectedIndex == 0 ? 32 : 33, animFrame % cursorFrames,
							13 + cursorIndex % 8 * 27 - 2, 192 + selectedRow * 21 - 1, 0, 0);
				}
			}
			// The footer's stats come from the tile under the cursor, which is read even when the
			// grid is not shown.
			short selected = mapData[selectedRow][cursorIndex];
			if (boardType == 0 || gameMode == 0) {
				info = info + sideNames[selectedIndex] + ":" + strings[457];
				// Stored values are unsigned bytes
				for (int stat = 0; stat < 3; stat++) {
					// Example: a stored byte of -56 reads as -56 + 256 = 200.
					info = info + (boardBackup[3 * selected + stat] + (boardBackup[3 * selected + stat] < 0 ? 256 : 0))
							+ strings[457] + strings[275 + stat] + strings[458];
				}
			}
			String footer;
			// Footer choice: `frame` 40 shows a side message for playable picks, battle and list
			// views use their own layouts, and mode 5 shows only `strings[283]`.
			if (frame == 40) {
				if (isPlayable(blankSlots[selectedIndex])) {
					footer = sideNames[selectedIndex] + strings[402] + "    " + strings[284];
				} else {
					footer = info + strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "");
				}
			} else if (inBattle) {
				footer = info + strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "");
			} else if (hasHighlight) {
				footer = (bottomY != -1 ? strings[bottomY] : "") + info;
			} else if (gameMode == 5) {
				footer = strings[283];
			} else {
				footer = strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "") + info;
			}
			drawTextBox(footer, 0, 286, 240, 15, 4766212);
			if (animatingFlag) {
				drawTitleBar(strings[2], true, true);
				animatingFlag = false;
			}
			handleKeys();
			refreshTimer();
			break;
		}
		case 104:
		{
			// The preview screen's static part is drawn once: both sides' names, icons and the two
			// texts chosen through `zoneBonus` from `sideStats` entries 6 and 7.
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawRoundedOutline(5, 46, 226, 113, 4, 7170676);
				screenGraphics.setColor(7170676);
				screenGraphics.drawLine(5, 82, 235, 82);
				screenGraphics.drawLine(5, 83, 235, 83);
				screenGraphics.drawLine(119, 46, 119, 222);
				screenGraphics.drawLine(120, 46, 120, 222);
				menuActor.sprite.drawAt(screenGraphics, 17, 0, 95, 32, 0, 0);
				drawText(screenGraphics, sideNames[GameState.modeA], 59, 72, 2, 2, 4);
				drawText(screenGraphics, sideNames[1 - GameState.modeA], 181, 72, 2, 2, 4);
				// Board type 0 uses the chosen slot as the icon id; other types map it through
				// `itemIds`.
				drawIcon(screenGraphics,
						boardType == 0 ? blankSlots[GameState.modeA] : (int) itemIds[blankSlots[GameState.modeA]], 49, 53);
				drawIcon(screenGraphics,
						boardType == 0 ? blankSlots[1 - GameState.modeA] : (int) itemIds[blankSlots[1 - GameState.modeA]],
						170, 53);
				drawFrame(screenGraphics, 1, 49, 53);
				drawFrame(screenGraphics, 1, 170, 53);
				drawRoundedOutline(5, 164, 226, 55, 4, 7104883);
				for (int side = 0; side < 2; side++) {
					// `120 + (side * 2 - 1) * 58` puts side 0 at x 62 and side 1 at x 178.
					drawText(screenGraphics, strings[116], 120 + (side * 2 - 1) * 58, 169, 1, 2, 4);
					drawText(screenGraphics, strings[117 + zoneBonus(sideStats[side][6], 6)], 120 + (side * 2 - 1) * 58,
							187, 2, 2, 4);
					drawWrappedText(wrapText(strings[121 + zoneBonus(sideStats[side][7], 7)], 96),
							120 + (side * 2 - 1) * 58, 201, 10, 1, 2, 4, -1, false, true);
				}
			}
			screenGraphics.setClip(0, 0, 240, 320);
			int frames = menuActor.sprite.getGroup(16);
			menuActor.sprite.drawAt(screenGraphics, 16, score2 % frames, 16, 244, 0, 0);
			menuActor.sprite.drawAt(screenGraphics, 14, 0, 58, 246, 0, 0);
			int labelY = 249;
			drawMenuItem(120, labelY, 68, 1, 0);
			labelY += 4;
			// Each label is `strings[181]` or `strings[182]`, from one half of `pieceIndex`.
			drawText(screenGraphics, strings[181 + (flipView ? pieceIndex / 2 : pieceIndex % 2)], 85, labelY, 2, 18, 4);
			drawText(screenGraphics, strings[181 + (flipView ? pieceIndex % 2 : pieceIndex / 2)], 155, labelY, 2, 18, 4);
			screenGraphics.drawImage(backgroundImage3, 60 - (backgroundImage3.getWidth() >> 1), 124,
					Graphics.LEFT | Graphics.VCENTER);
			screenGraphics.drawImage(backgroundImage3, 180 - (backgroundImage3.getWidth() >> 1), 124,
					Graphics.LEFT | Graphics.VCENTER);
			screenGraphics.setClip(0, 0, 240, 320);
			Actor.playerVehicle.loops = true;
			Actor.playerVehicle.advanceFrame();
			Actor.playerVehicle.setFrameRange(274, false);
			// The same preview frame is drawn for both sides, mirrored on the right, using
			// `GameState.modeA` and `modeB`.
			Actor.playerVehicle.sprite.draw(screenGraphics, 60, 139, Actor.playerVehicle.mirrorX,
					Actor.playerVehicle.mirrorY, Actor.playerVehicle.frameImage, GameState.modeA);
			Actor.playerVehicle.sprite.draw(screenGraphics, 180, 139, !Actor.playerVehicle.mirrorX,
					Actor.playerVehicle.mirrorY, Actor.playerVehicle.frameImage, GameState.modeB);
			drawTextBox(strings[16] + " - " + strings[14], 0, 286, 240, 15, 4766212);
			if (animatingFlag) {
				drawTitleBar(strings[3], true, true);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 105:
		{
			// First frame of the setup screen: the scaled preview area, the unit pointers and both
			// panels are drawn once.
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
				drawRoundedOutline(6, 48, 223, 87, 4, 7104883);
				drawRoundedFill(6, 48, 223, 87, 4, 13816534, true);
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(114, 52, 2, 83);
				screenGraphics.fillRect(114, 91, 118, 4);
				screenGraphics.drawImage(backgroundImage3, 23, 91, Graphics.LEFT | Graphics.VCENTER);
				// Scales the preview box by 320/256 in width and 281/256 in height; an 80×64 image
				// gives 100×70, which `setBounds` places at x 23 - 10 = 13 and y 91 - 70 + 32 =
				// 53.
				int scaledWidth = backgroundImage3.getWidth() * 320 >> 8;
				int scaledHeight = backgroundImage3.getHeight() * 281 >> 8;
				setCourtBounds(23 - (scaledWidth - backgroundImage3.getWidth()) / 2,
						91 - scaledHeight + backgroundImage3.getHeight() / 2, scaledWidth, scaledHeight);
				// One pointer per unit of the first side's eleven, only for those whose state in
				// `GameState.active2` is 0.
				for (int index = 0; index < 11; index++) {
					byte spriteFrame = cellData[0 + index * 14 + 7];
					Unit member = GameState.boards[0].units[index];
					int rank = member.rank;
					// The horizontal position is halved about an offset and both coordinates are
					// scaled by 32 before `projectCourtPoint`; a `posX` of 48 gives -((-16 + 32) << 5) =
					// -512. The pointer is then drawn at `cursorX`, `cursorY`.
					projectCourtPoint(0, -(-16 + (member.posX + 16) / 2 << 5), member.posY << 5);
					if (GameState.active2.units[index].state == 0) {
						drawUnitPointer(projectedX - 3, projectedY - 3, rank, false);
					}
				}
				drawRoundedOutline(6, 174, 223, 87, 4, 7104883);
				drawRoundedFill(6, 174, 223, 87, 4, 16777215, true);
			}
			int frames = menuActor.sprite.getGroup(16);
			// Two option rows; after the first frame only the highlighted one is redrawn.
			for (int option = 0; option < 2; option++) {
				if (animatingFlag || option == comboStreak) {
					int rowY = 197 + 40 * option;
					if (option == comboStreak) {
						menuActor.sprite.drawAt(screenGraphics, 16, score2 % frames, 17, rowY, 0, 0);
					} else {
						menuActor.sprite.drawAt(screenGraphics, 15, 0, 17, rowY, 0, 0);
					}
					menuActor.sprite.drawAt(screenGraphics, 14, 0, 58, rowY + 2, 0, 0);
					if (option == comboStreak) {
						drawMenuItem(120, rowY + charWidths[1] / 2 - 2, 65, 1, 0);
					}
					drawText(screenGraphics, strings[option == 0 ? 12 : 13], 120, 183 + option * 40, 1, 2, 4);
					drawText(screenGraphics, option == 0 ? playerNames[0] : strings[185 + mapIndex], 120,
							206 + option * 40, 1, 18, 4);
				}
			}
			if (animatingFlag) {
				// Column and row counters are drawn once, each followed by its value times ten.
				drawGauge(130, 76, 1, boardColumns);
				drawText(screenGraphics, strings[183], 173, 58, 1, 2, 5);
				drawText(screenGraphics, "" + boardColumns * 10, 214, 73, 1, 2, 5);
				drawGauge(130, 121, 0, boardRows);
				drawText(screenGraphics, strings[184], 173, 103, 1, 2, 5);
				drawText(screenGraphics, "" + boardRows * 10, 214, 118, 1, 2, 5);
				drawTitleBar(strings[193], true, !paused2);
				animatingFlag = false;
			}
			drawTextBox(strings[18] + (paused2 ? "" : " - " + strings[14]), 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		}
		case 106:
			// Cleared every frame; only a non-captive match sets footer hint 297.
			bottomY = -1;
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			screenGraphics.setClip(0, 0, 240, 320);
			drawRoundedOutline(6, 119, 225, 145, 4, 7104883);
			drawRoundedFill(6, 119, 225, 145, 4, 15394538, true);
			if (!captive) {
				bottomY = 297;
			}
			if (showRoster) {
				menuActor.sprite.drawAt(screenGraphics, 31, 0, 85, 84, 0, 0);
				drawText(screenGraphics, sideNames[activeSide], 127, 87, 1, 1, 1);
				drawPortrait(activeSide, 100, 86);
				drawMenuItem(150, 87, 72, 4, 0);
				// The roster scrolls up one pixel per frame and jumps back to the bottom of the
				// box once its last line has passed y 121.
				scrollY--;
				int lineCount = 14 - channelMap[activeSide];
				if (scrollY + lineCount * 13 < 121) {
					scrollY = 264 - charWidths[2] - 2;
				}
				// Starts from the identity order, then applies up to three swaps from
				// `formationData` to find which name appears on each line.
				byte[] order = new byte[21];
				for (int n = 0; n < 21; n++) {
					order[n] = (byte) n;
				}
				// Swap the lineup entries listed in the formation data
				for (int swap = 0; swap < 3; swap++) {
					if (formationData[activeSide * 6 + swap] != -1) {
						byte tmp = order[formationData[activeSide * 6 + swap]];
						order[formationData[activeSide * 6 + swap]] = order[formationData[activeSide * 6 + swap + 3]];
						order[formationData[activeSide * 6 + swap + 3]] = tmp;
					}
				}
				// Only lines inside the box, y 129 to its bottom, are drawn. The first eleven show
				// the unit's rank text and `sortKey`; later lines show `strings[464]` and
				// `maxRows`.
				for (int line = 0; line < lineCount; line++) {
					if (scrollY + line * 13 >= 129 && scrollY + line * 13 <= 264 - charWidths[2] - 2) {
						drawText(screenGraphics, "" + (line + 1), 30, scrollY + line * 13 + 3, 2, 1, 5);
						drawText(screenGraphics,
								line < 11 ? strings[225 + GameState.boards[activeSide].units[line].rank] : strings[464],
								50, scrollY + line * 13 + 3, 2, 1, 5);
						drawText(screenGraphics, labels[activeSide][order[line]], 130, scrollY + line * 13 + 3, 2, 2, 5);
						drawText(screenGraphics,
								"" + (line < 11 ? GameState.boards[activeSide].units[line].facingY : maxRows) + strings[465],
								210, scrollY + line * 13 + 3, 2, 4, 5);
					}
				}
			} else {
				int leftIcon = boardType == 0 ? blankSlots[GameState.modeA] : (int) itemIds[blankSlots[GameState.modeA]];
				menuActor.sprite.drawAt(screenGraphics, 31, 0, -67, 82, 0, 0);
				menuActor.sprite.drawAt(screenGraphics, 31, 0, 157, 82, 0, 0);
				drawIcon(screenGraphics, leftIcon, 43, 84);
				drawFrame(screenGraphics, leftIcon, 43, 84);
				drawText(screenGraphics, labels2[leftIcon], 8, 85 + charOffsets[1] - 3, 1, 1, 1);
				int rightIcon = boardType == 0 ? blankSlots[GameState.modeB] : (int) itemIds[blankSlots[GameState.modeB]];
				drawIcon(screenGraphics, rightIcon, 176, 84);
				drawFrame(screenGraphics, rightIcon, 176, 84);
				drawText(screenGraphics, labels2[rightIcon], 232, 85 + charOffsets[1] - 3, 1, 4, 1);
				drawText(screenGraphics, "" + (flipView ? GameState.active2.score2 : GameState.activeAi.score2)
						+ strings[459] + (flipView ? GameState.activeAi.score2 : GameState.active2.score2),
						120, 99 + charOffsets[0], 0, 10, 0);
				int lineCount;
				// Row count: ten when `cameraX` is 100, 110 when the combined score exceeds 100,
				// and otherwise ten statistics rows plus the event rows.
				if (cameraX == 100) {
					lineCount = 10;
				} else if (GameState.active2.score2 + GameState.activeAi.score2 > 100) {
					lineCount = 110;
				} else {
					lineCount = 10 + extraRows;
				}
				if (captive) {
					lineCount -= 10;
				}
				int eventRows = extraRows;
				scrollY--;
				if (scrollY + lineCount * 13 < 121) {
					scrollY = 264 - charWidths[2] - 2;
				}
				// Event lines come first, then the statistics rows
				for (int line = 0; line < lineCount; line++) {
					int stat = line - eventRows;
					int stripe = line % 2 * 3;
					if (scrollY + line * 13 >= 129 && scrollY + line * 13 <= 264 - charWidths[2] - 2) {
						String text = strings[265 + stat];
						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(10, scrollY + line * 13 - 1, 221, 9);
						if (line < eventRows) {
							text = "";
							// Each event takes six bytes at `line * 6`; differing bytes 0 and 2
							// add `strings[428]` in front.
							if (eventBuffer2[line * 6] != eventBuffer2[line * 6 + 2]) {
								text = text + strings[428];
							}
							// Side 0 events store a player id that is searched for in byte 8 of
							// the 21 `cellData` records; side 1 events index `labels[1]` directly.
							if (eventBuffer2[line * 6 + 2] == 0) {
								for (int player = 0; player < 21; player++) {
									if (eventBuffer2[line * 6 + 1] == cellData[0 + player * 14 + 8]) {
										text = text + labels[0][player] + " ";
										break;
									}
								}
							} else {
								text = text + labels[1][eventBuffer2[line * 6 + 1]] + " ";
							}
							// -1 appends `strings[219]`, -2 appends nothing, and any other value
							// is printed as a minute with an apostrophe.
							if (eventBuffer2[line * 6 + 3] == -1) {
								text = text + strings[219];
							} else if (eventBuffer2[line * 6 + 3] != -2) {
								text = text + " " + eventBuffer2[line * 6 + 3] + "'";
							}
						}
						if (line > eventRows - 1) {
							int left = hitCounts[GameState.modeA][stat];
							int right = hitCounts[GameState.modeB][stat];
							// Stats 8 and 9 become percentages of stats 10 and 11, with 0 when the
							// divisor is 0; 3 of 4 shows 75%.
							if (stat == 8 || stat == 9) {
								left = hitCounts[GameState.modeA][stat + 2] == 0 ? 0
										: 100 * hitCounts[GameState.modeA][stat] / hitCounts[GameState.modeA][stat + 2];
								right = hitCounts[GameState.modeB][stat + 2] == 0 ? 0
										: 100 * hitCounts[GameState.modeB][stat] / hitCounts[GameState.modeB][stat + 2];
							}
							// The larger of the two values is drawn in colour 7; stats above 7 get
							// a percent sign.
							drawText(screenGraphics, "" + left + (stat > 7 ? "%" : " "), 20, scrollY + line * 13, 2, 1,
									left > right ? 7 : 4);
							drawText(screenGraphics, "" + right + (stat > 7 ? "%" : " "), 220, scrollY + line * 13, 2, 4,
									left < right ? 7 : 4);
						} else {
							int color = 4;
						}
						drawText(screenGraphics, text, 120, scrollY + line * 13, 2, 2, 4);
					}
				}
			}
			drawTextBox(strings[bottomY != -1 ? bottomY : 14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[8], false, true);
			handleKeys();
			break;
		case 107:
			fullRedraw = true;
			// Restarts the replay from its first ring position and returns to screen 50 with both
			// replay actors on animation 0.
			currentPos = laneNow;
			setState2(50);
			if (replayActorA.frameIndex != 0) {
				replayActorA.setFrameRange(0, false);
			}
			if (replayActorB.frameIndex != 0) {
				replayActorB.setFrameRange(0, false);
			}
			break;
		case 108:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			choices = new int[]{191, 192, 193, 0};
			drawMenuItems(screenGraphics, 38, 101, 4, comboStreak, choices, 0, false);
			drawTitleBar(strings[11], true, true);
			handleKeys();
			break;
		case 109:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			}
			// The mask is cleared so this panel shows no comparison highlights.
			difficulty = 0;
			drawPanel();
			if (animatingFlag) {
				drawTitleBar(strings[10], true, true);
				animatingFlag = false;
			}
			handleKeys();
			break;
		case 110:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawRoundedOutline(10, 164, 220, 102, 4, 7104883);
				drawRoundedFill(10, 164, 220, 102, 4, 13816534, true);
				// The dialog text depends on the highlighted row; modes 4 and 5 use strings two
				// ids further on.
				if (comboStreak == 0) {
					drawText(screenGraphics, strings[256 + (gameMode >= 4 && gameMode <= 5 ? 1 : 0) * 2], 120, 174, 2, 2, 5);
					drawText(screenGraphics, strings[260], 120, 192, 2, 2, 5);
					drawWrappedText(wrapText(strings[261], 200), 120, 210, 9, 1, 2, 5, -1);
				} else if (exitFlag && countdown >= 0) {
					drawIcon(screenGraphics, itemIds[blankSlots[0]], 55, 183 + charWidths[2] - charOffsets[2] - 14);
					loadUnit(0, itemIds[blankSlots[0]], 0);
					drawText(screenGraphics, sideNames[0], 92, 183, 2, 1, 5);
				} else {
					drawWrappedText(wrapText(strings[257 + (gameMode >= 4 && gameMode <= 5 ? 1 : 0) * 2], 200), 120, 184,
							9, 1, 2, 5, -1);
				}
				drawTitleBar(strings[202], true, countdown != -1 && exitFlag || comboStreak == 0);
				animatingFlag = false;
			}
			choices = new int[]{201, 202};
			drawMenuItems(screenGraphics, 40, 87, 2, comboStreak, choices, 0, false);
			handleKeys();
			break;
		// These screens draw nothing themselves; only the key handling runs.
		case 111:
		case 122:
			handleKeys();
			break;
		case 112:
		{
			drawBackground();
			animTick++;
			// The text sways by up to 2 pixels, changing step every 4 frames through the eight
			// offsets.
			byte[] offsets = {0, 1, 2, 1, 0, -1, -2, -1};
			drawTitleBar(strings[241], false, true);
			drawWrappedText(strings[470] + strings[39 + gameMode - 1] + strings[471], 120 + offsets[animTick / 4 % 8], 120,
					20, 1, 2, 4, -1);
			handleKeys();
			break;
		}
		case 113:
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			drawBackground();
			// The message is centred vertically on y 161 from its line count; the name box below
			// is as wide as the name plus 33 pixels and centred by `(240 - boxWidth) >> 1`.
			if (leftKeyBound && dialogConfirmed) {
				String message = wrapText(strings[347], 184);
				countLines(message);
				drawRoundedOutline(20, 96, 200, 128, 4, 7104883);
				drawRoundedFill(20, 116, 200, 108, 4, 13816534, true);
				drawLabeledIcon(17, 99, strings[240], 1, 1, 2, false);
				drawWrappedText(message, 120, 161 - countLines(message) * charWidths[2] / 2, charWidths[2], 1, 2, 0, -1,
						false, true);
				screenGraphics.setClip(0, 0, 240, 320);
				loadUnit(1, dialogValue, 0);
				int boxWidth = measureText(sideNames[1], 2) + 21 + 4 + 2 + 6;
				int boxY = 206;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(240 - boxWidth >> 1, boxY - 10, boxWidth, 20);
				screenGraphics.setColor(16739340);
				screenGraphics.fillRect((240 - boxWidth >> 1) + 1, boxY - 10 + 1, boxWidth - 1, 19);
				drawText(screenGraphics, sideNames[1], (240 + boxWidth >> 1) - 2, boxY, 2, 20, 1);
				drawFramedIcon(screenGraphics, dialogValue, (240 - boxWidth >> 1) + 4, boxY - 7);
			} else {
				showPanel();
			}
			drawTitleBar(strings[107], false, true);
			handleKeys();
			break;
		case 114:
		case 126:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			bottomY2 = -1;
			drawBackground();
			// Standings view: the ranking list pendingCount - 1 while entries are pending and
			// `countdown` is positive or `flagB` is set; otherwise the bracket from `countdown` 3
			// onwards (18 for board type 4), never for board type 2 or screen 126; otherwise the
			// group table.
			if (pendingCount > 0 && (countdown > 0 || flagB)) {
				drawMenuHeader();
			} else if (countdown >= 3 && boardType != 2 && levelId != 126 && (boardType != 4 || countdown >= 18)) {
				drawBracket();
			} else {
				drawRanking();
			}
			drawTextBox(strings[14] + "   " + (bottomY2 != -1 ? strings[bottomY2] : ""), 0, 286, 240, 15, 4766212);
			// Modes 3 to 5 use a title two ids further on.
			drawTitleBar(strings[5 + (gameMode >= 3 && gameMode <= 5 ? 2 : 0)], levelId == 114, true);
			handleKeys();
			break;
		case 115:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			// Board types 1 and 2 use the list view; all others use the cell view.
			if (boardType != 1 && boardType != 2) {
				drawGridScreen();
			} else {
				drawListScreen();
			}
			drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[9], false, true);
			handleKeys();
			break;
		case 116:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			if (boardType != 1 && boardType != 2) {
				drawGridScreen();
			} else {
				drawListScreen();
			}
			drawTitleBar(strings[6 + (gameMode >= 3 && gameMode <= 5 ? 1 : 0)], true, true);
			handleKeys();
			break;
		case 119:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[35], true, false);
				animatingFlag = false;
			}
			drawMessage(strings[564], 35);
			handleKeys();
			break;
		case 120:
		{
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			// In-game menu length: seven rows when not paused, otherwise two when `phase2` is 2 or
			// 6 and five otherwise; the short menu's ids start three later.
			int shortMenu = phase2 != 2 && phase2 != 6 ? 0 : 1;
			int count = paused2 ? shortMenu != 0 ? 2 : 5 : 7;
			choices = new int[count];
			for (int n = 0; n < count; n++) {
				choices[n] = 102 + n + (shortMenu != 0 ? 3 : 0);
			}
			// Centres the box on y 140: seven rows start at 140 - 84 = 56.
			int top = 140 - count * 24 / 2;
			if (animatingFlag) {
				drawRoundedOutline(8, top, 219, count * 24 + 14, 4, 7104883);
				drawRoundedFill(8, top, 219, count * 24 + 14, 4, 16777215, true);
			}
			int frames = menuActor.sprite.getGroup(16);
			for (int row = 0; row < count; row++) {
				if (animatingFlag || row == comboStreak) {
					int rowY = top + 11 + row * 24;
					if (row == comboStreak) {
						menuActor.sprite.drawAt(screenGraphics, 16, score2 % frames, 16, rowY, 0, 0);
					} else {
						menuActor.sprite.drawAt(screenGraphics, 15, 0, 16, rowY, 0, 0);
					}
					// Only the first four rows, or the first one in the short menu, are toggles
					// with an on/off value.
					if (row < (shortMenu != 0 ? 1 : 4)) {
						menuActor.sprite.drawAt(screenGraphics, 12, 0, 137, rowY + 2, 0, 0);
						if (row == comboStreak) {
							drawMenuItem(173, rowY + 4, 38, 1, 0);
						}
					}
					rowY += 8;
					drawText(screenGraphics, strings[choices[row]], 20, rowY, 1, 17, row == comboStreak ? 1 : 4);
					if (row < (shortMenu != 0 ? 1 : 4)) {
						// Row 0 shows `canRetreat` in the short menu and `musicOn2` otherwise;
						// rows 1 to 3 show `optionOne`, `enableCheat` and `canRetreat`.
						int enabled = row == 0 && (shortMenu != 0 ? canRetreat : musicOn2) || row == 1 && optionOne
								|| row == 2 && enableCheat || row == 3 && canRetreat ? 1 : 0;
						drawText(screenGraphics, strings[253 + (enabled != 0 ? 0 : 1)], 173, rowY + 1, 1, 18, 4);
					}
				}
			}
			if (animatingFlag) {
				drawTitleBar(strings[33], true, comboStreak > (shortMenu != 0 ? 0 : 3) + 0);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 121:
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				animatingFlag = false;
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[106], true, false);
			}
			drawMessage(strings[346], 105);
			handleKeys();
			break;
		case 123:
		{
			int i = 0;
			// Help index by mode: modes 0 and 1 give 0, 2 to 4 give mode minus 1, mode 5 gives 4
			// plus `sizeIndex`, and 6 and 7 give mode plus 3, so mode 6 shows help 304 +
			// `dialogTextIndex` + 9.
			switch (gameMode) {
			case 0:
				i = gameMode;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				i = gameMode - 1;
				break;
			case 5:
				i = gameMode - 1 + sizeIndex;
				break;
			case 6:
			case 7:
				i = gameMode - 1 + 4;
				break;
			default:
				break;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
				drawBackground();
				// A short centred box of height 100 (top (320 - 100) >> 1 = 110) for the general
				// text, a tall one of 170 (top 75) when a team limit or `busy` applies.
				int boxHeight = !hasTeamLimit && !busy ? 100 : 170;
				drawRoundedOutline(10, 320 - boxHeight >> 1, 220, boxHeight, 4, 7104883);
				drawRoundedFill(10, 320 - boxHeight >> 1, 220, boxHeight, 4, 13816534, true);
				if (!hasTeamLimit && !busy) {
					int lines = countLines(strings[304 + dialogTextIndex]);
					int startY = 124 + boxHeight / 2 - lines / 2 * charWidths[2];
					drawWrappedText(strings[304 + dialogTextIndex], 120, startY, charWidths[2], 1, 2, 5, -1, false, true);
				} else {
					drawWrappedText(strings[304 + dialogTextIndex + i], 28, 94, charWidths[2], 1, 1, 5, -1, false, true);
				}
				drawTitleBar(strings[301 + (!hasTeamLimit && !busy ? 0 : 1)], true, true);
			}
			// Confirm leads to screen 122 from the short box and to options 102 from the tall one;
			// key 4096 returns to `menuState2`.
			if (isKeyPressed(8448)) {
				setState2(!hasTeamLimit && !busy ? 122 : 102);
				break;
			}
			if (isKeyPressed(4096)) {
				setState2(menuState2);
			}
			break;
		}
		case 124:
			// The confirmation either draws over the replay or, on its first frame, repaints the
			// game scene; the title comes from `choiceIndex`.
			if (confirmExit) {
				replayEvents();
				drawBackdrop(true, true);
			} else if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				animatingFlag = false;
				if (!paused2) {
					drawBackground();
				}
			}
			drawTitleBar(strings[199 + choiceIndex], false, true);
			choices = new int[]{238, 239};
			drawMenuItems(screenGraphics, 38, 101, 2, comboStreak, choices, 0, false);
			handleKeys();
			break;
		case 125:
		{
			int titleIndex = 0;
			// Record title: pages 0 to 3 keep their index, 4 to 8 add three (7 to 11) and page 9
			// uses 5; indices above 6 read from string 440 onwards, the rest from 39.
			switch (pageIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				titleIndex = pageIndex;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				titleIndex = pageIndex + 3;
				break;
			case 9:
				titleIndex = pageIndex - 4;
				break;
			default:
				break;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					drawBackground();
				}
			}
			drawRoundedOutline(10, 69, 216, 180, 4, 7104883);
			drawRoundedFill(10, 69, 216, 154, 4, 13816534, true);
			int selection = comboStreak;
			drawLabeledIcon(18, 229, strings[titleIndex > 6 ? 440 + (titleIndex - 7) : 39 + titleIndex], 2, 4, 2, true);
			drawMenuItem(120, 233, 72, 1, 0);
			scrollY = 92;
			// 1 when the page's flag byte is not 1, meaning no record is stored.
			int empty = choiceData[pageIndex * 3] == 1 ? 0 : 1;
			// Emblem id is stored as two little-endian bytes
			int emblem = choiceData[pageIndex * 3 + 1] & 0xff | choiceData[pageIndex * 3 + 2] << 8 & 0xff00;
			if (empty == 1) {
				screenGraphics.setColor(16777215);
				drawWrappedText(wrapText(strings[255], 204), 120, 79, 10, 1, 2, 5, -1);
			} else {
				loadUnit(0, emblem, 0);
				String label = sideNames[0] + " " + strings[114];
				drawIcon(screenGraphics, emblem, 109, 79);
				drawText(screenGraphics, label, 120, 97, 1, 2, 5);
			}
			drawRecordPage(indexMap[pageIndex], empty);
			// Left and right keys step through the ten pages with wrap-around.
			if (isKeyPressed(64) || isKeyPressed(4)) {
				pageIndex = stepToward(64, 4, pageIndex, 10, true);
				int nextEmblem = choiceData[pageIndex * 3 + 1] | choiceData[pageIndex * 3 + 2] << 8;
			}
			if (animatingFlag) {
				drawTitleBar(strings[107], true, false);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 129:
		{
			int i = 0;
			switch (subMenuIndex) {
			case 0:
				i = 39;
				choices = new int[] {i, i + 1, i + 2};
				break;
			case 1: 
				i = 42;
				choices = new int[] {i, i + 1};
				break;
			case 9: 
				i = 45;
				choices = new int[] {i, i + 1};
				break;
			default: 
				break;
			}
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[28 + subMenuIndex], true, true);
				animatingFlag = false;
			}
			drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			drawTextBox(strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		}
		case 131:
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				if (!paused2) {
					drawBackground();
				}
				animatingFlag = false;
				drawTitleBar(strings[32], true, true);
			}
			choices = new int[]{109, 110, 111};
			drawMenuItems(screenGraphics, 32, 106, 3, comboStreak, choices, 0, false);
			handleKeys();
			// The highlight is stepped after `handleKeys`, so keys act on the row that was
			// highlighted when the frame started.
			comboStreak = stepToward(1, 16, comboStreak, 3, true);
			break;
		case 134:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawRoundedOutline(15, 87, 210, 177, 4, 7170676);
				drawRoundedFill(15, 87, 210, 177, 4, 13816534, true);
				drawText(screenGraphics, strings[56 + comboStreak], 120, 116, 1, 2, 5);
				// Maps each of the 14 missions to a category text at `strings[50 + category]`.
				int[] categories = {0, 1, 2, 2, 0, 0, 2, 4, 0, 0, 2, 0, 2, 5};
				drawText(screenGraphics, strings[50 + categories[comboStreak]], 120, 136, 2, 2, 5);
				drawText(screenGraphics, buildVersusTitle() + (comboStreak == 4 ? "" + strings[49] : ""), 120, 175, 2, 2, 5);
				char[] grades = {'S', 'A', 'B', 'C', 'D'};
				// Byte 8 of the mission's 12-byte record is printed as its target.
				int target = levelTable[12 * comboStreak + 8];
				String suffix = "";
				drawText(screenGraphics, strings[130] + suffix + ": " + target, 120, 232, 1, 2, 5);
				// The stored grade picks a letter from S to D; 5 prints `strings[476]`.
				int grade = attackCounters[comboStreak];
				drawText(screenGraphics, strings[243] + suffix + ": " + (grade != 5 ? grades[grade] + "" : strings[476]),
						120, 247, 1, 2, 5);
				drawTitleBar(strings[47], true, true);
				animatingFlag = false;
			}
			drawLabeledIcon(17, 43, strings[100] + " " + (comboStreak + 1), 1, 4, 2, true);
			drawMenuItem(120, 43 + charWidths[2] / 2 - 2, 68, 1, 0);
			drawTextBox(strings[19] + " - " + strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		case 135:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				menuActor.sprite.drawAt(screenGraphics, 0, 0, 4, 26, 0, 0);
				drawText(screenGraphics, sideNames[0] + " " + strings[429] + " " + sideNames[1], 81, 34, 1, 2, 5);
				drawText(screenGraphics, strings[56 + levelIndex], 19, 47, 2, 1, 5);
				// Bytes 3 and 4 of the mission record print as "a-b", and byte 5 as an hour padded
				// to two digits, so 7 shows "07:00".
				int entry = 12 * levelIndex + 3;
				drawText(screenGraphics, strings[250] + " " + levelTable[entry++] + "-" + levelTable[entry++], 150, 62,
						2, 4, 5);
				int hour = levelTable[entry++];
				String hourText = hour < 10 ? "0" + hour : hour + "";
				drawText(screenGraphics, strings[129] + " " + hourText + ":00", 10, 62, 2, 1, 5);
				drawText(screenGraphics, strings[133], 167, 37, 2, 1, 5);
				menuActor.sprite.drawImage(screenGraphics, 4 + difficulty2, 184, 47, 0);
				drawSmallIcon(screenGraphics, blankSlots[0], 165, 71);
				drawText(screenGraphics, sideNames[0], 177, 71, 2, 1, 7);
				// Lists eleven players per side with `cellData` byte 13; names are colour 5 for
				// units in state 0 and colour 7 otherwise.
				for (int player = 0; player < 11; player++) {
					drawText(screenGraphics, cellData[player * 14 + 13] + "", 168, 71 + (player + 1) * 9, 2, 2, 5);
					int onField = GameState.active2.units[player].state == 0 ? 1 : 0;
					drawText(screenGraphics, labels[0][player], 177, 71 + (player + 1) * 9, 2, 1, onField != 0 ? 5 : 7);
				}
				drawSmallIcon(screenGraphics, blankSlots[1], 165, 186);
				drawText(screenGraphics, sideNames[1], 177, 186, 2, 1, 7);
				for (int player = 0; player < 11; player++) {
					drawText(screenGraphics, cellData[294 + player * 14 + 13] + "", 168, 186 + (player + 1) * 9, 2, 2, 5);
					int onField = GameState.activeAi.units[player].state == 0 ? 1 : 0;
					drawText(screenGraphics, labels[1][player], 177, 186 + (player + 1) * 9, 2, 1, onField != 0 ? 5 : 7);
				}
				drawTitleBar(strings[48], true, true);
				animatingFlag = false;
			} else {
				screenGraphics.setClip(12, 237, 148, 91);
				menuActor.sprite.drawAt(screenGraphics, 0, 4, 26, 0, 0, 0);
			}
			// During the demo, playback is drawn clipped to its window. Before it, in intro stage
			// 0, mission 0 advances the demo once `animFrame` is a multiple of 30, which moves on
			// to the next stage; otherwise the demo is finished.
			if (demoRunning) {
				screenGraphics.setClip(27, 74, 112, 155);
				drawDemoPlayback();
			} else if (introStage == 0) {
				updateDemoIntro();
				if (animFrame % 30 == 0 && levelIndex == 0) {
					advanceDemo(0);
					introStage++;
				}
			} else {
				finishDemo(false);
			}
			textY = 239;
			// The two briefing texts, each wrapped to 146 pixels and joined with '^' separators,
			// are drawn from `scrollY`; the returned line count sizes the scroll loop.
			int lineCount = drawWrappedText(strings[70] + "^" + wrapText("  " + strings[72 + levelIndex], 146) + "^^"
					+ strings[71] + "^" + wrapText("  " + strings[86 + levelIndex], 146), 12, scrollY, 10, 1, 1, 4, 6,
					false, true);
			// Scroll the briefing upward and restart it once it has left the box
			scrollY--;
			// Once the text's last line rises above y 229, the scroll restarts at y 300, below the
			// box.
			if (scrollY + lineCount * 10 < 229) {
				scrollY = 300;
			}
			handleKeys();
			break;
		}
		case 136:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				char[] grades = {'S', 'A', 'B', 'C', 'D'};
				drawRoundedOutline(9, 53, 222, 98, 4, 7104883);
				drawRoundedFill(9, 53, 222, 98, 4, 13816534, true);
				// A positive `bonusLevel` means the reward result: a grade line, title 101 and
				// preview animation 263; otherwise title 471 and animation 264.
				if (bonusLevel > 0) {
					int labelWidth = drawText(screenGraphics, strings[242] + ": ", 23, 61, 2, 1, 5);
					drawText(screenGraphics, grades[levelGrade] + "", 23 + labelWidth, 61, 2, 1, 7);
				}
				String title = strings[bonusLevel > 0 ? 101 : 471];
				title.substring(1, title.length());
				drawText(screenGraphics, strings[bonusLevel > 0 ? 101 : 471], 120, 101, 1, 2, 5);
				drawRoundedOutline(9, 171, 222, 96, 4, 7104883);
				drawRoundedFill(9, 171, 222, 96, 4, 13816534, true);
				screenGraphics.drawImage(backgroundImage3, 45, 216, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(backgroundImage3, 103, 216, Graphics.TOP | Graphics.LEFT);
				Actor.playerVehicle.setFrameRange(bonusLevel > 0 ? 263 : 264, false);
				Actor.playerVehicle.loops = true;
				Actor.playerVehicle.advanceFrame();
				// The preview sprite is mirrored each time its animation returns to step 0 on its
				// first loop.
				if (Actor.playerVehicle.frameStep == 0 && Actor.playerVehicle.frameDone) {
					Actor.playerVehicle.mirrorX = !Actor.playerVehicle.mirrorX;
				}
				if (bonusLevel > 0) {
					drawRewardEffect();
				}
				// Five copies are drawn from right to left, so lower slots are drawn over the ones
				// to their right.
				for (int slot = 4; slot >= 0; slot--) {
					Actor.playerVehicle.sprite.draw(screenGraphics, 70 + slot * 27, 241, Actor.playerVehicle.mirrorX,
							Actor.playerVehicle.mirrorY, Actor.playerVehicle.frameImage, 0);
				}
			}
			drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[bonusLevel > 0 ? 101 : 241], false, true);
			handleKeys();
			break;
		case 137:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[38], true, true);
				animatingFlag = false;
			}
			choices = new int[]{28, 29, 31};
			drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			drawTextBox(strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		case 138:
		{
			int base = 440;
			choices = new int[]{base, base + 1, base + 2, base + 3, base + 4};
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			}
			drawTitleBar(strings[43], true, true);
			handleKeys();
			break;
		}
		case 139:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			drawBackground();
			choices = new int[]{238, 239};
			drawMenuItems(screenGraphics, 38, 101, 2, comboStreak, choices, 0, false);
			drawTitleBar(strings[433], false, true);
			drawRoundedOutline(10, 164, 220, 102, 4, 7104883);
			drawRoundedFill(10, 164, 220, 102, 4, 13816534, true);
			drawWrappedText(wrapText(strings[432], 200), 120, 210, 9, 1, 2, 4, -1);
			handleKeys();
			break;
		}
		default:
			break;
		}
		// Advanced after every screen, including unknown ones, so blink and scroll timing keep
		// running.
		animFrame++;
	}
   static int auxCounter;
   static int auxValue;
   private static byte[] resourceBuffer;
   private static boolean redrawPending;
   public static int bottomHeight;

   // Handles key input for the current screen state.
   private static void handleKeys() {
      // Only the branch for the current levelId runs on each call. Most branches end by calling
      // setState2, so the next call handles a different screen.
      switch(levelId) {
         case 15:
            // 8448 equals 8192 + 256, the two values that case 51 tests one at a time. The same
            // pair is used to confirm in most states below.
            if (isKeyPressed(8448)) {
               // canRetreat records, at the moment of leaving, whether the cursor was on row 0.
               canRetreat = comboStreak == 0;
               setState2(101);
            }
            break;
         case 51:
            if (isKeyPressed(4096)) {
               // Going back clears the pending comparison and the scroll window. If paused2 is set
               // the target is state 3; otherwise boardType 0 goes to 105 and every other type
               // goes to 139.
               setState2(paused2 ? 3 : (boardType == 0 ? 105 : 139));
               idle = false;
               compareIndex = -1;
               menuChoice = 0;
            }

            // While idle, the first key other than 256 only wakes the screen and puts the cursor
            // on row 0. That press never moves the cursor or selects anything.
            if (anyKeyDown() && !isKeyPressed(256) && idle && !paused2) {
               idle = false;
               comboStreak = 0;
               animatingFlag = true;
            } else if (isKeyPressed(16)) {
               // When canLeave is set the list has 11 rows and never scrolls. Otherwise it has 21
               // rows, and menuChoice is the first of 11 visible rows.
               if (canLeave) {
                  comboStreak = wrapIndex(++comboStreak, 11);
               } else {
                  // Example of scrolling down: with menuChoice 0, rows 0 to 10 are visible. With
                  // the cursor on row 10, a down press raises menuChoice to 1 before the cursor
                  // moves to 11. When menuChoice is already 10 (21 - 11) it wraps to 0, matching
                  // the cursor wrapping from 20 to 0.
                  if (comboStreak == menuChoice + 10) {
                     if (menuChoice == (boardType == 4 && countdown < 15 ? 21 : 21) - 11) {
                        menuChoice = 0;
                     } else {
                        ++menuChoice;
                     }
                  }

                  comboStreak = wrapIndex(++comboStreak, boardType == 4 && countdown < 15 ? 21 : 21);
               }

               animatingFlag = true;
            } else if (isKeyPressed(1)) {
               if (canLeave) {
                  comboStreak = wrapIndex(--comboStreak, 11);
               } else {
                  // Scrolling up works the same way in reverse. When the cursor is on the first
                  // visible row the window moves up one row. From menuChoice 0 it jumps to 10, so
                  // the cursor, wrapped to row 20, is still inside the window.
                  if (comboStreak == menuChoice) {
                     if (menuChoice == 0) {
                        menuChoice = (boardType == 4 && countdown < 15 ? 21 : 21) - 11;
                     } else {
                        --menuChoice;
                     }
                  }

                  comboStreak = wrapIndex(--comboStreak, boardType == 4 && countdown < 15 ? 21 : 21);
               }

               animatingFlag = true;
            } else if (debugMode && isKeyPressed(64)) {
               debugMode = false;
               animatingFlag = true;
            } else if (!debugMode && isKeyPressed(4)) {
               debugMode = true;
               animatingFlag = true;
            }

            // 256 selects even while paused2 is set; 8192 leaves this screen only when not paused.
            if (isKeyPressed(8192) && !paused2 || isKeyPressed(256)) {
               if (isKeyPressed(256) && (!idle || paused2)) {
                  // Swapping takes two presses. The first press marks the current row in
                  // compareIndex. A press on a different row passes both rows to placeItem and
                  // clears the mark. A press on the same row only clears the mark.
                  if (compareIndex == -1) {
                     compareIndex = comboStreak;
                  } else if (compareIndex != comboStreak) {
                     placeItem(0, compareIndex, comboStreak);
                     compareIndex = -1;
                  } else if (compareIndex == comboStreak) {
                     compareIndex = -1;
                     animatingFlag = true;
                  }

                  animatingFlag = true;
               } else {
                  phase2 = 0;
                  compareIndex = -1;
                  menuChoice = 0;
                  // Leaving a game mode 3 run at round 3 or later, with flagB clear, zeroes
                  // columns 5 and 6 of every slot. The slots are walked in groups of four, up to
                  // slotCount. State 139 repeats this same loop before restarting.
                  if (gameMode == 3 && countdown >= 3 && !flagB) {
                     for(int i = 0; i < slotCount / 4; ++i) {
                        for(int j = 0; j < 4; ++j) {
                           stateBlocks[i * 4 + j][5] = 0;
                           stateBlocks[i * 4 + j][6] = 0;
                        }
                     }
                  }

                  setState(6);
               }
            }

            // 512 drops a pending mark without swapping anything.
            if (isKeyPressed(512) && compareIndex > 0) {
               compareIndex = -1;
               animatingFlag = true;
            }
            break;
         case 101:
            // menuState2 records which screen opened the shared sub-screens, so states 102, 103
            // and 110 can return there. Entering the main menu resets it to 101.
            menuState2 = 101;
            // While autoMode is set, keys are ignored. The code waits until loadingIcon has
            // reached frame 9 and finished; only then does the chosen row take effect, so the
            // animation always plays before the transition.
            if (!autoMode) {
               if (isKeyPressed(16)) {
                  // Seven of the nine rows are visible at a time, so menuIndex runs from 0 to 2.
                  // The window moves down only when the cursor sits on the bottom visible row,
                  // menuIndex + 6.
                  if (comboStreak == menuIndex + 7 - 1 && menuIndex != 2) {
                     ++menuIndex;
                  }

                  // Down is blocked at row 8 and up at row 0 before wrapIndex is called, so this
                  // list never wraps. When inputLocked is set, row 5 is skipped in both
                  // directions: for example, down from row 4 lands on row 6.
                  if (comboStreak < 8) {
                     comboStreak = wrapIndex(++comboStreak, 9);
                  }

                  if (inputLocked && comboStreak == 5) {
                     ++comboStreak;
                  }
               } else if (isKeyPressed(1)) {
                  if (comboStreak == menuIndex && menuIndex != 0) {
                     --menuIndex;
                  }

                  if (comboStreak > 0) {
                     comboStreak = wrapIndex(--comboStreak, 9);
                  }

                  if (inputLocked && comboStreak == 5) {
                     --comboStreak;
                  }
               } else if (isKeyPressed(8448) && !autoMode) {
                  autoMode = true;
                  // The selection animation (9) plays before the chosen row takes effect.
                  loadingIcon.setFrameRange(9, true);
                  // Row 1 calls shutdownEngine at the moment of the press. Every other row waits
                  // for the animation to finish.
                  if (comboStreak == 1) {
                     exitGame();
                  }
               }
            } else if (loadingIcon.frameIndex >= 9 && loadingIcon.frameDone) {
               autoMode = false;
               loadingIcon.setFrameRange(0, true);
               cycleIndex = 0;
               phase3 = comboStreak;
               needsLayout = false;
               flipView = true;
               canLeave = false;
               // Each final row sets up the fields its target screen expects. Row 2, for instance,
               // presets boardType 4, gameMode 6, bufferIndex 1 and subMenuIndex 9, then opens
               // state 110 directly without passing through state 129.
               if (comboStreak == 0) {
                  setState2(103);
                  boardType = 0;
               } else if (comboStreak == 2) {
                  subMenuIndex = 9;
                  boardType = 4;
                  gameMode = 6;
                  bufferIndex = 1;
                  setState2(110);
               } else if (comboStreak == 3) {
                  hasExtraFlag = false;
                  hasBonusFlag = false;
                  boardType = 0;
                  setState2(134);
               } else if (comboStreak == 4) {
                  setState2(137);
               } else if (comboStreak == 5) {
                  setState2(131);
               } else if (comboStreak == 6) {
                  setState2(120);
               } else if (comboStreak == 7) {
                  setState2(119);
               } else if (comboStreak == 8) {
                  choiceIndex = 1;
                  setState2(124);
               }
            }
            break;
         case 102:
            // This test is true when no confirm key applies. Coming from the options screen
            // (menuState2 120), key 4096 confirms and 8192 is ignored. Coming from anywhere else,
            // 256 or 8192 confirms and 4096 goes back.
            if (!isKeyPressed(256) && (menuState2 == 120 || !isKeyPressed(8192)) && (menuState2 != 120 || !isKeyPressed(4096))) {
               if (isKeyPressed(4096)) {
                  if (menuState2 == 120) {
                     activeDifficulty = recordCount;
                     lastDifficulty = difficulty3;
                     setState2(menuState2);
                     return;
                  }

                  setState2(boardType == 0 ? 104 : menuState2);
               }
               break;
            }

            // On confirm, any setting still holding its "random" value is rolled: cursorPos 2,
            // hintLevel 2, speedLevel 3, difficulty2 3, ammoSetting 4 and mapSetting 5. These are
            // exactly the values the static initializer assigns.
            saveOrLoadGame(true);
            if (cursorPos == 2) {
               cursorPos = randomRange(0, 1);
            }

            if (hintLevel == 2) {
               hintLevel = randomRange(0, 1);
            }

            if (speedLevel == 3) {
               speedLevel = randomRange(0, 2);
            }

            if (difficulty2 == 3) {
               // Before roundCount reaches 3, difficulty2 is always 0. After that, a roll of 1
               // gives 1, a roll divisible by 5 gives 2, and any other roll gives 0. A nonzero
               // result lowers a hintLevel of 2 to 1.
               if (roundCount < 3) {
                  difficulty2 = 0;
               } else {
                  int roll = randomRange(0, 9);
                  difficulty2 = roll == 1 ? 1 : (roll % 5 == 0 ? 2 : 0);
                  if (difficulty2 != 0 && hintLevel == 2) {
                     hintLevel = 1;
                  }
               }

               // mapSetting follows difficulty2: 0 gives 0, 1 gives 4 and 2 gives 5. A value of 5
               // is then rolled again below: 0 on half of the first rolls, otherwise a second roll
               // from 0 to 4.
               if (difficulty2 == 0) {
                  mapSetting = 0;
               } else if (difficulty2 == 1) {
                  mapSetting = 4;
               } else {
                  mapSetting = 5;
               }
            }

            if (hintLevel == 2) {
               hintLevel = randomRange(0, 1);
            }

            if (mapSetting == 5) {
               mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
            }

            // pieceIndex carries one variant per unit: /2 for unit 0 and %2 for unit 1. For
            // example, pieceIndex 2 loads unit 0 with variant 1 and unit 1 with variant 0, and
            // pieceIndex 3 loads both with variant 1.
            loadUnit(0, blankSlots[0], pieceIndex / 2);
            loadUnit(1, blankSlots[1], pieceIndex % 2);
            // When called from the options screen, this only copies recordCount into
            // activeDifficulty and difficulty3 into lastDifficulty, saves, and returns there
            // without starting a game.
            if (menuState2 == 120) {
               activeDifficulty = recordCount;
               lastDifficulty = difficulty3;
               setState2(menuState2);
               saveOrLoadGame(true);
               break;
            }

            // boardType 0 resets the map to preset 2, which is 5 columns and 5 rows, before
            // opening the map screen 105.
            if (boardType == 0) {
               mapIndex = 2;
               boardColumns = 5;
               boardRows = 5;
               setState2(105);
            } else {
               setState2(103);
            }

            if (ammoSetting == 4) {
               ammoSetting = randomRange(0, 3);
            }

            // The table value is converted to milliseconds. For example, an entry of 5 gives 5 *
            // 60 * 1000 = 300000, the same value the static initializer sets.
            autoSaveInterval = timeTable[difficulty3] * 60 * 1000;
            if (boardType == 0) {
               // For boardType 0 both flags are set together, and they are true only when the
               // resolved cursorPos is 0.
               hasBonusFlag = hasExtraFlag = cursorPos == 0;
            }
            break;
         case 103: {
            // Board types 1, 2 and 4 pick items through highlight mode. boardType 0 goes straight
            // to the grid cursor code below.
            if (boardType == 1 || boardType == 2 || boardType == 4) {
               // 2048 toggles highlight mode, except in game modes 0 and 6. Turning it on clears
               // the pending pick, resets the scroll, and puts the cursor on row 7 for boardType 4
               // or row 0 otherwise.
               if (isKeyPressed(2048) && gameMode != 0 && gameMode != 6) {
                  animatingFlag = true;
                  hasHighlight = !hasHighlight;
                  panelHeight = 240;
                  if (hasHighlight) {
                     showSelection = false;
                     highlightIndex = -1;
                     if (boardType == 4) {
                        comboStreak = 7;
                     } else {
                        comboStreak = 0;
                     }

                     firstVisible = 0;
                     bonusCounter = 0;
                  }
               }

               // 8192 always confirms; 256 confirms only in modes 0 and 6. Those two modes deal a
               // fixed count, 32 or 56, through setupDeal and leave at once.
               if (isKeyPressed(8192) || isKeyPressed(256) && (gameMode == 0 || gameMode == 6)) {
                  animatingFlag = true;
                  if (gameMode == 0) {
                     setupDeal(false, 32);
                     setState2(gameMode > 3 ? 122 : 111);
                     break;
                  }

                  if (gameMode == 6) {
                     setupDeal(false, 56);
                     setState2(gameMode > 3 && gameMode < 6 ? 122 : 111);
                     break;
                  }

                  // Once every slot is filled (emptySlots equals slotCount), the cursor slot
                  // becomes selection 0. Modes 4 and 5 then continue in state 122 and all other
                  // modes in state 111.
                  if (emptySlots == slotCount) {
                     blankSlots[0] = cursor;
                     switch(gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                           setState2(111);
                           break;
                        case 4:
                        case 5:
                           setState2(122);
                        default:
                     }
                  } else {
                     // If no slot is filled yet and an item is highlighted, that item is placed in
                     // a random slot and counted. setupDeal then fills the rest of the slotCount
                     // slots.
                     if (emptySlots == 0 && hasHighlight && !showSelection) {
                        if (gameMode == 5) {
                           cursor = randomRange(0, slotCount - 1);
                           itemIds[cursor] = (short)highlightIndex;
                        } else {
                           cursor = randomRange(0, slotCount - 1);
                           itemIds[cursor] = (short)highlightIndex;
                        }

                        ++emptySlots;
                     }

                     setupDeal(true, slotCount);
                     highlightIndex = -1;
                     if (!hasHighlight) {
                        hasHighlight = true;
                     }
                  }
               }
            }

            // Navigation path. When 256 is pressed, or 8192 is pressed on boardType 0, this block
            // is skipped and control reaches the commit code further down.
            if (!isKeyPressed(256) && (!isKeyPressed(8192) || boardType != 0)) {
               // Going back undoes one selection: the row and column stored in slots for the
               // earlier selection are restored and its unit is reloaded. From selection 0 it
               // leaves to state 137 when inverted, otherwise to 101 or 102 depending on
               // boardType.
               if (isKeyPressed(4096)) {
                  hasHighlight = false;
                  animatingFlag = true;
                  if (selectedIndex > 0) {
                     --selectedIndex;
                     selectedRow = slots[selectedIndex * 2];
                     cursorIndex = slots[selectedIndex * 2 + 1];
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     break;
                  }

                  if (inverted) {
                     setState2(137);
                     break;
                  }

                  setState2(boardType == 0 ? 101 : 102);
                  break;
               }

               // 85 equals 64 + 16 + 4 + 1, the four direction values tested one at a time below.
               if (isKeyPressed(85)) {
                  if (boardType == 0 || gameMode == 0) {
                     boxTextX = clipRight;
                     inBattle = true;
                  }

                  if (hasHighlight) {
                     // Modes 4 and 5 show a scrolled list. bonusCounter is the cursor row and
                     // firstVisible is the first visible entry. The window shifts only when the
                     // cursor is at the top or bottom of a four-row view, and it wraps at the list
                     // length.
                     if (gameMode > 3 && gameMode < 6) {
                        if (gameMode == 5) {
                           if (isKeyPressed(68)) {
                              comboStreak = 0;
                           }

                           if (isKeyPressed(1) && firstVisible == bonusCounter) {
                              --firstVisible;
                              if (firstVisible < 0) {
                                 firstVisible = sizeTable[sizeIndex] - 1;
                              }
                           } else if (isKeyPressed(16) && (firstVisible == bonusCounter - 3 || firstVisible == sizeTable[sizeIndex] + bonusCounter - 3)) {
                              ++firstVisible;
                              if (firstVisible > sizeTable[sizeIndex] - 1) {
                                 firstVisible = 0;
                              }
                           }

                           bonusCounter = stepToward(1, 16, bonusCounter, sizeTable[sizeIndex], true);
                        } else {
                           comboStreak = stepToward(64, 4, comboStreak, 2, true);
                           if (isKeyPressed(68)) {
                              // Mode 4 splits the slots into two halves of slotCount/2, and
                              // comboStreak chooses the half. A left or right press keeps the
                              // offset within the new half: with slotCount 32, firstVisible 5 and
                              // comboStreak 1, the result is 16 + 5 = 21.
                              firstVisible = comboStreak * (slotCount >> 1) + firstVisible % (slotCount >> 1);
                           }

                           if (isKeyPressed(1) && firstVisible == bonusCounter + comboStreak * (slotCount >> 1)) {
                              --firstVisible;
                              if (firstVisible < comboStreak * (slotCount >> 1)) {
                                 firstVisible = (comboStreak + 1) * (slotCount >> 1) - 1;
                              }
                           } else if (isKeyPressed(16) && (firstVisible == bonusCounter + comboStreak * (slotCount >> 1) - 3 || firstVisible == bonusCounter + comboStreak * (slotCount >> 1) + 13)) {
                              ++firstVisible;
                              if (firstVisible > (comboStreak + 1) * (slotCount >> 1) - 1) {
                                 firstVisible = comboStreak * (slotCount >> 1);
                              }
                           }

                           bonusCounter = stepToward(1, 16, bonusCounter, slotCount >> 1, true);
                        }
                     } else {
                        // Other modes use rows of 4, or 8 in mode 6 and above. The row limits per
                        // column differ: row 7 in modes 6+ allows 2 positions, and row 0 allows
                        // one more than the other rows.
                        comboStreak = stepToward(64, 4, comboStreak, gameMode >= 6 ? 8 : slotCount >> 2, false);
                        if (comboStreak == 7 && gameMode >= 6) {
                           bonusCounter = stepToward(1, 16, bonusCounter, 2, true);
                        } else if (comboStreak == 0) {
                           bonusCounter = stepToward(1, 16, bonusCounter, gameMode >= 6 ? 8 : 4, true);
                        } else {
                           bonusCounter = stepToward(1, 16, bonusCounter, gameMode >= 6 ? 7 : 4, true);
                        }

                        // firstVisible is the start of the chosen row plus how far bonusCounter is
                        // past 3. Example: mode 6, comboStreak 2 and bonusCounter 5 give 16 + 2 =
                        // 18.
                        firstVisible = comboStreak * (gameMode >= 6 ? 8 : 4) + (bonusCounter > 3 ? bonusCounter - 3 : 0);
                     }
                  } else if (selectedIndex < 2) {
                     animatingFlag = true;
                     // Right moves one column. If that cell is empty, or the move crossed into a
                     // new block of 8, the cursor jumps to the first column of the next block,
                     // wrapping from colEnd back to colStart. It then steps up rows until it finds
                     // a filled cell, moving on another block whenever it reaches row 0.
                     if (isKeyPressed(4)) {
                        int startRow = selectedRow;
                        ++cursorIndex;
                        if (cursorIndex > colEnd) {
                           cursorIndex = colStart;
                        }

                        if (mapData[selectedRow][cursorIndex] == -1 || cursorIndex % 8 == 0) {
                           frame += 8;
                           if (frame > colEnd) {
                              frame = colStart;
                           }

                           cursorIndex = frame;
                        }

                        while(mapData[selectedRow][cursorIndex] == -1) {
                           if (selectedRow == 0) {
                              frame += 8;
                              if (frame > colEnd) {
                                 frame = colStart;
                              }

                              selectedRow = startRow;
                           } else {
                              --selectedRow;
                           }

                           cursorIndex = frame;
                        }
                     } else if (isKeyPressed(64)) {
                        int startRow = selectedRow;
                        --cursorIndex;
                        if (cursorIndex < colStart) {
                           cursorIndex = colEnd;
                        }

                        if (mapData[selectedRow][cursorIndex] == -1 || (cursorIndex + 1) % 8 == 0) {
                           frame -= 8;
                           if (frame < colStart) {
                              frame = colEnd - 7;
                           }

                           cursorIndex = frame;

                           while(mapData[selectedRow][cursorIndex] == -1) {
                              if (selectedRow == 0) {
                                 frame -= 8;
                                 if (frame < colStart) {
                                    frame = colEnd - 7;
                                 }

                                 selectedRow = startRow;
                              } else {
                                 --selectedRow;
                              }

                              cursorIndex = frame;
                           }

                           int count = 0;

                           for(int col = 0; col < 8; ++col) {
                              if (mapData[selectedRow][frame + col] != -1) {
                                 ++count;
                              }
                           }

                           cursorIndex = frame + count - 1;
                        }
                     } else if (isKeyPressed(1)) {
                        // Up and down count the filled cells in this column within the 4 rows from
                        // cursorY2, and wrap selectedRow inside that range. Example: with 3 filled
                        // rows, up from cursorY2 goes to cursorY2 + 2.
                        int count = 0;

                        for(int row = 0; row < 4; ++row) {
                           if (mapData[cursorY2 + row][cursorIndex] != -1) {
                              ++count;
                           }
                        }

                        if (--selectedRow - cursorY2 < 0) {
                           selectedRow = cursorY2 + count - 1;
                        }
                     } else if (isKeyPressed(16)) {
                        int count = 0;

                        for(int row = 0; row < 4; ++row) {
                           if (mapData[cursorY2 + row][cursorIndex] != -1) {
                              ++count;
                           }
                        }

                        if (++selectedRow - cursorY2 > count - 1) {
                           selectedRow = cursorY2;
                        }
                     }

                     // After any move, the unit under the cursor is loaded and recorded as the
                     // entry for the current selection.
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  }
                  break;
               }

               // 130 equals 128 + 2, the page values tested below. They apply only when the
               // columns span more than one block of 8. Each press jumps a whole block, starts at
               // row 0, and skips blocks whose top cell is empty.
               if (isKeyPressed(130)) {
                  if (boardType == 0 || gameMode == 0) {
                     boxTextX = clipRight;
                     inBattle = true;
                  }

                  if (selectedIndex < 2 && colEnd - colStart > 7) {
                     animatingFlag = true;
                     if (isKeyPressed(2)) {
                        cursorIndex = frame + 8;
                        if (cursorIndex > colEnd) {
                           cursorIndex = colStart;
                        }

                        selectedRow = 0;
                        while(mapData[selectedRow][cursorIndex] == -1) {
                           cursorIndex += 8;
                           if (cursorIndex > colEnd) {
                              cursorIndex = colStart;
                           }
                        }
                     } else if (isKeyPressed(128)) {
                        cursorIndex = frame - 8;
                        if (cursorIndex < colStart) {
                           cursorIndex = colEnd - 7;
                        }

                        selectedRow = 0;
                        while(mapData[selectedRow][cursorIndex] == -1) {
                           cursorIndex -= 8;
                           if (cursorIndex < colStart) {
                              cursorIndex = colEnd - 8;
                           }
                        }
                     }

                     // cursorY2 and frame are moved to the new block's origin, so later arrow
                     // presses count rows and columns from there.
                     cursorY2 = selectedRow;
                     frame = cursorIndex;
                     loadUnit(selectedIndex, mapData[selectedRow][cursorIndex], 0);
                     blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  }
               }
               break;
            }

            // Commit path. For boardType 4 this first clears the last column of rows 1 to 6 in
            // itemIds, which are indices 15, 23 and so on up to 55.
            if (boardType == 4) {
               for(int i = 1; i < 7; ++i) {
                  itemIds[i * 8 + 7] = -1;
               }
            }

            animatingFlag = true;
            if (boardType != 1 && boardType != 2 && boardType != 4) {
               // A team for which isTeamLocked returns true cannot be chosen. Committing selection
               // 0 stores its position and also picks a default for selection 1. That default is
               // the cell to the right if it is filled, not locked, and not the last cell in its
               // block. If the cursor is at a block start, the default is the next block (from row
               // 0) or the cell 7 columns on and one row up. Otherwise it is the cell to the left.
               if (!isPlayable(mapData[selectedRow][cursorIndex])) {
                  slots[selectedIndex * 2] = selectedRow;
                  slots[selectedIndex * 2 + 1] = cursorIndex;
                  blankSlots[selectedIndex] = mapData[selectedRow][cursorIndex];
                  if (selectedIndex == 0) {
                     ++selectedIndex;
                     if (mapData[selectedRow][(cursorIndex + 1) % (colEnd - colStart) + colStart] != -1 && !isPlayable(mapData[selectedRow][(cursorIndex + 1) % (colEnd - colStart) + colStart]) && cursorIndex % 8 != 7) {
                        ++cursorIndex;
                     } else if (cursorIndex % 8 == 0) {
                        if (selectedRow == 0) {
                           cursorIndex += 8;
                        } else {
                           cursorIndex += 7;
                           --selectedRow;
                        }
                     } else {
                        --cursorIndex;
                     }

                     // frame is rounded down to the start of the cursor's block; for example,
                     // column 13 gives frame 8.
                     frame = cursorIndex / 8 * 8;
                     slots[2] = selectedRow;
                     slots[3] = cursorIndex;
                     blankSlots[1] = mapData[selectedRow][cursorIndex];
                     loadUnit(selectedIndex, blankSlots[1], 0);
                     if (boardType == 0 || gameMode == 0) {
                        boxTextX = clipRight;
                        inBattle = true;
                     }
                     break;
                  }

                  // Committing selection 1 resets pieceIndex to 0. When the two flagBuffer entries
                  // are equal, pieceIndex becomes 1 instead and unit 1 is reloaded with variant 1.
                  pieceIndex = 0;
                  if (flagBuffer[0] == flagBuffer[1]) {
                     pieceIndex = 1;
                     loadUnit(1, blankSlots[1], 1);
                  }

                  // The palette is then loaded and input disabled, and a quick match (boardType
                  // 0) goes on to its preview 104, as 104's back key returns here; other boards
                  // return to the screen recorded in menuState2.
                  loadPalette();
                  disableInput();
                  setState2(boardType == 0 ? 104 : menuState2);
               }
               break;
            }

            // In highlight mode the cursor position becomes a slot index as comboStreak *
            // rowLength + bonusCounter. rowLength is 4 for modes up to 3, slotCount/2 for mode 4,
            // sizeTable[sizeIndex] for mode 5, and 8 otherwise. Example: mode 6, row 2 and column
            // 3 give 19.
            int i = 0;
            int rowLength;
            if (gameMode <= 3) {
               rowLength = 4;
            } else if (gameMode < 5) {
               rowLength = slotCount >> 1;
            } else if (gameMode == 5) {
               rowLength = sizeTable[sizeIndex];
            } else {
               rowLength = 8;
            }

            // The first commit stores the slot and shows it as selected. The second passes the
            // stored slot and the current slot to moveCard. If highlight mode is off, the press
            // only turns it on, starting from the grid entry under the cursor.
            if (hasHighlight) {
               if (highlightIndex == -1) {
                  highlightIndex = comboStreak * rowLength + bonusCounter;
                  showSelection = true;
               } else {
                  moveCard((short)highlightIndex, (short)(comboStreak * rowLength + bonusCounter));
               }
            } else {
               hasHighlight = true;
               highlightIndex = mapData[selectedRow][cursorIndex];
               if (boardType == 4) {
                  comboStreak = 7;
               } else {
                  comboStreak = 0;
               }

               showSelection = false;
            }

            moveCardHelper();
            break;
         }
         case 104:
            // Confirm on the match setup screen. When neither inverted nor needsLayout is set,
            // boardType 0 goes to 102 and other types reset the map preset and go to 105. When
            // either flag is set, play starts at once through setState(6) with a random
            // frameCount.
            if (isKeyPressed(8448)) {
               loadPalette();
               if (!inverted && !needsLayout) {
                  if (boardType == 0) {
                     setState2(102);
                  } else {
                     mapIndex = 2;
                     boardColumns = 5;
                     boardRows = 5;
                     setState2(105);
                  }
               } else {
                  phase2 = 0;
                  frameCount = randomRange(0, 1);
                  setState(6);
               }

               if (boardType == 4 && countdown < 15) {
                  // Whichever branch ran, graphicsData and perm are refilled with 0 to 20 twice
                  // across 42 entries, formationData is cleared to -1, and both channelMap and
                  // cursorSizes are set back to 3.
                  for(int i = 0; i < 42; ++i) {
                     graphicsData[i] = perm[i] = (byte)(i % 21);
                  }
               } else {
                  for(int i = 0; i < 42; ++i) {
                     graphicsData[i] = perm[i] = (byte)(i % 21);
                  }
               }

               for(int i = 0; i < formationData.length; ++i) {
                  formationData[i] = -1;
               }

               cursorSizes[0] = channelMap[0] = 3;
               cursorSizes[1] = channelMap[1] = 3;
               break;
            }

            if (isKeyPressed(4096)) {
               if (boardType == 0) {
                  setState2(needsLayout ? 101 : 103);
                  break;
               }

               if (boardType != 1 && boardType != 2 && boardType != 4) {
                  break;
               }

               setState2(116);
               break;
            }

            // 68 equals 64 + 4. Left lowers pieceIndex and right raises it, wrapped over 4 values.
            // boardType 0 uses its selections directly; other types look them up through itemIds.
            if (isKeyPressed(68)) {
               if (isKeyPressed(64)) {
                  --pieceIndex;
               } else {
                  ++pieceIndex;
               }

               pieceIndex = wrapIndex(pieceIndex, 4);
               loadUnit(0, boardType == 0 ? blankSlots[0] : (int)itemIds[blankSlots[0]], pieceIndex / 2);
               loadUnit(1, boardType == 0 ? blankSlots[1] : (int)itemIds[blankSlots[1]], pieceIndex % 2);
            }
            break;
         case 105:
            if (isKeyPressed(2048)) {
               flipView = !flipView;
            }

            // 12544 equals 8192 + 4096 + 256. Before leaving, the bonus values are passed to
            // GameState.active2. Preset 2 uses timerOffset and timerLimit, which start at -4 and 8.
            // Other presets compute (5 - boardColumns) * 2 and (boardRows - 5) * 2, because the
            // shift binds more loosely than the subtraction; columns 7 and rows 3 give -4 and -4.
            if (isKeyPressed(12544)) {
               if (mapIndex == 2) {
                  GameState.active2.bonusA = timerOffset;
                  GameState.active2.bonusB = timerLimit;
               } else {
                  GameState.active2.bonusA = 5 - boardColumns << 1;
                  GameState.active2.bonusB = boardRows - 5 << 1;
               }

               if (isKeyPressed(8448) && !paused2) {
                  setState2(paused2 ? 3 : 51);
                  if (!paused2) {
                     idle = true;
                  }
               } else if (isKeyPressed(4096)) {
                  setState2(paused2 ? 3 : (boardType == 0 ? 102 : 104));
               }
            }

            // On row 0, left and right cycle through recordCount stages, and each change loads the
            // new stage into GameState.active2.
            if (comboStreak == 0 && isKeyPressed(68)) {
               if (isKeyPressed(4)) {
                  ++lastMoveA;
               } else {
                  --lastMoveA;
               }

               lastMoveA = wrapIndex(lastMoveA, recordCount);
               GameState.active2.loadStage(lastMoveA);
               animatingFlag = true;
            }

            // Row 1 picks one of five presets, each with columns plus rows equal to 10. As
            // columns/rows: 0 gives 0/10, 1 gives 3/7, 2 gives 5/5, 3 gives 7/3 and 4 gives 10/0.
            if (comboStreak == 1) {
               mapIndex = stepToward(64, 4, mapIndex, 5, true);
               if (mapIndex == 4) {
                  boardRows = 0;
                  boardColumns = 10;
               } else if (mapIndex == 3) {
                  boardRows = 3;
                  boardColumns = 7;
               } else if (mapIndex == 2) {
                  boardColumns = 5;
                  boardRows = 5;
               } else if (mapIndex == 1) {
                  boardRows = 7;
                  boardColumns = 3;
               } else if (mapIndex == 0) {
                  boardRows = 10;
                  boardColumns = 0;
               }
            }

            // Rows 2 and 3 each change one value within 0 to 10 and derive the other, so the sum
            // stays 10.
            if (comboStreak == 2) {
               if (isKeyPressed(4) && boardColumns < 10) {
                  ++boardColumns;
               } else if (isKeyPressed(64) && boardColumns > 0) {
                  --boardColumns;
               }

               boardRows = 10 - boardColumns;
            } else if (comboStreak == 3) {
               if (isKeyPressed(4) && boardRows < 10) {
                  ++boardRows;
               } else if (isKeyPressed(64) && boardRows > 0) {
                  --boardRows;
               }

               boardColumns = 10 - boardRows;
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         case 106:
            // After a match, boardType 0 counts the result against the raw selection entry. All
            // other types turn the score comparison into lastResult: 3 for higher, 2 for equal, 1
            // for lower.
            if (isKeyPressed(8448)) {
               drawPanel = false;
               activeSide = 0;
               if (boardType == 0) {
                  setState2(101);
                  if (GameState.active2.score2 > GameState.activeAi.score2 && boardBackup[3 * blankSlots[0]] < 255) {
                     ++boardBackup[3 * blankSlots[0]];
                  } else if (GameState.active2.score2 == GameState.activeAi.score2 && boardBackup[3 * blankSlots[0] + 1] < 255) {
                     ++boardBackup[3 * blankSlots[0] + 1];
                  } else if (boardBackup[3 * blankSlots[0] + 2] < 255) {
                     ++boardBackup[3 * blankSlots[0] + 2];
                  }
               } else {
                  if (GameState.active2.score2 > GameState.activeAi.score2) {
                     lastResult = 3;
                  } else if (GameState.active2.score2 == GameState.activeAi.score2) {
                     lastResult = 2;
                  } else {
                     lastResult = 1;
                  }

                  if (nameBytes == null) {
                     nameBytes = new byte[10];
                  }

                  // nameBytes keeps a running mean of rolls times 100 for each of its 10 entries.
                  // In round 0 the entry is simply the new value. Later it is (roll*100 +
                  // old*countdown) / (countdown + 1); for example, countdown 2, old 50 and roll 1
                  // give 200 / 3 = 66.
                  for(int i = 0; i < 10; ++i) {
                     if (countdown == 0) {
                        nameBytes[i] = (byte)(randomRange(-1, 1) * 100);
                     } else {
                        byte roll = (byte)randomRange(-1, 1);
                        nameBytes[i] = (byte)((roll * 100 + nameBytes[i] * countdown) / (countdown + 1));
                     }
                  }

                  // 3 - lastResult maps higher, equal and lower to offsets 0, 1 and 2, the same
                  // layout boardType 0 uses, but indexed by the item id.
                  if (boardBackup[3 * itemIds[blankSlots[0]] + 3 - lastResult] < 255) {
                     ++boardBackup[3 * itemIds[blankSlots[0]] + 3 - lastResult];
                  }

                  if (boardType == 1) {
                     buildMoveList();
                     // In mode 3, flagB splits rounds 3 to 5 into two passes. Example: countdown 4
                     // with flagB clear only sets flagB. The next result, with flagB set, moves
                     // countdown to 5 and clears flagB. Round 2, or rounds 0 and 1 with flagB set,
                     // set flagB and step countdown back when it was already set. Round 0 with
                     // flagB set jumps straight to round 3.
                     if (gameMode == 3) {
                        if (countdown == 0 && flagB) {
                           countdown += 3;
                           flagB = false;
                        } else if (countdown == 2 || countdown < 2 && countdown >= 0 && flagB) {
                           if (flagB) {
                              --countdown;
                           }

                           flagB = true;
                        } else if (countdown <= 2 || countdown >= 6 || flagB) {
                           ++countdown;
                           flagB = false;
                        } else {
                           flagB = true;
                        }
                     } else {
                        ++countdown;
                     }

                     // With bufferIndex 1, round 3 is skipped, so countdown moves from 3 to 4.
                     if (countdown == 3 && bufferIndex == 1) {
                        ++countdown;
                     }
                  } else if (boardType == 4) {
                     buildMoveTable();
                     ++countdown;
                  } else {
                     ++countdown;
                     if (gameMode == 5) {
                        countCellStatsSquare();
                     } else {
                        countCellStats();
                     }
                  }
               }

               // boardType 1 and 4 continue to state 115, boardType 2 to 122 with leftKeyBound
               // set, and boardType 0 back to the main menu. Progress is saved in every case.
               if (boardType != 1 && boardType != 4) {
                  if (boardType == 2) {
                     leftKeyBound = true;
                     setState2(122);
                  } else {
                     setState2(101);
                  }
               } else {
                  setState2(115);
               }

               saveOrLoadGame(true);
            }

            // 2048 shows or hides the side panel, except when inverted. While the panel is shown,
            // activeSide is stepped through two values.
            if (isKeyPressed(2048) && !inverted) {
               drawPanel = !drawPanel;
            }

            if (drawPanel) {
               activeSide = stepToward(4, 4, activeSide, 2, true);
            }
            break;
         case 110:
            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            if (isKeyPressed(4096)) {
               if (gameMode == 6) {
                  setState2(101);
               } else {
                  setState2(129);
               }
            } else if (isKeyPressed(8448)) {
               // Row 0 starts a new run. Modes up to 3 use 32 slots (16 for mode 2). Modes 4 and 5
               // use 32 - bufferIndex*16 (32 or 16) or sizeTable[sizeIndex]. Modes 6 and above use
               // 56. menuState2 is set to 110 so the following screens return here.
               if (comboStreak == 0) {
                  if (gameMode <= 3) {
                     if (gameMode == 2) {
                        slotCount = 16;
                     } else {
                        slotCount = 32;
                     }

                     resetState();
                     compact = false;
                     flagB = false;
                     setState2(123);
                  } else if (gameMode < 6) {
                     headerDirty = true;
                     dialogTextIndex = 3;
                     if (gameMode != 5) {
                        slotCount = 32 - bufferIndex * 16;
                     } else {
                        slotCount = sizeTable[sizeIndex];
                     }

                     allocateBoard();
                     clearLevelData();
                     clearCellStats();
                     if (gameMode == 5) {
                        fillSquareBoard();
                        setState2(123);
                     } else {
                        fillBoardPattern();
                        setState2(123);
                     }
                  } else {
                     slotCount = 56;
                     resetState();
                     compact = false;
                     flagB = false;
                     allocateBoard();
                     fillBoardPattern();
                     setState2(123);
                  }

                  menuState2 = 110;
                  busy = true;
                  dialogTextIndex = 3;
                  clearCounters();
               } else if (exitFlag && countdown >= 0) {
                  setState2(114);
                  loadUnit(0, itemIds[cursor], 0);
               }
            }
            break;
         case 111:
            // The opponent slot is derived from the cursor slot by round. Using cursor 5 as an
            // example: round 0 pairs neighbours, giving 4. Round 1 pairs across a group of four,
            // and since 5 % 4 / 2 is 0 it gives 7. Round 2 mirrors within the group: 4 + 3 - 1 =
            // 6.
            if (countdown == 0) {
               targetCard = cursor + (cursor % 2 == 0 ? 1 : -1);
            } else if (countdown == 1) {
               if (cursor % 4 / 2 == 0) {
                  targetCard = (byte)(cursor + 2);
               } else {
                  targetCard = (byte)(cursor - 2);
               }
            } else {
               int j;
               if (countdown == 2) {
                  targetCard = (byte)((cursor >> 2) * 4 + 3 - cursor % 4);
               } else if (countdown < 7) {
                  // Rounds 3 to 6 end the run here when flagA is set, unless game mode 3 is in its
                  // second pass.
                  if (flagA && (gameMode != 3 || gameMode == 3 && !flagB)) {
                     setState2(112);
                     return;
                  }

                  // The search runs through the block of moveList that starts at
                  // auxTableB[countdown - 3], bounded by shiftTable[7 - countdown]. The opponent
                  // is the other half of the pair the cursor belongs to: the next entry when j is
                  // even, the previous one when j is odd.
                  for(j = 0; j < shiftTable[7 - countdown] && moveList[auxTableB[countdown - 3] + j] != cursor; ++j) {
                  }

                  targetCard = moveList[auxTableB[countdown - 3] + j + (j % 2 == 0 ? 1 : -1)];
               } else if (countdown == 8) {
                  if (lastResult == 1) {
                     setState2(112);
                     return;
                  }

                  countdown = -1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
                  return;
               }
            }

            // The opponent slot becomes selection 1. Its unit is loaded only when that slot holds
            // an item.
            blankSlots[1] = targetCard;
            if (itemIds[blankSlots[1]] != -1) {
               loadUnit(1, itemIds[blankSlots[1]], 0);
            }

            setState2(114);
            break;
         case 112:
            if (isKeyPressed(8448)) {
               setState2(101);
            }
            break;
         case 113:
            if (isKeyPressed(8448)) {
               // When leftKeyBound is set, the first confirm only sets dialogConfirmed and the
               // second one proceeds.
               if (!dialogConfirmed && leftKeyBound) {
                  dialogConfirmed = true;
                  return;
               }

               // savedIndex is the history slot that recordHistory chose as the run ended.
               // The chosen item id is split into bytes; for example, 300 is stored as 44 and 1.
               // In mode 5 the store name also includes sizeIndex, so each board size keeps its
               // own record.
               choiceData[savedIndex * 3] = 1;
               choiceData[savedIndex * 3 + 1] = (byte)(itemIds[blankSlots[0]] & 0xFF);
               choiceData[savedIndex * 3 + 2] = (byte)((itemIds[blankSlots[0]] & 0xFF00) >> 8);
               setState2(gameMode > 3 && gameMode < 6 ? 123 : 101);
               if (gameMode == 5) {
                  persistToStore(true, "cl_sav" + gameMode + sizeIndex);
               } else {
                  persistToStore(true, "cl_sav" + gameMode);
               }

               focusSprite = null;
               dialogConfirmed = false;
               leftKeyBound = false;
            }
            break;
         case 114:
         case 126:
            // 2048 cycles pendingCount through 0 to 3 while a run is past round 0 or in a second
            // pass. Round 15 of boardType 4 is excluded.
            if (isKeyPressed(2048) && (countdown > 0 && (countdown != 15 || boardType != 4) || flagB)) {
               pendingCount = ++pendingCount % 4;
               bonusCounter = 0;
            }

            if (isKeyPressed(8448)) {
               if (levelId == 114) {
                  if (boardType == 1) {
                     // boardType 1 turns both flags on after round 2. In mode 3 the first pass is
                     // excluded, except at round 6. Round 7 advances to the final pairing in state
                     // 111; any other round goes on to state 116.
                     hasExtraFlag = hasBonusFlag = countdown > 2 && (gameMode != 3 || flagB || countdown == 6);
                     if (countdown == 7) {
                        ++countdown;
                        setState2(111);
                     } else {
                        setState2(116);
                        buildMoveList2();
                        compact = countdown >= 3;
                     }
                  } else if (boardType == 4) {
                     // boardType 4 does the same with its own limits: both flags on after round
                     // 17, and round 18 advances to the final pairing.
                     hasExtraFlag = hasBonusFlag = countdown > 17;
                     if (countdown == 18) {
                        ++countdown;
                        setState2(111);
                     } else {
                        setState2(116);
                        buildHints();
                        compact = countdown > 17;
                     }
                  } else if (countdown == (slotCount >> 1) - 1 && gameMode != 5 || countdown == (sizeTable[sizeIndex] - 1) * 2 && gameMode == 5) {
                     ++countdown;
                     setState2(122);
                  } else {
                     setState2(116);
                     if (gameMode == 5) {
                        locateCursorSquare();
                     } else {
                        locateCursor();
                     }
                  }

                  // GameState.modeA is 0 when the player is home and 1 otherwise, and modeB is
                  // always its opposite. State 116 uses them to choose which selection belongs to
                  // which side.
                  GameState.modeA = flipView ? 0 : 1;
                  GameState.modeB = 1 - GameState.modeA;
               } else {
                  // From state 126, boardType 4 rebuilds its hints and moves past rounds 14 and 18
                  // before the next pairing.
                  if (boardType == 4 && (countdown == 14 || countdown == 18)) {
                     buildHints();
                     ++countdown;
                  }

                  pendingCount = 0;
                  setState2(flagA ? 112 : 111);
               }
            } else if (isKeyPressed(4096) && levelId == 114) {
               setState2(101);
            }

            // While the panel is open, bonusCounter is clamped to 0 to 6. Otherwise the cursor
            // moves according to board type, and a horizontal press resets bonusCounter except in
            // mode 5.
            if (pendingCount > 0) {
               if (isKeyPressed(1)) {
                  bonusCounter = bonusCounter <= 0 ? 0 : --bonusCounter;
               } else if (isKeyPressed(16)) {
                  bonusCounter = bonusCounter >= 6 ? 6 : ++bonusCounter;
               }
            } else {
               int prevCg;
               if (boardType == 1) {
                  comboStreak = stepToward(64, 4, comboStreak, slotCount >> 2, false);
               } else if (boardType == 2) {
                  prevCg = comboStreak;
                  if (prevCg != comboStreak) {
                     buildMenu();
                  }

                  if (gameMode == 5) {
                     bonusCounter = stepToward(1, 16, bonusCounter, sizeTable[sizeIndex] - 3, true);
                  } else {
                     bonusCounter = stepToward(1, 16, bonusCounter, (slotCount >> 1) - 3, true);
                     comboStreak = stepToward(64, 4, comboStreak, 2, false);
                     if (prevCg != comboStreak) {
                        buildMenu();
                     }
                  }
               } else {
                  // boardType 4 shows 4 columns after round 14 and 8 before it, and limits the row
                  // differently on row 0.
                  comboStreak = stepToward(64, 4, comboStreak, countdown > 14 ? 4 : 8, false);
                  if (countdown < 15) {
                     if (comboStreak == 0) {
                        bonusCounter = stepToward(1, 16, bonusCounter, 5, true);
                     } else {
                        bonusCounter = stepToward(1, 16, bonusCounter, 4, true);
                     }
                  }
               }

               if ((isKeyPressed(64) || isKeyPressed(4)) && gameMode != 5) {
                  bonusCounter = 0;
               }
            }
            break;
         case 115:
            if (isKeyPressed(8448)) {
               comboStreak = 0;
               // Round 3 (round 4 when bufferIndex is odd) of a boardType 1 first pass, or rounds
               // 14 and 18 of boardType 4, go to the interlude state 126. Modes above 5 with flagA
               // set in rounds 18 to 21 end at state 112. Round 22 ends and saves the run the same
               // way round 8 does in state 111.
               if (countdown == 3 + bufferIndex % 2 && boardType == 1 && !flagB || (countdown == 14 || countdown == 18) && boardType == 4) {
                  setState2(126);
               } else if (flagA && countdown > 17 && countdown < 22 && gameMode > 5) {
                  setState2(112);
               } else if (countdown == 22 && gameMode != 5) {
                  if (lastResult == 1) {
                     setState2(112);
                     return;
                  }

                  countdown = -1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  leftKeyBound = true;
                  setState2(boardType == 1 ? 111 : 114);
               }
            }
            break;
         case 116:
            if (isKeyPressed(4096)) {
               setState2(114);
            } else if (isKeyPressed(8448)) {
               // In modes 6 and above, before round 14, a pairing where one side has no item is
               // settled without play. The empty slot's stateBlocks column 1 is set to -1,
               // lastResult becomes 0, the move table is rebuilt, and the round advances. Mode 5
               // does the same when selection 1 is -1.
               if (countdown < 14 && gameMode > 5 && (itemIds[blankSlots[1 - GameState.modeA]] == -1 || itemIds[blankSlots[GameState.modeA]] == -1)) {
                  if (itemIds[blankSlots[1 - GameState.modeA]] == -1) {
                     stateBlocks[blankSlots[1 - GameState.modeA]][1] = -1;
                  } else {
                     stateBlocks[blankSlots[GameState.modeA]][1] = -1;
                  }

                  lastResult = 0;
                  buildMoveTable();
                  ++countdown;
                  setState2(115);
               } else if (blankSlots[1] == -1 && gameMode == 5) {
                  lastResult = 0;
                  ++countdown;
                  countCellStatsSquare();
                  setState2(122);
               } else {
                  // A normal pairing rolls new match settings, using the same difficulty2 rule as
                  // state 102, and opens the setup screen 104.
                  ammoSetting = randomRange(0, 3);
                  speedLevel = randomRange(0, 2);
                  int j = randomRange(0, 9);
                  difficulty2 = j == 1 ? 1 : (j % 5 == 0 ? 2 : 0);
                  hintLevel = difficulty2 > 0 ? 1 : 0;
                  setState2(104);
               }
            }
            break;
         case 119:
            if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 120: {
            // In phase2 2 or 6 fewer rows are shown and option is shifted up by 3, so row 0 there
            // means option 3. The row limit is also smaller when paused2 is set.
            int i = phase2 != 2 && phase2 != 6 ? 0 : 1;
            int option = comboStreak = stepToward(1, 16, comboStreak, paused2 ? (i != 0 ? 2 : 5) : 7, true);
            if (phase2 == 2 || phase2 == 6) {
               option += 3;
            }

            if (isKeyPressed(68)) {
               // Options 0 to 3 are toggled with left or right. For option 3, any exception from
               // stopSound is caught and ignored, so turning it off always finishes.
               if (option == 0) {
                  musicOn2 = !musicOn2;
               } else if (option == 1) {
                  optionOne = !optionOne;
               } else if (option == 2) {
                  enableCheat = !enableCheat;
               } else if (option == 3) {
                  canRetreat = !canRetreat;
                  if (!canRetreat) {
                     try {
                        stopSound();
                     } catch (Exception ignored) {
                     }
                  } else {
                     playSound2(7);
                  }
               }
            }

            // Confirming an option above 3 saves first. Option 4 opens 121, option 5 opens 125,
            // and option 6 opens 102 with menuState2 set to 120, so that screen returns here
            // instead of starting a game.
            if (isKeyPressed(8448) && option > 3) {
               saveOrLoadGame(true);
               if (option < 4) {
                  setState2(paused2 ? 3 : 101);
               } else if (option == 4) {
                  setState2(121);
               } else if (option == 5) {
                  setState2(125);
               } else if (option == 6) {
                  setState2(102);
                  menuState2 = 120;
               }
            }

            // Going back always saves, then returns to state 3 when paused2 is set or to the main
            // menu otherwise.
            if (isKeyPressed(4096)) {
               saveOrLoadGame(true);
               if (paused2) {
                  setState2(3);
               } else {
                  setState2(101);
               }
            }
            break;
         }
         case 121:
            if (isKeyPressed(4352)) {
               setState2(120);
            }
            break;
         case 122:
            // When countdown reaches slotCount/2 (16 with 32 slots), the cells are sorted and the
            // items at order positions 14 and 15 trade places with those at 17 and 16. The cursor
            // then follows its own item by searching itemIds for the saved id, taking the first
            // match.
            if (gameMode != 5 && countdown == slotCount >> 1) {
               sortCellOrder();
               short s0 = itemIds[order[14]];
               short s1 = itemIds[order[15]];
               short s2 = itemIds[cursor];
               itemIds[order[14]] = itemIds[order[17]];
               itemIds[order[15]] = itemIds[order[16]];
               itemIds[order[17]] = s0;
               itemIds[order[16]] = s1;

               for(int jj = 0; jj < slotCount; ++jj) {
                  if (s2 == itemIds[jj]) {
                     blankSlots[0] = jj;
                     cursor = jj;
                     break;
                  }
               }

               clearCounters();
               clearCellStats();
               countdown = 0;
               dialogTextIndex = 0;
               headerDirty = false;
               busy = false;
               // If orderIndex is 0, the run ends and is saved. Otherwise a new phase starts in
               // state 123, with dialogTextIndex set to -1 for orderIndex 14 or 15 and to 2 for
               // orderIndex 16 or 17.
               if (orderIndex == 0) {
                  dialogTextIndex = 1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  if (orderIndex == 14 || orderIndex == 15) {
                     dialogTextIndex = -1;
                  }

                  if (orderIndex == 16 || orderIndex == 17) {
                     dialogTextIndex = 2;
                  }

                  setState2(123);
               }
            } else if (gameMode == 5 && countdown == (sizeTable[sizeIndex] - 1) * 2 + 1) {
               sortCellOrderSquare();
               short s0 = itemIds[cursor];

               for(int jj = 0; jj < slotCount; ++jj) {
                  if (s0 == itemIds[jj]) {
                     blankSlots[0] = jj;
                     cursor = jj;
                     break;
                  }
               }

               clearCounters();
               clearCellStats();
               countdown = 0;
               dialogTextIndex = 0;
               headerDirty = false;
               busy = false;
               if (orderIndex == 0) {
                  dialogTextIndex = 1;
                  setState2(113);
                  recordHistory();
                  persistToStore(true, "cl_sav" + gameMode + sizeIndex);
                  saveOrLoadGame(true);
                  accessLockRecord(true);
               } else {
                  setState2(123);
               }
            } else if (countdown == 0) {
               if (gameMode == 5) {
                  locateCursorSquare();
               } else {
                  locateCursor();
               }

               setState2(114);
            } else {
               if (gameMode == 5) {
                  sortCellOrderSquare();
               } else {
                  sortCellOrder();
               }

               setState2(115);
            }
            break;
         case 124:
            if (isKeyPressed(8448)) {
               // Confirming row 0 acts on choiceIndex. 0 resets the game state, refills
               // graphicsData, clears formationData, and sets nextMenu, the menu the level loader
               // opens next, to 131 or 101. Any other choiceIndex calls shutdown. Row 1
               // returns to the previous screen.
               if (comboStreak == 0) {
                  if (choiceIndex == 0) {
                     reset();

                     for(int i = 0; i < 42; ++i) {
                        graphicsData[i] = (byte)(i % 21);
                        if (i < formationData.length) {
                           formationData[i] = -1;
                        }
                     }

                     nextMenu = phase2 == 2 ? 131 : 101;
                     paused2 = false;
                     confirmExit = false;
                  } else {
                     exitGame();
                  }
               } else {
                  setState2(paused2 ? 3 : 101);
               }
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         case 125:
            if (isKeyPressed(4352)) {
               setState2(120);
               focusSprite = null;
            }
            break;
         case 129:
            menuState2 = 129;
            // The list has 3 rows, or 2 when subMenuIndex is 1 or 9. The row picks gameMode: 1 to
            // 3 for sub-menu 0 (bufferIndex 1 only for mode 2), 4 and 5 for sub-menu 1 with 32
            // slots, and 6 and 7 for sub-menu 9. Mode 5 goes to state 138 to choose a board size
            // first.
            comboStreak = stepToward(1, 16, comboStreak, subMenuIndex != 1 && subMenuIndex != 9 ? 3 : 2, true);
            if (isKeyPressed(8448)) {
               countdown = 0;
               if (subMenuIndex == 0) {
                  boardType = 1;
                  gameMode = comboStreak + 1;
                  if (gameMode == 2) {
                     bufferIndex = 1;
                  } else {
                     bufferIndex = 0;
                  }
               } else if (subMenuIndex == 1) {
                  bufferIndex = 0;
                  gameMode = comboStreak + 4;
                  boardType = 2;
                  slotCount = 32;
                  orderIndex = 0;
                  if (gameMode != 5) {
                     allocateBoard();
                  }
               } else if (subMenuIndex == 9) {
                  boardType = 4;
                  gameMode = comboStreak + 6;
                  bufferIndex = 1;
               }

               exitFlag = false;
               if (gameMode == 5) {
                  setState2(138);
               } else {
                  setState2(110);
               }
            }

            if (isKeyPressed(4096)) {
               setState2(subMenuIndex == 9 ? 101 : 137);
            }
            break;
         case 131:
            if (isKeyPressed(8448)) {
               // The mapSetting marker 5 is rolled first. Both sides then load unit 10, row 2 sets
               // phase2 2, and other rows set phase2 6 and pass the row to GameState.speedFactor.
               // GameState.lastKey is written after setState(6): 2 when animFrame is 0, otherwise
               // 1.
               if (mapSetting == 5) {
                  mapSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
               }

               loadUnit(0, 10, 0);
               loadUnit(1, 10, 1);
               if (comboStreak == 2) {
                  phase2 = 2;
               } else {
                  phase2 = 6;
                  GameState.speedFactor = comboStreak;
               }

               frameCount = randomRange(0, 1);
               setState(6);
               if (GameState.speedFactor == 0) {
                  GameState.lastKey = 2;
               } else {
                  GameState.lastKey = 1;
               }
            } else if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 134:
            // levelTable holds 12 bytes per level, and byte 7 is the lap count. More than 1 lap
            // enables lap choice in state 135. Level 0 also sets introStage 1 and restarts
            // introAnim.
            comboStreak = stepToward(64, 4, comboStreak, 14, true);
            if (isKeyPressed(8448)) {
               levelIndex = comboStreak;
               comboStreak = 0;
               mirrorFlag = 0;
               raceActive = false;
               raceLapMax = levelTable[levelIndex * 12 + 7];
               if (raceLapMax > 1) {
                  raceActive = true;
               }

               if (levelIndex == 0) {
                  introStage = 1;
                  GameState.replaying = false;
                  introAnim.setFrameRange(0, true);
               } else {
                  introStage = 0;
               }

               setState2(135);
               canLeave = true;
               GameState.replaying = false;
               phase2 = 0;
               loadLevelSetup();
            }

            if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 135:
            // 17 equals 16 + 1, the up and down values. The lap choice wraps within raceLapMax and
            // is copied to mirrorFlag.
            if (raceActive && isKeyPressed(17)) {
               comboStreak = wrapIndex(++comboStreak, raceLapMax);
               mirrorFlag = comboStreak;
            }

            if (isKeyPressed(8448)) {
               bonusLevel = 0;
               if (levelIndex == 0) {
                  introStage = 1;
                  GameState.replaying = false;
                  introAnim.setFrameRange(0, true);
               } else {
                  introStage = 0;
               }

               setState(6);
            }

            // Going back clears state and burst for units 0 to 10 on both sides. This only happens
            // when GameState.active2 and its first unit are not null.
            if (isKeyPressed(4096)) {
               setState2(134);
               if (GameState.active2 != null && GameState.active2.units[0] != null) {
                  for(int i = 0; i < 11; ++i) {
                     GameState.active2.units[i].state = GameState.activeAi.units[i].state = 0;
                     GameState.active2.units[i].burst = GameState.activeAi.units[i].burst = 0;
                  }
               }
            }
            break;
         case 136:
            if (isKeyPressed(8448)) {
               setState2(134);
            }
            break;
         case 137:
            // Three rows that wrap. Row 2 starts a boardType 0 game in inverted mode, using the
            // interval from timeTable[0] and with both flags set.
            if (isKeyPressed(16)) {
               comboStreak = wrapIndex(++comboStreak, 3);
            } else if (isKeyPressed(1)) {
               comboStreak = wrapIndex(--comboStreak, 3);
            } else if (isKeyPressed(8448)) {
               inverted = false;
               needsLayout = false;
               flipView = true;
               if (comboStreak == 0) {
                  subMenuIndex = 0;
                  setState2(129);
               } else if (comboStreak == 1) {
                  countdown = 0;
                  boardType = 2;
                  hasExtraFlag = false;
                  hasBonusFlag = false;
                  subMenuIndex = 1;
                  setState2(129);
               } else if (comboStreak == 2) {
                  inverted = true;
                  boardType = 0;
                  autoSaveInterval = timeTable[0] * 60 * 1000;
                  hasExtraFlag = true;
                  hasBonusFlag = true;
                  setState2(103);
               }
            } else if (isKeyPressed(4096)) {
               setState2(101);
            }
            break;
         case 138:
            // The chosen row becomes sizeIndex, the board is allocated for that size, and control
            // goes to state 110.
            comboStreak = stepToward(1, 16, comboStreak, 5, true);
            if (isKeyPressed(8448)) {
               sizeIndex = comboStreak;
               orderIndex = 0;
               allocateBoard();
               setState2(110);
            }

            if (isKeyPressed(4096)) {
               setState2(129);
            }
            break;
         case 139:
            if (isKeyPressed(8448)) {
               // Row 0 restarts the match: the mode 3 clear runs, the board is reset, the scores
               // are set to 0 and 3, phase is set to 99, then advanceTurn and buildPortraits run
               // before the result screen 106. Row 1 resumes play in state 51.
               if (comboStreak == 0) {
                  if (gameMode == 3 && countdown >= 3 && !flagB) {
                     for(int i = 0; i < slotCount / 4; ++i) {
                        for(int j = 0; j < 4; ++j) {
                           stateBlocks[i * 4 + j][5] = 0;
                           stateBlocks[i * 4 + j][6] = 0;
                        }
                     }
                  }

                  resetBoard();
                  GameState.active2.score2 = 0;
                  GameState.activeAi.score2 = 3;
                  phase = 99;
                  advanceTurn();
                  buildPortraits();
                  setState2(106);
               } else {
                  setState2(51);
               }
            }

            comboStreak = stepToward(1, 16, comboStreak, 2, true);
            break;
         default:
            break;
      }

   }

    //=================================================================================================================
    public static void setState2(int i) {
        // Counters are kept only when either the old or the new state is 3.
        if (levelId != 3 && i != 3)
            resetTransition();
        // levelId still holds the previous state here, since it is assigned below, so this branch
        // runs when leaving state 103 and puts the board back to 5 by 5 with mapIndex 2.
        if (levelId == 103) {
            alertDone = false;
            inBattle = false;
            boardColumns = boardRows = 5;
            mapIndex = 2;
        }
        gameOverFlag = false;
        levelId = i;
        animatingFlag = true;
        highlightIndex = 0;
        comboStreak = bonusCounter = chainCounter = menuChoice = 0;
        // screenCenterY and panelHeight become 176, and scrollY becomes 161.
        scrollY = (panelHeight = (screenCenterY = 176)) - 15;
        firstVisible = animFrame = animTick = 0;
        // levelId is already the new state here, so equipNames is kept only when entering state
        // 103.
        if (levelId != 103) equipNames = null;
        if (i == 103) {
            // On entering 103 the column window colStart to colEnd depends on boardType and
            // gameMode; for example gameMode 5 with sizeIndex 2 gives cursorIndex 64 and colEnd
            // 71.
            if (boardType != 0) {
                emptySlots = 0;
                for (int j = 0; j < itemIds.length; j++) {
                    cursor = -2;
                    itemIds[j] = -1;
                }
            }
            hasHighlight = false;
            cursorY2 = selectedRow = 0;
            if (boardType == 0) {
                cursorIndex = 0;
                colEnd = 95;
            } else if (gameMode == 5) {
                colEnd = 7 + (cursorIndex = 48 + (8 * sizeIndex));
            } else if (gameMode == 3) {
                cursorIndex = 48;
                colEnd = 95;
            } else if (gameMode == 0) {
                colEnd = 39;
                cursorIndex = 0;
            } else if (gameMode == 1 || gameMode == 4) {
                colEnd = 39;
                cursorIndex = 0;
            } else if (gameMode == 6 || gameMode == 7 || gameMode == 2) {
                colEnd = 15;
                cursorIndex = 0;
            }
            frame = cursorIndex;
            colStart = cursorIndex;
            // Both slots start on the same map cell, and unit 0 is loaded from it.
            blankSlots[0] = blankSlots[1] = mapData[selectedRow][cursorIndex];
            loadUnit(selectedIndex = 0, blankSlots[0], 0);
        } else if (i == 124 || i == 53)
            comboStreak = 1;
        else if (i == 106) {
            // For example, charWidths[2] of 10 gives 264 - 10 - 2 - 18 = 234.
            scrollY = (264 - charWidths[2] - 2) - 18;
            int j = extraRows;
            for (int k = 0; k < j; k++) {
                // Each record is 6 bytes. A record counts only when bytes 0 and 2 match and bytes
                // 1 and 5 are below 11, so both stay valid indices into an 11-unit team.
                if (eventBuffer2[k * 6] != eventBuffer2[(k * 6) + 2] || eventBuffer2[(k * 6) + 1] >= 11 || eventBuffer2[(k * 6) + 5] >= 11)
                    continue;
                // Byte 0 picks the side: 0 credits active2, any other value credits activeAi. The
                // unit in byte 1 gets delay + 1, and the unit in byte 5 gets timer + 1 unless byte
                // 5 is -1 or 0.
                if (eventBuffer2[k * 6] == 0) {
                    if (boardType != 0) {
                        playerPieceCount++;
                        extraA[eventBuffer2[(k * 6) + 1]]++;
                        if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                            colCounts[eventBuffer2[(k * 6) + 5]]++;
                    }
                    GameState.active2.units[eventBuffer2[(k * 6) + 1]].delay++;
                    if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                        GameState.active2.units[eventBuffer2[(k * 6) + 5]].timer++;
                } else {
                    if (boardType != 0)
                        enemyPieceCount++;
                    GameState.activeAi.units[eventBuffer2[(k * 6) + 1]].delay++;
                    if (eventBuffer2[(k * 6) + 5] != -1 && eventBuffer2[(k * 6) + 5] != 0)
                        GameState.activeAi.units[eventBuffer2[(k * 6) + 5]].timer++;
                }
            }
            for (int k = 0; k < 2; k++) {
                for (int l = 0; l < 11; l++) {
                    GameState team;
                    if (k == 0) team = GameState.active2;
                    else team = GameState.activeAi;
                    Unit[] units = team.units;
                    // Example with a timeTable entry of 4, so divisor 2: deaths 12 adds 2, kills 0
                    // adds 0, shots 8 adds 1, passes 4 adds 1, delay 3 adds 2, timer 0 adds 0, and
                    // a win adds 1; 6 + 7 = 13, clamped to 10.
                    int divisor = (timeTable[difficulty3] / 2);
                    // rating from the match statistics plus the result, clamped to 3..10
                    units[l].ammo = 6
                            + (units[l].deaths / (3 * divisor))
                            + (units[l].kills / (3 * divisor))
                            + (units[l].shots / (4 * divisor))
                            + (units[l].frame / (2 * divisor))
                            + ((units[l].delay + 1) / 2)
                            + ((units[l].timer + 1) / 2)
                            + ((team == GameState.active2 ? 1 : -1) *
                            (GameState.active2.score2 > GameState.activeAi.score2 ? 1 : GameState.active2.score2 < GameState.activeAi.score2 ? -1 : 0));
                    if (units[l].ammo < 3) units[l].ammo = 3;
                    else if (units[l].ammo > 10) units[l].ammo = 10;
                    // Running average: an old value of 500 with countdown 4 and a new rating of 7
                    // gives (700 + 2000) / 5 = 540.
                    if (boardType != 0 && k == 0)
                        averageLevels[l] = (short) (((units[l].ammo * 100) + (averageLevels[l] * countdown)) / (countdown + 1));
                    // For boardType 4 once countdown passes 14, the player's value is recomputed
                    // to average only the samples from the 15th on, overwriting the line above;
                    // countdown 16 gives (rating * 100 + old) / 2.
                    if (boardType != 4 || countdown <= 14 || k != 0) continue;
                    averageLevels[l] = (short) (((units[l].ammo * 100) + (averageLevels[l] * (countdown - 15))) / ((countdown + 1) - 15));
                }
            }
            // Becomes 7 after a win, 5 after a loss and 6 after a draw.
            maxRows = 6 + ((GameState.active2.score2 > GameState.activeAi.score2) ? 1 : GameState.active2.score2 < GameState.activeAi.score2 ? -1 : 0);
        } else if (i == 114 || i == 126) {
            // Only state 114 saves, and not when countdown is 7 with gameMode 3 or below; the key
            // for gameMode 5 also carries sizeIndex.
            if (i == 114 && (countdown != 7 || gameMode > 3)) {
                if (gameMode == 5) persistToStore(true, "cl_sav" + gameMode + sizeIndex);
                else persistToStore(true, "cl_sav" + gameMode);
            }
            // The rank comes from cursor: cursor / 4 for boardType 1, and cursor / 8 for boardType
            // 4 before countdown 15. In the last branch, cursor 37 gives rank 2 and, with
            // countdown 0, bonusCounter 5.
            if (boardType == 1) {
                comboStreak = chosenRank = cursor >> 2;
            } else if (boardType == 4) {
                if (countdown > 14) {
                    for (int k = 0; k < 16; k++)
                        if (cellMap2[k] == cursor) chosenRank = k / 4;
                } else chosenRank = cursor >> 3;
                comboStreak = chosenRank;
            } else if (gameMode == 5) {
                chosenRank = 0;
                comboStreak = chosenRank;
                bonusCounter = ((countdown == 0) ? cursor : orderIndex);
                // Only one wrap is applied: 23 with a table size of 20 becomes 3.
                if (bonusCounter >= sizeTable[sizeIndex])
                    bonusCounter -= sizeTable[sizeIndex];
            } else {
                comboStreak = chosenRank = cursor >> 4;
                bonusCounter = (((countdown == 0) ? cursor : orderIndex) % 16);
            }
            // Runs after the rank is chosen, and pendingCount is cleared after it.
            buildMenu();
            pendingCount = 0;
        } else if (i == 101) {
            comboStreak = phase3;
            inverted = false;
            leftKeyBound = false;
            boardType = 0;
            GameState.modeA = 0;
            GameState.modeB = 1;
            levelIndex = 0;
            exitFlag = false;
        } else if (i == 130) {
            menuSelection = 0;
        } else if (i == 125) {
            // With no saved entry a dialog is shown. Otherwise a 16-bit id is built from the
            // page's triple, low byte first: bytes 0x34 and 0x12 give 0x1234.
            if (savedIndex == 0) {
                Dialog.show(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
            } else {
                comboStreak = savedIndex;
                loadUnit(0, choiceData[pageIndex * 3 + 1] & 0xff | choiceData[pageIndex * 3 + 2] << 8 & 0xff00, 0);
            }
        } else if (i == 104 && boardType != 0) {
            // With pieceIndex 0 both units load variant 0. If the two flagBuffer bytes match, unit
            // 1 is reloaded as variant 1.
            pieceIndex = 0;
            loadUnit(0, itemIds[blankSlots[0]], pieceIndex / 2);
            loadUnit(1, itemIds[blankSlots[1]], pieceIndex % 2);
            if (flagBuffer[0] == flagBuffer[1]) {
                pieceIndex = 1;
                loadUnit(1, itemIds[blankSlots[1]], 1);
            }
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            // A failed load is ignored and leaves backgroundImage3 null, because the old image was
            // dropped first.
            try {
                backgroundImage3 = loadImage(strings[528], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 102 || i == 120) {
            resetMenu(false);
        } else if (i == 110) {
            flagA = false;
            if (gameMode == 5) persistToStore(false, "cl_sav" + gameMode + sizeIndex);
            else persistToStore(false, "cl_sav" + gameMode);
        } else if (i == 105 || i == 51 || i == 109) {
            if (i == 51) {
                debugMode = false;
            }
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            try {
                backgroundImage3 = loadImage(strings[527], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 104 || i == 136) {
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            try {
                backgroundImage3 = loadImage(strings[528], 0);
            } catch (Exception ignored) {
            }
        } else if (i == 113) {
            // the lowest set bit of the mask picks the dialog, then the mask is shifted on
            for (int j = 0; j < 32; j++) {
                if ((bitMask & 1 << j) != 0) {
                    dialogValue = j + 77;
                    break;
                }
            }
            leftKeyBound = true;
            if (bitMask == 0) {
                leftKeyBound = false;
            }
            // Shifting left clears each bit once it is used, so a full mask 0x1ff gives 77, 78 and
            // so on up to 85 over nine calls and then reaches 0; with a zero mask dialogValue
            // stays unchanged and leftKeyBound is false.
            bitMask = bitMask << 1 & 0x1ff;
            return;
        } else if (i == 139) {
            comboStreak = 1;
        } else if (i == 134) {
            comboStreak = levelIndex;
            // The dialog opens only if it has no items, so entering the state again keeps the
            // items it already has.
            if (Dialog.instances[7].items == null) {
                Dialog.instances[7].open(0, 0, -1, -1);
            }
        } else if (i == 135) {
            scrollY = 300;
            if (Dialog.instances[8].items == null) {
                Dialog.instances[8].open(0, 0, -1, -1);
            }
        }
    }

    /**
     * Prepares both teams for a new round: side modes, which side starts, cleared hit counters,
     * saved and zeroed scores, cleared cached selections, and reset aim and state for all 22
     * units.
     */
    private static void resetBoard() {
        GameState.active2.mode = 0;
        GameState.activeAi.mode = 1;
        if (phase2 == 3) {
            GameState.active2.mode = 1;
        } else if (phase2 == 2) {
            GameState.active2.bonusA = timerOffset;
            GameState.active2.bonusB = timerLimit;
        }
        // flipView decides which side starts, and modeB is always the opposite side.
        GameState.globalCounter = GameState.modeA = flipView ? 0 : 1;
        GameState.modeB = 1 - GameState.modeA;
        GameState.active2.mirrored = flipView;
        GameState.activeAi.mirrored = !flipView;
        GameState.replaying = false;
        GameState.replayIndex = 0;

        for (int i = 0; i < 12; i++) {
            hitCounts[0][i] = 0;
            hitCounts[1][i] = 0;
        }
        // The scores from the round that just ended are kept here before zeroing, because
        // isRoundOver and isPlayerAhead compare against them when flagB is set.
        savedScoreA = GameState.active2.score2;
        savedScoreB = GameState.activeAi.score2;
        GameState.active2.score2 = 0;
        GameState.activeAi.score2 = 0;

        extraRows = 0;
        GameState.coverUnit = GameState.cachedUnitA = GameState.markedUnit = null;
        Unit.hostage = null;
        Unit.selectedUnits[1] = Unit.selectedUnits[0] = null;
        Unit.lastWasRetreat[1] = Unit.lastWasRetreat[0] = false;
        GameState.selectedIndex = -1;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = GameState.boards[i].units[j];
                unit.initAim(0);
                unit.bounceOffWalls();
                unit.state = 0;
            }
        }
    }

    /**
     * Starts a round after resetBoard. phase2 4 only repositions the camera, while other modes
     * also set out the units and effects and call beginPhase.
     */
    private static void startRound() {
        resetBoard();

        for (int i = 0; i < 2; i++) {
            GameState.boards[i].holdStart = 0L;
            GameState.boards[i].holdTicks = 0;
            GameState.boards[i].holdCount = 0;
        }

        GameState.actionPending = false;
        // Becomes -2 when phase3 is below 2, otherwise -1.
        GameState.lastAction = phase3 < 2 ? -2 : -1;

        if (phase2 == 4) {
            Actor.placeAt(83968, 0);
            updateCamera(true);
            GameState.phase = 0;
        } else {
            // phase2 2 or 6 skips resetRound and unit placement but still goes on to beginPhase
            // below.
            if (phase2 == 2 || phase2 == 6) {
                GameState.applyAction(2, GameState.globalCounter, 0, 1536);
            } else {
                GameState.resetRound();
                GameState.phase = -1;
                GameState.lastStance = GameState.phase;
                // The camera scroll target depends on speedLevel: one point each for 0 and 1, and
                // a third point for any other value.
                if (!inverted) {
                    if (speedLevel == 0) {
                        scrollTo(true, 2224, 352, 0, -1);
                    } else if (speedLevel == 1) {
                        scrollTo(true, 1552, 144, 0, -1);
                    } else {
                        scrollTo(true, 1840, 288, 0, -1);
                    }

                    updateCamera(true);
                    switchFrame(0, 2);
                    GameState.applyAction(11, GameState.globalCounter, 0, 1536);
                    Actor.placeAt(0, 0);
                } else {
                    GameState.pendingReset = false;
                    GameState.aiLevel = 0;
                    toScreen(106496, 0, 0);
                    scrollTo(true, targetX, targetY, 0, -1);
                    updateCamera(true);
                }

                // All 11 units of a side share one start point. When speedLevel is not 0 the two
                // sides get slightly different points, and every unit is stopped.
                for (int i = 0; i < 11; i++) {
                    Unit unit1 = flipView ? GameState.active2.units[i] : GameState.activeAi.units[i];
                    unit1.posX = speedLevel == 0 ? 0 : 157696;
                    unit1.posY = speedLevel == 0 ? -105216 : -100864;
                    unit1.dir = speedLevel == 0 ? 4 : 5;
                    unit1.stopMove(true);
                    unit1.moving = false;
                    Unit unit2 = flipView ? GameState.activeAi.units[i] : GameState.active2.units[i];
                    unit2.posX = speedLevel == 0 ? 0 : 159488;
                    unit2.posY = speedLevel == 0 ? -105216 : -98816;
                    unit2.dir = speedLevel == 0 ? 4 : 5;
                    unit2.stopMove(true);
                    unit2.moving = false;
                }
            }

            // phase is set to 0 so that beginPhase raises it to 1.
            phase = 0;
            beginPhase();
            refreshTimer();
            Actor debris = Actor.debrisFx;
            debris.setFrameRange(speedLevel == 0 ? 2 : 3, false);
            debris.posX = speedLevel == 0 ? -8960 : -147968;
            debris.posY = speedLevel == 0 ? -86016 : -75776;
            toScreen(debris.posX, debris.posY, 0);
            debris.screenX = targetX;
            debris.screenY = targetY;
            Actor shadow = Actor.shadowFx;
            shadow.setFrameRange(speedLevel == 0 ? 0 : 1, false);
            shadow.posX = speedLevel == 0 ? 7680 : -133888;
            shadow.posY = speedLevel == 0 ? -86016 : -91136;
            toScreen(shadow.posX, shadow.posY, 0);
            shadow.screenX = targetX;
            shadow.screenY = targetY;
        }

        // inverted moves phase to 99 after beginPhase has run, and isRoundOver always reports
        // phase 99 as over.
        if (inverted) {
            phase = 99;
            GameState.counterRight = 0;
            GameState.globalCounter = 0;
            GameState.active2.mirrored = true;
            GameState.activeAi.mirrored = false;
            Actor.placeAt(106496, 0x100);
            updateCamera(true);
            GameState.applyAction(8, GameState.globalCounter, 106496, 0);
        }

        laneNow = 0;
        laneBefore = 0;
        ringWrapped = false;
        finished = false;
        resetParticles();
        initParticles();
    }

    /**
     * Ends a round: the state becomes 5, then the scene is drawn, or the events are replayed when
     * confirmExit is set. After that the per-unit burst and aim values are cleared.
     */
    public static void reset() {
        setState(5);
        if (!confirmExit) {
            drawAroundCamera(viewX, viewY);
            drawScene();
        } else {
            replayEvents();
        }
        drawBackdrop(false, true);
        musicOn = true;
        Unit.nextAction = 0L;
        Unit.flagCount = 0;

        // Stances are randomised for 21 entries, but only the first 11 have a unit on each team to
        // reset.
        for (int j = 0; j < 21; j++) {
            randomizeStance(0, j);
            if (j < 11) {
                Unit unit = GameState.active2.units[j];
                GameState.activeAi.units[j].burst = 0;
                unit.burst = 0;
                GameState.active2.units[j].initAim(0);
                GameState.activeAi.units[j].initAim(0);
            }
        }

        levelClearedFlag = false;
        GameState.hasAlarm = false;
        bonusAwardedFlag = false;
        matchMinute = 0;
    }

    /**
     * i stays 0 unless canLeave is set, so the bonus checks in phases 1, 3 and 4 cannot pass then.
     * In phases 2 and 4 the round ends without the extra flag, on any score difference when flagB
     * is clear, or when flagB is set and either score differs from its saved copy. For example,
     * with flagB clear and a 1 to 1 score the round goes on.
     */
    public static boolean isRoundOver() {
        int i = 0;
        if (canLeave) i = levelParams[3 * levelIndex];
        boolean flag = false;
        if (phase == 2) {
            flag = !hasExtraFlag || GameState.active2.score2 != GameState.activeAi.score2 && !flagB ||
                    flagB && (GameState.activeAi.score2 != savedScoreA || GameState.active2.score2 != savedScoreB);
        } else if (phase == 1 && canLeave) {
            flag = (i == 0x80) && (bonusLevel != 0);
        } else if (phase == 3 && canLeave) {
            flag = (i == 0x400) && (bonusLevel != 0);
        } else if (phase == 4) {
            flag = !hasBonusFlag || GameState.active2.score2 != GameState.activeAi.score2 && !flagB ||
                    flagB && (GameState.activeAi.score2 != savedScoreA || GameState.active2.score2 != savedScoreB) ||
                    canLeave && (i == 0x400) && (bonusLevel != 0);
        } else if (phase == 99) {
            flag = true;
        } else if (phase == 100) {
            flag = true;
        }
        return flag;
    }

    public static void advanceTurn() {
        // There are three outcomes: a finished round is reset and the next state code is chosen, a
        // tie in phase 4 moves to phase 99, and anything else passes play to the other side.
        if (isRoundOver()) {
            if (levelId != 139) reset();
            if (canLeave) {
                if (bonusLevel > 0) gradeLevel();
                nextMenu = 136;
            } else nextMenu = 106;
            // Counts finished rounds and stops at 255.
            if (extraState < 255) extraState++;
        } else if (phase == 4) {
            // isRoundOver reports phase 99 as over, so the next advanceTurn call ends the round.
            phase = 99;
            GameState.counterRight = 0;
            GameState.pendingReset = false;
            GameState.globalCounter = 0;
            GameState.active2.mirrored = true;
            GameState.activeAi.mirrored = false;
            GameState.applyAction(8, GameState.globalCounter, 106496, 0);
        } else {
            // Swaps the active side and both mirror flags, then beginPhase moves phase on by one.
            GameState.globalCounter = 1 - GameState.globalCounter;
            GameState.active2.mirrored = !GameState.active2.mirrored;
            GameState.activeAi.mirrored = !GameState.activeAi.mirrored;
            GameState.applyAction(2, GameState.globalCounter, 0, 1536);
            beginPhase();
        }
        // Errors from stopSound are ignored so they cannot interrupt the turn change.
        try {
            stopSound();
        } catch (Exception ignored) {
        }
    }

    /**
     * In phase 99, totals including the saved scores are compared when flagB is set. In other
     * phases a flagB tie on totals is settled by a cross comparison that depends on flipView:
     * active2 1, activeAi 1 and saved 2 and 2 give 3 to 3, and with flipView set savedScoreA 2
     * beats activeAi's 1, so the result is true.
     */
    public static boolean isPlayerAhead() {
        if (phase == 99) {
            return flagB ? GameState.active2.score2 + savedScoreA > GameState.activeAi.score2 + savedScoreB : GameState.active2.score2 > GameState.activeAi.score2;
        } else {
            return !flagB && GameState.active2.score2 > GameState.activeAi.score2 || flagB &&
                    (GameState.active2.score2 + savedScoreA > GameState.activeAi.score2 + savedScoreB || GameState.active2.score2 + savedScoreA == GameState.activeAi.score2 + savedScoreB &&
                            (flipView && savedScoreA > GameState.activeAi.score2 || !flipView && GameState.active2.score2 > savedScoreB)
                    );
        }
    }

    /**
     * Moves on to the next phase and resets its timers and flags. matchMinute is 0x2D in phase 2,
     * 0xF in phase 4 and 0 otherwise. Phases 1 and 2 get a limit of 45 plus chosenLevel, for
     * example 47 when chosenLevel is 2, and later phases get 15.
     */
    private static void beginPhase() {
        phase++;
        elapsedMs = 0L;
        matchMinute = phase == 2 ? 0x2D : phase == 4 ? 0xF : 0;
        cameraStart = 0;
        phaseDoneFlag = false;
        phaseFlagA = false;
        alertDone = false;
        phaseCounter = 0;
        chosenLevel = randomRange(2, phase == 1 ? 3 : 5);
        lapSeconds = 0;
        limitMinutes = phase <= 2 ? 45 + chosenLevel : 15;
    }
  static Image[] splashFrames;

  /**
   * Fills both buffers at once after prepareFrame has set width and height from frame1. frame2 is
   * read with the same width, so both frames must share that layout.
   */
  static void setFramePair(byte[] frame1, byte[] frame2) {
    GameCanvas.prepareFrame(frame1);

    for (int row = 0; row < 52; ++row) {
      for (int col = 0; col < 92; ++col) {
        // Frames are indexed with their own width as stride, buffers with 92; with cameraX 10,
        // cell (3,2) reads index 23 and writes buffer index 187. Cells outside the frame become
        // -1, so drawCells skips them.
        if (col < cameraX && row < bannerX) {
          setPixel(col, row, frame1[col + row * cameraX], bufferA);
          setPixel(col, row, frame2[col + row * cameraX], bufferB);
        } else {
          setPixel(col, row, -1, bufferA);
          setPixel(col, row, -1, bufferB);
        }
      }
    }

  }
  
  /**
   * Restarts the cycle at newBase and delays the next refresh by 50 clock units.
   */
  static void switchFrame(int newBase, int newHeight) {
    // Nothing loads the stadium pictures, so, as advanceSelection does, the show waits for one.
    if (cachedIcons[newBase] == null) return;
    nextRefresh = elapsedTime + 50L;
    baseIndex = newBase;
    barHeight = newHeight;
    currentIcon = baseIndex;
    // Partner slot: currentIcon + 4 when that stays below 8, otherwise currentIcon - 4, so base 2
    // pairs with 6 and base 5 with 1.
    GameCanvas.setFramePair(cachedIcons[currentIcon], cachedIcons[currentIcon + 4 < 8 ? currentIcon + 4 : currentIcon - 4]);
  }

  /**
   * Width and height sit at length - 3 and length - 2; the last entry is not read here.
   */
  static void setFrameSize(int[] sizes) {
    cameraX = sizes[sizes.length - 3];
    bannerX = sizes[sizes.length - 2];
    bannerY = cameraX * bannerX;
  }

  /**
   * Builds the reveal orders for the icon after the current one and for its partner. Each grid
   * takes the larger of the incoming icon's and the current frame's sizes, so cells only the old
   * frame covered still get visited and cleared. A null slot leaves the matching order and count
   * untouched.
   */
  static void prepareFrame(byte[] frame) {
    cameraX = frame[frame.length - 3];
    bannerX = frame[frame.length - 2];
    bannerY = cameraX * bannerX;
    int next = nextIndex();
    byte[] icon = cachedIcons[next];
    if (icon != null) {
      int width = icon[icon.length - 3];
      int height = icon[icon.length - 2];
      if (width < cameraX) {
        width = cameraX;
      }

      if (height < bannerX) {
        height = bannerX;
      }

      // With width 12, entry i = 30 packs column 6 and row 2 as 0x0602.
      countA = width * height;

      // each entry packs a cell as (column << 8) | row
      for (int i = 0; i < countA; ++i) {
        orderA[i] = (short) ((i % width << 8) | (i / width & 255));
      }
    }

    icon = cachedIcons[next + 4 < 8 ? next + 4 : next - 4];
    if (icon != null) {
      int width = icon[icon.length - 3];
      int height = icon[icon.length - 2];
      if (width < cameraX) {
        width = cameraX;
      }

      if (height < bannerX) {
        height = bannerX;
      }

      cameraY = width * height;

      for (int i = 0; i < cameraY; ++i) {
        orderB[i] = (short) ((i % width << 8) | (i / width & 255));
      }
    }

  }

  /**
   * Only computes the following slot without storing it; with baseIndex 0 and barHeight 3 it runs
   * 0, 1, 2, then wraps to 0.
   */
  static int nextIndex() {
    return currentIcon < baseIndex + barHeight - 1 ? currentIcon + 1 : baseIndex;
  }

  // Reveals up to 30 randomly chosen cells; returns true once every cell has been drawn.
  static boolean stepFill(byte[] frame, int mode, boolean useB) {
    int width = frame[frame.length - 3];
    int height = frame[frame.length - 2];
    // Any mode other than 1 does nothing and returns false.
    if (mode == 1) {
      for (int step = 0; step < 30; ++step) {
        if (useB) {
          // Reports done only on a call that finds the list empty, so a list emptied on the 30th
          // step returns true on the next call.
          if (cameraY <= 0) {
            return true;
          }

          // The picked entry is removed by shifting the tail down, which keeps the list dense so
          // every cell is drawn exactly once, at a cost linear in the remaining length.
          int pick = GameCanvas.randomRange(0, cameraY - 1);
          int x = (orderB[pick] >> 8) & 255;
          int y = orderB[pick] & 255;
          // Cells outside the new frame get -1, which erases what the previous frame drew there.
          if (x < width && y < height) {
            setPixel(x, y, frame[x + y * width], bufferB);
          } else {
            setPixel(x, y, -1, bufferB);
          }

          for (int i = pick + 1; i < cameraY; ++i) {
            orderB[i - 1] = orderB[i];
          }

          --cameraY;
        } else {
          if (countA <= 0) {
            return true;
          }

          int pick = randomRange(0, countA - 1);
          int x = (orderA[pick] >> 8) & 255;
          int y = orderA[pick] & 255;
          if (x < width && y < height) {
            setPixel(x, y, frame[x + y * width], bufferA);
          } else {
            setPixel(x, y, -1, bufferA);
          }

          for (int i = pick + 1; i < countA; ++i) {
            orderA[i - 1] = orderA[i];
          }

          --countA;
        }
      }
    }

    return false;
  }

  /**
   * Writes into a 92-wide buffer; -1 is kept as the empty marker.
   */
  static void setPixel(int x, int y, int value, byte[] buf) {
    if (value != -1) {
      value = (randomRange(0, 2) << 8) | value;
    }
    buf[x + y * 92] = (byte) value;
  }

  /**
   * Lays the 92x52 grid out as slanted rows: each column step adds (colDx, colDy) and each row
   * step adds (rowDx, rowDy). In layout 1, with origin (0,100), row 1 column 2 lands at x 6 + 12 =
   * 18 and y 102 - 4 = 98. Any exception, such as a bad tile index, silently ends the drawing.
   */
  static void drawCells(int originX, int originY, int layout, byte[] cells) {
    try {
      int drawn = 0;
      int colDx;
      int colDy;
      int rowDx;
      int rowDy;
      if (layout == 1) {
        colDx = 6;
        colDy = -2;
        rowDx = 6;
        rowDy = 2;
      } else if (layout == 2) {
        colDx = 6;
        colDy = -2;
        rowDx = 3;
        rowDy = 3;
      } else {
        colDx = 6;
        colDy = 2;
        rowDx = -3;
        rowDy = 3;
      }

      int rowX = originX;
      int rowY = originY;
      int rowOffset = 0;

      for (int row = 0; row < 52; ++row) {
        int x = rowX;
        int y = rowY;

        for (int col = 0; col < 92; ++col) {
          int cell = cells[col + rowOffset];
          if (cell != -1) {
            // Off-screen cells still advance the position by hand, because continue skips the step
            // at the loop's end.
            if (x + 11 < 0 || y + 24 >= 320) {
              x += colDx;
              y += colDy;
              continue;
            }

            // Once a cell is past the right edge or above the 24-pixel top band, the rest of the
            // row is skipped.
            if (x >= 240 || y + 5 < 24) {
              break;
            }

            if (layout == 1) {
              // Each cell value picks a group of three splash images; layout 1 always uses the
              // middle one, and other layouts pick by the bits above the low byte. Anchor 20 is
              // TOP | LEFT.
              screenGraphics.drawImage(splashFrames[((cell & 255) >> 0) * 3 + 1], x, y, 20);
            } else {
              screenGraphics.drawImage(splashFrames[((cell & 255) >> 0) * 3 + ((cell & 3584) >> 8)], x,
                  y, 20);
            }
          }

          x += colDx;
          y += colDy;
        }

        rowX += rowDx;
        rowY += rowDy;
        rowOffset += 92;
      }
    } catch (Exception ignored) {
    }

  }

  /**
   * Reads width and height after an 8-byte skip, then the color count and a table of 32-bit
   * colors, then run-length pixel indices into palette.
   */
  static void loadImage(String path) throws Exception {
    DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
    in.skipBytes(8);
    int width = readShortLE(in);
    int height = readShortLE(in);
    in.skipBytes(10);
    in.readUnsignedByte();
    int colorCount = in.readUnsignedByte();
    int remaining = colorCount - 1;
    int colorMask = 1;
    int colorBits = 0;

    // number of bits needed to index the palette
    while (remaining != 0) {
      // Counts the bits needed for an index: 16 colors gives remaining 15, four loops, colorBits 4
      // and colorMask 15.
      remaining >>= 1;
      colorMask <<= 1;
      ++colorBits;
    }

    colorMask -= 1;
    int[] levels = new int[colorCount];
    int maxLevel = 0;
    int minLevel = 2147483647;

    for (int i = 0; i < colorCount; ++i) {
      int color = readIntLE(in);
      int level;
      // A zero top (alpha) byte marks a transparent entry; otherwise the green byte becomes the
      // entry's level.
      if ((color & -16777216) == 0) {
        level = -1;
      } else {
        level = (color & 65280) >> 8;
        if (maxLevel < level) {
          maxLevel = level;
        }

        if (minLevel > level) {
          minLevel = level;
        }
      }

      levels[i] = level;
    }

    paletteTable = new int[colorCount];

    for (int i = 0; i < colorCount; ++i) {
      if (levels[i] == -1) {
        paletteTable[i] = -1;
      } else {
        // Scales levels so the brightest maps to 256; level 128 with maxLevel 200 gives 163.
        paletteTable[i] = (levels[i] << 8) / maxLevel;
      }
    }

    in.skipBytes(4);

    int pos = 0;
    int pixelCount = width * height;
    palette = new int[pixelCount];

    // run-length data: high bits hold the repeat count, low bits the palette index
    while (pos < pixelCount) {
      // With colorBits 4, byte 0x35 gives run 3 and index 5, and the inner loop writes index 5 run
      // + 1 = 4 times.
      int packed = in.readUnsignedByte() & 255;
      int run = packed >> colorBits;

      for (int left = run; left >= 0; --left) {
        palette[pos++] = packed & colorMask;
      }
    }

    in.close();
  }

  /**
   * Tints every pixel with color, scaled by its palette level out of 256; transparent entries
   * become 0. pixels must be as long as palette.
   */
  static void applyPalette(int[] pixels, int color) {
    for (int i = 0; i < pixels.length; ++i) {
      int level = paletteTable[palette[i]];
      if (level != -1) {
        // Red and blue are scaled together under mask 0xFF00FF and green on its own. For color
        // 0xFF8040 at level 128 this gives 0xFF7F4020 with full alpha.
        pixels[i] = -16777216 | ((color & 16711935) * level >> 8) & 16711935
            | ((color & '\uff00') * level >> 8) & '\uff00';

      } else {
        pixels[i] = 0;
      }
    }

  }

  /**
   * Places Actor.smokeFx at most once per event interval, starting it only once a position is
   * chosen.
   */
  static void updateSpawn() {
    int start;
    int span;
    if (elapsedTime < nextEventTime) {
      return;
    }
    // In early phases while the view's bottom is above 713, a random point on screen is converted
    // and tested against two target rectangles. A miss leaves nextEventTime alone, so the next
    // call tries again.
    if (GameState.phase <= 15 && viewY + 320 < 713){
      Actor.smokeFx.screenX = GameCanvas.randomRange(viewX, viewX + 240 - 1);
      Actor.smokeFx.screenY = GameCanvas.randomRange(viewY, viewY + 320 - 1);
      GameCanvas.convertTouch(Actor.smokeFx.screenX, Actor.smokeFx.screenY);
      
      if (-528 < targetX && targetX < 618 && -672 < targetY && targetY < -426||688 < targetX && targetX < 848 && -426 < targetY && targetY < 336) {
        nextEventTime = elapsedTime + GameCanvas.randomRange(1, 5);
        Actor.smokeFx.setFrameRange(0, true);
      }
      return;
    }
    else if(GameState.phase == 15){
      start = 0;
      span = 3;
    }
    else {
      // Horizontal camera bands choose a block of pointTable entries; viewX 1000 picks among
      // entries 3 to 11.
      if (viewX < 600) {
        start = 24;
        span = 8;
      } else if (viewX < 1392) {
        start = 3;
        span = 9;
      } else if (viewX < 2184) {
        start = 18;
        span = 6;
      } else {
        start = 12;
        span = 6;
      }

    }
    // pointTable holds x,y pairs, hence pick * 2.
    int pick = GameCanvas.randomRange(start, start + span - 1);
    Actor.smokeFx.screenX = GameCanvas.pointTable[pick * 2 + 0];
    Actor.smokeFx.screenY = GameCanvas.pointTable[pick * 2 + 1];
    nextEventTime = elapsedTime + GameCanvas.randomRange(1, 5);
    Actor.smokeFx.setFrameRange(0, true);
  }

  /**
   * random.nextInt() % 100 lies in -99..99, so x spans -237..237, speed 1..11 and drift -1..7.
   */
  static void initParticles() {
    for (int i = 0; i < 60; ++i) {
      particleX[i] = (short) (random.nextInt() % 100 * 240 / 100);
      particleY[i] = (short) (random.nextInt() % 100 * 320 / 100);
      particleSpeed[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
      particleDrift[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
      particleColor[i] = GameCanvas.randomRange(0, 16777215);
    }

    if (slotParticles == null) {
      slotParticles = new int[3];
      int band = 20;

      // Sprite particles run at a fixed speed of 12 and start at a random animation frame.
      for (int slot = 0; slot < 3; ++slot) {
        slotParticles[slot] = GameCanvas.randomRange(band * slot, band * (slot + 1) - 1);
        slotFrames[slot] = GameCanvas.randomRange(0, 8);
        particleSpeed[slotParticles[slot]] = 12;
      }

    }
  }

  /**
   * Advances and draws all sixty snow particles each call, with a shared wind value that changes
   * at random intervals.
   */
  static void updateSnow() {
    needsReset = true;
    if (slotParticles == null) {
      slotParticles = new int[3];
      int band = 20;

      for (int slot = 0; slot < 3; ++slot) {
        slotParticles[slot] = GameCanvas.randomRange(band * slot, band * (slot + 1));
        slotFrames[slot] = GameCanvas.randomRange(0, 8);
        particleSpeed[slotParticles[slot]] = 12;
      }
    }

    int jitter = 0;
    // Wind holds for 121 to 279 calls, then frameCounter is redrawn in -9..9.
    if (animStep > 1) {
      --animStep;
    } else {
      animStep = 200 + random.nextInt() % 100 * 80 / 100;
      frameCounter = random.nextInt() % 100 / 10;
    }

    int flags = 0;
    // Negative wind sets flag 1 on sprite draws.
    if (frameCounter < 0) {
      flags |= 1;
    }

    for (int p = 0; p < 60; ++p) {
      int slot = -1;

      for (int s = 0; s < 3; ++s) {
        if (p == slotParticles[s]) {
          slot = s;
          break;
        }
      }

      // One random int supplies a decimal digit per particle and is refreshed every nine
      // particles; negative digits always count as below 2.
      if (p % 9 == 0) {
        jitter = random.nextInt();
      }

      // A particle falling past 320 restarts at the top and replays its sprite animation from
      // frame 0.
      particleY[p] += particleSpeed[p];
      if (particleY[p] > 320) {
        particleY[p] = 0;
        if (slot != -1) {
          slotFrames[slot] = 0;
        }
      }

      particleX[p] += particleDrift[p] + frameCounter;
      if (particleX[p] > 240) {
        particleX[p] = 0;
      }

      if (particleX[p] < 0) {
        particleX[p] += 240;
      }

      // A digit of 9 raises drift and 0 or 1 lowers it. Drift is then clamped, with values above 5
      // reset to 4.
      int digit = jitter % 10;
      jitter /= 10;
      if (digit > 8) {
        ++particleDrift[p];
      }

      if (digit < 2) {
        --particleDrift[p];
      }

      if (particleDrift[p] < 0) {
        particleDrift[p] = 0;
      }

      if (particleDrift[p] > 5) {
        particleDrift[p] = 4;
      }

      if (slot != -1) {
        SpriteSheet sheet = SpriteSheet.sheets[12];
        Graphics g = screenGraphics;
        int frame;
        // The sprite animation plays frames 0 to 8 once, then holds on 8.
        if (slotFrames[slot] < 9) {
          frame = slotFrames[slot]++;
        } else {
          frame = 8;
        }
        sheet.drawFrame(g, 0, frame, particleX[p], particleY[p], flags, 0, 0);
      } else {
        screenGraphics.setColor(particleColor[p]);
        int w = GameCanvas.randomRange(1, 4);
        int h = GameCanvas.randomRange(1, 4);
        screenGraphics.fillRect(particleX[p], particleY[p], w, h);
      }
    }

  }

  /**
   * Moves the first bossPhase drops in world coordinates, wrapping them into the 240x320 view so
   * they follow the camera.
   */
  static void updateRain() {
    if (animStep > 1) {
      --animStep;
    } else {
      animStep = 200 + random.nextInt() % 100 * 80 / 100;
      frameCounter = random.nextInt() % 100 / 10;
    }

    screenGraphics.setColor(-1);
    int stepX;
    int stepY;
    int wind;
    // In level 50 while not paused, drops move only when currentPos differs from laneBefore and
    // laneNow, cooldown is positive and key code 64 or 4 is held or pressed. The key decides the
    // direction; otherwise they stay still.
    if (levelId == 50 && !paused) {
      if (currentPos != laneBefore && currentPos != laneNow && cooldown > 0) {
        if (isKeyHeld(64) || isKeyPressed(64)) {
          stepX = -1;
          stepY = -1;
          wind = -frameCounter;
        } else if (isKeyHeld(4) || isKeyPressed(4)) {
          stepX = 1;
          stepY = 1;
          wind = frameCounter;
        } else {
          stepX = 0;
          stepY = 0;
          wind = 0;
        }
      } else {
        stepX = 0;
        stepY = 0;
        wind = 0;
      }
    } else {
      stepX = 1;
      stepY = 1;
      wind = frameCounter;
    }

    for (int i = 0; i < bossPhase; ++i) {
      if (particleDrift[i] > 0) {
        particleX[i] += stepX;
      } else {
        particleX[i] -= stepX;
      }

      particleX[i] += wind >> 1;
      particleY[i] += stepY;

      // With viewY 400, a drop at y 100 wraps to 420.
      while (particleY[i] < viewY) {
        particleY[i] += 320;
      }

      while (particleY[i] > viewY + 320) {
        particleY[i] -= 320;
      }

      while (particleX[i] > viewX + 240) {
        particleX[i] -= 240;
      }

      while (particleX[i] < viewX) {
        particleX[i] += 240;
      }

      screenGraphics.fillRect(particleX[i] - viewX, particleY[i] - viewY, 1, 1);
      // A second, 2-pixel dot is drawn 28 right and 36 down from each drop, wrapped back inside
      // the view.
      int x2 = particleX[i] + 28;
      int y2 = particleY[i] + 36;
      if (x2 > viewX + 240) {
        x2 -= 240;
      }

      if (y2 > viewY + 320) {
        y2 -= 320;
      }

      screenGraphics.fillRect(x2 - viewX, y2 - viewY, 2, 2);
    }

  }

  /**
   * Draws half as many particles as updateRain, as slanted lines that fall 15 and shift 9 left per
   * call by default.
   */
  private static void drawStreaks() {
    screenGraphics.setColor(-2368549);
    int count = bossPhase >> 1;
    int stepX;
    int stepY;
    // Uses the same lane, cooldown and key test as updateRain, with the key reversing or starting
    // the motion.
    if (levelId == 50 && !paused) {
      if (currentPos != laneBefore && currentPos != laneNow && cooldown > 0) {
        if (isKeyHeld(64) || isKeyPressed(64)) {
          stepX = 9;
          stepY = -15;
        } else if (isKeyHeld(4) || isKeyPressed(4)) {
          stepX = -9;
          stepY = 15;
        } else {
          stepX = 0;
          stepY = 0;
        }
      } else {
        stepX = 0;
        stepY = 0;
      }
    } else {
      stepX = -9;
      stepY = 15;
    }

    for (int i = 0; i < count; ++i) {
      particleX[i] += stepX;
      particleY[i] += stepY;

      while (particleY[i] < viewY) {
        particleY[i] += 320;
      }

      while (particleY[i] > viewY + 320) {
        particleY[i] -= 320;
      }

      while (particleX[i] > viewX + 240) {
        particleX[i] -= 240;
      }

      while (particleX[i] < viewX) {
        particleX[i] += 240;
      }

      // Each streak runs 3 pixels left and 8 down from the particle's screen position.
      screenGraphics.drawLine(particleX[i] - viewX, particleY[i] - viewY,
          particleX[i] - viewX - 3, particleY[i] - viewY + 8);
    }

  }
    public static int viewMode;  // 4 ints per particle
    static int mode3;  // shared Graphics reference
    public static short[][] tiles;
    public static int baseX = 0;
    public static int baseY = 72;
    static int speed = 3;

    /** Main per-frame render. Collects visible actors, sorts by screenY, draws. */
    private static void drawScene() {
        advanceSelection();

        // Gather visible actors into the layer order table, sorted by screenY
        Actor.wrapCounter = 0;
        // These hold the kind 2 actor's real screen position while it is moved to the cursor for
        // sorting. They are written back to Actor.playerActor after the loop, so they stay 0 if no kind 2
        // actor reached that branch.
        int savedScreenX = 0, savedScreenY = 0;

        for (int i = 0; i < Actor.actorCount; i++) {
            Actor a = Actor.actorsById[i];
            // Layer 3 actors are never sorted or drawn here, and the animation loop below skips
            // them too.
            if (a.layer == 3) continue;
            if ((a == Actor.barrierA || a == Actor.barrierB) && GameState.phase != 15) continue;
            if (a == Actor.playerVehicle && GameState.defaultLine != 12 && GameState.defaultLine != 2) continue;
            if (a == Actor.playerVehicle && GameState.defaultLine == 2 &&
                (GameState.phase == 1 || GameState.phase == 2)) continue;
            // objClass 20: visible only in arena mode 17, arena mode 9 at phase 100, or select screens 1, 2 and 12
            if (a.kind == 20
                    && !(GameState.phase == 9 && phase == 100
                    || GameState.phase == 17
                    || GameState.defaultLine == 1
                    || GameState.defaultLine == 2
                    || GameState.defaultLine == 12)) continue;
            // objClass 21: shown only in some arena modes and select screens
            if (a.kind == 21) {
                // Kind 21 is hidden unless the arena mode is 15, 17, 1 or 9, or the select screen
                // is 12. Select screen 2 also shows it, except when moveState equals active2's
                // side and there is no backupUnit.
                if (GameState.phase != 15 && GameState.phase != 17
                        && GameState.phase != 1 && GameState.phase != 9
                        && (GameState.defaultLine != 2 && GameState.defaultLine != 12
                            || GameState.defaultLine == 2 && GameState.activeLane == GameState.active2.side && GameState.coverUnit == null))
                    continue;
                // In arena mode 15, kind 21 appears only while speed is 0.
                if (GameState.phase == 15 && speed != 0) continue;
            }
            a.updateVisibility(viewX, viewY);
            // Kind 2 passes even when off screen, because its position is replaced by the cursor
            // coordinates below.
            if (!a.onScreen && a.kind != 2) continue;
            // Layer 2 actors are drawn at once, so every sorted actor is painted over them.
            if (a.layer == 2) {
                a.render(screenGraphics, viewX, viewY);
            } else {
                if (a.kind == 2) {
                    savedScreenX = a.screenX; savedScreenY = a.screenY;
                    a.screenX = Actor.lastScreenX; a.screenY = Actor.lastScreenY;
                    if (Unit.catching) a.screenY -= 1;
                }
                // in view mode 2, skip the player vehicle and the non-leading units of side 1
                if (viewMode == 2 && a.kind == 0) {
                    Unit u = (Unit) a;
                    if (a == Actor.playerVehicle || u.arena.side == 1 && u.index != 0) continue;
                }
                int insertPos = 0;
                while (insertPos < Actor.wrapCounter && Actor.actorsByLayer[insertPos].screenY < a.screenY) insertPos++;
                // Shifts the tail one place right; this writes index wrapCounter, so actorsByLayer
                // needs room for every actor that gets sorted.
                for (int j = Actor.wrapCounter; j > insertPos; j--) Actor.actorsByLayer[j] = Actor.actorsByLayer[j - 1];
                Actor.actorsByLayer[insertPos] = a;
                Actor.wrapCounter++;
            }
        }
        // Restore the ball's screen coords
        Actor.playerActor.screenX = savedScreenX;
        Actor.playerActor.screenY = savedScreenY;
        // far from the centre: reorder the ball against the kind 3 actor
        if (Actor.playerActor.posX > 135168 || Actor.playerActor.posX < -135168) {
            int carSlot = -1, ballSlot = -1;
            for (int i = 0; i < Actor.wrapCounter; i++) {
                Actor a = Actor.actorsByLayer[i];
                if (a.kind == 3) carSlot = i;
                else if (a.kind == 2) ballSlot = i;
            }
            if (carSlot != -1 && ballSlot != -1) {
                // When the kind 3 actor sorts before the ball and isOutOfBounds is false, the ball
                // is moved into the kind 3 slot and the rest shift later, so the ball is drawn
                // behind. In the opposite order, when out of bounds, the ball moves after it
                // instead.
                if (carSlot < ballSlot) {
                    if (!Actor.isOutOfBounds()) {
                        for (int i = ballSlot; i > carSlot; i--) Actor.actorsByLayer[i] = Actor.actorsByLayer[i - 1];
                        Actor.actorsByLayer[carSlot] = Actor.playerActor;
                    }
                } else if (Actor.isOutOfBounds()) {
                    for (int i = ballSlot; i < carSlot; i++) Actor.actorsByLayer[i] = Actor.actorsByLayer[i + 1];
                    Actor.actorsByLayer[carSlot] = Actor.playerActor;
                }
            }
        }
        // slider marker, moving between the two aim heights over 90 ticks
        if (sliderVisible) {
            int worldX = GameState.active2.mirrored ? 3072 * 44 : -3072 * 44;
            // Interpolates linearly from maxAimY to minAimY over 90 ticks. With initialTime 10,
            // sliderX 10 gives maxAimY, sliderX 55 gives the midpoint and sliderX 100 gives
            // minAimY.
            int worldY = Unit.maxAimY + (Unit.minAimY - Unit.maxAimY) * (sliderX - initialTime) / 90;
            Actor.flashLamp.setFrameRange(GameState.active2.mirrored ? 33 : 34, true);
            // toScreen leaves its result in targetX and targetY, which are copied onto the marker
            // just after.
            toScreen(worldX, worldY, 0);
            Actor.flashLamp.screenX = targetX;
            Actor.flashLamp.screenY = targetY;
            Actor.flashLamp.render(screenGraphics, viewX, viewY);
        }
        // ring around the ball
        if (GameState.isTargetInRange()) {
            GameState.locked = false;
            // Centers an ellipse gridMax*2 wide and gridMax tall on the ball. The second arc is
            // one pixel wider on each side to thicken the outline.
            int ringX = Actor.playerActor.screenX - viewX - GameState.waitTicks;
            int ringY = Actor.playerActor.screenY - viewY - (GameState.waitTicks >> 1);
            screenGraphics.setColor(0xFFEA00);
            screenGraphics.drawArc(ringX, ringY, GameState.waitTicks << 1, GameState.waitTicks, 0, 360);
            screenGraphics.drawArc(ringX - 1, ringY, (GameState.waitTicks << 1) + 2, GameState.waitTicks, 0, 360);
            if (mapSize < 354)
                screenGraphics.fillArc(ringX, ringY, GameState.waitTicks << 1, GameState.waitTicks, mapSize, 5);
            // mapSize is the start angle of a 5-degree wedge that turns 20 degrees per frame: 0,
            // 20, ... 340, then back to 0. The wedge is drawn at 340 too, since 340 < 354.
            mapSize = mapSize < 339 ? mapSize + 20 : 0;
        }
        // ball trajectory
        for (int i = 0; i < Actor.wrapCounter; i++) {
            // The trail is drawn just before the ball itself is rendered, so the ball sits on top
            // of its own trail.
            if (Actor.actorsByLayer[i].kind == 2 && (Actor.trailActive && finished && Unit.prevTarget.arena.mode == 0 || showPopup)) {
                Actor.trailActive = true;
                Actor ao = Actor.actorsByLayer[i];
                // Position and animation state are saved because the trail reuses the ball actor
                // to draw each point. They are restored afterwards.
                int savX = ao.posX, savY = ao.posY, savZ = ao.posZ;
                int savStep = ao.frameStep, savFrame = ao.frameImage;
                for (int j = 0; j < Actor.trailLength && Actor.mode2 != 7; j++) {
                    int idx = j * Actor.trailStride;
                    ao.posX = Actor.trailPoints[idx];
                    ao.posY = Actor.trailPoints[idx + 1];
                    ao.posZ = Actor.trailPoints[idx + 2];
                    // frameRange switch: target type selects trail color
                    if (Actor.mode2 == 9 && (Unit.prevTarget.flags & 4) != 0
                            || Actor.mode2 == 1 && (Unit.prevTarget.flags & 2) != 0
                            || Actor.mode2 == 2 && (Unit.prevTarget.flags & 2) != 0
                            || Unit.nextLeader != null && (Unit.nextLeader.flags & 0x10) != 0
                            || showPopup) {
                        // The first trail point gets the highest frame. With trailLength 4, the
                        // points use frames 8, 7, 6, 5 in this branch and 4, 3, 2, 1 in the other.
                        ao.setFrameRange(5 + Actor.trailLength - j - 1, true);
                    } else {
                        ao.setFrameRange(1 + Actor.trailLength - j - 1, true);
                    }
                    ao.updateVisibility(viewX, viewY);
                    ao.render(screenGraphics, viewX, viewY);
                }
                ao.posX = savX; ao.posY = savY; ao.posZ = savZ;
                ao.setFrameRange(0, true);
                ao.frameStep = savStep; ao.frameImage = savFrame;
                ao.updateVisibility(viewX, viewY);
                Actor.trailActive = false;
            }
            // A failure in one actor's render is swallowed so the remaining actors still draw.
            try {
                Actor.actorsByLayer[i].render(screenGraphics, viewX, viewY);
            } catch (Exception e) {}
        }
        // name label of the active unit in arena modes 3-7 on select screens 5-10
        int warn = (GameState.phase == 4 || GameState.phase == 5 || GameState.phase == 3
                || GameState.phase == 7 || GameState.phase == 6) && GameState.defaultLine >= 5 && GameState.defaultLine < 11 ? 1 : 0;
        if (warn != 0 && GameState.activeUnit != null) {
            drawUnitLabel(GameState.activeUnit, false);
        }
        if (showPopup) {
            Actor.skidFx.render(screenGraphics, viewX, viewY);
            Actor.skidFx.advanceFrame();
            if (Actor.skidFx.frameDone) showPopup = false;
        }
        // advance animation frames; the ball animates faster the faster it moves
        if (animateActors) {
            for (int i = 0; i < Actor.actorCount; i++) {
                Actor a = Actor.actorsById[i];
                if (a.kind == 2) {
                    int spd = Math.abs(a.velX) + Math.abs(a.velY) + Math.abs(a.velZ);
                    if (spd > 1024) spd = 1024;
                    // Faster balls animate more often. Speed 0 gives threshold 10 and speed 128
                    // gives 8, neither of which animates. Speed 192 gives 7, which advances on
                    // every eighth check. Speed 1024 gives -6, which advances every frame.
                    int threshold = 10 - (spd >> 6);
                    // animCounter keeps counting while the threshold is 8 or more, so the first
                    // frame after the ball speeds up advances at once.
                    if (animCounter++ >= threshold && threshold < 8) {
                        animCounter = 0;
                        a.advanceFrame();
                    }
                } else if (a.layer != 3) {
                    a.advanceFrame();
                }
            }
        }
        // The smoke overlay below sits above everything drawn so far. (The menu screens are not
        // drawn from here: the pause menu draws the scene under itself, and the match frame has
        // no menu.)
        // overlay effect in some arena modes
        if (GameState.phase > 11 && GameState.phase <= 15 || GameState.phase == 1 || GameState.halted) {
            Actor.smokeFx.advanceFrame();
            Actor.smokeFx.render(screenGraphics, viewX, viewY);
        }
    }

    /** Draw name label for a unit. */
    public static void drawUnitLabel(Unit unit, boolean forceOffset) {
        // The label is placed 60 pixels above the unit, or 44 when forced or when activeUnit's
        // arenaFlags is 1. That test reads GameState.activeUnit, not the unit passed in, so
        // activeUnit must not be null.
        int labelY = 0 + unit.screenY - viewY - labelOffset;
        if (GameState.activeUnit.arena.mode == 1 || forceOffset) labelY += 16;
        if (!unit.onScreen) return;
        int fw = measureText(labels[unit.arena.side][unit.index], 2);
        // Keeps the whole label inside the 240-pixel width.
        int drawX = clamp(unit.screenX - viewX, 0, 240 - fw);
        // The text is drawn twice, one pixel up-left and one pixel down-right with last argument
        // 6. It is then drawn in place with 3, giving an outline behind it.
        drawText(screenGraphics, labels[unit.arena.side][unit.index], drawX - 1, labelY - 1, 2, 18, 6);
        drawText(screenGraphics, labels[unit.arena.side][unit.index], drawX + 1, labelY + 1, 2, 18, 6);
        drawText(screenGraphics, labels[unit.arena.side][unit.index], drawX, labelY, 2, 18, 3);
    }

    /** Draw up to 10 active particle effects. */
    public void drawParticles() {
        SpriteSheet sheet = SpriteSheet.sheets[14];
        // The frame count is the low byte of the sheet's first frame group.
        int frameCount = sheet.frameGroups[0] & 0xFF;
        for (int i = 0; i < 10; i++) {
            if (particleData[i * 4] < 0) continue;
            int sx = particleData[i * 4 + 2] - viewX;
            int sy = particleData[i * 4 + 3] - viewY;
            // Particles are culled only once they are more than 20 pixels outside the screen.
            if (sx + 20 < 0 || sx - 20 > 240 || sy + 20 < 0 || sy - 20 > 320) continue;
            int size = (particleData[i * 4 + 0] & 0xC0) >> 6;
            int type = particleData[i * 4 + 0] & 0x3F;
            // Each particle advances one frame per draw and then holds on its last frame.
            if (particleData[i * 4 + 1] < frameCount - 1) particleData[i * 4 + 1]++;
            sheet.drawFrame(screenGraphics, type, particleData[i * 4 + 1], sx, sy, size, 0, 0);
        }
    }

    /** Clear all particles and reset each unit's effect slot. */
    public static void resetParticles() {
        for (int i = 0; i < 10; i++) particleData[i * 4] = -1;
        // Each side is assumed to hold 11 units, and both sides' effect slots are cleared
        // together.
        for (int i = 0; i < 11; i++) {
            GameState.active2.units[i].effectIndex = -1;
            GameState.activeAi.units[i].effectIndex = -1;
        }
    }

    /** Draw the bottom banner. */
    private static void drawBanner() {
        // Frame 23 of sheet 4 is drawn at x 8, y 311, near the bottom of the 320-pixel screen.
        SpriteSheet.sheets[4].drawFrame(screenGraphics, 23, 0, 8, 311, 2, 0, 0);
    }


    /**
     * Draws the gauge bar near the bottom-left, flashes it once the gauge passes 107, and writes a
     * label over it. It does nothing in phase2 3 and sits 20 pixels higher in phase2 6.
     */
    private static void drawStatusBar()
    {
        if(phase2 == 3)
            return;
        int yOffset = 0;
        if(phase2 == 6)
            yOffset = 20;
        int frameIndex = 3;
        // Frame 3 is drawn first as the bar background, clipped to its own size.
        screenGraphics.setClip(10, 293 - yOffset, barSprites.widths[frameIndex], barSprites.heights[frameIndex]);
        barSprites.drawImage(screenGraphics, frameIndex, 10, 293 - yOffset, 0);
        frameIndex = 0;
        int width = barSprites.widths[frameIndex];
        int height = barSprites.heights[frameIndex];
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Fill width is scaled so a gauge of 110 covers the whole sprite; e.g. width 80 and gauge
        // 55 give a 40-pixel fill.
        healthBarWidth = (GameState.active2.markX * width) / 110;
        screenGraphics.setClip(11, 299 - yOffset, healthBarWidth, barSprites.heights[frameIndex]);
        barSprites.drawImage(screenGraphics, frameIndex, 11, 299 - yOffset, 0);
        // Latched only once, so the 300-tick deadline is not pushed back while the gauge stays
        // high.
        if(!finished && GameState.active2.markX > 107)
        {
            finished = true;
            deadlineTicks = elapsedTime + 300L;
        }
        if(finished)
        {
            if(elapsedTime < deadlineTicks)
            {
                screenGraphics.setClip(11, 299 - yOffset, width, height);
                // Even and odd ticks alternate between two colours over the whole bar area.
                if(elapsedTime % 2L == 0L)
                    screenGraphics.setColor(0x4c6fe0);
                else
                    screenGraphics.setColor(0x1269d);
                screenGraphics.fillRect(11, 299 - yOffset, width, height);
            } else
            {
                // When the deadline passes, the latch is cleared and the gauge emptied, so filling
                // starts again from zero.
                finished = false;
                GameState.active2.markX = 0;
            }
        }
        String label = defaultLabel;
        boolean bold = Unit.leader != null ? Unit.leader.burst > 0 : GameState.cachedUnitA != null && GameState.cachedUnitA.arena.side == 0 ? GameState.cachedUnitA.burst > 0 : false;
        if(GameState.phase == 1 && GameState.defaultLine < 4 && phase2 != 6 && phase2 != 2)
        {
            // Record index is the combined score2 of both sides minus one; clamping at 99 keeps
            // the highest read at 99*6+2 = 596, inside the 600-byte buffer.
            frameIndex = (GameState.active2.score2 + GameState.activeAi.score2) - 1;
            if(frameIndex > 99)
                frameIndex = 99;
            label = getItemLabel(frameIndex, eventBuffer2[frameIndex * 6 + 2]);
            if(eventBuffer2[frameIndex * 6 + 1] < 11)
                bold = GameState.boards[eventBuffer2[frameIndex * 6 + 2]].units[eventBuffer2[frameIndex * 6 + 1]].burst == 1;
        }
        // Label is placed at the horizontal and vertical middle of the fill sprite, shifted by the
        // same yOffset as the bar.
        drawText(screenGraphics, label, 10 + halfWidth, (298 + halfHeight) - yOffset, 2, 18, 0);
    }

    /**
     * While optionOne and panelVisible hold, plays sparkFx one step per call at the screen's
     * horizontal centre (viewX+120) and hides the panel once the effect reports done.
     */
    private static void drawPanel2()
    {
        if(optionOne && panelVisible)
        {
            Actor.sparkFx.screenX = viewX + 120;
            Actor.sparkFx.screenY = 66 + viewY;
            Actor.sparkFx.advanceFrame();
            Actor.sparkFx.render(screenGraphics, viewX, viewY);
            if(Actor.sparkFx.frameDone)
                panelVisible = false;
        } else
        {
            panelSlide = 240;
        }
    }

    public static void setStatusText(String text)
    {
        defaultLabel = text;
    }

    /**
     * Draws one 21x14 cell from seven vertical strip images of 14-pixel rows, choosing the strip
     * by index band. For example, index 90 falls in the 86..105 band and shows row 4 of iconImage.
     * In the first strip the image is shifted by index+1 rows, so index 0 shows its second row.
     * Indices of 208 or more draw nothing.
     */
    private static void drawIcon(Graphics g, int index, int x, int y)
    {
        g.setClip(x, y, 21, 14);
        // With canLeave set, index is first looked up in levelOffsets, so it must then be 0..27.
        if(canLeave)
            index = levelOffsets[index];
        if(index < 86)
            g.drawImage(hudImage, x, y - (index + 1) * 14, 0);
        else if(index < 106)
            g.drawImage(iconImage, x, y - (index - 86) * 14, 0);
        else if(index < 126)
            g.drawImage(buttonImage2, x, y - (index - 106) * 14, 0);
        else if(index < 146)
            g.drawImage(cursorImage2, x, y - (index - 126) * 14, 0);
        else if(index < 166)
            g.drawImage(iconSetD, x, y - (index - 146) * 14, 0);
        else if(index < 184)
            g.drawImage(iconImage2, x, y - (index - 166) * 14, 0);
        else if(index < 208)
            g.drawImage(frameImageC, x, y - (index - 184) * 14, 0);
    }

    /**
     * Shifts the frame up 7 pixels when bit 0x10 of selected is set, then draws a bottom line and
     * a 2-pixel right edge in the flash colour.
     */
    private static void drawSelectionFrame(Graphics g, int color, int x, int y, int flash, int selected)
    {
        if((selected & 0x10) != 0)
            y -= 7;
        g.setClip(x, y, 23, 15);
        g.setColor(flash);
        g.drawLine(x + 1, y + 14, x + 21, y + 14);
        g.fillRect(x + 21, y + 1, 2, 14);
    }

    private static void drawFramedIcon(Graphics g, int index, int x, int y)
    {
        // Clip is reset to the full screen so the black backing and outline drawn around the cell
        // are not cut by an earlier clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 23, 16);
        g.drawRect(x - 1, y - 1, 22, 15);
        drawIcon(g, index, x, y);
    }

    /**
     * Draws only the black outline around a 21x14 cell, with the clip widened one pixel on each
     * side so the outline shows.
     */
    private static void drawFrame(Graphics g, int ignored, int x, int y)
    {
        g.setClip(x - 1, y - 1, 23, 16);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 22, 15);
    }

    /**
     * Half-size counterpart of drawIcon: the same index bands, but 9x7 cells and 7-pixel rows from
     * a second set of strips.
     */
    private static void drawSmallIcon(Graphics g, int index, int x, int y)
    {
        if(canLeave)
            index = levelOffsets[index];
        g.setClip(x, y, 9, 7);
        if(index < 86)
            g.drawImage(buttonImage, x, y - (index + 1) * 7, 0);
        else if(index < 106)
            g.drawImage(frameImageM, x, y - (index - 86) * 7, 0);
        else if(index < 126)
            g.drawImage(frameImageN, x, y - (index - 106) * 7, 0);
        else if(index < 146)
            g.drawImage(frameImageP, x, y - (index - 126) * 7, 0);
        else if(index < 166)
            g.drawImage(frameImageO, x, y - (index - 146) * 7, 0);
        else if(index < 184)
            g.drawImage(bannerImage, x, y - (index - 166) * 7, 0);
        else if(index < 208)
            g.drawImage(frameImageR, x, y - (index - 184) * 7, 0);
    }

    /**
     * Outlines a 9x7 cell and shows row frameIndex of borderImage, which buildPortraits fills with
     * two rows (0 and 1), one per side.
     */
    private static void drawSmallPointer(Graphics g, int frameIndex, int x, int y)
    {
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 10, 8);
        g.setClip(x, y, 9, 7);
        g.drawImage(borderImage, x, y - frameIndex * 7, 0);
    }

    private static void drawPortrait(int side, int x, int y)
    {
        drawPortrait(side, x, y, 0);
    }

    /**
     * bannerImage3 holds two 14-pixel rows, side 0 on top and side 1 below; bit 0x10 of flags
     * raises the cell by 7 pixels.
     */
    private static void drawPortrait(int side, int x, int y, int flags)
    {
        if((flags & 0x10) != 0)
            y -= 7;
        screenGraphics.setClip(x, y, 21, 14);
        screenGraphics.drawImage(bannerImage3, x, y - side * 14, 0);
    }

    /**
     * Renders both sides' icons into new offscreen images each time it is called: a 21x28 large
     * pair for drawPortrait and a 9x14 small pair on a dark fill for drawSmallPointer. It is
     * skipped in phase2 2, which leaves the previous images in place.
     */
    private static void buildPortraits()
    {
        if(phase2 == 2)
            return;
        bannerImage3 = Image.createImage(21, 28);
        backGraphics2 = bannerImage3.getGraphics();
        // With boardType 0 the slot values are icon indices themselves; otherwise they index
        // itemIds.
        if(boardType == 0)
        {
            drawIcon(backGraphics2, blankSlots[0], 0, 0);
            drawIcon(backGraphics2, blankSlots[1], 0, 14);
        } else
        {
            drawIcon(backGraphics2, itemIds[blankSlots[0]], 0, 0);
            drawIcon(backGraphics2, itemIds[blankSlots[1]], 0, 14);
        }
        borderImage = Image.createImage(9, 14);
        backGraphics2 = borderImage.getGraphics();
        backGraphics2.setColor(0x3a0d03);
        backGraphics2.setClip(0, 0, 9, 14);
        backGraphics2.fillRect(0, 0, 9, 14);
        if(boardType == 0)
        {
            drawSmallIcon(backGraphics2, blankSlots[0], 0, 0);
            drawSmallIcon(backGraphics2, blankSlots[1], 0, 7);
        } else
        {
            drawSmallIcon(backGraphics2, itemIds[blankSlots[0]], 0, 0);
            drawSmallIcon(backGraphics2, itemIds[blankSlots[1]], 0, 7);
        }
    }

    /**
     * Picks a marker actor and frame range, advances it one frame and draws it around (x, y) at
     * distance offset. When secondary is 0 it is always iconActor. Otherwise the side chooses the
     * actor, and the default case keeps sirenLamp's current range.
     */
    private static void drawMenuItem(int x, int y, int offset, int side, int secondary)
    {
        Actor actor;
        if(secondary == 0)
        {
            actor = Actor.pumpD;
            actor.setFrameRange(28, false);
        } else
        {
            switch(side)
            {
            case 0:
            case 5:
            case 6:
                actor = Actor.pumpB;
                actor.setFrameRange(26, false);
                break;

            case 1:
            case 4:
                actor = Actor.pumpC;
                actor.setFrameRange(27, false);
                break;

            case 2:
                actor = Actor.pumpA;
                actor.setFrameRange(29, false);
                break;

            default:
                actor = Actor.sirenLamp;
                break;
            }
        }
        actor.advanceFrame();
        // Side 1 draws a horizontal pair and side 0 a vertical pair, each copy differing only in
        // one boolean flag. Side 2 draws frame 30 on the right. Sides 3 and 4 draw a single copy
        // left or right, and sides 5 and 6 a single copy above or below.
        if(side == 1)
        {
            actor.sprite.draw(screenGraphics, x - offset, y, true, false, actor.frameImage, 0);
            actor.sprite.draw(screenGraphics, x + offset, y, false, false, actor.frameImage, 0);
        } else
        if(side == 0)
        {
            actor.sprite.draw(screenGraphics, x, y - offset, false, false, actor.frameImage, 0);
            actor.sprite.draw(screenGraphics, x, y + offset, false, true, actor.frameImage, 0);
        } else
        if(side == 2)
        {
            actor.sprite.draw(screenGraphics, x - offset, y, false, false, actor.frameImage, 0);
            actor.sprite.drawAt(screenGraphics, 30, actor.frameStep, x + offset, y, 0, 0);
        } else
        if(side == 3 || side == 4)
            actor.sprite.draw(screenGraphics, x + (side != 3 ? offset : -offset), y, side == 3, false, actor.frameImage, 0);
        else
        if(side == 5 || side == 6)
            actor.sprite.draw(screenGraphics, x, y + (side != 5 ? offset : -offset), false, side != 5, actor.frameImage, 0);
    }

    private static void drawHoverItem(int x, int y, int offset, int side)
    {
        drawMenuItem(x, y, offset, side, 1);
    }

    /**
     * Draws either the intro and caption view (side 0) or a per-side roster view, keyed on
     * GameState.lineCount. In the roster view, steps from 411 (0x19b) onward are read relative to
     * 411+14 = 425, so a second sequence can reuse the same layout. Side 2 as an argument returns
     * at once; it is only reached internally.
     */
    private static void drawInfoPanel(int side)
    {
        if(side == 2)
            return;
        if(side != 0)
        {
            drawCommandBar(224, false);
            int start = 0;
            // Example: cursorStep 450 gives start 25, which selects the taller band that leaves
            // room for the two-line entry.
            if(GameState.lineCount > 0x1a9 && GameState.lineCount < 808)
                start = (GameState.lineCount - 0x19b) - 14;
            else
            if(side == 1)
                start = GameState.lineCount - 14;
            if(start >= 24 && start < 44)
            {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xff6c0c);
                screenGraphics.fillRect(0, 224, 240, 24 + charWidths[2]);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(-1, 224, 242, 23 + charWidths[2]);
            } else
            if(GameState.lineCount > 9 && GameState.lineCount < 403 || GameState.lineCount > 421 && GameState.lineCount < 814)
            {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0xff6c0c);
                screenGraphics.fillRect(0, 224, 240, 24);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(-1, 224, 242, 23);
            }
            if(GameState.lineCount > 9 && GameState.lineCount < 411)
                drawSweepLine(55, 236, 0, 3, 382);
            // Counters are reset exactly when the second sequence begins at step 411.
            if(GameState.lineCount - 0x19b == 0)
                resetTransition();
            if(GameState.lineCount > 421)
                drawSweepLine(55, 236, 0, 3, 382);
        }
        // Outside steps 14..397, a non-zero side either switches to the roster view of the second
        // sequence (steps 426..807) or stops drawing.
        if((GameState.lineCount < 14 || GameState.lineCount > 397) && side != 0)
            if(GameState.lineCount > 0x1a9 && GameState.lineCount < 808)
                side = 2;
            else
                return;
        if(side == 0)
        {
            // Plays menuActor's intro until it is done; only on the last frame of group 0 are both
            // side names and portraits added.
            if(GameState.lineCount >= 13 && GameState.lineCount < 90)
            {
                if(!menuActor.frameDone)
                {
                    menuActor.sprite.draw(screenGraphics, 0, 0, false, false, menuActor.frameImage, 0);
                    int group = menuActor.sprite.getGroup(0);
                    menuActor.advanceFrame();
                    if(menuActor.frameStep == group - 1)
                    {
                        drawText(screenGraphics, sideNames[GameState.modeA], 37, 98, 1, 17, 1);
                        drawPortrait(GameState.modeA, 14, 91);
                        drawText(screenGraphics, sideNames[GameState.modeB], 201, 157, 1, 4, 1);
                        drawPortrait(GameState.modeB, 203, 157);
                    }
                }
            } else
            if(GameState.lineCount == 90)
                resetTransition();
            else
            if(GameState.lineCount > 90)
            {
                drawBand(212, lineHeight + 3, 80, 0xff6c0c);
                if(menuSelection > 6 && menuSelection < 75)
                {
                    int gap = menuSelection - 4;
                    captionText = fitText(captionText, 50, 223);
                    int lines = countLines(captionText);
                    int offsetH = 10;
                    byte fontH = charWidths[2];
                    // scroll step per text line, spread over the lines beyond the first two
                    int span = (72 - offsetH) / (lines - 2 == 0 ? 1 : lines - 2);
                    screenGraphics.setClip(0, 214, 240, lineHeight + 1);
                    screenGraphics.setColor(0xff6c0c);
                    screenGraphics.fillRect(0, 213, 240, lineHeight + 1);
                    textY = 217;
                    // While the remainder is under one line height the text slides smoothly; for
                    // the rest of each span it holds at a whole-line offset.
                    int lineY2 = gap <= offsetH ? 0 : (gap - offsetH) % span < fontH ? (gap - offsetH) % span + ((gap - offsetH) / span) * fontH : ((gap - offsetH) / span) * fontH + fontH;
                    drawWrappedText(captionText, 50, 217 - lineY2, fontH, 1, 1, 1, 3, false, true);
                    drawHighlightAt(5, (216 - scrollOffset) + 20, 0);
                }
            }
        } else
        {
            // Which side's roster is shown depends on flipView; the second sequence enters with
            // side 2, giving 1 when flipView is set and 0 otherwise.
            int which = flipView ? (side - 1) : (2 - side);
            setCourtBounds(27, 75, 185, 116);
            drawCourt(which, 0, 0, 240, 320);
            // relY counts steps into the sequence: 0..11 name, 12..23 player, 24..43 two-line zone
            // caption, 44..63 second caption, then 29 steps per unit.
            int relY = side != 1 ? (GameState.lineCount - 0x19b) - 14 : GameState.lineCount - 14;
            int textY2 = 235 + 1 - (charWidths[2] - charOffsets[2] >> 1);
            if(relY >= 0 && relY < 12)
            {
                drawText(screenGraphics, sideNames[which], 75, textY2, 2, 1, 1);
            } else
            if(relY >= 12 && relY < 24)
            {
                drawText(screenGraphics, strings[222] + ": " + playerNames[which], 75, textY2, 2, 1, 1);
            } else
            if(relY >= 24 && relY < 44)
            {
                drawText(screenGraphics, strings[116] + ": ", 75, textY2, 2, 1, 1);
                drawText(screenGraphics, strings[117 + zoneBonus(sideStats[which][6], 6)], 75, textY2 + charWidths[2], 2, 1, 1);
            } else
            if(relY >= 44 && relY < 64)
                drawText(screenGraphics, strings[121 + zoneBonus(sideStats[which][7], 7)], 75, textY2, 2, 1, 1);
            for(int i = 0; i < 11; i++)
            {
                Unit unit = GameState.boards[which].units[i];
                int h = unit.healBonus;
                // Halves the distance of healBonus from -16; e.g. healBonus 8 gives -16+24/2 = -4.
                int health = -16 + (h + 16) / 2;
                int m = unit.moraleBonus;
                int offset = relY;
                int col = -1;
                // Example: relY 122 gives column (122-64)/29 = 2, highlighting unit 2.
                if(relY >= 64)
                    col = (offset - 64) / 29;
                projectCourtPoint(which, -(health << 5), m << 5);
                // The highlighted pointer's animation is on for the first five steps of every ten,
                // measured on the step count of that side's sequence.
                drawUnitPointer(projectedX, projectedY, unit.rank, col == i && (which == 0 ? GameState.lineCount % 10 < 5 : (GameState.lineCount - 0x19b) % 10 < 5));
                if(col == i)
                {
                    drawText(screenGraphics, strings[225 + unit.rank] + strings[457] + labels[which][i], 75, textY2, 2, 1, 1);
                    drawText(screenGraphics, strings[139] + ": " + cellData[which * 294 + i * 14 + 13], 185, textY2, 2, 1, 1);
                }
            }

            // Only in phases above 15 is the portrait, with its outline, drawn beside the text
            // line.
            if(GameState.phase - 15 > 0 && relY < 397)
            {
                drawPortrait(which, 51, textY2 - 3);
                screenGraphics.setClip(51, textY2 - 4, 22, 15);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(51, textY2 - 4, 21, 14);
                drawHighlightAt(5, (224 - scrollOffset) + 20, 0);
            }
        }
    }

    /**
     * Chooses the pointer frames by rank and by whether the pointer is animating: slot 0 uses 1 or
     * 6, slot 1 uses 4 or 9, slot 2 uses 3 or 8, and others 2 or 7. On screenState 2 it uses
     * nameActor's range 22+slot instead and moves slot 0 down 2 pixels.
     */
    private static void drawUnitPointer(int x, int y, int slot, boolean tick)
    {
        Actor pointer = pointerActor;
        if(screenState == 2)
        {
            pointer = Actor.pumpA;
            pointer.setFrameRange(22 + slot, true);
            if(slot == 0)
                y += 2;
        } else
        if(slot == 0)
            pointer.setFrameRange(tick ? 1 : 6, false);
        else
        if(slot == 1)
            pointer.setFrameRange(tick ? 4 : 9, false);
        else
        if(slot == 2)
            pointer.setFrameRange(tick ? 3 : 8, false);
        else
            pointer.setFrameRange(tick ? 2 : 7, false);
        // On screenState 2 the frame only advances on half of the animFrame cycle, and only in
        // level 51.
        if(tick && (screenState != 2 || (animFrame % 4 > 1 && levelId == 51)))
            pointer.advanceFrame();
        pointer.sprite.draw(screenGraphics, x, y, false, false, pointer.frameImage, 0);
    }

    /**
     * A null text draws nothing and returns 0. Otherwise the whole string is passed on, with the
     * fifth and sixth arguments given to the longer overload in swapped order.
     */
    private static int drawText(Graphics g, String text, int cols, int maxLineChars, int width, int align, int skip)
    {
        if(text == null)
            return 0;
        return drawText(g, text, 0, text.length(), cols, maxLineChars, align, width, skip);
    }


    // '^' separates lines
    public static int countLines(String text)
    {
        int count = 1;
        int index = -1;
        while((index = text.indexOf('^', index + 1)) > 0)
            count++;
        return count;
    }

    /**
     * Shows the message strings[GameState.timeOffset] wrapped to backImage3's width plus 10,
     * bottom-aligned above the command bar. One blank line is added to the height for the band and
     * highlight.
     */
    private static void drawMessageBox()
    {
        // Shows softkey 112 in the first two phase3 values and 113 afterwards; 113 also brings up
        // strings[447] on the left via drawCommandBar.
        drawCommandBar(phase3 < 2 ? 112 : 113, false);
        // Cycles 0..15, wrapping after 15.
        blinkCounter++;
        if(blinkCounter > 15)
            blinkCounter = 0;
        String info = strings[GameState.timeOffset];
        int w = backImage3.getWidth() + 10;
        info = fitText(info, w, 223);
        int lines = countLines(info) + 1;
        int totalHeight = lines * charWidths[2];
        if(menuSelection < 44)
        {
            // The orange band is only drawn while menuSelection is below 44.
            drawBand(255 - totalHeight + 22, totalHeight, 50, 0xff6c0c);
            if(menuSelection >= 44)
                menuSelection = 43;
        }
        drawWrappedText(info, w, 262 - totalHeight + 20, 8, 1, 1, 1, -1);
        drawHighlightAt(5, (286 - scrollOffset - totalHeight) + 15, 0);
    }

    /**
     * Blacks out the 24-pixel top strip and a bottom strip of 24 or 26 pixels, except on
     * screenState 9, then writes softkey labels. Commands 112, 113 and 224 are anchored at the
     * right (x 232); others at the left (x 8).
     */
    private static void drawCommandBar(int commandId, boolean bottomBar)
    {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        if(screenState != 9)
        {
            screenGraphics.fillRect(0, 0, 240, 24);
            screenGraphics.fillRect(0, 320 - (bottomBar ? 24 : 26), 240, (bottomBar ? 24 : 26));
        }
        if(commandId != -1)
            if(commandId == 112 || commandId == 113 || commandId == 224)
                drawText(screenGraphics, strings[commandId], 232, 313, 2, 12, 0);
            else
                drawText(screenGraphics, strings[commandId], 8, 313, 2, 9, 0);
        // strings[447] goes at the left for command 113, during auto fire, or in phase2 6 while
        // enemyY is 414 or 403.
        if(commandId == 113 || GameState.actionPending || (phase2 == 6 && (GameState.timeOffset == 414 || GameState.timeOffset == 403)))
            drawText(screenGraphics, strings[447], 8, 313, 2, 9, 0);
    }

    /**
     * Phases 15 and 18 use the 24-pixel bottom bar and phase 16 the 26-pixel one, all without a
     * label; other phases draw no bar here.
     */
    private static void updateCommandBar()
    {
        if(GameState.phase == 15 || GameState.phase == 18)
            drawCommandBar(-1, true);
        else
        if(GameState.phase == 16)
            drawCommandBar(-1, false);
    }
    
    private static void updateSlider()
    {
        int yOffset = 0;
        if(phase2 == 6)
            yOffset = 20;
        // The slider is shown only while the leader can advance and the aim range is not empty,
        // and only in phase 0 (outside phase 99) or during a charge.
        sliderVisible = (GameState.phase == 0 && phase != 99 || GameState.stopped) && (Unit.target == null || Unit.target.arena.phase == 0) && Unit.leader != null && Unit.leader.computeAimRange() && Unit.minAimY != Unit.maxAimY;
        if(phase2 == 6 && GameState.lastAction != 11 && GameState.lastAction != 29)
            sliderVisible = false;
        if(!sliderVisible)
        {
            // While hidden in phase 0, the thumb is parked at the middle of the 90-pixel track and
            // set to move right, so each aim starts from the same place.
            if(GameState.phase == 0)
            {
                sliderMovesRight = true;
                sliderX = initialTime + 45;
            }
            return;
        }
        int sliderHeight = barSprites.heights[2] - 2;
        currentForm = 90;
        if(GameState.isHomeTurn() && GameState.switching)
            currentForm -= 36;
        int range = Unit.maxAimY - Unit.minAimY;
        if(range == 0)
            range = 1;
        // The band from -9216 to 9216 in aim units is mapped onto the track of currentForm pixels.
        // Example: minAimY -18432, maxAimY 18432, range 36864, initialTime 10 gives fillWidth
        // 18432*90/36864 = 45 and fillX 10 + 9216*90/36864 = 32 after truncation.
        int fillWidth = 18432 * currentForm / range;
        int fillX = initialTime + (-9216 - Unit.minAimY) * currentForm / range;
        if(GameState.isHomeTurn() && GameState.switching)
            fillX += 18;
        // Clip the band to the track, from initialTime to initialTime+90, and keep it at least 2
        // pixels wide so it stays visible.
        if(fillX + fillWidth > initialTime + 90)
            fillWidth = initialTime + 90 - fillX;
        if(fillX < initialTime)
        {
            fillWidth = fillX + fillWidth - initialTime;
            fillX = initialTime;
        }
        if(fillWidth < 2)
            fillWidth = 2;
        int rightFillX = fillX - initialTime > 90 ? 90 + initialTime : fillX;
        int sheetIndex = 2;
        screenGraphics.setClip(initialTime, sliderY - yOffset, barSprites.widths[sheetIndex], barSprites.heights[sheetIndex]);
        barSprites.drawImage(screenGraphics, sheetIndex, initialTime, sliderY - yOffset, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        // Two black rectangles cover the track left and right of the band, leaving only the band
        // showing through the bar sprite.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(initialTime + 1, sliderY + 1 - yOffset, rightFillX - initialTime - 1, sliderHeight);
        screenGraphics.fillRect(rightFillX + fillWidth, sliderY + 1 - yOffset, initialTime + barSprites.widths[sheetIndex] - (rightFillX + fillWidth + 1), sliderHeight);
        int thumbIdx = 4;
        byte bWidth = barSprites.widths[thumbIdx];
        barSprites.drawImage(screenGraphics, thumbIdx, sliderX - (bWidth + 1) / 2, (sliderY - 2) - yOffset, 0);
        // the thumb stays put while an action is being carried out
        if((Unit.actionPhase == 3 || Unit.leader != null && Unit.leader.order == 4) && (GameState.phase == 0 || GameState.defaultLine == 10))
            return;
        // The thumb moves 9 pixels per call and turns at either end of the 90-pixel track, so one
        // sweep takes 10 calls.
        sliderX += sliderMovesRight ? 9 : -9;
        if(sliderX >= initialTime + 90)
        {
            sliderX = initialTime + 90;
            sliderMovesRight = false;
        } else
        if(sliderX <= initialTime)
        {
            sliderX = initialTime;
            sliderMovesRight = true;
        }
    }

    private static void drawOptionsMenu()
    {
        // Labels are only drawn for lane 0.
        if(GameState.activeLane != 0)
            return;
        // Holds up to four string indices. Items are stacked upward from y 282, 14 pixels apart,
        // with the heading strings[251] one row above them.
        int labelIndices[] = {
            0, 0, 0, 0
        };
        int count = 0;
        switch(GameState.defaultLine)
        {
        default:
            break;

        case 5:
            if(GameState.isHomeTurn())
            {
                labelIndices[count++] = 286;
                labelIndices[count++] = 287;
                labelIndices[count++] = 288;
                labelIndices[count++] = 289;
            }
            break;

        case 6:
            labelIndices[count++] = 294;
            labelIndices[count++] = 295;
            if(GameState.isHomeTurn())
                labelIndices[count++] = 291;
            else
            if(GameState.lastSelected != -1)
            {
                // The command bar is drawn once for the unit at noneIndex; resetting the index to
                // -1 stops it from being drawn on later frames.
                drawCommandBar(GameState.lastSelected, true);
                GameState.lastSelected = -1;
            }
            break;

        case 9:
            labelIndices[count++] = 292;
            labelIndices[count++] = 290;
            break;
        }
        if(count > 0)
        {
            // Example with two items: the heading is drawn at y 240 and the items at 254 and 268.
            drawText(screenGraphics, strings[251], 4, 282 - (count + 1) * 14, 2, 1, 0);
            for(int i = 0; i < count; i++)
                drawText(screenGraphics, strings[labelIndices[i]], 4, 282 + (i - count) * 14, 2, 1, 0);

        }
    }

    public static void flushPending()
    {
        // Draws the actor once at the stored position, then clears the flag so later calls do
        // nothing until needsFlush is set again.
        if(needsFlush)
        {
            Actor.SAFE_ACTOR.screenX = lastDirection;
            Actor.SAFE_ACTOR.screenY = aiLevel;
            Actor.SAFE_ACTOR.render(screenGraphics, viewX, viewY);
            Actor.SAFE_ACTOR.advanceFrame();
            needsFlush = false;
        }
    }

    /**
     * Draws characters startIndex up to endIndex but aligns using the width of the whole string.
     * Type bit 4 aligns right, bit 2 centres horizontally, bit 8 aligns the bottom using the full
     * glyph height and 0x10 centres vertically using the height minus the offset. Returns the
     * measured width, which is also kept in hintIndex.
     */
    private static int drawText(Graphics g, String s, int startIndex, int endIndex, int x, int y, int type, int fontIndex, int fxIndex)
    {
        // Font 0 is always drawn with effect 0.
        if(fontIndex == 0)
            fxIndex = 0;
        SpriteSheet font = SpriteSheet.sheets[22 + fontIndex];
        g.setClip(0, 0, 240, 320);
        font.setPalette(fxIndex);
        byte fullHeight = charWidths[fontIndex];
        int height = charWidths[fontIndex] - charOffsets[fontIndex];
        int width = measureText(s, fontIndex);
        hintIndex = width;
        if((type & 4) != 0)
            x -= width;
        else
        if((type & 2) != 0)
            x -= width >> 1;
        if((type & 8) != 0)
            y -= fullHeight;
        else
        if((type & 0x10) != 0)
            y -= height >> 1;
        for(int i = startIndex; i < endIndex; i++)
        {
            char q = s.charAt(i);
            // The characters '~', '$' and '|' draw small sprites in place of glyphs and do not
            // move x.
            if(q == '~' || q == '$' || q == '|')
            {
                g.setClip(0, 0, 240, 320);
                if(q == '|')
                {
                    // When centered is set, anything not wholly inside clipLeft to clipRight is
                    // skipped, but x still advances so the text after it stays in place.
                    if(!centered || x - 3 > clipLeft && x - 3 + 6 < clipRight)
                        drawDot(x - 2, y + 3, 0xffa400, 0xff7100);
                } else
                {
                    boolean isHome = q == '~';
                    Actor.flashLamp.sprite.drawFrame(g, isHome ? 13 : 33, 0, x + 4 + (isHome ? 0 : 3), y + (isHome ? 9 : 2), 0, 0, 0);
                }
                continue;
            }
            int code = charIndex(q);
            // Characters without a glyph leave a gap of 4 pixels plus the font spacing.
            if(code == -1)
                x += 4 + charSpacing[fontIndex];
            else
            {
                int charWidth = glyphAdvance(font, code);
                charWidth += charSpacing[fontIndex];
                if(!centered || x > clipLeft && x + charWidth < clipRight)
                    font.drawGroup(g, code, x, y, 0, 0, 0);
                x += charWidth;
            }
        }

        return hintIndex;
    }

    /**
     * Returns a glyph index, or -1 when the character has no glyph. Letters and digits are offsets
     * from aIndex, zIndexNext and zeroIndex; any other character is looked up by its position in
     * the table string.
     */
    private static int charIndex(char c)
    {
        int code = -1;
        if(c >= 'A' && c <= 'Z')
        {
            code = (c - 65) + aIndex;
        } else
        {
            if(c >= 'a' && c <= 'z')
                return (c - 97) + zIndexNext;
            if(c >= '0' && c <= '9')
                return (c - 48) + zeroIndex;
            code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(c);
        }
        return code;
    }

    /**
     * Adds each glyph's advance plus the spacing, then takes off one spacing so there is a gap
     * only between glyphs. Example for font 0 with advances 6 and 5: (6-1)+(5-1)+1 = 10. An empty
     * string gives -charSpacing[i].
     */
    private static int measureText(String s, int i)
    {
        int width = 0;
        int length = s.length();
        SpriteSheet font = SpriteSheet.sheets[22 + i];
        for(int j = 0; j < length; j++)
        {
            int idx = charIndex(s.charAt(j));
            if(idx == -1)
                width += 4 + charSpacing[i];
            else
                width += glyphAdvance(font, idx) + charSpacing[i];
        }

        width -= charSpacing[i];
        return width;
    }

    private static int glyphAdvance(SpriteSheet font, int j)
    {
        // Each glyph has four entries in partData; the third one is its advance width.
        return font.partData[j * 4 + 2];
    }

    private static void drawBanner2()
    {
        Actor actor = Actor.reserveA;
        // On the first call in phase 13 the banner animation is started and highScore becomes a
        // countdown, so the banner is drawn for the next 100 calls.
        if(GameState.phase == 13 && !introShown)
        {
            actor.setFrameRange(difficulty2 + 1, true);
            introShown = true;
            highScore = 100;
        }
        if(highScore-- > 0)
        {
            if(actor.frameIndex == 0)
            {
                SpriteSheet.sheets[17].drawAt(screenGraphics, actor.frameIndex, actor.frameStep, 62, 24, 0, 0);
                drawText(screenGraphics, strings[140 + speedLevel + (altText ? 1 : 0)], 151, 36, 1, 18, 1);
            } else
            {
                SpriteSheet.sheets[17].drawAt(screenGraphics, actor.frameIndex, actor.frameStep, 0, 272, 0, 0);
                drawText(screenGraphics, strings[152 + difficulty2], 32, 284, 1, 17, 1);
                drawText(screenGraphics, "" + exitCode, 95, 284, 1, 17, 1);
                // Counts below 10 are moved 4 pixels right.
                drawText(screenGraphics, lives + "", 139 + (lives > 9 ? 0 : 4), 284, 1, 17, 1);
                int defaultWidth = drawText(screenGraphics, "C", 167, 284, 1, 20, 1);
                screenGraphics.setColor(0xffffff);
                // The small disc and line are placed just left of the text's left edge, using the
                // width returned for "C".
                screenGraphics.fillArc(167 - defaultWidth - 4, 278, 4, 4, 0, 360);
                screenGraphics.setColor(255, 108, 12);
                screenGraphics.drawLine(167 - defaultWidth - 3, 280, 167 - defaultWidth - 2, 280);
            }
        }
    }

    public static boolean canRecord()
    {
        // Recording goes ahead only when this returns false: screenState 4 together with phase 0,
        // subState 11, or phase 1 at subState 0 with cursorStep no more than 14.
        return screenState != 4 || GameState.phase != 0 && GameState.defaultLine != 11 && (GameState.phase != 1 || GameState.defaultLine != 0 || GameState.lineCount > 14);
    }

    public static void beginRecord()
    {
        if(canRecord())
            return;
        // Slots 0 and 1 and 2 are the header; slot 0 is filled in by commitRecord.
        eventLength = 3;
        eventBuffer[1] = (short)viewX;
        eventBuffer[2] = (short)viewY;
    }

    public static void recordEvent(int type, int x, int y, boolean visible, boolean glow, int anchor, int index)
    {
        if(canRecord())
            return;
        // Packs one draw into four shorts. The index must fit in 8 bits because it is read back
        // with & 0xff, and x and y lose their top bit to the one-bit flag. Example: x 100 with
        // visible set is stored as 201 and read back as 201>>1 = 100 with flag 1.
        eventBuffer[eventLength++] = (short)((type << 8) + index);
        eventBuffer[eventLength++] = (short)((x << 1) + (visible ? 1 : 0));
        eventBuffer[eventLength++] = (short)((y << 1) + (glow ? 1 : 0));
        eventBuffer[eventLength++] = (short)anchor;
    }

    /**
     * laneNow is the start of the oldest record in palette2 and laneBefore is where the next one
     * is written. The ring is 2580 shorts long.
     */
    public static void commitRecord()
    {
        if(canRecord())
            return;
        int remaining = 0;
        // Works out the free space in the ring. Example: laneBefore 2570 and laneNow 100 give 2580
        // - 2570 + 100 = 110 free.
        if(laneNow >= laneBefore && ringWrapped)
            remaining = laneNow - laneBefore;
        else
            remaining = 2580 - laneBefore + laneNow;
        // Reserves the trailing length slot.
        eventLength++;
        // drop the oldest records until the new one fits in the ring buffer
        while(remaining <= eventLength)
        {
            // Each record starts with its own length, so the oldest one is dropped by moving
            // laneNow forward past it.
            remaining += palette2[laneNow];
            laneNow += palette2[laneNow];
            if(laneNow >= 2580)
                laneNow -= 2580;
        }

        // The length is stored at both ends so playback can step forward, reading the first slot,
        // or backward, reading the slot just before the position.
        eventBuffer[0] = (short)eventLength;
        eventBuffer[eventLength - 1] = (short)eventLength;
        if(laneBefore + eventLength < 2580)
        {
            System.arraycopy(eventBuffer, 0, palette2, laneBefore, eventLength);
            laneBefore += eventLength;
        } else
        {
            // A record that runs past the end is split. Example: laneBefore 2575 and length 12
            // copy 5 shorts to the end, 7 to the start, and leave laneBefore at 7.
            int off = 2580 - laneBefore;
            System.arraycopy(eventBuffer, 0, palette2, laneBefore, off);
            System.arraycopy(eventBuffer, off, palette2, 0, eventLength - off);
            laneBefore = eventLength - off;
        }
        ringWrapped = true;
    }

    public static boolean playbackStep()
    {
        boolean retVal = false;
        try
        {
            // The mask 68 is 4 plus 64, the masks for '6' and '4'. When paused, every call waits
            // about 140 ms and then steps forward one record.
            if(paused || isKeyPressed(68) || isKeyHeld(68))
            {
                if(paused)
                {
                    long timeToWait = System.currentTimeMillis() + 140L;
                    do
                        if(System.currentTimeMillis() >= timeToWait)
                            break;
                    while(true);
                }
                if(!paused && (isKeyPressed(4) || isKeyHeld(4)) || paused)
                {
                    // Reaching the write position means the newest record has been shown, so
                    // playback leaves pause and the call returns true.
                    if(currentPos == laneBefore)
                    {
                        retVal = true;
                        paused = false;
                        return retVal;
                    }
                    eventLength = palette2[currentPos];
                    // cooldown counts forward steps so that backward steps cannot go further back
                    // than the first record that was shown.
                    cooldown++;
                    if(currentPos + eventLength < 2580)
                    {
                        System.arraycopy(palette2, currentPos, eventBuffer, 0, eventLength);
                    } else
                    {
                        int off = 2580 - currentPos;
                        System.arraycopy(palette2, currentPos, eventBuffer, 0, off);
                        System.arraycopy(palette2, 0, eventBuffer, off, eventLength - off);
                    }
                    currentPos += eventLength;
                    if(currentPos >= 2580)
                        currentPos -= 2580;
                } else
                if(!paused && (isKeyPressed(64) || isKeyHeld(64)))
                {
                    // Stepping back stops at the oldest record, laneNow.
                    if(currentPos == laneNow)
                        return false;
                    if(cooldown <= 0)
                        return false;
                    cooldown--;
                    int lengthPos = currentPos - 1;
                    if(lengthPos < 0)
                        lengthPos += 2580;
                    // The slot just before currentPos is the trailing length of the previous
                    // record.
                    eventLength = palette2[lengthPos];
                    if(currentPos - eventLength >= 0)
                    {
                        System.arraycopy(palette2, currentPos - eventLength, eventBuffer, 0, eventLength);
                    } else
                    {
                        // A record that wraps around the end is joined back together. Example:
                        // currentPos 5 and length 12 take 7 shorts from 2573 onward into slots 0
                        // to 6, and 5 shorts from slot 0 onward into slots 7 to 11.
                        System.arraycopy(palette2, 0, eventBuffer, eventLength - currentPos, currentPos);
                        System.arraycopy(palette2, 2580 - (eventLength - currentPos), eventBuffer, 0, eventLength - currentPos);
                    }
                    currentPos -= eventLength;
                    if(currentPos < 0)
                        currentPos += 2580;
                }
                drawAroundCamera(eventBuffer[1], eventBuffer[2]);
                // Stops before the trailing length slot. Each group of four unpacks the type and
                // index, x and y with their flag bits, and the anchor value.
                for(int i = 3; i < eventLength - 1; i += 4)
                {
                    int type = eventBuffer[i] >> 8;
                    int index = eventBuffer[i] & 0xff;
                    int xx = eventBuffer[i + 1] >> 1;
                    int yy = eventBuffer[i + 2] >> 1;
                    boolean anchor = (eventBuffer[i + 1] & 1) == 1;
                    boolean index2 = (eventBuffer[i + 2] & 1) == 1;
                    short direction = eventBuffer[i + 3];
                    SpriteSheet.sheets[type].draw(screenGraphics, xx, yy, anchor, index2, direction, index);
                }

            }
        }
        catch(Exception e)
        {
        }
        return retVal;
    }

    private static void replayEvents()
    {
        // Redraws whatever record is in eventBuffer without moving the playback position.
        drawAroundCamera(eventBuffer[1], eventBuffer[2]);
        for(int i = 3; i < eventLength - 1; i += 4)
        {
            int type = eventBuffer[i] >> 8;
            int index = eventBuffer[i] & 0xff;
            int xx = eventBuffer[i + 1] >> 1;
            int yy = eventBuffer[i + 2] >> 1;
            boolean anchor = (eventBuffer[i + 1] & 1) == 1;
            boolean index2 = (eventBuffer[i + 2] & 1) == 1;
            short direction = eventBuffer[i + 3];
            SpriteSheet.sheets[type].draw(screenGraphics, xx, yy, anchor, index2, direction, index);
        }

    }

    static void resetKeys()
    {
        idleTicks = 0;
        flagBits = 0;
        keysReleased = 0;
        repeatKeys = 0;
        lastPressed = 0;
        holdFrames = 0;
        pendingKeys = 0;
        for(int i = 0; i < 6; i++)
        {
            keyQueue[i] = 0;
            keyQueueTime[i] = 0L;
        }

        queueHead = 0;
        queueTail = 0;
    }

    static boolean queueKey(int key)
    {
        // When the queue is full the snapshot is dropped and false is returned.
        if((queueTail + 1) % 6 == queueHead)
            return false;
        keyQueue[queueTail] = key;
        queueTail = (byte)((queueTail + 1) % 6);
        return true;
    }

    static int dequeueKey()
    {
        // With nothing queued, the live mask is used, so a held key still counts as held.
        if(queueTail == queueHead)
            return pendingKeys;
        int key = keyQueue[queueHead];
        queueHead = (byte)((queueHead + 1) % 6);
        return key;
    }

    private static void updateKeys()
    {
        int key = dequeueKey();
        // flagBits is set to the keys newly down this tick and keysReleased to the keys that went
        // up; idleTicks keeps the current mask for the next comparison.
        flagBits = ~idleTicks & key;
        keysReleased = idleTicks & ~key;
        idleTicks = key;
        holdFrames++;
        if(flagBits != 0)
        {
            // This reduces to: the same keys pressed again with fewer than 5 ticks since the last
            // press counts as a double press. Example: '5' (256) pressed at tick 0 and again at
            // tick 3 sets repeatKeys to 256 and clears lastPressed, so a third press starts over.
            if(lastPressed != 0 && (flagBits != 256 || holdFrames >= 5) && holdFrames >= 5 || lastPressed != flagBits)
            {
                holdFrames = 0;
                repeatKeys = 0;
                lastPressed = flagBits;
            } else
            {
                repeatKeys = flagBits;
                lastPressed = 0;
            }
        } else
        if(repeatKeys != 0)
            repeatKeys = 0;
    }

    static boolean isKeyHeld(int key)
    {
        // On screen 2 with level 50, the digit direction masks 1, 4, 0x10 and 0x40 also match the
        // arrow masks 16384, 32768, 65536 and 131072.
        if(screenState == 2 && levelId == 50)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        return (idleTicks & key) != 0;
    }

    static boolean anyKeyDown()
    {
        return flagBits != 0;
    }

    static boolean isKeyRepeat(int key)
    {
        return (repeatKeys & key) != 0;
    }

    static boolean isKeyPressed(int key)
    {
        // The digit masks also match the arrow masks, except on screen 4 in phase 0.
        if(screenState != 4 || GameState.phase != 0)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        // On screen 2, a matching press that includes mask 256, 4096 or 8192 plays sound 7 as a
        // side effect of the query.
        if(screenState == 2 && (flagBits & key) != 0 && (flagBits & 0x3100) != 0)
            playSound2(7);
        return (flagBits & key) != 0;
    }

    static boolean isKeyReleased(int key)
    {
        if(screenState != 4 || GameState.phase != 0)
        {
            if((key & 1) != 0)
                key |= 16384;
            if((key & 4) != 0)
                key |= 32768;
            if((key & 0x10) != 0)
                key |= 65536;
            if((key & 0x40) != 0)
                key |= 131072;
        }
        return (keysReleased & key) != 0;
    }

    protected void keyPressed(int key)
    {
        // Key presses are ignored until animFrame2 passes 3.
        if(animFrame2 <= 3)
            return;
        pendingKeys |= keyToMask(key);
        // A snapshot is queued and its time recorded only when no key was down at the last tick.
        // Otherwise pendingKeys is updated in place and is read back when the queue is empty.
        if(idleTicks == 0)
        {
            if(Unit.lastDir != -1 && (pendingKeys & 0x3c000) == 0)
                Unit.lastDir = -1;
            queueKey(pendingKeys);
            int slot = ilog2(pendingKeys);
            keyTimes[slot] = elapsedTime;
            return;
        }
    }

    protected void keyReleased(int key)
    {
        // Every release queues a snapshot, even for keys that map to 0.
        pendingKeys &= ~keyToMask(key);
        queueKey(pendingKeys);
    }

    public static long keyHeldTime(int key)
    {
        // Measured from the elapsedTime stored when the key went down in keyPressed.
        return elapsedTime - keyTimes[ilog2(key)];
    }

    private static int keyToMask(int key)
    {
        // Maps digit, '#', '*' and negative key codes to single-bit masks. '5' and -5 both give
        // 256, and unknown codes give 0 so they do not change pendingKeys.
        switch(key)
        {
        case 48: // '0'
            key = 1024;
            break;

        case 49: // '1'
            key = 128;
            break;

        case 50: // '2'
            key = 1;
            break;

        case 51: // '3'
            key = 2;
            break;

        case 52: // '4'
            key = 64;
            break;

        case 53: // '5'
            key = 256;
            break;

        case 54: // '6'
            key = 4;
            break;

        case 55: // '7'
            key = 32;
            break;

        case 56: // '8'
            key = 16;
            break;

        case 57: // '9'
            key = 8;
            break;

        case 35: // '#'
            key = 512;
            break;

        case 42: // '*'
            key = 2048;
            break;

        case -1: 
            key = 16384;
            break;

        case -2: 
            key = 65536;
            break;

        case -3: 
            key = 131072;
            break;

        case -4: 
            key = 32768;
            break;

        case -7: 
            key = 4096;
            break;

        case -6: 
            key = 8192;
            break;

        case -5:
            key = 256;
            break;

        default:
            key = 0;
            break;
        }
        return key;
    }

    public static void loadPalette()
    {
        // The values -1 and -2 mean white. Otherwise the colour is column 3 of the palette table
        // with its alpha byte removed.
        colorBg = flagBuffer[0] == -1 || flagBuffer[0] == -2 ? 0xffffff : SpriteSheet.paletteTable[flagBuffer[0]][3] & 0xffffff;
        colorBgAlt = paletteColors[flagBuffer[0]];
        colorFg = paletteIndex[0] == -1 || paletteIndex[0] == -2 ? 0xffffff : SpriteSheet.paletteTable[paletteIndex[0]][3] & 0xffffff;
        colorFgAlt = paletteColors[flagBuffer[1]];
        // When the background and foreground colours are the same and not white, the foreground
        // switches to column 4 of the entry at paletteIndex[1], so the two stay apart.
        if(colorBg == colorFg && colorBg != 0xffffff)
        {
            colorFg = SpriteSheet.paletteTable[paletteIndex[1]][4] & 0xffffff;
            colorFgAlt = paletteColors[paletteIndex[1] - 1];
        }
    }
    static int botSpeed = 3;

    // Draws the mini-map with both teams, the player and the cursor unit
    private static void drawRadar() {
        screenGraphics.setColor(0x00FFFFFF);
        screenGraphics.setClip(0, 0, 240, 320);
        // The frame spans y 253 to 309, so the map's vertical centre is 281, the base used for
        // every marker below.
        screenGraphics.drawRect(centerX - 44, 253, 88, 56);
        screenGraphics.drawLine(centerX, 253, centerX, 309);
        screenGraphics.drawRect(centerX - 44, 266, 14, 31);
        screenGraphics.drawRect(centerX + 44 - 14, 266, 14, 31);
        screenGraphics.drawArc(centerX - 10, 271, 20, 20, 0, 360);
        int n = 0;
        while(n < 11) {
            Unit unit = GameState.activeAi.units[n];
            if(unit.state == 0 && unit != null) {
                // Positions carry 8 fractional bits; >> 8 gives whole units, and /12 scales them
                // to the map. For example, posX 0x1800 (24 units) gives 24 / 12 = 2, so px =
                // centerX + 1.
                int px = centerX + (unit.posX >> 8) / 12 - 1;
                int py = 281 + (unit.posY >> 8) / 12 - 1;
                screenGraphics.setColor(colorFgAlt);
                screenGraphics.drawRect(px - 1, py - 1, 3, 3);
                screenGraphics.setColor(colorFg);
                screenGraphics.fillRect(px, py, 2, 2);
            }
            n++;
        }
        n = 0;
        while(n < 11) {
            Unit unit = GameState.active2.units[n];
            if(unit.state == 0 && unit != null) {
                int px = centerX + (unit.posX >> 8) / 12 - 1;
                int py = 281 + (unit.posY >> 8) / 12 - 1;
                screenGraphics.setColor(colorFgAlt);
                screenGraphics.drawRect(px - 1, py - 1, 3, 3);
                screenGraphics.setColor(colorBg);
                screenGraphics.fillRect(px, py, 2, 2);
            }
            n++;
        }
        // The colour flips on each call, so the player marker blinks across frames.
        if(blinkOn) {
            blinkOn = false;
            screenGraphics.setColor(0x00FFDC86);
        } else {
            blinkOn = true;
            screenGraphics.setColor(0x00E99E3E);
        }
        Actor player = Actor.playerActor;
        int px = centerX + (player.posX >> 8) / 12 - 1;
        int py = 281 + (player.posY >> 8) / 12 - 1;
        screenGraphics.fillRect(px, py, 4, 4);
        screenGraphics.setColor(0x00C95102);
        screenGraphics.drawRect(px - 1, py - 1, 5, 5);
        if(GameState.cursorUnit != null) {
            // Reads blinkOn after the toggle above, so the cursor marker blinks in step with the
            // player marker.
            if(blinkOn) {
                screenGraphics.setColor(0x004492EE);
            } else {
                screenGraphics.setColor(0x004476EE);
            }
            int cx = centerX + (GameState.cursorUnit.posX >> 8) / 12 - 1;
            int cy = 281 + (GameState.cursorUnit.posY >> 8) / 12 - 1;
            screenGraphics.fillRect(cx, cy, 4, 4);
            screenGraphics.setColor(0x00004ECC);
            screenGraphics.drawRect(cx - 1, cy - 1, 5, 5);
        }
    }

    /**
     * Big-endian 32-bit read; & 255 stops sign extension. For example, bytes 01 02 03 04 give
     * 0x01020304.
     */
    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * Big-endian 16-bit read cast to a signed short, so bytes FF FE give -2; loadUnitData masks
     * with 0xffff when it needs the unsigned value.
     */
    public static short readShort(byte[] bytes, int offset) {
        return (short)((bytes[offset] & 255) << 8 | bytes[offset + 1] & 255);
    }

    /**
     * Same as readInt but with the least significant byte first, so bytes 01 02 03 04 give
     * 0x04030201.
     */
    public static int readIntLE(byte[] bytes, int offset) {
        return (bytes[offset + 3] & 255) << 24 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 1] & 255) << 8 | bytes[offset] & 255;
    }

    /**
     * Floor of log2 by binary search over the exponent, in steps of 16, 8, 4, 2 and 1. For 1000:
     * 1000 < 0x10000 gives log 0 and threshold 256; 1000 >= 256 gives log 8; 1000 < 4096 and <
     * 1024 add nothing; 1000 >= 512 gives log 9. Zero and negative input return 0.
     */
    public static int ilog2(int value) {
        int log;
        int threshold;
        if(value >= 0x10000) {
            log = 16;
            threshold = 0x1000000;
        } else {
            log = 0;
            threshold = 0x100;
        }
        int half;
        if(value >= threshold) {
            log += 8;
            half = threshold << 4;
        } else {
            half = threshold >> 4;
        }
        int quarter;
        if(value >= half) {
            log += 4;
            quarter = half << 2;
        } else {
            quarter = half >> 2;
        }
        int eighth;
        if(value >= quarter) {
            log += 2;
            eighth = quarter << 1;
        } else {
            eighth = quarter >> 1;
        }
        if(value >= eighth) {
            log++;
        }
        return log;
    }

    public static int clamp(int value, int min, int max) {
        return value > max ? max : (value < min ? min : value);
    }

    /**
     * Returns a value in [lo, hi] inclusive and swaps reversed bounds. For randomRange(1, 100), %
     * 100 gives 0..99 and adding 1 gives 1..100.
     */
    public static int randomRange(int lo, int hi) {
        if(hi == lo) {
            return lo;
        }
        if(hi < lo) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
    }

    /**
     * Octagonal estimate of vector length: max + 0.375 * min, taken from (x + y) - min/2 - min/4 +
     * min/8. For (3, 4), min 3 gives 7 - 1 - 0 + 0 = 6, against an exact 5.
     */
    public static int approxLength(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        int min = x > y ? y : x;
        return x + y - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxDistance(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        int lo;
        int hi;
        if(x < y) {
            lo = x;
            hi = y;
        } else {
            lo = y;
            hi = x;
        }
        // (246 * hi + 102 * lo) / 256, an approximation of the vector length
        return (hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) +
               (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1) >> 8;
    }

    /**
     * (x >> 8) * x is about x² / 256, so for inputs with 8 fractional bits the sum is a square in
     * the same format, and isqrt returns the root in that format. For 3.0 and 4.0 (0x300, 0x400)
     * the sum is 2304 + 4096 = 6400, which gives 1280, that is 5.0.
     */
    public static int distance(int x, int y) {
        if(x < 0) {
            x = -x;
        }
        if(y < 0) {
            y = -y;
        }
        return isqrt((x >> 8) * x + (y >> 8) * y);
    }

    /**
     * Skews x and y by fixed ratios, stretches the second axis by 1.75 (isoY + isoY/2 + isoY/4),
     * and returns the approxLength of the result.
     */
    public static int isoProject(int x, int y) {
        int isoX = y * 1104 / 672 + x * 1584 / 1056;
        int isoY = y * 368 / 672 + x * -528 / 1056;
        return approxLength(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

    /**
     * Returns true when (A−B)·(A−P) and (A−B)·(B−P) fall on different sides of zero, meaning the
     * foot of P on line AB lies between A and B. For A=(10,0), B=(0,0): P=(5,3) gives 50 and -50,
     * so true; P=(12,0) gives -20 and -120, so false.
     */
    public static boolean sameSide(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        int k = bx * px - ax * px + by * py - ay * py;
        return dx * ax + dy * ay + k > 0 ^ dx * bx + dy * by + k > 0;
    }

    /**
     * An endpoint hit counts at once. Otherwise P must project between A and B, and |cross| is
     * |AB| times P's distance from the line. For A=(10,0), B=(0,0), P=(5,3): cross is 30, so tol 4
     * (limit 40) passes and tol 2 (limit 20) fails; approxLength overestimates |AB|, which loosens
     * the limit slightly.
     */
    public static boolean withinSegment(int px, int py, int ax, int ay, int bx, int by, int tol) {
        if(px == ax && py == ay || px == bx && py == by) {
            return true;
        }
        int dx = ax - bx;
        int dy = ay - by;
        int cross = bx * px - ax * px + by * py - ay * py;
        if(((dx * ax + dy * ay + cross > 0 ? 1 : 0) ^ (dx * bx + dy * by + cross > 0 ? 1 : 0)) != 0) {
            return Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= tol * approxLength(dx, dy);
        }
        return false;
    }

    // Fixed-point square root (8 fractional bits) by Newton iteration
    public static int isqrt(int n) {
        if(n == 0) {
            return 0;
        }
        int guess = n;
        int iterations = 0;
        for(;;) {
            // Newton step for sqrt(n * 256): the average of guess and n * 256 / guess. The
            // division runs before the * 256, so fractional precision is lost. For n = 6400 the
            // fixed point is 1280.
            int next = guess + n / guess * 256 >> 1;
            // Stops once two guesses differ by less than 256 (1.0 with 8 fractional bits) and
            // returns the earlier guess.
            if((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    public static void loadFrames() {
        try {
            DataInputStream stream = new DataInputStream("/RF08/f7".getClass().getResourceAsStream("/RF08/f7"));
            // The first byte gives the record count, and each record takes 67 bytes; any exception
            // is swallowed, so recordData may stay null or be only partly filled.
            recordCount = stream.readByte();
            recordData = new byte[recordCount * 67];
            stream.readFully(recordData);
            stream.close();
        } catch (Exception ex) {}
    }

    public static void incrementHits(int row, int col) {
        hitCounts[row][col]++;
    }

    // Stores six bytes per event in the event buffer
    public static void recordEvent(int side) {
        // Chooses the unit to credit: activeUnit in phase 99, else Unit.target, else lastAttacker
        // when prevTarget has index 0 and lastAttacker is on this side, else prevTarget.
        extraRows++;
        Unit source;
        if(phase == 99) {
            source = GameState.activeUnit;
        } else if(Unit.target != null) {
            source = Unit.target;
        } else if(Unit.prevTarget != null && Unit.prevTarget.index == 0 && Unit.lastAttacker != null && Unit.lastAttacker.arena.side == side) {
            source = Unit.lastAttacker;
        } else {
            source = Unit.prevTarget;
        }
        // The slot comes from the two score2 totals minus one, so a call made after the first
        // score writes slot 0.
        int slot = GameState.active2.score2 + GameState.activeAi.score2 - 1;
        if(slot >= 100) {
            return;
        }
        // Record layout: byte 0 side, byte 1 source id, byte 2 source side, byte 3 phase code,
        // byte 4 cameraStart, byte 5 guard id or -1.
        eventBuffer2[slot * 6] = (byte)side;
        eventBuffer2[slot * 6 + 2] = (byte)source.arena.side;
        // Phases 3 and 4 add 90 to matchMinute, phase 99 stores -2 or -1 by inverted, and other
        // phases store matchMinute as is.
        if(phase != 3 && phase != 4) {
            if(phase == 99) {
                if(inverted) {
                    eventBuffer2[slot * 6 + 3] = -2;
                } else {
                    eventBuffer2[slot * 6 + 3] = -1;
                }
            } else {
                eventBuffer2[slot * 6 + 3] = (byte)matchMinute;
            }
        } else {
            eventBuffer2[slot * 6 + 3] = (byte)(matchMinute + 90);
        }
        eventBuffer2[slot * 6 + 4] = (byte)cameraStart;
        int[] limits = {45, 90, 15, 30};
        // Caps matchMinute per phase at 45, 90, 15 or 30, keeping the +90 for phases 3 and 4, and
        // clears byte 4. For phase 3 with matchMinute 20, byte 3 becomes 105 and byte 4 becomes 0.
        if(phase >= 1 && phase <= 4 && matchMinute >= limits[phase - 1]) {
            eventBuffer2[slot * 6 + 3] = (byte)(limits[phase - 1] + (phase >= 3 ? 90 : 0));
            eventBuffer2[slot * 6 + 4] = 0;
        }
        if(source.arena.side == 0) {
            eventBuffer2[slot * 6 + 5] = -1;
            // For side 0, the id is cellData byte 8 of the slot whose label is the same String
            // object as the unit's item name; == compares references, not text.
            for(int k = 0; k < 21; k++) {
                if(itemNames[source.index] == labels[0][k]) {
                    eventBuffer2[slot * 6 + 1] = cellData[0 + k * 14 + 8];
                }
                if(Unit.guard != null && itemNames[Unit.guard.index] == labels[0][k] && Unit.guard != source) {
                    eventBuffer2[slot * 6 + 5] = cellData[0 + k * 14 + 8];
                }
            }
        } else {
            eventBuffer2[slot * 6 + 1] = (byte)source.index;
        }
    }

    /**
     * Buffer sizes are fixed, and parseShortNames must run after levelData is read, since it
     * slices that buffer.
     */
    static void loadResources() {
        levelData = new byte[75068];
        readResource("/RF08/d", levelData);
        parseShortNames();
        layoutData = new byte[4865];
        readResource("/RF08/cb", layoutData);
    }

    private static void parseShortNames() {
        if(labels2 == null) {
            labels2 = new String[208];
        }
        for(int i = 0; i < 208; i++) {
            // Each 15-byte record from 208 holds a three-byte name at record offset 3, decoded
            // with the platform default charset.
            labels2[i] = new String(levelData, 208 + 15 * i + 3, 3);
        }
    }

    private static void parseLongNames() {
        if(equipNames == null) {
            // The array is sized once, with two extra entries when slotCount is 56; later changes
            // to slotCount do not resize it.
            equipNames = new String[slotCount == 56 ? slotCount + 2 : slotCount];
        }
        for(int i = 0; i < (slotCount == 56 ? slotCount + 2 : slotCount); i++) {
            // An id of -1 marks an empty slot, which keeps whatever name it had.
            if(itemIds[i] != -1) {
                int offset = 208 + 15 * itemIds[i];
                int spare1 = 0;
                int spare2 = 0;
                short code = readShort(levelData, offset);
                offset += 2;
                byte kind = levelData[offset++];
                equipNames[i] = decodeString(code, kind);
            }
        }
    }

    private static void initSlots() {
        if(levelData == null) {
            loadResources();
        }
        // Loads the level tables on first use; empty slots get -1 as their first state byte.
        for(int i = 0; i < (boardType == 4 ? slotCount + 2 : slotCount); i++) {
            if(itemIds[i] == -1) {
                stateBlocks[i][0] = -1;
            } else {
                stateBlocks[i][0] = levelData[itemIds[i]];
            }
        }
    }

    /**
     * Mode 6 maps 0..3 to 0, 4..6 to 1, 7..10 to 2 and 11+ to 3; mode 7 gives value / 5 (12 gives
     * 2); any other mode gives 0.
     */
    static int zoneBonus(int value, int mode) {
        int bonus = 0;
        if(mode == 6) {
            if(value < 7) {
                bonus = value > 3 ? 1 : 0;
            } else {
                bonus = value > 10 ? 3 : 2;
            }
        } else if(mode == 7) {
            bonus = value / 5;
        }
        return bonus;
    }

    static void loadUnit(int side, int group, int mode) {
        int offset = 208 + 15 * group;
        int spare1 = 0;
        int spare2 = 0;
        short code = readShort(levelData, offset);
        offset += 2;
        byte kind = levelData[offset++];
        sideNames[side] = decodeString(code, kind);
        // Skips the three-byte name that parseShortNames reads; each of the next four bytes holds
        // a high nibble used in mode 0 and a low nibble used otherwise.
        offset += 3;
        int packed = levelData[offset++] & 255;
        int hi = packed >> 4;
        int lo = packed & 15;
        int packed2 = levelData[offset++] & 255;
        int hi2 = packed2 >> 4;
        int lo2 = packed2 & 15;
        int packed3 = levelData[offset++] & 255;
        int hi3 = packed3 >> 4;
        int lo3 = packed3 & 15;
        int packed4 = levelData[offset++] & 255;
        int hi4 = packed4 >> 4;
        int lo4 = packed4 & 15;
        if(side == 0) {
            lastMoveA = levelData[offset++];
            GameState.active2.loadStage(lastMoveA);
        } else {
            lastMoveB = levelData[offset++];
            GameState.activeAi.loadStage(lastMoveB);
        }
        int style = 19;
        // The style depends on frame >> 3 (frames 16..23 give 2), with some groups excepted, and
        // defaults to 19.
        if(frame >> 3 == 2) {
            style = group != 64 && group != 66 ? 13 : 19;
        } else if(frame >> 3 == 3) {
            style = group == 53 ? 19 : 13;
        } else if(frame >> 3 == 4) {
            style = group != 72 && group != 76 ? 14 : 13;
        }
        if(mode == 0) {
            flagBuffer[side] = (byte)hi;
            SpriteSheet.buildPalette(side, 19, hi, hi2, hi3, style, 19, false, hintLevel == 1, hi4, 0);
        } else {
            flagBuffer[side] = (byte)lo;
            SpriteSheet.buildPalette(side, 19, lo, lo2, lo3, style, 19, false, hintLevel == 1, lo4, 0);
        }
        if(side == 1) {
            paletteIndex[0] = (byte)hi;
            paletteIndex[1] = (byte)lo;
        }
        // Must run before the loop below, which reads cellData bytes 0, 6 and 9 that loadUnitData
        // writes.
        loadUnitData(side, group);
        byte p1 = levelData[offset++];
        // A nibble of 0 becomes 7 and 7 becomes 0; the last two stats are stored unchanged. With
        // bytes 2+1+3+4+1+4, the record ends at 15 bytes.
        sideStats[side][0] = (byte)(7 - (p1 >> 4 & 15));
        sideStats[side][1] = (byte)(7 - (p1 & 15));
        byte p2 = levelData[offset++];
        sideStats[side][2] = (byte)(7 - (p2 >> 4 & 15));
        sideStats[side][3] = (byte)(7 - (p2 & 15));
        byte p3 = levelData[offset++];
        sideStats[side][4] = (byte)(7 - (p3 >> 4 & 15));
        sideStats[side][5] = (byte)(7 - (p3 & 15));
        byte p4 = levelData[offset++];
        sideStats[side][6] = (byte)(p4 >> 4 & 15);
        sideStats[side][7] = (byte)(p4 & 15);
        int count = 0;
        byte[][] seen = new byte[22][4];
        for(int j = 0; j < 21; j++) {
            int base = side * 294 + j * 14;
            // Byte 9 packs flip in bits 2-3, tall in bits 4-5 (+15) and wide in bits 6-7 (+12).
            // For 0x94: flip 1, tall 16, wide 14.
            int attr = cellData[base + 9] & 255;
            byte flip = (byte)(attr >> 2 & 3);
            byte wide = (byte)((attr >> 6 & 3) + 12);
            byte tall = (byte)((attr >> 4 & 3) + 15);
            if(flip == 2) {
                tall = wide;
            }
            int anim = 0;
            // Animation priority: flag 32, then 16, 2 and 4, then a zero byte 0; otherwise 0.
            if((cellData[base + 6] & 32) != 0) {
                anim = 5;
            } else if((cellData[base + 6] & 16) != 0) {
                anim = 4;
            } else if((cellData[base + 6] & 2) != 0) {
                anim = 3;
            } else if((cellData[base + 6] & 4) != 0) {
                anim = 2;
            } else if(cellData[base + 0] == 0) {
                anim = 1;
            }
            if(j == 0) {
                int pick = 6;
                if(6 == (mode == 0 ? hi : lo)) {
                    pick = 6;
                }
                SpriteSheet.buildPalette(2 + side, pick, pick, pick, pick, wide, tall, flip == 1, hintLevel == 1, hi4, anim);
            }
            // Reuse an already built palette with the same attributes
            int found = 0;
            for(int k = 1; k < count; k++) {
                if(seen[k][0] == tall && seen[k][1] == wide && seen[k][2] == anim && seen[k][3] == flip) {
                    found = 1;
                    cellData[base + 9] = (byte)(6 + 22 * side + k);
                    break;
                }
            }
            if(found == 0) {
                seen[count][0] = tall;
                seen[count][1] = wide;
                seen[count][2] = (byte)anim;
                seen[count][3] = flip;
                boolean hinted = hintLevel == 1;
                if(mode == 0) {
                    SpriteSheet.buildPalette(6 + 22 * side + count, 19, hi, hi2, hi3, wide, tall, flip == 1, hinted, hi4, anim);
                } else {
                    SpriteSheet.buildPalette(6 + 22 * side + count, 19, lo, lo2, lo3, wide, tall, flip == 1, hinted, lo4, anim);
                }
                // Each new combination takes the next slot from 6 + 22 * side, and byte 9 is
                // overwritten with that slot number, so the attribute bits are gone once loadUnit
                // returns.
                cellData[base + 9] = (byte)(6 + 22 * side + count);
                count++;
            }
        }
    }

    static String readName(int group, int index) {
        // Each entry is 9 bytes at 3328, with 21 entries per group; the kind is the high nibble of
        // the third byte.
        int offset = 3328 + (group * 21 + index) * 9;
        short code = readShort(levelData, offset);
        offset += 2;
        int kind = (levelData[offset] & 255) >> 4;
        offset++;
        return decodeString(code, kind);
    }

    static int findLevel(int level) {
        // When countdown < 15 and gameMode > 5, the level shifts to level + (level+1)/8 - 1, so 3
        // becomes 2 and 7 stays 7.
        if(countdown < 15 && gameMode > 9 - 4) {
            level = level + (level + 1) / 8 - 1;
        }
        for(int i = 10; i >= 0; i--) {
            int offset = 3328 + (level * 21 + i) * 9;
            readShort(levelData, offset);
            offset += 2;
            int spare = (levelData[offset] & 255) >> 4;
            // Tests the low nibble of entry byte 4, the nibble loadUnitData stores as 7 minus
            // itself in cellData byte 0. The scan runs from entry 10 down and returns 8 when no
            // entry matches.
            if((byte)(levelData[offset + 2] & 15) == 4) {
                return i;
            }
        }
        return 9 - 1;
    }

    static void loadUnitData(int side, int state) {
        for(int i = 0; i < (boardType == 4 && countdown < 15 ? 22 - 1 : 22 - 1); i++) {
            if(i >= 21) {
                labels[side][i] = labels[side][i - 4];
            } else {
                int base = side * 294 + i * 14;
                // Entry bytes 0-1 hold the name code, and byte 2 holds the kind in its high nibble
                // and byte 7's value in its low nibble.
                int offset = 3328 + 9 * (state * 21 + i);
                int code = readShort(levelData, offset) & 0xffff;
                offset += 2;
                int packed = levelData[offset] & 255;
                int hi = packed >> 4;
                offset++;
                labels[side][i] = decodeString(code, hi);
                byte p1 = levelData[offset];
                // Nibble pairs become 7 minus the nibble in bytes 2 and 3, then 1 and 0, then 10
                // and 11.
                cellData[base + 2] = (byte)(7 - (p1 >> 4 & 15));
                cellData[base + 3] = (byte)(7 - (p1 & 15));
                offset++;
                byte p2 = levelData[offset];
                cellData[base + 1] = (byte)(7 - (p2 >> 4 & 15));
                cellData[base + 0] = (byte)(7 - (p2 & 15));
                offset++;
                byte p3 = levelData[offset];
                cellData[base + 10] = (byte)(7 - (p3 >> 4 & 15));
                cellData[base + 11] = (byte)(7 - (p3 & 15));
                offset++;
                byte p4 = levelData[offset];
                // Byte 12 takes the low three bits of p4 and byte 13 takes bits 3-7 plus 16; byte
                // 5 below reuses the low nibble of the same byte.
                cellData[base + 12] = (byte)(p4 & 7);
                cellData[base + 13] = (byte)((p4 >> 3 & 31) + 16);
                cellData[base + 7] = (byte)(packed & 15);
                offset++;
                cellData[base + 9] = levelData[offset];
                // Byte 4 is written only for these levels; otherwise it keeps its previous value.
                if(levelId == 103 || levelId == 110 || levelId == 104 || levelId == 135) {
                    randomizeStance(side, i);
                }
                cellData[base + 5] = (byte)(p4 & 15);
                offset++;
                cellData[base + 6] = levelData[offset];
                cellData[base + 8] = (byte)i;
            }
        }
    }

    public static void randomizeStance(int side, int i) {
        int base = side * 294 + i * 14;
        // The roll is 1..100: 1..50 gives stance 1 (50%), 51..70 gives 0 (20%) and 71..100 gives 2
        // (30%).
        int roll = randomRange(1, 100);
        if(roll <= 50) {
            cellData[base + 4] = 1;
        } else if(roll <= 70) {
            cellData[base + 4] = 0;
        } else {
            cellData[base + 4] = 2;
        }
    }


    /**
     * Reads the resource at path i into b with a single read call, so the count can be smaller
     * than the resource when it is longer than b. Any failure, including a missing resource, gives
     * -1.
     */
    public static int readResource(String i, byte[] b) {
        int count = -1;
        InputStream resIs = null;
        try {

            // i.getClass() is String.class, so the lookup resolves i as an absolute path or else
            // relative to that class's package.
            resIs = i.getClass().getResourceAsStream(i);
            // One read may stop short of the end, so reading goes on until the buffer is full or
            // the resource ends.
            count = 0;
            for (int n; count < b.length && (n = resIs.read(b, count, b.length - count)) > 0; count += n) {}
            resIs.close();
            resIs = null;

        } catch (Exception ee) {
            count = -1;
        }
        return count;
    }

    /**
     * Builds a string of L characters from levelData, starting at a fixed offset plus i. Each byte
     * is taken as unsigned, so bytes above 127 become chars 128 to 255 instead of negative codes.
     * levelData must reach that offset plus i + L.
     */
    static String decodeString(int i, int L) {

        char[] buf = new char[L];
        int j;
        for (j = 0; j < L; j++) {
            buf[j] = (char) (levelData[42640 + i + j] & 0xff);

        }


        String ret = new String(buf, 0, j);

        buf = null;
        return ret;

    }

    /**
     * Reads the whole sound archive but creates players only for sounds in currentSet, so the
     * caller must set currentSet first. The stream starts with a count N decoded by readIntLE,
     * then N offsets, and sound i spans offset i to offset i + 1. N offsets therefore describe N -
     * 1 sounds: with N = 12, players gets 11 slots.
     */
    private static void loadSounds() {
        // freeSounds resets currentSet to -1, so the value is kept here and restored after.
        int saveLocal = currentSet;
        freeSounds();
        currentSet = saveLocal;
        try {
            DataInputStream dis = new DataInputStream("/RF08/s".getClass().getResourceAsStream("/RF08/s"));

            byte[] buffer = new byte[4];
            dis.readFully(buffer);
            int headerOffset = readIntLE(buffer, 0);
            buffer = null;
            // table of sound offsets, one more entry than there are sounds
            buffer = new byte[headerOffset * 4];
            dis.readFully(buffer, 0, headerOffset * 4);
            players = new Player[headerOffset - 1];
            InputStream is = null;

            for (int i = 0; i < (headerOffset - 1); i++) {

                // Gets the size of sound i from two neighbouring offsets; for offsets 40 and 1040
                // the sound is 1000 bytes.
                int size = readIntLE(buffer, i * 4 + 4) - readIntLE(buffer, i * 4);

                byte[] data = new byte[size];
                // Every sound's bytes are read, even those outside the set, so that the stream
                // reaches the start of the next sound.
                dis.readFully(data, 0, size);

                if (containsSound(soundSets[currentSet], i) == true) {
                    try {
                        is = new ByteArrayInputStream(data);
                        players[i] = Manager.createPlayer(is, "audio/midi");
                        // Realizing at load time leaves playSound2 only the start call.
                        players[i].realize();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        // A failure on one sound shows a Form with the exception and leaves that
                        // slot null, which playSound2 treats as nothing to play; loading goes on
                        // with the next sound.
                        Form e = new Form("initSound()");
                        e.append("Is not wav. Cretating player: m_sounds[" + i + "]");
                        e.append(ex.toString());
                        Display.getDisplay(Launcher.midlet).setCurrent(e);
                    }
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            }

            dis.close();
            dis = null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("initSound()");
            e.append(ex.toString());
            Display.getDisplay(Launcher.midlet).setCurrent(e);
        }
    }

    /**
     * Plays sound soundnum, loading its set first when the sound is not in the current one;
     * nothing happens unless canRetreat is true.
     */
    public static void playSound2(int soundnum) {
        if (!canRetreat) return;

        System.out.println("play  " + soundnum);
        boolean flagEmergencyPlay = false;
        // A missing set or a sound outside it forces a reload: the current player is stopped and
        // the set is taken from soundSetByIndex. flagEmergencyPlay records that no second stop is
        // needed.
        if (currentSet == -1 || !containsSound(soundSets[currentSet], soundnum)) {
            try {
                stopSound();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Form e = new Form("playSound()");
                e.append("Stop and free sound. Sound to play: " + soundnum);
                e.append(ex.toString());
                Display.getDisplay(Launcher.midlet).setCurrent(e);
            }
            flagEmergencyPlay = true;

            currentSet = soundSetByIndex[soundnum];
            loadSounds();
        }
        if (!(soundnum >= 0 && soundnum < players.length)) return;

        // && binds tighter than ||, so this returns whenever the slot has no player. It also
        // returns when a sound is still playing, no reload happened, and the request is either the
        // same sound or one the list keeps out: 7 while 10 plays, 4, 5 or 6 while 0 to 3 plays, or
        // 0 while 1 to 3 plays. For example, asking for 5 while 2 plays leaves 2 playing.
        if (players[soundnum] == null ||
                (currentSound == soundnum ||
                        ((soundnum == 7 || soundnum == 7) && (currentSound == 10)) ||
                                ((soundnum == 5 || soundnum == 4 || soundnum == 6) && (currentSound == 0 || currentSound == 0 || currentSound == 1 || currentSound == 3 || currentSound == 2)) ||
                                ((soundnum == 0 || soundnum == 0) && (currentSound == 1 || currentSound == 3 || currentSound == 2))) &&
                        currentSound != -1 && players[currentSound] != null && !flagEmergencyPlay && players[currentSound].getState() == Player.STARTED) return;

        try {
            if (flagEmergencyPlay == false) {
                // After a reload the old player was already stopped, so it is stopped here only on
                // the normal path.
                stopSound();
            }
            currentSound = soundnum;
            int k = 1;
            if (currentSound == 0) {
                k = 2;
            }
            players[soundnum].start();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("play()");
            e.append(ex.toString());
            Display.getDisplay(Launcher.midlet).setCurrent(e);
        }
    }

    /**
     * Stops the current player, releases it, and marks no sound current; this only happens when
     * canRetreat is true. If the current slot has no player, it returns with currentSound
     * unchanged. Errors are shown in a Form rather than thrown.
     */
    public static void stopSound() {
        if (!canRetreat) return;
        try {

            System.out.println("stop  " + currentSound);

            if (currentSound == -1 || players == null || players[currentSound] == null) return;
            if (players[currentSound].getState() == Player.STARTED) {
                players[currentSound].stop();
            }
            // A started player returns to PREFETCHED after stop(), so the player just stopped is
            // deallocated here too.
            if (players[currentSound].getState() == Player.PREFETCHED) {
                players[currentSound].deallocate();
            }
            currentSound = -1;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("stop()");
            e.append(ex.toString());
            Display.getDisplay(Launcher.midlet).setCurrent(e);
        }
    }

    /**
     * Closes every loaded player, drops the array and sets currentSet to -1; players stays null
     * until loadSounds runs again.
     */
    public static void freeSounds() {
        try {
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = null;

                }
                players = null;
            }
            currentSet = -1;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Form e = new Form("free sound()");
            e.append(ex.toString());
            Display.getDisplay(Launcher.midlet).setCurrent(e);
        }
    }


    /**
     * Searches the first setSize entries of set linearly and returns true when sound appears among
     * them.
     */
    private static boolean containsSound(int[] set, int sound) {
        for (int i = 0; i < setSize; i++) {
            if (set[i] == sound) return true;
        }
        return false;
    }

    /**
     * Returns one of three values by aiDelay; for example, aiDelay 2 returns difficulty3.
     */
    public static int selectByVariant(int difficulty1, int difficulty2, int difficulty3) {
        if (aiDelay == 0) return difficulty1;
        if (aiDelay == 1) return difficulty2;

        return difficulty3;
    }

    /**
     * Plays entry src against entry dst, writes both scores into stateBlocks and a record into
     * candidates, and returns 3 when src wins, 2 for a draw and 1 when dst wins. When neither side
     * is the cursor entry, the scores are drawn at random from the strengths in byte 0; otherwise
     * they come from GameState. The caller applies the code to points and result counters.
     */
    private static byte scoreMove(int src, int dst) {
        int xOff, yOff;
        // With boardType 4 past round 18, src and dst arrive as entry numbers and are turned into
        // their first matching position in cellMap2, so that stateBlocks below is read by position.
        if (countdown > 18 && boardType == 4) {
            xOff = 1;
            yOff = 1;
            for (int i = 0; i < 16; ++i) {
                if (xOff != 0 && cellMap2[i] == src) {
                    src = i;
                    xOff = 0;
                }
                if (yOff != 0 && cellMap2[i] == dst) {
                    dst = i;
                    yOff = 0;
                }
            }
        }
        // From round 15 on with boardType 4, positions are mapped through cellMap2 before they are
        // compared with cursor.
        if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) != cursor && (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst) != cursor) {
            byte[] score = {stateBlocks[src][0], stateBlocks[dst][0]};
            byte avgScore = (byte) ((score[0] + score[1]) / 2);

            // score[tie] is always the larger strength, so loss ends up as the stronger side's
            // score and win as the weaker side's.
            byte tie = (byte) (score[0] >= score[1] ? 0 : 1);
            byte loserScore = score[tie];
            // For strengths 80 and 50, the average is 65 and the stronger side's base is (80 - 65)
            // / 3 = 5. A base of 0 is raised to 1, then a random shift is added and negatives are
            // clamped to 0.
            byte loss = (byte) ((loserScore - avgScore) / 3);
            loss = loss == 0 ? 1 : loss;
            loss += randomRange(-2, 2);
            if (loss < 0) loss = 0;
            byte win = (byte) randomRange(0, 2);
            // After round 2, equal random scores give one more to the stronger side, so these
            // matches never end level.
            if (countdown > 2 && win == loss) {
                ++loss;
            }
            // src's running difference gains its own score minus the other side's.
            short newScore = readShort(stateBlocks[src], 5);

            if (tie == 0) {
                newScore += (loss - win);

            } else {
                newScore += (win - loss);
            }
            stateBlocks[src][5] = (byte) ((newScore & 0xff00) >> 8);
            stateBlocks[src][6] = (byte) (newScore & 0xff);
            // Byte 7 adds the score src made in this match.
            stateBlocks[src][7] += tie == 0 ? loss : win;
            newScore = readShort(stateBlocks[dst], 5);

            if (tie == 0) {
                newScore += (win - loss);
            } else {
                newScore += (loss - win);
            }
            stateBlocks[dst][5] = (byte) ((newScore & 0xff00) >> 8);
            stateBlocks[dst][6] = (byte) (newScore & 0xff);
            stateBlocks[dst][7] += tie == 0 ? win : loss;
            // Compares the total already held in the record slot, before it is overwritten, with
            // this match's total, inverted by flipView; only the gameMode 3 rule below reads it.
            boolean soundFlag = ((candidates[candidateCount * 4 + 3] + candidates[candidateCount * 4 + 2]) > ((byte) loss + (byte) win)) ^ flipView;

            candidates[candidateCount * 4] = (short) (countdown > 14 && boardType == 4 ? cellMap2[src] : src);
            candidates[candidateCount * 4 + 1] = (short) (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst);
            candidates[candidateCount * 4 + 2] = (short) (tie == 0 ? loss : win);
            candidates[candidateCount * 4 + 3] = (short) (tie == 0 ? win : loss);
            // With boardType 4 up to round 14, the count is left to buildMoveTable, which places
            // records group by group.
            if (boardType != 4 || countdown > 14) {
                ++candidateCount;
            }


            // In gameMode 3 from round 3 with flagB set, no draw is returned: a positive running
            // difference for src wins, zero wins only when soundFlag is set, and anything else
            // loses.
            if (gameMode == 3 && countdown >= 3 && flagB) {
                return ((readShort(stateBlocks[src], 5) > 0 || (readShort(stateBlocks[src], 5) == 0 && soundFlag)) ? (byte) 3 : (byte) 1);
            }
            // The code is turned round when dst is the stronger side: src scoring 2 against a
            // stronger dst scoring 4 gives loss 4 > win 2 and returns 1.
            if (loss > win) {
                return (byte) (tie == 0 ? 3 : 1);
            }
            if (loss == win) {
                return 2;
            }
            return (byte) (tie == 0 ? 1 : 3);
        } else {
            // This is the cursor entry's match: active2.score2 is the cursor side's score and
            // activeAi.score2 the other side's.
            candidates[candidateCount * 4] = (short) (countdown > 14 && boardType == 4 ? cellMap2[src] : src);
            candidates[candidateCount * 4 + 1] = (short) (countdown > 14 && boardType == 4 ? cellMap2[dst] : dst);
            short newScore = readShort(stateBlocks[src], 5);

            if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor) {
                candidates[candidateCount * 4 + 2] = (short) GameState.active2.score2;
                candidates[candidateCount * 4 + 3] = (short) GameState.activeAi.score2;
                newScore += (GameState.active2.score2 - GameState.activeAi.score2);
            } else {
                candidates[candidateCount * 4 + 3] = (short) GameState.active2.score2;
                candidates[candidateCount * 4 + 2] = (short) GameState.activeAi.score2;
                newScore += (GameState.activeAi.score2 - GameState.active2.score2);
            }
            stateBlocks[src][5] = (byte) ((newScore & 0xff00) >> 8);
            stateBlocks[src][6] = (byte) (newScore & 0xff);
            // Byte 7 adds playerPieceCount on the cursor side and enemyPieceCount on the other,
            // not the match scores.
            stateBlocks[src][7] += (countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? playerPieceCount : enemyPieceCount;
            newScore = readShort(stateBlocks[dst], 5);
            if ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor) {
                newScore += (GameState.activeAi.score2 - GameState.active2.score2);
            } else {
                newScore += (GameState.active2.score2 - GameState.activeAi.score2);
            }
            stateBlocks[dst][5] = (byte) ((newScore & 0xff00) >> 8);
            stateBlocks[dst][6] = (byte) (newScore & 0xff);
            stateBlocks[dst][7] += (countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? enemyPieceCount : playerPieceCount;
            if (boardType != 4 || countdown > 14) {
                ++candidateCount;
            }
            if (gameMode == 3 && countdown >= 3 && flagB) {
                // Same gameMode 3 rule, except that a zero difference counts as a src win here.
                return (byte) (readShort(stateBlocks[src], 5) >= 0 ? 3 : 1);
            }
            // lastResult is from the cursor's side, so it is mirrored when the cursor is dst: 3
            // becomes 1, 1 becomes 3, and 2 stays.
            return (byte) ((countdown > 14 && boardType == 4 ? cellMap2[src] : src) == cursor ? lastResult : 4 - lastResult);
        }

    }

    /**
     * Plays one round of the grouped format chosen by countdown. Rounds 0 to 2 are the group stage
     * over groups of four, and rounds 3 to 6 are knockout rounds read from moveList. After the
     * last group round, the two best of each group are written into moveList.
     */
    private static void buildMoveList() {
        candidateCount = 0;
        for (int i = 0; i < 64; ++i) {
            candidates[i] = -1;
        }
        // Each group of four plays two matches per round, at offsets (0, countdown + 1) and ((4 -
        // countdown) / 2, 3 - countdown / 2). Round 0 gives 0-1 and 2-3, round 1 gives 0-2 and
        // 1-3, and round 2 gives 0-3 and 1-2, so over three rounds every pair meets once.
        if (countdown < 3) {
            for (int j = 0; j < slotCount / 4; ++j) {
                byte t = scoreMove(j * 4, j * 4 + countdown + 1);
                // A code of 3, 2 or 1 bumps counter 2, 3 or 4 of src and 4, 3 or 2 of dst; points
                // go 3 to the winner, or 1 each for a draw.
                stateBlocks[j * 4][5 - t]++;
                stateBlocks[j * 4 + countdown + 1][1 + t]++;
                if (t == 3) {
                    stateBlocks[j * 4][1] += 3;
                } else if (t == 2) {
                    stateBlocks[j * 4][1]++;
                    stateBlocks[j * 4 + countdown + 1][1]++;
                } else {
                    stateBlocks[j * 4 + countdown + 1][1] += 3;
                }
                t = scoreMove(j * 4 + (4 - countdown) / 2, j * 4 + 3 - countdown / 2);
                stateBlocks[j * 4 + (4 - countdown) / 2][5 - t]++;
                stateBlocks[j * 4 + 3 - countdown / 2][1 + t]++;
                if (t == 3) {
                    stateBlocks[j * 4 + (4 - countdown) / 2][1] += 3;
                } else if (t == 2) {
                    stateBlocks[j * 4 + (4 - countdown) / 2][1]++;
                    stateBlocks[j * 4 + 3 - countdown / 2][1]++;
                } else {
                    stateBlocks[j * 4 + 3 - countdown / 2][1] += 3;
                }
            }
            // Builds the ranking after round 2, or straight after round 0 in gameMode 3 with flagB
            // set.
            if (countdown == 2 && gameMode != 3
                    || countdown == 0 && gameMode == 3 && flagB) {
                byte[] cs = new byte[4];
                byte[] si = new byte[4];
                short[] s = new short[4];
                for (int j = 0; j < slotCount / 4; ++j) {
                    for (int ii = 0; ii < 4; ++ii) {
                        cs[ii] = stateBlocks[4 * j + ii][1];
                        s[ii] = readShort(stateBlocks[4 * j + ii], 5);
                    }
                    for (int k = 0; k < 4; ++k) {
                        si[k] = (byte) k;
                    }
                    byte tmp;
                    short tmp1;
                    // order the group by points, then by score difference
                    for (int ii = 0; ii < 4; ++ii) {
                        for (int jj = ii + 1; jj < 4; ++jj) {
                            // si follows every swap, so si[0] to si[3] end up as the group offsets
                            // from first place to fourth.
                            if ((cs[ii]) < (cs[jj])
                                    || ((cs[ii]) == (cs[jj]) && (s[ii] < s[jj]))) {
                                tmp = cs[ii];
                                cs[ii] = cs[jj];
                                cs[jj] = tmp;
                                tmp = si[ii];
                                si[ii] = si[jj];
                                si[jj] = tmp;
                                tmp1 = s[ii];
                                s[ii] = s[jj];
                                s[jj] = tmp1;
                            }
                        }
                    }
                    // Only the group containing the cursor entry is adjusted and decides flagA.
                    if (j * 4 <= cursor && cursor <= j * 4 + 3) {
                        // a tie with the second place goes in the player's favour
                        if (si[3] + j * 4 == cursor) {
                            // Only an exact match with second place on both points and difference
                            // counts; the cursor entry then takes second place.
                            if (cs[3] == cs[1] && s[3] == s[1]) {
                                tmp = si[3];
                                si[3] = si[1];
                                si[1] = tmp;
                            }
                        } else if (si[2] + j * 4 == cursor) {
                            if (cs[2] == cs[1] && s[2] == s[1]) {
                                tmp = si[2];
                                si[2] = si[1];
                                si[1] = tmp;
                            }
                        }
                        if (si[0] + j * 4 == cursor || si[1] + j * 4 == cursor) {
                            flagA = false;
                        } else {
                            flagA = true;
                        }
                    }
                    // The winner and runner-up of group j go to slots 2j and 2j + 1 of the current
                    // half.
                    moveList[bufferIndex % 2 * 16 + j * 2] = (short) (si[0] + j * 4);
                    moveList[bufferIndex % 2 * 16 + j * 2 + 1] = (short) (si[1] + j * 4);
                }
                // With slotCount 32 (eight groups), j runs from 0 to 3 and slot 1 swaps with 8, 3
                // with 10, 5 with 12 and 7 with 14. Each odd slot below 8 then holds the winner of
                // group j + 4.
                for (int j = 0; j < slotCount / 8; ++j) {
                    short tmp1 = moveList[bufferIndex % 2 * 16 + j * 2 + 1];
                    moveList[bufferIndex % 2 * 16 + j * 2 + 1] = moveList[bufferIndex % 2 * 16 + j * 2 + slotCount / 4];
                    moveList[bufferIndex % 2 * 16 + j * 2 + slotCount / 4] = tmp1;
                }
            }
        } else if (countdown < 7) {
            flagA = true;
            // Plays 2^(6 - countdown) matches: 8, 4, 2, then 1. Each pair is read at the offset
            // auxTableB gives for this round, and the winner is written at the next round's
            // offset; a code of 3 advances the first of the pair.
            for (int j = 0; j < power(2, 6 - countdown); ++j) {
                if (scoreMove(moveList[auxTableB[countdown - 3] + j * 2], moveList[auxTableB[countdown - 3] + j * 2 + 1]) == 3) {
                    moveList[auxTableB[countdown - 2] + j] = moveList[auxTableB[countdown - 3] + j * 2];
                    // flagA is cleared when blankSlots[0] is the entry moving on.
                    if (moveList[auxTableB[countdown - 3] + j * 2] == blankSlots[0]) {
                        flagA = false;
                    }
                } else {
                    moveList[auxTableB[countdown - 2] + j] = moveList[auxTableB[countdown - 3] + j * 2 + 1];
                    if (moveList[auxTableB[countdown - 3] + j * 2 + 1] == blankSlots[0]) {
                        flagA = false;
                    }
                }
            }
        }
    }

    /**
     * Plays one round of the boardType 4 format. Rounds below 14 follow the board schedule across
     * seven groups of eight positions and are the only ones that reset candidates. Rounds up to 17
     * run the group-of-four pairing, and rounds 18 to 21 are knockout rounds through moveList.
     */
    private static void buildMoveTable() {
        candidateCount = 0;
        if (countdown < 14) {
            for (int i = 0; i < 112; ++i) {
                candidates[i] = -1;
            }
            // Every (x, y) pair scheduled for this round is played in each of the seven groups i,
            // as positions x + 8i and y + 8i.
            for (int x = 0; x < 8; ++x) {
                for (int y = 0; y < 8; ++y) {
                    boolean useAble = true;
                    if (board[x][y] == countdown + 1) {
                        for (int i = 0; i < 7; ++i) {
                            if (itemIds[x + i * 8] != -1 && itemIds[y + i * 8] != -1) {
                                boolean boom = false;
                                // scoreMove writes its record at candidateCount; when that slot
                                // already holds a full pairing, the count steps one ahead for the
                                // call and steps back after.
                                if (candidates[candidateCount * 4] != -1 && candidates[candidateCount * 4 + 1] != -1) {
                                    ++candidateCount;
                                    boom = true;
                                }
                                byte t = scoreMove(x + i * 8, y + i * 8);
                                // Results are applied as in buildMoveList, and a code of 0 changes
                                // nothing.
                                if (t > 0) {
                                    stateBlocks[x + i * 8][5 - t]++;
                                    stateBlocks[y + i * 8][1 + t]++;
                                    if (t == 3) {
                                        stateBlocks[x + i * 8][1] += 3;
                                    } else if (t == 2) {
                                        stateBlocks[x + i * 8][1]++;
                                        stateBlocks[y + i * 8][1]++;
                                    } else {
                                        stateBlocks[y + i * 8][1] += 3;
                                    }
                                }
                                if (boom) {
                                    --candidateCount;
                                }
                            } else {
                                // When a side is empty and the pairing uses position 7 of the
                                // group, it is written unplayed into record 3 + 4i and that
                                // position-7 entry's points are set to -1. Either way the pairing
                                // no longer advances candidateCount.
                                if (x == 7) {
                                    candidates[4 * (3 + i * 4)] = (short) (x + i * 8);
                                    candidates[4 * (3 + i * 4) + 1] = (short) (y + i * 8);
                                    stateBlocks[x + i * 8][1] = -1;

                                } else if (y == 7) {
                                    candidates[4 * (3 + i * 4)] = (short) (x + i * 8);
                                    candidates[4 * (3 + i * 4) + 1] = (short) (y + i * 8);
                                    stateBlocks[y + i * 8][1] = -1;
                                }
                                useAble = false;
                            }
                            // Records are laid out with four per group, so the round's pairing c
                            // uses record c + 4i. Adding 4 per group and taking the count modulo 4
                            // returns it to c, and it moves to c + 1 only if every group played;
                            // for example, c = 2 writes records 2, 6, 10 and so on up to 26.
                            candidateCount += 4;
                        }
                        candidateCount %= 4;
                        if (useAble) {
                            ++candidateCount;
                        }
                    }
                }
            }
        } else if (countdown < 18) {
            // The four groups of four use the same three-round pairing as buildMoveList, with
            // countdown - 15 as the round.
            for (int j = 0; j < 4; ++j) {

                byte t = scoreMove(j * 4, j * 4 + (countdown - 15) + 1);

                stateBlocks[j * 4][5 - t]++;
                stateBlocks[j * 4 + (countdown - 15) + 1][1 + t]++;
                if (t == 3) {
                    stateBlocks[j * 4][1] += 3;
                } else if (t == 2) {
                    stateBlocks[j * 4][1]++;
                    stateBlocks[j * 4 + (countdown - 15) + 1][1]++;
                } else {
                    stateBlocks[j * 4 + (countdown - 15) + 1][1] += 3;
                }


                t = scoreMove(j * 4 + (4 - (countdown - 15)) / 2, j * 4 + 3 - (countdown - 15) / 2);

                stateBlocks[j * 4 + (4 - (countdown - 15)) / 2][5 - t]++;
                stateBlocks[j * 4 + 3 - (countdown - 15) / 2][1 + t]++;
                if (t == 3) {
                    stateBlocks[j * 4 + (4 - (countdown - 15)) / 2][1] += 3;
                } else if (t == 2) {
                    stateBlocks[j * 4 + (4 - (countdown - 15)) / 2][1]++;
                    stateBlocks[j * 4 + 3 - (countdown - 15) / 2][1]++;
                } else {
                    stateBlocks[j * 4 + 3 - (countdown - 15) / 2][1] += 3;
                }
            }
        } else if (countdown < 22) {
            flagA = true;
            // Plays 8, 4, 2 and then 1 matches for rounds 18 to 21. Pairs are read at
            // auxTableB[countdown - 18] and winners written at auxTableB[countdown - 17]; flagA is
            // cleared when blankSlots[0] advances.
            for (int j = 0; j < power(2, (21 - countdown)); ++j) {
                if (scoreMove(moveList[auxTableB[countdown - 18] + j * 2],
                        moveList[auxTableB[countdown - 18] + j * 2 + 1]) == 3) {
                    moveList[auxTableB[countdown - 17] + j] = moveList[auxTableB[countdown - 18] + j * 2];

                    if (moveList[auxTableB[countdown - 18] + j * 2] == blankSlots[0]) {
                        flagA = false;
                    }
                } else {
                    moveList[auxTableB[countdown - 17] + j] = moveList[auxTableB[countdown - 18] + j * 2 + 1];
                    if (moveList[auxTableB[countdown - 18] + j * 2 + 1] == blankSlots[0]) {
                        flagA = false;
                    }
                }
            }
        }
    }

    /**
     * Writes the pairs for round countdown of a 32-slot layout, then stops as soon as it has set
     * blankSlots[1].
     */
    private static void buildMoveList2() {
        candidateCount = 0;

        for (int i = 0; i < 64; i++) {
            candidates[i] = -1;
        }

        // Rounds 0 to 2 form a round robin inside each group of four. For a group at base b: round
        // 0 gives (b,b+1),(b+2,b+3); round 1 gives (b,b+2),(b+1,b+3); round 2 gives
        // (b,b+3),(b+1,b+2). These three rounds cover all six pairs of the group.
        if (countdown < 3) {

            for (int i = 0; i < (slotCount >> 2); i++) {
                candidates[candidateCount * 4] = (short) (i * 4);
                candidates[candidateCount * 4 + 1] = (short) (i * 4 + countdown + 1);
                candidateCount++;
                candidates[candidateCount * 4] = (short) (i * 4 + (4 - countdown) / 2);
                candidates[candidateCount * 4 + 1] = (short) (i * 4 + 4 - 1 - (countdown / 2));
                candidateCount++;
            }

            // There are slotCount >> 1 entries in total, two for each group; the first one that
            // holds blankSlots[0] decides the opponent and ends the method.
            for (int i = 0; i < (slotCount >> 1); i++) {
                if (candidates[i << 2] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2) + 1];
                    flipView = !flagB;
                    return;
                }

                if (candidates[(i << 2) + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2)];
                    flipView = flagB;
                    return;
                }
            }

        } else if (countdown < 3 + 4) {

            // Rounds 3 to 6 are knockout rounds with 8, 4, 2 and 1 pairs (2^(6 - countdown)). They
            // read consecutive pairs from moveList starting at the offset that auxTableB gives for
            // the round, and they keep scanning after a match.
            for (int i = 0; i < power(2, 6 - countdown); i++) {
                candidates[candidateCount * 4] = moveList[auxTableB[countdown - 3] + i * 2];
                candidates[candidateCount * 4 + 1] = moveList[auxTableB[countdown - 3] + i * 2 + 1];

                if (candidates[candidateCount * 4] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4 + 1];
                    flipView = !flagB;
                } else if (candidates[candidateCount * 4 + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4];
                    flipView = flagB;
                }

                candidateCount++;
            }
        }
    }

    /**
     * Builds the pairs for round countdown of the 58-slot tournament: rounds 0 to 13 are the group
     * stage, 14 is seeding, 15 to 17 are groups of four, 18 is seeding again, and 19 to 21 are
     * knockout rounds.
     */
    private static void buildHints() {
        int i;
        int j;
        int k;

        candidateCount = 0;

        for (i = 0; i < slotCount * 2; i++) {
            candidates[i] = -1;
        }

        // Group-stage rounds: every (i, j) with board[i][j] == countdown + 1 becomes the pair (i +
        // 8d, j + 8d) in each of the seven groups d. Each group has four entries, inc + 4d, and
        // inc moves forward once per pair.
        if (countdown < 14) {
            int depth;
            boolean cont;
            int inc = 0;

            for (i = 0; i < 8; i++) {
                for (j = 0; j < 8; j++) {
                    cont = true;
                    if (board[i][j] == countdown + 1) {
                        for (depth = 0; depth < 7; depth++) {
                            // Both slots filled, or inc already 3, uses entry inc of the group. If
                            // that entry already holds a complete pair, this pair alone moves to
                            // entry inc + 1, because right steps inc back afterwards.
                            if ((itemIds[i + depth * 8] != -1 && itemIds[j + depth * 8] != -1) || inc == 3) {
                                boolean right = false;

                                if (!(candidates[4 * (inc + depth * 4)] != -1 && candidates[4 * (inc + depth * 4) + 1] != -1)) {

                                } else {
                                    inc++;
                                    right = true;
                                }

                                candidates[4 * (inc + depth * 4)] = (short) (i + depth * 8);
                                candidates[4 * (inc + depth * 4) + 1] = (short) (j + depth * 8);

                                if (candidates[(inc + depth * 4) * 4] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(inc + depth * 4) * 4 + 1];
                                    flipView = true;
                                } else if (candidates[(inc + depth * 4) * 4 + 1] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(inc + depth * 4) * 4];
                                    flipView = false;
                                }

                                if (right) {
                                    inc--;
                                }
                            } else {
                                // A pair that meets an empty slot always goes to the group's last
                                // entry (3). Clearing cont then stops inc from moving forward for
                                // this (i, j).
                                candidates[4 * (3 + depth * 4)] = (short) (i + depth * 8);
                                candidates[4 * (3 + depth * 4) + 1] = (short) (j + depth * 8);

                                if (candidates[(3 + depth * 4) * 4] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(3 + depth * 4) * 4 + 1];
                                    flipView = true;
                                } else if (candidates[(3 + depth * 4) * 4 + 1] == blankSlots[0]) {
                                    blankSlots[1] = candidates[(3 + depth * 4) * 4];
                                    flipView = false;
                                }

                                cont = false;
                            }
                        }
                        if (cont) {
                            inc++;
                        }
                    }
                }

            }

        } else if (countdown == 14) {

            for (i = 0; i < slotCount * 2; i++) {
                candidates[i] = -1;
            }

            for (i = 0; i < 6 + 1; i++) {
                byte[] fu = new byte[8];
                short[] re = new short[8];

                for (j = 0; j < 8; j++) {
                    fu[j] = stateBlocks[i * 8 + j][1];
                    re[j] = readShort(stateBlocks[i * 8 + j], 5);
                }

                byte[] lf = {0, 1, 2, 3, 4, 5, 6, 7};

                // Sort descending by byte 1, then by the short at offset 5
                for (j = 0; j < 8; j++) {
                    for (k = j + 1; k < 8; k++) {
                        if (fu[j] < fu[k] || (fu[j] == fu[k] && re[j] < re[k])) {
                            byte t = fu[j];
                            fu[j] = fu[k];
                            fu[k] = t;

                            byte u = lf[j];
                            lf[j] = lf[k];
                            lf[k] = u;

                            short s = re[j];
                            re[j] = re[k];
                            re[k] = s;
                        }
                    }
                }

                if (!(i * 8 <= cursor && cursor <= (i * 8 + 7))) {
                } else {
                    // When cursor's slot is tied with second place on both keys, it swaps with
                    // second place so that it qualifies ahead of an equal card.
                    if (lf[3] + i * 8 == cursor) {
                        if (fu[3] == fu[1] && re[3] == re[1]) {
                            byte t = lf[3];
                            lf[3] = lf[1];
                            lf[1] = t;
                        }
                    } else if (lf[2] + i * 8 == cursor) {
                        if (fu[2] == fu[1] && re[2] == re[1]) {
                            byte t = lf[2];
                            lf[2] = lf[1];
                            lf[1] = t;
                        }
                    }

                    // Only cursor's own group sets flagA; true means its slot did not get into the
                    // top two.
                    if (lf[0] + i * 8 == cursor || lf[1] + i * 8 == cursor) {
                        flagA = false;
                    } else {
                        flagA = true;
                    }
                }

                cellMap2[i * 2] = (short) (lf[0] + i * 8);
                cellMap2[i * 2 + 1] = (short) (lf[1] + i * 8);
            }

            // Groups 0 to 6 fill cellMap2 entries 0 to 13, and entries 14 and 15 take the two
            // extra slots 56 and 57.
            cellMap2[(6 + 1) * 2] = 8 * 7;
            cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;

            // Swaps entry 2i with entry 2i + 9 for i = 0 to 3, so pairs (0,9), (2,11), (4,13) and
            // (6,15) trade places. Each winner of groups 0 to 3 changes place with a runner-up of
            // groups 4 to 7.
            for (i = 0; i < 4; i++) {
                short sh = cellMap2[i * 2];
                cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                cellMap2[i * 2 + 8 + 1] = sh;
            }

            // From now on stateBlocks rows are qualifier positions 0 to 15 rather than slots, so the
            // table is cleared and byte 0 is reloaded through cellMap2. An empty qualifier slot
            // gets -1.
            for (i = 0; i < stateBlocks.length; i++) {
                for (j = 0; j < 8; j++) {
                    stateBlocks[i][j] = 0;
                }
            }

            for (i = 0; i < moveList.length; i++) {
                moveList[i] = -1;
            }

            for (i = 0; i < 16; i++) {
                if (itemIds[cellMap2[i]] == -1) {
                    stateBlocks[i][0] = -1;
                } else {
                    stateBlocks[i][0] = levelData[itemIds[cellMap2[i]]];
                }
            }

        } else if (countdown > 14 && countdown < 14 + 4) {
            for (i = 0; i < 4; i++) {
                candidates[candidateCount * 4] = cellMap2[i * 4];
                candidates[candidateCount * 4 + 1] = cellMap2[i * 4 + (countdown - (14 + 1)) + 1];
                candidateCount++;
                candidates[candidateCount * 4] = cellMap2[i * 4 + (4 - (countdown - (14 + 1))) / 2];
                candidates[candidateCount * 4 + 1] = cellMap2[i * 4 + 4 - 1 - ((countdown - (14 + 1)) / 2)];
                candidateCount++;
            }

            for (i = 0; i < (4 << 1); i++) {
                if (candidates[i << 2] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2) + 1];
                    flipView = !flagB;
                    return;
                }

                if (candidates[(i << 2) + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[(i << 2)];
                    flipView = flagB;
                    return;
                }
            }
        } else if (countdown == 14 + 4) {

            for (i = 0; i < 4; i++) {
                byte[] fu = new byte[4];
                short[] re = new short[4];

                for (j = 0; j < 4; j++) {
                    fu[j] = stateBlocks[i * 4 + j][1];
                    re[j] = readShort(stateBlocks[i * 4 + j], 5);
                }

                byte[] lf = {0, 1, 2, 3};

                for (j = 0; j < 4; j++) {
                    for (k = j + 1; k < 4; k++) {
                        if (fu[j] < fu[k] || (fu[j] == fu[k] && re[j] < re[k])) {
                            byte t = fu[j];
                            fu[j] = fu[k];
                            fu[k] = t;

                            byte u = lf[j];
                            lf[j] = lf[k];
                            lf[k] = u;

                            short s = re[j];
                            re[j] = re[k];
                            re[k] = s;
                        }
                    }
                }

                // This loop only finds out whether cursor belongs to group i. The tie swap and the
                // flagA update work as in the first seeding, but compare through cellMap2.
                for (j = 0; j < 4; j++) {
                    if (cellMap2[i * 4 + j] == cursor) {
                        if (cellMap2[lf[3] + i * 4] == cursor) {
                            if (fu[3] == fu[1] && re[3] == re[1]) {
                                byte t = lf[3];
                                lf[3] = lf[1];
                                lf[1] = t;
                            }
                        } else if (cellMap2[lf[2] + i * 4] == cursor) {
                            if (fu[2] == fu[1] && re[2] == re[1]) {
                                byte t = lf[2];
                                lf[2] = lf[1];
                                lf[1] = t;
                            }
                        }

                        if (cellMap2[lf[0] + i * 4] == cursor || cellMap2[lf[1] + i * 4] == cursor) {
                            flagA = false;
                        } else {
                            flagA = true;
                        }
                    }
                }

                moveList[(bufferIndex % 2) * 16 + i * 2] = cellMap2[lf[0] + i * 4];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 1] = cellMap2[lf[1] + i * 4];
            }

            // The half starts as [g0 1st, g0 2nd, g1 1st, g1 2nd, g2 1st, g2 2nd, g3 1st, g3 2nd].
            // Swapping entries 1↔4 and 3↔6 turns it into [g0 1st, g2 1st, g1 1st, g3 1st, g0 2nd,
            // g2 2nd, g1 2nd, g3 2nd].
            for (i = 0; i < 2; i++) {
                short sh = moveList[(bufferIndex % 2) * 16 + i * 2 + 1];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 1] = moveList[(bufferIndex % 2) * 16 + i * 2 + 4];
                moveList[(bufferIndex % 2) * 16 + i * 2 + 4] = sh;
            }

        } else if (countdown < 14 + 8) {
            // Rounds 19 to 21 are knockout rounds with 4, 2 and 1 pairs (2^(21 - countdown)),
            // taken from moveList at the offset auxTableB gives for countdown - 18.
            for (i = 0; i < power(2, (14 + 7) - countdown); i++) {
                candidates[candidateCount * 4] = moveList[auxTableB[(countdown - (14 + 4))] + i * 2];
                candidates[candidateCount * 4 + 1] = moveList[auxTableB[(countdown - (14 + 4))] + i * 2 + 1];

                if (candidates[candidateCount * 4] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4 + 1];
                    flipView = !flagB;
                } else if (candidates[candidateCount * 4 + 1] == blankSlots[0]) {
                    blankSlots[1] = candidates[candidateCount * 4];
                    flipView = flagB;
                }

                candidateCount++;
            }
        }
    }

    /**
     * Multiplies a by itself b times, so power(2, 3) = 8. When b is zero or negative the loop does
     * not run and the result is 1.
     */
    private static int power(int a, int b) {
        int result = 1;

        for (int i = 0; i < b; i++) {
            result *= a;
        }
        return result;
    }

    /**
     * Returns to round 0 with zeroed card records and an empty moveList, so the next seeding
     * writes into clean tables.
     */
    private static void resetState() {

        countdown = 0;

        for (int i = 0; i < stateBlocks.length; i++) {
            for (int j = 0; j < 8; j++) {
                stateBlocks[i][j] = 0;
            }
        }

        for (int i = 0; i < moveList.length; i++) {
            moveList[i] = -1;
        }

    }

    /**
     * Moves a card between slots and keeps cursor and stateBlocks byte 0 consistent with the move.
     */
    private static void moveCard(short from, short to) {

        int location = -1;

        short temp = itemIds[to];

        // In selection mode, from and to are both slots: their cards are swapped, and cursor moves
        // with the card it was on.
        if (showSelection) {
            if (itemIds[to] == -1 && itemIds[from] == -1) {
                return;
            }

            itemIds[to] = itemIds[from];
            itemIds[from] = (short) temp;

            if (itemIds[from] != -1) {
                stateBlocks[from][0] = levelData[itemIds[from]];
            }
            if (cursor == from || cursor == to) {
                cursor = (cursor == from ? to : from);
            }

        } else {

            // Otherwise from is a card id: every slot holding it is emptied, and the card goes
            // into slot to. temp becomes 0 when the card is found, so emptySlots only increases
            // when the card was absent and slot to had been empty.
            for (int i = 0; i < slotCount; i++) {
                if (itemIds[i] == from) {
                    itemIds[i] = -1;
                    temp = 0;

                    if (i == cursor) {
                        cursor = to;
                    }

                    if (itemIds[to] != -1) {
                        emptySlots--;
                    }
                }
            }
            itemIds[to] = from;
            if (emptySlots == 0) {
                cursor = to;
            }
            if (temp == -1) {
                emptySlots++;
            }
        }

        if (itemIds[to] != -1) {
            stateBlocks[to][0] = levelData[itemIds[to]];
        }

        // Any slot highlight is cleared after every move.
        highlightIndex = -1;

    }

    /**
     * Deals cards into itemIds, picks cursor, prepares the slot records, and finally sets
     * emptySlots to slotCount.
     */
    private static void setupDeal(boolean mult, int max) {
        int i;
        int j;
        int offset = 0;
        boolean found;
        int k;
        short card;

        // Fixed 32-card deal: slot j holds card j, so cursor starts on the slot whose number
        // equals the chosen mapData card.
        if (!mult && max == 32) {
            for (j = 0; j < max; j++) {
                itemIds[j] = (short) j;
            }
            blankSlots[0] = mapData[selectedRow][cursorIndex];
            cursor = blankSlots[0];
        } else if (!mult && max == 56) {

            // Reads deckOrder starting at index 2 and wraps at 52. An entry of -1 is skipped by
            // running the same slot again, so the 56 reads can go through more than one full pass.
            offset = 2;

            itemIds = new short[max + 2];
            for (i = 0; i < max + 2; i++) {
                itemIds[i] = -1;
            }

            // With 58 slots, the empty slots are 15, 23, 31, 39, 47 and 55; slots 7, 56 and 57 are
            // filled.
            for (i = 0; i < max + 2; i++) {
                // The last slot of every row but the first stays empty
                if (((i + 1) / 8) != 1) {
                    if (((i + 1) % 8) == 0) {
                        itemIds[i] = -1;
                        continue;
                    }
                }

                card = deckOrder[offset];
                if (card == -1) {
                    i--;
                } else {
                    itemIds[i] = (short) card;
                }
                offset++;
                if (offset >= 52) {
                    offset += -52;
                }

            }

            // Every slot is scanned, so if the chosen card appears more than once, the last slot
            // holding it wins.
            for (i = 0; i < itemIds.length; i++) {
                if (itemIds[i] == mapData[selectedRow][cursorIndex]) {
                    blankSlots[0] = i;
                    cursor = i;
                }
            }

            // A cursor on slot 56 or 57 takes no part in the group stage. Random qualifiers are
            // drawn instead (0..7 for group 0, 8j..8j+6 for the other groups, retried while the
            // two are equal), and play starts directly at round 15.
            if (cursor == 8 * 7 || cursor == 8 * 7 + 1) {

                for (j = 0; j < 7; j++) {
                    cellMap2[2 * j] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);
                    cellMap2[2 * j + 1] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);

                    if (cellMap2[2 * j] == cellMap2[2 * j + 1]) {
                        j--;
                    }
                }

                cellMap2[(6 + 1) * 2] = 8 * 7;
                cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;
                countdown = 15;

                for (i = 0; i < 4; i++) {
                    short sh = cellMap2[i * 2];
                    cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                    cellMap2[i * 2 + 8 + 1] = sh;
                }

                for (i = 0; i < stateBlocks.length; i++) {
                    for (j = 0; j < 8; j++) {
                        stateBlocks[i][j] = 0;
                    }
                }

                for (i = 0; i < moveList.length; i++) {
                    moveList[i] = -1;
                }

                for (i = 0; i < 16; i++) {
                    if (itemIds[cellMap2[i]] == -1) {
                        stateBlocks[i][0] = -1;
                    } else {
                        stateBlocks[i][0] = levelData[itemIds[cellMap2[i]]];
                    }
                }

            }
        } else if (gameMode == 5) {
            // Mode-5 deal: fills each empty slot by walking the 64 positions of mapData in order,
            // with row = (p % 32) / 8 and column = colStart + 8 × (p / 32) + p % 8. For example, p
            // = 37 gives row 0 and column colStart + 13.
            int offset0 = 0;

            for (j = 0; j < max; j++) {
                if (itemIds[j] != -1) {
                    continue;
                }

                int count = 0;

                for (k = colStart; k <= colEnd; k++) {
                    for (i = 0; i < 4; i++) {
                        if (mapData[i][k] == -1) {
                            continue;
                        }

                        count++;
                    }
                }

                card = mapData[offset0 % 32 / 8][colStart + 8 * (offset0 / 32) + offset0 % 32 % 8];

                // Step forward until a card not yet dealt is found
                do {
                    found = false;
                    for (i = 0; i < max; i++) {
                        if (!(itemIds[i] == card || card == -1)) {
                            continue;
                        }
                        offset0++;
                        offset0 %= 64;
                        card = mapData[offset0 % 32 / 8][colStart + 8 * (offset0 / 32) + offset0 % 32 % 8];
                        found = true;
                        break;
                    }
                } while (found);

                itemIds[j] = card;
            }

            if (emptySlots == 0) {
                cursor = randomRange(0, max - 1);
            }
        } else {

            // Random deal: fills the empty slots and, in the 58-slot layout, keeps the group-end
            // slots empty as above.
            for (j = 0; j < (max == 56 ? max + 2 : max); j++) {
                if (itemIds[j] != -1) {
                    continue;
                }

                if (max == 56) {
                    if (((j + 1) / 8) != 1) {
                        if (((j + 1) % 8) == 0) {
                            itemIds[j] = -1;
                            continue;
                        }
                    }
                }

                int count = 0;

                for (k = colStart; k < colEnd; k++) {
                    for (i = 0; i < 4; i++) {
                        if (mapData[i][k] == -1) {
                            continue;
                        }

                        count++;
                    }
                }

                if (gameMode > 5) {
                    count += 8;
                }

                // The random start p is turned into a position with width w = colEnd - colStart +
                // 1 as row p / w and column colStart + p % w. For example, w = 10 and p = 23 give
                // row 2, column colStart + 3.
                int offset0 = randomRange(0, count - 1);
                card = mapData[offset0 / (colEnd - colStart + 1)][colStart + offset0 % (colEnd - colStart + 1)];

                // Step forward until a card not yet dealt is found
                do {
                    found = false;
                    for (i = 0; i < (max == 56 ? max + 2 : max); i++) {
                        if (!(itemIds[i] == card || card == -1)) {
                            continue;
                        }
                        offset0++;
                        // Stepping wraps over the 4 × w cells of the band.
                        offset0 %= ((colEnd - colStart + 1) << 2);
                        card = mapData[offset0 / (colEnd - colStart + 1)][colStart + offset0 % (colEnd - colStart + 1)];
                        found = true;
                        break;
                    }
                } while (found);

                itemIds[j] = card;
            }

            if (emptySlots == 0) {
                // In modes above 5, a cursor drawn on a group-end slot outside the first row is
                // drawn again. For example, 23 (23 / 8 = 2, 23 % 8 = 7) is rejected, while 7 (7 /
                // 8 = 0) is accepted.
                if (gameMode > 5) {
                    int rand = randomRange(0, max + 1);
                    while (rand / 8 != 0 && rand % 8 == 8 - 1) {
                        rand = randomRange(0, max + 1);
                    }
                    cursor = rand;
                } else {
                    cursor = randomRange(0, max - 1);
                }
            }

            if (cursor == 8 * 7 || cursor == 8 * 7 + 1) {

                for (j = 0; j < 7; j++) {
                    cellMap2[2 * j] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);
                    cellMap2[2 * j + 1] = (short) (j == 0 ? randomRange(0, 8 - 1) : randomRange(0, 8 - 2) + j * 8);

                    if (cellMap2[2 * j] == cellMap2[2 * j + 1]) {
                        j--;
                    }
                }

                cellMap2[(6 + 1) * 2] = 8 * 7;
                cellMap2[(6 + 1) * 2 + 1] = 8 * 7 + 1;
                countdown = 15;

                for (i = 0; i < 4; i++) {
                    short sh = cellMap2[i * 2];
                    cellMap2[i * 2] = cellMap2[i * 2 + 8 + 1];
                    cellMap2[i * 2 + 8 + 1] = sh;
                }

                for (i = 0; i < stateBlocks.length; i++) {
                    for (j = 0; j < 8; j++) {
                        stateBlocks[i][j] = 0;
                    }
                }

                for (i = 0; i < moveList.length; i++) {
                    moveList[i] = -1;
                }

                for (i = 0; i < 16; i++) {
                    if (itemIds[cellMap2[i]] == -1) {
                        stateBlocks[i][0] = -1;
                    } else {
                        stateBlocks[i][0] = levelData[itemIds[cellMap2[i]]];
                    }
                }

            }
        }

        // initSlots is skipped when cursor sits on slot 56 or 57, because that case has already
        // built its qualifier records above.
        if (cursor != 8 * 7 && cursor != 8 * 7 + 1) {
            initSlots();
        }

        parseLongNames();


        emptySlots = slotCount;
    }

    /**
     * Zeroes the counter and name buffers, leaving the deal and tournament tables untouched.
     */
    public static void clearCounters() {
        for (int i = 0; i < extraA.length; i++) {
            extraA[i] = 0;
        }

        for (int i = 0; i < colCounts.length; i++) {
            colCounts[i] = 0;
        }

        for (int i = 0; i < averageLevels.length; i++) {
            averageLevels[i] = 0;
        }

        for (int i = 0; i < nameBytes.length; i++) {
            nameBytes[i] = 0;
        }

    }

	public static String displayText;
	public static int menuMode;
	public static int marginX = 13;
	/**
	 * Three lists of {value, tag} pairs; the tag's high byte is a team index and its low byte a
	 * category number.
	 */
	private static short[][][] menuEntries;

	/**
	 * Builds menuEntries. List 0 has two entries per team from stateBlocks byte 7, list 1 has one
	 * per team, and list 2 holds ten picks plus averages. Each list is then sorted in descending
	 * order of value.
	 */
	private static void buildMenu() {
		int teamCount;
		if (gameMode <= 3) {
			teamCount = slotCount;
		} else if (gameMode < 5) {
			teamCount = slotCount >> 1;
		} else if (gameMode == 5) {
			teamCount = sizeTable[sizeIndex];
		} else {
			teamCount = countdown > 14 ? 16 : slotCount;
		}

		// groupSize is nonzero only for modes 4 and 5; it offsets stateBlocks rows to the group
		// numbered comboStreak.
		int groupSize = gameMode > 3 && gameMode < 6 ? teamCount : 0;
		int selected = cursor;
		// In board type 4 after countdown 14, the cursor refers to a cellMap2 value, so it is
		// turned back into a slot position.
		if (countdown > 14 && boardType == 4) {
			for (int slot = 0; slot < 16; ++slot) {
				if (cellMap2[slot] == cursor) {
					selected = slot;
				}
			}
		}

		boolean ownGroup = true;
		// For grouped modes other than 5, the selection becomes a position inside the group. The
		// extra rows are added only when the cursor lies in the shown group.
		if (groupSize != 0 && gameMode != 5) {
			selected = cursor % groupSize;
			ownGroup = comboStreak == cursor / groupSize;
		}

		// With ownGroup, the lists grow by 19, 20 and 11 rows for the extraA, colCounts and
		// averageLevels entries. Example: 4 teams give 27, 24 and 21 rows.
		int[] sizes = new int[3];
		sizes[0] = (teamCount << 1) + (ownGroup ? 19 : 0);
		sizes[1] = teamCount + (ownGroup ? 20 : 0);
		sizes[2] = 10 + (ownGroup ? 11 : 0);
		menuEntries = new short[3][][];
		menuEntries[0] = new short[sizes[0]][2];
		menuEntries[1] = new short[sizes[1]][2];
		menuEntries[2] = new short[sizes[2]][2];
		// The extra statistics are cleared only at countdown 15 in modes above 5, so they survive
		// between rebuilds at other times.
		if (countdown == 15 && gameMode > 5) {
			for (byte index = 0; index < 21; ++index) {
				extraA[index] = 0;
				colCounts[index] = 0;
			}

			for (byte index = 0; index < 11; ++index) {
				averageLevels[index] = 0;
			}
		}

		for (int entry = 0; entry < sizes[0]; ++entry) {
			// From the selected team onward, entries read the next team ((entry+2)>>1). This
			// leaves the selected team out, and the last rows then hold extraA values tagged with
			// the selected team.
			if (entry >> 1 >= selected && ownGroup) {
				if (entry >> 1 >= selected && entry < (teamCount << 1) - 2) {
					if (entry % 2 == 0) {
						// Even entries use v/3 + v%3 with tag 10, and odd entries use v/3 with tag
						// 9. Example: v = 8 gives 4 and 2.
						menuEntries[0][entry][0] = (short) (stateBlocks[comboStreak * groupSize + (entry + 2 >> 1)][7] / 3 + stateBlocks[comboStreak * groupSize
								+ (entry + 2 >> 1)][7] % 3);
						menuEntries[0][entry][1] = 10;
					} else {
						menuEntries[0][entry][0] = (short) (stateBlocks[comboStreak * groupSize + (entry + 2 >> 1)][7] / 3);
						menuEntries[0][entry][1] = 9;
					}

					menuEntries[0][entry][1] |= ((entry + 2 >> 1) << 8);
				} else if (entry >= (teamCount << 1) - 2) {
					menuEntries[0][entry][1] = (short) (entry - ((teamCount << 1) - 2));
					menuEntries[0][entry][1] |= (selected << 8);
					menuEntries[0][entry][0] = extraA[entry - (teamCount << 1) + 2];
				}
			} else {
				if (entry % 2 == 0) {
					menuEntries[0][entry][0] = (short) (stateBlocks[comboStreak * groupSize + (entry >> 1)][7] / 3 + stateBlocks[comboStreak * groupSize + (entry >> 1)][7]
							% 3);
					menuEntries[0][entry][1] = 10;
				} else {
					menuEntries[0][entry][0] = (short) (stateBlocks[comboStreak * groupSize + (entry >> 1)][7] / 3);
					menuEntries[0][entry][1] = 9;
				}

				menuEntries[0][entry][1] |= ((entry >> 1) << 8);
			}
		}

		for (byte entry = 0; entry < sizes[1]; ++entry) {
			if (entry >= selected && ownGroup) {
				if (entry >= selected && entry < teamCount - 1) {
					// In modes above 5 before countdown 15, every eighth entry after the first
					// block (15, 23, …) is skipped and stays {0, 0}.
					if (countdown >= 15 || (entry + 1) / 8 == 0 || (entry + 1) % 8 != 7 || gameMode <= 5) {
						menuEntries[1][entry][1] = (short) findLevel(entry + 1);
						menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | ((entry + 1) << 8));
						// This reads list 0 while it is still unsorted. v/2 + v%2 rounds half
						// upward: 7 gives 4.
						menuEntries[1][entry][0] = (short) (menuEntries[0][entry + 1 << 1][0] / 2 + menuEntries[0][entry + 1 << 1][0] % 2);
					}
				} else if (entry >= teamCount - 1) {
					menuEntries[1][entry][1] = (short) (entry - (teamCount - 1));
					menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | (selected << 8));
					menuEntries[1][entry][0] = colCounts[entry - (teamCount - 1)];
				}
			} else if (countdown >= 15 || entry / 8 == 0 || entry % 8 != 7 || gameMode <= 5) {
				menuEntries[1][entry][1] = (short) findLevel(entry);
				menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | (entry << 8));
				menuEntries[1][entry][0] = (short) (menuEntries[0][entry << 1][0] / 2 + menuEntries[0][entry << 1][0] % 2);
			}
		}

		// Lists are sorted in index order, so list 2 copies its tags from lists 0 and 1 after they
		// have been sorted.
		for (int list = 0; list < 3; ++list) {
			if (list == 2) {
				int source = 0;
				// The ten list-2 values are refreshed only at countdown 16 in modes above 5;
				// otherwise the previous nameBytes are reused.
				if (countdown == 16 && gameMode > 5) {
					for (byte index = 0; index < 10; ++index) {
						nameBytes[index] = (byte) (randomRange(-1, 1) * 100);
					}
				}

				// Entries 0–4 take tags from list 0 and entries 5–9 from list 1; source restarts
				// at 5 so each half starts at its list's top.
				for (byte entry = 0; entry < sizes[2]; ++entry) {
					if (entry < 10) {
						menuEntries[2][entry][0] = (short) (nameBytes[entry] + 800);
						if (entry == 5) {
							source = 0;
						}

						// skip entries that belong to the selected team
						while (((menuEntries[entry < 5 ? 0 : 1][source][1] & 0xff00) >> 8) == selected) {
							++source;
						}

						menuEntries[2][entry][1] = menuEntries[entry < 5 ? 0 : 1][source][1];
						++source;
					} else {
						menuEntries[2][entry][1] = (short) (entry - 10);
						menuEntries[2][entry][1] = (short) (menuEntries[2][entry][1] | (selected << 8));
						menuEntries[2][entry][0] = averageLevels[entry - 10];
					}
				}
			}

			// Exchange sort that swaps whole pair references whenever a later value is larger,
			// leaving each list in descending order of value.
			for (int first = 0; first < sizes[list]; ++first) {
				for (int second = first + 1; second < sizes[list]; ++second) {
					if (menuEntries[list][first][0] < menuEntries[list][second][0]) {
						short[] swap = menuEntries[list][first];
						menuEntries[list][first] = menuEntries[list][second];
						menuEntries[list][second] = swap;
					}
				}
			}
		}

	}

	/**
	 * Draws a four-row page of list pendingCount-1 starting at bonusCounter, with team icon, rank,
	 * entry description and value. The team count is derived the same way as in buildMenu.
	 */
	private static void drawMenuHeader() {
		int teamCount;
		if (gameMode <= 3) {
			teamCount = slotCount;
		} else if (gameMode < 5) {
			teamCount = slotCount >> 1;
		} else if (gameMode == 5) {
			teamCount = sizeTable[sizeIndex];
		} else {
			teamCount = countdown > 14 ? 16 : slotCount;
		}

		int groupSize = gameMode > 3 && gameMode < 6 ? teamCount : 0;
		drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
		drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
		drawLabeledIcon(17, 64, strings[245 + pendingCount - 1], 1, 1, 2, false);
		if (gameMode > 3 && gameMode < 4) {
			Launcher.canvas.repaint();
			drawHoverItem(120, 191, 72, 1);
		}

		byte arrowFrame;
		// The arrow sprite frame depends on the scroll position: 6 at the top, 0 for rows 1–5, and
		// 5 beyond.
		if (bonusCounter > 0 && bonusCounter < 6) {
			arrowFrame = 0;
		} else {
			arrowFrame = (byte) (bonusCounter <= 0 ? 6 : 5);
		}

		drawHoverItem(120, 150, 62, arrowFrame);
		String[] headers = new String[] { strings[242], strings[244], strings[248 + pendingCount - 1] };
		bottomY2 = 297;

		for (int column = 0; column < 3; ++column) {
			drawText(screenGraphics, headers[column], 69 + column * 61, 103, 1, 2, 6);
		}

		for (int row = 0; row < 4; ++row) {
			// The high byte of the tag is the team index relative to the current group.
			int team = (menuEntries[pendingCount - 1][row + bonusCounter][1] & 0xff00) >> 8;

			// The cursor's own row has its icon hidden on half of each 10-frame cycle, which makes
			// it blink.
			if ((countdown > 14 && gameMode > 5 ? (int) cellMap2[comboStreak * groupSize + team] : comboStreak * groupSize + team) != cursor
					|| animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, countdown > 14 && gameMode > 5 ? (int) itemIds[cellMap2[comboStreak * groupSize + team]]
						: (int) itemIds[comboStreak * groupSize + team], 27, 93 + row * 21 + 29);
			}

			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(51, 93 + row * 21 + 29 + 1, 179, 12);
			drawText(screenGraphics, "" + (row + 1 + bonusCounter), 69, 96 + row * 21 + 29, 2, 2, 4);
			short itemId = countdown > 14 && gameMode > 5 ? itemIds[cellMap2[comboStreak * groupSize + team]] : itemIds[comboStreak * groupSize + team];
			int entryIndex = menuEntries[pendingCount - 1][row + bonusCounter][1] & 0xff;
			drawText(screenGraphics, "" + readName(itemId, entryIndex), 130, 96 + row * 21 + 29, 2, 2, 4);
			String value = String.valueOf(menuEntries[pendingCount - 1][row + bonusCounter][0]);
			// List 3 values are hundredths: 845 shows as "8.45" and 805 as "8.05", because a
			// single-digit remainder gets a leading zero.
			if (pendingCount == 3) {
				int cents = menuEntries[pendingCount - 1][row + bonusCounter][0] % 100;
				value = String.valueOf(
						menuEntries[pendingCount - 1][row + bonusCounter][0] / 100 + "." + (cents / 10 == 0 ? "0" : "") + cents);
			}

			drawText(screenGraphics, value, 191, 96 + row * 21 + 29, 2, 2, 4);
		}

	}

	/**
	 * Draws the current group's table sorted by points and then score, or a two-row placeholder.
	 * rowCount stays 0 for board types other than 1, 2 and 4.
	 */
	private static void drawRanking() {
		int rowCount = 0;
		switch (boardType) {
			case 1:
				rowCount = 4;
				break;
			case 2:
				if (gameMode == 5) {
					rowCount = sizeTable[sizeIndex];
				} else {
					rowCount = slotCount >> 1;
				}
				break;

			case 4:
				rowCount = countdown > 14 ? 4 : 8;
				break;
		}

		// The placeholder branch is used only for group 7 of board type 4 while countdown ≤ 14.
		if (comboStreak != 7 || countdown > 14 || boardType != 4) {
			byte[] order = new byte[rowCount];

			for (int index = 0; index < rowCount; ++index) {
				order[index] = (byte) index;
			}

			byte[] points = new byte[rowCount];
			short[] scores = new short[rowCount];

			for (int index = 0; index < rowCount; ++index) {
				points[index] = stateBlocks[comboStreak * rowCount + index][1];
				scores[index] = readShort(stateBlocks[comboStreak * rowCount + index], 5);
			}

			// sort by points, then by score, keeping order in step
			for (int first = 0; first < rowCount; ++first) {
				for (int second = first + 1; second < rowCount; ++second) {
					if ((points[first] < points[second]) || (points[first] == points[second] && scores[first] < scores[second])) {
						byte swap = points[first];
						points[first] = points[second];
						points[second] = swap;
						swap = order[first];
						order[first] = order[second];
						order[second] = swap;
						short scoreSwap = scores[first];
						scores[first] = scores[second];
						scores[second] = scoreSwap;
					}
				}
			}

			screenGraphics.setClip(0, 0, 240, 320);
			drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
			drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);

			if (countdown > 0 && (countdown != 15 || boardType != 4)) {
				bottomY2 = 297;
			}

			int frameCount = menuActor.sprite.getGroup(16);
			menuActor.sprite.drawAt(screenGraphics, 16, animFrame2 % frameCount, 17, 193, 0, 0);
			menuActor.sprite.drawAt(screenGraphics, 14, 0, 58, 195, 0, 0);
			drawText(
					screenGraphics,
					strings[gameMode > 3 && gameMode < 6 ? 29 : 209] + " " + (char) (65 + comboStreak),
					120,
					197,
					1,
					2,
					4);
			if (rowCount != 4 || sizeTable[sizeIndex] != 4 && gameMode == 5) {
				drawHoverItem(120, 121, 60, 0);
			}

			if (gameMode != 5) {
				drawMenuItem(120, 197, 72, 1, 0);
			}

			screenGraphics.setColor(0);
			for (int column = 0; column < 6; ++column) {
				drawText(screenGraphics, strings[203 + column], 69 + column * 27, 74, 1, 2, 5);
			}

			// On the first animation frame of board type 2, the window scrolls to the cursor's
			// rank and is clamped so four rows fit. Example: 20 rows with the cursor ranked 18
			// gives start 16.
			if (boardType == 2 && animFrame == 1) {
				for (int index = 0; index < rowCount; ++index) {
					if (cursor == order[index] && gameMode != 5) {
						bonusCounter = index;
						break;
					}
				}

				if (bonusCounter > rowCount - 4) {
					bonusCounter = rowCount - 4;
				}
			}

			// This search adds bonusCounter to the index, so it depends on the window start left
			// from earlier frames. Groups other than 0 clamp one row earlier.
			if (boardType == 4 && animFrame == 1 && countdown < 15) {
				for (int index = 0; index < rowCount; ++index) {
					if (comboStreak * rowCount + order[index + bonusCounter] == cursor) {
						bonusCounter = index;
						break;
					}
				}

				if (bonusCounter > rowCount - 4 && comboStreak == 0 && rowCount != 4) {
					bonusCounter = rowCount - 4;
				} else if (bonusCounter > rowCount - 5 && comboStreak != 0 && rowCount != 4) {
					bonusCounter = rowCount - 5;
				}
			}

			// In level 126, a yellow band with a black border marks whichever of the top two ranks
			// are still visible.
			if (levelId == 126 && (bonusCounter == 0 || bonusCounter == 1)) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(10, 92, 220, 21 * (2 - bonusCounter) + 1);
				screenGraphics.setColor(16776960);
				screenGraphics.fillRect(11, 93, 218, 21 * (2 - bonusCounter) - 1);
			}

			for (int row = 0; row < 4; ++row) {
				int rowY = 96 + row * 21 + 3;
				// With countdown > 14 in modes 6 and up, icons come through cellMap2; otherwise
				// the cursor's row blinks directly.
				if (countdown > 14 && gameMode >= 6
						|| comboStreak * rowCount + order[row + bonusCounter] == cursor && animFrame % 10 >= 5) {
					if (countdown > 14 && gameMode >= 6
							&& (cellMap2[comboStreak * rowCount + order[row + bonusCounter]] != cursor ||
									animFrame % 10 < 5)) {
						drawFramedIcon(screenGraphics, itemIds[cellMap2[comboStreak * rowCount + order[row + bonusCounter]]], 27,
								rowY - 4);
					}
				} else {
					drawFramedIcon(screenGraphics, itemIds[comboStreak * rowCount + order[row + bonusCounter]], 27, rowY - 4);
				}

				// The clip is limited to the top 240 pixels while the rows are drawn.
				screenGraphics.setClip(0, 0, 240, 240);
				screenGraphics.setColor(16777215);
				if (levelId == 126 && row < 2) {
					screenGraphics.fillRect(51, rowY - 3, 178, 14);
				} else {
					screenGraphics.fillRect(51, rowY - 3, 179, 14);
				}

				drawText(screenGraphics, "" + (row + 1 + bonusCounter), 69, rowY - 1, 2, 2, 4);

				for (int column = 1; column < 5; ++column) {
					drawText(
							screenGraphics,
							"" + stateBlocks[comboStreak * rowCount + order[row + bonusCounter]][column],
							69 + column * 27,
							rowY - 1,
							2,
							2,
							4);
				}

				short score = readShort(stateBlocks[comboStreak * rowCount + order[row + bonusCounter]], 5);
				drawText(screenGraphics, "" + score, 204, rowY - 1, 2, 2, 4);
			}

		} else {
			drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
			drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);
			int frameCount = menuActor.sprite.getGroup(16);
			menuActor.sprite.drawAt(screenGraphics, 16, animFrame2 % frameCount, 17, 193, 0, 0);
			menuActor.sprite.drawAt(screenGraphics, 14, 0, 58, 195, 0, 0);
			drawMenuItem(120, 197, 72, 1, 0);
			drawText(screenGraphics, strings[431], 120, 196, 1, 2, 4);

			for (int row = 0; row < 2; ++row) {
				drawFramedIcon(screenGraphics, itemIds[56 + row], 27, 96 + row * 21);
				drawText(screenGraphics, strings[431], 123, 96 + row * 21 + 3, 2, 2, 4);
			}
		}

	}

	/**
	 * Draws the bracket. bufferIndex parity chooses 8 entries per side spaced 25 apart, or 4 per
	 * side spaced 50 apart. Connecting lines are drawn round by round, followed by a stage badge.
	 */
	private static void drawBracket() {
		int half = bufferIndex % 2;
		// Centres the column of names. Parity 0 gives 160 - 8 - 87 - 7 = 58, and parity 1 gives
		// 160 - 20 - 8 - 75 - 7 = 50.
		int startY = 160 - 20 * half - 8 - (8 / (1 + half) - 1) * (25 + half * 25) / 2 - 7;

		for (int i = 0; i < 8 / (1 + half); i++) {
			int y = startY + (half == 1 ? 20 : 7) + i * (25 + half * 25);

			int leftX = 25 + half * 10;
			screenGraphics.setClip(0, 0, 240, 320);
			drawText(screenGraphics, labels2[itemIds[moveList[half * 16 + i]]], leftX - 18, y + 3, 2, 1, 4);
			if (moveList[half * 16 + i] != blankSlots[0] || animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, itemIds[moveList[half * 16 + i]], leftX + 10, y);
			}

			int rightX = 211 - half * 10;
			screenGraphics.setClip(0, 0, 240, 320);
			// Right-side entries follow the left ones in moveList: offset 8 for the wide layout, 4
			// for the narrow one.
			drawText(screenGraphics, labels2[itemIds[moveList[half * 16 + i + 8 / (1 + half)]]], rightX - 1, y + 3, 2, 1, 4);
			if (moveList[half * 16 + i + 8 / (1 + half)] != blankSlots[0] || animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, itemIds[moveList[half * 16 + i + 8 / (1 + half)]], rightX - 30, y);
			}
		}

		screenGraphics.setClip(0, 0, 240, 320);
		// Rounds go from 4 (2 << 3 = 16 stubs) down to 1 (2 stubs). Round 4 is skipped in the
		// narrow layout.
		for (int round = 4; round > 0; --round) {
			if (bufferIndex != 1 || round != 4) {
				for (int j = 0; j < 2 << (round - 1); ++j) {
					int lineDir = j % 4 <= 1 ? 1 : -1;
					int side = j % 2;
					int sideSign = side * 2 - 1;
					// A round is lit once progress passes 6 - round. In modes above 5 progress is
					// countdown - 15, so countdown 20 lights rounds 2–4 but not round 1.
					if ((gameMode > 5 ? countdown - 15 : countdown) > 6 - round) {
						if (round == 1) {
							if (moveList[28 + side] == blankSlots[0]) {
								screenGraphics.setColor(0xFF3000);
							} else {
								screenGraphics.setColor(0xFFFF00);
							}
						} else if (moveList[(4 - round) * (10 - 2 * (4 - round)) * 2 + side * shiftTable[round - 1] + j / 2] == blankSlots[0]) {
							screenGraphics.setColor(0xFF3000);
						} else {
							screenGraphics.setColor(0xFFFF00);
						}
					} else {
						screenGraphics.setColor(0x336666);
					}

					int fromOffset = 10 * (shiftTable[4 - round] - 1) + j / 2 * shiftTable[4 + (4 - round)];
					int toOffset = 10 * (shiftTable[4 - (round - 1)] - 1) + j / 2 / 2 * shiftTable[4 + (4 - (round - 1))];
					// Scales the offsets by 25/18 with integer steps: offset 18 gives 25.
					int fromY = fromOffset * 25 * 10 / 18 / 10;
					int toY = toOffset * 25 * 10 / 18 / 10;

					// Each stub is drawn twice one pixel apart for a two-pixel line, toward j's
					// pair partner.
					for (int k = 0; k < 2; k++) {
						screenGraphics.drawLine(25 + 186 * side - 35 * sideSign - 10 * (4 - round) * sideSign + 1 * sideSign,
								startY + 16 + 0 + fromY + k * lineDir, 25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign,
								startY + 16 + 0 + fromY + k * lineDir);
					}
					// The vertical joint is lit only when the winner slot of the next round equals
					// this slot and that round has been reached.
					if (round != 1) {
						if (moveList[16 + (4 - round) * (10 - 2 * (4 - round)) + side * shiftTable[round - 2] + j / 2 / 2]
								== moveList[(4 - round) * (10 - 2 * (4 - round)) * 2 + side * shiftTable[round - 1] + j / 2]
								&& (gameMode > 5 ? countdown - 15 : countdown) > 6 - round + 1) {
							if (moveList[16 + (4 - round) * (10 - 2 * (4 - round)) + side * shiftTable[round - 2] + j / 2 / 2] == blankSlots[0]) {
								screenGraphics.setColor(0xFF3000);
							} else {
								screenGraphics.setColor(0xFFFF00);
							}
						} else {
							screenGraphics.setColor(0x336666);
						}

						for (int k = 0; k < 2; k++) {
							screenGraphics.drawLine(
									25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign + k * sideSign,
									startY + 16 + 0 + fromY,
									25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign + k * sideSign,
									startY + 16 + 0 + toY);
						}
					}
				}
			}
		}

		int barY = startY + 16 + 0 + 10 * (shiftTable[3] - 1) * 25 * 10 / 18 / 10 - 11;

		// Chooses a 20-pixel-wide frame from the backgroundImage2 strip by gameMode; the table
		// covers modes 0–7 only.
		int stageFrameIndex = (new int[] { 4, 4, 1, 2, 3, 2, 1, 1 })[gameMode];
		screenGraphics.setClip(110, barY, 20, 22);
		screenGraphics.drawImage(backgroundImage2, 110 - stageFrameIndex * 20, barY, 0);

		screenGraphics.setClip(0, 0, 240, 320);
		bottomY2 = 297;
	}

	// Saves the nine lock flags of bitMask, or loads them, creating the record when it is missing.
	private static void accessLockRecord(boolean save) {
		try {
			byte[] flags = new byte[9];
			// The store is opened with create set to true, so a first run still gets an empty
			// store to add to.
			lockStore = RecordStore.openRecordStore("lockinfo", true);
			if (save) {
				for (int bit = 0; bit < 9; ++bit) {
					if ((bitMask & 1 << bit) != 0) {
						flags[bit] = 1;
					} else {
						flags[bit] = 0;
					}
				}
				// setRecord needs record 1 to exist already; if it does not, the exception is
				// swallowed and nothing is saved.
				lockStore.setRecord(1, flags, 0, flags.length);
			} else if (lockStore.getNumRecords() > 0) {
				lockStore.getRecord(1, flags, 0);
				// Only flags stored as exactly 1 set a bit; any other byte leaves that bit
				// cleared.
				bitMask = 0;
				for (int bit = 0; bit < 9; ++bit) {
					if (flags[bit] == 1) {
						bitMask |= 1 << bit;
					}
				}
			} else {
				// With no record yet, the current mask (all nine bits by default) is written as
				// the first record.
				for (int bit = 0; bit < 9; ++bit) {
					if ((bitMask & 1 << bit) != 0) {
						flags[bit] = 1;
					} else {
						flags[bit] = 0;
					}
				}
				lockStore.addRecord(flags, 0, flags.length);
			}
			lockStore.closeRecordStore();
		} catch (Exception ignored) {
		}

	}

    /**
     * Returns false only for modes 0 and 2.
     */
    private static boolean isPlayable(int mode) {
        if (mode != 0 && mode != 2) {
            return true;
        }
        return false;
    }

    /**
     * With count 32 the layout fills exactly 490 bytes: 3 + 256 + 64 + 2 + 64 + 5 + 10 + 32 + 32 +
     * 22. With count 58 it fills 750 bytes, plus the 16 cellMap2 bytes when gameMode is above 5,
     * giving 766. These totals match the buffer sizes that persistToStore allocates.
     */
    private static void packSaveData() {
        int count = gameMode >= 5 ? 58 : 32;
        saveBuffer[0] = (byte) countdown;
        saveBuffer[1] = (byte) cursor;
        saveBuffer[2] = (byte) slotCount;
        for (int i = 0; i < count; i++) {
            System.arraycopy(stateBlocks[i], 0, saveBuffer, 3 + i * 8, 8);
        }
        int pos = 3 + count * 8;
        for (int i = 0; i < 32; i++) {
            // Shorts are written low byte first, so 0x0123 is stored as 0x23 followed by 0x01.
            saveBuffer[pos + i * 2] = (byte) (moveList[i] & 0xff);
            saveBuffer[pos + i * 2 + 1] = (byte) ((moveList[i] & 0xff00) >> 8);
        }
        pos += 64;
        // These single-byte fields keep only their low 8 bits.
        saveBuffer[pos++] = (byte) difficulty3;
        saveBuffer[pos++] = (byte) aiDelay;
        for (int i = 0; i < count; i++) {
            saveBuffer[pos + i * 2] = (byte) (itemIds[i] & 0xff);
            saveBuffer[pos + i * 2 + 1] = (byte) ((itemIds[i] & 0xff00) >> 8);
        }
        int idx = pos + (count << 1);
        saveBuffer[idx++] = (byte) (flagA ? 1 : 0);
        saveBuffer[idx++] = lastResult;
        saveBuffer[idx++] = (byte) (flagB ? 1 : 0);
        saveBuffer[idx++] = (byte) savedScoreA;
        saveBuffer[idx++] = (byte) savedScoreB;
        for (int i = 0; i < 10; i++) {
            saveBuffer[idx + i] = nameBytes[i];
        }
        idx += 10;
        // Only the first 16 of the 21 entries in extraA and colCounts are saved.
        for (int i = 0; i < 16; i++) {
            saveBuffer[idx + 2 * i] = (byte) (extraA[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((extraA[i] & 0xff00) >> 8);
        }
        idx += 32;
        for (int i = 0; i < 16; i++) {
            saveBuffer[idx + 2 * i] = (byte) (colCounts[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((colCounts[i] & 0xff00) >> 8);
        }
        idx += 32;
        for (int i = 0; i < 11; i++) {
            saveBuffer[idx + 2 * i] = (byte) (averageLevels[i] & 0xff);
            saveBuffer[idx + 2 * i + 1] = (byte) ((averageLevels[i] & 0xff00) >> 8);
        }
        idx += 22;
        // Mode 5 uses the 766-byte buffer without writing these 16 bytes, so they stay zero.
        if (gameMode > 5) {
            for (int i = 0; i < 16; i++) {
                saveBuffer[idx + i] = (byte) cellMap2[i];
            }
        }
    }

    /**
     * Must run with the same gameMode that was in force when the record was packed, because count
     * and the field offsets depend on it. Single bytes are read back signed, so a stored 200
     * returns as -56.
     */
    private static void unpackSaveData() {
        countdown = saveBuffer[0];
        // The saved cursor also becomes the current slot that the locate and sort methods look
        // for.
        blankSlots[0] = cursor = saveBuffer[1];
        slotCount = saveBuffer[2];
        int count = gameMode >= 5 ? 58 : 32;
        for (int i = 0; i < count; i++) {
            System.arraycopy(saveBuffer, 3 + i * 8, stateBlocks[i], 0, 8);
        }
        int pos = 3 + count * 8;
        for (int i = 0; i < 32; i++) {
            moveList[i] = (short) (saveBuffer[pos + i * 2] & 0xff);
            // The mask removes the sign extension of the shifted byte; for example, bytes 0x23 and
            // 0x01 rebuild 0x0123.
            moveList[i] |= (short) (saveBuffer[pos + i * 2 + 1] << 8 & 0xff00);
        }
        pos += 64;
        difficulty3 = saveBuffer[pos++];
        // timeTable must already be set and difficulty3 must be a valid index into it; an entry of
        // 5 gives 300000 ms.
        autoSaveInterval = timeTable[difficulty3] * 60 * 1000;
        aiDelay = saveBuffer[pos++];
        for (int i = 0; i < count; i++) {
            itemIds[i] = (short) (saveBuffer[pos + i * 2] & 0xff);
            itemIds[i] |= (short) (saveBuffer[pos + i * 2 + 1] << 8 & 0xff00);
        }
        int idx = pos + (count << 1);
        flagA = saveBuffer[idx++] == 1;
        lastResult = saveBuffer[idx++];
        flagB = saveBuffer[idx++] == 1;
        savedScoreA = saveBuffer[idx++];
        savedScoreB = saveBuffer[idx++];
        for (int i = 0; i < 10; i++) {
            nameBytes[i] = saveBuffer[idx + i];
        }
        idx += 10;
        for (int i = 0; i < 16; i++) {
            extraA[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            extraA[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 32;
        for (int i = 0; i < 16; i++) {
            colCounts[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            colCounts[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 32;
        for (int i = 0; i < 11; i++) {
            averageLevels[i] = (short) (saveBuffer[idx + 2 * i] & 0xff);
            averageLevels[i] |= (short) (saveBuffer[idx + 2 * i + 1] << 8 & 0xff00);
        }
        idx += 22;
        if (gameMode > 5) {
            for (int i = 0; i < 16; i++) {
                cellMap2[i] = (short) saveBuffer[idx + i];
            }
        }
        // board is not part of the record, so for modes above 3 it is rebuilt from the restored
        // slotCount and sizeIndex.
        if (gameMode > 3) {
            allocateBoard();
            if (gameMode == 5) {
                fillSquareBoard();
            } else {
                fillBoardPattern();
            }
        }
        // Every load resets these to 5, 5 and 2.
        boardColumns = 5;
        boardRows = 5;
        mapIndex = 2;
    }

    /**
     * Opens the store called name, creating it if needed. A write packs the state and then
     * replaces record 1, or adds it as the first record when the store is empty. A read restores
     * state and sets exitFlag only when a record exists. Any exception is printed and otherwise
     * ignored, so the caller gets no result to check.
     */
    private static void persistToStore(boolean write, String name) {
        try {
            if (gameMode <= 3) {
                saveBuffer = new byte[490];
            } else if (gameMode < 5) {
                saveBuffer = new byte[490];
            } else {
                saveBuffer = new byte[766];
            }
            lockStore = RecordStore.openRecordStore(name, true);
            if (write) {
                if (lockStore.getNumRecords() > 0) {
                    packSaveData();
                    lockStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    packSaveData();
                    lockStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (lockStore.getNumRecords() > 0) {
                lockStore.getRecord(1, saveBuffer, 0);
                unpackSaveData();
                exitFlag = true;
            }
            lockStore.closeRecordStore();
            // The buffer exists only for the length of one call.
            saveBuffer = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must run before the fill and sort methods, which write into board and order. For example,
     * slotCount 16 outside mode 5 gives an 8 x 8 board, and modes 6 and above always get 8 x 8.
     */
    private static void allocateBoard() {
        if (gameMode == 5) {
            board = new byte[sizeTable[sizeIndex]][sizeTable[sizeIndex]];
        } else {
            board = new byte[gameMode >= 6 ? 8 : slotCount >> 1][gameMode >= 6 ? 8 : slotCount >> 1];
        }
        order = new byte[slotCount];
    }

    /**
     * Resets only the first slotCount rows of stateBlocks, together with the round counter.
     */
    private static void clearCellStats() {
        countdown = 0;
        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < 8; j++) {
                stateBlocks[i][j] = 0;
            }
        }
    }

    /**
     * A value of -1 in itemIds marks a slot that has no item.
     */
    private static void clearLevelData() {
        for (int i = 0; i < slotCount; i++) {
            itemIds[i] = -1;
        }
    }

    // Fills board[i][j] with the round in which slots i and j are paired; the mirrored half holds the return rounds.
    private static void fillBoardPattern() {
        // The side length comes from boardType here, but allocateBoard sizes board from gameMode
        // and slotCount, so board must be at least this large.
        int size = boardType == 4 ? 8 : slotCount >> 1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                board[i][j] = 0;
            }
        }
        // Row 0 seeds pairing (0, r) in round r; when boardType is 4, the return pairing gets
        // round r + size - 1.
        for (byte row = 1; row < size; row = (byte) (row + 1)) {
            board[0][row] = row;
            if (boardType == 4) {
                board[row][0] = (byte) (row + size - 1);
            }
        }
        // Each cell starts one round after the cell above it, wraps by subtracting size - 1, and
        // moves up while slot row already plays that round against a lower slot. For example, with
        // size 4 this gives (0,1)=1, (0,2)=2, (0,3)=3, (1,2)=3, (1,3)=2, (2,3)=1, so each round
        // pairs all four slots.
        for (byte row = 1; row < size - 1; row = (byte) (row + 1)) {
            for (int col = row + 1; col < size; col++) {
                byte value = (byte) (board[row - 1][col] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (value > size - 1) {
                        value = (byte) (value - (size - 1));
                    }
                    int conflict = 0;
                    for (int k = 0; k < row; k++) {
                        if (board[k][row] == value) {
                            conflict = 1;
                            value = (byte) (value + 1);
                            break;
                        }
                    }
                    if (conflict == 0) {
                        placed = 1;
                    }
                }
                board[row][col] = value;
                if (boardType == 4) {
                    // With size 4, round 2 becomes return round 5.
                    board[col][row] = (byte) (value + size - 1);
                }
            }
        }
    }

    /**
     * Uses the same round assignment as fillBoardPattern, sized by sizeTable[sizeIndex] and always
     * mirrored. For example, size 20 gives rounds 1 to 19 above the diagonal and rounds 20 to 38
     * below it.
     */
    private static void fillSquareBoard() {
        int size = sizeTable[sizeIndex];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                board[i][j] = 0;
            }
        }
        for (byte row = 1; row < size; row = (byte) (row + 1)) {
            board[0][row] = row;
            board[row][0] = (byte) (row + size - 1);
        }
        for (byte row = 1; row < size - 1; row = (byte) (row + 1)) {
            for (int col = row + 1; col < size; col++) {
                byte value = (byte) (board[row - 1][col] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (value > size - 1) {
                        value = (byte) (value - (size - 1));
                    }
                    int conflict = 0;
                    for (int k = 0; k < row; k++) {
                        if (board[k][row] == value) {
                            conflict = 1;
                            value = (byte) (value + 1);
                            break;
                        }
                    }
                    if (conflict == 0) {
                        placed = 1;
                    }
                }
                board[row][col] = value;
                board[col][row] = (byte) (value + size - 1);
            }
        }
    }

    /**
     * Finds every cell set to the next round, countdown + 1. A cell that contains the current slot
     * puts the other slot into blankSlots[1], and flipView is true when the current slot is the
     * row. That opponent's item id is then passed to loadUnit.
     */
    private static void locateCursor() {
        for (int i = 0; i < slotCount * 2; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        for (int side = 0; side < 2; side++) {
            for (int row = 0; row < slotCount >> 1; row++) {
                for (int col = 0; col < slotCount >> 1; col++) {
                    if (board[row][col] == countdown + 1) {
                        // On side 1 the same board cells are recorded again with 16 added to both
                        // indices.
                        candidates[4 * found] = (short) (side == 0 ? row : row + 16);
                        candidates[4 * found + 1] = (short) (side == 0 ? col : col + 16);
                        if (candidates[found * 4] == blankSlots[0]) {
                            blankSlots[1] = candidates[found * 4 + 1];
                            flipView = true;
                        } else if (candidates[found * 4 + 1] == blankSlots[0]) {
                            blankSlots[1] = candidates[found * 4];
                            flipView = false;
                        }
                        found++;
                    }
                }
            }
        }
        loadUnit(1, itemIds[blankSlots[1]], 0);
    }

    /**
     * Scans the whole square board. blankSlots[1] starts at -1, so loadUnit is called only when a
     * pairing for the current slot is found in the next round.
     */
    private static void locateCursorSquare() {
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = -1;
        }
        int found = 0;
        blankSlots[1] = -1;
        for (int row = 0; row < sizeTable[sizeIndex]; row++) {
            for (int col = 0; col < sizeTable[sizeIndex]; col++) {
                if (board[row][col] == countdown + 1) {
                    candidates[4 * found] = (short) row;
                    candidates[4 * found + 1] = (short) col;
                    if (candidates[found * 4] == blankSlots[0]) {
                        blankSlots[1] = candidates[found * 4 + 1];
                        flipView = true;
                    } else if (candidates[found * 4 + 1] == blankSlots[0]) {
                        blankSlots[1] = candidates[found * 4];
                        flipView = false;
                    }
                    found++;
                }
            }
        }
        if (blankSlots[1] > -1) {
            loadUnit(1, itemIds[blankSlots[1]], 0);
        }
    }

    /**
     * Scores every pairing in the current round, countdown. The tally index 5 - score goes to the
     * row slot and 1 + score to the column slot, so scores 3 and 1 mirror each other. Score 3
     * gives the row 3 points, score 2 gives each side 1 point, and any other score gives the
     * column 3 points. For example, score 1 adds 1 to row[4], 1 to col[2] and 3 points to col[1].
     */
    private static void countCellStats() {
        candidateCount = 0;
        int half = slotCount >> 1;
        for (int side = 0; side < 2; side++) {
            // Side 1 covers slots 16 and up, using the same half x half block of board.
            int base = side == 0 ? 0 : 16;
            for (int row = 0; row < half; row++) {
                for (int col = 0; col < half; col++) {
                    if (board[row][col] == countdown) {
                        byte score = scoreMove(row + base, col + base);
                        stateBlocks[row + base][5 - score]++;
                        stateBlocks[col + base][1 + score]++;
                        if (score == 3) {
                            stateBlocks[row + base][1] += 3;
                        } else if (score == 2) {
                            stateBlocks[row + base][1]++;
                            stateBlocks[col + base][1]++;
                        } else {
                            stateBlocks[col + base][1] += 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same scoring as countCellStats, over the full square with no offset. Cells below
     * the diagonal hold return rounds, so they match only once countdown passes size - 1.
     */
    private static void countCellStatsSquare() {
        candidateCount = 0;
        int size = sizeTable[sizeIndex];
        int offset = 0;
        for (int row = 0; row < sizeTable[sizeIndex]; row++) {
            for (int col = 0; col < sizeTable[sizeIndex]; col++) {
                if (board[row][col] == countdown) {
                    byte score = scoreMove(row + offset, col + offset);
                    stateBlocks[row + offset][5 - score]++;
                    stateBlocks[col + offset][1 + score]++;
                    if (score == 3) {
                        stateBlocks[row + offset][1] += 3;
                    } else if (score == 2) {
                        stateBlocks[row + offset][1]++;
                        stateBlocks[col + offset][1]++;
                    } else {
                        stateBlocks[col + offset][1] += 3;
                    }
                }
            }
        }
    }

    /**
     * Sorts by points in descending order and breaks ties by the short at offset 5. Each side is
     * sorted only within its own range, so with slotCount 32 the ranges are 0 to 15 and 16 to 31.
     * Afterwards orderIndex is the position of the current slot in order.
     */
    private static void sortCellOrder() {
        int half = slotCount >> 1;
        byte[] weights = new byte[slotCount];
        short[] scores = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            order[i] = (byte) i;
            weights[i] = stateBlocks[i][1];
            scores[i] = readShort(stateBlocks[i], 5);
        }
        for (int side = 0; side < 2; side++) {
            for (int i = side == 0 ? 0 : 16; i < half + (side == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half + (side == 0 ? 0 : 16); j++) {
                    // Weights and scores are swapped together with order so that they stay aligned
                    // by position. For example, weights [3, 6] become order [1, 0], which moves
                    // slot 0 to position 1.
                    if (weights[i] < weights[j] || weights[i] == weights[j] && scores[i] < scores[j]) {
                        byte tmpWeight = weights[i];
                        weights[i] = weights[j];
                        weights[j] = tmpWeight;
                        byte tmpOrder = order[i];
                        order[i] = order[j];
                        order[j] = tmpOrder;
                        short tmpScore = scores[i];
                        scores[i] = scores[j];
                        scores[j] = tmpScore;
                    }
                }
            }
        }
        for (int i = 0; i < slotCount; i++) {
            if (order[i] == blankSlots[0]) {
                orderIndex = i;
            }
        }
    }

    /**
     * Sorts only positions 0 to size - 1, so slotCount must be at least sizeTable[sizeIndex].
     */
    private static void sortCellOrderSquare() {
        int size = sizeTable[sizeIndex];
        byte[] weights = new byte[slotCount];
        short[] scores = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            order[i] = (byte) i;
            weights[i] = stateBlocks[i][1];
            scores[i] = readShort(stateBlocks[i], 5);
        }
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if (weights[i] < weights[j] || weights[i] == weights[j] && scores[i] < scores[j]) {
                    byte tmpWeight = weights[i];
                    weights[i] = weights[j];
                    weights[j] = tmpWeight;
                    byte tmpOrder = order[i];
                    order[i] = order[j];
                    order[j] = tmpOrder;
                    short tmpScore = scores[i];
                    scores[i] = scores[j];
                    scores[j] = tmpScore;
                }
            }
        }
        for (int i = 0; i < slotCount; i++) {
            if (order[i] == blankSlots[0]) {
                orderIndex = i;
            }
        }
    }

    /**
     * When menuState2 is 120, the first 656 bytes keep whatever was last loaded or packed. When
     * paused2 is set, only the three flags are written and the later settings bytes are left
     * unchanged.
     */
    private static void packGameState() {
        int choiceLength = 30;
        if (menuState2 != 120) {
            for (int i = 0; i < 624; i++) {
                saveData[i] = boardBackup[i];
            }
            saveData[624] = (byte) savedIndex;
            System.arraycopy(choiceData, 0, saveData, 625, choiceLength);
            saveData[625 + choiceLength] = (byte) extraState;
        }
        int k = 0;
        // The pre-increment puts the first flag at 656, just after extraState at 655.
        saveData[625 + choiceLength + ++k] = (byte) (musicOn2 ? 1 : 0);
        saveData[625 + choiceLength + ++k] = (byte) (optionOne ? 1 : 0);
        saveData[625 + choiceLength + ++k] = (byte) (enableCheat ? 1 : 0);
        if (paused2) {
            return;
        }
        saveData[625 + choiceLength + ++k] = (byte) aiDelay;
        saveData[625 + choiceLength + ++k] = (byte) difficulty3;
        saveData[625 + choiceLength + ++k] = (byte) speedLevel;
        saveData[625 + choiceLength + ++k] = (byte) difficulty2;
        saveData[625 + choiceLength + ++k] = (byte) hintLevel;
        saveData[625 + choiceLength + ++k] = (byte) ammoSetting;
        saveData[625 + choiceLength + ++k] = (byte) cursorPos;
        int start = 625 + choiceLength + k + 1;
        for (int j = 0; j < 14; j++) {
            saveData[start + j] = (byte) attackCounters[j];
        }
    }

    /**
     * Always restores the first 656 bytes, including the backup and history. While paused2 is set,
     * the settings stay as they are in memory.
     */
    private static void unpackGameState() {
        for (int i = 0; i < 624; i++) {
            boardBackup[i] = saveData[i];
        }
        int choiceLength = 30;
        savedIndex = saveData[624];
        System.arraycopy(saveData, 625, choiceData, 0, choiceLength);
        extraState = saveData[625 + choiceLength];
        int k = 0;
        musicOn2 = saveData[625 + choiceLength + ++k] == 1;
        optionOne = saveData[625 + choiceLength + ++k] == 1;
        enableCheat = saveData[625 + choiceLength + ++k] == 1;
        if (paused2) {
            return;
        }
        aiDelay = saveData[625 + choiceLength + ++k];
        difficulty3 = saveData[625 + choiceLength + ++k];
        speedLevel = saveData[625 + choiceLength + ++k];
        difficulty2 = saveData[625 + choiceLength + ++k];
        hintLevel = saveData[625 + choiceLength + ++k];
        ammoSetting = saveData[625 + choiceLength + ++k];
        cursorPos = saveData[625 + choiceLength + ++k];
        int start = 625 + choiceLength + k + 1;
        for (int j = 0; j < 14; j++) {
            attackCounters[j] = saveData[start + j];
        }
        // The active copies of the difficulty values follow the loaded settings only when the full
        // record has been read.
        activeDifficulty = aiDelay;
        lastDifficulty = difficulty3;
    }

    /**
     * setRecord needs record 1 to exist, and the library throws when it does not. A load on an
     * empty store creates that record from the current in-memory state, which is what lets later
     * saves succeed. All exceptions are dropped without any output.
     */
    public static void saveOrLoadGame(boolean save) {
        try {
            if (save) {
                lockStore = RecordStore.openRecordStore("game_sav", true);
                packGameState();
                lockStore.setRecord(1, saveData, 0, saveData.length);
            } else {
                lockStore = RecordStore.openRecordStore("game_sav", true);
                if (lockStore.getNumRecords() > 0) {
                    lockStore.getRecord(1, saveData, 0);
                    unpackGameState();
                } else {
                    packGameState();
                    lockStore.addRecord(saveData, 0, saveData.length);
                }
            }
            lockStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Maps gameMode to a history slot: mode 0 and mode 1 both map to 0, modes 2 to 4 map to 1 to
     * 3, mode 5 maps to 4 + sizeIndex, and mode 6 maps to 9. It then stores a marker and the
     * current slot's item id low byte first, and saves at once.
     */
    private static void recordHistory() {
        int slot = 0;
        switch (gameMode) {
            case 0:
                slot = gameMode;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                slot = gameMode - 1;
                break;
            case 5:
                slot = gameMode - 1 + sizeIndex;
                break;
            case 6:
            case 7:
                // choiceData holds ten slots, so modes 6 and 7 share the last one.
                slot = 9;
                break;
            default:
                break;
        }
        // The value 1 in the first byte marks this history slot as filled.
        choiceData[slot * 3] = 1;
        choiceData[slot * 3 + 1] = (byte) (itemIds[blankSlots[0]] & 0xff);
        choiceData[slot * 3 + 2] = (byte) ((itemIds[blankSlots[0]] & 0xff00) >> 8);
        savedIndex = slot;
        saveOrLoadGame(true);
    }
    public static byte prefDifficulty = 0;

    /**
     * Team entry index per side, taken from the first two bytes of the level row and passed as
     * number to loadUnitLayout.
     */
    private static int[] fullCount = new int[2];
    /**
     * Third byte of the level row; moveCount / 2 and moveCount % 2 choose the colour set of the
     * two sides.
     */
    public static int moveCount;

    static int levelVariant = 3;
    /**
     * maxHint, standardLevel and theme start at a marker value that loadLevelSetup replaces once
     * with randomRange; the chosen value then persists across later levels because nothing shown
     * resets it.
     */
    static int maxHint = 2;
    static int standardLevel = 3;
    static int theme = 4;
    static int extraOption = 5;
    public static int testAttempts;
    public static int superHint;
    public static int undoneMoves;
    public static int bgColor = 67584;
    private static int numQuestions;
    /**
     * Records of six bytes each (100 in all): byte 0 is the side (0 or 1) and byte 1 is the key
     * that countMatchingUnits compares.
     */
    private static byte[] fen1 = new byte[600];
    static String[] nameTexts = new String[2];
    /**
     * Time limit in milliseconds; loadLevelSetup overwrites it, for example a table value of 3
     * gives 3 * 60 * 1000 = 180000.
     */
    private static int maxTime = 300000;
    private static boolean hasAltFlag;
    public static boolean showCommandBar = true;
    /**
     * Zero keeps the stored team order; any other value swaps the teams between side 0 and side 1
     * and hides the command bar.
     */
    private static int cellEffect;
    /**
     * Grade of the finished level, from 0 (best) to 4.
     */
    private static int levelGrade;

    /**
     * Initializes the sides, palettes and time limit for the current level.
     */
    private static void loadLevelSetup() {
        // Row layout: bytes 0–1 teams, 2 colour split, 3–4 starting scores, 5 minute marker, 6
        // preset level, 9 diagram, 10 time index, 11 levelVariant.
        int offset = 12 * levelIndex;

        if (cellEffect == 0) {
            fullCount[0] = levelTable[offset++];
            fullCount[1] = levelTable[offset++];
            showCommandBar = true;
        } else {
            fullCount[1] = levelTable[offset++];
            fullCount[0] = levelTable[offset++];
            showCommandBar = false;
        }
        moveCount = levelTable[offset++];
        // Fills the first 42 entries of both arrays with 0..20 twice, so each side starts with the
        // identity order of its 21 rows.
        for (int i = 0; i < 42; i++)
            graphicsData[i] = perm[i] = (byte) (i % 21);
        // -1 marks every formation entry as empty.
        for (int i = 0; i < formationData.length; i++)
            formationData[i] = -1;

        channelMap[0] = 3;
        cursorSizes[0] = 3;
        channelMap[1] = 3;
        cursorSizes[1] = 3;
        aiDelay = 3;

        // 12 * (levelIndex + 1) - 2 is byte 10 of the current row, so the next read yields byte
        // 11.
        offset = 12 * (levelIndex + 1) - 2;
        maxTime = timeTable[levelTable[offset++]] * 60 * 1000;
        if (maxHint == 2)
            maxHint = randomRange(0, 1);
        if (standardLevel == 3)
            standardLevel = randomRange(0, 2);
        levelVariant = levelTable[offset++];
        if (levelVariant != 0 && maxHint == 2) maxHint = 1;
        if (theme == 4)
            theme = randomRange(0, 3);
        if (extraOption == 5)
            standardLevel = randomRange(0, 4);
        // Example: moveCount 2 gives 2 / 2 = 1 and 2 % 2 = 0, so side 0 uses the second colour set
        // and side 1 the first; when cellEffect is set, the split is reversed.
        if (cellEffect == 0) {
            loadUnitLayout(0, fullCount[0], moveCount / 2);
            loadUnitLayout(1, fullCount[1], moveCount % 2);
        } else {
            loadUnitLayout(0, fullCount[0], moveCount % 2);
            loadUnitLayout(1, fullCount[1], moveCount / 2);
        }

        loadPalette();

        // positive values mark a unit on side 0, negative ones a unit on side 1
        int diagram = levelTable[12 * (levelIndex + 1) - 3];
        if (diagram != 0) {
            // Example: a diagram value of -3 selects side 1, unit 3; 0 means no unit, so unit 0
            // can never be picked here.
            int overseerSide = diagram > 0 ? 0 : 1, overseerIndex = diagram > 0 ? diagram : -diagram;
            GameState.boards[overseerSide].units[overseerIndex].state = 1;
            GameState.boards[overseerSide].units[overseerIndex].dir = 2;
        }
    }

    /**
     * Flips the active player and both counterpartSwapped flags together, so two calls restore the
     * starting state.
     */
    private static void swapSides() {
        GameState.globalCounter = 1 - GameState.globalCounter;
        GameState.active2.mirrored = !GameState.active2.mirrored;
        GameState.activeAi.mirrored = !GameState.activeAi.mirrored;
    }

    /**
     * True only on levels with goal type 1024, once play is past stage 2.
     */
    public static boolean hasBonusTurn() {
        return levelParams[3 * levelIndex] == 1024 && phase > 2;
    }

    /**
     * Sets up scores, stage and clock for the start of the current level.
     */
    private static void beginTurn() {
        // Starts at byte 3, the two starting scores.
        int offset = 12 * levelIndex + 3;
        int presetLevel = 0;

        if (cellEffect == 0) {
            GameState.active2.score2 = levelTable[offset++];
            GameState.activeAi.score2 = levelTable[offset++];
        } else {
            GameState.activeAi.score2 = levelTable[offset++];
            GameState.active2.score2 = levelTable[offset++];
        }
        // Total goals at the start, which is also the number of eventBuffer2 records in use.
        numQuestions = GameState.active2.score2 + GameState.activeAi.score2;

        hasExtraFlag = false;
        switch (levelParams[3 * levelIndex]) {
            case 4:
                // Example: scores 2 and 1 mark records 0 and 1 as side 0 and record 2 as side 1.
                for (int i = 0; i < GameState.active2.score2 + GameState.activeAi.score2; i++)
                    eventBuffer2[6 * i] = (byte) (i < GameState.active2.score2 ? 0 : 1);
                break;
            case 8:
                hasBonusFlag = true;
                break;
            case 256:
            case 1024:
                hasExtraFlag = true;
                break;
            default:
                break;
        }

        // Byte 5 encodes both period and minute: 120 means stage 99; above 90 means stage 3 or 4
        // (or 2 with a preset level); 45 and up means stage 2; what remains is the minute within
        // that period.
        int defendingUnits = levelTable[offset++];
        if (defendingUnits == 120) {
            GameState.pendingReset = false;
            GameState.aiLevel = 0;
            phase = 99;

            // Byte 6 here gives the number of history entries; even entries belong to side 0 and
            // odd ones to side 1, each true while that side still has goals left to account for.
            // Example: 5 entries with scores 2 and 1 give true, true, true, false, false.
            int upC = levelTable[offset++];
            if (upC != 0) {
                int upB = GameState.active2.score2;
                int upD = GameState.activeAi.score2;
                GameState.counterRight = upC;
                for (int i = 0; i < upC; i++) {
                    if (i % 2 == 0) {
                        if (upB > 0) {
                            upB--;
                            GameState.flags[i] = true;
                        } else GameState.flags[i] = false;
                    } else if (upD > 0) {
                        upD--;
                        GameState.flags[i] = true;
                    } else GameState.flags[i] = false;
                }
            } else GameState.counterRight = 0;
            // An odd number of entries means the other side takes the next turn.
            if (upC % 2 != 0) swapSides();

            toScreen(106496, 0, 0);
            scrollTo(true, targetX, targetY, 0, -1);
            updateCamera(true);
            Actor.placeAt(106496, 256);
        } else if (defendingUnits > 90) {
            presetLevel = levelTable[12 * levelIndex + 6];
            if (presetLevel != 0) {
                phase = 2;
                defendingUnits -= 45;
            } else {
                phase = 3;
                defendingUnits -= 90;
                // Example: marker 110 gives 110 - 90 = 20, which is 15 or more, so stage 4 at
                // minute 5 and the sides are swapped.
                if (defendingUnits >= 15) {
                    phase++;
                    defendingUnits -= 15;
                    swapSides();
                }
            }
        } else if (defendingUnits >= 45) {
            phase = 2;
            defendingUnits -= 45;
        }

        if (presetLevel != 0)
            chosenLevel = presetLevel;
        else
            chosenLevel = randomRange(2, phase == 1 ? 3 : 5);
        // Stages 1 and 2 run 45 minutes plus combatLevel; later stages run 15.
        limitMinutes = phase <= 2 ? 45 + chosenLevel : 15;
        int diagram = levelTable[12 * (levelIndex + 1) - 3];
        if (diagram != 0) {
            int overseerSide = diagram > 0 ? 0 : 1, overseerIndex = diagram > 0 ? diagram : -diagram;
            GameState.boards[overseerSide].units[overseerIndex].state = 1;
        }
        // The opening action depends on the level: stage 99, level 0 (sides swapped, side 1's unit
        // 6 targeted, gameOver set) and level 4 (random sign on the last argument) each start
        // differently from the default.
        if (phase == 99)
            GameState.applyAction(8, GameState.globalCounter, 106496, 0);
        else if (levelIndex == 0) {
            swapSides();
            Unit.pendingTarget = GameState.activeAi.units[6];
            GameState.resetUnitsState();
            GameState.applyAction(4, 1 - GameState.globalCounter, 121856, 10240);
            gameOver = true;
            GameState.resetUnitsState();
        } else if (levelIndex == 4) {
            GameState.resetUnitsState();
            Unit.pendingTarget = GameState.active2.units[6];
            GameState.applyAction(4, 1 - GameState.globalCounter, 121856, randomRange(0, 1) == 0 ? 10240 : -10240);
            GameState.defaultLine = 4;
            GameState.resetUnitsState();
        } else
            GameState.applyAction(2, GameState.globalCounter, 0, 1536);

        // Resets the reference time so the clock counts from now, not from loading.
        lastMs = System.currentTimeMillis();
        // Scales the minute within the period to milliseconds of the time limit. Example: maxTime
        // 180000 at minute 30 gives 60001, then 5400 * 60001 / 180000 = 1800 seconds, which is
        // minute 30, second 0; stage 2 then adds 45. The long constant keeps the product from
        // overflowing int.
        elapsedMs = maxTime * defendingUnits / 90 + 1;
        // 5400 seconds make up the 90 match minutes
        cameraStart = (int) (5400L * elapsedMs / maxTime);
        matchMinute = cameraStart / 60;
        cameraStart %= 60;
        if (phase == 2) matchMinute += 45;
        else if (phase == 4) matchMinute += 15;

        drawStatusBar();
    }

    public static void chooseMoveDirection() {
        // Each level has three levelParams entries: goal type, then two goal numbers.
        int offset = 3 * levelIndex,
                type = levelParams[offset++], compound1 = levelParams[offset++], compound2 = levelParams[offset++];
        switch (type) {
            case 1:
            case 16:
                // Goal types 1 and 16 give 1 only while side 0 leads; a draw or deficit gives 0.
                bonusLevel = GameState.active2.score2 > GameState.activeAi.score2 ? 1 : 0;
                break;
            case 2:
                // Example on a level with numbers 3 and 1: once the opponent scores 1, the result
                // is -1, even if side 0 already has 3.
                if (GameState.activeAi.score2 >= compound2)
                    bonusLevel = -1;
                else if (GameState.active2.score2 >= compound1)
                    bonusLevel = 1;
                break;
            case 4:
                // Goal type 4 needs a lead and at least three side-0 records whose key matches the
                // first goal number.
                if (GameState.active2.score2 <= GameState.activeAi.score2)
                    bonusLevel = 0;
                else {
                    int choice = countMatchingUnits(compound1);
                    if (choice >= 3)
                        bonusLevel = 1;
                }
                break;
            case 512:
                if (GameState.activeAi.score2 >= compound2)
                    bonusLevel = -1;
                else if (GameState.active2.score2 >= compound1)
                    bonusLevel = 1;
                break;
            case 1024:
                // Goal type 1024 only decides in stages 3 and 4, and a draw leaves bonusLevel as
                // it was.
                if (phase == 3 || phase == 4) {
                    if (GameState.active2.score2 > GameState.activeAi.score2)
                        bonusLevel = 1;
                    else if (GameState.active2.score2 < GameState.activeAi.score2)
                        bonusLevel = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides by stage and goal type; combinations that are not listed leave bonusLevel untouched.
     */
    public static void chooseFallbackDirection() {
        int defending = levelParams[3 * levelIndex];
        if (phase == 1) {
            if (defending == 128) {
                int offset = 3 * levelIndex;
                offset++;
                int compound1 = levelParams[offset++];
                int compound2 = levelParams[offset++];

                // A second goal number of 0 means side 0 needs a lead plus at least one matching
                // record; otherwise the two numbers act as goal limits, as in chooseMoveDirection.
                if (compound2 == 0) {
                    if (GameState.active2.score2 > GameState.activeAi.score2
                            && countMatchingUnits(compound1) > 0)
                        bonusLevel = 1;
                    else bonusLevel = -1;
                } else if (GameState.activeAi.score2 > compound2) bonusLevel = -1;
                else if (GameState.active2.score2 >= compound1) bonusLevel = 1;
            }
        } else if (phase == 2) {
            switch (defending) {
                case 256:
                case 1024:
                    if (GameState.active2.score2 > GameState.activeAi.score2) bonusLevel = 1;
                    else if (GameState.active2.score2 < GameState.activeAi.score2) bonusLevel = -1;
                    break;
                default:
                    // Any other goal type in stage 2 turns a still-neutral result into -1.
                    if (bonusLevel == 0)
                        bonusLevel = -1;
            }
        } else if (phase == 3) {
            switch (defending) {
                case 256:
                    if (GameState.active2.score2 > GameState.activeAi.score2) bonusLevel = 1;
                    else if (GameState.active2.score2 < GameState.activeAi.score2) bonusLevel = -1;
                    break;
            }
        } else if (phase == 4) {
            switch (defending) {
                case 8:
                    if (GameState.active2.score2 > GameState.activeAi.score2) bonusLevel = 1;
                    else if (GameState.active2.score2 < GameState.activeAi.score2) bonusLevel = -1;
                    break;
                case 32:
                case 256:
                case 1024:
                    // In stage 4 these types count a draw as -1.
                    if (GameState.active2.score2 > GameState.activeAi.score2) bonusLevel = 1;
                    else bonusLevel = -1;
            }
        } else if (phase == 99) {
            switch (defending) {
                case 16:
                case 8:
                case 64:
                    if (GameState.active2.score2 > GameState.activeAi.score2) bonusLevel = 1;
                    else bonusLevel = -1;
                    break;
            }
        }
    }

    /**
     * Counts only records with side byte 0 and a key equal to key cast to byte, over the records
     * made from the current total score.
     */
    private static int countMatchingUnits(int key) {
        int units = 0;
        for (int i = 0; i < GameState.active2.score2 + GameState.activeAi.score2; i++)
            if (eventBuffer2[i * 6] == 0
                    && (eventBuffer2[i * 6 + 1] == (byte) key)) units++;
        return units;
    }

    private static void resetAttackCounters() {
        // 5 is worse than any grade 0–4, so the first graded result always gets stored.
        for (int i = 0; i < attackCounters.length; i++) attackCounters[i] = 5;
    }

    /**
     * Grades the finished level and stores the grade when it is at least as good as the stored one.
     */
    private static void gradeLevel() {
        // Five grade thresholds are stored per level at 5 * levelIndex.
        int defending = levelParams[3 * levelIndex], offset = 12 * levelIndex, offset2 = 5 * levelIndex;
        // Goals scored and goals conceded during the level, each relative to the row's starting
        // score.
        int goalsScored = GameState.active2.score2 - levelTable[offset + 3];
        int goalsConceded = GameState.activeAi.score2 - levelTable[offset + 4];
        // Turns the period-relative minute into an absolute one. Example: minute 7 of stage 4 is
        // 15 + 7 + 90 = 112.
        if (phase > 2) matchMinute += 90;
        int startMinute = levelTable[offset + 5];
        // Minutes played in this level, with the starting minute capped at 90. Example: marker 110
        // and minute 112 give 112 - 90 = 22.
        int minutesPlayed = matchMinute - (startMinute > 90 ? 90 : startMinute);
        // Rounds up half of the history count plus one. Example: 5 entries give (5 + 2) / 2 = 3.
        int emcPriority = (GameState.counterRight + 2) / 2;
        // Grade 4 remains whenever no threshold is met.
        levelGrade = 4;

        switch (defending) {
            case 1:
            case 2:
                for (int i = 0; i < 5; i++)
                    if (GameState.active2.score2 - GameState.activeAi.score2 >= scoreTable[offset2 + i]) {
                        levelGrade = i;
                        break;
                    }
                break;

            case 4:
            case 128: {
                int choice = countMatchingUnits(levelParams[3 * levelIndex + 1]);
                for (int i = 0; i < 5; i++)
                    if (choice >= scoreTable[offset2 + i]) {
                        levelGrade = i;
                        break;
                    }
                break;
            }

            case 8:
                if (phase == 4) {
                    levelGrade = 0;
                    break;
                }
                if (phase == 99) {
                    // Stage 99 can earn grade 1 at best, with fewer history entries being better.
                    for (int i = 1; i < 5; i++)
                        if (emcPriority <= scoreTable[offset2 + i]) {
                            levelGrade = i;
                            break;
                        }
                }
                break;

            case 16:
            case 64:
                for (int i = 0; i < 5; i++)
                    if (emcPriority <= scoreTable[offset2 + i]) {
                        levelGrade = i;
                        break;
                    }
                break;

            case 32:
                // high nibble is compared with the own goal difference, low nibble with goals conceded
                if (goalsConceded == 0) {
                    for (int i = 0; i < 3; i++)
                        if (goalsScored << 4 >= (scoreTable[offset2 + i] & 0xf0)) {
                            levelGrade = i;
                            break;
                        }
                } else {
                    for (int i = 3; i < 5; i++)
                        if (goalsConceded <= (scoreTable[offset2 + i] & 0xf)) {
                            levelGrade = i;
                            break;
                        }
                }
                break;

            case 256:
            case 1024:
                if (phase == 2) {
                    levelGrade = 0;
                    break;
                }
                if (phase == 3) {
                    // In stage 3, fewer minutes played give better grades, from 1 to 3.
                    for (int i = 1; i < 4; i++)
                        if (minutesPlayed <= scoreTable[offset2 + i]) {
                            levelGrade = i;
                            break;
                        }
                    break;
                }
                levelGrade = 4;
                break;

            case 512:
                for (int i = 0; i < 5; i++)
                    if (goalsScored >= scoreTable[offset2 + i]) {
                        levelGrade = i;
                        break;
                    }
                break;

            default:
                break;
        }
        // An equal grade also triggers a save.
        if (levelGrade <= attackCounters[levelIndex]) {
            attackCounters[levelIndex] = levelGrade;
            saveOrLoadGame(true);
        }
    }

    /**
     * Draws the backdrop, then every unit in state 0 of both boards, using the coordinates
     * projectCourtPoint produces in projectedX and projectedY.
     */
    private static void drawBoardUnits() {
        menuActor.sprite.drawAt(screenGraphics, 1, 0, 27, 74, 0, 0);
        setCourtBounds(2, 81, 147, 82);
        for (int i = 0; i < 11; i++) {
            Unit unit = GameState.boards[0].units[i];
            if (unit.state == 0) {
                int limit = unit.rank;
                // << binds weaker than + and /, so healBonus 0 gives -((-16 + 8) << 5) = 256, and
                // healBonus 16 gives 0.
                projectCourtPoint(1, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
                byte thisSection = cellData[i * 14 + 13];
                // Sections above 33 share the last drawing group.
                if (thisSection > 33) thisSection = 34;
                menuActor.sprite.drawGroup(screenGraphics, 1 + thisSection, projectedX - 3, projectedY - 3, 0, 0, 0);
            }
        }

        setCourtBounds(2, 141, 147, 82);
        for (int i = 0; i < 11; i++) {
            Unit unit = GameState.boards[1].units[i];
            if (unit.state == 0) {
                int limit = unit.rank;
                projectCourtPoint(0, -(-16 + (unit.healBonus + 16) / 2 << 5), unit.moraleBonus << 5);
                // Side 1's rows start 294 bytes into cellData.
                byte thisSection = cellData[294 + i * 14 + 13];
                if (thisSection > 33) thisSection = 34;
                menuActor.sprite.drawGroup(screenGraphics, 35 + thisSection, projectedX - 3, projectedY - 3, 0, 0, 0);
            }
        }
    }

    /**
     * Draws a frame of the intro animation and moves to the next intro stage when it ends.
     */
    public static void drawMenuFrame(boolean transition) {
        Actor actor = introAnim;
        // During a transition, the world is redrawn around the view; otherwise a fixed backdrop
        // image is drawn.
        if (transition) drawAroundCamera(viewX, viewY);
        else {
            menuActor.sprite.drawAt(screenGraphics, 70, 0, 27, 74, 0, 0);
        }
        // Each intro stage plays the frame range one below its number.
        actor.setFrameRange(introStage - 1, false);
        actor.sprite.draw(screenGraphics, 80, 200, false, false, actor.frameImage, 0);

        actor.advanceFrame();
        // When the animation ends, stage 1 moves to 2; otherwise gameOver chooses between
        // restarting at 1 and ending at 0.
        if (actor.frameDone) {
            GameState.startPhase(0);
            if (introStage == 1)
                introStage++;
            else if (gameOver) introStage = 1;
            else introStage = 0;
        }
    }

    /**
     * Reads the name, kit colours and unit palettes of one side.
     * @param side is 0 or 1
     * @param number is the team entry to load
     * @param parm selects which of the two colour sets is used
     */
    static void loadUnitLayout(int side, int number, int parm) {
        // The record's leading short and byte are handed to decodeString to build the side's name.
        int address = 208 + 15 * levelOffsets[number];
        short psc = readShort(levelData, address);
        address += 2;
        byte iter = levelData[address++];
        nameTexts[side] = decodeString(psc, iter);
        // each byte holds the colour of the first set in its high nibble and of the second set in its low nibble
        int row = 0 + 11 * number + 6;
        int packed = layoutData[row++] & 0xff;
        int ind1 = packed >> 4, age1 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int ind2 = packed >> 4, age2 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int ind3 = packed >> 4, age3 = packed & 0xf;
        packed = layoutData[row++] & 0xff;
        int mood1 = packed >> 4, rel1 = packed & 0xf;
        if (side == 0) {
            lastMoveA = layoutData[row++];
            GameState.active2.loadStage(lastMoveA);
        } else {
            lastMoveB = layoutData[row++];
            GameState.activeAi.loadStage(lastMoveB);
        }
        if (parm == 0) {
            flagBuffer[side] = (byte) ind1;
            SpriteSheet.buildPalette(side, 19, ind1, ind2, ind3, 19, 19, false, maxHint == 1, mood1, 0);
        } else {
            flagBuffer[side] = (byte) age1;
            SpriteSheet.buildPalette(side, 19, age1, age2, age3, 19, 19, false, maxHint == 1, rel1, 0);
        }
        // Only side 1 stores both first colours in paletteIndex.
        if (side == 1) {
            paletteIndex[0] = (byte) ind1;
            paletteIndex[1] = (byte) age1;
        }

        // The row must be loaded first, because the loop below reads byte 9 of each unit and
        // overwrites it.
        loadTeam(side, number);

        // palettes already built for this side, so units with equal looks share one
        int countRecs = 0;
        byte[][] historyRecords = new byte[22][4];
        for (int i = 0; i < 11; i++) {
            int count = side * 294 + i * 14;
            // Byte 9 packs the view in bits 2–3, width minus 12 in bits 6–7 and height minus 15 in
            // bits 4–5. Example: 0x94 gives view 1, width 14, height 16; view 2 sets the height
            // equal to the width.
            int photo2 = cellData[count + 9] & 0xff;
            byte view = (byte) (photo2 >> 2 & 3);
            byte width = (byte) ((photo2 >> 6 & 3) + 12);
            byte heightShift = (byte) ((photo2 >> 4 & 3) + 15);
            if (view == 2) heightShift = width;
            int mobile = 0;
            // The flags are checked in priority order, so 0x20 wins over 0x10, 2 and 4; with no
            // flag set, a zero byte 0 gives 1.
            if ((cellData[count + 6] & 0x20) != 0) mobile = 5;
            else if ((cellData[count + 6] & 0x10) != 0) mobile = 4;
            else if ((cellData[count + 6] & 2) != 0) mobile = 3;
            else if ((cellData[count + 6] & 4) != 0) mobile = 2;
            else if (cellData[count + 0] == 0) mobile = 1;
            if (i == 0) {
                int paletteInstr = 6;
                if (6 == (parm == 0 ? ind1 : age1)) paletteInstr = 6;
                SpriteSheet.buildPalette(2 + side, paletteInstr, paletteInstr, paletteInstr, paletteInstr, width, heightShift, view == 1, maxHint == 1, mood1, mobile);
            }
            boolean useRecord = false;
            // A match replaces byte 9 with the slot number of an existing palette, so after this
            // loop the look bits are gone from cellData.
            for (int j = 1; j < countRecs; j++)
                if (historyRecords[j][0] == heightShift && historyRecords[j][1] == width && historyRecords[j][2] == mobile
                        && historyRecords[j][3] == view) {
                    useRecord = true;
                    cellData[count + 9] = (byte) (6 + 22 * side + j);
                    break;
                }
            if (!useRecord) {
                historyRecords[countRecs][0] = heightShift;
                historyRecords[countRecs][1] = width;
                historyRecords[countRecs][2] = (byte) mobile;
                historyRecords[countRecs][3] = view;
                boolean inversion = maxHint == 1;
                if (parm == 0)
                    SpriteSheet.buildPalette(6 + 22 * side + countRecs, 19, ind1, ind2, ind3, width, heightShift, view == 1, inversion, mood1, mobile);
                else
                    SpriteSheet.buildPalette(6 + 22 * side + countRecs, 19, age1, age2, age3, width, heightShift, view == 1, inversion, rel1, mobile);
                // Slots start at 6 for side 0 and 28 for side 1, one per distinct look.
                cellData[count + 9] = (byte) (6 + 22 * side + countRecs);
                countRecs++;
            }
        }
    }
    public static int posX;
    public static int posY;
    public static int menuTimer = 0;
    private static Image shineImage;
    public static boolean showIntro = true;
    public static String message;
    /**
     * Three rows of six counters.
     */
    public static int[][] progress = new int[3][6];
    public static byte activeQueue = 0;
    static int soundVolume = 5;
    static int baseTick;
    public static int score;
    public static boolean autoSaveEnabled;
    static int savedMusic;

    // Reads the names and attributes of the 11 players of a team into labels and cellData.
    static void loadTeam(int side, int team) {
        for (int slot = 0; slot < 11; slot++) {
            if (slot >= 11) {
                labels[side][slot] = labels[side][slot - 4];
            } else {
                // Slot 3 on side 1 starts at 294 + 42 = 336 in cellData.
                int base = side * 294 + slot * 14;
                int pos;
                if (side == 0) {
                    // First-side records are 10 bytes each, eleven per team, starting at 308: team
                    // 2, slot 3 gives 308 + 10 * 25 = 558.
                    pos = 308 + 10 * (team * 11 + slot);
                } else {
                    // Second-side records are 5 bytes each and team numbers start at 14, so team
                    // 14, slot 0 reads from 1848; a team below 14 would give a position before
                    // that area.
                    pos = 1848 + 5 * ((team - 14) * 11 + slot);
                }
                int nameOffset = readShort(layoutData, pos) & 0xffff;
                pos += 2;
                // High nibble is the name length and low nibble goes to cellData[base + 7].
                int packed = layoutData[pos] & 0xff;
                int nameLength = packed >> 4;
                pos++;
                labels[side][slot] = readString(nameOffset, nameLength);
                if (side == 0) {
                    byte value1 = layoutData[pos];
                    // Each nibble n is stored as 7 - n: a byte 0x25 gives 5 in base + 2 and 2 in
                    // base + 3.
                    cellData[base + 2] = (byte) (7 - (value1 >> 4 & 0xf));
                    cellData[base + 3] = (byte) (7 - (value1 & 0xf));
                    pos++;
                    byte value2 = layoutData[pos];
                    cellData[base + 1] = (byte) (7 - (value2 >> 4 & 0xf));
                    cellData[base + 0] = (byte) (7 - (value2 & 0xf));
                    pos++;
                    byte value3 = layoutData[pos];
                    cellData[base + 10] = (byte) (7 - (value3 >> 4 & 0xf));
                    cellData[base + 11] = (byte) (7 - (value3 & 0xf));
                    pos++;
                    byte value4 = layoutData[pos];
                    // Both fields come from the low bits of the same byte: base + 12 keeps three
                    // bits and base + 5 keeps four.
                    cellData[base + 12] = (byte) (value4 & 7);
                    cellData[base + 5] = (byte) (value4 & 0xf);
                    pos++;
                    cellData[base + 6] = layoutData[pos];
                    pos++;
                } else {
                    // Default attributes for the second side
                    cellData[base + 2] = 5;
                    cellData[base + 3] = 5;
                    cellData[base + 1] = 5;
                    cellData[base + 0] = 5;
                    cellData[base + 10] = 5;
                    cellData[base + 11] = 5;
                    cellData[base + 12] = 0;
                    cellData[base + 13] = 0;
                    cellData[base + 5] = 0;
                    cellData[base + 6] = 0;
                }
                cellData[base + 7] = (byte) (packed & 0xf);
                cellData[base + 8] = (byte) slot;
                // For the first side these last two bytes follow the five attribute bytes, making
                // 10 in all; for the second side they follow the packed byte, making 5 in all,
                // which matches the record sizes used above.
                cellData[base + 9] = layoutData[pos];
                pos++;
                cellData[base + 13] = layoutData[pos];
                // Runs only after every cellData field for this slot is written, so it sees a full
                // record.
                randomizeStance(side, slot);
            }
        }
    }

    // Reads a one-byte-per-char string from the text area of layoutData.
    static String readString(int offset, int length) {
        char[] chars = new char[length];
        int count;
        for (count = 0; count < length; count++) {
            // Text bytes live 2618 bytes into layoutData, and each byte is widened without sign,
            // so values from 128 to 255 become chars 128 to 255.
            chars[count] = (char) (layoutData[offset + 2618 + count] & 0xff);
        }
        String text = new String(chars, 0, count);
        return text;
    }

    /**
     * Joins the names of two fixture entries with strings[429] between them, spaced on both sides.
     */
    public static String buildVersusTitle() {
        // Each page of the fixture table takes 12 entries; only the first two entries of the page
        // are read.
        int tableBase = 12 * pageIndex;
        String[] names = new String[2];
        for (int n = 0; n < 2; n++) {
            int entry = levelTable[tableBase + n];
            // Level records are 15 bytes long and start at offset 208; each begins with a 2-byte
            // name offset and a length byte.
            int pos = 208 + 15 * levelOffsets[entry];
            short nameOffset = readShort(levelData, pos);
            pos += 2;
            names[n] = decodeString(nameOffset, levelData[pos++]);
        }
        return new StringBuffer().append(names[0]).append(" ").append(strings[429]).append(" ").append(names[1]).toString();
    }

    // Tracks the key sequence in cheatSequence and shows a notice once it is entered.
    private static void checkCheatCode() {
        if (!cheatMode) {
            // Progress restarts whenever frameTick is 1.
            if (frameTick == 1) {
                cheatStep = 0;
            }
            if (isKeyPressed(cheatSequence[cheatStep])) {
                cheatStep++;
            } else if (anyKeyDown()) {
                cheatStep = 0;
            }
            // Once the whole sequence is matched the flag is set, so on later calls the block is
            // skipped and cheatStep is never used past the end of cheatSequence.
            if (cheatStep == cheatSequence.length) {
                cheatMode = true;
            }
        }
        if (cheatMode) {
            screenGraphics.setClip(0, 0, 240, 320);
            // 0xFF0000 is red; the notice is drawn again on every call once the flag is set.
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        // Works only while Match.phase is 0.
        if (GameState.phase != 0) {
            return;
        }
        if (isKeyPressed(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                // Closing the menu forces a full redraw so its text does not stay on screen.
                fullRedraw = true;
            }
        }
        if (debugMenuOpen) {
            fillScreen(0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString(strings[477], 0, 0, 0);
            // Lines go down in 12-pixel steps from y 24, but strings[489] is drawn last on the
            // page at y 120, below strings[490] and strings[491].
            screenGraphics.drawString(strings[478], 0, 24, 0);
            screenGraphics.drawString(strings[479], 0, 36, 0);
            screenGraphics.drawString(strings[480], 0, 48, 0);
            screenGraphics.drawString(strings[481], 0, 60, 0);
            screenGraphics.drawString(strings[487], 0, 72, 0);
            screenGraphics.drawString(strings[488], 0, 84, 0);
            screenGraphics.drawString(strings[489], 0, 120, 0);
            screenGraphics.drawString(strings[490], 0, 96, 0);
            screenGraphics.drawString(strings[491], 0, 108, 0);
            if (isKeyPressed(64)) {
                // The first three keys set the score to 3-0, 0-0 or 0-3, set remainingTime to 99 and
                // restart play.
                GameState.active2.score2 = 3;
                GameState.activeAi.score2 = 0;
                remainingTime = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(256)) {
                GameState.active2.score2 = 0;
                GameState.activeAi.score2 = 0;
                remainingTime = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(4)) {
                GameState.active2.score2 = 0;
                GameState.activeAi.score2 = 3;
                remainingTime = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(1)) {
                GameState.active2.score2++;
                // A goal added here is saved at once when autoSaveEnabled is set, as with the away
                // goal below.
                if (autoSaveEnabled) {
                    saveGame();
                }
                GameState.applyAction(1, 1, 0, 1536);
                debugMenuOpen = false;
            } else if (isKeyPressed(16)) {
                GameState.activeAi.score2++;
                if (autoSaveEnabled) {
                    saveGame();
                }
                GameState.applyAction(1, 0, 0, 1536);
                debugMenuOpen = false;
            } else if (isKeyPressed(128)) {
                // Gives the ball to the away player in slot 6 and sometimes marks a foul on him,
                // then raises event 7 for the home team.
                Unit.target = GameState.activeAi.units[6];
                if (randomRange(0, 4) == 1) {
                    Unit owner = Unit.target;
                    Unit.target.shots = 1;
                    owner.shots = 1;
                }
                GameState.applyAction(7, GameState.active2.side, Actor.playerActor.posX, Actor.playerActor.posY);
                focusCamera(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(2)) {
                Unit.target = GameState.active2.units[6];
                GameState.applyAction(7, GameState.activeAi.side, Actor.playerActor.posX, Actor.playerActor.posY);
                focusCamera(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(32)) {
                // Event 5 uses a fixed x whose sign comes from the away team's direction and a y
                // whose sign comes from the ball's half.
                GameState.applyAction(5, GameState.active2.side, GameState.activeAi.mirrored ? -134400 : 134400, Actor.playerActor.posY <= 0 ? -85248 : 85248);
                GameState.stepDelay = 4;
                focusCamera(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(8)) {
                GameState.applyAction(4, GameState.active2.side, GameState.activeAi.mirrored ? 121856 : -121856, Actor.playerActor.posY > 0 ? 10240 : -10240);
                GameState.stepDelay = 4;
                focusCamera(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            }
            // Every option also closes the menu, so a redraw is set up for whichever key was used.
            if (!debugMenuOpen) {
                fullRedraw = true;
            }
            // Drawn after the menu text, so the frames sit over it.
            drawDebugSprites();
        }
    }

    private static void drawDebugSprites() {
        // The clip is reset to the full 240 by 320 screen so the frames are not cut by an earlier
        // clip.
        screenGraphics.setClip(0, 0, 240, 320);
        for (int frame = 0; frame < 18; frame++) {
            // Eighteen frames at x 120 with 17 pixels between them: frame 0 is at y 17 and frame
            // 17 at y 306.
            SpriteSheet.sheets[0].drawAt(screenGraphics, frame, 120, frame * 17 + 17, 0, 0, 0);
        }
    }

    // Tracks a second key sequence that clears bitMask once entered.
    private static void checkUnlockCode() {
        if (!secretUnlocked) {
            if (frameTick == 1) {
                secretStep = 0;
            }
            // Only the key expected at the current step moves progress on, so four matching
            // presses in order are needed.
            if (secretStep == 0 && isKeyPressed(1024) || secretStep == 1 && isKeyPressed(128) || secretStep == 2 && isKeyPressed(2) || secretStep == 3 && isKeyPressed(1024)) {
                secretStep++;
            } else if (anyKeyDown()) {
                secretStep = 0;
            }
            if (secretStep == 4) {
                secretUnlocked = true;
                // Once set, secretUnlocked stays set and bitMask stays 0.
                bitMask = 0;
            }
        }
        if (secretUnlocked) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString(strings[486], 0, 180, 0);
        }
    }

    protected void hideNotify() {
        hidden = true;
        pendingShow = true;
        // Clears held keys so no key counts as still held after the canvas returns.
        idleTicks = 0;
        // Play in state 4, or state 2 on screen 50, is moved to screen 3 and marked paused2;
        // state 2 on screen 50 only pauses the replay (paused) and keeps its state.
        if (screenState == 4 || screenState == 2 && levelId == 50) {
            if (screenState == 2 && levelId == 50) {
                paused = true;
            } else {
                setState(2);
            }
            setState2(3);
            paused2 = true;
        }
        try {
            // Only these tracks are remembered for showNotify; any other track is stopped and not
            // brought back.
            if (currentSound == 10 || currentSound == 0 || currentSound == 8 || currentSound == 8) {
                restoreOnShow = true;
                savedMusic = currentSound;
            }
            stopSound();
        } catch (Exception ignored) {}
    }

    protected void showNotify() {
        hidden = false;
        resetKeys();
        animatingFlag = true;
        // State 5 asks to resume only after the first start has passed.
        if (screenState == 5 && !firstRun) {
            resumeFlag = true;
        }
        pageIndex = 0;
        if (levelId == 101) {
            menuTimer = 0;
        }
        scrollOffset = 0;
        if (screenState == 1) {
            pageIndex = 1;
        }
        // pageIndex is 0 here in state 2, so screens 124, 139 and 53, like state 9, always go to
        // page 1.
        if (screenState == 2 && (levelId == 124 || levelId == 139 || levelId == 53) && pageIndex == 0 || screenState == 9) {
            pageIndex = 1;
        }
        if (canRetreat && restoreOnShow) {
            // Of the remembered tracks only track 10 is restarted, and not in state 6 or on screen
            // 3; the flag is cleared either way so the others are dropped.
            if (savedMusic == 10 && screenState != 6 && levelId != 3) {
                stopSound();
                playSound2(savedMusic);
            }
            restoreOnShow = false;
        }
    }

    private static void leaveIntro() {
        showIntro = false;
        // -1 leaves no item selected when state 6 begins.
        selectedIndex = -1;
        scrollOffset = 0;
        setState(6);
    }

    private static void exitGame() {
        // Cleared before shutdown so running is false even if the shutdown call throws, since that
        // error is ignored.
        running = false;
        try {
            Launcher.instance.destroy(true);
        } catch (Exception ignored) {}
    }

    // ---- Canvas parts that the first commit calls and no piece holds ----

    /**
     * Actors the canvas draws its menus with. They are not in Actor.actorsById, so drawScene never
     * sorts them; createMenuActors makes them on the menu sheet (slot 6, the sheet of the menu
     * arrows pumpA..pumpD) once the sheets are loaded. menuActor only lends its sheet;
     * loadingIcon plays the main menu's selection animation, introAnim the level intro.
     */
    static Actor menuActor;
    static Actor loadingIcon;
    static Actor introAnim;
    static Actor replayActorA;
    static Actor replayActorB;
    static Actor pointerActor;
    /**
     * Start angle of the 5-degree wedge that turns around the aim ring (drawScene).
     */
    static int mapSize;
    /**
     * Teams of the 56-team draw, read by setupDeal from index 2 and wrapping at 52; -1 would be a
     * hole. Each of the first 52 teams is dealt once, in this order.
     */
    static final short[] deckOrder = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
    /**
     * True while the level briefing (screen 135) plays its demo in the 27,74 window.
     */
    static boolean demoRunning;

    /** Match state that GameState, Unit and Actor keep on the canvas. */
    static int energyBar;
    static int markedPlayerId;
    static boolean highlightActive;
    static int eventCode;
    static boolean skipKickoff;
    static boolean showEffectFlag;
    static int lastShotType;
    static int showSpecialEffect;
    static boolean resetFormation;
    static boolean showHint;
    static boolean powerFlash;
    static long powerFlashEnd;
    static int randomPick;
    /**
     * World x a free-kick or corner aim must lie beyond: the edge of the penalty area (GameState's
     * inOwnPenaltyArea uses the same 91648).
     */
    static int minDistance = 91648;
    static boolean pendingShot;
    static int aimDistance;
    static int messageIndex;
    static boolean directShot;
    /** Next slot of particleData that spawnEffect and Unit's effects fill, 0 to 9. */
    static int effectSlot;
    static int defaultSheetKind;
    static int paletteBase;
    /** Goals are followed by a replay of the ring buffer when set. */
    static boolean replayEnabled = true;
    static boolean nearPostShot;
    /** A key held for less than this many frames counts as a tap (keyHeldTime). */
    static int tapThreshold = 5;
    /** Style and speed that setTransition gave the next band transition; 0 is none. */
    static int transitionType;
    static int transitionSpeed;

    /**
     * Moves the camera so that the screen point x, y (map pixels) ends up in the middle of the
     * view. speed is the most pixels the view moves per frame on each axis; 0 or less jumps. dir,
     * when not -1, is a unit heading (0 to 7) and shifts the point 32 pixels that way. now makes
     * the next updateCamera jump. The camera stops following its focus actor.
     */
    public static void scrollTo(boolean now, int x, int y, int speed, int dir) {
        if (dir >= 0) {
            x += LEAD_X[dir & 7] * 32;
            y += LEAD_Y[dir & 7] * 32;
        }
        startX = viewX;
        startY = viewY;
        anchorX = Math.max(0, x - 120);
        anchorY = Math.max(0, y - 160);
        camMode = speed;
        instant = now || speed <= 0;
        followFocus = false;
        atTarget = viewX == anchorX && viewY == anchorY;
    }

    private static final int[] LEAD_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] LEAD_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * As scrollTo, with x, y the view's top-left corner instead of its middle.
     */
    static void scrollView(boolean now, int x, int y, int speed, int dir) {
        scrollTo(now, x + 120, y + 160, speed, dir);
    }

    /**
     * Centres the view on the world point x, y, z at once.
     */
    static void focusCamera(int x, int y, int z) {
        toScreen(x, y, z);
        scrollTo(true, targetX, targetY, 0, -1);
        updateCamera(true);
    }

    public static void setInstant(boolean now) {
        instant = now;
    }

    /**
     * Makes the camera follow target from the next updateCamera on; now makes it jump there, and
     * once stops the following when the view has reached the target.
     */
    public static void focusOn(boolean now, Actor target, boolean once) {
        focusTarget = target;
        followFocus = true;
        arrived = once;
        instant = now;
        step = 0;
        if (camMode <= 0) {
            camMode = 12;
        }
    }

    /**
     * Pans from the screen point x, y towards target at speed pixels per frame, and follows
     * target after delay frames.
     */
    public static void followTarget(boolean now, Actor target, int x, int y, boolean once, int speed, int delay) {
        scrollTo(now, x, y, speed, -1);
        focusOn(now, target, once);
        camMode = speed;
        step = delay;
    }

    /**
     * One camera step: the followed actor sets the target, then viewX and viewY jump there (snap or
     * instant) or move by at most camMode pixels per axis. In open play, once a scripted scroll
     * has arrived, the camera goes back to following the ball.
     */
    public static void updateCamera(boolean snap) {
        if (!followFocus && atTarget && GameState.phase == 0 && Actor.playerActor != null) {
            focusOn(false, Actor.playerActor, false);
        }
        if (followFocus && focusTarget != null) {
            if (step > 0) {
                --step;
            } else {
                toScreen(focusTarget.posX, focusTarget.posY, focusTarget.posZ);
                anchorX = Math.max(0, targetX - 120);
                anchorY = Math.max(0, targetY - 160);
            }
        }
        if (snap || instant || camMode <= 0) {
            viewX = anchorX;
            viewY = anchorY;
            instant = false;
        } else {
            viewX += clamp(anchorX - viewX, -camMode, camMode);
            viewY += clamp(anchorY - viewY, -camMode, camMode);
        }
        atTarget = viewX == anchorX && viewY == anchorY;
        moving = !atTarget;
        if (atTarget && followFocus && arrived && step == 0) {
            followFocus = false;
        }
    }

    /**
     * Draws the pitch around the view corner x, y: the stadium art (sideImageB) with the pitch
     * (sideImageA) over it, both placed at the map origin, on the pitch green. It is redrawn into
     * the buffer from createBuffer only when the view has moved.
     */
    static void drawAroundCamera(int x, int y) {
        if (mapImage == null) {
            createBuffer();
        }
        if (fullRedraw || x != drawX0 || y != drawY0) {
            tempGraphics.setClip(0, 0, 240, 320);
            tempGraphics.setColor(0x2E7D32);
            tempGraphics.fillRect(0, 0, 240, 320);
            if (sideImageB != null) {
                tempGraphics.drawImage(sideImageB, -x, -y, Graphics.TOP | Graphics.LEFT);
            }
            if (sideImageA != null) {
                tempGraphics.drawImage(sideImageA, -x, -y, Graphics.TOP | Graphics.LEFT);
            }
            drawX0 = x;
            drawY0 = y;
            drawX1 = x + 240;
            drawY1 = y + 320;
            fullRedraw = false;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The screen-sized buffer drawAroundCamera paints the pitch into.
     */
    static void createBuffer() {
        mapImage = Image.createImage(240, 320);
        tempGraphics = mapImage.getGraphics();
        fullRedraw = true;
    }

    /**
     * Start of every frame: keys are latched here except in the match (state 4 latches them at the
     * end of its frame), animFrame2 counts frames outside the pre-match load (states 6 and 10
     * use it as the load step), and on the main menu the two key sequences are watched.
     */
    private static void beginFrame() {
        if (screenState != 4) {
            updateKeys();
        }
        if (screenState != 6 && screenState != 10) {
            ++animFrame2;
        }
        if (screenState == 2 && levelId == 101) {
            checkCheatCode();
            checkUnlockCode();
        }
    }

    /**
     * Match clock. In open play (GameState phase 0) the wall-clock time since the last frame is
     * added to elapsedMs, maxTime milliseconds making 90 match minutes; matchMinute holds the
     * minute and cameraStart the second that recordEvent stores. When limitMinutes of the period
     * have been played (outside the training, phase2 6), the end-of-period situation 9 starts, and
     * 100 steps into it advanceTurn moves on to the next period or ends the match (in a challenge
     * level, chooseFallbackDirection first decides the period's result).
     */
    private static void updateTimer() {
        long now = System.currentTimeMillis();
        if (GameState.phase == 0 && lastMs != 0L && phase != 99) {
            elapsedMs += now - lastMs;
        }
        lastMs = now;
        lapSeconds = (int) (5400L * elapsedMs / maxTime);
        matchMinute = (phase == 2 ? 45 : phase == 4 ? 15 : 0) + lapSeconds / 60;
        cameraStart = lapSeconds % 60;
        if (!phaseDoneFlag && phase != 99 && phase2 != 6 && GameState.phase == 0 && lapSeconds >= limitMinutes * 60) {
            phaseDoneFlag = true;
            GameState.applyAction(9, GameState.globalCounter, Actor.playerActor.posX, Actor.playerActor.posY);
        }
        if (GameState.phase == 9 && GameState.lineCount > 100) {
            if (canLeave) chooseFallbackDirection();
            advanceTurn();
        }
    }

    /**
     * Stops the clock until the next frame of open play, so the time after a goal is not counted.
     */
    static void stopClock() {
        lastMs = 0L;
    }

    /**
     * Keeps the clock from counting the time spent in menus and loading: timing restarts now.
     */
    private static void refreshTimer() {
        lastMs = System.currentTimeMillis();
    }

    /**
     * One match step before drawing: the set-piece machine, the lanes, both boards with their
     * units, and the groups; the replay ring then starts recording this frame.
     */
    private static void updateAndRender() {
        GameState.resetToInputState();
        GameState.updateLanes();
        GameState.boards[0].update();
        GameState.boards[1].update();
        // Each unit's per-tick behaviour (human input on the selected one, orders on the rest).
        for (int i = 0; i < 11; i++) {
            GameState.boards[0].units[i].think();
            GameState.boards[1].units[i].think();
        }
        Unit.updateGroups();
        beginRecord();
    }

    /**
     * End of a match frame: the replay record of the frame is closed, the status bar (energy
     * gauge and its label) is drawn over the frame, and the ball and the units move one tick.
     */
    private static void updateActors() {
        commitRecord();
        drawStatusBar();
        Actor.playerActor.updateMotion();
        for (int i = 0; i < 11; i++) {
            GameState.boards[0].units[i].updateMotion();
            GameState.boards[1].units[i].updateMotion();
        }
        Actor.playerActor.updateTrail();
    }

    /**
     * Leaves the match at once: the sound stops and the level loader (state 5) runs, which ends
     * in the menu held in nextMenu.
     */
    private static void endMatch() {
        try {
            stopSound();
        } catch (Exception ignored) {}
        GameState.replaying = false;
        setState(5);
    }

    /**
     * Draws the pre-match screen. In state 6 it also moves the load step: processState runs the
     * step in animFrame2 on the next frame.
     */
    private static void renderFrame() {
        drawResults();
        if (screenState == 6) {
            animFrame2 = frameTick;
        }
    }

    /**
     * Once per match load (loadLevel step 7): the team and player data that releaseImages dropped
     * are read again, the camera follows the ball and the clock starts from zero.
     */
    private static void initMatchData() {
        loadResources();
        focusOn(true, Actor.playerActor, false);
        elapsedMs = 0L;
        lastMs = 0L;
    }

    /**
     * Boot, right after the sprite sheets are bound (loadAssets tick 7): the menu actors are made
     * on the menu sheet.
     */
    private static void createMenuActors() {
        menuActor = menuSheetActor();
        loadingIcon = menuSheetActor();
        introAnim = menuSheetActor();
        replayActorA = menuSheetActor();
        replayActorB = menuSheetActor();
        pointerActor = menuSheetActor();
    }

    private static Actor menuSheetActor() {
        Actor actor = new Actor();
        actor.kind = 6;
        actor.sprite = SpriteSheet.sheets[6];
        return actor;
    }

    /**
     * Builds the tiles of the stadium screen (drawCells) from the picture that loadImage left in
     * palette and paletteTable, a square of isqrt(palette.length) pixels: for each colour of
     * paletteColors three tints, off, half and full.
     */
    private static void loadIcons() {
        int side = (int) Math.sqrt(palette.length);
        int[] pixels = new int[palette.length];
        splashFrames = new Image[paletteColors.length * 3];
        for (int i = 0; i < splashFrames.length; i++) {
            int color = paletteColors[i / 3];
            int level = i % 3;
            int tint = ((color >> 16 & 255) * level / 2) << 16 | ((color >> 8 & 255) * level / 2) << 8 | (color & 255) * level / 2;
            applyPalette(pixels, tint);
            splashFrames[i] = Image.createRGBImage(pixels, side, side, true);
        }
    }

    /**
     * Settings screens (102, 120) open on their first row; keep leaves the row as it was.
     */
    private static void resetMenu(boolean keep) {
        if (!keep) {
            comboStreak = 0;
        }
        animatingFlag = true;
    }

    /**
     * Drops the keys of the press that closed the screen, so the next screen does not see it.
     */
    private static void disableInput() {
        resetKeys();
    }

    /**
     * Debug menu: play restarts with a kick-off for the side that starts.
     */
    private static void restartPlay() {
        GameState.applyAction(1, GameState.globalCounter, 0, 1536);
    }

    private static void saveGame() {
        saveOrLoadGame(true);
    }

    /**
     * Moves the stadium screen on to its next picture every 50 clock units, once it has one.
     */
    private static void advanceSelection() {
        if (cachedIcons[currentIcon] != null && elapsedTime >= nextRefresh) {
            switchFrame(nextIndex(), barHeight);
        }
    }

    /**
     * After a pick on the draw screens the names of the filled slots are read again and the whole
     * screen is drawn again.
     */
    private static void moveCardHelper() {
        parseLongNames();
        animatingFlag = true;
    }

    /**
     * Record page footer: page number of ten, and the empty-page note's frame.
     */
    private static void drawRecordPage(byte page, int empty) {
        screenGraphics.setClip(0, 0, 240, 320);
        drawText(screenGraphics, (page + 1) + "/10", 120, 214, 2, 2, empty != 0 ? 7 : 5);
    }

    /**
     * Reward screen: the sparkle effect plays over the grade while the result is shown.
     */
    private static void drawRewardEffect() {
        Actor.sparkFx.screenX = viewX + 120;
        Actor.sparkFx.screenY = viewY + 61;
        Actor.sparkFx.render(screenGraphics, viewX, viewY);
        Actor.sparkFx.advanceFrame();
    }

    /**
     * While the main menu's selection animation runs, the chosen row blinks.
     */
    private static void drawFlash2() {
        if ((animFrame2 & 2) != 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(30, 56 + (comboStreak - menuIndex) * 28, 180, 26);
        }
    }

    /**
     * Main menu: the selection animation (loadingIcon) is drawn beside the highlighted row.
     */
    private static void drawSelectionFrame2() {
        if (loadingIcon != null) {
            loadingIcon.sprite.draw(screenGraphics, 24, 70 + (comboStreak - menuIndex) * 28, false, false, loadingIcon.frameImage, 0);
        }
    }

    /**
     * Without a confirmed dialog the screen shows its empty panel.
     */
    private static void showPanel() {
        drawRoundedOutline(20, 96, 200, 128, 4, 7104883);
        drawRoundedFill(20, 116, 200, 108, 4, 13816534, true);
    }

    /**
     * Starts the demo of the level briefing at intro stage stage + 1.
     */
    static void advanceDemo(int stage) {
        demoRunning = true;
        introStage = stage + 1;
        introAnim.setFrameRange(stage, true);
    }

    /**
     * Plays the demo in its window; it ends when drawMenuFrame has gone back to stage 0.
     */
    private static void drawDemoPlayback() {
        drawMenuFrame(false);
        if (introStage == 0) {
            finishDemo(false);
        }
    }

    /**
     * Before the demo starts the window shows its still backdrop.
     */
    private static void updateDemoIntro() {
        menuActor.sprite.drawAt(screenGraphics, 70, 0, 27, 74, 0, 0);
    }

    /**
     * Stops the demo and leaves its backdrop in the window; again starts it over at stage 0.
     */
    private static void finishDemo(boolean again) {
        demoRunning = false;
        updateDemoIntro();
        if (again) {
            introStage = 0;
        }
    }

    /**
     * Marks a screen part for redrawing; GameState names the energy bar.
     */
    static void invalidate(int part) {
        if (part == energyBar) {
            fullRedraw = true;
        }
    }

    /**
     * Starts a band transition (drawBand) of the given style and speed from its first frame.
     */
    static void setTransition(int type, int speed) {
        resetTransition();
        transitionType = type;
        transitionSpeed = speed;
    }

    /**
     * The message just set is drawn on the next frame with the whole screen.
     */
    static void refreshScreen() {
        fullRedraw = true;
        animatingFlag = true;
    }

    /**
     * The end-of-period whistle may sound: sound is on.
     */
    static boolean canContinue() {
        return canRetreat;
    }

    /**
     * Replays the last moments from the ring buffer: screen 107 starts it from the oldest record
     * and shows it on screen 50.
     */
    static void startReplay() {
        highlightActive = true;
        setState(2);
        setState2(107);
    }

    static void endHighlight() {
        highlightActive = false;
        setState(4);
    }

    /**
     * Puts an effect of the given type at the screen point x, y into the next particleData slot;
     * size goes into bits 6 and 7 (-1 keeps 0), and mirrored sets bit 6 of the type byte's frame.
     */
    static void spawnEffect(boolean mirrored, int x, int y, int type, int size) {
        int off = effectSlot * 4;
        particleData[off] = type & 0x3F | (size < 0 ? 0 : size & 3) << 6;
        particleData[off + 1] = mirrored ? 64 : 0;
        particleData[off + 2] = x;
        particleData[off + 3] = y;
        if (++effectSlot >= 10) {
            effectSlot = 0;
        }
    }

    /**
     * True when the step from (x0, y0) to (x1, y1) crosses the line through (px, py) that is
     * square to the step, i.e. the point lies between the two ends of the step.
     */
    static boolean crossesLine(int px, int py, int x1, int y1, int x0, int y0) {
        long before = (long) (px - x0) * (x1 - x0) + (long) (py - y0) * (y1 - y0);
        long after = (long) (px - x1) * (x1 - x0) + (long) (py - y1) * (y1 - y0);
        return before >= 0 && after <= 0;
    }

    /**
     * Inverse of toScreen at height 0: the world point (in pixels, without the 8 fraction bits)
     * under the screen point x, y, left in targetX and targetY.
     */
    static void fromScreen(int x, int y) {
        toScreen(0, 0, 0);
        int originX = targetX;
        int originY = targetY;
        toScreen(256 << 8, 0, 0);
        int ax = targetX - originX;
        int ay = targetY - originY;
        toScreen(0, 256 << 8, 0);
        int bx = targetX - originX;
        int by = targetY - originY;
        int det = ax * by - ay * bx;
        int dx = x - originX;
        int dy = y - originY;
        targetX = det == 0 ? 0 : (dx * by - dy * bx) * 256 / det;
        targetY = det == 0 ? 0 : (ax * dy - ay * dx) * 256 / det;
    }

    /**
     * No key is held.
     */
    static boolean keysIdle() {
        return idleTicks == 0;
    }
}
