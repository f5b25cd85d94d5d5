/*
 * Runs a menu application on a fixed 240x320 canvas. A background thread calls repaint about every
 * 66 ms, and each paint runs tick(): tick() turns raw key events into per-frame pressed and
 * released bitmasks, then dispatches on the integer state to one update method that draws into the
 * midlet's frame graphics before the frame image is copied to the screen. Screens chain by
 * assigning state: intro stripes (1), logo (15), splash (0), loading (6), main menu (2), item
 * carousel (3), detail (9) and launch (14), plus progress (5) leading to the exit menu (8). The
 * overlay (11), confirm (10) and version (12) dialogs return to returnState. Assets come from
 * resource files split into offset-indexed chunks, and menu strings come from a per-language text
 * table; redraw and stateTimer are shared by every screen to request full repaints and to drive
 * blinking and staged work.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

class GameScreen extends Canvas implements Runnable {

    GameScreen self;
    /**
     * Set while the canvas is hidden or paused; run() skips repainting, so tick() stops advancing,
     * until showNotify or restoreDisplay clears it.
     */
    boolean paused;
    /**
     * Once true, run() ends its loop and paint() and tick() return at once.
     */
    boolean exiting = false;
    Graphics graphics;
    Image bgImage;
    long lastFrameTime = System.currentTimeMillis();
    GloftGLMH midlet;
    /**
     * Current screen for tick()'s switch; starts at 1, the stripe intro.
     */
    int state = 1;
    Random random = new Random();
    /**
     * Per-screen frame counter reused for blinking, animation phases and staged loading; screens
     * reset it to 0 when they are entered or fully redrawn.
     */
    int stateTimer = 0;
    BitmapFont logoSprite = null;
    BitmapFont font = null;
    BitmapFont loadingSprite = null;
    BitmapFont arrows = null;
    BitmapFont selectorSprite = null;
    BitmapFont[] characterSprites = null;
    BitmapFont backgroundSprite = null;
    static Image logoImage = null;
    /**
     * Frame count for logoStep(); starts at -1 so the first call sees 0.
     */
    int introTimer = -1;
    Layout primaryLayout;
    Layout secondaryLayout;
    Player[] players = new Player[1];
    ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];
    /**
     * True while a dialog shows its second, confirmation stage (texts 19, 31 and 30) instead of
     * its first list.
     */
    boolean confirming = false;
    int confirmChoice;
    /**
     * Holds one deferred key release; 1337 means none is waiting (see keyReleased and paint).
     */
    int pendingKey = 1337;
    /**
     * Screen a dialog goes back to. tick() sets it only in states 2, 3, 4 and 9, so dialogs 10, 11
     * and 12 keep the screen they were opened from.
     */
    int returnState;
    /**
     * Suffixes of the Full-Version-URL-* application properties shown by checkCheatSequence,
     * indexed through selectedIndex.
     */
    public static final String[] urlKeys = new String[]{"ASP3", "BUBA", "PHBJ", "RF08"};
    /**
     * Permutation inverted into selectedIndex in the constructor and used by updateLoading to
     * place each character sprite.
     */
    public static final int[] keyIndexOrder = new int[]{0, 2, 3, 1};
    /**
     * Inverse of keyIndexOrder: from {0,2,3,1} the constructor builds {0,3,1,2}, mapping a menu
     * position to its item index for texts, URL keys and update URLs.
     */
    int[] selectedIndex = new int[4];
    public static final int[] langOrder = new int[]{0};
    /**
     * Inverse of langOrder, built in the constructor the same way as selectedIndex.
     */
    int[] langInverse = new int[1];
    public static final String[] spanishLabel = new String[]{"ESPAÑOL"};
    public static final String[] selectLanguagePrompt = new String[]{"SELECIONE IDIOMA"};
    public static final String[] selectLabel = new String[]{"SELECIONE"};
    int infoState = 0;
    int introFrame = -1;
    /**
     * One color per stripe layer in drawStripes; later layers are narrower and drawn on top, so
     * the last ones form the white core.
     */
    int[] stripeColors = new int[]{0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * Left and right insets for 8 layers x 20 rows x 2 = 320 entries, filled by buildStripes and
     * consumed in the same order by drawStripes.
     */
    int[] stripeOffsets = new int[320];
    String resourcePath;
    /**
     * Number of offsets in the open resource; it holds resourceCount - 1 chunks, since chunk i
     * spans offsets i to i + 1.
     */
    int resourceCount;
    /**
     * In streamed mode, the first chunk not yet passed in resourceStream; readChunk only moves it
     * forward.
     */
    int streamIndex;
    int[] resourceOffsets;
    /**
     * Chunk contents when a resource was loaded with retainAll; null in streamed mode, which is
     * how readChunk picks its path.
     */
    byte[][] resourceData;
    InputStream resourceStream;
    private byte[] textBytes;
    /**
     * For each string, the offset just past its terminating byte, read as unsigned 16 bits;
     * getText takes the previous entry as the start.
     */
    private short[] textOffsets;
    /**
     * Key bitmasks built from mapKey bits: heldKeys is written by the event callbacks, while
     * prevKeys, pressedKeys and releasedKeys are recomputed once per tick.
     */
    int prevKeys;
    int pressedKeys;
    int releasedKeys;
    int heldKeys;
    /**
     * Bits released before tick() had seen them held; tick() clears them from heldKeys only after
     * reporting the press, so a short tap still yields one pressed frame.
     */
    int pendingReleases;
    /**
     * While positive, keyPressed and keyRepeated ignore input; resetInput sets it.
     */
    int inputLock;
    int menuIndex = 0;
    boolean redraw = true;
    int stepTimer;
    /**
     * Milliseconds accumulated by run() across frames; updateSplash resets it.
     */
    int elapsedMs;
    /**
     * One-frame delays for carousel moves: updateSettings sets one of them to 1, and the next
     * drawMenu(true) counts it to 0 and moves menuIndex.
     */
    int upTimer;
    int downTimer;
    /**
     * Highlighted button on the detail screen (state 9): 1 is the upper button, 0 the lower.
     */
    int optionIndex = 0;
    /**
     * Index of the player that is sounding, or -1 when none; stopSound returns early on -1.
     */
    int playingIndex = -1;
    /**
     * Key bits to press in order for checkCheatSequence; through mapKey they are the keys '4',
     * '8', '3', '7', '8'.
     */
    int[] cheatSequence = new int[]{0x10, 0x100, 0x8, 0x80, 0x100};
    /**
     * How many entries of cheatSequence have matched so far; equal to its length while the URL is
     * shown.
     */
    int cheatProgress = 0;

    /**
     * Builds both inverse tables before the thread starts, since screens index selectedIndex; the
     * frame graphics is fetched first for the same reason. The canvas is then made current and the
     * game thread started, which calls initIntro and begins the frame loop.
     */
    GameScreen(GloftGLMH midlet) {
        super.setFullScreenMode(true);
        this.midlet = midlet;
        this.self = this;
        this.graphics = midlet.getFrameGraphics();

        // Example: keyIndexOrder[1] is 2, so selectedIndex[2] = 1.
        for (int i = 0; i < keyIndexOrder.length; i++) {
            selectedIndex[keyIndexOrder[i]] = i;
        }
        for (int i = 0; i < langOrder.length; i++) {
            langInverse[langOrder[i]] = i;
        }

        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Clears paused and shows this canvas again if another displayable has replaced it.
     */
    public void restoreDisplay() {
        if (paused) {
            paused = false;
            // Setting the canvas that is already shown sends it no showNotify to rely on, and
            // may send it a hideNotify that pauses it again.
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * Called when the canvas leaves the screen; pauseGame also moves the current screen into a
     * dialog, so play resumes behind a menu.
     */
    protected void hideNotify() {
        paused = true;
        pauseGame();
    }

    /**
     * Clearing paused first lets run() repaint again on its next pass.
     */
    protected void showNotify() {
        paused = false;
        restoreDisplay();
    }

    /**
     * Menu, carousel and detail screens (2, 3, 9) switch to the overlay menu (11), and the title
     * screen (4) switches to the confirm dialog (10); returnState still holds the screen left,
     * because tick() recorded it. If a second-stage confirmation was open, the cursor is reset to
     * 1 on the overlay, its first row under startChoice 1, or to 0 on the confirm dialog. Held
     * keys are cleared so no key stays down across the pause.
     */
    public void pauseGame() {
        paused = true;
        if (state == 2 || state == 3 || state == 9) {
            state = 11;
        } else if (state == 4) {
            state = 10;
        }
        if (state == 10 || state == 11) {
            stateTimer = 0;
            redraw = true;
            if (confirming) {
                confirmChoice = 0;
                if (state == 11) {
                    confirmChoice = 1;
                }
            }
        }
        resetInput(0);
    }

    /**
     * Stops the frame loop through exiting and drops sprites, layouts and sound players so they
     * can be collected.
     */
    public void exitGame() {
        exiting = true;
        releaseResources();
        System.gc();
    }

    /**
     * Loads /d1 with every chunk kept in memory. Chunk 0 is the logo sprite, and chunks 1 to 3
     * stay available for initUi until a later loadResource or closeResource drops them.
     */
    private void initIntro() {
        graphics = midlet.getFrameGraphics();
        loadResource("/d1", true);
        logoSprite = new BitmapFont();
        logoSprite.loadData(readChunk(0, false), 0);
        // Set last: paint waits for it, so the intro's ticks start once the logo is read.
        bgImage = midlet.getFrameImage();
    }

    /**
     * Each language has two chunks in /d4: the string bytes at 2 * languageIndex and the offset
     * index right after it, so language 1 uses chunks 2 and 3. loadResource closes the resource
     * that was open, so initUi must run first when both are needed.
     */
    private void initMenu() {
        loadResource("/d4", true);

        loadTextTableFromChunks(readChunk(GloftGLMH.languageIndex << 1, false),
                readChunk((GloftGLMH.languageIndex << 1) + 1, false));

        // Only the table's references are dropped; textBytes keeps the string array.
        releaseChunk(GloftGLMH.languageIndex << 1);
        releaseChunk((GloftGLMH.languageIndex << 1) + 1);
        closeResource();
    }

    /**
     * Reads the font's character map and glyph data (chunks 1 and 2) and the background sprite
     * (chunk 3) from the resource the caller opened, which must be /d1, then closes it.
     */
    private void initUi() {
        font = new BitmapFont();
        font.charMap = readChunk(1, false);
        font.loadData(readChunk(2, false), 0);
        font.setLineSpacing(3);

        backgroundSprite = new BitmapFont();
        backgroundSprite.loadData(readChunk(3, false), 0);

        closeResource();
    }

    /**
     * Stops any playing sound before the players array is dropped, since stopSound needs the array
     * to reach the player.
     */
    void releaseResources() {
        logoSprite = null;
        loadingSprite = null;
        arrows = null;
        characterSprites = null;
        backgroundSprite = null;

        primaryLayout = null;
        secondaryLayout = null;
        stripeOffsets = null;
        stripeColors = null;

        if (players != null) {
            stopSound(playingIndex);
        }

        players = null;
        midiStreams = null;
        System.gc();
    }

    /**
     * Game thread: loads the intro assets, then repaints and waits for each frame with
     * serviceRepaints, so tick() never overlaps itself. It spins with yield until 66 ms have
     * passed since the last frame, about 15 frames per second.
     */
    public void run() {
        initIntro();
        while (!exiting) {
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            try {
                while (System.currentTimeMillis() - lastFrameTime < 66L) {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
            // elapsedMs takes the full frame time before lastFrameTime is reset.
            elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastFrameTime));
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing until initIntro has set bgImage, so no tick runs before the logo data is read.
     * Each call advances the game one step and copies the frame image to the screen at the
     * top-left (anchor 20 = TOP | LEFT).
     */
    protected void paint(Graphics g) {
        if (bgImage == null || graphics == null || exiting) {
            return;
        }
        tick();
        if (bgImage != null && graphics != null) {
            g.drawImage(bgImage, 0, 0, 20);
            // A release deferred by keyReleased is replayed here, after this frame's tick has seen
            // the key as held.
            if (pendingKey != 1337) {
                keyReleased(pendingKey);
                pendingKey = 1337;
            }
        }
    }

    /**
     * One game step: derives input edges, then runs the current screen's update, which may change
     * state for the next step.
     */
    public void tick() {
        if (exiting) {
            return;
        }

        // Example: if heldKeys becomes 0x20 while prevKeys is 0, pressedKeys is 0x20 for this tick
        // only; on the next tick both are 0x20 and pressedKeys is 0.
        pressedKeys = ~prevKeys & heldKeys;
        releasedKeys = prevKeys & ~heldKeys;
        prevKeys = heldKeys;
        // Releases that arrived before the press was seen are applied only after this tick's
        // edges, so the next tick reports them in releasedKeys.
        heldKeys &= ~pendingReleases;
        pendingReleases = 0;

        switch (state) {
            case 0:
                updateSplash();
                break;
            case 1:
                if (introStep()) {
                    state = 15;
                }
                break;
            case 2:
                // Only these four screens record themselves as the place dialogs return to.
                returnState = state;
                updateMainMenu();
                break;
            case 3:
                returnState = state;
                updateSettings();
                break;
            case 4:
                returnState = state;
                updateTitle();
                break;
            case 5:
                updateProgress();
                break;
            case 6:
                updateLoading();
                break;
            case 8:
                updateExitMenu();
                break;
            case 9:
                returnState = state;
                updateAbout();
                break;
            case 10:
                drawConfirmDialog();
                break;
            case 11:
                drawOverlayMenu();
                break;
            case 12:
                updateVersionInfo();
                break;
            case 14:
                updateLaunch();
                break;
            case 15:
                if (logoStep(100)) {
                    state = 0;
                    stateTimer = 0;
                }
                break;
        }
    }

    /**
     * Each of the 8 layers gets 20 rows of left and right insets. Each inset is a random 0 to 49,
     * plus 20 per layer so later layers are narrower, plus (row - 10)^2 so rows bend away from the
     * middle row. Example: layer 0, row 0 has distance 10, so both insets lie between 100 and 149.
     */
    private void buildStripes() {
        int idx = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 20; j++) {
                int dist = j - 10;
                if (dist < 0) {
                    dist = -dist;
                }
                int distSq = dist * dist;
                stripeOffsets[idx++] = Math.abs(random.nextInt() % 50) + i * 20 + distSq;
                stripeOffsets[idx++] = Math.abs(random.nextInt() % 50) + i * 20 + distSq;
            }
        }
    }

    /**
     * Draws the first stripeCount layers on rows 150 to 169, reading stripeOffsets from the start
     * in the order buildStripes wrote it; multiplier * 10 widens each line on both sides. Rows
     * whose insets meet or cross are skipped, so narrow inner layers appear only once the
     * multiplier is large enough.
     */
    private void drawStripes(int stripeCount, int multiplier) {
        int idx = 0;
        for (int k = 0; k < stripeCount; k++) {
            graphics.setColor(stripeColors[k]);
            for (int j = 0; j < 20; j++) {
                int left = stripeOffsets[idx++] - multiplier * 10;
                int right = 240 - stripeOffsets[idx++] + multiplier * 10;
                if (left < right) {
                    graphics.drawLine(left, 150 + j, right, 150 + j);
                }
            }
        }
    }

    /**
     * Advances the stripe intro by one frame and returns true at frame 77, about five seconds at
     * 66 ms a frame. The first call and frame 10 reload the intro resource and clear the screen.
     * Frames 11 to 14 draw 2, 4, 6 and 8 layers while the widening factor falls through 14, 10, 6
     * and 2; frames 15 to 18 draw 2 to 8 layers with the factor rising from 2 to 8. Frame 19 draws
     * the logo.
     */
    private boolean introStep() {
        // stateTimer is 0 only on the first call, so these blocks run once at the start and once
        // at frame 10.
        if (introFrame == 10 || stateTimer == 0) {
            initIntro();
        }
        introFrame++;
        if (introFrame == 10 || stateTimer == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            stateTimer++;
        }
        if (introFrame == 10) {
            buildStripes();
        }
        // The stripe band is blanked first, so each frame's layers are drawn fresh.
        if (introFrame >= 11 && introFrame <= 19) {
            graphics.setColor(0);
            graphics.fillRect(0, 140, 240, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            int c = (introFrame - 10) * 2;
            int c2 = (9 - c) * 2;
            drawStripes(c, c2);
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int c = (introFrame - 14) * 2;
            drawStripes(c, c);
        }
        if (introFrame == 19) {
            if (logoSprite != null) {
                logoSprite.drawModule(graphics, 0, 120, 160, 0, 0, 0);
            }
        }
        // initUi reads from /d1, still open from initIntro, before initMenu replaces it with /d4.
        if (introFrame == 77) {
            initUi();
            initMenu();
            return true;
        }
        return false;
    }

    /**
     * For the first half of duration frames, shows the background sprite on a dark blue fill
     * (color 90). For the rest, shows a white screen with /logo_se.png centred (anchor 3 = HCENTER
     * | VCENTER). Returns true once introTimer reaches duration, so 100 gives at least 6.6
     * seconds. The image is decoded every frame and released right after drawing; any failure is
     * ignored and leaves the frame as it was.
     */
    private boolean logoStep(int duration) {
        introTimer++;
        if (redraw) {
            try {
                if (introTimer <= duration / 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(90);
                    graphics.fillRect(0, 0, 240, 320);
                    backgroundSprite.drawModule(graphics, 0, 120, 160, 0, 0, 0);
                } else {
                    graphics.setColor(0x00FFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    logoImage = Image.createImage("/logo_se.png");
                    graphics.drawImage(logoImage, 120, 160, 3);
                    logoImage = null;
                }
            } catch (Exception e) {
            }
        }
        if (introTimer >= duration) {
            return true;
        }
        return false;
    }

    /**
     * Opens path and reads its header: a 16-bit little-endian count, then that many 32-bit
     * little-endian offsets. Offsets are used only as differences, so chunk 0's data must start
     * right after the header. With retainAll, chunks 0 to count - 2 are read in sequence into
     * resourceData and the stream is closed; otherwise the stream stays open for forward reads.
     * Example: count 3 with offsets 0, 10, 25 gives chunks of 10 and 15 bytes.
     */
    void loadResource(String path, boolean retainAll) {
        // Closing first drops any earlier resource, including its retained chunks.
        closeResource();
        resourcePath = path;
        try {
            resourceStream = "a".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xFF;
            resourceCount += (resourceStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
            }
            if (retainAll) {
                resourceData = new byte[resourceCount][];
                // The last offset only marks the end of the final chunk, so there are count - 1
                // chunks.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int len = resourceOffsets[i + 1] - resourceOffsets[i];
                    // A zero-length chunk stays null; readChunk returns null for it before
                    // touching resourceData.
                    if (len > 0) {
                        resourceData[i] = new byte[len];
                        // A single read() may return fewer bytes than requested; readFully
                        // reads until the chunk is full.
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                streamIndex = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Resets all resource state, so readChunk returns null for every index until the next
     * loadResource; arrays already handed out by readChunk stay with their holders.
     */
    void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Drops one retained chunk so it can be collected once its other holders let go; out-of-range
     * indexes and streamed mode are ignored.
     */
    void releaseChunk(int index) {
        if (index < 0 || index >= resourceCount - 1 || resourceData == null) {
            return;
        }
        resourceData[index] = null;
    }

    /**
     * Returns the bytes of chunk index, or null for an out-of-range or empty chunk. In retained
     * mode it returns the stored array itself, or a copy when forceCopy is set. In streamed mode
     * it skips forward from streamIndex and reads the chunk, so indexes must be requested in
     * ascending order.
     */
    byte[] readChunk(int index, boolean forceCopy) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        byte[] result = null;
        int len = resourceOffsets[index + 1] - resourceOffsets[index];
        if (len == 0) {
            return null;
        }
        if (resourceData != null) {
            if (forceCopy) {
                result = new byte[len];
                System.arraycopy(resourceData[index], 0, result, 0, len);
                return result;
            } else {
                return resourceData[index];
            }
        }
        // Streamed mode: chunks can only be read forward
        try {
            if (index < streamIndex) {
                return null;
            }
            // Example: with streamIndex 1 and offsets {0, 10, 25, 40}, reading chunk 2 skips 25 -
            // 10 = 15 bytes (chunk 1), reads 15 bytes and leaves streamIndex at 3.
            int skip = resourceOffsets[index] - resourceOffsets[streamIndex];
            if (skip > 0) {
                resourceStream.skip(skip);
            }
            result = new byte[len];
            new DataInputStream(resourceStream).readFully(result);
            streamIndex = index + 1;
        } catch (Exception e) {
        }
        System.gc();
        return result;
    }

    /**
     * Builds textOffsets, the end of each string plus one. It reads them from the index chunk, a
     * 16-bit little-endian count followed by that many 16-bit little-endian offsets, or, with no
     * index chunk, scans textBytes for zero terminators.
     */
    void loadTextTableFromChunks(byte[] textData, byte[] indexData) {
        textBytes = textData;
        if (indexData != null) {
            // Masking keeps the count unsigned, up to 65535 entries.
            int count = ((indexData[0] & 0xFF) | ((indexData[1] & 0xFF) << 8)) & 0xFFFF;
            textOffsets = new short[count];
            int off = 2;
            for (int k = 0; k < count; k++) {
                textOffsets[k] = (short) ((indexData[off++] & 0xFF) + ((indexData[off++] & 0xFF) << 8));
            }
        } else {
            // No index chunk: strings are zero-terminated
            int count = 0;
            for (int k = 0; k < textBytes.length; k++) {
                if (textBytes[k] == 0) {
                    count++;
                }
            }
            textOffsets = new short[count];
            int idx = 0;
            // Example: bytes 'A', 'B', 0, 'C', 0 give offsets {3, 5}.
            for (int k = 0; k < textBytes.length; k++) {
                if (textBytes[k] == 0) {
                    textOffsets[idx++] = (short) (k + 1);
                }
            }
        }
    }

    /**
     * Strings lie back to back, each followed by one terminator byte that is left out. With
     * offsets {3, 5}, index 0 spans bytes 0 to 1 and index 1 spans byte 3. Out-of-range indexes
     * give an empty string, and bytes are decoded with the platform's default encoding.
     */
    String getText(int index) {
        if (index < 0 || index >= textOffsets.length) {
            return "";
        }
        int start = index == 0 ? 0 : textOffsets[index - 1] & 0xFFFF;
        int end = textOffsets[index] & 0xFFFF;
        int len = end - start - 1;
        if (len == 0) {
            return "";
        }
        return new String(textBytes, start, len);
    }

    /**
     * Clears held and edge state so no key counts as down after a pause; pendingReleases and
     * releasedKeys are left as they are.
     */
    void resetInput(int lockFrames) {
        inputLock = lockFrames;
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Replaces heldKeys rather than adding to it, so only the latest key counts as held; a code
     * mapKey does not know sets it to 0.
     */
    protected void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        heldKeys = mapKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        heldKeys = mapKey(keyCode);
    }

    /**
     * If tick() had already seen the key held, its bit is cleared now. If the press came and went
     * between ticks, the bit is queued in pendingReleases, so tick() can still report the press
     * once.
     */
    protected void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        // The first release is deferred and replayed after the next frame is painted
        if (pendingKey == 1337) {
            pendingKey = keyCode;
            return;
        }
        if ((prevKeys & mapped) != 0) {
            heldKeys &= ~mapped;
        } else {
            pendingReleases |= mapped;
        }
    }

    /**
     * Turns a key code into one bit of the input masks. Digit keys 48 to 57 (Canvas.KEY_NUM0 to
     * KEY_NUM9) map to 0x1 to 0x200, and '*' (42) and '#' (35) map to 0x40000 and 0x80000.
     * Absolute values 1 to 7 map to 0x400 to 0x10000, with 6 and 7 swapped. -11 keeps its sign and
     * maps to 0x400000; anything else gives 0.
     */
    private int mapKey(int keyCode) {
        if (keyCode != -11) {
            keyCode = Math.abs(keyCode);
        }
        switch (keyCode) {
            case 48:
                return 0x00000001;
            case 49:
                return 0x00000002;
            case 50:
                return 0x00000004;
            case 51:
                return 0x00000008;
            case 52:
                return 0x00000010;
            case 53:
                return 0x00000020;
            case 54:
                return 0x00000040;
            case 55:
                return 0x00000080;
            case 56:
                return 0x00000100;
            case 57:
                return 0x00000200;
            case 1:
                return 0x00000400;
            case 2:
                return 0x00000800;
            case 3:
                return 0x00001000;
            case 4:
                return 0x00002000;
            case 5:
                return 0x00004000;
            case 7:
                return 0x00008000;
            case 6:
                return 0x00010000;
            case -1000:
                return 0x00020000;
            case 42:
                return 0x00040000;
            case 35:
                return 0x00080000;
            case -11:
                return 0x00400000;
        }
        return 0;
    }

    /**
     * Draws a small down-pointing triangle in the bottom-left corner: a black one, then a green
     * one two pixels smaller on top, giving an outline.
     */
    private void drawCursor() {
        int right = 225;
        int left = 3;
        graphics.setColor(0xFF000000);
        graphics.fillTriangle(left, 311, left + 12, 311, left + 6, 317);
        graphics.setColor(0x00AFD746);
        graphics.fillTriangle(left + 2, 312, left + 12 - 2, 312, left + 6, 316);
    }

    /**
     * Draws the item carousel. With animate, an up or down delay that reaches 0 moves menuIndex
     * with wrap-around over 0 to 4 and forces a full redraw. A full redraw paints the whole
     * background. Otherwise only the band at y 132 to 168, or for item 4 the strips beside it and
     * the bottom area, is restored, so blinking parts change without repainting everything. Items
     * 0 to 3 use their character sprite; item 4 uses background module 1 and text 45.
     */
    private void drawMenu(boolean animate) {
        if (animate) {
            if (upTimer > 0) {
                upTimer--;
                if (upTimer == 0) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 4;
                    }
                    redraw = true;
                }
            }
            if (downTimer > 0) {
                downTimer--;
                if (downTimer == 0) {
                    menuIndex++;
                    if (menuIndex >= 5) {
                        menuIndex = 0;
                    }
                    redraw = true;
                }
            }
        }
        if (redraw) {
            graphics.setClip(0, 0, 240, 320);
            stateTimer = 0;
            if (menuIndex < 4) {
                drawGradient();
            } else {
                fillBackground();
            }
        } else {
            if (menuIndex < 4) {
                graphics.setClip(0, 132, 240, 37);
                drawGradient();
            } else {
                graphics.setClip(0, 132, 29, 37);
                fillBackground();
                graphics.setClip(211, 132, 29, 37);
                fillBackground();
                graphics.setClip(0, 271, 240, 167);
                fillBackground();
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (menuIndex == 4) {
            if (redraw) {
                backgroundSprite.drawModule(graphics, 1, 120, 0, 0, 0, 0);
            }
            // The red label box shows while stateTimer is 0 to 3 and is painted over otherwise, so
            // it blinks.
            if (stateTimer < 4) {
                font.measureText(getText(4));
                int topW = BitmapFont.textWidth;
                font.measureText(getText(14));
                if (topW < BitmapFont.textWidth) {
                    topW = BitmapFont.textWidth;
                }
                graphics.setColor(0xFFDB0606);
                graphics.fillRect(120 - (topW >> 1) - 3, 272, topW + 6, 33);
                graphics.setColor(0xFFFFFFFF);
                graphics.drawRect(120 - (topW >> 1) - 3 - 1, 271, topW + 6 + 1, 34);
                font.setPalette(0);
                font.drawText(graphics, getText(4), 120, 274, 17);
                font.drawText(graphics, getText(14), 120, 289, 17);
            }
            if (redraw) {
                font.setPalette(1);
                font.drawMultilineText(graphics, getText(45), 120, 160, 3);
            }
        } else if (redraw) {
            characterSprites[menuIndex].drawModule(graphics, 0, 120, 160, 0, 0, 0);
            font.setPalette(1);
            // Each item owns four consecutive strings starting at 54 + 4 * its item index: +0 is
            // the one the main menu lists and +1 is shown here. Example: position 1 maps to item 3
            // through selectedIndex, so it uses string 67.
            font.drawMultilineText(graphics, getText(54 + (4 * selectedIndex[menuIndex]) + 1), 120, 295, 3);
        } else {
            // Module 1 is drawn each frame over the restored band, and the label box appears in
            // the half of the cycle where stateTimer is 4 to 7.
            characterSprites[menuIndex].drawModule(graphics, 1, 120, 160, 0, 0, 0);
            if (stateTimer >= 4) {
                font.measureText(getText(4));
                int topW = BitmapFont.textWidth;
                font.measureText(getText(state == 4 ? 16 : 6));
                if (topW < BitmapFont.textWidth) {
                    topW = BitmapFont.textWidth;
                }
                graphics.setColor(0xFFDB0606);
                graphics.fillRect(120 - (topW >> 1) - 3, 133, topW + 6, 33);
                font.setPalette(0);
                font.drawText(graphics, getText(4), 120, 135, 17);
                font.drawText(graphics, getText(state == 4 ? 16 : 6), 120, 150, 17);
            }
        }
        if (state != 4) {
            int outline = 2;
            // The arrows bob with stateTimer: values 0 to 7 give insets 5, 4, 3, 2, 3, 4, 5, 6.
            if (animate) {
                outline = 3 - stateTimer;
                if (outline < 0) {
                    outline = -outline;
                }
                outline += 2;
            }
            arrows.drawModule(graphics, 0, outline, 150, 0, 0, 0);
            arrows.drawModule(graphics, 1, 217 - outline, 150, 0, 0, 0);
        }
        drawCursor();
        if (redraw) {
            redraw = false;
        }
    }

    /**
     * Lists the four items by their first string, plus text 41, down the screen 40 pixels apart
     * starting at y 110. A full redraw also sets menuIndex back to 0. The selection frame is drawn
     * red while stateTimer is 0 to 3 of a 0 to 8 cycle, so it blinks.
     */
    private void updateMainMenu() {
        if (redraw) {
            graphics.setClip(0, 0, 240, 320);
            stateTimer = 0;
            menuIndex = 0;
            drawGradient();
            logoSprite.drawModule(graphics, 0, 120, 25, 0, 0, 0);
            font.setPalette(1);
            font.drawMultilineText(graphics, getText(0), 120, 60, 1);
            for (int i = 0; i < 5; i++) {
                if (i != 4) {
                    font.drawMultilineText(graphics, getText(54 + (selectedIndex[i] * 4)), 30, 110 + (40 * i), 20);
                } else {
                    font.drawMultilineText(graphics, getText(41), 30, 110 + (40 * i), 20);
                }
            }
            redraw = false;
        }
        for (int i = 0; i < 5; i++) {
            // Selector pieces and white frames are redrawn every frame, covering the previous red
            // frame when the selection moves.
            selectorSprite.drawPiece(graphics, i, 13, 110 + (40 * i), 0);
            graphics.setColor(0x00FFFFFF);
            graphics.drawRect(9, 106 + (40 * i), 221, 22);
        }
        if (stateTimer < 4) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(9, 106 + (40 * menuIndex), 221, 22);
        }
        // 0x404 is key '2' or code 1 (previous row); 0x900 is key '8' or code 2 (next row).
        if ((pressedKeys & 0x00000404) != 0) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
        } else if ((pressedKeys & 0x00000900) != 0) {
            menuIndex++;
            if (menuIndex >= 5) {
                menuIndex = 0;
            }
        }
        // Code 6 (0x10000) is tested before the select mask, which also contains it, so it always
        // opens the overlay menu.
        if ((pressedKeys & 0x00010000) != 0) {
            redraw = true;
            stateTimer = 0;
            state = 11;
            return;
        }
        // With code 6 handled above, key '5' or code 5 opens the carousel at the current
        // menuIndex.
        if ((pressedKeys & 0x00014020) != 0) {
            state = 3;
            redraw = true;
            return;
        }
        stateTimer++;
        if (stateTimer > 8) {
            stateTimer = 0;
        }
        drawCursor();
    }

    /**
     * Carousel screen: draws through drawMenu(true), then reads input. drawMenu applies moves on
     * the next tick through upTimer and downTimer, and stateTimer wraps from 0 to 7 for its
     * blinking.
     */
    private void updateSettings() {
        drawMenu(true);
        if (menuIndex == 4) {
            checkCheatSequence();
        }
        // 0x1414 is keys '2' and '4' or codes 1 and 3 (previous item); 0x2940 is keys '6' and '8'
        // or codes 2 and 4 (next item).
        if ((pressedKeys & 0x00001414) != 0) {
            upTimer = 1;
            downTimer = 0;
        } else if ((pressedKeys & 0x00002940) != 0) {
            upTimer = 0;
            downTimer = 1;
        }
        stateTimer++;
        stateTimer &= 7;
        if ((pressedKeys & 0x00010000) != 0) {
            redraw = true;
            stateTimer = 0;
            state = 11;
            return;
        }
        // On item 4, selecting opens the launch screen; on items 0 to 3 it starts the music and
        // opens the detail screen (9) with its lower button highlighted.
        if (menuIndex == 4) {
            if ((pressedKeys & 0x00014020) != 0) {
                state = 14;
                redraw = true;
                stateTimer = 0;
                return;
            }
        }
        if ((pressedKeys & 0x00014020) != 0) {
            playSound(0);
            state = 9;
            redraw = true;
            optionIndex = 0;
            return;
        }
    }

    // Entering cheatSequence shows the configured download URL at the top of the screen
    void checkCheatSequence() {
        // A key pressed after a completed sequence restarts matching and is itself tested against
        // the first entry. A wrong key during matching sets progress back to 0 without being
        // retested.
        if (pressedKeys != 0) {
            if (cheatProgress >= cheatSequence.length) {
                cheatProgress = 0;
            }
        }
        if (cheatProgress < cheatSequence.length) {
            if ((pressedKeys & cheatSequence[cheatProgress]) != 0) {
                cheatProgress++;
            } else if (pressedKeys != 0) {
                cheatProgress = 0;
            }
        }
        // While complete, the URL is redrawn every tick in the top 120 rows. Items 0 to 3 show the
        // Full-Version-URL- property with the item's urlKeys suffix, and item 4 shows
        // OPERATOR-URL. The text is split into upper-case lines of 30 characters, 15 pixels apart.
        if (cheatProgress == cheatSequence.length) {
            String msg = "";
            if (menuIndex < 4) {
                msg = "Full-Version-URL-" + urlKeys[selectedIndex[menuIndex]] + ": " +
                        ((MIDlet) midlet).getAppProperty("Full-Version-URL-" + urlKeys[selectedIndex[menuIndex]]);
            } else {
                msg = "OPERATOR-URL: " + ((MIDlet) midlet).getAppProperty("OPERATOR-URL");
            }
            graphics.setClip(0, 0, 240, 120);
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 240, 120);
            int lineY = 3;
            while (msg.length() > 0) {
                String chunk = msg.substring(0, msg.length() > 30 ? 30 : msg.length());
                msg = msg.length() > 30 ? msg.substring(30) : "";
                font.drawText(graphics, chunk.toUpperCase(), 3, lineY, 20);
                lineY += 15;
            }
        }
    }

    /**
     * Reached from the progress screen (state 5) after 31 ticks. Draws the loading bar and calls
     * the midlet method that matches menu positions 0 to 3.
     */
    void updateExitMenu() {
        drawLoading(stateTimer);
        switch (menuIndex) {
            case 0:
                midlet.showAsp3Screen();
                break;
            case 1:
                midlet.showRf08Screen();
                break;
            case 2:
                midlet.showBubaScreen();
                break;
            case 3:
                midlet.showPhbjScreen();
                break;
            default:
                exiting = true;
                midlet.openUpdateUrl(selectedIndex[menuIndex]);
                break;
        }
    }

    /**
     * Two-row dialog drawn as a band at y 126 to 193; over the carousel (returnState 3) the
     * carousel is redrawn once and the band area is restored each frame. The first stage shows
     * texts 33 and 36, and selecting row 1 switches to the confirmation stage, where row 1 ends
     * the game. Row 0 returns to returnState, as do code 6 and code -11.
     */
    void drawConfirmDialog() {
        if (returnState == 3) {
            if (redraw) {
                drawMenu(true);
                confirmChoice = 0;
            }
            if (menuIndex < 4) {
                graphics.setClip(0, 126, 240, 68);
                drawGradient();
            } else {
                graphics.setClip(0, 126, 240, 184);
                fillBackground();
            }
        }
        stateTimer = 1;
        graphics.setClip(0, 126, 240, 68);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 126, 240, 68);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 126, 240, 126);
        graphics.drawLine(0, 193, 240, 193);
        int selY = 0;
        if (confirmChoice == 0) {
            selY = confirming ? 151 : 138;
        } else if (confirmChoice == 1) {
            selY = confirming ? 170 : 167;
        }
        graphics.setColor(90);
        graphics.fillRect(22, selY, 196, 17);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(22, selY, 196, 17);
        font.setPalette(0);
        if (confirming) {
            drawConfirmText();
        } else {
            font.drawText(graphics, getText(33), 120, 145, 3);
            font.drawText(graphics, getText(36), 120, 174, 3);
        }
        // 0xD04 is keys '2' and '8' or codes 1 and 2; with two rows, XOR with 1 toggles between
        // them.
        if ((pressedKeys & 0x00000D04) != 0) {
            confirmChoice ^= 1;
        }
        if ((pressedKeys & 0x00004020) != 0) {
            if (confirmChoice == 0) {
                stateTimer = 0;
                redraw = true;
                confirming = false;
                state = returnState;
            } else if (confirming) {
                exitGame();
                midlet.exitGame();
            } else {
                confirmChoice = 0;
                confirming = true;
            }
        }
        if ((pressedKeys & 0x00010000) != 0 || (pressedKeys & 0x00400000) != 0) {
            redraw = true;
            state = returnState;
        }
    }

    /**
     * Over the carousel (returnState 3) the overlay has four rows: text 33 resumes, 35 opens the
     * version screen (12), 34 goes to the main menu and 36 asks to quit. Over other screens it has
     * three rows: 33, then 34 (main menu, on the detail screen) or 35 (version screen), then 36.
     * Asking to quit starts the confirmation stage, where startChoice 1 keeps the cursor on rows 1
     * and 2: row 1 backs out and row 2 ends the game.
     */
    void drawOverlayMenu() {
        int dialogHeight = 68;
        int startChoice = 0;
        if (returnState == 3) {
            dialogHeight = 83;
        }
        if (returnState == 3) {
            if (redraw) {
                drawMenu(true);
            }
            if (menuIndex < 4) {
                if (returnState == 3) {
                    graphics.setClip(0, 160 - (dialogHeight >> 1) + 10, 240, dialogHeight);
                } else {
                    graphics.setClip(0, 160 - (dialogHeight >> 1), 240, dialogHeight);
                }
                drawGradient();
            } else {
                graphics.setClip(0, 160 - (dialogHeight >> 1), 240, 160 + (dialogHeight >> 1) - 10);
                fillBackground();
            }
        } else if (returnState == 4) {
            graphics.setClip(0, 264, 240, 45);
            fillBackground();
        } else if (returnState == 9) {
            if (redraw) {
                graphics.setClip(0, 0, 240, 320);
                fillBackground();
                backgroundSprite.drawModule(graphics, 1, 120, 0, 0, 0, 0);
                drawCursor();
                redraw = true;
            }
        }
        stateTimer = 1;
        if (returnState == 3) {
            graphics.setClip(0, 160 - (dialogHeight >> 1) + 10, 240, dialogHeight - 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 160 - (dialogHeight >> 1) + 10, 240, dialogHeight - 4);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 160 - (dialogHeight >> 1) + 10, 240, 160 - (dialogHeight >> 1) + 10);
            graphics.drawLine(0, 160 + (dialogHeight >> 1) + 6, 240, 160 + (dialogHeight >> 1) + 6);
        } else {
            graphics.setClip(0, 160 - (dialogHeight >> 1), 240, dialogHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 160 - (dialogHeight >> 1), 240, dialogHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 160 - (dialogHeight >> 1), 240, 160 - (dialogHeight >> 1));
            graphics.drawLine(0, 160 + (dialogHeight >> 1) - 1, 240, 160 + (dialogHeight >> 1) - 1);
        }
        // Highlight boxes sit 7 pixels above the label centres at 139, 158, 177 and 194.
        int selY = 0;
        if (confirmChoice == 0) {
            selY = 132;
        } else if (confirmChoice == 1) {
            selY = 151;
        } else if (confirmChoice == 2) {
            selY = 170;
        } else if (confirmChoice == 3) {
            selY = 187;
        }
        graphics.setColor(90);
        graphics.fillRect(22, selY, 196, 17);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(22, selY, 196, 17);
        font.setPalette(0);
        if (confirming) {
            drawConfirmText();
            startChoice = 1;
        } else {
            font.drawText(graphics, getText(33), 120, 139, 3);
            if (returnState == 9) {
                font.drawText(graphics, getText(34), 120, 158, 3);
            } else {
                font.drawText(graphics, getText(35), 120, 158, 3);
            }
            if (returnState == 3) {
                font.drawText(graphics, getText(34), 120, 177, 3);
                font.drawText(graphics, getText(36), 120, 194, 3);
            } else {
                font.drawText(graphics, getText(36), 120, 177, 3);
            }
        }
        // Next row with wrap-around: the last row is 3 only in the first stage over the carousel
        // and 2 otherwise, and wrapping returns to startChoice.
        if ((pressedKeys & 0x00000900) != 0) {
            if (returnState == 3) {
                if (confirming) {
                    if (confirmChoice == 2) {
                        confirmChoice = startChoice;
                    } else {
                        confirmChoice++;
                    }
                } else {
                    if (confirmChoice == 3) {
                        confirmChoice = startChoice;
                    } else {
                        confirmChoice++;
                    }
                }
            } else {
                if (confirmChoice == 2) {
                    confirmChoice = startChoice;
                } else {
                    confirmChoice++;
                }
            }
        }
        if ((pressedKeys & 0x00000404) != 0) {
            if (returnState == 3) {
                if (confirming) {
                    if (confirmChoice == startChoice) {
                        confirmChoice = 2;
                    } else {
                        confirmChoice--;
                    }
                } else {
                    if (confirmChoice == startChoice) {
                        confirmChoice = 3;
                    } else {
                        confirmChoice--;
                    }
                }
            } else {
                if (confirmChoice == startChoice) {
                    confirmChoice = 2;
                } else {
                    confirmChoice--;
                }
            }
        }
        if ((pressedKeys & 0x00004020) != 0) {
            if (confirmChoice == startChoice && !confirming) {
                stateTimer = 0;
                confirmChoice = startChoice;
                redraw = true;
                state = returnState;
            } else if (confirmChoice == 1) {
                if (confirming) {
                    confirming = false;
                    stateTimer = 0;
                    redraw = true;
                    confirmChoice = 0;
                    state = returnState;
                } else {
                    if (returnState == 9) {
                        stateTimer = 0;
                        confirmChoice = startChoice;
                        redraw = true;
                        state = 2;
                    } else {
                        stateTimer = 0;
                        confirmChoice = startChoice;
                        redraw = true;
                        state = 12;
                    }
                }
            } else if (confirmChoice == 2) {
                if (confirming) {
                    exitGame();
                    midlet.exitGame();
                } else {
                    if (returnState == 3) {
                        stateTimer = 0;
                        confirmChoice = startChoice;
                        redraw = true;
                        state = 2;
                    } else {
                        confirming = true;
                        confirmChoice = 1;
                    }
                }
            } else if (confirmChoice == 3) {
                if (confirming) {
                    exitGame();
                    midlet.exitGame();
                } else {
                    confirming = true;
                    confirmChoice = 1;
                }
            }
        }
        // Code 6 or code -11 closes the overlay from either stage.
        if ((pressedKeys & 0x00010000) != 0 || (pressedKeys & 0x00400000) != 0) {
            confirming = false;
            redraw = true;
            state = returnState;
        }
    }

    /**
     * Confirmation stage: a prompt on row 0 and the two answers on rows 1 and 2, which is why the
     * dialogs start their cursor at 1 or shift their boxes while confirming.
     */
    void drawConfirmText() {
        font.drawText(graphics, getText(19), 120, 139, 3);
        font.drawText(graphics, getText(31), 120, 158, 3);
        font.drawText(graphics, getText(30), 120, 177, 3);
    }

    // Vertical gradient that brightens towards the middle and darkens again below it
    void drawGradient() {
        int fp = 16;
        int start = 0;
        int totalSteps = 64;
        // Values are 16.16 fixed point: step is 320/64 = 5 pixel rows per band.
        int step = (320 << fp) / totalSteps;
        int r = 0 << fp;
        int g = 0 << fp;
        int b = 0 << fp;
        int r2 = 0 << fp;
        int g2 = 57 << fp;
        int b2 = 156 << fp;
        // Per-band increments over 32 bands, kept in fixed point so the middle band reaches
        // 31/32 of the target color.
        int dr = (r2 - r) / (totalSteps >> 1);
        int dg = (g2 - g) / (totalSteps >> 1);
        int db = (b2 - b) / (totalSteps >> 1);
        for (int i = 0; i < totalSteps; i++) {
            // Bands 32 to 63 mirror 31 to 0, so the brightest pair sits around y 155 to 165 and
            // the top and bottom bands are black. Example: band 31 has green 57 * 31 / 32 = 55 and
            // blue 156 * 31 / 32 = 151.
            int t = i > 31 ? totalSteps - i - 1 : i;
            graphics.setColor(0xFF000000
                    | (((r + dr * t) >> fp) << 16)
                    | (((g + dg * t) >> fp) << 8)
                    | (((b + db * t) >> fp) << 0));
            // Each band is one row taller than its 5-row step, so neighbouring bands overlap by a
            // row and no gap appears.
            graphics.fillRect(0, start >> fp, 240, ((start + step) >> fp) - (start >> fp) + 1);
            start += step;
        }
    }

    /**
     * Fills the current clip with dark blue (color 90) and leaves white as the current color for
     * text and frames drawn next.
     */
    void fillBackground() {
        graphics.setColor(90);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFFFF);
    }

    /**
     * Title screen (state 4) for the item at menuIndex; if the font is missing, it first reloads
     * /d1 and the UI and text assets. Text 47 is shown with its %s placeholder replaced by the
     * item's first string. An 8-frame cycle clears the red label box at stateTimer 1 and draws it
     * at 5. Code 7 opens the confirm dialog in its second stage; key '5' or code 5 or 6 opens the
     * launch screen.
     */
    private void updateTitle() {
        if (font == null) {
            loadResource("/d1", true);
            initUi();
            initMenu();
        }
        font.measureText(getText(4));
        int topW = BitmapFont.textWidth;
        font.measureText(getText(16));
        if (topW < BitmapFont.textWidth) {
            topW = BitmapFont.textWidth;
        }
        if (redraw) {
            redraw = false;
            stateTimer = 0;
        }
        if (stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            fillBackground();
            backgroundSprite.drawModule(graphics, 0, 120, 50, 0, 0, 0);
            font.setPalette(1);
            font.drawMultilineText(graphics, getText(46), 120, 220, 3);
            String sel = getText(47).substring(0, getText(47).indexOf("%s"))
                    + getText(54 + (selectedIndex[menuIndex] * 4))
                    + getText(47).substring(getText(47).indexOf("%s") + 2);
            font.drawMultilineText(graphics, sel, 120, 114, 3);
        }
        if (stateTimer == 1) {
            graphics.setClip(120 - (topW >> 1) - 3 - 1, 264, topW + 6 + 2, 35);
            fillBackground();
        }
        if (stateTimer == 5) {
            graphics.setClip(120 - (topW >> 1) - 3 - 1, 264, topW + 6 + 2, 35);
            graphics.setColor(0xFFDB0606);
            graphics.fillRect(120 - (topW >> 1) - 3, 265, topW + 6, 33);
            graphics.setColor(0xFFFFFFFF);
            graphics.drawRect(120 - (topW >> 1) - 3 - 1, 264, topW + 6 + 1, 34);
            font.setPalette(0);
            font.drawText(graphics, getText(4), 120, 267, 17);
            font.drawText(graphics, getText(16), 120, 282, 17);
        }
        stateTimer++;
        stateTimer &= 7;
        // The corner labels, texts 37 and 38, are redrawn every frame at the bottom corners.
        font.drawText(graphics, getText(37), 5, 315, 36);
        font.drawText(graphics, getText(38), 235, 315, 40);
        checkCheatSequence();
        if ((pressedKeys & 0x00008000) != 0) {
            graphics.setClip(120 - (topW >> 1) - 3 - 1, 264, topW + 6 + 2, 35);
            fillBackground();
            confirming = true;
            state = 10;
        } else if (((pressedKeys & 0x00014020) | (pressedKeys & 0x00010000)) != 0) {
            state = 14;
            redraw = true;
            stateTimer = 0;
        }
    }

    /**
     * Spreads asset loading over ticks so the progress bar is repainted between steps; stateTimer
     * picks the step after the bar is drawn, then advances. The bar is stateTimer * 46 / 11 pixels
     * wide, so 5 gives 20. /d2 supplies the arrow and selector sprites (chunks 1 and 2) and the
     * music (chunk 3), and /d3 the character sprites. After the tick that handles stateTimer 11,
     * 12 ticks in all, the main menu opens.
     */
    void updateLoading() {
        if (loadingSprite == null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (font != null && stateTimer <= 10) {
                font.setPalette(0);
                font.drawText(graphics, getText(12), 120, 270, 17);
                graphics.setColor(0xFF005CFE);
                graphics.fillRect(97, 288, 46, 5);
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(98, 289, stateTimer * 46 / 11, 3);
            }
        } else {
            if (redraw) {
                redraw = false;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 240, 12);
                graphics.fillRect(0, 320 - 12, 240, 12);
            }
            if (font != null && stateTimer <= 10) {
                font.setPalette(0);
                font.drawText(graphics, getText(12), 120, 270, 17);
                graphics.setColor(0xFF005CFE);
                graphics.fillRect(97, 288, 46, 5);
                graphics.setColor(0xFFFFFFFF);
                graphics.fillRect(98, 289, stateTimer * 46 / 11, 3);
            }
        }
        switch (stateTimer++) {
            case 0:
                loadResource("/d2", true);
                break;
            case 2:
                arrows = new BitmapFont();
                arrows.loadData(readChunk(1, false), 0);
                selectorSprite = new BitmapFont();
                selectorSprite.loadData(readChunk(2, false), 0);
                break;
            case 3:
                for (int i = 0; i < 1; i++) {
                    // ByteArrayInputStream keeps a reference to the chunk array, so the music
                    // survives closeResource at the next step; playSound resets it before each
                    // use.
                    midiStreams[i] = new ByteArrayInputStream(readChunk(3 + i, false));
                }
                break;
            case 4:
                closeResource();
                break;
            case 5:
                loadResource("/d3", true);
                break;
            case 6:
                characterSprites = new BitmapFont[4];
                for (int i = 0; i < 4; i++) {
                    characterSprites[keyIndexOrder[i]] = new BitmapFont();
                    // Chunk 2 * i goes to slot keyIndexOrder[i], so chunks 0, 2, 4 and 6 land in
                    // slots 0, 2, 3 and 1.
                    characterSprites[keyIndexOrder[i]].loadData(readChunk(1 + (i * 2) - 1, false), 0);
                }
                break;
            case 7:
                closeResource();
                break;
            case 8:
                System.gc();
                break;
            case 10:
                redraw = true;
                break;
        }
        if (stateTimer > 11) {
            state = 2;
            redraw = true;
        }
    }

    /**
     * Shows the loading bar and, on the tick where stateTimer is 6, asks the midlet once to open
     * the update URL. Items 0 to 3 pass their item index from selectedIndex, and item 4 passes 4
     * itself. stateTimer then stays at 7, so the call is not repeated.
     */
    public void updateLaunch() {
        if (font == null) {
            loadResource("/d1", true);
            initUi();
            initMenu();
        }
        drawLoading(stateTimer);
        if (stateTimer == 6) {
            if (menuIndex < 4) {
                midlet.openUpdateUrl(selectedIndex[menuIndex]);
            } else {
                midlet.openUpdateUrl(menuIndex);
            }
        }
        if (stateTimer < 7) {
            stateTimer++;
        }
    }

    /**
     * Stops and frees a player. A started player (Player.STARTED, 400) is stopped and a prefetched
     * one (Player.PREFETCHED, 300) deallocated, then it is closed and its slot cleared. Does
     * nothing when no sound is recorded as playing or index is negative; errors are only printed.
     */
    public void stopSound(int index) {
        if (players == null || playingIndex < 0 || index < 0) {
            return;
        }
        try {
            if (players[index].getState() == 400) {
                players[index].stop();
            }
            if (players[index].getState() == 300) {
                players[index].deallocate();
            }
            playingIndex = -1;
            players[index].close();
            players[index] = null;
        } catch (Exception e) {
            System.out.println("Stop Sound Exception" + e);
        }
    }

    /**
     * Plays MIDI chunk index from its start at full volume (level 100) after stopping the current
     * sound. It plays only when GloftGLMH.paused is true, which updateSplash sets from the key
     * used to leave the splash screen. Failures are printed.
     */
    void playSound(int index) {
        if (!GloftGLMH.paused) {
            return;
        }
        try {
            stopSound(playingIndex);
            midiStreams[index].reset();
            players[index] = Manager.createPlayer(midiStreams[index], "audio/midi");
            players[index].realize();
            players[index].prefetch();
            ((VolumeControl) ((Controllable) players[index]).getControl("VolumeControl")).setLevel(100);
            players[index].start();
            playingIndex = index;
        } catch (Exception e) {
            System.out.println("NR=" + index + "EXCEPTION " + e);
        }
    }

    /**
     * Advances the loading bar one step per tick; drawLoading caps it at 22, and after 31 ticks
     * the exit menu (state 8) takes over.
     */
    void updateProgress() {
        drawLoading(stateTimer++);
        if (stateTimer > 30) {
            state = 8;
        }
    }

    /**
     * Splash screen with text 3 and two corner labels (anchors 36 = BOTTOM | LEFT and 40 = BOTTOM
     * | RIGHT). Code 7, code 6 or code -11 leaves it for the loading screen, and GloftGLMH.paused
     * becomes true only for code 6 or -11. The timers are reset so loading starts from step 0.
     */
    void updateSplash() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        font.setPalette(0);
        font.drawText(graphics, getText(3), 120, 160, 17);
        font.setPalette(0);
        font.drawText(graphics, getText(30), 5, 315, 36);
        font.drawText(graphics, getText(31), 235, 315, 40);
        if ((pressedKeys & 0x00008000) != 0 || (pressedKeys & 0x00010000) != 0 || (pressedKeys & 0x00400000) != 0) {
            GloftGLMH.paused = (pressedKeys & 0x00410000) != 0;
            stepTimer = 0;
            elapsedMs = 0;
            state = 6;
            stateTimer = 0;
        }
    }

    /**
     * Shows text 20, the MIDlet-Version application property and text 21 on a dark blue screen,
     * drawn once per redraw. Code 7 or code -11 returns to returnState, which still names the
     * screen the overlay menu was opened from.
     */
    void updateVersionInfo() {
        int lineCount = 1;
        if (getText(52).trim().length() == 0) {
            lineCount--;
        }
        if (redraw) {
            redraw = false;
            graphics.setColor(90);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            font.setPalette(1);
            font.drawText(graphics, getText(32), 235, 315, 40);
            font.setPalette(1);
            if (infoState == 0) {
                font.drawMultilineText(graphics, getText(20) + (infoState == 0 ? ((MIDlet) GloftGLMH.instance).getAppProperty("MIDlet-Version") : "") + "\n\n" + getText(21), 120, 160, 3);
            }
            stateTimer = 0;
        }
        if ((pressedKeys & 0x00008000) != 0 || (pressedKeys & 0x00400000) != 0) {
            infoState = 0;
            redraw = true;
            stateTimer = 0;
            state = returnState;
        }
    }

    /**
     * Draws a thin bar 84 pixels wide at y 170, filled in proportion to progress out of 22, with
     * text 12 above it on the launch screen, text 17 elsewhere, and text 18 below. The gradient
     * behind is painted only on a full redraw. Example: progress 11 fills (84 - 2) * 11 / 22 = 41
     * pixels.
     */
    void drawLoading(int progress) {
        int total = 22;
        int barWidth = 84;
        if (redraw) {
            graphics.setClip(0, 0, 240, 320);
            drawGradient();
            redraw = false;
        }
        if (progress > total) {
            progress = total;
        }
        graphics.setColor(0xFF0052DE);
        graphics.drawRect(120 - (barWidth >> 1), 170, barWidth, 2);
        graphics.setColor(0xFFFFFFFF);
        graphics.drawLine(120 - (barWidth >> 1) + 1, 171,
                (120 - (barWidth >> 1) + 1) + (barWidth - 2) * progress / total, 171);
        if (font != null) {
            font.setPalette(0);
            if (state == 14) {
                font.drawMultilineText(graphics, getText(12), 120, 150, 3);
            } else {
                font.drawMultilineText(graphics, getText(17), 120, 150, 3);
            }
            font.drawMultilineText(graphics, getText(18), 120, 200, 3);
        }
    }

    /**
     * Detail screen (state 9) for the item at menuIndex: text 1 and the item's first string over
     * the gradient, plus two buttons, text 7 above and text 8 below. Keys '2', '4', '6', '8' or
     * codes 1 to 4 toggle the highlight. Selecting the upper button starts the progress screen
     * towards the exit menu, and the lower one the launch screen. Code 6 opens the overlay menu
     * and code -11 returns to the carousel.
     */
    void updateAbout() {
        if (font == null) {
            initUi();
            initMenu();
        }
        if (redraw) {
            stateTimer = 0;
            redraw = false;
        }
        if (stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            drawGradient();
            drawCursor();
            logoSprite.drawModule(graphics, 0, 120, 25, 0, 0, 0);
            font.setPalette(1);
            font.drawMultilineText(graphics, getText(1) + "\n" + getText(54 + (4 * selectedIndex[menuIndex])), 120, 160, 3);
        }
        stateTimer = 1;
        if (optionIndex == 1) {
            graphics.setColor(90);
            graphics.fillRect(22, 238, 196, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(22, 238, 196, 17);
        } else {
            graphics.setColor(90);
            graphics.fillRect(22, 267, 196, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(22, 267, 196, 17);
        }
        font.setPalette(0);
        font.drawText(graphics, getText(7), 120, 245, 3);
        font.drawText(graphics, getText(8), 120, 274, 3);
        checkCheatSequence();
        if ((pressedKeys & 0x00010000) != 0) {
            redraw = true;
            state = 11;
        } else if ((pressedKeys & 0x00004020) != 0) {
            redraw = true;
            if (optionIndex == 1) {
                state = 5;
            } else {
                state = 14;
                redraw = true;
                stateTimer = 0;
            }
            // The logo sprite is dropped on leaving, since neither the progress nor the launch
            // screen draws it.
            logoSprite = null;
            System.gc();
        } else if (((pressedKeys & 0x00001414) != 0) || ((pressedKeys & 0x00002940) != 0)) {
            redraw = true;
            optionIndex ^= 1;
        } else if ((pressedKeys & 0x00400000) != 0) {
            redraw = true;
            state = 3;
        }
    }
}
