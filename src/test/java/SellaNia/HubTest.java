/*
 * Runs the hub's jobs end to end, each test starting the built MIDlet in its own MicroEmulator
 * process through Emulator, pressing device keys and polling the hub engine's fields as text. The
 * shared emulator field holds the running process, and close() ends it after every test. Tests
 * that start several processes in a loop close each one themselves and clear the field. Screen
 * checks read the saved PNG and count character boxes with textRuns and longestTextLine.
 */
package SellaNia;

import static emulator.Emulator.HUB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import emulator.Emulator;

/** The hub's jobs, each run in MicroEmulator from the built .jad and driven by the device's keys. */
public class HubTest {
   /**
    * The engine's state field; get returns every value as text, so states are compared as strings.
    */
   static final String STATE = HUB + ".state";
   Emulator emulator;

   @After
   public void close() {
      // Null when a test already closed its own processes, so none is closed twice.
      if (emulator != null) {
         emulator.close();
      }
   }

   @Test
   public void startsThroughIntroLogoSoundPromptAndLoadingToTheMainMenu() throws IOException {
      // Each answer gets a fresh process, and start() gives each one a new temporary home, so no
      // record store carries over.
      for (String answer : new String[] {"SOFT1", "SOFT2"}) {
         emulator = Emulator.start();
         // expect polls every 100 ms and fails with the process output if the value is not seen
         // within 20 s.
         emulator.expect(STATE, "1", 20000);
         emulator.expect(STATE, "15", 20000);
         emulator.expect(STATE, "0", 20000);
         emulator.key(answer);
         emulator.expect(STATE, "2", 20000);
         // SOFT1 must leave paused "true" and SOFT2 must leave it "false".
         assertEquals(answer.equals("SOFT1") ? "true" : "false", emulator.get("SellaNia.GloftGLMH.paused"));
         assertEquals("SellaNia.GameScreen", emulator.current());
         emulator.shot("hub-menu");
         emulator.close();
      }
      // The loop already closed the last process, so @After must not close it again.
      emulator = null;
   }

