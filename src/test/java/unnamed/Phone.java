package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: the bundle's MIDlet in MicroEmulator's headless device, in the test's own JVM
 * (one phone per test class: Surefire forks a JVM per class). Keys go through the device's key handlers.
 */
public final class Phone
{
  public static final String JAD = "src/main/jad/nfs2for1.jad";

  private Phone() {}

  /** Starts wrapper.BundleMidlet with the descriptor's properties and waits until it shows its menu. */
  public static MIDlet start() throws Exception
  {
    return start(JAD);
  }

  public static MIDlet start(final String jad) throws Exception
  {
    // The emulator runs on its own thread so start can return and poll. As a daemon, it does not
    // keep the JVM alive after the tests.
    Thread t = new Thread(new Runnable() {
      public void run() {
        // With --rms memory, record stores live only in this JVM, so each test class starts with
        // no saved data. The system class loader lets tests read the game's statics directly.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "wrapper.BundleMidlet"});
      }
    });
    t.setDaemon(true);
    t.start();
    // A non-null current screen means the MIDlet has shown its menu.
    waitFor(new Condition() { public boolean met() { return current() != null; } }, 10000);
    return MIDletBridge.getCurrentMIDlet();
  }

  public interface Condition
  {
    boolean met();
  }

  /** Waits until the condition holds; fails after the given time. */
  public static void waitFor(Condition c, long ms)
  {
    long end = System.currentTimeMillis() + ms;
    // The condition is checked before the deadline, so a condition met on the last poll still
    // passes. Polling is every 20 ms.
    while (!c.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + ms + " ms");
      }
      sleep(20);
    }
  }

  public static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Rethrown unchecked so that callers of waitFor and key need no throws clause.
      throw new RuntimeException(e);
    }
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current()
  {
    // Each of these is null until the emulator has started. Returning null instead of throwing
    // lets waitFor poll from the start.
    if (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess() == null || display() == null) {
      return null;
    }
    return display().getCurrent();
  }

  public static void press(int keyCode)
  {
    display().keyPressed(keyCode);
  }

  public static void release(int keyCode)
  {
    display().keyReleased(keyCode);
  }

  /** Presses and releases a key, leaving the game time to see both. */
  public static void key(int keyCode)
  {
    press(keyCode);
    // The pauses let the game's frame loop see the press and the release as separate frames.
    sleep(120);
    release(keyCode);
    sleep(120);
  }

  /** What the current screen paints, as an image of the device's size. */
  public static Image screen()
  {
    // Only valid while a Canvas is shown; a List here would throw ClassCastException.
    Canvas c = (Canvas) current();
    Image img = Image.createImage(c.getWidth(), c.getHeight());
    Graphics g = img.getGraphics();
    display().paint(g);
    return img;
  }

  public static int pixel(Image img, int x, int y)
  {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is masked off, leaving 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }
}
