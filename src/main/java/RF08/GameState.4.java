package RF08;

public class GameState {
	public static GameState[] boards;
	public static GameState activeAi;
	public GameState enemy;
	public static int activeSide;
	public boolean mirrored;
	public static int firstSide = 0;
	public static int secondSide = 1;
	public int side; public Unit[] units = new Unit[11];
	public Unit focus; public int facing = -1;
	private static final int[] DIR_OFFSETS = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
	private byte[] mapData = new byte[693]; private static byte[] lookupTable = new byte[21];
	public byte[] buffer = new byte[44]; private static int anchorY;
	public static int pauseTimer;

	public boolean[] moved = new boolean[11];
	public static int phase2;

	private int[] cooldown2 = new int[11];
	private boolean[] alive = new boolean[11]; private static int[][] advice = new int[5][4]; private int[] candidates = new int[20];
	private static int frame = 0; // number of enemy entries stored in candidates
	private boolean isBlocked;
	private boolean aggressive; private boolean isRetreating;
	private boolean flankUp; private boolean flankDown;
	public int blocked; private int difficulty2;
	private static int[][] moveOptions = new int[10][3]; private static int[][] fireTable = new int[8][3];
	private static int[][] fallbackOptions = new int[5][3];
	private static int score; private static int bestX = 0;
	private static int bestY = 0;
	private boolean canAttack; private int frontLine;
	public static boolean paused;
	static Unit cursorUnit; private int[] commandCount = new int[11];
	private static boolean alerted;


	private static boolean pending; public int goalX;

	public int attempts; public int boundLeft; public int boundRight = 0;

	public int aimDirection2;

