package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career races started through the real screen switch as the menu starts them, driven with held keys to the result their rule gives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UndercoverRaceTest
{
  /**
   * Shared across tests, which run in name order. The first start() launches the app.
   */
  private static AppEngine engine;

  private static Object get(Object o, String name) throws Exception
  {
    // getDeclaredField finds only fields declared in the object's own class, not inherited ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static int field(GameScene g, String name) throws Exception
  {
    // Read through Number so byte, short and int fields all come back as int.
    return ((Number) get(g, name)).intValue();
  }

  /** Starts career event (stage, event) and returns its race screen once the race runs. */
  private static GameScene start(int stage, int event) throws Exception
  {
    if (engine == null) {
      Phone.start();
      Phone.key(-2);
      Phone.key(-5);
      Phone.waitFor(new Phone.Condition() {
        public boolean met() { return Phone.current() instanceof AppEngine; }
      }, 60000);
      engine = AppEngine.getInstance();
    } else {
      // From the second race on, this waits until no screen switch is pending (-1) before starting
      // the next event.
      AppEngine.requestScreen(0, 6); // back to the menu first
      Phone.waitFor(new Phone.Condition() {
        public boolean met() {
          try {
            return get(engine, "screen") instanceof MenuScreen && ((Integer) get(engine, "pendingScreen")).intValue() == -1;
          } catch (Exception x) {
            // Rethrows so that a missing field is not taken for a condition not yet met.
            throw new RuntimeException(x);
          }
        }
      }, 10000);
    }
    // Kept so the wait below accepts only a newly made GameScene, not the screen that was current
    // before.
    final Object before = get(engine, "screen");
    engine.startEvent(engine.getEventType(stage, event) == 7 ? 1 : 3, stage, event); // as MenuScreen starts it
    engine.setTrackIndex(engine.getEventTrack(stage, event));
    engine.switchToGame(0);
    Phone.waitFor(new Phone.Condition() {
      public boolean met() {
        try {
          Object s = get(engine, "screen");
          return s != before && s instanceof GameScene;
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    }, 10000);
    GameScene g = (GameScene) get(engine, "screen");
    long end = System.currentTimeMillis() + 30000;
    // State 6 is the running race. FIRE is pressed until it is reached or 30 s pass, and the
    // assert below fails otherwise.
    while (field(g, "state") != 6 && System.currentTimeMillis() < end) {
      Phone.key(-5); // through the info screen, panels and countdown
    }
    assertEquals(6, field(g, "state"));
    return g;
  }

  /**
   * Holds right or left to keep the player's car on the road until the race ends;
   * returns how many racers had finished when the player did (-1: the player did not finish).
   */
  private static int drive(GameScene g) throws Exception
  {
    return drive(g, false);
  }

  /** Holds the key wanted (0: none) in place of the one held; returns the key now held. */
  private static int hold(int held, int want)
  {
    // Presses and releases only on a change, so a key stays held between polls instead of being
    // pressed again.
    if (want != held) {
      if (held != 0) {
        Phone.release(held);
      }
      if (want != 0) {
        Phone.press(want);
      }
    }
    return want;
  }

  private static void waitForMenu()
  {
    Phone.waitFor(new Phone.Condition() {
      public boolean met() {
        try {
          return get(engine, "screen") instanceof MenuScreen;
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    }, 20000);
  }

  /** The lateral position of the nearest scoring object ahead of the player, or 0. */
  private static int objectAhead(GameScene g, Car player) throws Exception
  {
    Car[] pool = (Car[]) get(g, "carPool");
    Car near = null;
    for (int i = 0; i < pool.length; i++) {
      int d = pool[i].getTrackPosition() - player.getTrackPosition();
      // Only active objects of kind 10 or more that are strictly ahead count, and the nearest one
      // wins.
      if (pool[i].isActive() && pool[i].getKind() >= 10 && d > 0 && (near == null || d < near.getTrackPosition() - player.getTrackPosition())) {
        near = pool[i];
      }
    }
    return near == null ? 0 : near.getLateral();
  }

  /** As drive(g), steering at the scoring objects ahead when aim is set. */
  private static int drive(GameScene g, boolean aim) throws Exception
  {
    long end = System.currentTimeMillis() + 150000;
    int held = 0;
    int beaten = -1;
    Car player = g.getPlayer();
    while (System.currentTimeMillis() < end) {
      boolean over = field(g, "state") != 6 || field(g, "endState") != 0;
      // Checked before the break, so a finish on the very tick the race ends is still counted.
      if (beaten < 0 && player.isFinished()) {
        beaten = 0;
        Car[] racers = (Car[]) get(g, "racers");
        for (int i = 0; i < racers.length; i++) {
          // Counts the other racers already finished when the player did; 0 means the player came
          // first.
          beaten += racers[i] != player && racers[i].isFinished() ? 1 : 0;
        }
      }
      if (over) {
        break;
      }
      int lateral = player.getLateral() - (aim ? objectAhead(g, player) : 0);
      // Dead band on the lateral offset: a wide one just to stay on the road, a narrow one to line
      // up with an object.
      int band = aim ? 6000 : 19660;
      // Left of the band holds -4 and right of it holds -3, steering back towards the target.
      int want = lateral < -band ? -4 : lateral > band ? -3 : 0;
      held = hold(held, want);
      Phone.sleep(50);
    }
    // Releases any held key so the next test starts with none down.
    hold(held, 0);
    return beaten;
  }

  @Test
  public void a_circuitRaceIsWonByFinishingFirstAndRecorded() throws Exception
  {
    GameScene g = start(0, 0); // a circuit race of two laps against three rivals, with the starting car
    // Taken before the race, since the reward is added when the race ends.
    int money = AppEngine.getMoney() + engine.getEventReward(0, 0);
    Car rival = ((Car[]) get(g, "racers"))[0] == g.getPlayer() ? ((Car[]) get(g, "racers"))[1] : ((Car[]) get(g, "racers"))[0];
    assertEquals(0, drive(g)); // kept on the road, it finishes first
    Phone.sleep(2500); // the end sequence
    assertEquals(2, g.getPlayer().getLap());
    assertTrue(rival.getLap() >= 1);
    assertTrue(field(g, "state") >= 8);
    assertEquals(1, field(g, "endState"));
    assertTrue(AppEngine.getBestTime(engine.getTrackIndex()) > 0);
    assertTrue(AppEngine.isEventDone(0, 0));
    assertEquals(money, AppEngine.getMoney()); // a win pays the event's reward
  }

  @Test
  public void b_collectRaceIsLostOnTimeUnlessAllIsCollected() throws Exception
  {
    GameScene g = start(0, 2); // collect the diamonds within 60 s
    drive(g);
    boolean all = field(g, "itemsCollected") == field(g, "itemTotal");
    assertEquals(all ? 1 : 2, field(g, "endState"));
    assertTrue(all || field(g, "timeLeft") == 0);
  }

  /** Keys the win cheat (* * 9 4 6) and waits for the race's end. */
  private static void winCheat(final GameScene g) throws Exception
  {
    int[] keys = {42, 42, 57, 52, 54};
    for (int i = 0; i < keys.length; i++) {
      Phone.key(keys[i]);
    }
    Phone.waitFor(new Phone.Condition() {
      public boolean met() {
        try {
          return field(g, "state") >= 8;
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    }, 5000);
    assertEquals(1, field(g, "endState"));
  }

  @Test
  public void c_winCheatWinsOneRaceOnly() throws Exception
  {
    winCheat(start(0, 2)); // a collect race (type 3): the cheat ends with it
    GameScene g = start(0, 3); // a race against one rival
    Phone.sleep(1000);
    assertEquals(6, field(g, "state")); // not won at its start
    winCheat(g);
    assertEquals(0, g.getPlayer().getRank()); // the result shows the player first
  }

  @Test
  public void d_eliminationRaceDropsTheLastRacerEachLap() throws Exception
  {
    GameScene g = start(1, 0); // three laps: the last racer of each lap is out
    drive(g);
    Car[] racers = (Car[]) get(g, "racers");
    int out = 0;
    for (int i = 0; i < racers.length; i++) {
      out += racers[i].isRemoved() ? 1 : 0;
    }
    assertTrue(out >= 1);
    assertEquals(1, field(g, "endState")); // the player was never last, so it wins at its finish
    assertTrue(g.getPlayer().isFinished());
  }

  private static void waitState(final GameScene g, final int state) throws Exception
  {
    Phone.waitFor(new Phone.Condition() {
      public boolean met() {
        try {
          return field(g, "state") == state;
        } catch (Exception x) {
          throw new RuntimeException(x);
        }
      }
    }, 10000);
  }

  @Test
  public void e_pauseMenuSavesSoundRestartsWithTheIntroAndQuits() throws Exception
  {
    GameScene g = start(0, 0);
    Phone.key(-7); // pause
    Phone.key(-2);
    Phone.key(-5); // options
    Phone.key(-5); // sound
    assertEquals(engine.getAudio().isEnabled(), AppEngine.isSoundOn());
    Phone.key(-7); // back
    for (int i = 0; i < 4; i++) {
      Phone.key(-2);
    }
    Phone.key(-5); // restart
    Phone.key(-6); // yes
    // State 3 is the intro fly-in. Still being in it after 1 s shows it was not skipped.
    waitState(g, 3);
    Phone.sleep(1000);
    assertEquals(3, field(g, "state")); // the fly-in runs again
    Phone.key(-7); // pause
    while (field(g, "cursor") != 5) {
      Phone.key(-2);
    }
    Phone.key(-5); // quit
    Phone.key(-6); // yes
    waitForMenu();
  }

  @Test
  public void f_scoreAttackIsWonByHittingObjects() throws Exception
  {
    GameScene g = start(1, 1); // score attack: objects of type 10 and 11 on a sprint track
    drive(g, true);
    assertTrue(field(g, "score") >= engine.getCurrentEventTarget());
    assertEquals(1, field(g, "endState"));
  }

  @Test
  public void g_gapDuelIsLostWhenTheRivalPullsAway() throws Exception
  {
    GameScene g = start(1, 2);
    Phone.press(-2); // brake
    // State 9 is reached once the gap is lost. The brake stays held until then.
    waitState(g, 9);
    Phone.release(-2);
    assertEquals(2, field(g, "endState"));
  }

  @Test
  public void h_sprintIsLostBehindARivalAndRetriedWithTheIntro() throws Exception
  {
    GameScene g = start(0, 1);
    Phone.press(-2); // brake while the rivals go ahead
    Phone.sleep(8000);
    Phone.release(-2);
    assertTrue(drive(g) > 0);
    assertEquals(2, field(g, "endState"));
    long end = System.currentTimeMillis() + 30000;
    while (field(g, "state") != 14 && System.currentTimeMillis() < end) {
      // Only waits through the states below 11 instead of pressing FIRE during them.
      if (field(g, "state") >= 11) {
        Phone.key(-5); // through the results to the retry question
      } else {
        Phone.sleep(100);
      }
    }
    Phone.key(-5); // retry
    waitState(g, 3);
    Phone.sleep(1000);
    assertEquals(3, field(g, "state"));
  }

  @Test
  public void i_tutorialIsTakenStepByStepAndRecorded() throws Exception
  {
    GameScene g = start(0, 4); // brake, steer, pass the traffic, drift, slipstream, nitrous
    int money = AppEngine.getMoney();
    Car player = g.getPlayer();
    long end = System.currentTimeMillis() + 180000;
    int held = 0;
    while (field(g, "endState") == 0 && System.currentTimeMillis() < end) {
      int step = field(g, "tutorialStep");
      int aim = 0;
      if (field(g, "state") == 7) {
        Phone.key(-5); // the text before the last step
      } else if (step == 4 && player.getCurve() != 0 && !(Boolean) get(g, "stepDone")) {
        Phone.key(-5); // drift, balanced against its swing, and end it
        while ((Boolean) get(g, "drifting")) {
          int k = field(g, "driftBalance") > 0 ? -3 : -4;
          Phone.press(k);
          Phone.sleep(40);
          Phone.release(k);
        }
      } else if (step == 5) {
        Car passing = (Car) get(g, "pacer");
        aim = passing.getLateral() > 0 ? -25000 : 25000; // let it pass
        // The car is set onto the pacer's line only once the pacer's relative position reaches
        // 32768.
        if (passing.getRelativePosition() >= 32768) {
          player.setLateral(passing.getLateral()); // then keep right behind it (steering keys are too coarse for this)
          aim = player.getLateral();
        }
      } else if (step == 6) {
        Phone.key(-1); // nitrous
      }
      // A quarter of the lateral velocity is added as a look-ahead, so steering eases off before
      // the aim. The dead band is ±8000.
      int lateral = player.getLateral() + player.getLateralVelocity() / 4;
      int want = lateral > aim + 8000 ? -3 : lateral < aim - 8000 ? -4 : 0;
      held = hold(held, want);
      Phone.sleep(20);
    }
    hold(held, 0);
    assertEquals(6, field(g, "tutorialStep"));
    assertEquals(1, field(g, "endState"));
    waitForMenu();
    assertTrue(AppEngine.isEventDone(0, 4));
    assertEquals(money + engine.getEventReward(0, 4), AppEngine.getMoney()); // the reward it shows is what it pays: none
  }

  /** Waits until the audio's player for the sound is playing. */
  private static void waitPlaying(final Player[] players, final int sound)
  {
    Phone.waitFor(new Phone.Condition() {
      public boolean met() { return players[sound] != null && players[sound].getState() == Player.STARTED; }
    }, 10000);
  }

  @Test
  public void j_hidingTheGameReleasesItsEngineSoundAndShowingItPlaysItAgain() throws Exception
  {
    GameScene g = start(0, 0);
    AudioPlayer audio = engine.getAudio();
    // Enabled here because e_ toggles the sound option.
    audio.setEnabled(true);
    Player[] players = (Player[]) get(audio, "players");
    int sound = ((Integer) get(audio, "selectedIndex")).intValue();
    waitPlaying(players, sound);
    engine.hideNotify(); // as the phone does when a call comes in
    // Hiding must free the player itself, not just stop it.
    assertNull(players[sound]);
    engine.showNotify();
    // Showing leaves the game on the pause menu, and the right soft key resumes it.
    Phone.key(-7); // back to the race from the pause menu
    waitPlaying(players, sound);
    assertEquals(6, field(g, "state"));
  }
}
