package RF08;

public class GameState {
	public static GameState[] boards;
	public static GameState active2, activeAi;
	public static int homeSide = 0;
	public static int awaySide = 1;
	public static int sharedCounter;
	public static int selectedSlot = -1;
	private static final int[] DIR_OFFSETS = { -1, -1,  0,  1,  1,  1,  0, -1, -1, -1 };
	public GameState enemy;
	public Unit[] units = new Unit[11];
	private byte[] mapData = new byte[693];                   // 33 columns of 21 cells
	private int[] candidates = new int[20];
	private static int[][] moveOptions = new int[10][3];
	private static int[] bonusTable2 = new int[10];
	private static int bestX = 0;
	private static int bestY = 0;
	protected int[] commandQueue = new int[176];  // 16 ints per unit, 4 per command
	private int[] commandCount = new int[11];
	public boolean mirrored;
	public int facing = -1;
	private int frontLine;
	public int side;
	private boolean aggressive, isRetreating, flankUp, flankDown;
	private boolean hasCover;
	public int mode;
	public int moveCount, chosenDir;
	public int blocked;
	public int cursorY;
	public int lastTarget = -1;
	private int ammo = 5;
	private boolean active;
	public int cooldown3;
	public boolean attacking2;
	public int focusIndex;
	private boolean canAttack;
	public static long lastTickTime;
	public static boolean paused;
	public static int lastCount;
	public static int maxCount;
	static Unit cursorUnit;
	public static int cooldown;
	private static int cachedX;
	private static int cachedY;
	private static boolean alerted;
	public static int phase = -1;
	public static int subState;
	public static boolean aggressive2;
	public static int levelId;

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
					--this.ammo;
				}

				if (cellX < -8) {
					--this.ammo;
				}
			}

			// Clamped to at least 1 so the candidates keep a non-zero weight. ammo is a field, so
			// decrements made here carry over between calls.
			weight = Math.max(this.ammo, 1);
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
						if (pickedDir > 0 && pickedDir < 3 && unit.atkBonus > 0 && this.focusIndex == -1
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
				&& ((levelId >= 35 && (levelId != 40 || this != active2))
						|| levelId >= 23 && levelId < 28))
			return;
		int index;
		if (this.attacking2 && Actor.grounded) {
			this.attacking2 = false;
		}

		this.updateEnergyState();
		// alerted latches the state active, and nothing here clears it.
		if (alerted && !this.active) {
			this.active = true;
		}

		if (this.active) {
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
					if (subState == 0) {
						this.refreshPlan();
					}
					break;
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
					if (subState == 0) {
						this.refreshPlan();
						break;
					}

					if (subState != 12) {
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
			System.arraycopy(GameCanvas.mapTemplate, 0, this.mapData, 0, 693);
			this.hasCover = true;
		}

		if (this.mode == 0 && phase == 0
				&& this.units[0].state != 8 && this.enemy.units[0].state != 8) {
			this.pickTarget(false);
			this.updateTarget();
		}

		if (this.facing == -1 && Unit.target != null
				&& Unit.target.arena.side != this.side
				&& this.isInPlayArea(Actor.playerActor.posX, Actor.playerActor.posY)) {
			if (GameCanvas.aiDelay > 2) {
				this.markNearbyEnemies(30720);
			} else {
				this.markNearbyEnemies(GameCanvas.selectByVariant(3840, 7680, 15360));
			}
		}

		this.updateUnits();

		for (index = 10; index >= 0; --index) {
			Unit unit = this.units[index];
			if (unit.lastOrder != -1 && unit.status == 0) {
				if (this.commandCount[index] == 0) {
					if (phase != 15 && phase != 17) {
						unit.stopMove(false);
						if ((phase == 0 || phase == 16)
								&& unit.desiredHeading != unit.heading) {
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
		if (!aggressive2 && GameCanvas.gameMode != 99) {
			// This local shadows the static cooldown, which pickTarget never writes.
			int cooldown = 0;
			if (forced) {
				paused = false;
			}

			int targetX = 0;
			int targetY = 0;
			if (Unit.target != null && Unit.leader != null) {
				if (this.facing == -1) {
					targetX = Unit.target.posX
							+ DIR_OFFSETS[this.rotateDir(6)] * 8192;
					targetY = Unit.target.posY;
					if (phase == 0 && paused) {
						int distance = 1;
						cooldown = GameCanvas.isoProject(Unit.leader.posX - targetX,
								Unit.leader.posY - targetY) >> 8 > 120 ? 1 : 0;
					}
				}
			} else {
				targetX = Actor.playerActor.lastGroundX;
				targetY = Actor.playerActor.lastGroundY;
				if (Unit.nextLeader == null || Unit.nextLeader.arena.side != this.side) {
					if (Unit.bases[this.side] != null
							&& (Unit.leader == null || Unit.leader != Unit.lastTarget)) {
						Unit.bases[this.side].select();
						paused = true;
					} else if (paused) {
						cooldown = 1;
					}
				} else {
					Unit.nextLeader.select();
					paused = true;
				}
			}

			if (forced || paused && cooldown != 0) {
				if (!forced && Unit.leader != null && Unit.leader == Unit.lastTarget)
					return;
				// The 334848 sentinel means no unit found yet. The loop starts at 1, so unit 0 is
				// never chosen and index 1 is the fallback.
				int spawnDist = 334848;
				int spawnIdx = 1;

				for (int i = 1; i < 11; ++i) {
					Unit unit = this.units[i];
					if (unit.lastOrder != 11 && unit.idleTimer != 11 && unit.status == 0
							&& (!forced || !unit.isPlayer)) {
						int dist = GameCanvas.approxLength(unit.posX - targetX,
								unit.posY - targetY);
						if (spawnDist > dist) {
							spawnDist = dist;
							spawnIdx = i;
							// The scan stops early on the first unit within 24576 when a reselect
							// is pending.
							if (paused && cooldown != 0 && spawnDist < 24576)
								break;
						}
					}
				}

				if (forced) {
					this.units[spawnIdx].select();
					lastTickTime = GameCanvas.elapsedTime;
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
					if (paused && (Unit.leader == null || cooldown != 0 && spawnDist < 24576)) {
						this.units[spawnIdx].select();
					}
				}

			}
		}
	}

	public void updateTarget() {
		int turn;
		if (Unit.selectedUnits[0] != null) {
			cursorUnit = Unit.selectedUnits[0];
			lastCount = cursorUnit.posX;
			maxCount = cursorUnit.posY;
		} else if (Unit.actionPhase == 5 && cursorUnit != null) {
			lastCount = cursorUnit.posX;
			maxCount = cursorUnit.posY;
		} else if (this.facing == 1) {
			cursorUnit = null;
			int fallbackDir = -1;
			if (Unit.leader.state == 13) {
				if (Unit.leader.lastType == 2) {
					turn = (Unit.leader.nextDir >> 1) + Unit.leader.desiredHeading;
				} else {
					turn = Unit.leader.targetDir;
				}
				// The sum can exceed 7, so it is wrapped back into the eight directions.
				turn &= 7;
			} else if (Unit.leader.nextDir == -1) {
				turn = Unit.leader.targetDir;
			} else {
				turn = Unit.leader.nextDir;
			}

			if ((GameCanvas.phase2 != 6 || levelId != 9 || this.units[8] == Unit.leader)
					&& levelId != 7 && levelId != 14) {
				Unit.setVelocity(25600, turn);
				cursorUnit = null;
				lastCount = Unit.leader.posX + Unit.moveDx;
				maxCount = Unit.leader.posY + Unit.moveDy;
				// A narrow search comes first, accepting slots nearer than 32768. The wider 5-step
				// search runs only if no slot was found.
				if (!this.findPathTo(Unit.leader, turn, 3, 7, 32768)) {
					this.findPathTo(Unit.leader, turn, 5, 8, 65536);
				}

			} else {
				if (levelId == 9) {
					cursorUnit = this.units[8];
					lastCount = this.units[8].posX;
					maxCount = this.units[8].posY;
					return;
				} else if (levelId == 7 || levelId == 14) {
					turn = Unit.leader == this.units[10] ? 9 : 10;
					cursorUnit = this.units[turn];
					lastCount = this.units[turn].posX;
					maxCount = this.units[turn].posY;
					return;
				}

			}
		}

		// Runs only every 15th tick. The codes are 3 (targetable), 2 (another unit is closer on
		// the same heading), and 1 or 0 depending on which side of the leader the point lies.
		if (GameCanvas.showHud && GameCanvas.elapsedTime % 15L == 0L
				&& cursorUnit != null) {
			if (isTargetable(cursorUnit)) {
				cooldown = 3;
			} else {
				boolean covered = false;

				for (int i = 0; i < 11; ++i) {
					Unit opponent = this.enemy.units[i];
					if (opponent.heading == cursorUnit.heading && opponent.status == 0
							&& GameCanvas.approxLength(opponent.posX - lastCount,
									opponent.posY - maxCount) < 8192
							&& opponent.distance < cursorUnit.distance) {
						covered = true;
						break;
					}
				}

				if (covered) {
					cooldown = 2;
				} else if ((!this.mirrored || Unit.leader.posX >= lastCount || lastCount <= 0)
						&& (this.mirrored || Unit.leader.posX <= lastCount || lastCount >= 0)) {
					cooldown = 0;
				} else {
					cooldown = 1;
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
			lastCount = bestX;
			maxCount = bestY;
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
				} else if (this.attacking2 && this.units[unitIndex].lastOrder == 1) {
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
				if (arg3 != -1 || unit.desiredHeading != unit.heading) {
					if (unit.desiredHeading != arg3) {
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
}
