package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static SplashScreen engine;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static int phase;
    public static int[] flagBits;
    public static int[] levelIndexes;
    public static byte[] buffer;
    public static byte[][][] cellGrid;
    public static byte[] keyBuffer;
    public static int[] bubbleTypes;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static boolean paused;
    public static byte[] bgm;
    public static byte[] enemyStats;
    public static BitmapFont aimSprite;
    public static boolean paused2;
    public static int errorCode;
    public static int delayTicks;
    public static int idleTicks;
    public static int gameMode;
    public static int goalCount;
    public static boolean gameOver;
    public static boolean needsRedraw;
    public static int currentStep;
    public static int frameTick;
    public static int hitCount4;
    public static int hitCount3;
    public static int difficulty;
    public static int bonus;
    public static int fadeLevel;
    public static int bonusPoints;
    public static int lastTouch;
    public static int cameraX;
    public static int drawPanelIcons;
    public static int coverY;
    public static int bubbles;
    public static int loadStep = 0;
    public static int gumballs;
    static EffectSlot[] bodies = new EffectSlot[5];
    static byte[][] cells = new byte[5][5];
    public static int chainCount;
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
    public static int scrollX;
    public static int prevFlags;
    public static short[] shortTable;
    public static int boardX;
    public static int boardY;
    public static int launchY;
    public static int aimAngle;
    public static int prevAimAngle;
    public static int speedLevel;
    public static int aimSpeed;
    public static int shotSpeed;
    public static int attempts;
    public static int animStep;
    public static int animStep2;
    public static int swapCurrent;
    public static int swapNext;
    public static int currentBall;
    public static int nextBall;
    public static BitmapFont aimSheet;
    public static int dropCount;
    public static Sprite launcherSprite;
    public static Sprite ballSprite;
    public static Sprite nextBallSprite;
    public static int shiftFrames;
    public static int aimFrames;
    public static int armor;
    public static int brickCount;
    public static int hitCount2;
    static byte[] keyBuffer2 = new byte[21];
    public static int timerF;
    public static int guideY;
    public static int timerA;
    public static int timerB;
    public static short[] eventKeys;
    public static short[] eventKinds;
    public static boolean isAiming;
    public static BitmapFont blockSprite;
    public static boolean hasLoaded;
    public static int blockIndex;
    static Sprite[] blocks = new Sprite[10];
    public static Sprite bonusSprite;
    public static int coverX;
    static byte[] pendingBits = new byte[20];
    public static int nextBonus;
    public static int bonusBase;
    public static int startX;
    static int[] thresholds = new int[10];
    public static byte[] shotTable;
    public static int[] shotOrder;
    public static int levelIndex;
    public static int gapRows;
    public static int visibleCount;
    public static int altLaunch;
    public static int stageState;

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
                Unit anchor = body.anchor;
                int bodyIdxB = bodyIdxA;
                int x1 = body.offLeft + anchor.posX - margin;
                int x2 = body.offRight + anchor.posX + margin;
                int y1 = body.offTop + anchor.posY - margin;
                int y2 = body.offBottom + anchor.posY + margin;
                while (--bodyIdxB >= 0) {
                    EffectSlot body2 = bodies[bodyIdxB];
                    if (body2.unitCount > 0 && cells[bodyIdxA][bodyIdxB] == 0) {
                        Unit anchor2 = body2.anchor;
                        int otherX1 = body2.offLeft + anchor2.posX - margin;
                        int otherX2 = body2.offRight + anchor2.posX + margin;
                        int otherY1 = body2.offTop + anchor2.posY - margin;
                        int otherY2 = body2.offBottom + anchor2.posY + margin;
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
                Unit anchor = body.anchor;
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
                        Unit anchor2 = body2.anchor;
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
        body.anchor.velX = 0;
        body.anchor.velY = 0;
        moveGroupBy(bodyIdxA, body.anchor.posX - body.pivotX - deltaX, body.anchor.posY - body.pivotY - deltaY);
        EffectSlot body2 = bodies[bodyIdxB];
        body2.anchor.velX = 0;
        body2.anchor.velY = 0;
        moveGroupBy(bodyIdxB, body2.anchor.posX - body2.pivotX + deltaX, body2.anchor.posY - body2.pivotY + deltaY);
    }

    public static final boolean findNearest(int x, int y) {
        for (int i = 0; i < 5; ++i) {
            EffectSlot body = bodies[i];
            if (body.unitCount > 0) {
                Unit anchor = body.anchor;
                // The probe point is 2621440 (40 << 16) above each anchor. The first group in
                // index order within Manhattan distance 1310720 (20 << 16) wins, and its index
                // goes to chainCount.
                if (Unit.manhattan(x, y, anchor.posX, anchor.posY - 2621440) < 1310720) {
                    chainCount = i;
                    return true;
                }
            }
        }

        return false;
    }

    public static final void resetQueue() {
        prevFlags = 0;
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
        prevFlags = clearCount;
        clearCount = 0;
        int step = currentStep;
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

        if (Unit.frozenFlag) {
            clearCount |= 8;
        }

        int bits = 0;
        // value % divisor needs thresholds[1] to be nonzero whenever the target group's value is
        // positive. thresholds[6] and thresholds[7] are guarded by > 0 below for the same reason.
        int divisor = thresholds[1];
        if (Unit.foundTarget != null && Unit.foundTarget.cellIndex >= 0) {
            short value = bodies[Unit.foundTarget.cellIndex].value;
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
            if (frameTick > thresholds[6]) {
                clearCount |= 512;
            }

            if (frameTick > 0 && frameTick % thresholds[6] == 0) {
                clearCount |= 1024;
            }
        }

        if (thresholds[7] > 0) {
            if (hitCount4 > thresholds[7]) {
                clearCount |= 2048;
            }

            if (hitCount4 > 0 && hitCount4 % thresholds[7] == 0) {
                clearCount |= 4096;
            }
        }

        // collect the bits that were just set and just cleared
        levelTimer |= (prevFlags ^ clearCount) & clearCount;
        // Example: prev 0b0110 and now 0b0011 give rise 0b0001 in levelTimer and fall 0b0100 in
        // scrollX. Both only accumulate until processQueue clears them.
        scrollX |= (prevFlags ^ clearCount) & prevFlags;
    }

    public static final void initMenu() {
        boardX = 120;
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
        guideY = boardY - 52;
        aimAngle = 0;
        prevAimAngle = 0;
        aimSpeed = 0;
        shotSpeed = 25;
        attempts = 0;
        BitmapFont ballSheet = getSpriteDefault(69);
        nextBallSprite = makeSprite(ballSheet, 0, 0, 0, 0, 2, 2, true);
        setActive(nextBallSprite, true);
        ballSprite = makeSprite(ballSheet, 0, 0, 0, 0, 2, 2, true);
        setActive(ballSprite, true);
        launcherSprite = makeSprite(aimSheet, 0, boardX, boardY - 26, 0, 2, 2, true);
        showSprite(launcherSprite);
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
        guideY = boardY - 52;
        prevAimAngle = aimAngle;
        int freeMode = difficulty == 4 ? 0 : 1;

        if (isKeyHeld(2064)) {
            // Pressing the opposite way first drops the speed to zero for one frame. Holding adds
            // 294912 a frame, up to 9830400 (150 << 16). Releasing both keys stops at once.
            if (aimSpeed < 0) {
                aimSpeed = 0;
            } else {
                aimSpeed += 4 * 73728;
                if (aimSpeed > 640 * 15360) {
                    aimSpeed = 640 * 15360;
                }
            }
        } else if (isKeyHeld(8256)) {
            if (aimSpeed > 0) {
                aimSpeed = 0;
            } else {
                aimSpeed -= 4 * 73728;
                if (aimSpeed < -640 * 15360) {
                    aimSpeed = -640 * 15360;
                }
            }
        } else {
            aimSpeed = 0;
        }

        aimAngle += aimSpeed;
        if (aimAngle > speedLevel) {
            aimAngle = speedLevel;
        }

        if (aimAngle < -speedLevel) {
            aimAngle = -speedLevel;
        }

        if (prevAimAngle != aimAngle) {
            int baseFrame = 0;
            int frame;
            // left angles use the first half of the frames, right angles start at frame 26
            if (aimAngle <= 0) {
                // Example with dropCount 51: aimAngle -(219 << 16) gives frame 25, while +(219 <<
                // 16) gives 26 + 25 = 51, clamped to 50.
                frame = -aimAngle * (dropCount >> 1) / 219 >> 16;
            } else {
                frame = 26 + (aimAngle * (dropCount >> 1) / 219 >> 16);
                if (frame >= dropCount) {
                    frame = dropCount - 1;
                }
            }

            setSliderPos(launcherSprite, 0, frame);
        }

        // Event 40 saves the current step unless it is already paused in step 5. Events 41 and 39
        // restore it.
        if (consumeEvent(40)) {
            if (animStep != 5) {
                animStep2 = animStep;
            }

            animStep = 5;
        } else if (consumeEvent(38)) {
            isAiming = true;
        } else if (consumeEvent(39)) {
            isAiming = false;
            if (animStep == 5) {
                animStep = animStep2;
            }
        }

        if (animStep != 5) {
            int eventIndex = findEvent(eventKeys, eventKeys.length);
            if (eventIndex >= 0) {
                fireLeft(eventKinds[eventIndex]);
            }

            if (shiftFrames > 0) {
                // progress is shiftFrames / 4 in 16.16 form, from 1.0 down to 0.25. Over four
                // frames the ball slides from boardX + 30 toward boardX while the next ball rises
                // from boardY + 8 to boardY + 3.
                int progress = (shiftFrames << 16) / 4;
                int ballX = boardX + (30 * progress >> 16);
                int ballY = boardY + (2 * progress >> 16) - (sin(progress * 512 >> 16) * 20 >> 16);
                placeSprite(ballSprite, ballX, ballY - 26);
                int nextX = boardX + 30;
                int nextY = boardY + 2 + 6 * shiftFrames / 4;
                placeSprite(nextBallSprite, nextX, nextY - 26);
                --shiftFrames;
                // In difficulty 3 the visible count grows by gapRows each time a ball finishes
                // sliding in, capped at 11.
                if (difficulty == 3 && shiftFrames == 0 && visibleCount < 11) {
                    visibleCount += gapRows;
                    if (visibleCount > 11) {
                        visibleCount = 11;
                    }
                }
            } else {
                placeSprite(ballSprite, boardX, boardY - 26);
                placeSprite(nextBallSprite, boardX + 30, boardY + 2 - 26);
            }

            placeSprite(launcherSprite, boardX, boardY - 26);
            // timerB only counts down outside step 5, so a held pause delays the bonus display.
            if (--timerB == 0) {
                showBonus(bonusSprite, coverX, 2, true, -1, -1, 0);
            }
        }

        switch (animStep) {
            case 0:
                {
                    setActive(ballSprite, true);
                    setActive(nextBallSprite, true);
                    int bonusShown = timerB > 0 ? 1 : 0;
                    hasLoaded = bonusShown == 0;
                    if (bonusShown == 0 && !isAiming && (hasKeyState(262176) || consumeEvent(37))) {
                        // This break leaves the switch. In difficulty 4 firing is refused while
                        // units still move, while alerts exist, or while stageState is 2.
                        if (freeMode == 0 && Unit.anyMoving() || difficulty == 4 && (Unit.hasAlerts() || stageState == 2)) {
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

                        prepareShot();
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
                            swapCurrent = currentBall;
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
                    ++attempts;
                    // With no free unit no shot is launched, yet attempts still counts and the
                    // sequence still moves on.
                    Unit shot = Unit.allocUnit();
                    if (shot != null) {
                        int startY;
                        if (altLaunch > 0) {
                            startY = launchY;
                        } else {
                            startY = boardY;
                        }

                        shot.setPosition(boardX, startY - 26);
                        shot.velX = sin((aimAngle >> 16) + 512);
                        shot.velY = cos((aimAngle >> 16) + 512);
                        shot.velX *= shotSpeed;
                        shot.velY *= shotSpeed;
                        shot.kind = currentBall;
                    }

                    animStep = 2;
                    if (timerA >= 2) {
                        timerA = 0;
                        timerB = toTicks(3000);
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
                    currentBall = swapCurrent;
                    setSpriteFrame(ballSprite, currentBall, 2);
                    nextBall = swapNext;
                    setSpriteFrame(nextBallSprite, nextBall, 2);
                }

                if (!consumeEvent(49) && timerF >= 0) {
                    break;
                }

                animStep = 0;
                break;
            case 5:
                hasLoaded = false;
                if (consumeEvent(41)) {
                    animStep = animStep2;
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
        updateHud();
    }

    public static final void drawCornerIcons() {
        drawLeftIcons();
    }

    public static final void drawFooter() {
        drawRightIcons();
    }

    public static final int randomShot() {
        int mask = Unit.getKindMask();
        // With no kinds on the board, any of the eight kinds may come.
        return mask > 0 ? nthSetBit(mask, nextRandom(bitCount(mask)) + 1) : nextRandom(8);
    }

    public static final int pickRandom() {
        // In difficulty 3 the allowed kinds are the low shotTable[levelIndex] bits. An empty mask
        // or gameMode 4 allows all eight.
        int mask = difficulty == 3 ? (1 << shotTable[levelIndex]) - 1 : Unit.getKindMask();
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
                        nextBonus = bonusBase;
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

            armor = brickCount;
        }

        if (nextBonus == 0) {
            armor += hitCount2;
        }

        return kind;
    }

    public static final void drawHeader() {
        animStep = 3;
        animStep2 = 3;
        // The old next ball becomes current, so every call draws exactly one new random kind.
        currentBall = nextBall;
        nextBall = pickRandom();
        setSpriteFrame(ballSprite, currentBall, 2);
        setActive(ballSprite, true);
        placeSprite(ballSprite, boardX + 30, boardY + 2 - 26);
        setSpriteFrame(nextBallSprite, nextBall, 2);
        setActive(nextBallSprite, true);
        // The next-ball sprite is parked off screen at y -100 until the slide in updateGame places
        // it. shiftFrames starts that four-frame slide.
        placeSprite(nextBallSprite, 0, -100);
        shiftFrames = 4;
    }

    public static final void fireLeft(int kind) {
        swapCurrent = kind;
        startSpriteAnim(spawnSprite(Unit.effectSprites, 0, boardX, boardY - 26, 0, 1, 1, true, false, -1, -1, 49), 48);
        animStep = 4;
        timerF = 16;
    }

    public static final void fireRight(int kind) {
        swapNext = kind;
        startSpriteAnim(spawnSprite(Unit.effectSprites, 0, boardX + 30, boardY + 2 - 26, 0, 1, 1, true, false, -1, -1, 49), 48);
        animStep = 4;
        timerF = 16;
    }

    public static final void removeSprites() {
        if (ballSprite != null) {
            short spriteX = ballSprite.posX;
            short spriteY = ballSprite.posX;
            detachSprite(ballSprite);
            spawnSprite(Unit.actionSprite, 0, spriteX, spriteY - 26, 3, 0, 1, true, true, -1, -1, 0);
        }

        if (nextBallSprite != null) {
            short spriteX = nextBallSprite.posX;
            short spriteY = nextBallSprite.posX;
            detachSprite(nextBallSprite);
            spawnSprite(Unit.actionSprite, 0, spriteX, spriteY - 26, 3, 0, 1, true, true, -1, -1, 0);
        }

        detachSprite(launcherSprite);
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
            for (int steps = 10 - i; steps-- > 0; updateChannel(blocks[i])) {
            }
        }

        blockIndex = 0;
        hasLoaded = false;
    }
}
