/*
 * Runs the application on the MIDlet lifecycle: picks a language, creates a 240x320 offscreen
 * image, then builds the main GameScreen. Only one screen is live at a time: the GameScreen held
 * in engine, or one of four alternate screens. startApp, pauseApp and destroyApp forward to the
 * first non-null one, checking engine first. Opening an alternate screen drops the engine, and
 * restartGame drops the alternate screen and, depending on screenMode, either rebuilds GameScreen
 * with the closed screen's index or exits.
 */
package SellaNia;

import ASP3.AppContext;
import BUBA.SplashScreen;
import PHBJ.GameCore;
import RF08.Launcher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet utama: memilih bahasa, menyiapkan frame buffer, membuat GameScreen
 * dan meneruskan lifecycle ke layar yang sedang aktif.
 */
public class GloftGLMH extends MIDlet {

    // akhiran property Full-Version-URL- untuk tiap varian
    public static final String[] variantCodes = {"ASP3", "BUBA", "PHBJ", "RF08"};

    /**
     * Set in the constructor before GameScreen is built, so code running during that construction
     * can already reach the MIDlet.
     */
    public static GloftGLMH instance;
    public GameScreen engine;

    public static boolean paused = false;
    public static int loadTimeoutMillis = 60000;

    public static String languageCode; // dari property Language atau locale perangkat
    /**
     * Index into supportedLanguages; it is always set by the end of the constructor.
     */
    public static int languageIndex;

    public Image frameImage = null;
    public Graphics frameGraphics = null;
    public static int screenMode = 0; // menentukan layar berikutnya di restartGame

    public static final String[] supportedLanguages =
            {"SP"};

    /**
     * A permutation of 0 to 3; restartGame reports each alternate screen using the value at that
     * screen's position in variantCodes.
     */
    public static final int[] variantOrder = {0, 2, 3, 1};

    // kebalikan dari variantOrder
    int variantIndex[] = new int[4];

    // layar demo yang sedang aktif
    public AppContext asp3Screen = null;
    public SplashScreen bubaScreen = null;
    public GameCore phbjScreen = null;
    public Launcher rf08Screen = null;

    public GloftGLMH() {
        // Builds the inverse permutation: variantOrder {0,2,3,1} gives variantIndex {0,3,1,2}.
        for (int i = 0; i < 4; i++) {
            variantIndex[variantOrder[i]] = i;
        }

        screenMode = 0;

        // pilih language
        languageIndex = -1;
        // Only the first two letters of the Language property are compared, ignoring case, and
        // properties shorter than two characters are skipped.
        if (getAppProperty("Language") != null && getAppProperty("Language").length() > 1) {
            for (int i = 0; i < supportedLanguages.length; i++) {
                if (getAppProperty("Language").substring(0, 2).toLowerCase().equals(supportedLanguages[i].toLowerCase())) {
                    languageIndex = i;
                    languageCode = supportedLanguages[i];
                    break;
                }
            }
        }
        // When the property gives no match, the first two letters of the device locale are tried
        // the same way.
        if (languageIndex == -1) {
            for (int i = 0; i < supportedLanguages.length; i++) {
                if (System.getProperty("microedition.locale").substring(0, 2).toLowerCase().equals(supportedLanguages[i].toLowerCase())) {
                    languageIndex = i;
                    languageCode = supportedLanguages[i];
                    break;
                }
            }
        }
        // If neither source matches, the first supported language is used.
        if (languageIndex == -1) {
            languageIndex = 0;
            languageCode = supportedLanguages[0];
        }

        instance = this;
        initFrameBuffer();
        engine = new GameScreen(this);
    }

    /**
     * Each show method drops the GameScreen first, so lifecycle calls reach the new screen
     * instead.
     */
    public void showAsp3Screen() {
        releaseScreen();

        asp3Screen = new AppContext(this);
        asp3Screen.start();
    }

    public void showBubaScreen() {
        releaseScreen();

        bubaScreen = new SplashScreen(this);
        bubaScreen.start();
    }

    public void showPhbjScreen() {
        releaseScreen();

        phbjScreen = new GameCore(this);
        phbjScreen.start();
    }

