package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
    private static final int[] scratch = new int[4];
    private static Matrix4 random = new Matrix4();
    private static int cellSize = 9 << 2;
    private static int tickCount = 0;
    private static int boardY = 0;
    private static int cursorX2;
    private static int bestDistance;
    private static int baseHeight = 0;
    private static int barLimit = 65;
    private static int centerX = 0;
    private static int maxSpeed = 50;
    private static int cameraX;
    private static int cameraY;
    private static int lastValue;
    private static int counterValue = 0;
    private static int fuelMax = 1310720;
    private static int accelRate = 212321;
    private static int angleStep = 154415;
    private boolean crashed;
    private static short[] heightMap;
    private static short[] colorMap;
    private static short[] sineTableC;
    private static short[] shortBufB;
    private static final int arcScale = FixedMath2
            .divFix16(1 << 16, FixedMath2.mulFix16(131, 1 << 22));
    private static final int fixedHalf = FixedMath2
            .divFix16(1 << 22, 10240 * 64);
    private static int angleIndex;
    private static int angleStep2;
    private static final short[] frameIdsUp = {136, 135, 134, 133, 131,
            137, 138, 139, 140};
    private static final short[] frameIdsDown = {-1, 105, 104, 103,
            102, 106, 107, 108, -1};
    private static final short[] altKeyMap = {116, 115, 114, 113, 121,
            117, 118, 119, 120};
    private static final short[] keyCodesD = {96, 95, 94, 93, 101, 97,
            98, 99, 100};
    private static final short[] bonusTiles = {125, 124, 123, 122, 130,
            126, 127, 128, 129};
    private static final short[] keyCodesF = {48, 47, 46, 45, 44, 43,
            42, 41};
    private static final int[][] colorPalette = {
            {8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410,
                    7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256,
                    2256568}};
    private int horizonLimit;
    private Image backImage;
    private int[] curveBuffer;
    private int offsetX;
    private int drawRowIndex;
    private int bottomEdge;
    private int horizonZ;
    private int acceleration;
    private int[] stripX;
    private int[] stripY;
    private int[] stripWidth;
    private int[] stripColor;
    private int bandOffset;
    private int bandCount;
    private int[] curveSamples;
    private int drift;
    private int[] cellColors;
    private short[] cellFlags;
    private int[] depthBuffer;
    private int cellCount;
    private int[] curveTable;
    private int checkpointIndex = -1;
    private int hoverIndex = -1;
    private Image backImage2;
    private int scrollPos = 0;
    private int pageIndex = 0;
    private int curIndex = 0;
    private int colIndex = 0;
    private int dragOffset = 0;
    private int[] heightMap2 = null;
    private Audio activeBlock;
    private short[] fogBufferA;
    private short[] fogBufferB;
    private int pitStopTimer;
    private int nearLimitA;
    private int nearLimitB;
    private int nearLimitC;
    private int flashTimer;
    private int bonusTicks;
    private int bonusScore;
    private int comboCount;
    private int lives = 0;
    private int nextLife = 0;
    private boolean brakePressed = false;
    private int lastBrake = 0;
    private int brakeAngle = 0;
    private Audio engineStart;
    private Audio buttonLeft;
    private Audio buttonRight;
    private Audio armLeft;
    private Audio bodyOverlay;
    private Audio armCenter;
    private Audio armRight;
    private Audio bodyBase;
    private Audio engineLoop;
    private short trackOffset;
    private short trackAngle;
    private static int screenWidth;
    private static int screenLeft;
    private static int screenWidth2;
    private static int screenBottom;
    private static int cameraShift;
    private int state;
    private int lastState;
    private boolean hasBonus = false;
    private boolean hasPenalty = false;
    private int subState;
    private int mode3;
    private boolean bonusFlag;
    private int cursor;
    private short[] itemsA;
    private short[] itemsB;
    private int mode2;
    private byte cycleLength;
    private byte flags;
    private int activeCell;
    private int activeKey;
    private int boundary;
    private int hudWidth;
    private int startIndex;
    private int savedIndex;
    private int[] corners = new int[4];
    private int[] cornerBuf = new int[4];
    private int[] cameraAnchor = {0, 0, 0};
    private Car player;
    private Car[] itemPool;
    private int[][] entries;
    private Car[] cars;
    private Car[] cells;
    private Car bannerSprite;
    private Car arrowSprite;
    private Car ahead;
    private Car behind;
    private int bonusTimer;
    private boolean bossActive;
    private int bossTimer;
    private byte bossPhase;
    private int bossHealth;
    private int bossX;
    private int bossY;
    private PathCurve track;
    private Enemy[] enemyPool;
    private int[] enemyX;
    private int[] enemyY;
    private short[] enemyShade;
    private byte[] enemyType;
    private boolean[] enemyAlive;
    private int shotTimer;
    private int collected;
    private int defaultSpeed;
    private int ammo;
    private int maxAmmo;
    private int grip;
    private int fireCooldown;
    private int recoilOffset;
    private int muzzleFlash;
    private int tilt;
    private int[] keys2;
    private int[] trailY;
    private int tiltVelocity;
    private Car target;
    private int alertTimer;
    private int alertElapsed;
    private int alertState;
    private int inputFlags;
    private int anchorOffset[] = new int[2];
    private short[] rowItems;
    private TextBuffer[] pieces;
    private int accentColor;
    private static int[][] gridCache = new int[4][4];
    private int panelCount;
    private short damage;
    private int gridY;
    private short gridZ;
    private TextBuffer display;
    private int colorX;
    private static int maxPanels;
    private Car[] panelArray = new Car[4];
    private long featureMask;
    private int blinkTimer;
    private int blinkIndex;
    private int introStep;
    private int boostTimer;
    private byte direction = -1;
    private Audio hud;
    private int cameraDrift;
    private static final int[] tiltLimits = {-32768, -32768, 32768, 32768};
    private static final int[] midBounds = {-9830, -9830, 9830, 9830};
    private static final int[] narrowBounds = {-22937, -22937, 22937,
            22937};
    private int shakeTimer;
    private int shakeOffset;
    private boolean running;
    private static final int[] tiltScales = {0, 65536, 78643, 91750};
    private int tiltDepth;
    private int rankThreshold;
    private int gripLevel;
    private int flagBits;
    private int tiltBase;
    private int fuel;
    private boolean flipX;
    private boolean dirty;
    private int bonusLevel;
    private int bonusCount;
    private int bonusScale;
    private int bonusOffset;
    private int bonusSpeed;
    private int bonusDepth;
    private int[] boundsA = new int[4];
    private int[] boundsB = new int[4];
    private int roundTimer = 4000;
    private static int bestScore;
    private static int bestTime;
    private static int bestLevel;
    private int flags2;
    private Audio messageSprite;
    private int ballTimer;
    private int bandIndex;
    private TextBuffer anchor;
    private int delay;
    private int armorValue;
    private int fadeTimer;
    private int fadeBase;
    private int crashTimer;
    private int fadeRate;
    private int dodgeChance;
    private boolean bonusActive;
    private int lapTimer = -1;
    private int bonusTimer2;
    private int bonusTime;
    private int bonusDir;
    private int angleDir;
    private boolean goingLeft;
    private boolean goingRight;
    private boolean alarmOn;
    private int alarmTimer;
    private int endState;
    private int animState;
    private short[][] stageTiles;
    private int rowIndex;
    private int rowCountMax;
    private int animFrame;
    private int pageCount;
    private int animStep;
    private int mapLeft;
    private int cursorX;
    private int cursorY;
    private int mapBottom;
    private int carFrame;
    private Audio carSprite;
    private static final int iconIndex = LookupTables.cornerOrder[1];
    private boolean bonusSeen;
    private int delayTimer;
    private Car banner;
    private int bannerFlag;
    private int bannerY;
    private int fallPhase;
    private int hudRight;
    private int hudTop;
    private int[][] hudTiles;
    private static final int TYPE_DIAMOND = 4;
    private static final int TYPE_CHEST = 5;
    private static final int TYPE_START = 21;
    private static final int TYPE_FINISH = 22;

    // Reads up to four tables of 64 shorts from resource 181.
    private final void loadTables() {
        InputStream stream;
        int size = 64;

        try {
            stream = host.getResources().openResource(181);
            DataInputStream input;

            byte count = (input = new DataInputStream(stream))
                    .readByte();
            for (int index = 0; index < count; index++) {
                short[] samples = new short[size];
                for (int sample = 0; sample < size; sample++) {
                    samples[sample] = input.readShort();
                }
                switch (index) {
                    case 0:
                        heightMap = samples;
                        break;
                    case 1:
                        colorMap = samples;
                        break;
                    case 2:
                        sineTableC = samples;
                        break;
                    case 3:
                        shortBufB = samples;
                        break;
                }
            }
        } catch (IOException ignored) {
        }
    }

    public final boolean isFinished() {
        if (state == 6)
            return true;
        return false;
    }

    public final int getDifficulty() {
        return mode2;
    }

    public final byte getPlayerType() {
        return flags;
    }

    public final int getShotDelay() {
        return defaultSpeed;
    }

    public final void startTarget(Car newTarget) {
        target = newTarget;
        alertState = 1;
        alertTimer = 2000;
        alertElapsed = 0;
        armRight.setEnabled(true);
    }

    public final void stopTarget() {
        if (mode2 == 7 && mode3 == 5 && alertState == 2
                && alertElapsed > 0) {
            finishTrack();
        }

        target = null;
        alertState = 0;
        alertTimer = 0;
        alertElapsed = 0;
        armRight.setEnabled(false);
        bodyOverlay.setEnabled(false);
    }

    public final boolean isTargetActive() {
        if (alertState != 0)
            return true;
        return false;
    }

    public final boolean isTargetLocked() {
        if (alertState == 2)
            return true;
        return false;
    }

    public final boolean isPaused() {
        return this.crashed;
    }

    // True when the given input bit (1 or 2) is held without the opposite one.
    private boolean isInputActive(int index) {
        int other = index == 1 ? 2 : 1;
        if (((inputFlags & index) != 0) && ((inputFlags & other) == 0)) {
            return true;
        }
        return false;
    }

    private void redrawHud() {
        this.player.setAction(11);
    }

    public final void addPanel(Car panel) {
        if (this.panelCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (this.panelArray[i] == null) {
                    this.panelArray[i] = panel;
                    break;
                }
            }
            this.panelCount++;
        }
    }

    public final void removePanel(Car panel) {
        for (int i = 0; i < 4; i++) {
            if (this.panelArray[i] == panel) {
                this.panelArray[i] = null;
                break;
            }
        }
        this.panelCount--;
    }

    public final Car[] getPanels() {
        return this.panelArray;
    }

    public GameScene(AppEngine app) {
        super(app);
        this.lastState = -1;
        mode2 = app.getGameMode();
        bossPhase = app.getPhase();
        flags = app.getPlayerType(app.getPlayerIndex());
        this.track = new PathCurve();
        AppEngine.setReady(false);
        if (this.itemPool == null) {
            Car[] cars = new Car[20];
            for (int i = 0; i < 20; i++) {
                cars[i] = new Car(this);
                cars[i].setIndex(i);
            }
            this.itemPool = cars;
            this.cars = new Car[20];
        }
        GameScene self = this;
        screenWidth = 0;
        screenLeft = 0;
        screenWidth2 = ((Displayable) self.host).getWidth();
        screenBottom = ((Displayable) self.host).getHeight() - 16;
        cameraShift = 0 + (screenWidth2 >> 1);
        baseHeight = screenBottom;
        self.initLayout();
        maxPanels = SpriteData.getFrameHeight(229, 0) << 1;
        AppEngine.setBackgroundColor(0x60606);
    }

    public final void handleKey(int key) {
        enterPhase(0);
        setState(0);
    }

    private final int getScreenScale() {
        int scale;
        switch (host.getScreenMode()) {
            case 1:
                scale = 2;
                break;
            case 2:
                scale = 3;
                break;
            case 3:
                scale = 4;
                break;
            default:
                scale = 1;
        }

        return scale;
    }

    // Collects the bit mask of resources needed for the current environment and mode.
    private void loadFeatureMask() {
        featureMask = 64L;
        AppEngine app;
        byte variant = (app = this.host).getEnvironment();
        this.curveBuffer = new int[48];
        if (variant == 1) {
            featureMask |= 256L;
            this.bottomEdge = 7108156;
            this.horizonZ = 9213001;
        } else if (variant == 0) {
            featureMask |= 128L;
            this.bottomEdge = 7757903;
            this.horizonZ = 9861735;
        } else if (variant == 2) {
            featureMask |= 512L;
            this.bottomEdge = 6118749;
            this.horizonZ = 7895160;
        } else if (variant == 3) {
            featureMask |= 1024L;
            this.bottomEdge = 7049024;
            this.horizonZ = 10006664;
        }

        int slot = app.getTrackIndex();
        featureMask |= app.getTrackMask(slot);
        if (this.bonusLevel > 0) {
            featureMask |= app.getResourceMask(4);
        }

        app.prepareResources();
        int[] ids = app.getSelectedIds();
        int[] extras = AppEngine.getExtraIds();

        for (int i = 0; i < ids.length; i++) {
            featureMask |= app.getResourceMask(ids[i]);
        }

        for (int i = 0; i < extras.length; i++) {
            featureMask |= app.getResourceMask(extras[i]);
        }

        if (this.mode2 == 4) {
            featureMask |= 32768L;
            return;
        }

        if (this.mode2 == 6) {
            switch (variant) {
                case 0:
                    featureMask |= 2048L;
                    return;
                case 1:
                    featureMask |= 4096L;
                    return;
                case 2:
                    featureMask |= 8192L;
                    return;
                case 3:
                    featureMask |= 16384L;
                default:
                    return;
            }
        } else if (this.mode2 == 7) {
            featureMask |= app.getResourceMask(iconIndex);
        }
    }

    // Loads one pending resource each time the timer runs out; true once progress reaches 80.
    private boolean updateBlink(int step) {
        ScalingImageLoader resources = this.host.getResources();
        if (this.blinkTimer <= 0) {
            int loaded = 0;

            while (loaded < 1 && this.blinkIndex < this.host.entryCount) {
                int base = this.blinkIndex << 1;
                int id = (int) AppEngine.keyTable[base];
                long flags = AppEngine.keyTable[base + 1];
                boolean skip = false;
                if ((flags & this.featureMask) != 0L) {
                    if (id == 141) {
                        this.backImage = ScalingImageLoader.loadImage(id);
                        if (this.backImage != null) {
                            ++loaded;
                        } else {
                            skip = true;
                        }
                    } else if ((flags & 4L) != 0L) {
                        this.backImage2 = ScalingImageLoader.loadImage(id);
                        if (this.backImage2 != null) {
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
                    ++this.blinkIndex;
                }

                this.mode = 15 + 65 * this.blinkIndex / this.host.entryCount;
            }

            this.blinkTimer = 64;
        } else {
            this.blinkTimer -= step;
        }

        if (this.mode == 80) {
            return true;
        } else {
            return false;
        }
    }

    // Precomputes 64 cos/sin ratios across the angle range, stored in reverse order.
    private void buildShadeTable() {
        byte steps = 64;
        int start = 17157;
        int baseRange = FixedMath2.atan2(13 << 16, 1 << 16);
        int totalRange = baseRange - start;
        int[] cache = new int[steps];

        for (int i = 0; i < steps; i++) {
            int value = start + i * totalRange / steps;
            int cos = FixedMath2.cos(value);
            int sin = FixedMath2.sin(value);
            cache[(steps - 1) - i] = FixedMath2.divFix16(cos, sin);
        }

        this.heightMap2 = cache;
    }

    private void resetState() {
        this.bonusActive = false;
        this.lapTimer = -1;
        AppEngine.fillArray(this.cameraAnchor, 0);
        this.shakeTimer = 0;
        this.ballTimer = 0;
        this.defaultSpeed = 0;
        this.ammo = 0;
        this.savedIndex = this.startIndex;
        this.inputFlags = 0;
        updateSteering(0);
        this.player.setActive(false);
        this.engineLoop.setEnabled(false);
        this.buttonLeft.setEnabled(false);
        this.buttonRight.setEnabled(false);
        this.armRight.setEnabled(false);
        this.armLeft.setEnabled(false);
        this.bodyOverlay.setEnabled(false);
    }

    public final void update() {
        if (subState == 0) {
            if ((state == 6)
                    || (state == 3) || (state == 5) || (state == 8)
                    || (state == 9)) {
                enterPhase(1);
            }
        }
    }

    public final void show() {
        setFlag(-1);
        setFlag(2490368);
        updateHud(0);
        if (state == 0 && introStep != 12) {
            setState(0);
        }
    }

    public final void hide() {
        AppEngine app;
        (app = this.host).getAudio().stop();
        AppEngine.setFrameDelay(-4L);
        AudioPlayer audio;
        (audio = this.host.getAudio()).release(getScreenScale());
        AppEngine.releaseTextBuffer(anchor);
        AppEngine.releaseTextBuffer(display);
        app.setGameActive(false);
    }


    public final void keyReleased(int deltaTime) {
        // 有挂起的状态切换时，等待按键处理完毕后再切换
        if (this.lastState != -1) {
            if (AppEngine.hasPendingKey()) {
                int pending = this.lastState;
                this.lastState = -1;
                AppEngine.clearPendingKey();
                setState(pending);
            }
            return;
        }

        if ((host.isKeyPressed(2) || host.isKeyPressed(3)) && state == 6) {
            if (host.isKeyPressed(2)) {
                if (mode2 == 7) {
                    host.consumeKey(2);
                    buildDisplayList(true);
                } else {
                    endState = 1;
                    updateState();
                }
            } else if (host.isKeyPressed(3)) {
                host.consumeKey(3);
                endState = 2;
                updateState();
            }
        }

        if (subState != 0) {
            updateHud(deltaTime);
            return;
        }

        switch (state) {
            case 0:
            case 2:
                if (mode < 100) {
                    if (!host.isBusy()) {
                        final AppEngine engine = host;
                        switch (introStep) {
                            case 0:
                                anchor = AppEngine.newFontInstance();
                                display = AppEngine.newFontInstance();
                                mode = 3;
                                introStep++;
                                break;

                            case 1:
                                mode = 5;
                                introStep++;
                                break;

                            case 2:
                                // 读取赛道数据
                                try {
                                    final short trackId = engine.readTrackId();

                                    final GameScene game = this;
                                    final AppEngine app = game.host;

                                    final ScalingImageLoader res = app.getResources();

                                    game.track.reset();

                                    final InputStream is = res.openResource(trackId);
                                    final DataInputStream dis = new DataInputStream(is);

                                    final int[] a = scratch;

                                    final int[][] t = gridCache;

                                    game.cycleLength = dis.readByte();
                                    game.cellColors = new int[game.cycleLength];
                                    game.cellFlags = new short[game.cycleLength];
                                    game.depthBuffer = new int[game.cycleLength];
                                    game.enemyPool = new Enemy[game.cycleLength];

                                    final Matrix4 m = random;

                                    for (int i = 0; i < game.cycleLength; i++) {
                                        final int x = dis.readInt();
                                        final int y = dis.readInt();
                                        final short ang = dis.readShort();
                                        final byte ref = dis.readByte();
                                        final boolean refY = (ref & 1) != 0;
                                        final short index = TrackTables.indices[dis.readShort()];

                                        game.depthBuffer[i] = index;

                                        m.setIdentity();
                                        AppEngine.applyTranslate(m, x, 0, y);
                                        if (refY) {
                                            AppEngine.applyScale(m, -65536, 65536, 65536);
                                        }
                                        AppEngine.applyRotate(m, -(ang << 16), 0, 65536, 0);

                                        game.cellColors[i] = dis.readInt();
                                        game.cellFlags[i] = dis.readShort();

                                        // 将当前牌路的顶点变换后加入赛道
                                        final int[][] shape = app.getFrameAngles(index);

                                        for (int j = 0; j < shape.length; j++) {
                                            System.arraycopy(shape[j], 0, a, 0, 3);
                                            a[3] = 65536;

                                            AppEngine.applyTransform(m, a);

                                            int dir = shape[j][3];
                                            if (refY) {
                                                dir = -dir;
                                            }
                                            game.track.addPoint(a[0], a[1], a[2], dir, ref, i);
                                        }

                                        // 组装标识矩形的四个角
                                        final int[] ofs = app.getFrameOffsets(index);

                                        t[0][0] = ofs[0];
                                        t[0][1] = 0;
                                        t[0][2] = ofs[1];
                                        t[0][3] = 65536;
                                        t[1][0] = ofs[0];
                                        t[1][1] = 0;
                                        t[1][2] = ofs[3];
                                        t[1][3] = 65536;
                                        t[2][0] = ofs[2];
                                        t[2][1] = 0;
                                        t[2][2] = ofs[1];
                                        t[2][3] = 65536;
                                        t[3][0] = ofs[2];
                                        t[3][1] = 0;
                                        t[3][2] = ofs[3];
                                        t[3][3] = 65536;

                                        AppEngine.applyTransform(m, t[0]);
                                        AppEngine.applyTransform(m, t[1]);
                                        AppEngine.applyTransform(m, t[2]);
                                        AppEngine.applyTransform(m, t[3]);

                                        game.enemyPool[i] = new Enemy();

                                        final int x1 = Math.min(Math.min(t[0][0], t[1][0]), Math.min(t[2][0], t[3][0]));
                                        final int y1 = Math.min(Math.min(t[0][2], t[1][2]), Math.min(t[2][2], t[3][2]));
                                        final int x2 = Math.max(Math.max(t[0][0], t[1][0]), Math.max(t[2][0], t[3][0]));
                                        final int y2 = Math.max(Math.max(t[0][2], t[1][2]), Math.max(t[2][2], t[3][2]));
                                        game.enemyPool[i].setBounds(x1, y1, x2, y2);
                                    }
                                    game.track.close((game.flags & 2) == 0);

                                    // 在相邻牌路之间线性插值
                                    final int trackCount = game.track.getCount();

                                    game.curveTable = new int[trackCount];

                                    int index = -1;
                                    int nextIndex = -1;
                                    int len = 0;
                                    int cur = 0;
                                    for (int i = 0; i < trackCount; i++) {
                                        if (index != game.track.getId(i)) {
                                            nextIndex = ((index = game.track.getId(i)) + 1) % game.cycleLength;
                                            cur = 0;
                                            len = 0;
                                            int j = i;
                                            while (index == game.track.getId(j)) {
                                                j++;
                                                len++;
                                            }
                                        }

                                        final int step = FixedMath2.divFix16(game.cellColors[nextIndex] - game.cellColors[index], len << 16);

                                        game.curveTable[i] = game.cellColors[index] + step * cur;
                                        cur++;
                                    }

                                    final short entLen = dis.readShort();

                                    final int[] x = new int[entLen];
                                    final int[] y = new int[entLen];
                                    final byte[] id = new byte[entLen];
                                    final short[] info = new short[entLen];
                                    final boolean[] isField = new boolean[entLen];

                                    for (int i = 0; i < entLen; i++) {
                                        final int posX = dis.readInt();
                                        final int posY = dis.readInt();
                                        id[i] = (byte) TrackTables.indices[dis.readShort()];

                                        final byte hit = game.findHitIndex(posX, posY, -1);
                                        info[i] = (short) hit;

                                        game.track.projectPoint(a, posX, posY, hit);

                                        x[i] = a[0];
                                        y[i] = a[1];
                                        isField[i] = false;
                                    }

                                    game.enemyX = x;
                                    game.enemyY = y;
                                    game.enemyShade = info;
                                    game.enemyType = id;
                                    game.enemyAlive = isField;

                                    int startIndex = 0;
                                    int finishIndex = game.track.getTotalLength();
                                    if ((game.flags & 2) != 0) {
                                        final int start = AppEngine.findByteIndex(TYPE_START, game.enemyType);
                                        startIndex = game.enemyY[start];

                                        final int finish = AppEngine.findByteIndex(TYPE_FINISH, game.enemyType);
                                        finishIndex = game.enemyY[finish];

                                        game.bossPhase = 1;
                                    }
                                    game.activeCell = startIndex;
                                    game.boundary = finishIndex;

                                    game.bonusLevel = 0;
                                    for (int i = 0; i < game.enemyType.length; i++) {
                                        if (game.enemyType[i] == TYPE_DIAMOND
                                                || game.enemyType[i] == TYPE_CHEST) {
                                            game.bonusLevel++;
                                        }
                                    }
                                } catch (IOException e) {
                                }

                                loadTables();
                                angleIndex = FixedMath2.divFix16(heightMap[0] << 16, heightMap[63] << 16);
                                angleStep2 = FixedMath2.divFix16(65536 - angleIndex, 4128768);

                                curveSamples = new int[64];
                                stripX = new int[16];
                                stripY = new int[16];
                                stripColor = new int[16];
                                stripWidth = new int[16];
                                buildShadeTable();
                                loadFeatureMask();

                                mode = 10;
                                introStep++;
                                break;

                            case 3:
                                mode = 15;
                                introStep++;
                                break;

                            case 4:
                                if (updateBlink(deltaTime)) {
                                    blinkTimer = Integer.MAX_VALUE;
                                    baseHeight = ((Displayable) engine).getHeight() - SpriteData.getFrameHeight(224, 0);
                                    introStep++;
                                }
                                break;

                            case 5:
                                boostTimer = engine.hasSaveData() ? engine.getStars() : 1;
                                mode = 82;
                                introStep++;
                                break;

                            case 6:
                                mode = 84;
                                introStep++;
                                break;

                            case 7:
                                mode = 86;
                                introStep++;
                                break;

                            case 8:
                                mode = 88;
                                introStep++;
                                break;

                            case 9: {
                                final AppEngine app = host;
                                final int stageIndex = app.getStageIndex();
                                fogBufferA = app.getStageFloors(stageIndex);
                                fogBufferB = app.getStageCeilings(stageIndex);
                                trackOffset = app.getStageScale(stageIndex);
                                trackAngle = app.getStageRate(stageIndex);

                                engineStart = SpriteData.newContext();
                                engineStart.configure(112, true, false);
                                engineStart.setActive(false);

                                activeBlock = SpriteData.newContext();
                                activeBlock.configure(fogBufferA[4], true, true);

                                bodyBase = SpriteData.newContext();
                                bodyBase.configure(fogBufferB[4], true, true);

                                if (engine.getStars() > 0) {
                                    engineLoop = SpriteData.newContext();
                                    engineLoop.configure(121, true, true);
                                    engineLoop.setActive(false);
                                } else {
                                    engineLoop = SpriteData.newContext();
                                }

                                buttonLeft = SpriteData.newContext();
                                buttonLeft.configure(101, false, true);
                                buttonLeft.setActive(false);

                                buttonRight = SpriteData.newContext();
                                buttonRight.configure(130, false, true);
                                buttonRight.setActive(false);

                                armRight = SpriteData.newContext();
                                armRight.configure(131, false, true);
                                armRight.setActive(false);

                                armLeft = SpriteData.newContext();

                                bodyOverlay = SpriteData.newContext();
                                bodyOverlay.configure(132, false, true);
                                bodyOverlay.setActive(false);

                                armCenter = SpriteData.newContext();
                                hud = SpriteData.newContext();

                                mode = 90;
                                introStep++;
                                break;
                            }

                            case 10:
                                host.getAudio().prepare(getScreenScale());
                                engine.setAudioLevel(getScreenScale());
                                mode = 93;
                                introStep++;
                                break;

                            case 11:
                                engine.getAudio().stopAll();
                                introStep++;
                                break;

                            case 12:
                                mode = 100;
                                updateState();
                                break;

                            default:
                                introStep = 0;
                                mode = 0;
                                break;
                        }
                    }
                }

                AppEngine.updateTimers((long) deltaTime);
                break;

            case 3: {
                horizonLimit = 3000;
                bandCount = computeTarget();
                bonusTicks += deltaTime;
                if (bonusTicks < horizonLimit) {
                    comboCount = FixedMath2.mulFix16(FixedMath2.smoothStep(0, horizonLimit, bonusTicks), 3407872);
                } else {
                    setState(4);
                }
                rebuildCells();
                break;
            }

            case 4:
            case 7:
            case 11: {
                final int delta = deltaTime << 6;

                if (carSprite.getId() == 207 && !carSprite.isPlaying()
                        || carSprite.getId() != 207 && carSprite.getId() != carFrame) {
                    carSprite.configure(carFrame, true, true);
                }
                carSprite.tick(deltaTime);

                switch (animState) {
                    case 0:
                        cursorY += FixedMath2.mulFix16(15728640, delta);
                        if (cursorY >= 0) {
                            cursorY = 0;
                            animState = 1;
                        }
                        break;

                    case 1: {
                        final int speed = mode2 == 7 ? 6291456 : 32768000;
                        cursorX += FixedMath2.mulFix16(speed, delta);
                        if (cursorX >= 0) {
                            cursorX = 0;
                            animState = 2;
                        }
                        break;
                    }

                    case 3: {
                        final int minLat = mode2 == 7 ? -3145728 : -(((Displayable) host).getWidth() << 16);
                        final int speed = mode2 == 7 ? 6291456 : 32768000;

                        cursorX -= FixedMath2.mulFix16(speed, delta);
                        if (cursorX < minLat) {
                            cursorX = minLat;
                            animState = 4;
                        }
                        break;
                    }

                    case 4:
                        if (!carSprite.isPlaying()) {
                            cursorY -= FixedMath2.mulFix16(15728640, delta);
                            if (cursorY < -mapBottom) {
                                cursorY = -mapBottom;
                                updateState();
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
                if (mode2 == 7) {
                    final Car player = this.player;
                    if (delayTimer >= 0) {
                        delayTimer -= deltaTime;
                    }
                    switch (mode3) {
                        case 1:
                            if (player.isOnGround() && player.getSpeed() < 245760) {
                                setMode(2);
                            }
                            break;

                        case 2:
                            if (bonusSeen && delayTimer < 0) {
                                setMode(3);
                            }
                            break;

                        case 3:
                            if (delayTimer < 0) {
                                if (bonusCount == 0) {
                                    setMode(4);
                                    break;
                                }
                                if ((flagBits & 1) == 0) {
                                    flagBits = 3;
                                }
                            }
                            break;

                        case 4:
                            if (bonusSeen && delayTimer < 0) {
                                setMode(5);
                            }
                            break;

                        case 5:
                            if (bonusSeen && !banner.isDone()) {
                                setMode(6);
                            }
                            break;

                        case 6:
                            if (bonusSeen && delayTimer < 0) {
                                endState = 1;
                                updateState();
                            }
                            break;

                        default:
                            break;
                    }

                    final int delta = deltaTime << 6;
                    switch (fallPhase) {
                        case 0:
                            bannerY += FixedMath2.mulFix16(4587520, delta);
                            if (bannerY > 0) {
                                bannerY = 0;
                                fallPhase = 1;
                            }
                            break;

                        case 2:
                            bannerY -= FixedMath2.mulFix16(4587520, delta);
                            if (bannerY >> 16 <= -35) {
                                bannerY = -2293760;
                                if (hudRight != -1 && state == 6) {
                                    applyAnim();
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
            case 10:
                updateRace(deltaTime);
                if (state == 10) {
                    if (delay > 0) {
                        decreaseCounter(deltaTime);
                        break;
                    }
                    updateState();
                }
                break;

            case 12:
                if (!host.isBusy()) {
                    if (mode2 == 7) {
                        setState(15);
                        break;
                    }
                    setState(13);
                }
                break;

            case 14:
                AppEngine.updateTimers((long) deltaTime);
                break;

            case 15:
                host.commitState();
                if (host.isQuickPlay()) {
                    AppEngine.switchScreen(0, 6);
                    break;
                }
                if (host.hasSaveData()) {
                    if (mode2 == 6 && hasBonus) {
                        AppEngine.switchScreen(0, 22);
                        break;
                    }
                    if (hasPenalty) {
                        AppEngine.switchScreen(0, 23);
                        break;
                    }
                    AppEngine.switchScreen(0, 21);
                    break;
                }
                AppEngine.switchScreen(0, 6);
                break;

            default:
                break;
        }

        if (bossX > 0) {
            bossX -= deltaTime;
        }

        updateHud(deltaTime);
    }

}
