package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race scene: keeps enemies and roadside objects in step with the segments around the
// player, and draws the scene together with its overlays and menus.
final class GameScene extends BaseWidget {

	private static final int[] scratch = new int[4];
	private static int launchStat = 36;
	private static int raceCounter;
	private static int sceneTimer;
	private static int scrollOffset;
	private static int frameCount;
	private static int delayTicks = 50;
	private static int lastTick;

	private boolean crashed;

	private static final short[] COUNTDOWN_A = { 116, 115, 114, 113, 121, 117, 118, 119, 120 };
	private static final short[] COUNTDOWN_B = { 96, 95, 94, 93, 101, 97, 98, 99, 100 };
	private static final short[] COUNTDOWN_O = { 125, 124, 123, 122, 130, 126, 127, 128, 129 };

	private static final int[][] GRADIENT_COLORS = {
			{ 8998455, 8537657, 8077637, 7683149, 7157841, 6764373 },
			{ 9281975, 8690355, 8296370, 7574196, 7048626, 6391471 },
			{ 12508411, 11588083, 10733549, 9945065, 8893410, 7710426 },
			{ 3245269, 3047631, 2849995, 2652357, 2520256, 2256568 } };

	private Image backImage;

	private int[] cellColors;
	private short[] cellFlags;
	private int cellCount;
	private int checkpointIndex = -1;
	private int hoverIndex = -1;
	private int colIndex = 0;

	private Audio buttonLeft;
	private Audio buttonRight;

	private static int screenWidth;
	private static int screenHeight;

	private int state;

	private boolean hasPenalty = false;

	private int subState;
	private int cursor;

	private short[] itemsA;
	private short[] itemsB;

	private int mode2;
	private byte segmentCount;

	private int startMarkerPos;
	private int startMarkerSegment;
	private int finishMarkerPos;
	private int finishMarkerSegment;

	private int[] counters = { 0, 0, 0 };

	private Car player;
	private Car[] itemPool;
	private int[][] entries;
	private int lapCount;
	private PathCurve track;

	private int[] enemyX;
	private int[] enemyY;
	private short[] enemyShade;
	private byte[] enemyType;
	private boolean[] enemyAlive;

	private int bossTimer;

	private static int screenWidth2;

	private byte direction = -1;

	private int animState;
	private int animFrame;
	private int animStep;
	private int mapLeft;
	private int cursorX;
	private int cursorY;
	private int mapBottom;
	private int carFrame;
	private Audio carSprite;

	private int bannerFlag;
	private int bannerY;
	private int hudTop;
	private int[][] hud;

