package RF08;

/**
 * One side's board: eleven units, a cell map for placing them, and a command queue per unit. The
 * loops over roles start at 1, so unit 0 is always handled apart. Static fields carry aim and
 * pursuit results from one method to the next.
 */
public class GameState {
    public static GameState[] boards;
    public static GameState active2;
    public static GameState activeAi;
    public GameState enemy;
    public static int globalCounter;
    public boolean mirrored;
    public static int modeA = 0;
    public static int modeB = 1;
    public int score2;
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
    public boolean engaged;
    public static int buf;
    public int damage;
    // Step sign per direction: x uses index dir + 2, y uses index dir
    private static final int[] DIR_OFFSETS = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int aimX2;
    private int aimY2;
    // 33 x 21 cell grid, indexed (x + 16) * 21 + (y + 10)
    private byte[] mapData = new byte[693];
    private static byte[] lookupTable = new byte[21];
    // Four reach values per unit slot
    public byte[] buffer = new byte[44];
    private int formation = 0;
    private static int anchorX;
    private static int anchorY;
    public static int focusX;
    public static int focusY;
    public static int resultX;
    public static int pauseTimer;
    public boolean[] needsReplan = new boolean[11];
    boolean attacking;
    private boolean defending;
    public static int markerX;
    public static int markerY;
    public int stepIndex = 0;
    public int direction = 1;
    public static int selectedIndex = -1;
    private int[] cooldown = new int[11];
    private boolean[] moved = new boolean[11];
    private static int[][] bonusTable = new int[5][4];
    private int[] candidates = new int[20];
    private static int frame = 0;
    private boolean isBlocked;
    private boolean aggressive;
    private boolean isRetreating;
    private boolean flankUp;
    private boolean flankDown;
    public int zone;
    private int targetSlot;
    private static int[][] moveOptions = new int[10][3];
    private static int[][] fireTable = new int[8][3];
    private static int[][] fallbackOptions = new int[5][3];
    private static int score;
    private static int bestX = 0;
    private static int bestY = 0;
    private int depth = 5;
    private boolean canAttack;
    private static int[] bonusTable2 = new int[10];
    private int frontLine;
    private boolean hasCover;
    public static long elapsedTicks;
    public static boolean foundTarget;
    public static int pickIndex;
    public static int pickCount;
    static Unit cursorUnit;
    public static int globalCooldown;
    protected int[] commandQueue = new int[176];
    private int[] commandCount = new int[11];
    private static boolean autoPlay;
    private static int cachedX;
    private static int cachedY;
    private static int lastStepX;
    private static int lastStepY;
    private static boolean alerted;
    private static int idleTicks;
    private static int currentSide = 2;
    private static int initialSpeed = currentSide;
    public int bonusA;
    public int bonusB;
    private long engageTicks;
    private static int bufferSize = 76800;
    public static int phase = -1;
    public static int lastStance = phase;
    private static boolean flagA;
    public static int activeLane;
    private static GameState activeBoard;
    public static int aiLevel;
    protected static Unit activeUnit;
    private static int savedX;
    private static int savedY;
    public static int defaultLine;
    public static int homeLine = defaultLine;
    public static int awayLine = defaultLine;
    public static int lineCount;
    private static boolean pendingUpdate;
    static boolean pendingReset;
    public static boolean enabled;
    public static int targetX;
    public static int targetY;
    static int savedTargetX;
    static int savedTargetY;
    public static boolean leftReady;
    public static boolean rightReady;
    public static int counterLeft;
    public static int counterRight;
    public static boolean[] flags = new boolean[10];
    public static boolean timerRunning;
    public static long timerStart;
    public static boolean halted = false;
    public static Unit heldUnit = null;
    public static boolean replaying = false;
    public static int replayIndex = 0;
    public static int replayLength;
    public static boolean stopped;
    public static boolean skipped;
    public static int waitTicks;
    public static int waitLimit;
    public static boolean locked = false;
    public static Unit lastUnit;
    public static boolean switching = false;
    public static int stepDelay = 16;
    public static int lastSelected = -1;
    public static boolean autoSwitch;
    public int offsetX = 0;
    public int offsetY = 0;
    public int markX;
    public int markY;
    public int markDir;
    public static Unit markedUnit = null;
    public static Unit coverUnit = null;
    public static Unit chaseUnit = null;
    public static Unit supportUnit = null;
    public static boolean chasing;
    public int holdTicks;
    public int holdCount = 0;
    public long holdStart;
    public static int lastAction;
    public static boolean actionPending;
    public static long actionTime = 0L;
    public static boolean actionDone;
    public static long lastTime;
    static int timeOffset;
    public static int stage;
    public static int stageTicks;
    public static int stageLimit;
    public static int speedFactor = 1;
    public static boolean showHints;
    public static boolean showArrows;
    public static boolean demoMode = false;
    public static byte lastKey;
    public static boolean keyHeld;
    public static boolean keyReleased;
    public static boolean firstRun = true;
    public static boolean hintShown = false;
    public static boolean helpShown = false;
    public static boolean menuShown = false;
    public static boolean dialogShown = false;
    static int pressX;
    static int pressY;
    static boolean pressed;
    static int releaseX;
    static int releaseY;
    public static boolean dragging;
    public static boolean dragStarted;
    public static boolean dragEnded;
    public int aimDirection2;
    // Set-piece, tutorial and input state that Unit and Actor read and write.
    public static boolean celebrating;
    public static int celebrant;
    public static boolean ballDead;
    public static boolean lobShot;
    public static boolean shotAttempted;
    public static boolean lessonLock;
    public static boolean restartPending;
    // Set for the restarts with a clearance (throw-in, goal kick, corner) until play resumes: the
    // player-controlled outfield unit is kept out of the ball's radius and moves by the keys.
    public static boolean blockBall;
    public static int variant;
    // Tactic mode 1 makes the keys queue orders at level 6; toggleTactic switches it.
    public int tacticMode;
    // Per-match flags the canvas resets when a match is loaded.
    public static boolean isDucking;
    public static boolean flipped;
    public static boolean hasAlarm;

    void chooseMoveMode(int mode) {
        // Reads the path point before pathIndex, so pathIndex must be at least 1.
        int prevZ = Actor.pathZ[Actor.pathIndex - 1];
        this.aimDirection2 = 0;
        int limit;
        if (mode == 0) {
            limit = 8960;
            this.moveCount = 3;
        } else if (mode == 4) {
            limit = 7168;
            this.moveCount = 3;
        } else if (mode == 1) {
            limit = 3584;
            this.moveCount = 3;
        } else if (mode == 2) {
            limit = 5120;
            this.moveCount = 2;
            this.aimDirection2 = 2;
        } else {
            limit = 2560;
            this.moveCount = 3;
            this.aimDirection2 = 1;
        }

        int idx = Actor.pathIndex;
        this.lastTarget = Actor.pathIndex;
        // Scans forward along the path while the point stays within ±135168 by ±86016 (±16.5 by
        // ±10.5 cells after toCell rounding) and below index 100. While height rises or holds, the
        // latest index is kept. On the first descent the scan stops: it takes that index if height
        // is still above 0 and at or below the mode limit, and otherwise keeps the last rising
        // index.
        while (idx < 100 && Math.abs(Actor.pathX[idx]) <= 135168 && Math.abs(Actor.pathY[idx]) <= 86016) {
            if (Actor.pathZ[idx] - prevZ < 0) {
                if (Actor.pathZ[idx] <= 0) {
                    break;
                }
                if (Actor.pathZ[idx] <= limit) {
                    this.lastTarget = idx;
                    break;
                }
            } else {
                this.lastTarget = idx;
            }

            prevZ = Actor.pathZ[idx];
            ++idx;
        }

        this.cooldown3 = Actor.pathX[this.lastTarget];
        this.cursorY = Actor.pathY[this.lastTarget];
        // Turns the absolute index into a step count from pathIndex - 1; if nothing new was found
        // this is 1 (e.g. pathIndex 10, target 14 gives 5).
        this.lastTarget -= Actor.pathIndex - 1;
        // homeX/frameCounter keep the unshifted landing point; cooldown3/cursorY may be pulled
        // back below.
        this.homeX = this.cooldown3;
        this.frameCounter = this.cursorY;
        int dir;
        if (Unit.bases[this.side] != null && this.side == buf && this.aimDirection2 != 0) {
            dir = this.rotateDir(Unit.angleOf(this.homeX - Unit.bases[this.side].posX, this.frameCounter - Unit.bases[this.side].posY));
            // Only rotated directions 1..3 keep the aimed modes; any other direction falls back to
            // mode 1 with no pull-back, and chosenDir records that fallback.
            if (dir <= 0 || dir >= 4) {
                mode = 1;
                this.aimDirection2 = 0;
            } else if (mode == 2) {
                Unit.setVelocity(5120, dir);
                this.cooldown3 -= Unit.moveDx;
                this.cursorY -= Unit.moveDy;
            } else if (mode == 3) {
                Unit.setVelocity(6400, dir);
                this.cooldown3 -= Unit.moveDx;
                this.cursorY -= Unit.moveDy;
            }
        }

        this.chosenDir = mode;
    }

    public void initSide(int side) {
        this.side = side;
        // boards must already hold both sides, and units must be filled before this runs.
        this.enemy = boards[1 - side];
        this.focus = this.units[0];
        this.focus.idleTimer = 14;
        this.focus.speed = 1536;

        for (int i = 0; i < 11; ++i) {
            this.units[i].arena = this;
            // Each unit's squad is the opposing board.
            this.units[i].squad = this.enemy;
            this.units[i].index = i;
        }

        if (this.side == 0) {
            this.loadStage(GameCanvas.lastMoveA);
        } else {
            this.loadStage(GameCanvas.lastMoveB);
        }
    }

    public void loadStage(int stage) {
        this.damage = stage;
        // Each formation entry is 67 bytes
        int leftCount = GameCanvas.recordData[stage * 67 + 1] - 48;
        int midCount = leftCount + GameCanvas.recordData[stage * 67 + 2] - 48;
        // From byte 5, ten 6-byte records for slots 1..10 (heal, morale, four reach bytes), ending
        // before the bonus bytes 65 and 66.
        int dataStart = stage * 67 + 5;
        this.focus.healBonus = -16;
        this.focus.moraleBonus = 0;
        this.focus.rank = 0;

        for (int slot = 1; slot < 11; ++slot) {
            int offset = (slot - 1) * 6;
            Unit unit = this.units[slot];
            unit.healBonus = GameCanvas.recordData[dataStart + offset];
            unit.moraleBonus = GameCanvas.recordData[dataStart + offset + 1];
            System.arraycopy(GameCanvas.recordData, dataStart + offset + 2, this.buffer, slot << 2, 4);
            unit.lastStep = unit.healBonus + 4;
            if (slot <= leftCount) {
                // Scales (healBonus + 16) toward the back, with ranks 2 and 3 pulled a further 2
                // and 4; e.g. healBonus -4 at rank 1 gives 12 / 2 - 16 = -10.
                unit.lastPhase = (unit.healBonus + 16) / 2 - 16;
                unit.rank = 1;
            } else if (slot <= midCount) {
                unit.lastPhase = (unit.healBonus + 16) * 2 / 3 - 16;
                unit.rank = 2;
                unit.lastPhase -= 2;
            } else {
                unit.lastPhase = (unit.healBonus + 16) * 3 / 4 - 16;
                unit.rank = 3;
                unit.lastPhase -= 4;
            }
        }

        this.bonusA = GameCanvas.recordData[stage * 67 + 65];
        this.bonusB = GameCanvas.recordData[stage * 67 + 66];
        byte[] text = new byte[7];

        // Bytes 1..4 of the record at even positions, joined by '-' (45).
        for (int pos = 0; pos < text.length; ++pos) {
            if ((pos & 1) == 1) {
                text[pos] = 45;
            } else {
                text[pos] = GameCanvas.recordData[67 * this.damage + 1 + pos / 2];
            }
        }

        GameCanvas.playerNames[this.side] = new String(text);
    }

    public static void swapUnits(Unit first, Unit second) {
        // Reach bytes are swapped within first's board only, so both units must belong to the same
        // board.
        GameState owner = first.arena;
        int heal1 = first.healBonus;
        first.healBonus = second.healBonus;
        second.healBonus = heal1;
        int morale1 = first.moraleBonus;
        first.moraleBonus = second.moraleBonus;
        second.moraleBonus = morale1;
        int heal2 = first.healBonus;
        first.healBonus = second.healBonus;
        second.healBonus = heal2;

        for (int i = 0; i < 4; ++i) {
            byte tmp = owner.buffer[(first.index << 2) + i];
            owner.buffer[(first.index << 2) + i] = owner.buffer[(second.index << 2) + i];
            owner.buffer[(second.index << 2) + i] = tmp;
        }

        int step1 = first.lastStep;
        first.lastStep = second.lastStep;
        second.lastStep = step1;
        int rank1 = first.rank;
        first.rank = second.rank;
        second.rank = rank1;
        int phase1 = first.lastPhase;
        first.lastPhase = second.lastPhase;
        second.lastPhase = phase1;
        int heal3 = first.healBonus;
        first.healBonus = second.healBonus;
        second.healBonus = heal3;
    }

    public int applyMirror(int value) {
        // Unmirrored boards negate, so both sides share one cell frame.
        return this.mirrored ? value : -value;
    }

    public int rotateDir(int dir) {
        // Rotates 180 degrees on the 8-way compass (+ binds before &); e.g. 6 becomes 2.
        return this.mirrored ? dir : dir + 4 & 7;
    }

    public int toCell(int value) {
        // Position has 8 fraction bits and a cell is 32 units; adding 16 rounds to the nearest
        // cell. E.g. mirrored 8192: 8192 >> 8 = 32, +16 = 48, >> 5 = 1.
        return (this.applyMirror(value) >> 8) + 16 >> 5;
    }

    public int toFixed(int value) {
        // Inverse of toCell: value << 13 is value * 32 * 256, so cell 1 gives 8192 and back.
        return this.mirrored ? value << 13 : -(value << 13);
    }

    private int randomOffset(int value) {
        return this.mirrored
                ? (value << 5) + GameCanvas.randomRange(-16, 16) << 8
                : -((value << 5) + GameCanvas.randomRange(-16, 16) << 8);
    }

    private void updateScreenPos() {
        for (int i = 0; i < 11; ++i) {
            Unit unit = this.units[i];
            if (unit.state == 0) {
                // Same rounding as toCell; only units in state 0 are updated.
                unit.atkBonus = (this.applyMirror(unit.posX) >> 8) + 16 >> 5;
                unit.defBonus = (this.applyMirror(unit.posY) >> 8) + 16 >> 5;
            }
        }

    }

    private void fillTerrain(int cx, int cy, int radius, int value, int extra, boolean flag) {
        int minX = -radius;
        int minY = minX;
        int maxX = radius;
        int maxY = maxX;
        int boundMinX = -16 - cx;
        int boundMaxX = 16 - cx;
        int boundMinY = -10 - cy;
        int boundMaxY = 10 - cy;
        // The square is clamped to the 33 x 21 grid so the copies stay inside mapData.
        if (minX < boundMinX) {
            minX = boundMinX;
        } else if (minX > boundMaxX) {
            minX = boundMaxX;
        }

        if (maxX < boundMinX) {
            maxX = boundMinX;
        } else if (maxX > boundMaxX) {
            maxX = boundMaxX;
        }

        if (minY < boundMinY) {
            minY = boundMinY;
        } else if (minY > boundMaxY) {
            minY = boundMaxY;
        }

        if (maxY < boundMinY) {
            maxY = boundMinY;
        } else if (maxY > boundMaxY) {
            maxY = boundMaxY;
        }

        // The grid is x-major, so each x column is 21 consecutive bytes and the next column starts
        // 21 later.
        int offset = (cx + minX + 16) * 21 + (minY + cy + 10);
        int rowLength = maxY - minY + 1;

        // lookupTable is static and filled only on the first column; every column then copies the
        // same run. rowLength is never over 21 after clamping.
        for (int x = minX; x <= maxX; ++x) {
            if (x == minX) {
                for (int y = minY; y <= maxY; ++y) {
                    lookupTable[y - minY] = (byte) value;
                }
            }

            System.arraycopy(lookupTable, 0, this.mapData, offset, rowLength);
            offset += 21;
        }

    }

    private void moveUnit(int slot) {
        Unit unit = this.units[slot];
        int curX = unit.rangeBonus;
        int curY = unit.speedBonus;
        int bufferIndex = slot << 2;
        int dir = Unit.angleOf(this.aimX2 - curX, this.aimY2 - curY);
        int nx;
        int ny;
        // On facing 1, the unit holds its cell when the aim point is already within its reach box.
        if (this.facing == 1 && this.inBoard(this.aimX2, this.aimY2) && this.hitsUnit(slot, this.aimX2, this.aimY2)) {
            nx = curX;
            ny = curY;
        } else {
            // Step size comes from the unit's reach bytes: left for dir > 3, else right; down for
            // dir 2..6, else up.
            byte stepX = dir > 3 ? this.buffer[bufferIndex + 0] : this.buffer[bufferIndex + 1];
            byte stepY = dir >= 2 && dir <= 6 ? this.buffer[bufferIndex + 3] : this.buffer[bufferIndex + 2];
            // dir + 2 must stay within DIR_OFFSETS, so dir must be 0..7.
            nx = curX + DIR_OFFSETS[dir + 2] * stepX;
            ny = curY + DIR_OFFSETS[dir + 0] * stepY;
        }

        if (this.facing == -1) {
            if (this.aimX2 > 4 && nx < -8) {
                nx = -8;
            } else if (this.aimX2 > -4 && nx < -12) {
                nx = -12;
            }

            // On facing -1, x may only stay or decrease.
            if (nx > unit.rangeBonus) {
                nx = unit.rangeBonus;
            }

            if (unit.rank == 2 && nx > 0) {
                // Arithmetic shift rounds toward negative infinity: -5 gives -15 >> 2 = -4.
                ny = ny * 3 >> 2;
            }
        } else if (this.aimX2 < -4 && nx > 8) {
            nx = 8;
        } else if (this.aimX2 < 4 && nx > 12) {
            nx = 12;
        }

        if (phase == 0 && this.facing == 1 && unit.rank != 1 && nx >= this.aimX2 - 4) {
            if (curY > 5 && this.formation == 1) {
                ny = curY + this.buffer[bufferIndex + 3];
            } else if (curY < -5 && this.formation == 0) {
                ny = curY - this.buffer[bufferIndex + 2];
            }
        }

        // During a set play or phase 4, facing -1 units are kept one cell short of the chosen
        // enemy unit's cell.
        if ((Actor.frozen || phase == 4) && this.facing == -1) {
            if (GameCanvas.phase2 == 6 && nx >= this.toCell(this.enemy.toFixed(this.enemy.units[2].splitTick))) {
                nx = this.toCell(this.enemy.toFixed(this.enemy.units[2].splitTick)) - 1;
            } else if (GameCanvas.phase2 != 6
                    && nx >= this.toCell(this.enemy.toFixed(this.enemy.units[findFreeUnitInRange(1 - this.side, 2, 10, 1)].splitTick))) {
                nx = this.toCell(
                        this.enemy.toFixed(this.enemy.units[findFreeUnitInRange(1 - this.side, 2, 10, 1)].splitTick)) - 1;
            }
        }

        // The strict attempt comes first; the relaxed one is tried only outside phase 0.
        if (!this.tryMoveUnit(slot, nx, ny, true) && phase != 0) {
            this.tryMoveUnit(slot, nx, ny, false);
        }

    }

    private boolean pickAction(int action) {
        switch (action) {
            case 0:
                if (this.frontLine >= 13) {
                    anchorX = GameCanvas.randomRange(11, 12);
                } else {
                    anchorX = GameCanvas.randomRange(
                            this.frontLine - 4, this.aimX2 > 8 ? this.frontLine : this.frontLine - 2);
                    anchorX = Math.min(anchorX, 11);
                }

                if (this.formation == 1) {
                    anchorY = GameCanvas.randomRange(4, 5);
                } else {
                    anchorY = GameCanvas.randomRange(-5, -4);
                }
                break;
            case 1:
                if (this.frontLine >= 13) {
                    anchorX = GameCanvas.randomRange(12, 13);
                } else {
                    anchorX = GameCanvas.randomRange(
                            Math.max(this.frontLine - 4, this.aimX2), this.aimX2 > 8 ? this.frontLine : this.frontLine - 2);
                }

                anchorY = GameCanvas.randomRange(-3, 3);
                anchorX = 14;
                anchorY = GameCanvas.randomRange(-1, 1);
                break;
            case 2:
                Unit current = Unit.target;

                int slot;
                for (slot = 1; slot < 11; ++slot) {
                    Unit unit = this.enemy.units[slot];
                    // Looks for an active enemy within distance 128 whose heading matches the
                    // reverse of the target's direction.
                    if (unit.state == 0 && unit.distance <= 128 && Unit.sameDirection(current.dir + 4 & 7, unit.heading)) {
                        break;
                    }
                }

                if (slot == 11) {
                    // Returns false when no enemy qualifies or the anchor leaves the board; every
                    // other action returns true.
                    return false;
                }

                Actor found = this.enemy.units[slot];
                int dir = this.rotateDir(current.dir);
                anchorX = this.toCell(found.posX);
                anchorY = this.toCell(found.posY);
                // Anchor is the found unit's cell moved 2 cells sideways (±2 on the 8-way compass,
                // +8 keeps it non-negative), then 2 cells along the rotated direction.
                Unit.setVelocity(2,
                        dir + (Unit.target.isOnRight(found.posX, found.posY, Unit.target.dir) ? -2 : 2) + 8 & 7);
                anchorX += Unit.moveDx;
                anchorY += Unit.moveDy;
                Unit.setVelocity(2, dir);
                anchorX += Unit.moveDx;
                anchorY += Unit.moveDy;
                return this.inBoard(anchorX, anchorY);
            default:
                break;
        }

        return true;
    }

    public void aimTarget(int slot, int mode) {
        if (this.enemy.units[slot] == Unit.nextLeader) {
            focusX = Actor.playerActor.lastGroundX;
            focusY = Actor.playerActor.lastGroundY;
            // Mode 0 leads by the same 32 as mode 1; larger modes lead by mode * 32, shifted into
            // fixed point.
            Unit.setVelocity((mode == 0 ? 32 : mode << 5) << 8,
                    Unit.angleOf(focusX - Unit.nextLeader.posX, focusY - Unit.nextLeader.posY));
            focusX += Unit.moveDx;
            focusY += Unit.moveDy;
        } else {
            focusX = this.enemy.units[slot].posX;
            focusY = this.enemy.units[slot].posY;
            if (mode == 0) {
                // Projects 1280 (5 units after the 8-bit shift) along the enemy's heading.
                Unit.setVelocity(1280, this.enemy.units[slot].dir);
                focusX += Unit.moveDx;
                focusY += Unit.moveDy;
            } else {
                // Mode 1 and up clamp against x = ±133120 (±16.25 cells), sign by mirroring.
                limitRange(mode << 5, this.mirrored ? -133120 : 133120, 0, focusX, focusY);
                focusX = resultX;
                focusY = pauseTimer;
            }

        }
    }

    /**
     * Results go to resultX and pauseTimer. Beyond maxDist the target is moved back toward the
     * origin by maxDist, e.g. target 100 << 8 on x from 0 with maxDist 32 gives 68 << 8.
     */
    public static void limitRange(int maxDist, int originX, int originY, int targetX, int targetY) {
        int dist = GameCanvas.approxLength(targetX - originX >> 8, targetY - originY >> 8);
        if (dist <= maxDist) {
            resultX = targetX;
            pauseTimer = targetY;
        } else {
            resultX = targetX - (maxDist * (targetX - originX >> 8) / dist << 8);
            pauseTimer = targetY - (maxDist * (targetY - originY >> 8) / dist << 8);
        }

    }

    private boolean overlapsUnit(int slot, int x, int y, int leftReach, int rightReach, int upReach, int downReach) {
        int cellX = this.toCell(this.units[slot].posX);
        int cellY = this.toCell(this.units[slot].posY);
        return cellX >= x - leftReach && cellX <= x + rightReach && cellY >= y - upReach && cellY <= y + downReach;
    }

    private boolean inRect(int x, int y, int maxX, int maxY) {
        return x >= 0 && y >= 0 && x <= maxX && y <= maxY;
    }

    /**
     * The reach box is [x - left, x + right] by [y - up, y + down] from buffer slot * 4. On facing
     * 1, x must also be within one cell past frontLine.
     */
    private boolean hitsUnit(int slot, int x, int y) {
        int curX = this.units[slot].rangeBonus;
        int curY = this.units[slot].speedBonus;
        int bufIdx = slot << 2;
        if (x >= curX - this.buffer[bufIdx + 0] && x <= curX + this.buffer[bufIdx + 1]
                && y >= curY - this.buffer[bufIdx + 2] && y <= curY + this.buffer[bufIdx + 3]) {
            if (this.facing == -1) {
                return true;
            } else {
                return x <= this.frontLine + 1;
            }
        } else {
            return false;
        }
    }

    public boolean isInFiringRange(int x, int y) {
        int cellX = this.toCell(x);
        int cellY = this.toCell(y);
        // Cell x 11 or more, with |y| at most 6.
        return cellX >= 11 && cellY >= -6 && cellY <= 6;
    }

