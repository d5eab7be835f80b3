/*
 * Models one pooled car or roadside object of a race scene. The constructor reserves a slot on the
 * scene's PathCurve once, and activate and deactivate reuse the object across entries while
 * keeping the scene's traffic, racer and chaser counts in step. Each update runs down the action
 * and airborne timers, then lets objects with flag 16 stop there. Vehicles are driven by
 * drivePlayer (kind 0) or driveAi, get a gear picked from their speed, and move their slot by
 * speed times frame time. KIND_FLAGS decides most behaviour: bit 1 loads car data in setModel, and
 * bit 4 lets a rival start the slipstream and join the chasers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A car or roadside object of the race: the player, rivals, traffic, pickups and obstacles.
 * Its place on the track is a slot of the scene's PathCurve; speeds are units per second (16.16).
 */
final class Car {
    // flag bits by kind: 1 vehicle, 2 traffic, 4 rival, 8 on the progress bar, 16 roadside object,
    // 2097152 rank marker, 8388608 heavy, 16777216 hard push
    private static final int[] KIND_FLAGS = {1, 1 | 4 | 2097152, 0, 1 | 4 | 8 | 2097152, 16, 16, 0, 1 | 2,
            1 | 2 | 8388608, 1 | 8 | 16777216, 16, 16, 16, 16, 16, 16, 16, 16, 16};

    private final GameScene scene;
    private final AppEngine host;
    private final PathCurve track;
    /**
     * Slot of this car in the shared PathCurve. It is taken once in the constructor and kept
     * through every activation, so a reused car never adds another slot.
     */
    private final int slot;
    private boolean active;
    private int kind;
    private int model;
    private int flags;
    /**
     * Stays -1 until setIndex gives the car a place; the short cast keeps only the low 16 bits.
     */
    private short index = -1;
    /**
     * Sideways offset from the road centre. Positive values draw the car mirrored, and
     * resetLateralLimits bounds it to ±98304 (±1.5).
     */
    private int lateral;
    private int lateralVelocity;
    private int lateralMin;
    private int lateralMax;
    /**
     * Lateral value driveAi steers toward at a capped rate. Collisions and the front and side
     * targets set it, and driveAi clamps it to ±58982 each frame.
     */
    private int laneTarget;
    /**
     * Sideways shove gathered by pushSideways. driveAi adds it to lateral each frame and wears it
     * down toward zero.
     */
    private int sidePush;
    private int speed;
    /**
     * Speed the AI aims for before skill scales it. Traffic draws it at random, kind 1 gets a
     * fixed value, kind 3 takes its model's top speed, and pacing overrides it.
     */
    private int cruiseSpeed;
    /**
     * Multiplier on cruiseSpeed in driveAi; 65536 is 1.0, so the car drives at its full cruise
     * speed.
     */
    private int skill = 65536;
    private int acceleration;
    private int gear;
    private int[] gearSpeeds;
    private int[] gearRatios;
    private int power;
    private int grip;
    private int brake;
    private int weight;
    private int boostFactor;
    /**
     * Extra top speed while boosting with the scene's free boost. drivePlayer drains it, and at
     * zero the boost ends.
     */
    private int driftBoost;
    private boolean accelerating;
    private boolean braking;
    private boolean boosting;
    private boolean colliding;
    private boolean nearby;
    private boolean removed;
    private boolean collected;
    private boolean pacing;
    /**
     * Action code from setPose. update sets it back to 0 when a positive actionTimer runs out.
     */
    private int state;
    private int direction;
    /**
     * Milliseconds left in the current action; update counts it down by dt.
     */
    private int actionTimer;
    private int headingOffset;
    /**
     * Height above the road. setHitState launches the car with climb 262144, and update subtracts
     * a constant 1310720 per time unit from climb until altitude is back to 0.
     */
    private int altitude;
    private int climb;
    private int hitState;
    /**
     * Milliseconds of the offroad chase still to run; while it is above 0, the car also ignores
     * its front target for overtaking.
     */
    private int chaseTimer;
    private int health;
    private int behavior;
    private int lap;
    private int lapTime;
    private int totalTime;
    private int rank;
    private boolean finished;
    /**
     * Track position at the end of the previous wrap check. wrapPosition compares against it to
     * see whether the offset went round.
     */
    private int lastPosition;
    private Car frontTarget;
    private Car sideTarget;
    private int nearbyTime;
    private int screenX;
    private int screenY;
    private int depth;
    private int clipHeight;
    private Audio sprite;
    private int shadow = -1;
    private int detail = -1;
    private int width;
    private int length;

