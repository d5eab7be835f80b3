package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A career race started through the real screen switch and driven with held keys to the result its rule gives. */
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
  public void circuitRaceDrivenByHeldKeysEndsByRankAndIsRecorded() throws Exception
  {
    Phone.start();
    Phone.key(-2);
    Phone.key(-5);
    Phone.waitFor(new Phone.Condition() {
      public boolean met() { return Phone.current() instanceof AppEngine; }
    }, 60000);
    final AppEngine e = AppEngine.getInstance();
    e.startEvent(3, 0, 0); // career, stage 1, event 1: a circuit race of two laps against three rivals, as the menu starts it
    e.setTrackIndex(e.getEventTrack(0, 0));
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
    GameScene g = (GameScene) get(e, "screen");
    int money = AppEngine.getMoney() + e.getEventReward(0, 0);
    long end = System.currentTimeMillis() + 150000;
    int held = 0;
    Car rival = null;
    int beaten = -1; // rivals that had finished when the player did
    while (state(g) < 8 && System.currentTimeMillis() < end) {
      if (state(g) != 6) {
        Phone.key(-5); // through the info screen, panels and countdown
        continue;
      }
      Car player = g.getCurrentCell();
      if (rival == null) {
        rival = ((Car[]) get(g, "cells"))[0] == player ? ((Car[]) get(g, "cells"))[1] : ((Car[]) get(g, "cells"))[0];
      }
      if (beaten < 0 && player.isFinished()) {
        beaten = 0;
        Car[] racers = (Car[]) get(g, "cells");
        for (int i = 0; i < racers.length; i++) {
          beaten += racers[i] != player && racers[i].isFinished() ? 1 : 0;
        }
      }
      int lateral = player.getLateral();
      int want = lateral < -19660 ? -4 : lateral > 19660 ? -3 : 0; // hold right or left to keep to the road
      if (want != held) {
        if (held != 0) {
          Phone.release(held);
        }
        if (want != 0) {
          Phone.press(want);
        }
        held = want;
      }
      Phone.sleep(50);
    }
    Car player = g.getCurrentCell();
    assertEquals(2, player.getLap());
    assertTrue(rival.getLap() >= 1);
    assertTrue(state(g) >= 8);
    boolean won = beaten == 0;
    assertEquals(won ? 1 : 2, ((Integer) get(g, "endState")).intValue()); // won by finishing first, else lost
    assertTrue(AppEngine.getBestTime(e.getTrackIndex()) > 0);
    assertEquals(won, AppEngine.isEventDone(0, 0));
    assertEquals(won, AppEngine.getMoney() == money); // a win pays the event's reward
  }
}
