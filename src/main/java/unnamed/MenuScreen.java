/*
 * Runs the menu as a state machine keyed on mode. start picks the page to reach and any notice;
 * update then loads the flag-2 menu images one per tick, opens that page and fades in. handleKeys
 * routes input to an open popup, a text page, the records browser or the item list, and select and
 * confirmed act on the choice, sharing the popup, confirmAction, stage, car and record fields.
 * After race sets racing, keys and cheats stop and update hands over to the game once the fade
 * ends; paint and drawInfo draw the page from the same fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Undercover's menus (AppEngine screen 0). Started with -1 at launch, or with the page a race returns to:
 * 6 (quick race or main menu), 21 (the stage's events), 22 and 23 (the same with an unlock notice).
 */
final class MenuScreen extends BaseWidget
{
    // pages (mode); main menu item i opens page i + 2
    private static final int LOADING = 0, MAIN = 1, CAREER = 2, QUICK = 3, DEALER = 4, GARAGE = 5, UPGRADES = 6,
            OPTIONS = 7, RECORDS = 8, TEXT = 9, EVENTS = 10;

    // keys: UP|2, DOWN|8, LEFT|4, RIGHT|6, FIRE|5; soft keys: back, select, yes, no
    private static final int UP = 8196, DOWN = 16640, LEFT = 32784, RIGHT = 65600, FIRE = 4128;
    /**
     * Soft key masks, left then right, for setSoftKeyMasks: BACK or NO on the left, SELECT or YES
     * on the right, and 0 where the page offers no key on that side.
     */
    private static final int BACK = 4, SELECT = 16, YES = 128, NO = 256;

    // menu texts (tools/UndercoverData.java)
    private static final short T_TITLE = 400, T_CAREER = 401, T_QUICK = 402, T_DEALER = 403, T_GARAGE = 404,
            T_UPGRADES = 405, T_OPTIONS = 406, T_RECORDS = 407, T_HELP = 408, T_ABOUT = 409, T_EXTRAS = 410,
            T_EXIT = 411, T_SOUND = 412, T_VIBRATION = 413, T_TUTORIAL = 414, T_NEW_CAREER = 415, T_MONEY = 416,
            T_PRICE = 417, T_OWNED = 418, T_POWER = 419, T_TOP_SPEED = 420, T_GEARS = 421, T_REWARD = 422,
            T_LAPS = 423, T_BEST_LAP = 424, T_LOCKED = 428,
            T_OPEN = 429, T_DONE = 430, T_STOCK = 431, T_NEXT = 432, T_MAX = 433, T_NO_MONEY = 434,
            T_STAGE_LOCKED = 435, T_FINAL_LOCKED = 436, T_NO_CAR = 437, T_BOUGHT = 438, T_MAXED = 439,
            T_RESET_ASK = 440, T_STAGE_WON = 441, T_CAREER_DONE = 442, T_FINAL_OPEN = 443, T_CAREER_INTRO = 444,
            T_HELP_TEXT = 445, T_CHEAT_EVENTS = 446, T_CHEAT_MONEY = 447, T_STATUS = 448, T_LEVEL = 449,
            T_CAR = 450, T_TYPE = 451;
    // the race's results panel texts (GameScene's results builder)
    private static final short T_BEST_TIME = 74, T_BEST_DRIFT = 75, T_BEST_TOTAL = 77, T_NO_RECORD = 79;

    /**
     * The order matters: items without their own branch in select open page index + 2, so the
     * quick race at 1 opens page 3 and records at 6 opens page 8; inserting an item shifts every
     * later page.
     */
    private static final short[] MAIN_ITEMS = {T_CAREER, T_QUICK, T_DEALER, T_GARAGE, T_UPGRADES, T_OPTIONS,
            T_RECORDS, T_HELP, T_ABOUT, T_EXTRAS, T_EXIT};
    /**
     * Indexed by mode; TEXT and EVENTS hold 0 because paint draws the text page instead and titles
     * EVENTS with the stage's name.
     */
    private static final short[] TITLES = {T_TITLE, T_TITLE, T_CAREER, T_QUICK, T_DEALER, T_GARAGE, T_UPGRADES,
            T_OPTIONS, T_RECORDS, 0, 0};
    // rows of the info box under each page's list
    private static final int[] ROWS = {0, 1, 2, 1, 5, 5, 4, 0, 4, 0, 6};

