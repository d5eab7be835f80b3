package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene extends BaseWidget
{

	private static final int[] scratch = new int[4];

	private static int cellSize = 36;

	private static int tickCount;

	private static int boardY;

	private static int baseHeight;

	private static int barLimit = 65;

	private static int centerX;

	private static int fuelMax = 1310720;

	private static int angleStep = 154415;

	private static short[] heightMap;

	private static short[] colorMap;

	private static short[] shortBufB;

	private static final int fixedHalf;
	static
	{
		fixedHalf = FixedMath.divide(4194304, 655360);
	}

	private static int angleIndex;

	private static int angleStep2;

	private static final short[] frameIdsUp = new short[]{136, 135, 134, 133, 131, 137, 138, 139, 140};

	private static final short[] frameIdsDown =
	{-1, 105, 104, 103, 102, 106, 107, 108, -1};

	private static final short[] altKeyMap =
	{116, 115, 114, 113, 121, 117, 118, 119, 120};

	private static final short[] keyCodesD =
	{96, 95, 94, 93, 101, 97, 98, 99, 100};

	private static final short[] bonusTiles =
	{125, 124, 123, 122, 130, 126, 127, 128, 129};

	private static final short[] keyCodesF =
	{48, 47, 46, 45, 44, 43, 42, 41};

	private static final int[][] colorPalette =
	{
	{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
	{9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
	{12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
	{3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};

	private int horizonLimit;

	private Image backImage;

	private int[] curveBuffer;

	private int offsetX;

	private int drawRowIndex;

	private int bottomEdge;

	private int[] levelMarks;

	private int[] polyY;

	private int[] polyZ;

	private int[] polyShade;

	private int bandOffset;

	private int bandCount;

	private int[] curveSamples;

	private int[] cellColors;

	private int[] curveTable;

	private Image backImage2;

	private int scrollPos = 0;

	private int pageIndex = 0;

	private int curIndex = 0;

	private int colIndex = 0;

	private int dragOffset = 0;

	private int[] v2HeightMap = null;

	private Sprite activeBlock;

	private short[] fogBufferA;

	private short[] fogBufferB;

	private int pitStopTimer;

	private int trackPos;

	private int comboCount;

	private int lives = 0;

	private boolean finishReached = false;

	private int lastBrake = 0;

	private int brakeAngle = 0;

	private Sprite brakeSound;

	private Sprite buttonLeft;

	private Sprite buttonRight;

	private Sprite armLeft;

	private Sprite bodyOverlay;

	private Sprite buttonPause;

	private Sprite armRight;

	private Sprite faceSprite;

	private Sprite engineLoop;

	private short lateralSpeed;

	private short moveRightCode;

	private static int screenWidth2;

	private static int cameraShift;

	private int state;

	private boolean hasPenalty = false;

	private int startIndex;

	private int savedIndex;

	private int[] cameraAnchor = new int[3];

	private Entity player;

	private int[][] entries;

	private Entity[] cars;

	private Entity[] cells;

	private Entity bannerSprite;

	private Entity arrowSprite;

	private Entity ahead;

	private Entity behind;

	private int bossTimer;

	private Track track;

	private int defaultSpeed;

	private int[] anchorOffset = new int[2];

	private void drawScene(Graphics g)
	{
		Displayable screen = host;
		g.setClip(0, 0, screenWidth2, baseHeight);
		updatePosition();

		// background image and the sky bands above it
		Image background = backImage2;
		int width = background.getWidth();
		int height = background.getHeight();
		int horizonY = baseHeight - 64 + ((FixedMath.multiply(bandCount - 65536, 2097152) + 32768) >> 16);
		int maxShade = 0;
		int[] shadeValues = polyShade;
		for (int i = 0; i < bandOffset; i++)
		{
			if (shadeValues[i] > maxShade)
			{
				maxShade = shadeValues[i];
			}
		}
		if (horizonY < baseHeight - maxShade)
		{
			horizonY = baseHeight - maxShade;
		}
		int skyBottom = horizonY - height;
		if (skyBottom > 0)
		{
			byte theme = host.getTheme();
			int[] colors = colorPalette[theme];
			int bandHeight = 3;
			int bandY = skyBottom - 3;
			for (int i = 0; i < colors.length; i++)
			{
				g.setColor(colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff);
				g.fillRect(0, bandY, screenWidth2, bandHeight);
				bandHeight <<= 1;
				bandY -= bandHeight;
			}
			g.fillRect(0, bandY, screenWidth2, bandHeight);
		}
		int scrollX = (scrollPos >> 16) - cameraAnchor[0];
		while (scrollX < 0)
		{
			scrollX += width;
		}
		while (scrollX >= width)
		{
			scrollX -= width;
		}
		g.drawRegion(background, scrollX, 0, width - scrollX, height, 0, 0, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		if (scrollX > 0)
		{
			g.drawRegion(background, 0, 0, scrollX, height, 0, width - scrollX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
		}

		// split the visible road into bands of constant slope
		if (trackPos < horizonLimit)
		{
			polyZ[0] = 64;
			polyShade[0] = 12 + ((comboCount + 32768) >> 16);
			bandOffset = 1;
		}
		else
		{
			Track currentTrack = track;
			int trackLen = currentTrack.getTotalLength();
			int trackCount = currentTrack.getCount();
			int position = lives;
			int segment = currentTrack.getKind(player.getCurrentCell());
			int remaining = 655360;
			int slope = 65536;
			int baseSlope = bandCount - 65536;
			int count = 0;
			int step;
			int nextSegment = segment + 1;
			if (nextSegment == trackCount)
			{
				step = trackLen - position;
			}
			else if ((step = currentTrack.getFrame(nextSegment) - position) < 0)
			{
				step += trackLen;
			}
			int[] lengths = levelMarks;
			int[] slopes = polyY;
			int[] table = curveTable;
			while (step <= remaining)
			{
				lengths[count] = step;
				slopes[count] = slope;
				count++;
				remaining -= step;
				position += step;
				if (++segment >= trackCount)
				{
					segment -= trackCount;
					position -= trackLen;
				}
				nextSegment = segment + 1;
				if (nextSegment == trackCount)
				{
					step = trackLen - position;
				}
				else if ((step = currentTrack.getFrame(nextSegment) - position) < 0)
				{
					step += trackLen;
				}
				slope = table[segment] - baseSlope;
			}
			lengths[count] = remaining;
			slopes[count] = slope;
			count++;
			bandOffset = count;

			int total = 0;
			int bands = bandOffset;
			int[] bandSlopes = polyY;
			int[] bandLengths = levelMarks;
			int[] depths = polyZ;
			int[] tops = polyShade;
			for (int i = 0; i < bands; i++)
			{
				int bandSlope = bandSlopes[i];
				int scaled = FixedMath.multiply(bandLengths[i], fixedHalf);
				depths[i] = (scaled + 32768) >> 16;
				total += FixedMath.multiply(scaled, bandSlope);
				tops[i] = (total + 32768) >> 16;
			}
		}

		// queued rows of solid color, three ints per row
		int rows = offsetX;
		int[] rowData = curveBuffer;
		for (int i = 0; i < rows; i++)
		{
			int index = i * 3;
			int color = rowData[index];
			int top = rowData[index + 1];
			int rowHeight;
			if (i != rows - 2)
			{
				rowHeight = rowData[index + 2];
			}
			else
			{
				rowHeight = baseHeight - top;
			}
			g.setColor(color);
			g.fillRect(0, top, screenWidth2, rowHeight);
		}
		offsetX = 0;
		drawRowIndex = 0;
		rowData[1] = -1;

		// farthest car still in view
		int carPosition = lives;
		Entity[] carList = cars;
		int bestCarDelta = -1;
		int bestCar = -1;
		int carLimit = v2HeightMap[0];
		for (int i = 0; i < 20; i++)
		{
			int delta;
			if ((delta = wrapDelta(carPosition, carList[i].getCurrentCell())) <= carLimit && delta >= bestCarDelta)
			{
				bestCarDelta = delta;
				bestCar = i;
			}
		}
		pageIndex = bestCar;
		curIndex = pageIndex;

		// farthest scenery entry still in view
		int entryPosition = lives;
		int[][] entryList = entries;
		int bestEntryDelta = -1;
		int bestEntry = -1;
		int entryLimit = v2HeightMap[0];
		for (int i = 0; i < 100; i++)
		{
			int delta;
			if ((delta = wrapDelta(entryPosition, entryList[i][2])) <= entryLimit && delta >= bestEntryDelta)
			{
				bestEntryDelta = delta;
				bestEntry = i;
			}
		}
		dragOffset = bestEntry;
		colIndex = dragOffset;

		// road rows, walked band by band from the nearest one
		int cameraHeight = FixedMath.multiply(player.getHeight(), heightMap[32] << 15) + 32768;
		int cameraOffset = FixedMath.multiply(cameraHeight, 52428) >> 16;
		int baseX = cameraAnchor[0] - cameraOffset + cameraShift;
		int drawn = 0;
		int row = 0;
		int[] heights = v2HeightMap;
		int[] bandTops = polyShade;
		int[] bandDepths = polyZ;
		int totalLength = track.getTotalLength();
		Image texture = backImage;
		int speed = lives;
		int speedScaled = FixedMath.multiply(speed, 78643);
		int[] samples = curveSamples;
		for (int band = bandOffset - 1; band >= 0; band--)
		{
			int bandDepth;
			if ((bandDepth = bandDepths[band]) > 0)
			{
				int current = heights[row];
				int nextHeight = 0;
				if (row < 63)
				{
					nextHeight = heights[row + 1];
				}
				int bandTop = bandTops[band];
				int occluder = 0;
				if (band > 0)
				{
					for (int k = band - 1; k >= 0; k--)
					{
						if (bandTops[k] > bandTops[band])
						{
							occluder = bandTops[k];
						}
					}
				}
				row = drawn;
				int previousTop = 0;
				if (band > 0)
				{
					previousTop = bandTops[band - 1];
				}
				int rise = bandTop - previousTop;
				int error = bandDepth;
				int depthStep = bandDepth << 1;
				int riseStep = rise << 1;
				int y = baseHeight - bandTop;
				int endY = y + rise;
				int startY = y;
				if (rise > 0)
				{
					if (bandDepth < rise)
					{
						for (; y < endY; y++)
						{
							if ((y - startY & 1) == 0)
							{
								drawSegment(g, texture, row, y, nextHeight, baseX, totalLength, speedScaled, samples);
							}
							if ((error += depthStep) >= riseStep)
							{
								if (curIndex >= 0)
								{
									drawBars(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								if (colIndex >= 0)
								{
									recordTrail(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								error -= riseStep;
								row++;
								current = nextHeight;
								if (row < 63)
								{
									nextHeight = heights[row + 1];
								}
								else
								{
									nextHeight = 0;
								}
							}
						}
					}
					else
					{
						while (y < endY)
						{
							if (row >= colorMap.length)
							{
								row = colorMap.length - 1;
							}
							if ((error += riseStep) > depthStep)
							{
								if ((y - startY & 1) == 0)
								{
									drawSegment(g, texture, row, y, nextHeight, baseX, totalLength, speedScaled, samples);
								}
								y++;
								error -= depthStep;
							}
							if (curIndex >= 0)
							{
								drawBars(row, y, baseX, nextHeight, current, occluder, speed, samples);
							}
							if (colIndex >= 0)
							{
								recordTrail(row, y, baseX, nextHeight, current, occluder, speed, samples);
							}
							row++;
							current = nextHeight;
							if (row < 63)
							{
								nextHeight = heights[row + 1];
							}
							else
							{
								nextHeight = 0;
							}
						}
					}
				}
				else if (rise < 0)
				{
					int drop = -rise;
					int dropStep = drop << 1;
					if (bandDepth < drop)
					{
						for (; y > endY; y--)
						{
							if ((error += depthStep) >= dropStep)
							{
								if (curIndex >= 0)
								{
									drawBars(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								if (colIndex >= 0)
								{
									recordTrail(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								error -= dropStep;
								row++;
								current = nextHeight;
								if (row < 63)
								{
									nextHeight = heights[row + 1];
								}
								else
								{
									nextHeight = 0;
								}
							}
						}
					}
					else
					{
						while (y > endY)
						{
							if ((error += dropStep) > depthStep)
							{
								if (curIndex >= 0)
								{
									drawBars(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								if (colIndex >= 0)
								{
									recordTrail(row, y, baseX, nextHeight, current, occluder, speed, samples);
								}
								y--;
								error -= depthStep;
							}
							row++;
							current = nextHeight;
							if (row < 63)
							{
								nextHeight = heights[row + 1];
							}
							else
							{
								nextHeight = 0;
							}
						}
					}
				}
				else if (rise == 0)
				{
					int endRow = row + bandDepth;
					for (; row < endRow; row++)
					{
						nextHeight = 0;
						if (row < 63)
						{
							nextHeight = heights[row + 1];
						}
					}
					if (curIndex >= 0)
					{
						drawBars(row, y, baseX, nextHeight, current, occluder, speed, samples);
					}
					if (colIndex >= 0)
					{
						recordTrail(row, y, baseX, nextHeight, current, occluder, speed, samples);
					}
				}
				drawn += bandDepth;
			}
		}

		// cars and scenery, merged back to front by depth
		int carsLeft = 0;
		int carIndex = pageIndex;
		int entriesLeft = 0;
		int entryIndex = dragOffset;
		int clipHeight = 0;
		Entity[] carArray = cars;
		g.setClip(0, 0, screenWidth2, baseHeight);
		if (pageIndex >= 0 && (carsLeft = pageIndex - curIndex) <= 0)
		{
			carsLeft += carArray.length;
		}
		if (dragOffset >= 0 && (entriesLeft = dragOffset - colIndex) <= 0)
		{
			entriesLeft += 100;
		}
		while (carsLeft > 0 || entriesLeft > 0)
		{
			Entity car = null;
			int entry = -1;
			boolean drawCar = true;
			if (carsLeft > 0 && entriesLeft > 0)
			{
				int entryDepth = entries[entryIndex][6];
				if (carArray[carIndex].getDepth() <= entryDepth)
				{
					drawCar = false;
				}
			}
			else if (entriesLeft > 0)
			{
				drawCar = false;
			}

			if (drawCar)
			{
				car = carArray[carIndex];
				carsLeft--;
				if (--carIndex < 0)
				{
					carIndex += carArray.length;
				}
			}
			else
			{
				entry = entryIndex;
				entriesLeft--;
				if (--entryIndex < 0)
				{
					entryIndex += 100;
				}
			}

			if (car != null)
			{
				if (clipHeight != car.getClipHeight())
				{
					clipHeight = car.getClipHeight();
					g.setClip(0, 0, screenWidth2, baseHeight - clipHeight);
				}
				if (drawCar && car.isAlive() && car.isVisible())
				{
					if (car.getType() == 0)
					{
						int screenX = car.getScreenX();
						int screenY = car.getScreenY();
						if (player.isSteering())
						{
							int animation;
							if ((animation = activeBlock.getAnimation()) != 50 && animation != 51)
							{
								if (animation != lateralSpeed && animation != moveRightCode)
								{
									int direction;
									short turn;
									if ((direction = FixedMath.sign(startIndex - savedIndex)) < 0)
									{
										turn = lateralSpeed;
									}
									else
									{
										turn = moveRightCode;
									}
									activeBlock.setAnimation(turn, true, false);
								}
								else if (!activeBlock.isActive())
								{
									int steady;
									if (animation == lateralSpeed)
									{
										steady = 50;
									}
									else
									{
										steady = 51;
									}
									activeBlock.setAnimation(steady, true, false);
								}
							}
							activeBlock.draw(g, screenX, screenY);
						}
						else
						{
							int pose = pitStopTimer;
							if (brakeSound.isActive() && finishReached && brakeSound.getFrame() < 3)
							{
								brakeSound.draw(g, lastBrake, brakeAngle);
							}
							activeBlock.setAnimation(fogBufferA[pose], false, true);
							activeBlock.draw(g, screenX, screenY);
							if (pose != 0 && pose != 8)
							{
								faceSprite.setAnimation(fogBufferB[pose], false, true);
								if (player.isDriverVisible())
								{
									faceSprite.draw(g, screenX, screenY);
								}
							}
							short downFrame;
							if ((downFrame = frameIdsDown[pose]) == -1)
							{
								buttonPause.setActive(false);
							}
							else
							{
								buttonPause.setAnimation(downFrame, false, true);
								buttonPause.draw(g, screenX, screenY);
							}
							if (armLeft.isActive())
							{
								short upFrame;
								if ((upFrame = frameIdsUp[pose]) == -1)
								{
									armLeft.setActive(false);
								}
								else
								{
									armLeft.setAnimation(upFrame, false, true);
									armLeft.draw(g, screenX, screenY);
								}
							}
							if (bodyOverlay.isActive())
							{
								bodyOverlay.draw(g, screenX, screenY);
							}
							if (armRight.isActive())
							{
								short upFrame = frameIdsUp[pose];
								armRight.setAnimation(upFrame, false, true);
								armRight.draw(g, screenX, screenY);
							}
							if (engineLoop != null && engineLoop.isActive())
							{
								engineLoop.setAnimation(altKeyMap[pose], false, true);
								engineLoop.draw(g, screenX, screenY);
							}
							short leftFrame;
							if (buttonLeft.isActive() && (leftFrame = keyCodesD[pose]) > -1)
							{
								buttonLeft.setAnimation(leftFrame, false, true);
								buttonLeft.draw(g, screenX, screenY);
							}
							short rightFrame;
							if (buttonRight.isActive() && (rightFrame = bonusTiles[pose]) > -1)
							{
								buttonRight.setAnimation(rightFrame, false, true);
								buttonRight.draw(g, screenX, screenY);
							}
							if (brakeSound.isActive() && !finishReached || brakeSound.getFrame() >= 3 && brakeSound.isActive())
							{
								brakeSound.draw(g, lastBrake, brakeAngle);
							}
						}
					}
					else
					{
						Atlas atlas = host;
						if (car.hasFlag(1))
						{
							int variant = car.getVariant();
							int bucket = farBucket(car.getDepth());
							short image;
							if (car.getType() != 7 && car.getType() != 9)
							{
								image = atlas.getImageId(variant);
							}
							else
							{
								image = atlas.getAltImageId(variant);
							}
							Draw.drawFrame(g, image, bucket, car.getScreenX(), car.getScreenY());
							Sprite overlay;
							if ((overlay = car.getSprite()) != null)
							{
								if (variant == 4)
								{
									overlay.setAnimation(keyCodesF[bucket], false, true);
									Draw.getAnchor(anchorOffset, image, bucket, 0);
									overlay.draw(g, car.getScreenX() + anchorOffset[0], car.getScreenY() + anchorOffset[1]);
								}
							}
						}
						else
						{
							boolean mirrored = car.isMirrored();
							Draw.drawFrame(g, Atlas.getEntityImage(car.getType(), mirrored), farBucket(car.getDepth()), car.getScreenX(), car.getScreenY());
						}
					}
				}
			}
			else if (entry != -1)
			{
				int[] data = entries[entry];
				int image = data[0];
				int mode = data[1];
				int depth = data[6];
				int scale = data[4];
				int entryX = data[7];
				int entryY = data[8];
				int flip = data[3];
				if (image >= 0)
				{
					if (mode == 1)
					{
						int size = angleIndex + FixedMath.multiply(scale << 16, angleStep2);
						Draw.drawScaled(g, image, 0, entryX, entryY, size, size, flip > 0);
					}
					else
					{
						int bucket = (depth > 537591) ? 0 : ((depth > 458752) ? 1 : ((depth > 393216) ? 2 : ((depth > 327680) ? 3 : ((depth > 262144) ? 4 : ((depth > 196608) ? 5 : ((depth > 65536) ? 6 : 7))))));
						Draw.drawFrame(g, image, bucket, entryX, entryY);
					}
				}
			}
		}
		if (state == 6)
		{
			if (Atlas.isDetailEnabled())
			{
				if (ahead != null && Math.abs(ahead.getDistance()) < 602932)
				{
					drawItem(g, ahead);
				}
				if (behind != null && Math.abs(behind.getDistance()) < 301466)
				{
					drawItem(g, behind);
				}
			}
			if (bannerSprite != null && Math.abs(bannerSprite.getDistance()) < 602932 && bannerSprite.hasFlag(2097152)
					&& bannerSprite.getTimer() < bannerSprite.getTimerLimit())
			{
				fillPosition(scratch, bannerSprite);
				bannerSprite.draw(g, scratch[0], scratch[1]);
			}
			if (arrowSprite != null && Math.abs(arrowSprite.getDistance()) < 602932 && arrowSprite.hasFlag(2097152) && arrowSprite.getTimer() < arrowSprite.getTimerLimit())
			{
				computePosition(scratch, arrowSprite);
				arrowSprite.draw(g, scratch[0], scratch[1]);
			}
		}
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
	}

}
