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
      // the CPU side plays on its own until the 90-second demo clock ends the match and the demo:
      // it keeps the ball (seen on two reads in a row) and passes it (two of its units hold it)
      int left = emulator.getInt(CANVAS + ".remainingTime");
      assertTrue(left > 0 && left <= 90);
      String cpu = emulator.get("RF08.GameState.activeAi.units[9].posX") + emulator.get("RF08.GameState.activeAi.units[9].posY");
      java.util.Set<String> phases = new java.util.TreeSet<String>(), cpuHolders = new java.util.TreeSet<String>();
      boolean cpuMoved = false, cpuKept = false;
      String holder = "";
      System.out.println("RF08 match: " + left + " s left for the CPU");
      long end = System.currentTimeMillis() + (left + 15) * 1000L;
      while (System.currentTimeMillis() < end && emulator.get(CANVAS + ".running").equals("true")) {
         try {
            phases.add(emulator.get(PHASE));
            cpuMoved |= !cpu.equals(emulator.get("RF08.GameState.activeAi.units[9].posX") + emulator.get("RF08.GameState.activeAi.units[9].posY"));
            String now = holderSide().equals("1") ? emulator.get("RF08.Unit.target.index") : "";
            cpuKept |= !now.isEmpty() && now.equals(holder);
            holder = now;
            if (!now.isEmpty()) {
               cpuHolders.add(now);
            }
         } catch (IllegalStateException e) {
            // the demo ended between two reads
         }
         emulator.sleep(500);
      }
      System.out.println("RF08 match: phases " + phases + ", CPU holders " + cpuHolders);
      assertTrue(cpuMoved);
      assertTrue(cpuKept);
      assertTrue(cpuHolders.size() >= 2);
      assertTrue(!emulator.output().contains("Exception"));
      emulator.expect(HUB + ".state", "4", 20000);
      assertEquals("SellaNia.GameScreen", emulator.current());
   }

   /**
    * Offside: from the kick-off pass the receiver holds the ball; the test sets the CPU's outfield
    * players back at the halfway line, the holder at 20000 in the CPU's half and a team-mate
    * 30000 ahead of him. '3' turns the holder toward the goal and '5' passes to the team-mate, who
    * is called offside: set piece 6, the CPU's free kick, the receiver marked; play resumes after
    * it.
    */
   @Test
   public void anOffsideInOpenPlayIsGivenAndPlayResumes() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      toOpenPlay();
      int tries = 0;
      for (; tries < 10 && !emulator.get(PHASE).equals("6"); tries++) {
         toHumanBall();
         int sign = emulator.get("RF08.GameState.active2.mirrored").equals("true") ? 1 : -1;
         int y = emulator.getInt("RF08.Actor.playerActor.posY");
         String passer = emulator.get("RF08.Unit.target.index");
         String mate = "RF08.GameState.active2.units[" + (passer.equals("9") ? 8 : 9) + "]";
         for (int u = 1; u <= 10; u++) {
            emulator.set("RF08.GameState.activeAi.units[" + u + "].posX", 0);
         }
         emulator.set("RF08.Unit.target.posX", sign * 20000);
         emulator.set("RF08.Actor.playerActor.posX", sign * 20000);
         emulator.set(mate + ".posX", sign * 50000);
         emulator.set(mate + ".posY", y);
         emulator.hold("3", 200);
         emulator.key("5");
         emulator.waitFor(PHASE, "6", 2500);
      }
      System.out.println("RF08 offside after " + tries + " tries");
      assertEquals("6", emulator.get(PHASE));
      assertEquals("0", emulator.get("RF08.GameState.markedUnit.arena.side"));
      assertEquals("1", emulator.get("RF08.GameState.activeLane"));
      for (int i = 0; i < 40 && !emulator.get(PHASE).equals("0"); i++) {
         playStep();
      }
      assertEquals("0", emulator.get(PHASE));
      emulator.sleep(2000);
      assertTrue(!emulator.output().contains("Exception"));
   }

   /**
    * The ball over a goal line: the test sets the holder and the ball near a line and '6' or '4'
    * runs it over. From the kick-off pass the human side runs it over its own line: the CPU's
    * corner (set piece 5). Played on by keys until a human outfield player holds it again, he runs
    * it over the CPU's line: the CPU's goal kick (4). The human side attacks +x (its board is
    * mirrored in the first half).
    */
   @Test
   public void aBallOverAGoalLineGivesTheAttackersACornerOrTheDefendersAGoalKick() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      toOpenPlay();
      for (int sign : new int[] {-1, 1}) {
         int x;
         for (int tries = 0;; tries++) {
            toHumanBall();
            x = (emulator.get("RF08.GameState.active2.mirrored").equals("true") ? sign : -sign) * 128000;
            try {
               placeHolder(x, 60000);
               break;
            } catch (IllegalStateException looseBall) {
               // the ball got loose between the read and the set: on to the human side's next ball
               if (tries == 4) {
                  throw looseBall;
               }
            }
         }
         for (int i = 0; i < 20 && emulator.get(PHASE).equals("0"); i++) {
            emulator.hold(x > 0 ? "6" : "4", 250);
         }
         assertEquals(sign > 0 ? "4" : "5", emulator.get(PHASE));
         assertEquals("1", emulator.get("RF08.GameState.activeLane"));
         assertEquals("0", emulator.get("RF08.GameState.coverUnit.arena.side"));
         for (int i = 0; i < 40 && !emulator.get(PHASE).equals("0"); i++) {
            playStep();
         }
      }
   }

   /** Plays by keys until the human side holds the ball in open play (outfield: not the keeper). */
   void toHumanBall() {
      for (int i = 0; i < 100 && !humanHoldsBall(); i++) {
         playStep();
      }
   }

   /** The human side holds the ball in open play with an outfield player (not the keeper). */
   boolean humanHoldsBall() {
      return emulator.get(PHASE).equals("0") && holderSide().equals("0") && !emulator.get("RF08.Unit.target.index").equals("0");
   }

   /** Sets the ball's holder and the ball at x, y; throws IllegalStateException when the ball is loose. */
   void placeHolder(int x, int y) {
      emulator.set("RF08.Unit.target.posX", x);
      emulator.set("RF08.Unit.target.posY", y);
      emulator.set("RF08.Actor.playerActor.posX", x);
      emulator.set("RF08.Actor.playerActor.posY", y);
   }

   /** The side of the ball's holder, or "none". */
   String holderSide() {
      try {
         return emulator.get("RF08.Unit.target.arena.side");
      } catch (IllegalStateException e) {
         return "none";
      }
   }

   /** One step of play by keys toward the goal, as described at the goal test below. */
   void playStep() {
      String phase = emulator.get(PHASE);
      String holder = holderSide();
      if (phase.equals("9")) {
         // the end of a period runs by itself
         emulator.sleep(500);
      } else if (!phase.equals("0")) {
         // a set piece: aimed kicks (step 9) are struck with '0', the other steps go on by '5'
         emulator.hold(emulator.get("RF08.GameState.defaultLine").equals("9") ? "0" : "5", 600);
      } else if (holder.equals("0")) {
         // shots from within the last 23000 before the goal line keep inside the posts
         int x = emulator.getInt("RF08.Actor.playerActor.posX");
         emulator.hold(x > 112000 ? "0" : "3", x > 95000 ? 300 : 700);
      } else {
         emulator.hold(holder.equals("1") ? "5" : "3", 300);
      }
   }

   /** The settings' row 4, the weather, from its default (3, random) to snow (2). */
   void toSnow() {
      while (!emulator.get(ROW).equals("4")) {
         emulator.key("DOWN");
      }
      emulator.key("LEFT");
      emulator.expect(CANVAS + ".difficulty2", "2", 2000);
   }

   /**
    * The controlled player, set before the goal when far from it, dribbles at the goal ('3' runs
    * toward it) and shoots with '0' near it, the keeper set aside; against the CPU's ball '5'
    * presses it. Set pieces on the way (a tackle's free kick or penalty) are taken by keys. The
    * goal is counted and replayed (screen 50) in the snow the settings chose; after the kick-off
    * intro the side that conceded kicks off from the centre.
    */
   @Test
   public void aGoalByKeysIsReplayedAndTheOtherSideKicksOff() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      toSnow();
      toOpenPlay();
      String score = "RF08.GameState.active2.score2";
      java.util.Set<String> phases = new java.util.TreeSet<String>();
      while (emulator.get(score).equals("0") && emulator.getInt(CANVAS + ".remainingTime") > 3) {
         phases.add(emulator.get(PHASE));
         boolean held = humanHoldsBall();
         int x = held ? emulator.getInt("RF08.Actor.playerActor.posX") : 0;
         if (held && x < 95000) {
            // under load a dribble from afar rarely ends in a goal within the demo clock: the
            // holder and the ball are set before the goal, from where keys dribble and shoot
            try {
               placeHolder(100000, 0);
            } catch (IllegalStateException looseBall) {
               // the ball got loose between the read and the set: play on
            }
         } else if (held && x > 112000) {
            // and a shot that the keeper saves costs his hold and the CPU's attack: he stands
            // aside before the shot
            emulator.set("RF08.GameState.activeAi.focus.posY", 40000);
         }
         playStep();
      }
      System.out.println("RF08 goal: phases " + phases);
      assertEquals("1", emulator.get(score));
      // the goal is replayed record by record
      emulator.expect(MENU, "50", 3000);
      String start = emulator.get(CANVAS + ".currentPos");
      emulator.sleep(1500);
      assertNotEquals(start, emulator.get(CANVAS + ".currentPos"));
      // the snow falls over the replay
      assertEquals("2", emulator.get(CANVAS + ".difficulty2"));
      assertTrue(!emulator.output().contains("Exception"));
      emulator.shot("rf08-replay");
      // SOFT2 leaves the replay: the restart of the side that conceded (set piece 1), its kick-off
      // intro (18), then its kick-off (2) from the centre
      press("SOFT2", STATE, "4");
      assertEquals("1", emulator.get(PHASE));
      assertEquals("1", emulator.get("RF08.GameState.activeLane"));
      // (a key can end the intro and, held, take the kick-off at once: then 2 passes unseen)
      for (int i = 0; i < 10 && emulator.get(PHASE).equals("1"); i++) {
         emulator.key("5");
      }
      if (emulator.get(PHASE).equals("2")) {
         emulator.expect("RF08.Actor.playerActor.posX", "0", 3000);
      }
      emulator.expect(PHASE, "0", 20000);
   }

   /**
    * Fouls and cards. The settings' row 1 (aiDelay), raised to 2 by keys, has every tackle from
    * behind on the holder rolled for a foul. Played by keys as in the goal test, a foul gives the
    * other side a free kick (set piece 7), or a penalty (8) in the offender's own box; the offender
    * is recorded with the card his roll gave (shots: 0 none, 1 yellow, 2 red), added to his cards
    * (burst). The referee's pose in the scene that follows shows it (9 or 11 none, 5 yellow, 7 a
    * second yellow at a free kick, 2 red). The set piece is taken by keys and play resumes with the
    * offender cleared and his cards kept; two send him off (state 1). Fouls go on until a card.
    * Where the CPU keeps the ball, the human's player tackles it from behind (tackleFromBehind);
    * the weather is set to snow, on which a tackle from behind fouls more often.
    */
   @Test
   public void aFoulGivesTheSetPieceAndItsCardAndPlayResumesAfterIt() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toSettings();
      emulator.key("DOWN");
      emulator.expect(ROW, "1", 2000);
      emulator.key("RIGHT");
      emulator.expect(CANVAS + ".aiDelay", "2", 2000);
      // a tackle from behind fouls more often on snow
      toSnow();
      toOpenPlay();
      String offender = "RF08.GameState.cachedUnitA";
      int fouls = 0;
      boolean carded = false;
      while (!carded && emulator.getInt(CANVAS + ".remainingTime") > 20) {
         String side;
         try {
            side = emulator.get(offender + ".arena.side");
         } catch (IllegalStateException e) {
            if (emulator.get(PHASE).equals("0") && holderSide().equals("1")) {
               tackleFromBehind();
            } else {
               playStep();
            }
            continue;
         }
         fouls++;
         String unit = "RF08.GameState.boards[" + side + "].units[" + emulator.get(offender + ".index") + "]";
         int card = emulator.getInt(unit + ".shots");
         int total = emulator.getInt(unit + ".burst");
         String phase = emulator.get(PHASE);
         assertTrue(phase, phase.equals("7") || phase.equals("8"));
         assertEquals(side.equals("0") ? "1" : "0", emulator.get("RF08.GameState.activeLane"));
         assertTrue(total >= card);
         // the referee's scene (step 1) is set up as the restart's first step ends
         emulator.expect("RF08.GameState.defaultLine", "1", 8000);
         emulator.expect("RF08.GameState.replaying", "false", 3000);
         String pose = emulator.get("RF08.Actor.shadowFx.frameIndex");
         if (card == 0) {
            assertTrue(pose, pose.equals("9") || pose.equals("11"));
         } else {
            assertEquals(card == 2 ? "2" : phase.equals("7") && total > 1 ? "7" : "5", pose);
            emulator.shot("rf08-card");
            carded = true;
         }
         System.out.println("RF08 foul: side " + side + ", set piece " + phase + ", card " + card + ", cards " + total);
         // the set piece is taken (a penalty scored leads to the kick-off instead of open play)
         for (int i = 0; i < 60 && emulator.get(PHASE).equals(phase); i++) {
            playStep();
         }
         assertNotEquals(phase, emulator.get(PHASE));
         assertEquals("null", emulator.get(offender));
         assertEquals("0", emulator.get(unit + ".shots"));
         assertEquals(String.valueOf(total), emulator.get(unit + ".burst"));
         assertEquals(total > 1 ? "1" : "0", emulator.get(unit + ".state"));
      }
      assertTrue(fouls > 0);
   }

   /**
    * The CPU keeps the ball: the test puts the human's controlled player 1500 behind its holder,
    * facing his way, and '5' slides in from behind.
    */
   void tackleFromBehind() {
      int dir = emulator.getInt("RF08.Unit.target.dir");
      int[] dx = {0, 1, 1, 1, 0, -1, -1, -1}, dy = {-1, -1, 0, 1, 1, 1, 0, -1};
      emulator.set("RF08.Unit.leader.posX", emulator.getInt("RF08.Unit.target.posX") - 1500 * dx[dir]);
      emulator.set("RF08.Unit.leader.posY", emulator.getInt("RF08.Unit.target.posY") - 1500 * dy[dir]);
      emulator.set("RF08.Unit.leader.dir", dir);
      emulator.set("RF08.Unit.leader.heading", dir);
      emulator.sleep(60);
      emulator.hold("5", 300);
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

   /**
    * Options, behind the demo's lock (main menu row 6): the test opens the screen its row leads to
    * (120); music, radar and sound are toggled by keys; leaving saves game_sav, and music and radar
    * are read back at the next start.
    */
   @Test
   public void optionsToggleByKeysAndMusicAndRadarAreReadBackFromGameSav() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      String music = CANVAS + ".musicOn2";
      String radar = CANVAS + ".enableCheat";
      String sound = CANVAS + ".canRetreat";
      boolean musicOn = Boolean.parseBoolean(emulator.get(music));
      boolean radarOn = Boolean.parseBoolean(emulator.get(radar));
      boolean soundOn = Boolean.parseBoolean(emulator.get(sound));
      emulator.set(MENU, 120);
      emulator.set(CANVAS + ".animatingFlag", true);
      emulator.sleep(500);
      emulator.shot("rf08-options");
      // row 0 music, row 2 radar, row 3 sound: '6' turns each over
      emulator.key("6");
      emulator.expect(music, String.valueOf(!musicOn), 2000);
      emulator.key("DOWN", "DOWN");
      emulator.expect(ROW, "2", 2000);
      emulator.key("6");
      emulator.expect(radar, String.valueOf(!radarOn), 2000);
      emulator.key("DOWN", "6");
      emulator.expect(sound, String.valueOf(!soundOn), 2000);
      // SOFT2 saves and goes back to the main menu
      press("SOFT2", MENU, "101");
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      toMainMenu();
      assertEquals(String.valueOf(!musicOn), emulator.get(music));
      assertEquals(String.valueOf(!radarOn), emulator.get(radar));
   }

   /** Behind the lock: the test opens the tournament menu (137) that main menu row 4 leads to. */
   void toTournament() {
      emulator.set(MENU, 137);
      emulator.set(CANVAS + ".animatingFlag", true);
      press("SELECT", MENU, "129");
      // row 0 of the competition list: a cup of 32 teams (mode 1); its start screen reads cl_sav1
      press("SELECT", MENU, "110");
      assertEquals("1", emulator.get(CANVAS + ".gameMode"));
   }

   /**
    * A new cup's rules (123) and settings (102) to its draw (103), where the player's team, the
    * grid's first, goes into slot 0: '5' marks it, '5' places it.
    */
   void toDraw() {
      press("SELECT", MENU, "123");
      press("SELECT", MENU, "102");
      press("SELECT", MENU, "103");
      emulator.key("SELECT");
      emulator.expect(CANVAS + ".hasHighlight", "true", 2000);
      emulator.key("SELECT");
   }

   /**
    * Tournament, behind the demo's lock: a new cup (110), its rules (123) and settings (102), the
    * draw (103: the player's team is placed by keys, SOFT1 deals the other 31 into the eight
    * groups, SOFT1 again pairs the first round), the group table (114, which saves the run), the
    * pairing (116) and the match preview (104). At the next start the run is continued from row 1
    * of 110 with the same draw.
    */
   @Test
   public void tournamentDrawsItsGroupsAndItsProgressIsReadBackAtTheNextStart() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toTournament();
      toDraw();
      emulator.expect(CANVAS + ".emptySlots", "1", 2000);
      assertEquals("0", emulator.get(CANVAS + ".cursor"));
      press("SOFT1", CANVAS + ".emptySlots", "32");
      StringBuilder draw = new StringBuilder();
      java.util.Set<String> teams = new java.util.HashSet<String>();
      for (int i = 0; i < 32; i++) {
         String team = emulator.get(CANVAS + ".itemIds[" + i + "]");
         teams.add(team);
         draw.append(team).append(' ');
      }
      assertEquals(32, teams.size());
      assertTrue(!teams.contains("-1"));
      press("SOFT1", MENU, "114");
      emulator.sleep(500);
      emulator.shot("rf08-groups");
      String cursor = emulator.get(CANVAS + ".cursor");
      press("SELECT", MENU, "116");
      press("SELECT", MENU, "104");
      emulator.close();
      emulator = new Emulator(emulator.home);
      emulator.answerSoundPrompt("SOFT2");
      toMainMenu();
      toTournament();
      emulator.key("DOWN");
      emulator.expect(ROW, "1", 2000);
      press("SELECT", MENU, "114");
      assertEquals("0", cursor);
      assertEquals(cursor, emulator.get(CANVAS + ".cursor"));
      StringBuilder again = new StringBuilder();
      for (int i = 0; i < 32; i++) {
         again.append(emulator.get(CANVAS + ".itemIds[" + i + "]")).append(' ');
      }
      assertEquals(draw.toString(), again.toString());
   }

   /**
    * From the match preview (104) the player's match is played from its kick-off by keys; the test
    * ends it as play does: the player's goal and the second half's clock past its limit. The final
    * whistle leads to the result (106), then to the round's results (115).
    */
   void winMatch() {
      press("SELECT", MENU, "104");
      toOpenPlay();
      emulator.set("RF08.GameState.active2.score2", 1);
      emulator.set(CANVAS + ".phase", 2);
      emulator.set(CANVAS + ".elapsedMs", 100000000L);
      emulator.expect(MENU, "106", 30000);
      press("SELECT", MENU, "115");
   }

   /**
    * Tournament, behind the demo's lock: the player's three group matches are won, each round's
    * other matches simulated (115); the group winners and runners-up then stand in the bracket
    * (114), the player's team, top of group A, meets the winner of group E (116), and after the
    * round of 16 its eight winners move on, and so on to the final.
    */
   @Test
   public void tournamentSimulatesTheOtherResultsAndDrawsTheBracket() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      toTournament();
      toDraw();
      press("SOFT1", CANVAS + ".emptySlots", "32");
      press("SOFT1", MENU, "114");
      String list = CANVAS + ".candidates[";
      for (int round = 1; round <= 3; round++) {
         press("SELECT", MENU, "116");
         winMatch();
         // the player's match (slot 0 against slot round) 1:0, the other 15 with their scores
         assertEquals("0 " + round + " 1 0", emulator.get(list + "0]") + " " + emulator.get(list + "1]") + " "
               + emulator.get(list + "2]") + " " + emulator.get(list + "3]"));
         for (int i = 4; i < 64; i += 4) {
            assertTrue(emulator.getInt(list + (i + 2) + "]") >= 0 && emulator.getInt(list + (i + 3) + "]") >= 0);
         }
         if (round == 1) {
            // the list scrolls up into view
            emulator.sleep(5000);
            emulator.shot("rf08-results");
         }
         // after the third round the group tables (126) come first, then the bracket
         press("SELECT", MENU, "114");
      }
      emulator.shot("rf08-bracket");
      // slots 0-7 pair the winners of groups A-D with those of E-H, slots 8-15 the runners-up
      java.util.Set<String> teams = new java.util.HashSet<String>();
      for (int i = 0; i < 16; i++) {
         int slot = emulator.getInt(CANVAS + ".moveList[" + i + "]");
         assertEquals(i % 8 / 2 + i % 2 * 4, slot / 4);
         teams.add(String.valueOf(slot));
      }
      assertEquals(16, teams.size());
      assertEquals("0", emulator.get(CANVAS + ".moveList[0]"));
      press("SELECT", MENU, "116");
      assertEquals(emulator.get(CANVAS + ".moveList[1]"), emulator.get(CANVAS + ".blankSlots[1]"));
      winMatch();
      press("SELECT", MENU, "114");
      emulator.shot("rf08-bracket16");
      // each pair's winner by its simulated score (the player's 1:0) in the quarter-final slots
      for (int i = 0; i < 32; i += 4) {
         int first = emulator.getInt(list + (i + 2) + "]") > emulator.getInt(list + (i + 3) + "]") ? 0 : 1;
         assertEquals(emulator.get(list + (i + first) + "]"), emulator.get(CANVAS + ".moveList[" + (16 + i / 4) + "]"));
      }
      assertEquals("0", emulator.get(CANVAS + ".moveList[16]"));
      // the quarter-final, the semi-final and the final are won the same way; the cup's end (113)
      // fills the history page of mode 1 (slot 0) and, confirmed, leaves mode 2's (slot 1) empty
      for (int round = 4; round <= 6; round++) {
         press("SELECT", MENU, "116");
         winMatch();
         press("SELECT", MENU, "114");
      }
      press("SELECT", MENU, "113");
      assertEquals("1 0", emulator.get(CANVAS + ".choiceData[0]") + " " + emulator.get(CANVAS + ".choiceData[3]"));
      press("SELECT", MENU, "101");
      assertEquals("1 0", emulator.get(CANVAS + ".choiceData[0]") + " " + emulator.get(CANVAS + ".choiceData[3]"));
   }

   /**
    * Challenge levels, behind the demo's lock: the test opens the list that main menu row 3 leads
    * to (134), where '6' steps to the next level; '5' picks it (135) and '5' again loads its match,
    * which starts from the level's own score, period and minute (level 0: 1:1 in the second half of
    * extra time, from a goal kick, set piece 4; level 1: 0:1 at minute 80; level 3: 0:0 at the
    * kick-off, set piece 2). Played by keys, each level is graded on screen 136 at its end, whose
    * '5' leads back to the list.
    */
   @Test
   public void challengeLevelsStartFromTheirOwnScoreAndMinuteAndAreGradedAtTheirEnd() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      toMainMenu();
      emulator.set(MENU, 134);
      emulator.set(CANVAS + ".animatingFlag", true);
      // no level has a grade yet
      assertEquals("5", emulator.get(CANVAS + ".attackCounters[0]"));
      playChallenge(0, "1", "1", "4", "20", "4");
      playChallenge(1, "0", "1", "2", "80", "2");
      playChallenge(3, "0", "0", "1", "0", "2");
   }

   void playChallenge(int level, String ours, String theirs, String period, String minute, String restart) {
      while (emulator.getInt(ROW) != level) {
         emulator.key("6");
      }
      press("SELECT", MENU, "135");
      assertEquals(String.valueOf(level), emulator.get(CANVAS + ".levelIndex"));
      press("SELECT", STATE, "6");
      emulator.expect(STATE, "10", 30000);
      // level 0 has its intro (state 11) before the match
      press("SELECT", STATE, level == 0 ? "11" : "4");
      assertEquals(String.valueOf(level), emulator.get(CANVAS + ".levelIndex"));
      assertEquals(ours, emulator.get("RF08.GameState.active2.score2"));
      assertEquals(theirs, emulator.get("RF08.GameState.activeAi.score2"));
      assertEquals(period, emulator.get(CANVAS + ".phase"));
      assertEquals(minute, emulator.get(CANVAS + ".matchMinute"));
      assertEquals(restart, emulator.get(PHASE));
      // the restart is taken by keys, and play goes on
      press("SELECT", STATE, "4");
      for (int i = 0; i < 10 && emulator.get(PHASE).equals(restart); i++) {
         emulator.key("SELECT");
      }
      assertNotEquals(restart, emulator.get(PHASE));
      // played on by keys for a while; then the test moves the clock past each period's limit (a
      // draw at the end of level 0's extra time goes to penalties, whose shootout outlasts the demo
      // clock: there the test writes a goal); a replay is left by SOFT2
      long end = System.currentTimeMillis() + 5000;
      while (!emulator.get(MENU).equals("136") && emulator.getInt(CANVAS + ".remainingTime") > 3) {
         if (emulator.get(MENU).equals("50")) {
            emulator.key("SOFT2");
         } else if (System.currentTimeMillis() > end && emulator.get(PHASE).equals("0")) {
            String score = emulator.get("RF08.GameState.activeAi.score2");
            if (level == 0 && score.equals(emulator.get("RF08.GameState.active2.score2"))) {
               emulator.set("RF08.GameState.active2.score2", Integer.parseInt(score) + 1);
            }
            emulator.set(CANVAS + ".elapsedMs", 100000000L);
         }
         playStep();
      }
      assertEquals("136", emulator.get(MENU));
      // a win (level 3: three goals before one is conceded) gives 1, else -1
      int scored = emulator.getInt("RF08.GameState.active2.score2"), conceded = emulator.getInt("RF08.GameState.activeAi.score2");
      boolean won = level == 3 ? scored >= 3 && conceded == 0 : scored > conceded;
      assertEquals(won ? "1" : "-1", emulator.get(CANVAS + ".bonusLevel"));
      if (won && level == 0) {
         assertEquals("0", emulator.get(CANVAS + ".levelGrade"));
         assertEquals("0", emulator.get(CANVAS + ".attackCounters[0]"));
      }
      emulator.shot("rf08-challenge-" + level);
      press("SELECT", MENU, "134");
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