    /**
     * This class reads menu[4] as a bit set of done items (bit n for item n) and subtracts menu[6]
     * from the selection to get its on-screen row.
     */
    private final short[] menu = AppEngine.createMenu(16);
    /**
     * Page opened once loading finishes.
     */
    private int nextPage;
    /**
     * Text id shown in a popup after loading; 0 means none.
     */
    private int notice;
    /**
     * Next id, flags pair in AppEngine.resourceFlags to check while loading.
     */
    private int loadIndex;
    /**
     * loaded over toLoad gives the loading bar percent; toLoad is counted once in the constructor.
     */
    private int loaded;
    private int toLoad;
    /**
     * Text id of the open popup, 0 when none; handleKeys and paint branch on it.
     */
    int popup;
    /**
     * What a confirmed popup does: 0 nothing, 1 buy car, 2 reset the career.
     */
    private int confirmAction;
    /**
     * Stage whose events the EVENTS page lists and drawInfo describes.
     */
    private int stage;
    /**
     * Dealer car awaiting a buy confirmation.
     */
    private int car;
    /**
     * RECORDS entries packed as stage << 8 | event, one per distinct track.
     */
    private int[] events;
    /**
     * Index into events of the record shown.
     */
    private int record;
    /**
     * Set by race; blocks keys and cheats until update switches to the game.
     */
    private boolean racing;

    MenuScreen(AppEngine host)
    {
        super(host);
        // resourceFlags is read as id, flags pairs ended by an id of -1; each entry with flag 2 is
        // a menu image, and their count sets toLoad for the progress bar.
        for (int k = 0; AppEngine.resourceFlags[k << 1] != -1L; k++)
        {
            if ((AppEngine.resourceFlags[(k << 1) + 1] & 2L) != 0L)
            {
                toLoad++;
            }
        }
    }

    public final void start(int page)
    {
        AppEngine.setFadeSpeed(0x111111);
        // Only page 6 after a quick race returns to the quick race list; -1 and any other page 6
        // land on MAIN.
        nextPage = page == 6 && host.isQuickRace() ? QUICK : MAIN;
        // Pages 21 to 23 reopen the current stage's event list, overriding the choice above.
        if (page >= 21)
        {
            stage = host.getStageIndex();
            nextPage = EVENTS;
            // the race has saved the result; 22: the stage final is won, 23: the stage's other events are won
            if (page == 22 && stage == host.getLastStageIndex())
            {
                // Winning the last stage's final sets the completed flag and saves it before the
                // notice, so the CAREER page then marks every stage done.
                AppEngine.setCareerCompleted(true);
                host.saveProgress();
                notice = T_CAREER_DONE;
            }
            else if (page > 21)
            {
                // 22 on any other stage reports the stage won; 23 reports the final now open.
                notice = page == 22 ? T_STAGE_WON : T_FINAL_OPEN;
            }
        }
        // LOADING makes update load the images and handleKeys ignore input until nextPage opens.
        mode = LOADING;
    }

    public final void pause()
    {
    }

    public final void resume()
    {
    }

    public final void dispose()
    {
        // Hides the highlight bar and drops the same flag-2 images the loading loop brought in.
        AppEngine.setSelectionVisible(false);
        AppEngine.unloadResources(2L);
    }

    private int listY()
    {
        // Top of the item list: 5 px panel inset, the title bar, then 3 px; with a 16 px title bar
        // the list starts at 24.
        return 5 + host.getTitleBarHeight() + 3;
    }

