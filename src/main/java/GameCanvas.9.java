import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int viewX;
    private static int viewY;
    private static int cursor;
    private static int keyCode;
    private static int keyRepeat;
    private static int keysDown;
    private static int keysPressed;
    private static short[] config;
    private static int dragRange;
    private static int[] faceColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
    private static int entityCount = 0;
    private static int focusIndex;
    private static int bottomMargin;
    private static int[] menuOptions = new int[4];
    private static int[] entitySlots = new int[30];
    private static int lastHighlight;
    private static short[] itemCosts;
    private static int effectCount;
    private static boolean finished = false;
    private static int menuIndex = 0;
    private static int[] menuOrder = null;
    private static boolean dirty;
    private static int cursorX;
    private static int scrollLimit;
    private static int deltaY = 0;
    private static char[] glyphChars = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static byte[] itemTypes;
    private static long[] cacheTimes = new long[208];
    private static Image[] tileImages;
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static Image mapImage;
    private static Graphics bufferGraphics;
    private static boolean fullRepaint;
    private static int centerOffsetX;
    private static int centerOffsetY;
    private static int camX;
    private static int camY;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    private static int targetX;
    private static int targetY;
    private static int shakeTicks;
    private static int shakeDuration;
    private static int shakeStartStrength;
    private static int shakeEndStrength;
    private static int[] defaultColorRuns;
    private static boolean softkeyDisabled = false;
    private static boolean helpRequested = false;
    private static boolean needSwitch = false;
    private static int introOffset;
    private static long startTime = 0L;
    private static boolean introActive = false;
    private static boolean saving = false;
    private static byte[] paletteData;
    private static int borderColor = -9852928;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int minPanelHeight;
    private static int lineHeight;
    private static int pageCount;
    private static int pageIndex;
    private static boolean keyEnabled = true;
    private static boolean helpVisible = false;
    private static Image backgroundImage;
    private static Image arrowImage;
    private static char[] leftArrowChar = {'\u00aa'};
    private static char[] rightArrowChar = {'\u00ab'};
    private static char[] checkMark = {'\u00ac'};
    private static int[] textLayout;
    private static int defaultChoice;
    private static int textBoxMode = 0;
    private static char[] captionChars;
    private static int[] skipDrawing;
    private static int[] activeBuffer;
    private static int[] captionLayout;
    private static boolean captionBlink;
    private static boolean hintRequested = false;
    private static int captionOffset;
    private static int captionStep;
    private static int captionDelay;
    private static int topBarHeight;
    private static int transitionPercent;
    private static volatile boolean animating2;
    private static Image menuImage;
    private static Image barTileTop;
    private static Image barTileBottom;
    private static Image titleImage;
    private static Image frameImage;
    private static char[] titleChars;
    private static int flags;
    private static int resumeState;
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    private static int currentSlot;
    private static short[] pendingTasks;
    private static short[] counters;
    private static StringBuffer statsBuffer;
    private static int[] textColor;
    private static volatile int state;
    private static long frameStartTime;
    private static long playTime;
    private static Graphics canvasGraphics;
    private static int screenWidth2;
    private static int screenHeight;

    /**
     * Paints the current screen. The volatile state is read once so the whole switch sees one
     * value; state 2 paints whatever screen resumeState names.
     */
    private static void paintScreen() {
        Graphics graphics = canvasGraphics;
        int paintState;
        if ((paintState = state) == 2) {
            paintState = resumeState;
        }
        switch (paintState) {
            case 0:
                if (transitionPercent == 100) {
                    drawScene(graphics);
                    return;
                }
                break;
            case 5:
                graphics.setColor(2105376);
                graphics.fillRect(0, 0, screenWidth2, screenHeight);
                refreshFrame();
                if (transitionPercent == 100) {
                    drawScene(graphics);
                }
                if (hintRequested || helpRequested) {
                    drawHintBubble();
                }
                if (!helpVisible && !needSwitch) {
                    break;
                }
                drawStatusBubble();
                return;
            case 6:
                if (!introActive && transitionPercent != 100) {
                    int drawn = 1;
                    Graphics mapGraphics;
                    // Negating the translation gives the physical screen origin, so the fills
                    // below cover the whole display whatever translation is in effect.
                    int originX = -(mapGraphics = canvasGraphics).getTranslateX();
                    int originY = -mapGraphics.getTranslateY();
                    if (mapImage != null) {
                        // The whole screen is cleared on request and on every shake tick, because
                        // a shaken map image moves and would leave the previous frame's edges
                        // uncovered. fullRepaint is cleared only here.
                        if (fullRepaint || shakeTicks > 0) {
                            fullRepaint = false;
                            // The clip is widened first so the black fill is not limited by a clip
                            // left over from earlier drawing.
                            mapGraphics.setClip(-100, -100, 1000, 1000);
                            mapGraphics.setColor(-16777216);
                            mapGraphics.fillRect(originX, originY, screenWidth2, screenHeight);
                            Graphics target = mapGraphics;
                            int[] clip = saveClip(mapGraphics);
                            int translateX = target.getTranslateX();
                            int translateY = target.getTranslateY();
                            target.setClip(-translateX, -translateY, screenWidth2, screenHeight);
                            target.setColor(-16777216);
                            target.fillRect(-translateX, -translateY, screenWidth2, 0);
                            target.fillRect(-translateX, -translateY + screenHeight, screenWidth2, 0);
                            restoreClip(target, clip);
                        }
                        mapGraphics.setClip(originX, originY, screenWidth2, screenHeight);
                        int viewLeft = targetX - camX + scrollOffsetX;
                        int viewTop = targetY - camY + scrollOffsetY;
                        // The map image is placed 16 pixels up and left of the view origin, so its
                        // visible content starts at drawX + 16 and drawY + 16. The letterbox clip
                        // below relies on this.
                        int drawX = viewLeft - (16 + centerOffsetX);
                        int drawY = viewTop - (16 + centerOffsetY);
                        // screen shake, strength interpolated over its duration
                        if (shakeTicks > 0) {
                            // Strength moves linearly from start to end as shakeTicks counts down.
                            // With start 100, end 0 and duration 10, it is 100 at ticks 10 and 50
                            // at ticks 5. shakeDuration must be non-zero whenever shakeTicks is
                            // positive.
                            int strength = shakeStartStrength + (shakeEndStrength - shakeStartStrength) * (shakeDuration - shakeTicks) / shakeDuration;
                            // The amplitude is strength percent of one eighth of the screen,
                            // rounded up. A width of 240 at strength 50 gives (30 * 50 + 99) / 100
                            // = 15 pixels.
                            int shakeX = (screenWidth2 / 8 * strength + 99) / 100;
                            drawX += randomInt(shakeX * 2) - shakeX;
                            int shakeY = (screenHeight / 8 * strength + 99) / 100;
                            drawY += randomInt(shakeY * 2) - shakeY;
                        }
                        // a map smaller than the screen is drawn clipped on a black background
                        int letterbox;
                        // Only the axis where the map is smaller is clipped to the map's size. The
                        // other axis keeps the full screen.
                        if ((letterbox = mapPixelWidth >= screenWidth2 && mapPixelHeight >= screenHeight ? 0 : 1) != 0) {
                            mapGraphics.setColor(-16777216);
                            mapGraphics.fillRect(0, 0, screenWidth2, screenHeight);
                            int clipX = 0;
                            int clipY = 0;
                            int clipWidth = screenWidth2;
                            int clipHeight = screenHeight;
                            if (mapPixelWidth < screenWidth2) {
                                clipX = drawX + 16;
                                clipWidth = mapPixelWidth;
                            }
                            if (mapPixelHeight < screenHeight) {
                                clipY = drawY + 16;
                                clipHeight = mapPixelHeight;
                            }
                            clipTo(mapGraphics, clipX, clipY, clipWidth, clipHeight);
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        mapGraphics.drawImage(mapImage, drawX, drawY, 20);
                        // The clip is reset to the full screen so the overlays drawn afterwards
                        // are not cut to the map area.
                        if (letterbox != 0) {
                            clipTo(mapGraphics, 0, 0, screenWidth2, screenHeight);
                        }
                    } else {
                        // With no map image loaded, the view is plain black.
                        mapGraphics.setColor(-16777216);
                        mapGraphics.fillRect(originX, originY, screenWidth2, screenHeight);
                    }
                }
                refreshFrame();
                if (transitionPercent != 100) {
                    if (hintRequested || helpRequested) {
                        drawHintBubble();
                    }
                    if (helpVisible || needSwitch) {
                        drawStatusBubble();
                    }
                }
                // This is a stats panel: a caption frame with arrows, and a stats frame below it,
                // both anchored to the bottom of the screen.
                if (finished && !introActive) {
                    Graphics panelGraphics = canvasGraphics;
                    int rowHeight;
                    int captionHeight = (rowHeight = lineHeight) * 3 / 2;
                    // Shift binds looser than +, so this is (rowHeight + 3) << 1. A rowHeight of
                    // 12 gives 30 + 18 + 8 = 56, and captionHeight is 18.
                    int statsHeight = (rowHeight + 2 + 1 << 1) + rowHeight * 3 / 2 + 8;
                    int[] clip = saveClip(panelGraphics);
                    drawTiledFrame(panelGraphics, 1, 12, 1, screenHeight - statsHeight - captionHeight - 1, screenWidth2 - 2, captionHeight);
                    int captionY = screenHeight - statsHeight - captionHeight + 4;
                    drawLayout(screenWidth2 >> 1, captionY, 16711935, captionBlink ? 9 : 0, captionChars, captionLayout, skipDrawing);
                    textColor[0] = -9852928;
                    drawText(0, leftArrowChar, 0, 1, 11, captionY);
                    // The right arrow is placed so that its right edge sits 11 pixels from the
                    // screen edge, mirroring the left arrow at x = 11.
                    drawText(0, rightArrowChar, 0, 1, screenWidth2 - 11 - measureChar(0, rightArrowChar[0], false), captionY);
                    restoreClip(panelGraphics, clip);
                    drawTiledFrame(panelGraphics, 0, 3, 1, screenHeight - statsHeight - 1, screenWidth2 - 2, statsHeight);
                    int frameColor = borderColor;
                    textColor[0] = frameColor;
                    clipTo(panelGraphics, 0, 0, 1000, 1000);
                    int rowY = screenHeight - statsHeight + 4;
                    int padding = 0;
                    // Left column values are right-aligned to this x. A width of 240 gives 5 + 120
                    // - 11 = 114.
                    int leftColumnEnd = 5 + (screenWidth2 >> 1) - 11;
                    int spacing = 0;
                    int indent = 0;
                    StringBuffer buffer = new StringBuffer();
                    int valueRight;
                    int lastRowY;
                    // menuIndex 4 shows the counters and play time. Any other index shows the
                    // values of entry menuOrder[menuIndex], so menuOrder must be set and long
                    // enough.
                    if (menuIndex != 4) {
                        char[] firstLabel = labelText(55);
                        drawText(0, firstLabel, 0, firstLabel.length, 5, rowY);
                        int firstValue = getObjectFlag(menuOrder[menuIndex], 10);
                        buffer.setLength(0);
                        buffer.append(firstValue);
                        char[] firstText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), firstText, 0);
                        int firstWidth = measureText(0, firstText, 0, firstText.length);
                        drawText(0, firstText, 0, firstText.length, leftColumnEnd - firstWidth, rowY);
                        int secondRowY = rowY + rowHeight;
                        char[] secondLabel = labelText(56);
                        drawText(0, secondLabel, 0, secondLabel.length, 5, secondRowY);
                        int secondValue = getObjectFlag(menuOrder[menuIndex], 15);
                        buffer.setLength(0);
                        buffer.append(secondValue);
                        char[] secondText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), secondText, 0);
                        int secondWidth = measureText(0, secondText, 0, secondText.length);
                        drawText(0, secondText, 0, secondText.length, leftColumnEnd - secondWidth, secondRowY);
                        int thirdRowY = secondRowY + rowHeight;
                        char[] thirdLabel = labelText(57);
                        drawText(0, thirdLabel, 0, thirdLabel.length, 5, thirdRowY);
                        int thirdValue = getObjectFlag(menuOrder[menuIndex], 16);
                        buffer.setLength(0);
                        buffer.append(thirdValue);
                        char[] thirdText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), thirdText, 0);
                        int thirdWidth = measureText(0, thirdText, 0, thirdText.length);
                        drawText(0, thirdText, 0, thirdText.length, leftColumnEnd - thirdWidth, thirdRowY);
                        int progressRowY = thirdRowY + rowHeight;
                        char[] progressLabel = labelText(58);
                        int progressLabelWidth = measureText(0, progressLabel, 0, progressLabel.length);
                        drawText(0, progressLabel, 0, progressLabel.length, 5, progressRowY);
                        buffer.setLength(0);
                        int nextLevel = getObjectFlag(menuOrder[menuIndex], 13) + 1;
                        short threshold;
                        int progress;
                        // Progress is (threshold - flag 17) * 100 + flag 18, clamped at 0, and
                        // shown against threshold * 100. Threshold 50, flag 17 = 48 and flag 18 =
                        // 30 give "230/5000". itemCosts must have an entry at flag 13 + 1.
                        if ((progress = ((threshold = itemCosts[nextLevel]) - getObjectFlag(menuOrder[menuIndex], 17)) * 100 + getObjectFlag(menuOrder[menuIndex], 18)) < 0) {
                            progress = 0;
                        }
                        buffer.append(progress);
                        buffer.append('/');
                        buffer.append(threshold * 100);
                        char[] progressText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), progressText, 0);
                        int progressWidth = measureText(0, progressText, 0, progressText.length);
                        // When the value would run into its label, the column end is pushed right
                        // so the value starts 11 pixels after the label. Only this row uses the
                        // moved column end.
                        if (leftColumnEnd - progressWidth < progressLabelWidth + 5 + 11) {
                            leftColumnEnd = progressLabelWidth + 5 + progressWidth + 11;
                        }
                        drawText(0, progressText, 0, progressText.length, leftColumnEnd - progressWidth, progressRowY);
                        int rightY = screenHeight - statsHeight + 4;
                        int rightX;
                        // The right column starts 5 pixels past the middle, and its values are
                        // right-aligned 11 pixels before the column's half-width ends. A width of
                        // 240 gives x 125 and right edge 234.
                        valueRight = (rightX = (screenWidth2 >> 1) + 5) + (screenWidth2 >> 1) - 11;
                        char[] rightTopLabel = labelText(59);
                        drawText(0, rightTopLabel, 0, rightTopLabel.length, rightX, rightY);
                        buffer.setLength(0);
                        buffer.append(getObjectFlag(menuOrder[menuIndex], 11));
                        buffer.append('/');
                        buffer.append(getObjectFlag(menuOrder[menuIndex], 12));
                        char[] rightTopText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), rightTopText, 0);
                        int rightTopWidth = measureText(0, rightTopText, 0, rightTopText.length);
                        drawText(0, rightTopText, 0, rightTopText.length, valueRight - rightTopWidth, rightY);
                        int rightMiddleY = rightY + rowHeight;
                        char[] rightMiddleLabel = labelText(61);
                        drawText(0, rightMiddleLabel, 0, rightMiddleLabel.length, rightX, rightMiddleY);
                        buffer.setLength(0);
                        // Both values are shown divided by 100, truncated toward zero.
                        buffer.append(getObjectFlag(menuOrder[menuIndex], 14) / 100);
                        buffer.append('/');
                        buffer.append(getObjectFlag(menuOrder[menuIndex], 19) / 100);
                        char[] rightMiddleText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), rightMiddleText, 0);
                        int rightMiddleWidth = measureText(0, rightMiddleText, 0, rightMiddleText.length);
                        drawText(0, rightMiddleText, 0, rightMiddleText.length, valueRight - rightMiddleWidth, rightMiddleY);
                        int levelY = rightMiddleY + rowHeight;
                        char[] levelLabel = labelText(60);
                        drawText(0, levelLabel, 0, levelLabel.length, rightX, levelY);
                        buffer.setLength(0);
                        buffer.append(getObjectFlag(menuOrder[menuIndex], 13) + 1);
                        char[] levelText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), levelText, 0);
                        int levelWidth = measureText(0, levelText, 0, levelText.length);
                        drawText(0, levelText, 0, levelText.length, valueRight - levelWidth, levelY);
                        lastRowY = levelY + rowHeight;
                    } else {
                        // This variant has no right column, so values are right-aligned 5 pixels
                        // from the screen edge.
                        valueRight = screenWidth2 - 5;
                        char[] firstLabel = labelText(368);
                        drawText(0, firstLabel, 0, firstLabel.length, 5, rowY);
                        short firstCount = counters[62];
                        buffer.setLength(0);
                        buffer.append(firstCount);
                        char[] firstText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), firstText, 0);
                        int firstWidth = measureText(0, firstText, 0, firstText.length);
                        drawText(0, firstText, 0, firstText.length, valueRight - firstWidth, rowY);
                        int secondRowY = rowY + rowHeight;
                        char[] secondLabel = labelText(370);
                        drawText(0, secondLabel, 0, secondLabel.length, 5, secondRowY);
                        short secondCount = counters[63];
                        buffer.setLength(0);
                        buffer.append(secondCount);
                        char[] secondText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), secondText, 0);
                        int secondWidth = measureText(0, secondText, 0, secondText.length);
                        drawText(0, secondText, 0, secondText.length, valueRight - secondWidth, secondRowY);
                        int thirdRowY = secondRowY + rowHeight;
                        char[] thirdLabel = labelText(366);
                        drawText(0, thirdLabel, 0, thirdLabel.length, 5, thirdRowY);
                        short thirdCount = counters[64];
                        buffer.setLength(0);
                        buffer.append(thirdCount);
                        buffer.append('/');
                        buffer.append(counters[65]);
                        char[] thirdText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), thirdText, 0);
                        int thirdWidth = measureText(0, thirdText, 0, thirdText.length);
                        drawText(0, thirdText, 0, thirdText.length, valueRight - thirdWidth, thirdRowY);
                        lastRowY = thirdRowY + rowHeight;
                        // play time as hh:mm:ss
                        char[] timeLabel = labelText(369);
                        buffer.setLength(0);
                        buffer.append(timeLabel);
                        buffer.append(' ');
                        long totalTime = playTime;
                        int hourMillis = 3600000;
                        int hours;
                        if ((hours = (int) (totalTime / hourMillis)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(hours);
                        buffer.append(':');
                        long remainder = totalTime % hourMillis;
                        int minuteMillis = 60000;
                        int minutes;
                        if ((minutes = (int) (remainder / minuteMillis)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(minutes);
                        buffer.append(':');
                        long secondsPart;
                        int seconds;
                        if ((seconds = (int) ((secondsPart = remainder % minuteMillis) / 1000)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(seconds);
                        char[] timeText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), timeText, 0);
                        drawText(0, timeText, 0, timeText.length, 5, lastRowY);
                    }
                    // The mark goes on the last row, right-aligned to whichever value column the
                    // branch above set.
                    textColor[0] = -65536;
                    int markWidth = measureText(0, checkMark, 0, 1);
                    drawText(0, checkMark, 0, 1, valueRight - markWidth, lastRowY);
                }
                if (introActive) {
                    // saving is set by saveGame. The about text is rebuilt once, keeping the
                    // current scroll offset.
                    if (saving) {
                        saving = false;
                        showAbout(false);
                    }
                    frameStartTime = System.currentTimeMillis();
                    int offset = introOffset;
                    int[] clip = saveClip(canvasGraphics);
                    // 24-pixel bands at the top and bottom are kept clear. This matches the start
                    // offset of screenHeight - 24 set by showAbout(true).
                    clipTo(canvasGraphics, 0, 24, screenWidth2, screenHeight - 48);
                    drawLayout(17, offset, 16711935, 1, titleChars, textLayout, activeBuffer);
                    restoreClip(canvasGraphics, clip);
                    // The first frame after a restart only records the time, so it scrolls by
                    // zero.
                    if (startTime == 0L) {
                        startTime = System.currentTimeMillis();
                    }
                    // scroll the text up until it has passed completely
                    if (-introOffset > textLayout[8]) {
                        hideAbout();
                    } else {
                        // The text moves one pixel per 30 ms elapsed since the last frame; 90 ms
                        // moves it 3 pixels.
                        introOffset = (int) (introOffset - (System.currentTimeMillis() - startTime) / 30L);
                        startTime = System.currentTimeMillis();
                    }
                }
                if (transitionPercent == 100) {
                    drawScene(graphics);
                    return;
                }
                break;
            case 7:
                // The progress display is drawn while animating2 is set or a transition is under
                // way.
                if (animating2 || transitionPercent != 100) {
                    drawProgress();
                }
                refreshFrame();
                if (!animating2 && transitionPercent == 100) {
                    drawScene(graphics);
                    return;
                }
                if (hintRequested || helpRequested) {
                    drawHintBubble();
                }
                if (!helpVisible && !needSwitch) {
                    break;
                }
                drawStatusBubble();
                return;
            case 8:
                drawScene(graphics);
                if (transitionPercent == 100) {
                    drawScene(graphics);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns value / 60 rounded up, kept within 1 and limit. 130 gives 3, and 0 or a negative
     * value gives 1. The lower bound is checked first, so limit only caps from above.
     */
    private static int stepCount(int value, int scale, int limit) {
        int steps;
        if ((steps = (value + 60 - 1) / 60) < 1) {
            return 1;
        }
        if (steps > limit) {
            return limit;
        }
        return steps;
    }

    private static void buildAboutText() {
        char[] address = "www.studio.example".toCharArray();
        // The available width leaves the box margins and the scroll bar padding, matching the
        // widest mode 2 layout.
        int available = screenWidth2 - 12 - 22 - paddingOf(5);
        int addressWidth = measureText(0, address, 0, address.length);
        statsBuffer.setLength(0);
        beginFormat(95, false);
        setArgument(0, readProperty("MIDlet-Version"));
        // a too wide address is given break points
        setArgumentChars(1, addressWidth <= available ? address : "www.\\studio\\.example".toCharArray());
        parseColorCodes((char[]) null, -13312);
        activeBuffer = defaultColorRuns;
    }

    /**
     * restart true starts the text at the bottom of the clipped band. false keeps the current
     * offset and only resets timing. Flag 0x80000 lays the text out with a height of 100000, so
     * the whole text forms one page.
     */
    private static void showAbout(boolean restart) {
        introActive = true;
        if (restart) {
            startTime = 0L;
            introOffset = screenHeight - 24;
        } else {
            startTime = System.currentTimeMillis();
        }
        buildAboutText();
        openTextBox(labelText(-2), 2, 524288);
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Clearing startTime makes the next showAbout begin its timing from the first painted frame.
     */
    private static void hideAbout() {
        introActive = false;
        startTime = 0L;
        activeBuffer = null;
    }

    /**
     * With immediately false, this only sets saving and softkeyDisabled. Otherwise task 19 runs at
     * once on a free slot while the other 15 slots are kept as they were.
     */
    private static void saveGame(boolean immediately) {
        saving = true;
        if (immediately) {
            softkeyDisabled = false;
            // findFreeSlot must return an index from 0 to 15, as it indexes states and
            // pendingTasks.
            int slot = findFreeSlot();
            int previousSlot = currentSlot;
            int[] states = new int[16];
            for (int index = 0; index < 16; index++) {
                if (index != slot) {
                    // currentSlot is switched before each packSlotState call so every slot is
                    // packed under its own index. The previous value is put back afterwards.
                    currentSlot = index;
                    states[index] = packSlotState();
                }
            }
            scheduleSlot(19, false, slot, false);
            // run the slot until its pending work is done, failures are retried
            do {
                try {
                    runSlot(slot, 1);
                } catch (Exception ignored) {}
            } while ((pendingTasks[slot] != 0 ? 1 : 0) != 0);
            for (int index = 0; index < 16; index++) {
                if (index != slot) {
                    restoreSlotState(states[index]);
                }
            }
            currentSlot = previousSlot;
            softkeyDisabled = false;
            return;
        }
        softkeyDisabled = true;
    }

    /**
     * Each mask bit drops references to images: 4, 0x100 and 0x200 all clear menuImage; 0x10
     * clears frameImage; 8 clears titleImage; 0x20 clears both bar tiles; 0x80 clears arrowImage.
     * The garbage collector is then requested.
     */
    private static void releaseImages(int mask) {
        if ((mask & 4) != 0) {
            menuImage = null;
        }
        if ((mask & 0x100) != 0) {
            menuImage = null;
        }
        if ((mask & 0x200) != 0) {
            menuImage = null;
        }
        if ((mask & 0x10) != 0) {
            frameImage = null;
        }
        if ((mask & 8) != 0) {
            titleImage = null;
        }
        if ((mask & 0x20) != 0) {
            barTileBottom = null;
            barTileTop = null;
        }
        if ((mask & 0x80) != 0) {
            arrowImage = null;
        }
        System.gc();
    }

    /**
     * The palette read at the given offset is also kept in paletteData.
     */
    private static byte[] loadPalette(int offset) {
        return paletteData = readResource("/plte.bin", offset);
    }

    /**
     * Bit 0x80 here matches the arrowImage bit in releaseImages. Bit 0x40 loads backgroundImage.
     */
    private static void loadImages(int mask) {
        if ((mask & 0x40) != 0) {
            backgroundImage = loadImage("/m2.bin", 0, 0, 0);
        }
        if ((mask & 0x80) != 0) {
            arrowImage = loadImage("/g.bin", 0, 0, 0);
        }
    }

    /**
     * A null text clears the layout and returns early, so flags and the panel geometry keep their
     * previous values. Modes 0 to 3 choose the width and height of the text area.
     */
    private static void openTextBox(char[] text, int mode, int boxFlags) {
        textBoxMode = mode;
        setTextBoxVisible(true);
        setKeysEnabled(keyEnabled);
        titleChars = text;
        if (text == null) {
            textLayout = null;
            return;
        }
        switch (mode) {
            case 0:
                textLayout = layoutText(text, '\0', screenWidth2 - 12, screenHeight >> 1, 0, 0, true);
                defaultChoice = -1;
                break;
            case 1:
                textLayout = layoutText(text, '\0', screenWidth2 - 12 - 22, (screenHeight - 24) / 3, 0, lineSpacing(0) + 1, true);
                countLines(text);
                break;
            case 2:
                {
                    // lay out once more with room for a scroll bar if the text does not fit
                    int retry = 1;
                    int withScrollbar = 0;
                    while (retry != 0) {
                        // 0x80000 lays out with a height of 100000 so the text is never split.
                        // 0x20000 reserves room for the top bar and 2 more pixels.
                        if ((boxFlags & 0x80000) != 0) {
                            textLayout = layoutText(text, '\0', screenWidth2 - 12 - 22, 100000, 0, lineSpacing(0) + 1, true);
                        } else if ((boxFlags & 0x20000) == 0) {
                            textLayout = layoutText(text, '\0', screenWidth2 - 12 - 22 - (withScrollbar != 0 ? paddingOf(5) : 0), screenHeight - 12 - titleBarHeight(), 0, lineSpacing(0) + 1,
                                    true);
                        } else {
                            textLayout = layoutText(text, '\0', screenWidth2 - 12 - 22 - (withScrollbar != 0 ? paddingOf(5) : 0), screenHeight - topBarHeight - 2 - 12 - titleBarHeight(), 0,
                                    lineSpacing(0) + 1, true);
                        }
                        if (withScrollbar == 0 && retry != 0) {
                            retry = withScrollbar = !isLayoutDone(textLayout) ? 1 : 0;
                            continue;
                        }
                        retry = 0;
                    }
                    countLines(text);
                    break;
                }
            case 3:
                textLayout = layoutText(text, '\0', screenWidth2 - 20, screenHeight >> 1, 0, 2, true);
                break;
            default:
                break;
        }
        // Every mode that reaches here takes defaultChoice from the layout.
        defaultChoice = textLayout[14];
        flags = boxFlags;
        layoutByMode(mode);
    }

    /**
     * Pages forward to the end to count the pages, then steps back the same number of times to
     * return to the first page. pageCount includes the last page. textLayout must already hold a
     * layout of text.
     */
    private static void countLines(char[] text) {
        pageCount = 0;
        pageIndex = 0;
        while (!isLayoutDone(textLayout)) {
            nextPage(text, textLayout);
            pageCount++;
        }
        for (int remaining = ++pageCount; remaining > 0; remaining--) {
            previousPage(text, textLayout);
        }
    }

    /**
     * A label of -1 is left out. With both labels present, they are joined by ", ". Scrolling
     * restarts from offset 0 after a delay of 20.
     */
    private static void setCaption(int first, int second, boolean blink) {
        captionBlink = blink;
        StringBuffer buffer = new StringBuffer();
        if (first != -1) {
            buffer.append(labelText(first));
        }
        if (first != -1 && second != -1) {
            buffer.append(", ");
        }
        if (second != -1) {
            buffer.append(labelText(second));
        }
        captionChars = null;
        if (buffer.length() > 0) {
            captionChars = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), captionChars, 0);
            captionChars = parseColorCodes(captionChars, -16731968);
            // defaultColorRuns is created only once, sized from the first caption. Later captions
            // reuse it unchanged.
            if (defaultColorRuns == null) {
                (defaultColorRuns = new int[2])[0] = buffer.length();
                defaultColorRuns[1] = -16731968;
            }
            skipDrawing = defaultColorRuns;
        }
        if (captionChars != null) {
            (captionLayout = layoutText(captionChars, '\0', 10000, 1000, 0, 2, true))[5] = measureText(0, captionChars, 0, captionChars.length);
        }
        captionOffset = 0;
        captionStep = -1;
        captionDelay = 20;
        startCaptionScroll();
    }

    /**
     * Places the text panel. In mode 2, flags & 0xf0000 picks the placement: 0 sits above a
     * 24-pixel bottom band; 0x20000 fills the area below the top bar; 0x40000 is inset 15 pixels;
     * any other value, such as 0x80000 from showAbout, takes its size from the layout.
     */
    private static void layoutByMode(int mode) {
        switch (mode) {
            case 1:
                panelWidth = screenWidth2 - 12;
                panelHeight = textLayout[7] + 8;
                // minPanelHeight applies only while textLayout[2] is less than textLayout[0].
                if (textLayout[2] < textLayout[0] && panelHeight < minPanelHeight) {
                    panelHeight = minPanelHeight;
                }
                // Subtraction binds before the shift, so a width of 240 with panel 228 gives x =
                // 12 >> 1 = 6.
                panelX = screenWidth2 - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 24;
                return;
            case 2:
                switch (flags & 0xf0000) {
                    case 0:
                        panelWidth = screenWidth2 - 12;
                        panelHeight = textLayout[7] + 8;
                        if (textLayout[2] < textLayout[0] && panelHeight < minPanelHeight) {
                            panelHeight = minPanelHeight;
                        }
                        panelX = screenWidth2 - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 24;
                        return;
                    case 131072:
                        panelWidth = screenWidth2 - 12;
                        panelHeight = screenHeight - topBarHeight - 12 - titleBarHeight();
                        panelY = titleBarHeight() + 6 + (screenHeight + topBarHeight - 12 - titleBarHeight() - panelHeight >> 1);
                        panelX = 6;
                        return;
                    case 262144:
                        panelWidth = screenWidth2 - 30;
                        panelHeight = textLayout[7];
                        panelY = 15;
                        panelX = 15;
                        return;
                    default:
                        panelWidth = textLayout[5];
                        panelHeight = textLayout[7];
                        panelX = screenWidth2 - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 24;
                        return;
                }
            case 3:
                panelWidth = screenWidth2 - 20;
                panelHeight = textLayout[8] + 3 * lineGap(0);
                panelX = screenWidth2 - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 10;
                break;
            default:
                break;
        }
    }
}
