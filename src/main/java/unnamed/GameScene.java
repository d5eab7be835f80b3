/*
 * Runs one race screen from loading to the next screen request, as a state machine driven by
 * update(), handleKeys() and paint(). A staged loader reads the track pieces, placed objects, row
 * tables and images. setState(1) then builds the cars, the scenery ring and the steering tables,
 * and the race passes through fly-in, story panels, countdown, racing, end of race, results, story
 * and retry states. While racing, updateRace() steers the player, spawns traffic, resolves
 * car-to-car hits and drift balance, and updateCars() advances every pooled Car, counts laps and
 * finds the nearest rivals. drawScene() draws a pseudo-3D road row by row from a 64-row depth
 * table split into slope bands, places cars and scenery on those rows, then draws them back to
 * front. updateHud() and drawHud() share the hudFlags bit set, which is raised during the frame
 * and cleared after drawing; many layout values are static and shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
    /**
     * Shared four-int buffer: the track loader uses it as a homogeneous point (x, y, z, w),
     * initLayout reads sprite anchors into it, and the marker helpers return screen positions in
     * it. Its contents only hold until the next of these calls.
     */
    private static final int[] scratch = new int[4];
    /**
     * Reused for every track piece while loading; setIdentity() at the start of each piece clears
     * the previous piece's transform.
     */
    private static Matrix4 pieceMatrix = new Matrix4();
    /**
     * Resting y of the countdown sprite in pixels (9 << 2 = 36); drawCountdown slides the sprite
     * down from above the screen to this row.
     */
    private static int countdownY = 9 << 2;
    /**
     * Anchor 0 of HUD frame 224, read in initLayout: the pivot of the speedometer needle relative
     * to the HUD box, also subtracted from the screen width when the bottom panel is filled.
     */
    private static int needleX = 0;
    private static int needleY = 0;
    /**
     * Anchor 1 of HUD frame 224, where the speed number is right-aligned.
     */
    private static int speedTextX;
    private static int speedTextY;
    /**
     * Screen row of the bottom of the road view; band tops, the horizon and object clipping are
     * all measured up from it. It starts as viewHeight and is replaced at load step 4 by the
     * screen height minus the height of frame 224.
     */
    private static int roadBottom = 0;
    /**
     * Y at which the drift balance meter frames are drawn.
     */
    private static int balanceMeterY = 65;
    /**
     * Half of viewWidth, set in initLayout; the x of the balance meter's center.
     */
    private static int centerX = 0;
    /**
     * Center y of the lap-time box drawn while lapBoxTimer runs.
     */
    private static int lapBoxY = 50;
    /**
     * Top of the bottom HUD panel, equal to the speedometer box top; rear markers for cars far
     * behind the player are pinned just above it.
     */
    private static int panelTop;
    /**
     * Row and horizontal span of the race progress bar, derived in initLayout so the bar ends 5
     * pixels left of the speedometer.
     */
    private static int progressBarY;
    private static int progressBarLeft;
    private static int progressBarRight = 0;
    /**
     * Needle length in 16.16 (1310720 = 20 << 16), so the needle tip lies about 20 pixels from its
     * pivot.
     */
    private static int needleLength = 1310720;
    /**
     * Needle angle at a zero reading and the extra angle added for a full reading; drawHud uses
     * base + sweep × reading with the reading capped at 72089 (1.1 in 16.16), so the needle can
     * swing 10% past the sweep.
     */
    private static int needleBaseAngle = 212321;
    private static int needleSweep = 154415;
    /**
     * Set by finishDrift when a drift earns a boost; while set, boosting does not drain boostMeter
     * and the flame sprite shows. It is cleared the first frame the player is no longer boosting.
     */
    private boolean freeBoost;
    /**
     * Per-row road tables loaded from resource 181, 64 entries each and indexed by road row: width
     * and left offset of the texture slice for even stripes, and the same pair for odd stripes.
     */
    private static short[] rowWidths;
    private static short[] rowOffsets;
    private static short[] oddRowWidths;
    private static short[] oddRowOffsets;
    /**
     * Perspective factor for the sideways shift of road rows: mulFix16(131, 64 << 16) is 8384 raw,
     * and 1.0 divided by that gives about 7.82 in 16.16.
     */
    private static final int arcScale = FixedMath2
            .divFix16(1 << 16, FixedMath2.mulFix16(131, 1 << 22));
    /**
     * Road rows per unit of track length: 64.0 divided by 10.0 (10240 × 64 = 655360) is 6.4, so
     * the 10.0 look-ahead used by drawScene maps onto exactly 64 rows.
     */
    private static final int rowsPerLength = FixedMath2
            .divFix16(1 << 22, 10240 * 64);
    /**
     * Scale of a scaled scenery sprite at row 0; scenerySizeStep is (1.0 − minimum) / 63 (4128768
     * = 63 << 16), so size = minimum + row × step reaches exactly 1.0 at row 63.
     */
    private static int minScenerySize;
    private static int scenerySizeStep;
    /**
     * Frame tables for the player's effect sprites, indexed by carPose 0..8 with pose 4 in the
     * middle; drawScene plays the frame for the current pose each draw.
     */
    private static final short[] flameFrames = {136, 135, 134, 133, 131,
            137, 138, 139, 140};
    /**
     * A -1 entry hides the wheel sprite for that pose, which here are the two outermost poses 0
     * and 8.
     */
    private static final short[] wheelFrames = {-1, 105, 104, 103,
            102, 106, 107, 108, -1};
    private static final short[] boostFrames = {116, 115, 114, 113, 121,
            117, 118, 119, 120};
    private static final short[] skidFrames = {96, 95, 94, 93, 101, 97,
            98, 99, 100};
    private static final short[] offroadFrames = {125, 124, 123, 122, 130,
            126, 127, 128, 129};
    /**
     * Overlay frames for model 4 opponents, indexed by size bucket 0..7 rather than by pose.
     */
    private static final short[] carOverlayFrames = {48, 47, 46, 45, 44, 43,
            42, 41};
    /**
     * Six 0xRRGGBB sky colors per track type (indexed by getTrackType()); drawScene stacks them
     * upward from the top of the backdrop in bands of 3, 6, 12, 24, 48 and 96 pixels, then repeats
     * the last color for 192 more.
     */
    private static final int[][] skyColors = {
            {8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410,
                    7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256,
                    2256568}};
    /**
     * Length of the fly-in, set to 3000 every fly-in update; while flyInTimer is below it
     * drawScene draws the road as one flat band instead of following the track's slopes.
     */
    private int flyInDuration;
    /**
     * Road texture (resource 141); each road row copies one source line of it, chosen as half the
     * row index.
     */
    private Image roadImage;
    /**
     * Queue of solid fills as triples of color, top row and height, recorded by drawRoadRow while
     * the road is drawn and flushed by the next drawScene beneath that frame's road rows. Entry 1
     * is -1 when the queue is empty.
     */
    private int[] shadeRows;
    /**
     * Number of complete triples in shadeRows; shadeRowHeight counts pixels of the current run.
     */
    private int shadeRowCount;
    private int shadeRowHeight;
    /**
     * Fill colors for the two alternating road stripes, chosen per track type in
     * collectResourceMask.
     */
    private int oddStripeShade;
    private int evenStripeShade;
    /**
     * Shade of the previously drawn road row, so drawRoadRow can tell where a stripe run ends.
     */
    private int lastShade;
    /**
     * Up to 16 road bands of constant slope, rebuilt each drawScene: track length, slope relative
     * to the player, height in road rows, and the cumulative top in pixels above roadBottom.
     */
    private int[] roadBandLengths;
    private int[] roadBandSlopes;
    private int[] roadBandDepths;
    private int[] roadBandTops;
    private int roadBandCount;
    /**
     * Slope under the player, blended near segment ends by computeSlope; it raises or lowers the
     * horizon and is the base against which band slopes are taken.
     */
    private int currentSlope;
    /**
     * Horizontal pixel shift per road row: the bend of the road from curveAhead plus a perspective
     * term from the player's lateral position, built by computeRowShifts.
     */
    private int[] rowShifts;
    /**
     * Curvature summed over the 10.0 of track in front of the camera by sumCurveAhead; it bends
     * the road rows and scrolls the backdrop.
     */
    private int curveAhead;
    /**
     * Per-piece values read from the track resource: slope, bit set of roadside decorations, and
     * the zone index that gives the piece's point shape and bounds.
     */
    private int[] pieceSlopes;
    private short[] pieceDecor;
    private int[] pieceZones;
    /**
     * Number of used scenery entries; addScenery stops adding at 100.
     */
    private int sceneryCount;
    /**
     * Slope for every track point, interpolated linearly between the slope of its piece and the
     * next.
     */
    private int[] pointSlopes;
    /**
     * Track pieces under the point just behind the player and under the point 10.0 ahead; -1 makes
     * the first updateScenery treat both as changed.
     */
    private int nearPiece = -1;
    private int farPiece = -1;
    private Image backdropImage;
    /**
     * Horizontal backdrop offset in 16.16, kept within [0, image width << 16) by scrollBackdrop.
     */
    private int backdropScroll = 0;
    /**
     * Indices found by drawScene: the farthest visible car in cars and the farthest visible
     * scenery row. The two cursors start there and are moved toward nearer entries by placeCars
     * and placeScenery as rows are walked.
     */
    private int farthestCar = 0;
    private int carCursor = 0;
    private int sceneryCursor = 0;
    private int farthestScenery = 0;
    /**
     * Depth of each of the 64 road rows, built by buildRowDepths; it decreases with the row index,
     * so row 0 is the farthest and rowDepths[0] is the visible depth limit.
     */
    private int[] rowDepths = null;
    /**
     * Sprite contexts for the player's body and its detail layer; bodyFrames and bodyDetailFrames
     * map carPose to frames for the stage's car.
     */
    private Audio bodySprite;
    private short[] bodyFrames;
    private short[] bodyDetailFrames;
    /**
     * Player body pose 0..8, picked by poseFor from the angle between car and road; 4 is the
     * straight-ahead pose.
     */
    private int carPose;
    /**
     * Pose thresholds built in setState(1) from step = steerRange >> 5 as step, 3 × step, 7 × step
     * and 11 × step; with step 100 they are 100, 300, 700 and 1100.
     */
    private int poseLimit1;
    private int poseLimit2;
    private int poseLimit3;
    private int poseLimit4;
    /**
     * Time spent in the fly-in and, once a result is set, time since it was set; the end timer
     * moves to the next state after 2000.
     */
    private int flyInTimer;
    private int endTimer;
    /**
     * Extra height of the single fly-in road band in 16.16, eased from 0 to 52.0 over the fly-in.
     */
    private int flyInHorizon;
    /**
     * Track position 0xCCCC (0.8) behind the player, wrapped into the track length, and the
     * player's segment; set by updateCamera before drawing and read by sumCurveAhead.
     */
    private int cameraPosition = 0;
    private int cameraSegment = 0;
    /**
     * Where the collision spark sprite is drawn; when sparksBehindCar is true its first parts are
     * drawn under the player's body.
     */
    private boolean sparksBehindCar = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private Audio sparkSprite;
    private Audio skidSprite;
    private Audio offroadSprite;
    private Audio flameSprite;
    private Audio slipstreamFlash;
    private Audio wheelSprite;
    private Audio slipstreamSprite;
    private Audio bodyDetailSprite;
    private Audio boostSprite;
    /**
     * The two spin animations for the stage's car; drawScene picks one by the sign of the heading
     * difference, then holds frame 50 or 51 after it ends.
     */
    private short spinAnimA;
    private short spinAnimB;
    /**
     * Road view rectangle, shared statics set in the constructor; viewHeight leaves out the bottom
     * 16-pixel soft-key strip.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewCenterX;
    /**
     * Current screen state; the STATE_ constants name most values, while 1 (set up the race), 7
     * (tutorial panel during a race) and 15 (leave the screen) are used by number.
     */
    private int state;
    /**
     * State to enter when the running fade finishes, or -1; update() switches to it and does
     * nothing else that frame.
     */
    private int pendingState;
    /**
     * Set by buildResults for a first win in race type 6 or a newly completed stage; state 15 uses
     * them to pick the next screen.
     */
    private boolean newRivalWin = false;
    private boolean stageCompleted = false;
    /**
     * Menu overlay on top of the state; while it is not PHASE_NONE update() only refreshes the
     * HUD, which freezes the race.
     */
    private int menuPhase;
    /**
     * Current tutorial step 1..6 (0 before it starts); tutorialBoosted records that the player
     * boosted during step 6.
     */
    private int tutorialStep;
    private boolean tutorialBoosted;
    /**
     * Highlighted row, shared by the pause and option lists; it is reset to 0 when the options
     * open or close.
     */
    private int cursor;
    private short[] pauseItems;
    private short[] optionItems;
    /**
     * Event type from the host; 7 is the tutorial, and other values select race rules, HUD panels
     * and result rows.
     */
    private int raceType;
    private byte pieceCount;
    /**
     * Track flags: bit 1 counts a lap when a car's position wraps past the track end, bit 2 makes
     * a one-lap run from a start object to a finish object.
     */
    private byte trackFlags;
    /**
     * Start and finish positions along the track and the pieces that hold them; finishPosition is
     * the full track length unless the track has bit 2.
     */
    private int startPosition;
    private int startPiece;
    private int finishPosition;
    private int finishPiece;
    /**
     * Heading of the road tangent under the player and the heading of the car, both wrapped; their
     * difference picks carPose.
     */
    private int roadHeading;
    private int carHeading;
    /**
     * Hit boxes filled by computeHitBox as lateral minimum, position minimum, lateral maximum and
     * position maximum.
     */
    private int[] hitBox = new int[4];
    private int[] otherHitBox = new int[4];
    /**
     * Three random shake offsets for boosting and impacts; entry 0 shifts the backdrop and the
     * road rows sideways.
     */
    private int[] shakeOffsets = {0, 0, 0};
    private Car player;
    /**
     * The 20 pooled cars in fixed order; cars holds the same objects reordered by track position,
     * and racers holds the player and the rival racers ordered by race progress.
     */
    private Car[] carPool;
    /**
     * Ring of 100 scenery rows of 10 ints: image (-1 when free), scaled flag, track position,
     * lateral offset, road row, clip height, depth, screen x, screen y and owning piece (-1 when
     * free).
     */
    private int[][] scenery;
    private Car[] cars;
    private Car[] racers;
    /**
     * Nearest rival (flag 4) and nearest racer ahead of and behind the player, refreshed by
     * updateCars each frame; drawScene draws markers over them.
     */
    private Car rivalAhead;
    private Car rivalBehind;
    private Car racerAhead;
    private Car racerBehind;
    /**
     * Boost charge from 0 to 6553600 (100.0); a boost may start only above 1310720 (20.0).
     * boostEngaged tracks whether a boost is running.
     */
    private int boostMeter;
    private boolean boostEngaged;
    /**
     * Fastest player lap time, -1 until the player completes a lap.
     */
    private int bestLap;
    private byte laps;
    private int bestDrift;
    /**
     * Remaining time of the lap box; it is set to 1000 on the last lap and 1500 otherwise.
     */
    private int lapBoxTimer;
    private int lastLapTime;
    /**
     * Track centre line built from all pieces; positions along it are 16.16 track units.
     */
    private PathCurve track;
    /**
     * Axis-aligned bounds of each piece in world x and z, used by findPiece to place objects.
     */
    private Enemy[] pieceBounds;
    /**
     * Placed objects from the track file: lateral offset, position, piece, type, and whether a
     * collectable has already been spawned.
     */
    private int[] objectLaterals;
    private int[] objectPositions;
    private short[] objectPieces;
    private byte[] objectTypes;
    private boolean[] objectSpawned;
    /**
     * Remaining time for race type 3 in the same units as dt; set from the event limit × 1000.
     */
    private int timeLeft;
    /**
     * Current steering rate; targetYaw is −velocity / 8 and yaw eases toward it in updateHeading.
     */
    private int steerVelocity;
    private int targetYaw;
    private int yaw;
    private int power;
    private int grip;
    /**
     * Steering tuning from the car's stats, set in setState(1); steerRange also caps the steering
     * rate and scales the pose thresholds.
     */
    private int steerAccel;
    private int steerRange;
    private int steerReturn;
    private int steerHoldTime;
    /**
     * Per-gear speed at which the needle starts and 1 / (gear top speed − start), so the needle
     * reading goes from 0 to 1.0 across each gear.
     */
    private int[] gearStartSpeeds;
    private int[] gearSpeedScales;
    /**
     * Sideways slide from curves, eased toward the current pull so the car drifts out gradually.
     */
    private int curveSlide;
    private Car slipstreamCar;
    /**
     * Slipstream: state 0 off, 1 building up behind slipstreamCar for 2000, 2 active for 3000;
     * slipstreamElapsed counts time in the current run.
     */
    private int slipstreamTimer;
    private int slipstreamElapsed;
    private int slipstreamState;
    /**
     * Steering keys held this frame, bit 1 and bit 2; isSteering treats both at once as no
     * steering.
     */
    private int steerInput;
    /**
     * Anchor offset for the model 4 overlay sprite.
     */
    private int overlayAnchor[] = new int[2];
    /**
     * Record rows shown on the pre-race summary: label text ids and the formatted values built in
     * setState(0).
     */
    private short[] summaryLabels;
    private TextBuffer[] summaryValues;
    private int driftTotal;
    /**
     * Four homogeneous corner points reused for each piece while computing its bounds.
     */
    private static int[][] pieceCorners = new int[4][4];
    /**
     * Up to four cars that may start a chase when the player first leaves the road; chaserCount
     * counts the filled slots.
     */
    private int chaserCount;
    /**
     * Collected items for race type 3, compared with itemTotal.
     */
    private short itemsCollected;
    /**
     * Blink time of the score box after a hit in race type 4; the box is highlighted while the low
     * byte of the timer is above 100.
     */
    private int scoreFlashTimer;
    private short score;
    private TextBuffer scoreText;
    private int hitCount;
    private static int loadingOffsetY;
    private Car[] chasers = new Car[4];
    /**
     * Bit set of resources this race needs; loadNextResource loads each resource whose flags share
     * a bit with it.
     */
    private long resourceMask;
    /**
     * Loader pacing: time to the next resource, next index into the resource table, and the step
     * of the load sequence in update().
     */
    private int loadTimer;
    private int loadIndex;
    private int loadStep;
    /**
     * Boost upgrade level; at 0 the meter never allows a boost and the boost HUD is hidden.
     */
    private int boostLevel;
    /**
     * Countdown: -1 not shown, 0 sliding in over 1250, 1 playing the animation, 2 sliding out
     * while racing has begun.
     */
    private byte countdownPhase = -1;
    private Audio countdownSprite;
    private int countdownSlide;
    /**
     * Hit box half-extents in 16.16 for roadside objects by kind: 0.5, about 0.15 and about 0.35.
     */
    private static final int[] largeObjectBox = {-32768, -32768, 32768, 32768};
    private static final int[] smallObjectBox = {-9830, -9830, 9830, 9830};
    private static final int[] mediumObjectBox = {-22937, -22937, 22937,
            22937};
    /**
     * Impact shake time left, counted down by dtFixed from 32768.
     */
    private int shakeTimer;
    private int shakeAmount;
    private boolean chaseStarted;
    /**
     * Curve pull factor by the absolute curve value 0..3: 0, 1.0, 1.2 and 1.4.
     */
    private static final int[] curvePullScales = {0, 65536, 78643, 91750};
    /**
     * Traffic settings: density from the event, maximum count, and 1 / density to scale spawn
     * delays. Bit 1 of trafficFlags stops roadside traffic.
     */
    private int trafficDensity;
    private int maxTraffic;
    private int trafficDelayScale;
    private int trafficFlags;
    /**
     * Time and distance left before the next traffic car; whichever runs out first spawns one.
     */
    private int trafficTimer;
    private int trafficDistance;
    /**
     * Set by updateCars when a racer is near the spawn point 10.0 ahead or 7.0 behind the player,
     * so traffic does not appear on top of it.
     */
    private boolean spawnAheadBlocked;
    private boolean spawnBehindBlocked;
    private int itemTotal;
    private int trafficCount;
    private int racersLeft;
    /**
     * Sideways push on the player after a side hit from a rival, decaying to 0.
     */
    private int sidePush;
    /**
     * HUD slide offset in 16.16, starting at the combined speedometer and boost icon width and
     * shrinking to 0; modePanelDelay counts up from −45.0 and the race-mode panel appears once it
     * reaches 0.
     */
    private int hudSlideX;
    private int modePanelDelay;
    private int[] boostIconBox = new int[4];
    private int[] speedometerBox = new int[4];
    /**
     * 4000-long cycle; in race type 0 the HUD shows laps during one half and rank during the
     * other.
     */
    private int hudCycleTimer = 4000;
    private static int hudTextX;
    private static int hudTextY;
    private static int lapTextMargin;
    /**
     * HUD elements to draw this frame, one bit each; drawHud clears it after drawing.
     */
    private int hudFlags;
    private Audio boostNoticeSprite;
    private int boostNoticeTimer;
    /**
     * HUD bit for the lap (256) or rank (512) text currently shown, or 0 for modes without it.
     */
    private int lapOrRankFlag;
    private TextBuffer messageText;
    private int messageTimer;
    /**
     * Floating score popup: phase 0 hidden, 1 held, 2 rising, 3 falling with gravity. popupY is
     * 16.16 and popupStyle picks the text format.
     */
    private int popupPhase;
    private int popupTimer;
    private int popupValue;
    private int popupY;
    private int popupFallSpeed;
    private int popupStyle;
    private boolean drifting;
    /**
     * -1 when the balance meter is hidden; after a drift it counts up to 1000 before hiding the
     * meter again.
     */
    private int balanceMeterTimer = -1;
    /**
     * 300-long blink cycle for the meter during the drift start delay.
     */
    private int meterBlinkTimer;
    private int driftStartDelay;
    /**
     * Drift balance in 16.16; the drift fails at a magnitude of 1.0, and values within ±0.5 count
     * as centered.
     */
    private int driftBalance;
    /**
     * Direction the balance is moving, −1 or 1; leanLeft and leanRight are the held lean keys.
     */
    private int balanceDirection;
    private boolean leanLeft;
    private boolean leanRight;
    private boolean balanceCentered;
    /**
     * Drift score; 1 / 4096 of it is shown and awarded as points.
     */
    private int driftScore;
    /**
     * RESULT_NONE while racing, otherwise the race result waiting to be shown.
     */
    private int endState;
    /**
     * Story panel slide phase: 0 sprite in, 1 bar in, 2 waiting for a key, 3 bar out, 4 sprite
     * out, then the state advances.
     */
    private int panelAnim;
    private short[][] panels;
    private int panelIndex;
    private int panelCount;
    private int panelPage;
    private int panelPageCount;
    private int panelPageLines;
    private int panelBarHeight;
    private int panelBarSlide;
    private int panelSpriteSlide;
    private int panelSpriteWidth;
    /**
     * Frame of the current panel; 151 is the tutorial panel frame.
     */
    private int panelFrame;
    private Audio panelSprite;
    private static final int tutorialCarModel = LookupTables.opponentCars[1];
    /**
     * Set once the current tutorial step's goal is met; stepTimer then delays the next step.
     */
    private boolean stepDone;
    private int stepTimer;
    private Car pacer;
    /**
     * Tutorial banner text shown (-1 none), its 16.16 y, its slide phase, and a text waiting to
     * replace it (-1 none).
     */
    private int bannerText;
    private int bannerY;
    private int bannerPhase;
    private int pendingBanner;
    private int resultTitle;
    /**
     * Result table rows as text id and value pairs, with the title text id in resultTitle.
     */
    private int[][] resultRows;
    private static final int STATE_LOADING = 0;
    private static final int STATE_INFO = 2;
    private static final int STATE_FLY_IN = 3;
    private static final int STATE_PANELS = 4;
    private static final int STATE_COUNTDOWN = 5;
    private static final int STATE_RACING = 6;
    private static final int STATE_WON = 8;
    private static final int STATE_LOST = 9;
    private static final int STATE_TIME_OUT = 10;
    private static final int STATE_STORY = 11;
    private static final int STATE_WAIT_FADE = 12;
    private static final int STATE_RESULTS = 13;
    private static final int STATE_RETRY = 14;
    private static final int PHASE_NONE = 0;
    private static final int PHASE_PAUSE = 1;
    private static final int PHASE_HELP1 = 2;
    private static final int PHASE_HELP2 = 3;
    private static final int PHASE_OPTIONS = 4;
    private static final int PHASE_QUIT_CONFIRM = 5;
    private static final int PHASE_RESTART_CONFIRM = 6;
    private static final int RESULT_NONE = 0;
    private static final int RESULT_WIN = 1;
    private static final int RESULT_LOSE = 2;
    private static final int MODE_TUTORIAL = 7;
    private static final int MESSAGE_DURATION = 1500;
    private static final int TEXT_STEP1 = 184;
    private static final int TEXT_STEP2 = 185;
    private static final int TEXT_STEP3 = 186;
    private static final int TEXT_STEP4 = 188;
    private static final int TEXT_STEP5 = 190;
    private static final int TEXT_STEP6 = 191;
    private static final int FRAME_TUTORIAL_PANEL = 151;
    private static final int TEXT_RESTART_CONFIRM = 9;
    private static final int TEXT_QUIT_CONFIRM = 11;
    private static final int TYPE_DIAMOND = 4;
    private static final int TYPE_CHEST = 5;
    private static final int TYPE_START = 21;
    private static final int TYPE_FINISH = 22;

    // Reads up to four tables of 64 shorts from resource 181.
    private final void loadRowTables() {
        InputStream stream;
        int size = 64;

        try {
            stream = host.getResources().openResource(181);
            DataInputStream input;

            // The first byte gives the number of tables; tables past the fourth are still read to
            // keep the stream in place but are dropped.
            byte count = (input = new DataInputStream(stream))
                    .readByte();
            for (int index = 0; index < count; index++) {
                short[] samples = new short[size];
                for (int sample = 0; sample < size; sample++) {
                    samples[sample] = input.readShort();
                }
                switch (index) {
                    case 0:
                        rowWidths = samples;
                        break;
                    case 1:
                        rowOffsets = samples;
                        break;
                    case 2:
                        oddRowWidths = samples;
                        break;
                    case 3:
                        oddRowOffsets = samples;
                        break;
                }
            }
            // Only reached when every read succeeded; an IOException leaves any unread table with
            // its previous value.
            input.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * True only in STATE_RACING, not during the countdown or the end-of-race states.
     */
    public final boolean isRacing() {
        if (state == STATE_RACING)
            return true;
        return false;
    }

    public final int getRaceType() {
        return raceType;
    }

    public final byte getTrackFlags() {
        return trackFlags;
    }

    public final int getTargetYaw() {
        return targetYaw;
    }

    /**
     * Starts the build-up phase with a 2000 window; updateRace cancels it if the target gets too
     * far away and promotes it to the active phase when the window runs out.
     */
    public final void startSlipstream(Car newTarget) {
        slipstreamCar = newTarget;
        slipstreamState = 1;
        slipstreamTimer = 2000;
        slipstreamElapsed = 0;
        slipstreamSprite.setActive(true);
    }

    public final void stopSlipstream() {
        // Tutorial step 5 completes only if the slipstream reached the active phase and has run
        // for some time; this is checked before the fields are reset below.
        if (raceType == MODE_TUTORIAL && tutorialStep == 5 && slipstreamState == 2
                && slipstreamElapsed > 0) {
            completeTutorialStep();
        }

        slipstreamCar = null;
        slipstreamState = 0;
        slipstreamTimer = 0;
        slipstreamElapsed = 0;
        slipstreamSprite.setActive(false);
        slipstreamFlash.setActive(false);
    }

    public final boolean isSlipstreamActive() {
        if (slipstreamState != 0)
            return true;
        return false;
    }

    public final boolean isSlipstreamLocked() {
        if (slipstreamState == 2)
            return true;
        return false;
    }

    public final boolean hasFreeBoost() {
        return this.freeBoost;
    }

    // True when the given input bit (1 or 2) is held without the opposite one.
    private boolean isSteering(int bit) {
        // With steerInput 3 (both bits) this returns false for either bit, so holding both
        // directions counts as no steering.
        int other = bit == 1 ? 2 : 1;
        if (((steerInput & bit) != 0) && ((steerInput & other) == 0)) {
            return true;
        }
        return false;
    }

    private void wipeOut() {
        this.player.setPose(11, 0);
    }

    public final void addChaser(Car chaser) {
        // Takes the first empty slot; the count keeps the list capped at four.
        if (this.chaserCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (this.chasers[i] == null) {
                    this.chasers[i] = chaser;
                    break;
                }
            }
            this.chaserCount++;
        }
    }

    public final void removeChaser(Car chaser) {
        // Only the first matching slot is cleared; the count is decremented in any case.
        for (int i = 0; i < 4; i++) {
            if (this.chasers[i] == chaser) {
                this.chasers[i] = null;
                break;
            }
        }
        this.chaserCount--;
    }

    public final Car[] getChasers() {
        return this.chasers;
    }

    /**
     * Builds the car pool once and takes the road view from the host size minus the 16-pixel strip
     * at the bottom.
     */
    public GameScene(AppEngine app) {
        super(app);
        this.pendingState = -1;
        raceType = app.getCurrentEventType();
        laps = app.getEventLaps(app.getStageIndex(), app.getEventIndex());
        trackFlags = app.getTrackFlag(app.getTrackIndex());
        this.track = new PathCurve();
        AppEngine.setRepaintPending(false);
        // Fills the pool with 20 Cars that keep their pool index; cars is sized the same and
        // filled in setState(1).
        if (this.carPool == null) {
            Car[] cars = new Car[20];
            for (int i = 0; i < 20; i++) {
                cars[i] = new Car(this);
                cars[i].setIndex(i);
            }
            this.carPool = cars;
            this.cars = new Car[20];
        }
        GameScene self = this;
        viewLeft = 0;
        viewTop = 0;
        viewWidth = self.host.getWidth();
        viewHeight = self.host.getHeight() - 16;
        viewCenterX = 0 + (viewWidth >> 1);
        roadBottom = viewHeight;
        self.initLayout();
        // Leaves room under the loading bar for two heights of frame 229.
        loadingOffsetY = SpriteData.getFrameHeight(229, 0) << 1;
        AppEngine.setFadeSpeed(0x60606);
    }

    /**
     * Entry point: clears any menu and restarts loading from step -1.
     */
    public final void start(int key) {
        setMenuPhase(PHASE_NONE);
        setState(STATE_LOADING);
    }

    /**
     * Music id for the track type: types 1, 2 and 3 give 2, 3 and 4, any other type gives 1.
     */
    private final int getTrackMusic() {
        int sound;
        switch (host.getTrackType()) {
            case 1:
                sound = 2;
                break;
            case 2:
                sound = 3;
                break;
            case 3:
                sound = 4;
                break;
            default:
                sound = 1;
        }

        return sound;
    }

    // Collects the bit mask of resources needed for the current environment and mode.
    private void collectResourceMask() {
        // Bit 64 is always requested; theme, track, car and mode bits are OR-ed on below.
        resourceMask = 64L;
        AppEngine app;
        byte theme = (app = this.host).getTrackType();
        this.shadeRows = new int[48];
        // Each track type requests its own bit and sets the two stripe colors drawRoadRow fills
        // the road bands with.
        if (theme == 1) {
            resourceMask |= 256L;
            this.oddStripeShade = 7108156;
            this.evenStripeShade = 9213001;
        } else if (theme == 0) {
            resourceMask |= 128L;
            this.oddStripeShade = 7757903;
            this.evenStripeShade = 9861735;
        } else if (theme == 2) {
            resourceMask |= 512L;
            this.oddStripeShade = 6118749;
            this.evenStripeShade = 7895160;
        } else if (theme == 3) {
            resourceMask |= 1024L;
            this.oddStripeShade = 7049024;
            this.evenStripeShade = 10006664;
        }

        int trackIndex = app.getTrackIndex();
        resourceMask |= app.getTrackParam(trackIndex);
        // itemTotal must already be counted from the track objects, which load step 2 does before
        // calling this.
        if (this.itemTotal > 0) {
            resourceMask |= app.getCarImageMask(4);
        }

        // shuffleCars must run before getShuffledCars so the images of the cars used later are the
        // ones requested.
        app.shuffleCars();
        int[] rivalCars = app.getCurrentEventCars();
        int[] extras = AppEngine.getShuffledCars();

        for (int i = 0; i < rivalCars.length; i++) {
            resourceMask |= app.getCarImageMask(rivalCars[i]);
        }

        for (int i = 0; i < extras.length; i++) {
            resourceMask |= app.getCarImageMask(extras[i]);
        }

        // Race type 4 adds one fixed bit and returns; type 6 adds one bit per track type; the
        // tutorial adds the pacer car's images.
        if (this.raceType == 4) {
            resourceMask |= 32768L;
            return;
        }

        if (this.raceType == 6) {
            switch (theme) {
                case 0:
                    resourceMask |= 2048L;
                    return;
                case 1:
                    resourceMask |= 4096L;
                    return;
                case 2:
                    resourceMask |= 8192L;
                    return;
                case 3:
                    resourceMask |= 16384L;
                default:
                    return;
            }
        } else if (this.raceType == MODE_TUTORIAL) {
            resourceMask |= app.getCarImageMask(tutorialCarModel);
        }
    }

    // Loads one pending resource each time the timer runs out; true once progress reaches 80.
    private boolean loadNextResource(int step) {
        ScalingImageLoader resources = this.host.getResources();
        // Loads at most one resource each time the timer runs out, then waits 64 units of step;
        // resources outside the mask are passed over in the same call without counting.
        if (this.loadTimer <= 0) {
            int loaded = 0;

            while (loaded < 1 && this.loadIndex < this.host.resourceCount) {
                int base = this.loadIndex << 1;
                int id = (int) AppEngine.resourceFlags[base];
                long flags = AppEngine.resourceFlags[base + 1];
                boolean skip = false;
                // A failed load sets skip, which leaves loadIndex in place so the same resource is
                // tried again next time.
                if ((flags & this.resourceMask) != 0L) {
                    // Resource 141 is kept as the road texture and resources with flag bit 4 as
                    // the backdrop; all others go to the sprite loader.
                    if (id == 141) {
                        this.roadImage = ScalingImageLoader.loadImage(id);
                        if (this.roadImage != null) {
                            ++loaded;
                        } else {
                            skip = true;
                        }
                    } else if ((flags & 4L) != 0L) {
                        this.backdropImage = ScalingImageLoader.loadImage(id);
                        if (this.backdropImage != null) {
                            ++loaded;
                        } else {
                            skip = true;
                        }
                    } else if (SpriteData.loadImage(resources, id)) {
                        ++loaded;
                    } else {
                        skip = true;
                    }
                }

                if (skip == false) {
                    ++this.loadIndex;
                }

                // Progress runs from 15 to 80; with 13 resources and loadIndex 6 it reads 15 + 390
                // / 13 = 45, and it reaches 80 only when every resource is loaded.
                this.mode = 15 + 65 * this.loadIndex / this.host.resourceCount;
            }

            this.loadTimer = 64;
        } else {
            this.loadTimer -= step;
        }

        if (this.mode == 80) {
            return true;
        } else {
            return false;
        }
    }

    // Precomputes 64 sin/cos ratios across the angle range, stored in reverse order.
    private void buildRowDepths() {
        // Steps 64 angles from 17157 up to atan2(13.0, 1.0) and stores sin / cos for each; writing
        // them in reverse puts the largest depth at row 0, the farthest row.
        byte steps = 64;
        int start = 17157;
        int baseRange = FixedMath2.atan2(13 << 16, 1 << 16);
        int totalRange = baseRange - start;
        int[] depths = new int[steps];

        for (int i = 0; i < steps; i++) {
            int angle = start + i * totalRange / steps;
            int cos = FixedMath2.cos(angle);
            int sin = FixedMath2.sin(angle);
            depths[(steps - 1) - i] = FixedMath2.divFix16(sin, cos);
        }

        this.rowDepths = depths;
    }

    /**
     * Returns the player to plain driving: ends any drift and shake, zeroes the steering yaw and
     * hides every effect sprite.
     */
    private void resetDriving() {
        this.drifting = false;
        this.balanceMeterTimer = -1;
        AppEngine.clearValues(this.shakeOffsets, 0);
        this.shakeTimer = 0;
        this.boostNoticeTimer = 0;
        this.targetYaw = 0;
        this.yaw = 0;
        this.carHeading = this.roadHeading;
        this.steerInput = 0;
        // A zero time step moves yaw by nothing, so this only refreshes roadHeading, carHeading
        // and carPose from the current track tangent.
        updateHeading(0);
        this.player.setBoosting(false);
        this.boostSprite.setActive(false);
        this.skidSprite.setActive(false);
        this.offroadSprite.setActive(false);
        this.slipstreamSprite.setActive(false);
        this.flameSprite.setActive(false);
        this.slipstreamFlash.setActive(false);
    }

    public final void pause() {
        // The pause menu opens only from a free state that shows the race, never during loading,
        // panels or results.
        if (menuPhase == PHASE_NONE) {
            if ((state == STATE_RACING)
                    || (state == STATE_FLY_IN) || (state == STATE_COUNTDOWN) || (state == STATE_WON)
                    || (state == STATE_LOST)) {
                setMenuPhase(PHASE_PAUSE);
            }
        }
    }

    public final void resume() {
        // setHudFlag(-1) raises every HUD bit except the lap/rank pair and 0x200000; the second
        // call adds the bottom strip, the soft keys and the panel blanking.
        setHudFlag(-1);
        setHudFlag(2490368);
        updateHud(0);
        // Loading that was interrupted before its last step is restarted from the beginning.
        if (state == STATE_LOADING && loadStep != 12) {
            setState(STATE_LOADING);
        }
    }

    public final void dispose() {
        AppEngine app;
        (app = this.host).getAudio().stopCurrent();
        // Releases the loaded images, the track music and the two text buffers this scene
        // obtained.
        AppEngine.unloadResources(-4L);
        this.host.getAudio().release(getTrackMusic());
        AppEngine.releaseTextBuffer(messageText);
        AppEngine.releaseTextBuffer(scoreText);
        app.requestGc(false);
    }


    public final void update(int deltaTime) {
        // a pending state change waits until the fade is done, then switches
        if (this.pendingState != -1) {
            if (AppEngine.isFadeDone()) {
                int pending = this.pendingState;
                this.pendingState = -1;
                // The fade back up starts before the new state's setup runs, and the update
                // returns so nothing else runs this frame.
                AppEngine.startFadeUp();
                setState(pending);
            }
            return;
        }

        // Cheat 2 forces a win and cheat 3 a loss, only while racing; in the tutorial the cheat
        // builds results directly.
        if ((host.isCheatEntered(2) || host.isCheatEntered(3)) && state == STATE_RACING) {
            if (host.isCheatEntered(2)) {
                if (raceType == MODE_TUTORIAL) {
                    host.clearCheat(2);
                    buildResults(true);
                } else {
                    endState = RESULT_WIN;
                    advanceState();
                }
            } else if (host.isCheatEntered(3)) {
                host.clearCheat(3);
                endState = RESULT_LOSE;
                advanceState();
            }
        }

        // With a menu open only the HUD is updated, which freezes the race.
        if (menuPhase != PHASE_NONE) {
            updateHud(deltaTime);
            return;
        }

        // The state numbers match the STATE_ constants; 7 and 11 share the panel code with 4, and
        // 15 leaves the screen.
        switch (state) {
            case 0:
            case 2:
                // Loading advances one step per update, and only when no fade is running; mode
                // doubles as the progress value shown by paint.
                if (mode < 100) {
                    if (!host.isFading()) {
                        final AppEngine engine = host;
                        switch (loadStep) {
                            case 0:
                                // Step 0 takes the two text buffers used for messages and the
                                // score; setState(0) gives them back when loading restarts.
                                messageText = AppEngine.obtainTextBuffer();
                                scoreText = AppEngine.obtainTextBuffer();
                                mode = 3;
                                loadStep++;
                                break;

                            case 1:
                                mode = 5;
                                loadStep++;
                                break;

                            case 2:
                                // read the track data
                                try {
                                    // Parses the track resource: a piece count, then one record
                                    // per piece, then the placed objects.
                                    final short trackId = engine.getTrackResourceId();

                                    final GameScene game = this;
                                    final AppEngine app = game.host;

                                    final ScalingImageLoader res = app.getResources();

                                    game.track.reset();

                                    final InputStream is = res.openResource(trackId);
                                    final DataInputStream dis = new DataInputStream(is);

                                    final int[] point = scratch;

                                    final int[][] corners = pieceCorners;

                                    // The count is read as a byte, so a track holds at most 127
                                    // pieces.
                                    game.pieceCount = dis.readByte();
                                    game.pieceSlopes = new int[game.pieceCount];
                                    game.pieceDecor = new short[game.pieceCount];
                                    game.pieceZones = new int[game.pieceCount];
                                    game.pieceBounds = new Enemy[game.pieceCount];

                                    final Matrix4 m = pieceMatrix;

                                    // Each piece record is: int x, int z, short angle, byte flags
                                    // (bit 1 mirrored), short zone index, int slope and short
                                    // decor bits.
                                    for (int i = 0; i < game.pieceCount; i++) {
                                        final int x = dis.readInt();
                                        final int y = dis.readInt();
                                        final short angle = dis.readShort();
                                        final byte pieceFlags = dis.readByte();
                                        final boolean mirrored = (pieceFlags & 1) != 0;
                                        final short zone = TrackTables.indices[dis.readShort()];

                                        game.pieceZones[i] = zone;

                                        // The matrix moves the piece to its position, mirrors x
                                        // for mirrored pieces, then rotates by the angle about the
                                        // vertical axis, so the zone's points are mirrored before
                                        // they are turned.
                                        m.setIdentity();
                                        m.translate(x, 0, y);
                                        if (mirrored) {
                                            m.scale(-65536, 65536, 65536);
                                        }
                                        m.rotate(-(angle << 16), 0, 65536, 0);

                                        game.pieceSlopes[i] = dis.readInt();
                                        game.pieceDecor[i] = dis.readShort();

                                        // transform the current piece's points and add them to the track
                                        final int[][] shape = app.getZonePoints(zone);

                                        for (int j = 0; j < shape.length; j++) {
                                            // Each zone point is copied as x, y, z with w set to
                                            // 1.0 so the translation applies.
                                            System.arraycopy(shape[j], 0, point, 0, 3);
                                            point[3] = 65536;

                                            m.transform(point);

                                            // A mirrored piece bends the other way, so its point
                                            // direction is negated.
                                            int dir = shape[j][3];
                                            if (mirrored) {
                                                dir = -dir;
                                            }
                                            game.track.addPoint(point[0], point[1], point[2], dir, pieceFlags, i);
                                        }

                                        // build the four corners of the piece's rectangle
                                        final int[] zoneBounds = app.getZoneBounds(zone);

                                        // The four corners of the zone's bounds in the piece's own
                                        // frame, with x from bounds 0 and 2 and z from bounds 1
                                        // and 3.
                                        corners[0][0] = zoneBounds[0];
                                        corners[0][1] = 0;
                                        corners[0][2] = zoneBounds[1];
                                        corners[0][3] = 65536;
                                        corners[1][0] = zoneBounds[0];
                                        corners[1][1] = 0;
                                        corners[1][2] = zoneBounds[3];
                                        corners[1][3] = 65536;
                                        corners[2][0] = zoneBounds[2];
                                        corners[2][1] = 0;
                                        corners[2][2] = zoneBounds[1];
                                        corners[2][3] = 65536;
                                        corners[3][0] = zoneBounds[2];
                                        corners[3][1] = 0;
                                        corners[3][2] = zoneBounds[3];
                                        corners[3][3] = 65536;

                                        m.transform(corners[0]);
                                        m.transform(corners[1]);
                                        m.transform(corners[2]);
                                        m.transform(corners[3]);

                                        game.pieceBounds[i] = new Enemy();

                                        // The transformed corners of a rotated piece form a turned
                                        // rectangle; taking min and max of all four gives the
                                        // world-aligned box findPiece tests.
                                        final int x1 = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
                                        final int y1 = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
                                        final int x2 = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
                                        final int y2 = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
                                        game.pieceBounds[i].setBounds(x1, y1, x2, y2);
                                    }
                                    // The track is closed into a loop unless it is a
                                    // start-to-finish track.
                                    game.track.close((game.trackFlags & 2) == 0);

                                    // interpolate linearly between neighbouring pieces
                                    final int trackCount = game.track.getCount();

                                    game.pointSlopes = new int[trackCount];

                                    int piece = -1;
                                    int nextPiece = -1;
                                    int piecePoints = 0;
                                    int pointInPiece = 0;
                                    // Each track point's slope is interpolated from its piece's
                                    // slope toward the next piece's slope, and the last piece
                                    // blends toward piece 0.
                                    for (int i = 0; i < trackCount; i++) {
                                        if (piece != game.track.getId(i)) {
                                            nextPiece = ((piece = game.track.getId(i)) + 1) % game.pieceCount;
                                            pointInPiece = 0;
                                            piecePoints = 0;
                                            int j = i;
                                            // Counts the run of points with the same piece id;
                                            // this relies on each piece's points being stored
                                            // contiguously.
                                            while (piece == game.track.getId(j)) {
                                                j++;
                                                piecePoints++;
                                            }
                                        }

                                        // With piece slopes 1.0 and 1.5 over four points the step
                                        // is 0.125, giving 1.0, 1.125, 1.25 and 1.375.
                                        final int step = FixedMath2.divFix16(game.pieceSlopes[nextPiece] - game.pieceSlopes[piece], piecePoints << 16);

                                        game.pointSlopes[i] = game.pieceSlopes[piece] + step * pointInPiece;
                                        pointInPiece++;
                                    }

                                    // Object records follow: int x, int z and a short type index;
                                    // each is located on a piece and projected onto the track as a
                                    // lateral offset and a position.
                                    final short objectCount = dis.readShort();

                                    final int[] laterals = new int[objectCount];
                                    final int[] positions = new int[objectCount];
                                    final byte[] types = new byte[objectCount];
                                    final short[] pieces = new short[objectCount];
                                    final boolean[] spawned = new boolean[objectCount];

                                    for (int i = 0; i < objectCount; i++) {
                                        final int posX = dis.readInt();
                                        final int posY = dis.readInt();
                                        types[i] = (byte) TrackTables.indices[dis.readShort()];

                                        final byte objectPiece = game.findPiece(posX, posY, -1);
                                        pieces[i] = objectPiece;

                                        game.track.projectPoint(point, posX, posY, objectPiece);

                                        laterals[i] = point[0];
                                        positions[i] = point[1];
                                        spawned[i] = false;
                                    }

                                    game.objectLaterals = laterals;
                                    game.objectPositions = positions;
                                    game.objectPieces = pieces;
                                    game.objectTypes = types;
                                    game.objectSpawned = spawned;
                                    dis.close();

                                    int startPos = 0;
                                    int finishPos = game.track.getTotalLength();
                                    // Start-to-finish tracks take their start and finish from the
                                    // first type 21 and type 22 objects and always run a single
                                    // lap.
                                    if ((game.trackFlags & 2) != 0) {
                                        final int startObject = AppEngine.indexOf(TYPE_START, game.objectTypes);
                                        startPos = game.objectPositions[startObject];

                                        final int finishObject = AppEngine.indexOf(TYPE_FINISH, game.objectTypes);
                                        finishPos = game.objectPositions[finishObject];

                                        game.laps = 1;
                                    }
                                    game.startPosition = startPos;
                                    game.finishPosition = finishPos;

                                    // Only diamonds and chests count toward itemTotal, which race
                                    // type 3 must collect in full.
                                    game.itemTotal = 0;
                                    for (int i = 0; i < game.objectTypes.length; i++) {
                                        if (game.objectTypes[i] == TYPE_DIAMOND
                                                || game.objectTypes[i] == TYPE_CHEST) {
                                            game.itemTotal++;
                                        }
                                    }
                                } catch (IOException e) {
                                }

                                loadRowTables();
                                // The scenery scale at row 0 is the ratio of the farthest road row
                                // width to the nearest one.
                                minScenerySize = FixedMath2.divFix16(rowWidths[0] << 16, rowWidths[63] << 16);
                                scenerySizeStep = FixedMath2.divFix16(65536 - minScenerySize, 4128768);

                                // Band and row buffers are allocated here because setState(0)
                                // clears them to null.
                                rowShifts = new int[64];
                                roadBandLengths = new int[16];
                                roadBandSlopes = new int[16];
                                roadBandTops = new int[16];
                                roadBandDepths = new int[16];
                                buildRowDepths();
                                // Must follow the object scan, since the mask depends on
                                // itemTotal.
                                collectResourceMask();

                                mode = 10;
                                loadStep++;
                                break;

                            case 3:
                                mode = 15;
                                loadStep++;
                                break;

                            case 4:
                                // Returns true only when every resource is loaded; the timer is
                                // then parked at its maximum.
                                if (loadNextResource(deltaTime)) {
                                    loadTimer = Integer.MAX_VALUE;
                                    // Road height can only be measured once the speedometer frame
                                    // 224 is loaded.
                                    roadBottom = engine.getHeight() - SpriteData.getFrameHeight(224, 0);
                                    loadStep++;
                                }
                                break;

                            case 5:
                                // Outside career races the boost is always available at level 1.
                                boostLevel = engine.isCareerRace() ? engine.getBoostUpgradeLevel() : 1;
                                mode = 82;
                                loadStep++;
                                break;

                            case 6:
                                mode = 84;
                                loadStep++;
                                break;

                            case 7:
                                mode = 86;
                                loadStep++;
                                break;

                            case 8:
                                mode = 88;
                                loadStep++;
                                break;

                            // Creates the sprite contexts for the player's effects; the body
                            // starts on pose 4, and the effects start hidden.
                            case 9: {
                                final AppEngine app = host;
                                final int stageIndex = app.getStageIndex();
                                bodyFrames = app.getCarAngleSprites(stageIndex);
                                bodyDetailFrames = app.getCarAngleShadows(stageIndex);
                                spinAnimA = app.getCarSpinIdA(stageIndex);
                                spinAnimB = app.getCarSpinIdB(stageIndex);

                                sparkSprite = SpriteData.newContext();
                                sparkSprite.play(112, true, false);
                                sparkSprite.setActive(false);

                                bodySprite = SpriteData.newContext();
                                bodySprite.play(bodyFrames[4], true, true);

                                bodyDetailSprite = SpriteData.newContext();
                                bodyDetailSprite.play(bodyDetailFrames[4], true, true);

                                // Without an upgrade the boost context is created but never
                                // started, so later isActive and setActive calls still work.
                                if (engine.getBoostUpgradeLevel() > 0) {
                                    boostSprite = SpriteData.newContext();
                                    boostSprite.play(121, true, true);
                                    boostSprite.setActive(false);
                                } else {
                                    boostSprite = SpriteData.newContext();
                                }

                                skidSprite = SpriteData.newContext();
                                skidSprite.play(101, false, true);
                                skidSprite.setActive(false);

                                offroadSprite = SpriteData.newContext();
                                offroadSprite.play(130, false, true);
                                offroadSprite.setActive(false);

                                slipstreamSprite = SpriteData.newContext();
                                slipstreamSprite.play(131, false, true);
                                slipstreamSprite.setActive(false);

                                flameSprite = SpriteData.newContext();

                                slipstreamFlash = SpriteData.newContext();
                                slipstreamFlash.play(132, false, true);
                                slipstreamFlash.setActive(false);

                                wheelSprite = SpriteData.newContext();
                                countdownSprite = SpriteData.newContext();

                                mode = 90;
                                loadStep++;
                                break;
                            }

                            case 10:
                                host.getAudio().prepare(getTrackMusic());
                                engine.getAudio().select(getTrackMusic());
                                mode = 93;
                                loadStep++;
                                break;

                            case 11:
                                engine.getAudio().stopAll();
                                loadStep++;
                                break;

                            case 12:
                                mode = 100;
                                advanceState();
                                break;

                            // setState(0) sets loadStep to -1, so the first pass only resets the
                            // progress; the next pass runs step 0.
                            default:
                                loadStep = 0;
                                mode = 0;
                                break;
                        }
                    }
                }

                AppEngine.updateScrollers(deltaTime);
                break;

            case 3: {
                // The horizon eases over 3000 from 0 to 52.0 (3407872 = 52 << 16); drawScene adds
                // it to a 12-pixel road band.
                flyInDuration = 3000;
                currentSlope = computeSlope();
                flyInTimer += deltaTime;
                if (flyInTimer < flyInDuration) {
                    flyInHorizon = FixedMath2.mulFix16(FixedMath2.smoothStep(0, flyInDuration, flyInTimer), 3407872);
                } else {
                    setState(STATE_PANELS);
                }
                // Scenery is kept up to date even though the player does not move during the
                // fly-in.
                updateScenery();
                break;
            }

            case 4:
            case 7:
            case 11: {
                // mulFix16(speed, dt << 6) moves speed × dt / 1024 per update, so the speeds below
                // are pixels per 1024 units of dt in 16.16.
                final int delta = deltaTime << 6;

                // Frame 207 plays once; when it ends, or whenever the sprite shows a frame other
                // than 207 or panelFrame, the current panel frame is started looping.
                if (panelSprite.getFrame() == 207 && !panelSprite.isActive()
                        || panelSprite.getFrame() != 207 && panelSprite.getFrame() != panelFrame) {
                    panelSprite.play(panelFrame, true, true);
                }
                panelSprite.tick(deltaTime);

                switch (panelAnim) {
                    case 0:
                        // Slides the picture in at 240.0 per 1024 units of dt until it reaches the
                        // screen edge.
                        panelSpriteSlide += FixedMath2.mulFix16(15728640, delta);
                        if (panelSpriteSlide >= 0) {
                            panelSpriteSlide = 0;
                            panelAnim = 1;
                        }
                        break;

                    case 1: {
                        // Tutorial panels move slower (96.0 against 500.0) because they only slide
                        // down 48 pixels rather than across the screen.
                        final int speed = raceType == MODE_TUTORIAL ? 6291456 : 32768000;
                        panelBarSlide += FixedMath2.mulFix16(speed, delta);
                        if (panelBarSlide >= 0) {
                            panelBarSlide = 0;
                            panelAnim = 2;
                        }
                        break;
                    }

                    case 3: {
                        // Tutorial panels leave upward to −48.0, others leave sideways past the
                        // full screen width.
                        final int offscreen = raceType == MODE_TUTORIAL ? -3145728 : -(host.getWidth() << 16);
                        final int speed = raceType == MODE_TUTORIAL ? 6291456 : 32768000;

                        panelBarSlide -= FixedMath2.mulFix16(speed, delta);
                        if (panelBarSlide < offscreen) {
                            panelBarSlide = offscreen;
                            panelAnim = 4;
                        }
                        break;
                    }

                    // The picture slides out only after its last animation has stopped; once it is
                    // fully off, advanceState picks the next state.
                    case 4:
                        if (!panelSprite.isActive()) {
                            panelSpriteSlide -= FixedMath2.mulFix16(15728640, delta);
                            if (panelSpriteSlide < -panelSpriteWidth) {
                                panelSpriteSlide = -panelSpriteWidth;
                                advanceState();
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 5:
                updateRace(deltaTime);
                break;

            case 6:
                if (raceType == MODE_TUTORIAL) {
                    final Car player = this.player;
                    // stepTimer keeps counting down below 0, and the step checks only ask whether
                    // it is negative.
                    if (stepTimer >= 0) {
                        stepTimer -= deltaTime;
                    }
                    switch (tutorialStep) {
                        case 1:
                            // Step 1 ends once the player is on the ground and slower than 3.75
                            // (245760 = 3.75 << 16).
                            if (player.getAltitude() == 0 && player.getSpeed() < 245760) {
                                startTutorialStep(2);
                            }
                            break;

                        case 2:
                            if (stepDone && stepTimer < 0) {
                                startTutorialStep(3);
                            }
                            break;

                        case 3:
                            // Traffic runs for the first 10000 of step 3; after that traffic bit 1
                            // is set again so no more spawn, and the step ends once the remaining
                            // traffic is gone.
                            if (stepTimer < 0) {
                                if (trafficCount == 0) {
                                    startTutorialStep(4);
                                    break;
                                }
                                if ((trafficFlags & 1) == 0) {
                                    trafficFlags = 3;
                                }
                            }
                            break;

                        case 4:
                            if (stepDone && stepTimer < 0) {
                                startTutorialStep(5);
                            }
                            break;

                        case 5:
                            // Step 5 waits for the pacer car to stop pacing after the slipstream
                            // goal is met.
                            if (stepDone && !pacer.isPacing()) {
                                startTutorialStep(6);
                            }
                            break;

                        case 6:
                            if (stepDone && stepTimer < 0) {
                                endState = RESULT_WIN;
                                advanceState();
                            }
                            break;

                        default:
                            break;
                    }

                    // The banner slides down at 70.0 per 1024 units to y 0, or up until it is 35
                    // pixels off screen, where a waiting banner replaces it.
                    final int delta = deltaTime << 6;
                    switch (bannerPhase) {
                        case 0:
                            bannerY += FixedMath2.mulFix16(4587520, delta);
                            if (bannerY > 0) {
                                bannerY = 0;
                                bannerPhase = 1;
                            }
                            break;

                        case 2:
                            bannerY -= FixedMath2.mulFix16(4587520, delta);
                            if (bannerY >> 16 <= -35) {
                                bannerY = -2293760;
                                if (pendingBanner != -1 && state == STATE_RACING) {
                                    showBanner();
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                updateRace(deltaTime);
                break;

            case 8:
            case 9:
            // The race keeps simulating during the end states; a time-out waits for its message to
            // expire first.
            case 10:
                updateRace(deltaTime);
                if (state == STATE_TIME_OUT) {
                    if (messageTimer > 0) {
                        tickMessage(deltaTime);
                        break;
                    }
                    advanceState();
                }
                break;

            case 12:
                if (!host.isFading()) {
                    // Waits for the fade down to finish, then either leaves the screen (tutorial)
                    // or shows results.
                    if (raceType == MODE_TUTORIAL) {
                        setState(15);
                        break;
                    }
                    setState(STATE_RESULTS);
                }
                break;

            case 14:
                AppEngine.updateScrollers(deltaTime);
                break;

            case 15:
                // Picks the next screen: quick races go to screen 6; career races go to 22 for a
                // first rival win, 23 for a completed stage, otherwise 21.
                host.resetAudio();
                if (host.isQuickRace()) {
                    AppEngine.requestScreen(0, 6);
                    break;
                }
                if (host.isCareerRace()) {
                    if (raceType == 6 && newRivalWin) {
                        AppEngine.requestScreen(0, 22);
                        break;
                    }
                    if (stageCompleted) {
                        AppEngine.requestScreen(0, 23);
                        break;
                    }
                    AppEngine.requestScreen(0, 21);
                    break;
                }
                AppEngine.requestScreen(0, 6);
                break;

            default:
                break;
        }

        // The lap box timer runs in every state so the box hides even if the race ends while it
        // shows.
        if (lapBoxTimer > 0) {
            lapBoxTimer -= deltaTime;
        }

        updateHud(deltaTime);
    }


    private void updateRace(int dt) {
        int raceKind = this.raceType;
        // intro: fade in, play the intro animation, then fade out
        if (countdownPhase != -1) {
            // Phase 1 moves the state to racing when the countdown animation ends, so phase 2's
            // slide-out runs while the player can already drive.
            switch (countdownPhase) {
                case 0:
                    countdownSlide += dt;
                    if (countdownSlide > 1250) {
                        countdownSlide = 1250;
                        countdownPhase = 1;
                    }
                    break;
                case 1:
                    if (countdownSprite.isActive()) {
                        countdownSprite.tick(dt);
                        break;
                    }
                    countdownPhase = 2;
                    setState(STATE_RACING);
                    break;
                case 2:
                    countdownSlide -= dt;
                    if (countdownSlide < 0) {
                        countdownSlide = 0;
                        countdownPhase = -1;
                    }
                    break;
                default:
                    break;
            }
            // Until phase 2 the race is frozen.
            if (countdownPhase != 2) {
                return;
            }
        }
        if (messageTimer > 0) {
            tickMessage(dt);
        }
        // Race type 3 loses when the time runs out with items still missing; the win is set in
        // updateCars when all are collected.
        if (raceKind == 3) {
            if (state == STATE_RACING) {
                timeLeft -= dt;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    if (itemsCollected < itemTotal) {
                        endState = RESULT_LOSE;
                        advanceState();
                    }
                }
            }
        } else if (raceKind == 5 && state == STATE_RACING) {
            // Race type 5 measures the gap to pool car 1, scaled by 71670 (about 1.09), and ends
            // at ±50.0 (3276800 = 50 << 16), the same scale and target the HUD shows.
            int pull;
            if ((pull = FixedMath2.mulFix16(-carPool[1].getRelativePosition(), 71670)) > 3276800) {
                endState = RESULT_WIN;
                advanceState();
            } else if (pull < -3276800) {
                endState = RESULT_LOSE;
                advanceState();
            }
        }
        // For 2000 after a result the body pose is driven from the timer, so it turns through the
        // poses toward pose 8 before the next state.
        if (endState != RESULT_NONE) {
            endTimer += dt;
            if (endTimer < 2000) {
                carPose = poseFor(endTimer << 6);
                player.setFlag(1024);
            } else {
                advanceState();
            }
        }
        // Everything after this runs only while racing.
        if (state != STATE_RACING) {
            return;
        }
        // With dt 16 this is 1024, and mulFix16(rate, 1024) gives rate / 64.
        int dtFixed = dt << 6;

        // roadside traffic spawning
        AppEngine host = this.host;
        Car car = player;
        boolean trafficSuppressed = (trafficFlags & 1) != 0;
        int distance = car.getTrackPosition();
        int speed = car.getSpeed();
        int travelled = FixedMath2.mulFix16(speed, dtFixed);
        PathCurve path = car.getTrack();
        // Traffic spawns 10.0 ahead of the player, and only where the segment there lacks flag bit
        // 2 and no racer is near that spot.
        int spawnIndex = path.wrapOffset(distance + 655360);
        int segmentFlags = path.getFlags(path.findSegment(spawnIndex));
        boolean canSpawn = !spawnAheadBlocked && (segmentFlags & 2) == 0;
        if (!trafficSuppressed && canSpawn) {
            // Below 2.5 (163840) the spawn countdown is by time, above it by distance travelled,
            // so a slow or stopped player still sees traffic.
            if (speed < 163840) {
                trafficTimer -= dt;
            } else {
                trafficDistance -= travelled;
            }
            if (trafficTimer <= 0 || trafficDistance <= 0) {
                // Traffic spawns between −1.1 and about −0.3 laterally, then a new time and
                // distance are drawn.
                spawnCar(7, -1, spawnIndex, -72089 + host.randomInt(0, 52428));
                trafficTimer = randomDelay(1500, 10000);
                trafficDistance = randomRange(786432, 5324800);
            }
        }

        // steering velocity
        Car racer = this.player;
        int speedRatio = player.getSpeedRatio();
        int accelRate = steerAccel;
        int returnRate = steerReturn;
        int maxShift = steerRange << 3;
        int velocity = steerVelocity;
        int limit;
        // The steering rate cap falls as speed rises: steerRange / speedRatio, capped at 8 ×
        // steerRange, so at a ratio of 0.5 the cap is 2 × steerRange.
        if (speedRatio == 0) {
            limit = maxShift;
        } else {
            limit = Math.min(FixedMath2.divFix16(steerRange, speedRatio), maxShift);
        }
        // A disabled car (flag 1024) that has stopped ignores steering.
        if (!player.hasFlag(1024) || player.getSpeed() > 0) {
            if (isSteering(1)) {
                if ((velocity -= FixedMath2.mulFix16(accelRate, dtFixed)) < -limit) {
                    velocity = -limit;
                }
            } else if (isSteering(2)) {
                if ((velocity += FixedMath2.mulFix16(accelRate, dtFixed)) > limit) {
                    velocity = limit;
                }
            } else if (velocity != 0) {
                if (velocity > 0) {
                    if ((velocity -= FixedMath2.mulFix16(returnRate, dtFixed)) < 0) {
                        velocity = 0;
                    }
                } else if ((velocity += FixedMath2.mulFix16(returnRate, dtFixed)) > 0) {
                    velocity = 0;
                }
            }
        }
        Car steered = player;
        int currentLateral = steered.getLateral();
        int minLateral = steered.getLateralMin();
        int maxLateral = steered.getLateralMax();
        // Steering into a lateral limit set by a previous side hit cuts the rate to 70% (45875).
        if (velocity > 0 && currentLateral >= maxLateral || velocity < 0 && currentLateral <= minLateral) {
            velocity = FixedMath2.mulFix16(velocity, 45875);
        }
        steerVelocity = velocity;
        // The visible yaw follows one eighth of the steering rate, with the opposite sign.
        targetYaw = -(velocity >> 3);
        // The limits read above were set by separateCars during the previous frame's collisions;
        // they are cleared here so the next collisions can set them again.
        steered.resetLateralLimits();

        // lateral movement
        int lateralStep;
        // While drifting the sideways move is 0.03 × driftBalance each update; otherwise it is the
        // steering fraction × speed ratio × 2 × dtFixed.
        if (drifting) {
            lateralStep = FixedMath2.mulFix16(1966, driftBalance);
        } else {
            int ratio = player.getSpeedRatio();
            lateralStep = FixedMath2.mulFix16(FixedMath2.mulFix16(FixedMath2.mulFix16(
                    FixedMath2.divFix16(steerVelocity, steerRange), ratio), 131072), dtFixed);
        }
        // On a curve the car is pulled outward by speed × 0.148 × the curve factor; a drift ends
        // once the road is straight.
        int curvePull = 0;
        int curve = player.getCurve();
        if (drifting) {
            if (curve == 0) {
                finishDrift();
            }
        } else {
            int currentCurve;
            int pull;
            if ((currentCurve = player.getCurve()) == 0) {
                pull = 0;
            } else {
                int speedFactor = FixedMath2.mulFix16(player.getSpeed(), 9709);
                int amount = FixedMath2.mulFix16(curvePullScales[Math.abs(currentCurve)], speedFactor);
                pull = currentCurve > 0 ? -amount : amount;
            }
            curvePull = FixedMath2.mulFix16(pull, dtFixed);
        }
        // steering against the curve weakens its pull
        if (curve < 0 && isSteering(1) || curve > 0 && isSteering(2)) {
            // Steering against the curve cuts the pull to grip × 0.8 of its size.
            curvePull = FixedMath2.mulFix16(FixedMath2.mulFix16(curvePull, grip), 52428);
        }
        // The slide eases toward the pull at 0.75 per 1024 units on curves and 0.225 on straights,
        // and restarts from 0 when the pull changes sign.
        int driftRate;
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        if (curvePull < 0 && curveSlide > 0 || curvePull > 0 && curveSlide < 0) {
            curveSlide = 0;
        }
        if (curveSlide < curvePull) {
            curveSlide += FixedMath2.mulFix16(driftRate, dtFixed);
            if (curveSlide > curvePull) {
                curveSlide = curvePull;
            }
        } else if (curveSlide > curvePull) {
            curveSlide -= FixedMath2.mulFix16(driftRate, dtFixed);
            if (curveSlide < curvePull) {
                curveSlide = curvePull;
            }
        }
        int oldLateral = player.getLateral();
        int newLateral;
        // Steering has half its effect while the car is in the air.
        if (player.getAltitude() > 0) {
            newLateral = oldLateral + (lateralStep >> 1);
        } else {
            newLateral = oldLateral + lateralStep;
        }
        // The car's own side push and the rival push in sidePush are added on top; sidePush decays
        // by 0.6 per 1024 units until it reaches 0.
        newLateral = newLateral + curveSlide + FixedMath2.mulFix16(player.getSidePush(), dtFixed);
        if (sidePush != 0) {
            newLateral += FixedMath2.mulFix16(sidePush, dtFixed);
            if (sidePush > 0) {
                sidePush -= FixedMath2.mulFix16(39321, dtFixed);
                if (sidePush < 0) {
                    sidePush = 0;
                }
            } else {
                sidePush += FixedMath2.mulFix16(39321, dtFixed);
                if (sidePush > 0) {
                    sidePush = 0;
                }
            }
        }
        // The applied lateral velocity is kept so side hits can compare how hard each car moved
        // sideways.
        player.setLateralVelocity(FixedMath2.divFix16(newLateral - oldLateral, dtFixed));
        scrollBackdrop(player.getLateralVelocity());
        player.setLateral(newLateral);
        // Beyond ±1.1 (72089) the player is off the road; the first time this happens a random
        // chaser starts its chase.
        if (newLateral >= -72089 && newLateral <= 72089) {
            player.clearFlag(2048);
        } else {
            player.setFlag(2048);
            if (chaserCount > 0 && !chaseStarted) {
                chaseStarted = true;
                int chaserIndex = this.host.randomInt(0, chaserCount - 1);
                Car chaser;
                // Walks forward from the random slot to a filled one; chaserCount > 0 ensures one
                // exists.
                for (chaser = chasers[chaserIndex]; chaser == null; chaser = chasers[chaserIndex]) {
                    chaserIndex = (chaserIndex + 1) % chasers.length;
                }
                chaser.startChase();
            }
        }

        // slipstream event
        slipstreamUpdate:
        if (slipstreamTimer > 0) {
            slipstreamElapsed += dt;
            slipstreamTimer -= dt;
            // During the build-up the slipstream is lost if the car ahead falls behind, moves over
            // 4.0 ahead, or separates faster than 0.4.
            if (slipstreamState == 1) {
                int gap = slipstreamCar.getRelativePosition();
                int rate = Math.abs(slipstreamCar.gapTo(player));
                if (gap < 0 || gap > 262144 || rate > 26214) {
                    stopSlipstream();
                    break slipstreamUpdate;
                }
            }
            // When the build-up window ends the slipstream becomes active for 3000 with its flash
            // played once; when that runs out it stops.
            if (slipstreamTimer <= 0) {
                switch (slipstreamState) {
                    case 1:
                        slipstreamState = 2;
                        slipstreamTimer = 3000;
                        slipstreamSprite.setActive(true);
                        slipstreamFlash.play(132, true, false);
                        break;
                    case 2:
                        stopSlipstream();
                        break;
                    default:
                        break;
                }
            } else {
                switch (slipstreamState) {
                    case 1:
                        slipstreamSprite.tick(dt);
                        break;
                    case 2:
                        slipstreamSprite.tick(dt);
                        break;
                    default:
                        break;
                }
            }
        }

        // boost meter
        if (player.isBoosting() && !boostEngaged && boostLevel > 0) {
            boostEngaged = true;
        } else if (!player.isBoosting()) {
            freeBoost = false;
            if (boostEngaged) {
                boostEngaged = false;
                for (int i = 0; i < 3; i++) {
                    shakeOffsets[i] = 0;
                }
            }
            // Not boosting: the meter recharges 0.55 per 1024 units up to 100.0, and a notice
            // shows on crossing 20.0, about 50.0 and full.
            int charged;
            if ((charged = boostMeter + FixedMath2.mulFix16(36044, dtFixed)) >= 6553600) {
                charged = 6553600;
            }
            // 1091829 is the drain rate (about 16.66 per 1024 units); three times it gives the
            // middle threshold of about 50.0.
            int midLevel = FixedMath2.mulFix16(1091829, 196608);
            if (boostMeter < 1310720 && charged > 1310720 || boostMeter < midLevel && charged > midLevel
                    || boostMeter < 6553600 && charged == 6553600) {
                boostNoticeTimer = 3000;
            }
            boostMeter = charged;
        } else if (!freeBoost) {
            // A paid boost drains the meter, emptying a full meter in about 6144 units of dt, and
            // stops the boost at 0; a drift reward boost drains nothing.
            boostMeter -= FixedMath2.mulFix16(1091829, dtFixed);
            if (boostMeter < 0) {
                boostMeter = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean boosting = player.isBoosting() && !freeBoost;
        boolean shaking = boosting;
        // The flame shows for a paid boost above 60% speed ratio (39321) and for every drift
        // reward boost; the boost sprite only for paid boosts.
        boolean flame = boosting && boostRatio > 39321 || freeBoost;
        if (boosting && !boostSprite.isActive()) {
            boostSprite.setActive(true);
        } else if (!boosting && boostSprite.isActive()) {
            boostSprite.setActive(false);
        } else if (boosting) {
            boostSprite.tick(dt);
        }
        if (flame && !flameSprite.isActive()) {
            flameSprite.setActive(true);
        } else if (!flame && flameSprite.isActive()) {
            flameSprite.setActive(false);
        } else if (flame) {
            flameSprite.tick(dt);
        }
        // A paid boost shakes the view in proportion to the player's acceleration.
        if (shaking) {
            int amount = FixedMath2.smoothStep(0, 12582912, player.getAcceleration() << 6);
            for (int i = 0; i < 3; i++) {
                shakeOffsets[i] = this.host.randomInt(-(amount >> 13), amount >> 13);
            }
        }

        // skid and offroad sprites
        Car wheels = player;
        int curveDir = wheels.getCurve();
        int wheelLateral = wheels.getLateral();
        boolean offroadLeft = false;
        boolean offroadRight = false;
        boolean skidLeft = false;
        boolean skidRight = false;
        // On the road, tyres squeal when pulling away slowly (ratio below 0.2), when drifting, or
        // when steering hard into a sharp curve above 5.625; off the road above 1.875 both sides
        // show dirt once the car is 0.3 past the edge.
        if (wheels.getSpeed() != 0) {
            if (wheelLateral >= -72089 && wheelLateral <= 72089) {
                if (wheels.isAccelerating() && !wheels.isSpinning() && wheels.getSpeedRatio() < 13107) {
                    skidLeft = true;
                    skidRight = true;
                } else if (drifting) {
                    skidLeft = true;
                    skidRight = true;
                } else if (curveDir != 0 && wheels.getSpeed() > 368640) {
                    if (curveDir < -1 && isSteering(1)) {
                        skidRight = true;
                    } else if (curveDir > 1 && isSteering(2)) {
                        skidLeft = true;
                    }
                } else {
                    skidLeft = false;
                    skidRight = false;
                }
            } else if (wheels.getSpeed() > 122880) {
                if (wheelLateral < -72089) {
                    int overshoot = -72089 - wheelLateral;
                    offroadLeft = true;
                    if (overshoot > 19660) {
                        offroadRight = true;
                    }
                } else {
                    int overshoot = wheelLateral - 72089;
                    offroadRight = true;
                    if (overshoot > 19660) {
                        offroadLeft = true;
                    }
                }
            }
        }
        boolean offroad = offroadLeft || offroadRight;
        boolean skidding = skidLeft || skidRight;
        // Dirt takes precedence: the skid sprite is hidden while the dirt sprite shows.
        if (offroad && !offroadSprite.isActive()) {
            offroadSprite.setActive(true);
        }
        if (skidding && !offroad && !skidSprite.isActive()) {
            skidSprite.setActive(true);
        }
        if (!offroad && offroadSprite.isActive()) {
            offroadSprite.setActive(false);
        }
        if ((!skidding || offroad) && skidSprite.isActive()) {
            skidSprite.setActive(false);
        }
        skidSprite.tick(dt);
        offroadSprite.tick(dt);

        // how long a steering direction has been held
        int hold = steerHoldTime;
        int nextHold;
        // Signed hold time: negative while steering with bit 1, positive with bit 2, reset to 0
        // when the direction changes or the keys are released.
        if (isSteering(1)) {
            if (hold > 0) {
                hold = 0;
            }
            nextHold = hold - FixedMath2.mulFix16(65536, dtFixed);
        } else if (isSteering(2)) {
            if (hold < 0) {
                hold = 0;
            }
            nextHold = hold + FixedMath2.mulFix16(65536, dtFixed);
        } else {
            nextHold = 0;
        }
        steerHoldTime = nextHold;
        // Sound 9 repeats every frame while the player is stopped and not disabled.
        if (state == STATE_RACING && racer.getSpeed() == 0 && !racer.hasFlag(1024)) {
            this.host.playSound(9);
        }
        // Cars move first, then both lists are re-sorted, because the collision and targeting
        // passes below depend on cars being ordered by track position.
        updateCars(dt);
        sortByDistance();
        if (racers != null) {
            sortRacers();
        }

        // collisions between neighbouring cars
        AppEngine events = this.host;
        Car[] cars = this.cars;
        int count = cars.length;
        carLoop:
        for (int index = 0; index < count; index++) {
            Car car1;
            // Obstacles (flag 16) never start a check; each other active car is tested against up
            // to three active cars that follow it in the sorted list, wrapping at the end.
            if ((car1 = cars[index]).isActive() && !car1.hasFlag(16)) {
                int offset = 0;
                int checked = 0;
                while (checked < 3) {
                    int otherIndex;
                    if ((otherIndex = index + offset + 1) >= count) {
                        otherIndex -= count;
                    }
                    if (otherIndex == index) {
                        break;
                    }
                    Car car2;
                    if ((car2 = cars[otherIndex]).isActive()) {
                        checked++;
                        boolean hit = false;
                        // A hit needs both cars collidable and no higher than 3.0, the second car
                        // 0 to 0.9 ahead with at most 0.9 lateral gap, and overlapping hit boxes.
                        if (car1.isCollidable() && car2.isCollidable()
                                && car1.getAltitude() <= 196608 && car2.getAltitude() <= 196608) {
                            int ahead = car1.distanceTo(car2);
                            if (ahead <= 58982 && ahead >= 0 && Math.abs(car1.gapTo(car2)) <= 58982) {
                                computeHitBox(car1, hitBox);
                                computeHitBox(car2, otherHitBox);
                                hit = hitBox[1] <= otherHitBox[3] && otherHitBox[1] <= hitBox[3]
                                        && hitBox[0] <= otherHitBox[2] && otherHitBox[0] <= hitBox[2];
                            }
                        }
                        if (hit) {
                            if (car1.isInAction() || car2.isInAction()) {
                                events.playSound(8);
                            }
                            if (car2.hasFlag(16)) {
                                // hit a roadside obstacle
                                car1.setColliding(true);
                                car2.setColliding(true);
                                // Hitting an obstacle keeps 1 − impact of the car's speed; the
                                // obstacle gets 1.1 × the car's new speed, and an impact over 0.5
                                // makes the car crash.
                                int impact = this.host.impactFactor(car2.getKind());
                                int keep = 65536 - impact;
                                Car hero = this.player;
                                if (car1 == hero) {
                                    startShake(impact);
                                }
                                int speed1 = Math.max(0, FixedMath2.mulFix16(car1.getSpeed(), keep));
                                int speed2 = Math.max(0, FixedMath2.mulFix16(speed1, 72089));
                                car1.setSpeed(speed1);
                                car2.setSpeed(speed2);
                                if (impact > 32768) {
                                    car1.setPose(6, 1);
                                }
                                car2.setHitState(1);
                                if (car1 == hero && raceType == 4) {
                                    // Only the player scores for hitting objects, and only in race
                                    // type 4.
                                    scoreHit(car2.getKind());
                                }
                            } else {
                                int width1 = car1.getWidth();
                                int length1 = car1.getLength();
                                int width2 = car2.getWidth();
                                int length2 = car2.getLength();
                                int trackLength = track.getTotalLength();
                                int delta;
                                // The track gap is wrapped into ± half a track so cars on either
                                // side of the start line compare correctly.
                                if (Math.abs(delta = car2.getTrackPosition() - car1.getTrackPosition()) > trackLength >> 1) {
                                    if (delta > 0) {
                                        delta -= trackLength;
                                    } else {
                                        delta += trackLength;
                                    }
                                }
                                car1.setColliding(true);
                                car2.setColliding(true);
                                // One spark burst at a time, halfway between the two cars; when
                                // car1 is in action the sparks start behind the player's body.
                                if ((car1.isInAction() || car2.isInAction()) && !sparkSprite.isActive()) {
                                    sparkX = car1.getScreenX() + car2.getScreenX() >> 1;
                                    if (car1.isInAction()) {
                                        sparksBehindCar = true;
                                        sparkY = car2.getScreenY() - 12;
                                    } else if (car2.isInAction()) {
                                        sparksBehindCar = false;
                                        sparkY = car2.getScreenY() - 12;
                                    }
                                    sparkSprite.play(112, true, false);
                                    sparkSprite.setActive(true);
                                }
                                // Overlapping sideways but apart lengthwise by more than their
                                // half lengths is a hit from behind; anything else is treated as
                                // side by side.
                                if (Math.abs(car2.getLateral() - car1.getLateral()) < width1 + width2 >> 1
                                        && Math.abs(delta) > length1 + length2 >> 1) {
                                    // front to back hit
                                    int lateral1 = car1.getLateral();
                                    int lateral2 = car2.getLateral();
                                    int pose1;
                                    int pose2;
                                    int dir1;
                                    int dir2;
                                    // Poses 5, 6 and 7 are crash reactions; the one ahead may get
                                    // a 40% lighter reaction, and a rival (flag 4) as car1 gets
                                    // pose 11.
                                    if (Car.isAhead(car1, car2)) {
                                        pose1 = 6;
                                        if (this.host.randomPercent() < 40) {
                                            pose2 = 5;
                                        } else {
                                            pose2 = 6;
                                        }
                                        dir2 = dir1 = lateral2 > lateral1 ? 1 : 0;
                                        if (car1.hasFlag(4)) {
                                            pose1 = 11;
                                        }
                                    } else {
                                        pose1 = 6;
                                        pose2 = 7;
                                        dir2 = (dir1 = lateral2 < lateral1 ? 1 : 0) == 0 ? 1 : 0;
                                    }
                                    // Cars with flag 8388608 do not react with a pose; their speed
                                    // is eased toward the other car's by matchSpeed instead.
                                    if (car1.hasFlag(8388608) || car2.hasFlag(8388608)) {
                                        if (car1.hasFlag(8388608)) {
                                            matchSpeed(car1, car2);
                                            pose1 = -1;
                                        }
                                        if (car2.hasFlag(8388608)) {
                                            matchSpeed(car2, car1);
                                            pose2 = -1;
                                        }
                                    }
                                    if (pose1 != -1) {
                                        car1.setPose(pose1, dir1);
                                    }
                                    if (pose2 != -1) {
                                        car2.setPose(pose2, dir2);
                                    }
                                    int speed1 = car1.getSpeed();
                                    int speed2 = car2.getSpeed();
                                    Car hero = this.player;
                                    if (car1 == hero) {
                                        // The player wipes out when drifting, or when hitting a
                                        // behaviour-1 car above 7.5, unless the other car is kind
                                        // 8 or 9 or in state 6 or 7; otherwise the shake grows
                                        // with the closing speed.
                                        boolean wipeout;
                                        if (car2.getKind() != 8 && car2.getKind() != 9) {
                                            if (car2.getState() != 6 && car2.getState() != 7) {
                                                wipeout = drifting || car2.getBehavior() == 1 && player.getSpeed() > 491520;
                                            } else {
                                                wipeout = false;
                                            }
                                        } else {
                                            wipeout = false;
                                        }
                                        if (wipeout) {
                                            wipeOut();
                                        } else {
                                            int impact;
                                            if (Car.isAhead(car1, car2)) {
                                                impact = speed1 + speed2;
                                            } else {
                                                impact = speed1 - speed2;
                                            }
                                            startShake(Math.min(65536, FixedMath2.mulFix16(impact, 8738)));
                                        }
                                    }
                                    int newSpeed1;
                                    int newSpeed2;
                                    // After the hit the second car is put 0.1 past the first car's
                                    // nose, so the pair never stays overlapped.
                                    if (!car1.hasFlag(8388608) && !car2.hasFlag(8388608)) {
                                        if (Car.isAhead(car1, car2)) {
                                            // Car1 keeps 30% of its speed and car2 is thrown back
                                            // at car1's full speed, unless car2 is the player.
                                            if (car2 != player) {
                                                newSpeed1 = FixedMath2.mulFix16(speed1, 19660);
                                                newSpeed2 = -FixedMath2.mulFix16(speed1, 65536);
                                                car1.setSpeed(newSpeed1);
                                                car2.setSpeed(newSpeed2);
                                                car2.setTrackPosition(car1.getTrackPosition() + (car1.getLength() + 6553));
                                            }
                                        } else {
                                            if (car1 == hero) {
                                                startShake(Math.min(65536, FixedMath2.mulFix16(speed1 - speed2, 8738)));
                                            }
                                            // Car1 drops to 90% of car2's speed and car2 gains 5%
                                            // of car1's; an opponent car2 is also pushed sideways
                                            // by up to 3.3, growing with the lateral offset up to
                                            // 0.3.
                                            newSpeed1 = Math.max(0, FixedMath2.mulFix16(speed2, 58982));
                                            newSpeed2 = speed2 + Math.max(0, FixedMath2.mulFix16(speed1, 3276));
                                            if (car2 != hero) {
                                                int lat1 = car1.getLateral();
                                                int lat2 = car2.getLateral();
                                                int strength = Math.min(FixedMath2.divFix16(Math.abs(lat1 - lat2), 19660), 65536);
                                                if (lat1 > lat2) {
                                                    car2.pushSideways(-FixedMath2.mulFix16(216268, strength));
                                                } else {
                                                    car2.pushSideways(FixedMath2.mulFix16(216268, strength));
                                                }
                                            }
                                            car1.setSpeed(newSpeed1);
                                            car2.setSpeed(newSpeed2);
                                            car2.setTrackPosition(car1.getTrackPosition() + (car1.getLength() + 6553));
                                        }
                                    } else {
                                        Car flagged;
                                        Car other;
                                        int otherSpeed;
                                        if (car1.hasFlag(8388608)) {
                                            flagged = car1;
                                            other = car2;
                                            otherSpeed = speed2;
                                        } else {
                                            flagged = car2;
                                            other = car1;
                                            otherSpeed = speed1;
                                        }
                                        // The flagged car bounces back at 80% of the other's speed
                                        // when ahead, or moves at 80% plus 11% when behind, while
                                        // the other keeps 55%; it is also pushed aside in
                                        // proportion to that speed.
                                        int bounce = FixedMath2.mulFix16(otherSpeed, 52428);
                                        int carry = FixedMath2.mulFix16(otherSpeed, 36044);
                                        int flaggedSpeed;
                                        if (Car.isAhead(flagged, other)) {
                                            flaggedSpeed = -bounce;
                                        } else {
                                            flaggedSpeed = bounce + FixedMath2.mulFix16(carry, 19660);
                                        }
                                        int flaggedLateral = flagged.getLateral();
                                        int otherLateral = other.getLateral();
                                        int push = FixedMath2.mulFix16(144179, FixedMath2.mulFix16(otherSpeed, 10485));
                                        if (flaggedLateral > otherLateral) {
                                            flagged.pushSideways(push);
                                        } else {
                                            flagged.pushSideways(-push);
                                        }
                                        if (car1 == flagged) {
                                            newSpeed1 = flaggedSpeed;
                                            newSpeed2 = carry;
                                        } else {
                                            newSpeed1 = carry;
                                            newSpeed2 = flaggedSpeed;
                                        }
                                        car1.setSpeed(newSpeed1);
                                        car2.setSpeed(newSpeed2);
                                        car2.setTrackPosition(car1.getTrackPosition() + (car1.getLength() + 6553));
                                    }
                                } else {
                                    // side by side hit
                                    int turn = car1.getCurve();
                                    int lateral1 = car1.getLateral();
                                    int lateral2 = car2.getLateral();
                                    int lateralVelocity1 = car1.getLateralVelocity();
                                    int lateralVelocity2 = car2.getLateralVelocity();
                                    int absVelocity1 = Math.abs(lateralVelocity1);
                                    int absVelocity2 = Math.abs(lateralVelocity2);
                                    int totalVelocity = absVelocity1 + absVelocity2;
                                    Car lowerCar;
                                    Car upperCar;
                                    if (lateral1 > lateral2) {
                                        lowerCar = car2;
                                        upperCar = car1;
                                    } else {
                                        lowerCar = car1;
                                        upperCar = car2;
                                    }
                                    Car outerCar = null;
                                    if (turn > 0) {
                                        outerCar = lowerCar;
                                    } else if (turn < 0) {
                                        outerCar = upperCar;
                                    }
                                    // Combined sideways speed below 1.0 gives severity 0, below
                                    // 2.0 gives 1, otherwise 2; the faster-moving car takes one
                                    // pose lower.
                                    int severity;
                                    if (totalVelocity < 65536) {
                                        severity = 0;
                                    } else if (totalVelocity < 131072) {
                                        severity = 1;
                                    } else {
                                        severity = 2;
                                    }
                                    int pose1 = severity;
                                    int pose2 = severity;
                                    if (absVelocity1 > absVelocity2) {
                                        pose1--;
                                    } else if (absVelocity2 > absVelocity1) {
                                        pose2--;
                                    }
                                    // On a curve the outer car has a 40% chance of pose 2 when
                                    // faster than 5.0 and the hit is not severe.
                                    if (outerCar != null && this.host.randomPercent() < 40 && outerCar.getSpeed() > 327680 && severity < 2) {
                                        if (car1 == outerCar) {
                                            pose1 = 2;
                                        } else {
                                            pose2 = 2;
                                        }
                                    }
                                    if (car1.hasFlag(8388608)) {
                                        matchSpeed(car1, car2);
                                    } else if (car2.hasFlag(8388608)) {
                                        matchSpeed(car2, car1);
                                    } else {
                                        int dir1;
                                        int dir2;
                                        if (car1 == lowerCar) {
                                            dir1 = 1;
                                            dir2 = 0;
                                        } else {
                                            dir1 = 0;
                                            dir2 = 1;
                                        }
                                        if (pose1 != -1) {
                                            car1.setPose(pose1, dir1);
                                        }
                                        if (pose2 != -1) {
                                            car2.setPose(pose2, dir2);
                                        }
                                    }
                                    int sideLateral1 = car1.getLateral();
                                    int sideLateral2 = car2.getLateral();
                                    Car hero = this.player;
                                    // When the player rubs against a rival, the player is pushed
                                    // away by 1.5, or 1.8 by a rival with flag 16777216, if faster
                                    // than 1.875.
                                    if ((car1 == hero || car2 == hero) && (car1.hasFlag(4) || car2.hasFlag(4))) {
                                        Car opponent = car1 == hero ? car2 : car1;
                                        int heroSpeed = hero.getSpeed();
                                        int push = 98304;
                                        if (opponent.hasFlag(4) && opponent.hasFlag(16777216)) {
                                            push = 117964;
                                        }
                                        int heroLateral = car1 == hero ? sideLateral1 : sideLateral2;
                                        int opponentLateral = car1 == hero ? sideLateral2 : sideLateral1;
                                        if (heroSpeed > 122880) {
                                            if (heroLateral > opponentLateral) {
                                                sidePush = push;
                                            } else {
                                                sidePush = -push;
                                            }
                                        }
                                    }
                                    // separateCars keeps its first car in place and moves the
                                    // second to touch it; the car whose lateral is nearer the
                                    // player's is passed first.
                                    int halfWidth1 = width1 >> 1;
                                    int halfWidth2 = width2 >> 1;
                                    // push apart, moving the car nearer to the player
                                    if (sideLateral1 < sideLateral2) {
                                        if (car1 == hero) {
                                            separateCars(car1, sideLateral1, halfWidth1, car2, halfWidth2, true);
                                        } else if (car2 == hero) {
                                            separateCars(car2, sideLateral2, halfWidth2, car1, halfWidth1, false);
                                        } else {
                                            int heroLateral;
                                            if (Math.abs((heroLateral = hero.getLateral()) - sideLateral1) < Math.abs(heroLateral - sideLateral2)) {
                                                separateCars(car1, sideLateral1, halfWidth1, car2, halfWidth2, true);
                                            } else {
                                                separateCars(car2, sideLateral2, halfWidth2, car1, halfWidth1, false);
                                            }
                                        }
                                    } else if (car1 == hero) {
                                        separateCars(car1, sideLateral1, halfWidth1, car2, halfWidth2, false);
                                    } else {
                                        int heroLateral;
                                        if (car2 != hero && Math.abs((heroLateral = hero.getLateral()) - sideLateral1) < Math.abs(heroLateral - sideLateral2)) {
                                            separateCars(car1, sideLateral1, halfWidth1, car2, halfWidth2, false);
                                        } else {
                                            separateCars(car2, sideLateral2, halfWidth2, car1, halfWidth1, true);
                                        }
                                    }
                                    // Both cars stop moving sideways after a side hit.
                                    car1.setLateralVelocity(0);
                                    car2.setLateralVelocity(0);
                                }
                            }
                            // Runs for every hit, including obstacles and flagged cars.
                            car1.onCollision();
                            car2.onCollision();
                        }
                    }
                    offset++;
                }
                // look for cars to follow or to pass
                int frontGap = 0;
                int sideGap = 0;
                // Racers (flag 1) on the ground without both targets look for a car to follow or
                // pass; behaviour 0 scans ahead, the others scan behind.
                if (car1.hasFlag(1) && car1.getAltitude() < 196608
                        && (car1.getFrontTarget() == null || car1.getSideTarget() == null) && car1.hasFlag(14)) {
                    // The forward scan walks the whole list until it meets the car itself or
                    // already has a front target with flag 2, and it always leaves with continue
                    // carLoop, so behaviour-0 cars skip the backward scan.
                    if (car1.getBehavior() == 0) {
                        int step = 0;
                        while (true) {
                            if (car1.hasFlag(2) && car1.getFrontTarget() != null) {
                                continue carLoop;
                            }
                            int otherIndex;
                            if ((otherIndex = index + step + 1) >= count) {
                                otherIndex -= count;
                            }
                            if (otherIndex == index) {
                                continue carLoop;
                            }
                            Car other;
                            if ((other = cars[otherIndex]).hasFlag(1)) {
                                int ahead = car1.distanceTo(other);
                                int gap = Math.abs(other.gapTo(car1));
                                // Candidates must be within −0.9..6.4 ahead and 0.8 sideways; cars
                                // with flag bits 12 pick the nearest as front target, or the
                                // nearest flag-2 car without those bits as a side target.
                                if (ahead > -58982 && ahead < 419430 && gap < 52428) {
                                    if (car1.hasFlag(12)) {
                                        if (!other.hasFlag(12) && !other.isInAction()) {
                                            if (other.hasFlag(2)) {
                                                int sideDistance = Math.abs(car1.gapTo(other));
                                                if (car1.getSideTarget() == null) {
                                                    car1.setSideTarget(other);
                                                    sideGap = sideDistance;
                                                } else if (sideDistance < sideGap) {
                                                    car1.setSideTarget(other);
                                                    sideGap = sideDistance;
                                                }
                                            }
                                        } else if (car1.getFrontTarget() == null) {
                                            car1.setFrontTarget(other);
                                            frontGap = gap;
                                        } else if (gap < frontGap) {
                                            car1.setFrontTarget(other);
                                            frontGap = gap;
                                        }
                                    } else if (car1.hasFlag(2)) {
                                        car1.setFrontTarget(other);
                                    }
                                }
                            }
                            step++;
                        }
                    }
                    // Behaviours other than 0 take the first of the three preceding racers within
                    // 6.4 and 0.8 sideways as their front target.
                    int found = 0;
                    int step = 0;
                    while (found < 3) {
                        int otherIndex;
                        if ((otherIndex = index - (step + 1)) < 0) {
                            otherIndex += count;
                        }
                        if (otherIndex == index) {
                            break;
                        }
                        Car other;
                        if ((other = cars[otherIndex]).hasFlag(1)) {
                            found++;
                            int ahead = other.distanceTo(car1);
                            int gap = Math.abs(other.gapTo(car1));
                            if (ahead > 0 && ahead < 419430 && gap < 52428) {
                                car1.setFrontTarget(other);
                                break;
                            }
                        }
                        step++;
                    }
                }
            }
        }

        // drift balance
        if (drifting) {
            // The meter blinks on a 300 cycle during the 800 start delay; the balance only moves
            // after that.
            meterBlinkTimer -= dt;
            if (meterBlinkTimer <= 0) {
                meterBlinkTimer = 300;
            }
            if (driftStartDelay > 0) {
                driftStartDelay -= dt;
            } else {
                Car drifter = player;
                int balance = driftBalance;
                int direction = balanceDirection;
                // The direction always follows the side the balance is on, so it keeps drifting
                // away from the center.
                if (balance < 0 && direction == 1) {
                    direction = -1;
                } else if (balance > 0 && direction == -1) {
                    direction = 1;
                }
                // It moves by 0.5 + 0.45 × |balance| per 1024 units, so it speeds up as it leaves
                // the center; lean keys add 1.75 either way.
                int nextBalance = balance + direction * FixedMath2.mulFix16(32768 + FixedMath2.mulFix16(29491, Math.abs(balance)), dtFixed);
                if (leanLeft) {
                    nextBalance -= FixedMath2.mulFix16(114688, dtFixed);
                } else if (leanRight) {
                    nextBalance += FixedMath2.mulFix16(114688, dtFixed);
                }
                // Within ±0.5 the drift scores double the speed gain.
                balanceCentered = Math.abs(nextBalance) <= 32768;
                int gain = FixedMath2.mulFix16(drifter.getSpeed(), dtFixed);
                if (balanceCentered) {
                    driftScore += FixedMath2.mulFix16(131072, gain);
                } else {
                    driftScore += gain;
                }
                showPopup(driftScore >> 12, 2);
                // The drift fails and the player wipes out at a balance of ±1.0, below 2.5 speed,
                // or when disabled.
                if (Math.abs(nextBalance) >= 65536 || drifter.getSpeed() < 163840 || drifter.isDisabled()) {
                    dropPopup();
                    endDrift();
                    wipeOut();
                }
                driftBalance = nextBalance;
                balanceDirection = direction;
            }
        } else if (balanceMeterTimer >= 0) {
            // After a drift the meter stays visible for 1000 more.
            balanceMeterTimer += dt;
            if (balanceMeterTimer >= 1000) {
                balanceMeterTimer = -1;
            }
        }

        // About dt × 0.001 in 16.16 (65 / 65536); the backdrop scrolls by the last frame's
        // curveAhead × speed ratio × this.
        int frameScale = FixedMath2.mulFix16(dt << 16, 65);
        if (curveAhead != 0 && player.getSpeed() > 0) {
            scrollBackdrop(FixedMath2.mulFix16(FixedMath2.mulFix16(curveAhead << 12, player.getSpeedRatio()), frameScale));
        }
        // The look-ahead and row shifts are recomputed after the player moved, ready for the next
        // draw.
        curveAhead = sumCurveAhead();
        computeRowShifts();
        currentSlope = computeSlope();

        // animations
        if (!this.player.isDisabled() || player.getSpeed() != 0) {
            // Animations freeze only when the car is both disabled and stopped.
            bodySprite.tick(dt);
            bodyDetailSprite.tick(dt);
        }
        // The wheel animation runs at up to twice real time at full speed ratio and stops when the
        // car does.
        if (wheelSprite.isActive() && player.getSpeed() > 0) {
            wheelSprite.tick(FixedMath2.mulFix16(player.getSpeedRatio(), dt << 16) >> 15);
        }
        if (sparkSprite.isActive()) {
            sparkSprite.tick(dt);
        }
        if (slipstreamFlash.isActive()) {
            slipstreamFlash.tick(dt);
        }

        // screen shake
        if (shakeTimer > 0) {
            // The shake shrinks smoothly as the timer runs down to 0.
            shakeTimer -= dtFixed;
            shakeTimer = Math.max(0, shakeTimer);
            int amount = FixedMath2.smoothStep(0, 32768, shakeTimer);
            for (int i = 0; i < 3; i++) {
                shakeOffsets[i] = this.host.randomInt(-amount >> 13, amount >> 13);
            }
        }
        updateScenery();
    }


    private void updateCamera() {
        PathCurve track = this.track;
        // The camera sits 0.8 (0xCCCC) behind the player, wrapped to the end of the track when the
        // player is near the start.
        cameraPosition = player.getTrackPosition() - 0xCCCC;
        if (cameraPosition < 0) {
            cameraPosition += track.getTotalLength();
        }
        cameraSegment = player.getSegment();
    }

    private void scrollBackdrop(int delta) {
        backdropScroll += delta;
        // Wraps the scroll into one image width in either direction, however large the delta.
        int width = backdropImage.getWidth() << 16;
        while (backdropScroll < 0) {
            backdropScroll += width;
        }
        while (backdropScroll >= width) {
            backdropScroll -= width;
        }
    }

    private void computeRowShifts() {
        int step = curveAhead;
        // Perspective shift from the player's lateral position: lateral × half the middle row
        // width × 0.8, rounded to pixels.
        int level = FixedMath2.mulFix16(FixedMath2.mulFix16(player.getLateral(), rowWidths[32] << 15) + 32768, 52428) >> 16;
        int scaled = viewCenterX * level;

        // Row 0 gets curveAhead / 16 and each nearer row 7/8 of the previous; curveAhead 1600
        // gives 100, 87, 76 and so on, so far rows bend most.
        for (int index = 0; index < 64; index++) {
            int offset = 0;
            // The lateral term grows with the distance of the row from the bottom (64 − index) and
            // is scaled by arcScale.
            if (level != 0) {
                offset = FixedMath2.mulFix16((64 - index) * scaled, arcScale) >> 16;
            }

            rowShifts[index] = (step >> 4) + offset;
            step = (step >> 1) + (step >> 2) + (step >> 3);
        }
    }

    /**
     * Adds each segment's curve weighted by the length covered (length >> 11) over the next 10.0
     * from the camera, crossing the track end when needed.
     */
    private int sumCurveAhead() {
        PathCurve track = this.track;
        int sum = 0;
        int remaining = 655360;
        int pos = cameraPosition;
        int segment = cameraSegment;
        int wrap = track.getCount();
        int delta;
        if ((delta = track.getCumulative(segment + 1) - pos) < 0) {
            delta += track.getTotalLength();
        }

        while (delta < remaining) {
            int step;
            if ((step = track.getCumulative(segment + 1) - pos) < 0) {
                step += track.getTotalLength();
            }

            int curve = track.getCurve(segment);
            remaining -= step;
            sum += curve * (step >> 11);
            pos += step;
            if (++segment > wrap) {
                segment -= wrap;
                pos -= track.getTotalLength();
            }

            if ((delta = track.getCumulative(segment + 1) - pos) < 0) {
                delta += track.getTotalLength();
            }
        }

        // The last, partial segment adds its curve over the remaining length.
        return sum + track.getCurve(segment) * (remaining >> 11);
    }

    private void drawCountdown(Graphics graphics) {
        int hiddenY = -(SpriteData.getFrameHeight(144, 0) << 16);
        int restY = countdownY << 16;
        // countdownSlide runs 0..1250, moving the sprite from fully above the screen down to
        // countdownY.
        int progress = FixedMath2.fraction(0, 1250, countdownSlide);
        int x = viewCenterX;
        int y = hiddenY + FixedMath2.mulFix16(progress, restY - hiddenY) >> 16;
        countdownSprite.draw(graphics, x, y);
    }

    private void computeHitBox(Car car, int[] bounds) {
        // The box is built around the car's track offset and lateral position; racers use their
        // model's bounds, other kinds one of three fixed sizes.
        int position = track.getOffset(car.getSlot());
        int lateral = car.getLateral();
        int[] offsets;
        if (car.hasFlag(1)) {
            offsets = host.getCarBounds(car.getModel());
        } else {
            switch (car.getKind()) {
                case 10:
                case 15:
                    offsets = largeObjectBox;
                    break;
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                    offsets = smallObjectBox;
                    break;
                default:
                    offsets = mediumObjectBox;
                    break;
            }
        }

        bounds[1] = position + offsets[1];
        bounds[3] = position + offsets[3];
        bounds[2] = lateral + offsets[2];
        bounds[0] = lateral + offsets[0];
    }

    private void startShake(int amount) {
        // A new shake cannot start while one is running, so repeated hits in a row do not extend
        // it.
        if (shakeTimer > 0) {
            return;
        }
        int strength = Math.min(65536, Math.max(0, amount));
        shakeTimer = 32768;
        shakeAmount = FixedMath2.mulFix16(3276, strength);
    }

    private void updateHeading(int dt) {
        Car player = this.player;
        int[] frame;
        // Road heading is the angle of the track tangent under the player from its x and z parts.
        roadHeading = FixedMath2.wrapAngle(FixedMath2.atan2((frame = track.getTangent(player.getSlot()))[0], frame[2]));
        int target = targetYaw;
        // While drifting the yaw aims at a fixed angle with the opposite sign to the sideways
        // velocity, instead of following the steering.
        if (drifting) {
            target = 51472;
            int dir;
            if ((dir = player.getLateralVelocity()) > 0) {
                target = -target;
            }
        }

        int delta = target - yaw;
        int limit;
        // The yaw turns at 200 per unit of dt when starting from straight or when drifting, else
        // at 80, and stops exactly at the target instead of overshooting.
        if (yaw != 0 && !drifting) {
            limit = 80;
        } else {
            limit = 200;
        }

        if (delta < 0) {
            limit = -limit;
        }

        int step = FixedMath2.mulFix16(limit, dt << 16);
        if (limit > 0 && step > delta || limit < 0 && step < delta) {
            step = delta;
        }

        yaw += step;
        int offset = yaw + player.getHeadingOffset();
        carHeading = FixedMath2.wrapAngle(roadHeading + offset);
        // Once a result is set the pose is driven by the end timer in updateRace instead.
        if (endState == RESULT_NONE) {
            carPose = poseFor(FixedMath2.wrapAngle(roadHeading - carHeading));
        }
    }

    public final void endChase() {
        chaseStarted = false;
    }

    /**
     * Takes the first inactive pooled car; traffic kinds are refused once maxTraffic are out, and
     * activate() may also refuse the kind.
     */
    private Car spawnCar(int kind, int model, int position, int lateral) {
        Car result = null;
        int free = -1;

        int i;
        for (i = 0; i < carPool.length; i++) {
            if (!carPool[i].isActive()) {
                free = i;
                break;
            }
        }

        if (Car.isTrafficKind(kind) && trafficCount >= maxTraffic) {
            return null;
        }

        if (free != -1 && carPool[free].activate(kind)) {
            result = carPool[free];
            if (model != -1) {
                result.setModel(model);
            }

            Car spawned = result;
            BaseWidget screen = this;
            // The player's car uses the selected car's sprites, racers (flag 1) their own model's;
            // other kinds keep what activate() gave them.
            if (spawned.isPlayerControlled()) {
                Car car = spawned;
                AppEngine app = screen.host;
                car.setSprite(SpriteData.newContext());
                car.setAnimation(app.getCarBodyId(app.getSelectedCar()));
                car.setShadow(app.getCarShadowId(app.getSelectedCar()));
                car.setDetail(app.getCarDetailId(app.getSelectedCar()));
            } else if (spawned.hasFlag(1)) {
                Car car = spawned;
                AppEngine app = screen.host;
                int rivalModel = car.getModel();
                car.setSprite(SpriteData.newContext());
                car.setAnimation(app.getCarBodyId(rivalModel));
                car.setShadow(app.getCarShadowId(rivalModel));
                car.setDetail(app.getCarDetailId(rivalModel));
            }

            result.setPosition(position, lateral);
            Car car = result;
            int spawnKind = kind;
            GameScene self = this;
            // Only diamonds (4) and chests (5) reach the code below the switch, chests with pose
            // 1; every other kind returns here.
            switch (spawnKind) {
                case 4:
                    break;
                case 5:
                    car.setPose(1, 0);
                    break;
                default:
                    return result;
            }

            // In race type 3 a spawned collectable also stops traffic by setting bits 1 and 2.
            if (self.raceType == 3) {
                self.trafficFlags |= 3;
            }
        }

        return result;
    }

    /**
     * Draws a value from 1500 to 10000 and scales it by 1 / density; with density 2.0 the result
     * falls between 750 and 5000.
     */
    private final int randomDelay(int min, int max) {
        return FixedMath2.mulFix16(
                host.randomInt(1500, 10000),
                trafficDelayScale);
    }

    /**
     * Like randomDelay but over the given range; density 2.0 turns 786432..5324800 into half of
     * each.
     */
    private final int randomRange(int min, int max) {
        return FixedMath2.mulFix16(
                host.randomInt(min, max),
                trafficDelayScale);
    }

    private final void updateCars(int dt) {
        Car nearRivalAhead = null;
        Car nearRivalBehind = null;
        Car nearRacerAhead = null;
        Car nearRacerBehind = null;
        int rivalAheadGap = Integer.MAX_VALUE;
        int rivalBehindGap = Integer.MIN_VALUE;
        int racerAheadGap = Integer.MAX_VALUE;
        int racerBehindGap = Integer.MIN_VALUE;
        spawnAheadBlocked = false;
        spawnBehindBlocked = false;

        // Updates every active pooled car, checks lap and finish events, and records the nearest
        // rivals and racers on each side of the player.
        for (int idx = 0; idx < carPool.length; idx++) {
            Car car0;
            if (!(car0 = carPool[idx]).isActive()) {
                continue;
            }

            int before = car0.getTrackPosition();
            // Once the player has finished, cars far behind are no longer updated
            if (player.isFinished() && car0 != player && car0.getRelativePosition() < -0xCCCC) {
                continue;
            }

            car0.update(dt);
            if (!car0.isActive()) {
                continue;
            }

            // A lap is counted when the position wrapped past the end (circuits) or reached the
            // finish (start-to-finish tracks).
            int after = car0.getTrackPosition();
            int keyBefore = before;
            Car car = car0;
            GameScene self = this;
            // Lap completed: either the position wrapped around or the finishPosition was reached
            if (laps > 0 && car.isRacer() && !car.isFinished()
                    && ((self.trackFlags & 1) != 0 && keyBefore > after
                    || (self.trackFlags & 2) != 0 && after >= self.finishPosition)) {
                Car car2 = car;
                GameScene self2 = self;
                car2.markLap();
                int type = self2.raceType;
                int lap = car2.getLap();
                Car playerCar = self2.player;
                int isPlayer = car2 == playerCar ? 1 : 0;
                // Elimination (type 2): after lap n the racer in last place (standings[n−1]) is
                // removed when the car finishing the lap holds rank length − n − 1; with 4 racers
                // after lap 1 this is rank 2 and standings[0].
                if (type == 2) {
                    int lapCopy = lap;
                    if (lap > 0) {
                        Car[] standings;
                        int slot = (standings = self2.racers).length - lapCopy;
                        if (car2.getRank() == slot - 1 && slot < standings.length) {
                            Car lastRacer;
                            // If the last-placed racer is the player, the player loses instead.
                            if ((lastRacer = standings[lapCopy - 1]).isPlayerControlled()) {
                                self2.endState = RESULT_LOSE;
                                self2.advanceState();
                            } else {
                                lastRacer.eliminate();
                                if (self2.racersLeft > 1) {
                                    TextBuffer buffer = AppEngine.obtainTextBuffer();
                                    self2.host.appendNumber(buffer, self2.racersLeft);
                                    AppEngine.appendText(buffer, " ");
                                    self2.host.appendText(buffer, 239);
                                    self2.showMessage(buffer);
                                    AppEngine.releaseTextBuffer(buffer);
                                }
                            }
                        }
                    }
                }

                int nextLap;
                // nextLap is the lap about to be shown: lap 0 after the first crossing from −1,
                // capped at the lap count.
                if ((nextLap = lap + 1) == 0) {
                    nextLap = 1;
                } else if (nextLap > self2.laps) {
                    nextLap = self2.laps;
                }

                // Race types 0 and 2 start before the line, so their first crossing adds no lap
                // time.
                if (type != 0 && type != 2 || lap > 0) {
                    car2.setTotalTime(car2.getTotalTime() + car2.getLapTime());
                }

                if (lap >= self2.laps) {
                    car2.setFinished(true);
                }

                // The player's best lap and lap box are updated for real laps; the crossing from
                // −1 to 0 is not a lap.
                if (isPlayer != 0 && lap != 0) {
                    if (self2.bestLap == -1 || car2.getLapTime() < self2.bestLap) {
                        self2.bestLap = car2.getLapTime();
                    }

                    if (type == 0 || type == 2) {
                        self2.lapBoxTimer = nextLap == self2.laps ? 1000 : 1500;
                        self2.lastLapTime = car2.getLapTime();
                    }

                    if (car2.isFinished()) {
                        self2.popupPhase = 0;
                        self2.resetDriving();
                        // Circuit races win only in first place; elimination wins on reaching the
                        // end; type 4 wins when the score meets the event target.
                        switch (type) {
                            case 0:
                            case 1:
                                if (playerCar.getRank() != 0) {
                                    self2.endState = RESULT_LOSE;
                                } else {
                                    self2.endState = RESULT_WIN;
                                }
                                break;
                            case 2:
                                self2.endState = RESULT_WIN;
                                break;
                            case 4:
                                if (self2.score < self2.host.getCurrentEventTarget()) {
                                    self2.endState = RESULT_LOSE;
                                    self2.advanceState();
                                } else {
                                    self2.endState = RESULT_WIN;
                                    self2.advanceState();
                                }
                                break;
                            case 6:
                                if (playerCar.getRank() == 0) {
                                    self2.endState = RESULT_WIN;
                                    self2.advanceState();
                                } else {
                                    self2.endState = RESULT_LOSE;
                                    self2.advanceState();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (lap > 0) {
                    car2.setLapTime(0);
                }
            }

            // Wrapping runs after the lap check, which needs the unwrapped positions.
            if (keyBefore > after || (self.trackFlags & 2) != 0) {
                car.wrapPosition();
            }

            if (!car0.isPlayerControlled()) {
                int pos;
                // A car within 10.0 either way counts as nearby.
                car0.setNearby(Math.abs(pos = car0.getRelativePosition()) < 655360);
                if (car0.hasFlag(4)) {
                    // Nearest rival with flag 4 on each side; a gap of exactly 0 counts as ahead.
                    if (pos >= 0 && (pos < rivalAheadGap || nearRivalAhead == null)) {
                        nearRivalAhead = car0;
                        rivalAheadGap = pos;
                    } else if (pos < 0 && (pos > rivalBehindGap || nearRivalBehind == null)) {
                        nearRivalBehind = car0;
                        rivalBehindGap = pos;
                    }
                }

                if (car0.isRacer()) {
                    if (pos >= 0 && (pos < racerAheadGap || nearRacerAhead == null)) {
                        nearRacerAhead = car0;
                        racerAheadGap = pos;
                    } else if (pos < 0 && (pos > racerBehindGap || nearRacerBehind == null)) {
                        nearRacerBehind = car0;
                        racerBehindGap = pos;
                    }
                }

                // Racers within 2.0 of the traffic spawn point 10.0 ahead, or of the point 7.0
                // behind, block traffic from spawning there.
                if (car0.hasFlag(1)) {
                    if (pos > 0) {
                        if (Math.abs(pos - 655360) < 131072) {
                            spawnAheadBlocked = true;
                        }
                    } else if (Math.abs(pos + 458752) < 131072) {
                        spawnBehindBlocked = true;
                    }
                }
            }

            if (car0.isPlayerControlled()) {
                updateHeading(dt);
                // Race type 3 is won once every item is collected and the pickup message has
                // finished.
                if (raceType == 3 && itemsCollected == itemTotal && messageTimer == 0) {
                    endState = RESULT_WIN;
                }
            }

            // Cleared after each update, so the collision pass that follows sets it for the next
            // update to see.
            car0.setColliding(false);
        }

        rivalAhead = nearRivalAhead;
        rivalBehind = nearRivalBehind;
        racerAhead = nearRacerAhead;
        racerBehind = nearRacerBehind;
    }

    public final void incrementTrafficCount() {
        trafficCount++;
    }

    public final void decrementTrafficCount() {
        trafficCount--;
    }

    public final void incrementRacersLeft() {
        racersLeft++;
    }

    public final void decrementRacersLeft() {
        racersLeft--;
    }

    // Adds one entry for each corner of the rectangle spanned by the two positions
    private void addSceneryCorners(int imageA, boolean flagA, int imageB, boolean flagB,
                                   int startPos, int endPos, int leftLateral, int rightLateral, int piece) {
        // Places four entries on the corners of a rectangle: imageA at the start-left and
        // end-right corners, imageB at the other two.
        addScenery(imageA, true, startPos, leftLateral, piece);
        addScenery(imageB, true, startPos, rightLateral, piece);
        addScenery(imageB, true, endPos, leftLateral, piece);
        addScenery(imageA, true, endPos, rightLateral, piece);
    }

    private void addScenery(int image, boolean scaled, int position, int lateral, int piece) {
        if (sceneryCount >= 100) {
            return;
        }

        // Fills from slot 99 down; after updateScenery sorts the ring by position, free rows
        // (position 0) collect at the low end, so slot 99 − sceneryCount is free while used
        // positions are above 0.
        int slot = 99 - sceneryCount;
        int[] row;
        (row = scenery[slot])[0] = image;
        row[1] = scaled ? 1 : 0;
        row[2] = position;
        row[3] = lateral;
        row[4] = 0;
        row[5] = 0;
        row[6] = 0;
        row[7] = 0;
        row[8] = 0;
        row[9] = piece;
        sceneryCount++;
    }

    // Walks the ring of entries backwards, filling in those that fall within the given range
    private void placeScenery(int rowIndex, int screenY, int screenX, int nearDepth, int farDepth,
                             int clipHeight, int viewPosition, int[] shifts) {
        int start;
        // Walks the ring from the cursor toward lower indices, giving each entry whose depth lies
        // in (nearDepth, farDepth] this row's screen position and clip height.
        int cursor = start = sceneryCursor;
        int[][] rows;
        int[] row = (rows = scenery)[start];
        int rowScale = rowWidths[rowIndex] << 15;
        int shift = shifts[rowIndex];
        int depth;
        // Nothing is placed when the entry under the cursor is beyond the farthest row depth.
        if ((depth = distanceAhead(viewPosition, row[2])) < rowDepths[0]) {
            for (; depth > nearDepth && depth <= farDepth; depth = distanceAhead(viewPosition, (row = rows[cursor])[2])) {
                // Screen x is the row origin plus lateral × half the row width × 0.8, plus the
                // row's curve shift; the same mapping placeCars uses.
                row[7] = screenX + (FixedMath2.mulFix16(
                        FixedMath2.mulFix16(
                                row[3],
                                rowScale),
                        52428) >> 16) + shift;
                row[8] = screenY;
                row[6] = depth;
                row[5] = clipHeight;
                row[4] = rowIndex;
                if (--cursor < 0) {
                    cursor += 100;
                }

                // Stops after a full lap of the ring so the walk cannot loop forever.
                if (start == cursor) {
                    break;
                }
            }
        }

        sceneryCursor = cursor;
    }

    /**
     * Bubble sort by ascending track position; each pass shortens the range by one and the loop
     * stops after a pass with no swap.
     */
    private void sortByDistance() {
        Car[] cars;
        int length = (cars = this.cars).length;
        int sorted = 0;
        int end = length - 1;

        while (sorted == 0) {
            sorted = 1;

            for (int idx = 0; idx < end; idx++) {
                int key = cars[idx].getTrackPosition();
                int nextKey;
                if ((nextKey = cars[idx + 1].getTrackPosition()) < key) {
                    Car tmp = cars[idx];
                    cars[idx] = cars[idx + 1];
                    cars[idx + 1] = tmp;
                    sorted = 0;
                }
            }

            end--;
        }
    }

    private void sortRacers() {
        Car[] racers;
        int length = (racers = this.racers).length;
        int sorted = 0;
        int end = length - 1;

        while (sorted == 0) {
            sorted = 1;

            for (int idx = 0; idx < end; idx++) {
                int key = racers[idx].getTrackPosition();
                int nextKey = racers[idx + 1].getTrackPosition();
                int lap = racers[idx].getLap();
                int nextLap = racers[idx + 1].getLap();
                int keyB = nextKey;
                int lapB = nextLap;
                int keyA = key;
                int lapA = lap;
                int swap;
                // On circuits racers are ordered by lap first and position second; otherwise by
                // position alone.
                if ((trackFlags & 1) != 0) {
                    if (lapB < lapA) {
                        swap = 1;
                    } else if (lapA == lapB && keyB < keyA) {
                        swap = 1;
                    } else {
                        swap = 0;
                    }
                } else if (keyB < keyA) {
                    swap = 1;
                } else {
                    swap = 0;
                }

                if (swap != 0) {
                    Car tmp = racers[idx];
                    racers[idx] = racers[idx + 1];
                    racers[idx + 1] = tmp;
                    sorted = 0;
                }
            }

            end--;
        }

        int before = player.getRank();

        // The last entry is the leader and gets rank 0; a change of the player's rank raises the
        // rank HUD bit.
        for (int index = 0; index < length; index++) {
            racers[index].setRank(length - index - 1);
        }

        if (before != player.getRank()) {
            setHudFlag(lapOrRankFlag);
        }
    }


	private void updateScenery() {
		PathCurve track = this.track;
		// The near piece is taken 0.8 behind the player and the far piece 10.0 further on, so
		// objects appear as their piece enters view and are removed once it is behind the camera.
		int playerPosition = this.player.getTrackPosition();
		int nearPosition = track.wrapOffset(playerPosition - 52428);
		int farPosition = track.wrapOffset(playerPosition - 52428 + 655360);
		int nearSegment = track.findSegment(nearPosition);
		int farSegment = track.findSegment(farPosition);
		int newNearPiece = track.getId(nearSegment);
		int newFarPiece = track.getId(farSegment);
		boolean rebuilt = false;

		// Leaving a piece releases every roadside object (flag 16) spawned from it and frees its
		// scenery rows.
		if (newNearPiece != this.nearPiece) {
			int oldNearPiece = this.nearPiece;
			Car[] pool = this.carPool;

			// release the cars that were spawned for the piece left behind
			for (int item = 0; item < pool.length; item++) {
				Car car = pool[item];
				short objectIndex = car.getIndex();

				// Objects are matched to their piece by the object index stored on the car when it
				// was spawned.
				if (car.isActive() && car.hasFlag(16) && objectIndex >= 0 && this.objectPieces[objectIndex] == oldNearPiece) {
					car.deactivate();
				}
			}

			if (oldNearPiece >= 0) {
				int[][] rows = this.scenery;
				int used = this.sceneryCount;

				for (int rowIndex = 0; rowIndex < 100; rowIndex++) {
					int[] row = rows[rowIndex];

					if (row[9] == oldNearPiece) {
						row[0] = -1;
						row[2] = 0;
						row[9] = -1;
						used--;
					}
				}

				this.sceneryCount = used;
			}

			rebuilt = true;
		}

		this.nearPiece = newNearPiece;

		// When a new piece reaches the far point its placed objects spawn, except types with
		// object flag 0x10, and collectables spawn only once per race.
		if (newFarPiece != this.farPiece) {
			int piece = newFarPiece;
			AppEngine host = this.host;
			int objectCount = this.objectLaterals.length;

			// spawn the objects placed on the piece that comes into view
			for (int idx = 0; idx < objectCount; idx++) {
				Car spawned;

				if (this.objectPieces[idx] == piece && (host.getObjectFlags(this.objectTypes[idx]) & 0x10) == 0
						&& (this.objectTypes[idx] != 4 && this.objectTypes[idx] != 5 || !this.objectSpawned[idx])
						&& (spawned = this.spawnCar(this.objectTypes[idx], -1, this.objectPositions[idx], this.objectLaterals[idx])) != null) {
					spawned.setIndex((short) idx);
					this.objectSpawned[idx] = true;
				}
			}

			byte totalPieces = this.pieceCount;
			short[] decorTable = this.pieceDecor;
			// Lane offsets are 1.4 × 1.05 (about ±1.47) and road edge offsets 1.4 × 1.5 (±2.1).
			int laneRight = FixedMath2.mulFix16(91749, 68812);
			int laneLeft = -laneRight;
			int edgeRight = FixedMath2.mulFix16(91749, 98304);
			int edgeLeft = -edgeRight;
			int start = track.getCumulativeById(piece);
			int nextStart = track.getCumulativeById((piece + 1) % totalPieces);
			int length = nextStart - start;

			// Only the last piece has its next start before its own start; its length runs to the
			// track end.
			if (length < 0) {
				length = track.getTotalLength() - start;
			}

			int middle = start + (length >> 1);
			int quarter = start + (length >> 2);
			int threeQuarter = middle + (length >> 2);
			short decor = decorTable[piece];

			// each bit of the piece's flags places one kind of roadside object
			if ((decor & 1) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(171, true, quarter, laneLeft, piece);
					this.addScenery(171, true, threeQuarter, laneRight, piece);
				} else {
					this.addScenery(171, true, quarter, laneRight, piece);
					this.addScenery(171, true, threeQuarter, laneLeft, piece);
				}
			}

			if ((decor & 0x1000) != 0) {
				this.addScenery(176, true, start, edgeRight, piece);
				this.addScenery(176, true, start, edgeLeft, piece);
				this.addScenery(176, true, middle, edgeRight, piece);
				this.addScenery(176, true, middle, edgeLeft, piece);
			}

			if ((decor & 2) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 1: {
						int first = 155;
						int second = 156;
						this.addScenery(155, true, start, edgeRight, piece);
						this.addScenery(156, true, quarter, edgeLeft, piece);

						if ((piece & 1) != 0) {
							first = 156;
							second = 155;
						}

						this.addScenery(first, true, middle, edgeRight, piece);
						this.addScenery(second, true, threeQuarter, edgeLeft, piece);
						break;
					}
					case 2:
						this.addScenery(163, true, start, edgeRight, piece);
						this.addScenery(164, true, quarter, edgeLeft, piece);
						this.addScenery(164, true, middle, edgeRight, piece);
						this.addScenery(163, true, threeQuarter, edgeLeft, piece);
						break;
					default:
						break;
				}
			}

			if ((decor & 4) != 0) {
				this.addScenery(162, true, quarter, laneLeft, piece);
				this.addScenery(162, true, threeQuarter, laneRight, piece);
			}

			if ((decor & 0x10) != 0) {
				if ((piece & 1) != 0) {
					this.addScenery(162, true, quarter, laneLeft, piece);
					this.addScenery(162, true, threeQuarter, laneRight, piece);
				} else {
					this.addScenery(162, true, quarter, laneRight, piece);
					this.addScenery(162, true, threeQuarter, laneLeft, piece);
				}
			}

			if ((decor & 0x20) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(173, true, quarter, edgeLeft, piece);
					this.addScenery(174, true, threeQuarter, edgeRight, piece);
				} else {
					this.addScenery(173, true, quarter, edgeRight, piece);
					this.addScenery(174, true, threeQuarter, edgeLeft, piece);
				}
			}

			if ((decor & 0x40) != 0) {
				this.addScenery(178, true, middle, laneLeft, piece);
				this.addScenery(178, true, middle, laneRight, piece);
			}

			if ((decor & 0x80) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 2:
						this.addSceneryCorners(170, true, 170, true, quarter - 78643, threeQuarter - 78643, laneLeft,
								laneRight, piece);
						break;
					case 1:
						this.addSceneryCorners(177, true, 177, true, quarter - 78643, threeQuarter - 78643, laneLeft,
								laneRight, piece);
						break;
					case 3: {
						int side = laneLeft;

						if ((piece & 1) == 0) {
							side = laneRight;
						}

						this.addScenery(172, true, start, side, piece);
						this.addScenery(172, true, middle, side, piece);
						this.addScenery(172, true, quarter, side, piece);
						this.addScenery(172, true, threeQuarter, side, piece);
						break;
					}
					default:
						break;
				}
			}

			if ((decor & 0x100) != 0) {
				if (host.getTrackType() == 3) {
					this.addScenery(175, true, start, laneLeft, piece);
					this.addScenery(175, true, start, laneRight, piece);
					this.addScenery(175, true, start + 65536, laneLeft, piece);
					this.addScenery(175, true, start + 65536, laneRight, piece);
				} else {
					int x = start;
					int evenImage = 160;
					int oddImage = 161;

					if (host.getTrackType() == 2) {
						evenImage = 167;
						oddImage = 168;
					}

					for (int step = 0; step < 6; step++) {
						x += 65536;

						if ((step & 1) == 0) {
							this.addScenery(evenImage, true, x, laneLeft, piece);
							this.addScenery(evenImage, true, x, laneRight, piece);
						} else {
							this.addScenery(oddImage, true, x, laneLeft, piece);
							this.addScenery(oddImage, true, x, laneRight, piece);
						}
					}
				}
			}

			if ((decor & 0x2000) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(165, true, quarter, edgeLeft, piece);
				} else {
					this.addScenery(165, true, quarter, edgeRight, piece);
				}
			}

			if ((decor & 0x4000) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(163, true, quarter, edgeLeft, piece);
					this.addScenery(169, true, quarter, edgeRight, piece);
					this.addScenery(169, true, threeQuarter, edgeLeft, piece);
					this.addScenery(164, true, threeQuarter, edgeRight, piece);
				} else {
					this.addScenery(164, true, quarter, edgeRight, piece);
					this.addScenery(169, true, quarter, edgeLeft, piece);
					this.addScenery(169, true, threeQuarter, edgeRight, piece);
					this.addScenery(163, true, threeQuarter, edgeLeft, piece);
				}
			}

			if ((decor & 0x200) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(166, true, quarter, edgeLeft, piece);
					this.addScenery(166, true, threeQuarter, edgeRight, piece);
				} else {
					this.addScenery(166, true, quarter, edgeRight, piece);
					this.addScenery(166, true, threeQuarter, edgeLeft, piece);
				}
			}

			if ((decor & 0x400) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 1:
					case 3:
						this.addScenery(158, true, start, laneLeft, piece);
						this.addScenery(159, true, start, laneRight, piece);
						this.addScenery(158, true, middle, edgeLeft, piece);
						this.addScenery(159, true, middle, edgeRight, piece);
						break;
					default:
						break;
				}
			}

			if ((decor & 0x800) != 0) {
				if ((piece & 1) == 0) {
					this.addScenery(181, true, quarter, laneLeft, piece);
					this.addScenery(181, true, threeQuarter, laneRight, piece);
				} else {
					this.addScenery(181, true, quarter, laneRight, piece);
					this.addScenery(181, true, threeQuarter, laneLeft, piece);
				}
			}

			int markerPosition = -1;

			// The marker entry (154) is placed on the start piece in race types 0 and 2 once the
			// player's lap is at least 0, or on the finish piece of a start-to-finish track.
			if (this.startPiece == piece && (this.raceType == 0 || this.raceType == 2) && this.player.getLap() >= 0) {
				markerPosition = this.startPosition;
			} else if (this.finishPiece == piece && this.finishPosition != this.track.getTotalLength()) {
				markerPosition = this.finishPosition;
			}

			if (markerPosition != -1) {
				this.addScenery(154, true, markerPosition, 0, piece);
			}

			rebuilt = true;
		}

		this.farPiece = newFarPiece;

		// Entries are kept sorted by track position because the placement walk in drawScene relies
		// on that order.
		if (rebuilt) {
			// keep the entries ordered by their third value
			int[][] rows = this.scenery;
			boolean sorted = false;

			while (!sorted) {
				sorted = true;

				for (int rowIndex = 0; rowIndex < 99; rowIndex++) {
					int[] current = rows[rowIndex];
					int[] next = rows[rowIndex + 1];

					if (current[2] > next[2]) {
						rows[rowIndex] = next;
						rows[rowIndex + 1] = current;
						sorted = false;
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// Each state draws its own layer; the HUD and any menu are drawn on top below.
		switch (this.state) {
			case 0:
				this.host.drawLoading(g, this.mode, loadingOffsetY);
				this.drawSummary(g);
				break;
			case 2:
				this.drawSummary(g);
				break;
			case 3:
				this.drawScene(g);
				// Bit 0x200000 blanks the bottom panel area while no race HUD is shown.
				this.setHudFlag(2097152);
				break;
			case 4:
			case 7:
			case 11:
				this.drawScene(g);

				if (this.menuPhase == PHASE_NONE) {
					// Tutorial panels slide vertically, others horizontally, so only one of the
					// two offsets is used per axis.
					int spriteX = this.raceType == MODE_TUTORIAL ? 0 : this.panelSpriteSlide >> 16;
					int spriteY = this.raceType == MODE_TUTORIAL ? this.panelBarSlide >> 16 : 0;
					int textOffset = this.panelSpriteWidth >> 16;
					int barX = this.raceType == MODE_TUTORIAL ? 0 : this.panelBarSlide >> 16;
					int barY = this.raceType == MODE_TUTORIAL ? this.panelBarSlide >> 16 : 0;
					int barHeight = this.panelBarHeight;
					SpriteData.setColorIndex(g, 0);
					g.fillRect(barX, barY, viewWidth, barHeight);
					this.panelSprite.draw(g, spriteX, spriteY);

					// Text shows only once the bar has fully arrived; frame 151 centers it, other
					// frames place it right of the picture.
					if (this.panelAnim == 2) {
						AppEngine.drawWrappedLines(1, this.panelFrame == 151 ? barX + (viewWidth >> 1) : barX + textOffset + 3,
								barY + (barHeight >> 1), this.panelFrame == 151 ? 3 : 6, this.panelPageLines * this.panelPage,
								this.panelPageLines);
					}
				}

				this.setHudFlag(2097152);
				break;
			case 5:
				this.drawScene(g);
				this.drawCountdown(g);
				break;
			case 6:
				this.drawScene(g);

				if (this.countdownPhase != -1) {
					this.drawCountdown(g);
				}

				if (this.raceType == MODE_TUTORIAL && this.bannerText != -1 && this.menuPhase == PHASE_NONE) {
					AppEngine host = this.host;
					// The banner is at least 35 pixels tall and grows with the wrapped text.
					int textHeight = AppEngine.getSlotLineCount(0) * AppEngine.getLineHeight(1) + 8;
					int bannerHeight = textHeight > 35 ? textHeight : 35;
					SpriteData.setColorIndex(g, 0);
					g.fillRect(0, this.bannerY >> 16, host.getWidth(), bannerHeight);
					AppEngine.drawSlotText(0, 1, host.getHalfWidth(), (this.bannerY >> 16) + (bannerHeight >> 1), 3);
				}

				break;
			case 8:
			case 9:
			case 10:
			case 12:
				this.drawScene(g);
				break;
			case 13: {
				AppEngine host = this.host;
				int[][] rows = this.resultRows;
				int font = host.getPopupFont();
				int lineHeight = AppEngine.getLineHeight(font);
				int frameX = host.getHalfWidth() - 75;
				int frameY = host.getHalfHeight() - (host.getPopupHeight() >> 1);
				this.drawScene(g);
				this.drawHud(g);
				host.drawScanlines(g, true);
				host.drawSoftKeys(g);
				host.drawPopupFrameAt(g, 130, frameX, frameY, 3);
				int rightX = host.getPopupContentX() + host.getPopupWidth() - 5;
				int x = host.getPopupContentX() + 5;
				int top = host.getPopupContentY();
				int centerX = host.getHalfWidth();
				host.drawText(g, this.resultTitle, 2, centerX, top - 2, 17);
				int y = top + (lineHeight << 1);
				int rowCount = rows.length;
				TextBuffer buf = AppEngine.obtainTextBuffer();

				for (int i = 0; i < rowCount; i++) {
					host.drawText(g, rows[i][0], font, x, y, 20);

					// Value format by row label: times (with text 79 when there is no time), money
					// for 153 and 158, counts followed by text 92 for the listed labels, plain
					// numbers otherwise.
					switch (rows[i][0]) {
						case 73:
						case 155:
							if (rows[i][1] == -1) {
								host.appendText(buf, 79);
								break;
							}

							host.formatTime(rows[i][1], 1, buf);
							break;
						case 153:
							host.formatMoney(rows[i][1], buf);
							break;
						case 158:
							host.formatMoney(rows[i][1], buf);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							host.formatNumber(rows[i][1], false, buf);
							AppEngine.appendText(buf, " ");
							host.appendText(buf, 92);
							break;
						default:
							host.formatNumber(rows[i][1], false, buf);
							break;
					}

					AppEngine.drawText(buf, font, rightX, y, 24);
					y += lineHeight;
				}

				AppEngine.releaseTextBuffer(buf);
				break;
			}
			case 14: {
				AppEngine host = this.host;
				this.drawScene(g);
				this.drawHud(g);
				host.drawScanlines(g, true);
				host.drawSoftKeys(g);
				this.drawCenteredMessage(g, 7);
				break;
			}
			default:
				break;
		}

		// The HUD is drawn over every state except loading, results and the retry prompt, which
		// draw it themselves or not at all.
		if (this.state != STATE_LOADING && this.state != STATE_RESULTS && this.state != STATE_RETRY) {
			this.drawHud(g);
		}

		// Menus dim the screen with scanlines and draw over everything.
		if (this.menuPhase != PHASE_NONE) {
			this.host.drawScanlines(g, true);
			this.host.drawSoftKeys(g);

			switch (this.menuPhase) {
				case 1: {
					AppEngine host = this.host;
					short[] items = this.pauseItems;
					host.drawPopupFrame(g, 23, host.getHalfWidth(), host.getHalfHeight(), 3);
					int font = host.getPopupFont();
					int x = host.getPopupContentX() + 4;
					int y = host.getPopupContentY();
					int cursorLeft = host.getPopupContentX();
					int cursorTop = y - 2;
					int cursorWidth = host.getPopupWidth() - 2;
					host.drawHighlight(g, cursorLeft, cursorTop + this.cursor * AppEngine.getLineHeight(font), cursorWidth);

					for (int i = 0; i < items.length; i++) {
						short textId = items[i];
						int itemFont = font;
						int shift = 0;

						if (i == this.cursor) {
							itemFont = 3;
							shift = -1;
						}

						this.host.drawText(g, textId, itemFont, x, y + shift, 20);
						y += AppEngine.getLineHeight(font);
					}

					break;
				}
				case 2:
					this.host.drawPopup(g);
					break;
				case 3:
					this.host.drawPopup(g);
					break;
				case 4: {
					AppEngine host = this.host;
					short[] items = this.optionItems;
					host.drawPopupFrameAt(g, 22, host.getHalfWidth() - (host.getPopupWidth() >> 1),
							host.getHalfHeight() - (host.getPopupHeight() >> 1), 3);
					int font = host.getPopupFont();
					int x = host.getPopupContentX() + 4;
					int markX = x + host.getPopupCurrentWidth() - 8;
					int y = host.getPopupContentY();
					host.drawHighlight(g, host.getPopupContentX(), y - 2 + this.cursor * AppEngine.getLineHeight(font),
							host.getPopupWidth() - 2);

					for (int i = 0; i < items.length; i++) {
						short textId = items[i];
						int itemFont = font;
						int shift = 0;

						if (i == this.cursor) {
							itemFont = 3;
							shift = -1;
						}

						host.drawText(g, textId, itemFont, x, y + shift, 20);
						int mark = -1;

						// on/off marks for the toggle options
						if (items[i] == 61) {
							// Toggle options show text 66 when on and 67 when off.
							mark = host.getAudio().isEnabled() ? 66 : 67;
						} else if (items[i] == 62) {
							mark = AppEngine.isTutorialSeen() ? 66 : 67;
						} else if (items[i] == 63) {
							mark = AppEngine.isVibrateOn() ? 66 : 67;
						}

						if (mark != -1) {
							host.drawText(g, mark, 1, markX, y, 24);
						}

						y += AppEngine.getLineHeight(font);
					}

					break;
				}
				case 5:
					this.drawCenteredMessage(g, 14);
					break;
				case 6:
					this.drawCenteredMessage(g, 8);
					break;
				default:
					break;
			}
		}

		// Bits raised during painting are cleared once the frame is drawn.
		this.clearHudFlag(-1);
	}


	private void drawScene(Graphics g)
	{
		Displayable screen = host;
		// Everything in the road view is clipped above roadBottom.
		g.setClip(0, 0, viewWidth, roadBottom);
		updateCamera();

		// background image and the sky bands above it
		Image background = backdropImage;
		int width = background.getWidth();
		int height = background.getHeight();
		// At slope 1.0 the horizon sits 64 pixels above roadBottom; each 1.0 of slope above or
		// below moves it 32 pixels, rounded.
		int horizonY = roadBottom - 64 + ((FixedMath.multiply(currentSlope - 65536, 2097152) + 32768) >> 16);
		int maxTop = 0;
		int[] bandTopList = roadBandTops;
		for (int i = 0; i < roadBandCount; i++)
		{
			if (bandTopList[i] > maxTop)
			{
				maxTop = bandTopList[i];
			}
		}
		// The band tops come from the previous frame; if the horizon would sit above the highest
		// road band, it is lowered to meet it.
		if (horizonY < roadBottom - maxTop)
		{
			horizonY = roadBottom - maxTop;
		}
		// Sky bands fill only the gap above the backdrop image when there is one.
		int skyBottom = horizonY - height;
		if (skyBottom > 0)
		{
			byte theme = host.getTrackType();
			int[] colors = skyColors[theme];
			int bandHeight = 3;
			int bandY = skyBottom - 3;
			for (int i = 0; i < colors.length; i++)
			{
				g.setColor(colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff);
				g.fillRect(0, bandY, viewWidth, bandHeight);
				bandHeight <<= 1;
				bandY -= bandHeight;
			}
			g.fillRect(0, bandY, viewWidth, bandHeight);
		}
		// The shake offset moves the backdrop; the scroll is wrapped into one image width.
		int scrollX = (backdropScroll >> 16) - shakeOffsets[0];
		while (scrollX < 0)
		{
			scrollX += width;
		}
		while (scrollX >= width)
		{
			scrollX -= width;
		}
		// Draws the part from the scroll point to the image end at the left edge, then the wrapped
		// start of the image after it, both bottom-aligned on the horizon.
		g.drawRegion(background, scrollX, 0, width - scrollX, height, 0, 0, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		if (scrollX > 0)
		{
			g.drawRegion(background, 0, 0, scrollX, height, 0, width - scrollX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		}

		// split the visible road into bands of constant slope
		if (flyInTimer < flyInDuration)
		{
			// During the fly-in the whole road is one flat band of 64 rows whose top rises with
			// flyInHorizon.
			roadBandDepths[0] = 64;
			roadBandTops[0] = 12 + ((flyInHorizon + 32768) >> 16);
			roadBandCount = 1;
		}
		else
		{
			PathCurve currentTrack = track;
			int trackLen = currentTrack.getTotalLength();
			int trackCount = currentTrack.getCount();
			// Splits the 10.0 in front of the camera at segment boundaries; the first band uses
			// slope 1.0, later ones each segment's slope relative to the player's.
			int position = cameraPosition;
			int segment = currentTrack.findSegment(player.getTrackPosition());
			int remaining = 655360;
			int slope = 65536;
			int baseSlope = currentSlope - 65536;
			int count = 0;
			int step;
			int nextSegment = segment + 1;
			if (nextSegment == trackCount)
			{
				step = trackLen - position;
			}
			else if ((step = currentTrack.getCumulative(nextSegment) - position) < 0)
			{
				step += trackLen;
			}
			int[] lengths = roadBandLengths;
			int[] slopes = roadBandSlopes;
			int[] table = pointSlopes;
			// Stops at 15 full segments at most in practice, since the bands arrays hold 16
			// entries.
			while (step <= remaining)
			{
				lengths[count] = step;
				slopes[count] = slope;
				count++;
				remaining -= step;
				position += step;
				if (++segment >= trackCount)
				{
					segment -= trackCount;
					position -= trackLen;
				}
				nextSegment = segment + 1;
				if (nextSegment == trackCount)
				{
					step = trackLen - position;
				}
				else if ((step = currentTrack.getCumulative(nextSegment) - position) < 0)
				{
					step += trackLen;
				}
				slope = table[segment] - baseSlope;
			}
			// The last band takes whatever length is left inside the 10.0.
			lengths[count] = remaining;
			slopes[count] = slope;
			count++;
			roadBandCount = count;

			int total = 0;
			int bands = roadBandCount;
			int[] bandSlopes = roadBandSlopes;
			int[] bandLengths = roadBandLengths;
			int[] depths = roadBandDepths;
			int[] tops = roadBandTops;
			// Rows per band are length × 6.4; the top of each band is the running sum of rows ×
			// slope, so a flat road (slope 1.0) rises one pixel per row and 64 rows reach the
			// default horizon.
			for (int i = 0; i < bands; i++)
			{
				int bandSlope = bandSlopes[i];
				int scaled = FixedMath.multiply(bandLengths[i], rowsPerLength);
				depths[i] = (scaled + 32768) >> 16;
				total += FixedMath.multiply(scaled, bandSlope);
				tops[i] = (total + 32768) >> 16;
			}
		}

		// queued rows of solid color, three ints per row
		int rows = shadeRowCount;
		int[] rowData = shadeRows;
		// Draws the solid fills recorded while the previous frame's road was drawn, beneath the
		// road rows drawn below.
		for (int i = 0; i < rows; i++)
		{
			int index = i * 3;
			int color = rowData[index];
			int top = rowData[index + 1];
			int rowHeight;
			if (i != rows - 2)
			{
				rowHeight = rowData[index + 2];
			}
			else
			{
				rowHeight = roadBottom - top;
			}
			g.setColor(color);
			g.fillRect(0, top, viewWidth, rowHeight);
		}
		// Empties the queue so drawRoadRow starts a new one this frame.
		shadeRowCount = 0;
		shadeRowHeight = 0;
		rowData[1] = -1;

		// farthest car still in view
		int carPosition = cameraPosition;
		Car[] carList = cars;
		int bestCarDelta = -1;
		int bestCar = -1;
		int carLimit = rowDepths[0];
		// The farthest car and the farthest scenery row within the visible depth are where the
		// placement walks start; cars lists positions in ascending order, so the walk moves toward
		// nearer cars.
		for (int i = 0; i < 20; i++)
		{
			int delta;
			if ((delta = distanceAhead(carPosition, carList[i].getTrackPosition())) <= carLimit && delta >= bestCarDelta)
			{
				bestCarDelta = delta;
				bestCar = i;
			}
		}
		farthestCar = bestCar;
		carCursor = farthestCar;

		// farthest scenery entry still in view
		int entryPosition = cameraPosition;
		int[][] entryList = scenery;
		int bestEntryDelta = -1;
		int bestEntry = -1;
		int entryLimit = rowDepths[0];
		for (int i = 0; i < 100; i++)
		{
			int delta;
			if ((delta = distanceAhead(entryPosition, entryList[i][2])) <= entryLimit && delta >= bestEntryDelta)
			{
				bestEntryDelta = delta;
				bestEntry = i;
			}
		}
		farthestScenery = bestEntry;
		sceneryCursor = farthestScenery;

		// road rows, walked band by band from the nearest one
		int playerShift = FixedMath.multiply(player.getLateral(), rowWidths[32] << 15) + 32768;
		int playerOffset = FixedMath.multiply(playerShift, 52428) >> 16;
		int baseX = shakeOffsets[0] - playerOffset + viewCenterX;
		int drawn = 0;
		int row = 0;
		int[] depths = rowDepths;
		int[] bandTops = roadBandTops;
		int[] bandDepths = roadBandDepths;
		int totalLength = track.getTotalLength();
		Image texture = roadImage;
		int viewPosition = cameraPosition;
		// Stripe phase runs at 1.2 × the camera position, so stripes pass a little faster than the
		// track.
		int stripePosition = FixedMath.multiply(viewPosition, 78643);
		int[] shifts = rowShifts;
		// Bands are walked from the farthest to the nearest, starting at row 0, each consuming
		// bandDepth rows from the depth table.
		for (int band = roadBandCount - 1; band >= 0; band--)
		{
			int bandDepth;
			if ((bandDepth = bandDepths[band]) > 0)
			{
				int rowDepth = depths[row];
				int nextRowDepth = 0;
				if (row < 63)
				{
					nextRowDepth = depths[row + 1];
				}
				int bandTop = bandTops[band];
				int occluder = 0;
				if (band > 0)
				{
					// The nearest band (lowest index) whose top rises above this band's top hides
					// objects behind it; its top becomes their clip height.
					for (int k = band - 1; k >= 0; k--)
					{
						if (bandTops[k] > bandTops[band])
						{
							occluder = bandTops[k];
						}
					}
				}
				row = drawn;
				int previousTop = 0;
				if (band > 0)
				{
					previousTop = bandTops[band - 1];
				}
				// The band's pixel rise against its row count drives a line-drawing error term
				// that steps rows and pixels together.
				int rise = bandTop - previousTop;
				int error = bandDepth;
				int depthStep = bandDepth << 1;
				int riseStep = rise << 1;
				int y = roadBottom - bandTop;
				int endY = y + rise;
				int startY = y;
				if (rise > 0)
				{
					// More pixels than rows: step per pixel, draw every other pixel (each road row
					// is two pixels tall), and advance a row when the error overflows.
					if (bandDepth < rise)
					{
						for (; y < endY; y++)
						{
							if ((y - startY & 1) == 0)
							{
								drawRoadRow(g, texture, row, y, nextRowDepth, baseX, totalLength, stripePosition, shifts);
							}
							if ((error += depthStep) >= riseStep)
							{
								if (carCursor >= 0)
								{
									placeCars(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								if (sceneryCursor >= 0)
								{
									placeScenery(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								error -= riseStep;
								row++;
								rowDepth = nextRowDepth;
								if (row < 63)
								{
									nextRowDepth = depths[row + 1];
								}
								else
								{
									nextRowDepth = 0;
								}
							}
						}
					}
					else
					{
						// More rows than pixels: advance a row per step and move down a pixel only
						// when the error overflows; the row is clamped to the table.
						while (y < endY)
						{
							if (row >= rowOffsets.length)
							{
								row = rowOffsets.length - 1;
							}
							if ((error += riseStep) > depthStep)
							{
								if ((y - startY & 1) == 0)
								{
									drawRoadRow(g, texture, row, y, nextRowDepth, baseX, totalLength, stripePosition, shifts);
								}
								y++;
								error -= depthStep;
							}
							if (carCursor >= 0)
							{
								placeCars(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
							}
							if (sceneryCursor >= 0)
							{
								placeScenery(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
							}
							row++;
							rowDepth = nextRowDepth;
							if (row < 63)
							{
								nextRowDepth = depths[row + 1];
							}
							else
							{
								nextRowDepth = 0;
							}
						}
					}
				}
				else if (rise < 0)
				{
					// A band that drops behind a crest is hidden, so its rows are only used to
					// place objects, which the clip height then hides.
					int drop = -rise;
					int dropStep = drop << 1;
					if (bandDepth < drop)
					{
						for (; y > endY; y--)
						{
							if ((error += depthStep) >= dropStep)
							{
								if (carCursor >= 0)
								{
									placeCars(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								if (sceneryCursor >= 0)
								{
									placeScenery(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								error -= dropStep;
								row++;
								rowDepth = nextRowDepth;
								if (row < 63)
								{
									nextRowDepth = depths[row + 1];
								}
								else
								{
									nextRowDepth = 0;
								}
							}
						}
					}
					else
					{
						while (y > endY)
						{
							if ((error += dropStep) > depthStep)
							{
								if (carCursor >= 0)
								{
									placeCars(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								if (sceneryCursor >= 0)
								{
									placeScenery(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
								}
								y--;
								error -= depthStep;
							}
							row++;
							rowDepth = nextRowDepth;
							if (row < 63)
							{
								nextRowDepth = depths[row + 1];
							}
							else
							{
								nextRowDepth = 0;
							}
						}
					}
				}
				else if (rise == 0)
				{
					// A flat band is seen edge-on: its rows are skipped and objects are placed
					// once at the row it ends on.
					int endRow = row + bandDepth;
					for (; row < endRow; row++)
					{
						nextRowDepth = 0;
						if (row < 63)
						{
							nextRowDepth = depths[row + 1];
						}
					}
					if (carCursor >= 0)
					{
						placeCars(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
					}
					if (sceneryCursor >= 0)
					{
						placeScenery(row, y, baseX, nextRowDepth, rowDepth, occluder, viewPosition, shifts);
					}
				}
				// drawn records how many rows earlier bands used, so the next band starts its rows
				// after them.
				drawn += bandDepth;
			}
		}

		// cars and scenery, merged back to front by depth
		int carsLeft = 0;
		int carIndex = farthestCar;
		int entriesLeft = 0;
		int entryIndex = farthestScenery;
		int clipHeight = 0;
		Car[] carArray = cars;
		g.setClip(0, 0, viewWidth, roadBottom);
		// The number of cars and entries placed during the row walk is the distance the cursors
		// moved, wrapping around each list.
		if (farthestCar >= 0 && (carsLeft = farthestCar - carCursor) <= 0)
		{
			carsLeft += carArray.length;
		}
		if (farthestScenery >= 0 && (entriesLeft = farthestScenery - sceneryCursor) <= 0)
		{
			entriesLeft += 100;
		}
		while (carsLeft > 0 || entriesLeft > 0)
		{
			Car car = null;
			int entry = -1;
			boolean drawCar = true;
			// Merges the two lists back to front: the entry is drawn first when its depth is at
			// least the car's.
			if (carsLeft > 0 && entriesLeft > 0)
			{
				int entryDepth = scenery[entryIndex][6];
				if (carArray[carIndex].getDepth() <= entryDepth)
				{
					drawCar = false;
				}
			}
			else if (entriesLeft > 0)
			{
				drawCar = false;
			}

			if (drawCar)
			{
				car = carArray[carIndex];
				carsLeft--;
				if (--carIndex < 0)
				{
					carIndex += carArray.length;
				}
			}
			else
			{
				entry = entryIndex;
				entriesLeft--;
				if (--entryIndex < 0)
				{
					entryIndex += 100;
				}
			}

			if (car != null)
			{
				// The clip follows each car's clip height so cars behind a crest are cut off at
				// its top.
				if (clipHeight != car.getClipHeight())
				{
					clipHeight = car.getClipHeight();
					g.setClip(0, 0, viewWidth, roadBottom - clipHeight);
				}
				if (drawCar && car.isActive() && car.isVisible())
				{
					if (car.getKind() == 0)
					{
						int screenX = car.getScreenX();
						int screenY = car.getScreenY();
						// While spinning the spin animation matching the heading difference plays
						// once, then the final frame 50 or 51 is held.
						if (player.isSpinning())
						{
							int frame;
							if ((frame = bodySprite.getFrame()) != 50 && frame != 51)
							{
								if (frame != spinAnimA && frame != spinAnimB)
								{
									int spin;
									short spinAnim;
									if ((spin = FixedMath.sign(roadHeading - carHeading)) < 0)
									{
										spinAnim = spinAnimA;
									}
									else
									{
										spinAnim = spinAnimB;
									}
									bodySprite.play(spinAnim, true, false);
								}
								else if (!bodySprite.isActive())
								{
									int steady;
									if (frame == spinAnimA)
									{
										steady = 50;
									}
									else
									{
										steady = 51;
									}
									bodySprite.play(steady, true, false);
								}
							}
							bodySprite.draw(g, screenX, screenY);
						}
						else
						{
							int pose = carPose;
							// Layers drawn on the player in order: sparks behind, body, driver
							// detail, wheels, flame, flash, slipstream, boost, skid, dirt, then
							// sparks in front.
							if (sparkSprite.isActive() && sparksBehindCar && sparkSprite.getPart() < 3)
							{
								sparkSprite.draw(g, sparkX, sparkY);
							}
							bodySprite.play(bodyFrames[pose], false, true);
							bodySprite.draw(g, screenX, screenY);
							// The detail layer is skipped for the outermost poses 0 and 8.
							if (pose != 0 && pose != 8)
							{
								bodyDetailSprite.play(bodyDetailFrames[pose], false, true);
								if (player.isDriverVisible())
								{
									bodyDetailSprite.draw(g, screenX, screenY);
								}
							}
							short wheelFrame;
							if ((wheelFrame = wheelFrames[pose]) == -1)
							{
								wheelSprite.setActive(false);
							}
							else
							{
								wheelSprite.play(wheelFrame, false, true);
								wheelSprite.draw(g, screenX, screenY);
							}
							if (flameSprite.isActive())
							{
								short flameFrame;
								if ((flameFrame = flameFrames[pose]) == -1)
								{
									flameSprite.setActive(false);
								}
								else
								{
									flameSprite.play(flameFrame, false, true);
									flameSprite.draw(g, screenX, screenY);
								}
							}
							if (slipstreamFlash.isActive())
							{
								slipstreamFlash.draw(g, screenX, screenY);
							}
							if (slipstreamSprite.isActive())
							{
								short slipstreamFrame = flameFrames[pose];
								slipstreamSprite.play(slipstreamFrame, false, true);
								slipstreamSprite.draw(g, screenX, screenY);
							}
							if (boostSprite != null && boostSprite.isActive())
							{
								boostSprite.play(boostFrames[pose], false, true);
								boostSprite.draw(g, screenX, screenY);
							}
							short skidFrame;
							if (skidSprite.isActive() && (skidFrame = skidFrames[pose]) > -1)
							{
								skidSprite.play(skidFrame, false, true);
								skidSprite.draw(g, screenX, screenY);
							}
							short offroadFrame;
							if (offroadSprite.isActive() && (offroadFrame = offroadFrames[pose]) > -1)
							{
								offroadSprite.play(offroadFrame, false, true);
								offroadSprite.draw(g, screenX, screenY);
							}
							// Sparks go in front unless they were set behind the car, and always
							// from part 3 on.
							if (sparkSprite.isActive() && !sparksBehindCar || sparkSprite.getPart() >= 3 && sparkSprite.isActive())
							{
								sparkSprite.draw(g, sparkX, sparkY);
							}
						}
					}
					else
					{
						AppEngine app = host;
						// Racers draw their model frame at the size bucket for their depth; kinds
						// 7 and 9 use the model's detail frame instead of its body.
						if (car.hasFlag(1))
						{
							int model = car.getModel();
							int bucket = sizeBucket(car.getDepth());
							short image;
							if (car.getKind() != 7 && car.getKind() != 9)
							{
								image = app.getCarBodyId(model);
							}
							else
							{
								image = app.getCarDetailId(model);
							}
							SpriteData.drawFrame(g, image, bucket, car.getScreenX(), car.getScreenY());
							Audio overlay;
							if ((overlay = car.getSprite()) != null)
							{
								if (model == 4)
								{
									overlay.play(carOverlayFrames[bucket], false, true);
									SpriteData.findAnchor(overlayAnchor, image, bucket, 0);
									overlay.draw(g, car.getScreenX() + overlayAnchor[0], car.getScreenY() + overlayAnchor[1]);
								}
							}
						}
						else
						{
							boolean mirrored = car.isMirrored();
							SpriteData.drawFrame(g, AppEngine.getObjectSpriteId(car.getKind(), mirrored), sizeBucket(car.getDepth()), car.getScreenX(), car.getScreenY());
						}
					}
				}
			}
			else if (entry != -1)
			{
				int[] data = scenery[entry];
				int image = data[0];
				int scaled = data[1];
				int depth = data[6];
				int rowIndex = data[4];
				int entryX = data[7];
				int entryY = data[8];
				int lateral = data[3];
				if (image >= 0)
				{
					// Scaled scenery grows with the row index up to 1.0 at row 63 and is mirrored
					// on the right side; other entries pick one of eight frames by depth.
					if (scaled == 1)
					{
						int size = minScenerySize + FixedMath.multiply(rowIndex << 16, scenerySizeStep);
						SpriteData.drawFrameParts(g, image, 0, entryX, entryY, size, size, lateral > 0);
					}
					else
					{
						int bucket = (depth > 537591) ? 0 : ((depth > 458752) ? 1 : ((depth > 393216) ? 2 : ((depth > 327680) ? 3 : ((depth > 262144) ? 4 : ((depth > 196608) ? 5 : ((depth > 65536) ? 6 : 7))))));
						SpriteData.drawFrame(g, image, bucket, entryX, entryY);
					}
				}
			}
		}
		// Markers show only while racing; racer markers only when the tutorial-seen option is on,
		// within 9.2 ahead or 4.6 behind.
		if (state == STATE_RACING)
		{
			if (AppEngine.isTutorialSeen())
			{
				if (racerAhead != null && Math.abs(racerAhead.getRelativePosition()) < 602932)
				{
					drawRankMarker(g, racerAhead);
				}
				if (racerBehind != null && Math.abs(racerBehind.getRelativePosition()) < 301466)
				{
					drawRankMarker(g, racerBehind);
				}
			}
			// Rival markers with flag 2097152 show only until the rival has been nearby for its
			// time limit; the rear one may be pinned above the HUD panel.
			if (rivalAhead != null && Math.abs(rivalAhead.getRelativePosition()) < 602932 && rivalAhead.hasFlag(2097152)
					&& rivalAhead.getNearbyTime() < rivalAhead.getNearbyTimeLimit())
			{
				placeMarkerOnCar(scratch, rivalAhead);
				rivalAhead.draw(g, scratch[0], scratch[1]);
			}
			if (rivalBehind != null && Math.abs(rivalBehind.getRelativePosition()) < 602932 && rivalBehind.hasFlag(2097152) && rivalBehind.getNearbyTime() < rivalBehind.getNearbyTimeLimit())
			{
				computeMarkerPosition(scratch, rivalBehind);
				rivalBehind.draw(g, scratch[0], scratch[1]);
			}
		}
		// Restores the full-screen clip for the HUD that follows.
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
	}


	private void drawCenteredMessage(Graphics graphics, int textId) {
		AppEngine host;

		host = this.host;
		host.drawPopupFrame(graphics, textId, host.getHalfWidth(), host.getHalfHeight(), 3);
		AppEngine.drawWrappedText(1, host.getHalfWidth(), host.getPopupContentY(), 17);
	}

	private final void drawSummary(Graphics graphics) {
		// The tutorial loading screen shows only a titled box; other races show the stage and
		// event titles and the record rows.
		if (raceType == MODE_TUTORIAL) {
			AppEngine host;
			int boxHeight;
			int boxX;
			int boxY;

			host = this.host;
			boxHeight = AppEngine.getLineHeight(3) + 8;
			boxX = host.getHalfWidth() - 75;
			boxY = host.getHalfHeight() - (host.getPopupHeight() >> 1) - SpriteData.getFrameHeight(229, 0);
			// Dim the whole screen behind the box
			if (loadStep >= 12) {
				SpriteData.setColorIndex(graphics, 0);
				graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
			}
			SpriteData.setColorIndex(graphics, 115);
			graphics.fillRect(boxX, boxY, 150, boxHeight);
			SpriteData.setColorIndex(graphics, 114);
			graphics.fillRect(boxX, boxY, 150, 1);
			graphics.fillRect(boxX, boxY + boxHeight - 1, 149, 1);
			AppEngine.drawCorners(graphics, boxX - 1, boxY - 1, boxX + 150 + 1, boxY + boxHeight + 1);
			host.drawText(graphics, 35, 3, boxX + 75, boxY + 4, 17);
			return;
		}
		AppEngine host;
		int font;
		int lineHeight;
		int panelX;
		int panelY;

		host = this.host;
		font = host.getPopupFont();
		lineHeight = AppEngine.getLineHeight(font);
		panelX = host.getHalfWidth() - 75;
		panelY = host.getHalfHeight() - (host.getPopupHeight() >> 1) - SpriteData.getFrameHeight(229, 0);
		if (loadStep >= 12) {
			SpriteData.setColorIndex(graphics, 0);
			graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
		}
		host.drawPopupFrameAt(graphics, 72, panelX, panelY, 3);
		int left = host.getPopupContentX() + 5;
		int top = host.getPopupContentY();
		int right = host.getPopupContentX() + host.getPopupCurrentWidth() - 5;
		int midX = host.getHalfWidth();
		int titleY = top - 2;
		host.drawText(graphics, host.getStageTextId(host.getStageIndex()), 2, midX, titleY, 17);
		host.drawText(graphics, AppEngine.getEventTypeTextId(raceType), 2, midX, titleY + AppEngine.getLineHeight(2), 17);
		int rowY = top + lineHeight + (lineHeight << 1);
		// Label on the left, value on the right
		for (int row = 0; row < summaryLabels.length; row++) {
			host.drawText(graphics, summaryLabels[row], font, left, rowY, 20);
			AppEngine.drawText(summaryValues[row], font, right, rowY, 24);
			rowY += lineHeight;
		}
	}

	public final void handleKeys(int keys, int action) {
		// Keys are ignored during fades, so a screen cannot change twice in one transition.
		if (host.isFading()) {
			return;
		}
		if (menuPhase != PHASE_NONE) {
			AppEngine host = this.host;

			switch (menuPhase) {
			case 1:
				// The masks appear to group the up and down keys; moving the cursor wraps at both
				// ends of the list.
				if (testAndHandle(keys, action, 8196, 0)) {
					cursor = (cursor + pauseItems.length - 1) % pauseItems.length;
					return;
				}
				if (testAndHandle(keys, action, 16640, 0)) {
					AppEngine.clearKeys(16640);
					cursor = (cursor + 1) % pauseItems.length;
					return;
				}
				if (testAndHandle(keys, action, 0, 4)) {
					setMenuPhase(PHASE_NONE);
					return;
				}
				if (testAndHandle(keys, action, 4128, 16)) {
					// Choices act by text id: 6 resumes, 7 asks to restart, 10 asks to quit, 22
					// opens options, 24 and 25 open the two help pages.
					switch (pauseItems[cursor]) {
					case 6:
						setMenuPhase(PHASE_NONE);
						break;
					case 7:
						setMenuPhase(PHASE_RESTART_CONFIRM);
						break;
					case 10:
						setMenuPhase(PHASE_QUIT_CONFIRM);
						break;
					case 22:
						setMenuPhase(PHASE_OPTIONS);
						break;
					case 24:
						setMenuPhase(PHASE_HELP2);
						return;
					case 25:
						setMenuPhase(PHASE_HELP1);
						break;
					default:
						return;
					}
				}
				break;
			case 2:
			case 3:
				host.handlePopupKeys(keys);
				if (testAndHandle(keys, action, 0, 4)) {
					AppEngine.clearAllKeys();
					setMenuPhase(PHASE_PAUSE);
					return;
				}
				break;
			case 4: {
				if (testAndHandle(keys, action, 8196, 0)) {
					cursor = (cursor + optionItems.length - 1) % optionItems.length;
					return;
				}
				if (testAndHandle(keys, action, 16640, 0)) {
					cursor = (cursor + 1) % optionItems.length;
					return;
				}
				if (testAndHandle(keys, action, 0, 4)) {
					cursor = 0;
					setMenuPhase(PHASE_PAUSE);
					return;
				}
				short itemText;
				itemText = optionItems[cursor];
				switch (itemText) {
				case 5:
					if (testAndHandle(keys, action, 4128, 16)) {
						cursor = 0;
						setMenuPhase(PHASE_PAUSE);
					}
					return;
				case 61:
				case 62:
				case 63:
					// Option toggles
					if (testAndHandle(keys, action, 102512, 16)) {
						if (itemText == 61) {
							AudioPlayer audio;
							if (!(audio = host.getAudio()).isEnabled()) {
								audio.setEnabled(true);
							} else {
								audio.setEnabled(false);
							}
							AppEngine.setSoundOn(audio.isEnabled());
						} else if (itemText == 62) {
							AppEngine.setTutorialSeen(!AppEngine.isTutorialSeen());
						} else if (itemText == 63) {
							AppEngine.setVibrateOn(!AppEngine.isVibrateOn());
						}
						host.saveOptions();
						return;
					}
					return;
				default:
					return;
				}
			}
			case 5:
				// Confirming quit leaves the screen through a fade to state 15; confirming restart
				// fades to state 1, which rebuilds the race.
				if (testAndHandle(keys, action, 4128, 128)) {
					setMenuPhase(PHASE_NONE);
					AppEngine.setSoftKeyMasks(0, 0);
					fadeToState(15);
					return;
				}
				if (testAndHandle(keys, action, 0, 260)) {
					setMenuPhase(PHASE_PAUSE);
				}
				break;
			case 6:
				if (testAndHandle(keys, action, 4128, 128)) {
					setMenuPhase(PHASE_NONE);
					fadeToState(1);
					return;
				}
				if (testAndHandle(keys, action, 0, 260)) {
					setMenuPhase(PHASE_PAUSE);
					return;
				}
				break;
			default:
				break;
			}
			return;
		}
		// The pause key works only in states that show the moving race.
		if (testAndHandle(keys, action, 524288, 1) && (state == STATE_RACING || state == STATE_FLY_IN || state == STATE_COUNTDOWN)) {
			setMenuPhase(PHASE_PAUSE);
			return;
		}

		switch (state) {
		case 0:
		case 1:
			return;
		case 2:
			if (testAndHandle(keys, action, 4128, 8)) {
				advanceState();
				return;
			}
			break;
		case 4:
		case 7:
		case 11:
			// Keys are ignored while the panel is already leaving; during the slide-in a key skips
			// straight to the exit.
			if (testAndHandle(keys, action, 4128, 10)) {
				if (panelAnim == 3 || panelAnim == 4) {
					break;
				}
				if (panelAnim == 1) {
					panelAnim = 3;
					if (panelFrame != 151) {
						panelFrame = 206;
						panelSprite.play(206, true, false);
						break;
					}
					panelSprite.setLooping(false);
				} else {
					// On the last page of the last panel the panel leaves; otherwise the next page
					// or panel shows, with soft key 2 while more pages follow and 8 on the last
					// one.
					if (panelPage == panelPageCount - 1) {
						if (panelIndex == panelCount - 1) {
							panelAnim = 3;
							if (panelFrame == 151) {
								panelSprite.setLooping(false);
							} else {
								panelFrame = 206;
								panelSprite.play(206, true, false);
							}
							AppEngine.setSoftKeyMasks(0, 0);
							break;
						}
						panelIndex++;
						layoutPanel();
						if (panelPage == panelPageCount - 1) {
							AppEngine.setSoftKeyMasks(0, 8);
							break;
						}
						AppEngine.setSoftKeyMasks(0, 2);
						break;
					}
					panelPage++;
					if (panelPage == panelPageCount - 1) {
						AppEngine.setSoftKeyMasks(0, 8);
						break;
					}
					AppEngine.setSoftKeyMasks(0, 2);
				}
			}
			return;
		case 5:
		case 6:
			// In the countdown and racing states, action 1 opens the pause menu instead of being
			// treated as driving input.
			if (action == 1) {
				setMenuPhase(PHASE_PAUSE);
			} else if (drifting) {
				if (testAndHandle(keys, action, 4128, 0)) {
					finishDrift();
				} else {
					// During a drift the lean keys take effect only after the start delay, and the
					// drift key ends the drift.
					if (driftStartDelay <= 0) {
						leanLeft = (keys & 0x8010) != 0;
						leanRight = (keys & 0x10040) != 0;
					}
					if ((keys & 0x4100) == 0 && player.isBraking()) {
						player.setBraking(false);
					}
				}
			} else {
				Car car = player;
				if (!car.isDisabled()) {
					car.setAccelerating(true);
					car.setBraking(false);
					steerInput = 0;
					if (isKeyIn(32784, keys)) {
						steerInput |= 1;
					}
					if (isKeyIn(65600, keys)) {
						steerInput |= 2;
					}
					// A boost starts only while racing, with more than 20.0 in the meter and an
					// upgrade level above 0; in tutorial step 6 it is recorded.
					if (testAndHandle(keys, action, 8196, 0) && boostMeter > 1310720 && boostLevel > 0 && state == STATE_RACING
					        && !car.isBoosting()) {
						car.setBoosting(true);
						freeBoost = false;
						if (raceType == MODE_TUTORIAL && tutorialStep == 6) {
							tutorialBoosted = true;
						}
					}
					if (isKeyIn(16640, keys)) {
						car.setBraking(true);
					}
					if (testAndHandle(keys, action, 4128, 0)) {
						if (!drifting) {
							int speed = player.getSpeed();
							// A drift can start only on a curve at 2.5 or faster; the balance
							// starts centered with a random direction and an 800 delay, and
							// boosting and accelerating stop.
							if (player.getCurve() != 0 && speed >= 163840) {
								drifting = true;
								balanceDirection = host.randomPercent() < 50 ? -1 : 1;
								driftBalance = 0;
								leanLeft = false;
								leanRight = false;
								driftStartDelay = 800;
								meterBlinkTimer = 300;
								balanceCentered = true;
								driftScore = 0;
								balanceMeterTimer = 0;
								player.setBoosting(false);
								player.setAccelerating(false);
								steerInput = 0;
								steerVelocity = 0;
								host.playSound(9);
								if (raceType == MODE_TUTORIAL && tutorialStep == 4 && !stepDone) {
									queueBanner(189);
								}
							}
						} else if (drifting) {
							finishDrift();
						}
						setHudFlag(0);
					}
				}
			}
			if (raceType == MODE_TUTORIAL) {
				switch (tutorialStep) {
				case 2:
					// Tutorial step 2 completes on any key in mask 98640.
					if (isKeyIn(98640, keys)) {
						completeTutorialStep();
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 13:
			if (testAndHandle(keys, action, 4128, 2)) {
				advanceState();
				return;
			}
			break;
		case 14:
			if (testAndHandle(keys, action, 4128, 128)) {
				fadeToState(1);
				return;
			}
			if (testAndHandle(keys, action, 524288, 256)) {
				fadeToState(15);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Race types with opponents to line up against: these get the countdown and the animated HUD
	 * slide.
	 */
	private final boolean isRivalRace() {
		switch (raceType) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
			return true;
		default:
			return false;
		}
	}

	private static boolean isKeyIn(int mask, int keys) {
		if ((mask & keys) != 0) {
			return true;
		}
		return false;
	}

	private static void separateCars(Car first, int lateral, int halfWidth, Car second, int otherHalfWidth, boolean toRight) {
		int otherLateral;

		// Puts the second car beside the first on the given side, touching it; with lateral 0 and
		// both half widths 0.3, toRight puts it at 0.6.
		otherLateral = toRight ? lateral + halfWidth + otherHalfWidth : lateral - halfWidth - otherHalfWidth;
		// Each car is limited on the touching side so steering into the other car is damped next
		// frame.
		if (toRight) {
			first.setLateralMax(lateral);
			second.setLateralMin(otherLateral);
		} else {
			first.setLateralMin(lateral);
			second.setLateralMax(otherLateral);
		}
		second.setLateral(otherLateral);
	}

	private static void matchSpeed(Car first, Car second) {
		int firstSpeed;
		int secondSpeed;
		int gap;
		int step;
		int limitedGap;

		firstSpeed = first.getSpeed();
		secondSpeed = second.getSpeed();
		gap = second.getTrackPosition();
		if (!Car.isBehind(first, second)) {
			gap -= first.getTrackPosition();
		}
		// Speed correction grows with the distance, capped at 614400
		limitedGap = Math.min(gap, 614400);
		// The correction is 3.5 × min(gap, 9.375) / 9.375, nudging the first car's speed toward
		// the second's by that amount.
		step = FixedMath2.mulFix16(229376, FixedMath2.divFix16(limitedGap, 614400));
		if (firstSpeed > secondSpeed) {
			first.setSpeed(firstSpeed - step);
		} else if (firstSpeed < secondSpeed) {
			first.setSpeed(firstSpeed + step);
		}
		FixedMath2.wrapAngle(first.getHeadingOffset());
		first.setLateralVelocity(0);
	}

	public final void scoreHit(int kind) {
		int points;

		// A hit while the previous hit popup still shows adds to its value instead of replacing
		// it.
		points = host.getObjectPoints(kind);
		hitCount++;
		score += points;
		showPopup(1 != popupStyle ? points : popupValue + points, 1);
		host.formatMoney(score, scoreText);
		scoreFlashTimer = 1530;
	}

	private final void initLayout() {
		AppEngine host;
		int screenWidth;
		int screenHeight;

		host = this.host;
		screenWidth  = host.getWidth();
		screenHeight = host.getHeight();

		// The speedometer and boost icon boxes both start at the screen's right edge and bottom;
		// hudSlideX pushes them further right until it shrinks to 0.
		speedometerBox[2] = SpriteData.getFrameWidth(224, 0);
		speedometerBox[3] = SpriteData.getFrameHeight(224, 0);
		speedometerBox[0] = screenWidth;
		speedometerBox[1] = screenHeight - speedometerBox[3];
		boostIconBox[2] = SpriteData.getFrameWidth(222, 0);
		boostIconBox[3] = SpriteData.getFrameHeight(222, 0);
		boostIconBox[0] = speedometerBox[0];
		boostIconBox[1] = speedometerBox[1];
		if (raceType != MODE_TUTORIAL) {
			// Non-tutorial races start with the HUD slid out and the mode panel delayed by 45.0.
			hudSlideX = (speedometerBox[2] + boostIconBox[2]) << 16;
			modePanelDelay = -2949120;
		}
		SpriteData.findAnchor(scratch, 224, 0, 0);
		needleX  = scratch[0];
		needleY = scratch[1];
		SpriteData.findAnchor(scratch, 224, 0, 1);
		speedTextX = scratch[0];
		speedTextY = scratch[1];
		centerX = viewWidth >> 1;
		hudTextX = 6;
		hudTextY = screenHeight - AppEngine.getLineHeight(1) - 2;
		lapTextMargin = SpriteData.getFrameWidth(220, 0) + SpriteData.getFrameWidth(209, 0) + 2;
		boostNoticeSprite = SpriteData.newContext();
		boostNoticeSprite.play(223, true, true);
		SpriteData.findAnchor(scratch, 224, 0, 0);
		panelTop = speedometerBox[1];
		// The progress bar runs centered in the panel above the bottom strip, from x 5 to 5 pixels
		// left of the speedometer.
		progressBarY = speedometerBox[1] + ((screenHeight - speedometerBox[1] - 16) >> 1);
		progressBarLeft = 5;
		progressBarRight = viewWidth - speedometerBox[2] - 5;
	}

	private final void setHudFlag(int flag) {
		if (flag == -1) {
			// -1 keeps every bit except 0x200000 and the lap/rank pair, then restores the current
			// lapOrRankFlag bit; with flag 256 this leaves 512 and 0x200000 clear.
			flag &= 0xffdffcff | lapOrRankFlag;
		}
		hudFlags |= flag;
	}

	private final void clearHudFlag(int flag) {
		hudFlags &= ~flag;
	}

	private final boolean hasHudFlag(int flag) {
		if ((hudFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	private final void updateHud(int ticks) {
		// Loading, fly-in, panels and the end states reset the HUD bits and return early, so only
		// the bar and soft keys show.
		switch (state) {
		case 0:
		case 2:
			hudFlags = 0;
			setHudFlag(262144);
			return;
		case 3:
		case 4:
			hudFlags = 0;
			setHudFlag(393216);
			return;
		case 5:
			setHudFlag(131072);
			break;
		case 8:
		case 12:
			hudFlags = 0;
			setHudFlag(131072);
			return;
		case 15:
			hudFlags = 0;
			return;
		default:
			break;
		}
		if (state == STATE_RESULTS || state == STATE_RETRY) {
			setHudFlag(131072);
		}
		if (menuPhase == PHASE_NONE) {
			if (isRivalRace()) {
				// Rival races slide the HUD in during the countdown and start the mode panel delay
				// after it ends; other races do both once racing.
				if ((countdownPhase == 0 || countdownPhase == 1) && hudSlideX > 0) {
					hudSlideX -= FixedMath2.mulFix16(4587520, ticks << 6);
					if (hudSlideX < 0) {
						hudSlideX = 0;
					}
				}
				if (countdownPhase == -1 && modePanelDelay < 0) {
					modePanelDelay += FixedMath2.mulFix16(1966080, ticks << 6);
					if (modePanelDelay > 0) {
						modePanelDelay = 0;
					}
				}
			} else if (state == STATE_RACING) {
				if (hudSlideX > 0) {
					hudSlideX -= FixedMath2.mulFix16(15073280, ticks << 6);
					if (hudSlideX < 0) {
						hudSlideX = 0;
					}
					setHudFlag(131072);
				}
				if (modePanelDelay < 0) {
					modePanelDelay += FixedMath2.mulFix16(7864320, ticks << 6);
					if (modePanelDelay > 0) {
						modePanelDelay = 0;
					}
				}
			}
		}
		setHudFlag(16);
		setHudFlag(1);
		if (menuPhase == PHASE_NONE) {
			// The cycle only runs while no menu is open, so pausing does not switch the lap and
			// rank text.
			hudCycleTimer -= ticks;
			if (hudCycleTimer < 0) {
				hudCycleTimer += 4000;
			}
		}
		switch (raceType) {
		case 0:
			// Alternate between the two displays every half period
			if (hudCycleTimer < 2000) {
				if (lapOrRankFlag != 256) {
					lapOrRankFlag = 256;
					setHudFlag(lapOrRankFlag);
					clearHudFlag(512);
				}
				break;
			}
			if (lapOrRankFlag != 512) {
				lapOrRankFlag = 512;
				setHudFlag(lapOrRankFlag);
				clearHudFlag(256);
			}
			break;
		case 1:
		case 6:
			lapOrRankFlag = 512;
			clearHudFlag(256);
			break;
		// Race type 3 also raises the item panel bit, then shares the tutorial counter handling
		// with types 4 and 7.
		case 3:
			setHudFlag(1048576);
			// fall through
		case 4:
		case 7:
			lapOrRankFlag = 0;
			if (tutorialStep > 0) {
				setHudFlag(524288);
			} else {
				clearHudFlag(524288);
			}
			if (raceType == MODE_TUTORIAL) {
				clearHudFlag(1048576);
			}
			if (scoreFlashTimer > 0) {
				scoreFlashTimer -= ticks;
			}
			break;
		default:
			break;
		}
		clearHudFlag(2);
		// The boost notice shows while its timer runs and only when boosting is possible.
		if (boostLevel > 0 && boostNoticeTimer > 0) {
			setHudFlag(2);
			boostNoticeSprite.tick(ticks);
			boostNoticeTimer -= ticks;
			if (boostNoticeTimer <= 0) {
				clearHudFlag(2);
			}
		}
		// Lap/rank text and the tutorial counter are hidden outside racing and behind menus.
		if (state != STATE_RACING || menuPhase != PHASE_NONE) {
			clearHudFlag(525056);
		}
		if (player != null) {
			setHudFlag(4);
		}
		// Popup phases: 1 holds for 300, 2 rises for 1500, 3 falls with growing speed for 400;
		// phase 1 returns here so the rising starts next update.
		if (popupPhase != 0) {
			popupTimer -= ticks;
			switch (popupPhase) {
			case 2:
				popupY -= FixedMath2.mulFix16(2621440, ticks << 6);
				break;
			case 3:
				popupFallSpeed += FixedMath2.mulFix16(26214400, ticks << 6);
				popupY += FixedMath2.mulFix16(popupFallSpeed, ticks << 6);
				break;
			default:
				break;
			}
			if (popupTimer <= 0) {
				switch (popupPhase) {
				case 1:
					popupPhase = 2;
					popupTimer = 1500;
					return;
				case 2:
				case 3:
					popupPhase = 0;
					popupTimer = 0;
					popupValue = 0;
					break;
				default:
					break;
				}
			}
		}
	}


    private final void drawHud(Graphics graphics) {
        if (hasHudFlag(16)) {
            // The speedometer group adds the needle (32), speed text (128) and soft keys (262144),
            // plus the meter and boost icon when boosting is possible.
            setHudFlag(262304);
            boolean hasBoost = this.boostLevel > 0;
            if (hasBoost) {
                setHudFlag(1024);
                if (this.boostMeter > 1310720) {
                    setHudFlag(8);
                }
            }
        }

        if (hasHudFlag(32)) {
            setHudFlag(64);
        }

        if (this.menuPhase != PHASE_NONE) {
            setHudFlag(262144);
        }

        // Any of the bottom texts or a menu needs the bottom strip behind it; while the race
        // shows, the strip brings back the lap/rank text.
        if (hasHudFlag(lapOrRankFlag) || hasHudFlag(0) || hasHudFlag(524288) || this.menuPhase != PHASE_NONE) {
            setHudFlag(131072);
        }

        if (hasHudFlag(131072) && this.state != STATE_FLY_IN && this.state != STATE_PANELS && this.menuPhase == PHASE_NONE) {
            setHudFlag(lapOrRankFlag);
            setHudFlag(0);
        }

        // Balance meter and message bits are recomputed from their timers every draw.
        clearHudFlag(43008);
        if (this.balanceMeterTimer >= 0) {
            setHudFlag(2048);
        }

        if (this.messageTimer > 0 && this.lapBoxTimer <= 0) {
            setHudFlag(32768);
        }

        // progress bar with every car's position along the track
        if (hasHudFlag(1)) {
            Graphics gfx = graphics;
            AppEngine app = host;
            byte lapCount = laps;

            int span = progressBarRight - progressBarLeft;

            SpriteData.setColorIndex(gfx, 0);
            gfx.fillRect(0, panelTop, app.getWidth() - needleX,
                    app.getHeight() - panelTop - 16);

            SpriteData.setColorIndex(gfx, 4);
            gfx.drawLine(0, panelTop, viewWidth, panelTop);

            SpriteData.setColorIndex(gfx, 81);
            gfx.drawLine(progressBarLeft, progressBarY, progressBarLeft + span,
                    progressBarY);
            gfx.drawLine(progressBarLeft, progressBarY - 2, progressBarLeft,
                    progressBarY + 2);
            gfx.drawLine(progressBarLeft + span, progressBarY - 2, progressBarLeft + span,
                    progressBarY + 2);

            // The bar covers the whole race: lap length × laps, using the finish position on
            // one-lap tracks.
            int lapLength = lapCount == 1 ? finishPosition : track.getTotalLength();
            int raceLength = lapLength;

            if (lapCount > 0) {
                // One tick mark per lap boundary, (span + 1) / laps apart.
                int tickStep = (span + 1) / lapCount;
                int tickX = progressBarLeft + tickStep;
                for (int i = 0; i < lapCount - 1; i++) {
                    gfx.fillRect(tickX, progressBarY, 1, 2);
                    tickX += tickStep;
                }
                raceLength *= lapCount;
            }

            int markerX = 0;
            for (int m = 0, count = cars.length; m < count; m++) {
                Car car;
                // Only racers, rivals and the player get a mark; cars without flag 134217728 stay
                // at the left end of the bar.
                if ((car = cars[m]).isActive() &&
                        !car.isRemoved() &&
                        (car.hasFlag(8) || car.hasFlag(4) || car.isPlayerControlled())) {
                    int carPosition = car.getTrackPosition();
                    if (lapCount > 0) {
                        carPosition += FixedMath2.mulFix16(car.getLap() << 16, lapLength);
                    }

                    int ratio = FixedMath2.divFix16(carPosition, raceLength);
                    int barX = progressBarLeft +
                            (car.hasFlag(134217728) ? FixedMath2.mulFix16(span << 16, ratio) >> 16 : 0);

                    if (car.isPlayerControlled()) {
                        markerX = barX;
                        continue;
                    }

                    if (car.hasFlag(4)) {
                        // Rivals below 150 health show in red.
                        if (car.getHealth() < 150) {
                            gfx.setColor(16711680);
                        } else {
                            gfx.setColor(437970);
                        }
                    } else {
                        SpriteData.setColorIndex(gfx, 90);
                    }

                    gfx.fillRect(barX, progressBarY - 2, 2, 2);
                }
            }

            SpriteData.setColorIndex(gfx, 106);
            // The player's mark is a small triangle over a stem, drawn last so it is on top.
            gfx.drawLine(markerX, progressBarY - 5 - 1, markerX, progressBarY - 1);
            for (int step = 0; step < 4; step++) {
                gfx.drawLine(markerX - step, progressBarY - 5 - 1 - step,
                        markerX + step,
                        progressBarY - 5 - 1 - step);
            }
        }

        if (hasHudFlag(131072)) {
            Graphics gfx = graphics;
            BaseWidget base = this;
            int top = 0 + viewHeight;
            SpriteData.setColorIndex(gfx, 0);
            int h = 16;
            gfx.fillRect(0, top, base.host.getWidth(), h);
            SpriteData.setColorIndex(gfx, 103);
            gfx.drawLine(0, 0 + viewHeight, base.host.getWidth(), 0 + viewHeight);
            SpriteData.setColorIndex(gfx, 88);
            gfx.drawLine(0, 0 + viewHeight + 1, base.host.getWidth(), 0 + viewHeight + 1);
            gfx.drawLine(0, 0 + viewHeight + 2, base.host.getWidth(), 0 + viewHeight + 2);
        }

        if (hasHudFlag(2097152)) {
            Graphics gfx = graphics;
            BaseWidget base = this;
            int top = panelTop;
            int h = base.host.getHeight() - top - 16;
            SpriteData.setColorIndex(gfx, 0);
            gfx.fillRect(0, top, base.host.getWidth(), h);
        }

        if (hasHudFlag(16)) {
            Graphics gfx = graphics;
            GameScene game = this;

            int hudX = game.speedometerBox[0] + (game.hudSlideX >> 16);
            int hudY = game.speedometerBox[1];

            SpriteData.drawFrame(gfx, 224, 0, hudX, hudY);

            // speedometer needle
            if (game.hasHudFlag(32)) {
                int angle = 0;
                int speed = game.player.getSpeed();

                // The reading is the speed past the gear's start times the gear's scale, which
                // gives 1.0 at the gear's top speed.
                if (speed > game.gearStartSpeeds[game.player.getGear()]) {
                    angle = FixedMath2.mulFix16(speed - game.gearStartSpeeds[game.player.getGear()],
                            game.gearSpeedScales[game.player.getGear()]);
                }

                if (angle > 72089) {
                    angle = 72089;
                }

                int arc = needleBaseAngle + FixedMath2.mulFix16(needleSweep, angle);
                int cosA = FixedMath2.cos(arc);
                int sinA = FixedMath2.sin(arc);
                int dx = FixedMath2.mulFix16(cosA, needleLength) + 32768 >> 16;
                int dy = FixedMath2.mulFix16(sinA, needleLength) + 32768 >> 16;

                SpriteData.setColorIndex(gfx, 81);
                gfx.drawLine(hudX + needleX, hudY + needleY,
                        hudX + needleX + dx,
                        hudY + needleY + dy);
            }

            if (game.hasHudFlag(64)) {
                SpriteData.drawFrame(gfx, 225, 0, hudX, hudY);
            }

            if (game.hasHudFlag(128)) {
                TextBuffer tb = AppEngine.obtainTextBuffer();
                game.host.appendNumber(tb, game.player.getSpeed() >> 12);
                AppEngine.drawText(tb, 5, hudX + speedTextX, hudY + speedTextY, 24);
                AppEngine.releaseTextBuffer(tb);
            }

            if (game.hasHudFlag(1024)) {
                // The meter frame is meter × 10 / 100 − 1: a meter of 55.0 gives 5.5, truncated to
                // 5, so frame 4; under 10.0 nothing is drawn.
                int meterFrame = (FixedMath2.mulFix16(655360, FixedMath2.divFix16(game.boostMeter, 6553600)) >>
                        16) - 1;
                if (meterFrame >= 0) {
                    SpriteData.drawFrame(gfx, 208, meterFrame, hudX, hudY);
                }
            }
        }

        if (hasHudFlag(8)) {
            Graphics gfx = graphics;
            GameScene game = this;
            SpriteData.drawFrame(gfx, 222, 0, game.boostIconBox[0] + (game.hudSlideX >> 16), game.boostIconBox[1]);
        }

        if (hasHudFlag(2)) {
            boostNoticeSprite.draw(graphics, boostIconBox[0], boostIconBox[1]);
        }

        // The mode panel waits until modePanelDelay reaches 0 after the countdown.
        if (state == STATE_RACING && modePanelDelay >= 0) {
            switch (raceType) {
                case 2: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    int widthA = SpriteData.getFrameWidth(220, 0);
                    int widthB = SpriteData.getFrameWidth(209, 0);
                    int fontHeight = AppEngine.getFontHeight(0);

                    int w = widthA + widthB + 1;
                    int x0 = viewWidth - w - 1;
                    int y0 = fontHeight + 3;
                    int rowH = fontHeight + 2;
                    int xRight = viewWidth - 1;
                    int xMid = xRight - widthB - 1;
                    int rowY = y0 + 2;

                    SpriteData.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, w, y0);

                    for (
                            int i = 0;
                            i < game.racers.length;
                            ++i) {
                        int rowTop = rowY + i * (rowH + 1);
                        int frameA;
                        int frameB;

                        // Elimination standings: rows past racersLeft show as eliminated, and the
                        // player's row gets its own frame, an arrow and an outline.
                        if (i >= game.racersLeft) {
                            frameA = 220;
                            frameB = 212;
                        } else {
                            switch (i) {
                                case 1:
                                    frameA = 214;
                                    break;
                                case 2:
                                    frameA = 215;
                                    break;
                                case 3:
                                    frameA = 216;
                                    break;
                                case 4:
                                    frameA = 217;
                                    break;
                                default:
                                    frameA = 213;
                                    break;
                            }

                            frameB = game.racers[game.racers.length - 1 - i] == game.player ?
                                    210 : 209;
                        }

                        SpriteData.drawFrame(gfx, frameA, 0, xMid, rowTop);
                        SpriteData.drawFrame(gfx, frameB, 0, xRight, rowTop);

                        if (frameB == 210) {
                            SpriteData.drawFrame(gfx, 221, 0, x0 - 2,
                                    rowTop + (rowH >> 1) + 1);
                            SpriteData.setColorIndex(gfx, 118);
                            gfx.drawRect(xMid - widthA, rowTop, widthA - 1, rowH - 1);
                        }

                        SpriteData.setColorIndex(gfx, 122);
                        gfx.fillRect(x0, rowTop + rowH, w, 1);
                    }

                    gfx.fillRect(x0 - 1, rowY, 1,
                            game.racers.length * (rowH + 1));
                    gfx.fillRect(xMid, rowY, 1,
                            game.racers.length * (rowH + 1));
                    gfx.fillRect(xRight, rowY, 1,
                            game.racers.length * (rowH + 1));
                    gfx.drawRect(x0 - 1, 0, w + 1, y0 + 1);
                    game.setHudFlag(256);
                    break;
                }

                case 3: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine app = game.host;
                    int widthA = SpriteData.getFrameWidth(220, 0);
                    int widthB = SpriteData.getFrameWidth(209, 0);
                    int fontHeight = AppEngine.getFontHeight(0);

                    int w = widthA + widthB + 1;
                    int x0 = viewWidth - w - 1;
                    int y0 = fontHeight + 3;
                    int rowH = fontHeight + 2;
                    int xRight = viewWidth - 1;
                    int xMid = xRight - widthB - 1;
                    int rowY = y0 + 2;
                    int xBar = viewWidth - 5;

                    SpriteData.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, w, y0);

                    int itemCount = game.itemTotal;
                    for (int i = 0; i < itemCount; i++) {
                        int rowTop = rowY + i * (rowH + 1);
                        int frameA;
                        int frameB;
                        // Item panel: the last itemsCollected rows show as collected, with the
                        // time left in the corner.
                        if (i >= itemCount - game.itemsCollected) {
                            frameA = 220;
                            frameB = 212;
                        } else {
                            switch (i) {
                                case 1:
                                    frameA = 214;
                                    break;
                                case 2:
                                    frameA = 215;
                                    break;
                                case 3:
                                    frameA = 216;
                                    break;
                                case 4:
                                    frameA = 217;
                                    break;
                                default:
                                    frameA = 213;
                                    break;
                            }
                            frameB = 211;
                        }

                        SpriteData.drawFrame(gfx, frameA, 0, xMid, rowTop);
                        SpriteData.drawFrame(gfx, frameB, 0, xRight, rowTop);
                        SpriteData.setColorIndex(gfx, 122);
                        gfx.fillRect(x0, rowTop + rowH, w, 1);
                    }

                    gfx.fillRect(x0 - 1, rowY, 1, itemCount * (rowH + 1));
                    gfx.fillRect(xMid, rowY, 1, itemCount * (rowH + 1));
                    gfx.fillRect(xRight, rowY, 1, itemCount * (rowH + 1));
                    gfx.drawRect(x0 - 1, 0, w + 1, y0 + 1);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    app.formatTime(game.timeLeft, 1, tb);
                    AppEngine.drawText(tb, 1, xBar, 2, 24);
                    AppEngine.releaseTextBuffer(tb);
                    break;
                }

                case 4: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine ctx = game.host;
                    int fontHeight = AppEngine.getFontHeight(0);

                    int x0 = viewWidth - 120 - 1;
                    int y0 = fontHeight + 3;
                    int rowH = fontHeight + 2;
                    int rowY = y0 + 2;
                    int xEnd = x0 + SpriteData.getFrameWidth(219, 0) + 1;
                    int xText = xEnd + 60 - 3;
                    int xRight = viewWidth - 3;
                    int yText = rowY + 1;

                    SpriteData.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, 120, y0);
                    SpriteData.drawFrame(gfx, 219, 0, xEnd - 1, rowY);

                    // Race type 4 score box: the border blinks while the score flash runs, over
                    // the track's best score and the current score.
                    if (game.scoreFlashTimer > 0 && (game.scoreFlashTimer & 0xff) > 100) {
                        SpriteData.setColorIndex(gfx, 81);
                    } else {
                        SpriteData.setColorIndex(gfx, 122);
                    }

                    gfx.drawRect(x0 - 1, 0, 121, rowY + rowH);
                    gfx.fillRect(x0 - 1, rowY - 1, 121, 1);
                    gfx.fillRect(xEnd - 1, rowY, 1, rowH);

                    SpriteData.setColorIndex(gfx, 0);
                    gfx.fillRect(xEnd, rowY, 120, rowH);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    ctx.drawText(gfx, 89, 1, xText, 2, 24);
                    ctx.formatMoney(AppEngine.getBestResult(ctx.getTrackIndex()), tb);
                    AppEngine.drawText(tb, 1, xRight, 2, 24);
                    ctx.drawText(gfx, 90, 0, xText, yText, 24);
                    AppEngine.drawText(
                            game.scoreText, 0, xRight, yText, 24);
                    AppEngine.releaseTextBuffer(tb);
                    break;
                }

                case 5: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine ctx = game.host;
                    int widthA = SpriteData.getFrameWidth(219, 0);
                    int widthB = SpriteData.getFrameWidth(209, 0);
                    int fontHeight = AppEngine.getFontHeight(0);

                    int x0 = viewWidth - 120 - 23 - 1;
                    int y0 = fontHeight + 3;
                    int rowH = fontHeight + 2;
                    int rowY = y0 + 2;
                    int xA = x0 + widthB;
                    int xEdge = viewWidth - 1;
                    int xB = xA + 1 + widthA;
                    int xC = xEdge - 1 - widthB;
                    int xD = xC - xB - widthA - 2;
                    int xE = x0 + 3;
                    int xF = xC - (widthA << 1);
                    int rowY2 = rowY + 1;

                    int gap;
                    // Race type 5 gap panel: the player's and opponent's icons swap sides by who
                    // leads, with the gap shown in the same scale as the 50 target.
                    boolean playerAhead = (gap = -game.carPool[1].getRelativePosition()) > 0;

                    SpriteData.setColorIndex(gfx, 122);
                    gfx.drawRect(xB - widthA - 1, rowY - 1, widthA + 1, rowH + 1);
                    gfx.drawRect(xC - widthA - 1, rowY - 1, widthA + 1, rowH + 1);
                    gfx.drawRect(x0 - 1, 0, 120 + 23 + 1, rowY + rowH);
                    gfx.fillRect(x0, rowY - 1, 120 + 23, 1);

                    SpriteData.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, 120 + 23, y0);

                    SpriteData.setColorIndex(gfx, 0);
                    gfx.fillRect(xB + 1, rowY, xD, rowH);

                    SpriteData.drawFrame(gfx, 210, 0, playerAhead ? xA : xEdge, rowY);
                    SpriteData.drawFrame(gfx, 209, 0, playerAhead ? xEdge : xA, rowY);
                    SpriteData.drawFrame(gfx, 219, 0, xB, rowY);
                    SpriteData.drawFrame(gfx, 218, 0, xC, rowY);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    ctx.drawText(gfx, 89, 1, xE, 2, 20);

                    ctx.formatNumber(50, false, tb);
                    AppEngine.appendText(tb, " ");
                    int targetUnit = 248;
                    ctx.appendText(tb, targetUnit);
                    AppEngine.drawText(tb, 1, xF + 4, 2, 24);

                    int gapUnits = FixedMath2.mulFix16(gap, 71670) >> 16;

                    ctx.formatNumber(gapUnits, false, tb);
                    AppEngine.appendText(tb, " ");
                    int gapUnit = 248;
                    ctx.appendText(tb, gapUnit);
                    AppEngine.drawText(tb, 0, xF + 4, rowY2, 24);

                    AppEngine.releaseTextBuffer(tb);
                    break;
                }
            }
        }

        if (hasHudFlag(256)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            int curLap = game.player.getLap();
            // Lap −1 (before the start line) shows as lap 1; otherwise the next lap number, capped
            // at the lap count.
            if (curLap + 1 == 0) {
                curLap = 1;
            } else if (curLap + 1 <= game.laps) {
                curLap++;
            }

            TextBuffer tb;
            AppEngine.appendText(tb = AppEngine.obtainTextBuffer(), " ");
            ctx.appendNumber(tb, curLap);
            AppEngine.appendText(tb, "/");
            ctx.appendNumber(tb, game.laps);

            int prefixW = ctx.getTextWidth(87, 1);
            int posX;
            int posY;
            if (game.raceType == 2) {
                posX = viewWidth - lapTextMargin;
                posY = 2;
            } else {
                posX = hudTextX;
                posY = hudTextY;
            }

            ctx.drawText(gfx, 87, 1, posX, posY, 20);
            AppEngine.drawText(tb, 1, posX + prefixW, posY, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasHudFlag(512)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            int rank = game.player.getRank() + 1;

            int racerCount = game.racers.length;
            TextBuffer tb;
            AppEngine.appendText(tb = AppEngine.obtainTextBuffer(), " ");
            ctx.appendNumber(tb, rank);
            AppEngine.appendText(tb, "/");
            ctx.appendNumber(tb, racerCount);

            int prefixW = ctx.getTextWidth(
                    87, 1);
            ctx.drawText(gfx, 88, 1, hudTextX, hudTextY, 20);
            AppEngine.drawText(tb, 1, hudTextX + prefixW, hudTextY, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasHudFlag(524288)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            TextBuffer tb = AppEngine.obtainTextBuffer();
            ctx.appendText(tb, 35);
            ctx.appendText(tb, " ");
            ctx.appendNumber(tb, game.tutorialStep);
            ctx.appendText(tb, "/");
            ctx.appendNumber(tb, 6);
            AppEngine.drawText(tb, 1, hudTextX, hudTextY, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasHudFlag(2048)) {
            Graphics gfx = graphics;
            GameScene game = this;
            // During the drift start delay the meter blinks, showing for half of each 300 cycle.
            if (drifting &&
                    (game.driftStartDelay <= 0 || game.meterBlinkTimer > 150)) {
                int frameIdx = game.balanceCentered ? 143 : 142;
                int frameW = SpriteData.getFrameWidth(141, 0);

                SpriteData.drawFrame(gfx, 141, 0, centerX, balanceMeterY);
                // The pointer is offset from the center by driftBalance × half the meter frame
                // width.
                int offset = FixedMath2.mulFix16(frameW << 15, game.driftBalance) >> 16;

                SpriteData.drawFrame(gfx, frameIdx, 0,
                        centerX + offset,
                        balanceMeterY);
            }
        }

        if (hasHudFlag(32768)) {
            Graphics gfx = graphics;
            GameScene
                    game = this;
            AppEngine ctx = game.host;
            TextBuffer tb = game.messageText;
            int fontHeight = AppEngine.getFontHeight(1);

            int textW = AppEngine.measureText(tb, 1);
            int boxW = textW + 12;
            // The message box is at least 90 pixels wide and centered on row 65.
            if (90 > boxW) {
                boxW = 90;
            }

            int boxH = fontHeight + 2;
            int boxX = ctx.getWidth() - boxW >> 1;
            int boxY = 65 - (boxH >> 1);

            SpriteData.setColorIndex(gfx, 108);
            gfx.fillRect(boxX, boxY, boxW, boxH);

            SpriteData.setColorIndex(gfx, 0);
            gfx.fillRect(boxX, boxY - 1, boxW, 1);
            gfx.fillRect(boxX, boxY + boxH, boxW, 1);

            AppEngine.drawText(tb, 1, boxX + (boxW - textW >> 1),
                    boxY + 1, 20);
        }

        if (popupPhase != 0 && state == STATE_RACING) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            TextBuffer prefix = AppEngine.obtainTextBuffer();
            TextBuffer tb = null;

            // Popup styles: 0 a plain number, 1 the number put into text 240, 2 the number after a
            // plus sign.
            switch (game.popupStyle) {
                case 0:
                    ctx.appendNumber(prefix, game.popupValue);
                    tb = prefix;
                    break;
                case 1:
                    ctx.appendText(prefix, 240);
                    tb = prefix.substitute(String.valueOf(game.popupValue));
                    break;
                case 2:
                    ctx.appendText(prefix, "+");
                    ctx.appendNumber(prefix, game.popupValue);
                    tb = prefix;
                    break;
            }

            AppEngine.drawText(tb, 4,
                    ctx.getWidth() >> 1,
                    game.popupY >> 16, 17);
            AppEngine.releaseTextBuffer(prefix);
        }

        if (lapBoxTimer > 0) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            Car car = game.player;
            TextBuffer lapLine = AppEngine.obtainTextBuffer();
            TextBuffer timeLine = AppEngine.obtainTextBuffer();
            TextBuffer lapTime = AppEngine.obtainTextBuffer();

            ctx.formatTime(game.lastLapTime, 1, lapTime);
            int lapNumber = car.getLap() + 1;
            // On the final lap the box shows text 71; otherwise it shows text 87 with the lap
            // number, or text 85 after the last lap.
            boolean finalLap = lapNumber == game.laps;
            if (finalLap) {
                ctx.appendText(lapLine, 71);
            } else {
                ctx.appendText(lapLine, 87);
                AppEngine.appendText(lapLine, " ");
                if (lapNumber < game.laps) {
                    ctx.appendNumber(lapLine, lapNumber);
                } else {
                    ctx.appendText(lapLine, 85);
                }
            }

            ctx.appendText(timeLine, 69);
            AppEngine.appendText(timeLine, lapTime);
            int boxCenterY = game.lapBoxY;
            int fontHeight = AppEngine.getFontHeight(1);
            int w1 = AppEngine.measureText(lapLine, 1);
            int w2 = AppEngine.measureText(timeLine, 1);
            int boxW = w1 > w2 ? w1 : w2;
            boxW += 12;
            int rowH = fontHeight + 2;
            if (80 > boxW) {
                boxW = 80;
            }

            int boxH = rowH + 1 + rowH;
            int boxX = ctx.getWidth() - boxW >> 1;
            int boxY = boxCenterY - (boxH >> 1);

            SpriteData.setColorIndex(gfx, 88);
            gfx.fillRect(boxX, boxY, boxW, rowH);
            SpriteData.setColorIndex(gfx, 108);
            gfx.fillRect(boxX, boxY + rowH + 1, boxW, rowH);

            SpriteData.setColorIndex(gfx, 0);
            gfx.fillRect(boxX, boxY - 1, boxW, 1);
            gfx.fillRect(boxX, boxY + rowH, boxW, 1);
            gfx.fillRect(boxX, boxY + boxH, boxW, 1);

            AppEngine.drawText(lapLine, 1,
                    boxX + (boxW - w1 >> 1),
                    boxY + 1, 20);
            AppEngine.drawText(timeLine, 1,
                    boxX + (boxW - w2 >> 1),
                    boxY + boxH - 1, 68);
            AppEngine.releaseTextBuffer(lapLine);
            AppEngine.releaseTextBuffer(timeLine);
            AppEngine.releaseTextBuffer(lapTime);
        }

        if (hasHudFlag(262144)) {
            this.host.drawSoftKeys(graphics);
        }

        // Every HUD bit is cleared after drawing, so each frame raises again the ones it needs.
        hudFlags = 0;
    }


	private final void tickMessage(int amount) {
		messageTimer -= amount;
		if (messageTimer < 0)
			messageTimer = 0;
	}

	private final void showPopup(int value, int style) {
		popupValue = value;
		popupStyle = style;
		// The popup starts at y 75 (0x4b0000 = 75 << 16) and is held for 300 before it rises.
		popupY = 0x4b0000;
		popupPhase = 1;
		popupTimer = 300;
	}

	private final void dropPopup() {
		// A hidden popup stays hidden; a shown one falls from rest for 400.
		if (popupPhase != 0) {
			popupPhase = 3;
			popupTimer = 400;
			popupFallSpeed = 0;
		}
	}

	private final void placeMarkerOnCar(int[] pos, Car car) {
		pos[0] = car.getScreenX();
		int kind = car.getKind();
		// The marker sits 3 pixels above the top of the car's frame at its size bucket.
		int height = SpriteData.getFrameHeight(host.getCarBodyId(kind), sizeBucket(car.getDepth())) + 3;
		pos[1] = car.getScreenY() - height;
	}

	private final void drawRankMarker(Graphics graphics, Car car) {
		int[] pos = scratch;
		// The car behind may be off the road view, so its marker position may be pinned above the
		// HUD panel.
		if (car == racerBehind) computeMarkerPosition(pos, car); else placeMarkerOnCar(pos, car);
		int px = pos[0], py = pos[1];
		SpriteData.drawFrame(graphics, 145, 0, px, py);
		if (raceType != MODE_TUTORIAL) {
			int index = car.getRank() + 1;
			TextBuffer buffer = AppEngine.obtainTextBuffer();
			host.formatNumber(index, false, buffer);
			AppEngine.drawText(buffer, 1, px, py - 2, 33);
			AppEngine.releaseTextBuffer(buffer);
		}
	}

	private void computeMarkerPosition(int[] pos, Car car) {
		int markerY = panelTop - SpriteData.getFrameHeight(145, 0);
		int lateralGap = car.getLateral() - player.getLateral();
		// Sideways position comes from the lateral gap scaled by half the nearest row width,
		// clamped inside the screen.
		int shift = FixedMath2.mulFix16(rowWidths[63] << 15, lateralGap) + 32768 >> 16;
		int left, x;
		// keep the marker inside the screen width
		if ((x = (viewWidth >> 1) + shift) < (left = 0))
			x = left;
		else if (x >= (left + viewWidth))
			x = left + viewWidth - 1;
		// Cars within 0.8 behind the player are still on screen and get the marker on the car
		// itself.
		if (player.getTrackPosition() - car.getTrackPosition() < 52428) {
			placeMarkerOnCar(pos, car);
			return;
		}
		pos[0] = x;
		pos[1] = markerY;
	}

	private byte findPiece(int x, int y, int unused) {
		// The first piece whose box holds the point wins where boxes overlap; a point outside
		// every box gives -1.
		for (byte index = 0; index < pieceCount; index++)
			if (pieceBounds[index].contains(x, y))
				return index;

		return -1;
	}

	private void endDrift() {
		drifting = false;
		player.setAccelerating(true);
		balanceMeterTimer = 0;
	}

	private void finishDrift() {
		endDrift();
		int speed;
		// Scores over 200 show, update the best and total drift, and grant a free boost scaled by
		// score × 111 / 65536; smaller scores drop the popup.
		if ((speed = driftScore >> 12) > 200) {
			showPopup(speed, 2);
			if (speed > bestDrift)
				bestDrift = speed;
			driftTotal += speed;
			if (speed > 100) {
				player.setBoosting(true);
				player.setDriftBoost(FixedMath2.mulFix16(speed << 16, 111));
				freeBoost = true;
			}
			// A drift over 200 completes tutorial step 4.
			if (raceType == MODE_TUTORIAL && tutorialStep == 4) {
				completeTutorialStep();
				return;
			}
		} else
			dropPopup();
	}

	public final Car getPlayer() {
		return player;
	}

	public final PathCurve getTrack() {
		return track;
	}

	public final void collectItem() {
		itemsCollected++;
		TextBuffer buffer = AppEngine.obtainTextBuffer();
		host.setText(buffer, 141);
		AppEngine.appendText(buffer, " ");
		host.appendText(buffer, 142);
		showMessage(buffer);
		AppEngine.releaseTextBuffer(buffer);
	}

	private void setState(int newState) {
		AppEngine app = host;
		// Each state's setup runs as it is entered; some cases chain into the next state directly.
		state = newState;
		switch (newState) {
		case 0: {
			AppEngine.setSoftKeyMasks(0, 0);
			// Restarts the loader: the next update runs the default case, which moves loadStep to
			// 0.
			loadStep = -1;
			mode = 0;
			loadIndex = 0;
			loadTimer = 0;
			roadBandLengths = null;
			roadBandSlopes = null;
			roadBandDepths = null;
			roadBandTops = null;
			rowShifts = null;
			if (messageText != null) {
				AppEngine.releaseTextBuffer(messageText);
				messageText = null;
			}
			if (scoreText != null) {
				AppEngine.releaseTextBuffer(scoreText);
				scoreText = null;
			}
			// Buffers from an earlier load are given back before new ones are taken.
			if (summaryValues != null) {
				for (int i = 0; i < summaryValues.length; i++) {
					if (summaryValues[i] != null)
						AppEngine.releaseTextBuffer(summaryValues[i]);
					summaryValues[i] = null;
				}
			}
			host.requestGc(true);
			// Record labels by event type; each label's value comes from the saved best time,
			// result or top value, or text 79 when none exists.
			switch (host.getCurrentEventType()) {
			case 0:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_0;
				break;

			case 1:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_1;
				break;

			case 2:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_2;
				break;

			case 3:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_3;
				break;

			case 4:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_4;
				break;

			case 5:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_5;
				break;

			case 6:
				summaryLabels = AppEngine.RECORD_ROWS_TYPE_6;
				break;
			}
			if (summaryLabels != null) {
				TextBuffer buffers[] = new TextBuffer[summaryLabels.length];
				int trackIndex = app.getTrackIndex();
				int bestTime = AppEngine.getBestTime(trackIndex);
				int bestResult = AppEngine.getBestResult(trackIndex);
				int topValue = AppEngine.getTopValue(trackIndex);
				for (int i = 0; i < buffers.length; i++) {
					buffers[i] = AppEngine.obtainTextBuffer();
					switch (summaryLabels[i]) {
					case 73:
						if (bestTime > 0)
							app.formatTime(bestTime, 1, buffers[i]);
						else
							app.setText(buffers[i], 79);
						break;

					case 74:
					case 78:
						if (bestResult > 0)
							app.formatTime(bestResult, 1, buffers[i]);
						else
							app.setText(buffers[i], 79);
						break;

					case 75:
						if (topValue > 0) {
							app.setText(buffers[i], "");
							app.appendNumber(buffers[i], topValue);
						} else
							app.setText(buffers[i], 79);
						break;

					case 76:
						if (bestResult > 0)
							app.formatNumber(bestResult, false, buffers[i]);
						else
							app.setText(buffers[i], 79);
						break;

					case 77:
						if (bestResult > 0)
							app.formatMoney(bestResult, buffers[i]);
						else
							app.setText(buffers[i], 79);
						break;
					}
				}

				summaryValues = buffers;
			}
			if (raceType == MODE_TUTORIAL)
				app.setPopupSize(true, 150, 0, 1);
			else
				app.setPopupSize(true, 150, 3 + summaryLabels.length, 1);
			AppEngine.gcAndSleep();
			return;
		}

		case 1: {
			// Race setup: clears the pool, spawns the player and rivals on the start grid, resets
			// the per-race state and steering tables, and moves to the fly-in.
			AppEngine.setSoftKeyMasks(0, 0);
			Car pool[] = carPool;
			for (int i = 0; i < 20; i++)
				if (pool[i].isActive())
					pool[i].deactivate();

			int type = raceType;
			trafficDensity = app.getCurrentEventTraffic();
			maxTraffic = app.getCurrentEventMaxTraffic();
			trafficFlags = app.getCurrentEventDifficulty();
			switch (type) {
			default:
				break;

			case 4:
				trafficFlags = 3;
				break;
			}
			int rivalCars[] = null;
			int startPos;
			int startLateral;
			// With one rival the player starts 1.0 behind the start at lateral −0.4 and the rival
			// beside it; with more, the player starts a further 1.2 back at +0.4.
			if ((rivalCars = app.getCurrentEventCars()).length == 1) {
				startPos = startPosition - 65536;
				startLateral = -26214;
			} else if (rivalCars.length > 1) {
				startPos = startPosition - 65536 - 78643;
				startLateral = 26214;
			} else {
				startPos = startPosition - 65536;
				startLateral = 26214;
			}
			player = spawnCar(0, -1, startPos, startLateral);
			if ((trackFlags & 2) != 0)
				player.placeOnProgressBar();
			if (rivalCars.length > 0) {
				int skills[] = new int[rivalCars.length];
				int rivalModels[] = new int[rivalCars.length];
				if (rivalCars.length > 1) {
					for (int i = 0; i < rivalCars.length; i++)
						skills[i] = -1;

					int skillMin = app.getRivalSkillMin();
					int skillMax = app.getRivalSkillMax();
					// Skills are spread evenly from the minimum to the maximum and put into random
					// free slots; with three rivals between 1.0 and 2.0 the step is 0.5.
					int skillStep = FixedMath2.divFix16(skillMax - skillMin, rivalCars.length - 1 << 16);
					int skill = skillMin;
					// spread the rivals over random free start slots
					for (int i = 0; i < rivalCars.length; i++) {
						int slot;
						// Probes forward from a random slot to the next one still holding -1.
						for (slot = app.randomInt(0, rivalCars.length - 1); skills[slot] != -1;)
							if (++slot == rivalCars.length)
								slot = 0;

						skills[slot] = skill;
						rivalModels[slot] = rivalCars[i];
						skill += skillStep;
					}

				} else {
					skills[0] = app.getRivalSkillMax();
					rivalModels[0] = rivalCars[0];
				}
				Car racer = null;
				for (int i = 0; i < rivalCars.length; i++) {
					// Rival 0 shares the player's row on the other side, rival 1 starts one row
					// (1.2) ahead at +0.4, rival 2 beside it at −0.4.
					switch (i) {
					case 0:
						racer = spawnCar(3, rivalModels[i], startPos, rivalCars.length <= 1 ? 26214 : -26214);
						break;

					case 1:
						startPos += 78643;
						racer = spawnCar(3, rivalModels[i], startPos, 26214);
						break;

					case 2:
						racer = spawnCar(3, rivalModels[i], startPos, -26214);
						break;
					}
					if (racer != null)
						racer.setSkill(skills[i]);
					if ((trackFlags & 2) != 0)
						racer.placeOnProgressBar();
				}

				if (racers == null)
					racers = new Car[rivalCars.length + 1];
			}
			PathCurve path = track;
			startPiece = path.getId(path.findSegment(startPosition));
			finishPiece = path.getId(path.findSegment(finishPosition));
			// With traffic the spawn scale is 1 / density; without it traffic bits 1 and 2 stay
			// set for the whole race.
			if (trafficDensity > 0) {
				trafficDelayScale = FixedMath2.divFix16(0x10000, trafficDensity);
				trafficTimer = randomDelay(1500, 10000);
				trafficDistance = randomRange(786432, 5324800);
				randomDelay(1500, 10000);
				randomRange(786432, 5324800);
			} else {
				trafficFlags = 3;
			}
			itemsCollected = 0;
			int rows[][];
			// The scenery ring is allocated once and marked free each race before updateScenery
			// fills it for the start pieces.
			if ((rows = this.scenery) == null) {
				rows = new int[100][10];
				this.scenery = rows;
			}
			for (int i = 0; i < 100; i++) {
				rows[i][0] = -1;
				rows[i][9] = -1;
			}

			sceneryCount = 0;
			if (raceType == 3)
				timeLeft = host.getCurrentEventLimit() * 1000;
			updateScenery();
			menuPhase = 0;
			tutorialStep = 0;
			bannerText = -1;

			bannerY = -2293760;
			endState = RESULT_NONE;
			flyInTimer = 0;
			endTimer = 0;
			countdownPhase = -1;
			boostMeter = 6553600;
			boostEngaged = false;
			bestLap = -1;
			bestDrift = 0;
			AppEngine.clearFlags(objectSpawned, false);
			steerVelocity = 0;
			targetYaw = 0;
			yaw = 0;
			carHeading = 0;
			curveSlide = 0;
			driftTotal = 0;
			hitCount = 0;
			score = 0;
			host.formatMoney(0, scoreText);
			chaserCount = 0;
			sparkSprite.setActive(false);
			bodyDetailSprite.play(bodyDetailFrames[4], true, true);
			boostSprite.setActive(false);
			skidSprite.setActive(false);
			offroadSprite.setActive(false);
			slipstreamSprite.setActive(false);
			stopSlipstream();
			endDrift();
			Car playerCar = player;
			power = app.getPower();
			// grip is 1 / power; steerAccel comes from the car's grip stat scaled by 0.7,
			// steerRange from its brake stat and steerReturn from its weight stat.
			grip = FixedMath2.divFix16(0x10000, power);
			steerAccel = app.getGrip();
			steerRange = app.getBrake();
			steerReturn = app.getWeight();
			steerAccel = FixedMath2.mulFix16(steerAccel, 45875);
			// Pose thresholds follow from steerRange >> 5, so cars with a wider steering range
			// need more angle per pose.
			int step = steerRange >> 5;
			poseLimit1 = step;
			poseLimit2 = poseLimit1 + (step << 1);
			poseLimit3 = poseLimit2 + (step << 2);
			poseLimit4 = poseLimit3 + (step << 2);
			// Gears 0 and 1 start from 0; gear i from 2 on starts at the top speed of gear i − 2.
			int speeds[] = new int[app.getGearCount()];
			speeds[0] = 0;
			speeds[1] = 0;
			for (int i = 2; i < speeds.length; i++)
				speeds[i] = playerCar.getGearTopSpeed(i - 2);

			gearStartSpeeds = speeds;
			speeds = new int[app.getGearCount()];
			for (int i = 0; i < speeds.length; i++) {
				speeds[i] = FixedMath2.divFix16(0x10000, playerCar.getGearTopSpeed(i) - gearStartSpeeds[i]);
			}

			gearSpeedScales = speeds;
			// A zero-length update settles the new cars before cars is filled from the pool in
			// reverse order and both lists are sorted.
			updateCars(0);
			int racerCount = 0;
			for (int i = 0; i < carPool.length; i++) {
				Car pooled = carPool[carPool.length - i - 1];
				cars[i] = pooled;
				if (racers != null && pooled.isRacer())
					racers[racerCount++] = pooled;
			}

			sortByDistance();
			if (racers != null)
				sortRacers();
			carHeading = roadHeading;
			chaseStarted = false;
			sidePush = 0;
			messageTimer = 0;
			initLayout();
			lapOrRankFlag = 0;
			setHudFlag(-1);
			updateHud(0);
			resetDriving();
			player.prepare();
			// The camera and row shifts are computed now so the first drawn frame is correct.
			updateCamera();
			curveAhead = sumCurveAhead();
			computeRowShifts();
			AppEngine.gcAndSleep();
			// Setup ends by moving straight to the fly-in, with the track music started after it.
			setState(STATE_FLY_IN);
			host.playSound(getTrackMusic());
			return;
		}

		case 2:
			AppEngine.setSoftKeyMasks(0, 8);
			return;

		case 3:
			AppEngine.setSoftKeyMasks(1, 0);
			setHudFlag(0x40000);
			setHudFlag(0x20011);
			return;

		case 4: {
			short pairs[][][];
			// Event pair set 0 holds the intro panels; without them this state shows nothing.
			if ((pairs = host.getCurrentEventPairs()) != null && pairs[0] != null) {
				showPanels(pairs[0]);
			}
			return;
		}

		case 5:
			AppEngine.setSoftKeyMasks(1, 0);
			countdownPhase = 0;
			countdownSlide = 0;
			// The countdown starts sliding in; updateRace moves to racing when its animation ends.
			countdownSprite.play(144, true, false);
			return;

		case 6:
			AppEngine.setSoftKeyMasks(1, 0);
			setHudFlag(0x20000);
			// Entering racing the first time starts tutorial step 1.
			if (raceType == MODE_TUTORIAL && tutorialStep == 0) {
				startTutorialStep(1);
				return;
			}
			break;

		case 7:
			AppEngine.setSoftKeyMasks(0, 8);
			return;

		case 8:
			AppEngine.setSoftKeyMasks(0, 0);
			buildResults(true);
			resetDriving();
			return;

		case 9:
		case 10:
			buildResults(false);
			resetDriving();
			return;

		case 11: {
			int panelSet = 0;
			short storyPanels[][];
			// Story panels come from set 1, or from set 2 after a win and 3 after a loss; without
			// any, a loss offers a retry and a win leaves the screen.
			if ((storyPanels = getEventPanels(1)) == null) {
				switch (endState) {
				case RESULT_WIN:
					panelSet = 2;
					break;

				case RESULT_LOSE:
					panelSet = 3;
					break;
				}
				storyPanels = getEventPanels(panelSet);
			}
			if (storyPanels != null)
				showPanels(storyPanels);
			else if (endState == RESULT_LOSE)
				setState(STATE_RETRY);
			else
				fadeToState(15);
			return;
		}

		case 12:
			AppEngine.startFadeDown();
			return;

		case 13: {
			// The result popup needs two extra rows for the title and spacing.
			int rowCount = 2 + resultRows.length;
			host.setPopupSize(true, 150, rowCount, 1);
			AppEngine.setSoftKeyMasks(0, 2);
			host.playSound(5);
			return;
		}

		case 14: {
			host.wrapText(86, 1, 145);
			host.setPopupSize(true, 145, AppEngine.getWrappedLineCount(), 1);
			AppEngine.setSoftKeyMasks(256, 128);
			break;
		}
		}
	}

	private void fadeToState(int newState) {
		// The state changes only when the fade down ends, in update().
		pendingState = newState;
		AppEngine.startFadeDown();
	}


    private final void advanceState() {
        switch (state) {
            case STATE_LOADING:
                // After loading, the tutorial skips the summary and fades straight into race
                // setup.
                if (raceType == MODE_TUTORIAL) {
                    fadeToState(1);
                } else {
                    setState(STATE_INFO);
                }
                break;
            case STATE_INFO:
                // The summary buffers are given back before the race setup replaces the text.
                for (int i = 0; i < summaryValues.length; ++i) {
                    AppEngine.releaseTextBuffer(summaryValues[i]);
                }
                fadeToState(1);
                break;
            case STATE_FLY_IN: {
                short[][] stage = getEventPanels(0);
                // Intro panels show only in career and quick races when the event has them.
                if (stage != null && (host.isCareerRace() || host.isQuickRace())) {
                    setState(STATE_PANELS);
                    break;
                }
                if (raceType != MODE_TUTORIAL && raceType != 3) {
                    setState(STATE_COUNTDOWN);
                } else {
                    setState(STATE_RACING);
                }
                break;
            }
            case STATE_PANELS:
                if (isRivalRace()) {
                    setState(STATE_COUNTDOWN);
                } else {
                    setState(STATE_RACING);
                }
                break;
            case STATE_COUNTDOWN:
                setState(STATE_RACING);
                break;
            case STATE_RACING:
                // Nothing happens until a result is set; a loss in race type 3 counts as a
                // time-out.
                switch (endState) {
                    case RESULT_NONE:
                        break;
                    case RESULT_WIN:
                        setState(STATE_WON);
                        break;
                    case RESULT_LOSE:
                        if (raceType == 3) {
                            setState(STATE_TIME_OUT);
                        } else {
                            setState(STATE_LOST);
                        }
                        break;
                }
                break;
            // A tutorial panel during the race returns to racing and shows the current step's
            // banner again.
            case 7:
                setState(STATE_RACING);
                if (raceType == MODE_TUTORIAL) {
                    switch (tutorialStep) {
                        case 1:
                            queueBanner(TEXT_STEP1);
                            break;
                        case 2:
                            queueBanner(TEXT_STEP2);
                            break;
                        case 3:
                            queueBanner(TEXT_STEP3);
                            break;
                        case 4:
                            queueBanner(TEXT_STEP4);
                            break;
                        case 5:
                            queueBanner(TEXT_STEP5);
                            break;
                        case 6:
                            queueBanner(TEXT_STEP6);
                            break;
                    }
                }
                break;
            case STATE_WON:
            case STATE_LOST:
            case STATE_TIME_OUT:
                // The tutorial goes straight to its story state; other races show results first.
                if (raceType == MODE_TUTORIAL) {
                    setState(STATE_STORY);
                } else {
                    setState(STATE_RESULTS);
                }
                break;
            case STATE_STORY:
                if (raceType == MODE_TUTORIAL) {
                    setState(STATE_WAIT_FADE);
                } else if (endState == RESULT_LOSE) {
                    setState(STATE_RETRY);
                } else {
                    fadeToState(15);
                }
                break;
            case STATE_RESULTS:
                // Results lead to the story panels in career and quick races, otherwise straight
                // out of the screen.
                if (!host.isCareerRace() && !host.isQuickRace()) {
                    fadeToState(15);
                } else {
                    setState(STATE_STORY);
                }
                break;
        }
    }

    private final short[][] getEventPanels(int set) {
        // Event pair sets as used here: 0 intro panels, 1 story, 2 win story, 3 loss story; a
        // missing set gives null.
        short[][][] sets = host.getCurrentEventPairs();
        if (sets != null && sets[set] != null) {
            return sets[set];
        } else {
            return null;
        }
    }

    private void setMenuPhase(int newPhase) {
        AppEngine host = this.host;
        int oldPhase = menuPhase;
        menuPhase = newPhase;
        switch (newPhase) {
            case PHASE_NONE:
                AppEngine.setSoftKeyMasks(1, 0);
                setHudFlag(0x60000 | lapOrRankFlag);
                break;

            case PHASE_PAUSE: {
                AppEngine.setSoftKeyMasks(4, 16);
                // Opening from the race stops all audio and creates the pause and option lists;
                // returning from a submenu keeps them.
                if (oldPhase == PHASE_NONE) {
                    host.getAudio().stopAll();
                    pauseItems = (new short[]{6, 22, 25, 24, 7, 10});
                    optionItems = (new short[]{61, 63, 5});
                }
                host.setPopupSize(true, 122, pauseItems.length, 1);
            }
            break;

            case PHASE_HELP1:
                AppEngine.setSoftKeyMasks(4, 0);
                host.openPopup(25, 31);
                break;

            case PHASE_HELP2:
                AppEngine.setSoftKeyMasks(4, 0);
                host.openPopup(24, 30);
                break;

            case PHASE_OPTIONS:
                host.setPopupSize(true, 122, optionItems.length, 1);
                AppEngine.setSoftKeyMasks(4, 16);
                cursor = 0;
                break;

            case PHASE_QUIT_CONFIRM:
                host.wrapText(TEXT_QUIT_CONFIRM, 1, 145);
                AppEngine.setSoftKeyMasks(256, 128);
                host.setPopupSize(true, 145, AppEngine.getWrappedLineCount(), 1);
                break;

            case PHASE_RESTART_CONFIRM:
                host.wrapText(TEXT_RESTART_CONFIRM, 1, 145);
                AppEngine.setSoftKeyMasks(256, 128);
                host.setPopupSize(true, 145, AppEngine.getWrappedLineCount(), 1);
                break;
        }
    }

    private void showMessage(TextBuffer text) {
        // The text is copied into messageText, so the caller may release its buffer afterward.
        host.setText(messageText, text);
        messageTimer = MESSAGE_DURATION;
    }

    private final void showPanels(short[][] pages) {
        if (panelSprite == null) {
            panelSprite = SpriteData.newContext();
        }

        panels = pages;
        panelIndex = 0;
        panelCount = pages.length;
        int maxHeight = 0;

        // The bar is as tall as the tallest panel picture, ignoring the tutorial frame, or 48 when
        // none counts.
        for (int i = 0; i < panelCount; ++i) {
            short frame = panels[i][0];
            if (frame != FRAME_TUTORIAL_PANEL) {
                int height = SpriteData.getFrameHeight(frame, 0);
                if (height > maxHeight) {
                    maxHeight = height;
                }
            }
        }

        panelBarHeight = maxHeight != 0 ? maxHeight : 48;
        layoutPanel();
        // Both picture and bar start fully off screen and slide in through panelAnim phases.
        panelSpriteSlide = -panelSpriteWidth;
        panelBarSlide = raceType == MODE_TUTORIAL ? -48 << 16 : -(host.getWidth() << 16);
        panelAnim = 0;
        bannerY = -35 << 16;

        // Panels other than the tutorial one first play frame 207 once; update() then switches to
        // the panel's own frame.
        if (panelFrame != FRAME_TUTORIAL_PANEL) {
            panelSprite.play(207, true, false);
        } else {
            panelSprite.play(FRAME_TUTORIAL_PANEL, true, true);
        }

    }

    private final void layoutPanel() {
        AppEngine host = this.host;
        short frame = panels[panelIndex][0];
        int frameWidth = SpriteData.getFrameWidth(frame, 0);
        int textWidth = host.getWidth() - frameWidth - 6;
        // Text wraps in the width left beside the picture, and pages hold as many lines as fit the
        // bar; 7 lines at 3 per page give 3 pages, 6 lines give 2.
        host.wrapText(panels[panelIndex][1], 1, textWidth);
        int lineHeight = AppEngine.getLineHeight(1);
        int linesPerPage = panelBarHeight / lineHeight;
        panelFrame = frame;
        panelPage = 0;
        panelPageLines = linesPerPage;
        panelPageCount = 1 + AppEngine.getWrappedLineCount() / panelPageLines;
        if (AppEngine.getWrappedLineCount() % panelPageLines == 0) {
            --panelPageCount;
        }

        panelSpriteWidth = frameWidth << 16;
        if (panelPageCount > 1) {
            AppEngine.setSoftKeyMasks(0, 2);
        } else {
            AppEngine.setSoftKeyMasks(0, 8);
        }

    }

    public final void onBoostEnded() {
        // Step 6 completes when the boost the player started during it ends.
        if (raceType == MODE_TUTORIAL && tutorialStep == 6 && tutorialBoosted) {
            completeTutorialStep();
        }
    }

    private final void completeTutorialStep() {
        // Each step completes only once; steps 2, 4 and 6 then wait 5000 before the next, and step
        // 5 releases the pacer.
        if (stepDone) {
            return;
        }
        switch (tutorialStep) {
            case 2:
                stepTimer = 5000;
                break;
            case 4:
                stepTimer = 5000;
                break;
            case 5:
                pacer.stopPacing();
                break;
            case 6:
                stepTimer = 5000;
                break;
            default:
                break;
        }
        stepDone = true;
    }

    private final void startTutorialStep(int step) {
        Car playerCar = player;
        int textId = -1;
        // Each step shows its banner; step 1 and 6 refill the boost meter, step 3 turns traffic on
        // for 10000, step 5 spawns a pacer 5.0 behind the player.
        switch (step) {
            case 1:
                queueBanner(TEXT_STEP1);
                boostMeter = 6553600;
                break;
            case 2:
                stepDone = false;
                queueBanner(TEXT_STEP2);
                break;
            case 3:
                trafficFlags = 2;
                stepTimer = 10000;
                queueBanner(TEXT_STEP3);
                break;
            case 4:
                stepDone = false;
                queueBanner(TEXT_STEP4);
                break;
            case 5:
                stepDone = false;
                pacer = spawnCar(1, tutorialCarModel, playerCar.getTrackPosition() - (5 << 16), playerCar.getLateral());
                pacer.startPacing();
                queueBanner(TEXT_STEP5);
                break;
            case 6:
                stepDone = false;
                tutorialBoosted = false;
                textId = 182;
                queueBanner(TEXT_STEP6);
                boostMeter = 6553600;
                break;
            default:
                break;
        }
        // Step 6 also shows a tutorial panel in state 7, which returns to racing and re-queues the
        // banner when closed.
        if (textId != -1) {
            short[][] pages;
            (pages = new short[1][2])[0][0] = FRAME_TUTORIAL_PANEL;
            pages[0][1] = (short) textId;
            showPanels(pages);
            setState(7);
        }
        tutorialStep = step;
    }

    private final void queueBanner(int textId) {
        pendingBanner = textId;
        // With no banner yet the text shows at once; otherwise the current banner slides out first
        // and update() shows this one when it is gone.
        if (bannerText == -1) {
            showBanner();
            return;
        }
        bannerPhase = 2;
    }

    private final void showBanner() {
        int width = host.getWidth() - 8;
        // The text wraps into slot 0 with a 4-pixel margin each side and then slides in from
        // above.
        host.wrapTextSlot(0, pendingBanner, 1, width);
        bannerText = pendingBanner;
        pendingBanner = -1;
        bannerPhase = 0;
    }

    private void buildResults(boolean won) {
        AppEngine app = host;
        int type = raceType;
        int titleId = 0;

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 6: {
                // A win or loss cheat fixes the player's rank before the title is chosen.
                if (app.isCheatEntered(2) || app.isCheatEntered(3)) {
                    if (app.isCheatEntered(2)) {
                        titleId = 177;
                        player.setRank(0);
                        app.clearCheat(2);
                    } else {
                        titleId = 178;
                        player.setRank(racers.length - 1);
                        app.clearCheat(3);
                    }
                } else {
                    if (player.getRank() == 0) {
                        titleId = 177;
                    } else {
                        titleId = 178;
                    }
                }
            }
            break;

            case 3:
                titleId = won ? 139 : 140;
                app.clearCheat(2);
                break;

            case 4:
            case 5:
                titleId = won ? 177 : 178;
                app.clearCheat(2);
                break;

            // The tutorial records its lap, total time and best drift, marks the event done and
            // builds no result rows.
            case MODE_TUTORIAL: {
                app.submitTime(bestLap);
                app.submitLowResult(player.getTotalTime());
                app.submitTopValue(bestDrift);
                AppEngine.markEventDone(app.getStageIndex(), app.getEventIndex());
                return;
            }

            default:
                break;
        }

        // Build the rows of the result panel: pairs of text id and value
        boolean showReward = app.isCareerRace();
        int raceTime;
        // Race types 3 and 5 use the current lap time; elimination adds the unfinished lap if the
        // player was knocked out; others use the total time.
        if (type != 3 && type != 5) {
            if (type == 2) {
                if (player.getLap() == 0) {
                    raceTime = player.getLapTime();
                } else if (!player.isFinished()) {
                    raceTime = player.getTotalTime() + player.getLapTime();
                } else {
                    raceTime = player.getTotalTime();
                }
            } else {
                raceTime = player.getTotalTime();
            }
        } else {
            raceTime = player.getLapTime();
        }
        int lap = player.getLap() == -1 ? 0 : player.getLap();
        int reward = 0;
        int totalDrift = driftTotal;
        int bestLapTime = bestLap;
        // Career rewards are paid only for a win; the reward row shows 0 otherwise.
        if (won) {
            reward = app.getEventReward(app.getStageIndex(), app.getEventIndex());
        }
        int[][] rows;
        switch (type) {
            case 0:
            case 2:
                if (showReward) {
                    rows = new int[][]{{154, player.getRank() + 1}, {155, raceTime}, {73, bestLapTime}, {156, lap}, {167, totalDrift}, {153, reward}};
                    break;
                }
                rows = new int[][]{{154, player.getRank() + 1}, {155, raceTime}, {73, bestLapTime}, {156, lap}, {167, totalDrift}};
                break;
            case 1:
                if (showReward) {
                    rows = new int[][]{{154, player.getRank() + 1}, {155, raceTime}, {167, totalDrift}, {153, reward}};
                    break;
                }
                rows = new int[][]{{154, player.getRank() + 1}, {155, raceTime}, {167, totalDrift}};
                break;
            case 3:
                if (showReward) {
                    rows = new int[][]{{155, raceTime}, {151, itemsCollected}, {167, totalDrift}, {153, reward}};
                    break;
                }
                rows = new int[][]{{155, raceTime}, {151, itemsCollected}, {167, totalDrift}};
                break;
            case 4:
                if (showReward) {
                    rows = new int[][]{{158, score}, {155, raceTime}, {159, hitCount}, {167, totalDrift}, {153, reward}};
                    break;
                }
                rows = new int[][]{{158, score}, {155, raceTime}, {159, hitCount}, {167, totalDrift}};
                break;
            case 5:
            case 6:
                if (showReward) {
                    rows = new int[][]{{155, raceTime}, {167, totalDrift}, {153, reward}};
                    break;
                }
                rows = new int[][]{{155, raceTime}, {167, totalDrift}};
                break;
            default:
                rows = new int[0][];
                break;
        }
        resultTitle = titleId;
        resultRows = rows;

        // A career win pays out, completes the event, and for type 6 closes the stage;
        // stageCompleted is set only when this win completed it.
        if (won && app.isCareerRace()) {
            byte stage = app.getStageIndex();
            byte event = app.getEventIndex();
            int prize = app.getEventReward(stage, event);
            AppEngine.addMoney(prize);
            if (type == 6) {
                if (!AppEngine.isEventDone(stage, event)) {
                    newRivalWin = true;
                }
                app.closeStage(stage);
            }
            boolean wasComplete = app.isStageComplete(stage);
            AppEngine.markEventDone(stage, event);
            if (app.isStageComplete(stage) && !wasComplete) {
                stageCompleted = true;
            }
            if (raceType == 3 || raceType == 5) {
                app.submitLowResult(player.getLapTime());
            }
        }

        app.submitTopValue(bestDrift);

        // Type 4 submits its score; any race with laps submits its best lap and total time.
        if (raceType == 4) {
            app.submitHighResult(score);
        } else if (laps > -1) {
            app.submitTime(bestLap);
            app.submitLowResult(player.getTotalTime());
        }

        AppEngine.setCareerStarted(true);
        app.saveProgress();
    }

    private void drawRoadRow(Graphics g, Image texture, int rowIndex, int y, int depth, int screenX, int trackLength,
                             int stripePosition, int[] shifts) {
        // Stripes alternate every 1.0 of track; the row's depth is added to the stripe phase and
        // wrapped at the track length.
        stripePosition += depth;
        if (stripePosition > trackLength) {
            stripePosition -= trackLength;
        }
        int sx = screenX + shifts[rowIndex];
        short srcX = 0;
        shadeRowHeight += 2;
        int previousShade = lastShade;

        int shade;
        int spriteX;
        short spriteW;

        // Odd stripes take the mirrored row of the sprite sheet
        if ((stripePosition >> 16 & 1) == 0) {
            shade = evenStripeShade;
            spriteX = sx - rowOffsets[rowIndex];
            spriteW = rowWidths[rowIndex];
        } else {
            int mirrored = 63 - rowIndex;
            shade = oddStripeShade;
            spriteX = sx - oddRowOffsets[rowIndex];
            srcX = rowWidths[mirrored];
            spriteW = oddRowWidths[rowIndex];
            rowIndex = mirrored;
        }

        int srcY = rowIndex >> 1;
        if (spriteW > 0) {
            // Each road row is two pixels tall, so the same texture line is drawn on both.
            g.drawRegion(texture, srcX, srcY, spriteW, 1, 0, spriteX, y, 20);
            g.drawRegion(texture, srcX, srcY, spriteW, 1, 0, spriteX, y + 1, 20);
        }

        // Record a new entry each time the shade changes between rows
        int[] entries = shadeRows;
        // A change of shade closes the current run as color and height and starts the next entry's
        // top at this row; entry 1 being -1 means no run has started.
        if (entries[1] == -1) {
            entries[1] = y;
        } else if (shade != previousShade) {
            int base = shadeRowCount * 3;
            entries[base] = previousShade;
            entries[base + 2] = shadeRowHeight;
            entries[base + 4] = y;
            shadeRowHeight = 0;
            ++shadeRowCount;
        }
        lastShade = shade;
    }

    private void placeCars(int row, int screenY, int screenX, int nearDepth, int farDepth, int clipHeight, int viewPosition, int[] shifts) {
        int depth;
        int first;
        // Walks cars toward nearer entries from the cursor, giving those with depth in (nearDepth,
        // farDepth] this row's screen position; the cursor stays at the first car not yet placed.
        int index = (first = carCursor);
        Car[] list = cars;

        int rowScale = rowWidths[row] << 15;
        int shift = shifts[row];

        if ((depth = distanceAhead(viewPosition, list[index].getTrackPosition())) >= rowDepths[0]) {
            carCursor = index;
            return;
        }
        while (depth > nearDepth && depth <= farDepth) {
            // Invisible cars are passed over without new screen data.
            if (list[index].isVisible()) {
                list[index].setScreenX(screenX + ((FixedMath2.mulFix16(FixedMath2.mulFix16(list[index].getLateral(), rowScale), 52428) >> 16) + shift));
                list[index].setScreenY(screenY);
                list[index].setDepth(depth);
                list[index].setClipHeight(clipHeight);
            }
            --index;
            if (index < 0) {
                index += list.length;
            }
            if (first == index) {
                break;
            }
            depth = distanceAhead(viewPosition, list[index].getTrackPosition());
        }
        carCursor = index;
    }

    /**
     * Nine poses from the signed angle; with thresholds 100, 300, 700 and 1100, an angle of −500
     * gives pose 2 and 0 gives pose 4.
     */
    private int poseFor(int angle) {
        if (angle < -poseLimit4) {
            return 0;
        }
        if (angle < -poseLimit3) {
            return 1;
        }
        if (angle < -poseLimit2) {
            return 2;
        }
        if (angle < -poseLimit1) {
            return 3;
        }
        if (angle <= poseLimit1) {
            return 4;
        }
        if (angle <= poseLimit2) {
            return 5;
        }
        if (angle <= poseLimit3) {
            return 6;
        }
        if (angle <= poseLimit4) {
            return 7;
        }
        return 8;
    }

    /**
     * Eight size buckets, 0 for the farthest depths and 7 for the nearest.
     */
    private int sizeBucket(int depth) {
        if (depth > 394723) {
            return 0;
        }
        if (depth > 274006) {
            return 1;
        }
        if (depth > 202309) {
            return 2;
        }
        if (depth > 153288) {
            return 3;
        }
        if (depth > 116523) {
            return 4;
        }
        if (depth > 86966) {
            return 5;
        }
        if (depth > 61800) {
            return 6;
        }
        return 7;
    }

    private int computeSlope() {
        PathCurve path = track;
        int position = player.getTrackPosition();
        int current = path.findSegment(position);
        int[] slopes = pointSlopes;
        int nextStart;
        if ((current + 1) == path.getCount()) {
            nextStart = path.getTotalLength();
        } else {
            nextStart = path.getCumulative(current + 1);
        }
        int remaining = nextStart - position;
        // Within the last 5 units of a segment, blend toward the next segment's value
        if (remaining <= 327680) {
            int slopeChange;
            if (current == path.getCount() - 1) {
                slopeChange = slopes[0] - slopes[current];
            } else {
                slopeChange = slopes[current + 1] - slopes[current];
            }
            int blend = FixedMath2.mulFix16(slopeChange, FixedMath2.divFix16(327680 - remaining, 327680));
            return slopes[current] + blend;
        } else {
            return slopes[current];
        }
    }

    /**
     * Distance forward along the track from one position to another, adding a track length when
     * the target lies behind; equal positions give 0.
     */
    private int distanceAhead(int from, int to) {
        int delta = to - from;
        if (delta < 0) {
            delta += track.getTotalLength();
        }
        return delta;
    }

}