    private boolean inBoard(int x, int y) {
        // Same 33 x 21 bounds as mapData.
        return x <= 16 && x >= -16 && y <= 10 && y >= -10;
    }
    /**
     * Static initialisers run in textual order, so this copies currentSide's value of 2.
     */
    private static int previousSide = GameState.currentSide;
    public static Unit cachedUnitA = null;
    /**
     * Starts equal to situation, so the first call reports no change unless situation was altered
     * first.
     */
    public static int previousSituation = phase;
    public static int previousStep = defaultLine;
    public static int nextStep = defaultLine;
    public static int aimX;
    public static int aimY;
	private static int toDrop;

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
            if (mapData[mapIndex] == 0 && (!checkReach || hitsUnit(unit, cellX, cellY))) {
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
                    if (inBoard(x, y) && mapData[index] == 0 && (!checkReach || hitsUnit(unit, x, y))) {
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
            assignTarget(unit, units[unit].atkBonus, units[unit].defBonus);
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
        if (mode == 0 && selectedIndex != -1) {
            return units[selectedIndex].index;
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
        if (activeLane == 0 && phase != 0) {
            terrain = 0;
        } else if (facing == -1) {
            terrain = 1;
        }
        fillTerrain(cellX, cellY, terrain, side + 1, -1, false);
    }

    private void planTurn() {
        this.updateScreenPos();
        this.attacking = false;
        if (Unit.target != null) {
            this.aimX2 = this.toCell(Unit.target.posX);
            this.aimY2 = this.toCell(Unit.target.posY);
        } else {
            this.aimX2 = this.toCell(Actor.playerActor.lastGroundX);
            this.aimY2 = this.toCell(Actor.playerActor.lastGroundY);
        }

        // The copy overwrites all 693 cells, so nothing written during the previous turn remains
        // when holdPosition and the assignments below run.
        System.arraycopy(GameCanvas.saveLayout, 0, this.mapData, 0, 693);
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
                leader.garrison();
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
                if ((Actor.mode2 == 1 || Actor.mode2 == 10) && !this.engaged) {
                    this.chooseMoveMode(1);
                    goalX = this.cooldown3;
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
                    goalX = this.cooldown3;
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
                    int nearest = this.nearestUnit(anchorX, anchorY, true);
                    if (this.inRect(this.units[nearest].atkBonus - anchorX + 6, this.units[nearest].defBonus - anchorY + 4, 8, 8)) {
                        this.units[nearest].idleTimer = 3;
                        this.tryMoveUnit(nearest, anchorX, anchorY, false);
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
                    int nearest = this.nearestUnit(anchorX, anchorY, true);
                    if (((pass == 0 ? 0 : 1) == savedFormation || this.inRect(this.units[nearest].atkBonus - anchorX + 8, this.units[nearest].defBonus - anchorY + 3, 16, 6)) && Unit.target.index != nearest) {
                        this.units[nearest].idleTimer = 2;
                        this.tryMoveUnit(nearest, anchorX, anchorY, false);
                    }
                }

                for (int pass = 0; pass < frontCount; ++pass) {
                    this.pickAction(1);
                    int nearest = this.nearestUnit(anchorX, anchorY, true);
                    // When the nearest unit has flag bit 1 set, the anchor's x is moved to
                    // frontLine before the range test and the move.
                    if ((this.units[nearest].flags & 1) != 0) {
                        anchorX = this.frontLine;
                    }

                    if (this.inRect(this.units[nearest].atkBonus - anchorX + 8, this.units[nearest].defBonus - anchorY + 2, 9, 4)) {
                        this.units[nearest].idleTimer = 4;
                        this.tryMoveUnit(nearest, anchorX, anchorY, false);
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

                this.defending = false;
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
                                this.defending = true;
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
                if (this.mode != 0 && !this.defending && Unit.idleTicks >= GameCanvas.selectByVariant(15, 10, 5)) {
                    int nearest = this.nearestUnit(this.aimX2, this.aimY2, true);
                    this.units[nearest].idleTimer = 7;
                    this.tryMoveUnit(nearest, this.aimX2, this.aimY2, false);
                    this.defending = true;
                }

                for (int enemyIndex = 1; enemyIndex < 11; ++enemyIndex) {
                    Unit other = this.enemy.units[enemyIndex];
                    if (focus.index != enemyIndex && other.state == 0) {
                        int order = other.lastOrder;
                        // Other enemies are covered when they are in the play area, or when their
                        // lastOrder is 4 while the aim is left of -8.
                        if (this.isInFiringRange(other.posX, other.posY) || this.aimX2 < -8 && order == 4) {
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
                    this.needsReplan[unit] = true;
                } else {
                    int state = u.idleTimer;
                    if (state != 5 && state != 1 && state != 7) {
                        if (state == 8) {
                            this.needsReplan[unit] = u.rallyTarget != u.fireTick;
                        } else {
                            this.needsReplan[unit] = u.spawnTick != u.splitTick || u.rallyTick != u.sfxCount;
                        }
                    } else {
                        this.needsReplan[unit] = false;
                    }
                }

                if (this.needsReplan[unit]) {
                    // Any change restarts that unit's cooldown.
                    this.cooldown[unit] = 0;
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
                        this.queueCommand(unit, 1, markerX, markerY, 1);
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
            markerX = Actor.playerActor.lastGroundX;
            markerY = Actor.playerActor.lastGroundY;
        }

        // The last argument is -1 outside mode 0 when aiDelay is at most 1, and 1 otherwise.
        this.queueCommand(unit, 1, markerX, markerY, this.mode != 0 && GameCanvas.aiDelay <= 1 ? -1 : 1);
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
                        if (GameCanvas.aiDelay <= 2 && marked >= GameCanvas.selectByVariant(0, 1, 2) && (lastAction != 40 || marked >= 3)) {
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
            markerX = target.posX + Unit.moveDx;
            markerY = target.posY + Unit.moveDy;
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
            markerX = target.posX + target.velX * leadTicks;
            markerY = target.posY + target.velY * leadTicks;
            if (Unit.sameDirection(attacker.heading, target.dir)) {
                // try both flanks of the target and keep the one closer to the attacker
                Unit.setVelocity(3328, target.dir + 2 + 8 & 7);
                int firstDx = Unit.moveDx;
                int firstDy = Unit.moveDy;
                // Adding 8 before & 7 keeps dir - 2 non-negative, so dir 1 gives 7.
                Unit.setVelocity(3328, target.dir - 2 + 8 & 7);
                if (Math.abs(attacker.posX - Unit.moveDx - markerX) + Math.abs(attacker.posY - Unit.moveDy - markerY)
                        > Math.abs(attacker.posX - firstDx - markerX) + Math.abs(attacker.posY - firstDy - markerY)) {
                    Unit.moveDx = firstDx;
                    Unit.moveDy = firstDy;
                }
            } else {
                // Otherwise the point moves 1280 along the target's direction.
                Unit.setVelocity(1280, target.dir);
            }

            markerX += Unit.moveDx;
            markerY += Unit.moveDy;
        }

    }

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
            if (unit.isPlayer && (!enabled || this == activeBoard)) {
                unit.lastOrder = -1;
                if (phase != 0) {
                    unit.lastGroundX = randomOffset(unit.spawnTick);
                    unit.lastGroundY = randomOffset(unit.rallyTick);
                }
            } else {
                // Unit 0 is never sent to formation here. While Actor.isCheat or phase 4 holds and
                // GameCanvas.phase is not 99, every other unit walks to its formation spot. The
                // exception is the unit named in formationTarget (read in rows of six per side)
                // for the last selected side, which falls through to the normal orders.
                if (k != 0 && (Actor.frozen || phase == 4) && GameCanvas.phase != 99) {
                    if (side != GameCanvas.lastSelected || unit.index != GameCanvas.formationData[
                            6 * GameCanvas.lastSelected + 5 - GameCanvas.channelMap[GameCanvas.lastSelected]]) {
                        if (needsReplan[k]) {
                            clearCommandsFor(k);
                            needsReplan[k] = false;
                        }
                        // Only an empty queue gets the move, turn and random pause, so a walk
                        // already under way is not restarted every tick.
                        if (commandCount[k] == 0) {
                            unit.lastGroundX = randomOffset(unit.rangeBonus);
                            unit.lastGroundY = randomOffset(unit.speedBonus);
                            unit.lastOrder = unit.idleTimer;
                            queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                            queueCommand(k, 6, -1, -1, unit.homeDir);
                            queueCommand(k, 12, -1, -1, GameCanvas.randomRange(5, 15));
                        }
                        continue;
                    }
                } else if (mode == 0 && Unit.actionPhase == 5 && Unit.actionLevel == 3
                        && (cursorUnit != null && cursorUnit.index == k
                                || GameCanvas.phase2 == 6 && lastAction == 9)) {
                    clearCommandsFor(k);
                    selectedIndex = k;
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
                // movedFlag marks that this unit must be re-planned this tick. needsReplan[k] is
                // cleared so the same request is handled only once.
                if (k == 0 && needsReplan[k] && (phase == 0 || defaultLine != 0)) {
                    movedFlag = 1;
                    unit.lastOrder = unit.idleTimer;
                    needsReplan[k] = false;
                } else if (unit.idleTimer == 5 || unit.idleTimer == 1 || unit.idleTimer == 3 || unit.idleTimer == 2
                        || unit.idleTimer == 4 ||
                        unit.idleTimer == 7 || unit.idleTimer == 8 || phase != 0) {
                    unit.lastOrder = unit.idleTimer;
                    if (needsReplan[k]) {
                        movedFlag = 1;
                        // Idle timer 1 keeps the current grid cell; every other timer snaps back
                        // to the home cell.
                        if (unit.idleTimer != 1) {
                            unit.spawnTick = unit.splitTick;
                            unit.rallyTick = unit.sfxCount;
                            // While isCaptured holds, the ground target keeps its old value.
                            if (!chasing) {
                                unit.lastGroundX = randomOffset(unit.spawnTick);
                                unit.lastGroundY = randomOffset(unit.rallyTick);
                            }
                        }
                        if (unit.idleTimer == 8) {
                            unit.rallyTarget = unit.fireTick;
                        }
                    }
                } else {
                    if (needsReplan[k]) {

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
                            unit.spawnTick = unit.splitTick;
                            unit.rallyTick = unit.sfxCount;
                            unit.lastGroundX = randomOffset(unit.spawnTick);
                            unit.lastGroundY = randomOffset(unit.rallyTick);
                            movedFlag = 1;
                        }
                    }
                }

                if (movedFlag != 0)
                    needsReplan[k] = false;

                // Keeps ground targets inside the bounds also used for the edge walks below: x
                // within ±135168 (528 << 8) and y within ±86016 (336 << 8).
                unit.lastGroundX = GameCanvas.clamp(unit.lastGroundX, -135168, 135168);
                unit.lastGroundY = GameCanvas.clamp(unit.lastGroundY, -86016, 86016);
                // Reads as phase 0, or a sub-state that is neither 0 nor 12. Unit 0 then only gets
                // a slide distance and none of the orders below.
                if (k == 0 && (phase == 0 || defaultLine != 0 && defaultLine != 12))
                    updateUnitState(unit, unit.distance);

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
                                            boolean onSide = specialTarget.isOnRight(unit.posX, unit.posY, specialTarget.dir);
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
                            if (!engaged && (unit.isInZone(4) || unit.shouldEngage())) {
                                if (commandCount[k] != 0)
                                    break;
                                // ammo is a per-team counter, set to 10 or 5 by Actor.mode2 before
                                // a move is chosen.
                                if (Actor.mode2 != 1 && Actor.mode2 != 10) {
                                    depth = 10;
                                } else {
                                    depth = 5;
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
                                if (!engaged) {
                                    // A pause scaled by unit.reach is queued first only for a
                                    // garrisoned unit below skill level 4, with no next leader and
                                    // bit 0x20 of flags clear.
                                    if (facing == -1 && GameCanvas.aiDelay < 4 && unit.garrisoned
                                            && Unit.nextLeader == null
                                            && Unit.prevTarget != null
                                            && (unit.flags & 0x20) == 0
                                            && (Actor.mode2 == 0 || Unit.prevTarget.index == 0)) {
                                        queueCommand(k, 12, -1, -1,
                                                unit.reach * GameCanvas.selectByVariant(4, 2, 1));
                                    }
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY,
                                            GameCanvas.aiDelay > 0 ? 1 : -1);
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
                            if (engaged && commandCount[k] == 0) {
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
                                    engaged = false;
                                    aimDirection2 = 0;
                                }

                                // Command 11 is queued only for the side equal to count, and only
                                // while the unit is inside the opponent's play area. Otherwise
                                // findSlot is called and command 10 goes to the Unit.spawnX/spawnY
                                // read after it. fifthMode is 3 when prevTarget belongs to the
                                // other side.
                                if (side == buf
                                        && boards[1 - side].isInFiringRange(unit.posX, unit.posY)) {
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
                            if (engaged) {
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
                                    GameCanvas.aiDelay > 0 ? 1 : -1);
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
                                if (depth > 5)
                                    depth = 5;
                                else
                                    depth--;
                            } else
                                depth = 5;
                            if (bonusTable[moveOption][0] == 1) {
                                depth++;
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
                                    if (zone != -1 && (unit.mode == 1 || unit.mode == 0)) {
                                        queueCommand(k, 5, -1, -1, zone);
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
                                stepIndex = 0;
                                // A fresh order resets attackPower and sets attackScale, which is
                                // 0 outside mode 1. While the order runs, attackPower grows by one
                                // each tick. It is reset whenever the target is in this board's
                                // play area.
                                direction = mode == 1 ? GameCanvas.selectByVariant(3, 2, 0) : 0;
                            } else
                                stepIndex++;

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
                            if (GameCanvas.aiDelay > 0 && unit.task != 0
                                    && (specialTarget.velX != 0 || specialTarget.velY != 0)) {
                                unit.assignTask(specialTarget.index);
                            } else {
                                aimTarget(specialTarget.index, 0);
                                queueCommand(k, 1, focusX, focusY, -1);
                            }

                            toCell(specialTarget.posX);
                            if (isInFiringRange(specialTarget.posX, specialTarget.posY)) {
                                stepIndex = 0;
                                if (specialTarget.mode == 4) {
                                    if (unit.distance <= 7680) {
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
                                if (specialTarget != null && unit.rallyTarget == specialTarget.index) {
                                    if (toCell(specialTarget.posX) < -5) {
                                        aimTarget(unit.rallyTarget, 0);
                                    } else {
                                        aimTarget(unit.rallyTarget, 1);
                                    }
                                } else if (toCell(enemy.units[unit.rallyTarget].posX) <= -11
                                        && Math.abs(toCell(enemy.units[unit.rallyTarget].posY)) < 5) {
                                    aimTarget(unit.rallyTarget, 1);
                                } else {
                                    aimTarget(unit.rallyTarget, 2);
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
                                Unit followedLeader = enemy.units[unit.fireTick];
                                // dir + 4 & 7 is the opposite of the leader's direction, e.g. 6
                                // gives 2. The offset read from Unit.moveDx/moveDy afterwards
                                // therefore points behind it.
                                Unit.setVelocity(6144, followedLeader.dir + 4 & 7);

                                queueCommand(k, 1, followedLeader.posX + Unit.moveDx,
                                        followedLeader.posY + Unit.moveDy, 0);
                                queueCommand(k, 6, -1, -1, unit.homeDir);
                                break;
                            }
                            if (commandCount[k] == 0) {
                                Unit followedLeader = enemy.units[unit.fireTick];
                                // Re-runs tryMoveUnit for the followed leader and compares its
                                // home cell before and after. If the cell is unchanged, its ground
                                // target is snapped to that cell. The leader is then flagged only
                                // when the snap moved its target more than 7680; a changed cell
                                // always flags it.
                                int oldX = followedLeader.splitTick;
                                int oldY = followedLeader.sfxCount;
                                int oldX1 = followedLeader.lastGroundX;
                                int oldY1 = followedLeader.lastGroundY;
                                tryMoveUnit(followedLeader.index, followedLeader.spawnTick, followedLeader.rallyTick, false);
                                if (followedLeader.splitTick == oldX && followedLeader.sfxCount == oldY) {
                                    followedLeader.lastGroundX = toFixed(oldX);
                                    followedLeader.lastGroundY = toFixed(oldY);
                                    if (GameCanvas.approxLength(oldX1 - followedLeader.lastGroundX,
                                            oldY1 - followedLeader.lastGroundY) > 7680) {
                                        // enemy.needsReplan marks the leader on the opponent's
                                        // board, so that board re-plans it on its own next update.
                                        enemy.needsReplan[followedLeader.index] = true;
                                    }
                                } else {
                                    enemy.needsReplan[followedLeader.index] = true;
                                }

                                int leaderDistance = GameCanvas.approxLength(unit.posX - followedLeader.posX,
                                        unit.posY - followedLeader.posY);
                                // The follower re-queues only when it is more than 3840 from the
                                // leader, half the 7680 snap threshold above.
                                if (leaderDistance > 3840) {
                                    Unit.setVelocity(6144, followedLeader.dir + 4 & 7);
                                    queueCommand(k, 1, followedLeader.posX + Unit.moveDx,
                                            followedLeader.posY + Unit.moveDy, 0);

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
                                if (offsetY == 5) {
                                    queueCommand(k, 200, unit.lastGroundX, unit.lastGroundY, 1);
                                } else if (offsetY == 0) {
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                                } else {
                                    queueCommand(k, 1, unit.lastGroundX, unit.lastGroundY, 1);
                                    if (offsetY == 1) {
                                        queueCommand(k, 200, -1, -1, 3);
                                    } else if (offsetY == 2) {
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
                            if (commandCount[k] == 0 && markX > 0) {
                                if (offsetY == 3) {
                                    queueCommand(k, 200, -1, -1, 12);
                                } else if (offsetY == 4) {
                                    queueCommand(k, 200, -1, -1, 13);
                                }
                                markX--;
                                break;
                            }
                            if (commandCount[k] == 0 && markX == 0) {
                                queueCommand(k, 200, -1, -1, offsetX);
                                if (offsetX == 14) {
                                    unit.targetDir = Unit.angleOf(markY - unit.posX, markDir - unit.posY);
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
                                if (offsetY == 1) {
                                    queueCommand(k, 200, -1, -1, 3);
                                    break;
                                }
                                if (offsetY == 2) {
                                    queueCommand(k, 200, -1, -1, 4);
                                }
                                break;
                            }
                            if (commandCount[k] == 0) {
                                if (Unit.prevTarget != null && Unit.prevTarget.arena.side == side) {
                                    if (offsetX == 14) {
                                        unit.targetDir = Unit.angleOf(markY - unit.posX, markDir - unit.posY);
                                    } else {
                                        unit.targetDir = Unit.angleOf(Unit.prevTarget.posX - unit.posX,
                                                Unit.prevTarget.posY - unit.posY);
                                    }
                                }
                                if (offsetX != 17 && phase != 9) {
                                    if (offsetX == 16) {
                                        queueCommand(k, 200, -1, -1, 2);
                                        break;
                                    }
                                    queueCommand(k, 200, -1, -1, offsetX);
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
                                if (defaultLine == 1) {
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
                                queueCommand(k, 6, -1, -1, Unit.angleOf(computeLineupX(unit) - unit.posX,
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
                                int lineupX = computeLineupX(unit);
                                int lineupY = toFixed(unit.moraleBonus);
                                // Moves only when more than 1024 from the lineup spot, then turns
                                // toward the origin.
                                if (GameCanvas.approxLength(lineupX - unit.posX, lineupY - unit.posY) > 1024) {
                                    queueCommand(k, 6, -1, -1, Unit.angleOf(lineupX - unit.posX, lineupY - unit.posY));
                                    queueCommand(k, 1, lineupX, lineupY, -1);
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
                                    facingArg = side == globalCounter ? 6 : 2;
                                    targetY = computeLineupX(unit);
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
                                if (defaultLine == 1) {
                                    queueCommand(k, 6, -1, -1,
                                            Unit.angleOf(Actor.dustFx.posX - unit.posX, Actor.dustFx.posY - unit.posY));
                                } else {
                                    queueCommand(k, 12, -1, -1, 0);
                                }

                                // Command 21 is used only for cachedUnitB in mode 1 or 10 facing
                                // the far direction for its arena's mirroring: 2 when mirrored, 6
                                // otherwise.
                                if (markedUnit == unit && (markedUnit.mode == 1 || markedUnit.mode == 10)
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

	private boolean canAdvance(int i) {
		Unit unit = units[i];
		if(cooldown[i] != 0) {
			cooldown[i]--;
			return false;
		}
		// Once a unit is held, ticks that are multiples of 20 keep returning false without
		// re-running the checks below.
		if(moved[i] && GameCanvas.elapsedTime % 20L == 0L) {
			return false;
		}
		moved[i] = false;
		// Positions carry 8 fraction bits, so >> 8 gives whole units; the hold checks run only
		// within 96 units of the player's ground position or when unit.distance is at most 96.
		if(GameCanvas.approxLength(Actor.playerActor.lastGroundX - unit.posX, Actor.playerActor.lastGroundY - unit.posY) >> 8 <= 96 || unit.distance >> 8 <= 96) {
			int unitCell = toCell(unit.posX);
			int playerCell = toCell(Actor.playerActor.posX);
			int targetX = toFixed(unit.splitTick);
			int targetY = toFixed(unit.sfxCount);
			int targetDir = rotateDir(Unit.angleOf(targetX - unit.posX, targetY - unit.posY));
			if((facing == 1 && targetDir <= 7 && targetDir >= 5 || facing == -1 && targetDir <= 3 && targetDir >= 1)
					&& (facing == 1 && unitCell < playerCell || facing == -1 && unitCell > playerCell || GameCanvas.sameSide(Actor.playerActor.posX, Actor.playerActor.posY, unit.posX, unit.posY, targetX, targetY))) {
				moved[i] = true;
				return false;
			}
			int turn = Unit.angleDiff(rotateDir(unit.heading), targetDir);
			if(commandCount[i] != 0 && (turn >= 2 || turn <= -2)) {
				moved[i] = true;
				return false;
			}
		}
		return true;
	}

	private int chooseMove(Unit unit) {
		int i = 0;

		for(int row = 0; row < 5; row++)
			for(int col = 0; col < 4; col++)
				bonusTable[row][col] = 0;

		for(int col = 0; col < 3; col++) {
			for(int row = 0; row < 10; row++)
				moveOptions[row][col] = 0;

			for(int row = 0; row < 8; row++)
				fireTable[row][col] = 0;

			for(int row = 0; row < 5; row++)
				fallbackOptions[row][col] = 0;
		}

		// Another selected unit on this side overrides everything; its position becomes the fire
		// target.
		if(Unit.selectedUnits[side] != null && Unit.selectedUnits[side] != unit) {
			bonusTable[1][0] = 4;
			bonusTable[1][2] = Unit.selectedUnits[side].posX;
			bonusTable[1][3] = Unit.selectedUnits[side].posY;
			return 1;
		}
		if(!autoPlay) {
			// The terrain copy is rebuilt from the template on every call until alerted is set.
			System.arraycopy(GameCanvas.saveLayout, 0, mapData, 0, 693);
			int lookupIndex = 1 - side;

			for(int idx = 0; idx < 11; idx++) {
				Unit enemyUnit = enemy.units[idx];
				if(enemyUnit.state == 0)
					fillTerrain(toCell(enemyUnit.posX), toCell(enemyUnit.posY), 1, lookupIndex + 1, -1, false);
			}

		}

		frame = 0;
		boolean boolNearby[] = new boolean[8];
		int nearCount = 0;

		for(int k = 1; k < 11; k++) {
			Unit enemyUnit = enemy.units[k];
			if(enemyUnit.state == 0) {
				int dist = GameCanvas.approxLength(enemyUnit.posX - unit.posX, enemyUnit.posY - unit.posY) >> 8;
				// Each live enemy adds a direction and distance pair, so at most 10 pairs fill the
				// 20 ints; frame counts the pairs.
				candidates[frame << 1] = rotateDir(Unit.angleOf(enemyUnit.posX - unit.posX, enemyUnit.posY - unit.posY));
				candidates[(frame << 1) + 1] = dist;
				if(dist < 128) {
					boolNearby[candidates[frame << 1]] = true;
					// Only enemies under 64 units in rotated directions 4..7 raise nearCount,
					// which later enables canAttack and the advice[3] branch.
					if(dist < 64 && candidates[frame << 1] >= 4) {
						nearCount++;
					}

				}

				frame++;
			}

		}

		unit.atkBonus = toCell(unit.posX);
		unit.defBonus = toCell(unit.posY);
		// Home is the point at x = -520 or +520 units, y = 0; the sign flips with whether the
		// other side is activeSide.
		int homeDir = rotateDir(Unit.angleOf(((1 - side == globalCounter ? -520 : 520) << 8) - unit.posX, -unit.posY));
		isBlocked = isInFiringRange(unit.posX, unit.posY);
		aggressive = targetSlot == 4 || Math.abs(unit.defBonus) > 5 && Math.abs(unit.defBonus) < 8 || unit.rank == 3 && unit.atkBonus >= 8 || unit.rank == 2 && unit.atkBonus >= 0;
		isRetreating = unit.atkBonus < -4;
		flankUp = unit.defBonus < -5 && unit.atkBonus > 4;
		flankDown = unit.defBonus > 5 && unit.atkBonus > 4;
		aggressive = aggressive && !flankUp && !flankDown;
		zone = -1;

		int slot = 0;

		int advanceX = Math.max( 16 - GameCanvas.randomRange(3, 4), unit.atkBonus + 1);
		int advanceY = toCell(unit.posY) >> 1;
		if(advanceX > 13 || !overlapsUnit(unit.index, advanceX, advanceY, 4, 2, 3, 3)) {
			moveOptions[slot][2] = -1;
		} else {
			moveOptions[slot][0] = randomOffset(advanceX);
			moveOptions[slot][1] = randomOffset(advanceY);
			if(!aggressive) {
				moveOptions[slot][2] = -1;
			} else if(hasSafeApproach(unit, moveOptions[slot][0], moveOptions[slot][1], 128)) {
				// blocked is set only when the enemy direction matched by hasSafeApproach lies
				// within one step of the heading, and slot weight 10 needs that.
				int turn = Unit.angleDiff(rotateDir(unit.heading), score);
				if(turn == 0) zone = GameCanvas.randomRange(0, 1) != 0 ? 3 : 0;
				else if(turn == -1 || turn == 1) zone = 1;
				if(zone > -1) moveOptions[slot][2] = 10;

			} else if(boards[1 - side].isReadyToEngage()) {
				moveOptions[slot][2] = 10;
			} else {
				moveOptions[slot][2] = 1;
			}
		}

		slot++;
		int advanceX2 = Math.max(16 - GameCanvas.randomRange(2, 3), unit.atkBonus + 1);

		int advanceY2;


		if(unit.posY > 0) {
			advanceY2 = 10 - GameCanvas.randomRange(2, 4);
		} else {
			advanceY2 = -10 + GameCanvas.randomRange(2, 4);
		}
		if(!overlapsUnit(unit.index, advanceX2, advanceY2, 6, 2, 3, 3)) {
			moveOptions[slot][2] = -1;
		} else {
			moveOptions[slot][0] = randomOffset(advanceX2);
			moveOptions[slot][1] = randomOffset(advanceY2);
			if(!aggressive) {
				moveOptions[slot][2] = -1;
			} else if(hasSafeApproach(unit, moveOptions[slot][0], moveOptions[slot][1], 128)) {
				int turn = Unit.angleDiff(rotateDir(unit.heading), score);
				if(turn == 0) zone = GameCanvas.randomRange(0, 1) != 0 ? 3 : 0;
				else if(turn == -1 || turn == 1) zone = 1;
				if(zone > -1) moveOptions[slot][2] = 10;

			} else {
				moveOptions[slot][2] = 5;
			}
		}


		slot++;

		// every free direction writes into the same slot; the first usable one is kept
		int moveOrder[] = {2, 1, 3, 0, 4, 7, 5, 6};
		for(int order = 0; order < moveOrder.length; order++) {
			// Each random swap trades two neighbouring entries once, because order passes each
			// index only once.
			if(order == 1 && GameCanvas.randomRange(0, 1) == 1) {
				moveOrder[order] = 3;
				moveOrder[order + 1] = 1;
			}
			if(order == 3 && GameCanvas.randomRange(0, 1) == 1) {
				moveOrder[order] = 4;
				moveOrder[order + 1] = 0;
			}
			if(order == 5 && GameCanvas.randomRange(0, 1) == 1) {
				moveOrder[order] = 5;
				moveOrder[order + 1] = 7;
			}
			if(!boolNearby[moveOrder[order]]) {
				// DIR_OFFSETS[d + 2] is the x step and DIR_OFFSETS[d] the y step, each doubled.
				// Example: d = 2 gives x + 2, y + 0; d = 0 gives x + 0, y - 2.
				int posX2 = toCell(unit.posX) + (DIR_OFFSETS[moveOrder[order] + 2] << 1);
				int posY2 = toCell(unit.posY) + (DIR_OFFSETS[moveOrder[order] + 0] << 1);
				moveOptions[slot][0] = toFixed(posX2);
				moveOptions[slot][1] = toFixed(posY2);
				moveOptions[slot][2] = 1;
				// Cells outside x -15..15 or y -9..9 are dropped and the scan moves to the next
				// direction.
				if(posX2 > 15 || posY2 > 9 || posX2 < -15 || posY2 < -9) {
					moveOptions[slot][2] = -1;
					continue;
				}
				if(isBlocked) moveOptions[slot][2] = -1;
				for(int e = 1; e < 11; e++) {
					Unit enemyUnit = enemy.units[e];
					if(enemyUnit.state == 0) {
						int enemyDist = GameCanvas.approxLength(enemyUnit.posX - moveOptions[slot][0], enemyUnit.posY - moveOptions[slot][1]) >> 8;
						int enemyDir = rotateDir(Unit.angleOf(enemyUnit.posX - moveOptions[slot][0], enemyUnit.posY - moveOptions[slot][1]));
						if(enemyDist < 64) {
							moveOptions[slot][2] = -1;
							break;
						}
						if(enemyDist < 128 && (unit.flags & 16) != 0) {
							int movingTowards = Unit.angleDiff(moveOrder[order], enemyDir);
							if(movingTowards == 0)
								zone = GameCanvas.randomRange(0, 3);
							else
							if((movingTowards == -1 || movingTowards == 1)) {
								zone = 3;
							}
						}
					}
				}
				// The first free direction with no enemy under 64 units ends the scan; later
				// directions never overwrite it.
				if(moveOptions[slot][2] != -1)
					break;
			}
		}

		bonusTable[0][0] = 5;
		int moveScore = chooseMove(unit, moveOptions, 3, 5);
		bonusTable[0][1] = moveScore;
		bonusTable[0][2] = bestX;
		bonusTable[0][3] = bestY;
		if(bonusTable[0][1] != 0) {
			canAttack = nearCount > 0;
		}
		slot = 0;
		for(int dir = 0; dir < 8; dir++) {
			if(!unit.findSlot(dir, 0)) {
				fireTable[slot][2] = -1;
			} else {
				if(toCell(Unit.spawnX) >= frontLine + 1) {
					fireTable[slot][2] = -1;
				}
				else if(toCell(unit.posX) >= frontLine - 1 && (rotateDir(dir) > 3 || rotateDir(dir) < 1)) {
					fireTable[slot][2] = -1;
				}
				else {
					if(rotateDir(dir) > 4 && (unit.atkBonus < 0 || unit.atkBonus >= 8 || GameCanvas.approxLength(Unit.spawnX - unit.posX, Unit.spawnY - unit.posY) > 0x14000)) {
						fireTable[slot][2] = -1;
					}
					else {
						if(!(!flankUp && !flankDown && (rotateDir(dir) == 4 || rotateDir(dir) == 0) && GameCanvas.approxLength(unit.posX - Unit.spawnX, unit.posY - Unit.spawnY) > 0x10000)) {
							fireTable[slot][0] = Unit.spawnX;
							fireTable[slot][1] = Unit.spawnY;
							fireTable[slot][2] = 1;
						} else fireTable[slot][2] = -1;
					}
				}
			}
			slot++;
		}
		bonusTable[1][0] = 4;
		int fireScore = chooseMove(unit, fireTable, 8, 4);
		// A usable fire option cuts the move score to a quarter.
		if(fireScore > 0)
			bonusTable[0][1] = bonusTable[0][1] >> 2;
		bonusTable[1][1] = fireScore;
		bonusTable[1][2] = bestX;
		bonusTable[1][3] = bestY;
		slot = 0;
		for(int k = 0; k < 8; k++) {
			if(rotateDir(k) > 4)
				continue;
			if(isRetreating && rotateDir(k) == 2) {
				fallbackOptions[slot][2] = 1000;
			} else {
				if(targetSlot == 2) {
					fallbackOptions[slot][2] = -1;
				} else if(!unit.findSlot(k, 1)) {
					fallbackOptions[slot][2] = -1;
				} else {
					int spawndir = rotateDir(Unit.angleOf(Unit.spawnX - unit.posX, Unit.spawnY - unit.posY));
					if(spawndir > 4) {
						fallbackOptions[slot][2] = -1;
					} else if((spawndir == 0 || spawndir == 4) && Math.abs(toCell(Unit.spawnY)) > 7) {
						fallbackOptions[slot][2] = -1;
					} else {
						if(toCell(Unit.spawnX) >= frontLine + 1) {
							fallbackOptions[slot][2] = -1;
						} else {
							fallbackOptions[slot][0] = Unit.spawnX;
							fallbackOptions[slot][1] = Unit.spawnY;
							boolean occupied = isOccupiedNear(unit, fallbackOptions[slot][0], fallbackOptions[slot][1], 128);
							if(occupied && !flankUp && !flankDown) {
								fallbackOptions[slot][2] = -1;
							}
							else if(Unit.sameDirection(homeDir, k)) {
								fallbackOptions[slot][2] = 1;
							}
						}
					}
				}
			}
			slot++;
		}

		bonusTable[2][0] = 3;
		int guardScore = chooseMove(unit, fallbackOptions, 5, 3);
		bonusTable[2][1] = guardScore;
		bonusTable[2][2] = bestX;
		bonusTable[2][3] = bestY;
		bonusTable[3][0] = 10000;
		bonusTable[3][1] = 0;

		if(isBlocked && nearCount > 0) {
			bonusTable[3][1] = 10000;
			unit.computeAimRange();

			// The stay-put weight of 10000 is randomly dropped more often the wider the aim
			// spread, but only off the centre band, past the x limit for this side, or while a
			// target has been idle at most 5 ticks.
			if(unit.posY < -32768 - 128  || unit.posY > 0x8000 + 128 || (mirrored ? unit.posX < 0x1a000 + 0x100 : unit.posX > -0x1a000 - 0x100) || (Unit.target != null && Unit.idleTicks <= 5)) {
				if(Unit.minAimY < -0xbd00 || Unit.maxAimY > 0xbd00) {
					if(GameCanvas.randomRange(0, 19) <= 18) {
						bonusTable[3][1] = 0;
					}
				}
				else if(Unit.minAimY < -0x4400 || Unit.maxAimY > 0x4400) {
					if(GameCanvas.randomRange(0, 9) <= 8) {
						bonusTable[3][1] = 0;
					}
				}
				else if((Unit.minAimY < -0x2400 || Unit.maxAimY > 0x2400) && GameCanvas.randomRange(0, 9) <= 7) {
					if(unit.defBonus < -3 || unit.defBonus > 3 || unit.atkBonus >= 13) {
						bonusTable[3][1] = 0;
					}
					else {
						if(GameCanvas.randomRange(0, 9) <= 7 && (unit.flags & 4) != 0) {
							bonusTable[3][1] = 0;
						}
					}
				}
			}

			// A unit behind its squad focus always keeps the stay-put weight.
			if(bonusTable[3][1] == 0 && (mirrored && unit.posX > unit.squad.focus.posX || !mirrored && unit.posX < unit.squad.focus.posX)) {
				bonusTable[3][1] = 10000;
			}

		}

		bonusTable[4][0] = 0;
		if(rotateDir(unit.heading) > 4)
			bonusTable[4][1] = 1;
		if(unit.aimTotal > 100)
			bonusTable[4][1] = bonusTable[4][1] + 3;
		else
		if(unit.aimTotal > 80)
			bonusTable[4][1] = bonusTable[4][1] + 2;
		else
		if(unit.aimTotal > 60)
			bonusTable[4][1]++;
		int totalScore = 0;
		for(int action = 0; action < 5; action++) {
			if(action == 2) {
				// Side stat 6 tilts guard up and fire down, or the reverse. Example: score 12 with
				// stat 11 gives 12 + 12*3/7 = 17 for guard; fire would get 12 + 12*(-4)/7 = 6.
				bonusTable[action][1] += (bonusTable[action][1] * (GameCanvas.sideStats[side][6] - 8)) / 7;
			} else if(action == 1) {
				bonusTable[action][1] += (bonusTable[action][1] * (7 - GameCanvas.sideStats[side][6])) / 7;
			}
			// Stat 7 tilts by target row: targets with |y| under 5 use stat minus 8, others use 7
			// minus stat.
			if(bonusTable[action][2] > 0) {
				if(Math.abs(bonusTable[action][3]) < 5) {
					bonusTable[action][1] += (bonusTable[action][1] * (GameCanvas.sideStats[side][7] - 8)) / 7;
				} else {
					bonusTable[action][1] += (bonusTable[action][1] * (7 - GameCanvas.sideStats[side][7])) / 7;
				}
			}
			if(bonusTable[action][1] > 0) {
				totalScore += bonusTable[action][1];
			}
		}

		// No positive score falls back to guard when atkBonus is past 8, else idle.
		if(totalScore == 0) //nothing to do
			return unit.atkBonus > 8 ? 3 : 4;

		// This doubling comes after totalScore is summed, so it changes the shares in the pick
		// below but not the total or the dominance test.
		if(unit.weight == 1) {
			bonusTable[0][1] = bonusTable[0][1] << 1;
		} else if(unit.weight == 3) {
			bonusTable[1][1] = bonusTable[1][1] << 1;
		} else if(unit.weight == 2) {
			bonusTable[2][1] = bonusTable[2][1] << 1;
		}

		if(GameCanvas.phase2 == 6)
			return 4;
		int threshold = 0;
		int cumulative = 0;
		// Two-pass pick: if one action scores over two thirds of the pre-doubling total and over
		// 20, the threshold stops at that action's running sum minus one, so the second pass lands
		// on it. Example: scores 30,5,0,0,2 give total 37, 30 > 24, threshold 29, and action 0 is
		// chosen. Otherwise the threshold is a random draw in 1..totalScore, a score-weighted
		// pick.
		for(int action = 0; action < 5; action++) {
			threshold += bonusTable[action][1] - 1;
			if(bonusTable[action][1] > ((totalScore * 2) / 3) && bonusTable[action][1] > 20) break;
			if(action == 4) 	threshold = GameCanvas.randomRange(1, totalScore);
		}

		for(int action = 0; action < 5; action++) {

			if(bonusTable[action][1] > 0) {
				cumulative += bonusTable[action][1];
			}
			if(cumulative >= threshold) {
				if(action == 2) {

					// A guard point within 100 units (0x6400) becomes a fire order on that same
					// point.
					if(GameCanvas.approxLength(unit.posX - bonusTable[2][2], unit.posY - bonusTable[2][3]) < 0x6400) {
						bonusTable[1][2] = bonusTable[2][2];
						bonusTable[1][3] = bonusTable[2][3];
						action = 1;
					}

				}
				else	if(action == 4 && unit == Unit.target && Unit.idleTicks > 5 && (targetSlot == 4 || unit.mode == 0 || unit.mode == 9)) {
					action = 0;
					bonusTable[0][2] = toFixed(16);
					bonusTable[0][3] = toFixed(0);
				}
				targetSlot = action;
				return action;
			}
		}

		return -1;
	}

	private boolean hasSafeApproach(Unit unit, int i, int j, int k) {
		int l = rotateDir(Unit.angleOf(i - unit.posX, j - unit.posY));
		for(int n = 0; n < frame; n++) {
			int turn = Unit.angleDiff(l, candidates[n << 1]);
			// k picks the rule set: 128 widens the cone away from the front line and stores the
			// matched enemy direction in score for the caller's turn test; 64 and other values
			// leave score unchanged.
			if(k == 128) {
				if(toCell(unit.posX) >= frontLine - 1) {
					// True means a live enemy sits inside the cone toward the target: within one
					// step at half range, or dead ahead at full range.
					if((-1 <= turn && turn <= 1 && candidates[(n << 1) + 1] <= k >> 1) || (turn == 0 && candidates[(n << 1) + 1] <= k)) {
						score = candidates[n << 1];
						return true;
					}
				} else {
					if((-2 <= turn && turn <= 2 && candidates[(n << 1) + 1] <= k >> 1) || (-1 <= turn && turn <= 1 && candidates[(n << 1) + 1] <= k)) {
						score = candidates[n << 1];
						return true;
					}
				}
				continue;
			}
			if(k == 64) {
				if((-1 <= turn && turn <= 1 && candidates[(n << 1) + 1] <= k >> 1) || (turn == 0 && candidates[(n << 1) + 1] <= k)) {
					return true;
				}
				continue;
			}
			if(-1 <= turn && turn <= 1 && candidates[(n << 1) + 1] <= k) {
				return true;
			}
		}

		return false;
	}

	public boolean isThreatenedAt(Unit unit, int x, int y, int maxDist) {
		for(int i = 1; i < 11; i++) {
			Unit unit1 = enemy.units[i];
			if(unit1.state == 0) {
				int ownDist = GameCanvas.approxLength(unit.posX - x, unit.posY - y);
				// Targets farther than 320 units (0x14000) always count as threatened.
				if(ownDist > 0x14000) {
					return true;
				}
				int enemyDist = GameCanvas.approxLength(unit1.posX - x, unit1.posY - y);
				int dir = rotateDir(Unit.angleOf(x - unit.posX, y - unit.posY));
				// Reads the candidates pair at i-1, the slot chooseMove fills for enemy i when
				// every enemy before it is also live.
				int storedDist = candidates[(i - 1 << 1) + 1];
				int storedDir = candidates[i - 1 << 1];
				// Threat when the enemy's path to the point plus its stored distance, shifted to
				// fixed point, is at most 1.5 times this unit's own path, and the enemy is either
				// 64 or more away or in the same direction.
				if(enemyDist + (storedDist << 8) <= (ownDist * 3) / 2 && (storedDist >= 64 || storedDir == dir))
					return true;
			}
		}
		return false;
	}

	public boolean isOccupiedNear(Unit unit, int x, int y, int maxDist) {
		for(int j = 0; j < 11; j++) {
			Unit unit1 = enemy.units[j];
			// Unlike the other loops this one includes enemy index 0; maxDist is in whole units
			// and is shifted to fixed point.
			if(unit1.state == 0 && GameCanvas.approxLength(unit1.posX - x, unit1.posY - y) < maxDist << 8) {
				return true;
			}
		}

		return false;
	}

	// Weights each candidate cell, then picks one at random in proportion to its weight.
	private int chooseMove(Unit unit, int[][] cells, int count, int moveMode) {
		int cellX = this.toCell(unit.posX);
		int cellY = this.toCell(unit.posY);
		int weight = moveMode;
		if (moveMode == 5 && this.toCell(unit.posX) < this.frontLine - 1
				&& this.inBoard(cellX, cellY)) {
			if (this.isRetreating) {
				int retreatWeight = 10;
			} else {
				// The index maps cellX -16..16 and cellY -10..10 into the 33x21 map. For example,
				// cell (0,0) lands at 16*21+10 = 346. The inBoard check in the condition above
				// guards this read.
				if (this.mapData[(cellX + 16) * 21 + cellY + 10] != 0) {
					--this.depth;
				}

				if (cellX < -8) {
					--this.depth;
				}
			}

			// Clamped to at least 1 so the candidates keep a non-zero weight. ammo is a field, so
			// decrements made here carry over between calls.
			weight = Math.max(this.depth, 1);
		}

		int turnBias = GameCanvas.randomRange(0, 5) < 3 ? 1 : 0;
		// Flag 1 is tested first, so it wins over flag 16 when both are set.
		if ((unit.flags & 1) != 0) {
			turnBias = 0;
		} else if ((unit.flags & 16) != 0) {
			turnBias = 1;
		}

		int k;
		for (k = 0; k < count; ++k) {
			if (cells[k][2] == -1) {
				bonusTable2[k] = 0;
			} else {
				bonusTable2[k] = weight;
				int dir = this
						.rotateDir(Unit.angleOf(cells[k][0] - unit.posX, cells[k][1] - unit.posY));
				// Direction 2 is scaled x16, directions 1 and 3 x4, directions 0 and 4 x2, and the
				// rest are left alone. With weight 5 that gives 80, 20, 10 and 5.
				if (dir == 2) {
					bonusTable2[k] <<= 4;
				} else if (dir != 1 && dir != 3) {
					if (dir != 0 && dir != 4) {
					} else {
						bonusTable2[k] <<= 1;
					}
				} else {
					bonusTable2[k] <<= 2;
				}

				// Far above row 5 the bias shifts toward directions 3 and 4, and far below row -5
				// toward 0 and 1. In between, turnBias picks whether direction 1 or 3 is doubled
				// and the other halved. Row 0 takes the last branch.
				if (moveMode == 5) {
					if (cellY > 5) {
						if (dir != 3 && dir != 4) {
							if (dir == 0 || dir == 1) {
								bonusTable2[k] >>= 1;
							}
						} else {
							bonusTable2[k] <<= 1;
						}
					} else if (cellY < -5) {
						if (dir != 0 && dir != 1) {
							if (dir == 3 || dir == 4) {
								bonusTable2[k] >>= 1;
							}
						} else {
							bonusTable2[k] <<= 1;
						}
					} else if (cellY > 0) {
						if (dir == 1) {
							bonusTable2[k] = turnBias != 0 ? bonusTable2[k] << 1 : bonusTable2[k] >> 1;
						} else if (dir == 3) {
							bonusTable2[k] = turnBias != 0 ? bonusTable2[k] >> 1 : bonusTable2[k] << 1;
						}
					} else if (dir == 3) {
						bonusTable2[k] = turnBias != 0 ? bonusTable2[k] << 1 : bonusTable2[k] >> 1;
					} else if (dir == 1) {
						bonusTable2[k] = turnBias != 0 ? bonusTable2[k] >> 1 : bonusTable2[k] << 1;
					}
				}

				// While retreating, the first two candidates get a fixed weight that discards the
				// direction shaping above: 4x weight with flag 16, otherwise 2x.
				if (moveMode == 5 && this.isRetreating && (k == 0 || k == 1)) {
					if ((unit.flags & 16) != 0) {
						bonusTable2[k] = weight << 2;
					} else {
						bonusTable2[k] = weight << 1;
					}
				} else {
					int tx;
					int ty;
					if (moveMode != 5 && !this.flankUp && !this.flankDown) {
						tx = this.toCell(cells[k][0]);
						ty = this.toCell(cells[k][1]);
						if (this.inBoard(tx, ty)) {
							// The mask parses as 2 - side, so side 0 tests bit 2 and side 1 tests
							// bit 1. A cell holding that bit, or a cell off the board, gets weight
							// 0, except that mode 4 keeps marked cells.
							if ((this.mapData[(tx + 16) * 21 + ty + 10] & 1 - this.side + 1)
									!= 0
									&& moveMode != 4) {
								bonusTable2[k] = 0;
							}
						} else {
							bonusTable2[k] = 0;
						}
					}

					if (moveMode == 3) {
						if (this.aggressive && dir == 2) {
							bonusTable2[k] <<= 8;
						} else if (unit.defBonus > 5 && unit.atkBonus > 13 && dir == 0
								|| unit.defBonus < -5 && unit.atkBonus > 13 && dir == 4) {
							bonusTable2[k] <<= 8;
						} else {
							bonusTable2[k] >>= 1;
						}
					}

					if (moveMode == 4) {
						if (this.flankDown && (dir == 0 || dir == 7)
								|| this.flankUp && (dir == 4 || dir == 5)) {
							bonusTable2[k] <<= 4;
						}
					}
				}
			}
		}

		k = 0;

		int rollBase;
		for (rollBase = 0; rollBase < count; ++rollBase) {
			k += bonusTable2[rollBase];
		}

		// A zero total means every candidate was excluded. The static best position is reset to
		// 0,0 and 0 is returned as "no move".
		if (k == 0) {
			bestX = 0;
			bestY = 0;
			return 0;
		} else {
			// Walks the cumulative weights until they reach the roll. A zero-weight entry never
			// raises the total, so it can never be picked.
			rollBase = GameCanvas.randomRange(1, k);
			int runningTotal = 0;
			for (int idx = 0; idx < count; ++idx) {
				runningTotal += bonusTable2[idx];
				if (runningTotal >= rollBase) {
					if (moveMode == 5) {
						int pickedDir = this.rotateDir(
								Unit.angleOf(cells[idx][0] - unit.posX, cells[idx][1] - unit.posY));
						// canAttack is set only in mode 5. Other modes leave the previous value,
						// which executeCommand reads for units whose lastOrder is 5.
						if (pickedDir > 0 && pickedDir < 3 && unit.atkBonus > 0 && this.selectedIndex == -1
								&& GameCanvas.randomRange(0, 2) == 0
								&& !this.hasSafeApproach(unit, cells[idx][0], cells[idx][1], 128)
								&& GameCanvas.aiDelay > 0) {
							this.canAttack = true;
						} else {
							this.canAttack = false;
						}
					}

					// The result goes to the static bestX/bestY, which are shared by every
					// GameState.
					bestX = cells[idx][0];
					bestY = cells[idx][1];
					return bonusTable2[idx];
				}
			}

			return -1;
		}
	}

	public void update() {
		if (GameCanvas.phase2 == 6
				&& ((lastAction >= 35 && (lastAction != 40 || this != active2))
						|| lastAction >= 23 && lastAction < 28))
			return;
		int index;
		if (this.engaged && Actor.grounded) {
			this.engaged = false;
		}

		this.updateBoost();
		// alerted latches the state active, and nothing here clears it.
		if (alerted && !this.attacking) {
			this.attacking = true;
		}

		if (this.attacking) {
			switch (phase) {
				case 0 :
					this.planTurn();
					this.hasCover = true;
					break;
				case 1 :
				case 9 :
				case 15 :
				case 16 :
				case 17 :
					if (defaultLine == 0) {
						this.refreshPlan();
					}
					break;
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
					if (defaultLine == 0) {
						this.refreshPlan();
						break;
					}

					if (defaultLine != 12) {
						this.planMoves();
						this.hasCover = true;
					}
					break;
				default :
					break;
			}
		} else if (this.hasCover) {
			this.planRetreat();
			this.hasCover = false;
		} else if (phase == 0) {
			System.arraycopy(GameCanvas.saveLayout, 0, this.mapData, 0, 693);
			this.hasCover = true;
		}

		if (this.mode == 0 && phase == 0
				&& this.units[0].mode != 8 && this.enemy.units[0].mode != 8) {
			this.pickTarget(false);
			this.updateTarget();
		}

		if (this.facing == -1 && Unit.target != null
				&& Unit.target.arena.side != this.side
				&& this.isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY)) {
			if (GameCanvas.aiDelay > 2) {
				this.markNearbyEnemies(30720);
			} else {
				this.markNearbyEnemies(GameCanvas.selectByVariant(3840, 7680, 15360));
			}
		}

		this.updateUnits();

		for (index = 10; index >= 0; --index) {
			Unit unit = this.units[index];
			if (unit.lastOrder != -1 && unit.state == 0) {
				if (this.commandCount[index] == 0) {
					if (phase != 15 && phase != 17) {
						unit.stopMove(false);
						if ((phase == 0 || phase == 16)
								&& unit.dir != unit.heading) {
							unit.setHeading(-1);
						}
					} else {
						unit.stopMove(true);
					}
				} else if (unit.canAttack() || this.commandQueue[index << 4] == -1) {
					this.popCommand(index);
					if (this.commandCount[index] != 0) {
						if (unit.task == 0) {
							Unit target = this.enemy.units[unit.taskArg];
							if (target != Unit.target && target != Unit.nextLeader) {
								unit.clearTask();
							}
						}

						this.executeCommand(index);
					}
				}
			}
		}
	}

	public void pickTarget(boolean forced) {
		if (!rightReady && GameCanvas.gameMode != 99) {
			// This local shadows the static cooldown, which pickTarget never writes.
			int globalCooldown = 0;
			if (forced) {
				foundTarget = false;
			}

			int targetX = 0;
			int targetY = 0;
			if (Unit.target != null && Unit.leader != null) {
				if (this.facing == -1) {
					targetX = Unit.target.posX
							+ DIR_OFFSETS[this.rotateDir(6)] * 8192;
					targetY = Unit.target.posY;
					if (phase == 0 && foundTarget) {
						int distance = 1;
						globalCooldown = GameCanvas.isoProject(Unit.leader.posX - targetX,
								Unit.leader.posY - targetY) >> 8 > 120 ? 1 : 0;
					}
				}
			} else {
				targetX = Actor.playerActor.lastGroundX;
				targetY = Actor.playerActor.lastGroundY;
				if (Unit.nextLeader == null || Unit.nextLeader.arena.side != this.side) {
					if (Unit.bases[this.side] != null
							&& (Unit.leader == null || Unit.leader != Unit.lastTarget)) {
						Unit.bases[this.side].makeLeader();
						foundTarget = true;
					} else if (foundTarget) {
						globalCooldown = 1;
					}
				} else {
					Unit.nextLeader.makeLeader();
					foundTarget = true;
				}
			}

			if (forced || foundTarget && globalCooldown != 0) {
				if (!forced && Unit.leader != null && Unit.leader == Unit.lastTarget)
					return;
				// The 334848 sentinel means no unit found yet. The loop starts at 1, so unit 0 is
				// never chosen and index 1 is the fallback.
				int spawnDist = 334848;
				int spawnIdx = 1;

				for (int i = 1; i < 11; ++i) {
					Unit unit = this.units[i];
					if (unit.lastOrder != 11 && unit.idleTimer != 11 && unit.state == 0
							&& (!forced || !unit.isPlayer)) {
						int dist = GameCanvas.approxLength(unit.posX - targetX,
								unit.posY - targetY);
						if (spawnDist > dist) {
							spawnDist = dist;
							spawnIdx = i;
							// The scan stops early on the first unit within 24576 when a reselect
							// is pending.
							if (foundTarget && globalCooldown != 0 && spawnDist < 24576)
								break;
						}
					}
				}

				if (forced) {
					this.units[spawnIdx].makeLeader();
					elapsedTicks = GameCanvas.elapsedTime;
					if (phase == 0) {
						if (Unit.target != null) {
							this.units[spawnIdx].assignTask(Unit.target.index);
						} else if (Unit.nextLeader != null) {
							this.units[spawnIdx].assignTask(Unit.nextLeader.index);
						} else {
							this.units[spawnIdx].task = 1;
						}
					}
				} else {
					if (foundTarget && (Unit.leader == null || globalCooldown != 0 && spawnDist < 24576)) {
						this.units[spawnIdx].makeLeader();
					}
				}

			}
		}
	}

	public void updateTarget() {
		int turn;
		if (Unit.selectedUnits[0] != null) {
			cursorUnit = Unit.selectedUnits[0];
			pickIndex = cursorUnit.posX;
			pickCount = cursorUnit.posY;
		} else if (Unit.actionPhase == 5 && cursorUnit != null) {
			pickIndex = cursorUnit.posX;
			pickCount = cursorUnit.posY;
		} else if (this.facing == 1) {
			cursorUnit = null;
			int fallbackDir = -1;
			if (Unit.leader.mode == 13) {
				if (Unit.leader.lastType == 2) {
					turn = (Unit.leader.turnDir >> 1) + Unit.leader.dir;
				} else {
					turn = Unit.leader.targetDir;
				}
				// The sum can exceed 7, so it is wrapped back into the eight directions.
				turn &= 7;
			} else if (Unit.leader.turnDir == -1) {
				turn = Unit.leader.targetDir;
			} else {
				turn = Unit.leader.turnDir;
			}

			if ((GameCanvas.phase2 != 6 || lastAction != 9 || this.units[8] == Unit.leader)
					&& lastAction != 7 && lastAction != 14) {
				Unit.setVelocity(25600, turn);
				cursorUnit = null;
				pickIndex = Unit.leader.posX + Unit.moveDx;
				pickCount = Unit.leader.posY + Unit.moveDy;
				// A narrow search comes first, accepting slots nearer than 32768. The wider 5-step
				// search runs only if no slot was found.
				if (!this.findPathTo(Unit.leader, turn, 3, 7, 32768)) {
					this.findPathTo(Unit.leader, turn, 5, 8, 65536);
				}

			} else {
				if (lastAction == 9) {
					cursorUnit = this.units[8];
					pickIndex = this.units[8].posX;
					pickCount = this.units[8].posY;
					return;
				} else if (lastAction == 7 || lastAction == 14) {
					turn = Unit.leader == this.units[10] ? 9 : 10;
					cursorUnit = this.units[turn];
					pickIndex = this.units[turn].posX;
					pickCount = this.units[turn].posY;
					return;
				}

			}
		}

		// Runs only every 15th tick. The codes are 3 (targetable), 2 (another unit is closer on
		// the same heading), and 1 or 0 depending on which side of the leader the point lies.
		if (GameCanvas.showHud && GameCanvas.elapsedTime % 15L == 0L
				&& cursorUnit != null) {
			if (isOffside(cursorUnit)) {
				globalCooldown = 3;
			} else {
				boolean covered = false;

				for (int i = 0; i < 11; ++i) {
					Unit opponent = this.enemy.units[i];
					if (opponent.heading == cursorUnit.heading && opponent.state == 0
							&& GameCanvas.approxLength(opponent.posX - pickIndex,
									opponent.posY - pickCount) < 8192
							&& opponent.distance < cursorUnit.distance) {
						covered = true;
						break;
					}
				}

				if (covered) {
					globalCooldown = 2;
				} else if ((!this.mirrored || Unit.leader.posX >= pickIndex || pickIndex <= 0)
						&& (this.mirrored || Unit.leader.posX <= pickIndex || pickIndex >= 0)) {
					globalCooldown = 0;
				} else {
					globalCooldown = 1;
				}
			}
		}
	}

	private boolean findPathTo(Unit unit, int startDir, int steps, int mode,
			int goodEnough) {
		int startX = unit.posX;
		int startY = unit.posY;
		int dist = 0;
		int bestDist = 334848;
		int bestSide = 0;
		// These locals shadow the static bestX/bestY, which this method leaves unchanged.
		int bestX = 0;
		int bestY = 0;

		// Searches directions alternately on both sides of startDir.
		for (int step = 0; step <= steps >> 1; ++step) {
			if (unit.findSlot(startDir + step & 7, mode)) {
				dist = GameCanvas.approxLength(Unit.spawnX - startX,
						Unit.spawnY - startY);
				if (dist < bestDist) {
					bestDist = dist;
					bestSide = Unit.spawnSide;
					bestX = Unit.spawnX;
					bestY = Unit.spawnY;
					if (bestDist < goodEnough)
						break;
				}
			}

			if (step != 0
					&& unit.findSlot((startDir - step + 8) & 7, mode)) {
				dist = GameCanvas.approxLength(Unit.spawnX - startX,
						Unit.spawnY - startY);
				if (dist < bestDist) {
					bestDist = dist;
					bestSide = Unit.spawnSide;
					bestX = Unit.spawnX;
					bestY = Unit.spawnY;
					if (bestDist < goodEnough)
						break;
				}
			}
		}

		if (bestDist < 334848) {
			cursorUnit = this.units[bestSide];
			pickIndex = bestX;
			pickCount = bestY;
		}

		return bestDist < 334848;
	}

	private void clearCommands() {
		int idx;
		for (idx = 0; idx < 11; ++idx) {
			this.commandCount[idx] = 0;
		}

		for (idx = 0; idx < 176; ++idx) {
			this.commandQueue[idx] = 0;
		}

	}

	// A unit's first slot is the current command; an empty queue gets a -1 marker there first.
	private void queueCommand(int unitIndex, int cmd, int arg1, int arg2,
			int arg3) {
		int slotCount = this.commandCount[unitIndex];
		if (slotCount == 0) {
			this.commandQueue[unitIndex << 4] = -1;
			slotCount = 1;
		}

		this.commandCount[unitIndex] = slotCount + 1;
		// Slot 0 holds the current command, so a fresh queue writes its first command at slot 1
		// (offset unitIndex*16+4) and leaves the count at 2. A unit has four 4-int slots in all.
		int at = (unitIndex << 4) + (slotCount << 2);
		this.commandQueue[at] = cmd;
		this.commandQueue[at + 1] = arg1;
		this.commandQueue[at + 2] = arg2;
		this.commandQueue[at + 3] = arg3;
	}

	private void popCommand(int unitIndex) {
		// Shifts slots 1..3 down to 0..2 (12 ints) and leaves a stale copy in slot 3. The caller
		// pops only when the count is non-zero.
		System.arraycopy(this.commandQueue, (unitIndex << 4) + 4, this.commandQueue,
				unitIndex << 4, 12);
		--this.commandCount[unitIndex];
	}

	private void clearCommandsFor(int unitIndex) {
		// Only the count is reset. The stale ints are harmless because queueCommand rewrites slot
		// 0 with -1 whenever the count is 0.
		this.commandCount[unitIndex] = 0;
	}

	private void executeCommand(int unitIndex) {
		Unit unit = this.units[unitIndex];
		int cmd = this.commandQueue[unitIndex << 4];
		int arg1 = this.commandQueue[(unitIndex << 4) + 1];
		int arg2 = this.commandQueue[(unitIndex << 4) + 2];
		int arg3 = this.commandQueue[(unitIndex << 4) + 3];
		switch (cmd) {
			case 1 :
				if (unitIndex == 0 && phase != 9 && phase != 15
						&& phase != 17) {
					unit.moveTo(arg1, arg2);
				} else if (this.engaged && this.units[unitIndex].lastOrder == 1) {
					unit.moveToWith(arg1, arg2, arg3 != -1);
				} else if (this.units[unitIndex].lastOrder == 5 && this.canAttack) {
					unit.moveToWith(arg1, arg2, true);
				} else if (this.units[unitIndex].lastOrder == 1
						&& this.units[unitIndex] == Unit.nextLeader) {
					unit.moveToWith(arg1, arg2, this.units[unitIndex].moving);
				} else {
					unit.moveToWith(arg1, arg2, arg3 != -1);
				}
				break;
			case 2 :
				unit.scaleDifficulty(arg1, arg2, -1);
				break;
			case 3 :
				unit.applyImpulse(arg1, arg2, 5120);
				break;
			case 4 :
				unit.chase(arg3);
				break;
			case 5 :
				unit.setCharge(arg3);
				break;
			case 6 :
				if (arg3 != -1 || unit.dir != unit.heading) {
					if (unit.dir != arg3) {
						unit.setHeading(arg3);
					}
				}
				break;
			case 7 :
				if (Actor.reverseHeld) {
					unit.stopMove(false);
				} else {
					unit.integrateSkid();
				}
				break;
			case 8 :
				if (Actor.reverseHeld) {
					unit.stopMove(false);
				} else {
					unit.applyGravity();
				}
				break;
			case 9 :
				unit.setOrder(
						Unit.angleOf(arg1 - unit.posX, arg2 - unit.posY));
				break;
			case 10 :
				unit.setOrderPoint(arg1, arg2);
				break;
			case 11 :
				unit.applyDrag();
				break;
			case 12 :
				unit.setWait(arg3);
				break;
			case 100 :
				unit.markRush();
				break;
			case 200 :
				unit.orderAttackAt(arg1, arg2, arg3);
				break;
			default :
				break;
		}

	}

	private static void recordPlayerPosition() {
		GameState.cachedX = Unit.target.posX;
		GameState.cachedY = Unit.target.posY;
	}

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

        if (autoPlay || lastAction == 40 && GameCanvas.phase2 == 6) {
            if (currentSide == 2) // neutral
            {
                GameState.lastStepX = Actor.playerActor.lastGroundX;
                GameState.lastStepY = Actor.playerActor.lastGroundY;
            } else {
                GameCanvas.showHud = currentSide == 0;

                boards[currentSide].facing = 1;
                boards[1 - currentSide].facing = -1;
                recordPlayerPosition();
            }
        }

        if (phase != 0) {
            boards[activeLane].facing = 1;
            boards[1 - activeLane].facing = -1;
        }
        if (Actor.frozen || phase == 4) {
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
        if (!autoPlay && !flagA && (currentSide != 2 || phase != 0 || (GameCanvas.elapsedTime & 0xFL) != 0L)) {
            if (phase == 0) {
                if (Unit.target != null) {
                    // The positions carry 8 fraction bits. The shift gives whole units, so the
                    // 96-unit threshold equals 24576 raw.
                    int deltaX = ((Unit.target.posX - GameState.cachedX) >> 8);
                    int deltaY = ((Unit.target.posY - GameState.cachedY) >> 8);
                    if (deltaX < 0)
                        deltaX = -deltaX;
                    if (deltaY < 0)
                        deltaY = -deltaY;
                    alerted = deltaX >= 96 || deltaY >= 96;
                    if (alerted)
                        recordPlayerPosition();
                } else if (GameState.lastStepX != Actor.playerActor.lastGroundX || GameState.lastStepY != Actor.playerActor.lastGroundY) {
                    alerted = true;
                    GameState.lastStepX = Actor.playerActor.lastGroundX;
                    GameState.lastStepY = Actor.playerActor.lastGroundY;
                }
            }
        } else
            alerted = true;

        // An alert is forced after 30 quiet ticks when playerArenaSide is 0, and after 120
        // otherwise. It is never forced when playerArenaSide is 4.
        if (phase != 4 && idleTicks > (phase == 0 ? 30 : 120) && (phase == 0 || defaultLine != 0))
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

        // 3 plus half the attack setting's offset from 5, so setting 5 gives the computer's 3.
        int sideOffset = mode == 0 ? 3 + ((GameCanvas.boardColumns - 5) >> 1) : 3;
        // This parses as (5 - defenceSetting) >> 1. For example, defenceSetting 1 gives 2, and
        // defenceSetting 5 gives 0.
        int altAngle = mode == 0 ? 5 - GameCanvas.boardRows >> 1 : 0;

        int angle = 0;
        for (int i = 1; i < 11; i++) {
            Unit unit = units[i];
            if (unit.state != 0) {
                continue;
            }
            if (facing == 1) {
                // x is a parameter and is clamped in place, so the clamped value also holds for
                // every later unit in the loop.
                if (x > bonusA)
                    x = bonusA;

                // This interpolates linearly from lastPhase at x = -16 to lastStep at x =
                // forwardLimit. For example, with lastPhase 2, lastStep 10, forwardLimit 16 and x
                // 0, the result is 2 + 8*16/32 = 6. forwardLimit must not equal -16.
                unit.rangeBonus = unit.lastPhase + ((unit.lastStep - unit.lastPhase) * (x - -16)) / (bonusA - -16);
                if (Actor.frozen || phase == 4) {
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
                        if (x < bonusB)
                            x = bonusB;
                    } else {
                        if (x < bonusB + 1)
                            x = bonusB + 1;
                    }
                    // This interpolates from lastStep at x = 16 down to lastPhase at x =
                    // backLimit, and the clamps above keep x at or above backLimit. For example,
                    // with lastStep 10, lastPhase 2, backLimit -16 and x 0, the result is 10 -
                    // 8*16/32 + angle = 6 + angle.
                    unit.rangeBonus = unit.lastStep - ((unit.lastStep - unit.lastPhase) * (16 - x)) / (16 - bonusB) + angle;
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
        needsReplan[0] = true;
        // n is used only on the non-active lane, where unit 0 is sent to a fixed point on its own
        // end line.
        int n;
        if (side == activeLane) {
            steerTowardTarget();
            focus.idleTimer = 18;
        } else {
            // This parses as (528 - 0 or 8) << 8. With playerArenaSide 8 it gives 135168;
            // otherwise it gives 133120. It is negated below for the mirrored side.
            n = 528 - (phase == 8 ? 0 : 8) << 8;
            if (mirrored) {
                n = -n;
            }

            focus.lastGroundX = n;
            focus.lastGroundY = 0;
            focus.idleTimer = 18;
        }
    }

    private void holdPosition() {
        needsReplan[0] = true;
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
        if (isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY) && isReadyToEngage()) {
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
        if (GameCanvas.phase == 99 && !rightReady)
            return;

        boolean flag = false;
        int absX = Math.abs(Actor.playerActor.posX);
        int pX = 0;
        int pY = 0;
        boolean canFly = (mirrored ? Actor.playerActor.posX < unit.posX : Actor.playerActor.posX > unit.posX) && Math.abs(Actor.playerActor.posY) < 9216 && Actor.mode2 != 0 && Actor.mode2 != 1 && Actor.mode2 != 2 && Actor.mode2 != 10 && Actor.mode2 != 9;

        if (Unit.target == null && Unit.nextLeader == null) {
            pX = mirrored ? -133120 : 133120;
            if ((Actor.playerActor.lastGroundX < bufferSize && Actor.playerActor.lastGroundX > -bufferSize) || (mirrored ? Actor.playerActor.velX >= 0 : Actor.playerActor.velX <= 0)) {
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
        if (flag && unit.lastOrder != 17 && Unit.prevTarget.arena.side != side && absX < 135168 && absX > bufferSize && (phase == 0 || (defaultLine != 0 && defaultLine != 3)) && (rightReady || !(unit.lastGroundX == pX && unit.lastGroundY == pY) && unit.dir == unit.heading)) {
            unit.lastOrder = 17;
            unit.lastGroundX = pX;
            unit.lastGroundY = pY;

            clearCommandsFor(0);
        }

        if (!rightReady && facing == -1 && unit.lastOrder != 17 && Unit.target == null && Unit.nextLeader == null && (Unit.prevTarget == null || Unit.prevTarget.arena.side != side) && Actor.mode2 != 2 && Actor.mode2 != 9 && Unit.findNearest(side, true).index == 0 && Actor.playerActor.posY < 24192 && Actor.playerActor.posY > -24192 && GameCanvas.phase2 != 6) {
            final Actor nearestOpponent = Unit.findNearest(1 - side, false);
            int x2 = Actor.grounded ? Actor.playerActor.posX : Actor.playerActor.lastGroundX;
            int y2 = Actor.grounded ? Actor.playerActor.posY : Actor.playerActor.lastGroundY;
            // Unit 0 steps out only if it is at least 4608 raw units nearer to the point than the
            // nearest opponent is.
            if (isInFiringRange(x2, y2) && GameCanvas.approxLength(unit.posX - x2, unit.posY - y2) + 4608 < GameCanvas.approxLength(nearestOpponent.posX - x2, nearestOpponent.posY - y2)) {
                clearCommandsFor(0);
                unit.lastOrder = 15;
            }
        }
        switch (unit.lastOrder) {

            case 14: {
                if (Unit.target == null && Unit.nextLeader == null) {
                    if ((facing == -1 && isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY) && x < 17920 && isReadyToEngage() || canFly) && GameCanvas.phase2 != 6) {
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

                        if (isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY) && (x < 15360 || canFly || playerDist < 24 * unit.speed) && GameCanvas.phase2 != 6) {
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
                    if (carrier.dir == goalAngle) {
                        unit.lastOrder = 14;
                        engageTicks = 0L;
                        break;
                    }
                    if (x >= 4608 && (GameCanvas.phase2 != 6 || GameCanvas.approxLength(toFixed(activeAi.units[0].healBonus) - activeAi.units[0].posX, toFixed(activeAi.units[0].moraleBonus) - activeAi.units[0].posY) <= 20480)) {
                        if (x >= 15360 && !canFly) {
                            // Adding 4 and masking to 0..7 turns goalAngle to the opposite of the
                            // eight directions. For example, goalAngle 6 gives 2, so the offset
                            // point lies on the far side of the player from the goal.
                            Unit.setVelocity(7680, goalAngle + 4 & 7);
                            queueCommand(0, 1, Actor.playerActor.posX + Unit.moveDx, Actor.playerActor.posY + Unit.moveDy, -1);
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
                if (mode == 0 && unit.isPlayer) {
                    break;
                }
                // This reads as (!dropRequested and an even tick held) or idleTicks >= 48. From
                // tick 48 on, the order is reissued every tick, even while a drop is requested.
                if (!Actor.frozen && (Unit.idleTicks & 1) == 0 || Unit.idleTicks >= 48) {
                    clearCommandsFor(0);
                    int dir = mirrored ? 2 : 6;
                    if (GameCanvas.phase2 != 6 && GameCanvas.phase2 != 2) {
                        boolean passed = false;
                        // Each direction next to dir is tried with argument 9 first, then dir
                        // alone with 6. A teammate in 1..10 is picked only when all of these fail.
                        for (int dirStep = dir - 1; dirStep <= dir + 1; dirStep++) {
                            if (unit.findSlot(dirStep, 9)) {
                                passed = true;
                                break;
                            }
                        }
                        if (!passed) {
                            passed = unit.findSlot(dir, 6);
                        }
                        if (!passed) {
                            Unit.spawnSide = findFreeUnitInRange(side, 1, 10, 1);
                            Unit.spawnX = this.units[Unit.spawnSide].lastGroundX;
                            Unit.spawnY = this.units[Unit.spawnSide].lastGroundY;
                        }
                        clearCommandsFor(Unit.spawnSide);
                        queueCommand(Unit.spawnSide, 12, -1, -1, 1);
                    } else {
                        unit.findSlot(dir, 3);
                    }
                    // If the unit faces more than one step away from dir, a turn is queued before
                    // the pass command.
                    if (Math.abs(Unit.angleDiff(dir, unit.dir)) > 1) {
                        queueCommand(0, 6, -1, -1, dir);
                    }
                    queueCommand(0, 3, Unit.spawnX, Unit.spawnY, 5120);
                }
                if (Unit.target == null) {
                    unit.lastOrder = 14;
                    engageTicks = 0L;
                }
                break;
            }
            case 17: {
                if (unit.currentAnim != 7) {
                    boolean shoot = false;
                    if (rightReady) {
                        shoot = true;
                        Unit.initialX = mirrored ? -135168 : 135168;
                        if (mode == 1) {
                            counterLeft = GameCanvas.randomRange(-1, 1);
                        }
                        if (counterLeft == -1) {
                            Unit.initialY = -15359;
                        } else if (counterLeft == 1) {
                            Unit.initialY = 15359;
                        } else {
                            Unit.initialY = 0;
                        }
                        if (mode == 1) {
                            // The shot height is a random whole 0..46 converted to raw units.
                            Unit.initialZ = GameCanvas.randomRange(0, 46) << 8;
                        } else {
                            Unit.initialZ = Actor.playerActor.posZ < 6656 ? 0 : 11776;
                        }
                    } else {
                        int step = -1;
                        if (mirrored ? Actor.playerActor.velX < 0 && Actor.playerActor.posX > unit.posX : Actor.playerActor.velX > 0 && Actor.playerActor.posX < unit.posX) {
                            // Only three trajectory samples are scanned, starting at
                            // trajectoryStart. Those indices must exist in the trajectory arrays.
                            for (int t = Actor.pathIndex; t < Actor.pathIndex + 3; t++) {
                                if (flag && (mirrored ? Actor.pathX[t] <= -135168 || Actor.pathX[t] <= unit.posX
                                        : Actor.pathX[t] >= 135168 || Actor.pathX[t] >= unit.posX)) {
                                    step = t;
                                    break;
                                }
                            }
                        }
                        if (step >= 0) {
                            Unit.initialX = Actor.pathX[step];
                            Unit.initialY = Actor.pathY[step];
                            Unit.initialZ = Actor.pathZ[step];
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
                    if (commandCount[0] == 0) {
                        if (flag) {
                            if (isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY) && GameCanvas.approxLength(Actor.playerActor.velX, Actor.playerActor.velY) < 1800) {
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
                if (phase == 4 && defaultLine <= 5) {
                    clearCommandsFor(0);
                    return;
                }
                if (commandCount[0] == 0) {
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
        homeLine = defaultLine;
        awayLine = mode2;
        replayIndex = 0;
        replaying = true;
    }

    public static void advancePhase() {
        // For example, after startPhase(3), subState becomes 3 on the ninth call. isReplay clears
        // on the seventeenth, and phaseTicks keeps counting after that with no further effect.
        if (replayIndex == 8)
            defaultLine = awayLine;

        if (replayIndex == 16) {
            lineCount = 0;
            replaying = false;
        }
        replayIndex++;
    }

    public static void resetUnitsState() {
        for (int i = 0; i < 11; i++) {
            // Unit 0 keeps its current move only when phase is 1. Velocities are zeroed for every
            // unit regardless.
            if (i != 0 || phase != 1) {
                active2.units[i].stopMove(true);
                activeAi.units[i].stopMove(true);
            }
            active2.units[i].velX = 0;
            active2.units[i].velY = 0;
            active2.units[i].velZ = 0;
            activeAi.units[i].velX = 0;
            activeAi.units[i].velY = 0;
            activeAi.units[i].velZ = 0;
        }
    }

    /**
     * Returns the starting posX offset that resetRound hands out. The base scales (healBonus + 16)
     * by 4/5 on the side in activeLane and by 2/3 on the other, then subtracts 16, with integer
     * division truncating toward zero. Example: healBonus 4 gives 20 * 4 / 5 - 16 = 0 in
     * activeLane and 20 * 2 / 3 - 16 = -3 otherwise.
     */
    static int computeLineupX(Unit unit) {
        int i;
        if (activeLane == unit.arena.side) {
            i = (unit.healBonus + 16) * 4 / 5 - 16;
        } else {
            i = (unit.healBonus + 16) * 2 / 3 - 16;
        }
        if (unit.rank != 0 && i < -11) {
            i = -11;
        }
        // After this step the value is never above -1. A unit whose moraleBonus lies in -2..2 is
        // pushed to at least -3; other units are pushed to at least -1. Ranked units also stay at
        // -11 or above.
        if (i > -3 && unit.moraleBonus > -3 && unit.moraleBonus < 3) {
            i = -3;
        } else if (i > -1) {
            i = -1;
        }

        return unit.arena.toFixed(i);
    }

    // Picks one of the free units of a side, rotating with pickCounter.
    private static int findFreeUnitIndex(int sideIndex) {
        // Needs at least one unit with state 0; with none, count is 0 and the modulo below throws
        // ArithmeticException.
        int count = 0;
        for (int j = 0; j < 11; j++) {
            if (boards[sideIndex].units[j].state == 0) {
                count++;
            }
        }
        // Counts backwards through the free units, one step for every two pickCounter ticks.
        // Example: with 3 free units, pickCounter 0 gives target (2 - 0 + 3) % 3 = 2, the last
        // free unit, and pickCounter 4 gives 0, the first. The target stays in 0..count-1 only
        // while pickCounter >> 1 is below 2 * count; otherwise no unit matches and 11 is returned.
        int target = (count - 1 - (counterRight >> 1) + count) % count;
        int index = 0;
        int j;
        for (j = 0; j < 11; j++) {
            if (boards[sideIndex].units[j].state == 0) {
                if (target == index) {
                    return j;
                }
                index++;
            }
        }

        return j;
    }

    public static void applyAction(int action, int targetSide, int x, int y) {
        GameCanvas.randomPick = GameCanvas.randomRange(0, 3);
        // In phase2 2, side-1 actions other than 4 are redirected to side 0. For actions 5 and 8,
        // x is negated to mirror the point onto the other half.
        if (GameCanvas.phase2 == 2 && targetSide == 1 && action != 4) {
            targetSide = 0;
            if (action == 5 || action == 8) {
                x = -x;
            }
        }

        // In phase2 6, every action except 2 becomes action 1 with coordinates zeroed. Action 10
        // survives only while scenarioTriggered is false. The target side is forced to 0, except
        // for a triggered scenario 11 in stage 3, which keeps side 1.
        if (GameCanvas.phase2 == 6 && action != 2) {
            // Scenario 11 triggers only on a side-1 action 1, or a side-1 action 10 while
            // retryAllowed is set. This applies in stage 2, or in stage 3 once stageConditionMet
            // is set, and stageInputReady must also be set.
            if (lastAction == 11 && (lastKey == 3 && hintShown || lastKey == 2) && helpShown && targetSide == 1
                    && (action == 1 || action == 10 && lastAction == 11 && pressed)) {
                demoMode = true;
                targetSide = 0;
                if (lastKey == 3) {
                    targetSide = 1;
                }
                pressed = false;
            } else {
                targetSide = 0;
            }
            // Both stage flags are consumed by every rewritten action, so they must be set again
            // before the next one can trigger.
            hintShown = false;
            helpShown = false;
            if (lastAction == 29) {
                demoMode = true;
            }
            x = y = 0;
            if (action == 10) {
                if (demoMode) {
                    action = 1;
                } else {
                    action = 10;
                }
            } else {
                action = 1;
            }
        }
        halted = false;
        chasing = false;
        // The highlight is set only for action 9 at round end, outside phase2 3, while the player
        // is ahead. In phase 99, even pickCounter values pick a free side-0 unit, so side 0 must
        // still have one.
        if (action == 9 && GameCanvas.isRoundOver() && GameCanvas.phase2 != 3 && GameCanvas.isPlayerAhead()) {
            if (GameCanvas.phase == 99) {
                if (counterRight % 2 == 0) {
                    heldUnit = active2.units[findFreeUnitIndex(0)];
                } else {
                    heldUnit = active2.focus;
                }
            } else {
                heldUnit = Unit.leader;
            }
            halted = true;
        }
        if (action == 9) {
            Unit.nextAction = 0L;
        } else if (action == 15) {
            Actor.crashFx.setFrameRange(5, true);
            Actor.crashFx.mirrorX = false;
            Actor.crashFx.posX = -95 * 256;
            Actor.crashFx.posY = -356 * 256;
        } else if (action == 17) {
            Actor.crashFx.setFrameRange(4, true);
            Actor.crashFx.mirrorX = false;
        } else if (action == 16) {
            Actor.dustFx.posX = 500 * 256;
            Actor.dustFx.posY = 500 * 256;
            if (SpriteSheet.sheets[18] != null) {
                SpriteSheet.sheets[18].clear();
            }
            // An exception from the sound call is swallowed so action 16 still finishes the state
            // update below.
            try {
                GameCanvas.playSound2(0);
            } catch (Exception ex) {
            }

        }
        if (action >= 11 && action <= 15 && !GameCanvas.canLeave) {
            GameCanvas.playSound2(0);
        } else if (action == 17) {
            GameCanvas.playSound2(9);
        }

        // Action 5 credits 2 to the redirected target side. Actions 6 and 7 credit 3 unless the
        // cached and active units are both set and on the same side.
        if (action == 5) {
            GameCanvas.incrementHits(targetSide, 2);
        } else if ((action == 7 || action == 6) && (cachedUnitA == null || activeUnit == null || cachedUnitA.arena.side != activeUnit.arena.side)) {
            GameCanvas.incrementHits(targetSide, 3);
        }
        // These are assigned only after all redirects, so phase and activeLane hold the rewritten
        // action and side.
        phase = action;
        activeLane = targetSide;
        activeBoard = boards[targetSide];
        savedX = x;
        savedY = y;
        if (action == 1) {
            if (GameCanvas.difficulty2 != 0) {
                GameCanvas.initParticles();
            }
            resetUnitsState();
            Unit.nextLeader = null;
            cursorUnit = null;
        }
        // The clamp limits are 523, 331 and 416 whole units times 256. The 416-unit cap applies
        // only toward the side the board faces. Example: x 120000 on an unmirrored board becomes
        // 106496.
        if (action == 7 || action == 6) {
            savedX = GameCanvas.clamp(x, -133888, 133888);
            savedY = GameCanvas.clamp(y, -84736, 84736);
            // Tests the raw x, but the result matches the clamped value because 106496 lies inside
            // the ±133888 clamp.
            if (activeBoard.mirrored && x < -106496 || !activeBoard.mirrored && x > 106496) {
                if (activeBoard.mirrored) {
                    savedX = -106496;
                } else {
                    savedX = 106496;
                }
            }

        }

        if (action == 2) {
            defaultLine = 4;
        } else {
            defaultLine = 0;
        }
        lineCount = 0;
        pendingUpdate = action != 8;
        pendingReset = action != 1 && action != 2 && action != 3 && action != 8;
        // computeAimRange is evaluated only when a target exists and the action is 7 or 8.
        enabled = (action == 8 || action == 7) && Unit.target != null && Unit.target.computeAimRange();
        if (Unit.target != null && (action == 7 || action == 6)) {
            GameCanvas.focusOn(false, Unit.target, false);
        }
        Unit.clearLeader();
        active2.attacking = false;
        activeAi.attacking = false;
        targetX = targetY = 0;
        leftReady = activeBoard.mode == 1 && (phase == 5 || phase == 3 || phase == 6 || phase == 7 || phase == 4);
        rightReady = phase == 8;
        counterLeft = 0;
        GameCanvas.panelVisible = false;
        if (action == 9) {
            if (GameCanvas.phase == 1 || GameCanvas.phase == 3) {
                GameCanvas.playSound2(2);
            }
            if (GameCanvas.phase == 2 || GameCanvas.phase == 4) {
                GameCanvas.playSound2(1);
            }
        }
        // Runs after activeLane is set because the hint text reads it. Action 6 also reads
        // cachedUnitB unless the result text is chosen instead.
        updateHintText(action);
        if (phase <= 9) {
            // A round-ending action 9 returns before slot reset and item placement.
            if (GameCanvas.isRoundOver() && phase == 9) {
                return;
            }
            if (GameCanvas.lastSelected != -1) {
                GameCanvas.resetSlots(GameCanvas.lastSelected);
            } else if (phase > 2 && phase < 8 && !GameCanvas.canLeave && (GameCanvas.phase > 1 || active2.score2 - activeAi.score2 > 3) && GameCanvas.matchMinute > 65 && GameCanvas.randomRange(0, 1) == 0) {
                GameCanvas.placeItem(1, GameCanvas.randomRange(1, 10), GameCanvas.randomRange(12, 20));
                // lastSelected is checked again because placeItem was called while it was -1.
                if (GameCanvas.lastSelected != -1) {
                    GameCanvas.resetSlots(GameCanvas.lastSelected);
                }
            }
        }
    }

    public static void updateHintText(int phase2) {
        int num = 0;
        GameCanvas.resetTransition();
        switch (phase2) {
            case 3:
                num = 2;

                GameCanvas.menuState = 356;
                GameCanvas.menuState += GameCanvas.randomRange(0, num - 1);
                if (GameCanvas.menuState == 356 + num - 1) {
                    GameCanvas.captionText = buildResultText();
                } else {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState];
                }
                break;

            case 4:
                num = 2;

                GameCanvas.menuState = 355;
                GameCanvas.menuState += GameCanvas.randomRange(0, num - 1);
                if (GameCanvas.menuState == 355 + num - 1) {
                    GameCanvas.captionText = buildResultText();
                } else {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState];
                }
                break;

            case 5:
                num = 4;

                GameCanvas.menuState = 352;
                GameCanvas.menuState += GameCanvas.randomRange(0, num - 1);
                if (GameCanvas.menuState == 352 + num - 1) {
                    GameCanvas.captionText = buildResultText();
                } else {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState];
                    if (GameCanvas.menuState == 353) {
                        GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '-', GameCanvas.sideNames[activeLane]);
                    }
                }
                break;

            case 6:
                num = 2;

                GameCanvas.menuState = 357;
                GameCanvas.menuState += GameCanvas.randomRange(0, num - 1);
                if (GameCanvas.menuState == 357 + num - 1) {
                    GameCanvas.captionText = buildResultText();
                } else {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.labels[markedUnit.arena.side][markedUnit.index]);
                }
                break;

            case 7:
                num = 5;

                GameCanvas.menuState = 358;
                GameCanvas.menuState += GameCanvas.randomRange(0, num - 1);
                if (GameCanvas.menuState == 358 + num - 1) {
                    GameCanvas.captionText = buildResultText();
                } else {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState];
                }
                break;

            case 9: {
                // Unlisted phases keep num 0 and are formatted like phase 1, with both side names
                // and the score as "a-b".
                switch (GameCanvas.phase) {
                    default:
                        break;
                    case 1:
                        num = 0;
                        break;
                    case 2:
                        if (GameCanvas.isRoundOver()) {
                            if (activeAi.score2 != active2.score2) {
                                num = 1;
                            } else {
                                num = 2;
                            }
                        } else {
                            num = 3;
                        }
                        break;
                    case 3:
                        num = 4;
                        break;
                    case 4:
                        if (GameCanvas.isRoundOver()) {
                            if (activeAi.score2 != active2.score2) {
                                num = 1;
                            } else {
                                num = 2;
                            }
                        } else {
                            num = 5;
                        }
                        break;
                    case 100:
                        num = 7;
                        break;
                    case 99:
                        if (active2.score2 != activeAi.score2) {
                            num = 6;
                        } else {
                            num = 2;
                        }

                        break;
                }
                GameCanvas.menuState = 377;
                if (num == 1 || num == 6) {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[active2.score2 > activeAi.score2 ? 0 : 1]);
                }
                if (num == 0 || num == 2) {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '#', new StringBuffer().append("").append(active2.score2).append("-").append(activeAi.score2).toString());
                }
                if (num == 3 || num == 4 || num == 5) {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState + num];
                }
                // Uses the opposite side index from the num 1 and 6 texts for the same scores.
                if (num == 7) {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[active2.score2 < activeAi.score2 ? 0 : 1]);
                }
            }
                break;

            case 15:
                GameCanvas.menuState = 350 + GameCanvas.randomRange(0, 2 - 1);
                if (GameCanvas.menuState == 350) {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[350], '#', GameCanvas.strings[348 + GameCanvas.randomRange(0, 1)]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '~', GameCanvas.strings[140 + GameCanvas.speedLevel + (GameCanvas.altText ? 1 : 0)]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '*', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
                } else {
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[351], '-', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
                }
                break;

            default:
                break;
        }
        // menuState is reset to -1 after every case except 15, so only the 15 choice stays visible
        // to callers.
        if (phase2 != 15) {
            GameCanvas.menuState = -1;
        }
    }

    public static String buildResultText() {
        String s;
        if (GameCanvas.randomRange(0, 1) == 0) {
            if (active2.score2 - activeAi.score2 > 2 || activeAi.score2 - active2.score2 > 2) {
                GameCanvas.menuState = 388;
                GameCanvas.menuState += GameCanvas.randomRange(0, 6);
                if (GameCanvas.menuState == 388) {
                    s = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState], '*', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 1 : 0]);
                } else if (GameCanvas.menuState <= 390) {
                    s = GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 0 : 1]);
                } else {
                    s = GameCanvas.strings[GameCanvas.menuState];
                }
            } else {
                GameCanvas.menuState = 385;
                if (activeAi.score2 != active2.score2) {
                    s = GameCanvas.replaceFirst(GameCanvas.strings[385], '~', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 1 : 0]);
                } else {
                    // A tie adds randomRange(1, 2) to 385.
                    GameCanvas.menuState += GameCanvas.randomRange(1, 2);
                    s = GameCanvas.strings[GameCanvas.menuState];
                }
            }
        } else {
            GameCanvas.menuState = 395;
            // 396 is reachable only when the scores differ, and its side index is 0 when active2
            // leads.
            GameCanvas.menuState += activeAi.score2 != active2.score2 ? GameCanvas.randomRange(0, 1) : 0;
            if (GameCanvas.menuState == 396) {
                s = GameCanvas.replaceFirst(GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState], '*', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 0 : 1]), '~', new StringBuffer().append("").append(GameCanvas.hitCounts[activeAi.score2 < active2.score2 ? 0 : 1][0]).toString());
            } else {
                int i = GameCanvas.randomRange(0, 1);
                // A side with hitCounts[i][10] of 0 shows 0 instead of dividing by zero. Example:
                // 6 of 8 gives 100 * 6 / 8 = 75.
                s = GameCanvas.replaceFirst(GameCanvas.replaceFirst(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.sideNames[i]), '*', new StringBuffer().append("").append(GameCanvas.hitCounts[i][10] == 0 ? 0 : 100 * GameCanvas.hitCounts[i][8] / GameCanvas.hitCounts[i][10]).toString());
            }
        }
        return s;
    }

    public static void resetRound() {
        for (int sideIndex = 0; sideIndex < 2; sideIndex++) {
            for (int unitIndex = 0; unitIndex < 11; unitIndex++) {
                Unit unit = boards[sideIndex].units[unitIndex];
                if (unit.captive) {
                    unit.captive = false;
                }
                boards[sideIndex].needsReplan[unitIndex] = false;
                unit.idleTimer = -1;
                unit.lastOrder = -1;
                // In phase2 2, side-1 units other than unit 0 start at the origin.
                if (GameCanvas.phase2 == 2 && sideIndex == 1 && unitIndex != 0) {
                    unit.posX = unit.posY = unit.posZ = 0;
                } else {
                    unit.posX = computeLineupX(unit);
                    unit.posY = boards[sideIndex].toFixed(unit.moraleBonus);
                    unit.posZ = 0;
                    // Scenario stages set state 1 for units taken out of play and 0 for free
                    // units. Units not named in a stage keep the state they already had.
                    if (GameCanvas.phase2 == 6) {
                        if (lastKey == 1) {
                            // Stage 1 leaves side-1 units 0, 8, 9 and 10 and side-0 unit 10 free.
                            if (sideIndex == 1 && unitIndex != 0 && unitIndex != 10 && unitIndex != 9 && unitIndex != 8 || sideIndex == 0 && unitIndex != 10) {
                                unit.state = 1;
                            } else {
                                unit.state = 0;
                                if (sideIndex == 1) {
                                    if (unitIndex == 10) {
                                        unit.posX = 17920;
                                        unit.posY = 0;
                                    } else if (unitIndex == 9) {
                                        unit.posX = 46080;
                                        unit.posY = 0;
                                    } else if (unitIndex == 8) {
                                        unit.posX = 76800;
                                        unit.posY = 0;
                                    }
                                } else {
                                    unit.posY = 0;
                                    unit.posX = 0;
                                }
                            }
                        } else if (lastKey == 2) {
                            // Stage 2 frees side-0 unit 9. Side-1 unit 0 and side-0 unit 10 keep
                            // their previous state.
                            if (sideIndex == 1 && unitIndex != 0 || sideIndex == 0 && unitIndex != 9 && unitIndex != 10) {
                                unit.state = 1;
                            } else if (sideIndex == 0 && unitIndex == 9) {
                                unit.state = 0;
                                if (lastAction == 16) {
                                    unit.posX = 50 * 256;
                                    unit.posY = -40 * 256;
                                } else if (lastAction == 14 || lastAction == 31) {
                                    unit.posX = 110 * 256;
                                    unit.posY = -40 * 256;
                                } else {
                                    unit.posX = 416 * 256;
                                    unit.posY = 30 * 256;
                                }
                            }
                        } else if (lastKey == 3) {
                            if (sideIndex == 0 && unitIndex == 9) {
                                unit.posX = 426 * 256;
                                unit.posY = 0;
                            }

                            if (sideIndex == 0 && unitIndex == 8) {
                                unit.posX = 446 * 256;
                                unit.posY = 316 * 256;
                                unit.state = 0;
                            }
                        } else if (lastKey == 4) {
                            // Stage 4 benches side-1 units other than 0 and 9 and repositions
                            // side-0 units 8, 9 and 10.
                            if (sideIndex != 1 || unitIndex != 9 && unitIndex != 0) {
                                if (sideIndex == 0) {
                                    if (unitIndex == 10) {
                                        unit.posX = 50 * 256;
                                        unit.posY = -40 * 256;
                                    } else if (unitIndex == 9) {
                                        unit.posX = 50 * 256;
                                        unit.posY = 40 * 256;
                                    } else if (unitIndex == 8) {
                                        unit.posX = -50 * 256;
                                        unit.posY = -40 * 256;
                                    }
                                } else {
                                    unit.state = 1;
                                }
                            } else if (unitIndex == 9) {
                                unit.posX = 0;
                                unit.posY = 0;
                            }
                        } else {
                            if (lastAction == 33) {
                                if (sideIndex == 0 && unitIndex == 9) {
                                    unit.posX = -40 * 256;
                                    unit.posY = 10 * 256;
                                } else {
                                    unit.posX = 400 * 256;
                                    unit.posY = 0;
                                }
                            }
                            unit.state = 0;
                        }
                    }
                }
                // Every unit faces code 2 on side 0 and 6 on side 1, whatever the scenario.
                unit.dir = sideIndex == 0 ? 2 : 6;
            }

        }

        // Runs after positions are set. It reads phase to decide whether unit 0 keeps its move.
        resetUnitsState();
        active2.clearCommands();
        activeAi.clearCommands();
        if (Unit.target != null) {
            Unit.target.releaseSelection();
        }
        Unit.nextLeader = null;
        Unit.clearGarrison();
        cursorUnit = null;
        Actor.pendingRefresh = false;
        active2.holdTicks = activeAi.holdTicks = 0;
    }

    /**
     * The end index is exclusive and -1 means no free unit. The step must reach end exactly or the
     * loop leaves the array.
     */
    private static int findFreeUnitInRange(int sideIndex, int start, int end, int step) {
        for (int j = start; j != end; j += step) {
            if (boards[sideIndex].units[j].state == 0) {
                return j;
            }
        }

        return -1;
    }

    public static void showSelection() {
        GameCanvas.drawUnitLabel(activeUnit, false);
        if (activeBoard.mode == 0) {
            if (cursorUnit != null) {
                GameCanvas.drawUnitLabel(cursorUnit, false);
            }
        } else {
            // Searches downward from just below activeUnit and stops before index 0. A free unit
            // must exist there, since -1 is not a valid index.
            GameCanvas.drawUnitLabel(activeUnit.arena.units[findFreeUnitInRange(activeLane, activeUnit.index - 1, 0, -1)], false);
        }
    }

    public static boolean resetToInputState() {
        // Per-call driver of the set-piece and ceremony state machine. It switches on situation,
        // and for situations 1 to 8 also on step. It returns true only from a few steps of
        // situations 1 to 8; every other path returns false.
        flagA = previousSituation != phase || previousStep != defaultLine;
        previousSituation = phase;
        previousStep = defaultLine;
        // stepTimer advances before any handler runs, so a handler that sets it to 0 sees 1 on the
        // next call; the stepTimer == 1 checks below depend on this. Two values act as markers:
        // 200 in step 0 means "advance now", and 10000 starts step 5's countdown, so 10030 is 30
        // calls after setup.
        lineCount++;
        if (replaying) {
            advancePhase();
        }
        switch (phase) {
            case 0:
                // penalty shootout
                if (GameCanvas.phase == 99 && GameCanvas.elapsedTime > timerStart) {
                    Actor.overlap = false;
                    if (timerRunning) {
                        // penaltyCount % 2 is the team that just kicked, so kicks alternate
                        // between teams[0] and teams[1].
                        boards[counterRight % 2].score2++;
                        GameCanvas.recordEvent(globalCounter);
                    }
                    // The ten slots wrap with % 10, so in sudden death kick 10 reuses slot 0, kick
                    // 11 reuses slot 1, and so on.
                    flags[counterRight % 10] = timerRunning;
                    int winner = 2;
                    // During the first ten kicks, the remaining slots get an assumed sequence. It
                    // starts with this kick's result for the next kick, then alternates. The
                    // kicker's team is declared winner only if it scored and still leads that
                    // filled tally, and loser only if it missed and trails it; otherwise winner
                    // stays 2, meaning undecided.
                    if (counterRight < 10) {
                        // fill the remaining kicks with alternating results to see whether the outcome is already decided
                        boolean assumed = timerRunning;
                        for (int i = counterRight + 1; i < 10; i++) {
                            flags[i] = assumed;
                            assumed = !assumed;
                        }
                        int kickerGoals = 0;
                        int otherGoals = 0;
                        for (int i = 0; i < 10; i++) {
                            if (flags[i]) {
                                // Even slots count for team 0 and odd slots for team 1, compared
                                // against kickingTeam.
                                if (i % 2 == activeLane) {
                                    kickerGoals++;
                                } else {
                                    otherGoals++;
                                }
                            }
                        }
                        if (timerRunning) {
                            if (kickerGoals > otherGoals) {
                                winner = activeLane;
                            }
                        } else if (kickerGoals < otherGoals) {
                            winner = 1 - activeLane;
                        }
                    } else if (counterRight % 2 == 1 && flags[counterRight % 10] != flags[counterRight % 10 - 1]) {
                        if (timerRunning) {
                            winner = activeLane;
                        } else {
                            winner = 1 - activeLane;
                        }
                    }
                    // Undecided: leftTeamIndex and both mirrored flags flip together so they stay
                    // consistent. penaltyCount advances only here, after this kick's result has
                    // been stored.
                    if (winner == 2) {
                        globalCounter = 1 - globalCounter;
                        active2.mirrored = !active2.mirrored;
                        activeAi.mirrored = !activeAi.mirrored;
                        applyAction(8, globalCounter, 106496, 0);
                        counterRight++;
                    } else {
                        // Decided: a running highlight is ended before action 9 is applied at the
                        // ball.
                        if (GameCanvas.highlightActive) {
                            GameCanvas.endHighlight();
                        }
                        applyAction(9, globalCounter, Actor.playerActor.posX, Actor.playerActor.posY);
                        GameCanvas.eventCode = 106;
                        // Saturates at 255 instead of counting further.
                        if (GameCanvas.extraState < 255) {
                            GameCanvas.extraState++;
                        }
                    }
                }
                return false;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Situations 1 to 8 share one step machine. The active team's screen position is
                // refreshed on every call before the step runs.
                activeBoard.updateScreenPos();
                switch (defaultLine) {
                    case 0:
                        // Lesson handling for situation 1. Setting situation to 2 together with
                        // stepTimer 200 skips straight into the advance logic further down, in
                        // this same call.
                        if (GameCanvas.gameMode == 6 && phase == 1) {
                            if (demoMode && (lastAction == 11 || showArrows && lastAction == 29)) {
                                if (lineCount == 19) {
                                    showHints = true;
                                    demoMode = false;
                                }
                            } else if (lastAction != 33 && lastAction != 41 && lastAction != 9 && firstRun) {
                                if (lineCount == 20) {
                                    firstRun = true;
                                }
                                phase = 2;
                                lineCount = 200;
                            } else if (!firstRun) {
                                demoMode = false;
                                hintShown = false;
                                showArrows = false;
                                phase = 2;
                                lineCount = 200;
                            }
                        } else if (GameCanvas.gameMode == 2 && phase == 1 && lineCount == 20) {
                            phase = 2;
                            lineCount = 200;
                        }
                        // Waiting times in step 0. Situations 6 and 7 wait 50 calls. Situation 8
                        // outside the shootout waits 50 and drops involvedPlayer. Shootout kicks
                        // after the first wait 50, while the first kick falls through to the
                        // 25-call rule. Kickoff outside lessons waits for key 8448 after 10 calls,
                        // or 150 calls unless waitForInput is set. In lessons, situation 1
                        // advances only through the branch above.
                        if (phase != 7 && phase != 6) {
                            if (phase == 8 && GameCanvas.phase != 99) {
                                if (lineCount >= 50) {
                                    lineCount = 200;
                                    if (coverUnit != null) {
                                        coverUnit = null;
                                    }
                                }
                            } else if (phase == 8 && GameCanvas.phase == 99 && counterRight != 0) {
                                if (lineCount >= 50) {
                                    lineCount = 200;
                                }
                            } else if (phase == 1 && GameCanvas.gameMode != 6) {
                                if (lineCount >= 10 && GameCanvas.isKeyPressed(8448)) {
                                    lineCount = 200;
                                } else if (lineCount >= 150 && !halted) {
                                    lineCount = 200;
                                }
                            } else if (phase != 1 && lineCount >= 25) {
                                lineCount = 200;
                            }
                        } else if (lineCount >= 50) {
                            lineCount = 200;
                        }
                        // The kickoff sound plays once, on call 5 of step 0, outside lessons.
                        if (phase == 1 && lineCount == 5 && GameCanvas.gameMode != 6) {
                            GameCanvas.playSound2(0);
                        }
                        // Leaving step 0. Situations 6 and 7, and 8 outside the shootout, go to
                        // the referee scene (step 1). Kickoffs (1 and 2), and shootout kicks with
                        // skipKickoff or an active highlight, go straight to setup (step 4).
                        // Everything else goes to step 3. Nothing advances while replaying.
                        if (lineCount == 200 && !replaying) {
                            if (phase != 7 && phase != 6 && (phase != 8 || GameCanvas.phase == 99)) {
                                if (phase != 2 && phase != 1 && (phase != 8 || !GameCanvas.skipKickoff)
                                        && (phase != 8 || !GameCanvas.highlightActive)) {
                                    defaultLine = 3;
                                } else {
                                    defaultLine = 4;
                                }
                            } else {
                                startPhase(1);
                            }
                            lineCount = 0;
                            if (phase == 7 || phase == 6) {
                                GameCanvas.scrollTo(false, GameCanvas.lastDirection, GameCanvas.aiLevel, 0, 0);
                            }
                        }
                        // After 5 calls, the controlled unit's selection is dropped and the view
                        // recentred on the ball. This is skipped in the shootout and while paused.
                        if (lineCount >= 5 && Unit.leader != null && GameCanvas.phase != 99 && !Actor.paused) {
                            Unit.leader.releaseSelection();
                            Actor.placeAt(Actor.playerActor.posX, Actor.playerActor.posY);
                        }
                        return false;
                    case 1:
                        // The referee scene is built on call 9, only during a replay. Live play
                        // only waits for call 37 or a key.
                        if (replaying) {
                            if (lineCount == 9) {
                                if (phase == 6) {
                                    if (markedUnit != null) {
                                        Actor.shadowFx.posX = markedUnit.posX;
                                        Actor.shadowFx.posY = -88064;
                                        Actor.shadowFx.setFrameRange(4, true);
                                    }
                                } else {
                                    // keepOffender is set only for foulType 0. Only offenders with
                                    // other foul types are moved onto the restart spot at the end
                                    // of this block.
                                    int keepOffender = 0;
                                    int offsetY = 0;
                                    if (cachedUnitA != null) {
                                        // Referee pose by foul type. Type 0, or no offender, gives
                                        // a pointing pose toward the kicking side, placed 5120
                                        // above. Type 1 gives pose 7 for situation 7 with more
                                        // than one card, otherwise pose 5. Type 2 gives pose 2.
                                        // Types 1 and 2 are placed 5120 below.
                                        if (cachedUnitA.shots == 0) {
                                            Actor.shadowFx.setFrameRange(activeLane == globalCounter ? 9 : 11, true);
                                            offsetY = -5120;
                                            keepOffender = 1;
                                        } else if (cachedUnitA.shots == 1) {
                                            if (phase == 7 && cachedUnitA.burst > 1) {
                                                Actor.shadowFx.setFrameRange(7, true);
                                            } else {
                                                Actor.shadowFx.setFrameRange(5, true);
                                            }
                                            offsetY = 5120;
                                        } else if (cachedUnitA.shots == 2) {
                                            Actor.shadowFx.setFrameRange(2, true);
                                            offsetY = 5120;
                                        }
                                    } else {
                                        Actor.shadowFx.setFrameRange(activeLane == globalCounter ? 9 : 11, true);
                                        offsetY = -5120;
                                    }
                                    // Situation 7 reads offender without a null check, so an
                                    // offender must be recorded before this scene is replayed.
                                    if (phase == 7) {
                                        Actor.shadowFx.posX = cachedUnitA.posX;
                                        Actor.shadowFx.posY = cachedUnitA.posY + offsetY;
                                    } else {
                                        Actor.shadowFx.posX = savedX;
                                        Actor.shadowFx.posY = savedY + offsetY;
                                        if (phase == 8 && GameCanvas.phase != 99 && cachedUnitA != null && keepOffender == 0) {
                                            cachedUnitA.posX = savedX;
                                            cachedUnitA.posY = savedY;
                                        }
                                    }
                                }
                                GameCanvas.focusOn(true, Actor.shadowFx, false);
                                GameCanvas.updateCamera(true);
                                updateHintText(phase);
                            }
                            // More than one card means a sending off. On call 16 the offender's
                            // team is counted for units already marked sentOff.
                            if (lineCount == 16 && cachedUnitA != null && cachedUnitA.burst > 1) {
                                int offenderSide = cachedUnitA.arena.side;
                                int sentOffCount = 0;
                                for (int i = 0; i < 11; i++) {
                                    if (boards[offenderSide].units[i].state != 0) {
                                        sentOffCount++;
                                    }
                                }
                                // a team with more than three players sent off loses the match 0-3
                                if (sentOffCount > 3) {
                                    boards[offenderSide].score2 = 0;
                                    boards[1 - offenderSide].score2 = 3;
                                    GameCanvas.phase = 100;
                                    applyAction(9, globalCounter, Actor.shadowFx.posX, Actor.shadowFx.posY);
                                    // Cleared so the step 4 cleanup does not act on this
                                    // offender's foul type again.
                                    cachedUnitA.shots = 0;
                                }
                            }
                        } else {
                            // A key press jumps to call 37, so the transition below runs in this
                            // same call. resetKeys stops the press from being read again by the
                            // next step.
                            if (GameCanvas.isKeyPressed(8448)) {
                                lineCount = 37;
                                GameCanvas.resetKeys();
                            }
                            if (lineCount == 37) {
                                // A pending substitution (requested differs from done) plays step
                                // 12 first and resumes at step 4. Otherwise the cutscene runs
                                // (step 2) or setup starts directly (step 4).
                                if (phase <= 9 && GameCanvas.lastSelected != -1
                                        && GameCanvas.cursorSizes[GameCanvas.lastSelected] != GameCanvas.channelMap[GameCanvas.lastSelected]) {
                                    defaultLine = 12;
                                    nextStep = 4;
                                } else if (GameCanvas.optionOne) {
                                    defaultLine = 2;
                                    GameCanvas.resetKeys();
                                } else {
                                    startPhase(4);
                                }
                                lineCount = 0;
                            }
                        }
                        return false;
                    case 2:
                        {
                            int showProp = 0;
                            int showFocus = 0;
                            // The assistant stands on the home team's touchline end, chosen by
                            // which side the home team plays.
                            Actor.crashFx.posX = active2.side == globalCounter ? -25600 : 43520;
                            Actor.crashFx.posY = -91136;
                            // The scene is set up only on call 1. The later calls only animate the
                            // prop and wait for call 50.
                            if (!replaying && lineCount == 1) {
                                if (phase == 1) {
                                    GameCanvas.focusOn(true, Actor.crashFx, false);
                                    GameCanvas.updateCamera(true);
                                    if (GameCanvas.randomRange(0, 1) > 0) {
                                        Actor.crashFx.setFrameRange(9, false);
                                        GameCanvas.message = GameCanvas.strings[368];
                                    } else {
                                        Actor.crashFx.setFrameRange(16, false);
                                        GameCanvas.message = GameCanvas.strings[369];
                                    }
                                    GameCanvas.resetKeys();
                                } else {
                                    // A home restart with no involvedPlayer, or an away restart
                                    // after a foulType 0 offence, skips the scene by jumping to
                                    // call 50.
                                    if (activeLane == active2.side) {
                                        if (coverUnit == null) {
                                            lineCount = 50;
                                        } else {
                                            Actor.crashFx.setFrameRange(12, false);
                                            GameCanvas.message = GameCanvas.strings[370];
                                            showFocus = 1;
                                            showProp = 1;
                                            GameCanvas.resetKeys();
                                        }
                                    } else {
                                        if (cachedUnitA != null && cachedUnitA.shots == 0) {
                                            lineCount = 50;
                                        } else {
                                            showFocus = 1;
                                            // The default pose is 10 or 11. For foulType 1 or 2, a
                                            // draw of 5 or more from 0..9 replaces it with 15 or
                                            // 13. With no offender but a fouled player, the pose
                                            // is 14.
                                            int animation = 10 + GameCanvas.randomRange(0, 1);
                                            if (cachedUnitA != null) {
                                                if (cachedUnitA.shots == 1) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        animation = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        animation = 15;
                                                    }
                                                } else if (cachedUnitA.shots == 2) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        animation = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        animation = 13;
                                                    }
                                                }
                                            } else if (markedUnit != null) {
                                                animation = 14;
                                            }
                                            switch (animation) {
                                                case 10:
                                                case 11:
                                                    // Text 374 unless the draw is 0, in which case text
                                                    // 373.
                                                    GameCanvas.message = GameCanvas.strings[373 + (GameCanvas.randomRange(0, 6) > 0 ? 1 : 0)];
                                                    break;
                                                case 13:
                                                    GameCanvas.message = GameCanvas.strings[371];
                                                    break;
                                                case 14:
                                                    GameCanvas.message = GameCanvas.strings[372];
                                                    break;
                                                case 15:
                                                    GameCanvas.message = GameCanvas.strings[376];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Actor.crashFx.setFrameRange(animation, false);
                                            GameCanvas.resetKeys();
                                        }
                                        showProp = 1;
                                    }
                                    if (showProp != 0) {
                                        // The prop starts beside the assistant, offset toward the
                                        // pitch by side, and is thrown with setThrowVelocity's
                                        // result.
                                        Actor.playerVehicle.posX = Actor.crashFx.posX - (active2.side == globalCounter ? 23040 : -7680);
                                        Actor.playerVehicle.posY = Actor.crashFx.posY + 512;
                                        Actor.playerVehicle.dir = 2;
                                        Actor.playerVehicle.visible = true;
                                        Actor.playerVehicle.setAnim(80);
                                        Unit.setSpeedVelocity(384, 2);
                                        Actor.playerVehicle.velX = Unit.moveDx;
                                        Actor.playerVehicle.velY = Unit.moveDy;
                                    }
                                    if (showFocus != 0) {
                                        int focusOffset = active2.side == globalCounter ? -7680 : 7680;
                                        GameCanvas.toScreen(Actor.crashFx.posX + focusOffset, Actor.crashFx.posY, 0);
                                        GameCanvas.scrollTo(true, GameCanvas.targetX, GameCanvas.targetY, -1, -1);
                                        GameCanvas.updateCamera(true);
                                    }
                                }
                            }
                            // Runs every call so the thrown prop keeps moving while the message
                            // shows.
                            Actor.playerVehicle.think();
                            if (!replaying && GameCanvas.isKeyPressed(8448)) {
                                lineCount = 50;
                            }
                            // Call 50, reached by timeout or key. Kickoffs jump to step 5 with the
                            // 10000 countdown base and an instant camera. Other situations go to
                            // setup.
                            if (lineCount == 50) {
                                if (phase == 1) {
                                    GameCanvas.setInstant(true);
                                    GameCanvas.updateCamera(true);
                                    lineCount = 10000;
                                    defaultLine = 5;
                                    GameCanvas.resetKeys();
                                } else {
                                    startPhase(4);
                                    lineCount = 0;
                                }
                            }
                            if (replaying && replayIndex == 8) {
                                GameCanvas.setInstant(true);
                                GameCanvas.updateCamera(true);
                            }
                            return false;
                        }
                    case 3:
                        // Shootout kicks skip the 50-call pause of step 3.
                        if (phase == 8 && GameCanvas.phase == 99) {
                            lineCount = 50;
                        }
                        if (lineCount == 50) {
                            if (phase <= 9 && GameCanvas.lastSelected != -1
                                    && GameCanvas.cursorSizes[GameCanvas.lastSelected] != GameCanvas.channelMap[GameCanvas.lastSelected]) {
                                startPhase(12);
                            } else {
                                defaultLine = 4;
                            }
                            lineCount = 0;
                        }
                        return false;
                    case 4:
                        // Setup runs unless this is a kickoff, or a situation 4 with
                        // showEffectFlag, outside gameMode 2. forceRestart overrides this. The
                        // skipped cases show the intro at the end of this step instead.
                        if (phase != 1 && (phase != 4 || !GameCanvas.showEffectFlag) || GameCanvas.gameMode == 2 || stopped) {
                            stopped = false;
                            GameCanvas.showEffectFlag = false;
                            GameCanvas.lastShotType = 0;
                            GameCanvas.showSpecialEffect = 0;
                            GameCanvas.resetFormation = false;
                            Actor.overlap = false;
                            // Offender cleanup runs once in live play, or at replay stage 8. More
                            // than one card marks the unit sent off, and offender is cleared so
                            // the next restart starts without one.
                            if ((replaying && replayIndex == 8 || !replaying) && cachedUnitA != null) {
                                if (cachedUnitA.burst > 1) {
                                    cachedUnitA.state = 1;
                                }
                                cachedUnitA.shots = 0;
                                cachedUnitA = null;
                            }
                            // carry out the pending substitutions
                            if (phase <= 9 && GameCanvas.lastSelected != -1) {
                                // Pending count is requested minus done. subsList holds six
                                // entries per team at 6 * subTeam. With requested 2 and done 0,
                                // the calls pair entry 4 with 1 and entry 5 with 2; with requested
                                // 3 they pair 3 with 0, 4 with 1, 5 with 2.
                                for (int i = 0; i < GameCanvas.cursorSizes[GameCanvas.lastSelected] - GameCanvas.channelMap[GameCanvas.lastSelected]; i++) {
                                    GameCanvas.swapItems(GameCanvas.lastSelected,
                                            GameCanvas.formationData[6 * GameCanvas.lastSelected + i + 6 - GameCanvas.cursorSizes[GameCanvas.lastSelected]],
                                            GameCanvas.formationData[6 * GameCanvas.lastSelected + i + 3 - GameCanvas.cursorSizes[GameCanvas.lastSelected]]);
                                }
                                // Every unit of that team is reset after the swaps. Marking
                                // requested equal to done and subTeam -1 makes this block run only
                                // once per request.
                                for (int i = 0; i < 11; i++) {
                                    boards[GameCanvas.lastSelected].units[i].bounceOffWalls();
                                }
                                GameCanvas.cursorSizes[GameCanvas.lastSelected] = GameCanvas.channelMap[GameCanvas.lastSelected];
                                GameCanvas.lastSelected = -1;
                            }
                            active2.stopMove(true);
                            // Clearance 40 for situations 3 to 5, clearance 0 for 6 to 8. Kickoffs
                            // leave it unchanged.
                            if (phase != 3 && phase != 4 && phase != 5) {
                                if (phase == 6 || phase == 7 || phase == 8) {
                                    setClearance(0);
                                }
                            } else {
                                setClearance(40);
                            }
                            Actor.placeAt(savedX, savedY);
                            if (phase != 1 && phase != 2) {
                                // Situation 3: the taker is the unit nearest the restart cell. The
                                // ball is raised to posZ 8448 and held still, and Actor.lock is
                                // set.
                                if (phase == 3) {
                                    int cellX = activeBoard.toCell(savedX);
                                    int cellY = activeBoard.toCell(savedY);
                                    aiLevel = activeBoard.nearestUnit(cellX, cellY, true);
                                    activeUnit = activeBoard.units[aiLevel];
                                    activeUnit.posX = savedX;
                                    activeUnit.posY = savedY;
                                    // Faces direction 4 when the restart is on the negative-Y
                                    // side, otherwise direction 0; the same rule applies in
                                    // situation 5.
                                    activeUnit.dir = savedY < 0 ? 4 : 0;
                                    Actor.playerActor.posZ = 8448;
                                    Actor.playerActor.velX = 0;
                                    Actor.playerActor.velY = 0;
                                    Actor.playerActor.velZ = 0;
                                    Actor.paused = true;
                                } else if (phase == 4) {
                                    // Situation 4 is always taken by unit 0, standing 5120 behind
                                    // the spot on its own side.
                                    aiLevel = 0;
                                    activeUnit = activeBoard.units[aiLevel];
                                    activeUnit.posX = savedX + (activeLane == globalCounter ? -5120 : 5120);
                                    activeUnit.posY = savedY;
                                    activeUnit.dir = activeLane == globalCounter ? 2 : 6;
                                } else if (phase == 5) {
                                    // Situation 5: the search starts randomly from slot 6 or slot
                                    // 8. The taker stands 5120 or 3840 outside the spot, on the
                                    // side away from the pitch centre line Y = 0.
                                    aiLevel = findFreeUnitInRange(activeLane, GameCanvas.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    activeUnit = activeBoard.units[aiLevel];
                                    activeUnit.posX = savedX;
                                    activeUnit.posY = savedY + (savedY < 0 ? -5120 : 3840);
                                    activeUnit.dir = savedY < 0 ? 4 : 0;
                                } else if (phase != 6 && phase != 7) {
                                    // Shootout layout: both teams line up at X = ±2560. Unit i
                                    // gets Y = (-50 + 10 * i) << 8, from -12800 for i 0 to 12800
                                    // for i 10. Unit 0 is moved only for the active team, so the
                                    // other keeper keeps its place.
                                    if (phase == 8) {
                                        if (GameCanvas.phase == 99) {
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || active2 == activeBoard) {
                                                    active2.units[i].posX = -2560;
                                                    active2.units[i].posY = -50 + i * 10 << 8;
                                                    active2.units[i].dir = 2;
                                                    active2.units[i].stopMove(true);
                                                }
                                                if (i != 0 || activeAi == activeBoard) {
                                                    activeAi.units[i].posX = 2560;
                                                    activeAi.units[i].posY = -50 + i * 10 << 8;
                                                    activeAi.units[i].dir = 2;
                                                    activeAi.units[i].stopMove(true);
                                                }
                                            }
                                            aiLevel = findFreeUnitIndex(activeLane);
                                        } else {
                                            // In-play penalty: all non-sent-off outfield players
                                            // of both teams are clamped in X away from the spot,
                                            // and turned toward the goal being attacked.
                                            for (int i = 0; i < 2; i++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit player = boards[i].units[j];
                                                    if (player.state == 0) {
                                                        if (activeLane == globalCounter) {
                                                            player.posX = GameCanvas.clamp(player.posX, -135168, 76288);
                                                            player.dir = Unit.angleOf(135168, 0);
                                                        } else {
                                                            player.posX = GameCanvas.clamp(player.posX, -76288, 135168);
                                                            player.dir = Unit.angleOf(-135168, 0);
                                                        }
                                                        player.stopMove(true);
                                                    }
                                                }
                                            }
                                            // The taker is the first free unit searching down from
                                            // slot 10.
                                            aiLevel = findFreeUnitInRange(activeLane, 10, 0, -1);
                                        }
                                        activeUnit = activeBoard.units[aiLevel];
                                        activeUnit.posX = savedX + (activeLane == globalCounter ? -5120 : 5120);
                                        activeUnit.posY = savedY;
                                        activeUnit.dir = activeLane == globalCounter ? 2 : 6;
                                    }
                                } else {
                                    // goalX is the goal defended by the non-kicking team, in whole
                                    // units. << 8 converts it to world fixed point: 520 << 8 =
                                    // 133120. angle is the 0..7 direction from the spot to that
                                    // goal; backDir is its opposite, (angle + 4) & 7.
                                    int goalX = 1 - activeLane == globalCounter ? -520 : 520;
                                    int angle = Unit.angleOf((goalX << 8) - savedX, 0 - savedY);
                                    int backDir = angle + 4 & 7;
                                    if (phase == 6) {
                                        aiLevel = findFreeUnitInRange(activeLane, 6, 0, -1);
                                    } else {
                                        aiLevel = -1;
                                        // Situation 7 picks from slots 6..10 using low bits of the
                                        // spot coordinates, skipping sent-off units and wrapping
                                        // 10 back to 6.
                                        aiLevel = 6 + (savedX & 3) + (savedY & 1);
                                        while (activeBoard.units[aiLevel].state != 0) {
                                            aiLevel = aiLevel == 10 ? 6 : aiLevel + 1;
                                        }
                                        if (aiLevel == -1) {
                                            aiLevel = findFreeUnitInRange(activeLane, 8, 0, -1);
                                        }
                                    }
                                    activeUnit = activeBoard.units[aiLevel];
                                    // The run-up is 5120 behind the ball when the spot is within
                                    // 76800 of a touchline, otherwise 10240. It is doubled for
                                    // backDir 5.
                                    if (GameCanvas.abs(savedY) > 76800) {
                                        Unit.setVelocity(5120, backDir);
                                    } else {
                                        Unit.setVelocity(10240, backDir);
                                    }
                                    if (backDir == 5) {
                                        Unit.moveDx <<= 1;
                                        Unit.moveDy <<= 1;
                                    }
                                    activeUnit.posX = savedX + Unit.moveDx;
                                    activeUnit.posY = savedY + Unit.moveDy;
                                    activeUnit.dir = angle;
                                    // build the defensive wall when the kick is taken in the defenders' half
                                    if (activeLane == globalCounter && savedX > 0 || activeLane != globalCounter && savedX < 0) {
                                        // The distance is compared in whole units after >> 8. Past
                                        // 470 there is no wall; past 320 there are three. Closer
                                        // in, straight-on angles 2 and 6 get five, angles 0 and 4
                                        // get three, and diagonals get four.
                                        int distance = GameCanvas.approxLength((goalX << 8) - savedX, 0 - savedY);
                                        if (distance >> 8 > 470) {
                                            replayLength = 0;
                                        } else {
                                            if (distance >> 8 > 320) {
                                                replayLength = 3;
                                            } else if (angle != 2 && angle != 6) {
                                                if (angle != 0 && angle != 4) {
                                                    replayLength = 4;
                                                } else {
                                                    replayLength = 3;
                                                }
                                            } else {
                                                replayLength = 5;
                                            }
                                            int defendingTeam = 1 - activeLane;
                                            limitRange(92, goalX << 8, 0, savedX, savedY);
                                            prepareWall();
                                            // The first wall player stands at the point
                                            // pointBetween(92, ...) leaves in resultX/resultY.
                                            // Each later member is searched below the previous
                                            // index, so no unit is picked twice.
                                            int wallIndex = findFreeUnitInRange(defendingTeam, 10, 0, -1);
                                            int firstWallIndex = wallIndex;
                                            boards[defendingTeam].units[wallIndex].posX = resultX;
                                            boards[defendingTeam].units[wallIndex].posY = pauseTimer;
                                            boards[defendingTeam].units[wallIndex].inWall = true;
                                            int sideStep = 2;
                                            // sideStep flips each pass, so members alternate left
                                            // and right of the first, perpendicular to backDir.
                                            // Spacing is 1536 * ((i >> 1) + 1): 1536 for i 0 and
                                            // 1, 3072 for i 2 and 3.
                                            for (int i = 0; i < replayLength - 1; i++) {
                                                sideStep = -sideStep;
                                                wallIndex = findFreeUnitInRange(defendingTeam, wallIndex - 1, 0, -1);
                                                Unit.setVelocity(1536 * ((i >> 1) + 1), backDir + sideStep + 8 & 7);
                                                boards[defendingTeam].units[wallIndex].posX = boards[defendingTeam].units[firstWallIndex].posX + Unit.moveDx;
                                                boards[defendingTeam].units[wallIndex].posY = boards[defendingTeam].units[firstWallIndex].posY + Unit.moveDy;
                                                boards[defendingTeam].units[wallIndex].inWall = true;
                                            }
                                        }
                                    } else {
                                        replayLength = 0;
                                    }
                                    if (isHomeTurn()) {
                                        computeMapBounds();
                                    }
                                }
                            } else {
                                // Kickoffs (situations 1 and 2) rebuild the formation with
                                // resetRound before choosing the taker.
                                resetRound();
                                if (GameCanvas.gameMode == 6 && keyHeld) {
                                    // Lesson variants move the restart onto a chosen unit. Variant
                                    // 4 also makes the away team active, so the units read below
                                    // come from that team.
                                    if (lastKey == 3) {
                                        savedX = active2.units[8].posX;
                                        savedY = active2.units[8].posY;
                                        aiLevel = findFreeUnitInRange(activeLane, 8, -1, -1);
                                    } else if (lastKey == 2) {
                                        savedX = active2.units[9].posX;
                                        savedY = active2.units[9].posY;
                                        aiLevel = findFreeUnitInRange(activeLane, 9, -1, -1);
                                    } else if (lastKey == 4) {
                                        savedX = activeAi.units[9].posX;
                                        savedY = activeAi.units[9].posY;
                                        aiLevel = findFreeUnitInRange(1, 9, -1, -1);
                                        activeBoard = activeAi;
                                    }
                                    Actor.placeAt(savedX, savedY);
                                } else {
                                    aiLevel = findFreeUnitInRange(activeLane, 10, -1, -1);
                                }
                                activeUnit = activeBoard.units[aiLevel];
                                // Lessons with variant below 11 place the taker diagonally beside
                                // the spot with no partner. Otherwise the next free unit below the
                                // taker stands at X 0 as the partner.
                                if (GameCanvas.gameMode == 6 && lastKey < 11) {
                                    activeUnit.posX = savedX + (activeLane == globalCounter ? -1280 : 0);
                                    activeUnit.posY = savedY + (activeLane == globalCounter ? 0 : -1280);
                                    activeUnit.dir = activeLane == globalCounter ? 2 : 4;
                                } else {
                                    activeUnit.posX = savedX;
                                    activeUnit.posY = savedY + (activeLane == globalCounter ? 1280 : -1280);
                                    activeUnit.dir = activeLane == globalCounter ? 0 : 4;
                                    int partnerIndex = findFreeUnitInRange(activeLane, aiLevel - 1, -1, -1);
                                    activeBoard.units[partnerIndex].posX = 0;
                                    activeBoard.units[partnerIndex].posY = activeLane == globalCounter ? -5376 : 8448;
                                    activeBoard.units[partnerIndex].dir = activeLane == globalCounter ? 4 : 0;
                                    // Three opposing forwards are taken downward from slot 10 and
                                    // placed around the centre. Outside lessons this happens
                                    // whenever the active team is mirrored; in lessons, only for
                                    // lessonId above 12.
                                    if (activeBoard.mirrored && (GameCanvas.gameMode != 6 || lastAction > 12)) {
                                        int firstForward = findFreeUnitInRange(1 - activeLane, 10, -1, -1);
                                        boards[1 - activeLane].units[firstForward].posX = activeBoard.mirrored ? 7680 : -7680;
                                        boards[1 - activeLane].units[firstForward].posY = activeBoard.mirrored ? -18944 : 18944;
                                        boards[1 - activeLane].units[firstForward].dir = boards[1 - activeLane].units[firstForward].homeDir;
                                        int secondForward = findFreeUnitInRange(1 - activeLane, firstForward - 1, -1, -1);
                                        boards[1 - activeLane].units[secondForward].posX = activeBoard.mirrored ? 7680 : -7680;
                                        boards[1 - activeLane].units[secondForward].posY = activeBoard.mirrored ? 20480 : -20480;
                                        boards[1 - activeLane].units[secondForward].dir = boards[1 - activeLane].units[secondForward].homeDir;
                                        int thirdForward = findFreeUnitInRange(1 - activeLane, secondForward - 1, -1, -1);
                                        boards[1 - activeLane].units[thirdForward].posX = activeBoard.mirrored ? 25600 : -25600;
                                        boards[1 - activeLane].units[thirdForward].posY = activeBoard.mirrored ? 0 : 0;
                                        boards[1 - activeLane].units[thirdForward].dir = boards[1 - activeLane].units[thirdForward].homeDir;
                                    }
                                    if (GameCanvas.hintLevel == 4 && GameCanvas.gameMode == 0) {
                                        GameCanvas.playSound2(3);
                                    }
                                }
                            }
                            // The taker takes the ball before positions are refreshed, so the
                            // refresh sees the final restart layout.
                            activeUnit.takeSelection();
                            refreshPositions();
                            // Outside lessons, when team 1 kicks, a keeper not in the wall with
                            // reach below 23040 is moved onto pointBetween(100, ...) toward the
                            // goal under attack.
                            if (activeLane == 1 && Unit.keeper != null && GameCanvas.gameMode != 6 && !Unit.keeper.inWall && Unit.keeper.reach < 23040) {
                                limitRange(100, (1 - activeLane == globalCounter ? -520 : 520) << 8, 0, savedX, savedY);
                                Unit.keeper.posX = resultX;
                                Unit.keeper.posY = pauseTimer;
                            }
                            // At kickoffs every unit faces its homeDir.
                            if (phase == 1 || phase == 2) {
                                for (int i = 0; i < 11; i++) {
                                    active2.units[i].dir = active2.units[i].homeDir;
                                    activeAi.units[i].dir = activeAi.units[i].homeDir;
                                }
                            }
                            resetUnitsState();
                            Actor.paused = false;
                            // No leader is selected in gameMode 3. With controlMode 0 the taker
                            // leads. Otherwise, in the shootout, the opposing leaderUnit is
                            // selected; in other situations the opponents are stopped.
                            if (GameCanvas.gameMode != 3) {
                                if (activeBoard.mode == 0) {
                                    activeUnit.makeLeader();
                                } else if (phase == 8) {
                                    activeBoard.enemy.focus.makeLeader();
                                } else {
                                    activeBoard.enemy.stopMove(false);
                                }
                            }
                            if (!replaying) {
                                GameCanvas.setInstant(true);
                                GameCanvas.updateCamera(true);
                                // 10000 is the base for step 5's countdown; see the thresholds
                                // there. A home kickoff with cutscenes instead plays step 2 from
                                // call 0.
                                lineCount = 10000;
                                switching = false;
                                autoSwitch = false;
                                if (GameCanvas.optionOne && phase == 1 && activeLane == active2.side) {
                                    lineCount = 0;
                                    defaultLine = 2;
                                } else {
                                    defaultLine = 5;
                                }
                                GameCanvas.resetKeys();
                                // Shootout against controlMode 1: the camera moves to one of two
                                // fixed points, depending on mirrored.
                                if (phase == 8 && activeBoard.mode == 1) {
                                    if (activeBoard.mirrored) {
                                        GameCanvas.scrollTo(false, 2127, 626, 12, -1);
                                    } else {
                                        GameCanvas.scrollTo(false, 645, 1130, 12, -1);
                                    }
                                }
                            }
                            // Resuming from lesson 44: savedLesson, stored in situation 10, picks
                            // which lesson and text to show again.
                            if (GameCanvas.gameMode == 6 && activeLane == 0 && lastAction == 44) {
                                if (pressX == 2) {
                                    dispatchMessage(pressX, speedFactor == 0 ? 404 : 420);
                                } else if (pressX == 4) {
                                    dispatchMessage(pressX, 405);
                                } else if (pressX == 7) {
                                    dispatchMessage(6, 406);
                                } else if (pressX == 11) {
                                    if (lastKey == 3) {
                                        dispatchMessage(19, 422);
                                    } else {
                                        dispatchMessage(pressX, 408);
                                    }
                                } else if (pressX == 14) {
                                    dispatchMessage(pressX, 420);
                                } else if (pressX == 16) {
                                    dispatchMessage(pressX, 421);
                                } else if (pressX == 19) {
                                    dispatchMessage(pressX, 422);
                                } else if (pressX == 9) {
                                    dispatchMessage(pressX, 412);
                                }
                            }
                            return true;
                        }
                        // Deferred kickoff intro. The camera cuts to one stadium point and pans to
                        // another, with the two points swapped when the ball is at negative X.
                        if (phase == 1) {
                            int cameraX = GameCanvas.speedLevel == 0 ? 480 : GameCanvas.speedLevel == 1 ? 448 : 2096;
                            int cameraY = GameCanvas.speedLevel == 0 ? 480 : GameCanvas.speedLevel == 1 ? 480 : 96;
                            int viewX = GameCanvas.speedLevel == 0 ? 736 : GameCanvas.speedLevel == 1 ? 656 : 2336;
                            int viewY = GameCanvas.speedLevel == 0 ? 400 : GameCanvas.speedLevel == 1 ? 400 : 160;
                            if (Actor.playerActor.posX < 0) {
                                int swapX = cameraX;
                                cameraX = viewX;
                                viewX = swapX;
                                int swapY = cameraY;
                                cameraY = viewY;
                                viewY = swapY;
                            }
                            GameCanvas.scrollTo(true, cameraX, cameraY, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, viewX, viewY, 3, -1);
                            GameCanvas.setTransition(2, 2);
                            GameCanvas.message = null;
                            int messageCount = 4;
                            GameCanvas.messageIndex = 364;
                            // A random kickoff message, 364 plus a draw from 0..messageCount - 1.
                            GameCanvas.messageIndex += GameCanvas.randomRange(0, messageCount - 1);
                            GameCanvas.message = GameCanvas.strings[GameCanvas.messageIndex];
                            GameCanvas.resetKeys();
                            GameCanvas.refreshScreen();
                            applyAction(18, activeLane, 0, 1536);
                        } else {
                            // The deferred situation 4 case opens screen 107 instead.
                            GameCanvas.setState(2);
                            GameCanvas.setState2(107);
                        }
                        return true;
                    case 5:
                        if (activeBoard.mode == 0) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    enterState(8);
                                } else if (phase != 7 && phase != 6) {
                                    // Situations 3 to 5 wait 30 calls past the 10000 base, or any
                                    // key. Situation 5 starts the kick directly. The others pick a
                                    // receiver, aim at its projected screen position, and move to
                                    // step 6.
                                    if (lineCount > 10030 || GameCanvas.anyKeyDown()) {
                                        if (phase == 5) {
                                            beginRetreat();
                                        } else if (phase == 4) {
                                            // Situation 4 takes the first free unit found from
                                            // slot 3 with the arguments 11, 1.
                                            cursorUnit = activeBoard.units[findFreeUnitInRange(activeLane, 3, 11, 1)];
                                        } else if (activeUnit.findSlot(activeUnit.dir, 4)) {
                                            cursorUnit = activeBoard.units[Unit.spawnSide];
                                        } else {
                                            int nearest = activeBoard.nearestUnit(savedX, savedY, true);
                                            cursorUnit = activeBoard.units[nearest];
                                        }
                                        globalCooldown = 0;
                                        if (phase != 5) {
                                            aimX = cursorUnit.posX;
                                            aimY = cursorUnit.posY;
                                            GameCanvas.toScreen(aimX, aimY, 0);
                                            aimX = GameCanvas.targetX;
                                            aimY = GameCanvas.targetY;
                                            skipped = false;
                                            lineCount = 10000;
                                            defaultLine = 6;
                                        }
                                        if (phase != 5) {
                                            GameCanvas.scrollTo(false, aimX, aimY, 12, -1);
                                        }
                                    }
                                } else if (isHomeTurn()) {
                                    autoSwitch = false;
                                    if (GameCanvas.isKeyPressed(768)) {
                                        beginRetreat();
                                    } else if (GameCanvas.isKeyPressed(1024)) {
                                        enterState(8);
                                    } else if (GameCanvas.isKeyPressed(2048)) {
                                        enterState(8);
                                        switching = true;
                                    }
                                } else {
                                    beginRetreat();
                                }
                            } else {
                                // Lesson phases 0 and 1 hand the kickoff back by setting situation
                                // 0.
                                if (GameCanvas.gameMode == 6 && (speedFactor == 0 || speedFactor == 1)) {
                                    phase = 0;
                                    return false;
                                }
                                int receiverIndex = findFreeUnitInRange(activeLane, activeUnit.index - 1, 0, -1);
                                cursorUnit = activeBoard.units[receiverIndex];
                                if (phase == 2) {
                                    if (activeBoard == activeAi) {
                                        // For situation 2, the non-active team's unit 10 is moved
                                        // to Y -22000.
                                        active2.units[10].posY = -22000;
                                    } else {
                                        activeAi.units[10].posY = -22000;
                                    }
                                }
                                if (GameCanvas.isKeyPressed(256)) {
                                    Unit.actionLevel = 0;
                                    activeUnit.scaleDifficulty(activeUnit.arena.units[receiverIndex].posX, activeUnit.arena.units[receiverIndex].posY, -1);
                                }
                            }
                        } else {
                            if (phase == 2) {
                                if (activeBoard == activeAi) {
                                    active2.units[10].posY = -22000;
                                } else {
                                    activeAi.units[10].posY = -22000;
                                }
                            }
                            // Non-controlMode-0 sides wait 45 calls in the shootout, 25 for
                            // situation 3, and 55 otherwise. Key 256 ends the wait early except in
                            // the shootout; lessons never wait. Keys 64 and 4 set spin to -1 or +1
                            // during the wait, and keys 1 or 16 clear it.
                            if (lineCount <= (phase == 8 ? 10045 : phase == 3 ? 10025 : 10055)
                                    && (!GameCanvas.isKeyPressed(256) || phase == 8) && GameCanvas.gameMode != 6) {
                                if (rightReady) {
                                    if (GameCanvas.isKeyPressed(64)) {
                                        counterLeft = -1;
                                    } else if (GameCanvas.isKeyPressed(4)) {
                                        counterLeft = 1;
                                    } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(16)) {
                                        counterLeft = 0;
                                    }
                                }
                            } else {
                                enterState(11);
                            }
                        }
                        return false;
                    case 6:
                        if (phase != 5 && !autoSwitch) {
                            // When several keys are pressed, the last check wins, so key 4 beats
                            // 64, which beats 16, which beats 1.
                            int direction = -1;
                            if (GameCanvas.isKeyPressed(1)) {
                                direction = 1;
                            }
                            if (GameCanvas.isKeyPressed(16)) {
                                direction = 5;
                            }
                            if (GameCanvas.isKeyPressed(64)) {
                                direction = 7;
                            }
                            if (GameCanvas.isKeyPressed(4)) {
                                direction = 3;
                            }
                            if (direction != -1 && cursorUnit.findSlot(direction, 4)) {
                                cursorUnit = activeBoard.units[Unit.spawnSide];
                            }
                            aimX = cursorUnit.posX;
                            aimY = cursorUnit.posY;
                            GameCanvas.toScreen(aimX, aimY, 0);
                            aimX = GameCanvas.targetX;
                            aimY = GameCanvas.targetY;
                            // The projected aim is kept at least 120 by 160 before converting back
                            // to world coordinates.
                            aimX = Math.max(120, aimX);
                            aimY = Math.max(160, aimY);
                            GameCanvas.scrollTo(false, aimX, aimY, 12, -1);
                            GameCanvas.convertTouch(aimX, aimY);
                            targetX = GameCanvas.isoX << 8;
                            targetY = GameCanvas.isoY << 8;
                            if (phase != 3) {
                                Unit.actionPhase = 2;
                                Unit.actionLevel = 0;
                                // One power bar per 10240 world units to the target.
                                Unit.powerBars = GameCanvas.approxLength(targetX - Actor.playerActor.posX, targetY - Actor.playerActor.posY) / 10240;
                            }
                            // Shooting is offered only in situations 7 and 8, and only when the
                            // controlled unit's aim range check passes.
                            enabled = (phase == 8 || phase == 7) && Unit.leader != null && Unit.leader.computeAimRange();
                            // Key 256 is a short pass (phase 1, state 7). Key 512, or 1024 when
                            // the taker is unit 0, charges a long ball (state 10). Otherwise 1024
                            // shoots, and 2048, possible only in situation 7, shoots with
                            // specialShot set.
                            if (pendingUpdate && GameCanvas.isKeyPressed(256) || pendingReset && GameCanvas.isKeyPressed(512)
                                    || pendingReset && activeUnit != null && activeUnit.index == 0 && GameCanvas.isKeyPressed(1024)
                                    || enabled && GameCanvas.isKeyPressed(1024) || enabled && GameCanvas.isKeyPressed(2048) && phase == 7) {
                                if (GameCanvas.isKeyPressed(256)) {
                                    Unit.actionPhase = 1;
                                    enterState(7);
                                } else if (!GameCanvas.isKeyPressed(512) && (activeUnit == null || activeUnit.index != 0 || !GameCanvas.isKeyPressed(1024))) {
                                    if (GameCanvas.isKeyPressed(1024)) {
                                        enterState(8);
                                    } else if (GameCanvas.isKeyPressed(2048)) {
                                        enterState(8);
                                        switching = true;
                                    }
                                } else {
                                    enterState(10);
                                }
                            }
                        } else {
                            // Free cursor aiming for corners or freeAiming. The cursor moves in
                            // world units: 3072 per axis for directions 0 and 4, 1024 for 2 and 6,
                            // 2048 for straight moves.
                            int candidateX = GameCanvas.lastIndex;
                            int candidateY = GameCanvas.formSelect;
                            int direction = -1;
                            if (GameCanvas.isKeyHeld(16385)) {
                                candidateY = GameCanvas.formSelect - 3072;
                                candidateX = GameCanvas.lastIndex + 3072;
                                direction = 0;
                            } else if (GameCanvas.isKeyHeld(65552)) {
                                candidateX = GameCanvas.lastIndex - 3072;
                                candidateY = GameCanvas.formSelect + 3072;
                                direction = 4;
                            } else if (GameCanvas.isKeyHeld(131136)) {
                                direction = 6;
                                candidateY = GameCanvas.formSelect - 1024;
                                candidateX = GameCanvas.lastIndex - 1024;
                            } else if (GameCanvas.isKeyHeld(32772)) {
                                candidateX = GameCanvas.lastIndex + 1024;
                                candidateY = GameCanvas.formSelect + 1024;
                                direction = 2;
                            } else if (GameCanvas.isKeyHeld(2)) {
                                direction = 1;
                                candidateX = GameCanvas.lastIndex + 2048;
                            } else if (GameCanvas.isKeyHeld(128)) {
                                direction = 7;
                                candidateY = GameCanvas.formSelect - 2048;
                            } else if (GameCanvas.isKeyHeld(8)) {
                                candidateY = GameCanvas.formSelect + 2048;
                                direction = 3;
                            } else if (GameCanvas.isKeyHeld(32)) {
                                direction = 5;
                                candidateX = GameCanvas.lastIndex - 2048;
                            }
                            int accepted = 0;
                            // A corner cursor is accepted within 148480 of the ball and beyond
                            // minDistance in X. With free aim, a kick in the defenders' half must
                            // stay beyond the smaller of |restartX| and minDistance; any other
                            // free kick must stay ahead of the spot toward goal.
                            if (phase == 5 && GameCanvas.approxLength(candidateX - Actor.playerActor.posX, candidateY - Actor.playerActor.posY) < 148480
                                    && GameCanvas.abs(candidateX) > GameCanvas.minDistance) {
                                accepted = 1;
                            } else if (autoSwitch) {
                                if (activeLane == globalCounter && savedX > 0 || activeLane != globalCounter && savedX < 0) {
                                    accepted = GameCanvas.abs(candidateX) > Math.min(GameCanvas.abs(savedX), GameCanvas.minDistance) ? 1 : 0;
                                } else {
                                    accepted = activeLane == globalCounter && candidateX > savedX || activeLane != globalCounter && candidateX < savedX ? 1 : 0;
                                }
                            }
                            if (accepted != 0) {
                                GameCanvas.lastIndex = candidateX;
                                GameCanvas.formSelect = candidateY;
                                // Clamped to ±135168 in X and ±86016 in Y. Diagonals 0 and 4 get a
                                // 1024 nudge along the other axis when clamped.
                                if (GameCanvas.abs(candidateX) > 135168) {
                                    GameCanvas.lastIndex = candidateX < 0 ? -135168 : 135168;
                                    if (direction == 0) {
                                        GameCanvas.formSelect += 1024;
                                    } else if (direction == 4) {
                                        GameCanvas.formSelect -= 1024;
                                    }
                                }
                                if (GameCanvas.abs(candidateY) > 86016) {
                                    GameCanvas.formSelect = candidateY < 0 ? -86016 : 86016;
                                    if (direction == 0) {
                                        GameCanvas.lastIndex -= 1024;
                                    } else if (direction == 4) {
                                        GameCanvas.lastIndex += 1024;
                                    }
                                }
                            }
                            GameCanvas.aimDistance = GameCanvas.approxLength(GameCanvas.lastIndex - Actor.playerActor.posX, GameCanvas.formSelect - Actor.playerActor.posY);
                            GameCanvas.toScreen(GameCanvas.lastIndex, GameCanvas.formSelect, 0);
                            GameCanvas.lastDirection = GameCanvas.targetX;
                            GameCanvas.aiLevel = GameCanvas.targetY;
                            GameCanvas.pendingShot = true;
                            GameCanvas.scrollTo(false, GameCanvas.lastDirection, GameCanvas.aiLevel, 12, -1);
                            // One bar per 9898 world units, never fewer than one: 49490 gives 5.
                            int bars = GameCanvas.aimDistance / 9898;
                            Unit.actionPhase = 7;
                            Unit.actionLevel = 0;
                            Unit.powerBars = bars == 0 ? 1 : bars;
                            targetX = GameCanvas.lastIndex;
                            targetY = GameCanvas.formSelect;
                            if (!GameCanvas.isKeyPressed(256) && !GameCanvas.isKeyPressed(512)) {
                                if (isHomeTurn() && GameCanvas.isKeyPressed(3072)) {
                                    resetBattle();
                                }
                            } else {
                                // Near the middle (|nextY| below 32896), the target is scattered
                                // by 4..6 << 8, that is 1024 to 1536, on each axis.
                                if (GameCanvas.abs(GameCanvas.formSelect) < 32896) {
                                    int spreadX = GameCanvas.randomRange(4, 6);
                                    targetX = GameCanvas.randomRange(GameCanvas.lastIndex - (spreadX << 8), GameCanvas.lastIndex + (spreadX << 8));
                                    int spreadY = GameCanvas.randomRange(4, 6);
                                    targetY = GameCanvas.randomRange(GameCanvas.formSelect - (spreadY << 8), GameCanvas.formSelect + (spreadY << 8));
                                }
                                Actor.SAFE_ACTOR.setFrameRange(43, false);
                                // targetX and targetY are already taken, so moving nextX and nextY
                                // afterwards does not change where this kick goes.
                                if (GameCanvas.isKeyPressed(256)) {
                                    GameCanvas.lastIndex = activeAi.mirrored ? -106496 : 106496;
                                    GameCanvas.formSelect = 256;
                                    GameCanvas.directShot = true;
                                    enterState(10);
                                } else if (GameCanvas.isKeyPressed(512)) {
                                    enterState(10);
                                    GameCanvas.lastIndex = activeAi.mirrored ? -106496 : 106496;
                                    GameCanvas.formSelect = 256;
                                }
                            }
                        }
                        return false;
                    case 7:
                        if (GameCanvas.atTarget) {
                            // The special shot sends the taker toward the partner's facing, at a
                            // tenth of the spot-to-goal distance, and plays step 13 before the
                            // kick.
                            if (switching && isHomeTurn()) {
                                Unit.setVelocity(GameCanvas.approxLength(((1 - activeLane == globalCounter ? -520 : 520) << 8) - savedX, 0 - savedY) / 10, lastUnit.dir);
                                activeUnit.selected = false;
                                activeUnit.moveToWith(savedX + Unit.moveDx, savedY + Unit.moveDy, true);
                                enterState(13);
                                lineCount = 0;
                            } else {
                                enterState(11);
                            }
                        } else if (phase != 5 && !autoSwitch) {
                            // Charging while the animation runs: phase 3 caps at 12, free-aim
                            // phase 7 at 15.
                            if (Unit.actionPhase == 3 && GameCanvas.isKeyHeld(1024) && Unit.actionLevel < 12) {
                                Unit.actionLevel += 2;
                                if (Unit.actionLevel > 12) {
                                    Unit.actionLevel = 12;
                                }
                            }
                        } else if (Unit.actionPhase == 7 && (GameCanvas.isKeyHeld(512) || GameCanvas.isKeyHeld(256)) && Unit.actionLevel < 15) {
                            Unit.actionLevel += 2;
                            if (Unit.actionLevel > 15) {
                                Unit.actionLevel = 15;
                            }
                        }
                        return true;
                    case 8:
                        if (GameCanvas.atTarget) {
                            enterState(9);
                        }
                        return false;
                    case 9:
                        // In free kicks key 768 cancels the aim. Otherwise key 1024 moves on to
                        // charging.
                        if (phase != 7 && phase != 6 || !GameCanvas.isKeyPressed(768)) {
                            if (GameCanvas.isKeyPressed(1024)) {
                                enterState(10);
                            }
                            return false;
                        }
                        resetBattle();
                        return false;
                    case 10:
                        // build up kick power while the key is held
                        if (Unit.actionPhase == 2) {
                            // Phase 2 charges while 512 is held (or 1024 for unit 0), stopping at
                            // 12. Phase 3 charges on 1024. Phase 7 stops at 15 and goes straight
                            // to step 7, skipping enterState.
                            if (!GameCanvas.isKeyHeld(512) && (activeUnit == null || activeUnit.index != 0 || !GameCanvas.isKeyHeld(1024))
                                    || Unit.actionLevel >= 12) {
                                enterState(7);
                            } else {
                                Unit.actionLevel += 2;
                                if (Unit.actionLevel > 12) {
                                    Unit.actionLevel = 12;
                                }
                            }
                        } else if (Unit.actionPhase == 3) {
                            if (GameCanvas.isKeyHeld(1024) && Unit.actionLevel < 12) {
                                Unit.actionLevel += 2;
                                if (Unit.actionLevel > 12) {
                                    Unit.actionLevel = 12;
                                }
                            } else {
                                skipped = false;
                                enterState(7);
                            }
                        } else if (Unit.actionPhase == 7) {
                            if (!GameCanvas.isKeyHeld(512) && !GameCanvas.isKeyHeld(256)
                                    && (activeUnit == null || activeUnit.index != 0 || !GameCanvas.isKeyHeld(1024))
                                    || Unit.actionLevel >= 15) {
                                defaultLine = 7;
                                GameCanvas.scrollTo(false, activeUnit.screenX, activeUnit.screenY, 48, activeUnit.dir);
                            } else {
                                Unit.actionLevel += 2;
                                if (Unit.actionLevel > 15) {
                                    Unit.actionLevel = 15;
                                }
                            }
                        }
                        return true;
                    case 11:
                        if (activeBoard.mode == 0) {
                            if (switching && lastUnit != null) {
                                lastUnit.idleTimer = -1;
                                lastUnit = null;
                            }
                            if (Unit.actionPhase == 1) {
                                if (phase == 3) {
                                    activeUnit.applyImpulse(targetX, targetY, 0);
                                } else {
                                    // A pass target more than 66560 away is replaced by a point in
                                    // the same direction, built from a length-256 velocity shifted
                                    // by 8.
                                    if (GameCanvas.approxLength(targetX - Actor.playerActor.posX, targetY - Actor.playerActor.posY) > 66560) {
                                        Unit.setSpeedVelocityTo(256, targetX - Actor.playerActor.posX, targetY - Actor.playerActor.posY);
                                        targetX = Actor.playerActor.posX + (Unit.moveDx << 8);
                                        targetY = Actor.playerActor.posY + (Unit.moveDy << 8);
                                    }
                                    activeUnit.scaleDifficulty(targetX, targetY, -1);
                                }
                            } else if (Unit.actionPhase == 2) {
                                // Speed is 10240 per charge level, so level 12 gives 122880.
                                Unit.setSpeedVelocityTo(10240 * Unit.actionLevel, targetX - Actor.playerActor.posX >> 4, targetY - Actor.playerActor.posY >> 4);
                                activeUnit.applyImpulse(Actor.playerActor.posX + Unit.moveDx, Actor.playerActor.posY + Unit.moveDy, 0);
                            } else if (Unit.actionPhase == 7) {
                                // 9898 per level matches the per-bar scale used while aiming.
                                // Level 15 gives 148470, just inside the 148480 corner radius.
                                int power = 9898 * Unit.actionLevel;
                                if (GameCanvas.directShot) {
                                    Unit.setSpeedVelocityTo(power, targetX - Actor.playerActor.posX >> 8, targetY - Actor.playerActor.posY >> 8);
                                    activeUnit.scaleDifficulty(Actor.playerActor.posX + Unit.moveDx, Actor.playerActor.posY + Unit.moveDy, -1);
                                    GameCanvas.directShot = false;
                                } else {
                                    Unit.setSpeedVelocityTo(power, targetX - Actor.playerActor.posX >> 8, targetY - Actor.playerActor.posY >> 8);
                                    activeUnit.applyImpulse(Actor.playerActor.posX + Unit.moveDx, Actor.playerActor.posY + Unit.moveDy, 0);
                                }
                            } else if (Unit.actionPhase == 3) {
                                // The special shot moves the slider 18 toward sliderMid + 45: down
                                // when the offset is below 45, up otherwise.
                                if (switching) {
                                    switching = false;
                                    int sliderStep = 18;
                                    if (GameCanvas.sliderX - GameCanvas.initialTime < 45) {
                                        sliderStep = -sliderStep;
                                    }
                                    GameCanvas.sliderX += sliderStep;
                                }
                                // Chase speed scales linearly with charge, reaching 13312 at level
                                // 12.
                                activeUnit.chase(13312 * Unit.actionLevel / 12);
                            }
                            // Phase and bars are cleared so the next set piece starts with no
                            // charge.
                            Unit.actionPhase = 0;
                            Unit.powerBars = 0;
                        } else {
                            // AI kick: earlier commands for the taker are dropped before one new
                            // command is queued.
                            activeBoard.clearCommandsFor(activeUnit.index);
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    activeBoard.queueCommand(activeUnit.index, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                } else if (phase == 5 && GameCanvas.randomRange(0, 10) != 0) {
                                    if (activeUnit.findSlot(activeUnit.dir, 1)) {
                                        activeBoard.queueCommand(activeUnit.index, 3, Unit.spawnX, Unit.spawnY, 5120);
                                    } else {
                                        activeBoard.queueCommand(activeUnit.index, 3, savedX > 0 ? 121856 : -121856, 0, 5120);
                                    }
                                } else if (phase == 4) {
                                    if (GameCanvas.randomRange(0, 7) != 0) {
                                        activeBoard.queueCommand(activeUnit.index, 3, GameCanvas.randomRange(-100, 100) << 8,
                                                GameCanvas.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Actor mate = activeBoard.units[GameCanvas.randomRange(2, 3)];
                                        activeBoard.queueCommand(activeUnit.index, 2, mate.posX, mate.posY, 0);
                                    }
                                } else if (phase == 3) {
                                    // Tries the teammate search left, then right, of the facing
                                    // direction, then straight ahead. foundX and foundY are used
                                    // whatever the result.
                                    if (!activeUnit.findSlot(activeUnit.dir - 1 & 7, 0) && !activeUnit.findSlot(activeUnit.dir + 1 & 7, 0)) {
                                        activeUnit.findSlot(activeUnit.dir, 0);
                                    }
                                    activeBoard.queueCommand(activeUnit.index, 3, Unit.spawnX, Unit.spawnY, 0);
                                } else if (activeUnit.computeAimRange()) {
                                    if (GameCanvas.randomRange(0, 9) <= 5) {
                                        activeBoard.queueCommand(activeUnit.index, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                    } else {
                                        activeUnit.findSlot(activeUnit.dir, 0);
                                        activeBoard.queueCommand(activeUnit.index, 2, Unit.spawnX, Unit.spawnY, 0);
                                    }
                                } else {
                                    activeUnit.findSlot(activeUnit.dir, 1);
                                    activeBoard.queueCommand(activeUnit.index, 3, Unit.spawnX, Unit.spawnY, 5120);
                                }
                            } else {
                                // Lesson variant 4 hands the kickoff back by setting situation 0.
                                if (GameCanvas.gameMode == 6 && lastKey == 4) {
                                    phase = 0;
                                    return false;
                                }
                                activeUnit.idleTimer = 9;
                                activeBoard.queueCommand(activeUnit.index, 2, activeUnit.arena.units[findFreeUnitInRange(activeLane, activeUnit.index - 1, 0, -1)].posX,
                                        activeUnit.arena.units[findFreeUnitInRange(activeLane, activeUnit.index - 1, 0, -1)].posY, 0);
                            }
                        }
                        return false;
                    case 12:
                        // substitution scene
                        if (!replaying && lineCount == 1) {
                            Actor.crashFx.posX = GameCanvas.lastSelected == globalCounter ? -5120 : 5120;
                            Actor.crashFx.posY = -91136;
                            Actor.shadowFx.posX = 0;
                            Actor.shadowFx.posY = -91136;
                            Actor.playerVehicle.posX = Actor.crashFx.posX / 2;
                            Actor.playerVehicle.posY = -91136;
                            Actor.playerVehicle.velX = Actor.playerVehicle.velY = 0;
                            GameCanvas.focusOn(true, Actor.shadowFx, false);
                            GameCanvas.updateCamera(true);
                            Actor.crashFx.setFrameRange(8, false);
                            Actor.shadowFx.setFrameRange(10, false);
                            Actor.playerVehicle.setFrameRange(255, true);
                            Actor.playerVehicle.visible = false;
                            // The incoming player is subsList[6 * subTeam + 5 - done]: slot 5 for
                            // the first substitution, slot 4 for the second.
                            Unit incoming = boards[GameCanvas.lastSelected].units[GameCanvas.formationData[6 * GameCanvas.lastSelected + 5 - GameCanvas.channelMap[GameCanvas.lastSelected]]];
                            // The incoming player randomly takes one of two entry routes, with
                            // control disabled until its AI state ends.
                            if (GameCanvas.randomRange(0, 9) < 5) {
                                incoming.posX = 2560;
                                incoming.posY = -73216;
                                incoming.idleTimer = 29;
                                incoming.isPlayer = false;
                            } else {
                                incoming.posX = -17920;
                                incoming.posY = -57856;
                                incoming.spawnTick = -2;
                                incoming.rallyTick = -11;
                                incoming.idleTimer = 30;
                                incoming.isPlayer = false;
                            }
                            boards[GameCanvas.lastSelected].needsReplan[GameCanvas.formationData[6 * GameCanvas.lastSelected + 5 - GameCanvas.channelMap[GameCanvas.lastSelected]]] = true;
                            GameCanvas.resetKeys();
                        }
                        // After 75 calls setup runs, and setup performs the actual swap.
                        if (lineCount == 75) {
                            startPhase(4);
                            lineCount = 0;
                        }
                        if (replaying && replayIndex == 8) {
                            GameCanvas.toScreen(savedX, savedY, 0);
                            GameCanvas.scrollTo(true, GameCanvas.targetX, GameCanvas.targetY, 1, -1);
                            GameCanvas.updateCamera(true);
                        }
                        Actor.playerVehicle.think();
                        return false;
                    case 13:
                        activeUnit.think();
                        // stepTimer was set to 0 when this step began, so call 3 fires once. The
                        // effect spawns where the taker ran to, the taker regains the ball, and
                        // the kick is executed.
                        if (lineCount == 3) {
                            lastUnit.setAnim(11);
                            Unit.setVelocity(GameCanvas.approxLength(((1 - activeLane == globalCounter ? -520 : 520) << 8) - savedX, 0 - savedY) / 10, lastUnit.dir);
                            Actor.launchToward(5, savedX + Unit.moveDx, savedY + Unit.moveDy, 0, -1, -1);
                            lastUnit.think();
                            activeUnit.selected = true;
                            enterState(11);
                        }
                        return true;
                    case 14:
                        if (replaying && replayIndex == 1) {
                            GameCanvas.focusOn(true, activeUnit, false);
                            GameCanvas.updateCamera(true);
                        }
                        if (replaying && replayIndex == 8) {
                            followReplay();
                        }
                        // Live play jumps to aiming, with the 10000 countdown base.
                        if (!replaying && lineCount == 1) {
                            lineCount = 10000;
                            defaultLine = 5;
                        }
                        return true;
                    case 15:
                        // Kept set on every call so the aim marker stays visible until the
                        // animation ends.
                        GameCanvas.pendingShot = true;
                        if (GameCanvas.atTarget) {
                            defaultLine = 6;
                        }
                        return false;
                    case 16:
                        if (replaying && replayIndex == 1) {}
                        if (replaying && replayIndex == 8) {
                            GameCanvas.setInstant(true);
                            GameCanvas.updateCamera(true);
                            lineCount = 10000;
                        }
                        return true;
                    default:
                        return true;
                }
            case 9:
                switch (defaultLine) {
                    case 0:
                        // The camera moves to the fixed point only once the ball has stopped and
                        // no input is awaited.
                        if (Actor.playerActor.velX == 0 && Actor.playerActor.velY == 0 && !halted) {
                            GameCanvas.scrollTo(false, 1171, 806, 3, -1);
                        }
                        if (lineCount >= 5 && Unit.leader != null) {
                            Unit.leader.releaseSelection();
                            Actor.placeAt(Actor.playerActor.posX, Actor.playerActor.posY);
                        }
                        if (lineCount == 50 && GameCanvas.canContinue()) {
                            if (GameCanvas.isRoundOver()) {
                                GameCanvas.playSound2(8);
                            } else {
                                GameCanvas.playSound2(8);
                            }
                        }
                        return false;
                    default:
                        return false;
                }
            case 10:
                // The current lesson and step are saved before lesson 44 replaces them; the setup
                // step reads savedLesson to resume.
                pressX = lastAction;
                pressY = timeOffset;
                dispatchMessage(44, 426);
                break;
            // Ceremony sequence. Each stage sets a stadium-specific camera and applies the next
            // action number. Key 4352 skips a stage.
            case 11:
                if (GameCanvas.speedLevel == 0) {
                    GameCanvas.scrollTo(false, 2224, 512, 4, -1);
                } else if (GameCanvas.speedLevel == 1) {
                    GameCanvas.scrollTo(false, 1760, 144, 4, -1);
                } else if (GameCanvas.speedLevel == 2) {
                    GameCanvas.scrollTo(false, 1952, 336, 4, -1);
                }
                applyAction(12, globalCounter, 0, 0);
                lineCount = 0;
                GameCanvas.showHint = false;
                GameCanvas.fadeLevel = 100;
                Actor.rightWheel.setFrameRange(0, true);
                return false;
            case 12:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        if (GameCanvas.speedLevel == 0) {
                            GameCanvas.scrollTo(true, 1584, 256, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 1456, 288, 4, -1);
                        } else if (GameCanvas.speedLevel == 1) {
                            GameCanvas.scrollTo(true, 560, 464, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 784, 400, 4, -1);
                        } else if (GameCanvas.speedLevel == 2) {
                            GameCanvas.scrollTo(true, 512, 512, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 672, 448, 4, -1);
                        }
                        applyAction(13, globalCounter, 0, 0);
                        lineCount = 0;
                        GameCanvas.showHint = false;
                        GameCanvas.fadeLevel = 100;
                        Actor.rightWheel.setFrameRange(0, true);
                    }
                    return false;
                }
            case 13:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        if (GameCanvas.speedLevel == 2) {
                            GameCanvas.scrollTo(true, 2224, 96, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 2368, 160, 3, -1);
                            applyAction(14, globalCounter, 0, 0);
                            lineCount = 0;
                        } else if (GameCanvas.speedLevel == 1) {
                            GameCanvas.scrollTo(true, 1670, 288, 6, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 1670, 400, 3, -1);
                            applyAction(15, globalCounter, 0, 0);
                        } else if (GameCanvas.speedLevel == 0) {
                            GameCanvas.scrollTo(true, 768, 416, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.scrollTo(false, 768, 688, 3, -1);
                            applyAction(15, globalCounter, 0, 0);
                            lineCount = 0;
                        }
                    }
                    return false;
                }
            case 14:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        GameCanvas.scrollTo(true, 1670, 208, 6, -1);
                        GameCanvas.updateCamera(true);
                        GameCanvas.scrollTo(false, 1670, 400, 3, -1);
                        applyAction(15, globalCounter, 0, 0);
                        lineCount = 0;
                    }
                    return false;
                }
            case 15:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (GameCanvas.speedLevel != 0 && lineCount == 100) {
                        Actor.debrisFx.setFrameRange(2, false);
                    }
                    // Stadium 0 waits 200 calls, other stadiums 220. On other stadiums a ceremony
                    // pose starts at call 100.
                    if (skipped != 0 || lineCount >= 200 + (GameCanvas.speedLevel == 0 ? 0 : 20)) {
                        int lineY = -75776;
                        int sideSign = GameCanvas.flipView ? -1 : 1;
                        // line both teams up
                        if (GameCanvas.speedLevel != 0) {
                            int lineX = 210;
                            for (int i = 0; i < 11; i++) {
                                Unit home = active2.units[i];
                                // Both rows stand side by side, with away 2560 behind. X is (210 +
                                // (11 - index) * 10) << 8: index 0 gets 81920, index 10 gets
                                // 56320. Velocity, gravity and drag are zeroed so no unit drifts
                                // out of line.
                                home.posX = lineX + (11 - home.index) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.gravity = 0;
                                home.dragY = 0;
                                home.dragX = 0;
                                Unit away = activeAi.units[i];
                                away.posX = lineX + (11 - away.index) * 10 << 8;
                                away.posY = lineY + 2560;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.gravity = 0;
                                away.dragY = 0;
                                away.dragX = 0;
                            }
                            Actor.shadowFx.posX = 0;
                            Actor.shadowFx.posY = -75776;
                            Actor.shadowFx.setFrameRange(0, false);
                            applyAction(17, globalCounter, 0, 0);
                            GameCanvas.setTransition(0, 2);
                            lineCount = 0;
                            GameCanvas.scrollTo(true, 1152, 560, 0, -1);
                            GameCanvas.updateCamera(true);
                        } else {
                            for (int i = 0; i < 11; i++) {
                                Unit home = active2.units[i];
                                // Home and away are mirrored across X = 0 by sideSign: index 0 at
                                // ±30720, index 10 at ±5120.
                                home.posX = sideSign * (12 - home.index) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.gravity = 0;
                                home.dragY = 0;
                                home.dragX = 0;
                                home.stopMove(true);
                                Unit away = activeAi.units[i];
                                away.posX = -sideSign * (12 - away.index) * 10 << 8;
                                away.posY = lineY;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.gravity = 0;
                                away.dragY = 0;
                                away.dragX = 0;
                                away.stopMove(true);
                            }
                            Actor.shadowFx.posX = 0;
                            Actor.shadowFx.posY = -75776;
                            Actor.shadowFx.setFrameRange(0, false);
                            applyAction(17, globalCounter, 0, 0);
                            GameCanvas.setTransition(0, 2);
                            lineCount = 0;
                            GameCanvas.scrollTo(true, 700, 823, 0, -1);
                            GameCanvas.updateCamera(true);
                        }
                    }
                    return false;
                }
            case 16:
                // A key before call 425 jumps the timer to 425. A key at or after 425, or reaching
                // 822, ends the sequence with resetRound and action 2.
                if (lineCount >= 822 || GameCanvas.isKeyPressed(4352)) {
                    if (lineCount < 425) {
                        lineCount = 425;
                    } else {
                        resetRound();
                        applyAction(2, globalCounter, 0, 1536);
                    }
                }
                return false;
            case 17:
                // On stadiums other than 0, the camera cuts and pans at call 80. The sequence ends
                // at call 280 or on key 4352.
                if (GameCanvas.speedLevel != 0 && lineCount == 80) {
                    GameCanvas.scrollTo(true, 700, 823, 0, -1);
                    GameCanvas.updateCamera(true);
                    GameCanvas.scrollTo(false, 1020, 697, 2, -1);
                }
                if (lineCount >= 280 || GameCanvas.isKeyPressed(4352)) {
                    applyAction(16, globalCounter, 0, 0);
                    GameCanvas.scrollTo(true, 685, 1112, 0, -1);
                    GameCanvas.updateCamera(true);
                }
                return false;
            case 18:
                // The kick-off intro after a goal (situation 1, step 4) ends once the camera's pan
                // arrives, or on key 4352; the kick-off follows as after the ceremony.
                if (GameCanvas.atTarget || GameCanvas.isKeyPressed(4352)) {
                    applyAction(2, activeLane, 0, 1536);
                }
                return false;
            default:
                break;
        }
        return false;
    }

    public static boolean isTargetInRange() {
        // True only in phase 7 with subState 5..10 and computeAimRange passing. The cursor must be
        // on the positive-x half when activeLane equals activeSide, and on the negative half
        // otherwise. activeUnit is null-checked before computeAimRange is called.
        return phase == 7
            && (activeLane == globalCounter && savedX > 0
                || activeLane != globalCounter && savedX < 0)
            && activeUnit != null
            && activeUnit.computeAimRange()
            && defaultLine >= 5
            && defaultLine < 11;
    }

    public static int computeAimAngle() {
        // Positions carry 8 fractional bits. The goal x is ±520 << 8 = ±133120, and the final >> 8
        // returns whole units. The goal's sign flips when the opposite lane is activeSide.
        return GameCanvas.approxLength(
                   ((1 - activeLane == globalCounter ? -520 : 520) << 8)
                       - savedX,
                   0 - savedY) >> 8;
    }

    private static void computeMapBounds() {
        // This runs once and then does nothing until isDefeated is cleared elsewhere.
        if (locked) {
            return;
        }
        GameCanvas.toScreen(resultX, pauseTimer, 0);
        int screenX = GameCanvas.targetX;
        int screenY = GameCanvas.targetY;
        GameCanvas.toScreen(savedX, savedY, 0);
        int abs = Math.abs(GameCanvas.targetX - screenX);
        int abs2 = Math.abs(GameCanvas.targetY - screenY);
        // The horizontal distance is halved so the fitted ellipse is twice as wide as it is tall.
        int max = Math.max(abs >> 1, abs2);
        // Take max as the semi-minor axis and 2·max as the semi-major axis. The focal offset is
        // then about √3·max. Read as a length, the nested approxDistance of 256 is about 443
        // (256·√3), so max = 60 puts the foci near ±103.
        int approxDistance = max
            * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8;
        // grow or shrink max until both distances fit its bound
        if (GameCanvas.approxDistance(abs - approxDistance, abs2)
            + GameCanvas.approxDistance(abs + approxDistance, abs2) > max << 2) {
            // The point is inside the ellipse while its two focal distances add up to less than
            // 4·max. Growing stops at the first max that contains the point, or at 110.
            for (; max < 110
                && GameCanvas.approxDistance(abs - approxDistance, abs2)
                    + GameCanvas.approxDistance(abs + approxDistance, abs2) >= max << 2;
                max++, approxDistance = max
                    * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8) {
            }
        } else {
            // Shrinking stops at the first max whose ellipse no longer contains the point, or at
            // 60.
            for (; max > 60
                && GameCanvas.approxDistance(abs - approxDistance, abs2)
                    + GameCanvas.approxDistance(abs + approxDistance, abs2) <= max << 2;
                max--, approxDistance = max
                    * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8) {
            }
        }
        // For example, max = 60 gives gridMax = 116.
        waitTicks = (max - 2) << 1;
        locked = true;
    }

    public static boolean isHomeTurn() {
        return activeLane == 0 && phase == 7 && activeUnit != null
            && activeUnit.computeAimRange();
    }

    private static void focusNextTile() {
        int findFreeUnitInRange = findFreeUnitInRange(activeLane, 10, aiLevel, -1);
        // If the first search finds nothing, retry with a second range.
        if (findFreeUnitInRange == -1) {
            findFreeUnitInRange = findFreeUnitInRange(activeLane, aiLevel - 1, 1, -1);
        }
        lastUnit = boards[activeLane].units[findFreeUnitInRange];
        // Step two places round the 8-direction ring, the way set by the sign of cursorPosY. Then
        // snap to 0, 2, 4 or 6: 2 and 6 stay, 3..5 become 4, and the rest become 0. For example,
        // dirIndex 1 with cursorPosY > 0 gives 3, which snaps to 4.
        int i2 = (activeUnit.dir + (savedY > 0 ? 2 : -2)) & 7;
        if (i2 != 2 && i2 != 6) {
            if (i2 > 2 && i2 < 6) {
                i2 = 4;
            } else {
                i2 = 0;
            }
        }
        // The offset read back from Unit.moveDx/moveDy places the tile beside the cursor.
        Unit.setVelocity(2048, i2);
        lastUnit.posX = savedX + Unit.moveDx;
        lastUnit.posY = savedY + Unit.moveDy;
        Actor unit = lastUnit;
        lastUnit.velY = 0;
        unit.velX = 0;
        // Face the opposite direction, back toward the cursor.
        lastUnit.targetDir = lastUnit.dir = (i2 + 4) & 7;
        lastUnit.setAnim(0);
    }

    private static void toggleFocus() {
        switching = !switching;
        if (switching) {
            focusNextTile();
        } else {
            clearFocus();
        }
    }

    private static void clearFocus() {
        if (lastUnit != null) {
            lastUnit.idleTimer = -1;
            lastUnit = null;
            Actor.playerActor.posX = savedX;
            Actor.playerActor.posY = savedY;
        }
    }

    private static void resetBattle() {
        stopped = false;
        autoSwitch = false;
        switching = false;
        Unit.flagCount = 0;
        defaultLine = 16;
        startPhase(5);
    }

    private static void beginRetreat() {
        if (phase != 7 && phase != 6) {
            if (phase == 5) {
                // 106496 is 416 << 8; its sign follows activeAi.mirrored.
                GameCanvas.lastIndex = activeAi.mirrored ? -106496 : 106496;
                GameCanvas.formSelect = 256;
            }
        } else {
            limitRange(
                40, (1 - activeLane == globalCounter ? -520 : 520) << 8, 0,
                savedX, savedY);
            GameCanvas.lastIndex = resultX;
            GameCanvas.formSelect = pauseTimer;
            autoSwitch = true;
        }
        cursorUnit = null;
        stopped = false;
        Actor.SAFE_ACTOR.setFrameRange(39, false);
        Actor.SAFE_ACTOR.loops = true;
        defaultLine = 15;
        GameCanvas.needsFlush = true;
        GameCanvas.toScreen(GameCanvas.lastIndex, GameCanvas.formSelect, 0);
        // The scroll target is held to at least 120 in x and 160 in y, in screen terms.
        GameCanvas.lastDirection = Math.max(120, GameCanvas.targetX);
        GameCanvas.aiLevel = Math.max(160, GameCanvas.targetY);
        GameCanvas.scrollTo(false, GameCanvas.lastDirection, GameCanvas.aiLevel, 24, -1);
    }

    private static void enterState(int i) {
        defaultLine = i;
        if (i == 7) {
            GameCanvas.scrollTo(
                false, activeUnit.screenX, activeUnit.screenY, 48,
                activeUnit.dir);
            return;
        }
        if (i == 8) {
            if (activeBoard.mirrored) {
                GameCanvas.scrollTo(false, 2127, 626, 24, -1);
                return;
            } else {
                GameCanvas.scrollTo(false, 645, 1130, 24, -1);
                return;
            }
        }
        if (i == 9) {
            Unit.actionPhase = 3;
            Unit.actionLevel = 0;
            stopped = true;
        } else if (i == 10) {
            if (Unit.actionPhase == 2) {
                Unit.actionLevel = 4;
            } else if (Unit.actionPhase == 3) {
                Unit.actionLevel = 1;
            } else if (Unit.actionPhase == 7) {
                Unit.actionLevel = 1;
            }
        } else if (i == 13 || i == 11) {
            GameCanvas.setInstant(true);
            GameCanvas.updateCamera(true);
        }
    }

    public static void updateTiles(int i) {
        // In Engine.phase 99 only the enemy focus is placed, at 528 << 8 = 135168 facing 6, and no
        // unit is pulled back.
        if (GameCanvas.phase == 99) {
            Unit focus = activeBoard.enemy.focus;
            focus.posX = 135168;
            focus.posY = 0;
            focus.dir = 6;
            return;
        }
        for (int i2 = 0; i2 < 2; i2++) {
            for (int i4 = 0; i4 < 11; i4++) {
                Actor actor = boards[i2].units[i4];
                // Unit 0 snaps straight to its last ground position, and so does every unit when i
                // is 0. All others go through limitRange with limit i.
                if (i4 != 0 && i != 0) {
                    limitRange(
                        i, actor.posX, actor.posY, actor.lastGroundX,
                        actor.lastGroundY);
                    actor.posX = resultX;
                    actor.posY = pauseTimer;
                } else {
                    actor.posX = actor.lastGroundX;
                    actor.posY = actor.lastGroundY;
                }
            }
        }
    }

    private void planMoves() {
        updateScreenPos();
        this.attacking = false;
        this.aimX2 = toCell(savedX);
        this.aimY2 = toCell(savedY);
        if (phase != 4) {
            layoutUnits(toCell(savedX));
        }
        launchUnit();
        // Starting from the template clears the previous plan's marks before this side ORs in new
        // ones.
        System.arraycopy(GameCanvas.saveLayout, 0, this.mapData, 0, 693);
        if (phase == 6 || phase == 7) {
            fillTerrain(this.aimX2, this.aimY2, 4, this.side + 1, -1, false);
        } else if (phase == 8) {
            int i;
            int i2;
            if (activeLane != this.side) {
                i = -16;
                i2 = -11;
            } else {
                i = 11;
                i2 = 16;
            }
            // mark a block of map cells for this side
            int i7 = ((i + 16) * 21) + 4;
            // After 13 writes the index sits at byte 17 of the run. Adding 8 lands on byte 4 of
            // the next run, since 17 + 8 = 21 + 4.
            int i8 = 8;
            for (int i9 = i; i9 <= i2; i9++) {
                for (int i10 = -6; i10 <= 6; i10++) {
                    // OR keeps the other side's marks: side 0 sets bit 1 and side 1 sets bit 2.
                    this.mapData[i7] |= this.side + 1;
                    i7++;
                }
                i7 += i8;
            }
        } else {
            fillTerrain(this.aimX2, this.aimY2, 1, this.side + 1, -1, false);
        }
        // An idleTimer of 0 means the unit has no assignment; any unit still at 0 by the end gets
        // moveUnit. Unit 0 is not reset here.
        for (int i11 = 1; i11 < 11; i11++) {
            this.units[i11].idleTimer = 0;
        }
        if ((phase == 6 || phase == 7) && defaultLine >= 5 && this.facing == -1) {
            int findFreeUnitInRange = findFreeUnitInRange(1 - activeLane, 10, 0, -1);
            // This takes moveStage units from the top index downward, each search starting just
            // below the previous hit.
            for (int i12 = 0; i12 < replayLength; i12++) {
                Unit unit2 = this.units[findFreeUnitInRange];
                findFreeUnitInRange = findFreeUnitInRange(
                    1 - activeLane, findFreeUnitInRange - 1, 0, -1);
                unit2.idleTimer = 11;
                fillTerrain(
                    toCell(unit2.posX), toCell(unit2.posY), 2, this.side + 1,
                    -1, false);
                if (unit2.isPlayer) {
                    pickTarget(false);
                }
            }
        }
        if (defaultLine == 1) {
            if (phase == 7 && cachedUnitA != null
                && cachedUnitA.arena.side == this.side) {
                if (cachedUnitA.burst == 2) {
                    cachedUnitA.idleTimer = 29;
                } else if (cachedUnitA.burst == 1 && this.side != activeLane) {
                    cachedUnitA.idleTimer = 28;
                } else {
                    cachedUnitA.idleTimer = 22;
                }
            }
            if (phase == 8 && GameCanvas.phase != 99 && cachedUnitA != null
                && cachedUnitA.arena.side == this.side) {
                cachedUnitA.idleTimer = 22;
            }
        } else {
            if (this.side == activeLane) {
                activeUnit.idleTimer = 9;
                if (lastUnit != null) {
                    lastUnit.idleTimer = 9;
                }
            }
            if (this.facing == 1 && phase != 8) {
                int rotateDir = rotateDir(activeUnit.dir);
                int i15 = rotateDir;
                int i14 = (rotateDir + 1) & 7;
                if (phase == 3) {
                    // (rotateDir - 1 + 7) & 7 equals rotateDir - 2, so phase 3 sweeps three
                    // directions; for example, rotateDir 0 gives 6, 7, 0. In other phases the loop
                    // covers rotateDir alone.
                    i15 = (rotateDir - 1 + 7) & 7;
                    i14 = (rotateDir + 1) & 7;
                }
                for (int i17 = i15; i17 != i14; i17 = (i17 + 1) & 7) {
                    // Neighbour cells are clamped to x -14..14 and y -8..8.
                    int clamp =
                        GameCanvas.clamp(this.aimX2 + DIR_OFFSETS[i17 + 2], -14, 14);
                    int clamp2 =
                        GameCanvas.clamp(this.aimY2 + DIR_OFFSETS[i17 + 0], -8, 8);
                    int i18 = nearestUnit(clamp, clamp2, true);
                    units[i18].idleTimer = 10;
                    tryMoveUnit(i18, clamp, clamp2, false);
                    if (defaultLine <= 3) {
                        int i19 = enemy.nearestUnit(clamp, clamp2, true);
                        // The nearest enemy takes the negated ticks, mirroring this unit.
                        enemy.units[i19].splitTick = -units[i18].splitTick;
                        enemy.units[i19].sfxCount = -units[i18].sfxCount;
                        enemy.units[i19].idleTimer = 10;
                        enemy.needsReplan[i19] = true;
                    }
                }
            } else {
                for (int i20 = 1; i20 < 11; i20++) {
                    Unit unit = this.enemy.units[i20];
                    if (unit.state == 0) {
                        int i21 = unit.lastOrder;
                        if (unit != activeUnit && (i21 == 10 || i21 == 4)) {
                            aimTarget(i20, 0);
                            int cell = toCell(focusX);
                            int cell2 = toCell(focusY);
                            int nearestUnit = nearestUnit(cell, cell2, true);
                            units[nearestUnit].idleTimer = 13;
                            units[nearestUnit].fireTick = i20;
                            tryMoveUnit(nearestUnit, cell, cell2, false);
                        }
                    }
                }
            }
        }
        if ((phase == 5 || phase == 7 && this.aimX2 > 0) && this.facing == 1) {
            // The guard only lets phases 5 and 7 through, so five picks run. The last pick is
            // placed at the cell of ±91648 (358 << 8) rather than moved.
            int i5 = 3;
            if (phase == 5 || phase == 7) {
                i5 += 2;
            }
            for (int i22 = 0; i22 < i5; i22++) {
                pickAction(1);
                int nearestUnit2 = nearestUnit(anchorX, anchorY, true);
                units[nearestUnit2].idleTimer = 4;
                int cell = toCell(this.mirrored ? 91648 : -91648);
                if (i22 == i5 - 1) {
                    assignTarget(nearestUnit2, cell, 0);
                } else {
                    tryMoveUnit(nearestUnit2, anchorX, anchorY, false);
                }
            }
        }
        if (GameCanvas.phase == 99) {
            for (int i35 = 0; i35 < 11; i35++) {
                if (units[i35] != activeUnit
                    && units[i35] != activeBoard.enemy.focus) {
                    units[i35].idleTimer = -1;
                }
            }
        }
        // In subState 3 or 4 the value 12 overwrites whatever moveUnit left.
        for (int i37 = 1; i37 < 11; i37++) {
            if (units[i37].idleTimer == 0) {
                moveUnit(i37);
                if (defaultLine == 3 || defaultLine == 4) {
                    units[i37].idleTimer = 12;
                }
            }
            // A changed order always flags the unit. When the order is unchanged: order 8 compares
            // rallyTarget with fireTick, order 11 leaves the flag as it was, and any other order
            // compares spawnTick and rallyTick with splitTick and sfxCount.
            if (units[i37].lastOrder != units[i37].idleTimer) {
                this.needsReplan[i37] = true;
            } else if (units[i37].lastOrder == 8) {
                this.needsReplan[i37] = units[i37].rallyTarget != units[i37].fireTick;
            } else if (units[i37].lastOrder != 11) {
                this.needsReplan[i37] = units[i37].spawnTick != units[i37].splitTick
                    || units[i37].rallyTick != units[i37].sfxCount;
            }
        }
    }

    public void refreshPlan() {
        this.attacking = false;
        System.arraycopy(GameCanvas.saveLayout, 0, this.mapData, 0, 693);
        for (int i = 0; i < 11; i++) {
            // An idleTimer of 19 means the unit has no assignment yet; the grouping loop below
            // considers only those units.
            this.units[i].idleTimer = 19;
        }
        int i2 = phase;
        if (i2 == 1 || i2 == 9) {
            if (phase == 9 && !halted) {
                if (Actor.playerActor.velX == 0 && Actor.playerActor.velY == 0) {
                    // Scroll only while the player actor is standing still.
                    GameCanvas.scrollTo(false, 1392, 880, 1, -1);
                }
                for (int i4 = 0; i4 < 11; i4++) {
                    Unit unit = this.units[i4];
                    unit.idleTimer = 24;
                    unit.splitTick = -1;
                    unit.sfxCount = this.mirrored ? -12 : 12;
                }
            } else if (!(1 - activeLane == this.side && phase == 1
                || (GameCanvas.isPlayerAhead() && this.side == 0
                    || !GameCanvas.isPlayerAhead() && this.side == 1)
                    && phase == 9)) {
                for (int i5 = 0; i5 < 11; i5++) {
                    this.units[i5].idleTimer = 22;
                }
            } else {
                boolean isVs2 = false;
                int planX;
                int planY;
                if (halted) {
                    Actor.crashFx.posX = globalCounter == active2.side ? 25600 : -25600;
                    Actor.crashFx.posY = -87296;
                    Actor.crashFx.setFrameRange(6, true);
                    Actor.crashFx.loops = true;
                    planX = toCell(Actor.crashFx.posX);
                    planY = toCell(Actor.crashFx.posY);
                } else {
                    if (activeLane == activeAi.side
                        && active2.score2 == activeAi.score2 + 1) {
                        isVs2 = true;
                        chasing = true;
                    }
                    if (isVs2) {
                        Actor.crashFx.posX = globalCounter == active2.side ? 25600 : -25600;
                        Actor.crashFx.setFrameRange(7, true);
                        Actor.crashFx.loops = true;
                        planX = toCell(Actor.crashFx.posX);
                        planY = toCell(Actor.crashFx.posY) + 2;
                    } else {
                        planX = 16;
                        planY = GameCanvas.randomRange(0, 1) == 0 ? 10 : -10;
                    }
                }
                if (halted) {
                    this.offsetX = 2;
                } else if (isVs2) {
                    this.offsetX = 17;
                } else {
                    // A randomRange(0, 9) value below 6 picks 2; anything else picks 16.
                    this.offsetX = GameCanvas.randomRange(0, 9) < 6 ? 2 : 16;
                }
                Unit unit2 = null;
                if (halted) {
                    unit2 = heldUnit;
                } else if (Unit.prevTarget != null && Unit.prevTarget.arena.side == 1 - activeLane) {
                    unit2 = Unit.prevTarget;
                }
                if (unit2 != null) {
                    if (chasing) {
                        this.offsetY = 5;
                        this.markX = 0;
                    } else if (GameCanvas.randomRange(0, 9) < 6) {
                        this.offsetY = GameCanvas.randomRange(0, 2);
                        this.markX = 1;
                    } else {
                        this.offsetY = GameCanvas.randomRange(3, 4);
                        this.markX = 1;
                        // Pull the plan three x cells and four y cells toward zero.
                        planX -= planX > 0 ? 3 : -3;
                        planY -= planY > 0 ? 4 : -4;
                    }
                    GameCanvas.toScreen(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                    GameCanvas.followTarget(
                        false, unit2, GameCanvas.viewX + 120, GameCanvas.viewY + 160, false, 3, 15);
                    unit2.idleTimer = 20;
                    tryMoveUnit(unit2.index, planX, planY, false);
                    if (chasing) {
                        if (isVs2) {
                            unit2.lastGroundX = Actor.crashFx.posX;
                            // 2560 is 10 << 8, which puts the unit ten units below crashFx.
                            unit2.lastGroundY = Actor.crashFx.posY + 2560;
                        } else {
                            unit2.lastGroundX = randomOffset(planX);
                            unit2.lastGroundY = randomOffset(planY);
                        }
                        unit2.dir = Unit.angleOf(
                            Actor.crashFx.posX - unit2.posX,
                            Actor.crashFx.posY - unit2.posY);
                    }
                } else {
                    this.offsetY = 0;
                    GameCanvas.focusOn(false, this.enemy.focus, false);
                }
                this.markY = toFixed(planX);
                this.markDir = toFixed(planY);
                int i6 = 0;
                for (int i7 = 0; i7 < 11; i7++) {
                    if (this.units[i7].idleTimer == 19) {
                        boolean isVs22 = false;
                        if (phase == 9) {
                            if (GameCanvas.phase == 99) {
                                // In Engine.phase 99, units 0, 3, 6 and 9 join.
                                isVs22 = i7 % 3 == 0;
                            } else {
                                // A unit joins when its x has the same sign as nextUnit's; an x of
                                // exactly 0 never joins.
                                isVs22 = heldUnit.posX > 0 && this.units[i7].posX > 0
                                    || heldUnit.posX < 0 && this.units[i7].posX < 0;
                            }
                        } else if (!isVs2 && toCell(this.units[i7].posX) > 8) {
                            isVs22 = toCell(this.units[i7].posX) > 8;
                        } else if (isVs2) {
                            isVs22 = true;
                        }
                        if (isVs22) {
                            if (!isVs2 || unit2 == null) {
                                this.units[i7].idleTimer = 21;
                                tryMoveUnit(i7, planX, planY, false);
                            } else if (i7 > 1 && i6 < 6) {
                                this.units[i7].idleTimer = 21;
                                if (i6 < 2) {
                                    this.units[i7].lastGroundY = unit2.lastGroundY - 2560;
                                    // Slots 0 and 1 sit 10 units before unit2 in y, at x -10 and
                                    // +10.
                                    this.units[i7].lastGroundX = unit2.lastGroundX
                                        + ((i6 * 20 - 10) << 8);
                                } else {
                                    // Slots 2..5 sit at x -30, -10, 10 and 30. The outer two (2
                                    // and 5) are 2 units after unit2 in y; the inner two are 20
                                    // after.
                                    this.units[i7].lastGroundY = unit2.lastGroundY
                                        + ((20 - (i6 != 2 && i6 != 5 ? 0 : 18)) << 8);
                                    this.units[i7].lastGroundX = unit2.lastGroundX
                                        + (((i6 - 2) * 20 - 30) << 8);
                                }
                                i6++;
                            }
                        }
                    }
                }
            }
        } else if (i2 == 6) {
            if (markedUnit.arena.side == this.side) {
                markedUnit.idleTimer = 33;
            }
        } else if (i2 == 7) {
            if (defaultLine == 0 && coverUnit != null
                && coverUnit.arena.side == this.side) {
                coverUnit.idleTimer = 26;
            }
        } else if (i2 == 8) {
            if (GameCanvas.phase != 99) {
                if (defaultLine == 0 && coverUnit != null
                    && coverUnit.arena.side == this.side) {
                    coverUnit.idleTimer = 26;
                }
            } else if (pendingReset) {
                if (this.side == 1 - activeLane) {
                    this.offsetY = 0;
                    this.units[aiLevel].splitTick = 0;
                    this.units[aiLevel].sfxCount = 0;
                    this.units[aiLevel].idleTimer = 31;
                    GameCanvas.focusOn(true, this.units[aiLevel], false);
                } else {
                    this.focus.idleTimer = 22;
                }
            } else if (this.side == 1 - activeLane && aiLevel != 0) {
                this.units[aiLevel].idleTimer = 32;
                GameCanvas.toScreen(106496, 0, 0);
                GameCanvas.scrollTo(true, GameCanvas.targetX, GameCanvas.targetY, 0, -1);
            }
        } else if (i2 == 15) {
            for (int i11 = 0; i11 < 11; i11++) {
                this.units[i11].idleTimer = 25;
            }
        } else if (i2 == 16) {
            for (int i12 = 0; i12 < 11; i12++) {
                this.units[i12].idleTimer = 27;
            }
            GameCanvas.scrollTo(false, 2215, 762, 2, -1);
        } else if (i2 == 17) {
            for (int i13 = 0; i13 < 11; i13++) {
                this.units[i13].idleTimer = 27;
            }
            if (GameCanvas.speedLevel == 0) {
                GameCanvas.scrollTo(false, 1020, 697, 2, -1);
            }
        }
        // needsReplan is only ever set true here, never cleared, so earlier flags carry over.
        for (int i15 = 0; i15 < 11; i15++) {
            if (this.units[i15].lastOrder != this.units[i15].idleTimer) {
                this.needsReplan[i15] = true;
            }
        }
    }

	/**
	 * Returns true if the given unit stands in an offside position.
	 */
	public static boolean isOffside(Unit unit) {
		// No unit counts as offside while the canvas is in phase 2 or 6.
		if (GameCanvas.phase2 != 2 && GameCanvas.phase2 != 6) {
			if (phase == 0 && unit != null && Actor.mode2 != 2 && Actor.mode2 != 9 && Actor.mode2 != 3 && Unit.prevTarget.arena.side == unit.arena.side) {
				// A unit no more than 1024 ahead of the passer along its attacking direction is
				// onside. The comparison flips for a side attacking left.
				if (unit.arena.mirrored ? unit.posX < Unit.prevTarget.posX + 1024 : unit.posX > Unit.prevTarget.posX - 1024) {
					return false;
				}
				// Only units in state 0 are checked. Any other state returns false.
				if (unit.state != 0) {
					return false;
				}
				int other = 1 - unit.arena.side;
				if (unit.arena.mirrored) {
					// A unit still in its own half (x below 0 when attacking right) is never
					// offside.
					if (unit.posX < 0) {
						return false;
					}
					// Index 0 of the opposing side is never compared. A single state-0 opponent at
					// index 1..10 deeper than the unit is enough to make it onside.
					for (int i = 1; i < 11; i++) {
						if (boards[other].units[i].state == 0 && unit.posX < boards[other].units[i].posX) {
							return false;
						}
					}
				} else {
					if (unit.posX > 0) {
						return false;
					}
					for (int i = 1; i < 11; i++) {
						if (boards[other].units[i].state == 0 && unit.posX > boards[other].units[i].posX) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	public static void resetPositions() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 11; j++) {
				Unit unit = boards[i].units[j];
				// Current and initial positions are set together, so later returns to the initial
				// position land on the formation spot.
				unit.posX = unit.lastGroundX = computeLineupX(unit);
				unit.posY = unit.lastGroundY = boards[i].formationY(unit.index);
				unit.posZ = 0;
			}
		}
	}

	private void updateBoost() {
		// The boost turns on above 107 and off below 107. At exactly 107 the current boost level
		// is kept, so energy hovering there does not toggle it.
		if (holdCount == 0 && markX > 107) {
			holdCount = 1;
			for (int i = 0; i < 11; i++) {
				units[i].clampSpeed(-1);
			}
		} else if (holdCount == 1 && markX < 107) {
			holdCount = 0;
			for (int i = 0; i < 11; i++) {
				units[i].computeFriction();
			}
		}
	}

	public void addEnergy(int amount) {
		markX += amount;
		// Energy is capped at 110, so the boost threshold of 107 stays reachable.
		if (markX > 110) {
			markX = 110;
		}
		if (side == 0) {
			// Only a gain of exactly 20 triggers the flash. The flash lasts 10 units of
			// elapsedTime.
			if (amount == 20) {
				GameCanvas.powerFlash = true;
				GameCanvas.powerFlashEnd = GameCanvas.elapsedTime + 10L;
			}
			GameCanvas.invalidate(GameCanvas.energyBar);
		}
	}

	public void useEnergy(int amount) {
		markX -= amount;
		if (markX < 0) {
			markX = 0;
		}
		if (side == 0) {
			GameCanvas.invalidate(GameCanvas.energyBar);
		}
	}

	/**
	 * Advances the scripted sequence by one step.
	 */
	public static void runStateMachine() {
		// Scripted moves run before the switch on every call for levels 2..20. The leader is never
		// given a scripted move here.
		if (lastAction <= 20 && lastAction > 1) {
			if (lastKey == 2 && lastAction != 16) {
				for (int i = 10; i >= 0; i--) {
					Unit unit = active2.units[i];
					// Once the leader sits exactly at (28672, 0), the loop stops and the remaining
					// units get no new move this call.
					if (Unit.leader != null && Unit.leader.posX == 28672 && Unit.leader.posY == 0)
						break;
					if (Unit.leader == null || unit != Unit.leader)
						unit.moveToWith(80896, 0, false);
				}
			} else if (lastKey == 3) {
				Unit unit = active2.units[9];
				if (Unit.leader == null || unit != Unit.leader)
					unit.moveToWith(109056, 0, false);
				Unit other = active2.units[8];
				if (Unit.leader == null || other != Unit.leader)
					other.moveToWith(114176, 80896, false);
			}
		}
		// Each case either waits on a condition or calls dispatchMessage, which stores the next
		// step in enemyLevel and resets the per-step counters.
		switch (lastAction) {
			case -2: {
				speedFactor = 0;
				dispatchMessage(-1, 403);
				break;
			}
			case -1: {
				dispatchMessage(speedFactor == 0 ? 2 : 23, speedFactor == 0 ? 404 : 413);
				break;
			}
			case 1: {
				if (active2.units[9].selected) {
					stage = 0;
					stageLimit = 0;
					if (speedFactor == 1) {
						Unit.activeIndex = 0;
						selectedIndex = -1;
					}
					dispatchMessage(speedFactor == 0 ? 2 : 23, speedFactor == 0 ? 404 : 413);
				}
				break;
			}
			case 2: {
				if (Unit.leader != null && Unit.leader.selected && Unit.leader.mode == 1) {
					// borderState holds one bit per aim already seen, so bestStreak counts
					// distinct aims. Four distinct aims are needed to pass the check below.
					if ((1 << Unit.leader.dir & stageLimit) == 0) {
						stage++;
						stageLimit |= 1 << Unit.leader.dir;
					}
					if (stage > 3) {
						// After the condition is met, the step waits 10 more calls before
						// advancing. toDrop is reset by dispatchMessage.
						if (toDrop < 10) {
							toDrop++;
							break;
						}
						// Step 45 shows message 425 first. On the next call it dispatches the
						// nextStep and nextMessage stored here.
						pressX = 4;
						pressY = 405;
						dispatchMessage(45, 425);
					}
				}
				break;
			}
			case 4: {
				if (Unit.leader != null && Unit.leader == Unit.nextLeader) {
					if (toDrop < 20) {
						toDrop++;
						break;
					}
					pressX = 6;
					pressY = 406;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 6: {
				dispatchMessage(7, 407);
				break;
			}
			case 7: {
				if (showHints) {
					if (Unit.target != null) {
						Unit.target.dir = 2;
						Unit.target.targetDir = 2;
					}
					lastKey = 2;
					keyHeld = true;
					pressX = 11;
					pressY = 408;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 9: {
				if (showHints) {
					keyHeld = true;
				}
				Actor targetActor = Actor.playerActor;
				if (Actor.mode2 == 10 || keyHeld) {
					GameCanvas.resetKeys();
				}
				if (keyHeld && Actor.playerActor.posZ == 0 && Unit.leader != null && Unit.leader.dir == Unit.leader.heading) {
					pressX = 19;
					pressY = 422;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 11: {
				if (showHints) {
					keyHeld = false;
					dispatchMessage(speedFactor == 1 ? 41 : 12, speedFactor == 1 ? 419 : lastKey == 2 ? 423 : 424);
				}
				break;
			}
			case 12: {
				if (lastKey == 3) {
					// Here enemyLevel is set without dispatchMessage, so no message is raised and
					// the counters are not reset.
					lastAction = 33;
					lastKey = 11;
				} else {
					firstRun = false;
					lastAction = 13;
					if (speedFactor == 0) {
						lastKey = 3;
					}
				}
				break;
			}
			case 13: {
				helpShown = false;
				dispatchMessage(9, 412);
				break;
			}
			case 14: {
				if (showHints) {
					dispatchMessage(15, 418);
				}
				break;
			}
			case 15: {
				lastAction = 16;
				hintShown = false;
				firstRun = false;
				applyAction(1, 0, 0, 0);
				dispatchMessage(16, 421);
				break;
			}
			case 16: {
				if (showHints) {
					dispatchMessage(17, 418);
				}
				break;
			}
			case 17: {
				lastAction = 32;
				firstRun = false;
				keyHeld = true;
				applyAction(1, 0, 0, 0);
				break;
			}
			case 19: {
				dispatchMessage(11, 408);
				break;
			}
			case 22: {
				hintShown = false;
				dispatchMessage(16, 421);
				break;
			}
			case 23: {
				dragging = true;
				checkEnemyDistance(3);
				if (showHints) {
					dispatchMessage(24, 418);
				}
				break;
			}
			case 24: {
				Unit leader = Unit.leader;
				// The leader counts as arrived within 5120 of (35840, 0). Until then it is moved
				// toward the targetX/targetY that limitRange leaves behind.
				if (GameCanvas.approxLength(35840 - leader.posX, 0 - leader.posY) < 5120) {
					leader.stopAll();
					leader.targetDir = 2;
					leader.dir = 2;
					dispatchMessage(25, 415);
				} else {
					limitRange(20, 35840, 0, leader.posX, leader.posY);
					leader.moveToWith(resultX, pauseTimer, false);
				}
				break;
			}
			case 25: {
				checkEnemyDistance(0);
				if (showHints) {
					dispatchMessage(26, 418);
				}
				break;
			}
			case 26: {
				Unit leader = Unit.leader;
				if (GameCanvas.approxLength(61440 - leader.posX, 0 - leader.posY) < 5120) {
					leader.stopAll();
					leader.targetDir = 2;
					leader.dir = 2;
					dispatchMessage(27, 416);
				} else {
					limitRange(20, 61440, 0, leader.posX, leader.posY);
					leader.moveToWith(resultX, pauseTimer, false);
				}
				break;
			}
			case 27: {
				checkEnemyDistance(1);
				if (showHints) {
					dispatchMessage(28, 418);
				}
				break;
			}
			case 28: {
				dragging = false;
				keyHeld = false;
				lastAction = 31;
				firstRun = false;
				lastKey = 2;
				applyAction(1, 0, 0, 0);
				break;
			}
			case 29: {
				if (showHints) {
					keyHeld = false;
					dispatchMessage(41, 419);
					showArrows = false;
				}
				break;
			}
			case 31: {
				dispatchMessage(14, 420);
				break;
			}
			case 32: {
				dispatchMessage(29, 417);
				break;
			}
			case 33: {
				if (activeAi.units[9].selected) {
					activeAi.units[9].stopMove(false);
					dispatchMessage(35, 409);
				}
				break;
			}
			case 35: {
				if (GameCanvas.isKeyPressed(256)) {
					keyReleased = true;
				}
				if (Unit.target == null) {
					Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
				} else if (keyReleased) {
					if (Unit.target == null) {
						Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else if (GameCanvas.approxLength(Actor.playerActor.posX - Unit.leader.posX, Actor.playerActor.posY - Unit.leader.posY) > 5120) {
						limitRange(20, Unit.leader.posX, Unit.leader.posY, Actor.playerActor.posX, Actor.playerActor.posY);
						Unit.leader.moveToWith(resultX, pauseTimer, false);
					} else {
						Unit leader = Unit.leader;
						Unit.actionTimer = 0;
						Unit.leader.stopMove(true);
						keyReleased = false;
						dispatchMessage(36, 410);
					}
				} else {
					Unit.leader.stopMove(false);
				}
				break;
			}
			case 36: {
				if (Unit.leader != null && Unit.leader.selected) {
					lastAction = 37;
				} else if (Unit.target == null) {
					Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
				} else {
					if (GameCanvas.isKeyPressed(256)) {
						Unit.leader.dir = Unit.angleOf(Actor.playerActor.posX - Unit.leader.posX,
								Actor.playerActor.posY - Unit.leader.posY);
						Unit.leader.targetDir = Unit.leader.dir;
						Unit.leader.chargeTarget();
					}
				}
				break;
			}
			case 37: {
				Unit unit = activeAi.units[9];
				if (!unit.selected) {
					if (Unit.target == null) {
						unit.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else if (GameCanvas.approxLength(Actor.playerActor.posX - unit.posX,
							Actor.playerActor.posY - unit.posY) > 3840) {
						unit.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else {
						unit.dir = Unit.angleOf(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY);
						unit.targetDir = unit.dir;
						unit.applyGravity();
					}
				} else {
					Unit leader = Unit.leader;
					Unit.setVelocity(3072, leader.dir);
					if (unit.posX != leader.posX + Unit.moveDx || unit.posY != leader.posY + Unit.moveDy) {
						unit.moveToWith(leader.posX + Unit.moveDx, leader.posY + Unit.moveDy, false);
					} else {
						dispatchMessage(38, 411);
					}
				}
				break;
			}
			case 38: {
				Unit.leader.setHeading(Unit.leader.heading);
				if (GameCanvas.isKeyPressed(1024) && Unit.leader.mode == 0) {
					Unit.leader.applyGravity();
					actionTime = GameCanvas.elapsedTime;
				}
				if (Unit.leader.mode == 0 && (Unit.target == null || Unit.target == Unit.leader)
						&& GameCanvas.elapsedTime - actionTime > 10L) {
					lastKey = 4;
					firstRun = false;
					keyHeld = true;
					applyAction(1, 0, 0, 0);
					dispatchMessage(41, 419);
				}
				break;
			}
			case 41: {
				if (GameCanvas.phase3 < 2) {
					if (speedFactor == 0) {
						speedFactor = 1;
						lastKey = 1;
						activeBoard = active2;
						applyAction(1, 0, 0, 0);
						firstRun = false;
						dispatchMessage(43, 414);
					} else {
						GameCanvas.phase2 = 0;
						GameCanvas.setState(3);
					}
				} else {
					GameCanvas.stopSound();
					GameCanvas.nextMenu = 131;
				}
				break;
			}
			case 43: {
				if (aiLevel > 21) {
					dispatchMessage(23, 413);
				}
				break;
			}
			case 44: {
				applyAction(2, globalCounter, 0, 1536);
				break;
			}
			case 45: {
				dispatchMessage(pressX, pressY);
				break;
			}
			default:
				break;
		}
	}

	public static void checkEnemyDistance(int actionType) {
		// Index 0 is never touched by this loop.
		for (int i = 10; i > 0; i--) {
			Unit unit = activeAi.units[i];
			// Only one unit takes part in each drill step: index 10 at level 23, 9 at level 25,
			// and 8 otherwise. All other units are stopped.
			if (i != (lastAction == 23 ? 10 : lastAction == 25 ? 9 : 8)) {
				unit.stopAll();
			} else {
				int range = 15;
				// range << 8 is 3840. With the 256 subtracted, the unit counts as near when within
				// 4096 of the player actor. For example, a distance of 4000 gives 3744 < 3840.
				if (GameCanvas.approxLength(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY) - 256 < range << 8 && !pressed) {
					dragStarted = true;
					if (Unit.leader != null && Unit.leader.mode == 13 && Unit.leader.lastType == actionType) {
						unit.chargeTarget();
						pressed = true;
					} else if (unit.idle) {
						unit.dir = Unit.angleOf(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY);
						unit.targetDir = unit.dir;
						unit.stopAll();
					}
				} else if (unit.idle && !pressed) {
					limitRange(range, unit.posX, unit.posY, Actor.playerActor.posX, Actor.playerActor.posY);
					unit.moveToWith(resultX, pauseTimer, false);
				}
				// Once the ball has been played and the leader is idle, the drill resets only
				// after the leader is more than 7680 further right than the unit. Setting
				// skipActive then lets the calling step advance.
				if (Unit.leader != null && Unit.leader.idle && pressed) {
					unit.stopAll();
					if (Unit.leader.posX > unit.posX + 7680) {
						dragStarted = false;
						pressed = false;
						if (Unit.leader.lastType == 1) {
							Unit.leader.actionStep = 0;
							Unit leader = Unit.leader;
							Unit.actionTimer = 0;
						}
						showHints = true;
					}
				}
			}
		}
	}

	public static void dispatchMessage(int step, int message) {
		// Every step change clears bestStreak, borderState, toDrop and skipActive. A step
		// therefore never inherits progress from the previous one.
		lastAction = step;
		actionPending = true;
		lastTime = GameCanvas.elapsedTime + 0L;
		if (Unit.leader != null && Unit.leader != Unit.target) {
			Unit.leader.order = -1;
		}
		stage = 0;
		stageLimit = 0;
		toDrop = 0;
		showHints = false;
		timeOffset = message;
		GameCanvas.resetKeys();
	}

	/**
	 * Returns true if the point lies inside this side's own penalty area.
	 */
	public boolean inOwnPenaltyArea(int x, int y) {
		// x is mirrored for a side attacking left. The area is x below -91648 with |y| strictly
		// under 48384.
		return (mirrored ? x : -x) < -91648 && y > -48384 && y < 48384;
	}

    // The scoring side is held and the other side waits: every unit of the board waits ticks.
    public void triggerHold(int ticks) {
        this.triggerWait(ticks);
    }

    public void triggerWait(int ticks) {
        for (int i = 0; i < 11; i++) {
            this.units[i].setWait(ticks);
        }
    }

    public void stopMove(boolean stop) {
        for (int i = 0; i < 11; i++) {
            this.units[i].stopMove(stop);
        }
    }

    public void toggleTactic(boolean toggle) {
        if (toggle) {
            this.tacticMode = 1 - this.tacticMode;
        }
    }

    // Formation y of a slot, as resetRound places it.
    public int formationY(int slot) {
        return this.toFixed(this.units[slot].moraleBonus);
    }

    // Clearance 40 at throw-ins, goal kicks and corners keeps players off the ball; 0 lifts it.
    private static void setClearance(int clearance) {
        blockBall = clearance != 0;
    }

    // Clears the wall marks of both teams and records the defending keeper before a wall is built.
    private static void prepareWall() {
        for (int i = 0; i < 11; i++) {
            active2.units[i].inWall = false;
            activeAi.units[i].inWall = false;
        }
        Unit.keeper = boards[1 - activeLane].focus;
    }

    // After the restart layout is placed, queued commands are dropped and cells recomputed.
    private static void refreshPositions() {
        active2.clearCommands();
        activeAi.clearCommands();
        active2.updateScreenPos();
        activeAi.updateScreenPos();
    }

    // Halfway through the transition the camera jumps to its target.
    private static void followReplay() {
        GameCanvas.setInstant(true);
        GameCanvas.updateCamera(true);
    }
}
