package BUBA;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static SplashScreen engine;
	public static GameCanvas instance;
	public static Thread gameThread;
	public static Graphics graphics;
	public static int frameCount;
	public static int gameState;
	public static int eventOffset;
	public static int[] colorTable;
	public static byte[] saveData;
	public static byte[][][] mapData;
	public static byte[] textData;
	public static BitmapFont[] sprites = new BitmapFont[3];
	public static int subState;
	public static int keyState;
	public static byte inputMode;
	public static BitmapFont cursorSprite;
	public static Image backgroundImage;
	public static Graphics backBuffer;
	public static int menuIndex;
	public static boolean needsRedraw;
	public static int animStep2;
	public static int pendingAnimStep;
	public static int scrollY;
	public static int selection;
	public static int stepCount;
	public static int tickCount;
	public static boolean gameOver;
	public static BitmapFont popupSprite;
	public static int difficulty;
	public static boolean isMenuOpen;
	public static int scoreValue;
	public static int levelValue;
	public static int livesValue;
	public static int cursorX;
	public static int cursorY;
	public static int pendingAction = 0;
	int instanceCounter = 0;
	public static int loadStep = 0;
	public static int loadTotal;
	public static Image bufferImage = null;
	public static int scrollOffset;
	public static int scrollLimit;
	public static int pageIndex;
	public static int pageCount;
	public static int optionIndex;
	public static int optionCount;
	public static int popupTimer;
	public static int popupState;
	public static int messageId;
	public static int messageTimer;
	public static int bonusTimer;
	public static int comboTimer;
	public static int aimX;
	public static int aimY;
	public static int altAimY;
	public static int aimAngleFixed;
	public static int nextBallType;
	public static Sprite popupActor;
	public static int roundTimer;
	public static int deadLineY;
	public static int timerB;
	public static short[] textOffsets;
	public static int aimAngle;
	public static int markerType;
	public static boolean showAimGuide;
	public static int guideMode;
	public static int guideAnimTick;
	static Sprite[] guideMarkers = new Sprite[10];
	public static BitmapFont aimSprite;
	public static Sprite aimActor;
	public static int aimAnim;
	public static int aimPalette;
	public static boolean altAimSprite;
	public static int aimPosX;
	public static int aimPosY;
	public static BitmapFont faceSprite;
	public static Sprite faceActor;
	public static int faceAnim;
	public static int facePalette;
	public static boolean altFaceSprite;
	public static int facePosX;
	public static int facePosY;
	public static BitmapFont logoFont;
	public static Sprite logoActor;
	public static int logoPalette;
	public static int logoPosX;
	public static int logoPosY;
	public static BitmapFont decorSprite;
	public static Sprite decorActor;
	public static int decorPalette;
	public static int decorPosX;
	public static int decorPosY;
	public static final int maxTimeMs = scaleTime(6000);
	static BitmapFont[] spriteCache = new BitmapFont[18];
	static int[] spriteCacheKeys = new int[18];
	static short[] lineBreaks = new short[170];
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipWidth;
	public static int savedClipHeight;
	public static int barProgress;
	public static int lastSecondTick = 0;
	public static int timeLeft = 90;
	static boolean[][] slotFlags = new boolean[2][15];
	static Image[] panelImages = new Image[2];
	public static int blockTimer;
	public static int secondTick;
	public static int lineMarginLeft;
	public static int lineMarginRight;
	public static byte[] turnLimits;
	public static int levelIndex;
	public static int shiftTicks;
	static byte[] numberBuffer = new byte[6];
	public static int screenId;
	public static int shakeTicks;
	public static int streamSize;

	/**
	 * Draws up to 10 guide markers along the aim line, stepping 15 pixels each, and stops at the
	 * first point that is blocked or past the mode's marker count. Every later marker is hidden,
	 * so no marker is left over from the last frame.
	 */
	public static final void updateAimGuide() {
		if (consumeEvent(42)) {
			guideMode = 0;
			needsRedraw = true;
		}
		if (consumeEvent(43)) {
			guideMode = 1;
			needsRedraw = true;
		}
		aimAngle = (aimAngleFixed >> 16) + 512;
		if (markerType != nextBallType) {
			markerType = nextBallType < 8 ? nextBallType : 8;
		}
		int sin = sin(aimAngle);
		int cos = cos(aimAngle);
		int offset = guideMode == 1 ? 30 : 30;
		int step = guideMode == 1 ? 15 : 15;
		int maxMarkers = guideMode == 1 ? 10 : 5;
		int phases = guideMode == 1 ? 5 : 5;
		// Shift makes the markers march outward over 5 ticks. For example, tick 7 gives 15 * (7 %
		// 5) / 5 = 6 pixels.
		int shift = (step * (guideAnimTick % phases)) / phases;
		guideAnimTick++;
		int baseY;
		if (shiftTicks > 0) {
			baseY = altAimY;
		} else {
			baseY = aimY;
		}
		// positions are 16.16 fixed point
		int x = (aimX << 16) + (offset + shift) * sin;
		// The guide starts 26 pixels above the base Y. The alternate Y is used while shiftTicks is
		// running.
		int y = ((baseY - 26) << 16) + (offset + shift) * cos;
		int vx = sin * step;
		int vy = cos * step;

		int hitWall = 0;

		for (int i = 0; i < 10; i++) {
			if (hitWall == 0 && showAimGuide) {
				// reflect the guide off the side walls
				if (x < Board.minPos) {
					// Mirrors the point about the wall, giving 2 * minPos - x, and the horizontal
					// speed flips so later markers travel back toward the board.
					x = x + ((Board.minPos - x) * 2);
					vx = -1 * vx;
				} else if (x > Board.maxPos) {
					x = x - ((x - Board.maxPos) * 2);
					vx = -1 * vx;
				}
				// In mode 0 only 5 markers show. Index 5 sets hitWall, so markers 5 to 9 stay
				// hidden.
				if (!Board.hasNearUnit(x, y) && !collidesAt(x, y) && i < maxMarkers) {
					setPosition(guideMarkers[i], x >> 16, y >> 16);
					setFrame(guideMarkers[i], markerType);
					setVisible(guideMarkers[i], true);
					x += vx;
					y += vy;
				} else {
					hitWall = 1;
					setVisible(guideMarkers[i], false);
				}
			} else {
				setVisible(guideMarkers[i], false);
			}
		}
	}

	public static final void prepareEffects() {}

	public static final void releaseEffects() {}

	/**
	 * Only sprites that are null are reloaded. The variant and palette setters null them to force
	 * this.
	 */
	public static final void loadCharacterSprites() {
		if (aimSprite == null)
			aimSprite = loadPalettedSprite(altAimSprite ? 78 : 75, aimPalette);
		if (faceSprite == null)
			faceSprite = loadPalettedSprite(altFaceSprite ? 76 : 77, facePalette);
		if (logoFont == null) {
			if (difficulty == 3) {
				logoFont = loadPalettedSprite(80, logoPalette);
			} else {
				// Outside difficulty 3 the logo keeps its pixel data, because cache is false, and
				// caches only the glyph range given here.
				logoFont = loadSprite(80, logoPalette, false);
				logoFont.cacheGlyphs(logoPalette, 0, 11, -1);
			}
		}
		if (decorSprite == null)
			decorSprite = loadPalettedSprite(81, decorPalette);
		aimPosX = 120;
		aimPosY = 320;
		facePosX = 120;
		facePosY = 320;
		logoPosX = 120;
		logoPosY = 320;
		decorPosX = 120;
		decorPosY = 320;
	}

	public static final void createCharacterActors() {
		aimActor = createActor(aimSprite, aimPalette, 0, 0, aimAnim, 1, 2, true, false, -1, -1, 0);
		aimAnim = 0;
		setAnimation(aimActor, aimAnim, 2);
		setDepth(aimActor, 25);
		faceActor = createActor(faceSprite, facePalette, 0, 0, faceAnim, 1, 2, true, false, -1, -1, 0);
		faceAnim = 2;
		setAnimation(faceActor, faceAnim, 2);
		logoActor = createActor(logoFont, logoPalette, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
		setDepth(logoActor, 46);
		decorActor = createActor(decorSprite, decorPalette, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
		timerB = 0;
	}

	public static final void releaseCharacterSprites() {
		aimSprite = null;
		faceSprite = null;
		aimActor = null;
		faceActor = null;
		// On screen 9 the logo sprite and actor are kept alive.
		if (screenId != 9) {
			logoFont = null;
			logoActor = null;
		}
		decorSprite = null;
		decorActor = null;
	}

	public static final void setSpriteVariants(boolean altAim, boolean altFace) { // sprites reload when a variant changes
		if (altAimSprite != altAim) {
			aimSprite = null;
			altAimSprite = altAim;
		}
		if (altFaceSprite != altFace) {
			faceSprite = null;
			altFaceSprite = altFace;
		}
	}

	/**
	 * The palette picked for the aim and face sprites depends on the current variants, so
	 * setSpriteVariants must run first. The logo palette is always stored, and the sprite is
	 * dropped only when it changes.
	 */
	public static final void setSpritePalettes(int e, int u, int jc) {
		int f11 = altAimSprite ? u : e;
		if (aimPalette != f11) {
			aimSprite = null;
			aimPalette = f11;
		}

		int f12 = altFaceSprite ? u : e;
		if (facePalette != f12) {
			faceSprite = null;
			facePalette = f12;
		}

		if (logoPalette != jc)
			logoFont = null;
		logoPalette = jc;
	}

	public static final void playShotAnimations() {
		playSound(234);
		playAnimation(aimActor, 1, 1, true, aimAnim, 2, 0);
		playAnimation(faceActor, 0, 1, true, faceAnim, 2, 0);
		int f16 = 0;
		if (difficulty == 3) {
			// Maps turn progress to 0 to 4. For example, turn 6 of 12 gives 6 * 4 / 12 = 2, which
			// plays animation 6. The turn limit for the level must not be zero.
			f16 = (Board.turnCount * 4) / turnLimits[levelIndex];
		}
		playAnimation(logoActor, 4 + f16, 1, true, f16 + 0, 2, 0);
	}

	public static final void updateCharacters() {

		if (gameOver)
			return;
		if (timerB > 0 && isAimIdle()) {
			playAnimation(aimActor, 8, 2, true, aimAnim, 2, 0);
		}
		if (Board.active) {
			int idleStreak = Board.idleStreak;
			int idleTicks = Board.idleTicks;
			// An idle streak of 2 or more takes precedence over idle ticks. The idle-tick
			// expressions only play when there is no danger.
			if ((idleStreak >= 2)) {
				int expression;
				if (idleStreak >= 4) {
					expression = 10;
				} else if (idleStreak >= 3) {
					expression = 9;
				} else {
					expression = 8;
				}

				playAnimation(faceActor, expression, 1, true, faceAnim, 2, 0);
			} else if ((Board.dangerTicks == 0) && (idleTicks >= 4)) {
				int expression;
				if (idleTicks >= 6) {
					expression = 6;
				} else if (idleTicks >= 5) {
					expression = 5;
				} else {
					expression = 4;
				}

				playAnimation(faceActor, expression, 1, true, faceAnim, 2, 0);
			}
		}
		// Base face: 3 in danger, 1 once the round time passes maxTimeMs, otherwise 2. The
		// animation restarts only when this value changes.
		int f2;
		if (Board.dangerTicks > 0) {
			f2 = 3;
		} else if (roundTimer > maxTimeMs) {
			f2 = 1;
		} else {
			f2 = 2;
		}
		if (f2 != faceAnim) {
			faceAnim = f2;

			faceActor.repeatCount = 1;
			changeAnimation(faceActor, faceAnim, 2);
		}
		setPosition(aimActor, aimPosX, aimPosY);
		setPosition(faceActor, facePosX, facePosY);
		setPosition(logoActor, logoPosX, logoPosY);
		setPosition(decorActor, decorPosX, decorPosY);
	}

	public static final void playEndAnimations(boolean e) {
		playAnimation(faceActor, e ? 11 : 7, 2, true, faceAnim, 2, 0);
		playAnimation(aimActor, e ? 6 : 4, 2, true, aimAnim, 2, 0);

		if (e)
			playAnimation(logoActor, 9, 2, true, 0, 2, 0);

	}

	public static final boolean isAimIdle() {
		return (aimActor != null && aimActor.currentAnim == 0);
	}

	public static final boolean isFaceIdle() {
		return (faceActor != null && faceActor.currentAnim == faceAnim);
	}

	public static final void clearSpriteCache() {
		for (int v1 = 0; v1 < 18; v1++) {
			spriteCache[v1] = null;
			spriteCacheKeys[v1] = -1;
		}
		System.gc();
	}

	public static final BitmapFont getSpriteNoExtra(int id, boolean flag) {
		return getSprite(id, flag, 0);
	}

	public static final BitmapFont getSpriteDefault(int id) {
		return getSprite(id, true, 0);
	}

	/**
	 * Slot 17 is never filled here. When slots 0 to 16 are all taken, the sprite is returned but
	 * not cached, so every call loads it again.
	 */
	public static final BitmapFont getSprite(int id, boolean flag, int flag2) {
		BitmapFont sp = findCachedSprite(id);
		if (sp != null)
			return sp;
		sp = loadSprite(id, flag2, flag);
		// store in the highest free slot below 17
		int i = 17;
		while (i-- > 0) {
			if (spriteCacheKeys[i] == -1) {
				spriteCacheKeys[i] = id;
				spriteCache[i] = sp;
				return sp;
			}
		}
		return sp;
	}

	/**
	 * Frees every slot holding this id, not only the first.
	 */
	public static final void releaseSpriteById(int id) {
		for (int i = 0; i < 18; i++)
			if (spriteCacheKeys[i] == id) {
				spriteCache[i] = null;
				spriteCacheKeys[i] = -1;
			}
	}

	/**
	 * Returns the first slot whose key matches. An id of -1 would match a free slot, because -1
	 * marks free slots.
	 */
	public static final BitmapFont findCachedSprite(int id) {
		for (int i = 0; i < 18; i++) {
			if (spriteCacheKeys[i] == id) {
				return spriteCache[i];
			}
		}
		return null;
	}

	public static final BitmapFont loadDefaultSprite(int id) {
		return loadSprite(id, 0, true);
	}

	public static final BitmapFont loadPalettedSprite(int id, int flag2) {
		return loadSprite(id, flag2, true);
	}

	/**
	 * Any exception while reading gives null, so callers must check for it. With cache true, the
	 * pixel data is dropped once the glyphs are cached.
	 */
	public static final BitmapFont loadSprite(int s, int flag2, boolean cache) {
		BitmapFont f = new BitmapFont();
		try {
			InputStream inputstream = openEntryStream(s);
			f.readStream(inputstream, 0, streamSize);
			inputstream.close();
			if (cache) {
				f.cacheGlyphs(flag2, 0, -1, -1);
				f.pixelData = null;
			}
			f.selectPalette(flag2);
		} catch (Exception e) {
			f = null;
		}
		return f;
	}

	public static final BitmapFont loadRawSprite(int id, boolean cache) {
		return loadSprite(id, 0, cache);
	}

	public static final void drawSpriteById(int id, Graphics g, int flag2, int x, int y,
			int anim) {
		BitmapFont f = null;
		f = findCachedSprite(id);

		// A non-zero palette always loads a fresh uncached copy, so the cache is only used for
		// palette 0.
		if (f == null || flag2 != 0) {
			f = loadRawSprite(id, false);
			f.directDraw = true;
			f.cacheEnabled = true;
			f.selectPalette(flag2);
		}
		f.drawFrameAt(g, x, y, anim);
	}

	public static final void setTimerValue(int j) {
		dispatchEvent(eventOffset - j, 3);
	}

	/**
	 * A negative id skips that key. The first id is drawn right-aligned at x 238 and the second
	 * left-aligned at x 2, both at the bottom edge.
	 */
	public static final void drawSoftKeys(Graphics g, int x2, int x3) {
		BitmapFont f = sprites[0];
		f.setPalette(0);
		if (x2 >= 0)
			f.drawText(g, getResource((short) x2), 238, 318, 40);
		if (x3 >= 0)
			f.drawText(g, getResource((short) x3), 2, 318, 32 | 4);
	}

	public static final void showScreen(int id, int x) {
		clearSprites();
		loadLevel(0, id);
		prepareBackground(x);
		panelImages[0] = backgroundImage;
		needsRedraw = true;
	}

	public static final void showPanel(int id) {
		showScreen(id, 4);
	}

	public static final void updateFrame() {
		handleInput(0);
		updateAllChannels();
	}

	public static final void drawScreen(boolean flag) {
		if (needsRedraw) {
			resetClipAndDraw();
			if (flag) {
				drawSoftKeys(graphics, 1846, 1844);
			}
		}
		refreshAll();
		refreshAllGroups();
		resetClip();
		drawSlot(0, needsRedraw);
	}

	/**
	 * Corners and sides use 8 pixel tiles.
	 */
	public static final void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
		BitmapFont f = getSpriteDefault(65);
		drawFramedBox(g, x + 8, y, w - 16, h);
		int x2 = x + w - 8;
		int y2 = y + h - 8;
		h -= 16;
		f.drawFrameAt(g, 0, x, y);
		f.drawFrameAt(g, 2, x2, y);
		f.drawFrameAt(g, 5, x, y2);
		f.drawFrameAt(g, 7, x2, y + h + 8);
		f.drawFrameAt(g, 3, x, y + 8);
		f.drawFrameAt(g, 4, x2, y + 8);
		int lineCount = h / 8;
		if (lineCount > 0) {
			y += 8;
			// The h % 8 leftover goes at the top so the side tiles end flush with the bottom
			// corner. For example, h = 50 leaves 34 inner pixels, which is 4 tiles starting 2
			// pixels lower.
			y += h % 8;
			h = lineCount;
			while (h-- > 0) {
				f.drawFrameAt(g, 3, x, y);
				f.drawFrameAt(g, 4, x2, y);
				y += 8;
			}
		}
	}

	public static final void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		BitmapFont f = getSpriteDefault(65);
		int y2 = y + h - 8;
		f.drawFrameAt(g, 1, x, y);
		f.drawFrameAt(g, 6, x, y2);
		int lineCount = w / 8;
		if (lineCount > 0) {
			// The w % 8 leftover shifts the first edge tile right, as in drawPanelFrame.
			int x2 = x + w % 8;
			int count = lineCount;
			while (count-- > 0) {
				f.drawFrameAt(g, 1, x2, y);
				f.drawFrameAt(g, 6, x2, y2);
				x2 += 8;
			}
		}
		g.setColor(16763194);
		g.fillRect(x, y + 8, w, h - 16);
	}

	public static final void drawHorizontalLine(int y, int n) {
		graphics.setColor(n);
		graphics.drawLine(0, y, 240, y);
	}

	/**
	 * Splits the buffer at byte 10. The line break table holds 170 entries, so at most 169
	 * newlines fit. Lines whose Y lies outside the clip, widened by one line height on each side,
	 * are skipped. Returns the total line count, not the number drawn.
	 */
	public static final int drawWrappedText(BitmapFont font, Graphics g, byte[] buf, int x, int y,
			int flags, int startLine, int maxLines) {
		int lineCount = 0;
		short bufLen = (short) buf.length;
		short[] lineBreaks = GameCanvas.lineBreaks;
		for (short i = 0; i < bufLen; i++) {

			if (buf[i] == 10) {
				lineBreaks[lineCount++] = i;
			}
		}
		lineBreaks[lineCount++] = bufLen;

		if (lineCount < maxLines)
			maxLines = lineCount;

		int lineHeight = font.getLineSpacing() + (font.heights[0] & 255);

		// The bottom flag lifts the block so its last line sits at y. For example, 3 lines of
		// height 12 move y up by 24. The vcenter flag moves it half as far.
		if ((flags & 32) != 0)
			y -= lineHeight * (maxLines - 1);

		else if ((flags & 2) != 0)
			y -= (lineHeight * (maxLines - 1)) >> 1;

		// A start line past the end makes maxLines zero or negative, so nothing is drawn.
		if ((startLine + maxLines) > lineCount)
			maxLines = lineCount - startLine;
		int clipY = g.getClipY() - lineHeight;
		int clipBottom = clipY + g.getClipHeight() + (lineHeight << 1);

		for (int i = startLine; i < startLine + maxLines; i++) {
			BitmapFont.clipStart = (i <= 0 ? 0 : lineBreaks[i - 1] + 1);
			BitmapFont.clipEnd = lineBreaks[i];
			if (y > clipY && y < clipBottom) {
				font.drawText(g, buf, x, y, flags);
			}
			y += lineHeight;
		}

		// Resets the range so later drawText calls draw the whole buffer.
		BitmapFont.clipStart = -1;
		BitmapFont.clipEnd = -1;

		return lineCount;
	}

	public static final int drawTextBox(BitmapFont font, Graphics g, byte[] buf, int x, int y,
			int flags) {
		return drawWrappedText(font, g, buf, x, y, flags, 0, 99);
	}

	public static final void resetClip() {
		graphics.setClip(0, 0, 240, 320);
	}

	public static final void setMapClip() {
		graphics.setClip(0, 25, 240, 320);
	}

	public static final void storeClip() {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	public static final void restoreClip() {
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static final void resetClipAndDraw() {
		graphics.setClip(0, 0, 240, 320);
		drawOffscreen();
	}

	/**
	 * The given rectangle is intersected with the map area below y 25 before drawing.
	 */
	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(0, 25, 240, 320);
		graphics.clipRect(x, y, w, h);
		drawOffscreen();
	}

	public static final void drawTitleAt(Graphics g, int id, int y) {
		g.setClip(0, 0, 240, 320);
		BitmapFont f = sprites[1];
		f.setPalette(1);

		f.drawText(g, getResource(id), 120, y, 1 | 2);
	}

	public static final void drawTitle(Graphics g, int id) {
		drawTitleAt(g, id, 22);
	}

	/**
	 * The fill is clamped to the width, and x is the centre. With sel, the background is redrawn
	 * and progress restarts at 0. Without sel, a smaller h than before leaves the old fill in
	 * place.
	 */
	public static final void drawBar(Graphics g, int x, int y, int w, int h,
			boolean sel) {
		BitmapFont bar = getSpriteDefault(66);
		if (h > w) {
			h = w;
		}
		x -= w >> 1;
		int i = 0;
		if (sel == true) {
			bar.drawFrameAt(g, 0, x, y); // Start
			bar.drawFrameAt(g, 1, x + w, y); // End

			while (i < w) {
				bar.drawFrameAt(g, 4, x + i, y); // Back
				i++;
			}
			barProgress = 0;
		}
		// only the part added since the last call is drawn
		i = barProgress;
		while (i < h) {
			bar.drawFrameAt(g, 3, x + i, y);
			i++;
		}
		bar.drawFrameAt(g, 2, x + h, y); // Position
		barProgress = h;
	}

	public static final void drawProgressBar(int x, int y, boolean sel, boolean sel2) {
		int y2 = sel2 ? 270 : 306;
		// Scales value x of total y to the 216 pixel bar, minus 2. For example, 50 of 100 gives
		// 106. The total must not be zero.
		int y3 = ((x * 216) / y) - 2;
		drawBar(graphics, 120, y2, 216, y3, sel);

	}

	public static final void drawGameScreen() {
		needsRedraw = true;
		int j;

		if (!(needsRedraw) && (animStep2 != 0)) {
			Board.updateSelection();
			refreshAll();
			flushSprites();
			drawCornerIcons();
			drawPlayerInfo();

		} else {
			setMapClip();
			drawOffscreen();
			// A second is taken off only when secondTick has changed and is non-zero. Each
			// successful check stores secondTick, so the later checks in the same frame do not
			// count that second again.
			timeLeft -= lastSecondTick != secondTick & secondTick != 0 ? 1 : 0;

			if (timeLeft > -1) {
				BitmapFont f = sprites[0];
				f.setPalette(0);

				f.drawString(graphics, new StringBuffer().append("Time Left ").append(timeLeft).toString(), 120, 213, 1 | 2);
				lastSecondTick = secondTick;
			} else {
				switchState(38);
			}
		}
		if (isMenuOpen && !gameOver) {
			setMapClip();
			graphics.setColor(((frameCount & 0x1) == 0) ? -16711936 : -1);
			graphics.drawLine(lineMarginLeft + 1, deadLineY, 240 - lineMarginRight - 1, deadLineY);

		}
		drawBonus();
		drawLives();
		Board.drawUnits();
		drawScore();
		drawFooter();
		// Sprite layers are drawn from 3 down to 0.
		j = 4;
		while (j > 0) {
			j--;
			drawSprites((byte) j);
			refreshGroup(j);
		}
		drawItems();
		refreshHud();
		animStep2 = pendingAnimStep;
		// A used action, unless the step is 3, or a running block timer forces the step to 0.
		if ((Board.actionUsed > 0) && (animStep2 != 3)) {
			animStep2 = 0;
		}

		if (blockTimer > 0) {
			animStep2 = 0;
		}
		timeLeft -= (lastSecondTick != secondTick & secondTick != 0 ? 1 : 0);
		if (timeLeft > -1) {
			BitmapFont f = sprites[0];
			f.setPalette(0);
			f.drawString(graphics, new StringBuffer().append("Time Left ").append(timeLeft).toString(), 120, 213, 0x1 | 0x2);
			lastSecondTick = secondTick;
		} else {
			switchState(38);
		}

		timeLeft -= (lastSecondTick != secondTick & secondTick != 0 ? 1 : 0);
		if (timeLeft > -1) {
			BitmapFont f = sprites[0];
			f.setPalette(0);
			f.drawString(graphics, new StringBuffer().append("Tiempo Restante ").append(timeLeft).toString(), 120, 213, 1 | 2);
			lastSecondTick = secondTick;
		} else {
			gameThread = null;
		}

	}

	/**
	 * Writes "MM:SS" as ASCII. For example, 125 gives "02:05". Minutes past 99 keep only two
	 * digits. Buffers shorter than 5 bytes are left untouched.
	 */
	public static final void formatMinutes(int seconds, byte[] buf) {
		if (buf.length < 5)
			return;
		int min = seconds / 60;
		int sec = seconds % 60;
		buf[0] = (byte) (48 + min / 10 % 10);
		buf[1] = (byte) (48 + min % 10);
		buf[2] = (byte) 58;
		buf[3] = (byte) (48 + sec / 10 % 10);
		buf[4] = (byte) (48 + sec % 10);
	}

	/**
	 * Writes "HH:MM:SS" and needs at least 8 bytes. For example, 3725 gives "01:02:05".
	 */
	public static final void formatHours(int seconds, byte[] buf) {
		int hours = seconds / 3600;
		int min = (seconds - (hours * 3600)) / 60;
		int sec = seconds % 60;
		buf[0] = (byte) (48 + hours / 10 % 10);
		buf[1] = (byte) (48 + hours % 10);
		buf[2] = (byte) 58;
		buf[3] = (byte) (48 + min / 10 % 10);
		buf[4] = (byte) (48 + min % 10);
		buf[5] = (byte) 58;
		buf[6] = (byte) (48 + sec / 10 % 10);
		buf[7] = (byte) (48 + sec % 10);
	}

	public static final void shake() {
		if ((shakeTicks & 0x1) == 0)
			graphics.translate(-2, -2);
		else
			graphics.translate(0, 0);
		needsRedraw = true;
	}

	public static final int centerImageX(Image img, int x, int marginLeft) {
		// keeps an image centred at x inside the 240 pixel wide screen minus the margin
		int w = img.getWidth();
		int left = x - (w >> 1); // 图像左边
		int right = left + w; // 图像右边

		final int SCREEN_WIDTH = 240; // 屏幕宽度
		int maxRight = SCREEN_WIDTH - marginLeft;

		// The same margin is applied on both sides. For example, width 100 at x 40 with margin 10
		// gives left -10, so x becomes 60.
		if (left < marginLeft)
			x += marginLeft - left; // 如果左边缘超出，向右调整
		else if (right > maxRight)
			x -= right - maxRight; // 如果右边缘超出，向左调整
		return x;

	}

}
