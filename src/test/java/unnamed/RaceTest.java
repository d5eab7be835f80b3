/*
 * Runs full races of career events on one phone, started the way the career menu starts them.
 * launch presses -5 and waits for a ready controller, and race() sets the track, sets up the
 * event, switches to the race screen and waits for the RaceGame to be ready. The tests share
 * progress, so a makes getRaces() 1 and b expects 2; the name order keeps this sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races started as the career menu starts them: setUpRace, then switchScreen(1, ...). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
  static GameCanvasView view;

  @BeforeClass
  public static void launch() throws Exception
  {
    Phone.start();
    Phone.key(-5);
    // Up to 30 s, covering start-up and loading.
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() != null && controller().isReady(); } }, 30000);
    view = GameCanvasView.getInstance();
  }

  static LoadingScreen controller()
  {
    try {
      Field f = GameCanvasView.class.getDeclaredField("controller");
      f.setAccessible(true);
      return GameCanvasView.getInstance() == null ? null : (LoadingScreen) f.get(GameCanvasView.getInstance());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static RaceGame race(byte tier, byte event)
  {
    view.setSelectedTrack(view.getEventTrack(tier, event));
    view.setUpRace(true, tier, event);
    view.switchScreen(1, (byte) -1);
    // Read right after switchScreen, so switchScreen must have already set the RaceGame as the
    // controller.
    final RaceGame race = (RaceGame) controller();
    Phone.waitFor(new Phone.Condition() { public boolean met() { return race.isReady(); } }, 30000);
    return race;
  }

  static void awaitResult(final RaceGame race)
  {
    // Phase 2 ends the wait, for at most two minutes per race.
    Phone.waitFor(new Phone.Condition() { public boolean met() { return race.phase == 2; } }, 120000);
  }

  @Test
  public void aHeldThrottleFinishesAndRecords()
  {
    int cash = view.getCash();
    final RaceGame race = race((byte) 0, (byte) 0);
    // -1 and -5 stay held for the whole race; a gear above 0 is checked once backfire turns
    // positive.
    Phone.press(-1);
    Phone.press(-5);
    // the gear change effect is set only by StageController's call back
    Phone.waitFor(new Phone.Condition() { public boolean met() { return race.backfire > 0; } }, 30000);
    assertTrue(race.cars[0].getGear() > 0);
    awaitResult(race);
    Phone.release(-5);
    Phone.release(-1);
    // A win must raise races and wins, mark the event done, add the prize to cash and record the
    // finish time as the track's best.
    assertEquals(0, race.position);
    assertEquals(0, view.getFinishPosition());
    assertEquals(1, view.getRaces());
    assertEquals(1, view.getWins());
    assertTrue(view.isEventDone((byte) 0, (byte) 0));
    assertTrue(view.getPrizeMoney() > 0);
    assertEquals(cash + view.getPrizeMoney(), view.getCash());
    assertTrue(view.newBestTime);
    assertEquals(view.getFinishTimes()[0], view.getBestTime(view.getSelectedTrack()));
    Phone.key(-5);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof TitleScreen && ((TitleScreen) controller()).page == TitleScreen.EVENTS; } }, 10000);
  }

  @Test
  public void bLostRacePaysNothing()
  {
    int cash = view.getCash();
    RaceGame race = race((byte) 0, (byte) 1);
    awaitResult(race);
    // No key is held, so the player finishes in position 3 and earns nothing.
    assertEquals(3, race.position);
    assertEquals(0, view.getPrizeMoney());
    assertEquals(cash, view.getCash());
    assertEquals(2, view.getRaces());
    assertFalse(view.isEventDone((byte) 0, (byte) 1));
  }

  @Test
  public void cPhoneInterruptionPausesAndTheMenuRestarts()
  {
    final RaceGame race = race((byte) 0, (byte) 0);
    // Hiding and showing, as on an incoming call, opens the race menu; DOWN then FIRE must start a
    // new RaceGame in place of this one.
    view.hideNotify();
    view.showNotify();
    assertTrue(race.menu);
    Phone.key(-2);
    Phone.key(-5);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return controller() instanceof RaceGame && controller() != race; } }, 10000);
  }
}