    private void open(int page)
    {
        AppEngine h = host;
        // mode is set first because placeSelection and the soft key rule below read it.
        mode = page;
        AppEngine.resetMenu(menu, 0);
        // MAIN has no back key and RECORDS no select key, since records are only browsed with LEFT
        // and RIGHT; closePopup restores the same rule.
        AppEngine.setSoftKeyMasks(page == MAIN ? 0 : BACK, page == RECORDS ? 0 : SELECT);
        int n;
        switch (page)
        {
        case MAIN:
            for (n = 0; n < MAIN_ITEMS.length; n++)
            {
                AppEngine.addPlainMenuItem(menu, MAIN_ITEMS[n]);
            }
            break;
        case CAREER:
        case QUICK:
            for (n = 0; n < h.getStageCount(); n++)
            {
                AppEngine.addPlainMenuItem(menu, h.getStageTextId(n));
                // Stages before the first open one, or all once the career is complete, get their
                // done bit.
                if (page == CAREER && (n < h.getFirstOpenStage() || AppEngine.isCareerCompleted()))
                {
                    menu[4] |= 1 << n;
                }
            }
            if (page == CAREER)
            {
                // Starts on the first open stage, capped at the last item: with 4 stages and first
                // open stage 4 the selection is 3.
                AppEngine.setMenuSelection(menu, (short) Math.min(h.getFirstOpenStage(), n - 1));
            }
            break;
        case EVENTS:
            for (n = 0; n < h.getStageEventCount(stage); n++)
            {
                AppEngine.addPlainMenuItem(menu, h.getEventTextId(stage, n));
                // Finished events get their done bit.
                if (AppEngine.isEventDone(stage, n))
                {
                    menu[4] |= 1 << n;
                }
            }
            break;
        case DEALER:
            for (n = 0; n < h.getCarCount(); n++)
            {
                AppEngine.addPlainMenuItem(menu, h.getCarNameId(n));
            }
            // Highlights the selected car by its name id, the key menu items are found by.
            AppEngine.selectMenuItem(menu, h.getCarNameId(h.getSelectedCar()));
            break;
        case GARAGE:
            for (n = 0; n < AppEngine.getOwnedCarCount(); n++)
            {
                byte c = AppEngine.getOwnedCar((byte) n);
                // Lists owned cars only, checking the one currently selected.
                AppEngine.addMenuItem(menu, h.getCarNameId(c), true, c == h.getSelectedCar());
            }
            AppEngine.selectMenuItem(menu, h.getCarNameId(h.getSelectedCar()));
            break;
        case UPGRADES:
            short[] names = AppEngine.getUpgradeNames();
            for (n = 0; n < names.length; n++)
            {
                AppEngine.addPlainMenuItem(menu, names[n]);
            }
            break;
        case OPTIONS:
            // Check marks mirror the saved settings; item 3 is a plain action item.
            AppEngine.addMenuItem(menu, T_SOUND, true, AppEngine.isSoundOn());
            AppEngine.addMenuItem(menu, T_VIBRATION, true, AppEngine.isVibrateOn());
            AppEngine.addMenuItem(menu, T_TUTORIAL, true, AppEngine.isTutorialSeen());
            AppEngine.addPlainMenuItem(menu, T_NEW_CAREER);
            break;
        case RECORDS:
            // the tracks the events race on, each once, kept as the first event on it (stage << 8 | event)
            int[] found = new int[64];
            int count = 0;
            for (int s = 0; s < h.getStageCount(); s++)
            {
                for (int e = 0; e < h.getStageEventCount(s); e++)
                {
                    int k = 0;
                    // Linear search of the tracks found so far; k reaches count only when this
                    // event's track is new. Stage 0 events on tracks 2, 5, 2 give found = {0, 1}.
                    // found holds up to 64 tracks.
                    while (k < count && h.getEventTrack(found[k] >> 8, found[k] & 255) != h.getEventTrack(s, e))
                    {
                        k++;
                    }
                    if (k == count)
                    {
                        found[count++] = s << 8 | e;
                    }
                }
            }
            // Trimmed copy whose length bounds LEFT and RIGHT browsing.
            events = new int[count];
            System.arraycopy(found, 0, events, 0, count);
            record = 0;
            break;
        default:
            break;
        }
        placeSelection();
    }

    private void placeSelection()
    {
        // Rows are 11 px apart and the bar starts 2 px above its row, 12 px high: with listY 24,
        // selection 3 and menu[6] 1 the bar spans y 44 to 56.
        int y = listY() + (AppEngine.getMenuSelection(menu) - menu[6]) * 11 - 2;
        // Car lists reach the right edge less 8 px; other lists end 20 px past the menu's measured
        // width.
        int right = mode == DEALER || mode == GARAGE ? host.getWidth() - 8 : 20 + AppEngine.getMenuWidth(3, menu);
        host.animateSelectionTo(7, y, right, y + 12, 120);
        // Hidden while a popup, the records browser or a text page is up.
        AppEngine.setSelectionVisible(popup == 0 && mode != RECORDS && mode != TEXT);
    }

