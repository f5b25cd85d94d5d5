package RF08;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import emulator.Emulator;

/** The RF08 demo's jobs, each started from the hub in MicroEmulator and driven by the device's keys. */
public class Rf08Test {
   static final String CANVAS = "RF08.GameCanvas";
   static final String STATE = CANVAS + ".screenState";
   static final String MENU = CANVAS + ".levelId";
   Emulator emulator;

   @After
   public void close() {
      if (emulator != null) {
         emulator.close();
      }
   }

   /** From the hub to RF08's main menu: boot loading (state 1), title (state 8), any key, menu 101. */
   Emulator toMainMenu() throws IOException {
      emulator = Emulator.startAtMainMenu("SOFT2");
      emulator.startDemo("RF08");
      emulator.expect(STATE, "8", 30000);
      emulator.key("5");
      emulator.expect(MENU, "101", 5000);
      return emulator;
   }

   @Test
   public void bootsThroughLoadingAndTitleToTheMainMenu() throws IOException {
      toMainMenu();
      emulator.shot("rf08-menu");
      assertEquals(CANVAS, emulator.current());
   }
}
