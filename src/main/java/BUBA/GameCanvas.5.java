package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Resources2 engine;
	public static Graphics graphics;
	public static int tickCount;
	public static int keyState;
	public static byte[] saveData;
	public static SpriteSet[] sprites = new SpriteSet[3];
	public static boolean bool_needPaint;
	public static int gameState;
	public static int spriteID_timeDisplay;
	public static int mapActNo;
	public static int cameraX;
	public static boolean pauseSkipFlag;
	public static int subState;
	public static int gameCounter;
	public static boolean soundEnabled;
	public static boolean nonSelectable;
	public static boolean bool_refresh;
	public static boolean inputLocked;
	public static int spriteID_waitTime;
	public static int spriteID_waitTimeMax;
	public static int spriteID_gauge;
	public static SpriteSet activeFont;
	public static int cursorIndex;
	public static int selectedIndex;
	static int[] eventQueue = new int[50];
	public static short[] textOffsets;
	static boolean menuRestricted;
	/**
	 * Indexed by item index. While menuRestricted is set, items 2 to 6 are skipped by up and down.
	 */
	public static final boolean[] menuItemEnabled = {
			  true, true, false, false, false,
			  false, false, true, true, true
			};

	/**
	 * Per slot, room for at most 15 items. No bound is checked against the count read.
	 */
	static short[][] itemTextIds = new short[2][15];
	static short[][] itemParams = new short[2][15];
	static short[][] itemFlags = new short[2][15];
	static boolean[][] itemDirty = new boolean[2][15];
	static short[][] itemValueTypes = new short[2][15];
	static short[][] itemOptionIndices = new short[2][15];
	static byte[][] itemOptionCounts = new byte[2][15];
	static short[][][] itemOptionEvents = new short[2][15][];
	static short[][][] itemOptionValues = new short[2][15][];
	static Image[] panelImages = new Image[2];
	static int[] panelColors = new int[2];
	static byte[] valueAnchors = new byte[2];
	static short[] valueXs = new short[2];
	static int[] itemCounts = new int[2];
	static boolean[] slotWraps = new boolean[2];
	static short[] slotXs = new short[2];
	static short[] slotTopYs = new short[2];
	static byte[] slotVisibleRows = new byte[2];
	static byte[] slotRowHeights = new byte[2];
	static byte[] textAnchors = new byte[2];
	static SpriteSet[] arrowSprites = new SpriteSet[2];
	static Sprite[] slotUpCursors = new Sprite[2];
	static Sprite[] slotDownCursors = new Sprite[2];
	static int[] upArrowStates = new int[2];
	static int[] downArrowStates = new int[2];
	static int[] slotFonts = new int[2];
	static byte[] textColors = new byte[2];
	static byte[] selectedTextColors = new byte[2];
	static byte[] disabledTextColors = new byte[2];
	static byte[] selectedDisabledTextColors = new byte[2];
	static int[] backgroundIds = new int[2];
	static int[] slotScrollXs = new int[2];
	static int[] slotScrollYs = new int[2];
	static short[] slotSpacings = new short[2];
	static short[] slotMargins = new short[2];
	static byte[] slotStyles = new byte[2];
	static int[] selectedItems = new int[2];
	static int[] firstVisibleItems = new int[2];
	static int[] slotLastRows = new int[2];
	static SpriteSet[] slotIcons = new SpriteSet[2];
	static byte[] selectedIconFrames = new byte[2];
	static byte[] iconFrames = new byte[2];
	/**
	 * A value of -1 means no item is hidden.
	 */
	public static int hiddenTextId = -1;
	public static boolean selectionHidden;
	static boolean[] slotDirty = new boolean[2];
	public static int spriteCount;
	static short[] spriteOrder = new short[9];
	static Image[] spriteImages = new Image[9];
	static byte[] spriteLayers = new byte[9];
	static short[] spriteDxs = new short[9];
	static short[] spriteDys = new short[9];
	static short[] spriteDurations = new short[9];
	static byte[] spriteModes = new byte[9];
	static short[] spriteStartXs = new short[9];
	static short[] spriteStartYs = new short[9];
	static short[] spriteHoldTimes = new short[9];
	static byte[] spriteHoldModes = new byte[9];
	static short[] spriteExitDxs = new short[9];
	static short[] spriteExitDys = new short[9];
	static short[] spriteExitDurations = new short[9];
	static byte[] spriteExitModes = new byte[9];
	static short[] spriteDrawXs = new short[9];
	static short[] spriteDrawYs = new short[9];
	static short[] spriteDrawWidths = new short[9];
	static short[] spriteDrawHeights = new short[9];
	static short[] spriteLastXs = new short[9];
	static short[] spriteLastYs = new short[9];
	static short[] spriteLastWidths = new short[9];
	static short[] spriteLastHeights = new short[9];
	static byte[] spritePhases = new byte[9];
	static byte[] spriteDrawModes = new byte[9];
	static short[] spriteTimers = new short[9];
	static short[] spriteCenterXs = new short[9];
	static short[] spriteCenterYs = new short[9];
	static boolean[] spriteFirstFrame = new boolean[9];
	static boolean[] spriteChanged = new boolean[9];
	static boolean[] spriteRemoved = new boolean[9];
	static boolean[] spriteFinished = new boolean[9];
	static int[] spriteEvents = new int[9];
	static Image[] assetImages = new Image[18];
	public static int screenHeight;
	static int[] rectBuffer = new int[4];

	/**
	 * Reads one list layout into slot 0 or 1. Fields are read in a fixed order, so any change here
	 * must match the resource byte for byte. On any exception the slot is left empty with no
	 * arrows or icon.
	 */
	public static final void loadLevel(int slot, int resId) {
		try {
			DataInputStream stream = openResource(resId);
			slotXs[slot] = stream.readShort();
			short startY = stream.readShort();
			byte padTop = stream.readByte();
			byte padBottom = stream.readByte();
			slotRowHeights[slot] = stream.readByte();
			textAnchors[slot] = stream.readByte();
			valueXs[slot] = stream.readShort();
			valueAnchors[slot] = stream.readByte();

			int leftIconId = stream.readInt();
			short leftIconX = stream.readShort();
			short leftIconY = stream.readShort();
			short rightIconX = stream.readShort();
			short rightIconY = stream.readShort();

			slotFonts[slot] = stream.readInt();
			textColors[slot] = stream.readByte();
			selectedTextColors[slot] = stream.readByte();
			disabledTextColors[slot] = stream.readByte();
			selectedDisabledTextColors[slot] = stream.readByte();

			backgroundIds[slot] = stream.readInt();
			slotScrollXs[slot] = stream.readInt();
			slotScrollYs[slot] = stream.readInt();

			slotSpacings[slot] = stream.readShort();
			slotMargins[slot] = stream.readShort();
			slotStyles[slot] = stream.readByte();
			short rightIconId = stream.readShort();

			selectedIconFrames[slot] = stream.readByte();
			iconFrames[slot] = stream.readByte();
			slotWraps[slot] = stream.readByte() == 1;

			itemCounts[slot] = stream.readInt();

			System.out.println("in_nResId ." + resId + " m_listcontrolItemCount[selectorNum] . " + itemCounts[slot]);

			// The count drops before the loop, so the final item record of this resource is never
			// read.
			if (!isLoaded() && resId == 27) {
				itemCounts[slot]--;
			}

			for (int itemIndex = 0; itemIndex < itemCounts[slot]; itemIndex++) {
				itemTextIds[slot][itemIndex] = stream.readShort();
				itemParams[slot][itemIndex] = stream.readShort();
				itemFlags[slot][itemIndex] = stream.readShort();
				itemValueTypes[slot][itemIndex] = stream.readByte();

				// Counts are stored as an int but truncated to a byte, so values above 127 wrap.
				byte frameCount = (byte) stream.readInt();
				itemOptionCounts[slot][itemIndex] = frameCount;

				if (frameCount > 0) {
					itemOptionValues[slot][itemIndex] = new short[frameCount];
					itemOptionEvents[slot][itemIndex] = new short[frameCount];

					for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
						itemOptionValues[slot][itemIndex][frameIndex] = stream.readShort();
					}

					itemOptionIndices[slot][itemIndex] = 0;
				}

				// Options past markCount get event 0.
				byte markCount = (byte) stream.readInt();
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					itemOptionEvents[slot][itemIndex][frameIndex] = (frameIndex < markCount)
							? stream.readShort()
							: (short) 0;
				}
				// a hidden item is overwritten by the next one read
				if (itemTextIds[slot][itemIndex] == hiddenTextId) {
					itemIndex--;
				}
			}

			// The window holds padTop rows above the start row and padBottom below. For example, 2
			// and 2 give 5 rows.
			slotVisibleRows[slot] = (byte) (1 + padTop + padBottom);
			// startY is the row padTop rows down. For example, startY 160, padTop 2 and rowHeight
			// 20 give a top of 120.
			slotTopYs[slot] = (short) (startY - padTop * slotRowHeights[slot]);
			if (hiddenTextId != -1) {
				itemCounts[slot]--;
			}
			selectedItems[slot] = 0;
			firstVisibleItems[slot] = 0;

			slotLastRows[slot] = 0;
			// This must run before the cursors are created, since their first animation is the
			// arrow state.
			updateArrowStates(slot);
			slotUpCursors[slot] = null;
			slotDownCursors[slot] = null;

			if (leftIconId >= 0) {
				arrowSprites[slot] = getSpriteDefault(leftIconId);
				// The cursors sit one row outside the window. For example, startY 160, padTop 2
				// and height 20 give 100 plus leftIconY.
				slotUpCursors[slot] = createSprite(arrowSprites[slot], 0,
						slotXs[slot] + leftIconX,
						startY - (padTop + 1) * slotRowHeights[slot] + leftIconY,
						upArrowStates[slot], 0, 2, true, false, -1, -1, 0);
				slotDownCursors[slot] = createSprite(arrowSprites[slot], 0,
						slotXs[slot] + rightIconX,
						startY + (padBottom + 1) * slotRowHeights[slot] + rightIconY,
						downArrowStates[slot], 0, 2, true, false, -1, -1, 0);
			}

			if (rightIconId >= 0) {
				slotIcons[slot] = getSpriteDefault(rightIconId);
			}

			panelImages[slot] = null;
			panelColors[slot] = 0;

			// Drops any pending event 12, the event handleInput queues on confirm.
			consumeAllEvents(12);
			selectionHidden = false;
		} catch (Exception ex) {
			itemCounts[slot] = 0;
			arrowSprites[slot] = null;
			slotUpCursors[slot] = null;
			slotDownCursors[slot] = null;
			slotIcons[slot] = null;
		}
	}

	public static final int getFrameIndex(int slot) {
		return selectedItems[slot];
	}

	/**
	 * These getters read the selected item, so they assume the slot has at least one item.
	 */
	public static final int getCellFlag(int slot) {
		return itemFlags[slot][selectedItems[slot]];
	}

	public static final int getCellParam(int slot) {
		return itemParams[slot][selectedItems[slot]];
	}

	public static final int getCellValue(int slot) {
		return itemOptionIndices[slot][selectedItems[slot]];
	}

	/**
	 * For example, value 7 with 3 options gives 1. A negative value keeps its sign.
	 */
	public static final void setAnimFrame(int slot, int itemIndex, int value) {
		byte frameCount = itemOptionCounts[slot][itemIndex];
		if (frameCount > 0) {
			itemOptionIndices[slot][itemIndex] = (short) (value % frameCount);
		}
	}

	/**
	 * Up uses animation 1 when it can move or the list wraps, otherwise 0. Down uses 4, otherwise
	 * 3.
	 */
	public static final void updateArrowStates(int slot) {
		upArrowStates[slot] = (selectedItems[slot] > 0 || slotWraps[slot])
				? 1
				: 0;
		downArrowStates[slot] = (selectedItems[slot] < itemCounts[slot] - 1 || slotWraps[slot])
				? 4
				: 3;
	}

	public static final void resetSlot(int slot) {
		itemCounts[slot] = 0;
		arrowSprites[slot] = null;
		if (slotUpCursors[slot] != null) {
			releaseSprite(slotUpCursors[slot]);
		}
		if (slotDownCursors[slot] != null) {
			releaseSprite(slotDownCursors[slot]);
		}
		slotIcons[slot] = null;
		// Clearing this makes the next load keep every item.
		hiddenTextId = -1;
	}

	public static final void handleInput(int slot) {
		// Key mask 393248 cycles options when the item has any. Confirm below fires only for items
		// without options.
		if ((hasKeyState(8256) || hasKeyState(393248))
				&& itemOptionCounts[slot][selectedItems[slot]] > 0) {
			itemOptionIndices[slot][selectedItems[slot]]++;
			if (itemOptionIndices[slot][selectedItems[slot]] >= itemOptionCounts[slot][selectedItems[slot]]) {
				itemOptionIndices[slot][selectedItems[slot]] = 0;
			}
			short frame = itemOptionIndices[slot][selectedItems[slot]];
			queueEvent(itemOptionEvents[slot][selectedItems[slot]][frame]);
			// The option's event goes first, then 13.
			queueEvent(13);
			itemDirty[slot][selectedItems[slot]] = true;
		} else if (hasKeyState(393248)) {
			if (getCellParam(slot) != 0 || getCellFlag(slot) != -1) {
				// Event 12 is followed by the item's param as a pair.
				queueEvent(12);
				queueEvent(getCellParam(slot));
			}
		} else if (hasKeyState(1028)) {
			boolean changed = false;
			if (selectedItems[slot] > 0) {
				selectedItems[slot]--;
				// A move from 7 onto disabled 6 jumps to 1.
				if (menuRestricted && !menuItemEnabled[selectedItems[slot]]) {
					selectedItems[slot] = 1;
					slotDirty[slot] = true;
				}

				if (selectedItems[slot] < firstVisibleItems[slot]) {
					firstVisibleItems[slot] = selectedItems[slot];
					slotDirty[slot] = true;
				} else {
					// When no scroll is needed, only the old and new rows repaint.
					itemDirty[slot][selectedItems[slot] + 1] = true;
					itemDirty[slot][selectedItems[slot]] = true;
				}
				changed = true;
			} else if (slotWraps[slot]) {
				selectedItems[slot] = itemCounts[slot] - 1;
				if (slotVisibleRows[slot] < itemCounts[slot]) {
					// For example, 12 items and 5 rows put the last item at the bottom row, with
					// the first visible item at 7.
					firstVisibleItems[slot] = selectedItems[slot] - slotVisibleRows[slot] + 1;
				}
				slotDirty[slot] = true;
				changed = true;
			}
			if (changed) {
				updateArrowStates(slot);
				// The pressed arrow plays animation 2 once, then settles on its state. The other
				// arrow just switches state.
				playSpriteAnim(slotUpCursors[slot], 2, 1);
				queueSpriteAnim(slotUpCursors[slot], upArrowStates[slot], 2);
				playSpriteAnim(slotDownCursors[slot], downArrowStates[slot], 2);
			}
		} else if (hasKeyState(4352)) {
			boolean changed = false;
			if (selectedItems[slot] < itemCounts[slot] - 1) {
				selectedItems[slot]++;
				if (menuRestricted && !menuItemEnabled[selectedItems[slot]]) {
					// A move from 1 onto disabled 2 jumps to 7.
					selectedItems[slot] = 7;
					slotDirty[slot] = true;
				}
				if (selectedItems[slot] - firstVisibleItems[slot] >= slotVisibleRows[slot]) {
					firstVisibleItems[slot] = selectedItems[slot] - slotVisibleRows[slot] + 1;
					slotDirty[slot] = true;
				} else {
					itemDirty[slot][selectedItems[slot] - 1] = true;
					itemDirty[slot][selectedItems[slot]] = true;
				}
				changed = true;
			} else if (slotWraps[slot]) {
				selectedItems[slot] = 0;
				if (slotVisibleRows[slot] < itemCounts[slot]) {
					firstVisibleItems[slot] = 0;
				}
				slotDirty[slot] = true;
				changed = true;
			}
			if (changed) {
				updateArrowStates(slot);
				playSpriteAnim(slotDownCursors[slot], 5, 1);
				queueSpriteAnim(slotDownCursors[slot], downArrowStates[slot], 2);
				playSpriteAnim(slotUpCursors[slot], upArrowStates[slot], 2);
			}
		} else if (hasKeyState(2064) && itemOptionCounts[slot][selectedItems[slot]] > 0) {
			itemOptionIndices[slot][selectedItems[slot]]--;

			if (itemOptionIndices[slot][selectedItems[slot]] < 0) {
				itemOptionIndices[slot][selectedItems[slot]] = (short) (itemOptionCounts[slot][selectedItems[slot]] - 1);
			}
			short frame = itemOptionIndices[slot][selectedItems[slot]];
			queueEvent(itemOptionEvents[slot][selectedItems[slot]][frame]);
			queueEvent(13);
			itemDirty[slot][selectedItems[slot]] = true;
		}
	}

	/**
	 * forceRedraw repaints the background and every visible row. Otherwise only rows marked dirty
	 * are drawn.
	 */
	public static final void drawSlot(int slot, boolean forceRedraw) {
		if (forceRedraw) {
			if (backgroundIds[slot] != 1816) {
				drawBackground(graphics, backgroundIds[slot]);
			}
			slotDirty[slot] = true;
		}

		beginListPaint();

		// Read once so every row in this pass sees the same flag.
		boolean slotDirtyNow = slotDirty[slot];

		for (int row = 0; row < slotVisibleRows[slot]; row++) {
			int itemIdx = firstVisibleItems[slot] + row;
			if (itemIdx < itemCounts[slot]
					&& (itemDirty[slot][itemIdx] || slotDirtyNow)) {
				// Rows are centred on rowY. For example, height 20 and rowY 120 give a band from
				// 110 to 130.
				int rowTop = slotTopYs[slot] + row * slotRowHeights[slot]
						- (slotRowHeights[slot] >> 1);
				int rowY = slotTopYs[slot] + row * slotRowHeights[slot];
				int isSelected = (itemIdx == selectedItems[slot]) ? 1 : 0;

				boolean useAlt = false;
				// Items count as disabled only while menuRestricted is set.
				if (menuRestricted) {
					useAlt = menuItemEnabled[itemIdx];
				}
				if (!menuRestricted) {
					useAlt = true;
				}

				if (panelImages[slot] != null) {
					graphics.setClip(0, rowTop, 240,
							slotRowHeights[slot]);
					graphics.drawImage(panelImages[slot], 0, 0, 0);
					resetClip();
				} else if (panelColors[slot] != 0) {
					graphics.setColor(panelColors[slot]);
					graphics.fillRect(0, rowTop - 1, 240,
							slotRowHeights[slot] + 1);
				}

				byte colorId;
				byte iconFrame;
				// With selectionHidden set, the selected row looks like any other.
				if (isSelected == 0 || selectionHidden) {
					colorId = useAlt
							? textColors[slot]
							: disabledTextColors[slot];
					iconFrame = iconFrames[slot];
				} else {
					colorId = useAlt
							? selectedTextColors[slot]
							: selectedDisabledTextColors[slot];
					iconFrame = selectedIconFrames[slot];
				}

				if (slotIcons[slot] != null) {
					slotIcons[slot].drawFrame(graphics, iconFrame,
							slotXs[slot], rowY);
				}

				byte[] text = getResource(itemTextIds[slot][itemIdx]);
				if (itemTextIds[slot][itemIdx] == 2306) {
					colorId = 5;
				}
				sprites[slotFonts[slot]].setTextColor(colorId);
				sprites[slotFonts[slot]].drawText(graphics, text,
						slotXs[slot], rowY, textAnchors[slot]);

				if (itemOptionCounts[slot][itemIdx] > 0) {
					sprites[slotFonts[slot]].textWidth(text, 0, text.length - 1);

					// Values are drawn 3 pixels below the label's row.
					drawItemValue(slot, itemIdx, valueXs[slot],
							rowY + 3,
							valueAnchors[slot],
							(itemIdx == selectedItems[slot]));

					bool_needPaint = true;
				}

				itemDirty[slot][itemIdx] = false;
			}
		}

		slotDirty[slot] = false;
		resetClip();
	}

	/**
	 * Type 1 values are text resource ids. Type 2 values are printed as a number. Any other type
	 * draws nothing, not even arrows.
	 */
	public static final void drawItemValue(int slot, int itemIndex, int x, int y,
			int align, boolean selected) {
		byte[] text;
		if (itemValueTypes[slot][itemIndex] == 1) {
			text = getResource(itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]]);
		} else if (itemValueTypes[slot][itemIndex] == 2) {
			// Counts digits. For example, 305 gives 3.
			int digitCount = 1;
			int value = itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]];
			while (value >= 10) {
				value /= 10;
				digitCount++;
			}
			text = new byte[digitCount];
			formatNumber(
					itemOptionValues[slot][itemIndex][itemOptionIndices[slot][itemIndex]],
					text, 0);
		} else {
			return;
		}

		sprites[slotFonts[slot]].drawText(graphics, text, x, y - 1, align);

		// Needs arrowSprites for this slot, so a selected value requires a layout loaded with
		// arrows.
		if (selected) {
			int textWidth = sprites[slotFonts[slot]].textWidth(text, 0,
					text.length - 1);
			int textX = x - 9;

			// Bits 1, 8, 2 and 32 are the Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM.
			if ((align & 1) != 0) {
				// Half the width rounds up. For example, width 15 moves the left arrow 8 pixels.
				textX -= ((textWidth >> 1) + ((((textWidth & 0x1) == 0)) ? 0 : 1));
			} else if ((align & 8) != 0) {
				textX -= textWidth;
			}

			// The right arrow sits 12 pixels past the text end, measured from the left arrow.
			int secondX = textX + 7 + 4 + textWidth + 1;
			int drawY = y;

			byte rowHeight = slotRowHeights[slot];

			if ((align & 2) != 0) {
				drawY -= 6;
			} else if ((align & 32) != 0) {
				drawY -= rowHeight;
			}

			// arrows on both sides of the selected value
			arrowSprites[slot].drawAnimFrame(graphics, 6, 0, textX, drawY, 0,
					0, 0);
			arrowSprites[slot].drawAnimFrame(graphics, 7, 0, secondX, drawY, 0,
					0, 0);
		}
	}

	/**
	 * The first spriteCount entries of spriteOrder are live sprite ids. The rest are free ids.
	 */
	public static final void initSprites2() {
		spriteCount = 0;
		for (short index = 0; index < 9; index++) {
			spriteOrder[index] = index;
			spriteImages[index] = null;
		}
	}

	/**
	 * Returns -1 when all 9 sprites are in use.
	 */
	public static final short addSprite(Image image, int layer,
			int startX, int startY,
			int holdTime, int holdMode) {
		if (spriteCount >= 9) {
			return -1;
		}
		short sprite = spriteOrder[spriteCount];
		spriteCount++;
		spriteImages[sprite] = image;
		spriteLayers[sprite] = (byte) layer;
		spriteDxs[sprite] = 0;
		spriteDys[sprite] = 0;
		spriteDurations[sprite] = 0;
		spriteModes[sprite] = 0;
		spriteStartXs[sprite] = (short) startX;
		spriteStartYs[sprite] = (short) startY;
		spriteHoldTimes[sprite] = (short) scaleTime(holdTime);
		spriteHoldModes[sprite] = (byte) holdMode;
		spriteExitDxs[sprite] = 0;
		spriteExitDys[sprite] = 0;
		spriteExitDurations[sprite] = 0;
		spriteExitModes[sprite] = 0;
		spriteLastXs[sprite] = 0;
		spriteLastYs[sprite] = 0;
		spriteLastWidths[sprite] = 0;
		spriteLastHeights[sprite] = 0;
		spritePhases[sprite] = 0;
		spriteDrawModes[sprite] = 0;
		spriteTimers[sprite] = 0;
		spriteCenterXs[sprite] = -1000;
		spriteCenterYs[sprite] = -1000;
		// Parked off screen until the first update computes a position.
		spriteDrawXs[sprite] = -1000;
		spriteDrawYs[sprite] = -1000;
		spriteFirstFrame[sprite] = true;
		spriteChanged[sprite] = false;
		spriteRemoved[sprite] = false;
		spriteFinished[sprite] = false;
		spriteEvents[sprite] = 0;
		return sprite;
	}

	public static final void setSpriteMotion(short sprite,
			int mode,
			int dx, int dy,
			int duration,
			int exitMode,
			int exitDx,
			int exitDy,
			int exitDuration) {
		// Ignores the -1 from a full pool.
		if (sprite < 0) {
			return;
		}

		spriteModes[sprite] = (byte) mode;
		spriteDxs[sprite] = (short) dx;
		spriteDys[sprite] = (short) dy;
		spriteDurations[sprite] = (short) scaleTime(duration);
		spriteExitModes[sprite] = (byte) exitMode;
		spriteExitDxs[sprite] = (short) exitDx;
		spriteExitDys[sprite] = (short) exitDy;
		spriteExitDurations[sprite] = (short) scaleTime(exitDuration);
		spritePhases[sprite] = 0;
		spriteDrawModes[sprite] = (byte) mode;
		// The timer counts down from the entry duration in phase 0.
		spriteTimers[sprite] = spriteDurations[sprite];
	}

	/**
	 * Takes a position in spriteOrder, not a sprite id. The last live id is swapped in, so order
	 * changes.
	 */
	public static final void removeSprite(int index) {
		spriteCount--;
		short sprite = spriteOrder[index];
		spriteOrder[index] = spriteOrder[spriteCount];
		spriteOrder[spriteCount] = sprite;
		spriteImages[sprite] = null;
	}

	/**
	 * Clears every sprite first. The effect appears at 120,160, blinks while held, and queues
	 * event 52 once removed.
	 */
	public static final void spawnEffect(int imageIndex) {
		initSprites2();
		short effect = addSprite(assetImages[imageIndex],
				0, 120, 160, 2000, 2);
		// A zero entry duration ends phase 0 on the first update. That is only valid while dx and
		// dy are zero, since division by the duration is skipped only then.
		setSpriteMotion(effect, 0, 0, 0, 0,
				1, 0, 0, 500);
		spriteEvents[effect] = 52;
	}

	public static final void updateSprites() {
		if (isTriggered(30)) {
			int hudY = (gameState != 3)
					? 252
					: screenHeight - 320 + 252;
			setSpriteMotion(addSprite(assetImages[2],
					0, 50, hudY, 2000, 2), 0, 0, 0, 0, 1,
					0, 0, 500);
		}

		// The index stays put after a removal, because the swapped-in sprite still needs checking.
		for (int index = 0; index < spriteCount;) {
			if (spriteRemoved[spriteOrder[index]]) {
				queueEvent(spriteEvents[spriteOrder[index]]);
				removeSprite(index);
			} else {
				index++;
			}
		}

		for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
			short sprite = spriteOrder[spriteIndex];
			// phase 0 moves in, phase 1 holds, phase 2 moves out
			byte phase = spritePhases[sprite];
			short x = spriteStartXs[sprite];
			short y = spriteStartYs[sprite];
			short timer = spriteTimers[sprite];

			if (phase == 0) {
				short dur = spriteDurations[sprite];
				short dx = spriteDxs[sprite];
				if (dx != 0) {
					// The sprite enters from start plus dx and arrives at start. For example, dx
					// 100, duration 10 and timer 5 give 50.
					x = (short) (x + dx * timer / dur);
				}
				short dy = spriteDys[sprite];
				if (dy != 0) {
					y = (short) (y + dy * timer / dur);
				}
			} else if (phase == 2) {
				short dur = spriteExitDurations[sprite];
				short dx = spriteExitDxs[sprite];
				if (dx != 0) {
					// Exit motion grows from 0 to exitDx as the timer runs down.
					x = (short) (x + dx
							* (spriteExitDurations[sprite] - timer)
							/ dur);
				}
				short dy = spriteExitDys[sprite];
				if (dy != 0) {
					y = (short) (y + dy
							* (spriteExitDurations[sprite] - timer)
							/ dur);
				}
			}

			spriteCenterXs[sprite] = x;
			spriteCenterYs[sprite] = y;

			// Finished sprites are flagged here and removed on the following update, when their
			// event is queued.
			if (spriteFinished[sprite]) {
				spriteRemoved[sprite] = true;
			}

			// A phase ends on the tick its timer is zero, with no decrement that tick.
			if (spriteTimers[sprite] == 0) {
				switch (phase) {
				case 0:
					spritePhases[sprite] = 1;
					spriteDrawModes[sprite] = spriteHoldModes[sprite];
					spriteTimers[sprite] = spriteHoldTimes[sprite];
					break;
				case 1:
					spritePhases[sprite] = 2;
					spriteDrawModes[sprite] = spriteExitModes[sprite];
					spriteTimers[sprite] = spriteExitDurations[sprite];
					break;
				case 2:
					spriteFinished[sprite] = true;
					break;
				default:
					break;
				}
			} else {
				spriteTimers[sprite]--;
			}

			// Every live sprite must have an image.
			Image image = spriteImages[sprite];
			int width = image.getWidth();
			int height = image.getHeight();
			int drawX = spriteCenterXs[sprite] - (width >> 1);
			int drawY = spriteCenterYs[sprite] - (height >> 1);

			// a zero width hides the sprite; modes 2 and 3 blink
			switch (spriteDrawModes[sprite]) {
			case 0:
				width = 0;
				break;
			case 2:
				// Mode 2 hides 4 ticks of every 8. Mode 3 hides 2 of every 4.
				if ((spriteTimers[sprite] & 4) != 0) {
					width = 0;
				}
				break;
			case 3:
				if ((spriteTimers[sprite] & 2) != 0) {
					width = 0;
				}
				break;
			default:
				break;
			}

			spriteDrawXs[sprite] = (short) drawX;
			spriteDrawYs[sprite] = (short) drawY;
			spriteDrawWidths[sprite] = (short) width;
			spriteDrawHeights[sprite] = (short) height;

			// Ored so a change survives until flushSprites handles it.
			spriteChanged[sprite] |= width != spriteLastWidths[sprite]
					|| height != spriteLastHeights[sprite]
					|| drawX != spriteLastXs[sprite]
					|| drawY != spriteLastYs[sprite];
		}
	}

	/**
	 * Invalidates each changed sprite's previous area. It must run before drawSprites overwrites
	 * the last rectangle.
	 */
	public static final void flushSprites() {
		if (spriteCount == 0) {
			return;
		}

		for (int index = 0; index < spriteCount; index++) {
			short sprite = spriteOrder[index];
			if (spriteChanged[sprite]) {
				short oldW = spriteLastWidths[sprite];
				short oldH = spriteLastHeights[sprite];

				if (oldW != 0 && oldH != 0) {
					invalidateRect(spriteLastXs[sprite],
							spriteLastYs[sprite],
							oldW, oldH);
				}

				spriteChanged[sprite] = false;
			}
		}
	}

	public static final void drawSprites(byte layer) {
		if (spriteCount == 0) {
			return;
		}

		beginSpritePaint();

		for (int index = 0; index < spriteCount; index++) {
			short sprite = spriteOrder[index];
			// The first frame is not drawn and records no rectangle, so there is nothing old to
			// clear.
			if (spriteFirstFrame[sprite]) {
				spriteFirstFrame[sprite] = false;
			} else if (!spriteFinished[sprite]
					&& spriteLayers[sprite] == layer) {
				short drawX = spriteDrawXs[sprite];
				short drawY = spriteDrawYs[sprite];
				short drawWidth = spriteDrawWidths[sprite];
				short drawHeight = spriteDrawHeights[sprite];

				if (drawWidth != 0 && drawHeight != 0) {
					graphics.drawImage(spriteImages[sprite],
							drawX, drawY, 0);
				}

				// Recorded even when hidden, so a zero width later means nothing needs clearing.
				spriteLastXs[sprite] = drawX;
				spriteLastYs[sprite] = drawY;
				spriteLastWidths[sprite] = drawWidth;
				spriteLastHeights[sprite] = drawHeight;
			}
		}
	}

}
