/*
 * Runs one squad member of a two-board game: per-tick decisions, movement, turning, animation
 * choice and contact with the single shared actor kept in Actor.playerActor. Each tick think()
 * reads mode and subMode and picks a command helper (moveToWith, turnTo, applyCommand,
 * chargeTarget, startRetreat and others); the helper sets targets, velocities and the next mode,
 * and advance() turns targets into velocities rescaled through GameCanvas.isoProject. Stats are
 * loaded from GameCanvas.cellData by bounceOffWalls and reshaped by clampSpeed. Many statics
 * (target, prevTarget, nextLeader, leader, selectedUnits, spawnX/spawnY, moveDx/moveDy) are shared
 * by every unit, so callers read the velocity helpers' output at once and change holders only
 * through takeSelection and releaseSelection. handleInput feeds the same commands for the unit
 * flagged isPlayer.
 */
package RF08;

import javax.microedition.lcdui.Graphics;

/**
 * Builds on Actor's position, velocity, drag, frame and sprite fields. Many thresholds are whole
 * multiples of 256, for example 135168, which chase also writes as 528 << 8.
 */
public class Unit extends Actor {
   /**
    * Board this unit belongs to: side, mirrored flag, the units array of mates, mode and shared
    * aim and timing state. Mode 0 is the board whose holder becomes leader through makeLeader and
    * whose events light the sparkFx panel.
    */
   public GameState arena;
   /**
    * Second board used as the other group: think's task 0 follows squad.units[taskArg], findSlot
    * kind 9 rejects a mate with a live squad unit within 15360, and counterAttack takes energy
    * from it while arena gains.
    */
   public GameState squad;
   /**
    * Slot in the board, 0 to 10. Index 0 is handled apart almost everywhere: its own derived stats
    * in clampSpeed, the own-area checks, the dive animations 100 to 110 and a second sprite sheet
    * in setAnim.
    */
   public int index;
   /**
    * Picks aimRange in initAim (0 to 3 give 40 to 70) and, for non-zero indices, which bit of
    * record value 9 bounceOffWalls tests.
    */
   public int rank;
   public int ammo;
   public int kills;
   public int deaths;
   public int frame;
   public int step;
   public int delay;
   public int timer;
   public int speed;
   public int slowSpeed;
   public int cruiseSpeed;
   public int runSpeed;
   public int runSpeedAlt;
   public int reach;
   public int aimX;
   public int aimY;
   public int burst;
   public int shots;
   public int weight;
   /**
    * Set from the stat record in bounceOffWalls. Bits are tested elsewhere: 8, 4 and 2 change
    * launches in pursue and fireAtTarget, 1 narrows the aim angle, 16 lowers a charge's odds, 32
    * changes isTargetThreat, 64 fixes aimRange at 30 and blocks addAim, 128 changes ballInReach.
    */
   public byte flags = 0;
   /**
    * Only units with state 0 act in think and count in findSlot, findNearest, updateGroups and
    * takeSelection's search.
    */
   public int state;
   /**
    * Direction (0 to 7) and approxLength from this unit to the shared actor. pursue sets both from
    * the actor's position, and findSlot treats heading + 4 as the bearing from the actor back to
    * the unit.
    */
   public int heading;
   public int distance;
   /**
    * While true advance keeps the current velocity even with needsMove set; updateGroups sets it
    * after pushing a unit aside.
    */
   public boolean ready;
   /**
    * Snapshot of maxX, maxY, minX and minY (savedG holds facingX) that computeFriction restores.
    * clampSpeed overwrites it with the values it is about to change, so after several calls only
    * the last one is undone.
    */
   public int savedC;
   public int savedD;
   public int savedE;
   public int savedF;
   public int savedG;
   /**
    * Four stats kept in 0..3 by clampSpeed. maxX sets the speeds, minY sets reach, and minX with
    * minY set aimX and aimY.
    */
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   /**
    * Loaded halved from the record. facingX lowers chase's power, is compared in chargeTarget and
    * is copied to Actor.levelStage before launches.
    */
   public int facingX;
   public int facingY;
   /**
    * aimTotal is aimDelta from setTargetAim plus aimBias from addAim. Totals over 80 and 100 raise
    * the stats through clampSpeed, choose slower run speeds in advance and lower the odds of a
    * rear win in tryRetreat.
    */
   public int aimTotal;
   public int aimBias;
   public int aimDelta;
   public int aimBase;
   public int lastAim;
   public int prevDelta;
   public int aimRange;
   public boolean arrived;
   /**
    * Set by each move command so advance computes one fresh velocity toward the target and then
    * clears it; the direction stays fixed until the next command.
    */
   public boolean needsMove;
   /**
    * Arrival radius for advance: half the chosen speed plus 256, rescaled like the velocity, or
    * 512 when advance starts outside mode 1.
    */
   private int moveRadius;
   /**
    * Tick before which canAttack refuses and stopAll shows a waiting pose; each move command
    * resets it to 0.
    */
   public long waitUntil;
   private long pauseUntil;
   /**
    * State read by think's switch. 0 and 1 are idle and moving, 2 to 4 are the three applyCommand
    * actions, 5 comes from chargeTarget, 7 from startRetreat, 8 from evade and dash, 9 from
    * rushFor, 10 from setPause, 11 from switchCommand, 12 from waitState and 13 from startPivot.
    */
   public int mode;
   /**
    * Pending command for modes 0 and 1: 1 advance, 2 to 4 applyCommand, 5 chargeTarget, 6 closeIn,
    * 7 startRetreat, 8 dash, 11 switchCommand, 13 startPivot; 0 stops.
    */
   public int subMode;
   /**
    * Facing in the eight steps angleOf returns: 0 is negative y, 2 positive x, 4 positive y, 6
    * negative x, odd values the diagonals. Sums on it are masked with & 7 to wrap.
    */
   public int dir;
   /**
    * Direction think turns toward, one turnStep per tick, before it dispatches subMode.
    */
   protected int targetDir;
   /**
    * Destination of the current command. turnTo and switchCommand case 19 store a direction in
    * targetX instead of a coordinate.
    */
   private int targetX;
   private int targetY;
   /**
    * Variant of the current command; advance, switchCommand and startPivot each switch on it.
    * applyCommand copies it to holdType, so for an action toward a mate it carries that mate's
    * index.
    */
   public int moveType;
   /**
    * -1 none, 0 follow squad.units[taskArg] each tick, 1 free player control, 3 wait then slide
    * in, 4 a chase action whose launch in pursue clears it.
    */
   public int task = -1;
   public int taskArg;
   /**
    * Action queued for handleOrder when the unit next collects the actor: 2 (findSlot kind 0
    * target), 3 (kind 2 target), 4 (chase), 13 the quick chase variant; -1 none.
    */
   public int order;
   /**
    * Requested direction kept while a turn is pending, or during a pivot the side step of +1 or
    * -1; -1 means none.
    */
   public int turnDir;
   private int orderX;
   private int orderY;
   public boolean turning;
   public boolean attacking;
   public boolean flank;
   public boolean reverse;
   public boolean captive;
   public long lastHitTime;
   private int waitTicks;
   /**
    * Copy of one sequenceTable row. While anims 8 and 9 play frames 147 to 150, think sends
    * frameStep back once for each positive entry and ends the animation early at a negative one.
    */
   private int[] cooldowns = new int[6];
   /**
    * Rows picked in turnStep: 0 for a two-step fast turn, 1 and 3 for three steps, 2 and 4 for a
    * reversal, the higher of each pair when flank is set.
    */
   private static final int[][] sequenceTable = new int[][]{{0, 0, 0, 0, 0, -1}, {0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}};
   private long pauseTick;
   /**
    * Pivot variant last started by startPivot; chargeTarget checks it for variant 3.
    */
   public int lastType = -1;
   /**
    * Tick until which pivot variants 1 and 2 hold in mode 13 before going on; handleInput clears
    * it early when a key cuts the pivot.
    */
   public long holdUntil = 0L;
   /**
    * Target, type and starting actor height captured when an action begins, so later changes to
    * targetX/targetY do not move the launch point.
    */
   private int holdX;
   private int holdY;
   private int holdType;
   private int holdCharge;
   /**
    * Unit that last won the actor in tryRetreat or flankAttack; engageUnit credits it with a kill
    * when its own side collects next.
    */
   public static Unit lastTarget = null;
   /**
    * Set by chargeTarget and read by tryRetreat: when true a charge that was in range still fails.
    */
   static boolean retreat;
   /**
    * Output of findSlot, read by callers right after it: the chosen point and the mate index
    * there, or -1 for a fallback point.
    */
   public static int spawnX;
   public static int spawnY;
   public static int spawnSide;
   /**
    * Base aim angles indexed by minX + 1 in computeAimRange; entry 0 replaces it for flag 1 units
    * inside firing range.
    */
   private static int[] trainingAngles = new int[]{30, 40, 50, 58, 66, 74};
   /**
    * Vertical window written by computeAimRange and read by chase.
    */
   public static int minAimY;
   public static int maxAimY;
   /**
    * Position startRetreat reacts to when nobody holds the actor.
    */
   public static int initialX;
   public static int initialY;
   public static int initialZ;
   /**
    * attackTicks counts ticks spent in dive animations. retreatTicks records which startRetreat
    * branch ran (-2 from chargeTarget, -1, 2, 3 or 4); handleMoveKey only resolves a catch when it
    * is -1 or more.
    */
   private static int attackTicks;
   private static int retreatTicks;
   /**
    * Raised by evade and cleared when a 103/104 dive finishes in think's mode 8.
    */
   protected static boolean catching;
   /**
    * True for the unit handleInput drives; makeLeader moves it between units.
    */
   public boolean isPlayer;
   /**
    * Unit that makeLeader last gave isPlayer.
    */
   public static Unit leader;
   /**
    * Charge state for input: actionPhase 5, 2, 3 and 6 name the action key being charged, 4 is a
    * coast after a direction key is released, and actionLevel grows while the key is held.
    */
   public static int actionPhase;
   public static int actionLevel;
   public static int flagCount;
   public static long nextAction;
   /**
    * Key debounce memory for handleInput: the direction last taken from the keys and when, and the
    * direction the holder last aimed.
    */
   private static long lastDirTime = -1L;
   public static int lastDir = -1;
   private static int lastAimDir;
   /**
    * 0 walk, 1 run and let the actor go ahead through endSelect so the unit becomes nextLeader, 2
    * keep towing; moveToWith sets 2 for unselected units.
    */
   public int pushMode = 0;
   public boolean moving;
   public static int speedMultiplier = 1;
   /**
    * Makes the next stopAll play anim 40; stopMove(false) toggles it.
    */
   boolean retreating;
   boolean waiting;
   /**
    * True only for Unit.target; takeSelection and releaseSelection keep the two in step.
    */
   public boolean selected;
   /**
    * Unit holding the actor, or null when it is loose.
    */
   public static Unit target;
   /**
    * Previous holder, updated whenever a selection is taken or released.
    */
   public static Unit prevTarget;
   /**
    * Unit that let the actor run ahead of it and may collect it again; shouldEngage keeps other
    * units of its side off while it is set.
    */
   public static Unit nextLeader;
   public static Unit lastAttacker;
   /**
    * Holder at the moment a non-zero index released it; shouldRetreat and handleMoveKey ignore a
    * release by their own side.
    */
   public static Unit pendingTarget;
   /**
    * idleTicks counts ticks the current holder has held; alertCount counts ticks of the previous
    * holder since, and several checks wait for 3 or more.
    */
   public static int idleTicks;
   public static int alertCount;
   /**
    * Same-side previous holder when engageUnit records a collection from a mate.
    */
   public static Unit guard;
   public boolean garrisoned;
   /**
    * Per side the single garrisoned unit; garrison replaces it and clearGarrison empties both.
    */
   public static Unit[] bases = new Unit[2];
   private int garrisonState;
   private int lastGarrison;
   private boolean pendingHold;
   /**
    * Unit that garrisoned while GameState.isOffside held for it; takeSelection applies action 6 if
    * it then collects.
    */
   public static Unit hostage;
   /**
    * Forces setAnim to restart the frame range; set on turns, mirror flips and sprite sheet
    * switches.
    */
   public boolean dirChanged;
   public int currentAnim;
   /**
    * Output of setVelocity, setSpeedVelocityTo, setSpeedVelocity and velocityAlong. Shared by all
    * units, so each caller copies it before the next helper call.
    */
   public static int moveDx;
   public static int moveDy;
   public int atkBonus;
   public int defBonus;
   public int rangeBonus;
   public int speedBonus;
   public int healBonus;
   public int moraleBonus;
   public int spawnTick;
   public int rallyTick;
   public int lastOrder;
   public int idleTimer;
   public int splitTick;
   public int sfxCount;
   public int fireTick;
   public int rallyTarget;
   public int lastStep;
   public int lastPhase;
   public boolean visible;
   /**
    * Per side: the runner marked by claim(), its x when claimed, and a flag that lets the next
    * unit finishing a mode 2 action in think claim itself.
    */
   public static Unit[] selectedUnits = new Unit[2];
   public static int[] lastX = new int[2];
   public static boolean[] lastWasRetreat = new boolean[2];
   /**
    * Four trail slots of 8 bytes: sheet (negative means off), frame group, frame count, current
    * frame, screen x low and high byte, screen y low and high byte. updateEffects writes them in
    * turn and draw plays them.
    */
   public byte[] drawBuffer = new byte[32];
   public int drawIndex;
   public int frameCount;
   public boolean needsEffect;
   /**
    * Slot in GameCanvas.particleData taken by the last effect.
    */
   public int effectIndex;
   // Wall membership at a free kick, and the keeper of the side that builds the wall.
   public boolean inWall;
   public static Unit keeper;
   // Power bars shown while a set-piece kick is charged.
   public static int powerBars;
   // Tutorial drill state.
   public boolean idle;
   public int actionStep;
   public static int actionTimer;
   public static int activeIndex;
   public int homeDir;
   public static int randomRoll;
   public boolean showTrails;

   /**
    * Loads this unit's record from GameCanvas.cellData and rebuilds its derived stats. Each side
    * spans 294 entries, 21 records of 14 values, so side 1 index 3 starts at 294 + 42 = 336.
    * Record value 4 picks a stat shift through clampSpeed and value 9 holds one bit per rank.
    * Counters and ammo reset, the name is reset from labels, and the final stats become the
    * snapshot computeFriction returns to.
    */
   protected void bounceOffWalls() {
      int base = this.arena.side * 294 + this.index * 14;
      this.maxX = GameCanvas.cellData[base + 0] >> 1;
      this.maxY = GameCanvas.cellData[base + 1] >> 1;
      this.minX = GameCanvas.cellData[base + 2] >> 1;
      this.minY = GameCanvas.cellData[base + 3] >> 1;
      this.facingX = GameCanvas.cellData[base + 11] >> 1;
      this.facingY = GameCanvas.cellData[base + 10] >> 1;
      this.weight = GameCanvas.cellData[base + 5];
      this.flags = (byte)(GameCanvas.cellData[base + 6] & 15);
      this.deaths = 0;
      this.frame = 0;
      this.step = 0;
      this.kills = 0;
      this.delay = 0;
      this.timer = 0;
      this.ammo = 6;
      GameCanvas.itemNames[this.index] = GameCanvas.labels[0][this.index];
      // Value 0 lowers every stat by one, 2 raises by one, 3 raises by four (all four end at 3
      // after clamping), anything else leaves them. switchCommand case 11 writes 3 here, so its
      // raise survives a reload.
      if (GameCanvas.cellData[base + 4] == 0) {
         this.clampSpeed(1);
      } else if (GameCanvas.cellData[base + 4] == 2) {
         this.clampSpeed(-1);
      } else if (GameCanvas.cellData[base + 4] == 3) {
         this.clampSpeed(-4);
      } else {
         this.clampSpeed(0);
      }

      // Non-zero indices whose rank bit is clear in value 9 get every stat raised by one. Java
      // masks the shift count, so rank 0 tests bit 31.
      if (this.index != 0 && (GameCanvas.cellData[base + 9] & 1 << this.rank - 1) == 0) {
         this.clampSpeed(-1);
      }

      // With aiDelay 5 on a mode 1 board every stat drops by four, which clamps all of them to 0,
      // and minY then takes back the value clampSpeed saved just before.
      if (GameCanvas.aiDelay == 5 && this.arena.mode == 1) {
         this.clampSpeed(4);
         this.minY = this.savedD;
      }

      // Store the final stats as the snapshot so computeFriction returns here rather than to an
      // intermediate step.
      this.savedE = this.maxX;
      this.savedF = this.maxY;
      this.savedC = this.minX;
      this.savedD = this.minY;
      this.savedG = this.facingX;
   }

   /**
    * Shifts all four stats down by i (negative i raises them), clamps each to 0..3 and recomputes
    * every derived value. speed is 1536 + (1 - maxX) * 128, so maxX 0 to 3 give 1664, 1536, 1408
    * and 1280; slowSpeed is 256 less, runSpeed a quarter more (1920 at 1536) and runSpeedAlt 256
    * below runSpeed.
    */
   public void clampSpeed(int i) {
      // Snapshot first so computeFriction can undo this call.
      this.savedE = this.maxX;
      this.savedF = this.maxY;
      this.savedC = this.minX;
      this.savedD = this.minY;
      this.minX -= i;
      this.minY -= i;
      this.maxX -= i;
      this.maxY -= i;
      this.minX = GameCanvas.clamp(this.minX, 0, 3);
      this.minY = GameCanvas.clamp(this.minY, 0, 3);
      this.maxX = GameCanvas.clamp(this.maxX, 0, 3);
      this.maxY = GameCanvas.clamp(this.maxY, 0, 3);
      this.speed = 1536 + (1 - this.maxX) * 128;
      this.moveRadius = this.speed;
      this.slowSpeed = this.speed - 256;
      // cruiseSpeed is a third of speed for most units (512 at 1536); index 0 gets four fifths
      // with aiDelay above 1 (1228) and a sixth otherwise (256).
      this.cruiseSpeed = this.index == 0 ? (GameCanvas.aiDelay > 1 ? (this.speed << 2) / 5 : (this.speed >> 1) / 3) : this.speed / 3;
      this.runSpeed = this.speed * 5 >> 2;
      this.runSpeedAlt = this.runSpeed - 256;
      // reach runs from 4 to 16 with minY and sets recovery ticks in rushFor and think.
      this.reach = 4 + this.minY * 4;
      // Index 0: aimX falls from 4352 by 384 per minX point and aimY from 256 by 256 per minY
      // point, so minY 2 and 3 give negative aimY. Other units: aimX 256 to 2560 and aimY 5376
      // down to 3840.
      if (this.index == 0) {
         this.aimX = 4352 - this.minX * 384;
         this.aimY = 256 - this.minY * 256;
      } else {
         this.aimX = 256 + this.minX * 768;
         this.aimY = 3840 + (3 - this.minY) * 512;
      }

   }

   /**
    * Restores the snapshot and rederives speeds with a zero shift, undoing the most recent
    * clampSpeed; that zero-shift call refreshes the snapshot with the restored stats.
    */
   public void computeFriction() {
      this.maxX = this.savedE;
      this.maxY = this.savedF;
      this.minX = this.savedC;
      this.minY = this.savedD;
      this.clampSpeed(0);
   }

   /**
    * Starts a new aim measurement at base i with no bias. aimRange scales later input in
    * setTargetAim; a rank outside 0..3 keeps the old aimRange, and flag 64 forces 30.
    */
   public void initAim(int i) {
      this.aimTotal = 0;
      this.aimBias = 0;
      this.aimDelta = 0;
      this.lastAim = 0;
      this.aimBase = i;
      if (this.rank == 0) {
         this.aimRange = 40;
      } else if (this.rank == 1) {
         this.aimRange = 50;
      } else if (this.rank == 2) {
         this.aimRange = 60;
      } else if (this.rank == 3) {
         this.aimRange = 70;
      }

      if ((this.flags & 64) != 0) {
         this.aimRange = 30;
      }

   }

   /**
    * Converts input i into aimDelta = (i - aimBase) * aimRange / 90, so aimBase 0, rank 2
    * (aimRange 60) and i 45 give 30; aimTotal adds aimBias. Ignored while state is 1 or when i
    * repeats.
    */
   public void setTargetAim(int i) {
      if (this.state == 1) {
         return;
      }

      if (this.lastAim == i) {
         return;
      }

      this.lastAim = i;
      this.aimDelta = (i - this.aimBase) * this.aimRange / 90;
      this.aimTotal = this.aimDelta + this.aimBias;
      // Only a change of delta applies a penalty: totals over 100 raise each stat by two, over 80
      // by one. Each new delta applies it again on top, and computeFriction only undoes the last.
      if (this.prevDelta != this.aimDelta) {
         this.prevDelta = this.aimDelta;
         if (this.aimTotal > 100) {
            this.clampSpeed(-2);
         } else if (this.aimTotal > 80) {
            this.clampSpeed(-1);
         }
      }

   }

   /**
    * Adds to aimBias, which the next setTargetAim folds into aimTotal; flag 64 units ignore it.
    */
   public void addAim(int i) {
      if ((this.flags & 64) == 0) {
         this.aimBias += i;
      }

   }

   /**
    * True when facing the target direction, with no pending move or already arrived, the wait
    * over, the animation finished or looping, and this unit's command queue entry (16 per unit)
    * not 13 unless it is selected. Paused units in mode 10 never qualify.
    */
   public boolean canAttack() {
      if (this.mode == 10) {
         return false;
      }

      return this.dir == this.targetDir && (this.subMode == 0 || this.arrived) && GameCanvas.elapsedTime >= this.waitUntil && (this.frameDone || this.loops) && (this.arena.commandQueue[this.index << 4] != 13 || this.selected);
   }

   /**
    * stop true resets to idle: mode and subMode 0, facing kept, anim 0, or anim 41 with arrived
    * set in phases 15 and 17. stop false cancels subMode and toggles retreating, which turns true
    * only for a selected, moving unit in phase 0 already facing its target, so the next stopAll
    * plays anim 40 once.
    */
   public void stopMove(boolean stop) {
      if (stop) {
         this.mode = 0;
         this.subMode = 0;
         this.targetDir = this.dir;
         this.dirChanged = true;
         if (GameState.phase != 15 && GameState.phase != 17) {
            this.setAnim(0);
            this.arrived = false;
         } else {
            this.setAnim(41);
            this.arrived = true;
         }
      } else {
         this.retreating = !this.retreating && this.selected && GameState.phase == 0 && this.mode != 0 && this.dir == this.targetDir;
         this.subMode = 0;
      }

      // Both paths clear the wait, so setWait must set its deadline after calling this.
      this.waitUntil = 0L;
   }

   /**
    * Cancels a running command without the full reset, then holds canAttack off for i ticks.
    */
   public void setWait(int i) {
      if (this.mode != 0) {
         this.stopMove(false);
      }

      this.waitUntil = GameCanvas.elapsedTime + (long)i;
   }

   /**
    * Enters mode 10 for i ticks; think keeps moving the unit forward with fireStep until
    * elapsedTime passes pauseUntil, then returns it to mode 1.
    */
   public void setPause(int i) {
      this.pauseUntil = GameCanvas.elapsedTime + (long)i;
      this.mode = 10;
   }

   /**
    * Walks to (i, i2). Already facing, selected or more than 16384 away: turn and walk directly.
    * Otherwise the unit keeps its heading and moves without turning, moveType 2 when the target is
    * straight behind and 1 otherwise.
    */
   public void moveTo(int i, int i2) {
      int i3 = angleOf(i - this.posX, i2 - this.posY);
      int i5 = angleDiff(this.dir, i3);
      int i4 = GameCanvas.approxLength(this.posX - i, this.posY - i2);
      if (i5 == 0 || this.selected || i4 > 16384) {
         this.subMode = 1;
         // Within 1024 the facing is left alone so a close target does not swing it.
         if (i4 > 1024) {
            this.targetDir = i3;
         }

         this.targetX = i;
         this.targetY = i2;
         // Unselected units farther than 9216 run (moveType 8).
         this.moveType = !this.selected && i4 >= 9216 ? 8 : 0;
         if (GameState.phase == 15) {
            this.moveType = 0;
         }
      } else {
         this.subMode = 1;
         this.targetDir = this.heading;
         this.targetX = i;
         this.targetY = i2;
         if (i5 != 4 && i5 != 0) {
            this.moveType = 1;
         } else {
            this.moveType = 2;
         }
      }

      this.arrived = false;
      this.needsMove = true;
      this.waitUntil = 0L;
   }

