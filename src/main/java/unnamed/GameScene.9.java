package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends Scene {
	private static final int[] scratch = new int[4];

	private static Matrix4 random = new Matrix4();
	private static int cellSize = 36;

	private static int tickCount;

	private static int cursorX2, baseHeight;

	private static int barLimit = 65;

	private static int centerX, maxSpeed = 50;

	private static int cameraX, cameraY;

	private static int lastValue;
	private static int counterValue;

	private static int accelRate = 212321;

	private static int angleStep = 154415;
	private boolean crashed;
	private static short[] heightMap;
	private static short[] colorMap;

	private static final int arcScale = FixedMath2.divFix16(65536, FixedMath2.mulFix16(131, 4194304));
	private static final int fixedHalf = FixedMath2.divFix16(4194304, 655360);
	private static int angleIndex;

	private static final short[] altKeyMap = {116, 115, 114, 113, 121, 117, 118, 119, 120};

	private static final int[][] colorPalette = {
				{ 8998455, 8537657, 8077637, 7683149, 7157841, 6764373 },
				{ 9281975, 8690355, 8296370, 7574196, 7048626, 6391471 },
				{ 12508411, 11588083, 10733549, 9945065, 8893410, 7710426 },
				{ 3245269, 3047631, 2849995, 2652357, 2520256, 2256568 }
			};
	private Image backImage;

	private int[] curveBuffer;
	private int offsetX;
	private int drawRowIndex;
	private int bottomEdge;
	private int acceleration;
	private int[] levelMarks;
	private int[] polyY, polyZ, polyShade;
	private int bandOffset;
	private int[] curveSamples;
	private int drift;
	private int[] cellColors;
	private int cellCount;
	private Audio activeBlock;
	private short[] fogBufferB;
	private int nearLimitA, nearLimitB, nearLimitC;
	private int flashTimer;
	private Audio brakeSound;
	private Audio buttonLeft;
	private Audio buttonRight;
	private Audio armLeft;
	private Audio bodyOverlay;
	private Audio buttonPause;
	private Audio armRight;
	private Audio faceSprite;
	private Audio engineLoop;

	private short lateralSpeed;

	private short moveRightCode;

	private static int screenWidth2;

	private static int cameraShift;
	private int state;
	private int lastState;
	private int subState;
	private int mode3, mode2;
	private byte cycleLength;
	private byte flags;
	private int activeCell, activeKey;
	private int boundary;
	private int hudWidth;
	private int startIndex, savedIndex;
	private Car player;
	private Car[] itemPool;
	private int[][] entries;
	private Car[] cars;
	private Car[] cells;
	private Car behind;
	private int bonusTimer;
	private boolean bossActive;
	private int bossTimer, bossHealth;
	private PathCurve track;
	private Enemy[] enemyPool;
	private short[] enemyShade;
	private boolean[] enemyAlive;
	private int shotTimer;
	private int collected;
	private int defaultSpeed;

	private int ammo, maxAmmo;
	private int grip;
	private int fireCooldown;

	private int recoilOffset, muzzleFlash;

	private int[] keys2;

	private int[] trailY;

	private int tiltVelocity;
	private int[] anchorOffset = new int[2];

	private short[] rowItems;
	private TextBuffer[] pieces;

	private int accentColor;

	private int panelCount;

	private short damage, gridZ;
	private TextBuffer display;
	private int colorX;

	private int blinkTimer, blinkIndex;

	private int introStep;

	private byte direction = -1;

	private Audio hud;
	private int cameraDrift;

	private static final int[] tiltLimits = {
				-32768, -32768, 32768, 32768
			};

	private static final int[] midBounds = {
				-9830, -9830, 9830, 9830
			};

	private static final int[] narrowBounds = {
				-22937, -22937, 22937, 22937
			};
	private boolean running;
	private int tiltDepth;
	private int rankThreshold;
	private int gripLevel;
	private int flagBits;
	private int tiltBase;
	private int fuel;
	private int bonusOffset;
	private int bandIndex;
	private TextBuffer anchor;
	private int delay;
	private int armorValue, fadeTimer, fadeBase;
	private int crashTimer, fadeRate;
	private int dodgeChance;
	private boolean bonusActive;
	private int lapTimer = -1;
	private int alarmTimer, endState, bannerFlag, bannerY;
	private int[][] hudTiles;

	private final void decreaseCounter(int amount) {
		delay -= amount;
		if (delay < 0)
			delay = 0;
	}

	private final void begin(int base, int dodge) {
		fadeBase = base;
		dodgeChance = dodge;
		crashTimer = 0x4b0000;
		armorValue = 1;
		fadeTimer = 300;
	}

	private final void finish() {
		if (armorValue != 0) {
			armorValue = 3;
			fadeTimer = 400;
			fadeRate = 0;
		}
	}

	private final void fillPosition(int[] pos, Car car) {
		pos[0] = car.getScreenX();
		int kind = car.getKind();
		int height = SpriteData.getFrameHeight(host.getSpriteId(kind), computePosition(car.getDepth())) + 3;
		pos[1] = car.getScreenY() - height;
	}

	private final void drawItem(Graphics graphics, Car car) {
		int[] pos = scratch;
		if (car == behind) computeBounds(pos, car); else fillPosition(pos, car);
		int px = pos[0], py = pos[1];
		SpriteData.drawFrame(graphics, 145, 0, px, py);
		if (mode2 != 7) {
			int index = car.getRank() + 1;
			TextBuffer buffer = AppEngine.obtainTextBuffer();
			host.formatNumber(index, false, buffer);
			AppEngine.drawText(buffer, 1, px, py - 2, 33);
			AppEngine.releaseTextBuffer(buffer);
		}
	}

	private void computeBounds(int[] pos, Car car) {
		int baseX = cameraX - SpriteData.getFrameHeight(145, 0);
		int dy = car.getLateral() - player.getLateral();
		int shift = FixedMath2.mulFix16(heightMap[63] << 15, dy) + 32768 >> 16;
		int x1, px;
		// keep the marker inside the screen width
		if ((px = (screenWidth2 >> 1) + shift) < (x1 = 0))
			px = x1;
		else if (px >= (x1 + screenWidth2))
			px = x1 + screenWidth2 - 1;
		if (player.getProgress() - car.getProgress() < 52428) {
			fillPosition(pos, car);
			return;
		}
		pos[0] = px;
		pos[1] = baseX;
	}

	private byte findHitIndex(int x, int y, int unused) {
		for (byte index = 0; index < cycleLength; index++)
			if (enemyPool[index].contains(x, y))
				return index;

		return -1;
	}

	private void resetState2() {
		bonusActive = false;
		player.setControlled(true);
		lapTimer = 0;
	}

	private void handleTimeout() {
		resetState2();
		int speed;
		if ((speed = alarmTimer >> 12) > 200) {
			begin(speed, 2);
			if (speed > bossHealth)
				bossHealth = speed;
			accentColor += speed;
			if (speed > 100) {
				player.setCrashed(true);
				player.setImpact(FixedMath2.mulFix16(speed << 16, 111));
				crashed = true;
			}
			if (mode2 == 7 && mode3 == 4) {
				finishTrack();
				return;
			}
		} else
			finish();
	}

	public final Car getCurrentCell() {
		return player;
	}

	public final PathCurve getMap() {
		return track;
	}

	public final void drawPrompt() {
		damage++;
		TextBuffer buffer = AppEngine.obtainTextBuffer();
		host.setString(buffer, 141);
		AppEngine.appendText(buffer, " ");
		host.appendString(buffer, 142);
		moveSprite(buffer);
		AppEngine.releaseTextBuffer(buffer);
	}

	private void setState(int newState) {
		AppEngine app = host;
		state = newState;
		switch (newState) {
		case 0: {
			AppEngine.configure(0, 0);
			introStep = -1;
			mode = 0;
			blinkIndex = 0;
			blinkTimer = 0;
			levelMarks = null;
			polyY = null;
			polyZ = null;
			polyShade = null;
			curveSamples = null;
			if (anchor != null) {
				AppEngine.releaseTextBuffer(anchor);
				anchor = null;
			}
			if (display != null) {
				AppEngine.releaseTextBuffer(display);
				display = null;
			}
			if (pieces != null) {
				for (int i = 0; i < pieces.length; i++) {
					if (pieces[i] != null)
						AppEngine.releaseTextBuffer(pieces[i]);
					pieces[i] = null;
				}
			}
			host.refresh(true);
			switch (host.getRaceType()) {
			case 0:
				rowItems = AppEngine.resultRows0;
				break;

			case 1:
				rowItems = AppEngine.resultRows1;
				break;

			case 2:
				rowItems = AppEngine.resultRows2;
				break;

			case 3:
				rowItems = AppEngine.resultRows3;
				break;

			case 4:
				rowItems = AppEngine.resultRows4;
				break;

			case 5:
				rowItems = AppEngine.resultRows5;
				break;

			case 6:
				rowItems = AppEngine.resultRows6;
				break;
			}
			if (rowItems != null) {
				TextBuffer buffers[] = new TextBuffer[rowItems.length];
				int levelCode = app.getLevelCode();
				int firstRecord = AppEngine.getFirstRecord(levelCode);
				int secondRecord = AppEngine.getSecondRecord(levelCode);
				int thirdRecord = AppEngine.getThirdRecord(levelCode);
				for (int i = 0; i < buffers.length; i++) {
					buffers[i] = AppEngine.obtainTextBuffer();
					switch (rowItems[i]) {
					case 73: // 'I'
						if (firstRecord > 0)
							app.formatFixed(firstRecord, 1, buffers[i]);
						else
							app.setString(buffers[i], 79);
						break;

					case 74: // 'J'
					case 78: // 'N'
						if (secondRecord > 0)
							app.formatFixed(secondRecord, 1, buffers[i]);
						else
							app.setString(buffers[i], 79);
						break;

					case 75: // 'K'
						if (thirdRecord > 0) {
							app.setText(buffers[i], "");
							app.appendInt(buffers[i], thirdRecord);
						} else
							app.setString(buffers[i], 79);
						break;

					case 76: // 'L'
						if (secondRecord > 0)
							app.formatNumber(secondRecord, false, buffers[i]);
						else
							app.setString(buffers[i], 79);
						break;

					case 77: // 'M'
						if (secondRecord > 0)
							app.formatInteger(secondRecord, buffers[i]);
						else
							app.setString(buffers[i], 79);
						break;
					}
				}

				pieces = buffers;
			}
			if (mode2 == 7)
				app.openMenu(true, 150, 0, 1);
			else
				app.openMenu(true, 150, 3 + rowItems.length, 1);
			AppEngine.finishSetup();
			return;
		}

		case 1: {
			AppEngine.configure(0, 0);
			Car items[] = itemPool;
			for (int i = 0; i < 20; i++)
				if (items[i].isActive())
					items[i].deactivate();

			int mode2Value = mode2;
			tiltDepth = app.getTiltDepth();
			rankThreshold = app.getRankThreshold();
			flagBits = app.getFlagBits();
			switch (mode2Value) {
			default:
				break;

			case 4:
				flagBits = 3;
				break;
			}
			int pbox[] = null;
			int x;
			int dy;
			if ((pbox = app.getRivals()).length == 1) {
				x = activeCell - 65536;
				dy = -26214;
			} else if (pbox.length > 1) {
				x = activeCell - 65536 - 78643;
				dy = 26214;
			} else {
				x = activeCell - 65536;
				dy = 26214;
			}
			player = claimRacer(0, -1, x, dy);
			if ((flags & 2) != 0)
				player.enableOption();
			if (pbox.length > 0) {
				int yoffsets[] = new int[pbox.length];
				int rivalIds[] = new int[pbox.length];
				if (pbox.length > 1) {
					for (int i = 0; i < pbox.length; i++)
						yoffsets[i] = -1;

					int iyLo = app.getRivalStartMin();
					int iyHi = app.getRivalStartMax();
					int iyStep = FixedMath2.divFix16(iyHi - iyLo, pbox.length - 1 << 16);
					int iyCurrent = iyLo;
					// spread the rivals over random free start slots
					for (int i = 0; i < pbox.length; i++) {
						int idx;
						for (idx = app.randomInt(0, pbox.length - 1); yoffsets[idx] != -1;)
							if (++idx == pbox.length)
								idx = 0;

						yoffsets[idx] = iyCurrent;
						rivalIds[idx] = pbox[i];
						iyCurrent += iyStep;
					}

				} else {
					yoffsets[0] = app.getRivalStartMax();
					rivalIds[0] = pbox[0];
				}
				Car racer = null;
				for (int i = 0; i < pbox.length; i++) {
					switch (i) {
					case 0:
						racer = claimRacer(3, rivalIds[i], x, pbox.length <= 1 ? 26214 : -26214);
						break;

					case 1:
						x += 78643;
						racer = claimRacer(3, rivalIds[i], x, 26214);
						break;

					case 2:
						racer = claimRacer(3, rivalIds[i], x, -26214);
						break;
					}
					if (racer != null)
						racer.setStartOffset(yoffsets[i]);
					if ((flags & 2) != 0)
						racer.enableOption();
				}

				if (cells == null)
					cells = new Car[pbox.length + 1];
			}
			PathCurve curve = track;
			activeKey = curve.positionOf(curve.indexAt(activeCell));
			hudWidth = curve.positionOf(curve.indexAt(boundary));
			if (tiltDepth > 0) {
				gripLevel = FixedMath2.divFix16(0x10000, tiltDepth);
				tiltBase = randomDelay(1500, 10000);
				fuel = randomRange(786432, 5324800);
				randomDelay(1500, 10000);
				randomRange(786432, 5324800);
			} else {
				flagBits = 3;
			}
			damage = 0;
			int entries[][];
			if ((entries = this.entries) == null) {
				entries = new int[100][10];
				this.entries = entries;
			}
			for (int i = 0; i < 100; i++) {
				entries[i][0] = -1;
				entries[i][9] = -1;
			}

			cellCount = 0;
			if (mode2 == 3)
				shotTimer = host.getTimeLimitSeconds() * 1000;
			rebuildCells();
			subState = 0;
			mode3 = 0;
			bannerFlag = -1;

			bannerY = -2293760;
			endState = 0;
			direction = -1;
			bonusTimer = 6553600;
			bossActive = false;
			bossTimer = -1;
			bossHealth = 0;
			AppEngine.fill(enemyAlive, false);
			collected = 0;
			defaultSpeed = 0;
			ammo = 0;
			savedIndex = 0;
			tiltVelocity = 0;
			accentColor = 0;
			colorX = 0;
			gridZ = 0;
			host.formatInteger(0, display);
			panelCount = 0;
			brakeSound.setPlaying(false);
			faceSprite.play(fogBufferB[4], true, true);
			engineLoop.setPlaying(false);
			buttonLeft.setPlaying(false);
			buttonRight.setPlaying(false);
			armRight.setPlaying(false);
			stopTarget();
			resetState2();
			Car cycle = player;
			maxAmmo = app.getMaxAmmo();
			grip = FixedMath2.divFix16(0x10000, maxAmmo);
			fireCooldown = app.getFireCooldown();
			recoilOffset = app.getRecoilOffset();
			muzzleFlash = app.getMuzzleFlash();
			fireCooldown = FixedMath2.mulFix16(fireCooldown, 45875);
			int step = recoilOffset >> 5;
			nearLimitA = step;
			nearLimitB = nearLimitA + (step << 1);
			nearLimitC = nearLimitB + (step << 2);
			flashTimer = nearLimitC + (step << 2);
			int array[] = new int[app.getStepCount()];
			array[0] = 0;
			array[1] = 0;
			for (int i = 2; i < array.length; i++)
				array[i] = cycle.getStepValue(i - 2);

			keys2 = array;
			array = new int[app.getStepCount()];
			for (int i = 0; i < array.length; i++) {
				array[i] = FixedMath2.divFix16(0x10000, cycle.getStepValue(i) - keys2[i]);
			}

			trailY = array;
			updateRankings(0);
			int nrivals = 0;
			for (int i = 0; i < itemPool.length; i++) {
				Car rc = itemPool[itemPool.length - i - 1];
				cars[i] = rc;
				if (cells != null && rc.isRival())
					cells[nrivals++] = rc;
			}

			sortByDistance();
			if (cells != null)
				sortOrderedRacers();
			savedIndex = startIndex;
			running = false;
			bonusOffset = 0;
			delay = 0;
			initLayout();
			bandIndex = 0;
			setFlag(-1);
			updateState(0);
			resetState();
			player.prepare();
			updatePosition();
			drift = integrateCurve();
			computeOffsets();
			AppEngine.finishSetup();
			setState(3);
			host.setScale(getScreenScale());
			return;
		}

		case 2:
			AppEngine.configure(0, 8);
			return;

		case 3:
			AppEngine.configure(1, 0);
			setFlag(0x40000);
			setFlag(0x20011);
			return;

		case 4: {
			short tracks[][][];
			if ((tracks = host.getTrackData()) != null && tracks[0] != null) {
				setTrack(tracks[0]);
			}
			return;
		}

		case 5:
			AppEngine.configure(1, 0);
			direction = 0;
			cameraDrift = 0;
			hud.play(144, true, false);
			return;

		case 6:
			AppEngine.configure(1, 0);
			setFlag(0x20000);
			if (mode2 == 7 && mode3 == 0) {
				setMode(1);
				return;
			}
			break;

		case 7:
			AppEngine.configure(0, 8);
			return;

		case 8:
			AppEngine.configure(0, 0);
			buildDisplayList(true);
			resetState();
			return;

		case 9:
		case 10:
			buildDisplayList(false);
			resetState();
			return;

		case 11: {
			int start = 0;
			short playerData[][];
			if ((playerData = trackFor(1)) == null) {
				switch (endState) {
				case 1:
					start = 2;
					break;

				case 2:
					start = 3;
					break;
				}
				playerData = trackFor(start);
			}
			if (playerData != null)
				setTrack(playerData);
			else if (endState == 2)
				setState(14);
			else
				setPhase(15);
			return;
		}

		case 12:
			AppEngine.requestUpdate();
			return;

		case 13: {
			int cols = 2 + hudTiles.length;
			host.openMenu(true, 150, cols, 1);
			AppEngine.configure(0, 2);
			host.setScale(5);
			return;
		}

		case 14: {
			host.showMessage(86, 1, 145);
			host.openMenu(true, 145, AppEngine.getMessageLines(), 1);
			AppEngine.configure(256, 128);
			break;
		}
		}
	}

	private void setPhase(int newPhase) {
		lastState = newPhase;
		AppEngine.requestUpdate();
	}
}
