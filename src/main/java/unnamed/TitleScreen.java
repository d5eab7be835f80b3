/*
 * Runs the menu pages shown between races. A page byte picks the list that open builds: items
 * holds the text id of each row and values the row's own id (a page, tier, event, track, car,
 * upgrade or option index). handleKeys turns newly pressed keys into selection moves or calls to
 * select and sell, which change game state through GameCanvasView, save it and mostly reopen the
 * page to refresh its rows. Messages wait in a four-slot queue and, while any is shown, any new
 * key only dismisses the first; a question message runs confirm on Yes or FIRE. update opens the
 * first page once loading ends, and paint draws heading, cash, the list or records view, a detail
 * panel for the selected row and the message box on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** ProStreet's menus: title, career, quick race, dealer, garage, tuner shop, options, records, help, about. */
final class TitleScreen extends LoadingScreen {

	/** Pages (the main menu's rows in order); the start page GameCanvasView passes names the page to open. */
	static final byte MAIN = 0, CAREER = 1, QUICK = 2, GARAGE = 3, DEALER = 4, TUNER = 5, OPTIONS = 6, RECORDS = 7, HELP = 8, ABOUT = 9,
			MORE = 10, EXIT = 11, EVENTS = 12;
	/**
	 * The same group mask is passed to loadSpriteGroups in load and to unloadSpriteGroups in
	 * reset, so the menu's sprites are loaded with the screen and released when it is reset.
	 */
	static final long MENU_GROUP = 0x2000000000000000L;
	/** Soft-key codes of GameCanvasView.setSoftKeys. */
	static final int SOFT_SELECT = 1, SOFT_BACK = 3, SOFT_YES = 4, SOFT_NO = 5, SOFT_BUY = 8, SOFT_SELL = 9, SOFT_EXIT = 11;
	/**
	 * Masks tested against the newly pressed key bits in handleKeys; a key counts as pressed when
	 * any bit of its mask is set.
	 */
	static final int FIRE = 0x1020, UP = 0x2004, DOWN = 0x4100, LEFT = 0x8010, RIGHT = 0x10040;
	/** Menu texts in strings_en.bin: the title, then the main menu's rows in page order, then the rest. */
	static final int T_TITLE = 172, T_CAREER = T_TITLE + 1, T_CASH = T_TITLE + 12, T_PRICE = T_CASH + 1, T_RESALE = T_CASH + 2,
			T_COST = T_CASH + 3, T_STATS = T_CASH + 4, T_LOCKED = T_STATS + 4, T_DONE = T_LOCKED + 1, T_CURRENT = T_LOCKED + 2,
			T_MAXED = T_LOCKED + 3, T_BEST_TIME = T_LOCKED + 4, T_RACES = T_BEST_TIME + 3, T_FAVOURITE = T_RACES + 5,
			T_OPTION = T_FAVOURITE + 1, M_NO_CASH = T_OPTION + 11, M_LOCKED = M_NO_CASH + 1, M_NO_CAR = M_NO_CASH + 2,
			M_LAST_CAR = M_NO_CASH + 3, M_SOLD_OUT = M_NO_CASH + 4, M_BOUGHT = M_NO_CASH + 5, M_SOLD = M_NO_CASH + 6,
			M_UPGRADED = M_NO_CASH + 7, M_POSITION = M_NO_CASH + 8, M_PRIZE = M_NO_CASH + 9, M_TIER_DONE = M_NO_CASH + 10,
			M_CAREER_DONE = M_NO_CASH + 11, M_NEW_CAREER = M_NO_CASH + 12, M_CLEAR = M_NO_CASH + 13, M_HINT = M_NO_CASH + 14;
	/** Offsets of the options' texts from T_OPTION: sound, vibration, hints (off/on), the setting byte (0..2), new career, clear records. */
	private static final byte[] OPTION_TEXTS = {0, 2, 4, 6, 9, 10};

