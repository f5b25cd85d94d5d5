/*
 * Runs a MIDP game on a single canvas. Its run loop paces frames at about 90 ms and forces a
 * synchronous paint on each one, so paint serves as the per-frame update and render step. paint
 * dispatches on screenState. setState changes that state and zeroes frameTick, which paint
 * increments after every frame, so loadAssets and loadLevel can spread loading across successive
 * frames by switching on the tick. Nearly all state is static and shared with Engine2, Hud, Sprite
 * and Unit, and the drawing helpers use the Graphics that paint stores in screenGraphics. Startup
 * moves from state 1 to state 5 and then to the title screen or a menu, and a match cycles through
 * states 3, 4 and 11.
 */
package RF08;

import SellaNia.GloftGLMH;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so a thread can run this object's own frame loop in run, while the platform
 * calls paint.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public static int isoX;
    public static int isoY;
    /**
     * Keeps run looping; stopEngine clears it, and run then releases the engine.
     */
    private static boolean running = true;
    /**
     * Counts frames spent in the match state; it is compared with Engine2.elapsed and copied into
     * Engine2.lastMoveTime, so its unit is frames, not milliseconds.
     */
    public static long elapsedTime = 0L;
    /**
     * Incremented once per paced frame by run; its low four bits pick every sixteenth frame for a
     * garbage collection.
     */
    public static long frameCounter = 0L;
    /**
     * Starts at 1, so the first paints run the loading screen.
     */
    public static int screenState = 1;
    /**
     * Frames since the last setState; zeroed there and incremented at the end of every paint that
     * completes, so a state set during paint sees tick 1 on its first own frame.
     */
    public static int frameTick = 0;
    public static boolean musicOn = true;
    /**
     * Valid only during paint, which stores the Graphics it receives here so the static drawing
     * helpers can reach it.
     */
    private static Graphics screenGraphics;
    public static boolean animateActors;
    /**
     * Reentrancy guard: set while paint runs. Every exit from paint must clear it, or all later
     * paints return at once.
     */
    static boolean painting;
    public static String[] strings;
    /**
     * Next sprite index for initSprite during loading; it is also added to frameTick for the
     * progress bar, so the bar keeps growing while frameTick is held at 7.
     */
    static int counter;
    static Image tempImage;
    static Graphics backGraphics;
    static byte[][] frameBytes;
    static int[][] cellIndices;
    static int[] cellOffsets;
    static int[] cupShifts;
    static int[][] cellMap;
    static int offsetX;
    static int offsetY;
    public static short[][] mapData;
    public static int cursorY2;
    private static byte[] dataX;
    /**
     * Menu that state 2 opens after the title screen or after a level load; set to 131 when a
     * match ends from state 4.
     */
    public static int nextMenu = 101;
    public static int menuIndex = 0;
    public static int scrollX2 = 0;
    private static Image titleImage;
    private static Image backImage2;
    private static Image backgroundImage;
    private static Image cursorImage;
    private static Image creditsImage;
    private static Sprite barSprites;
    private static Image hudImage;
    private static Image iconImage;
    private static Image buttonImage2;
    private static Image iconSetD;
    private static Image cursorImage2;
    private static Image iconImage2;
    private static Image frameImageC;
    private static Image bannerImage3;
    private static Image bannerImage4;
    private static Image backgroundImage4;
    private static Image background;
    private static Image backImage3;
    private static Image logoImage;
    private static Image fontImage;
    private static Image backImage;
    private static Image buttonImage;
    private static Image frameImageM;
    private static Image frameImageN;
    private static Image frameImageO;
    private static Image frameImageP;
    private static Image bannerImage;
    private static Image frameImageR;
    private static Image frameImageS;
    private static Image backgroundImage2;
    private static Image bannerImage2;
    private static Image[] cursorImages = new Image[2];
    private static Image extraImage;
    static Graphics bufferGraphics;
    static Graphics barGraphics;
    static Graphics backGraphics2;
    public static int menuState = 0;
    public static boolean debugMode = false;
    private static boolean hasSave = false;
    private static boolean busy = false;
    public static byte[] graphicsData;
    public static byte[] formationData;
    public static byte[] perm;
    private static boolean needsRedraw = false;
    private static String alertText;
    private static boolean firstRun = true;
    static byte[][][] animTable;
    /**
     * Holds a single entry, so setState(6) picks only one value.
     */
    private static int[] recentKeys = new int[1];
    public static int menuState2 = 0;
    public static byte difficulty = 0;
    public static int hintCounter = 0;
    public static short[][] collisionData;
    public static short[][] spawnData;
    /**
     * Flipped between 0 and 1 on the options screen; a value of 0 makes canRetreat true when that
     * screen is confirmed.
     */
    private static int comboStreak;
    private static boolean needsLayout = false;
    private static int cursorPos = 0;
    public static boolean paused2 = false;
    public static boolean confirmExit = false;
    /**
     * Set by a toggle in state 9 so the screen is cleared before redrawing; state 10 clears it
     * after one renderFrame.
     */
    private static boolean animatingFlag = false;
    public static int fadeDelay = 10;
    public static int phase;
    /**
     * Countdown length in seconds; 90 gives the visible steps 90 down to 0.
     */
    public static long timeLimit = 90L;
    /**
     * Seconds left in the match countdown, reloaded from timeLimit in state 3 and lowered once per
     * elapsed second in state 4.
     */
    public static long remainingTime;
    /**
     * Wall-clock time of the last countdown step; it is 0 until the countdown first starts.
     */
    public static long lastTickTime = 0L;
    public static int crackLevel;
    public static int limitMinutes;
    public static int chosenLevel;
    public static int chosenTeam;
    protected static int viewX;
    protected static int viewY;
    static byte[] mapData2;
    static Image mapImage;
    static Graphics tempGraphics;
    static Image sideImageA;
    static Image sideImageB;
    /**
     * Eight slots, emptied by releaseImages while the array itself is kept.
     */
    static byte[][] cachedIcons = new byte[8][];
    static int baseIndex = 0;
    static int cameraX;
    static int cameraY;
    static Image[] iconFrames;
    static int difficulty2 = 3;
    static int hintLevel = 2;
    static int speedLevel = 3;
    static boolean resumeFlag = false;
    static int ammoSetting = 4;
    static int mapSetting = 5;
    static int bossPhase;
    public static String captionText = null;
    public static boolean musicOn2 = true;
    public static boolean showHud = true;
    private static boolean enableCheat = true;
    static String defaultLabel = null;
    public static int aiLevel;
    public static int aiTimer;
    static byte[] charWidths = new byte[3];
    static byte[] charOffsets = new byte[3];
    public static int exitCode;
    private static short[] palette2;
    public static int flagBits = 0;
    public static int phase2;
    static byte[] levelData;
    private static boolean canRetreat;
    public static int aiDelay;
    public static boolean canLeave;
    public static boolean gameOver;
    public static boolean cheatMode;
    private static boolean debugMenuOpen;
    /**
     * While set, run only yields and neither paints nor counts frames.
     */
    private static boolean hidden;
    
    // Fixed-point (8-bit) coordinate transform into isoX/isoY.
    public static void convertTouch(final int n, final int n2) {
        // The shift applies to the whole difference because << binds more loosely than - and +,
        // and division by a negative constant truncates toward zero. At n=1392, n2=880 both
        // results are 0. At n=1392, n2=881, isoX is (420 << 8) / -107520 = -1, and isoY is -98304
        // / -107520, which truncates to 0.
        GameCanvas.isoX = ((n2 - 880) * 420 - (n - 1392) * 140 << 8) / -107520;
        GameCanvas.isoY = ((n - 1392) * -128 - (n2 - 880) * 384 << 8) / -107520;
    }
    
    /**
     * Drives the game until running is cleared, then calls shutdownEngine and drops
     * Engine.instance. Each pass yields, waits until at least 90 ms have passed since the previous
     * frame began, then calls repaint and serviceRepaints, so paint completes before frameCounter
     * advances.
     */
    public void run() {
        long n = 0L;
        boolean b = true;
        // b is always true, so this loops while running is true.
        while (GameCanvas.running == b) {
            if (GameCanvas.hidden) {
                Thread.yield();
            }
            else {
                // 0xF masks the low four bits, which are zero on frames 0, 16, 32 and so on.
                if ((GameCanvas.frameCounter & 0xFL) == 0x0L) {
                    Runtime.getRuntime().gc();
                }
                Thread.yield();
                // Spins with yields until 90 ms have passed since n. Because n starts at 0, the
                // first frame never waits, and if the clock reads below n the loop also exits at
                // once.
                while (System.currentTimeMillis() >= n && System.currentTimeMillis() < n + 90L) {
                    Thread.yield();
                }
                // Marks the start of the frame before painting, so time spent in paint counts
                // toward the 90 ms budget.
                n = System.currentTimeMillis();
                // serviceRepaints blocks until the pending paint has run, which keeps one update
                // per loop pass.
                this.repaint();
                this.serviceRepaints();
                ++GameCanvas.frameCounter;
            }
        }
        // Runs on this thread after the loop exits, so teardown never overlaps a paint driven by
        // this loop.
        shutdownEngine();
        Engine.instance = null;
    }
    
    /**
     * Ends the run loop; any exception from stopSound is swallowed so running is still cleared.
     */
    private static void stopEngine() {
        try {
            stopSound();
        }
        catch (Exception ex) {}
        GameCanvas.running = false;
    }
    
    /**
     * Every state change restarts the per-state tick at 0. When this is called inside paint, the
     * increment at the end of paint means the new state's first frame sees tick 1, which is why
     * loadLevel's work begins at case 1.
     */
    public static void setState(final int screenState) {
        GameCanvas.screenState = screenState;
        GameCanvas.frameTick = 0;
        if (screenState == 6) {
            // Fill recentKeys with distinct random values from abs(0, 21), never 13.
            int n = 0;
            // With recentKeys of length 1, the outer loop runs once and the duplicate scan finds
            // nothing, so the first value other than 13 is kept.
            while (n < 1) {
                while (true) {
                    final int value = abs(0, 21);
                    if (value == 13) {
                        continue;
                    }
                    int n2;
                    // Empty-bodied scan that stops at the first earlier slot equal to value, or at
                    // n when there is none.
                    for (n2 = 0; n2 < n && GameCanvas.recentKeys[n2] != value; ++n2) {}
                    if (n2 == n) {
                        GameCanvas.recentKeys[n] = value;
                        ++n;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Resets the clip before filling, since earlier drawing may have narrowed it; 240 by 320 is
     * the screen size used throughout this class.
     */
    private static final void fillScreen(final int color) {
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Performs a whole frame: input, logic and drawing for the current screenState, then it
     * advances frameTick and, while paused2 is set, the units' waitUntil values. A state without a
     * case draws nothing but still advances the tick.
     */
    protected void paint(final Graphics screenGraphics) {
        // Drops a paint that arrives while one is already running, so the shared static state is
        // never stepped twice at once.
        if (GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;
        GameCanvas.screenGraphics = screenGraphics;
        beginFrame();
        switch (GameCanvas.screenState) {
            case 1: {
                fillScreen(0);
                // Tick 0 only loads the loading-screen image and draws no bar; loading work starts
                // at tick 1.
                if (GameCanvas.frameTick == 0) {
                    try {
                        GameCanvas.cursorImage = Image.createImage("/RF08/l1");
                        Runtime.getRuntime().gc();
                        break;
                    }
                    catch (Exception ex) {
                        break;
                    }
                }
                // The bar's progress value is frameTick plus counter, so it keeps rising while
                // sprites load at the held tick 7.
                drawProgressBar(79, 240, 82, GameCanvas.frameTick + GameCanvas.counter, 72);
                loadAssets();
                break;
            }
            case 2: {
                paintScreen();
                break;
            }
            case 3: {
                // State 3 lasts one frame: it sets up the round, reloads the countdown, and hands
                // off to state 11 when gameOver is set, otherwise to state 4.
                startRound();
                GameCanvas.remainingTime = GameCanvas.timeLimit;
                if (GameCanvas.canLeave) {
                    beginTurn();
                }
                if (GameCanvas.gameOver) {
                    // On game over the camera is moved to a fixed point before the state-11 screen
                    // is shown.
                    scrollTo(true, 1760, 928, 0, -1);
                    updateCamera(true);
                    setState(11);
                }
                else {
                    setState(4);
                }
                fillScreen(0);
                break;
            }
            case 4: {
                // Counted only in state 4, so it measures match frames.
                ++GameCanvas.elapsedTime;
                // While the debug menu is open it takes the whole frame, and nothing below runs.
                if (GameCanvas.cheatMode) {
                    updateDebugMenu();
                    if (GameCanvas.debugMenuOpen) {
                        break;
                    }
                }
                if (GameCanvas.phase2 == 6) {
                    if (isKeyPressed(4096)) {
                        Engine2.isAutoFire = false;
                        // With menuState at least 2 the match ends and paint returns early.
                        // painting must be cleared here, and this frame skips the frameTick
                        // increment and the unit wait update at the end.
                        if (GameCanvas.menuState >= 2) {
                            endMatch();
                            GameCanvas.nextMenu = 131;
                            Engine2.isAutoFire = true;
                            GameCanvas.painting = false;
                            return;
                        }
                        // Otherwise the round restarts through state 3.
                        GameCanvas.phase2 = 0;
                        setState(3);
                    }
                }
                else if (isKeyPressed(8192) && Engine2.phase != 12 && Engine2.phase != 13 && Engine2.phase != 14 && Engine2.phase != 15 && Engine2.phase != 16 && Engine2.phase != 17 && Engine2.phase != 18 && Engine2.phase != 9 && (Engine2.phase != 1 || Engine2.subState != 0) && Engine2.subState != 1) {
                    // Leaving for the pause menu is refused in Engine2 phases 9 and 12 to 18,
                    // whenever subState is 1, and in phase 1 with subState 0. Sound is stopped
                    // first, and any failure there is ignored.
                    try {
                        stopSound();
                    }
                    catch (Exception ex2) {}
                    // The switch to state 2 takes effect on the next frame; the rest of this
                    // state-4 frame still runs below.
                    setState(2);
                    setState2(3);
                    GameCanvas.paused2 = true;
                    GameCanvas.confirmExit = false;
                }
                // The same key in Engine2 phase 0 turns autoFire back on and clears bit 0x2000 of
                // flagBits.
                if (GameCanvas.phase2 == 6 && !Engine2.isAutoFire && isKeyPressed(8192) && Engine2.phase == 0) {
                    Engine2.isAutoFire = true;
                    GameCanvas.flagBits &= ~0x2000;
                }
                // Steps Engine2's state machine; if that moved the screen to state 5, paint stops
                // here and clears painting itself.
                if (!Engine2.isAutoFire && GameCanvas.phase2 == 6 && (Engine2.phase == 0 || (Engine2.phase == 2 && Engine2.subState == 5) || Engine2.phase == 1 || Engine2.phase == 10)) {
                    Engine2.runStateMachine();
                    if (GameCanvas.screenState == 5) {
                        GameCanvas.painting = false;
                        return;
                    }
                }
                // While autoFire is set, the world is drawn without updateTimer, updateAndRender
                // or updateCamera, and the break skips the countdown below.
                if (Engine2.isAutoFire && GameCanvas.screenState != 5) {
                    // The key leaves this mode once elapsedTime has passed Engine2.elapsed. When
                    // enemyY is 414 or 403, it also needs phase2 equal to 6.
                    if ((GameCanvas.elapsedTime > Engine2.elapsed && isKeyPressed(8192) && Engine2.enemyY != 414 && Engine2.enemyY != 403) || (isKeyPressed(8192) && GameCanvas.phase2 == 6 && (Engine2.enemyY == 414 || Engine2.enemyY == 403))) {
                        Engine2.isAutoFire = false;
                        // lastMoveTime takes the same frame units as elapsedTime.
                        Engine2.lastMoveTime = GameCanvas.elapsedTime;
                        updateStatusText();
                    }
                    drawAroundCamera(GameCanvas.viewX, GameCanvas.viewY);
                    this.updateSlider();
                    drawScene();
                    // difficulty2 picks the overlay: 1 draws through updateRain, 2 through
                    // drawStreaks, and other values draw none.
                    if (GameCanvas.difficulty2 == 1) {
                        updateRain();
                    }
                    else if (GameCanvas.difficulty2 == 2) {
                        drawStreaks();
                    }
                    drawMessageBox();
                    break;
                }
                // Normal match frame: state is updated first, then the camera moves, then drawing
                // happens around viewX and viewY.
                updateTimer();
                updateAndRender();
                updateCamera(false);
                drawAroundCamera(GameCanvas.viewX, GameCanvas.viewY);
                // animateActors is true only while updateSlider and drawScene run on this path.
                GameCanvas.animateActors = true;
                this.updateSlider();
                drawScene();
                GameCanvas.animateActors = false;
                // The radar shows only when enableCheat is set, phase is not 99, phase2 is neither
                // 2 nor 6, and Engine2 is in phase 0 with phase2 not 5, in phases 1 to 7, or in
                // phase 8 with subState 9.
                if (GameCanvas.enableCheat && GameCanvas.phase != 99) {
                    if (((Engine2.phase == 0 && GameCanvas.phase2 != 5) || (Engine2.phase <= 7 && Engine2.phase > 0) || (Engine2.phase == 8 && Engine2.subState == 9)) && GameCanvas.phase2 != 2 && GameCanvas.phase2 != 6) {
                        drawRadar();
                    }
                }
                // The countdown runs and is shown only in Engine2 phases 0 to 8.
                if (Engine2.phase == 0 || Engine2.phase == 1 || Engine2.phase == 2 || Engine2.phase == 3 || Engine2.phase == 4 || Engine2.phase == 5 || Engine2.phase == 6 || Engine2.phase == 7 || Engine2.phase == 8) {
                    // First countdown frame: remainingTime still equals timeLimit and no tick has
                    // been recorded, so timing starts now.
                    if (GameCanvas.remainingTime == GameCanvas.timeLimit && GameCanvas.lastTickTime == 0L) {
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    }
                    drawText(GameCanvas.screenGraphics, String.valueOf(new StringBuffer().append(GameCanvas.strings[563]).append(GameCanvas.remainingTime)), 90, 10, 1, 1, 2);
                    // Steps by wall-clock seconds, at most once per frame. With timeLimit 90,
                    // remainingTime reaches -1 about 91 seconds after the first tick, and
                    // shutdownEngine is then called.
                    if (System.currentTimeMillis() - GameCanvas.lastTickTime > 1000L) {
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                        --GameCanvas.remainingTime;
                        if (GameCanvas.remainingTime < 0L) {
                            shutdownEngine();
                        }
                    }
                }
                // The HUD layer draws in phases 0 to 2, when subState exceeds 5, or for message
                // ids from 10010. The overlay also needs showHud and a phase other than 5 or 8.
                if (Engine2.phase == 0 || Engine2.phase == 1 || Engine2.phase == 2 || Engine2.subState > 5 || Engine2.messageId >= 10010) {
                    Hud.hudLayer.draw(GameCanvas.screenGraphics, GameCanvas.viewX, GameCanvas.viewY, Unit.leader);
                    if (GameCanvas.showHud && Engine2.phase != 8 && Engine2.phase != 5) {
                        Hud.overlayLayer.draw(GameCanvas.screenGraphics, GameCanvas.viewX, GameCanvas.viewY, Engine2.cursorUnit);
                    }
                }
                updateKeys();
                updateActors();
                drawParticles();
                flushPending();
                if (Engine2.phase == 0 && GameCanvas.frameTick % 300 == 150 && GameCanvas.phase2 == 0) {
                    break;
                }
                break;
            }
            case 5: {
                // Each frame runs one loadLevel step for the current tick and then draws the
                // progress display.
                loadLevel();
                drawProgress();
                break;
            }
            case 6: {
                processState();
                renderFrame();
                break;
            }
            case 8: {
                GameCanvas.screenGraphics.drawImage(GameCanvas.titleImage, 0, 0, 0);
                drawText(GameCanvas.screenGraphics, "\u00a9 2007 EXAMPLE STUDIO", 120, 320 + GameCanvas.charOffsets[2], 2, 10, 4);
                final int n3 = 0;
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(9276308);
                // The strip is 14 pixels tall and sits 15 pixels plus charWidths[2] above the
                // bottom edge, shifted by charOffsets[2].
                GameCanvas.screenGraphics.fillRect(0, 320 - GameCanvas.charWidths[2] - 1 - 14 + n3 + GameCanvas.charOffsets[2], 240, 14);
                final int n4 = GameCanvas.charWidths[2] * 5 / 2;
                final int n5 = 299 + n3;
                // Blinks the prompt: it is drawn on ticks whose remainder modulo 10 is 0 to 4, so
                // at 90 ms per frame it is visible for about 450 ms of every 900 ms.
                if (GameCanvas.frameTick % 10 < 5) {
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[344], 120, n5, 2, 2, 0);
                }
                // Any key opens the menu held in nextMenu, and the title and background images are
                // dropped so their memory can be reclaimed.
                if (anyKeyDown()) {
                    setState(2);
                    setState2(GameCanvas.nextMenu);
                    GameCanvas.titleImage = null;
                    GameCanvas.backgroundImage = null;
                    updateStatusText();
                    break;
                }
                break;
            }
            case 9: {
                // After a toggle the whole screen is cleared first, to white when paused2 is set
                // and to 5133 otherwise.
                if (GameCanvas.animatingFlag) {
                    if (GameCanvas.paused2) {
                        fillScreen(16777215);
                    }
                    else {
                        fillScreen(5133);
                    }
                }
                drawOptionsPanel();
                // Key value 17 flips comboStreak: 1 - 0 gives 1, and 1 - 1 gives 0.
                if (isKeyPressed(17)) {
                    GameCanvas.comboStreak = 1 - GameCanvas.comboStreak;
                    GameCanvas.animatingFlag = true;
                }
                // Confirm: canRetreat records whether comboStreak is 0, then the title screen is
                // shown and musicOn is cleared after playSound2(10).
                if (isKeyPressed(8448)) {
                    GameCanvas.canRetreat = (GameCanvas.comboStreak == 0);
                    setState(8);
                    playSound2(10);
                    GameCanvas.musicOn = false;
                    break;
                }
                break;
            }
            case 10: {
                // Key value 256 frees animTable and starts the round through state 3.
                if (isKeyPressed(256)) {
                    GameCanvas.animTable = null;
                    setState(3);
                }
                if (GameCanvas.animatingFlag) {
                    GameCanvas.animatingFlag = false;
                    renderFrame();
                }
                // Uses the same 5-of-10 blink as the title prompt; on the off frames the strip
                // from y 299 down is painted over instead.
                if (GameCanvas.frameTick % 10 < 5) {
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[345], 120, 299, 2, 2, 0);
                    break;
                }
                GameCanvas.screenGraphics.setColor(5133);
                GameCanvas.screenGraphics.fillRect(0, 299, 240, 320);
                break;
            }
            case 11: {
                // A replay shows particles, otherwise the menu frame is drawn; black bars 40
                // pixels high then cover the top and bottom.
                if (Engine2.isReplay) {
                    drawParticles();
                }
                else {
                    drawMenuFrame(true);
                }
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 40);
                GameCanvas.screenGraphics.fillRect(0, 280, 240, 40);
                drawCommandBar(224, false);
                // Key value 4352 returns to the match with Engine2.subState 4, and sprite sheet
                // 8's images are dropped first.
                if (isKeyPressed(4352)) {
                    if (Sprite.sheets[8].images != null) {
                        Sprite.sheets[8].images = null;
                    }
                    GameCanvas.gameOver = false;
                    Engine2.subState = 4;
                    Engine2.isReplay = false;
                    setState(4);
                    break;
                }
                break;
            }
            case 12: {
                fillScreen(0);
                // Tick 1 loads the image, and that frame draws only the black fill.
                if (GameCanvas.frameTick == 1) {
                    try {
                        GameCanvas.creditsImage = Image.createImage("/RF08/ub");
                        break;
                    }
                    catch (IOException ex4) {
                        ex4.printStackTrace();
                        break;
                    }
                }
                // The credits stay up through tick 36, about 3.3 seconds at 90 ms per frame; after
                // that come state 9 and the release of the image.
                if (GameCanvas.frameTick <= 36) {
                    GameCanvas.screenGraphics.drawImage(GameCanvas.creditsImage, 120, 160, 3);
                    drawText(GameCanvas.screenGraphics, GameCanvas.strings[475], 120, 245, 2, 2, 0);
                    drawText(GameCanvas.screenGraphics, "www.game.example", 120, 258, 2, 2, 0);
                    break;
                }
                if (GameCanvas.frameTick > 36) {
                    setState(9);
                    GameCanvas.creditsImage = null;
                }
                break;
            }
        }
        // Catches frames that just switched into state 3 from case 4 or case 10, so the next round
        // starts from a black screen.
        if (GameCanvas.screenState == 3) {
            fillScreen(0);
        }
        // setState inside the switch zeroes the tick, and this increment makes it 1.
        ++GameCanvas.frameTick;
        // While paused2 is set, each of the 11 units in both Engine2.active2 and Engine2.activeAi
        // has waitUntil raised by one per frame. Both arrays must hold 11 non-null units.
        if (GameCanvas.paused2) {
            for (int n6 = 0; n6 < 11; ++n6) {
                final Unit[] units = Engine2.active2.units;
                final int n7 = n6;
                ++units[n7].waitUntil;
                final Unit[] units2 = Engine2.activeAi.units;
                final int n8 = n6;
                ++units2[n8].waitUntil;
            }
        }
        GameCanvas.painting = false;
    }
    
    /**
     * Loading-screen steps keyed to frameTick, one step per frame: strings and frames at tick 1,
     * title images at 2, Hud at 5, 25 sprites at 7, resource chunks 2 to 8 at 34, saved data and
     * defaults at 36, then state 5 at 42. Ticks without a case only collect garbage and sleep 10
     * ms. Any exception is printed, and loading continues at the next tick.
     */
    private static void loadAssets() {
        try {
            switch (GameCanvas.frameTick) {
                case 1: {
                    loadStrings(false);
                    loadFrames();
                    break;
                }
                case 2: {
                    GameCanvas.titleImage = loadImage(GameCanvas.strings[560], 0, false);
                    GameCanvas.backImage2 = loadImage(GameCanvas.strings[549], 0, true);
                    break;
                }
                case 3: {
                    break;
                }
                case 5: {
                    Hud.init();
                    break;
                }
                case 7: {
                    // Holds the tick: decrementing here cancels paint's increment, so tick 7
                    // repeats with counter 0 to 24, running one initSprite per frame.
                    if (GameCanvas.counter < 25) {
                        --GameCanvas.frameTick;
                        initSprite(GameCanvas.counter++);
                        break;
                    }
                    finishSprites();
                    GameCanvas.counter = 0;
                    // 32 becomes 33 after paint's increment, a filler tick, and 34 comes next.
                    GameCanvas.frameTick = 32;
                    break;
                }
                case 34: {
                    // Reads into a fixed 1783-byte buffer; loadLevel rereads the same resource for
                    // chunks 0 and 1.
                    final byte[] array = new byte[1783];
                    loadResources("/RF08/a", array);
                    parseChunk(array, 2);
                    parseChunk(array, 3);
                    parseChunk(array, 4);
                    parseChunk(array, 5);
                    parseChunk(array, 6);
                    parseChunk(array, 7);
                    parseChunk(array, 8);
                    GameCanvas.graphicsData = new byte[42];
                    GameCanvas.perm = new byte[42];
                    GameCanvas.formationData = new byte[12];
                    // Both halves of graphicsData and perm, indices 0 to 20 and 21 to 41, get the
                    // identity 0 to 20; for example, index 3 and index 24 both hold 3.
                    for (byte b = 0; b < 21; ++b) {
                        final byte[] graphicsData = GameCanvas.graphicsData;
                        final byte[] perm = GameCanvas.perm;
                        final byte[] graphicsData2 = GameCanvas.graphicsData;
                        final byte b2 = (byte)(b + 21);
                        final byte b3 = b;
                        graphicsData2[b2] = b3;
                        perm[b2] = b3;
                        perm[b] = (graphicsData[b] = b);
                    }
                    // All 12 entries of formationData start at -1, set in pairs n and n + 6.
                    for (byte b4 = 0; b4 < 6; ++b4) {
                        final byte[] formationData = GameCanvas.formationData;
                        final byte[] formationData2 = GameCanvas.formationData;
                        final byte n = b4;
                        final byte b5 = -1;
                        formationData2[n + 6] = b5;
                        formationData[n] = b5;
                    }
                    break;
                }
                case 36: {
                    resetAttackCounters();
                    GameCanvas.aiDelay = 1;
                    // saveOrLoadGame(false) runs before resetState and resetDefaults in this step.
                    saveOrLoadGame(false);
                    resetState();
                    resetDefaults();
                    accessLockRecord(false);
                    break;
                }
                case 42: {
                    // setState zeroes frameTick, so loadLevel begins at tick 1 on the next frame.
                    setState(5);
                    GameCanvas.comboStreak = 1;
                    break;
                }
                default: {
                    Runtime.getRuntime().gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Restores option defaults. mapSetting becomes 0 here although its field starts at 5, and
     * cursorPos returns to 0.
     */
    private static void resetDefaults() {
        GameCanvas.speedLevel = 3;
        GameCanvas.difficulty2 = 3;
        GameCanvas.hintLevel = 2;
        GameCanvas.ammoSetting = 4;
        GameCanvas.aiDelay = 1;
        GameCanvas.mapSetting = 0;
        GameCanvas.cursorPos = 0;
        GameCanvas.musicOn2 = true;
    }
    
    /**
     * Level-loading steps keyed to frameTick, run one per frame by state 5: release old assets at
     * 1, allocate cell tables at 3, match data at 7, images at 11, 23 and 25, chunks 0 and 1 at
     * 27, match flags at 29, and the exit to the title screen or a menu at 31. The other ticks
     * only pace the load, and unlisted ones also collect garbage and sleep 10 ms.
     */
    private static void loadLevel() {
        try {
            switch (GameCanvas.frameTick) {
                case 1: {
                    releaseImages();
                    break;
                }
                case 3: {
                    // Seven-entry tables are allocated here; cellMap is released again at tick 25.
                    GameCanvas.cellMap = new int[4][256];
                    GameCanvas.frameBytes = new byte[7][];
                    GameCanvas.cellIndices = new int[7][];
                    GameCanvas.cupShifts = new int[7];
                    GameCanvas.cellOffsets = new int[7];
                    break;
                }
                case 5: {
                    if (!GameCanvas.firstRun) {}
                    break;
                }
                case 7: {
                    initMatchData();
                    break;
                }
                case 9:
                case 13:
                case 15:
                case 19:
                case 21: {
                    break;
                }
                case 11: {
                    // All fourteen paths come from the string table loaded by loadAssets, so that
                    // table must exist by this tick.
                    GameCanvas.hudImage = loadImage(GameCanvas.strings[529], 0);
                    GameCanvas.iconImage = loadImage(GameCanvas.strings[530], 0);
                    GameCanvas.buttonImage2 = loadImage(GameCanvas.strings[531], 0);
                    GameCanvas.iconSetD = loadImage(GameCanvas.strings[532], 0);
                    GameCanvas.cursorImage2 = loadImage(GameCanvas.strings[533], 0);
                    GameCanvas.iconImage2 = loadImage(GameCanvas.strings[534], 0);
                    GameCanvas.frameImageC = loadImage(GameCanvas.strings[535], 0);
                    GameCanvas.buttonImage = loadImage(GameCanvas.strings[542], 0);
                    GameCanvas.frameImageM = loadImage(GameCanvas.strings[543], 0);
                    GameCanvas.frameImageN = loadImage(GameCanvas.strings[544], 0);
                    GameCanvas.frameImageO = loadImage(GameCanvas.strings[545], 0);
                    GameCanvas.frameImageP = loadImage(GameCanvas.strings[546], 0);
                    GameCanvas.bannerImage = loadImage(GameCanvas.strings[547], 0);
                    GameCanvas.frameImageR = loadImage(GameCanvas.strings[548], 0);
                    break;
                }
                case 23: {
                    GameCanvas.backImage = loadImage(GameCanvas.strings[541], 0);
                    break;
                }
                case 25: {
                    GameCanvas.backgroundImage2 = loadImage(GameCanvas.strings[519], 0);
                    GameCanvas.cellMap = null;
                    break;
                }
                case 27: {
                    final byte[] array = new byte[1783];
                    loadResources("/RF08/a", array);
                    parseChunk(array, 0);
                    parseChunk(array, 1);
                    break;
                }
                case 29: {
                    // Per-match flags are reset before the loader exits; teamSize 11 matches the
                    // 11-unit loops elsewhere in this class.
                    GameCanvas.phase2 = 0;
                    Engine2.teamSize = 11;
                    Engine2.isDucking = false;
                    Engine2.flipped = false;
                    Engine2.canRetreat = true;
                    Engine2.engaged = false;
                    Engine2.attacking = false;
                    break;
                }
                case 31: {
                    GameCanvas.paused2 = false;
                    // First load only: shows the title screen, drops the loading-screen image from
                    // state 1, and clears firstRun so later loads take the other branch.
                    if (GameCanvas.firstRun) {
                        final GloftGLMH midlet = Engine.midlet;
                        // canRetreat is taken from GloftGLMH's static paused flag.
                        GameCanvas.canRetreat = GloftGLMH.paused;
                        setState(8);
                        playSound2(10);
                        GameCanvas.musicOn = false;
                        GameCanvas.firstRun = false;
                        GameCanvas.cursorImage = null;
                        Runtime.getRuntime().gc();
                        break;
                    }
                    // Later loads reset all 11 units of both teams to state 0, guarded only by a
                    // check on the first unit of active2. The menu in nextMenu then opens, with
                    // speedLevel forced to 1 when resumeFlag is set.
                    if (Engine2.active2 != null && Engine2.active2.units[0] != null) {
                        for (int n = 0; n < 11; ++n) {
                            final Unit unit = Engine2.active2.units[n];
                            Engine2.activeAi.units[n].state = 0;
                            unit.state = 0;
                        }
                    }
                    setState(2);
                    if (GameCanvas.resumeFlag) {
                        GameCanvas.speedLevel = 1;
                    }
                    setState2(GameCanvas.nextMenu);
                    break;
                }
                default: {
                    Runtime.getRuntime().gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops references to level images, graphics, tables and strings and clears several sprite
     * sheets, so garbage collection can reclaim them before loadLevel loads the next set. The gc
     * call and 10 ms sleep give the collector a chance to run. Exceptions are printed, and loading
     * carries on.
     */
    private static void releaseImages() {
        try {
            GameCanvas.backgroundImage2 = null;
            GameCanvas.extraImage = null;
            GameCanvas.bannerImage2 = null;
            GameCanvas.frameBytes = null;
            GameCanvas.cellIndices = null;
            GameCanvas.cellOffsets = null;
            GameCanvas.cupShifts = null;
            // Sheets 1, 3, 15, 18, 20 and 21 are cleared only when present; sheet 7 keeps its
            // object and loses only its images.
            if (Sprite.sheets[1] != null) {
                Sprite.sheets[1].clear();
            }
            if (Sprite.sheets[3] != null) {
                Sprite.sheets[3].clear();
            }
            if (Sprite.sheets[20] != null) {
                Sprite.sheets[20].clear();
            }
            if (Sprite.sheets[21] != null) {
                Sprite.sheets[21].clear();
            }
            if (Sprite.sheets[15] != null) {
                Sprite.sheets[15].clear();
            }
            if (Sprite.sheets[18] != null) {
                Sprite.sheets[18].clear();
            }
            if (Sprite.sheets[7].images != null) {
                Sprite.sheets[7].images = null;
            }
            if (GameCanvas.barSprites != null) {
                GameCanvas.barSprites.clear();
            }
            Sprite.bitmaps = null;
            GameCanvas.iconFrames = null;
            GameCanvas.mapData = null;
            GameCanvas.collisionData = null;
            GameCanvas.spawnData = null;
            GameCanvas.background = null;
            GameCanvas.hudImage = null;
            GameCanvas.backImage = null;
            GameCanvas.fontImage = null;
            GameCanvas.logoImage = null;
            GameCanvas.backImage3 = null;
            GameCanvas.iconImage = null;
            GameCanvas.buttonImage2 = null;
            GameCanvas.iconSetD = null;
            GameCanvas.cursorImage2 = null;
            GameCanvas.iconImage2 = null;
            GameCanvas.frameImageC = null;
            GameCanvas.backGraphics2 = null;
            GameCanvas.buttonImage = null;
            GameCanvas.frameImageM = null;
            GameCanvas.frameImageN = null;
            GameCanvas.frameImageO = null;
            GameCanvas.frameImageP = null;
            GameCanvas.bannerImage = null;
            GameCanvas.frameImageR = null;
            GameCanvas.frameImageS = null;
            GameCanvas.backgroundImage4 = null;
            GameCanvas.bannerImage4 = null;
            GameCanvas.mapData2 = null;
            GameCanvas.mapImage = null;
            GameCanvas.tempGraphics = null;
            GameCanvas.sideImageA = null;
            GameCanvas.sideImageB = null;
            GameCanvas.bannerImage4 = null;
            GameCanvas.bufferGraphics = null;
            GameCanvas.backgroundImage4 = null;
            GameCanvas.barGraphics = null;
            GameCanvas.tempImage = null;
            GameCanvas.backGraphics = null;
            GameCanvas.levelData = null;
            GameCanvas.palette2 = null;
            GameCanvas.defaultLabel = null;
            GameCanvas.captionText = null;
            GameCanvas.alertText = null;
            // The array stays allocated, so its eight slots can be refilled later.
            for (int n = 0; n < 8; ++n) {
                GameCanvas.cachedIcons[n] = null;
            }
            Runtime.getRuntime().gc();
            Thread.sleep(10L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
