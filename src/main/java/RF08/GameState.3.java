package RF08;

/**
 * Per-team state for one of the two boards. Static fields are shared by both teams.
 */
public class GameState {

    /** Both team instances; a team reaches its opponent's instance through index {@code 1 - side}. */
    public static GameState[] boards;
    public static GameState active2;
    public static GameState activeAi;
    /** Opposing team this one plays against. */
    public GameState enemy;
    public static int activeSide;
    public boolean mirrored;
    public static int modeA = 0;
    public static int modeB = 1;
    public int score2;
    /**
     * Index 0 is handled apart from the rest by the order logic in updateUnits.
     */
    public Unit[] units = new Unit[11];
    public Unit focus;
    public int side;
    public int mode;
    public int facing = -1;
    public int cooldown3;
    public int cursorY;
    public int homeX;
    public int frameCounter;
    public int lastTarget = -1;
    public int moveCount;
    public int chosenDir;
    public boolean attacking2;
    public static int count;
    /** Direction offsets: index {@code d + 2} holds the x step and index {@code d} the y step. */
    private static final int[] DIR_OFFSETS = { -1, -1, 0, 1, 1, 1, 0, -1, -1, -1 };
    private static byte[] lookupTable = new byte[21];
    public byte[] buffer = new byte[44];
    private int formation = 0;
    private static int anchorX;
    public static int focusX;
    public static int focusY;
    /**
     * Set to ask for a unit to be re-planned, also from the opponent's board. updateUnits clears
     * it once handled.
     */
    public boolean[] moved = new boolean[11];
    public static int phase1;
    public static int phase2;
    public int attackPower = 0;
    public int attackScale = 1;
    public static int focusIndex = -1;
    private int[] slotIds = new int[11];
    private static int[][] bonusTable = new int[5][4];
    public int blocked;
    private int difficulty2;
    private static int[][] moveOptions = new int[10][3];
    private static int[][] fireTable = new int[8][3];
    private static int moveScratch;
    private static int score = 0;
    private int ammo = 5;
    private int frontLine;
    public static boolean gameOver;
    static Unit cursorUnit;
    public static int cooldown;
    /** Per-unit command queue, 16 entries for each unit. */
    protected int[] commandQueue = new int[176];
    /**
     * Number of queued commands per unit. Most orders re-plan a unit only when this is 0.
     */
    private int[] commandCount = new int[11];
    private static int cachedX;
    private static int cachedY;
    private static int lastStepX;
    private static int lastStepY;
    private static boolean alerted;
    private static int idleTicks;
    private static int currentSide = 2;
    private static int maxDistance = 76800;
    public static int phase = -1;
    private static boolean isDirty;
    private static GameState activeBoard;
    public static int subState;
    private static boolean flagA;
    private static boolean flagB;
    public static boolean aggressive;
    public static long seed;
    public static int combatTicks;
    public int plannedX = 0;
    public int plannedLevel = 0;
    public int goalX;
    public int attempts;
    public int misses;
    public static Unit cachedUnitB = null;
    public static boolean isCaptured;
    public static int levelId;
    public static long lastTick = 0L;
    public static int animState;
    public static int cheatMultiply = 1;
    public static boolean isRightPressed;
    public static boolean isLeftPressed;
    public static boolean dropRequested = false;
    public int aimDirection2;

