/*
 * Holds the whole game state of a MIDP racing game in one GameCanvas: career progress (cash, owned
 * cars, upgrades, records, cleared tiers), the car, upgrade, track and event tables read from
 * resources, the string table with its text layout, and the key and frame loop. The constructor
 * loads resources, then settings and career data from two record stores, and a Timer schedules a
 * FrameTask every 10 ms. update takes the elapsed frame time, turns queued key events into the
 * static keyBits mask, averages frame times and drives the current LoadingScreen controller, which
 * switchScreen replaces. A career race flows through setRaceCar, setUpRace, setFinishPosition and
 * recordResults, and saveGameData writes the outcome in the same field order that loadGameData
 * reads. Drawing helpers render strings by id, wrapped and paged text, scrolling marquees, list
 * boxes and soft key labels.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import wrapper.BundleMidlet;

/**
 * One instance, made by create and fetched by getInstance; the implemented interfaces supply the
 * lookup tables (LevelCodes.carNameTable, ActionTable.upgradeTextIds, CodeTable and DirTables
 * arrays) that turn resource bytes into string ids.
 */
public final class GameCanvasView extends GameCanvas implements CodeTable, LevelCodes, ActionTable, DirTables
{

	/**
	 * Set by the constructor when GameLauncher.moreGames reports active; the shown code never
	 * clears it.
	 */
	public static boolean moreGamesAvailable = false;
	/**
	 * Number of id/mask pairs in spriteGroupTable before its -1 terminator, counted once in the
	 * constructor.
	 */
	public final short spriteGroupEntries;
	/**
	 * Pairs of sprite id and group bit mask; loadSpriteGroups and unloadSpriteGroups act on every
	 * id whose mask shares a bit with the requested mask, and the scan stops at the -1 placed in
	 * an id slot. An id may appear more than once under different masks, and one mask may carry
	 * several group bits.
	 */
	static final long[] spriteGroupTable = new long[]{
		261L, 0x4000000000000000L, 165L, 0x2000000000000000L, 141L, 0x2000000000000000L, 142L, 0x2000000000000000L, 143L, 0x2000000000000000L, 144L, 0x2000000000000000L, 145L, 0x2000000000000000L, 146L, 0x2000000000000000L, 147L, 0x2000000000000000L, 148L, 0x2000000000000000L, 149L, 0x2000000000000000L, 150L, 0x2000000000000000L, 151L, 0x2000000000000000L, 152L, 0x2000000000000000L, 153L, 0x2000000000000000L, 154L, 0x2000000000000000L, 155L, 0x2000000000000000L, 156L, 0x2000000000000000L, 166L, 0x2000000000000000L, 167L, 0x2000000000000000L, 168L, 0x2000000000000000L, 169L, 0x2000000000000000L, 157L, 0x2000000000000000L, 158L, 0x2000000000000000L, 159L, 0x2000000000000000L, 160L, 0x2000000000000000L, 161L, 0x2000000000000000L, 162L, 0x2000000000000000L, 163L, 0x2000000000000000L, 164L, 0x2000000000000000L, 130L, 0x2000000000000000L, 264L, 0x2000000000000000L, 263L, 0x2000000000000000L, 262L, 0x2000000000000000L, 245L, 0x2000000000000000L, 29L, 0x800000000000000L, 28L, 64L, 27L, 128L, 26L, 256L, 40L, 1024L, 41L, 1024L, 42L, 1024L, 43L, 1024L, 44L, 1024L, 45L, 1024L, 46L, 1024L, 47L, 1024L, 53L, 2048L, 54L, 2048L, 55L, 2048L, 56L, 2048L, 57L, 2048L, 58L, 2048L, 59L, 2048L, 60L, 2048L, 66L, 8192L, 67L, 8192L, 68L, 8192L, 69L, 8192L, 70L, 8192L, 71L, 8192L, 72L, 8192L, 73L, 8192L, 106L, 16384L, 107L, 16384L, 108L, 16384L, 109L, 16384L, 110L, 16384L, 111L, 16384L, 112L, 16384L, 113L, 16384L, 80L, 4096L, 81L, 4096L, 82L, 4096L, 83L, 4096L, 84L, 4096L, 85L, 4096L, 86L, 4096L, 87L, 4096L, 93L, 32768L, 94L, 32768L, 95L, 32768L, 96L, 32768L, 97L, 32768L, 98L, 32768L, 99L, 32768L, 100L, 32768L, 
		181L, 0x800000000000000L, 182L, 0x800000000000000L, 183L, 0x800000000000000L, 184L, 0x800000000000000L, 185L, 0x800000000000000L, 186L, 0x800000000000000L, 
		187L, 0x800000000000000L, 188L, 0x800000000000000L, 189L, 0x800000000000000L, 190L, 0x800000000000000L, 191L, 0x800000000000000L, 192L, 0x800000000000000L,
		193L, 0x800000000000000L, 194L, 0x800000000000000L, 195L, 0x800000000000000L, 196L, 0x800000000000000L, 197L, 256L, 198L, 256L, 199L, 256L,
		200L, 256L, 201L, 256L, 202L, 256L, 203L, 256L, 204L, 256L, 205L, 256L, 206L, 256L,
		207L, 256L, 208L, 256L, 209L, 256L, 210L, 256L, 211L, 256L, 212L, 256L, 221L, 128L, 222L, 128L,
		223L, 128L, 224L, 128L, 225L, 128L, 226L, 128L, 227L, 128L, 228L, 128L, 213L, 128L, 214L, 128L, 215L, 128L,
		216L, 128L, 217L, 128L, 218L, 128L, 219L, 128L, 220L, 128L, 229L, 64L, 230L, 64L, 231L, 64L, 232L, 64L, 233L, 64L, 234L, 64L, 235L, 64L, 236L, 64L, 237L, 64L,
		238L, 64L, 239L, 64L, 240L, 64L, 241L, 64L, 242L, 64L, 243L, 64L, 244L, 64L, 61L, 2L, 62L, 2L, 63L, 2L,
		64L, 2L, 53L, 2L, 65L, 2L, 74L, 8L, 75L, 8L, 76L, 8L, 77L, 8L, 66L, 8L, 78L, 8L, 88L,
		4L, 89L, 4L, 90L, 4L, 91L, 4L, 80L, 4L, 92L, 4L, 101L, 32L, 102L, 32L, 103L, 32L, 104L, 32L, 93L, 32L, 105L, 32L,
		48L, 1L, 49L, 1L, 50L, 1L, 51L, 1L, 40L, 1L, 52L, 1L, 114L, 16L, 115L, 16L, 116L, 16L, 117L, 16L, 106L, 16L, 118L,
		16L, 266L, 0x800000000000000L, 265L, 0x800000000000000L, 171L, 512L, 173L, 512L, 175L, 512L, 177L, 512L, 172L, 512L, 174L, 512L, 176L,
		512L, 178L, 512L, 179L, 512L, 180L, 512L, 79L, 512L, 136L, 0x800000000000000L, 133L, 0x800000000000000L, 137L, 0x800000000000000L,
		257L, 0x800000000000000L, 121L, 0x800000000000000L, 123L, 0x800000000000000L, 119L, 0x800000000000000L, 131L, 0x800000000000000L, 124L, 0x800000000000000L, 122L, 0x800000000000000L,
		120L, 0x800000000000000L, 125L, 512L, 24L, 64L, 23L, 64L, 128L, 512L, 127L, 0x800000000000000L, 129L, 512L, 126L, 512L, 
		138L, 512L, 258L, 0x800000000000000L, 132L, 0x800000000000000L, 134L, 0x800000000000000L, 135L, 0x800000000000000L, 36L, 0x800000000000000L, 139L, 512L, 38L, 32L,
		37L, 27L, 39L, 4L, 18L, 256L, 17L, 256L, 21L, 128L, 252L, 0x800000000000000L, 22L, 128L, 255L, 0x800000000000000L, 254L, 0x800000000000000L, 256L, 0x800000000000000L,
		253L, 0x800000000000000L, 140L, 0x800000000000000L, 170L, 0x2000000000000000L,
		0L, 0L, -1L
	};
	/**
	 * Zero-length text used until the string table supplies the separators, and as the first and
	 * last parts of pageCounter before a text panel is opened.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Separators put between minutes and seconds by formatTime, from strings 97 and 98; the padded
	 * one is used when the seconds text is shorter.
	 */
	private static byte[] timeSeparator = EMPTY_BYTES;
	private static byte[] timeSeparatorPadded = EMPTY_BYTES;
	/**
	 * Byte text of string 136, set in the constructor once strings are loaded.
	 */
	public static byte[] speedUnit = EMPTY_BYTES;
	/**
	 * Three text parts drawn side by side by drawTextPanel: current page digits, the byte text of
	 * string 100, and the page count digits.
	 */
	private byte[][] pageCounter;
	/**
	 * page is 0-based; pageCount is the number of pages of pageSize lines each, set by
	 * openHelpPages or openAboutPages.
	 */
	private int page;
	private int pageCount;
	private int pageSize;
	/**
	 * Lower bounds and reciprocal ranges in 16.16 fixed point set by computeStatRanges, so that
	 * (value - min) * scale places a car stat on a 0 to 1 scale.
	 */
	private static int minTopSpeed;
	private static int topSpeedScale;
	private static int minAcceleration;
	private static int accelerationScale;
	private static int minHandling;
	private static int handlingScale;
	/**
	 * tierRatingOffset and tierRatingScale place a tier count on the same scale in getTierRating.
	 */
	private static int tierRatingOffset;
	private static int tierRatingScale;
	/**
	 * Default list metrics in pixels used by drawList; listBodyWidth is derived from them once
	 * when the class loads, so later changes to listWidth or listSideBorder do not update it.
	 */
	public static int listWidth = 130;
	public static int listRowHeight = 14;
	public static int listEdgeHeight = 3;
	private static int listSideBorder = 3;
	private static int listTextInset = 4;
	public static int listTopMargin = 4;
	private static int listBodyWidth = listWidth - (listSideBorder << 1);
	private static int listTabWidth = 10;
	/**
	 * Bit mask of keys currently held, static and shared: digit keys use bits 1 to 512, '#' 1024,
	 * '*' 2048, fire 4096, up 8192, down 16384, left 0x8000, right 0x10000, and the three soft
	 * keys 131072, 262144 and 524288.
	 */
	private static int keyBits = 0;
	/**
	 * Action code of the soft key last pressed, taken from leftSoftKey or rightSoftKey, 3 for the
	 * key mapped to 524288, and 0 once any soft key is released.
	 */
	private static int softKey = 0;
	/**
	 * Key events queued by keyPressed and keyReleased between frames: a positive entry is a
	 * pressed bit and a negative one a released bit; keyCount is the number of entries, at most 8.
	 */
	private int[] keyQueue;
	private int keyCount;
	/**
	 * Action codes shown on the right and left soft keys, 0 for none; softKeyLabel turns them into
	 * string ids.
	 */
	private int rightSoftKey;
	private int leftSoftKey;
	private BundleMidlet midlet;
	/**
	 * True while the frame loop is meant to run; paint draws nothing while it is false.
	 */
	private boolean running;
	/**
	 * Current screen object, replaced by switchScreen and driven from update and paint.
	 */
	private LoadingScreen controller;
	private Random random;
	/**
	 * Set by pauseGame; showNotify resumes and restarts the timer only while it is true.
	 */
	private boolean paused;
	public boolean levelLost;
	/**
	 * Upgrade tables indexed by kind (setUpRace applies kind 0 to gear ceilings, 1 to gear rates,
	 * 2 to handling and 3 to nitro) and, for the per-tier arrays, by tier - 1; loadUpgrades fills
	 * all of them together.
	 */
	private short[] upgradeNameIds;
	private short[] upgradeDescriptionIds;
	private short[][] upgradeTierNameIds;
	private short[] upgradeTypeIds;
	private int[][] upgradeCosts;
	private int[][] upgradeBonuses;
	/**
	 * Settings persisted in the gamesett record by saveSettings.
	 */
	private boolean soundOn;
	private boolean vibrateOn;
	public boolean hintsOn;
	private byte difficulty;
	/**
	 * Career fields from here to completed are persisted in the gamedata record by saveGameData
	 * and restored by loadGameData.
	 */
	private boolean careerStarted;
	private byte currentCar;
	private int cash;
	private int totalEarned;
	/**
	 * lastTierCleared is one past the tier whose events were most recently all finished on the
	 * podium; furthestTierCleared is the highest such value and decides which tracks are open.
	 */
	private byte lastTierCleared;
	private byte furthestTierCleared;
	/**
	 * eventDone[tier][event] turns true the first time the event is finished in the top three.
	 */
	private boolean[][] eventDone;
	/**
	 * Owned car ids packed at the front with -1 in the free slots, so the first -1 sits at index
	 * ownedCarCount; carsForSale holds the other ids, packed the same way.
	 */
	private byte[] ownedCars;
	private byte ownedCarCount;
	private byte[] carsForSale;
	/**
	 * Installed upgrade tier per car and kind; 0 means none, otherwise a 1-based tier.
	 */
	private byte[][] carUpgrades;
	/**
	 * Career races driven per car; favouriteCar is the car with the highest count.
	 */
	private int[] racesPerCar;
	private byte favouriteCar;
	/**
	 * Highest cash threshold reached so far, 0 to 5; addCash only ever raises it.
	 */
	private byte cashTier;
	/**
	 * Per-track records indexed by track; 0 means no record yet.
	 */
	private int[] bestTimes;
	private int[] bestLaps;
	private int[] topSpeeds;
	private int winCount;
	private int podiumCount;
	private int raceCount;
	public boolean completed;
	private int combo;
	/**
	 * Set by the record methods for the race just finished and cleared by recordResults when a
	 * race ends without a result.
	 */
	public boolean newBestTime = false;
	public boolean newBestLap = false;
	public boolean newTopSpeed = false;
	private boolean tierCompleted;
	/**
	 * Cash levels, set in the constructor, at which cashTier steps to 1 through 5.
	 */
	private int cashThreshold1;
	private int cashThreshold2;
	private int cashThreshold3;
	private int cashThreshold4;
	private int cashThreshold5;
	private int bonusTotal;
	/**
	 * Cash paid for the last career race by recordResults, 0 for any other race.
	 */
	private int prizeMoney;
	private byte phase;
	private byte raceCar;
	/**
	 * Times of the last race after tie-breaking, or null when it had no result.
	 */
	private int[] finishTimes;
	private int finishPosition;
	/**
	 * Car tables indexed by car id, filled by loadCars; the length of carNameIds is the car count
	 * that sizes the career arrays.
	 */
	private short[] carNameIds;
	private int[] carPrices;
	private byte[] carKinds;
	private int[] carHandling;
	private int[] carSpans;
	private int[] carCaps;
	private int[] carFloors;
	/**
	 * Per car and gear: rate, lower bound and upper bound; gear floors are recomputed from the
	 * previous gear's ceiling while loading.
	 */
	private byte[] gearCounts;
	private int[][] gearRates;
	private int[][] gearFloors;
	private int[][] gearCeilings;
	/**
	 * Copies of the race car's stats made by setUpRace, with career upgrades applied; the race
	 * reads them through the getters.
	 */
	private int raceHandling;
	private int raceSpan;
	private int raceCap;
	private int raceFloor;
	private int[] raceGearRates;
	private int[] raceGearFloors;
	private int[] raceGearCeilings;
	/**
	 * 1.0 in 16.16 fixed point unless a kind 3 upgrade scales it in setUpRace.
	 */
	private int nitroFactor;
	private boolean careerRace;
	/**
	 * Tier and event of the career race in progress, read by setFinishPosition and recordResults.
	 */
	private byte raceTier;
	private byte raceEvent;
	public boolean raceWon;
	public boolean noResult;
	/**
	 * Tier and event tables filled by loadEvents, indexed by tier and then by event.
	 */
	private byte tierCount;
	private short[] tierNameIds;
	private short[] tierDescriptionIds;
	private short[] tierTextIds;
	private byte[] eventCounts;
	private byte[][] eventCodes;
	private short[][] eventNameIds;
	private byte[][] eventTracks;
	private short[][] eventPrizes;
	/**
	 * String table: stringData holds all text bytes and stringOffsets a start and a length per
	 * string id, both read by loadStrings.
	 */
	private byte[] stringData;
	private int[] stringOffsets;
	/**
	 * Number of counted lines currently held in textLines, as produced by wrapText, appendText and
	 * openAboutPages.
	 */
	private int lineCount;
	/**
	 * Line buffer for wrapped text: up to 130 lines of 55 bytes, each ended by -1.
	 */
	private byte[][] textLines;
	private Font2 fontWhite;
	private Font2 fontBlack;
	private Font2 fontTitle;
	private ResourceLoader2 resources;
	public Skin spriteBank;
	private SoundPlayer soundPlayer;
	/**
	 * Ring of the last eight clamped frame times in milliseconds, seeded with 70 so the first
	 * averages are steady; frameTimeIndex is the next slot to overwrite.
	 */
	private int[] frameTimes;
	private int frameTimeIndex;
	private short[] trackNameIds;
	private short[] trackScenery;
	private short[] trackLaps;
	private int selectedTrack;
	private int trackCount;
	/**
	 * When set, update runs a garbage collection at the end of the frame and clears it.
	 */
	private boolean gcPending;
	/** Singleton instance. */
	private static GameCanvasView instance;
	/**
	 * The single Timer driving FrameTask; startTimer cancels any previous one before making a new
	 * one.
	 */
	private Timer gameTimer;
	/**
	 * Cleared by paint and set through setRepaintPending.
	 */
	private boolean repaintPending;
	/**
	 * Two marquee slots for text too wide for its box: the string id or line array shown, its
	 * width, the time shown so far and the current scroll offset in pixels.
	 */
	private int[] messageIds;
	private int[] messageWidths;
	private long[] messageElapsed;
	private int[] messageScroll;
	private byte[][][] messageLines;
	/**
	 * First visible row of drawScrollList, kept between calls so the list scrolls only when the
	 * selection leaves the visible eight rows.
	 */
	private int scrollTop;