	private final GameCanvasView view = GameCanvasView.getInstance();
	/**
	 * -1 until the first ready update opens a page; reset sets -2 so update does not open one
	 * again. Any negative value stops both key handling and painting.
	 */
	byte page = -1;
	/**
	 * An index into items and values, not a row id; open sets it to 0 on a page change and clamps
	 * it to the last row when the same page is rebuilt shorter.
	 */
	byte selected;
	/**
	 * The career tier whose events EVENTS lists; taken from the race just run in openFirst and
	 * from the row chosen on CAREER.
	 */
	private byte tier;
	/**
	 * Text ids of the rows; its length is the row count used for wrapping and bounds.
	 */
	short[] items;
	/**
	 * Row ids parallel to items; it is the whole 16-slot buffer from open, so only the first
	 * items.length entries belong to the page.
	 */
	byte[] values;
	/** Queued messages (string id, extra line) shown over the page; a confirmation runs confirmAction on Yes. */
	int[] messages = new int[4];
	/**
	 * Optional digit lines per message, such as the finishing position or the sale price, drawn
	 * under the message text and shifted down with messages.
	 */
	private byte[][][] extras = new byte[4][][];
	/**
	 * messages[0] is the one on screen; dismissing shifts the rest down by one slot.
	 */
	int messageCount;
	/**
	 * The option row (4 new career, 5 clear records) awaiting an answer, or -1. Any dismissal
	 * resets it, so No or any key other than FIRE declines.
	 */
	private int confirmAction = -1;
	/**
	 * Keys and soft code held on the previous call, kept so handleKeys reacts to edges rather than
	 * held keys.
	 */
	private int lastKeys;
	private int lastSoft;

	protected void load() {
		this.view.loadSpriteGroups(MENU_GROUP);
	}

	public void resume() {
		this.view.resetMessages();
	}

	public void reset() {
		// -2 rather than -1, so update will not run openFirst again for this screen.
		this.page = -2;
		this.view.unloadSpriteGroups(MENU_GROUP);
	}

	public void update(int ms) {
		if (!this.isReady()) {
			return;
		}

		// The first update after loading opens the start page, so open never runs before the
		// sprite groups and game data are ready.
		if (this.page == -1) {
			this.openFirst();
		}

		this.view.updateMessages(ms);
	}

	/** Opens the start page, after showing the result of the race just run. */
	private void openFirst() {
		GameCanvasView v = this.view;
		byte first = this.startPage;
		// Race results are queued only when finish times exist and noResult is false; they queue
		// in order position, prize, then tier or career completion.
		if (v.getFinishTimes() != null && !v.noResult) {
			// The finishing position is zero-based, so first place, position 0, shows as 1.
			this.show(M_POSITION, new byte[][]{GameCanvasView.digitsOf(v.getFinishPosition() + 1)});
			if (v.isCareerRace()) {
				if (v.getPrizeMoney() > 0) {
					this.show(M_PRIZE, new byte[][]{GameCanvasView.digitsOf(v.getPrizeMoney())});
				}

				if (v.isTierCompleted()) {
					// The career counts as finished once getLastTierCleared reaches getTierCount;
					// that picks the career message instead of the tier one.
					v.completed = v.getLastTierCleared() >= v.getTierCount();
					this.show(v.completed ? M_CAREER_DONE : M_TIER_DONE, null);
				}
			}

			// Saved here so the race outcome is stored even if the player leaves before dismissing
			// the messages.
			v.saveGameData();
			if (first < 0) {
				// With no start page given, a career race returns to its tier's event list and a
				// quick race to the track list.
				first = v.isCareerRace() ? EVENTS : QUICK;
			}
		}

		// Taken before open so an EVENTS start page lists the events of the tier just raced.
		this.tier = v.getRaceTier();
		this.open(first < 0 ? MAIN : first);
	}

	/**
	 * Appends to the queue; the message appears once every earlier one has been dismissed.
	 */
	private void show(int id, byte[][] extra) {
		this.messages[this.messageCount] = id;
		this.extras[this.messageCount++] = extra;
	}

	private boolean hasCar() {
		if (this.view.getOwnedCarCount() > 0) {
			return true;
		}

		// Queues the no-car message as a side effect, so callers only need to skip their action on
		// false.
		this.show(M_NO_CAR, null);
		return false;
	}

