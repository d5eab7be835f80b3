package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
    private static final int[] tempValues = new int[4];
    private static Matrix4 random = new Matrix4();
    private static int cellSize = 36;
    private static int cursorX2;
    private static int bestDistance;
    private static int centerX;
    private static int maxSpeed;
    private static int limitValue = 65;
    private static int counterValue;
    private static int accelRate = 50;
    private static int stepCount;
    private static int tickCount;
    private static int frameCount;
    private static int phaseCount;
    private static int rangeLimit = 1310720;
    private static int scaleA = 212321;
    private static int scaleB = 154415;
    private static short[] heightMap;
    private static short[] depthMap;
    private static final int arcScale = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 4194304));
    private static final int ratio = FixedMath2.divFix16(4194304, 655360);
    private static int angleIndex;
    private static final short[] frameIdsDown = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final short[] altKeyMap = {116, 115, 114, 113, 121, 117, 118, 119, 120};
    private static final int[][] colorPalettes = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private Image frontImage;
    private int[] curveBuffer;
    private int drawRowIndex;
    private int columnCount;
    private int[] curveSamples;
    private int drift;
    private int[] laneOffsets;
    private int cellCount;
    private Image backImage2;
    private int scrollPos = 0;
    private int colIndex = 0;
    private int[] heightMap2 = null;
    private int pitStopTimer;
    private int lives = 0;
    private int nextLife = 0;
    private boolean initialized = false;
    private Overlay statusOverlay;
    private static int cameraShift;
    private int mode2;
    private byte flags;
    private int boundary;
    private int startIndex;
    private int savedIndex;
    private Car player;
    private Car[] itemPool;
    private int[][] entries;
    private Car[] cars;
    private Car[] cells;
    private Car bannerSprite;
    private Car arrowSprite;
    private Car ahead;
    private Car behind;
    private int bossTimer;
    private byte bossPhase;
    private int bossX;
    private int bossY;
    private PathCurve track;
    private int defaultSpeed;
    private int ammo;
    private short damage;
    private short gridZ;
    private byte selectedIndex = -1;
    private Overlay hud;
    private int cameraDrift;
    private static final int[] tiltLimits = {-32768, -32768, 32768, 32768};
    private static final int[] midBounds = {-9830, -9830, 9830, 9830};
    private static final int[] narrowBounds = {-22937, -22937, 22937, 22937};
    private int shakeTimer;
    private int shakeOffset;
    private boolean running;
    private int rankThreshold;
    private int gripLevel;
    private int flagBits;
    private boolean flipX;
    private boolean dirty;
    private int bonusLevel;
    private int bonusCount;
    private int bonusScale;
    private int bandIndex;
    private int delay;
    private int armorValue;
    private boolean bonusActive;
    private int endState;

    private void updatePosition() {
        PathCurve track = this.track;
        lives = player.getTrackPosition() - 0xCCCC;
        if (lives < 0) {
            lives += track.getLength();
        }
        nextLife = player.getSegment();
    }

    private void advanceScroll(int delta) {
        scrollPos += delta;
        int width = backImage2.getWidth() << 16;
        while (scrollPos < 0) {
            scrollPos += width;
        }
        while (scrollPos >= width) {
            scrollPos -= width;
        }
    }

    private void computeOffsets() {
        int step = drift;
        int sum;
        int level = FixedMath2.mulFix16(sum = FixedMath2.mulFix16(player.getLateral(), heightMap[32] << 15) + 32768, 52428) >> 16;
        int scaled = cameraShift * level;

        for (int index = 0; index < 64; index++) {
            int offset = 0;
            if (level != 0) {
                int product;
                offset = FixedMath2.mulFix16(product = (64 - index) * scaled, arcScale) >> 16;
            }

            curveSamples[index] = (step >> 4) + offset;
            step = (step >> 1) + (step >> 2) + (step >> 3);
        }
    }

    private int integrateCurve() {
        PathCurve track = this.track;
        int sum = 0;
        int remaining = 655360;
        int pos = lives;
        int idx = nextLife;
        int wrap = track.getCount();
        int delta;
        if ((delta = track.getCumulative(idx + 1) - pos) < 0) {
            delta += track.getLength();
        }

        while (delta < remaining) {
            int seg;
            int step;
            if ((step = (seg = track.getCumulative(idx + 1)) - pos) < 0) {
                step += track.getLength();
            }

            int cell = track.getKind(idx);
            remaining -= step;
            sum += cell * (step >> 11);
            pos += step;
            if (++idx > wrap) {
                idx -= wrap;
                pos -= track.getLength();
            }

            if ((delta = track.getCumulative(idx + 1) - pos) < 0) {
                delta += track.getLength();
            }
        }

        int last;
        return last = sum + track.getKind(idx) * (remaining >> 11);
    }

    private void paintHud(Graphics graphics) {
        int start;
        int offset = -((start = SpriteData.getFrameHeight(144, 0)) << 16);
        int end = cellSize << 16;
        int t = FixedMath2.fraction(0, 1250, cameraDrift);
        int shift = cameraShift;
        int y = offset + FixedMath2.mulFix16(t, end - offset) >> 16;
        hud.draw(graphics, shift, y);
    }

    private void computeBounds(Car actor, int[] bounds) {
        int hBase = track.getOffset(actor.getTrackIndex());
        int hAlt = actor.getLateral();
        Object placeholder = null;
        int[] offsets;
        if (actor.hasFlag(1)) {
            offsets = host.getRivalBounds(actor.getModel());
        } else {
            switch (actor.getKind()) {
                case 10:
                case 15:
                    offsets = tiltLimits;
                    break;
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                    offsets = midBounds;
                    break;
                default:
                    offsets = narrowBounds;
                    break;
            }
        }

        bounds[1] = hBase + offsets[1];
        bounds[3] = hBase + offsets[3];
        bounds[2] = hAlt + offsets[2];
        bounds[0] = hAlt + offsets[0];
    }

    private void startShake(int amount) {
        if (shakeTimer > 0) {
            return;
        }
        int min = Math.min(65536, Math.max(0, amount));
        shakeTimer = 32768;
        shakeOffset = FixedMath2.mulFix16(3276, min);
    }

    private void updateSteering(int dt) {
        Car player = this.player;
        int[] is;
        startIndex = FixedMath2.wrapAngle(FixedMath2.atan2((is = track.getFrame(player.getTrackIndex()))[0], is[2]));
        int base;
        int target = base = defaultSpeed;
        if (bonusActive) {
            target = 51472;
            int dir;
            if ((dir = player.getSteerDirection()) > 0) {
                target = -target;
            }
        }

        int delta = target - ammo;
        int limit;
        if (ammo != 0 && !bonusActive) {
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

        ammo += step;
        int pos = ammo + player.getHeadingOffset();
        savedIndex = FixedMath2.wrapAngle(startIndex + pos);
        if (endState == 0) {
            pitStopTimer = nearBucket(FixedMath2.wrapAngle(startIndex - savedIndex));
        }
    }

    public final void halt() {
        running = false;
    }

    private Car claimRacer(int kind, int slot, int x, int y) {
        Car result = null;
        int free = -1;

        int i;
        for (i = 0; i < itemPool.length; i++) {
            if (!itemPool[i].isActive()) {
                free = i;
                break;
            }
        }

        if (Car.isLimitedKind(kind) && bonusCount >= rankThreshold) {
            return null;
        }

        if (free != -1 && itemPool[free].activate(kind)) {
            result = itemPool[free];
            if (slot != -1) {
                result.setSlot(slot);
            }

            Car a2 = result;
            BaseWidget screen = this;
            if (a2.isPlayerControlled()) {
                Car a3 = a2;
                GameScene scene = (GameScene) screen;
                AppEngine atlas = screen.host;
                a3.setSprite(atlas.getPlayerSprite());
                a3.setAnimation(atlas.getPlayerAnimation());
                a3.setShadow(atlas.getPlayerShadow());
                a3.setColors(atlas.getPlayerColors());
            } else if (a2.hasFlag(1)) {
                Car a3 = a2;
                GameScene scene = (GameScene) screen;
                AppEngine atlas = screen.host;
                int index = a3.getModel();
                a3.setSprite(atlas.getRivalSprite(index));
                a3.setAnimation(atlas.getRivalAnimation(index));
                a3.setShadow(atlas.getRivalShadow(index));
                a3.setColors(atlas.getRivalColors(index));
            }

            result.setPosition(x, y);
            Car a3 = result;
            int i8 = kind;
            GameScene self = this;
            switch (i8) {
                case 4:
                    break;
                case 5:
                    a3.setState((short) 1);
                    break;
                default:
                    return result;
            }

            if (self.mode2 == 3) {
                self.flagBits |= 3;
            }
        }

        return result;
    }

    private final int randomDelay(int min, int max) {
        int delay;
        int result;
        return result = FixedMath2.mulFix16(
                delay = host.randomBetween(1500, 10000),
                gripLevel);
    }

    private final int randomRange(int min, int max) {
        int raw;
        int result;
        return result = FixedMath2.mulFix16(
                raw = host.randomBetween(min, max),
                gripLevel);
    }

    private final void updateRankings(int dt) {
        Car rankAhead = null;
        Car rankBehind = null;
        Car wallAhead = null;
        Car wallBehind = null;
        int minAhead = Integer.MAX_VALUE;
        int maxBehind = Integer.MIN_VALUE;
        int minWallAhead = Integer.MAX_VALUE;
        int maxWallBehind = Integer.MIN_VALUE;
        flipX = false;
        dirty = false;

        for (int idx = 0; idx < itemPool.length; idx++) {
            Car car0;
            if (!(car0 = itemPool[idx]).isActive()) {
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

            int after = car0.getTrackPosition();
            int keyBefore = before;
            Car car = car0;
            GameScene self = this;
            // Lap completed: either the position wrapped around or the boundary was reached
            if (bossPhase > 0 && car.isRacer() && !car.isFinished()
                    && ((self.flags & 1) != 0 && keyBefore > after
                    || (self.flags & 2) != 0 && after >= self.boundary)) {
                Car car2 = car;
                GameScene self2 = self;
                car2.markLap();
                int mode = self2.mode2;
                int laps = car2.getLap();
                Car playerCar = self2.player;
                int isPlayer = car2 == playerCar ? 1 : 0;
                if (mode == 2) {
                    int lapCopy = laps;
                    if (laps > 0) {
                        Car[] cellArr;
                        int slot = (cellArr = self2.cells).length - lapCopy;
                        if (car2.getRank() == slot - 1 && slot < cellArr.length) {
                            Car prevCell;
                            if ((prevCell = cellArr[lapCopy - 1]).isPlayerControlled()) {
                                self2.endState = 2;
                                self2.updateState();
                            } else {
                                prevCell.eliminate();
                                if (self2.bonusScale > 1) {
                                    TextBuffer buffer = AppEngine.obtainTextBuffer();
                                    self2.host.appendNumber(buffer, self2.bonusScale);
                                    AppEngine.append(buffer, " ");
                                    self2.host.appendString(buffer, 239);
                                    self2.moveSprite(buffer);
                                    AppEngine.releaseTextBuffer(buffer);
                                }
                            }
                        }
                    }
                }

                int nextLap;
                if ((nextLap = laps + 1) == 0) {
                    nextLap = 1;
                } else if (nextLap > self2.bossPhase) {
                    nextLap = self2.bossPhase;
                }

                if (mode != 0 && mode != 2 || laps > 0) {
                    car2.setTotalTime(car2.getTotalTime() + car2.getLapTime());
                }

                if (laps >= self2.bossPhase) {
                    car2.setFinished(true);
                }

                if (isPlayer != 0 && laps != 0) {
                    if (self2.bossTimer == -1 || car2.getLapTime() < self2.bossTimer) {
                        self2.bossTimer = car2.getLapTime();
                    }

                    if (mode == 0 || mode == 2) {
                        self2.bossX = nextLap == self2.bossPhase ? 1000 : 1500;
                        self2.bossY = car2.getLapTime();
                    }

                    if (car2.isFinished()) {
                        self2.armorValue = 0;
                        self2.resetState();
                        switch (mode) {
                            case 0:
                            case 1:
                                if (playerCar.getRank() != 0) {
                                    self2.endState = 2;
                                } else {
                                    self2.endState = 1;
                                }
                                break;
                            case 2:
                                self2.endState = 1;
                                break;
                            case 4:
                                if (self2.gridZ < self2.host.getTargetValue()) {
                                    self2.endState = 2;
                                    self2.updateState();
                                } else {
                                    self2.endState = 1;
                                    self2.updateState();
                                }
                                break;
                            case 6:
                                if (playerCar.getRank() == 0) {
                                    self2.endState = 1;
                                    self2.updateState();
                                } else {
                                    self2.endState = 2;
                                    self2.updateState();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (laps > 0) {
                    car2.setLapTime(0);
                }
            }

            if (keyBefore > after || (self.flags & 2) != 0) {
                car.wrapPosition();
            }

            if (!car0.isPlayerControlled()) {
                int pos;
                car0.setNearby(Math.abs(pos = car0.getRelativePosition()) < 655360);
                if (car0.hasFlag(4)) {
                    if (pos >= 0 && (pos < minAhead || rankAhead == null)) {
                        rankAhead = car0;
                        minAhead = pos;
                    } else if (pos < 0 && (pos > maxBehind || rankBehind == null)) {
                        rankBehind = car0;
                        maxBehind = pos;
                    }
                }

                if (car0.isRacer()) {
                    if (pos >= 0 && (pos < minWallAhead || wallAhead == null)) {
                        wallAhead = car0;
                        minWallAhead = pos;
                    } else if (pos < 0 && (pos > maxWallBehind || wallBehind == null)) {
                        wallBehind = car0;
                        maxWallBehind = pos;
                    }
                }

                if (car0.hasFlag(1)) {
                    if (pos > 0) {
                        if (Math.abs(pos - 655360) < 131072) {
                            flipX = true;
                        }
                    } else if (Math.abs(pos + 458752) < 131072) {
                        dirty = true;
                    }
                }
            }

            if (car0.isPlayerControlled()) {
                updateSteering(dt);
                if (mode2 == 3 && damage == bonusLevel && delay == 0) {
                    endState = 1;
                }
            }

            car0.setHit(false);
        }

        bannerSprite = rankAhead;
        arrowSprite = rankBehind;
        ahead = wallAhead;
        behind = wallBehind;
    }

    public final void incrementBonusCount() {
        bonusCount++;
    }

    public final void decrementBonusCount() {
        bonusCount--;
    }

    public final void incrementBonusScale() {
        bonusScale++;
    }

    public final void decrementBonusScale() {
        bonusScale--;
    }

    // Queues one event for each corner of the rectangle spanned by the two positions
    private void queueBounceEvents(int idxA, boolean flagA, int idxB, boolean flagB,
                                   int posA, int posB, int posC, int posD, int tag) {
        logEvent(idxA, true, posA, posC, tag);
        logEvent(idxB, true, posA, posD, tag);
        logEvent(idxB, true, posB, posC, tag);
        logEvent(idxA, true, posB, posD, tag);
    }

    private void logEvent(int idx, boolean flag, int a, int b, int tag) {
        if (cellCount >= 100) {
            return;
        }

        int slot = 99 - cellCount;
        int[] row;
        (row = entries[slot])[0] = idx;
        row[1] = flag ? 1 : 0;
        row[2] = a;
        row[3] = b;
        row[4] = 0;
        row[5] = 0;
        row[6] = 0;
        row[7] = 0;
        row[8] = 0;
        row[9] = tag;
        cellCount++;
    }

    // Walks the ring of entries backwards, filling in those that fall within the given range
    private void recordTrail(int axis, int group, int baseOffset, int minC, int maxC,
                             int kind, int limit, int[] bounds) {
        int start;
        int cursor = start = colIndex;
        int[][] rows;
        int[] row = (rows = entries)[start];
        int dimScale = heightMap[axis] << 15;
        int base = bounds[axis];
        int c1;
        if ((c1 = wrapDelta(limit, row[2])) < heightMap2[0]) {
            for (; c1 > minC && c1 <= maxC; c1 = wrapDelta(limit, (row = rows[cursor])[2])) {
                int i12;
                int scaled;
                row[7] = baseOffset + (FixedMath2.mulFix16(
                        scaled = FixedMath2.mulFix16(
                                i12 = row[3],
                                dimScale),
                        52428) >> 16) + base;
                row[8] = group;
                row[6] = c1;
                row[5] = kind;
                row[4] = axis;
                if (--cursor < 0) {
                    cursor += 100;
                }

                if (start == cursor) {
                    break;
                }
            }
        }

        colIndex = cursor;
    }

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

    private void sortOrderedRacers() {
        Car[] cells;
        int length = (cells = this.cells).length;
        int sorted = 0;
        int end = length - 1;

        while (sorted == 0) {
            sorted = 1;

            for (int idx = 0; idx < end; idx++) {
                int key = cells[idx].getTrackPosition();
                int nextKey = cells[idx + 1].getTrackPosition();
                int lap = cells[idx].getLap();
                int nextLap = cells[idx + 1].getLap();
                int keyB = nextKey;
                int lapB = nextLap;
                int keyA = key;
                int lapA = lap;
                GameScene self = this;
                int swap;
                if ((flags & 1) != 0) {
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
                    Car tmp = cells[idx];
                    cells[idx] = cells[idx + 1];
                    cells[idx + 1] = tmp;
                    sorted = 0;
                }
            }

            end--;
        }

        int before = player.getRank();

        for (int index = 0; index < length; index++) {
            cells[index].setRank(length - index - 1);
        }

        if (before != player.getRank()) {
            setFlag(bandIndex);
        }
    }
}
