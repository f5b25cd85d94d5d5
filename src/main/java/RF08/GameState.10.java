package RF08;

public class GameState {
	public static GameState[] rounds;
	public static GameState enemyState_ai;
	public static GameState humanSide;
	public static int selected;
	public boolean attacksRight;
	public Unit[] units = new Unit[11];
	public int side;
	public int startX;
	public int startY;
	public int defaultStartX;
	public int defaultY;
	public int leaderIndex = -1;
	public byte[] formation = new byte[44];
	private int tmp = 0;
	private static int prevStartY;
	public static int targetX;
	public static int targetY;
	public boolean[] isAggressorList = new boolean[11];
	public static int boundLeft;
	public static int choiceEnd = -1;
	private int[] playerLevels = new int[11];
	private boolean[] enlisted = new boolean[11];
	public int weDead;
	private static int[][] slots = new int[10][3];
	public static boolean selectionSet;
	static Unit playerAlertTarget;
	protected int[] positions = new int[176];
	private static boolean checkedROE;
	public static int offsideSetting = -1;
	private static boolean alerted;
	private static GameState activeSide;
	public static int state;
	private static boolean indecisive;
	private static boolean peaceTreaty;
	public static long lastUpdate;
	public static boolean loadFailed = false;
	public static boolean researchFound;
	public static int loseCounter;
	public int energy;
	public int boostLevel = 0;
	public static int enemyLevel;
	public static boolean messagePending;
	public static long lastMask = 0L;
	public static boolean wentRight;
	public static long messageTime;
	private static int toDrop;
	public static int messageId;
	public static int bestStreak;
	public static int borderState;
	public static int mapSize = 1;
	public static boolean skipActive;
	public static boolean hintShown;
	public static byte maxEnemyLevel;
	public static boolean defaultFormation;
	public static boolean confirmPressed;
	public static boolean canEndSession = true;
	public static boolean canJump = false;
	public static boolean canRetreat = false;
	static int nextStep;
	static int nextMessage;
	public static boolean ballPlayed;
	public static boolean passDrill;
	public static boolean nearBall;