	private void rebuildCells() {
		PathCurve track = this.track;
		int racerProgress = this.player.getPosition();
		int pos = track.wrapIndex(racerProgress - 52428);
		int newPos = track.wrapIndex(racerProgress - 52428 + 655360);
		int segLow = track.findSegment(pos);
		int segHigh = track.findSegment(newPos);
		int newLow = track.getId(segLow);
		int newHigh = track.getId(segHigh);
		boolean rebuilt = false;

		if (newLow != this.checkpointIndex) {
			int oldLow = this.checkpointIndex;
			Car[] pool = this.itemPool;

			// release the cars that were spawned for the segment left behind
			for (int item = 0; item < pool.length; item++) {
				Car obj = pool[item];
				short enemyId = obj.getIndex();

				if (obj.isActive() && obj.testFlag(16) && enemyId >= 0 && this.enemyShade[enemyId] == oldLow) {
					obj.reset();
				}
			}

			if (oldLow >= 0) {
				int[][] evtRow = this.entries;
				int evtBound = this.cellCount;

				for (int rowIdx = 0; rowIdx < 100; rowIdx++) {
					int[] evt = evtRow[rowIdx];

					if (evt[9] == oldLow) {
						evt[0] = -1;
						evt[2] = 0;
						evt[9] = -1;
						evtBound--;
					}
				}

				this.cellCount = evtBound;
			}

			rebuilt = true;
		}

		this.checkpointIndex = newLow;

		if (newHigh != this.hoverIndex) {
			int segment = newHigh;
			AppEngine host = this.host;
			int enemyCount = this.enemyX.length;

			// spawn the enemies placed on the segment that comes into view
			for (int idx = 0; idx < enemyCount; idx++) {
				Car spawned;

				if (this.enemyShade[idx] == segment && (host.getEnemyFlags(this.enemyType[idx]) & 0x10) == 0
						&& (this.enemyType[idx] != 4 && this.enemyType[idx] != 5 || !this.enemyAlive[idx])
						&& (spawned = this.claimRacer(this.enemyType[idx], -1, this.enemyY[idx], this.enemyX[idx])) != null) {
					spawned.setIndex((short) idx);
					this.enemyAlive[idx] = true;
				}
			}

			byte count = this.segmentCount;
			short[] flagsTable = this.cellFlags;
			int laneRight = FixedMath2.mulFix16(91749, 68812);
			int laneLeft = -laneRight;
			int edgeRight = FixedMath2.mulFix16(91749, 98304);
			int edgeLeft = -edgeRight;
			int start = track.segmentStart(segment);
			int nextStart = track.segmentStart((segment + 1) % count);
			int length = nextStart - start;

			if (length < 0) {
				length = track.getTotalLength() - start;
			}

			int middle = start + (length >> 1);
			int quarter = start + (length >> 2);
			int threeQuarter = middle + (length >> 2);
			short decor = flagsTable[segment];

			// each bit of the segment's flags places one kind of roadside object
			if ((decor & 1) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(171, true, quarter, laneLeft, segment);
					this.logEvent(171, true, threeQuarter, laneRight, segment);
				} else {
					this.logEvent(171, true, quarter, laneRight, segment);
					this.logEvent(171, true, threeQuarter, laneLeft, segment);
				}
			}

			if ((decor & 0x1000) != 0) {
				this.logEvent(176, true, start, edgeRight, segment);
				this.logEvent(176, true, start, edgeLeft, segment);
				this.logEvent(176, true, middle, edgeRight, segment);
				this.logEvent(176, true, middle, edgeLeft, segment);
			}

			if ((decor & 2) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 1: {
						int first = 155;
						int second = 156;
						this.logEvent(155, true, start, edgeRight, segment);
						this.logEvent(156, true, quarter, edgeLeft, segment);

						if ((segment & 1) != 0) {
							first = 156;
							second = 155;
						}

						this.logEvent(first, true, middle, edgeRight, segment);
						this.logEvent(second, true, threeQuarter, edgeLeft, segment);
						break;
					}
					case 2:
						this.logEvent(163, true, start, edgeRight, segment);
						this.logEvent(164, true, quarter, edgeLeft, segment);
						this.logEvent(164, true, middle, edgeRight, segment);
						this.logEvent(163, true, threeQuarter, edgeLeft, segment);
						break;
					default:
						break;
				}
			}

			if ((decor & 4) != 0) {
				this.logEvent(162, true, quarter, laneLeft, segment);
				this.logEvent(162, true, threeQuarter, laneRight, segment);
			}

			if ((decor & 0x10) != 0) {
				if ((segment & 1) != 0) {
					this.logEvent(162, true, quarter, laneLeft, segment);
					this.logEvent(162, true, threeQuarter, laneRight, segment);
				} else {
					this.logEvent(162, true, quarter, laneRight, segment);
					this.logEvent(162, true, threeQuarter, laneLeft, segment);
				}
			}

