package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
	{
		public static SplashScreen engine;
		public static GameCanvas instance;
		public static Thread gameThread;
		public static Graphics graphics;
		public static boolean running = true;
		public static int frameCount;
		public static int keyState;
		public static int[] keyCodes;
		public static int keyPressed;
		public static byte[][][] levelTables;
		public static byte[] resourceData;
		public static int[] palette;
		public static SpriteSet[] spriteSets = new SpriteSet[3];
		public static int menuIndex;
		public static int score;
		public static byte[] saveData;
		public static boolean boardDirty;
		public static int controlState;
		public static int menuSelection;
		public static int menuCount;
		public static int gameMode;
		public static int menuTimer;
		public static int loadProgress;
		public static int optionValue;
		public static boolean paused;
		public static boolean soundEnabled;
		public static boolean vibrationEnabled;
		public static int screenState;
		public static boolean showHelp;
		public static boolean keyRepeat;
		public static int progressPercent;
		int paintCount = 0;
		public static int idleTimer = 0;
		public static int[] highScores;
		public static int shotCount;
		static Sprite[] sprites = new Sprite[60];
		static EffectSlot[] slots = new EffectSlot[5];
		public static int spriteCount;
		public static short[] specialTypes;
		public static int boardX;
		public static int boardY;
		public static int levelTime;
		public static Sprite shooterSprite;
		public static int levelSpeed;
		public static int levelDelay;
		public static int levelBonus;
		public static int scoreX;
		public static int scoreY;
		public static int levelX;
		public static int levelY;
		public static int timeX;
		public static int timeY;
		public static int barX;
		public static int barY;
		public static int barWidth;
		public static Sprite messageSprite;
		public static boolean screenShake;
		public static Image textImage;
		public static int[] textPixels;
		static Image[] images = new Image[18];
		public static Sprite creature;
		public static int creatureState;
		public static int lastCreatureState;
		public static int creatureX;
		public static int creatureY;
		public static int creatureSize;
		public static int attackState;
		public static int targetSlot;
		public static int attackChance;
		public static int pathShield;
		public static int creatureHealth;
		public static int stage;
		public static int pathIndex;
		public static int waitFrames;
		public static int moveFrame;
		public static int moveFrames;
		public static int fromNode;
		public static int toNode;
		public static boolean targetFound;
		public static int creatureEnergy;
		public static int stateTimer;
		public static int actionTimer;
		public static int resumeState;
		public static int returnState;
		public static int stateBeforeEat;
		static int[] pathX = new int[16];
		static int[] pathY = new int[16];
		static int[] pathLengths = new int[3];
		static byte[][] pathNodes = new byte[3][12];
		static short[][] pathWaits = new short[3][12];
		static short[][] pathDurations = new short[3][12];
		static byte[][] pathActions = new byte[3][12];
		static byte[][] pathShields = new byte[3][12];
		static byte[][] pathChances = new byte[3][12];
		static int[] stateDurations = new int[3];
		static int[] healthThresholds = new int[3];
		public static int hitDamage;
		public static int energyLoss;
		public static int respawnDelay;
		public static int slotCount;
		static int[] spawnX = new int[3];
		static int[] spawnY = new int[3];
		static int[] respawnTimers = new int[3];
		public static int spawnIndex;
		public static int spawnCycle;
		static int[] spawnKinds = new int[7];
		public static int recolorMask;
		public static int recolorCount;
		public static int recolorMin;
		public static int recolorMax;
		public static boolean exposed;
		public static boolean savedExposed;
		public static boolean hurtWhileDeflecting;
		static Sprite[] pickups = new Sprite[3];
		public static int hitHalfWidth;
		public static int hitHalfHeight;
		public static int levelCount;
		public static byte[] levelColors;
		public static byte[] levelShotsPerRow;
		public static byte[] levelMaxSpecials;
		public static byte[] levelRowsToClear;
		public static byte[] levelDropFrames;
		public static byte[] levelAimFrames;
		public static int[] levelSpecialMask;
		public static byte[] levelSpecialStart;
		public static byte[] levelSpecialReset;
		public static byte[] levelSpecialStep;
		public static byte[] levelSpeeds;
		public static byte[] levelDelays;
		public static byte[] levelBonuses;
		public static byte[][] levelExtras;
		public static byte[][] levelTripleOdds;
		public static byte[][] levelPairOdds;
		public static int rowsPushed;
		public static int rowsCleared;
		public static int pendingRows;
		public static int levelIndex;
		public static int levelNumber;
		public static int specialMeter;
		public static int[] nextRowColors;
		public static Sprite[] previewSprites;
		public static int previewStartX;
		public static int previewRevealStep;
		public static int previewRevealed;
		public static short[] previewOffsets;
		public static byte[] previewSteps;
		public static boolean previewSliding;
		public static int messageDelay;
		public static int slideFrame;

	public static final void updateCreature ()
		{
			if (gameMode != 1)
			{
				return;
			}
			// Checked on every unpaused frame, so states 9 and 10 override the current state.
			if (!paused && creatureHealth <= 0)
			{
				playEvent (50);
				creatureState = 9;
			}
			else if (!paused && creatureEnergy <= 0)
			{
				playEvent (51);
				creatureState = 10;
			}
			boolean stateChanged = lastCreatureState != creatureState;
			lastCreatureState = creatureState;
			switch (creatureState)
			{
				case 0:
				{
					int anim = exposed ? 11 : 0;
					setAnimation (creature, anim);
					creatureX = pathX [fromNode];
					creatureY = pathY [fromNode];
					// The creature stays at its node for waitFrames + 1 frames.
					if (waitFrames-- <= 0)
					{
						creatureState = 1;
					}
					break;
				}
				case 1:
				{
					int anim = exposed ? 12 : 1;
					setAnimation (creature, anim);
					// Searched once per path leg and never while a shot is flying. When several
					// slots are in range, the last slot within 3 px of the creature's x wins.
					if (!targetFound && !Bubble.shotInFlight)
					{
						Bubble target = null;
						int range = 3;
						for (int k = 0; k < slotCount; k++)
						{
							Bubble bubble = slots [k].bubble;
							if (bubble != null && bubble.x >= creatureX - range && bubble.x <= creatureX + range)
							{
								target = bubble;
								targetSlot = bubble.slot;
							}
						}
						if (target != null)
						{
							targetFound = true;
							if (attackChance >= random (100))
							{
								returnState = creatureState;
								actionTimer = 12;
								creatureState = attackState;
							}
						}
					}
					if (moveFrame >= moveFrames)
					{
						nextPathStep ();
						break;
					}
					// 두 경로 노드 사이를 선형 보간
					creatureX = (pathX [toNode] - pathX [fromNode]) * moveFrame / moveFrames;
					creatureX += pathX [fromNode];
					creatureY = (pathY [toNode] - pathY [fromNode]) * moveFrame / moveFrames;
					creatureY += pathY [fromNode];
					moveFrame++;
					break;
				}
				case 2:
					if (!hurtWhileDeflecting)
					{
						setAnimation (creature, 7);
					}
					// Leaves after stateTimer + 2 frames: a timer of 3 is checked as 3, 2, 1, 0,
					// -1. The other "-- < 0" timers count the same way.
					if (stateTimer-- < 0)
					{
						exposed = savedExposed;
						creatureState = resumeState;
						hurtWhileDeflecting = false;
					}
					break;
				case 3:
				{
					setAnimation (creature, 2);
					// One-shot effects of the attack states run only on the frame the state is
					// entered.
					if (stateChanged)
					{
						slots [targetSlot].targeted = true;
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 4:
				{
					setAnimation (creature, 3);
					if (stateChanged)
					{
						playEvent (28);
						break;
					}
					if (isEventFinished (29))
					{
						creatureState = returnState;
					}
					break;
				}
				case 5:
				{
					setAnimation (creature, 4);
					if (stateChanged)
					{
						int remaining = randomBetween (recolorMin, recolorMax);
						while (remaining-- > 0)
						{
							Bubble bubble = Bubble.all [random (Bubble.count)];
							if (bubble != null)
							{
								bubble.prevColor = bubble.color;
								int pick = random (recolorCount);
								bubble.color = nthSetBit (recolorMask, pick + 1);
								// The same bubble may be picked twice. Starts are staggered by
								// remaining << 2, so earlier picks start later. The new color is a
								// set bit of recolorMask taken by 1-based rank, so recolorCount
								// must not exceed its set-bit count.
								bubble.startRecolor (remaining << 2);
							}
						}
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 6:
				{
					setAnimation (creature, 4);
					if (stateChanged)
					{
						int slotIndex = targetSlot;
						EffectSlot slot = slots [slotIndex];
						// Recolors at least 2 of the targeted slot's bubbles, staggered by k << 2.
						int recolored = randomBetween (2, slot.count);
						for (int k = 0; k < recolored; k++)
						{
							Bubble bubble = slot.bubbles [k];
							if (bubble != null)
							{
								bubble.prevColor = bubble.color;
								int pick = random (recolorCount);
								bubble.color = nthSetBit (recolorMask, pick + 1);
								bubble.startRecolor (k << 2);
							}
						}
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 7:
				{
					setAnimation (creature, 5);
					if (stateChanged)
					{
						playEvent (44);
					}
					if (actionTimer-- < 0)
					{
						creatureState = returnState;
					}
					break;
				}
				case 8:
				{
					setAnimation (creature, 13);
					if (stateTimer-- < 0)
					{
						exposed = savedExposed;
						creatureState = stateBeforeEat;
					}
					break;
				}
				case 9:
				{
					setAnimation (creature, 10);
					break;
				}
				case 10:
				{
					setAnimation (creature, 9);
					break;
				}
				default:
					break;
			}
			setPosition (creature, creatureX, creatureY);
			if (!paused && creatureState != 9)
			{
				// A timer of 0 means idle and a positive timer counts down. A dead slot starts at
				// respawnDelay and respawns when the count reaches 0.
				for (int k = 0; k < slotCount; k++)
				{
					if (respawnTimers [k] == 0)
					{
						if (!slots [k].alive)
						{
							respawnTimers [k] = respawnDelay;
						}
					}
					else if (respawnTimers [k] > 0)
					{
						respawnTimers [k]--;
						if (respawnTimers [k] == 0)
						{
							spawnItem (k);
						}
					}
					if (pickups [k] != null && pickups [k].anim == 5 && (pickups [k].flags & 8) == 0 && creatureState != 8)
					{
						Sprite pickup = pickups [k];
						short top = pickup.y;
						int bottom = top + pickup.height;
						int minY = creatureY - hitHalfHeight;
						int maxY = creatureY + hitHalfHeight;
						// The pickup is eaten when its top or bottom edge and its left or right
						// edge fall strictly inside the creature's hit box.
						if (top > minY && top < maxY || bottom > minY && bottom < maxY)
						{
							short left = pickup.x;
							int right = left + pickup.width;
							int minX = creatureX - hitHalfWidth;
							int maxX = creatureX + hitHalfWidth;
							if (left > minX && left < maxX || right > minX && right < maxX)
							{
								pickups [k] = null;
								stateTimer = stateDurations [stage];
								stateBeforeEat = creatureState;
								creatureState = 8;
							}
						}
					}
				}
			}
		}

	public static final void damageCreature (int damage)
		{
			creatureHealth -= damage;
			// The last k whose threshold the health has reached wins, so with descending
			// thresholds stage becomes the deepest one reached.
			for (int k = 0; k < 3; k++)
			{
				if (creatureHealth <= healthThresholds [k])
				{
					stage = k;
				}
			}
			stateTimer = stateDurations [stage];
			// A hit while eating resumes the state held before eating; if that was state 2,
			// resumeState is kept, because resuming into state 2 would leave the creature stuck
			// there, since case 2 only resumes to resumeState.
			if (creatureState != 8 || stateBeforeEat != 2)
			{
				resumeState = creatureState == 8 ? stateBeforeEat : creatureState;
			}
			creatureState = 2;
			savedExposed = exposed;
			exposed = false;
			screenShake = true;
		}

	public static final void checkCreatureHit (Bubble bubble)
		{
			if (creatureState == 9)
			{
				return;
			}
			int size = creatureSize;
			int half = size >> 1;
			// A bubble only counts once the creature's lower edge (creatureY + hitHalfHeight) is
			// past y 25.
			if (bubble.intersects (creatureX - half, creatureY - half, size, size) && creatureY + hitHalfHeight > 25)
			{
				// 방어 중이면 버블을 튕겨낸다
				if (!exposed && creatureState != 8 || creatureState == 2)
				{
					byte anim = creature.anim;
					// Deflecting during animation 7 restarts the hurt timer. It also sets
					// hurtWhileDeflecting, so state 2 stops forcing animation 7 and the creature
					// returns to animation 0 after the deflect animation.
					if (anim == 7)
					{
						anim = 0;
						hurtWhileDeflecting = true;
						stateTimer = stateDurations [stage];
					}
					setAnimationMode (creature, 6, 1);
					setNextAnimation (creature, anim, 2);
					bubble.slot = -2;
					bubble.velocity >>= 1;
					bubble.traveled = 0;
					bubble.flags |= 0x100000;
				}
				else
				{
					if (hitDamage > 0)
					{
						damageCreature (hitDamage);
					}
					else
					{
						// With hitDamage 0, a hit makes the creature eat for the current stage's
						// duration instead.
						stateTimer = stateDurations [stage];
						stateBeforeEat = creatureState;
						creatureState = 8;
					}
					Bubble.hitCreature = true;
					Bubble.pop (bubble, 0, false);
				}
			}
		}

	public static final void onSlotBubbleLost (Bubble bubble)
		{
			clearSlot (bubble.slot);
			// Energy at or below 0 switches the creature to state 10 on its next unpaused update.
			creatureEnergy -= energyLoss;
		}

	public static final void updateCreatureEffects ()
		{
		}

	public static final void spawnItem (int slot)
		{
			spawnIndex++;
			// The index advances before use, so from spawnIndex 0 the first spawn uses entry 1.
			// spawnCycle must be 1..7 to stay within spawnKinds.
			spawnIndex %= spawnCycle;
			int x = spawnX [slot];
			int y = spawnY [slot];
			int kind = spawnKinds [spawnIndex];
			spawnAt (spawnIndex, slot, x << 16, y << 16);
		}

	public static final void nextPathStep ()
		{
			int currentStage = stage;
			// pathIndex -1 marks the first step, which starts at node 0; later steps start where
			// the previous leg ended. The modulo also wraps pathIndex after a switch to a shorter
			// stage path.
			fromNode = pathIndex == -1 ? 0 : toNode;
			pathIndex++;
			pathIndex %= pathLengths [currentStage];
			toNode = pathNodes [currentStage][pathIndex];
			creatureState = 0;
			attackState = pathActions [currentStage][pathIndex];
			pathShield = pathShields [currentStage][pathIndex];
			attackChance = pathChances [currentStage][pathIndex];
			waitFrames = toFrames (pathWaits [currentStage][pathIndex]);
			moveFrame = 0;
			moveFrames = toFrames (pathDurations [currentStage][pathIndex]);
			targetFound = false;
			// Shield 0 leaves the creature open to damage instead of deflecting.
			exposed = pathShield == 0;
		}

	public static final void loadLevels (DataInputStream stream)
		{
			try
			{
				byte rowCount = stream.readByte ();
				levelCount = stream.readInt ();
				// Tables hold 20 levels; a levelCount above 20 throws inside the loop, and the
				// empty catch drops the rest of the load.
				levelColors = new byte[20];
				levelShotsPerRow = new byte[20];
				levelMaxSpecials = new byte[20];
				levelRowsToClear = new byte[20];
				levelDropFrames = new byte[20];
				levelAimFrames = new byte[20];
				levelSpecialMask = new int[20];
				levelSpecialStart = new byte[20];
				levelSpecialReset = new byte[20];
				levelSpecialStep = new byte[20];
				levelSpeeds = new byte[20];
				levelDelays = new byte[20];
				levelBonuses = new byte[20];
				levelExtras = new byte[20][];
				levelPairOdds = new byte[20][6];
				levelTripleOdds = new byte[20][4];
				for (int k = 0; k < levelCount; k++)
				{
					levelColors [k] = stream.readByte ();
					levelShotsPerRow [k] = stream.readByte ();
					levelMaxSpecials [k] = stream.readByte ();
					levelRowsToClear [k] = stream.readByte ();
					// toFrames results are cast to byte, so they must fit -128..127.
					levelDropFrames [k] = (byte) toFrames (stream.readInt ());
					levelAimFrames [k] = (byte) toFrames (stream.readInt ());
					levelSpecialMask [k] = stream.readInt ();
					levelSpecialStart [k] = stream.readByte ();
					levelSpecialReset [k] = stream.readByte ();
					levelSpecialStep [k] = stream.readByte ();
					levelSpeeds [k] = stream.readByte ();
					levelDelays [k] = stream.readByte ();
					levelBonuses [k] = stream.readByte ();
					int extraLength = stream.readInt ();
					levelExtras [k] = new byte[extraLength];
					for (int j = 0; j < extraLength; j++)
					{
						levelExtras [k][j] = stream.readByte ();
					}
					levelTripleOdds [k][0] = stream.readByte ();
					levelTripleOdds [k][1] = stream.readByte ();
					levelTripleOdds [k][2] = stream.readByte ();
					levelTripleOdds [k][3] = stream.readByte ();
					levelPairOdds [k][0] = stream.readByte ();
					levelPairOdds [k][1] = stream.readByte ();
					levelPairOdds [k][2] = stream.readByte ();
					levelPairOdds [k][3] = stream.readByte ();
					levelPairOdds [k][4] = stream.readByte ();
					levelPairOdds [k][5] = stream.readByte ();
				}
				levelIndex = 0;
				levelNumber = 0;
				pendingRows = 0;
				rowsCleared = 0;
				// Builds filler row 0 over columns -5..5, with its centre anchored at (111, 17).
				createBubble (42, 0, 0, 0, 8388864, 111, 17);
				for (int k = 1; k <= 5; k++)
				{
					createBubble (42, 0, k, 0, 8388864, 0, 0);
					createBubble (42, 0, -k, 0, 8388864, 0, 0);
				}
				rowsPushed = 0;
				// startLevel must run before the pushes, since pushRow reads levelIndex tables.
				// pendingRows is 0 here, so these rows get random colors.
				startLevel (0);
				for (int k = 0; k < rowCount; k++)
				{
					pushRow ();
				}
				SpriteSet set = loadSpriteSet (69);
				nextRowColors = new int[11];
				generateRowColors ();
				previewSprites = new Sprite[11];
				previewSteps = new byte[11];
				for (int k = 10; k >= 0; k--)
				{
					previewSprites [k] = addSprite (set, 0, 150, 296, nextRowColors [k], 2, 2, true);
					setVisible (previewSprites [k], false);
					previewSteps [k] = 0;
				}
				previewStartX = 13;
				// 4 shots per row gives 11 / 4 + 1 = 3.
				previewRevealStep = 11 / levelShotsPerRow [levelIndex] + 1;
				previewRevealed = -previewRevealStep;
				controlState = 3;
				// 240 x 18 = 4320 pixels of scratch space for createTextImage, dropped right
				// after.
				textImage = Image.createImage (240, 18);
				textPixels = new int[4320];
				images [5] = createTextImage (4108, 1, 0);
				textImage = null;
				textPixels = null;
			}
			catch (Exception ex)
			{
			}
		}

	/** 확률 테이블에서 굴림 값이 속하는 구간의 인덱스를 찾는다 */
	public static final int findOddsIndex (int table, int roll)
		{
			byte[] odds;
			if (table == 0)
			{
				odds = levelTripleOdds [levelIndex];
			}
			else
			{
				odds = levelPairOdds [levelIndex];
			}
			int length = odds.length;
			int index = length >> 1;
			// Walks from the middle toward the interval holding roll, so odds must be ascending.
			// It returns i where odds[i-1] < roll < odds[i] or roll == odds[i], and returns 0 on
			// reaching either end. With {0, 30, 60, 100}, a roll of 45 gives 2, 30 gives 1, 0
			// gives 0, and 150 gives 0.
			while (index != 0 && index != length)
			{
				if (roll < odds [index])
				{
					if (roll > odds [index - 1])
					{
						return index;
					}
					index--;
					continue;
				}
				if (roll == odds [index])
				{
					return index;
				}
				index++;
			}
			return 0;
		}

	/** 다음 줄 11칸의 색을 3연속/2연속 묶음을 섞어 정한다 */
	public static final void generateRowColors ()
		{
			int triples = findOddsIndex (0, random (100));
			int pairs = findOddsIndex (1, random (100));
			int tripleCells = triples * 3;
			int pairCells = pairs * 2;
			// Caps pairs to the cells the triples leave free. For example, two triples use 6
			// cells, which leaves 5, so at most 2 pairs. This reads as (11 - tripleCells) >> 1.
			if (pairs << 1 > 11 - tripleCells)
			{
				pairs = 11 - tripleCells >> 1;
			}
			// Triples go left to right with random gaps. limit starts at 12 minus the triple cells
			// and grows by 3 per triple, so room is kept for the triples still to come.
			int limit = 12 - tripleCells;
			int pos = 0;
			int used = 0;
			for (int k = 0; k < triples; k++)
			{
				int color = random (levelColors [levelIndex]);
				pos += random (limit - pos);
				used |= 7 << pos;
				nextRowColors [pos++] = color;
				nextRowColors [pos++] = color;
				nextRowColors [pos++] = color;
				limit += 3;
			}
			for (int k = 0; k < pairs; k++)
			{
				int color = random (levelColors [levelIndex]);
				int cell;
				// Probes right from a random cell, wrapping at 11, to the first free one. The cap
				// above keeps at least one cell free here. The pair's second cell wraps from 10 to
				// 0.
				for (cell = random (11); (used & 1 << cell) != 0; cell = (cell + 1) % 11)
				{
				}
				int marked = used | 1 << cell;
				nextRowColors [cell++] = color;
				int next = cell == 11 ? 0 : cell;
				used = marked | 1 << next;
				nextRowColors [next] = color;
			}
			// 0x7ff is all 11 cells; any cell not covered by a triple or pair gets its own random
			// color.
			if ((used ^ 0x7ff) != 0)
			{
				for (int k = 0; k < 11; k++)
				{
					if ((used & 1 << k) == 0)
					{
						nextRowColors [k] = random (levelColors [levelIndex]);
					}
				}
			}
		}

	public static final void resetPreview ()
		{
			generateRowColors ();
			for (int k = 10; k >= 0; k--)
			{
				setAnimationMode (previewSprites [k], nextRowColors [k], 2);
				setPosition (previewSprites [k], boardX + 30, boardY + 2 - 26);
				setVisible (previewSprites [k], false);
				previewSteps [k] = 0;
			}
			// Even counts start 9 px further right, where sprite 0 is skipped.
			previewStartX = 13 + ((rowsPushed & 1) != 0 ? 0 : 9);
		}

	public static final Bubble createBubble (int color, int group, int column, int row, int flags, int x, int y)
		{
			Bubble bubble = Bubble.obtain ();
			// Only column 0, row 0 gets the anchor flag and a fixed position in 16.16.
			if (column == 0 && row == 0)
			{
				bubble.flags |= 0x8000;
				bubble.fixedX = x << 16;
				bubble.fixedY = y << 16;
			}
			bubble.color = color;
			placeBubble (bubble, group, column, row);
			bubble.flags |= flags;
			bubble.snapToGrid ();
			bubble.updateBounds ();
			return bubble;
		}

	public static final void pushRow ()
		{
			controlState = 3;
			boardDirty = true;
			Bubble.rowPushed = true;
			boolean oddRow = (rowsPushed & 1) != 0;
			// slots[0].bubble must already hold the current anchor. The 0x8000 mark and the fixed
			// position pass from it to the new bubble that ends up at column 0.
			Bubble oldAnchor = slots [0].bubble;
			int shift = oddRow ? -1 : 0;
			Bubble anchor = createBubble (42, 0, shift, 1, 8388864, 120, 20);
			for (int k = 1; k <= 5; k++)
			{
				createBubble (42, 0, shift + k, 1, 8388864, 120, 20);
				createBubble (42, 0, shift - k, 1, 8388864, 120, 20);
			}
			slots [0].bubble = anchor;
			oldAnchor.flags &= ~0x8000;
			anchor.flags |= 0x8000;
			anchor.fixedX = oldAnchor.fixedX;
			anchor.fixedY = oldAnchor.fixedY;
			// 589824 is 9 << 16 and fixedX is in 16.16, so each new anchor sits 9 px left on odd
			// pushes and 9 px right on even ones.
			anchor.fixedX += oddRow ? -589824 : 589824;
			specialMeter += levelSpecialStep [levelIndex];
			int specialCells = 0;
			if (specialMeter > random (100))
			{
				specialMeter = levelSpecialReset [levelIndex];
				int picks;
				for (picks = 1; picks < levelMaxSpecials [levelIndex] && random (4) == 0; picks++)
				{
				}
				// 11칸 중 picks개를 겹치지 않게 골라 특수 버블 칸으로 표시
				int freeCells = 2047;
				int taken = 0;
				while (picks-- > 0)
				{
					// freeCells starts with the 11 low bits set. Each pass clears one still-set
					// bit, chosen by 1-based rank among the 11 - taken cells left, so no cell is
					// picked twice. After 2 picks, random(9) + 1 ranks the 9 remaining cells.
					freeCells ^= 1 << nthSetBit (freeCells, random (11 - taken) + 1);
					taken++;
				}
				// Only bits 0..10 are read below, through column + 5 for columns -5..5, so the
				// high bits set by the inversion do not matter.
				specialCells = ~freeCells;
			}
			for (int k = 0; k < Bubble.count; k++)
			{
				Bubble bubble = Bubble.all [k];
				// Row 0 is always the filler row, built with color 42 and flag 0x100. On each push
				// it gets its real colors and drops to row -1, while the new filler row built at
				// row 1 becomes row 0. Even pushes drop its column -5, so rows alternate 11 and 10
				// cells.
				if (!oddRow && bubble.row == 0 && bubble.column == -5)
				{
					removeBubble (bubble);
					bubble.flags |= 0x20000;
				}
				else
				{
					if (bubble.row == 0)
					{
						bubble.flags &= ~0x100;
						if ((1 << bubble.column + 5 & specialCells) != 0)
						{
							int mask = levelSpecialMask [levelIndex];
							int pick = nthSetBit (mask, random (bitCount (mask)) + 1);
							bubble.color = specialTypes [pick];
						}
						else if (pendingRows == 0)
						{
							bubble.color = random (levelColors [levelIndex]);
						}
						else
						{
							bubble.color = nextRowColors [bubble.column + 5];
						}
					}
					// On odd pushes shift is -1, so every column moves up by one. This brings the
					// new row, built at -6..4, back to -5..5.
					bubble.column -= shift;
					bubble.row--;
				}
			}
			rowsPushed++;
		}

	public static final void startLevel (int level)
		{
			prepareLevel (level);
			// prepareLevel gets the requested number; past the last level, the last level's
			// parameters are reused.
			if (level >= levelCount)
			{
				level = levelCount - 1;
			}
			levelIndex = level;
			levelTime = 0;
			Bubble.popCount = 0;
			rowsCleared = 0;
			specialMeter = levelSpecialStart [levelIndex];
			levelSpeed = levelSpeeds [levelIndex];
			levelDelay = levelDelays [levelIndex];
			levelBonus = levelBonuses [levelIndex];
		}

	public static final void updateRows ()
		{
			if (gameMode == 2 && !paused)
			{
				// The pending row is pushed before the shot checks, so it takes the preview
				// colors.
				if (pendingRows > 0)
				{
					pushRow ();
					pendingRows--;
					previewRevealed = 0;
					resetPreview ();
				}
				// Warns one shot before the limit. Reaching the limit, or a board down to 11
				// bubbles, starts the preview slide and resets the shot count.
				if (Bubble.warnNextRow && Bubble.shotsFired == levelShotsPerRow [levelIndex] - 1)
				{
					playAnimation (messageSprite, 10, 2, true, -1, -1, 0);
					messageDelay = 24;
					onRowWarning ();
				}
				else if (Bubble.shotsFired >= levelShotsPerRow [levelIndex] || Bubble.count == 11 && !previewSliding)
				{
					controlState = 0;
					previewSliding = true;
					slideFrame = 0;
					setVisible (shooterSprite, false);
					playAnimation (messageSprite, 8, 1, true, 0, 2, 0);
					Bubble.shotsFired = 0;
				}
				if (rowsCleared >= levelRowsToClear [levelIndex])
				{
					startLevel (++levelNumber);
					setMotion (addImageSprite (images [5], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
					previewRevealStep = 11 / levelShotsPerRow [levelIndex] + 1;
				}
				for (int k = 0; k < previewRevealed; k++)
				{
					byte step = previewSteps [k];
					if (step < 3)
					{
						// Six shorts per preview sprite, three steps of dx, dy. Sprite 2 at step 1
						// reads offsets 14 and 15.
						int offset = k * 6 + (step << 1);
						setVisible (previewSprites [k], true);
						moveBy (previewSprites [k], previewOffsets [offset], previewOffsets [offset + 1]);
						previewSteps [k]++;
					}
				}
				// levelRowsToClear must be nonzero; 3 of 12 rows gives 25.
				setProgress (rowsCleared * 100 / levelRowsToClear [levelIndex]);
			}
		}

	public static final void updatePreview ()
		{
			if (screenState != 3)
			{
				return;
			}
			// The > 0 guard keeps messageDelay from going below 0, so animation 3 fires once.
			if (messageDelay > 0 && --messageDelay == 0)
			{
				playAnimation (messageSprite, 3, 2, true, -1, -1, 0);
			}
			if (previewSliding)
			{
				if (slideFrame == 8)
				{
					setVisible (shooterSprite, true);
					previewSliding = false;
					pendingRows++;
				}
				else
				{
					// On even counts sprite 0 (column -5) is skipped, matching pushRow dropping
					// column -5 on even pushes. y reaches 17 at slideFrame 7, and frame 8 hands
					// the row to updateRows through pendingRows.
					int skip = 1 - (rowsPushed & 1);
					int startX = boardX + 30;
					int startY = boardY + 2 - 26;
					int y = startY - (startY - 17) * slideFrame / 7;
					for (int k = 0; k < 11 - skip; k++)
					{
						int x = startX + (previewStartX + k * 19 - startX) * slideFrame / 7;
						int index = skip == 1 ? k + 1 : k;
						setPosition (previewSprites [index], x, y);
					}
					slideFrame++;
				}
			}
		}

	public static final void releaseLevels ()
		{
			// Row and preview code index these arrays, so loadLevels must run again before they
			// are used.
			levelColors = null;
			levelShotsPerRow = null;
			levelMaxSpecials = null;
			levelRowsToClear = null;
			levelDropFrames = null;
			levelAimFrames = null;
			levelSpecialMask = null;
			levelSpecialStart = null;
			levelSpecialReset = null;
			levelSpecialStep = null;
			levelSpeeds = null;
			levelDelays = null;
			levelBonuses = null;
			levelExtras = (byte[][]) null;
			levelPairOdds = (byte[][]) null;
			levelTripleOdds = (byte[][]) null;
			nextRowColors = null;
			previewSprites = null;
			previewSteps = null;
		}
}