    private void openPopup(int title, int text)
    {
        // text must be nonzero, since popup 0 means no popup; confirmAction is cleared so a plain
        // popup's select does nothing in confirmed.
        popup = text;
        confirmAction = 0;
        host.openPopup(title, text);
        AppEngine.setSoftKeyMasks(0, SELECT);
        AppEngine.setSelectionVisible(false);
    }

    private void ask(int title, int text, int action)
    {
        openPopup(title, text);
        // Set after openPopup, which clears it.
        confirmAction = action;
        AppEngine.setSoftKeyMasks(NO, YES);
    }

    private void closePopup()
    {
        popup = 0;
        // Same soft key rule as open, then the highlight returns for the current page.
        AppEngine.setSoftKeyMasks(mode == MAIN ? 0 : BACK, mode == RECORDS ? 0 : SELECT);
        placeSelection();
    }

    private void openText(int title, int text)
    {
        mode = TEXT;
        AppEngine.setSoftKeyMasks(BACK, 0);
        AppEngine.setSelectionVisible(false);
        // The text box fills the screen inside a 5 px margin and above the bottom frame (sprite
        // 191).
        host.openTextPage(title, text, 5, 5, host.getWidth() - 10,
                host.getHeight() - SpriteData.getFrameHeight(191, 0) - 10);
    }

    private int upgradePrice(int type)
    {
        int c = host.getSelectedCar();
        // Price of the next level of this upgrade type on the selected car, scaled by the car's
        // price factor through FixedMath2.mulFix16. Only valid while the level is below the table
        // length; select and drawInfo check that before calling.
        return FixedMath2.mulFix16(AppEngine.getUpgradePrices()[type][AppEngine.getUpgradeLevel(c, type)],
                host.getCarUpgradePriceFactor(c));
    }

    private void race(int raceMode, int s, int e)
    {
        // Starts the event, then sets the track that event races on.
        host.startEvent(raceMode, s, e);
        host.setTrackIndex(host.getEventTrack(s, e));
        host.collapseSelection(200);
        AppEngine.startFadeDown();
        // From here handleKeys and the cheats are off, and update calls switchToGame once the fade
        // ends.
        racing = true;
    }

    public final void handleKeys(int keys, int softKeys)
    {
        AppEngine h = host;
        // No input while images load or after a race is launched.
        if (mode == LOADING || racing)
        {
            return;
        }
        if (popup != 0)
        {
            // Keys go to the popup first; the soft keys then decide whether it closes.
            h.handlePopupKeys(keys);
            if (testAndHandle(keys, softKeys, FIRE, SELECT | YES))
            {
                // The action is read before closing and confirmed runs after closePopup, so a
                // follow-up popup such as T_BOUGHT stays open instead of being closed with the
                // first.
                int action = confirmAction;
                closePopup();
                confirmed(action);
            }
            else if (testAndHandle(keys, softKeys, 0, BACK | NO))
            {
                closePopup();
            }
            return;
        }
        if (mode == TEXT)
        {
            h.handleTextPageKeys(keys);
            // Text pages open only from MAIN, so back returns there.
            if (testAndHandle(keys, softKeys, 0, BACK))
            {
                open(MAIN);
            }
            return;
        }
        if (mode == RECORDS)
        {
            // LEFT and RIGHT step through records, stopping at the first and last.
            if (testAndHandle(keys, softKeys, LEFT, 0) && record > 0)
            {
                record--;
            }
            else if (testAndHandle(keys, softKeys, RIGHT, 0) && record < events.length - 1)
            {
                record++;
            }
            else if (testAndHandle(keys, softKeys, 0, BACK))
            {
                open(MAIN);
            }
            return;
        }
        if (testAndHandle(keys, softKeys, UP, 0))
        {
            AppEngine.menuPrevious(menu);
            placeSelection();
        }
        else if (testAndHandle(keys, softKeys, DOWN, 0))
        {
            AppEngine.menuNext(menu);
            placeSelection();
        }
        else if (mode != MAIN && testAndHandle(keys, softKeys, 0, BACK))
        {
            // Back from an event list goes to the stage list; every other page returns to MAIN.
            open(mode == EVENTS ? CAREER : MAIN);
        }
        else if (testAndHandle(keys, softKeys, mode == OPTIONS ? FIRE | LEFT | RIGHT : FIRE, SELECT))
        {
            // On OPTIONS, LEFT and RIGHT also reach here and toggle the highlighted item.
            select(AppEngine.getMenuSelection(menu));
        }
    }

