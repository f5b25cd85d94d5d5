package RF08;

public class GameState {
    public static GameState[] teams;
    public static GameState homeTeam;
    public static GameState awayTeam;
    public GameState enemy;
    public static int leftTeamIndex;
    public boolean mirrored;
    public static int firstIndex = 0;
    public static int secondIndex = 1;
    public int goals;
    public Unit[] units = new Unit[11];
    public Unit leaderUnit;
    public int side;
    public int controlMode;
    public int selection = -1;
    public int mode;
    public int level;
    public int value;
    public int count;
    public int previousSelection = -1;
    public int timer;
    public static int globalTimer;
    public int points;
    private byte[] stateBuffer = new byte[693];
    private static byte[] sharedBytes = new byte[21];
    public byte[] profile = new byte[44];
    private int cursor = 0;
    private static int sharedCounter;
    public static int globalMode;
    public static int globalLevel;
    public static int resultX;
    public static int resultY;
    public boolean[] substituted = new boolean[11];
    public static int globalValue;
    public static int globalCount;
    public int offset = 0;
    public int scale = 1;
    private int[] slots = new int[11];
    private boolean[] marked = new boolean[11];
    private static int[][] zoneTable = new int[5][4];
    private int cursorLimit;
    private static int[][] directionTable = new int[8][3];
    private static int[][] layoutTable = new int[5][3];
    private static int[] orderTable = new int[10];
    public static boolean globalFlag;
    static Unit receiver;
    public static int target;
    private int[] assignments = new int[11];
    private static int tempX;
    private static int tempY;
    private static int tempZ;
    public int counter;
    public static int situation = -1;
    /**
     * Starts equal to situation, so the first call reports no change unless situation was altered
     * first.
     */
    public static int previousSituation = situation;
    private static boolean flag;
    public static int kickingTeam;
    private static GameState activeTeam;
    public static int takerIndex;
    protected static Unit taker;
    private static int restartX;
    private static int restartY;
    public static int step;
    public static int previousStep = step;
    public static int nextStep = step;
    public static int stepTimer;
    private static boolean shortPassAllowed;
    private static boolean longPassAllowed;
    public static boolean canShoot;
    public static int aimX;
    public static int aimY;
    private static int targetX;
    private static int targetY;
    public static boolean autoPlay;
    public static boolean spinEnabled;
    public static int spin;
    public static int penaltyCount;
    public static boolean[] penaltyResults = new boolean[10];
    public static boolean penaltyScored;
    public static long nextEventTime;
    public static boolean waitForInput = false;
    public static boolean replaying = false;
    public static int replayStage = 0;
    public static int wallSize;
    public static boolean forceRestart;
    public static boolean aimLocked;
    public static Unit partner;
    public static boolean specialShot = false;
    public static boolean freeAiming;
    public int anchorX;
    public int anchorY;
    public int anchorZ;
    public static Unit offender = null;
    public static Unit fouledPlayer = null;
    public static Unit involvedPlayer = null;
    public static int lessonId;
    public static long lessonStartTime;
    public static int lessonStep;
    public static int lessonScore;
    public static int lessonPhase = 1;
    public static boolean lessonIntroDone;
    public static boolean lessonAltIntro;
    public static boolean lessonIntro = false;
    public static byte lessonVariant;
    public static boolean lessonSetup;
    public static boolean lessonPaused;
    public static boolean lessonFirstRun = true;
    public static boolean lessonHintFlag = false;
    public static boolean lessonCompleted = false;
    public static boolean lessonFailed = false;
    static int savedLesson;
    static int savedLessonStep;

