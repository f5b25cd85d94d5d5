/*
 * Builds and draws a sports-style results display on a 240×320 canvas, and stores a nine-bit lock
 * mask in a record store. buildMenu fills menuEntries with three sorted lists of value/tag pairs
 * taken from cardState and the extra arrays. drawMenuHeader then pages through one of those lists
 * four rows at a time. drawRanking sorts and draws one group's table, and drawBracket draws the
 * knockout tree held in moveList. All methods share static state: gameMode, countdown, cursor,
 * comboStreak and bonusCounter choose what is shown. menuEntries must be built before
 * drawMenuHeader reads it.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Animation tick for sprite 16; it is reduced modulo that sprite's frame count before drawing.
	 */
	public static int animFrame2 = 0;

	private static Graphics screenGraphics;

	public static String[] strings;

	static int animationIndex;
	static int fadeLevel;

	public static int frame;
	public static int levelId;

	private static Image backgroundImage2;

	static Graphics bufferGraphics;

	public static String displayText;

	private static String statusText;

	private static int bottomY2;

	public static byte difficulty = 0;

	private static int animFrame;
	/**
	 * Used as the current group index: drawRanking reads rows from comboStreak * rowCount, and its
	 * letter is drawn as 'A' + comboStreak.
	 */
	private static int comboStreak;
	/**
	 * Index of the first visible row in the four-row windows drawn by drawMenuHeader and
	 * drawRanking.
	 */
	private static int bonusCounter;

	/**
	 * Only element 0 is read. A bracket slot or icon equal to it blinks, and its bracket lines are
	 * drawn red instead of yellow.
	 */
	private static int blankSlots[] = new int[2];

	static int menuState;
	public static int menuMode;
	public static int marginX = 13;
	public static int baseY = 294;

	private static String[] labels2;

	/**
	 * One row per entry: byte 1 is the points used for ranking, bytes 1–4 are shown as columns,
	 * bytes 5–6 hold a short read by readShort, and byte 7 feeds buildMenu's values.
	 */
	private static byte[][] cardState = new byte[58][8];

	/**
	 * Bracket slots: 0–15 are the first round (left side first), later rounds follow from 16, and
	 * 28–29 are the final pair.
	 */
	private static short[] moveList = new short[32];

	static short[] shiftTable;

	/**
	 * When countdown > 14 and gameMode > 5, positions are mapped through this array before
	 * indexing itemIds.
	 */
	private static short[] cellMap2 = new short[16];
	private static short[] itemIds = new short[58];

	private static byte[] nameBytes = new byte[10];
	/**
	 * Three lists of {value, tag} pairs; the tag's high byte is a team index and its low byte a
	 * category number.
	 */
	private static short[][][] menuEntries;
	private static short[] extraA = new short[21];
	private static short[] colCounts = new short[21];
	private static short[] averageLevels = new short[11];

	private static int countdown = 0;
	private static int pendingCount = 0;
	private static int cursor = 0;
	private static int slotCount = 0;
	private static int boardType = 0;
	private static int bufferIndex = 0;

	private static int sizeIndex;
	private static int gameMode;
	/**
	 * Nine lock flags, one per bit; the default has all nine set, so a freshly created record
	 * stores nine ones.
	 */
	private static int bitMask = 511;

	private static final int[] sizeTable = new int[] { 20, 20, 20, 20, 18 };

	static RecordStore lockStore = null;

	/**
	 * Builds menuEntries. List 0 has two entries per team from cardState byte 7, list 1 has one
	 * per team, and list 2 holds ten picks plus averages. Each list is then sorted in descending
	 * order of value.
	 */
	private static void buildMenu() {
		int teamCount;
		if (gameMode <= 3) {
			teamCount = slotCount;
		} else if (gameMode < 5) {
			teamCount = slotCount >> 1;
		} else if (gameMode == 5) {
			teamCount = sizeTable[sizeIndex];
		} else {
			teamCount = countdown > 14 ? 16 : slotCount;
		}

		// groupSize is nonzero only for modes 4 and 5; it offsets cardState rows to the group
		// numbered comboStreak.
		int groupSize = gameMode > 3 && gameMode < 6 ? teamCount : 0;
		int selected = cursor;
		// In board type 4 after countdown 14, the cursor refers to a cellMap2 value, so it is
		// turned back into a slot position.
		if (countdown > 14 && boardType == 4) {
			for (int slot = 0; slot < 16; ++slot) {
				if (cellMap2[slot] == cursor) {
					selected = slot;
				}
			}
		}

		boolean ownGroup = true;
		// For grouped modes other than 5, the selection becomes a position inside the group. The
		// extra rows are added only when the cursor lies in the shown group.
		if (groupSize != 0 && gameMode != 5) {
			selected = cursor % groupSize;
			ownGroup = comboStreak == cursor / groupSize;
		}

		// With ownGroup, the lists grow by 19, 20 and 11 rows for the extraA, colCounts and
		// averageLevels entries. Example: 4 teams give 27, 24 and 21 rows.
		int[] sizes = new int[3];
		sizes[0] = (teamCount << 1) + (ownGroup ? 19 : 0);
		sizes[1] = teamCount + (ownGroup ? 20 : 0);
		sizes[2] = 10 + (ownGroup ? 11 : 0);
		menuEntries = new short[3][][];
		menuEntries[0] = new short[sizes[0]][2];
		menuEntries[1] = new short[sizes[1]][2];
		menuEntries[2] = new short[sizes[2]][2];
		// The extra statistics are cleared only at countdown 15 in modes above 5, so they survive
		// between rebuilds at other times.
		if (countdown == 15 && gameMode > 5) {
			for (byte index = 0; index < 21; ++index) {
				extraA[index] = 0;
				colCounts[index] = 0;
			}

			for (byte index = 0; index < 11; ++index) {
				averageLevels[index] = 0;
			}
		}

		for (int entry = 0; entry < sizes[0]; ++entry) {
			// From the selected team onward, entries read the next team ((entry+2)>>1). This
			// leaves the selected team out, and the last rows then hold extraA values tagged with
			// the selected team.
			if (entry >> 1 >= selected && ownGroup) {
				if (entry >> 1 >= selected && entry < (teamCount << 1) - 2) {
					if (entry % 2 == 0) {
						// Even entries use v/3 + v%3 with tag 10, and odd entries use v/3 with tag
						// 9. Example: v = 8 gives 4 and 2.
						menuEntries[0][entry][0] = (short) (cardState[comboStreak * groupSize + (entry + 2 >> 1)][7] / 3 + cardState[comboStreak * groupSize
								+ (entry + 2 >> 1)][7] % 3);
						menuEntries[0][entry][1] = 10;
					} else {
						menuEntries[0][entry][0] = (short) (cardState[comboStreak * groupSize + (entry + 2 >> 1)][7] / 3);
						menuEntries[0][entry][1] = 9;
					}

					menuEntries[0][entry][1] |= ((entry + 2 >> 1) << 8);
				} else if (entry >= (teamCount << 1) - 2) {
					menuEntries[0][entry][1] = (short) (entry - ((teamCount << 1) - 2));
					menuEntries[0][entry][1] |= (selected << 8);
					menuEntries[0][entry][0] = extraA[entry - (teamCount << 1) + 2];
				}
			} else {
				if (entry % 2 == 0) {
					menuEntries[0][entry][0] = (short) (cardState[comboStreak * groupSize + (entry >> 1)][7] / 3 + cardState[comboStreak * groupSize + (entry >> 1)][7]
							% 3);
					menuEntries[0][entry][1] = 10;
				} else {
					menuEntries[0][entry][0] = (short) (cardState[comboStreak * groupSize + (entry >> 1)][7] / 3);
					menuEntries[0][entry][1] = 9;
				}

				menuEntries[0][entry][1] |= ((entry >> 1) << 8);
			}
		}

		for (byte entry = 0; entry < sizes[1]; ++entry) {
			if (entry >= selected && ownGroup) {
				if (entry >= selected && entry < teamCount - 1) {
					// In modes above 5 before countdown 15, every eighth entry after the first
					// block (15, 23, …) is skipped and stays {0, 0}.
					if (countdown >= 15 || (entry + 1) / 8 == 0 || (entry + 1) % 8 != 7 || gameMode <= 5) {
						menuEntries[1][entry][1] = (short) slotCategory(entry + 1);
						menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | ((entry + 1) << 8));
						// This reads list 0 while it is still unsorted. v/2 + v%2 rounds half
						// upward: 7 gives 4.
						menuEntries[1][entry][0] = (short) (menuEntries[0][entry + 1 << 1][0] / 2 + menuEntries[0][entry + 1 << 1][0] % 2);
					}
				} else if (entry >= teamCount - 1) {
					menuEntries[1][entry][1] = (short) (entry - (teamCount - 1));
					menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | (selected << 8));
					menuEntries[1][entry][0] = colCounts[entry - (teamCount - 1)];
				}
			} else if (countdown >= 15 || entry / 8 == 0 || entry % 8 != 7 || gameMode <= 5) {
				menuEntries[1][entry][1] = (short) slotCategory(entry);
				menuEntries[1][entry][1] = (short) (menuEntries[1][entry][1] | (entry << 8));
				menuEntries[1][entry][0] = (short) (menuEntries[0][entry << 1][0] / 2 + menuEntries[0][entry << 1][0] % 2);
			}
		}

		// Lists are sorted in index order, so list 2 copies its tags from lists 0 and 1 after they
		// have been sorted.
		for (int list = 0; list < 3; ++list) {
			if (list == 2) {
				int source = 0;
				// The ten list-2 values are refreshed only at countdown 16 in modes above 5;
				// otherwise the previous nameBytes are reused.
				if (countdown == 16 && gameMode > 5) {
					for (byte index = 0; index < 10; ++index) {
						nameBytes[index] = (byte) (randomRange(-1, 1) * 100);
					}
				}

				// Entries 0–4 take tags from list 0 and entries 5–9 from list 1; source restarts
				// at 5 so each half starts at its list's top.
				for (byte entry = 0; entry < sizes[2]; ++entry) {
					if (entry < 10) {
						menuEntries[2][entry][0] = (short) (nameBytes[entry] + 800);
						if (entry == 5) {
							source = 0;
						}

						// skip entries that belong to the selected team
						while (((menuEntries[entry < 5 ? 0 : 1][source][1] & 0xff00) >> 8) == selected) {
							++source;
						}

						menuEntries[2][entry][1] = menuEntries[entry < 5 ? 0 : 1][source][1];
						++source;
					} else {
						menuEntries[2][entry][1] = (short) (entry - 10);
						menuEntries[2][entry][1] = (short) (menuEntries[2][entry][1] | (selected << 8));
						menuEntries[2][entry][0] = averageLevels[entry - 10];
					}
				}
			}

			// Exchange sort that swaps whole pair references whenever a later value is larger,
			// leaving each list in descending order of value.
			for (int first = 0; first < sizes[list]; ++first) {
				for (int second = first + 1; second < sizes[list]; ++second) {
					if (menuEntries[list][first][0] < menuEntries[list][second][0]) {
						short[] swap = menuEntries[list][first];
						menuEntries[list][first] = menuEntries[list][second];
						menuEntries[list][second] = swap;
					}
				}
			}
		}

	}

	/**
	 * Draws a four-row page of list pendingCount-1 starting at bonusCounter, with team icon, rank,
	 * entry description and value. The team count is derived the same way as in buildMenu.
	 */
	private static void drawMenuHeader() {
		int teamCount;
		if (gameMode <= 3) {
			teamCount = slotCount;
		} else if (gameMode < 5) {
			teamCount = slotCount >> 1;
		} else if (gameMode == 5) {
			teamCount = sizeTable[sizeIndex];
		} else {
			teamCount = countdown > 14 ? 16 : slotCount;
		}

		int groupSize = gameMode > 3 && gameMode < 6 ? teamCount : 0;
		drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
		drawRoundedFill(6, 85, 223, 129, 4, 13816534, true);
		drawLabeledIcon(17, 64, strings[245 + pendingCount - 1], 1, 1, 2, false);
		if (gameMode > 3 && gameMode < 4) {
			GameMain.screen.refresh();
			drawHoverItem(120, 191, 72, 1);
		}

		byte arrowFrame;
		// The arrow sprite frame depends on the scroll position: 6 at the top, 0 for rows 1–5, and
		// 5 beyond.
		if (bonusCounter > 0 && bonusCounter < 6) {
			arrowFrame = 0;
		} else {
			arrowFrame = (byte) (bonusCounter <= 0 ? 6 : 5);
		}

		drawHoverItem(120, 150, 62, arrowFrame);
		String[] headers = new String[] { strings[242], strings[244], strings[248 + pendingCount - 1] };
		bottomY2 = 297;

		for (int column = 0; column < 3; ++column) {
			drawText(screenGraphics, headers[column], 69 + column * 61, 103, 1, 2, 6);
		}

		for (int row = 0; row < 4; ++row) {
			// The high byte of the tag is the team index relative to the current group.
			int team = (menuEntries[pendingCount - 1][row + bonusCounter][1] & 0xff00) >> 8;

			// The cursor's own row has its icon hidden on half of each 10-frame cycle, which makes
			// it blink.
			if ((countdown > 14 && gameMode > 5 ? (int) cellMap2[comboStreak * groupSize + team] : comboStreak * groupSize + team) != cursor
					|| animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, countdown > 14 && gameMode > 5 ? (int) itemIds[cellMap2[comboStreak * groupSize + team]]
						: (int) itemIds[comboStreak * groupSize + team], 27, 93 + row * 21 + 29);
			}

			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(51, 93 + row * 21 + 29 + 1, 179, 12);
			drawText(screenGraphics, "" + (row + 1 + bonusCounter), 69, 96 + row * 21 + 29, 2, 2, 4);
			short itemId = countdown > 14 && gameMode > 5 ? itemIds[cellMap2[comboStreak * groupSize + team]] : itemIds[comboStreak * groupSize + team];
			int entryIndex = menuEntries[pendingCount - 1][row + bonusCounter][1] & 0xff;
			drawText(screenGraphics, "" + describeEntry(itemId, entryIndex), 130, 96 + row * 21 + 29, 2, 2, 4);
			String value = String.valueOf(menuEntries[pendingCount - 1][row + bonusCounter][0]);
			// List 3 values are hundredths: 845 shows as "8.45" and 805 as "8.05", because a
			// single-digit remainder gets a leading zero.
			if (pendingCount == 3) {
				int cents = menuEntries[pendingCount - 1][row + bonusCounter][0] % 100;
				value = String.valueOf(
						menuEntries[pendingCount - 1][row + bonusCounter][0] / 100 + "." + (cents / 10 == 0 ? "0" : "") + cents);
			}

			drawText(screenGraphics, value, 191, 96 + row * 21 + 29, 2, 2, 4);
		}

	}

	/**
	 * Draws the current group's table sorted by points and then score, or a two-row placeholder.
	 * rowCount stays 0 for board types other than 1, 2 and 4.
	 */
	private static void drawRanking() {
		int rowCount = 0;
		switch (boardType) {
			case 1:
				rowCount = 4;
				break;
			case 2:
				if (gameMode == 5) {
					rowCount = sizeTable[sizeIndex];
				} else {
					rowCount = slotCount >> 1;
				}
				break;

			case 4:
				rowCount = countdown > 14 ? 4 : 8;
				break;
		}

		// The placeholder branch is used only for group 7 of board type 4 while countdown ≤ 14.
		if (comboStreak != 7 || countdown > 14 || boardType != 4) {
			byte[] order = new byte[rowCount];

			for (int index = 0; index < rowCount; ++index) {
				order[index] = (byte) index;
			}

			byte[] points = new byte[rowCount];
			short[] scores = new short[rowCount];

			for (int index = 0; index < rowCount; ++index) {
				points[index] = cardState[comboStreak * rowCount + index][1];
				scores[index] = readShort(cardState[comboStreak * rowCount + index], 5);
			}

			// sort by points, then by score, keeping order in step
			for (int first = 0; first < rowCount; ++first) {
				for (int second = first + 1; second < rowCount; ++second) {
					if ((points[first] < points[second]) || (points[first] == points[second] && scores[first] < scores[second])) {
						byte swap = points[first];
						points[first] = points[second];
						points[second] = swap;
						swap = order[first];
						order[first] = order[second];
						order[second] = swap;
						short scoreSwap = scores[first];
						scores[first] = scores[second];
						scores[second] = scoreSwap;
					}
				}
			}

			screenGraphics.setClip(0, 0, 240, 320);
			drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
			drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);

			if (countdown > 0 && (countdown != 15 || boardType != 4)) {
				bottomY2 = 297;
			}

			int frameCount = GameMain.assets.sprites.frameCount(16);
			GameMain.assets.sprites.drawFrame(screenGraphics, 16, animFrame2 % frameCount, 17, 193, 0, 0);
			GameMain.assets.sprites.drawFrame(screenGraphics, 14, 0, 58, 195, 0, 0);
			drawText(
					screenGraphics,
					strings[gameMode > 3 && gameMode < 6 ? 29 : 209] + " " + (char) (65 + comboStreak),
					120,
					197,
					1,
					2,
					4);
			if (rowCount != 4 || sizeTable[sizeIndex] != 4 && gameMode == 5) {
				drawHoverItem(120, 121, 60, 0);
			}

			if (gameMode != 5) {
				drawMenuItem(120, 197, 72, 1, 0);
			}

			screenGraphics.setColor(0);
			for (int column = 0; column < 6; ++column) {
				drawText(screenGraphics, strings[203 + column], 69 + column * 27, 74, 1, 2, 5);
			}

			// On the first animation frame of board type 2, the window scrolls to the cursor's
			// rank and is clamped so four rows fit. Example: 20 rows with the cursor ranked 18
			// gives start 16.
			if (boardType == 2 && animFrame == 1) {
				for (int index = 0; index < rowCount; ++index) {
					if (cursor == order[index] && gameMode != 5) {
						bonusCounter = index;
						break;
					}
				}

				if (bonusCounter > rowCount - 4) {
					bonusCounter = rowCount - 4;
				}
			}

			// This search adds bonusCounter to the index, so it depends on the window start left
			// from earlier frames. Groups other than 0 clamp one row earlier.
			if (boardType == 4 && animFrame == 1 && countdown < 15) {
				for (int index = 0; index < rowCount; ++index) {
					if (comboStreak * rowCount + order[index + bonusCounter] == cursor) {
						bonusCounter = index;
						break;
					}
				}

				if (bonusCounter > rowCount - 4 && comboStreak == 0 && rowCount != 4) {
					bonusCounter = rowCount - 4;
				} else if (bonusCounter > rowCount - 5 && comboStreak != 0 && rowCount != 4) {
					bonusCounter = rowCount - 5;
				}
			}

			// In level 126, a yellow band with a black border marks whichever of the top two ranks
			// are still visible.
			if (levelId == 126 && (bonusCounter == 0 || bonusCounter == 1)) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(10, 92, 220, 21 * (2 - bonusCounter) + 1);
				screenGraphics.setColor(16776960);
				screenGraphics.fillRect(11, 93, 218, 21 * (2 - bonusCounter) - 1);
			}

			for (int row = 0; row < 4; ++row) {
				int rowY = 96 + row * 21 + 3;
				// With countdown > 14 in modes 6 and up, icons come through cellMap2; otherwise
				// the cursor's row blinks directly.
				if (countdown > 14 && gameMode >= 6
						|| comboStreak * rowCount + order[row + bonusCounter] == cursor && animFrame % 10 >= 5) {
					if (countdown > 14 && gameMode >= 6
							&& (cellMap2[comboStreak * rowCount + order[row + bonusCounter]] != cursor ||
									animFrame % 10 < 5)) {
						drawFramedIcon(screenGraphics, itemIds[cellMap2[comboStreak * rowCount + order[row + bonusCounter]]], 27,
								rowY - 4);
					}
				} else {
					drawFramedIcon(screenGraphics, itemIds[comboStreak * rowCount + order[row + bonusCounter]], 27, rowY - 4);
				}

				// The clip is limited to the top 240 pixels while the rows are drawn.
				screenGraphics.setClip(0, 0, 240, 240);
				screenGraphics.setColor(16777215);
				if (levelId == 126 && row < 2) {
					screenGraphics.fillRect(51, rowY - 3, 178, 14);
				} else {
					screenGraphics.fillRect(51, rowY - 3, 179, 14);
				}

				drawText(screenGraphics, "" + (row + 1 + bonusCounter), 69, rowY - 1, 2, 2, 4);

				for (int column = 1; column < 5; ++column) {
					drawText(
							screenGraphics,
							"" + cardState[comboStreak * rowCount + order[row + bonusCounter]][column],
							69 + column * 27,
							rowY - 1,
							2,
							2,
							4);
				}

				short score = readShort(cardState[comboStreak * rowCount + order[row + bonusCounter]], 5);
				drawText(screenGraphics, "" + score, 204, rowY - 1, 2, 2, 4);
			}

		} else {
			drawRoundedOutline(6, 55, 223, 159, 4, 7104883);
			drawRoundedFill(6, 55, 223, 129, 4, 13816534, true);
			int frameCount = GameMain.assets.sprites.frameCount(16);
			GameMain.assets.sprites.drawFrame(screenGraphics, 16, animFrame2 % frameCount, 17, 193, 0, 0);
			GameMain.assets.sprites.drawFrame(screenGraphics, 14, 0, 58, 195, 0, 0);
			drawMenuItem(120, 197, 72, 1, 0);
			drawText(screenGraphics, strings[431], 120, 196, 1, 2, 4);

			for (int row = 0; row < 2; ++row) {
				drawFramedIcon(screenGraphics, itemIds[56 + row], 27, 96 + row * 21);
				drawText(screenGraphics, strings[431], 123, 96 + row * 21 + 3, 2, 2, 4);
			}
		}

	}

	/**
	 * Draws the bracket. bufferIndex parity chooses 8 entries per side spaced 25 apart, or 4 per
	 * side spaced 50 apart. Connecting lines are drawn round by round, followed by a stage badge.
	 */
	private static void drawBracket() {
		int half = bufferIndex % 2;
		// Centres the column of names. Parity 0 gives 160 - 8 - 87 - 7 = 58, and parity 1 gives
		// 160 - 20 - 8 - 75 - 7 = 50.
		int startY = 160 - 20 * half - 8 - (8 / (1 + half) - 1) * (25 + half * 25) / 2 - 7;

		for (int i = 0; i < 8 / (1 + half); i++) {
			int y = startY + (half == 1 ? 20 : 7) + i * (25 + half * 25);

			int leftX = 25 + half * 10;
			screenGraphics.setClip(0, 0, 240, 320);
			drawText(screenGraphics, labels2[itemIds[moveList[half * 16 + i]]], leftX - 18, y + 3, 2, 1, 4);
			if (moveList[half * 16 + i] != blankSlots[0] || animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, itemIds[moveList[half * 16 + i]], leftX + 10, y);
			}

			int rightX = 211 - half * 10;
			screenGraphics.setClip(0, 0, 240, 320);
			// Right-side entries follow the left ones in moveList: offset 8 for the wide layout, 4
			// for the narrow one.
			drawText(screenGraphics, labels2[itemIds[moveList[half * 16 + i + 8 / (1 + half)]]], rightX - 1, y + 3, 2, 1, 4);
			if (moveList[half * 16 + i + 8 / (1 + half)] != blankSlots[0] || animFrame % 10 < 5) {
				drawFramedIcon(screenGraphics, itemIds[moveList[half * 16 + i + 8 / (1 + half)]], rightX - 30, y);
			}
		}

		screenGraphics.setClip(0, 0, 240, 320);
		// Rounds go from 4 (2 << 3 = 16 stubs) down to 1 (2 stubs). Round 4 is skipped in the
		// narrow layout.
		for (int round = 4; round > 0; --round) {
			if (bufferIndex != 1 || round != 4) {
				for (int j = 0; j < 2 << (round - 1); ++j) {
					int lineDir = j % 4 <= 1 ? 1 : -1;
					int side = j % 2;
					int sideSign = side * 2 - 1;
					// A round is lit once progress passes 6 - round. In modes above 5 progress is
					// countdown - 15, so countdown 20 lights rounds 2–4 but not round 1.
					if ((gameMode > 5 ? countdown - 15 : countdown) > 6 - round) {
						if (round == 1) {
							if (moveList[28 + side] == blankSlots[0]) {
								screenGraphics.setColor(0xFF3000);
							} else {
								screenGraphics.setColor(0xFFFF00);
							}
						} else if (moveList[(4 - round) * (10 - 2 * (4 - round)) * 2 + side * shiftTable[round - 1] + j / 2] == blankSlots[0]) {
							screenGraphics.setColor(0xFF3000);
						} else {
							screenGraphics.setColor(0xFFFF00);
						}
					} else {
						screenGraphics.setColor(0x336666);
					}

					int fromOffset = 10 * (shiftTable[4 - round] - 1) + j / 2 * shiftTable[4 + (4 - round)];
					int toOffset = 10 * (shiftTable[4 - (round - 1)] - 1) + j / 2 / 2 * shiftTable[4 + (4 - (round - 1))];
					// Scales the offsets by 25/18 with integer steps: offset 18 gives 25.
					int fromY = fromOffset * 25 * 10 / 18 / 10;
					int toY = toOffset * 25 * 10 / 18 / 10;

					// Each stub is drawn twice one pixel apart for a two-pixel line, toward j's
					// pair partner.
					for (int k = 0; k < 2; k++) {
						screenGraphics.drawLine(25 + 186 * side - 35 * sideSign - 10 * (4 - round) * sideSign + 1 * sideSign,
								startY + 16 + 0 + fromY + k * lineDir, 25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign,
								startY + 16 + 0 + fromY + k * lineDir);
					}
					// The vertical joint is lit only when the winner slot of the next round equals
					// this slot and that round has been reached.
					if (round != 1) {
						if (moveList[16 + (4 - round) * (10 - 2 * (4 - round)) + side * shiftTable[round - 2] + j / 2 / 2]
								== moveList[(4 - round) * (10 - 2 * (4 - round)) * 2 + side * shiftTable[round - 1] + j / 2]
								&& (gameMode > 5 ? countdown - 15 : countdown) > 6 - round + 1) {
							if (moveList[16 + (4 - round) * (10 - 2 * (4 - round)) + side * shiftTable[round - 2] + j / 2 / 2] == blankSlots[0]) {
								screenGraphics.setColor(0xFF3000);
							} else {
								screenGraphics.setColor(0xFFFF00);
							}
						} else {
							screenGraphics.setColor(0x336666);
						}

						for (int k = 0; k < 2; k++) {
							screenGraphics.drawLine(
									25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign + k * sideSign,
									startY + 16 + 0 + fromY,
									25 + 186 * side - 35 * sideSign - 10 * (4 - round + 1) * sideSign + k * sideSign,
									startY + 16 + 0 + toY);
						}
					}
				}
			}
		}

		int barY = startY + 16 + 0 + 10 * (shiftTable[3] - 1) * 25 * 10 / 18 / 10 - 11;

		// Chooses a 20-pixel-wide frame from the backgroundImage2 strip by gameMode; the table
		// covers modes 0–7 only.
		int stageFrameIndex = (new int[] { 4, 4, 1, 2, 3, 2, 1, 1 })[gameMode];
		screenGraphics.setClip(110, barY, 20, 22);
		screenGraphics.drawImage(backgroundImage2, 110 - stageFrameIndex * 20, barY, 0);

		screenGraphics.setClip(0, 0, 240, 320);
		bottomY2 = 297;
	}

	// Saves the nine lock flags of bitMask, or loads them, creating the record when it is missing.
	private static void accessLockRecord(boolean save) {
		try {
			byte[] flags = new byte[9];
			// The store is opened with create set to true, so a first run still gets an empty
			// store to add to.
			lockStore = RecordStore.openRecordStore("lockinfo", true);
			if (save) {
				for (int bit = 0; bit < 9; ++bit) {
					if ((bitMask & 1 << bit) != 0) {
						flags[bit] = 1;
					} else {
						flags[bit] = 0;
					}
				}
				// setRecord needs record 1 to exist already; if it does not, the exception is
				// swallowed and nothing is saved.
				lockStore.setRecord(1, flags, 0, flags.length);
			} else if (lockStore.getNumRecords() > 0) {
				lockStore.getRecord(1, flags, 0);
				// Only flags stored as exactly 1 set a bit; any other byte leaves that bit
				// cleared.
				bitMask = 0;
				for (int bit = 0; bit < 9; ++bit) {
					if (flags[bit] == 1) {
						bitMask |= 1 << bit;
					}
				}
			} else {
				// With no record yet, the current mask (all nine bits by default) is written as
				// the first record.
				for (int bit = 0; bit < 9; ++bit) {
					if ((bitMask & 1 << bit) != 0) {
						flags[bit] = 1;
					} else {
						flags[bit] = 0;
					}
				}
				lockStore.addRecord(flags, 0, flags.length);
			}
			lockStore.closeRecordStore();
		} catch (Exception ignored) {
		}

	}
}