    private void select(int i)
    {
        AppEngine h = host;
        switch (mode)
        {
        case MAIN:
            short item = MAIN_ITEMS[i];
            // With at least one car owned, a selected car the player does not own is swapped for
            // the first owned car before any item runs.
            if (AppEngine.getOwnedCarCount() > 0 && !AppEngine.ownsCar((byte) h.getSelectedCar()))
            {
                // a quick race drives a random car
                h.setSelectedCar(AppEngine.getOwnedCar((byte) 0));
            }
            // Career, garage and upgrades need an owned car; the quick race and the dealer do not.
            if ((item == T_CAREER || item == T_GARAGE || item == T_UPGRADES) && AppEngine.getOwnedCarCount() == 0)
            {
                openPopup(item, T_NO_CAR);
            }
            else if (item == T_CAREER)
            {
                // The page opens before the intro popup, since open resets the soft keys the popup
                // sets.
                open(CAREER);
                if (!AppEngine.isCareerStarted())
                {
                    // The flag is saved first so the intro appears on the first career visit only.
                    AppEngine.setCareerStarted(true);
                    h.saveProgress();
                    openPopup(T_CAREER, T_CAREER_INTRO);
                }
            }
            else if (item == T_HELP)
            {
                openText(T_HELP, T_HELP_TEXT);
            }
            else if (item == T_ABOUT)
            {
                openText(T_ABOUT, 30);
            }
            else if (item == T_EXTRAS)
            {
                // the Overlay takes the screen and the keys until it leaves overlay mode itself
                h.layoutOverlay();
                h.setOverlayMode(true);
            }
            else if (item == T_EXIT)
            {
                // Stops the host before the MIDlet reports itself destroyed.
                h.stop();
                h.midlet.notifyDestroyed();
            }
            else
            {
                // Quick race, dealer, garage, upgrades, options and records open page i + 2.
                open(i + 2);
            }
            break;
        case CAREER:
            if (h.isStageLocked(i))
            {
                openPopup(T_LOCKED, T_STAGE_LOCKED);
                return;
            }
            // Kept for the EVENTS page and drawInfo.
            stage = i;
            open(EVENTS);
            break;
        case EVENTS:
            // The stage final (type 6) stays locked until the stage's other events are done.
            if (h.getEventType(stage, i) == 6 && !h.areStageEventsDone(stage))
            {
                openPopup(T_LOCKED, T_FINAL_LOCKED);
                return;
            }
            race(h.getEventType(stage, i) == 7 ? 1 : 3, stage, i); // the tutorial runs outside the career: stock nitrous, no results
            break;
        case QUICK:
            // Quick races take the next car from a fresh shuffle; a negative event slot falls back
            // to event 0.
            h.shuffleCars();
            h.setSelectedCar(h.nextShuffledCar());
            int e = h.pickEventSlot(i);
            race(0, i, e < 0 ? 0 : e);
            break;
        case DEALER:
            // The car is found from the highlighted item's name id; owned cars only show their
            // description, others ask to buy with action 1.
            car = h.findCar(AppEngine.getSelectedItem(menu));
            if (AppEngine.ownsCar((byte) car))
            {
                openPopup(h.getCarNameId(car), h.getCarDescId(car));
            }
            else
            {
                ask(h.getCarNameId(car), h.getCarDescId(car), 1);
            }
            break;
        case GARAGE:
            // Selects the car and moves the single check mark to item i.
            h.setSelectedCar(h.findCar(AppEngine.getSelectedItem(menu)));
            for (int k = 0; k < AppEngine.getMenuSize(menu); k++)
            {
                AppEngine.setItemChecked(menu, k, k == i);
            }
            break;
        case UPGRADES:
            int c = h.getSelectedCar();
            int level = AppEngine.getUpgradeLevel(c, i);
            // A level equal to the price table length is the top one.
            if (level >= AppEngine.getUpgradePrices()[i].length)
            {
                openPopup(T_UPGRADES, T_MAXED);
            }
            else if (AppEngine.getMoney() < upgradePrice(i))
            {
                openPopup(T_UPGRADES, T_NO_MONEY);
            }
            else
            {
                // No popup on success; the info box shows the new level and price on the next
                // paint.
                h.buyUpgrade(c, i, (byte) (level + 1));
                h.saveProgress();
            }
            break;
        case OPTIONS:
            if (i == 0)
            {
                // Sound is also pushed to the audio player at once.
                AppEngine.setSoundOn(!AppEngine.isSoundOn());
                h.getAudio().setEnabled(AppEngine.isSoundOn());
            }
            else if (i == 1)
            {
                AppEngine.setVibrateOn(!AppEngine.isVibrateOn());
            }
            else if (i == 2)
            {
                AppEngine.setTutorialSeen(!AppEngine.isTutorialSeen());
            }
            else
            {
                // New career asks first and returns, so its row is not toggled and options are not
                // saved.
                ask(T_NEW_CAREER, T_RESET_ASK, 2);
                return;
            }
            // Flips the row's check mark to match the flipped setting, then saves options.
            AppEngine.setItemChecked(menu, i, !AppEngine.isItemChecked(menu, i));
            h.saveOptions();
            break;
        default:
            break;
        }
    }

