/*
 * Runs the application as one MIDP Canvas that owns the screen lifecycle, key input, fonts and
 * text formatting, saved settings and career progress, and the static game tables that menus and
 * races query. The constructor loads the sprite tables, then parses the track, zone, car, extra,
 * upgrade and stage tables from resources, then restores the two record stores and builds the
 * fonts. That order matters because resetProgress and loadProgress size their arrays from the
 * parsed tables. startTimer schedules a TickTask on a 15 ms period, and tick folds buffered key
 * events into held-key masks, applies a requested screen switch, advances the fade and updates the
 * active screen. paint draws that screen, the fade layer and the selection corners; most state is
 * static and shared through the single instance that create builds.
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements several constant interfaces so that their tables, such as SoundTable.soundIds and the
 * id lookup tables, can be named directly. The constructor is private, so the only instance is the
 * one create stores and getInstance returns.
 */
public final class AppEngine extends Canvas implements ExtraIdTable, EngineConstants, SoundTable, InputConstants,
        SlotIds, GameConstants, UpgradeIdTable, CarIdTable, LookupTables {
   /**
    * Owning MIDlet. It is handed to ImageUtil during setup, and wrapText reads its MIDlet-Version
    * property to fill text 30.
    */
   public MIDlet midlet;
   /**
    * Set by startTimer and cleared by stop. paint draws the active screen only while this is true,
    * so nothing but the fade layer and corners appear before the timer starts.
    */
   private boolean ready;
   /**
    * Active screen. Only tick replaces it, when pendingScreen is set, and it disposes the old
    * screen and collects garbage before building the new one.
    */
   private BaseWidget screen;
   /**
    * Set by hideNotify so that the next showNotify resumes audio and the screen and restarts the
    * timer. resume and openMenuScreen clear it.
    */
   private boolean needsResume;
   private Overlay overlay = null;
   /**
    * While true, paint draws only the overlay and keyPressed passes raw key codes to the overlay
    * instead of queueing mapped bits. setOverlayMode changes it.
    */
   private boolean overlayMode = false;
   private ScalingImageLoader resources = null;
   private AudioPlayer audio;
   private Random random;
   /**
    * Scratch array that SpriteData.findAnchor fills in drawLoading. It is reused for every anchor
    * lookup, so each result must be read before the next lookup.
    */
   private static int[] pointBuffer = new int[16];
   /**
    * Deferred collection requested by requestGc(false). It runs at the end of the next tick, after
    * the screen has updated.
    */
   private boolean gcPending;
   private static AppEngine instance = null;
   private static Timer timer = null;
   private static boolean repaintPending = false;
   /**
    * Mask of the keys currently held, in the single-bit values mapKey returns. tick rebuilds it
    * from keyEventsBuf, and screens can clear bits through clearKeys so that a press is handled
    * only once.
    */
   private static int heldKeys;
   /**
    * Soft-key state passed to the screen with heldKeys. A press of the key mapped to 524288 adds
    * 4, the key mapped to 262144 adds rightSoftKeyMask, and the key mapped to 131072 adds
    * leftSoftKeyMask.
    */
   private static int softKeys;
   /**
    * Holds up to eight key events gathered between ticks: a positive mapKey bit for a press and
    * its negative for a release. Events that arrive while the buffer is full are dropped, and tick
    * empties it each period.
    */
   private static int[] keyEventsBuf;
   private static int keyEventCount;
   /**
    * Masks set by setSoftKeyMasks. They are OR-ed into softKeys on a soft-key press, and
    * softKeyFrame turns them into the label frame that drawSoftKeys shows on each side.
    */
   private static int rightSoftKeyMask;
   private static int leftSoftKeyMask;
   /**
    * Set by hideNotify and cleared by the next keyPressed with any code except -10.
    */
   public static boolean suspended = false;
   /**
    * Six fonts, addressed by the font parameter of the drawing helpers: 0 small orange, 1 small
    * white, 2 title white, 3 title orange, 4 numbers and 5 tacho. This matches the image files the
    * constructor loads in that order.
    */
   private static Object[] fontImages;
   /**
    * A 2600-byte scratch buffer for readResource. It exists only while the constructor reads the
    * header and font metrics, and is set back to null afterwards.
    */
   private static byte[] readBuffer;
   /**
    * Every getText call fills this buffer and returns it, so the next lookup overwrites the text.
    * Callers that keep a text, such as wrapText, take a copy.
    */
   private static final TextBuffer tempBuffer = new TextBuffer();
   /**
    * Pool of 15 buffers of 50 characters each that obtainTextBuffer hands out. textBufferUsed
    * marks the ones that are taken.
    */
   private static final TextBuffer[] textBuffers = new TextBuffer[15];
   private static final boolean[] textBufferUsed = new boolean[15];
   /**
    * Index of a pool buffer that is known to be free, or -1 once every buffer is taken.
    */
   private static int freeBufferIndex;
   /**
    * A 12-character scratch buffer for appendNumber, long enough for a sign and ten digits.
    */
   private static TextBuffer numberBuffer;
   /**
    * Line table that ImageUtil.wrapText fills for wrapText. It has 255 entries; element 0 holds
    * the line count, and drawing reads lines from element 1 on.
    */
   private static short[] wrappedLines;
   private static TextBuffer wrappedText;
   /**
    * Four independent line tables of 10 shorts each, used by wrapTextSlot. Several wrapped texts
    * can stay ready at once without disturbing the main wrappedLines table.
    */
   private static short[][] slotWrappedLines;
   private static TextBuffer[] slotWrappedTexts;
   /**
    * Two marquee rows that updateScrollers advances; drawPopupFrame uses row 1 for the popup
    * title. Each row keeps a text id, the text's pixel width, the elapsed time in milliseconds and
    * the current pixel offset.
    */
   private static int[] scrollTextIds = new int[2];
   private static int[] scrollTextWidths = new int[2];
   private static long[] scrollTimers = new long[2];
   private static int[] scrollOffsets = new int[2];
   private static TextBuffer[] scrollTexts = new TextBuffer[2];
   /**
    * paint draws this layer over the screen whenever fadeLevel is below 16777215.
    */
   private static FadeLayer fader = new FadeLayer();
   /**
    * Fade state. fadeLevel runs from 0 to 16777215, fadeDir is +1 or -1, fadeSpeed scales each
    * tick's step, and fadeDone is latched by paint once the level reaches the end of the current
    * direction.
    */
   private static boolean fadeActive;
   private static int fadeLevel;
   private static int fadeDir;
   private static int fadeSpeed;
   private static boolean fadeDone;
   /**
    * Screen switch requested by requestScreen and applied at the start of the next tick; -1 means
    * no request. pendingArg is passed to the new screen's start method.
    */
   private static int pendingScreen;
   private static int pendingArg;
   /**
    * One flag per cheat sequence. keyPressed sets it when the sequence completes on the matching
    * screen type, and clearCheat or resetProgress clears it.
    */
   private boolean[] cheatFlags;
   // key sequences; element 0 holds the current match position
   private static final int[][] cheatSequences = new int[][]{
                                                  {0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
                                                  {0, 42, 42, 54, 54, 54, 51, 57, 35, 35},
                                                  {0, 42, 42, 57, 52, 54},
                                                  {0, 42, 42, 53, 54, 55, 51}};
   /**
    * Number of id/flag pairs in resourceFlags before the -1 terminator. The constructor counts it.
    */
   public final short resourceCount;
   // pairs of resource id and load flags, terminated by -1
   public static final long[] resourceFlags = new long[]{
                                             83L, 2L, 84L, 2L, 153L, 2L, 152L, 2L, 145L, 1L, 133L, 2L, 143L, 1L, 144L, 1L,
                                             85L, 2L, 150L, 2L, 151L, 2L, 82L, 1L, 141L, 64L, 135L, 132L, 138L, 260L, 136L,
                                             516L, 137L, 1028L, 45L, 70368744177664L, 46L, 70368744243200L, 47L, 70368744308736L,
                                             48L, 70368744439808L, 49L, 70368744701952L, 50L, 70368745226240L, 51L, 70368746274816L,
                                             52L, 70368748371968L, 14L, 17592186044416L, 15L, 17592186109952L, 16L, 17592186175488L,
                                             17L, 17592186306560L, 18L, 17592186568704L, 19L, 17592187092992L, 20L, 17592188141568L,
                                             21L, 17592190238720L, 3L, 51539607552L, 4L, 34359803904L, 5L, 34359869440L, 6L,
                                             34360000512L, 7L, 34360262656L, 8L, 34360786944L, 9L, 34361835520L, 10L, 34363932672L,
                                             53L, 206158430208L, 54L, 137439019008L, 55L, 137439084544L, 56L, 137439215616L,
                                             57L, 137439477760L, 58L, 137440002048L, 59L, 137441050624L, 60L, 137443147776L,
                                             23L, 3298534883328L, 24L, 2199023321088L, 25L, 2199023386624L, 26L, 2199023517696L,
                                             27L, 2199023779840L, 28L, 2199024304128L, 29L, 2199025352704L, 30L, 2199027449856L,
                                             34L, 13194139533312L, 35L, 8796093087744L, 36L, 8796093153280L, 37L, 8796093284352L,
                                             38L, 8796093546496L, 39L, 8796094070784L, 40L, 8796095119360L, 41L, 8796097216512L,
                                             45L, 70368744177664L, 46L, 70368744243200L, 47L, 70368744308736L, 48L, 70368744439808L,
                                             49L, 70368744701952L, 50L, 70368745226240L, 51L, 70368746274816L, 52L, 70368748371968L,
                                             14L, 17592186044416L, 15L, 17592186109952L, 16L, 17592186175488L, 17L, 17592186306560L,
                                             18L, 17592186568704L, 19L, 17592187092992L, 20L, 17592188141568L, 21L, 17592190238720L,
                                             108L, 8421376L, 109L, 8486912L, 110L, 8552448L, 111L, 8683520L, 112L, 8945664L, 113L,
                                             9469952L, 114L, 10518528L, 115L, 12615680L, 92L, 16809984L, 93L, 16875520L, 94L, 16941056L,
                                             95L, 17072128L, 96L, 17334272L, 97L, 17858560L, 98L, 18907136L, 99L, 21004288L, 100L,
                                             33587200L, 101L, 33652736L, 102L, 33718272L, 103L, 33849344L, 104L, 34111488L, 105L, 34635776L,
                                             106L, 35684352L, 107L, 37781504L, 116L, 67141632L, 117L, 67207168L, 118L, 67272704L, 119L,
                                             67403776L, 120L, 67665920L, 121L, 68190208L, 122L, 69238784L, 123L, 71335936L, 124L, 134250496L,
                                             125L, 134316032L, 126L, 134381568L, 127L, 134512640L, 128L, 134774784L, 129L, 135299072L, 130L,
                                             136347648L, 131L, 138444800L, 11L, 17179869184L, 12L, 17179869184L, 61L, 68719476736L, 62L, 68719476736L,
                                             31L, 1099511627776L, 32L, 1099511627776L, 42L, 4398046511104L, 43L, 4398046511104L,
                                             90L, 64L, 149L, 2048L, 146L, 4096L, 147L, 8192L, 148L, 16384L,
                                             78L, 64L, 77L, 64L, 81L, 64L, 134L, 64L, 66L, 64L, 132L, 64L, 22L, 64L, 80L, 64L, 1L, 64L,
                                             154L, 64L, 65L, 17592186044416L, -1L};
   /**
    * Settings kept in the settings record: sound, vibrate, the tutorial flag and dataVersion.
    * resetSettings gives their defaults.
    */
   private static boolean soundOn;
   private static boolean vibrateOn;
   private static boolean tutorialSeen;
   private static boolean careerCompleted;
   /**
    * Car indices produced by shuffleCars. nextShuffledCar walks through them in a cycle using
    * shuffleIndex.
    */
   private static int[] shuffledCars;
   private int shuffleIndex = 0;
   public static final short[] RECORD_ROWS_TYPE_0 = new short[]{74, 75};
   public static final short[] RECORD_ROWS_TYPE_1 = new short[]{73, 74, 75};
   public static final short[] RECORD_ROWS_TYPE_2 = new short[]{73, 74, 75};
   public static final short[] RECORD_ROWS_TYPE_3;
   public static final short[] RECORD_ROWS_TYPE_4;
   public static final short[] RECORD_ROWS_TYPE_5;
   public static final short[] RECORD_ROWS_TYPE_6;
   /**
    * Upgrade tables filled by loadUpgrades and indexed by upgrade type. The per-level arrays are
    * indexed by level - 1, because level 0 means the upgrade has not been bought.
    */
   private static short[] upgradeNames;
   private static short[][] upgradeLevelNames;
   private static int[][] upgradePrices;
   private static int[][] upgradeFactors;
   private static byte dataVersion;
   /**
    * Career progress that saveProgress writes to the progress record and loadProgress restores.
    */
   private static boolean careerStarted;
   private static byte progressLevel;
   private static int money;
   /**
    * Done flag for each stage and event. A done event pays a reduced reward, and the done flag of
    * a type 6 event unlocks the next stage through isStageLocked.
    */
   private static boolean[][] eventDone;
   /**
    * Car index for each owned slot, with -1 for an empty slot. buyCar fills slots from the front.
    */
   private static byte[] ownedCars;
   private static byte ownedCarCount;
   /**
    * Cars not yet owned, packed at the front of the array with -1 entries trailing, because
    * removeCar shifts the later entries down.
    */
   private static byte[] availableCars;
   /**
    * Bought level of each of the four upgrade types, per car. 0 means not bought.
    */
   private static byte[][] carUpgrades;
   /**
    * Records per track, with 0 meaning no record yet. The submit methods decide whether a lower or
    * a higher value replaces the stored one.
    */
   private static int[] bestTimes;
   private static int[] bestResults;
   private static int[] topValues;
   /**
    * One flag per stage except the last, so stageCount - 1 entries. closeStage clears a flag, and
    * getFirstOpenStage finds the first one still set.
    */
   private boolean[] stageOpen;
   private byte selectedLevel;
   /**
    * Track whose records the submit methods update and whose type and resource id the getters
    * return.
    */
   private int trackIndex;
   /**
    * Track table filled by loadTracks, with one entry per track in each array.
    */
   private byte trackCount;
   private byte[] trackTypes;
   private short[] trackResourceIds;
   private byte[] trackFlags;
   private int[] trackParams;
   /**
    * Mode passed to startEvent. 3 marks a career race and 0 a quick race.
    */
   private int raceMode;
   private byte stageIndex;
   private byte eventIndex;
   /**
    * Stats of the selected car for the current event. startEvent sets them, and in career races
    * the upgrade factors are already applied.
    */
   private int power;
   private int grip;
   private int brake;
   private int weight;
   /**
    * gearRatios and gearSpeeds are copies, so scaling them for upgrades never changes the car
    * table; gearStartSpeeds refers to the car table itself.
    */
   private int[] gearRatios;
   private int[] gearSpeeds;
   private int[] gearStartSpeeds;
   /**
    * 16.16 factor taken from the type 3 upgrade. startEvent sets it, and it starts each event at
    * 65536 before that upgrade is applied.
    */
   private int boostFactor;
   /**
    * While true, paint draws corner brackets around the rectangle from selLeft, selTop to
    * selRight, selBottom.
    */
   private static boolean selectionVisible;
   /**
    * Current selection rectangle, recomputed by each updateSelectionAnim call.
    */
   private static int selLeft;
   private static int selTop;
   private static int selRight;
   private static int selBottom;
   /**
    * Start and end rectangles of the running selection animation.
    */
   private static int fromLeft;
   private static int fromTop;
   private static int fromRight;
   private static int fromBottom;
   private static int toLeft;
   private static int toTop;
   private static int toRight;
   private static int toBottom;
   /**
    * Animation length and elapsed time in milliseconds. animTime is clamped to animDuration + 200.
    */
   private static int animDuration;
   private static int animTime;
   /**
    * Layout and page state of the paged text box that openTextPage sets up and drawTextPage draws.
    */
   private int pageTitle;
   private int pageIndex;
   private int pageCount;
   private int linesPerPage;
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private int textX;
   private int textY;
   private int textWidth;
   private int textHeight;
   /**
    * Two-character buffers for the page counter, created on the first openTextPage call and reused
    * afterwards.
    */
   private TextBuffer pageNumberText = null;
   private TextBuffer pageCountText = null;
   /**
    * Title and page state of the paged popup that openPopup sets up.
    */
   private int popupTitle;
   private int popupPage;
   private int popupPageCount;
   private int popupLinesPerPage;
   private TextBuffer popupPageText = null;
   private TextBuffer popupPageCountText = null;
   // popup geometry in 16.16 fixed point
   private int popupWidthFx;
   private int popupHeightFx;
   private int popupLineHeightFx;
   private int popupFont;
   private int popupTargetWidthFx;
   private int popupTargetHeightFx;
   /**
    * Zone table from loadZones. Each zone has four ints of bounds and a list of points, each point
    * holding three ints followed by one byte value.
    */
   private int[][] zoneBounds;
   private int[][][] zonePoints;
   /**
    * Car table filled by loadCars and indexed by car. The id fields are already mapped through
    * CarIdTable.carIds.
    */
   private short[] carBrandIds;
   private short[] carNameIds;
   private short[] carDescIds;
   private int[] carImageMasks;
   private int[] carSecondImageMasks;
   private short[] carBodyIds;
   private short[] carDetailIds;
   private short[] carShadowIds;
   private short[] carIconIds;
   private short[][] carAngleSprites;
   private short[][] carAngleShadows;
   private short[] carSpinIdsA;
   private short[] carSpinIdsB;
   private int[] carPrices;
   private int[] carUpgradePriceFactors;
   private int[] carFlags;
   private int[][] carBounds;
   private int[] carWidths;
   private int[] carHeights;
   private int[] carPowers;
   private int[] carGrips;
   private int[] carBrakes;
   private int[] carWeights;
   private byte[] carGearCounts;
   private int[][] carGearRatios;
   private int[][] carGearSpeeds;
   private int[][] carGearStartSpeeds;
   /**
    * Extras table filled by loadExtras and indexed by extra.
    */
   private short[] extraTextIds;
   private short[] extraTypes;
   private short[] extraCounts;
   private int[] extraValues;
   /**
    * Car whose stats startEvent copies and whose upgrades apply in career races.
    */
   private int selectedCar;
   /**
    * Stage table filled by loadStages. The event arrays are indexed first by stage and then by
    * event.
    */
   private byte stageCount;
   private short[] stageTextIds;
   private int[] stageParams;
   private byte[] stageEventCounts;
   private byte[][] eventTypes;
   private byte[][] eventTextIds;
   private byte[][] eventLaps;
   private int[][] eventRewards;
   private short[][] eventTracks;
   private int[][] eventTargets;
   private int[][] eventLimits;
   private int[][] eventTrafficDensities;
   private byte[][] eventMaxTraffic;
   private byte[][] eventDifficulties;
   private int[][][] eventOpponentCars;
   /**
    * For each stage and event there are five slots. Each slot holds an array of pairs of a
    * portrait frame id and a story text id, or stays null when the data has no group for that
    * slot.
    */
   private short[][][][][] eventPairs;
   /**
    * Recorded by every drawPopupFrame call so that drawPopup can place its text inside the frame
    * it just drew. These are zero until the first frame is drawn.
    */
   private int popupContentX = 0;
   private int popupContentY = 0;
   private int popupBottom = 0;

   static {
      RECORD_ROWS_TYPE_3 = new short[]{77, 75};
      RECORD_ROWS_TYPE_4 = new short[]{78, 75};
      RECORD_ROWS_TYPE_5 = new short[]{78, 75};
      RECORD_ROWS_TYPE_6 = new short[]{78, 75};
   }

   public final Overlay getOverlay() {
      return this.overlay;
   }

   /**
    * Loads images 86, 88 and 87 when entering overlay mode and unloads them when leaving. The flag
    * changes only after the loads, so the images are requested before paint starts sending every
    * frame to the overlay.
    */
   public final void setOverlayMode(boolean on) {
      if(on) {
         SpriteData.loadImage(this.resources, 86);
         SpriteData.loadImage(this.resources, 88);
         SpriteData.loadImage(this.resources, 87);
      } else {
         SpriteData.unloadImage(86);
         SpriteData.unloadImage(87);
         SpriteData.unloadImage(88);
      }

      this.overlayMode = on;
   }

   public final ScalingImageLoader getResources() {
      return this.resources;
   }

   public final AudioPlayer getAudio() {
      return this.audio;
   }

   public final int getHalfWidth() {
      return this.getWidth() >> 1;
   }

   public final int getHalfHeight() {
      return this.getHeight() >> 1;
   }

   /**
    * Must run before getInstance or getMenuWidth, which read the static instance.
    */
   public static void create(MIDlet midlet) {
      instance = new AppEngine(midlet);
   }

   public static AppEngine getInstance() {
      return instance;
   }

   private AppEngine(MIDlet midlet) {
      System.out.println("inside AppEngine constructor !!");
      this.midlet = midlet;
      ImageUtil.init(this.midlet);
      this.ready = false;
      selectionVisible = false;
      // The key buffer has to exist before keyPressed or keyReleased can be called.
      keyEventsBuf = new int[8];
      keyEventCount = 0;
      this.gcPending = false;
      this.resources = new ScalingImageLoader();
      // The audio player is given the same loader instance that loads the images.
      this.audio = new AudioPlayer(this.resources);
      this.random = new Random();

      // Counts the pairs up to the -1 terminator; the id of pair n sits at index 2n. For example,
      // with three pairs, indices 0, 2 and 4 hold ids, index 6 holds -1, and the count is 3.
      short count;
      for(count = 0; resourceFlags[count << 1] != -1L; ++count) {
         ;
      }

      this.resourceCount = count;
      // Sprite tables load first. The data tables follow in this order because resetProgress,
      // called below, sizes its arrays from the car, track and stage tables.
      SpriteData.loadPalette(this.resources);
      SpriteData.loadFrameTable(this.resources);
      SpriteData.loadImageTable(this.resources);
      this.loadTracks();
      this.loadZones();
      this.loadCars();
      this.loadExtras();
      this.loadUpgrades();
      this.loadStages();
      // The settings record holds an int version, then the sound, vibrate and tutorial flags and
      // dataVersion. Only version 16 is read. Any other version resets the settings and rewrites
      // the record, while a missing store only resets them, so nothing is written until
      // saveOptions runs.
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("nfsmw2set", false);
         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         int version = in.readInt();
         if(version == 16) {
            soundOn = in.readBoolean();
            vibrateOn = in.readBoolean();
            tutorialSeen = in.readBoolean();
            dataVersion = in.readByte();
         } else {
            resetSettings();
            this.saveOptions();
         }
      } catch (RecordStoreNotFoundException e) {
         resetSettings();
      } catch (Exception e) {
         ;
      }

      // in and bytes are still null when opening the store fails. Each close sits in its own try,
      // so that case and any close error are absorbed and the store is still closed.
      try {
         in.close();
      } catch (Exception e) {
         ;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         ;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

      // Audio follows the sound setting that was just restored.
      this.audio.setEnabled(soundOn);
      // resetProgress allocates and clears the progress arrays and zeroes ownedCarCount before
      // loadProgress fills the arrays and counts the owned cars back up.
      this.resetProgress();
      this.loadProgress();
      initWrapBuffers();
      // The scratch buffer exists only while the header and font metrics are read. Any resource
      // read through readResource here must fit in its 2600 bytes.
      readBuffer = new byte[2600];
      ImageUtil.loadHeader(this.readResource("/hdr"));
      // Header byte 0 selects the language, which decides the font folder used below and the texts
      // that ImageUtil loads.
      byte lang = (byte)ImageUtil.getHeaderByte(0);
      System.out.println(new StringBuffer().append("lang = ").append(lang).toString());
      System.out.println(new StringBuffer().append("lang = ").append(lang).toString());
      Object[] fonts = new Object[6];
      Image[] images = new Image[6];
      fontImages = fonts;
      String path = new StringBuffer().append("/").append(ImageUtil.getLanguagePath(lang)).toString();

      // A failed image load is swallowed. That images slot stays null, and the font built from it
      // gets null.
      try {
         images[0] = Image.createImage(new StringBuffer().append(path).append("font_small_orange.png").toString());
         images[1] = Image.createImage(new StringBuffer().append(path).append("font_small_white.png").toString());
         images[2] = Image.createImage(new StringBuffer().append(path).append("font_title_white.png").toString());
         images[3] = Image.createImage(new StringBuffer().append(path).append("font_title_orange.png").toString());
         images[4] = Image.createImage(new StringBuffer().append(path).append("font_numbers.png").toString());
         images[5] = Image.createImage(new StringBuffer().append(path).append("font_tacho.png").toString());
      } catch (IOException e) {
         ;
      }

      // The orange and white small fonts share one metrics file, and so do the two title fonts.
      byte[] metrics = this.readResource(new StringBuffer().append(path).append("font_small.rff").toString());
      fonts[0] = ImageUtil.createFont(images[0], metrics);
      fonts[1] = ImageUtil.createFont(images[1], metrics);
      metrics = this.readResource(new StringBuffer().append(path).append("font_title.rff").toString());
      fonts[2] = ImageUtil.createFont(images[2], metrics);
      fonts[3] = ImageUtil.createFont(images[3], metrics);
      metrics = this.readResource(new StringBuffer().append(path).append("font_numbers.rff").toString());
      fonts[4] = ImageUtil.createFont(images[4], metrics);
      metrics = this.readResource(new StringBuffer().append(path).append("font_tacho.rff").toString());
      fonts[5] = ImageUtil.createFont(images[5], metrics);
      ImageUtil.setLanguage(lang);
      ImageUtil.loadTexts(1);
      ImageUtil.loadTexts(2);
      // Drops the scratch buffer and collects before creating the text pool and loading the
      // required images.
      readBuffer = null;
      gcAndSleep();
      initTextBuffers();
      // Blocks until every resource whose flags have bit 1 set in resourceFlags has loaded.
      this.loadRequiredResources(1L);
   }

   /**
    * Only records the request; the menu replaces the current screen in the next tick.
    */
   public final synchronized void openMenuScreen() {
      requestScreen(0, -1);
      this.needsResume = false;
   }

   /**
    * Only valid while a menu overlay exists, since switching to the game screen sets overlay to
    * null.
    */
   public final void layoutOverlay() {
      this.overlay.setSize(this.getWidth(), this.getHeight());
   }

   /**
    * Does anything only after hideNotify has set needsResume, so the first show does not start the
    * timer.
    */
   public final void showNotify() {
      if(this.needsResume) {
         this.audio.resume();
         this.resume();
         this.startTimer();
      }
   }

   /**
    * Pauses audio and the screen, stops all sounds and drops held and soft keys, so nothing stays
    * pressed across the interruption. It then marks needsResume for showNotify. Any exception is
    * absorbed.
    */
   public final void hideNotify() {
      try {
         suspended = true;
         this.audio.pause();
         this.clearSoftKeys();
         heldKeys = 0;
         if(this.screen != null) {
            this.screen.pause();
         }

         if(this.audio != null) {
            this.audio.stopAll();
         }

         this.needsResume = true;
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Sets ready so paint draws the screen. Any earlier timer is cancelled and followed by a
    * collection before the new one is made, so two timers never drive ticks at the same time. The
    * TickTask runs at once and then every 15 ms.
    */
   public final void startTimer() {
      this.ready = true;
      if(timer != null) {
         timer.cancel();
         timer = null;
         gcAndSleep();
      }

      timer = new Timer();
      timer.schedule(new TickTask(this), 0L, 15L);
   }

   /**
    * Runs once per timer period with the elapsed milliseconds. The order matters: key events are
    * folded in, a pending screen switch is applied, the fade advances, the screen handles keys and
    * updates, released keys are cleared, a deferred collection runs, and audio ticks last.
    */
   public final void tick(int dt) {
      int[] events = keyEventsBuf;

      int i;
      int bit;
      int step;
      // Releases are handled first, and each negative event clears its bit. Releasing any of the
      // three soft-key bits clears softKeys entirely.
      for(i = keyEventCount - 1; i >= 0; --i) {
         if(events[i] < 0) {
            heldKeys &= ~-events[i];
            if(-events[i] == 131072 || -events[i] == 262144 || -events[i] == 524288) {
               softKeys = 0;
            }
         }
      }

      // Presses are handled second. A press and release in the same tick therefore leave the bit
      // held for this update. Soft-key presses add 4, the right mask or the left mask.
      for(i = keyEventCount - 1; i >= 0; --i) {
         if(events[i] > 0) {
            heldKeys |= events[i];
            if(events[i] == 524288) {
               softKeys |= 4;
            } else if(events[i] == 262144) {
               softKeys |= rightSoftKeyMask;
            } else if(events[i] == 131072) {
               softKeys |= leftSoftKeyMask;
            }
         }
      }

      // i is built from this tick's release events and removed from heldKeys only after the screen
      // update, so a quick tap is still seen as held for one update. The first pass of the outer
      // loop zeroes every event, so later passes find nothing.
      i = 0;

      for(bit = 1; bit <= 18; ++bit) {
         for(step = 0; step < keyEventCount; ++step) {
            if(events[step] < 0) {
               i |= -events[step];
            } else if(i == 1 << bit && events[step] > 0) {
               i &= ~events[step];
            }

            events[step] = 0;
         }
      }

      // The buffer is empty again and ready for keyPressed and keyReleased to fill.
      keyEventCount = 0;
      step = dt;
      // Caps the step at 130 ms, so a long stall cannot push the screen or the fade far in one
      // update.
      if(step > 130) {
         step = 130;
      }

      // Applies the screen switch: the old screen is disposed with an immediate collection, and
      // the fade is reset to full level with none running, so the new screen starts without the
      // fader drawn over it.
      if(pendingScreen != -1) {
         int screenId = pendingScreen;
         int arg = pendingArg;
         if(this.screen != null) {
            this.screen.dispose();
            this.screen = null;
            this.requestGc(true);
         }

         fadeLevel = 16777215;
         fadeDir = -1;
         fadeActive = false;
         switch (screenId) {
            case 0:
               this.screen = new MenuScreen(this);
               // The menu gets a fresh overlay sized to the canvas. Its five font slots are drawn
               // from small fonts 0 and 1, and its content comes from resource 89.
               Overlay menuOverlay = new Overlay(this.getWidth(), this.getHeight());
               Object[] fonts = new Object[5];
               fonts[0] = fontImages[0];
               fonts[1] = fontImages[1];
               fonts[2] = fontImages[0];
               fonts[3] = fontImages[0];
               fonts[4] = fontImages[1];
               menuOverlay.setFonts(fonts);
               menuOverlay.setContent(this.resources.readResource(89));
               this.overlay = menuOverlay;
               gcAndSleep();
               break;
            case 1:
               // The overlay is dropped and memory collected before the game scene is built, so
               // that memory is free for the scene.
               this.overlay = null;
               gcAndSleep();
               this.screen = new GameScene(this);
               break;
            default:
               break;
         }

         // start receives pendingArg. Held and soft keys are then cleared, so a key that opened
         // the screen does not carry into it, and the request is reset to -1.
         this.screen.start(arg);
         heldKeys = 0;
         this.clearSoftKeys();
         this.repaint();
         pendingScreen = -1;
         pendingArg = -1;
      }

      if(this.screen != null) {
         if(fadeActive) {
            // Each tick moves the level by fadeSpeed times step / 8, clamped at 0 or 16777215
            // where the fade stops. For example, fadeSpeed 1000 with a 40 ms step moves the level
            // by 5000.
            fadeLevel += fadeDir * fadeSpeed * (step >> 3);
            if(fadeDir > 0 && fadeLevel >= 16777215) {
               fadeLevel = 16777215;
               fadeActive = false;
            } else if(fadeDir < 0 && fadeLevel <= 0) {
               fadeLevel = 0;
               fadeActive = false;
            }
         }

         if(this.screen != null) {
            this.screen.handleKeys(heldKeys, softKeys);
            this.screen.update(step);
         }
      }

      // Clears the bits released this tick, after the screen has seen them.
      clearKeys(i);
      if(this.gcPending) {
         gcAndSleep();
         this.gcPending = false;
      }

      if(this.audio != null) {
         // Audio gets the raw elapsed time without the 130 ms cap, floored at 0.
         this.audio.tick(dt > 0?dt:0);
      }

   }

   /**
    * Clears ready, so paint stops drawing the screen. The timer is not cancelled here.
    */
   public final void stop() {
      this.audio.pause();
      this.ready = false;
   }

   /**
    * Restores audio and the screen, and empties held, soft and buffered keys, so input from before
    * the interruption is ignored.
    */
   public final void resume() {
      if(this.audio != null) {
         this.audio.resume();
      }

      if(this.screen != null) {
         this.screen.resume();
      }

      this.clearSoftKeys();
      heldKeys = 0;
      keyEventCount = 0;
      this.needsResume = false;
   }

   public final boolean isWaitingForResume() {
      return this.needsResume;
   }

   /**
    * Synchronized with openMenuScreen. In overlay mode only the overlay draws. Otherwise the
    * screen draws while ready, the fade layer covers it while fadeLevel is below 16777215, and the
    * selection corners go on top.
    */
   public final synchronized void paint(Graphics g) {
      if(this.overlayMode) {
         this.overlay.paint(g);
         repaintPending = false;
      } else {
         ImageUtil.setGraphics(g);
         if(this.screen != null && this.ready) {
            this.screen.paint(g);
         }

         if(fadeLevel < 16777215) {
            fader.setBounds(0, 0, this.getWidth(), this.getHeight());
            fader.setLevel(fadeLevel);
            fader.paint(g);
         }

         // fadeDone is latched here rather than in tick, so isFadeDone turns true only after a
         // frame has been painted at the end level.
         if(!fadeDone && (fadeDir > 0 && fadeLevel >= 16777215 || fadeDir < 0 && fadeLevel <= 0)) {
            fadeDone = true;
         }

         if(selectionVisible) {
            drawCorners(g, selLeft, selTop, selRight, selBottom);
         }

         repaintPending = false;
      }
   }

   /**
    * Maps Canvas key codes to single input bits: KEY_NUM0 to KEY_NUM9 (48 to 57) become 1 to 512,
    * KEY_POUND 1024, KEY_STAR 2048, and codes -6, -7 and -8 become 131072, 262144 and 524288. Any
    * other key goes through the game actions UP, LEFT, RIGHT, DOWN and FIRE, which give 8192,
    * 32768, 65536, 16384 and 4096. 0 means unmapped.
    */
   private int mapKey(int keyCode) {
      switch (keyCode) {
         case -8:
            return 524288;
         case -7:
            return 262144;
         case -6:
            return 131072;
         case 35:
            return 1024;
         case 42:
            return 2048;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            switch (this.getGameAction(keyCode)) {
               case 1:
                  return 8192;
               case 2:
                  return 32768;
               case 5:
                  return 65536;
               case 6:
                  return 16384;
               case 8:
                  return 4096;
               default:
                  return 0;
            }
      }
   }

   /**
    * Ignores key code -10 entirely. Any other key ends the suspended state. In overlay mode the
    * raw code goes to the overlay; otherwise the mapped bit is queued and the cheat sequences
    * advance.
    */
   public final void keyPressed(int keyCode) {
      if(keyCode != -10) {

         if(suspended) {
            suspended = false;
         }

         if(this.overlayMode) {
            this.overlay.handleKey(keyCode);
         } else {
            int bit;
            if((bit = this.mapKey(keyCode)) != 0 && keyEventCount < keyEventsBuf.length) {
               keyEventsBuf[keyEventCount++] = bit;

               // Each sequence compares the raw key code with the entry after its stored position.
               // A match advances the position. On the last entry the position resets, and the
               // flag is set only if sequence 0 or 1 completed on a MenuScreen or sequence 2 or 3
               // on a GameScene. A mismatch restarts at 0 without testing that key as the first
               // entry. Only keys that map to a bit and fit in the buffer are checked.
               for(byte cheat = 0; cheat < cheatSequences.length; ++cheat) {
                  int[] sequence;
                  int codeCount = (sequence = cheatSequences[cheat]).length - 1;
                  int pos = sequence[0];
                  if(sequence[pos + 1] == keyCode) {
                     ++pos;
                     if(pos == codeCount) {
                        boolean matched = false;
                        sequence[0] = 0;
                        switch (cheat) {
                           case 0:
                           case 1:
                              if(this.screen instanceof MenuScreen) {
                                 if(cheat == 0) {
                                    matched = true;
                                    break;
                                 }

                                 if(cheat == 1) {
                                    matched = true;
                                 }
                              }
                              break;
                           case 2:
                           case 3:
                              if(this.screen instanceof GameScene) {
                                 if(cheat == 2) {
                                    matched = true;
                                    break;
                                 }

                                 if(cheat == 3) {
                                    matched = true;
                                 }
                              }
                              break;
                           default:
                              break;
                        }

                        if(matched) {
                           this.cheatFlags[cheat] = true;
                        }
                     } else {
                        sequence[0] = pos;
                     }
                  } else {
                     sequence[0] = 0;
                  }
               }
            }
         }
      }

   }

   /**
    * Queues the negative bit. Releases go into the buffer even in overlay mode, where presses do
    * not.
    */
   public final void keyReleased(int keyCode) {
      int bit;
      if((bit = this.mapKey(keyCode)) != 0 && keyEventCount < keyEventsBuf.length) {
         keyEventsBuf[keyEventCount++] = -bit;
      }

   }

   public static void clearKeys(int mask) {
      heldKeys &= ~mask;
   }

   public static void clearAllKeys() {
      heldKeys = 0;
   }

   /**
    * Clears softKeys and the held bit of the key mapped to 524288.
    */
   public final void clearSoftKeys() {
      softKeys = 0;
      clearKeys(524288);
   }

   public static void setSoftKeyMasks(int rightMask, int leftMask) {
      if(rightMask != rightSoftKeyMask) {
         rightSoftKeyMask = rightMask;
      }

      if(leftMask != leftSoftKeyMask) {
         leftSoftKeyMask = leftMask;
      }

   }

   /**
    * Maps a soft-key mask to a frame of sprite 190 for drawSoftKeys. -1, returned for 0 and any
    * unlisted mask, hides that key.
    */
   private static int softKeyFrame(int mask) {
      switch (mask) {
         case 0:
            return -1;
         case 1:
            return 4;
         case 2:
            return 2;
         case 4:
            return 3;
         case 8:
            return 0;
         case 16:
            return 0;
         case 64:
            return 3;
         case 128:
            return 0;
         case 256:
            return 1;
         case 512:
            return 0;
         case 1024:
            return 3;
         default:
            return -1;
      }
   }

   /**
    * Reads the whole resource into readBuffer and returns a copy of exactly the bytes read, or
    * null when the resource is missing or an I/O error occurs. The loop ends when read returns 0
    * or -1, and once room reaches 0 read returns 0, so the result is at most 2600 bytes.
    */
   private byte[] readResource(String name) {
      byte[] data = null;

      try {
         InputStream in;
         if((in = this.getClass().getResourceAsStream(name)) != null) {
            int count = in.read(readBuffer);
            int total = 0;

            for(int room = 2600; count > 0; count = in.read(readBuffer, total, room)) {
               total += count;
               room -= count;
            }

            data = new byte[total];
            System.arraycopy(readBuffer, 0, data, 0, total);
            in.close();
         }
      } catch (IOException e) {
         ;
      }

      return data;
   }

   /**
    * Negative ids draw nothing. The text sits in the shared scratch buffer, so it is drawn
    * straight away.
    */
   public final void drawText(Graphics g, int textId, int font, int x, int y, int anchor) {
      if(textId >= 0) {
         TextBuffer text = getText(textId);
         ImageUtil.setFont(fontImages[font]);
         drawText(text, font, x, y, anchor);
      }
   }

   /**
    * Handles the VCENTER bit (2) itself: y moves up by half the font height minus the font offset,
    * and the bit is removed before ImageUtil draws. For example, font height 12 with offset 2
    * moves y up by 4.
    */
   public static void drawText(TextBuffer text, int font, int x, int y, int anchor) {
      if(text != null) {
         ImageUtil.setFont(fontImages[font]);
         if((anchor & 2) != 0) {
            y -= (ImageUtil.getFontHeight() >> 1) - ImageUtil.getFontOffset();
            anchor &= ~2;
         }

         ImageUtil.drawText(text, x, y, anchor);
      }
   }

   /**
    * This getter and the two after it switch the current ImageUtil font as a side effect.
    */
   public static int getLineHeight(int font) {
      ImageUtil.setFont(fontImages[font]);
      return ImageUtil.getLineHeight();
   }

   public static int getFontHeight(int font) {
      ImageUtil.setFont(fontImages[font]);
      return ImageUtil.getFontHeight();
   }

   public static int getFontOffset(int font) {
      ImageUtil.setFont(fontImages[font]);
      return ImageUtil.getFontOffset();
   }

   /**
    * Ids of 1 or below come from the language table, and all others from the loaded texts. Both
    * paths fill tempBuffer and return it.
    */
   private static TextBuffer getText(int textId) {
      if(textId <= 1) {
         return ImageUtil.getLanguageText(ImageUtil.getTextTable(), textId, tempBuffer);
      }

      return ImageUtil.getText(textId, tempBuffer);
   }

   public final int getTextWidth(int textId, int font) {
      ImageUtil.setFont(fontImages[font]);
      TextBuffer text = getText(textId);
      return ImageUtil.getTextWidth(text);
   }

   public final boolean containsSpace(int textId) {
      TextBuffer text = getText(textId);

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == ' ') {
            return true;
         }
      }

      return false;
   }

   /**
    * Sets font 1 before measuring.
    */
   public static int measureText(TextBuffer text, int font) {
      ImageUtil.setFont(fontImages[1]);
      return ImageUtil.getTextWidth(text);
   }

   /**
    * Writes digits from the billions place down and skips leading zeros; a minus sign goes before
    * the first digit. When grouped is set, text 241 follows the billions, millions and thousands
    * digits. For example, 1234567 gives 1, separator, 234, separator, 567, and 0 gives 0.
    */
   public final void formatNumber(int value, boolean grouped, TextBuffer out) {
      // Fetched before the loop. No other getText call follows, so the scratch buffer keeps the
      // separator until the end.
      TextBuffer separator = getText(241);
      boolean negative;
      if(negative = value < 0) {
         value = -value;
      }

      int length = 0;
      if(value == 0) {
         out.setChar(0, '0');
         length = 1;
      } else {
         boolean started = false;

         for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            if((digit = value / divisor) != 0 || started) {
               if(negative && !started) {
                  out.setChar(length++, '-');
               }

               started = true;
               out.setChar(length, (char)(digit + 48));
               ++length;
               if(grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                  out.setLength(length);
                  out.append(separator);
                  length = out.length();
               }
            }

            // Removes the digit just written, so the next divisor sees only the lower places.
            value -= digit * divisor;
         }
      }

      out.setLength(length);
   }

   /**
    * Formats milliseconds as an optional minus, optional hours, then mm:ss.t, padding each field
    * to two digits. For example, 83456 gives 83 seconds in total, 1 minute, 23 seconds and 4
    * tenths, which is 01:23.4. Hours appear only when there is at least one.
    */
   public final void formatTime(int time, int unused, TextBuffer out) {
      boolean negative = false;
      if(time < 0) {
         time = -time;
         negative = true;
      }

      int totalSeconds = time / 1000;
      int totalMinutes = totalSeconds / 60;
      int hours = totalMinutes / 60;
      int millis = time % 1000;
      int seconds = totalSeconds % 60;
      int minutes = totalMinutes % 60;
      int tenths = millis / 100;
      // Borrows one pool buffer for the number parts and releases it at the end, so a pool buffer
      // must be free when this is called.
      TextBuffer part = obtainTextBuffer();
      out.setLength(0);
      if(negative) {
         out.setChar(0, '-');
         out.setLength(1);
      }

      if(hours > 0) {
         this.formatNumber(hours, false, part);
         if(part.length() == 1) {
            out.setChar(out.length(), '0');
            out.setLength(out.length() + 1);
         }

         out.append(part);
         out.setChar(out.length(), ':');
         out.setLength(out.length() + 1);
      }

      this.formatNumber(minutes, false, part);
      if(part.length() == 1) {
         out.setChar(out.length(), '0');
         out.setLength(out.length() + 1);
      }

      out.append(part);
      out.setChar(out.length(), ':');
      out.setLength(out.length() + 1);
      this.formatNumber(seconds, false, part);
      if(part.length() == 1) {
         out.setChar(out.length(), '0');
         out.setLength(out.length() + 1);
      }

      out.append(part);
      this.formatNumber(tenths, false, part);
      out.setChar(out.length(), '.');
      out.setLength(out.length() + 1);
      int partLength;
      if((partLength = part.length()) < 1) {
         int i;
         for(i = 0; i + partLength < 1; ++i) {
            out.setChar(out.length() + i, '0');
         }

         out.setLength(out.length() + i);
      }

      out.append(part);
      releaseTextBuffer(part);
   }

   /**
    * Formats with grouping, strips the minus sign by shifting the characters left, substitutes the
    * digits into text 240, and then puts the minus sign in front of the whole result. For example,
    * -1500 becomes 1, separator, 500 inside the template, preceded by a minus sign.
    */
   public final void formatMoney(int amount, TextBuffer out) {
      this.formatNumber(amount, true, out);
      boolean negative;
      if(negative = amount < 0) {
         int length = out.length();

         for(int i = 0; i < length - 1; ++i) {
            out.setChar(i, out.charAt(i + 1));
         }

         out.setLength(length - 1);
      }

      TextBuffer text = getText(240).substitute(out);
      out.setLength(0);
      if(negative) {
         out.setChar(0, '-');
         out.setLength(1);
      }

      out.append(text);
   }

   /**
    * Creates the fifteen 50-character pool buffers and the number buffer, and points
    * freeBufferIndex at slot 0.
    */
   private static final void initTextBuffers() {
      TextBuffer[] buffers = textBuffers;

      for(int i = 0; i < 15; ++i) {
         buffers[i] = new TextBuffer(50, 0);
      }

      numberBuffer = new TextBuffer(12, 0);
      freeBufferIndex = 0;
   }

   // takes a buffer from the pool, or null when all are in use
   public static final TextBuffer obtainTextBuffer() {
      // Hands out the buffer at freeBufferIndex, emptied, then scans the following slots in a
      // circle for the next free one. For example, with 0 and 1 taken, the call returns 2 and
      // moves the index to 3. After all 15 are out the index is -1. Callers must return each
      // buffer through releaseTextBuffer.
      TextBuffer[] buffers = textBuffers;
      boolean[] used = textBufferUsed;

      int index;
      if((index = freeBufferIndex) != -1) {
         TextBuffer buffer = buffers[index];
         buffer.setLength(0);
         used[index] = true;
         boolean found = false;

         for(int i = 0; i < 15; ++i) {
            index = (index + 1) % 15;
            if(!used[index]) {
               found = true;
               break;
            }
         }

         if(!found) {
            index = -1;
         }

         freeBufferIndex = index;
         return buffer;
      } else {
         return null;
      }
   }

   /**
    * Finds the buffer by identity. A buffer that does not belong to the pool is left alone. If the
    * pool was empty, the released slot becomes the next one handed out.
    */
   public static final void releaseTextBuffer(TextBuffer buffer) {
      boolean[] used = textBufferUsed;
      TextBuffer[] buffers = textBuffers;

      int i;
      for(i = 0; i < 15 && buffer != buffers[i]; ++i) {
         ;
      }

      if(i < 15) {
         used[i] = false;
         if(freeBufferIndex == -1) {
            freeBufferIndex = i;
         }
      }

   }

   public final void setText(TextBuffer out, int textId) {
      out.setLength(0);
      this.appendText(out, textId);
   }

   public final void setText(TextBuffer out, TextBuffer text) {
      out.setLength(0);
      out.append(text);
   }

   public final void setText(TextBuffer out, String text) {
      out.setLength(0);
      appendText(out, text);
   }

   public final void appendText(TextBuffer out, int textId) {
      out.append(getText(textId));
   }

   public static void appendText(TextBuffer out, TextBuffer text) {
      out.append(text);
   }

   /**
    * Writes each character after the current end and sets the length once at the end.
    */
   public static void appendText(TextBuffer out, String text) {
      int textLength = text.length();
      int start = out.length();

      for(int i = 0; i != textLength; ++i) {
         out.setChar(start + i, text.charAt(i));
      }

      out.setLength(start + textLength);
   }

   /**
    * Formats into numberBuffer first, because formatNumber writes its target from position 0.
    */
   public final void appendNumber(TextBuffer out, int value) {
      TextBuffer digits = numberBuffer;
      this.formatNumber(value, false, digits);
      out.append(digits);
   }

   /**
    * Element 0 of every line table is the line count. It starts at 0, so drawing before any wrap
    * draws nothing.
    */
   private static void initWrapBuffers() {
      (wrappedLines = new short[255])[0] = 0;
      slotWrappedLines = new short[4][10];

      for(int slot = 0; slot < 4; ++slot) {
         slotWrappedLines[slot][0] = 0;
      }

      slotWrappedTexts = new TextBuffer[4];
   }

   /**
    * Copies the text out of the shared scratch buffer before wrapping, because later getText calls
    * would overwrite it. Text 30 gets the MIDlet-Version property substituted. Wrapping uses font
    * 1 and returns the line count. Ids of 0 or below return 0 and leave the previous wrap in
    * place.
    */
   public final int wrapText(int textId, int font, int width) {
      if(textId <= 0) {
         return 0;
      } else {
         ImageUtil.setFont(fontImages[1]);
         wrappedText = getText(textId).copy();
         if(textId == 30) {
            String version = this.midlet.getAppProperty("MIDlet-Version");
            wrappedText = wrappedText.substitute(version);
         }

         ImageUtil.wrapText(wrappedText, wrappedLines, width, (short)124);
         return wrappedLines[0];
      }
   }

   public static int getWrappedLineCount() {
      return wrappedLines[0];
   }

   /**
    * Draws every wrapped line with font 1, anchored TOP|HCENTER (17).
    */
   public static void drawWrappedText(int font, int x, int y, int anchor) {
      ImageUtil.setFont(fontImages[1]);
      ImageUtil.drawLines(wrappedText, wrappedLines, 1, wrappedLines[0], x, y, 17);
   }

   /**
    * Draws up to maxLines lines starting at firstLine, which counts from 0 while table entries
    * start at index 1. With VCENTER set, the block is centred on y: y moves up by half the block
    * height and the anchor becomes TOP. For example, 4 lines of 12 px move y up by 24.
    */
   public static void drawWrappedLines(int font, int x, int y, int anchor, int firstLine, int maxLines) {
      ImageUtil.setFont(fontImages[1]);
      int lineCount = Math.min(wrappedLines[0] - firstLine, maxLines);
      if((anchor & 2) != 0) {
         y -= (lineCount * ImageUtil.getLineHeight()) >> 1;
         anchor = (anchor ^ 2) | 16;
      }

      ImageUtil.drawLines(wrappedText, wrappedLines, firstLine + 1, lineCount, x, y, anchor);
   }

   /**
    * Works like wrapText but writes into slot 0 to 3 with the given font, leaving the main table
    * and the other slots untouched.
    */
   public final int wrapTextSlot(int slot, int textId, int font, int width) {
      ImageUtil.setFont(fontImages[font]);
      if(textId <= 0) {
         return 0;
      } else {
         slotWrappedTexts[slot] = getText(textId).copy();
         ImageUtil.wrapText(slotWrappedTexts[slot], slotWrappedLines[slot], width, (short)124);
         return slotWrappedLines[slot][0];
      }
   }

   public static int getSlotLineCount(int slot) {
      return slotWrappedLines[slot][0];
   }

   public static void drawSlotText(int slot, int font, int x, int y, int anchor) {
      ImageUtil.setFont(fontImages[font]);
      ImageUtil.drawLines(slotWrappedTexts[slot], slotWrappedLines[slot], 1, slotWrappedLines[slot][0], x, y, anchor);
   }

   /**
    * Rows whose id is -1 and that have no text stand still. After 1500 ms the offset grows by 20
    * px per 1024 ms. Once it covers the text width plus a 20 px gap it wraps, and the timer is
    * rewound by the same span so the motion stays smooth. For example, a width of 100 gives a 120
    * px cycle lasting 6144 ms.
    */
   public static void updateScrollers(long dt) {
      for(int row = 0; row < scrollTextIds.length; ++row) {
         if(scrollTextIds[row] != -1 || scrollTexts[row] != null) {
            scrollTimers[row] += dt;
            if(scrollTimers[row] > 1500L) {
               long scrollTime = scrollTimers[row] - 1500L;
               scrollOffsets[row] = (int)(scrollTime * 20L >> 10);
               int cycle = scrollTextWidths[row] + 20;
               if(scrollOffsets[row] >= cycle) {
                  scrollOffsets[row] -= cycle;
                  scrollTimers[row] -= (cycle << 10) / 20;
               }
            }
         }
      }

   }

   /**
    * Fades start at full level 16777215 and move toward 0. paint draws the fader whenever the
    * level is below full.
    */
   public static void startFadeDown() {
      fadeLevel = 16777215;
      fadeDir = -1;
      fadeActive = true;
      fadeDone = false;
   }

   /**
    * 11184810 is two thirds of 16777215, so this fade covers two thirds of the range at the same
    * speed.
    */
   public static void startFadeDownHalf() {
      fadeLevel = 11184810;
      fadeDir = -1;
      fadeActive = true;
      fadeDone = false;
   }

   public static void startFadeUp() {
      fadeLevel = 0;
      fadeDir = 1;
      fadeActive = true;
      fadeDone = false;
   }

   public static boolean isFadeDone() {
      return fadeDone;
   }

   /**
    * True from the start of a fade until paint has latched fadeDone.
    */
   public final boolean isFading() {
      return fadeActive && !fadeDone;
   }

   public static void setFadeSpeed(int speed) {
      fadeSpeed = speed;
   }

   /**
    * Fills every other pixel row with black across the whole canvas.
    */
   public final void drawScanlines(Graphics g, boolean unused) {
      int height = this.getHeight();
      g.setColor(0);
      int width = this.getWidth();

      for(int y = 0; y < height; y += 2) {
         g.fillRect(0, y, width, 1);
      }

   }

   /**
    * Runs a collection, yields, and sleeps 10 ms to give the collector time. An interrupt only
    * ends the sleep early.
    */
   public static final void gcAndSleep() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * true collects at once and cancels any deferred request; false defers the collection to the
    * end of the next tick.
    */
   public final void requestGc(boolean now) {
      if(now) {
         gcAndSleep();
         this.gcPending = false;
      } else {
         this.gcPending = true;
      }

   }

   public final void switchToGame(int unused) {
      requestScreen(1, -1);
   }

   /**
    * Only records the request; tick applies it, disposing the current screen. A later call before
    * that tick replaces an earlier one.
    */
   public static void requestScreen(int screenId, int arg) {
      pendingScreen = screenId;
      pendingArg = arg;
   }

   /**
    * Clears the sign bit of nextInt before taking the remainder, so the result lies in min..max
    * inclusive. For example, randomInt(0, 99) uses % 100.
    */
   public final int randomInt(int min, int max) {
      return min + (this.random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
   }

   public final int randomPercent() {
      return this.randomInt(0, 99);
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   public static void setSoundOn(boolean on) {
      soundOn = on;
   }

   public static boolean isVibrateOn() {
      return vibrateOn;
   }

   public static void setVibrateOn(boolean on) {
      vibrateOn = on;
   }

   /**
    * cheat is 0 to 3, the index of the sequence in cheatSequences.
    */
   public final boolean isCheatEntered(int cheat) {
      return this.cheatFlags[cheat];
   }

   public final void clearCheat(int cheat) {
      this.cheatFlags[cheat] = false;
   }

   /**
    * Sounds with a negative entry in SoundTable.soundIds are skipped.
    */
   public final void playSound(int sound) {
      if(SoundTable.soundIds[sound] >= 0) {
         this.audio.playIndex(sound);
      }

   }

   public final void stopSound(int sound) {
      if(SoundTable.soundIds[sound] >= 0) {
         this.audio.stopPlayer(sound);
      }

   }

   public final void resetAudio() {
      this.audio.stopAll();
   }

   /**
    * Linear scan of the id/flag pairs; the first pair with a matching id wins, and an unknown id
    * gives 0. Some ids appear twice in the table with the same flags.
    */
   public static final long getResourceFlags(long id) {
      for(int i = 0; resourceFlags[i << 1] != -1L; ++i) {
         if(resourceFlags[i << 1] == id) {
            return resourceFlags[(i << 1) + 1];
         }
      }

      return 0L;
   }

   /**
    * Masks the flags down to the group bits and maps each of eleven group values to a resource id,
    * or -1 when none match. For example, ids 45 to 52 all carry flags that mask to the first
    * value, so each of them returns 45.
    */
   public static final int getGroupBase(long flags) {
      long group;
      if((group = flags & 0x1ffaaaaf800000L) == 70368744177664L) {
         return 45;
      } else if(group == 17592186044416L) {
         return 14;
      } else if(group == 34359738368L) {
         return 3;
      } else if(group == 137438953472L) {
         return 53;
      } else if(group == 2199023255552L) {
         return 23;
      } else if(group == 8796093022208L) {
         return 34;
      } else if(group == 8388608L) {
         return 108;
      } else if(group == 16777216L) {
         return 92;
      } else if(group == 33554432L) {
         return 100;
      } else if(group == 67108864L) {
         return 116;
      } else {
         return group == 134217728L?124:-1;
      }
   }

   // loads every resource flagged with bit 1, retrying until it succeeds
   private void loadRequiredResources(long flags) {
      // Goes through the pairs whose flags have bit 1 set. Each image is loaded and retried after
      // a 16 ms sleep and a collection until the load reports success, so the call blocks until
      // all of them are in.
      ScalingImageLoader loader = this.resources;

      for(int i = 0; resourceFlags[i << 1] != -1L; ++i) {
         if((resourceFlags[(i << 1) + 1] & 1L) != 0L) {
            int id = (int)resourceFlags[i << 1];

            for(boolean loaded = SpriteData.loadImage(loader, id); !loaded; loaded = SpriteData.loadImage(loader, id)) {
               try {
                  Thread.sleep(16L);
                  System.gc();
               } catch (InterruptedException e) {
                  ;
               }
            }
         }
      }

      gcAndSleep();
   }

   /**
    * Unloads every resource whose flags share any bit with the argument. Duplicate ids are
    * unloaded again, and a collection follows.
    */
   public static void unloadResources(long flags) {
      for(int i = 0; resourceFlags[i << 1] != -1L; ++i) {
         if((resourceFlags[(i << 1) + 1] & flags) != 0L) {
            SpriteData.unloadImage((int)resourceFlags[i << 1]);
         }
      }

      gcAndSleep();
   }

   /**
    * Sets every entry to false.
    */
   public static final void clearFlags(boolean[] flags, boolean value) {
      for(int i = 0; i < flags.length; ++i) {
         flags[i] = false;
      }

   }

   /**
    * Sets every entry to 0.
    */
   public static final void clearValues(int[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = 0;
      }

   }

   /**
    * Returns the first index whose byte equals value (the byte is widened for the compare), or -1.
    */
   public static final int indexOf(int value, byte[] array) {
      for(int i = 0; i < array.length; ++i) {
         if(array[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns a new array, so the caller can scale it without changing the source. null stays null.
    */
   private static int[] copyOf(int[] source) {
      if(source == null) {
         return null;
      } else {
         int[] copy = new int[source.length];
         System.arraycopy(source, 0, copy, 0, source.length);
         return copy;
      }
   }

   public static void setCareerCompleted(boolean completed) {
      careerCompleted = true;
   }

   public static boolean isCareerCompleted() {
      return careerCompleted;
   }

   /**
    * Defaults are sound off, vibrate on, tutorial already seen and dataVersion 0.
    */
   private static void resetSettings() {
      soundOn = false;
      vibrateOn = true;
      tutorialSeen = true;
      dataVersion = 0;
   }

   /**
    * Restores a fresh career. Arrays are allocated on first use from the parsed tables and reused
    * afterwards, so the car, track and stage tables must be loaded before the first call. Every
    * car is available in index order and none is owned, every upgrade is at 0, every stage flag is
    * set, and all records and done flags are cleared.
    */
   public final void resetProgress() {
      int carCount = this.carNameIds.length;
      if(this.cheatFlags == null) {
         this.cheatFlags = new boolean[4];
      }

      for(byte i = 0; i < 4; ++i) {
         this.cheatFlags[i] = false;
      }

      careerStarted = false;
      progressLevel = 0;
      // Starting money is car 0's price plus 2000. For example, a car 0 price of 5000 gives 7000.
      money = this.carPrices[0] + 2000;
      if(bestTimes == null) {
         bestTimes = new int[this.trackCount];
      }

      clearValues(bestTimes, 0);
      if(bestResults == null) {
         bestResults = new int[this.trackCount];
      }

      clearValues(bestResults, 0);
      if(topValues == null) {
         topValues = new int[this.trackCount];
      }

      clearValues(topValues, 0);
      if(eventDone == null) {
         eventDone = new boolean[this.stageCount][];
      }

      for(byte stage = 0; stage < eventDone.length; ++stage) {
         if(eventDone[stage] == null) {
            eventDone[stage] = new boolean[this.stageEventCounts[stage]];
         }

         clearFlags(eventDone[stage], false);
      }

      if(ownedCars == null) {
         ownedCars = new byte[carCount];
      }

      if(availableCars == null) {
         availableCars = new byte[carCount];
      }

      for(byte car = 0; car < carCount; ++car) {
         ownedCars[car] = -1;
         availableCars[car] = car;
      }

      ownedCarCount = 0;
      if(carUpgrades == null) {
         carUpgrades = new byte[carCount][4];
      }

      for(int car = 0; car < carCount; ++car) {
         byte[] upgrades = carUpgrades[car];

         for(int type = 0; type < upgrades.length; ++type) {
            upgrades[type] = 0;
         }
      }

      byte openCount = (byte)(this.stageCount - 1);
      if(this.stageOpen == null) {
         this.stageOpen = new boolean[openCount];
      }

      for(int i = 0; i < openCount; ++i) {
         this.stageOpen[i] = true;
      }

      careerCompleted = false;
   }

   /**
    * Reads the progress record in the exact order saveProgress writes it. A version other than 16
    * resets progress and rewrites the record; a missing store only resets it.
    */
   private void loadProgress() {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore("nfsmw2dat", false);
         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         int version = in.readInt();
         if(version == 16) {
            careerStarted = in.readBoolean();
            careerCompleted = in.readBoolean();
            progressLevel = in.readByte();
            int carCount = this.carNameIds.length;

            // Each non-empty slot adds to ownedCarCount and removes the car from availableCars.
            // This relies on resetProgress having zeroed the count and refilled the list first.
            for(byte slot = 0; slot < carCount; ++slot) {
               ownedCars[slot] = in.readByte();
               if(ownedCars[slot] != -1) {
                  ++ownedCarCount;
                  this.removeCar(availableCars, ownedCars[slot]);
               }
            }

            money = in.readInt();
            byte openCount = (byte)(this.stageCount - 1);

            for(int i = 0; i < openCount; ++i) {
               this.stageOpen[i] = in.readBoolean();
            }

            for(int i = 0; i < carCount; ++i) {
               for(int type = 0; type < 4; ++type) {
                  carUpgrades[i][type] = in.readByte();
               }
            }

            for(byte stage = 0; stage < eventDone.length; ++stage) {
               for(byte event = 0; event < this.stageEventCounts[stage]; ++event) {
                  eventDone[stage][event] = in.readBoolean();
               }
            }

            for(int i = 0; i < this.trackCount; ++i) {
               bestTimes[i] = in.readInt();
               bestResults[i] = in.readInt();
               topValues[i] = in.readInt();
            }
         } else {
            this.resetProgress();
            this.saveProgress();
         }
      } catch (RecordStoreNotFoundException e) {
         this.resetProgress();
      } catch (Exception e) {
         ;
      }

      try {
         in.close();
      } catch (Exception e) {
         ;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         ;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Writes version 16 and the four settings into record 1, adding the record when the store is
    * empty. Returns false if writing, storing or closing threw.
    */
   public final boolean saveOptions() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(16);
         out.writeBoolean(soundOn);
         out.writeBoolean(vibrateOn);
         out.writeBoolean(tutorialSeen);
         out.writeByte(dataVersion);
         byte[] record = bytes.toByteArray();
         if((store = RecordStore.openRecordStore("nfsmw2set", true)).getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         failed = true;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      if(!failed) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Layout: version, the started and completed flags, the level, one owned-car byte per car,
    * money, stageCount - 1 stage flags, four upgrade bytes per car, one done flag per event, and
    * three ints per track. loadProgress takes its counts from the current tables and checks only
    * the version, so both methods must change together.
    */
   public final boolean saveProgress() {
      boolean failed = false;
      RecordStore store = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         int carCount = this.carNameIds.length;
         out.writeInt(16);
         out.writeBoolean(careerStarted);
         out.writeBoolean(careerCompleted);
         out.writeByte(progressLevel);

         int i;
         for(i = 0; i < carCount; ++i) {
            out.writeByte(ownedCars[i]);
         }

         out.writeInt(money);
         byte openCount = (byte)(this.stageCount - 1);

         for(i = 0; i < openCount; ++i) {
            out.writeBoolean(this.stageOpen[i]);
         }

         for(i = 0; i < carCount; ++i) {
            for(int type = 0; type < 4; ++type) {
               out.writeByte(carUpgrades[i][type]);
            }
         }

         for(byte stage = 0; stage < eventDone.length; ++stage) {
            for(byte event = 0; event < this.stageEventCounts[stage]; ++event) {
               out.writeBoolean(eventDone[stage][event]);
            }
         }

         for(i = 0; i < this.trackCount; ++i) {
            out.writeInt(bestTimes[i]);
            out.writeInt(bestResults[i]);
            out.writeInt(topValues[i]);
         }

         byte[] record = bytes.toByteArray();
         if((store = RecordStore.openRecordStore("nfsmw2dat", true)).getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
         failed = true;
      }

      try {
         out.close();
      } catch (Exception e) {
         failed = true;
      }

      try {
         bytes.close();
      } catch (Exception e) {
         failed = true;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            failed = true;
         }
      }

      if(!failed) {
         return true;
      } else {
         return false;
      }
   }

   // the table is read twice: once for its size, then for its contents
   private void loadUpgrades() {
      // Layout: a type count, then for each type three id bytes mapped through
      // UpgradeIdTable.upgradeIds and a level count, then for each level a name byte, an int price
      // and an int factor. The statics are assigned only after the whole table parses, so a
      // failure leaves the old values.
      try {
         InputStream in = this.resources.openResource(142);
         DataInputStream data = new DataInputStream(in);
         byte size = data.readByte();
         data.close();
         System.gc();
         short[] names = new short[size];
         short[] secondIds = new short[size];
         short[] thirdIds = new short[size];
         short[][] levelNames = new short[size][];
         int[][] prices = new int[size][];
         int[][] factors = new int[size][];
         in = this.resources.openResource(142);
         data = new DataInputStream(in);
         byte count = data.readByte();

         for(int type = 0; type < count; ++type) {
            names[type] = UpgradeIdTable.upgradeIds[data.readByte()];
            secondIds[type] = UpgradeIdTable.upgradeIds[data.readByte()];
            thirdIds[type] = UpgradeIdTable.upgradeIds[data.readByte()];
            byte levels = data.readByte();
            levelNames[type] = new short[levels];
            prices[type] = new int[levels];
            factors[type] = new int[levels];

            for(int level = 0; level < levels; ++level) {
               levelNames[type][level] = UpgradeIdTable.upgradeIds[data.readByte()];
               prices[type][level] = data.readInt();
               factors[type][level] = data.readInt();
            }
         }

         data.close();
         upgradeNames = names;
         upgradeLevelNames = levelNames;
         upgradePrices = prices;
         upgradeFactors = factors;
      } catch (Exception e) {
         ;
      }

   }

   public static short[] getUpgradeNames() {
      return upgradeNames;
   }

   public static short[][] getUpgradeLevelNames() {
      return upgradeLevelNames;
   }

   public static int[][] getUpgradePrices() {
      return upgradePrices;
   }

   public static byte getUpgradeLevel(int car, int type) {
      return carUpgrades[car][type];
   }

   /**
    * level is 1-based, so its price sits at index level - 1. The price is scaled by the car's
    * upgrade price factor through mulFix16. For example, a factor of 65536 charges the listed
    * price.
    */
   public final void buyUpgrade(int car, int type, byte level) {
      money -= FixedMath2.mulFix16(upgradePrices[type][level - 1], this.carUpgradePriceFactors[car]);
      carUpgrades[car][type] = level;
   }

   public static boolean isTutorialSeen() {
      return tutorialSeen;
   }

   public static void setTutorialSeen(boolean seen) {
      tutorialSeen = seen;
   }

   public static boolean isCareerStarted() {
      return careerStarted;
   }

   public static void setCareerStarted(boolean started) {
      careerStarted = true;
   }

   public static byte getProgressLevel() {
      return progressLevel;
   }

   public static void setProgressLevel(byte level) {
      progressLevel = level;
   }

   public static int getMoney() {
      return money;
   }

   public static int getBestTime(int track) {
      return bestTimes[track];
   }

   public static int getBestResult(int track) {
      return bestResults[track];
   }

   public static int getTopValue(int track) {
      return topValues[track];
   }

   /**
    * A best of 0 or below means no record yet, and a lower time replaces the record.
    */
   public final void submitTime(int time) {
      int best;
      if((best = bestTimes[this.trackIndex]) <= 0 || time < best) {
         bestTimes[this.trackIndex] = time;
      }

   }

   /**
    * 0 means no record yet, and a lower result replaces the record.
    */
   public final void submitLowResult(int result) {
      int best;
      if((best = bestResults[this.trackIndex]) == 0 || result < best) {
         bestResults[this.trackIndex] = result;
      }

   }

   /**
    * 0 means no record yet, and a higher result replaces the record.
    */
   public final void submitHighResult(int result) {
      int best;
      if((best = bestResults[this.trackIndex]) == 0 || result > best) {
         bestResults[this.trackIndex] = result;
      }

   }

   /**
    * 0 means no record yet, and a higher value replaces the record.
    */
   public final void submitTopValue(int value) {
      int best;
      if((best = topValues[this.trackIndex]) == 0 || value > best) {
         topValues[this.trackIndex] = value;
      }

   }

   /**
    * Deducts the price, stores the car in the first slot holding -1, removes it from availableCars
    * and adds one to the owned count.
    */
   public final void buyCar(byte car) {
      money -= this.carPrices[car];

      int slot;
      for(slot = 0; ownedCars[slot] != -1 && slot < ownedCars.length; ++slot) {
         ;
      }

      ownedCars[slot] = car;
      this.removeCar(availableCars, car);
      ++ownedCarCount;
   }

   public static boolean ownsCar(byte car) {
      for(int i = 0; i < ownedCars.length; ++i) {
         if(ownedCars[i] == car) {
            return true;
         }
      }

      return false;
   }

   public static byte getOwnedCarCount() {
      return ownedCarCount;
   }

   public static byte getOwnedCar(byte index) {
      return ownedCars[index];
   }

   /**
    * Finds the last position holding car, shifts the later entries down by one and writes -1 at
    * the end. For example, [0, 1, 2, 3] without car 1 becomes [0, 2, 3, -1]. A car that is not in
    * the list leaves it unchanged.
    */
   private void removeCar(byte[] list, byte car) {
      int carCount = this.carNameIds.length;
      int index = -1;

      for(int i = 0; i < carCount; ++i) {
         if(list[i] == car) {
            index = i;
         }
      }

      if(index >= 0) {
         for(int i = index; i < ownedCars.length - 1; ++i) {
            list[i] = list[i + 1];
         }

         list[carCount - 1] = -1;
      }

   }

   public static boolean isEventDone(int stage, int event) {
      return eventDone[stage][event];
   }

   public static void markEventDone(int stage, int event) {
      eventDone[stage][event] = true;
   }

   public final void setSelectedLevel(int level) {
      this.selectedLevel = (byte)level;
   }

   public final byte getSelectedLevel() {
      return this.selectedLevel;
   }

   /**
    * Caps the total at 99999999. There is no lower bound, so negative amounts pass straight
    * through.
    */
   public static void addMoney(int amount) {
      if((money += amount) > 99999999) {
         money = 99999999;
      }

   }

   /**
    * Layout: a byte count, then per track a type byte, a short index into
    * SlotIds.trackResourceTable, a flag byte and an int parameter. The fields are assigned only
    * after a full parse.
    */
   private void loadTracks() {
      try {
         InputStream in = this.resources.openResource(182);
         DataInputStream data = new DataInputStream(in);
         this.trackCount = data.readByte();
         data.close();
         System.gc();
         byte count = this.trackCount;
         byte[] types = new byte[count];
         short[] ids = new short[count];
         byte[] flags = new byte[count];
         int[] params = new int[count];
         in = this.resources.openResource(182);
         data = new DataInputStream(in);
         data.readByte();

         for(int i = 0; i < count; ++i) {
            types[i] = data.readByte();
            ids[i] = SlotIds.trackResourceTable[data.readShort()];
            flags[i] = data.readByte();
            params[i] = data.readInt();
         }

         data.close();
         this.trackTypes = types;
         this.trackResourceIds = ids;
         this.trackFlags = flags;
         this.trackParams = params;
      } catch (IOException e) {
         ;
      }
   }

   public final void setTrackIndex(int index) {
      this.trackIndex = index;
   }

   public final int getTrackIndex() {
      return this.trackIndex;
   }

   public final byte getTrackType() {
      return this.trackTypes[this.trackIndex];
   }

   public final short getTrackResourceId() {
      return this.trackResourceIds[this.trackIndex];
   }

   public final byte getTrackFlag(int track) {
      return this.trackFlags[track];
   }

   public final int getTrackParam(int track) {
      return this.trackParams[track];
   }

   /**
    * Draws all menu[0] items, 11 px apart starting at y; the scroll value is not applied. Marked
    * items are indented 8 px and get frame 240. The selected row, when focused, gets the highlight
    * bar and font 3, and the other rows use font 1, anchored TOP|LEFT. Toggle items show text 66
    * or 67 right-aligned at the menu's width.
    */
   public final void drawMenu(Graphics g, int x, int y, short[] menu, boolean focused) {
      short selectedText = getSelectedItem(menu);
      short selection = menu[5];
      int width = getMenuWidth(3, menu) + 2;

      for(int item = 0; item < menu[0]; ++item) {
         int rowY;
         int barY = (rowY = y + item * 11) - 1;
         int indent = 0;
         if(isItemMarked(menu, item)) {
            indent = 8;
         }

         if(item == selection && focused) {
            int labelY = barY + 1;
            this.drawHighlight(g, x - 6 + 2, barY, width + 6 - 2);
            this.drawText(g, selectedText, 3, indent + x + 2, labelY - 1, 20);
         } else {
            this.drawText(g, menu[item + 8], 1, x + indent, rowY, 20);
         }

         if(isItemMarked(menu, item)) {
            SpriteData.drawFrame(g, 240, 0, x, rowY - 1);
         }

         if(isItemToggle(menu, item)) {
            int toggleX = x + getMenuWidth(3, menu);
            this.drawText(g, isItemChecked(menu, item)?66:67, 3, toggleX, rowY - 1, 24);
         }
      }

   }

   /**
    * Writes back the visible count, height / 11 capped at the menu size; for example, height 60
    * gives 5 rows. Row r shows item r + scroll. Each label is the brand text, a space and the car
    * name, found by matching the item id against carNameIds.
    */
   public final void drawCarList(Graphics g, int x, int y, int height, short[] menu, int barWidth) {
      short selectedText = getSelectedItem(menu);
      menu[7] = (short)(height / 11);
      if(menu[7] > menu[0]) {
         menu[7] = menu[0];
      }

      // One pool buffer serves the whole loop and is released after it.
      TextBuffer text = obtainTextBuffer();

      for(int row = 0; row < menu[7]; ++row) {
         int item = row + menu[6];
         short car = this.findCar(menu[item + 8]);
         this.setText(text, this.carBrandIds[car]);
         appendText(text, " ");
         this.appendText(text, menu[item + 8]);
         int rowY;
         int barY = (rowY = y + row * 11) - 1;
         if(selectedText != menu[item + 8]) {
            drawText(text, 1, x, rowY, 20);
         } else {
            int labelY = barY + 1;
            this.drawHighlight(g, x - 2 - 2, barY, barWidth);
            drawText(text, 3, x + 2, labelY - 1, 20);
         }

         if(isItemToggle(menu, item)) {
            // The toggle column sits at 13/16 of the canvas width. For example, width 176 gives 88
            // + 44 + 11 = 143.
            int toggleX = (this.getWidth() >> 1) + (this.getWidth() >> 2) + (this.getWidth() >> 4);
            this.drawText(g, isItemChecked(menu, item)?66:67, 3, toggleX, rowY, 24);
         }
      }

      releaseTextBuffer(text);
   }

   /**
    * Draws a 3 px accent in colour 100 followed by a bar in colour 108, both 10 px tall.
    */
   public final void drawHighlight(Graphics g, int x, int y, int width) {
      SpriteData.setColorIndex(g, 100);
      g.fillRect(x, y, 3, 10);
      SpriteData.setColorIndex(g, 108);
      g.fillRect(x + 3, y, width, 10);
   }

   /**
    * Restarts the clock at 0; updateSelectionAnim moves the rectangle from start to end over
    * durationMs.
    */
   public static void startSelectionAnim(int startLeft, int startTop, int startRight, int startBottom, int endLeft, int endTop, int endRight, int endBottom, int durationMs) {
      fromLeft = startLeft;
      fromTop = startTop;
      fromRight = startRight;
      fromBottom = startBottom;
      toLeft = endLeft;
      toTop = endTop;
      toRight = endRight;
      toBottom = endBottom;
      animDuration = durationMs;
      animTime = 0;
   }

   public static boolean isSelectionAnimDone() {
      return animTime >= animDuration;
   }

   /**
    * Turns true 200 ms after isSelectionAnimDone, when updateSelectionAnim stops advancing the
    * clock.
    */
   public static boolean isSelectionAnimSettled() {
      return animTime >= animDuration + 200;
   }

   public static int getSelectionX() {
      return selLeft;
   }

   public static int getSelectionY() {
      return selTop;
   }

   public static int getSelectionWidth() {
      return selRight - selLeft;
   }

   public static int getSelectionHeight() {
      return selBottom - selTop;
   }

   /**
    * Starts from the current rectangle, so a new target can be set while an animation is running.
    */
   public final void animateSelectionTo(int left, int top, int right, int bottom, int durationMs) {
      startSelectionAnim(selLeft, selTop, selRight, selBottom, left, top, right, bottom, durationMs);
   }

   /**
    * Shrinks the rectangle toward its centre over 200 ms. For example, left 10, right 50, top 20
    * and bottom 40 collapse to the point 30, 30.
    */
   public final void collapseSelection(int durationMs) {
      int centerX = selLeft + selRight >> 1;
      int centerY = selTop + selBottom >> 1;
      startSelectionAnim(selLeft, selTop, selRight, selBottom, centerX, centerY, centerX, centerY, 200);
   }

   /**
    * Advances the clock and moves each edge linearly by the fraction FixedMath2.fraction gives for
    * animTime within 0..animDuration. animTime is clamped 200 ms past the end, so
    * isSelectionAnimSettled can turn true and the clock stops growing.
    */
   public static void updateSelectionAnim(int elapsedMs) {
      animTime += elapsedMs;
      int progress = FixedMath2.fraction(0, animDuration, animTime);
      selLeft = fromLeft + FixedMath2.mulFix16(progress, toLeft - fromLeft);
      selTop = fromTop + FixedMath2.mulFix16(progress, toTop - fromTop);
      selRight = fromRight + FixedMath2.mulFix16(progress, toRight - fromRight);
      selBottom = fromBottom + FixedMath2.mulFix16(progress, toBottom - fromBottom);
      if(animTime > animDuration + 200) {
         animTime = animDuration + 200;
      }

   }

   public static void setSelectionVisible(boolean visible) {
      selectionVisible = visible;
   }

   /**
    * Draws an L bracket in colour 81 at each corner: a 5 px horizontal stroke and a 4 px vertical
    * stroke, one pixel outside the left and top edges and on the right and bottom edges.
    */
   public static void drawCorners(Graphics g, int left, int top, int right, int bottom) {
      SpriteData.setColorIndex(g, 81);
      g.fillRect(left - 1, top - 1, 5, 1);
      g.fillRect(left - 1, top, 1, 4);
      g.fillRect(right - 4, top - 1, 5, 1);
      g.fillRect(right, top, 1, 4);
      g.fillRect(left - 1, bottom, 5, 1);
      g.fillRect(left - 1, bottom - 4, 1, 4);
      g.fillRect(right - 4, bottom, 5, 1);
      g.fillRect(right, bottom - 4, 1, 4);
   }

   /**
    * Font 3 line height plus 4, the same title bar height that openTextPage and drawPanel use.
    */
   public final int getTitleBarHeight() {
      return getLineHeight(3) + 4;
   }

   /**
    * The box is placed at 5, 5 with the given size. Text starts 2 px below the title bar and is
    * inset 2 px on each side. One line per page is kept free for the footer, and pageCount rounds
    * up; for example, 23 lines at 7 per page give 4 pages.
    */
   public final void openTextPage(int titleId, int textId, int x, int y, int width, int height) {
      this.pageTitle = titleId;
      this.boxX = 5;
      this.boxY = 5;
      this.boxWidth = width;
      this.boxHeight = height;
      this.textX = 7;
      this.textY = this.boxY + (getLineHeight(3) + 4) + 2;
      this.textWidth = width - 4;
      this.textHeight = height - (getLineHeight(3) + 4) - 4;
      this.wrapText(textId, 1, this.textWidth);
      this.linesPerPage = this.textHeight / getLineHeight(1) - 1;
      this.pageIndex = 0;
      this.pageCount = (wrappedLines[0] + this.linesPerPage - 1) / this.linesPerPage;
      if(this.pageNumberText == null || this.pageCountText == null) {
         this.pageNumberText = new TextBuffer(2, 0);
         this.pageCountText = new TextBuffer(2, 0);
      }

      this.formatNumber(this.pageIndex + 1, false, this.pageNumberText);
      this.formatNumber(this.pageCount, false, this.pageCountText);
   }

   /**
    * 32784 combines the LEFT game action with key 4, and 65600 combines the RIGHT game action with
    * key 6, as mapKey assigns them. The bits are cleared once used, so one press turns one page.
    * Nothing happens at the first or last page.
    */
   public final void handleTextPageKeys(int keys) {
      if((keys & 32784) != 0 && this.pageIndex > 0) {
         clearKeys(32784);
         --this.pageIndex;
         this.formatNumber(this.pageIndex + 1, false, this.pageNumberText);
      } else if((keys & 65600) != 0 && this.pageIndex < this.pageCount - 1) {
         clearKeys(65600);
         ++this.pageIndex;
         this.formatNumber(this.pageIndex + 1, false, this.pageNumberText);
      }

   }

   /**
    * Draws rowCount bands 11 px apart, switching between the two palette colours.
    */
   public static void drawStripes(Graphics g, int x, int y, int width, int rowHeight, int rowCount, int firstColor, int secondColor) {
      boolean useFirst = true;
      int rowY = y;

      for(int row = 0; row < rowCount; ++row) {
         SpriteData.setColorIndex(g, useFirst?firstColor:secondColor);
         g.fillRect(x, rowY, width, 11);
         useFirst = !useFirst;
         rowY += 11;
      }

   }

   /**
    * Fills the box with colour 98 and draws a colour 96 border. When a title is given, a separator
    * is drawn at the bottom of the title bar and the title is centred in font 3.
    */
   public final void drawPanel(Graphics g, int titleId, int x, int y, int width, int height) {
      int centerX = x + (width >> 1);
      SpriteData.setColorIndex(g, 98);
      g.fillRect(x, y, width, height);
      SpriteData.setColorIndex(g, 96);
      g.drawRect(x, y, width - 1, height - 1);
      if(titleId != -1) {
         g.fillRect(x, y + (getLineHeight(3) + 4) - 1, width - 1, 1);
         this.drawText(g, titleId, 3, centerX, y + 2, 17);
      }
   }

   /**
    * Lays out the footer from the text area's right edge leftward: next arrow, a page counter
    * about 10 px wide, previous arrow, then text 83 right-aligned. The footer uses the line
    * openTextPage kept free. Each arrow appears only when a page exists in that direction.
    */
   public final void drawTextPage(Graphics g) {
      int footerHeight = Math.max(getLineHeight(2) - getFontOffset(2), SpriteData.getFrameHeight(243, 0));
      int arrowWidth = SpriteData.getFrameWidth(243, 0);
      int nextArrowX;
      int pageNumberX;
      int prevArrowX;
      int labelX = (prevArrowX = (pageNumberX = (nextArrowX = this.textX + this.textWidth - 2 - arrowWidth) - 3 - 10) - 12 - 3 - 2) - arrowWidth - 3;
      int footerY;
      int arrowY = (footerY = this.textY + this.textHeight - footerHeight) + 1;
      this.drawPanel(g, this.pageTitle, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
      drawWrappedLines(1, this.textX, this.textY, 20, this.pageIndex * this.linesPerPage, this.linesPerPage);
      this.drawText(g, 83, 2, labelX, footerY, 24);
      if(this.pageIndex != 0) {
         SpriteData.drawFrame(g, 243, 0, prevArrowX, arrowY);
      }

      // The counter reads the page number, text 84 and the page count, built in a pool buffer that
      // is released after drawing.
      TextBuffer text = obtainTextBuffer();
      text.append(this.pageNumberText);
      this.appendText(text, 84);
      text.append(this.pageCountText);
      drawText(text, 2, pageNumberX, footerY, 17);
      releaseTextBuffer(text);
      if(this.pageIndex != this.pageCount - 1) {
         SpriteData.drawFrame(g, 244, 0, nextArrowX, arrowY);
      }
   }

   /**
    * Wraps the text to the canvas width minus 20, then fits whole lines into the space above the
    * soft key frame. For example, with lines of 12 px, a 14 px title line and 200 px available:
    * 200 - 25 - 12 - 12 = 151, which gives 12 lines, reduced to 11 because 7 px are left over.
    */
   public final void openPopup(int titleId, int textId) {
      this.popupTitle = titleId;
      this.wrapText(textId, 1, this.getWidth() - 20);
      int footerHeight = Math.max(getLineHeight(2) - getFontOffset(2), SpriteData.getFrameHeight(243, 0));
      int lineHeight = getLineHeight(1);
      int availableHeight = this.getHeight() - SpriteData.getFrameHeight(191, 0);
      int marginLineHeight = getLineHeight(1);
      int textHeight;
      int linesPerPage = (textHeight = availableHeight - (getLineHeight(3) + 2 + (marginLineHeight >> 1) + (marginLineHeight >> 2)) - footerHeight - lineHeight) / lineHeight;
      if(textHeight % lineHeight != 0) {
         --linesPerPage;
      }

      this.popupPage = 0;
      this.popupPageCount = (wrappedLines[0] + linesPerPage - 1) / linesPerPage;
      this.popupLinesPerPage = linesPerPage;
      if(this.popupPageText == null || this.popupPageCountText == null) {
         this.popupPageText = new TextBuffer(2, 0);
         this.popupPageCountText = new TextBuffer(2, 0);
      }

      this.formatNumber(this.popupPage + 1, false, this.popupPageText);
      this.formatNumber(this.popupPageCount, false, this.popupPageCountText);
      int width = this.getWidth() - 10;
      // The width leaves 10 px of margin plus 3 px of frame. One extra line is requested for the
      // footer, and setPopupSize may trim lines until the popup fits.
      this.setPopupSize(true, width + 2 + 1, this.popupLinesPerPage + 1, 1);
   }

   /**
    * Uses the same key bits as handleTextPageKeys and returns the new page index. The page counter
    * text is refreshed on every call.
    */
   public final int handlePopupKeys(int keys) {
      if((keys & 32784) != 0 && this.popupPage > 0) {
         clearKeys(32784);
         --this.popupPage;
      } else if((keys & 65600) != 0 && this.popupPage < this.popupPageCount - 1) {
         clearKeys(65600);
         ++this.popupPage;
      }

      this.formatNumber(this.popupPage + 1, false, this.popupPageText);
      return this.popupPage;
   }

   // shrinks the line count until the popup fits above the soft keys
   public final void setPopupSize(boolean unusedFlag, int width, int lineCount, int font) {
      // Height is the title font height plus 9, then the lines times the line height minus one
      // trailing gap, then 5 more. For example, 12 px fonts with a 2 px gap and 10 lines give 12 +
      // 9 + 118 + 5 = 144. The current size is set equal to the target, so the popup appears at
      // full size at once.
      int fontHeight = getFontHeight(1);
      int lineHeight;
      int lineGap = (lineHeight = getLineHeight(1)) - fontHeight;
      int height = this.getHeight();

      while(height >= this.getHeight() - SpriteData.getFrameHeight(191, 0)) {
         if((height = getFontHeight(3) + 4 + 1 + 4 + (lineCount * lineHeight - lineGap) + 4 + 1)
                 >= this.getHeight() - SpriteData.getFrameHeight(191, 0)) {
            --lineCount;
         }
      }

      // Stored in 16.16 form; the getters shift them back to pixels.
      this.popupTargetWidthFx = width << 16;
      this.popupTargetHeightFx = height << 16;
      this.popupFont = 1;
      this.popupWidthFx = this.popupTargetWidthFx;
      this.popupHeightFx = this.popupTargetHeightFx;
      this.popupLineHeightFx = getLineHeight(this.popupFont) << 16;
   }

   public final int getPopupHeight() {
      return this.popupTargetHeightFx >> 16;
   }

   public final int getPopupWidth() {
      return this.popupTargetWidthFx >> 16;
   }

   public final int getPopupFont() {
      return this.popupFont;
   }

   public final int getPopupCurrentWidth() {
      return this.popupWidthFx >> 16;
   }

   public final void drawPopupFrame(Graphics g, int titleId, int centerX, int centerY, int titleFont) {
      int width = this.popupWidthFx >> 16;
      int height = this.popupHeightFx >> 16;
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;
      int left = centerX - halfWidth;
      int top = centerY - halfHeight;
      // The outer rectangle lies 2 px outside the body on every side. Its corners get 6 px
      // brackets in colour 81.
      int outerLeft = left - 1 - 1;
      int outerTop = top - 1 - 1;
      int outerRight = left + width + 1 + 1;
      int outerBottom = top + height + 1 + 1;
      SpriteData.setColorIndex(g, 81);
      g.fillRect(outerLeft, outerTop, 6, 1);
      g.fillRect(outerLeft, outerTop, 1, 6);
      g.fillRect(outerRight - 6, outerTop, 6, 1);
      g.fillRect(outerRight - 1, outerTop, 1, 6);
      g.fillRect(outerLeft, outerBottom - 1, 6, 1);
      g.fillRect(outerLeft, outerBottom - 6, 1, 6);
      g.fillRect(outerRight - 6, outerBottom - 1, 6, 1);
      g.fillRect(outerRight - 1, outerBottom - 6, 1, 6);
      SpriteData.setColorIndex(g, 115);
      g.fillRect(left, top, width, height);
      // The title bar is the title font's height plus 4, or 0 when there is no title, and the body
      // starts below it.
      int titleHeight = 0;
      if(titleId != -1) {
         titleHeight = getFontHeight(titleFont) + 4;
      }

      int titleX = left + (width >> 1);
      int titleY = top + titleHeight - 2;
      int lineHeight = getLineHeight(this.popupFont);
      int bodyTop = top + titleHeight;
      if(titleId != -1) {
         SpriteData.setColorIndex(g, 114);
         g.fillRect(left, top, width, titleHeight);
         int titleSpace = width - 6;
         // the title scrolls in scroller row 1 when it is wider than the frame
         if(1 < scrollTextIds.length) {
            // A new title resets the row's timer and measures its width. A title wider than width
            // - 6 is drawn twice, 20 px apart, inside a clip of that width, so it loops without a
            // gap while updateScrollers advances the offset.
            if(scrollTextIds[1] != titleId) {
               scrollTimers[1] = 0L;
               scrollTextIds[1] = titleId;
               scrollTexts[1] = null;
               if(scrollTextIds[1] != -1) {
                  scrollTextWidths[1] = this.getTextWidth(titleId, titleFont);
                  scrollOffsets[1] = 0;
               }
            }

            if(scrollTextWidths[1] <= titleSpace) {
               this.drawText(g, titleId, titleFont, titleX, titleY, 65);
            } else {
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipWidth = g.getClipWidth();
               int clipHeight = g.getClipHeight();
               g.setClip(titleX - (titleSpace >> 1), clipY, titleSpace, clipHeight);
               this.drawText(g, scrollTextIds[1], titleFont, titleX - scrollOffsets[1], titleY, 65);
               this.drawText(g, scrollTextIds[1], titleFont, titleX - scrollOffsets[1] + scrollTextWidths[1] + 20, titleY, 65);
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }

      // Colour 113 lines mark the top edge and the title separator.
      SpriteData.setColorIndex(g, 113);
      g.fillRect(left, top, width, 1);
      g.fillRect(left, bodyTop, width, 1);
      // Stripes are clipped to the body. The first band is placed to cover the first text line,
      // and each step adds two line heights, so every other line is striped.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(left, top + titleHeight, width, height - titleHeight);
      int stripeY = top + titleHeight + 1 + 4 + getFontHeight(this.popupFont) - lineHeight + 1;
      SpriteData.setColorIndex(g, 117);

      for(; stripeY < top + height; stripeY = stripeY + lineHeight + (this.popupLineHeightFx >> 16)) {
         g.fillRect(left, stripeY, width, lineHeight);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      SpriteData.setColorIndex(g, 0);
      g.fillRect(left, top + height - 1, width, 1);
      // drawPopup reads these positions. Text starts 5 px below the title separator, and the
      // footer baseline sits 4 px above the bottom.
      this.popupContentX = left;
      this.popupContentY = top + titleHeight + 1 + 4;
      this.popupBottom = top + height - 4;
   }

   /**
    * Centres the frame 6 px above the middle of the screen. The footer is laid out from the right
    * like drawTextPage's, on the popupBottom baseline, with BASELINE|RIGHT (72) for the label and
    * BASELINE|HCENTER (65) for the counter.
    */
   public final void drawPopup(Graphics g) {
      int centerX = this.getWidth() >> 1;
      int centerY = (this.getHeight() >> 1) - 6;
      this.drawPopupFrame(g, this.popupTitle, centerX, centerY, 3);
      int linesPerPage = this.popupLinesPerPage;
      int textX = this.popupContentX + 5;
      int textY = this.popupContentY;
      int bottom = this.popupBottom;
      int width = this.popupWidthFx >> 16;
      int arrowWidth = SpriteData.getFrameWidth(243, 0);
      int arrowY = bottom + 2 - getFontHeight(2);
      int nextArrowX;
      int pageNumberX;
      int prevArrowX;
      int labelX = (prevArrowX = (pageNumberX = (nextArrowX = textX + width - arrowWidth - 10) - 10 - 2) - arrowWidth - 10 - 2) - arrowWidth - 2;
      drawWrappedLines(1, textX, textY, 20, this.popupPage * linesPerPage, linesPerPage);
      this.drawText(g, 83, 2, labelX, bottom, 72);
      if(this.popupPage != 0) {
         SpriteData.drawFrame(g, 243, 0, prevArrowX, arrowY);
      }

      TextBuffer text = obtainTextBuffer();
      text.append(this.popupPageText);
      this.appendText(text, 84);
      text.append(this.popupPageCountText);
      drawText(text, 2, pageNumberX, bottom, 65);
      releaseTextBuffer(text);
      if(this.popupPage != this.popupPageCount - 1) {
         SpriteData.drawFrame(g, 244, 0, nextArrowX, arrowY);
      }
   }

   /**
    * Converts a top-left position into the centre that drawPopupFrame expects. The title is always
    * drawn in font 3.
    */
   public final void drawPopupFrameAt(Graphics g, int titleId, int x, int y, int titleFont) {
      this.drawPopupFrame(g, titleId, x + (this.popupWidthFx >> 16 >> 1), y + (this.popupHeightFx >> 16 >> 1), 3);
   }

   /**
    * Frames 191 and 192 form the key backgrounds at the bottom-left and bottom-right corners, and
    * a frame of 190 chosen by softKeyFrame is the label on each side. A side whose mask maps to -1
    * is not drawn at all.
    */
   public final void drawSoftKeys(Graphics g) {
      int leftFrame = softKeyFrame(leftSoftKeyMask);
      int rightFrame = softKeyFrame(rightSoftKeyMask);
      int width = this.getWidth();
      int height = this.getHeight();
      int halfKeyWidth = SpriteData.getFrameWidth(191, 0) >> 1;
      int rightKeyX = width - halfKeyWidth;
      if(leftFrame != -1) {
         SpriteData.drawFrame(g, 191, 0, 0, height);
         SpriteData.drawFrame(g, 190, leftFrame, halfKeyWidth - 2, height);
      }

      if(rightFrame != -1) {
         SpriteData.drawFrame(g, 192, 0, width, height);
         SpriteData.drawFrame(g, 190, rightFrame, rightKeyX + 2, height);
      }

   }

   public final void drawLoading(Graphics g, int percent) {
      this.drawLoading(g, percent, 0);
   }

   /**
    * Clears the screen with colour 0 and draws frame 230 at the centre, shifted down by offsetY.
    * Anchors 0, 1 and 2 of that frame give the caption position and the bar's two corners. The
    * filled part, percent of the bar width, is tiled with frame 231 every width - 2 px and clipped
    * to the bar; for example, a 100 px bar at 45 percent fills 45 px.
    */
   public final void drawLoading(Graphics g, int percent, int offsetY) {
      int width = this.getWidth();
      int height = this.getHeight();
      int centerX = width >> 1;
      int centerY = (height >> 1) + offsetY;
      int[] anchor = pointBuffer;
      SpriteData.setColorIndex(g, 0);
      g.fillRect(0, 0, width, height);
      SpriteData.drawFrame(g, 230, 0, centerX, centerY);
      SpriteData.findAnchor(anchor, 230, 0, 0);
      this.drawText(g, 39, 0, centerX + anchor[0], centerY + anchor[1], 17);
      SpriteData.findAnchor(anchor, 230, 0, 1);
      int barX = centerX + anchor[0];
      int barY = centerY + anchor[1];
      SpriteData.findAnchor(anchor, 230, 0, 2);
      int barWidth = centerX + anchor[0] - barX;
      int barHeight = centerY + anchor[1] - barY;
      int filledWidth = barWidth * percent / 100;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(barX, barY, barWidth + 1, barHeight + 1);
      int tileWidth;
      // One tile is placed just left of the bar start, so the clipped bar shows its leading edge
      // even at 0 percent.
      SpriteData.drawFrame(g, 231, 0, barX - (tileWidth = SpriteData.getFrameWidth(231, 0) - 2), barY);

      for(int offset = 0; offset < filledWidth; offset += tileWidth) {
         SpriteData.drawFrame(g, 231, 0, barX + offset, barY);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Layout: a zone count, then per zone four int bounds and a point count, then per point three
    * ints and one byte. The fields are assigned only after the whole table parses.
    */
   private void loadZones() {
      try {
         InputStream in = this.resources.openResource(139);
         DataInputStream data = new DataInputStream(in);
         byte zoneCount = data.readByte();
         int[][] bounds = new int[zoneCount][4];
         int[][][] points = new int[zoneCount][][];

         for(byte zone = 0; zone < zoneCount; ++zone) {
            bounds[zone][0] = data.readInt();
            bounds[zone][1] = data.readInt();
            bounds[zone][2] = data.readInt();
            bounds[zone][3] = data.readInt();
            byte pointCount = data.readByte();
            points[zone] = new int[pointCount][4];

            for(byte point = 0; point < pointCount; ++point) {
               points[zone][point][0] = data.readInt();
               points[zone][point][1] = data.readInt();
               points[zone][point][2] = data.readInt();
               points[zone][point][3] = data.readByte();
            }
         }

         data.close();
         this.zoneBounds = bounds;
         this.zonePoints = points;
      } catch (IOException e) {
         ;
      }

   }

   public final int[] getZoneBounds(int zone) {
      return this.zoneBounds[zone];
   }

   public final int[][] getZonePoints(int zone) {
      return this.zonePoints[zone];
   }

   /**
    * Layout per car: brand, name and description id bytes; two int image masks; body, detail,
    * shadow and icon id bytes; nine angle sprite bytes and nine angle shadow bytes; two spin id
    * bytes; the price, upgrade price factor and flags as ints; four bound ints; power, grip, brake
    * and weight ints; then a gear count followed by a ratio and a top speed per gear.
    */
   private void loadCars() {
      try {
         InputStream in = this.resources.openResource(2);
         DataInputStream data = new DataInputStream(in);
         int carCount = data.readUnsignedByte();
         data.close();
         System.gc();
         short[] brandIds = new short[carCount];
         short[] nameIds = new short[carCount];
         short[] descIds = new short[carCount];
         int[] imageMasks = new int[carCount];
         int[] secondImageMasks = new int[carCount];
         short[] bodyIds = new short[carCount];
         short[] detailIds = new short[carCount];
         short[] shadowIds = new short[carCount];
         short[] iconIds = new short[carCount];
         short[][] angleSprites = new short[carCount][];
         short[][] angleShadows = new short[carCount][];
         short[] spinIdsA = new short[carCount];
         short[] spinIdsB = new short[carCount];
         int[] prices = new int[carCount];
         int[] upgradePriceFactors = new int[carCount];
         int[] flags = new int[carCount];
         int[][] bounds = new int[carCount][];
         int[] heights = new int[carCount];
         int[] widths = new int[carCount];
         int[] powers = new int[carCount];
         int[] grips = new int[carCount];
         int[] brakes = new int[carCount];
         int[] weights = new int[carCount];
         byte[] gearCounts = new byte[carCount];
         int[][] gearRatios = new int[carCount][];
         int[][] gearStartSpeeds = new int[carCount][];
         int[][] gearSpeeds = new int[carCount][];
         in = this.resources.openResource(2);
         data = new DataInputStream(in);
         int readCount = data.readUnsignedByte();

         for(int car = 0; car < readCount; ++car) {
            brandIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            nameIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            descIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            imageMasks[car] = data.readInt();
            secondImageMasks[car] = data.readInt();
            bodyIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            detailIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            shadowIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            iconIds[car] = CarIdTable.carIds[data.readUnsignedByte()];
            short[] sprites = new short[9];

            for(int i = 0; i < 9; ++i) {
               sprites[i] = CarIdTable.carIds[data.readUnsignedByte()];
            }

            angleSprites[car] = sprites;
            short[] shadows = new short[9];

            for(int i = 0; i < 9; ++i) {
               shadows[i] = CarIdTable.carIds[data.readUnsignedByte()];
            }

            angleShadows[car] = shadows;
            spinIdsA[car] = CarIdTable.carIds[data.readUnsignedByte()];
            spinIdsB[car] = CarIdTable.carIds[data.readUnsignedByte()];
            prices[car] = data.readInt();
            upgradePriceFactors[car] = data.readInt();
            flags[car] = data.readInt();
            int[] box = new int[4];

            for(int i = 0; i < 4; ++i) {
               // Each bound is scaled by 78643 through mulFix16 before the width and height are
               // taken from it.
               box[i] = FixedMath2.mulFix16(data.readInt(), 78643);
            }

            bounds[car] = box;
            heights[car] = box[3] - box[1];
            widths[car] = box[2] - box[0];
            powers[car] = data.readInt();
            grips[car] = data.readInt();
            brakes[car] = data.readInt();
            weights[car] = data.readInt();
            byte gearCount = data.readByte();
            gearCounts[car] = gearCount;
            gearRatios[car] = new int[gearCount];
            gearStartSpeeds[car] = new int[gearCount];
            gearSpeeds[car] = new int[gearCount];

            for(int gear = 0; gear < gearCount; ++gear) {
               gearRatios[car][gear] = data.readInt();
               gearSpeeds[car][gear] = data.readInt();
               // First gear starts from 0. Each later gear starts at the previous gear's top speed
               // scaled by 54591.
               if(gear == 0) {
                  gearStartSpeeds[car][gear] = 0;
               } else {
                  gearStartSpeeds[car][gear] = FixedMath2.mulFix16(gearSpeeds[car][gear - 1], 54591);
               }
            }
         }

         data.close();
         // The fields are assigned only after every car has parsed. A failed read leaves them
         // unset, and resetProgress needs carNameIds and carPrices.
         this.carBrandIds = brandIds;
         this.carNameIds = nameIds;
         this.carDescIds = descIds;
         this.carImageMasks = imageMasks;
         this.carSecondImageMasks = secondImageMasks;
         this.carBodyIds = bodyIds;
         this.carDetailIds = detailIds;
         this.carShadowIds = shadowIds;
         this.carIconIds = iconIds;
         this.carAngleSprites = angleSprites;
         this.carAngleShadows = angleShadows;
         this.carSpinIdsA = spinIdsA;
         this.carSpinIdsB = spinIdsB;
         this.carPrices = prices;
         this.carUpgradePriceFactors = upgradePriceFactors;
         this.carFlags = flags;
         this.carBounds = bounds;
         this.carHeights = heights;
         this.carWidths = widths;
         this.carPowers = powers;
         this.carGrips = grips;
         this.carBrakes = brakes;
         this.carWeights = weights;
         this.carGearCounts = gearCounts;
         this.carGearRatios = gearRatios;
         this.carGearStartSpeeds = gearStartSpeeds;
         this.carGearSpeeds = gearSpeeds;
      } catch (Exception e) {
         ;
      }

   }

   public final int getCarCount() {
      return this.carNameIds.length;
   }

   public final short getCarNameId(int car) {
      return this.carNameIds[car];
   }

   public final short getCarDescId(int car) {
      return this.carDescIds[car];
   }

   /**
    * Each stage has two candidate event types: stages 0 and 2 use 1 and 3, stage 1 uses 2 and 4,
    * stage 3 uses 1 and 2, and other stages use 0 twice. A coin flip picks which to try first. The
    * first event of that type is returned, otherwise the first of the other type, otherwise -1.
    */
   public final int pickEventSlot(int stage) {
      int firstType;
      int secondType;
      switch (stage) {
         case 0:
         case 2:
            firstType = 1;
            secondType = 3;
            break;
         case 1:
            firstType = 2;
            secondType = 4;
            break;
         case 3:
            firstType = 1;
            secondType = 2;
            break;
         default:
            firstType = 0;
            secondType = 0;
            break;
      }

      boolean tryFirst = this.randomInt(0, 99) < 50;
      byte[] types = this.eventTypes[stage];

      for(int tries = 2; tries > 0; --tries) {
         int wanted;
         if(tryFirst) {
            wanted = firstType;
         } else {
            wanted = secondType;
         }

         for(int event = 0; event < types.length; ++event) {
            if(types[event] == wanted) {
               return event;
            }
         }

         tryFirst = !tryFirst;
      }

      return -1;
   }

   /**
    * Linear search of carNameIds; returns -1 when no car has that name id.
    */
   public final byte findCar(short nameId) {
      int carCount = this.carNameIds.length;

      for(byte car = 0; car != carCount; ++car) {
         if(this.carNameIds[car] == nameId) {
            return car;
         }
      }

      return -1;
   }

   public final int getCarPrice(int car) {
      return this.carPrices[car];
   }

   public final int getCarUpgradePriceFactor(int car) {
      return this.carUpgradePriceFactors[car];
   }

   /**
    * Counts the cars whose flags have bit 1 set.
    */
   public final int countFlaggedCars() {
      int count = 0;

      for(int car = 0; car < this.carFlags.length; ++car) {
         if(this.hasCarFlag(car, 1)) {
            ++count;
         }
      }

      return count;
   }

   private boolean hasCarFlag(int car, int flag) {
      return (this.carFlags[car] & flag) != 0;
   }

   /**
    * Wraps the index before reading, so the list repeats in the same order.
    */
   public final int nextShuffledCar() {
      this.shuffleIndex %= shuffledCars.length;
      return shuffledCars[this.shuffleIndex++];
   }

   public static int[] getShuffledCars() {
      return shuffledCars;
   }

   /**
    * Collects every car whose flags have bit 8 into a pool, then makes 128 swaps between two
    * random positions; draws that hit the same position swap nothing. The front of the pool is
    * copied into shuffledCars, whose length is fixed at the top.
    */
   public final void shuffleCars() {
      shuffledCars = new int[1];
      int carCount = this.carNameIds.length;
      int poolSize = 0;

      for(int i = 0; i < carCount; ++i) {
         if(this.hasCarFlag(i, 8)) {
            ++poolSize;
         }
      }

      int[] pool = new int[poolSize];
      int filled = 0;

      for(int i = 0; i < carCount; ++i) {
         if(this.hasCarFlag(i, 8)) {
            pool[filled] = i;
            ++filled;
         }
      }

      for(int i = 0; i < 128; ++i) {
         int first = this.randomInt(0, pool.length - 1);
         int second = this.randomInt(0, pool.length - 1);
         if(first != second) {
            int swapped = pool[first];
            pool[first] = pool[second];
            pool[second] = swapped;
         }
      }

      for(int i = 0; i < shuffledCars.length; ++i) {
         shuffledCars[i] = pool[i];
      }
   }

   public final short getCarBodyId(int car) {
      return this.carBodyIds[car];
   }

   public final short getCarDetailId(int car) {
      return this.carDetailIds[car];
   }

   /**
    * Only kinds 10 and 11 have a sprite, and mirrored chooses between two ids; every other kind
    * gives -1.
    */
   public static short getObjectSpriteId(int kind, boolean mirrored) {
      switch (kind) {
         case 8:
         case 9:
            return -1;
         case 10:
            if(mirrored) {
               return 152;
            }

            return 153;
         case 11:
            if(mirrored) {
               return 180;
            }

            return 179;
         default:
            return -1;
      }
   }

   public final short getCarShadowId(int car) {
      return this.carShadowIds[car];
   }

   public final short getCarIconId(int car) {
      return this.carIconIds[car];
   }

   public final short[] getCarAngleSprites(int car) {
      return this.carAngleSprites[car];
   }

   /**
    * Widened to long before the shift, so the bits moved past bit 31 are kept.
    */
   public final long getCarImageMask(int car) {
      return (long)this.carImageMasks[car] << 28;
   }

   public final long getCarSecondImageMask(int car) {
      return (long)this.carSecondImageMasks[car] << 28;
   }

   public final short[] getCarAngleShadows(int car) {
      return this.carAngleShadows[car];
   }

   public final short getCarSpinIdA(int car) {
      return this.carSpinIdsA[car];
   }

   public final short getCarSpinIdB(int car) {
      return this.carSpinIdsB[car];
   }

   public final int[] getCarBounds(int car) {
      return this.carBounds[car];
   }

   public final int getCarWidth(int car) {
      return this.carWidths[car];
   }

   public final int getCarHeight(int car) {
      return this.carHeights[car];
   }

   public final int getCarPower(int car) {
      return this.carPowers[car];
   }

   public final byte getGearCount() {
      return this.carGearCounts[this.selectedCar];
   }

   public final byte getCarGearCount(int car) {
      return this.carGearCounts[car];
   }

   /**
    * Returns the ratio of gear 0.
    */
   public final int getCarFirstGearRatio(int car, byte gear) {
      return this.carGearRatios[car][0];
   }

   public final int[] getCarGearRatios(int car) {
      return this.carGearRatios[car];
   }

   public final int[] getCarGearStartSpeeds(int car) {
      return this.carGearStartSpeeds[car];
   }

   public final int[] getCarGearSpeeds(int car) {
      return this.carGearSpeeds[car];
   }

   public final int getCarGearSpeed(int car, byte gear) {
      return this.carGearSpeeds[car][gear];
   }

   /**
    * Layout: an extras count, then per extra a short index into ExtraIdTable.extraIds, a type
    * byte, a count short and an int value. The arrays are assigned before reading, so they fill
    * entry by entry.
    */
   private void loadExtras() {
      try {
         InputStream in = this.resources.openResource(91);
         DataInputStream data = new DataInputStream(in);
         byte count = data.readByte();
         data.close();
         System.gc();
         this.extraTextIds = new short[count];
         this.extraTypes = new short[count];
         this.extraCounts = new short[count];
         this.extraValues = new int[count];
         in = this.resources.openResource(91);
         data = new DataInputStream(in);
         byte readCount = data.readByte();

         for(int extra = 0; extra < readCount; ++extra) {
            this.extraTextIds[extra] = ExtraIdTable.extraIds[data.readShort()];
            this.extraTypes[extra] = data.readByte();
            this.extraCounts[extra] = data.readShort();
            this.extraValues[extra] = data.readInt();
         }
         data.close();
      } catch (Exception e) {
         ;
      }
   }

   public final int getExtraType(int extra) {
      return this.extraTypes[extra];
   }

   public final int getExtraCount(int extra) {
      return this.extraCounts[extra];
   }

   public final int getExtraValue(int extra) {
      return this.extraValues[extra];
   }

   public final int getSelectedCar() {
      return this.selectedCar;
   }

   public final void setSelectedCar(int car) {
      this.selectedCar = car;
   }

   /**
    * Reads the count, then reopens the resource for the full pass after allocating the top-level
    * arrays. Each stage's row arrays are created just before that stage's events are read.
    */
   private void loadStages() {
      try {
         InputStream in = this.resources.openResource(67);
         DataInputStream data = new DataInputStream(in);
         byte count = data.readByte();
         this.stageCount = count;
         data.close();
         System.gc();
         this.stageTextIds = new short[count];
         this.stageParams = new int[count];
         this.stageEventCounts = new byte[count];
         this.eventTypes = new byte[count][];
         this.eventTextIds = new byte[count][];
         this.eventLaps = new byte[count][];
         this.eventRewards = new int[count][];
         this.eventTracks = new short[count][];
         this.eventTargets = new int[count][];
         this.eventLimits = new int[count][];
         this.eventTrafficDensities = new int[count][];
         this.eventMaxTraffic = new byte[count][];
         this.eventDifficulties = new byte[count][];
         this.eventOpponentCars = new int[count][][];
         this.eventPairs = new short[count][][][][];
         in = this.resources.openResource(67);
         data = new DataInputStream(in);
         data.readByte();

         for(int stage = 0; stage < count; ++stage) {
            // Per stage: a name byte mapped through LookupTables.nameTextIds, an int parameter and
            // the event count.
            this.stageTextIds[stage] = LookupTables.nameTextIds[data.readByte()];
            this.stageParams[stage] = data.readInt();
            byte eventCount = data.readByte();
            this.stageEventCounts[stage] = eventCount;
            this.eventTypes[stage] = new byte[eventCount];
            this.eventTextIds[stage] = new byte[eventCount];
            this.eventLaps[stage] = new byte[eventCount];
            this.eventRewards[stage] = new int[eventCount];
            this.eventTracks[stage] = new short[eventCount];
            this.eventTargets[stage] = new int[eventCount];
            this.eventLimits[stage] = new int[eventCount];
            this.eventTrafficDensities[stage] = new int[eventCount];
            this.eventMaxTraffic[stage] = new byte[eventCount];
            this.eventDifficulties[stage] = new byte[eventCount];
            this.eventOpponentCars[stage] = new int[eventCount][];
            this.eventPairs[stage] = new short[eventCount][][][];

            for(int event = 0; event < eventCount; ++event) {
               // Per event: type, a text byte mapped and narrowed to a byte, laps, reward, a short
               // that is read and discarded, track, target, limit, traffic density, max traffic
               // and difficulty, in that order.
               this.eventTypes[stage][event] = data.readByte();
               this.eventTextIds[stage][event] = (byte)LookupTables.nameTextIds[data.readByte()];
               this.eventLaps[stage][event] = data.readByte();
               this.eventRewards[stage][event] = data.readInt();
               data.readShort();
               this.eventTracks[stage][event] = data.readShort();
               this.eventTargets[stage][event] = data.readInt();
               this.eventLimits[stage][event] = data.readInt();
               this.eventTrafficDensities[stage][event] = data.readInt();
               this.eventMaxTraffic[stage][event] = data.readByte();
               this.eventDifficulties[stage][event] = data.readByte();
               this.eventPairs[stage][event] = new short[5][][];
               // Each group names one of the five slots and lists pairs of a portrait frame byte
               // and a story text byte, mapped through LookupTables. Slots without a group stay
               // null.
               byte groupCount = data.readByte();

               for(int i = 0; i < groupCount; ++i) {
                  byte slot = data.readByte();
                  byte pairCount = data.readByte();
                  this.eventPairs[stage][event][slot] = new short[pairCount][];

                  for(int pair = 0; pair < pairCount; ++pair) {
                     this.eventPairs[stage][event][slot][pair] = new short[2];
                     this.eventPairs[stage][event][slot][pair][0] = LookupTables.portraitFrameIds[data.readByte()];
                     this.eventPairs[stage][event][slot][pair][1] = LookupTables.storyTextIds[data.readByte()];
                  }
               }

               // Opponent car bytes are mapped through LookupTables.opponentCars.
               byte opponentCount = data.readByte();
               this.eventOpponentCars[stage][event] = new int[opponentCount];

               for(int i = 0; i < opponentCount; ++i) {
                  this.eventOpponentCars[stage][event][i] = LookupTables.opponentCars[data.readByte()];
               }
            }
         }
         data.close();
      } catch (Exception e) {
         ;
      }
   }

   public final byte getStageCount() {
      return this.stageCount;
   }

   public final byte getLastStageIndex() {
      return (byte)(this.stageCount - 1);
   }

   public final short getStageTextId(int stage) {
      return this.stageTextIds[stage];
   }

   public final byte getStageEventCount(int stage) {
      return this.stageEventCounts[stage];
   }

   public final byte getEventType(int stage, int event) {
      return this.eventTypes[stage][event];
   }

   /**
    * Maps event types 0 to 6 to their label texts; any other type gives text 2.
    */
   public static short getEventTypeTextId(int type) {
      switch (type) {
         case 0:
            return 169;
         case 1:
            return 170;
         case 2:
            return 176;
         case 3:
            return 171;
         case 4:
            return 172;
         case 5:
            return 174;
         case 6:
            return 173;
         default:
            return 2;
      }
   }

   public final byte getEventTextId(int stage, int event) {
      return this.eventTextIds[stage][event];
   }

   public final byte getEventLaps(int stage, int event) {
      return this.eventLaps[stage][event];
   }

   // completed events pay a quarter of the reward
   public final int getEventReward(int stage, int event) {
      // 16384 is a quarter of 65536, so for example a reward of 8000 becomes 2000.
      if(eventDone[stage][event]) {
         return FixedMath2.mulFix16(this.eventRewards[stage][event], 16384);
      }

      return this.eventRewards[stage][event];
   }

   public final short getEventTrack(int stage, int event) {
      return this.eventTracks[stage][event];
   }

   /**
    * The current-event getters read the stage and event that startEvent last stored.
    */
   public final byte getCurrentEventType() {
      return this.getEventType(this.stageIndex, this.eventIndex);
   }

   public final short getCurrentEventTrack() {
      return this.eventTracks[this.stageIndex][this.eventIndex];
   }

   public final int getCurrentEventTarget() {
      return this.eventTargets[this.stageIndex][this.eventIndex];
   }

   public final int getCurrentEventLimit() {
      return this.eventLimits[this.stageIndex][this.eventIndex];
   }

   public final int getCurrentEventTraffic() {
      return this.eventTrafficDensities[this.stageIndex][this.eventIndex];
   }

   public final int getCurrentEventMaxTraffic() {
      return this.eventMaxTraffic[this.stageIndex][this.eventIndex];
   }

   public final int getCurrentEventDifficulty() {
      return this.eventDifficulties[this.stageIndex][this.eventIndex];
   }

   public final int[] getCurrentEventCars() {
      return this.eventOpponentCars[this.stageIndex][this.eventIndex];
   }

   public final short[][][] getCurrentEventPairs() {
      return this.eventPairs[this.stageIndex][this.eventIndex];
   }

   /**
    * Records the mode, stage and event, and copies the selected car's stats, so selectedCar must
    * be set first. In a career race (mode 3) power takes the type 2 upgrade factor, gear ratios
    * type 1, gear top speeds type 0, and boost type 3, all through mulFix16. Other modes keep the
    * base stats and use the first boost level.
    */
   public final void startEvent(int mode, int stage, int event) {
      this.raceMode = mode;
      this.stageIndex = (byte)stage;
      this.eventIndex = (byte)event;
      this.power = this.carPowers[this.selectedCar];
      this.grip = this.carGrips[this.selectedCar];
      this.brake = this.carBrakes[this.selectedCar];
      this.weight = this.carWeights[this.selectedCar];
      // Copies, because the career scaling below writes into these arrays.
      this.gearRatios = copyOf(this.carGearRatios[this.selectedCar]);
      this.gearStartSpeeds = this.carGearStartSpeeds[this.selectedCar];
      this.gearSpeeds = copyOf(this.carGearSpeeds[this.selectedCar]);
      this.boostFactor = 65536;
      if(this.isCareerRace()) {
         this.power = FixedMath2.mulFix16(this.power, this.selectedUpgradeFactor(2));
         int ratioFactor = this.selectedUpgradeFactor(1);
         int speedFactor = this.selectedUpgradeFactor(0);
         byte gearCount = this.getGearCount();

         for(int gear = 0; gear < gearCount; ++gear) {
            this.gearRatios[gear] = FixedMath2.mulFix16(this.gearRatios[gear], ratioFactor);
            this.gearSpeeds[gear] = FixedMath2.mulFix16(this.gearSpeeds[gear], speedFactor);
         }

         this.boostFactor = this.selectedUpgradeFactor(3);
         return;
      }

      this.boostFactor = upgradeFactor(3, 1);
   }

   public final int getPower() {
      return this.power;
   }

   public final int getGrip() {
      return this.grip;
   }

   public final int getBrake() {
      return this.brake;
   }

   public final int getWeight() {
      return this.weight;
   }

   public final int getBoostUpgradeLevel() {
      return carUpgrades[this.selectedCar][3];
   }

   public final int getBoostFactor() {
      return this.boostFactor;
   }

   public final int[] getGearRatios() {
      return this.gearRatios;
   }

   public final int[] getGearStartSpeeds() {
      return this.gearStartSpeeds;
   }

   public final int[] getGearSpeeds() {
      return this.gearSpeeds;
   }

   /**
    * Factor for the selected car's bought level of this upgrade type.
    */
   private int selectedUpgradeFactor(int type) {
      return this.carUpgradeFactor(type, this.selectedCar);
   }

   public final int carUpgradeFactor(int type, int car) {
      return upgradeFactor(type, carUpgrades[car][type]);
   }

   // 16.16 factor for an upgrade level; level 0 means no change
   public static int upgradeFactor(int type, int level) {
      // For example, level 2 reads upgradeFactors[type][1].
      if(level > 0) {
         return upgradeFactors[type][level - 1];
      }

      return 65536;
   }

   public final boolean isCareerRace() {
      return this.raceMode == 3;
   }

   public final boolean isQuickRace() {
      return this.raceMode == 0;
   }

   public final byte getStageIndex() {
      return this.stageIndex;
   }

   public final byte getEventIndex() {
      return this.eventIndex;
   }

   /**
    * Passes 0 for the x and z components, so only y reaches Matrix4.rotate.
    */
   public static void rotateMatrix(Matrix4 matrix, int angle, int x, int y, int z) {
      matrix.rotate(angle, 0, y, 0);
   }

   /**
    * Passes 0 for y, so the translation stays in the x-z plane.
    */
   public static void translateMatrix(Matrix4 matrix, int x, int y, int z) {
      matrix.translate(x, 0, z);
   }

   public static void scaleMatrix(Matrix4 matrix, int x, int y, int z) {
      matrix.scale(x, y, z);
   }

   public static void transformVector(Matrix4 matrix, int[] vector) {
      matrix.transform(vector);
   }

   // menu layout: [0] size, [1] unused marker, [2] toggle bits, [3] checked bits,
   // [4] marked bits, [5] selection, [6] scroll, [7] visible count, [8..] item ids
   public static short[] createMenu(int capacity) {
      // The eight header shorts come before the items, so capacity is the number of items. The bit
      // masks are shorts, so items at positions above 15 cannot carry toggle, checked or marked
      // bits.
      return new short[capacity + 8];
   }

   /**
    * The checked bits in menu[3] are left as they are.
    */
   public static void resetMenu(short[] menu, int unused) {
      menu[1] = -1;
      menu[0] = 0;
      menu[5] = 0;
      menu[6] = 0;
      menu[7] = 0;
      menu[2] = 0;
      menu[4] = 0;
   }

   public static void addPlainMenuItem(short[] menu, int textId) {
      addMenuItem(menu, textId, false, false);
   }

   /**
    * Appends at index menu[0]. A toggle item sets its bit in menu[2] and its checked state; a
    * plain item clears its toggle bit. The caller must stay within the capacity given to
    * createMenu.
    */
   public static void addMenuItem(short[] menu, int textId, boolean toggle, boolean checked) {
      short index = menu[0];
      menu[index + 8] = (short)textId;
      if(toggle) {
         menu[2] |= 1 << index;
         setItemChecked(menu, index, checked);
      } else {
         menu[2] &= 0xffff ^ 1 << index;
      }

      ++menu[0];
   }

   public static short getMenuSize(short[] menu) {
      return menu[0];
   }

   public static short getMenuVisibleCount(short[] menu) {
      return menu[7];
   }

   /**
    * Reads the static instance, so create must have run. Returns the widest item in font 3, plus
    * the wider of texts 66 and 67 and 5 px when any item is a toggle. For example, items of 40 and
    * 55 px with a 20 px state text give 55 + 25 = 80.
    */
   public static int getMenuWidth(int font, short[] menu) {
      AppEngine engine = instance;
      int checkedWidth = engine.getTextWidth(66, 3);
      int uncheckedWidth = engine.getTextWidth(67, 3);
      int stateWidth;
      if(checkedWidth > uncheckedWidth) {
         stateWidth = checkedWidth;
      } else {
         stateWidth = uncheckedWidth;
      }

      int stateColumn = stateWidth + 5;
      int width = 0;

      for(int index = menu[0] - 1; index >= 0; --index) {
         int itemWidth;
         if((itemWidth = engine.getTextWidth(menu[index + 8], 3)) > width) {
            width = itemWidth;
         }
      }

      if(menu[2] != 0) {
         width += stateColumn;
      }

      return width;
   }

   public static short getMenuSelection(short[] menu) {
      return menu[5];
   }

   /**
    * Returns the text id of the selected item, not its index.
    */
   public static short getSelectedItem(short[] menu) {
      return menu[8 + menu[5]];
   }

   public static void setMenuSelection(short[] menu, short selection) {
      menu[5] = selection;
   }

   public static void setMenuVisibleCount(short[] menu, int count) {
      menu[7] = (short)count;
   }

   public static void setMenuScroll(short[] menu, short scroll) {
      menu[6] = scroll;
   }

   /**
    * Searches from the last item back, so with duplicate ids the last match is selected. An id
    * that is not found selects 0.
    */
   public static void selectMenuItem(short[] menu, short textId) {
      for(int index = menu[0] - 1; index >= 0; --index) {
         if(menu[index + 8] == textId) {
            menu[5] = (short)index;
            return;
         }
      }

      menu[5] = 0;
   }

   /**
    * Wraps to 0 after the last item and moves the scroll so the selection stays inside the visible
    * window. For example, with 4 visible rows and scroll 0, going from 3 to 4 sets scroll to 1,
    * and going from the last item to 0 sets scroll back to 0.
    */
   public static void menuNext(short[] menu) {
      menu[5] = (short)((menu[5] + 1) % menu[0]);
      if(menu[5] >= menu[6] + menu[7]) {
         menu[6] = (short)(menu[5] - menu[7] + 1);
      }

      if(menu[5] < menu[6]) {
         menu[6] = menu[5];
      }
   }

   /**
    * Wraps from 0 to the last item. Adding menu[0] before subtracting keeps the remainder
    * non-negative, and the scroll is adjusted as in menuNext.
    */
   public static void menuPrevious(short[] menu) {
      menu[5] = (short)((menu[5] + menu[0] - 1) % menu[0]);
      if(menu[5] < menu[6]) {
         menu[6] = menu[5];
      }

      if(menu[5] >= menu[6] + menu[7]) {
         menu[6] = (short)(menu[5] - menu[7] + 1);
      }
   }

   private static boolean isItemToggle(short[] menu, int index) {
      return (menu[2] & 1 << index) != 0;
   }

   /**
    * Clearing uses XOR only when the bit is set, so it always ends cleared.
    */
   public static void setItemChecked(short[] menu, int index, boolean checked) {
      if(checked) {
         menu[3] |= 1 << index;
         return;
      }

      if(isItemChecked(menu, index)) {
         menu[3] ^= 1 << index;
      }
   }

   private static boolean isItemMarked(short[] menu, int index) {
      return (menu[4] & 1 << index) != 0;
   }

   public static boolean isItemChecked(short[] menu, int index) {
      return (menu[3] & 1 << index) != 0;
   }

   public final int getPopupContentX() {
      return this.popupContentX;
   }

   public final int getPopupContentY() {
      return this.popupContentY;
   }

   /**
    * Returns stageOpen.length when no stage flag is still set.
    */
   public final int getFirstOpenStage() {
      for(int stage = 0; stage < this.stageOpen.length; ++stage) {
         if(this.stageOpen[stage]) {
            return stage;
         }
      }

      return this.stageOpen.length;
   }

   /**
    * The index stageOpen.length, which getFirstOpenStage returns when nothing is open, is ignored.
    */
   public final void closeStage(int stage) {
      if(stage == this.stageOpen.length) {
         return;
      }

      this.stageOpen[stage] = false;
   }

   /**
    * Type 6 events do not count toward completion.
    */
   public final boolean isStageComplete(int stage) {
      for(int event = 0; event < this.stageEventCounts[stage]; ++event) {
         if(this.eventTypes[stage][event] != 6 && !eventDone[stage][event]) {
            return false;
         }
      }

      return true;
   }

   // true when the type 6 event of the previous stage is not done yet
   public final boolean isStageLocked(int stage) {
      // Stage 0 is never locked. If the previous stage has no type 6 event, its event 0 decides.
      if(stage > 0) {
         --stage;
         int finalEvent = 0;

         for(int event = 0; event < this.stageEventCounts[stage]; ++event) {
            if(this.eventTypes[stage][event] == 6) {
               finalEvent = event;
               break;
            }
         }

         return !eventDone[stage][finalEvent];
      }

      return false;
   }

   /**
    * Applies the same test as isStageComplete, reading the types through getEventType.
    */
   public final boolean areStageEventsDone(int stage) {
      byte eventCount = this.stageEventCounts[stage];

      for(byte event = 0; event < eventCount; ++event) {
         if(this.getEventType(stage, event) != 6 && !eventDone[stage][event]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Static package helpers that give other code in the package access to the engine's ready and
    * resume flags and to the shared repaint flag.
    */
   static boolean isReady(AppEngine engine) {
      return engine.ready;
   }

   static boolean isResumeNeeded(AppEngine engine) {
      return engine.needsResume;
   }

   static boolean isRepaintPending() {
      return repaintPending;
   }

   /**
    * Always returns true.
    */
   static boolean markRepaintPending(boolean unused) {
      repaintPending = true;
      return true;
   }

   static void setRepaintPending(boolean pending) {
      repaintPending = pending;
   }

   // Race rules by entity type and event: rival skill range (a factor on top speed), obstacle hits, spawning.
   public final int getRivalSkillMin() {
      // Difficulty adds 1966 to both ends, so the range is always 11796 wide. For example,
      // difficulty 2 gives 43254 to 55050.
      return 39322 + this.getCurrentEventDifficulty() * 1966;
   }

   public final int getRivalSkillMax() {
      return 51118 + this.getCurrentEventDifficulty() * 1966;
   }

   /**
    * Kinds 4 and 5 give 0; every other kind gives 32768.
    */
   public final int impactFactor(int kind) {
      return kind != 4 && kind != 5 ? 32768 : 0;
   }

   /**
    * Kind 10 gives 5000 and kind 11 gives 10000; kinds below 10 give 0.
    */
   public final int getObjectPoints(int kind) {
      return kind >= 10 ? 5000 * (kind - 9) : 0;
   }

   /**
    * Types 21 and 22 get 16; every other type gets 0.
    */
   public final int getObjectFlags(byte type) {
      return type != 21 && type != 22 ? 0 : 16;
   }
}