	public final short[] getUpgradeNameIds() {
		return this.upgradeNameIds;
	}

	public final short[] getUpgradeDescriptionIds() {
		return this.upgradeDescriptionIds;
	}

	public final short[][] getUpgradeTierNameIds() {
		return this.upgradeTierNameIds;
	}

	public final short[] getUpgradeTypeIds() {
		return this.upgradeTypeIds;
	}

	public final int[][] getUpgradeCosts() {
		return this.upgradeCosts;
	}

	public final int[][] getUpgradeBonuses() {
		return this.upgradeBonuses;
	}

	public final int getDifficulty() { return this.difficulty; }
	public final void setDifficulty(int value) { this.difficulty = (byte) value; }
	public final boolean isSoundOn() { return this.soundOn; }
	public final boolean isVibrateOn() { return this.vibrateOn; }
	/**
	 * Keeps the player's enabled state in step with the setting; it persists only once
	 * saveSettings runs.
	 */
	public final void setSoundOn(boolean on) {
		this.soundOn = on;
		this.soundPlayer.setEnabled(on);
	}
	public final void setVibrateOn(boolean on) { this.vibrateOn = on; }
	public final boolean isCareerStarted() { return this.careerStarted; }
	public final void markCareerStarted(boolean done) { this.careerStarted = true; }
	public final byte getCurrentCar() { return this.currentCar; }
	public final void setCurrentCar(byte car) { this.currentCar = car; }
	public final int getCash() { return this.cash; }
	public final int getTotalEarned() { return this.totalEarned; }
	public final int getBestTime(int index) { return this.bestTimes[index]; }
	public final int getBestLap(int index) { return this.bestLaps[index]; }
	public final int getTopSpeed(int index) { return this.topSpeeds[index]; }
	public final int getWins() { return this.winCount; }
	public final int getRaces() { return this.raceCount; }
	public final int getPodiums() { return this.podiumCount; }
	public final int getFavouriteCar() { return this.favouriteCar; }

	/**
	 * Highest top speed over all tracks, or 0 when none is recorded.
	 */
	public final int getBestTopSpeed()
	{
		int[] speeds = this.topSpeeds;
		int best = 0;

		for (int index = this.topSpeeds.length - 1; index >= 0; index--) {
			if (speeds[index] > best) {
				best = speeds[index];
			}
		}

		return best;
	}

	public final void setBonus(int value) {
		this.combo = value;
	}

	public final int getBonus() {
		return this.combo;
	}

	/**
	 * Stores a race time for selectedTrack when none exists or the new one is lower, so
	 * setSelectedTrack must come first; newBestTime tells the result screen which case happened.
	 */
	public final void recordRaceTime(int time) {
		int record = this.bestTimes[this.selectedTrack];
		if (record == 0 || time < record) {
			this.bestTimes[this.selectedTrack] = time;
			this.newBestTime = true;
			return;
		}

		this.newBestTime = false;
	}

	/**
	 * Same rule as recordRaceTime, applied to the best lap of selectedTrack.
	 */
	public final void recordLapTime(int time) {
		int record = this.bestLaps[this.selectedTrack];
		if (record == 0 || time < record) {
			this.bestLaps[this.selectedTrack] = time;
			this.newBestLap = true;
			return;
		}

		this.newBestLap = false;
	}

	/**
	 * Same as recordRaceTime except that a higher speed wins.
	 */
	public final void recordTopSpeed(int speed) {
		int record = this.topSpeeds[this.selectedTrack];
		if (record == 0 || speed > record) {
			this.topSpeeds[this.selectedTrack] = speed;
			this.newTopSpeed = true;
			return;
		}

		this.newTopSpeed = false;
	}

	/**
	 * All three record arrays are sized from trackCount, so one loop clears them.
	 */
	public final void clearRecords() {
		for (int index = 0; index < this.bestTimes.length; ++index) {
			this.bestTimes[index] = 0;
			this.bestLaps[index] = 0;
			this.topSpeeds[index] = 0;
		}

	}

	/**
	 * Adds to both spendable cash and the lifetime total, then raises cashTier to the highest
	 * threshold reached when that beats the current tier. With cashTier 0 and cash rising to
	 * 60000, the 150000, 125000 and 75000 tests fail and the 50000 test sets tier 2. A later drop
	 * in cash never lowers the tier.
	 */
	public final void addCash(int amount) {
		this.totalEarned += amount;
		this.cash += amount;
		if (this.cash >= this.cashThreshold5 && this.cashTier < 5) {
			this.cashTier = 5;
		} else if (this.cash >= this.cashThreshold4 && this.cashTier < 4) {
			this.cashTier = 4;
		} else if (this.cash >= this.cashThreshold3 && this.cashTier < 3) {
			this.cashTier = 3;
		} else if (this.cash >= this.cashThreshold2 && this.cashTier < 2) {
			this.cashTier = 2;
		} else if (this.cash >= this.cashThreshold1 && this.cashTier < 1) {
			this.cashTier = 1;
		}

	}

	/**
	 * Charges the price of the given 1-based tier, whose cost is stored at tier - 1, and installs
	 * it; unlike buyCar it does not floor cash at zero.
	 */
	public final void buyUpgrade(int car, int kind, byte tier) {
		this.cash -= this.upgradeCosts[kind][tier - 1];
		this.carUpgrades[car][kind] = tier;
	}

	/**
	 * Pays for a car, appends it at the first free owned slot and removes it from carsForSale by
	 * shifting later entries left and writing -1 at the end, which keeps both arrays packed.
	 */
	public final void buyCar(byte car) {
		this.cash -= this.carPrices[car];
		// Cash is floored at 0, so a purchase the player cannot afford leaves cash at 0 rather
		// than negative.
		if (this.cash < 0) {
			this.cash = 0;
		}

		int free;
		for (free = 0; this.ownedCars[free] != -1 && free < this.ownedCars.length; ++free) {
		}

		this.ownedCars[free] = car;
		++this.ownedCarCount;
		int found = -1;

		// Finds where the car sits in the sale list before shifting it out.
		for (int index = 0; index < this.carNameIds.length; ++index) {
			if (this.carsForSale[index] == car) {
				found = index;
			}
		}

		if (found >= 0) {
			for (int index = found; index < this.carsForSale.length - 1; ++index) {
				this.carsForSale[index] = this.carsForSale[index + 1];
			}

			this.carsForSale[this.carsForSale.length - 1] = -1;
		}

	}