    private void confirmed(int action)
    {
        if (action == 1)
        {
            // Money is checked here because select asks to buy without checking it.
            if (AppEngine.getMoney() < host.getCarPrice(car))
            {
                openPopup(T_DEALER, T_NO_MONEY);
                return;
            }
            // Buys, selects and saves the car, then reports it bought.
            host.buyCar((byte) car);
            host.setSelectedCar(car);
            host.saveProgress();
            openPopup(T_DEALER, T_BOUGHT);
        }
        else if (action == 2)
        {
            // Resets progress, saves it and returns to MAIN.
            host.resetProgress();
            host.saveProgress();
            open(MAIN);
        }
    }

    public final void update(int dt)
    {
        AppEngine h = host;
        // Scrollers and the highlight animation advance every tick, in every mode.
        AppEngine.updateScrollers(dt);
        AppEngine.updateSelectionAnim(dt);
        if (mode == LOADING)
        {
            // the menu's images (resourceFlags flag 2), one a tick
            long[] table = AppEngine.resourceFlags;
            // Skips entries without flag 2 and loads one image per call, returning so paint can
            // show progress. With flagged ids 10 and 12 around an unflagged 11, tick one loads 10,
            // tick two skips 11 and loads 12, tick three reaches -1 and opens the page.
            while (table[loadIndex << 1] != -1L && (table[(loadIndex << 1) + 1] & 2L) == 0L)
            {
                loadIndex++;
            }
            if (table[loadIndex << 1] != -1L)
            {
                SpriteData.loadImage(h.getResources(), (int) table[loadIndex << 1]);
                loadIndex++;
                loaded++;
                return;
            }
            // Opens the page, shows any notice over it, then fades the menu in.
            open(nextPage);
            if (notice != 0)
            {
                openPopup(T_CAREER, notice);
            }
            AppEngine.startFadeUp();
        }
        else if (racing)
        {
            // The highlight stays drawn until its collapse animation finishes.
            AppEngine.setSelectionVisible(!AppEngine.isSelectionAnimDone());
            if (!h.isFading())
            {
                // Fade done: hand over to the game screen.
                h.switchToGame(0);
            }
        }
        // menu cheats: the keys spell EVENTS and MONEY
        if (racing)
        {
            // No cheats once a race is launched.
            return;
        }
        if (h.isCheatEntered(0))
        {
            h.clearCheat(0);
            // The events cheat marks every event done and closes each stage but the last, saves,
            // and reopens MAIN with a popup.
            for (int s = 0; s < h.getStageCount(); s++)
            {
                for (int e = 0; e < h.getStageEventCount(s); e++)
                {
                    AppEngine.markEventDone(s, e);
                }
                if (s < h.getLastStageIndex())
                {
                    h.closeStage(s);
                }
            }
            h.saveProgress();
            open(MAIN);
            openPopup(T_CAREER, T_CHEAT_EVENTS);
        }
        if (h.isCheatEntered(1))
        {
            h.clearCheat(1);
            // The money cheat adds 99999999 and saves.
            AppEngine.addMoney(99999999);
            h.saveProgress();
            open(MAIN);
            openPopup(T_MONEY, T_CHEAT_MONEY);
        }
    }

