package RF08;

// One side of the match with its eleven units, plus the static state
// shared by both sides.
public class GameState {
    public static GameState[] boards;
    public static GameState active2;
    public static GameState activeAi;
    public boolean mirrored;
    public static int level = 1;
    public Unit[] units = new Unit[11];
    public Unit focus;
    public int side;
    public int mode;
    public int facing = -1;
    public int homeX;
    public int damage;
    public int lastTarget = -1;
    public static int count;
    public int blocked;
    private int formation = 0;
    private static int enemyLives;
    public static int bestStreak;
    public static int enemyY;
    public boolean[] engaged = new boolean[11];
    public static int turnCount;
    public static int roundCount;
    public int attackPower = 0;
    private int[] unitOrders = new int[11];
    private static int[][] formationTable = new int[5][4];
    public int gap;
    private static int[][] commandQueue = new int[10][3];
    private static int queueHead = 0;
    private static int queueTail = 0;
    private static int[] queueOwners = new int[10];
    private int frontLine;
    public static boolean paused;
    static Unit markedUnit;
    public static int levelId;
    private int[] pendingCommands = new int[11];
    private static boolean autoPlay;
    private static int targetX;
    private static int targetY;
    private static int cachedX;
    private static int cachedY;
    private static boolean alerted;
    private static int idleTicks;
    private static int currentSide = 2;
    /**
     * Static initialisers run in textual order, so this copies currentSide's value of 2.
     */
    private static int previousSide = GameState.currentSide;
    public int forwardLimit;
    public int backLimit;
    private long engageTicks;
    /**
     * This is the inner bound of the |x| band used for order 17. It is 300 whole units.
     */
    private static int innerZone = 76800;
    public static int playerArenaSide = -1;
    private static boolean forceRefresh;
    public static int activeLane;
    public static int subState;
    /**
     * Both this and defaultDifficulty start as subState's default value of 0.
     */
    public static int lastPhase = GameState.subState;
    public static int defaultDifficulty = GameState.subState;
    public static int cursorStep;
    private static boolean crossing;
    public static boolean aggressive2;
    public static int shotSide;
    public static boolean replayPending = false;
    public static boolean isReplay = false;
    public static int phaseTicks = 0;
    public int bonusA;
    public int bonusB;
    public int headingDelta;
    public static int matchStage;
    public static long lastUpdateTime = 0L;
    public static int attemptsTotal;
    public static int missesTotal;
    public static boolean alertShown = false;
    public int aimDirection2;

