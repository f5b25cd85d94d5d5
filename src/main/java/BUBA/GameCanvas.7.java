package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static SplashScreen engine;
	public static GameCanvas instance;
	public static Thread gameThread;
	public static int loadStep;
	public static byte[] resourceData;
	public static int[] randomTable;
	public static BitmapFont sprites[] = new BitmapFont[3];
	public static int frameTick;
	public static byte characterId;
	public static byte[] bubbleTypes;
	public static byte[] enemyStats;
	public static Graphics backBuffer;
	public static int screenState;
	public static int scrollX;
	public static int scrollY;
	public static int levelType;
	public static int levelMode;
	public static int viewState;
	public static boolean paused;
	public static int cameraX;
	public static BitmapFont activeDialog;
	public static int flashTimer;
	public static int idleTicks;
	public static int loadCounter = 0;
	public static Image logoImage = null;
	static Sprite[] spritePool = new Sprite[60];
	public static int targetScore;
	static EffectSlot[] effectSlots = new EffectSlot[5];
	public static int comboCount;
	public static int scoreBase;
	public static int scoreBonus;
	public static int shooterSpeed;
	public static int bubbleSpeed;
	public static int dropSpeed;
	static byte[] bubbleOdds = new byte[21];
	static byte[] bubbleOddsBase = new byte[21];
	public static int hudX;
	public static int hudY;
	public static short[] tileMap;
	public static int stageNumber;
	public static boolean useAltPalette;
	public static int difficulty;
	static int[] levelParams = new int[10];
	public static boolean useDarkPalette;
	public static int timerMode;
	public static int warnTime;
	public static int timerParam;
	public static int endTime;
	public static int itemAreaWidth;
	public static int itemAreaHeight;
	public static int itemAreaKind;
	public static byte itemPage;
	public static byte itemStyle;
	public static int backSpriteId;
	public static int backFrame;
	public static int backPalette;
	public static int frontSpriteId;
	public static int frontFrame;
	public static int frontPalette;
	public static int drawnBackSpriteId;
	public static int drawnBackFrame;
	public static int drawnBackPalette;
	public static int drawnFrontSpriteId;
	public static int drawnFrontFrame;
	public static int drawnFrontPalette;
	public static int drawnWallLeft;
	public static int drawnWallRight;
	public static short[] iconIds;
	public static Image buffer2;
	public static int pixelBuffer[];
	public static boolean assetsUnloaded;
	static Image[] assetImages = new Image[18];
	public static BitmapFont hudSprite;
	public static Sprite carrierSprite;
	public static Sprite cargoSprite;
	public static int carrierState;
	public static int carrierTimer;
	public static int carrierDuration;
	public static int carrierX;
	public static int carrierY;
	public static int carrierTargetX;
	public static int carrierTargetY;
	public static int carrierStartX;
	public static int carrierStartY;
	public static Unit targetUnit;
	public static int targetSlot;
	public static int cargoColor;
	public static boolean carrierFlipped;
	public static int pendingDeliveries;
	public static BitmapFont tutorialSprite;
	public static Sprite tutorialPanel;
	public static int moverCount;
	public static int killCount;
	public static int moveMemory;
	public static int gauge;
	public static int gaugeStep;
	public static int lastIndex;
	public static int nextEventTime;
	public static int gaugeMax;
	static int[] moverX = new int[16];
	static int[] moverY = new int[16];
	static int[] waveLengths = new int[3];
	static byte[][] waveKinds = new byte[3][12];
	static short[][] waveX = new short[3][12];
	static short[][] waveY = new short[3][12];
	static byte[][] waveColors = new byte[3][12];
	static byte[][] waveDelays = new byte[3][12];
	static byte[][] waveFlags = new byte[3][12];
	static int[] thresholdTimes = new int[3];
	static int[] dropRates = new int[3];
	public static int lineSpeedBack;
	public static int lineSpeedNormal;
	public static int lineSpeedLow;
	public static int lineArrivalTime;
	public static int vertexCount;
	static int[] vertexX = new int[3];
	static int[] vertexY = new int[3];
	static int[] vertexCounters = new int[3];
	public static int blockedIndex;
	public static int ringPatternCount;
	static int[] ringSizes = new int[7];
	static byte[][] ringOffsetX = new byte[7][20];
	static byte[][] ringOffsetY = new byte[7][20];
	static byte[][] ringColors = new byte[7][20];
	static short[][] ringFlags = new short[7][20];
	public static int ringColorMask;
	public static int ringColorCount;
	public static int laserInterval;
	public static int laserIntervalCorrection;
	public static int fireRate;
	public static int stageSpriteId;
	public static int stageSpriteFrame;
	public static boolean stageFinished;
	public static int hitWidth;
	public static int hitHeight;
	public static BitmapFont leftButton;
	public static BitmapFont overlaySprite;
	public static int levelTimeLimit;
	public static int launcherCount;
	static int[] launcherX = new int[4];
	static int[] launcherY = new int[4];
	static int[] launcherKind = new int[4];
	static byte[] launcherColor = new byte[4];
	static byte[] launcherDir = new byte[4];
	static byte[] launcherRate = new byte[4];
	public static int itemCount;
	static short[] itemX = new short[4];
	static short[] itemY = new short[4];
	static byte[] itemKind = new byte[4];
	static byte[] itemColor = new byte[4];
	static byte[] itemValue = new byte[4];
	public static int floatItemCount;
	static short[] floatItemX = new short[4];
	static short[] floatItemY = new short[4];
	static byte[] floatItemKind = new byte[4];
	static byte[] floatItemColor = new byte[4];
	static byte[] floatItemValue = new byte[4];
	public static int levelTheme;

	/**
	 * Reads one level record field by field, so the read order must match the stored layout
	 * exactly. Any exception ends the read silently, and every field after the failure keeps its
	 * value from the previous level.
	 */
	public static final void loadConfig(DataInputStream in) {
		try {
			int i;
			int count;

			levelType = in.readByte();
			levelMode = in.readByte();
			backSpriteId = in.readShort();
			backFrame = in.readByte();
			backPalette = in.readByte();
			frontSpriteId = in.readShort();
			frontFrame = in.readByte();
			frontPalette = in.readByte();
			levelTimeLimit = in.readShort();
			difficulty = in.readByte();

			{
				useAltPalette = in.readByte() != 0;
				useDarkPalette = in.readByte() != 0;
			}

			levelTheme = in.readByte();

			timerMode = in.readInt();
			warnTime = scaleTime(in.readInt());
			timerParam = in.readInt();
			// The end time is relative: it is the warning time plus a second scaled span, not an
			// absolute value.
			endTime = warnTime + scaleTime(in.readInt());
			shooterSpeed = in.readByte();
			bubbleSpeed = in.readByte();
			dropSpeed = in.readByte();

			// The base copy is kept so the live odds can change during play and still be restored
			// from it.
			for (i = 0; i < 21; i++) {
				bubbleOddsBase[i] = in.readByte();
				bubbleOdds[i] = bubbleOddsBase[i];
			}

			count = in.readInt();
			// At most 10 parameters are kept, and slots at or past count are set to 0.
			for (i = 0; i < 10; i++) {
				levelParams[i] = i < count ? in.readInt() : 0;
			}

			applyConfig();

			// Slot 9 of the level parameters is the target score. It is read only after
			// applyConfig has run.
			targetScore = levelParams[9];

			// The launcher arrays hold 4 entries. A larger count throws, and the catch then skips
			// the rest of the record.
			launcherCount = in.readInt();
			for (i = 0; i < launcherCount; i++) {
				launcherX[i] = in.readShort();
				launcherY[i] = in.readShort();
				launcherKind[i] = in.readByte();
				launcherColor[i] = in.readByte();
				launcherDir[i] = in.readByte();
				launcherRate[i] = in.readByte();
				// This is a spare byte in each launcher record. It is read only to keep the stream
				// aligned.
				in.readByte();
			}

			itemAreaWidth = in.readShort();
			itemAreaHeight = in.readShort();
			itemAreaKind = in.readByte();
			itemPage = in.readByte();
			in.readByte();
			in.readByte();
			itemStyle = in.readByte();

			itemCount = in.readInt();
			for (i = 0; i < itemCount; i++) {
				itemX[i] = in.readShort();
				itemY[i] = in.readShort();
				itemKind[i] = in.readByte();
				itemColor[i] = in.readByte();
				// Two bytes in each item record are skipped to keep the stream aligned.
				in.readByte();
				in.readByte();
				itemValue[i] = in.readByte();
			}

			floatItemCount = in.readInt();
			for (i = 0; i < floatItemCount; i ++) {
				floatItemX[i] = in.readShort();
				floatItemY[i] = in.readShort();
				floatItemKind[i] = in.readByte();
				floatItemColor[i] = in.readByte();
				in.readByte();
				in.readByte();
				floatItemValue[i] = in.readByte();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * This redraws the level scene into the back buffer in steps 1 to 6, which must come in order.
	 * Steps 1 and 3 load a sprite into activeDialog, and steps 2 and 4 draw it and release it.
	 * Step 6 records what was drawn so later calls can return early.
	 */
	public static final void updateBounds(int eventId) {
		// nothing to redraw while the drawn scene still matches the level setup
		if (screenState == 6   && 
			backSpriteId == drawnBackSpriteId && backFrame == drawnBackFrame && backPalette == drawnBackPalette &&
			frontSpriteId == drawnFrontSpriteId && frontFrame == drawnFrontFrame && frontPalette == drawnFrontPalette &&
			drawnWallLeft == levelParams[4] && drawnWallRight == levelParams[5]) {
			activeDialog = null;
			return;
		}
		switch (eventId) {
			default:
				break;
			case 1:
				if (backSpriteId >= 0) {
					activeDialog = createMenuSprite(backSpriteId, false);
					activeDialog.directDraw = true;
					activeDialog.cacheEnabled = true;
				}
				break;
				
			case 2:
				if (activeDialog != null) {
					activeDialog.selectPalette(backPalette);
					// Frames are drawn at 120,160, the centre of the 240x320 screen.
					activeDialog.drawFrameAt(backBuffer, backFrame, 120, 160);
					activeDialog.clearCache();
				}
				activeDialog = null;
				break;
				
			case 3:
				if (frontSpriteId >= 0) {
					activeDialog = createMenuSprite(frontSpriteId, false);
					activeDialog.directDraw = true;
					activeDialog.cacheEnabled = true;
				}
				break;
				
			case 4:
				if (activeDialog != null) {
					activeDialog.selectPalette(frontPalette);
					activeDialog.drawFrameAt(backBuffer, frontFrame, 120, 160);
					activeDialog.clearCache();
				}
				activeDialog = null;
				break;
				
			case 5:
				if (levelType != 3) {
					activeDialog = createDialog(64);
					activeDialog.drawFrameAt(backBuffer, 0, 120, 268);
					activeDialog = null;
				}
				break;
				
			case 6:
				if (levelParams[4] > 0 || levelParams[5] > 0) {
					if (levelType != 3) {
						activeDialog = createMenuSprite(87, false);
					} else {
						activeDialog = createMenuSprite(88, false);
					}
					activeDialog.directDraw = true;
					activeDialog.cacheEnabled = true;
					System.out.println(" LevelParams.WALL_LEFT_LIMIT . 4 LevelParams.WALL_RIGHT_LIMIT. 5");
					
					// The wall frames go near the left edge (x 8) and the right edge (x 232).
					activeDialog.drawFrameAt(backBuffer, 0, 8, 160);
					activeDialog.drawFrameAt(backBuffer, 1, 232, 160);

					activeDialog = null;
				}
				drawnBackSpriteId = backSpriteId;
				drawnBackFrame = backFrame;
				drawnBackPalette = backPalette;
				drawnFrontSpriteId = frontSpriteId;
				drawnFrontFrame = frontFrame;
				drawnFrontPalette = frontPalette;
				drawnWallLeft = levelParams[4];
				drawnWallRight = levelParams[5];
				screenState = 6;
				if (levelType == 3) {
					overlaySprite = getSpriteDefault(64);
					leftButton = getSpriteDefault(83);
				}
		}
	}

	/**
	 * This is one loading step per index. Index 3 does nothing. After step 7 the scratch buffers
	 * are gone, and every later call returns at once.
	 */
	public static final void loadAssets(int idx) {
		if (assetsUnloaded) {
			return;
		}
		switch (idx) {
			case 0:
				// 240x18 is 4320 pixels, which is the size of pixelBuffer and the cap used in
				// renderImage.
				buffer2 = Image.createImage(240, 18);
				pixelBuffer = new int[4320];
				break;
			case 1:
				assetImages[0] = renderImage(4106, 1, 0);
				assetImages[1] = renderImage(4107, 1, 0);
				break;
			case 2:
				assetImages[2] = renderImage(4097, 0, 0);
				break;
			case 4:
				assetImages[4] = renderImage(4096, 1, 0);
				break;
			case 5:
				assetImages[3] = renderImage(4099, 1, 0);
				break;
			case 6:
				// assetImages has 18 slots starting from 6, so iconIds can hold at most 12
				// entries.
				for (int i = 0; i < iconIds.length; i++) {
					assetImages[6 + i] = renderImage(iconIds[i], 0, 0);
				}
				break;
			case 7:
				buffer2 = null;
				pixelBuffer = null;
				assetsUnloaded = true;
				break;
		}
	}

	/**
	 * This returns null once the scratch buffers are freed, or when the text needs more than 4320
	 * pixels.
	 */
	public static final Image renderImage(int textId, int spriteId, int paletteId) {
		if (buffer2 == null || pixelBuffer == null) return null;
		byte[] data;
		Image img;
		data = getResource(textId);
		BitmapFont sprite = sprites[spriteId];
		sprite.measureText(data, false);
		int w = BitmapFont.textWidth;
		int h = BitmapFont.textHeight;
		int pts = w * h;
		if (pts > 4320) return null;
		// magenta background becomes transparent in the resulting image
		Graphics g = buffer2.getGraphics();
		g.setColor(0xFFFF00FF);
		g.fillRect(0, 0, w, h);
		sprite.selectPalette(paletteId);
		sprite.drawText(g, data, 0, 0, 0);
		buffer2.getRGB(pixelBuffer, 0, w, 0, 0, w, h);
		// The colour is compared as the display actually stores it, because a display with fewer
		// colours may round magenta.
		int transpKey = buffer2.getGraphics().getDisplayColor(0xFFFF00FF);
		transpKey = transpKey | 0xFF000000;
		for (int i = 0; i < pts; i ++) {
			int c = pixelBuffer[i];
			pixelBuffer[i] = c == transpKey ? 0x00000000 : c | 0xFF000000;
		}
		// A zero width or height gives a 1x1 image instead of an empty RGB image.
		if(w == 0 || h == 0){
			img = Image.createImage(1, 1);
		}
		else{
			img = Image.createRGBImage(pixelBuffer, w, h, true); 
		}
		return img;
	}

	public static final void ensureTitleSprite() {
		if (hudSprite == null) {
			hudSprite = getSpriteDefault(72);
		}
	}

	public static final void initCarrier() {
		carrierState = 0;
		pendingDeliveries = 0;
		carrierSprite = createSpriteFromFont(hudSprite, 0, 0, 0, 0, 0, 2, true);
		setSpriteVisible(carrierSprite, false);
		cargoSprite = createSpriteFromFont(getSpriteDefault(69), 0, 0, 0, 0, 1, 2, true);
		setSpriteVisible(cargoSprite, false);
	}

	public static final boolean isSlotFree(Unit unit, int slot) {
		// Units in state -1 never count as having a free slot.
		return unit.state != -1 && unit.neighbors[slot] == null && unit.canLink(slot, false);
	}

	// Picks a random unit with a free slot and sends the carrier to it;
	// while the carrier is busy the request is queued.
	public static final void startDelivery() {
		if (carrierState != 0) {
			pendingDeliveries++;
			return;
		}
		targetUnit = null;
		// Slot 1 is preferred over slot 2 when both are free.
		Unit[] candidates = new Unit[Unit.count];
		int found = 0;
		for (int i = 0; i < Unit.count; i++) {
			Unit unit = Unit.units[i];
			if (isSlotFree(unit, 1) || isSlotFree(unit, 2)) {
				candidates[found] = unit;
				found++;
			}
		}
		if (found > 0) {
			targetUnit = candidates[nextRandom(found)];
			targetSlot = isSlotFree(targetUnit, 1) ? 1 : 2;
			cargoColor = Unit.forcedColor < 0 ? randomShot() : Unit.forcedColor;
			carrierFlipped = Unit.direction == 3;
			// The carrier starts 25 px beyond the left or right edge of the 240 px screen.
			carrierStartX = carrierFlipped ? -25 : 265;
			carrierStartY = 160;
			// The sum is in 16.16 fixed point, shifted to pixels as a whole. The slot offset is
			// slotDx*19 px plus slotDy*10 px.
			int slotX = targetUnit.x + Unit.slotDx(targetSlot) * 1245184 + Unit.slotDy(targetSlot) * 655360 >> 16;
			// The flight lasts the horizontal distance divided by 6 ticks. For example, starting
			// at 265 with a slot at 85 gives 30 ticks.
			carrierTimer = carrierDuration = (carrierStartX - slotX < 0 ? -(carrierStartX - slotX) : carrierStartX - slotX) / 6;
			// The duration is kept at 1 or more because updateCarrier divides by it.
			if (carrierDuration == 0) {
				carrierDuration = 1;
				carrierTimer = 1;
			}
			carrierState = 1;
			int anim = carrierFlipped ? 1 : 0;
			setSpriteState(carrierSprite, anim, 2);
			moveSprite(carrierSprite, carrierStartX, carrierStartY);
			setSpriteVisible(carrierSprite, true);
			setSpriteState(cargoSprite, cargoColor, 2);
			setSpriteVisible(cargoSprite, true);
			return;
		}
	}

	public static final void startFlyBy(int y, boolean flipped) {
		if (carrierState != 0) {
			return;
		}
		carrierState = 4;
		carrierFlipped = flipped;
		carrierTimer = carrierDuration = scaleTime(3000);
		carrierStartX = !carrierFlipped ? -25 : 265;
		carrierTargetX = carrierFlipped ? -25 : 265;
		carrierTargetY = y;
		carrierStartY = y;
		int anim = carrierFlipped ? 1 : 0;
		setSpriteState(carrierSprite, anim, 2);
		moveSprite(carrierSprite, carrierStartX, carrierStartY);
		setSpriteVisible(carrierSprite, true);
	}

	public static final void updateCarrier() {
		// Event 28 requests a delivery. Requests made while the carrier is busy are counted and
		// served one per tick once it is idle.
		if (consumeEvent(28)) {
			startDelivery();
		}
		if (carrierState == 0 && pendingDeliveries > 0) {
			pendingDeliveries--;
			startDelivery();
		}
		if (carrierState != 0) {
			int remaining = 0;
			// States: 0 idle, 1 flying in, 2 holding at the slot, 3 flying out, 4 fly-by.
			if (carrierState == 1) {
				// The slot position is re-read every tick so the carrier follows a moving target.
				// If the target stops being in motion or its slot gets filled, the cargo is
				// dropped.
				if (targetUnit.motion < 0 && targetUnit.neighbors[targetSlot] == null) {
					carrierTargetX = targetUnit.x + Unit.slotDx(targetSlot) * 1245184 + Unit.slotDy(targetSlot) * 655360 >> 16;
					// The vertical slot offset is slotDy*-17 px.
					carrierTargetY = targetUnit.y + Unit.slotDx(targetSlot) * 0 + Unit.slotDy(targetSlot) * -1114112 >> 16;
					remaining = carrierTimer;
				} else {
					dropCargo();
				}
			}
			if (carrierState == 3 || carrierState == 4) {
				// Here the timer runs the other way, so the input to sin ends at the value that
				// starts state 1. The carrier therefore finishes at carrierStartX/Y.
				remaining = carrierDuration - carrierTimer;
			}
			// eased interpolation between start and target, 16.16 fixed point
			int progress = 65536 - sin(256 - (remaining << 8) / carrierDuration);
			carrierX = carrierTargetX - ((carrierTargetX - carrierStartX) * progress >> 16);
			carrierY = carrierTargetY - ((carrierTargetY - carrierStartY) * progress >> 16);
			moveSprite(carrierSprite, carrierX, carrierY);
			moveSprite(cargoSprite, carrierX, carrierY);
			carrierTimer--;
			if (carrierTimer <= 0) {
				switch (carrierState) {
					case 1:
						carrierState = 2;
						// The carrier hovers 3 ticks before handing over the cargo.
						carrierDuration = 3;
						carrierTimer = 3;
						break;
					case 2:
						{
							carrierState = 3;
							carrierStartX = !carrierFlipped ? -25 : 265;
							carrierStartY = 160;
							carrierTimer = carrierDuration = (carrierX - carrierStartX < 0 ? -(carrierX - carrierStartX) : carrierX - carrierStartX) / 6;
							Unit unit = Unit.allocUnit();
							unit.color = cargoColor;
							// The new unit is linked into the target's slot before the cargo
							// sprite is hidden.
							attachSprite(unit, targetUnit, targetSlot);
							setSpriteVisible(cargoSprite, false);
							break;
						}
					case 3:
					case 4:
						setSpriteVisible(carrierSprite, false);
						carrierState = 0;
						targetUnit = null;
						// Events 29 and 41 mark the carrier as finished.
						queueEvent(29);
						queueEvent(41);
						break;
					default:
						break;
				}
			}
		}
	}

	// Releases the cargo as a free-falling unit and sends the carrier away.
	public static final void dropCargo() {
		if (carrierState == 1) {
			carrierState = 3;
			// The carrier leaves from where it is now, so its current point becomes the far end of
			// the return flight.
			carrierTargetX = carrierX;
			carrierTargetY = carrierY;
			carrierStartX = !carrierFlipped ? -25 : 265;
			carrierStartY = 160;
			carrierTimer = carrierDuration = (carrierX - carrierStartX < 0 ? -(carrierX - carrierStartX) : carrierX - carrierStartX) / 6;
			Unit unit = Unit.allocUnit();
			unit.color = cargoColor;
			unit.state = -2;
			unit.setPosition(carrierX, carrierY);
			unit.flags |= 0x100000;
			setSpriteVisible(cargoSprite, false);
		}
	}

	public static final void checkCarrierHit(Unit unit) {
		// The hit box is 40x20, centred on the carrier.
		if (carrierState != 0 && unit.intersects(carrierX - 20, carrierY - 10, 40, 20)) {
			// A hit animation plays once, then the flying animation resumes.
			setSpriteState(carrierSprite, carrierFlipped ? 3 : 2, 1);
			queueSpriteState(carrierSprite, carrierFlipped ? 1 : 0, 2);
			dropCargo();
			Unit.hitFlag = true;
			Unit.hit(unit, 0, false);
			triggerEffect(0);
		}
	}

	public static final void loadStageData(DataInputStream in) {
		try {
			int i;

			stageSpriteId = in.readInt();
			stageSpriteFrame = in.readByte();
			// Slot 0 is always 100, and only the other two rates come from the data.
			dropRates[0] = 100;
			dropRates[1] = in.readByte();
			dropRates[2] = in.readByte();
			killCount = in.readByte();

			for (i = 0; i < 3; i++) {
				thresholdTimes[i] = scaleTime(in.readInt());
			}

			lineSpeedBack = in.readByte();
			lineSpeedNormal = in.readByte();
			lineSpeedLow = in.readByte();

			lineArrivalTime = scaleTime(in.readInt());
			laserInterval = in.readByte();
			laserIntervalCorrection = in.readByte();
			fireRate = in.readByte();
			// Capacities are 16 movers, 12 entries per wave and 3 vertices. A larger count throws
			// and skips everything after it, including the gauge reset.
			moverCount = in.readInt();
			// positions are stored in thousandths of the screen size
			for (i = 0; i < moverCount; i++) {
				moverX[i] = in.readShort() * 240 / 1000;
				moverY[i] = in.readShort() * 320 / 1000;
			}
			for (i = 0; i < 3; i++) {
				waveLengths[i] = in.readInt();
				for (int j = 0; j < waveLengths[i]; j++) {
					waveKinds[i][j] = in.readByte();
					waveX[i][j] = in.readShort();
					waveY[i][j] = in.readShort();
					waveColors[i][j] = in.readByte();
					waveDelays[i][j] = in.readByte();
					waveFlags[i][j] = in.readByte();
				}
			}

			vertexCount = in.readInt();
			for (i = 0; i < vertexCount; i++) {
				// The same thousandths scaling applies here. For example, 500 becomes x 120 or y
				// 160.
				vertexX[i] = in.readShort() * 240 / 1000;
				vertexY[i] = in.readShort() * 320 / 1000;
			}

			loadSegments(in);

			{
				// The gauge state is reset before nextStep, which runs on these values.
				moveMemory = 0;
				gauge = 100;
				gaugeMax = 100;
				gaugeStep = 0;
				lastIndex = -1;
				nextStep();
			}
			
			// This delay is added on top of the time left after nextStep.
			nextEventTime += scaleTime(3500);
			blockedIndex = -1;
			for (i = 0; i < vertexCount; i++) {
				vertexCounters[i] = 8;
			}
			stageFinished = false;
			// The hit box size depends on which stage sprite is used.
			if (stageSpriteId == 84) {
				hitWidth = 20;
				hitHeight = 18;
			} else if (stageSpriteId == 85) {
				hitWidth = 27;
				hitHeight = 19;
			} else {
				hitWidth = 15;
				hitHeight = 21;
			}
		} catch (Exception e) {
		}
	}

	public static final void loadSegments(DataInputStream in) {
		try {
			int i;
			int j;
			int count;

			// Capacities are at most 7 patterns of 20 entries each.
			ringPatternCount = in.readByte();
			ringColorMask = 0;
			for (i = 0; i < ringPatternCount; i++) {
				count = in.readInt();
				ringSizes[i] = count;
				for (j = 0; j < count; j++) {
					ringOffsetX[i][j] = in.readByte();
					ringOffsetY[i][j] = in.readByte();
					ringColors[i][j] = in.readByte();
					ringFlags[i][j] = in.readShort();
					// Each colour sets one bit. Colours must stay within 0..31, because Java's
					// shift wraps and 32 would alias bit 0.
					ringColorMask |= 1 << ringColors[i][j];
				}
			}
			// This is the number of distinct colours. For example, colours 0, 2, 2 give the mask
			// 0b101, which counts 2.
			ringColorCount = bitCount(ringColorMask);
		} catch (Exception e) {
		}
	}

	public static final void spawnRing(int mode, int kind, int x, int y) {
		int count = ringSizes[mode];
		for (int i = 0; i < count; i++) {
			Unit obj = Unit.allocUnit();
			// Only the first unit gets the anchor flag and the absolute position. The others are
			// placed by their pattern offsets.
			if (i == 0) {
				obj.flags |= 0x8000;
				obj.x = x;
				obj.y = y;
			}
			byte yield = ringOffsetX[mode][i];
			byte proxy = ringOffsetY[mode][i];
			obj.color = ringColors[mode][i];
			obj.flags |= ringFlags[mode][i];
			addSprite(obj, kind, yield, proxy);
			obj.flags |= 0x800000;
			obj.snapshotTile();
			obj.updateGrid();
			obj.counter = 42;
			// Spawns are staggered by 2 ticks per unit.
			obj.setDelay(i * 2);
		}
		// kind indexes the 5 effect slots, whose counters restart for each new ring.
		EffectSlot row = effectSlots[kind];
		row.current = row.initial;
		row.hits = 0;
		row.misses = 0;
	}

	public static final void loadTutorial() {
		if (tutorialSprite == null) {
			tutorialSprite = createSpriteSet(stageSpriteId, stageSpriteFrame);
		}
		// The sprite set is cached, but the panel is rebuilt at the screen centre on every call.
		tutorialPanel = createSpriteFromFont(tutorialSprite, stageSpriteFrame, 120, 160, 0, 3, 2, false);
	}

	public static final void unloadTutorial() {
		tutorialSprite = null;
		tutorialPanel = null;
	}
}
