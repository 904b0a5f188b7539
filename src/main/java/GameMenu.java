import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all callers share one set of tween slots, one screen-effect timer,
 * one menu geometry and one label state; the static initializer at the end sets the starting
 * values, such as the -1 markers for pauseStart, listHeight, barFrame and progressBest, that the
 * lazy and paused checks below test for.
 */
public final class GameMenu {

    // animation slot arrays
    private static long[] startTimes;
    /**
     * The tween arrays hold four slots that run in parallel, indexed 0 to 3 and allocated in
     * init(). Slot 0 is also used by blinkCursor(), so a tween started there by other code is
     * overwritten.
     */
    private static int[] durations;
    /**
     * Milliseconds since startTimes as of the last timed stepTween() call; the gap between this
     * and the next reading is the lag that lagLimits caps.
     */
    private static int[] elapsedTimes;
    /**
     * Largest gap between two timed stepTween() calls that still advances the tween in full;
     * startTween() sets Integer.MAX_VALUE, which leaves the lag check inert, and a loop restart
     * keeps whatever value the slot had before.
     */
    private static int[] lagLimits;
    /**
     * A value above zero selects stepped mode for the slot, where each stepTween() call adds one
     * step; zero or less selects timed mode.
     */
    private static int[] stepCounts;
    /**
     * Calls to stepTween() since the run started; in stepped mode the run finishes once this
     * reaches stepCounts.
     */
    private static int[] tickCounts;
    /**
     * In stepped mode the whole-number change per call; in timed mode the full span to - from,
     * which stepTween() scales by elapsed time over duration.
     */
    private static int[] stepSizes;
    /**
     * Runs left including the current one: 1 means no restart, -1 loops without end, and
     * stopTween() sets 0 so the finishing call does not restart.
     */
    private static int[] loopCounts;
    /**
     * Set by stepTween() when a run ends; a loop restart in the same call clears it again, so it
     * stays true only after the last run.
     */
    public static boolean[] finished;
    /**
     * When set, each loop restart swaps the two ends, so the value runs back and forth.
     */
    private static boolean[] pingPong;
    /**
     * Set by stopTween() so the next stepTween() finishes at once in either mode.
     */
    private static boolean[] stopRequested;
    /**
     * Start value of the current run; a ping-pong restart swaps it with toValues.
     */
    private static int[] fromValues;
    /**
     * End value of the current run; stepTween() snaps to it when the run finishes.
     */
    public static int[] toValues;
    /**
     * Last value computed by stepTween(), which is also what it returns.
     */
    private static int[] currentValues;

    /**
     * Written by every parseColorTags() call: pairs of ints, the first packing a run's start in
     * the high 16 bits and its length in the low 16, the second the run's RGB colour; null when
     * the text had no tags.
     */
    public static int[] colorRuns;

    /**
     * Gap in pixels between the corner image and the top and right screen edges, used by init().
     */
    private static int margin;

    /**
     * Read in init() from the application property named by propertyNames[1] and trimmed; script
     * function 86 reports whether it is non-empty and soft key 8 opens it.
     */
    private static String moreGamesUrl;
    /**
     * Set by script function 85 and consumed by handleSoftKey(8), which then opens moreGamesUrl
     * and asks the game to exit.
     */
    private static boolean openUrlPending;
    private static int frameCounter;
    /**
     * Start of the current pause in ms, or -1 when not paused; setPaused() uses it to move tween
     * start times forward on resume.
     */
    private static long pauseStart;
    /**
     * Set by setReload(false) so that updateFrame() runs the forced reload at the start of the
     * next frame rather than inside the caller.
     */
    private static boolean pendingRestart;
    /**
     * Set by script function 91; updateFrame() then runs the reset script windows on the next
     * frame and clears it.
     */
    private static boolean pendingLoad;
    /**
     * Set by checkKeyEvents() for key 11 while soft keys are shown; updateFrame() blinks the
     * cursor once and clears it, and until then the right label keeps being drawn.
     */
    private static boolean pendingRefresh;
    /**
     * Set by checkKeyEvents() for key 10; handled like pendingRefresh, but keeps the bottom label
     * drawn instead.
     */
    private static boolean pendingReset;
    /**
     * Y of the scrolling text in pixels; it starts at screenHeight - 18 and decreases as the text
     * moves up.
     */
    private static int scrollOffset;
    /**
     * Time the last scroll step was counted from; 0 means the first frame has not been timed yet.
     */
    private static long scrollStart;
    /**
     * True while the scrolling text is shown on the map screen; script function 39 reports its
     * inverse.
     */
    private static boolean scrolling;
    /**
     * Set by every setReload() call; the next paint while text scrolls clears it and rebuilds the
     * scrolling text through startScroll(false).
     */
    private static boolean reloadPending;
    /**
     * Top-right corner image loaded by init() with flag 0x400 and handed out by getImage(2).
     */
    private static Image cornerImage;

    public static final int[] errorCodes;

    /**
     * The four chunk-type characters that recolorImage() looks for right after a length byte.
     */
    private static char[] paletteTag;
    /**
     * Palette bytes from plte.bin cached by loadPalette(); recolorImage() loads only when this is
     * null, so a different palette set takes effect only after clearPalette().
     */
    private static byte[] paletteData;

    public static int textColor;
    public static int selectColor;
    /**
     * Colour drawTextBox() gives the font named by layoutInfo[13] before drawing the box.
     */
    public static int boxTextColor;

    /**
     * Width of the current box or menu in pixels; set by layoutTextBox() and layoutMenu(), and -1
     * after initMenuMetrics().
     */
    private static int menuWidth;
    /**
     * Height of the current box or menu; updateRowMetrics() adds to it rather than setting it.
     */
    private static int menuHeight;
    /**
     * Left edge of the box, centred by most layouts as (screenWidth - menuWidth) >> 1.
     */
    private static int menuLeft;
    /**
     * Top edge of the box body; drawTextBox() places the title bar itemHeight above it.
     */
    private static int menuTop;

    /**
     * Horizontal offset of the current row's label inside its cell, recomputed for each row by
     * drawMenu().
     */
    private static int itemOffset;
    /**
     * Smallest height of a bottom text box whose text does not all fit, set by updateRowMetrics()
     * to twice lineHeight + 3.
     */
    private static int minHeight;

    /**
     * Font height plus ascent of font 0, set by initMenuMetrics(); rows, labels and the scroll bar
     * all size themselves from it.
     */
    public static int lineHeight;
    /**
     * Page count from paginateText(), one more than the forward steps it took to reach the end;
     * drawTextBox() sizes the scroll-bar thumb from it.
     */
    private static int pageCount;
    /**
     * Current page, moved by scrollText() and handleMenuScroll().
     */
    private static int pageIndex;

    /**
     * Whether the right soft-key label is enabled; starts true and is turned off by updateFrame()
     * while the battle overlay is not dimmed.
     */
    private static boolean softKeysShown;
    /**
     * Slide state of the right label: setSoftKeys() sets 3 * rowPitch, drawSoftKeyLabel() counts
     * it down by 2 per draw and pushes the label down once it is negative, and -40 sends it off
     * screen.
     */
    private static int slideOffset;
    /**
     * Pixel width of softKeyLabel in font 0, measured by setSoftKeys().
     */
    private static int softKeyLabelWidth;
    /**
     * Text of the right label; an empty array keeps it from being drawn.
     */
    private static char[] softKeyLabel;
    /**
     * Time the right label came to rest; 2000 ms later drawSoftKeyLabel() slides it away.
     */
    private static long labelShownAt;
    /**
     * Bottom-left label state; these five fields play the same roles as the right-label fields
     * above and are driven by setBottomLabel() and drawBottomLabel().
     */
    private static boolean bottomLabelShown;
    private static int bottomSlide;
    private static int bottomPromptWidth;
    private static char[] bottomLabel;
    private static long bottomLabelAt;

    /**
     * Sheet of 5x5 frame pieces, three pieces wide, loaded with flag 64 by the first layoutMenu()
     * and drawn by drawFrameInClip().
     */
    private static Image tileImage;
    /**
     * Strip of square icons, one per item value, for menu items of type 4; loaded with flag 128
     * for layout mode 6.
     */
    private static Image iconImage;

    /**
     * Single glyphs of font 0 for the scroll bar: up arrow, down arrow, check mark and end marker.
     */
    private static char[] glyphUp;
    private static char[] glyphNext;
    private static char[] glyphCheck;
    private static char[] glyphCross;

    /**
     * Single-glyph labels; the label painters compare against labelCancel by reference to pick its
     * colour.
     */
    public static final char[] labelOk;
    public static final char[] labelBack;
    public static final char[] labelCancel;

    /**
     * One-character labels used by setSoftKeys() and setBottomLabel() as default texts.
     */
    private static char[] openBracket;
    private static char[] closeBracket;

    /**
     * Layout array returned by GameCanvas.layoutText() for the current text box. The code here
     * reads index 5 as a width, 7 and 8 as heights, 13 as a font index, 14 as the starting
     * selection, and 0, 2 and 3 in the scroll-bar arrow tests.
     */
    private static int[] layoutInfo;

    /**
     * Selection inside the text box, taken from layoutInfo[14] after each showTextBox().
     */
    public static int selectedIndex;
    /**
     * When false, the selected menu item is not drawn, which makes it blink; blinkCursor() and
     * updateMenu() toggle it.
     */
    private static boolean showCursor;
    /**
     * Time of the last slider step, so sliderStep() returns a step at most once per 30 ms.
     */
    private static long lastSliderStep;
    /**
     * Mode of the last showTextBox() call, 0 to 3; both corner labels choose their text from it,
     * so it is set before they are refreshed.
     */
    private static int menuMode;
    public static char[] titleText;
    public static int[] titleRuns;
    private static int[] bodyRuns;
    public static int[] titleLayout;
    /**
     * Set by setTitleText(); drawTextBox() then centres the title and runs its marquee even when
     * the title fits.
     */
    public static boolean centeredText;

    /**
     * Pixel shift of the selected menu label while it scrolls back and forth; 0 or negative.
     */
    private static int cursorOffset;
    /**
     * -1 moves the label left, 1 moves it back toward 0.
     */
    private static int cursorDir;
    /**
     * Frames left to hold still at an end before moving again; set to 20 at each turn.
     */
    private static int cursorPause;

    /**
     * Blend weight 0..100 for the selected item's colour, moved by pulseStep in each updateMenu().
     */
    private static int pulseValue;
    /**
     * +7 or -7; flipped on the call after pulseValue reaches an end.
     */
    private static int pulseStep;
    /**
     * Set by the first setSoftKeys() call; until then the right label is drawn only while
     * pendingRefresh is set.
     */
    private static boolean softKeyLabelSet;

    /**
     * gridIndex[column][row] holds the item in that grid cell, or -1; built by layoutMenu() for
     * layout mode 1.
     */
    private static int[][] gridIndex;
    /**
     * Number of filled cells in each grid row.
     */
    private static int[] columnCounts;
    /**
     * Pixel shift of a title that is too wide for its bar, driven like cursorOffset.
     */
    private static int titleScroll;
    /**
     * Direction of the title marquee, -1 or 1.
     */
    private static int textDir;
    /**
     * Frames left to rest at an end of the title marquee.
     */
    private static int textPause;

    /**
     * Height of one title text line, equal to lineHeight.
     */
    private static int rowHeight;
    /**
     * Height of the title bar: rowHeight + 4, multiplied in layoutMenu() by layoutInfo[0] when
     * that is above 1; drawTextBox() sets it to 0 when there is no title.
     */
    private static int itemHeight;
    /**
     * Vertical distance between menu rows: lineHeight + 2, or + 3 in layout mode 6.
     */
    private static int rowPitch;
    /**
     * Set when not every row fits; rows, highlight and cells then leave 12 px for the scroll bar.
     */
    private static boolean scrollbarVisible;
    /**
     * Width of a row's label area, or in grid mode the widest label.
     */
    private static int itemWidth;
    /**
     * Widest control-item label plus the control column; drawMenu() may shrink it to itemWidth.
     */
    private static int totalWidth;
    /**
     * Width reserved for item controls: 9 for a check box, 22 for a slider, 13 for an icon.
     */
    private static int iconWidth;
    /**
     * Widest label among control items, types 1, 2 and 4.
     */
    private static int maxTextWidth;
    /**
     * Pixel width of each menu label in font 0.
     */
    private static int[] itemWidths;
    private static int[] extraWidths;
    /**
     * Rows of the grid layout: itemCount / columns, rounded up.
     */
    private static int gridRowCount;
    /**
     * Height budget for the grid menu; -1 until updateListHeight() sets a third of the screen.
     */
    private static int listHeight;
    /**
     * When set, drawMenu() and drawTextBox() draw the title backdrop behind the box.
     */
    private static boolean showHeader;
    /**
     * Text index kept in the config record; -1 until one is read.
     */
    private static int savedTextIndex;
    /**
     * Bit widths of the nine statistic fields packed by script function 64 and unpacked by
     * buildStatsCode(); they add up to 64, one long.
     */
    private static int[] statBitWidths;
    /**
     * One byte per script function: the low 7 bits give its argument count and the high bit marks
     * that it returns a value.
     */
    private static byte[] opcodeTable;

    /**
     * Start time for script functions 22 and 23.
     */
    private static long timerStart;
    /**
     * Set on state entry, on resume and by layoutMenu(); tickSystem() then runs script window 21
     * once, outside state 5, and clears it.
     */
    private static boolean dirtyFlag;
    /**
     * Screen effect: -1 none, 0 to 6 timed transitions, 100 the loading bar.
     */
    private static int screenState;
    /**
     * Milliseconds into the current transition; 0 before its first frame, then at least 1.
     */
    private static int elapsed;
    /**
     * Length of the current transition in ms, set by setScreenState().
     */
    private static int duration;
    /**
     * True once the current transition has finished; read by paint() and script function 41, and
     * volatile so a write is seen at once by any thread that reads it.
     */
    private static volatile boolean animDone;

    private static Image barEdgeImage;
    private static Image barFillImage;
    /**
     * Background art; flags 4, 0x100 and 0x200 each load a different entry into this one field.
     */
    private static Image bgArtImage;
    private static Image frameTopImage;
    private static Image frameBottomImage;
    private static Image titleImage;
    private static Image logoImage;

    /**
     * Title image position, centred by script function 40; the transitions move titleY.
     */
    private static int titleX;
    private static int titleY;
    private static int titleHeight;
    /**
     * Logo image position; logoX is centred by script function 40 and the transitions move logoY.
     */
    private static int logoX;
    private static int logoY;
    private static int logoHeight;

    /**
     * Quarter of the frame-top image height, computed once by measureRow(); -1 until then.
     */
    private static int barFrame;
    /**
     * Y where the title starts when logo and title are centred as one stack.
     */
    private static int logoBottom;
    /**
     * Distance the logo travels in transition 3, also the slide distance of transitions 4 and 5.
     */
    private static int logoSlide;
    /**
     * Distance the title rises in transition 3.
     */
    private static int titleSlide;
    /**
     * Last percent that grew the loading bar.
     */
    private static int progressTarget;
    /**
     * Filled width of the loading bar in pixels; -1 means the bar's sizes are computed on the next
     * setScreenState(100).
     */
    private static int progressBest;
    /**
     * Inner width of the loading bar: three quarters of the screen less both pads.
     */
    private static int barWidth;
    /**
     * Inset of the fill inside the bar edge: half the height difference of the edge and fill
     * images.
     */
    private static int barPad;
    private static int barHeight;
    /**
     * Colour of the loading bar's top line.
     */
    private static int barColor;

    private static int bgLevel;
    /**
     * Set by a new game; the loading bar is then drawn on a black screen.
     */
    private static boolean firstLoad;

    /**
     * Image flags last used by script function 40, or 100 after a new game.
     */
    private static int fxMode;
    /**
     * Time the current transition started, and the base each elapsed update measures from.
     */
    private static long animStart;

    /**
     * Application property names; index 1 names the more-games URL property.
     */
    public static final String[] propertyNames;

    /**
     * animFrames[walk][direction][action] is an animation id byte, or -1 for none; read by
     * updateObjectAnim().
     */
    private static byte[][][] animFrames;
    /**
     * Object templates; init() stores each template's own index in its element 0.
     */
    public static short[][] objectTemplates;
    /**
     * Bank id for each of the 208 animations, passed to loadAnim() in init().
     */
    private static byte[] animBanks;

    /* ================================================================ */
    /*  CONSTANTS                                                        */
    /* ================================================================ */

    static {
        // seconds per year, month, week, day, hour, minute and second
        int[] intervals = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
    }

    /**
     * Starts a tween in slot 0..3. With stepCount > 0 it is stepped: each stepTween() adds one
     * step and the tween ends after stepCount calls. Otherwise it is timed and ends after duration
     * ms. A repeat of 0 means one run and -1 means endless loops. The bounce flag is stored as
     * pingPong, which swaps the two ends on every loop.
     */
    public static final void startTween(int slot, int from, int to, int duration, int stepCount, int repeat, boolean bounce) {
        // Zero runs would never start, so 0 counts as one; loopCounts then holds the runs left
        // including this one, and stepTween() restarts only while it is above 1 or equals -1.
        if (repeat == 0)
            repeat = 1;
        // The start time is the base for timed mode; setPaused() shifts it forward by each pause.
        startTimes[slot] = System.currentTimeMillis();
        currentValues[slot] = fromValues[slot] = from;
        toValues[slot] = to;
        // Clearing both flags lets a slot be reused right after it finished or was stopped.
        finished[slot] = stopRequested[slot] = false;
        durations[slot] = duration;
        stepCounts[slot] = stepCount;
        tickCounts[slot] = 0;
        loopCounts[slot] = repeat;
        pingPong[slot] = bounce;
        // Stepped mode keeps the integer step: from 0 to 10 over 3 steps gives 3, so the calls
        // return 3, 6 and then the end snap turns the third into 10. Timed mode keeps the full
        // span, here 10, and scales it by elapsed time.
        stepSizes[slot] = stepCount > 0 ? (to - from) / stepCount : to - from;
        // The largest limit turns the lag correction in stepTween() off.
        lagLimits[slot] = Integer.MAX_VALUE;
    }

    /**
     * Advances the slot by one call and returns its value. A slot marked stopRequested by stopTween()
     * finishes on the next call and returns its end value.
     */
    public static final int stepTween(int slot) {
        // Counted before the mode check, so stepped mode can compare it with stepCounts in this
        // same call.
        tickCounts[slot]++;

        // A stop wins over both modes; the end snap below then sets the end value.
        if (stopRequested[slot])
            finished[slot] = true;
        else if (stepCounts[slot] > 0) {
            currentValues[slot] += stepSizes[slot];
            // Finishes on call number stepCounts, e.g. on the third call for 3 steps.
            finished[slot] = tickCounts[slot] >= stepCounts[slot];
        } else {
            long now = System.currentTimeMillis();
            // Lag is the time since the previous call: now, less the start, less the elapsed time
            // recorded then.
            int lag = (int) (now - startTimes[slot] - elapsedTimes[slot]);
            elapsedTimes[slot] = (int) (now - startTimes[slot]);
            // A gap beyond lagLimits moves the start forward by the excess, so a stall advances
            // the tween by at most lagLimits: a 500 ms gap with a limit of 100 moves the start by
            // 400.
            if (lag > lagLimits[slot]) {
                int overflow = lag - lagLimits[slot];
                elapsedTimes[slot] -= overflow;
                startTimes[slot] += overflow;
            }
            // Elapsed can go below zero after the start was moved forward or the clock stepped
            // back; it is held at 0.
            if (elapsedTimes[slot] < 0)
                elapsedTimes[slot] = 0;
            finished[slot] = elapsedTimes[slot] >= durations[slot];
            // Linear in time: from 0 to 100 over 400 ms gives 0 + 100 * 100 / 400 = 25 at 100 ms.
            currentValues[slot] = fromValues[slot] + elapsedTimes[slot] * stepSizes[slot] / durations[slot];
        }

        if (finished[slot]) {
            // The snap makes the last value exactly the end, whatever rounding the integer steps
            // had.
            currentValues[slot] = toValues[slot];

            // start next loop if repeat counter set
            int remaining;
            // After a restart the value returned is the new run's start: with pingPong that equals
            // the end just reached, otherwise it is the original start.
            if ((remaining = loopCounts[slot]) > 1 || remaining == -1) {
                int from = fromValues[slot];
                int to = toValues[slot];
                // An endless count of -1 is passed on unchanged.
                if (remaining > 1)
                    remaining = remaining - 1;
                if (pingPong[slot]) {
                    to = fromValues[slot];
                    from = toValues[slot];
                }

                // startTween() resets lagLimits, so the slot's value is saved across the restart
                // and put back.
                int saved = lagLimits[slot];
                // Restarting through startTween() also clears finished, so the caller sees the
                // tween as still running.
                startTween(slot, from, to, durations[slot], stepCounts[slot], remaining, pingPong[slot]);
                lagLimits[slot] = saved;
            }
        }

        return currentValues[slot];
    }

