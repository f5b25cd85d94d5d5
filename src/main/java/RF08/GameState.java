package RF08;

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
    public boolean[] alive = new boolean[11];
    private boolean attacking;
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
    private static boolean pendingReset;
    public static boolean enabled;
    public static int targetX;
    public static int targetY;
    private static int savedTargetX;
    private static int savedTargetY;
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
    private static int timeOffset;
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

    void chooseMoveMode(int mode) {
        // Reads the path point before pathIndex, so pathIndex must be at least 1.
        int prevZ = Entity.pathZ[Entity.pathIndex - 1];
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

        int idx = Entity.pathIndex;
        this.lastTarget = Entity.pathIndex;
        // Scans forward along the path while the point stays within ±135168 by ±86016 (±16.5 by
        // ±10.5 cells after toCell rounding) and below index 100. While height rises or holds, the
        // latest index is kept. On the first descent the scan stops: it takes that index if height
        // is still above 0 and at or below the mode limit, and otherwise keeps the last rising
        // index.
        while (idx < 100 && Math.abs(Entity.pathX[idx]) <= 135168 && Math.abs(Entity.pathY[idx]) <= 86016) {
            if (Entity.pathZ[idx] - prevZ < 0) {
                if (Entity.pathZ[idx] <= 0) {
                    break;
                }
                if (Entity.pathZ[idx] <= limit) {
                    this.lastTarget = idx;
                    break;
                }
            } else {
                this.lastTarget = idx;
            }

            prevZ = Entity.pathZ[idx];
            ++idx;
        }

        this.cooldown3 = Entity.pathX[this.lastTarget];
        this.cursorY = Entity.pathY[this.lastTarget];
        // Turns the absolute index into a step count from pathIndex - 1; if nothing new was found
        // this is 1 (e.g. pathIndex 10, target 14 gives 5).
        this.lastTarget -= Entity.pathIndex - 1;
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
        this.focus.role = 14;
        this.focus.yaw = 1536;

        for (int i = 0; i < 11; ++i) {
            this.units[i].arena = this;
            // Each unit's squad is the opposing board.
            this.units[i].squad = this.enemy;
            this.units[i].index = i;
        }

        if (this.side == 0) {
            this.loadStage(Sprite2.leftFormation);
        } else {
            this.loadStage(Sprite2.rightFormation);
        }
    }

    public void loadStage(int stage) {
        this.damage = stage;
        // Each formation entry is 67 bytes
        int leftCount = Sprite2.formationData[stage * 67 + 1] - 48;
        int midCount = leftCount + Sprite2.formationData[stage * 67 + 2] - 48;
        // From byte 5, ten 6-byte records for slots 1..10 (heal, morale, four reach bytes), ending
        // before the bonus bytes 65 and 66.
        int dataStart = stage * 67 + 5;
        this.focus.healBonus = -16;
        this.focus.moraleBonus = 0;
        this.focus.rank = 0;

        for (int slot = 1; slot < 11; ++slot) {
            int offset = (slot - 1) * 6;
            Unit unit = this.units[slot];
            unit.healBonus = Sprite2.formationData[dataStart + offset];
            unit.moraleBonus = Sprite2.formationData[dataStart + offset + 1];
            System.arraycopy(Sprite2.formationData, dataStart + offset + 2, this.buffer, slot << 2, 4);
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

        this.bonusA = Sprite2.formationData[stage * 67 + 65];
        this.bonusB = Sprite2.formationData[stage * 67 + 66];
        byte[] text = new byte[7];

        // Bytes 1..4 of the record at even positions, joined by '-' (45).
        for (int pos = 0; pos < text.length; ++pos) {
            if ((pos & 1) == 1) {
                text[pos] = 45;
            } else {
                text[pos] = Sprite2.formationData[67 * this.damage + 1 + pos / 2];
            }
        }

        Sprite2.playerNames[this.side] = new String(text);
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
        int phase3 = first.lastPhase;
        first.lastPhase = second.lastPhase;
        second.lastPhase = phase3;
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
                ? (value << 5) + Sprite2.randomRange(-16, 16) << 8
                : -((value << 5) + Sprite2.randomRange(-16, 16) << 8);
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
        if ((Entity.setPlay || phase == 4) && this.facing == -1) {
            if (Sprite2.matchType == 6 && nx >= this.toCell(this.enemy.toFixed(this.enemy.units[2].splitTick))) {
                nx = this.toCell(this.enemy.toFixed(this.enemy.units[2].splitTick)) - 1;
            } else if (Sprite2.matchType != 6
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
                    anchorX = Sprite2.randomRange(11, 12);
                } else {
                    anchorX = Sprite2.randomRange(
                            this.frontLine - 4, this.aimX2 > 8 ? this.frontLine : this.frontLine - 2);
                    anchorX = Math.min(anchorX, 11);
                }

                if (this.formation == 1) {
                    anchorY = Sprite2.randomRange(4, 5);
                } else {
                    anchorY = Sprite2.randomRange(-5, -4);
                }
                break;
            case 1:
                if (this.frontLine >= 13) {
                    anchorX = Sprite2.randomRange(12, 13);
                } else {
                    anchorX = Sprite2.randomRange(
                            Math.max(this.frontLine - 4, this.aimX2), this.aimX2 > 8 ? this.frontLine : this.frontLine - 2);
                }

                anchorY = Sprite2.randomRange(-3, 3);
                anchorX = 14;
                anchorY = Sprite2.randomRange(-1, 1);
                break;
            case 2:
                Unit current = Unit.target;

                int slot;
                for (slot = 1; slot < 11; ++slot) {
                    Unit unit = this.enemy.units[slot];
                    // Looks for an active enemy within distance 128 whose heading matches the
                    // reverse of the target's direction.
                    if (unit.state == 0 && unit.distance <= 128 && Unit.sameDirection(current.dirIndex + 4 & 7, unit.heading)) {
                        break;
                    }
                }

                if (slot == 11) {
                    // Returns false when no enemy qualifies or the anchor leaves the board; every
                    // other action returns true.
                    return false;
                }

                Entity found = this.enemy.units[slot];
                int dir = this.rotateDir(current.dirIndex);
                anchorX = this.toCell(found.posX);
                anchorY = this.toCell(found.posY);
                // Anchor is the found unit's cell moved 2 cells sideways (±2 on the 8-way compass,
                // +8 keeps it non-negative), then 2 cells along the rotated direction.
                Unit.setVelocity(2,
                        dir + (Unit.target.isSide(found.posX, found.posY, Unit.target.dirIndex) ? -2 : 2) + 8 & 7);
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
            focusX = Entity.tracked.lastGroundX;
            focusY = Entity.tracked.lastGroundY;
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
                Unit.setVelocity(1280, this.enemy.units[slot].dirIndex);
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
        int dist = Sprite2.approxLength(targetX - originX >> 8, targetY - originY >> 8);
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
}
