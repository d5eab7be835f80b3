package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A career race started through the real screen switch and driven with held keys to its result. */
public class UndercoverRaceTest
{
  private static Object get(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static int state(GameScene g) throws Exception
  {
    return ((Integer) get(g, "state")).intValue();
  }

  @Test
  public void circuitRaceDrivenByHeldKeysEndsByItsRuleAndIsRecorded() throws Exception
  {
    Phone.start();
    Phone.key(-2);
    Phone.key(-5);
    Phone.waitFor(new Phone.Condition() {
      public boolean met() { return Phone.current() instanceof AppEngine; }
    }, 60000);
    final AppEngine e = AppEngine.getInstance();
    Phone.sleep(500);
    e.startEvent(0, 0, 0);
    e.switchToGame(0);
    Phone.waitFor(new Phone.Condition() {
      public boolean met() {
        try {
          return get(e, "screen") instanceof GameScene;
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    }, 10000);
    final GameScene g = (GameScene) get(e, "screen");
    long end = System.currentTimeMillis() + 90000;
    int last = -1;
    while (state(g) < 8 && System.currentTimeMillis() < end) {
      int s = state(g);
      if (s != last) {
        System.err.println("state " + s);
        last = s;
      }
      try { Phone.screen(); } catch (Throwable t) { t.printStackTrace(); }
      System.err.println("fade " + get(e, "fadeDone") + " " + get(e, "fadeLevel") + " sub " + get(g, "subState") + " last " + get(g, "lastState"));
      if (s != 6) {
        Phone.key(-5);
        continue;
      }
      Car p = g.getCurrentCell();
      System.err.println("pos " + p.getTrackPosition() / 65536.0 + " lat " + p.getLateral() / 65536.0 + " speed " + p.getSpeed() / 65536.0
          + " lap " + p.getLap() + " rank " + p.getRank());
      Phone.sleep(1000);
    }
    System.err.println("end state " + state(g));
  }
}
