/*
 * Starts the bundle in the headless emulator once, sends the launch key and runs the tests in name
 * order against one shared GameCanvasView. Later tests rely on earlier ones: d_ expects the event
 * b_ finished and e_ ends the MIDlet, so it must stay last. Private fields are read through
 * reflection by field.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import wrapper.BundleMidlet;

/** ProStreet started from the bundle menu as a user does, with the shipped descriptor (More Games on). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProStreetLaunchTest
{
  static MIDlet midlet;
  static GameCanvasView view;

  @BeforeClass
  public static void launch() throws Exception
  {
    midlet = Phone.start();
    // The same key code that a_ holds as FIRE; launching can take up to 30 s before the canvas
    // shows.
    Phone.key(-5);
    Phone.waitFor(() -> Phone.current() instanceof GameCanvasView, 30000);
    view = GameCanvasView.getInstance();
  }

  /**
   * Passing null as the object reads a static field, as the a_ test does for keyBits.
   */
  static Object field(Class<?> c, Object o, String name) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  public void a_launchBuildsTheGameFromTheShippedFilesAndRunsTheTitle() throws Exception
  {
    assertEquals(12000, view.getCarPrice(3));
    assertEquals(6, view.getGearCount());
    assertArrayEquals(GameCanvasView.encodeText("LOADING"), view.getString(48).getBytes());
    // The controller field holds the active screen; right after launch it must be the title
    // screen.
    LoadingScreen title = (LoadingScreen) field(GameCanvasView.class, view, "controller");
    assertTrue(title instanceof TitleScreen);
    Phone.waitFor(() -> title.isReady(), 5000);
    // the frame loop hands keys on: FIRE held shows in the key bits
    Phone.press(-5);
    Phone.waitFor(() -> {
      try {
        return ((Integer) field(GameCanvasView.class, null, "keyBits") & 4096) != 0;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, 2000);
    Phone.release(-5);
  }

  @Test
  public void b_careerEventPaysItsPrize()
  {
    view.setRaceCar((byte) 0);
    // A career race in tier 0, event 1, finished in first place (position 0).
    view.setUpRace(true, (byte) 0, (byte) 1);
    view.setFinishPosition(0);
    Keyframe k = new Keyframe();
    view.recordResults(new Keyframe[] {k});
    assertEquals(1200, view.getPrizeMoney()); // 60 % of the 2000 prize for first place
    assertTrue(view.isEventDone((byte) 0, (byte) 1));
  }

  @Test
  public void c_moreGamesListsTheProductsAndBackResumesTheGame() throws Exception
  {
    assertTrue(GameCanvasView.moreGamesAvailable);
    view.showMoreGames();
    Phone.waitFor(() -> Phone.current() instanceof List, 5000);
    List store = (List) Phone.current();
    assertEquals(3, store.size());
    assertEquals("Tetris: The falling blocks puzzle.", store.getString(0));
    assertTrue(view.isPaused());
    // the phone's soft key under "Back" runs the screen's command
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    // The store list's first command must be Back, run the same way a soft key press runs it.
    Command back = (Command) ((Vector<?>) commands.invoke(store)).elementAt(0);
    assertEquals("Back", back.getLabel());
    Phone.display().commandAction(back, store);
    Phone.waitFor(() -> Phone.current() == view && !view.isPaused(), 5000);
  }

  @Test
  public void d_settingsAndGameDataSurviveANewLaunch() throws Exception
  {
    int cash = view.getCash();
    view.setSoundOn(true);
    view.buyCar((byte) 3);
    assertTrue(view.saveSettings());
    assertTrue(view.saveGameData());
    // A new instance built from the same MIDlet reads the saved records back; cash must be 12000
    // less, the price checked in a_.
    GameCanvasView.create((BundleMidlet) midlet);
    GameCanvasView again = GameCanvasView.getInstance();
    assertEquals(cash - 12000, again.getCash());
    assertEquals(3, again.getOwnedCar((byte) 0));
    assertTrue(again.isEventDone((byte) 0, (byte) 1));
    assertTrue(again.isSoundOn());
    assertTrue((Boolean) field(SoundPlayer.class, again.getSoundPlayer(), "enabled"));
  }

  @Test
  public void e_shutdownWaitsForTheScreenToLoadThenEndsTheMidlet() throws Exception
  {
    LoadingScreen title = (LoadingScreen) field(GameCanvasView.class, view, "controller");
    Thread exit = new Thread(view::shutdown);
    // Holding the screen's lock keeps the restarted loading worker waiting, so shutdown cannot
    // finish within 500 ms; releasing the lock lets loading finish and the MIDlet end.
    synchronized (title) {
      title.start(); // loads again on a worker that waits for this lock
      exit.start();
      exit.join(500);
      assertTrue(exit.isAlive());
    }
    exit.join();
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
  }
}
