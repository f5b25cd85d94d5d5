/*
 * Starts the game from a GloftGLMH midlet: the constructor stores the midlet and this object
 * statically and bumps a static counter, start2 creates the canvas once, shows it and runs it on a
 * new thread, and destroy sets screen mode 2 and restarts the midlet.
 */
package RF08;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public class Launcher {
   public static long version = 1161981756646125696L;
   static Launcher instance;
   static GameCanvas canvas;
   public static GloftGLMH midlet;

   public Launcher(GloftGLMH owner) {
      midlet = owner;
      instance = this;
      version += 1L;
   }

   public void start2() {
      // A second call finds the canvas already built and starts no second thread.
      if (canvas == null) {
         canvas = new GameCanvas();
         Display.getDisplay(midlet).setCurrent(canvas);
         (new Thread(canvas)).start();
      }

   }

   public void onPause() {
   }

   public void destroy(boolean unconditional) {
      midlet.screenMode = 2;
      midlet.restartGame();
      midlet = null;
      System.gc();
   }
}