    public static void updateLanes() {
        if (Unit.target == null) {
            currentSide = 2;
        } else {
            currentSide = Unit.target.arena.side;
        }
        // This is true only on the tick when the side holding Unit.target changes, with 2 standing
        // for no holder. previousSide starts at 2, so a first call with no target does not count
        // as a change.
        autoPlay = currentSide != previousSide;
        previousSide = currentSide;

        if (autoPlay || matchStage == 40 && GameCanvas.phase2 == 6) {
            if (currentSide == 2) // neutral
            {
                GameState.cachedX = Actor.playerActor.lastGroundX;
                GameState.cachedY = Actor.playerActor.lastGroundY;
            } else {
                GameCanvas.showHud = currentSide == 0;

                boards[currentSide].facing = 1;
                boards[1 - currentSide].facing = -1;
                recordPlayerPosition();
            }
        }

        if (playerArenaSide != 0) {
            boards[activeLane].facing = 1;
            boards[1 - activeLane].facing = -1;
        }
        if (Actor.dropRequested || playerArenaSide == 4) {
            active2.layoutUnits(0);
            activeAi.layoutUnits(0);
        } else {
            active2.layoutUnits(active2.toCell(Actor.playerActor.posX));
            activeAi.layoutUnits(activeAi.toCell(Actor.playerActor.posX));
        }

        alerted = false;
        // When no side holds the target and playerArenaSide is 0, this falls to the else branch
        // and forces an alert every 16 ticks, namely when the low four bits of elapsedTime are
        // zero.
        if (!autoPlay && !forceRefresh && (currentSide != 2 || playerArenaSide != 0 || (GameCanvas.elapsedTime & 0xFL) != 0L)) {
            if (playerArenaSide == 0) {
                if (Unit.target != null) {
                    // The positions carry 8 fraction bits. The shift gives whole units, so the
                    // 96-unit threshold equals 24576 raw.
                    int deltaX = ((Unit.target.posX - GameState.targetX) >> 8);
                    int deltaY = ((Unit.target.posY - GameState.targetY) >> 8);
                    if (deltaX < 0)
                        deltaX = -deltaX;
                    if (deltaY < 0)
                        deltaY = -deltaY;
                    alerted = deltaX >= 96 || deltaY >= 96;
                    if (alerted)
                        recordPlayerPosition();
                } else if (GameState.cachedX != Actor.playerActor.lastGroundX || GameState.cachedY != Actor.playerActor.lastGroundY) {
                    alerted = true;
                    GameState.cachedX = Actor.playerActor.lastGroundX;
                    GameState.cachedY = Actor.playerActor.lastGroundY;
                }
            }
        } else
            alerted = true;

        // An alert is forced after 30 quiet ticks when playerArenaSide is 0, and after 120
        // otherwise. It is never forced when playerArenaSide is 4.
        if (playerArenaSide != 4 && idleTicks > (playerArenaSide == 0 ? 30 : 120) && (playerArenaSide == 0 || subState != 0))
            alerted = true;

        // The idle count restarts whenever this tick raised an alert.
        idleTicks = alerted ? 0 : idleTicks + 1;
        // track the frontmost outfield x on each side; the opposing board
        // keeps it as its front line.
        int furthestX = Actor.playerActor.posX;
        for (int side = 0; side < 2; side++) {
            GameState board = boards[side];
            for (int i = 0; i < 11; i++) {
                Unit unit = board.units[i];
                if (unit.state != 0)
                    continue;

                // Unit 0 is skipped when finding the front line, but its heading and distance are
                // still refreshed below.
                if (i != 0) {
                    int gridX = unit.posX;

                    // The opposing board's mirrored flag sets which way counts as further forward.
                    boolean x = boards[1 - side].mirrored ? gridX > furthestX : gridX < furthestX;

                    if (x)
                        furthestX = gridX;
                }
                int dx = Actor.playerActor.posX - unit.posX;
                int dy = Actor.playerActor.posY - unit.posY;
                unit.heading = Unit.angleOf(dx, dy);
                unit.distance = GameCanvas.approxLength(dx, dy);
                unit.ready = false;
            }
            // The front line of the opposing board is stored in cells, not in raw x.
            boards[1 - side].frontLine = boards[1 - side].toCell(furthestX);
        }
    }

