package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseScreen {

    private static final int[] scratch = new int[4];

    private static int cellSize = 36;

    private static int separatorY;

    private static int barLeft;

    private static int barRight;

    private static int barTop;

    private static int maxBarValue = 65;

    private static int barHalfHeight;

    private static int maxSpeed = 50;

    private static int centerX;

    private static int horizonY;

    private static int roadTop;

    private static int roadBottom;

    private static int progDbnt = 1310720;

    private static int progDxnt = 212321;

    private static int progSdnt = 154415;

    private static short[] heightMap;

    private static short[] colorMap;

    private static short[] sineTableC;

    private static short[] shortBufB;

    private static final int INVERSE_SCALE = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 4194304));

    // Frame ids indexed by the steering bucket from nearBucket
    private static final short[] STEER_FRAME_IDS = {-1, 105, 104, 103, 102, 106, 107, 108, -1};

    private static final int[][] colorPalette = {
            {8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}
    };

    private static final int STATE_GAME_START = 0;

    private static final int STATE_BONUS_CHECK = 2;

    private static final int STATE_INPUT = 3;

    private static final int STATE_CHECK_CONFIRM = 4;

    private static final int STATE_CHECK_RESULT = 5;

    private static final int STATE_MESSAGE = 6;

    private static final int STATE_RESULT_NORMAL = 8;

    private static final int STATE_RESULT_PERFECT = 9;

    private static final int STATE_LEVEL_CLEAR = 10;

    private static final int STATE_TRANSITION = 11;

    private static final int STATE_WAIT_CLEAR = 12;

    private static final int STATE_BONUS_MESSAGE = 13;

    private static final int STATE_NEXT_LEVEL = 14;

    private static final int PHASE_MODE = 0;

    private static final int PHASE_NORMAL = 1;

    private static final int PHASE_SPIRIT = 2;

    private static final int PHASE_DESIRE = 3;

    private static final int PHASE_NORMAL_SHOW = 4;

    private static final int PHASE_NORMAL_SUCCESS = 5;

    private static final int PHASE_NORMAL_FAIL = 6;

    private static final int RESULT_NONE = 0;

    private static final int RESULT_FAIL = 1;

    private static final int RESULT_SUCCESS = 2;

    private static final int MODE_GAME = 7;

    private static final int DELAY_BONUS_MESSAGE = 1500;

    private static final int ANIM_LEFT = 184;

    private static final int ANIM_LEFT_MOVE = 185;

    private static final int ANIM_UP = 186;

    private static final int ANIM_RIGHT = 188;

    private static final int ANIM_DOWN = 190;

    private static final int ANIM_DOWN_MOVE = 191;

    private static final int TEXT_SLOT2 = 151;

    private static final int SND_STAGE_CLEAR = 9;

    private static final int SND_LAST_LEVEL = 11;

    private int[] curveBuffer;

    private int offsetX;

    private int drawRowIndex;

    private int oddStripeShade;

    private int evenStripeShade;

    private int acceleration;

    private int[] slotX;

    private int bandOffset;

    private int bandCount;

    private int[] curveTable;

    private int curIndex = 0;

    private int[] heightBuffer2 = null;

    private int nearLimitA;

    private int nearLimitB;

    private int nearLimitC;

    private int flashTimer;

    private short moveRightCode;

    private static int lastSceneId;

    private int state;

    private boolean hasBonus = false;

    private boolean hasPenalty = false;

    private int subState;

    private int mode3;

    private boolean bonusFlag;

    private int cursor;

    private short[] itemsA;

    private short[] itemsB;

    private int mode2;

    private Car player;

    private Car[] itemPool;

    private Car[] cars;

    private Car[] cells;

    private int bonusTimer;

    private int bossTimer;

    private byte bossPhase;

    private int bossHealth;

    private PathCurve track;

    private int courseId;

    private int[] scoreHistory;

    private TextBuffer[] pieces;

    private int topScore;

    private short slotScore;

    private short streak;

    private int itemCount;

    private int flagBits;

    private Audio messageSprite;

    private int bandIndex;

    private TextBuffer anchor;

    private int delay;

    private boolean alarmOn;

    private int endState;

    private int animState;

    private short[][] stageTiles;

    private int rowIndex;

    private int rowCountMax;

    private int animFrame;

    private int pageCount;

    private int animStep;

    private int mapLeft;

    private int cameraX;

    private int cameraY;

    private int mapBottom;

    private int carFrame;

    private Audio carSprite;

    private static final int CAR_ICONS = LookupTables.cornerOrder[1];

    private boolean bonusSeen;

    private int delayTimer;

    private Car banner;

    private int bannerFlag;

    private int bannerY;

    private int fallPhase;

    private int hudRight;

    private int hudTitle;

    private int[][] hudStats;

    private final void updateState() {
        switch (state) {
            case STATE_GAME_START:
                if (mode2 == MODE_GAME) {
                    setPhase(PHASE_NORMAL);
                } else {
                    setState(STATE_BONUS_CHECK);
                }
                break;
            case STATE_BONUS_CHECK:
                for (int i = 0; i < pieces.length; ++i) {
                    AppEngine.releaseTextBuffer(pieces[i]);
                }
                setPhase(PHASE_NORMAL);
                break;
            case STATE_INPUT: {
                short[][] stage = trackFor(0);
                if (stage != null && (host.isLinkActive() || host.isPointerActive())) {
                    setState(STATE_CHECK_CONFIRM);
                    break;
                }
                if (mode2 != MODE_GAME && mode2 != 3) {
                    setState(STATE_CHECK_RESULT);
                } else {
                    setState(STATE_MESSAGE);
                }
                break;
            }
            case STATE_CHECK_CONFIRM:
                if (isActiveState()) {
                    setState(STATE_CHECK_RESULT);
                } else {
                    setState(STATE_MESSAGE);
                }
                break;
            case STATE_CHECK_RESULT:
                setState(STATE_MESSAGE);
                break;
            case STATE_MESSAGE:
                switch (endState) {
                    case RESULT_NONE:
                        break;
                    case RESULT_FAIL:
                        setState(STATE_RESULT_NORMAL);
                        break;
                    case RESULT_SUCCESS:
                        if (mode2 == 3) {
                            setState(STATE_LEVEL_CLEAR);
                        } else {
                            setState(STATE_RESULT_PERFECT);
                        }
                        break;
                }
                break;
            case 7:
                setState(STATE_MESSAGE);
                if (mode2 == MODE_GAME) {
                    switch (mode3) {
                        case 1:
                            queueAnim(ANIM_LEFT);
                            break;
                        case 2:
                            queueAnim(ANIM_LEFT_MOVE);
                            break;
                        case 3:
                            queueAnim(ANIM_UP);
                            break;
                        case 4:
                            queueAnim(ANIM_RIGHT);
                            break;
                        case 5:
                            queueAnim(ANIM_DOWN);
                            break;
                        case 6:
                            queueAnim(ANIM_DOWN_MOVE);
                            break;
                    }
                }
                break;
            case STATE_RESULT_NORMAL:
            case STATE_RESULT_PERFECT:
            case STATE_LEVEL_CLEAR:
                if (mode2 == MODE_GAME) {
                    setState(STATE_TRANSITION);
                } else {
                    setState(STATE_BONUS_MESSAGE);
                }
                break;
            case STATE_TRANSITION:
                if (mode2 == MODE_GAME) {
                    setState(STATE_WAIT_CLEAR);
                } else if (endState == RESULT_SUCCESS) {
                    setState(STATE_NEXT_LEVEL);
                } else {
                    setPhase(15);
                }
                break;
            case STATE_BONUS_MESSAGE:
                if (!host.isLinkActive() && !host.isPointerActive()) {
                    setPhase(15);
                } else {
                    setState(STATE_TRANSITION);
                }
                break;
        }
    }

    private final short[][] trackFor(int id) {
        short[][][] data = host.getStageData();
        if (data != null && data[id] != null) {
            return data[id];
        } else {
            return null;
        }
    }

    private void enterPhase(int newPhase) {
        AppEngine host = this.host;
        int oldPhase = subState;
        subState = newPhase;
        switch (newPhase) {
            case PHASE_MODE:
                AppEngine.setLayer(1, 0);
                setFlag(0x60000 | bandIndex);
                break;

            case PHASE_NORMAL: {
                AppEngine.setLayer(4, 16);
                if (oldPhase == PHASE_MODE) {
                    host.getAudio().stopAll();
                    itemsA = (new short[]{6, 22, 25, 24, 7, 10});
                    itemsB = (new short[]{61, 63, 5});
                }
                host.startSound(true, 122, itemsA.length, 1);
            }
            break;

            case PHASE_SPIRIT:
                AppEngine.setLayer(4, 0);
                host.setRange(25, 31);
                break;

            case PHASE_DESIRE:
                AppEngine.setLayer(4, 0);
                host.setRange(24, 30);
                break;

            case PHASE_NORMAL_SHOW:
                host.startSound(true, 122, itemsB.length, 1);
                AppEngine.setLayer(4, 16);
                cursor = 0;
                break;

            case PHASE_NORMAL_SUCCESS:
                host.playTrack(SND_LAST_LEVEL, 1, 145);
                AppEngine.setLayer(256, 128);
                host.startSound(true, 145, AppEngine.getItemCount(), 1);
                break;

            case PHASE_NORMAL_FAIL:
                host.playTrack(SND_STAGE_CLEAR, 1, 145);
                AppEngine.setLayer(256, 128);
                host.startSound(true, 145, AppEngine.getItemCount(), 1);
                break;
        }
    }

    private void moveSprite(TextBuffer newPos) {
        host.swapTextBuffers(anchor, newPos);
        delay = DELAY_BONUS_MESSAGE;
    }

    private final void setTrack(short[][] tiles) {
        if (carSprite == null) {
            carSprite = SpriteData.newContext();
        }

        stageTiles = tiles;
        rowIndex = 0;
        rowCountMax = tiles.length;
        int scanWidth = 0;

        for (int i = 0; i < rowCountMax; ++i) {
            short id2 = stageTiles[i][0];
            if (id2 != TEXT_SLOT2) {
                int w = SpriteData.getFrameHeight(id2, 0);
                if (w > scanWidth) {
                    scanWidth = w;
                }
            }
        }

        mapLeft = scanWidth != 0 ? scanWidth : 48;
        layoutTrack();
        cameraY = -mapBottom;
        cameraX = mode2 == MODE_GAME ? -48 << 16 : -(((Displayable) host).getWidth() << 16);
        animState = 0;
        bannerY = -35 << 16;

        if (carFrame != TEXT_SLOT2) {
            carSprite.play(207, true, false);
        } else {
            carSprite.play(TEXT_SLOT2, true, true);
        }

    }

    private final void layoutTrack() {
        AppEngine host = this.host;
        short id = stageTiles[rowIndex][0];
        int len = SpriteData.getFrameWidth(id, 0);
        int textWidth = ((Displayable) host).getWidth() - len - 6;
        host.playTrack(stageTiles[rowIndex][1], 1, textWidth);
        int w2 = AppEngine.getCellWidth(1);
        int perPage = mapLeft / w2;
        carFrame = id;
        animFrame = 0;
        animStep = perPage;
        pageCount = 1 + AppEngine.getItemCount() / animStep;
        if (AppEngine.getItemCount() % animStep == 0) {
            --pageCount;
        }

        mapBottom = len << 16;
        if (pageCount > 1) {
            AppEngine.setLayer(0, 2);
        } else {
            AppEngine.setLayer(0, 8);
        }

    }

    public final void checkFinish() {
        if (mode2 == MODE_GAME && mode3 == 6 && bonusFlag) {
            finishTrack();
        }
    }

    private final void finishTrack() {
        if (bonusSeen) {
            return;
        }
        switch (mode3) {
            case 2:
                delayTimer = 5000;
                break;
            case 4:
                delayTimer = 5000;
                break;
            case 5:
                banner.arm();
                break;
            case 6:
                delayTimer = 5000;
                break;
            default:
                break;
        }
        bonusSeen = true;
    }

    private final void setMode(int newMode) {
        Car carToBoss = player;
        int trackID = -1;
        switch (newMode) {
            case 1:
                queueAnim(ANIM_LEFT);
                bonusTimer = 6553600;
                break;
            case 2:
                bonusSeen = false;
                queueAnim(ANIM_LEFT_MOVE);
                break;
            case 3:
                flagBits = 2;
                delayTimer = 10000;
                queueAnim(ANIM_UP);
                break;
            case 4:
                bonusSeen = false;
                queueAnim(ANIM_RIGHT);
                break;
            case 5:
                bonusSeen = false;
                banner = claimRacer(1, CAR_ICONS, carToBoss.getDistance() - (5 << 16), carToBoss.getX());
                banner.start();
                queueAnim(ANIM_DOWN);
                break;
            case 6:
                bonusSeen = false;
                bonusFlag = false;
                trackID = 182;
                queueAnim(ANIM_DOWN_MOVE);
                bonusTimer = 6553600;
                break;
            default:
                break;
        }
        if (trackID != -1) {
            short[][] tiles;
            (tiles = new short[1][2])[0][0] = TEXT_SLOT2;
            tiles[0][1] = (short) trackID;
            setTrack(tiles);
            setState(7);
        }
        mode3 = newMode;
    }

    private final void queueAnim(int newIcon) {
        hudRight = newIcon;
        if (bannerFlag == -1) {
            applyAnim();
            return;
        }
        fallPhase = 2;
    }

    private final void applyAnim() {
        int startX = ((Displayable) host).getWidth() - 8;
        host.drawTextRow(0, hudRight, 1, startX);
        bannerFlag = hudRight;
        hudRight = -1;
        fallPhase = 0;
    }

    private void buildDisplayList(boolean moveResult) {
        AppEngine threadObj = host;
        int mode = mode2;
        int hudIcon = 0;

        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 6: {
                if (threadObj.isKeyDown(2) || threadObj.isKeyDown(3)) {
                    if (threadObj.isKeyDown(2)) {
                        hudIcon = 177;
                        player.setSlot(0);
                        threadObj.consumeKey(2);
                    } else {
                        hudIcon = 178;
                        player.setSlot(cells.length - 1);
                        threadObj.consumeKey(3);
                    }
                } else {
                    if (player.getIndex() == 0) {
                        hudIcon = 177;
                    } else {
                        hudIcon = 178;
                    }
                }
            }
            break;

            case 3:
                hudIcon = moveResult ? 139 : 140;
                break;

            case 4:
            case 5:
                hudIcon = moveResult ? 177 : 178;
                break;

            case MODE_GAME: {
                threadObj.setLeft(bossTimer);
                threadObj.setTop(player.getProgress());
                threadObj.setFrameDelay(bossHealth);
                AppEngine.swapCells(threadObj.getCursorCol(), threadObj.getCursorRow());
                return;
            }

            default:
                break;
        }

        // Build the rows of the result panel: pairs of text id and value
        boolean showCounter = threadObj.isLinkActive();
        int score;
        if (mode != 3 && mode != 5) {
            if (mode == 2) {
                if (player.getLap() == 0) {
                    score = player.getBestTime();
                } else if (!player.hasFinished()) {
                    score = player.getProgress() + player.getBestTime();
                } else {
                    score = player.getProgress();
                }
            } else {
                score = player.getProgress();
            }
        } else {
            score = player.getBestTime();
        }
        int lap = player.getLap() == -1 ? 0 : player.getLap();
        int counter = 0;
        int top = topScore;
        int timer = bossTimer;
        if (moveResult) {
            counter = threadObj.getCellValue(threadObj.getCursorCol(), threadObj.getCursorRow());
        }
        int[][] rows;
        switch (mode) {
            case 0:
            case 2:
                if (showCounter) {
                    rows = new int[][]{{154, player.getIndex() + 1}, {155, score}, {73, timer}, {156, lap}, {167, top}, {153, counter}};
                    break;
                }
                rows = new int[][]{{154, player.getIndex() + 1}, {155, score}, {73, timer}, {156, lap}, {167, top}};
                break;
            case 1:
                if (showCounter) {
                    rows = new int[][]{{154, player.getIndex() + 1}, {155, score}, {167, top}, {153, counter}};
                    break;
                }
                rows = new int[][]{{154, player.getIndex() + 1}, {155, score}, {167, top}};
                break;
            case 3:
                if (showCounter) {
                    rows = new int[][]{{155, score}, {151, slotScore}, {167, top}, {153, counter}};
                    break;
                }
                rows = new int[][]{{155, score}, {151, slotScore}, {167, top}};
                break;
            case 4:
                if (showCounter) {
                    rows = new int[][]{{158, streak}, {155, score}, {159, itemCount}, {167, top}, {153, counter}};
                    break;
                }
                rows = new int[][]{{158, streak}, {155, score}, {159, itemCount}, {167, top}};
                break;
            case 5:
            case 6:
                if (showCounter) {
                    rows = new int[][]{{155, score}, {167, top}, {153, counter}};
                    break;
                }
                rows = new int[][]{{155, score}, {167, top}};
                break;
            default:
                rows = new int[0][];
                break;
        }
        hudTitle = hudIcon;
        hudStats = rows;

        if (moveResult && threadObj.isLinkActive()) {
            byte sufCol = threadObj.getCursorCol();
            byte sufRow = threadObj.getCursorRow();
            int cellValue = threadObj.getCellValue(sufCol, sufRow);
            AppEngine.recordValue(cellValue);
            if (mode == 6) {
                if (!AppEngine.isCellLocked(sufCol, sufRow)) {
                    hasBonus = true;
                }
                threadObj.clearCell(sufCol);
            }
            boolean wasFlagged = threadObj.isCellFlagged(sufCol);
            AppEngine.swapCells(sufCol, sufRow);
            if (threadObj.isCellFlagged(sufCol) && !wasFlagged) {
                hasPenalty = true;
            }
            if (mode2 == 3 || mode2 == 5) {
                threadObj.setTop(player.getBestTime());
            }
        }

        threadObj.setFrameDelay(bossHealth);

        if (mode2 == 4) {
            threadObj.setScrollX(streak);
        } else if (bossPhase > -1) {
            threadObj.setLeft(bossTimer);
            threadObj.setTop(player.getProgress());
        }

        AppEngine.setDirty(true);
        threadObj.saveProgress();
    }

    private void drawSegment(Graphics g, Image sprites, int idx, int y, int offset, int roadX, int totalLen,
                             int dist, int[] widths) {
        dist += offset;
        if (dist > totalLen) {
            dist -= totalLen;
        }
        int sx = roadX + widths[idx];
        short srcX = 0;
        drawRowIndex += 2;
        int lastShade = acceleration;

        int shade;
        int spriteX;
        short spriteW;

        // Odd stripes take the mirrored row of the sprite sheet
        if ((dist >> 16 & 1) == 0) {
            shade = evenStripeShade;
            spriteX = sx - colorMap[idx];
            spriteW = heightMap[idx];
        } else {
            int mirrored = 63 - idx;
            shade = oddStripeShade;
            spriteX = sx - shortBufB[idx];
            srcX = heightMap[mirrored];
            spriteW = sineTableC[idx];
            idx = mirrored;
        }

        int srcY = idx >> 1;
        if (spriteW > 0) {
            g.drawRegion(sprites, srcX, srcY, spriteW, 1, 0, spriteX, y, 20);
            g.drawRegion(sprites, srcX, srcY, spriteW, 1, 0, spriteX, y + 1, 20);
        }

        // Record a new entry each time the shade changes between rows
        int[] cb = curveBuffer;
        if (cb[1] == -1) {
            cb[1] = y;
        } else if (shade != lastShade) {
            int base = offsetX * 3;
            cb[base] = lastShade;
            cb[base + 2] = drawRowIndex;
            cb[base + 4] = y;
            drawRowIndex = 0;
            ++offsetX;
        }
        acceleration = shade;
    }

    private void drawBars(int segment, int screenY, int screenX, int nearDepth, int farDepth, int scale, int viewDistance, int[] widths) {
        int nDt;
        int backup;
        int k = (backup = curIndex);
        Car[] psDi = cars;

        int a = heightMap[segment] << 15;
        int b = widths[segment];

        if ((nDt = wrapDelta(viewDistance, psDi[k].getDistance())) >= heightBuffer2[0]) {
            curIndex = k;
            return;
        }
        while (nDt > nearDepth && nDt <= farDepth) {
            if (psDi[k].isVisible()) {
                psDi[k].setX(screenX + ((FixedMath2.mulFix16(FixedMath2.mulFix16(psDi[k].getX(), a), 52428) >> 16) + b));
                psDi[k].setY(screenY);
                psDi[k].setDepth(nDt);
                psDi[k].setSpeed(scale);
            }
            --k;
            if (k < 0) {
                k += psDi.length;
            }
            if (backup == k) {
                break;
            }
            nDt = wrapDelta(viewDistance, psDi[k].getDistance());
        }
        curIndex = k;
    }

    private int nearBucket(int value) {
        if (value < -flashTimer) {
            return 0;
        }
        if (value < -nearLimitC) {
            return 1;
        }
        if (value < -nearLimitB) {
            return 2;
        }
        if (value < -nearLimitA) {
            return 3;
        }
        if (value <= nearLimitA) {
            return 4;
        }
        if (value <= nearLimitB) {
            return 5;
        }
        if (value <= nearLimitC) {
            return 6;
        }
        if (value <= flashTimer) {
            return 7;
        }
        return 8;
    }

    private int farBucket(int value) {
        if (value > 394723) {
            return 0;
        }
        if (value > 274006) {
            return 1;
        }
        if (value > 202309) {
            return 2;
        }
        if (value > 153288) {
            return 3;
        }
        if (value > 116523) {
            return 4;
        }
        if (value > 86966) {
            return 5;
        }
        if (value > 61800) {
            return 6;
        }
        return 7;
    }

    private int computeTarget() {
        PathCurve link = track;
        int dist = player.getDistance();
        int ptrCur = link.findSegment(dist);
        int[] ptrViewCv = curveTable;
        int nextStart;
        if ((ptrCur + 1) == link.getCount()) {
            nextStart = link.getTotalLength();
        } else {
            nextStart = link.getCumulative(ptrCur + 1);
        }
        int deltaDist = nextStart - dist;
        // Within the last 5 units of a segment, blend toward the next segment's value
        if (deltaDist <= 327680) {
            int deltaCv;
            if (ptrCur == link.getCount() - 1) {
                deltaCv = ptrViewCv[0] - ptrViewCv[ptrCur];
            } else {
                deltaCv = ptrViewCv[ptrCur + 1] - ptrViewCv[ptrCur];
            }
            int blend = FixedMath2.mulFix16(deltaCv, FixedMath2.divFix16(327680 - deltaDist, 327680));
            return ptrViewCv[ptrCur] + blend;
        } else {
            return ptrViewCv[ptrCur];
        }
    }

    private int wrapDelta(int cur, int target) {
        int delta = target - cur;
        if (delta < 0) {
            delta += track.getTotalLength();
        }
        return delta;
    }
}
