package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget {
	// Scratch buffer filled by SpriteData.findAnchor
	private static final int[] dashOffsets = new int[4];
	private static int cellSize = 36;
	private static int tickCount;
	private static int boardY;
	private static int cursorX2;
	private static int bestDistance;
	private static int centerX;
	private static int maxSpeed = 50;
	private static int cameraX;
	private static int cameraY;
	private static int lastValue;
	private static int counterValue;
	private static int fuelMax = 1310720;
	private static int angleStep = 154415;
	private boolean crashed;
	private static short[] shortBufA;
	private static short[] shortBufB;
	private static final int arcScale = FixedMath2.divFix16(0x10000, FixedMath2.mulFix16(131, 0x400000));

	private static final short[] frameIdsUp = {136, 135, 134, 133, 131, 137, 138, 139, 140};

	private static final short[] altKeyMap = {116, 115, 114, 113, 121, 117, 118, 119, 120};
	private static final short[] keyCodesD = {96, 95, 94, 93, 101, 97, 98, 99, 100};
	private static final short[] bonusTiles = {125, 124, 123, 122, 130, 126, 127, 128, 129};

	private Image backImage;

	private int[] enemyX;

	private int acceleration;
	private int defaultSpeed;
	private int cellCount;
	private int lastRender;
	private int checkpointIndex = -1;

	private int curIndex = 0;

	private Audio buttonRight;
	private Audio buttonLeft;
	private Audio activeBlock;
	private Audio brakeSound;

	private static int screenWidth2;

	private int state;
	private int subState;
	private int mode3;
	private boolean bonusFlag;
	private int cursor;
	private short[] itemsA;
	private short[] itemsB;
	private int mode2;

	private Car player;

	private int bonusTimer;
	private int introGap;

	private int[] curveBuffer;

	private int collected;
	private int powerLimit;
	private int inputFlags;

	private short[] rowLabels;
	private TextBuffer[] pages;

	private int gridY;
	private short gridZ;

	private TextBuffer display;

	private int colorX;
	private int dimLevel;
	private int boostTimer;

	private byte direction = -1;
	private boolean dirty;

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
	private int animState;
	private int rowIndex;
	private int rowCountMax;
	private int animFrame;
	private int pageCount;
	private int carFrame;

	private Audio carSprite;

	private boolean bonusSeen;

	private void drawCenteredMessage(Graphics graphics, int textId) {
		AppEngine host;

		host = this.host;
		host.drawMessage(graphics, textId, host.getCenterX(), host.getCenterY(), 3);
		AppEngine.drawSoftKeys(1, host.getCenterX(), host.getContentTop(), 17);
	}

	private final void drawSummary(Graphics graphics) {
		if (mode2 == 7) {
			AppEngine host;
			int boxHeight;
			int boxX;
			int boxY;

			host = this.host;
			boxHeight = AppEngine.scaleOf(3) + 8;
			boxX = host.getCenterX() - 75;
			boxY = host.getCenterY() - (host.getPanelHeight() >> 1) - SpriteData.getFrameHeight(229, 0);
			// Dim the whole screen behind the box
			if (dimLevel >= 12) {
				SpriteData.setColor(graphics, 0);
				graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
			}
			SpriteData.setColor(graphics, 115);
			graphics.fillRect(boxX, boxY, 150, boxHeight);
			SpriteData.setColor(graphics, 114);
			graphics.fillRect(boxX, boxY, 150, 1);
			graphics.fillRect(boxX, boxY + boxHeight - 1, 149, 1);
			AppEngine.drawBorder(graphics, boxX - 1, boxY - 1, boxX + 150 + 1, boxY + boxHeight + 1);
			host.drawText(graphics, 35, 3, boxX + 75, boxY + 4, 17);
			return;
		}
		AppEngine host;
		int font;
		int lineHeight;
		int panelX;
		int panelY;

		host = this.host;
		font = host.getFont();
		lineHeight = AppEngine.scaleOf(font);
		panelX = host.getCenterX() - 75;
		panelY = host.getCenterY() - (host.getPanelHeight() >> 1) - SpriteData.getFrameHeight(229, 0);
		if (dimLevel >= 12) {
			SpriteData.setColor(graphics, 0);
			graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
		}
		host.drawSprite(graphics, 72, panelX, panelY, 3);
		int left = host.getContentLeft() + 5;
		int top = host.getContentTop();
		int right = host.getContentLeft() + host.getContentWidth() - 5;
		int midX = host.getCenterX();
		int titleY = top - 2;
		host.drawText(graphics, host.textIdFor(host.getCurrentLevel()), 2, midX, titleY, 17);
		host.drawText(graphics, AppEngine.modeTitleId(mode2), 2, midX, titleY + AppEngine.scaleOf(2), 17);
		int rowY = top + lineHeight + (lineHeight << 1);
		// Label on the left, value on the right
		for (int row = 0; row < rowLabels.length; row++) {
			host.drawText(graphics, rowLabels[row], font, left, rowY, 20);
			AppEngine.drawBuffer(pages[row], font, right, rowY, 24);
			rowY += lineHeight;
		}
	}

	public final void pointerPressed(int keys, int action) {
		if (host.isBusy()) {
			return;
		}
		if (subState != 0) {
			AppEngine host = this.host;

			switch (subState) {
			case 1:
				if (testAndHandle(keys, action, 8196, 0)) {
					cursor = (cursor + itemsA.length - 1) % itemsA.length;
					return;
				}
				if (testAndHandle(keys, action, 16640, 0)) {
					AppEngine.consumeKey(16640);
					cursor = (cursor + 1) % itemsA.length;
					return;
				}
				if (testAndHandle(keys, action, 0, 4)) {
					enterPhase(0);
					return;
				}
				if (testAndHandle(keys, action, 4128, 16)) {
					switch (itemsA[cursor]) {
					case 6:
						enterPhase(0);
						break;
					case 7:
						enterPhase(6);
						break;
					case 10:
						enterPhase(5);
						break;
					case 22:
						enterPhase(4);
						break;
					case 24:
						enterPhase(3);
						return;
					case 25:
						enterPhase(2);
						break;
					default:
						return;
					}
				}
				break;
			case 2:
			case 3:
				host.pressKey(keys);
				if (testAndHandle(keys, action, 0, 4)) {
					AppEngine.resetSelection();
					enterPhase(1);
					return;
				}
				break;
			case 4: {
				if (testAndHandle(keys, action, 8196, 0)) {
					cursor = (cursor + itemsB.length - 1) % itemsB.length;
					return;
				}
				if (testAndHandle(keys, action, 16640, 0)) {
					cursor = (cursor + 1) % itemsB.length;
					return;
				}
				if (testAndHandle(keys, action, 0, 4)) {
					cursor = 0;
					enterPhase(1);
					return;
				}
				short itemText;
				itemText = itemsB[cursor];
				switch (itemText) {
				case 5:
					if (testAndHandle(keys, action, 4128, 16)) {
						cursor = 0;
						enterPhase(1);
					}
					return;
				case 61:
				case 62:
				case 63:
					// Option toggles
					if (testAndHandle(keys, action, 102512, 16)) {
						if (itemText == 61) {
							AudioControl audio;
							if (!(audio = host.getAudio()).isEnabled()) {
								audio.setEnabled(true);
							} else {
								audio.setEnabled(false);
							}
						} else if (itemText == 62) {
							AppEngine.setSoundOn(!AppEngine.isSoundOn());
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
				if (testAndHandle(keys, action, 4128, 128)) {
					enterPhase(0);
					AppEngine.playSfx(0, 0);
					setPhase(15);
					return;
				}
				if (testAndHandle(keys, action, 0, 260)) {
					enterPhase(1);
				}
				break;
			case 6:
				if (testAndHandle(keys, action, 4128, 128)) {
					enterPhase(0);
					setPhase(1);
					return;
				}
				if (testAndHandle(keys, action, 0, 260)) {
					enterPhase(1);
					return;
				}
				break;
			default:
				break;
			}
			return;
		}
		if (testAndHandle(keys, action, 524288, 1) && (state == 6 || state == 3 || state == 5)) {
			enterPhase(1);
			return;
		}

		switch (state) {
		case 0:
		case 1:
			return;
		case 2:
			if (testAndHandle(keys, action, 4128, 8)) {
				advanceScreen();
				return;
			}
			break;
		case 4:
		case 7:
		case 11:
			if (testAndHandle(keys, action, 4128, 10)) {
				if (animState == 3 || animState == 4) {
					break;
				}
				if (animState == 1) {
					animState = 3;
					if (carFrame != 151) {
						carFrame = 206;
						carSprite.play(206, true, false);
						break;
					}
					carSprite.setMuted(false);
				} else {
					if (animFrame == pageCount - 1) {
						if (rowIndex == rowCountMax - 1) {
							animState = 3;
							if (carFrame == 151) {
								carSprite.setMuted(false);
							} else {
								carFrame = 206;
								carSprite.play(206, true, false);
							}
							AppEngine.playSfx(0, 0);
							break;
						}
						rowIndex++;
						layoutTrack();
						if (animFrame == pageCount - 1) {
							AppEngine.playSfx(0, 8);
							break;
						}
						AppEngine.playSfx(0, 2);
						break;
					}
					animFrame++;
					if (animFrame == pageCount - 1) {
						AppEngine.playSfx(0, 8);
						break;
					}
					AppEngine.playSfx(0, 2);
				}
			}
			return;
		case 5:
		case 6:
			if (action == 1) {
				enterPhase(1);
			} else if (bonusActive) {
				if (testAndHandle(keys, action, 4128, 0)) {
					handleTimeout();
				} else {
					if (bonusTime <= 0) {
						goingLeft = (keys & 0x8010) != 0;
						goingRight = (keys & 0x10040) != 0;
					}
					if ((keys & 0x4100) == 0 && player.isLocked()) {
						player.setLocked(false);
					}
				}
			} else {
				Car car = player;
				if (!car.isDisabled()) {
					car.setHeld(true);
					car.setLocked(false);
					inputFlags = 0;
					if (testFlag(32784, keys)) {
						inputFlags |= 1;
					}
					if (testFlag(65600, keys)) {
						inputFlags |= 2;
					}
					if (testAndHandle(keys, action, 8196, 0) && bonusTimer > 1310720 && boostTimer > 0 && state == 6
					        && !car.isBoosting()) {
						car.setBoost(true);
						crashed = false;
						if (mode2 == 7 && mode3 == 6) {
							bonusFlag = true;
						}
					}
					if (testFlag(16640, keys)) {
						car.setLocked(true);
					}
					if (testAndHandle(keys, action, 4128, 0)) {
						if (!bonusActive) {
							int value = player.getScore();
							if (player.getCount() != 0 && value >= 163840) {
								bonusActive = true;
								angleDir = host.getTilt() < 50 ? -1 : 1;
								bonusDir = 0;
								goingLeft = false;
								goingRight = false;
								bonusTime = 800;
								bonusTimer2 = 300;
								alarmOn = true;
								alarmTimer = 0;
								lapTimer = 0;
								player.setBoost(false);
								player.setHeld(false);
								inputFlags = 0;
								collected = 0;
								host.switchScreen(9);
								if (mode2 == 7 && mode3 == 4 && !bonusSeen) {
									queueAnim(189);
								}
							}
						} else if (bonusActive) {
							handleTimeout();
						}
						setFlag(0);
					}
				}
			}
			if (mode2 == 7) {
				switch (mode3) {
				case 2:
					if (testFlag(98640, keys)) {
						finishTrack();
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
				advanceScreen();
				return;
			}
			break;
		case 14:
			if (testAndHandle(keys, action, 4128, 128)) {
				setPhase(1);
				return;
			}
			if (testAndHandle(keys, action, 524288, 256)) {
				setPhase(15);
			}
			break;
		default:
			break;
		}
	}

	private final boolean isActiveState() {
		switch (mode2) {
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

	private static boolean testFlag(int mask, int keys) {
		if ((mask & keys) != 0) {
			return true;
		}
		return false;
	}

	private static void slideBlock(Car first, int start, int size, Car second, int gap, boolean forward) {
		int end;

		end = forward ? start + size + gap : start - size - gap;
		if (forward) {
			first.setX(start);
			second.setY(end);
		} else {
			first.setY(start);
			second.setX(end);
		}
		second.setSpeed(end);
	}

	private static void matchSpeed(Car first, Car second) {
		int h1;
		int h2;
		int dist;
		int step;
		int limitedDist;

		h1 = first.getSpeed();
		h2 = second.getSpeed();
		dist = second.getScore();
		if (!Car.isBehind(first, second)) {
			dist -= first.getScore();
		}
		// Speed correction grows with the distance, capped at 614400
		limitedDist = Math.min(dist, 614400);
		step = FixedMath2.mulFix16(229376, FixedMath2.divFix16(limitedDist, 614400));
		if (h1 > h2) {
			first.adjustSpeed(-step);
		} else if (h1 < h2) {
			first.adjustSpeed(step);
		}
		FixedMath2.wrapAngle(first.getAngle());
		first.setDelta(0, 0);
	}

	public final void advance(int ticks) {
		int delta;

		delta = host.advanceBy(ticks);
		colorX++;
		gridZ += delta;
		begin(1 != dodgeChance ? delta : fadeBase + delta, 1);
		host.updateDisplay(gridZ, display);
		gridY = 1530;
	}

	private final void initLayout() {
		AppEngine host;
		int screenWidth;
		int screenHeight;

		host = this.host;
		screenWidth  = host.getWidth();
		screenHeight = host.getHeight();

		boundsB[2] = SpriteData.getFrameWidth(224, 0);
		boundsB[3] = SpriteData.getFrameHeight(224, 0);
		boundsB[0] = screenWidth;
		boundsB[1] = screenHeight - boundsB[3];
		boundsA[2] = SpriteData.getFrameWidth(222, 0);
		boundsA[3] = SpriteData.getFrameHeight(222, 0);
		boundsA[0] = boundsB[0];
		boundsA[1] = boundsB[1];
		if (mode2 != 7) {
			bonusSpeed = (boundsB[2] + boundsA[2]) << 16;
			bonusDepth = -2949120;
		}
		SpriteData.findAnchor(dashOffsets, 224, 0, 0);
		tickCount  = dashOffsets[0];
		boardY = dashOffsets[1];
		SpriteData.findAnchor(dashOffsets, 224, 0, 1);
		cursorX2 = dashOffsets[0];
		bestDistance = dashOffsets[1];
		centerX = screenWidth2 >> 1;
		bestScore = 6;
		bestTime = screenHeight - AppEngine.scaleOf(1) - 2;
		bestLevel = SpriteData.getFrameWidth(220, 0) + SpriteData.getFrameWidth(209, 0) + 2;
		messageSprite = SpriteData.newContext();
		messageSprite.play(223, true, true);
		SpriteData.findAnchor(dashOffsets, 224, 0, 0);
		cameraX = boundsB[1];
		cameraY = boundsB[1] + ((screenHeight - boundsB[1] - 16) >> 1);
		lastValue = 5;
		counterValue = screenWidth2 - boundsB[2] - 5;
	}

	private final void setFlag(int flag) {
		if (flag == -1) {
			flag &= 0xffdffcff | bandIndex;
		}
		flags2 |= flag;
	}

	private final void clearFlag(int flag) {
		flags2 &= ~flag;
	}

	private final boolean hasFlag(int flag) {
		if ((flags2 & flag) != 0) {
			return true;
		}
		return false;
	}

	private final void updateState(int ticks) {
		switch (state) {
		case 0:
		case 2:
			flags2 = 0;
			setFlag(262144);
			return;
		case 3:
		case 4:
			flags2 = 0;
			setFlag(393216);
			return;
		case 5:
			setFlag(131072);
			break;
		case 8:
		case 12:
			flags2 = 0;
			setFlag(131072);
			return;
		case 15:
			flags2 = 0;
			return;
		default:
			break;
		}
		if (state == 13 || state == 14) {
			setFlag(131072);
		}
		if (subState == 0) {
			if (isActiveState()) {
				if ((direction == 0 || direction == 1) && bonusSpeed > 0) {
					bonusSpeed -= FixedMath2.mulFix16(4587520, ticks << 6);
					if (bonusSpeed < 0) {
						bonusSpeed = 0;
					}
				}
				if (direction == -1 && bonusDepth < 0) {
					bonusDepth += FixedMath2.mulFix16(1966080, ticks << 6);
					if (bonusDepth > 0) {
						bonusDepth = 0;
					}
				}
			} else if (state == 6) {
				if (bonusSpeed > 0) {
					bonusSpeed -= FixedMath2.mulFix16(15073280, ticks << 6);
					if (bonusSpeed < 0) {
						bonusSpeed = 0;
					}
					setFlag(131072);
				}
				if (bonusDepth < 0) {
					bonusDepth += FixedMath2.mulFix16(7864320, ticks << 6);
					if (bonusDepth > 0) {
						bonusDepth = 0;
					}
				}
			}
		}
		setFlag(16);
		setFlag(1);
		if (subState == 0) {
			roundTimer -= ticks;
			if (roundTimer < 0) {
				roundTimer += 4000;
			}
		}
		switch (mode2) {
		case 0:
			// Alternate between the two bands every half period
			if (roundTimer < 2000) {
				if (bandIndex != 256) {
					bandIndex = 256;
					setFlag(bandIndex);
					clearFlag(512);
				}
				break;
			}
			if (bandIndex != 512) {
				bandIndex = 512;
				setFlag(bandIndex);
				clearFlag(256);
			}
			break;
		case 1:
		case 6:
			bandIndex = 512;
			clearFlag(256);
			break;
		case 3:
			setFlag(1048576);
			// fall through
		case 4:
		case 7:
			bandIndex = 0;
			if (mode3 > 0) {
				setFlag(524288);
			} else {
				clearFlag(524288);
			}
			if (mode2 == 7) {
				clearFlag(1048576);
			}
			if (gridY > 0) {
				gridY -= ticks;
			}
			break;
		default:
			break;
		}
		clearFlag(2);
		if (boostTimer > 0 && ballTimer > 0) {
			setFlag(2);
			messageSprite.tick(ticks);
			ballTimer -= ticks;
			if (ballTimer <= 0) {
				clearFlag(2);
			}
		}
		if (state != 6 || subState != 0) {
			clearFlag(525056);
		}
		if (player != null) {
			setFlag(4);
		}
		if (armorValue != 0) {
			fadeTimer -= ticks;
			switch (armorValue) {
			case 2:
				crashTimer -= FixedMath2.mulFix16(2621440, ticks << 6);
				break;
			case 3:
				fadeRate += FixedMath2.mulFix16(26214400, ticks << 6);
				crashTimer += FixedMath2.mulFix16(fadeRate, ticks << 6);
				break;
			default:
				break;
			}
			if (fadeTimer <= 0) {
				switch (armorValue) {
				case 1:
					armorValue = 2;
					fadeTimer = 1500;
					return;
				case 2:
				case 3:
					armorValue = 0;
					fadeTimer = 0;
					fadeBase = 0;
					break;
				default:
					break;
				}
			}
		}
	}
}