   @Test
   public void browsesTheCarouselAndOpensADetailPage() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.key("SELECT");
      emulator.expect(STATE, "3", 5000);
      emulator.key("RIGHT");
      emulator.expect(HUB + ".menuIndex", "1", 2000);
      // the gradient's middle band, beside the carousel, is 31/32 of its colour (0, 57, 156)
      Emulator.sleep(300);
      // The mask drops alpha: 57*31/32 truncates to 55 (0x37) and 156*31/32 to 151 (0x97); the 300
      // ms sleep lets a frame draw first.
      assertEquals(0x003797, ImageIO.read(emulator.shot("hub-carousel")).getRGB(1, 160) & 0xFFFFFF);
      emulator.key("LEFT", "LEFT");
      // The index wraps over five entries: from 1, LEFT twice goes 1, 0, 4; RIGHT three times then
      // goes 4, 0, 1, 2.
      emulator.expect(HUB + ".menuIndex", "4", 2000);
      emulator.shot("hub-carousel-more");
      emulator.key("RIGHT", "RIGHT", "RIGHT");
      emulator.expect(HUB + ".menuIndex", "2", 2000);
      emulator.key("SELECT");
      emulator.expect(STATE, "9", 5000);
      emulator.shot("hub-detail-buba");
   }

   @Test
   public void twoTapsInsideOneFrameLeaveNoKeyHeld() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.key("SELECT");
      emulator.expect(STATE, "3", 5000);
      // the second key's release comes while the first one's is still deferred, when both come
      // inside one frame: a few rounds, as that is up to the emulator's timing
      for (int round = 0; round < 6; round++) {
         // A zero-millisecond hold sends press and release back to back, so both taps land inside
         // one frame.
         emulator.hold("LEFT", 0);
         emulator.hold("RIGHT", 0);
         Emulator.sleep(500);
         // Read after the taps: if a key stayed held, the next RIGHT would not count as a new
         // press and the index would not move on by one.
         int index = emulator.getInt(HUB + ".menuIndex");
         emulator.key("RIGHT");
         emulator.expect(HUB + ".menuIndex", String.valueOf((index + 1) % 5), 2000);
      }
   }

   @Test
   public void startsEachDemoFromItsDetailPage() throws IOException {
      // Each row holds the demo's menu name, the GloftGLMH.instance field it fills while running,
      // and the displayable class it shows.
      String[][] demos = {{"ASP3", "asp3Screen", "ASP3.AppContext$Screen"}, {"RF08", "rf08Screen", "RF08.GameCanvas"},
            {"BUBA", "bubaScreen", "BUBA.GameCanvas"}, {"PHBJ", "phbjScreen", "PHBJ.EffectManager"}};
      for (String[] demo : demos) {
         emulator = Emulator.startAtMainMenu("SOFT2");
         emulator.startDemo(demo[0]);
         assertTrue(!"null".equals(emulator.get("SellaNia.GloftGLMH.instance." + demo[1])));
         assertEquals(demo[2], emulator.current());
         // Only ASP3 is taken back to the hub: key 5 must reach state 4 with the carousel reset to
         // index 0.
         if (demo[0].equals("ASP3")) {
            emulator.key("5");
            emulator.expect(STATE, "4", 5000);
            assertEquals("0", emulator.get(HUB + ".menuIndex"));
            emulator.shot("hub-after-demo");
         }
         emulator.close();
      }
      emulator = null;
   }

   @Test
   public void buyOpensTheFullVersionUrlOrTheOperatorUrlAndEnds() throws IOException {
      // the detail page's buy, which is highlighted first
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.openDetail("PHBJ");
      emulator.key("SELECT");
      // waitForOutput scans everything the process printed, with stderr merged in.
      assertTrue(emulator.waitForOutput("following URL: http://localhost/buy/PHBJ", 10000));
      assertTrue(emulator.waitForOutput("notifyDestroyed", 5000));
      emulator.close();
      // the post-demo screen's buy
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.startDemo("ASP3");
      emulator.key("5");
      emulator.expect(STATE, "4", 5000);
      emulator.key("SOFT1");
      assertTrue(emulator.waitForOutput("following URL: http://localhost/buy/ASP3", 10000));
      assertTrue(emulator.waitForOutput("notifyDestroyed", 5000));
      emulator.close();
      // the carousel's last entry
      emulator = Emulator.startAtMainMenu("SOFT2");
      // SELECT opens the carousel at index 0, and LEFT wraps it to the last entry, 4.
      emulator.key("SELECT", "LEFT");
      emulator.expect(HUB + ".menuIndex", "4", 2000);
      emulator.key("SELECT");
      assertTrue(emulator.waitForOutput("following URL: http://localhost/operator", 10000));
      assertTrue(emulator.waitForOutput("notifyDestroyed", 5000));
   }

   @Test
   public void optionsOverlayContinuesShowsAboutGoesBackAndExitsOnConfirm() throws Exception {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.key("SOFT1");
      emulator.expect(STATE, "11", 2000);
      emulator.key("SELECT");
      emulator.expect(STATE, "2", 2000);
      // about shows text 20, then the MIDlet-Version from the .jad (1.0.0), as 7 characters
      emulator.key("SOFT1", "DOWN", "SELECT");
      emulator.expect(STATE, "12", 2000);
      Emulator.sleep(300);
      // "201.0.0" is 7 characters, so the widest row of boxes must hold exactly 7.
      assertEquals("201.0.0".length(), longestTextLine(ImageIO.read(emulator.shot("hub-about"))));
      emulator.key("SOFT2");
      emulator.expect(STATE, "2", 2000);
      // from the carousel, main menu
      emulator.key("SELECT", "SOFT1", "DOWN", "DOWN", "SELECT");
      emulator.expect(STATE, "2", 2000);
      // exit, then no: the hub stays
      emulator.key("SOFT1", "UP", "SELECT");
      emulator.expect(HUB + ".confirming", "true", 2000);
      emulator.key("SELECT");
      emulator.expect(STATE, "2", 2000);
      assertTrue(!emulator.output().contains("notifyDestroyed"));
      // exit, then yes: the MIDlet ends
      emulator.key("SOFT1", "UP", "SELECT", "DOWN", "SELECT");
      assertTrue(emulator.waitForOutput("notifyDestroyed", 5000));
   }

   @Test
   public void pauseAndResumeReachTheActiveScreenAndTheHubGoesOn() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      // pause calls the MIDlet's pauseApp, which brings up the options overlay (state 11); SELECT
      // afterwards continues to the menu.
      emulator.pause();
      emulator.expect(STATE, "11", 2000);
      emulator.resume();
      emulator.key("SELECT");
      emulator.expect(STATE, "2", 3000);
      // with a demo active, the calls reach it
      emulator.startDemo("ASP3");
      emulator.pause();
      assertEquals("true", emulator.get("ASP3.AppContext.instance.paused"));
      emulator.resume();
      assertEquals("false", emulator.get("ASP3.AppContext.instance.paused"));
      assertEquals("ASP3.AppContext$Screen", emulator.current());
   }

   @Test
   public void keySequenceOnADetailPageShowsTheConfiguredUrl() throws Exception {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.openDetail("RF08");
      emulator.key("4", "8", "3", "7", "8");
      emulator.expect(HUB + ".cheatProgress", "5", 2000);
      Emulator.sleep(300);
      // the text wraps every 30 characters; the font draws no box for the space
      String url = "Full-Version-URL-RF08: http://localhost/buy/RF08";
      BufferedImage screen = ImageIO.read(emulator.shot("hub-detail-url"));
      // Row 7 holds the first 30 characters, whose one space draws nothing, leaving 29 boxes; row
      // 22 holds the 18 characters from index 30 to 47 of the 48-character line.
      assertEquals(29, textRuns(screen, 7));
      assertEquals(url.length() - 30, textRuns(screen, 22));
   }

   /** The placeholder font draws each printable character as a box, 6 pixels apart. */
   static int textRuns(BufferedImage screen, int y) {
      // A run starts where a text pixel follows a non-text one, so each box counts once at its
      // left edge.
      int runs = 0;
      boolean inside = false;
      for (int x = 0; x < screen.getWidth(); x++) {
         int rgb = screen.getRGB(x, y) & 0xFFFFFF;
         // Only pure white and pure yellow count as text; the gradient and the other colours do
         // not.
         boolean text = rgb == 0xFFFFFF || rgb == 0xFFFF00;
         if (text && !inside) {
            runs++;
         }
         inside = text;
      }
      return runs;
   }

   static int longestTextLine(BufferedImage screen) {
      int most = 0;
      // Every row is scanned, so the result is the box count of the widest line, whatever its
      // height.
      for (int y = 0; y < screen.getHeight(); y++) {
         most = Math.max(most, textRuns(screen, y));
      }
      return most;
   }
}
