package PHBJ;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectManager extends Canvas implements Runnable
{
	static final int[] stepValues = new int[]{74, 58, 36, 20, 9};
	static int[] slotValues = new int[8];
	static final int[] roseColors = new int[]{16375779, 16176095, 16176095};
	static final int[] violetColors = new int[]{6167730, 11430655, 6167730};
	static final int[] tealColors = new int[]{4049562, 10740421, 4049562};
	static final int[] blushColors = new int[]{16376799, 16179155, 16179155};
	static final int[] markerColors = new int[]{-65536, -8421505, -1470459, -16746752, -16776961, -65281};
	static final int[] frameOffsets = new int[]{182, 70, 14, 126};
	static final int[] buttonXs = new int[]{66, 120, 174, 66, 120, 174}; // achievement grid, 3 columns by 2 rows
	static final int[] buttonYs = new int[]{105, 115, 105, 163, 173, 163};
	static int fadeTimer = -1;
	static boolean paused2 = false;

	static Image backgroundImage;
	static Graphics screenGraphics;
	static int frameCounter;
	static int[] hintTiles = new int[]{63, 358, 29, 0, 7, 56, 57};
	static int[] flowerIds = new int[]{42, 43, 44, 56, 57};
	static int clearedMask = 0;
	static int unlockFlags = 0;
	static int achievedFlags = 0;

	static int earnedMask = 0;
	static int cascadeCount = 0;
	static int comboCount = 0;
	static int nextAction;
	static int fadeTimer2;
	static int itemCount2;
	static int idleTimer;
	static int currentTextId;
	static int panelOffset;
	static byte cellFlags = 0;
	static boolean active = false;
	static final int[] fxCommands = new int[]{214, 0, 215, 341, 216, 205, 216, 208, 216, 211, 216, 203, 216, 201, 217, 8, 217, 9, 217, 10, 217, 11, 217, 13};
	static boolean compactLayout;
	static byte[] textBuffer = new byte[12];
	static int totalScore = 0;

	static int lastCell = -1;

	static int lastHover = -1;
	static int flagC;
	static int[] scoreLevels = new int[]{0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
	static int blinkTimer;
	static int stateTimer;
	static int cursorRow2;
	static int animCounter;
	static int cascadeScore;
	static int bonusCount;
	static int keyLatch;
	static int[] animSeq = new int[6];
	static int[] kindRevealed = new int[6];
	static int clock = 0;
	static int lineCountB = 0;
	static int actionCount2 = 0;
	static int errors = 0;
	static int drawCount = 0;
	static int maxPieceTotal = 0;
	static int bestLevelCount = 0;
	static int bestCoins = 0;
	static int bestRevealed = 0;
	static int flagE = 0;
	static int flagF = 0;
	static int fiveCount = 0;
	static int bestTierIndex = 0;
	static int bestPercent = 0;
	static int bestTimeLeft = -1;
	static String title;
	static int inputFlags2;
	static int backgroundDirty;
	static int contentDirty;
	static SpriteSheet textFont;
	static SpriteSheet[] sprites;
	static SpriteSheet arrowSprite;
	static boolean autoSolve;
	static int idleCounter;
	static String versionString = "x.x.x";

	private static void drawLabel(int y, int stringId) {
		textFont.setPalette(5);
		textFont.drawString(screenGraphics, getString(stringId), 17, y, 20);
	}

	/**
	 * Pages of the statistics menu, chosen by fadeTimer2. Rows are 17 pixels apart; pages outside
	 * 0 to 2 draw nothing.
	 */
	private static void drawStatsPage(Graphics g) {
		switch (fadeTimer2) {
			case 0:
				drawLabelRow( 93, 101, formatTime(clock, true));
				// A best total under 2, or a level count under 1, shows "-" instead of a number.
				drawLabelRow(110, 102, maxPieceTotal < 2 ? "-" : Integer.toString(maxPieceTotal));
				drawLabelRow(127, 103, bestLevelCount < 1 ? "-" : Integer.toString(bestLevelCount));
				drawLabelRow(144, 104, Integer.toString(actionCount2));
				drawLabelRow(161, 105, Integer.toString(errors));
				drawLabelRow(178, 106, Integer.toString(drawCount));
				drawLabelRow(195, 107, Integer.toString(flagE));
				drawLabelRow(212, 108, Integer.toString(flagF));
				drawLabelRow(229, 109, Integer.toString(fiveCount));
				break;
			case 1:
				drawLabel(91, 110);
				drawLabelRow(108, 111, Integer.toString(lineCountB));

				// two columns of icon + count, three rows
				for (int i = 0; i < 6; ++i)
				{
					// Column 0 puts the icon at x 30 and the right-aligned count at x 98; column 1
					// uses 150 and 218. The rows sit at y 142, 175 and 208.
					int l = i % 2;
					int x0 = l *  240 / 2 + 30;
					int x1 = (l + 1) *  240 / 2 - 22;
					int y0 = 142 + (i >> 1) * 33;

					sprites[31 + i].drawFrame(screenGraphics, 0, x0, y0, 0, 0, 0);
					textFont.drawString(screenGraphics, Integer.toString(kindRevealed[i]), x1, y0, 10);
				}

				drawMenuRow(256, 112, Integer.toString(bestRevealed));

				break;
			case 2:
				drawLabel( 93, 2);
				drawLabelRow(110, 119, Integer.toString(totalScore));
				drawLabel(129, 12);
				drawLabelRow(146, 113, Integer.toString(bestCoins));
				int yOff = 0;
				drawLabel(165, 14);
				// the rank text may take several lines; shift the rows below it
				yOff +=  17 * (drawMenuRow(182, 114, getString(223 + bestTierIndex)) - 1);
				drawLabel(201 + yOff, 13);
				drawLabelRow(218 + yOff, 115, formatTime(bestTimeLeft, false));
				drawLabelRow(235 + yOff, 116, new StringBuffer().append(bestPercent).append("%").toString());
				break;
			default:
				break;
		}
	}

	static void drawSelectionPanel(Graphics g) {
		String msg;
		short[] h;

		// Unlock bits are only ever set here, never cleared. Bit 0 needs the second-to-last entry
		// of scoreLevels (index 14). Bit 3 needs a recorded time, since -1 means none. Bit 1 is
		// not set here.
		if (bestTierIndex >= scoreLevels.length - 2) unlockFlags |=  (1 << 0);
		if (bestCoins >= 20000) unlockFlags |=  (1 << 2);
		if (bestTimeLeft != -1 && bestTimeLeft < 120) unlockFlags |=  (1 << 3);

		// Achievement bit i is earned once kind i reaches 5000 revealed.
		for (int i = 0; i < 6; ++i)
			if (kindRevealed[i] >= 5000) achievedFlags |= 1 << i;

		textFont.setPalette(12);
		textFont.setLineSpacing( 2);

		switch (fadeTimer2) {
			case 0:
				for (int i = 0; i < 4; ++i)
				{
					sprites[11].setPalette((clearedMask & (1 << i)) != 0 ? 1 : 0);
					sprites[11].drawFrame(g, 0, frameOffsets[i], 90, 0, 0, 0);
					g.setColor(0xFFFFFF);
					g.drawRect(frameOffsets[i] - 1, 89, 42 + 1, 96 + 1);
					textFont.drawString(g, getString(144 + i), frameOffsets[i] + 21 , 196, 3);
				}

				// The cleared overlays are drawn only after every frame and outline, so nothing
				// covers them.
				for (int i = 0; i < 4; ++i)
					if ((clearedMask & (1 << i)) != 0) sprites[12].drawFrame(g, i, frameOffsets[i], 90, 0, 0, 0);

				// 0x0F means all four items are cleared.
				msg = (clearedMask == 0x0F ? getString(143) :
													getString(142));
				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 1:
				if ((unlockFlags & (1 << 0)) != 0)
				{
					sprites[14].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(141);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(140);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 2:
				if ((unlockFlags & (1 << 1)) != 0)
				{
					sprites[15].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(132);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(131);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 3:
				if ((unlockFlags & (1 << 2)) != 0)
				{
					sprites[16].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(134);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(133);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
				break;
			case 4:
				if ((unlockFlags & (1 << 3)) != 0)
				{
					sprites[17].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(136);
				}
				else
				{
					sprites[18].drawFrame(g, 0, 120, 127, 0, 0, 0);
					msg = getString(135);
				}

				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
				break;
			default: // achievements
			{
				int i0;
				for (i0 = 0; i0 < 6; ++i0)
				{
					if ((achievedFlags & (1 << i0)) != 0)
					{
						sprites[13].drawFrame(g, 0, buttonXs[i0], buttonYs[i0], 0, 0, 0);
						sprites[31 + i0].drawFrame(g, 0, buttonXs[i0], buttonYs[i0], 0, 0, 0);
					}
					else
					{
						sprites[18].drawFrame(g, 0, buttonXs[i0] + 0, buttonYs[i0] + 0, 0, 0, 0);
					}
				}

				// acCnt counts the six achievement bits. The closing message changes only when all
				// six are set.
				int acCnt = 0;
				for (i0 = 0; i0 < 6; ++i0)
					if ((achievedFlags & (1 << i0)) != 0) ++acCnt;

				msg = (acCnt == 6 ? getString(138) :
													getString(137));
				h = textFont.wrapText(msg, 216, 320);
				textFont.drawWrappedText(g, msg, h, 120, 241, 0, -1, 3);
			}
			break;
		}
	}

	/**
	 * Hands out one pending reward per call and clears its bit, so repeated calls drain the queue
	 * in a fixed order. Cleared items come first (actions 7 to 10, which also set clearedMask),
	 * then achievements (1 to 6), then unlocks (11 to 14, which also set unlockFlags), then an
	 * entry (15 + flagC). nextAction 0 means nothing is left.
	 */
	static void dispatchNextAction( )
	{
		nextAction = 0;//nothing

		for (int i = 0; i < 4; ++i)
			if (earnedMask != 0 && (earnedMask & (1 << i)) != 0) {nextAction = 7 + i;earnedMask &=  ~(1 << i);clearedMask |= 1 << i;return;}
		for (int i = 0; i < 6; ++i)
			if (cascadeCount != 0 && (cascadeCount & (1 << i)) != 0) {nextAction = 1 + i;cascadeCount &=  ~(1 << i);return;}
		for (int i = 0; i < 4; ++i)
			if (comboCount != 0 && (comboCount & (1 << i)) != 0) {nextAction = 11 + i;comboCount &=  ~(1 << i);unlockFlags |= 1 << i;return;}

		if (flagC != -1) {nextAction = 15 + flagC;active = true;flagC = -1;return;}
	}

	static void updateIntro2() {
		// Input is ignored for the first 10 frames. Resetting stateTimer to 0 makes the next
		// reward replay the sound and reset on its first frame.
		stateTimer++;
		if (stateTimer == 1) {
			playSound(4);
			maybeResetState(true);

		}

		if (stateTimer >= 10 && inputFlags2 != 0) {
			stopSound();
			dispatchNextAction();

			if (nextAction == 0) {
				finishLevel();
			}
			else {
				stateTimer = 0;
				backgroundDirty = -1;
				contentDirty = -1;
			}
		}
	}

	static void paintPrompt(Graphics g) {
		Graphics screen = screenGraphics;

		if (contentDirty != 0) {
			contentDirty = 0;
			// hint is read before showEntryDialog clears active. On the first pass, which only
			// draws the frame, no hint appears; the hint shows once the picture is drawn.
			boolean hint = true;
			String str;
			int y = 241;
			drawBackdrop(2, false);
			drawCenteredText(screenGraphics, getString(19));
				str = "";

				// These ranges must match dispatchNextAction: 15 and up is an entry, 11 to 14 are
				// unlocks 0 to 3, 7 to 10 are cleared items, and 1 to 6 are achievements.
				if (nextAction >= 15)
				{
					hint = !active;
					fadeTimer2 = nextAction - 15;
					showEntryDialog(150);
					str = getString(193);
					// A colour strip covers the text area, and the text moves down to y 256 below
					// the picture.
					screen.setColor(0xFFF6D2D6);
					screen.fillRect(0, 241, 240, 32);
					y = 256;

				}
				else if (nextAction >= 14) {
					sprites[17].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(136);
				}
				else if (nextAction >= 13) {
					sprites[16].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(134);
				}
				else if (nextAction >= 12) {
					sprites[15].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(132);
				}
				else if (nextAction >= 11) {
					sprites[14].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					str = getString(141);
				}
				else if (nextAction >= 7) {
					int which = nextAction - 7;
					str = getString(148 + which);

					sprites[12].drawFrame(screen, 4 + which, 120, 127, 0, 0, 0);
				}
				else {
					sprites[13].drawFrame(screen, 0, 120, 127, 0, 0, 0);
					sprites[31 + nextAction - 1].drawFrame(screen, 0, 120, 127, 0, 0, 0);

					str = getString(139);
				}

				if (hint) {
					textFont.setPalette(5);
					textFont.drawString(screen, getString(84), 120, 299, 3);
				}

				short[] h = textFont.wrapText(str, 216, 320);
				textFont.setPalette(12);
				textFont.setLineSpacing(2);
				textFont.drawWrappedText(screen, str, h, 120, y, 0, -1, 3);
		}

		if (backgroundDirty != 0) {
			backgroundDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 20);
		}
	}

	/**
	 * animSeq is reset to 0..5 in order. Paging wraps over itemCount2, so count must be at least
	 * 1.
	 */
	private static void initMenu(int idle, int count, int textId) {
		for(int i = 0; i < animSeq.length; ++i)
		{
	   		animSeq[i] = i;
		}

		clearSprites();
		pushState();
		compactLayout = false;

		contentDirty = -1;
		backgroundDirty = -1;

		setState( 12);
		fadeTimer2 = 0;
		itemCount2 = count;
		idleTimer = idle;
		currentTextId = textId;
		active = true;

		if (idle == 3) {
			// one page per "*" separator in the credit lines
			itemCount2 = 1;

			for (int i = 0; i < 15; ++i)
				if (getString(342 + i).compareTo("*") == 0) {
					itemCount2++;
				}
		}
	}

	private static void handleInput() {
		// ボタン操作
		if ((inputFlags2 & 0x1010) != 0) { // previous page
			backgroundDirty = -1;
			contentDirty = -1;
			fadeTimer2--;

			if (fadeTimer2 < 0) {
				fadeTimer2 = itemCount2 - 1;
			}

			active = true;
		}

		if ((inputFlags2 & 0x2040) != 0) { // next page
			backgroundDirty = -1;
			contentDirty = -1;
			fadeTimer2++;

			if (fadeTimer2 >= itemCount2) {
				fadeTimer2 = 0;
			}

			active = true;
		}

		if (idleTimer == 2 && autoSolve) {

			idleCounter = 0;
			// cellFlags is a byte, so only pages 0 to 7 can be marked. Higher bits are dropped by
			// the narrowing compound assignment.
			cellFlags |= 1 << fadeTimer2;
			backgroundDirty = -1;
			contentDirty = -1;
		}
		if (idleTimer == 4 && autoSolve) {
			// Page 0 clears all four items, pages 1 to 4 set unlock bit page - 1, and later pages
			// grant all six achievements.
			if (fadeTimer2 == 0) {
				clearedMask = 15;
			}
			else if (fadeTimer2 >= 1 && fadeTimer2 < 5) {
				unlockFlags |= (1 << fadeTimer2 - 1);
			}
			else {
				achievedFlags = 63;
			}

			idleCounter = 0;
			backgroundDirty = -1;
			contentDirty = -1;
		}

		if ((inputFlags2 & 0x8000) != 0) { // leave the menu
			backgroundDirty = -1;
			contentDirty = -1;

			popState();
		}

		// Tutorial pages redraw the background on every input so their overlay keeps animating.
		if (idleTimer == 0) {
			backgroundDirty = -1;
		}
	}

	private static void paintMenu(Graphics g) {
		Graphics screen = screenGraphics;

		if (contentDirty != 0) {
			contentDirty = 0;
			int bgPal = -1;

			if (idleTimer == 2) {
				bgPal = 2;
			}
			if (idleTimer == 4) {
				bgPal = 2;
			}

			drawBackdrop(bgPal, false);

			if (idleTimer == 0) {
				// fxCommands holds pairs: the even entry is the page's title and type, and the odd
				// entry its argument. That gives 12 pages, so itemCount2 must not go above 12
				// here.
				currentTextId = fxCommands[fadeTimer2 * 2];
			}
			drawCenteredText(screen, getString(currentTextId));
			drawItemPair(screen, 56, 63);
			textFont.setLineSpacing( 5);
			textFont.setPalette(12);
			// The reset happens before the page is drawn. showEntryDialog may change panelOffset,
			// which places the arrows.
			panelOffset = 1;

			switch (idleTimer) {
				case 0:
					drawPageContent();
					break;

				case 1:
					drawStatsPage(screen);
					break;

				case 2:
					showEntryDialog(170);
					break;

				case 3:
				{
					textFont.setLineSpacing( 1);

					// the current page starts after the separator with the page's number
					int start = 0;
					int end1 = 0;

					if (fadeTimer2 != 0) {
						for (int i = 0; i < 15; ++i) {
							if (getString(342 + i).compareTo("*") == 0) {
								end1++;

								if (end1 == fadeTimer2) {
									start = i + 1;
									break;
								}
							}
						}
					}

					int end2 = 15;

					for (int i = start + 1; i < 15; ++i) {
						if (getString(342 + i).compareTo("*") == 0) {
							end2 = i;
							break;
						}
					}

					String str = "";

					for (int i = start; i < end2; ++i) {
						str = new StringBuffer().append(str).append(getString(342 + i)).toString();

						// The version string follows line 2, so it appears only on the page
						// containing that line.
						if (i == 2) {
							str = new StringBuffer().append(str).append(versionString).append(" ").toString();
						}

						if (i != end2 - 1) {
							str = new StringBuffer().append(str).append("\n").toString();
						}
					}

					final int SCRLL_START = 170;

					textFont.drawMultiline(screen, str, 120, SCRLL_START , 3);
					break;
				}

				case 4:
					drawSelectionPanel(screen);
					break;

				default:
					break;
			}

			textFont.setPalette( 5);
			// The indicator shows the page as 1-based, for example "< 2 / 5 >".
			textFont.drawString(screen, new StringBuffer().append("< ").append(fadeTimer2 + 1).append(" / ").append(itemCount2).append(" >").toString(), 120, idleTimer == 4 || idleTimer == 2 ? 299 : 299, 3);

			int yJ = 170;
			if (idleTimer == 4) {
				yJ = 241;
			}
			if (idleTimer == 2) {
				yJ = 170;
			}

			arrowSprite.drawFrame(screen, 1, panelOffset, yJ, 0, 0, 0);
			// The right arrow mirrors the left one about the 240-pixel width.
			arrowSprite.drawFrame(screen, 2, 240 - panelOffset - 1, yJ, 0, 0, 0);
		}

		if (backgroundDirty != 0) {
			backgroundDirty = 0;
			g.drawImage(backgroundImage, 0, 0, 20);

			if (idleTimer == 0) {
				if (currentTextId == 214) {
					paintOverlay(g, false);
				}
				else if (currentTextId == 216) {
					drawHintText(g, false);
				}
			}
		}
	}

	static void showEntryDialog(int centerY) {
		String text;
		// A page whose cellFlags bit is clear shows the locked text instead of the picture.
		if ((cellFlags & (1 << fadeTimer2)) == 0) {
			text = getString(197);

			textFont.setPalette(10);
			textFont.setLineSpacing( 0);
			textFont.wrapText(text, 102 * 2, 160*2);
			textFont.drawWrappedText(screenGraphics, text, SpriteSheet.lastWrap, 120, centerY, 0, -1, 3);
		}
		else {
			// On the first pass this only draws the logo and bars and requests a full redraw. The
			// picture is loaded on the next content repaint.
			if (active) {
				active = false;
				contentDirty = -1;
				backgroundDirty = -1;
				drawLogo();
				drawHudBars();
				panelOffset = -10;
			}
			else {
				backgroundDirty = -1;
				// The picture's memory is collected before and after loading, because the sprite
				// is only needed for this one draw.
				System.gc();
				loadResource(new StringBuffer().append("/i").append(fadeTimer2).toString(), false);
				SpriteSheet sprite = new SpriteSheet();
				sprite.load(getChunk(0, false), 0);
				releaseResources();
				int[] roi = new int[4];
				sprite.getBounds(roi, 0, 0, 0, 0, 0, 0);
				// The bounds are in 8-bit fixed point, hence the shifts. For example, a width of
				// 160 gives panelOffset (240 - 160) / 2 - 16 = 24. Anything wider than 208 clamps
				// to 0.
				int w = roi[2] - roi[0];
				int h = roi[3] - roi[1];
				w >>= 8;
				h >>= 8;
				panelOffset = (240 - w) / 2 - 16;

				if (panelOffset < 0) panelOffset = 0;

				int sx = (240 - w) / 2;
				int sy = centerY - h / 2;
				sprite.drawFrame(screenGraphics, 0, sx, sy, 0, 0, 0);
				// drawRect spans width + 1 pixels, so these are three one-pixel rings hugging the
				// picture.
				screenGraphics.setColor(0x9E4170);
				screenGraphics.drawRect(sx - 1, sy - 1, w + 1, h + 1);
				screenGraphics.drawRect(sx - 2, sy - 2, w + 2 + 1, h + 2 + 1);
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.drawRect(sx - 3, sy - 3, w + 4 + 1, h + 4 + 1);
				sprite = null;
				System.gc();
				resetInput(2);
			}
		}
	}

	static void paintFrame(Graphics g) {
		if (contentDirty != 0) {
			contentDirty = 0;
			setColors(0xFFDB8BA6, 0xFFC26485);
			drawPanel(screenGraphics, 0, 166, 18, 18, 200);
			currentTextId = fxCommands[fadeTimer2 * 2];
			textFont.setLineSpacing( 5);
			textFont.setPalette(12);
			drawPageContent();
			textFont.setPalette(0);
			textFont.drawString(screenGraphics, getString(currentTextId), 120, 77, 3);
			textFont.setPalette(5);
			textFont.drawString(screenGraphics, new StringBuffer().append("< ").append(fadeTimer2 + 1).append(" / ").append(itemCount2).append(" >").toString(), 120, 254, 3);
			drawHudBars();
			drawItemPair(screenGraphics, 56, 63);
		}

		// The buffer is copied on every call, so the animated overlay is redrawn over it each
		// frame.
		g.drawImage(backgroundImage, 0, 0, 20);

		if (currentTextId == 214) {
			paintOverlay(g, false);
		}
		else if (currentTextId == 216) {
			drawHintText(g, false);
		}
	}

	static void drawPageContent() {
		String text;
		short[] extents;

		switch (currentTextId) {
			case 214:
				paintOverlay(screenGraphics, true);
				break;

			case 215:
				text = getString(fxCommands[2 * fadeTimer2 + 1]);
				extents = textFont.wrapText(text, compactLayout ? 238 : 102*2, 160*2);
				textFont.drawWrappedText(screenGraphics, text, extents, 120, 170, 0, -1, 3);
				break;

			case 216:
				drawHintText(screenGraphics, true);
				break;

			case 217:
				drawLevelInfo(screenGraphics);
				break;
			default:
				break;
		}
	}

	/**
	 * When refreshBackground is true, the title and text go into the back buffer. When false, only
	 * the animated figure is drawn straight onto g each frame.
	 */
	static void drawHintText(Graphics g, boolean refreshBackground) {
		int pageType = fxCommands[2 * fadeTimer2 + 1];
		int jellyType = 0;
		String pageText = "";

		switch (pageType) {
			case 201:
				pageText = getString(202);
				jellyType = -1;
				break;

			case 203:
				pageText = getString(204);
				jellyType = -2;
				break;

			case 205:
				pageText = new StringBuffer().append(getString(206)).append("\n").append(getString(207)).toString();
				jellyType = 4096;
				break;

			case 208:
				pageText = new StringBuffer().append(getString(209)).append("\n").append(getString(210)).toString();
				jellyType = 128;
				break;

			case 211:
				pageText = new StringBuffer().append(getString(212)).append("\n").append(getString(213)).toString();
				jellyType = 21;
				break;

			default:
				break;
		}

		if (refreshBackground) {
			textFont.setPalette(10);
			textFont.drawString(g, getString(pageType), 120, compactLayout ? 88 : 70, 17);
			textFont.setPalette(12);
			short[] ext2 = textFont.wrapText(pageText, compactLayout ? 238 : 102*2, 160*2);
			textFont.setLineSpacing( 5);
			textFont.drawWrappedText(g, pageText, ext2, 120, compactLayout ? 195 : 199, 0, -1, 3);
		}
		else {
			int y = compactLayout ? 124 : 108;

			// negative types are animated sprites, others are drawn as a cell
			if (jellyType == -1) {
				// The animation loops over 8 frames of frameCounter.
				sprites[28].drawAnimFrame(g, 0, frameCounter % 8, 120, y, 0, 0, 0);
			}
			else if (jellyType == -2) {
				sprites[30].drawAnimFrame(g, 2, frameCounter % 8, 120, y, 0, 0, 0);
			}
			else {
				drawCell2(g, jellyType, 120, y, false);
				drawCellOverlay(g, jellyType, 120, y);
			}
		}
	}
}
