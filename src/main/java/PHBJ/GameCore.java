/*
 * Relays the GloftGLMH midlet's lifecycle calls: the constructor publishes the midlet and this
 * object through static fields, start and stop forward to an EffectManager, and destroy sets the
 * midlet's screen mode, restarts it and drops the static reference.
 */
package PHBJ;

import SellaNia.GloftGLMH;

public class GameCore {
   private EffectManager effects;
   public static GameCore instance;
   public static GloftGLMH canvas;

   public static GameCore getInstance() {
      return instance;
   }

   public GameCore(GloftGLMH midlet) {
      canvas = midlet;
      instance = this;
      this.effects = new EffectManager();
   }

   public void start() {
      this.effects.refreshDisplay();
   }

   public void stop() {
      this.effects.pauseGame();
   }

   public void destroy(boolean unconditional) {
      this.effects.resumeIfReady();
      canvas.screenMode = EffectManager.exitMode;
      canvas.restartGame();
      canvas = null;
      System.gc();
   }
}
