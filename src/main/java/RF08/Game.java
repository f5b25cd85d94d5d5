/*
 * Attract-mode scene driver of the RF08 canvas, written for GameCanvas.cycleDemoStep: it holds the
 * scene being shown and switches to another.
 */
package RF08;

final class Game {
   static final Game instance = new Game();
   /** Scene now shown; cycleDemoStep acts while it is below 9. */
   int sceneIndex;
   /** True while the scene switch is to be done without a transition. */
   boolean cut;

   void setScene(int scene, boolean now) {
      sceneIndex = scene;
      cut = now;
   }
}
