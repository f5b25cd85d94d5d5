/*
 * Keeps a fixed pool of 180 units whose positions and velocities are 16.16 fixed point, and drives
 * them from tick() once per frame. Each tick applies queued events, frees units flagged for
 * removal, records previous tiles and grid cells for dirty units, runs every active unit's
 * update() from a rotating start index, then has countUnits() refresh the shared totals. A unit
 * with cellIndex -1 flies in four sub-steps, bouncing off minPos and maxPos, until findTarget()
 * reports contact and planTurn() attaches it and scores or misses the match. Attached units follow
 * their cell leader and fire their kind's action when actionDelay reaches zero, often chaining
 * into neighbours through the six members links. A 31 by 41 grid of 8-pixel cells holding attached
 * units serves the neighbour searches, and much of the state is static and shared with GameCanvas,
 * so the call order inside tick() matters.
 */
package BUBA;

import java.io.DataInputStream;

public final class Unit {
    /**
     * Index of this unit in unitPool, set once by the constructor; unitById and freeUnit find the
     * unit through it.
     */
    short slot;
    // positions and velocities are 16.16 fixed point
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Whole-pixel copies of posX and posY made by updateTile; the prev pair keeps the tile from
     * the last time the unit was marked dirty, and the redraw rectangles are built around it.
     */
    int tileX;
    int tileY;
    int prevTileX;
    int prevTileY;
    /**
     * Heading, step length and timer of the settling wobble that setHome starts and draw() plays
     * out.
     */
    int heading;
    int moveStep;
    int moveTimer;
    int moveTimerMax;
    /**
     * Grid cell this unit is stored in, or -1 on both axes when it is not in the grid.
     */
    int gridX;
    int gridY;
    int kind;
    int animState;
    /**
     * Index into GameCanvas.bodies while attached; update() treats -1 as a unit in flight and any
     * other negative value as a loose unit moved by its own velocity.
     */
    int cellIndex;
    int prevCellIndex;
    /**
     * Offsets from the cell leader: moveAlongPath places the unit lane*19 px plus group*10 px
     * across and group*17 px below the leader, and canMoveTo only accepts group values of zero or
     * less.
     */
    int lane;
    int group;
    /**
     * -1 means idle, a positive value counts down once per update, and 0 makes the kind's action
     * run on this update.
     */
    int actionDelay;
    /**
     * Bit set. The low six bits (mask 63) make a unit busy, 131072 marks it for freeing next tick,
     * 524288 marks it dirty for the grid and redraw, 262144 asks for its old area to be
     * invalidated, 1048576 adds gravity, 16777216 freezes it, and 8388608 makes its removal count
     * against unitsRemaining.
     */
    int flags;
    int weight;
    int order;
    int idleAnim;
    int animTimer;
    int animCounter;
    /**
     * Six two-way neighbour links indexed by direction; detach clears both ends, using slotOf[i]
     * as the index under which the neighbour stores this unit.
     */
    Unit[] members;
    public static BitmapFont tileSprites;
    public static BitmapFont unitSprites;
    public static BitmapFont effectSprites;
    /**
     * Per-kind totals for kinds 0 to 7, rebuilt by countUnits.
     */
    static int[] kindCounts = new int[8];
    /**
     * Bit k is set when an idle, non-busy unit of kind k exists; idle units of kinds 0 and 3 give
     * 9.
     */
    public static int kindMask;
    public static int killCount;
    public static boolean hasMovingUnit;
    public static boolean alertFlag;
    /**
     * Set when a flying unit bounces off a side wall; countUnits clears it once nothing flies, and
     * planTurn reads it to nudge a missed group.
     */
    public static boolean movedFlag;
    public static boolean fleeFlag;
    public static int lastOrigin;
    public static int sideCount;
    public static int lastFromX;
    public static int lastFromY;
    public static int rallyX;
    public static int rallyY;
    /**
     * idleStreak counts consecutive landings that started a chain; idleTicks counts consecutive
     * landings that did not.
     */
    public static int idleStreak;
    public static int idleTicks;
    /**
     * Number of units with a pending action (actionDelay not -1) at the last countUnits.
     */
    public static int unitCountPrev;
    public static int turnCount;
    public static boolean arrived;
    public static int stallCount;
    /**
     * Start index of the update loop; each unit that moves at least one pixel bumps it, so the
     * next tick starts somewhere else.
     */
    public static int updateOffset;
    public static int minX;
    public static int laneWidth;
    public static int minPos;
    public static int maxPos;
    /**
     * Ticks after a landing during which attached units skip the dead-line check; planTurn sets it
     * and tick() lowers it by one each frame.
     */
    public static int cooldown;
    public static int zoneMask;
    public static int zone0Count;
    public static int zone1Count;
    public static int zone2Count;
    public static int zone3Count;
    public static int lateCount;
    public static boolean groupsClear;
    public static boolean rebuildPending;
    /**
     * Cycles 0 to 4, one step per tick.
     */
    public static int frameTick;
    public static byte[] dirX;
    public static byte[] dirY;
    /**
     * Maps (dx+1, dy+1) to a direction index; (-1,0) gives 3, (0,1) gives 5 and (1,-1) gives 1,
     * while (0,0), (-1,-1) and (1,1) give -1, so only six neighbours exist.
     */
    public static byte[][] dirTable = new byte[][]{new byte[]{-1, 3, 4}, new byte[]{2, -1, 5}, new byte[]{1, 0, -1}};
    /**
     * slotOf maps a slot to the slot the neighbour uses for the reverse link, as detach relies on;
     * slotOrder is the slot sequence kind 25 walks through.
     */
    public static byte[] slotOf;
    public static byte[] slotOrder;
    /**
     * True between events 44 and 45; only decides whether the freeze sound plays again.
     */
    static boolean frozen = false;
    // spatial grid of 8-pixel cells (fixed-point position >> 19)
    static Unit[][] grid = new Unit[31][41];
    /**
     * Result list of collectNear. The grid holds one unit per cell, so a 5 by 5 window fills at
     * most 25 entries; nearCount is valid until the next search.
     */
    static Unit[] nearBuffer = new Unit[25];
    public static int nearCount;
    /**
     * Written by findTarget on contact and read by planTurn when it attaches the unit.
     */
    public static Unit foundTarget;
    public static int sideChoice;
    public static BitmapFont actionSprite;
    /**
     * Action sprites spawned by issueOrder and not yet answered by event 26.
     */
    public static int actionUsed;
    /**
     * Set whenever a landing or hit starts an action through setTarget; planTurn clears it first.
     */
    public static boolean busyFlag;
    public static boolean missed;
    // Set and read only by GameCanvas: the mode-2 row counter and the hit flags of modes 1 and 3.
    public static int popCount;
    public static boolean hitCreature;
    public static boolean hitFlag;
    public static boolean isMenuOpen;
    /**
     * unitPool keeps every unit at its slot; activeUnits holds the same units permuted so that the
     * first activeCount entries are live, a split that allocUnit and freeUnit maintain by
     * swapping.
     */
    static Unit[] unitPool = new Unit[180];
    static Unit[] activeUnits = new Unit[180];
    public static int activeCount;

    Unit(short slot2) {
        this.slot = slot2;
        // The members array must exist before reset() nulls its entries, and gridX and gridY start
        // at -1 so the updateGrid call inside reset finds no old cell to clear.
        this.members = new Unit[6];
        this.gridX = -1;
        this.gridY = -1;
        reset();
    }

    final void reset() {
        // -65536000 is -1000 pixels in 16.16, far outside the grid and the posY > 0 hit tests.
        this.posX = -65536000;
        this.posY = -65536000;
        this.velX = 0;
        this.velY = 0;
        this.tileX = 0;
        this.tileY = 0;
        this.prevTileY = 0;
        this.prevTileX = 0;
        this.moveTimer = 0;
        // Runs before cellIndex becomes -1: the off-screen position yields cell -1, which differs
        // from any stored cell, so the unit's old grid entry is cleared.
        updateGrid();
        this.kind = 0;
        this.animState = 0;
        this.cellIndex = -1;
        this.lane = 0;
        this.group = 0;
        this.actionDelay = -1;
        this.animTimer = 0;
        this.animCounter = 0;
        this.flags = 0;
        // Starts dirty, so the next tick records its previous tile and grid cell.
        this.flags |= 524288;
        for (int i = 0; i < 6; i++) {
            this.members[i] = null;
        }
    }