	/** Fills the list of the page and sets its soft keys. */
	private void open(byte target) {
		GameCanvasView v = this.view;
		int count = 0;
		// Rows are gathered into fixed 16-slot buffers; items is then trimmed to count while
		// values keeps the whole buffer.
		byte[] rows = new byte[16];
		short[] ids = new short[16];
		switch (target) {
		case MAIN:
			// MAIN rows are the page constants CAREER..EXIT, so each row's value is the page it
			// opens; the text id follows page order, e.g. QUICK (2) gives T_CAREER + 1. MORE is
			// left out when More Games is not available.
			for (byte item = CAREER; item < EVENTS; ++item) {
				if (item != MORE || GameCanvasView.moreGamesAvailable) {
					rows[count] = item;
					ids[count++] = (short) (T_CAREER + item - 1);
				}
			}
			break;
		case CAREER:
			for (byte t = 0; t < v.getTierCount(); ++t) {
				rows[count] = t;
				ids[count++] = v.getTierNameId(t);
			}

			// The hint appears only on entering CAREER from another page, not when the page is
			// rebuilt, and only while hints are on and no career race has been started.
			if (target != this.page && v.hintsOn && !v.isCareerStarted()) {
				this.show(M_HINT, null);
			}
			break;
		case EVENTS:
			for (byte e = 0; e < v.getEventCount(this.tier); ++e) {
				rows[count] = e;
				ids[count++] = v.getEventNameId(this.tier, e);
			}
			break;
		case QUICK:
		case RECORDS:
			// QUICK and RECORDS share the list of open tracks; each row's value is a track index.
			for (; count < v.countOpenTracks(); ++count) {
				rows[count] = v.findOpenTrack(count);
				ids[count] = v.getTrackNameId(rows[count]);
			}
			break;
		case GARAGE:
			for (; count < v.getOwnedCarCount(); ++count) {
				rows[count] = v.getOwnedCar((byte) count);
				ids[count] = v.getCarNameId(rows[count]);
			}
			break;
		case DEALER:
			// Stops at the first -1 from getCarForSale, so the sale list ends at the first empty
			// slot.
			for (; count < v.getCarCount() && v.getCarForSale((byte) count) != -1; ++count) {
				rows[count] = v.getCarForSale((byte) count);
				ids[count] = v.getCarNameId(rows[count]);
			}
			break;
		case TUNER:
			for (; count < v.getUpgradeNameIds().length; ++count) {
				rows[count] = (byte) count;
				ids[count] = v.getUpgradeNameIds()[count];
			}
			break;
		case OPTIONS:
			// Each option's current value is added to its text offset so the row names its state;
			// e.g. difficulty 2 shows T_OPTION + 6 + 2, while rows 4 and 5 add 0 and always show
			// T_OPTION + 9 and + 10.
			int[] option = {v.isSoundOn() ? 1 : 0, v.isVibrateOn() ? 1 : 0, v.hintsOn ? 1 : 0, v.getDifficulty(), 0, 0};
			for (; count < 6; ++count) {
				rows[count] = (byte) count;
				ids[count] = (short) (T_OPTION + OPTION_TEXTS[count] + option[count]);
			}
			break;
		case HELP:
			// HELP and ABOUT build no rows; their empty items make paint draw a text panel instead
			// of a list.
			v.openHelpPages();
			break;
		case ABOUT:
			v.openAboutPages();
			break;
		}

		// A new page starts at its first row; rebuilding the same page, as after a purchase, sale
		// or option change, keeps the selection and pulls it back to the last row if the list
		// shrank.
		if (target != this.page) {
			this.selected = 0;
		} else if (this.selected >= count) {
			this.selected = (byte) (count - 1);
		}

		this.page = target;
		this.items = new short[count];
		System.arraycopy(ids, 0, this.items, 0, count);
		this.values = rows;
		this.softKeys();
	}

	private void softKeys() {
		byte p = this.page;
		// While a question is open the soft keys become No and Yes.
		boolean asking = this.confirmAction >= 0;
		// RECORDS, HELP and ABOUT (7..9) are text pages with no select action on the second soft
		// key.
		boolean text = p >= RECORDS && p <= ABOUT;
		// First code: No when asking, Back with a message shown or off MAIN, Exit on MAIN. Second:
		// Yes when asking, none while a message shows, Buy on DEALER, Sell on GARAGE, none on text
		// pages, otherwise Select.
		this.view.setSoftKeys(asking ? SOFT_NO : this.messageCount > 0 || p != MAIN ? SOFT_BACK : SOFT_EXIT,
				asking ? SOFT_YES : this.messageCount > 0 ? 0 : p == DEALER ? SOFT_BUY : p == GARAGE ? SOFT_SELL : text ? 0 : SOFT_SELECT);
	}

