package RF08;

/**
 * There is one board per side, and boards holds both. The static fields are shared by both boards.
 */
public class GameState {
    public static GameState[] boards;
    public static GameState active2;
    public static GameState activeAi;
    public GameState enemy;
    public static int activeSide;
    public boolean mirrored;
    public static int MODE_BOARD_LAYOUT = 0;
    public static int MODE_SWAP = 1;
    public int score2;
    /**
     * Each side has eleven units, and most loops below skip index 0.
     */
    public Unit[] units = new Unit[11];
    public Unit focus;
    public int side;
    public int facing = -1;
    public int cursorX;
    public int cursorY;
    public int anchorY;
    public int lastTarget = -1;
    /**
     * For direction d in 0..7, the y step is DIR_OFFSETS[d] and the x step is DIR_OFFSETS[d + 2].
     * The x lookup runs two entries ahead of the y lookup, so d = 7 reads index 9. For example,
     * direction 2 gives x +1, y 0, and direction 4 gives x 0, y +1.
     */
    private static final int[] DIR_OFFSETS = new int[]{-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int aimX;
    private int aimY;
    private byte[] mapData = new byte[693];
    private static int pickCellX;
    private static int pickCellY;
    public static int focusX;
    public static int focusY;
    public static int resultX;
    public static int resultY;
    public boolean[] moved = new boolean[11];
    private boolean active;
    public static int phase2;
    public static int enemyLives;
    public int attackPower = 0;
    public int attackScale = 1;
    public static int focusIndex = -1;
    private int[] cooldown = new int[11];
    private static int[][] bonusTable = new int[5][4];
    private int actionLevel;
    private static int[][] fallbackOptions = new int[5][3];
    private static int[] bonusTable2 = new int[10];
    public static long elapsedTicks;
    static Unit cursorUnit;
    private static int cachedX;
    private static int cachedY;
    private static int cachedTargetX;
    private static int cachedTargetY;
    public static int phase = -1;
    public static int activeLane;
    private static GameState activeBoard;
    public static int aiLevel;
    protected static Unit activeUnit;
    private static int cursorPosX;
    private static int cursorPosY;
    public static int subState;
    private static boolean pendingFlag;
    public static boolean hasTarget;
    public static boolean autoPlay2 = false;
    public static Unit nextUnit = null;
    public static int moveStage;
    public static boolean chargeActive;
    public static int gridMax;
    public static boolean isDefeated = false;
    public static Unit focusedTile;
    public static boolean isWon = false;
    public static boolean isHidden;
    public int plannedX = 0;
    public int plannedLevel = 0;
    public int goalX;
    public int targetX;
    public int targetY;
    public static Unit cachedUnitA = null;
    public static Unit cachedUnitB = null;
    public static Unit backupUnit = null;
    public static boolean isCaptured;
    public static long lastMoveTime = 0L;
    public static int animPhase;
    public static int animFrame = 1;
    public static boolean clockTick = false;

    public static boolean isTargetInRange() {
        // True only in phase 7 with subState 5..10 and computeAimRange passing. The cursor must be
        // on the positive-x half when activeLane equals activeSide, and on the negative half
        // otherwise. activeUnit is null-checked before computeAimRange is called.
        return phase == 7
            && (activeLane == activeSide && cursorPosX > 0
                || activeLane != activeSide && cursorPosX < 0)
            && activeUnit != null
            && activeUnit.computeAimRange()
            && subState >= 5
            && subState < 11;
    }

    public static int computeAimAngle() {
        // Positions carry 8 fractional bits. The goal x is ±520 << 8 = ±133120, and the final >> 8
        // returns whole units. The goal's sign flips when the opposite lane is activeSide.
        return Engine.approxLength(
                   ((1 - activeLane == activeSide ? -520 : 520) << 8)
                       - cursorPosX,
                   0 - cursorPosY) >> 8;
    }

    private static void computeMapBounds() {
        // This runs once and then does nothing until isDefeated is cleared elsewhere.
        if (isDefeated) {
            return;
        }
        Engine.toScreen(resultX, resultY, 0);
        int screenX = Engine.targetX;
        int screenY = Engine.targetY;
        Engine.toScreen(cursorPosX, cursorPosY, 0);
        int abs = Math.abs(Engine.targetX - screenX);
        int abs2 = Math.abs(Engine.targetY - screenY);
        // The horizontal distance is halved so the fitted ellipse is twice as wide as it is tall.
        int max = Math.max(abs >> 1, abs2);
        // Take max as the semi-minor axis and 2·max as the semi-major axis. The focal offset is
        // then about √3·max. Read as a length, the nested approxDistance of 256 is about 443
        // (256·√3), so max = 60 puts the foci near ±103.
        int approxDistance = max
            * Engine.approxDistance(256, Engine.approxDistance(256, 256)) >> 8;
        // grow or shrink max until both distances fit its bound
        if (Engine.approxDistance(abs - approxDistance, abs2)
            + Engine.approxDistance(abs + approxDistance, abs2) > max << 2) {
            // The point is inside the ellipse while its two focal distances add up to less than
            // 4·max. Growing stops at the first max that contains the point, or at 110.
            for (; max < 110
                && Engine.approxDistance(abs - approxDistance, abs2)
                    + Engine.approxDistance(abs + approxDistance, abs2) >= max << 2;
                max++, approxDistance = max
                    * Engine.approxDistance(256, Engine.approxDistance(256, 256)) >> 8) {
            }
        } else {
            // Shrinking stops at the first max whose ellipse no longer contains the point, or at
            // 60.
            for (; max > 60
                && Engine.approxDistance(abs - approxDistance, abs2)
                    + Engine.approxDistance(abs + approxDistance, abs2) <= max << 2;
                max--, approxDistance = max
                    * Engine.approxDistance(256, Engine.approxDistance(256, 256)) >> 8) {
            }
        }
        // For example, max = 60 gives gridMax = 116.
        gridMax = (max - 2) << 1;
        isDefeated = true;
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
        focusedTile = active2.units[findFreeUnitInRange];
        // Step two places round the 8-direction ring, the way set by the sign of cursorPosY. Then
        // snap to 0, 2, 4 or 6: 2 and 6 stay, 3..5 become 4, and the rest become 0. For example,
        // dirIndex 1 with cursorPosY > 0 gives 3, which snaps to 4.
        int i2 = (activeUnit.dirIndex + (cursorPosY > 0 ? 2 : -2)) & 7;
        if (i2 != 2 && i2 != 6) {
            if (i2 > 2 && i2 < 6) {
                i2 = 4;
            } else {
                i2 = 0;
            }
        }
        // The offset read back from Unit.moveDx/moveDy places the tile beside the cursor.
        Unit.setVelocity(2048, i2);
        focusedTile.posX = cursorPosX + Unit.moveDx;
        focusedTile.posY = cursorPosY + Unit.moveDy;
        Actor unit = focusedTile;
        focusedTile.velY = 0;
        unit.velX = 0;
        // Face the opposite direction, back toward the cursor.
        focusedTile.nextDir = focusedTile.dirIndex = (i2 + 4) & 7;
        focusedTile.setAnim(0);
    }

    private static void toggleFocus() {
        isWon = !isWon;
        if (isWon) {
            focusNextTile();
        } else {
            clearFocus();
        }
    }

    private static void clearFocus() {
        if (focusedTile != null) {
            focusedTile.idleTimer = -1;
            focusedTile = null;
            Actor.playerActor.posX = cursorPosX;
            Actor.playerActor.posY = cursorPosY;
        }
    }

    private static void resetBattle() {
        chargeActive = false;
        isHidden = false;
        isWon = false;
        Unit.flagCount = 0;
        subState = 16;
        startPhase(5);
    }

    private static void beginRetreat() {
        if (phase != 7 && phase != 6) {
            if (phase == 5) {
                // 106496 is 416 << 8; its sign follows activeAi.mirrored.
                Engine.lastIndex = activeAi.mirrored ? -106496 : 106496;
                Engine.formSelect = 256;
            }
        } else {
            limitRange(
                40, (1 - activeLane == activeSide ? -520 : 520) << 8, 0,
                cursorPosX, cursorPosY);
            Engine.lastIndex = resultX;
            Engine.formSelect = resultY;
            isHidden = true;
        }
        cursorUnit = null;
        chargeActive = false;
        Actor.SAFE_ACTOR.setFrameRange(39, false);
        Actor.SAFE_ACTOR.loops = true;
        subState = 15;
        Engine.needsFlush = true;
        Engine.toScreen(Engine.lastIndex, Engine.formSelect, 0);
        // The scroll target is held to at least 120 in x and 160 in y, in screen terms.
        Engine.lastDirection = Math.max(120, Engine.targetX);
        Engine.aiLevel = Math.max(160, Engine.targetY);
        Engine.scrollTo(false, Engine.lastDirection, Engine.aiLevel, 24, -1);
    }

    private static void enterState(int i) {
        subState = i;
        if (i == 7) {
            Engine.scrollTo(
                false, activeUnit.screenX, activeUnit.screenY, 48,
                activeUnit.dirIndex);
            return;
        }
        if (i == 8) {
            if (activeBoard.mirrored) {
                Engine.scrollTo(false, 2127, 626, 24, -1);
                return;
            } else {
                Engine.scrollTo(false, 645, 1130, 24, -1);
                return;
            }
        }
        if (i == 9) {
            Unit.actionPhase = 3;
            Unit.actionLevel = 0;
            chargeActive = true;
        } else if (i == 10) {
            if (Unit.actionPhase == 2) {
                Unit.actionLevel = 4;
            } else if (Unit.actionPhase == 3) {
                Unit.actionLevel = 1;
            } else if (Unit.actionPhase == 7) {
                Unit.actionLevel = 1;
            }
        } else if (i == 13 || i == 11) {
            Engine.setInstant(true);
            Engine.updateCamera(true);
        }
    }

    public static void updateTiles(int i) {
        // In Engine.phase 99 only the enemy focus is placed, at 528 << 8 = 135168 facing 6, and no
        // unit is pulled back.
        if (Engine.phase == 99) {
            Unit focus = activeBoard.enemy.focus;
            focus.posX = 135168;
            focus.posY = 0;
            focus.dirIndex = 6;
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
                    actor.posY = resultY;
                } else {
                    actor.posX = actor.lastGroundX;
                    actor.posY = actor.lastGroundY;
                }
            }
        }
    }

    private void planMoves() {
        updateScreenPos();
        this.active = false;
        this.aimX = toCell(cursorPosX);
        this.aimY = toCell(cursorPosY);
        if (phase != 4) {
            layoutUnits(toCell(cursorPosX));
        }
        launchUnit();
        // Starting from the template clears the previous plan's marks before this side ORs in new
        // ones.
        System.arraycopy(Engine.mapTemplate, 0, this.mapData, 0, 693);
        if (phase == 6 || phase == 7) {
            fillTerrain(this.aimX, this.aimY, 4, this.side + 1, -1, false);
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
            fillTerrain(this.aimX, this.aimY, 1, this.side + 1, -1, false);
        }
        // An idleTimer of 0 means the unit has no assignment; any unit still at 0 by the end gets
        // moveUnit. Unit 0 is not reset here.
        for (int i11 = 1; i11 < 11; i11++) {
            this.units[i11].idleTimer = 0;
        }
        if ((phase == 6 || phase == 7) && subState >= 5 && this.facing == -1) {
            int findFreeUnitInRange = findFreeUnitInRange(1 - activeLane, 10, 0, -1);
            // This takes moveStage units from the top index downward, each search starting just
            // below the previous hit.
            for (int i12 = 0; i12 < moveStage; i12++) {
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
        if (subState == 1) {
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
            if (phase == 8 && Engine.phase != 99 && cachedUnitA != null
                && cachedUnitA.arena.side == this.side) {
                cachedUnitA.idleTimer = 22;
            }
        } else {
            if (this.side == activeLane) {
                activeUnit.idleTimer = 9;
                if (focusedTile != null) {
                    focusedTile.idleTimer = 9;
                }
            }
            if (this.facing == 1 && phase != 8) {
                int rotateDir = rotateDir(activeUnit.dirIndex);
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
                        Engine.clamp(this.aimX + DIR_OFFSETS[i17 + 2], -14, 14);
                    int clamp2 =
                        Engine.clamp(this.aimY + DIR_OFFSETS[i17 + 0], -8, 8);
                    int i18 = nearestUnit(clamp, clamp2, true);
                    units[i18].idleTimer = 10;
                    tryMoveUnit(i18, clamp, clamp2, false);
                    if (subState <= 3) {
                        int i19 = enemy.nearestUnit(clamp, clamp2, true);
                        // The nearest enemy takes the negated ticks, mirroring this unit.
                        enemy.units[i19].splitTick = -units[i18].splitTick;
                        enemy.units[i19].sfxCount = -units[i18].sfxCount;
                        enemy.units[i19].idleTimer = 10;
                        enemy.moved[i19] = true;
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
        if ((phase == 5 || phase == 7 && this.aimX > 0) && this.facing == 1) {
            // The guard only lets phases 5 and 7 through, so five picks run. The last pick is
            // placed at the cell of ±91648 (358 << 8) rather than moved.
            int i5 = 3;
            if (phase == 5 || phase == 7) {
                i5 += 2;
            }
            for (int i22 = 0; i22 < i5; i22++) {
                pickAction(1);
                int nearestUnit2 = nearestUnit(pickCellX, pickCellY, true);
                units[nearestUnit2].idleTimer = 4;
                int cell = toCell(this.mirrored ? 91648 : -91648);
                if (i22 == i5 - 1) {
                    placeUnit(nearestUnit2, cell, 0);
                } else {
                    tryMoveUnit(nearestUnit2, pickCellX, pickCellY, false);
                }
            }
        }
        if (Engine.phase == 99) {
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
                if (subState == 3 || subState == 4) {
                    units[i37].idleTimer = 12;
                }
            }
            // A changed order always flags the unit. When the order is unchanged: order 8 compares
            // rallyTarget with fireTick, order 11 leaves the flag as it was, and any other order
            // compares spawnTick and rallyTick with splitTick and sfxCount.
            if (units[i37].lastOrder != units[i37].idleTimer) {
                this.moved[i37] = true;
            } else if (units[i37].lastOrder == 8) {
                this.moved[i37] = units[i37].rallyTarget != units[i37].fireTick;
            } else if (units[i37].lastOrder != 11) {
                this.moved[i37] = units[i37].spawnTick != units[i37].splitTick
                    || units[i37].rallyTick != units[i37].sfxCount;
            }
        }
    }

    public void refreshPlan() {
        this.active = false;
        System.arraycopy(Engine.mapTemplate, 0, this.mapData, 0, 693);
        for (int i = 0; i < 11; i++) {
            // An idleTimer of 19 means the unit has no assignment yet; the grouping loop below
            // considers only those units.
            this.units[i].idleTimer = 19;
        }
        int i2 = phase;
        if (i2 == 1 || i2 == 9) {
            if (phase == 9 && !autoPlay2) {
                if (Actor.playerActor.velX == 0 && Actor.playerActor.velY == 0) {
                    // Scroll only while the player actor is standing still.
                    Engine.scrollTo(false, 1392, 880, 1, -1);
                }
                for (int i4 = 0; i4 < 11; i4++) {
                    Unit unit = this.units[i4];
                    unit.idleTimer = 24;
                    unit.splitTick = -1;
                    unit.sfxCount = this.mirrored ? -12 : 12;
                }
            } else if (!(1 - activeLane == this.side && phase == 1
                || (Engine.isPlayerAhead() && this.side == 0
                    || !Engine.isPlayerAhead() && this.side == 1)
                    && phase == 9)) {
                for (int i5 = 0; i5 < 11; i5++) {
                    this.units[i5].idleTimer = 22;
                }
            } else {
                boolean isVs2 = false;
                int planX;
                int planY;
                if (autoPlay2) {
                    Actor.crashFx.posX = activeSide == active2.side ? 25600 : -25600;
                    Actor.crashFx.posY = -87296;
                    Actor.crashFx.setFrameRange(6, true);
                    Actor.crashFx.loops = true;
                    planX = toCell(Actor.crashFx.posX);
                    planY = toCell(Actor.crashFx.posY);
                } else {
                    if (activeLane == activeAi.side
                        && active2.score2 == activeAi.score2 + 1) {
                        isVs2 = true;
                        isCaptured = true;
                    }
                    if (isVs2) {
                        Actor.crashFx.posX = activeSide == active2.side ? 25600 : -25600;
                        Actor.crashFx.setFrameRange(7, true);
                        Actor.crashFx.loops = true;
                        planX = toCell(Actor.crashFx.posX);
                        planY = toCell(Actor.crashFx.posY) + 2;
                    } else {
                        planX = 16;
                        planY = Engine.randomRange(0, 1) == 0 ? 10 : -10;
                    }
                }
                if (autoPlay2) {
                    this.plannedX = 2;
                } else if (isVs2) {
                    this.plannedX = 17;
                } else {
                    // A randomRange(0, 9) value below 6 picks 2; anything else picks 16.
                    this.plannedX = Engine.randomRange(0, 9) < 6 ? 2 : 16;
                }
                Unit unit2 = null;
                if (autoPlay2) {
                    unit2 = nextUnit;
                } else if (Unit.prevTarget != null && Unit.prevTarget.arena.side == 1 - activeLane) {
                    unit2 = Unit.prevTarget;
                }
                if (unit2 != null) {
                    if (isCaptured) {
                        this.plannedLevel = 5;
                        this.goalX = 0;
                    } else if (Engine.randomRange(0, 9) < 6) {
                        this.plannedLevel = Engine.randomRange(0, 2);
                        this.goalX = 1;
                    } else {
                        this.plannedLevel = Engine.randomRange(3, 4);
                        this.goalX = 1;
                        // Pull the plan three x cells and four y cells toward zero.
                        planX -= planX > 0 ? 3 : -3;
                        planY -= planY > 0 ? 4 : -4;
                    }
                    Engine.toScreen(Actor.playerActor.posX, Actor.playerActor.posY, 0);
                    Engine.followTarget(
                        false, unit2, Engine.viewX + 120, Engine.viewY + 160, false, 3, 15);
                    unit2.idleTimer = 20;
                    tryMoveUnit(unit2.index, planX, planY, false);
                    if (isCaptured) {
                        if (isVs2) {
                            unit2.lastGroundX = Actor.crashFx.posX;
                            // 2560 is 10 << 8, which puts the unit ten units below crashFx.
                            unit2.lastGroundY = Actor.crashFx.posY + 2560;
                        } else {
                            unit2.lastGroundX = randomOffset(planX);
                            unit2.lastGroundY = randomOffset(planY);
                        }
                        unit2.dirIndex = Unit.angleOf(
                            Actor.crashFx.posX - unit2.posX,
                            Actor.crashFx.posY - unit2.posY);
                    }
                } else {
                    this.plannedLevel = 0;
                    Engine.followSprite(false, this.enemy.focus, false);
                }
                this.targetX = toFixed(planX);
                this.targetY = toFixed(planY);
                int i6 = 0;
                for (int i7 = 0; i7 < 11; i7++) {
                    if (this.units[i7].idleTimer == 19) {
                        boolean isVs22 = false;
                        if (phase == 9) {
                            if (Engine.phase == 99) {
                                // In Engine.phase 99, units 0, 3, 6 and 9 join.
                                isVs22 = i7 % 3 == 0;
                            } else {
                                // A unit joins when its x has the same sign as nextUnit's; an x of
                                // exactly 0 never joins.
                                isVs22 = nextUnit.posX > 0 && this.units[i7].posX > 0
                                    || nextUnit.posX < 0 && this.units[i7].posX < 0;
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
            if (cachedUnitB.arena.side == this.side) {
                cachedUnitB.idleTimer = 33;
            }
        } else if (i2 == 7) {
            if (subState == 0 && backupUnit != null
                && backupUnit.arena.side == this.side) {
                backupUnit.idleTimer = 26;
            }
        } else if (i2 == 8) {
            if (Engine.phase != 99) {
                if (subState == 0 && backupUnit != null
                    && backupUnit.arena.side == this.side) {
                    backupUnit.idleTimer = 26;
                }
            } else if (hasTarget) {
                if (this.side == 1 - activeLane) {
                    this.plannedLevel = 0;
                    this.units[aiLevel].splitTick = 0;
                    this.units[aiLevel].sfxCount = 0;
                    this.units[aiLevel].idleTimer = 31;
                    Engine.followSprite(true, this.units[aiLevel], false);
                } else {
                    this.focus.idleTimer = 22;
                }
            } else if (this.side == 1 - activeLane && aiLevel != 0) {
                this.units[aiLevel].idleTimer = 32;
                Engine.toScreen(106496, 0, 0);
                Engine.scrollTo(true, Engine.targetX, Engine.targetY, 0, -1);
            }
        } else if (i2 == 15) {
            for (int i11 = 0; i11 < 11; i11++) {
                this.units[i11].idleTimer = 25;
            }
        } else if (i2 == 16) {
            for (int i12 = 0; i12 < 11; i12++) {
                this.units[i12].idleTimer = 27;
            }
            Engine.scrollTo(false, 2215, 762, 2, -1);
        } else if (i2 == 17) {
            for (int i13 = 0; i13 < 11; i13++) {
                this.units[i13].idleTimer = 27;
            }
            if (Engine.speedLevel == 0) {
                Engine.scrollTo(false, 1020, 697, 2, -1);
            }
        }
        // moved is only ever set true here, never cleared, so earlier flags carry over.
        for (int i15 = 0; i15 < 11; i15++) {
            if (this.units[i15].lastOrder != this.units[i15].idleTimer) {
                this.moved[i15] = true;
            }
        }
    }

}