    /**
     * Ends the slot: the loop count is cleared so it does not restart, and the stopRequested mark makes
     * the next stepTween() report finished and snap to the end value.
     */
    public static void stopTween(int slot) {
        tickCounts[slot]++;
        // Zero runs left keeps the finishing call from starting another loop.
        loopCounts[slot] = 0;
        stopRequested[slot] = true;

        if (stepCounts[slot] > 0) {
            // drop one minute when more than a minute has passed
            elapsedTimes[slot] = (int) (System.currentTimeMillis() - startTimes[slot]);
            if (elapsedTimes[slot] > 60000) {
                elapsedTimes[slot] -= 60000;
                startTimes[slot] += 60000;
            }
            // One step short of the count, so the finishing stepTween() call reaches stepCounts
            // too.
            tickCounts[slot] = stepCounts[slot] - 1;
        } else
            elapsedTimes[slot] = durations[slot];
    }

    /* ================================================================ */
    /*  COLOR TAG PARSER (::RRGGBB)                                      */
    /* ================================================================ */

    public static final char[] parseColorTags(char[] source, int defaultColor) {
        // Strips every "::RRGGBB" tag (two colons and six hex digits, uppercase A-F only) and
        // records the colour runs of the remaining text in colorRuns. With a null source,
        // GameCanvas.tempBuffer is parsed in place and null is returned. Otherwise the stripped
        // text is returned as a new array. colorSpans holds 60 ints, so at most 30 runs fit,
        // counting the closing one.
        StringBuffer sb = source == null ? GameCanvas.tempBuffer : new StringBuffer();
        // Two ints per run, packed as in colorRuns.
        int[] colorSpans = new int[60];
        int currentColor = defaultColor;
        int spanCount = 0;
        int lastSpanEnd = 0;   // start of the span that is still open

        // Own text is copied into a fresh buffer; with a null source the shared buffer is parsed
        // as it stands.
        if (source != null) {
            sb.setLength(0);
            sb.append(source);
        }

        // Each tag character is turned into its value 0..15 here before the colour is assembled.
        char[] hexDigits = new char[6];
        // The bound is read again on each pass because deleting a tag shortens the buffer; it
        // keeps i + 7 in range, so a tag may end on the last character.
        for (int i = 0; i < sb.length() - 7; i++) {
            // Only a pair of colons can start a tag.
            if (sb.charAt(i) != ':' || sb.charAt(i + 1) != ':')
                continue;

            int digit;
            char c;
            for (digit = 2; digit < 8; digit++) {
                c = sb.charAt(i + digit);
                if (c >= '0' && c <= '9')
                    hexDigits[digit - 2] = (char) (c - 48);   // '0'
                else if (c >= 'A' && c <= 'F')
                    hexDigits[digit - 2] = (char) (c - 65 + 10);  // 'A'
                else if (c < 16) {
                    // A character below 16 is taken as an already converted digit value.
                    hexDigits[digit - 2] = c;
                } else {
                    // Any other character ends the check; the colons then stay in the text as
                    // ordinary characters.
                    break;
                }
            }
            // All six characters were accepted as digits.
            if (digit >= 8) {
                sb.delete(i, i + 8);

                int spanEnd = i;
                // A tag at the start or right after another tag closes no text, so no empty run is
                // stored and only the later colour counts.
                if (spanEnd - lastSpanEnd > 0) {
                    // For "ab::FF0000cd" the first run is (0 << 16) + 2 in the starting colour,
                    // and the closing run added after the loop is (2 << 16) + 2 in the tag's
                    // colour.
                    colorSpans[spanCount << 1] = (lastSpanEnd << 16) + spanEnd - lastSpanEnd;
                    colorSpans[(spanCount << 1) + 1] = currentColor;
                    lastSpanEnd = spanEnd;
                    spanCount++;
                }

                // Shifts bind looser than +, so each digit pair forms one byte before its shift:
                // digits F, F, 8, 0, 0, 0 give 0xFF8000.
                currentColor = ((hexDigits[0] << 4) + hexDigits[1] << 16)
                             + ((hexDigits[2] << 4) + hexDigits[3] << 8)
                             + ((hexDigits[4] << 4) + hexDigits[5]);
                if (currentColor == 16711935)   // 0xFF00FF restores the default color
                    currentColor = defaultColor;
                // the char that moved into i is checked again
                i--;
            }
        }

        // The closing run covers the text from the last tag to the end, in the last colour. When
        // no run was recorded, colorRuns is null and callers draw the text in one colour.
        if (spanCount > 0) {
            // The closing run covers everything after the last tag.
            colorSpans[spanCount << 1] = (lastSpanEnd << 16) + sb.length() - lastSpanEnd;
            colorSpans[(spanCount << 1) + 1] = currentColor;
            spanCount++;

            // A right-sized copy, so callers see exactly spanCount pairs.
            colorRuns = new int[spanCount << 1];
            System.arraycopy(colorSpans, 0, colorRuns, 0, colorRuns.length);
        } else
            colorRuns = null;

        if (source != null) {
            // The stripped text goes to a new array and the buffer is emptied.
            source = new char[sb.length()];
            sb.getChars(0, source.length, source, 0);
            sb.setLength(0);
        }

        // Null in shared-buffer mode, since source was null.
        return source;
    }

    /**
     * Startup, where order matters: later steps read what earlier ones loaded, and each
     * setProgress() call repaints only while the bar is shown. Scripts run last, once every table
     * they may use is in place.
     */
    public static final void init() {
        // Four tween slots; every startTween() or stepTween() call needs these arrays.
        startTimes = new long[4];
        durations = new int[4];
        elapsedTimes = new int[4];
        stepCounts = new int[4];
        tickCounts = new int[4];
        stepSizes = new int[4];
        loopCounts = new int[4];
        finished = new boolean[4];
        pingPong = new boolean[4];
        stopRequested = new boolean[4];
        fromValues = new int[4];
        toValues = new int[4];
        currentValues = new int[4];
        lagLimits = new int[4];

        // cornerImage must be loaded before the corner position below is computed.
        loadImages(1024);
        // Flags 1 and 2 load the bar edge and fill images, which setScreenState(100) measures
        // below.
        loadImages(3);

        // Places the corner image at the top right, margin pixels in from both edges.
        GameCanvas.cornerX = GameCanvas.screenWidth - cornerImage.getWidth() - margin;
        GameCanvas.cornerY = margin;
        // The URL stays null when the property is absent; otherwise surrounding spaces are
        // trimmed.
        if ((moreGamesUrl = GameCanvas.midlet.getAppProperty(propertyNames[1])) != null)
            moreGamesUrl = moreGamesUrl.trim();

        GameCanvas.resetState();
        GameCanvas.setFlag(18, false, false);
        GameCanvas.setNextState(999, false);
        GameCanvas.loading = true;
        GameCanvas.setMode(2);
        // Shows the loading bar; since progressBest starts at -1 this also computes the bar's
        // sizes.
        setScreenState(100);
        // setProgress() repaints only when the filled width grows, so these calls just step the
        // bar forward.
        setProgress(4);
        setProgress(15);

        GameCanvas.setCacheMode(2);

        // fonts.bin keeps two entries per font, the image at 2i and its data at 2i + 1, so fonts 0
        // and 1 use entries 0, 1 and 2, 3.
        GameCanvas.selectFile("/fonts.bin");
        for (int i = 0; i < 2; i++) {
            int start = i << 1;
            GameCanvas.setFont(i, GameCanvas.loadImage(null, start, 0, 0), GameCanvas.loadBytes((String) null, start + 1));
            GameCanvas.fontColors[i] = 11296276;
            GameCanvas.fontFlags[i] = 0;
        }

        GameCanvas.flushCache();
        setProgress(20);

        // Walk animations as a three-level byte table, read by updateObjectAnim().
        animFrames = (byte[][][]) GameCanvas.readArray3(GameCanvas.openStream("/walkAnimations.bin", -1), 1, 2);
        objectTemplates = (short[][]) GameCanvas.readArray2(GameCanvas.openStream("/objectTemplates.bin", -1), 2, 2);
        // Element 0 of each template is overwritten with the template's own index; empty templates
        // are left alone.
        for (int i = 0; i < objectTemplates.length; i++) {
            short[] obj = objectTemplates[i];
            if (0 < obj.length)
                obj[0] = (short) i;
        }
        animBanks = GameCanvas.loadBytes("/animBanks.bin", 0);

        // 208 animation slots, the same count the loop below loads from anims.bin.
        GameCanvas.allocSlots(208, 15, 15);
        GameCanvas.selectFile("/anims.bin");
        // Animation i comes from entry i of anims.bin with bank animBanks[i], so animBanks needs
        // at least 208 entries.
        for (int i = 0; i < 208; i++)
            GameCanvas.loadAnim(GameCanvas.openStream(null, i), animBanks[i]);
        GameCanvas.flushCache();
        setProgress(40);

        TileMap.viewTilesX = TileMap.tileSpan(TileMap.mapWidth = TileMap.toTiles(GameCanvas.screenWidth + 12 - 1));
        TileMap.viewTilesY = TileMap.tileSpan(TileMap.canvasHeight = TileMap.toTiles(GameCanvas.screenHeight + 12 - 1));

        // The function table must be in place before any script runs, since callFunction() takes
        // the argument count from it.
        opcodeTable = (byte[]) GameCanvas.readBytesArray(GameCanvas.openStream("/functions.bin", -1), 1, 1);
        setProgress(45);

        byte[] scripts = GameCanvas.loadBytes("/scripts.bin", -1);
        // The bar is full before the scripts start.
        setProgress(100);

        // State -1 hides the bar and resets progressBest, so the next loading screen measures the
        // bar again.
        setScreenState(-1);
        GameCanvas.runScripts(scripts, false);
        GameCanvas.loading = false;
        // If the scripts left state 0 with nothing queued, next state 999 is requested again.
        if (GameCanvas.state == 0 && GameCanvas.queuedScripts <= 0)
            GameCanvas.setNextState(999, false);
    }

    public static final void applyNextState() {
        GameCanvas.state = GameCanvas.nextState;
        GameCanvas.resetScreenState();
    }

    /**
     * Per-frame update: deferred requests set by key and script handlers run first, then
     * tickSystem() runs the script step and updateScreen() the screen logic, both with the same
     * delta.
     */
    public static final void updateFrame(int delta) {
        // Soft keys are turned off while the battle overlay is not dimmed; setSoftKeys(false) also
        // restarts the label's slide.
        if (!TacticalBattle.overlayDimmed && softKeysShown)
            setSoftKeys(false);

        frameCounter++;

        // Runs the forced reload asked for by setReload(false), which clears pendingRestart
        // itself.
        if (pendingRestart)
            setReload(true);

        if (pendingLoad) {
            GameCanvas.setWindow(true, false);
            GameCanvas.setWindowAt(18, false, 0, false);
            pendingLoad = false;
        }

        // blinkCursor() blocks for about 160 ms while it paints and updates the menu; the flag
        // keeps the right label drawn until it is cleared here.
        if (pendingRefresh) {
            blinkCursor();
            pendingRefresh = false;
        }

        // The same blink for the bottom-label request from key 10.
        if (pendingReset) {
            blinkCursor();
            pendingReset = false;
        }

        // Starts the battle phase queued by key 11 in checkKeyEvents().
        if (TacticalBattle.queuedPhase)
            TacticalBattle.runQueuedPhase();

        tickSystem(delta);
        updateScreen(delta);
    }


    /**
     * While paused (state 2) the screen logic keeps working on the state that was paused, so
     * updates and labels match what stays on screen.
     */
    private static int currentScreen() {
        if (GameCanvas.state == 2)
            return GameCanvas.pausedState;
        else
            return GameCanvas.state;
    }

