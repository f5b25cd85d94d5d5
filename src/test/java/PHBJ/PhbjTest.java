package PHBJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import emulator.Emulator;

/** The PHBJ demo's jobs, each started from the hub in MicroEmulator and driven by the device's keys. */
public class PhbjTest {
   static final String EM = "PHBJ.EffectManager.";
   static final String STATE = EM + "state";
   static final String MENU = EM + "currentMenu[0]";
   static final String SUB_STATE = EM + "currentState";
   Emulator emulator;

   @After
   public void close() {
      if (emulator != null) {
         emulator.close();
      }
   }

   /** From the hub: loading, the sound question (menu 39) answered no, the main menu (menu 0). */
   Emulator toMainMenu() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.startDemo("PHBJ");
      emulator.expect(MENU, "39", 30000);
      // keys count once the canvas has been shown a moment
      Emulator.sleep(1500);
      emulator.key("DOWN", "SELECT");
      emulator.expect(MENU, "0", 5000);
      return emulator;
   }

   /** Main menu's play (item 357), the stages' screen (state 13), the first level's board (sub-state 0). */
   void toBoard() {
      emulator.key("SELECT");
      emulator.expect(STATE, "13", 5000);
      emulator.key("SELECT");
      waitForPlay();
   }

   /** Waits for the board to take keys (sub-state 0), closing the level's texts and the tutorials on a key (9 is none of the board's). */
   void waitForPlay() {
      long end = System.currentTimeMillis() + 20000;
      for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; quiet++) {
         if (get("dialogType") != -1) {
            emulator.key("9");
            quiet = 0;
         } else if (get("currentState") != 0) {
            quiet = 0;
         }
         Emulator.sleep(200);
      }
      assertEquals(-1, get("dialogType"));
      assertEquals(0, get("currentState"));
   }

   /** The cursor to cell from, a pick, then the key towards its neighbour to. */
   void swap(int from, int to) {
      while (get("cursorCol") != from % 8) {
         emulator.key(get("cursorCol") < from % 8 ? "RIGHT" : "LEFT");
      }
      while (get("cursorRow") != from / 8) {
         emulator.key(get("cursorRow") < from / 8 ? "DOWN" : "UP");
      }
      emulator.key("SELECT");
      assertEquals(1, get("currentState"));
      emulator.key(to - from == 1 ? "RIGHT" : "DOWN");
   }

   int get(String field) {
      return emulator.getInt(EM + field);
   }

   @Test
   public void startsToTheMainMenuWithTheDemoItemsLocked() throws IOException {
      toMainMenu();
      assertEquals("PHBJ.EffectManager", emulator.current());
      assertEquals("false", emulator.get(EM + "hasCoatAllowed"));
      emulator.shot("phbj-menu");
      // play (1), buy (2), then the cursor skips challenge, quick play, help and settings (3..6)
      assertEquals(1, get("cursorIndex"));
      emulator.key("DOWN");
      assertEquals(2, get("cursorIndex"));
      emulator.key("DOWN");
      assertEquals(7, get("cursorIndex"));
      emulator.key("UP");
      assertEquals(2, get("cursorIndex"));
   }

   @Test
   public void playsALevelByTheHintsMove() throws IOException {
      toMainMenu();
      toBoard();
      assertEquals(4, get("state"));
      assertEquals(0, get("score"));
      // the hint comes after some idle seconds: two neighbouring cells that make a match
      long end = System.currentTimeMillis() + 20000;
      int from = 0;
      int to = 0;
      while ((to - from != 1 && to - from != 8) && System.currentTimeMillis() < end) {
         Emulator.sleep(300);
         from = get("fromCell");
         to = get("swapTo");
      }
      assertTrue("no hint", to - from == 1 || to - from == 8);
      emulator.shot("phbj-hint");
      swap(from, to);
      end = System.currentTimeMillis() + 10000;
      while (get("score") == 0 && System.currentTimeMillis() < end) {
         Emulator.sleep(200);
      }
      assertTrue("no score", get("score") > 0);
      waitForPlay();
      emulator.shot("phbj-scored");
      // after the clear and refill every cell holds a gem again
      for (int cell = 0; cell < 56; cell++) {
         int type = get("cellTypes[" + cell + "]");
         assertTrue("cell " + cell + " is " + type, type >= 0);
      }
   }

   @Test
   public void pauseMenuResumesShowsHelpAndQuitsToTheMenu() throws IOException {
      toMainMenu();
      toBoard();
      // an interruption opens the pause menu (menu 63)
      emulator.pause();
      emulator.resume();
      emulator.expect(STATE, "5", 5000);
      assertEquals(63, get("currentMenu[0]"));
      emulator.key("SOFT2");
      emulator.expect(STATE, "4", 5000);
      // the left soft key opens it too; its help (item 29) pages on and goes back to it
      emulator.key("SOFT1");
      emulator.expect(STATE, "5", 5000);
      emulator.key("DOWN", "SELECT");
      emulator.expect(STATE, "18", 5000);
      emulator.key("RIGHT");
      assertEquals(1, get("fadeTimer2"));
      emulator.shot("phbj-help");
      emulator.key("SOFT2");
      emulator.expect(STATE, "5", 5000);
      // quit (item 0) asks (menu 32); yes goes back to the main menu
      emulator.key("DOWN", "SELECT");
      emulator.expect(MENU, "32", 5000);
      emulator.key("SELECT");
      emulator.expect(STATE, "2", 10000);
      assertEquals(0, get("currentMenu[0]"));
   }

   @Test
   public void creditsPageOnAndGoBack() throws IOException {
      toMainMenu();
      // item 6, after play, buy and the question of item 28
      emulator.key("DOWN", "DOWN", "DOWN", "SELECT");
      emulator.expect(STATE, "12", 5000);
      // three pages split by the '*' lines; the first shows the MIDlet's version after its third line
      assertEquals(3, get("itemCount2"));
      assertEquals("1.0.0", emulator.get(EM + "versionString"));
      emulator.shot("phbj-credits");
      emulator.key("RIGHT", "RIGHT");
      assertEquals(2, get("fadeTimer2"));
      emulator.key("RIGHT");
      assertEquals(0, get("fadeTimer2"));
      emulator.key("SOFT2");
      emulator.expect(MENU, "0", 5000);
      assertEquals(2, get("state"));
   }

   @Test
   public void progressIsSavedAndReadBackOnTheNextStart() throws IOException {
      toMainMenu();
      toBoard();
      // the playing time counts a second each 12 frames
      emulator.expect(EM + "clock", "3", 10000);
      // pause menu, exit (item 7), yes: back to the hub, which saves
      emulator.key("SOFT1");
      emulator.expect(STATE, "5", 5000);
      emulator.key("UP", "SELECT");
      emulator.expect(MENU, "45", 5000);
      emulator.key("SELECT");
      emulator.expect(Emulator.HUB + ".state", "4", 10000);
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      emulator.startDemo("PHBJ");
      emulator.expect(MENU, "39", 30000);
      assertTrue(get("clock") >= 3);
   }

   @Test
   public void demoCountdownEndsPlayAndReturnsToTheHub() throws IOException {
      toMainMenu();
      toBoard();
      // it counts from 90 while the board plays, one count each 12 frames of 71 ms
      assertTrue(get("countdown") > 80);
      emulator.expect(Emulator.HUB + ".state", "4", 110000);
      assertEquals(0, get("countdown"));
   }

   @Test
   public void buyOpensTheLinkThroughTheHub() throws IOException {
      toMainMenu();
      emulator.key("DOWN", "SELECT");
      assertTrue(emulator.waitForOutput("following URL: http://localhost/buy/PHBJ", 10000));
   }

   @Test
   public void exitReturnsToTheHub() throws IOException {
      toMainMenu();
      // item 7, the last: up from the first wraps to it; yes (item 46)
      emulator.key("UP", "SELECT");
      emulator.expect(MENU, "45", 5000);
      emulator.key("SELECT");
      emulator.expect(Emulator.HUB + ".state", "4", 10000);
   }
}