			if ((decor & 0x20) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(173, true, quarter, edgeLeft, segment);
					this.logEvent(174, true, threeQuarter, edgeRight, segment);
				} else {
					this.logEvent(173, true, quarter, edgeRight, segment);
					this.logEvent(174, true, threeQuarter, edgeLeft, segment);
				}
			}

			if ((decor & 0x40) != 0) {
				this.logEvent(178, true, middle, laneLeft, segment);
				this.logEvent(178, true, middle, laneRight, segment);
			}

			if ((decor & 0x80) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 2:
						this.queueBounceEvents(170, true, 170, true, quarter - 78643, threeQuarter - 78643, laneLeft,
								laneRight, segment);
						break;
					case 1:
						this.queueBounceEvents(177, true, 177, true, quarter - 78643, threeQuarter - 78643, laneLeft,
								laneRight, segment);
						break;
					case 3: {
						int side = laneLeft;

						if ((segment & 1) == 0) {
							side = laneRight;
						}

						this.logEvent(172, true, start, side, segment);
						this.logEvent(172, true, middle, side, segment);
						this.logEvent(172, true, quarter, side, segment);
						this.logEvent(172, true, threeQuarter, side, segment);
						break;
					}
					default:
						break;
				}
			}

			if ((decor & 0x100) != 0) {
				if (host.getTrackType() == 3) {
					this.logEvent(175, true, start, laneLeft, segment);
					this.logEvent(175, true, start, laneRight, segment);
					this.logEvent(175, true, start + 65536, laneLeft, segment);
					this.logEvent(175, true, start + 65536, laneRight, segment);
				} else {
					int x = start;
					int evenCode = 160;
					int oddCode = 161;

					if (host.getTrackType() == 2) {
						evenCode = 167;
						oddCode = 168;
					}

					for (int step = 0; step < 6; step++) {
						x += 65536;

						if ((step & 1) == 0) {
							this.logEvent(evenCode, true, x, laneLeft, segment);
							this.logEvent(evenCode, true, x, laneRight, segment);
						} else {
							this.logEvent(oddCode, true, x, laneLeft, segment);
							this.logEvent(oddCode, true, x, laneRight, segment);
						}
					}
				}
			}

			if ((decor & 0x2000) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(165, true, quarter, edgeLeft, segment);
				} else {
					this.logEvent(165, true, quarter, edgeRight, segment);
				}
			}

			if ((decor & 0x4000) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(163, true, quarter, edgeLeft, segment);
					this.logEvent(169, true, quarter, edgeRight, segment);
					this.logEvent(169, true, threeQuarter, edgeLeft, segment);
					this.logEvent(164, true, threeQuarter, edgeRight, segment);
				} else {
					this.logEvent(164, true, quarter, edgeRight, segment);
					this.logEvent(169, true, quarter, edgeLeft, segment);
					this.logEvent(169, true, threeQuarter, edgeRight, segment);
					this.logEvent(163, true, threeQuarter, edgeLeft, segment);
				}
			}

			if ((decor & 0x200) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(166, true, quarter, edgeLeft, segment);
					this.logEvent(166, true, threeQuarter, edgeRight, segment);
				} else {
					this.logEvent(166, true, quarter, edgeRight, segment);
					this.logEvent(166, true, threeQuarter, edgeLeft, segment);
				}
			}

			if ((decor & 0x400) != 0) {
				switch (host.getTrackType()) {
					case 0:
					case 1:
					case 3:
						this.logEvent(158, true, start, laneLeft, segment);
						this.logEvent(159, true, start, laneRight, segment);
						this.logEvent(158, true, middle, edgeLeft, segment);
						this.logEvent(159, true, middle, edgeRight, segment);
						break;
					default:
						break;
				}
			}

			if ((decor & 0x800) != 0) {
				if ((segment & 1) == 0) {
					this.logEvent(181, true, quarter, laneLeft, segment);
					this.logEvent(181, true, threeQuarter, laneRight, segment);
				} else {
					this.logEvent(181, true, quarter, laneRight, segment);
					this.logEvent(181, true, threeQuarter, laneLeft, segment);
				}
			}

			int markerX = -1;

			if (this.startMarkerSegment == segment && (this.mode2 == 0 || this.mode2 == 2) && this.player.getLap() >= 0) {
				markerX = this.startMarkerPos;
			} else if (this.finishMarkerSegment == segment && this.finishMarkerPos != this.track.getTotalLength()) {
				markerX = this.finishMarkerPos;
			}

			if (markerX != -1) {
				this.logEvent(154, true, markerX, 0, segment);
			}

			rebuilt = true;
		}

		this.hoverIndex = newHigh;

		if (rebuilt) {
			// keep the entries ordered by their third value
			int[][] evtRow = this.entries;
			boolean sorted = false;

			while (!sorted) {
				sorted = true;

				for (int rowIdx = 0; rowIdx < 99; rowIdx++) {
					int[] current = evtRow[rowIdx];
					int[] next = evtRow[rowIdx + 1];

					if (current[2] > next[2]) {
						evtRow[rowIdx] = next;
						evtRow[rowIdx + 1] = current;
						sorted = false;
					}
				}
			}
		}
	}

	public final void paint(Graphics g0) {
		switch (this.state) {
			case 0:
				this.host.paintScreen(g0, this.mode, screenWidth2);
				this.drawPanel(g0);
				break;
			case 2:
				this.drawPanel(g0);
				break;
			case 3:
				this.drawScene(g0);
				this.setFlag(2097152);
				break;
			case 4:
			case 7:
			case 11:
				this.drawScene(g0);

				if (this.subState == 0) {
					int spriteX = this.mode2 == 7 ? 0 : this.cursorY >> 16;
					int spriteY = this.mode2 == 7 ? this.cursorX >> 16 : 0;
					int textOffset = this.mapBottom >> 16;
					int barX = this.mode2 == 7 ? 0 : this.cursorX >> 16;
					int barY = this.mode2 == 7 ? this.cursorX >> 16 : 0;
					int barHeight = this.mapLeft;
					Palette.setColor(g0, 0);
					g0.fillRect(barX, barY, screenWidth, barHeight);
					this.carSprite.drawAt(g0, spriteX, spriteY);

					if (this.animState == 2) {
						AppEngine.drawPattern(1, this.carFrame == 151 ? barX + (screenWidth >> 1) : barX + textOffset + 3,
								barY + (barHeight >> 1), this.carFrame == 151 ? 3 : 6, this.animStep * this.animFrame,
								this.animStep);
					}
				}

				this.setFlag(2097152);
				break;
			case 5:
				this.drawScene(g0);
				this.paintHud(g0);
				break;
			case 6:
				this.drawScene(g0);

				if (this.direction != -1) {
					this.paintHud(g0);
				}

				if (this.mode2 == 7 && this.bannerFlag != -1 && this.subState == 0) {
					AppEngine host = this.host;
					int textHeight = AppEngine.getLineCount(0) * AppEngine.lineHeight(1) + 8;
					int bannerHeight = textHeight > 35 ? textHeight : 35;
					Palette.setColor(g0, 0);
					g0.fillRect(0, this.bannerY >> 16, ((Displayable) host).getWidth(), bannerHeight);
					AppEngine.drawLabel(0, 1, host.getCenterX(), (this.bannerY >> 16) + (bannerHeight >> 1), 3);
				}

				break;
			case 8:
			case 9:
			case 10:
			case 12:
				this.drawScene(g0);
				break;
			case 13: {
				AppEngine host = this.host;
				int[][] rows = this.hud;
				int fontColor = host.getFontColor();
				int lineHeight = AppEngine.lineHeight(fontColor);
				int iconX = host.getCenterX() - 75;
				int iconY = host.getCenterY() - (host.getPanelHeight() >> 1);
				this.drawScene(g0);
				this.drawHud(g0);
				host.setClip(g0, true);
				host.resetClip(g0);
				host.drawIconAt(g0, 130, iconX, iconY, 3);
				int rightX = host.getPanelX() + host.getPanelWidth() - 5;
				int x = host.getPanelX() + 5;
				int top = host.getPanelY();
				int centerX = host.getCenterX();
				host.drawCell(g0, this.hudTop, 2, centerX, top - 2, 17);
				int y = top + (lineHeight << 1);
				int sz = rows.length;
				TextBuffer buf = AppEngine.obtainTextBuffer();

				for (int i = 0; i < sz; i++) {
					host.drawCell(g0, rows[i][0], fontColor, x, y, 20);

					switch (rows[i][0]) {
						case 73:
						case 155:
							if (rows[i][1] == -1) {
								host.appendLabel(buf, 79);
								break;
							}

							host.formatValue(rows[i][1], 1, buf);
							break;
						case 153:
							host.formatCode(rows[i][1], buf);
							break;
						case 158:
							host.formatCode(rows[i][1], buf);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							host.formatFlag(rows[i][1], false, buf);
							AppEngine.appendText(buf, " ");
							host.appendChar(buf, 92);
							break;
						default:
							host.formatFlag(rows[i][1], false, buf);
							break;
					}

					AppEngine.drawBuffer(buf, fontColor, rightX, y, 24);
					y += lineHeight;
				}

				AppEngine.releaseTextBuffer(buf);
				break;
			}
			case 14: {
				AppEngine host = this.host;
				this.drawScene(g0);
				this.drawHud(g0);
				host.setClip(g0, true);
				host.resetClip(g0);
				this.drawPopup(g0, 7);
				break;
			}
			default:
				break;
		}

		if (this.state != 0 && this.state != 13 && this.state != 14) {
			this.drawHud(g0);
		}

		if (this.subState != 0) {
			this.host.setClip(g0, true);
			this.host.resetClip(g0);

			switch (this.subState) {
				case 1: {
					AppEngine host = this.host;
					short[] menuitems = this.itemsA;
					host.drawIcon(g0, 23, host.getCenterX(), host.getCenterY(), 3);
					int color = host.getFontColor();
					int x = host.getPanelX() + 4;
					int y = host.getPanelY();
					int cursorLeft = host.getPanelX();
					int cursorTop = y - 2;
					int cursorWidth = host.getPanelWidth() - 2;
					host.drawCursor(g0, cursorLeft, cursorTop + this.cursor * AppEngine.lineHeight(color), cursorWidth);

					for (int i = 0; i < menuitems.length; i++) {
						short lcm = menuitems[i];
						int clr = color;
						int dy = 0;

						if (i == this.cursor) {
							clr = 3;
							dy = -1;
						}

						this.host.drawCell(g0, lcm, clr, x, y + dy, 20);
						y += AppEngine.lineHeight(color);
					}

					break;
				}
				case 2:
					this.host.drawBackdrop(g0);
					break;
				case 3:
					this.host.drawBackdrop(g0);
					break;
				case 4: {
					AppEngine host = this.host;
					short[] menuitems = this.itemsB;
					host.drawIconAt(g0, 22, host.getCenterX() - (host.getPanelWidth() >> 1),
							host.getCenterY() - (host.getPanelHeight() >> 1), 3);
					int color = host.getFontColor();
					int x = host.getPanelX() + 4;
					int cx = x + host.getContentWidth() - 8;
					int y = host.getPanelY();
					host.drawCursor(g0, host.getPanelX(), y - 2 + this.cursor * AppEngine.lineHeight(color),
							host.getPanelWidth() - 2);

					for (int i = 0; i < menuitems.length; i++) {
						short lcm = menuitems[i];
						int clr = color;
						int dy = 0;

						if (i == this.cursor) {
							clr = 3;
							dy = -1;
						}

						host.drawCell(g0, lcm, clr, x, y + dy, 20);
						int widget = -1;

						// on/off marks for the toggle options
						if (menuitems[i] == 61) {
							widget = host.getAudio().isEnabled() ? 66 : 67;
						} else if (menuitems[i] == 62) {
							widget = AppEngine.isBonusOne() ? 66 : 67;
						} else if (menuitems[i] == 63) {
							widget = AppEngine.isBonusTwo() ? 66 : 67;
						}

						if (widget != -1) {
							host.drawCell(g0, widget, 1, cx, y, 24);
						}

						y += AppEngine.lineHeight(color);
					}

					break;
				}
				case 5:
					this.drawPopup(g0, 14);
					break;
				case 6:
					this.drawPopup(g0, 8);
					break;
				default:
					break;
			}
		}

		this.clearFlag(-1);
	}
}
