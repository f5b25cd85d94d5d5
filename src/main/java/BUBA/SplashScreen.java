/*
 * Connects the host MIDlet's lifecycle to GameCanvas: start creates and shows the canvas when none
 * exists (otherwise it calls showNotify) and starts the game thread once, pause hides the canvas,
 * and destroy hands control back to the host. stateTrace records each start as S and each pause as
 * P.
 */
package BUBA;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class SplashScreen {
  public static GloftGLMH host;
  boolean paused = false;
  public static String stateTrace = "";

  public SplashScreen(GloftGLMH midlet) {

  host = midlet;
  }

  public SplashScreen() {

  }

  public void start() {
  stateTrace += "S";
  GameCanvas.engine = this;
  if (this.paused) {
  GameCanvas.running = false;
  this.paused = false;
  }

  if (GameCanvas.instance == null) {
  new GameCanvas();
  Display.getDisplay(host).setCurrent(GameCanvas.instance);
  } else {
  GameCanvas.instance.showNotify();
  }
  if (GameCanvas.gameThread == null) {
  GameCanvas.gameThread = new Thread(GameCanvas.instance);
  GameCanvas.gameThread.start();
  GameCanvas.running = false;
  GameCanvas.instance.onStateEvent(GameCanvas.clipBase, 7);
  }
  }

  public void pause() {

  this.paused = true;
  GameCanvas.instance.hideNotify();
  GameCanvas.running = true;
  stateTrace += "P";
  }

  /** The demo's way back to the hub, as destroy does. */
  public void quit(boolean notify) {
    destroy(notify);
  }

  public void destroy(boolean notify) {
  // screenMode is set before restartGame, and host is cleared only after it.
  host.screenMode = 2;
  host.restartGame();
  host = (GloftGLMH)null;
  System.gc();
  }
}
