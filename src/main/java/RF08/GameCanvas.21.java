/*
 * Keeps the game's state in static fields shared by all callers, and holds the code that reads
 * player rosters and fixture names out of packed byte tables. It also watches for two key
 * sequences, draws an in-match debug menu and handles the canvas being hidden or shown. Rosters go
 * from layoutData into labels for names and cellData for attributes, and each slot is then passed
 * to initPlayer. The key watchers and the debug menu draw straight onto screenGraphics, so it must
 * be set before they run. The hide and show handlers pause play, stop music and later restore it,
 * and reset menu paging.
 */
package RF08;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static int viewX;
    public static int viewY;
    private static boolean running = true;
    public static int gameState = 1;
    private static Graphics screenGraphics;
    public static String[] strings;
    static int frameTick;
    static int animTick;
    public static int posX;
    public static int posY;
    public static int screenId;
    public static int menuTimer = 0;
    private static Image backgroundImage;
    private static Image shineImage;
    private static Image logoImage;
    public static boolean showIntro = true;
    public static boolean paused = false;
    static int selectedIndex = -1;
    public static int scrollOffset;
    /**
     * Two entries, both starting at 3.
     */
    public static byte[] channelMap = {3, 3};
    public static String message;
    private static boolean firstStart = true;
    private static boolean resumeRequested = false;
    /**
     * Three rows of six counters.
     */
    public static int[][] progress = new int[3][6];
    public static byte activeQueue = 0;
    private static int inputFrame;
    private static int pageIndex;
    public static boolean interrupted = false;
    public static boolean pausedOnScreen = false;
    private static boolean shownAgain = false;
    public static int timeLeft;
    static Graphics bufferGraphics;
    static int soundVolume = 5;
    private static boolean fullRedraw = true;
    static int baseTick;
    public static int score;
    public static int highScore;
    public static int heldKeys = 0;
    static byte[] levelData;
    static byte[] layoutData;
    /**
     * Name table indexed by side and slot: two sides with 21 slots each, of which loadTeam fills
     * slots 0 to 10.
     */
    public static String[][] labels = new String[2][21];
    /**
     * Attribute block of 14 bytes per slot: 21 slots give 294 bytes per side, so 588 bytes covers
     * both sides; loadTeam writes at side * 294 + slot * 14.
     */
    public static byte[] cellData = new byte[588];
    private static boolean musicEnabled;
    public static int currentMusic = -1;
    /**
     * Starts with the low nine bits set; checkUnlockCode clears it to 0.
     */
    private static int lockMask = 511;
    public static boolean autoSaveEnabled;
    /**
     * Index values used by buildVersusTitle to find 15-byte records in levelData.
     */
    private static final int[] levelOffsets = {10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167,
            64, 15, 117, 168, 137, 7, 121, 138};
    private static int cheatProgress;
    public static boolean cheatEnabled;
    private static boolean debugMenuOpen;
    /**
     * Key codes that must be pressed in this order; checkCheatCode advances through them one key
     * at a time.
     */
    private static int[] cheatCode = {1, 64, 64, 4, 1};
    private static int unlockProgress;
    private static boolean unlockEnabled;
    private static boolean hidden;
    private static boolean wasHidden;
    static boolean restoreOnShow = false;
    static int savedMusic;

    // Reads the names and attributes of the 11 players of a team into labels and cellData.
    static void loadTeam(int side, int team) {
        for (int slot = 0; slot < 11; slot++) {
            if (slot >= 11) {
                labels[side][slot] = labels[side][slot - 4];
            } else {
                // Slot 3 on side 1 starts at 294 + 42 = 336 in cellData.
                int base = side * 294 + slot * 14;
                int pos;
                if (side == 0) {
                    // First-side records are 10 bytes each, eleven per team, starting at 308: team
                    // 2, slot 3 gives 308 + 10 * 25 = 558.
                    pos = 308 + 10 * (team * 11 + slot);
                } else {
                    // Second-side records are 5 bytes each and team numbers start at 14, so team
                    // 14, slot 0 reads from 1848; a team below 14 would give a position before
                    // that area.
                    pos = 1848 + 5 * ((team - 14) * 11 + slot);
                }
                int nameOffset = readShort(layoutData, pos) & 0xffff;
                pos += 2;
                // High nibble is the name length and low nibble goes to cellData[base + 7].
                int packed = layoutData[pos] & 0xff;
                int nameLength = packed >> 4;
                pos++;
                labels[side][slot] = readString(nameOffset, nameLength);
                if (side == 0) {
                    byte value1 = layoutData[pos];
                    // Each nibble n is stored as 7 - n: a byte 0x25 gives 5 in base + 2 and 2 in
                    // base + 3.
                    cellData[base + 2] = (byte) (7 - (value1 >> 4 & 0xf));
                    cellData[base + 3] = (byte) (7 - (value1 & 0xf));
                    pos++;
                    byte value2 = layoutData[pos];
                    cellData[base + 1] = (byte) (7 - (value2 >> 4 & 0xf));
                    cellData[base + 0] = (byte) (7 - (value2 & 0xf));
                    pos++;
                    byte value3 = layoutData[pos];
                    cellData[base + 10] = (byte) (7 - (value3 >> 4 & 0xf));
                    cellData[base + 11] = (byte) (7 - (value3 & 0xf));
                    pos++;
                    byte value4 = layoutData[pos];
                    // Both fields come from the low bits of the same byte: base + 12 keeps three
                    // bits and base + 5 keeps four.
                    cellData[base + 12] = (byte) (value4 & 7);
                    cellData[base + 5] = (byte) (value4 & 0xf);
                    pos++;
                    cellData[base + 6] = layoutData[pos];
                    pos++;
                } else {
                    // Default attributes for the second side
                    cellData[base + 2] = 5;
                    cellData[base + 3] = 5;
                    cellData[base + 1] = 5;
                    cellData[base + 0] = 5;
                    cellData[base + 10] = 5;
                    cellData[base + 11] = 5;
                    cellData[base + 12] = 0;
                    cellData[base + 13] = 0;
                    cellData[base + 5] = 0;
                    cellData[base + 6] = 0;
                }
                cellData[base + 7] = (byte) (packed & 0xf);
                cellData[base + 8] = (byte) slot;
                // For the first side these last two bytes follow the five attribute bytes, making
                // 10 in all; for the second side they follow the packed byte, making 5 in all,
                // which matches the record sizes used above.
                cellData[base + 9] = layoutData[pos];
                pos++;
                cellData[base + 13] = layoutData[pos];
                // Runs only after every cellData field for this slot is written, so it sees a full
                // record.
                initPlayer(side, slot);
            }
        }
    }

    // Reads a one-byte-per-char string from the text area of layoutData.
    static String readString(int offset, int length) {
        char[] chars = new char[length];
        int count;
        for (count = 0; count < length; count++) {
            // Text bytes live 2618 bytes into layoutData, and each byte is widened without sign,
            // so values from 128 to 255 become chars 128 to 255.
            chars[count] = (char) (layoutData[offset + 2618 + count] & 0xff);
        }
        String text = new String(chars, 0, count);
        return text;
    }

    /**
     * Joins the names of two fixture entries with strings[429] between them, spaced on both sides.
     */
    public static String buildVersusTitle() {
        // Each page of the fixture table takes 12 entries; only the first two entries of the page
        // are read.
        int tableBase = 12 * pageIndex;
        String[] names = new String[2];
        for (int n = 0; n < 2; n++) {
            int entry = fixtureTable[tableBase + n];
            // Level records are 15 bytes long and start at offset 208; each begins with a 2-byte
            // name offset and a length byte.
            int pos = 208 + 15 * levelOffsets[entry];
            short nameOffset = readShort(levelData, pos);
            pos += 2;
            names[n] = readLevelString(nameOffset, levelData[pos++]);
        }
        return new StringBuffer().append(names[0]).append(" ").append(strings[429]).append(" ").append(names[1]).toString();
    }

    // Tracks the key sequence in cheatCode and shows a notice once it is entered.
    private static void checkCheatCode() {
        if (!cheatEnabled) {
            // Progress restarts whenever inputFrame is 1.
            if (inputFrame == 1) {
                cheatProgress = 0;
            }
            if (isKeyPressed(cheatCode[cheatProgress])) {
                cheatProgress++;
            } else if (anyKeyPressed()) {
                cheatProgress = 0;
            }
            // Once the whole sequence is matched the flag is set, so on later calls the block is
            // skipped and cheatProgress is never used past the end of cheatCode.
            if (cheatProgress == cheatCode.length) {
                cheatEnabled = true;
            }
        }
        if (cheatEnabled) {
            screenGraphics.setClip(0, 0, 240, 320);
            // 0xFF0000 is red; the notice is drawn again on every call once the flag is set.
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        // Works only while Match.phase is 0.
        if (Match.phase != 0) {
            return;
        }
        if (isKeyPressed(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                // Closing the menu forces a full redraw so its text does not stay on screen.
                fullRedraw = true;
            }
        }
        if (debugMenuOpen) {
            clearScreen(0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString(strings[477], 0, 0, 0);
            // Lines go down in 12-pixel steps from y 24, but strings[489] is drawn last on the
            // page at y 120, below strings[490] and strings[491].
            screenGraphics.drawString(strings[478], 0, 24, 0);
            screenGraphics.drawString(strings[479], 0, 36, 0);
            screenGraphics.drawString(strings[480], 0, 48, 0);
            screenGraphics.drawString(strings[481], 0, 60, 0);
            screenGraphics.drawString(strings[487], 0, 72, 0);
            screenGraphics.drawString(strings[488], 0, 84, 0);
            screenGraphics.drawString(strings[489], 0, 120, 0);
            screenGraphics.drawString(strings[490], 0, 96, 0);
            screenGraphics.drawString(strings[491], 0, 108, 0);
            if (isKeyPressed(64)) {
                // The first three keys set the score to 3-0, 0-0 or 0-3, set timeLeft to 99 and
                // restart play.
                Match.homeTeam.goals = 3;
                Match.awayTeam.goals = 0;
                timeLeft = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(256)) {
                Match.homeTeam.goals = 0;
                Match.awayTeam.goals = 0;
                timeLeft = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(4)) {
                Match.homeTeam.goals = 0;
                Match.awayTeam.goals = 3;
                timeLeft = 99;
                restartPlay();
                debugMenuOpen = false;
            } else if (isKeyPressed(1)) {
                Match.homeTeam.goals++;
                // A goal added here is saved at once when autoSaveEnabled is set, as with the away
                // goal below.
                if (autoSaveEnabled) {
                    saveGame();
                }
                Match.triggerEvent(1, 1, 0, 1536);
                debugMenuOpen = false;
            } else if (isKeyPressed(16)) {
                Match.awayTeam.goals++;
                if (autoSaveEnabled) {
                    saveGame();
                }
                Match.triggerEvent(1, 0, 0, 1536);
                debugMenuOpen = false;
            } else if (isKeyPressed(128)) {
                // Gives the ball to the away player in slot 6 and sometimes marks a foul on him,
                // then raises event 7 for the home team.
                Match.ballOwner = Match.awayTeam.players[6];
                if (randomInt(0, 4) == 1) {
                    Player owner = Match.ballOwner;
                    Match.ballOwner.foulState = 1;
                    owner.foulType = 1;
                }
                Match.triggerEvent(7, Match.homeTeam.teamId, World.ball.posX, World.ball.posY);
                focusCamera(World.ball.posX, World.ball.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(2)) {
                Match.ballOwner = Match.homeTeam.players[6];
                Match.triggerEvent(7, Match.awayTeam.teamId, World.ball.posX, World.ball.posY);
                focusCamera(World.ball.posX, World.ball.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(32)) {
                // Event 5 uses a fixed x whose sign comes from the away team's direction and a y
                // whose sign comes from the ball's half.
                Match.triggerEvent(5, Match.homeTeam.teamId, Match.awayTeam.attacksLeft ? -134400 : 134400, World.ball.posY <= 0 ? -85248 : 85248);
                Match.eventDelay = 4;
                focusCamera(World.ball.posX, World.ball.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            } else if (isKeyPressed(8)) {
                Match.triggerEvent(4, Match.homeTeam.teamId, Match.awayTeam.attacksLeft ? 121856 : -121856, World.ball.posY > 0 ? 10240 : -10240);
                Match.eventDelay = 4;
                focusCamera(World.ball.posX, World.ball.posY, 0);
                scrollView(false, viewX, viewY, 1, -1);
                debugMenuOpen = false;
            }
            // Every option also closes the menu, so a redraw is set up for whichever key was used.
            if (!debugMenuOpen) {
                fullRedraw = true;
            }
            // Drawn after the menu text, so the frames sit over it.
            drawDebugSprites();
        }
    }

    private static void drawDebugSprites() {
        // The clip is reset to the full 240 by 320 screen so the frames are not cut by an earlier
        // clip.
        screenGraphics.setClip(0, 0, 240, 320);
        for (int frame = 0; frame < 18; frame++) {
            // Eighteen frames at x 120 with 17 pixels between them: frame 0 is at y 17 and frame
            // 17 at y 306.
            World.sprites.debugFrames.drawFrame(screenGraphics, frame, 120, frame * 17 + 17, 0, 0, 0);
        }
    }

    // Tracks a second key sequence that clears lockMask once entered.
    private static void checkUnlockCode() {
        if (!unlockEnabled) {
            if (inputFrame == 1) {
                unlockProgress = 0;
            }
            // Only the key expected at the current step moves progress on, so four matching
            // presses in order are needed.
            if (unlockProgress == 0 && isKeyPressed(1024) || unlockProgress == 1 && isKeyPressed(128) || unlockProgress == 2 && isKeyPressed(2) || unlockProgress == 3 && isKeyPressed(1024)) {
                unlockProgress++;
            } else if (anyKeyPressed()) {
                unlockProgress = 0;
            }
            if (unlockProgress == 4) {
                unlockEnabled = true;
                // Once set, unlockEnabled stays set and lockMask stays 0.
                lockMask = 0;
            }
        }
        if (unlockEnabled) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString(strings[486], 0, 180, 0);
        }
    }

    protected void hideNotify() {
        hidden = true;
        wasHidden = true;
        // Clears held keys so no key counts as still held after the canvas returns.
        heldKeys = 0;
        // Play in state 4, or state 2 on screen 50, is moved to screen 3 and marked interrupted;
        // state 2 on screen 50 only sets pausedOnScreen and keeps its state.
        if (gameState == 4 || gameState == 2 && screenId == 50) {
            if (gameState == 2 && screenId == 50) {
                pausedOnScreen = true;
            } else {
                setGameState(2);
            }
            setScreen(3);
            interrupted = true;
        }
        try {
            // Only these tracks are remembered for showNotify; any other track is stopped and not
            // brought back.
            if (currentMusic == 10 || currentMusic == 0 || currentMusic == 8 || currentMusic == 8) {
                restoreOnShow = true;
                savedMusic = currentMusic;
            }
            stopMusic();
        } catch (Exception ignored) {}
    }

    protected void showNotify() {
        hidden = false;
        resetKeys();
        shownAgain = true;
        // State 5 asks to resume only after the first start has passed.
        if (gameState == 5 && !firstStart) {
            resumeRequested = true;
        }
        pageIndex = 0;
        if (screenId == 101) {
            menuTimer = 0;
        }
        scrollOffset = 0;
        if (gameState == 1) {
            pageIndex = 1;
        }
        // pageIndex is 0 here in state 2, so screens 124, 139 and 53, like state 9, always go to
        // page 1.
        if (gameState == 2 && (screenId == 124 || screenId == 139 || screenId == 53) && pageIndex == 0 || gameState == 9) {
            pageIndex = 1;
        }
        if (musicEnabled && restoreOnShow) {
            // Of the remembered tracks only track 10 is restarted, and not in state 6 or on screen
            // 3; the flag is cleared either way so the others are dropped.
            if (savedMusic == 10 && gameState != 6 && screenId != 3) {
                stopPlayer();
                playMusic(savedMusic);
            }
            restoreOnShow = false;
        }
    }

    private static void leaveIntro() {
        showIntro = false;
        // -1 leaves no item selected when state 6 begins.
        selectedIndex = -1;
        scrollOffset = 0;
        setGameState(6);
    }

    private static void exitGame() {
        // Cleared before shutdown so running is false even if the shutdown call throws, since that
        // error is ignored.
        running = false;
        try {
            GameMidlet.instance.shutdown(true);
        } catch (Exception ignored) {}
    }
}
