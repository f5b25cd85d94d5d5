package emulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The built .jad (system property midlet.jad) started in headless MicroEmulator in a process of its
 * own (see Driver), as the program runs; a test presses the device's keys and reads what happened.
 * Record stores are files under a home folder, so a second start on the same home reads them back.
 */
public class Emulator implements AutoCloseable {
   public final File home;
   final Process process;
   final PrintStream commands;
   final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
   final List<String> output = new ArrayList<String>();

   /** The hub's screen, GameScreen, while it is shown. */
   public static final String HUB = "SellaNia.GloftGLMH.instance.engine";
   /** The hub's main-menu entries that start the demos, in menu order. */
   public static final String[] DEMOS = {"ASP3", "RF08", "BUBA", "PHBJ"};

   public static Emulator start() throws IOException {
      File home = File.createTempFile("midlet", "home");
      home.delete();
      home.mkdirs();
      return new Emulator(home);
   }

   public Emulator(File home) throws IOException {
      this.home = home;
      String jad = System.getProperty("midlet.jad", "target/GloftGLMH.jad");
      ProcessBuilder builder = new ProcessBuilder("java", "-Djava.awt.headless=true",
            "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
            Driver.class.getName(), "--logCallLocation", "false", "--rms", "file", "--resizableDevice", "240", "320", jad);
      builder.redirectErrorStream(true);
      process = builder.start();
      commands = new PrintStream(process.getOutputStream(), true);
      Thread reader = new Thread(new Runnable() {
         public void run() {
            try {
               BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
               for (String line; (line = in.readLine()) != null; ) {
                  int reply = line.indexOf(Driver.REPLY);
                  if (reply >= 0) {
                     replies.add(line.substring(reply + 1));
                     line = line.substring(0, reply);
                  }
                  synchronized (output) {
                     output.add(line);
                  }
               }
            } catch (IOException e) {
            }
         }
      });
      reader.setDaemon(true);
      reader.start();
   }

   /** Starts the MIDlet, answers the hub's sound prompt with soundKey (SOFT1 on, SOFT2 off) and waits for its main menu. */
   public static Emulator startAtMainMenu(String soundKey) throws IOException {
      Emulator emulator = start();
      emulator.answerSoundPrompt(soundKey);
      return emulator;
   }

   public void answerSoundPrompt(String soundKey) {
      expect(HUB + ".state", "0", 40000);
      key(soundKey);
      expect(HUB + ".state", "2", 20000);
      // a frame or two for the menu to take its state
      sleep(300);
   }

   /** From the hub's main menu: the demo's entry in the carousel, its detail page (state 9). */
   public void openDetail(String demo) {
      for (int i = 0; !DEMOS[i].equals(demo); i++) {
         key("DOWN");
      }
      key("SELECT");
      expect(HUB + ".state", "3", 5000);
      key("SELECT");
      expect(HUB + ".state", "9", 5000);
   }

   /** From the hub's main menu, starts the demo as a user does: detail page, play, the progress bar. */
   public void startDemo(String demo) {
      openDetail(demo);
      key("UP", "SELECT");
      long end = System.currentTimeMillis() + 20000;
      while ((!"null".equals(get(HUB)) || current().equals("SellaNia.GameScreen")) && System.currentTimeMillis() < end) {
         sleep(100);
      }
   }

   /** Fails with the output so far unless the field reads as value within timeout ms. */
   public void expect(String path, String value, long timeout) {
      if (!waitFor(path, value, timeout)) {
         throw new AssertionError(path + " is not " + value + " but " + get(path) + "\n" + output());
      }
   }

   String send(String command) {
      commands.println(command);
      try {
         String reply = replies.poll(30, TimeUnit.SECONDS);
         if (reply == null || reply.startsWith("error")) {
            throw new IllegalStateException(command + ": " + reply + "\n" + output());
         }
         return reply;
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Presses each named device button in turn (SOFT1 SOFT2 UP DOWN LEFT RIGHT SELECT 0-9 ASTERISK POUND),
    * leaving a few frames between them, as a hand does: a game sees a key go up some frames after it is
    * released, and a press before that is no new press to it.
    */
   public void key(String... names) {
      for (String name : names) {
         hold(name, 150);
         sleep(350);
      }
   }

   public void hold(String name, long millis) {
      send("key " + name + " " + millis);
   }

   /** A field through the MIDlet's class loader, e.g. "SellaNia.GloftGLMH.instance.engine.state". */
   public String get(String path) {
      return send("get " + path);
   }

   /** Writes a field (int, boolean, byte, short, long or String), e.g. to begin a test behind a demo's lock. */
   public void set(String path, Object value) {
      send("set " + path + " " + value);
   }

   public int getInt(String path) {
      return Integer.parseInt(get(path));
   }

   /** The class name of the displayable on the screen. */
   public String current() {
      return send("current");
   }

   /** Waits until the field reads as value; false after timeout ms. */
   public boolean waitFor(String path, String value, long timeout) {
      long end = System.currentTimeMillis() + timeout;
      do {
         try {
            if (value.equals(get(path))) {
               return true;
            }
         } catch (IllegalStateException e) {
            // not there yet, e.g. a chain through a field still null
         }
         sleep(100);
      } while (System.currentTimeMillis() < end);
      return false;
   }

   /** Waits until the output holds text; false after timeout ms. */
   public boolean waitForOutput(String text, long timeout) {
      long end = System.currentTimeMillis() + timeout;
      do {
         if (output().contains(text)) {
            return true;
         }
         sleep(100);
      } while (System.currentTimeMillis() < end);
      return false;
   }

   /** What the emulator and the MIDlet printed so far. */
   public String output() {
      synchronized (output) {
         return String.join("\n", output);
      }
   }

   /** Writes the screen to target/screens/NAME.png. */
   public File shot(String name) {
      File file = new File("target/screens/" + name + ".png");
      file.getParentFile().mkdirs();
      send("shot " + file.getAbsolutePath());
      return file;
   }

   public void pause() {
      send("pause");
   }

   public void resume() {
      send("resume");
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   public void close() {
      process.destroy();
      try {
         process.waitFor(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      process.destroyForcibly();
   }
}
