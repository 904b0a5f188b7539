import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static int camX;
	private static int camY;
	private static int viewWidth;
	private static int viewHeight;
	private static int screenHeight;
	private static short[] pendingList;
	private static int maxCells;
	private static short[] itemPickedIds;
	private static short[] itemPendingIds;
	private static int pendingCount;
	private static int winEnd;
	private static short[] objectParams;
	/**
	 * This is a 0-to-100-to-0 hump of 33 percentages indexed by the scaled effect position.
	 */
	private static int[] CURVA = { 0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96,
			92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0 };
	private static int effect = -1;
	private static int effxs;
	private static int effx;
	private static int trianglesDY;
	private static int trianglesDX;
	private static int EFFDELTA;
	private static short[] gridIds;
	private static short[] fireTimers;
	private static Image groundTileImage;
	private static Image buttonImage;
	private static Image backgroundImage;
	private static Image backdropImage;
	private static int[] entityHandles = new int[30];
	private static boolean[] entityActive = new boolean[30];
	private static int entityCount = 0;
	private static int[] entitySlots = new int[30];
	private static int[] animData;
	private static short[] cooldowns;
	private static short[] cheats;
	private static short[] levelExit;
	private static short[] flagsList;
	private static short[] skeletonOffsets;
	private static short[] sfCollisions;
	private static byte[] ambientVolume;
	private static int commandCount;
	private static short[][] commandQueue;
	private static boolean eventsReporting = false;
	private static boolean isBusy;
	private static int loadWait;
	private static int activeItem = -1;
	private static int sceneState = 0;
	private static int sceneCounter = 0;
	private static byte[][][] chunkEntries;
	private static short[][] objectTemplates;
	private static String chunkFileName;
	private static short[][] spriteData;
	private static short[][] eventTable;

	private static void loadObjects(boolean persistent, int event, boolean append) {
		int restSize = 0;
		DataInputStream f = null;

		f = openStream(persistent ? "/persobjs.bin" : "/objects.bin", -1);
		short[][] g = (short[][]) readArray2D(f, 2, 2);
		try {
			f.close();
		} catch (Exception ex) {
		}

		setProgress(10);
		setProgress(20);
		throttleFrame(50);
		setProgress(25);
		throttleFrame(200);
		setProgress(30);
		throttleFrame(100);
		setProgress(35);

		if (!persistent) {
			// Clear the pending item slots of the zone
			for (int i = 0; i < 16; i++) {
				itemPendingIds[i] = -1;
			}

			pendingCount = event;
		}

		// Load objects and their flags
		for (int i = 0; i < g.length; i++) {
			short[] gg = g[i];
			short e = gg[0];

			if (persistent || e == event) {
				int type = gg[1];
				int x = gg[2];
				int y = gg[3];
				int dir = gg[4];
				int living = gg[5];
				int obj = addObject(-1, objectTemplates[type], x, y);

				// Flags follow as (index, value) pairs from offset 6, and a trailing odd value is
				// ignored.
				for (int j = 6; j + 1 < gg.length; j += 2) {
					setObjectFlag(obj, gg[j], gg[j + 1]);
				}

				if (!persistent && (getObjectFlag(obj, 1) & 0x200) == 0 && getObjectFlag(obj, 7) == 14) {
					// Bit restSize of the zone mask marks an item as taken. The bit index is the
					// item's order in the file, so reordering the file changes which saved bits
					// apply.
					if ((itemPickedIds[event] & (1 << restSize)) != 0) {
						// Item taken
						spriteData[obj] = null;
						restSize++;
						continue;
					}
					itemPendingIds[restSize++] = (short) obj;
				}

				initObject(obj, e, persistent, dir, living, append);
			}
		}
	}

	private static void refreshObject(int obj) {
		// Clear the movement state and refresh the animation if it changed
		if (setObjectFlag(obj, 5, 0))
			applyAnimFrame(obj);
	}

	private static int getObjectAttr(int id, int flag) {
		// Each object uses 14 consecutive shorts.
		return objectParams[id * 14 + flag];
	}

	private static void setObjectAttr(int id, int flag, int value) {
		objectParams[id * 14 + flag] = (short) value;
	}

	private static void flushEffects() {
		if (effect == -1)
			return;

		// Reset the effect on all the objects that use it
		for (int i = 0; i < spriteData.length; i++) {
			short[] gg;
			if ((gg = spriteData[i]) == null || gg.length == 0)
				continue;

			int type = getObjectFlag(i, 2);

			if ((type & 0x400) != 0) {
				checkObjectOverlap(i, 0);
			}
		}

		effect = -1;
	}

	private static void applyDrag(int obj) {
		// Only objects with effects are affected
		int type = getObjectFlag(obj, 2);
		if ((type & 0x400) == 0)
			return;

		// Position along the effect range
		int val;
		int max;

		switch (effect) {
		case 0:
			val = effx;
			max = effxs;
			break;

		case 1:
			val = getObjectValue(obj, 4) - trianglesDY;
			max = trianglesDX - trianglesDY;
			break;

		case 2:
			val = getObjectValue(obj, 5) - trianglesDY;
			max = trianglesDX - trianglesDY;
			break;

		default:
			return;
		}

		// This maps the position into 0..32, the index range of the 33-entry CURVA. Half of max
		// gives 16, which reads 100 percent.
		val = (val << 5) / max;

		// Offset taken from the curve table, in percent of the effect strength
		if (val < 0 || val > 32)
			val = 0;
		else
			val = (CURVA[val] * EFFDELTA) / 100;

		checkObjectOverlap(obj, -val);
	}

	private static void moveObject(int obj, int key, boolean oneTile,
			int maxX, int maxY, int velocity) {
		int angleTile = -1;

		if (!oneTile) {
			// Remove the diagonal moves
			if (key == 5 || key == 6 || key == 7 || key == 8)
				key = 0;
		}

		int dirX = 0;
		int dirY = 0;

		boolean vy = (getObjectFlag(obj, 2) & 0x10) != 0;

		// Horizontal steps are three times and vertical steps twice the velocity unless flag 0x10
		// is set. For example, velocity 2 gives dirX 6 and dirY 4.
		int FULL_WALKABLE = velocity * (vy ? 1 : 3);
		int HALF_WALKABLE = velocity * (vy ? 1 : 2);
		int FULL_DIAGONAL = velocity * (vy ? 1 : 2);
		int HALF_DIAGONAL = velocity;

		// Calculate the direction
		switch (key) {
		case 1:
			angleTile = 0;
			dirY = -HALF_WALKABLE;
			break;
		case 2:
			angleTile = 1;
			dirX = FULL_WALKABLE;
			break;
		case 3:
			angleTile = 2;
			dirY = HALF_WALKABLE;
			break;
		case 4:
			angleTile = 3;
			dirX = -FULL_WALKABLE;
			break;
		case 5:
			angleTile = 0;
			dirX = -FULL_DIAGONAL;
			dirY = -HALF_DIAGONAL;
			break;
		case 6:
			angleTile = 0;
			dirX = FULL_DIAGONAL;
			dirY = -HALF_DIAGONAL;
			break;
		case 7:
			angleTile = 2;
			dirX = -FULL_DIAGONAL;
			dirY = HALF_DIAGONAL;
			break;
		case 8:
			angleTile = 2;
			dirX = FULL_DIAGONAL;
			dirY = HALF_DIAGONAL;
			break;
		default:
			break;
		}

		// Restrict to the X and Y limits
		if (dirX > maxX)
			dirX = maxX;
		else if (dirX < -maxX)
			dirX = -maxX;
		if (dirY > maxY)
			dirY = maxY;
		else if (dirY < -maxY)
			dirY = -maxY;

		// Process movement
		if (dirX != 0 || dirY != 0) {
			boolean moveTest = false;

			int x = getObjectValue(obj, 4);
			int y = getObjectValue(obj, 5);

			linkObjects(obj, x + dirX, y + dirY);

			// After each blocked try, each axis shrinks by one unit towards zero until a position
			// is accepted or both reach zero.
			while (dirX != 0 || dirY != 0) {
				// Sliding is tried only once the remaining step is at most one unit on each axis.
				boolean oneSquare = dirX >= -1 && dirX <= 1 && dirY >= -1 && dirY <= 1;

				int newAnimTile = angleTile;

				int nx = x + dirX;
				int ny = y + dirY;

				int res;
				int posCol = -1;

				if (((res = collides(obj, nx, ny, true, false)) & 0x80) == 0)
					// Full movement possible
					posCol = (nx << 16) | (ny & 0xFFFF);
				else if (oneSquare && (res & ~0x80) != 4) {
					// Slide around the obstacle
					int mov = -1;
					int displace;

					switch (newAnimTile) {
					case 0:
					case 2:
						// Offsets are tried nearest first, negative before positive: -1, 1, -2, 2,
						// ... up to 16. The loop ends when displace reaches -17.
						displace = -1;

						do {
							// Try to find a free space
							int x2 = nx + displace;
							if (((res = collides(obj, x2, ny, true, false)) & 0x80) == 0) {
								// Step at most three units towards it
								for (int i = 0; i < 3; i++) {
									if (x2 < nx)
										nx--;
									else if (x2 > nx)
										nx++;
								}
								// Space found
								mov = 1;
								break;
							} else {
								if (displace < 0)
									displace = -displace;
								else
									displace = -(displace + 1);
							}

						} while (displace >= -16);
						break;

					case 1:
					case 3:
						displace = -1;

						do {
							// Try to find a free space
							int y2 = ny + displace;
							if (((res = collides(obj, nx, y2, true, false)) & 0x80) == 0) {
								// Step at most three units towards it
								for (int i = 0; i < 3; i++) {
									if (y2 < ny)
										ny--;
									else if (y2 > ny)
										ny++;
								}

								// Space found
								mov = 2;
								break;
							} else {
								if (displace < 0)
									displace = -displace;
								else
									displace = -(displace + 1);
							}

						} while (displace >= -16);
						break;

					default:
						break;
					}

					// Found free space?
					if (mov > 0) {
						// Check movement
						short[] o = spriteData[obj];
						int type = o[0];
						short dx2 = o[type + 4];
						short dy2 = o[type + 5];
						switch (mov) {
						case 1:
							// Only the X coordinate changes here and Y stays at the stored o[type
							// + 5]. The slide is rejected if X would not change.
							if (((res = collides(obj, nx, dy2, true, false)) & 0x80) == 0 && (nx != dx2)) {
								// Movement possible
								posCol = (nx << 16) | (dy2 & 0xFFFF);
							}
							break;
						case 2:
							if (((res = collides(obj, dx2, ny, true, false)) & 0x80) == 0 && (ny != dy2)) {
								// Movement possible
								posCol = (dx2 << 16) | (ny & 0xFFFF);
							}
							break;
						default:
							break;
						}
					}

				}

				if (posCol != -1) {
					// Move the object
					int newX = posCol >> 16;
					short newY = (short) posCol;
					dirX = newX - x;
					dirY = newY - y;
					linkObjects(obj, newX, newY);
					moveSprite(obj, newX, newY);

					// If the object leads others, the following objects must be moved along its path
					if (getObjectFlag(obj, 8) >= 0) {

						int obsized = -1;
						int obsize = -1;
						for (int i = 0; i < 3; i++) {

							// A negative id marks a free record. If the leader has no record and
							// none is free, its path is not recorded.
							if (gridIds[i * 153] == obj) {
								obsized = i;
								obsize = obsized;
								break;
							} else if (gridIds[i * 153] < 0)
								obsize = i;
						}
						if (obsized == -1) {
							int p = obsize;
							if (p >= 0) {
								p *= 153;
								gridIds[p] = (short) obj;
								// A new trail starts with one entry of distance 0 at the current
								// position.
								gridIds[p + 1] = 0;
								gridIds[p + 2] = 1;
								p += 3;
								gridIds[p++] = 0;
								gridIds[p++] = (short) newX;
								gridIds[p] = newY;
							}
						} else {
							// Ring buffer of the last 50 positions: start, count, then (distance, x, y)
							int p = obsized * 153;
							int ini = gridIds[p + 1];
							int nn = gridIds[p + 2];
							if (nn >= 50) {
								ini = (ini + 1) % 50;
								gridIds[p + 1] = (short) ini;
							} else {
								nn++;
								gridIds[p + 2] = (short) nn;
							}

							p += 3;
							// e is the previous entry and pos the newest. When the buffer is full,
							// ini advances and pos reuses the oldest slot: ini 0 and nn 50 give
							// ini 1, pos 0 and e 49.
							int e = (ini + nn - 2) % 50;
							int ante = p + e * 3;
							int pos = (ini + nn - 1) % 50;
							int nuevo = p + pos * 3;
							int dx = wrapDelta(newX - gridIds[ante + 1]);
							int dy = wrapDelta(newY - gridIds[ante + 2]);
							// The distance is stored in 1/32 units because both squares are scaled
							// by 1024. For example, dx 3 and dy 4 give isqrt(25600) = 160, which
							// is 5 × 32.
							gridIds[nuevo] = (short) isqrt(dx * 1024 * dx + dy * 1024 * dy);
							gridIds[nuevo + 1] = (short) newX;
							gridIds[nuevo + 2] = newY;

							int next = getObjectFlag(obj, 8);
							// This is the spacing before a follower, in path units. A value of 8
							// gives (8 << 2) + 2 = 34, and 34 / 5 = 6.
							int pactual = (getObjectValue(next, 8) << 2) + 2;
							int num = pactual / 5;
							int count = 0;
							int pi = pos;

							int lim = (ini == 0 ? 49 : ini - 1);

							// This walks backwards from the previous entry down to ini inclusive,
							// accumulating the path length in count. Followers are placed where
							// the accumulated length reaches num.
							followers: for (int pi2 = e; pi2 != lim; pi2 = ((pi2 == 0) ? 49 : pi2 - 1)) {
								int pant = p + pi * 3;
								int mod = gridIds[pant];

								// On the oldest segment (pi2 == ini) every remaining follower is
								// placed there, because the trail runs out.
								while (num <= ((count + mod) / 32) || pi2 == ini) {

									int pnuevo = p + pi2 * 3;
									int newx = gridIds[pnuevo + 1];
									int newy = gridIds[pnuevo + 2];
									int oldx = gridIds[pant + 1];
									int oldy = gridIds[pant + 2];

									// This interpolates along the segment. num * 32 - count is how
									// far past its start the follower falls, in the same 1/32
									// units as mod.
									int nx2 = oldx + ((newx - oldx) * (num * 32 - count) / mod);
									int ny2 = oldy + ((newy - oldy) * (num * 32 - count) / mod);
									moveSprite(next, nx2, ny2);

									if ((next = getObjectFlag(next, 8)) < 0)
										break followers;
									pactual = (getObjectValue(next, 8) << 2) + 2;
									num += pactual / 5;
								}
								count += mod;
								pi = pi2;
							}

						}
					}
					break;
				} else {
					// Undo movement
					if (dirX > 0)
						dirX--;
					else if (dirX < 0)
						dirX++;
					if (dirY > 0)
						dirY--;
					else if (dirY < 0)
						dirY++;
				}
			}
			// Flag 5 is 7 while the object moved and 0 when it was fully blocked.
			moveTest |= setObjectFlag(obj, 5, dirX == 0 && dirY == 0 ? 0 : 7);
			moveTest |= setObjectFlag(obj, 4, angleTile);

			if (moveTest) {
				// If movement changed, update animation
				applyAnimFrame(obj);
			}
		} else if (setObjectFlag(obj, 5, 0))
			applyAnimFrame(obj);
	}

	private static void linkObjects(int obj, int x, int y) {
		int collides = -1;

		if ((collides = probeObject(obj, x, y, 0, true, false)) == -1)
			return;

		int type1 = getObjectFlag(obj, 2);
		int type2 = getObjectFlag(collides, 2);
		boolean colinv = false;

		// With 0x100 set, the roles are swapped so that the 0x80 check and the saved order apply
		// to the other object. colinv records the swap.
		if ((type1 & 0x100) != 0) {
			colinv = true;
			int t = obj;
			obj = collides;
			collides = t;
			t = type1;
			type1 = type2;
			type2 = t;
		}

		if ((type1 & 0x80) == 0)
			return;

		int type = getObjectFlag(collides, 7);
		if (type < 0)
			return;

		if ((type1 & 0x40) != 0 || (type2 & 0x40) != 0)
			return;

		// Bit 0x40 marks both objects as linked, so the same pair is not scheduled again.
		setObjectFlag(obj, 2, type1 | 0x40);
		setObjectFlag(collides, 2, type2 | 0x40);

		saveGame(-1, -1, -1);
		int id = findFreeSlot();

		eventTable[id][3] = (short) obj;
		eventTable[id][2] = (short) collides;
		eventTable[id][4] = (short) type;
		eventTable[id][5] = (short) (colinv ? 1 : 0);

		scheduleSlot(16, false, id, true);
	}

	private static void loadStats() {
		// The stats tables are loaded only once
		if (cooldowns == null) {
			// Chunks 0 to 6 are read in this order, and the last one holds bytes.
			openChunkFile("/stats.bin");
			cooldowns = (short[]) readArray(openStream(null, 0), 2, 2);
			cheats = (short[]) readArray(openStream(null, 1), 2, 2);
			levelExit = (short[]) readArray(openStream(null, 2), 2, 2);

			flagsList = (short[]) readArray(openStream(null, 3), 2, 2);
			skeletonOffsets = (short[]) readArray(openStream(null, 4), 2, 2);
			sfCollisions = (short[]) readArray(openStream(null, 5), 2, 2);

			ambientVolume = (byte[]) readArray(openStream(null, 6), 1, 1);
			closeChunkFile();
		}
	}

	/**
	 * The tables hold 30 entries, so entityCount must stay below 30.
	 */
	private static int registerSlot(int sprite, boolean fixed) {
		int id = entityCount;
		entityHandles[entityCount] = sprite;
		entitySlots[entityCount] = -1;
		entityActive[entityCount] = fixed;
		entityCount++;
		return id;
	}

	private static void unregisterSlot(int sprite) {
		// Move the last slot into the freed one
		for (int i = 0; i < entityCount; i++) {
			if (entityHandles[i] == sprite) {
				entityCount--;
				entityActive[i] = entityActive[entityCount];
				entityHandles[i] = entityHandles[entityCount];
				entitySlots[i] = entitySlots[entityCount];
				entitySlots[entityCount] = -1;
				return;
			}
		}
	}

	private static void reset() {
		// Remove the sprites of the fixed slots
		for (int i = 0; i < entityCount; i++) {
			if (entityActive[i]) {
				int obj = entityHandles[i];
				spriteData[obj] = null;
			}
		}
		entityCount = 0;

		backdropImage = null;
		buttonImage = null;
		groundTileImage = null;
		backgroundImage = null;

		eventsReporting = false;
		commandQueue = null;
		commandCount = 0;

		clearPending();

		setHintText(false);

		sceneCounter = 0;
		sceneState = 0;
	}
}
