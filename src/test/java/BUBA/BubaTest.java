package BUBA;

import static emulator.Emulator.HUB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import emulator.Emulator;

/** BUBA's jobs, each started from the hub in MicroEmulator from the built .jad and driven by keys. */
public class BubaTest {
   static final String CANVAS = "BUBA.GameCanvas.";
   Emulator emulator;
   /** The states answerPopupsUntil passed through. */
   StringBuilder passed = new StringBuilder();

   @After
   public void close() {
      if (emulator != null) {
         emulator.close();
      }
   }

   /** The state on top of the canvas's state stack. */
   int state() {
      return emulator.getInt(CANVAS + "flagBits[" + emulator.get(CANVAS + "clipBase") + "]") & Integer.MAX_VALUE;
   }

   void expectState(int state, long timeout) {
      long end = System.currentTimeMillis() + timeout;
      while (state() != state) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("state " + state() + ", not " + state + "\n" + emulator.output());
         }
         Emulator.sleep(100);
      }
   }

   /** From the hub: BUBA's boot and loading, a key, its main menu (state 9). */
   void startAtMainMenu() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
   }

   void toMainMenu() {
      emulator.startDemo("BUBA");
      assertEquals("BUBA.GameCanvas", emulator.current());
      emulator.expect(CANVAS + "playerStarts", "true", 20000);
      emulator.key("SELECT");
      expectState(9, 5000);
   }

   /** From the main menu: play, the mode list's row (1: the first unfinished stage), the stage loads (state 5 with its tip), its intro, play (state 8). */
   void play(int row) {
      emulator.key("SELECT");
      expectState(23, 3000);
      pick(row, "SELECT");
      expectState(8, 15000);
   }

   /** From the main menu: play, the mode list's row 2 (the story), its question answered yes, the world intro. */
   void toWorldIntro() {
      emulator.key("SELECT");
      expectState(23, 3000);
      pick(2, "SELECT");
      answerPopupsUntil(31);
   }

   /** The grid, once its new cells' reveal is waited out. */
   void gridShown() {
      expectState(32, 5000);
      emulator.expect(CANVAS + "inSelection", "false", 10000);
      Emulator.sleep(2000);
   }

   /** Moves the list's cursor down (wrapping) to the item and presses keys on it. */
   void pick(int item, String... keys) {
      for (int i = 0; i < 12 && emulator.getInt(CANVAS + "selectedItems[0]") != item; i++) {
         emulator.key("DOWN");
      }
      assertEquals(String.valueOf(item), emulator.get(CANVAS + "selectedItems[0]"));
      emulator.key(keys);
   }

   /** Answers the popups (reward, stage messages, results table, a lost stage's message, the story's question and world intro) with SELECT until the state shows. */
   void answerPopupsUntil(int target) {
      long end = System.currentTimeMillis() + 30000;
      for (int state; (state = state()) != target; Emulator.sleep(200)) {
         assertTrue("state " + state + ", passed" + passed, System.currentTimeMillis() < end);
         passed.append(' ').append(state);
         if (state == 20 || state == 25 || state == 33 || state == 24 || state == 27 || state == 31) {
            emulator.key("SELECT");
         }
      }
   }

   /** The first stage's row of bubbles matches the first shot and clears. */
   void clearStage() {
      emulator.key("SELECT");
      emulator.expect("BUBA.Unit.activeCount", "0", 15000);
      expectState(7, 5000);
   }

   /** Shoots (SELECT) until the field reads as value, as a player shoots again after a miss. */
   void shootUntil(String path, String value) {
      for (int i = 0; i < 12; i++) {
         emulator.key("SELECT");
         if (emulator.waitFor(path, value, 1500)) {
            return;
         }
      }
      emulator.expect(path, value, 0);
   }

   /** Shoots until the HUD's three to catch count down one by one to 0, and the stage ends won. */
   void catchThree() {
      for (char left = '2'; left >= '0'; left--) {
         shootUntil(CANVAS + "levelLabel[1]", String.valueOf((int) left));
      }
      expectState(7, 5000);
      assertEquals("true", emulator.get(CANVAS + "levelCleared"));
   }

   /** From play: pause, back to the grid answered yes, the new cells' reveal waited out. */
   void toGrid() {
      emulator.key("SOFT1");
      expectState(19, 3000);
      pick(6, "SELECT");
      expectState(24, 3000);
      emulator.key("UP", "SELECT");
      gridShown();
   }

   /** From the grid: the cell chosen by the cursor, its stage loads and plays in its mode. */
   void playCell(int cell, int mode) {
      for (int i = 0; i < cell; i++) {
         emulator.key("RIGHT");
      }
      emulator.expect(CANVAS + "cursorCell", String.valueOf(cell), 2000);
      emulator.key("SELECT");
      expectState(8, 15000);
      assertEquals(String.valueOf(mode), emulator.get(CANVAS + "gameMode"));
   }

   void expectHub(long timeout) {
      emulator.expect(HUB + ".state", "4", timeout);
      assertEquals("SellaNia.GameScreen", emulator.current());
   }

   void assertNoException() {
      assertTrue(emulator.output(), !emulator.output().contains("Exception"));
   }

   @Test
   public void startsFromTheHubThroughSplashAndLoadingToTheMainMenuWithItsLockedItems() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.startDemo("BUBA");
      assertTrue(!"null".equals(emulator.get("SellaNia.GloftGLMH.instance.bubaScreen")));
      emulator.expect(CANVAS + "loadingStep", "26", 20000);
      assertEquals(4, state());
      emulator.key("SELECT");
      expectState(9, 5000);
      emulator.shot("buba-main-menu");
      // items 2 to 6 are locked in the demo: down from item 1 lands on item 7, up from 7 back on 1
      emulator.key("DOWN", "DOWN");
      assertEquals("7", emulator.get(CANVAS + "selectedItems[0]"));
      emulator.key("UP");
      assertEquals("1", emulator.get(CANVAS + "selectedItems[0]"));
      assertNoException();
   }

   @Test
   public void playsAStoryStageAimingShootingMatchingAndEndsWithResultsStarsAndTheResultsTable() throws IOException {
      startAtMainMenu();
      // the story: the world intro, the grid, its first cell
      toWorldIntro();
      emulator.key("SELECT");
      gridShown();
      emulator.key("SELECT");
      expectState(5, 3000);
      assertNotEquals("0", emulator.get(CANVAS + "tipTextId"));
      expectState(8, 15000);
      assertEquals("11", emulator.get("BUBA.Unit.activeCount"));
      emulator.hold("LEFT", 300);
      int left = emulator.getInt(CANVAS + "aimAngle3");
      assertTrue(left > 0);
      emulator.hold("RIGHT", 500);
      assertTrue(emulator.getInt(CANVAS + "aimAngle3") < left);
      // aimed far left, the shot comes off the left wall and meets the row
      emulator.hold("LEFT", 2000);
      emulator.shot("buba-play");
      clearStage();
      assertEquals("1", emulator.get(CANVAS + "bonusValue"));
      assertEquals("true", emulator.get(CANVAS + "levelCleared"));
      // a quick clear, within the stage's first time: 8 stars
      assertEquals("8", emulator.get(CANVAS + "stageStars[0]"));
      emulator.shot("buba-results");
      // the reward popup, the results table (a key shows all its rows, the next leaves), then the
      // story goes on to the grid, whose cursor stands on the next cell; its stage loads and plays
      passed.setLength(0);
      answerPopupsUntil(33);
      emulator.shot("buba-results-table");
      answerPopupsUntil(32);
      // the story's question (27) was asked once, before its first stage
      assertTrue(passed.toString(), !passed.toString().contains(" 27"));
      gridShown();
      assertEquals("1", emulator.get(CANVAS + "cursorCell"));
      emulator.key("SELECT");
      expectState(8, 15000);
      assertEquals("101", emulator.get(CANVAS + "stageResource"));
      Emulator.sleep(2000);
      assertEquals(8, state());
      assertNoException();
   }

   @Test
   public void endlessModeLoadsItsTrackStageAndPlays() throws IOException {
      startAtMainMenu();
      // the mode list's row 3 is endless, stage 213, a stage of mode 5 (tracks)
      play(3);
      assertEquals("3", emulator.get(CANVAS + "bonusLevel"));
      assertEquals("213", emulator.get(CANVAS + "stageResource"));
      assertEquals("5", emulator.get(CANVAS + "gameMode"));
      emulator.key("SELECT");
      emulator.expect(CANVAS + "bonusValue", "1", 3000);
      // each of its three tracks brings a ring of three; the first, placed left of the screen,
      // comes into it
      emulator.expect("BUBA.Unit.activeCount", "6", 5000);
      long end = System.currentTimeMillis() + 15000;
      while (emulator.getInt(CANVAS + "bodies[0].leader.posX") <= 0) {
         assertTrue(System.currentTimeMillis() < end);
         Emulator.sleep(200);
      }
      emulator.shot("buba-endless");
      assertNoException();
   }

   @Test
   public void trainingPlaysTheLessonOfTheModeListsRowThroughItsStepsToTheResults() throws IOException {
      startAtMainMenu();
      // the mode list's row 4 is training, its lesson the row's: lesson 4, two steps of popping six
      play(4);
      assertEquals("124", emulator.get(CANVAS + "stageResource"));
      assertEquals("2", emulator.get(CANVAS + "waveCount"));
      emulator.shot("buba-training");
      // each step's row is popped by a shot, the next step's row loads, the last step ends it
      shootUntil(CANVAS + "lessonStep", "1");
      emulator.expect(CANVAS + "activeCount", "11", 5000);
      shootUntil(CANVAS + "lessonStep", "2");
      expectState(7, 5000);
      assertEquals("true", emulator.get(CANVAS + "levelCleared"));
      assertNoException();
   }

   @Test
   public void pauseMenuResumesSetsSoundLevelShowsHelpRestartsAndLeavesForTheGridAndWorldIntro() throws IOException {
      startAtMainMenu();
      play(1);
      emulator.key("SOFT1");
      expectState(19, 3000);
      emulator.shot("buba-pause");
      // resume
      emulator.key("SELECT");
      expectState(8, 3000);
      // sound level: item 1, one step right
      emulator.key("SOFT1");
      expectState(19, 3000);
      pick(1, "RIGHT");
      emulator.expect("BUBA.SoundServer.currentLevel", "10", 2000);
      // help (item 7): its pages turn, and back returns to the pause menu
      pick(7, "SELECT");
      expectState(26, 3000);
      emulator.key("RIGHT");
      assertEquals("1", emulator.get(CANVAS + "pageIndex"));
      emulator.key("SOFT2");
      expectState(19, 3000);
      // restart (item 4), answered yes: the same stage plays again from its intro
      pick(4, "SELECT");
      expectState(24, 3000);
      emulator.key("UP", "SELECT");
      expectState(8, 15000);
      assertEquals("100", emulator.get(CANVAS + "stageResource"));
      assertEquals("11", emulator.get("BUBA.Unit.activeCount"));
      // its first shot fires and clears the row; the results lead on to the next stage
      clearStage();
      assertEquals("true", emulator.get(CANVAS + "levelCleared"));
      answerPopupsUntil(8);
      // back to the grid (item 6), answered yes
      toGrid();
      emulator.shot("buba-grid");
      // back from the grid: the world intro, whose key returns to the grid
      emulator.key("SOFT2");
      expectState(31, 3000);
      emulator.shot("buba-world-intro");
      emulator.key("SELECT");
      expectState(32, 5000);
      assertNoException();
   }

   @Test
   public void theGridOpensItsFirstFiveLevelsAndPlaysTheChosenOnesStage() throws IOException {
      startAtMainMenu();
      play(1);
      toGrid();
      assertEquals("5", emulator.get(CANVAS + "rangeEnd"));
      // once the new cells are revealed, level 2 (a stage of mode 1) is chosen
      emulator.key("RIGHT");
      emulator.expect(CANVAS + "cursorCell", "1", 2000);
      emulator.key("SELECT");
      emulator.expect(CANVAS + "stageResource", "101", 10000);
      assertEquals("1", emulator.get(CANVAS + "levelIndex"));
      assertEquals("1", emulator.get(CANVAS + "gameMode"));
      // the creature's stage plays on, its health full, a ring of three at each of its two
      // vertices
      expectState(8, 15000);
      emulator.expect(CANVAS + "activeCount", "6", 3000);
      assertEquals("100", emulator.get(CANVAS + "creatureHealth"));
      emulator.shot("buba-grid-level");
      // shots hit the creature passing over the shooter: two hits of 50 and the stage is won
      shootUntil(CANVAS + "creatureHealth", "50");
      shootUntil(CANVAS + "creatureHealth", "0");
      expectState(7, 5000);
      assertEquals("true", emulator.get(CANVAS + "levelCleared"));
      assertNoException();
   }

   @Test
   public void theGridsCellsPlayStagesOfModesTwoFourSixAndThree() throws IOException {
      startAtMainMenu();
      play(1);
      toGrid();
      // mode 2, rising rows: a row is pushed in at the start, and another after two shots
      playCell(2, 2);
      assertEquals("1", emulator.get(CANVAS + "rowsPushed"));
      shootUntil(CANVAS + "rowsPushed", "2");
      emulator.shot("buba-mode2");
      toGrid();
      // mode 4, routes: the bubbles take their routes, the HUD counts the three left to catch
      playCell(3, 4);
      emulator.expect(CANVAS + "bubbleRoute[0]", "0", 5000);
      assertEquals(String.valueOf((int) '3'), emulator.get(CANVAS + "levelLabel[1]"));
      emulator.shot("buba-mode4");
      catchThree();
      answerPopupsUntil(8);
      toGrid();
      // mode 6, items: a ring of eleven falls in, the HUD counts the three to catch; left to fall,
      // it drops away at the dead line, costs half the cooldown and is no catch, and the next ring
      // comes; the second miss takes the cooldown to 0, and the stage ends lost with its results
      // and message, after which it plays again
      playCell(4, 6);
      emulator.expect("BUBA.Unit.activeCount", "11", 5000);
      assertEquals(String.valueOf((int) '3'), emulator.get(CANVAS + "levelLabel[1]"));
      emulator.shot("buba-mode6");
      emulator.expect(CANVAS + "cooldown", "50", 40000);
      emulator.expect("BUBA.Unit.activeCount", "11", 3000);
      assertEquals(String.valueOf((int) '3'), emulator.get(CANVAS + "levelLabel[1]"));
      emulator.expect(CANVAS + "cooldown", "0", 40000);
      expectState(7, 5000);
      assertEquals("false", emulator.get(CANVAS + "levelCleared"));
      answerPopupsUntil(8);
      assertEquals("6", emulator.get(CANVAS + "gameMode"));
      // shots catch the ring and the two items after it, and the stage ends won with its results,
      // in the one replay the yes answer gave
      catchThree();
      assertEquals("2", emulator.get(CANVAS + "attemptCount"));
      // the results lead on to the next stage; mode 3, the lane: behind the demo's 90 seconds,
      // stages 0 to 4 hold two stars each, as playing them would leave them, so the grid opens
      // cell 5 and stands on it; its row hangs from the top, plays on while a bubble is below it,
      // and a shot clears them
      emulator.set(CANVAS + "stageStars[0]", 0x22222L);
      answerPopupsUntil(8);
      toGrid();
      assertEquals("5", emulator.get(CANVAS + "cursorCell"));
      emulator.key("SELECT");
      expectState(8, 15000);
      assertEquals("3", emulator.get(CANVAS + "gameMode"));
      Emulator.sleep(1000);
      assertEquals(8, state());
      emulator.shot("buba-mode3");
      clearStage();
      assertNoException();
   }

   @Test
   public void finishingAWorldsLastStageShowsTheWorldMap() throws IOException {
      startAtMainMenu();
      // behind the demo's 90 seconds: world 0's stages 0 to 7 and 9 already hold two stars each,
      // as playing them would leave them
      emulator.set(CANVAS + "stageStars[0]", 0x2022222222L);
      toWorldIntro();
      emulator.key("SELECT");
      gridShown();
      // the cursor on cell 8, a creature's stage; two hits win it
      assertEquals("8", emulator.get(CANVAS + "cursorCell"));
      emulator.key("SELECT");
      expectState(8, 15000);
      shootUntil(CANVAS + "creatureHealth", "50");
      shootUntil(CANVAS + "creatureHealth", "0");
      expectState(7, 5000);
      // the clear reveals cell 10, the lone cell of the last row, and the grid's keys work again
      answerPopupsUntil(32);
      assertEquals("true", emulator.get(CANVAS + "lastCellHidden"));
      emulator.expect(CANVAS + "lastCellHidden", "false", 15000);
      gridShown();
      emulator.expect(CANVAS + "resetPending", "false", 3000);
      assertEquals("11", emulator.get(CANVAS + "rangeEnd"));
      emulator.shot("buba-grid-cell10");
      // the world's short last stage, the first stage loaded (no reward preview loaded before it)
      emulator.key("RIGHT", "RIGHT");
      emulator.expect(CANVAS + "cursorCell", "10", 2000);
      emulator.key("SELECT");
      expectState(8, 15000);
      clearStage();
      // the reward popup, then the map with the world just finished; it counts the unlocked
      // entries too, of which cell 8's clear unlocked the highest: nine stages
      answerPopupsUntil(34);
      assertEquals("9", emulator.get(CANVAS + "mapStageCount"));
      emulator.shot("buba-world-map");
      emulator.key("SELECT");
      emulator.expect(CANVAS + "mapSprite", "null", 3000);
      // from the world intro back to the main menu, and endless plays on
      answerPopupsUntil(31);
      emulator.expect(CANVAS + "achieved", "false", 10000);
      emulator.key("SOFT2");
      expectState(9, 5000);
      play(3);
      assertEquals("213", emulator.get(CANVAS + "stageResource"));
      Emulator.sleep(2000);
      assertEquals(8, state());
      assertNoException();
   }

   @Test
   public void finishingTheLastWorldsLastStageOpensTheRivalDialog() throws IOException {
      startAtMainMenu();
      // behind the demo's 90 seconds: worlds 0 to 8 finished, world 9's stages 0 to 9 with two
      // stars each, as playing them would leave them
      for (int world = 0; world < 9; world++) {
         emulator.set(CANVAS + "stageStars[" + world + "]", 0x22222222222L);
      }
      emulator.set(CANVAS + "stageStars[9]", 0x2222222222L);
      // the story's world intro stands on the first unfinished world (level 10); its keys move
      // between the open worlds: left to level 9, right back to 10
      toWorldIntro();
      assertEquals("10", emulator.get(CANVAS + "currentLevel3"));
      emulator.key("LEFT");
      assertEquals("9", emulator.get(CANVAS + "currentLevel3"));
      emulator.shot("buba-world-intro-left");
      emulator.key("RIGHT");
      assertEquals("10", emulator.get(CANVAS + "currentLevel3"));
      // its grid, its last stage
      emulator.key("SELECT");
      gridShown();
      assertEquals("9", emulator.get(CANVAS + "menuCount"));
      assertEquals("10", emulator.get(CANVAS + "cursorCell"));
      emulator.key("SELECT");
      expectState(8, 15000);
      clearStage();
      answerPopupsUntil(35);
      emulator.shot("buba-rival");
      // the dialog's scene plays through and closes; the results table follows
      answerPopupsUntil(33);
      assertNoException();
   }

   @Test
   public void theExtrasListBehindTheMenusLockOpensTheEntryList() throws IOException {
      startAtMainMenu();
      // behind the lock: a locked item's choice leaves the main menu for an extras page, as the
      // menu's handler does (inMainMenu cleared, the state switched); the records page (15)
      emulator.set(CANVAS + "inMainMenu", "false");
      String top = CANVAS + "flagBits[" + emulator.get(CANVAS + "clipBase") + "]";
      emulator.set(top, "15");
      // entered: the program marks it with the top bit
      emulator.expect(top, String.valueOf(15 | Integer.MIN_VALUE), 3000);
      // cell 0's entry unlocked, as its first clear leaves it
      emulator.set(CANVAS + "unlockedBits", 1L);
      // back to the extras list, its fourth item the entry list (one entry a cell: cell 0's shows
      // its name, the others the locked text), whose back key returns
      emulator.key("SOFT2");
      expectState(16, 3000);
      pick(3, "SELECT");
      expectState(36, 3000);
      assertEquals("11", emulator.get(CANVAS + "entryCount"));
      assertEquals("2304", emulator.get(CANVAS + "entryNameIds[0]"));
      assertEquals("3358", emulator.get(CANVAS + "entryNameIds[1]"));
      emulator.shot("buba-entry-list");
      emulator.key("SOFT2");
      expectState(16, 3000);
      // a stage started afterwards plays on past its intro
      emulator.key("SOFT2");
      expectState(9, 3000);
      play(1);
      Emulator.sleep(2000);
      assertEquals(8, state());
      assertNoException();
   }

   @Test
   public void pauseMenuOptionsTurnSoundAndVibrationOnAndOff() throws IOException {
      startAtMainMenu();
      play(1);
      emulator.key("SOFT1");
      expectState(19, 3000);
      assertEquals("false", emulator.get("BUBA.SoundServer.enabled"));
      assertEquals("true", emulator.get(CANVAS + "startNewLevel"));
      // item 2: sound, its options off and on
      pick(2, "SELECT");
      assertEquals("false", emulator.get("BUBA.SoundServer.enabled"));
      emulator.key("SELECT");
      emulator.expect("BUBA.SoundServer.enabled", "true", 2000);
      // item 3: vibration off and on
      pick(3, "RIGHT");
      emulator.expect(CANVAS + "startNewLevel", "false", 2000);
      emulator.key("RIGHT");
      emulator.expect(CANVAS + "startNewLevel", "true", 2000);
   }

   @Test
   public void mainMenuShowsHelpPagesAndAboutWithTheVersion() throws IOException {
      startAtMainMenu();
      pick(1, "SELECT");
      expectState(26, 3000);
      emulator.shot("buba-help");
      emulator.key("RIGHT");
      assertEquals("1", emulator.get(CANVAS + "pageIndex"));
      emulator.key("SOFT2");
      expectState(9, 3000);
      pick(7, "SELECT");
      expectState(27, 3000);
      StringBuilder version = new StringBuilder();
      for (int i = 5; i < 10; i++) {
         version.append((char) emulator.getInt(CANVAS + "creditsText[" + i + "]"));
      }
      assertEquals("1.0.1", version.toString());
      emulator.shot("buba-about");
      emulator.key("SOFT2");
      expectState(9, 3000);
      assertNoException();
   }

   @Test
   public void savesProgressAndReadsItBackWhenBubaStartsAgain() throws IOException {
      startAtMainMenu();
      toWorldIntro();
      emulator.key("SELECT");
      gridShown();
      emulator.key("SELECT");
      expectState(8, 15000);
      // aimed far right, the shot, once the stage has played past its first time, comes off the
      // right wall and meets the row: a slow clear, 4 stars
      emulator.hold("RIGHT", 2000);
      for (int i = 0; i < 120 && emulator.getInt(CANVAS + "score") <= emulator.getInt(CANVAS + "warnTime"); i++) {
         Emulator.sleep(500);
      }
      clearStage();
      assertEquals("4", emulator.get(CANVAS + "stageStars[0]"));
      // the results, the world intro, whose back key leaves for the main menu; help from there
      // goes back to it
      answerPopupsUntil(31);
      emulator.key("SOFT2");
      expectState(9, 5000);
      pick(1, "SELECT");
      expectState(26, 3000);
      emulator.key("SOFT2");
      expectState(9, 3000);
      // quit (item 8), which saves, answered yes
      pick(8, "SELECT");
      expectState(24, 3000);
      emulator.key("UP", "SELECT");
      expectHub(10000);
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      toMainMenu();
      assertEquals("4", emulator.get(CANVAS + "stageStars[0]"));
   }

   @Test
   public void demoTimerCountsDownInPlayAndReturnsToTheHub() throws IOException {
      startAtMainMenu();
      play(1);
      int left = emulator.getInt(CANVAS + "demoTimeLeft");
      assertTrue(left <= 90);
      Emulator.sleep(2500);
      assertTrue(emulator.getInt(CANVAS + "demoTimeLeft") < left);
      expectHub(180000);
   }

   @Test
   public void quitAnsweredNoStaysAndYesReturnsToTheHub() throws IOException {
      startAtMainMenu();
      // quit (item 8) answered no stays, answered yes returns to the hub
      pick(8, "SELECT");
      expectState(24, 3000);
      emulator.key("DOWN", "SELECT");
      expectState(9, 3000);
      emulator.key("SELECT");
      expectState(24, 3000);
      emulator.key("UP", "SELECT");
      expectHub(10000);
   }
}
