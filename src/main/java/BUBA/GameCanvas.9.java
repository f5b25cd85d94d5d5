package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. Each tick method returns at once unless gameMode matches its
 * mode (3, 4, 5 or 6).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static SplashScreen engine;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static long lastFrameTime;
    public static int tickCount;
    public static int frameIndex;
    public static byte[][][] levelRoutes;
    public static byte[] keyBuffer;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int gameState;
    public static int levelId;
    public static boolean groupBusy;
    public static BitmapFont iconFont;
    public static Graphics backBuffer;
    public static int selection;
    public static boolean needsRedraw;
    public static int pendingMode;
    public static int stateId;
    public static int gameMode;
    public static int levelIndex2;
    public static int ringCount;
    public static boolean gameOver;
    public static boolean eventRaised;
    public static int currentStep;
    public static int stepTicks;
    public static boolean sceneReady;
    public static int difficulty;
    public static int stageKind;
    public static int itemsHeld;
    public static int displayState;
    public static int totalCount;
    public static int remainingCount;
    static byte[] moveBuffer = new byte[2048];
    public static Image logoImage = null;
    public static int noticeId;
    public static int noticeTimer;
    static int[] boundsBuffer = new int[4];
    public static int headerStyle;
    public static int menuStyle;
    public static int activeCount;
    public static int progressRange;
    public static int progressValue;
    public static int activeLimit;
    /**
     * Indexed by level in loadLevel, by track in tickTracks and by group when items spawn.
     */
    static EffectSlot[] bodies = new EffectSlot[5];
    static byte[][] slotGrid = new byte[5][5];
    static int[] cells = new int[50];
    public static int baseX;
    public static int baseY;
    public static int shiftOriginX;
    public static int shiftOriginY;
    public static int dragOffset;
    public static int attempts;
    public static int roundTicks;
    public static int roundSeed;
    public static int roundState;
    public static int roundCombo;
    public static int overlayY;
    public static short[] textOffsets;
    public static Sprite bonusSprite;
    public static int coverX;
    public static int coverY;
    public static Sprite currentOverlay;
    public static int markerX;
    public static int markerFrame;
    public static int markerTimer;
    public static int markerY;
    public static Sprite extraSprite;
    public static int extraX;
    public static int extraFrame;
    public static int extraY;
    public static int footerX;
    public static int footerFrame;
    public static int footerY;
    public static final int LONG_WAIT = scaleTime(6000);
    public static int bonusTotal;
    public static int bonusEarned;
    public static int timeLeft;
    public static int timeLimit;
    static int[] thresholds = new int[10];
    public static BitmapFont hudSprite;
    public static int pointCount;
    public static int cooldown;
    static int[] pointX = new int[16];
    static int[] pointY = new int[16];
    public static int cooldownStep;
    public static int trackCount;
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
    public static Sprite mainCell;
    public static final int CONFIRM_WAIT = scaleTime(500);
    public static int phase;
    public static int lessonType;
    public static int lessonStep;
    public static int delayTicks;
    public static boolean turnLeft;
    public static boolean movingLeft;
    public static boolean movingRight;
    // Tutorial hint per lesson step: shown at the start, on success and on retry.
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
    public static int popupFrame;
    public static boolean popupDone;
    public static boolean popupRising;
    public static boolean popupActive;
    public static boolean popupHeld;
    public static Sprite popupSprite;
    static Sprite[] bubbleCells = new Sprite[4];
    static Sprite[] bubbleIcons = new Sprite[4];
    static int[] bubbleX = new int[4];
    static int[] bubbleY = new int[4];
    /**
     * -1 marks a free bubble.
     */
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
    public static int trackSpeed;
    public static int trackSpacing;
    public static int trackHalfSpan;
    public static int minGap;
    public static int maxGap;
    public static int nextSpawnTimer;
    static int[] trackPos = new int[7];
    static int[] trackY = new int[7];
    public static int itemCount;
    public static int itemSpawned;
    public static int lastSpawnStep;
    static byte[] itemKind = new byte[20];
    static short[] itemStep = new short[20];
    static short[] itemX = new short[20];
    static byte[] itemSpeed = new byte[20];
    public static int pageCount;
    public static int pageIndex;
    public static int returnState;
    public static boolean sharedTitle;
    public static short[] pageTitles;
    public static short[] pageHeadings;
    public static short[] pageBodies;
    public static short[] pageFonts;
    public static byte[] pageFrames;
    public static byte[] pageVariants;
    public static BitmapFont pageFont;
    public static int loadedFontId;
    public static byte[] slashGlyph = {47};
    public static byte[] counterDigits = {0, 0};
    public static int hintX;
    public static int hintY;
    public static int hintZ;
    public static byte hintFrame;
    static int[] cheatCodes = new int[4];

    public static final void loadLevel(DataInputStream stream) {
        try {
            // levelIndex2 must be 0 to 4 to index bodies. Any exception skips the rest, including
            // the lane reset.
            currentLevel2 = levelIndex2;
            Unit.loadUnits(stream);
            Unit.isMenuOpen = true;
            Unit ring = bodies[currentLevel2].unit;
            if (ring != null) {
                ring.setPosition(120, 17);
            }
            laneStep = 13;
            laneX = 320;
            prevLaneX = 320;
            lastLaneX = laneX;
            levelDone = false;
            if (cheatCodes[0] == 1026) {
                pendingMode = 3;
            }
        } catch (Exception ignored) {}
    }

    public static final void tickPlayState() {
        if (gameMode == 3 && !gameOver) {
            if (mainCell == null) {
                mainCell = createSprite(leftButton, 0, 120, 320, 0, 3, 2, false);
            }
            // At difficulty 4, tickStageSequence decides when the stage ends.
            if (Unit.allCleared && difficulty != 4) {
                queueEvent(50);
            }
            // The lane moves up one laneStep only after all units have stopped: 320 becomes 307
            // with the step of 13.
            if (levelDone && !Unit.isBusy() && !gameOver) {
                laneX -= laneStep;
                levelDone = false;
                Unit.isMenuOpen = true;
            }
            // The two moves before the threshold start shakes of 24 and then 36 ticks.
            if (Unit.moved && Unit.moveCount == thresholds[8] - 2) {
                startShift(24, 1);
            }
            if (Unit.moved && Unit.moveCount == thresholds[8] - 1) {
                startShift(36, 1);
            }
            // Reaching the threshold resets the move count and stops any shake. The lane itself
            // moves later, once the units are idle.
            if (Unit.moveCount >= thresholds[8]) {
                levelDone = true;
                Unit.moveCount = 0;
                pendingStage = 0;
            }
            // progressRange must not be zero. For example, a value of 61 with a range of 50 gives
            // 100.
            setProgress((progressValue - 11) * 100 / progressRange);
            selection = -1;
            int y = laneX;
            // Shake: alternate the offset sign every tick while a shift is pending.
            if (pendingStage > 0) {
                // With a direction of 1, the drawn lane jitters by one pixel either way.
                y += (pendingStage & 1) == 0 ? shiftDirection : -shiftDirection;
                pendingStage--;
            }
            baseY = y;
            footerY = y;
            extraY = y;
            markerY = y;
            coverY = y;
            drawSpriteAt(mainCell, 120, y);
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
        drawHeader();
        overlaySprite.drawFrame(graphics, 0, 120, overlayY);
    }

    public static final void exitPlayState() {
        if (gameMode != 3) {
            return;
        }
        backImage = null;
        backGraphics = null;
        pushState(83);
        leftButton = null;
        mainCell = null;
        pushState(64);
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
        applyShift();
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
        switch (phase) {
            case 0:
                // Set up the lesson step and show its opening hint.
                startAnimation(bonusSprite, coverX, 2);
                startAnimation(currentOverlay, markerX, 2);
                startAnimation(extraSprite, 0, 2);
                hintX = posX1[lessonStep];
                hintY = posY1[lessonStep];
                hintZ = posZ1[lessonStep];
                hintFrame = frame1[lessonStep];
                fade(20);
                stepTicks = 0;
                turnLeft = false;
                delayTicks = 0;
                movingLeft = false;
                movingRight = false;
                Unit.popped = false;
                Unit.missed = false;
                attempts = 0;
                // Held items are stashed and zeroed so lesson type 5 counts from zero and type 2
                // can fail on any pickup. They are restored in phase 2 before the reload.
                heldBackup = itemsHeld;
                itemsHeld = 0;
                phase = 1;
                break;
            case 1:
                {
                    // Wait until the lesson's goal is met, or until a retry is due.
                    boolean done = false;
                    int retry = stepTicks > thresholds[6] ? 1 : 0;
                    if (lessonType == 0) {
                        switch (lessonStep) {
                            case 0:
                                if (consumeEvent(25)) {
                                    retry = 1;
                                    break;
                                }
                                // 4587520 is 70 << 16, on the same 16.16 scale as the other
                                // positions here. Raising event 25 instead of dragging far enough
                                // counts as a retry.
                                done = dragOffset > 4587520;
                                break;
                            case 1:
                                if (consumeEvent(25)) {
                                    retry = 1;
                                    break;
                                }
                                done = dragOffset < -4587520;
                                break;
                            case 2:
                                done = turnLeft;
                                // delayTicks is rewritten on every waiting tick, so once the goal
                                // is met phase 2 always counts down from CONFIRM_WAIT. Lesson type
                                // 0, steps 0 and 1 leave it at the 0 set in phase 0, so their
                                // phase 2 lasts a single tick.
                                delayTicks = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                    } else if (lessonType == 1) {
                        done = turnLeft;
                        delayTicks = CONFIRM_WAIT;
                    } else if (lessonType == 2) {
                        switch (lessonStep) {
                            case 0:
                                done = turnLeft;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            case 1:
                                done = activeCount > activeLimit && !Unit.popped;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            case 2:
                                done = activeCount > activeLimit + 3;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                        if (itemsHeld != 0) {
                            retry = 1;
                            done = false;
                        }
                    } else if (lessonType == 3) {
                        switch (lessonStep) {
                            case 0:
                                done = movingRight;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            case 1:
                                done = movingLeft;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            case 2:
                                done = turnLeft;
                                delayTicks = CONFIRM_WAIT;
                                break;
                            default:
                                break;
                        }
                    } else if (lessonType == 4) {
                        done = activeCount <= activeLimit - 6;
                        delayTicks = CONFIRM_WAIT;
                    } else if (lessonType == 5) {
                        done = itemsHeld == 1;
                        delayTicks = CONFIRM_WAIT;
                    } else {
                        done = consumeEvent(25);
                        delayTicks = CONFIRM_WAIT;
                    }
                    // A miss that leaves no unit moving and nothing popped forces a retry in every
                    // lesson except type 2, step 2.
                    if (Unit.missed && !Unit.isMoving() && !Unit.popped && (lessonType != 2 || lessonStep != 2)) {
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
                        levelIndex2++;
                        phase = 2;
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
                if (delayTicks == 0 && levelIndex2 >= ringCount) {
                    fade(20);
                } else if (delayTicks < 0) {
                    if (levelIndex2 >= ringCount) {
                        fade(20);
                        queueEvent(50);
                    } else {
                        Unit.resetPool();
                    }
                    queueEvent(40);
                    phase = 3;
                    itemsHeld = heldBackup;
                }
                delayTicks--;
                break;
            case 3:
                reloadStage();
                roundTicks = 0;
                roundCombo = 0;
                timeLeft = timeLimit;
                roundSeed = pickRandom();
                beginRound();
                fade(20);
                phase = 0;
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
        phase = 2;
    }

    public static final void closePopup() {
        popupFont = null;
        popupActive = false;
        popupHeld = false;
        popupSprite = null;
    }

    public static final void openPopup(int x, int y, BitmapFont font, int frame, boolean rising) {
        popupX = x;
        popupY = y;
        popupFont = font;
        popupFrame = frame;
        System.out.println("It is confirm sounds..........");
        playSound(233);
        popupDone = false;
        popupRising = rising;
        popupActive = true;
    }

    public static final void movePopup(int x, int y, boolean rising) {
        // Without a font, the popup is just marked done and stays hidden.
        if (popupFont != null) {
            popupX = x;
            popupY = y;
            popupDone = false;
            popupActive = true;
            popupRising = rising;
        } else {
            popupDone = true;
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
                    popupDone = true;
                    popupActive = false;
                }
            } else {
                popupY += 12;
                if (popupY > 320) {
                    popupDone = true;
                    popupActive = false;
                }
            }
        }
    }

    public static final void invalidatePopup() {
        if (popupActive) {
            popupFont.getFrameBounds(boundsBuffer, popupFrame, 0, 0, 0, 0, 0);
            // The rectangle is taken at the position last drawn, not the current one, so the old
            // image is erased. Call this before drawPopup, which updates that position. Bounds are
            // in 1/256 pixel and subtraction binds before >>: left -2560, right 5120 gives x
            // offset -10 and width 30.
            markDirty(popupDrawnX + (boundsBuffer[0] >> 8), popupDrawnY + (boundsBuffer[1] >> 8),
                    boundsBuffer[2] - boundsBuffer[0] >> 8, boundsBuffer[3] - boundsBuffer[1] >> 8, true);
        }
    }

    public static final void drawPopup() {
        if (popupActive) {
            popupFont.drawFrame(graphics, popupFrame, popupX, popupY);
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
                pointX[point] = in.readShort() * 240 / 1000;
                pointY[point] = in.readShort() * 320 / 1000;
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
        hudSprite = loadSprite(72);
        for (int bubble = 0; bubble < bubbleCount; bubble++) {
            // -1 marks a bubble as free, so it picks up a route on its first tick.
            bubbleRoute[bubble] = -1;
        }
        routeCursor = 0;
        setTimerValue(remainingCount);
    }

    public static final void tickBubbles() {
        if (gameMode != 4) {
            return;
        }
        if (currentStep == 0) {
            return;
        }
        if (currentStep == 1) {
            for (int bubble = 0; bubble < bubbleCount; bubble++) {
                bubbleCells[bubble] = createSprite(hudSprite, 0, 0, 0, 0, 2, 1, false);
                setAnimation(bubbleCells[bubble], 0, 1);
                bubbleIcons[bubble] = createSprite(loadSprite(69), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int bubble = 0; bubble < bubbleCount; bubble++) {
            // A free bubble takes the next route and carried item from the route data.
            if (bubbleRoute[bubble] < 0) {
                bubbleRoute[bubble] = routeData[routeCursor++];
                bubbleItem[bubble] = routeData[routeCursor++];
                if (bubbleItem[bubble] >= 0) {
                    startAnimation(bubbleIcons[bubble], bubbleItem[bubble], 2);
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
            bubbleForward[bubble] = pointX[from] < pointX[to];
            setAnimation(bubbleCells[bubble], bubbleForward[bubble] ? 1 : 0, 1);
            if (steps > 0) {
                // bubbleStep runs from 1 to steps, so the last tick of a segment lands exactly on
                // the target point. For example, x from 40 to 200 over 8 steps is 80 at step 2. A
                // segment with steps of 0 or less keeps the previous position.
                bubbleX[bubble] = pointX[from] + (pointX[to] - pointX[from]) * bubbleStep[bubble] / steps;
                bubbleY[bubble] = pointY[from] + (pointY[to] - pointY[from]) * bubbleStep[bubble] / steps;
            }
            drawSpriteAt(bubbleCells[bubble], bubbleX[bubble], bubbleY[bubble]);
            drawSpriteAt(bubbleIcons[bubble], bubbleX[bubble], bubbleY[bubble]);
            setVisible(bubbleIcons[bubble], bubbleItem[bubble] >= 0);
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
            if (unit.intersects(bubbleX[bubble] - 15, bubbleY[bubble] - 15, 30, 30)) {
                startAnimation(bubbleCells[bubble], bubbleForward[bubble] ? 3 : 2, 1);
                Unit.popped = true;
                Unit.setTarget(unit, 0, false);
                loadScreen(0);
                // A popped bubble releases its carried item as a pickup.
                if (bubbleItem[bubble] >= 0) {
                    Unit drop = Unit.allocUnit();
                    drop.kind = bubbleItem[bubble];
                    drop.owner = -2;
                    drop.setPosition(bubbleX[bubble], bubbleY[bubble]);
                    drop.flags |= 0x100000;
                    remainingCount--;
                    setTimerValue(remainingCount);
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
            int count = in.readInt();
            for (int track = 0; track < count; track++) {
                trackY[track] = in.readShort() * 320 / 1000 << 16;
            }
            totalCount = in.readInt();
            remainingCount = totalCount;
            trackSpeed = (in.readInt() << 16) / 13;
            trackSpacing = in.readInt() << 16;
            minGap = scaleTime(in.readInt());
            maxGap = scaleTime(in.readInt());
            // Example: 3 tracks spaced 40 px give a half span of 60 px, so the positions are 80,
            // 120 and 160.
            trackHalfSpan = trackCount * trackSpacing >> 1;
            // 7864320 is the screen centre x (120) in 16.16 fixed point.
            for (int track = 0; track < trackCount; track++) {
                trackPos[track] = 7864320 + track * trackSpacing - trackHalfSpan + (trackSpacing >> 1);
            }
            setTimerValue(remainingCount);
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
            if (slot.state == 0) {
                // A new body is placed only while its track is outside the screen, widened by half
                // a spacing on each side (15728640 is 240 in 16.16), so bodies never appear in
                // view.
                if (!gameOver && (pos < minVisible || pos > maxVisible)) {
                    createSlotAt(track, track, pos, trackY[track]);
                }
            } else {
                slot.unit.posX = pos;
            }
        }
        // A timer of -1 means no gap has been picked yet. At 0 a ring spawns and the timer drops
        // to -1, so the next tick picks a new gap between minGap and maxGap.
        if (nextSpawnTimer == 0) {
            int value = randomInRange(64, 256);
            spawnRing(value, (value & 1) == 0);
        } else if (nextSpawnTimer < 0) {
            nextSpawnTimer = randomInRange(minGap, maxGap);
        }
        nextSpawnTimer--;
    }

    public static final void countDown(int id) {
        if (gameMode != 5 && gameMode != 6) {
            return;
        }
        // After game over the count stays fixed, but the display is still refreshed.
        if (!gameOver) {
            remainingCount--;
            if (remainingCount == 0) {
                queueEvent(50);
            }
        }
        setTimerValue(remainingCount);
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
            setTimerValue(remainingCount);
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
                if (itemStep[item] == currentStep) {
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
        setTimerValue(remainingCount);
    }

    public static final void collectItem(Unit unit) {
        itemsHeld--;
        remainingCount++;
        // Each pickup lowers the cooldown by cooldownStep. Once it reaches 0, tickItems raises
        // event 51.
        cooldown -= cooldownStep;
        removeEvent(unit.owner);
    }

    public static final void spawnItem(int group, int item) {
        if (item >= itemCount) {
            return;
        }
        bodies[group].mode = 4;
        // Items start at y -14 (-917504 in 16.16), above the top edge.
        createSlotAt(itemKind[item], group, itemX[item] << 16, -917504);
        bodies[group].speed = (itemSpeed[item] << 16) / 13;
        itemSpawned++;
    }

    public static final void handleMenuKeys() {
        if (hasKeyState(65536)) {
            switchState(returnState);
        } else if (hasKeyState(2064)) {
            // Adding pageCount keeps the index non-negative: page 0 goes back to the last page.
            // pageCount must be above 0.
            pageIndex = (pageIndex - 1 + pageCount) % pageCount;
            needsRedraw = true;
        } else if (hasKeyState(8256)) {
            pageIndex = (pageIndex + 1) % pageCount;
            needsRedraw = true;
        }
    }

    public static final void renderMenu() {
        if (needsRedraw) {
            clearMenuArea();
            drawTitle(graphics, 1846, -1);
            if (sharedTitle) {
                drawMenuText(graphics, pageTitles[0]);
            } else {
                drawMenuText(graphics, pageTitles[pageIndex]);
            }
            BitmapFont font = sprites[0];
            // A page with a picture font draws its picture at y 111 and moves the body text down
            // to 141.
            if (pageFonts[pageIndex] >= 0) {
                font.drawString(graphics, getText(pageHeadings[pageIndex]), 120, 78, 3);
                // Load the page's picture font only when it changes.
                if (pageFonts[pageIndex] != loadedFontId) {
                    pageFont = loadFont(pageFonts[pageIndex], false);
                    loadedFontId = pageFonts[pageIndex];
                    pageFont.preload = true;
                    pageFont.persistent = true;
                }
                pageFont.setVariant(pageVariants[pageIndex]);
                pageFont.drawFrame(graphics, pageFrames[pageIndex], 120, 111);
                byte[] body = getText(pageBodies[pageIndex]);
                font.layoutText(body, 220, false);
                font.setScroll(0);
                drawWrappedText(font, graphics, body, 120, 141, 17, 0, 10);
            } else {
                font.drawString(graphics, getText(pageHeadings[pageIndex]), 120, 78, 3);
                byte[] body = getText(pageBodies[pageIndex]);
                font.layoutText(body, 220, false);
                font.setScroll(0);
                drawWrappedText(font, graphics, body, 120, 111, 17, 0, 10);
            }
            drawFramedBox(graphics, 0, 268, 240, 24);
            font.setScroll(0);
            font.drawString(graphics, slashGlyph, 120, 280, 3);
            // The current page number goes left of the slash and the total goes right of it. Both
            // share the two-byte counterDigits buffer, so each number is drawn before the next one
            // is formatted.
            formatNumber(pageIndex + 1, counterDigits, 0);
            transformText(counterDigits, 1);
            font.drawString(graphics, counterDigits, 100, 280, 3);
            formatNumber(pageCount, counterDigits, 0);
            font.drawString(graphics, counterDigits, 140, 280, 3);
            iconFont.drawFrameAt(graphics, 8, 0, 16, 280);
            iconFont.drawFrameAt(graphics, 9, 0, 224, 280);
        }
    }
}