    // set each outfield unit's range and speed bonus from how far x lies
    // toward this side's forward or back limit.
    public void layoutUnits(int x) {

        // The shift binds after the addition, so this is (attackSetting - 2) >> 1, not 3 plus a
        // halved offset. For example, attackSetting 5 gives 3 >> 1 = 1.
        int sideOffset = mode == 0 ? 3 + (GameCanvas.attackSetting - 5) >> 1 : 3;
        // This parses as (5 - defenceSetting) >> 1. For example, defenceSetting 1 gives 2, and
        // defenceSetting 5 gives 0.
        int altAngle = mode == 0 ? 5 - GameCanvas.defenceSetting >> 1 : 0;

        int angle = 0;
        for (int i = 1; i < 11; i++) {
            Unit unit = units[i];
            if (unit.state != 0) {
                continue;
            }
            if (facing == 1) {
                // x is a parameter and is clamped in place, so the clamped value also holds for
                // every later unit in the loop.
                if (x > forwardLimit)
                    x = forwardLimit;

                // This interpolates linearly from lastPhase at x = -16 to lastStep at x =
                // forwardLimit. For example, with lastPhase 2, lastStep 10, forwardLimit 16 and x
                // 0, the result is 2 + 8*16/32 = 6. forwardLimit must not equal -16.
                unit.rangeBonus = unit.lastPhase + ((unit.lastStep - unit.lastPhase) * (x - -16)) / (forwardLimit - -16);
                if (Actor.dropRequested || playerArenaSide == 4) {
                    if (unit.rank == 2)
                        unit.rangeBonus -= 5;
                    else if (unit.rank == 1)
                        unit.rangeBonus -= 3;
                    else if (unit.rank == 3)
                        unit.rangeBonus -= 7;
                } else
                    unit.rangeBonus += sideOffset;

                unit.speedBonus = units[i].moraleBonus;

            } else {
                if (unit.rank == 1 && x <= unit.lastPhase + 3 && x < -8) {
                    unit.rangeBonus = x < -13 ? x : x - 3;
                    int n = x - unit.lastPhase - 3;
                    // angle only ever decreases (it stays 0 or below). It carries over to the
                    // units that follow in this loop, so a deep rank-1 unit pulls every later
                    // interpolated unit back by the same amount.
                    angle = angle > n ? n : angle;
                } else {
                    if (x < -8) {
                        if (x < backLimit)
                            x = backLimit;
                    } else {
                        if (x < backLimit + 1)
                            x = backLimit + 1;
                    }
                    // This interpolates from lastStep at x = 16 down to lastPhase at x =
                    // backLimit, and the clamps above keep x at or above backLimit. For example,
                    // with lastStep 10, lastPhase 2, backLimit -16 and x 0, the result is 10 -
                    // 8*16/32 + angle = 6 + angle.
                    unit.rangeBonus = unit.lastStep - ((unit.lastStep - unit.lastPhase) * (16 - x)) / (16 - backLimit) + angle;
                }

                unit.rangeBonus += altAngle;
                if (unit.rank == 3 && unit.rangeBonus > 0)
                    unit.rangeBonus = unit.rangeBonus >> 1;

                if (unit.rank == 3)
                    unit.speedBonus = unit.moraleBonus;
                else if (unit.rank == 1)
                    unit.speedBonus = x < -8 ? (unit.moraleBonus * 2) / 3 : (unit.moraleBonus * 3) >> 2;
                else
                    unit.speedBonus = (unit.moraleBonus * 3) >> 2;
            }
        }
    }

    private void launchUnit() {
        engaged[0] = true;
        // n is used only on the non-active lane, where unit 0 is sent to a fixed point on its own
        // end line.
        int n;
        if (side == activeLane) {
            steerTowardTarget();
            focus.idleTimer = 18;
        } else {
            // This parses as (528 - 0 or 8) << 8. With playerArenaSide 8 it gives 135168;
            // otherwise it gives 133120. It is negated below for the mirrored side.
            n = 528 - (playerArenaSide == 8 ? 0 : 8) << 8;
            if (mirrored) {
                n = -n;
            }

            focus.lastGroundX = n;
            focus.lastGroundY = 0;
            focus.idleTimer = 18;
        }
    }

    private void holdPosition() {
        engaged[0] = true;
        if (focus.selected) {

            if (focus.lastOrder != 16) {
                clearCommandsFor(0);
                focus.idleTimer = 16;
            }
        } else if (focus.lastOrder == 17)
            focus.idleTimer = 17;
        else {
            focus.idleTimer = 14;
            engageTicks = 0L;
        }
    }

    public boolean isReadyToEngage() {
        // Unit 0 must be the side's nearest unit to the player, and the player's y must lie
        // strictly within ±24192 raw.
        return Unit.findNearest(side, true).index == 0 && Actor.playerActor.posY < 24192 && Actor.playerActor.posY > -24192;
    }

