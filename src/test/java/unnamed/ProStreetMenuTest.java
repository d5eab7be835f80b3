/*
 * Drives the ProStreet title menus with phone key codes on one phone and checks the results
 * through GameCanvasView getters and private fields read by reflection. launch starts the phone,
 * picks the bundle's first entry with FIRE and waits for the MAIN page. Each test then calls open,
 * which backs out to MAIN and steps down to the row that leads to a page, and pick, which moves
 * the selection and presses FIRE. The tests share game state and build on each other: the car
 * bought in a is sold around in b, upgraded in c and checked after a relaunch in d, and z exits
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import wrapper.BundleMidlet;

/** ProStreet's menus driven by keys, from the bundle's first entry; the tests run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProStreetMenuTest
{
  static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  /**
   * Kept so the options test can relaunch the game on the same MIDlet through GameLauncher.
   */
  static MIDlet midlet;

  @BeforeClass
  public static void launch() throws Exception
  {
    midlet = Phone.start();
    Phone.key(FIRE);
    // Waits up to 15 s, because the title controller appears only after loading.
    waitForPage(TitleScreen.MAIN);
  }

  static GameCanvasView v()
  {
    return GameCanvasView.getInstance();
  }

  static Object field(Class<?> c, Object o, String name)
  {
    // getDeclaredField finds only fields declared on c itself, not inherited ones, so callers name
    // the declaring class; any reflection failure becomes a RuntimeException so helpers need no
    // throws clause.
    try {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static Object controller()
  {
    return field(GameCanvasView.class, v(), "controller");
  }

  static TitleScreen title()
  {
    Object c = controller();
    // Null while another controller, such as a RaceGame, is active; waitForPage checks for null,
    // but open, pick and message dereference it directly and so need the menu to be showing.
    return c instanceof TitleScreen ? (TitleScreen) c : null;
  }

  static void waitForPage(final int page)
  {
    Phone.waitFor(new Phone.Condition() { public boolean met() { return title() != null && title().page == page; } }, 15000);
  }

  /** Back to the main menu (closing messages), then opens the given row of it. */
  static void open(int page)
  {
    // Each RIGHT_SOFT press closes a message or goes back a page; the assertion fails once five
    // presses have not reached MAIN with no message up, and reports the page, message and pause
    // state.
    for (int tries = 0; title().messageCount > 0 || title().page != TitleScreen.MAIN; tries++) {
      assertTrue("page " + title().page + ", message " + message() + ", paused " + v().isPaused(), tries < 5);
      Phone.key(RIGHT_SOFT);
    }
    int row = 0;
    // values maps each row of the main list to a page id; a page missing from it runs the index
    // past the array's end.
    while (title().values[row] != page) {
      row++;
    }
    pick(row);
  }

  /** Moves to a list row and presses FIRE. */
  static void pick(int row)
  {
    // Presses have no limit, so row must be reachable in the current list.
    while (title().selected != row) {
      Phone.key(DOWN);
    }
    Phone.key(FIRE);
  }

  static int message()
  {
    // The id of the first queued message, or -1 when none is queued.
    return title().messageCount > 0 ? title().messages[0] : -1;
  }

  /** Stands in for the race controller's finish: position 0, a time, back to the menus. */
  static void finishRace()
  {
    // The RaceGame must be ready before its results are set. One keyframe with time 60 << 16
    // (3932160) and finish position 0 are recorded, and switchScreen(0, -1) returns to the menus
    // on whatever page the menu picks, hence the page >= 0 wait.
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof RaceGame && ((RaceGame) controller()).isReady(); } }, 10000);
    Keyframe time = new Keyframe();
    time.time = 60 << 16;
    v().setFinishPosition(0);
    v().recordResults(new Keyframe[] {time});
    v().switchScreen(0, (byte) -1);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return title() != null && title().page >= 0; } }, 15000);
  }

  @Test
  public void a_dealerSellsACarForCashAndRefusesWhenShort()
  {
    // Assumes a fresh save with no owned car; the loop takes the first car in the dealer list
    // whose price is within cash.
    assertEquals(0, v().getOwnedCarCount());
    open(TitleScreen.DEALER);
    int row = 0;
    while (v().getCarPrice(v().getCarForSale((byte) row)) > v().getCash()) {
      row++;
    }
    byte car = v().getCarForSale((byte) row);
    int cash = v().getCash();
    pick(row);
    assertEquals(cash - v().getCarPrice(car), v().getCash());
    assertEquals(1, v().getOwnedCarCount());
    assertEquals(car, v().getOwnedCar((byte) 0));
    assertEquals(car, v().getCurrentCar());
    assertEquals(TitleScreen.M_BOUGHT, message());
    Phone.key(FIRE);

    // Finds the first car dearer than the remaining cash; buying it must show M_NO_CASH and change
    // neither cash nor the owned count.
    cash = v().getCash();
    for (row = 0; v().getCarPrice(v().getCarForSale((byte) row)) <= cash; row++) {
    }
    pick(row);
    assertEquals(TitleScreen.M_NO_CASH, message());
    assertEquals(cash, v().getCash());
    assertEquals(1, v().getOwnedCarCount());
  }

  @Test
  public void b_garageSelectsAndSellsButKeepsTheLastCar()
  {
    open(TitleScreen.GARAGE);
    // With a single car, LEFT_SOFT asks to sell it and is refused with M_LAST_CAR.
    Phone.key(LEFT_SOFT);
    assertEquals(TitleScreen.M_LAST_CAR, message());
    assertEquals(1, v().getOwnedCarCount());

    v().addCash(500000);
    open(TitleScreen.DEALER);
    // open leaves the selection on the DEALER row, so FIRE buys the dealer list's current row,
    // which the added 500000 makes affordable.
    Phone.key(FIRE);
    open(TitleScreen.GARAGE);
    byte first = v().getOwnedCar((byte) 0);
    pick(0);
    assertEquals(first, v().getCurrentCar());
    byte second = v().getOwnedCar((byte) 1);
    Phone.key(DOWN);
    // Expected cash is computed before the sale from the second car's resale value; DOWN moves to
    // it and LEFT_SOFT sells it.
    int cash = v().getCash() + v().getResaleValue(second);
    Phone.key(LEFT_SOFT);
    assertEquals(TitleScreen.M_SOLD, message());
    assertEquals(cash, v().getCash());
    assertEquals(1, v().getOwnedCarCount());
    assertEquals(first, v().getOwnedCar((byte) 0));
  }

  @Test
  public void c_tunerShopSellsUpgradesForCash()
  {
    byte car = v().getCurrentCar();
    open(TitleScreen.TUNER);
    int cash = v().getCash();
    pick(0);
    // The first upgrade's first tier is bought at getUpgradeCosts()[0][0].
    assertEquals(1, v().getUpgradeTier(car, 0));
    assertEquals(cash - v().getUpgradeCosts()[0][0], v().getCash());

    // Cash is set to zero so the following attempt is refused with M_NO_CASH and the tier stays at
    // 1; 500000 is added back afterwards for the later tests.
    v().addCash(-v().getCash());
    Phone.key(FIRE);
    Phone.key(FIRE);
    assertEquals(TitleScreen.M_NO_CASH, message());
    assertEquals(1, v().getUpgradeTier(car, 0));
    v().addCash(500000);
  }

  @Test
  public void d_optionsAndPurchasesSurviveANewLaunch() throws Exception
  {
    boolean sound = v().isSoundOn();
    open(TitleScreen.OPTIONS);
    // Rows 0, 2 and 3 toggle sound, turn hints off and set difficulty to 1; the sound player's
    // private enabled flag must follow the view's setting.
    pick(0);
    pick(2);
    pick(3);
    assertEquals(!sound, v().isSoundOn());
    assertEquals(!sound, field(SoundPlayer.class, v().getSoundPlayer(), "enabled"));
    assertFalse(v().hintsOn);
    assertEquals(1, v().getDifficulty());
    byte car = v().getCurrentCar();

    // Relaunches on the same MIDlet; the assertions that follow need options, current car and
    // upgrade tier to be restored by the new launch.
    new GameLauncher((BundleMidlet) midlet).launch();
    waitForPage(TitleScreen.MAIN);
    assertEquals(!sound, v().isSoundOn());
    assertFalse(v().hintsOn);
    assertEquals(1, v().getDifficulty());
    assertEquals(car, v().getCurrentCar());
    assertEquals(1, v().getUpgradeTier(car, 0));
  }

  @Test
  public void e_careerLocksTiersUntilTheTierBeforeIsWon()
  {
    open(TitleScreen.CAREER);
    // Tier 1 is refused with M_LOCKED until tier 0 is cleared; FIRE closes the message.
    pick(1);
    assertEquals(TitleScreen.M_LOCKED, message());
    Phone.key(FIRE);
    int cash = v().getCash();
    byte events = v().getEventCount((byte) 0);
    for (byte e = 0; e < events; e++) {
      assertEquals(0, v().getLastTierCleared());
      // Row 0 opens tier 0 and row e opens its event; after each faked win, messages[2] holds
      // M_TIER_DONE only for the last event, otherwise 0, and RIGHT_SOFT goes back to the tier
      // list.
      pick(0);
      pick(e);
      assertTrue(v().isCareerRace());
      assertEquals(v().getEventTrack((byte) 0, e), v().getSelectedTrack());
      finishRace();
      assertEquals(TitleScreen.EVENTS, title().page);
      assertEquals(TitleScreen.M_POSITION, message());
      assertTrue(v().isEventDone((byte) 0, e));
      assertEquals(e == events - 1 ? TitleScreen.M_TIER_DONE : 0, title().messages[2]);
      while (title().messageCount > 0) {
        Phone.key(FIRE);
      }
      Phone.key(RIGHT_SOFT);
    }
    assertTrue(v().getCash() > cash);
    assertEquals(1, v().getLastTierCleared());
    pick(1);
    assertEquals(TitleScreen.EVENTS, title().page);
  }

  @Test
  public void f_beatingTheLastOrganiserCompletesTheCareer()
  {
    byte last = (byte) (v().getTierCount() - 1);
    for (byte t = 1; t <= last; t++) {
      // Marks events as won without racing: every event of tiers 1 to last, except the last tier's
      // final event. For example, with tiers of four events and last = 2, tier 1's events 0–3 and
      // tier 2's events 0–2 are marked, and tier 2's event 3 is then raced through the menu.
      for (byte e = 0; e < v().getEventCount(t) - (t == last ? 1 : 0); e++) {
        v().setUpRace(true, t, e);
        v().setFinishPosition(0);
      }
    }
    open(TitleScreen.CAREER);
    pick(last);
    pick(v().getEventCount(last) - 1);
    finishRace();
    assertEquals(TitleScreen.M_CAREER_DONE, title().messages[2]);
    assertTrue(v().completed);
  }

  @Test
  public void g_quickRaceRunsOnAnOpenTrack()
  {
    open(TitleScreen.QUICK);
    // The QUICK list has one item per open track, and row 1 races on findOpenTrack(1).
    assertEquals(v().countOpenTracks(), title().items.length);
    pick(1);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof RaceGame; } }, 10000);
    assertFalse(v().isCareerRace());
    assertEquals(v().findOpenTrack(1), v().getSelectedTrack());
    v().switchScreen(0, TitleScreen.QUICK);
    waitForPage(TitleScreen.QUICK);
  }

  @Test
  public void h_everyPageOpensAndPaintsAndMoreGamesOpensTheStore() throws Exception
  {
    // Opens every page id from CAREER to ABOUT, waits for it and captures the painted screen.
    for (int page = TitleScreen.CAREER; page <= TitleScreen.ABOUT; page++) {
      open(page);
      waitForPage(page);
      Phone.screen();
    }
    open(TitleScreen.MORE);
    // MORE pauses the game and shows a List. Displayable's getCommands is private, so it is called
    // by reflection to fire the list's first command, which must bring the view back unpaused.
    Phone.waitFor(() -> v().isPaused() && Phone.current() instanceof List, 5000);
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Phone.display().commandAction((Command) ((Vector<?>) commands.invoke(Phone.current())).elementAt(0), Phone.current());
    Phone.waitFor(() -> Phone.current() == v() && !v().isPaused(), 5000);
  }

  @Test
  public void z_exitSavesAndStops()
  {
    open(TitleScreen.EXIT);
    // Named with z so that it runs after every other test; the view must stop running within 5 s.
    Phone.waitFor(new Phone.Condition() { public boolean met() { return !GameCanvasView.isRunning(v()); } }, 5000);
  }
}
