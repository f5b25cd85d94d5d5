package RF08;

/**
 * Per-board team data plus static state for the current action. Both boards always index units
 * 0..10.
 */
public class GameState {

    public static GameState[] boards;
    public static GameState active2;
    public static GameState activeAi;
    public boolean mirrored;
    public static int sharedCounter = 0;
    public int score2;
    public Unit[] units = new Unit[11];
    public Unit focus;
    public int side;
    public int mode;
    /**
     * -1 means no slot selected.
     */
    public int selectedSlot = -1;
    public int formationId;
    public int kitId;
    public int teamId;
    public static int activeCount;
    public int tactic;
    private static byte[] lookupTable = new byte[21];
    public byte[] attributes = new byte[44];
    private static int cycleIndex;
    public static int roundNumber;
    public boolean[] moved = new boolean[11];
    private boolean active;
    public static int markerX;
    public static int markerY;
    public int energy = 0;
    private static int[][] formationGrid = new int[5][4];
    private int lineupOffset;
    private static int frameCounter = 0;
    public static boolean swapSides;
    static Unit cursorUnit;
    private int[] positions = new int[11];
    private static int anchorX;
    private static int anchorY;
    /**
     * -1 until the first applyAction call.
     */
    public static int phase = -1;
    public static int activeLane;
    private static GameState activeBoard;
    protected static Unit activeUnit;
    private static int cursorPosX;
    private static int cursorPosY;
    public static int subState;
    public static int cursorStep;
    private static boolean cursorEnabled;
    private static boolean canDrop;
    public static boolean canAttack2;
    public static int hitsA;
    public static int isCaptured;
    public static boolean cameraFollow;
    public static boolean aggressive2;
    public static int aimDirection;
    public static int pickCounter;
    public static boolean replayMode;
    public static long roundStartTime;
    public static boolean highlightActive = false;
    public static Unit highlightUnit = null;
    public int rating;
    public int morale;
    public static Unit cachedUnitA = null;
    public static Unit cachedUnitB = null;
    public static Unit lastTouchUnit = null;
    public static boolean highlightShown;
    public int boundLeft;
    public static int scenarioId;
    public static long lastEventTime;
    public static boolean scenarioTriggered = false;
    public static byte scenarioStage;
    public static boolean scenarioPaused;
    public static boolean stageConditionMet = false;
    public static boolean stageInputReady = false;
    public static boolean scenarioStarted = false;
    static boolean retryAllowed;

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
    static int computeSlideDistance(Unit unit) {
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
        int target = (count - 1 - (pickCounter >> 1) + count) % count;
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
            if (scenarioId == 11 && (scenarioStage == 3 && stageConditionMet || scenarioStage == 2) && stageInputReady && targetSide == 1
                    && (action == 1 || action == 10 && scenarioId == 11 && retryAllowed)) {
                scenarioTriggered = true;
                targetSide = 0;
                if (scenarioStage == 3) {
                    targetSide = 1;
                }
                retryAllowed = false;
            } else {
                targetSide = 0;
            }
            // Both stage flags are consumed by every rewritten action, so they must be set again
            // before the next one can trigger.
            stageConditionMet = false;
            stageInputReady = false;
            if (scenarioId == 29) {
                scenarioTriggered = true;
            }
            x = y = 0;
            if (action == 10) {
                if (scenarioTriggered) {
                    action = 1;
                } else {
                    action = 10;
                }
            } else {
                action = 1;
            }
        }
        highlightActive = false;
        highlightShown = false;
        // The highlight is set only for action 9 at round end, outside phase2 3, while the player
        // is ahead. In phase 99, even pickCounter values pick a free side-0 unit, so side 0 must
        // still have one.
        if (action == 9 && GameCanvas.isRoundOver() && GameCanvas.phase2 != 3 && GameCanvas.isPlayerAhead()) {
            if (GameCanvas.phase == 99) {
                if (pickCounter % 2 == 0) {
                    highlightUnit = active2.units[findFreeUnitIndex(0)];
                } else {
                    highlightUnit = active2.focus;
                }
            } else {
                highlightUnit = Unit.leader;
            }
            highlightActive = true;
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
        cursorPosX = x;
        cursorPosY = y;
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
            cursorPosX = GameCanvas.clamp(x, -133888, 133888);
            cursorPosY = GameCanvas.clamp(y, -84736, 84736);
            // Tests the raw x, but the result matches the clamped value because 106496 lies inside
            // the ±133888 clamp.
            if (activeBoard.mirrored && x < -106496 || !activeBoard.mirrored && x > 106496) {
                if (activeBoard.mirrored) {
                    cursorPosX = -106496;
                } else {
                    cursorPosX = 106496;
                }
            }

        }

