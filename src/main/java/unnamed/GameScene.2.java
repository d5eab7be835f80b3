package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

final class GameScene extends BaseWidget {
    private static final int TYPE_DIAMOND = 4;
    private static final int TYPE_CHEST = 5;
    private static final int TYPE_START = 21;
    private static final int TYPE_FINISH = 22;

    private static final int[] scratch = new int[4];
    private static Matrix4 mat = new Matrix4();
    private static int gridTop = 36;
    private static int panoramaMode;
    private static int cellWidth;
    private static int bottomMargin;
    private static int baseHeight;
    private static int cameraDistance = 50;
    private static int modPosX;
    private static int modPosY;
    private static int tiltDeg;
    private static int minField;
    private static int horizonDepth = 1310720;
    private static int sqrt_val = 212321;
    private static short[] curveHigh;
    private static short[] curveLow;
    private static final int trackScale = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 4194304));
    private static int curveRatio;
    private static int curveStep;
    private int horizonLimit;
    private int[] levelMarks;
    private int[] polyY;
    private int[] polyZ;
    private int[] polyShade;
    private int bandCount;
    private int[] curveSamples;
    private int[] cellColors;
    private short[] cellFlags;
    private int[] depthBuffer;
    private int[] curveTable;
    private AnimSprite activeBlock;
    private short[] fogBufferA;
    private short[] fogBufferB;
    private int phaseTime;
    private int comboCount;
    private boolean stateFlag = false;
    private AnimSprite brakeSound;
    private AnimSprite markerSprite;
    private AnimSprite arrowSprite;
    private AnimSprite idleSprite;
    private AnimSprite flagSprite;
    private AnimSprite resultSprite;
    private AnimSprite signSprite;
    private AnimSprite faceSprite;
    private AnimSprite starSprite;
    private short lateralSpeed;
    private short moveRightCode;
    private int state;
    private int skey;
    private boolean bonusUnlocked = false;
    private boolean recordSet = false;
    private int overlayMode;
    private int mode3;
    private short[] segmentCodes;
    private int mode2;
    private byte cycleLength;
    private byte flags;
    private int activeCell;
    private int boundary;
    private Car player;
    private int auxCounter;
    private byte bossPhase;
    private int bossX;
    private int auxTimer;
    private Track track;
    private Enemy[] enemyPool;
    private int[] enemyX;
    private int[] enemyY;
    private short[] enemyShade;
    private byte[] enemyType;
    private boolean[] enemyAlive;
    private int auxValue;
    private static int[][] gridCache = new int[4][4];
    private BitmapText3D display;
    private int blinkTimer;
    private int introStep;
    private int boostTimer;
    private AnimSprite extraSprite;
    private boolean twinMap;
    private int flagBits;
    private boolean isLastTime;
    private int bonusLevel;
    private int bonusCount;
    private AnimSprite trailSprite;
    private BitmapText3D anchor;
    private int delay;
    private int auxTicks;
    private boolean soundStarted;
    private int endState;
    private int animState;
    private int cursorX;
    private int cursorY;
    private int bufferBottom;
    private int carFrame;
    private AnimSprite carSprite;
    private boolean bonusSeen;
    private int delayTimer;
    private Car banner;
    private int bannerY;
    private int fallPhase;
    private int hudRight;

    public final void keyReleased(int deltaTime) {
        // 有挂起的状态切换时，等待按键处理完毕后再切换
        if (this.skey != -1) {
            if (AppEngine.hasPendingKey()) {
                int pending = this.skey;
                this.skey = -1;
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

        if (overlayMode != 0) {
            updateState(deltaTime);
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

                                    final Matrix4 m = mat;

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

                                prepareCurves();
                                curveRatio = FixedMath2.divFix16(curveHigh[0] << 16, curveHigh[63] << 16);
                                curveStep = FixedMath2.divFix16(65536 - curveRatio, 4128768);

                                curveSamples = new int[64];
                                levelMarks = new int[16];
                                polyY = new int[16];
                                polyShade = new int[16];
                                polyZ = new int[16];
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
                                lateralSpeed = app.getStageScale(stageIndex);
                                moveRightCode = app.getStageRate(stageIndex);

                                brakeSound = SpriteData.newContext();
                                brakeSound.configure(112, true, false);
                                brakeSound.setActive(false);

                                activeBlock = SpriteData.newContext();
                                activeBlock.configure(fogBufferA[4], true, true);

                                faceSprite = SpriteData.newContext();
                                faceSprite.configure(fogBufferB[4], true, true);

                                if (engine.getStars() > 0) {
                                    starSprite = SpriteData.newContext();
                                    starSprite.configure(121, true, true);
                                    starSprite.setActive(false);
                                } else {
                                    starSprite = SpriteData.newContext();
                                }

                                markerSprite = SpriteData.newContext();
                                markerSprite.configure(101, false, true);
                                markerSprite.setActive(false);

                                arrowSprite = SpriteData.newContext();
                                arrowSprite.configure(130, false, true);
                                arrowSprite.setActive(false);

                                signSprite = SpriteData.newContext();
                                signSprite.configure(131, false, true);
                                signSprite.setActive(false);

                                idleSprite = SpriteData.newContext();

                                flagSprite = SpriteData.newContext();
                                flagSprite.configure(132, false, true);
                                flagSprite.setActive(false);

                                resultSprite = SpriteData.newContext();
                                extraSprite = SpriteData.newContext();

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
                phaseTime += deltaTime;
                if (phaseTime < horizonLimit) {
                    comboCount = FixedMath2.mulFix16(FixedMath2.smoothStep(0, horizonLimit, phaseTime), 3407872);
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
                            if (cursorY < -bufferBottom) {
                                cursorY = -bufferBottom;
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
                advance(deltaTime);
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
                advance(deltaTime);
                break;

            case 8:
            case 9:
            case 10:
                advance(deltaTime);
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
                    if (mode2 == 6 && bonusUnlocked) {
                        AppEngine.switchScreen(0, 22);
                        break;
                    }
                    if (recordSet) {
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

        updateState(deltaTime);
    }
}