    /**
     * Updates the orders of every unit of this team once per tick.
     */
    private void updateUnits() {
        // Unit.target wins over Unit.nextLeader. The result may stay null.
        Unit specialTarget = null;
        if (Unit.target != null) {
            specialTarget = Unit.target;
        } else if (Unit.nextLeader != null) {
            specialTarget = Unit.nextLeader;
        }

        for (int k = 10; k >= 0; k--) {
            Unit unit = units[k];
            if (unit.state != 0)
                continue;

            // Player-controlled units get no queued commands unless aggressive is set and this
            // board is not the active one. All order logic sits in the else branch.
            if (unit.isPlayer && (!aggressive || this == activeBoard)) {
                unit.lastOrder = -1;
                if (phase != 0) {
                    unit.lastGroundX = randomOffset(unit.gridX);
                    unit.lastGroundY = randomOffset(unit.gridY);
                }
            } else {
                // Unit 0 is never sent to formation here. While Actor.isCheat or phase 4 holds and
                // GameCanvas.phase is not 99, every other unit walks to its formation spot. The
                // exception is the unit named in formationTarget (read in rows of six per side)
                // for the last selected side, which falls through to the normal orders.
                if (k != 0 && (Actor.isCheat || phase == 4) && GameCanvas.phase != 99) {
                    if (side != GameCanvas.lastSelected || unit.index != GameCanvas.formationTarget[
                            6 * GameCanvas.lastSelected + 5 - GameCanvas.channelMap[GameCanvas.lastSelected]]) {
                        if (moved[k]) {
                            clearCommandsFor(k);
                            moved[k] = false;
                        }
                        // Only an empty queue gets the move, turn and random pause, so a walk
                        // already under way is not restarted every tick.
                        if (commandCount[k] == 0) {
                            unit.lastGroundX = randomOffset(unit.formationX);
                            unit.lastGroundY = randomOffset(unit.formationY);
                            unit.lastOrder = unit.idleTimer;
                            queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                            queueCommand(k, 6, -1, -1, unit.homeDir);
                            queueCommand(k, 12, -1, -1, GameCanvas.randomRange(5, 15));
                        }
                        continue;
                    }
                } else if (mode == 0 && Unit.actionPhase == 5 && Unit.actionLevel == 3
                        && (cursorUnit != null && cursorUnit.index == k
                                || GameCanvas.phase2 == 6 && levelId == 9)) {
                    clearCommandsFor(k);
                    focusIndex = k;
                    queueCommand(k, 1, randomOffset(frontLine + 1), cursorUnit.posY, 1);
                    continue;
                }

                if (Unit.selectedUnits[side] != null && Unit.selectedUnits[side] == unit
                        && !unit.garrisoned) {
                    // With facing 1, a visible selected unit is sent to x cell 16 once and hidden.
                    // Later ticks wait for its queue to drain, then release the selection.
                    if (facing == 1) {
                        if (unit.visible) {
                            clearCommandsFor(k);
                            GameCanvas.clamp(toCell(unit.posX) + 8, 0, frontLine + 1);
                            queueCommand(k, 1, randomOffset(16), unit.posY, 1);
                            unit.visible = false;
                            unit.lastOrder = 4;
                            continue;
                        }
                        if (commandCount[k] != 0) {
                            continue;
                        }
                        Unit.selectedUnits[side] = null;
                    } else {
                        Unit.selectedUnits[side] = null;
                    }
                }

                int movedFlag = 0;
                // movedFlag marks that this unit must be re-planned this tick. moved[k] is cleared
                // so the same request is handled only once.
                if (k == 0 && moved[k] && (phase == 0 || subState != 0)) {
                    movedFlag = 1;
                    unit.lastOrder = unit.idleTimer;
                    moved[k] = false;
                } else if (unit.idleTimer == 5 || unit.idleTimer == 1 || unit.idleTimer == 3 || unit.idleTimer == 2
                        || unit.idleTimer == 4 ||
                        unit.idleTimer == 7 || unit.idleTimer == 8 || phase != 0) {
                    unit.lastOrder = unit.idleTimer;
                    if (moved[k]) {
                        movedFlag = 1;
                        // Idle timer 1 keeps the current grid cell; every other timer snaps back
                        // to the home cell.
                        if (unit.idleTimer != 1) {
                            unit.gridX = unit.homeGridX;
                            unit.gridY = unit.homeGridY;
                            // While isCaptured holds, the ground target keeps its old value.
                            if (!isCaptured) {
                                unit.lastGroundX = randomOffset(unit.gridX);
                                unit.lastGroundY = randomOffset(unit.gridY);
                            }
                        }
                        if (unit.idleTimer == 8) {
                            unit.guardIndex = unit.markedIndex;
                        }
                    }
                } else {
                    if (moved[k]) {

                        // Leaving one of these orders drops whatever it had queued before the new
                        // order takes over.
                        if (unit.lastOrder == 5 || unit.lastOrder == 1 || unit.lastOrder == 7
                                || unit.lastOrder == 8
                                || unit.lastOrder == -1 || unit.lastOrder == 3 || unit.lastOrder == 2
                                || unit.lastOrder == 4) {
                            clearCommandsFor(k);
                            unit.lastOrder = unit.idleTimer;
                        }

                        if (canAdvance(k)) {
                            unit.lastOrder = unit.idleTimer;
                            unit.gridX = unit.homeGridX;
                            unit.gridY = unit.homeGridY;
                            unit.lastGroundX = randomOffset(unit.gridX);
                            unit.lastGroundY = randomOffset(unit.gridY);
                            movedFlag = 1;
                        }
                    }
                }

                if (movedFlag != 0)
                    moved[k] = false;

                // Keeps ground targets inside the bounds also used for the edge walks below: x
                // within ±135168 (528 << 8) and y within ±86016 (336 << 8).
                unit.lastGroundX = GameCanvas.clamp(unit.lastGroundX, -135168, 135168);
                unit.lastGroundY = GameCanvas.clamp(unit.lastGroundY, -86016, 86016);
                // Reads as phase 0, or a sub-state that is neither 0 nor 12. Unit 0 then only gets
                // a slide distance and none of the orders below.
                if (k == 0 && (phase == 0 || subState != 0 && subState != 12))
                    computeSlideDistance(unit, unit.distance);

                else
                    switch (unit.lastOrder) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 10:
                            if (phase == 8) {
                                clearCommandsFor(k);
                                break;
                            }
                            // tryEngage runs only when facing is -1 and phase is not 3. If it
                            // returns true, the unit keeps what it engaged.
                            if (facing == -1 && phase != 3 && tryEngage(k))
                                break;
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                                queueCommand(k, 6, -1, -1, -1);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                if (specialTarget != null) {
                                    if (facing == 1) {
                                        // The & 7 test lets these moves start only on every eighth
                                        // tick.
                                        if (toCell(unit.posX) > frontLine && ((GameCanvas.elapsedTime & 7L) == 0L)) {
                                            if (inBoard(frontLine - 1, toCell(unit.posY))) {
                                                queueCommand(k, 1, randomOffset(frontLine - 1),
                                                        randomOffset(toCell(unit.posY)), -1);
                                                queueCommand(k, 6, -1, -1, -1);
                                            }
                                            break;
                                        }
                                        if (unit.distance <= 16384 && ((GameCanvas.elapsedTime & 7L) == 0L)) {
                                            boolean onSide = specialTarget.isSide(unit.posX, unit.posY, specialTarget.dir);
                                            // Addition binds before & 7, so the sum wraps into
                                            // 0..7. A rotated direction of 7 plus 2 gives 1, and 0
                                            // minus 2 gives 6. The result indexes DIR_OFFSETS at d
                                            // and d + 2, both inside its ten entries.
                                            int d = rotateDir(specialTarget.dir) + (onSide ? 2 : -2) & 7;

                                            if (inBoard(toCell(unit.posX) + DIR_OFFSETS[d + 2],
                                                    toCell(unit.posY) + DIR_OFFSETS[d + 0])) {
                                                queueCommand(k, 1, randomOffset(toCell(unit.posX) + DIR_OFFSETS[d + 2]),
                                                        randomOffset(toCell(unit.posY) + DIR_OFFSETS[d + 0]), -1);
                                                queueCommand(k, 6, -1, -1, -1);
                                            }
                                        }
                                    }
                                    break;
                                }
                                queueCommand(k, 6, -1, -1, -1);
                            }
                            break;
                        case 1:
                            if (mode == 0)
                                break;
                            if (!attacking2 && (unit.isInZone(4) || unit.shouldEngage())) {
                                if (commandCount[k] != 0)
                                    break;
                                // ammo is a per-team counter, set to 10 or 5 by Actor.mode2 before
                                // a move is chosen.
                                if (Actor.mode2 != 1 && Actor.mode2 != 10) {
                                    ammo = 10;
                                } else {
                                    ammo = 5;
                                }
                                // The result is a row of bonusTable, which has five rows. Column 0
                                // holds the kind; columns 2 and 3 hold a point compared with
                                // posX/posY.
                                int moveOption = chooseMove(unit);
                                int optionDistance = GameCanvas.approxLength(bonusTable[moveOption][2] - unit.posX,
                                        bonusTable[moveOption][3] - unit.posY);
                                clearCommandsFor(k);
                                int choice = 0;
                                // Kind 1 skips the roll and keeps choice 0. A roll up to 4 gives
                                // choice 0. Up to 7 gives choice 0 only if the unit already faces
                                // the target, else choice 1. Higher rolls give choice 2, so a roll
                                // forced to 9 always starts from choice 2.
                                if (bonusTable[moveOption][0] != 1) {
                                    int roll = GameCanvas.randomRange(0, 9);
                                    if ((Actor.mode2 == 1 || Actor.mode2 == 10) && Unit.prevTarget != null
                                            && Unit.prevTarget.index != 0) {
                                        roll = 9;
                                    }
                                    if (roll <= 4) {
                                        choice = 0;
                                    } else if (roll <= 7) {
                                        if (Unit.angleOf(bonusTable[moveOption][2] - unit.posX,
                                                bonusTable[moveOption][3] - unit.posY) == unit.dir) {
                                            choice = 0;
                                        } else {
                                            choice = 1;
                                        }
                                    } else {
                                        choice = 2;
                                        // && binds before ||. Kind 5 always falls back to choice
                                        // 1, while kinds 3, 4 and 10000 fall back only when the
                                        // target is more than 65536 away.
                                        if (bonusTable[moveOption][0] == 5 || (bonusTable[moveOption][0] == 4
                                                || bonusTable[moveOption][0] == 3
                                                || bonusTable[moveOption][0] == 10000) && optionDistance > 65536) {
                                            choice = 1;
                                        }
                                    }
                                }
                                // Choice 1 queues command 9 toward the target; for kind 10000 it
                                // goes toward the side edge at ±135168, picked by mirrored. Any
                                // choice but 2 adds command 13 after it.
                                if (choice == 1) {
                                    if (bonusTable[moveOption][0] == 10000) {
                                        queueCommand(k, 9, mirrored ? 135168 : -135168, 0, -1);
                                    } else {
                                        queueCommand(k, 9, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                    }
                                }
                                if (choice != 2) {
                                    queueCommand(k, 13, -1, -1, -1);
                                }
                                switch (bonusTable[moveOption][0]) {
                                    case 1:
                                        // Kind 1 clears the commands just queued, so the unit ends
                                        // this tick with an empty queue.
                                        clearCommandsFor(k);
                                        continue;
                                    case 3:
                                        if (choice != 2) {
                                            queueCommand(k, 3, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                            continue;
                                        }
                                        queueCommand(k, 10, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                        queueCommand(k, 13, -1, -1, -1);
                                        continue;
                                    case 4:
                                        if (choice != 2) {
                                            queueCommand(k, 2, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                            continue;
                                        }
                                        queueCommand(k, 10, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                        queueCommand(k, 13, -1, -1, -1);
                                        continue;
                                    case 5:
                                        queueCommand(k, 1, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                        continue;
                                    case 10000:
                                        if (choice != 2) {
                                            queueCommand(k, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                            continue;
                                        }
                                        queueCommand(k, 11, -1, -1, -1);
                                        queueCommand(k, 13, -1, -1, -1);
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                if (!attacking2) {
                                    // A pause scaled by unit.reach is queued first only for a
                                    // garrisoned unit below skill level 4, with no next leader and
                                    // bit 0x20 of flags clear.
                                    if (facing == -1 && GameCanvas.skillLevel < 4 && unit.garrisoned
                                            && Unit.nextLeader == null
                                            && Unit.prevTarget != null
                                            && (unit.flags & 0x20) == 0
                                            && (Actor.mode2 == 0 || Unit.prevTarget.index == 0)) {
                                        queueCommand(k, 12, -1, -1,
                                                unit.reach * GameCanvas.selectByVariant(4, 2, 1));
                                    }
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY,
                                            GameCanvas.skillLevel > 0 ? 1 : -1);
                                    break;
                                }
                                // When attacking2 is set, a re-plan only turns the unit toward
                                // (homeX, frameCounter), and only if it is not already facing that
                                // way.
                                int angle = Unit.angleOf(homeX - unit.posX, frameCounter - unit.posY);
                                if (Unit.angleDiff(unit.dir, angle) != 0)
                                    queueCommand(k, 6, -1, -1, angle);
                                break;
                            }
                            if (attacking2 && commandCount[k] == 0) {
                                int face = -1;
                                // Arrival tick at walking speed. If it is later than lastTarget,
                                // run speed is tried and face becomes 0. Example: moveCount 4 plus
                                // 12 approach ticks gives 16. With lastTarget 20 the unit waits;
                                // with lastTarget 16 it goes now; if even running gives more than
                                // 20 it drops the timed run.
                                int eta = moveCount
                                        + Unit.computeApproachTicks(unit.speed, unit.posX, unit.posY,
                                                cooldown3, cursorY);
                                if (eta > lastTarget) {
                                    eta = moveCount + Unit.computeApproachTicks(unit.runSpeed, unit.posX,
                                            unit.posY, cooldown3, cursorY);
                                    face = 0;
                                }
                                if (eta < lastTarget) {
                                    // Too early: wait one tick with a placeholder command
                                    lastTarget--;
                                    // Writes a placeholder code -1 straight into the unit's first
                                    // queue slot and sets the count to 1 without queueCommand, so
                                    // the queue looks busy. While it stays, the attacking2 branch
                                    // further down counts lastTarget down each tick instead of
                                    // re-planning.
                                    commandQueue[k << 4] = -1;
                                    commandCount[k] = 1;
                                    break;
                                }
                                clearCommandsFor(k);
                                // An exact match arrives on time at (cooldown3, cursorY).
                                // Otherwise even running is too slow, so the unit heads for the
                                // player's ground point and attacking2 and aimDirection2 are
                                // reset.
                                if (eta == lastTarget) {
                                    queueCommand(k, 1, cooldown3, cursorY, face);
                                } else {
                                    queueCommand(k, 1, Actor.playerActor.lastGroundX,
                                            Actor.playerActor.lastGroundY, 1);
                                    attacking2 = false;
                                    aimDirection2 = 0;
                                }

                                // Command 11 is queued only for the side equal to count, and only
                                // while the unit is inside the opponent's play area. Otherwise
                                // findSlot is called and command 10 goes to the Unit.spawnX/spawnY
                                // read after it. fifthMode is 3 when prevTarget belongs to the
                                // other side.
                                if (side == count
                                        && boards[1 - side].isInPlayArea(unit.posX, unit.posY)) {
                                    queueCommand(k, 11, -1, -1, -1);
                                } else {
                                    int fifthMode = 0;
                                    if (Unit.prevTarget != null
                                            && Unit.prevTarget.arena.side != side)
                                        fifthMode = 3;
                                    unit.findSlot(mirrored ? 2 : 6, fifthMode);
                                    queueCommand(k, 10, Unit.spawnX, Unit.spawnY, -1);
                                }
                                queueCommand(k, 13, -1, -1, -1);
                                break;
                            }
                            if (attacking2) {
                                lastTarget--;
                                break;
                            }
                            // While the player actor moves and the game is not paused, the unit
                            // keeps its orders. The exceptions are when it is the next leader or
                            // the next leader belongs to the other side.
                            if (Unit.nextLeader != unit
                                    && (Unit.nextLeader == null || Unit.nextLeader.arena.side == side)
                                    && (Actor.playerActor.velX != 0 || Actor.playerActor.velY != 0)
                                    && !Actor.paused) {
                                break;
                            }
                            clearCommandsFor(k);
                            queueCommand(k, 1, Actor.playerActor.posX, Actor.playerActor.posY,
                                    GameCanvas.skillLevel > 0 ? 1 : -1);
                            break;
                        case 5: {
                            // Re-plans only when the queue is empty, or holds exactly one entry
                            // whose first slot is 1 while the unit can attack. Mode 0 never
                            // re-plans here.
                            if (mode == 0 || commandCount[k] != 0 && (commandCount[k] != 1
                                    || commandQueue[k << 4] != 1 || !unit.canAttack())) {
                                break;
                            }
                            int moveOption = chooseMove(unit);
                            // ammo counts down once per tick while the chosen kind is 5 and the
                            // unit's cell x is below frontLine - 1. Starting at 10 it drops to 5,
                            // then 4, 3 and so on. Any other kind resets it to 5, and kind 1 then
                            // adds one.
                            if (bonusTable[moveOption][0] == 5 && toCell(unit.posX) < frontLine - 1) {
                                if (ammo > 5)
                                    ammo = 5;
                                else
                                    ammo--;
                            } else
                                ammo = 5;
                            if (bonusTable[moveOption][0] == 1) {
                                ammo++;
                            }

                            switch (bonusTable[moveOption][0]) {
                                case 1:
                                    queueCommand(k, 12, -1, -1, 5);
                                    continue;
                                case 3:
                                    queueCommand(k, 3, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                    continue;
                                case 4:
                                    queueCommand(k, 2, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                    continue;
                                case 5:
                                    // With a blocked index set and the unit in mode 0 or 1,
                                    // command 5 with that index replaces the move.
                                    if (blocked != -1 && (unit.mode == 1 || unit.mode == 0)) {
                                        queueCommand(k, 5, -1, -1, blocked);
                                        continue;
                                    }
                                    queueCommand(k, 1, bonusTable[moveOption][2], bonusTable[moveOption][3], -1);
                                    continue;
                                case 10000: {
                                    int sign = mirrored ? 1 : -1;
                                    queueCommand(k, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        case 7: {
                            if (phase != 0 || facing == -1 && tryEngage(k))
                                break;
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                attackPower = 0;
                                // A fresh order resets attackPower and sets attackScale, which is
                                // 0 outside mode 1. While the order runs, attackPower grows by one
                                // each tick. It is reset whenever the target is in this board's
                                // play area.
                                attackScale = mode == 1 ? GameCanvas.selectByVariant(3, 2, 0) : 0;
                            } else
                                attackPower++;

                            // Distance with the low 8 bits dropped. Above 100, the unit closes in
                            // with aim mode 1 before anything else.
                            int dist = unit.distance >> 8;
                            if (commandCount[k] != 0)
                                break;
                            if (dist > 100) {
                                aimTarget(specialTarget.index, 1);
                                queueCommand(k, 1, focusX, focusY, -1);
                                queueCommand(k, 6, -1, -1, -1);
                                break;
                            }
                            // Above skill level 0, a unit with a task follows a moving target
                            // through assignTask instead of a fixed aim point.
                            if (GameCanvas.skillLevel > 0 && unit.task != 0
                                    && (specialTarget.velX != 0 || specialTarget.velY != 0)) {
                                unit.assignTask(specialTarget.index);
                            } else {
                                aimTarget(specialTarget.index, 0);
                                queueCommand(k, 1, focusX, focusY, -1);
                            }

                            toCell(specialTarget.posX);
                            if (isInPlayArea(specialTarget.posX, specialTarget.posY)) {
                                attackPower = 0;
                                if (specialTarget.mode == 4) {
                                    if (dist <= 7680) {
                                        queueCommand(k, 6, -1, -1, -1);
                                        queueCommand(k, 8, -1, -1, -1);
                                        break;
                                    }
                                    moveToLeader(k);
                                }
                            }
                            break;
                        }
                        case 8:
                            if (facing == -1 && tryEngage(k)
                                    || specialTarget == null && Unit.selectedUnits[1 - side] == null)
                                break;
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                                queueCommand(k, 6, -1, -1, -1);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                // Picks the aim mode for the guarded opponent. As the special
                                // target it gets 0 or 1 by its cell x against -5. Otherwise it
                                // gets 1 at cell x -11 or less and within 5 cells of y 0, else 2.
                                if (specialTarget != null && unit.guardIndex == specialTarget.index) {
                                    if (toCell(specialTarget.posX) < -5) {
                                        aimTarget(unit.guardIndex, 0);
                                    } else {
                                        aimTarget(unit.guardIndex, 1);
                                    }
                                } else if (toCell(enemy.units[unit.guardIndex].posX) <= -11
                                        && Math.abs(toCell(enemy.units[unit.guardIndex].posY)) < 5) {
                                    aimTarget(unit.guardIndex, 1);
                                } else {
                                    aimTarget(unit.guardIndex, 2);
                                }
                                queueCommand(k, 1, focusX, focusY, specialTarget == Unit.nextLeader ? 1 : -1);
                                queueCommand(k, 6, -1, -1, -1);
                            }
                            break;
                        case 9:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                            }
                            break;
                        case 11:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 6, -1, -1, -1);
                            }
                            break;
                        case 12:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 12, -1, -1, GameCanvas.randomRange(15, 25));
                                queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                            }
                            break;
                        case 13:
                            // Follow the marked opponent from behind
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                Unit heilangLeader = enemy.units[unit.markedIndex];
                                // dir + 4 & 7 is the opposite of the leader's direction, e.g. 6
                                // gives 2. The offset read from Unit.moveDx/moveDy afterwards
                                // therefore points behind it.
                                Unit.setVelocity(6144, heilangLeader.dir + 4 & 7);

                                queueCommand(k, 1, heilangLeader.posX + Unit.moveDx,
                                        heilangLeader.posY + Unit.moveDy, 0);
                                queueCommand(k, 6, -1, -1, unit.homeDir);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                Unit heilangLeader = enemy.units[unit.markedIndex];
                                // Re-runs tryMoveUnit for the followed leader and compares its
                                // home cell before and after. If the cell is unchanged, its ground
                                // target is snapped to that cell. The leader is then flagged only
                                // when the snap moved its target more than 7680; a changed cell
                                // always flags it.
                                int oldX = heilangLeader.homeGridX;
                                int oldY = heilangLeader.homeGridY;
                                int oldX1 = heilangLeader.lastGroundX;
                                int oldY1 = heilangLeader.lastGroundY;
                                tryMoveUnit(heilangLeader.index, heilangLeader.gridX, heilangLeader.gridY, false);
                                if (heilangLeader.homeGridX == oldX && heilangLeader.homeGridY == oldY) {
                                    heilangLeader.lastGroundX = toFixed(oldX);
                                    heilangLeader.lastGroundY = toFixed(oldY);
                                    if (GameCanvas.approxLength(oldX1 - heilangLeader.lastGroundX,
                                            oldY1 - heilangLeader.lastGroundY) > 7680) {
                                        // enemy.moved marks the leader on the opponent's board, so
                                        // that board re-plans it on its own next update.
                                        enemy.moved[heilangLeader.index] = true;
                                    }
                                } else {
                                    enemy.moved[heilangLeader.index] = true;
                                }

                                int periLeader = GameCanvas.approxLength(unit.posX - heilangLeader.posX,
                                        unit.posY - heilangLeader.posY);
                                // The follower re-queues only when it is more than 3840 from the
                                // leader, half the 7680 snap threshold above.
                                if (periLeader > 3840) {
                                    Unit.setVelocity(6144, heilangLeader.dir + 4 & 7);
                                    queueCommand(k, 1, heilangLeader.posX + Unit.moveDx,
                                            heilangLeader.posY + Unit.moveDy, 0);

                                    queueCommand(k, 6, -1, -1, unit.homeDir);
                                }
                            }
                            break;
                        case 19:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 6, -1, -1, -1);
                            }
                            unit.setWait(0);
                            break;
                        case 20:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                // A unit beyond either side edge (±135168) first walks back to it.
                                // Otherwise it gets command 12 with a random argument between 10
                                // and 20.
                                if (unit.posX > 135168) {
                                    queueCommand(k, 1, 135168, unit.posY, 0);
                                } else if (unit.posX < -135168) {
                                    queueCommand(k, 1, -135168, unit.posY, 0);
                                } else
                                    queueCommand(k, 12, -1, -1, GameCanvas.randomRange(10, 20));

                                // A ground y within 160 of zero, after dropping 8 bits, is
                                // replaced by randomOffset of 8 or -8.
                                if (Math.abs(unit.lastGroundY >> 8) < 160)
                                    unit.lastGroundY = randomOffset(GameCanvas.randomRange(0, 1) == 0 ? 8 : -8);
                                if (plannedLevel == 5) {
                                    queueCommand(k, 200, unit.lastGroundX, unit.lastGroundY, 1);
                                } else if (plannedLevel == 0) {
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                                } else {
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                                    if (plannedLevel == 1) {
                                        queueCommand(k, 200, -1, -1, 3);
                                    } else if (plannedLevel == 2) {
                                        queueCommand(k, 200, -1, -1, 4);
                                    }
                                }
                                if (k == 0 && unit.mode == 8) {
                                    unit.subMode = 11;
                                    unit.mode = 11;
                                }
                                break;
                            }
                            // goalX counts the remaining plannedLevel 3 or 4 commands. When it
                            // reaches 0 and the queue drains, the final plannedX command is
                            // queued.
                            if (commandCount[k] == 0 && goalX > 0) {
                                if (plannedLevel == 3) {
                                    queueCommand(k, 200, -1, -1, 12);
                                } else if (plannedLevel == 4) {
                                    queueCommand(k, 200, -1, -1, 13);
                                }
                                goalX--;
                                break;
                            }
                            if (commandCount[k] == 0 && goalX == 0) {
                                queueCommand(k, 200, -1, -1, plannedX);
                                if (plannedX == 14) {
                                    unit.targetDir = Unit.angleOf(attempts - unit.posX, misses - unit.posY);
                                }
                                if (phase == 9) {
                                    unit.targetDir = Unit.angleOf(Actor.crashFx.posX - unit.posX,
                                            Actor.crashFx.posY - unit.posY);
                                }
                            }
                            break;
                        case 21:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                if (unit.posX > 135168) {
                                    queueCommand(k, 1, 135168, unit.posY, 0);
                                } else if (unit.posX < -135168) {
                                    queueCommand(k, 1, -135168, unit.posY, 0);
                                } else
                                    queueCommand(k, 12, -1, -1, GameCanvas.randomRange(10, 20));

                                queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                                if (plannedLevel == 1) {
                                    queueCommand(k, 200, -1, -1, 3);
                                    break;
                                }
                                if (plannedLevel == 2) {
                                    queueCommand(k, 200, -1, -1, 4);
                                }
                                break;
                            }
                            if (commandCount[k] == 0) {
                                if (Unit.prevTarget != null && Unit.prevTarget.arena.side == side) {
                                    if (plannedX == 14) {
                                        unit.targetDir = Unit.angleOf(attempts - unit.posX, misses - unit.posY);
                                    } else {
                                        unit.targetDir = Unit.angleOf(Unit.prevTarget.posX - unit.posX,
                                                Unit.prevTarget.posY - unit.posY);
                                    }
                                }
                                if (plannedX != 17 && phase != 9) {
                                    if (plannedX == 16) {
                                        queueCommand(k, 200, -1, -1, 2);
                                        break;
                                    }
                                    queueCommand(k, 200, -1, -1, plannedX);
                                    break;
                                }
                                queueCommand(k, 200, -1, -1, 2);
                                unit.targetDir = Unit.angleOf(Actor.crashFx.posX - unit.posX,
                                        Actor.crashFx.posY - unit.posY);
                            }
                            break;
                        case 22:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                if (subState == 1) {
                                    queueCommand(k, 6, -1, -1,
                                            Unit.angleOf(Actor.dustFx.posX - unit.posX, Actor.dustFx.posY - unit.posY));
                                } else {
                                    queueCommand(k, 12, -1, -1, GameCanvas.randomRange(15, 35));
                                }
                                int tmp = GameCanvas.randomRange(0, 9);
                                if (GameCanvas.randomRange(0, 3) > 0 && phase != 1 && phase != 9 && k != 0) {
                                    queueCommand(k, 200, -1, -1, 8);
                                } else if (tmp < 5) {
                                    queueCommand(k, 200, -1, -1, 5);
                                } else
                                    queueCommand(k, 200, -1, -1, 6);

                                if (phase == 1) {
                                    // In phase 1, unit 0 moves only if steerTowardTarget returns
                                    // true. The others walk to the x of their lastPhase cell.
                                    if (k == 0) {
                                        if (steerTowardTarget())
                                            queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                                        break;
                                    }
                                    queueCommand(k, 1, toFixed(unit.lastPhase), unit.posY, -1);
                                }
                            }
                            break;
                        case 24:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 12, -1, -1, GameCanvas.randomRange(15, 45));
                                if (GameCanvas.isRoundOver()) {
                                    // A tie queues nothing extra here. The lower score always
                                    // queues the 200/19 command and skips the return move.
                                    if (score2 > enemy.score2) {
                                        if (GameCanvas.phase == 99) {
                                            queueCommand(k, 200, -1, -1, 3);
                                        } else {
                                            queueCommand(k, 200, -1, -1, 2);
                                        }
                                    } else if (score2 < enemy.score2) {
                                        if (GameCanvas.randomRange(0, 1) == 0) {
                                            queueCommand(k, 200, -1, -1, 6);
                                        } else
                                            queueCommand(k, 200, -1, -1, 5);
                                    }
                                }

                                if (score2 < enemy.score2) {
                                    queueCommand(k, 200, 0, -86016, 19);
                                    break;
                                }
                                queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, -1);
                            }
                            break;
                        case 25:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                // The delay grows with k so units leave one after another: k 3
                                // with a roll of 6 gives 73.
                                queueCommand(k, 12, -1, -1, k * GameCanvas.randomRange(6, 7) + 55);

                                if (GameCanvas.speedLevel == 0) {
                                    queueCommand(k, 1, (side == modeA ? -10 : 0) << 8, -91136, -1);
                                } else {
                                    queueCommand(k, 1, (side == modeA ? 518 : 518) << 8,
                                            (side == modeA ? -311 : -301) << 8, -1);
                                }

                                // 10 * (±1) << 8 gives ±2560 in x, mirrored by side.
                                queueCommand(k, 1, 10 * (side == modeA ? -1 : 1) << 8, -75776, -1);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                // The whole product is shifted. Index 2 on side modeA gives (10 *
                                // 10 * -1) << 8 = -25600; the other side mirrors it.
                                queueCommand(k, 1, (12 - unit.index) * 10 * (side == modeA ? -1 : 1) << 8,
                                        -75776, -1);
                                queueCommand(k, 6, -1, -1, Unit.angleOf(lineupX(unit) - unit.posX,
                                        toFixed(unit.moraleBonus) - unit.posY));
                                queueCommand(k, 200, -1, 500, 18);
                            }
                            break;
                        case 26:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 200, -1, -1, 11);
                            }
                            break;
                        case 27:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                if (GameCanvas.speedLevel != 0) {
                                    int selfY = -75776;
                                    if (side == modeA) {
                                        queueCommand(k, 1, (unit.index - 12) * 10 << 8, selfY, -1);
                                    } else {
                                        queueCommand(k, 1, 0, selfY + 2560, -1);
                                        queueCommand(k, 1, (12 - unit.index) * 10 << 8, selfY, -1);
                                    }
                                }

                                int selfX = 0;
                                if (GameCanvas.speedLevel == 0)
                                    selfX = 80;
                                queueCommand(k, 200, -1, 150 + selfX + GameCanvas.randomRange(-10, 10), 18);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                int staX = lineupX(unit);
                                int staY = toFixed(unit.moraleBonus);
                                // Moves only when more than 1024 from the lineup spot, then turns
                                // toward the origin.
                                if (GameCanvas.approxLength(staX - unit.posX, staY - unit.posY) > 1024) {
                                    queueCommand(k, 6, -1, -1, Unit.angleOf(staX - unit.posX, staY - unit.posY));
                                    queueCommand(k, 1, staX, staY, -1);
                                    queueCommand(k, 6, -1, -1, Unit.angleOf(0 - unit.posX, 0 - unit.posY));
                                }
                            }
                            break;
                        case 28:
                        case 29:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                int facingArg;
                                int targetY;
                                if (unit.lastOrder == 28) {
                                    // Order 28 passes 6 or 2, by whether this side is activeSide,
                                    // together with lineupX. Order 29 passes 0 and -91136.
                                    facingArg = side == activeSide ? 6 : 2;
                                    targetY = lineupX(unit);
                                } else {
                                    facingArg = 0;
                                    targetY = -91136;
                                }
                                if (unit.lastOrder == 28) {
                                    queueCommand(k, 12, -1, -1, 12);
                                }
                                queueCommand(k, 200, facingArg, targetY, 19);
                            }
                            break;
                        case 30:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                unit.arrived = false;
                                queueCommand(k, 200, -7680, -91136, 20);
                                queueCommand(k, 200, -1, -1, 5);
                            }
                            break;
                        case 31:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 12, -1, -1, 3);
                                queueCommand(k, 200, -1, -1, 2);
                                queueCommand(k, 1, 0, 0, -1);
                            }
                            break;
                        case 32:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                queueCommand(k, 12, -1, -1, 3);
                                if (GameCanvas.randomRange(0, 9) < 5) {
                                    queueCommand(k, 200, -1, -1, 5);
                                    break;
                                }
                                queueCommand(k, 200, -1, -1, 6);
                            }
                            break;
                        case 33:
                            if (movedFlag != 0) {
                                clearCommandsFor(k);
                                if (subState == 1) {
                                    queueCommand(k, 6, -1, -1,
                                            Unit.angleOf(Actor.dustFx.posX - unit.posX, Actor.dustFx.posY - unit.posY));
                                } else {
                                    queueCommand(k, 12, -1, -1, 0);
                                }

                                // Command 21 is used only for cachedUnitB in mode 1 or 10 facing
                                // the far direction for its arena's mirroring: 2 when mirrored, 6
                                // otherwise.
                                if (cachedUnitB == unit && (cachedUnitB.mode == 1 || cachedUnitB.mode == 10)
                                        && (unit.arena.mirrored && Unit.farDirection(2, unit.dir)
                                                || !unit.arena.mirrored && Unit.farDirection(6, unit.dir))) {
                                    queueCommand(k, 200, -1, -1, 21);
                                    break;
                                }
                                queueCommand(k, 200, -1, -1, 5);
                            }
                            break;
                        default:
                            break;
                    }
            }
        }
    }

}
