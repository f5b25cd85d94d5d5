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
      waitForPlay(0);
   }

   /** The same for a board that plays in sub-state play. */
   void waitForPlay(int play) {
      long end = System.currentTimeMillis() + 20000;
      for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; quiet++) {
         if (get("dialogType") != -1) {
            emulator.key("9");
            quiet = 0;
         } else if (get("currentState") != play) {
            quiet = 0;
         }
         Emulator.sleep(200);
      }
      assertEquals(-1, get("dialogType"));
      assertEquals(play, get("currentState"));
   }

   /**
    * Behind the demo's lock: the main menu's cursor on the locked item at index and its choice
    * pending, as a press on an open item leaves them; the menu then runs the item's own handler.
    */
   void chooseLockedItem(int index) {
      emulator.set(EM + "cursorIndex", index);
      emulator.set(EM + "pendingCount", 1);
   }

   /** The cursor to cell from, a pick, then the key towards its neighbour to (a burst, to == from, goes off by the pick). */
   void swap(int from, int to) {
      for (int i = 0; i < 8 && get("cursorCol") != from % 8; i++) {
         emulator.key(get("cursorCol") < from % 8 ? "RIGHT" : "LEFT");
      }
      for (int i = 0; i < 7 && get("cursorRow") != from / 8; i++) {
         emulator.key(get("cursorRow") < from / 8 ? "DOWN" : "UP");
      }
      emulator.key("SELECT");
      // the pick is taken in play (state 1); a board still settling from the last move leaves none
      if (to != from && get("currentState") == 1) {
         emulator.key(to - from == 1 ? "RIGHT" : "DOWN");
      }
   }

   int get(String field) {
      return emulator.getInt(EM + field);
   }

   /**
    * Of the board's moves (scanBoard's flags), the one whose runs of three cover the most items still
    * under a gem, then the one nearest such an item; without one, a burst (type 21) to set off.
    */
   int[] moveNearAnItem() {
      int best = -99;
      int[] move = null;
      int[] items = new int[56];
      int[] types = new int[56];
      String[] bonus = emulator.get(EM + "cellBonus").split(" ");
      String[] typeNames = emulator.get(EM + "cellTypes").split(" ");
      String[] moves = emulator.get(EM + "garmentIds").split(" ");
      for (int cell = 0; cell < 56; cell++) {
         int item = Integer.parseInt(bonus[cell]);
         types[cell] = Integer.parseInt(typeNames[cell]);
         items[cell] = item >= 0 && item < 5 && types[cell] != 26 ? 1 : 0;
      }
      for (int cell = 0; cell < 48; cell++) {
         int flags = Integer.parseInt(moves[cell]);
         int near = 99;
         for (int item = 0; item < 56; item++) {
            if (items[item] == 1) {
               near = Math.min(near, Math.abs(cell % 8 - item % 8) + Math.abs(cell / 8 - item / 8));
            }
         }
         for (int step = 1; step <= 8; step += 7) {
            if ((flags & (step == 1 ? 2 : 8)) == 0) {
               continue;
            }
            int value = 100 * itemsCovered(types, items, cell, cell + step);
            if (value - near > best) {
               best = value - near;
               move = new int[] {cell, cell + step};
            }
         }
      }
      for (int cell = 0; cell < 56 && move == null; cell++) {
         if (types[cell] == 21) {
            move = new int[] {cell, cell};
         }
      }
      return move;
   }

   /** The items under the runs of three or more of one gem that swapping cells a and b makes. */
   static int itemsCovered(int[] board, int[] items, int a, int b) {
      int[] types = board.clone();
      types[a] = board[b];
      types[b] = board[a];
      boolean[] run = new boolean[56];
      for (int cell : new int[] {a, b}) {
         // only plain gems (0 to 5) make runs
         for (int step = 1; step <= 8 && types[cell] >= 0 && types[cell] < 6; step += 7) {
            int low = cell;
            int high = cell;
            while (low - step >= 0 && (step == 8 || low % 8 > 0) && types[low - step] == types[cell]) {
               low -= step;
            }
            while (high + step < 56 && (step == 8 || high % 8 < 7) && types[high + step] == types[cell]) {
               high += step;
            }
            for (int c = low; high - low >= 2 * step && c <= high; c += step) {
               run[c] = true;
            }
         }
      }
      int covered = 0;
      for (int cell = 0; cell < 56; cell++) {
         covered += run[cell] ? items[cell] : 0;
      }
      return covered;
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
   public void winsTheFirstLevelWithResultsAndStars() throws IOException {
      toMainMenu();
      toBoard();
      // the five items of stage 0 lie side by side; each clear over one collects it
      // play runs slower under load: the moves go on while the demo countdown runs
      while (!"true".equals(emulator.get(EM + "levelComplete")) && get("countdown") > 0) {
         if (get("currentState") == 1) {
            // a pick whose direction was lost: put it down
            emulator.key("SELECT");
         } else if (get("dialogType") != -1) {
            emulator.key("9");
         } else if (get("currentState") == 0) {
            int[] move = moveNearAnItem();
            if (move != null) {
               swap(move[0], move[1]);
            }
         }
         Emulator.sleep(300);
      }
      assertTrue(get("countdown") > 0);
      // the board flips away, then the results (sub-state 8) under the level's closing words
      emulator.expect(SUB_STATE, "8", 20000);
      emulator.shot("phbj-results");
      assertEquals(1, get("byteBufferA[0]"));
      assertEquals(3, get("byteBufferB[0]"));
      assertEquals(2500 + get("score"), get("totalScore"));
      // keys close the words, then leave the results for the stage's next level, another cell of
      // its first row
      long leave = System.currentTimeMillis() + 10000;
      while (get("currentState") == 8 && System.currentTimeMillis() < leave) {
         emulator.key("SELECT");
      }
      assertEquals(19, get("currentState"));
      int cell = get("cursorCell");
      assertTrue(cell > 0 && cell < 4);
   }

   @Test
   public void losesALevelWhenTimeRunsOut() throws IOException {
      toMainMenu();
      toBoard();
      // the time bar starts at 120 and outlasts the demo's countdown: the test lets it stand at 2,
      // as it does after some 100 s of play
      emulator.set(EM + "barValue", 2);
      emulator.expect(SUB_STATE, "7", 10000);
      // the short bar's warning vibrated (vibration is on at first)
      assertTrue(!"0".equals(emulator.get(EM + "lastVibrateTime")));
      // the items left become bursts, then the time-up words; a key closes them
      emulator.expect(EM + "dialogType", "1", 10000);
      emulator.shot("phbj-time-up");
      emulator.key("SELECT");
      // the stage goes on with another cell of its row, the lost one stays unpassed
      emulator.expect(SUB_STATE, "19", 5000);
      assertEquals(0, get("byteBufferA[0]"));
      assertTrue(get("cursorCell") > 0);
   }

   @Test
   public void challengeMapStageGridAndTheShuffleWhenNoMoveIsLeft() throws IOException {
      toMainMenu();
      // two rows of cells already opened by play
      emulator.set(EM + "openCellCount", 8);
      // behind the lock: the challenge (item 2) opens its question screen (state 13)
      chooseLockedItem(3);
      emulator.expect(STATE, "13", 5000);
      assertEquals("false", emulator.get(EM + "dialogYes"));
      // yes: the map (state 14) with the first stage open, its marker (15), its grid (16)
      emulator.key("SELECT");
      emulator.expect(STATE, "14", 5000);
      assertEquals(8, get("openCellCount"));
      emulator.shot("phbj-map");
      emulator.key("SELECT");
      emulator.expect(STATE, "16", 10000);
      assertEquals(0, get("cursorCell"));
      // the grid's open row is cells 0..3; right twice, the third: hit every cell on 4x4, four colours
      emulator.key("RIGHT", "RIGHT");
      assertEquals(2, get("cursorCell"));
      emulator.shot("phbj-grid");
      emulator.key("SELECT");
      waitForPlay();
      assertEquals(2, get("difficulty"));
      assertEquals(4, get("boardCols"));
      // a refill can leave a board with no move: the test lays one out in the level's colours
      String[] rows = {"1002", "3213", "2031", "3122"};
      for (int cell = 0; cell < 16; cell++) {
         int colour = rows[cell / 4].charAt(cell % 4) - '0';
         emulator.set(EM + "cellTypes[" + (cell % 4 + cell / 4 * 8) + "]", get("animSeq[" + colour + "]"));
      }
      emulator.set(EM + "boardDirty", false);
      // the board finds no move and shuffles (sub-state 17) to one with a move
      emulator.expect(SUB_STATE, "17", 5000);
      emulator.shot("phbj-shuffle");
      waitForPlay();
      emulator.expect(EM + "boardDirty", "true", 5000);
      assertTrue(get("hintCount") > 0);
   }

   @Test
   public void quickPlayStartsEachModeAndMemoryPairsEndWithAnAward() throws IOException {
      toMainMenu();
      // the modes open as the challenge goes on (bonusFlags); the test opens all four, as play does
      emulator.set(EM + "bonusFlags", 15);
      // timed score (1), fortune (9), endless tiers (8), memory pairs (5), in the menu's order
      int[] modes = {1, 9, 8, 5};
      for (int item = 1; item <= 4; item++) {
         chooseLockedItem(4);
         emulator.expect(MENU, "3", 5000);
         for (int k = 1; k < item; k++) {
            emulator.key("DOWN");
         }
         emulator.key("SELECT");
         emulator.expect(EM + "difficulty", "" + modes[item - 1], 5000);
         // the first quick game shows how to play (state 7) until a key
         if (emulator.waitFor(STATE, "7", 2000)) {
            emulator.key("SELECT");
         }
         emulator.expect(STATE, "4", 5000);
         // memory pairs play on a board of their own (sub-state 35)
         waitForPlay(modes[item - 1] == 5 ? 35 : 0);
         assertEquals("false", emulator.get(EM + "hardMode"));
         emulator.shot("phbj-quick-" + modes[item - 1]);
         switch (modes[item - 1]) {
            case 1:
               // five minutes of time bar
               assertEquals(300, get("barMax"));
               break;
            case 9:
               // one cell holds the fortune
               int fortunes = 0;
               for (int cell = 0; cell < 56; cell++) {
                  fortunes += get("cellBonus[" + cell + "]") == 30 ? 1 : 0;
               }
               assertEquals(1, fortunes);
               break;
            case 8:
               // no clock: tiers of score without end
               assertEquals("false", emulator.get(EM + "clockRunning"));
               break;
            default:
               break;
         }
         if (modes[item - 1] == 5) {
            break;
         }
         // the pause menu's quit, yes: the main menu again
         emulator.key("SOFT1");
         emulator.expect(STATE, "5", 5000);
         emulator.key("DOWN", "DOWN", "SELECT");
         emulator.expect(MENU, "32", 5000);
         emulator.key("SELECT");
         emulator.expect(MENU, "0", 10000);
         emulator.expect(STATE, "2", 5000);
      }
      // memory pairs on 6x6 played out, pair by pair as the faces lie (the test's memory)
      int[] faces = new int[36];
      for (int tile = 0; tile < 36; tile++) {
         faces[tile] = get("tileFace[" + (tile % 6 + tile / 6 * 8) + "]");
      }
      for (int tile = 0; tile < 36; tile++) {
         for (int other = tile + 1; other < 36 && faces[tile] >= 0; other++) {
            if (faces[other] == faces[tile]) {
               pickTile(tile);
               pickTile(other);
               emulator.expect(EM + "firstPick", "-1", 5000);
               faces[other] = -1;
               faces[tile] = -1;
            }
         }
      }
      assertEquals(0, get("remainingTiles"));
      // within two minutes: the summary (sub-state 36), then that award (21), then the main menu
      assertTrue(get("barValue") < 120);
      for (String sub : new String[] {"36", "21"}) {
         for (long end = System.currentTimeMillis() + 10000; !emulator.get(SUB_STATE).equals(sub) && System.currentTimeMillis() < end; ) {
            emulator.key("SELECT");
         }
         emulator.shot("phbj-memory-" + sub);
         assertEquals(sub, emulator.get(SUB_STATE));
      }
      for (long end = System.currentTimeMillis() + 10000; get("state") != 2 && System.currentTimeMillis() < end; ) {
         emulator.key("SELECT");
      }
      assertEquals(2, get("state"));
      assertEquals(8, get("unlockFlags") & 8);
   }

   /** On the memory board: the cursor to tile (of six columns) by quick presses, then a pick. */
   void pickTile(int tile) {
      int cell = tile % 6 + tile / 6 * 8;
      while (get("cursorCol") + get("cursorRow") * 8 != cell) {
         int col = get("cursorCol");
         emulator.hold(col != cell % 8 ? col < cell % 8 ? "RIGHT" : "LEFT" : get("cursorRow") < cell / 8 ? "DOWN" : "UP", 60);
         Emulator.sleep(170);
      }
      // again if the press was lost: until the tile is picked or, as the pair's second, matched
      for (int press = 0; press < 3 && get("firstPick") != cell && get("cursorX") != cell
            && (get("cellTypes[" + cell + "]") & 0x8000) == 0; press++) {
         emulator.key("SELECT");
      }
   }

   @Test
   public void helpAndInfoPagesStatisticsGalleryAndAwards() throws IOException {
      toMainMenu();
      chooseLockedItem(5);
      emulator.expect(MENU, "4", 5000);
      // help (12 pages), statistics (3), gallery (8 pictures), awards (6), each paged on and left
      int[] pages = {12, 3, 8, 6};
      for (int item = 0; item < 4; item++) {
         emulator.key("SELECT");
         emulator.expect(STATE, "12", 5000);
         assertEquals(pages[item], get("itemCount2"));
         emulator.key("RIGHT");
         assertEquals(1, get("fadeTimer2"));
         emulator.shot("phbj-info-" + item);
         emulator.key("SOFT2");
         emulator.expect(MENU, "4", 5000);
         emulator.key("DOWN");
      }
   }

   @Test
   public void settingsToggleAreHonouredAndSaved() throws IOException {
      toMainMenu();
      chooseLockedItem(6);
      emulator.expect(MENU, "5", 5000);
      int tutorials = (get("tutorialMode") + 1) % 3;
      // the click of a choice plays only once the sound is on
      String played = emulator.get(EM + "lastSoundTime");
      emulator.key("SELECT");
      assertEquals("true", emulator.get(EM + "hasCoatAllowed"));
      assertEquals(played, emulator.get(EM + "lastSoundTime"));
      // vibration toggles, the tutorial mode steps on (0 none, 1 once, 2 each game)
      String scarf = emulator.get(EM + "hasScarfAllowed");
      emulator.key("DOWN", "SELECT");
      assertTrue(!played.equals(emulator.get(EM + "lastSoundTime")));
      assertEquals(!Boolean.parseBoolean(scarf) + "", emulator.get(EM + "hasScarfAllowed"));
      emulator.key("DOWN", "SELECT");
      assertEquals(tutorials, get("tutorialMode"));
      emulator.shot("phbj-settings");
      // read back on the next start
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      emulator.startDemo("PHBJ");
      emulator.expect(MENU, "39", 30000);
      assertEquals(!Boolean.parseBoolean(scarf) + "", emulator.get(EM + "hasScarfAllowed"));
      assertEquals(tutorials, get("tutorialMode"));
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