   /**
    * Main move command. waitTicks starts at 3 for units in mode 1, the player and garrisoned
    * units: with a run requested that starts moveType 8 at once, while a walking unit counts
    * waitTicks up in advance and becomes a run once it passes 3. The turn-first branch runs within
    * one step, when heading and dir differ, for selected or garrisoned units, or beyond 10240
    * (target straight behind, nobody holding) or 24576.
    */
   public void moveToWith(int i, int i2, boolean b) {
      this.waitTicks = this.mode != 1 && !this.isPlayer && !this.garrisoned ? 0 : 3;
      int i3 = angleOf(i - this.posX, i2 - this.posY);
      int i4 = GameCanvas.approxLength(this.posX - i, this.posY - i2);
      int i5 = angleDiff(this.dir, i3);
      if (GameState.phase == 15) {
         this.subMode = 1;
         this.targetDir = i3;
         this.targetX = i;
         this.targetY = i2;
         this.moveType = 0;
      } else if (i5 >= -1 && i5 <= 1 || this.heading != this.dir || this.selected || this.garrisoned || (i5 == 4 && Unit.target == null ? i4 > 10240 : i4 > 24576)) {
         this.subMode = 1;
         if (i4 > 512) {
            this.targetDir = i3;
         }

         this.targetX = i;
         this.targetY = i2;
         // Without b the unit walks, unless it is phase 0, more than 51200 away and not its side's
         // claimed runner; b always asks for a run.
         if (!b && (GameState.phase != 0 || i4 <= 51200 || selectedUnits[this.arena.side] == this)) {
            this.moving = false;
            this.pushMode = 0;
            this.moveType = 0;
         } else {
            this.moving = true;
            if (this.waitTicks != 0) {
               this.pushMode = 1;
               this.moveType = 8;
            } else {
               this.pushMode = 0;
               this.moveType = 0;
            }
         }

         // Unselected units end with pushMode 2 whatever was chosen above.
         if (!this.selected) {
            this.pushMode = 2;
         }
      } else {
         // Target outside the facing and close: move without turning, moveType 2 when directly
         // behind, 1 otherwise.
         this.subMode = 1;
         this.targetX = i;
         this.targetY = i2;
         if (i5 == 4) {
            this.moveType = 2;
         } else {
            this.moveType = 1;
         }
      }

      // In phases 0 and 3 the target is kept within x ±135168 and y ±86016, the same bounds
      // think's mode 13 checks the actor against.
      if (GameState.phase == 0 || GameState.phase == 3) {
         this.targetX = GameCanvas.clamp(this.targetX, -135168, 135168);
         this.targetY = GameCanvas.clamp(this.targetY, -86016, 86016);
      }

      this.arrived = false;
      this.needsMove = true;
      this.waitUntil = 0L;
   }

   /**
    * Turns toward direction i. In place when within one step, when heading and dir differ, or for
    * selected or garrisoned units: targetDir becomes i and advance runs moveType 7 (running) or 3.
    * Otherwise the facing stays and i is parked in targetX for advance's moveType 4, or 5 for a
    * reversal, which moves along it at cruiseSpeed.
    */
   public void turnTo(int i) {
      int i2 = angleDiff(this.dir, i);
      if (i2 >= -1 && i2 <= 1 || this.heading != this.dir || this.selected || this.garrisoned) {
         this.targetDir = i;
         if (this.moving) {
            this.moveType = 7;
         } else {
            this.moveType = 3;
         }
      } else {
         this.targetDir = this.dir;
         this.targetX = i;
         if (i2 == 4) {
            this.moveType = 5;
         } else {
            this.moveType = 4;
         }
      }

      this.subMode = 1;
      this.arrived = false;
      this.waitUntil = 0L;
   }

   /**
    * -1 turns back toward heading, the direction of the actor; on mode 1 boards the current
    * command is also cut.
    */
   public void setHeading(int i) {
      this.targetDir = i == -1 ? this.heading : i;
      if (this.arena.mode == 1) {
         this.stopMove(false);
      }

   }

   /**
    * Stores a pending direction and drops the queued order and this side's runner claim.
    */
   public void setOrder(int i) {
      this.turnDir = i;
      this.order = -1;
      selectedUnits[this.arena.side] = null;
   }

   /**
    * Sets up a subMode 2 action toward (i3, i4), or toward this side's claimed runner when there
    * is one, with moveType i5. In phase 0, when applyMirror(targetX) is not negative, a runner is
    * claimed, or a human board charged to actionLevel 3 or more, the point is pushed further along
    * x in the mirrored direction.
    */
   public void scaleDifficulty(int i3, int i4, int i5) {
      this.subMode = 2;
      this.targetX = i3;
      this.targetY = i4;
      if (selectedUnits[this.arena.side] != null) {
         this.targetX = selectedUnits[this.arena.side].posX;
         this.targetY = selectedUnits[this.arena.side].posY;
      }

      if (GameState.phase == 0 && (this.arena.applyMirror(this.targetX) >= 0 || selectedUnits[this.arena.side] != null || actionLevel >= 3 && this.arena.mode == 0)) {
         boolean b = true;
         int i6;
         // Lead distance: charged human input gives 65536 * (level - 3) / 12 (16384 at 6, 49152 at
         // 12); a claimed runner a third or quarter of 65536; weight 4 units sometimes a sixth or
         // eighth; otherwise a quarter of the distance, capped so distance plus lead stays within
         // 65536 (60000 gives 5536).
         if (actionLevel >= 3 && this.arena.mode == 0) {
            i6 = 65536 * (actionLevel - 3) / 12;
         } else if (selectedUnits[this.arena.side] != null) {
            i6 = 65536 / (GameCanvas.randomRange(0, 1) == 0 ? 3 : 4);
         } else if (this.weight == 4 && GameCanvas.randomRange(0, 1) == 0) {
            i6 = 65536 / (GameCanvas.randomRange(0, 1) == 0 ? 6 : 8);
         } else {
            int i7 = GameCanvas.approxLength(this.targetX - this.posX, this.targetY - this.posY);
            i6 = i7 >> 2;
            if (i6 > 65536 - i7) {
               i6 = 65536 - i7;
            }

            b = false;
         }

         // The fixed choices never lead by less than 12288, so level 3 and the sixth and eighth
         // all become 12288; the distance-based lead has no floor.
         if (b && i6 < 12288) {
            i6 = 12288;
         }

         this.targetX += this.arena.mirrored ? i6 : -i6;
      }

      this.moveType = i5;
   }

   /**
    * Queues order 2 with an explicit point, which handleOrder uses on boards other than mode 0.
    */
   public void setOrderPoint(int i, int i2) {
      this.order = 2;
      this.orderX = i;
      this.orderY = i2;
   }

   /**
    * Sets up a subMode 3 action toward (i, i2); i3 becomes holdType and is handed to
    * Actor.launchToward.
    */
   public void applyImpulse(int i, int i2, int i3) {
      this.subMode = 3;
      this.targetX = i;
      this.targetY = i2;
      this.moveType = i3;
   }

   /**
    * Sets up a long forward action. When computeAimRange accepts the position the target is the
    * far end, x ±135168 (±136448 once the actor is beyond 132608), with y inside the computed
    * window; otherwise a mate or a fixed point comes from findSlot.
    */
   public void chase(int i2) {
      if (GameCanvas.phase2 == 6) {
         GameState.lessonLock = true;
      }

      if (GameCanvas.phase == 99) {
         GameState.timerStart = GameCanvas.elapsedTime + 25L;
         GameState.timerRunning = false;
      }

      if (this.computeAimRange()) {
         if (Math.abs(Actor.playerActor.posX) > 132608) {
            this.targetX = this.arena.mirrored ? 136448 : -136448;
         } else {
            this.targetX = this.arena.mirrored ? 135168 : -135168;
         }

         if (this.arena.mode == 0) {
            // Human boards: y follows the slider, (sliderX - initialTime) / 90 of the way across
            // the window. AI boards pick y at random in a window widened by 2 or 4 times aimX.
            this.targetY = minAimY + (maxAimY - minAimY) * (GameCanvas.sliderX - GameCanvas.initialTime) / 90;
         } else if (GameCanvas.aiDelay > 1) {
            this.targetY = GameCanvas.randomRange(minAimY - 2 * this.aimX, maxAimY + 2 * this.aimX);
         } else {
            this.targetY = GameCanvas.randomRange(minAimY - 4 * this.aimX, maxAimY + 4 * this.aimX);
         }

         // Steps between the facing and the line toward the point (applyMirror(135168), 0).
         int i3 = angleDiff(angleOf(this.arena.applyMirror(135168) - this.posX, 0 - this.posY), this.dir);
         int i4 = GameCanvas.approxLength(this.posX - this.targetX, this.posY - this.targetY);
         boolean b2;
         // b2 chooses the quick variant: for the player it is queued order 13; for others a random
         // roll when the squad focus is within 16384, GameCanvas.sameSide holds for focus, unit
         // and target, and the focus is nearer the unit than the target.
         if (this.isPlayer) {
            b2 = this.order == 13;
         } else {
            int i6 = this.squad.focus.posX;
            int i7 = this.squad.focus.posY;
            int i8 = GameCanvas.approxLength(i6 - this.posX, i7 - this.posY);
            b2 = GameCanvas.randomRange(0, 2) == 0 && GameCanvas.sameSide(i6, i7, this.posX, this.posY, this.targetX, this.targetY) && i8 < 16384 && i8 < GameCanvas.approxLength(i6 - this.targetX, i7 - this.targetY);
         }

         if (b2) {
            // Below actionLevel 6 inside its own area (inOwnPenaltyArea) moveType is 0; otherwise
            // the base i2 plus a random 0..aimX.
            if (actionLevel < 6 && this.squad.inOwnPenaltyArea(this.posX, this.posY)) {
               this.moveType = 0;
            } else {
               this.moveType = i2 + GameCanvas.randomRange(0, this.aimX);
            }

            // Power is 25600 plus distance times (actionLevel - 1) / 11. The direction is shifted
            // right by 8 so power times component stays within int range; moveDx/moveDy then give
            // a point one power-length away, which becomes the new target.
            setSpeedVelocityTo(25600 + i4 * (actionLevel - 1) / 11, this.targetX - this.posX >> 8, this.targetY - this.posY >> 8);
            this.targetX = this.posX + Unit.moveDx;
            this.targetY = this.posY + Unit.moveDy;
            this.task = 4;
            this.subMode = 3;
         } else {
            GameState.lobShot = false;
            if (actionLevel < 6 && this.squad.inOwnPenaltyArea(this.posX, this.posY)) {
               this.moveType = 0;
            } else {
               this.moveType = i2 + GameCanvas.randomRange(0, this.aimX);
            }

            // Power starts at 51200 less 10240 per facingX point plus the charged distance term,
            // then drops to 40, 60 or 80 percent when the facing is four, three or two steps off
            // the line: facingX 1 at actionLevel 1 gives 40960, or 24576 three steps off.
            int i10 = 51200 - this.facingX * 10240 + i4 * (actionLevel - 1) / 11;
            if (i3 == 4) {
               i10 = i10 * 40 / 100;
            } else if (i3 == -3 || i3 == 3) {
               i10 = i10 * 60 / 100;
            } else if (i3 == -2 || i3 == 2) {
               i10 = i10 * 80 / 100;
            }

            setSpeedVelocityTo(i10, this.targetX - this.posX >> 8, this.targetY - this.posY >> 8);
            this.targetX = this.posX + Unit.moveDx;
            this.targetY = this.posY + Unit.moveDy;
            this.subMode = 4;
         }
      } else {
         this.subMode = 3;
         // Outside the accepted zone: deep in the mirrored forward half a fixed point 122880
         // straight ahead (findSlot kind 3), otherwise a kind 2 mate toward the far end, whose x
         // is written here as 528 << 8.
         if (this.arena.mirrored ? this.posX <= -48128 : this.posX >= 48128) {
            this.findSlot(this.arena.mirrored ? 2 : 6, 3);
         } else {
            this.findSlot(angleOf(((this.arena.mirrored ? 528 : -528) << 8) - this.posX, 0 - this.posY), 2);
         }

         this.targetX = spawnX;
         this.targetY = spawnY;
         this.moveType = 0;
      }

   }

   /**
    * Queues order 4, which handleOrder runs through chase.
    */
   public void applyDrag() {
      this.order = 4;
   }

   /**
    * subMode 5 makes think run chargeTarget, unless the squad focus is in mode 8.
    */
   public void integrateSkid() {
      if (this.squad.focus.mode != 8) {
         this.subMode = 5;
      }

   }

   /**
    * subMode 6 makes think run closeIn, under the same condition.
    */
   public void applyGravity() {
      if (this.squad.focus.mode != 8) {
         this.subMode = 6;
      }

   }

   /**
    * subMode 7 makes think run startRetreat(false).
    */
   public void markRush() {
      this.subMode = 7;
   }

   /**
    * Follow squad unit i each tick through think's task 0.
    */
   public void assignTask(int i) {
      this.task = 0;
      this.taskArg = i;
   }

   /**
    * Back to free control (task 1) only for the player while nobody holds or leads; otherwise no
    * task.
    */
   public void clearTask() {
      this.task = target == null && nextLeader == null && this.isPlayer ? 1 : -1;
   }

   /**
    * Queues a scripted subMode 11 command for switchCommand. moveType 1 walks to the point facing
    * it; 2 and 6 round an odd facing up to the next even one; 18 stands still for i2 ticks, i2
    * being a duration here; 19 treats i as a direction.
    */
   public void orderAttackAt(int i, int i2, int i3) {
      this.subMode = 11;
      this.targetX = i;
      this.targetY = i2;
      this.moveType = i3;
      if (i3 == 1 || i3 == 3 || i3 == 6 || i3 == 2) {
         int i4 = this.dir;
         if (i3 == 1) {
            i4 = angleOf(this.targetX - this.posX, this.targetY - this.posY);
            this.targetDir = i4;
            this.arrived = false;
            this.needsMove = true;
            this.waitUntil = 0L;
         }

         if ((i4 & 1) != 0 && i3 != 3 && i3 != 1) {
            this.targetDir = i4 + 1 & 7;
         }
      }

      if (i3 == 18) {
         this.targetDir = this.dir;
         this.arrived = true;
         this.waitUntil = GameCanvas.elapsedTime + (long)i2;
      }

      if (i3 == 19) {
         this.targetDir = i;
         this.arrived = false;
         this.needsMove = true;
         this.waitUntil = 0L;
      }

   }

   /**
    * subMode 13 with variant i makes think call startPivot.
    */
   public void setCharge(int i) {
      this.subMode = 13;
      this.moveType = i;
      this.arrived = false;
      this.needsMove = true;
   }

