package ASP3;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ASP3 demo: its game is not in this source, so this entry class, like its
 * siblings BUBA.SplashScreen, PHBJ.GameCore and RF08.Launcher, shows a canvas and runs its thread,
 * but the canvas is a plain blank screen that any key leaves through destroy, back to the hub.
 */
public class AppContext {
   static AppContext instance;
   public static GloftGLMH host;
   static Screen canvas;
   boolean paused = false;

   public AppContext(GloftGLMH midlet) {
      host = midlet;
      instance = this;
   }

   public void start() {
      // The first start creates the canvas and its thread; later starts show it again.
      if (canvas == null) {
         canvas = new Screen();
         Display.getDisplay(host).setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         Display.getDisplay(host).setCurrent(canvas);
      }
      this.paused = false;
   }

   public void pause() {
      this.paused = true;
   }

   public void destroy(boolean unconditional) {
      canvas.running = false;
      canvas = null;
      host.screenMode = 2;
      host.restartGame();
      host = null;
      System.gc();
   }

   static class Screen extends Canvas implements Runnable {
      boolean running = true;

      public void run() {
         while (this.running) {
            if (!instance.paused) {
               repaint();
            }
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
         }
      }

      protected void paint(Graphics g) {
         g.setColor(0);
         g.fillRect(0, 0, getWidth(), getHeight());
      }

      protected void keyPressed(int keyCode) {
         if (this.running) {
            instance.destroy(true);
         }
      }
   }
}