    /**
     * Runs the per-screen update and returns true when a battle screen ticked its turn logic;
     * updateMenu() updates objects itself only on false. State 8 plays the current transition to
     * its end inside this call, painting every frame.
     */
    private static boolean updateScreen(int delta) {
        boolean tick = false;

        switch (currentScreen()) {
            // Screen 5 only reads battle input.
            case 5:
                TacticalBattle.handleInput();
                tick = true;
                break;

            case 7: {
                int frozen;
                // frozen is 1 when paused in sub-state 0, which freezes the turn while input is still
                // read.
                if ((frozen = GameCanvas.state == 2 && GameCanvas.subState == 0 ? 1 : 0) == 0)
                    TacticalBattle.updateTurn(delta);
                // Input is read even while the turn is frozen.
                TacticalBattle.handleInput();
                tick = frozen == 0;
            }
            break;

            case 6:
                // Map screen: advance the turn, keep the camera on its target, scroll the view,
                // then read input.
                TacticalBattle.advanceTurn(delta);
                TileMap.setCameraTarget(TileMap.targetIndex);
                TileMap.updateView(delta);
                TacticalBattle.handleInput();
                tick = true;
                break;

            case 8:
                // In each transition loop the first pass only sets elapsed to 1 and paints; each
                // later pass adds the real time since animStart and moves animStart on, so elapsed
                // counts from the setScreenState() call and the loop ends once it reaches
                // duration.
                switch (screenState) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // States 0, 1, 2 and 6 only wait out their duration, 2000 or 1000 ms,
                        // while painting.
                        while (elapsed < duration) {
                            if (elapsed > 0) {
                                elapsed = (int) (elapsed + (System.currentTimeMillis() - animStart));
                                animStart = System.currentTimeMillis();
                            } else
                                elapsed = 1;

                            GameCanvas.paintFrame();
                        }

                        GameCanvas.flushScreen();
                        // animDone is what script function 41 reports.
                        animDone = true;
                        break;


                    case 4:
                        while (elapsed < duration) {
                            if (elapsed > 0) {
                                elapsed = (int) (elapsed + (System.currentTimeMillis() - animStart));
                                animStart = System.currentTimeMillis();
                                // Slides logo and title up by up to logoSlide, the value set by
                                // the last state 3. Each is clamped so it stops at its edge
                                // instead of moving past it.
                                int step = logoSlide * elapsed / duration;
                                // Example with logoBottom 170, a 60 px logo and logoSlide 170 at
                                // half the duration: step 85, so the logo is at 25 and the title
                                // at 85.
                                logoY = logoBottom - logoHeight - step;
                                titleY = logoBottom - step;
                                if (logoY < -logoHeight)
                                    logoY = -logoHeight;
                                if (titleY < 0)
                                    titleY = 0;
                            } else
                                elapsed = 1;

                            GameCanvas.paintFrame();
                        }

                        animDone = true;
                        break;

                    case 5:
                        while (elapsed < duration) {
                            if (elapsed > 0) {
                                elapsed = (int) (elapsed + (System.currentTimeMillis() - animStart));
                                animStart = System.currentTimeMillis();
                                // The reverse of state 4: the logo comes back down to y 0 and the
                                // title down to logoBottom.
                                int step = logoSlide * elapsed / duration;
                                logoY = -logoHeight + step;
                                titleY = step;
                                if (logoY > 0)
                                    logoY = 0;
                                if (titleY > logoBottom)
                                    titleY = logoBottom;
                            } else
                                elapsed = 1;

                            GameCanvas.paintFrame();
                        }

                        animDone = true;
                        break;

                    case 3:
                        while (elapsed < duration) {
                            if (elapsed > 0) {
                                elapsed = (int) (elapsed + (System.currentTimeMillis() - animStart));
                                animStart = System.currentTimeMillis();
                                // Logo comes down from the top and title rises from the bottom
                                // until they meet at logoBottom.
                                logoY = -logoHeight + logoSlide * elapsed / duration;
                                // Example on a 320 px screen with logoBottom 170 and a 60 px logo:
                                // logoSlide 170 and titleSlide 150, ending with the logo at 110
                                // and the title at 170.
                                titleY = GameCanvas.screenHeight - titleSlide * elapsed / duration;
                                if (logoY > logoSlide - logoHeight)
                                    logoY = logoSlide - logoHeight;
                                if (titleY < GameCanvas.screenHeight - titleSlide)
                                    titleY = GameCanvas.screenHeight - titleSlide;
                            } else
                                elapsed = 1;

                            GameCanvas.paintFrame();
                        }

                        GameCanvas.flushScreen();
                        animDone = true;
                        break;

                    default:
                        // Other states, including -1 and 100, count as finished at once.
                        animDone = true;
                }
                break;
        }
        return tick;
    }

    /**
     * Called on entering a state: mirrors the state into script variable 31, marks script window
     * 21 to run on the next tick outside state 5, and loads the battle behind a loading bar when
     * the map screen is about to hand over to it.
     */
    public static void onStateEntered() {
        GameCanvas.setVar(31, GameCanvas.state, false);
        dirtyFlag = true;

        switch (GameCanvas.state) {
            case 6:
                if (GameCanvas.nextState == 7) {
                    setScreenState(100);
                    setProgress(5);
                    TacticalBattle.resetBattle();
                    setProgress(25);
                    setProgress(60);
                    // progressTarget is the last percent that grew the bar, 60 here, so this asks
                    // for 70.
                    setProgress(progressTarget + 10);
                    setProgress(98);
                    setProgress(100);
                    GameCanvas.setMessageDelay(150);
                    setScreenState(-1);
                }
                break;
            case 7:
                TacticalBattle.startBattle();
                break;
            default:
                break;
        }
    }

    /**
     * Only keys 1 and 8 act: 1 leaves state 1 for the queued state, and 8 opens the pending URL.
     */
    public static final void handleSoftKey(int key) {
        switch (key) {
            case 0:
                break;

            case 1:
                if (GameCanvas.state == 1)
                    GameCanvas.state = GameCanvas.nextState;
                break;

            case 3:
            case 4:
            case 7:
                break;

            case 8:
                // Settings are saved and options reset before the platform request, and the exit
                // request follows whether or not that request threw.
                if (openUrlPending) {
                    GameCanvas.resetFonts();
                    saveConfig();
                    GameCanvas.setOptionPending(7);
                    GameCanvas.setOptionPending(-1);
                    openUrlPending = false;

                    try {
                        // MIDlet.platformRequest may throw when the URL cannot be handled; that is
                        // ignored.
                        GameCanvas.midlet.platformRequest(moreGamesUrl);
                    } catch (Exception e) {
                    }
                    GameCanvas.exitPending = true;
                    break;
                }
                break;
        }
    }

    /**
     * Pausing records the start once; resuming moves every tween start by the pause length,
     * applies a screen deferred during the pause and marks script window 21 to run.
     */
    public static void setPaused(boolean paused) {
        if (paused) {
            // Only the first pause call records a time, 50 ms past the frame time; repeats while
            // paused keep it.
            if (pauseStart == -1)
                pauseStart = GameCanvas.frameTime + 50;
        } else {
            if (pauseStart != -1) {
                long delta = System.currentTimeMillis() - pauseStart;
                pauseStart = -1;

                // A resume less than 50 ms after that mark gives a negative delta; the method then
                // returns before applying a deferred screen or asking for a reload.
                if (delta < 0)
                    return;

                // shift all tween start times forward by pause duration
                if (startTimes != null) {
                    // Example: a 3000 ms pause moves each start forward by 3000, so timed tweens
                    // resume where they stopped.
                    for (int i = 0; i < startTimes.length; i++)
                        startTimes[i] += delta;
                }
            }

            // apply deferred screen
            if (GameCanvas.pendingScreen != -1) {
                int id = GameCanvas.pendingScreen;
                GameCanvas.pendingScreen = -1;
                GameCanvas.applyScreen(id);
            }
            dirtyFlag = true;
        }

        int state;
        // On map and battle screens outside demo mode, pausing and resuming both ask for a script
        // reload on the next frame, unless the resume returned early above.
        if ((state = currentScreen()) == 6 || state == 7)
            if (!GameCanvas.demoMode)
                setReload(false);
    }

    /**
     * Draws the current screen, using the paused state while paused. The loading bar from
     * drawScreen() is drawn last where it can show, and each corner label is drawn only while it
     * is set or its pending flag is.
     */
    public static void paint() {
        Graphics g = GameCanvas.screenGraphics;
        int screen;

        if ((screen = GameCanvas.state) == 2)
            screen = GameCanvas.pausedState;

        switch (screen) {

            case 0:
                // Screen 0 shows only the loading bar.
                if (screenState == 100)
                    drawScreen(g);
                break;


            case 7:
                // The battle scene is skipped while the loading bar is still running.
                if (animDone || screenState != 100)
                    TacticalBattle.renderScene();

                TacticalBattle.drawFrame();

                // While loading, the bar covers everything and no labels are drawn.
                if (!animDone && screenState == 100) {
                    drawScreen(g);
                    break;
                }

                if (softKeyLabelSet || pendingRefresh)
                    drawSoftKeyLabel();

                if (bottomLabelShown || pendingReset)
                    drawBottomLabel();

                break;


            case 6:
                // The map is not painted while the scrolling text covers the screen.
                if (!scrolling && screenState != 100)
                    TileMap.paintView(true);

                TacticalBattle.drawFrame();

                if (screenState != 100) {
                    if (softKeyLabelSet || pendingRefresh)
                        drawSoftKeyLabel();

                    if (bottomLabelShown || pendingReset)
                        drawBottomLabel();
                }

                if (TacticalBattle.overlayVisible && !scrolling)
                    TacticalBattle.renderOverlay();

                if (scrolling) {
                    // A reload asked for by setReload() rebuilds the scrolling text with
                    // startScroll(false), which keeps scrollOffset and restarts only the timing.
                    if (reloadPending) {
                        reloadPending = false;
                        startScroll(false);
                    }

                    GameCanvas.flushScreen();
                    int[] clip = GameCanvas.saveClip(GameCanvas.screenGraphics);

                    // Clears the band between the 18 px top and bottom strips before drawing the
                    // text into it.
                    GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 18,
                            GameCanvas.screenWidth, GameCanvas.screenHeight - 36);

                    GameCanvas.drawText(10, scrollOffset, 16711935, 1,
                            GameCanvas.textBuffer, layoutInfo, bodyRuns);

                    GameCanvas.restoreClip(GameCanvas.screenGraphics, clip);

                    // The first frame after startScroll(true) only sets the time base, so the text
                    // does not jump.
                    if (scrollStart == 0)
                        scrollStart = System.currentTimeMillis();

                    // check if scrolled past end of text
                    if (-scrollOffset > layoutInfo[8])
                        stopScroll();
                    else {
                        // Moves the text up one pixel per 30 ms since the previous frame; the
                        // rest of the 30 ms carries over.
                        int moved = (int) ((System.currentTimeMillis() - scrollStart) / 30);
                        // Example: 95 ms since scrollStart moves the text 3 px and scrollStart by
                        // 90 ms, leaving 5 ms for the next frame.
                        scrollOffset -= moved;
                        scrollStart += moved * 30;
                    }
                }

                if (screenState == 100)
                    drawScreen(g);
                break;

            case 5:
                g.setColor(0x202020);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                TacticalBattle.drawFrame();

                if (screenState == 100)
                    drawScreen(g);

                if (softKeyLabelSet || pendingRefresh)
                    drawSoftKeyLabel();

                if (bottomLabelShown || pendingReset)
                    drawBottomLabel();
                break;

            case 8:
                drawScreen(g);

                if (screenState == 100)
                    drawScreen(g);
                break;
        }

    }

    /**
     * Only type 2 has an image here: the corner image loaded by init().
     */
    public static Image getImage(int type) {
        switch (type) {
            case 2:
                return cornerImage;
            default:
                return null;
        }
    }

    /**
     * Converts a frame time in ms to 60 ms units, rounded up and clamped to 1..max. unitMs is
     * unused. Example: 130 ms gives 3, 0 ms gives 1, and 400 ms with max 5 gives 5 instead of 7.
     */
    public static final int scaleElapsed(int timeMs, int unitMs, int max) {
        int units;
        if ((units = (timeMs + 60 - 1) / 60) < 1)
            return 1;
        else if (units > max)
            return max;
        else
            return units;
    }

    /**
     * Fills in version and site text and keeps the banner's colour runs in bodyRuns. The form with
     * backslash break points is used when the full site text is wider than the box width, which is
     * the screen less 20 px and the arrow width.
     */
    private static void showBanner() {
        char[] site = "www.gamestudio.example".toCharArray();
        // Matches the text width of a mode 2 box with scroll arrows: the screen less 20 px less
        // the arrow width from measureText(4).
        int width = -4 + GameCanvas.screenWidth - 16 - GameCanvas.measureText(4);
        int siteWidth = GameCanvas.textWidthOf(0, site, 0, site.length);

        GameCanvas.clearText();
        // Text kind 95, the same id script function 33 checks for to show this banner.
        GameCanvas.setTextKind(95, false);
        GameCanvas.setText(0, GameCanvas.getProperty("MIDlet-Version"));
        GameCanvas.setText(1, siteWidth <= width ? site : "www.\\gamestudio\\.example".toCharArray());
        // A null source parses GameCanvas.tempBuffer in place, so only colorRuns is wanted here.
        parseColorTags(null, -13312);
        bodyRuns = colorRuns;
    }

    /**
     * Starts or rebuilds the scrolling text. With reset the text starts just above the bottom 18
     * px strip and paint() sets the time base on its first frame; without it only the timing
     * restarts.
     */
    private static void startScroll(boolean reset) {
        scrolling = true;
        if (reset) {
            scrollStart = 0L;
            scrollOffset = GameCanvas.screenHeight - 18;
        } else
            scrollStart = System.currentTimeMillis();

        // Fills the banner text slots, then lays out text -2 in mode 2 with flag 524288, which
        // gives layoutText a 100000 px height limit.
        showBanner();

        showTextBox(GameCanvas.getText(-2), 2, 524288);
        GameCanvas.flushScreen();
    }

    /**
     * Ends the scrolling text and drops its colour runs, which drawTextBox() would otherwise apply
     * to the next box.
     */
    private static void stopScroll() {
        scrolling = false;
        scrollStart = 0L;
        bodyRuns = null;
    }

    /**
     * Always sets reloadPending. With force, it runs script window 19 on slot savedIndex and
     * drives that slot with setState(savedIndex, 1) until hasState() reports it empty, saving the
     * other slots of 16 before and restoring them after; without force it only sets
     * pendingRestart, so updateFrame() does this at the start of the next frame.
     */
    private static void setReload(boolean force) {
        reloadPending = true;
        if (force) {
            pendingRestart = false;

            // Each slot other than savedIndex is made current through GameCanvas.mode and saved;
            // mode is put back at the end.
            int savedIndex = GameCanvas.getIndex();
            int savedMode = GameCanvas.mode;
            int[] savedStates = new int[16];
            for (int i = 0; i < 16; i++)
                if (i != savedIndex) {
                    GameCanvas.mode = i;
                    savedStates[i] = GameCanvas.saveState();
                }

            GameCanvas.setWindowAt(19, false, savedIndex, false);

            // process pending operations
            do {
                // Exceptions from a step are ignored and stepping goes on while the slot still has
                // state.
                try {
                    GameCanvas.setState(savedIndex, 1);
                } catch (Exception e) {
                }
            } while (GameCanvas.hasState(savedIndex));

            // restore other slots
            for (int i = 0; i < 16; i++)
                if (i != savedIndex)
                    GameCanvas.restoreState(savedStates[i]);

            GameCanvas.mode = savedMode;
            pendingRestart = false;
        } else
            pendingRestart = true;
    }

    /**
     * Key 10 on the map, or in battle while no target is being picked, shows the bottom label and
     * asks for a reload. Key 11 on the map either refreshes the soft keys or, when they are
     * hidden, queues the next battle phase if the battle is in menu mode 3, the overlay is not
     * dimmed and the special flag is clear.
     */
    public static final void checkKeyEvents() {
        if (GameCanvas.lastKey == 10 && (GameCanvas.state == 6 || GameCanvas.state == 7 && !TacticalBattle.selectingTarget)) {
            pendingReset = true;
            setReload(false);
        }

        if (GameCanvas.lastKey == 11 && GameCanvas.state == 6)
            if (softKeysShown)
                pendingRefresh = true;
            else if (!TacticalBattle.isSpecialFlag() && TacticalBattle.menuMode == 3 && !TacticalBattle.overlayDimmed)
                TacticalBattle.queuedPhase = true;
    }

    /**
     * Drops images by the same bits loadImages() uses: 4, 256 and 512 all clear the shared
     * background, 16 the logo, 8 the title, 32 both frame images and 128 the icon strip, then asks
     * for garbage collection. Script function 83 passes 40, which is 8 and 32.
     */
    private static void releaseImages(int flags) {
        if ((flags & 4) != 0)
            bgArtImage = null;

        if ((flags & 256) != 0)
            bgArtImage = null;

        if ((flags & 512) != 0)
            bgArtImage = null;

        if ((flags & 16) != 0)
            logoImage = null;

        if ((flags & 8) != 0)
            titleImage = null;

        if ((flags & 32) != 0) {
            frameBottomImage = null;
            frameTopImage = null;
        }

        if ((flags & 128) != 0)
            iconImage = null;

        System.gc();
    }

    /**
     * Only the low byte picks the sound: ids below 17 are entries of sfx.bin, the rest entries of
     * m.bin counted from 17, so id 20 is m.bin entry 3.
     */
    public static byte[] loadSound(int soundId) {
        int index;
        if ((index = soundId & 255) < 17)
            return GameCanvas.loadBytes("/sfx.bin", index);
        else
            return GameCanvas.loadBytes("/m.bin", index - 17);
    }

    /**
     * Flushes pending GameCanvas work only when flag is false, and returns flag unchanged.
     */
    public static final boolean flushIfNeeded(boolean flag) {
        if (!flag && GameCanvas.pendingFlush)
            GameCanvas.flushPending();
        return flag;
    }


    public static final void clearPalette() {
        paletteData = null;
    }

    /**
     * Replaces an image's palette chunk with the cached palette and builds an Image from the
     * changed bytes, which are changed in place. Only format 32 with a palette set is handled;
     * anything else, or data without a matching chunk, gives null.
     */
    public static final Image recolorImage(byte[] imgData, int format, int paletteSet) {

        if (format == 32 && paletteSet != -1) {
            // The palette is loaded only when none is cached, so paletteSet matters only after
            // clearPalette().
            if (paletteData == null)
                loadPalette(paletteSet);

            // overwrite the first PLTE chunk with the loaded palette
            char lengthByte = (char) ((paletteData.length - 4) & 0xff);
            // The chunk's data length is four less than the cached palette's length, and only its
            // low byte is compared: the search looks for that byte followed by the chunk type in
            // paletteTag.
            int i = 0;
            boolean found = false;
            for (; i < imgData.length; i++) {
                // A candidate needs room after the length byte for the tag, the data and four more
                // bytes.
                if ((imgData[i] & 0xff) == lengthByte && i + lengthByte + paletteTag.length + 4 <= imgData.length) {
                    i++;
                    found = true;
                    for (int j = 0; j < paletteTag.length; j++) {
                        // On a mismatch i has moved past the part already matched, and the outer
                        // loop goes on from there.
                        if (imgData[i] != paletteTag[j]) {
                            found = false;
                            break;
                        }
                        i++;
                    }
                }
                if (found)
                    break;
            }

            if (found) {
                // Writes every cached byte right after the tag: the chunk data plus four more
                // bytes, which in PNG layout is where the chunk's CRC sits.
                for (int j = 0; j < paletteData.length; i = i + 1)
                    imgData[i] = paletteData[j++];
                return Image.createImage(imgData, 0, imgData.length);
            } else
                return null;
        } else
            return null;
    }

    /**
     * Loads palette entry index of plte.bin into the cache and returns it.
     */
    public static final byte[] loadPalette(int index) {
        return paletteData = GameCanvas.loadBytes("/plte.bin", index);
    }

    public static final Image identityImage(Image image) {
        return image;
    }

    public static final InputStream openResource(String name) {
        return GameCanvas.midlet.getClass().getResourceAsStream(name);
    }

    public static DataInputStream openTextData() {
        return GameCanvas.openStream("/t.bin", 0);
    }

    public static void loadConfig() {
        GameCanvas.readStream(GameCanvas.openStream("/t.bin", 1));
    }

    /**
     * Reads the config record first, so the result is the stored index, or the last known value
     * (-1 at start) when no record loads.
     */
    public static int getSavedTextIndex() {
        readConfig();
        return savedTextIndex;
    }

    /**
     * Reads the text set from entry index + 2 of t.bin, keeps GameCanvas.readLevel() as the saved
     * index, and reloads the title image if one is loaded, since its name comes from label 0.
     */
    public static void setTextIndex(int index) {
        GameCanvas.readStream(GameCanvas.openStream("/t.bin", index + 2));
        savedTextIndex = GameCanvas.readLevel();
        if (titleImage != null)
            titleImage = GameCanvas.loadImage(String.valueOf(GameCanvas.getLabel(0)), GameCanvas.getLabelIndex(0), 0, 0);
    }

    /**
     * Loads the frame tile sheet for flag 64 and the icon strip for flag 128.
     */
    private static void loadOverlay(int flags) {
        if ((flags & 64) != 0)
            tileImage = GameCanvas.loadImage("/m2.bin", 0, 0, 0);

        if ((flags & 128) != 0)
            iconImage = GameCanvas.loadImage("/g.bin", 0, 0, 0);
    }

    /**
     * Lays out buf in one of four box modes and sizes the box. menuMode is set first because the
     * two label setters called next pick their text from it; a null buffer clears the layout and
     * returns before any sizing.
     */
    public static final void showTextBox(char[] buf, int mode, int layout) {
        menuMode = mode;
        setBottomLabel(true);
        setSoftKeys(softKeysShown);
        GameCanvas.textBuffer = buf;
        if (buf == null) {
            layoutInfo = null;
            return;
        }

        switch (mode) {
            case 0:
                layoutInfo = GameCanvas.layoutText(buf, (char) 0, GameCanvas.screenWidth - 4, GameCanvas.screenHeight >> 1, 0, 0, true);
                selectedIndex = -1;
                break;
            case 2: {
                boolean again = true;
                boolean narrow = false;
                // Mode 2 lays out at most twice: when the full-width first pass does not reach the
                // end of the text, narrow becomes true and the second pass leaves room for the
                // scroll arrows, after which the check below sees narrow and stops. Text that fits
                // ends after one pass.
                while (again) {
                    if ((layout & 524288) != 0)
                        layoutInfo = GameCanvas.layoutText(buf, (char) 0, -4 + GameCanvas.screenWidth - 16, 100000, 0, 1 + GameCanvas.fontAscent(0), true);
                    else if ((layout & 131072) == 0)
                        layoutInfo = GameCanvas.layoutText(buf, (char) 0, -4 + GameCanvas.screenWidth - 16 - (narrow ? GameCanvas.measureText(4) : 0), -2 + GameCanvas.screenHeight - measureRow(), 0, 1 + GameCanvas.fontAscent(0), true);
                    else
                        layoutInfo = GameCanvas.layoutText(buf, (char) 0, -4 + GameCanvas.screenWidth - 16 - (narrow ? GameCanvas.measureText(4) : 0), -itemHeight - 2 + GameCanvas.screenHeight - 2 - measureRow(), 0, 1 + GameCanvas.fontAscent(0), true);
                    // retry once with room for the scroll arrows when the text does not fit
                    if (!narrow && again) {
                        again = narrow = !GameCanvas.atEnd(layoutInfo);
                        continue;
                    }
                    again = false;
                }

                paginateText(buf);
                break;
            }
            case 1:
                layoutInfo = GameCanvas.layoutText(buf, (char) 0, -4 + GameCanvas.screenWidth - 12, (-18 + GameCanvas.screenHeight) / 3, 0, 1 + GameCanvas.fontAscent(0), true);
                paginateText(buf);
                break;
            case 3:
                layoutInfo = GameCanvas.layoutText(buf, (char) 0, -20 + GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 0, 2, true);
                break;
        }
        // The starting selection comes from the layout for each of the four modes.
        selectedIndex = layoutInfo[14];
        // The layout flags stay in GameCanvas.layoutMode, where layoutTextBox(), drawMenu() and
        // drawScrollbar() read them.
        GameCanvas.layoutMode = layout;
        layoutTextBox(mode);
    }

    /**
     * Counts pages by stepping forward until the layout reports its end, then steps back once more
     * than that count to return to the first page. For three pages: two forward steps, pageCount
     * becomes 3, then three steps back.
     */
    private static void paginateText(char[] buf) {
        pageIndex = pageCount = 0;
        while (!GameCanvas.atEnd(layoutInfo)) {
            GameCanvas.showPage(buf, layoutInfo);
            pageCount++;
        }
        for (int k = ++pageCount; k > 0; k--)
            GameCanvas.prevPage(buf, layoutInfo);
    }

    /**
     * Joins two texts with ", ", skipping any id of -1. The title's colour runs go to titleRuns.
     * Without tags a single run covers all text in the default colour.
     */
    public static final void setTitleText(int firstTextId, int secondTextId, boolean center) {
        centeredText = center;
        StringBuffer sb = new StringBuffer();
        if (firstTextId != -1)
            sb.append(GameCanvas.getText(firstTextId));
        if (firstTextId != -1 && secondTextId != -1)
            sb.append(", ");
        if (secondTextId != -1)
            sb.append(GameCanvas.getText(secondTextId));

        titleText = null;
        if (sb.length() > 0) {
            titleText = new char[sb.length()];
            sb.getChars(0, sb.length(), titleText, 0);
            titleText = parseColorTags(titleText, -16731968);
            if (colorRuns == null) {
                colorRuns = new int[2];
                // One run from 0 covering the whole text: start 0 in the high bits and the length
                // in the low bits.
                colorRuns[0] = sb.length();
                colorRuns[1] = -16731968;
            }
            titleRuns = colorRuns;
        }

        if (titleText != null) {
            // Very wide limits keep the title on one line; index 5 is then set to the measured
            // pixel width, which drawTextBox() compares with the box width.
            titleLayout = GameCanvas.layoutText(titleText, (char) 0, 10000, 1000, 0, 2, true);
            titleLayout[5] = GameCanvas.textWidthOf(0, titleText, 0, titleText.length);
        }

        // Resets the title marquee: no shift, moving left, 20 frames of rest.
        titleScroll = 0;
        textDir = -1;
        textPause = 20;
        // updateRowMetrics() also adds itemHeight to menuHeight.
        updateRowMetrics();
    }


    /**
     * Sizes and places the box from the layout. Mode 1, and mode 2 with no placement bits, put a
     * box of text height + 5 just above an 18 px bottom strip; other placement bits in mode 2
     * choose an inset box, a box filling the space below the header, or a box sized to its text;
     * mode 3 sits 10 px above the bottom.
     */
    private static void layoutTextBox(int mode) {
        switch (mode) {
            case 1:
                menuWidth = GameCanvas.screenWidth - 4;
                menuHeight = layoutInfo[7] + 5;
                // A box whose layoutInfo[2] is below layoutInfo[0], indices the scroll bar also
                // reads, is kept at least minHeight tall.
                if (layoutInfo[2] < layoutInfo[0] && menuHeight < minHeight)
                    menuHeight = minHeight;
                menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
                menuTop = GameCanvas.screenHeight - menuHeight - 18;
                break;
            case 2:

                // Bits 16 to 19 of the layout choose the placement; 524288 falls to the default
                // and gets a box sized to its text.
                switch (GameCanvas.layoutMode & 983040) {
                    case 0:
                        menuWidth = GameCanvas.screenWidth - 4;
                        menuHeight = layoutInfo[7] + 5;
                        if (layoutInfo[2] < layoutInfo[0] && menuHeight < minHeight)
                            menuHeight = minHeight;
                        menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
                        menuTop = GameCanvas.screenHeight - menuHeight - 18;
                        break;
                    case 262144:
                        menuWidth = -30 + GameCanvas.screenWidth;
                        menuHeight = layoutInfo[7];
                        menuTop = 15;
                        menuLeft = 15;
                        break;
                    case 131072:
                        menuWidth = -4 + GameCanvas.screenWidth;
                        menuHeight = -itemHeight - 2 + GameCanvas.screenHeight - measureRow();
                        // With menuHeight as set just above, the halved term equals itemHeight, so
                        // the box starts one title bar below the header: header 44 and title bar
                        // 18 give 63.
                        menuTop = measureRow() + 1 + (GameCanvas.screenHeight + itemHeight - 2 - measureRow() - menuHeight >> 1);
                        menuLeft = 2;
                        break;
                    default:
                        menuWidth = layoutInfo[5];
                        menuHeight = layoutInfo[7];
                        menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
                        menuTop = GameCanvas.screenHeight - menuHeight - 18;
                        break;
                }
                break;

            case 3:
                menuWidth = -20 + GameCanvas.screenWidth;
                menuHeight = layoutInfo[8] + 3 * GameCanvas.fontHeight(0);
                menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
                menuTop = GameCanvas.screenHeight - menuHeight - 10;
                break;
        }
    }

    /**
     * Handles a key for the text box. Kind 0 moves the selection by -amount; in layout mode 3 keys
     * 1 and 3 reset it to 0 and consume the key, other keys leave it unconsumed. Kind 2 pages the
     * text: the confirm key, or a forward key on the last page, closes the box, confirmed for keys
     * 9 and 10 and not for key 3; key 1 pages back.
     */
    public static final void scrollText(int amount, int kind) {
        switch (kind) {
            case 0:
                selectedIndex -= amount;
                if (GameCanvas.layoutMode == 3 && (GameCanvas.lastKey == 1 || GameCanvas.lastKey == 3)) {
                    selectedIndex = 0;
                    break;
                }
                return;
            case 2: {
                if (GameCanvas.lastKey == GameCanvas.confirmKey) {
                    GameCanvas.menuDone = true;
                    GameCanvas.menuConfirmed = true;
                    return;
                }
                if (GameCanvas.lastKey != 9 && GameCanvas.lastKey != 10 && GameCanvas.lastKey != 3 && GameCanvas.lastKey != 1)
                    return;
                // Every key left here except 1 pages forward.
                boolean forward = GameCanvas.lastKey != 1;
                if (forward && GameCanvas.atEnd(layoutInfo)) {
                    GameCanvas.menuDone = true;
                    GameCanvas.menuConfirmed = GameCanvas.lastKey == 9 || GameCanvas.lastKey == 10;
                    break;
                }
                if (forward) {
                    GameCanvas.showPage(GameCanvas.textBuffer, layoutInfo);
                    if (pageIndex < pageCount)
                        pageIndex++;
                } else {
                    GameCanvas.prevPage(GameCanvas.textBuffer, layoutInfo);
                    if (pageIndex > 0)
                        pageIndex--;
                }
                // The box is sized again for the new page.
                layoutTextBox(kind);
                System.currentTimeMillis();
                // Takes the chosen option from the layout only when none is chosen yet.
                if (GameCanvas.selectedOption == -1)
                    GameCanvas.selectedOption = layoutInfo[14];
                break;
            }
            default:
                return;
        }
        GameCanvas.consumeKey();
    }

    /**
     * Key 11 confirms by default; lineHeight is what rows, labels and the scroll bar measure from.
     */
    public static final void initMenuMetrics() {
        GameCanvas.confirmKey = 11;
        lineHeight = GameCanvas.fontHeight(0) + GameCanvas.fontAscent(0);
        menuHeight = -1;
        menuWidth = -1;
    }

    /**
     * Draws the menu from the GameCanvas item arrays. Layout mode 3 draws the text box with two
     * key buttons at the bottom; the other modes draw an optional title, a framed list or grid of
     * rows with check boxes, sliders or icons, and a scroll bar. Corner labels are drawn last when
     * requested.
     */
    public static final void drawMenu() {
        if (GameCanvas.menuItems == null)
            return;
        Graphics g = GameCanvas.screenGraphics;
        if (GameCanvas.layoutMode != 3 && showHeader)
            drawBackdrop(g);
        if (GameCanvas.layoutMode != 3) {
            if (GameCanvas.textBuffer != null) {
                // Corner bits 12 swap the title frame's bottom corners for side pieces, so it
                // joins the list frame drawn below it.
                drawFrame(g, 1, 12, menuLeft, menuTop, menuWidth, itemHeight);
                GameCanvas.setFontColor(0, GameCanvas.titleColor);
                GameCanvas.drawText(menuLeft, menuTop + 2, 16711935, 1, GameCanvas.textBuffer, layoutInfo, null);
            }
            // Corner bits 3 swap the list frame's top corners, the other half of that join.
            drawFrame(g, 0, 3, menuLeft, menuTop + itemHeight - 1, menuWidth, menuHeight - itemHeight + 1);
            // In list modes a selection below the window moves the window so the selection is its
            // last row.
            if (GameCanvas.layoutMode != 1 && GameCanvas.menuIndex > GameCanvas.visibleRows + GameCanvas.firstRow - 1)
                GameCanvas.firstRow = GameCanvas.menuIndex - (GameCanvas.visibleRows - 1);

            // scroll the window until the selected row is visible
            while (GameCanvas.selectedRow >= GameCanvas.firstRow + GameCanvas.visibleRows
                    || GameCanvas.selectedRow < GameCanvas.firstRow) {
                if (GameCanvas.selectedRow >= GameCanvas.firstRow + GameCanvas.visibleRows)
                    GameCanvas.firstRow++;
                else
                    GameCanvas.firstRow--;
            }

            int row = 0;
            int column = 0;
            // Highlight inset: 12 px each side with a scroll bar, 3 without.
            int highlightX = menuLeft + (scrollbarVisible ? 12 : 3);
            int highlightWidth = menuWidth - (scrollbarVisible ? 24 : 6);
            // Grid mode walks every item and skips rows outside the window further down, since its
            // row counter must advance for each item; list modes walk only the window.
            for (int i = GameCanvas.layoutMode == 1 ? 0 : GameCanvas.firstRow; i < (GameCanvas.layoutMode == 1 ? GameCanvas.itemCount : GameCanvas.firstRow + GameCanvas.visibleRows); i++) {
                int item = i;
                if (i > GameCanvas.itemCount - 1)
                    break;
                int x;
                int y;
                if (GameCanvas.layoutMode != 1) {
                    x = menuLeft + 6 + (scrollbarVisible ? 6 : 0);
                    y = menuTop + (i - GameCanvas.firstRow) * rowPitch + 3 + itemHeight;
                    // Plain rows are centred in itemWidth, or start at 0 when wider.
                    if (GameCanvas.itemTypes[item] != 1 && GameCanvas.itemTypes[item] != 2 && GameCanvas.itemTypes[item] != 4) {
                        if (itemWidths[item] <= itemWidth)
                            itemOffset = itemWidth - itemWidths[item] >> 1;
                        else
                            itemOffset = 0;
                    } else {
                        // When labels plus controls are wider than itemWidth, the label column
                        // gives up the excess; the fields keep the smaller values until
                        // layoutMenu() runs again.
                        if (totalWidth > itemWidth) {
                            maxTextWidth -= totalWidth - itemWidth;
                            totalWidth = itemWidth;
                        }
                        // Control rows are centred as a block and each label is pushed right to
                        // end at maxTextWidth, so the controls line up. Example: itemWidth 100,
                        // totalWidth 60, maxTextWidth 38 and a 30 px label give 20 + 8 = 28.
                        itemOffset = (itemWidth - totalWidth >> 1) + (itemWidths[item] < maxTextWidth ? maxTextWidth - itemWidths[item] : 0);
                    }
                } else {
                    // Cell width in grid mode: the menu width less 4 and any scroll bar, split
                    // evenly. Example: 176 px, no bar and 3 columns give 57 per cell.
                    int cellWidth = (menuWidth - 2 - 2 - (scrollbarVisible ? 12 : 0)) / GameCanvas.columns;
                    itemOffset = cellWidth - itemWidths[item] >> 1;
                    if (GameCanvas.columns == 1 && itemWidths[item] > itemWidth)
                        itemOffset = 0;
                    x = menuLeft + 1 + cellWidth * column + 1;
                    y = menuTop + (row - GameCanvas.firstRow) * rowPitch + 3 + itemHeight;
                    highlightX = menuLeft + 1 + cellWidth * column + (cellWidth - itemWidth >> 1);
                    highlightWidth = itemWidth + 2;
                }
                if (GameCanvas.itemTypes[item] == 0)
                    GameCanvas.fillBackground(g, x + itemOffset - 1, y, itemWidth + 2, rowPitch);
                else
                    GameCanvas.fillBackground(g, x + itemOffset - 1, y, itemWidth - iconWidth + 2, rowPitch);
                int visibleWidth = itemWidth;
                if (GameCanvas.itemTypes[item] != 0)
                    visibleWidth = itemWidths[item] > maxTextWidth ? maxTextWidth : itemWidths[item];
                // scroll a label that is wider than its cell back and forth
                if (item == GameCanvas.menuIndex && itemWidths[item] - visibleWidth > 2) {
                    // The label moves 1 px per frame: left until its right end is inside
                    // visibleWidth, then back until the offset is 0, resting 20 frames at each
                    // turn. Example: a 120 px label in 100 px moves from 0 to -20 and back.
                    if (cursorDir == -1 && visibleWidth - cursorOffset < itemWidths[item] || cursorDir == 1 && cursorOffset < 0) {
                        if (cursorPause == 0)
                            cursorOffset += cursorDir;
                        else
                            cursorPause--;
                    } else {
                        cursorDir = -cursorDir;
                        cursorPause = 20;
                    }
                }
                if (GameCanvas.layoutMode == 1) {
                    // Advances row and column in the same column-first order layoutMenu() used to
                    // fill gridIndex, then skips drawing for rows outside the window.
                    int currentRow = row;
                    if (row < gridRowCount - 1 && GameCanvas.itemCount - item > GameCanvas.columns - column) {
                        row++;
                    } else {
                        row = 0;
                        column++;
                    }
                    if (currentRow < GameCanvas.firstRow || currentRow >= GameCanvas.firstRow + GameCanvas.visibleRows)
                        continue;
                }
                int baseColor;
                // An item colour of -1 means the default colour.
                if (GameCanvas.itemColors[item] != -1)
                    baseColor = GameCanvas.itemColors[item];
                else
                    baseColor = -9852928;
                int color;
                // The selected item pulses between two colours by pulseValue; disabled items use
                // their own pair and a fixed colour when not selected.
                if (!GameCanvas.itemDisabled[item])
                    color = item == GameCanvas.menuIndex ? GameCanvas.blendColor(-10240, -37632, pulseValue) : baseColor;
                else
                    color = item == GameCanvas.menuIndex ? GameCanvas.blendColor(-15846620, -11506597, pulseValue) : -11506597;
                GameCanvas.setFontColor(0, color);
                if (i == GameCanvas.menuIndex) {
                    g.setColor(-14934265);
                    GameCanvas.fillBackground(g, highlightX - 1, y, highlightWidth + 2, rowPitch);
                    g.fillRect(highlightX - 1, y, highlightWidth + 2, rowPitch);
                }
                if (GameCanvas.itemTypes[item] == 0)
                    GameCanvas.fillBackground(g, x + itemOffset, y, itemWidth, rowPitch);
                else
                    GameCanvas.fillBackground(g, x + itemOffset, y, itemWidth - iconWidth, rowPitch);
                // With showCursor false the selected label is not drawn, which is the blink.
                if (showCursor || i != GameCanvas.menuIndex)
                    GameCanvas.drawChars(0, GameCanvas.menuItems[item], 0, GameCanvas.menuItems[item].length,
                            x + itemOffset + (item == GameCanvas.menuIndex ? cursorOffset : 0), y + (rowPitch - lineHeight >> 1));
                if (GameCanvas.itemTypes[item] != 0) {
                    int labelWidth = itemWidths[item] > maxTextWidth ? maxTextWidth : itemWidths[item];
                    switch (GameCanvas.itemTypes[item]) {
                        case 1: {
                            // check box
                            int boxX = x + itemOffset + labelWidth + 3;
                            // Value 1 means checked.
                            boolean checked = GameCanvas.itemValues[item] == 1;
                            int glyphWidth = GameCanvas.charWidth(0, glyphCheck[0], false);
                            // Centres the 9 px box in the line height.
                            int boxY = y + 1 + (GameCanvas.fontHeight(0) + GameCanvas.fontAscent(0) - 9 >> 1);
                            GameCanvas.fillBackground(g, boxX, boxY, 10, 10);
                            g.setColor(-16777216);
                            g.drawRect(boxX + 1, boxY + 1, 8, 8);
                            g.setColor(color);
                            g.drawRect(boxX, boxY, 8, 8);
                            if (checked) {
                                GameCanvas.setFontColor(0, color);
                                GameCanvas.drawChars(0, glyphCheck, 0, 1, boxX + (9 - glyphWidth >> 1), boxY - 1);
                            }
                            break;
                        }
                        case 2: {
                            // slider
                            int sliderX = x + itemOffset + labelWidth + 3;
                            // Fill is the value's share of 18 px against the range top in the high
                            // 16 bits; the low bound is not used here. Example: value 5 with a top
                            // of 10 fills 9 px.
                            int fill = GameCanvas.itemValues[item] * 18 / (GameCanvas.itemRanges[item] >> 16);
                            int sliderY = y + 1 + (GameCanvas.fontHeight(0) + GameCanvas.fontAscent(0) - 8 >> 1);
                            GameCanvas.fillBackground(g, sliderX, sliderY, 23, 9);
                            g.setColor(-16777216);
                            g.drawRect(sliderX + 1, sliderY + 1, 21, 7);
                            g.fillRect(sliderX + 3, sliderY + 3, fill, 5);
                            g.setColor(color);
                            g.drawRect(sliderX, sliderY, 21, 7);
                            g.fillRect(sliderX + 2, sliderY + 2, fill, 4);
                            break;
                        }
                        case 4:
                            // The icon strip holds square frames of its own height; frame value +
                            // 1 shows through a one-square clip, so value -1 shows frame 0, and
                            // value 2 with 13 px squares shifts the strip left by 39.
                            if (GameCanvas.itemValues[item] >= -1) {
                                g.setClip(x + itemOffset + labelWidth + 3, y + 1, iconImage.getHeight(), iconImage.getHeight());
                                g.drawImage(iconImage, x + itemOffset + labelWidth + 3 - (GameCanvas.itemValues[item] + 1) * iconImage.getHeight(), y + 1,
                                        20);
                                if (i == GameCanvas.menuIndex) {
                                    g.drawImage(iconImage, x + itemOffset + labelWidth + 3 - (GameCanvas.itemValues[item] + 1) * iconImage.getHeight(),
                                            y + 1, 20);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Percentages for the bar: visible rows against items for the thumb size, index
            // against the last index for its place. Example: 5 of 20 rows gives 25, index 10 gives
            // 52.
            if (scrollbarVisible && GameCanvas.layoutMode != 3) {
                drawScrollbar(g, GameCanvas.menuIndex != 0, GameCanvas.menuIndex < GameCanvas.itemCount - 1,
                        100 * GameCanvas.visibleRows / GameCanvas.itemCount, 100 * GameCanvas.menuIndex / (GameCanvas.itemCount - 1), false, false);
            }
        } else {
            drawTextBox();
            // Both buttons share one width: the wider of the first two labels plus 10.
            int keyWidth = GameCanvas.maxOf(itemWidths[0], itemWidths[1]) + 10;
            int y = GameCanvas.screenHeight - rowPitch;
            GameCanvas.setFontColor(0, -9852928);
            // The left button starts 5 px left of the screen and the right one runs 5 px past its
            // right edge, so only their inner sides show a frame edge.
            drawFrame(g, 0, 13, -5, y - 1, keyWidth + 5, rowPitch + 2);
            if (showCursor || 0 != GameCanvas.menuIndex) {
                GameCanvas.drawChars(0, GameCanvas.menuItems[0], 0, GameCanvas.menuItems[0].length, keyWidth - itemWidths[0] >> 1,
                        y + (rowPitch - lineHeight >> 1) + 1);
            }
            drawFrame(g, 0, 14, GameCanvas.screenWidth - keyWidth, y - 1, keyWidth + 5, rowPitch + 2);
            if (showCursor || 1 != GameCanvas.menuIndex) {
                GameCanvas.drawChars(0, GameCanvas.menuItems[1], 0, GameCanvas.menuItems[1].length,
                        GameCanvas.screenWidth - keyWidth + (keyWidth - itemWidths[1] >> 1), y + (rowPitch - lineHeight >> 1) + 1);
            }
        }
        if (bottomLabelShown || pendingReset)
            drawBottomLabel();
        if (softKeyLabelSet || pendingRefresh)
            drawSoftKeyLabel();
        GameCanvas.fillBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Chooses the right label's text and restarts its slide. Later rules override earlier ones:
     * text 94 when enabled or the closing bracket when not, then the menu mode, then screen 7 or
     * sub-state 0 giving the cancel label, and flag 23 last, which empties it. An empty label is
     * never drawn.
     */
    public static final void setSoftKeys(boolean enabled) {
        softKeysShown = enabled;
        softKeyLabelSet = true;
        // The slide starts at 3 * rowPitch, which drawSoftKeyLabel() counts down.
        slideOffset = 3 * rowPitch;
        labelShownAt = System.currentTimeMillis();
        if (enabled) {
            if (!GameCanvas.getFlag(23))
                softKeyLabel = GameCanvas.getText(94);
        } else
            softKeyLabel = closeBracket;
        switch (menuMode) {
            case 0:
            case 2:
                softKeyLabel = labelCancel;
                if (currentScreen() == 6)
                    softKeyLabel = new char[0];
                break;
            case 1:
                softKeyLabel = new char[0];
                break;
            default:
                break;
        }
        if (currentScreen() == 7)
            softKeyLabel = labelCancel;
        if (GameCanvas.subState == 0)
            softKeyLabel = labelCancel;
        if (GameCanvas.getFlag(23))
            softKeyLabel = new char[0];
        softKeyLabelWidth = GameCanvas.textWidthOf(0, softKeyLabel, 0, softKeyLabel.length);
    }

    /**
     * Draws the right label and moves its slide. The label rests while slideOffset counts down
     * from 3 * rowPitch by 2 per draw, then moves down 2 px per draw once it is negative, or drops
     * 40 px after two seconds; once it reaches the screen bottom nothing more is drawn. Example:
     * rowPitch 14 rests about 21 draws and is gone at offset -14.
     */
    private static void drawSoftKeyLabel() {
        if (screenState == 100)
            return;
        // The loading bar, a message (unless a target is being picked without the overlay), the
        // overlay, menu mode 1, an empty label, the special flag with soft keys off, and battle
        // menu modes 0 and 1 outside demo mode all keep the label hidden.
        if (TacticalBattle.messageActive && (TacticalBattle.overlayVisible || !TacticalBattle.selectingTarget))
            return;
        if (TacticalBattle.overlayVisible)
            return;
        if (menuMode == 1)
            return;
        if (softKeyLabel.length <= 0)
            return;
        if (TacticalBattle.isSpecialFlag() && !softKeysShown)
            return;
        if (!GameCanvas.demoMode && (TacticalBattle.menuMode == 1 || TacticalBattle.menuMode == 0))
            return;
        int y = GameCanvas.screenHeight - rowPitch;
        int[] clip = GameCanvas.saveClip(GameCanvas.screenGraphics);
        GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int width = softKeyLabelWidth + 10;
        if (slideOffset < 0)
            y -= slideOffset;
        // The two-second timer counts from the first draw at rest, not from setSoftKeys().
        if (slideOffset == 3 * rowPitch)
            labelShownAt = System.currentTimeMillis();
        if (y < GameCanvas.screenHeight)
            slideOffset -= 2;
        // slide the label away after two seconds
        if (System.currentTimeMillis() - labelShownAt > 2000L)
            slideOffset = -40;
        if (y >= GameCanvas.screenHeight)
            return;
        drawFrame(GameCanvas.screenGraphics, 0, 14, GameCanvas.screenWidth - width, y, width + 5, rowPitch + 1);
        // The cancel label is found by reference to give it its own colour.
        GameCanvas.setFontColor(0, softKeyLabel == labelCancel ? -65536 : -9852928);
        GameCanvas.drawChars(0, softKeyLabel, 0, softKeyLabel.length, GameCanvas.screenWidth - width + (width - softKeyLabelWidth >> 1), y + (rowPitch - lineHeight >> 1) + 1);
        GameCanvas.restoreClip(GameCanvas.screenGraphics, clip);
    }

    /**
     * Picks the bottom-left label from menuMode and restarts its slide; hiding only records the
     * time.
     */
    private static void setBottomLabel(boolean shown) {
        bottomLabelShown = shown;
        bottomLabelAt = System.currentTimeMillis();
        if (shown) {
            bottomSlide = 3 * rowPitch;
            if (scrolling)
                bottomLabel = openBracket;
            switch (menuMode) {
                case 0:
                    bottomLabel = glyphCheck;
                    break;
                case 1:
                    bottomLabel = new char[0];
                    break;
                case 2:
                    bottomLabel = glyphNext;
                    if (currentScreen() == 6)
                        bottomLabel = new char[0];
                    break;
                default:
                    bottomLabel = openBracket;
                    break;
            }
            bottomPromptWidth = GameCanvas.textWidthOf(0, bottomLabel, 0, bottomLabel.length);
        }
    }

    /**
     * Same slide and timeout rules as drawSoftKeyLabel(), for the bottom-left corner.
     */
    private static void drawBottomLabel() {
        if (screenState == 100)
            return;
        if (TacticalBattle.messageActive)
            return;
        if (bottomLabel.length <= 0)
            return;
        int y = GameCanvas.screenHeight - rowPitch;
        int[] clip = GameCanvas.saveClip(GameCanvas.screenGraphics);
        GameCanvas.fillBackground(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int width = bottomPromptWidth + 2;
        if (bottomSlide < 0)
            y -= bottomSlide;
        if (bottomSlide == 3 * rowPitch)
            bottomLabelAt = System.currentTimeMillis();
        if (y < GameCanvas.screenHeight)
            bottomSlide -= 2;
        if (System.currentTimeMillis() - bottomLabelAt > 2000L)
            bottomSlide = -40;
        if (y >= GameCanvas.screenHeight)
            return;
        // The frame starts 5 px off the left edge, so only its right side shows a frame edge.
        drawFrame(GameCanvas.screenGraphics, 0, 13, -5, y, width + 5 + 2 + 2, rowPitch + 2);
        GameCanvas.setFontColor(0, bottomLabel == labelCancel ? -65536 : -9852928);
        GameCanvas.drawChars(0, bottomLabel, 0, bottomLabel.length, 3, y + (rowPitch - lineHeight >> 1) + 1);
        GameCanvas.restoreClip(GameCanvas.screenGraphics, clip);
    }

    /**
     * Finds item in gridIndex row by row and returns the cell before it in reading order: left in
     * the same row, else the last filled cell of the row above, else the last filled cell of the
     * last row. An item not in the grid is returned unchanged.
     */
    public static final int previousGridItem(int item) {
        for (int row = 0; row < gridIndex[0].length; row++) {
            for (int column = 0; column < gridIndex.length; column++) {
                if (gridIndex[column][row] == item) {
                    if (column > 0)
                        return gridIndex[column - 1][row];
                    if (row > 0)
                        return gridIndex[columnCounts[row - 1] - 1][row - 1];
                    return gridIndex[columnCounts[gridIndex[0].length - 1] - 1][gridIndex[0].length - 1];
                }
            }
        }
        return item;
    }

    /**
     * Reading order is row by row, while layoutMenu() fills columns first: with 5 items in 2
     * columns and 3 rows the rows read 0 3, 1 4, 2, so the item after 3 is 1 and after 2 is 0. The
     * last row wraps to item 0, which the fill always places in the first cell.
     */
    public static final int nextGridItem(int item) {
        for (int row = 0; row < gridIndex[0].length; row++) {
            for (int column = 0; column < gridIndex.length; column++) {
                if (gridIndex[column][row] == item) {
                    if (column < columnCounts[row] - 1)
                        return gridIndex[column + 1][row];
                    if (row < gridIndex[0].length - 1)
                        return gridIndex[0][row + 1];
                    return 0;
                }
            }
        }
        return item;
    }

    /**
     * Draws the arrows and thumb in the right 12 px of the box. Text boxes start at the box top
     * with 2 px padding, menus below the title bar with 3, and the track is what is left after an
     * arrow row at each end.
     */
    private static void drawScrollbar(Graphics g, boolean canUp, boolean canDown, int pagePercent, int posPercent, boolean textMode, boolean showEnd) {
        int top = textMode ? 0 : itemHeight - 1;
        int pad = textMode ? 2 : 3;
        // Example: menuHeight 120, top 0, pad 2 and lineHeight 14 give 120 - 2 * 19 = 82 px of
        // track.
        int track = menuHeight - top - (pad + 3 + lineHeight << 1);
        int thumb;
        // Thumb length is the visible share of the track, at most 120 px; 25 percent of 82 gives
        // 20.
        if ((thumb = pagePercent * track / 100) > 120)
            thumb = 120;
        // Thumb top within the box: 50 percent of the 62 px free track is 31, plus the 19 px arrow
        // row gives 50.
        int thumbY = posPercent * (track - thumb) / 100 + top + pad + lineHeight + 3;
        GameCanvas.fillBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.setFontColor(0, textMode ? -13312 : -9852928);
        if (canUp) {
            GameCanvas.drawChars(0, glyphUp, 0, 1, menuLeft + menuWidth - 12 + (12 - GameCanvas.charWidth(0, glyphUp[0], false) >> 1), menuTop + top + pad);
        }
        // Menus show the down arrow only when more follows; text boxes show it when more follows
        // and otherwise show the end marker when showEnd is set.
        if (!textMode && canDown || textMode && (canDown || !canDown && showEnd)) {
            GameCanvas.drawChars(0, canDown ? glyphNext : glyphCross, 0, 1,
                    menuLeft + menuWidth - 12 + (12 - GameCanvas.charWidth(0, canDown ? glyphNext[0] : glyphCross[0], false) >> 1),
                    menuTop + top + pad + track + 6 + lineHeight);
        }
        // The thumb is skipped when tiny, when everything fits, when it fills the track, or when
        // layout bit 0x8000000 is set, the value 134217728 that script function 34 passes to
        // showTextChars().
        if (thumb > 2 && pagePercent < 100 && thumb < track && (GameCanvas.layoutMode & 0x8000000) == 0) {
            int barX = menuLeft + menuWidth - 12 + 3;
            int barY = menuTop + top + pad + lineHeight + 3;
            g.setColor(-14934265);
            g.fillRect(barX - 1, barY - 1, 7, track + 2);
            g.setColor(textMode ? -13312 : -9852928);
            g.fillRect(barX, menuTop + thumbY, 5, thumb);
        }
    }

    /**
     * Draws the whole text box: optional backdrop, a title bar above menuTop with a back-and-forth
     * marquee when the title is too wide or centred, the framed body text with its colour runs,
     * the page scroll bar and both corner labels.
     */
    public static final void drawTextBox() {
        Graphics g = GameCanvas.screenGraphics;
        GameCanvas.fillBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (showHeader)
            drawBackdrop(g);
        GameCanvas.setFontColor(layoutInfo[13], boxTextColor);
        boolean noTitle = titleText == null;
        boolean titleFits = true;
        if (titleText != null && titleText.length > 0) {
            int titleWidth;
            // A title that fits with 16 px to spare gets a bar of its own width; otherwise the bar
            // spans the box and the marquee moves the title 1 px per frame, resting 20 frames at
            // each end.
            if ((titleWidth = titleLayout[5] + 16) > menuWidth || centeredText) {
                titleWidth = menuWidth;
                titleFits = false;
                if (textDir == -1 && titleWidth - titleScroll - 10 < titleLayout[5] || textDir == 1 && titleScroll < 0) {
                    if (textPause == 0)
                        titleScroll += textDir;
                    else
                        textPause--;
                } else {
                    textDir = -textDir;
                    textPause = 20;
                }
            }
            drawFrame(g, 1, 12, menuLeft, menuTop - itemHeight, titleWidth, itemHeight);
            int[] clip = GameCanvas.saveClip(g);
            GameCanvas.fillBackground(g, menuLeft + 8, menuTop - itemHeight + 2, titleWidth - 10, rowHeight);
            GameCanvas.drawText(menuLeft + titleScroll + (centeredText ? menuWidth >> 1 : 8), menuTop - itemHeight + 2, 16711935, centeredText ? 9 : 0,
                    titleText, titleLayout, titleRuns);
            GameCanvas.restoreClip(g, clip);
        }
        // Corner bit 1 joins the body to a title bar, and bit 2 also joins the top-right corner
        // when the title bar spans the box.
        drawFrame(g, 0, (noTitle ? 0 : 1) | (titleFits ? 0 : 2), menuLeft, menuTop, menuWidth, menuHeight);
        GameCanvas.setFontColor(0, -13312);
        GameCanvas.drawText(menuLeft + 8, menuTop + 3, 16711935, 0, GameCanvas.textBuffer, layoutInfo, bodyRuns);
        // Without a title the title bar height becomes 0 for the scroll bar and later layouts.
        if (titleText == null)
            itemHeight = 0;
        // Pages drive the bar: 4 pages on index 2 give a thumb of 25 percent of the track at 66
        // percent of its travel.
        drawScrollbar(g, layoutInfo[3] != 0, layoutInfo[3] + layoutInfo[2] != layoutInfo[0], pageCount > 1 ? 100 / pageCount : 100,
                pageCount > 1 ? 100 * pageIndex / (pageCount - 1) : 0, true, GameCanvas.layoutMode != 3);
        drawBottomLabel();
        drawSoftKeyLabel();
    }

    public static final void drawFrame(Graphics g, int style, int corners, int x, int y, int width, int height) {
        drawFrameInClip(g, style, corners, x, y, width, height, false);
    }

    /**
     * Draws a frame of any size from a 3x3 block of 5x5 pieces; style picks the block, 9 pieces
     * apart in the sheet. Unclipped, it clips to each piece within the whole screen and marks
     * swapped corners with black lines; clipped, it fills the area first, grows it by 1 px each
     * side and only narrows the existing clip.
     */
    public static final void drawFrameInClip(Graphics g, int style, int corners, int x, int y, int width, int height, boolean clipped) {
        int[] clip = GameCanvas.saveClip(g);
        if (!clipped) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            GameCanvas.fillBackground(g, x, y, width, height);
            x--;
            y--;
            width += 2;
            height += 2;
        }
        int right = x + width;
        int bottom = y + height;
        int styleBase = style * 9;
        // the frame is built from 5x5 pieces of a 3x3 tile sheet
        for (int py = y; py < bottom; py += 5) {
            // Rows of 5 px: the first uses the top pieces, the row that would reach the bottom is
            // moved up to end exactly there and uses the bottom pieces, and the rest use the
            // middle ones.
            int rowKind = 1;
            if (py == y) {
                rowKind--;
            } else if (py + 5 >= bottom) {
                rowKind++;
                py = bottom - 5;
            }
            int cellHeight = 5;
            // A middle row with 6 to 9 px left is cut to leave exactly 5 for the bottom row.
            // Example, height 12: top at 0, middle at 5 cut to 2 px, bottom moved up to 7.
            if (bottom - py > 5 && bottom - py < 10)
                cellHeight = bottom - py - 5;
            for (int px = x; px < right; px += 5) {
                int columnKind = 1;
                if (px == x) {
                    columnKind--;
                } else if (px + 5 >= right) {
                    columnKind++;
                    px = right - 5;
                }
                int cellWidth = 5;
                if (right - px > 5 && right - px < 10)
                    cellWidth = right - px - 5;
                int piece;
                int corner = piece = rowKind * 3 + columnKind;
                // Corner bits swap a corner for the side piece next to it: 1 top-left and 2
                // top-right take the piece one row down, 4 bottom-left and 8 bottom-right the
                // piece one row up.
                if (piece == 0 && (corners & 1) != 0) {
                    piece += 3;
                } else if (piece == 2 && (corners & 2) != 0) {
                    piece += 3;
                } else if (piece == 6 && (corners & 4) != 0) {
                    piece -= 3;
                } else if (piece == 8 && (corners & 8) != 0) {
                    piece -= 3;
                }
                int tile = piece + styleBase;
                if (!clipped)
                    g.setClip(px, py, cellWidth, cellHeight);
                else
                    GameCanvas.clipRect(g, px, py, cellWidth, cellHeight);
                // Piece t sits at column t % 3 and row t / 3 of the sheet, so the sheet is drawn
                // shifted by that many 5 px steps into the piece's clip.
                g.drawImage(tileImage, px - tile % 3 * 5, py - tile / 3 * 5, 20);
                if (!clipped) {
                    g.setColor(0);
                    // A swapped corner gets a black line along its outer edge.
                    if (corner == 0 && (corners & 1) != 0 || corner == 2 && (corners & 2) != 0) {
                        g.drawLine(px, py, px + 5, py);
                    } else if (corner == 6 && (corners & 4) != 0 || corner == 8 && (corners & 8) != 0) {
                        g.drawLine(px, py + 5 - 1, px + 5, py + 5 - 1);
                    }
                }
            }
        }
        GameCanvas.restoreClip(g, clip);
    }

    /**
     * Menu tick: blinks the cursor each frame in sub-state 2 outside grid mode, moves the colour
     * pulse, runs the script step and screen update, and updates objects when the screen update
     * did not.
     */
    public static final void updateMenu(int delta) {
        if (GameCanvas.subState == 2 && GameCanvas.gridRows == 0)
            showCursor = !showCursor;
        // The pulse moves 7 per 60 ms unit, clamped to 0..100, and flips on the call after it
        // reaches an end. Example: a 130 ms frame is 3 units, 21 points.
        if (pulseStep == -7 && pulseValue > 0 || pulseStep == 7 && pulseValue < 100) {
            if ((pulseValue += pulseStep * scaleElapsed(delta, 60, 5)) > 100)
                pulseValue = 100;
            if (pulseValue < 0)
                pulseValue = 0;
        } else {
            pulseStep = -pulseStep;
        }
        tickSystem(delta);
        if (!updateScreen(delta) && GameCanvas.subState == 0 && GameCanvas.objects != null) {
            for (int i = 0; i < GameCanvas.objects.length; i++)
                GameCanvas.updateObject(i, delta);
        }
    }

    public static final char[] getText(int id) {
        return GameCanvas.getText(id);
    }

    /**
     * Moves the visible window for keys 1 and 3. Layout mode 3 pages the text; list modes move the
     * window when the selection reaches its top or bottom row and wrap it at the ends; grid mode
     * is left alone.
     */
    public static void handleMenuScroll() {
        if (GameCanvas.layoutMode == 3) {
            if (GameCanvas.lastKey == 1 || GameCanvas.lastKey == 3) {
                selectedIndex = 0;
                boolean forward = true;
                if (GameCanvas.lastKey == 1)
                    forward = false;
                GameCanvas.consumeKey();
                if (forward) {
                    if (!GameCanvas.atEnd(layoutInfo)) {
                        GameCanvas.showPage(GameCanvas.textBuffer, layoutInfo);
                        pageIndex++;
                        return;
                    }
                } else {
                    GameCanvas.prevPage(GameCanvas.textBuffer, layoutInfo);
                    if (pageIndex > 0)
                        pageIndex--;
                }
                return;
            }
        } else if (GameCanvas.layoutMode != 1) {
            switch (GameCanvas.lastKey) {
                case 1:
                    if (GameCanvas.menuIndex == GameCanvas.firstRow) {
                        if (GameCanvas.menuIndex == 0) {
                            GameCanvas.firstRow = GameCanvas.itemCount - GameCanvas.visibleRows;
                            return;
                        }
                        GameCanvas.firstRow--;
                    }
                    break;
                case 3:
                    // True when the next row would fall below the window: firstRow 0, 5 visible
                    // rows and index 4 give 6 > 5.
                    if (GameCanvas.menuIndex + 2 > GameCanvas.firstRow + GameCanvas.visibleRows) {
                        if (GameCanvas.menuIndex + 2 > GameCanvas.itemCount) {
                            GameCanvas.firstRow = 0;
                            return;
                        }
                        GameCanvas.firstRow++;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final void writeVar(int id, int value, boolean unused) {
        GameCanvas.setVar(id, value, true);
    }

    public static final void writeFlag(int id, boolean value, boolean unused) {
        GameCanvas.setFlag(id, value, true);
    }

    /**
     * Resets the marquee of the selected label; with flag 23 set the title becomes text menuIndex
     * + languageCount().
     */
    public static final void resetItemScroll() {
        cursorDir = -1;
        cursorPause = 20;
        cursorOffset = 0;
        if (GameCanvas.getFlag(23))
            GameCanvas.setTitle(GameCanvas.getText(GameCanvas.menuIndex + GameCanvas.languageCount()));
    }

    public static final short readVar(int id) {
        return GameCanvas.getVar(id);
    }

    public static final boolean readFlag(int id) {
        return GameCanvas.getFlag(id);
    }

    /**
     * Step for the selected slider: a twentieth of its range rounded up, returned at most once per
     * 30 ms and only for item types 2 and 3, else 0. The range packs the low bound in the low 16
     * bits and the high bound above. Example: 0..100 gives 5, 0..30 gives 2.
     */
    public static int sliderStep() {
        int step = 0;
        int range = GameCanvas.itemRanges[GameCanvas.menuIndex];
        int low = range & 0xffff;
        int high = range >> 16;
        int stepSize = (high - low + 19) / 20;
        if (System.currentTimeMillis() - lastSliderStep > 30 && (GameCanvas.itemTypes[GameCanvas.menuIndex] == 2 || GameCanvas.itemTypes[GameCanvas.menuIndex] == 3)) {
            lastSliderStep = System.currentTimeMillis();
            step = stepSize;
        }
        return step;
    }

    public static boolean isPlainItem(int type) {
        if (type != 2 && type != 3)
            return true;
        return false;
    }

    /**
     * Sets state and sub-state directly and returns the previous state, so the caller can switch
     * back.
     */
    public static int switchState(int state, int subState) {
        int previous = GameCanvas.state;
        GameCanvas.subState = subState;
        GameCanvas.state = state;
        return previous;
    }

    /**
     * Sizes the menu for GameCanvas.layoutMode. Modes 0 and 6 are single-column lists placed by
     * height, mode 1 is a grid whose columns come from the widest label, mode 3 keeps the box from
     * showTextBox(), and every mode measures the labels.
     */
    public static final void layoutMenu() {
        dirtyFlag = true;
        if (tileImage == null)
            loadOverlay(64);
        if (GameCanvas.layoutMode == 6)
            loadOverlay(128);
        // Row pitch: line height plus 2, or plus 3 in mode 6.
        rowPitch = lineHeight + (GameCanvas.layoutMode == 6 ? 1 : 0) + 2;
        if (GameCanvas.layoutMode != 3) {
            showCursor = true;
            showHeader = false;
            updateRowMetrics();
            // When layoutInfo[0] is above 1 the title bar height is multiplied by it and the box
            // grows by the new height less 1.
            if (layoutInfo != null && layoutInfo[0] > 1) {
                itemHeight *= layoutInfo[0];
                menuHeight += itemHeight - 1;
            }
            // Lists leave 2 px at each side; the grid spans the full width.
            menuWidth = GameCanvas.screenWidth - ((GameCanvas.layoutMode != 1 ? 2 : 0) << 1);
            menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
            if (GameCanvas.layoutMode == 0 || GameCanvas.layoutMode == 6) {
                showHeader = GameCanvas.layoutMode == 0;
                int available;
                if (GameCanvas.layoutMode == 6)
                    available = GameCanvas.screenHeight / 4;
                else
                    available = GameCanvas.screenHeight - 6 - itemHeight - measureRow();
                // Visible rows are what fits in the available height, capped at the item count;
                // fewer than all turns the scroll bar on. Example: mode 6 on a 320 px screen has
                // 80 px, which with rowPitch 17 is 4 rows.
                scrollbarVisible = (GameCanvas.visibleRows = GameCanvas.minOf(available / rowPitch, GameCanvas.itemCount)) < GameCanvas.itemCount;
                itemWidth = menuWidth - 2 - 12 - (scrollbarVisible ? 12 : 0);
                menuHeight = GameCanvas.visibleRows * rowPitch + 6 + itemHeight;
                if (GameCanvas.layoutMode == 6) {
                    menuTop = GameCanvas.screenHeight - menuHeight - 2;
                    menuWidth = GameCanvas.screenWidth;
                    menuLeft = GameCanvas.screenWidth - menuWidth >> 1;
                } else {
                    // Centres the box in the area below the header.
                    menuTop = (GameCanvas.screenHeight - menuHeight - measureRow() >> 1) + measureRow();
                }
            }
        }
        itemWidths = new int[GameCanvas.itemCount];
        extraWidths = new int[GameCanvas.itemCount];
        iconWidth = 0;
        maxTextWidth = 0;
        for (int i = 0; i < GameCanvas.itemCount; i++) {
            itemWidths[i] = GameCanvas.textWidthOf(0, GameCanvas.menuItems[i], 0, GameCanvas.menuItems[i].length);
            extraWidths[i] = 0;
            // Control items reserve room: 9 px for a check box, 22 for a slider, and 13 for an
            // icon when the current reserve is below the icon height.
            if (GameCanvas.itemTypes[i] == 1 || GameCanvas.itemTypes[i] == 2 || GameCanvas.itemTypes[i] == 4) {
                if (itemWidths[i] > maxTextWidth)
                    maxTextWidth = itemWidths[i];
                if (GameCanvas.itemTypes[i] == 1 && iconWidth < 9) {
                    iconWidth = 9;
                    extraWidths[i] = 9;
                }
                if (GameCanvas.itemTypes[i] == 2 && iconWidth < 22) {
                    iconWidth = 22;
                    extraWidths[i] = 22;
                }
                if (GameCanvas.itemTypes[i] == 4 && iconWidth < iconImage.getHeight()) {
                    iconWidth = 13;
                    extraWidths[i] = 13;
                }
            }
        }
        totalWidth = iconWidth + maxTextWidth;
        cursorDir = -1;
        cursorOffset = 0;
        cursorPause = 20;
        if (GameCanvas.layoutMode != 0 && GameCanvas.layoutMode != 6) {
            if (GameCanvas.layoutMode == 1) {
                if (listHeight == -1)
                    updateListHeight(-1);
                itemWidth = 0;
                for (int i = 0; i < GameCanvas.itemCount; i++) {
                    if (itemWidths[i] > itemWidth)
                        itemWidth = itemWidths[i];
                }
                boolean retry = true;
                scrollbarVisible = false;
                int passes = 0;
                // a second pass leaves room for the scroll bar
                while (retry) {
                    passes++;
                    // Columns fit cells of widest label + 4 px, at least one. Example: 176 px and
                    // a 40 px label give 174 / 44 = 3 columns.
                    if ((GameCanvas.columns = (menuWidth - 2 - (scrollbarVisible ? 12 : 0)) / (1 + itemWidth + 1 + 2)) == 0)
                        GameCanvas.columns = 1;
                    // Rows round up: 8 items in 3 columns give 2 + 1 = 3.
                    GameCanvas.gridRows = gridRowCount = GameCanvas.itemCount / GameCanvas.columns + GameCanvas.minOf(GameCanvas.itemCount % GameCanvas.columns, 1);
                    // Rows that fit in listHeight below the title bar; if none fit, listHeight is
                    // reset to a third of the screen and the count is held at 1.
                    if ((GameCanvas.visibleRows = GameCanvas.minOf((listHeight - itemHeight) / rowPitch, gridRowCount)) < 1)
                        updateListHeight(-1);
                    if (GameCanvas.visibleRows > GameCanvas.itemCount)
                        GameCanvas.visibleRows = GameCanvas.itemCount;
                    if (GameCanvas.visibleRows < 1)
                        GameCanvas.visibleRows = 1;
                    // Needing a scroll bar narrows the usable width, so a second pass works the
                    // columns out again with the bar; there are at most two passes.
                    if (GameCanvas.visibleRows < gridRowCount) {
                        scrollbarVisible = true;
                        retry = true;
                    } else {
                        scrollbarVisible = false;
                        retry = false;
                    }
                    if (passes > 1)
                        retry = false;
                }
                // A single column uses the full row width.
                if (GameCanvas.columns == 1)
                    itemWidth = menuWidth - 12 - 2 - (scrollbarVisible ? 12 : 0);
                int columns = GameCanvas.columns;
                int rows = gridRowCount;
                int count = GameCanvas.itemCount;
                int row = 0;
                int column = 0;
                gridIndex = new int[columns][rows];
                columnCounts = new int[rows];
                for (int r = 0; r < rows; r++) {
                    columnCounts[r] = 0;
                    for (int c = 0; c < columns; c++)
                        gridIndex[c][r] = -1;
                }
                // Cells fill column by column: an item moves down a row while rows remain and
                // enough items are left to fill the columns to its right, otherwise the next
                // column starts. 5 items in 2 columns and 3 rows give rows 0 3, 1 4, 2.
                for (int i = 0; i < count; i++) {
                    gridIndex[column][row] = i;
                    columnCounts[row]++;
                    if (row < rows - 1 && count - i > columns - column) {
                        row++;
                    } else {
                        row = 0;
                        column++;
                    }
                }
                // The grid sits 2 px above the bottom.
                menuHeight = GameCanvas.visibleRows * rowPitch + 6 + itemHeight;
                menuTop = GameCanvas.screenHeight - menuHeight - 2;
            }
            return;
        }
        GameCanvas.columns = 1;
        titleRuns = new int[2];
    }

    private static void updateListHeight(int unused) {
        listHeight = GameCanvas.screenHeight / 3;
    }

    /**
     * Heights from lineHeight: minHeight is (lineHeight + 3) * 2 because << binds looser than +,
     * and the title bar is 4 px taller than a line. Example: lineHeight 14 gives 34 and 18.
     * menuHeight grows by the title bar on each call.
     */
    private static void updateRowMetrics() {
        rowHeight = lineHeight;
        minHeight = lineHeight + 3 << 1;
        itemHeight = rowHeight + 4;
        menuHeight += itemHeight;
    }

    public static void refreshListHeight() {
        if (GameCanvas.layoutMode == 1)
            updateListHeight(-1);
    }

    /**
     * Blocks while a timed tween in slot 0 runs from 0 to 3 over 160 ms, painting, waiting 20 ms
     * and updating the menu on each pass; odd values show the cursor. It ends with the cursor
     * shown.
     */
    public static final void blinkCursor() {
        startTween(0, 0, 3, 160, -1, 0, false);
        while (!finished[0]) {
            int value = stepTween(0);
            GameCanvas.paintFrame();
            GameCanvas.setMessageDelay(20);
            showCursor = (value & 1) == 1;
            updateMenu(20);
        }
        showCursor = true;
    }

    /**
     * Writes the config record in the fixed order readConfig() reads back: flags 2, 3 and 0, the
     * text index as a short, then flags 9 and 8. Failures are ignored.
     */
    private static void saveConfig() {
        try {
            DataOutputStream stream = GameCanvas.openOutput("config", false);
            stream.writeBoolean(GameCanvas.getFlag(2));
            stream.writeBoolean(GameCanvas.getFlag(3));
            stream.writeBoolean(GameCanvas.getFlag(0));
            stream.writeShort(savedTextIndex);
            stream.writeBoolean(GameCanvas.getFlag(9));
            stream.writeBoolean(GameCanvas.getFlag(8));
            GameCanvas.closeRecord();
        } catch (Exception e) {
        }
    }

    private static boolean readConfig() {
        boolean loaded = false;
        GameCanvas.setFlag(9, true, false);
        GameCanvas.setFlag(8, false, false);
        if (GameCanvas.recordExists("config")) {
            try {
                DataInputStream stream = GameCanvas.openInput("config");
                boolean audioFlag = stream.readBoolean();
                boolean effectsFlag = stream.readBoolean();
                GameCanvas.vibraEnabled = stream.readBoolean();
                GameCanvas.setFlag(2, audioFlag, false);
                GameCanvas.setFlag(3, effectsFlag, false);
                GameCanvas.setFlag(0, GameCanvas.vibraEnabled, false);
                savedTextIndex = stream.readShort();
                GameCanvas.setFlag(9, stream.readBoolean(), false);
                GameCanvas.setFlag(8, stream.readBoolean(), false);
                stream.close();
                loaded = true;
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    public static final void saveGame(int first, int second, int stage) {
        try {
            DataOutputStream stream = GameCanvas.openOutput("game", false);
            if (GameCanvas.vars != null) {
                for (int i = GameCanvas.vars.length - 1; i > 17; i--)
                    stream.writeShort(GameCanvas.vars[i]);
            }
            if (GameCanvas.flagBytes != null) {
                for (int i = GameCanvas.flagBytes.length - 1; i > 1; i--)
                    stream.writeByte(GameCanvas.flagBytes[i]);
            }
            if (GameCanvas.objects != null) {
                for (int i = GameCanvas.objects.length - 1; i >= 0; i--) {
                    if (GameCanvas.objects[i] != null && (GameCanvas.getObjectProp(i, 2) & 2) != 0) {
                        stream.writeShort(GameCanvas.getObjectAttr(i, 4));
                        stream.writeShort(GameCanvas.getObjectAttr(i, 5));
                        for (int field = 1; field < GameCanvas.objects[i][0]; field++) {
                            int value = GameCanvas.getObjectProp(i, field - 1);
                            if (field == 3)
                                value = (value & 1) + (value & 0x20);
                            stream.writeShort(value);
                        }
                    }
                }
            }
            stream.writeShort(TileMap.currentArea);
            for (int i = 0; i < 33; i++)
                stream.writeShort(TacticalBattle.progress[i]);
            stream.writeShort(TacticalBattle.missionId);
            stream.writeShort(stage >= 0 ? stage : TacticalBattle.missionStage);
            stream.writeShort(first);
            stream.writeShort(second);
            stream.writeLong(GameCanvas.playTime);
            GameCanvas.closeRecord();
        } catch (Exception e) {
        }
        GameCanvas.flushScreen();
        GameCanvas.redrawCount = 0;
    }

    /**
     * Returns -1 when there is no stats record and -2 otherwise. The readable code is appended to
     * GameCanvas.tempBuffer when decode is set. The long is split into fields of statBitWidths bits,
     * lowest bits first, to match how function 64 packed them.
     */
    private static int buildStatsCode(boolean decode, boolean details) {
        if (!GameCanvas.recordExists("stats"))
            return -1;
        if (decode) {
            try {
                DataInputStream stream = GameCanvas.openInput("stats");
                long packed = stream.readLong();
                int[] widths = statBitWidths;
                char[] alphabet = GameCanvas.getText(62);
                int totalBits = 0;
                for (int i = 0; i < widths.length; i++)
                    totalBits += widths[i];
                StringBuffer out = GameCanvas.tempBuffer;
                int checksum = 234;
                int[] values = new int[widths.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = (int) (packed & GameCanvas.bitMask(widths[i]));
                    packed >>>= widths[i];
                    checksum ^= values[i];
                }
                int key = checksum & 0xf;
                int index = 0;
                int bit = 0;
                int group = 0;
                // five bits per symbol, shifted by the checksum key
                for (int position = 0; position < totalBits; position += 5) {
                    int symbol = 0;
                    for (int b = 0; b < 5; b++) {
                        symbol |= (values[index] >> bit & 1) << b;
                        bit++;
                        if (bit >= widths[index]) {
                            bit = 0;
                            index++;
                            if (index >= widths.length)
                                break;
                        }
                    }
                    int code;
                    if ((code = symbol + key) > 31)
                        code -= 32;
                    out.append(alphabet[code]);
                    if (++group == 3) {
                        out.append(' ');
                        group = 0;
                    }
                }
                out.append(alphabet[key & 0x1f]);
                if (details) {
                    out.append("\\\\");
                    out.append(GameCanvas.getText(367));
                    out.append("\\");
                    out.append(GameCanvas.getText(118));
                    out.append(": ");
                    out.append(GameCanvas.getText(60));
                    out.append(' ');
                    out.append(values[0]);
                    out.append('\\');
                    out.append(GameCanvas.getText(119));
                    out.append(": ");
                    out.append(GameCanvas.getText(60));
                    out.append(' ');
                    out.append(values[2]);
                    out.append('\\');
                    out.append(GameCanvas.getText(120));
                    out.append(": ");
                    out.append(GameCanvas.getText(60));
                    out.append(' ');
                    out.append(values[4]);
                    out.append('\\');
                    out.append(GameCanvas.getText(121));
                    out.append(": ");
                    out.append(GameCanvas.getText(60));
                    out.append(' ');
                    out.append(values[6]);
                    out.append("\\\\");
                    out.append(GameCanvas.getText(368));
                    out.append(": ");
                    out.append(values[7]);
                    out.append('\\');
                    out.append(GameCanvas.getText(370));
                    out.append(": ");
                    out.append(values[5]);
                    out.append('\\');
                    out.append(GameCanvas.getText(366));
                    out.append(": ");
                    out.append(values[1]);
                    out.append('/');
                    out.append(values[3]);
                    out.append('\\');
                    out.append(GameCanvas.getText(369));
                    out.append(": ");
                    long millis = values[8] * 60000;
                    int hourMillis = 3600000;
                    int hours;
                    if ((hours = (int) (millis / hourMillis)) < 10)
                        out.append('0');
                    out.append(hours);
                    out.append(':');
                    int minutes;
                    if ((minutes = (int) (millis % hourMillis / 60000)) < 10)
                        out.append('0');
                    out.append(minutes);
                }
                stream.close();
            } catch (Exception e) {
            }
        }
        return -2;
    }

    public static void storeConfig() {
        saveConfig();
    }

    public static boolean restoreConfig() {
        return readConfig();
    }

    public static final void onFlagChanged(int flag, boolean on) {
        switch (flag) {
            case 0:
                GameCanvas.vibraEnabled = on;
                if (on)
                    GameCanvas.vibrate(500);
                break;
            case 2:
                GameCanvas.enableAudio(false, on);
                return;
            case 3:
                GameCanvas.enableAudio(true, on);
                if (!GameCanvas.soundReady)
                    return;
                break;
            default:
                break;
        }
    }

    public static final void onVarChanged(int id, int value) {
        switch (id) {
            case 16:
                if (value == -1)
                    GameCanvas.vars[16] = 50;
                return;
            case 17:
                if (value == -1)
                    GameCanvas.vars[17] = 50;
                return;
            case 31:
                GameCanvas.setNextState(value, true);
                break;
            case 32:
                TacticalBattle.applySetting(value, true);
                return;
            default:
                break;
        }
    }

    private static boolean isTrue(short value) {
        if (value != 0)
            return true;
        return false;
    }

    private static int toScriptBool(boolean value) {
        if (value)
            return 65535;
        return 0;
    }

    public static final void callFunction(int function) {
        byte info;
        int argCount;
        short[] args = new short[argCount = (info = opcodeTable[function]) & 0x7f];
        int result = 0;
        for (int i = argCount - 1; i >= 0; i--)
            args[i] = GameCanvas.popArg();
        int thread = GameCanvas.mode;
        switch (function) {
            case 1:
                result = GameCanvas.lastKey;
                break;
            case 3:
                GameCanvas.lastKey = 0;
                GameCanvas.heldKey = -9999;
                break;
            case 4:
                result = GameCanvas.createObject(-1, objectTemplates[args[0]], 0, 0);
                if (currentScreen() == 6) {
                    setupObject(result, TileMap.currentArea, false, -1, -1, true);
                    break;
                }
                setupObject(result, -1, false, -1, -1, false);
                break;
            case 5:
                GameCanvas.setObjectProp(args[0], args[1], args[2]);
                break;
            case 6:
                result = GameCanvas.getObjectProp(args[0], args[1]);
                break;
            case 7:
                result = args[2] + GameCanvas.getObjectProp(args[0], args[1]);
                GameCanvas.setObjectProp(args[0], args[1], result);
                break;
            case 8:
                if (GameCanvas.setObjectProp(args[0], 4, args[1]))
                    updateObjectAnim(args[0]);
                break;
            case 9:
                if (GameCanvas.setObjectProp(args[0], 5, args[1]))
                    updateObjectAnim(args[0]);
                break;
            case 10: {
                int flags = GameCanvas.getObjectProp(args[0], 2);
                int updated = isTrue(args[1]) ? flags | 0x10 : flags & ~0x10;
                if (flags != updated) {
                    GameCanvas.setObjectProp(args[0], 2, updated);
                    if (GameCanvas.getObjectProp(args[0], 5) == 7)
                        updateObjectAnim(args[0]);
                }
                break;
            }
            case 11: {
                int flags = GameCanvas.getObjectProp(args[0], 2);
                int updated = flags & ~0x20;
                if (flags != updated) {
                    GameCanvas.setObjectProp(args[0], 2, updated);
                    updateObjectAnim(args[0]);
                }
                break;
            }
            case 12: {
                int flags = GameCanvas.getObjectProp(args[0], 2);
                int updated;
                if (isTrue(args[1]))
                    updated = flags | 0x4000;
                else
                    updated = flags & ~0x4000;
                if (flags != updated) {
                    GameCanvas.setObjectProp(args[0], 2, updated);
                    updateObjectAnim(args[0]);
                }
                break;
            }
            case 13:
                GameCanvas.setObjectPos(args[0], args[1], args[2]);
                break;
            case 15:
                result = GameCanvas.getObjectAttr(args[0], args[1]);
                break;
            case 16:
                GameCanvas.setObjectFlag(args[0], args[1], isTrue(args[2]));
                break;
            case 17:
                result = GameCanvas.random(args[0]);
                break;
            case 18:
                result = GameCanvas.absolute(args[0]);
                break;
            case 19: {
                int dx = args[2] - args[0];
                int dy = args[3] - args[1];
                result = GameCanvas.sqrt(dx * dx + dy * dy);
                break;
            }
            case 20: {
                long start = System.currentTimeMillis();
                boolean animate = isTrue(args[1]);
                short delay = args[0];
                if (!animate) {
                    result = GameCanvas.setMessageDelay(delay) + 1;
                    break;
                }
                int saved = GameCanvas.saveState();
                int waited = (int) (System.currentTimeMillis() - start);
                do {
                    GameCanvas.paintFrame();
                    int step = 50;
                    if (50 > waited)
                        step = waited;
                    GameCanvas.setMessageDelay(step);
                    updateObjects(step);
                } while ((delay <= 100 || !GameCanvas.getFlag(8))
                        && (waited = (int) (System.currentTimeMillis() - start)) < delay);
                GameCanvas.restoreState(saved);
                result = (int) (System.currentTimeMillis() - start);
                if (delay > 0) {
                    GameCanvas.playTime += delay;
                    GameCanvas.sessionTime += delay;
                    GameCanvas.flushScreen();
                }
                break;
            }
            case 22:
                timerStart = System.currentTimeMillis();
                break;
            case 23: {
                long passed;
                result = (passed = System.currentTimeMillis() - timerStart) <= 32767L ? (short) passed : 32767;
                break;
            }
            case 24: {
                int when = (int) (System.currentTimeMillis() / 1000L) + args[0];
                GameCanvas.setVar(67, when >>> 16, false);
                GameCanvas.setVar(68, when & 0xffff, false);
                break;
            }
            case 25: {
                int seconds = (int) (System.currentTimeMillis() / 1000L);
                result = toScriptBool((args[0] << 16 | args[1] & 0xffff) <= seconds);
                break;
            }
            case 26:
                if ((result = (int) (System.currentTimeMillis() / 1000L) - (args[0] << 16 | args[1] & 0xffff)) < -32768) {
                    result = -32768;
                    break;
                }
                if (result > 32767)
                    result = 32767;
                break;
            case 27:
                GameCanvas.clearText();
                if (args[0] != -1)
                    GameCanvas.setTextKind(args[0], false);
                break;
            case 28:
                GameCanvas.setTextKind(args[0], isTrue(args[1]));
                break;
            case 30:
                GameCanvas.setObjectTarget(args[0], args[1], 0);
                break;
            case 31:
                GameCanvas.setTimer(args[0], args[1]);
                break;
            case 33: {
                int saved = GameCanvas.saveState();
                setTitleText(args[0], -1, true);
                showHeader = true;
                if (args[2] == 95) {
                    showBanner();
                    bodyRuns = colorRuns;
                    GameCanvas.showTextId(-2, -1, 131072);
                } else {
                    char[] text = parseColorTags(GameCanvas.getText(args[2]), -13312);
                    bodyRuns = colorRuns;
                    GameCanvas.showTextChars(text, -1, 131072);
                }
                GameCanvas.restoreState(saved);
                break;
            }
            case 34: {
                int saved = GameCanvas.saveState();
                setTitleText(args[0], args[1], false);
                showHeader = false;
                char[] text = parseColorTags(GameCanvas.getText(args[2]), -13312);
                bodyRuns = colorRuns;
                GameCanvas.showTextChars(text, -1, 134217728);
                GameCanvas.restoreState(saved);
                break;
            }
            case 35: {
                int saved = GameCanvas.saveState();
                setTitleText(args[0], -1, false);
                if (GameCanvas.state != 6 && GameCanvas.state != 7)
                    showHeader = true;
                else
                    showHeader = false;
                char[] text = parseColorTags(GameCanvas.getText(args[1]), -13312);
                bodyRuns = colorRuns;
                result = toScriptBool(GameCanvas.askQuestion(text, (char[][]) null) == 0);
                GameCanvas.restoreState(saved);
                break;
            }
            case 36: {
                int saved = GameCanvas.saveState();
                setTitleText(-1, -1, false);
                if (GameCanvas.state != 6 && GameCanvas.state != 7)
                    showHeader = true;
                else
                    showHeader = false;
                char[] text = parseColorTags(GameCanvas.getText(args[0]), -13312);
                bodyRuns = colorRuns;
                result = GameCanvas.askChoice(text, 86, 93);
                GameCanvas.restoreState(saved);
                break;
            }
            case 37:
                startScroll(true);
                break;
            case 38:
                stopScroll();
                break;
            case 39:
                result = toScriptBool(!scrolling);
                break;
            case 40:
                switch (fxMode = args[0]) {
                    case 0:
                        fxMode = 4;
                        break;
                    case 1:
                        fxMode = 256;
                        break;
                    case 2:
                        fxMode = 512;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        fxMode = 24;
                        fxMode = 0x18 | 0x20;
                        break;
                    default:
                        break;
                }
                loadImages(fxMode);
                if (titleImage != null) {
                    titleX = GameCanvas.screenWidth - titleImage.getWidth() >> 1;
                    titleY = GameCanvas.screenHeight - titleImage.getHeight() >> 1;
                    titleHeight = titleImage.getHeight();
                }
                if (logoImage != null) {
                    logoX = GameCanvas.screenWidth - logoImage.getWidth() >> 1;
                    logoHeight = logoImage.getHeight();
                    // logoBottom is where the title starts when logo and title are centred as one
                    // stack. Example: 320 px screen, logo 60, title 40 gives 170, so the logo
                    // spans 110..170 and the title 170..210.
                    logoBottom = (GameCanvas.screenHeight + (logoHeight + titleHeight) >> 1) - titleHeight;
                }
                animDone = true;
                screenState = -1;
                setScreenState(args[0]);
                break;
            case 41:
                result = toScriptBool(animDone);
                break;
            case 42:
                result = GameCanvas.readLevel();
                break;
            case 43:
                GameCanvas.resetState();
                break;
            case 44:
                GameCanvas.setLanguage(args[0]);
                break;
            case 45:
                result = GameCanvas.languageCount();
                break;
            case 46:
                GameCanvas.applyLanguage();
                break;
            case 47:
                GameCanvas.setOption(args[0]);
                break;
            case 48:
                switch (args[0]) {
                    case 4:
                        GameCanvas.setColorOf(args[0], -11506597);
                        break;
                    case 74:
                        GameCanvas.setColorOf(args[0], -256);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                GameCanvas.textBuffer = parseColorTags(GameCanvas.getText(args[0]), -16731968);
                GameCanvas.titleColor = colorRuns == null ? -16731968 : colorRuns[1];
                GameCanvas.setTitle(GameCanvas.textBuffer);
                break;
            case 51:
                GameCanvas.addMenuItem(args[0], GameCanvas.getText(args[1]), isTrue(args[3]));
                break;
            case 52:
                GameCanvas.addSliderItem(args[0], GameCanvas.getText(args[1]), isTrue(args[3]), args[4], isTrue(args[5]));
                break;
            case 54:
                GameCanvas.addIconItem(args[0], GameCanvas.getText(args[1]), args[3], isTrue(args[4]));
                break;
            case 55: {
                int saved = GameCanvas.saveState();
                result = GameCanvas.runMenu(args[0]);
                GameCanvas.restoreState(saved);
                break;
            }
            case 59:
                GameCanvas.enableMenuItem(args[0], isTrue(args[1]));
                break;
            case 61:
                result = GameCanvas.confirmKey;
                GameCanvas.confirmKey = args[0];
                break;
            case 62:
                setSoftKeys(isTrue(args[0]));
                break;
            case 63:
                setBottomLabel(isTrue(args[0]));
                setSoftKeys(softKeysShown);
                break;
            case 64:
                try {
                    // pack the statistics into one long, last field first
                    int field = statBitWidths.length - 1;
                    long packed = 0L + ((int) ((GameCanvas.playTime + 60000L - 1L) / 60000L) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getVar(62) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getObjectProp(3, 13) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getVar(63) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getObjectProp(2, 13) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getVar(65) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getObjectProp(1, 13) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getVar(64) & GameCanvas.bitMask(statBitWidths[field]));
                    packed = (packed << statBitWidths[--field]) + (GameCanvas.getObjectProp(0, 13) & GameCanvas.bitMask(statBitWidths[field]));
                    DataOutputStream stream = GameCanvas.openOutput("stats", false);
                    stream.writeLong(packed);
                    GameCanvas.closeRecord();
                } catch (Exception e) {
                }
                break;
            case 65:
                result = buildStatsCode(isTrue(args[0]), isTrue(args[1]));
                break;
            case 66:
                TacticalBattle.selectSquad(args[0]);
                break;
            case 67:
                TacticalBattle.setOrder(args[0], args[1], args[2]);
                break;
            case 68:
                TacticalBattle.moveUnit(args[0], args[1]);
                break;
            case 69:
                TacticalBattle.showUnitInfo(args[0]);
                break;
            case 70:
                TacticalBattle.skipWait();
                break;
            case 71: {
                int saved = GameCanvas.saveState();
                long start = System.currentTimeMillis();
                while (TacticalBattle.waitUntil > 0L && (System.currentTimeMillis() < TacticalBattle.waitUntil || TacticalBattle.waitHeld)) {
                    if (pendingRestart) {
                        TacticalBattle.waitUntil = -1L;
                        TacticalBattle.waitHeld = false;
                    }
                    GameCanvas.paintFrame();
                    GameCanvas.setMessageDelay(50);
                    updateObjects(50);
                    if (GameCanvas.lastKey == 9) {
                        TacticalBattle.skipWait();
                        GameCanvas.consumeKey();
                    }
                    if (GameCanvas.getFlag(8)) {
                        TacticalBattle.skipWait();
                        break;
                    }
                }
                GameCanvas.restoreState(saved);
                int waited = (int) (System.currentTimeMillis() - start);
                GameCanvas.playTime += waited;
                GameCanvas.sessionTime += waited;
                GameCanvas.flushScreen();
                break;
            }
            case 72:
                GameCanvas.applyScreen(args[0]);
                break;
            case 73:
                GameCanvas.resetFonts();
                break;
            case 74:
                GameCanvas.setAudioPaused(args[0] == 0);
                break;
            case 75:
                GameCanvas.vibrate(args[0]);
                break;
            case 76:
                saveGame(args[0], args[1], args[2]);
                break;
            case 77:
                if (TacticalBattle.missionStage == 0 && TacticalBattle.missionId >= 0)
                    saveGame(-1, -1, -1);
                break;
            case 78:
                try {
                    DataOutputStream stream = GameCanvas.openOutput("game", false);
                    stream.write(new byte[0]);
                    GameCanvas.closeRecord();
                } catch (Exception e) {
                }
                break;
            case 79:
                try {
                    DataInputStream stream = GameCanvas.openInput("game");
                    if (GameCanvas.vars == null || GameCanvas.flagBytes == null)
                        GameCanvas.initVars();
                    for (int i = GameCanvas.vars.length - 1; i > 17; i--)
                        GameCanvas.vars[i] = stream.readShort();
                    for (int i = GameCanvas.flagBytes.length - 1; i > 1; i--)
                        GameCanvas.flagBytes[i] = stream.readByte();
                    if (GameCanvas.objects != null) {
                        for (int i = GameCanvas.objects.length - 1; i >= 0; i--) {
                            if (GameCanvas.objects[i] != null && (GameCanvas.getObjectProp(i, 2) & 2) != 0) {
                                GameCanvas.setObjectPos(i, stream.readShort(), stream.readShort());
                                for (int field = 1; field < GameCanvas.objects[i][0]; field++) {
                                    int value = stream.readShort();
                                    if (field == 3) {
                                        // only bits 0x01 and 0x20 come from the save
                                        short current = (short) GameCanvas.getObjectProp(i, field - 1);
                                        int merged = current - (current & 1) + (value & 1);
                                        value = merged - (merged & 0x20) + (value & 0x20);
                                    }
                                    GameCanvas.setObjectProp(i, field - 1, value);
                                    updateObjectAnim(i);
                                }
                            }
                        }
                    }
                    GameCanvas.setVar(71, stream.readShort(), false);
                    for (int i = 0; i < 33; i++)
                        TacticalBattle.progress[i] = stream.readShort();
                    for (int i = 0; i < 16; i++)
                        TacticalBattle.queuedOrders[i] = -1;
                    TacticalBattle.activeOrder = -1;
                    GameCanvas.setVar(72, stream.readShort(), false);
                    TacticalBattle.missionStage = stream.readShort();
                    GameCanvas.setVar(73, stream.readShort(), false);
                    GameCanvas.setVar(74, stream.readShort(), false);
                    GameCanvas.playTime = stream.readLong();
                    stream.close();
                } catch (Exception e) {
                }
                break;
            case 80:
                result = toScriptBool(GameCanvas.recordExists("game"));
                break;
            case 83:
                GameCanvas.playTime = 0L;
                fxMode = 100;
                firstLoad = true;
                setScreenState(100);
                TacticalBattle.newGame();
                releaseImages(40);
                TileMap.currentArea = -1;
                break;
            case 84:
                GameCanvas.exitPending = true;
                break;
            case 85:
                GameCanvas.pendingCommand = null;
                openUrlPending = true;
                break;
            case 86:
                result = moreGamesUrl != null && moreGamesUrl.length() > 0 ? 65535 : 0;
                break;
            case 90:
                saveConfig();
                break;
            case 91:
                TacticalBattle.clearUnits();
                TacticalBattle.resetBattle();
                TileMap.reset();
                TacticalBattle.setPhase(0, false, false);
                TacticalBattle.setAutoMode(false);
                setSoftKeys(false);
                setBottomLabel(false);
                GameCanvas.confirmKey = -999;
                pendingLoad = true;
                break;
            case 92: {
                int length = GameCanvas.objectLists[args[0]].length;
                short[] grown = GameCanvas.resize(GameCanvas.objectLists[args[0]], length + 2);
                GameCanvas.objectLists[args[0]] = grown;
                grown[length] = args[1];
                grown[length + 1] = args[2];
                break;
            }
            case 93: {
                short[] list;
                int length = (list = GameCanvas.objectLists[args[0]]).length;
                for (int i = 0; i < length; i += 2) {
                    if (list[i] == args[1] && list[i + 1] == args[2]) {
                        list[i] = list[length - 2];
                        list[i + 1] = list[length - 1];
                        GameCanvas.objectLists[args[0]] = GameCanvas.resize(list, length - 2);
                        break;
                    }
                }
                break;
            }
            case 94:
                result = GameCanvas.callScript(args[0] * 5, true, -1, false, false);
                break;
            case 95:
                GameCanvas.setWindowAt(args[0], false, GameCanvas.mode, false);
                break;
            case 96:
                result = GameCanvas.mode;
                break;
            case 98: {
                short target = args[0];
                if ((GameCanvas.threadFlags[target] & 1) != 0) {
                    switch (args[1]) {
                        case 0:
                            GameCanvas.threadFlags[target] &= ~2;
                            break;
                        case 1:
                            GameCanvas.threadFlags[target] |= 2;
                            break;
                        case 2:
                            GameCanvas.setThreadState(target, 1);
                            break;
                        case 3:
                            GameCanvas.threadCount--;
                            GameCanvas.threadReturn[target] = -1;
                            GameCanvas.threadStack[target] = -1;
                            GameCanvas.threadPc[target] = -1;
                            GameCanvas.threadTimers[target] = 0;
                            GameCanvas.threadFlags[target] = 0;
                            GameCanvas.releaseThread(target);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 99:
                GameCanvas.yieldRequested = true;
                break;
            case 100:
                GameCanvas.threadWait[GameCanvas.mode] = args[0];
                GameCanvas.threadFlags[GameCanvas.mode] &= ~0x1e;
                GameCanvas.threadFlags[GameCanvas.mode] |= 4;
                GameCanvas.yieldRequested = true;
                break;
            case 101: {
                boolean allowed = true;
                switch (args[0]) {
                    case 3:
                        if (!GameCanvas.demoMode)
                            allowed = false;
                        break;
                    default:
                        break;
                }
                if (allowed) {
                    GameCanvas.threadWait[GameCanvas.mode] = args[1];
                    GameCanvas.threadFlags[GameCanvas.mode] &= ~0x1e;
                    GameCanvas.threadFlags[GameCanvas.mode] |= args[0] << 2;
                    GameCanvas.yieldRequested = true;
                }
                break;
            }
            case 102:
                GameCanvas.setThreadState(args[0], args[1]);
                break;
            case 103:
                GameCanvas.tables[args[0]][args[1]] = args[2];
                break;
            case 104:
                TacticalBattle.setPhase(args[0], isTrue(args[1]), isTrue(args[2]));
                break;
            case 105:
                result = toScriptBool(TacticalBattle.setAutoMode(isTrue(args[0])));
                break;
            case 106:
                TacticalBattle.focusUnit(args[0]);
                break;
            case 107:
                result = toScriptBool(TacticalBattle.isSpecialFlag());
                break;
            case 108:
                releaseImages(args[0]);
                break;
            case 109: {
                short mission = args[0];
                if (GameCanvas.state == 6) {
                    setScreenState(100);
                    setProgress(5);
                    TacticalBattle.loadMission(mission);
                    TileMap.loadArea(mission);
                    setProgress(95);
                    GameCanvas.setMessageDelay(50);
                    setProgress(100);
                    GameCanvas.setMessageDelay(150);
                    setScreenState(-1);
                }
                break;
            }
            case 110:
                result = currentScreen() == 6 ? TileMap.currentArea : -1;
                break;
            case 111:
                TacticalBattle.setUnitTarget(args[0], args[1]);
                break;
            case 112:
                TacticalBattle.selectUnit(args[0]);
                break;
            case 113:
                TacticalBattle.highlightUnit(args[0]);
                break;
            case 114:
                result = currentScreen() == 6 ? toScriptBool(TileMap.isRevealed(args[0])) : 0;
                break;
            case 115:
                result = TacticalBattle.countUnits(args[0], args[1], args[2]);
                break;
            case 116:
                switch (args[0]) {
                    case 0:
                        result = TacticalBattle.statKills;
                        break;
                    case 1:
                        result = TacticalBattle.statLosses;
                        break;
                    case 2:
                        result = TacticalBattle.statTurns;
                        break;
                    case 3:
                        result = TacticalBattle.statScore;
                        break;
                    default:
                        result = 0;
                        break;
                }
                break;
            case 117:
                result = TacticalBattle.pathTo(args[0], GameCanvas.getObjectAttr(args[0], 4), GameCanvas.getObjectAttr(args[0], 5), args[1], isTrue(args[2]), true);
                break;
            case 118:
                TacticalBattle.setUnitOrder(args[0], args[1]);
                break;
            case 119:
                switch (args[0]) {
                    case 0:
                        result = TileMap.scrollY + TileMap.offsetY;
                        break;
                    case 1:
                        result = TileMap.scrollX + TileMap.offsetX + GameCanvas.screenWidth - 1;
                        break;
                    case 2:
                        result = TileMap.scrollY + TileMap.offsetY + GameCanvas.screenHeight - 1;
                        break;
                    case 3:
                        result = TileMap.scrollX + TileMap.offsetX;
                        break;
                    default:
                        break;
                }
                break;
            case 120:
                TacticalBattle.centerOnUnit(args[0]);
                break;
            case 121:
                if (GameCanvas.state == 6 && TacticalBattle.missionId < 0)
                    TileMap.centerOn(args[0], true, false, args[1]);
                break;
            case 122:
                if (GameCanvas.state == 6) {
                    result = toScriptBool((TileMap.findPath(args[0], args[1], args[2], isTrue(args[3]), isTrue(args[4])) & 0x80) == 0);
                    break;
                }
                result = 0;
                break;
            case 123:
                TacticalBattle.endTurn();
                break;
            case 124:
                TacticalBattle.startTurn();
                break;
            case 125:
                result = TacticalBattle.spawnUnit(args[0], GameCanvas.mode, args[1], args[2], args[3]);
                break;
            case 126:
                TacticalBattle.killUnit(args[0]);
                break;
            case 127:
                result = TacticalBattle.unitAt(args[0], args[1]);
                break;
            case 128:
                TacticalBattle.setUnitStat(args[0], args[1], args[2]);
                break;
            case 129:
                TacticalBattle.moveUnitTo(args[0], args[1], args[2], args[3]);
                break;
            case 130:
                TacticalBattle.updateVisibility();
                break;
            case 131:
                TacticalBattle.setUnitActive(args[0], isTrue(args[1]));
                break;
            case 132:
                TacticalBattle.resetSelection();
                break;
            case 133:
                result = TacticalBattle.unitStatus(args[0]);
                break;
            case 134:
                result = TacticalBattle.selectedUnit();
                break;
            case 135:
                result = TacticalBattle.distanceBetween(args[0], args[1]);
                break;
            case 136:
                result = toScriptBool(TacticalBattle.isAlive(args[0]));
                break;
            case 137:
                TacticalBattle.attack(args[0], args[1]);
                break;
            case 138:
                if (currentScreen() == 6)
                    TileMap.setTile(args[0], args[1], args[2]);
                break;
            case 139:
                if (GameCanvas.state == 6) {
                    result = toScriptBool(TileMap.isIdle());
                    break;
                }
                result = toScriptBool(false);
                break;
            case 140:
                TileMap.cursorMode = args[0];
                break;
            case 141:
                result = TacticalBattle.unitIds[args[0]];
                break;
            case 142:
                result = TacticalBattle.registerObject(args[0], isTrue(args[1]));
                break;
            case 143:
                TacticalBattle.swapUnits(args[0], args[1]);
                break;
            case 144:
                result = toScriptBool(TacticalBattle.canReach(args[0], args[1], args[2]));
                break;
            case 145:
                TacticalBattle.unitData[args[0] - GameCanvas.vars[41]] = (args[1] & 0xffff) << 16 | args[2] & 0xffff;
                break;
            case 146:
                result = TacticalBattle.unitData[args[0] - GameCanvas.vars[41]] >> 16 & 0xffff;
                break;
            case 147:
                result = TacticalBattle.unitData[args[0] - GameCanvas.vars[41]] & 0xffff;
                break;
            case 148: {
                // sort unit indices by the given property
                int[] order = new int[GameCanvas.vars[43]];
                for (int i = 0; i < order.length; i++)
                    order[i] = i;
                short prop = args[0];
                boolean swapped;
                do {
                    swapped = false;
                    for (int i = 1; i < order.length; i++) {
                        int left = GameCanvas.getObjectProp(TacticalBattle.unitIds[order[i - 1]], prop);
                        int right = GameCanvas.getObjectProp(TacticalBattle.unitIds[order[i]], prop);
                        if (left > right || left == right && order[i - 1] < order[i]) {
                            int temp = order[i];
                            order[i] = order[i - 1];
                            order[i - 1] = temp;
                            if (i > 1)
                                i--;
                            swapped = true;
                        }
                    }
                } while (swapped);
                result = order[args[1]];
                break;
            }
            case 149: {
                boolean swapped;
                do {
                    swapped = false;
                    for (int i = 1; i < GameCanvas.vars[42]; i++) {
                        int slot = i + GameCanvas.vars[41];
                        int left = GameCanvas.getObjectProp(TacticalBattle.unitIds[slot - 1], 10);
                        int right = GameCanvas.getObjectProp(TacticalBattle.unitIds[slot], 10);
                        if (left < right || left == right && TacticalBattle.unitIds[slot - 1] > TacticalBattle.unitIds[slot]) {
                            int temp = TacticalBattle.unitIds[slot];
                            TacticalBattle.unitIds[slot] = TacticalBattle.unitIds[slot - 1];
                            TacticalBattle.unitIds[slot - 1] = temp;
                            if (i > 1)
                                i--;
                            swapped = true;
                        }
                    }
                } while (swapped);
                break;
            }
            case 150:
                result = 65535;
                if (GameCanvas.vars[51] == 1) {
                    short unit = args[0];
                    int team = TacticalBattle.unitTeams[unit] >> 8;
                    int group = TacticalBattle.unitTeams[unit] & 0xff;
                    if (team != 1) {
                        for (int i = 0; i < GameCanvas.vars[41]; i++) {
                            if (TacticalBattle.unitTeams[i] != -1) {
                                int otherTeam = TacticalBattle.unitTeams[i] >> 8;
                                if (group == (TacticalBattle.unitTeams[i] & 0xff) && team != otherTeam)
                                    result = toScriptBool(GameCanvas.getObjectProp(TacticalBattle.unitIds[i], 5) == 5);
                            }
                        }
                    }
                }
                break;
            case 151: {
                int base = args[0] * 3;
                int health = GameCanvas.getObjectProp(TacticalBattle.unitIds[args[0]], 11);
                if (args[1] != 32767 && TacticalBattle.damageLog[base] != 32767) {
                    TacticalBattle.damageLog[base] += args[1];
                    TacticalBattle.damageLog[base + 1] = health;
                    TacticalBattle.damageLog[base + 2] = health + TacticalBattle.damageLog[base];
                    break;
                }
                TacticalBattle.damageLog[base] = args[1];
                TacticalBattle.damageLog[base + 1] = health;
                TacticalBattle.damageLog[base + 2] = health;
                break;
            }
            case 152:
                for (int i = 0; i < TacticalBattle.damageLog.length; i += 3) {
                    if (TacticalBattle.damageLog[i] != 0 && TacticalBattle.damageLog[i] != 32767) {
                        int scaled = TacticalBattle.damageLog[i] * args[0] / args[1];
                        TacticalBattle.damageLog[i + 2] = TacticalBattle.damageLog[i + 1] + scaled;
                        TacticalBattle.damageLog[i] = scaled;
                    }
                }
                break;
            case 153: {
                TacticalBattle.loadStats();
                short[] object;
                short level = (object = GameCanvas.objects[args[0]])[14];
                int modifier = (object[1] - 15) * 5;
                object[12] = object[13] = (short) (TacticalBattle.baseHealth[level] * (TacticalBattle.unitModifiers[modifier] & 0xff) / 100);
                modifier++;
                object[20] = (short) (TacticalBattle.baseAmmo[level] * (TacticalBattle.unitModifiers[modifier] & 0xff) / 100 * 100);
                modifier++;
                object[16] = (short) (TacticalBattle.baseAttack[level] * (TacticalBattle.unitModifiers[modifier] & 0xff) / 100);
                modifier++;
                object[17] = (short) (TacticalBattle.baseDefense[level] * (TacticalBattle.unitModifiers[modifier] & 0xff) / 100);
                modifier++;
                object[11] = (short) (TacticalBattle.baseSpeed[level] * (TacticalBattle.unitModifiers[modifier] & 0xff) / 100);
                object[18] = (short) (level < TacticalBattle.levelThresholds.length - 1 ? TacticalBattle.levelThresholds[level + 1] : 32767);
                break;
            }
            case 154: {
                int saved = GameCanvas.saveState();
                result = TacticalBattle.buyItem(args[0], args[1]);
                GameCanvas.restoreState(saved);
                break;
            }
            case 155: {
                int saved = GameCanvas.saveState();
                result = TacticalBattle.showUnitMenu(args[0], isTrue(args[1]));
                GameCanvas.restoreState(saved);
                break;
            }
            case 156:
                TacticalBattle.history = new short[20][];
                TacticalBattle.historyCount = 0;
                TileMap.pathLength = 0;
                TileMap.pathIndex = 0;
                TacticalBattle.commandBytes = new byte[24];
                for (int i = 0; i < GameCanvas.vars[43]; i++)
                    GameCanvas.setObjectProp(TacticalBattle.unitIds[i], 8, 0);
                break;
            case 157:
                TacticalBattle.applyArgs(args);
                break;
            case 158:
                if (args[1] == 0) {
                    result = 1224 - TacticalBattle.unitCosts[TacticalBattle.unitTeams[args[0]] & 0xff];
                    break;
                }
                result = 3302;
                break;
            default:
                break;
        }
        // high bit: the function returns a value to the calling thread
        if ((info & 0x80) != 0) {
            int current = GameCanvas.mode;
            GameCanvas.mode = thread;
            GameCanvas.pushResult(result);
            GameCanvas.mode = current;
        }
    }

    public static void invokeScript(int script, boolean unused1, boolean unused2) {
        try {
            GameCanvas.callScript(script * 5, true, -1, true, false);
        } catch (Exception e) {
        }
    }

    public static final boolean isBlocked(int kind) {
        switch (kind) {
            case 3:
                if (!GameCanvas.demoMode)
                    return true;
                return false;
            default:
                return false;
        }
    }

    private static void tickSystem(int delta) {
        GameCanvas.setVar(28, delta, false);
        GameCanvas.setVar(29, GameCanvas.getVar(29) + 1, false);
        boolean wasRunning = TacticalBattle.missionStage > 0;
        try {
            GameCanvas.setState(-1, delta);
        } catch (Exception e) {
        }
        if (wasRunning && TacticalBattle.missionStage == 0 && TacticalBattle.missionId >= 0)
            saveGame(-1, -1, -1);
        if (dirtyFlag) {
            if (GameCanvas.state != 5)
                GameCanvas.setWindowAt(21, false, -1, false);
            dirtyFlag = false;
        }
        short pending;
        if (GameCanvas.state == 5 && (pending = GameCanvas.getVar(79)) >= 0) {
            GameCanvas.setVar(79, -1, false);
            GameCanvas.setWindowAt(pending, false, -1, false);
        }
    }

    private static void loadImages(int flags) {
        if ((flags & 1) != 0 && barEdgeImage == null)
            barEdgeImage = GameCanvas.loadImage("/w.bin", 4, 0, 0);
        if ((flags & 2) != 0 && barFillImage == null)
            barFillImage = GameCanvas.loadImage("/w.bin", 5, 0, 0);
        if ((flags & 0x400) != 0)
            cornerImage = GameCanvas.loadImage("/w.bin", 0, 0, 0);
        if ((flags & 4) != 0)
            bgArtImage = GameCanvas.loadImage("/w.bin", 1, 0, 0);
        if ((flags & 0x100) != 0)
            bgArtImage = GameCanvas.loadImage("/w.bin", 2, 0, 0);
        if ((flags & 0x200) != 0)
            bgArtImage = GameCanvas.loadImage("/w.bin", 3, 0, 0);
        if ((flags & 0x10) != 0)
            logoImage = GameCanvas.loadImage("/s.bin", 0, 0, 0);
        if ((flags & 8) != 0) {
            if (GameCanvas.readLevel() == -1 && GameCanvas.languageCount() > 1)
                titleImage = GameCanvas.loadImage("/s.bin", 1, 0, 0);
            else
                titleImage = GameCanvas.loadImage(String.valueOf(GameCanvas.getLabel(0)), GameCanvas.getLabelIndex(0), 0, 0);
        }
        if ((flags & 0x20) != 0) {
            frameBottomImage = GameCanvas.loadImage("/m2.bin", 2, 0, 0);
            frameTopImage = GameCanvas.loadImage("/m2.bin", 1, 0, 0);
        }
    }

    public static void setScreenState(int state) {
        screenState = state;
        if (state == -1)
            progressBest = -1;
        animDone = false;
        animStart = System.currentTimeMillis();
        elapsed = 0;
        switch (screenState) {
            case 0:
            case 1:
            case 2:
                duration = 2000;
                return;
            case 3:
                logoSlide = logoBottom;
                titleSlide = GameCanvas.screenHeight - logoBottom;
                logoY = -logoHeight;
                titleY = GameCanvas.screenHeight;
                duration = 800;
                return;
            case 4:
                logoY = logoBottom - logoHeight;
                titleY = logoBottom;
                duration = 1000;
                return;
            case 5:
                logoY = -logoHeight;
                titleY = 0;
                duration = 1000;
                break;
            case 6:
                duration = 1000;
                return;
            case 100:
                if (progressBest == -1) {
                    progressBest = 0;
                    barPad = (barHeight = barEdgeImage.getHeight()) - barFillImage.getHeight() >> 1;
                    barWidth = GameCanvas.screenWidth * 6 / 8 - (barPad << 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void setProgress(int percent) {
        if (screenState != 100)
            return;
        if (percent > 100) {
            animDone = true;
            percent = 100;
        }
        int filled;
        if ((filled = barWidth * percent / 100) > progressBest) {
            progressBest = filled;
            progressTarget = percent;
            GameCanvas.paintFrame();
        }
    }

    private static void drawScreen(Graphics g) {
        if (screenState == -1)
            return;
        GameCanvas.fillBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                g.setColor(-1);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (bgArtImage != null)
                    g.drawImage(bgArtImage, GameCanvas.screenWidth - bgArtImage.getWidth() >> 1, GameCanvas.screenHeight - bgArtImage.getHeight() >> 1, 0);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 3:
                g.drawImage(logoImage, logoX, logoY, 0);
                g.drawImage(titleImage, titleX, titleY, 0);
                return;
            case 4:
            case 5:
                g.setColor(-16777216);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawTiled(g, 0, titleY + titleHeight, GameCanvas.screenWidth, frameBottomImage.getHeight(), frameTopImage);
                drawTiled(g, 0, titleY + titleHeight + frameBottomImage.getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight, frameBottomImage);
                if (logoImage != null)
                    g.drawImage(logoImage, logoX, logoY, 0);
                if (titleImage != null)
                    g.drawImage(titleImage, titleX, titleY, 0);
                break;
            case 6: {
                g.setColor(-16777216);
                int cover;
                if ((cover = GameCanvas.screenHeight * elapsed / 1000) > 0) {
                    g.fillRect(0, 0, GameCanvas.screenWidth, cover);
                    g.fillRect(0, GameCanvas.screenHeight - cover, GameCanvas.screenWidth, cover);
                    return;
                }
                break;
            }
            case 100: {
                // loading bar
                if (firstLoad) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                int x = GameCanvas.screenWidth - barWidth - (barPad << 1) >> 1;
                int y = GameCanvas.screenHeight * 7 / 8 - (barHeight >> 1);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(barColor);
                g.drawLine(x, y, x + barWidth - 1, y);
                g.setColor(0);
                g.drawLine(x, y + barHeight - 1, x + barWidth - 1, y + barHeight - 1);
                g.drawImage(barEdgeImage, x, y, 0);
                g.drawImage(barEdgeImage, x + barWidth - barEdgeImage.getWidth(), y, 0);
                drawTiled(g, x + barPad, y + barPad, progressBest - 2 * barPad, barHeight - 2 * barPad, barFillImage);
                return;
            }
            default:
                break;
        }
    }

    private static void drawTiled(Graphics g, int x, int y, int width, int height, Image image) {
        int[] clip = GameCanvas.saveClip(g);
        GameCanvas.fillBackground(g, x, y, width, height);
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        for (int px = x; px < x + width; px += tileWidth) {
            for (int py = y; py < y + height; py += tileHeight) {
                GameCanvas.clipRect(g, px, py, px + tileWidth < x + width ? tileWidth : x + width - px,
                        py + tileHeight < y + height ? tileHeight : y + height - py);
                g.drawImage(image, px, py, 0);
            }
        }
        GameCanvas.restoreClip(g, clip);
    }

    private static void drawBackdrop(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, titleY, GameCanvas.screenWidth, titleY + titleHeight);
        if (frameTopImage == null || frameBottomImage == null)
            loadImages(32);
        if (titleImage == null)
            loadImages(8);
        drawTiled(g, 0, titleY + titleHeight, GameCanvas.screenWidth, frameBottomImage.getHeight(), frameTopImage);
        drawTiled(g, 0, titleY + titleHeight + frameBottomImage.getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight, frameBottomImage);
        g.drawImage(titleImage, titleX, titleY, 0);
    }

    private static int measureRow() {
        if (barFrame == -1) {
            if (frameTopImage == null || frameBottomImage == null)
                loadImages(32);
            barFrame = frameTopImage.getHeight() >> 2;
        }
        return titleHeight + barFrame;
    }

    public static final MIDlet getMidlet() {
        return GameCanvas.midlet;
    }

    public static void drawObjectOverlay(int id, int kind, int x, int y) {
        if (kind == 11) {
            short lives;
            if ((lives = GameCanvas.vars[58]) <= 0) {
                TacticalBattle.removeUnit(id);
                GameCanvas.removeObject(id);
                return;
            }
            if (lives > 3)
                lives = 3;
            GameCanvas.setFontColor(0, -65536);
            GameCanvas.drawNumber(0, lives, 1, x - (GameCanvas.charWidth(0, (char) (lives + 48), false) >> 1), y - GameCanvas.fontHeight(0), false, false);
        }
    }

    public static void updateObjectBounds(int id) {
        short[] object;
        short base = (object = GameCanvas.objects[id])[0];
        if (object != null && object.length > 0 && object[base] != -1)
            TileMap.setObjectBounds(id, object[base + 6], object[base + 7], object[base + 8], object[base + 9]);
    }

    public static final void onObjectEvent(int id, int kind, int event) {
        if (event == -1 && GameCanvas.getObjectAttr(id, 2) <= 0 && (GameCanvas.getObjectAttr(id, 3) & 0x20) != 0) {
            if (kind != 11) {
                TacticalBattle.removeUnit(id);
                GameCanvas.removeObject(id);
                return;
            }
            GameCanvas.setObjectFlag(id, -2, false);
            GameCanvas.setObjectFlag(id, 1, true);
        }
        int action = GameCanvas.getObjectProp(id, 5);
        boolean active = (GameCanvas.getObjectProp(id, 2) & 0x200) != 0;
        switch (action) {
            case 1:
                if (active && event == -1) {
                    int unit;
                    if (TacticalBattle.isUnitIndex(unit = TacticalBattle.findUnitIndex(id))
                            && (TacticalBattle.unitData[unit - GameCanvas.vars[41]] >> 16 & 0xffff) == 1024)
                        GameCanvas.setObjectProp(id, 5, 2);
                    else
                        GameCanvas.setObjectProp(id, 5, 0);
                    updateObjectAnim(id);
                    return;
                }
                break;
            case 3:
                if (active) {
                    if (event == -1) {
                        GameCanvas.setObjectProp(id, 5, 0);
                        updateObjectAnim(id);
                        TacticalBattle.wave++;
                        return;
                    }
                    if (event == 1) {
                        if (TacticalBattle.wave == 2) {
                            GameCanvas.killObject(id);
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        for (int i = 0; i < GameCanvas.vars[43]; i++) {
                            int unit = TacticalBattle.unitIds[i];
                            int damage;
                            if ((damage = TacticalBattle.damageLog[i * 3]) != 32767) {
                                if (damage < 0) {
                                    GameCanvas.setObjectProp(unit, 5, 1);
                                    updateObjectAnim(unit);
                                    spawnEffects(16, unit, i);
                                } else if (damage > 0) {
                                    spawnEffects(15, unit, i);
                                }
                            }
                        }
                        return;
                    }
                }
                break;
            case 4:
                if (active && event == 2 && TacticalBattle.historyCount > 0)
                    GameCanvas.triggerObject(id, 1);
                break;
            default:
                break;
        }
    }

    private static void spawnEffects(int type, int target, int owner) {
        for (int remaining = GameCanvas.random(5); remaining >= 0; remaining--) {
            int x = GameCanvas.getObjectAttr(target, 6);
            int y = GameCanvas.getObjectAttr(target, 7);
            int created;
            GameCanvas.markObject(created = GameCanvas.createObject(type, (short[]) null, x + GameCanvas.random(GameCanvas.getObjectAttr(target, 8)),
                    y + GameCanvas.random(GameCanvas.getObjectAttr(target, 9))), 32, true);
            int slot = TacticalBattle.registerObject(created, true);
            TacticalBattle.effectOwners[slot] = owner;
        }
    }

    public static void updateObjects(int delta) {
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            if (GameCanvas.objects[i] != null)
                GameCanvas.updateObject(i, delta);
        }
    }

    public static short[] loadAnimBank(int bank) {
        if (GameCanvas.animBankTables[bank] == null) {
            int entry = (bank << 1) + 1;
            GameCanvas.selectFile("/animBanks.bin");
            GameCanvas.setAnimBank(bank, GameCanvas.loadImage(null, entry, 0, 0), GameCanvas.openStream(null, entry + 1));
            GameCanvas.flushCache();
        }
        GameCanvas.flushScreen();
        GameCanvas.redrawCount = 0;
        return GameCanvas.animBankTables[bank];
    }

    public static void setupObject(int id, int area, boolean persistent, int width, int height, boolean register) {
        GameCanvas.setObjectProp(id, 1, area);
        int flags = GameCanvas.getObjectProp(id, 2);
        int updated;
        if (persistent)
            updated = flags | 2;
        else
            updated = flags & ~2;
        GameCanvas.setObjectProp(id, 2, updated & ~8 & ~0x40 & ~0x400);
        if (GameCanvas.getObjectProp(id, 3) >= 0) {
            updateObjectAnim(id);
        } else {
            GameCanvas.setObjectAttr(id, 6, GameCanvas.getObjectAttr(id, 4));
            GameCanvas.setObjectAttr(id, 7, GameCanvas.getObjectAttr(id, 5));
            GameCanvas.setObjectAttr(id, 8, width);
            GameCanvas.setObjectAttr(id, 9, height);
        }
        if (register)
            TacticalBattle.newObjects[TacticalBattle.newObjectCount++] = (short) id;
    }

    public static void updateObjectAnim(int id) {
        int walk;
        if ((walk = GameCanvas.getObjectProp(id, 3)) >= 0) {
            updateObjectBounds(id);
            int action = GameCanvas.getObjectProp(id, 5);
            int direction = GameCanvas.getObjectProp(id, 4);
            int anim = -1;
            if (walk < animFrames.length && direction < animFrames[walk].length && action < animFrames[walk][direction].length
                    && (anim = animFrames[walk][direction][action]) != -1)
                anim &= 0xff;
            GameCanvas.setObjectAnim(id, anim);
            if (action == 0)
                GameCanvas.setObjectTimer(id, -(90 + GameCanvas.random(21)));
            int flags = GameCanvas.getObjectProp(id, 2);
            if (action == 7 && (flags & 0x10) != 0)
                GameCanvas.setObjectTimer(id, -200);
            if ((flags & 0x20) != 0)
                GameCanvas.setObjectFlag(id, 2, false);
            if ((flags & 0x4000) != 0)
                GameCanvas.setObjectFlag(id, 1, false);
            if (TacticalBattle.followedId != -1 && (flags & 0x400) != 0)
                TacticalBattle.followObject(id);
        }
    }

    public static void applyObjectState(int id, int state) {
        int parts = GameCanvas.objectPartCount(id);
        boolean changed = false;
        for (int i = 1; i < parts; i++)
            changed |= GameCanvas.setPartState(id, i, 0, state);
        int attr;
        if (changed && ((attr = GameCanvas.getObjectAttr(id, 3)) & 4) == 0) {
            GameCanvas.setObjectAttr(id, 3, attr | 4);
            updateObjectBounds(id);
        }
    }

    static {
        margin = 2;
        openUrlPending = false;
        frameCounter = 0;
        pauseStart = -1L;
        pendingRestart = false;
        pendingLoad = false;
        pendingRefresh = false;
        pendingReset = false;
        scrollStart = 0L;
        scrolling = false;
        reloadPending = false;
        errorCodes = new int[]{1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
                1073746183, 1073746184, 1073746185, 4362, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
                1073746192, -2147479279, -2147479278, -2147479277, -2147479276, -2147479275, -2147479274};

        paletteTag = new char[]{80, 76, 84, 69};

        textColor = 97;
        selectColor = 89;
        boxTextColor = -9852928;

        softKeysShown = true;
        labelShownAt = 0L;
        bottomLabelShown = false;
        bottomLabelAt = 0L;
        glyphUp = new char[]{166};
        glyphNext = new char[]{167};
        glyphCheck = new char[]{168};
        glyphCross = new char[]{169};
        labelOk = new char[]{170};
        labelBack = new char[]{171};
        labelCancel = new char[]{172};
        openBracket = new char[]{'['};
        closeBracket = new char[]{']'};

        showCursor = true;
        menuMode = 0;

        pulseValue = 0;
        pulseStep = 7;
        softKeyLabelSet = false;

        listHeight = -1;
        showHeader = false;
        savedTextIndex = -1;
        statBitWidths = new int[]{5, 9, 5, 7, 5, 8, 5, 10, 10};

        dirtyFlag = false;

        barFrame = -1;
        progressBest = -1;
        barColor = 16777215;
        bgLevel = 0;
        firstLoad = false;
        fxMode = -1;
        propertyNames = new String[]{"MIDlet-Version", "GET_MORE_GAMES_URL"};
    }
}