    /**
     * Runs once per pooled car. activate later resets every other field but never takes a new
     * slot.
     */
    Car(GameScene scene) {
        this.scene = scene;
        this.host = scene.host;
        this.track = scene.getTrack();
        this.slot = track.addSlot();
    }

    /**
     * True when a is ahead of b, measured the short way round the loop.
     */
    public static boolean isAhead(Car a, Car b) {
        return b.distanceTo(a) > 0;
    }

    /**
     * True when a is behind b: the distance from a to b is positive.
     */
    public static boolean isBehind(Car a, Car b) {
        return a.distanceTo(b) > 0;
    }

    public static boolean isTrafficKind(int kind) {
        return kind == 7 || kind == 8;
    }

    // Takes this pooled car into the race as the given kind.
    public final boolean activate(int kind) {
        // A kind outside the table returns false and leaves all fields and scene counts as they
        // were.
        if (kind < 0 || kind >= KIND_FLAGS.length) {
            return false;
        }
        this.kind = kind;
        flags = KIND_FLAGS[kind];
        active = true;
        removed = false;
        collected = false;
        pacing = false;
        finished = false;
        frontTarget = null;
        sideTarget = null;
        speed = 0;
        gear = 0;
        lateralVelocity = 0;
        sidePush = 0;
        state = 0;
        actionTimer = 0;
        headingOffset = 0;
        altitude = 0;
        climb = 0;
        hitState = 0;
        chaseTimer = 0;
        health = 255;
        // The same track flag bit 2 that wrapPosition uses decides the start lap: 0 on such
        // tracks, -1 on all others.
        lap = (scene.getTrackFlags() & 2) != 0 ? 0 : -1;
        lapTime = 0;
        totalTime = 0;
        nearbyTime = 0;
        accelerating = false;
        braking = false;
        boosting = false;
        driftBoost = 0;
        skill = 65536;
        sprite = null;
        shadow = -1;
        detail = -1;
        resetLateralLimits();
        // Runs after flags is set, because setModel reads flag bit 1 to decide whether to load car
        // data. The player gets the selected car, and every other kind gets model 0.
        setModel(kind == 0 ? host.getSelectedCar() : 0);
        if (kind == 7 || kind == 8) {
            // Traffic cruises at a random speed between 196608 and 393216 (3.0 and 6.0), so
            // traffic cars drift apart.
            cruiseSpeed = host.randomInt(196608, 393216);
        } else if (kind == 1) {
            cruiseSpeed = 589824;
        }
        // Rival behaviour 1 is only chosen for kind 3 when the event's difficulty is above 1.
        behavior = kind == 3 && host.getCurrentEventDifficulty() > 1 ? 1 : 0;
        // deactivate undoes these two counts using the same tests, so each activation is matched
        // by one decrement.
        if (isTrafficKind(kind)) {
            scene.incrementTrafficCount();
        }
        if (isRacer()) {
            scene.incrementRacersLeft();
        }
        return true;
    }

    public final void deactivate() {
        if (!active) {
            return;
        }
        if (isTrafficKind(kind)) {
            scene.decrementTrafficCount();
        }
        // A removed racer is skipped here because eliminate already took it off racersLeft.
        if (isRacer() && !removed) {
            scene.decrementRacersLeft();
        }
        // Takes the car out of the scene's chaser list, so that list never holds an inactive car.
        if (isChaser()) {
            scene.removeChaser(this);
        }
        active = false;
    }

