package unnamed;

import java.lang.reflect.Field;
import org.junit.Test;

public class ScratchRaceTest
{
  private static Object get(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  public void run() throws Exception
  {
    int st = Integer.getInteger("st", 0), ev = Integer.getInteger("ev", 0);
    Phone.start();
    Phone.key(-2);
    Phone.key(-5);
    Phone.waitFor(new Phone.Condition() { public boolean met() { return Phone.current() instanceof AppEngine; } }, 60000);
    final AppEngine e = AppEngine.getInstance();
    e.startEvent(3, st, ev);
    e.setTrackIndex(e.getEventTrack(st, ev));
    e.switchToGame(0);
    Phone.sleep(1000);
    GameScene g = (GameScene) get(e, "screen");
    long end = System.currentTimeMillis() + 150000, t = 0;
    int held = 0, last = -1;
    while (System.currentTimeMillis() < end) {
      int s = ((Integer) get(g, "state")).intValue();
      if (s != last) { System.err.println("STATE " + s + " at " + (System.currentTimeMillis() % 1000000) + " end " + get(g, "endState")); last = s; }
      if (s >= 13) break;
      if (s != 6) { Phone.key(-5); continue; }
      Car p = g.getCurrentCell();
      int lateral = p.getLateral();
      int want = lateral < -19660 ? -4 : lateral > 19660 ? -3 : 0;
      if (want != held) { if (held != 0) Phone.release(held); if (want != 0) Phone.press(want); held = want; }
      if (System.currentTimeMillis() - t > 2000) {
        t = System.currentTimeMillis();
        Car[] cars = (Car[]) get(g, "itemPool");
        StringBuffer b = new StringBuffer("mode " + get(g, "mode2") + " dmg " + get(g, "damage") + "/" + get(g, "bonusLevel") + " shot " + get(g, "shotTimer") + " gridZ " + get(g, "gridZ") + ":");
        for (int i = 0; i < cars.length; i++) if (cars[i].isActive())
          b.append(" [" + cars[i].getKind() + " " + cars[i].getTrackPosition() / 65536 + " " + cars[i].getLateral() * 10 / 65536 + " " + cars[i].getSpeed() * 10 / 65536 + " L" + cars[i].getLap() + " R" + cars[i].getRank() + (cars[i].isRemoved() ? " X" : "") + "]");
        System.err.println(b);
      }
      Phone.sleep(50);
    }
  }
}