    private void row(Graphics g, int y, int label, TextBuffer value)
    {
        // Label at x 10 with anchor 20 (TOP|LEFT); value right-aligned at the width less 10 with
        // anchor 24 (TOP|RIGHT).
        host.drawText(g, label, 1, 10, y, 20);
        AppEngine.drawText(value, 1, host.getWidth() - 10, y, 24);
    }

    /** A saved record's row as the race's results panel shows it: "--" until it is above 0. */
    private void recordRow(Graphics g, int y, int label, int value, TextBuffer tb)
    {
        if (value <= 0)
        {
            // Totals format as money, drift as a plain number, and anything else as a time.
            host.setText(tb, T_NO_RECORD);
        }
        else if (label == T_BEST_TOTAL)
        {
            host.formatMoney(value, tb);
        }
        else if (label == T_BEST_DRIFT)
        {
            tb.setLength(0);
            host.appendNumber(tb, value);
        }
        else
        {
            host.formatTime(value, 0, tb);
        }
        row(g, y, label, tb);
    }

    public final void paint(Graphics g)
    {
        AppEngine h = host;
        int w = h.getWidth();
        int bottom = h.getHeight() - SpriteData.getFrameHeight(191, 0);
        if (mode == LOADING)
        {
            // Progress only: with 3 of 12 images loaded the bar shows 25.
            h.drawLoading(g, loaded * 100 / toLoad);
            return;
        }
        SpriteData.setColorIndex(g, 0);
        // Clears the whole screen with color index 0 first.
        g.fillRect(0, 0, w, h.getHeight());
        if (mode == TEXT)
        {
            h.drawTextPage(g);
        }
        else
        {
            // The panel fills the screen inside 5 px, above the bottom frame; EVENTS is titled
            // with the stage name.
            h.drawPanel(g, mode == EVENTS ? h.getStageTextId(stage) : TITLES[mode], 5, 5, w - 10, bottom - 10);
            int y = listY();
            if (mode == DEALER || mode == GARAGE)
            {
                h.drawCarList(g, 12, y, 55, menu, w - 22);
                // y moves past the visible car rows; the plain menu below moves past all its
                // items.
                y += AppEngine.getMenuVisibleCount(menu) * 11;
            }
            else if (mode != RECORDS)
            {
                // The last argument is true only while no popup is open.
                h.drawMenu(g, 12, y, menu, popup == 0);
                y += AppEngine.getMenuSize(menu) * 11;
            }
            // The info box starts 4 px under the list.
            drawInfo(g, y + 4);
        }
        if (popup != 0)
        {
            // The popup and soft keys are drawn last, on top.
            h.drawPopup(g);
        }
        h.drawSoftKeys(g);
    }