    public final boolean isActive() {
        return active;
    }

    // Readies the player's car with the car data the event started with.
    public final void prepare() {
        // Overwrites the model data from setModel with the host's current values for the player's
        // car. It also supplies brake, grip, weight and boostFactor, which drivePlayer needs and
        // only this method sets, so it must run before the player's first update.
        gearSpeeds = host.getGearSpeeds();
        gearRatios = host.getGearRatios();
        power = host.getPower();
        grip = host.getGrip();
        brake = host.getBrake();
        weight = host.getWeight();
        boostFactor = host.getBoostFactor();
        lastPosition = getTrackPosition();
    }

    public final void setModel(int model) {
        this.model = model;
        // Only vehicles (flag bit 1) read car data. Objects get a fixed footprint of 45875 (0.7)
        // both ways.
        if ((flags & 1) != 0) {
            gearSpeeds = host.getCarGearSpeeds(model);
            gearRatios = host.getCarGearRatios(model);
            power = host.getCarPower(model);
            width = host.getCarWidth(model);
            length = host.getCarHeight(model);
            if (kind == 3) {
                // A rival aims for the top speed of its last gear.
                cruiseSpeed = getGearTopSpeed(gearSpeeds.length - 1);
            }
        } else {
            width = 45875;
            length = 45875;
        }
    }

    public final int getModel() {
        return model;
    }

    public final int getKind() {
        return kind;
    }

    public final void setIndex(int index) {
        this.index = (short) index;
    }

    public final short getIndex() {
        return index;
    }

    public final void setPosition(int trackPosition, int lateral) {
        setTrackPosition(trackPosition);
        this.lateral = lateral;
        // Resetting laneTarget keeps the AI from steering back to its old lane. Resetting
        // lastPosition keeps wrapPosition from reading the jump as a wrap.
        laneTarget = lateral;
        lastPosition = getTrackPosition();
    }

    public final int getSlot() {
        return slot;
    }

    public final PathCurve getTrack() {
        return track;
    }

    public final int getTrackPosition() {
        return track.getOffset(slot);
    }

    public final void setTrackPosition(int trackPosition) {
        track.setOffset(slot, trackPosition);
    }

    public final int getSegment() {
        return track.findSegment(getTrackPosition());
    }

    public final int getCurve() {
        return track.getCurve(getSegment());
    }

    // Track distance from this car to the other, the shorter way round.
    public final int distanceTo(Car other) {
        // Example: total 1000, this car at 900, the other at 50. The delta is -850, below -500, so
        // 1000 is added and the other is 150 ahead.
        int delta = other.getTrackPosition() - getTrackPosition();
        int total = track.getTotalLength();
        if (delta > total >> 1) {
            delta -= total;
        } else if (delta < -(total >> 1)) {
            delta += total;
        }
        return delta;
    }

    public final int gapTo(Car other) {
        // Positive when the other car has the larger lateral offset.
        return other.lateral - lateral;
    }

    public final int getRelativePosition() {
        // Positive when this car is ahead of the player.
        return scene.getPlayer().distanceTo(this);
    }

    public final int getLateral() {
        return lateral;
    }

    public final void setLateral(int lateral) {
        this.lateral = lateral;
    }

    public final int getLateralMin() {
        return lateralMin;
    }

    public final void setLateralMin(int lateralMin) {
        this.lateralMin = lateralMin;
    }

    public final int getLateralMax() {
        return lateralMax;
    }

    public final void setLateralMax(int lateralMax) {
        this.lateralMax = lateralMax;
    }

    // Lateral limits are narrowed by collisions for one frame, then given back the road's.
    public final void resetLateralLimits() {
        lateralMin = -98304;
        lateralMax = 98304;
    }

