/*
 * Runs one pseudo-3D race of four cars over a track built from fixed-length segments, using 16.16
 * fixed point throughout. load reads each segment's curve and height and builds four
 * StageController cars, with car 0 as the player. update is called each frame with elapsed
 * milliseconds and moves through three phases: countdown, racing (move, collide, rank, time laps)
 * and results. paint projects the VIEW segments ahead of the player into screen rows and reuses
 * those rows to place roadside objects and rivals. handleKeys stores input that the next update
 * and paint read, and the pause menu overrides phases 0 and 1.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class RaceGame extends LoadingScreen
{
    /**
     * Segment length of 5.0 in 16.16; distances, lapLength and the road projection are all
     * measured in it.
     */
    private static final int SEGMENT = 5 << 16;
    /**
     * Segments projected ahead of the player, and the size of the rowX, rowY and rowHalfWidth
     * caches that paint fills and then reuses.
     */
    private static final int VIEW = 40;
    private static final int RACERS = 4;
    /**
     * CAR_LENGTH (4.0 along the track) and CAR_WIDTH (22938, about 0.35 in lane units) form the
     * overlap box used by collide.
     */
    private static final int CAR_LENGTH = 4 << 16;
    private static final int CAR_WIDTH = 22938;
    private static final int CAR = 241;
    private static final int TURN = 289;
    private static final int CHEVRON = 301;
    private static final int OBJECT = 317;
    private static final int SKYLINE = 341;
    private static final int BACKFIRE = 344;
    private static final int NITRO = 345;
    private GameCanvasView view;
    /**
     * Sprite-group bitmask built in load from fixed bits, the scenery value and one bit per racer
     * model; reset unloads the same mask.
     */
    private long groups;
    /**
     * Tier of the last event found using the selected track; it raises rival power and selects the
     * race music (3 + organiser).
     */
    private int organiser;
    private int scenery;
    private int laps;
    /**
     * curves holds one curve value per segment, and heights holds the cumulative 16.16 height at
     * each segment's start.
     */
    private byte[] curves;
    private int[] heights;
    private int lapLength;
    StageController[] cars;
    private byte[] models;
    /**
     * Total distance per racer since the start, never wrapped per lap, so distance / lapLength
     * gives completed laps.
     */
    private int[] distance;
    /**
     * Lateral offset per racer, where ±65536 is the road edge; the player beyond that is off-road,
     * and beyond ±98304 is clamped back with a hit.
     */
    private int[] lanes;
    /**
     * raceTime at which each racer reached laps * lapLength, or 0 while it is still racing.
     */
    private int[] finishTimes;
    /**
     * 0 is countdown, 1 is racing and 2 is results.
     */
    int phase;
    /**
     * Milliseconds since the race screen started updating, including the countdown.
     */
    private int clock;
    /**
     * Race time in 16.16 seconds, accumulated only while racing.
     */
    private int raceTime;
    private int lapStart;
    private int bestLap;
    private int topSpeed;
    /**
     * Remaining boost in 16.16 seconds, drained by elapsed time while boosted.
     */
    private int nitro;
    /**
     * Milliseconds left to show the backfire sprite.
     */
    int backfire;
    /**
     * Milliseconds until a hit may vibrate again.
     */
    private int crashCooldown;
    /**
     * Player's zero-based rank.
     */
    int position;
    boolean menu;
    private byte choice;
    private int keys;
    private int softKey;
    private int skyScroll;
    private int[] rowX = new int[VIEW];
    private int[] rowY = new int[VIEW];
    private int[] rowHalfWidth = new int[VIEW];
    private byte[] slash;

    RaceGame()
    {
        view = GameCanvasView.getInstance();
    }

    protected final void load()
    {
        // The last tier containing an event on this track wins, because later matches overwrite
        // organiser.
        int track = view.getSelectedTrack();
        for (byte tier = 0; tier < view.getTierCount(); tier++)
        {
            for (byte event = 0; event < view.getEventCount(tier); event++)
            {
                if (view.getEventTrack(tier, event) == track)
                {
                    organiser = tier;
                }
            }
        }
        try
        {
            // Track file layout: a section count byte, then three bytes per section giving segment
            // count, curve and height step.
            DataInputStream in = new DataInputStream(view.getResources().openStream(267 + track));
            byte[][] sections = new byte[in.readByte()][3];
            int count = 0;
            for (int i = 0; i < sections.length; i++)
            {
                in.readFully(sections[i]);
                count += sections[i][0];
            }
            in.close();
            curves = new byte[count];
            heights = new int[count];
            count = 0;
            int height = 0;
            // Sections expand into one entry per segment, with height accumulating. For example,
            // section {3, 2, 1} yields curves 2, 2, 2 and heights 0, 4096, 8192, because the step
            // is shifted left 12 bits (1/16 unit).
            for (int i = 0; i < sections.length; i++)
            {
                for (int s = 0; s < sections[i][0]; s++)
                {
                    curves[count] = sections[i][1];
                    heights[count++] = height;
                    height += sections[i][2] << 12;
                }
            }
            lapLength = count * SEGMENT;
        }
        catch (Exception e)
        {
        }
        byte car = view.getRaceCar();
        cars = new StageController[RACERS];
        models = new byte[RACERS];
        distance = new int[RACERS];
        lanes = new int[RACERS];
        finishTimes = new int[RACERS];
        scenery = view.getTrackScenery(track) >> 7;
        laps = view.getTrackLaps(track);
        groups = 0x0800000000000000L | 0x200L | view.getTrackScenery(track);
        for (int i = 0; i < RACERS; i++)
        {
            StageController c = new StageController(this);
            c.setGearCount(view.getGearCount());
            c.rates = view.getGearRates();
            c.setMinSpeeds(view.getGearFloors());
            c.setTopSpeeds(view.getGearCeilings());
            c.autoShift = true;
            if (i > 0)
            {
                // Rival power is 0.85, plus 0.05 per organiser tier and difficulty level, plus
                // 0.025 per grid slot. For example, tier 1, difficulty 2 and car 3 give 55705 +
                // 9831 + 4914 = 70450, about 1.07.
                c.powerFactor = 55705 + (organiser + view.getDifficulty()) * 3277 + i * 1638;
                // Rival i starts 6*i units ahead in alternating lanes of ±0.4, which leaves the
                // player at distance 0 in last place, matching position = RACERS - 1.
                distance[i] = i * 6 << 16;
                lanes[i] = (i & 1) == 0 ? 26214 : -26214;
            }
            c.setGear((byte)0);
            cars[i] = c;
            // Rival models continue cyclically from the player's chosen car.
            models[i] = (byte)((car + i) % view.getCarCount());
            groups |= 1L << models[i];
        }
        cars[0].state = 1;
        position = RACERS - 1;
        // Starting boost is 3.0 seconds scaled by the nitro factor.
        nitro = FixedMath2.mulFix16(3 << 16, view.getNitroFactor());
        slash = view.getString(100).getBytes();
        view.recordResults(null);
        view.loadSpriteGroups(groups);
        view.setSoftKeys(6, 0);
    }

    public final void paint(Graphics g)
    {
        int w = view.getWidth();
        int h = view.getHeight();
        Skin skin = view.spriteBank;
        // The horizon sits at 3/8 of the screen height. Sky and ground are flat fills, and the
        // road is drawn over the ground.
        int horizon = h * 3 >> 3;
        skin.setColor(g, 31);
        g.fillRect(0, 0, w, horizon);
        skin.setColor(g, 33);
        g.fillRect(0, horizon, w, h - horizon);
        int sky = skin.getFrameWidth(SKYLINE + scenery, 0);
        // Sky tiles start one tile width left of skyScroll modulo the tile width, so the strip
        // stays covered even when skyScroll is negative.
        for (int x = skyScroll % sky - sky; x < w; x += sky)
        {
            skin.drawSprite(g, SKYLINE + scenery, 0, x, horizon);
        }
        // The position within the current lap is split into a segment index and an offset into
        // that segment.
        int base = distance[0] % lapLength;
        int segment = base / SEGMENT;
        int part = base % SEGMENT;
        // Camera height is interpolated between this segment and the next (wrapping at the lap
        // end), then raised 3.0 units.
        int camY = heights[segment] + FixedMath2.mulFix16(heights[(segment + 1) % curves.length] - heights[segment], FixedMath2.divFix16(part, SEGMENT)) + (3 << 16);
        int focal = w * 3 >> 2;
        int roadX = 0;
        int roadDx = 0;
        int lastY = h;
        int lastX = w >> 1;
        int lastW = w * 2;
        // Near to far. roadDx accumulates curve values and roadX accumulates roadDx, so a constant
        // curve bends the road progressively more with distance.
        for (int n = 1; n < VIEW; n++)
        {
            int seg = (segment + n) % curves.length;
            // Depth ahead in 8.8 fixed point. Rows closer than 1.0 unit get rowY = h + 1, so the
            // sprite pass skips them.
            int z = (n * SEGMENT - part) >> 8;
            roadDx += curves[seg] << 11;
            roadX += roadDx;
            if (z < 256)
            {
                rowY[n] = h + 1;
                continue;
            }
            // Perspective divide. A 16.16 value times focal over 8.8 depth, shifted 8, gives
            // pixels. The lane is scaled by 5 to match the road half-width of 5.0.
            int x = (w >> 1) + (int)((long)(roadX - lanes[0] * 5) * focal / z >> 8);
            int y = horizon + (int)((long)(camY - heights[seg]) * focal / z >> 8);
            int half = (5 << 16) * focal / z >> 8;
            rowX[n] = x;
            rowY[n] = y;
            rowHalfWidth[n] = half;
            // A row is drawn only when it rises above the last drawn row. Rows behind a crest are
            // therefore hidden while their positions stay cached.
            if (y < lastY)
            {
                // Light and dark stripes alternate every 3 segments.
                boolean light = ((segment + n) / 3 & 1) == 0;
                skin.setColor(g, light ? 32 : 33);
                g.fillRect(0, y, w, lastY - y);
                skin.setColor(g, light ? 34 : 35);
                // The verge is drawn 9/8 as wide as the road, and the centre line is 1/32 as wide,
                // on light segments only.
                fillTrapezoid(g, lastX, lastY, lastW * 9 >> 3, x, y, half * 9 >> 3);
                skin.setColor(g, light ? 36 : 37);
                fillTrapezoid(g, lastX, lastY, lastW, x, y, half);
                if (light)
                {
                    skin.setColor(g, 38);
                    fillTrapezoid(g, lastX, lastY, lastW >> 5, x, y, half >> 5);
                }
                lastX = x;
                lastY = y;
                lastW = half;
            }
        }
        // Far to near, so nearer sprites overwrite farther ones.
        for (int n = VIEW - 1; n > 0; n--)
        {
            int seg = (segment + n) % curves.length;
            // Every 6th segment gets roadside objects. A positive curve swaps the left object for
            // a chevron and a negative curve swaps the right one.
            if (seg % 6 == 0 && rowY[n] <= h)
            {
                int size = sizeOf(rowHalfWidth[n] * 3 / 5, skin.getFrameWidth(OBJECT, 0));
                int left = curves[seg] > 0 ? CHEVRON + 8 + size : OBJECT + scenery * 8 + size;
                int right = curves[seg] < 0 ? CHEVRON + size : OBJECT + scenery * 8 + size;
                skin.drawSprite(g, left, 0, rowX[n] - rowHalfWidth[n] * 3 / 2, rowY[n]);
                skin.drawSprite(g, right, 0, rowX[n] + rowHalfWidth[n] * 3 / 2, rowY[n]);
            }
            for (int i = 1; i < RACERS; i++)
            {
                int ahead = distance[i] - distance[0];
                // A rival is drawn in row n when its lead over the player falls in [(n-1)*SEGMENT,
                // n*SEGMENT), so rivals behind the player or beyond VIEW are not drawn.
                if (ahead >= (n - 1) * SEGMENT && ahead < n * SEGMENT && rowY[n] <= h)
                {
                    int anim = CAR + models[i] * 8;
                    skin.drawSprite(g, anim + sizeOf(rowHalfWidth[n] * 2 / 5, skin.getFrameWidth(anim, 0)), 0, rowX[n] + FixedMath2.mulFix16(lanes[i], rowHalfWidth[n]), rowY[n]);
                }
            }
        }
        if (backfire > 0)
        {
            skin.drawSprite(g, BACKFIRE, 0, w >> 1, h - 20);
        }
        if (cars[0].isBoosted())
        {
            skin.drawSprite(g, NITRO, 0, w >> 1, h - 20);
        }
        // Held steering bits select the turn frames, and no steering selects the straight frame.
        int anim = (keys & 0x8010) != 0 ? TURN + 6 + models[0] : (keys & 0x10040) != 0 ? TURN + models[0] : CAR + models[0] * 8;
        skin.drawSprite(g, anim, 0, w >> 1, h - 24);
        drawHud(g, w, h);
    }

    private static int sizeOf(int width, int full)
    {
        // Maps on-screen width to a size frame offset from 0 (largest) to 7. For example, width 30
        // against a full width of 40 gives 8 - 6 = 2.
        int size = 8 - width * 8 / full;
        return size < 0 ? 0 : size > 7 ? 7 : size;
    }

    private static void fillTrapezoid(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2)
    {
        // Two triangles cover the quad between a horizontal span of half-width w1 centred at (x1,
        // y1) and one of half-width w2 centred at (x2, y2).
        g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
        g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
    }

    private void drawHud(Graphics g, int w, int h)
    {
        Font2 font = view.getFont(1);
        Font2 big = view.getFont(3);
        GameCanvasView.drawLines(g, new byte[][] {GameCanvasView.digitsOf(position + 1), slash, GameCanvasView.digitsOf(RACERS)}, big, 2, 2, 20);
        // The displayed lap is clamped to laps, because distance keeps growing after the player
        // finishes.
        int lap = distance[0] / lapLength + 1;
        GameCanvasView.drawLines(g, new byte[][] {GameCanvasView.digitsOf(lap > laps ? laps : lap), slash, GameCanvasView.digitsOf(laps)}, font, 2, 2 + big.getHeight(), 20);
        GameCanvasView.drawLines(g, GameCanvasView.formatTime(raceTime), font, w - 2, 2, 24);
        int speed = cars[0].speed >> 16;
        GameCanvasView.drawLines(g, new byte[][] {GameCanvasView.digitsOf(speed), GameCanvasView.speedUnit}, font, w - 2, h - 30, 40);
        GameCanvasView.drawLine(g, GameCanvasView.digitsOf(cars[0].getGear() + 1), big, w - 2, h - 30 - font.getHeight(), 40);
        view.spriteBank.setColor(g, 30);
        // Nitro bar width is (nitro >> 12) * 2. A full 3.0 is 196608 >> 12 = 48, giving 96 pixels.
        g.fillRect(2, h - 32, (nitro >> 12) * 2, 4);
        if (phase == 0)
        {
            for (int i = 0; i < 3; i++)
            {
                // Countdown light i turns on once clock reaches i * 1000 ms.
                view.spriteBank.setColor(g, clock >= 3000 ? 39 : clock >= i * 1000 ? 40 : 0);
                g.fillArc((w >> 1) - 27 + i * 18, h >> 3, 14, 14, 0, 360);
            }
        }
        else if (phase == 2)
        {
            view.drawString(g, 102, big, w >> 1, h >> 2, 17);
            // Shows the finish time at the player's rank, which finishRace stored through
            // setFinishPosition and recordResults.
            GameCanvasView.drawLines(g, GameCanvasView.formatTime(view.getFinishTimes()[position]), big, w >> 1, (h >> 2) + big.getHeight() + 4, 17);
        }
        if (menu)
        {
            view.drawList(g, 0, h >> 2, new short[] {20, 101, 24}, choice);
        }
        view.drawSoftKeys(g);
    }

    public final void resume()
    {
        // Resuming the app always brings up the pause menu.
        pause();
    }

    private void pause()
    {
        // There is no menu once results are shown. Pausing also cuts boost and stops all sound,
        // which onMenu restarts on continue.
        if (phase < 2)
        {
            menu = true;
            choice = 0;
            cars[0].setBoost(false);
            view.getSoundPlayer().stopAll();
            view.setSoftKeys(1, 7);
        }
    }

    public final void reset()
    {
        view.getSoundPlayer().stopAll();
        view.unloadSpriteGroups(groups);
    }

    public final void handleKeys(int keys, int softKey)
    {
        this.keys = keys;
        this.softKey = softKey;
    }

    public final void update(int dt)
    {
        // Nothing runs until the LoadingScreen reports ready, because load must have filled the
        // track and cars first.
        if (!isReady())
        {
            return;
        }
        view.pollKeys();
        if (menu)
        {
            onMenu();
            return;
        }
        if (phase == 2)
        {
            // In results, any soft key or select bit leaves to the event list or quick race,
            // depending on the race type.
            if (softKey != 0 || (keys & 0x1020) != 0)
            {
                GameCanvasView.clearAllKeyFlags();
                view.clearSoftKeys();
                view.switchScreen(0, view.isCareerRace() ? TitleScreen.EVENTS : TitleScreen.QUICK);
            }
            return;
        }
        if (softKey != 0)
        {
            GameCanvasView.clearAllKeyFlags();
            view.clearSoftKeys();
            pause();
            return;
        }
        int before = clock;
        clock += dt;
        if (phase == 0)
        {
            if (clock >= 3000)
            {
                play(1);
                phase = 1;
            }
            else if (before / 1000 != clock / 1000 || before == 0)
            {
                play(0);
            }
            return;
        }
        // Race music starts one second after the green light.
        if (before < 4000 && clock >= 4000)
        {
            play(3 + organiser);
        }
        // Milliseconds become 16.16 seconds; for example, dt = 50 gives 3276.
        int ticks = (dt << 16) / 1000;
        raceTime += ticks;
        backfire -= dt;
        crashCooldown -= dt;
        drive(ticks);
        int was = distance[0];
        for (int i = 0; i < RACERS; i++)
        {
            StageController c = cars[i];
            if (i > 0)
            {
                c.accelerating = true;
            }
            c.advance(ticks);
            // Distance gained is speed × seconds × 10/36. For example, speed 100.0 over 3276 ticks
            // gives 327600 × 10 / 36 = 91000, about 1.39 units.
            distance[i] += FixedMath2.mulFix16(c.speed, ticks) * 10 / 36;
            if (finishTimes[i] == 0 && distance[i] >= laps * lapLength)
            {
                finishTimes[i] = raceTime;
            }
        }
        collide();
        // Rank counts only rivals strictly ahead, so a tie keeps the player in front.
        position = 0;
        boolean othersDone = true;
        for (int i = 1; i < RACERS; i++)
        {
            if (distance[i] > distance[0])
            {
                position++;
            }
            othersDone &= finishTimes[i] > 0;
        }
        // Comparing completed laps before and after this step detects a line crossing. The best
        // lap is taken from the time since the previous crossing.
        if (distance[0] / lapLength > was / lapLength)
        {
            if (bestLap == 0 || raceTime - lapStart < bestLap)
            {
                bestLap = raceTime - lapStart;
            }
            lapStart = raceTime;
        }
        if (cars[0].speed > topSpeed)
        {
            topSpeed = cars[0].speed;
        }
        // The race ends when the player finishes or when every rival has finished.
        if (finishTimes[0] > 0 || othersDone)
        {
            finishRace();
        }
    }

    private void drive(int ticks)
    {
        StageController p = cars[0];
        boolean throttle = (keys & 0x2004) != 0;
        boolean brake = (keys & 0x4100) != 0;
        // Off-road, throttle is cut while the player is above half of top-gear speed, which caps
        // off-road speed.
        boolean offRoad = lanes[0] > 65536 || lanes[0] < -65536;
        p.accelerating = throttle && !(offRoad && p.speed > p.getTopGearSpeed() >> 1);
        p.braking = brake;
        p.coasting = !p.accelerating && !brake;
        p.setBoost((keys & 0x1020) != 0 && nitro > 0);
        if (p.isBoosted())
        {
            nitro -= ticks;
        }
        int ratio = p.getSpeedRatio();
        // Steering rate is 4 × the speed ratio in lane units per second, capped at 2.0 from ratio
        // 0.5 up. For example, ratio 0.25 steers 1.0 per second.
        int steer = FixedMath2.mulFix16(ratio < 32768 ? ratio << 2 : 131072, ticks);
        if ((keys & 0x8010) != 0)
        {
            lanes[0] -= steer;
        }
        if ((keys & 0x10040) != 0)
        {
            lanes[0] += steer;
        }
        int seg = distance[0] % lapLength / SEGMENT;
        // Curves push the player outward in proportion to curve × ratio², scaled by (2.0 −
        // handling) and elapsed time, then quartered, so better handling resists drift.
        lanes[0] -= FixedMath2.mulFix16(curves[seg] * FixedMath2.mulFix16(ratio, ratio), FixedMath2.mulFix16(ticks, 131072 - view.getRaceHandling())) >> 2;
        skyScroll += curves[seg] * ratio >> 14;
        // Past ±1.5, the player is snapped back to the road edge and slowed by a hit.
        if (lanes[0] > 98304 || lanes[0] < -98304)
        {
            lanes[0] = lanes[0] > 0 ? 65536 : -65536;
            hit(p);
        }
    }

    private void collide()
    {
        for (int i = 1; i < RACERS; i++)
        {
            int ahead = distance[i] - distance[0];
            int side = lanes[i] - lanes[0];
            // Overlap means less than one car length apart along the track and less than one car
            // width across it.
            if (ahead > -CAR_LENGTH && ahead < CAR_LENGTH && side > -CAR_WIDTH && side < CAR_WIDTH)
            {
                // The car behind is the one slowed. The player is then pushed to exactly one car
                // width beside the rival, on the side it came from.
                hit(ahead > 0 ? cars[0] : cars[i]);
                lanes[0] = side > 0 ? lanes[i] - CAR_WIDTH : lanes[i] + CAR_WIDTH;
            }
        }
    }

    private void hit(StageController c)
    {
        // Every hit cuts speed to 45875/65536 (about 70%). Vibration fires at most once per 1000
        // ms cooldown.
        c.speed = FixedMath2.mulFix16(c.speed, 45875);
        if (crashCooldown <= 0)
        {
            crashCooldown = 1000;
            view.vibrate(200);
        }
    }

    private void finishRace()
    {
        Keyframe[] results = new Keyframe[RACERS];
        Keyframe mine = null;
        for (int i = 0; i < RACERS; i++)
        {
            Keyframe k = new Keyframe();
            k.time = finishTimes[i];
            if (k.time == 0)
            {
                // Unfinished racers get a projected time from remaining distance over current
                // speed, with a floor of 10.0. 18204 (about 10/36) applies the same conversion
                // update uses for distance.
                int speed = FixedMath2.mulFix16(Math.max(cars[i].speed, 10 << 16), 18204);
                k.time = raceTime + FixedMath2.divFix16(laps * lapLength - distance[i], speed);
            }
            int at = i;
            // Insertion sort by time. The strict comparison keeps earlier indices ahead on ties,
            // so the player wins tied times.
            while (at > 0 && results[at - 1].time > k.time)
            {
                results[at] = results[at - 1];
                at--;
            }
            results[at] = k;
            if (i == 0)
            {
                mine = k;
            }
        }
        // The player's rank is found by identity of its Keyframe in the sorted array.
        for (position = 0; results[position] != mine; position++)
        {
        }
        view.setFinishPosition(position);
        view.recordResults(results);
        // Record stats are saved only when the player actually crossed the line, not for projected
        // times.
        if (finishTimes[0] > 0)
        {
            view.recordRaceTime(finishTimes[0]);
            view.recordLapTime(bestLap);
            view.recordTopSpeed(topSpeed >> 16);
        }
        view.saveGameData();
        view.getSoundPlayer().stopAll();
        view.setSoftKeys(1, 0);
        phase = 2;
    }

    private void onMenu()
    {
        // Each up or down press moves one step through the three entries; clearing the flags stops
        // a held key from repeating.
        if ((keys & 0x2004) != 0 && choice > 0)
        {
            choice--;
            GameCanvasView.clearKeyFlags(0x2004);
        }
        else if ((keys & 0x4100) != 0 && choice < 2)
        {
            choice++;
            GameCanvasView.clearKeyFlags(0x4100);
        }
        else if (softKey == 7)
        {
            choice = 0;
            // Soft key 7 selects continue by faking the select bit, which the check below then
            // acts on.
            keys = 0x1000;
        }
        if (softKey == 1 || (keys & 0x1020) != 0)
        {
            GameCanvasView.clearKeyFlags(0x1020);
            view.clearSoftKeys();
            if (choice == 0)
            {
                menu = false;
                view.setSoftKeys(6, 0);
                // Continuing restarts the music that pause stopped, but only if it had already
                // begun.
                if (phase == 1 && clock >= 4000)
                {
                    play(3 + organiser);
                }
            }
            else if (choice == 1)
            {
                view.restartRace();
            }
            else
            {
                view.switchScreen(0, view.isCareerRace() ? TitleScreen.EVENTS : TitleScreen.QUICK);
            }
        }
    }

    private void play(int sound)
    {
        if (!view.isSoundOn())
        {
            return;
        }
        SoundPlayer sounds = view.getSoundPlayer();
        // Releasing every player first is needed because SoundPlayer prepares only one sound at a
        // time.
        sounds.releaseAll();
        sounds.prepareSound(sound, 100);
        sounds.playSound(sound);
    }

    public final void onGearUp()
    {
        // The backfire sprite shows for 300 ms after a gear up and 150 ms after a gear down,
        // counted down in update.
        backfire = 300;
    }

    public final void onGearDown()
    {
        backfire = 150;
    }
}