    final void update() {
        // Saved so that actions and updateSelection can still see the cell the unit belonged to
        // before this update.
        this.prevCellIndex = this.cellIndex;
        // The bounds are 19 px beyond the 240 by 320 screen on each side; a unit outside them is
        // flagged for freeing, and a flying one also counts in killCount.
        if ((this.cellIndex == -2 || this.cellIndex == -1) && (this.tileX < -19 || this.tileX > 259 || this.tileY < -19 || this.tileY > 339)) {
            this.flags |= 131072;
            if (this.cellIndex == -1) {
                killCount++;
                fleeFlag = true;
            }
        }
        if (this.cellIndex == -1) {
            // A flying unit is marked dirty every tick, so its old area is erased and its previous
            // tile is refreshed.
            this.flags |= 262144;
            this.flags |= 524288;
            lastOrigin = this.kind;
            // Each sub-step moves a quarter of the velocity. The arithmetic shift rounds toward
            // negative infinity and velX is later rebuilt as nvx << 2, so the low two bits drop: 7
            // becomes 4 and -7 becomes -8.
            int nvx = this.velX >> 2;
            int nvy = this.velY >> 2;
            // 13107 is one fifth of a pixel in 16.16 (65536 / 5 rounded down), added to the
            // sub-step vertical speed after each sub-step while the gravity bit is set.
            int sticky = 13107;
            // four sub-steps per tick so a fast unit does not pass through others
            for (int i = 0; i < 4; i++) {
                this.posX += nvx;
                this.posY += nvy;
                if ((this.flags & 1048576) != 0) {
                    nvy += sticky;
                }
                boolean bounced = false;
                // Reflects the overshoot about the wall: with minPos = 17 << 16 and posX = 15 <<
                // 16, posX becomes 19 << 16. velX is flipped too because the effect below reads
                // its sign and direction.
                if (this.posX < minPos) {
                    this.posX += 2 * (minPos - this.posX);
                    nvx *= -1;
                    this.velX *= -1;
                    movedFlag = true;
                    bounced = true;
                } else if (this.posX > maxPos) {
                    this.posX -= 2 * (this.posX - maxPos);
                    nvx *= -1;
                    this.velX *= -1;
                    movedFlag = true;
                    bounced = true;
                }
                if (bounced && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3) {
                    // After the flip, a negative velX means the right wall was hit, so the effect
                    // sits at 240 - laneWidth; otherwise it sits at minX. A second sprite goes 15
                    // px along the direction turned 256 units from the reflected path.
                    int ix = this.velX < 0 ? 240 - laneWidth : minX;
                    int iy = this.tileY;
                    GameCanvas.spawnSpriteAt(unitSprites, 0, ix, iy, 0, 0, 1, true);
                    int angle = GameCanvas.atan2(this.velY, -this.velX);
                    int correction = GameCanvas.sin(angle + 256);
                    int correction2 = GameCanvas.cos(angle + 256);
                    GameCanvas.spawnSpriteAt(unitSprites, 0, ix + (correction * 15 >> 16), iy + (correction2 * -15 >> 16), 1, 0, 1, true);
                }
                // Hit tests start only once the unit is below the top edge.
                if (this.posY > 0) {
                    // On contact planTurn attaches the unit, and the return skips the rest of this
                    // update, including updateTile, the velocity rebuild and the action and
                    // animation steps.
                    if (findTarget(this, this.posX, this.posY, nvx, nvy)) {
                        arrived = true;
                        planTurn();
                        return;
                    } else if (GameCanvas.findNearest(this.posX, this.posY)) {
                        // setTarget sets this unit's actionDelay to 0, so its own action runs
                        // further down in this same update.
                        busyFlag = true;
                        setTarget(this, 0, true);
                        // The listed kinds release the hit group, and any other kind flags the hit
                        // body with flagLeft.
                        if (this.kind == GameCanvas.specialKind || this.kind == 11 || this.kind == 8 || this.kind == 10 || this.kind == 12 + GameCanvas.specialKind) {
                            GameCanvas.releaseGroup(GameCanvas.hitCellIndex);
                        } else {
                            GameCanvas.bodies[GameCanvas.hitCellIndex].flagLeft = true;
                        }
                    }
                }
            }
            updateTile();
            this.velX = nvx << 2;
            this.velY = nvy << 2;
            // Once the unit is below thresholds[0], sideCount records its horizontal direction as
            // 0 (moving right) or 3.
            if (this.tileY > GameCanvas.thresholds[0]) {
                sideCount = this.velX > 0 ? 0 : 3;
            }
            if (this.posY > 0) {
                if (GameCanvas.gameMode == 1) {
                    GameCanvas.checkCarrierHit(this);
                } else if (GameCanvas.gameMode == 4) {
                    GameCanvas.checkBubbleHits(this);
                }
                GameCanvas.checkCreatureHit(this);
            }
        } else {
            // Units already marked for removal neither move nor act nor animate.
            if ((this.flags & 131072) != 0) {
                return;
            }
            // Loose units and those carrying bit 32768 move by their velocity; gravity adds 52428
            // per tick, four times the sub-step value. Other attached units are placed relative to
            // their leader.
            if (this.cellIndex < 0 || (this.flags & 32768) != 0) {
                this.posX += this.velX;
                this.posY += this.velY;
                if ((this.flags & 1048576) != 0) {
                    this.velY += 52428;
                }
            } else {
                moveAlongPath();
            }
            updateTile();
            // Only attached units outside the landing cooldown trigger the dead-line response, and
            // which response runs depends on game mode and type.
            if (!GameCanvas.gameOver && this.cellIndex >= 0 && cooldown <= 0 && this.tileY > GameCanvas.deadLineY) {
                if (GameCanvas.gameMode == 1) {
                    GameCanvas.onSlotBubbleLost(this);
                } else if (GameCanvas.gameMode == 6) {
                    GameCanvas.collectItem(this);
                } else if (GameCanvas.gameType == 4) {
                    GameCanvas.onDeadLineCrossed();
                } else {
                    GameCanvas.postEvent(51);
                }
            }
            int ox = this.prevTileX - this.tileX;
            int oy = this.prevTileY - this.tileY;
            // stallCount is reset each tick, so in renderMode 4 only the first five units that
            // move per tick advance updateOffset and get marked dirty.
            if (ox != 0 || oy != 0) {
                stallCount++;
                if (GameCanvas.renderMode != 4 || stallCount < 6) {
                    updateOffset++;
                    this.flags |= 262144;
                    this.flags |= 524288;
                }
            }
        }
        if (this.actionDelay > 0) {
            this.actionDelay--;
        } else if (this.actionDelay == 0) {
            // When wait stays true the unit is removed after acting; cases that keep the unit
            // alive set it false.
            boolean wait = true;
            GameCanvas.specialTouched |= (this.flags & 512) != 0;
            // Units without gravity record their tile as the rally point.
            if ((this.flags & 1048576) == 0) {
                rallyX = this.tileX;
                rallyY = this.tileY;
            }
            switch (this.kind) {
                case 8:
                case 9:
                case 10:
                    if (this.kind == 10) {
                        GameCanvas.effectTimer = 15;
                        GameCanvas.startEffect();
                    }
                    int delay = 1;
                    for (int i2 = 0; i2 < 6; i2++) {
                        Unit m2 = this.members[i2];
                        // Busy neighbours are skipped, and kind-25 neighbours get bit 2048 so that
                        // their own action removes them instead of spawning.
                        if (m2 != null && !m2.isBusy()) {
                            if (m2.kind == 25) {
                                m2.flags |= 2048;
                            }
                            busyFlag = true;
                            setTarget(m2, delay, true);
                            delay++;
                            // A kind-10 unit also reaches a second ring: neighbours of neighbours
                            // that are idle and have no pending action. The first ring gets bit
                            // 1024, which later picks frame 1 in the default case.
                            if (this.kind == 10) {
                                m2.flags |= 1024;
                                for (int i3 = 0; i3 < 6; i3++) {
                                    Unit m3 = m2.members[i3];
                                    if (m3 != null && !m3.isBusy() && m3.actionDelay < 0) {
                                        busyFlag = true;
                                        setTarget(m3, delay, true);
                                        delay++;
                                    }
                                }
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    // Kinds 12 to 19 trigger units of kind 0 to 7 in the same cell; kind 15
                    // triggers every idle kind-3 unit there.
                    int targetKind = this.kind - 12;
                    if (this.cellIndex >= 0) {
                        Unit[] other = GameCanvas.bodies[this.cellIndex].units;
                        int i4 = GameCanvas.bodies[this.cellIndex].unitCount;
                        int delay2 = 0;
                        // The post-decrement loop visits indices unitCount-1 down to 0, so every
                        // unit in the cell is considered.
                        while (true) {
                            int i5 = i4;
                            i4--;
                            if (i5 <= 0) {
                                break;
                            }
                            Unit m4 = other[i4];
                            if (m4.kind == targetKind && !m4.isBusy()) {
                                busyFlag = true;
                                setTarget(m4, delay2, true);
                                delay2++;
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 21:
                    int delay3 = 1;
                    for (int i6 = 0; i6 < 6; i6++) {
                        Unit m5 = this.members[i6];
                        if (m5 != null && !m5.isBusy() && m5.kind == 21) {
                            busyFlag = true;
                            setTarget(m5, delay3, true);
                            delay3++;
                        }
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 2);
                    break;
                case 22:
                    if (this.cellIndex >= 0) {
                        int i7 = GameCanvas.bodies[this.cellIndex].unitCount;
                        while (true) {
                            int i8 = i7;
                            i7 = i8 - 1;
                            if (i8 <= 0) {
                                break;
                            }
                            Unit m6 = GameCanvas.bodies[this.cellIndex].units[i7];
                            // Kind 22 triggers every idle unit in the same group row of its cell.
                            if (m6.group == this.group && !m6.isBusy()) {
                                int m7 = m6.lane - this.lane;
                                if (m6.kind == 25) {
                                    m6.flags |= 2048;
                                }
                                busyFlag = true;
                                setTarget(m6, m7 < 0 ? -m7 : m7, true);
                            }
                        }
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 23:
                    if (this.cellIndex >= 0) {
                        GameCanvas.bodies[this.cellIndex].flagRight = true;
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 25:
                    // A detached spawner, or one marked 2048 by a chain, just removes itself with
                    // frame 0; otherwise it stays and refills its neighbour slots.
                    if (this.cellIndex < 0 || (this.flags & 2048) != 0) {
                        issueOrder(this, 0);
                        break;
                    } else {
                        // dd rises for every slot tried, including skipped ones, so the child in
                        // the first tried slot starts animating after 3 updates and the sixth
                        // after 8.
                        int dd = 3;
                        // Rotates the walk through slotOrder: a draw of 4 tries slotOrder[4], [5],
                        // [0], [1], [2], [3].
                        int firstOrdinal = GameCanvas.nextRandom(6);
                        for (int iord = 0; iord < 6; iord++) {
                            byte ord = slotOrder[(iord + firstOrdinal) % 6];
                            // true ignores the dead-line limit, so only the row and wall limits
                            // apply.
                            if (canMoveTo(ord, true)) {
                                Unit child = this.members[ord];
                                if (child == null) {
                                    child = allocUnit();
                                    // startAnim below copies this 42 into idleAnim, so draw()
                                    // shows frame 42 until animTimer drops under 3.
                                    child.animState = 42;
                                    GameCanvas.attachSprite(child, this, ord);
                                }
                                // Existing children are given a new kind only when they are free.
                                if (child.isFree()) {
                                    child.kind = GameCanvas.randomShot();
                                    child.startAnim(dd);
                                }
                            }
                            dd++;
                        }
                        // The spawner itself takes a new random kind and is kept (wait becomes
                        // false).
                        this.kind = GameCanvas.randomShot();
                        resetAnim();
                        wait = false;
                        break;
                    }
                case 26:
                    if (this.cellIndex >= 0) {
                        GameCanvas.bodies[this.cellIndex].flagLeft = true;
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 27:
                    if (this.cellIndex >= 0) {
                        // 983040 is 15 px in 16.16: kind 27 shifts its group 15 px up, kind 28 15
                        // px left and kind 29 15 px right.
                        GameCanvas.moveGroup(this.cellIndex, 0, -983040, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 28:
                    if (this.cellIndex >= 0) {
                        GameCanvas.moveGroup(this.cellIndex, -983040, 0, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 29:
                    if (this.cellIndex >= 0) {
                        GameCanvas.moveGroup(this.cellIndex, 983040, 0, 0, 0);
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 35:
                case 41:
                    // The blast fires only while the game runs or after a clear, and only when
                    // bonusId is not negative.
                    if ((!GameCanvas.gameOver || GameCanvas.levelCleared) && GameCanvas.bonusId >= 0) {
                        GameCanvas.triggerBlast(this.tileX, this.tileY, GameCanvas.blastSize, GameCanvas.blastStrength, false);
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 1);
                    break;
                case 40:
                    int delay4 = 1;
                    for (int i9 = 0; i9 < 6; i9++) {
                        Unit m8 = this.members[i9];
                        // Unlike kind 21, kind 40 triggers same-kind neighbours even when they are
                        // busy.
                        if (m8 != null && m8.kind == 40) {
                            busyFlag = true;
                            setTarget(m8, delay4, true);
                            delay4++;
                        }
                    }
                    GameCanvas.removeSprite(this);
                    issueOrder(this, 2);
                    break;
                default:
                    // The unit is removed unless it is still busy and attached; a busy attached
                    // unit is kept and made idle again.
                    if (!isBusy() || this.cellIndex < 0) {
                        GameCanvas.removeSprite(this);
                        if ((this.flags & 1024) != 0) {
                            issueOrder(this, 1);
                        } else {
                            issueOrder(this, 0);
                        }
                    } else {
                        wait = false;
                    }
                    break;
            }
            if (wait) {
                // Flagged for freeing at the start of the next tick, by updateLanes.
                this.flags |= 131072;
                if (!isFree()) {
                    GameCanvas.addScore(0);
                }
                if (this.prevCellIndex >= 0) {
                    GameCanvas.clearGroup(this.prevCellIndex);
                }
                // Loaded units carry 8388608; with 30 of 120 remaining, progress becomes 30 * 100
                // / 120 = 25, and a cleared game reports 0.
                if ((this.flags & 8388608) != 0) {
                    GameCanvas.unitsRemaining--;
                    if (GameCanvas.gameMode == 0) {
                        if (GameCanvas.gameOver && GameCanvas.levelCleared) {
                            GameCanvas.setProgress(0);
                        } else {
                            GameCanvas.setProgress((GameCanvas.unitsRemaining * 100) / GameCanvas.unitsTotal);
                        }
                    }
                    GameCanvas.poppedCount++;
                }
            } else {
                // Kept units return to idle so they do not act again next update.
                this.actionDelay = -1;
            }
        }
        // animCounter is a start delay: after startAnim(2), animTimer first drops from 5 on the
        // third update and then once per update until it reaches 0.
        if (this.animTimer > 0 && this.animCounter-- <= 0) {
            this.animTimer--;
            this.flags |= 524288;
        }
    }

    final void planTurn() {
        // Runs once when a flying unit touches foundTarget; the bookkeeping above the target check
        // happens even if the target is not attached.
        GameCanvas.postEvent(21);
        turnCount++;
        GameCanvas.turnLeft = true;
        GameCanvas.redrawAll = true;
        lastFromX = this.tileX;
        lastFromY = this.tileY;
        busyFlag = false;
        // Free units block the dead-line check for 8 ticks, others for 20.
        cooldown = isFree() ? 8 : 20;
        int vx = this.velX;
        // If the chosen side would put the unit past a wall while the other lower slot on the
        // target is empty, the other side is used: side 2 within 10 px of minX flips to 1, and
        // side 1 near the right wall flips to 2.
        if (sideChoice == 2 && foundTarget.members[1] == null && foundTarget.tileX - 10 < minX) {
            sideChoice = 1;
        } else if (sideChoice == 1 && foundTarget.members[2] == null && foundTarget.tileX + 10 > 240 - laneWidth) {
            sideChoice = 2;
        }
        Unit target = foundTarget;
        int targetCell = target.cellIndex;
        // A detached target leaves this unit unattached.
        if (targetCell < 0) {
            return;
        }
        if (this.kind == 30) {
            this.kind = GameCanvas.randomShot();
            resetAnim();
        }
        Unit enemy = GameCanvas.bodies[targetCell].leader;
        // updateGrid follows attachSprite so the grid sees the attached unit before any neighbour
        // search.
        GameCanvas.attachSprite(this, target, sideChoice);
        updateGrid();
        if (this.kind == 11) {
            // Kind 11 copies the target's kind when the target is a plain kind and idle; otherwise
            // it takes the first idle plain neighbour in a side-dependent order, and with none it
            // keeps kind 11 and its flags.
            boolean copy = true;
            if (foundTarget.kind >= 8 || foundTarget.isBusy()) {
                int[] order = sideChoice == 1 ? new int[]{5, 3, 0, 2, 1} : new int[]{4, 0, 3, 1, 2};
                int i = 0;
                while (true) {
                    if (i >= 5) {
                        break;
                    }
                    Unit other = this.members[order[i]];
                    if (other == null || other.isBusy() || other.kind >= 8) {
                        i++;
                    } else {
                        break;
                    }
                }
                if (i == 5) {
                    copy = false;
                } else {
                    int idx = order[i];
                    this.kind = this.members[idx].kind;
                }
            } else {
                this.kind = foundTarget.kind;
            }
            if (copy) {
                // A successful copy keeps only the dirty bit, dropping every other flag, including
                // 8388608.
                this.flags = 0;
                this.flags |= 524288;
                resetAnim();
            }
        }
        for (int i2 = 0; i2 < 6; i2++) {
            Unit m2 = this.members[i2];
            if (m2 != null) {
                if (!m2.isBusy()) {
                    // Idle neighbours get a short wobble toward their own slot direction.
                    m2.setHome(i2, false);
                }
                GameCanvas.specialTouched |= (m2.flags & 512) != 0;
                if ((m2.flags & 64) != 0) {
                    m2.animState = 24;
                    m2.resetAnim();
                    m2.flags &= -65;
                }
                // These action kinds fire on their next update, since setTarget sets their delay
                // to 0.
                if (m2.kind == 8 || m2.kind == 9 || m2.kind == 22 || m2.kind == 23 || m2.kind == 26 || (m2.kind >= 12 && m2.kind <= 19) || m2.kind == 27 || m2.kind == 28 || m2.kind == 29 || m2.kind == 10 || m2.kind == 35 || m2.kind == 41) {
                    if (!m2.isBusy()) {
                        busyFlag = true;
                        setTarget(m2, 0, false);
                    }
                } else if (m2.kind == 25) {
                    if (!m2.isBusy()) {
                        setTarget(m2, 0, false);
                    }
                    // Landing a kind 8 or kind 10 unit marks neighbouring spawners with 2048, so
                    // they remove themselves instead of spawning.
                    if (this.kind == 8 || this.kind == 10) {
                        m2.flags |= 2048;
                    }
                } else if (m2.kind == 11) {
                    // A kind-11 neighbour copies a free lander's kind and flags, minus bit
                    // 8388608, so its removal does not count against unitsRemaining.
                    if (!m2.isBusy() && isFree()) {
                        m2.kind = this.kind;
                        m2.flags = this.flags;
                        m2.flags &= -8388609;
                        m2.flags |= 524288;
                        m2.resetAnim();
                    }
                } else if (m2.kind == 31) {
                    if (!m2.isBusy()) {
                        busyFlag = true;
                        setTarget(m2, 0, false);
                    }
                } else if (m2.kind == 32) {
                    if (!m2.isBusy()) {
                        busyFlag = true;
                        setTarget(m2, 0, false);
                    }
                } else if (m2.kind == 40) {
                    busyFlag = true;
                    setTarget(m2, 0, false);
                }
            }
        }
        // Bit 65536 is read below to pick the matched units, so marks left from earlier landings
        // are cleared first.
        clearFlags();
        int a2 = GameCanvas.markSpriteGroup(this, 1);
        // With several groups active, the first idle unit of the same kind in another cell within
        // 38 px Manhattan distance (2490368) adds its group to the match.
        if (GameCanvas.countActiveGroups() > 1) {
            int i3 = 0;
            while (true) {
                if (i3 >= activeCount) {
                    break;
                }
                Unit other2 = activeUnits[i3];
                if (other2.cellIndex == this.cellIndex || other2.kind != this.kind || other2.isBusy() || distanceBetween(this, other2) >= 2490368) {
                    i3++;
                } else {
                    a2 += GameCanvas.markSpriteGroup(other2, 1);
                    break;
                }
            }
        }
        // Fewer than 3 matched units is a miss; after a wall bounce, the hit group is shifted 6 px
        // in the flight direction.
        if (a2 < 3) {
            missed = true;
            if (movedFlag && enemy != null) { GameCanvas.moveGroup(targetCell, (((vx < 0 ? -6 : 6)) << 16), 0, 0, 0); }
        } else {
            // A match of 4 scores 400 points, adds 4 to comboTotal and lowers the cell's step.
            GameCanvas.addScore(a2 * 100); GameCanvas.comboTotal += a2; GameCanvas.bodies[targetCell].step--;
            for (int i4 = 0; i4 < activeCount; i4++) {
                Unit other3 = activeUnits[i4];
                // Every unit marked by markSpriteGroup is triggered and acts on its next update.
                if ((other3.flags & 65536) != 0) {
                    busyFlag = true;
                    setTarget(other3, other3.order, true);
                }
            }
            GameCanvas.clearGroup(targetCell);
            if (enemy != null) { GameCanvas.moveGroup(targetCell, (((enemy.posX - foundTarget.posX < 0 ? -6 : 6)) << 16), 0, ((enemy.posX - foundTarget.posX) >> 2) << 16, 0); }
        }
        // A lander of an action kind triggers itself, so it acts on its next update.
        if (this.kind == 8 || this.kind == 22 || this.kind == 23 || this.kind == 26 || this.kind == 23 || this.kind == 40 || this.kind == 25 || (this.kind >= 12 && this.kind <= 19) || this.kind == 27 || this.kind == 28 || this.kind == 29 || this.kind == 10 || this.kind == 35 || this.kind == 41) {
            busyFlag = true;
            setTarget(this, 0, true);
        }
        if (this.kind == 21) {
            orderSquad();
        }
        // A kind-21 neighbour turns its squad into followers, and the lander becomes one too.
        for (int i5 = 0; i5 < 6; i5++) {
            Unit m5 = this.members[i5];
            if (m5 != null && m5.kind == 21) {
                m5.orderSquad();
                becomeFollower();
            }
        }
        if (busyFlag) {
            idleStreak++;
            idleTicks = 0;
            if (idleStreak > 1) {
                GameCanvas.addScore(0 * (idleStreak == 2 ? 2 : 1));
            }
        } else {
            idleStreak = 0;
            idleTicks++;
        }
        // The lander wobbles with the short, fast motion toward the slot its target would use to
        // link back.
        setHome(slotOf[sideChoice], true);
    }

    /**
     * True when any of the six low flag bits (mask 63) is set.
     */
    final boolean isBusy() {
        return (this.flags & 63) != 0;
    }

    /**
     * Plain kinds 0 to 7 count as free only while not busy.
     */
    final boolean isFree() {
        return this.kind < 8 && !isBusy();
    }

    /**
     * Bits 1 and 8 (mask 9) allow any kind; ranged kinds 2 to 4 also accept 2 or 16 (mask 18), and
     * the rest accept 4 or 32 (mask 36).
     */
    final boolean canUseAbility(int kind2) {
        return (this.flags & 9) != 0 || (isRangedKind(kind2) && (this.flags & 18) != 0) || (!isRangedKind(kind2) && (this.flags & 36) != 0);
    }

    /**
     * Delays the five-step animation by offset updates and saves the current animState as the
     * frame draw() shows during its early part.
     */
    final void startAnim(int offset) {
        this.animCounter = offset;
        this.idleAnim = this.animState;
        this.animTimer = 5;
    }

    final void resetAnim() {
        startAnim(0);
    }

    /**
     * Free units and kinds 11 and 21 become kind 40; any other kind is left unchanged.
     */
    final void becomeFollower() {
        if (isFree() || this.kind == 11 || this.kind == 21) {
            this.kind = 40;
            resetAnim();
        }
    }

    /**
     * Converts every linked neighbour, then this unit, with the same eligibility rule.
     */
    final void orderSquad() {
        for (int i = 0; i < 6; i++) {
            Unit m = this.members[i];
            if (m != null) {
                m.becomeFollower();
            }
        }
        becomeFollower();
    }

    final void setHome(int i, boolean fast) {
        // Modes 2 and 3 play no wobble.
        if (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) {
            return;
        }
        int area = 170;
        // The heading lies in sector i, within 85 units on either side of i*170; for i = 2 that is
        // near 255 to 425.
        this.heading = (i * area) - (area >> 1) + GameCanvas.nextRandom(area);
        int minT = 6;
        int maxT = 12;
        // The fast wobble halves the step range from 6..12 to 3..6 pixels; the timer always runs 6
        // to 8 draws.
        if (fast) {
            minT >>= 1;
            maxT >>= 1;
        }
        this.moveStep = GameCanvas.randomInRange(minT, maxT);
        this.moveTimerMax = GameCanvas.randomInRange(6, 8);
        this.moveTimer = this.moveTimerMax;
    }

    final void drawBox(int xo, int yo, int w, int h) {
        // Offsets are taken from the previous tile because the area to invalidate is where the
        // unit was last drawn.
        int x = this.prevTileX + xo;
        int y = this.prevTileY + yo;
        GameCanvas.invalidateRect(x, y, w, h);
    }

    final void drawSelection() {
        // Only units that moved or are being removed invalidate their old area; the request bit is
        // cleared in every case.
        if ((this.flags & 262144) != 0 || (this.flags & 131072) != 0) {
            int ox = this.prevTileX - this.tileX;
            int oy = this.prevTileY - this.tileY;
            // Render modes 3 and 4 invalidate a stack of rows approximating a 19 px circle.
            if (GameCanvas.renderMode == 3 || GameCanvas.renderMode == 4) {
                drawBox(-3, -9, 7, 1);
                drawBox(-5, -8, 11, 1);
                drawBox(-6, -7, 13, 1);
                drawBox(-7, -6, 15, 1);
                drawBox(-8, -5, 17, 2);
                drawBox(-9, -3, 19, 7);
                drawBox(-8, 4, 17, 2);
                drawBox(-7, 6, 15, 1);
                drawBox(-6, 7, 13, 1);
                drawBox(-5, 8, 11, 1);
                drawBox(-3, 9, 7, 1);
            } else if (oy == -1 && ox == 0) {
                drawBox(-9, -9, 19, 8);
            } else if (oy == 1 && ox == 0) {
                drawBox(-9, 2, 19, 8);
            } else {
                drawBox(-9, -9, 19, 19);
            }
        }
        this.flags &= -262145;
    }

    final void draw() {
        // Removed units and kind 42 are never drawn.
        if ((this.flags & 131072) != 0 || this.kind == 42) {
            return;
        }
        int inView = this.tileY > GameCanvas.deadLineY - 19 ? 1 : 0;
        // Units near the dead line, dirty units and render modes 0 to 2 are drawn; otherwise the
        // sprite is only drawn when everything is redrawn.
        if (GameCanvas.redrawAll || inView != 0 || (this.flags & 524416) != 0 || GameCanvas.renderMode == 2 || GameCanvas.renderMode == 0 || GameCanvas.renderMode == 1) {
            int x = this.tileX;
            int y = this.tileY;
            if (this.moveTimer > 0) {
                // wobble along the heading while settling into place
                int phase = (this.moveTimerMax - this.moveTimer) * 768 / this.moveTimerMax;
                int half = GameCanvas.sin(phase);
                if (phase > 256) {
                    half = (half / 2) + 32768;
                }
                int dist = (half * this.moveStep) >> 16;
                int angleSin = GameCanvas.sin(this.heading);
                x += (GameCanvas.cos(this.heading) * dist) >> 16;
                y += (angleSin * dist) >> 16;
                this.moveTimer--;
            }
            int animKind = this.kind;
            // Bits 1 and 8 replace the body frame with frames 33 and 34.
            if ((this.flags & 1) != 0) {
                animKind = 33;
            } else if ((this.flags & 8) != 0) {
                animKind = 34;
            }
            // Frozen units or units with bit 64 show frame 24 once their animation is nearly done;
            // while animTimer is 3 or more, an idle unit shows the frame saved by startAnim.
            if (this.animTimer < 3) {
                if ((this.flags & 16777216) != 0 || (this.flags & 64) != 0) {
                    animKind = 24;
                }
            } else if (!isBusy()) {
                animKind = this.idleAnim;
            }
            tileSprites.drawOverlayFrame(GameCanvas.graphics, animKind, x, y);
            // The overlay marks for bits 16, 32, 2 and 4 are hidden on frozen units and units with
            // bit 64.
            if ((this.flags & 16777216) == 0 && (this.flags & 64) == 0) {
                if ((this.flags & 16) != 0) {
                    tileSprites.drawOverlayFrame(GameCanvas.graphics, 36, x, y);
                }
                if ((this.flags & 32) != 0) {
                    tileSprites.drawOverlayFrame(GameCanvas.graphics, 37, x, y);
                }
                if ((this.flags & 2) != 0) {
                    tileSprites.drawOverlayFrame(GameCanvas.graphics, 38, x, y);
                }
                if ((this.flags & 4) != 0) {
                    tileSprites.drawOverlayFrame(GameCanvas.graphics, 39, x, y);
                }
            }
            // The drawn frame becomes the animState that the next startAnim saves.
            this.animState = animKind;
            if (this.animTimer > 0 && this.animCounter <= 0) {
                effectSprites.drawFrameLimited(GameCanvas.graphics, 0, this.animTimer, x, y);
            }
            // Bit 128 plays a frame driven by frameTick >> 1 (0, 0, 1, 1, 2).
            if ((this.flags & 128) != 0 && (GameCanvas.gameType != 4 || GameCanvas.effectsLevel != 0)) {
                effectSprites.drawFrameLimited(GameCanvas.graphics, 2, frameTick >> 1, x, y);
            }
        }
        this.flags &= -262145;
    }

    final void setPosition(int x, int y) {
        // Takes whole pixels; tileX and tileY stay stale until updateTile runs.
        this.posX = x << 16;
        this.posY = y << 16;
    }

    final void snapshotTile() {
        // Makes the previous tile equal the current one, so nothing is invalidated for the
        // starting position.
        updateTile();
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        this.flags |= 524288;
    }

    final void moveAlongPath() {
        if (this.cellIndex >= 0) {
            Unit capital = GameCanvas.bodies[this.cellIndex].leader;
            if (capital != null) {
                // Leader offsets in 16.16: 1245184 is 19 px, 655360 is 10 px and -1114112 is -17
                // px; lane 2, group -1 lands 28 px right of and 17 px below the leader.
                this.posX = capital.posX + (this.lane * 1245184) + (this.group * 655360);
                this.posY = capital.posY + (this.lane * 0) + (this.group * -1114112);
                updateTile();
            }
        }
    }

    final void updateTile() {
        // Arithmetic shifts floor negative positions, so -0.5 px gives tile -1.
        this.tileX = this.posX >> 16;
        this.tileY = this.posY >> 16;
    }

    final boolean isNear(int x, int y) {
        int dx = this.tileX - x;
        int dy = this.tileY - y;
        // Inside an 18 px radius (18² = 324).
        return (dx * dx) + (dy * dy) < 324;
    }

    final boolean isInRect(int sx, int sy, int w, int h) {
        // The rectangle is widened by 9 px on each side, half a unit's width.
        return this.tileX >= sx - 9 && this.tileX <= sx + w + 9 && this.tileY >= sy - 9 && this.tileY <= sy + h + 9;
    }

    final void detach() {
        for (int i = 0; i < 6; i++) {
            Unit child = this.members[i];
            if (child != null) {
                this.members[i] = null;
                // Clears the neighbour's back link, using slotOf to find the slot where it stores
                // this unit.
                child.members[slotOf[i]] = null;
            }
        }
    }

    boolean canMoveTo(int dir, boolean ignorePerp) {
        int dx = dirXOf(dir);
        int dy = dirYOf(dir);
        // Tests the slot's position with the same offsets as moveAlongPath. The neighbour must
        // stay at group 0 or lower and between the walls, and unless ignorePerp is set it must
        // also not lie below the dead line.
        int testX = this.posX + (dx * 1245184) + (dy * 655360);
        int testGroup = this.group + dy;
        if (ignorePerp || this.posY + (dx * 0) + (dy * -1114112) <= GameCanvas.deadLineY << 16) {
            return testGroup <= 0 && testX >= minPos && testX <= maxPos;
        }
        return false;
    }

    public static final void initUnits() {
        // Pool and action state are set up before the grid is cleared and the level state is
        // reset; the three sprite sheets are loaded last.
        initPool();
        initActions();
        hasMovingUnit = false;
        cooldown = 0;
        killCount = 0;
        idleStreak = 0;
        idleTicks = 0;
        turnCount = 0;
        lastOrigin = -1;
        clearGrid();
        GameCanvas.resetLevelState();
        tileSprites = GameCanvas.getSpriteDefault(69);
        unitSprites = GameCanvas.getSpriteDefault(70);
        effectSprites = GameCanvas.getSpriteDefault(71);
    }

    public static final void setBounds() {
        // The right wall is 240 - laneWidth pixels, so GameCanvas.thresholds must be filled before
        // this runs.
        minX = 17;
        laneWidth = GameCanvas.thresholds[5] + 9;
        minPos = minX << 16;
        maxPos = (240 - laneWidth) << 16;
    }

    public static final int dirXOf(int dir) {
        return dirX[dir];
    }

    public static final int dirYOf(int dir) {
        return dirY[dir];
    }

    public static final int dirIndex(int dx, int dy) {
        // dx and dy must each be -1, 0 or 1.
        return dirTable[dx + 1][dy + 1];
    }

    public static final boolean isRangedKind(int kind) {
        // Kinds 2, 3 and 4.
        return kind >= 2 && kind <= 4;
    }

    public static final void clearFlags() {
        for (int i = 0; i < activeCount; i++) {
            activeUnits[i].flags &= -65537;
        }
    }

    public static final void countUnits() {
        // Rebuilds every shared total from scratch in one pass over the active units.
        groupsClear = true;
        for (int i = 0; i < 8; i++) {
            kindCounts[i] = 0;
        }
        hasMovingUnit = false;
        kindMask = 0;
        lateCount = 0;
        zone3Count = 0;
        zone2Count = 0;
        zone1Count = 0;
        zone0Count = 0;
        int lastCount = unitCountPrev;
        unitCountPrev = 0;
        boolean bottom = false;
        for (int i2 = 0; i2 < activeCount; i2++) {
            Unit m = activeUnits[i2];
            if (m.group != 0) {
                groupsClear = false;
            }
            if (m.actionDelay != -1) {
                unitCountPrev++;
            }
            if (m.kind < 8) {
                kindCounts[m.kind]++;
                // Only idle units with no pending action set their kind's bit.
                if (!m.isBusy() && m.actionDelay < 0) {
                	kindMask |= 1 << m.kind;
                }
            }
            if (m.cellIndex >= 0) {
                // 589824 is 9 px, so the zone test uses the unit's lower edge.
                int decY = m.posY + 589824;
                if (decY < GameCanvas.zoneLimit1) {
                    zone0Count++;
                } else if (decY < GameCanvas.zoneLimit2) {
                    zone1Count++;
                } else if (decY < GameCanvas.zoneLimit3) {
                    zone2Count++;
                } else {
                    zone3Count++;
                }
                if (decY > GameCanvas.lateLimit) {
                    lateCount++;
                }
                // Any attached unit whose lower edge is past the dead line pauses the game.
                if (m.tileY + 9 > GameCanvas.deadLineY) {
                    bottom = true;
                }
            }
            if (m.cellIndex == -1) {
                hasMovingUnit = true;
                if (GameCanvas.gameType == 4) {
                    alertFlag = true;
                }
            }
        }
        GameCanvas.setPaused(bottom);
        // A weighted sum of counts rather than single bits: two units in zone 0 and one in zone 1
        // give 4.
        zoneMask = zone0Count * 1 + zone1Count * 2 + zone2Count * 4 + zone3Count * 8;
        if (!hasMovingUnit) {
            movedFlag = false;
        }
        // Event 31 fires on the tick when the last pending action finishes.
        if (lastCount > 0 && unitCountPrev == 0) {
            GameCanvas.postEvent(31);
        }
    }

    public static final int getKindMask() {
        return kindMask;
    }

    public static final boolean anyMoving() {
        return hasMovingUnit;
    }

    public static final void loadUnits(DataInputStream in) {
        // The stream holds a cell count byte; then per cell x and y shorts in thousandths, a wave
        // id byte and a unit count int; then per unit lane, group and kind bytes and a flags
        // short.
        try {
            int sx;
            int sy;
            // Later waves, except in game type 4, let their units animate in, one extra update of
            // delay per unit.
            int spawn2 = GameCanvas.currentWave > 0 ? 1 : 0;
            if (GameCanvas.gameType == 4) {
                spawn2 = 0;
            }
            byte cellTotal = in.readByte();
            GameCanvas.cellCount = cellTotal;
            GameCanvas.unitsTotal = 0;
            GameCanvas.waveUnitCount = 0;
            for (int i = 0; i < cellTotal; i++) {
                // stored coordinates are in thousandths of the 240x320 screen
                sx = (in.readShort() * 240) / 1000;
                sy = (in.readShort() * 320) / 1000;
                int id = in.readByte();
                if (id >= GameCanvas.waveCount) {
                    GameCanvas.waveCount = id + 1;
                }
                int unitTotal = in.readInt();
                // unitsTotal counts the units of every wave, not only the current one.
                GameCanvas.unitsTotal += unitTotal;
                int n = 0;
                while (n < unitTotal) {
                    if (id != GameCanvas.currentWave) {
                        // Units of other waves are skipped by reading their five bytes.
                        in.readByte();
                        in.readByte();
                        in.readByte();
                        in.readShort();
                    } else {
                        GameCanvas.waveUnitCount++;
                        Unit m = allocUnit();
                        // The first unit of a cell gets the cell's origin and bit 32768, which
                        // makes update() move it by velocity rather than after a leader.
                        if (n == 0) {
                            m.flags |= 32768;
                            m.posX = sx << 16;
                            m.posY = sy << 16;
                        }
                        byte lane2 = in.readByte();
                        byte group2 = in.readByte();
                        m.kind = in.readByte();
                        m.flags |= in.readShort();
                        // Bonus units become kind 35 or 41 when their bonus is locked.
                        if ((m.flags & 4096) != 0) {
                            if (!GameCanvas.isUnlocked(GameCanvas.bonusId)) {
                                m.kind = 35;
                            }
                        } else if ((m.flags & 8192) != 0 && !GameCanvas.isUnlocked(GameCanvas.bonusId)) {
                            m.kind = 41;
                        }
                        GameCanvas.addSprite(m, i, lane2, group2);
                        m.flags |= 8388608;
                        if ((m.flags & 32768) != 0) {
                            m.posX += 0;
                            m.posY += 0;
                        }
                        m.snapshotTile();
                        m.updateGrid();
                        if (spawn2 != 0) {
                            m.animState = 42;
                            m.startAnim(n * 1);
                        }
                    }
                    n++;
                }
                // Starts the cell's counters from the units just added.
                GameCanvas.EffectSlot cell = GameCanvas.bodies[i];
                cell.pendingCount = cell.unitCount;
                cell.bonusOffset = 0;
                cell.step = 0;
            }
            GameCanvas.unitsRemaining = GameCanvas.unitsTotal;
        } catch (Exception ignored) {
        }
        // Places each unit relative to its leader before the totals are counted and the update
        // order is shuffled.
        for (int i2 = 0; i2 < activeCount; i2++) {
            activeUnits[i2].moveAlongPath();
        }
        countUnits();
        shuffleUnits();
    }

    public static final void setFreeze(boolean on, boolean instant) {
        for (int i = 0; i < activeCount; i++) {
            Unit m = activeUnits[i];
            if (on) {
                // Freezing shows the unit's kind as the animation start; thawing uses frame 24.
                // instant skips the animation, and every unit is marked dirty either way.
                if ((m.flags & 16777216) == 0) {
                    m.animState = m.kind;
                    if (!instant) {
                        m.resetAnim();
                    }
                    m.flags |= 16777216;
                }
            } else if ((m.flags & 16777216) != 0) {
                m.animState = 24;
                if (!instant) {
                    m.resetAnim();
                }
                m.flags &= -16777217;
            }
            m.flags |= 524288;
        }
    }

    public static final void markGrid(int cx, int cy, int w, int h) {
        // Only render modes 3 and 4 redraw by area; other modes ignore this.
        if (GameCanvas.renderMode == 3 || GameCanvas.renderMode == 4) {
            int minX2 = (cx - 9) >> 3;
            int minY = (cy - 9) >> 3;
            // The rectangle is widened by 9 px, converted to 8 px cells with an exclusive upper
            // bound, and clamped to the 31 by 41 grid.
            int maxX = ((cx + w + 9) >> 3) + 1;
            int maxY = ((cy + h + 9) >> 3) + 1;
            if (minX2 < 0) {
                minX2 = 0;
            }
            if (minY < 0) {
                minY = 0;
            }
            if (maxX > 31) {
                maxX = 31;
            }
            if (maxY > 41) {
                maxY = 41;
            }
            for (int y = minY; y < maxY; y++) {
                for (int x = minX2; x < maxX; x++) {
                    Unit m = grid[x][y];
                    if (m != null) {
                        m.flags |= 524288;
                    }
                }
            }
        }
    }

    public static final boolean hasNearUnit(int x, int y) {
        // Takes 16.16 coordinates, searches a 4 by 4 cell window, then accepts a unit within 19 px
        // Manhattan distance (1245184).
        if (hasUnitAt(x, y, 4)) {
            for (int i = 0; i < nearCount; i++) {
                if (distanceTo(nearBuffer[i], x, y) <= 1245184) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int distanceBetween(Unit a, Unit b) {
        // Manhattan distance, in 16.16 units.
        int dx = b.posX - a.posX;
        int dy = b.posY - a.posY;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    public static final int distanceTo(Unit u, int x, int y) {
        int dx = x - u.posX;
        int dy = y - u.posY;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    public static final int manhattan(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    public static final void tick() {
        // frameTick goes 0 to 4 and wraps.
        frameTick += 1;
        frameTick %= 5;
        // Event 44 freezes all units and plays the sound only on the first freeze; event 45 thaws
        // them.
        if (GameCanvas.consumeEvent(44)) {
            if (!frozen) {
                GameCanvas.playSound(235);
            }
            setFreeze(true, false);
            frozen = true;
        }
        if (GameCanvas.consumeEvent(45)) {
            setFreeze(false, false);
            frozen = false;
        }
        // Event 23, posted when a kind-31 unit is freed, clears the first of bits 1, 2 or 4 on
        // each unit, lowers its cell's lastCount, and triggers every kind-31 unit.
        if (GameCanvas.consumeEvent(23)) {
            for (int i = 0; i < activeCount; i++) {
                Unit m = activeUnits[i];
                int effect = -1;
                if ((m.flags & 1) != 0) {
                    effect = 1;
                } else if ((m.flags & 2) != 0) {
                    effect = 2;
                } else if ((m.flags & 4) != 0) {
                    effect = 4;
                }
                if (effect != -1) {
                    m.resetAnim();
                    m.flags &= ~effect;
                    if (m.cellIndex >= 0) {
                        GameCanvas.bodies[m.cellIndex].lastCount--;
                    }
                }
                if (m.kind == 31) {
                    busyFlag = true;
                    setTarget(m, 0, false);
                }
            }
        }
        // Event 24 does the same for bits 8, 16 and 32 and kind-32 units.
        if (GameCanvas.consumeEvent(24)) {
            for (int i2 = 0; i2 < activeCount; i2++) {
                Unit m2 = activeUnits[i2];
                int effect2 = -1;
                if ((m2.flags & 8) != 0) {
                    effect2 = 8;
                } else if ((m2.flags & 16) != 0) {
                    effect2 = 16;
                } else if ((m2.flags & 32) != 0) {
                    effect2 = 32;
                }
                if (effect2 != -1) {
                    m2.resetAnim();
                    m2.flags &= ~effect2;
                    if (m2.cellIndex >= 0) {
                        GameCanvas.bodies[m2.cellIndex].lastCount--;
                    }
                }
                if (m2.kind == 32) {
                    busyFlag = true;
                    setTarget(m2, 0, false);
                }
            }
        }
        GameCanvas.advanceGroups();
        // updateLanes frees the units flagged 131072 last tick before any update runs, so no
        // removed unit moves again. Freeing swaps activeUnits entries inside the loop, and the
        // unit swapped into the freed index is checked as well.
        updateLanes();
        // Dirty units take their current tile as the previous one and update their grid cell
        // before moving, so the later invalidation covers the area drawn last frame.
        for (int i3 = 0; i3 < activeCount; i3++) {
            Unit m3 = activeUnits[i3];
            if ((m3.flags & 524288) != 0) {
                m3.flags &= -524289;
                m3.prevTileX = m3.tileX;
                m3.prevTileY = m3.tileY;
                m3.updateGrid();
            }
        }
        // arrived and stallCount describe only this tick's updates.
        arrived = false;
        stallCount = 0;
        if (activeCount > 0) {
            // Freed units can leave updateOffset past the end, so it is reduced first; with 10
            // units and offset 13, updates start at index 3 and wrap.
            updateOffset %= activeCount;
        }
        int base = updateOffset;
        for (int n = 0; n < activeCount; n++) {
            int idx = (n + base) % activeCount;
            activeUnits[idx].update();
        }
        countUnits();
        GameCanvas.checkCollisions();
        // In game mode 0, once no group is active the next wave loads, or event 50 is posted after
        // the last wave.
        if (GameCanvas.gameType != 4 && GameCanvas.gameMode == 0 && GameCanvas.countActiveGroups() == 0 && !GameCanvas.gameOver) {
            GameCanvas.currentWave++;
            if (GameCanvas.currentWave >= GameCanvas.waveCount) {
                GameCanvas.postEvent(50);
            } else {
                GameCanvas.reloadStage();
            }
        }
        cooldown--;
        onFrameEnd();
        // A full grid rebuild, when requested, runs after all units have moved.
        if (rebuildPending) {
            rebuildGrid();
            rebuildPending = false;
        }
    }

    public static final void updateLanes() {
        for (int i = 0; i < activeCount; i++) {
            Unit m = activeUnits[i];
            if ((m.flags & 131072) != 0) {
                // freeUnit lowers activeCount, so the loop bound shrinks as units are freed.
                freeUnit(m.slot);
                i--;
            }
        }
    }

    public static final void updateSelection() {
        // Render mode 1 invalidates only units that were loose or in flight at their last update.
        if (GameCanvas.renderMode == 1) {
            GameCanvas.prepareDraw();
            for (int i2 = 0; i2 < activeCount; i2++) {
                if (activeUnits[i2].prevCellIndex < 0) {
                    activeUnits[i2].drawSelection();
                }
            }
        } else {
            for (int i3 = 0; i3 < activeCount; i3++) {
                activeUnits[i3].drawSelection();
            }
        }
    }

    public static final void drawUnits() {
        GameCanvas.prepareDraw();
        for (int i = 0; i < activeCount; i++) {
            activeUnits[i].draw();
        }
    }

    public static final void onFrameEnd() {
    }

    public static final void clearGrid() {
        // Empties every cell; the units keep their own gridX and gridY.
        for (int y = 0; y < 41; y++) {
            for (int x = 0; x < 31; x++) {
                grid[x][y] = null;
            }
        }
    }

    public static final void rebuildGrid() {
        clearGrid();
        for (int i = 0; i < activeCount; i++) {
            Unit m = activeUnits[i];
            if (m != null) {
                if (m.cellIndex >= 0) {
                    // A later unit in the same cell replaces an earlier one, because the grid
                    // keeps one unit per cell.
                    m.gridX = m.posX >> 19;
                    m.gridY = m.posY >> 19;
                    // Cells outside the 31x41 grid are skipped here: negative ones and those at or
                    // beyond 248 by 328 pixels, with the same upper bound check that updateGrid
                    // has.
                    if (!(m.gridX < 0 || m.gridY < 0 || m.gridX >= 31 || m.gridY >= 41)) {
                        grid[m.gridX][m.gridY] = m;
                    }
                } else {
                    m.gridY = -1;
                    m.gridX = -1;
                }
            }
        }
    }

    public static final boolean hasUnitAt(int posX, int posY, int range) {
        // Converts 16.16 coordinates to 8 px cells (>> 19).
        return collectNear(posX >> 19, posY >> 19, range);
    }

    public static final boolean collectNear(int cx, int cy, int range) {
        boolean found = true;
        nearCount = 0;
        // The first grid index comes from cx; the window spans [c - range/2, c - range/2 + range),
        // so range 5 around column 10 covers columns 8 to 12 before clamping.
        int y2 = cx - (range >> 1);
        int y1 = y2 + range;
        if (y2 < 0) {
            y2 = 0;
        }
        if (y1 >= 31) {
            y1 = 31;
        }
        int x2 = cy - (range >> 1);
        int x1 = x2 + range;
        if (x2 < 0) {
            x2 = 0;
        }
        if (x1 >= 41) {
            x1 = 41;
        }
        for (int y = y2; y < y1; y++) {
            for (int x = x2; x < x1; x++) {
                Unit m = grid[y][x];
                if (m != null) {
                    nearBuffer[nearCount] = m;
                    nearCount++;
                }
            }
        }
        if (nearCount <= 0) {
            found = false;
        }
        return found;
    }

    final void updateGrid() {
        // Detached units leave the grid before the new cell is worked out.
        if (this.cellIndex < 0) {
            removeFromGrid();
        }
        int ox = this.gridX;
        int oy = this.gridY;
        int nx = -1;
        int ny = -1;
        // Non-positive positions, such as the reset position, map to no cell.
        if (this.posX > 0 && this.posY > 0) {
            nx = this.posX >> 19;
            ny = this.posY >> 19;
        }
        if (ox == nx && oy == ny) {
            return;
        }
        if (ox >= 0) {
            // The old cell is cleared before the unit is stored again, so a moved unit does not
            // stay in two cells.
            grid[ox][oy] = null;
        }
        if (this.cellIndex < 0 || nx < 0 || nx >= 31 || ny < 0 || ny >= 41) {
            this.gridY = -1;
            this.gridX = -1;
            return;
        }
        grid[nx][ny] = this;
        this.gridX = nx;
        this.gridY = ny;
    }

    final void removeFromGrid() {
        int ox = this.gridX;
        int oy = this.gridY;
        // A unit not in the grid has -1 on both axes, so nothing is cleared.
        if (ox >= 0 && oy >= 0) {
            grid[ox][oy] = null;
        }
        this.gridX = -1;
        this.gridY = -1;
    }

    public static final boolean findTarget(Unit self, int nextX, int nextY, int dx, int dy) {
        boolean hit = false;
        // Searches a 5 by 5 cell window (40 px) around the next position; only the first candidate
        // that passes wins.
        hasUnitAt(nextX, nextY, 5);
        for (int i = 0; i < nearCount; i++) {
            Unit cand = nearBuffer[i];
            if (!hit) {
                int adx = cand.tileX - (nextX >> 16);
                // A cheap 21 px box test comes before the 18 px radius test.
                if ((adx < 0 ? -adx : adx) <= 21) {
                    int ady = cand.tileY - (nextY >> 16);
                    if ((ady < 0 ? -ady : ady) <= 21 && (adx * adx) + (ady * ady) < 324) {
                        // retrace the last step pixel by pixel to find the first contact point
                        int mx = (dx < 0 ? -dx : dx) >> 16;
                        int my = (dy < 0 ? -dy : dy) >> 16;
                        int steps = mx > my ? mx : my;
                        if (steps < 1) {
                            steps = 1;
                        }
                        int px = nextX - dx;
                        int py = nextY - dy;
                        // If both axes move less than one pixel, steps is raised to 1 so the
                        // start point is still tested.
                        int stepX = dx / steps;
                        int stepY = dy / steps;
                        while (true) {
                            int scan = steps;
                            steps--;
                            if (scan <= 0) {
                                break;
                            }
                            int ux = px >> 16;
                            int uy = py >> 16;
                            if (cand.isNear(ux, uy)) {
                                // The contact angle is rounded to one of six 170-unit sectors;
                                // sectors 4 and 5 count only when the candidate's group is below
                                // zero.
                                sideChoice = (((GameCanvas.atan2(uy - cand.tileY, ux - cand.tileX) + 85) / 170) % 6);
                                if (cand.group < 0 || (sideChoice != 4 && sideChoice != 5)) {
                                    foundTarget = cand;
                                    hit = true;
                                    break;
                                }
                            }
                            px += stepX;
                            py += stepY;
                        }
                    }
                }
            }
        }
        return hit;
    }

    public static final void initActions() {
        actionUsed = 0;
        actionSprite = GameCanvas.getSpriteDefault(73);
    }

    // the delay and clearVel arguments are not used: the unit always acts on the next tick and stops
    public static final void setTarget(Unit m, int delay, boolean clearVel) {
        // Units with bit 256 never take an action. The delay is only ever lowered, so a unit
        // already at 0 keeps it.
        int newDelay = 0;
        boolean stop = true;
        if ((m.flags & 256) != 0) {
            return;
        }
        if ((m.flags & 64) != 0) {
            m.animState = 24;
            m.resetAnim();
            m.flags &= -65;
        }
        if (m.actionDelay < 0 || m.actionDelay > newDelay) {
            m.actionDelay = newDelay;
            if (stop) {
                m.velX = 0;
                m.velY = 0;
                m.flags &= -1048577;
            }
        }
    }

    public static final void issueOrder(Unit m, int frame) {
        // Frame 0 uses order 1 and any other frame uses order 0; after a lost game every action
        // uses frame 3.
        int ord = frame > 0 ? 0 : 1;
        if (GameCanvas.gameOver && !GameCanvas.levelCleared) {
            frame = 3;
        }
        // Kind 42 units spawn no sprite and post no event 22.
        if (m.kind == 42) {
            return;
        }
        if (GameCanvas.spawnSprite(actionSprite, 0, m.tileX, m.tileY, frame, ord, 1, true, true, -1, -1, 282) != null) {
            actionUsed++;
        }
        GameCanvas.postEvent(22);
    }

    public static final void handleAlerts() {
        // Each event 26 retires one action sprite; when the last one retires, busyFlag is cleared.
        while (GameCanvas.consumeEvent(26)) {
            if (actionUsed == 1) {
                busyFlag = false;
            }
            actionUsed--;
        }
    }

    public static final boolean hasAlerts() {
        return actionUsed > 0;
    }

    public static final void initPool() {
        // Units are created only on the first call; later calls just empty the live list, keeping
        // the existing order of activeUnits.
        activeCount = 0;
        short i = 0;
        while (true) {
            short s = i;
            if (s < 180) {
                if (unitPool[s] == null) {
                    Unit u = new Unit(s);
                    unitPool[s] = u;
                    activeUnits[s] = u;
                }
                i = (short)(s + 1);
            } else {
                return;
            }
        }
    }

    public static final Unit allocUnit() {
        // Returns null when all 180 units are live, so callers must not exceed the pool.
        if (activeCount >= 180) {
            return null;
        }
        Unit m = activeUnits[activeCount];
        fleeFlag = false;
        activeCount++;
        // The first activeCount entries of activeUnits are the live units, so allocation simply
        // takes the next entry.
        m.flags |= 16384;
        return m;
    }

    public static final void freeUnit(short slot) {
        Unit u = unitById(slot);
        activeCount--;
        // The events are posted before reset() clears the kind; tick() handles them on the next
        // frame.
        if (u.kind == 31) {
            GameCanvas.postEvent(23);
        }
        if (u.kind == 32) {
            GameCanvas.postEvent(24);
        }
        u.detach();
        int idx = 0;
        // activeCount is lowered first, so the search ends at the old last index, where u must be
        // at the latest.
        while (activeUnits[idx] != u) {
            idx++;
        }
        // Swapping with the last live entry keeps the live units packed at the front.
        activeUnits[idx] = activeUnits[activeCount];
        activeUnits[activeCount] = u;
        u.reset();
    }

    public static final void resetPool() {
        // Resets every unit, including units already free, and then empties the live list.
        for (short i = 0; i < 180; i = (short)(i + 1)) {
            unitPool[i].reset();
        }
        activeCount = 0;
        GameCanvas.reset();
        clearGrid();
    }

    public static final void shuffleUnits() {
        // Swaps each live unit with a random one so that update order does not follow load order.
        for (int i = 0; i < activeCount; i++) {
            int pick = GameCanvas.nextRandom(activeCount - 1);
            Unit tmp = activeUnits[i];
            activeUnits[i] = activeUnits[pick];
            activeUnits[pick] = tmp;
        }
    }

    public static final Unit unitById(short slot) {
        // -1 stands for no unit.
        if (slot == -1) {
            return null;
        }
        return unitPool[slot];
    }
}
