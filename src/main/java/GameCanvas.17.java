import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int mapWidth;
	private static int mapHeight;
	private static short[] tileMap;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int scrollSpeed;
	private static int[] layerOffsets = new int[4];
	private static int layerCount;
	private static int[] menuItems = new int[12];
	private static int[] menuValues;
	private static boolean rankingRequested = false;
	private static boolean rankingActive = false;
	private static int rankingIndex = 0;
	private static int[] rankingOrder = null;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuSpacing;
	private static int selectedItem = -1;
	private static int scrollOffset = 0;
	private static int cursorX = 0;
	private static int cursorY = 0;
	private static int cursorBlink = 0;
	private static int lastSelected = -1;
	private static boolean hintSuppressed = false;
	private static byte[] saveData;
	private static boolean[] flags = new boolean[208];
	private static short versionCode;
	private static int paddedWidth;
	private static int paddedHeight;
	private static int tileColumns;
	private static int tileRows;
	private static byte[][][] spriteFrames;
	private static long[] slotStartTimes;
	private static int[] slotIds;
	private static int[] slotValues;
	private static int[] slotTargets;
	private static int[] slotSteps;
	private static int[] slotDurations;
	private static int[] slotCounters;
	private static boolean[] slotActive;
	private static boolean[] slotPaused;
	private static boolean[] slotDone;
	private static int[] slotParams;
	private static int[] slotLimits;
	private static int[] slotResults;
	private static int iconMargin = 2;
	private static String moreGamesUrl;
	private static int frameCounter = 0;
	private static boolean saveRequested = false;
	private static boolean restartRequested = false;
	private static boolean introRequested = false;
	private static boolean introRepeatRequested = false;
	private static Image iconImage;
	private static boolean hintsEnabled = true;
	private static byte[] functionData;
	private static String[] appPropertyKeys = { "MIDlet-Version", "GET_MORE_GAMES_URL" };
	private static DataInputStream dataStream;
	private static boolean rankingVisible;
	private static boolean rankingDone;
	private static boolean rankingAccepted;
	private static int currentSlot;
	private static byte[] scriptData;
	private static int scriptLength;
	private static Player player;
	private static Random[] randoms;
	private static int readBaseTime;
	private static int readTimePerWord;
	private static char[] moreGlyph;
	private static short[] fontSpacing;
	private static int[] fontColors;
	private static int[] defaultColorSpans;
	private static GameCanvas instance;
	private static GameMidlet midlet;
	private static Display display;
	private static volatile Thread gameThread;
	private static volatile int state;
	private static int resumeState;
	private static int delayTicks;
	private static boolean quitRequested;
	private static volatile boolean frameDrawn;
	private static volatile int keyFlags;
	private static int timerResolution;
	private static long frameStart;
	private static int frameSlack;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean loading;
	private static int iconX;
	private static int iconY;
	private static volatile int lastKey;
	
	// Returns a layout array: 17 header ints followed by one entry per line
	// (start << 16 | length, bit 15 set when the line was cut short).
	private static int[] layoutText(char[] text, char unusedChar, int maxWidth, int maxHeight, int unusedValue, int lineSpacing, boolean parseMarkup)
	{
		showScreen(4);
		int length = text.length;
		int lineCount = 0;
		int widest = 0;
		// At most 100 lines are kept; text beyond that is not laid out.
		int[] lines = new int[100];
		int narrowest;
		// A width of 0 or less falls back to 2 so the division below cannot fail; maxChars caps
		// how many characters one line scan can examine.
		if ((narrowest = charWidth(0, 'i', true)) <= 0)
		{
			narrowest = 2;
		}

		int maxChars = Math.max(maxWidth / narrowest, 1);
		int start = 0;
		int textLength = text.length;

		for (; length >= 0 && lineCount < 100; lineCount++)
		{
			int lineWidth = 0;
			int skip = 0;
			length = Math.min(maxChars, textLength - start);
			int fitEnd = -1;
			int textEnd = -1;
			int pageBreak = -1;
			int lineBreak = -1;
			int lastSpace = -1;
			int truncated = 0;
			if (length <= 0)
			{
				break;
			}

			for (int pos = 0; pos < length && textEnd == -1 && lineBreak == -1; pos++)
			{
				if (lineWidth <= maxWidth)
				{
					fitEnd = pos + 1;
				}
				else if (lastSpace >= 0)
				{
					break;
				}

				char ch;
				if ((ch = text[start + pos]) == ' ')
				{
					lastSpace = pos;
				}
				else if (parseMarkup)
				{
					if (lineBreak == -1 && ch == '\\')
					{
						lineBreak = pos;
					}
					else if (pageBreak == -1 && ch == '~')
					{
						pageBreak = pos;
					}
					else if (pageBreak == -1 && ch == '_')
					{
						pageBreak = pos;
					}
					else if (textEnd == -1 && pos == length - 1 && start + length == text.length)
					{
						textEnd = pos + 1;
					}
					else if (ch == '|')
					{
						// This writes into the caller's array, so a '|' is not a wrap point in
						// this pass but is an ordinary space in any later layout of the same text.
						text[start + pos] = ' ';
						ch = ' ';
					}
				}

				lineWidth += charWidth(0, ch, true);
			}

			if (lineBreak > -1 && lineBreak < length || textEnd > -1 && textEnd < length
					|| pageBreak > -1 && pageBreak < length)
			{
				if (lineBreak > -1 && lineBreak < length)
				{
					length = lineBreak;
				}

				if (textEnd > -1 && textEnd < length)
				{
					length = textEnd;
				}

				if (pageBreak > -1 && pageBreak < length)
				{
					length = pageBreak;
				}

				// Consume the break marker or space so the next line starts just after it.
				skip = 1;
			}
			else if (lineWidth > maxWidth && lastSpace > -1)
			{
				length = lastSpace;
				skip = 1;
			}

			// The line still overflows with no space to break at, so it is cut three characters
			// before the last fitting point to leave room for the more glyph; skip stays 0 so no
			// character is consumed.
			if (fitEnd < length)
			{
				length = fitEnd - 3;
				skip = 0;
				truncated = 1;
			}

			int width;
			if ((width = textWidth(0, text, start, length)) > widest)
			{
				widest = width;
			}

			// Entry layout is start << 16 | length, plus 0x8000 when cut short, so start must stay
			// below 65536 and length below 32768; start 40, length 12, cut gives 2621440 + 12 +
			// 32768 = 2654220.
			lines[lineCount] = (start << 16) + length
					+ (truncated != 0 ? 32768 : 0);
			start += length + skip;
		}

		// Header: 0 line count, 1 lines per page, 2 lines on current page, 3 first line of current
		// page (-1 before any), 4 next line, 5 width, 6 total height, 7 page height, 8 tallest
		// page, 10 page counter, 11/12 page height per line and remainder, 13 font, 14 reading
		// time, 15 line spacing, 16 width limit.
		int[] layout = new int[lineCount + 17];
		int rowHeight = fontHeight(0) + lineSpacing;
		int linesPerPage = maxHeight / rowHeight;
		layout[0] = lineCount;
		layout[15] = lineSpacing;
		layout[1] = linesPerPage;
		layout[3] = -1;
		layout[4] = 0;
		layout[5] = widest;
		layout[6] = lineCount * rowHeight;
		layout[16] = maxWidth;
		if (lineCount > 0)
		{
			// With 5 lines per page, row height 12 and 7 lines: 60 / 7 = 8, remainder 4.
			layout[11] = linesPerPage * rowHeight / lineCount;
			layout[12] = linesPerPage * rowHeight % lineCount;
		}

		layout[10] = -1;
		layout[9] = 0;
		layout[13] = 0;
		System.arraycopy(lines, 0, layout, 17, lineCount);
		layout[8] = 0;

		// Measure every page once to record the tallest page in [8].
		while (!isLayoutDone(layout))
		{
			measureLine(text, layout);
			if (layout[8] < layout[7])
			{
				layout[8] = layout[7];
			}
		}

		// The layout is finished here, so this call wraps back and leaves the first page measured.
		measureLine(text, layout);
		showScreen(-1);
		return layout;
	}

	private static void advanceLines(char[] text, int[] layout)
	{
		if (layout[3] <= 0)
		{
			return;
		}

		// Re-measure from the top until the page reaching line target is current again; a first
		// page (index 0) returns early with nothing to redo.
		int target = layout[3];
		layout[3] = -1;
		layout[4] = 0;

		while (layout[4] < target || layout[3] == -1)
		{
			measureLine(text, layout);
		}
	}

	// Measures the next page of lines and the time needed to read it.
	private static void measureLine(char[] text, int[] layout)
	{
		// After the last page, start over at the first.
		if (isLayoutDone(layout))
		{
			layout[3] = -1;
			layout[4] = 0;
		}

		int first = layout[3] = layout[4];
		int count;
		if ((count = layout[1]) > layout[0] - first)
		{
			count = layout[0] - first;
		}

		int shown = 0;
		int words = 0;
		layout[14] = readBaseTime;
		int width = 0;
		while (shown < count)
		{
			int entry = first + 17 + shown;
			int lineStart = layout[entry] >>> 16;
			// 0x7FFF drops the truncation flag.
			int lineLength = layout[entry] & 0x7FFF;
			int wordStart = lineStart;
			width = layout[16];
			int lineWidth;
			if ((lineWidth = textWidth(layout[13], text, lineStart, lineLength)) > width)
			{
				width = lineWidth;
			}

			for (int pos = lineStart; pos < lineStart + lineLength; pos++)
			{
				if (text[pos] == ' ')
				{
					// Only gaps of more than three characters between spaces count as words toward
					// reading time; base 1000 and 300 per word with 4 words gives 2200.
					if (pos - wordStart > 3)
					{
						words++;
					}

					wordStart = pos;
				}
			}

			if (lineStart + lineLength - wordStart > 3)
			{
				words++;
			}

			shown++;
			if (text.length <= lineStart + lineLength)
			{
				continue;
			}

			char next;
			if ((next = text[lineStart + lineLength]) == '_')
			{
				// A page ending at '_' gets only the base reading time.
				words = 0;
			}

			// '~' and '_' end a page even when lines per page is not reached.
			if (next == '~' || next == '_')
			{
				break;
			}
		}

		layout[4] = first + shown;
		layout[2] = shown;
		layout[14] += words * readTimePerWord;
		layout[7] = shown * (fontHeight(layout[13]) + layout[15]);
		layout[5] = width;
		layout[10]++;
	}

	private static boolean isLayoutDone(int[] layout)
	{
		if (layout == null)
		{
			return true;
		}
		if (layout[4] >= layout[0])
		{
			return true;
		}
		return false;
	}

	private static void drawLayout(int x, int y, int reserved, int anchor, char[] text, int[] layout, int[] colorSpans)
	{
		if (layout == null)
		{
			// Without a layout, the whole text is laid out at screen width with a 1000 pixel limit
			// and spacing 2.
			layout = layoutText(text, '\0', screenWidth, 1000, 0, 2, true);
		}
		int font = layout[13];
		int savedColor = fontColors[font];

		if (colorSpans == null)
		{
			(colorSpans = defaultColorSpans)[0] = text.length;
			colorSpans[1] = fontColors[font];
		}

		int rowHeight = fontHeight(font) + layout[15];
		int entry = 17 + layout[3];
		int blockWidth = layout[5];

		// Bits 2-3 place the block horizontally (4 right edge, 8 centre), bits 4-5 vertically (16
		// bottom, 32 centre), bit 6 clamps it on screen, bits 0-1 align each line inside the block
		// (1 centre, 2 right).
		switch (anchor & 0xC)
		{
		case 4:
			x -= layout[5];
			break;
		case 8:
			x -= layout[5] >> 1;
			break;
		default:
			break;
		}

		switch (anchor & 0x30)
		{
		case 16:
			y -= layout[7];
			break;
		case 32:
			y -= layout[7] >> 1;
			break;
		default:
			break;
		}

		// keep the block on screen
		if ((anchor & 0x40) != 0)
		{
			int left = 0;
			int right = screenWidth;
			if (x < left)
			{
				x = left;
			}
			else if (x + layout[5] > right)
			{
				x = right - layout[5];
			}

			if (y < 0)
			{
				y = 0;
			}
		}

		int bottom = layout[7] + y;
		int span = 0;
		int spanEnd = (colorSpans[0] >>> 16) + (colorSpans[0] & 0xFFFF);
		// Only the current page is drawn, bounded by its height in [7].
		while (entry < layout.length && y + rowHeight <= bottom)
		{
			int offsetX = 0;
			int lineStart = layout[entry] >>> 16;
			int lineLength = layout[entry] & 0xFFFF;

			// Skip colour spans that end before this line starts.
			for (; lineStart > spanEnd; spanEnd = (colorSpans[span] >>> 16) + (colorSpans[span] & 0xFFFF))
			{
				span += 2;
			}

			int color = colorSpans[span + 1];
			fontColors[font] = color;
			boolean truncated = false;
			if (lineLength >>> 15 == 1)
			{
				lineLength &= 0x7FFF;
				truncated = true;
			}

			int lineWidth = textWidth(font, text, lineStart, lineLength);
			switch (anchor & 3)
			{
			case 1:
				offsetX = blockWidth - lineWidth >> 1;
				break;
			case 2:
				offsetX = blockWidth - lineWidth;
				break;
			default:
				break;
			}

			if (offsetX < 0)
			{
				offsetX = 0;
			}

			int drawn = 0;
			// draw the line piece by piece where the colour changes
			while (lineStart + lineLength > spanEnd)
			{
				int part;
				if ((part = spanEnd - lineStart) > 0)
				{
					drawText(font, text, lineStart, part, x + offsetX + drawn, y);
					drawn = drawn + textWidth(font, text, lineStart, part)
							+ (byte) fontSpacing[font];
					lineStart += part;
					lineLength -= part;
				}

				span += 2;
				spanEnd = (colorSpans[span] >>> 16) + (colorSpans[span] & 0xFFFF);
				int nextColor = colorSpans[span + 1];
				fontColors[font] = nextColor;
			}

			drawText(font, text, lineStart, lineLength, x + offsetX + drawn, y);
			if (truncated)
			{
				drawText(font, moreGlyph, 0, 1, x + offsetX + lineWidth, y);
			}

			y += rowHeight;
			entry++;
			// Keeps [4] at the line after the last one drawn.
			layout[4] = entry - 17;
			char next;
			if (text.length > lineStart + lineLength
					&& ((next = text[lineStart + lineLength]) == '~' || next == '_'))
			{
				break;
			}
		}

		// fontColors is shared, so the font's own colour is put back.
		fontColors[font] = savedColor;
	}
	
	public GameCanvas(MIDlet owner, Display targetDisplay)
	{
		instance = this;
		midlet = (GameMidlet) owner;
		display = targetDisplay;
		state = 0;
		handleAction(0);
	}

	/**
	 * Synchronized so only one game thread is created.
	 */
	public final synchronized void startGame()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}

		handleAction(1);
	}

	public final void hideNotify()
	{
	}

	public final void showNotify()
	{
	}

	/**
	 * Clearing gameThread ends the run loop on its next check.
	 */
	public static void stopGame()
	{
		gameThread = null;
		handleAction(3);
		releaseResources();
	}

	private static boolean tryPause()
	{
		// State 3 is only set while pausing, so a pause already in progress is not entered again.
		if (state == 3)
		{
			return false;
		}
		else if ((keyFlags & 5) == 0)
		{
			return false;
		}
		else
		{
			setPaused(true);
			int savedState = state;
			state = 3;
			keyFlags &= ~4;
			state = savedState;
			resetKeys();
			setPaused(false);
			// Restart frame timing so the paused time is not counted as a slow frame.
			frameStart = System.currentTimeMillis();
			frameSlack = 0;
			return true;
		}
	}

	public final void run()
	{
		int frameTime = 50;
		setFullScreenMode(true);

		// Keep asking until this canvas is shown; the size below is polled because it can read 0
		// before then.
		while (display.getCurrent() != this)
		{
			display.setCurrent(this);

			try
			{
				Thread.sleep(20L);
			}
			catch (Exception ignored)
			{
			}
		}

		setFullScreenMode(true);

		while (screenWidth == 0 || screenHeight == 0)
		{
			screenWidth = getWidth();
			screenHeight = getHeight();

			try
			{
				Thread.sleep(100L);
			}
			catch (Exception ignored)
			{
			}
		}

		repaintNow();
		initDisplay();
		timerResolution = 0;

		// average the system timer granularity over eight ticks
		for (int sample = 0; sample < 8; sample++)
		{
			long previous = System.currentTimeMillis();
			long tickStart;
			while ((tickStart = System.currentTimeMillis()) == previous)
			{
				Thread.yield();
			}

			int unusedStep = 0;
			int step;

			while ((step = (int) (System.currentTimeMillis() - tickStart)) == 0)
			{
				Thread.yield();
			}

			timerResolution += step;
		}

		timerResolution >>= 3;
		handleAction(7);

		// Ends when stopGame or another start replaces gameThread, or on quit.
		while (Thread.currentThread() == gameThread && !quitRequested)
		{
			frameStart = System.currentTimeMillis();
			frameDrawn = false;
			switch (state)
			{
			case 0:
			{
				int slotCount = 4;
				slotStartTimes = new long[4];
				slotIds = new int[4];
				slotValues = new int[4];
				slotTargets = new int[4];
				slotSteps = new int[4];
				slotDurations = new int[4];
				slotCounters = new int[4];
				slotActive = new boolean[4];
				slotPaused = new boolean[4];
				slotDone = new boolean[4];
				slotParams = new int[4];
				slotLimits = new int[4];
				slotResults = new int[4];
				loadImages2(1024);
				loadImages2(3);
				iconX = screenWidth - iconImage.getWidth() - iconMargin;
				iconY = iconMargin;
				if ((moreGamesUrl = ((MIDlet) midlet).getAppProperty(appPropertyKeys[1])) != null)
				{
					moreGamesUrl = moreGamesUrl.trim();
				}

				loadStringTable();
				setFlag(18, false, false);
				setDelay(999, false);
				loading = true;
				int randomCount = 2;
				randoms = new Random[2];

				for (int index = 0; index < 2; index++)
				{
					randoms[index] = new Random();
				}

				setState(100);
				setProgress(4);
				setProgress(15);
				loadFonts();
				setProgress(20);
				loadResources();
				setProgress(40);
				// round the screen size up to whole 16 pixel tiles
				int widthSum;
				// Round up to 16 pixel tiles: width 130 gives 145 / 16 = 9, so 144 pixels and 9
				// columns.
				int roundedWidth = (widthSum = screenWidth + 16 - 1) / 16 << 4;
				paddedWidth = roundedWidth;
				int widthCopy = roundedWidth;
				tileColumns = roundedWidth / 16;
				int heightSum;
				int roundedHeight = (heightSum = screenHeight + 16 - 1) / 16 << 4;
				paddedHeight = roundedHeight;
				int heightCopy = roundedHeight;
				tileRows = roundedHeight / 16;
				DataInputStream stream;
				functionData = (byte[]) readArray(stream = openStream("/functions.bin", -1), 1, 1);
				setProgress(45);
				byte[] scripts = loadBytes("/scripts.bin", -1);
				setProgress(100);
				setState(-1);
				int unusedIndex = 0;
				byte[] scriptBytes = scripts;
				resetState(false, true);
				scriptData = scriptBytes;
				scriptLength = scriptBytes.length;
				scheduleSlot(0, true, 0, false);
				loading = false;
				if (state == 0 && delayTicks <= 0)
				{
					setDelay(999, false);
				}
				break;
			}
			case 1:
			{
				state = resumeState;
				tryPause();
				break;
			}
			default:
			{
				int tickTime = frameTime;
				if (!hintSuppressed && hintsEnabled)
				{
					setHintText(false);
				}

				frameCounter++;
				if (saveRequested)
				{
					saveRecords(true);
				}

				if (restartRequested)
				{
					resetState(true, false);
					scheduleSlot(18, false, 0, false);
					restartRequested = false;
				}

				if (introRequested)
				{
					runIntroLoop();
					introRequested = false;
				}

				if (introRepeatRequested)
				{
					runIntroLoop();
					introRepeatRequested = false;
				}

				if (rankingRequested)
				{
					// All 16 slot states are packed here and restored after the ranking loop, so
					// it leaves them as found.
					int savedSlot = currentSlot;
					int[] slotStates = new int[16];

					for (int slot = 0; slot < 16; slot++)
					{
						currentSlot = slot;
						slotStates[slot] = packSlotState();
					}

					rankingOrder = new int[4];

					for (int index = 0; index < rankingOrder.length; index++)
					{
						rankingOrder[index] = index + 0;
					}

					// order entries by descending value, ties by index
					int swapped;
					do
					{
						swapped = 0;

						// After a swap the index steps back one so the moved entry keeps bubbling;
						// higher value first, equal values by lower index.
						for (int index = 1; index < rankingOrder.length; index++)
						{
							int previousValue = getObjectFlag(rankingOrder[index - 1], 10);
							int value = getObjectFlag(rankingOrder[index], 10);
							if (previousValue < value || previousValue == value
									&& rankingOrder[index - 1] > rankingOrder[index])
							{
								int swap = rankingOrder[index];
								rankingOrder[index] = rankingOrder[index - 1];
								rankingOrder[index - 1] = swap;
								if (index > 1)
								{
									index--;
								}

								swapped = 1;
							}
						}
					}
					while (swapped != 0);

					rankingRequested = false;
					loadStats();
					rankingVisible = true;
					resetKeys();
					rankingDone = false;
					rankingAccepted = false;
					int loopTime = 50;
					rankingIndex = 0;
					setCaption(getObjectFlag(rankingOrder[rankingIndex], 6), -1, true);
					rankingActive = true;

					while (!rankingDone)
					{
						frameStart = System.currentTimeMillis();
						frameDrawn = false;
						updateAnimation(loopTime);
						repaintNow();
						loopTime = measureFrameTime();
						int key = lastKey;
						resetKeys();
						switch (key)
						{
						case 2:
							// Positions 0-3 are the ranked entries, 4 shows caption 367; both
							// directions wrap.
							if (++rankingIndex > 4)
							{
								rankingIndex = 0;
							}

							if (rankingIndex == 4)
							{
								setCaption(367, -1, true);
								continue;
							}

							setCaption(getObjectFlag(rankingOrder[rankingIndex], 6), -1, true);
							continue;
						case 4:
							if (--rankingIndex < 0)
							{
								rankingIndex = 4;
							}

							if (rankingIndex == 4)
							{
								setCaption(367, -1, true);
								continue;
							}

							setCaption(getObjectFlag(rankingOrder[rankingIndex], 6), -1, true);
							continue;
						// Any of these keys closes the ranking screen.
						case 9:
						case 10:
						case 11:
						case 14:
							rankingDone = true;
							rankingAccepted = false;
							continue;
						default:
							continue;
						}
					}

					resetKeys();
					rankingActive = false;
					rankingRequested = false;
					rankingVisible = false;

					for (int slot = 0; slot < slotStates.length; slot++)
					{
						unpackSlotState(slotStates[slot]);
					}

					currentSlot = savedSlot;
				}

				shutdownSession(tickTime);
				tick(tickTime);
				break;
			}
			}

			repaintNow();
			long sleepStart = System.currentTimeMillis();
			int sleepTime;
			// The budget is 50 ms per frame plus carried slack; a 30 ms frame with no slack sleeps
			// 20 ms, and an overrun still sleeps 1 ms.
			if ((sleepTime = (int) (50L - sleepStart + frameStart + frameSlack)) > 0)
			{
				throttleFrame(sleepTime);
			}
			else
			{
				throttleFrame(1);
			}

			long sleepEnd;
			int elapsed = (int) ((sleepEnd = System.currentTimeMillis()) - frameStart);
			// Slack is planned minus actual sleep, capped at 1000 ms above but not below.
			if ((frameSlack = (int) (sleepTime - (sleepEnd - sleepStart))) > 1000)
			{
				frameSlack = 1000;
			}

			frameTime = accumulateFrameTime(elapsed);
			updateState();
		}

		handleAction(8);
		if (quitRequested)
		{
			midlet.exitRequested();
		}
	}

	private static void setDelay(int delay, boolean refresh)
	{
		delayTicks = delay;
		if (refresh)
		{
			updateState();
		}
	}
}