    // move the focus unit's target point out from the goal line toward
    // the player, further when the player is close and in play.
    // returns whether the target point changed.
    private boolean steerTowardTarget() {
        final int base = mirrored ? -134912 : 134912;

        int prevX = focus.lastGroundX;
        int prevY = focus.lastGroundY;
        int x;
        int y;
        if (Actor.mode2 != 1 && Actor.mode2 != 2 && Actor.mode2 != 10 && Actor.mode2 != 9) {
            x = Actor.playerActor.posX;
            y = Actor.playerActor.posY;

        } else {
            x = Actor.playerActor.lastGroundX;
            y = Actor.playerActor.lastGroundY;

        }

        int deltaX = x - base;
        int deltaY = y - 0;
        int x1 = Math.abs(deltaX);
        Math.abs(deltaY);
        int halfY = 0;
        int lengthApprox = GameCanvas.approxLength(deltaX, deltaY);
        int offset;
        // The offset grows from 50 to 70 as x1 runs from 24576 to 33792. For example, x1 = 29184
        // gives 50 + 4608*20/9216 = 60.
        if (isInPlayArea(Actor.playerActor.posX, Actor.playerActor.posY) && isReadyToEngage()) {
            offset = 50 + (GameCanvas.clamp(x1, 24576, 33792) - 24576) * 20 / 9216;
        } else {
            // Outside engage range the offset grows from 32 to 64 as x1 runs from 16384 to 196608.
            offset = 32 + (GameCanvas.clamp(x1, 16384, 196608) - 16384) * 32 / 180224;
        }
        // These steps are offset whole units along the direction to the player. For example, with
        // offset 50 and the player straight ahead, stepX is about 50, which puts the point 12800
        // raw units from base.
        int stepX = offset * deltaX / lengthApprox;
        int stepY = offset * deltaY / lengthApprox;

        focus.lastGroundX = base + (stepX << 8);
        focus.lastGroundY = halfY + (stepY << 8);
        if (mirrored) {
            if (focus.lastGroundX < -133120)
                focus.lastGroundX = -133120;
        } else {
            if (focus.lastGroundX > 133120)
                focus.lastGroundX = 133120;
        }

        if (focus.lastGroundY < -7168) {
            focus.lastGroundY = -7168;
        }
        if (focus.lastGroundY > 7168) {
            focus.lastGroundY = 7168;
        }
        // The caller re-queues movement only when this returns true, so an unchanged point costs
        // no new commands.
        if (focus.lastGroundX != prevX || focus.lastGroundY != prevY)
            return true;
        return false;
    }