	/**
	 * Returns true if the given unit stands in an offside position.
	 */
	public static boolean isOffside(Unit unit) {
		// No unit counts as offside while the canvas is in phase 2 or 6.
		if (GameCanvas.phase2 != 2 && GameCanvas.phase2 != 6) {
			if (offsideSetting == 0 && unit != null && Actor.mode != 2 && Actor.mode != 9 && Actor.mode != 3 && Unit.passer.team.index == unit.team.index) {
				// A unit no more than 1024 ahead of the passer along its attacking direction is
				// onside. The comparison flips for a side attacking left.
				if (unit.team.attacksRight ? unit.posX < Unit.passer.posX + 1024 : unit.posX > Unit.passer.posX - 1024) {
					return false;
				}
				// Only units in state 0 are checked. Any other state returns false.
				if (unit.state != 0) {
					return false;
				}
				int other = 1 - unit.team.index;
				if (unit.team.attacksRight) {
					// A unit still in its own half (x below 0 when attacking right) is never
					// offside.
					if (unit.posX < 0) {
						return false;
					}
					// Index 0 of the opposing side is never compared. A single state-0 opponent at
					// index 1..10 deeper than the unit is enough to make it onside.
					for (int i = 1; i < 11; i++) {
						if (rounds[other].units[i].state == 0 && unit.posX < rounds[other].units[i].posX) {
							return false;
						}
					}
				} else {
					if (unit.posX > 0) {
						return false;
					}
					for (int i = 1; i < 11; i++) {
						if (rounds[other].units[i].state == 0 && unit.posX > rounds[other].units[i].posX) {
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
				Unit unit = rounds[i].units[j];
				// Current and initial positions are set together, so later returns to the initial
				// position land on the formation spot.
				unit.posX = unit.initialPosX = formationX(unit);
				unit.posY = unit.initialPosY = rounds[i].formationY(unit.slot);
				unit.posZ = 0;
			}
		}
	}

	private void updateBoost() {
		// The boost turns on above 107 and off below 107. At exactly 107 the current boost level
		// is kept, so energy hovering there does not toggle it.
		if (boostLevel == 0 && energy > 107) {
			boostLevel = 1;
			for (int i = 0; i < 11; i++) {
				units[i].applyBoost(1);
			}
		} else if (boostLevel == 1 && energy < 107) {
			boostLevel = 0;
			for (int i = 0; i < 11; i++) {
				units[i].clearBoost();
			}
		}
	}

	public void addEnergy(int amount) {
		energy += amount;
		// Energy is capped at 110, so the boost threshold of 107 stays reachable.
		if (energy > 110) {
			energy = 110;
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
		energy -= amount;
		if (energy < 0) {
			energy = 0;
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
		if (enemyLevel <= 20 && enemyLevel > 1) {
			if (maxEnemyLevel == 2 && enemyLevel != 16) {
				for (int i = 10; i >= 0; i--) {
					Unit unit = enemyState_ai.units[i];
					// Once the leader sits exactly at (28672, 0), the loop stops and the remaining
					// units get no new move this call.
					if (Unit.leader != null && Unit.leader.posX == 28672 && Unit.leader.posY == 0)
						break;
					if (Unit.leader == null || unit != Unit.leader)
						unit.moveToWith(80896, 0, false);
				}
			} else if (maxEnemyLevel == 3) {
				Unit unit = enemyState_ai.units[9];
				if (Unit.leader == null || unit != Unit.leader)
					unit.moveToWith(109056, 0, false);
				Unit other = enemyState_ai.units[8];
				if (Unit.leader == null || other != Unit.leader)
					other.moveToWith(114176, 80896, false);
			}
		}
		// Each case either waits on a condition or calls dispatchMessage, which stores the next
		// step in enemyLevel and resets the per-step counters.
		switch (enemyLevel) {
			case -2: {
				mapSize = 0;
				dispatchMessage(-1, 403);
				break;
			}
			case -1: {
				dispatchMessage(mapSize == 0 ? 2 : 23, mapSize == 0 ? 404 : 413);
				break;
			}
			case 1: {
				if (enemyState_ai.units[9].selected) {
					bestStreak = 0;
					borderState = 0;
					if (mapSize == 1) {
						Unit.activeIndex = 0;
						choiceEnd = -1;
					}
					dispatchMessage(mapSize == 0 ? 2 : 23, mapSize == 0 ? 404 : 413);
				}
				break;
			}
			case 2: {
				if (Unit.leader != null && Unit.leader.selected && Unit.leader.mode == 1) {
					// borderState holds one bit per aim already seen, so bestStreak counts
					// distinct aims. Four distinct aims are needed to pass the check below.
					if ((1 << Unit.leader.aim & borderState) == 0) {
						bestStreak++;
						borderState |= 1 << Unit.leader.aim;
					}
					if (bestStreak > 3) {
						// After the condition is met, the step waits 10 more calls before
						// advancing. toDrop is reset by dispatchMessage.
						if (toDrop < 10) {
							toDrop++;
							break;
						}
						// Step 45 shows message 425 first. On the next call it dispatches the
						// nextStep and nextMessage stored here.
						nextStep = 4;
						nextMessage = 405;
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
					nextStep = 6;
					nextMessage = 406;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 6: {
				dispatchMessage(7, 407);
				break;
			}
			case 7: {
				if (skipActive) {
					if (Unit.target != null) {
						Unit.target.aim = 2;
						Unit.target.targetDir = 2;
					}
					maxEnemyLevel = 2;
					defaultFormation = true;
					nextStep = 11;
					nextMessage = 408;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 9: {
				if (skipActive) {
					defaultFormation = true;
				}
				Actor targetActor = Actor.playerActor;
				if (Actor.mode == 10 || defaultFormation) {
					GameCanvas.clearStickyKeys();
				}
				if (defaultFormation && Actor.playerActor.posZ == 0 && Unit.leader != null && Unit.leader.aim == Unit.leader.heading) {
					nextStep = 19;
					nextMessage = 422;
					dispatchMessage(45, 425);
				}
				break;
			}
			case 11: {
				if (skipActive) {
					defaultFormation = false;
					dispatchMessage(mapSize == 1 ? 41 : 12, mapSize == 1 ? 419 : maxEnemyLevel == 2 ? 423 : 424);
				}
				break;
			}
			case 12: {
				if (maxEnemyLevel == 3) {
					// Here enemyLevel is set without dispatchMessage, so no message is raised and
					// the counters are not reset.
					enemyLevel = 33;
					maxEnemyLevel = 11;
				} else {
					canEndSession = false;
					enemyLevel = 13;
					if (mapSize == 0) {
						maxEnemyLevel = 3;
					}
				}
				break;
			}
			case 13: {
				canRetreat = false;
				dispatchMessage(9, 412);
				break;
			}
			case 14: {
				if (skipActive) {
					dispatchMessage(15, 418);
				}
				break;
			}
			case 15: {
				enemyLevel = 16;
				canJump = false;
				canEndSession = false;
				applyAction(1, 0, 0, 0);
				dispatchMessage(16, 421);
				break;
			}
			case 16: {
				if (skipActive) {
					dispatchMessage(17, 418);
				}
				break;
			}
			case 17: {
				enemyLevel = 32;
				canEndSession = false;
				defaultFormation = true;
				applyAction(1, 0, 0, 0);
				break;
			}
			case 19: {
				dispatchMessage(11, 408);
				break;
			}
			case 22: {
				canJump = false;
				dispatchMessage(16, 421);
				break;
			}
			case 23: {
				passDrill = true;
				checkEnemyDistance(3);
				if (skipActive) {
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
					leader.aim = 2;
					dispatchMessage(25, 415);
				} else {
					limitRange(20, 35840, 0, leader.posX, leader.posY);
					leader.moveToWith(targetX, targetY, false);
				}
				break;
			}
			case 25: {
				checkEnemyDistance(0);
				if (skipActive) {
					dispatchMessage(26, 418);
				}
				break;
			}
			case 26: {
				Unit leader = Unit.leader;
				if (GameCanvas.approxLength(61440 - leader.posX, 0 - leader.posY) < 5120) {
					leader.stopAll();
					leader.targetDir = 2;
					leader.aim = 2;
					dispatchMessage(27, 416);
				} else {
					limitRange(20, 61440, 0, leader.posX, leader.posY);
					leader.moveToWith(targetX, targetY, false);
				}
				break;
			}
			case 27: {
				checkEnemyDistance(1);
				if (skipActive) {
					dispatchMessage(28, 418);
				}
				break;
			}
			case 28: {
				passDrill = false;
				defaultFormation = false;
				enemyLevel = 31;
				canEndSession = false;
				maxEnemyLevel = 2;
				applyAction(1, 0, 0, 0);
				break;
			}
			case 29: {
				if (skipActive) {
					defaultFormation = false;
					dispatchMessage(41, 419);
					hintShown = false;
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
				if (humanSide.units[9].selected) {
					humanSide.units[9].stopMove(false);
					dispatchMessage(35, 409);
				}
				break;
			}
			case 35: {
				if (GameCanvas.isKeyPressed(256)) {
					confirmPressed = true;
				}
				if (Unit.target == null) {
					Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
				} else if (confirmPressed) {
					if (Unit.target == null) {
						Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else if (GameCanvas.approxLength(Actor.playerActor.posX - Unit.leader.posX, Actor.playerActor.posY - Unit.leader.posY) > 5120) {
						limitRange(20, Unit.leader.posX, Unit.leader.posY, Actor.playerActor.posX, Actor.playerActor.posY);
						Unit.leader.moveToWith(targetX, targetY, false);
					} else {
						Unit leader = Unit.leader;
						Unit.actionTimer = 0;
						Unit.leader.stopMove(true);
						confirmPressed = false;
						dispatchMessage(36, 410);
					}
				} else {
					Unit.leader.stopMove(false);
				}
				break;
			}
			case 36: {
				if (Unit.leader != null && Unit.leader.selected) {
					enemyLevel = 37;
				} else if (Unit.target == null) {
					Unit.leader.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
				} else {
					if (GameCanvas.isKeyPressed(256)) {
						Unit.leader.aim = Unit.angleOf(Actor.playerActor.posX - Unit.leader.posX,
								Actor.playerActor.posY - Unit.leader.posY);
						Unit.leader.targetDir = Unit.leader.aim;
						Unit.leader.chargeTarget();
					}
				}
				break;
			}
			case 37: {
				Unit unit = humanSide.units[9];
				if (!unit.selected) {
					if (Unit.target == null) {
						unit.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else if (GameCanvas.approxLength(Actor.playerActor.posX - unit.posX,
							Actor.playerActor.posY - unit.posY) > 3840) {
						unit.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
					} else {
						unit.aim = Unit.angleOf(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY);
						unit.targetDir = unit.aim;
						unit.applyGravity();
					}
				} else {
					Unit leader = Unit.leader;
					Unit.setVelocity(3072, leader.aim);
					if (unit.posX != leader.posX + Unit.offsetX && unit.posY != leader.posY + Unit.offsetY) {
						unit.moveToWith(leader.posX + Unit.offsetX, leader.posY + Unit.offsetY, false);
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
					lastMask = GameCanvas.elapsedTime;
				}
				if (Unit.leader.mode == 0 && (Unit.target == null || Unit.target == Unit.leader)
						&& GameCanvas.elapsedTime - lastMask > 10L) {
					maxEnemyLevel = 4;
					canEndSession = false;
					defaultFormation = true;
					applyAction(1, 0, 0, 0);
					dispatchMessage(41, 419);
				}
				break;
			}
			case 41: {
				if (GameCanvas.phase3 < 2) {
					if (mapSize == 0) {
						mapSize = 1;
						maxEnemyLevel = 1;
						activeSide = enemyState_ai;
						applyAction(1, 0, 0, 0);
						canEndSession = false;
						dispatchMessage(43, 414);
					} else {
						GameCanvas.phase2 = 0;
						GameCanvas.setState(3);
					}
				} else {
					GameCanvas.stopSounds();
					GameCanvas.phase4 = 131;
				}
				break;
			}
			case 43: {
				if (state > 21) {
					dispatchMessage(23, 413);
				}
				break;
			}
			case 44: {
				applyAction(2, selected, 0, 1536);
				break;
			}
			case 45: {
				dispatchMessage(nextStep, nextMessage);
				break;
			}
			default:
				break;
		}
	}

	public static void checkEnemyDistance(int actionType) {
		// Index 0 is never touched by this loop.
		for (int i = 10; i > 0; i--) {
			Unit unit = humanSide.units[i];
			// Only one unit takes part in each drill step: index 10 at level 23, 9 at level 25,
			// and 8 otherwise. All other units are stopped.
			if (i != (enemyLevel == 23 ? 10 : enemyLevel == 25 ? 9 : 8)) {
				unit.stopAll();
			} else {
				int range = 15;
				// range << 8 is 3840. With the 256 subtracted, the unit counts as near when within
				// 4096 of the player actor. For example, a distance of 4000 gives 3744 < 3840.
				if (GameCanvas.approxLength(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY) - 256 < range << 8 && !ballPlayed) {
					nearBall = true;
					if (Unit.leader != null && Unit.leader.mode == 13 && Unit.leader.actionType == actionType) {
						unit.chargeTarget();
						ballPlayed = true;
					} else if (unit.idle) {
						unit.aim = Unit.angleOf(Actor.playerActor.posX - unit.posX, Actor.playerActor.posY - unit.posY);
						unit.targetDir = unit.aim;
						unit.stopAll();
					}
				} else if (unit.idle && !ballPlayed) {
					limitRange(range, unit.posX, unit.posY, Actor.playerActor.posX, Actor.playerActor.posY);
					unit.moveToWith(targetX, targetY, false);
				}
				// Once the ball has been played and the leader is idle, the drill resets only
				// after the leader is more than 7680 further right than the unit. Setting
				// skipActive then lets the calling step advance.
				if (Unit.leader != null && Unit.leader.idle && ballPlayed) {
					unit.stopAll();
					if (Unit.leader.posX > unit.posX + 7680) {
						nearBall = false;
						ballPlayed = false;
						if (Unit.leader.actionType == 1) {
							Unit.leader.actionStep = 0;
							Unit leader = Unit.leader;
							Unit.actionTimer = 0;
						}
						skipActive = true;
					}
				}
			}
		}
	}

	public static void dispatchMessage(int step, int message) {
		// Every step change clears bestStreak, borderState, toDrop and skipActive. A step
		// therefore never inherits progress from the previous one.
		enemyLevel = step;
		messagePending = true;
		messageTime = GameCanvas.elapsedTime + 0L;
		if (Unit.leader != null && Unit.leader != Unit.target) {
			Unit.leader.pendingAction = -1;
		}
		bestStreak = 0;
		borderState = 0;
		toDrop = 0;
		skipActive = false;
		messageId = message;
		GameCanvas.resetKeys();
	}

	/**
	 * Returns true if the point lies inside this side's own penalty area.
	 */
	public boolean inOwnPenaltyArea(int x, int y) {
		// x is mirrored for a side attacking left. The area is x below -91648 with |y| strictly
		// under 48384.
		return (attacksRight ? x : -x) < -91648 && y > -48384 && y < 48384;
	}
}