    public final int getLateralVelocity() {
        return lateralVelocity;
    }

    public final void setLateralVelocity(int lateralVelocity) {
        this.lateralVelocity = lateralVelocity;
    }

    public final int getSidePush() {
        return sidePush;
    }

    public final void pushSideways(int amount) {
        sidePush += amount;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getSpeedRatio() {
        // A car without gear data reports 0.
        if (gearSpeeds == null) {
            return 0;
        }
        // Speed as a 16.16 fraction of the last gear's top speed, so 65536 means full speed; a
        // negative speed counts as 0.
        return FixedMath2.divFix16(Math.max(0, speed), getGearTopSpeed(gearSpeeds.length - 1));
    }

    public final int getGear() {
        return gear;
    }

    // Top speed of a gear: the car data gives it as the speedometer shows it, 16 per unit.
    public final int getGearTopSpeed(int gear) {
        // Example: a table value of 1600 gives a top speed of 100.
        return gearSpeeds[gear] >> 4;
    }

    public final int getAcceleration() {
        return acceleration;
    }

    public final int getWidth() {
        return width;
    }

    public final int getLength() {
        return length;
    }

    public final int getAltitude() {
        return altitude;
    }

    public final int getHeadingOffset() {
        return headingOffset;
    }

    public final void setAccelerating(boolean accelerating) {
        this.accelerating = accelerating;
    }

    public final boolean isAccelerating() {
        return accelerating;
    }

    public final void setBraking(boolean braking) {
        this.braking = braking;
    }

    public final boolean isBraking() {
        return braking;
    }

    public final void setBoosting(boolean boosting) {
        // Only a change from on to off clears driftBoost and notifies the scene. Repeated false
        // calls do nothing more.
        if (this.boosting && !boosting) {
            driftBoost = 0;
            scene.onBoostEnded();
        }
        this.boosting = boosting;
    }

    public final boolean isBoosting() {
        return boosting;
    }

    public final void setDriftBoost(int driftBoost) {
        this.driftBoost = driftBoost;
    }

    public final void setColliding(boolean colliding) {
        this.colliding = colliding;
    }

    public final void setNearby(boolean nearby) {
        // Leaving the player's vicinity restarts the nearby clock from 0.
        if (!nearby) {
            nearbyTime = 0;
        }
        this.nearby = nearby;
    }

    public final int getNearbyTime() {
        return nearbyTime;
    }

    public final int getNearbyTimeLimit() {
        return 3000;
    }

    // Starts an action: 0-2 side knocks, 5 spin, 6 bump, 7 pushed, 11 wipeout; objects keep theirs.
    public final void setPose(int state, int direction) {
        this.state = state;
        this.direction = direction;
        switch (state) {
            case 5:
                actionTimer = 1200;
                break;
            case 11:
                actionTimer = 2000;
                boosting = false;
                break;
            default:
                // Objects (flag 16) get no timer, so update never clears their state back to 0.
                actionTimer = (flags & 16) != 0 ? 0 : 400;
                break;
        }
    }

    public final int getState() {
        return state;
    }

    public final void setHitState(int hitState) {
        this.hitState = hitState;
        // Kinds 4 and 5 wait to be collected in onCollision and are not thrown into the air. Every
        // other kind is launched upward.
        if (hitState != 0 && kind != 4 && kind != 5) {
            climb = 262144;
        }
    }

    public final boolean isSpinning() {
        return actionTimer > 0 && (state == 5 || state == 11);
    }

    public final boolean isInAction() {
        return actionTimer > 0;
    }

    public final boolean isDisabled() {
        return isSpinning() || hasFlag(1024);
    }

    public final boolean isCollidable() {
        // A car that is hit, collected or eliminated no longer takes part in collisions.
        return active && !collected && !removed && hitState == 0;
    }

    public final boolean isVisible() {
        return active && !collected;
    }

    public final boolean isDriverVisible() {
        // The driver is hidden only while a wipeout's timer is running.
        return state != 11 || actionTimer == 0;
    }

    public final boolean isMirrored() {
        return lateral > 0;
    }

    public final int getBehavior() {
        return behavior;
    }

    public final void setSkill(int skill) {
        this.skill = skill;
    }

    public final int getHealth() {
        return health;
    }

    public final boolean isPlayerControlled() {
        return kind == 0;
    }

    public final boolean isRacer() {
        return active && (kind == 0 || kind == 3);
    }

    public final boolean isRemoved() {
        return removed;
    }

    // Elimination: the car leaves the race and rolls to a stop.
    public final void eliminate() {
        // Setting removed stops deactivate from taking the car off racersLeft a second time.
        // driveAi then brings its speed down to 0.
        removed = true;
        scene.decrementRacersLeft();
    }

    public final void placeOnProgressBar() {
        flags |= 134217728;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final Car getFrontTarget() {
        return frontTarget;
    }

    public final void setFrontTarget(Car frontTarget) {
        this.frontTarget = frontTarget;
    }

    public final Car getSideTarget() {
        return sideTarget;
    }

    public final void setSideTarget(Car sideTarget) {
        this.sideTarget = sideTarget;
    }

    // Offroad penalty: this car chases the player for a while.
    public final void startChase() {
        // Chasing the player overrides any earlier front target for 4000 ms.
        frontTarget = scene.getPlayer();
        chaseTimer = 4000;
    }

    // Tutorial slipstream car: comes up from behind at the player's speed and runs a sixteenth over the player's top
    // speed, until stopPacing.
    public final void startPacing() {
        Car player = scene.getPlayer();
        pacing = true;
        speed = player.speed;
        // Example: if the player's last gear tops out at 100, the pacing car cruises at 100 × 17
        // >> 4 = 106.
        cruiseSpeed = player.getGearTopSpeed(player.gearSpeeds.length - 1) * 17 >> 4;
    }

    public final void stopPacing() {
        pacing = false;
        // After pacing the car cruises at 983040 (15.0).
        cruiseSpeed = 983040;
    }

    public final boolean isPacing() {
        return pacing;
    }

    public final int getLap() {
        return lap;
    }

    public final void markLap() {
        lap++;
    }

    public final int getLapTime() {
        return lapTime;
    }

    public final void setLapTime(int lapTime) {
        this.lapTime = lapTime;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    // A point-to-point track does not wrap: a car past its end stays there.
    public final void wrapPosition() {
        int position = getTrackPosition();
        // On a track with flag bit 2, a position below last frame's means the offset went round
        // past the end. The car is then held on the last unit and stopped.
        if ((scene.getTrackFlags() & 2) != 0 && position < lastPosition) {
            setTrackPosition(track.getTotalLength() - 1);
            speed = 0;
        }
        lastPosition = getTrackPosition();
    }

    public final void onCollision() {
        // The scene sets colliding. Without it, a call here has no effect.
        if (!colliding) {
            return;
        }
        if (kind == 4 || kind == 5) {
            Car player = scene.getPlayer();
            // A hit pickup is only collected while the player is within 65536 along the track and
            // 45875 across.
            if (hitState != 0 && Math.abs(player.distanceTo(this)) < 65536 && Math.abs(player.gapTo(this)) < 45875) {
                collected = true;
                scene.collectItem();
            }
            return;
        }
        if (isRacer() && health > 0) {
            // Each hit costs a racer 20 health, floored at 0; for example, 255 becomes 235.
            health = Math.max(0, health - 20);
        }
        if (!isPlayerControlled() && (flags & 1) != 0) {
            // An AI vehicle dodges 26214 toward the centre, or to the right from 0. For example, a
            // lateral of 39321 gives a target of 13107.
            laneTarget = lateral > 0 ? lateral - 26214 : lateral + 26214;
        }
    }

    public final void update(int dt) {
        // dt in ms shifted by 6 is dt/1024 in 16.16, so mulFix16(x, dtFixed) = x·dt/1024. At dt
        // 32, dtFixed is 2048 (1/32).
        int dtFixed = dt << 6;
        boolean racing = scene.isRacing();
        if (actionTimer > 0) {
            actionTimer -= dt;
            // When the action ends, state and heading go back to normal. Only spins and wipeouts
            // turn the heading while they run.
            if (actionTimer <= 0) {
                actionTimer = 0;
                state = 0;
                headingOffset = 0;
            } else if (state == 11 || state == 5) {
                // Direction 0 turns the heading negative, any other value positive, at a fixed
                // rate wrapped into the angle range.
                headingOffset = FixedMath2.wrapAngle(headingOffset + (direction == 0 ? -1 : 1) * FixedMath2.mulFix16(411774, dtFixed));
            }
        }
        // Airborne step: altitude rises by climb while climb falls. On landing both are zeroed,
        // which ends the loop.
        if (climb != 0 || altitude > 0) {
            altitude += FixedMath2.mulFix16(climb, dtFixed);
            climb -= FixedMath2.mulFix16(1310720, dtFixed);
            if (altitude <= 0) {
                altitude = 0;
                climb = 0;
            }
        }
        // Objects are not driven. A hit object other than kinds 4 and 5 is removed once it has
        // landed.
        if ((flags & 16) != 0) {
            if (hitState != 0 && altitude == 0 && kind != 4 && kind != 5) {
                deactivate();
            }
            return;
        }
        if (nearby) {
            nearbyTime += dt;
        }
        // Lap time only runs for racers still in the race while the scene is racing.
        if (racing && isRacer() && !finished) {
            lapTime += dt;
        }
        if (isPlayerControlled()) {
            drivePlayer(dtFixed, racing);
        } else {
            driveAi(dtFixed, racing);
        }
        if (gearSpeeds != null) {
            int last = gearSpeeds.length - 1;
            // Picks the lowest gear whose top speed is above the current speed, or the last gear.
            // With tops 40, 70 and 100, a speed of 50 gives gear 1.
            for (gear = 0; gear < last && speed >= getGearTopSpeed(gear); gear++) {
            }
        }
        // Moves the slot by speed × dt/1024.
        setTrackPosition(getTrackPosition() + FixedMath2.mulFix16(speed, dtFixed));
        // The player, or a car just deactivated above, skips the traffic and rival checks.
        if (!active || kind == 0) {
            return;
        }
        int relative = getRelativePosition();
        if (kind == 7 || kind == 8) {
            // Traffic is dropped when more than 196608 behind or 1966080 ahead of the player.
            if (relative < -196608 || relative > 1966080) {
                deactivate();
            }
            return;
        }
        if ((flags & 4) != 0 && racing) {
            Car player = scene.getPlayer();
            // The slipstream starts only for a pacing car or rival 32768–196608 ahead of the
            // player. The car must be within 19660 across, and the player must be faster than
            // 327680 with no slipstream already running.
            if ((pacing || kind == 3) && !scene.isSlipstreamActive() && relative > 32768 && relative < 196608
                    && Math.abs(gapTo(player)) < 19660 && player.getSpeed() > 327680) {
                scene.startSlipstream(this);
            }
            // A rival up to 655360 behind the player counts as a chaser. The list changes only
            // when that status changes, so no car is added twice.
            boolean chasing = relative < 0 && relative > -655360;
            if (chasing != isChaser()) {
                if (chasing) {
                    scene.addChaser(this);
                } else {
                    scene.removeChaser(this);
                }
            }
        }
    }

    private boolean isChaser() {
        // Membership is found by scanning the scene's chaser array by identity.
        Car[] chasers = scene.getChasers();
        for (int i = 0; i < chasers.length; i++) {
            if (chasers[i] == this) {
                return true;
            }
        }
        return false;
    }

    private void drivePlayer(int dtFixed, boolean racing) {
        if (boosting && scene.hasFreeBoost()) {
            // Drains 16384 × dt/1024 per frame; at zero, setBoosting(false) ends the boost and
            // notifies the scene.
            driftBoost -= FixedMath2.mulFix16(16384, dtFixed); // a drift's boost wears off
            if (driftBoost <= 0) {
                setBoosting(false);
            }
        }
        // Top speed: boosting scales it by boostFactor and adds driftBoost, and a locked
        // slipstream adds an eighth. Flag 2048 scales it by grip and halves it, while a curve
        // above 2 scales it by 0.5 + grip/2, so grip 65536 loses nothing.
        int top = getGearTopSpeed(gearSpeeds.length - 1);
        if (boosting) {
            top = FixedMath2.mulFix16(top, boostFactor);
            if (scene.hasFreeBoost()) {
                top += driftBoost;
            }
        }
        if (scene.isSlipstreamLocked()) {
            top += top >> 3;
        }
        if (hasFlag(2048)) {
            top = FixedMath2.mulFix16(top, grip) >> 1;
        } else if (Math.abs(getCurve()) > 2) {
            top = FixedMath2.mulFix16(top, 32768 + (grip >> 1));
        }
        int accel;
        // First match wins: a wipeout brakes hard, then braking, then driving (only while racing
        // and without flag 1024), and otherwise the car coasts down at -65536.
        if (state == 11 && actionTimer > 0) {
            accel = -524288;
        } else if (braking) {
            accel = -(brake << 4); // the car data's brake is the race's steering range, a quarter unit
        } else if (accelerating && racing && !hasFlag(1024)) {
            // Drive force is power times the gear's ratio divided by weight, doubled while
            // boosting.
            accel = FixedMath2.divFix16(FixedMath2.mulFix16(power, gearRatios[gear]), weight);
            if (boosting) {
                accel <<= 1;
            }
        } else {
            accel = -65536;
        }
        // Above top speed the car slows by at least 131072, for example after a boost ends.
        if (speed > top && accel > -131072) {
            accel = -131072;
        }
        acceleration = accel;
        speed += FixedMath2.mulFix16(accel, dtFixed);
        // If this frame's gain carried the speed over top, it stops at top exactly.
        if (accel > 0 && speed > top && speed - FixedMath2.mulFix16(accel, dtFixed) <= top) {
            speed = top;
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    private void driveAi(int dtFixed, boolean racing) {
        // The AI's target speed is cruiseSpeed scaled by skill, or 0 before the race runs.
        int desired = racing ? FixedMath2.mulFix16(cruiseSpeed, skill) : 0;
        // Halved for a rival that has finished or runs in race type 7; a removed car is halved
        // too, but the next check sets it to 0.
        if (removed || finished && kind == 3 || scene.getRaceType() == 7 && kind == 3) {
            desired >>= 1;
        }
        if (removed) {
            desired = 0;
        }
        if (chaseTimer > 0) {
            // dtFixed >> 6 is dt again, so the chase timer counts down in ms. The car runs 25%
            // faster until the chase releases its target and tells the scene.
            chaseTimer -= dtFixed >> 6;
            desired += desired >> 2;
            if (chaseTimer <= 0) {
                chaseTimer = 0;
                frontTarget = null;
                scene.endChase();
            }
        }
        if (pacing && getRelativePosition() > 196608) {
            // Once more than 196608 ahead, a pacing car slows to the player's speed minus 1.0.
            desired = scene.getPlayer().getSpeed() - 65536; // waits ahead for the player to come up behind
        }
        Car front = frontTarget;
        if (front != null && chaseTimer == 0) {
            int ahead = distanceTo(front);
            // The front target is dropped when inactive, behind, or over 419430 ahead. Within
            // 163840 and slower than desired, a rival steers 45875 to its inner side to pass,
            // while other cars match its speed.
            if (!front.isActive() || ahead < 0 || ahead > 419430) {
                frontTarget = null;
            } else if (ahead < 163840 && front.getSpeed() < desired) {
                if ((flags & 4) != 0) {
                    laneTarget = front.lateral > 0 ? front.lateral - 45875 : front.lateral + 45875;
                } else {
                    desired = front.getSpeed();
                }
            }
        }
        Car side = sideTarget;
        if (side != null) {
            // The side target is dropped when inactive or more than 131072 away along the track.
            // Within 32768 across, the car keeps 39321 to its side.
            if (!side.isActive() || Math.abs(distanceTo(side)) > 131072) {
                sideTarget = null;
            } else if (Math.abs(gapTo(side)) < 32768) {
                laneTarget = side.lateral > lateral ? side.lateral - 39321 : side.lateral + 39321;
            }
        }
        laneTarget = Math.max(-58982, Math.min(58982, laneTarget));
        int accel;
        // Decelerates during a wipeout or whenever above target. Otherwise it accelerates by
        // power, or by 196608 for a car without power data.
        if (state == 11 && actionTimer > 0 || speed > desired) {
            accel = -393216;
        } else {
            accel = power > 0 ? power : 196608;
        }
        acceleration = accel;
        int next = speed + FixedMath2.mulFix16(accel, dtFixed);
        // Speed is clamped to desired, so neither braking nor accelerating passes it within one
        // frame.
        if (accel < 0 && speed >= desired && next < desired) {
            next = desired;
        } else if (accel > 0 && next > desired) {
            next = desired;
        }
        speed = next;
        // Lateral moves toward laneTarget by at most 52428 × dt/1024 per frame. lateralVelocity
        // reports ±52428, or 0 once the target is within one step.
        int step = FixedMath2.mulFix16(52428, dtFixed);
        int delta = laneTarget - lateral;
        lateralVelocity = delta > step ? 52428 : delta < -step ? -52428 : 0;
        lateral += Math.max(-step, Math.min(step, delta)) + FixedMath2.mulFix16(sidePush, dtFixed);
        if (sidePush != 0) {
            int decay = FixedMath2.mulFix16(196608, dtFixed);
            // sidePush wears down by 196608 × dt/1024 toward 0 without crossing zero.
            sidePush = sidePush > 0 ? Math.max(0, sidePush - decay) : Math.min(0, sidePush + decay);
        }
        lateral = Math.max(lateralMin, Math.min(lateralMax, lateral));
        // Reset right after the clamp, so limits narrowed by collisions apply to this one update
        // only.
        resetLateralLimits();
    }

    public final void setSprite(Audio sprite) {
        this.sprite = sprite;
    }

    public final Audio getSprite() {
        return sprite;
    }

    public final void setAnimation(int animation) {
        if (sprite != null && animation >= 0) {
            // A new animation always restarts from its first part and loops.
            sprite.play(animation, true, true);
        }
    }

    public final void setShadow(int shadow) {
        this.shadow = shadow;
    }

    public final void setDetail(int detail) {
        this.detail = detail;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final void setScreenX(int screenX) {
        this.screenX = screenX;
    }

    public final int getScreenY() {
        return screenY;
    }

    public final void setScreenY(int screenY) {
        this.screenY = screenY;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final int getClipHeight() {
        return clipHeight;
    }

    public final void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
    }

    // A rival near the player shown by itself: shadow, body animation and detail frames.
    public final void draw(Graphics g, int x, int y) {
        // Drawn in layers: shadow below, body animation, then detail on top; a part set to -1 or
        // null is skipped.
        if (shadow >= 0) {
            SpriteData.drawFrame(g, shadow, 0, x, y);
        }
        if (sprite != null) {
            sprite.draw(g, x, y);
        }
        if (detail >= 0) {
            SpriteData.drawFrame(g, detail, 0, x, y);
        }
    }
}