	/** Acts on the keys and the soft-key code newly pressed since the last frame. */
	public void handleKeys(int heldKeys, int heldSoft) {
		// Only bits held now but not on the previous call count, so holding a key acts once.
		int keys = heldKeys & ~this.lastKeys;
		// A soft code acts only on the call where it changes, so a held soft key fires once.
		int soft = heldSoft != this.lastSoft ? heldSoft : 0;
		// State is stored before the early return, so keys held during loading are not seen as new
		// presses afterwards.
		this.lastKeys = heldKeys;
		this.lastSoft = heldSoft;
		if (!this.isReady() || this.page < 0 || keys == 0 && soft == 0) {
			return;
		}

		if (this.messageCount > 0) {
			// Only the Yes soft key or FIRE answers a question; every other key falls through to
			// dismiss it as a No.
			if (this.confirmAction >= 0 && (soft == SOFT_YES || (keys & FIRE) != 0)) {
				this.confirm();
			}

			this.confirmAction = -1;
			System.arraycopy(this.messages, 1, this.messages, 0, 3);
			System.arraycopy(this.extras, 1, this.extras, 0, 3);
			--this.messageCount;
			// Rebuilding shows changes made by the dismissed action; a page with no rows falls
			// back to MAIN.
			this.open(this.items.length == 0 ? MAIN : this.page);
			return;
		}

		int count = this.items.length;
		if (soft == SOFT_EXIT) {
			this.view.shutdown();
		} else if (soft == SOFT_BACK) {
			// Back from EVENTS returns to the tier list, from any other page to MAIN.
			this.open(this.page == EVENTS ? CAREER : MAIN);
		} else if (this.page == HELP || this.page == ABOUT) {
			// Help and about pages pass the keys to scrollPage instead of moving a selection.
			this.view.scrollPage(keys);
		} else if ((keys & UP) != 0) {
			// Adding count - 1 instead of subtracting 1 keeps the modulo non-negative: with 5
			// rows, UP from 0 gives (0 + 4) % 5 = 4.
			this.selected = (byte) ((this.selected + count - 1) % count);
		} else if ((keys & DOWN) != 0) {
			this.selected = (byte) ((this.selected + 1) % count);
		} else if (this.page == RECORDS && (keys & (LEFT | RIGHT)) != 0) {
			this.selected = (byte) ((this.selected + ((keys & LEFT) != 0 ? count - 1 : 1)) % count);
		} else if (soft == SOFT_SELL) {
			this.sell(this.values[this.selected]);
		} else if ((keys & FIRE) != 0 || soft != 0 || this.page == OPTIONS && this.selected < 4 && (keys & (LEFT | RIGHT)) != 0) {
			this.select(this.values[this.selected]);
		}

		// Refreshed after each handled press so the soft keys match the page and the message queue
		// just changed.
		if (this.page >= 0) {
			this.softKeys();
		}
	}

