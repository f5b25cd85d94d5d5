package RF08;

import static emulator.Emulator.HUB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import emulator.Emulator;

/** The RF08 demo's jobs, each started from the hub in MicroEmulator and driven by the device's keys. */
public class Rf08Test {
   static final String CANVAS = "RF08.GameCanvas";
   static final String STATE = CANVAS + ".screenState";
   static final String MENU = CANVAS + ".levelId";
   static final String ROW = CANVAS + ".comboStreak";
   static final String PHASE = "RF08.GameState.phase";
   Emulator emulator;

   @After
   public void close() {
      if (emulator != null) {
         emulator.close();
      }
   }

   /** Presses key until path reads value (a press made while a screen is still being built is not seen). */
   void press(String key, String path, String value) {
      for (int i = 0; i < 4 && !emulator.waitFor(path, value, 0); i++) {
         emulator.key(key);
         if (emulator.waitFor(path, value, 1500)) {
            return;
         }
      }
      emulator.expect(path, value, 1000);
   }

   /** From the hub to RF08's main menu: boot loading (state 1), title (state 8), any key, menu 101. */
   void toMainMenu() {
      emulator.startDemo("RF08");
      emulator.expect(STATE, "8", 40000);
      press("5", MENU, "101");
      emulator.expect(STATE, "2", 1000);
      emulator.sleep(500);
   }

   /** Main menu row 0: the team grid (103), team 0 against team 2, preview 104, settings 102. */
   void toSettings() {
      press("SELECT", MENU, "103");
      emulator.key("RIGHT");
      emulator.expect(CANVAS + ".blankSlots[0]", "1", 2000);
      // team 1 is locked: the pick is refused
      emulator.key("SELECT");
      assertEquals("0", emulator.get(CANVAS + ".selectedIndex"));
      emulator.key("LEFT", "SELECT");
      emulator.expect(CANVAS + ".selectedIndex", "1", 2000);
      while (!emulator.get(CANVAS + ".blankSlots[1]").equals("2")) {
         emulator.key("LEFT");
      }
      press("SELECT", MENU, "104");
      assertEquals("0", emulator.get(CANVAS + ".blankSlots[0]"));
      press("SELECT", MENU, "102");
   }

   /** Settings, formation (105), line-up (51), loading (6), pre-match (10), kick-off line-up to open play. */
   void toOpenPlay() {
      press("SELECT", MENU, "105");
      press("SELECT", MENU, "51");
      press("SELECT", STATE, "6");
      emulator.expect(STATE, "10", 30000);
      press("SELECT", STATE, "4");
      // the ceremony (phases 11-18) is skipped stage by stage; kick-off is set piece 2
      for (int i = 0; i < 20 && !emulator.get(PHASE).equals("2"); i++) {
         emulator.key("SELECT");
      }
      emulator.expect(PHASE, "2", 3000);
      emulator.expect("RF08.GameState.defaultLine", "5", 5000);
      // the kick-off pass starts open play
      press("SELECT", PHASE, "0");
   }