   /**
    * Per-tick update. Units with state other than 0 are skipped; tutorial and scripted overrides
    * come first, then the player unit reads input, then the mode switch runs. Most branches end
    * with shouldRetreat and shouldEngage so a unit can react to the actor while it moves.
    */
   public void think() {
      if (this.state != 0) {
         return;
      }

      // In the tutorial (phase2 6) home-side units freeze at the listed lastAction steps until the
      // expected key or hint condition is met.
      if (GameCanvas.phase2 == 6 && this.arena.side == 0 && (GameState.lastAction == 40 && !GameCanvas.isKeyHeld(2048) || GameState.lastAction == 16 && this != Unit.leader && !GameState.hintShown || GameState.lastAction == 14 && this != Unit.leader && GameState.selectedIndex == -1)) {
         this.stopAll();
         return;
      }

      // Tutorial step 29: the first unit of GameState.activeAi moves to a limited point while the
      // holder is in firing range; GameState.limitRange leaves its result in resultX and
      // pauseTimer.
      if (GameCanvas.phase2 == 6 && GameState.lastAction == 29 && this == GameState.activeAi.units[0] && Unit.target != null && this != Unit.target && GameState.active2.isInFiringRange(Actor.playerActor.posX, Actor.playerActor.posY)) {
         GameState.limitRange(60, 135168, 0, Actor.playerActor.posX, Actor.playerActor.posY);
         this.moveToWith(GameState.resultX, GameState.pauseTimer, false);
      }

      this.updateEffects();
      // The player vehicle only plays a scripted shuttle: at defaultLine 2 it alternates anim 80
      // moving at 384 with anim 7 while the facing flips between 2 and 6, and at defaultLine 12 it
      // sets off in direction 4 once frame 255 finishes. The normal logic is skipped.
      if (this == Actor.playerVehicle) {
         if (GameState.defaultLine == 2 && this.frameDone) {
            if (this.currentAnim == 80) {
               this.setAnim(7);
               this.velY = 0;
               this.velX = 0;
            } else if (this.currentAnim == 7) {
               if (this.dir == 2) {
                  this.dir = 6;
               } else {
                  this.dir = 2;
               }

               this.setAnim(80);
               setSpeedVelocity(384, this.dir);
               this.velX = Unit.moveDx;
               this.velY = Unit.moveDy;
            }
         } else if (GameState.defaultLine == 12 && this.frameIndex == 255 && this.frameDone) {
            this.dir = 4;
            setSpeedVelocity(768, this.dir);
            this.velX = Unit.moveDx;
            this.velY = Unit.moveDy;
            this.setAnim(1);
            Actor.crashFx.setFrameRange(11, true);
         }

         return;
      }

      // Input runs at most once per elapsedTime value, and in the tutorial only before step 33 or
      // at step 40.
      if (this.isPlayer && GameState.elapsedTicks != GameCanvas.elapsedTime && (GameCanvas.phase2 != 6 || GameState.lastAction < 33 || GameState.lastAction == 40)) {
         this.handleInput();
      }

      // During phase 5 at defaultLine 6, or a celebration, active-lane units other than the active
      // and last unit that come within 10 screen units of (lastDirection, aiLevel) strike a pose
      // toward the active unit and park with a subMode 11 no-op.
      if ((GameState.phase == 5 && GameState.defaultLine == 6 || GameState.celebrating) && this.arena.side == GameState.activeLane && this.index != 0 && GameCanvas.needsFlush && (GameState.activeUnit == null || this.index != GameState.activeUnit.index) && (GameState.lastUnit == null || this.index != GameState.lastUnit.index)) {
         GameCanvas.toScreen(this.posX, this.posY, 0);
         if (GameCanvas.targetX < GameCanvas.lastDirection + 10 && GameCanvas.targetY < GameCanvas.aiLevel + 10 && GameCanvas.targetX > GameCanvas.lastDirection - 10 && GameCanvas.targetY > GameCanvas.aiLevel - 10) {
            if (GameState.phase == 5) {
               this.mirrorX = GameState.activeUnit.posY < 0;
               this.setFrameRange(GameState.activeUnit.posY < 0 ? 277 : 278, false);
            } else if (GameState.celebrating) {
               this.velY = 0;
               this.velX = 0;
               this.loops = false;
               GameState.celebrant = this.index;
               this.dir = angleOf(GameState.activeUnit.posX - this.posX, GameState.activeUnit.posY - this.posY);
               // Mirror for directions 5 to 7 and 0; frame 278 for directions 3 to 6.
               this.mirrorX = this.dir > 4 || this.dir == 0;
               int b3;
               if (this.dir > 2 && this.dir < 7) {
                  b3 = 1;
               } else {
                  b3 = 0;
               }

               this.setFrameRange(277 + b3, false);
            }

            this.subMode = 11;
            this.targetX = this.posX;
            this.targetY = this.posY;
            this.moveType = 0;
         }
      }

      // A captive keeps facing the actor; when close it plays anim 13 (actor above 2560) or asks
      // its board to replan, and replans again when anim 13 ends.
      if (this.captive) {
         int i = angleOf(Actor.playerActor.posX - this.posX, Actor.playerActor.posY - this.posY);
         if (this.dir != i) {
            this.dir = i;
            this.targetDir = i;
            this.stopAll();
         }

         if (this.distance < 12800) {
            if (Actor.playerActor.posZ > 2560) {
               this.setAnim(13);
            } else {
               this.idleTimer = 0;
               this.arena.needsReplan[this.index] = true;
            }
         }

         if (this.currentAnim == 13 && this.frameDone) {
            this.idleTimer = 0;
            this.arena.needsReplan[this.index] = true;
         }

         if (!GameState.ballDead && GameCanvas.randomRange(0, 1) == 0 && this.shouldEngage()) {
            this.engageUnit();
         }

         return;
      }

      // idleTicks advances through the holder and alertCount through the previous holder, once per
      // tick each.
      if (this.selected) {
         ++Unit.idleTicks;
      } else if (Unit.prevTarget == this) {
         ++Unit.alertCount;
      }

      // Task 0: within 3328 of the followed unit the board computes a marker to move to; farther
      // out the unit aims 1280 ahead of it along its facing.
      if (this.task == 0) {
         Unit u = this.squad.units[this.taskArg];
         if (GameCanvas.approxLength(u.posX - this.posX, u.posY - this.posY) < 3328) {
            this.arena.pursueUnit(this.index, this.taskArg);
            this.moveToWith(GameState.markerX, GameState.markerY, false);
         } else {
            setVelocity(1280, u.dir);
            this.moveToWith(u.posX + Unit.moveDx, u.posY + Unit.moveDy, true);
         }
      }

      // Fast-turn frames 147 to 150 are paced by cooldowns: a negative next entry ends the
      // animation, and a positive entry sends frameStep back once so that step shows again. Row 0
      // {0,0,0,0,0,-1} ends at step 4; row 4 repeats steps 0 to 2 once each.
      if (this.attacking && this.selected && this.frameIndex >= 147 && this.frameIndex <= 150) {
         if (this.frameStep < this.cooldowns.length - 1 && this.cooldowns[this.frameStep + 1] < 0) {
            this.frameDone = true;
         } else if (this.frameDone) {
            if (this.cooldowns[this.frameStep] > 0) {
               --this.cooldowns[this.frameStep];
               --this.frameStep;
               this.frameDone = false;
            }
         } else if (this.frameStep > 0 && this.cooldowns[this.frameStep - 1] > 0) {
            --this.cooldowns[this.frameStep - 1];
            --this.frameStep;
         }
      }

      switch(this.mode) {
      case 0:
      case 1:
         // An unfinished one-shot animation blocks new commands. During turn animations the
         // retreat and engage checks still run, and anims 29 and 30 keep the actor towed while
         // selected.
         if (!this.frameDone && !this.loops) {
            if (isMoveAnim(this.currentAnim)) {
               if (this.shouldRetreat()) {
                  this.evade();
                  break;
               }

               if (this.shouldEngage()) {
                  this.engageUnit();
               }
               break;
            }

            if (this.currentAnim != 29 && this.currentAnim != 30 || !this.selected) {
               break;
            }

            Actor.startTow(this);
            break;
         }

         if (!this.selected && this.waiting) {
            this.waiting = false;
            this.lastHitTime = 0L;
         }

         // subMode 7 comes from markRush.
         if (this.subMode == 7) {
            this.startRetreat(false);
            break;
         }

         // An AI unit near an opposing holder charges; outside index 0's own area, when the holder
         // faces within two steps of this unit's reverse facing, a random one in three slides in
         // with closeIn instead.
         if (this.isTargetThreat() && (!GameState.dragging || GameCanvas.phase2 != 6)) {
            if (!this.isPlayer && (this.index != 0 || !this.arena.inOwnPenaltyArea(this.posX, this.posY)) && farDirection(this.dir + 4 & 7, Unit.target.dir) && GameCanvas.randomRange(0, 2) < 1) {
               this.closeIn();
               break;
            }

            this.chargeTarget();
            break;
         }

         // Turning comes before any subMode work; the next leader already facing its heading waits
         // instead of turning.
         if ((this.targetDir & 7) != (this.dir & 7)) {
            if (this.shouldRetreat()) {
               this.evade();
               break;
            }

            if (this.shouldEngage()) {
               this.engageUnit();
               break;
            }

            if (Unit.nextLeader == this && this.dir == this.heading) {
               break;
            }

            this.turnStep();
            break;
         }

         switch(this.subMode) {
         case 0:
            this.stopAll();
            break;
         case 1:
            this.advance();
            break;
         case 2:
            this.applyCommand(2, false);
            break;
         case 3:
            this.applyCommand(3, false);
            break;
         case 4:
            this.applyCommand(4, false);
            break;
         case 5:
            this.chargeTarget();
            break;
         case 6:
            this.closeIn();
            break;
         case 8:
            this.dash();
            break;
         case 11:
            this.switchCommand();
            break;
         case 13:
            this.startPivot();
            break;
         default:
            break;
         }

         if (this.shouldRetreat()) {
            this.evade();
            break;
         }

         if (this.shouldEngage()) {
            this.engageUnit();
         }
         break;
      case 2:
      case 3:
      case 4:
         // When the action animation ends a unit beyond y ±86016 walks back inside; anims 47, 36
         // and 50 go to waitState and the rest recover for half their reach through rushFor.
         if (this.frameDone) {
            if (this.currentAnim != 47 && this.currentAnim != 36 && this.currentAnim != 50) {
               if (this.posY > 86016) {
                  this.stopAll();
                  this.moveToWith(this.posX, 86016, false);
                  break;
               }

               if (this.posY < -86016) {
                  this.stopAll();
                  this.moveToWith(this.posX, -86016, false);
                  break;
               }

               this.rushFor(this.reach >> 1);
               break;
            }

            this.waitState();
            break;
         }

         // While the animation plays the selected unit carries the actor through pursue, which
         // also launches it.
         if (this.selected) {
            this.pursue();
            break;
         }

         // Unselected units with other animations only act when lastWasRetreat is set after a mode
         // 2 action: a non-zero index claims itself as runner and, on a human board, arms
         // actionPhase 5.
         if (this.currentAnim != 15 && this.currentAnim != 36 && this.currentAnim != 50) {
            if (this.mode == 2 && lastWasRetreat[this.arena.side]) {
               lastWasRetreat[this.arena.side] = false;
               if (this.index != 0) {
                  this.claim();
                  if (this.arena.mode == 0) {
                     actionPhase = 5;
                     actionLevel = 0;
                  }
               }
            }
            break;
         }

         // Slide anims 15, 36 and 50 lose speed from their second frame (third for 15) and, while
         // still moving, may take and launch the actor through fireAtTarget.
         if (this.frameStep >= (this.currentAnim == 15 ? 2 : 1)) {
            this.decayVelocity();
         }

         if (this.velX == 0 && this.velY == 0) {
            break;
         }

         this.fireAtTarget();
         break;
      case 5:
         // When the charge animation ends counterAttack credits the unit; if someone now holds the
         // actor it recovers for reach + 2 ticks, otherwise it stops. Until step 4 the charge
         // keeps being resolved each tick.
         if (this.frameDone) {
            this.counterAttack();
            if (Unit.target != null) {
               this.rushFor(this.reach + 2);
               break;
            }

            this.stopAll();
            break;
         }

         if (this.frameStep < 4) {
            this.tryRetreat();
         }
         break;
      case 6:
         if (this.frameDone) {
            this.counterAttack();
            if (Unit.target != null) {
               this.rushFor(this.reach + 2);
               break;
            }

            this.stopAll();
            break;
         }

         // Mode 6 resolves a slide through flankAttack during its first three steps.
         if (this.frameStep < 3) {
            this.flankAttack();
         }
         break;
      case 7:
         // Dive handling for index 0, started by startRetreat.
         this.handleMoveKey();
         break;
      case 8:
         // Holding mode: keys 1, 16, 64 and 4 give directions 1, 5, 7 and 3 (bit k to k + 1, as in
         // handleInput) and move the cursor to a mate found with findSlot kind 4.
         if (!this.selected) {
            this.stopMove(false);
         }

         int b = -1;
         if (GameCanvas.isKeyPressed(1)) {
            b = 1;
         }

         if (GameCanvas.isKeyPressed(16)) {
            b = 5;
         }

         if (GameCanvas.isKeyPressed(64)) {
            b = 7;
         }

         if (GameCanvas.isKeyPressed(4)) {
            b = 3;
         }

         // The cursor mate's screen position is cached in savedTargetX/savedTargetY after
         // toScreen.
         if (GameState.cursorUnit != null) {
            if (b != -1 && GameState.cursorUnit.findSlot(b, 4)) {
               GameState.cursorUnit = GameState.active2.units[spawnSide];
            }

            GameState.savedTargetX = GameState.cursorUnit.posX;
            GameState.savedTargetY = GameState.cursorUnit.posY;
            GameCanvas.toScreen(GameState.savedTargetX, GameState.savedTargetY, 0);
            GameState.savedTargetX = GameCanvas.targetX;
            GameState.savedTargetY = GameCanvas.targetY;
         }

         // After more than 100 ticks holding, the player unit sends the actor 122880 straight
         // ahead.
         if (this.isPlayer && Unit.idleTicks > 100) {
            this.findSlot(this.dir, 3);
            this.applyImpulse(spawnX, spawnY, 5120);
         }

         // Animation chain: dives 103/104 freeze the actor and switch to 107, 107 leads to dash
         // (108), a finished 108 outside the own area in normal play calls callReinforce(0), and a
         // pending subMode 3 locks its target into hold fields before setTarget starts the 109/110
         // action.
         if (this.frameDone) {
            if (this.currentAnim != 104 && this.currentAnim != 103) {
               if (this.currentAnim == 107) {
                  this.dash();
                  break;
               }

               if (GameCanvas.phase2 == 0 && this.currentAnim == 108 && GameState.phase == 0 && !this.arena.inOwnPenaltyArea(this.posX, this.posY)) {
                  this.callReinforce(0);
                  break;
               }

               if (this.subMode == 3) {
                  this.holdX = this.targetX;
                  this.holdY = this.targetY;
                  this.holdType = this.moveType;
                  this.setTarget();
               }
               break;
            }

            Actor.frozen = true;
            catching = false;
            this.setAnim(107);
         }
         break;
      case 9:
         // Knock-back from rushFor: velocity decays until the animation ends; anim 17 then goes to
         // waitState, otherwise the unit idles on anim 0 until pauseTick, then resumes a pending
         // charge (subMode 5) or stops.
         if (this.frameDone) {
            this.velY = 0;
            this.velX = 0;
            if (this.currentAnim == 17) {
               this.waitState();
               break;
            }

            if (this.pauseTick <= GameCanvas.elapsedTime) {
               if (this.subMode == 5) {
                  this.chargeTarget();
                  break;
               }

               this.stopAll();
               break;
            }

            this.setAnim(0);
            break;
         }

         this.decayVelocity();
         break;
      case 10:
         // Turn animations 2 to 7 finish first, each unfinished tick moving pauseUntil one tick
         // later, then switch to anim 1.
         if (this.currentAnim >= 2 && this.currentAnim <= 7) {
            if (this.shouldRetreat()) {
               this.evade();
            } else if (this.shouldEngage()) {
               this.engageUnit();
            }

            if (!this.frameDone) {
               ++this.pauseUntil;
               break;
            }

            this.setAnim(1);
            break;
         }

         if (GameCanvas.elapsedTime <= this.pauseUntil) {
            this.fireStep();
            break;
         }

         this.mode = 1;
         break;
      case 11:
         // Looping command animations resume turning and dispatch when a loop ends; one-shot ones
         // decay velocity and finish into waitState (36), the tow release (48) or a stop.
         if (this.loops) {
            if (this.frameDone) {
               if (this.dir != this.targetDir) {
                  this.turnStep();
                  break;
               }

               switch(this.subMode) {
               case 0:
                  this.stopAll();
                  break;
               case 1:
                  this.advance();
                  break;
               case 11:
                  this.switchCommand();
                  break;
               default:
                  break;
               }
            }
            break;
         }

         this.decayVelocity();
         if (this.frameDone) {
            if (this.currentAnim == 36) {
               this.waitState();
               break;
            }

            if (this.currentAnim == 48) {
               // The tow release drops the actor beside the unit: offset 0 on frames 270 and 271,
               // -2560 on 272 and +2560 otherwise, on both axes.
               int b2 = 2560;
               if (this.frameIndex != 270 && this.frameIndex != 271) {
                  if (this.frameIndex == 272) {
                     b2 = -b2;
                  }
               } else {
                  b2 = 0;
               }

               Actor.towing = false;
               Actor.playerActor.posX = this.posX + b2;
               Actor.playerActor.posY = this.posY + b2;
               this.stopAll();
               break;
            }

            this.stopAll();
         }
         break;
      case 12:
         // Waits for the animation and pauseTick before stopping.
         if (this.frameDone && this.pauseTick <= GameCanvas.elapsedTime) {
            this.stopAll();
         }
         break;
      case 13:
         // Pivot from startPivot. The actor must still lie within x ±135168 and y ±86016, or the
         // pivot is abandoned below.
         if (!this.frameDone && !this.loops) {
            break;
         }

         if (Actor.playerActor.posX <= 135168 && Actor.playerActor.posX >= -135168 && Actor.playerActor.posY <= 86016 && Actor.playerActor.posY >= -86016) {
            if (this.subMode == 13) {
               this.startPivot();
               break;
            }

            // Variant 3 commits the pivot step; variants 2 and 1 wait for holdUntil, variant 1
            // also while the player charges in actionPhase 6.
            if (this.moveType == 3) {
               this.moving = true;
               this.pushMode = 1;
               this.dir = this.dir + this.turnDir & 7;
               this.targetDir = this.dir;
               this.turnDir = -1;
            } else if (this.moveType == 2) {
               if (this.holdUntil > GameCanvas.elapsedTime) {
                  break;
               }

               this.turnDir = -1;
               this.holdUntil = 0L;
            } else if (this.moveType == 1) {
               if (this.isPlayer && actionPhase == 6 || this.holdUntil > GameCanvas.elapsedTime) {
                  break;
               }

               this.holdUntil = 0L;
               this.arena.selectedIndex = -1;
            } else {
               this.turnDir = -1;
            }

            Actor.towing = false;
            Actor.startTow(this);
            this.arrived = true;
            // Variant 3 nudges the actor one slowSpeed step ahead; variant 2 ends in a stop with
            // anim 40.
            if (this.moveType == 3) {
               setSpeedVelocity(this.slowSpeed, this.dir & 7);
               Actor.playerActor.posX += Unit.moveDx;
               Actor.playerActor.posY += Unit.moveDy;
            }

            if (this.moveType == 2) {
               this.mode = 0;
               this.subMode = 0;
               this.retreating = true;
               this.stopAll();
               break;
            }

            if (lastAimDir == -1) {
               lastAimDir = this.dir;
            }

            if (this.order != -1) {
               this.pushMode = 1;
            }

            if (this.moveType == 3) {
               lastAimDir = this.dir;
               Actor.boostActive = true;
            }

            // The remaining variants carry on as an in-place turn, running or walking.
            this.moveType = this.moving ? 7 : 3;
            this.advance();
            break;
         }

         this.mode = 0;
         this.subMode = 0;
         Actor.towing = false;
         this.stopAll();
         break;
      default:
         break;
      }

   }

   /**
    * Adds dragX/dragY and snaps a component to 0 when the addition would flip its sign: velX 1000
    * with dragX -300 goes 700, 400, 100, then 0.
    */
   private void decayVelocity() {
      if (this.velX != 0) {
         if (this.velX > 0 && this.velX + this.dragX < 0 || this.velX < 0 && this.velX + this.dragX > 0) {
            this.velX = 0;
         } else {
            this.velX += this.dragX;
         }
      }

      if (this.velY != 0) {
         if (this.velY > 0 && this.velY + this.dragY < 0 || this.velY < 0 && this.velY + this.dragY > 0) {
            this.velY = 0;
         } else {
            this.velY += this.dragY;
         }
      }

   }

   /**
    * Full stop that also picks the idle animation: 40 after a retreat toggle, 91 while waiting (0
    * once waitUntil has passed), 42 in phase 15 before waitUntil, else 0. A selected unit keeps
    * the actor towed.
    */
   public void stopAll() {
      this.velX = 0;
      this.velY = 0;
      this.mode = 0;
      this.subMode = 0;
      this.targetDir = this.dir;
      if (this.retreating) {
         this.retreating = false;
         this.setAnim(40);
      } else if (this.waiting) {
         if (GameCanvas.elapsedTime > this.waitUntil) {
            this.setAnim(0);
            this.waiting = false;
         } else {
            this.setAnim(91);
         }
      } else if (GameState.phase == 15 && GameCanvas.elapsedTime < this.waitUntil) {
         this.setAnim(42);
      } else {
         this.setAnim(0);
      }

      if (this.selected) {
         Actor.startTow(this);
      }

   }

   /**
    * Turns the current move command into velocity and animation. Targeted moves (types 0, 1, 2, 8)
    * first test arrival; then a speed is picked per moveType, velocity taken from moveDx/moveDy
    * and rescaled so GameCanvas.isoProject of it equals speed * 480 >> 8. Unless it returns early
    * it leaves mode 1 and subMode 1.
    */
   private void advance() {
      // Walking while a run is wanted counts waitTicks; past 3 the walk becomes a run below.
      if (this.moving && this.moveType == 0) {
         ++this.waitTicks;
      }

      if (this.moveType == 0 || this.moveType == 1 || this.moveType == 2 || this.moveType == 8) {
         // Outside mode 1 the radius is reset to 512, since the speed-based radius is only
         // computed at the end.
         if (this.mode != 1) {
            this.moveRadius = 512;
         }

         if (GameCanvas.approxLength(this.targetX - this.posX, this.targetY - this.posY) <= this.moveRadius) {
            this.arrived = true;
            this.posX = this.targetX;
            this.posY = this.targetY;
         } else {
            // Also arrived when the next step would increase the Manhattan distance, so a fast
            // unit stops rather than passing the target.
            this.arrived = Math.abs(this.targetX - (this.posX + this.velX)) + Math.abs(this.targetY - (this.posY + this.velY)) > Math.abs(this.targetX - this.posX) + Math.abs(this.targetY - this.posY);
         }

         if (this.arrived) {
            this.waitTicks = 0;
            // Arriving units other than the next leader stop, except after lastOrder 8, or 7 with
            // a holder, when they re-aim through arena.aimTarget and move on to
            // GameState.focusX/focusY if that lies farther than the radius. The next leader drops
            // to a plain walk and keeps going.
            if (this != Unit.nextLeader) {
               if (GameCanvas.phase2 == 6) {
                  this.stopAll();
               } else if (this.lastOrder != 8 && (this.lastOrder != 7 || Unit.target == null)) {
                  this.stopAll();
               } else {
                  if (this.lastOrder == 8) {
                     this.arena.aimTarget(this.rallyTarget, 1);
                  } else {
                     this.arena.aimTarget(Unit.target.index, 1);
                  }

                  if (GameCanvas.approxLength(this.targetX - GameState.focusX, this.targetY - GameState.focusY) > this.moveRadius) {
                     this.moveToWith(GameState.focusX, GameState.focusY, false);
                  } else {
                     this.stopAll();
                  }
               }

               return;
            }

            this.moveType = 0;
            this.pushMode = 0;
            this.moving = false;
         }
      }

      int i = -1;
      switch(this.moveType) {
      case 0:
         // Velocity is only recomputed when a command set needsMove and updateGroups has not set
         // ready.
         if (this.needsMove && !this.ready) {
            if (GameState.phase != 15 && GameState.phase != 17) {
               // Selected units walk at slowSpeed; phases 15 and 17 use a fixed 768.
               i = this.selected ? this.slowSpeed : this.speed;
            } else {
               i = 768;
            }

            // At slowSpeed, units with maxX and maxY both 3 switch to pushMode 1 outside the
            // tutorial.
            if (i == this.slowSpeed) {
               this.pushMode = this.maxY == 3 && this.maxX == 3 && GameCanvas.phase2 != 6 ? 1 : 0;
            }

            setSpeedVelocityTo(i, this.targetX - this.posX, this.targetY - this.posY);
            this.needsMove = false;
         }

         if (this.moving && this.waitTicks > 3) {
            this.waitTicks = 0;
            this.moveType = 8;
            this.pushMode = 1;
            this.needsMove = true;
         }

         this.setAnim(1);
         break;
      case 1:
      case 2:
         // The selected unit may not move without turning; it stops instead.
         if (this.selected) {
            this.stopAll();
            this.targetDir = this.dir;
            return;
         }

         if (this.needsMove && !this.ready) {
            // Index 0 uses full speed unless lastOrder is 17; everyone else cruiseSpeed.
            if (this.index == 0 && this.lastOrder != 17) {
               i = this.speed;
            } else {
               i = this.cruiseSpeed;
            }

            setSpeedVelocityTo(i, this.targetX - this.posX, this.targetY - this.posY);
            this.needsMove = false;
         }

         if (this.moveType == 2) {
            this.setAnim(24);
         } else {
            this.setAnim(23);
         }
         break;
      // In-place turn walk: with nobody holding and facing the actor it walks at the actor;
      // otherwise along its facing, or toward the holder's focus point when the holder is on the
      // other side and within one step of the facing.
      case 3:
         int i2 = 0;
         if (Unit.target != null) {
            this.arena.aimTarget(Unit.target.index, 1);
            i2 = angleOf(GameState.focusX - this.posX, GameState.focusY - this.posY);
         }

         i = this.selected ? this.slowSpeed : this.speed;
         if (Unit.target == null && this.dir == this.heading) {
            setSpeedVelocityTo(i, Actor.playerActor.posX - this.posX, Actor.playerActor.posY - this.posY);
         } else if (this.isPlayer && GameState.blockBall || Unit.target == null || Unit.target.arena.side == this.arena.side || Math.abs(angleDiff(this.dir, i2)) > 1) {
            setVelocity(i, this.dir);
         } else {
            setSpeedVelocityTo(i, GameState.focusX - this.posX, GameState.focusY - this.posY);
            this.dir = i2;
         }

         // The next leader that was also the previous holder keeps its current animation.
         if (this == Unit.nextLeader && this == Unit.prevTarget && !this.selected) {
            this.setAnim(this.currentAnim);
            break;
         }

         // The halved speed reaches the velocity only through the rescale below, which sizes
         // moveDx/moveDy from i.
         if (actionPhase == 4 && actionLevel > 3) {
            i >>= 1;
         }

         this.setAnim(1);
         break;
      // Moves without turning from turnTo: targetX holds the direction.
      case 4:
      case 5:
         if (this.selected) {
            this.stopAll();
            this.targetDir = this.dir;
            return;
         }

         i = this.cruiseSpeed;
         setVelocity(i, this.targetX);
         if (this.moveType == 5) {
            this.setAnim(24);
         } else {
            this.setAnim(23);
         }
         break;
      // Running: aim totals over 100 fall back to slowSpeed or speed.
      case 7:
         if (this == Unit.nextLeader || this.selected) {
            i = this.aimTotal > 100 ? this.slowSpeed : this.runSpeedAlt;
         } else {
            i = this.aimTotal > 100 ? this.speed : this.runSpeed;
         }

         // A non-leader facing away from heading runs along its facing; the leader turns back to
         // heading first, and in phase 9 a full reversal drops the actor and stops.
         if (this != Unit.nextLeader && this.dir != this.heading) {
            setVelocity(i, this.dir);
         } else {
            if (this.heading != this.dir) {
               if (GameState.phase == 9 && Math.abs(this.heading - this.dir) == 4) {
                  this.releaseSelection();
                  this.stopAll();
                  return;
               }

               this.targetDir = this.heading;
               this.turnStep();
               this.pushMode = 0;
               this.moving = false;
               return;
            }

            if (this.selected) {
               setVelocity(i, this.dir);
            } else {
               setSpeedVelocityTo(i, Actor.playerActor.posX - this.posX, Actor.playerActor.posY - this.posY);
            }
         }

         this.setAnim(32);
         break;
      case 8:
         if (this.needsMove && !this.ready) {
            if (this == Unit.nextLeader || this.selected) {
               i = this.aimTotal > 100 ? this.slowSpeed : this.runSpeedAlt;
            } else {
               i = this.aimTotal > 100 ? this.speed : this.runSpeed;
            }

            // Phase 15 runs at a fixed 1536.
            if (GameState.phase == 15) {
               i = 1536;
            }

            setSpeedVelocityTo(i, this.targetX - this.posX, this.targetY - this.posY);
            this.needsMove = false;
         }

         this.setAnim(32);
         break;
      default:
         break;
      }

      // For i 1536, moveRadius is 1024 and the target projected length 2880; velocity and radius
      // are both scaled by 2880 over the measured isoProject length.
      if (i != -1) {
         this.moveRadius = (i >> 1) + 256;
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         int i4 = GameCanvas.isoProject(this.velX, this.velY);
         if (i4 != 0) {
            int scaled = i * 480 >> 8;
            this.velX = this.velX * scaled / i4;
            this.velY = this.velY * scaled / i4;
            this.moveRadius = this.moveRadius * scaled / i4;
         }
      }

      // Outside phase 0, walking and running moves face along their actual velocity.
      if (GameState.phase != 0 && this.dir != angleOf(this.velX, this.velY) && (this.velX != 0 || this.velY != 0) && (this.moveType == 0 || this.moveType == 3 || this.moveType == 8 || this.moveType == 7)) {
         this.dir = angleOf(this.velX, this.velY);
         this.setAnim(this.currentAnim);
      }

      this.mode = 1;
      this.subMode = 1;
      // A selected unit in pushMode 1 lets the actor go ahead through endSelect; otherwise it
      // keeps towing.
      if (this.selected) {
         if (this.mode == 1 && this.pushMode == 1) {
            this.endSelect();
         } else {
            Actor.startTow(this);
         }
      }

   }

   /**
    * pushMode 2 keeps the actor towed and clears nextLeader. Any other value releases the
    * selection, makes this unit nextLeader so shouldEngage gives it first claim, and releases the
    * tow.
    */
   private void endSelect() {
      if (this.pushMode == 2) {
         Unit.nextLeader = null;
         Actor.startTow(this);
      } else {
         this.releaseSelection();
         Unit.nextLeader = this;
         Actor.releaseTow(this);
      }

   }

   /**
    * One turn of up to four steps toward targetDir with its animation. Fast turns (selected, mode
    * 1, moving or attacking, not reversing) may take three steps and use anims 8/9 with a cooldown
    * row; slow turns cap at two steps with anims 4/5, or 7 for a reversal. angleDiff never returns
    * -4, so a reversal is +4.
    */
   private void turnStep() {
      int b = 4;
      int i = angleDiff(this.dir, this.targetDir);
      // Only a one-step turn keeps momentum, and not while garrisoned.
      if (i != 1 && i != -1 || this.garrisoned) {
         this.velX = 0;
         this.velY = 0;
      }

      boolean b2 = this.selected && this.mode == 1 && !this.reverse && (this.moving || this.attacking);
      if (!b2) {
         if (i == 3) {
            i = 2;
         } else if (i == -3) {
            i = -2;
         }
      }

      // reverse is one-shot and also limits a two-step turn to one step.
      if (this.reverse) {
         this.reverse = false;
         if (i == 2) {
            i = 1;
         } else if (i == -2) {
            i = -1;
         }
      }

      int sel = -1;
      switch(i) {
      case -3:
         if (b2) {
            b = 6 + (this.flank ? 2 : 0);
            sel = this.flank ? 3 : 1;
            this.dirChanged = true;
            this.setAnim(8);
         }
         break;
      case -2:
         if (b2) {
            sel = 0;
            b = 5;
            this.dirChanged = true;
            this.setAnim(8);
         } else {
            this.dirChanged = true;
            this.setAnim(4);
         }
         break;
      case -1:
      // One-step turns keep the current animation.
      case 1:
         this.dirChanged = true;
         b = 1;
         break;
      case 2:
         if (b2) {
            sel = 0;
            b = 5;
            this.dirChanged = true;
            this.setAnim(9);
         } else {
            this.dirChanged = true;
            this.setAnim(5);
         }
         break;
      case 3:
         if (b2) {
            b = 6 + (this.flank ? 2 : 0);
            sel = this.flank ? 3 : 1;
            this.dirChanged = true;
            this.setAnim(9);
         }
         break;
      case 4:
         if (b2) {
            sel = this.flank ? 4 : 2;
            this.dirChanged = true;
            this.setAnim(9);
            b = 6;
         } else {
            this.dirChanged = true;
            this.setAnim(7);
            b = 4;
         }
         break;
      default:
         break;
      }

      // Loads the frame-pacing row think applies to frames 147 to 150.
      if (sel != -1) {
         System.arraycopy(sequenceTable[sel], 0, this.cooldowns, 0, 6);
      }

      this.dir = this.dir + i & 7;
      // The selected unit drags the actor: AI units other than index 0 pause 5 ticks once facing
      // their target outside a walk, and the actor is sent 1280 beyond the unit's next position,
      // with b as Actor.startMove's last argument.
      if (this.selected) {
         if (!this.isPlayer && this.dir == this.targetDir && this.subMode != 1 && this.index != 0) {
            this.setPause(5);
         }

         setVelocity(1280, this.dir);
         Actor.startMove(this.posX + this.velX + Unit.moveDx, this.posY + this.velY + Unit.moveDy, b);
      }

   }