	/** What the selected row does on FIRE or the select/buy soft key. */
	private void select(byte row) {
		GameCanvasView v = this.view;
		switch (this.page) {
		case MAIN:
			// On MAIN each row's value is the page id it leads to, or MORE and EXIT.
			if (row == MORE) {
				v.showMoreGames();
			} else if (row == EXIT) {
				v.shutdown();
			} else if (row == DEALER && v.getCarForSale((byte) 0) == -1) {
				this.show(M_SOLD_OUT, null);
			} else if (row != GARAGE && row != TUNER || this.hasCar()) {
				this.open(row);
			}
			break;
		case CAREER:
			// A tier is open once its index is at most getLastTierCleared; higher tiers only show
			// the locked message.
			if (row > v.getLastTierCleared()) {
				this.show(M_LOCKED, null);
			} else {
				this.tier = row;
				this.open(EVENTS);
			}
			break;
		case EVENTS:
		case QUICK:
			if (this.hasCar()) {
				boolean career = this.page == EVENTS;
				// A career row is an event, mapped to its track through the tier's event table; a
				// quick-race row already holds the track index.
				v.setSelectedTrack(career ? v.getEventTrack(this.tier, row) : row);
				v.setRaceCar(v.getCurrentCar());
				v.setUpRace(career, this.tier, row);
				if (career) {
					v.markCareerStarted(true);
				}

				v.showScreen(1);
			}
			break;
		case GARAGE:
			v.setCurrentCar(row);
			v.saveGameData();
			break;
		case DEALER:
			// The purchase needs cash of at least the car's price; the bought car becomes current
			// and the sale list is rebuilt after it.
			if (v.getCash() < v.getCarPrice(row)) {
				this.show(M_NO_CASH, null);
			} else {
				v.buyCar(row);
				v.setCurrentCar(row);
				v.saveGameData();
				this.show(M_BOUGHT, null);
				this.open(DEALER);
			}
			break;
		case TUNER:
			byte car = v.getCurrentCar();
			byte level = v.getUpgradeTier(car, row);
			// level counts the upgrades bought for this car; once it equals the number of costs it
			// is maxed, else the next one costs costs[row][level], e.g. with three costs levels
			// 0..2 can buy and 3 is maxed.
			if (level >= v.getUpgradeCosts()[row].length) {
				this.show(T_MAXED, null);
			} else if (v.getCash() < v.getUpgradeCosts()[row][level]) {
				this.show(M_NO_CASH, null);
			} else {
				v.buyUpgrade(car, row, (byte) (level + 1));
				v.saveGameData();
				this.show(M_UPGRADED, null);
			}
			break;
		case OPTIONS:
			if (row == 0) {
				v.setSoundOn(!v.isSoundOn());
			} else if (row == 1) {
				v.setVibrateOn(!v.isVibrateOn());
				v.vibrate(200);
			} else if (row == 2) {
				v.hintsOn = !v.hintsOn;
			} else if (row == 3) {
				// Difficulty cycles 0, 1, 2, 0.
				v.setDifficulty((v.getDifficulty() + 1) % 3);
			} else {
				// Rows 4 and 5 only ask; the reset or clearing waits for confirm.
				this.confirmAction = row;
				this.show(row == 4 ? M_NEW_CAREER : M_CLEAR, null);
			}

			// Settings are saved after every option row, the asking ones too, and the rebuilt page
			// shows the new option texts with the selection kept.
			v.saveSettings();
			this.open(OPTIONS);
			break;
		}
	}

	private void sell(byte car) {
		GameCanvasView v = this.view;
		// The last owned car cannot be sold.
		if (v.getOwnedCarCount() < 2) {
			this.show(M_LAST_CAR, null);
			return;
		}

		// The resale value is read before sellCar so the message shows the price of the car being
		// sold.
		this.show(M_SOLD, new byte[][]{GameCanvasView.digitsOf(v.getResaleValue(car))});
		v.sellCar(car);
		v.saveGameData();
		this.open(GARAGE);
	}

	private void confirm() {
		// Row 4 (new career) resets game data; any other row, here 5, clears the records. Both are
		// saved at once.
		if (this.confirmAction == 4) {
			this.view.resetGameData();
		} else {
			this.view.clearRecords();
		}

		this.view.saveGameData();
	}