   @Test
   public void bootsThroughLoadingAndTitleToTheMainMenu() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.startDemo("RF08");
      emulator.expect(STATE, "1", 5000);
      emulator.expect(STATE, "8", 40000);
      emulator.shot("rf08-title");
      press("5", MENU, "101");
      emulator.shot("rf08-menu");
      assertEquals(CANVAS, emulator.current());
      // the lock record is made at the first start with its nine notices pending
      assertEquals("511", emulator.get(CANVAS + ".bitMask"));
   }

   @Test
   public void quickMatchPlaysByKeysUntilTheDemoClockReturnsToTheHub() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      toOpenPlay();
      emulator.shot("rf08-match");
      // the kick-off pass made the receiver the controlled player; he runs with the ball under the
      // keys until it crosses the touch line: out of play, the other side's throw-in (set piece
      // 3), then open play again
      String ball = emulator.get("RF08.Actor.playerActor.posX");
      for (int i = 0; i < 15 && !emulator.get(PHASE).equals("3"); i++) {
         emulator.hold("RIGHT", 1500);
      }
      emulator.expect(PHASE, "3", 3000);
      assertNotEquals(ball, emulator.get("RF08.Actor.playerActor.posX"));
      emulator.expect("RF08.GameState.activeLane", "1", 1000);
      emulator.expect(PHASE, "0", 20000);
      // the CPU side plays on its own until the 90-second demo clock ends the match and the demo
      int left = emulator.getInt(CANVAS + ".remainingTime");
      assertTrue(left > 0 && left <= 90);
      String cpu = emulator.get("RF08.GameState.activeAi.units[9].posX") + emulator.get("RF08.GameState.activeAi.units[9].posY");
      java.util.Set<String> phases = new java.util.TreeSet<String>();
      boolean cpuMoved = false;
      long end = System.currentTimeMillis() + (left + 15) * 1000L;
      while (System.currentTimeMillis() < end && emulator.get(CANVAS + ".running").equals("true")) {
         try {
            phases.add(emulator.get(PHASE));
            cpuMoved |= !cpu.equals(emulator.get("RF08.GameState.activeAi.units[9].posX") + emulator.get("RF08.GameState.activeAi.units[9].posY"));
         } catch (IllegalStateException e) {
            // the demo ended between two reads
         }
         emulator.sleep(500);
      }
      System.out.println("RF08 match: phases " + phases);
      assertTrue(cpuMoved);
      emulator.expect(HUB + ".state", "4", 20000);
      assertEquals("SellaNia.GameScreen", emulator.current());
   }

   @Test
   public void pausesAndResumesAMatchAndItsQuitReturnsToTheHub() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      toOpenPlay();
      // SOFT1 opens the pause menu (menu 3 in state 2); the demo clock stands still meanwhile
      press("SOFT1", STATE, "2");
      emulator.expect(MENU, "3", 1000);
      String left = emulator.get(CANVAS + ".remainingTime");
      emulator.sleep(2500);
      assertEquals(left, emulator.get(CANVAS + ".remainingTime"));
      emulator.shot("rf08-pause");
      // row 1 resumes play
      emulator.key("DOWN");
      emulator.expect(ROW, "1", 2000);
      press("SELECT", STATE, "4");
      assertEquals("false", emulator.get(CANVAS + ".paused2"));
      // paused again, row 0 quits the demo
      press("SOFT1", STATE, "2");
      emulator.expect(MENU, "3", 1000);
      assertEquals("0", emulator.get(ROW));
      press("SELECT", CANVAS + ".running", "false");
      emulator.expect(HUB + ".state", "4", 20000);
   }

   @Test
   public void mainMenuExitRowReturnsToTheHub() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      emulator.key("DOWN");
      emulator.expect(ROW, "1", 2000);
      emulator.key("SELECT");
      emulator.expect(HUB + ".state", "4", 20000);
      assertEquals("false", emulator.get(CANVAS + ".running"));
   }

   @Test
   public void helpOpensFromTheMenuAndTheDemoLocksRowsTwoToSix() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      // down from row 1 the cursor passes the locked rows 2-6 (tournament, challenges, 4, 5, options)
      emulator.key("DOWN", "DOWN");
      emulator.expect(ROW, "7", 2000);
      press("SELECT", MENU, "119");
      emulator.shot("rf08-help");
      press("SOFT2", MENU, "101");
      // up from row 7 the cursor passes them again
      emulator.key("UP");
      emulator.expect(ROW, "1", 2000);
   }

   @Test
   public void matchSettingsAreSavedToGameSavAndReadBackAtTheNextStart() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      // row 0, the match length, from its default 1 to 2; confirming saves game_sav
      assertEquals("1", emulator.get(CANVAS + ".difficulty3"));
      emulator.key("RIGHT");
      emulator.expect(CANVAS + ".difficulty3", "2", 2000);
      press("SELECT", MENU, "105");
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      toMainMenu();
      assertEquals("2", emulator.get(CANVAS + ".difficulty3"));
   }
}