	private boolean canAdvance(int i) {
		Unit unit = units[i];
		if(cooldown2[i] != 0) {
			cooldown2[i]--;
			return false;
		}
		// Once a unit is held, ticks that are multiples of 20 keep returning false without
		// re-running the checks below.
		if(alive[i] && GameCanvas.elapsedTime % 20L == 0L) {
			return false;
		}
		alive[i] = false;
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
				alive[i] = true;
				return false;
			}
			int turn = Unit.angleDiff(rotateDir(unit.heading), targetDir);
			if(commandCount[i] != 0 && (turn >= 2 || turn <= -2)) {
				alive[i] = true;
				return false;
			}
		}
		return true;
	}

	private int chooseMove(Unit unit) {
		int i = 0;

		for(int row = 0; row < 5; row++)
			for(int col = 0; col < 4; col++)
				advice[row][col] = 0;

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
			advice[1][0] = 4;
			advice[1][2] = Unit.selectedUnits[side].posX;
			advice[1][3] = Unit.selectedUnits[side].posY;
			return 1;
		}
		if(!alerted) {
			// The terrain copy is rebuilt from the template on every call until alerted is set.
			System.arraycopy(GameCanvas.mapTemplate, 0, mapData, 0, 693);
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
		int homeDir = rotateDir(Unit.angleOf(((1 - side == activeSide ? -520 : 520) << 8) - unit.posX, -unit.posY));
		isBlocked = isInFiringRange(unit.posX, unit.posY);
		aggressive = difficulty2 == 4 || Math.abs(unit.defBonus) > 5 && Math.abs(unit.defBonus) < 8 || unit.rank == 3 && unit.atkBonus >= 8 || unit.rank == 2 && unit.atkBonus >= 0;
		isRetreating = unit.atkBonus < -4;
		flankUp = unit.defBonus < -5 && unit.atkBonus > 4;
		flankDown = unit.defBonus > 5 && unit.atkBonus > 4;
		aggressive = aggressive && !flankUp && !flankDown;
		blocked = -1;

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
				if(turn == 0) blocked = GameCanvas.randomRange(0, 1) != 0 ? 3 : 0;
				else if(turn == -1 || turn == 1) blocked = 1;
				if(blocked > -1) moveOptions[slot][2] = 10;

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
				if(turn == 0) blocked = GameCanvas.randomRange(0, 1) != 0 ? 3 : 0;
				else if(turn == -1 || turn == 1) blocked = 1;
				if(blocked > -1) moveOptions[slot][2] = 10;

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
								blocked = GameCanvas.randomRange(0, 3);
							else
							if((movingTowards == -1 || movingTowards == 1)) {
								blocked = 3;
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

		advice[0][0] = 5;
		int moveScore = scoreOptions(unit, moveOptions, 3, 5);
		advice[0][1] = moveScore;
		advice[0][2] = bestX;
		advice[0][3] = bestY;
		if(advice[0][1] != 0) {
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
		advice[1][0] = 4;
		int fireScore = scoreOptions(unit, fireTable, 8, 4);
		// A usable fire option cuts the move score to a quarter.
		if(fireScore != -1)
			advice[0][1] = advice[0][1] >> 2;
		advice[1][1] = fireScore;
		advice[1][2] = bestX;
		advice[1][3] = bestY;
		slot = 0;
		for(int k = 0; k < 8; k++) {
			if(rotateDir(k) > 4)
				continue;
			if(isRetreating && rotateDir(k) == 2) {
				fallbackOptions[slot][2] = 1000;
			} else {
				if(difficulty2 == 2) {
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

		advice[2][0] = 3;
		int guardScore = scoreOptions(unit, fallbackOptions, 5, 3);
		advice[2][1] = guardScore;
		advice[2][2] = bestX;
		advice[2][3] = bestY;
		advice[3][0] = 10000;
		advice[3][1] = 0;

		if(isBlocked && nearCount > 0) {
			advice[3][1] = 10000;
			unit.computeAimRange();

			// The stay-put weight of 10000 is randomly dropped more often the wider the aim
			// spread, but only off the centre band, past the x limit for this side, or while a
			// target has been idle at most 5 ticks.
			if(unit.posY < -32768 - 128  || unit.posY > 0x8000 + 128 || (mirrored ? unit.posX < 0x1a000 + 0x100 : unit.posX > -0x1a000 - 0x100) || (Unit.target != null && Unit.idleTicks <= 5)) {
				if(Unit.minAimY < -0xbd00 || Unit.maxAimY > 0xbd00) {
					if(GameCanvas.randomRange(0, 19) <= 18) {
						advice[3][1] = 0;
					}
				}
				else if(Unit.minAimY < -0x4400 || Unit.maxAimY > 0x4400) {
					if(GameCanvas.randomRange(0, 9) <= 8) {
						advice[3][1] = 0;
					}
				}
				else if((Unit.minAimY < -0x2400 || Unit.maxAimY > 0x2400) && GameCanvas.randomRange(0, 9) <= 7) {
					if(unit.defBonus < -3 || unit.defBonus > 3 || unit.atkBonus >= 13) {
						advice[3][1] = 0;
					}
					else {
						if(GameCanvas.randomRange(0, 9) <= 7 && (unit.flags & 4) != 0) {
							advice[3][1] = 0;
						}
					}
				}
			}

			// A unit behind its squad focus always keeps the stay-put weight.
			if(advice[3][1] == 0 && (mirrored && unit.posX > unit.squad.focus.posX || !mirrored && unit.posX < unit.squad.focus.posX)) {
				advice[3][1] = 10000;
			}

		}

		advice[4][0] = 0;
		if(rotateDir(unit.heading) > 4)
			advice[4][1] = 1;
		if(unit.fatigue > 100)
			advice[4][1] = advice[4][1] + 3;
		else
		if(unit.fatigue > 80)
			advice[4][1] = advice[4][1] + 2;
		else
		if(unit.fatigue > 60)
			advice[4][1]++;
		int totalScore = 0;
		for(int action = 0; action < 5; action++) {
			if(action == 2) {
				// Side stat 6 tilts guard up and fire down, or the reverse. Example: score 12 with
				// stat 11 gives 12 + 12*3/7 = 17 for guard; fire would get 12 + 12*(-4)/7 = 6.
				advice[action][1] += (advice[action][1] * (GameCanvas.sideStats[side][6] - 8)) / 7;
			} else if(action == 1) {
				advice[action][1] += (advice[action][1] * (7 - GameCanvas.sideStats[side][6])) / 7;
			}
			// Stat 7 tilts by target row: targets with |y| under 5 use stat minus 8, others use 7
			// minus stat.
			if(advice[action][2] > 0) {
				if(Math.abs(advice[action][3]) < 5) {
					advice[action][1] += (advice[action][1] * (GameCanvas.sideStats[side][7] - 8)) / 7;
				} else {
					advice[action][1] += (advice[action][1] * (7 - GameCanvas.sideStats[side][7])) / 7;
				}
			}
			if(advice[action][1] > 0) {
				totalScore += advice[action][1];
			}
		}

		// No positive score falls back to guard when atkBonus is past 8, else idle.
		if(totalScore == 0) //nothing to do
			return unit.atkBonus > 8 ? 3 : 4;

		// This doubling comes after totalScore is summed, so it changes the shares in the pick
		// below but not the total or the dominance test.
		if(unit.weight == 1) {
			advice[0][1] = advice[0][1] << 1;
		} else if(unit.weight == 3) {
			advice[1][1] = advice[1][1] << 1;
		} else if(unit.weight == 2) {
			advice[2][1] = advice[2][1] << 1;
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
			threshold += advice[action][1] - 1;
			if(advice[action][1] > ((totalScore * 2) / 3) && advice[action][1] > 20) break;
			if(action == 4) 	threshold = GameCanvas.randomRange(1, totalScore);
		}

		for(int action = 0; action < 5; action++) {

			if(advice[action][1] > 0) {
				cumulative += advice[action][1];
			}
			if(cumulative >= threshold) {
				if(action == 2) {

					// A guard point within 100 units (0x6400) becomes a fire order on that same
					// point.
					if(GameCanvas.approxLength(unit.posX - advice[2][2], unit.posY - advice[2][3]) < 0x6400) {
						advice[1][2] = advice[2][2];
						advice[1][3] = advice[2][3];
						action = 1;
					}

				}
				else	if(action == 4 && unit == Unit.target && Unit.idleTicks > 5 && (difficulty2 == 4 || unit.mode == 0 || unit.mode == 9)) {
					action = 0;
					advice[0][2] = toFixed(16);
					advice[0][3] = toFixed(0);
				}
				difficulty2 = action;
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

}
