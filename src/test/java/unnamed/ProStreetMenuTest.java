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
  static MIDlet midlet;

  @BeforeClass
  public static void launch() throws Exception
  {
    midlet = Phone.start();
    Phone.key(FIRE);
    waitForPage(TitleScreen.MAIN);
  }

  static GameCanvasView v()
  {
    return GameCanvasView.getInstance();
  }

  static Object field(Class<?> c, Object o, String name)
  {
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
    return c instanceof TitleScreen ? (TitleScreen) c : null;
  }

  static void waitForPage(final int page)
  {
    Phone.waitFor(new Phone.Condition() { public boolean met() { return title() != null && title().page == page; } }, 15000);
  }

  /** Back to the main menu (closing messages), then opens the given row of it. */
  static void open(int page)
  {
    for (int tries = 0; title().messageCount > 0 || title().page != TitleScreen.MAIN; tries++) {
      assertTrue("page " + title().page + ", message " + message() + ", paused " + v().isPaused(), tries < 5);
      Phone.key(RIGHT_SOFT);
    }
    int row = 0;
    while (title().values[row] != page) {
      row++;
    }
    pick(row);
  }

  /** Moves to a list row and presses FIRE. */
  static void pick(int row)
  {
    while (title().selected != row) {
      Phone.key(DOWN);
    }
    Phone.key(FIRE);
  }

  static int message()
  {
    return title().messageCount > 0 ? title().messages[0] : -1;
  }

  /** Stands in for the race controller's finish: position 0, a time, back to the menus. */
  static void finishRace()
  {
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof RaceGame; } }, 10000);
    Keyframe time = new Keyframe();
    time.value = 60 << 16;
    v().setCurrentLevelKind(0);
    v().applyTimings(new Keyframe[] {time});
    v().switchScreen(0, (byte) -1);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return title() != null && title().page >= 0; } }, 15000);
  }

  @Test
  public void a_dealerSellsACarForCashAndRefusesWhenShort()
  {
    assertEquals(0, v().getLevelCount());
    open(TitleScreen.DEALER);
    int row = 0;
    while (v().getLevelCostAt(v().getSlotOrder((byte) row)) > v().getScore()) {
      row++;
    }
    byte car = v().getSlotOrder((byte) row);
    int cash = v().getScore();
    pick(row);
    assertEquals(cash - v().getLevelCostAt(car), v().getScore());
    assertEquals(1, v().getLevelCount());
    assertEquals(car, v().getSlotLevel((byte) 0));
    assertEquals(car, v().getCursorLevel());
    assertEquals(TitleScreen.M_BOUGHT, message());
    Phone.key(FIRE);

    cash = v().getScore();
    for (row = 0; v().getLevelCostAt(v().getSlotOrder((byte) row)) <= cash; row++) {
    }
    pick(row);
    assertEquals(TitleScreen.M_NO_CASH, message());
    assertEquals(cash, v().getScore());
    assertEquals(1, v().getLevelCount());
  }

  @Test
  public void b_garageSelectsAndSellsButKeepsTheLastCar()
  {
    open(TitleScreen.GARAGE);
    Phone.key(LEFT_SOFT);
    assertEquals(TitleScreen.M_LAST_CAR, message());
    assertEquals(1, v().getLevelCount());

    v().addScore(500000);
    open(TitleScreen.DEALER);
    Phone.key(FIRE);
    open(TitleScreen.GARAGE);
    byte first = v().getSlotLevel((byte) 0);
    pick(0);
    assertEquals(first, v().getCursorLevel());
    byte second = v().getSlotLevel((byte) 1);
    Phone.key(DOWN);
    int cash = v().getScore() + v().computeLevelCost(second);
    Phone.key(LEFT_SOFT);
    assertEquals(TitleScreen.M_SOLD, message());
    assertEquals(cash, v().getScore());
    assertEquals(1, v().getLevelCount());
    assertEquals(first, v().getSlotLevel((byte) 0));
  }

  @Test
  public void c_tunerShopSellsUpgradesForCash()
  {
    byte car = v().getCursorLevel();
    open(TitleScreen.TUNER);
    int cash = v().getScore();
    pick(0);
    assertEquals(1, v().getSlotUpgrade(car, 0));
    assertEquals(cash - v().getLevelCosts()[0][0], v().getScore());

    v().addScore(-v().getScore());
    Phone.key(FIRE);
    Phone.key(FIRE);
    assertEquals(TitleScreen.M_NO_CASH, message());
    assertEquals(1, v().getSlotUpgrade(car, 0));
    v().addScore(500000);
  }

  @Test
  public void d_optionsAndPurchasesSurviveANewLaunch() throws Exception
  {
    boolean sound = v().isLevelWon();
    open(TitleScreen.OPTIONS);
    pick(0);
    pick(2);
    pick(3);
    assertEquals(!sound, v().isLevelWon());
    assertEquals(!sound, field(SoundPlayer.class, v().getSoundPlayer(), "enabled"));
    assertFalse(v().tutorialDone);
    assertEquals(1, v().getDifficulty());
    byte car = v().getCursorLevel();

    new GameLauncher((BundleMidlet) midlet).launch();
    waitForPage(TitleScreen.MAIN);
    assertEquals(!sound, v().isLevelWon());
    assertFalse(v().tutorialDone);
    assertEquals(1, v().getDifficulty());
    assertEquals(car, v().getCursorLevel());
    assertEquals(1, v().getSlotUpgrade(car, 0));
  }

  @Test
  public void e_careerLocksTiersUntilTheTierBeforeIsWon()
  {
    open(TitleScreen.CAREER);
    pick(1);
    assertEquals(TitleScreen.M_LOCKED, message());
    Phone.key(FIRE);
    int cash = v().getScore();
    byte events = v().getLevelFlag((byte) 0);
    for (byte e = 0; e < events; e++) {
      assertEquals(0, v().getLevelStars());
      pick(0);
      pick(e);
      assertTrue(v().isLevelActive());
      assertEquals(v().getCellIndex((byte) 0, e), v().getCursor());
      finishRace();
      assertEquals(TitleScreen.EVENTS, title().page);
      assertEquals(TitleScreen.M_POSITION, message());
      assertTrue(v().isUnlocked((byte) 0, e));
      assertEquals(e == events - 1 ? TitleScreen.M_TIER_DONE : 0, title().messages[2]);
      while (title().messageCount > 0) {
        Phone.key(FIRE);
      }
      Phone.key(RIGHT_SOFT);
    }
    assertTrue(v().getScore() > cash);
    assertEquals(1, v().getLevelStars());
    pick(1);
    assertEquals(TitleScreen.EVENTS, title().page);
  }

  @Test
  public void f_beatingTheLastOrganiserCompletesTheCareer()
  {
    byte last = (byte) (v().getLevelTypeCount() - 1);
    for (byte t = 1; t <= last; t++) {
      for (byte e = 0; e < v().getLevelFlag(t) - (t == last ? 1 : 0); e++) {
        v().activateLevel(true, t, e);
        v().setCurrentLevelKind(0);
      }
    }
    open(TitleScreen.CAREER);
    pick(last);
    pick(v().getLevelFlag(last) - 1);
    finishRace();
    assertEquals(TitleScreen.M_CAREER_DONE, title().messages[2]);
    assertTrue(v().completed);
  }

  @Test
  public void g_quickRaceRunsOnAnOpenTrack()
  {
    open(TitleScreen.QUICK);
    assertEquals(v().countOpenLevels(), title().items.length);
    pick(1);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof RaceGame; } }, 10000);
    assertFalse(v().isLevelActive());
    assertEquals(v().findOpenLevel(1), v().getCursor());
    v().switchScreen(0, TitleScreen.QUICK);
    waitForPage(TitleScreen.QUICK);
  }

  @Test
  public void h_everyPageOpensAndPaintsAndMoreGamesOpensTheStore() throws Exception
  {
    for (int page = TitleScreen.CAREER; page <= TitleScreen.ABOUT; page++) {
      open(page);
      waitForPage(page);
      Phone.screen();
    }
    open(TitleScreen.MORE);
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
    Phone.waitFor(new Phone.Condition() { public boolean met() { return !GameCanvasView.isRunning(v()); } }, 5000);
  }
}
