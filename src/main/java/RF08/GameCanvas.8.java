/*
 * Paints one frame of whichever screen `levelId` selects: menus, option lists, team pickers, match
 * replay controls, statistics scrollers, mission briefings and result pages, all on a 240×320
 * surface. `paintScreen` is the single entry point; each case draws its static parts only while
 * `animatingFlag` is set, then clears the flag, and later calls redraw just the parts that change
 * (highlighted rows, blinking cursors, scrolling text). Every case reads keys through `pressed` or
 * `handleKeys` and moves to other screens through `setState` or `setState2`, passing values that
 * match other case labels here. All state is static and shared between screens: `comboStreak`
 * carries the highlighted row, `scrollY` the scroll offset and `animFrame` the blink timing.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas 
extends Canvas 
implements Runnable
{
	public static long	elapsedTime = 0;
	public static long	elapsedTime2 = 0;
	/**
	 * Drives the animation of the highlighted row's marker: the marker frame is `score2 % frames`,
	 * where `frames` is the size of sprite group 16, so any non-negative value cycles through the
	 * group.
	 */
	public static int	score2 = 0;
	/**
	 * Checked by the main-menu screen only when `animFrame` is exactly 1; it then plays sound 10
	 * and clears itself when `canRetreat` is set, so that sound is not requested again.
	 */
	public static boolean musicOn = true;

	/**
	 * Surface for every draw call in `paintScreen`; its clip is repeatedly reset to 0,0,240,320,
	 * the full screen, before drawing, because several cases narrow the clip for partial redraws.
	 */
	private static Graphics screenGraphics;

	public static boolean animateActors;
	
	static boolean hasSavedGame;
	
	/**
	 * Text table indexed by fixed numeric ids; menus pass these ids in `choices` instead of
	 * strings.
	 */
	public static String[] strings;
	
	static int counter;
	
	static Image tempImage;
	static Graphics backGraphics;
	
	static int frameCount;
	
	static int[][] cellMap;
	
	static int offsetX;
	static int offsetY;
	
	/**
	 * Tile ids for the team-select grid, read as `mapData[row][page * 8 + col]` for rows 0 to 3;
	 * -1 marks an empty cell, which is skipped.
	 */
	public static short mapData[][];
	
	/**
	 * Grid row of the team-select cursor; the cursor sprite is drawn at y = 192 + `selectedRow` *
	 * 21 - 1.
	 */
	private static int selectedRow;
	
	/**
	 * Absolute grid column of the team-select cursor: `cursorIndex >> 3` is the page of eight
	 * columns and `cursorIndex % 8` the column within it, so 19 means page 2, column 3.
	 */
	private static int cursorIndex;
	public static int frame;
	
	/**
	 * When `frameEnd - frameStart` exceeds 7 the team-select header draws a scroll arrow, meaning
	 * there are more entries than fit on one page.
	 */
	private static int frameStart;
	private static int frameEnd;
	
	/**
	 * Picked grid cells as (row, column) pairs: side 0 uses entries 0 and 1, side 1 entries 2 and
	 * 3; a frame is drawn around each side already picked.
	 */
	private static int slots[] = new int[4];
	private static byte dataBuffer[];
	private static byte dataX[];
	
	/**
	 * Screen selector for `paintScreen`; each case value is a separate screen, and unknown values
	 * draw nothing but still advance `animFrame`.
	 */
	public static int levelId;
	
	/**
	 * Set to 136 when the replay screen ends through `reset`.
	 */
	public static int frameDelay = 101;
	
	/**
	 * Together with `dialogConfirmed`, makes the info screen show the message dialog with an
	 * emblem box instead of the plain panel.
	 */
	private static boolean leftKeyBound;
	private static boolean dialogConfirmed;
	/**
	 * Offset into the help texts starting at string 304; the per-mode help screen adds a
	 * mode-dependent index to it.
	 */
	private static int dialogTextIndex;
	private static boolean hasTeamLimit;
	private static int dialogValue;
	
	/**
	 * Chooses the submenu's title (`strings[28 + subMenuIndex]`) and its item list; only 0, 1 and
	 * 9 set their own items.
	 */
	private static int subMenuIndex;
	
	/**
	 * Selects the arrow style drawn by the main menu: 6 for 0, 5 for 2, 0 otherwise.
	 */
	public static int menuIndex = 0;
	
	public static int hudOffset = 0;
	
	private static Image backgroundImage;
	private static Image cursorImage;
	private static Image backgroundImage3;
	private static Image cursorImage2;
	private static Image bannerImage4;
	private static Image background;
	private static Image logoImage;
	
	public static Image altIcon;
	
	static Graphics tempGraphics;
	static Graphics overlayGraphics;
	
	public static boolean idle = true;
	public static boolean done = false;
	private static boolean busy = false;
	/**
	 * Screen to go back to when the per-mode help is cancelled; the options screen also checks it
	 * for 120 to show its short two-row form.
	 */
	private static int menuState2 = 101;
	
	/**
	 * Index of the entry compared against on the comparison screen; -1 turns the comparison off
	 * and leaves the mask at 0.
	 */
	static int compareIndex = -1;
	
	static int selectedSlot = 0;
	static int hoverSlot = 0;
	
	public static int menuChoice;
	
	public static boolean isLocked;
	
	public static int lastSelected = -1;
	
	/**
	 * Per side, six bytes: three lineup positions followed by the three positions each is swapped
	 * with; a -1 source skips that swap.
	 */
	public static byte[] formationData;
	
	/**
	 * Subtracted from 14 to give the number of roster lines per side, so the default of 3 lists 11
	 * lines.
	 */
	public static byte[] channelMap = { 3, 3 };
	
	public static byte[] perm;
	
	/**
	 * Top y of scrolling text; the roster, statistics and briefing screens decrement it once per
	 * frame and reset it when the text has scrolled past the top of its box.
	 */
	private static int scrollY = 0;
	
	/**
	 * String id shown in the footer, or -1 for none; screens reset it to -1 each frame before
	 * deciding whether to set it.
	 */
	private static int bottomY;
	private static boolean inBattle;
	
	public static int textY = 0;
	
	private static boolean firstRun = true;

	private static boolean headerDirty = false;
	
	public static int menuState = 0;
	
	/**
	 * Bit mask of six stats, bit n for stat n, built fresh on screens that compare two entries and
	 * passed to `drawWheel`.
	 */
	public static byte difficulty = 0;
	
	static int cursorX = 0;
	static int cursorY = 0;

	/**
	 * Counter for the title wobble; incremented only while that screen is shown.
	 */
	public static int animTick;
	
	/**
	 * Maps the ten record pages to the page ids passed to `drawRecordPage`.
	 */
	public static final byte[] indexMap = {4, 1, 2, 3, 5, 6, 9, 7, 8, 1};
	
	public static boolean autoMode;
	/**
	 * Frame counter incremented at the end of every `paintScreen` call; tests such as `animFrame %
	 * 10 < 5` make items visible for five frames out of ten.
	 */
	private static int animFrame;
	/**
	 * Highlighted row of the current menu, or the chosen group or mission on some screens; several
	 * cases advance it through `stepToward` over their own row count.
	 */
	private static int comboStreak;
	/**
	 * Together with `bonusCounter` and `firstVisible`, drives the item list: `firstVisible` is the
	 * first row drawn, the row whose index within its page equals `bonusCounter` gets an orange
	 * bar, and `highlightIndex` a second bar when `showSelection` is set.
	 */
	private static int highlightIndex;
	private static int bonusCounter;
	private static int firstVisible;
	/**
	 * Index into `timeTable` for the first options row, whose value is shown followed by
	 * `strings[115]`.
	 */
	private static int difficulty3 = 1;
	/**
	 * How many sides have picked on the team-select screen: 0 before the first pick and 1 after
	 * it; the grid cursor is drawn only while it is below 2.
	 */
	private static int selectedIndex = 0;
	/**
	 * Chosen team or slot per side; with board type 0 it is drawn directly as an icon id,
	 * otherwise it is looked up through `itemIds`.
	 */
	private static int[] blankSlots = new int[2];
	/**
	 * Current record page, 0 to 9, stepped with wrap-around by the left and right keys on the
	 * records screen.
	 */
	private static int pageIndex = 0;
	/**
	 * When set, the statistics list drops ten rows and the footer hint 297 is not shown.
	 */
	static boolean captive = false;
	private static int cursorPos = 0;
	/**
	 * Holds two choices in one value: `pieceIndex / 2` and `pieceIndex % 2` each select
	 * `strings[181]` or `strings[182]`, and `flipView` decides which side gets which; with 1 and
	 * `flipView` set, the left shows 181 and the right 182.
	 */
	public static int pieceIndex;
	private static int mapIndex = 2;
	/**
	 * Shown on the setup screen multiplied by ten, together with `boardRows`.
	 */
	public static int boardColumns = 5;
	public static int boardRows = 5;
	public static String playerNames[] = new String[2];
	public static boolean paused2 = false;
	public static boolean confirmExit = false;
	private static int choiceIndex = 0;
	/**
	 * Set before a screen's first frame; while it is true a case draws its backdrop, frames and
	 * static text, then clears it so later frames repaint only what changes.
	 */
	private static boolean animatingFlag = false;
	/**
	 * String ids of the current menu's rows, rebuilt by each menu case before it is passed to
	 * `drawMenuItems`.
	 */
	private static int[] choices;
	/**
	 * Horizontal offset added to every element of the replay control bar.
	 */
	public static int panelX = 22;
	
	/**
	 * 99 forces the alternate pause-menu mode; 100 limits the statistics list to ten rows.
	 */
	public static int cameraX;
	public static int phase;
	public static int subPhase;
	public static int globalFlag;
	/**
	 * With `viewY`, the position passed to `drawAroundCamera` when the pause menu first repaints
	 * the scene behind it.
	 */
	protected static int viewX;
	protected static int viewY;
	static Graphics tempGraphics2;
	
	/**
	 * Set when the replay ends or restarts.
	 */
	static boolean fullRedraw;
	static int barHeight = 8;
	static int countA;
	
	/**
	 * Also the replay camera mode: 2 calls `updateCameraView` and 1 calls `updateFollowView` each
	 * replay frame. On the options screen its top value, 3, displays as `strings[138]`.
	 */
	static int difficulty2 = 3;
	/**
	 * The same display rule covers the next options: `hintLevel` 2, `speedLevel` 3, `ammoSetting`
	 * 4 and `mapSetting` 5 each show `strings[138]`; lower values map to their own string ranges.
	 */
	static int hintLevel = 2;
	static int speedLevel = 3;
	
	static int ammoSetting = 4;
	static int mapSetting = 5;
	static int pendingSounds = 0;
	
	/**
	 * One-shot request for `initParticles` during replay; it is cleared right after the call.
	 */
	static boolean needsReset;
	
	public static int fadeLevel;
	public static int barX = 13;
	public static int barY = 294;
	/**
	 * Shown as the on/off value of options row 7 and, outside the short menu, of the first in-game
	 * menu row.
	 */
	public static boolean musicOn2 = true;
	private static boolean optionOne = true;
	private static boolean enableCheat = true;
	
	public static int currentForm;
	public static int lastIndex;
	public static int formSelect;
	public static int lastDirection;
	public static int flagMask = 0x010800;
	static int hintIndex;
	/**
	 * Per-font metrics for fonts 0 to 2; here `charWidths[2]` is used as the line height for
	 * wrapping and scrolling, and `charWidths[1]` centres labels vertically.
	 */
	static byte[] charWidths = new byte[3];
	static byte[] charOffsets = new byte[3];
	
	public static int exitCode;
	/**
	 * `laneNow` and `laneBefore` mark where the replay starts and ends in a ring of 2580
	 * positions, and `currentPos` is the playback position inside it.
	 */
	public static int laneNow;
	public static int laneBefore;
	public static int currentPos;
	/**
	 * Replay pause flag: toggled by key 256, cleared whenever a step arrow is pressed or held, and
	 * forced on when the replay screen exits.
	 */
	public static boolean paused = true;
	public static int phase2;
	
	/**
	 * Statistics per side: twelve counters indexed by stat. Stats 8 and 9 are shown as percentages
	 * of stats 10 and 11.
	 */
	public static short hitCounts[][] = new short[2][12];
	/**
	 * Number of event lines listed before the statistics rows on the statistics screen.
	 */
	private static int extraRows;
	/**
	 * Match events, six bytes each (100 at most): byte 1 is the player, byte 2 the side (0 means
	 * look the player up by id), byte 3 a minute or the markers -1 and -2, and a difference
	 * between bytes 0 and 2 adds a prefix.
	 */
	private static byte[] eventBuffer2 = new byte[600];
	/**
	 * Maps stat 0 to 5 to an index into `sideStats`; `altIndexTable` maps the same stats to byte
	 * offsets within a 14-byte `cellData` record.
	 */
	public static byte[] indexTable;
	public static byte[] altIndexTable;
	
	private static String[] labels2;
	private static String[] equipNames;
	
	static String[] sideNames = new String[2];
	
	/**
	 * Player names per side, 21 each, indexed by lineup position.
	 */
	public static String[][] labels = new String[2][21];
	
	/**
	 * Eight stat bytes per side; entries 6 and 7 pass through `zoneBonus` to choose preview texts.
	 */
	public static byte[][] sideStats = new byte[2][8];
	
	/**
	 * Two sides of 21 records, 14 bytes each (21 × 14 = 294, side 1 starts at 294): byte 8 is a
	 * player id matched by events, byte 13 is printed beside the name.
	 */
	public static byte cellData[] = new byte[588];
	
	private static boolean canRetreat;
	public static int aiDelay;
	private static byte[] timeTable;
	
	/**
	 * Icon ids for list slots; -1 is an empty slot, drawn as a grey box with `strings[468]`.
	 */
	private static short[] itemIds = new short[58];
	/**
	 * With `pendingCount` and `flagB`, decides whether the standings screen shows the ranking, the
	 * bracket or the header.
	 */
	private static int countdown = 0;
	private static int pendingCount = 0;
	/**
	 * List slot whose icon blinks, and whose status column shows `strings[450]` instead of
	 * `strings[451]`.
	 */
	private static int cursor = 0;
	/**
	 * Half of it is the page size of the item list in game mode 4.
	 */
	private static int slotCount = 0;
	/**
	 * 0 is the two-sided layout with comparison wheels; 1 and 2 switch the results screens to the
	 * list view; 4 delays the bracket until `countdown` reaches 18.
	 */
	private static int boardType = 0;
	private static boolean hasHighlight = false;
	private static boolean showSelection = false;
	private static boolean showRoster = false;
	
	private static int activeSide = 0;
	/**
	 * Shown as the value for roster lines past the eleventh.
	 */
	private static int maxRows = 6;
	private static int sizeIndex;
	private static int gameMode;
	private static boolean flagB;
	
	/**
	 * Page size of the item list in game mode 5, indexed by `sizeIndex`.
	 */
	private static final int[] sizeTable = { 20, 20, 20, 20, 18 };
	
	/**
	 * Swaps which side's score is printed first and which half of `pieceIndex` goes left.
	 */
	public static boolean flipView = true;
	private static boolean exitFlag;
	
	/**
	 * Three unsigned bytes of stats per tile id, read as `boardBackup[3 * id + stat]` for the
	 * team-select footer.
	 */
	private static byte boardBackup[] = new byte[680];
	/**
	 * Ten record pages, three bytes each: a flag that is 1 when the page holds a record, then the
	 * emblem id as low byte and high byte.
	 */
	private static byte choiceData[] = new byte[30];
	/**
	 * Mission shown on the briefing screen; indexes the mission texts and 12-byte `missionData`
	 * records.
	 */
	private static int levelIndex;
	public static boolean canLeave;
	public static int introStage;
	private static int bonusLevel;
	/**
	 * Grade index, 0 to 4 for S to D, shown on the result screen when `bonusLevel` is positive.
	 */
	private static int quizLevel;
	/**
	 * Best grade per mission, 0 to 4 for S to D; 5 means no grade and shows `strings[476]`.
	 */
	private static int[] attackCounters = new int[14];
	
	/**
	 * Draws the frame for the screen in `levelId` and handles its keys, then advances `animFrame`;
	 * it must run once per frame, because blinking, scrolling and the `animatingFlag` full redraw
	 * all count on being called again.
	 */
	private static void paintScreen() {
		switch (levelId) {
		case 3:
		{
			// 1 when `cameraX` is 99, the game phase is not 0, `phase2` is 2 or 6, or phase 9 has
			// finished its round; otherwise 0.
			int altMode = (cameraX == 99 ? 1 : 0) == 0 && GameState.phase == 0 && phase2 != 2 && phase2 != 6
					&& (GameState.phase != 9 || !isRoundOver()) ? 0 : 1;
			int itemCount = confirmExit ? dataX.length : altMode != 0 ? dataBuffer.length - 2 : dataBuffer.length;
			// On the first frame the pause menu repaints what lies under it: the replay if
			// `confirmExit` is set, otherwise the scene around the camera and the command bar.
			if (animatingFlag) {
				if (confirmExit) {
					replayEvents();
				} else {
					drawAroundCamera(viewX, viewY);
					drawScene();
					updateCommandBar();
				}
				drawBackdrop(true, true);
				animatingFlag = false;
			}
			choices = new int[]{562, 194, 199, 200};
			int length = choices.length;
			// Draws the four pause options from `choices` at 40,75, highlighting row
			// `comboStreak`.
			drawMenuItems(screenGraphics, 40, 75, length, comboStreak, choices, 0, false);
			String score = sideNames[0] + " " + GameState.active2.score2 + ":" + GameState.activeAi.score2 + " "
					+ sideNames[1];
			// The score line is only shown while `phase2` is 0.
			if (phase2 == 0) {
				drawTextBox(score, 0, 39, 240, 15, 4766212);
			}
			drawTitleBar(strings[252], !confirmExit, true);
			// Moves the highlight over the four rows, wrapping at the ends.
			comboStreak = stepToward(1, 16, comboStreak, length, true);
			int selection = comboStreak;
			// Confirm: the first `setState` picks 4 only to resume play (row 1 outside replay) and
			// 2 otherwise. Row 0 also shuts the engine down, row 1 in replay restarts playback in
			// screen 50, and rows 2 and 3 open confirmation 124 with `choiceIndex` 0 or 1.
			if (pressed(8448)) {
				setState(selection == 1 && !confirmExit ? 4 : 2);
				if (selection == 0) {
					shutdownEngine();
				}
				if (selection == 1) {
					if (confirmExit) {
						replayEvents();
						setState2(50);
						confirmExit = false;
						break;
					}
					paused2 = false;
					break;
				}
				if (selection == 2) {
					choiceIndex = 0;
					setState2(124);
					break;
				}
				choiceIndex = 1;
				setState2(124);
				break;
			}
			// Key 4096 leaves the pause menu and resumes play, except when the menu was opened
			// from a replay.
			if (pressed(4096) && !confirmExit) {
				setState(4);
				paused2 = false;
			}
			break;
		}
		case 50:
		{
			// Replay frame: advance playback first, so the control bar drawn below shows the
			// updated position.
			playbackStep();
			if (needsReset) {
				initParticles();
				needsReset = false;
			}
			if (difficulty2 == 2) {
				updateCameraView();
			} else if (difficulty2 == 1) {
				updateFollowView();
			}
			// Key 256 toggles pause; the same key at the end of the replay also counts towards
			// leaving, as the next test shows.
			if (pressed(256)) {
				paused = !paused;
			}
			// The replay stays on screen unless key 4096 is pressed or playback is at `laneBefore`
			// and key 256 is pressed; in those cases it falls through to the exit steps below.
			if (!pressed(4096) && (currentPos != laneBefore || !pressed(256))) {
				// Replay controls and progress bar
				int barTop = 320 - charWidths[2];
				drawCommandBar(224, false);
				// The label blinks, visible for frames 0 to 4 of every ten.
				if (animFrame % 10 < 5) {
					drawText(screenGraphics, strings[455], 5, 12, 0, 17, 0);
				}
				for (int side = 0; side < 2; side++) {
					// Pressing or holding key 64 lights the left arrow and key 4 the right one in
					// yellow; either unpauses playback.
					if ((!pressed(64) && !isKeyHeld(64) || side != 0) && (!pressed(4) && !isKeyHeld(4) || side != 1)) {
						screenGraphics.setColor(16777215);
					} else {
						screenGraphics.setColor(251, 207, 2);
						paused = false;
					}
					drawText(screenGraphics, side == 0 ? "4" : "6", (side == 0 ? 3 : 75) + panelX, 320, 2, 9, 0);
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.fillRect((side == 0 ? 21 : 62) + panelX, barTop, 2, 8);
					screenGraphics.fillTriangle((side == 0 ? 21 : 64) + panelX, barTop,
							(side == 0 ? 13 : 72) + panelX, barTop + 4,
							(side == 0 ? 22 : 62) + panelX, barTop + 4 + 4);
				}
				screenGraphics.setColor(16777215);
				screenGraphics.drawRect(24 + panelX, barTop + 1, 36, 5);
				screenGraphics.setColor(228, 140, 6);
				int progress = currentPos - laneNow;
				int total = laneBefore - laneNow;
				// Positions wrap around the 2580-entry event ring
				if (progress < 0) {
					// Example: `laneNow` 2500, `laneBefore` 100 and `currentPos` 20 give progress
					// 20 + 2580 - 2500 = 100 and total 100 + 2580 - 2500 = 180, so the bar is 35 *
					// 100 / 180 = 19 pixels wide; equal start and end count as the whole ring of
					// 2580.
					progress = currentPos + 2580 - laneNow;
				}
				if (total <= 0) {
					total = laneBefore + 2580 - laneNow;
				}
				screenGraphics.fillRect(25 + panelX, barTop + 2, 35 * progress / total, 4);
				screenGraphics.setColor(16711680);
				// At the end of the replay a solid square is drawn; otherwise a blinking pause or
				// play symbol follows `paused`.
				if (currentPos == laneBefore) {
					screenGraphics.fillRect(90 + panelX, barTop + 1, 8, 8);
				} else if (animFrame % 10 < 5) {
					if (paused) {
						screenGraphics.fillRect(90 + panelX, barTop + 1, 4, 8);
						screenGraphics.fillRect(96 + panelX, barTop + 1, 4, 8);
					} else {
						screenGraphics.fillTriangle(91 + panelX, barTop, 99 + panelX, barTop + 4, 91 + panelX,
								barTop + 4 + 4);
					}
				}
				drawText(screenGraphics, "5", 105 + panelX, 320, 2, 9, 0);
				break;
			}
			paused = true;
			fullRedraw = true;
			GameState.paused = true;
			// Leaving the replay resets through `reset` when `canLeave` holds and either
			// `bonusLevel` is negative or it is positive and `hasBonusTurn` agrees;
			// `updateThreatLevel` runs first in the positive case. In every other case play
			// resumes with state 4.
			if (canLeave && (bonusLevel < 0 || bonusLevel > 0 && hasBonusTurn())) {
				if (bonusLevel > 0) {
					updateThreatLevel();
				}
				reset();
				frameDelay = 136;
				break;
			}
			setState(4);
			break;
		}
		case 51:
			// First frame of the comparison screen: the slots and the mask are cleared, then, if
			// an entry is being compared, bit n is set for each of the six stats where the
			// highlighted 14-byte record is lower than the compared one.
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				selectedSlot = 0;
				hoverSlot = 0;
				difficulty = 0;
				if (compareIndex != -1) {
					int base = 0 + comboStreak * 14;
					int otherBase = 0 + compareIndex * 14;
					// Example: if only stats 0 and 2 are lower, the mask becomes 1 + 4 = 5.
					for (int stat = 0; stat < 6; stat++) {
						if (cellData[base + altIndexTable[stat]] < cellData[otherBase + altIndexTable[stat]]) {
							difficulty |= (byte) (1 << stat);
						}
					}
				}
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			drawPanel();
			// Footer text depends on `idle`; the panel itself is redrawn every frame.
			if (idle) {
				drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			} else {
				drawTextBox(strings[20] + " - " + strings[283], 0, 286, 240, 15, 4766212);
			}
			if (animatingFlag) {
				drawTitleBar(strings[12], true, !paused2);
				animatingFlag = false;
			}
			handleKeys();
			break;
		case 101:
		{
			// Plays sound 10 only when the global frame counter reads 1, so it is requested at
			// most once per run of `animFrame`.
			if (animFrame == 1 && musicOn) {
				playSound2(10);
				if (canRetreat) {
					musicOn = false;
				}
			}
			// On the first frame the whole background is drawn; on later frames only the region
			// under the loading icon is cleared, which keeps the animated icon from smearing.
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			} else {
				screenGraphics.setClip(140, 140, 100, 146);
				drawBackground();
			}
			Actor loader = Actor.loadingIcon;
			Actor.loadingIcon.sprite.draw(screenGraphics, 182, 289, false, false, Actor.loadingIcon.frameImage, 0);
			Actor.loadingIcon.update();
			if (loader.animated) {
				drawFlash2();
			}
			// In auto mode, sound is stopped once the loading animation reaches frame 9 at step 4;
			// any exception from stopping it is ignored so drawing goes on.
			if (autoMode && loader.frameIndex >= 9 && loader.frameStep == 4) {
				try {
					stopSoundSafely();
				} catch (Exception ignored) {}
			}
			// Nine ids are listed but only the first seven are drawn, starting at 32,58.
			choices = new int[]{561, 562, 37, 30, 38, 32, 33, 35, 36};
			drawMenuItems(screenGraphics, 32, 58, 7, comboStreak, choices, 0, false);
			// The two arrow areas, 98 pixels above and below `arrowY`, are cleared on later frames
			// before `drawHoverItem` redraws the arrow.
			int arrowY = 154;
			int arrowType = 0;
			if (menuIndex == 0) {
				arrowType = 6;
			} else if (menuIndex == 2) {
				arrowType = 5;
			}
			if (!animatingFlag) {
				screenGraphics.setClip(85, arrowY + 98, 11, 10);
				drawBackground();
				screenGraphics.setClip(85, arrowY - 98 - 10, 11, 10);
				drawBackground();
			}
			drawHoverItem(85, arrowY, 106, arrowType);
			if (animatingFlag) {
				drawTitleBar(strings[0], false, true);
				animatingFlag = false;
			}
			drawTextBox(strings[283], 0, 286, 240, 15, 4766212);
			handleKeys();
			drawSelectionFrame2();
			break;
		}
		case 102:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			}
			// Board type 0 shows all nine options, others two; opened from in-game menu 120 it is
			// always two.
			int rows = boardType == 0 ? 9 : 2;
			if (menuState2 == 120) {
				rows = 2;
			}
			choices = new int[]{129, 130, 131, 132, 133, 134, 135, 136, 137};
			// Centres the list around y 137: nine rows give top 137 - 100 = 37, two rows give 137
			// - 30 = 107.
			int top = 137 - (rows + 1) * 20 / 2;
			if (animatingFlag) {
				drawOutline(8, top, 223, rows * 24 + 14, 3, 7104883);
				drawFill(8, top, 223, rows * 24 + 14, 3, 16777215, true);
			}
			int frames = Actor.menuActor.sprite.getGroup(16);
			for (int row = 0; row < rows; row++) {
				// After the first frame only the highlighted row is redrawn, with the animated
				// marker from sprite group 16; other rows keep what was drawn before.
				if (animatingFlag || row == comboStreak) {
					int rowY = top + 11 + row * 24;
					int textX = 18;
					if (row == comboStreak) {
						Actor.menuActor.sprite.drawPart(screenGraphics, 16, score2 % frames, textX, rowY, 0, 0);
					} else {
						Actor.menuActor.sprite.drawPart(screenGraphics, 15, 0, textX, rowY, 0, 0);
					}
					Actor.menuActor.sprite.drawPart(screenGraphics, 12, 0, 137, rowY + 2, 0, 0);
					if (row == comboStreak) {
						drawSelectionBox(173, rowY + 4, 38, 1, 0);
					}
					int labelY = rowY + (charWidths[1] / 2 + 2);
					textX += 5;
					drawText(screenGraphics, strings[choices[row]], textX, labelY, 1, 17, row == comboStreak ? 1 : 5);
					String value = "";
					switch (row) {
					case 0:
						value = timeTable[difficulty3] + " " + strings[115];
						break;
					case 1:
						value = strings[146 + aiDelay];
						break;
					case 2:
						value = strings[238 + cursorPos];
						break;
					case 3:
						// Rows 3 to 8 show `strings[138]` when the setting is at its top value and
						// otherwise a string chosen by offset from that setting's own base.
						value = strings[speedLevel == 3 ? 138 : 140 + speedLevel];
						break;
					case 4:
						value = strings[difficulty2 == 3 ? 138 : 152 + difficulty2];
						break;
					case 5:
						value = strings[hintLevel == 2 ? 138 : 155 + hintLevel];
						break;
					case 6:
						value = strings[ammoSetting == 4 ? 138 : 157 + ammoSetting];
						break;
					case 7:
						value = strings[253 + (musicOn2 ? 0 : 1)];
						break;
					case 8:
						if (mapSetting == 4) {
							value = strings[159];
							break;
						}
						value = strings[mapSetting == 5 ? 138 : 161 + mapSetting];
						break;
					default:
						break;
					}
					drawText(screenGraphics, value, 173, labelY + 1, 1, 18, 4);
				}
			}
			if (menuState2 != 120) {
				drawTextBox(strings[17] + " - " + strings[14], 0, 286, 240, 15, 4766212);
			}
			if (animatingFlag) {
				drawTitleBar(strings[1], true, menuState2 != 120);
				animatingFlag = false;
			}
			// The highlight wraps over the visible rows; then keys 64 and 4 change the value of
			// whichever row is highlighted.
			comboStreak = stepToward(1, 16, comboStreak, rows, true);
			if (comboStreak == 0) {
				difficulty3 = stepToward(64, 4, difficulty3, 5, false);
			}
			if (comboStreak == 1) {
				aiDelay = stepToward(64, 4, aiDelay, 6, false);
			} else if (comboStreak == 2) {
				cursorPos = stepToward(64, 4, cursorPos, 2, false);
			} else if (comboStreak == 3) {
				speedLevel = stepToward(64, 4, speedLevel, 4, false);
			} else if (comboStreak == 4) {
				// Only this row wraps, and each `difficulty2` value fixes `mapSetting`: 0 gives 0,
				// 1 gives 4 and anything else 5.
				difficulty2 = stepToward(64, 4, difficulty2, 4, true);
				if (difficulty2 == 0) {
					mapSetting = 0;
				} else if (difficulty2 == 1) {
					mapSetting = 4;
				} else {
					mapSetting = 5;
				}
			} else if (comboStreak == 5) {
				hintLevel = stepToward(64, 4, hintLevel, 3, false);
			} else if (comboStreak == 6) {
				ammoSetting = stepToward(64, 4, ammoSetting, 5, false);
			} else if (comboStreak == 7) {
				if (pressed(64) || pressed(4)) {
					musicOn2 = !musicOn2;
				}
			} else if (comboStreak == 8) {
				mapSetting = stepToward(64, 4, mapSetting, 6, false);
			}
			handleKeys();
			break;
		}
		case 103:
		{
			// Cleared every frame so a footer hint appears only when a later branch sets it.
			bottomY = -1;
			String info = "";
			if (animatingFlag) {
				drawBackdrop(true, false);
				difficulty = 0;
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				// Bit n of the mask is set when side 0's stat n is higher than side 1's, but only
				// once the first side has picked and only in the two-sided layout.
				if (selectedIndex > 0 && boardType == 0) {
					for (int stat = 0; stat < 6; stat++) {
						if (sideStats[0][indexTable[stat]] > sideStats[1][indexTable[stat]]) {
							difficulty += 1 << stat;
						}
					}
				}
			}
			// `hasHighlight` switches from the team grid to a paged item list.
			if (hasHighlight) {
				if (comboStreak == 7 && gameMode == 4) {
					drawOutline(6, 55, 223, 159, 4, 7104883);
					drawFill(6, 55, 223, 129, 4, 13816534, true);
					drawLabeledIcon(17, 193, strings[431], 1, 4, 2, true);
					drawSelectionBox(120, 197, 72, 1, 0);
					drawText(screenGraphics, strings[244], 103, 74, 2, 2, 5);
					drawText(screenGraphics, strings[449], 185, 74, 2, 2, 5);
					for (int line = firstVisible; line < 2 + firstVisible; line++) {
						int item = line % 8 + 8 * comboStreak;
						int color = 5;
						// The `bonusCounter` row gets an orange bar and text colour 1; the
						// `highlightIndex` item, when selection is shown, gets the other bar and
						// colour 3.
						if (item % 8 == bonusCounter || item == highlightIndex && showSelection) {
							screenGraphics.setColor(item % 8 == bonusCounter ? 16739340 : 4766212);
							screenGraphics.fillRect(48, 94 + (line - firstVisible) * 21, 182, 14);
							color = item % 8 == bonusCounter ? 1 : 3;
						}
						// The cursor item's icon blinks: it is skipped for five of every ten
						// frames.
						if (item != cursor || animFrame % 10 < 5) {
							if (itemIds[item] != -1) {
								drawIcon(screenGraphics, itemIds[item], 27, 94 + (line - firstVisible) * 21);
							} else {
								screenGraphics.setClip(0, 0, 240, 320);
								screenGraphics.setColor(3618872);
								screenGraphics.fillRect(27, 94 + (line - firstVisible) * 21, 21, 14);
							}
							drawFrame(screenGraphics, 1, 27, 94 + (line - firstVisible) * 21);
						}
						drawText(screenGraphics, "" + (itemIds[item] != -1 ? equipNames[item] : strings[468]), 103,
								98 + (line - firstVisible) * 21, 2, 2, color);
						drawText(screenGraphics, "" + (item == cursor ? strings[450] : strings[451]), 185,
								98 + (line - firstVisible) * 21, 2, 2, color);
					}
				} else {
					drawOutline(6, 55, 223, 159, 4, 7104883);
					drawFill(6, 55, 223, 129, 4, 13816534, true);
					drawLabeledIcon(17, 193,
							strings[gameMode > 3 && gameMode < 6 ? 29 : 209] + " " + (char) (65 + comboStreak),
							1, 4, 2, true);
					bottomY = 298;
					drawText(screenGraphics, strings[244], 103, 74, 1, 2, 5);
					drawText(screenGraphics, strings[449], 185, 74, 1, 2, 5);
					// Page size by mode: 4 up to mode 3, half of `slotCount` in mode 4,
					// `sizeTable` in mode 5, and 8 above.
					int offset = 0;
					int perPage;
					if (gameMode <= 3) {
						perPage = 4;
					} else if (gameMode < 5) {
						perPage = slotCount >> 1;
					} else if (gameMode == 5) {
						perPage = sizeTable[sizeIndex];
					} else {
						perPage = 8;
					}
					for (int line = firstVisible; line < 4 + firstVisible; line++) {
						int marker = 0;
						int color = 5;
						int item = line % perPage + perPage * comboStreak;
						if (item % perPage == bonusCounter || item == highlightIndex && showSelection) {
							screenGraphics.setColor(item % perPage == bonusCounter ? 16739340 : 4766212);
							screenGraphics.fillRect(48, 94 + (line - firstVisible) * 21, 182, 14);
							color = item % perPage == bonusCounter ? 1 : 3;
						}
						if (item != cursor || animFrame % 10 < 5) {
							if (itemIds[item] != -1) {
								drawIcon(screenGraphics, itemIds[item], 27, 94 + (line - firstVisible) * 21);
							} else {
								screenGraphics.setClip(0, 0, 240, 320);
								screenGraphics.setColor(3618872);
								screenGraphics.fillRect(27, 94 + (line - firstVisible) * 21, 21, 14);
							}
							drawFrame(screenGraphics, 1, 27, 94 + (line - firstVisible) * 21);
						}
						drawText(screenGraphics, "" + (itemIds[item] != -1 ? equipNames[item] : strings[468]), 103,
								98 + (line - firstVisible) * 21, 2, 2, color);
						drawText(screenGraphics, "" + (item == cursor ? strings[450] : strings[451]), 185,
								98 + (line - firstVisible) * 21, 2, 2, color);
					}
					// The scroll arrow is drawn whenever the page size differs from four.
					if (perPage != 4 || sizeTable[sizeIndex] != 4 && gameMode == 5) {
						drawHoverItem(120, 121, 60, 0);
					}
					if (gameMode != 5) {
						drawSelectionBox(120, 197, 72, 1, 0);
					}
				}
			} else {
				screenGraphics.setClip(0, 0, 240, 320);
				// Each page shows eight columns, so `cursorIndex` 19 shows page 2.
				int page = cursorIndex >> 3;
				if (animatingFlag) {
					screenGraphics.setColor(15132394);
					screenGraphics.fillRect(6, 83, 229, 12);
					drawOutline(5, 46, 226, 113, 4, 7170676);
					drawFill(5, 46, 226, 113, 4, 13816534, true);
					screenGraphics.setColor(15394538);
					screenGraphics.fillRect(6, 82, 226, 13);
					screenGraphics.setColor(7170676);
					screenGraphics.drawLine(5, 82, 235, 82);
					screenGraphics.drawLine(5, 95, 235, 95);
					screenGraphics.drawLine(119, 46, 119, 163);
					screenGraphics.drawLine(120, 46, 120, 163);
					Actor.menuActor.sprite.drawPart(screenGraphics, 17, 0, 95, 32, 0, 0);
					// Board type 0 draws both sides' headers, other types only the left one;
					// before the first pick the right side shows a blank box and placeholder
					// texts.
					for (int side = 0; side < (boardType == 0 ? 2 : 1); side++) {
						if (selectedIndex == 0 && side == 1) {
							screenGraphics.fillRect(172, 55, 21, 14);
						} else {
							// `isPlayable` ids are drawn with icon id -1 instead of their own.
							drawIcon(screenGraphics, isPlayable(blankSlots[side]) ? -1 : blankSlots[side],
									side == 0 ? 47 : 172, 55);
						}
						drawFrame(screenGraphics, isPlayable(blankSlots[side]) ? -1 : blankSlots[side],
								side == 0 ? 47 : 172, 55);
						screenGraphics.setClip(0, 0, 240, 320);
						drawText(screenGraphics, selectedIndex == 0 && side == 1 ? strings[469] : sideNames[side],
								side == 0 ? 58 : 182, 72, 2, 2, 5);
						drawText(screenGraphics, strings[222], 10 + side * 116, 85, 2, 1, 4);
						drawText(screenGraphics, selectedIndex == 0 && side == 1 ? strings[467] : playerNames[side],
								110 + side * 116, 85, 2, 4, 4);
					}
					drawWheel(difficulty, 62, 128, 22, false);
					if (boardType == 0) {
						int sameSlot = blankSlots[0] == blankSlots[1] ? 1 : 0;
						drawShape(62, 128, 2, sideStats[0], 0, 1, 16777215);
						if (selectedIndex > 0) {
							drawWheel(difficulty, 178, 128, 22, false);
							drawShape(178, 128, 2, sideStats[1], 0, 2, 16777215);
						}
					}
					if (boardType == 1 || boardType == 2 || boardType == 4) {
						drawShape(62, 128, 2, sideStats[0], 0, 1, 16777215);
					}
					drawOutline(5, 167, 226, 110, 4, 7170676);
					drawFill(5, 167, 226, 110, 4, 13816534, true);
					Actor.menuActor.sprite.drawPart(screenGraphics, 14, 0, 58, 174, 0, 0);
					drawText(screenGraphics, strings[434 + (page > 15 ? page - 16 : page)], 120, 177, 2, 2, 4);
					if (frameEnd - frameStart > 7) {
						drawHoverItem(120, 175, 81, 2);
					}
				} else {
					screenGraphics.setColor(13816534);
					screenGraphics.fillRect(11, 191, 218, 86);
				}
				for (int row = 0; row < 4; row++) {
					for (int col = 0; col < 8; col++) {
						// Cell (row, col) of the current page is tile `mapData[row][page * 8 +
						// col]`, drawn at x 15 + col * 27 and y 196 + row * 21.
						short tile = mapData[row][page * 8 + col];
						if (tile != -1) {
							drawIcon(screenGraphics, isPlayable(tile) ? -1 : (int) tile, 15 + col * 27, 196 + row * 21);
							drawFrame(screenGraphics, tile, 15 + col * 27, 196 + row * 21);
						}
					}
				}
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(16777215);
				// Double frames mark the picked cells of sides that have already chosen, when side
				// 0's chosen column falls on the page shown.
				for (int side = 0; side < 2; side++) {
					if (selectedIndex > side && slots[1] / 8 == cursorIndex / 8) {
						screenGraphics.drawRect(15 + slots[side * 2 + 1] % 8 * 27 - 1, 196 + slots[side * 2] % 8 * 21 - 1, 22, 15);
						screenGraphics.drawRect(15 + slots[side * 2 + 1] % 8 * 27 - 2, 196 + slots[side * 2] % 8 * 21 - 2, 24, 17);
					}
				}
				int cursorFrames = Actor.menuActor.sprite.getGroup(32);
				// The cursor uses sprite group 32 for the first pick and 33 for the second, and is
				// hidden one frame in seven.
				if (selectedIndex < 2 && animFrame % 7 < 6) {
					Actor.menuActor.sprite.drawPart(screenGraphics, selectedIndex == 0 ? 32 : 33, animFrame % cursorFrames,
							13 + cursorIndex % 8 * 27 - 2, 192 + selectedRow * 21 - 1, 0, 0);
				}
			}
			// The footer's stats come from the tile under the cursor, which is read even when the
			// grid is not shown.
			short selected = mapData[selectedRow][cursorIndex];
			if (boardType == 0 || gameMode == 0) {
				info = info + sideNames[selectedIndex] + ":" + strings[457];
				// Stored values are unsigned bytes
				for (int stat = 0; stat < 3; stat++) {
					// Example: a stored byte of -56 reads as -56 + 256 = 200.
					info = info + (boardBackup[3 * selected + stat] + (boardBackup[3 * selected + stat] < 0 ? 256 : 0))
							+ strings[457] + strings[275 + stat] + strings[458];
				}
			}
			String footer;
			// Footer choice: `frame` 40 shows a side message for playable picks, battle and list
			// views use their own layouts, and mode 5 shows only `strings[283]`.
			if (frame == 40) {
				if (isPlayable(blankSlots[selectedIndex])) {
					footer = sideNames[selectedIndex] + strings[402] + "    " + strings[284];
				} else {
					footer = info + strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "");
				}
			} else if (inBattle) {
				footer = info + strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "");
			} else if (hasHighlight) {
				footer = (bottomY != -1 ? strings[bottomY] : "") + info;
			} else if (gameMode == 5) {
				footer = strings[283];
			} else {
				footer = strings[284] + "   " + (bottomY != -1 ? strings[bottomY] : "") + info;
			}
			drawTextBox(footer, 0, 286, 240, 15, 4766212);
			if (animatingFlag) {
				drawTitleBar(strings[2], true, true);
				animatingFlag = false;
			}
			handleKeys();
			refreshTimer();
			break;
		}
		case 104:
		{
			// The preview screen's static part is drawn once: both sides' names, icons and the two
			// texts chosen through `zoneBonus` from `sideStats` entries 6 and 7.
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawOutline(5, 46, 226, 113, 4, 7170676);
				screenGraphics.setColor(7170676);
				screenGraphics.drawLine(5, 82, 235, 82);
				screenGraphics.drawLine(5, 83, 235, 83);
				screenGraphics.drawLine(119, 46, 119, 222);
				screenGraphics.drawLine(120, 46, 120, 222);
				Actor.menuActor.sprite.drawPart(screenGraphics, 17, 0, 95, 32, 0, 0);
				drawText(screenGraphics, sideNames[GameState.modeA], 59, 72, 2, 2, 4);
				drawText(screenGraphics, sideNames[1 - GameState.modeA], 181, 72, 2, 2, 4);
				// Board type 0 uses the chosen slot as the icon id; other types map it through
				// `itemIds`.
				drawIcon(screenGraphics,
						boardType == 0 ? blankSlots[GameState.modeA] : (int) itemIds[blankSlots[GameState.modeA]], 49, 53);
				drawIcon(screenGraphics,
						boardType == 0 ? blankSlots[1 - GameState.modeA] : (int) itemIds[blankSlots[1 - GameState.modeA]],
						170, 53);
				drawFrame(screenGraphics, 1, 49, 53);
				drawFrame(screenGraphics, 1, 170, 53);
				drawOutline(5, 164, 226, 55, 4, 7104883);
				for (int side = 0; side < 2; side++) {
					// `120 + (side * 2 - 1) * 58` puts side 0 at x 62 and side 1 at x 178.
					drawText(screenGraphics, strings[116], 120 + (side * 2 - 1) * 58, 169, 1, 2, 4);
					drawText(screenGraphics, strings[117 + zoneBonus(sideStats[side][6], 6)], 120 + (side * 2 - 1) * 58,
							187, 2, 2, 4);
					drawWrappedText(wrapText(strings[121 + zoneBonus(sideStats[side][7], 7)], 96),
							120 + (side * 2 - 1) * 58, 201, 10, 1, 2, 4, -1, false, true);
				}
			}
			screenGraphics.setClip(0, 0, 240, 320);
			int frames = Actor.menuActor.sprite.getGroup(16);
			Actor.menuActor.sprite.drawPart(screenGraphics, 16, score2 % frames, 16, 244, 0, 0);
			Actor.menuActor.sprite.drawPart(screenGraphics, 14, 0, 58, 246, 0, 0);
			int labelY = 249;
			drawSelectionBox(120, labelY, 68, 1, 0);
			labelY += 4;
			// Each label is `strings[181]` or `strings[182]`, from one half of `pieceIndex`.
			drawText(screenGraphics, strings[181 + (flipView ? pieceIndex / 2 : pieceIndex % 2)], 85, labelY, 2, 18, 4);
			drawText(screenGraphics, strings[181 + (flipView ? pieceIndex % 2 : pieceIndex / 2)], 155, labelY, 2, 18, 4);
			screenGraphics.drawImage(backgroundImage3, 60 - (backgroundImage3.getWidth() >> 1), 124,
					Graphics.LEFT | Graphics.VCENTER);
			screenGraphics.drawImage(backgroundImage3, 180 - (backgroundImage3.getWidth() >> 1), 124,
					Graphics.LEFT | Graphics.VCENTER);
			screenGraphics.setClip(0, 0, 240, 320);
			Actor.previewActor.forceAnimate = true;
			Actor.previewActor.update();
			Actor.previewActor.setAnimation(274, false);
			// The same preview frame is drawn for both sides, mirrored on the right, using
			// `GameState.modeA` and `modeB`.
			Actor.previewActor.sprite.draw(screenGraphics, 60, 139, Actor.previewActor.flipped,
					Actor.previewActor.verticalFlip, Actor.previewActor.frameImage, GameState.modeA);
			Actor.previewActor.sprite.draw(screenGraphics, 180, 139, !Actor.previewActor.flipped,
					Actor.previewActor.verticalFlip, Actor.previewActor.frameImage, GameState.modeB);
			drawTextBox(strings[16] + " - " + strings[14], 0, 286, 240, 15, 4766212);
			if (animatingFlag) {
				drawTitleBar(strings[3], true, true);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 105:
		{
			// First frame of the setup screen: the scaled preview area, the unit pointers and both
			// panels are drawn once.
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
				drawOutline(6, 48, 223, 87, 4, 7104883);
				drawFill(6, 48, 223, 87, 4, 13816534, true);
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(114, 52, 2, 83);
				screenGraphics.fillRect(114, 91, 118, 4);
				screenGraphics.drawImage(backgroundImage3, 23, 91, Graphics.LEFT | Graphics.VCENTER);
				// Scales the preview box by 320/256 in width and 281/256 in height; an 80×64 image
				// gives 100×70, which `setBounds` places at x 23 - 10 = 13 and y 91 - 70 + 32 =
				// 53.
				int scaledWidth = backgroundImage3.getWidth() * 320 >> 8;
				int scaledHeight = backgroundImage3.getHeight() * 281 >> 8;
				setBounds(23 - (scaledWidth - backgroundImage3.getWidth()) / 2,
						91 - scaledHeight + backgroundImage3.getHeight() / 2, scaledWidth, scaledHeight);
				// One pointer per unit of the first side's eleven, only for those whose state in
				// `GameState.active2` is 0.
				for (int index = 0; index < 11; index++) {
					byte spriteFrame = cellData[0 + index * 14 + 7];
					Unit member = GameState.boards[0].units[index];
					int rank = member.rank;
					// The horizontal position is halved about an offset and both coordinates are
					// scaled by 32 before `computeHand`; a `posX` of 48 gives -((-16 + 32) << 5) =
					// -512. The pointer is then drawn at `cursorX`, `cursorY`.
					computeHand(0, -(-16 + (member.posX + 16) / 2 << 5), member.posY << 5);
					if (GameState.active2.units[index].state == 0) {
						drawUnitPointer(cursorX - 3, cursorY - 3, rank, false);
					}
				}
				drawOutline(6, 174, 223, 87, 4, 7104883);
				drawFill(6, 174, 223, 87, 4, 16777215, true);
			}
			int frames = Actor.menuActor.sprite.getGroup(16);
			// Two option rows; after the first frame only the highlighted one is redrawn.
			for (int option = 0; option < 2; option++) {
				if (animatingFlag || option == comboStreak) {
					int rowY = 197 + 40 * option;
					if (option == comboStreak) {
						Actor.menuActor.sprite.drawPart(screenGraphics, 16, score2 % frames, 17, rowY, 0, 0);
					} else {
						Actor.menuActor.sprite.drawPart(screenGraphics, 15, 0, 17, rowY, 0, 0);
					}
					Actor.menuActor.sprite.drawPart(screenGraphics, 14, 0, 58, rowY + 2, 0, 0);
					if (option == comboStreak) {
						drawSelectionBox(120, rowY + charWidths[1] / 2 - 2, 65, 1, 0);
					}
					drawText(screenGraphics, strings[option == 0 ? 12 : 13], 120, 183 + option * 40, 1, 2, 4);
					drawText(screenGraphics, option == 0 ? playerNames[0] : strings[185 + mapIndex], 120,
							206 + option * 40, 1, 18, 4);
				}
			}
			if (animatingFlag) {
				// Column and row counters are drawn once, each followed by its value times ten.
				drawCounter(130, 76, 1, boardColumns);
				drawText(screenGraphics, strings[183], 173, 58, 1, 2, 5);
				drawText(screenGraphics, "" + boardColumns * 10, 214, 73, 1, 2, 5);
				drawCounter(130, 121, 0, boardRows);
				drawText(screenGraphics, strings[184], 173, 103, 1, 2, 5);
				drawText(screenGraphics, "" + boardRows * 10, 214, 118, 1, 2, 5);
				drawTitleBar(strings[193], true, !paused2);
				animatingFlag = false;
			}
			drawTextBox(strings[18] + (paused2 ? "" : " - " + strings[14]), 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		}
		case 106:
			// Cleared every frame; only a non-captive match sets footer hint 297.
			bottomY = -1;
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			screenGraphics.setClip(0, 0, 240, 320);
			drawOutline(6, 119, 225, 145, 4, 7104883);
			drawFill(6, 119, 225, 145, 4, 15394538, true);
			if (!captive) {
				bottomY = 297;
			}
			if (showRoster) {
				Actor.menuActor.sprite.drawPart(screenGraphics, 31, 0, 85, 84, 0, 0);
				drawText(screenGraphics, sideNames[activeSide], 127, 87, 1, 1, 1);
				drawPortrait(activeSide, 100, 86);
				drawSelectionBox(150, 87, 72, 4, 0);
				// The roster scrolls up one pixel per frame and jumps back to the bottom of the
				// box once its last line has passed y 121.
				scrollY--;
				int lineCount = 14 - channelMap[activeSide];
				if (scrollY + lineCount * 13 < 121) {
					scrollY = 264 - charWidths[2] - 2;
				}
				// Starts from the identity order, then applies up to three swaps from
				// `formationData` to find which name appears on each line.
				byte[] order = new byte[21];
				for (int n = 0; n < 21; n++) {
					order[n] = (byte) n;
				}
				// Swap the lineup entries listed in the formation data
				for (int swap = 0; swap < 3; swap++) {
					if (formationData[activeSide * 6 + swap] != -1) {
						byte tmp = order[formationData[activeSide * 6 + swap]];
						order[formationData[activeSide * 6 + swap]] = order[formationData[activeSide * 6 + swap + 3]];
						order[formationData[activeSide * 6 + swap + 3]] = tmp;
					}
				}
				// Only lines inside the box, y 129 to its bottom, are drawn. The first eleven show
				// the unit's rank text and `sortKey`; later lines show `strings[464]` and
				// `maxRows`.
				for (int line = 0; line < lineCount; line++) {
					if (scrollY + line * 13 >= 129 && scrollY + line * 13 <= 264 - charWidths[2] - 2) {
						drawText(screenGraphics, "" + (line + 1), 30, scrollY + line * 13 + 3, 2, 1, 5);
						drawText(screenGraphics,
								line < 11 ? strings[225 + GameState.boards[activeSide].units[line].rank] : strings[464],
								50, scrollY + line * 13 + 3, 2, 1, 5);
						drawText(screenGraphics, labels[activeSide][order[line]], 130, scrollY + line * 13 + 3, 2, 2, 5);
						drawText(screenGraphics,
								"" + (line < 11 ? GameState.boards[activeSide].units[line].sortKey : maxRows) + strings[465],
								210, scrollY + line * 13 + 3, 2, 4, 5);
					}
				}
			} else {
				int leftIcon = boardType == 0 ? blankSlots[GameState.modeA] : (int) itemIds[blankSlots[GameState.modeA]];
				Actor.menuActor.sprite.drawPart(screenGraphics, 31, 0, -67, 82, 0, 0);
				Actor.menuActor.sprite.drawPart(screenGraphics, 31, 0, 157, 82, 0, 0);
				drawIcon(screenGraphics, leftIcon, 43, 84);
				drawFrame(screenGraphics, leftIcon, 43, 84);
				drawText(screenGraphics, labels2[leftIcon], 8, 85 + charOffsets[1] - 3, 1, 1, 1);
				int rightIcon = boardType == 0 ? blankSlots[GameState.modeB] : (int) itemIds[blankSlots[GameState.modeB]];
				drawIcon(screenGraphics, rightIcon, 176, 84);
				drawFrame(screenGraphics, rightIcon, 176, 84);
				drawText(screenGraphics, labels2[rightIcon], 232, 85 + charOffsets[1] - 3, 1, 4, 1);
				drawText(screenGraphics, "" + (flipView ? GameState.active2.score2 : GameState.activeAi.score2)
						+ strings[459] + (flipView ? GameState.activeAi.score2 : GameState.active2.score2),
						120, 99 + charOffsets[0], 0, 10, 0);
				int lineCount;
				// Row count: ten when `cameraX` is 100, 110 when the combined score exceeds 100,
				// and otherwise ten statistics rows plus the event rows.
				if (cameraX == 100) {
					lineCount = 10;
				} else if (GameState.active2.score2 + GameState.activeAi.score2 > 100) {
					lineCount = 110;
				} else {
					lineCount = 10 + extraRows;
				}
				if (captive) {
					lineCount -= 10;
				}
				int eventRows = extraRows;
				scrollY--;
				if (scrollY + lineCount * 13 < 121) {
					scrollY = 264 - charWidths[2] - 2;
				}
				// Event lines come first, then the statistics rows
				for (int line = 0; line < lineCount; line++) {
					int stat = line - eventRows;
					int stripe = line % 2 * 3;
					if (scrollY + line * 13 >= 129 && scrollY + line * 13 <= 264 - charWidths[2] - 2) {
						String text = strings[265 + stat];
						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(10, scrollY + line * 13 - 1, 221, 9);
						if (line < eventRows) {
							text = "";
							// Each event takes six bytes at `line * 6`; differing bytes 0 and 2
							// add `strings[428]` in front.
							if (eventBuffer2[line * 6] != eventBuffer2[line * 6 + 2]) {
								text = text + strings[428];
							}
							// Side 0 events store a player id that is searched for in byte 8 of
							// the 21 `cellData` records; side 1 events index `labels[1]` directly.
							if (eventBuffer2[line * 6 + 2] == 0) {
								for (int player = 0; player < 21; player++) {
									if (eventBuffer2[line * 6 + 1] == cellData[0 + player * 14 + 8]) {
										text = text + labels[0][player] + " ";
										break;
									}
								}
							} else {
								text = text + labels[1][eventBuffer2[line * 6 + 1]] + " ";
							}
							// -1 appends `strings[219]`, -2 appends nothing, and any other value
							// is printed as a minute with an apostrophe.
							if (eventBuffer2[line * 6 + 3] == -1) {
								text = text + strings[219];
							} else if (eventBuffer2[line * 6 + 3] != -2) {
								text = text + " " + eventBuffer2[line * 6 + 3] + "'";
							}
						}
						if (line > eventRows - 1) {
							int left = hitCounts[GameState.modeA][stat];
							int right = hitCounts[GameState.modeB][stat];
							// Stats 8 and 9 become percentages of stats 10 and 11, with 0 when the
							// divisor is 0; 3 of 4 shows 75%.
							if (stat == 8 || stat == 9) {
								left = hitCounts[GameState.modeA][stat + 2] == 0 ? 0
										: 100 * hitCounts[GameState.modeA][stat] / hitCounts[GameState.modeA][stat + 2];
								right = hitCounts[GameState.modeB][stat + 2] == 0 ? 0
										: 100 * hitCounts[GameState.modeB][stat] / hitCounts[GameState.modeB][stat + 2];
							}
							// The larger of the two values is drawn in colour 7; stats above 7 get
							// a percent sign.
							drawText(screenGraphics, "" + left + (stat > 7 ? "%" : " "), 20, scrollY + line * 13, 2, 1,
									left > right ? 7 : 4);
							drawText(screenGraphics, "" + right + (stat > 7 ? "%" : " "), 220, scrollY + line * 13, 2, 4,
									left < right ? 7 : 4);
						} else {
							int color = 4;
						}
						drawText(screenGraphics, text, 120, scrollY + line * 13, 2, 2, 4);
					}
				}
			}
			drawTextBox(strings[bottomY != -1 ? bottomY : 14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[8], false, true);
			handleKeys();
			break;
		case 107:
			fullRedraw = true;
			// Restarts the replay from its first ring position and returns to screen 50 with both
			// replay actors on animation 0.
			currentPos = laneNow;
			setState2(50);
			if (Actor.replayActorA.frameIndex != 0) {
				Actor.replayActorA.setAnimation(0, false);
			}
			if (Actor.replayActorB.frameIndex != 0) {
				Actor.replayActorB.setAnimation(0, false);
			}
			break;
		case 108:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			choices = new int[]{191, 192, 193, 0};
			drawMenuItems(screenGraphics, 38, 101, 4, comboStreak, choices, 0, false);
			drawTitleBar(strings[11], true, true);
			handleKeys();
			break;
		case 109:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
			}
			// The mask is cleared so this panel shows no comparison highlights.
			difficulty = 0;
			drawPanel();
			if (animatingFlag) {
				drawTitleBar(strings[10], true, true);
				animatingFlag = false;
			}
			handleKeys();
			break;
		case 110:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawOutline(10, 164, 220, 102, 4, 7104883);
				drawFill(10, 164, 220, 102, 4, 13816534, true);
				// The dialog text depends on the highlighted row; modes 4 and 5 use strings two
				// ids further on.
				if (comboStreak == 0) {
					drawText(screenGraphics, strings[256 + (gameMode >= 4 && gameMode <= 5 ? 1 : 0) * 2], 120, 174, 2, 2, 5);
					drawText(screenGraphics, strings[260], 120, 192, 2, 2, 5);
					drawTextBlock(wrapText(strings[261], 200), 120, 210, 9, 1, 2, 5, -1);
				} else if (exitFlag && countdown >= 0) {
					drawIcon(screenGraphics, itemIds[blankSlots[0]], 55, 183 + charWidths[2] - charOffsets[2] - 14);
					prepareEmblem(0, itemIds[blankSlots[0]], 0);
					drawText(screenGraphics, sideNames[0], 92, 183, 2, 1, 5);
				} else {
					drawTextBlock(wrapText(strings[257 + (gameMode >= 4 && gameMode <= 5 ? 1 : 0) * 2], 200), 120, 184,
							9, 1, 2, 5, -1);
				}
				drawTitleBar(strings[202], true, countdown != -1 && exitFlag || comboStreak == 0);
				animatingFlag = false;
			}
			choices = new int[]{201, 202};
			drawMenuItems(screenGraphics, 40, 87, 2, comboStreak, choices, 0, false);
			handleKeys();
			break;
		// These screens draw nothing themselves; only the key handling runs.
		case 111:
		case 122:
			handleKeys();
			break;
		case 112:
		{
			drawBackground();
			animTick++;
			// The text sways by up to 2 pixels, changing step every 4 frames through the eight
			// offsets.
			byte[] offsets = {0, 1, 2, 1, 0, -1, -2, -1};
			drawTitleBar(strings[241], false, true);
			drawTextBlock(strings[470] + strings[39 + gameMode - 1] + strings[471], 120 + offsets[animTick / 4 % 8], 120,
					20, 1, 2, 4, -1);
			handleKeys();
			break;
		}
		case 113:
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			drawBackground();
			// The message is centred vertically on y 161 from its line count; the name box below
			// is as wide as the name plus 33 pixels and centred by `(240 - boxWidth) >> 1`.
			if (leftKeyBound && dialogConfirmed) {
				String message = wrapText(strings[347], 184);
				countLines(message);
				drawOutline(20, 96, 200, 128, 4, 7104883);
				drawFill(20, 116, 200, 108, 4, 13816534, true);
				drawLabeledIcon(17, 99, strings[240], 1, 1, 2, false);
				drawWrappedText(message, 120, 161 - countLines(message) * charWidths[2] / 2, charWidths[2], 1, 2, 0, -1,
						false, true);
				screenGraphics.setClip(0, 0, 240, 320);
				prepareEmblem(1, dialogValue, 0);
				int boxWidth = measureText(sideNames[1], 2) + 21 + 4 + 2 + 6;
				int boxY = 206;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(240 - boxWidth >> 1, boxY - 10, boxWidth, 20);
				screenGraphics.setColor(16739340);
				screenGraphics.fillRect((240 - boxWidth >> 1) + 1, boxY - 10 + 1, boxWidth - 1, 19);
				drawText(screenGraphics, sideNames[1], (240 + boxWidth >> 1) - 2, boxY, 2, 20, 1);
				drawFramedIcon(screenGraphics, dialogValue, (240 - boxWidth >> 1) + 4, boxY - 7);
			} else {
				showPanel();
			}
			drawTitleBar(strings[107], false, true);
			handleKeys();
			break;
		case 114:
		case 126:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			bottomY = -1;
			drawBackground();
			// Standings view: ranking while entries are pending and `countdown` is positive or
			// `flagB` is set; otherwise the bracket from `countdown` 3 onwards (18 for board type
			// 4), never for board type 2 or screen 126; otherwise the header.
			if (pendingCount > 0 && (countdown > 0 || flagB)) {
				drawRanking();
			} else if (countdown >= 3 && boardType != 2 && levelId != 126 && (boardType != 4 || countdown >= 18)) {
				drawBracket();
			} else {
				drawMenuHeader();
			}
			drawTextBox(strings[14] + "   " + (bottomY != -1 ? strings[bottomY] : ""), 0, 286, 240, 15, 4766212);
			// Modes 3 to 5 use a title two ids further on.
			drawTitleBar(strings[5 + (gameMode >= 3 && gameMode <= 5 ? 2 : 0)], levelId == 114, true);
			handleKeys();
			break;
		case 115:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			// Board types 1 and 2 use the list view; all others use the cell view.
			if (boardType != 1 && boardType != 2) {
				drawCellsScreen();
			} else {
				drawListScreen2();
			}
			drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[9], false, true);
			handleKeys();
			break;
		case 116:
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			if (!paused2) {
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			if (boardType != 1 && boardType != 2) {
				drawCellsScreen();
			} else {
				drawListScreen2();
			}
			drawTitleBar(strings[6 + (gameMode >= 3 && gameMode <= 5 ? 1 : 0)], true, true);
			handleKeys();
			break;
		case 119:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[35], true, false);
				animatingFlag = false;
			}
			drawMessage(strings[564], 35);
			handleKeys();
			break;
		case 120:
		{
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				screenGraphics.setClip(0, 0, 240, 320);
				drawBackground();
			}
			// In-game menu length: seven rows when not paused, otherwise two when `phase2` is 2 or
			// 6 and five otherwise; the short menu's ids start three later.
			int shortMenu = phase2 != 2 && phase2 != 6 ? 0 : 1;
			int count = paused2 ? shortMenu != 0 ? 2 : 5 : 7;
			choices = new int[count];
			for (int n = 0; n < count; n++) {
				choices[n] = 102 + n + (shortMenu != 0 ? 3 : 0);
			}
			// Centres the box on y 140: seven rows start at 140 - 84 = 56.
			int top = 140 - count * 24 / 2;
			if (animatingFlag) {
				drawOutline(8, top, 219, count * 24 + 14, 4, 7104883);
				drawFill(8, top, 219, count * 24 + 14, 4, 16777215, true);
			}
			int frames = Actor.menuActor.sprite.getGroup(16);
			for (int row = 0; row < count; row++) {
				if (animatingFlag || row == comboStreak) {
					int rowY = top + 11 + row * 24;
					if (row == comboStreak) {
						Actor.menuActor.sprite.drawPart(screenGraphics, 16, score2 % frames, 16, rowY, 0, 0);
					} else {
						Actor.menuActor.sprite.drawPart(screenGraphics, 15, 0, 16, rowY, 0, 0);
					}
					// Only the first four rows, or the first one in the short menu, are toggles
					// with an on/off value.
					if (row < (shortMenu != 0 ? 1 : 4)) {
						Actor.menuActor.sprite.drawPart(screenGraphics, 12, 0, 137, rowY + 2, 0, 0);
						if (row == comboStreak) {
							drawSelectionBox(173, rowY + 4, 38, 1, 0);
						}
					}
					rowY += 8;
					drawText(screenGraphics, strings[choices[row]], 20, rowY, 1, 17, row == comboStreak ? 1 : 4);
					if (row < (shortMenu != 0 ? 1 : 4)) {
						// Row 0 shows `canRetreat` in the short menu and `musicOn2` otherwise;
						// rows 1 to 3 show `optionOne`, `enableCheat` and `canRetreat`.
						int enabled = row == 0 && (shortMenu != 0 ? canRetreat : musicOn2) || row == 1 && optionOne
								|| row == 2 && enableCheat || row == 3 && canRetreat ? 1 : 0;
						drawText(screenGraphics, strings[253 + (enabled != 0 ? 0 : 1)], 173, rowY + 1, 1, 18, 4);
					}
				}
			}
			if (animatingFlag) {
				drawTitleBar(strings[33], true, comboStreak > (shortMenu != 0 ? 0 : 3) + 0);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 121:
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				animatingFlag = false;
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[106], true, false);
			}
			drawMessage(strings[346], 105);
			handleKeys();
			break;
		case 123:
		{
			int i = 0;
			// Help index by mode: modes 0 and 1 give 0, 2 to 4 give mode minus 1, mode 5 gives 4
			// plus `sizeIndex`, and 6 and 7 give mode plus 3, so mode 6 shows help 304 +
			// `dialogTextIndex` + 9.
			switch (gameMode) {
			case 0:
				i = gameMode;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				i = gameMode - 1;
				break;
			case 5:
				i = gameMode - 1 + sizeIndex;
				break;
			case 6:
			case 7:
				i = gameMode - 1 + 4;
				break;
			default:
				break;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
				drawBackground();
				// A short centred box of height 100 (top (320 - 100) >> 1 = 110) for the general
				// text, a tall one of 170 (top 75) when a team limit or `busy` applies.
				int boxHeight = !hasTeamLimit && !busy ? 100 : 170;
				drawOutline(10, 320 - boxHeight >> 1, 220, boxHeight, 4, 7104883);
				drawFill(10, 320 - boxHeight >> 1, 220, boxHeight, 4, 13816534, true);
				if (!hasTeamLimit && !busy) {
					int lines = countLines(strings[304 + dialogTextIndex]);
					int startY = 124 + boxHeight / 2 - lines / 2 * charWidths[2];
					drawWrappedText(strings[304 + dialogTextIndex], 120, startY, charWidths[2], 1, 2, 5, -1, false, true);
				} else {
					drawWrappedText(strings[304 + dialogTextIndex + i], 28, 94, charWidths[2], 1, 1, 5, -1, false, true);
				}
				drawTitleBar(strings[301 + (!hasTeamLimit && !busy ? 0 : 1)], true, true);
			}
			// Confirm leads to screen 122 from the short box and to options 102 from the tall one;
			// key 4096 returns to `menuState2`.
			if (pressed(8448)) {
				setState2(!hasTeamLimit && !busy ? 122 : 102);
				break;
			}
			if (pressed(4096)) {
				setState2(menuState2);
			}
			break;
		}
		case 124:
			// The confirmation either draws over the replay or, on its first frame, repaints the
			// game scene; the title comes from `choiceIndex`.
			if (confirmExit) {
				replayEvents();
				drawBackdrop(true, true);
			} else if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				updateCommandBar();
				animatingFlag = false;
				if (!paused2) {
					drawBackground();
				}
			}
			drawTitleBar(strings[199 + choiceIndex], false, true);
			choices = new int[]{238, 239};
			drawMenuItems(screenGraphics, 38, 101, 2, comboStreak, choices, 0, false);
			handleKeys();
			break;
		case 125:
		{
			int titleIndex = 0;
			// Record title: pages 0 to 3 keep their index, 4 to 8 add three (7 to 11) and page 9
			// uses 5; indices above 6 read from string 440 onwards, the rest from 39.
			switch (pageIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
				titleIndex = pageIndex;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				titleIndex = pageIndex + 3;
				break;
			case 9:
				titleIndex = pageIndex - 4;
				break;
			default:
				break;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					drawBackground();
				}
			}
			drawOutline(10, 69, 216, 180, 4, 7104883);
			drawFill(10, 69, 216, 154, 4, 13816534, true);
			int selection = comboStreak;
			drawLabeledIcon(18, 229, strings[titleIndex > 6 ? 440 + (titleIndex - 7) : 39 + titleIndex], 2, 4, 2, true);
			drawSelectionBox(120, 233, 72, 1, 0);
			scrollY = 92;
			// 1 when the page's flag byte is not 1, meaning no record is stored.
			int empty = choiceData[pageIndex * 3] == 1 ? 0 : 1;
			// Emblem id is stored as two little-endian bytes
			int emblem = choiceData[pageIndex * 3 + 1] & 0xff | choiceData[pageIndex * 3 + 2] << 8 & 0xff00;
			if (empty == 1) {
				screenGraphics.setColor(16777215);
				drawTextBlock(wrapText(strings[255], 204), 120, 79, 10, 1, 2, 5, -1);
			} else {
				prepareEmblem(0, emblem, 0);
				String label = sideNames[0] + " " + strings[114];
				drawIcon(screenGraphics, emblem, 109, 79);
				drawText(screenGraphics, label, 120, 97, 1, 2, 5);
			}
			drawRecordPage(indexMap[pageIndex], empty);
			// Left and right keys step through the ten pages with wrap-around.
			if (pressed(64) || pressed(4)) {
				pageIndex = stepToward(64, 4, pageIndex, 10, true);
				int nextEmblem = choiceData[pageIndex * 3 + 1] | choiceData[pageIndex * 3 + 2] << 8;
			}
			if (animatingFlag) {
				drawTitleBar(strings[107], true, false);
				animatingFlag = false;
			}
			handleKeys();
			break;
		}
		case 129:
		{
			int i = 0;
			switch (subMenuIndex) {
			case 0:
				i = 39;
				choices = new int[] {i, i + 1, i + 2};
				break;
			case 1: 
				i = 42;
				choices = new int[] {i, i + 1};
				break;
			case 9: 
				i = 45;
				choices = new int[] {i, i + 1};
				break;
			default: 
				break;
			}
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[28 + subMenuIndex], true, true);
				animatingFlag = false;
			}
			drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			drawTextBox(strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		}
		case 131:
			if (animatingFlag) {
				drawBackdrop(!paused2, paused2);
				if (!paused2) {
					drawBackground();
				}
				animatingFlag = false;
				drawTitleBar(strings[32], true, true);
			}
			choices = new int[]{109, 110, 111};
			drawMenuItems(screenGraphics, 32, 106, 3, comboStreak, choices, 0, false);
			handleKeys();
			// The highlight is stepped after `handleKeys`, so keys act on the row that was
			// highlighted when the frame started.
			comboStreak = stepToward(1, 16, comboStreak, 3, true);
			break;
		case 134:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawOutline(15, 87, 210, 177, 4, 7170676);
				drawFill(15, 87, 210, 177, 4, 13816534, true);
				drawText(screenGraphics, strings[56 + comboStreak], 120, 116, 1, 2, 5);
				// Maps each of the 14 missions to a category text at `strings[50 + category]`.
				int[] categories = {0, 1, 2, 2, 0, 0, 2, 4, 0, 0, 2, 0, 2, 5};
				drawText(screenGraphics, strings[50 + categories[comboStreak]], 120, 136, 2, 2, 5);
				drawText(screenGraphics, formatRecord() + (comboStreak == 4 ? "" + strings[49] : ""), 120, 175, 2, 2, 5);
				char[] grades = {'S', 'A', 'B', 'C', 'D'};
				// Byte 8 of the mission's 12-byte record is printed as its target.
				int target = missionData[12 * comboStreak + 8];
				String suffix = "";
				drawText(screenGraphics, strings[130] + suffix + ": " + target, 120, 232, 1, 2, 5);
				// The stored grade picks a letter from S to D; 5 prints `strings[476]`.
				int grade = attackCounters[comboStreak];
				drawText(screenGraphics, strings[243] + suffix + ": " + (grade != 5 ? grades[grade] + "" : strings[476]),
						120, 247, 1, 2, 5);
				drawTitleBar(strings[47], true, true);
				animatingFlag = false;
			}
			drawLabeledIcon(17, 43, strings[100] + " " + (comboStreak + 1), 1, 4, 2, true);
			drawSelectionBox(120, 43 + charWidths[2] / 2 - 2, 68, 1, 0);
			drawTextBox(strings[19] + " - " + strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		case 135:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				Actor.creditsActor.sprite.drawPart(screenGraphics, 0, 0, 4, 26, 0, 0);
				drawText(screenGraphics, sideNames[0] + " " + strings[429] + " " + sideNames[1], 81, 34, 1, 2, 5);
				drawText(screenGraphics, strings[56 + levelIndex], 19, 47, 2, 1, 5);
				// Bytes 3 and 4 of the mission record print as "a-b", and byte 5 as an hour padded
				// to two digits, so 7 shows "07:00".
				int entry = 12 * levelIndex + 3;
				drawText(screenGraphics, strings[250] + " " + missionData[entry++] + "-" + missionData[entry++], 150, 62,
						2, 4, 5);
				int hour = missionData[entry++];
				String hourText = hour < 10 ? "0" + hour : hour + "";
				drawText(screenGraphics, strings[129] + " " + hourText + ":00", 10, 62, 2, 1, 5);
				drawText(screenGraphics, strings[133], 167, 37, 2, 1, 5);
				Actor.settingsActor.sprite.drawAnim(screenGraphics, 4 + difficulty2, 184, 47, 0);
				drawSmallIcon(screenGraphics, blankSlots[0], 165, 71);
				drawText(screenGraphics, sideNames[0], 177, 71, 2, 1, 7);
				// Lists eleven players per side with `cellData` byte 13; names are colour 5 for
				// units in state 0 and colour 7 otherwise.
				for (int player = 0; player < 11; player++) {
					drawText(screenGraphics, cellData[player * 14 + 13] + "", 168, 71 + (player + 1) * 9, 2, 2, 5);
					int onField = GameState.active2.units[player].state == 0 ? 1 : 0;
					drawText(screenGraphics, labels[0][player], 177, 71 + (player + 1) * 9, 2, 1, onField != 0 ? 5 : 7);
				}
				drawSmallIcon(screenGraphics, blankSlots[1], 165, 186);
				drawText(screenGraphics, sideNames[1], 177, 186, 2, 1, 7);
				for (int player = 0; player < 11; player++) {
					drawText(screenGraphics, cellData[294 + player * 14 + 13] + "", 168, 186 + (player + 1) * 9, 2, 2, 5);
					int onField = GameState.activeAi.units[player].state == 0 ? 1 : 0;
					drawText(screenGraphics, labels[1][player], 177, 186 + (player + 1) * 9, 2, 1, onField != 0 ? 5 : 7);
				}
				drawTitleBar(strings[48], true, true);
				animatingFlag = false;
			} else {
				screenGraphics.setClip(12, 237, 148, 91);
				Actor.creditsActor.sprite.drawFrameAt(screenGraphics, 0, 4, 26, 0, 0, 0);
			}
			// During the demo, playback is drawn clipped to its window. Before it, in intro stage
			// 0, mission 0 advances the demo once `animFrame` is a multiple of 30, which moves on
			// to the next stage; otherwise the demo is finished.
			if (GameState.demoRunning) {
				screenGraphics.setClip(27, 74, 112, 155);
				drawDemoPlayback();
			} else if (introStage == 0) {
				updateDemoIntro();
				if (animFrame % 30 == 0 && levelIndex == 0) {
					GameState.advanceDemo(0);
					introStage++;
				}
			} else {
				finishDemo(false);
			}
			textY = 239;
			// The two briefing texts, each wrapped to 146 pixels and joined with '^' separators,
			// are drawn from `scrollY`; the returned line count sizes the scroll loop.
			int lineCount = drawWrappedText(strings[70] + "^" + wrapText("  " + strings[72 + levelIndex], 146) + "^^"
					+ strings[71] + "^" + wrapText("  " + strings[86 + levelIndex], 146), 12, scrollY, 10, 1, 1, 4, 6,
					false, true);
			// Scroll the briefing upward and restart it once it has left the box
			scrollY--;
			// Once the text's last line rises above y 229, the scroll restarts at y 300, below the
			// box.
			if (scrollY + lineCount * 10 < 229) {
				scrollY = 300;
			}
			handleKeys();
			break;
		}
		case 136:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				char[] grades = {'S', 'A', 'B', 'C', 'D'};
				drawOutline(9, 53, 222, 98, 4, 7104883);
				drawFill(9, 53, 222, 98, 4, 13816534, true);
				// A positive `bonusLevel` means the reward result: a grade line, title 101 and
				// preview animation 263; otherwise title 471 and animation 264.
				if (bonusLevel > 0) {
					int labelWidth = drawText(screenGraphics, strings[242] + ": ", 23, 61, 2, 1, 5);
					drawText(screenGraphics, grades[quizLevel] + "", 23 + labelWidth, 61, 2, 1, 7);
				}
				String title = strings[bonusLevel > 0 ? 101 : 471];
				title.substring(1, title.length());
				drawText(screenGraphics, strings[bonusLevel > 0 ? 101 : 471], 120, 101, 1, 2, 5);
				drawOutline(9, 171, 222, 96, 4, 7104883);
				drawFill(9, 171, 222, 96, 4, 13816534, true);
				screenGraphics.drawImage(backgroundImage3, 45, 216, Graphics.TOP | Graphics.LEFT);
				screenGraphics.drawImage(backgroundImage3, 103, 216, Graphics.TOP | Graphics.LEFT);
				Actor.previewActor.setAnimation(bonusLevel > 0 ? 263 : 264, false);
				Actor.previewActor.forceAnimate = true;
				Actor.previewActor.update();
				// The preview sprite is mirrored each time its animation returns to step 0 on its
				// first loop.
				if (Actor.previewActor.frameStep == 0 && Actor.previewActor.loopCount == 1) {
					Actor.previewActor.flipped = !Actor.previewActor.flipped;
				}
				if (bonusLevel > 0) {
					drawRewardEffect();
				}
				// Five copies are drawn from right to left, so lower slots are drawn over the ones
				// to their right.
				for (int slot = 4; slot >= 0; slot--) {
					Actor.previewActor.sprite.draw(screenGraphics, 70 + slot * 27, 241, Actor.previewActor.flipped,
							Actor.previewActor.verticalFlip, Actor.previewActor.frameImage, 0);
				}
			}
			drawTextBox(strings[14], 0, 286, 240, 15, 4766212);
			drawTitleBar(strings[bonusLevel > 0 ? 101 : 241], false, true);
			handleKeys();
			break;
		case 137:
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawTitleBar(strings[38], true, true);
				animatingFlag = false;
			}
			choices = new int[]{28, 29, 31};
			drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			drawTextBox(strings[15], 0, 286, 240, 15, 4766212);
			handleKeys();
			break;
		case 138:
		{
			int base = 440;
			choices = new int[]{base, base + 1, base + 2, base + 3, base + 4};
			if (animatingFlag) {
				drawBackdrop(true, false);
				if (!paused2) {
					screenGraphics.setClip(0, 0, 240, 320);
					drawBackground();
				}
				drawMenuItems(screenGraphics, 32, 106, choices.length, comboStreak, choices, 0, false);
			}
			drawTitleBar(strings[43], true, true);
			handleKeys();
			break;
		}
		case 139:
		{
			if (animatingFlag) {
				drawBackdrop(true, false);
				animatingFlag = false;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			drawBackground();
			choices = new int[]{238, 239};
			drawMenuItems(screenGraphics, 38, 101, 2, comboStreak, choices, 0, false);
			drawTitleBar(strings[433], false, true);
			drawOutline(10, 164, 220, 102, 4, 7104883);
			drawFill(10, 164, 220, 102, 4, 13816534, true);
			drawTextBlock(wrapText(strings[432], 200), 120, 210, 9, 1, 2, 4, -1);
			handleKeys();
			break;
		}
		default:
			break;
		}
		// Advanced after every screen, including unknown ones, so blink and scroll timing keep
		// running.
		animFrame++;
	}
}
