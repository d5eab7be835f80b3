package unnamed;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
    private static final int[] SCRATCH = new int[4];
    private static Matrix4 sharedMatrix = new Matrix4();
    private static int trackScale = 36;
    private static int tickCount;
    private static int obstacleWaypoint;
    private static int drawXOffset;
    private static int drawYOffset;
    private static int terrainIndex;
    private static int randomRes = 65;
    private static int drawXOffset2;
    private static int drawYOffset2 = 50;
    private static int robotWaypoint;
    private static int roadDistance;
    private static int sectionCount;
    private static int stopDistance = 1310720;
    private static int turnRate = 212321;
    private static int turnDamping = 154415;
    private boolean boostSuppressed;
    private static short[] segmentHeights;
    private static short[] segmentWidths;
    private static final int BASE_SPEED_FACTOR = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 4194304));
    private static final int SPEED_SCALE = FixedMath2.divFix16(4194304, 655360);
    private static int dustTimer;
    private static final short[] SPRITE_FRAMES = {136, 135, 134, 133, 131, 137, 138, 139, 140};
    private static final short[] OVERLAY_FRAMES = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private static final int[][] COLOR_RAMPS = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private Image backImage;
    private int[] hiScores;
    private int difficulty;
    private int raceMode;
    private int stepsPerCurve;
    private int lapTarget;
    private int[] sectorStarts;
    private int[] sectorEnds;
    private int[] sectorHits;
    private int[] sectorTimes;
    private int curveOffset;
    private int[] laneOffsets;
    private int yawInput;
    private int[] laneWidths;
    private int laneCount;
    private int[] cameraBuffer;
    private int checkpointIndex = -1;
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    private Sprite roadAnim;
    private int fadeLevel;
    private int endTimer;
    private boolean sparkFlip = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private Sprite sparkSprite;
    private Sprite skidSprite;
    private Sprite offroadSprite;
    private Sprite boostFlameSprite;
    private Sprite messageSprite;
    private Sprite engineSprite;
    private Sprite countdownSprite;
    private Sprite wheelSprite;
    private Sprite boostSprite;
    private short accel;
    private short raceTimeSec;
    private int state;
    private int raceType;
    private byte hudFlags;
    private int[] corners = new int[4];
    private int[] otherCorners = new int[4];
    private int[] shakeOffsets = {0, 0, 0};
    private Car player;
    private Car[] racers;
    private Car[] allCars;
    private Car[] trafficCars;
    private int boostMeter;
    private boolean boostActive;
    private int bonusCounter;
    private PathCurve track;
    private int finishTimer;
    private int steerVelocity;
    private int steerTilt;
    private int curveResist;
    private int steerAccel;
    private int steerMax;
    private int steerReturn;
    private int holdTimer;
    private int curveDrift;
    private Car targetCar;
    private int eventTimer;
    private int eventElapsed;
    private int eventPhase;
    private int rankCount;
    private short score;
    private Car[] ranking = new Car[4];
    private int boostCharges;
    private byte introPhase = -1;
    private Sprite introSprite;
    private int introFade;
    private int shakeTimer;
    private boolean offroadPenaltyApplied;
    private static final int[] CURVE_GRIP = {0, 65536, 78643, 91750};
    private int levelFlags;
    private int trafficTimer;
    private int trafficDistance;
    private boolean trafficDisabled;
    private int targetScore;
    private int pushVelocity;
    private int boostNoticeTimer;
    private int messageTimer;
    private boolean drafting;
    private int draftCooldown = -1;
    private int draftBlink;
    private int draftDelay;
    private int draftBalance;
    private int draftDirection;
    private boolean draftLeft;
    private boolean draftRight;
    private boolean draftCentered;
    private int draftScore;
    private int endResult;

    private void updateRace(int dt) {
        int raceKind = this.raceType;
        // intro: fade in, play the intro animation, then fade out
        if (introPhase != -1) {
            switch (introPhase) {
                case 0:
                    introFade += dt;
                    if (introFade > 1250) {
                        introFade = 1250;
                        introPhase = 1;
                    }
                    break;
                case 1:
                    if (introSprite.isActive()) {
                        introSprite.update(dt);
                        break;
                    }
                    introPhase = 2;
                    setState(6);
                    break;
                case 2:
                    introFade -= dt;
                    if (introFade < 0) {
                        introFade = 0;
                        introPhase = -1;
                    }
                    break;
                default:
                    break;
            }
            if (introPhase != 2) {
                return;
            }
        }
        if (messageTimer > 0) {
            updateMessage(dt);
        }
        if (raceKind == 3) {
            if (state == 6) {
                finishTimer -= dt;
                if (finishTimer <= 0) {
                    finishTimer = 0;
                    if (score < targetScore) {
                        endResult = 2;
                        finishRace();
                    }
                }
            }
        } else if (raceKind == 5) {
            int pull;
            if ((pull = FixedMath2.mulFix16(racers[1].getAltitude(), 71670)) > 3276800) {
                endResult = 1;
                finishRace();
            } else if (pull < -3276800) {
                endResult = 2;
                finishRace();
            }
        }
        if (endResult != 0) {
            endTimer += dt;
            if (endTimer < 2000) {
                fadeLevel = easeOut(endTimer << 6);
                player.setFlag(1024);
            } else {
                finishRace();
            }
        }
        if (state != 6) {
            return;
        }
        int dtFixed = dt << 6;

        // roadside traffic spawning
        Atlas host = this.host;
        Car car = player;
        boolean trafficSuppressed = (levelFlags & 1) != 0;
        int distance = car.getDistance();
        int speed = car.getSpeed();
        int travelled = FixedMath2.mulFix16(speed, dtFixed);
        PathCurve path = car.getTrack();
        int spawnIndex = path.wrapIndex(distance + 655360);
        int segmentFlags = path.getSegmentFlags(path.findSegment(spawnIndex));
        boolean canSpawn = !trafficDisabled && (segmentFlags & 2) == 0;
        if (!trafficSuppressed && canSpawn) {
            if (speed < 163840) {
                trafficTimer -= dt;
            } else {
                trafficDistance -= travelled;
            }
            if (trafficTimer <= 0 || trafficDistance <= 0) {
                spawnTraffic(7, -1, spawnIndex, -72089 + host.randomInRange(0, 52428));
                trafficTimer = randomBetween(1500, 10000);
                trafficDistance = randomRange(786432, 5324800);
            }
        }

        // steering velocity
        Car racer = this.player;
        int speedRatio = player.getSpeedRatio();
        int accelRate = steerAccel;
        int returnRate = steerReturn;
        int maxShift = steerMax << 3;
        int velocity = steerVelocity;
        int limit;
        if (speedRatio == 0) {
            limit = maxShift;
        } else {
            limit = Math.min(FixedMath2.divFix16(steerMax, speedRatio), maxShift);
        }
        if (!player.hasFlag(1024) || player.getSpeed() > 0) {
            if (isInputActive(1)) {
                if ((velocity -= FixedMath2.mulFix16(accelRate, dtFixed)) < -limit) {
                    velocity = -limit;
                }
            } else if (isInputActive(2)) {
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
        if (velocity > 0 && currentLateral >= maxLateral || velocity < 0 && currentLateral <= minLateral) {
            velocity = FixedMath2.mulFix16(velocity, 45875);
        }
        steerVelocity = velocity;
        steerTilt = -(velocity >> 3);
        steered.resetDrift();

        // lateral movement
        int lateralStep;
        if (drafting) {
            lateralStep = FixedMath2.mulFix16(1966, draftBalance);
        } else {
            int ratio = player.getSpeedRatio();
            lateralStep = FixedMath2.mulFix16(FixedMath2.mulFix16(FixedMath2.mulFix16(
                    FixedMath2.divFix16(steerVelocity, steerMax), ratio), 131072), dtFixed);
        }
        int curvePull = 0;
        int curve = player.getCurve();
        if (drafting) {
            if (curve == 0) {
                overrideTimeout();
            }
        } else {
            int currentCurve;
            int pull;
            if ((currentCurve = player.getCurve()) == 0) {
                pull = 0;
            } else {
                int grip = FixedMath2.mulFix16(player.getSpeed(), 9709);
                int amount = FixedMath2.mulFix16(CURVE_GRIP[Math.abs(currentCurve)], grip);
                pull = currentCurve > 0 ? -amount : amount;
            }
            curvePull = FixedMath2.mulFix16(pull, dtFixed);
        }
        // steering against the curve weakens its pull
        if (curve < 0 && isInputActive(1) || curve > 0 && isInputActive(2)) {
            curvePull = FixedMath2.mulFix16(FixedMath2.mulFix16(curvePull, curveResist), 52428);
        }
        int driftRate;
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        if (curvePull < 0 && curveDrift > 0 || curvePull > 0 && curveDrift < 0) {
            curveDrift = 0;
        }
        if (curveDrift < curvePull) {
            curveDrift += FixedMath2.mulFix16(driftRate, dtFixed);
            if (curveDrift > curvePull) {
                curveDrift = curvePull;
            }
        } else if (curveDrift > curvePull) {
            curveDrift -= FixedMath2.mulFix16(driftRate, dtFixed);
            if (curveDrift < curvePull) {
                curveDrift = curvePull;
            }
        }
        int oldLateral = player.getLateral();
        int newLateral;
        if (player.isAirborne()) {
            newLateral = oldLateral + (lateralStep >> 1);
        } else {
            newLateral = oldLateral + lateralStep;
        }
        newLateral = newLateral + curveDrift + FixedMath2.mulFix16(player.getDrift(), dtFixed);
        if (pushVelocity != 0) {
            newLateral += FixedMath2.mulFix16(pushVelocity, dtFixed);
            if (pushVelocity > 0) {
                pushVelocity -= FixedMath2.mulFix16(39321, dtFixed);
                if (pushVelocity < 0) {
                    pushVelocity = 0;
                }
            } else {
                pushVelocity += FixedMath2.mulFix16(39321, dtFixed);
                if (pushVelocity > 0) {
                    pushVelocity = 0;
                }
            }
        }
        player.setLateralVelocity(FixedMath2.divFix16(newLateral - oldLateral, dtFixed));
        applySway(player.getLateralVelocity());
        player.setLateral(newLateral);
        if (newLateral >= -72089 && newLateral <= 72089) {
            player.clearFlag(2048);
        } else {
            player.setFlag(2048);
            if (rankCount > 0 && !offroadPenaltyApplied) {
                offroadPenaltyApplied = true;
                int rankIndex = this.host.randomInRange(0, rankCount - 1);
                Car ranked;
                for (ranked = ranking[rankIndex]; ranked == null; ranked = ranking[rankIndex]) {
                    rankIndex = (rankIndex + 1) % ranking.length;
                }
                ranked.resetTarget();
            }
        }

        // timed event
        eventUpdate:
        if (eventTimer > 0) {
            eventElapsed += dt;
            eventTimer -= dt;
            if (eventPhase == 1) {
                int gap = targetCar.getGap();
                int rate = Math.abs(targetCar.getDriftRate());
                if (gap < 0 || gap > 262144 || rate > 26214) {
                    abortEvent();
                    break eventUpdate;
                }
            }
            if (eventTimer <= 0) {
                switch (eventPhase) {
                    case 1:
                        eventPhase = 2;
                        eventTimer = 3000;
                        countdownSprite.setActive(true);
                        messageSprite.play(132, true, false);
                        break;
                    case 2:
                        abortEvent();
                        break;
                    default:
                        break;
                }
            } else {
                switch (eventPhase) {
                    case 1:
                        countdownSprite.update(dt);
                        break;
                    case 2:
                        countdownSprite.update(dt);
                        break;
                    default:
                        break;
                }
            }
        }

        // boost meter
        if (player.isBoosting() && !boostActive && boostCharges > 0) {
            boostActive = true;
        } else if (!player.isBoosting()) {
            boostSuppressed = false;
            if (boostActive) {
                boostActive = false;
                for (int i = 0; i < 3; i++) {
                    shakeOffsets[i] = 0;
                }
            }
            int previous;
            int charged;
            if ((charged = (previous = boostMeter) + FixedMath2.mulFix16(36044, dtFixed)) >= 6553600) {
                charged = 6553600;
            }
            int midLevel = FixedMath2.mulFix16(1091829, 196608);
            if (boostMeter < 1310720 && charged > 1310720 || boostMeter < midLevel && charged > midLevel
                    || boostMeter < 6553600 && charged == 6553600) {
                boostNoticeTimer = 3000;
            }
            boostMeter = charged;
        } else if (!boostSuppressed) {
            boostMeter -= FixedMath2.mulFix16(1091829, dtFixed);
            if (boostMeter < 0) {
                boostMeter = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean boosting = player.isBoosting() && !boostSuppressed;
        boolean shaking = boosting;
        boolean flame = boosting && boostRatio > 39321 || boostSuppressed;
        if (boosting && !boostSprite.isActive()) {
            boostSprite.setActive(true);
        } else if (!boosting && boostSprite.isActive()) {
            boostSprite.setActive(false);
        } else if (boosting) {
            boostSprite.update(dt);
        }
        if (flame && !boostFlameSprite.isActive()) {
            boostFlameSprite.setActive(true);
        } else if (!flame && boostFlameSprite.isActive()) {
            boostFlameSprite.setActive(false);
        } else if (flame) {
            boostFlameSprite.update(dt);
        }
        if (shaking) {
            int amount = FixedMath2.smoothStep(0, 12582912, player.getEngineLoad() << 6);
            for (int i = 0; i < 3; i++) {
                shakeOffsets[i] = this.host.randomInRange(-(amount >> 13), amount >> 13);
            }
        }

        // skid and offroad sounds
        Car wheels = player;
        int curveDir = wheels.getCurve();
        int wheelLateral = wheels.getLateral();
        boolean offroadLeft = false;
        boolean offroadRight = false;
        boolean skidLeft = false;
        boolean skidRight = false;
        if (!wheels.isStopped()) {
            if (wheelLateral >= -72089 && wheelLateral <= 72089) {
                if (wheels.isTurning() && !wheels.isSpinning() && wheels.getSpeedRatio() < 13107) {
                    skidLeft = true;
                    skidRight = true;
                } else if (drafting) {
                    skidLeft = true;
                    skidRight = true;
                } else if (curveDir != 0 && wheels.getSpeed() > 368640) {
                    if (curveDir < -1 && isInputActive(1)) {
                        skidRight = true;
                    } else if (curveDir > 1 && isInputActive(2)) {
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
        skidSprite.update(dt);
        offroadSprite.update(dt);

        // how long a steering direction has been held
        int hold = holdTimer;
        int nextHold;
        if (isInputActive(1)) {
            if (hold > 0) {
                hold = 0;
            }
            nextHold = hold - FixedMath2.mulFix16(65536, dtFixed);
        } else if (isInputActive(2)) {
            if (hold < 0) {
                hold = 0;
            }
            nextHold = hold + FixedMath2.mulFix16(65536, dtFixed);
        } else {
            nextHold = 0;
        }
        holdTimer = nextHold;
        if (state == 6 && racer.getSpeed() == 0 && !racer.hasFlag(1024)) {
            this.host.sendEvent(9);
        }
        updateRankings(dt);
        sortByDistance();
        if (trafficCars != null) {
            sortTrafficCars();
        }

        // collisions between neighbouring cars
        Atlas events = this.host;
        Car[] cars = this.allCars;
        int count = cars.length;
        carLoop:
        for (int index = 0; index < count; index++) {
            Car car1;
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
                        if (car1.isCollidable() && car2.isCollidable()
                                && car1.getAltitude() <= 196608 && car2.getAltitude() <= 196608) {
                            int ahead = car1.distanceTo(car2);
                            if (ahead <= 58982 && ahead >= 0 && Math.abs(car1.gapTo(car2)) <= 58982) {
                                computeBounds(car1, corners);
                                computeBounds(car2, otherCorners);
                                hit = corners[1] <= otherCorners[3] && otherCorners[1] <= corners[3]
                                        && corners[0] <= otherCorners[2] && otherCorners[0] <= corners[2];
                            }
                        }
                        if (hit) {
                            if (car1.isDamaged() || car2.isDamaged()) {
                                events.sendEvent(8);
                            }
                            if (car2.hasFlag(16)) {
                                // hit a roadside obstacle
                                car1.setColliding(true);
                                car2.setColliding(true);
                                int impact = this.host.impactFactor(car2.getType());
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
                                    registerHit(car2.getType());
                                }
                            } else {
                                int width1 = car1.getWidth();
                                int length1 = car1.getLength();
                                int width2 = car2.getWidth();
                                int length2 = car2.getLength();
                                int trackLength = track.getLength();
                                int delta;
                                if (Math.abs(delta = car2.getWorldZ() - car1.getWorldZ()) > trackLength >> 1) {
                                    if (delta > 0) {
                                        delta -= trackLength;
                                    } else {
                                        delta += trackLength;
                                    }
                                }
                                car1.setColliding(true);
                                car2.setColliding(true);
                                if ((car1.isDamaged() || car2.isDamaged()) && !sparkSprite.isActive()) {
                                    sparkX = car1.getScreenX() + car2.getScreenX() >> 1;
                                    if (car1.isDamaged()) {
                                        sparkFlip = true;
                                        sparkY = car2.getScreenY() - 12;
                                    } else if (car2.isDamaged()) {
                                        sparkFlip = false;
                                        sparkY = car2.getScreenY() - 12;
                                    }
                                    sparkSprite.play(112, true, false);
                                    sparkSprite.setActive(true);
                                }
                                if (Math.abs(car2.getWorldX() - car1.getWorldX()) < width1 + width2 >> 1
                                        && Math.abs(delta) > length1 + length2 >> 1) {
                                    // front to back hit
                                    int lateral1 = car1.getLateral();
                                    int lateral2 = car2.getLateral();
                                    int pose1;
                                    int pose2;
                                    int dir1;
                                    int dir2;
                                    if (Car.isAhead(car1, car2)) {
                                        pose1 = 6;
                                        if (this.host.getLapCount() < 40) {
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
                                        boolean wipeout;
                                        if (car2.getType() != 8 && car2.getType() != 9) {
                                            if (car2.getState() != 6 && car2.getState() != 7) {
                                                wipeout = drafting || car2.getBehavior() == 1 && player.getSpeed() > 491520;
                                            } else {
                                                wipeout = false;
                                            }
                                        } else {
                                            wipeout = false;
                                        }
                                        if (wipeout) {
                                            triggerWipeout();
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
                                    if (!car1.hasFlag(8388608) && !car2.hasFlag(8388608)) {
                                        if (Car.isAhead(car1, car2)) {
                                            if (car2 != player) {
                                                newSpeed1 = FixedMath2.mulFix16(speed1, 19660);
                                                newSpeed2 = -FixedMath2.mulFix16(speed1, 65536);
                                                car1.setSpeed(newSpeed1);
                                                car2.setSpeed(newSpeed2);
                                                car2.setDistance(car1.getDistance() + (car1.getRearOffset() + 6553));
                                            }
                                        } else {
                                            if (car1 == hero) {
                                                startShake(Math.min(65536, FixedMath2.mulFix16(speed1 - speed2, 8738)));
                                            }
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
                                            car2.setDistance(car1.getDistance() + (car1.getRearOffset() + 6553));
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
                                        car2.setDistance(car1.getDistance() + (car1.getRearOffset() + 6553));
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
                                    if (outerCar != null && this.host.getLapCount() < 40 && outerCar.getSpeed() > 327680 && severity < 2) {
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
                                    if ((car1 == hero || car2 == hero) && (car1.hasFlag(4) || car1.hasFlag(4))) {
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
                                                pushVelocity = push;
                                            } else {
                                                pushVelocity = -push;
                                            }
                                        }
                                    }
                                    int halfWidth1 = width1 >> 1;
                                    int halfWidth2 = width2 >> 1;
                                    // push apart, moving the car nearer to the player
                                    if (sideLateral1 < sideLateral2) {
                                        if (car1 == hero) {
                                            slideBlock(car1, sideLateral1, halfWidth1, car2, halfWidth2, true);
                                        } else if (car2 == hero) {
                                            slideBlock(car2, sideLateral2, halfWidth2, car1, halfWidth1, false);
                                        } else {
                                            int heroLateral;
                                            if (Math.abs((heroLateral = hero.getLateral()) - sideLateral1) < Math.abs(heroLateral - sideLateral2)) {
                                                slideBlock(car1, sideLateral1, halfWidth1, car2, halfWidth2, true);
                                            } else {
                                                slideBlock(car2, sideLateral2, halfWidth2, car1, halfWidth1, false);
                                            }
                                        }
                                    } else if (car1 == hero) {
                                        slideBlock(car1, sideLateral1, halfWidth1, car2, halfWidth2, false);
                                    } else {
                                        int heroLateral;
                                        if (car2 != hero && Math.abs((heroLateral = hero.getLateral()) - sideLateral1) < Math.abs(heroLateral - sideLateral2)) {
                                            slideBlock(car1, sideLateral1, halfWidth1, car2, halfWidth2, false);
                                        } else {
                                            slideBlock(car2, sideLateral2, halfWidth2, car1, halfWidth1, true);
                                        }
                                    }
                                    car1.setLateralVelocity(0);
                                    car2.setLateralVelocity(0);
                                }
                            }
                            car1.onCollision();
                            car2.onCollision();
                        }
                    }
                    offset++;
                }
                // look for cars to follow or to pass
                int frontGap = 0;
                int sideGap = 0;
                if (car1.hasFlag(1) && car1.getAltitude() < 196608
                        && (car1.getFrontTarget() == null || car1.getSideTarget() == null) && car1.hasFlag(14)) {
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
                                if (ahead > -58982 && ahead < 419430 && gap < 52428) {
                                    if (car1.hasFlag(12)) {
                                        if (!other.hasFlag(12) && !other.isDamaged()) {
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

        // slipstream balance
        if (drafting) {
            draftBlink -= dt;
            if (draftBlink <= 0) {
                draftBlink = 300;
            }
            if (draftDelay > 0) {
                draftDelay -= dt;
            } else {
                Car drafter = player;
                int balance = draftBalance;
                int direction = draftDirection;
                if (balance < 0 && direction == 1) {
                    direction = -1;
                } else if (balance > 0 && direction == -1) {
                    direction = 1;
                }
                int nextBalance = balance + direction * FixedMath2.mulFix16(32768 + FixedMath2.mulFix16(29491, Math.abs(balance)), dtFixed);
                if (draftLeft) {
                    nextBalance -= FixedMath2.mulFix16(114688, dtFixed);
                } else if (draftRight) {
                    nextBalance += FixedMath2.mulFix16(114688, dtFixed);
                }
                draftCentered = Math.abs(nextBalance) <= 32768;
                int gain = FixedMath2.mulFix16(drafter.getSpeed(), dtFixed);
                if (draftCentered) {
                    draftScore += FixedMath2.mulFix16(131072, gain);
                } else {
                    draftScore += gain;
                }
                addScore(draftScore >> 12, 2);
                if (Math.abs(nextBalance) >= 65536 || drafter.getSpeed() < 163840 || drafter.isDisabled()) {
                    stopDraftEffects();
                    resetDraft();
                    triggerWipeout();
                }
                draftBalance = nextBalance;
                draftDirection = direction;
            }
        } else if (draftCooldown >= 0) {
            draftCooldown += dt;
            if (draftCooldown >= 1000) {
                draftCooldown = -1;
            }
        }

        int frameScale = FixedMath2.mulFix16(dt << 16, 65);
        if (yawInput != 0 && player.getSpeed() > 0) {
            applySway(FixedMath2.mulFix16(FixedMath2.mulFix16(yawInput << 12, player.getSpeedRatio()), frameScale));
        }
        yawInput = computeYawInput();
        updateCamera();
        curveOffset = computeCurveOffset();

        // animations
        if (!this.player.isWrecked() || player.getSpeed() != 0) {
            roadAnim.update(dt);
            wheelSprite.update(dt);
        }
        if (engineSprite.isActive() && player.getSpeed() > 0) {
            engineSprite.update(FixedMath2.mulFix16(player.getSpeedRatio(), dt << 16) >> 15);
        }
        if (sparkSprite.isActive()) {
            sparkSprite.update(dt);
        }
        if (messageSprite.isActive()) {
            messageSprite.update(dt);
        }

        // screen shake
        if (shakeTimer > 0) {
            shakeTimer -= dtFixed;
            shakeTimer = Math.max(0, shakeTimer);
            int amount = FixedMath2.smoothStep(0, 32768, shakeTimer);
            for (int i = 0; i < 3; i++) {
                shakeOffsets[i] = this.host.randomInRange(-amount >> 13, amount >> 13);
            }
        }
        updateEffects();
    }
}