	public void paint(Graphics g) {
		GameCanvasView v = this.view;
		if (this.page < 0) {
			return;
		}

		Skin skin = v.spriteBank;
		Font2 small = v.getFont(1);
		int width = v.getWidth();
		int cx = width >> 1;
		int lineHeight = small.getHeight() + 2;
		skin.setColor(g, 0);
		g.fillRect(0, 0, width, v.getHeight());
		// Help and about draw only their text panel, whose text id follows page order like the
		// main menu rows.
		if (this.page == HELP || this.page == ABOUT) {
			v.drawTextPanel(g, T_CAREER + this.page - 1);
			v.drawBottomBar(g);
			return;
		}

		// Heading: the title on MAIN, the tier name on EVENTS, otherwise the page's main-menu
		// text.
		v.drawString(g, this.page == MAIN ? T_TITLE : this.page == EVENTS ? v.getTierNameId(this.tier) : T_CAREER + this.page - 1, v.getFont(3), cx, 2, 17);
		int y = v.getFont(3).getHeight() + 4;
		// Cash is shown on every page except MAIN and OPTIONS.
		if (this.page != MAIN && this.page != OPTIONS) {
			this.drawMoney(g, T_CASH, v.getCash(), cx, y, 17);
			y += lineHeight;
		}

		int count = this.items.length;
		// The selected row's id, or 0 when the list is empty so values is not read through a bad
		// index.
		byte row = count > 0 ? this.values[this.selected] : 0;
		if (this.page == RECORDS) {
			int[] stats = {v.getRaces(), v.getWins(), v.getPodiums(), v.getTotalEarned(), v.getLastTierCleared()};
			for (int line = 0; line < stats.length; ++line) {
				v.drawString(g, T_RACES + line, small, 8, y, 20);
				GameCanvasView.drawLine(g, GameCanvasView.digitsOf(stats[line]), small, width - 8, y, 24);
				y += lineHeight;
			}

			// The favourite car is shown only after at least one race.
			if (v.getRaces() > 0) {
				v.drawString(g, T_FAVOURITE, small, 8, y, 20);
				v.drawString(g, v.getCarNameId(v.getFavouriteCar()), small, width - 8, y, 24);
			}

			y += lineHeight + 4;
			if (count > 0) {
				skin.drawSprite(g, 240, 0, 8, y + 4);
				skin.drawSprite(g, 239, 0, width - 8, y + 4);
				v.drawString(g, this.items[this.selected], small, cx, y, 17);
				this.drawBests(g, row, y + lineHeight);
			}
		} else if (count > 0) {
			// The list shows up to 8 rows; the scroll top read back from drawScrollList places the
			// marks beside the visible rows.
			v.drawScrollList(g, 0, y, this.items, 8, this.selected, 0, 0, 0, 0, 0, 0, 0, false);
			int shown = count > 8 ? 8 : count;
			int first = v.getScrollTop();
			for (int index = first; index < count && index - first < 8; ++index) {
				int mark = this.markOf(this.values[index]);
				// CAREER leaves marks out of the list because drawDetail shows the selected tier's
				// mark.
				if (mark > 0 && this.page != CAREER) {
					v.drawString(g, mark, small, cx + 52, y + 10 + (index - first) * 12, 24);
				}
			}

			// The detail panel starts below the visible rows at the same 12-pixel pitch, e.g. 5
			// rows move y down by 5 * 12 + 20 = 80.
			y += shown * 12 + 20;
			this.drawDetail(g, row, y, lineHeight);
		}

		v.drawBottomBar(g);
		// Drawn last so the box covers the page; only the first queued message is shown, with its
		// digit lines below the wrapped text.
		if (this.messageCount > 0) {
			int top = v.getHeight() / 3;
			skin.setColor(g, 13);
			g.fillRect(8, top - 4, width - 16, 54);
			skin.setColor(g, 14);
			g.fillRect(10, top - 2, width - 20, 50);
			int lines = v.wrapText(this.messages[0], small, width - 28);
			v.drawRows(g, small, lineHeight, cx, top, 17);
			if (this.extras[0] != null) {
				GameCanvasView.drawLines(g, this.extras[0], v.getFont(3), cx, top + lines * lineHeight, 17);
			}
		}
	}

	/** The done, locked or current mark of a list row. */
	private int markOf(byte row) {
		GameCanvasView v = this.view;
		switch (this.page) {
		case CAREER:
			// A tier is done only when every one of its events is done; locked is tested first and
			// wins over done.
			boolean done = true;
			for (byte e = 0; e < v.getEventCount(row); ++e) {
				done = done && v.isEventDone(row, e);
			}
			return row > v.getLastTierCleared() ? T_LOCKED : done ? T_DONE : 0;
		case EVENTS:
			return v.isEventDone(this.tier, row) ? T_DONE : 0;
		case GARAGE:
			return row == v.getCurrentCar() ? T_CURRENT : 0;
		case TUNER:
			// Uses the same maxed test as the tuner's select branch.
			return v.getUpgradeTier(v.getCurrentCar(), row) >= v.getUpgradeCosts()[row].length ? T_MAXED : 0;
		default:
			return 0;
		}
	}