   /**
    * Used during a mode 10 pause: keeps moving along the facing at run or walk speed and, when
    * selected, hands the actor off or keeps towing according to pushMode.
    */
   private void fireStep() {
      int i;
      if (this.moving) {
         i = this.selected ? this.runSpeedAlt : this.runSpeed;
         this.setAnim(32);
      } else {
         i = this.selected ? this.slowSpeed : this.speed;
         this.setAnim(1);
      }

      setSpeedVelocity(i, this.dir);
      this.velX = Unit.moveDx;
      this.velY = Unit.moveDy;
      if (this.selected) {
         if (this.pushMode != 0) {
            this.endSelect();
         } else {
            Actor.startTow(this);
         }
      }

   }

   /**
    * Puts the unit into mode 9 for i ticks. Anims 16 and 17 slide at speed with drag one fifth or
    * one ninth of the velocity, so the slide ends in about 5 or 9 ticks; any other animation stops
    * dead. The unit faces its heading throughout.
    */
   private void rushFor(int i) {
      this.pauseTick = GameCanvas.elapsedTime + (long)i;
      if (this.currentAnim == 16 || this.currentAnim == 17) {
         int divisor = 5;
         if (this.currentAnim == 17) {
            divisor = 9;
         }

         setSpeedVelocity(this.speed, this.dir);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.dragX = -this.velX / divisor;
         this.dragY = -this.velY / divisor;
      } else {
         this.velX = 0;
         this.velY = 0;
         this.dragY = 0;
         this.dragX = 0;
      }

      this.mode = 9;
      this.subMode = 0;
      this.dir = this.heading;
      this.targetDir = this.heading;
      if (this.frameDone) {
         this.setAnim(0);
      }

   }

   /**
    * Reports an event of level i (0, 1 or 2) for this unit through GameState.applyAction and the
    * per-side hit counters, only in phase 0 outside phase2 2 and 6. burst accumulates levels, and
    * once it passes 1 the leader is cleared.
    */
   public void callReinforce(int i) {
      if (GameState.phase != 0 || GameCanvas.phase2 == 2 || GameCanvas.phase2 == 6) {
         return;
      }

      // When the running total would pass 1 and the graphicsData entry for the last selection and
      // this index is 11 or more, the level drops to 0.
      if (this.burst + i > 1 && GameCanvas.lastSelected != -1 && GameCanvas.graphicsData[GameCanvas.lastSelected * 21 + this.index] >= 11) {
         i = 0;
      }

      // Inside its own area the event becomes action 8 for the other side at x ±106496 chosen by
      // globalCounter; elsewhere action 7 at the unit's position. cachedUnitA, shots and burst are
      // set either way.
      if (this.arena.inOwnPenaltyArea(this.posX, this.posY)) {
         GameState.applyAction(8, 1 - this.arena.side, GameState.globalCounter == this.arena.side ? -106496 : 106496, GameState.globalCounter == this.arena.side ? 0 : 0);
         GameState.cachedUnitA = this;
         this.shots = i;
         this.burst += i;
      } else {
         GameState.cachedUnitA = this;
         this.shots = i;
         this.burst += i;
         GameState.applyAction(7, 1 - this.arena.side, this.posX, this.posY);
      }

      // Counter 4 always; counter 6 for level 1, 7 for level 2, and a further 7 when a level 1
      // takes burst past 1.
      GameCanvas.incrementHits(this.arena.side, 4);
      if (i > 0) {
         GameCanvas.incrementHits(this.arena.side, i == 1 ? 6 : 7);
         if (i == 1 && this.burst > 1) {
            GameCanvas.incrementHits(this.arena.side, 7);
         }
      }

      if (this.burst > 1) {
         clearLeader();
      }

   }

   private void switchCommand() {
      this.mode = 11;
      this.velY = 0;
      this.velX = 0;
      this.velY = 0;
      this.dragX = 0;
      switch(this.moveType) {
      case 1:
      case 20:
         int i = this.moveType == 1 ? 2048 : 768;
         this.moveRadius = velocityAlong(i, this.targetX - this.posX, this.targetY - this.posY, (i >> 1) + 256);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         if (GameCanvas.approxLength(this.targetX - this.posX, this.targetY - this.posY) <= this.moveRadius) {
            this.arrived = true;
            this.posX = this.targetX;
            this.posY = this.targetY;
         }

         if (this.arrived) {
            this.stopAll();
            return;
         }

         if (this.needsMove && !this.ready) {
            this.needsMove = false;
         }

         this.dir = angleOf(this.targetX - this.posX, this.targetY - this.posY);
         this.targetDir = this.dir;
         if (this.moveType == 1) {
            this.setAnim(56);
         } else {
            this.setAnim(1);
         }

         this.subMode = 11;
         break;
      case 2:
         this.setAnim(33);
         this.subMode = 11;
         break;
      case 3:
      case 4:
      case 12:
      case 13:
         setSpeedVelocity(1536, this.dir);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         int frames;
         int anim;
         if (this.moveType == 3) {
            frames = 10;
            anim = 35;
         } else if (this.moveType == 4) {
            frames = 9;
            anim = 36;
         } else if (this.moveType == 12) {
            frames = 10;
            anim = 54;
         } else {
            frames = 10;
            anim = 55;
         }

         this.dragX = -this.velX / (frames - 1);
         this.dragY = -this.velY / (frames - 1);
         this.setAnim(anim);
         this.subMode = 11;
         break;
      case 5:
         this.setAnim(37);
         this.subMode = 11;
         break;
      case 6:
         this.setAnim(38);
         break;
      case 7:
         this.setAnim(39);
         break;
      case 8:
         this.setAnim(48);
         Actor.towing = true;
         break;
      case 11:
         GameCanvas.cellData[this.arena.side * 294 + this.index * 14 + 4] = 3;
         this.clampSpeed(-4);
         switch(this.dir) {
         case 0:
         case 7:
            this.dir = 0;
            this.targetDir = 0;
            break;
         case 1:
         case 2:
            this.dir = 2;
            this.targetDir = 2;
            break;
         case 3:
         case 4:
            this.dir = 4;
            this.targetDir = 4;
            break;
         case 5:
         case 6:
            this.dir = 6;
            this.targetDir = 6;
            break;
         default:
            break;
         }

         int variant = GameCanvas.randomRange(0, 1);
         int i2 = GameCanvas.markedPlayerId >> 8 & 15;
         GameCanvas.captionText = GameCanvas.replaceFirst(GameCanvas.strings[362 + variant], '~', variant == 0 ? GameCanvas.sideNames[i2] : GameCanvas.labels[i2][GameCanvas.markedPlayerId & 255]);
         this.setAnim(53);
         break;
      case 14:
         this.setAnim(23);
         this.subMode = 11;
         break;
      case 16:
         this.setAnim(71);
         this.subMode = 11;
         break;
      case 17:
         this.setAnim(72);
         this.subMode = 11;
         break;
      case 18:
         this.setAnim(41);
         this.loops = true;
         this.subMode = 11;
         break;
      case 19:
         int step = 384;
         setSpeedVelocity(step, this.targetX);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         if (this.dir != this.targetX) {
            this.dir = this.targetX;
         }

         // targetX holds a direction here, targetY the coordinate to stop at
         if (this.targetX == 0) {
            if (Math.abs(this.targetY - this.posY) <= step) {
               this.arrived = true;
               this.posY = this.targetY;
            }
         } else if (Math.abs(this.targetY - this.posX) <= step) {
            this.arrived = true;
            this.posX = this.targetY;
         }

         if (this.arrived) {
            this.stopAll();
            return;
         }

         if (this.needsMove && !this.ready) {
            this.needsMove = false;
            this.dir = this.targetX;
         }

         this.setAnim(57);
         this.subMode = 11;
         break;
      case 21:
         this.setAnim(49);
         setSpeedVelocity(384, this.dir);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.dragX = -this.velX / 4;
         this.dragY = -this.velY / 4;
         break;
      default:
         break;
      }

   }

   private void waitState() {
      this.mode = 12;
      if (this.currentAnim == 17 || this.currentAnim == 36 || this.currentAnim == 50) {
         this.setAnim(31);
      }

   }

   public void startPivot() {
      if (GameCanvas.phase2 == 6 && GameState.dragging && (this.moveType != 0 && GameState.lastAction == 25 || this.moveType != 1 && GameState.lastAction == 27 || this.moveType != 3 && GameState.lastAction == 23)) {
         return;
      }

      switch(this.moveType) {
      case 0:
         this.dir &= 7;
         this.targetDir = this.dir;
         this.turnDir = sameDirection(this.dir, 7) ? 1 : -1;
         int i3 = this.slowSpeed;
         this.moveRadius = (i3 >> 1) + 256;
         setSpeedVelocity(i3, this.dir + this.turnDir & 7);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.setAnim(60);
         break;
      case 1:
         this.targetDir = this.dir;
         int i = this.speed >> 1;
         this.holdUntil = GameCanvas.elapsedTime + 12L;
         setSpeedVelocity(i, this.dir & 7);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.setAnim(61);
         break;
      case 2:
         lastAimDir = -1;
         int i2 = this.speed >> 1;
         this.holdUntil = GameCanvas.elapsedTime + 12L;
         setSpeedVelocity(i2, this.dir + this.turnDir & 7);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.setAnim(62);
         break;
      case 3:
         this.dir &= 7;
         this.targetDir = this.dir;
         this.turnDir = sameDirection(this.dir, 7) ? 1 : -1;
         setSpeedVelocity(this.cruiseSpeed, this.dir & 7);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.setAnim(63);
         break;
      default:
         break;
      }

      this.lastType = this.moveType;
      this.mode = 13;
      this.subMode = 1;
      Actor.startTow(this);
      Actor.towing = true;
   }

   public boolean isInZone(int i) {
      return Actor.canReachPoint(this.posX, this.posY, i);
   }

   public boolean isNear(int i) {
      return Actor.canReachPath(this.posX, this.posY, i);
   }

   public boolean shouldEngage() {
      if (GameState.replayLength != 0 && Unit.target != null && Unit.target != GameState.activeUnit) {
         GameState.replayLength = 0;
      }

      if (Unit.target != null) {
         return false;
      }

      if (Unit.alertCount < 3) {
         if (Unit.prevTarget != null && Unit.prevTarget.arena.side != this.arena.side) {
            return false;
         }

         if (Unit.prevTarget == this) {
            return false;
         }
      }

      if (Unit.nextLeader != null && Unit.nextLeader != this && Unit.nextLeader.arena.side == this.arena.side) {
         return false;
      }

      if (GameState.replayLength != 0 && Actor.mode2 == 9 && GameCanvas.randomRange(0, 3) == 0 && this.arena != GameState.boards[GameState.activeLane] && this.index >= 11 - GameState.replayLength) {
         return false;
      }

      if (GameState.phase != 0) {
         return false;
      }

      if (this.garrisoned && this.distance < 10240 || !this.garrisoned && this.distance < 20480) {
         if (this.distance <= 1792 && Actor.playerActor.posZ <= 6656) {
            return true;
         }

         int i3 = 5120 + (this.captive ? 3584 : 1536);
         if (Actor.playerActor.posZ <= i3 || Actor.pathZ[Actor.pathIndex] <= i3) {
            boolean b = Actor.canReachPath(this.posX, this.posY, 0);
            if (!b && Actor.mode2 == 0 && Unit.prevTarget.arena.side == this.arena.side) {
               int i4 = this.posX + this.velX;
               int i5 = this.posY + this.velY;
               if (Actor.canReachPath(i4, i5, 0) && GameCanvas.withinSegment(Actor.pathX[Actor.pathIndex], Actor.pathY[Actor.pathIndex], this.posX, this.posY, i4, i5, 1280)) {
                  b = true;
               }
            }

            return b;
         }
      }

      if (this.garrisoned && this != Unit.nextLeader && Actor.playerActor.posZ < 12800) {
         if (this.order == 4 && this.index != 0 && this.arena.aimDirection2 != 0 && !Actor.grounded && Actor.canReachPath(this.arena.cooldown3, this.arena.cursorY, this.arena.lastTarget - 1)) {
            this.handleOrder();
            return false;
         }

         if (this.arrived) {
            boolean b2 = false;
            if (this.pendingHold && (Actor.mode2 == 1 || Actor.mode2 == 10) && this.isNear(2)) {
               this.pendingHold = false;
               if (Actor.pathZ[Actor.pathIndex + 2] > 5120 && Actor.pathZ[Actor.pathIndex + 2] < 8960) {
                  b2 = true;
               }
            }

            if (b2 && this.order != -1) {
               if (GameCanvas.randomRange(0, 5) > 3 && this.order == 4) {
                  this.arena.chosenDir = 4;
               } else {
                  this.arena.chosenDir = 0;
               }

               this.handleOrder();
            }
         }
      }

      return false;
   }

   private void engageUnit() {
      if (Unit.nextLeader != null && Unit.nextLeader.arena.side != this.arena.side && GameCanvas.approxLength(Unit.nextLeader.posX - this.posX, Unit.nextLeader.posY - this.posY) < 5120) {
         if (GameCanvas.randomRange(0, 3) == 0) {
            Unit.nextLeader.setAnim(16);
            Unit.nextLeader.rushFor(5);
         } else {
            Unit.nextLeader.setAnim(17);
            Unit.nextLeader.rushFor(20);
         }
      }

      if (lastTarget != null && lastTarget.arena.side == this.arena.side) {
         lastTarget.kills += 1;
         GameCanvas.incrementHits(this.arena.side, 9);
      }

      lastTarget = null;
      if (Unit.prevTarget != this && Unit.prevTarget.arena.side == this.arena.side && (Actor.mode2 == 0 || Actor.mode2 == 1 || Actor.mode2 == 10)) {
         Unit.guard = Unit.prevTarget;
         Unit.prevTarget.frame += 1;
         GameCanvas.incrementHits(this.arena.side, 8);
         if (this.arena.mode == 0 && GameCanvas.phase2 == 6 && (GameState.lastAction == 7 || GameState.lastAction == 14 && GameState.selectedIndex == this.index || GameState.lastAction == 9 && GameState.helpShown && Actor.mode2 == 10)) {
            GameState.showHints = true;
         }

         if (selectedUnits[this.arena.side] != null && selectedUnits[this.arena.side] == this && Unit.prevTarget.arena.mode == 0) {
            if (GameCanvas.phase2 == 6 && GameState.lastAction == 16) {
               GameState.showHints = true;
            }

            GameCanvas.panelVisible = true;
            Actor.sparkFx.setFrameRange(17, true);
            this.arena.addEnergy(10);
         } else if ((this.arena.mirrored && Unit.prevTarget.posX < this.posX && this.posX > 0 || !this.arena.mirrored && Unit.prevTarget.posX > this.posX && this.posX < 0) && GameState.phase == 0) {
            boolean b = true;

            for(int i = 0; i < 11; ++i) {
               if (this.squad.units[i].state == 0 && this.squad.units[i].distance < 8192) {
                  b = false;
                  break;
               }
            }

            if (b) {
               if (Unit.prevTarget.arena.mode == 0) {
                  GameCanvas.panelVisible = true;
                  Actor.sparkFx.setFrameRange(10, true);
               }

               this.arena.addEnergy(20);
            } else {
               this.arena.addEnergy(10);
            }
         } else {
            this.arena.addEnergy(10);
         }
      }

      int i2 = angleOf(Actor.playerActor.velX, Actor.playerActor.velY);
      int i3 = Math.abs(angleDiff(this.velX == 0 && this.velY == 0 ? i2 : angleOf(this.velX, this.velY), i2));
      if (this.handleOrder()) {
         return;
      }

      boolean i4 = this.turnDir != -1 && this.turnDir != this.dir;
      int i5 = 7;
      if (!this.flank) {
         this.flank = this.attacking && this.turning;
      }

      if (this.flank && this.turnDir != -1) {
         i5 = angleDiff(this.dir, this.turnDir + 8 & 7);
      }

      if (Unit.nextLeader == this && Math.abs(i5) < 3 && this.mode == 1) {
         if (this.pushMode == 1) {
            this.takeSelection();
            this.endSelect();
            return;
         }

         if (this.isPlayer) {
            this.flank = i5 != 0;
            this.moving = true;
            this.pushMode = 1;
            if (Math.abs(i5) == 2) {
               i5 >>= 1;
            }

            this.dir += i5;
            this.dir &= 7;
            this.targetDir = this.dir;
            this.moveType = 7;
            this.arrived = false;
            this.waitUntil = 0L;
            lastAimDir = this.dir;
            this.takeSelection();
            this.advance();
            return;
         }
      }

      if (Unit.prevTarget != this && GameCanvas.phase2 != 6 && Unit.alertCount < (this.garrisoned ? 3 : 5)) {
         if (i3 >= 2 && Unit.alertCount >= 1) {
            if (i4) {
               this.targetDir = this.turnDir;
               this.regroupAt(this.targetDir);
            } else {
               this.regroupAt(this.dir);
            }
         } else {
            this.retreatBack();
         }

         return;
      }

      if (this.turning) {
         this.moving = true;
         this.pushMode = 1;
      }

      if (i4) {
         this.targetDir = this.turnDir;
         this.takeSelection();
         this.turnStep();
         this.subMode = 0;
      } else {
         if (Unit.prevTarget != this && Actor.playerActor.posZ > 4096 && Actor.mode2 != 4 && Actor.mode2 != 5) {
            this.fallBack();
            return;
         }

         this.approach();
      }

   }

   private void retreatBack() {
      this.setAnim(16);
      this.takeSelection();
      this.releaseSelection();
      Actor.launchVehicle(this);
      this.rushFor(5);
   }

   private void regroupAt(int i) {
      if (Unit.prevTarget != this && this.arena.mode == 1) {
         this.stopAll();
      }

      if (i == this.dir && GameCanvas.approxLength(Actor.playerActor.velX, Actor.playerActor.velY) <= 1536) {
         this.takeSelection();
         Actor.startTow(this);
      } else {
         if (this.currentAnim == 1 || this.currentAnim == 32) {
            setVelocity(4608, i);
         } else {
            setVelocity(2560, i);
            this.setAnim(29);
         }

         this.takeSelection();
         this.releaseSelection();
         Actor.playerActor.posX = this.posX;
         Actor.playerActor.posY = this.posY;
         Actor.launchToward(5, this.posX + Unit.moveDx, this.posY + Unit.moveDy, 0, -1, -1);
      }

   }

   private void fallBack() {
      this.stopAll();
      this.setAnim(10);
      this.takeSelection();
      this.releaseSelection();
      setVelocity(2560, this.dir);
      Actor.playerActor.posX = this.posX;
      Actor.playerActor.posY = this.posY;
      Actor.launchToward(5, this.posX + Unit.moveDx, this.posY + Unit.moveDy, 0, -1, -1);
   }

   private void approach() {
      int j;
      if (Actor.playerActor.velX == 0 && Actor.playerActor.velY == 0) {
         j = 2;
      } else if (Math.abs(angleDiff(this.dir, angleOf(Actor.playerActor.velX, Actor.playerActor.velY))) >= 2) {
         if (this.distance < 1280 && Actor.mode2 == 0) {
            setVelocity(1280, this.dir);
            Actor.playerActor.posX = this.posX + Unit.moveDx;
            Actor.playerActor.posY = this.posY + Unit.moveDy;
         }

         this.setAnim(29);
         j = 4;
      } else if (this.isBehind(Actor.playerActor.posX, Actor.playerActor.posY)) {
         this.setAnim(30);
         j = 4;
      } else {
         j = 2;
      }

      setVelocity(1280, this.dir);
      this.takeSelection();
      Actor.startMove(this.posX + Unit.moveDx + this.velX * j, this.posY + Unit.moveDy + this.velY * j, j);
   }

   private boolean handleOrder() {
      int i2 = this.subMode;
      if (this.order == 2) {
         if (this.arena.mode == 0) {
            if (this.turnDir == -1) {
               this.turnDir = this.dir;
            }

            if (GameState.cursorUnit == null) {
               this.findSlot(this.turnDir, 0);
               this.scaleDifficulty(spawnX, spawnY, spawnSide);
            } else {
               this.scaleDifficulty(GameState.pickIndex, GameState.pickCount, GameState.cursorUnit.index);
               if (GameCanvas.approxLength(GameState.cursorUnit.posX - this.targetX, GameState.cursorUnit.posY - this.targetY) <= 1280) {
                  GameState.cursorUnit.stopAll();
               }
            }
         } else {
            this.scaleDifficulty(this.orderX, this.orderY, -1);
         }

         this.subMode = i2;
         this.applyCommand(2, true);
         return true;
      } else if (this.order == 3) {
         if (this.arena.mode == 0) {
            if (this.turnDir == -1) {
               this.turnDir = this.dir;
            }

            if (!this.findSlot(this.turnDir, 2)) {
               if (this.inEdge()) {
                  this.resetTactic();
               } else if (!this.arena.mirrored ? this.posX >= 48128 : this.posX <= -48128) {
                  this.findSlot(this.arena.mirrored ? 2 : 6, 2);
               }
            }

            this.applyImpulse(spawnX, spawnY, 5120);
         } else {
            this.applyImpulse(this.orderX, this.orderY, 5120);
         }

         this.subMode = i2;
         this.applyCommand(3, true);
         return true;
      } else if (this.order == 4) {
         if (actionLevel < 3) {
            this.chase(0);
         } else {
            this.chase(13312 * (actionLevel - GameCanvas.randomRange(0, 3)) / 12);
         }

         if (this.subMode == 4) {
            this.subMode = i2;
            this.applyCommand(4, true);
         } else {
            this.subMode = i2;
            this.applyCommand(3, true);
         }

         return true;
      } else {
         if (Actor.mode2 == 1 || Actor.mode2 == 10) {
            this.lastGarrison = Actor.playerActor.posZ;
         }

         return false;
      }
   }

