/*
 * Launches Undercover from the bundle menu once, lazily in engine(), and shares that engine among
 * the tests in name order. a checks car, event, upgrade and text data read at start-up, and b
 * checks signed number and money formatting. c saves options and progress, changes the live
 * values, stops the engine and creates a new one on the same MIDlet to read the saved values back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Undercover started from the bundle menu as a user does it (DOWN, FIRE); the last test starts a second engine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UndercoverLaunchTest
{
  /**
   * Null until the first engine() call, which alone presses the launch keys.
   */
  private static MIDlet midlet;

  private static AppEngine engine() throws Exception
  {
    if (midlet == null) {
      midlet = Phone.start();
      // DOWN and FIRE pick the second bundle entry; the engine is ready once it is the current
      // display and screen 0 has drawn lit pixels.
      Phone.key(-2);
      Phone.key(-5);
      Phone.waitFor(new Phone.Condition() {
        public boolean met() { return Phone.current() instanceof AppEngine; }
      }, 60000);
      // loading is done once screen 0 paints its title
      Phone.waitFor(new Phone.Condition() {
        public boolean met() { return titlePixels(Phone.screen(), AppEngine.getInstance()) > 0; }
      }, 10000);
    }
    return AppEngine.getInstance();
  }

  private static String text(AppEngine e, int id)
  {
    // setText fills the buffer with the string for id, which toString reads.
    TextBuffer t = new TextBuffer();
    e.setText(t, id);
    return t.toString();
  }

  @Test
  public void a_launchBuildsTheEngineFromTheShippedFilesAndPaintsScreenZero() throws Exception
  {
    AppEngine e = engine();
    assertEquals(15000, e.getCarPrice(0));
    assertEquals(5, e.getCarGearCount(0));
    assertEquals(90 << 16, e.getCarGearSpeeds(0)[1]);
    assertEquals(4, e.getStageEventCount(1));
    assertEquals(6, e.getEventType(1, 3));
    assertEquals("Bridge Loop", text(e, e.getEventTextId(0, 2)));
    assertEquals(4000, AppEngine.getUpgradePrices()[2][1]);
    assertEquals("GT", text(e, e.getCarNameId(0)));
    assertEquals(3, e.wrapText(30, 1, 1000));
  }

  /** Lit pixels in the band where the minimal MenuScreen draws the title in a shipped font. */
  private static int titlePixels(Image img, AppEngine e)
  {
    // Counts non-zero pixels in the 12 rows from half height across the full width; any lit pixel
    // means the title was drawn.
    int lit = 0;
    for (int y = e.getHalfHeight(); y < e.getHalfHeight() + 12; y++) {
      for (int x = 0; x < e.getWidth(); x++) {
        lit += Phone.pixel(img, x, y) != 0 ? 1 : 0;
      }
    }
    return lit;
  }

  @Test
  public void b_formatNumberKeepsTheSign() throws Exception
  {
    AppEngine e = engine();
    TextBuffer t = new TextBuffer();
    // With true, the result is expected to carry the minus sign and thousands separators, and
    // formatMoney puts the sign before the currency symbol.
    e.formatNumber(-1500, true, t);
    assertEquals("-1,500", t.toString());
    e.formatMoney(-1500, t);
    assertEquals("-$1,500", t.toString());
  }

  @Test
  public void c_optionsAndProgressSurviveASaveAndANewStart() throws Exception
  {
    AppEngine e = engine();
    // soundOn is a private static, so it is set by reflection before saving options.
    Field sound = AppEngine.class.getDeclaredField("soundOn");
    sound.setAccessible(true);
    sound.set(null, true);
    AppEngine.setVibrateOn(false);
    assertTrue(e.saveOptions());
    e.buyCar((byte) 2);
    AppEngine.addMoney(1234);
    AppEngine.markEventDone(1, 2);
    e.buyUpgrade(2, 0, (byte) 1);
    // Read after the purchases and the added money, so it is the value the saved progress must
    // restore.
    int money = AppEngine.getMoney();
    assertTrue(e.saveProgress());
    // Flipped after saving, so the checks after create can pass only with the saved values, not
    // the live statics.
    sound.set(null, false);
    AppEngine.setVibrateOn(true);
    e.stop();

    AppEngine.create(midlet);
    AppEngine again = AppEngine.getInstance();
    assertTrue(again.getAudio().isEnabled());
    assertEquals(false, AppEngine.isVibrateOn());
    assertTrue(AppEngine.ownsCar((byte) 2));
    assertEquals(money, AppEngine.getMoney());
    assertTrue(AppEngine.isEventDone(1, 2));
    assertEquals(1, AppEngine.getUpgradeLevel(2, 0));
    // availableCars is a private static byte array; only its first three entries are compared.
    Field available = AppEngine.class.getDeclaredField("availableCars");
    available.setAccessible(true);
    byte[] cars = (byte[]) available.get(null);
    assertArrayEquals(new byte[] {0, 1, 3}, Arrays.copyOf(cars, 3)); // all but the bought car stay on offer
  }
}