        if (action == 2) {
            subState = 4;
        } else {
            subState = 0;
        }
        cursorStep = 0;
        cursorEnabled = action != 8;
        canDrop = action != 1 && action != 2 && action != 3 && action != 8;
        // computeAimRange is evaluated only when a target exists and the action is 7 or 8.
        canAttack2 = (action == 8 || action == 7) && Unit.target != null && Unit.target.computeAimRange();
        if (Unit.target != null && (action == 7 || action == 6)) {
            GameCanvas.followSprite(false, Unit.target, false);
        }
        Unit.clearLeader();
        active2.active = false;
        activeAi.active = false;
        hitsA = isCaptured = 0;
        cameraFollow = activeBoard.mode == 1 && (phase == 5 || phase == 3 || phase == 6 || phase == 7 || phase == 4);
        aggressive2 = phase == 8;
        aimDirection = 0;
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
            } else if (phase > 2 && phase < 8 && !GameCanvas.canLeave && (GameCanvas.phase > 1 || active2.score2 - activeAi.score2 > 3) && GameCanvas.crackLevel > 65 && GameCanvas.randomRange(0, 1) == 0) {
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
        GameCanvas.resetCounters();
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
                        GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '-', GameCanvas.sideNames[activeLane]);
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
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.labels[cachedUnitB.arena.side][cachedUnitB.index]);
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
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[active2.score2 > activeAi.score2 ? 0 : 1]);
                }
                if (num == 0 || num == 2) {
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '#', new StringBuffer().append("").append(active2.score2).append("-").append(activeAi.score2).toString());
                }
                if (num == 3 || num == 4 || num == 5) {
                    GameCanvas.captionText = GameCanvas.strings[GameCanvas.menuState + num];
                }
                // Uses the opposite side index from the num 1 and 6 texts for the same scores.
                if (num == 7) {
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState + num], '~', GameCanvas.sideNames[active2.score2 < activeAi.score2 ? 0 : 1]);
                }
            }
                break;

            case 15:
                GameCanvas.menuState = 350 + GameCanvas.randomRange(0, 2 - 1);
                if (GameCanvas.menuState == 350) {
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[350], '#', GameCanvas.strings[348 + GameCanvas.randomRange(0, 1)]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '~', GameCanvas.strings[140 + GameCanvas.speedLevel + (GameCanvas.altText ? 1 : 0)]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '*', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
                } else {
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.strings[351], '-', GameCanvas.sideNames[0]);
                    GameCanvas.captionText = GameCanvas.replaceChar(GameCanvas.captionText, '*', GameCanvas.sideNames[1]);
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
        Object unused = null;
        String s;
        if (GameCanvas.randomRange(0, 1) == 0) {
            if (active2.score2 - activeAi.score2 > 2 && activeAi.score2 - active2.score2 > 2) {
                GameCanvas.menuState = 388;
                GameCanvas.menuState += GameCanvas.randomRange(0, 6);
                if (GameCanvas.menuState == 388) {
                    s = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState], '*', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 1 : 0]);
                } else if (GameCanvas.menuState <= 390) {
                    s = GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 0 : 1]);
                } else {
                    s = GameCanvas.strings[GameCanvas.menuState];
                }
            } else {
                GameCanvas.menuState = 385;
                if (activeAi.score2 != active2.score2) {
                    s = GameCanvas.replaceChar(GameCanvas.strings[385], '~', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 1 : 0]);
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
                s = GameCanvas.replaceChar(GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState], '*', GameCanvas.sideNames[activeAi.score2 < active2.score2 ? 0 : 1]), '~', new StringBuffer().append("").append(GameCanvas.hitCounts[activeAi.score2 < active2.score2 ? 0 : 1][0]).toString());
            } else {
                int i = GameCanvas.randomRange(0, 1);
                // A side with hitCounts[i][10] of 0 shows 0 instead of dividing by zero. Example:
                // 6 of 8 gives 100 * 6 / 8 = 75.
                s = GameCanvas.replaceChar(GameCanvas.replaceChar(GameCanvas.strings[GameCanvas.menuState], '~', GameCanvas.sideNames[i]), '*', new StringBuffer().append("").append(GameCanvas.hitCounts[i][10] == 0 ? 0 : 100 * GameCanvas.hitCounts[i][8] / GameCanvas.hitCounts[i][10]).toString());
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
                boards[sideIndex].moved[unitIndex] = false;
                unit.idleTimer = -1;
                unit.lastOrder = -1;
                // In phase2 2, side-1 units other than unit 0 start at the origin.
                if (GameCanvas.phase2 == 2 && sideIndex == 1 && unitIndex != 0) {
                    unit.posX = unit.posY = unit.posZ = 0;
                } else {
                    unit.posX = computeSlideDistance(unit);
                    unit.posY = boards[sideIndex].toFixed(unit.moraleBonus);
                    unit.posZ = 0;
                    // Scenario stages set state 1 for units taken out of play and 0 for free
                    // units. Units not named in a stage keep the state they already had.
                    if (GameCanvas.phase2 == 6) {
                        if (scenarioStage == 1) {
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
                        } else if (scenarioStage == 2) {
                            // Stage 2 frees side-0 unit 9. Side-1 unit 0 and side-0 unit 10 keep
                            // their previous state.
                            if (sideIndex == 1 && unitIndex != 0 || sideIndex == 0 && unitIndex != 9 && unitIndex != 10) {
                                unit.state = 1;
                            } else if (sideIndex == 0 && unitIndex == 9) {
                                unit.state = 0;
                                if (scenarioId == 16) {
                                    unit.posX = 50 * 256;
                                    unit.posY = -40 * 256;
                                } else if (scenarioId == 14 || scenarioId == 31) {
                                    unit.posX = 110 * 256;
                                    unit.posY = -40 * 256;
                                } else {
                                    unit.posX = 416 * 256;
                                    unit.posY = 30 * 256;
                                }
                            }
                        } else if (scenarioStage == 3) {
                            if (sideIndex == 0 && unitIndex == 9) {
                                unit.posX = 426 * 256;
                                unit.posY = 0;
                            }

                            if (sideIndex == 0 && unitIndex == 8) {
                                unit.posX = 446 * 256;
                                unit.posY = 316 * 256;
                                unit.state = 0;
                            }
                        } else if (scenarioStage == 4) {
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
                            if (scenarioId == 33) {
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
                unit.facingCode = sideIndex == 0 ? 2 : 6;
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
        active2.boundLeft = activeAi.boundLeft = 0;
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

}