    public static boolean resetToInputState() {
        // Per-call driver of the set-piece and ceremony state machine. It switches on situation,
        // and for situations 1 to 8 also on step. It returns true only from a few steps of
        // situations 1 to 8; every other path returns false.
        flag = previousSituation != situation || previousStep != step;
        previousSituation = situation;
        previousStep = step;
        // stepTimer advances before any handler runs, so a handler that sets it to 0 sees 1 on the
        // next call; the stepTimer == 1 checks below depend on this. Two values act as markers:
        // 200 in step 0 means "advance now", and 10000 starts step 5's countdown, so 10030 is 30
        // calls after setup.
        stepTimer++;
        switch (situation) {
            case 0:
                // penalty shootout
                if (GameCanvas.matchPeriod == 99 && GameCanvas.currentTime > nextEventTime) {
                    Actor.overlap = false;
                    if (penaltyScored) {
                        // penaltyCount % 2 is the team that just kicked, so kicks alternate
                        // between teams[0] and teams[1].
                        teams[penaltyCount % 2].goals++;
                        GameCanvas.recordGoal(leftTeamIndex);
                    }
                    // The ten slots wrap with % 10, so in sudden death kick 10 reuses slot 0, kick
                    // 11 reuses slot 1, and so on.
                    penaltyResults[penaltyCount % 10] = penaltyScored;
                    int winner = 2;
                    // During the first ten kicks, the remaining slots get an assumed sequence. It
                    // starts with this kick's result for the next kick, then alternates. The
                    // kicker's team is declared winner only if it scored and still leads that
                    // filled tally, and loser only if it missed and trails it; otherwise winner
                    // stays 2, meaning undecided.
                    if (penaltyCount < 10) {
                        // fill the remaining kicks with alternating results to see whether the outcome is already decided
                        boolean assumed = penaltyScored;
                        for (int i = penaltyCount + 1; i < 10; i++) {
                            penaltyResults[i] = assumed;
                            assumed = !assumed;
                        }
                        int kickerGoals = 0;
                        int otherGoals = 0;
                        for (int i = 0; i < 10; i++) {
                            if (penaltyResults[i]) {
                                // Even slots count for team 0 and odd slots for team 1, compared
                                // against kickingTeam.
                                if (i % 2 == kickingTeam) {
                                    kickerGoals++;
                                } else {
                                    otherGoals++;
                                }
                            }
                        }
                        if (penaltyScored) {
                            if (kickerGoals > otherGoals) {
                                winner = kickingTeam;
                            }
                        } else if (kickerGoals < otherGoals) {
                            winner = 1 - kickingTeam;
                        }
                    } else if (penaltyCount % 2 == 1 && penaltyResults[penaltyCount % 10] != penaltyResults[penaltyCount % 10 - 1]) {
                        if (penaltyScored) {
                            winner = kickingTeam;
                        } else {
                            winner = 1 - kickingTeam;
                        }
                    }
                    // Undecided: leftTeamIndex and both mirrored flags flip together so they stay
                    // consistent. penaltyCount advances only here, after this kick's result has
                    // been stored.
                    if (winner == 2) {
                        leftTeamIndex = 1 - leftTeamIndex;
                        homeTeam.mirrored = !homeTeam.mirrored;
                        awayTeam.mirrored = !awayTeam.mirrored;
                        applyAction(8, leftTeamIndex, 106496, 0);
                        penaltyCount++;
                    } else {
                        // Decided: a running highlight is ended before action 9 is applied at the
                        // ball.
                        if (GameCanvas.highlightActive) {
                            GameCanvas.endHighlight();
                        }
                        applyAction(9, leftTeamIndex, Actor.ball.posX, Actor.ball.posY);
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
                activeTeam.updateScreenPos();
                switch (step) {
                    case 0:
                        // Lesson handling for situation 1. Setting situation to 2 together with
                        // stepTimer 200 skips straight into the advance logic further down, in
                        // this same call.
                        if (GameCanvas.gameMode == 6 && situation == 1) {
                            if (lessonIntro && (lessonId == 11 || lessonAltIntro && lessonId == 29)) {
                                if (stepTimer == 19) {
                                    lessonIntroDone = true;
                                    lessonIntro = false;
                                }
                            } else if (lessonId != 33 && lessonId != 41 && lessonId != 9 && lessonFirstRun) {
                                if (stepTimer == 20) {
                                    lessonFirstRun = true;
                                }
                                situation = 2;
                                stepTimer = 200;
                            } else if (!lessonFirstRun) {
                                lessonIntro = false;
                                lessonHintFlag = false;
                                lessonAltIntro = false;
                                situation = 2;
                                stepTimer = 200;
                            }
                        } else if (GameCanvas.gameMode == 2 && situation == 1 && stepTimer == 20) {
                            situation = 2;
                            stepTimer = 200;
                        }
                        // Waiting times in step 0. Situations 6 and 7 wait 50 calls. Situation 8
                        // outside the shootout waits 50 and drops involvedPlayer. Shootout kicks
                        // after the first wait 50, while the first kick falls through to the
                        // 25-call rule. Kickoff outside lessons waits for key 8448 after 10 calls,
                        // or 150 calls unless waitForInput is set. In lessons, situation 1
                        // advances only through the branch above.
                        if (situation != 7 && situation != 6) {
                            if (situation == 8 && GameCanvas.matchPeriod != 99) {
                                if (stepTimer >= 50) {
                                    stepTimer = 200;
                                    if (involvedPlayer != null) {
                                        involvedPlayer = null;
                                    }
                                }
                            } else if (situation == 8 && GameCanvas.matchPeriod == 99 && penaltyCount != 0) {
                                if (stepTimer >= 50) {
                                    stepTimer = 200;
                                }
                            } else if (situation == 1 && GameCanvas.gameMode != 6) {
                                if (stepTimer >= 10 && GameCanvas.isKeyPressed(8448)) {
                                    stepTimer = 200;
                                } else if (stepTimer >= 150 && !waitForInput) {
                                    stepTimer = 200;
                                }
                            } else if (situation != 1 && stepTimer >= 25) {
                                stepTimer = 200;
                            }
                        } else if (stepTimer >= 50) {
                            stepTimer = 200;
                        }
                        // The kickoff sound plays once, on call 5 of step 0, outside lessons.
                        if (situation == 1 && stepTimer == 5 && GameCanvas.gameMode != 6) {
                            GameCanvas.playSound(0);
                        }
                        // Leaving step 0. Situations 6 and 7, and 8 outside the shootout, go to
                        // the referee scene (step 1). Kickoffs (1 and 2), and shootout kicks with
                        // skipKickoff or an active highlight, go straight to setup (step 4).
                        // Everything else goes to step 3. Nothing advances while replaying.
                        if (stepTimer == 200 && !replaying) {
                            if (situation != 7 && situation != 6 && (situation != 8 || GameCanvas.matchPeriod == 99)) {
                                if (situation != 2 && situation != 1 && (situation != 8 || !GameCanvas.skipKickoff)
                                        && (situation != 8 || !GameCanvas.highlightActive)) {
                                    step = 3;
                                } else {
                                    step = 4;
                                }
                            } else {
                                startPhase(1);
                            }
                            stepTimer = 0;
                            if (situation == 7 || situation == 6) {
                                GameCanvas.scrollTo(false, GameCanvas.focusX, GameCanvas.focusY, 0, 0);
                            }
                        }
                        // After 5 calls, the controlled unit's selection is dropped and the view
                        // recentred on the ball. This is skipped in the shootout and while paused.
                        if (stepTimer >= 5 && Unit.controlledUnit != null && GameCanvas.matchPeriod != 99 && !Actor.pauseFlag) {
                            Unit.controlledUnit.releaseSelection();
                            Actor.centerView(Actor.ball.posX, Actor.ball.posY);
                        }
                        return false;
                    case 1:
                        // The referee scene is built on call 9, only during a replay. Live play
                        // only waits for call 37 or a key.
                        if (replaying) {
                            if (stepTimer == 9) {
                                if (situation == 6) {
                                    if (fouledPlayer != null) {
                                        Actor.referee.posX = fouledPlayer.posX;
                                        Actor.referee.posY = -88064;
                                        Actor.referee.setAnimation(4, true);
                                    }
                                } else {
                                    // keepOffender is set only for foulType 0. Only offenders with
                                    // other foul types are moved onto the restart spot at the end
                                    // of this block.
                                    int keepOffender = 0;
                                    int offsetY = 0;
                                    if (offender != null) {
                                        // Referee pose by foul type. Type 0, or no offender, gives
                                        // a pointing pose toward the kicking side, placed 5120
                                        // above. Type 1 gives pose 7 for situation 7 with more
                                        // than one card, otherwise pose 5. Type 2 gives pose 2.
                                        // Types 1 and 2 are placed 5120 below.
                                        if (offender.foulType == 0) {
                                            Actor.referee.setAnimation(kickingTeam == leftTeamIndex ? 9 : 11, true);
                                            offsetY = -5120;
                                            keepOffender = 1;
                                        } else if (offender.foulType == 1) {
                                            if (situation == 7 && offender.cards > 1) {
                                                Actor.referee.setAnimation(7, true);
                                            } else {
                                                Actor.referee.setAnimation(5, true);
                                            }
                                            offsetY = 5120;
                                        } else if (offender.foulType == 2) {
                                            Actor.referee.setAnimation(2, true);
                                            offsetY = 5120;
                                        }
                                    } else {
                                        Actor.referee.setAnimation(kickingTeam == leftTeamIndex ? 9 : 11, true);
                                        offsetY = -5120;
                                    }
                                    // Situation 7 reads offender without a null check, so an
                                    // offender must be recorded before this scene is replayed.
                                    if (situation == 7) {
                                        Actor.referee.posX = offender.posX;
                                        Actor.referee.posY = offender.posY + offsetY;
                                    } else {
                                        Actor.referee.posX = restartX;
                                        Actor.referee.posY = restartY + offsetY;
                                        if (situation == 8 && GameCanvas.matchPeriod != 99 && offender != null && keepOffender == 0) {
                                            offender.posX = restartX;
                                            offender.posY = restartY;
                                        }
                                    }
                                }
                                GameCanvas.focusOn(true, Actor.referee, false);
                                GameCanvas.snapCamera(true);
                                announce(situation);
                            }
                            // More than one card means a sending off. On call 16 the offender's
                            // team is counted for units already marked sentOff.
                            if (stepTimer == 16 && offender != null && offender.cards > 1) {
                                int offenderSide = offender.team.side;
                                int sentOffCount = 0;
                                for (int i = 0; i < 11; i++) {
                                    if (teams[offenderSide].units[i].sentOff != 0) {
                                        sentOffCount++;
                                    }
                                }
                                // a team with more than three players sent off loses the match 0-3
                                if (sentOffCount > 3) {
                                    teams[offenderSide].goals = 0;
                                    teams[1 - offenderSide].goals = 3;
                                    GameCanvas.matchPeriod = 100;
                                    applyAction(9, leftTeamIndex, Actor.referee.posX, Actor.referee.posY);
                                    // Cleared so the step 4 cleanup does not act on this
                                    // offender's foul type again.
                                    offender.foulType = 0;
                                }
                            }
                        } else {
                            // A key press jumps to call 37, so the transition below runs in this
                            // same call. resetKeys stops the press from being read again by the
                            // next step.
                            if (GameCanvas.isKeyPressed(8448)) {
                                stepTimer = 37;
                                GameCanvas.resetKeys();
                            }
                            if (stepTimer == 37) {
                                // A pending substitution (requested differs from done) plays step
                                // 12 first and resumes at step 4. Otherwise the cutscene runs
                                // (step 2) or setup starts directly (step 4).
                                if (situation <= 9 && GameCanvas.subTeam != -1
                                        && GameCanvas.subsRequested[GameCanvas.subTeam] != GameCanvas.subsDone[GameCanvas.subTeam]) {
                                    step = 12;
                                    nextStep = 4;
                                } else if (GameCanvas.cutscenesOn) {
                                    step = 2;
                                    GameCanvas.resetKeys();
                                } else {
                                    startPhase(4);
                                }
                                stepTimer = 0;
                            }
                        }
                        return false;
                    case 2:
                        {
                            int showProp = 0;
                            int showFocus = 0;
                            // The assistant stands on the home team's touchline end, chosen by
                            // which side the home team plays.
                            Actor.assistant.posX = homeTeam.side == leftTeamIndex ? -25600 : 43520;
                            Actor.assistant.posY = -91136;
                            // The scene is set up only on call 1. The later calls only animate the
                            // prop and wait for call 50.
                            if (!replaying && stepTimer == 1) {
                                if (situation == 1) {
                                    GameCanvas.focusOn(true, Actor.assistant, false);
                                    GameCanvas.snapCamera(true);
                                    if (GameCanvas.randomRange(0, 1) > 0) {
                                        Actor.assistant.setAnimation(9, false);
                                        GameCanvas.message = GameCanvas.texts[368];
                                    } else {
                                        Actor.assistant.setAnimation(16, false);
                                        GameCanvas.message = GameCanvas.texts[369];
                                    }
                                    GameCanvas.resetKeys();
                                } else {
                                    // A home restart with no involvedPlayer, or an away restart
                                    // after a foulType 0 offence, skips the scene by jumping to
                                    // call 50.
                                    if (kickingTeam == homeTeam.side) {
                                        if (involvedPlayer == null) {
                                            stepTimer = 50;
                                        } else {
                                            Actor.assistant.setAnimation(12, false);
                                            GameCanvas.message = GameCanvas.texts[370];
                                            showFocus = 1;
                                            showProp = 1;
                                            GameCanvas.resetKeys();
                                        }
                                    } else {
                                        if (offender != null && offender.foulType == 0) {
                                            stepTimer = 50;
                                        } else {
                                            showFocus = 1;
                                            // The default pose is 10 or 11. For foulType 1 or 2, a
                                            // draw of 5 or more from 0..9 replaces it with 15 or
                                            // 13. With no offender but a fouled player, the pose
                                            // is 14.
                                            int animation = 10 + GameCanvas.randomRange(0, 1);
                                            if (offender != null) {
                                                if (offender.foulType == 1) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        animation = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        animation = 15;
                                                    }
                                                } else if (offender.foulType == 2) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        animation = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        animation = 13;
                                                    }
                                                }
                                            } else if (fouledPlayer != null) {
                                                animation = 14;
                                            }
                                            switch (animation) {
                                                case 10:
                                                case 11:
                                                    // Text 374 unless the draw is 0, in which case text
                                                    // 373.
                                                    GameCanvas.message = GameCanvas.texts[373 + (GameCanvas.randomRange(0, 6) > 0 ? 1 : 0)];
                                                    break;
                                                case 13:
                                                    GameCanvas.message = GameCanvas.texts[371];
                                                    break;
                                                case 14:
                                                    GameCanvas.message = GameCanvas.texts[372];
                                                    break;
                                                case 15:
                                                    GameCanvas.message = GameCanvas.texts[376];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Actor.assistant.setAnimation(animation, false);
                                            GameCanvas.resetKeys();
                                        }
                                        showProp = 1;
                                    }
                                    if (showProp != 0) {
                                        // The prop starts beside the assistant, offset toward the
                                        // pitch by side, and is thrown with setThrowVelocity's
                                        // result.
                                        Actor.prop.posX = Actor.assistant.posX - (homeTeam.side == leftTeamIndex ? 23040 : -7680);
                                        Actor.prop.posY = Actor.assistant.posY + 512;
                                        Actor.prop.dir = 2;
                                        Actor.prop.active = true;
                                        Actor.prop.setAction(80);
                                        Unit.setThrowVelocity(384, 2);
                                        Actor.prop.velX = Unit.velocityX;
                                        Actor.prop.velY = Unit.velocityY;
                                    }
                                    if (showFocus != 0) {
                                        int focusOffset = homeTeam.side == leftTeamIndex ? -7680 : 7680;
                                        GameCanvas.toScreen(Actor.assistant.posX + focusOffset, Actor.assistant.posY, 0);
                                        GameCanvas.scrollTo(true, GameCanvas.projectedX, GameCanvas.projectedY, -1, -1);
                                        GameCanvas.snapCamera(true);
                                    }
                                }
                            }
                            // Runs every call so the thrown prop keeps moving while the message
                            // shows.
                            Actor.prop.think();
                            if (!replaying && GameCanvas.isKeyPressed(8448)) {
                                stepTimer = 50;
                            }
                            // Call 50, reached by timeout or key. Kickoffs jump to step 5 with the
                            // 10000 countdown base and an instant camera. Other situations go to
                            // setup.
                            if (stepTimer == 50) {
                                if (situation == 1) {
                                    GameCanvas.setInstant(true);
                                    GameCanvas.snapCamera(true);
                                    stepTimer = 10000;
                                    step = 5;
                                    GameCanvas.resetKeys();
                                } else {
                                    startPhase(4);
                                    stepTimer = 0;
                                }
                            }
                            if (replaying && replayStage == 8) {
                                GameCanvas.setInstant(true);
                                GameCanvas.snapCamera(true);
                            }
                            return false;
                        }
                    case 3:
                        // Shootout kicks skip the 50-call pause of step 3.
                        if (situation == 8 && GameCanvas.matchPeriod == 99) {
                            stepTimer = 50;
                        }
                        if (stepTimer == 50) {
                            if (situation <= 9 && GameCanvas.subTeam != -1
                                    && GameCanvas.subsRequested[GameCanvas.subTeam] != GameCanvas.subsDone[GameCanvas.subTeam]) {
                                startPhase(12);
                            } else {
                                step = 4;
                            }
                            stepTimer = 0;
                        }
                        return false;
                    case 4:
                        // Setup runs unless this is a kickoff, or a situation 4 with
                        // showEffectFlag, outside gameMode 2. forceRestart overrides this. The
                        // skipped cases show the intro at the end of this step instead.
                        if (situation != 1 && (situation != 4 || !GameCanvas.showEffectFlag) || GameCanvas.gameMode == 2 || forceRestart) {
                            forceRestart = false;
                            GameCanvas.showEffectFlag = false;
                            GameCanvas.lastShotType = 0;
                            GameCanvas.showSpecialEffect = 0;
                            GameCanvas.resetFormation = false;
                            Actor.overlap = false;
                            // Offender cleanup runs once in live play, or at replay stage 8. More
                            // than one card marks the unit sent off, and offender is cleared so
                            // the next restart starts without one.
                            if ((replaying && replayStage == 8 || !replaying) && offender != null) {
                                if (offender.cards > 1) {
                                    offender.sentOff = 1;
                                }
                                offender.foulType = 0;
                                offender = null;
                            }
                            // carry out the pending substitutions
                            if (situation <= 9 && GameCanvas.subTeam != -1) {
                                // Pending count is requested minus done. subsList holds six
                                // entries per team at 6 * subTeam. With requested 2 and done 0,
                                // the calls pair entry 4 with 1 and entry 5 with 2; with requested
                                // 3 they pair 3 with 0, 4 with 1, 5 with 2.
                                for (int i = 0; i < GameCanvas.subsRequested[GameCanvas.subTeam] - GameCanvas.subsDone[GameCanvas.subTeam]; i++) {
                                    GameCanvas.swapPlayers(GameCanvas.subTeam,
                                            GameCanvas.subsList[6 * GameCanvas.subTeam + i + 6 - GameCanvas.subsRequested[GameCanvas.subTeam]],
                                            GameCanvas.subsList[6 * GameCanvas.subTeam + i + 3 - GameCanvas.subsRequested[GameCanvas.subTeam]]);
                                }
                                // Every unit of that team is reset after the swaps. Marking
                                // requested equal to done and subTeam -1 makes this block run only
                                // once per request.
                                for (int i = 0; i < 11; i++) {
                                    teams[GameCanvas.subTeam].units[i].reset();
                                }
                                GameCanvas.subsRequested[GameCanvas.subTeam] = GameCanvas.subsDone[GameCanvas.subTeam];
                                GameCanvas.subTeam = -1;
                            }
                            homeTeam.stopMove(true);
                            // Clearance 40 for situations 3 to 5, clearance 0 for 6 to 8. Kickoffs
                            // leave it unchanged.
                            if (situation != 3 && situation != 4 && situation != 5) {
                                if (situation == 6 || situation == 7 || situation == 8) {
                                    setClearance(0);
                                }
                            } else {
                                setClearance(40);
                            }
                            Actor.centerView(restartX, restartY);
                            if (situation != 1 && situation != 2) {
                                // Situation 3: the taker is the unit nearest the restart cell. The
                                // ball is raised to posZ 8448 and held still, and Actor.lock is
                                // set.
                                if (situation == 3) {
                                    int cellX = activeTeam.toCell(restartX);
                                    int cellY = activeTeam.toCell(restartY);
                                    takerIndex = activeTeam.findNearest(cellX, cellY, true);
                                    taker = activeTeam.units[takerIndex];
                                    taker.posX = restartX;
                                    taker.posY = restartY;
                                    // Faces direction 4 when the restart is on the negative-Y
                                    // side, otherwise direction 0; the same rule applies in
                                    // situation 5.
                                    taker.dir = restartY < 0 ? 4 : 0;
                                    Actor.ball.posZ = 8448;
                                    Actor.ball.velX = 0;
                                    Actor.ball.velY = 0;
                                    Actor.ball.velZ = 0;
                                    Actor.lock = true;
                                } else if (situation == 4) {
                                    // Situation 4 is always taken by unit 0, standing 5120 behind
                                    // the spot on its own side.
                                    takerIndex = 0;
                                    taker = activeTeam.units[takerIndex];
                                    taker.posX = restartX + (kickingTeam == leftTeamIndex ? -5120 : 5120);
                                    taker.posY = restartY;
                                    taker.dir = kickingTeam == leftTeamIndex ? 2 : 6;
                                } else if (situation == 5) {
                                    // Situation 5: the search starts randomly from slot 6 or slot
                                    // 8. The taker stands 5120 or 3840 outside the spot, on the
                                    // side away from the pitch centre line Y = 0.
                                    takerIndex = findFreeUnitInRange(kickingTeam, GameCanvas.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    taker = activeTeam.units[takerIndex];
                                    taker.posX = restartX;
                                    taker.posY = restartY + (restartY < 0 ? -5120 : 3840);
                                    taker.dir = restartY < 0 ? 4 : 0;
                                } else if (situation != 6 && situation != 7) {
                                    // Shootout layout: both teams line up at X = ±2560. Unit i
                                    // gets Y = (-50 + 10 * i) << 8, from -12800 for i 0 to 12800
                                    // for i 10. Unit 0 is moved only for the active team, so the
                                    // other keeper keeps its place.
                                    if (situation == 8) {
                                        if (GameCanvas.matchPeriod == 99) {
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || homeTeam == activeTeam) {
                                                    homeTeam.units[i].posX = -2560;
                                                    homeTeam.units[i].posY = -50 + i * 10 << 8;
                                                    homeTeam.units[i].dir = 2;
                                                    homeTeam.units[i].snapToPosition(true);
                                                }
                                                if (i != 0 || awayTeam == activeTeam) {
                                                    awayTeam.units[i].posX = 2560;
                                                    awayTeam.units[i].posY = -50 + i * 10 << 8;
                                                    awayTeam.units[i].dir = 2;
                                                    awayTeam.units[i].snapToPosition(true);
                                                }
                                            }
                                            takerIndex = findFreeUnitIndex(kickingTeam);
                                        } else {
                                            // In-play penalty: all non-sent-off outfield players
                                            // of both teams are clamped in X away from the spot,
                                            // and turned toward the goal being attacked.
                                            for (int i = 0; i < 2; i++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit player = teams[i].units[j];
                                                    if (player.sentOff == 0) {
                                                        if (kickingTeam == leftTeamIndex) {
                                                            player.posX = GameCanvas.clamp(player.posX, -135168, 76288);
                                                            player.dir = Unit.angleOf(135168, 0);
                                                        } else {
                                                            player.posX = GameCanvas.clamp(player.posX, -76288, 135168);
                                                            player.dir = Unit.angleOf(-135168, 0);
                                                        }
                                                        player.snapToPosition(true);
                                                    }
                                                }
                                            }
                                            // The taker is the first free unit searching down from
                                            // slot 10.
                                            takerIndex = findFreeUnitInRange(kickingTeam, 10, 0, -1);
                                        }
                                        taker = activeTeam.units[takerIndex];
                                        taker.posX = restartX + (kickingTeam == leftTeamIndex ? -5120 : 5120);
                                        taker.posY = restartY;
                                        taker.dir = kickingTeam == leftTeamIndex ? 2 : 6;
                                    }
                                } else {
                                    // goalX is the goal defended by the non-kicking team, in whole
                                    // units. << 8 converts it to world fixed point: 520 << 8 =
                                    // 133120. angle is the 0..7 direction from the spot to that
                                    // goal; backDir is its opposite, (angle + 4) & 7.
                                    int goalX = 1 - kickingTeam == leftTeamIndex ? -520 : 520;
                                    int angle = Unit.angleOf((goalX << 8) - restartX, 0 - restartY);
                                    int backDir = angle + 4 & 7;
                                    if (situation == 6) {
                                        takerIndex = findFreeUnitInRange(kickingTeam, 6, 0, -1);
                                    } else {
                                        takerIndex = -1;
                                        // Situation 7 picks from slots 6..10 using low bits of the
                                        // spot coordinates, skipping sent-off units and wrapping
                                        // 10 back to 6.
                                        takerIndex = 6 + (restartX & 3) + (restartY & 1);
                                        while (activeTeam.units[takerIndex].sentOff != 0) {
                                            takerIndex = takerIndex == 10 ? 6 : takerIndex + 1;
                                        }
                                        if (takerIndex == -1) {
                                            takerIndex = findFreeUnitInRange(kickingTeam, 8, 0, -1);
                                        }
                                    }
                                    taker = activeTeam.units[takerIndex];
                                    // The run-up is 5120 behind the ball when the spot is within
                                    // 76800 of a touchline, otherwise 10240. It is doubled for
                                    // backDir 5.
                                    if (GameCanvas.abs(restartY) > 76800) {
                                        Unit.setVelocity(5120, backDir);
                                    } else {
                                        Unit.setVelocity(10240, backDir);
                                    }
                                    if (backDir == 5) {
                                        Unit.velocityX <<= 1;
                                        Unit.velocityY <<= 1;
                                    }
                                    taker.posX = restartX + Unit.velocityX;
                                    taker.posY = restartY + Unit.velocityY;
                                    taker.dir = angle;
                                    // build the defensive wall when the kick is taken in the defenders' half
                                    if (kickingTeam == leftTeamIndex && restartX > 0 || kickingTeam != leftTeamIndex && restartX < 0) {
                                        // The distance is compared in whole units after >> 8. Past
                                        // 470 there is no wall; past 320 there are three. Closer
                                        // in, straight-on angles 2 and 6 get five, angles 0 and 4
                                        // get three, and diagonals get four.
                                        int distance = GameCanvas.approxLength((goalX << 8) - restartX, 0 - restartY);
                                        if (distance >> 8 > 470) {
                                            wallSize = 0;
                                        } else {
                                            if (distance >> 8 > 320) {
                                                wallSize = 3;
                                            } else if (angle != 2 && angle != 6) {
                                                if (angle != 0 && angle != 4) {
                                                    wallSize = 4;
                                                } else {
                                                    wallSize = 3;
                                                }
                                            } else {
                                                wallSize = 5;
                                            }
                                            int defendingTeam = 1 - kickingTeam;
                                            pointBetween(92, goalX << 8, 0, restartX, restartY);
                                            prepareWall();
                                            // The first wall player stands at the point
                                            // pointBetween(92, ...) leaves in resultX/resultY.
                                            // Each later member is searched below the previous
                                            // index, so no unit is picked twice.
                                            int wallIndex = findFreeUnitInRange(defendingTeam, 10, 0, -1);
                                            int firstWallIndex = wallIndex;
                                            teams[defendingTeam].units[wallIndex].posX = resultX;
                                            teams[defendingTeam].units[wallIndex].posY = resultY;
                                            teams[defendingTeam].units[wallIndex].inWall = true;
                                            int sideStep = 2;
                                            // sideStep flips each pass, so members alternate left
                                            // and right of the first, perpendicular to backDir.
                                            // Spacing is 1536 * ((i >> 1) + 1): 1536 for i 0 and
                                            // 1, 3072 for i 2 and 3.
                                            for (int i = 0; i < wallSize - 1; i++) {
                                                sideStep = -sideStep;
                                                wallIndex = findFreeUnitInRange(defendingTeam, wallIndex - 1, 0, -1);
                                                Unit.setVelocity(1536 * ((i >> 1) + 1), backDir + sideStep + 8 & 7);
                                                teams[defendingTeam].units[wallIndex].posX = teams[defendingTeam].units[firstWallIndex].posX + Unit.velocityX;
                                                teams[defendingTeam].units[wallIndex].posY = teams[defendingTeam].units[firstWallIndex].posY + Unit.velocityY;
                                                teams[defendingTeam].units[wallIndex].inWall = true;
                                            }
                                        }
                                    } else {
                                        wallSize = 0;
                                    }
                                    if (isHomeTurn()) {
                                        prepareAiming();
                                    }
                                }
                            } else {
                                // Kickoffs (situations 1 and 2) rebuild the formation with
                                // resetRound before choosing the taker.
                                resetRound();
                                if (GameCanvas.gameMode == 6 && lessonSetup) {
                                    // Lesson variants move the restart onto a chosen unit. Variant
                                    // 4 also makes the away team active, so the units read below
                                    // come from that team.
                                    if (lessonVariant == 3) {
                                        restartX = homeTeam.units[8].posX;
                                        restartY = homeTeam.units[8].posY;
                                        takerIndex = findFreeUnitInRange(kickingTeam, 8, -1, -1);
                                    } else if (lessonVariant == 2) {
                                        restartX = homeTeam.units[9].posX;
                                        restartY = homeTeam.units[9].posY;
                                        takerIndex = findFreeUnitInRange(kickingTeam, 9, -1, -1);
                                    } else if (lessonVariant == 4) {
                                        restartX = awayTeam.units[9].posX;
                                        restartY = awayTeam.units[9].posY;
                                        takerIndex = findFreeUnitInRange(1, 9, -1, -1);
                                        activeTeam = awayTeam;
                                    }
                                    Actor.centerView(restartX, restartY);
                                } else {
                                    takerIndex = findFreeUnitInRange(kickingTeam, 10, -1, -1);
                                }
                                taker = activeTeam.units[takerIndex];
                                // Lessons with variant below 11 place the taker diagonally beside
                                // the spot with no partner. Otherwise the next free unit below the
                                // taker stands at X 0 as the partner.
                                if (GameCanvas.gameMode == 6 && lessonVariant < 11) {
                                    taker.posX = restartX + (kickingTeam == leftTeamIndex ? -1280 : 0);
                                    taker.posY = restartY + (kickingTeam == leftTeamIndex ? 0 : -1280);
                                    taker.dir = kickingTeam == leftTeamIndex ? 2 : 4;
                                } else {
                                    taker.posX = restartX;
                                    taker.posY = restartY + (kickingTeam == leftTeamIndex ? 1280 : -1280);
                                    taker.dir = kickingTeam == leftTeamIndex ? 0 : 4;
                                    int partnerIndex = findFreeUnitInRange(kickingTeam, takerIndex - 1, -1, -1);
                                    activeTeam.units[partnerIndex].posX = 0;
                                    activeTeam.units[partnerIndex].posY = kickingTeam == leftTeamIndex ? -5376 : 8448;
                                    activeTeam.units[partnerIndex].dir = kickingTeam == leftTeamIndex ? 4 : 0;
                                    // Three opposing forwards are taken downward from slot 10 and
                                    // placed around the centre. Outside lessons this happens
                                    // whenever the active team is mirrored; in lessons, only for
                                    // lessonId above 12.
                                    if (activeTeam.mirrored && (GameCanvas.gameMode != 6 || lessonId > 12)) {
                                        int firstForward = findFreeUnitInRange(1 - kickingTeam, 10, -1, -1);
                                        teams[1 - kickingTeam].units[firstForward].posX = activeTeam.mirrored ? 7680 : -7680;
                                        teams[1 - kickingTeam].units[firstForward].posY = activeTeam.mirrored ? -18944 : 18944;
                                        teams[1 - kickingTeam].units[firstForward].dir = teams[1 - kickingTeam].units[firstForward].homeDir;
                                        int secondForward = findFreeUnitInRange(1 - kickingTeam, firstForward - 1, -1, -1);
                                        teams[1 - kickingTeam].units[secondForward].posX = activeTeam.mirrored ? 7680 : -7680;
                                        teams[1 - kickingTeam].units[secondForward].posY = activeTeam.mirrored ? 20480 : -20480;
                                        teams[1 - kickingTeam].units[secondForward].dir = teams[1 - kickingTeam].units[secondForward].homeDir;
                                        int thirdForward = findFreeUnitInRange(1 - kickingTeam, secondForward - 1, -1, -1);
                                        teams[1 - kickingTeam].units[thirdForward].posX = activeTeam.mirrored ? 25600 : -25600;
                                        teams[1 - kickingTeam].units[thirdForward].posY = activeTeam.mirrored ? 0 : 0;
                                        teams[1 - kickingTeam].units[thirdForward].dir = teams[1 - kickingTeam].units[thirdForward].homeDir;
                                    }
                                    if (GameCanvas.helpLevel == 4 && GameCanvas.gameMode == 0) {
                                        GameCanvas.playSound(3);
                                    }
                                }
                            }
                            // The taker takes the ball before positions are refreshed, so the
                            // refresh sees the final restart layout.
                            taker.takeBall();
                            refreshPositions();
                            // Outside lessons, when team 1 kicks, a keeper not in the wall with
                            // reach below 23040 is moved onto pointBetween(100, ...) toward the
                            // goal under attack.
                            if (kickingTeam == 1 && Unit.keeper != null && GameCanvas.gameMode != 6 && !Unit.keeper.inWall && Unit.keeper.reach < 23040) {
                                pointBetween(100, (1 - kickingTeam == leftTeamIndex ? -520 : 520) << 8, 0, restartX, restartY);
                                Unit.keeper.posX = resultX;
                                Unit.keeper.posY = resultY;
                            }
                            // At kickoffs every unit faces its homeDir.
                            if (situation == 1 || situation == 2) {
                                for (int i = 0; i < 11; i++) {
                                    homeTeam.units[i].dir = homeTeam.units[i].homeDir;
                                    awayTeam.units[i].dir = awayTeam.units[i].homeDir;
                                }
                            }
                            resetUnitsState();
                            Actor.pauseFlag = false;
                            // No leader is selected in gameMode 3. With controlMode 0 the taker
                            // leads. Otherwise, in the shootout, the opposing leaderUnit is
                            // selected; in other situations the opponents are stopped.
                            if (GameCanvas.gameMode != 3) {
                                if (activeTeam.controlMode == 0) {
                                    taker.selectAsLeader();
                                } else if (situation == 8) {
                                    activeTeam.enemy.leaderUnit.selectAsLeader();
                                } else {
                                    activeTeam.enemy.stopMove(false);
                                }
                            }
                            if (!replaying) {
                                GameCanvas.setInstant(true);
                                GameCanvas.snapCamera(true);
                                // 10000 is the base for step 5's countdown; see the thresholds
                                // there. A home kickoff with cutscenes instead plays step 2 from
                                // call 0.
                                stepTimer = 10000;
                                specialShot = false;
                                freeAiming = false;
                                if (GameCanvas.cutscenesOn && situation == 1 && kickingTeam == homeTeam.side) {
                                    stepTimer = 0;
                                    step = 2;
                                } else {
                                    step = 5;
                                }
                                GameCanvas.resetKeys();
                                // Shootout against controlMode 1: the camera moves to one of two
                                // fixed points, depending on mirrored.
                                if (situation == 8 && activeTeam.controlMode == 1) {
                                    if (activeTeam.mirrored) {
                                        GameCanvas.scrollTo(false, 2127, 626, 12, -1);
                                    } else {
                                        GameCanvas.scrollTo(false, 645, 1130, 12, -1);
                                    }
                                }
                            }
                            // Resuming from lesson 44: savedLesson, stored in situation 10, picks
                            // which lesson and text to show again.
                            if (GameCanvas.gameMode == 6 && kickingTeam == 0 && lessonId == 44) {
                                if (savedLesson == 2) {
                                    showLesson(savedLesson, lessonPhase == 0 ? 404 : 420);
                                } else if (savedLesson == 4) {
                                    showLesson(savedLesson, 405);
                                } else if (savedLesson == 7) {
                                    showLesson(6, 406);
                                } else if (savedLesson == 11) {
                                    if (lessonVariant == 3) {
                                        showLesson(19, 422);
                                    } else {
                                        showLesson(savedLesson, 408);
                                    }
                                } else if (savedLesson == 14) {
                                    showLesson(savedLesson, 420);
                                } else if (savedLesson == 16) {
                                    showLesson(savedLesson, 421);
                                } else if (savedLesson == 19) {
                                    showLesson(savedLesson, 422);
                                } else if (savedLesson == 9) {
                                    showLesson(savedLesson, 412);
                                }
                            }
                            return true;
                        }
                        // Deferred kickoff intro. The camera cuts to one stadium point and pans to
                        // another, with the two points swapped when the ball is at negative X.
                        if (situation == 1) {
                            int cameraX = GameCanvas.stadium == 0 ? 480 : GameCanvas.stadium == 1 ? 448 : 2096;
                            int cameraY = GameCanvas.stadium == 0 ? 480 : GameCanvas.stadium == 1 ? 480 : 96;
                            int viewX = GameCanvas.stadium == 0 ? 736 : GameCanvas.stadium == 1 ? 656 : 2336;
                            int viewY = GameCanvas.stadium == 0 ? 400 : GameCanvas.stadium == 1 ? 400 : 160;
                            if (Actor.ball.posX < 0) {
                                int swapX = cameraX;
                                cameraX = viewX;
                                viewX = swapX;
                                int swapY = cameraY;
                                cameraY = viewY;
                                viewY = swapY;
                            }
                            GameCanvas.scrollTo(true, cameraX, cameraY, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, viewX, viewY, 3, -1);
                            GameCanvas.setTransition(2, 2);
                            GameCanvas.message = null;
                            int messageCount = 4;
                            GameCanvas.messageIndex = 364;
                            // A random kickoff message, 364 plus a draw from 0..messageCount - 1.
                            GameCanvas.messageIndex += GameCanvas.randomRange(0, messageCount - 1);
                            GameCanvas.message = GameCanvas.texts[GameCanvas.messageIndex];
                            GameCanvas.resetKeys();
                            GameCanvas.refreshScreen();
                            applyAction(18, kickingTeam, 0, 1536);
                        } else {
                            // The deferred situation 4 case opens screen 107 instead.
                            GameCanvas.setMenuMode(2);
                            GameCanvas.openScreen(107);
                        }
                        return true;
                    case 5:
                        if (activeTeam.controlMode == 0) {
                            if (situation != 1 && situation != 2) {
                                if (situation == 8) {
                                    enterState(8);
                                } else if (situation != 7 && situation != 6) {
                                    // Situations 3 to 5 wait 30 calls past the 10000 base, or any
                                    // key. Situation 5 starts the kick directly. The others pick a
                                    // receiver, aim at its projected screen position, and move to
                                    // step 6.
                                    if (stepTimer > 10030 || GameCanvas.anyKeyDown()) {
                                        if (situation == 5) {
                                            startKick();
                                        } else if (situation == 4) {
                                            // Situation 4 takes the first free unit found from
                                            // slot 3 with the arguments 11, 1.
                                            receiver = activeTeam.units[findFreeUnitInRange(kickingTeam, 3, 11, 1)];
                                        } else if (taker.findTeammate(taker.dir, 4)) {
                                            receiver = activeTeam.units[Unit.foundIndex];
                                        } else {
                                            int nearest = activeTeam.findNearest(restartX, restartY, true);
                                            receiver = activeTeam.units[nearest];
                                        }
                                        target = 0;
                                        if (situation != 5) {
                                            aimX = receiver.posX;
                                            aimY = receiver.posY;
                                            GameCanvas.toScreen(aimX, aimY, 0);
                                            aimX = GameCanvas.projectedX;
                                            aimY = GameCanvas.projectedY;
                                            aimLocked = false;
                                            stepTimer = 10000;
                                            step = 6;
                                        }
                                        if (situation != 5) {
                                            GameCanvas.scrollTo(false, aimX, aimY, 12, -1);
                                        }
                                    }
                                } else if (isHomeTurn()) {
                                    freeAiming = false;
                                    if (GameCanvas.isKeyPressed(768)) {
                                        startKick();
                                    } else if (GameCanvas.isKeyPressed(1024)) {
                                        enterState(8);
                                    } else if (GameCanvas.isKeyPressed(2048)) {
                                        enterState(8);
                                        specialShot = true;
                                    }
                                } else {
                                    startKick();
                                }
                            } else {
                                // Lesson phases 0 and 1 hand the kickoff back by setting situation
                                // 0.
                                if (GameCanvas.gameMode == 6 && (lessonPhase == 0 || lessonPhase == 1)) {
                                    situation = 0;
                                    return false;
                                }
                                int receiverIndex = findFreeUnitInRange(kickingTeam, taker.index - 1, 0, -1);
                                receiver = activeTeam.units[receiverIndex];
                                if (situation == 2) {
                                    if (activeTeam == awayTeam) {
                                        // For situation 2, the non-active team's unit 10 is moved
                                        // to Y -22000.
                                        homeTeam.units[10].posY = -22000;
                                    } else {
                                        awayTeam.units[10].posY = -22000;
                                    }
                                }
                                if (GameCanvas.isKeyPressed(256)) {
                                    Unit.actionLevel = 0;
                                    taker.passTo(taker.team.units[receiverIndex].posX, taker.team.units[receiverIndex].posY, -1);
                                }
                            }
                        } else {
                            if (situation == 2) {
                                if (activeTeam == awayTeam) {
                                    homeTeam.units[10].posY = -22000;
                                } else {
                                    awayTeam.units[10].posY = -22000;
                                }
                            }
                            // Non-controlMode-0 sides wait 45 calls in the shootout, 25 for
                            // situation 3, and 55 otherwise. Key 256 ends the wait early except in
                            // the shootout; lessons never wait. Keys 64 and 4 set spin to -1 or +1
                            // during the wait, and keys 1 or 16 clear it.
                            if (stepTimer <= (situation == 8 ? 10045 : situation == 3 ? 10025 : 10055)
                                    && (!GameCanvas.isKeyPressed(256) || situation == 8) && GameCanvas.gameMode != 6) {
                                if (spinEnabled) {
                                    if (GameCanvas.isKeyPressed(64)) {
                                        spin = -1;
                                    } else if (GameCanvas.isKeyPressed(4)) {
                                        spin = 1;
                                    } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(16)) {
                                        spin = 0;
                                    }
                                }
                            } else {
                                enterState(11);
                            }
                        }
                        return false;
                    case 6:
                        if (situation != 5 && !freeAiming) {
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
                            if (direction != -1 && receiver.findTeammate(direction, 4)) {
                                receiver = activeTeam.units[Unit.foundIndex];
                            }
                            aimX = receiver.posX;
                            aimY = receiver.posY;
                            GameCanvas.toScreen(aimX, aimY, 0);
                            aimX = GameCanvas.projectedX;
                            aimY = GameCanvas.projectedY;
                            // The projected aim is kept at least 120 by 160 before converting back
                            // to world coordinates.
                            aimX = Math.max(120, aimX);
                            aimY = Math.max(160, aimY);
                            GameCanvas.scrollTo(false, aimX, aimY, 12, -1);
                            GameCanvas.convertTouch(aimX, aimY);
                            targetX = GameCanvas.projectedX << 8;
                            targetY = GameCanvas.projectedY << 8;
                            if (situation != 3) {
                                Unit.actionPhase = 2;
                                Unit.actionLevel = 0;
                                // One power bar per 10240 world units to the target.
                                Unit.powerBars = GameCanvas.approxLength(targetX - Actor.ball.posX, targetY - Actor.ball.posY) / 10240;
                            }
                            // Shooting is offered only in situations 7 and 8, and only when the
                            // controlled unit's aim range check passes.
                            canShoot = (situation == 8 || situation == 7) && Unit.controlledUnit != null && Unit.controlledUnit.computeAimRange();
                            // Key 256 is a short pass (phase 1, state 7). Key 512, or 1024 when
                            // the taker is unit 0, charges a long ball (state 10). Otherwise 1024
                            // shoots, and 2048, possible only in situation 7, shoots with
                            // specialShot set.
                            if (shortPassAllowed && GameCanvas.isKeyPressed(256) || longPassAllowed && GameCanvas.isKeyPressed(512)
                                    || longPassAllowed && taker != null && taker.index == 0 && GameCanvas.isKeyPressed(1024)
                                    || canShoot && GameCanvas.isKeyPressed(1024) || canShoot && GameCanvas.isKeyPressed(2048) && situation == 7) {
                                if (GameCanvas.isKeyPressed(256)) {
                                    Unit.actionPhase = 1;
                                    enterState(7);
                                } else if (!GameCanvas.isKeyPressed(512) && (taker == null || taker.index != 0 || !GameCanvas.isKeyPressed(1024))) {
                                    if (GameCanvas.isKeyPressed(1024)) {
                                        enterState(8);
                                    } else if (GameCanvas.isKeyPressed(2048)) {
                                        enterState(8);
                                        specialShot = true;
                                    }
                                } else {
                                    enterState(10);
                                }
                            }
                        } else {
                            // Free cursor aiming for corners or freeAiming. The cursor moves in
                            // world units: 3072 per axis for directions 0 and 4, 1024 for 2 and 6,
                            // 2048 for straight moves.
                            int candidateX = GameCanvas.nextX;
                            int candidateY = GameCanvas.nextY;
                            int direction = -1;
                            if (GameCanvas.isKeyHeld(16385)) {
                                candidateY = GameCanvas.nextY - 3072;
                                candidateX = GameCanvas.nextX + 3072;
                                direction = 0;
                            } else if (GameCanvas.isKeyHeld(65552)) {
                                candidateX = GameCanvas.nextX - 3072;
                                candidateY = GameCanvas.nextY + 3072;
                                direction = 4;
                            } else if (GameCanvas.isKeyHeld(131136)) {
                                direction = 6;
                                candidateY = GameCanvas.nextY - 1024;
                                candidateX = GameCanvas.nextX - 1024;
                            } else if (GameCanvas.isKeyHeld(32772)) {
                                candidateX = GameCanvas.nextX + 1024;
                                candidateY = GameCanvas.nextY + 1024;
                                direction = 2;
                            } else if (GameCanvas.isKeyHeld(2)) {
                                direction = 1;
                                candidateX = GameCanvas.nextX + 2048;
                            } else if (GameCanvas.isKeyHeld(128)) {
                                direction = 7;
                                candidateY = GameCanvas.nextY - 2048;
                            } else if (GameCanvas.isKeyHeld(8)) {
                                candidateY = GameCanvas.nextY + 2048;
                                direction = 3;
                            } else if (GameCanvas.isKeyHeld(32)) {
                                direction = 5;
                                candidateX = GameCanvas.nextX - 2048;
                            }
                            int accepted = 0;
                            // A corner cursor is accepted within 148480 of the ball and beyond
                            // minDistance in X. With free aim, a kick in the defenders' half must
                            // stay beyond the smaller of |restartX| and minDistance; any other
                            // free kick must stay ahead of the spot toward goal.
                            if (situation == 5 && GameCanvas.approxLength(candidateX - Actor.ball.posX, candidateY - Actor.ball.posY) < 148480
                                    && GameCanvas.abs(candidateX) > GameCanvas.minDistance) {
                                accepted = 1;
                            } else if (freeAiming) {
                                if (kickingTeam == leftTeamIndex && restartX > 0 || kickingTeam != leftTeamIndex && restartX < 0) {
                                    accepted = GameCanvas.abs(candidateX) > Math.min(GameCanvas.abs(restartX), GameCanvas.minDistance) ? 1 : 0;
                                } else {
                                    accepted = kickingTeam == leftTeamIndex && candidateX > restartX || kickingTeam != leftTeamIndex && candidateX < restartX ? 1 : 0;
                                }
                            }
                            if (accepted != 0) {
                                GameCanvas.nextX = candidateX;
                                GameCanvas.nextY = candidateY;
                                // Clamped to ±135168 in X and ±86016 in Y. Diagonals 0 and 4 get a
                                // 1024 nudge along the other axis when clamped.
                                if (GameCanvas.abs(candidateX) > 135168) {
                                    GameCanvas.nextX = candidateX < 0 ? -135168 : 135168;
                                    if (direction == 0) {
                                        GameCanvas.nextY += 1024;
                                    } else if (direction == 4) {
                                        GameCanvas.nextY -= 1024;
                                    }
                                }
                                if (GameCanvas.abs(candidateY) > 86016) {
                                    GameCanvas.nextY = candidateY < 0 ? -86016 : 86016;
                                    if (direction == 0) {
                                        GameCanvas.nextX -= 1024;
                                    } else if (direction == 4) {
                                        GameCanvas.nextX += 1024;
                                    }
                                }
                            }
                            GameCanvas.aimDistance = GameCanvas.approxLength(GameCanvas.nextX - Actor.ball.posX, GameCanvas.nextY - Actor.ball.posY);
                            GameCanvas.toScreen(GameCanvas.nextX, GameCanvas.nextY, 0);
                            GameCanvas.screenX = GameCanvas.projectedX;
                            GameCanvas.screenY = GameCanvas.projectedY;
                            GameCanvas.pendingShot = true;
                            GameCanvas.scrollTo(false, GameCanvas.screenX, GameCanvas.screenY, 12, -1);
                            // One bar per 9898 world units, never fewer than one: 49490 gives 5.
                            int bars = GameCanvas.aimDistance / 9898;
                            Unit.actionPhase = 7;
                            Unit.actionLevel = 0;
                            Unit.powerBars = bars == 0 ? 1 : bars;
                            targetX = GameCanvas.nextX;
                            targetY = GameCanvas.nextY;
                            if (!GameCanvas.isKeyPressed(256) && !GameCanvas.isKeyPressed(512)) {
                                if (isHomeTurn() && GameCanvas.isKeyPressed(3072)) {
                                    cancelAim();
                                }
                            } else {
                                // Near the middle (|nextY| below 32896), the target is scattered
                                // by 4..6 << 8, that is 1024 to 1536, on each axis.
                                if (GameCanvas.abs(GameCanvas.nextY) < 32896) {
                                    int spreadX = GameCanvas.randomRange(4, 6);
                                    targetX = GameCanvas.randomRange(GameCanvas.nextX - (spreadX << 8), GameCanvas.nextX + (spreadX << 8));
                                    int spreadY = GameCanvas.randomRange(4, 6);
                                    targetY = GameCanvas.randomRange(GameCanvas.nextY - (spreadY << 8), GameCanvas.nextY + (spreadY << 8));
                                }
                                Actor.marker.setAnimation(43, false);
                                // targetX and targetY are already taken, so moving nextX and nextY
                                // afterwards does not change where this kick goes.
                                if (GameCanvas.isKeyPressed(256)) {
                                    GameCanvas.nextX = awayTeam.mirrored ? -106496 : 106496;
                                    GameCanvas.nextY = 256;
                                    GameCanvas.directShot = true;
                                    enterState(10);
                                } else if (GameCanvas.isKeyPressed(512)) {
                                    enterState(10);
                                    GameCanvas.nextX = awayTeam.mirrored ? -106496 : 106496;
                                    GameCanvas.nextY = 256;
                                }
                            }
                        }
                        return false;
                    case 7:
                        if (GameCanvas.animationDone) {
                            // The special shot sends the taker toward the partner's facing, at a
                            // tenth of the spot-to-goal distance, and plays step 13 before the
                            // kick.
                            if (specialShot && isHomeTurn()) {
                                Unit.setVelocity(GameCanvas.approxLength(((1 - kickingTeam == leftTeamIndex ? -520 : 520) << 8) - restartX, 0 - restartY) / 10, partner.dir);
                                taker.holdsBall = false;
                                taker.moveTo(restartX + Unit.velocityX, restartY + Unit.velocityY, true);
                                enterState(13);
                                stepTimer = 0;
                            } else {
                                enterState(11);
                            }
                        } else if (situation != 5 && !freeAiming) {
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
                        if (GameCanvas.animationDone) {
                            enterState(9);
                        }
                        return false;
                    case 9:
                        // In free kicks key 768 cancels the aim. Otherwise key 1024 moves on to
                        // charging.
                        if (situation != 7 && situation != 6 || !GameCanvas.isKeyPressed(768)) {
                            if (GameCanvas.isKeyPressed(1024)) {
                                enterState(10);
                            }
                            return false;
                        }
                        cancelAim();
                        return false;
                    case 10:
                        // build up kick power while the key is held
                        if (Unit.actionPhase == 2) {
                            // Phase 2 charges while 512 is held (or 1024 for unit 0), stopping at
                            // 12. Phase 3 charges on 1024. Phase 7 stops at 15 and goes straight
                            // to step 7, skipping enterState.
                            if (!GameCanvas.isKeyHeld(512) && (taker == null || taker.index != 0 || !GameCanvas.isKeyHeld(1024))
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
                                aimLocked = false;
                                enterState(7);
                            }
                        } else if (Unit.actionPhase == 7) {
                            if (!GameCanvas.isKeyHeld(512) && !GameCanvas.isKeyHeld(256)
                                    && (taker == null || taker.index != 0 || !GameCanvas.isKeyHeld(1024))
                                    || Unit.actionLevel >= 15) {
                                step = 7;
                                GameCanvas.scrollTo(false, taker.screenX, taker.screenY, 48, taker.dir);
                            } else {
                                Unit.actionLevel += 2;
                                if (Unit.actionLevel > 15) {
                                    Unit.actionLevel = 15;
                                }
                            }
                        }
                        return true;
                    case 11:
                        if (activeTeam.controlMode == 0) {
                            if (specialShot && partner != null) {
                                partner.aiState = -1;
                                partner = null;
                            }
                            if (Unit.actionPhase == 1) {
                                if (situation == 3) {
                                    taker.shootTo(targetX, targetY, 0);
                                } else {
                                    // A pass target more than 66560 away is replaced by a point in
                                    // the same direction, built from a length-256 velocity shifted
                                    // by 8.
                                    if (GameCanvas.approxLength(targetX - Actor.ball.posX, targetY - Actor.ball.posY) > 66560) {
                                        Unit.setVelocityTo(256, targetX - Actor.ball.posX, targetY - Actor.ball.posY);
                                        targetX = Actor.ball.posX + (Unit.velocityX << 8);
                                        targetY = Actor.ball.posY + (Unit.velocityY << 8);
                                    }
                                    taker.passTo(targetX, targetY, -1);
                                }
                            } else if (Unit.actionPhase == 2) {
                                // Speed is 10240 per charge level, so level 12 gives 122880.
                                Unit.setVelocityTo(10240 * Unit.actionLevel, targetX - Actor.ball.posX >> 4, targetY - Actor.ball.posY >> 4);
                                taker.shootTo(Actor.ball.posX + Unit.velocityX, Actor.ball.posY + Unit.velocityY, 0);
                            } else if (Unit.actionPhase == 7) {
                                // 9898 per level matches the per-bar scale used while aiming.
                                // Level 15 gives 148470, just inside the 148480 corner radius.
                                int power = 9898 * Unit.actionLevel;
                                if (GameCanvas.directShot) {
                                    Unit.setVelocityTo(power, targetX - Actor.ball.posX >> 8, targetY - Actor.ball.posY >> 8);
                                    taker.passTo(Actor.ball.posX + Unit.velocityX, Actor.ball.posY + Unit.velocityY, -1);
                                    GameCanvas.directShot = false;
                                } else {
                                    Unit.setVelocityTo(power, targetX - Actor.ball.posX >> 8, targetY - Actor.ball.posY >> 8);
                                    taker.shootTo(Actor.ball.posX + Unit.velocityX, Actor.ball.posY + Unit.velocityY, 0);
                                }
                            } else if (Unit.actionPhase == 3) {
                                // The special shot moves the slider 18 toward sliderMid + 45: down
                                // when the offset is below 45, up otherwise.
                                if (specialShot) {
                                    specialShot = false;
                                    int sliderStep = 18;
                                    if (GameCanvas.sliderX - GameCanvas.sliderMid < 45) {
                                        sliderStep = -sliderStep;
                                    }
                                    GameCanvas.sliderX += sliderStep;
                                }
                                // Chase speed scales linearly with charge, reaching 13312 at level
                                // 12.
                                taker.chase(13312 * Unit.actionLevel / 12);
                            }
                            // Phase and bars are cleared so the next set piece starts with no
                            // charge.
                            Unit.actionPhase = 0;
                            Unit.powerBars = 0;
                        } else {
                            // AI kick: earlier commands for the taker are dropped before one new
                            // command is queued.
                            activeTeam.clearCommandsFor(taker.index);
                            if (situation != 1 && situation != 2) {
                                if (situation == 8) {
                                    activeTeam.queueCommand(taker.index, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                } else if (situation == 5 && GameCanvas.randomRange(0, 10) != 0) {
                                    if (taker.findTeammate(taker.dir, 1)) {
                                        activeTeam.queueCommand(taker.index, 3, Unit.foundX, Unit.foundY, 5120);
                                    } else {
                                        activeTeam.queueCommand(taker.index, 3, restartX > 0 ? 121856 : -121856, 0, 5120);
                                    }
                                } else if (situation == 4) {
                                    if (GameCanvas.randomRange(0, 7) != 0) {
                                        activeTeam.queueCommand(taker.index, 3, GameCanvas.randomRange(-100, 100) << 8,
                                                GameCanvas.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Actor mate = activeTeam.units[GameCanvas.randomRange(2, 3)];
                                        activeTeam.queueCommand(taker.index, 2, mate.posX, mate.posY, 0);
                                    }
                                } else if (situation == 3) {
                                    // Tries the teammate search left, then right, of the facing
                                    // direction, then straight ahead. foundX and foundY are used
                                    // whatever the result.
                                    if (!taker.findTeammate(taker.dir - 1 & 7, 0) && !taker.findTeammate(taker.dir + 1 & 7, 0)) {
                                        taker.findTeammate(taker.dir, 0);
                                    }
                                    activeTeam.queueCommand(taker.index, 3, Unit.foundX, Unit.foundY, 0);
                                } else if (taker.computeAimRange()) {
                                    if (GameCanvas.randomRange(0, 9) <= 5) {
                                        activeTeam.queueCommand(taker.index, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                    } else {
                                        taker.findTeammate(taker.dir, 0);
                                        activeTeam.queueCommand(taker.index, 2, Unit.foundX, Unit.foundY, 0);
                                    }
                                } else {
                                    taker.findTeammate(taker.dir, 1);
                                    activeTeam.queueCommand(taker.index, 3, Unit.foundX, Unit.foundY, 5120);
                                }
                            } else {
                                // Lesson variant 4 hands the kickoff back by setting situation 0.
                                if (GameCanvas.gameMode == 6 && lessonVariant == 4) {
                                    situation = 0;
                                    return false;
                                }
                                taker.aiState = 9;
                                activeTeam.queueCommand(taker.index, 2, taker.team.units[findFreeUnitInRange(kickingTeam, taker.index - 1, 0, -1)].posX,
                                        taker.team.units[findFreeUnitInRange(kickingTeam, taker.index - 1, 0, -1)].posY, 0);
                            }
                        }
                        return false;
                    case 12:
                        // substitution scene
                        if (!replaying && stepTimer == 1) {
                            Actor.assistant.posX = GameCanvas.subTeam == leftTeamIndex ? -5120 : 5120;
                            Actor.assistant.posY = -91136;
                            Actor.referee.posX = 0;
                            Actor.referee.posY = -91136;
                            Actor.prop.posX = Actor.assistant.posX / 2;
                            Actor.prop.posY = -91136;
                            Actor.prop.velX = Actor.prop.velY = 0;
                            GameCanvas.focusOn(true, Actor.referee, false);
                            GameCanvas.snapCamera(true);
                            Actor.assistant.setAnimation(8, false);
                            Actor.referee.setAnimation(10, false);
                            Actor.prop.setAnimation(255, true);
                            Actor.prop.visible = false;
                            // The incoming player is subsList[6 * subTeam + 5 - done]: slot 5 for
                            // the first substitution, slot 4 for the second.
                            Unit incoming = teams[GameCanvas.subTeam].units[GameCanvas.subsList[6 * GameCanvas.subTeam + 5 - GameCanvas.subsDone[GameCanvas.subTeam]]];
                            // The incoming player randomly takes one of two entry routes, with
                            // control disabled until its AI state ends.
                            if (GameCanvas.randomRange(0, 9) < 5) {
                                incoming.posX = 2560;
                                incoming.posY = -73216;
                                incoming.aiState = 29;
                                incoming.controllable = false;
                            } else {
                                incoming.posX = -17920;
                                incoming.posY = -57856;
                                incoming.aiParamX = -2;
                                incoming.aiParamY = -11;
                                incoming.aiState = 30;
                                incoming.controllable = false;
                            }
                            teams[GameCanvas.subTeam].substituted[GameCanvas.subsList[6 * GameCanvas.subTeam + 5 - GameCanvas.subsDone[GameCanvas.subTeam]]] = true;
                            GameCanvas.resetKeys();
                        }
                        // After 75 calls setup runs, and setup performs the actual swap.
                        if (stepTimer == 75) {
                            startPhase(4);
                            stepTimer = 0;
                        }
                        if (replaying && replayStage == 8) {
                            GameCanvas.toScreen(restartX, restartY, 0);
                            GameCanvas.scrollTo(true, GameCanvas.projectedX, GameCanvas.projectedY, 1, -1);
                            GameCanvas.snapCamera(true);
                        }
                        Actor.prop.think();
                        return false;
                    case 13:
                        taker.think();
                        // stepTimer was set to 0 when this step began, so call 3 fires once. The
                        // effect spawns where the taker ran to, the taker regains the ball, and
                        // the kick is executed.
                        if (stepTimer == 3) {
                            partner.setAction(11);
                            Unit.setVelocity(GameCanvas.approxLength(((1 - kickingTeam == leftTeamIndex ? -520 : 520) << 8) - restartX, 0 - restartY) / 10, partner.dir);
                            Actor.spawnEffect(5, restartX + Unit.velocityX, restartY + Unit.velocityY, 0, -1, -1);
                            partner.think();
                            taker.holdsBall = true;
                            enterState(11);
                        }
                        return true;
                    case 14:
                        if (replaying && replayStage == 1) {
                            GameCanvas.focusOn(true, taker, false);
                            GameCanvas.snapCamera(true);
                        }
                        if (replaying && replayStage == 8) {
                            followReplay();
                        }
                        // Live play jumps to aiming, with the 10000 countdown base.
                        if (!replaying && stepTimer == 1) {
                            stepTimer = 10000;
                            step = 5;
                        }
                        return true;
                    case 15:
                        // Kept set on every call so the aim marker stays visible until the
                        // animation ends.
                        GameCanvas.pendingShot = true;
                        if (GameCanvas.animationDone) {
                            step = 6;
                        }
                        return false;
                    case 16:
                        if (replaying && replayStage == 1) {}
                        if (replaying && replayStage == 8) {
                            GameCanvas.setInstant(true);
                            GameCanvas.snapCamera(true);
                            stepTimer = 10000;
                        }
                        return true;
                    default:
                        return true;
                }
            case 9:
                switch (step) {
                    case 0:
                        // The camera moves to the fixed point only once the ball has stopped and
                        // no input is awaited.
                        if (Actor.ball.velX == 0 && Actor.ball.velY == 0 && !waitForInput) {
                            GameCanvas.scrollTo(false, 1171, 806, 3, -1);
                        }
                        if (stepTimer >= 5 && Unit.controlledUnit != null) {
                            Unit.controlledUnit.releaseSelection();
                            Actor.centerView(Actor.ball.posX, Actor.ball.posY);
                        }
                        if (stepTimer == 50 && GameCanvas.canContinue()) {
                            if (GameCanvas.isMatchOver()) {
                                GameCanvas.playSound(8);
                            } else {
                                GameCanvas.playSound(8);
                            }
                        }
                        return false;
                    default:
                        return false;
                }
            case 10:
                // The current lesson and step are saved before lesson 44 replaces them; the setup
                // step reads savedLesson to resume.
                savedLesson = lessonId;
                savedLessonStep = lessonStep;
                showLesson(44, 426);
                break;
            // Ceremony sequence. Each stage sets a stadium-specific camera and applies the next
            // action number. Key 4352 skips a stage.
            case 11:
                if (GameCanvas.stadium == 0) {
                    GameCanvas.scrollTo(false, 2224, 512, 4, -1);
                } else if (GameCanvas.stadium == 1) {
                    GameCanvas.scrollTo(false, 1760, 144, 4, -1);
                } else if (GameCanvas.stadium == 2) {
                    GameCanvas.scrollTo(false, 1952, 336, 4, -1);
                }
                applyAction(12, leftTeamIndex, 0, 0);
                stepTimer = 0;
                GameCanvas.showHint = false;
                GameCanvas.fadeLevel = 100;
                Actor.scoreboard.setAnimation(0, true);
                return false;
            case 12:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.animationDone) {
                        if (GameCanvas.stadium == 0) {
                            GameCanvas.scrollTo(true, 1584, 256, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 1456, 288, 4, -1);
                        } else if (GameCanvas.stadium == 1) {
                            GameCanvas.scrollTo(true, 560, 464, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 784, 400, 4, -1);
                        } else if (GameCanvas.stadium == 2) {
                            GameCanvas.scrollTo(true, 512, 512, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 672, 448, 4, -1);
                        }
                        applyAction(13, leftTeamIndex, 0, 0);
                        stepTimer = 0;
                        GameCanvas.showHint = false;
                        GameCanvas.fadeLevel = 100;
                        Actor.scoreboard.setAnimation(0, true);
                    }
                    return false;
                }
            case 13:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.animationDone) {
                        if (GameCanvas.stadium == 2) {
                            GameCanvas.scrollTo(true, 2224, 96, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 2368, 160, 3, -1);
                            applyAction(14, leftTeamIndex, 0, 0);
                            stepTimer = 0;
                        } else if (GameCanvas.stadium == 1) {
                            GameCanvas.scrollTo(true, 1670, 288, 6, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 1670, 400, 3, -1);
                            applyAction(15, leftTeamIndex, 0, 0);
                        } else if (GameCanvas.stadium == 0) {
                            GameCanvas.scrollTo(true, 768, 416, 0, -1);
                            GameCanvas.snapCamera(true);
                            GameCanvas.scrollTo(false, 768, 688, 3, -1);
                            applyAction(15, leftTeamIndex, 0, 0);
                            stepTimer = 0;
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
                    if (skipped != 0 || GameCanvas.animationDone) {
                        GameCanvas.scrollTo(true, 1670, 208, 6, -1);
                        GameCanvas.snapCamera(true);
                        GameCanvas.scrollTo(false, 1670, 400, 3, -1);
                        applyAction(15, leftTeamIndex, 0, 0);
                        stepTimer = 0;
                    }
                    return false;
                }
            case 15:
                {
                    int skipped = 0;
                    if (GameCanvas.isKeyPressed(4352)) {
                        skipped = 1;
                    }
                    if (GameCanvas.stadium != 0 && stepTimer == 100) {
                        Actor.ceremonyActor.setAnimation(2, false);
                    }
                    // Stadium 0 waits 200 calls, other stadiums 220. On other stadiums a ceremony
                    // pose starts at call 100.
                    if (skipped != 0 || stepTimer >= 200 + (GameCanvas.stadium == 0 ? 0 : 20)) {
                        int lineY = -75776;
                        int sideSign = GameCanvas.flipView ? -1 : 1;
                        // line both teams up
                        if (GameCanvas.stadium != 0) {
                            int lineX = 210;
                            for (int i = 0; i < 11; i++) {
                                Unit home = homeTeam.units[i];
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
                                Unit away = awayTeam.units[i];
                                away.posX = lineX + (11 - away.index) * 10 << 8;
                                away.posY = lineY + 2560;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.gravity = 0;
                                away.dragY = 0;
                                away.dragX = 0;
                            }
                            Actor.referee.posX = 0;
                            Actor.referee.posY = -75776;
                            Actor.referee.setAnimation(0, false);
                            applyAction(17, leftTeamIndex, 0, 0);
                            GameCanvas.setTransition(0, 2);
                            stepTimer = 0;
                            GameCanvas.scrollTo(true, 1152, 560, 0, -1);
                            GameCanvas.snapCamera(true);
                        } else {
                            for (int i = 0; i < 11; i++) {
                                Unit home = homeTeam.units[i];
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
                                home.snapToPosition(true);
                                Unit away = awayTeam.units[i];
                                away.posX = -sideSign * (12 - away.index) * 10 << 8;
                                away.posY = lineY;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.gravity = 0;
                                away.dragY = 0;
                                away.dragX = 0;
                                away.snapToPosition(true);
                            }
                            Actor.referee.posX = 0;
                            Actor.referee.posY = -75776;
                            Actor.referee.setAnimation(0, false);
                            applyAction(17, leftTeamIndex, 0, 0);
                            GameCanvas.setTransition(0, 2);
                            stepTimer = 0;
                            GameCanvas.scrollTo(true, 700, 823, 0, -1);
                            GameCanvas.snapCamera(true);
                        }
                    }
                    return false;
                }
            case 16:
                // A key before call 425 jumps the timer to 425. A key at or after 425, or reaching
                // 822, ends the sequence with resetRound and action 2.
                if (stepTimer >= 822 || GameCanvas.isKeyPressed(4352)) {
                    if (stepTimer < 425) {
                        stepTimer = 425;
                    } else {
                        resetRound();
                        applyAction(2, leftTeamIndex, 0, 1536);
                    }
                }
                return false;
            case 17:
                // On stadiums other than 0, the camera cuts and pans at call 80. The sequence ends
                // at call 280 or on key 4352.
                if (GameCanvas.stadium != 0 && stepTimer == 80) {
                    GameCanvas.scrollTo(true, 700, 823, 0, -1);
                    GameCanvas.snapCamera(true);
                    GameCanvas.scrollTo(false, 1020, 697, 2, -1);
                }
                if (stepTimer >= 280 || GameCanvas.isKeyPressed(4352)) {
                    applyAction(16, leftTeamIndex, 0, 0);
                    GameCanvas.scrollTo(true, 685, 1112, 0, -1);
                    GameCanvas.snapCamera(true);
                }
                return false;
            default:
                break;
        }
        return false;
    }
}