   private void fireAtTarget() {
      if (Unit.prevTarget != this && Unit.target == null && this.arena.engaged) {
         if (this.frameStep == (this.currentAnim == 15 ? 2 : 1)) {
            this.takeSelection();
            this.releaseSelection();
            if (this.mode == 2) {
               if ((this.flags & 8) != 0) {
                  Actor.levelStage = 40;
               }

               Actor.launchToward(0, this.holdX, this.holdY, 0, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 10);
               GameCanvas.playSound2(5);
            } else if (this.mode == 3) {
               Actor.launchToward(1, this.holdX, this.holdY, this.holdType, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 10);
               GameCanvas.playSound2(5);
            } else if (this.mode == 4) {
               if (Unit.prevTarget.arena.mode == 0) {
                  if (this.currentAnim == 15) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(4, true);
                  } else {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(7, true);
                  }
               }

               Actor.levelStage = this.facingX;
               Actor.launchToward(2, this.holdX, this.holdY, this.holdType, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 0);
               if (this.holdY > -9216 && this.holdY < 9216 && this.holdType < 11776 && (this.arena.mirrored ? this.holdX > this.posX : this.holdX < this.posX)) {
                  GameCanvas.incrementHits(this.arena.side, 1);
               }

               GameCanvas.playSound2(4);
            }

            int i = this.currentAnim == 15 ? 2560 : 5120;
            setVelocity(3072, this.dir);
            Actor.playerActor.posX = this.posX + Unit.moveDx;
            Actor.playerActor.posY = this.posY + Unit.moveDy;
            Actor.playerActor.posZ = i;
            this.arena.engaged = false;
         }

      }
   }

   private void applyCommand(int i, boolean b) {
      if (!b) {
         if (!this.selected) {
            this.subMode = 0;
            return;
         }

         if (GameState.phase != 0) {
            if (this.distance > 1280) {
               setSpeedVelocityTo(this.speed, Actor.playerActor.posX - this.posX, Actor.playerActor.posY - this.posY);
               this.velX = Unit.moveDx;
               this.velY = Unit.moveDy;
               this.needsMove = false;
               this.setAnim(1);
               return;
            }

            this.velX = 0;
            this.velY = 0;
            this.needsMove = false;
         }
      }

      int i2 = Actor.playerActor.posZ - Actor.playerActor.velZ;
      if (Actor.towing && GameState.activeUnit == this) {
         this.mode = i;
         this.holdX = this.targetX;
         this.holdY = this.targetY;
         this.holdType = this.moveType;
         this.dir = angleOf(this.holdX - this.posX, this.holdY - this.posY);
         this.setAnim(46);
      } else if (!b && i2 > 5120) {
         setSpeedVelocityTo(this.cruiseSpeed, Actor.playerActor.velX, Actor.playerActor.velY);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         this.setAnim(24);
      } else {
         if (i != 4 || b || !sameDirection(this.dir, angleOf(this.holdX - this.posX, this.holdY - this.posY))) {
            this.velY = 0;
            this.velX = 0;
         }

         this.mode = i;
         this.holdX = this.targetX;
         this.holdY = this.targetY;
         this.holdType = this.moveType;
         this.holdCharge = Actor.playerActor.posZ;
         int i3;
         int i6;
         if (b && this.arena.aimDirection2 != 0) {
            this.targetDir = this.dir;
            if (this.isBehind(this.holdX, this.holdY)) {
               if (i == 2) {
                  this.findSlot(this.dir, 0);
                  this.scaleDifficulty(spawnX, spawnY, spawnSide);
               } else {
                  this.findSlot(this.dir, 1);
                  this.applyImpulse(spawnX, spawnY, 5120);
               }

               this.holdX = this.targetX;
               this.holdY = this.targetY;
               this.holdType = this.moveType;
            }

            if (GameCanvas.approxLength(this.holdX - this.posX, this.holdY - this.posY) > 30720) {
               setSpeedVelocityTo(1920, this.holdX - this.posX, this.holdY - this.posY);
               this.holdX = this.posX + (Unit.moveDx << 4);
               this.holdY = this.posY + (Unit.moveDy << 4);
            }

            int power;
            if (this.arena.aimDirection2 == 1) {
               i3 = this.arena.cooldown3 - this.arena.homeX;
               i6 = this.arena.cursorY - this.arena.frameCounter;
               power = GameCanvas.approxLength(i3, i6) / 2;
               this.setAnim(15);
            } else {
               i3 = this.arena.cooldown3 - this.arena.homeX;
               i6 = this.arena.cursorY - this.arena.frameCounter;
               power = GameCanvas.approxLength(i3, i6) / 1;
               this.setAnim(50);
            }

            if (power > this.runSpeed << 1) {
               power = this.runSpeed << 1;
            }

            setSpeedVelocityTo(power, i3, i6);
            this.velX = Unit.moveDx;
            this.velY = Unit.moveDy;
            if (sameDirection(angleOf(this.velX, this.velY), this.dir + 4 & 7)) {
               setVelocity(power, this.dir);
               this.velX = Unit.moveDx;
               this.velY = Unit.moveDy;
            }

            this.dragX = -this.velX / 5;
            this.dragY = -this.velY / 5;
            this.arena.aimDirection2 = 0;
         } else if (b && (Actor.mode2 == 1 || Actor.mode2 == 10) && (this.arena.engaged ? this.arena.chosenDir == 0 : this.isNear(2) && Actor.pathZ[Actor.pathIndex + 2 - 2] > 5120)) {
            this.takeSelection();
            i6 = this.holdX - this.posX;
            i3 = this.holdY - this.posY;
            this.dir = angleOf(i6, i3);
            this.targetDir = this.dir;
            int i9 = 25600;
            if (i == 2) {
               i9 = 65536;
            }

            if (GameCanvas.approxLength(i6, i3) > i9) {
               setSpeedVelocityTo(i9 >> 4, i6, i3);
               this.holdX = this.posX + (Unit.moveDx << 4);
               this.holdY = this.posY + (Unit.moveDy << 4);
            }

            this.setAnim(13);
            Unit u1 = findNearest(1 - this.arena.side, false);
            if (u1 != null && GameCanvas.approxLength(this.posX - u1.posX, this.posY - u1.posY) < 8192) {
               u1.targetDir = -this.dir + GameCanvas.randomRange(-1, 1) & 7;
               u1.dir = u1.targetDir;
               u1.velX >>= 1;
               u1.velY >>= 1;
               u1.setAnim(13);
            }
         } else if (b && (Actor.mode2 == 1 || Actor.mode2 == 10) && i == 4 && (this.arena.engaged ? this.arena.chosenDir == 4 : this.isNear(2) && Actor.pathZ[Actor.pathIndex + 2 - 2] > 7168)) {
            this.takeSelection();
            i6 = this.holdX - this.posX;
            i3 = this.holdY - this.posY;
            switch(angleOf(-i6, -i3)) {
            case 0:
            case 7:
               this.dir = 0;
               this.targetDir = 0;
               break;
            case 1:
            case 2:
               this.dir = 2;
               this.targetDir = 2;
               break;
            case 3:
            case 4:
               this.dir = 4;
               this.targetDir = 4;
               break;
            case 5:
            case 6:
               this.dir = 6;
               this.targetDir = 6;
               break;
            default:
               break;
            }

            if (GameCanvas.approxLength(i6, i3) > 25600) {
               setSpeedVelocityTo(1600, i6, i3);
               this.holdX = this.posX + (Unit.moveDx << 4);
               this.holdY = this.posY + (Unit.moveDy << 4);
            }

            this.setAnim(47);
            Unit u2 = findNearest(1 - this.arena.side, false);
            if (u2 != null && GameCanvas.approxLength(this.posX - u2.posX, this.posY - u2.posY) < 8192) {
               u2.targetDir = -this.dir + GameCanvas.randomRange(-1, 1) & 7;
               u2.dir = u2.targetDir;
               u2.velX >>= 1;
               u2.velY >>= 1;
               u2.setAnim(13);
            }
         } else {
            if (b) {
               this.takeSelection();
            }

            switch(angleDiff(this.dir, angleOf(this.holdX - this.posX, this.holdY - this.posY))) {
            case -3:
            case -2:
               if (i != 2 && i != 3) {
                  if (i == 4) {
                     this.setAnim(25);
                  }
               } else {
                  this.setAnim(19);
               }

               this.dir = this.dir - 2 & 7;
               break;
            case -1:
            case 0:
            case 1:
               if (i == 2) {
                  this.setAnim(11);
               } else if (i == 3) {
                  this.setAnim(12);
               } else if (i == 4) {
                  this.setAnim(18);
               }
               break;
            case 2:
            case 3:
               if (i != 2 && i != 3) {
                  if (i == 4) {
                     this.setAnim(26);
                  }
               } else {
                  this.setAnim(20);
               }

               this.dir = this.dir + 2 & 7;
               break;
            case 4:
               if (i != 2 && i != 3) {
                  if (i == 4) {
                     this.setAnim(28);
                  }
               } else {
                  this.setAnim(22);
               }

               this.dir = this.targetDir;
               break;
            default:
               break;
            }
         }
      }

      this.targetDir = this.dir;
      if (i == 2 && this.holdType >= 0 && this.holdType < 11 && this.arena.units[this.holdType].mode == 1 && GameCanvas.approxLength(this.arena.units[this.holdType].posX - this.holdX, this.arena.units[this.holdType].posY - this.holdY) <= 1280) {
         this.arena.units[this.holdType].stopAll();
      }

   }

   private void pursue() {
      int b = 1;
      switch(this.currentAnim) {
      case 12:
         b = 2;
         break;
      case 13:
         b = 2;
         break;
      case 15:
         b = 2;
         break;
      case 18:
         if (this.holdType > 0) {
            b = 2;
         } else {
            b = 2;
         }
         break;
      case 22:
      case 28:
         b = 2;
         break;
      case 25:
      case 26:
         b = 2;
         break;
      case 46:
         b = 3;
         break;
      case 47:
         b = 2;
         break;
      case 50:
         b = 2;
         break;
      case 109:
         b = 4;
         break;
      case 110:
         b = 2;
         break;
      default:
         break;
      }

      int i = GameCanvas.approxLength(Actor.playerActor.prevPosX - this.posX, Actor.playerActor.prevPosY - this.posY);
      if (this.distance > i) {
         if (this.mode == 4 && !this.arena.engaged) {
            setVelocity(2048, this.dir);
            if (GameState.phase == 0) {
               Actor.playerActor.posX = this.posX + Unit.moveDx;
               Actor.playerActor.posY = this.posY + Unit.moveDy;
            }
         } else {
            Actor.playerActor.posX = Actor.playerActor.prevPosX;
            Actor.playerActor.posY = Actor.playerActor.prevPosY;
            this.distance = i;
            this.heading = angleOf(Actor.playerActor.prevPosX - this.posX, Actor.playerActor.prevPosY - this.posY);
         }
      }

      if (this.currentAnim != 13 && this.currentAnim != 47) {
         if (this.distance < 1280 && Math.abs(angleDiff(this.dir, this.heading)) <= 1) {
            setVelocity(1280, this.dir);
            Actor.playerActor.posX = this.posX + Unit.moveDx;
            Actor.playerActor.posY = this.posY + Unit.moveDy;
         }
      } else {
         int height = this.currentAnim == 13 ? 8960 : 7168;
         if (this.frameStep < b) {
            Actor.playerActor.posZ = height + (this.holdCharge - height) * (b + 1 - this.frameStep - this.frameTimer - 1) / (b + 1);
            if (this.distance < 1280) {
               setVelocity(1280, this.dir);
               Actor.playerActor.posX = this.posX + Unit.moveDx;
               Actor.playerActor.posY = this.posY + Unit.moveDy;
            }
         } else {
            setVelocity(1280, this.dir);
            Actor.playerActor.posZ = height;
            Actor.playerActor.posX = this.posX + Unit.moveDx;
            Actor.playerActor.posY = this.posY + Unit.moveDy;
         }
      }

      if (this.frameStep == b) {
         if (this.arena.mode == 0 && this.squad.engaged) {
            GameCanvas.panelVisible = true;
            Actor.sparkFx.setFrameRange(12, true);
         }

         if (GameState.phase != 0 && GameState.defaultLine > 4) {
            GameState.phase = 0;
            GameState.blockBall = false;
         }

         if (Actor.towing && GameState.activeUnit == this) {
            this.releaseSelection();
            Actor.towing = false;
            Actor.playerActor.posY = GameCanvas.clamp(Actor.playerActor.posY, -86015, 86015);
            Actor.playerActor.posZ = 8448;
            if (this.mode == 3) {
               Actor.launchToward(0, this.holdX, this.holdY, 0, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 10);
            }
         } else if (this.currentAnim == 13) {
            this.releaseSelection();
            if (this.mode != 2 && this.mode != 3) {
               if (this.mode == 4) {
                  if (this.arena.mode == 0) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(5, true);
                  }

                  Actor.levelStage = this.facingX;
                  Actor.launchToward(2, this.holdX, this.holdY, this.holdType + (Actor.playerActor.posZ >> 2), -1, -1);
                  GameCanvas.incrementHits(this.arena.side, 0);
                  if (this.holdY > -9216 && this.holdY < 9216 && this.holdType < 11776 && (this.arena.mirrored ? this.holdX > this.posX : this.holdX < this.posX)) {
                     GameCanvas.incrementHits(this.arena.side, 1);
                  }

                  GameCanvas.playSound2(4);
               }
            } else {
               Actor.launchToward(0, this.holdX, this.holdY, 0, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 10);
               GameCanvas.playSound2(5);
            }
         } else {
            this.releaseSelection();
            if (this.mode == 2) {
               if ((this.flags & 8) != 0) {
                  Actor.levelStage = 40;
               }

               Actor.launchToward(0, this.holdX, this.holdY, 0, -1, -1);
               GameCanvas.incrementHits(this.arena.side, 10);
               if (Unit.prevTarget.arena.mode == 0 && actionLevel >= 3) {
                  GameCanvas.panelVisible = true;
                  Actor.sparkFx.setFrameRange(9, true);
               }

               int cell = this.arena.toCell(this.holdX);
               if (this.arena.mode == 1 && this.index != 0 && selectedUnits[this.arena.side] == null && cell > 0 && cell < this.arena.toCell(91648) && cell > this.arena.toCell(this.posX) && GameCanvas.approxLength(this.holdX - this.posX, this.holdY - this.posY) < 65536) {
                  lastWasRetreat[this.arena.side] = true;
               }

               GameCanvas.playSound2(5);
            } else if (this.mode == 3) {
               if (this.index == 0) {
                  if (this.currentAnim == 110) {
                     Actor.launchToward(10, this.holdX, this.holdY, this.holdType, -1, -1);
                  } else {
                     Actor.launchToward(1, this.holdX, this.holdY, this.holdType, -1, -1);
                  }
               } else if (this.task == 4) {
                  this.task = -1;
                  Actor.launchToward(1, this.holdX, this.holdY, this.holdType, -1, -1);
               } else if (!this.arena.mirrored ? this.posX >= 48128 : this.posX <= -48128) {
                  Actor.launchToward(1, this.holdX, this.holdY, this.holdType, -1, -1);
               } else if ((this.flags & 2) != 0) {
                  if (this.arena.mode == 0) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(8, true);
                  }

                  Actor.levelStage = this.facingX;
                  Actor.launchToward(10, this.holdX, this.holdY, this.holdType, 150, 0);
               } else {
                  Actor.levelStage = this.facingX;
                  Actor.launchToward(10, this.holdX, this.holdY, this.holdType, -1, -1);
               }

               GameCanvas.incrementHits(this.arena.side, 10);
               if (this.currentAnim != 110 && this.currentAnim != 46) {
                  GameCanvas.playSound2(5);
               }
            } else if (this.mode == 4) {
               this.addAim(1);
               if (Unit.prevTarget.arena.mode == 0 && GameCanvas.phase != 99) {
                  if (this.currentAnim == 47) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(6, true);
                  } else if ((this.flags & 4) != 0 && actionLevel >= 6) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(2, true);
                  } else if ((this.flags & 2) != 0 && this.holdType > 0) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(3, true);
                  } else if (actionLevel < 6) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(0, true);
                  } else if (this.arena.engaged) {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(4, true);
                  } else {
                     GameCanvas.panelVisible = true;
                     Actor.sparkFx.setFrameRange(1, true);
                  }
               }

               Actor.levelStage = this.facingX;
               if ((this.flags & 4) != 0 && (this.arena.mode == 0 && actionLevel >= 6 || this.arena.mode == 1 && GameCanvas.randomRange(0, 1) == 0)) {
                  Actor.launchToward(9, this.holdX, this.holdY, this.holdType, -1, -1);
               } else if ((this.flags & 2) != 0 && this.holdType > 0 && GameCanvas.randomRange(0, 1) == 0) {
                  Actor.launchToward(2, this.holdX, this.holdY, this.holdType, 150, 0);
               } else {
                  Actor.launchToward(2, this.holdX, this.holdY, this.holdType, -1, -1);
               }

               GameCanvas.toScreen(Actor.playerActor.posX, Actor.playerActor.posY, Actor.playerActor.posZ);
               Actor.skidFx.screenX = GameCanvas.targetX;
               Actor.skidFx.screenY = GameCanvas.targetY;
               if (this.facingX == 0) {
                  GameCanvas.showPopup = true;
               }

               Actor.skidFx.setFrameRange(0, true);
               GameCanvas.incrementHits(this.arena.side, 0);
               if (this.holdY > -9216 && this.holdY < 9216 && this.holdType < 11776 && (this.arena.mirrored ? this.holdX > this.posX : this.holdX < this.posX)) {
                  GameCanvas.incrementHits(this.arena.side, 1);
               }

               GameCanvas.playSound2(4);
            }
         }

         this.arena.engaged = (Actor.mode2 == 10 || Actor.mode2 == 1) && Actor.pathLength >= 30720 && (this.index != 0 || this.arena.toCell(Actor.playerActor.lastGroundX) > -4);
         this.squad.engaged = this.arena.engaged;
         GameState.buf = this.arena.side;
         Actor.pathLength = 0;
         if (GameState.phase != 0) {
            GameCanvas.panelVisible = false;
         }
      }

   }

   private boolean isTargetThreat() {
      if (GameState.phase == 0 && this.arena.mode == 1 && this.distance < 3328 && Unit.target != null && Unit.target.arena.side != this.arena.side && (Unit.target.index != 0 || Unit.target.mode != 8 && Unit.target.mode != 7 && Unit.target.mode != 5) && Unit.idleTicks > GameCanvas.selectByVariant(7, 6, 5) && !Unit.target.isBehind(this.posX, this.posY)) {
         if (GameCanvas.aiDelay < 2 && (this.flags & 32) == 0) {
            return sameDirection(this.dir + 4 & 7, Unit.target.dir);
         }

         return true;
      }

      return false;
   }

   public void chargeTarget() {
      if (Unit.target != null && Unit.target.arena.side != this.arena.side) {
         if (this.index == 0 && this.arena.inOwnPenaltyArea(this.posX, this.posY)) {
            this.dir = this.heading;
            this.targetDir = this.dir;
            this.startRetreat(true);
            retreatTicks = -2;
         } else {
            boolean lunged = false;
            if (!this.isPlayer && Unit.target.lastType == 3 && sameDirection(Unit.target.dir, this.dir + 4 & 7) || GameCanvas.phase2 == 6 && GameState.dragging) {
               this.velX = 0;
               this.velY = 0;
               this.setAnim(64);
               if (GameCanvas.phase2 == 6) {
                  return;
               }
            }

            if (this.mode == 1 && this.minY - Unit.target.minX > 0 && this.facingX - Unit.target.facingX > 0 && !this.arena.inOwnPenaltyArea(this.posX, this.posY)) {
               this.setAnim(16);
            } else {
               this.setAnim(14);
               setVelocity(this.cruiseSpeed, this.heading);
               this.velX = Unit.moveDx;
               this.velY = Unit.moveDy;
               lunged = true;
               GameCanvas.incrementHits(this.arena.side, 11);
            }

            this.mode = 5;
            if (Unit.target.mode != 0 && !this.isPlayer) {
               int chance = 100;
               if (this.minY - Unit.target.minX > 0) {
                  chance += (this.minY - Unit.target.minX) * 25;
               }

               if (Unit.target.weight == 1 || (Unit.target.flags & 16) != 0) {
                  chance -= 25;
               }

               if (this.arena.toCell(Unit.target.posX) < -8 && Math.abs(this.arena.toCell(Unit.target.posY)) < 5) {
                  chance += 100;
               }

               retreat = GameCanvas.randomRange(0, 99) > chance;
            } else {
               retreat = false;
            }

            if (!lunged) {
               retreat = true;
            }

            this.addAim(1);
         }

         this.tryRetreat();
         return;
      }

      this.subMode = 0;
   }

   private void tryRetreat() {
      if (Unit.target != null && Unit.target.arena.side != this.arena.side) {
         boolean won;
         if (this.index == 0 && this.arena.inOwnPenaltyArea(this.posX, this.posY)) {
            won = this.distance <= 4608;
         } else {
            this.dir = this.heading;
            won = (3328 > this.aimY ? this.distance <= 3328 : this.distance <= this.aimY) && Actor.playerActor.posZ <= 6656;
            if (won && retreat) {
               won = false;
            }

            if (won && GameState.lastAction != 37 && GameCanvas.approxLength(this.posX - Unit.target.posX, this.posY - Unit.target.posY) < 3328 && Unit.target.isBehind(this.posX, this.posY) && sameDirection(this.dir, Unit.target.dir) && (GameCanvas.aiDelay > 1 || GameCanvas.randomRange(0, 2) == 0)) {
               int roll = GameCanvas.randomRange(0, 9);
               if (this.aimTotal > 100) {
                  roll -= 3;
               } else if (this.aimTotal > 80) {
                  roll -= 2;
               } else if (this.aimTotal > 60) {
                  --roll;
               }

               if (GameCanvas.difficulty2 != 0) {
                  roll -= 3;
               }

               if (roll < 5 && this.arena.mode == 1 || roll < 2 && this.arena.mode == 0) {
                  won = false;
                  Unit.target.setAnim(17);
                  Unit.target.velX = 0;
                  Unit.target.velY = 0;
                  if (Unit.target.mode != 0 && Unit.target.mode != 1) {
                     GameState.markedUnit = null;
                  } else {
                     GameState.markedUnit = Unit.target;
                     GameCanvas.markedPlayerId = GameState.markedUnit.index;
                     GameCanvas.markedPlayerId = 0;
                     GameCanvas.markedPlayerId = GameState.markedUnit.arena.side << 8;
                     GameCanvas.markedPlayerId += GameState.markedUnit.index;
                  }

                  int card = GameCanvas.randomRange(0, 99);
                  if (this.arena.isReadyToEngage()) {
                     if (card < 50) {
                        this.callReinforce(1);
                     } else {
                        this.callReinforce(0);
                     }
                  } else if (card < 25) {
                     this.callReinforce(1);
                  } else {
                     this.callReinforce(0);
                  }
               }
            }
         }

         if (won || GameCanvas.phase2 == 6) {
            int threshold = 0;
            if (GameCanvas.difficulty2 != 0) {
               threshold = 5;
            }

            int stun;
            if (GameCanvas.randomRange(0, 9) <= threshold) {
               Unit.target.setAnim(17);
               stun = 20;
            } else {
               Unit.target.setAnim(16);
               stun = 5;
            }

            if (Unit.target.arena.mode == 1 && Unit.target.reach << 1 > stun) {
               stun = Unit.target.reach;
            }

            if (GameCanvas.aiDelay == 5) {
               stun += 3;
            }

            Unit.target.rushFor(stun);
            Unit.target.releaseSelection();
            if (this.mode == 7) {
               this.takeSelection();
               if (Math.abs(angleDiff(this.dir, Unit.prevTarget.dir)) <= 1 && GameCanvas.randomRange(0, 9) < 2) {
                  this.callReinforce(0);
               }
            } else {
               Unit u = null;
               if (this.dir == (Unit.prevTarget.dir + 4 & 7)) {
                  if (GameCanvas.randomRange(0, 1) == 0) {
                     u = Unit.prevTarget;
                  } else {
                     u = this;
                  }
               }

               this.takeSelection();
               this.releaseSelection();
               if (u != null) {
                  Actor.playerActor.velX = 4608;
                  Actor.playerActor.velY = 4608;
                  Actor.launchVehicle(u);
               } else {
                  setVelocity(5120, this.dir);
                  Actor.launchToward(5, Actor.playerActor.posX + Unit.moveDx, Actor.playerActor.posY + Unit.moveDy, 0, -1, -1);
                  GameCanvas.flagBits &= ~256;
                  GameCanvas.idleTicks &= ~256;
                  GameCanvas.keysReleased &= ~256;
               }

               lastTarget = this;
               if (GameState.phase == 0) {
                  this.task = 1;
               }
            }

            GameCanvas.playSound2(5);
         }

         return;
      }

      this.subMode = 0;
   }

   private void counterAttack() {
      if (GameState.phase == 0 && Unit.target == null && Unit.prevTarget.index == this.index) {
         if (this.arena.mode == 0) {
            if (this.mode == 5) {
               GameCanvas.panelVisible = true;
               Actor.sparkFx.setFrameRange(13, true);
            } else {
               GameCanvas.panelVisible = true;
               Actor.sparkFx.setFrameRange(14, true);
            }
         }

         this.arena.addEnergy(20);
         this.squad.useEnergy(10);
      }

   }

   private void closeIn() {
      if (Unit.target != null && Unit.target.arena.side != this.arena.side && this.currentAnim != 15) {
         int i = 768;
         if (GameCanvas.difficulty2 != 0) {
            i = i * 3 / 2;
         }

         setSpeedVelocity(i, this.dir);
         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         if (this.mode == 0) {
            this.velX >>= 1;
            this.velY >>= 1;
         }

         this.dragX = -this.velX / 20;
         this.dragY = -this.velY / 20;
         this.setAnim(15);
         GameCanvas.incrementHits(this.arena.side, 11);
         this.addAim(1);
         this.flankAttack();
         return;
      }

      this.subMode = 0;
   }

   private void flankAttack() {
      this.decayVelocity();
      if (Unit.target != null && Unit.target.arena.side != this.arena.side) {
         boolean b = sameDirection(this.heading, this.dir) && this.distance <= 6400 && Actor.playerActor.posZ <= 5120;
         int i5;
         if (b && Unit.target.isBehind(this.posX, this.posY) && sameDirection(this.dir, Unit.target.dir) && GameState.lastAction != 37 && (GameCanvas.aiDelay > 1 || GameCanvas.randomRange(0, 2) == 0)) {
            this.setAnim(90);
            Unit.target.setAnim(17);
            Unit.target.velX = 0;
            Unit.target.velY = 0;
            if (Unit.target.mode != 0 && Unit.target.mode != 1) {
               GameState.markedUnit = null;
            } else {
               GameState.markedUnit = Unit.target;
               GameCanvas.markedPlayerId = GameState.markedUnit.index;
               GameCanvas.markedPlayerId = 0;
               GameCanvas.markedPlayerId = GameState.markedUnit.arena.side << 8;
               GameCanvas.markedPlayerId += GameState.markedUnit.index;
            }

            i5 = GameCanvas.randomRange(0, 99);
            if (this.arena.isReadyToEngage()) {
               if (i5 < 50) {
                  this.callReinforce(2);
               } else if (i5 < 60) {
                  this.callReinforce(1);
               } else {
                  this.callReinforce(0);
               }
            } else if (i5 < 30) {
               this.callReinforce(2);
            } else if (i5 < 60) {
               this.callReinforce(1);
            } else {
               this.callReinforce(0);
            }

            b = false;
         }

         if (GameCanvas.phase2 == 6 && GameState.lastAction == 38 && this.distance <= 12800) {
            b = true;
         }

         if (b) {
            this.setAnim(90);
            if (GameCanvas.randomRange(0, 9) < 4) {
               Unit.target.setAnim(17);
               i5 = 20;
            } else {
               Unit.target.setAnim(16);
               i5 = 5;
            }

            Unit.target.velX >>= 1;
            Unit.target.velY >>= 1;
            Unit u = null;
            if (!Unit.target.isBehind(this.posX, this.posY) && GameCanvas.randomRange(0, 2) == 0) {
               if (GameCanvas.randomRange(0, 1) == 0) {
                  u = Unit.target;
               } else {
                  u = this;
               }
            }

            if (Unit.target.arena.mode == 1 && Unit.target.reach << 1 > i5) {
               i5 = Unit.target.reach;
            }

            Unit.target.rushFor(i5);
            Unit.target.releaseSelection();
            this.takeSelection();
            this.releaseSelection();
            if (u != null) {
               Actor.playerActor.velX = 4608;
               Actor.playerActor.velY = 4608;
               Actor.launchVehicle(u);
            } else {
               setVelocity(5120, this.dir);
               Actor.launchToward(5, Actor.playerActor.posX + Unit.moveDx + this.velX * 6, Actor.playerActor.posY + Unit.moveDy + this.velY * 6, 0, -1, -1);
            }

            lastTarget = this;
         } else if (this.frameDone) {
            this.subMode = 0;
         }
      } else {
         this.subMode = 0;
      }

   }

   public boolean findSlot(int i1, int kind) {
      int lastDist = 0;
      boolean checkBlock = kind == 0 || kind == 4 || kind == 9 || kind == 7;
      int minDist;
      int maxDist;
      int fallback;
      boolean useDest;
      if (kind == 0) {
         minDist = 12288;
         maxDist = 65536;
         fallback = 25600;
         useDest = true;
      } else if (kind == 9) {
         minDist = 12288;
         maxDist = 122880;
         fallback = 25600;
         useDest = false;
      } else if (kind == 7) {
         minDist = 6144;
         maxDist = 32768;
         fallback = 25600;
         useDest = false;
      } else if (kind == 8) {
         minDist = 6144;
         maxDist = 131072;
         fallback = 25600;
         useDest = false;
      } else if (kind == 1) {
         minDist = 30720;
         maxDist = 122880;
         fallback = 76800;
         useDest = false;
      } else if (kind != 2 && kind != 5) {
         if (kind == 3) {
            setVelocity(122880, i1);
            spawnX = Actor.playerActor.posX + Unit.moveDx;
            spawnY = Actor.playerActor.posY + Unit.moveDy;
            spawnSide = -1;
            return false;
         }

         if (kind == 4) {
            minDist = 6144;
            maxDist = GameState.phase == 3 ? 65536 : 131072;
            fallback = 25600;
            useDest = false;
         } else {
            if (kind != 6) {
               return false;
            }

            if (this.mode == 8) {
               minDist = 76800;
               maxDist = 102400;
               fallback = 89600;
            } else {
               minDist = 61440;
               maxDist = 122880;
               fallback = 76800;
            }

            useDest = false;
         }
      } else {
         minDist = 10240 * (actionLevel - 2);
         maxDist = minDist + 30720;
         fallback = minDist + maxDist >> 1;
         if (minDist < 30720) {
            minDist = 30720;
         }

         if (maxDist > 122880) {
            maxDist = 122880;
         }

         useDest = false;
      }

      int best = 0;
      int nearestIndex = -1;
      int nearestX = 0;
      int nearestY = 0;

      for(int idx = 1; idx < 11; ++idx) {
         if (idx != this.index && (kind != 4 && kind != 6 || Unit.target.index != idx && idx != 0) && (GameState.activeLane != this.arena.side || GameState.lastUnit == null || GameState.lastUnit.index != idx)) {
            Unit mate = this.arena.units[idx];
            if (mate.state == 0) {
               for(int pass = 0; pass < 2; ++pass) {
                  int px;
                  int py;
                  int angle;
                  int dist;
                  if (pass == 0) {
                     px = mate.posX;
                     py = mate.posY;
                     if (kind != 4 && kind != 6) {
                        angle = mate.heading + 4 & 7;
                        dist = mate.distance;
                     } else {
                        angle = angleOf(px - this.posX, py - this.posY);
                        dist = GameCanvas.approxLength(px - this.posX, py - this.posY);
                     }

                     lastDist = dist;
                  } else {
                     if (!useDest || mate.lastOrder != 3 && mate.lastOrder != 2 || mate.lastGroundX == 0 && mate.lastGroundY == 0) {
                        continue;
                     }

                     px = mate.lastGroundX;
                     py = mate.lastGroundY;
                     angle = angleOf(px - Actor.playerActor.posX, py - Actor.playerActor.posY);
                     dist = GameCanvas.approxLength(px - Actor.playerActor.posX, py - Actor.playerActor.posY);
                     if (Math.abs(lastDist - dist) > 8192) {
                        continue;
                     }
                  }

                  if ((!checkBlock || !this.arena.isOccupiedNear(this, px, py, 64)) && (kind != 4 && kind != 6 ? angle == i1 : sameDirection(angle, i1))) {
                     if (kind == 5) {
                        nearestX = px;
                        nearestY = py;
                        nearestIndex = idx;
                     }

                     if (dist >= minDist && dist <= maxDist) {
                        if (kind == 9) {
                           boolean free = true;

                           for(int k = 0; k < 11; ++k) {
                              Unit opponent = this.squad.units[k];
                              if (opponent.state == 0 && GameCanvas.approxLength(opponent.posX - mate.posX, opponent.posY - mate.posY) < 15360) {
                                 free = false;
                                 break;
                              }
                           }

                           if (!free) {
                              continue;
                           }
                        }

                        if (best == 0 || dist < best) {
                           spawnX = px;
                           spawnY = py;
                           spawnSide = idx;
                           best = dist;
                        }
                     }
                  }
               }
            }
         }
      }

      if (best == 0) {
         if (kind == 5 && nearestIndex != -1) {
            setSpeedVelocityTo(fallback, nearestX - Actor.playerActor.posX >> 4, nearestY - Actor.playerActor.posY >> 4);
            spawnX = Actor.playerActor.posX + Unit.moveDx;
            spawnY = Actor.playerActor.posY + Unit.moveDy;
            spawnSide = nearestIndex;
            return true;
         }

         setVelocity(fallback, i1);
         spawnX = Actor.playerActor.posX + Unit.moveDx;
         spawnY = Actor.playerActor.posY + Unit.moveDy;
         spawnSide = -1;
         return false;
      }

      if (this.inEdge()) {
         setVelocity(best >> 3, angleOf(this.arena.applyMirror(135168) - spawnX, 0 - spawnY));
         spawnX += Unit.moveDx;
         spawnY += Unit.moveDy;
         if (this.arena.mirrored && spawnX > 121856) {
            spawnX = 121856;
         } else if (!this.arena.mirrored && spawnX < -121856) {
            spawnX = -121856;
         }
      }

      return true;
   }

   public boolean computeAimRange() {
      int ax = this.arena.applyMirror(this.posX);
      int ay = this.arena.applyMirror(this.posY);
      if (ax >= 32768) {
         if (this.arena.applyMirror(this.squad.focus.posX) >= ax && (ax < 124928 || Math.abs(ay) >= 9216)) {
            int facing = this.dir;
            if (!this.arena.mirrored) {
               facing = 8 - facing & 7;
            }

            int angle;
            if (GameCanvas.aiDelay != 1 && GameCanvas.aiDelay != 0) {
               angle = trainingAngles[this.minX + 1];
               if (GameState.phase == 0 && (this.flags & 1) != 0 && this.arena.isInFiringRange(this.posX, this.posY)) {
                  angle = trainingAngles[0];
               }
            } else {
               int easy = GameCanvas.aiDelay == 0 ? 1 : 0;
               angle = (new int[]{25, 28, 31, 34, 37})[this.minX + 1 - easy];
            }

            int spread = angle + (52 - angle) * (135168 - ax) / 102400;
            int bonus = 8;
            int shift = 8;
            if (GameCanvas.aiDelay == 1 || GameCanvas.aiDelay == 0) {
               bonus = 0;
               shift = 0;
            }

            if (facing != 0 && facing != 4) {
               if (facing == 5 || facing == 6 || facing == 7) {
                  spread += bonus << 1;
               }
            } else {
               spread += bonus;
            }

            if (GameCanvas.aiDelay != 1 && GameCanvas.aiDelay != 0) {
               spread += Math.abs(ay) >> 12;
            }

            int centre = this.posY >> 12;
            if (facing == 0) {
               centre -= shift << 1;
            } else if (facing == 4) {
               centre += shift << 1;
            } else if (facing != 1 && facing != 7) {
               if (facing == 3 || facing == 5) {
                  centre += shift;
               }
            } else {
               centre -= shift;
            }

            int halfWidth = spread << 8;
            int middle = centre << 8;
            minAimY = middle - halfWidth;
            maxAimY = middle + halfWidth;
            if (GameState.phase == 8) {
               if (this.arena.mode == 0) {
                  minAimY -= 7680;
                  maxAimY += 7680;
               } else {
                  minAimY = -9984;
                  maxAimY = 9984;
               }
            }

            return true;
         }

         minAimY = -9984;
         maxAimY = 9984;
         return true;
      }

      return false;
   }

   public static Unit findNearest(int side, boolean includeLeader) {
      Unit nearest = null;
      int best = 334848;
      if (GameCanvas.phase2 == 6 && side == 0 && GameState.lastAction == 9 && GameState.lastAction == 9) {
         return GameState.boards[0].units[8];
      }

      for(int i = includeLeader ? 0 : 1; i < 10; ++i) {
         Unit u = GameState.boards[side].units[i];
         if (u.state == 0 && u.distance < best) {
            best = u.distance;
            nearest = u;
         }
      }

      return nearest;
   }

   public static void updateGroups() {
      if (GameCanvas.phase2 != 2 && GameCanvas.phase2 != 6) {
         if (GameState.phase != 0) {
            return;
         }

         Unit other = null;
         Unit holder;
         if (Unit.target == null) {
            Unit homeNearest;
            if (bases[0] == null) {
               homeNearest = findNearest(0, true);
            } else {
               homeNearest = bases[0];
            }

            Unit awayNearest;
            if (bases[1] == null) {
               awayNearest = findNearest(1, true);
            } else {
               awayNearest = bases[1];
            }

            if (Unit.prevTarget == null) {
               holder = homeNearest;
               other = awayNearest;
            } else {
               holder = Unit.prevTarget.arena.side == 0 ? awayNearest : homeNearest;
               other = Unit.prevTarget.arena.side == 0 ? homeNearest : awayNearest;
            }

            if (holder != null && other != null && holder.speed < other.speed) {
               Unit swap = other;
               other = holder;
               holder = swap;
            }
         } else {
            holder = Unit.target;
            if (Unit.target.squad.mode == 1) {
               for(int i = 0; i < 11; ++i) {
                  Unit u = Unit.target.squad.units[i];
                  if (u.state == 0 && u.lastOrder == 7) {
                     other = u;
                     break;
                  }
               }
            } else {
               other = Unit.leader;
            }

            if (other == null) {
               other = findNearest(1 - holder.arena.side, true);
            }
         }

         if (holder != null && other != null) {
            if (holder.mode == 9 || holder.currentAnim == 15 || holder.currentAnim == 17 || holder.currentAnim == 31 || other.mode == 9 || other.currentAnim == 15 || other.currentAnim == 17 || other.currentAnim == 31 || other.task == 0) {
               return;
            }

            if (GameCanvas.isoProject(holder.posX - other.posX, holder.posY - other.posY) <= 2048) {
               boolean pushed = false;
               int angle = angleOf(other.posX - holder.posX, other.posY - holder.posY);
               int otherSpeed = GameCanvas.approxLength(other.velX, other.velY);
               if (holder.isBehind(other.posX, other.posY)) {
                  int back = angleOf(holder.posX - other.posX, holder.posY - other.posY);
                  if (sameDirection(other.dir, back) && otherSpeed > GameCanvas.approxLength(holder.velX, holder.velY)) {
                     int side;
                     if (other.isOnRight(holder.posX, holder.posY, other.dir)) {
                        side = angle + 1 & 7;
                     } else {
                        side = angle - 1 & 7;
                     }

                     setVelocity(1536, side);
                     other.posX = holder.posX + Unit.moveDx;
                     other.posY = holder.posY + Unit.moveDy;
                     other.needsMove = true;
                     other.ready = true;
                  }
               } else {
                  int holderSide = holder.dir;
                  int otherSide;
                  if (holder.isOnRight(other.posX, other.posY, holder.dir)) {
                     otherSide = holder.dir + 1 & 7;
                     if (angle == holder.dir) {
                        holderSide = holder.dir - 1 & 7;
                     }
                  } else {
                     otherSide = holder.dir - 1 & 7;
                     if (angle == holder.dir) {
                        holderSide = holder.dir + 1 & 7;
                     }
                  }

                  setVelocity(512, otherSide);
                  other.posX += Unit.moveDx;
                  other.posY += Unit.moveDy;
                  pushed = true;
                  if (angle == holder.dir) {
                     setVelocity(512, holderSide);
                     holder.posX += Unit.moveDx;
                     holder.posY += Unit.moveDy;
                     holder.needsMove = true;
                     holder.ready = true;
                  }

                  while(GameCanvas.approxLength(holder.posX - other.posX, holder.posY - other.posY) < 1536) {
                     setVelocity(512, otherSide);
                     other.posX += Unit.moveDx;
                     other.posY += Unit.moveDy;
                  }
               }

               if (GameCanvas.withinSegment(other.posX, other.posY, holder.prevPosX, holder.prevPosY, holder.posX, holder.posY, 1536)) {
                  int side;
                  if (holder.isOnRight(other.posX, other.posY, holder.dir)) {
                     side = holder.dir + 1 & 7;
                  } else {
                     side = holder.dir - 1 & 7;
                  }

                  setVelocity(1536, side);
                  other.posX = holder.posX + Unit.moveDx;
                  other.posY = holder.posY + Unit.moveDy;
                  pushed = true;
               }

               if (GameCanvas.approxLength(other.posX - holder.posX, other.posY - holder.posY) < 1536) {
                  setSpeedVelocityTo(1536, other.posX - holder.posX, other.posY - holder.posY);
                  other.posX = holder.posX + Unit.moveDx;
                  other.posY = holder.posY + Unit.moveDy;
                  pushed = true;
               }

               if (pushed && (!other.isPlayer || other.mode != 1 || other.moveType != 7)) {
                  other.needsMove = true;
                  other.ready = true;
                  if (other.dir != other.heading) {
                     other.targetDir = other.heading;
                  }

                  other.rushFor(5);
               }
            }
         }

      }
   }

   private void handleMoveKey() {
      if (this.currentAnim >= 100 && this.currentAnim <= 106) {
         if (Unit.target == null && retreatTicks >= -1 && this.ballInReach()) {
            int ballSpeed = GameCanvas.approxLength(Actor.playerActor.velX, Actor.playerActor.velY);
            boolean caught = true;
            boolean diving = this.currentAnim >= 100 && this.currentAnim <= 106;
            boolean wideLeft = (Actor.playerActor.lastGroundY >> 8) > 18 && !this.arena.mirrored || (Actor.playerActor.lastGroundY >> 8) < -18 && this.arena.mirrored;
            boolean wideRight = (Actor.playerActor.lastGroundY >> 8) > 18 && this.arena.mirrored || (Actor.playerActor.lastGroundY >> 8) < -18 && !this.arena.mirrored;
            boolean wrongWay = wideRight && (this.currentAnim == 101 || this.currentAnim == 104 || this.currentAnim == 106) || wideLeft && (this.currentAnim == 100 || this.currentAnim == 103 || this.currentAnim == 105);
            if ((Unit.pendingTarget == null || Unit.pendingTarget.arena.side != this.arena.side) && (diving || this.shouldEngage())) {
               int excess = ballSpeed - this.aimX;
               if (excess > 0) {
                  if (wrongWay) {
                     caught = false;
                  } else {
                     int odds = excess / 1280;
                     if (odds > 2) {
                        odds = 2;
                     }

                     int range = 4;
                     if (GameCanvas.difficulty2 != 0) {
                        range = 3;
                     }

                     if (GameCanvas.randomRange(0, range) < odds + 2) {
                        caught = false;
                     }
                  }
               }
            }

            if (caught) {
               if (this.arena.mode == 0) {
                  GameCanvas.panelVisible = true;
                  Actor.sparkFx.setFrameRange(15, true);
               }

               Actor.playerActor.posX = this.posX;
               Actor.playerActor.posY = this.posY;
               if (this.currentAnim != 100 && this.currentAnim != 101) {
                  if (this.currentAnim != 105 && this.currentAnim != 106) {
                     Actor.playerActor.posZ = this.posZ;
                  }
               } else {
                  Actor.playerActor.posZ = 5120;
               }

               Actor.playerActor.velX = this.velX;
               Actor.playerActor.velY = this.velY;
               Actor.playerActor.velZ = 0;
               this.takeSelection();
               ++this.step;
            } else {
               if (this.arena.mode == 0) {
                  GameCanvas.panelVisible = true;
                  Actor.sparkFx.setFrameRange(16, true);
               }

               Actor.launchVehicle(this);
               this.takeSelection();
               this.releaseSelection();
               ++this.step;
            }
         } else if (retreatTicks < -1 && (this.currentAnim == 103 || this.currentAnim == 104) && this.frameStep < 4) {
            this.tryRetreat();
         }

         ++attackTicks;
      }

      if (this.selected) {
         Actor.placeAt(Actor.playerActor.posX, Actor.playerActor.posY);
         Actor.frozen = true;
      }

      if ((this.currentAnim == 103 || this.currentAnim == 104) && this.frameStep == 4 || (this.currentAnim == 101 || this.currentAnim == 100) && this.frameStep == 7) {
         this.velY = 0;
         this.velX = 0;
      }

      if (this.frameDone) {
         if (this.currentAnim != 100 && this.currentAnim != 101 && this.currentAnim != 105 && this.currentAnim != 106 && (this.currentAnim < 102 || this.currentAnim > 104)) {
            if (this.currentAnim == 107) {
               if (this.selected) {
                  this.dash();
               } else {
                  this.rushFor(this.reach >> 2);
               }
            } else {
               this.rushFor(this.reach >> 1);
            }
         } else {
            this.velX = 0;
            this.velY = 0;
            if (this.currentAnim == 103) {
               this.targetDir = this.dir = (this.dir - 1 & 7) / 2 * 2 + 3 & 7;
            } else if (this.currentAnim == 104) {
               this.targetDir = this.dir = (this.dir - 1 & 7) / 2 * 2 + 7 & 7;
            } else if (this.currentAnim != 100 && this.currentAnim != 105) {
               if (this.currentAnim == 101 || this.currentAnim == 106) {
                  this.targetDir = this.dir = this.posX > 0 ? 2 : 0;
               }
            } else {
               this.targetDir = this.dir = this.posX > 0 ? 0 : 2;
            }

            this.setAnim(107);
         }
      }

   }

   private boolean ballInReach() {
      if (GameCanvas.phase2 == 6) {
         return false;
      }

      int left;
      int right;
      int top;
      int bottom;
      if (this.currentAnim == 102) {
         left = -2304;
         right = 2304;
         top = 6656;
         bottom = 0;
      } else if (this.currentAnim != 100 && this.currentAnim != 101) {
         if (this.currentAnim != 103 && this.currentAnim != 104) {
            if (this.currentAnim != 105 && this.currentAnim != 106) {
               left = -2304;
               right = 2304;
               top = 6656;
               bottom = 0;
            } else {
               left = -4608;
               right = 4608;
               top = 19968;
               bottom = 6656;
            }
         } else {
            left = -6144;
            right = 6144;
            top = 9216;
            bottom = 0;
         }
      } else {
         left = -2304;
         right = 2304;
         top = 19968;
         bottom = 0;
      }

      int extra = (this.flags & 128) != 0 ? 256 : this.aimY;
      int from = left - extra;
      int to = right + extra;
      if (extra > 0) {
         top += extra;
         bottom -= extra;
      }

      if (bottom < 0) {
         bottom = 0;
      }

      if (this.arena.mode == 1 && GameCanvas.aiDelay > 1) {
         from -= 256;
         to += 256;
      }

      if (this.dir != 0 && this.dir != 4) {
         return Actor.playerActor.clipToPlane(3, this.posX, this.posY + from, this.posY + to, this.posZ + top, this.posZ + bottom);
      }

      return Actor.playerActor.clipToPlane(2, this.posY, this.posX + from, this.posX + to, this.posZ + top, this.posZ + bottom);
   }

   public void startRetreat(boolean b) {
      if (GameCanvas.phase == 99 && !GameState.rightReady) {
         return;
      }

      attackTicks = 0;
      retreatTicks = b ? -2 : -1;
      this.velX = 0;
      this.velY = 0;
      this.mode = 7;
      int bx = Unit.target != null ? Actor.playerActor.posX : initialX;
      int by = Unit.target != null ? Actor.playerActor.posY : initialY;
      int bz = Unit.target != null ? Actor.playerActor.posZ : initialZ;
      this.targetDir = this.dir = this.heading;
      int dist = GameCanvas.approxLength(bx - this.posX, by - this.posY);
      int facing = this.heading;
      int turn = angleDiff(this.dir, angleOf(bx - this.posX, by - this.posY));
      if (!b && dist < 4608) {
         if (bz > 6656) {
            if (turn == 0) {
               if (this.posX > 0) {
                  this.setAnim(Actor.playerActor.velY > 0 ? 101 : 100);
               } else {
                  this.setAnim(Actor.playerActor.velY > 0 ? 100 : 101);
               }
            } else {
               this.setAnim(turn < 0 ? 101 : 100);
            }
         } else if (dist < 2304) {
            this.setAnim(102);
         } else {
            this.setAnim(turn < 0 ? 104 : 103);
         }

         retreatTicks = 2;
      } else if (!b && dist >= 7680) {
         if (dist < 15360) {
            if (GameState.rightReady) {
               if (GameState.counterLeft == 1) {
                  this.velY = 1024;
               } else if (GameState.counterLeft == -1) {
                  this.velY = -1024;
               }

               this.velX = bx > 0 ? -512 : 512;
            } else {
               setVelocity(256, facing);
               this.velX = Unit.moveDx;
               this.velY = Unit.moveDy;
            }

            if (bz > 6656) {
               this.setAnim(turn < 0 ? 101 : 100);
            } else {
               this.setAnim(turn < 0 ? 104 : 103);
            }

            retreatTicks = 3;
         } else {
            this.setAnim(turn < 0 ? 104 : 103);
         }
      } else {
         if (b) {
            setVelocity(256, this.dir);
         } else {
            setVelocity(256, facing);
         }

         this.velX = Unit.moveDx;
         this.velY = Unit.moveDy;
         if (bz > 6656) {
            this.setAnim(turn < 0 ? 106 : 105);
            retreatTicks = 4;
         } else {
            this.setAnim(turn < 0 ? 104 : 103);
            retreatTicks = 3;
         }
      }

      GameState.rightReady = false;
   }

   public boolean shouldRetreat() {
      if (this.index == 0 && Unit.alertCount >= 3 && GameState.phase == 0) {
         return Unit.target == null && (Unit.pendingTarget == null || Unit.pendingTarget.arena.side != this.arena.side) && this.arena.inOwnPenaltyArea(this.posX, this.posY) && this.distance < 2048 && Math.abs(angleDiff(this.heading, this.dir)) < 3 && Actor.playerActor.posZ < 3072;
      }

      return false;
   }

   private void evade() {
      this.velX = 0;
      this.velY = 0;
      this.mode = 8;
      this.subMode = this.mode;
      this.setAnim(angleDiff(this.dir, this.heading) < 0 ? 104 : 103);
      Actor.playerActor.posX = this.posX;
      Actor.playerActor.posY = this.posY;
      Actor.playerActor.posZ = this.posZ;
      Actor.playerActor.velX = this.velX;
      Actor.playerActor.velY = this.velY;
      Actor.playerActor.velZ = this.velZ;
      catching = true;
      this.takeSelection();
   }

   private void dash() {
      this.velX = 0;
      this.velY = 0;
      Actor.placeAt(this.posX, this.posY);
      Actor.playerActor.posZ = 8960;
      this.mode = 8;
      this.subMode = this.mode;
      this.dir = this.arena.mirrored ? 2 : 6;
      this.targetDir = this.dir;
      Actor.frozen = true;
      this.setAnim(108);
   }

   private void setTarget() {
      this.dir = this.arena.mirrored ? 2 : 6;
      this.targetDir = this.dir;
      this.mode = 3;
      this.subMode = 3;
      if (GameCanvas.approxLength(this.targetX - this.posX, this.targetY - this.posY) < 102400) {
         this.setAnim(110);
      } else {
         this.setAnim(109);
      }

   }

   public static boolean isKeeperKick() {
      return Unit.target == null && Unit.prevTarget != null && Unit.prevTarget.index == 0 && (Unit.prevTarget.currentAnim == 109 || Unit.prevTarget.currentAnim == 110) && Unit.alertCount == 0;
   }

   public void makeLeader() {
      if (Unit.leader != this) {
         if (Unit.leader != null) {
            Unit.leader.turnDir = -1;
            Unit.leader.order = -1;
            Unit.leader.isPlayer = false;
            Unit.leader.moving = false;
            Unit.leader.turning = false;
            Unit.leader.stopMove(false);
         }

         this.isPlayer = true;
         Unit.leader = this;
         this.pauseTick = 0L;
         if (GameState.phase == 0 && !this.selected) {
            this.task = 1;
         }

         if (this.index != 0) {
            this.stopMove(false);
         }

         lastAimDir = -1;
         this.pushMode = 0;
         actionPhase = 0;
         this.task = -1;
         GameCanvas.setStatusText(GameCanvas.itemNames[this.index]);
      }

   }

   public static void clearLeader() {
      if (Unit.leader != null) {
         Unit.leader.turnDir = -1;
         Unit.leader.order = -1;
         Unit.leader.turning = false;
         Unit.leader.isPlayer = false;
         Unit.leader.stopMove(false);
         Unit.leader = null;
      }

      actionPhase = 0;
   }

   private void handleInput() {
      if (GameState.phase == 0 && GameCanvas.phase != 99 || GameState.blockBall && GameState.defaultLine > 4 && !GameCanvas.isKeyHeld(3840)) {
         if (this.index != 0 && (Actor.frozen || GameState.phase == 4)) {
            this.moveToWith(0, 0, false);
            return;
         }

         if (GameCanvas.phase2 == 6 && GameState.dragging) {
            if (!GameCanvas.isKeyPressed(2048) && !GameCanvas.isKeyHeld(2048) || !GameState.dragStarted || GameState.pressed) {
               GameCanvas.idleTicks = 0;
               GameCanvas.flagBits = 0;
            } else {
               GameCanvas.idleTicks = 2048;
               GameCanvas.flagBits = 2048;
            }

            if (actionPhase != 6) {
               actionPhase = 0;
            }

            if (GameState.lastAction == 24 || GameState.lastAction == 26) {
               return;
            }
         }

         if (GameCanvas.phase2 == 6 && GameCanvas.elapsedTime - GameState.lastTime < 5L) {
            return;
         }

         if (this.task == 3 && GameCanvas.keysIdle()) {
            this.task = -1;
         }

         if (GameCanvas.isKeyRepeat(256) && selectedUnits[this.arena.side] == null && !lastWasRetreat[this.arena.side] && this.index != 0 && (GameCanvas.phase2 != 6 || GameState.lastAction != 7)) {
            GameState.hintShown = true;
            lastWasRetreat[this.arena.side] = true;
         }

         if (actionPhase == 5) {
            if (GameCanvas.isKeyHeld(256) && actionLevel < 12) {
               if (actionLevel <= 3) {
                  ++actionLevel;
               } else {
                  actionLevel += 5;
               }
            } else {
               if (GameState.cursorUnit == null) {
                  this.findSlot(this.targetDir, 0);
                  if (this.selected && this.mode != 13) {
                     this.scaleDifficulty(spawnX, spawnY, spawnSide);
                  } else {
                     this.order = 2;
                  }
               } else if (this.selected && this.mode != 13) {
                  this.scaleDifficulty(GameState.pickIndex, GameState.pickCount, GameState.cursorUnit.index);
                  if (GameCanvas.approxLength(GameState.cursorUnit.posX - this.targetX, GameState.cursorUnit.posY - this.targetY) <= 1280) {
                     GameState.cursorUnit.stopAll();
                  }
               } else {
                  this.order = 2;
               }

               actionPhase = 0;
               if (actionLevel >= 3) {
                  nextAction = GameCanvas.elapsedTime + 15L;
               }
            }
         } else if (actionPhase == 2) {
            if (GameCanvas.isKeyHeld(512) && actionLevel < 12) {
               actionLevel += 3;
               if (actionLevel > 12) {
                  actionLevel = 12;
               }
            } else {
               if (!this.findSlot(this.targetDir, 2) && this.inEdge()) {
                  this.resetTactic();
               }

               if (this.selected && this.mode != 13) {
                  if (GameCanvas.phase2 == 6) {
                     GameState.helpShown = true;
                     if (GameState.lastAction == 9 && Unit.target != GameState.active2.units[8]) {
                        GameState.limitRange(100, this.posX, this.posY, GameState.active2.units[8].posX, GameState.active2.units[8].posY);
                        this.applyImpulse(GameState.resultX, GameState.pauseTimer, 5120);
                     } else if (GameState.lastAction != 19 && GameState.lastAction != 11 || !this.inEdge()) {
                        this.applyImpulse(spawnX, spawnY, 5120);
                     } else {
                        this.applyImpulse(122368, 0, 5120);
                        GameState.shotAttempted = true;
                     }
                  } else {
                     this.applyImpulse(spawnX, spawnY, 5120);
                  }
               } else {
                  this.order = 3;
               }

               actionPhase = 0;
               nextAction = GameCanvas.elapsedTime + 15L;
            }
         } else if (actionPhase == 3) {
            if (GameCanvas.isKeyHeld(1024) && actionLevel < 12) {
               actionLevel += 2;
               if (actionLevel > 12) {
                  actionLevel = 12;
               }
            } else {
               if (this.selected && this.mode != 13) {
                  if (actionLevel < 3) {
                     this.chase(0);
                  } else {
                     this.chase(13312 * (actionLevel - GameCanvas.randomRange(0, 3)) / 12);
                  }
               } else {
                  this.order = 4;
               }

               actionPhase = 0;
               nextAction = GameCanvas.elapsedTime + 15L;
            }
         } else if (actionPhase == 6) {
            long held = GameCanvas.keyHeldTime(2048);
            if (actionLevel == 2) {
               if (GameCanvas.isKeyReleased(2048)) {
                  actionLevel = 3;
               } else if (GameCanvas.isKeyHeld(2048) && held > 2L) {
                  actionLevel = 1;
               }
            } else if (actionLevel == 3) {
               if (GameCanvas.isKeyPressed(2048)) {
                  this.setCharge(0);
                  actionLevel = 0;
                  actionPhase = 0;
               } else if (GameCanvas.isKeyHeld(1024)) {
                  this.order = 13;
                  actionPhase = 3;
                  actionLevel = 1;
                  GameState.lobShot = true;
               } else if (held > 3L) {
                  this.setCharge(3);
                  actionLevel = 0;
                  actionPhase = 0;
               }
            } else if (GameCanvas.isKeyReleased(2048)) {
               actionLevel = 0;
               actionPhase = 0;
            } else if (actionLevel == 1) {
               this.setCharge(1);
            }
         } else if (!GameState.blockBall && GameCanvas.isKeyPressed(3840)) {
            if (this.index == 0 && this.mode == 8 && (this.currentAnim == 107 || this.currentAnim == 108)) {
               if (GameCanvas.isKeyPressed(256)) {
                  if (GameState.cursorUnit != null) {
                     this.applyImpulse(GameState.cursorUnit.posX, GameState.cursorUnit.posY, 5120);
                  } else {
                     this.findSlot(this.dir, 6);
                     this.applyImpulse(spawnX, spawnY, 5120);
                  }
               } else {
                  this.findSlot(this.dir, 3);
                  this.applyImpulse(spawnX, spawnY, 5120);
               }
            } else if (!this.garrisoned && this != Unit.nextLeader) {
               if (this.selected) {
                  if (this.mode == 13 && (this.moveType == 1 || this.moveType == 2)) {
                     this.frameDone = true;
                     this.holdUntil = 0L;
                  }

                  if (GameCanvas.isKeyPressed(256)) {
                     actionPhase = 5;
                     actionLevel = 0;
                  } else if (GameCanvas.isKeyPressed(512)) {
                     actionPhase = 2;
                     actionLevel = 4;
                  } else if (GameCanvas.isKeyPressed(1024)) {
                     actionPhase = 3;
                     actionLevel = 4;
                  } else if (GameCanvas.isKeyPressed(2048)) {
                     actionPhase = 6;
                     actionLevel = 2;
                  }
               } else if (Unit.target != null && this.arena != Unit.target.arena || Unit.nextLeader != null && this.arena != Unit.nextLeader.arena) {
                  if (GameCanvas.isKeyPressed(512)) {
                     this.arena.toggleTactic(true);
                  } else if (this.squad.focus.mode != 8) {
                     boolean acted = false;
                     if (GameCanvas.isKeyPressed(256)) {
                        if (this.distance <= 3328 && GameState.lastAction != 40) {
                           acted = true;
                           this.integrateSkid();
                        } else {
                           this.assignTask(Unit.target != null ? Unit.target.index : Unit.nextLeader.index);
                        }
                     } else if (GameCanvas.isKeyPressed(512)) {
                        acted = true;
                        this.applyGravity();
                     } else if (GameCanvas.isKeyPressed(1024)) {
                        acted = true;
                        this.applyGravity();
                     }

                     if (acted && this.task == 0) {
                        this.clearTask();
                     }
                  }
               } else {
                  this.task = 1;
                  if (this.arena.tacticMode == 1) {
                     if (GameCanvas.isKeyPressed(256)) {
                        this.order = 2;
                        actionLevel = 6;
                     } else if (GameCanvas.isKeyPressed(512)) {
                        this.order = 3;
                        actionLevel = 6;
                     } else if (GameCanvas.isKeyPressed(1024)) {
                        this.order = 4;
                        actionLevel = 6;
                     }
                  } else if (GameCanvas.isKeyPressed(512)) {
                     this.arena.toggleTactic(true);
                  } else if (GameCanvas.isKeyPressed(1024)) {
                     this.order = 4;
                     actionLevel = 6;
                  }
               }
            } else if (GameCanvas.isKeyPressed(256)) {
               if (this.arena.tacticMode == 1) {
                  actionPhase = 5;
                  actionLevel = 0;
               } else {
                  actionLevel = 6;
                  this.order = 2;
               }
            } else if (GameCanvas.isKeyPressed(512)) {
               if (this.selected) {
                  actionPhase = 2;
                  actionLevel = 4;
               } else if (this.arena.tacticMode == 1) {
                  actionLevel = 6;
                  this.order = 3;
               } else {
                  this.arena.toggleTactic(true);
               }
            } else if (GameCanvas.isKeyPressed(1024)) {
               actionPhase = 3;
               actionLevel = 4;
            }
         }

         if (this.subMode == 1 || this.subMode == 0) {
            int turn = -1;
            int wanted = -1;
            boolean released = false;
            int diagonal = -1;
            int k = 0;

            // diagonal keys live in bits 14..17, straight directions in bits 0..7
            while(k < 4) {
               if (GameCanvas.isKeyReleased(1 << k + 14)) {
                  released = true;
                  lastDirTime = 0L;
                  break;
               }

               if (!GameCanvas.isKeyHeld(1 << k + 14)) {
                  ++k;
                  continue;
               }

               diagonal = k * 2 + 1 & 7;
               if (lastDir != -1 && lastDir != diagonal && this != Unit.nextLeader && Math.abs(angleDiff(lastDir, diagonal)) == 1 && GameCanvas.elapsedTime - lastDirTime < 10L) {
                  diagonal = -1;
               }
               break;
            }

            if (diagonal != -1) {
               turn = angleDiff(this.dir, diagonal);
               if (turn != 2 && turn != -2) {
                  wanted = diagonal;
               } else {
                  wanted = this.dir + (turn >> 1) + 8 & 7;
               }

               if (this.selected && this.mode == 1 && Math.abs(turn) > 2) {
                  lastDirTime = 0L;
                  lastDir = -1;
               } else {
                  lastDirTime = GameCanvas.elapsedTime;
                  lastDir = wanted;
               }
            } else if (lastDir == -1 || this == Unit.nextLeader) {
               for(int key = 0; key <= 7; ++key) {
                  if (GameCanvas.isKeyReleased(1 << key)) {
                     released = true;
                     actionPhase = 4;
                     actionLevel = 0;
                     break;
                  }

                  if (GameCanvas.isKeyHeld(1 << key)) {
                     wanted = key + 1 & 7;
                     if (wanted == (this.dir + this.turnDir & 7) && this.mode == 13 && this.moveType == 2 && GameCanvas.keyHeldTime(1 << key) < GameCanvas.tapThreshold) {
                        turn = wanted;
                     }
                     break;
                  }
               }
            } else {
               wanted = lastDir;
            }

            if (wanted != -1) {
               if (this.pushMode == 0 || this.pushMode == 2) {
                  this.moving = false;
                  if (this.maxY == 3 && this.maxX == 3 && GameCanvas.phase2 != 6) {
                     this.pushMode = 1;
                  }
               }

               if (GameCanvas.isKeyRepeat(1 << (wanted - 1 + 8 & 7)) || diagonal != -1 && GameCanvas.isKeyRepeat(1 << ((diagonal - 1 + 8 & 7) >> 1) + 14)) {
                  if (this == Unit.nextLeader && wanted != this.dir) {
                     this.turning = true;
                  }

                  this.pushMode = 1;
                  this.moving = true;
               }
            }

            if (released) {
               this.pushMode = 0;
               this.moving = false;
            }

            if (this.task == 0 && wanted != -1) {
               this.clearTask();
            }

            if (this.garrisoned) {
               this.updateGarrison(wanted);
               return;
            }

            if (GameCanvas.isKeyHeld(256) && !GameCanvas.isKeyPressed(256) && !this.selected) {
               if (this.distance < 3328 && Unit.target != null) {
                  this.task = -1;
                  this.integrateSkid();
                  return;
               }

               if (Unit.target == null) {
                  this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
                  return;
               }

               this.assignTask(Unit.target.index);
               return;
            }

            if (GameCanvas.isKeyHeld(2048) && !GameCanvas.isKeyPressed(2048) && !this.selected) {
               if (this.distance < this.aimY && Unit.target != null) {
                  if (GameState.lastAction != 40) {
                     this.integrateSkid();
                  }
               } else {
                  this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
               }

               if (Unit.target != null) {
                  this.arena.markNearbyEnemies(30720);
               }

               return;
            }

            if (this.mode != 1 && this.mode != 0 || !GameCanvas.isKeyHeld(1024) || GameCanvas.isKeyPressed(1024) || this.selected) {
               if (this.task == 1) {
                  if (actionPhase == 4) {
                     this.task = -1;
                     actionLevel = 0;
                  }

                  if (wanted != -1 && Unit.prevTarget != this && Unit.nextLeader != this && lastTarget != this) {
                     this.turnDir = -1;
                     this.order = -1;
                     if (actionPhase == 4) {
                        actionPhase = 0;
                        actionLevel = 0;
                     }

                     this.turnTo(wanted);
                     return;
                  }

                  this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
                  return;
               }

               if (this.task == 3) {
                  if (!this.arrived && this.distance >= 3328) {
                     return;
                  }

                  this.integrateSkid();
                  this.task = -1;
                  return;
               }

               if (wanted != -1) {
                  if (this == Unit.nextLeader) {
                     if (this.currentAnim == 32) {
                        this.attacking = true;
                     }

                     this.turnTo(this.dir);
                     if (wanted != this.dir) {
                        this.moving = false;
                        this.pushMode = 2;
                        this.turnDir = wanted;
                        this.order = -1;
                        this.task = 1;
                     }
                  } else if (Unit.target == null && Unit.nextLeader == null) {
                     if (wanted != -1 && Unit.prevTarget != this && lastTarget != this) {
                        this.turnDir = -1;
                        this.order = -1;
                        if (actionPhase == 4) {
                           actionPhase = 0;
                           actionLevel = 0;
                        }

                        this.turnTo(wanted);
                     } else {
                        this.task = 1;
                        this.setOrder(wanted);
                     }
                  } else if (this.selected) {
                     this.attacking = false;
                     int diff = angleDiff(this.dir, wanted);
                     int abs = Math.abs(diff);
                     if (this.mode == 1 && abs > 1) {
                        if (abs > 2) {
                           actionPhase = 0;
                           lastAimDir = wanted;
                           this.stopMove(false);
                           this.pushMode = 0;
                           this.moving = false;
                           this.retreating = true;
                        } else if (abs == 2 && !isMoveAnim(this.currentAnim)) {
                           this.turnDir = diff;
                           this.order = -1;
                           this.turning = false;
                           if (actionPhase == 4) {
                              actionPhase = 0;
                              actionLevel = 0;
                           }

                           this.setCharge(2);
                        }
                     } else if (this.mode == 13) {
                        if (this.moveType == 2) {
                           if (abs == 4) {
                              this.dir = this.dir + this.turnDir & 7;
                              this.targetDir = this.dir;
                              this.frameDone = true;
                              this.setCharge(2);
                           } else if (turn == -1 && wanted == (this.dir + this.turnDir + 8 & 7)) {
                              this.moveType = this.moving ? 7 : 3;
                              this.heading = wanted;
                              this.dir = wanted;
                              this.targetDir = wanted;
                              this.subMode = 1;
                              this.mode = 1;
                              Actor.towing = false;
                              this.advance();
                           } else if (actionPhase == 4 && (wanted == (this.dir + this.turnDir + 8 & 7) || wanted == (this.dir - this.turnDir + 8 & 7))) {
                              this.turnDir = diff;
                              this.frameDone = true;
                              this.setCharge(2);
                           } else if (this.moving || turn == -1) {
                              this.subMode = 1;
                              this.mode = 1;
                              this.setAnim(1);
                              Actor.towing = false;
                              this.frameDone = true;
                              this.turnDir = -1;
                              this.order = -1;
                              this.turning = false;
                              if (actionPhase == 4) {
                                 actionPhase = 0;
                                 actionLevel = 0;
                              }

                              this.reverse = true;
                              this.turnTo(wanted);
                           }
                        } else if (abs == 1 && this.moveType != 3) {
                           this.turning = true;
                           this.dir = wanted;
                           this.pushMode = 1;
                           this.moving = true;
                           this.turnTo(wanted);
                        }
                     } else {
                        this.turnDir = -1;
                        this.order = -1;
                        if (actionPhase == 4) {
                           actionPhase = 0;
                           actionLevel = 0;
                        }

                        this.turnTo(wanted);
                     }
                  } else {
                     this.turnDir = -1;
                     this.order = -1;
                     if (actionPhase == 4) {
                        actionPhase = 0;
                        actionLevel = 0;
                     }

                     this.turnTo(wanted);
                  }

                  lastAimDir = wanted;
                  return;
               }

               if (this.mode == 1) {
                  this.turnDir = -1;
                  this.flank = false;
                  if (this == Unit.nextLeader) {
                     this.turnTo(this.heading);
                     this.moving = false;
                     this.pushMode = 2;
                     if (this.order == -1 && !GameCanvas.isKeyHeld(3840)) {
                        actionLevel = 6;
                     }

                     return;
                  }

                  if (actionPhase == 0) {
                     if (lastAimDir != -1 && this.selected) {
                        actionPhase = 4;
                        actionLevel = 0;
                        this.turnTo(lastAimDir);
                        this.moving = false;
                        this.pushMode = 2;
                        return;
                     }

                     this.stopMove(false);
                     this.pushMode = 0;
                     this.moving = false;
                     return;
                  }

                  if (actionPhase == 4) {
                     if (actionLevel < 10) {
                        ++actionLevel;
                        this.turnTo(lastAimDir);
                        return;
                     }

                     actionPhase = 0;
                     lastAimDir = -1;
                     this.stopMove(false);
                     this.pushMode = 0;
                     this.moving = false;
                  }

                  return;
               }

               if (this.mode == 0 && !this.selected && !this.garrisoned && this.dir != this.heading) {
                  this.setHeading(-1);
               }

               return;
            }

            if (this.distance < 6400 && Unit.target != null) {
               this.task = -1;
               this.applyGravity();
               return;
            }

            this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
         }
      }
   }

   private void resetTactic() {
      int angle = angleOf(this.arena.applyMirror(135168) - this.posX, 0 - this.posY);
      int side = this.posY > 0 ? 0 : 4;
      if (!this.findSlot(angle, 5)) {
         this.findSlot(side, 2);
      }

      if (GameCanvas.phase2 == 6 && GameState.lastAction == 11) {
         GameState.shotAttempted = true;
      }

   }

   public void takeSelection() {
      if (selectedUnits[this.arena.side] != null && (selectedUnits[this.arena.side] == this || !this.garrisoned)) {
         lastWasRetreat[this.arena.side] = false;
         selectedUnits[this.arena.side] = null;
      }

      GameState.selectedIndex = -1;
      if (Unit.target != null) {
         Unit.target.selected = false;
         Unit.prevTarget = Unit.target;
      }

      this.pauseTick = 0L;
      this.task = -1;
      if (Unit.guard != null && this.arena.side != Unit.guard.arena.side) {
         Unit.guard = null;
      }

      if (GameCanvas.phase2 == 6 && this.order != 4) {
         GameState.lessonLock = false;
      }

      this.selected = true;
      Unit.target = this;
      Unit.idleTicks = 0;
      if (Unit.nextLeader != null) {
         Unit.nextLeader = null;
         Unit.idleTicks = 3;
      }

      if (this.arena.mode == 0) {
         this.makeLeader();
      }

      clearGarrison();
      int best = 334848;
      Unit nearest = null;

      for(int i = 0; i < 11; ++i) {
         Unit home = GameState.active2.units[i];
         if (i != 0 && this.arena.mode == 1 && home.state == 0 && (nearest == null || home.distance < best)) {
            nearest = home;
            best = home.distance;
         }

         if (GameState.activeUnit != this || GameState.phase == 0) {
            home.turnDir = -1;
            home.order = -1;
            home.task = -1;
            home.turning = false;
            if (home.captive) {
               home.idleTimer = 0;
               home.arena.needsReplan[home.index] = true;
               home.captive = false;
            }

            Unit away = GameState.activeAi.units[i];
            away.turnDir = -1;
            away.order = -1;
            away.task = -1;
            if (away.captive) {
               away.idleTimer = 0;
               away.arena.needsReplan[away.index] = true;
               away.captive = false;
            }
         }
      }

      if (nearest != null) {
         nearest.makeLeader();
      }

      if (Unit.hostage == this && GameState.isOffside(this)) {
         GameState.markedUnit = this;
         GameState.applyAction(6, 1 - this.arena.side, this.posX, this.posY);
         GameCanvas.incrementHits(this.arena.side, 5);
      } else {
         Unit.hostage = null;
      }

   }

   public void releaseSelection() {
      if (GameState.lastAction == 40 && this.arena.side == 1 && GameCanvas.isKeyHeld(2048)) {
         GameState.showHints = true;
      }

      if (Unit.target == this) {
         lastDir = -1;
         if (this.index == 0) {
            Actor.frozen = false;
            Actor.towing = false;
         } else {
            Actor.towing = false;
         }
      }

      if (this.index != 0) {
         Unit.pendingTarget = Unit.target;
      }

      this.selected = false;
      Unit.prevTarget = Unit.target;
      Unit.target = null;
      Unit.nextLeader = null;
      Unit.alertCount = 0;
      actionPhase = 0;
   }

   public void garrison() {
      if (!this.garrisoned) {
         if (bases[this.arena.side] != null) {
            bases[this.arena.side].garrisoned = false;
         }

         this.garrisoned = true;
         this.garrisonState = 1;
         if (bases[this.arena.side] != this && GameState.isOffside(this)) {
            Unit.hostage = this;
         }

         bases[this.arena.side] = this;
         this.arena.aimDirection2 = 0;
         this.pushMode = 0;
         this.moving = false;
         this.pendingHold = true;
         if (this.arena.engaged) {
            int roll = GameCanvas.randomRange(0, 99);
            int tactic;
            if (this.arena.side == GameState.buf) {
               if (Unit.prevTarget != null && Unit.prevTarget.index == 0 || GameCanvas.phase2 == 6 && GameState.lastAction == 11) {
                  tactic = 0;
               } else if (roll < 20) {
                  tactic = 3;
               } else if (roll < 40) {
                  tactic = 4;
               } else if (roll < 60) {
                  tactic = 2;
               } else if (roll < 80) {
                  tactic = 1;
               } else {
                  tactic = 0;
               }
            } else if (Unit.prevTarget != null && (Unit.prevTarget.index == 0 || Unit.prevTarget.inEdge())) {
               tactic = 0;
            } else {
               tactic = 0;
            }

            this.arena.chooseMoveMode(tactic);
            int angle = angleOf(this.arena.cooldown3 - this.posX, this.arena.cursorY - this.posY);
            if (this.arena.mode == 0 && angleDiff(this.dir, angle) != 0) {
               this.setHeading(angle);
            }
         }
      }

   }

   public static void clearGarrison() {
      if (bases[0] != null) {
         bases[0].garrisoned = false;
         bases[0].garrisonState = 0;
         bases[0] = null;
      }

      if (bases[1] != null) {
         bases[1].garrisoned = false;
         bases[1].garrisonState = 0;
         bases[1] = null;
      }

   }

   static int computeApproachTicks(int speed, int x, int y, int destX, int destY) {
      int ticks = 0;
      int radius = (speed >> 1) + 256;
      setSpeedVelocityTo(speed, destX - x, destY - y);
      int len = GameCanvas.isoProject(moveDx, moveDy);
      if (len != 0) {
         int scaled = speed * 480 >> 8;
         moveDx = moveDx * scaled / len;
         moveDy = moveDy * scaled / len;
         radius = radius * scaled / len;
      }

      while(GameCanvas.approxLength(destX - x, destY - y) > radius) {
         x += moveDx;
         y += moveDy;
         ++ticks;
      }

      return ticks;
   }

   public void updateGarrison(int wanted) {
      if (wanted != -1) {
         this.setOrder(wanted);
      }

      if (GameCanvas.phase2 == 6 && GameState.lastAction >= 33) {
         return;
      }

      switch(this.garrisonState) {
      case 1:
         boolean fast = false;
         if (!this.arena.engaged) {
            int landX = Actor.playerActor.lastGroundX;
            int landY = Actor.playerActor.lastGroundY;
            if ((Actor.mode2 == 1 || Actor.mode2 == 10) && this.arena.tacticMode == 1) {
               this.arena.chooseMoveMode(1);
               landX = this.arena.homeX;
               landY = this.arena.frameCounter;
            }

            int prevX = Actor.pathX[0];
            int prevY = Actor.pathY[0];
            int k;
            for(k = 1; k < 100; ++k) {
               int px = Actor.pathX[k];
               int py = Actor.pathY[k];
               if (px == prevX && py == prevY && px == prevX || GameCanvas.sameSide(landX, landY, px, py, prevX, prevY)) {
                  break;
               }

               prevX = px;
               prevY = py;
            }

            // result unused, but the call leaves moveDx/moveDy set
            computeApproachTicks(this.speed, this.posX, this.posY, Actor.playerActor.lastGroundX, Actor.playerActor.lastGroundY);
            if (Actor.grounded) {
               if (Actor.mode2 != 0) {
                  this.moveToWith(Actor.playerActor.lastGroundX, Actor.playerActor.lastGroundY, true);
               } else {
                  this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
               }
            } else {
               this.moveToWith(landX, landY, false);
            }

            this.garrisonState = 2;
            break;
         }

         int ticks = computeApproachTicks(this.speed, this.posX, this.posY, this.arena.homeX, this.arena.frameCounter) + this.arena.lastTarget;
         if (ticks > this.arena.moveCount) {
            ticks = computeApproachTicks(this.runSpeed, this.posX, this.posY, this.arena.homeX, this.arena.frameCounter) + this.arena.lastTarget;
            fast = true;
         }

         if (ticks < this.arena.moveCount) {
            --this.arena.moveCount;
            break;
         }

         if (ticks == this.arena.moveCount) {
            this.moveToWith(this.arena.homeX, this.arena.frameCounter, fast);
         } else {
            this.moveToWith(GameCanvas.clamp(Actor.playerActor.lastGroundX, -135168, 135168), GameCanvas.clamp(Actor.playerActor.lastGroundY, -86016, 86016), true);
            this.arena.engaged = false;
            this.arena.aimDirection2 = 0;
         }

         this.arena.moveCount = -1;
         this.garrisonState = 4;
         break;
      case 2:
         if (this.arrived) {
            if (this.dir != this.heading && this.targetDir != this.heading && !this.isInZone(4) && !this.shouldEngage()) {
               this.setHeading(-1);
            }

            this.garrisonState = 3;
            break;
         }

         if (Actor.grounded) {
            if (Actor.mode2 != 0) {
               this.moveToWith(Actor.playerActor.lastGroundX, Actor.playerActor.lastGroundY, true);
               break;
            }

            this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
         }
         break;
      case 3:
         if (!this.frameDone && !this.loops) {
            break;
         }

         this.garrisonState = 4;
         break;
      case 4:
         if (Actor.grounded) {
            if (Actor.mode2 == 0 && Actor.mode2 != 6) {
               this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
               break;
            }

            this.moveToWith(Actor.playerActor.lastGroundX, Actor.playerActor.lastGroundY, true);
            break;
         }

         if (this.isPlayer) {
            if (Actor.mode2 == 6) {
               this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, true);
               break;
            }

            if (Actor.mode2 == 0 && wanted != -1 && sameDirection(wanted, this.heading)) {
               this.moveToWith(Actor.playerActor.posX, Actor.playerActor.posY, false);
            }
         }
         break;
      default:
         break;
      }

   }

   public void setAnim(int anim) {
      this.currentAnim = anim;
      this.loops = this.currentAnim == 0 || this.currentAnim == 1 || this.currentAnim == 23 || this.currentAnim == 24 || this.currentAnim == 33 || this.currentAnim == 34 || this.currentAnim == 37 || this.currentAnim == 39 || this.currentAnim == 61 || this.currentAnim == 62 || this.currentAnim == 57 || this.currentAnim == 32 || this.currentAnim == 56;
      int frame = 0;
      switch(anim) {
      case 0:
         if (this.index == 0) {
            frame = 10;
            break;
         }

         if (GameState.phase == 0) {
            frame = 0;
            break;
         }

         if (this.arena.side == GameState.activeLane && this.index == GameState.aiLevel && GameState.defaultLine >= 5 && GameState.defaultLine != 12) {
            frame = GameState.phase == 3 ? 161 : 156;
         }
         break;
      case 1:
      case 34:
         frame = 79;
         break;
      case 4:
      case 5:
         if (this.selected) {
            if (this.maxY == 0) {
               frame = 56;
               break;
            }

            if (this.maxY == 3) {
               frame = 64;
               break;
            }

            frame = 60;
         }
         break;
      case 6:
      case 7:
         if (this.selected) {
            if (this.maxY == 0) {
               frame = 68;
               break;
            }

            if (this.maxY == 3) {
               frame = 74;
               break;
            }

            frame = 71;
            break;
         }

         frame = 120;
         break;
      case 8:
      case 9:
         frame = 147;
         break;
      case 10:
         if (this.maxY == 0) {
            frame = 36;
            break;
         }

         if (this.maxY == 3) {
            frame = 46;
            break;
         }

         frame = 41;
         break;
      case 11:
         if (this.arena.mode == 0 && actionLevel >= 3) {
            frame = 189;
            break;
         }

         if (selectedUnits[this.arena.side] != null && selectedUnits[this.arena.side] != this) {
            frame = 189;
            break;
         }

         frame = 16;
         break;
      case 12:
         frame = 115;
         break;
      case 13:
         frame = GameCanvas.randomRange(0, 1) == 0 ? 89 : 94;
         break;
      case 14:
         frame = 51;
         break;
      case 15:
         frame = 110;
         this.needsEffect = true;
         break;
      case 16:
         frame = 100;
         break;
      case 17:
         frame = 142;
         break;
      case 18:
         if (this.holdType > 0) {
            frame = 194;
            break;
         }

         frame = 189;
         break;
      case 19:
      case 20:
         frame = 123;
         break;
      case 21:
      case 22:
         frame = 131;
         break;
      case 23:
         frame = 11;
         break;
      case 24:
         frame = 84;
         break;
      case 25:
      case 26:
         frame = 127;
         break;
      case 27:
      case 28:
         frame = 134;
         break;
      case 29:
      case 30:
         if (this.maxY == 0) {
            frame = 21;
            break;
         }

         if (this.maxY == 3) {
            frame = 31;
            break;
         }

         frame = 26;
         break;
      case 31:
         frame = 137;
         break;
      case 32:
         frame = 151;
         break;
      case 33:
         frame = 165;
         break;
      case 35:
         frame = 174;
         break;
      case 36:
         frame = 176;
         break;
      case 37:
         frame = 167;
         break;
      case 38:
         frame = 172;
         break;
      case 39:
         frame = 156;
         break;
      case 40:
         frame = 213;
         break;
      case 41:
         frame = 218;
         break;
      case 42:
         frame = 5;
         break;
      case 46:
         frame = 163;
         break;
      case 47:
         frame = 186;
         break;
      case 48:
         frame = GameCanvas.randomRange(0, 3) == 0 ? 270 : 272;
         break;
      case 49:
         frame = 265;
         break;
      case 50:
         frame = 181;
         break;
      case 53:
         frame = 199;
         break;
      case 54:
         frame = 249;
         break;
      case 55:
         frame = 206;
         break;
      case 56:
         frame = 275;
         break;
      case 57:
         frame = 256;
         break;
      case 60:
         frame = 239;
         break;
      case 61:
         frame = 244;
         break;
      case 62:
         if (this.turnDir < 0) {
            frame = 229;
            break;
         }

         frame = 224;
         break;
      case 63:
         frame = 208;
         break;
      case 64:
         frame = 219;
         break;
      case 71:
         frame = 262;
         this.loops = true;
         break;
      case 72:
         frame = 260;
         this.loops = true;
         break;
      case 80:
         frame = 258;
         break;
      case 90:
         frame = 105;
         this.needsEffect = true;
         break;
      case 91:
         frame = 234;
         break;
      case 102:
         frame = 0;
         break;
      case 103:
      case 104:
         frame = 21;
         break;
      case 107:
         if (this.selected) {
            frame = 5;
            break;
         }

         frame = 137;
         break;
      case 108:
         frame = 17;
         break;
      case 109:
         frame = 19;
         break;
      case 110:
         frame = 25;
         break;
      default:
         break;
      }

      if (this.index == 0 && this != Actor.playerVehicle) {
         if (this.selected && (anim == 0 || anim == 1)) {
            Actor.frozen = false;
         }

         SpriteSheet sheet;
         if (anim > 0 && anim < 100) {
            sheet = SpriteSheet.sheets[0];
         } else if (anim == 107 && !this.selected) {
            sheet = SpriteSheet.sheets[0];
         } else {
            sheet = SpriteSheet.sheets[1];
         }

         if (this.sprite != sheet) {
            this.dirChanged = true;
            this.sprite = sheet;
         }
      }

      int offset = this.dir - 1 & 7;
      boolean mirrored = offset > 4;
      boolean apply = true;
      switch(anim) {
      case 0:
         if (frame == 161) {
            if (this.posY > 0) {
               mirrored = true;
            } else {
               mirrored = false;
               frame = 162;
            }

            offset = 0;
            break;
         }

         if (mirrored) {
            offset = 8 - offset;
         }
         break;
      case 1:
      case 10:
      case 11:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 23:
      case 24:
      case 29:
      case 30:
      case 31:
      case 32:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
      case 49:
      case 50:
      case 60:
      case 61:
      case 63:
      case 90:
      case 91:
      case 102:
      case 107:
         if (mirrored) {
            offset = 8 - offset;
         }
         break;
      case 4:
      case 9:
      case 19:
      case 25:
         offset >>= 1;
         mirrored = false;
         break;
      case 5:
      case 8:
      case 20:
      case 26:
         offset = 4 - (offset >> 1) & 3;
         mirrored = true;
         break;
      case 6:
      case 7:
      case 21:
      case 22:
      case 27:
      case 28:
         if (mirrored) {
            offset = 8 - offset >> 1;
            break;
         }

         offset >>= 1;
         break;
      case 13:
         if (Actor.playerActor.velY < 0) {
            if (offset != 2 && offset != 6 || frame != 94) {
               if (offset == 1 || offset == 7) {
                  offset ^= 2;
               }
            } else {
               frame = 99;
               offset = offset == 2 ? 0 : 8;
            }
         } else if (Actor.playerActor.velY > 0 && (offset == 3 || offset == 5)) {
            offset ^= 2;
         }

         if (mirrored) {
            offset = 8 - offset;
         }
         break;
      case 33:
      case 35:
      case 38:
      case 46:
      case 48:
      case 53:
      case 56:
         mirrored = this.dir > 4 || this.dir == 0;
         if (this.dir > 2 && this.dir < 7) {
            offset = 1;
            break;
         }

         offset = 0;
         break;
      case 41:
      case 42:
      case 71:
         offset = 0;
         mirrored = false;
         break;
      case 47:
         mirrored = this.dir > 0 && this.dir < 5;
         // falls through to share the frame offset with 55
      case 55:
         if (this.dir > 2 && this.dir < 7) {
            offset = 0;
         } else {
            offset = 1;
         }
         break;
      case 54:
         offset = 0;
         break;
      case 57:
         offset = 0;
         mirrored = false;
         if (this.dir == 2) {
            frame = 256;
            break;
         }

         if (this.dir == 6) {
            frame = 257;
            break;
         }

         if (this.dir == 0) {
            frame = 256;
            mirrored = true;
         }
         break;
      case 62:
         if (mirrored) {
            if (this.turnDir < 0) {
               frame = 224;
            } else {
               frame = 229;
            }

            offset = 8 - offset;
         }
         break;
      case 64:
         offset = offset + 4 & 7;
         mirrored = offset > 4;
         if (mirrored) {
            offset = 8 - offset;
         }
         break;
      case 72:
         offset = 0;
         mirrored = true;
         break;
      case 80:
         offset = this.dir == 2 ? 0 : 1;
         mirrored = this.dir == 6;
         break;
      case 100:
      case 105:
         frame = this.posX > 0 ? 16 : 15;
         offset = 0;
         mirrored = this.posX <= 0;
         break;
      case 101:
      case 106:
         frame = this.posX < 0 ? 15 : 16;
         offset = 0;
         mirrored = this.posX >= 0;
         break;
      case 103:
         offset /= 2;
         mirrored = false;
         break;
      case 104:
         offset = 4 - (offset >> 1) & 3;
         mirrored = true;
         break;
      case 108:
      case 109:
      case 110:
         offset = 0;
         if (mirrored) {
            ++frame;
         }
         break;
      default:
         apply = false;
         break;
      }

      if (apply) {
         if (this.mirrorX != mirrored) {
            this.dirChanged = true;
         }

         this.mirrorX = mirrored;
         this.setFrameRange(frame + offset, this.dirChanged);
         this.dirChanged = false;
      }

   }

   public boolean isBehind(int x, int y) {
      int dx = x - this.posX;
      int dy = y - this.posY;
      switch(this.dir) {
      case 0:
         return dy > 0;
      case 1:
         return dy > dx;
      case 2:
         return dx < 0;
      case 3:
         return dy < -dx;
      case 4:
         return dy < 0;
      case 5:
         return dy < dx;
      case 6:
         return dx > 0;
      case 7:
         return dy > -dx;
      default:
         return false;
      }
   }

   public boolean isOnRight(int x, int y, int direction) {
      int dx = x - this.posX;
      int dy = y - this.posY;
      switch(direction) {
      case 0:
         return dx > 0;
      case 1:
         return dy > -dx;
      case 2:
         return dy > 0;
      case 3:
         return dy > dx;
      case 4:
         return dx < 0;
      case 5:
         return dy < -dx;
      case 6:
         return dy < 0;
      case 7:
         return dy < dx;
      default:
         return false;
      }
   }

   public static int angleOf(int dx, int dy) {
      if (dx == 0) {
         return dy > 0 ? 4 : 0;
      }

      if (dy == 0) {
         return dx > 0 ? 2 : 6;
      }

      int slope = (dy << 8) / dx;
      if (slope < 0) {
         slope = -slope;
      }

      if (slope <= 106) {
         return dx > 0 ? 2 : 6;
      }

      if (slope >= 618) {
         return dy > 0 ? 4 : 0;
      }

      if (dx > 0) {
         return dy > 0 ? 3 : 1;
      }

      return dy > 0 ? 5 : 7;
   }

   public static int angleDiff(int from, int to) {
      int d = to - from;
      if (d > 4) {
         return d - 7 - 1;
      }

      if (d < -3) {
         return d + 7 + 1;
      }

      return d;
   }

   public static boolean sameDirection(int a, int b) {
      int d = b - a;
      return d < 2 && d > -2 || d == 7 || d == -7;
   }

   public static boolean farDirection(int a, int b) {
      int d = b - a;
      return d < 3 && d > -3 || d > 5 || d < -5;
   }

   public static void setVelocity(int length, int direction) {
      switch(direction) {
      case 0:
         moveDx = 0;
         moveDy = -length;
         break;
      case 1:
         moveDx = length * 362 >> 9;
         moveDy = -moveDx;
         break;
      case 2:
         moveDx = length;
         moveDy = 0;
         break;
      case 3:
         moveDx = moveDy = length * 362 >> 9;
         break;
      case 4:
         moveDx = 0;
         moveDy = length;
         break;
      case 5:
         moveDy = length * 362 >> 9;
         moveDx = -moveDy;
         break;
      case 6:
         moveDx = -length;
         moveDy = 0;
         break;
      case 7:
         moveDx = -(length * 362 >> 9);
         moveDy = moveDx;
         break;
      default:
         break;
      }

   }

   public static void setSpeedVelocityTo(int speedVal, int dx, int dy) {
      int len = GameCanvas.approxLength(dx, dy);
      if (len == 0) {
         moveDy = 0;
         moveDx = 0;
      } else {
         moveDx = speedVal * dx / len;
         moveDy = speedVal * dy / len;
      }

   }

   public static void setSpeedVelocity(int speedVal, int direction) {
      setVelocity(speedVal, direction);
      int scaled = speedVal * 480 >> 8;
      int len = GameCanvas.isoProject(moveDx, moveDy);
      if (len != 0) {
         moveDx = moveDx * scaled / len;
         moveDy = moveDy * scaled / len;
      }

   }

   public static int velocityAlong(int speedVal, int dx, int dy, int radius) {
      setSpeedVelocityTo(speedVal, dx, dy);
      int scaled = speedVal * 480 >> 8;
      int len = GameCanvas.isoProject(moveDx, moveDy);
      if (len != 0) {
         moveDx = moveDx * scaled / len;
         moveDy = moveDy * scaled / len;
         if (radius != 0) {
            return radius * scaled / len;
         }
      }

      return 0;
   }

   public boolean inEdge() {
      return (this.arena.mirrored ? this.posX >= 48128 : this.posX <= -48128) && (this.posY >= 24064 || this.posY <= -24064);
   }

   public static boolean isMoveAnim(int anim) {
      return anim >= 2 && anim <= 9;
   }

   public void claim() {
      selectedUnits[this.arena.side] = this;
      lastX[this.arena.side] = this.posX;
      this.visible = true;
      this.subMode = 1;
      this.mode = 1;
      this.frameDone = true;
      this.targetDir = this.arena.rotateDir(2);
      this.dir = this.arena.rotateDir(2);
   }

   private void updateEffects() {
      if (GameCanvas.difficulty2 == 2) {
         if (this.currentAnim == 15) {
            int off = this.drawIndex * 8;
            this.drawBuffer[off + 0] = 13;
            int kind;
            if (this.dir == 4) {
               kind = 3;
            } else if (this.dir != 2 && this.dir != 3 && this.dir != 7) {
               kind = 2;
            } else {
               kind = 4;
            }

            this.drawBuffer[off + 1] = (byte)kind;
            this.drawBuffer[off + 2] = (byte)(SpriteSheet.sheets[13].frameGroups[kind] & 255);
            this.drawBuffer[off + 3] = 0;
            GameCanvas.toScreen(this.posX, this.posY, this.posZ);
            this.drawBuffer[off + 4] = (byte)(GameCanvas.targetX & 255);
            this.drawBuffer[off + 5] = (byte)(GameCanvas.targetX >> 8 & 255);
            this.drawBuffer[off + 6] = (byte)(GameCanvas.targetY & 255);
            this.drawBuffer[off + 7] = (byte)(GameCanvas.targetY >> 8 & 255);
            this.drawIndex = (this.drawIndex + 1) % 4;
         } else if (this.frameCount++ % 4 == 0 && (this.velX != 0 || this.velY != 0)) {
            int off = this.drawIndex * 8;
            this.drawBuffer[off + 0] = 13;
            this.drawBuffer[off + 1] = 6;
            this.drawBuffer[off + 2] = (byte)(SpriteSheet.sheets[13].frameGroups[6] & 255);
            this.drawBuffer[off + 3] = 0;
            GameCanvas.toScreen(this.posX, this.posY, this.posZ);
            this.drawBuffer[off + 4] = (byte)(GameCanvas.targetX & 255);
            this.drawBuffer[off + 5] = (byte)(GameCanvas.targetX >> 8 & 255);
            this.drawBuffer[off + 6] = (byte)(GameCanvas.targetY & 255);
            this.drawBuffer[off + 7] = (byte)(GameCanvas.targetY >> 8 & 255);
            this.drawIndex = (this.drawIndex + 1) % 4;
         }
      } else if (GameCanvas.difficulty2 == 1 && this.frameCount++ % 4 == 0 && (this.velX != 0 || this.velY != 0)) {
         int off = this.drawIndex * 8;
         this.drawBuffer[off + 0] = 13;
         this.drawBuffer[off + 1] = 0;
         this.drawBuffer[off + 2] = (byte)(SpriteSheet.sheets[13].frameGroups[0] & 255);
         this.drawBuffer[off + 3] = 0;
         GameCanvas.toScreen(this.posX, this.posY, this.posZ);
         this.drawBuffer[off + 4] = (byte)(GameCanvas.targetX & 255);
         this.drawBuffer[off + 5] = (byte)(GameCanvas.targetX >> 8 & 255);
         this.drawBuffer[off + 6] = (byte)(GameCanvas.targetY & 255);
         this.drawBuffer[off + 7] = (byte)(GameCanvas.targetY >> 8 & 255);
         this.drawIndex = (this.drawIndex + 1) % 4;
      }

      if (this.needsEffect) {
         this.effectIndex = GameCanvas.effectSlot++;
         if (GameCanvas.effectSlot >= 10) {
            GameCanvas.effectSlot = 0;
         }

         int off = this.effectIndex * 4;
         int mirrorBit = 0;
         int offset = this.dir - 1 & 7;
         if (offset > 4) {
            offset = 8 - offset;
            mirrorBit |= 64;
         }

         GameCanvas.particleData[off] = 0 + offset | mirrorBit;
         GameCanvas.particleData[off + 1] = 0;
         this.needsEffect = false;
      }

      if (this.effectIndex >= 0 && (this.currentAnim == 15 || this.currentAnim == 90)) {
         int off = this.effectIndex * 4;
         if (GameCanvas.particleData[off + 1] < 4) {
            GameCanvas.toScreen(this.posX, this.posY, this.posZ);
            GameCanvas.particleData[off + 2] = GameCanvas.targetX;
            GameCanvas.particleData[off + 3] = GameCanvas.targetY;
         }
      }

      if (!this.showTrails) {
         for(int i = 0; i < 4; ++i) {
            this.drawBuffer[i * 8] = -1;
         }
      }

   }

   public void draw(Graphics g2, int ox, int oy) {
      for (int i = 0; i < 4; i++) {
         int off = i * 8;
         if (this.drawBuffer[off + 0] < 0) {
            continue;
         }
         SpriteSheet sh = SpriteSheet.sheets[this.drawBuffer[off + 0]];
         if (this.drawBuffer[off + 3] < this.drawBuffer[off + 2]) {
            int fr = this.drawBuffer[off + 1] & 0x3F;
            int fl = (this.drawBuffer[off + 1] & 0xC0) >> 6;
            sh.drawFrame(g2, fr, this.drawBuffer[off + 3]++,
               (this.drawBuffer[off + 4] & 0xFF)
                  + (this.drawBuffer[off + 5] << 8) - GameCanvas.viewX,
               (this.drawBuffer[off + 6] & 0xFF)
                  + (this.drawBuffer[off + 7] << 8) - GameCanvas.viewY,
               fl,
               0, 0);
         }
      }
   }
}
