/*
 * Drives Undercover's menus with phone keys on one phone started once in launch, so each test
 * starts where the previous one left off. The engine's private screen field is read by reflection,
 * and page() waits for a given menu mode with no popup open. open walks down the main menu, mode
 * 1, to an item and fires it. The tests buy a car and an upgrade, toggle an option, try a locked
 * stage, start a race and check the notice shown on return from it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Undercover's menus through the bundle and the phone's keys; one phone, so the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UndercoverMenuTest
{
    /**
     * Key codes passed to Phone.key.
     */
    static final int DOWN = -2, UP = -1, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static BaseWidget screen() throws Exception
    {
        Field f = AppEngine.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (BaseWidget) f.get(AppEngine.getInstance());
    }

    static MenuScreen menu() throws Exception
    {
        // Throws ClassCastException when the screen is not a MenuScreen, so the wait conditions
        // catch exceptions and keep polling.
        return (MenuScreen) screen();
    }

    static void page(final int mode)
    {
        Phone.waitFor(new Phone.Condition() { public boolean met() {
            // A mode match alone is not enough: an open popup still takes the keys.
            try { return menu().mode == mode && menu().popup == 0; } catch (Exception e) { return false; }
        } }, 5000);
    }

    /** From the main menu: moves down to item i and opens it. */
    static void open(int item)
    {
        // Requires the main menu; each DOWN moves one item, so item counts down from the top.
        page(1);
        for (int i = 0; i < item; i++)
        {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
    }

    @BeforeClass
    public static void launch() throws Exception
    {
        Phone.start();
        // DOWN then FIRE picks the bundle's second entry; the menu can take up to 20 s to appear.
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean met() {
            try { return screen() instanceof MenuScreen; } catch (Exception e) { return false; }
        } }, 20000);
        page(1);
    }

    @Test
    public void a_buyingACarLowersMoneyAndAddsIt() throws Exception
    {
        int money = AppEngine.getMoney();
        // Item 2 opens mode 4; FIRE then LEFT_SOFT buys car 0 at its listed price, and the final
        // FIRE closes the notice.
        open(2);
        page(4);
        Phone.key(FIRE);
        Phone.key(LEFT_SOFT);
        assertEquals(money - AppEngine.getInstance().getCarPrice(0), AppEngine.getMoney());
        assertTrue(AppEngine.ownsCar((byte) 0));
        assertEquals(1, AppEngine.getOwnedCarCount());
        Phone.key(FIRE);
    }

    @Test
    public void b_aCarBeyondTheMoneyIsRefused() throws Exception
    {
        int money = AppEngine.getMoney();
        // Still in mode 4 from the previous test; DOWN moves to car 1, whose purchase must open a
        // popup and leave money unchanged, then FIRE closes it and RIGHT_SOFT leaves the page.
        page(4);
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.key(LEFT_SOFT);
        assertTrue(menu().popup != 0);
        assertEquals(money, AppEngine.getMoney());
        assertFalse(AppEngine.ownsCar((byte) 1));
        Phone.key(FIRE);
        Phone.key(RIGHT_SOFT);
    }

    @Test
    public void c_anUpgradeIsBought() throws Exception
    {
        int money = AppEngine.getMoney();
        // Item 4 opens mode 6, where FIRE buys level 1 of upgrade 0 for car 0.
        open(4);
        page(6);
        Phone.key(FIRE);
        assertEquals(1, AppEngine.getUpgradeLevel(0, 0));
        assertTrue(AppEngine.getMoney() < money);
        Phone.key(RIGHT_SOFT);
    }

    @Test
    public void d_anOptionSurvivesANewStart() throws Exception
    {
        boolean vibrate = AppEngine.isVibrateOn();
        open(5);
        page(7);
        // DOWN then FIRE toggles vibration on the second row of mode 7.
        Phone.key(DOWN);
        Phone.key(FIRE);
        assertEquals(!vibrate, AppEngine.isVibrateOn());
        Phone.key(RIGHT_SOFT);
        // The live value is set back, and a new engine is built through the private constructor on
        // the same MIDlet; the toggled value must come back from saved data.
        AppEngine.setVibrateOn(vibrate);
        Constructor<AppEngine> c = AppEngine.class.getDeclaredConstructor(MIDlet.class);
        c.setAccessible(true);
        c.newInstance(AppEngine.getInstance().midlet);
        assertEquals(!vibrate, AppEngine.isVibrateOn());
    }

    @Test
    public void e_aLockedStageIsRefused() throws Exception
    {
        open(0);
        // Item 0 and a second FIRE reach the stage list, mode 2; DOWN selects the next stage,
        // which must be refused with a popup while the mode stays 2.
        Phone.key(FIRE);
        page(2);
        Phone.key(DOWN);
        Phone.key(FIRE);
        assertTrue(menu().popup != 0);
        assertEquals(2, menu().mode);
        Phone.key(FIRE);
    }

    @Test
    public void f_anEventStartsTheRace() throws Exception
    {
        page(2);
        // UP returns to the first stage, whose events page is mode 10; FIRE there starts the race.
        Phone.key(UP);
        Phone.key(FIRE);
        page(10);
        Phone.key(FIRE);
        Phone.waitFor(new Phone.Condition() { public boolean met() {
            try { return screen() != null && !(screen() instanceof MenuScreen); } catch (Exception e) { return false; }
        } }, 5000);
    }

    @Test
    public void g_aRaceReturnOpensTheStagesEventsWithItsNotice() throws Exception
    {
        Phone.waitFor(new Phone.Condition() { public boolean met() { // the race screen's switch is done
            // pendingScreen is a private static that is -1 when no screen switch is pending;
            // requesting screen 0 before then could be overtaken by the race's own switch.
            try { Field f = AppEngine.class.getDeclaredField("pendingScreen"); f.setAccessible(true); return f.getInt(null) == -1; } catch (Exception e) { return false; }
        } }, 5000);
        // Returning with argument 22 must open mode 10 with popup 441.
        AppEngine.requestScreen(0, 22);
        Phone.waitFor(new Phone.Condition() { public boolean met() {
            try { return menu().mode == 10 && menu().popup == 441; } catch (Exception e) { return false; }
        } }, 5000);
    }
}
