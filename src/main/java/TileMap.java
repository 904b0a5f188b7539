/*
 * Draws two kinds of view: a perspective battle scene painted straight onto the screen, and a
 * scrolling map of 12-pixel tiles kept in an off-screen buffer. For the map, loadMap reads the map
 * bytes, sets the sizes and places the camera through followTarget and setCameraTarget. It then
 * calls updateView(-1), which loads the tile images, creates the two buffers and paints the whole
 * view. Each later updateView call glides focus toward the target, swaps and shifts the buffers
 * when the tile-aligned focus changes, repaints the regions that markDirty queued and redraws
 * visible objects between tile layers; paintView then copies the buffer to the screen.
 * checkCollision and findFreePosition test tile layers 0 and 1. All state is static, so
 * initPerspective must run before paintBattleScene and loadMap before the map methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	/**
	 * Added to every screen coordinate the battle scene draws, so the whole scene can be shifted.
	 */
	public static int offsetX = 0, offsetY = 0;
	/**
	 * Kind of each battle layer: 1 draws the sky fill and 2 draws the ground bands; any other
	 * value draws nothing.
	 */
	private static byte[]	layerTypes;
	/**
	 * Divisor for each layer's parallax; a smaller depth gives a larger offset, so the layer at
	 * 128 moves 16 times as far as the one at 2048 for the same camera move.
	 */
	public static int[]	layerDepths;
	public static int cameraX;
	private static int cameraY;
	/**
	 * Per-layer offsets cached by setCameraX and setCameraY so painting does not divide again for
	 * every layer.
	 */
	private static int[] layerOffsetsX;
	private static int[] layerOffsetsY;
	private static int centerX;
	private static int horizon;
	/**
	 * Vertical projection scale, four thirds of the screen width; horizontal projection uses the
	 * screen width itself.
	 */
	private static int parallaxScale;
	/**
	 * One pending repaint rectangle per object slot, in tile units and packed as four 16-bit
	 * fields; -1L means nothing is pending.
	 */
	private static long[] tileRects = new long[0xd0];
	/**
	 * Set once an object has been drawn into the buffer; cleared whenever a new repaint rectangle
	 * is queued for it.
	 */
	private static boolean[] drawnToBuffer = new boolean[0xd0];
	private static int dirtyCount = 0;
	/**
	 * Object slots queued by markDirty; the first dirtyCount entries are live and used ones are
	 * set to -1.
	 */
	private static int[] dirtyIndices = new int[0];
	private static Image[] tileImages;
	private static byte[] tileData;
	public static int themeIndex;
	/**
	 * Per tile number: image index in the high 16 bits, x pixel offset inside that image in the
	 * low 16 bits.
	 */
	private static int[] tileIndex;
	/**
	 * Map size in tiles and in pixels; each pixel size is the tile count times 12.
	 */
	private static short mapWidth, mapHeight, mapPixelWidth, mapPixelHeight;
	private static short flags;
	/**
	 * Front buffer and back buffer are the same size; updateView swaps them on every tile-boundary
	 * scroll.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static Image backBuffer;
	private static Graphics backGraphics;
	/**
	 * Time budget for camera movement: updateView subtracts scaled elapsed time and takes one step
	 * each time the budget is below zero.
	 */
	private static int moveBudget = 10;
	private static boolean needsRedraw, forceRedraw;
	public static int canvasWidth, canvasHeight;
	public static int viewOffsetX, viewOffsetY, viewTilesX, viewTilesY;
	private static int viewWidth, viewHeight;
	private static int halfViewWidth, halfViewHeight;
	/**
	 * Current camera position in map pixels; targetX and targetY are where it glides to.
	 */
	public static int focusX, focusY;
	private static int targetX, targetY;
	private static int mapOffsetX = 0, mapOffsetY = 0;
	private static int screenPadX = 0, screenPadY = 0;
	/**
	 * Focus rounded down to a multiple of 12; the buffer content matches this position, not the
	 * exact focus.
	 */
	private static int alignedX, alignedY;
	public static boolean fastFrames = true;
	private static boolean frameTimedOut = false;
	private static int maxSteps = 4;
	private static boolean autoScroll = true;
	public static int bufferWidth, bufferHeight;
	/**
	 * Per map cell, bits 1, 2 and 4 record which of the three tile layers were painted since the
	 * last clear.
	 */
	private static byte[][] paintedLayers;
	/**
	 * Map bytes: width in bytes 0-1, height in bytes 2-3, then three layer bytes per cell starting
	 * at tileBase.
	 */
	private static byte[] mapData;
	public static int mapIndex;
	private static int tileBase = -1;
	/**
	 * shakeRemaining counts down from shakeDuration; start and end give the shake strength at its
	 * beginning and end.
	 */
	private static int shakeRemaining, shakeDuration, shakeStart, shakeEnd;
	private static boolean scrolled;

	/**
	 * Sets up the battle projection; for a 240 by 240 screen, parallaxScale is 320, centerX 120
	 * and the horizon sits at 60.
	 */
	public static void initPerspective()
	{
		parallaxScale = Engine.screenWidth * 4 / 3;
		layerDepths = new int[] { 2048, 1536, 256, 128 };
		layerTypes = new byte[] { 1, 2, 3, 4 };

		cameraX = 0;
		cameraY = 0;
		layerOffsetsX = new int[layerDepths.length];
		layerOffsetsY = new int[layerDepths.length];
		centerX = Engine.screenWidth >> 1;
		horizon = Engine.screenHeight>>2;
	}

	public static void setCameraX(int newCameraX)
	{
		// Returning early on an unchanged value skips the per-layer division loop.
		if (cameraX == newCameraX)
		{
			return;
		}
		cameraX = newCameraX;
		// Horizontal offsets scale by screen width: cameraX 512 on a 240-wide screen gives
		// 512*240/256 = 480 for the depth-256 layer.
		for (int i = 0; i < layerOffsetsX.length; i++)
		{
			layerOffsetsX[i] = parallaxOffset(true, newCameraX, layerDepths[i]);
		}
	}

	public static void setCameraY(int newCameraY)
	{
		if (cameraY == newCameraY)
		{
			return;
		}
		cameraY = newCameraY;
		// Vertical offsets use parallaxScale: with scale 320 and cameraY 64, the depth-2048 layer
		// moves 64*320/2048 = 10 pixels.
		for (int i = 0; i < layerOffsetsY.length; i++)
		{
			layerOffsetsY[i] = parallaxScale * newCameraY / layerDepths[i];
		}
	}

	public static void setHorizon(int newHorizon)
	{
		horizon = newHorizon;
	}

	/**
	 * Projects a camera-relative value onto the screen by scaling it by width or parallaxScale
	 * over depth; depth 0 returns 0 rather than dividing by zero.
	 */
	private static int parallaxOffset(boolean useWidth, int cameraPos, int depth)
	{
		if (depth == 0)
			return 0;
		final int scale = useWidth ?  Engine.screenWidth : parallaxScale;
		return cameraPos * scale / depth;
	}

	/**
	 * Turns a screen distance back into world units at a given depth by reversing the width-based
	 * projection; 240 pixels at depth 512 on a 240-wide screen gives 512.
	 */
	public static int projectToWorld(boolean useWidth, int value, int depth)
	{
		return value * depth / Engine.screenWidth;
	}

	/**
	 * Paints the layers back to front, sorts turnOrder by depth, draws the units with their
	 * attached objects, adds the floating numbers, and finally draws every object not drawn yet.
	 */
	public static void paintBattleScene()
	{
		Graphics canvas;
		canvas = Engine.screenGraphics;
		Engine.clipRect(canvas, 0, 0, Engine.screenWidth, Engine.screenHeight);
		for (int layer = 0; layer < layerDepths.length; ++layer)
		{
			// Screen row of this layer's baseline: the horizon pushed down by the layer's vertical
			// parallax.
			int baseY = horizon + layerOffsetsY[layer] + offsetY;
			switch (layerTypes[layer])
			{
				case 1:
				case 2:
				{
					boolean isSky = layerTypes[layer] != 2;
					if (isSky)
					{
						// Bottom of the sky: the row where depth 1536 projects, so the sky fill
						// never reaches below the nearest ground band.
						int skyBottom = horizon + offsetY + parallaxScale * cameraY / 1536;
						canvas.setClip(0, 0, Engine.screenWidth, skyBottom);
						canvas.setColor(Game.borderColors[Game.state]);
						canvas.fillRect(0, 0, Engine.screenWidth, baseY);
						canvas.setColor(Game.shadowColors[Game.state]);
						canvas.fillRect(0, baseY, Engine.screenWidth, Engine.screenHeight - baseY);
						canvas.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
					}
					else
					{
						int bandTop = 0;

						// Colour bands blended from the theme palette
						for (int depth = 1536; depth > 256; depth -= 128)
						{
							int color = Engine.blendColor(Game.altColorPalette[Game.state], Game.colorPalette[Game.state], 100 * (depth - 256) / 1280);
							int top = horizon + offsetY + parallaxScale * cameraY / depth;
							int height = horizon + offsetY + parallaxScale * cameraY / (depth - 128) - top;
							canvas.setColor(color);
							canvas.fillRect(0, top, Engine.screenWidth, height);
						}

						// Guide lines are drawn only when this state's key colour is not 0xff00ff.
						if (Game.transparentKeys[Game.state] != 0xff00ff)
						{
							canvas.setColor(Game.transparentKeys[Game.state]);
							// Starts the lines on a multiple of 320 about two spacings left of the
							// camera; cameraX 1000 gives 320, and cameraX 100 gives -320 because
							// the division truncates toward zero.
							int lineX = 320 * ((cameraX - 640) / 320);
							for (int k = 0; k < 6; ++k)
							{
								// Each line runs from this layer's baseline to the far layer 3's
								// row, converging toward the horizon.
								canvas.drawLine(parallaxOffset(true, lineX, layerDepths[layer]) - layerOffsetsX[layer] + centerX + offsetX, baseY, parallaxOffset(true, lineX, layerDepths[3]) - layerOffsetsX[3] + centerX + offsetX, horizon + offsetY + layerOffsetsY[3]);
								lineX += 320;
							}
						}

						if (Game.coverImage != null)
						{
							// Each seed packs world x in its high 16 bits and depth in its low 16
							// bits.
							for (int seedIndex = 0; seedIndex < Game.particleSeeds.length; ++seedIndex)
							{
								int seedWorldX = Game.particleSeeds[seedIndex] >> 16;
								int seedDepth = Game.particleSeeds[seedIndex] & 0xffff;
								int seedScreenX = parallaxOffset(true, seedWorldX - cameraX, seedDepth) + centerX + offsetX;
								int seedScreenY = horizon + offsetY + parallaxOffset(false, cameraY, seedDepth);
								if (seedScreenX > -20 || seedScreenX > Engine.screenWidth + 20)
								{
									// Chooses one 8-pixel column of coverImage from the seed's
									// depth, so different depths show different frames.
									int frameCol = seedDepth % (Game.coverImage.getWidth() >> 3);
									canvas.setClip(seedScreenX, seedScreenY, 8, 8);
									canvas.drawImage(Game.coverImage, seedScreenX - frameCol * 8, seedScreenY, 20);
								}
								else
								{
									// Respawns the seed at depth 256 plus a random value, with its
									// world x at cameraX plus the screen width projected back to
									// that depth, which puts it at the right edge.
									Game.particleSeeds[seedIndex] = 256 + Engine.randomInt(1180);
									Game.particleSeeds[seedIndex] += cameraX + projectToWorld(true, Engine.screenWidth, Game.particleSeeds[seedIndex]) << 16;
								}
							}
							canvas.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						}

						// Last theme state: extra far band
						if (Game.state == Game.transparentKeys.length - 1)
						{
							for (int depth = 1408; depth > 576; depth -= 128)
							{
								int hillX = parallaxOffset(true, 2560 - cameraX, depth) + centerX;
								int hillWidth = parallaxOffset(true, 3584 - cameraX, depth) + centerX - hillX;
								int hillY = horizon + offsetY + parallaxScale * cameraY / depth;
								if (Game.overlayImage != null)
								{
									// overlayImage holds three equal frames: the first piece uses
									// frame 0, middle pieces frame 1, and the closing piece frame
									// 2.
									int tileW = Game.overlayImage.getWidth() / 3;
									int tileH = Game.overlayImage.getHeight();
									int span = hillWidth - tileW;
									for (int tx = 0; tx < span; tx += tileW)
									{
										int drawOffset = tileW;
										int clipW = tileW;
										// Trims the last middle piece so it ends where the closing
										// piece starts.
										if (span - tx < clipW)
										{
											clipW = span - tx;
										}
										if (tx == 0)
											drawOffset = 0;
										canvas.setClip(hillX + tx, hillY, clipW, tileH);
										canvas.drawImage(Game.overlayImage, hillX + tx - drawOffset, hillY, 20);
									}
									canvas.setClip(hillX + span, hillY, tileW, tileH);
									canvas.drawImage(Game.overlayImage, hillX + span - tileW * 2, hillY, 20);
								}
								else
								{
									int hillH = horizon + offsetY + parallaxScale * cameraY / (depth - 128) - hillY;
									// Uses the palette of state + 1, so the palettes need one more
									// entry than transparentKeys.
									canvas.setColor(Engine.blendColor(Game.altColorPalette[Game.state + 1], Game.colorPalette[Game.state + 1], 100 * (depth - 576) / 832));
									canvas.fillRect(hillX, hillY, hillWidth, hillH);
								}
							}
							canvas.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
						}
					}
					Image image = isSky ? Game.topImage : Game.bottomImage;
					// Tiles the layer image across the screen, scrolled by the layer's x offset,
					// with its bottom edge on baseY; anchor 20 is TOP|LEFT.
					for (int tileX = -(layerOffsetsX[layer] % image.getWidth()); tileX < Engine.screenWidth; tileX += image.getWidth())
					{
						Engine.screenGraphics.drawImage(image, tileX, baseY - image.getHeight(), 20);
					}
				}
			}
		}
		// Clears the drawn flags so the final pass draws only objects the unit loop did not draw.
		for (int i = Game.movedFlags.length - 1; i >= 0; --i)
		{
			Game.movedFlags[i] = false;
		}
		short unitLimit = Engine.config[43];
		short playerIndex = Engine.config[34];
		boolean swapped;
		// Sorts turnOrder by attribute 9 in descending order, using the charge offset for the
		// config[34] unit; a larger value projects smaller, so farther units come first. Stepping
		// k back after a swap lets an entry keep moving, and the outer loop repeats until a pass
		// makes no swap.
		do
		{
			swapped = false;
			for (int k = 1; k < Game.turnOrder.length; ++k)
			{
				int prevIndex = Game.turnOrder[k - 1];
				int prevKey = Engine.getAttribute(Game.entityIds[prevIndex], 9);
				if (prevIndex == playerIndex)
				{
					prevKey += Game.chargeOffsetY;
				}
				int curIndex = Game.turnOrder[k];
				int curKey = Engine.getAttribute(Game.entityIds[curIndex], 9);
				if (curIndex == playerIndex)
				{
					curKey += Game.chargeOffsetY;
				}
				if (prevKey < curKey)
				{
					int tmp = Game.turnOrder[k];
					Game.turnOrder[k] = Game.turnOrder[k - 1];
					Game.turnOrder[k - 1] = tmp;
					if (k > 1)
					{
						--k;
					}
					swapped = true;
				}
			}
		}
		while (swapped);
		// Only the first config[43] entries of turnOrder are drawn here; the rest are left to the
		// final pass.
		for (int slot = 0; slot < unitLimit; ++slot)
		{
			int entity = Game.turnOrder[slot];
			int objId;
			if (Engine.getValue(objId = Game.entityIds[entity], 0) < 0)
				continue;
			int worldX = Engine.getAttribute(objId, 7);
			int lift = Engine.getAttribute(objId, 8);
			int worldY = Engine.getAttribute(objId, 9);
			if (Engine.config[34] == entity)
			{
				worldX += Game.chargeOffsetX;
				worldY += Game.chargeOffsetY;
			}
			// Projects the unit: x is scaled by screen width over worldY and y by parallaxScale
			// over worldY, so the same world value gives different x and y pixel counts.
			int screenX = parallaxOffset(true, worldX - cameraX, worldY) + centerX;
			int screenY = horizon + parallaxOffset(false, cameraY, worldY);
			if (lift > 0)
			{
				// Raises the unit by its projected lift; the draw offset is the lift less an
				// eighth of it, so with lift 64, worldY 256 and scale 320 that is 80 - 10 = 70.
				int liftPx = parallaxOffset(false, lift, worldY);
				screenY -= liftPx;
				Engine.setDrawOffset(objId, 0, 0, liftPx - parallaxOffset(false, lift / 8, worldY));
			}
			else
			{
				Engine.setDrawOffset(objId, 0, 0, 0);
			}
			if (Game.isPlayerUnit(entity) && entity == Engine.config[34])
			{
				// The config[34] unit draws the config[52] object before itself, so that object
				// appears beneath it.
				Engine.drawObject(canvas, Engine.config[52], false);
				Game.movedFlags[Game.playerUnitSlot] = true;
			}
			if (entity == Engine.config[35] && Game.isEnemyUnit(entity) && Game.unitActing)
			{
				switch (Game.skillIndex)
				{
					case 0:
						// Skill 0 sinks the acting enemy: the clip ends at its original foot row
						// and it moves down (10 - phaseTimer) * 3 pixels, 0 at timer 10 and 30 at
						// timer 0.
						if (Game.phaseTimer >= 0)
						{
							canvas.setClip(0, 0, Engine.screenWidth, screenY);
							screenY += (10 - Game.phaseTimer) * 3;
						}
						break;
				}
			}
			byte spriteDx = 0;
			byte spriteDy = 0;
			if (entity < Engine.config[43])
			{
				// spriteOffsets stores a signed x and y byte pair for each entity.
				spriteDx = Game.spriteOffsets[entity << 1];
				spriteDy = Game.spriteOffsets[(entity << 1) + 1];
			}
			final int drawX = screenX + offsetX + spriteDx;
			final int drawY = screenY + offsetY + spriteDy;
			if (entity < Engine.config[43])
			{
				// Move attached objects along with their owner
				int offX = drawX - Engine.getValue(objId, 4);
				int offY = drawY - Engine.getValue(objId, 5);
				for (int k = 0; k < Game.targetIndices.length; ++k)
				{
					if (Game.targetIndices[k] == entity)
					{
						int linkedObj = Game.entityIds[k];
						if (Engine.objectData[linkedObj] != null)
							Engine.setPosition(linkedObj, Engine.getValue(linkedObj, 4) + offX, Engine.getValue(linkedObj, 5) + offY);
					}
				}
			}
			Engine.setPosition(objId, drawX, drawY);
			Engine.drawObject(canvas, objId, false);
			// Health bars need option 9, no lift, move type 0 to 2, and for the config[34] unit no
			// horizontal charge offset.
			if (Game.isEnemyUnit(entity) && Engine.isOptionEnabled(9))
			{
				int moveType = Engine.getAttribute(objId, 5);
				if (Engine.getAttribute(objId, 8) == 0 && (Game.chargeOffsetX == 0 || entity != Engine.config[34]) && (moveType == 0 || moveType == 1 || moveType == 2))
				{
					int hp = Engine.getAttribute(objId, 11);
					int maxHp = Engine.getAttribute(objId, 12);
					if (hp > 0 && maxHp > 0)
					{
						int barColor = 0xff0000;
						// With maxHp 30, hp 20 or more is green, 11 to 19 yellow and 10 or less
						// red.
						if (hp >= maxHp * 2 / 3)
						{
							barColor = 0x90ee90;
						}
						else if (hp > maxHp / 3)
						{
							barColor = 0xffff00;
						}
						int barOffsetX = 8;
						if (Game.isEnemyUnit(entity))
							barOffsetX = -12;
						// Bar height scales hp to 12 pixels, so hp 15 of 30 is 6; the frame is
						// drawn around the full 12-pixel height.
						int barHeight = hp * 12 / maxHp;
						canvas.setColor(barColor);
						canvas.fillRect(screenX + barOffsetX, screenY - barHeight, 4, barHeight);
						canvas.setColor(0);
						canvas.drawRect(screenX + barOffsetX - 1, screenY - 12 - 1, 5, 13);
					}
				}
			}
			Game.movedFlags[entity] = true;
			if (entity == Engine.config[37])
			{
				// The config[37] unit draws the config[53] object right after itself, on top of
				// it.
				Engine.drawObject(canvas, Engine.config[53], false);
				Game.movedFlags[Game.enemyUnitSlot] = true;
			}
			// Resets the clip that the skill-0 sink may have narrowed.
			canvas.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			// Extra objects from slot unitLimit + 2 onward that point at this entity are drawn
			// right after it, so they keep its depth order.
			for (int idx = unitLimit + 2; idx < Game.entityCount; ++idx)
			{
				if (Game.targetIndices[idx] == entity)
				{
					int extraObj;
					if (Engine.objectData[extraObj = Game.entityIds[idx]] != null)
					{
						Engine.drawObject(canvas, extraObj, false);
						Game.movedFlags[idx] = true;
					}
				}
			}
		}
		// Floating numbers appear during phases 5 and 9; unitStats holds three entries per unit,
		// and the first is the value shown.
		if (Game.phaseTimer >= 0 && (Game.phase == 5 || Game.phase == 9))
		{
			for (int unit = 0; unit < Game.unitStats.length / 3; ++unit)
			{
				// riseStep stays 0 until phaseTimer drops to 40, then counts up by one per timer
				// step.
				final int riseStep = Engine.max(Game.phaseTimer - 50 + 10, 0);
				int font = 0;
				int statValue;
				if ((statValue = Game.unitStats[unit * 3]) != 0)
				{
					int unitObj = Game.entityIds[unit];
					// 32767 shows as a blue 0, negatives show their size in red, and other values
					// show in green.
					if (statValue == 32767)
					{
						font = 0;
						Engine.setFontColor(font, 0x0000ff);
					}
					else if (statValue < 0)
					{
						font = 0;
						Engine.setFontColor(font, 0xff0000);
					}
					else
					{
						font = 0;
						Engine.setFontColor(font, 0x8000);
					}
					int shadowOffset = 0;
					int riseHeight = Engine.sine(riseStep * 19) >> 3;
					int driftX;
					if (Game.isEnemyUnit(unit))
					{
						driftX = 0;
						driftX += 16;
					}
					else
					{
						driftX = 0;
						driftX -= 16;
					}
					// Slides the text sideways from driftX toward 0 as riseStep grows, by a
					// percentage of 100 - riseStep*10.
					int textOffset = Engine.interpolate(0, driftX, 100 - riseStep * 10);
					if (Game.phaseTimer == 0)
					{
						// Zeroing the value at timer 0 means each value is shown for only one
						// phase.
						Game.unitStats[unit * 3] = 0;
					}
					int numberValue = Engine.abs(statValue);
					int numShown;
					int digitsLeft = numShown = numberValue;
					if (numberValue != 0)
					{
						if (digitsLeft == 32767)
						{
							digitsLeft = numShown = 0;
						}
						int worldX = Engine.getAttribute(unitObj, 7);
						int worldY = Engine.getAttribute(unitObj, 9);
						if (Engine.config[34] == unit)
						{
							worldX += Game.chargeOffsetX;
							worldY += Game.chargeOffsetY;
						}
						int textX = parallaxOffset(true, worldX - cameraX, worldY) + centerX;
						int textY = horizon + parallaxOffset(false, cameraY, worldY);
						// Counts decimal digits: 250 gives 3, and 0 gives 1.
						int digitCount = 0;
						if (digitsLeft == 0)
						{
							digitCount = 1;
						}
						else
						{
							for (; digitsLeft != 0; digitsLeft /= 10)
							{
								++digitCount;
							}
						}
						if (Game.isPlayerUnit(unit))
						{
							// Player-unit numbers are shifted left by their width so they end at
							// the unit's x instead of starting there.
							textOffset -= digitCount * Engine.charWidth(0, '0', true);
						}
						Engine.drawNumber(font, numShown, digitCount, textX + textOffset, textY - riseHeight - Engine.fontHeight(font), false, false);
					}
				}
			}
		}
		// Anything still undrawn goes on top, in reverse slot order.
		for (int slot = Game.entityCount - 1; slot >= 0; --slot)
		{
			int obj = Game.entityIds[slot];
			if (!Game.movedFlags[slot] && Engine.objectData[obj] != null)
			{
				Engine.drawObject(canvas, obj, false);
				Game.movedFlags[slot] = true;
			}
		}
	}

	/**
	 * Integer division truncates toward zero, so pixels -11 to 11 all map to tile 0.
	 */
	public static final int pixelToTile(int pixel)
	{
		return pixel / 12;
	}

	public static final int snapToTile(int pixel)
	{
		return pixel / 12 * 12;
	}

	/**
	 * Rounds up to the next multiple of 12: 25 gives 36, 24 stays 24.
	 */
	private static int snapUpToTile(int pixel)
	{
		return pixel / 12 * 12 + (pixel % 12 > 0 ? 12 : 0);
	}

	/**
	 * With tile images and buffers dropped, the next updateView reloads the images and recreates
	 * both buffers.
	 */
	public static final void releaseBuffers()
	{
		tileData = null;
		tileImages = null;
		buffer = null;
		backBuffer = null;
		bufferGraphics = null;
		backGraphics = null;
	}

	/**
	 * A negative index means the cell is found from tx and ty. Bytes store the tile number plus
	 * one, so 0 reads back as -1 for empty; with width 20, cell (3,2) layer 1 reads byte
	 * (43*3+1)+6 = 136.
	 */
	private static int getTileNumber(int index, int tx, int ty, int layer)
	{
		int pos;
		if (index < 0)
		{
			pos = (ty * mapWidth + tx) * 3 + layer;
		}
		else
		{
			pos = index * 3 + layer;
		}
		return (mapData[pos + tileBase] & 0xff) - 1;
	}

	/**
	 * Returns 2 when the cell's tile has a zero byte in tileData, else 0, and also 0 for empty
	 * cells or before tile data is loaded.
	 */
	private static int getTileState(int index, int tx, int ty, int layer)
	{
		if (tileData == null)
		{
			return 0;
		}
		final int tile;
		if ((tile = getTileNumber(index, tx, ty, layer)) >= 0 && tileData.length > tile)
		{
			switch (tileData[tile] & 0xff)
			{
				case 0:
					return 2;
				default:
					return 0;
			}
		}
		return 0;
	}

	/**
	 * Queues a pixel rectangle to be repainted for an object. All four -1 cancels the pending
	 * rectangle, and objects whose attribute 3 is negative are ignored.
	 */
	public static final void markDirty(int objIndex, int x, int y, int w, int h)
	{
		if (Engine.getAttribute(objIndex, 3) < 0)
		{
			return;
		}
		if (x == -1 && y == -1 && w == -1 && h == -1)
		{
			tileRects[objIndex] = -1L;
			return;
		}
		long oldRect = tileRects[objIndex];
		// Converts to covering tiles: x 10, w 20 covers pixels 10 to 29, so tx0 is 0 and tw is 3.
		int tx0 = x / 12;
		int ty0 = y / 12;
		int tw = (x + w - 1) / 12 - tx0 + 1;
		int th = (y + h - 1) / 12 - ty0 + 1;
		if (oldRect != -1L)
		{
			// Merge with the rectangle already pending for this object
			short oldX = (short)((oldRect & 0xffff000000000000L) >> 48);
			short oldY = (short)((oldRect & 0xffff00000000L) >> 32);
			short oldW = (short)((oldRect & 0xffff0000L) >> 16);
			short oldH = (short)(oldRect & 0xffffL);
			// The union of the old and new boxes, kept as a single bounding rectangle.
			int right = tx0 + tw >= oldX + oldW ? tx0 + tw : oldX + oldW;
			int bottom = ty0 + th >= oldY + oldH ? ty0 + th : oldY + oldH;
			tx0 = tx0 <= oldX ? tx0 : oldX;
			ty0 = ty0 <= oldY ? ty0 : oldY;
			tw = right - tx0;
			th = bottom - ty0;
		}
		// Pack x, y, w, h (in tiles) into 16-bit fields
		// x sits in bits 48-63, y in 32-47, w in 16-31 and h in 0-15; readers cast each field back
		// to short, so values must stay within -32768..32767.
		long packed = ((((long)(tx0 & 0xffff) << 16) + (ty0 & 0xffff) << 16) + (tw & 0xffff) << 16) + (th & 0xffff);
		tileRects[objIndex] = packed;
		drawnToBuffer[objIndex] = false;
		// Bit 0x80 of value 3 means the object is already in dirtyIndices, so each object is
		// listed at most once.
		if ((Engine.getValue(objIndex, 3) & 0x80) == 0)
		{
			Engine.setValue(objIndex, 3, Engine.getValue(objIndex, 3) | 0x80);
			if (dirtyIndices.length <= dirtyCount)
			{
				// The list grows ten slots past the current count whenever it is full.
				dirtyIndices = Engine.resizeArray(dirtyIndices, dirtyCount + 10);
			}
			dirtyIndices[dirtyCount++] = objIndex;
		}
	}

	public static final void markObjectDirty(int objIndex)
	{
		// Values 6 to 9 of the object give its pixel rectangle.
		markDirty(objIndex, Engine.getValue(objIndex, 6), Engine.getValue(objIndex, 7), Engine.getValue(objIndex, 8), Engine.getValue(objIndex, 9));
	}

	/**
	 * Rectangles are {x, y, w, h}; an empty or non-overlapping pair yields all zeros. A =
	 * {0,0,100,80} and B = {90,-10,36,36} give {90, 0, 10, 26}.
	 */
	private static int[] intersectRects(int[] rectA, int[] rectB)
	{
		int[] result;
		(result = new int[4])[0] = 0;
		result[1] = 0;
		result[2] = 0;
		result[3] = 0;
		if (rectA[2] <= 0 || rectB[2] <= 0 || rectA[3] <= 0 || rectB[3] <= 0)
		{
			return result;
		}
		if (rectA[0] + rectA[2] <= rectB[0])
		{
			return result;
		}
		if (rectB[0] + rectB[2] <= rectA[0])
		{
			return result;
		}
		if (rectA[1] + rectA[3] <= rectB[1])
		{
			return result;
		}
		if (rectB[1] + rectB[3] <= rectA[1])
		{
			return result;
		}
		result[0] = rectA[0] > rectB[0] ? rectA[0] : rectB[0];
		result[1] = rectA[1] > rectB[1] ? rectA[1] : rectB[1];
		result[2] = rectA[0] < rectB[0] ? rectA[0] + rectA[2] - rectB[0] : rectB[0] + rectB[2] - rectA[0];
		if (result[2] > rectA[2])
		{
			result[2] = rectA[2];
		}
		if (result[2] > rectB[2])
		{
			result[2] = rectB[2];
		}
		result[3] = rectA[1] < rectB[1] ? rectA[1] + rectA[3] - rectB[1] : rectB[1] + rectB[3] - rectA[1];
		if (result[3] > rectA[3])
		{
			result[3] = rectA[3];
		}
		if (result[3] > rectB[3])
		{
			result[3] = rectB[3];
		}
		return result;
	}

	private static void paintRegion(int tileX, int tileY, int tilesW, int tilesH, int pixelX, int pixelY, boolean flag)
	{
		// Paints with lower layers and the top layer and no owner; the flag argument is not passed
		// on.
		paintRegionTiles(tileX, tileY, tilesW, tilesH, pixelX, pixelY, true, false, -1);
	}

	/**
	 * Paints map tiles into bufferGraphics for the tile rectangle starting at (tileX, tileY),
	 * placed at buffer pixel (pixelX, pixelY) and clipped to the buffer. withLowerLayers false
	 * paints only layer 2; withoutTopLayer true leaves layer 2 out. ownerObj is the object being
	 * redrawn, or -1.
	 */
	private static void paintRegionTiles(int tileX, int tileY, int tilesW, int tilesH, int pixelX, int pixelY, boolean withLowerLayers, boolean withoutTopLayer, int ownerObj)
	{
		int[] clip;
		// Clips the request to the buffer and stops when nothing is left.
		if ((clip = intersectRects(new int[] { 0, 0, bufferWidth, bufferHeight }, new int[] { pixelX, pixelY, tilesW * 12, tilesH * 12 }))[2] <= 0 || clip[3] <= 0)
		{
			return;
		}
		// Moves the start tile by the cropped pixels: pixelX -24 clipped to 0 starts two tiles
		// further right.
		int baseTileX = tileX - (pixelX - clip[0]) / 12;
		int baseTileY = tileY - (pixelY - clip[1]) / 12;
		int clipX = clip[0];
		int clipY = clip[1];
		int cols = clip[2] / 12;
		int rows = clip[3] / 12;
		Graphics regionGraphics;
		regionGraphics = bufferGraphics;
		regionGraphics.setColor(-16777216);
		int[] tiles = tileIndex;
		for (int ty = baseTileY; ty < baseTileY + rows; ++ty)
		{
			int index = mapWidth * ty + baseTileX;
			int py = clipY + (ty - baseTileY) * 12;
			int px = clipX;
			int srcY = 0;
			if (0 > py)
			{
				srcY = py;
			}
			int tx = baseTileX;
			while (tx < baseTileX + cols)
			{
				int srcX = 0;
				if (0 > px)
				{
					srcX = px;
				}
				// Cells outside the map are left as they are in the buffer.
				if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight)
				{
					layerLoop:
					for (int layer = (withLowerLayers ? 0 : 2); layer < 3; ++layer)
					{
						// Bits 1, 2 and 4 of paintedLayers mark layers 0, 1 and 2 of a cell as painted
						// since the last clear, so overlapping requests in one frame paint each
						// layer once.
						switch (layer)
						{
							case 0:
								if ((paintedLayers[tx][ty] & 1) != 0)
								{
									continue;
								}
								break;
							case 1:
								if ((paintedLayers[tx][ty] & 2) != 0)
								{
									continue;
								}
								break;
							case 2:
								if ((paintedLayers[tx][ty] & 4) != 0)
								{
									continue;
								}
								break;
						}
						if (!withoutTopLayer || layer != 2)
						{
							// Lower-layer pass for an owner: a cell is skipped when another
							// visible object with attribute 2 bit 1 clear and bit 8 set covers it
							// and the owner is not ordered before that object.
							if (withLowerLayers && withoutTopLayer && ownerObj != -1)
							{
								short[] visible = Game.visibleList;
								for (int vi = 0; vi < Game.visibleCount; ++vi)
								{
									int vFlags;
									if (ownerObj != visible[vi] && ((vFlags = Engine.getAttribute(visible[vi], 2)) & 1) == 0 && (vFlags & 8) != 0 && overlapsObject(visible[vi], tx, ty) && !Game.isOrderedBefore(ownerObj, visible[vi]))
									{
										continue layerLoop;
									}
								}
							}
							// Top-layer pass for an owner: a cell is skipped when another such
							// object on this map covers it and the owner is ordered before that
							// object.
							if (!withoutTopLayer && ownerObj != -1 && layer == 2)
							{
								short[] visible = Game.visibleList;
								for (int vi = 0; vi < Game.visibleCount; ++vi)
								{
									short other;
									int vFlags;
									if (ownerObj != (other = visible[vi]) && ((vFlags = Engine.getAttribute(other, 2)) & 1) == 0 && (vFlags & 8) != 0 && Engine.getAttribute(other, 1) == mapIndex && overlapsObject(other, tx, ty) && Game.isOrderedBefore(ownerObj, other))
									{
										continue layerLoop;
									}
								}
							}
							// A plain repaint leaves out layer 2 wherever a visible object on this
							// map covers the cell; that object's redraw in updateView paints layer
							// 2 above it afterwards.
							if (withLowerLayers && layer == 2 && ownerObj == -1)
							{
								short[] visible = Game.visibleList;
								for (int vi = 0; vi < Game.visibleCount; ++vi)
								{
									short other;
									int vFlags;
									if ((other = visible[vi]) != -1 && other != -2 && Engine.objectData[other] != null && ((vFlags = Engine.getAttribute(other, 2)) & 1) == 0 && (vFlags & 8) != 0 && Engine.getAttribute(other, 3) >= 0 && Engine.getAttribute(other, 1) == mapIndex && overlapsObject(other, tx, ty))
									{
										continue layerLoop;
									}
								}
							}
							int tileVal = getTileNumber(index, tx, ty, layer);
							// An empty bottom layer is filled black and counted as painted.
							if (layer == 0 && tileVal == -1)
							{
								paintedLayers[tx][ty] |= 1;
								Engine.setClip(regionGraphics, srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
								Engine.clipRect(regionGraphics, px, py, 12, 12);
								regionGraphics.setColor(0);
								regionGraphics.fillRect(px, py, 12, 12);
							}
							else if (tileVal >= 0)
							{
								// Finds the tile's image and its x offset, clips to the 12 by 12
								// cell, and draws the image shifted left so only that tile shows.
								int imgIndex = tiles[tileVal] >>> 16;
								int imgOffset = tiles[tileVal] & 0xffff;
								Engine.setClip(regionGraphics, srcX, srcY, bufferWidth - srcX, bufferHeight - srcY);
								Engine.clipRect(regionGraphics, px, py, 12, 12);
								switch (layer)
								{
									case 0:
										paintedLayers[tx][ty] |= 1;
										break;
									case 1:
										paintedLayers[tx][ty] |= 2;
										break;
									case 2:
										paintedLayers[tx][ty] |= 4;
										break;
								}
								regionGraphics.drawImage(tileImages[imgIndex], px - imgOffset, py, 20);
							}
						}
					}
				}
				++tx;
				px += 12;
				++index;
			}
		}
		// After a full repaint, every object already drawn whose tile-aligned bounds, grown by one
		// pixel, touch the repainted area is queued again so it gets drawn back over the new
		// tiles.
		if (withLowerLayers && !withoutTopLayer)
		{
			short[] visible = Game.visibleList;
			int viewX = Engine.viewX + clipX;
			int viewY = Engine.viewY + clipY;
			int viewW = cols * 12;
			int viewH = rows * 12;
			int visibleTotal = Game.visibleCount;
			for (int vi = 0; vi < visibleTotal; ++vi)
			{
				if (ownerObj != visible[vi] && visible[vi] != -1)
				{
					short[] data;
					short frame;
					if (drawnToBuffer[visible[vi]] && (data = Engine.objectData[visible[vi]]) != null && data.length > 0 && data[frame = data[0]] != -1)
					{
						short bx = data[frame + 6];
						short by = data[frame + 7];
						short bw = data[frame + 8];
						short bh = data[frame + 9];
						// Rounds the object outward to whole tiles: bx 30 with bw 10 gives alignX
						// 24 and alignW 24.
						int snapRight = snapUpToTile(bx + bw);
						int snapBottom = snapUpToTile(by + bh);
						int alignX = bx / 12 * 12;
						int alignY = by / 12 * 12;
						int alignW = snapRight - alignX;
						int alignH = snapBottom - alignY;
						if (Engine.rectsOverlap(viewX, viewY, viewW, viewH, alignX - 1, alignY - 1, alignW + 2, alignH + 2))
						{
							markDirty(visible[vi], alignX, alignY, alignW, alignH);
						}
					}
				}
			}
		}
		Engine.resetClip(regionGraphics, 0, 0, bufferWidth, bufferHeight);
	}

	/**
	 * True when the object's current frame rectangle, values 6 to 9 after the frame start in
	 * data[0], touches the tile; a missing object or a frame of -1 gives false.
	 */
	private static boolean overlapsObject(int objIndex, int tx, int ty)
	{
		short[] data;
		if ((data = Engine.objectData[objIndex]) == null)
		{
			return false;
		}
		short frame;
		if (data.length > 0 && data[frame = data[0]] != -1 && Engine.rectsOverlap(tx * 12, ty * 12, 12, 12, data[frame + 6], data[frame + 7], data[frame + 8], data[frame + 9]))
		{
			return true;
		}
		return false;
	}

	/**
	 * The start and end values are read in paintView as percentages of an eighth of the screen,
	 * blended across the duration.
	 */
	public static final void startShake(int duration, int start, int end)
	{
		shakeRemaining = duration;
		shakeDuration = duration;
		shakeStart = start;
		shakeEnd = end;
		Engine.vibrate(duration);
	}

	public static final boolean isShaking()
	{
		if (shakeRemaining > 0)
		{
			return true;
		}
		return false;
	}
	private static boolean[] tileUsed;
	/**
	 * Zeroes every painted-layer bit; it reads paintedLayers[0], so the map needs at least one
	 * column.
	 */
	private static void clearPaintedLayers()
	{
		for (int x = 0; x < paintedLayers.length; ++x)
		{
			for (int y = 0; y < paintedLayers[0].length; ++y)
			{
				paintedLayers[x][y] = 0;
			}
		}
	}

	/**
	 * Zeroes the painted bits of a tile rectangle after clipping it to the map.
	 */
	private static void clearTileRegion(int x, int y, int w, int h)
	{
		int[] clip;
		if ((clip = intersectRects(new int[] { 0, 0, mapWidth, mapHeight }, new int[] { x, y, w, h }))[2] <= 0 || clip[3] <= 0)
		{
			return;
		}
		for (int cx = clip[0]; cx < clip[0] + clip[2]; ++cx)
		{
			for (int cy = clip[1]; cy < clip[1] + clip[3]; ++cy)
			{
				paintedLayers[cx][cy] = 0;
			}
		}
	}

	/**
	 * Per-frame map update. elapsed -1 means a full paint with timing and no scroll step.
	 * Otherwise it steps the camera, shifts the buffers, repaints dirty regions and redraws
	 * visible objects, in that order.
	 */
	public static final void updateView(int elapsed)
	{
		Graphics bufferG = bufferGraphics;
		Graphics backG = backGraphics;
		final boolean reload;
		if (!((tileImages == null) | (0 != 0)))
		{
			reload = false;
		}
		else
		{
			reload = true;
		}
		int createBuffers;
		// A full repaint happens when either buffer is missing, a redraw was requested, or tile
		// images must be reloaded.
		if ((createBuffers = (buffer == null ? 1 : 0) | (backBuffer == null ? 1 : 0)) != 0 || needsRedraw || reload)
		{
			if (reload)
			{
				tileUsed = null;
				// The first entry of tiles.bin is tile data, and each further entry is one tile
				// image.
				Engine.openResource("/tiles.bin");
				tileData = Engine.loadData((String)null, 0);
				tileImages = new Image[Engine.countEntries((String)null) - 1];
				final int tileCount; if (tileIndex == null && (tileCount = tileImages.length * 10) > 0)
				{
					tileIndex = new int[tileCount];
					for (int idx = 0; idx < tileCount; ++idx)
					{
						// Ten 12-pixel tiles per image: tile 23 maps to image 2 at x offset 36.
						tileIndex[idx] = (idx / 10 << 16) + (idx % 10) * 12;
					}
				}
				Util.applyTheme(themeIndex);
				for (int ti = 0; ti < tileImages.length; ++ti)
				{
					if(tileUsed == null)
					{
						// Find which tile images the map actually uses
						tileUsed = new boolean[tileImages.length];
						for(int mx = 0; mx < tileImages.length;mx++)
						tileUsed[mx] = false;
						for(int mx = 0; mx < mapWidth;mx++)
							for(int my = 0; my < mapHeight;my++)
								for(int lay = 0; lay < 3;lay++)
								{
									final int tileVal;
									if((tileVal = getTileNumber(-1,mx,my,lay)) >= 0)
									{
										tileUsed[tileIndex[tileVal]>>>16] = true;
									}
								}
					}
					if(tileUsed[ti]==true)
					{
						// The first five images are loaded with the theme index, the rest without
						// it.
						if (ti < 5)
							tileImages[ti] = Engine.loadImage((String)null, ti + 1, 32, themeIndex);
						else
							tileImages[ti] = Engine.loadImage((String)null, ti + 1, 0, -1);
					}
				}
				Engine.closeResource();
				Util.finishLoading();
			}
			forceRedraw = true;
			if (createBuffers != 0)
			{
				// References are dropped before the new images are allocated, so the old images
				// can be reclaimed first.
				buffer = null;
					bufferGraphics = null;
				backBuffer = null;
				backGraphics = null;
				Engine.collectGarbage();
				Engine.collectGarbage();
				// The buffer is the canvas plus 24 pixels, a one-tile border on each side for
				// scrolling.
				bufferG = bufferGraphics = (buffer = Image.createImage(canvasWidth + 24, canvasHeight + 24)).getGraphics();
				bufferWidth = buffer.getWidth();
				bufferHeight = buffer.getHeight();
				backG = backGraphics = (backBuffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
				scratch = new int[1];
			}
			bufferG.setColor(0);
			bufferG.setClip(0, 0, bufferWidth, bufferHeight);
			bufferG.fillRect(0, 0, bufferWidth, bufferHeight);
			needsRedraw = false;
			alignedX = focusX / 12 * 12;
			alignedY = focusY / 12 * 12;
			mapOffsetX = Engine.max(0, bufferWidth - mapPixelWidth >> 1);
			mapOffsetY = Engine.max(0, bufferHeight - mapPixelHeight >> 1);
			screenPadX = Engine.max(0, Engine.screenWidth - mapPixelWidth >> 1);
			screenPadY = Engine.max(0, Engine.screenHeight - mapPixelHeight >> 1);
			// When the map is at least as wide as the screen, the view is centred by half of the
			// extra canvas width.
			viewOffsetX = screenPadX == 0 ? canvasWidth - Engine.screenWidth >> 1 : 0;
			viewOffsetY = screenPadY == 0 ? canvasHeight - Engine.screenHeight >> 1 : 0;
			// Buffer pixel 0 lies one tile left of and above the aligned focus.
			Engine.viewX = alignedX - 12;
			Engine.viewY = alignedY - 12;
			if (mapOffsetX > 12)
			{
				mapOffsetX -= 12;
			}
			else
			{
				mapOffsetX = 0;
			}
			if (mapOffsetY > 12)
			{
				mapOffsetY -= 12;
			}
			else
			{
				mapOffsetY = 0;
			}
			if (mapOffsetX == 0 && bufferWidth - Engine.screenWidth > 24)
			{
				mapOffsetX = -(bufferWidth - Engine.screenWidth - 24) >> 1;
			}
			if (mapOffsetY == 0 && bufferHeight - Engine.screenHeight > 24)
			{
				mapOffsetY = -(bufferHeight - Engine.screenHeight - 24) >> 1;
			}
			Game.refreshVisibleList();
			clearPaintedLayers();
			long startMillis = System.currentTimeMillis();
			// Paints the view plus the border tiles; a map smaller than the view starts at tile
			// -1.
			paintRegion(mapWidth > viewTilesX ? focusX / 12 - 1 : -1, mapHeight > viewTilesY ? focusY / 12 - 1 : -1, viewTilesX + 2, viewTilesY + 2, 0, 0, true);
			Thread.yield();
			final long elapsedMs = System.currentTimeMillis() - startMillis;
			if (elapsed == -1)
			{
				// Only the initial paint decides fastFrames: true when it took under 130 ms.
				fastFrames = elapsedMs < 130L;
				frameTimedOut = false;
			}
			// Copies the fresh image into the back buffer so both start out the same for the next
			// swap.
			backG.drawImage(buffer, 0, 0, 20);
		}
		Engine.viewX = alignedX - 12;
		Engine.viewY = alignedY - 12;
		scrolled = false;
		// Painted bits are reset every frame so this frame's requests paint every layer again.
		clearPaintedLayers();
		if (elapsed != -1)
		{
			System.currentTimeMillis();
			moveBudget -= Engine.scaleTime(elapsed, 50);
			int steps = maxSteps;
			int dxAbs;
			if ((dxAbs = targetX - focusX) < 0)
				dxAbs = -dxAbs;
			int dyAbs;
			if ((dyAbs = targetY - focusY) < 0)
				dyAbs = -dyAbs;
			// When the target is more than a screen away, the camera gets up to 12 steps at once
			// with a large budget instead of the usual 4.
			if (dxAbs > Engine.screenWidth || dyAbs > Engine.screenHeight)
			{
				steps = 12;
				moveBudget = -120;
			}
			int stepPx = 2 * Util.scaleByFrame(elapsed, 60, 4);
			while (moveBudget < 0 && steps-- > 0)
			{
				moveBudget += 10;
				if (focusX == targetX && focusY == targetY)
				{
					moveBudget = 10;
					break;
				}
				// Steps toward the target and then clamps back to it, so the camera never
				// overshoots.
				if (focusX < targetX)
				{
					focusX += stepPx;
					while (focusX > targetX)
						--focusX;
				}
				else if (focusX > targetX)
				{
					focusX -= stepPx;
					while (focusX < targetX)
						++focusX;
				}
				if (focusY < targetY)
				{
					focusY += stepPx;
					while (focusY > targetY)
						--focusY;
				}
				else if (focusY > targetY)
				{
					focusY -= stepPx;
					while (focusY < targetY)
						++focusY;
				}
			}
			// Non-zero only when focus crossed a tile boundary: aligned 120 with focus now 107
			// gives 120 - 96 = 24, meaning the old image moves 24 pixels right.
			int dxPx = alignedX - focusX / 12 * 12;
			int dyPx = alignedY - focusY / 12 * 12;
			if (dxPx != 0 || dyPx != 0)
			{
				// Swap buffers, shift the old image and repaint the uncovered strips
				Image oldBuffer = buffer;
				Graphics oldGraphics = bufferGraphics;
				buffer = backBuffer;
				Graphics swapGfx = bufferGraphics = backGraphics;
				backBuffer = oldBuffer;
				backGraphics = oldGraphics;
				Engine.resetClip(swapGfx, 0, 0, bufferWidth, bufferHeight);
				// Gives the new front buffer the old one's translation, then draws the old image
				// moved by the scroll delta.
				swapGfx.translate(oldGraphics.getTranslateX() - swapGfx.getTranslateX(), oldGraphics.getTranslateY() - swapGfx.getTranslateY());
				swapGfx.drawImage(backBuffer, dxPx - swapGfx.getTranslateX(), dyPx - swapGfx.getTranslateY(), 20);
				int tileX0 = focusX / 12 - 1;
				int tileY0 = focusY / 12 - 1;
				int modX = focusX % 12;
				int modY = focusY % 12;
				int spanX = viewTilesX + 2;
				int spanY = viewTilesY + 2;
				// An unaligned focus shows part of one more tile, so the strip grows by one.
				if (modX > 0)
					++spanX;
				if (modY > 0)
					++spanY;
				int shiftX = 0;
				int shiftY = 0;
				alignedX = focusX / 12 * 12;
				alignedY = focusY / 12 * 12;
				Engine.viewX = alignedX - 12;
				Engine.viewY = alignedY - 12;
				Game.refreshVisibleList();
				// Moving down (dyPx < 0) fills rows at the buffer bottom, at bufferHeight + dyPx;
				// moving up fills rows at the top, starting one tile above the focus row.
				if (dyPx != 0)
				{
					int absDy = dyPx;
					if (dyPx < 0)
						absDy = -absDy;
					// Rounds the scroll up to whole tile rows: 13 pixels gives 2.
					final int spanTiles = (absDy + 12 - 1) / 12;
					if (dyPx < 0)
					{
						tileY0 = (alignedY + viewHeight + dyPx + 12) / 12;
						shiftY = bufferHeight + dyPx;
					}
					else if (dyPx < -12)
					{
						shiftY =  -12;
						tileY0 = (focusY - 12) / 12;
					}
					// Clears the strip's painted bits so paintRegion draws every layer there.
					clearTileRegion(tileX0, tileY0, spanX, spanTiles);
					paintRegion(tileX0, tileY0, spanX, spanTiles, 0, shiftY, true);
					scrolled = true;
				}
				if (dxPx != 0)
				{
					int absDx = dxPx;
					if (dxPx < 0)
						absDx = -absDx;
					final int spanTilesX = (absDx + 12 - 1) / 12;
					int columnTileY = focusY / 12 - 1;
					if (dxPx < 0)
					{
						shiftX = bufferWidth + dxPx;
						tileX0 = (alignedX + viewWidth + dxPx + 12) / 12;
					}
					else if (dxPx < -12)
					{
							shiftX = -12;
						tileX0 = (focusX - 12) / 12;
					}
					clearTileRegion(tileX0, columnTileY, spanTilesX, spanY);
					paintRegion(tileX0, columnTileY, spanTilesX, spanY, shiftX, 0, true);
					scrolled = true;
				}
			}
			System.currentTimeMillis();
		}
		final short[] visible = Game.visibleList;
		final int visibleTotal = Game.visibleCount;
		final long[] rects = tileRects;
		// Repaints each queued rectangle at its view-relative buffer position and marks the entry
		// as used.
		for (int di = 0; di < dirtyCount; ++di)
		{
			int objSlot;
			if ((objSlot = dirtyIndices[di]) >= 0)
			{
				long rectBits = rects[objSlot];
				rects[objSlot] = -1L;
				short rx = (short)((rectBits & 0xffff000000000000L) >> 48);
				short ry = (short)((rectBits & 0xffff00000000L) >> 32);
				short rw = (short)((rectBits & 0xffff0000L) >> 16);
				short rh = (short)(rectBits & 0xffffL);
				for (int cy = ry; cy < ry + rh; ++cy)
				{
					for (int cx = rx; cx < rx + rw; ++cx)
					{
						if (cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight)
						{
							paintedLayers[cx][cy] = 0;
						}
					}
				}
				int pixelX = rx * 12 - Engine.viewX;
				paintRegion(rx, ry, rw, rh, pixelX, ry * 12 - Engine.viewY, true);
				dirtyIndices[di] = -1;
			}
		}
		dirtyCount = 0;
		for (int vi = 0; vi < visibleTotal; ++vi)
		{
			short id = visible[vi];
			// An object is skipped when it is already drawn, the view did not scroll, and either
			// it is not queued or its attribute 2 lacks bit 8.
			if (drawnToBuffer[id] && !scrolled & ((Engine.getValue(id, 3) & 0x80) == 0|| (Engine.getAttribute(id, 2) & 8) == 0))
			{
				continue;
			}
			if (Engine.getAttribute(id, 3) < 0)
			{
				continue;
			}
			Engine.setValue(id, 3, Engine.getValue(id, 3) & ~0x80);
			short[] data;
			short frame = (data = Engine.objectData[id])[0];
			short bx = data[frame + 6];
			short by = data[frame + 7];
			short bw = data[frame + 8];
			short bh = data[frame + 9];
			// Tile bounds of the current frame, joined with any rectangle queued for it since the
			// dirty pass so both old and new areas are covered.
			int tileLeft = bx / 12;
			int tileTop = by / 12;
			int tilesW = (bx + bw - 1) / 12 - tileLeft + 1;
			int tilesH = (by + bh - 1) / 12 - tileTop + 1;
			long oldBits;
			if ((oldBits = tileRects[id]) != -1L)
			{
				short ox = (short)((oldBits & 0xffff000000000000L) >> 48);
				short oy = (short)((oldBits & 0xffff00000000L) >> 32);
				short ow = (short)((oldBits & 0xffff0000L) >> 16);
				short oh = (short)(oldBits & 0xffffL);
				int newRight = tileLeft + tilesW >= ox + ow ? tileLeft + tilesW : ox + ow;
				int newBottom = tileTop + tilesH >= oy + oh ? tileTop + tilesH : oy + oh;
				tileLeft = tileLeft <= ox ? tileLeft : ox;
				tileTop = tileTop <= oy ? tileTop : oy;
				tilesW = newRight - tileLeft;
				tilesH = newBottom - tileTop;
			}
			long packedRect = ((((long)(tileLeft & 0xffff) << 16) +  (tileTop & 0xffff) << 16) + (tilesW & 0xffff) << 16) + (tilesH & 0xffff);
			tileRects[id] = packedRect;
			int objFlags;
			// Objects with attribute 2 bit 1 clear are layered: tiles beneath are repainted
			// without the top layer, then the object is drawn, then layer 2 is painted over it.
			// Other objects are simply drawn.
			if (((objFlags = Engine.getAttribute(id, 2)) & 1) == 0)
			{
				int pixelX = tileLeft * 12 - Engine.viewX;
				paintRegionTiles(tileLeft, tileTop, tilesW, tilesH, pixelX, tileTop * 12 - Engine.viewY, true, true, id);
			}
			Engine.drawObject(bufferGraphics, id, false);
			// drawnToBuffer marks the object as drawn into the buffer; paintRegionTiles uses it to
			// redraw objects a tile repaint wiped out.
			drawnToBuffer[id] = true;
			if ((objFlags & 1) == 0)
			{
				int pixelX = tileLeft * 12 - Engine.viewX;
				paintRegionTiles(tileLeft, tileTop, tilesW, tilesH, pixelX, tileTop * 12 - Engine.viewY, false, false, id);
			}
		}
		// Counts the shake down; vibration is stopped only once no shake time is left.
		if (shakeRemaining > 0)
		{
			shakeRemaining -= elapsed;
			return;
		}
		Engine.stopVibration();
	}
	public static final void paintView(boolean flag)
	{
		Graphics canvas;
		int originX = -(canvas = Engine.screenGraphics).getTranslateX();
		int originY = -canvas.getTranslateY();
		if (buffer != null)
		{
			// A forced redraw or an active shake blacks out the whole screen first, since a
			// shifted buffer leaves gaps.
			if (forceRedraw || shakeRemaining > 0)
			{
				forceRedraw = false;
				canvas.setClip(-100, -100, 1000, 1000);
				canvas.setColor(-16777216);
				canvas.fillRect(originX, originY, Engine.screenWidth, Engine.screenHeight);
				int[] saved = Engine.saveClip(canvas);
				int transX = canvas.getTranslateX();
				int transY = canvas.getTranslateY();
				canvas.setClip(-transX, -transY, Engine.screenWidth, Engine.screenHeight);
				canvas.setColor(-16777216);
				canvas.fillRect(-transX, -transY, Engine.screenWidth, 0);
				canvas.fillRect(-transX, -transY + Engine.screenHeight, Engine.screenWidth, 0);
				Engine.restoreClip(canvas, saved);
			}
			canvas.setClip(originX, originY, Engine.screenWidth, Engine.screenHeight);
			// offX ranges from 0 to -11 by the focus's offset inside its tile; for example focus
			// 130 with aligned 120 gives drawX = -10 - 12 - viewOffsetX.
			int offX = alignedX - focusX + screenPadX;
			int offY = alignedY - focusY + screenPadY;
			int drawX = offX - (12 + viewOffsetX);
			int drawY = offY - (12 + viewOffsetY);
			if (shakeRemaining > 0)
			{
				// Strength runs linearly from shakeStart to shakeEnd. On a 240-wide screen at
				// strength 50, the amplitude is (30*50+99)/100 = 15, and the x jitter is
				// randomInt(30) - 15.
				int shakeT = shakeStart + (shakeEnd - shakeStart) * (shakeDuration - shakeRemaining) / shakeDuration;
				int shakeX = (Engine.screenWidth / 8 * shakeT + 99) / 100;
				drawX += Engine.randomInt(shakeX * 2) - shakeX;
				int shakeY = (Engine.screenHeight / 8 * shakeT + 99) / 100;
				drawY += Engine.randomInt(shakeY * 2) - shakeY;
			}
			// A map smaller than the screen is shown inside a clip of its own size on a black
			// background.
			int needsClear = (mapPixelWidth < Engine.screenWidth || mapPixelHeight < Engine.screenHeight) ? 1 : 0;
			if (needsClear != 0)
			{
				canvas.setColor(-16777216);
				canvas.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				int cx = 0;
				int cy = 0;
				int cw = Engine.screenWidth;
				int ch = Engine.screenHeight;
				if (mapPixelWidth < Engine.screenWidth)
				{
					cx = drawX + 12;
					cw = mapPixelWidth;
				}
				if (mapPixelHeight < Engine.screenHeight)
				{
					cy = drawY + 12;
					ch = mapPixelHeight;
				}
				Engine.setClip(canvas, cx, cy, cw, ch);
			}
			canvas.drawImage(buffer, drawX, drawY, 20);
			if (needsClear != 0)
			{
				Engine.setClip(canvas, 0, 0, Engine.screenWidth, Engine.screenHeight);
			}
			return;
		}
		canvas.setColor(-16777216);
		canvas.fillRect(originX, originY, Engine.screenWidth, Engine.screenHeight);
	}
	private static int[] scratch;

	/**
	 * Loads map 0 to 32 and resets all view state; other numbers are ignored.
	 */
	public static final void loadMap(int mapNumber)
	{
		if (mapNumber < 0 || mapNumber >= 33)
		{
			return;
		}
		mapData = null;
		Engine.collectGarbage();
		Engine.collectGarbage();
		Util.setProgress(65);
		mapData = Engine.loadData("/maps.bin", mapNumber);
		Util.setProgress(77);
		mapIndex = mapNumber;
		shakeRemaining = 0;
		Engine.stopVibration();
		tileImages = null;
		Util.setProgress(82);
		Engine.prepareResources(12, true, -1, false);
		Util.setProgress(95);
		// The width and height bytes are big-endian.
		mapWidth = (short)(((mapData[0] & 0xff) << 8) + (mapData[1] & 0xff));
		mapHeight = (short)(((mapData[2] & 0xff) << 8) + (mapData[3] & 0xff));
		paintedLayers = new byte[mapWidth][mapHeight];
		clearPaintedLayers();
		tileBase = 6;
		mapPixelWidth = (short)(mapWidth * 12);
		mapPixelHeight = (short)(mapHeight * 12);
		viewWidth = (short)canvasWidth;
		viewHeight = (short)canvasHeight;
		// The view is never larger than the map, which keeps the camera clamp in setCameraTarget
		// from going negative.
		if (viewWidth > mapPixelWidth)
		{
			viewWidth = mapPixelWidth;
		}
		if (viewHeight > mapPixelHeight)
		{
			viewHeight = mapPixelHeight;
		}
		halfViewWidth = (short)(viewWidth >> 1);
		halfViewHeight = (short)(viewHeight >> 1);
		needsRedraw = true;
		// The camera jumps straight to the object's target instead of gliding there.
		followTarget(true);
		focusX = targetX;
		focusY = targetY;
		alignedX = focusX - 12;
		alignedY = focusY - 12;
		// Pending repaint rectangles belong to the old map, so all are dropped.
		for (int idx = 0; idx < tileRects.length; ++idx)
		{
			tileRects[idx] = -1L;
			drawnToBuffer[idx] = false;
		}
		for (int idx = 0; idx < dirtyIndices.length; ++idx)
		{
			dirtyIndices[idx] = -1;
		}
		dirtyCount = 0;
		// Clears bit 16 of flags.
		flags &= -17;
		// needsRedraw forces a full paint; the second call paints again after the visible list and
		// painted bits are refreshed.
		updateView(-1);
		Game.refreshVisibleList();
		clearPaintedLayers();
		updateView(-1);
		// Keep the time spent loading out of the running timers
		long now;
		// Adds the loading time to the engine's timing offsets so timers do not jump forward.
		int delta = (int)((now = System.currentTimeMillis()) - Engine.lastTickTime);
		Engine.timeOffset +=  delta;
		Engine.frameTimeOffset += delta;
		Engine.lastTickTime = now;
	}

	/**
	 * Returns 0 when free, 132 when the box leaves the map, 0x80 or'ed with a tile state for a
	 * blocking tile on layer 0 or 1, and 133 when another object is there; objects whose data[3]
	 * bit 1 is set never collide.
	 */
	public static final int checkCollision(int objIndex, int x, int y, boolean checkObjects, boolean ignoreSelf)
	{
		if (mapPixelWidth == 0)
		{
			return 0;
		}

		short[] data;
		if (((data = Engine.objectData[objIndex])[3] & 0x1) != 0)
			return 0;
		int left;
		int right = (left = x + Game.offsetX) + Game.spriteWidth - 1;
		int top;
		int bottom = (top = y + Game.offsetY) + Game.spriteHeight - 1;
		if (left < 0 || top < 0 || right >= mapPixelWidth || bottom >= mapPixelHeight)
		{
			return 132;
		}
		short frame = data[0];
		short hitX = data[frame + 4];
		short hitY = data[frame + 5];
		// Asking about the object's own position counts as free unless ignoreSelf is set.
		if (!ignoreSelf && x == hitX && y == hitY)
		{
			return 0;
		}
		int tileLeft = left / 12;
		int tileRight = right / 12;
		int tileTop = top / 12;
		int tileBottom = bottom / 12;
		// Tile bounds of the current position; those tiles are skipped below, so an object that
		// overlaps a blocking tile can still move out of it.
		int hitLeft;
		int hitTileRight = ((hitLeft = hitX + Game.offsetX) + Game.spriteWidth - 1) / 12;
		int hitTileLeft = hitLeft / 12;
		int hitTop;
		int hitTileBottom = ((hitTop = hitY + Game.offsetY) + Game.spriteHeight - 1) / 12;
		int hitTileTop = hitTop / 12;
		for (int ty = tileTop; ty <= tileBottom; ++ty)
		{
			int index = ty * mapWidth + tileLeft;
			int tx = tileLeft;
			while (tx <= tileRight)
			{
				// Tiles under the current position are skipped unless ignoreSelf is set
				if (ignoreSelf || tx < hitTileLeft || tx > hitTileRight || ty < hitTileTop || ty > hitTileBottom)
				{
					int layer0State;
					if ((layer0State = getTileState(index, -1, -1, 0)) != 0)
					{
						return layer0State | 0x80;
					}
					int layer1State;
					if ((layer1State = getTileState(index, -1, -1, 1)) != 0)
					{
						return layer1State | 0x80;
					}
				}
				++tx;
				++index;
			}
		}
		if (checkObjects && Game.findTargetAt(objIndex, x, y, 0, false, ignoreSelf) != -1)
		{
			return 133;
		}
		return 0;
	}

	/**
	 * Returns x in the high 16 bits and y in the low 16 bits, or -1 if neither the requested spot
	 * nor a nearby slide is free. With allowSlide false only the requested spot is tried.
	 */
	public static final int findFreePosition(int objIndex, int x, int y, int dir, boolean allowSlide)
	{
		int blocked;
		// A free spot is packed at once; y is masked to 16 bits so a negative y cannot spoil x.
		if (((blocked = checkCollision(objIndex, x, y, true, false)) & 0x80) == 0)
		{
			return x << 16 | (y & 0xffff);
		}
		if (!allowSlide)
		{
			return -1;
		}
		// Low bits 4 come from the out-of-map code 132, and leaving the map never slides.
		if ((blocked & 0xffffff7f) == 4)
		{
			return -1;
		}
		int found = -1;
		int offset;
		switch (dir)
		{
			case 0:
			case 2:
				offset = -1;
				// Probes -1, +1, -2, +2 and so on up to ±12 along the axis; offset 12 turns into
				// -13, which ends the loop.
				do
				{
					int probe = x + offset;
					if ((checkCollision(objIndex, probe, y, true, false) & 0x80) == 0)
					{
						// The position moves at most 3 pixels toward the free probe, so a slide is
						// a small nudge.
						for (int pass = 0; pass < 3; ++pass)
						{
							if (probe < x)
							{
								--x;
							}
							else if (probe > x)
							{
								++x;
							}
						}
						found = 1;
						break;
					}
					if (offset < 0)
					{
						offset = -offset;
					}
					else
					{
						offset = -(offset + 1);
					}
				}
				while (offset >= -12);
				break;
			case 1:
			case 3:
				offset = -1;
				do
				{
					int probe = y + offset;
					if ((checkCollision(objIndex, x, probe, true, false) & 0x80) == 0)
					{
						for (int pass = 0; pass < 3; ++pass)
						{
							if (probe < y)
							{
								--y;
							}
							else if (probe > y)
							{
								++y;
							}
						}
						found = 2;
						break;
					}
					if (offset < 0)
					{
						offset = -offset;
					}
					else
					{
						offset = -(offset + 1);
					}
				}
				while (offset >= -12);
				break;
		}
		if (found > 0)
		{
			final short frame; short[] data;
			frame = (data = Engine.objectData[objIndex])[0];
			short hitX = data[frame + 4];
			short hitY = data[frame + 5];
			switch (found)
			{
				case 1:
					// The slid x is checked again at the object's current y, so the result moves
					// along a single axis; no change in x counts as failure.
					if ((checkCollision(objIndex, x, hitY, true, false) & 0x80) == 0 && x != hitX)
					{
						return x << 16 | hitY & 0xffff;
					}
					break;
				case 2:
					if ((checkCollision(objIndex, hitX, y, true, false) & 0x80) == 0 && y != hitY)
					{
						return hitX << 16 | y & 0xffff;
					}
					break;
			}
		}
		return -1;
	}

	/**
	 * True when the object is on this map, has attribute 2 bit 1 clear, and its tile cell has a
	 * layer-2 tile.
	 */
	public static final boolean isUnderTopLayer(int objIndex)
	{

		if (Engine.getAttribute(objIndex, 1) != mapIndex)
			return false;
		if ((Engine.getAttribute(objIndex, 2) & 1) != 0)
			return false;
		int tileX;
		if ((tileX = (Engine.getValue(objIndex, 4) / 12)) >= 0 && tileX < mapWidth)
		{
			int tileY;
			if ((tileY = (Engine.getValue(objIndex, 5) / 12)) >= 0 && tileY < mapHeight)
			{
				if (getTileNumber(mapWidth * tileY + tileX, -1, -1, 2) >= 0)
				{
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sets targetX and targetY, the camera's top-left corner, from an object's position; a
	 * negative index does nothing.
	 */
	public static final void setCameraTarget(int objIndex, boolean force, boolean useFacing, int mode)
	{
		int camX;
		int camY;
		if(objIndex < 0)
			return;
		int objX = Engine.getValue(objIndex, 4);
		int objY = Engine.getValue(objIndex, 5);
		final int facing = Engine.getAttribute(objIndex, 4);
		if (!force)
		{
			final int dx = objX - focusX;
			final int dy = objY - focusY;
			// When the object is already in view, the camera follows only once the object enters
			// the strip on the side it faces, an eighth of the view deep; with viewHeight 320 that
			// strip is 40 pixels.
			if (Engine.rectsOverlap(0, 0, canvasWidth, canvasHeight, dx, dy, 1, 1))
			{
				// Only follow once the object enters the edge strip it is facing
				int vx = 0;
				int vy = 0;
				int vw = 0;
				int vh = 0;
				switch (facing)
				{
					case 0:
						vx = 0;
						vy = 0;
						vw = canvasWidth;
						vh = halfViewHeight >> 2;
						break;
					case 1:
						vx = canvasWidth - (halfViewWidth >> 2);
						vy = 0;
						vw = halfViewWidth >> 2;
						vh = canvasHeight;
						break;
					case 2:
						vx = 0;
						vy = canvasHeight - (halfViewHeight >> 2);
						vw = canvasWidth;
						vh = halfViewHeight >> 2;
						break;
					case 3:
						vx = 0;
						vy = 0;
						vw = halfViewWidth >> 2;
						vh = canvasHeight;
						break;
				}
				if (!Engine.rectsOverlap(vx, vy, vw, vh, dx - 3, dy - 3, 6, 6))
					return;
			}
		}
		camX = objX - halfViewWidth;
		camY = objY - halfViewHeight;
		// With useFacing, the camera leads a quarter view ahead: facing 0 up, 1 right, 2 down, 3
		// left.
		if (useFacing)
		{
			switch (facing)
			{
				case 0:
					camY -= halfViewHeight >> 1;
					break;
				case 1:
					camX += halfViewWidth >> 1;
					break;
				case 2:
					camY += halfViewHeight >> 1;
					break;
				case 3:
					camX -= halfViewWidth >> 1;
					break;
			}
		}
		else
		{
			// Bits 0-1 set horizontal: 0 keeps the old targetX, 1 shifts right, 3 shifts left, 2
			// centres. Bits 8-9 set vertical in the same way with 0x100 down and 0x300 up.
			switch (mode & 3)
			{
				case 0:
					camX = targetX;
					break;
				case 1:
					camX += halfViewWidth >> 1;
					break;
				case 3:
					camX -= halfViewWidth >> 1;
					break;
			}
			switch (mode & 768)
			{
				case 0:
					camY = targetY;
					break;
				case 256:
					camY += halfViewHeight >> 1;
					break;
				case 768:
					camY -= halfViewHeight >> 1;
					break;
			}
		}
		// Clamps the target so the view stays inside the map.
		if (camX < 0)
		{
			camX = 0;
		}
		else if (camX + viewWidth > mapPixelWidth)
		{
			camX = mapPixelWidth - viewWidth;
		}
		if (camY < 0)
		{
			camY = 0;
		}
		else if (camY + viewHeight > mapPixelHeight)
		{
			camY = mapPixelHeight - viewHeight;
		}
		targetX = camX;
		targetY = camY;
	}
	public static void followTarget(boolean force)
	{
		// Mode 0x202 centres the object on both axes when autoScroll is off.
		setCameraTarget(Game.focusedObject, force, autoScroll, 0x202);
	}

}