	/**
	 * Linear search of ownedCars; the -1 free slots never match a car id.
	 */
	private boolean isCarOwned(byte car) {
		for (int index = 0; index < this.ownedCars.length; ++index) {
			if (this.ownedCars[index] == car) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The refund counts installed upgrades, so it is taken before they are cleared below. The car
	 * then leaves ownedCars by shifting, its upgrades are reset, it is appended at the first free
	 * sale slot, and the first owned car becomes current.
	 */
	public final void sellCar(byte car) {
		int refund = this.getResaleValue(car);
		this.cash += refund;
		int found = -1;

		for (int index = 0; index < this.carNameIds.length; ++index) {
			if (this.ownedCars[index] == car) {
				found = index;
			}
		}

		if (found >= 0) {
			for (int index = found; index < this.ownedCars.length - 1; ++index) {
				this.ownedCars[index] = this.ownedCars[index + 1];
			}

			this.ownedCars[this.ownedCars.length - 1] = -1;
			--this.ownedCarCount;
		}

		byte[] upgrades = this.carUpgrades[car];
		for (int index = 0; index < upgrades.length; ++index) {
			upgrades[index] = 0;
		}

		int free;
		for (free = 0; this.carsForSale[free] != -1 && free < this.carsForSale.length; ++free) {
		}

		this.carsForSale[free] = car;
		// ownedCars is packed, so index 0 holds the first remaining car, or -1 when none remain.
		this.currentCar = this.ownedCars[0];
	}

	public final byte getOwnedCarCount() {
		return this.ownedCarCount;
	}

	public final byte getOwnedCar(byte index) {
		return this.ownedCars[index];
	}

	public final byte getCarForSale(byte index) {
		return this.carsForSale[index];
	}

	/**
	 * Index of the first free owned slot, which equals the number of owned cars because the array
	 * is packed; the full length when no slot is free.
	 */
	private byte findFreeSlot() {
		for (byte i = 0; i < this.ownedCars.length; ++i) {
			if (this.ownedCars[i] == -1) {
				return i;
			}
		}

		return (byte) this.ownedCars.length;
	}

	public final boolean isTierCompleted() {
		return this.tierCompleted;
	}

	public final byte getLastTierCleared() {
		return this.lastTierCleared;
	}

	public final boolean isEventDone(byte tier, byte event) {
		return this.eventDone[tier][event];
	}

	public final byte getUpgradeTier(int car, int kind) {
		return this.carUpgrades[car][kind];
	}

	public final void setPhase(byte value) {
		this.phase = value;
	}

	public final byte getPhase() { return this.phase; }

	public final int getScrollTop() { return this.scrollTop; }

	public final void setBonusTotal(int value) {
		this.bonusTotal = value;
	}

	public final int getBonusTotal() {
		return this.bonusTotal;
	}

	public final int getPrizeMoney() {
		return this.prizeMoney;
	}

	/**
	 * Spreads equal neighbouring times apart, copies them into finishTimes and, for career races,
	 * pays prize money from the event's prize according to finishPosition, which setFinishPosition
	 * must have set first. A null argument records a race with no result and clears every result
	 * flag.
	 */
	public final void recordResults(Keyframe[] results) {
		if (results == null) {
			this.finishTimes = null;
			this.newBestTime = false;
			this.newBestLap = false;
			this.newTopSpeed = false;
			this.tierCompleted = false;
			this.raceWon = false;
			this.noResult = true;
		} else {
			// Walks from the end so each entry is compared with an already adjusted successor. A
			// tie on the last entry adds 4096; any other tie moves the entry halfway towards the
			// next one, so times 100, 200, 200, 300 become 100, 200, 250, 300.
			for (int index = results.length - 1; index > 0; --index) {
				if (results[index].time == results[index - 1].time) {
					if (index == results.length - 1) {
						results[index].time += 4096;
					} else {
						int gap = results[index + 1].time - results[index].time;
						results[index].time += gap >> 1;
					}
				}
			}

			this.finishTimes = new int[results.length];

			for (int index = 0; index < this.finishTimes.length; ++index) {
				this.finishTimes[index] = results[index].time;
			}

			if (this.careerRace) {
				byte tier = this.raceTier;
				byte event = this.raceEvent;
				int prize = 0;
				// The prize is shifted into 16.16 fixed point so the position shares can be
				// applied with FixedMath.multiply: 39322, 19661 and 6554 are about 0.6, 0.3 and
				// 0.1. A prize of 1000 pays about 600, 300 or 100 for first, second or third, and
				// nothing from fourth place on.
				int prizeBase = this.eventPrizes[tier][event] << 16;
				if (this.finishPosition == 0) {
					prize = FixedMath.multiply(prizeBase, 39322);
				} else if (this.finishPosition == 1) {
					prize = FixedMath.multiply(prizeBase, 19661);
				} else if (this.finishPosition == 2) {
					prize = FixedMath.multiply(prizeBase, 6554);
				}

				// Back to whole units; only a positive prize reaches addCash, so the cash tier is
				// checked only when something was paid.
				this.prizeMoney = prize >> 16;
				if (this.prizeMoney > 0) {
					this.addCash(this.prizeMoney);
				}
			} else {
				this.prizeMoney = 0;
			}

		}
	}

	public final int[] getFinishTimes() {
		return this.finishTimes;
	}

	public final int getFinishPosition() {
		return this.finishPosition;
	}

	public final int getSelectedTrack() { return this.selectedTrack; }
	public final void setSelectedTrack(int track) { this.selectedTrack = track; }
	public final int getTrackScenery(int index) { return this.trackScenery[index]; }
	public final int getTrackLaps(int index) { return this.trackLaps[index]; }
	public final short getTrackNameId(int index) { return this.trackNameIds[index]; }
	/**
	 * Records the finishing place, 0 being first. For career races it counts the race, updates the
	 * favourite car, counts podiums (places 0 to 2) and wins, marks the event done on its first
	 * podium, and sets tierCompleted only on the race that finishes the last undone event of the
	 * tier. Other races only set the win and result flags.
	 */
	public final void setFinishPosition(int position) {
		this.raceWon = position < 1;
		this.noResult = false;
		this.finishPosition = position;
		if (this.careerRace) {
			++this.raceCount;
			++this.racesPerCar[this.raceCar];
			// A tie with the current favourite keeps the current favourite.
			if (this.racesPerCar[this.raceCar] > this.racesPerCar[this.favouriteCar]) {
				this.favouriteCar = this.raceCar;
			}

			if (position < 3) {
				++this.podiumCount;
				if (position == 0) {
					++this.winCount;
				}

				if (!this.isEventDone(this.raceTier, this.raceEvent)) {
					this.eventDone[this.raceTier][this.raceEvent] = true;
					boolean allDone = true;

					// allDone stays true only when every event of the tier is done.
					for (int event = 0; event < this.eventDone[this.raceTier].length; ++event) {
						allDone = allDone && this.eventDone[this.raceTier][event];
					}

					if (allDone) {
						// Stored one past the tier index, so clearing tier 0 gives 1, which
						// countOpenTracks reads as tier 1 being unlocked.
						this.lastTierCleared = (byte) (this.raceTier + 1);
						if (this.lastTierCleared > this.furthestTierCleared) {
							this.furthestTierCleared = this.lastTierCleared;
						}
					}

					this.tierCompleted = allDone;
					return;
				}

				this.tierCompleted = false;
				return;
			}

			this.tierCompleted = false;
			return;
		}

		this.tierCompleted = false;
	}

	public final boolean isCareerRace() { return this.careerRace; }
	public final byte getRaceTier() { return this.raceTier; }

	/** Allocates the singleton instance. */
	public static void create(BundleMidlet midlet) {
		// getInstance returns null until this has run.
		instance = new GameCanvasView(midlet);
	}

	public static GameCanvasView getInstance() {
		return instance;
	}

	/**
	 * Builds everything in a fixed order: resource loader, sprites and fonts; then tracks, cars,
	 * upgrades, stat ranges and events, because resetGameData sizes its arrays from trackCount,
	 * the car count and the event counts, and computeStatRanges needs both car and upgrade tables;
	 * then settings and career data, the string table, sound preparation and the sprites flagged
	 * with the top group bit.
	 */
	private GameCanvasView(BundleMidlet midlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.cashThreshold1 = 20000;
		this.cashThreshold2 = 50000;
		this.cashThreshold3 = 75000;
		this.cashThreshold4 = 125000;
		this.cashThreshold5 = 150000;
		this.bonusTotal = this.prizeMoney = 0;
		this.finishTimes = null;
		this.finishPosition = 0;
		this.resources = null;
		this.spriteBank = null;
		this.frameTimes = new int[]{70, 70, 70, 70, 70, 70, 70, 70};
		this.frameTimeIndex = 0;
		this.gameTimer = null;
		this.repaintPending = false;
		this.messageIds = new int[2];
		this.messageWidths = new int[2];
		this.messageElapsed = new long[2];
		this.messageScroll = new int[2];
		this.messageLines = new byte[2][][];
		this.scrollTop = 0;
		this.midlet = midlet;
		this.running = false;
		this.keyQueue = new int[8];
		this.keyCount = 0;
		this.gcPending = false;
		this.resources = new ResourceLoader2("/");
		this.spriteBank = new Skin();
		this.soundPlayer = new SoundPlayer(this.resources);
		this.soundPlayer.setEnabled(false);
		this.random = new Random();
		this.textLines = new byte[130][55];
		this.pageSize = 8;
		this.spriteBank.loadImages(this.resources);
		this.spriteBank.loadAnimations(this.resources);
		this.spriteBank.loadColors(this.resources);

		short count;
		// Counts pairs up to the -1 terminator in an id slot.
		for (count = 0; spriteGroupTable[count << 1] != -1L; ++count) {
		}

		this.spriteGroupEntries = count;
		this.fontWhite = Font2.load(this.resources, 13, 1);
		this.fontBlack = Font2.load(this.resources, 11, 1);
		this.fontTitle = Font2.load(this.resources, 15, 1);
		this.loadTracks();
		this.loadCars();
		this.loadUpgrades();
		this.computeStatRanges();
		this.loadEvents();

		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try {
			// Opened without creating: a missing store throws RecordStoreNotFoundException and
			// falls back to defaults without writing. Record 1 is the first id RMS assigns, which
			// is also where saveSettings writes.
			store = RecordStore.openRecordStore("gamesett", false);
			byte[] record = store.getRecord(1);
			byteStream = new ByteArrayInputStream(record);
			dataStream = new DataInputStream(byteStream);
			int version = dataStream.readInt();
			// Only format 18 is read; any other version resets to defaults and rewrites the record
			// in the current format.
			if (version == 18) {
				this.soundOn = dataStream.readBoolean();
				this.vibrateOn = dataStream.readBoolean();
				this.hintsOn = dataStream.readBoolean();
				this.difficulty = dataStream.readByte();
			} else {
				this.setDefaults();
				this.saveSettings();
			}
		} catch (RecordStoreNotFoundException e) {
			this.setDefaults();
		} catch (Exception e) {
			;
		}

		// Each close has its own try because the streams and store stay null when opening failed.
		try {
			dataStream.close();
		} catch (Exception e) {
			;
		}

		try {
			byteStream.close();
		} catch (Exception e) {
			;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		// The player was created disabled and follows the stored sound setting only once it is
		// known.
		this.soundPlayer.setEnabled(this.soundOn);
		// resetGameData allocates the career arrays and sets starting values; loadGameData then
		// overwrites them from the record when one exists.
		this.resetGameData();
		this.loadGameData();
		InputStream stringStream;
		if ((stringStream = this.resources.openStream(6)) != null) {
			this.loadStrings(stringStream);
		}

		// These read the string table, so they must follow loadStrings.
		timeSeparator = this.getString(97).getBytes();
		timeSeparatorPadded = this.getString(98).getBytes();
		speedUnit = this.getString(136).getBytes();
		this.pageCounter = new byte[][]{EMPTY_BYTES, this.getString(100).getBytes(), EMPTY_BYTES};
		SoundPlayer sounds = this.soundPlayer;
		sounds.prepareSound(-1, 100);
		sounds.prepareSound(-1, 100);
		sounds.prepareSound(-1, 100);
		sounds.prepareSound(-1, 100);
		sounds.prepareSound(-1, 99);
		sounds.prepareSound(-1, 99);
		sounds.prepareSound(-1, 99);
		sounds.prepareSound(-1, 99);
		sounds.prepareSound(2, 99);
		// Loads every sprite whose group mask has this bit set, before any screen starts.
		this.loadSpriteGroups(0x4000000000000000L);
		if (GameLauncher.moreGames.isActive()) {
			moreGamesAvailable = true;
		}

	}

	public final int getCenterX() {
		return this.getWidth() >> 1;
	}

	public final int getCenterY() {
		return this.getHeight() >> 1;
	}

	public final ResourceLoader2 getResources() {
		return this.resources;
	}

	public final Skin getSpriteBank() {
		return this.spriteBank;
	}

	public final SoundPlayer getSoundPlayer() {
		return this.soundPlayer;
	}

	/**
	 * switchScreen already resets the previous controller, so only the pause flag is cleared here.
	 */
	public final synchronized void showTitle() {
		this.switchScreen(0, (byte) -1);
		this.paused = false;
	}

	/**
	 * Stops the frame loop, waits in 20 ms steps until the controller reports ready (a failed
	 * sleep ends the wait), resets it, saves both records and releases sprite groups and sounds.
	 */
	public final void shutdown() {
		this.running = false;
		if (this.controller != null) {
			boolean waiting = !this.controller.isReady();
			while (waiting) {
				try {
					Thread.sleep(20L);
					waiting = !this.controller.isReady();
				} catch (Exception e) {
					waiting = false;
				}
			}

			this.controller.reset();
		}

		this.saveSettings();
		this.saveGameData();

		// Walks the group image ids backwards and unloads each from the sprite bank.
		for (int index = SkinIds.groupPngIds.length - 1; index >= 0; --index) {
			this.spriteBank.unload(SkinIds.groupPngIds[index]);
		}

		this.setGcPending(true);
		this.soundPlayer.releaseAll();
	}

	private void setDefaults() {
		this.soundOn = false;
		this.vibrateOn = true;
		this.hintsOn = true;
		this.difficulty = 0;
	}

	/**
	 * Puts the career back to its starting state: 14000 cash, no cars owned, every car for sale in
	 * id order, and no upgrades, records or finished events. Arrays are allocated on the first
	 * call only, from trackCount, tierCount, eventCounts and the car count, so those tables must
	 * be loaded before it runs.
	 */
	public final void resetGameData() {
		this.careerStarted = false;
		this.currentCar = 0;
		this.cash = 14000;
		this.totalEarned = 0;
		this.cashTier = 0;
		this.lastTierCleared = 0;
		if (this.bestTimes == null) {
			this.bestTimes = new int[this.trackCount];
		}

		if (this.bestLaps == null) {
			this.bestLaps = new int[this.trackCount];
		}

		if (this.topSpeeds == null) {
			this.topSpeeds = new int[this.trackCount];
		}

		this.winCount = 0;
		this.raceCount = 0;
		this.podiumCount = 0;

		int index;
		for (index = 0; index < this.bestTimes.length; ++index) {
			this.bestTimes[index] = 0;
			this.bestLaps[index] = 0;
			this.topSpeeds[index] = 0;
		}

		if (this.eventDone == null) {
			this.eventDone = new boolean[this.tierCount][];
		}

		for (index = 0; index < this.eventDone.length; ++index) {
			if (this.eventDone[index] == null) {
				this.eventDone[index] = new boolean[this.eventCounts[index]];
			}

			for (byte event = 0; event < this.eventCounts[index]; ++event) {
				this.eventDone[index][event] = false;
			}
		}

		if (this.ownedCars == null) {
			this.ownedCars = new byte[this.carNameIds.length];
		}

		if (this.carsForSale == null) {
			this.carsForSale = new byte[this.carNameIds.length];
		}

		// ownedCars and carsForSale both have the car count as length, so one loop resets both.
		for (index = 0; index < this.ownedCars.length; ++index) {
			this.ownedCars[index] = -1;
			this.carsForSale[index] = (byte) index;
		}

		this.ownedCarCount = 0;
		if (this.carUpgrades == null) {
			this.carUpgrades = new byte[this.carNameIds.length][4];
		}

		for (index = 0; index < this.carNameIds.length; ++index) {

			for (int kind = 0; kind < 4; ++kind) {
				this.carUpgrades[index][kind] = 0;
			}
		}

		if (this.racesPerCar == null) {
			this.racesPerCar = new int[this.carNameIds.length];
		}

		for (index = 0; index < this.racesPerCar.length; ++index) {
			this.racesPerCar[index] = 0;
		}

		this.favouriteCar = 0;
		this.completed = false;
	}

	/**
	 * Reads the gamedata record in exactly the order saveGameData writes it, so a change to one
	 * must be matched in the other along with the version check. The sale list and owned count are
	 * not stored but rebuilt from ownedCars.
	 */
	private void loadGameData() {
		RecordStore store = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;

		try {
			store = RecordStore.openRecordStore("gamedata", false);
			byte[] record = store.getRecord(1);
			byteStream = new ByteArrayInputStream(record);
			dataStream = new DataInputStream(byteStream);
			int version = dataStream.readInt();
			if (version == 18) {
				this.careerStarted = dataStream.readBoolean();
				this.currentCar = dataStream.readByte();
				this.cash = dataStream.readInt();
				this.totalEarned = dataStream.readInt();
				this.cashTier = dataStream.readByte();
				this.lastTierCleared = dataStream.readByte();
				this.furthestTierCleared = dataStream.readByte();

				int index;
				for (index = 0; index < this.trackCount; ++index) {
					this.bestTimes[index] = dataStream.readInt();
				}

				for (index = 0; index < this.trackCount; ++index) {
					this.bestLaps[index] = dataStream.readInt();
				}

				for (index = 0; index < this.trackCount; ++index) {
					this.topSpeeds[index] = dataStream.readInt();
				}

				this.winCount = dataStream.readInt();
				this.raceCount = dataStream.readInt();
				this.podiumCount = dataStream.readInt();

				for (byte tier = 0; tier < this.eventDone.length; ++tier) {
					for (byte event = 0; event < this.eventDone[tier].length; ++event) {
						this.eventDone[tier][event] = dataStream.readBoolean();
					}
				}

				for (byte slot = 0; slot < this.carNameIds.length; ++slot) {
					this.ownedCars[slot] = dataStream.readByte();
				}

				// Owned cars are saved packed, so the first free slot gives the count.
				this.ownedCarCount = this.findFreeSlot();

				// Cars not owned fill the sale list in id order; the next loop fills -1 up to the
				// car count.
				byte saleCount = 0;
				for (byte car = 0; car < this.carNameIds.length; ++car) {
					if (!this.isCarOwned(car)) {
						this.carsForSale[saleCount++] = car;
					}
				}

				for (byte rest = saleCount; rest < this.carNameIds.length; ++rest) {
					this.carsForSale[saleCount++] = -1;
				}

				if (this.carUpgrades == null) {
					this.carUpgrades = new byte[this.carNameIds.length][4];
				}

				for (index = 0; index < this.carUpgrades.length; ++index) {
					for (int kind = 0; kind < 4; ++kind) {
						this.carUpgrades[index][kind] = dataStream.readByte();
					}
				}

				if (this.racesPerCar == null) {
					this.racesPerCar = new int[this.carNameIds.length];
				}

				for (index = 0; index < this.racesPerCar.length; ++index) {
					this.racesPerCar[index] = dataStream.readInt();
				}

				this.favouriteCar = dataStream.readByte();
				this.completed = dataStream.readBoolean();
			} else {
				// An unknown version discards the stored career and writes a fresh one.
				this.resetGameData();
				this.saveGameData();
			}
		} catch (RecordStoreNotFoundException e) {
			this.resetGameData();
		} catch (Exception e) {
			;
		}

		try {
			dataStream.close();
		} catch (Exception e) {
			;
		}

		try {
			byteStream.close();
		} catch (Exception e) {
			;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Writes the settings to record 1 of gamesett, creating the store when needed. The bytes are
	 * built in memory first, so the store is opened only once the data is ready. Returns false if
	 * writing, closing or the store failed.
	 */
	public final boolean saveSettings() {
		boolean failed = false;
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		try {
			dataStream.writeInt(18);
			dataStream.writeBoolean(this.soundOn);
			dataStream.writeBoolean(this.vibrateOn);
			dataStream.writeBoolean(this.hintsOn);
			dataStream.writeByte(this.difficulty);
			byte[] data = byteStream.toByteArray();
			store = RecordStore.openRecordStore("gamesett", true);
			// An empty store gets the record through addRecord, which in RMS yields id 1; later
			// saves overwrite id 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			failed = true;
		}

		try {
			dataStream.close();
		} catch (Exception e) {
			failed = true;
		}

		try {
			byteStream.close();
		} catch (Exception e) {
			failed = true;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				failed = true;
			}
		}

		return !failed;
	}

	/**
	 * Writes the career record in the field order loadGameData reads; carsForSale and
	 * ownedCarCount are left out because loading rebuilds them.
	 */
	public final boolean saveGameData() {
		boolean failed = false;
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);

		try {
			dataStream.writeInt(18);
			dataStream.writeBoolean(this.careerStarted);
			dataStream.writeByte(this.currentCar);
			dataStream.writeInt(this.cash);
			dataStream.writeInt(this.totalEarned);
			dataStream.writeByte(this.cashTier);
			dataStream.writeByte(this.lastTierCleared);
			dataStream.writeByte(this.furthestTierCleared);

			int index;
			for (index = 0; index < this.trackCount; ++index) {
				dataStream.writeInt(this.bestTimes[index]);
			}

			for (index = 0; index < this.trackCount; ++index) {
				dataStream.writeInt(this.bestLaps[index]);
			}

			for (index = 0; index < this.trackCount; ++index) {
				dataStream.writeInt(this.topSpeeds[index]);
			}

			dataStream.writeInt(this.winCount);
			dataStream.writeInt(this.raceCount);
			dataStream.writeInt(this.podiumCount);

			for (byte tier = 0; tier < this.eventDone.length; ++tier) {
				for (byte event = 0; event < this.eventDone[tier].length; ++event) {
					dataStream.writeBoolean(this.eventDone[tier][event]);
				}
			}

			for (byte slot = 0; slot < this.carNameIds.length; ++slot) {
				dataStream.writeByte(this.ownedCars[slot]);
			}

			for (index = 0; index < this.carNameIds.length; ++index) {
				for (int kind = 0; kind < 4; ++kind) {
					dataStream.writeByte(this.carUpgrades[index][kind]);
				}
			}

			for (index = 0; index < this.racesPerCar.length; ++index) {
				dataStream.writeInt(this.racesPerCar[index]);
			}

			dataStream.writeByte(this.favouriteCar);
			dataStream.writeBoolean(this.completed);
			
			byte[] data = byteStream.toByteArray();
			store = RecordStore.openRecordStore("gamedata", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			failed = true;
		}

		try {
			dataStream.close();
		} catch (Exception e) {
			failed = true;
		}

		try {
			byteStream.close();
		} catch (Exception e) {
			failed = true;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				failed = true;
			}
		}

		return !failed;
	}

	/**
	 * Called by MIDP when the canvas becomes visible; after a pause it resumes the controller and
	 * restarts the frame timer.
	 */
	public final void showNotify() {
		try {
			System.out.println("in showNotify");
			if (this.paused) {
				this.resumeGame();
				this.startTimer();
			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Called by MIDP when the canvas is hidden; stops sound and pauses the game.
	 */
	public final void hideNotify() {
		try {
			this.soundPlayer.stopAll();
			this.pauseGame();
		} catch (Exception e) {
			;
		}

	}

	/** Initializes and starts the game timer. */
	public final void startTimer() {
		// Set first so paint draws from the first scheduled frame.
		this.running = true;
		// if there is a timer running, cancel it first
		if (this.gameTimer != null) {
			this.gameTimer.cancel();
			this.gameTimer = null;
			// Lets the discarded timer and its task be collected before a new one is made.
			System.gc();
		}
		// and start a new game timer
		this.gameTimer = new Timer();
		// Runs FrameTask at once and then every 10 ms.
		this.gameTimer.schedule(new FrameTask(this), 0L, 10L);
	}

	/**
	 * One frame, synchronized with the key handlers and paint. Queued releases are applied before
	 * presses, so a key pressed and released within one frame is still seen as held for that
	 * frame. The controller then gets the key mask and the average of the last eight frame times,
	 * and afterwards the released bits are cleared from keyBits, so such a tap reaches the
	 * controller exactly once.
	 */
	public final synchronized void update(int elapsed) {
		if (this.soundPlayer != null) {
			// Negative elapsed times count as zero for sound timing.
			this.soundPlayer.tick(elapsed > 0 ? elapsed : 0);
		}

		int index;
		for (index = this.keyCount - 1; index >= 0; --index) {
			if (this.keyQueue[index] < 0) {
				keyBits &= ~(-this.keyQueue[index]);
				// Releasing any of the three soft keys clears the soft key action.
				if (-this.keyQueue[index] == 131072 || -this.keyQueue[index] == 262144 || -this.keyQueue[index] == 524288) {
					softKey = 0;
				}
			}
		}

		// Presses are scanned from last to first, so when several soft keys were queued the
		// earliest one sets softKey.
		for (index = this.keyCount - 1; index >= 0; --index) {
			if (this.keyQueue[index] > 0) {
				keyBits |= this.keyQueue[index];
				if (this.keyQueue[index] == 524288) {
					softKey = 3;
				} else if (this.keyQueue[index] == 262144) {
					softKey = this.rightSoftKey;
				} else if (this.keyQueue[index] == 131072) {
					softKey = this.leftSoftKey;
				}
			}
		}

		// Clamped to 250 ms so one long stall does not dominate the average. Seven frames of 70
		// and one of 250 average to (490 + 250) >> 3 = 92.
		int clamped = elapsed > 250 ? 250 : elapsed;
		this.frameTimes[this.frameTimeIndex] = clamped;
		++this.frameTimeIndex;
		if (this.frameTimeIndex > 7) {
			this.frameTimeIndex = 0;
		}

		int average = this.frameTimes[0] + this.frameTimes[1] + this.frameTimes[2] + this.frameTimes[3] + this.frameTimes[4] + this.frameTimes[5]
				+ this.frameTimes[6] + this.frameTimes[7];
		average >>= 3;
		if (this.controller != null && this.controller != null) {
			this.controller.handleKeys(keyBits, softKey);
			this.controller.update(average);
		}

		// Gathers the bits of release events and zeroes the queue. The queue is emptied on the
		// first pass of the outer loop, so later passes find only zeros. While the only bit
		// gathered so far is 2, a later press entry removes its own bit from the set.
		int released = 0;

		for (int bit = 1; bit <= 18; ++bit) {
			for (index = 0; index < this.keyCount; ++index) {
				if (this.keyQueue[index] < 0) {
					released |= -this.keyQueue[index];
				} else if (released == (1 << bit) && this.keyQueue[index] > 0) {
					released &= ~this.keyQueue[index];
				}

				this.keyQueue[index] = 0;
			}
		}

		// The queue starts empty for the next frame's events.
		this.keyCount = 0;
		// Bits pressed without a release in this frame stay set until their release arrives.
		clearKeyFlags(released);
		if (this.gcPending) {
			System.gc();
			this.gcPending = false;
		}

	}

	/**
	 * Stops sound and marks the loop stopped, which makes paint skip the controller; the Timer
	 * itself stays scheduled.
	 */
	public final void stopTimer() {
		this.soundPlayer.stopAll();
		this.running = false;
	}

	/**
	 * Waits one second, drops held keys and the soft key state, pauses sound and sets paused so
	 * showNotify knows to resume.
	 */
	private void pauseGame() {
		try {
			System.out.println("in pauseGame");

			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				;
			}

			this.clearSoftKeys();
			keyBits = 0;
			if (this.soundPlayer != null) {
				this.soundPlayer.pause();
			}

			this.paused = true;
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Resumes the controller only when it reports ready, and empties the key mask and queue so
	 * keys held before the pause do not read as held after it.
	 */
	public final void resumeGame() {
		if (this.controller != null && this.controller.isReady()) {
			this.controller.resume();
		}

		this.clearSoftKeys();
		keyBits = 0;
		this.keyCount = 0;
		this.paused = false;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	/**
	 * Returns a value from min to max inclusive: the mask drops the sign bit so the remainder is
	 * never negative. For min 1 and max 6 the remainder is 0 to 5, giving 1 to 6. max must be at
	 * least min.
	 */
	public final int randomInt(int min, int max) {
		return min + (this.random.nextInt() & 2147483647) % (max - min + 1);
	}

	public final void setRandomSeed(long seed) {
		this.random.setSeed(seed);
	}

	/**
	 * Vibrates for the given milliseconds through Display when vibration is on; platform errors
	 * are ignored.
	 */
	public final void vibrate(int vibrateLength) {
		if (this.vibrateOn) {
			try {
				Display.getDisplay(this.midlet).vibrate(vibrateLength);
			} catch (Exception e) {
				;
			}

		}
	}

	/**
	 * Draws only while the loop runs and the controller is ready, so a screen still loading is not
	 * painted.
	 */
	public final synchronized void paint(Graphics g) {
		if (this.controller != null && this.running && this.controller.isReady()) {
			this.controller.paint(g);
		}

		this.repaintPending = false;
	}

	/**
	 * Turns a key code into its keyBits bit and queues it for the next update. Number keys, '#'
	 * and '*' are matched by their MIDP codes 48 to 57, 35 and 42; -6, -7, -8, -21 and -22 map to
	 * the three soft key bits; other codes go through getGameAction. A full queue of eight drops
	 * the event.
	 */
	public final synchronized void keyPressed(int keyCode) {
		try {
			if (this.keyCount >= this.keyQueue.length) {
				return;
			}

			switch (keyCode) {
			case 35:
				this.keyQueue[this.keyCount++] = 1024;
				break;
			case 42:
				this.keyQueue[this.keyCount++] = 2048;
				break;
			case 48:
				this.keyQueue[this.keyCount++] = 1;
				break;
			case 49:
				this.keyQueue[this.keyCount++] = 2;
				break;
			case 50:
				this.keyQueue[this.keyCount++] = 4;
				break;
			case 51:
				this.keyQueue[this.keyCount++] = 8;
				break;
			case 52:
				this.keyQueue[this.keyCount++] = 16;
				break;
			case 53:
				this.keyQueue[this.keyCount++] = 32;
				break;
			case 54:
				this.keyQueue[this.keyCount++] = 64;
				break;
			case 55:
				this.keyQueue[this.keyCount++] = 128;
				break;
			case 56:
				this.keyQueue[this.keyCount++] = 256;
				break;
			case 57:
				this.keyQueue[this.keyCount++] = 512;
				break;
			case -22:
			case -7:
				this.keyQueue[this.keyCount++] = 262144;
				break;
			case -21:
			case -6:
				this.keyQueue[this.keyCount++] = 131072;
				break;
			case -8:
				this.keyQueue[this.keyCount++] = 524288;
				break;
			default:
				// getGameAction gives MIDP's UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; 3, 4 and 7
				// are not game actions and, like other actions, queue nothing.
				switch (this.getGameAction(keyCode)) {
				case 1:
					this.keyQueue[this.keyCount++] = 8192;
					break;
				case 2:
					this.keyQueue[this.keyCount++] = 32768;
					break;
				case 3:
				case 4:
				case 7:
				default:
					return;
				case 5:
					this.keyQueue[this.keyCount++] = 65536;
					return;
				case 6:
					this.keyQueue[this.keyCount++] = 16384;
					break;
				case 8:
					this.keyQueue[this.keyCount++] = 4096;
				}
			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Mirror of keyPressed: queues the negated bit so update clears it from keyBits.
	 */
	public final synchronized void keyReleased(int keyCode) {
		try {
			if (this.keyCount >= this.keyQueue.length) {
				return;
			}

			switch (keyCode) {
			case 35:
				this.keyQueue[this.keyCount++] = -1024;
				break;
			case 42:
				this.keyQueue[this.keyCount++] = -2048;
				break;
			case 48:
				this.keyQueue[this.keyCount++] = -1;
				break;
			case 49:
				this.keyQueue[this.keyCount++] = -2;
				break;
			case 50:
				this.keyQueue[this.keyCount++] = -4;
				break;
			case 51:
				this.keyQueue[this.keyCount++] = -8;
				break;
			case 52:
				this.keyQueue[this.keyCount++] = -16;
				break;
			case 53:
				this.keyQueue[this.keyCount++] = -32;
				break;
			case 54:
				this.keyQueue[this.keyCount++] = -64;
				break;
			case 55:
				this.keyQueue[this.keyCount++] = -128;
				break;
			case 56:
				this.keyQueue[this.keyCount++] = -256;
				break;
			case 57:
				this.keyQueue[this.keyCount++] = -512;
				break;
			case -22:
			case -7:
				this.keyQueue[this.keyCount++] = -262144;
				break;
			case -21:
			case -6:
				this.keyQueue[this.keyCount++] = -131072;
				break;
			case -8:
				this.keyQueue[this.keyCount++] = -524288;
				break;
			default:
				switch (this.getGameAction(keyCode)) {
				case 1:
					this.keyQueue[this.keyCount++] = -8192;
					break;
				case 2:
					this.keyQueue[this.keyCount++] = -32768;
					break;
				case 3:
				case 4:
				case 7:
				default:
					return;
				case 5:
					this.keyQueue[this.keyCount++] = -65536;
					return;
				case 6:
					this.keyQueue[this.keyCount++] = -16384;
					break;
				case 8:
					this.keyQueue[this.keyCount++] = -4096;
				}
			}
		} catch (Exception e) {
			;
		}

	}

	/**
	 * A cleared bit stays clear until the next press event for that key, or the next pollKeys call
	 * for left and right, so a held key can be consumed once.
	 */
	public static void clearKeyFlags(int flags) {
		keyBits &= ~flags;
	}

	public static void clearAllKeyFlags() {
		keyBits = 0;
	}

	/**
	 * Clears the action and the 524288 bit only; the left and right soft key bits stay as they
	 * are.
	 */
	public final void clearSoftKeys() {
		softKey = 0;
		clearKeyFlags(524288);
	}

	/**
	 * The codes are action numbers that softKeyLabel turns into string ids; 0 hides a label.
	 */
	public final void setSoftKeys(int right, int left) {
		if (right != this.rightSoftKey) {
			this.rightSoftKey = right;
		}

		if (left != this.leftSoftKey) {
			this.leftSoftKey = left;
		}

	}

	/**
	 * Maps a soft key action to its label string id: 0 and unknown codes give -1 (no label), 1 to
	 * 3 give strings 9 to 11, and 4 to 12 give strings 17 to 25.
	 */
	private static int softKeyLabel(int code) {
		switch (code) {
		case 0:
			return -1;
		case 1:
			return 9;
		case 2:
			return 10;
		case 3:
			return 11;
		case 4:
			return 17;
		case 5:
			return 18;
		case 6:
			return 19;
		case 7:
			return 20;
		case 8:
			return 21;
		case 9:
			return 22;
		case 10:
			return 23;
		case 11:
			return 24;
		case 12:
			return 25;
		default:
			return -1;
		}
	}

	/**
	 * Draws several text parts side by side on one row with the font's spacing between them. A
	 * centre (1) or right (8) anchor is resolved by measuring the whole row and moving x, and each
	 * part is then drawn left-anchored (4). Parts 20 and 30 wide with spacing 2 measure -2 + 22 +
	 * 32 = 52, so centred on x = 100 they start at 74.
	 */
	static void drawLines(Graphics g, byte[][] lines, Font2 font, int x, int y, int flags) {
		int spacing = font.getSpacing();
		int drawX = x;
		if ((flags & 1) != 0 || (flags & 8) != 0) {
			// Starts at -spacing so the row width has no gap after its last part.
			int totalWidth = -spacing;

			for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
				byte[] line = lines[lineIndex];
				totalWidth += font.measure(line, 0, line.length) + spacing;
			}

			if ((flags & 1) != 0) {
				drawX -= totalWidth >> 1;
				flags = flags & ~1 | 4;
			} else if ((flags & 8) != 0) {
				drawX -= totalWidth;
				flags = flags & ~8 | 4;
			}
		}

		for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			byte[] line = lines[lineIndex];
			font.drawText(g, line, 0, line.length, drawX, y, flags);
			drawX += font.measure(line, 0, line.length) + spacing;
		}

	}

	static void drawLine(Graphics g, byte[] line, Font2 font, int x, int y, int flags) {
		font.drawText(g, line, 0, line.length, x, y, flags);
	}

	/**
	 * Draws a string id straight from stringData without building a String.
	 */
	public final void drawString(Graphics g, int index, Font2 font, int x, int y, int flags) {
		font.drawText(g, this.stringData, this.getStringStart(index), this.getStringLength(index), x, y, flags);
	}

	/**
	 * Draws the lines held in textLines one below another, spacing pixels apart. A bottom (32) or
	 * vertical-centre (2) anchor moves the start up by the whole or half block height and
	 * continues top-anchored (16). Lines outside the clip are skipped, and drawing stops once a
	 * line lies wholly below it.
	 */
	public final void drawRows(Graphics g, Font2 font, int spacing, int x, int y, int flags) {
		if (this.lineCount <= 0) {
			return;
		}
		int drawY = y;
		if ((flags & 32) != 0) {
			drawY -= font.getHeight() + spacing * (this.lineCount - 1);
			flags &= ~32;
			flags |= 16;
		} else if ((flags & 2) != 0) {
			// The shift applies after the addition: (height + spacing * (lines - 1)) >> 1.
			drawY -= font.getHeight() + spacing * (this.lineCount - 1) >> 1;
			flags &= ~2;
			flags |= 16;
		}
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		int lineHeight = font.getHeight();
		for (int lineIndex = 0; lineIndex < this.lineCount; ++lineIndex) {
			if (drawY + lineHeight > clipY && drawY - lineHeight < clipY + clipHeight) {
				// The whole 55-byte row is passed; wrapBytes ends each line with -1.
				font.drawText(g, this.textLines[lineIndex], 0, 55, x, drawY, flags);
			}
			if (drawY - lineHeight > clipY + clipHeight) {
				break;
			}
			drawY += spacing;
		}
	}

	public final int wrapText(int index, Font2 font, int maxWidth) {
		this.lineCount = this.wrapBytes(this.stringData, this.getStringStart(index), this.getStringLength(index), font, maxWidth, 0);
		return this.lineCount;
	}

	/**
	 * Wraps a further string after the current lines and adds its count.
	 */
	private int appendText(int index, Font2 font, int maxWidth) {
		this.lineCount += this.wrapBytes(this.stringData, this.getStringStart(index), this.getStringLength(index), font, maxWidth, this.lineCount);
		return this.lineCount;
	}

	/**
	 * Splits length bytes from offset into lines no wider than maxWidth, written to textLines from
	 * lineBase. Break points are byte 127 (encodeText's code for '|'), which forces a break and is
	 * dropped; byte 10 (its code for a space), where the line ends before it; byte 22 (its code
	 * for '-'), which stays on the line; and the last byte of the text. With each byte one unit
	 * wide and a limit of 3, 'GO ON' becomes 'GO' and 'ON'. Returns the line count.
	 */
	private int wrapBytes(byte[] data, int offset, int length, Font2 font, int maxWidth, int lineBase) {
		int written = 0;
		int scan = offset;
		boolean expectMore;
		int bestWidth = 0;
		int bestEnd = 0;
		do {
			int scanEnd = scan;
			while (scanEnd < offset + length) {
				int width = font.measure(data, scan, scanEnd - scan);
				if (width <= maxWidth) {
					if ((data[scanEnd]) == '\u007f' || (data[scanEnd]) == '\n' || (data[scanEnd]) == '\u0016' || scanEnd == offset + length - 1) {
						bestWidth = width;
						bestEnd = scanEnd;
						if ((data[scanEnd]) == '\u0016' || scanEnd == offset + length - 1) {
							bestWidth += font.charWidth(data[scanEnd]);
							bestEnd = scanEnd + 1;
						}

						if ((data[scanEnd]) == '\u007f') {
							break;
						}
					}

					++scanEnd;
				} else {
					// No break point found yet, so the line is cut mid-word where it overflows.
					if (bestWidth == 0) {
						bestWidth = width;
						bestEnd = scanEnd;
					}
					break;
				}
			}

			// a line that ends the text stops the loop unless it broke on a line separator
			if (bestWidth != 0 || bestEnd < offset + length - 1 && (data[bestEnd]) == '\u007f') {
				// A forced break at the very start of a line measures zero width, so the second
				// test keeps the loop going for that empty line.
				expectMore = true;
			} else {
				// Reached when nothing was left to scan: bestEnd jumps to the end of the text,
				// this pass writes an empty line and the loop stops; the final return leaves that
				// line out of the count.
				bestEnd = offset + length;
				expectMore = false;
			}

			int column = 0;

			for (int source = scan; source < bestEnd; ++source) {
				this.textLines[lineBase + written][column++] = data[source];
			}

			int lineSlot = lineBase + written;
			this.textLines[lineSlot][column] = -1;
			++written;
			scan = bestEnd + 1;
			// Steps back one when the break byte was kept or the line was cut mid-word, so no byte
			// is lost; a space or forced break byte is skipped.
			if (bestEnd > offset && bestEnd < data.length && (data[bestEnd]) != '\u007f' && (data[bestEnd]) != '\n') {
				--scan;
			}

			bestWidth = 0;
			bestEnd = scan;
		} while (expectMore);

		return written - 1;
	}

	/**
	 * Splits a time into text parts for drawLines. time >> 16 is the count of whole seconds: whole
	 * minutes come first, then a separator and the remaining seconds as formatted by
	 * FixedMath.formatFixed2; under a minute only the seconds part is returned. For 75.5 seconds
	 * the parts are the minute digit 1, a separator and the text for 15.5 seconds.
	 */
	public static byte[][] formatTime(int time) {
		int minutes = (time >> 16) / 60;
		byte[] seconds = encodeText(FixedMath.formatFixed2(time - (minutes * 60 << 16)));
		byte[][] parts;
		if (minutes > 0) {
			parts = new byte[3][];
			parts[0] = digitsOf(minutes);
			// The padded separator is used when the seconds text is shorter than five codes.
			if (seconds.length < 5) {
				parts[1] = timeSeparatorPadded;
			} else {
				parts[1] = timeSeparator;
			}

			parts[2] = seconds;
		} else {
			parts = new byte[][]{seconds};
		}

		return parts;
	}

	/**
	 * Returns the decimal digits of a non-negative value as 0 to 9, which are also the codes
	 * encodeText gives the digits: 42 becomes {4, 2}.
	 */
	public static byte[] digitsOf(int value) {
		String text = String.valueOf(value);
		byte[] digits = new byte[text.length()];

		for (int index = digits.length - 1; index >= 0; --index) {
			digits[index] = (byte) (text.charAt(index) - 48);
		}

		return digits;
	}

	/**
	 * Rewrites value right-aligned into an existing digit buffer, leaving higher positions
	 * untouched, and returns the index of its first digit when any digit changed, or -1 when none
	 * did. Writing 7 into {0, 1, 2} gives {0, 1, 7} and returns 2. The buffer must have room for
	 * every digit.
	 */
	public static int writeDigits(int value, byte[] digits) {
		boolean changed = false;
		int position = digits.length - 1;

		do {
			byte digit = (byte) (value % 10);
			value /= 10;
			if (digits[position] != digit) {
				changed = true;
			}

			digits[position--] = digit;
		} while (value > 0);

		return changed ? position + 1 : -1;
	}

	/**
	 * Converts text to the game font's codes: digits 0 to 9, punctuation 10 to 31, capitals from
	 * 32, accented capitals from 58, lower case from 82, accented lower case from 108 and '|' to
	 * 127. Any character not listed becomes 0, the code of '0'.
	 */
	public static byte[] encodeText(String text) {
		byte[] codes = new byte[text.length()];
		for (int index = codes.length - 1; index >= 0; --index) {
			int code;
			switch (text.charAt(index)) {
			case ' ':
				code = 10;
				break;
			case '!':
				code = 11;
				break;
			case '#':
				code = 12;
				break;
			case '$':
				code = 13;
				break;
			case '%':
				code = 14;
				break;
			case '&':
				code = 15;
				break;
			case '\'':
				code = 16;
				break;
			case '(':
				code = 17;
				break;
			case ')':
				code = 18;
				break;
			case '*':
				code = 19;
				break;
			case '+':
				code = 20;
				break;
			case ',':
				code = 21;
				break;
			case '-':
				code = 22;
				break;
			case '.':
				code = 23;
				break;
			case '/':
				code = 24;
				break;
			case '0':
				code = 0;
				break;
			case '1':
				code = 1;
				break;
			case '2':
				code = 2;
				break;
			case '3':
				code = 3;
				break;
			case '4':
				code = 4;
				break;
			case '5':
				code = 5;
				break;
			case '6':
				code = 6;
				break;
			case '7':
				code = 7;
				break;
			case '8':
				code = 8;
				break;
			case '9':
				code = 9;
				break;
			case ':':
				code = 25;
				break;
			case ';':
				code = 26;
				break;
			case '<':
				code = 27;
				break;
			case '=':
				code = 28;
				break;
			case '>':
				code = 29;
				break;
			case '?':
				code = 30;
				break;
			case '@':
				code = 31;
				break;
			case 'A':
				code = 32;
				break;
			case 'B':
				code = 33;
				break;
			case 'C':
				code = 34;
				break;
			case 'D':
				code = 35;
				break;
			case 'E':
				code = 36;
				break;
			case 'F':
				code = 37;
				break;
			case 'G':
				code = 38;
				break;
			case 'H':
				code = 39;
				break;
			case 'I':
				code = 40;
				break;
			case 'J':
				code = 41;
				break;
			case 'K':
				code = 42;
				break;
			case 'L':
				code = 43;
				break;
			case 'M':
				code = 44;
				break;
			case 'N':
				code = 45;
				break;
			case 'O':
				code = 46;
				break;
			case 'P':
				code = 47;
				break;
			case 'Q':
				code = 48;
				break;
			case 'R':
				code = 49;
				break;
			case 'S':
				code = 50;
				break;
			case 'T':
				code = 51;
				break;
			case 'U':
				code = 52;
				break;
			case 'V':
				code = 53;
				break;
			case 'W':
				code = 54;
				break;
			case 'X':
				code = 55;
				break;
			case 'Y':
				code = 56;
				break;
			case 'Z':
				code = 57;
				break;
			case 'a':
				code = 82;
				break;
			case 'b':
				code = 83;
				break;
			case 'c':
				code = 84;
				break;
			case 'd':
				code = 85;
				break;
			case 'e':
				code = 86;
				break;
			case 'f':
				code = 87;
				break;
			case 'g':
				code = 88;
				break;
			case 'h':
				code = 89;
				break;
			case 'i':
				code = 90;
				break;
			case 'j':
				code = 91;
				break;
			case 'k':
				code = 92;
				break;
			case 'l':
				code = 93;
				break;
			case 'm':
				code = 94;
				break;
			case 'n':
				code = 95;
				break;
			case 'o':
				code = 96;
				break;
			case 'p':
				code = 97;
				break;
			case 'q':
				code = 98;
				break;
			case 'r':
				code = 99;
				break;
			case 's':
				code = 100;
				break;
			case 't':
				code = 101;
				break;
			case 'u':
				code = 102;
				break;
			case 'v':
				code = 103;
				break;
			case 'w':
				code = 104;
				break;
			case 'x':
				code = 105;
				break;
			case 'y':
				code = 106;
				break;
			case 'z':
				code = 107;
				break;
			case '|':
				code = 127;
				break;
			case '\u00a1':
				code = 80;
				break;
			case '\u00bf':
				code = 81;
				break;
			case '\u00c0':
				code = 58;
				break;
			case '\u00c1':
				code = 59;
				break;
			case '\u00c4':
				code = 60;
				break;
			case '\u00c6':
				code = 61;
				break;
			case '\u00c7':
				code = 62;
				break;
			case '\u00c8':
				code = 63;
				break;
			case '\u00c9':
				code = 64;
				break;
			case '\u00ca':
				code = 65;
				break;
			case '\u00cc':
				code = 66;
				break;
			case '\u00cd':
				code = 67;
				break;
			case '\u00ce':
				code = 68;
				break;
			case '\u00d1':
				code = 69;
				break;
			case '\u00d2':
				code = 70;
				break;
			case '\u00d3':
				code = 71;
				break;
			case '\u00d4':
				code = 72;
				break;
			case '\u00d6':
				code = 73;
				break;
			case '\u00d9':
				code = 74;
				break;
			case '\u00da':
				code = 75;
				break;
			case '\u00db':
				code = 76;
				break;
			case '\u00dc':
				code = 77;
				break;
			case '\u00df':
				code = 78;
				break;
			case '\u00e0':
				code = 108;
				break;
			case '\u00e1':
				code = 109;
				break;
			case '\u00e4':
				code = 110;
				break;
			case '\u00e6':
				code = 111;
				break;
			case '\u00e7':
				code = 112;
				break;
			case '\u00e8':
				code = 113;
				break;
			case '\u00e9':
				code = 114;
				break;
			case '\u00ea':
				code = 115;
				break;
			case '\u00ec':
				code = 116;
				break;
			case '\u00ed':
				code = 117;
				break;
			case '\u00ee':
				code = 118;
				break;
			case '\u00f1':
				code = 119;
				break;
			case '\u00f2':
				code = 120;
				break;
			case '\u00f3':
				code = 121;
				break;
			case '\u00f6':
				code = 122;
				break;
			case '\u00f9':
				code = 123;
				break;
			case '\u00fa':
				code = 124;
				break;
			case '\u00fc':
				code = 125;
				break;
			case '\u0152':
				code = 79;
				break;
			case '\u0153':
				code = 126;
				break;
			default:
				code = 0;
				break;
			}

			codes[index] = (byte) code;
		}

		return codes;
	}

	/**
	 * Returns font 1, 2 or 3.
	 * @param index the font id
	 * @return the Font2 instance, or null for any other id
	 */
	public final Font2 getFont(int index) {
		switch (index) {
		case 1:
			return this.fontWhite;
		case 2:
			return this.fontBlack;
		case 3:
			return this.fontTitle;
		default:
			return null;
		}
	}

	/**
	 * Builds a String from the raw bytes of a string id with the platform's default encoding.
	 */
	public final String getString(int index) {
		return new String(this.stringData, this.getStringStart(index), this.getStringLength(index));
	}

	/**
	 * stringOffsets holds two ints per id: the start at 2 * index and the length at 2 * index + 1.
	 */
	private int getStringStart(int index) {
		return this.stringOffsets[index << 1];
	}

	private int getStringLength(int index) {
		return this.stringOffsets[(index << 1) + 1];
	}

	/**
	 * Measures the string's bytes directly with the given font.
	 */
	public final int measureString(int index, Font2 font) {
		return font.measure(this.stringData, this.getStringStart(index), this.getStringLength(index));
	}

	/**
	 * Reads the string resource: an unread 16-bit field, the entry count, the data length, then a
	 * signed 16-bit start and length per entry and finally the text bytes. A read error leaves the
	 * table partly or wholly unset.
	 */
	private void loadStrings(InputStream in) {
		DataInputStream dis;
		try {
			dis = new DataInputStream(in);
			dis.readUnsignedShort();
			int entryCount = dis.readUnsignedShort();
			int dataLength = dis.readUnsignedShort();
			this.stringOffsets = new int[entryCount << 1];
			for (int offset = 0; offset < entryCount << 1; offset += 2) {
				this.stringOffsets[offset] = dis.readShort();
				this.stringOffsets[offset + 1] = dis.readShort();
			}
			this.stringData = new byte[dataLength + 1];
			for (int i = 0; i < dataLength; ++i) {
				this.stringData[i] = dis.readByte();
			}
			// One zero byte follows the data, so the array is one longer than the stored text.
			this.stringData[dataLength] = 0x00;
			dis.close();
		} catch (IOException ex) {
			System.err.println("Error loading strings");
		}
	}

	final int getLineCount() {
		return this.lineCount;
	}

	/**
	 * Empties both marquee slots, so the next draw of any text starts again from scroll 0.
	 */
	public final void resetMessages() {
		for (int index = 0; index < this.messageIds.length; ++index) {
			this.messageIds[index] = -1;
			this.messageLines[index] = null;
		}

	}

	/**
	 * Advances each active marquee: text stays still for 1500 ms, then scrolls 20 pixels per 1024
	 * ms. Once it has moved its width plus a 20-pixel gap, both offset and elapsed time wind back
	 * by one loop, so the motion repeats without growing. For a width of 100 one loop is 120
	 * pixels, or 6144 ms.
	 */
	public final void updateMessages(long elapsed) {
		for (int index = 0; index < this.messageIds.length; ++index) {
			if (this.messageIds[index] != -1 || this.messageLines[index] != null) {
				this.messageElapsed[index] += elapsed;
				if (this.messageElapsed[index] > 1500L) {
					long scrollTime = this.messageElapsed[index] - 1500L;
					this.messageScroll[index] = (int) (scrollTime * 20L >> 10);
					int loopWidth = this.messageWidths[index] + 20;
					if (this.messageScroll[index] >= loopWidth) {
						this.messageScroll[index] -= loopWidth;
						this.messageElapsed[index] -= (long) ((loopWidth << 10) / 20);
					}
				}
			}
		}

	}

	/**
	 * Draws string messageId in marquee slot index. A new id resets the slot's timer and measures
	 * the text. Text that fits in maxWidth is drawn as is; otherwise the clip is narrowed to the
	 * box, found from the centre (1) or right (8) anchor, and two copies are drawn one loop apart
	 * so the gap scrolls into view; the caller's clip is restored afterwards.
	 */
	public final void drawMessage(int index, Graphics g, int messageId, Font2 font, int x, int y, int maxWidth, int anchor) {
		if (index >= this.messageIds.length) {
			return;
		}
		if (this.messageIds[index] != messageId) {
			if (index < this.messageIds.length) {
				this.messageElapsed[index] = 0L;
				this.messageIds[index] = messageId;
				this.messageLines[index] = null;
				if (this.messageIds[index] != -1) {
					this.messageWidths[index] = this.measureString(messageId, font);
					this.messageScroll[index] = 0;
				}
			}
		}

		if (this.messageWidths[index] <= maxWidth) {
			this.drawString(g, messageId, font, x, y, anchor);
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = x;
		if ((anchor & 1) != 0) {
			left = x - (maxWidth >> 1);
		} else if ((anchor & 8) != 0) {
			left = x - maxWidth;
		}

		// too wide: scroll the text inside the clip and draw a second copy behind it
		g.setClip(left, clipY, maxWidth, clipHeight);
		this.drawString(g, this.messageIds[index], font, x - this.messageScroll[index], y, anchor);
		this.drawString(g, this.messageIds[index], font, x - this.messageScroll[index] + this.messageWidths[index] + 20, y, anchor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Marquee for a row of text parts, kept in slot 0. Rows that fit are drawn centred at the top
	 * (17); wider rows are clipped to maxWidth centred on x and scrolled like drawMessage.
	 */
	public final void drawMessageLines(int index, Graphics g, byte[][] lines, Font2 font, int x, int y, int maxWidth, int anchor) {
		if (0 >= this.messageIds.length) {
			return;
		}

		// The check compares array references, so a caller must pass the same array on each frame
		// to keep the scroll going.
		if (this.messageLines[0] != lines) {
			if (0 < this.messageIds.length) {
				this.messageElapsed[0] = 0L;
				this.messageIds[0] = -1;
				this.messageLines[0] = lines;
				if (this.messageLines[0] != null) {
					int spacing = font.getSpacing();
					int totalWidth = 0;
					for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
						byte[] line = lines[lineIndex];
						totalWidth += font.measure(line, 0, line.length) + spacing;
					}
					this.messageWidths[0] = totalWidth;
					this.messageScroll[0] = 0;
				}
			}
		}

		if (this.messageWidths[0] <= maxWidth) {
			drawLines(g, lines, font, x, y, 17);
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x - (maxWidth >> 1), clipY, maxWidth, clipHeight);
		drawLines(g, this.messageLines[0], font, x - this.messageScroll[0], y, 17);
		drawLines(g, this.messageLines[0], font, x - this.messageScroll[0] + this.messageWidths[0] + 20, y, 17);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Same as switchScreen with no start page (-1).
	 */
	public final void showScreen(int screen) {
		this.switchScreen(screen, (byte) -1);
	}

	/**
	 * Resets and drops the current screen, collects garbage and waits one second, then starts the
	 * title screen for 0 or the race for 1 and hands it startPage. Held keys and soft keys are
	 * cleared so a key from the old screen does not act on the new one.
	 */
	public final void switchScreen(int screen, byte startPage) {
		if (this.controller != null) {
			this.controller.reset();
		}

		this.controller = null;
		sleepMillis(1000);
		switch (screen) {
		case 0:
			this.controller = new TitleScreen();
			this.controller.start();
			break;
		case 1:
			this.controller = new RaceGame();
			this.controller.start();
			break;
		default:
			break;
		}

		this.controller.startPage = startPage;
		keyBits = 0;
		this.clearSoftKeys();
		this.repaint();
	}

	/**
	 * Restarts only when a race is the current screen, by building a fresh one.
	 */
	public final void restartRace() {
		if (this.controller instanceof RaceGame) {
			this.switchScreen(1, (byte) -1);
		}
	}

	/**
	 * With true the collection runs now; with false it waits for the end of the next update.
	 */
	public final void setGcPending(boolean immediate) {
		if (immediate) {
			System.gc();
			this.gcPending = false;
		} else {
			this.gcPending = true;
		}

	}

	/**
	 * Draws each labelled soft key as a box on the bottom edge built from a cap sprite, two middle
	 * sprites and an end sprite, with the label centred along the bottom (33). Both boxes share
	 * one width: the wider label plus 4.
	 */
	public final void drawSoftKeys(Graphics g) {
		Skin skin = this.spriteBank;
		int leftLabel = softKeyLabel(this.leftSoftKey);
		int rightLabel = softKeyLabel(this.rightSoftKey);
		int width = this.getWidth();
		int height = this.getHeight();
		int textY = height - 1;
		int capWidth = skin.getFrameWidth(219, 0);
		int middleWidth = skin.getFrameWidth(220, 0);
		Font2 font = this.getFont(1);
		// Labels narrower than 35 pixels still get 35.
		int labelWidth = Math.max(Math.max(leftLabel != -1 ? this.measureString(leftLabel, font) : 0, rightLabel != -1 ? this.measureString(rightLabel, font) : 0), 35);
		int boxWidth = labelWidth + 4;
		int leftCenter = boxWidth >> 1;
		int rightCenter = width - leftCenter - 1;
		int rightEnd = width - capWidth;
		if (leftLabel != -1) {
			skin.drawSprite(g, 219, 0, 0, height);
			skin.drawSprite(g, 220, 0, capWidth, height);
			// The second middle piece sits flush against the end cap, so the two middle pieces
			// cover the box from both sides.
			skin.drawSprite(g, 220, 0, boxWidth - capWidth - middleWidth, height);
			skin.drawSprite(g, 221, 0, boxWidth - capWidth, height);
			this.drawString(g, leftLabel, font, leftCenter, textY, 33);
		}

		if (rightLabel != -1) {
			skin.drawSprite(g, 219, 0, width - boxWidth, height);
			skin.drawSprite(g, 220, 0, width - boxWidth + capWidth, height);
			skin.drawSprite(g, 220, 0, rightEnd - middleWidth, height);
			skin.drawSprite(g, 221, 0, rightEnd, height);
			this.drawString(g, rightLabel, font, rightCenter, textY, 33);
		}

	}

	/**
	 * Filled 13-pixel boxes in colour 0 at the bottom corners, at least 43 wide, with labels
	 * left-anchored (36) and right-anchored (40) 3 pixels in.
	 */
	public final void drawBottomBar(Graphics g) {
		int leftLabel = softKeyLabel(this.leftSoftKey);
		int rightLabel = softKeyLabel(this.rightSoftKey);
		int textY = this.getHeight() - 3;
		int barY = this.getHeight() - 13;
		Font2 font = this.getFont(1);
		int labelWidth = Math.max(Math.max(leftLabel != -1 ? this.measureString(leftLabel, font) : 0, rightLabel != -1 ? this.measureString(rightLabel, font) : 0), 37);
		int boxWidth = labelWidth + 6;
		this.spriteBank.setColor(g, 0);
		if (leftLabel != -1) {
			g.fillRect(0, barY, boxWidth, 13);
			this.drawString(g, leftLabel, font, 3, textY - 2, 36);
		}

		if (rightLabel != -1) {
			g.fillRect(this.getWidth() - boxWidth, barY, boxWidth, 13);
			this.drawString(g, rightLabel, font, this.getWidth() - 3, textY - 2, 40);
		}

	}

	/**
	 * Draws a full-width band with string 48 centred on it and thin lines above and below, in
	 * colour 30 up to the progress point and colour 14 after it.
	 */
	public final void drawProgressBar(Graphics g, int percent) {
		int textY = this.getHeight() - 19;
		int width = this.getWidth();
		// width * percent / 100 in 12-bit fixed point
		int filled = width * percent * 41 >> 12;
		// With width 176 and 50 percent, filled is 176 * 50 * 41 >> 12 = 88 pixels.
		int barY = textY - 8;
		this.spriteBank.setColor(g, 0);
		g.fillRect(0, barY, width, 16);
		this.drawString(g, 48, this.getFont(3), width >> 1, textY, 3);
		this.spriteBank.setColor(g, 30);
		g.fillRect(0, barY - 2, filled, 2);
		g.fillRect(0, barY + 16, filled, 2);
		this.spriteBank.setColor(g, 14);
		g.fillRect(filled, barY - 2, width - filled, 2);
		g.fillRect(filled, barY + 16, width - filled, 2);
	}

	/**
	 * Draws a list box with the default list metrics.
	 */
	public final void drawList(Graphics g, int x, int y, short[] items, byte selected) {
		// Uses the static list metrics; the box is centred on the screen.
		this.drawListBox(g, 0, y, items, selected, listWidth, listRowHeight, listSideBorder, listEdgeHeight, listTextInset, listTopMargin, listTabWidth, false);
	}
	
	/**
	 * Draws a framed, horizontally centred list of string ids; the selected
	 * row is outlined and its text scrolls when too wide.
	 */
	public final void drawListBox(Graphics g, int xOffset, int y, short[] items, byte selected, int width, int itemHeight, int sideBorder, int edgeHeight, int innerMargin, int topMargin, int tabWidth, boolean wide) {
		int bodyWidth = width - (sideBorder << 1);
		int highlightWidth = bodyWidth - 1;
		int highlightInset = innerMargin;
		if (wide) {
			highlightWidth += sideBorder;
		}

		Font2 font = this.getFont(1);
		// Works out to itemHeight - 1. With the defaults (width 130, borders 3, rows 14, tab 10)
		// the body is 124 wide, the highlight 123 by 13, the selected text gets 107 pixels and
		// other rows are clipped to 113.
		int highlightHeight = (itemHeight + 1 << 1 >> 1) - 2;
		int highlightTop = (highlightHeight >> 1) - (font.getHeight() >> 1) + 1;
		// Left edge that centres the box on the screen, shifted by xOffset.
		int left = xOffset + ((this.getWidth() >> 1) - (width >> 1));
		// The body holds every item, so the box grows with the list.
		int bodyHeight = items.length * itemHeight + topMargin;
		this.spriteBank.setColor(g, 13);
		g.fillRect(left, y, width, edgeHeight);
		int bodyTop = y + edgeHeight;
		g.fillRect(left, bodyTop + bodyHeight, width, edgeHeight);
		g.fillRect(left, bodyTop, sideBorder, bodyHeight);
		int bodyLeft = left + sideBorder;
		g.fillRect(bodyLeft + bodyWidth, bodyTop, sideBorder, bodyHeight);
		this.spriteBank.setColor(g, 14);
		g.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
		int textX = bodyLeft + innerMargin;
		int textY = bodyTop + topMargin;
		int selectedTextWidth = highlightWidth - tabWidth - 6;
		int textClipWidth = highlightWidth - 10;

		for (int index = 0; index < items.length; ++index) {
			if (index == selected) {
				this.spriteBank.setColor(g, 15);
				g.drawRect(textX - highlightInset, textY - highlightTop, highlightWidth, highlightHeight);
				g.fillRect(textX + highlightWidth - tabWidth - highlightInset, textY - highlightTop, tabWidth, highlightHeight);
				// The selected row scrolls through marquee slot 0 when it is wider than its space.
				this.drawMessage(0, g, items[index], font, textX, textY, selectedTextWidth, 20);
			} else {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(textX, clipY, textClipWidth, clipHeight);
				this.drawString(g, items[index], font, textX, textY, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			textY += itemHeight;
		}

	}

	/**
	 * Draws a fixed-size list showing up to eight items, scrolled so the
	 * selected item stays visible, with arrows when more items are hidden.
	 */
	public final void drawScrollList(Graphics g, int xOffset, int y, short[] items, int visibleCount, int selected, int width, int itemHeight, int sideBorder, int edgeHeight, int innerMargin, int topMargin, int tabWidth, boolean wide) {
		// Geometry is fixed here: 144 pixels wide with 5-pixel borders, 12-pixel rows and at most
		// eight rows.
		Font2 font = this.getFont(1);
		int highlightTop = 5 - (font.getHeight() >> 1) + 1;
		int left = 0 + ((this.getWidth() >> 1) - 72);
		// Keeps the previous first row unless the selection left the window. From first 0,
		// selecting row 10 gives first 3, showing rows 3 to 10; selecting a row above the window
		// makes it the first.
		int first = this.scrollTop;
		if (first >= selected) {
			first = selected;
		} else if (selected >= first + 8) {
			first = selected - 8 + 1;
		}

		int shown = items.length;
		if (shown > 8) {
			shown = 8;
		}

		int bodyHeight = shown * 12 + 5;
		this.spriteBank.setColor(g, 13);
		g.fillRect(left, y, 144, 5);
		// Sprite 177 above the list when rows are hidden above, sprite 176 below when rows are
		// hidden below.
		if (first > 0) {
			this.spriteBank.drawSpriteAt(g, 177, this.getWidth() >> 1, y);
		}

		y += 5;
		g.fillRect(left, y + bodyHeight, 144, 5);
		if (first + shown < items.length) {
			this.spriteBank.drawSpriteAt(g, 176, this.getWidth() >> 1, y + bodyHeight + 5);
		}

		g.fillRect(left, y, 5, bodyHeight);
		left += 5;
		g.fillRect(left + 134, y, 5, bodyHeight);
		this.spriteBank.setColor(g, 14);
		g.fillRect(left, y, 134, bodyHeight);
		left += 5;
		y += 5;

		for (int index = first; index < items.length && index - first < 8; ++index) {
			if (index == selected) {
				this.spriteBank.setColor(g, 15);
				g.drawRect(left - 5, y - highlightTop, 138, 11);
				g.fillRect(left + 138 - 16 - 5, y - highlightTop, 16, 11);
				this.drawMessage(0, g, items[index], font, left, y, 116, 20);
			} else {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(left, clipY, 128, clipHeight);
				this.drawString(g, items[index], font, left, y, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			y += 12;
		}

		// Saved so the next call starts from the same window.
		this.scrollTop = first;
	}

	/**
	 * Returns the width available for text inside the paged panel.
	 */
	private int panelWidth() {
		// Box width is about 0.886 of the screen (58089 / 65536), less 10 for the side borders and
		// 12 for the text margins: a 176-pixel screen gives 156 - 22 = 134.
		int boxWidth = this.getWidth() * 58089 >> 16;
		this.getWidth();
		return boxWidth - 10 - 12;
	}

	/**
	 * Draws the paged text panel with its title, page counter and the
	 * wrapped lines of the current page.
	 */
	public final void drawTextPanel(Graphics g, int titleId) {
		Skin skin = this.spriteBank;
		// Same box width as panelWidth and about 0.627 of the screen high (41123 / 65536),
		// centred, with a 16-pixel title bar and an 8-pixel bottom edge.
		int boxHeight = this.getHeight() * 41123 >> 16;
		int boxWidth = this.getWidth() * 58089 >> 16;
		int top = this.getHeight() - boxHeight >> 1;
		int bodyTop = top + 16;
		int bodyHeight = boxHeight - 16 - 8;
		int left = this.getWidth() - boxWidth >> 1;
		int bodyLeft = left + 5;
		int bodyWidth = boxWidth - 10;
		int titleX = bodyLeft + 2;
		int titleY = top + 8;
		int pageX = bodyLeft + bodyWidth - 26;
		int pageLabelX = pageX - 26;
		int footerY = bodyTop + bodyHeight - 9;
		int textX = bodyLeft + 6;
		int textY = bodyTop + 6;
		skin.setColor(g, 0);
		g.fillRect(left, top, boxWidth, 16);
		g.fillRect(left, bodyTop, 5, bodyHeight);
		g.fillRect(bodyLeft + bodyWidth, bodyTop, 5, bodyHeight);
		g.fillRect(left, bodyTop + bodyHeight, boxWidth, 8);
		skin.setColor(g, 14);
		g.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
		this.drawString(g, titleId, this.getFont(3), titleX, titleY, 6);
		// Page counter parts centred (3) at pageX, with string 99 right-anchored to its left.
		drawLines(g, this.pageCounter, this.getFont(3), pageX, footerY, 3);
		this.drawString(g, 99, this.getFont(3), pageLabelX, footerY, 10);
		// Arrow sprites appear only when a previous (240) or next (239) page exists.
		if (this.page > 0) {
			skin.drawSprite(g, 240, 0, pageX - 16, footerY);
		}

		if (this.page < this.pageCount - 1) {
			skin.drawSprite(g, 239, 0, pageX + 16, footerY);
		}

		Font2 font = this.getFont(1);
		// Only the lines of the current page are drawn, 10 pixels apart.
		int first = this.page * this.pageSize;
		if (this.lineCount > 0) {
			int lineY = textY;
			int clipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			int lineHeight = font.getHeight();
			int end = first + this.pageSize;
			if (end > this.lineCount) {
				end = this.lineCount;
			}

			for (int line = first; line < end; ++line) {
				if (lineY + lineHeight > clipY && lineY - lineHeight < clipY + clipHeight) {
					font.drawText(g, this.textLines[line], 0, 55, textX, lineY, 20);
				}

				if (lineY - lineHeight > clipY + clipHeight) {
					return;
				}

				lineY += 10;
			}
		}
	}

	/**
	 * Wraps text 42 into the panel and splits it into pages.
	 */
	public final void openHelpPages() {
		this.wrapText(42, this.getFont(1), this.panelWidth());
		this.page = 0;
		// The page count rounds up: 19 lines at 8 per page give 2 full pages and one more, so 3.
		this.pageCount = this.lineCount / this.pageSize;
		if (this.lineCount % this.pageSize != 0) {
			++this.pageCount;
		}
		this.pageCounter[0] = digitsOf(this.page + 1);
		this.pageCounter[2] = digitsOf(this.pageCount);
	}

	/**
	 * Wraps text 38, the version line and texts 40 and 41 into the panel
	 * and splits them into pages.
	 */
	public final void openAboutPages() {
		// Text 38, then string 39 followed by the MIDlet-Version property in font codes, then
		// texts 40 and 41, all wrapped into one run of lines.
		int width = this.panelWidth();
		this.wrapText(38, this.getFont(1), width);
		byte[] version = encodeText(((MIDlet) this.midlet).getAppProperty("MIDlet-Version"));
		byte[] prefix = this.getString(39).getBytes();
		byte[] text = new byte[version.length + prefix.length];
		System.arraycopy(prefix, 0, text, 0, prefix.length);
		System.arraycopy(version, 0, text, prefix.length, version.length);
		// The combined bytes are not in the string table, so they are wrapped directly.
		this.lineCount += this.wrapBytes(text, 0, text.length, this.getFont(1), width, this.lineCount);
		this.appendText(40, this.getFont(1), width);
		this.appendText(41, this.getFont(1), width);
		this.page = 0;
		this.pageCount = this.lineCount / this.pageSize;
		if (this.lineCount % this.pageSize != 0) {
			++this.pageCount;
		}
		this.pageCounter[0] = digitsOf(this.page + 1);
		this.pageCounter[2] = digitsOf(this.pageCount);
	}

	/**
	 * Turns to the previous page on left or 4 and to the next on right or 6.
	 */
	public final void scrollPage(int keys) {
		// 0x8010 is the left bit with the '4' key bit (16) and 0x10040 the right bit with '6'
		// (64). The bits are cleared after use, so a held key turns only one page.
		if ((keys & 0x8010) != 0 && this.page > 0) {
			clearKeyFlags(32784);
			--this.page;
			this.soundPlayer.playSound(-1);
			this.pageCounter[0] = digitsOf(this.page + 1);
		} else if ((keys & 0x10040) != 0 && this.page < this.pageCount - 1) {
			clearKeyFlags(65600);
			++this.page;
			this.soundPlayer.playSound(-1);
			this.pageCounter[0] = digitsOf(this.page + 1);
		}
	}


	/**
	 * Loads the track tables from resource 278.
	 */
	private void loadTracks() {
		// Resource 278: a count byte, then per track a name index and a scenery index, both looked
		// up in DirTables, and a lap count. An I/O error leaves the tables as far as they were
		// read.
		try {
			DataInputStream in = new DataInputStream(this.resources.openStream(278));
			this.trackCount = in.readByte();
			this.trackNameIds = new short[trackCount];
			this.trackScenery = new short[trackCount];
			this.trackLaps = new short[trackCount];

			for (int index = 0; index < this.trackCount; ++index) {
				this.trackNameIds[index] = DirTables.trackNameTable[in.readByte()];
				this.trackScenery[index] = DirTables.trackSceneryGroups[in.readByte()];
				this.trackLaps[index] = in.readByte();
			}

			in.close();
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Counts the tracks whose tier is unlocked by the furthest cleared tier.
	 *
	 * @return the count of accessible tracks
	 */
	public final byte countOpenTracks() {
		// A track is open when no event uses it or its tier is at most furthestTierCleared, so
		// tier 0 is always open. With furthestTierCleared 1, tracks of tiers 0 and 1 are open.
		byte count = 0;
		
		for (byte track = 0; track < this.trackCount; ++track) {
			byte tier = this.tierOfTrack(track);
			if (tier != -1 && this.furthestTierCleared < tier) {
				continue;
			}

			++count;
		}

		return count;
	}

	/**
	 * Finds the track index of the given accessible track.
	 *
	 * @param position the 0-based accessible-track index
	 * @return the track index, or the accessible count if there is none
	 */
	public final byte findOpenTrack(int position) {
		// Returns the track at the given position among open tracks, in track order; a position
		// past the end returns the open count instead.
		byte count = 0;
		
		for (byte track = 0; track < this.trackCount; ++track) {
			byte tier = this.tierOfTrack(track);
			if (tier != -1 && this.furthestTierCleared < tier) {
				continue;
			}

			byte current = count;
			++count;
			if (current == position) {
				return track;
			}
		}

		return count;
	}

	/**
	 * Returns the tier whose events race on the given track, or -1.
	 */
	private byte tierOfTrack(byte track) {
		// The first tier listing the track wins when several tiers use it.
		for (int tier = 0; tier < this.tierCount; ++tier) {
			for (int event = 0; event < this.eventTracks[tier].length; ++event) {
				if (this.eventTracks[tier][event] == track) {
					return (byte) tier;
				}
			}
		}
		return -1;
	}

	/**
	 * Triggers a garbage collection, sleeps and yields.
	 *
	 * @param ms milliseconds to sleep (20 if not positive)
	 */
	public static void sleepMillis(int ms) {
		// Collects garbage, sleeps and yields, giving other threads time to run.
		if (ms <= 0) {
			ms = 20;
		}
		System.gc();
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
			;
		}
		Thread.yield();
	}

	/**
	 * Resource 1 is opened twice: once for the count that sizes the tables, then again to parse.
	 * Per car: a name index, two unread bytes, price, kind, handling, span, cap and floor, and a
	 * gear count followed by rate, floor and ceiling per gear.
	 */
	private void loadCars() {
		try {
			InputStream countStream = this.resources.openStream(1);
			DataInputStream dis = new DataInputStream(countStream);
			byte carCount = dis.readByte();
			dis.close();
			System.gc();
			this.carNameIds = new short[carCount];
			this.carPrices = new int[carCount];
			this.carKinds = new byte[carCount];
			this.carHandling = new int[carCount];
			this.carSpans = new int[carCount];
			this.carCaps = new int[carCount];
			this.carFloors = new int[carCount];
			this.gearCounts = new byte[carCount];
			this.gearRates = new int[carCount][];
			this.gearFloors = new int[carCount][];
			this.gearCeilings = new int[carCount][];
			InputStream dataStream = this.resources.openStream(1);
			DataInputStream in = new DataInputStream(dataStream);
			byte count = in.readByte();

			for (int car = 0; car < count; ++car) {
				this.carNameIds[car] = LevelCodes.carNameTable[in.readByte()];
				in.readByte();
				in.readByte();
				this.carPrices[car] = in.readInt();
				this.carKinds[car] = in.readByte();
				this.carHandling[car] = in.readInt();
				this.carSpans[car] = in.readInt();
				this.carCaps[car] = in.readInt();
				this.carFloors[car] = in.readInt();
				this.gearCounts[car] = in.readByte();
				this.gearRates[car] = new int[this.gearCounts[car]];
				this.gearFloors[car] = new int[this.gearCounts[car]];
				this.gearCeilings[car] = new int[this.gearCounts[car]];

				for (int gear = 0; gear < this.gearCounts[car]; ++gear) {
					this.gearRates[car][gear] = in.readInt();
					this.gearFloors[car][gear] = in.readInt();
					this.gearCeilings[car][gear] = in.readInt();
					// The stored floor is replaced: gear 0 starts at 0 and each later gear at
					// about 0.833 (54613 / 65536) of the previous gear's ceiling, so a ceiling of
					// 60.0 gives the next gear a floor of 50.0.
					if (gear == 0) {
						this.gearFloors[car][gear] = 0;
					} else {
						this.gearFloors[car][gear] = FixedMath.multiply(this.gearCeilings[car][gear - 1], 54613);
					}
				}
			}

			in.close();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Sets the rating scales used by getStatRating. For each stat the lowest value over all cars
	 * is cut to 0.9 of itself (58982 / 65536) and the highest is raised by the tier-4 upgrade
	 * bonus of that stat, which sets the 0 and 1 ends of the scale. Handling from 0.5 to 0.8 with
	 * a bonus of 1.25 gives ends 0.45 and 1.0, so an unupgraded 0.8 rates (0.8 - 0.45) / 0.55,
	 * about 0.64. Needs loadCars and loadUpgrades first, and upgrade kinds 0 to 2 with at least
	 * four tiers.
	 */
	private void computeStatRanges() {
		int count = this.carNameIds.length;
		int maxTopSpeed = 0;
		int maxAcceleration = 0;
		int maxHandling = 0;
		minTopSpeed = Integer.MAX_VALUE;
		minAcceleration = Integer.MAX_VALUE;
		minHandling = Integer.MAX_VALUE;
		
		for (int index = 0; index < count; ++index) {
			maxTopSpeed = Math.max(maxTopSpeed, this.gearCeilings[index][this.gearCounts[index] - 1]);
			minTopSpeed = Math.min(minTopSpeed, this.gearCeilings[index][this.gearCounts[index] - 1]);
			maxAcceleration = Math.max(maxAcceleration, this.gearRates[index][0]);
			minAcceleration = Math.min(minAcceleration, this.gearRates[index][0]);
			maxHandling = Math.max(maxHandling, this.carHandling[index]);
			minHandling = Math.min(minHandling, this.carHandling[index]);
		}

		int upgradedTopSpeed = FixedMath.multiply(maxTopSpeed, this.upgradeBonuses[0][3]);
		int upgradedAcceleration = FixedMath.multiply(maxAcceleration, this.upgradeBonuses[1][3]);
		int upgradedHandling = FixedMath.multiply(maxHandling, this.upgradeBonuses[2][3]);
		minTopSpeed = FixedMath.multiply(minTopSpeed, 58982);
		minAcceleration = FixedMath.multiply(minAcceleration, 58982);
		minHandling = FixedMath.multiply(minHandling, 58982);
		topSpeedScale = FixedMath.divide(65536, upgradedTopSpeed - minTopSpeed);
		accelerationScale = FixedMath.divide(65536, upgradedAcceleration - minAcceleration);
		handlingScale = FixedMath.divide(65536, upgradedHandling - minHandling);
		// Tier ratings use offset -0.5 and range 4.0 - (-0.5) = 4.5, so tier t rates (t + 0.5) /
		// 4.5: tier 0 about 0.11 and tier 4 exactly 1.
		tierRatingOffset = -32768;
		tierRatingScale = FixedMath.divide(65536, 262144 - tierRatingOffset);
	}

	/**
	 * Loads the upgrade tables from resource 10.
	 */
	private void loadUpgrades() {
		// Resource 10, read twice like the car data. Per kind: name, description and type indices,
		// a tier count and per tier a name index, cost and bonus. Results go to locals and reach
		// the fields only once the whole parse succeeds, so a failure leaves every upgrade table
		// unset.
		try {
			DataInputStream countStream = new DataInputStream(this.resources.openStream(10));
			byte kindCount = countStream.readByte();
			countStream.close();
			System.gc();
			short[] nameIds = new short[kindCount];
			short[] descriptionIds = new short[kindCount];
			short[] typeIds = new short[kindCount];
			short[][] tierNames = new short[kindCount][];
			int[][] costs = new int[kindCount][];
			int[][] bonuses = new int[kindCount][];
			InputStream dataStream = this.resources.openStream(10);
			DataInputStream in = new DataInputStream(dataStream);
			byte count = in.readByte();

			for (int kind = 0; kind < count; ++kind) {
				nameIds[kind] = ActionTable.upgradeTextIds[in.readByte()];
				descriptionIds[kind] = ActionTable.upgradeTextIds[in.readByte()];
				typeIds[kind] = ActionTable.upgradeTypeTable[in.readByte()];
				byte tiers = in.readByte();
				tierNames[kind] = new short[tiers];
				costs[kind] = new int[tiers];
				bonuses[kind] = new int[tiers];

				for (int tier = 0; tier < tiers; ++tier) {
					tierNames[kind][tier] = ActionTable.upgradeTextIds[in.readByte()];
					costs[kind][tier] = in.readInt();
					bonuses[kind][tier] = in.readInt();
				}
			}

			in.close();
			this.upgradeNameIds = nameIds;
			this.upgradeDescriptionIds = descriptionIds;
			this.upgradeTypeIds = typeIds;
			this.upgradeTierNameIds = tierNames;
			this.upgradeCosts = costs;
			this.upgradeBonuses = bonuses;
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Loads each sprite whose mask shares a bit with mask, retrying every 25 ms until the sprite
	 * bank reports success, so it returns only when all selected sprites are in.
	 */
	final void loadSpriteGroups(long mask) {
		ResourceLoader2 loader = this.resources;
		Skin skin = this.spriteBank;

		for (int index = 0; spriteGroupTable[index << 1] != -1L; ++index) {
			if ((spriteGroupTable[(index << 1) + 1] & mask) != 0L) {
				while (!skin.loadSprite(loader, (int) spriteGroupTable[index << 1])) {
					sleepMillis(25);
				}
			}
		}

		sleepMillis(25);
	}

	/**
	 * Unloads every sprite matching the mask; an id listed under several groups is unloaded when
	 * any of them matches.
	 */
	final void unloadSpriteGroups(long mask) {
		Skin skin = this.spriteBank;

		for (int index = 0; spriteGroupTable[index << 1] != -1L; ++index) {
			if ((spriteGroupTable[(index << 1) + 1] & mask) != 0L) {
				skin.unload((int) spriteGroupTable[index << 1]);
			}
		}

		sleepMillis(25);
	}

	/**
	 * Returns the number of cars.
	 * @return car count
	 */
	public final int getCarCount() {
		return this.carNameIds.length;
	}

	/**
	 * Returns the name string id of the car at the given index.
	 */
	public final short getCarNameId(int index) {
		return this.carNameIds[index];
	}

	/**
	 * Returns the price of the car at the given index.
	 */
	public final int getCarPrice(int index) {
		return this.carPrices[index];
	}

	/**
	 * Returns half of the price of a car plus the cost of its
	 * installed upgrades.
	 *
	 * @param car the car's index
	 * @return the computed value
	 */
	public final int getResaleValue(int car) {
		// Adds the cost of each installed tier, stored at tier - 1, to the price and returns half:
		// a price of 10000 with 2000 of upgrades gives 6000.
		int cost = this.carPrices[car];
		for (int kind = 0; kind < 4; ++kind) {
			byte tier = this.carUpgrades[car][kind];
			if (tier > 0) {
				cost += this.upgradeCosts[kind][tier - 1];
			}
		}
		
		return cost * 50 / 100;
	}

	/**
	 * Returns the gear count of the race car.
	 */
	public final byte getGearCount() {
		// Reads raceCar, so setRaceCar must come first.
		return this.gearCounts[this.raceCar];
	}
	
	public final void setRaceCar(byte index) {
		this.raceCar = index;
	}
	
	public final byte getRaceCar() {
		return this.raceCar;
	}

	/**
	 * Resource 3, read twice: first for the tier count, then per tier a name, description and text
	 * index and an event count, and per event a code, a name index, a track index and a 16-bit
	 * prize.
	 */
	private void loadEvents() {
		try {
			DataInputStream countStream = new DataInputStream(this.resources.openStream(3));
			this.tierCount = countStream.readByte();
			countStream.close();
			System.gc();
			this.tierNameIds = new short[this.tierCount];
			this.tierDescriptionIds = new short[this.tierCount];
			this.tierTextIds = new short[this.tierCount];
			this.eventCounts = new byte[this.tierCount];
			this.eventCodes = new byte[this.tierCount][];
			this.eventNameIds = new short[this.tierCount][];
			this.eventTracks = new byte[this.tierCount][];
			this.eventPrizes = new short[this.tierCount][];
			InputStream dataStream = this.resources.openStream(3);
			DataInputStream in = new DataInputStream(dataStream);
			in.readByte();

			for (int tier = 0; tier < this.tierCount; ++tier) {
				this.tierNameIds[tier] = CodeTable.tierAndEventNameIds[in.readByte()];
				this.tierDescriptionIds[tier] = CodeTable.tierTextTable[in.readByte()];
				this.tierTextIds[tier] = CodeTable.tierTextTable[in.readByte()];
				byte eventCount = in.readByte();
				this.eventCounts[tier] = eventCount;
				this.eventCodes[tier] = new byte[eventCount];
				this.eventNameIds[tier] = new short[eventCount];
				this.eventTracks[tier] = new byte[eventCount];
				this.eventPrizes[tier] = new short[eventCount];

				for (int event = 0; event < eventCount; ++event) {
					this.eventCodes[tier][event] = in.readByte();
					this.eventNameIds[tier][event] = CodeTable.tierAndEventNameIds[in.readByte()];
					this.eventTracks[tier][event] = (byte) CodeTable.eventTrackIndices[in.readByte()];
					this.eventPrizes[tier][event] = in.readShort();
				}
			}

			in.close();
		} catch (Exception e) {
			;
		}
	}

	public final byte getTierCount() {
		return this.tierCount;
	}

	public final short getTierNameId(byte tier) {
		return this.tierNameIds[tier];
	}

	public final short getTierDescriptionId(byte tier) {
		return this.tierDescriptionIds[tier];
	}

	public final short getTierTextId(byte tier) {
		return this.tierTextIds[tier];
	}

	public final byte getEventCount(byte tier) {
		return this.eventCounts[tier];
	}

	public final short getEventNameId(byte tier, byte event) {
		return this.eventNameIds[tier][event];
	}

	public final byte getEventTrack(byte tier, byte event) {
		return this.eventTracks[tier][event];
	}

	/**
	 * Copies the race car's stats into the race fields; the gear arrays are copied so upgrades
	 * never change the base tables. Career races then apply the installed upgrades: handling by
	 * kind 2 and capped at 1.0, gear rates by kind 1, gear ceilings by kind 0 and nitro by kind 3,
	 * while gear floors keep their base values. setRaceCar must be called first, and raceTier and
	 * raceEvent change only for career races.
	 */
	public final void setUpRace(boolean career, byte tier, byte event) {
		this.careerRace = career;
		this.raceHandling = this.carHandling[this.raceCar];
		this.raceSpan = this.carSpans[this.raceCar];
		this.raceCap = this.carCaps[this.raceCar];
		this.raceFloor = this.carFloors[this.raceCar];
		int[] rates = new int[this.gearRates[this.raceCar].length];
		System.arraycopy(this.gearRates[this.raceCar], 0, rates, 0, rates.length);
		this.raceGearRates = rates;
		int[] floors = new int[this.gearFloors[this.raceCar].length];
		System.arraycopy(this.gearFloors[this.raceCar], 0, floors, 0, floors.length);
		this.raceGearFloors = floors;
		int[] ceilings = new int[this.gearCeilings[this.raceCar].length];
		System.arraycopy(this.gearCeilings[this.raceCar], 0, ceilings, 0, ceilings.length);
		this.raceGearCeilings = ceilings;
		this.nitroFactor = 65536;
		if (career) {
			this.raceHandling = FixedMath.multiply(this.raceHandling, this.upgradeBonus(2));
			if (this.raceHandling > 65536) {
				this.raceHandling = 65536;
			}

			int rateBonus = this.upgradeBonus(1);
			int ceilingBonus = this.upgradeBonus(0);
			byte gears = this.getGearCount();

			for (int gear = 0; gear < gears; ++gear) {
				this.raceGearRates[gear] = FixedMath.multiply(this.raceGearRates[gear], rateBonus);
				this.raceGearCeilings[gear] = FixedMath.multiply(this.raceGearCeilings[gear], ceilingBonus);
			}

			this.nitroFactor = FixedMath.multiply(this.nitroFactor, this.upgradeBonus(3));
			this.raceTier = tier;
			this.raceEvent = event;
		}

	}

	public final int getRaceHandling() {
		return this.raceHandling;
	}

	public final int getRaceSpan() {
		return this.raceSpan;
	}

	public final int getRaceCap() {
		return this.raceCap;
	}

	public final int getRaceFloor() {
		return this.raceFloor;
	}

	public final int[] getGearRates() {
		return this.raceGearRates;
	}

	public final int[] getGearCeilings() {
		return this.raceGearCeilings;
	}

	public final int[] getGearFloors() {
		return this.raceGearFloors;
	}

	public final int getNitroFactor() {
		return this.nitroFactor;
	}

	/**
	 * Bonus of the race car's installed tier for a kind, or 1.0 (65536) when none is installed, so
	 * the multiplication leaves the stat unchanged.
	 */
	private int upgradeBonus(int kind) {
		byte tier = this.carUpgrades[this.raceCar][kind];
		return tier > 0 ? this.upgradeBonuses[kind][tier - 1] : 65536;
	}

	/**
	 * Returns the top speed of a car (its last gear's ceiling), boosted by the given
	 * upgrade tier and scaled into the 0..1 range in 16.16 fixed point.
	 */
	public final int getTopSpeedRating(int car, int tier) {
		byte lastGear = (byte) (this.gearCounts[car] - 1);
		int value = this.gearCeilings[car][lastGear];
		// tier is 1-based; 0 keeps the base stat.
		if (tier > 0) {
			value = FixedMath.multiply(value, this.upgradeBonuses[0][tier - 1]);
		}
		return FixedMath.multiply(value - minTopSpeed, topSpeedScale);
	}

	/**
	 * Returns the acceleration of a car (its first gear's rate), boosted by the given
	 * upgrade tier and scaled into the 0..1 range in 16.16 fixed point.
	 */
	public final int getAccelerationRating(int car, int tier) {
		int value = this.gearRates[car][0];
		if (tier > 0) {
			value = FixedMath.multiply(value, this.upgradeBonuses[1][tier - 1]);
		}
		return FixedMath.multiply(value - minAcceleration, accelerationScale);
	}

	/**
	 * Returns the handling of a car, boosted by the given upgrade
	 * tier and scaled into the 0..1 range in 16.16 fixed point.
	 */
	public final int getHandlingRating(int car, int tier) {
		int value = this.carHandling[car];
		if (tier > 0) {
			value = FixedMath.multiply(value, this.upgradeBonuses[2][tier - 1]);
		}
		return FixedMath.multiply(value - minHandling, handlingScale);
	}

	/**
	 * Scales a plain tier count into the 0..1 range in 16.16 fixed point.
	 */
	public static int getTierRating(int tier) {
		// A tier of 0 or less counts as 0.
		int scaled = 0;
		if (tier > 0) {
			scaled = 0 + (tier << 16);
		}
		return FixedMath.multiply(scaled - tierRatingOffset, tierRatingScale);
	}

	/**
	 * Returns the rating of stat 0, 1 or 2 (top speed, acceleration, handling) for a car
	 * at the given upgrade tier, or the rating of the tier itself for any other stat.
	 */
	public final int getStatRating(int car, int metric, int tier) {
		switch (metric) {
		case 0:
			return this.getTopSpeedRating(car, tier);
		case 1:
			return this.getAccelerationRating(car, tier);
		case 2:
			return this.getHandlingRating(car, tier);
		default:
			return getTierRating(tier);
		}
	}

	/**
	 * Pauses the game and opens the more-games screen.
	 */
	public final void showMoreGames() {
		// Pauses the game before the store opens.
		System.out.println("in more games");
		if (GameLauncher.moreGames != null) {
			this.pauseGame();
			GameLauncher.moreGames.openStore();
		}
	}

	/**
	 * Copies the left and right key states into the key bits.
	 */
	public final void pollKeys() {
		// Mirrors GameCanvas's LEFT_PRESSED (4) and RIGHT_PRESSED (32) into the bits keyPressed
		// uses for left and right, so those keys read as held for as long as the hardware reports
		// them, not only between press and release events.
		int keyStates;
		if (((keyStates = this.getKeyStates()) & 4) == 0) {
			keyBits &= ~0x8000;
		} else {
			keyBits |= 0x8000;
		}

		if ((keyStates & 32) == 0) {
			keyBits &= ~0x10000;
		} else {
			keyBits |= 0x10000;
		}
	}

	/**
	 * Static accessors for code that holds a view reference.
	 */
	static boolean isRunning(GameCanvasView view) {
		return view.running;
	}

	static BundleMidlet getMidlet(GameCanvasView view) {
		return view.midlet;
	}

	static boolean isPausedFlag(GameCanvasView view) {
		return view.paused;
	}

	static boolean isRepaintPending(GameCanvasView view) {
		return view.repaintPending;
	}

	/**
	 * Marks a repaint as pending and returns true; paint clears the flag.
	 */
	static boolean setRepaintPending(GameCanvasView view, boolean value) {
		return view.repaintPending = true;
	}

}
