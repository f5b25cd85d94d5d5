package emulator;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in headless MicroEmulator (its arguments are Headless's) and then takes commands,
 * one a line, from standard input; each reply is a line that starts with REPLY:
 * key NAME MS (press a device button for MS ms), get PATH (a field read through the MIDlet's class
 * loader, e.g. SellaNia.GloftGLMH.instance.engine.state), shot FILE (the screen as PNG), pause,
 * resume, current (the class of the displayable shown), set PATH VALUE (a field written: a test that
 * begins behind one of a demo's locks puts the game where the locked item leads).
 */
public class Driver {
   static final String REPLY = "\u0001";
   static ClassLoader loader;

   public static void main(String[] args) throws Exception {
      PrintStream out = System.out;
      Headless.main(args);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
         String reply;
         try {
            reply = run(line.split(" "));
         } catch (Throwable e) {
            reply = "error " + e;
         }
         out.println(REPLY + reply);
         out.flush();
      }
      System.exit(0);
   }

   static String run(String[] cmd) throws Exception {
      Device device = DeviceFactory.getDevice();
      if (cmd[0].equals("key")) {
         J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
         for (Object o : device.getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getName().equals(cmd[1])) {
               input.buttonPressed(button, '\0');
               Thread.sleep(Long.parseLong(cmd[2]));
               input.buttonReleased(button, '\0');
               return "ok";
            }
         }
         return "error no button " + cmd[1];
      } else if (cmd[0].equals("get")) {
         Object value = read(cmd[1]);
         if (value != null && value.getClass().isArray()) {
            // an array reads as its elements, separated by spaces
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
               all.append(i == 0 ? "" : " ").append(Array.get(value, i));
            }
            return all.toString();
         }
         return String.valueOf(value);
      } else if (cmd[0].equals("set")) {
         int dot = cmd[1].lastIndexOf('.');
         Object owner = read(cmd[1].substring(0, dot));
         String name = cmd[1].substring(dot + 1);
         if (name.endsWith("]")) {
            Object array = read(cmd[1].substring(0, cmd[1].lastIndexOf('[')));
            int index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
            Class<?> t = array.getClass().getComponentType();
            Array.set(array, index, t == int.class ? (Object) Integer.valueOf(cmd[2]) : t == byte.class
                  ? (Object) Byte.valueOf(cmd[2]) : t == short.class ? (Object) Short.valueOf(cmd[2])
                  : t == long.class ? (Object) Long.valueOf(cmd[2]) : Boolean.valueOf(cmd[2]));
            return "ok";
         }
         for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
               Field f = type.getDeclaredField(name);
               f.setAccessible(true);
               Class<?> t = f.getType();
               String v = cmd[2];
               f.set(owner instanceof Class ? null : owner, t == int.class ? (Object) Integer.valueOf(v)
                     : t == boolean.class ? (Object) Boolean.valueOf(v) : t == byte.class ? (Object) Byte.valueOf(v)
                     : t == short.class ? (Object) Short.valueOf(v) : t == long.class ? (Object) Long.valueOf(v) : v);
               return "ok";
            } catch (NoSuchFieldException e) {
            }
         }
         throw new NoSuchFieldException(name);
      } else if (cmd[0].equals("shot")) {
         J2SEMutableImage image = (J2SEMutableImage) device.getDeviceDisplay().getDisplayImage();
         BufferedImage png = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
         png.createGraphics().drawImage(image.getImage(), 0, 0, null);
         ImageIO.write(png, "png", new File(cmd[1]));
         return "ok";
      } else if (cmd[0].equals("pause")) {
         MIDletBridge.getMIDletAccess().pauseApp();
         return "ok";
      } else if (cmd[0].equals("resume")) {
         MIDletBridge.getMIDletAccess().startApp();
         return "ok";
      } else if (cmd[0].equals("current")) {
         DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
         Object current = display == null ? null : display.getCurrent();
         return current == null ? "null" : current.getClass().getName();
      }
      return "error unknown command " + cmd[0];
   }

   /** Resolves a dotted path: the longest prefix that names a class, then fields and [index]. */
   static Object read(String path) throws Exception {
      if (loader == null) {
         loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      }
      String[] parts = path.split("\\.");
      Object value = null;
      int next = parts.length;
      for (; next > 0 && value == null; next--) {
         StringBuilder name = new StringBuilder(parts[0]);
         for (int i = 1; i < next; i++) {
            name.append('.').append(parts[i]);
         }
         try {
            value = Class.forName(name.toString(), true, loader);
         } catch (ClassNotFoundException e) {
         }
      }
      for (int i = next + 1; i < parts.length; i++) {
         String part = parts[i];
         int index = -1;
         if (part.endsWith("]")) {
            index = Integer.parseInt(part.substring(part.indexOf('[') + 1, part.length() - 1));
            part = part.substring(0, part.indexOf('['));
         }
         if (value != null && value.getClass().isArray() && part.equals("length")) {
            value = Array.getLength(value);
         } else {
            value = field(value, part);
         }
         if (index >= 0) {
            value = Array.get(value, index);
         }
      }
      return value;
   }

   static Object field(Object owner, String name) throws Exception {
      boolean isStatic = owner instanceof Class;
      for (Class<?> type = isStatic ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(isStatic ? null : owner);
         } catch (NoSuchFieldException e) {
         }
      }
      throw new NoSuchFieldException(name);
   }
}
