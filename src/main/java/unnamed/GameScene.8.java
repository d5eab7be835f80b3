package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
    private static final int[] scratch = new int[4];
    private static Matrix4 random = new Matrix4();
    private static int cellSize = 36;
    private static int tickCount;
    private static int boardY;
    private static int cursorX2;
    private static int bestDistance;
    private static int barLimit = 65;
    private static int centerX;
    private static int maxSpeed = 50;
    private static int cameraY;
    private static int counterValue;
    private static int trackBarLeft;
    private static int trackBarRight;
    private static int fuelMax = 1310720;
    private static int accelRate = 212321;
    private static int angleStep = 154415;
    private static final int arcScale = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 0x400000));
    private static final short[] frameIdsDown = {-1, 105, 104, 103, 102, 106, 107, 108, -1};
    private int[] curveBuffer;
    private int scrollPos;
    private int colIndex;
    private int[] cellColors;
    private Image backImage2;
    private int bandOffset = 0;
    private int bandCount = 0;
    private Audio buttonLeft;
    private short lateralSpeed;
    private static int screenWidth2;
    private static int screenBottom;
    private static int cameraShift;
    private int state;
    private int subState;
    private int mode3;
    private int mode2;
    private int boundary;
    private Car player;
    private Car[] itemPool;
    private Car[] cars;
    private Car[] cells;
    private int bonusTimer;
    private int bossTimer;
    private byte bossPhase;
    private int bossX;
    private int lastLapTime;
    private PathCurve track;
    private int shotTimer;
    private int defaultSpeed;
    private int[] keys2;
    private int[] trailY;
    private short damage;
    private int gridY;
    private TextBuffer display;
    private int boostTimer;
    private int bonusLevel;
    private int finishedCount;
    private int bonusSpeed;
    private int bonusDepth;
    private int[] boundsA = new int[4];
    private int[] boundsB = new int[4];
    private static int bestScore;
    private static int bestTime;
    private static int bestLevel;
    private int flags2;
    private Audio messageSprite;
    private int bandIndex;
    private TextBuffer anchor;
    private int delay;
    private int armorValue;
    private int fadeBase;
    private int crashTimer;
    private int dodgeChance;
    private boolean bonusActive;
    private int lapTimer = -1;
    private int bonusTimer2;
    private int bonusTime;
    private int bonusDir;
    private boolean alarmOn;

    private final void drawHud(Graphics graphics) {
        if (hasFlag(16)) {
            setFlag(262304);
            boolean hasRate = this.boostTimer > 0;
            if (hasRate) {
                setFlag(1024);
                if (this.bonusTimer > 1310720) {
                    setFlag(8);
                }
            }
        }

        if (hasFlag(32)) {
            setFlag(64);
        }

        if (this.subState != 0) {
            setFlag(262144);
        }

        if (hasFlag(bandIndex) || hasFlag(0) || hasFlag(524288) || this.subState != 0) {
            setFlag(131072);
        }

        if (hasFlag(131072) && this.state != 3 && this.state != 4 && this.subState == 0) {
            setFlag(bandIndex);
            setFlag(0);
        }

        clearFlag(43008);
        if (this.lapTimer >= 0) {
            setFlag(2048);
        }

        if (this.delay > 0 && this.bossX <= 0) {
            setFlag(32768);
        }

        // progress bar with every car's position along the track
        if (hasFlag(1)) {
            Graphics gfx = graphics;
            AppEngine app = host;
            byte phase = bossPhase;

            int span = trackBarRight - trackBarLeft;

            Draw.setColorIndex(gfx, 0);
            gfx.fillRect(0, cameraY, app.getWidth() - tickCount,
                    app.getHeight() - cameraY - 16);

            Draw.setColorIndex(gfx, 4);
            gfx.drawLine(0, cameraY, screenWidth2, cameraY);

            Draw.setColorIndex(gfx, 81);
            gfx.drawLine(trackBarLeft, counterValue, trackBarLeft + span,
                    counterValue);
            gfx.drawLine(trackBarLeft, counterValue - 2, trackBarLeft,
                    counterValue + 2);
            gfx.drawLine(trackBarLeft + span, counterValue - 2, trackBarLeft + span,
                    counterValue + 2);

            int unitB = phase == 1 ? boundary : track.getTotalLength();
            int unitA = unitB;

            if (phase > 0) {
                int b = (span + 1) / phase;
                int tickX = trackBarLeft + b;
                for (int i = 0; i < phase - 1; i++) {
                    gfx.fillRect(tickX, counterValue, 1, 2);
                    tickX += b;
                }
                unitA *= phase;
            }

            int markerX = 0;
            for (int m = 0, count = cars.length; m < count; m++) {
                Car car;
                if ((car = cars[m]).isActive() &&
                        !car.isRemoved() &&
                        (car.hasFlag(8) || car.hasFlag(4) || car.isPlayer())) {
                    int dist = car.getDistance();
                    if (phase > 0) {
                        dist += FixedMath2.mulFix16(car.getLap() << 16, unitB);
                    }

                    int ratio = FixedMath2.divFix16(dist, unitA);
                    int px = trackBarLeft +
                            (car.hasFlag(134217728) ? FixedMath2.mulFix16(span << 16, ratio) >> 16 : 0);

                    if (car.isPlayer()) {
                        markerX = px;
                        continue;
                    }

                    if (car.hasFlag(4)) {
                        if (car.getHealth() < 150) {
                            gfx.setColor(16711680);
                        } else {
                            gfx.setColor(437970);
                        }
                    } else {
                        Draw.setColorIndex(gfx, 90);
                    }

                    gfx.fillRect(px, counterValue - 2, 2, 2);
                }
            }

            Draw.setColorIndex(gfx, 106);
            gfx.drawLine(markerX, counterValue - 5 - 1, markerX, counterValue - 1);
            for (int k2 = 0; k2 < 4; k2++) {
                gfx.drawLine(markerX - k2, counterValue - 5 - 1 - k2,
                        markerX + k2,
                        counterValue - 5 - 1 - k2);
            }
        }

        if (hasFlag(131072)) {
            Graphics gfx = graphics;
            BaseWidget base = this;
            int top = 0 + screenBottom;
            Draw.setColorIndex(gfx, 0);
            int h = 16;
            gfx.fillRect(0, top, base.host.getWidth(), h);
            Draw.setColorIndex(gfx, 103);
            gfx.drawLine(0, 0 + screenBottom, base.host.getWidth(), 0 + screenBottom);
            Draw.setColorIndex(gfx, 88);
            gfx.drawLine(0, 0 + screenBottom + 1, base.host.getWidth(), 0 + screenBottom + 1);
            gfx.drawLine(0, 0 + screenBottom + 2, base.host.getWidth(), 0 + screenBottom + 2);
        }

        if (hasFlag(2097152)) {
            Graphics gfx = graphics;
            BaseWidget base = this;
            int top = cameraY;
            int h = base.host.getHeight() - top - 16;
            Draw.setColorIndex(gfx, 0);
            gfx.fillRect(0, top, base.host.getWidth(), h);
        }

        if (hasFlag(16)) {
            Graphics gfx = graphics;
            GameScene game = this;

            int hudX = game.boundsB[0] + (game.bonusSpeed >> 16);
            int hudY = game.boundsB[1];

            Draw.drawFrame(gfx, 224, 0, hudX, hudY);

            // speedometer needle
            if (game.hasFlag(32)) {
                int angle = 0;
                int dist = game.player.getSpeed();

                if (dist > game.keys2[game.player.getGear()]) {
                    angle = FixedMath2.mulFix16(dist - game.keys2[game.player.getGear()],
                            game.trailY[game.player.getGear()]);
                }

                if (angle > 72089) {
                    angle = 72089;
                }

                int arc = accelRate + FixedMath2.mulFix16(angleStep, angle);
                int cosA = FixedMath2.cos(arc);
                int sinA = FixedMath2.sin(arc);
                int dx = FixedMath2.mulFix16(cosA, fuelMax) + 32768 >> 16;
                int dy = FixedMath2.mulFix16(sinA, fuelMax) + 32768 >> 16;

                Draw.setColorIndex(gfx, 81);
                gfx.drawLine(hudX + tickCount, hudY + boardY,
                        hudX + tickCount + dx,
                        hudY + boardY + dy);
            }

            if (game.hasFlag(64)) {
                Draw.drawFrame(gfx, 225, 0, hudX, hudY);
            }

            if (game.hasFlag(128)) {
                TextBuffer tb = AppEngine.obtainTextBuffer();
                game.host.appendNumber(tb, game.player.getSpeed() >> 12);
                AppEngine.drawText(tb, 5, hudX + cursorX2, hudY + bestDistance, 24);
                AppEngine.releaseTextBuffer(tb);
            }

            if (game.hasFlag(1024)) {
                int barIdx = (FixedMath2.mulFix16(655360, FixedMath2.divFix16(game.bonusTimer, 6553600)) >>
                        16) - 1;
                if (barIdx >= 0) {
                    Draw.drawFrame(gfx, 208, barIdx, hudX, hudY);
                }
            }
        }

        if (hasFlag(8)) {
            Graphics gfx = graphics;
            GameScene game = this;
            Draw.drawFrame(gfx, 222, 0, game.boundsA[0] + (game.bonusSpeed >> 16), game.boundsA[1]);
        }

        if (hasFlag(2)) {
            messageSprite.draw(graphics, boundsA[0], boundsA[1]);
        }

        if (state == 6 && bonusDepth >= 0) {
            switch (mode2) {
                case 2: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    int widthA = Draw.frameWidth(220, 0);
                    int widthB = Draw.frameWidth(209, 0);
                    int halfHeight = AppEngine.fontHeight(0);

                    int w = widthA + widthB + 1;
                    int x0 = screenWidth2 - w - 1;
                    int y0 = halfHeight + 3;
                    int rowH = halfHeight + 2;
                    int xRight = screenWidth2 - 1;
                    int xMid = xRight - widthB - 1;
                    int rowY = y0 + 2;

                    Draw.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, w, y0);

                    for (
                            int i = 0;
                            i < game.cells.length;
                            ++i) {
                        int rowTop = rowY + i * (rowH + 1);
                        int frameA;
                        int frameB;

                        if (i >= game.finishedCount) {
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

                            frameB = game.cells[game.cells.length - 1 - i] == game.player ?
                                    210 : 209;
                        }

                        Draw.drawFrame(gfx, frameA, 0, xMid, rowTop);
                        Draw.drawFrame(gfx, frameB, 0, xRight, rowTop);

                        if (frameB == 210) {
                            Draw.drawFrame(gfx, 221, 0, x0 - 2,
                                    rowTop + (rowH >> 1) + 1);
                            Draw.setColorIndex(gfx, 118);
                            gfx.drawRect(xMid - widthA, rowTop, widthA - 1, rowH - 1);
                        }

                        Draw.setColorIndex(gfx, 122);
                        gfx.fillRect(x0, rowTop + rowH, w, 1);
                    }

                    gfx.fillRect(x0 - 1, rowY, 1,
                            game.cells.length * (rowH + 1));
                    gfx.fillRect(xMid, rowY, 1,
                            game.cells.length * (rowH + 1));
                    gfx.fillRect(xRight, rowY, 1,
                            game.cells.length * (rowH + 1));
                    gfx.drawRect(x0 - 1, 0, w + 1, y0 + 1);
                    game.setFlag(256);
                    break;
                }

                case 3: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine app = game.host;
                    int widthA = Draw.frameWidth(220, 0);
                    int widthB = Draw.frameWidth(209, 0);
                    int halfHeight = AppEngine.fontHeight(0);

                    int w = widthA + widthB + 1;
                    int x0 = screenWidth2 - w - 1;
                    int y0 = halfHeight + 3;
                    int rowH = halfHeight + 2;
                    int xRight = screenWidth2 - 1;
                    int xMid = xRight - widthB - 1;
                    int rowY = y0 + 2;
                    int xBar = screenWidth2 - 5;

                    Draw.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, w, y0);

                    int bb = game.bonusLevel;
                    for (int i = 0; i < bb; i++) {
                        int rowTop = rowY + i * (rowH + 1);
                        int frameA;
                        int frameB;
                        if (i >= bb - game.damage) {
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

                        Draw.drawFrame(gfx, frameA, 0, xMid, rowTop);
                        Draw.drawFrame(gfx, frameB, 0, xRight, rowTop);
                        Draw.setColorIndex(gfx, 122);
                        gfx.fillRect(x0, rowTop + rowH, w, 1);
                    }

                    gfx.fillRect(x0 - 1, rowY, 1, bb * (rowH + 1));
                    gfx.fillRect(xMid, rowY, 1, bb * (rowH + 1));
                    gfx.fillRect(xRight, rowY, 1, bb * (rowH + 1));
                    gfx.drawRect(x0 - 1, 0, w + 1, y0 + 1);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    app.appendTime(game.shotTimer, 1, tb);
                    AppEngine.drawText(tb, 1, xBar, 2, 24);
                    AppEngine.releaseTextBuffer(tb);
                    break;
                }

                case 4: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine ctx = game.host;
                    int halfHeight = AppEngine.fontHeight(0);

                    int x0 = screenWidth2 - 120 - 1;
                    int y0 = halfHeight + 3;
                    int rowH = halfHeight + 2;
                    int rowY = y0 + 2;
                    int xEnd = x0 + Draw.frameWidth(219, 0) + 1;
                    int xText = xEnd + 60 - 3;
                    int xRight = screenWidth2 - 3;
                    int yText = rowY + 1;

                    Draw.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, 120, y0);
                    Draw.drawFrame(gfx, 219, 0, xEnd - 1, rowY);

                    if (game.gridY > 0 && (game.gridY & 0xff) > 100) {
                        Draw.setColorIndex(gfx, 81);
                    } else {
                        Draw.setColorIndex(gfx, 122);
                    }

                    gfx.drawRect(x0 - 1, 0, 121, rowY + rowH);
                    gfx.fillRect(x0 - 1, rowY - 1, 121, 1);
                    gfx.fillRect(xEnd - 1, rowY, 1, rowH);

                    Draw.setColorIndex(gfx, 0);
                    gfx.fillRect(xEnd, rowY, 120, rowH);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    ctx.drawString(gfx, 89, 1, xText, 2, 24);
                    ctx.appendRecord(ctx.getRecord(), tb);
                    AppEngine.drawText(tb, 1, xRight, 2, 24);
                    ctx.drawString(gfx, 90, 0, xText, yText, 24);
                    AppEngine.drawText(
                            game.display, 0, xRight, yText, 24);
                    AppEngine.releaseTextBuffer(tb);
                    break;
                }

                case 5: {
                    Graphics gfx = graphics;
                    GameScene game = this;
                    AppEngine ctx = game.host;
                    int widthA = Draw.frameWidth(219, 0);
                    int widthB = Draw.frameWidth(209, 0);
                    int halfHeight = AppEngine.fontHeight(0);

                    int x0 = screenWidth2 - 120 - 23 - 1;
                    int y0 = halfHeight + 3;
                    int rowH = halfHeight + 2;
                    int rowY = y0 + 2;
                    int xA = x0 + widthB;
                    int xEdge = screenWidth2 - 1;
                    int xB = xA + 1 + widthA;
                    int xC = xEdge - 1 - widthB;
                    int xD = xC - xB - widthA - 2;
                    int xE = x0 + 3;
                    int xF = xC - (widthA << 1);
                    int rowY2 = rowY + 1;

                    int p;
                    boolean pFfw = (p = game.itemPool[1].getVelocity()) > 0;

                    Draw.setColorIndex(gfx, 122);
                    gfx.drawRect(xB - widthA - 1, rowY - 1, widthA + 1, rowH + 1);
                    gfx.drawRect(xC - widthA - 1, rowY - 1, widthA + 1, rowH + 1);
                    gfx.drawRect(x0 - 1, 0, 120 + 23 + 1, rowY + rowH);
                    gfx.fillRect(x0, rowY - 1, 120 + 23, 1);

                    Draw.setColorIndex(gfx, 120);
                    gfx.fillRect(x0, 1, 120 + 23, y0);

                    Draw.setColorIndex(gfx, 0);
                    gfx.fillRect(xB + 1, rowY, xD, rowH);

                    Draw.drawFrame(gfx, 210, 0, pFfw ? xA : xEdge, rowY);
                    Draw.drawFrame(gfx, 209, 0, pFfw ? xEdge : xA, rowY);
                    Draw.drawFrame(gfx, 219, 0, xB, rowY);
                    Draw.drawFrame(gfx, 218, 0, xC, rowY);

                    TextBuffer tb = AppEngine.obtainTextBuffer();
                    ctx.drawString(gfx, 89, 1, xE, 2, 20);

                    ctx.appendDecimal(50, false, tb);
                    AppEngine.append(tb, " ");
                    int fc = 248;
                    ctx.appendChar(tb, fc);
                    AppEngine.drawText(tb, 1, xF + 4, 2, 24);

                    int spd = FixedMath2.mulFix16(p, 71670) >> 16;

                    ctx.appendDecimal(spd, false, tb);
                    AppEngine.append(tb, " ");
                    int fo = 248;
                    ctx.appendChar(tb, fo);
                    AppEngine.drawText(tb, 0, xF + 4, rowY2, 24);

                    AppEngine.releaseTextBuffer(tb);
                    break;
                }
            }
        }

        if (hasFlag(256)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            int curLap = game.player.getLap();
            if (curLap + 1 == 0) {
                curLap = 1;
            } else if (curLap + 1 <= game.bossPhase) {
                curLap++;
            }

            TextBuffer tb;
            AppEngine.append(tb = AppEngine.obtainTextBuffer(), " ");
            ctx.appendNumber(tb, curLap);
            AppEngine.append(tb, "/");
            ctx.appendNumber(tb, game.bossPhase);

            int prefixW = ctx.stringWidth(87, 1);
            int posX;
            int posY;
            if (game.mode2 == 2) {
                posX = screenWidth2 - bestLevel;
                posY = 2;
            } else {
                posX = bestScore;
                posY = bestTime;
            }

            ctx.drawString(gfx, 87, 1, posX, posY, 20);
            AppEngine.drawText(tb, 1, posX + prefixW, posY, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasFlag(512)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            int totalLaps = game.player.getRank() + 1;

            int curLap = game.cells.length;
            TextBuffer tb;
            AppEngine.append(tb = AppEngine.obtainTextBuffer(), " ");
            ctx.appendNumber(tb, totalLaps);
            AppEngine.append(tb, "/");
            ctx.appendNumber(tb, curLap);

            int prefixW = ctx.stringWidth(
                    87, 1);
            ctx.drawString(gfx, 88, 1, bestScore, bestTime, 20);
            AppEngine.drawText(tb, 1, bestScore + prefixW, bestTime, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasFlag(524288)) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            TextBuffer tb = AppEngine.obtainTextBuffer();
            ctx.appendString(tb, 35);
            tb.append(" ");
            ctx.appendNumber(tb, game.mode3);
            tb.append("/");
            ctx.appendNumber(tb, 6);
            AppEngine.drawText(tb, 1, bestScore, bestTime, 20);
            AppEngine.releaseTextBuffer(tb);
        }

        if (hasFlag(2048)) {
            Graphics gfx = graphics;
            GameScene game = this;
            if (bonusActive &&
                    (game.bonusTime <= 0 || game.bonusTimer2 > 150)) {
                int frameIdx = game.alarmOn ? 143 : 142;
                int frameW = Draw.frameWidth(141, 0);

                Draw.drawFrame(gfx, 141, 0, centerX, barLimit);
                int offset = FixedMath2.mulFix16(frameW << 15, game.bonusDir) >> 16;

                Draw.drawFrame(gfx, frameIdx, 0,
                        centerX + offset,
                        barLimit);
            }
        }

        if (hasFlag(32768)) {
            Graphics gfx = graphics;
            GameScene
                    game = this;
            AppEngine ctx = game.host;
            TextBuffer tb = game.anchor;
            int halfHeight = AppEngine.fontHeight(1);

            int textW = AppEngine.textWidth(tb, 1);
            int boxW = textW + 12;
            if (90 > boxW) {
                boxW = 90;
            }

            int boxH = halfHeight + 2;
            int boxX = ctx.getWidth() - boxW >> 1;
            int boxY = 65 - (boxH >> 1);

            Draw.setColorIndex(gfx, 108);
            gfx.fillRect(boxX, boxY, boxW, boxH);

            Draw.setColorIndex(gfx, 0);
            gfx.fillRect(boxX, boxY - 1, boxW, 1);
            gfx.fillRect(boxX, boxY + boxH, boxW, 1);

            AppEngine.drawText(tb, 1, boxX + (boxW - textW >> 1),
                    boxY + 1, 20);
        }

        if (armorValue != 0 && state == 6) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            TextBuffer prefix = AppEngine.obtainTextBuffer();
            TextBuffer tb = null;

            switch (game.dodgeChance) {
                case 0:
                    ctx.appendNumber(prefix, game.fadeBase);
                    tb = prefix;
                    break;
                case 1:
                    ctx.appendString(prefix, 240);
                    tb = prefix.withArgument(game.fadeBase);
                    break;
                case 2:
                    ctx.appendLiteral(prefix, "+");
                    ctx.appendNumber(prefix, game.fadeBase);
                    tb = prefix;
                    break;
            }

            AppEngine.drawText(tb, 4,
                    ctx.getWidth() >> 1,
                    game.crashTimer >> 16, 17);
            AppEngine.releaseTextBuffer(prefix);
        }

        if (bossX > 0) {
            Graphics gfx = graphics;
            GameScene game = this;
            AppEngine ctx = game.host;
            Car car = game.player;
            TextBuffer m1 = AppEngine.obtainTextBuffer();
            TextBuffer m2 = AppEngine.obtainTextBuffer();
            TextBuffer m3 = AppEngine.obtainTextBuffer();

            ctx.appendTime(game.lastLapTime, 1, m3);
            int curLaps = car.getLap() + 1;
            boolean finalLap = curLaps == game.bossPhase;
            if (finalLap) {
                ctx.appendString(m1, 71);
            } else {
                ctx.appendString(m1, 87);
                AppEngine.append(m1, " ");
                if (curLaps < game.bossPhase) {
                    ctx.appendNumber(m1, curLaps);
                } else {
                    ctx.appendString(m1, 85);
                }
            }

            ctx.appendString(m2, 69);
            AppEngine.appendBuffer(m2, m3);
            int jitterY = game.maxSpeed;
            int halfHeight = AppEngine.fontHeight(1);
            int w1 = AppEngine.textWidth(m1, 1);
            int w2 = AppEngine.textWidth(m2, 1);
            int boxW = w1 > w2 ? w1 : w2;
            boxW += 12;
            int rowH = halfHeight + 2;
            if (80 > boxW) {
                boxW = 80;
            }

            int boxH = rowH + 1 + rowH;
            int boxX = ctx.getWidth() - boxW >> 1;
            int boxY = jitterY - (boxH >> 1);

            Draw.setColorIndex(gfx, 88);
            gfx.fillRect(boxX, boxY, boxW, rowH);
            Draw.setColorIndex(gfx, 108);
            gfx.fillRect(boxX, boxY + rowH + 1, boxW, rowH);

            Draw.setColorIndex(gfx, 0);
            gfx.fillRect(boxX, boxY - 1, boxW, 1);
            gfx.fillRect(boxX, boxY + rowH, boxW, 1);
            gfx.fillRect(boxX, boxY + boxH, boxW, 1);

            AppEngine.drawText(m1, 1,
                    boxX + (boxW - w1 >> 1),
                    boxY + 1, 20);
            AppEngine.drawText(m2, 1,
                    boxX + (boxW - w2 >> 1),
                    boxY + boxH - 1, 68);
            AppEngine.releaseTextBuffer(m1);
            AppEngine.releaseTextBuffer(m2);
            AppEngine.releaseTextBuffer(m3);
        }

        if (hasFlag(262144)) {
            this.host.drawOverlay(graphics);
        }

        flags2 = 0;
    }
}