	private void drawDetail(Graphics g, byte row, int y, int lineHeight) {
		GameCanvasView v = this.view;
		Font2 small = v.getFont(1);
		switch (this.page) {
		case CAREER:
			if (this.markOf(row) > 0) {
				v.drawString(g, this.markOf(row), small, v.getWidth() >> 1, y, 17);
			}

			// wrapText runs before drawRows, which draws the rows wrapText prepared; paint follows
			// the same order.
			v.wrapText(v.getTierDescriptionId(row), small, v.getWidth() - 16);
			v.drawRows(g, small, lineHeight, 8, y + lineHeight, 20);
			break;
		case EVENTS:
			v.drawString(g, v.getTrackNameId(v.getEventTrack(this.tier, row)), small, v.getWidth() >> 1, y, 17);
			this.drawBests(g, v.getEventTrack(this.tier, row), y + lineHeight);
			break;
		case QUICK:
			this.drawBests(g, row, y);
			break;
		case GARAGE:
		case DEALER:
			// The garage shows resale value and stats with the car's bought upgrades; the dealer
			// shows price and stats at level 0.
			this.drawMoney(g, this.page == GARAGE ? T_RESALE : T_PRICE, this.page == GARAGE ? v.getResaleValue(row) : v.getCarPrice(row), 8, y, 20);
			for (int metric = 0; metric < 4; ++metric) {
				// y advances before each bar, so the four bars sit below the money line.
				this.drawStat(g, metric, v.getStatRating(row, metric, this.page == GARAGE ? v.getUpgradeTier(row, metric) : 0), -1, y += lineHeight);
			}
			break;
		case TUNER:
			byte car = v.getCurrentCar();
			byte level = v.getUpgradeTier(car, row);
			v.drawString(g, v.getCarNameId(car), small, 8, y, 20);
			// Shows the current level and the number of levels, joined by string 100, aligned to
			// the right edge.
			GameCanvasView.drawLines(g, new byte[][]{GameCanvasView.digitsOf(level), v.getString(100).getBytes(), GameCanvasView.digitsOf(v.getUpgradeCosts()[row].length)}, small, v.getWidth() - 8, y, 24);
			// The next level's bar is drawn only while an upgrade remains; -1 tells drawStat to
			// skip it.
			this.drawStat(g, row, v.getStatRating(car, row, level), level < v.getUpgradeCosts()[row].length ? v.getStatRating(car, row, level + 1) : -1, y += lineHeight);
			if (level < v.getUpgradeCosts()[row].length) {
				v.drawString(g, v.getUpgradeTierNameIds()[row][level], small, 8, y += lineHeight, 20);
				this.drawMoney(g, T_COST, v.getUpgradeCosts()[row][level], v.getWidth() - 8, y, 24);
			}

			v.wrapText(v.getUpgradeDescriptionIds()[row], small, v.getWidth() - 16);
			v.drawRows(g, small, lineHeight, 8, y + lineHeight, 20);
			break;
		}
	}

	/** Best time, best lap and top speed of a track. */
	private void drawBests(Graphics g, int track, int y) {
		GameCanvasView v = this.view;
		Font2 small = v.getFont(1);
		int lineHeight = small.getHeight() + 2;
		int[] bests = {v.getBestTime(track), v.getBestLap(track), v.getTopSpeed(track)};
		for (int kind = 0; kind < 3; ++kind) {
			// A zero record means none is stored; it is skipped and leaves no blank line.
			if (bests[kind] > 0) {
				v.drawString(g, T_BEST_TIME + kind, small, 8, y, 20);
				// Best time and best lap are formatted as times, top speed as plain digits.
				GameCanvasView.drawLines(g, kind < 2 ? GameCanvasView.formatTime(bests[kind]) : new byte[][]{GameCanvasView.digitsOf(bests[kind])}, small, v.getWidth() - 8, y, 24);
				y += lineHeight;
			}
		}
	}

	/** A stat bar (0..1 in 16.16); a second value, if any, shows the gain of the next upgrade. */
	private void drawStat(Graphics g, int metric, int value, int next, int y) {
		GameCanvasView v = this.view;
		Skin skin = v.spriteBank;
		int left = v.getWidth() >> 1;
		int barWidth = left - 8;
		v.drawString(g, T_STATS + metric, v.getFont(1), 8, y, 20);
		skin.setColor(g, 13);
		g.fillRect(left, y + 1, barWidth, 6);
		// The next-level bar is drawn first and the current bar over it, so only the gain shows in
		// the second colour.
		if (next >= 0) {
			skin.setColor(g, 20);
			g.fillRect(left, y + 1, Math.min(barWidth, barWidth * next >> 16), 6);
		}

		skin.setColor(g, 30);
		// Width is barWidth * value >> 16, capped at barWidth: a 56-pixel bar with value 0x8000
		// fills 28.
		g.fillRect(left, y + 1, Math.min(barWidth, barWidth * value >> 16), 6);
	}

	private void drawMoney(Graphics g, int label, int amount, int x, int y, int anchor) {
		// Label and amount are drawn as one line at the given anchor.
		GameCanvasView.drawLines(g, new byte[][]{this.view.getString(label).getBytes(), GameCanvasView.digitsOf(amount)}, this.view.getFont(1), x, y, anchor);
	}
}