    // pick the unit's order (14 to 18) from the player's position and
    // queue the commands for it.
    private void updateUnitState(Unit unit, int x) {
        if (GameCanvas.phase == 99 && !aggressive2)
            return;

        boolean flag = false;
        int absX = Math.abs(Actor.playerActor.posX);
        int pX = 0;
        int pY = 0;
        boolean canFly = (mirrored ? Actor.playerActor.posX < unit.posX : Actor.playerActor.posX > unit.posX) && Math.abs(Actor.playerActor.posY) < 9216 && Actor.mode2 != 0 && Actor.mode2 != 1 && Actor.mode2 != 2 && Actor.mode2 != 10 && Actor.mode2 != 9;

        if (Unit.target == null && Unit.nextLeader == null) {
            pX = mirrored ? -133120 : 133120;
            if ((Actor.playerActor.lastGroundX < innerZone && Actor.playerActor.lastGroundX > -innerZone) || (mirrored ? Actor.playerActor.velX >= 0 : Actor.playerActor.velX <= 0)) {
                pY = Actor.playerActor.lastGroundY;
            } else {
                boolean roofReach = Actor.mode2 == 2 || Actor.mode2 == 9;

                // The ternary binds after &&, so the -135168 test applies only when roofReach and
                // mirrored both hold. In every other case lastGroundX is compared with 135168.
                if ((roofReach && mirrored ? Actor.playerActor.lastGroundX == -135168 : Actor.playerActor.lastGroundX == 135168) || Actor.playerActor.lastGroundX == Actor.playerActor.posX) {
                    pY = Actor.playerActor.lastGroundY;
                } else {
                    // This projects the player's path to x = pX along the line from posX,posY
                    // through lastGroundX,lastGroundY. The preceding test already excludes
                    // lastGroundX == posX, so the divisor is never zero here.
                    pY = Actor.playerActor.posY + ((Actor.playerActor.lastGroundY - Actor.playerActor.posY) * (pX - Actor.playerActor.posX)) / (Actor.playerActor.lastGroundX - Actor.playerActor.posX);
                }

                flag = (pY <= 9472 && pY >= -9472) || (roofReach && pY > -17408 && pY < 17408);

                if (flag && Actor.grounded && Actor.mode2 != 1 && Actor.mode2 != 2 && Actor.mode2 != 10 && Actor.mode2 != 9 && absX > 121856) {
                    pX = Actor.playerActor.posX;
                    pY = Actor.playerActor.posY;
                }
            }
        }
        // Order 17 is taken only when the projected path is in range, the last toucher belongs to
        // the other side, and the player lies between innerZone and 135168 in |x|.
        if (flag && unit.lastOrder != 17 && Unit.lastToucher.arena.side != side && absX < 135168 && absX > innerZone && (playerArenaSide == 0 || (subState != 0 && subState != 3)) && (aggressive2 || !(unit.lastGroundX == pX && unit.lastGroundY == pY) && unit.desiredHeading == unit.heading)) {
            unit.lastOrder = 17;
            unit.lastGroundX = pX;
            unit.lastGroundY = pY;

            clearCommandsFor(0);
        }

        if (!aggressive2 && facing == -1 && unit.lastOrder != 17 && Unit.target == null && Unit.nextLeader == null && (Unit.prevTarget == null || Unit.prevTarget.arena.side != side) && Actor.mode2 != 2 && Actor.mode2 != 9 && Unit.findNearest(side, true).index == 0 && Actor.playerActor.posY < 24192 && Actor.playerActor.posY > -24192 && GameCanvas.phase2 != 6) {
            final Actor nearestOpponent = Unit.findNearest(1 - side, false);
            int x2 = Actor.grounded ? Actor.playerActor.posX : Actor.playerActor.lastGroundX;
            int y2 = Actor.grounded ? Actor.playerActor.posY : Actor.playerActor.lastGroundY;
            // Unit 0 steps out only if it is at least 4608 raw units nearer to the point than the
            // nearest opponent is.
            if (isInPlayArea(x2, y2) && GameCanvas.approxLength(unit.posX - x2, unit.posY - y2) + 4608 < GameCanvas.approxLength(nearestOpponent.posX - x2, nearestOpponent.posY - y2)) {
                clearCommandsFor(0);
                unit.lastOrder = 15;
            }
        }
        switch (unit.lastOrder) {

            case 14: {
                if (Unit.target == null && Unit.nextLeader == null) {
                    if ((facing == -1 && isInPlayArea(Actor.playerActor.posX, Actor.playerActor.posY) && x < 17920 && isReadyToEngage() || canFly) && GameCanvas.phase2 != 6) {
                        clearCommandsFor(0);
                        unit.lastOrder = 15;
                        break;
                    }
                } else {
                    if (Unit.target != null && unit.selected) {
                        clearCommandsFor(0);
                        Unit.target.lastOrder = 16;
                        break;
                    }
                    if (facing == -1) {
                        final int playerDist = GameCanvas.approxLength(Actor.playerActor.posX + (mirrored ? 135168 : -135168), Actor.playerActor.posY);

                        if (isInPlayArea(Actor.playerActor.posX, Actor.playerActor.posY) && (x < 15360 || canFly || playerDist < 24 * unit.speed) && GameCanvas.phase2 != 6) {
                            clearCommandsFor(0);
                            unit.lastOrder = 15;
                            break;
                        }
                    }
                }

                // The post-increment means the target is re-steered only after more than 4 ticks
                // on this order, and only when the point actually moved.
                if (engageTicks++ > 4L && steerTowardTarget() && GameCanvas.phase2 != 6) {
                    clearCommandsFor(0);
                    queueCommand(0, 1, unit.lastGroundX, unit.lastGroundY, -1);
                    queueCommand(0, 6, -1, -1, -1);
                    engageTicks = 0L;
                }
                break;
            }
            case 15: {
                if (Unit.target == null && Unit.nextLeader == null) {
                    boolean useCurrent = unit.distance < 15360 || GameCanvas.approxLength(Actor.playerActor.velX, Actor.playerActor.velY) < 2048;
                    int aimX = Actor.playerActor.lastGroundX;
                    int aimY = Actor.playerActor.lastGroundY;
                    if (useCurrent) {
                        aimX = Actor.playerActor.posX;
                        aimY = Actor.playerActor.posY;
                    }
                    if (mirrored) {
                        if (aimX < -134912)
                            aimX = -134912;
                    } else if (aimX > 134912)
                        aimX = 134912;
                    clearCommandsFor(0);
                    queueCommand(0, 1, aimX, aimY, -1);
                    break;
                }
                if (Unit.target != null && unit.selected) {
                    clearCommandsFor(0);
                    unit.lastOrder = 16;
                    break;
                }
                if (facing == -1) {
                    clearCommandsFor(0);
                    int goalX = mirrored ? -135168 : 135168;
                    Unit carrier = Unit.target != null ? Unit.target : Unit.nextLeader;
                    int goalAngle = Unit.angleOf(carrier.posX - goalX, carrier.posY - 0);
                    if (carrier.desiredHeading == goalAngle) {
                        unit.lastOrder = 14;
                        engageTicks = 0L;
                        break;
                    }
                    if (x >= 4608 && (GameCanvas.phase2 != 6 || GameCanvas.approxLength(toFixed(activeAi.units[0].formationX) - activeAi.units[0].posX, toFixed(activeAi.units[0].moraleBonus) - activeAi.units[0].posY) <= 20480)) {
                        if (x >= 15360 && !canFly) {
                            // Adding 4 and masking to 0..7 turns goalAngle to the opposite of the
                            // eight directions. For example, goalAngle 6 gives 2, so the offset
                            // point lies on the far side of the player from the goal.
                            Unit.computeOffset(7680, goalAngle + 4 & 7);
                            queueCommand(0, 1, Actor.playerActor.posX + Unit.offsetX, Actor.playerActor.posY + Unit.offsetY, -1);
                            break;
                        }
                        queueCommand(0, 1, Actor.playerActor.posX, Actor.playerActor.posY, -1);
                        break;
                    }
                    if (GameCanvas.phase2 == 6) {
                        queueCommand(0, 12, -1, -1, -1);
                        break;
                    }
                    queueCommand(0, 7, -1, -1, -1);
                    break;
                }
                unit.lastOrder = 14;
                engageTicks = 0L;
                break;
            }
            case 16: {
                if (mode == 0 && unit.holding) {
                    break;
                }
                // This reads as (!dropRequested and an even frame) or frameCounter >= 48. From
                // frame 48 on, the order is reissued every tick, even while a drop is requested.
                if (!Actor.dropRequested && (Unit.frameCounter & 1) == 0 || Unit.frameCounter >= 48) {
                    clearCommandsFor(0);
                    int dir = mirrored ? 2 : 6;
                    if (GameCanvas.phase2 != 6 && GameCanvas.phase2 != 2) {
                        boolean passed = false;
                        // Each direction next to dir is tried with argument 9 first, then dir
                        // alone with 6. A teammate in 1..10 is picked only when all of these fail.
                        for (int dirStep = dir - 1; dirStep <= dir + 1; dirStep++) {
                            if (unit.tryAction(dirStep, 9)) {
                                passed = true;
                                break;
                            }
                        }
                        if (!passed) {
                            passed = unit.tryAction(dir, 6);
                        }
                        if (!passed) {
                            Unit.passTarget = pickTeammate(side, 1, 10, 1);
                            Unit.passX = this.units[Unit.passTarget].lastGroundX;
                            Unit.passY = this.units[Unit.passTarget].lastGroundY;
                        }
                        clearCommandsFor(Unit.passTarget);
                        queueCommand(Unit.passTarget, 12, -1, -1, 1);
                    } else {
                        unit.tryAction(dir, 3);
                    }
                    // If the unit faces more than one step away from dir, a turn is queued before
                    // the pass command.
                    if (Math.abs(Unit.angleDiff(dir, unit.desiredHeading)) > 1) {
                        queueCommand(0, 6, -1, -1, dir);
                    }
                    queueCommand(0, 3, Unit.passX, Unit.passY, 5120);
                }
                if (Unit.target == null) {
                    unit.lastOrder = 14;
                    engageTicks = 0L;
                }
                break;
            }
            case 17: {
                if (unit.animState != 7) {
                    boolean shoot = false;
                    if (aggressive2) {
                        shoot = true;
                        Unit.shotX = mirrored ? -135168 : 135168;
                        if (mode == 1) {
                            shotSide = GameCanvas.randomBetween(-1, 1);
                        }
                        if (shotSide == -1) {
                            Unit.shotY = -15359;
                        } else if (shotSide == 1) {
                            Unit.shotY = 15359;
                        } else {
                            Unit.shotY = 0;
                        }
                        if (mode == 1) {
                            // The shot height is a random whole 0..46 converted to raw units.
                            Unit.shotHeight = GameCanvas.randomBetween(0, 46) << 8;
                        } else {
                            Unit.shotHeight = Actor.playerActor.posZ < 6656 ? 0 : 11776;
                        }
                    } else {
                        int step = -1;
                        if (mirrored ? Actor.playerActor.velX < 0 && Actor.playerActor.posX > unit.posX : Actor.playerActor.velX > 0 && Actor.playerActor.posX < unit.posX) {
                            // Only three trajectory samples are scanned, starting at
                            // trajectoryStart. Those indices must exist in the trajectory arrays.
                            for (int t = Actor.trajectoryStart; t < Actor.trajectoryStart + 3; t++) {
                                if (flag && (mirrored ? Actor.trajectoryX[t] <= -135168 || Actor.trajectoryX[t] <= unit.posX
                                        : Actor.trajectoryX[t] >= 135168 || Actor.trajectoryX[t] >= unit.posX)) {
                                    step = t;
                                    break;
                                }
                            }
                        }
                        if (step >= 0) {
                            Unit.shotX = Actor.trajectoryX[step];
                            Unit.shotY = Actor.trajectoryY[step];
                            Unit.shotHeight = Actor.trajectoryZ[step];
                            shoot = true;
                        }
                    }
                    if (shoot) {
                        clearCommandsFor(0);
                        queueCommand(0, 100, -1, -1, -1);
                        break;
                    }
                    if (Unit.target != null) {
                        if (unit.selected) {
                            clearCommandsFor(0);
                            unit.lastOrder = 16;
                            break;
                        }
                        unit.lastOrder = 14;
                        engageTicks = 0L;
                        break;
                    }
                    // The unit is redirected only when nothing is pending for slot 0. Otherwise
                    // the order it already has keeps running.
                    if (pendingCommands[0] == 0) {
                        if (flag) {
                            if (isInPlayArea(Actor.playerActor.posX, Actor.playerActor.posY) && GameCanvas.approxLength(Actor.playerActor.velX, Actor.playerActor.velY) < 1800) {
                                queueCommand(0, 1, Actor.playerActor.posX, Actor.playerActor.posY, -1);
                                break;
                            }
                            queueCommand(0, 1, unit.lastGroundX, unit.lastGroundY, -1);
                            queueCommand(0, 6, -1, -1, -1);
                            break;
                        }
                        unit.lastOrder = 14;
                        engageTicks = 0L;
                        break;
                    }
                    if (Unit.prevTarget == unit && Math.abs(Actor.playerActor.posY) < 68 && absX > 106496) {
                        clearCommandsFor(0);
                        queueCommand(0, 1, Actor.playerActor.posX, Actor.playerActor.posY, -1);
                    }
                }
                break;
            }
            case 18: {
                // Returning here skips the rest of the order and leaves slot 0 with no commands.
                if (playerArenaSide == 4 && subState <= 5) {
                    clearCommandsFor(0);
                    return;
                }
                if (pendingCommands[0] == 0) {
                    queueCommand(0, 1, unit.lastGroundX, unit.lastGroundY, -1);
                    queueCommand(0, 6, -1, -1, -1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * This records the phase being left and the one to enter. The switch itself happens in
     * advancePhase.
     */
    public static void startPhase(int mode2) {
        lastPhase = subState;
        defaultDifficulty = mode2;
        phaseTicks = 0;
        isReplay = true;
    }

    public static void advancePhase() {
        // For example, after startPhase(3), subState becomes 3 on the ninth call. isReplay clears
        // on the seventeenth, and phaseTicks keeps counting after that with no further effect.
        if (phaseTicks == 8)
            subState = defaultDifficulty;

        if (phaseTicks == 16) {
            cursorStep = 0;
            isReplay = false;
        }
        phaseTicks++;
    }
}
