/*
 * Menu dialogs of the RF08 canvas. Written for the canvas's calls (GameCanvas.setState2): a
 * shared message box raised by show, and numbered list dialogs whose items are filled by open.
 * The canvas screens draw them; this class only holds their state.
 */
package RF08;

final class Dialog {
   /** List dialogs by number; 7 is the level list (screen 134), 8 the level briefing (135). */
   static final Dialog[] instances = new Dialog[9];
   /** The dialog show raised last; null when none is up. */
   static Dialog current;

   static {
      for (int i = 0; i < instances.length; i++) {
         instances[i] = new Dialog();
      }
   }

   /** Item ids of the list, from open; null until opened. */
   int[] items;
   int selected;
   int x;
   int y;
   int text;
   int icon;
   boolean modal;

   /**
    * Raises the message box with string text and icon at x, y, w by h; timeout -1 waits for a
    * key. modal holds the screen behind it, wrap wraps the text, okKey and cancelKey close it.
    */
   static void show(int text, int icon, int x, int y, int w, int h, int timeout, boolean modal, boolean wrap, int okKey, int cancelKey) {
      current = instances[0];
      current.text = text;
      current.icon = icon;
      current.modal = modal;
      current.open(text, 0, x, y);
   }

   /**
    * Fills the list from item first on, with selected highlighted, at x, y (-1 keeps the
    * screen's own place).
    */
   void open(int first, int selected, int x, int y) {
      this.items = new int[]{first};
      this.selected = selected;
      this.x = x;
      this.y = y;
   }
}
