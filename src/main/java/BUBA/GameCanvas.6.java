package BUBA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameMidlet midlet;
    public static Graphics display;
    public static int hudDirty;
    public static int flags;
    public static byte[] keyBuffer;
    public static int[] randomTable;
    public static BitmapFont[] tables = new BitmapFont[3];
    public static int keyValue;
    public static BitmapFont fontForPainting;
    public static Image offScreen;
    public static Graphics bufferGraphics;
    public static int screenPhase;
    public static boolean resetHudFlag;
    public static int lastKeyPressed;
    public static int stageState;
    public static int pendingStage;
    public static int levelIndex;
    public static int gameMode;
    public static int stageFlags;
    public static int stageResource;
    public static int loadPieceGfx;
    public static int nextPieceColour;
    public static boolean gameOver;
    public static boolean levelCleared;
    public static int levelTimer2;
    public static int roundTicks;
    public static int roundMoves;
    public static int scrollOffset;
    public static boolean bonusMode;
    public static int bonusLevel;
    public static int bonusAccum;
    public static int coins;
    public static int idleTime;
    public static int stageTicks;
    public static int bonusTimer;
    public static int comboTimer;
    public static int hintTimer;
    public static BitmapFont menuFont;
    public static String statusText = "";
    public static int[] colorTable;
    public static byte[] textBuffer;
    static int[] scratchValues = new int[20];
    public static int menuIndex;
    public static int menuCount;
    public static BitmapFont titleFont;
    public static int menuOffset;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int dragStartX;
    public static int dragStartY;
    public static int originX;
    public static int originY;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int blinkTimer;
    public static int animFrame;
    public static int animDelay;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int selectionX;
    public static int selectionY;
    public static int touchSensitivity;
    public static int magnifierDelay;
    public static int maxScroll;
    public static int cursorBrightness;
    public static int messageMaxWidth;
    public static int tutorialStep;
    public static short[] pathTable;
    public static short[] tileTable;
    public static int comboCount;
    public static Effect activeEffect;
    static short[][] modeTable = new short[2][15];
    public static boolean hudInitialized;
    public static boolean hudChanged;
    public static boolean countdownMode;
    static byte[] scoreText = new byte[8];
    static byte[] timeText = new byte[5];
    static byte[] levelBytes = new byte[2];
    static byte[] levelLabel = new byte[2];
    public static int progress;
    public static byte[] hudText = new byte[8];
    public static int shownScore;
    public static int shownTime;
    public static Graphics hudGraphics;
    public static boolean soundActive;
    public static short[] toneIds;
    public static short previousToneId = -1;
    public static boolean startNewLevel = true;
    static byte[] saveBytes = new byte[6];
    public static int saveByteCount;
    public static int labelCount;
    static short[] labelStarts = new short[30];
    static short[] labelLengths = new short[30];
    public static int bonusRound;
    public static int sessionScore;
    public static short[] streakThresholds;
    public static int storyScore;
    public static int storyTime;
    public static int storyIdleTime;
    public static int storyBonus;
    public static int storyCoins;
    public static int bestScore;
    public static int bestBoardLevel;
    public static int endlessTime;
    public static int endlessIdleTime;
    public static int endlessBonus;
    public static byte difficulty;
    public static byte colorSetting;
    public static byte selectDifficulty;
    public static byte controlSetting;
    public static long unlockedBits;
    public static byte optionFlags;
    public static short statusBits;
    static long[] level = new long[11];
    public static int playCount;
    static byte[] identityMap = new byte[256];
    public static byte[] outputBytes = new byte[256];
    static short[] stageCount = new short[11];
    static short[] stageRows = new short[11];
    static short[][] tileLayouts = new short[11][15];
    static short[][] dialogTable = new short[11][15];
    static short[][] tileLayoutsC = new short[11][15];
    public static int lastStage;
    public static int lastCol;
    static byte[] pendingBits = new byte[20];
    public static int nextBonus;
    public static int bonusTotal;
    static int[] layoutValues = new int[10];
    public static int attemptCount;
    static Image[] assetImages = new Image[18];
    public static int energy;
    public static int colorIndex;
    public static int cooldown;
    public static int progressLimit;
    public static int boardLevel;
    public static int roundBonus;
    public static Effect pendingEffect;
    public static int trainingIndex;
    public static int menuSelection;
    public static short[] trainingStages;
    public static boolean bonusPending;
    public static boolean bonusClaimed;
    public static byte[] iconBytes = new byte[25];
    public static boolean thresholdTable;
    public static int bonusLevel2;

    public static final void drawMenuIcon() {
        bufferGraphics.setClip(0, 0, 240, 320);
        int i2;
        if (bonusLevel == 4) {
            i2 = gameMode == 3 ? 19 : 18;
        } else {
            i2 = isWinScreen() ? 0 : 1;
            if (gameMode == 3) {
                // In gameMode 3 this choice replaces the win-screen frame picked just above.
                i2 = isWinScreen() || thresholdTable ? 2 : 3;
            } else if (bonusLevel == 3) {
                i2 = 4;
            } else if (gameMode == 1) {
                i2 = progressLimit;
            } else if (gameMode == 4) {
                i2 = 15;
            } else if (gameMode == 5) {
                i2 = 16;
            } else if (gameMode == 6) {
                i2 = 17;
            }
            tables[0].setColorRange(6, 27, 36, -1);
            tables[0].setColorRange(6, 47, 47, -1);
        }
        drawSpriteById(82, bufferGraphics, 0, i2, 120, 0);
        updateHudText();
    }

    public static final void resetHud() {
        if (bonusLevel != 4) {
            // -1 never equals a real value, so the next set call always reformats the text.
            shownScore = -1;
            setScore(bonusRound);
            shownTime = -1;
            setTimeLeft(0);
        }
        setProgress(100);
        drawHud();
    }

    public static final void requestRedraw() {
        hudChanged = true;
    }

    public static final void setScore(int score) {
        // Unlike setTimeLeft, this does not mark the HUD dirty. New digits appear on the next
        // redraw triggered by other changes.
        if (score != shownScore) {
            formatNumber(score, GameCanvas.scoreText, 0);
            shownScore = score;
        }
    }

    public static final void setTimeLeft(int time) {
        if (time != shownTime) {
            formatMinutes(time, GameCanvas.timeText);
            shownTime = time;
            hudChanged = true;
        }
    }

    public static final void setLevelLabel(int level) {
        // Levels are shown 1-based in two digits, so level 4 becomes "05".
        formatNumber(level + 1, GameCanvas.levelBytes, 0);
        GameCanvas.hudText[3] = GameCanvas.levelBytes[0];
        GameCanvas.hudText[4] = GameCanvas.levelBytes[1];
    }

    public static final void updateHudText() {
        if (bonusLevel == 4) {
            return;
        }
        byte[] prefix = GameCanvas.getResource(1792);
        GameCanvas.hudText[0] = prefix[0];
        GameCanvas.hudText[1] = prefix[1];
        GameCanvas.hudText[2] = 32;
        if (bonusLevel == 3) {
            // bonusLevel 3 shows the two digits prepared by setLevelLabel and blanks the rest.
            GameCanvas.hudText[3] = GameCanvas.levelBytes[0];
            GameCanvas.hudText[4] = GameCanvas.levelBytes[1];
            GameCanvas.hudText[5] = 0;
            GameCanvas.hudText[6] = 0;
            GameCanvas.hudText[7] = 0;
        } else {
            int length = GameCanvas.iconBytes.length;
            int stageNumber = GameCanvas.pendingStage + 1;
            int levelNumber = GameCanvas.levelIndex + 1;
            // The layout is two prefix bytes, a space, the stage number padded to two columns,
            // '-', and the level number. A single-digit level ends with a 0 byte. Stage 0 and
            // level 11 give "  1-12" after the prefix.
            GameCanvas.hudText[3] = stageNumber < 10 ? (byte) 32 : (byte) (stageNumber / 10 + 48);
            GameCanvas.hudText[4] = (byte) (stageNumber % 10 + 48);
            GameCanvas.hudText[5] = (byte) 45;
            if (levelNumber < 10) {
                GameCanvas.hudText[6] = (byte) (levelNumber % 10 + 48);
                GameCanvas.hudText[7] = (byte) 0;
            } else {
                GameCanvas.hudText[6] = (byte) (levelNumber / 10 + 48);
                GameCanvas.hudText[7] = (byte) (levelNumber % 10 + 48);
            }
        }
        prefix = null;
    }

    public static final void setProgress(int value) {
        progress = value;
    }

    public static final void setLevelCode(int code) {
        formatNumber(code, GameCanvas.levelLabel, 0);
    }

    public static final void updateTimeBar() {
        if (!gameOver) {
            setScore(bonusRound);
            // The timer counts ticks and the HUD shows it divided by 13, so 1300 ticks shows 100.
            // In countdown mode it shows what is left of layoutValues[6].
            setTimeLeft((countdownMode ? layoutValues[6] - levelTimer2 : levelTimer2) / 13);
        }
    }

    public static final void drawHud() {
        if (display == null) {
            return;
        }
        hudGraphics = display;
        // Only the top 25-pixel strip is redrawn. drawHud does nothing until display is set.
        display.setClip(0, 0, 240, 25);
        drawOffscreen();
        if (bonusLevel != 4) {
            tables[0].selectPalette(6);
            if (gameMode != 1) {
                GameCanvas.tables[0].drawText(GameCanvas.hudGraphics, GameCanvas.scoreText,
                        224,//x
                        9,//y
                        10);//size
            }
            GameCanvas.tables[0].drawText(GameCanvas.hudGraphics, GameCanvas.timeText,
                    119,//x
                    9,//y
                    3);//size
            if (gameMode == 1) {
                int[] barColors = {9167709, -4557, -65536};
                GameCanvas.hudGraphics.setColor(barColors[colorIndex]);
                // energy and cooldown are percentages scaled to a 33-pixel bar, so 50 draws 16
                // pixels. colorIndex must be 0..2.
                GameCanvas.hudGraphics.fillRect(190, 8, 33 * energy / 100, 4);
                GameCanvas.hudGraphics.setColor(9167709);
                GameCanvas.hudGraphics.fillRect(96, -10, 33 * cooldown / 100, 4);
            } else if (gameMode == 6) {
                GameCanvas.hudGraphics.setColor(9167709);
                GameCanvas.hudGraphics.fillRect(125, -10, 33 * cooldown / 100, 4);
            }
            if (gameMode == 4 || gameMode == 5 || gameMode == 6) {
                GameCanvas.tables[0].drawText(GameCanvas.hudGraphics, GameCanvas.levelLabel,
                        87,//x
                        9,//y
                        3);//size
            }
            if (bonusLevel == 3) {
                GameCanvas.hudGraphics.setColor(15258011);
                GameCanvas.hudGraphics.fillRect(58,
                        7,
                        34 * progress / 100, 4);
            }
            if (bonusLevel != 4) {
                GameCanvas.tables[0].drawText(GameCanvas.hudGraphics, GameCanvas.hudText,
                        7,//x
                        9,//y
                        6);//size
            }
        }
        hudChanged = false;
        hudInitialized = true;
    }

    public static final void refreshHud() {
        if (resetHudFlag || hudChanged) {
            drawHud();
        }
    }

    public static final void handleSoundKeys() {
        if (consumeEvent(3)) {
            if (!SoundServer.isEnabled) {
                SoundServer.initSounds();
                SoundServer.isEnabled = true;
                playSound(233);
            }
        } else if (consumeEvent(4)) {
            GameCanvas.stopSound();
            if (SoundServer.isEnabled) {
                SoundServer.stopAll();
                SoundServer.isEnabled = false;
                System.out.println("Now sounds are false.....");
            }
        }
        // startNewLevel gates vibrate2. Turning it on buzzes twice as feedback.
        if (consumeEvent(5)) {
            startNewLevel = true;
            vibrate2();
            vibrate2();
        } else if (consumeEvent(6)) {
            startNewLevel = false;
        }
    }

    public static final void playSound(int id) {
        if (id >= 0 && !soundActive) {
            soundActive = false;
            SoundServer.playSoundNoLoop(id);
        }
    }

    public static final void playSoundEffect(int n2, boolean loop) {
        if (SoundServer.isEnabled && n2 >= 0) {
            if (loop) {
                SoundServer.playSound(n2, -1);
            } else {
                SoundServer.playSoundNoLoop(n2);
            }
            soundActive = true;
        }
        soundActive = false;
    }

    public static void stopSound() {
        SoundServer.stopAll();
        soundActive = false;
    }

    public static final void playTone(int index) {
        GameCanvas.stopSound();
        // The index wraps around the tone list. toneIds must not be empty, or the modulo throws.
        // The current sound is stopped first so tones never overlap.
        short s = toneIds[index % toneIds.length];
        GameCanvas.playSoundEffect(s, false);
        previousToneId = s;
    }

    public static final void vibrate2() {
        if (startNewLevel) {
            try {
                GameMidlet owner = midlet;
                Display.getDisplay(GameMidlet.instance).vibrate(500);
            }
            catch (Exception var0) {
            }
        }
    }

    public static final void loadLevelTable() {
        DataInputStream dataInputStream = GameCanvas.openResource(31);
        try {
            saveByteCount = dataInputStream.readInt();
            // saveBytes holds 6 entries and the label arrays hold 30. Larger counts throw, the
            // exception is caught, and the tables stay partly filled.
            for (int i = 0; i < saveByteCount; ++i) {
                GameCanvas.saveBytes[i] = dataInputStream.readByte();
            }
            labelCount = dataInputStream.readInt();
            for (int i = 0; i < labelCount; ++i) {
                GameCanvas.labelStarts[i] = dataInputStream.readShort();
                GameCanvas.labelLengths[i] = dataInputStream.readShort();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void resetRound() {
        bonusRound = 0;
        sessionScore = 0;
    }

    public static final void drawRewardEffect() {
        if (consumeEvent(36)) {
            bonusRound = 0;
        }
        if (consumeEvent(31) && !gameOver && bonusLevel != 4 && (Unit.idleStreak >= 2 || GameCanvas.bonusPending && !GameCanvas.bonusClaimed)) {
            int imageIndex;
            if (GameCanvas.bonusPending && !GameCanvas.bonusClaimed) {
                GameCanvas.bonusClaimed = true;
                imageIndex = 6 + 11;
            } else {
                int step;
                // step counts the leading thresholds the streak has reached, so the image is the
                // last reached one, starting at index 6. A pending unclaimed bonus instead uses
                // image 17, and only once.
                for (step = 0; step < GameCanvas.streakThresholds.length && Unit.idleStreak >= GameCanvas.streakThresholds[step]; ++step) {
                }
                imageIndex = 6 + step - 1;
            }
            // The + is applied before >> 1, so this is the midpoint. From 100 and rally 140 the
            // result is 120.
            int centerX = Unit.lastFromX + Unit.rallyX >> 1;
            int x = GameCanvas.centerImageX(GameCanvas.assetImages[imageIndex], centerX, 2);
            int centerY = Unit.lastFromY + Unit.rallyY >> 1;
            GameCanvas.setSpriteMotion(GameCanvas.addSprite(GameCanvas.assetImages[imageIndex], 0, x, centerY, 500, 3), 0, 0, 0, 100, 1, 0, -20, 500);
        }
    }

    public static final void addScore(int n2) {
        // Points count while the game runs or after a clear, never when bonusLevel is 4.
        if ((!gameOver || levelCleared) && bonusLevel != 4) {
            bonusRound += n2;
            sessionScore += n2;
        }
    }

    public static final void loadGame() {
        // Everything is zeroed first. If a read fails part way, fields read so far keep their
        // values and the rest stay at zero.
        GameCanvas.resetProgress();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("saves", true);
            // On first run the store is empty. An empty record is added so that saveGame's
            // setRecord(1) has a target, and defaults are then written at once.
            if (recordStore.getNumRecords() == 0) {
                bonusMode = true;
                recordStore.addRecord(null, 0, 0);
                recordStore.closeRecordStore();
                SoundServer.setLevel(100);
                GameCanvas.saveGame();
            } else {
                bonusMode = false;
                // Load records
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                storyScore = dataInputStream.readInt();
                storyTime = dataInputStream.readInt();
                storyIdleTime = dataInputStream.readInt();
                storyBonus = dataInputStream.readInt();
                storyCoins = dataInputStream.readInt();
                bestScore = dataInputStream.readInt();
                bestBoardLevel = dataInputStream.readInt();
                endlessTime = dataInputStream.readInt();
                endlessIdleTime = dataInputStream.readInt();
                endlessBonus = dataInputStream.readInt();
                GameCanvas.difficulty = dataInputStream.readByte();
                GameCanvas.colorSetting = dataInputStream.readByte();
                GameCanvas.selectDifficulty = dataInputStream.readByte();
                GameCanvas.controlSetting = dataInputStream.readByte();
                GameCanvas.unlockedBits = dataInputStream.readLong();
                GameCanvas.optionFlags = dataInputStream.readByte();
                GameCanvas.statusBits = dataInputStream.readShort();
                for (int n2 = 0; n2 < 11; ++n2) {
                    GameCanvas.level[n2] = dataInputStream.readLong();
                }
                GameCanvas.playCount = dataInputStream.readInt();
                SoundServer.setLevel(dataInputStream.readByte());
                // Bit 2 of optionFlags stores startNewLevel, and bits 4..5 store bonusLevel2.
                startNewLevel = GameCanvas.isFlagSet(2);
                // Mask 48 holds bits 4..5, so this yields 0..3. For example, optionFlags 42 gives
                // 42 & 48 = 32, and 32 >> 4 = 2.
                bonusLevel2 = GameCanvas.getFlagValue(48, 4);
            }
        }
        catch (Exception exception) {
        }
    }

    public static final void resetProgress() {
        bonusRound = 0;
        storyScore = 0;
        storyTime = 0;
        storyIdleTime = 0;
        storyBonus = 0;
        storyCoins = 0;
        bestScore = 0;
        endlessTime = 0;
        endlessIdleTime = 0;
        endlessBonus = 0;
        bestBoardLevel = 0;
        GameCanvas.difficulty = 0;
        GameCanvas.colorSetting = 0;
        GameCanvas.selectDifficulty = 0;
        GameCanvas.controlSetting = 0;
        GameCanvas.unlockedBits = 0L;
        GameCanvas.optionFlags = 0;
        GameCanvas.statusBits = 0;
        for (int n2 = 0; n2 < 11; ++n2) {
            GameCanvas.level[n2] = 0L;
        }
        GameCanvas.playCount = 0;
    }

    public static final void saveGame() {
        if (bonusLevel == 2) {
            storyScore = bonusRound;
            storyTime += levelTimer2;
            storyIdleTime += idleTime;
            storyBonus += bonusAccum;
            storyCoins += coins;
        } else if (bonusLevel == 3) {
            bestScore = Math.max(bestScore, bonusRound);
            bestBoardLevel = Math.max(bestBoardLevel, boardLevel);
            endlessTime += levelTimer2;
            endlessIdleTime += idleTime;
            endlessBonus += bonusAccum;
        }
        // The per-level counters are zeroed after being added in, so a second save does not count
        // the same level twice.
        levelTimer2 = 0;
        idleTime = 0;
        bonusAccum = 0;
        coins = 0;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The write order here must match the read order in loadGame field for field. Adding,
            // removing or reordering a field makes existing saves misread.
            dataOutputStream.writeInt(storyScore);
            dataOutputStream.writeInt(storyTime);
            dataOutputStream.writeInt(storyIdleTime);
            dataOutputStream.writeInt(storyBonus);
            dataOutputStream.writeInt(storyCoins);
            dataOutputStream.writeInt(bestScore);
            dataOutputStream.writeInt(bestBoardLevel);
            dataOutputStream.writeInt(endlessTime);
            dataOutputStream.writeInt(endlessIdleTime);
            dataOutputStream.writeInt(endlessBonus);
            dataOutputStream.writeByte(GameCanvas.difficulty);
            dataOutputStream.writeByte(GameCanvas.colorSetting);
            dataOutputStream.writeByte(GameCanvas.selectDifficulty);
            dataOutputStream.writeByte(GameCanvas.controlSetting);
            dataOutputStream.writeLong(GameCanvas.unlockedBits);
            // The flag bits must be updated before optionFlags is written, or the saved byte would
            // hold the previous vibration and bonusLevel2 values.
            GameCanvas.setFlag(2, startNewLevel);
            GameCanvas.setFlagBits(48, 4, bonusLevel2);
            dataOutputStream.writeByte(GameCanvas.optionFlags);
            dataOutputStream.writeShort(GameCanvas.statusBits);
            for (int n2 = 0; n2 < 11; ++n2) {
                dataOutputStream.writeLong(GameCanvas.level[n2]);
            }
            dataOutputStream.writeInt(GameCanvas.playCount);
            // The sound level is stored as one byte. The default of 100 fits.
            dataOutputStream.writeByte((byte) SoundServer.currentLevel);
            byte[] result = byteArrayOutputStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("saves", false);
            // Record 1 always exists here, because loadGame adds an empty record on first run
            // before its first save. Any failure is swallowed and the save is lost silently.
            recordStore.setRecord(1, result, 0, result.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void startLevel() {
        GameCanvas.pickLevel();
        GameCanvas.resetRound();
        boolean bl2 = GameCanvas.isFlagSet(4);
        GameCanvas.setFlags(bl2, !bl2);
        GameCanvas.applyConfig(GameCanvas.colorSetting, GameCanvas.selectDifficulty, GameCanvas.controlSetting);
    }

    // Each stage entry packs one 4-bit star value per level.
    public static final int getStars(int n2, int n3) {
        // Level n3 sits at bits 4*n3..4*n3+3 of stage n2's long, so there is room for 16 fields.
        // For level 3 the shift is 12 and the mask 15. Field 10 is used elsewhere as a per-stage
        // marker.
        return (int) (GameCanvas.level[n2] >> (n3 << 2)) & 15;
    }

    public static final void setStars(int n2, int n3, int n4) {
        if (n4 > GameCanvas.getStars(n2, n3)) {
            int n5 = n3 << 2;
            long packed = GameCanvas.level[n2];
            // Clears the 4-bit field, then ORs in the new value. n4 must be 0..15 or its high bits
            // spill into the next level's field. The guard means stars only ever rise. For
            // example, 2 stored and 3 offered gives 3, while 1 offered keeps 2.
            GameCanvas.level[n2] = packed & ~(15L << n5) | (long) n4 << n5;
        }
    }

    /**
     * Takes the first stage whose field 10 is at most 1, then its first level with at most 1 star.
     * If no level qualifies, levelIndex is left unchanged. Once stage 9's field 10 exceeds 1, both
     * are picked at random with bounds 10 and 11.
     */
    public static final void pickLevel() {
        if (GameCanvas.getStars(9, 10) <= 1) {
            GameCanvas.pendingStage = GameCanvas.findFreeSlot();
            for (int n2 = 0; n2 < 10; ++n2) {
                if (GameCanvas.getStars(GameCanvas.pendingStage, n2) > 1) continue;
                GameCanvas.levelIndex = n2;
                return;
            }
        } else {
            GameCanvas.pendingStage = GameCanvas.nextRandom(10);
            GameCanvas.levelIndex = GameCanvas.nextRandom(11);
        }
    }

    public static final int findFreeSlot() {
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.getStars(i, 10) > 1) continue;
            return i;
        }
        // Falls back to 9 when every stage's field 10 is above 1.
        return 9;
    }

    public static final boolean isFlagSet(int n2) {
        return (GameCanvas.optionFlags & n2) != 0;
    }

    public static final int getFlagValue(int n2, int n3) {
        return (GameCanvas.optionFlags & n2) >> n3;
    }

    public static final void setFlag(int n2, boolean bl2) {
        if (bl2) {
            GameCanvas.optionFlags |= n2;
        } else {
            GameCanvas.optionFlags &= ~n2;
        }
    }

    public static final void setFlagBits(int n2, int n3, int n4) {
        // Clears the masked bits, then ORs in n4 << n3. n4 must fit the mask, or bits outside it
        // get set. bonusLevel2 = 3 with shift 4 gives 48.
        GameCanvas.optionFlags &= ~n2;
        GameCanvas.optionFlags |= n4 << n3;
    }

    public static final void unlock(int i) {
        // Bit i of the 64-bit mask. Java uses only the low 6 bits of i for a long shift.
        GameCanvas.unlockedBits |= 1L << i;
    }

    public static final boolean isUnlocked(int i) {
        return (GameCanvas.unlockedBits & 1L << i) != 0L;
    }

    public static final boolean isWinScreen() {
        return bonusLevel == 2;
    }

    public static final void markLoaded() {
        GameCanvas.optionFlags = (byte) (GameCanvas.optionFlags | 8);
    }

    public static final boolean isLoaded() {
        return (GameCanvas.optionFlags & 8) != 0;
    }

    public static final void initIdentityMap() {
        for (int i = 0; i < 256; ++i) {
            GameCanvas.identityMap[i] = (byte) i;
        }
    }

    public static final BitmapFont loadSprite(int id, byte[] map) {
        BitmapFont font = new BitmapFont();
        font.load(GameCanvas.readPackEntry(id), 0);
        font.charMap = map;
        return font;
    }

    public static final void loadSprites() {
        // The identity map must be filled before fonts are created, because each text byte indexes
        // its glyph directly.
        initIdentityMap();
        tables[0] = loadSprite(38, identityMap);
        tables[1] = loadSprite(39, identityMap);
    }

    /**
     * Fills right to left with fixed width and keeps only the low digits. 1234 into a 3-byte array
     * gives "234", and 5 into 2 bytes gives "05". The last `start` bytes are left untouched.
     */
    public static final void formatNumber(int value, byte[] out, int start) {
        for (int i = out.length - 1 - start; i >= 0; i--) {
            out[i] = (byte) (48 + (value % 10));
            value /= 10;
        }
    }

    public static final void trimLeadingZeros(byte[] buffer, int length) {
        GameCanvas.trimZeros(buffer, length, 1);
    }

    /**
     * Turns leading '0' bytes into 0 but stops before the last startOffset + margin bytes, so at
     * least margin digits survive. With "0042" and a margin of 1 the result is {0,0,'4','2'}; with
     * "0000" it is {0,0,0,'0'}.
     */
    public static final void trimZeros(byte[] array, int startOffset, int margin) {
        int target = array.length - startOffset - margin;
        int i = 0;
        while (i < target && array[i] == 48) {
            array[i++] = 0;
        }
    }

    public static final byte[] concatBytes(byte[][] byteArrays) {
        int totalLength = 0;
        for (int i = 0; i < byteArrays.length; ++i) {
            totalLength += byteArrays[i].length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (int j = 0; j < byteArrays.length; ++j) {
            int length = byteArrays[j].length;
            System.arraycopy(byteArrays[j], 0, result, offset, length);
            offset += length;
        }
        return result;
    }

    // "%i" and "%j" are replaced by the two numbers, "%%" by a single percent sign.
    public static final byte[] substitutePlaceholders(byte[] input, int arg1, int arg2) {
        int dst = 0;
        for (int src = 0; src < input.length; ++src) {
            int n = input[src];
            if (n == 37) {
                n = input[++src];
                if (n == 37) {
                    GameCanvas.outputBytes[dst++] = (byte) n;
                    continue;
                }
                switch (n) {
                    case 105: {
                        dst += GameCanvas.writeNumber(arg1, GameCanvas.outputBytes, dst);
                        break;
                    }
                    case 106: {
                        dst += GameCanvas.writeNumber(arg2, GameCanvas.outputBytes, dst);
                        break;
                    }
                }
                continue;
            }
            GameCanvas.outputBytes[dst++] = (byte) n;
        }
        byte[] result = new byte[dst];
        System.arraycopy(GameCanvas.outputBytes, 0, result, 0, result.length);
        return result;
    }

    public static final int writeNumber(int value, byte[] data, int offset) {
        int i;
        int digits = 0;
        // Counts digits until i reaches 0, so inner zeros still count: 305 gives 305, 30, 3, which
        // is 3 digits. A value of 0 gives 0 digits and writes nothing.
        for (i = value; i % 10 != 0 || i / 10 != 0; i /= 10) {
            ++digits;
        }
        i = value;
        int pos = offset + digits - 1;
        while (pos >= offset) {
            data[pos] = (byte) (48 + i % 10);
            i /= 10;
            --pos;
        }
        return digits;
    }

    public static final void loadLevelData() {
        try {
            DataInputStream dataInputStream = GameCanvas.openResource(93);
            int n2 = dataInputStream.readInt();
            int n3 = 11;
            for (int i = 0; i < n2; ++i) {
                dataInputStream.readInt();
                GameCanvas.stageCount[i] = dataInputStream.readShort();
                GameCanvas.stageRows[i] = dataInputStream.readShort();
                // Every stage record has 11 level entries except the last, which has 15, matching
                // the 15-wide inner arrays.
                if (i == n2 - 1) {
                    n3 = 15;
                }
                for (int j = 0; j < n3; ++j) {
                    GameCanvas.tileLayouts[i][j] = dataInputStream.readShort();
                    GameCanvas.dialogTable[i][j] = dataInputStream.readShort();
                    GameCanvas.tileLayoutsC[i][j] = dataInputStream.readShort();
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Set to -1 so that the first resetLevelState after loading never counts as a retry of the
        // same level.
        GameCanvas.lastCol = -1;
        GameCanvas.lastStage = -1;
        nextBonus = 0;
    }

    public static final void loadCurrentLevel() {
        short n2;
        GameCanvas.stageTicks = 0;
        if (bonusLevel == 4) {
            n2 = GameCanvas.trainingStages[GameCanvas.trainingIndex];
            GameCanvas.skipLevels(GameCanvas.trainingIndex);
        } else if (bonusLevel == 3) {
            // bonusLevel 3 always uses resource 213. bonusLevel 4 takes its stage from
            // trainingStages instead of the layout table.
            n2 = 213;
        } else {
            n2 = GameCanvas.tileLayouts[GameCanvas.pendingStage][GameCanvas.levelIndex];
        }
        // Kept so that reloadStage can reopen the same resource later.
        GameCanvas.stageResource = n2;
        GameCanvas.loadStage(n2);
    }

    public static final void resetLevelState() {
        GameCanvas.coins = 0;
        GameCanvas.bonusAccum = 0;
        GameCanvas.idleTime = 0;
        if (bonusLevel == 4) {
            GameCanvas.attemptCount = 1;
            GameCanvas.menuSelection = 0;
        } else if (bonusLevel == 3) {
            GameCanvas.attemptCount = 1;
            GameCanvas.comboCount = 0;
        } else {
            // Replaying the same stage and level counts as a retry: attemptCount grows. comboCount
            // goes back to 0 once it reaches 2, otherwise a lost game sets it to 1. Any other
            // level resets both.
            if (GameCanvas.lastStage == GameCanvas.pendingStage && GameCanvas.lastCol == GameCanvas.levelIndex) {
                if (GameCanvas.comboCount == 2) {
                    GameCanvas.comboCount = 0;
                } else {
                    GameCanvas.comboCount = GameCanvas.gameOver && !GameCanvas.levelCleared ? 1 : GameCanvas.comboCount;
                }
                ++GameCanvas.attemptCount;
            } else {
                GameCanvas.comboCount = 0;
                GameCanvas.attemptCount = 1;
            }
            GameCanvas.lastStage = GameCanvas.pendingStage;
            GameCanvas.lastCol = GameCanvas.levelIndex;
        }
        levelTimer2 = 0;
        GameCanvas.roundTicks = 0;
        GameCanvas.roundMoves = 0;
        GameCanvas.gameOver = false;
        // With bonusLevel 2 the round starts from the carried storyScore, since saveGame stores
        // storyScore from bonusRound in that mode.
        if (bonusLevel == 2) {
            bonusRound = GameCanvas.storyScore;
        } else {
            bonusRound = 0;
        }
        GameCanvas.pendingEffect = null;
        GameCanvas.roundBonus = 0;
    }

    public static final void loadStage(int id) {
        try {
            DataInputStream uis = GameCanvas.openResource(id);
            GameCanvas.loadPieceGfx = 0;
            GameCanvas.nextPieceColour = 1;
            // The stream is sequential. The config must be read before the mode-specific block,
            // and the bonus bytes and state follow it, so the read order here must follow the
            // resource layout.
            GameCanvas.loadConfig(uis);
            Unit.initUnits();
            GameCanvas.stageState = 0;
            switch (gameMode) {
                case 0:
                    Unit.loadUnits(uis);
                    break;
                case 1:
                    loadStageData(uis);
                    break;
                case 2:
                    loadLevels(uis);
                    break;
                case 3:
                    loadLevel(uis);
                    break;
                case 4:
                    loadRoutes(uis);
                    break;
                case 5:
                    loadTrackSpeeds(uis);
                    break;
                case 6:
                    loadItems(uis);
                    break;
                default:
                    break;
            }
            if ((GameCanvas.stageFlags & 1) != 0) {
                Unit.setFreeze(true, true);
            }
            int count = uis.readInt();
            nextBonus = count;
            bonusTotal = count;
            // Bytes are stored from the highest index down, so the first byte read ends at index
            // count-1 and the last at index 0. count above 20 overflows pendingBits and aborts the
            // load.
            while (count-- > 0) {
                GameCanvas.pendingBits[count] = uis.readByte();
            }
            Unit.setBounds();
            GameCanvas.loadState(uis);
            if (gameMode == 1) {
                loadTutorial();
            }
            GameCanvas.computeLevels();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public static final void scaleLayout() {
        int[] nArray = layoutValues;
        nArray[2] = GameCanvas.scaleTime(nArray[2]);
        nArray = layoutValues;
        nArray[3] = GameCanvas.scaleTime(nArray[3]);
        nArray = layoutValues;
        // Entries 4 and 5 are per-mille of the 240-pixel width, so 500 becomes 120. The other
        // entries go through scaleTime.
        nArray[4] = nArray[4] * 240 / 1000;
        nArray = layoutValues;
        nArray[5] = nArray[5] * 240 / 1000;
        nArray = layoutValues;
        nArray[6] = GameCanvas.scaleTime(nArray[6]);
        nArray = layoutValues;
        nArray[7] = GameCanvas.scaleTime(nArray[7]);
    }

    public static final void reloadStage() {
        // Pack 25 is loaded only for this reread. It is unloaded even if reading fails, because
        // the catch does not rethrow.
        GameCanvas.loadPackEntries(25);
        try {
            DataInputStream dataInputStream = GameCanvas.openResource(GameCanvas.stageResource);
            GameCanvas.loadConfig(dataInputStream);
            // Only the config and, for modes 0 and 3, their block are reread. Units and state are
            // not reset here.
            if (gameMode == 0) {
                Unit.loadUnits(dataInputStream);
            } else if (gameMode == 3) {
                loadLevel(dataInputStream);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        GameCanvas.unloadPack(25);
    }
}