    public void showRf08Screen() {
        releaseScreen();

        rf08Screen = new Launcher(this);
        rf08Screen.start2();
    }

    /**
     * The engine takes priority; the alternate screens are checked in a fixed order, and
     * exceptions are only printed.
     */
    public void startApp() {
        try {
            if (engine != null) {
                engine.restoreDisplay();
            } else if (asp3Screen != null) {
                asp3Screen.start();
            } else if (bubaScreen != null) {
                bubaScreen.start();
            } else if (phbjScreen != null) {
                phbjScreen.start();
            } else if (rf08Screen != null) {
                rf08Screen.start2();
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in startApp");
        }
    }

    public void pauseApp() {
        try {
            if (engine != null) {
                engine.pauseGame();
            } else if (asp3Screen != null) {
                asp3Screen.pause();
            } else if (bubaScreen != null) {
                bubaScreen.pause();
            } else if (phbjScreen != null) {
                phbjScreen.stop();
            } else if (rf08Screen != null) {
                rf08Screen.onPause();
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in pauseApp");
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (engine != null) {
                exitGame();
            } else if (asp3Screen != null) {
                asp3Screen.destroy(unconditional);
            } else if (bubaScreen != null) {
                bubaScreen.destroy(unconditional);
            } else if (phbjScreen != null) {
                phbjScreen.destroy(unconditional);
            } else if (rf08Screen != null) {
                rf08Screen.destroy(unconditional);
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in destroyApp");
        }
    }

    // tutup layar demo, lalu kembali ke GameScreen sesuai screenMode atau keluar
    public void restartGame() {
        // returnTo is -1 when no alternate screen is active, and otherwise matches the screen's
        // variantOrder entry.
        int returnTo;
        if (engine != null) {
            returnTo = -1;
        } else if (asp3Screen != null) {
            returnTo = 0;
        } else if (bubaScreen != null) {
            returnTo = 2;
        } else if (phbjScreen != null) {
            returnTo = 3;
        } else if (rf08Screen != null) {
            returnTo = 1;
        } else {
            returnTo = -1;
        }

        asp3Screen = null;
        bubaScreen = null;
        phbjScreen = null;
        rf08Screen = null;
        System.gc();

        // Screen modes 2 and 3 rebuild GameScreen with the returned index and different starting
        // states; any other mode exits.
        if (screenMode == 2) {
            engine = new GameScreen(this);
            engine.menuIndex = returnTo;
            engine.state = 4;
        } else if (screenMode == 3) {
            engine = new GameScreen(this);
            engine.menuIndex = returnTo;
            engine.state = 14;
        } else {
            exitGame();
        }
    }

    /**
     * Marks the GameScreen as exiting before dropping the reference, then requests garbage
     * collection.
     */
    void releaseScreen() {
        if (engine != null) {
            engine.exiting = true;
            engine = null;
        }
        System.gc();
    }

    void exitGame() {
        releaseScreen();
        notifyDestroyed();
    }

    public Graphics getFrameGraphics() {
        return frameGraphics;
    }

    public Image getFrameImage() {
        return frameImage;
    }

    // buka URL versi penuh untuk varian 0-3, selain itu URL operator, lalu keluar
    void openUpdateUrl(int variant) {
        // If the engine is active, it is shut down and released before the platform request is
        // made.
        if (engine != null) {
            engine.exitGame();
            releaseScreen();
        }

        String strUrl = "";
        if (variant < variantCodes.length) {
            strUrl = getAppProperty("Full-Version-URL-" + variantCodes[variant]);
        } else {
            strUrl = getAppProperty("OPERATOR-URL");
        }

        try {
            // When the property is absent, no request is made, but the MIDlet still ends.
            if (strUrl != null) {
                platformRequest(strUrl);
            }
        } catch (Exception e) {
            System.out.println("Exception " + e + " in cGame.Shop_Update");
        }
        notifyDestroyed();
    }

    void initFrameBuffer() {
        try {
            // If creation fails, frameImage and frameGraphics stay null and the getters return
            // null.
            frameImage = Image.createImage(240, 320);
            frameGraphics = frameImage.getGraphics();
        } catch (Exception e) {
            System.out.println("Exception " + e + " in GloftGLMH()");
        }
    }
}
