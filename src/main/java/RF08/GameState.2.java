package RF08;

/**
 * One side's board: eleven units, a cell map for placing them, and a command queue per unit. The
 * loops over roles start at 1, so unit 0 is always handled apart. Static fields carry aim and
 * pursuit results from one method to the next.
 */
public class GameState {
    public static GameState[] boards;
    public static GameState activeAi;
    public static GameState aiController;
    public GameState enemy;
    public static int count;
    public static int modeB = 1;
    public Unit[] units = new Unit[11];
    public Unit commander;
    public int side;
    public int mode;
    public int facing = -1;
    public int cursorX;
    public int cursorY;
    public int castleX;
    public int castleY;
    public int lastTarget = -1;
    public int unitCount;
    public boolean attacking2;
    public static int score;
    /**
     * tryMoveUnit reads these in pairs. For an even dir, DIR_OFFSETS[dir + 2] is the x step and
     * DIR_OFFSETS[dir] the y step, which gives (0,-1), (1,0), (0,1) and (-1,0) for dir 0, 2, 4 and
     * 6.
     */
    private static final int[] DIR_OFFSETS = new int[]{-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int aimX2;
    private int aimY2;
    /**
     * One byte per board cell, 33 columns by 21 rows. planTurn reloads it from
     * GameCanvas.mapTemplate.
     */
    private byte[] map = new byte[693];
    public byte[] stamp = new byte[44];
    private int formation = 0;
    private static int anchor2X;
    private static int anchor2Y;
    public static int focusX;
    public static int focusY;
    public boolean[] moved = new boolean[11]; // set when the unit's order or target changed
    private boolean active2;
    private boolean canMove;
    public static int phase2;
    public static int enemyLives;
    public int attackPower = 0;
    public static int focusSlot = -1;
    private int[] cooldown2 = new int[11];
    private static int[][] bonusTable = new int[5][4];
    private int[] candidates = new int[20];
    private static int frame = 0;
    private static int[][] moveOptions = new int[10][3];
    private int attacksLeft = 5;
    private int frontLine;
    public static boolean paused;
    /**
     * Sixteen slots per unit; a unit's first command sits at unit << 4.
     */
    protected int[] commandQueue = new int[11 * 16];
    private int[] commandCount = new int[11];
    private static boolean autoPlay;
    private static int idleTarget;
    private static int idleCooldown;
    private static int cachedX;
    private static int cachedY;
    private static boolean pending;
    private static int subState;
    private static int currentSide = 2;
    public int bonusB;
    private static int phase = -1;
    public static int mode3;
    private static boolean alerted;
    public static boolean[] keysDown = new boolean[10];
    public static long startTime;
    public static boolean dropRequested = false;
    public static boolean isReplay = false;
    public int attempts;
    public static int levelId;
    public static long lastMoveTime = 0L;
    public static boolean autoPlay2 = false;
    public int moveCount;

    /**
     * Targets the unit at the wanted cell if that cell is free (and reachable, when checkReach is
     * set). Otherwise it uses the nearest free cell on growing rings. Returns true only when a
     * free cell was used.
     */
    private boolean tryMoveUnit(int unit, int cellX, int cellY, boolean checkReach) {
        // Columns run from -16 to 16 and rows from -10 to 10. Cell (0, 0) is index 16 * 21 + 10 =
        // 346, and one step in x moves the index by 21.
        int mapIndex = (cellX + 16) * 21 + cellY + 10;
        if (inBoard(cellX, cellY)) {
            if (map[mapIndex] == 0 && (!checkReach || canUnitReach(unit, cellX, cellY))) {
                assignTarget(unit, cellX, cellY);
                return true;
            }
            // The search reaches 8 rings out in phase 0, 2 in phase 5, and 16 otherwise.
            int maxRadius = phase == 0 ? 8 : 16;
            if (phase == 5) {
                maxRadius = 2;
            }
            // walk rings of growing radius around the wanted cell, looking for a free one
            for (int radius = 1; radius <= maxRadius; radius++) {
                int startX = cellX;
                int startY = cellY - radius;
                int dir = 2;
                int stepX = 1;
                int stepY = 0;
                int sideStep = 0;
                int sideLength = radius;
                int x = startX;
                int y = startY;
                int index = mapIndex - radius;
                // Each ring starts straight above the wanted cell. It walks radius cells right to
                // the corner, then 2 * radius down, left and up, then radius right back to the
                // start. That is 8 * radius cells, so 8 for radius 1. index follows (x, y) through
                // the same steps.
                do {
                    // inBoard is tested before map[index], so the map is only read for cells it
                    // accepts; ring cells can run past the edge.
                    if (inBoard(x, y) && map[index] == 0 && (!checkReach || canUnitReach(unit, x, y))) {
                        if (phase != 4) {
                            assignTarget(unit, x, y);
                            return true;
                        }
                        // In phase 4 a free cell is only taken when facing is not -1 or the cell
                        // lies left of frontLine. Otherwise the search goes on outward.
                        if (facing != -1 || x < frontLine) {
                            assignTarget(unit, x, y);
                            return true;
                        }
                    }
                    if (sideStep == sideLength) {
                        // Adding 2 in the eight-way code turns to the next of right, down, left
                        // and up.
                        dir = dir + 2 & 7;
                        stepX = DIR_OFFSETS[dir + 2];
                        stepY = DIR_OFFSETS[dir + 0];
                        sideStep = 0;
                        sideLength = radius << 1;
                    }
                    x += stepX;
                    y += stepY;
                    if (dir == 0) {
                        index--;
                    } else if (dir == 4) {
                        index++;
                    } else if (dir == 2) {
                        index += 21;
                    } else if (dir == 6) {
                        index -= 21;
                    }
                    sideStep++;
                } while (x != startX || y != startY);
            }
            // When no free cell lies within reach, the wanted cell is still assigned, but the
            // method returns false.
            assignTarget(unit, cellX, cellY);
        } else {
            // Off the board, the unit is re-targeted at its own current cell.
            assignTarget(unit, units[unit].cellX, units[unit].cellY);
        }
        return false;
    }

    private int nearestUnit(int cellX, int cellY, boolean skipLeader) {
        // Starting at 40 means a unit 40 or more cells away (Manhattan distance) is never chosen.
        // If no unit qualifies, the result is 0, even when skipLeader is set.
        int bestDistance = 40;
        int bestIndex = 0;
        for (int index = skipLeader ? 1 : 0; index < 11; index++) {
            Unit u = units[index];
            // Candidates are units in state 0 with idleTimer 0, idleTimer 14, or, outside phase 0,
            // idleTimer 12.
            if (u.state == 0 && (u.idleTimer == 0 || u.idleTimer == 14 || phase != 0 && u.idleTimer == 12)) {
                int dx = cellX - u.atkBonus;
                int dy = cellY - u.defBonus;
                int distance = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
                if (index == 0) {
                    // Unit 0 counts half its distance. For dx 3 and dy -4 the distance is 7, but
                    // only 3 for unit 0.
                    distance >>= 1;
                }
                // The strict comparison keeps the lower index on ties.
                if (bestDistance > distance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
        }
        return bestIndex;
    }

    private int pickLeaderIndex() {
        // Priority order: a next leader on this side; then this side's selected unit, unless it is
        // Unit.prevTarget; then focusSlot in mode 0; then the unit nearest the aim cell.
        if (Unit.nextLeader != null && Unit.nextLeader.arena.side == side) {
            return Unit.nextLeader.index;
        }
        if (Unit.selectedUnits[side] != null && Unit.selectedUnits[side] != Unit.prevTarget) {
            return Unit.selectedUnits[side].index;
        }
        if (mode == 0 && focusSlot != -1) {
            return units[focusSlot].index;
        }
        // Unit 0 can only win by distance when facing is 1, prevTarget is not on the other side,
        // and the aim cell is left of -12 and within three rows of 0.
        return nearestUnit(aimX2, aimY2, facing != 1 || Unit.prevTarget != null && Unit.prevTarget.arena.side != side || aimX2 >= -12 || Math.abs(aimY2) >= 4);
    }

    private void assignTarget(int unit, int cellX, int cellY) {
        if (phase == 5 && facing == -1) {
            if (units[unit].rank == 3) {
                // For rank 3, x is pulled a quarter of the way toward column -16. For example,
                // cellX 8 becomes (24 * 3 >> 2) - 16 = 2.
                cellX = ((cellX + 16) * 3 >> 2) - 16;
            }
            // y shrinks toward 0 by a quarter and the shift rounds down, so 5 becomes 3 and -5
            // becomes -4.
            cellY = cellY * 3 >> 2;
        }
        // A target past frontLine is cut back to frontLine whenever randomRange(0, 9) returns 6 or
        // less.
        if (cellX > frontLine && GameCanvas.randomRange(0, 9) <= 6) {
            units[unit].splitTick = frontLine;
        } else {
            units[unit].splitTick = cellX;
        }
        // splitTick and sfxCount hold the target cell that updateChanges compares with spawnTick
        // and rallyTick.
        units[unit].sfxCount = cellY;
        int terrain = 2;
        if (mode3 == 0 && phase != 0) {
            terrain = 0;
        } else if (facing == -1) {
            terrain = 1;
        }
        fillTerrain(cellX, cellY, terrain, side + 1, -1, false);
    }

    private void planTurn() {
        this.updateScreenPos();
        this.active2 = false;
        if (Unit.target != null) {
            this.aimX2 = this.toCell(Unit.target.posX);
            this.aimY2 = this.toCell(Unit.target.posY);
        } else {
            this.aimX2 = this.toCell(Actor.playerActor.lastGroundX);
            this.aimY2 = this.toCell(Actor.playerActor.lastGroundY);
        }

        // The copy overwrites all 693 cells, so nothing written during the previous turn remains
        // when holdPosition and the assignments below run.
        System.arraycopy(GameCanvas.mapTemplate, 0, this.map, 0, 693);
        this.holdPosition();

        for (int unit = 1; unit < 11; ++unit) {
            // Clearing idleTimer makes units 1 to 10 candidates for nearestUnit again; unit 0
            // keeps its value.
            this.units[unit].idleTimer = 0;
            if (autoPlay && currentSide == 1 - this.side && this.facing == -1) {
                this.clearCommandsFor(unit);
            }
        }

        // When stopped, no roles or target cells are handed out and updateChanges is skipped.
        if (Actor.stopped) {
            return;
        }

        if (Unit.target == null) {
            int leaderIndex = this.pickLeaderIndex();
            Unit leader = this.units[leaderIndex];

            if (leader != Unit.prevTarget) {
                leader.garrisonSlot();
            }

            if (leader.index == 0) {
                if (GameCanvas.phase2 != 6) {
                    // A value of 15 removes unit 0 from nearestUnit's candidates. So if the second
                    // pick comes from nearestUnit, it cannot land on unit 0 again.
                    leader.idleTimer = 15;
                    if (this.facing == -1) {
                        int nextIndex = this.pickLeaderIndex();
                        leader = this.units[nextIndex];
                        leader.idleTimer = 1;
                    }
                }
            } else {
                leader.idleTimer = 1;
            }

            if (this.facing == 1) {
                int goalX = Actor.playerActor.lastGroundX;
                int goalY = Actor.playerActor.lastGroundY;
                if ((Actor.mode2 == 1 || Actor.mode2 == 10) && !this.attacking2) {
                    this.chooseMoveMode(1);
                    goalX = this.cursorX;
                    goalY = this.cursorY;
                }

                leader.lastGroundX = goalX;
                leader.lastGroundY = goalY;
            } else {
                int goalX = Actor.playerActor.lastGroundX;
                int goalY = Actor.playerActor.lastGroundY;
                Actor player = Actor.playerActor;
                if (Actor.mode2 == 0 && Unit.prevTarget != null && Unit.prevTarget.arena.side != this.side) {
                    // Scans path points from pathIndex up to 93, stopping once the player can
                    // reach the path within step - pathIndex. The first point the leader can reach
                    // with more than four ticks to spare, measured against step, becomes the goal.
                    for (int step = Actor.pathIndex; step < 94 && !Actor.canReachPath(Actor.playerActor.lastGroundX, Actor.playerActor.lastGroundY, step - Actor.pathIndex); ++step) {
                        if (Unit.computeApproachTicks(leader.speed, leader.posX, leader.posY, Actor.pathX[step], Actor.pathY[step]) + 4 < step) {
                            goalX = Actor.pathX[step];
                            goalY = Actor.pathY[step];
                            break;
                        }
                    }
                } else if (Actor.mode2 == 1 || Actor.mode2 == 10) {
                    this.chooseMoveMode(1);
                    goalX = this.cursorX;
                    goalY = this.cursorY;
                }

                if (this.mode == 1 && GameCanvas.aiDelay == 0) {
                    leader.lastGroundX = this.randomOffset(this.toCell(goalX) + GameCanvas.randomRange(-1, 1));
                    leader.lastGroundY = this.randomOffset(this.toCell(goalY) + GameCanvas.randomRange(-1, 1));
                } else {
                    leader.lastGroundX = goalX;
                    leader.lastGroundY = goalY;
                }
            }

            // Keeps the leader's goal within ±135168 in x and ±86016 in y.
            leader.lastGroundX = GameCanvas.clamp(leader.lastGroundX, -135168, 135168);
            leader.lastGroundY = GameCanvas.clamp(leader.lastGroundY, -86016, 86016);
        } else if (this.facing == 1 && Unit.target.index != 0) {
            Unit.target.idleTimer = 5;
            if (Unit.target.lastOrder != 1 && Unit.target.lastOrder != 5) {
                this.clearCommandsFor(Unit.target.index);
            }
        }

        Unit focus = null;
        if (Unit.target != null) {
            focus = Unit.target;
        } else if (Unit.nextLeader != null) {
            focus = Unit.nextLeader;
        }

        if (focus != null && !Actor.stopped) {
            if (this.facing == 1 && Unit.target != null) {
                if (this.toCell(Unit.target.posY) >= 0) {
                    // formation is 1 when the target's y cell is 0 or more, else 0.
                    this.formation = 1;
                } else {
                    this.formation = 0;
                }

                if (this.pickAction(2)) {
                    int nearest = this.nearestUnit(anchor2X, anchor2Y, true);
                    if (this.inRect(this.units[nearest].atkBonus - anchor2X + 6, this.units[nearest].defBonus - anchor2Y + 4, 8, 8)) {
                        this.units[nearest].idleTimer = 3;
                        this.tryMoveUnit(nearest, anchor2X, anchor2Y, false);
                    }
                }

                int flankCount;
                int frontCount;
                // Pass counts come from the aim cell. x ≥ 11 with |y| ≤ 6 gives three front passes
                // and no flank. x ≥ 12 with |y| ≥ 7 gives two flank passes and one front. Anything
                // else gives two flank passes only.
                if (this.aimX2 >= 11 && this.aimY2 >= -6 && this.aimY2 <= 6) {
                    flankCount = 0;
                    frontCount = 3;
                } else if (this.aimY2 < 7 && this.aimY2 > -7 || this.aimX2 <= 11) {
                    flankCount = 2;
                    frontCount = 0;
                } else {
                    flankCount = 2;
                    frontCount = 1;
                }

                for (int pass = 0; pass < flankCount; ++pass) {
                    int savedFormation = this.formation;
                    // Each flank pass runs pickAction(0) under formation 0, then 1, and puts
                    // formation back before choosing a unit.
                    this.formation = pass == 0 ? 0 : 1;
                    this.pickAction(0);
                    this.formation = savedFormation;
                    int nearest = this.nearestUnit(anchor2X, anchor2Y, true);
                    if ((this.formation == savedFormation || this.inRect(this.units[nearest].atkBonus - anchor2X + 8, this.units[nearest].defBonus - anchor2Y + 3, 16, 6)) && Unit.target.index != nearest) {
                        this.units[nearest].idleTimer = 2;
                        this.tryMoveUnit(nearest, anchor2X, anchor2Y, false);
                    }
                }

                for (int pass = 0; pass < frontCount; ++pass) {
                    this.pickAction(1);
                    int nearest = this.nearestUnit(anchor2X, anchor2Y, true);
                    // When the nearest unit has flag bit 1 set, the anchor's x is moved to
                    // frontLine before the range test and the move.
                    if ((this.units[nearest].flags & 1) != 0) {
                        anchor2X = this.frontLine;
                    }

                    if (this.inRect(this.units[nearest].atkBonus - anchor2X + 8, this.units[nearest].defBonus - anchor2Y + 2, 9, 4)) {
                        this.units[nearest].idleTimer = 4;
                        this.tryMoveUnit(nearest, anchor2X, anchor2Y, false);
                    }
                }
            } else {
                boolean centered = Math.abs(this.aimY2) < 5;
                int supportCount;
                int blockCount;
                // Aim left of -12: one support, or two supports plus a blocker when centered. Aim
                // from -12 to -9: one support only when centered. Otherwise one support.
                if (this.aimX2 < -12) {
                    if (centered) {
                        supportCount = 2;
                        blockCount = 1;
                    } else {
                        supportCount = 1;
                        blockCount = 0;
                    }
                } else if (this.aimX2 < -8) {
                    if (centered) {
                        supportCount = 1;
                    } else {
                        supportCount = 0;
                    }
                    blockCount = 0;
                } else {
                    supportCount = 1;
                    blockCount = 0;
                }

                this.canMove = false;
                if (this.mode != 0) {
                    // Blockers are only sent outside mode 0, and only a unit whose atkBonus
                    // exceeds the aim column.
                    while (blockCount != 0) {
                        --blockCount;
                        int cellX = this.aimX2;
                        int cellY = this.aimY2;
                        if (this.inBoard(cellX, cellY)) {
                            int nearest = this.nearestUnit(cellX, cellY, true);
                            if (cellX < this.units[nearest].atkBonus && this.inRect(this.units[nearest].atkBonus - cellX + 6, this.units[nearest].defBonus - cellY + 6, 8, 12)) {
                                this.units[nearest].idleTimer = 7;
                                this.tryMoveUnit(nearest, cellX, cellY, false);
                                this.canMove = true;
                            }
                        }
                    }
                }

                // focusX and focusY are read right after aimTarget to get the support cell.
                this.aimTarget(focus.index, GameCanvas.selectByVariant(2, 1, 0));
                int focusCellX = this.toCell(focusX);
                int focusCellY = this.toCell(focusY);

                while (supportCount != 0) {
                    --supportCount;
                    // Support is skipped when aiDelay is 0 or less and the focus is at or past
                    // column bonusB, or when the support cell is off the board. The count drops
                    // either way.
                    if (GameCanvas.aiDelay <= 0 && this.toCell(focus.posX) >= this.bonusB || !this.inBoard(focusCellX, focusCellY)) {
                        continue;
                    }

                    int nearest = this.nearestUnit(focusCellX, focusCellY, true);
                    if (this.inRect(this.units[nearest].atkBonus - focusCellX + 2, this.units[nearest].defBonus - focusCellY + 4, 8, 8)) {
                        this.units[nearest].idleTimer = 8;
                        this.units[nearest].fireTick = focus.index;
                        this.tryMoveUnit(nearest, focusCellX, focusCellY, false);
                    }
                }

                // If no blocker moved and Unit.idleTicks has reached the selectByVariant
                // threshold, the nearest unit goes to the aim cell with no range check.
                if (this.mode != 0 && !this.canMove && Unit.idleTicks >= GameCanvas.selectByVariant(15, 10, 5)) {
                    int nearest = this.nearestUnit(this.aimX2, this.aimY2, true);
                    this.units[nearest].idleTimer = 7;
                    this.tryMoveUnit(nearest, this.aimX2, this.aimY2, false);
                    this.canMove = true;
                }

                for (int enemyIndex = 1; enemyIndex < 11; ++enemyIndex) {
                    Unit other = this.enemy.units[enemyIndex];
                    if (focus.index != enemyIndex && other.state == 0) {
                        int order = other.lastOrder;
                        // Other enemies are covered when they are in the play area, or when their
                        // lastOrder is 4 while the aim is left of -8.
                        if (this.isInPlayArea(other.posX, other.posY) || this.aimX2 < -8 && order == 4) {
                            this.aimTarget(enemyIndex, GameCanvas.selectByVariant(2, 1, 0));
                            int cellX = this.toCell(focusX);
                            int cellY = this.toCell(focusY);
                            if (this.inBoard(cellX, cellY)) {
                                int nearest = this.nearestUnit(cellX, cellY, true);
                                if (this.inRect(this.units[nearest].atkBonus - cellX + 6, this.units[nearest].defBonus - cellY + 6, 8, 12)) {
                                    this.units[nearest].idleTimer = 8;
                                    this.units[nearest].fireTick = enemyIndex;
                                    this.tryMoveUnit(nearest, cellX, cellY, false);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The opponent's selected unit with lastOrder 4 gets a marker whichever branch ran above.
        if (Unit.selectedUnits[1 - this.side] != null && Unit.selectedUnits[1 - this.side].lastOrder == 4) {
            int carrierIndex = Unit.selectedUnits[1 - this.side].index;
            this.aimTarget(carrierIndex, 1);
            int cellX = this.toCell(focusX);
            int cellY = this.toCell(focusY);
            if (this.inBoard(cellX, cellY)) {
                int nearest = this.nearestUnit(cellX, cellY, true);
                if (this.inRect(this.units[nearest].atkBonus - cellX + 6, this.units[nearest].defBonus - cellY + 6, 8, 12)) {
                    this.units[nearest].idleTimer = 8;
                    this.units[nearest].fireTick = carrierIndex;
                    this.tryMoveUnit(nearest, cellX, cellY, false);
                }
            }
        }

        // Phase 99 sets every role, unit 0's included, to -1 and caps speed.
        if (GameCanvas.phase == 99) {
            for (int unit = 0; unit < 11; ++unit) {
                this.units[unit].idleTimer = -1;
                this.units[unit].clampSpeed(4);
            }
        }

        this.updateChanges(false);
    }

    private void planRetreat() {
        this.updateScreenPos();
        this.updateChanges(true);
    }

    private void updateChanges(boolean wantIdle) {
        for (int unit = 1; unit < 11; ++unit) {
            Unit u = this.units[unit];
            // With wantIdle false, only units with a role or a standing order are handled. With
            // wantIdle true, only units with neither, and every one of those gets moveUnit.
            if (u.state == 0 && wantIdle == (u.idleTimer == 0 && u.lastOrder == 0)) {
                if (wantIdle || u.idleTimer == 0) {
                    this.moveUnit(unit);
                }

                // A role change always counts as moved. Otherwise roles 1, 5 and 7 never count,
                // role 8 counts when fireTick differs from rallyTarget, and other roles count when
                // the target cell changed.
                if (u.lastOrder != u.idleTimer) {
                    this.moved[unit] = true;
                } else {
                    int state = u.idleTimer;
                    if (state != 5 && state != 1 && state != 7) {
                        if (state == 8) {
                            this.moved[unit] = u.rallyTarget != u.fireTick;
                        } else {
                            this.moved[unit] = u.spawnTick != u.splitTick || u.rallyTick != u.sfxCount;
                        }
                    } else {
                        this.moved[unit] = false;
                    }
                }

                if (this.moved[unit]) {
                    // Any change restarts that unit's cooldown.
                    this.cooldown2[unit] = 0;
                }
            }
        }

    }

    private boolean tryEngage(int unit) {
        Unit attacker = this.units[unit];
        Unit enemyTarget = null;
        if (Unit.target != null) {
            enemyTarget = Unit.target;
        } else {
            if (Unit.nextLeader == null) {
                // With neither a target nor a next leader there is nothing to engage.
                return true;
            }
            enemyTarget = Unit.nextLeader;
        }

        if (phase == 0 && enemyTarget.arena.side != attacker.arena.side && !Actor.stopped) {
            // A stationary target within 5120 that is not yet waiting turns to face the attacker
            // once waitUntil has passed. waitUntil then moves 10 ticks ahead and lastHitTime 40.
            if (Unit.target != null && Unit.target.index != 0 && !Unit.target.waiting && GameCanvas.elapsedTime > Unit.target.lastHitTime && attacker.distance <= 5120 && Unit.target.velX == 0 && Unit.target.velY == 0) {
                int heading = Unit.angleOf(Unit.target.posX - attacker.posX, Unit.target.posY - attacker.posY);
                if (Unit.target.index != 0 && Unit.target.mode == 0 && heading != Unit.target.dir && GameCanvas.elapsedTime >= Unit.target.waitUntil) {
                    Unit.target.waitUntil = GameCanvas.elapsedTime + 10L;
                    Unit.target.lastHitTime = GameCanvas.elapsedTime + 40L;
                    Unit.target.setHeading(heading);
                }

                // This is set even when no turn happened, which blocks this block until waiting is
                // cleared.
                Unit.target.waiting = true;
            }

            if (Unit.idleTicks > 10 && attacker.distance < 7680 && enemyTarget.velX == 0 && enemyTarget.velY == 0) {
                // A queued 12 at the head is dropped so the pursuit below can replace it.
                if (this.commandCount[unit] != 0 && this.commandQueue[unit << 4] == 12) {
                    this.clearCommandsFor(unit);
                }

                if (this.commandCount[unit] == 0) {
                    this.pursueUnit(unit, enemyTarget.index);
                    if (attacker.distance > 3328) {
                        // pursueUnit leaves the chase point in phase2 and enemyLives. Beyond 3328
                        // the unit first moves there, then gets command 7.
                        this.queueCommand(unit, 1, phase2, enemyLives, 1);
                    }

                    this.queueCommand(unit, 7, -1, -1, -1);
                    return true;
                }
            } else if (attacker.distance <= (attacker.aimY + 1280) * 2) {
                if (attacker.rank == 3 && (this.toCell(attacker.posX) > this.bonusB || Unit.sameDirection(attacker.heading, enemyTarget.dir))) {
                    // Rank 3 holds back once past column bonusB, or when heading the same way as
                    // the target.
                    return false;
                }

                // Closing range is aimY, but never less than 6400.
                if (attacker.distance <= Math.max(attacker.aimY, 6400)) {
                    this.clearCommandsFor(unit);
                    if (enemyTarget.index != 0) {
                        this.queueCommand(unit, 12, -1, -1, GameCanvas.selectByVariant(4, 2, 0));
                    }

                    if (this.toCell(enemyTarget.posX) < GameCanvas.selectByVariant(-5, -2, 0) || attacker.lastOrder == 7) {
                        this.moveToLeader(unit);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void moveToLeader(int unit) {
        if (Unit.target != null) {
            this.pursueUnit(unit, Unit.target.index);
        } else if (Unit.nextLeader != null) {
            this.pursueUnit(unit, Unit.nextLeader.index);
        } else {
            // Without a target or leader, the player's ground position becomes the point.
            phase2 = Actor.playerActor.lastGroundX;
            enemyLives = Actor.playerActor.lastGroundY;
        }

        // The last argument is -1 outside mode 0 when aiDelay is at most 1, and 1 otherwise.
        this.queueCommand(unit, 1, phase2, enemyLives, this.mode != 0 && GameCanvas.aiDelay <= 1 ? -1 : 1);
    }

    public void markNearbyEnemies(int radius) {
        int marked = 0;

        for (int i = 1; i < 11; ++i) {
            Unit u = this.units[i];
            // Player-controlled units, garrisoned units and units in state 1 are never marked.
            if (!u.isPlayer && !u.garrisoned && u.state != 1) {
                int dist = GameCanvas.approxLength(u.posX - Actor.playerActor.posX, u.posY - Actor.playerActor.posY);
                if (dist < radius) {
                    if (u.lastOrder != 7) {
                        // With aiDelay 2 or less, marking stops at selectByVariant(0, 1, 2) units,
                        // or at the larger of that and 3 on level 40. Units already under order 7
                        // still count toward the limit.
                        if (GameCanvas.aiDelay <= 2 && marked >= GameCanvas.selectByVariant(0, 1, 2) && (levelId != 40 || marked >= 3)) {
                            continue;
                        }

                        this.clearCommandsFor(i);
                        u.lastOrder = 7;
                        ++marked;
                    } else {
                        ++marked;
                    }
                }
            }
        }

    }

    /**
     * Writes the point to chase into phase2 and enemyLives.
     */
    public void pursueUnit(int unit, int targetUnit) {
        Unit attacker = this.units[unit];
        Unit target = boards[1 - this.side].units[targetUnit];
        if (target.mode == 13) {
            Unit.setVelocity(5120, target.dir);
            phase2 += target.posX + Unit.moveDx;
            enemyLives += target.posY + Unit.moveDy;
        } else {
            // Adding 4 to the heading gives the attacker's opposite direction. The lead is 5, 6 or
            // 7 ticks as that direction moves further from the target's facing.
            int turn = Unit.angleDiff(attacker.heading + 4 & 7, target.dir);
            int leadTicks;
            if (-1 <= turn && turn <= 1) {
                leadTicks = 5;
            } else if (-2 == turn || turn == 2) {
                leadTicks = 6;
            } else {
                leadTicks = 7;
            }

            if (Unit.nextLeader != null && target == Unit.nextLeader) {
                // The next leader is led twice as far.
                leadTicks *= 2;
            }

            // Lead point is position plus velocity times leadTicks; velX 100 over 6 ticks adds
            // 600.
            phase2 = target.posX + target.velX * leadTicks;
            enemyLives = target.posY + target.velY * leadTicks;
            if (Unit.sameDirection(attacker.heading, target.dir)) {
                // try both flanks of the target and keep the one closer to the attacker
                Unit.setVelocity(3328, target.dir + 2 + 8 & 7);
                int firstDx = Unit.moveDx;
                int firstDy = Unit.moveDy;
                // Adding 8 before & 7 keeps dir - 2 non-negative, so dir 1 gives 7.
                Unit.setVelocity(3328, target.dir - 2 + 8 & 7);
                if (Math.abs(attacker.posX - Unit.moveDx - phase2) + Math.abs(attacker.posY - Unit.moveDy - enemyLives)
                        > Math.abs(attacker.posX - firstDx - phase2) + Math.abs(attacker.posY - firstDy - enemyLives)) {
                    Unit.moveDx = firstDx;
                    Unit.moveDy = firstDy;
                }
            } else {
                // Otherwise the point moves 1280 along the target's direction.
                Unit.setVelocity(1280, target.dir);
            }

            phase2 += Unit.moveDx;
            enemyLives += Unit.moveDy;
        }

    }
}
