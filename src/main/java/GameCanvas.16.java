import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static int sourceX;

	private static int sourceY;

	private static int paddingDir;

	private static int hideFlags;

	private static short[] displayRow;

	private static int animTick;

	private static short[] rowBuffer;
	private static short[] messageField;

	private static int fillColors[] = { 4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184 };

	private static int maskColors[] = { 0xff00ff, 0xff00ff, 0xff00ff, 0xff00ff, 0xff00ff, 0xff00ff, 0xff00ff, 0xff00ff };

	private static int v_actions[] = new int[30];
	private static int v_indices[];

	private static int v_max_slots = 0;
	private static int slots[] = new int[4];
	private static int slot_counter[] = new int[30];

	private static boolean vibrateOn = false;
	private static int kFrameCount = 0;

	private static char keyTex_[] = { '\246', '\253', '\247', '\252' };

	private static short auxValue;

	// per sound: resource index in the low byte, media type in bits 8-23,
	// music flag in the top bit
	private static int soundInfo[] = { 1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
			1073746183, 1073746184, 1073746185, 4362, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
			1073746192, -2147479279, -2147479278, -2147479277, -2147479276, -2147479275, -2147479274 };

	private static String appPropertyKeys[] = { "MIDlet-Version", "GET_MORE_GAMES_URL" };

	private static ByteArrayOutputStream byteBuffer;
	private static RecordStore recordStore_Base;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static int currentMusic;

	private static Player audioPlayer_I;
	private static Player audioPlayer_II;
	private static boolean audioLock_;
	private static char[][] extraTexts;
	private static char[][] texts;
	private static StringBuffer textBuffer;

	// clip rectangle last set through setClipAndSave
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	// index of the generator used by randomInt
	private static int randomIndex;

	private static Random[] randoms;

	// sine values for 0..89 degrees
	private static int[] sinTable;

	private static Image[] fontImages;
	private static String[] fontCharmaps;
	private static int[][] fontGlyphRects;
	private static int[][] fontGlyphMetrics;
	private static short[] fontLineInfo;
	private static short[] fontSpacing;
	// false: the charmap lists two characters for every glyph
	private static boolean[] fontCaseSensitive;
	private static boolean[] fontHasBackground;
	private static int[][][] fontBackgroundRects;
	private static int[] fontBackgroundColors;

	private static char[] numberChars;

	private static GameMidlet thisMidlet;

	private static volatile boolean shutThis;

	private static Graphics _g;

	private static void createPlayer(int i, byte abyte0[]) {
		shutThis = true;
		if (i == -1 || abyte0 == null) {
			return;
		}

		try {
			// Every media type in the switch below has the 0x1000 bit; without it no player is
			// made.
			if ((i & 0x1000) == 0) {
				return;
			}

			String s = null;
			ByteArrayInputStream abais = new ByteArrayInputStream(abyte0);
			switch (i & 0xffff00) {
				case 4352: {
					s = "audio/midi";
					break;
				}
				case 4608: {
					s = "audio/x-wav";
					break;
				}
				case 4864: {
					s = "audio/amr";
					break;
				}
				case 5120: {
					s = "audio/x-smaf";
					break;
				}
				default:
					break;
			}

			Player player = Manager.createPlayer(abais, s);

			// 100, 200 and 400 are the Player UNREALIZED, REALIZED and STARTED states; a failed
			// realize or prefetch is ignored and the player is still kept.
			if (player.getState() == 100) {
				try {
					player.realize();
				} catch (Exception _ex) {
				}
			}

			if (player.getState() == 200) {
				try {
					player.prefetch();
				} catch (Exception _ex) {
				}
			}

			// The top bit selects the music player; all other sounds share audioPlayer_II.
			if ((i & 0x80000000) == 0) {
				audioPlayer_II = player;
			} else {
				audioPlayer_I = player;
			}
		} catch (Exception _ex) {
		}
	}

	private static void playSound(int iSndIdx) {

		if (iSndIdx < 0 || iSndIdx >= soundInfo.length) {
			return;
		}

		// The music already playing is not restarted.
		if (iSndIdx == currentMusic) {
			return;
		}

		// soundInfo[17] is 0x80001111: music bit set, type 0x1100 (midi), low byte 17, which is
		// entry 0 of /m.bin.
		int l = soundInfo[iSndIdx];

		if ((l & 0x80000000) == 0) {
			if ((l & 0x40000000) == 0) {
				if (!soundEnabled && !musicEnabled) {
					return;
				}
			} else {
				if (!soundEnabled) {
					return;
				}
			}
		}
		// music
		else {
			if (!musicEnabled) {
				return;
			}
		}

		// With both sound and music on, entries from index 17 play only while audioLock_ is set,
		// and flagged effects below 17 only while it is clear.
		if (musicEnabled && soundEnabled) {
			if (!audioLock_ && iSndIdx >= 17) {
				return;
			}
			if (audioLock_ && iSndIdx < 17 && (l & 0x40000000) != 0) {
				return;
			}
		}

		if (l == -1) {
			return;
		}

		shutThis = true;

		try {
			// Both players are closed first, so at most one sound or music plays at a time.
			stopPlayers();
			byte abyte0[] = null;
			int file_index = l & 0xff;
			if (file_index < 17) {
				abyte0 = loadBytes("/sfx.bin", file_index);
			} else {
				abyte0 = loadBytes("/m.bin", file_index - 17);
			}

			if (abyte0 == null) {
				return;
			}

			createPlayer(l, abyte0);

			if ((l & 0x1000) != 0) {
				boolean flag = (l & 0x80000000) != 0;
				if (flag) {
					// Music loops until closed; closing the music player resets currentMusic to
					// -1.
					audioPlayer_I.setLoopCount(-1);
					currentMusic = iSndIdx;
				}

				Player player = audioPlayer_II;
				if (flag) {
					player = audioPlayer_I;
				}
				player.start();
			}
		} catch (Exception _ex) {
		}
	}

	private static void stopPlayers() {
		closePlayer(true);
		closePlayer(false);
	}

	private static void closePlayer(boolean flag) {
		shutThis = true;
		Player player = null;
		if (flag) {
			player = audioPlayer_I;
			audioPlayer_I = null;
			currentMusic = -1;
		} else {
			player = audioPlayer_II;
			audioPlayer_II = null;
		}

		// Each step is guarded on its own so a failing stop or deallocate does not skip close; the
		// field is already cleared.
		if (player != null) {
			if (player.getState() == 400) {
				try {
					player.stop();
				} catch (Exception _ex) {
				}
			}

			try {
				player.deallocate();
			} catch (Exception _ex) {
			}

			try {
				player.close();
			} catch (Exception _ex) {
			}
		}
	}

	private static void setAudioEnabled(boolean flag, boolean flag1) {
		// true sets music, false sets sound effects.
		if (flag) {
			musicEnabled = flag1;
		} else {
			soundEnabled = flag1;
		}
	}

	private static void readMenuLabels(InputStream InputStream_LS_For_mStrings) {
		try {
			// Counts in this stream are 16-bit little-endian.
			int count = InputStream_LS_For_mStrings.read() & 0xff | (InputStream_LS_For_mStrings.read() & 0xff) << 8;
			texts = new char[count][];

			int size1 = InputStream_LS_For_mStrings.read() & 0xff | (InputStream_LS_For_mStrings.read() & 0xff) << 8;

			// each range: first code, code count, first character
			int rangesLength = InputStream_LS_For_mStrings.read() * 3;
			int right_borders[] = new int[rangesLength];
			for (int j1 = 0; j1 < rangesLength; j1 += 3) {
				right_borders[j1] = InputStream_LS_For_mStrings.read() & 0xff;
				right_borders[j1 + 1] = InputStream_LS_For_mStrings.read() & 0xff;
				right_borders[j1 + 2] = (InputStream_LS_For_mStrings.read() & 0xff) | ((InputStream_LS_For_mStrings.read() & 0xff) << 8);
			}

			// Two header bytes are skipped, then a table of two-byte entries whose count follows.
			InputStream_LS_For_mStrings.read();
			InputStream_LS_For_mStrings.read();

			int skip = ((InputStream_LS_For_mStrings.read() & 0xff) | (InputStream_LS_For_mStrings.read() & 0xff) << 8) << 1;
			for (int l = 0; l < skip; l++) {
				InputStream_LS_For_mStrings.read();
			}

			// size1 bounds the longest string; a longer one throws and the catch ends loading.
			char mStr[] = new char[size1];

			// read() returns -1 at end of stream, which masks to 0xff, so the end of the data also
			// ends a string.
			for (int k1 = 0; k1 < texts.length; k1++) {
				int k = 0;
				int l;
				// every string ends with 0xff
				while ((l = InputStream_LS_For_mStrings.read() & 0xff) != 0xff) {
					int i1;
					// Finds the range whose codes cover l; with range (0x20, 10, 'A') the code
					// 0x23 becomes 'D'.
					for (i1 = 0; i1 < right_borders.length && (l < right_borders[i1] || l >= right_borders[i1] + right_borders[i1 + 1]); i1 += 3) {
					}
					mStr[k] = (char) (l - right_borders[i1] + right_borders[i1 + 2]);
					k++;
				}

				texts[k1] = new char[k];
				System.arraycopy(mStr, 0, texts[k1], 0, k);
			}
			InputStream_LS_For_mStrings.close();
			return;
		} catch (Exception e) {
		}
	}

	private static char[] getText(int uid) {
		// -2 returns the built text and empties the buffer.
		if (uid == -2) {
			char ac[] = new char[textBuffer.length()];
			textBuffer.getChars(0, ac.length, ac, 0);
			textBuffer.setLength(0);
			return ac;
		}
		if (uid <= -3) {
			// -3 reads "MIDlet-Version", -4 "GET_MORE_GAMES_URL"; -1 falls through to an empty
			// array.
			return readProperty(appPropertyKeys[-uid - 3]);
		}
		if (uid >= texts.length) {
			return extraTexts[uid - texts.length];
		}
		if (uid >= 0 && uid < texts.length) {
			return texts[uid];
		} else {
			return new char[0];
		}
	}

	private static void appendText(int message_uid, boolean simple_space) {
		if (simple_space) {
			textBuffer.append(' ');
		}
		textBuffer.append(getText(message_uid));
	}

	private static void replaceLabel(int label_index, int uid) {
		replacePlaceholder(label_index, getText(uid));
	}

	private static void replaceNumber(int label_index, int number, int minLength) {
		String text = String.valueOf(number);
		while (text.length() < 0) {
			text = new StringBuffer().append('0').append(text).toString();
		}

		replacePlaceholder(label_index, text.toCharArray());
	}

	// replaces every ":label_index:" in the text buffer
	private static void replacePlaceholder(int label_index, char[] new_string) {
		String s = textBuffer.toString();
		int offset = 0;
		String loc_label = new StringBuffer().append(":").append(label_index).append(":").toString();
		int loc_label_start = -1;
		int found;
		// s is a snapshot, so inserted text is never searched again; offset maps snapshot
		// positions into the changed buffer, e.g. ":3:" replaced by "42" shifts later matches by
		// -1.
		while ((found = s.indexOf(loc_label, loc_label_start + 1)) >= 0) {
			loc_label_start = found;
			int buffer_pos = found + offset;
			textBuffer.delete(buffer_pos, buffer_pos + loc_label.length());
			textBuffer.insert(buffer_pos, new_string);
			offset += new_string.length - loc_label.length();
		}
	}

	private static char[] readProperty(String name) {
		String s = ((MIDlet) thisMidlet).getAppProperty(name);
		if (s == null) {
			s = "";
		}
		return s.toCharArray();
	}

	private static void setClipRect(javax.microedition.lcdui.Graphics g, int x1, int y1, int w, int h) {
		// A negative origin moves to 0 and the size shrinks by the same amount, so the far edge
		// stays put.
		if (x1 < 0) {
			w += x1;
			x1 = 0;
		}
		if (y1 < 0) {
			h += y1;
			y1 = 0;
		}
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}

		g.setClip(x1, y1, w, h);
	}

	private static void setClipAndSave(javax.microedition.lcdui.Graphics g, int x1, int y1, int w, int h) {
		clipX = x1;
		clipY = y1;
		clipWidth = w;
		clipHeight = h;

		setClipRect(g, x1, y1, w, h);
	}

	/**
	 * Intersects with the rectangle saved by setClipAndSave, not with the current Graphics clip,
	 * so two calls in a row do not narrow each other; the second one replaces the first.
	 */
	private static void intersectClip(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		int left = clipX > x ? clipX : x;
		int top = clipY > y ? clipY : y;
		int right = clipX + clipWidth < x + w ? clipX + clipWidth : x + w;
		int bottom = clipY + clipHeight < y + h ? clipY + clipHeight : y + h;

		setClipRect(g, left, top, right - left, bottom - top);
	}

	/**
	 * Slots 0-3 hold the Graphics clip and slots 4-7 the rectangle saved by setClipAndSave;
	 * restoreClip reads them back in this layout.
	 */
	private static int[] saveClipState(javax.microedition.lcdui.Graphics g) {
		int[] values = new int[8];

		values[0] = g.getClipX();
		values[1] = g.getClipY();
		values[2] = g.getClipWidth();
		values[3] = g.getClipHeight();
		values[4] = clipX;
		values[5] = clipY;
		values[6] = clipWidth;
		values[7] = clipHeight;

		return values;
	}

	/**
	 * Order matters: setClipAndSave also sets the Graphics clip to the saved rectangle, so the
	 * exact clip from slots 0-3 must be applied after it.
	 */
	private static void restoreClip(javax.microedition.lcdui.Graphics g, int[] values) {
		setClipAndSave(g, values[4], values[5], values[6], values[7]);
		setClipRect(g, values[0], values[1], values[2], values[3]);
	}

	private static void drawBarGradient(javax.microedition.lcdui.Graphics g, int cX, int cY, int width, int height, int startClr, int endColor, int slickness, boolean cutBottomLine) {
		int acSlickness_ = slickness;
		int s = 5;
		int quad_height = height;
		for (int i = 0; i < width; i += acSlickness_) {
			if (i + acSlickness_ > width) {
				acSlickness_ = width - i;
				s = acSlickness_;
			}
			// The blend percentage runs from 0 at the left edge toward 100; a width of 0 skips the
			// loop and the division.
			g.setColor(blendColor(startClr, endColor, 100 * i / width));

			g.fillRect(cX, 0, s, quad_height);
			// shift next stripe
			cX += 5;
		}
	}

	private static void drawJaggedLine(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int color, int finish_color, int bandwidth, boolean tripleright) {
		// the line is walked along its longer axis
		boolean onJagedSide = false;
		if (abs(y2 - y1) > abs(x2 - x1)) {
			onJagedSide = true;
		}
		// For a flatter line x and y are swapped on both points so the loop always steps along y;
		// drawing swaps them back.
		if (!onJagedSide) {
			int k = x1;
			int l = y1;
			x1 = l;
			y1 = k;
			//
			k = x2;
			l = y2;
			x2 = l;
			y2 = k;
		}
		// do nothing if two vertices coincide
		if (y2 == y1) {
			return;
		}
		int sgnyy = y2 > y1 ? 1 : -1;
		// Branches start only past the first quarter of the line, then every bandwidth pixels.
		int middle = y1 + (y2 - y1 >> 2);
		int start_x = x1;
		int previous_x = x1;
		int start_y = y1;
		// Slope of x per y step in 10-bit fixed point; the equal-y check above keeps the divisor
		// nonzero.
		int line_slope = (x2 - x1 << 10) / (y2 - y1);

		int remaining;
		int next_y;
		// Stops within one pixel of the end, or within nine when tripleright, where the closing
		// segments below reach the exact end point.
		for (; (remaining = y2 - y1) * sgnyy > 1 && (!tripleright || remaining * sgnyy > 9); y1 = next_y) {

			if (sgnyy * y1 > sgnyy * middle) {
				int direction = randomInt(3) - 1;

				if (direction != 0) {
					int branch_y = y1 + (remaining >> 1);
					// line_slope * remaining >> 11 is half the straight-line drift over remaining,
					// matching branch_y at the halfway point.
					int branch_x = previous_x + (remaining >> 2) * direction + (line_slope * remaining >> 11);

					int nodecolor = blendColor(color, finish_color, 50);
					if (onJagedSide) {
						drawJaggedLine(g, previous_x, y1, branch_x, branch_y, nodecolor, finish_color, bandwidth, false);
					} else {
						drawJaggedLine(g, y1, previous_x, branch_y, branch_x, nodecolor, finish_color, bandwidth, false);
					}
				}
				// shift branching point
				middle += bandwidth * sgnyy;
			}

			// choose random next node
			int spread = randomInt(6) + 3;
			int spread_offset = spread >> 1;
			// The bound is forced odd so the jitter is centred: spread 4 gives randomInt(5) - 2,
			// in -2..2.
			x1 += randomInt(spread | 1) - spread_offset;

			int offset = (y2 - y1) * sgnyy - spread >> 1;

			// keep the line from drifting too far off
			if (x1 - start_x > offset) {
				x1 -= spread_offset;
			} else if (start_x - x1 > offset) {
				x1 += spread_offset;
			}

			next_y = y1 + spread * sgnyy;

			// Point on the straight line from start_y, plus the jitter accumulated in x1.
			int next_x = x1 + (line_slope * (next_y - start_y) >> 10);

			g.setColor(color);

			if (onJagedSide) {
				g.drawLine(previous_x, y1, next_x, next_y);
				// A second line one pixel to the side widens the stroke.
				if (tripleright) {
					g.drawLine(previous_x - 1, y1, next_x - 1, next_y);
				}
			} else {
				g.drawLine(y1, previous_x, next_y, next_x);
				if (tripleright) {
					g.drawLine(y1, previous_x - 1, next_y, next_x - 1);
				}
			}

			previous_x = next_x;
		}

		if (tripleright) {

			if (onJagedSide) {
				g.drawLine(previous_x, y1, x2, y2);
				g.drawLine(previous_x - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, previous_x, y2, x2);
			g.drawLine(y1, previous_x - 1, y2, x2 - 1);
		}
	}

	private static boolean rectOverlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		// Edges are inclusive; rectangles that only touch, such as x 0..9 and x 10.., do not
		// overlap.
		return (x1 + width1 - 1 >= x2 && x1 <= x2 + width2 - 1 && y1 + height1 - 1 >= y2 && y1 <= y2 + height2 - 1);
	}

	private static int abs(int i) {
		if (i >= 0) {
			return i;
		} else {
			return -i;
		}
	}

	private static int max(int i1, int i2) {
		if (i1 >= i2) {
			return i1;
		} else {
			return i2;
		}
	}

	private static int min(int i1, int i2) {
		if (i1 <= i2) {
			return i1;
		} else {
			return i2;
		}
	}

	private static int lerp(int i1, int i2, int factor) {
		// factor is a percentage; the division truncates toward zero.
		return (i1 + ((i2 - i1) * factor) / 100);
	}

	// --------------------------------------------------------
	// -- math Funcs
	// --------------------------------------------------------

	// random value in [0, bound)
	private static int randomInt(int bound) {
		int r = randoms[randomIndex].nextInt();
		// Takes the high 32 bits of the unsigned value times bound, giving 0..bound-1 without a
		// modulo; r = 0x80000000 and bound 6 give 3. A bound of 0 always yields 0.
		return (int) (((r & 0xffffffffL) * bound) >> 32);
	}

	// integer square root by Newton iteration
	private static int sqrtInt(int i) {
		// Returns 1 for 0 and for negative input as well.
		if (i <= 1) {
			return 1;
		}

		int j = 1;
		int bits = i - 1;

		if (bits > 65535) {
			j += 8;
			bits >>= 16;
		}

		if (bits > 255) {
			j += 4;
			bits >>= 8;
		}

		if (bits > 15) {
			j += 2;
			bits >>= 4;
		}

		if (bits > 3) {
			j++;
		}

		// Starts from a power of two at least the root and iterates down to the floor; for 100, k
		// goes 16, 11, 10.
		int k = 1 << j;

		int next = (k + (i >> j)) >> 1;
		while (next < k) {
			k = next;
			next = (next + i / k) >> 1;
		}
		return k;
	}

	private static int sinDegrees(int i) {
		// Any int is folded into 0..359 first; the other quadrants reuse the 0..89 table by
		// symmetry.
		while (i < 0) {
			i += 360;
		}
		while (i >= 360) {
			i -= 360;
		}

		if (i < 90) {
			return sinTable[i];
		}
		if (i < 180) {
			return sinTable[179 - i];
		}
		if (i < 270) {
			return -sinTable[i - 180];
		} else {
			return -sinTable[359 - i];
		}

	}

	private static void collectGarbage() {
		for (int i = 0; i < 4; i++) {
			System.gc();
		}
	}

	private static short[] resizeShorts(short old[], int sz) {
		int oldsz = old.length;

		short new_a[] = new short[sz];

		// Shrinking truncates; growing leaves the new tail zero.
		System.arraycopy(old, 0, new_a, 0, min(oldsz, sz));

		return new_a;
	}

	// value with the lowest ones_count bits set
	private static int makeMask(int ones_count) {
		// 5 gives 31; 0 gives 0, and 32 or more gives -1.
		int v = 0;
		for (int i = 0; i < ones_count; i++) {
			v = (v << 1) + 1;
		}

		return v;
	}

	private static int measureText(int font, char text[], int offset, int length) {
		int tw = 0;
		String charmap = fontCharmaps[font];
		int char_infos[] = fontGlyphMetrics[font];

		// spacing bits:
		// low is spacing
		// hi is spacing for SPACE

		int space_advance = fontSpacing[font] >>> 8;
		// get spacing
		byte chr_spacing = (byte) fontSpacing[font];

		boolean two_letters_per_glyph = !fontCaseSensitive[font];

		int shift = two_letters_per_glyph ? 1 : 0;

		// measure in reverse order
		for (int char_index = offset + length - 1; char_index >= offset; char_index--) {
			char ch = text[char_index];
			boolean was_found = false;

			// index of found char
			int ret = charmap.indexOf(ch);
			// The arithmetic shift keeps a missing character at -1; with two characters per glyph,
			// charmap index 7 maps to glyph 3.
			if ((ret >>= shift) >= 0) {
				was_found = true;
				// char_width
				tw += ((char_infos[ret] >>> 8) & 0xff) + chr_spacing;
			}

			// space has no entry in char_infos
			if (!was_found) {
				// check for space
				if (ch == ' ') {
					tw += space_advance + chr_spacing;
				}
			}
		}

		// remove last spacing
		tw -= chr_spacing;

		// Empty text gives -chr_spacing; chr_spacing is a signed byte and may be negative.
		return tw;
	}

	private static int charWidth(int font, char character, boolean first) {
		int tw = 0;
		String charmap = fontCharmaps[font];
		int char_infos[] = fontGlyphMetrics[font];

		// spacing bits:
		// low is spacing
		// hi is spacing for SPACE

		int space_advance = fontSpacing[font] >>> 8;
		// get spacing
		byte chr_spacing = (byte) ((first ? ((int) fontSpacing[font]) & 0xff : 0));

		boolean two_letters_per_glyph = !fontCaseSensitive[font];
		int shift = two_letters_per_glyph ? 1 : 0;

		boolean was_found = false;

		// index of found char
		int ret = charmap.indexOf(character);
		if ((ret >>= shift) >= 0) {
			was_found = true;
			// char width
			tw += ((char_infos[ret] >>> 8) & 0xff) + chr_spacing;
		}

		// space has no entry in char_infos
		if (!was_found) {
			// check for space
			if (character == ' ') {
				tw += space_advance + chr_spacing;
			}
		}

		// Spacing counts only when first is true.
		return tw;
	}

	private static int getTileSpan(int font) {
		return (fontLineInfo[font] >>> 8) - (fontLineInfo[font] & 0xff);
	}

	private static int getTileBase(int font) {
		return fontLineInfo[font] & 0xff;
	}

	private static void drawText(int font, char text[], int offset, int length, int dsx, int dsy) {
		if (length <= 0) {
			return;
		}
		javax.microedition.lcdui.Graphics g = _g;

		String charmap = fontCharmaps[font];
		int glyph_rects[] = fontGlyphRects[font];
		int char_infos[] = fontGlyphMetrics[font];
		int space_advance = fontSpacing[font] >>> 8;
		byte chr_spacing = (byte) fontSpacing[font];
		Image fontImg = fontImages[font];

		boolean two_letters_per_glyph = !fontCaseSensitive[font];
		int bg_color = fontBackgroundColors[font];
		boolean has_bg = fontHasBackground[font];

		int[][] char_u_tiles = null;
		int end_i = offset + length;
		int char_index_shift = two_letters_per_glyph ? 1 : 0;

		// stack clip
		int[] tmp_cl = saveClipState(g);

		if (has_bg) {
			char_u_tiles = fontBackgroundRects[font];
			_g.setColor(bg_color);
		}

		for (int char_index = offset; char_index < end_i; char_index++) {
			char u_letter = text[char_index];

			int i = charmap.indexOf(u_letter) >> char_index_shift;

			if (i >= 0) {
				// glyph rectangle in the font image
				int rect = glyph_rects[i];
				// glyph offset, advance and height
				int info = char_infos[i];
				// Both words pack four bytes, high to low: rect is x, y, width and height in the
				// font image; info is x offset, y offset, advance and height.
				int ofs_x = info >>> 24;
				int ofs_y = (info >>> 16) & 0xff;

				// The whole font image is drawn shifted so the glyph rectangle lands at map_x,
				// map_y; the clip hides the rest.
				int b_off_pos = dsx - (rect >>> 24) + ofs_x;
				int fillRect_y_ofs = dsy - ((rect >>> 16) & 0xff) + ofs_y;

				int char_width = (rect >>> 8) & 0xff;
				int char_height = rect & 0xff;
				int ww = (info >>> 8) & 0xff;
				int hh = info & 0xff;

				int map_x = dsx + ofs_x;
				int map_y = dsy + ofs_y;

				// clip to the character box
				intersectClip(g, dsx, dsy, ww, hh);

				// 0xff00ff means no background fill.
				if (has_bg && bg_color != 0xff00ff) {
					int[] tiles = char_u_tiles[i];
					for (int t = tiles.length - 1; t >= 0; t--) {
						int tile = tiles[t];

						int x = dsx + (tile >>> 24);
						int y = dsy + ((tile >>> 16) & 0xff);
						int width = (tile >>> 8) & 0xff;
						int height = tile & 0xff;

						g.fillRect(x, y, width, height);
					}
				}

				// there is no sense to draw empty glyphs
				if (char_width > 0 && char_height > 0) {
					intersectClip(g, map_x, map_y, char_width, char_height);

					g.drawImage(fontImg, b_off_pos, fillRect_y_ofs, 0);
				}
				dsx += ww + chr_spacing;
			} else if (u_letter == ' ') {
				// Characters neither in the charmap nor a space add no advance.
				dsx += space_advance + chr_spacing;
			}
		}

		// pop clip and end
		restoreClip(g, tmp_cl);
	}

	private static void drawNumber(int font, int number, int minlen, int sx, int sy, boolean halign, boolean valign) {
		// negative number
		boolean isNeg = false;

		if (number < 0) {
			isNeg = true;
			number = -number;
		}
		// -1 means as many places as the number has digits; 0 still gets one place.
		if (minlen == -1) {
			int _n = number;
			minlen = 0;
			do {
				// Integer.MIN_VALUE stays negative after negation; this stops the count there.
				if (_n < 0) {
					break;
				}
				minlen++;
			} while ((_n /= 10) != 0);
		}

		// One extra place is reserved for the sign, which goes into place 0.
		minlen += isNeg ? 1 : 0;

		if (numberChars == null || numberChars.length < minlen) {
			numberChars = new char[minlen];
		}

		// mainloop
		for (int index = minlen - 1; index >= 0; index--) {
			// set n -th place on target buffer
			numberChars[index] = '0';
			numberChars[index] += number % 10;

			// or space
			if (number == 0) {
				// Once the number is used up, places to its left become spaces while the last
				// place keeps its '0'; 7 in three places draws "  7", 70 draws " 70".
				if (index < minlen - 1) {
					numberChars[index] = ' ';
				}
			}
			number = number / 10;
		}

		if (isNeg) {
			numberChars[0] = isNeg ? '-' : '+';
		}

		drawText(0, numberChars, 0, minlen, sx, sy);
	}
}