    private void drawInfo(Graphics g, int y)
    {
        AppEngine h = host;
        // The buffer is released at the end, so no case may return early.
        TextBuffer tb = AppEngine.obtainTextBuffer();
        int i = AppEngine.getMenuSelection(menu);
        // Car pages describe the highlighted car; other pages the selected car.
        int c = mode == DEALER || mode == GARAGE ? h.findCar(AppEngine.getSelectedItem(menu)) : h.getSelectedCar();
        // One 11 px stripe per info row; ROWS[mode] counts them with the money row, so EVENTS has
        // five rows plus money, 6.
        AppEngine.drawStripes(g, 8, y - 1, h.getWidth() - 16, 11, ROWS[mode], 115, 117);
        switch (mode)
        {
        case CAREER:
            // A locked stage shows locked; stages before the first open one, or all after the
            // career, show done.
            h.setText(tb, h.isStageLocked(i) ? T_LOCKED
                    : i < h.getFirstOpenStage() || AppEngine.isCareerCompleted() ? T_DONE : T_OPEN);
            row(g, y, T_STATUS, tb);
            y += 11;
            break;
        case EVENTS:
            // Done takes precedence over locked; a final is locked while the stage's other events
            // are not done.
            h.setText(tb, AppEngine.isEventDone(stage, i) ? T_DONE
                    : h.getEventType(stage, i) == 6 && !h.areStageEventsDone(stage) ? T_LOCKED : T_OPEN);
            row(g, y, T_STATUS, tb);
            h.setText(tb, AppEngine.getEventTypeTextId(h.getEventType(stage, i)));
            row(g, y + 11, T_TYPE, tb);
            h.formatMoney(h.getEventReward(stage, i), tb);
            row(g, y + 22, T_REWARD, tb);
            tb.setLength(0);
            h.appendNumber(tb, h.getEventLaps(stage, i));
            row(g, y + 33, T_LAPS, tb);
            // Best lap is stored per track, not per event.
            recordRow(g, y + 44, T_BEST_LAP, AppEngine.getBestTime(h.getEventTrack(stage, i)), tb);
            y += 55;
            break;
        case DEALER:
        case GARAGE:
            if (AppEngine.ownsCar((byte) c))
            {
                h.setText(tb, T_OWNED);
            }
            else
            {
                h.formatMoney(h.getCarPrice(c), tb);
            }
            row(g, y, T_PRICE, tb);
            tb.setLength(0);
            // Power is shown as power * 100 >> 16, so 0x18000 displays 150.
            h.appendNumber(tb, h.getCarPower(c) * 100 >> 16);
            row(g, y + 11, T_POWER, tb);
            tb.setLength(0);
            // Top speed is the last gear's speed, integer part only.
            h.appendNumber(tb, h.getCarGearSpeed(c, (byte) (h.getCarGearCount(c) - 1)) >> 16);
            row(g, y + 22, T_TOP_SPEED, tb);
            tb.setLength(0);
            h.appendNumber(tb, h.getCarGearCount(c));
            row(g, y + 33, T_GEARS, tb);
            y += 44;
            break;
        case UPGRADES:
            h.setText(tb, h.getCarNameId(c));
            row(g, y, T_CAR, tb);
            int level = AppEngine.getUpgradeLevel(c, i);
            // Level 0 is stock; level k names entry k - 1.
            h.setText(tb, level == 0 ? T_STOCK : AppEngine.getUpgradeLevelNames()[i][level - 1]);
            row(g, y + 11, T_LEVEL, tb);
            // Next price, or MAX once the level reaches the table length.
            if (level < AppEngine.getUpgradePrices()[i].length)
            {
                h.formatMoney(upgradePrice(i), tb);
            }
            else
            {
                h.setText(tb, T_MAX);
            }
            row(g, y + 22, T_NEXT, tb);
            y += 33;
            break;
        case RECORDS:
            // Unpacks the stage << 8 | event entry.
            int s = events[record] >> 8, e = events[record] & 255;
            int track = h.getEventTrack(s, e);
            h.setText(tb, h.getEventTextId(s, e));
            AppEngine.drawText(tb, 3, h.getWidth() >> 1, y, 17);
            // Arrows appear only where another record lies that way.
            if (record > 0)
            {
                SpriteData.drawFrame(g, 243, 0, 12, y);
            }
            if (record < events.length - 1)
            {
                SpriteData.drawFrame(g, 244, 0, h.getWidth() - 12, y);
            }
            recordRow(g, y + 11, T_BEST_LAP, AppEngine.getBestTime(track), tb);
            // Type 3 events show a money total through recordRow; others show the best time.
            recordRow(g, y + 22, h.getEventType(s, e) == 3 ? T_BEST_TOTAL : T_BEST_TIME,
                    AppEngine.getBestResult(track), tb);
            recordRow(g, y + 33, T_BEST_DRIFT, AppEngine.getTopValue(track), tb);
            y += 44;
            break;
        default:
            break;
        }
        // Options and records show no money row, matching their ROWS counts.
        if (mode != OPTIONS && mode != RECORDS)
        {
            h.formatMoney(AppEngine.getMoney(), tb);
            row(g, y, T_MONEY, tb);
        }
        AppEngine.releaseTextBuffer(tb);
    }
}
