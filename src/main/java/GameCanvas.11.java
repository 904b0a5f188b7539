import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields; runOpcode reads and writes them directly from script
 * code.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int viewX;

    private static int viewY;

    private static int boxWidth;

    private static int boxHeight;

    private static int activeCount2;

    private static short[] activeIndices;

    private static int activeCount3;

    private static short[] activeIds;

    private static short[] visibleIds;

    private static short[] pendingIds;

    private static int pendingA;

    private static int pendingB;

    private static int pendingC;

    private static short[] pendingList;

    private static int pendingD;

    /**
     * This table is 33 values rising from 0 to 100 and falling back to 0, symmetric around the
     * middle entries.
     */
    private static int[] easeTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};

    private static int currentLevel = -1;

    private static int levelWidth;

    private static int levelHeight;

    private static int viewLeft;

    private static int viewTop;

    private static int viewScale;

    private static short[] tileIndices;

    private static short[] tileFlags;

    private static Image spriteSheetC;

    private static int bgOffsetX = 0;

    private static int bgOffsetY = 0;

    private static int[] paletteDark = {11111514, 5986379, 12156490, 7176485, 12097099, 8680525, 9406560, 7774124, 10448960};

    private static int[] paletteHighlight = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};

    private static int[] slotValues = new int[30];

    private static boolean[] entityActive = new boolean[30];

    private static byte[] entityOffsets = new byte[60];

    private static int slotCursor = 0;

    private static int[] slotIndices;

    private static int[] fourSlots = new int[4];

    private static int[] slotCounters = new int[30];

    private static int activeCount;

    private static int[] twelveSlots = new int[12];

    private static int[] slotExtra;

    private static short[] shapeX;

    private static short[] shapeY;

    private static short[] shapeW;

    private static short[] shapeH;

    private static short[] shapeU;

    private static short[] shapeV;

    private static byte[] byteData;

    private static int shapeCount;

    private static short[][] commandQueue;

    private static boolean debugMode = false;

    private static int menuIndex = 0;

    private static long deadlineMillis = -1L;

    private static boolean keyHeld;

    private static int livesValue;

    private static int timeLeft;

    private static int bonusValue;

    private static int lastRow = -1;

    private static int lastCol = -1;

    private static int lastSide = -1;

    private static int pressCount = 0;

    private static int releaseCount = 0;

    private static int fireCount = 0;

    private static int pauseCount = 0;

    private static int resetCount = 0;

    private static int selectedItem = -1;

    /**
     * The default matches scale 4 in opcode 146.
     */
    private static int screenHeight = 1224;

    private static int screenScale = 4;

    /**
     * Indexed by the column byte of a slot in opcode 161, so it covers columns 0 to 3.
     */
    private static int[] speedSteps = {0, 300, 500, 650};

    private static boolean isFullscreen = false;

    private static int resultMask;

    private static int rotation;

    private static char[] labelChars = {'¦', '«', '§', 'ª'};

    private static boolean isLoaded = false;

    private static int fadeLevel = 0;

    private static int transitionIndex = -1;

    private static int transitionAlpha = 256;

    private static int soundVolume = 0;

    private static int musicVolume = 0;

    private static byte[] itemTypes;

    private static long[] frameCounters = new long[208];

    private static boolean[] cacheValid = new boolean[208];

    private static int dirtyCount = 0;

    private static int[] emptyIds = new int[0];

    private static Image[] imageCache;

    private static byte[] packedData;

    private static int packedOffset;

    private static short unitHeight;

    private static short unitWidth;

    private static short unitDepth;

    private static short unitSpeed;

    private static short unitHealth;

    private static boolean isRunning;

    private static int hudX;

    private static int hudY;

    private static int hudWidth;

    private static int hudHeight;

    private static int menuWidth;

    private static int menuHeight;

    private static int panelX;

    private static int panelY;

    private static int panelWidth;

    private static int panelHeight;

    private static int buttonX;

    private static int buttonY;

    private static int loadProgress;

    private static int loadTotal;

    private static byte[][] levelData;

    private static byte[] levelBytes;

    private static int filterId;

    private static int selectedLevel = -1;

    private static int mapLeft;

    private static int mapTop;

    private static int mapRight;

    private static int mapBottom;

    private static byte[][] tileData;

    private static int spawnX;

    private static int spawnY;

    private static int spawnW;

    private static int spawnH;

    private static byte[][][] binaryBlocks;

    private static short[][] animTable;

    private static boolean[] achievementFlags;

    private static int[] colorBuffer;

    private static String currentResource;

    private static boolean clearRequested = false;

    private static boolean abortRequested = false;

    private static boolean needReload = false;

    private static boolean gameOver = false;

    private static int keyDownCode = 97;

    private static int keyUpCode = 89;

    private static boolean keyEnabled = true;

    private static int[] activeBuffer;

    private static boolean dialogOpen = false;

    /**
     * These widths sum to 64, the size of the long built by opcode 64; changing any of them
     * changes that layout.
     */
    private static int[] bitWidths = {5, 9, 5, 7, 5, 8, 5, 10, 10};

    private static byte[] cellBytes;

    private static long cellTime;

    private static int exitCode;

    private static volatile boolean animating2;

    private static Image titleImage;

    private static Image frameImage;

    private static int bannerX;

    private static int bannerY;

    private static int bannerHeight;

    private static int bannerX2;

    private static int bannerHeight2;

    private static int bannerY2;

    private static boolean clearBackground = false;

    private static int gridHover = -1;

    private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};

    private static short[][] entities;

    private static int dataStatus;

    private static int currentLanguage;

    private static char[][] textLines;

    private static char[] titleChars;

    private static int titleColor;

    private static char[][] itemLabels;

    private static short[] itemIds;

    private static boolean[] itemDisabled;

    private static int[] itemColors;

    private static byte[] itemKinds;

    private static short[] itemStates;

    private static int[] itemActions;

    private static int textAlign;

    private static int textCount;

    private static boolean active;

    private static boolean battleEnded;

    // Executes one script opcode; its arguments are popped from the current slot's stack.
    private static void runOpcode(int opcode) {
        byte flags;
        int argCount;
        // The low 7 bits of the opcode's flag byte give the argument count; bit 0x80 says whether
        // a result is pushed back. Arguments pop in reverse, so args[0] is the one pushed first.
        // For example, flags 0x83 pops three values and returns one.
        short[] args = new short[argCount = (flags = cellBytes[opcode]) & 0x7f];
        int result = 0;
        for (int idx = argCount - 1; idx >= 0; idx--) {
            args[idx] = scriptStacks[currentSlot][stackTops[currentSlot]--];
        }
        int savedSlot = currentSlot;
        dispatch: switch (opcode) {
            case 1:
                result = frameState;
                break;
            case 3:
                frameState = 0;
                lastKey = -9999;
                break;
            case 4:
                result = addObject(-1, animTable[args[0]], 0, 0);
                // In state 2 the state saved in pausedState counts, not nextState itself.
                if ((nextState == 2 ? pausedState : nextState) == 6) {
                    initObject(result, filterId, false, -1, -1, true);
                } else {
                    initObject(result, -1, false, -1, -1, false);
                }
                break;
            case 5:
                setObjectFlag(args[0], args[1], args[2]);
                break;
            case 6:
                result = getObjectFlag(args[0], args[1]);
                break;
            case 7:
                result = args[2] + getObjectFlag(args[0], args[1]);
                setObjectFlag(args[0], args[1], result);
                break;
            case 8:
                if (setObjectFlag(args[0], 4, args[1])) {
                    applyAnimFrame(args[0]);
                }
                break;
            case 9:
                if (setObjectFlag(args[0], 5, args[1])) {
                    applyAnimFrame(args[0]);
                }
                break;
            case 10: {
                int base = getObjectFlag(args[0], 2);
                // Only rewrites flag 2 when bit 0x10 actually changes. The frame is re-applied
                // only while flag 5 is 7.
                int newVal = isNonZero(args[1]) ? base | 0x10 : base & ~0x10;
                if (base != newVal) {
                    setObjectFlag(args[0], 2, newVal);
                    if (getObjectFlag(args[0], 5) == 7) {
                        applyAnimFrame(args[0]);
                    }
                }
                break;
            }
            case 11: {
                int base;
                // This opcode only ever clears bit 0x20, and redraws only if it was set.
                int newVal = (base = getObjectFlag(args[0], 2)) & ~0x20;
                if (base != newVal) {
                    setObjectFlag(args[0], 2, newVal);
                    applyAnimFrame(args[0]);
                }
                break;
            }
            case 12: {
                int base;
                int newVal = base = getObjectFlag(args[0], 2);
                int setVal;
                if (isNonZero(args[1])) {
                    setVal = newVal | 0x4000;
                } else {
                    setVal = newVal & ~0x4000;
                }
                if (base != setVal) {
                    setObjectFlag(args[0], 2, setVal);
                    applyAnimFrame(args[0]);
                }
                break;
            }
            case 13:
                moveSprite(args[0], args[1], args[2]);
                break;
            case 15:
                result = getObjectValue(args[0], args[1]);
                break;
            case 16:
                updateObjectState(args[0], args[1], isNonZero(args[2]));
                break;
            case 17:
                result = randomBelow(args[0]);
                break;
            case 18:
                result = slotIdOf(args[0]);
                break;
            case 19: {
                int dx = args[2] - args[0];
                int dy = args[3] - args[1];
                result = sqrtInt(dx * dx + dy * dy);
                break;
            }
            case 20: {
                long startMillis = System.currentTimeMillis();
                boolean waitFlag = isNonZero(args[1]);
                short waitTime = args[0];
                if (!waitFlag) {
                    // With no wait flag this is a single throttled frame, and the result is
                    // throttleFrame's return value plus one.
                    result = throttleFrame(waitTime) + 1;
                } else {
                    // The slot state is captured before nested frames run scripts and restored
                    // after them. Every blocking opcode below brackets its loop the same way.
                    int timerMark = packSlotState();
                    int elapsedNow = (int) (System.currentTimeMillis() - startMillis);
                    // The step is min(50, elapsed so far), so the first pass throttles for close
                    // to 0 ms. The loop ends when the requested time has passed. For waits over
                    // 100 ms it also ends as soon as flag 8 is set.
                    do {
                        repaintNow();
                        int step = 50;
                        if (50 > elapsedNow) {
                            step = elapsedNow;
                        }
                        throttleFrame(step);
                        refreshAll(step);
                    } while ((waitTime <= 100 || !isFlagSet(8)) && ((elapsedNow = (int) (System.currentTimeMillis() - startMillis)) < waitTime));
                    restoreTimer(timerMark);
                    result = (int) (System.currentTimeMillis() - startMillis);
                    // Game time advances by the requested wait, not the measured one. So a 300 ms
                    // wait cut short by flag 8 still adds 300 to both counters.
                    if (waitTime > 0) {
                        elapsedMillis += (long) waitTime;
                        elapsedAccum += (long) waitTime;
                        frameStartTime = System.currentTimeMillis();
                    }
                }
                break;
            }
            case 22:
                cellTime = System.currentTimeMillis();
                break;
            case 23: {
                long span;
                // Milliseconds since case 22 stored cellTime, capped at 32767 so the value fits a
                // signed script short.
                result = (span = System.currentTimeMillis() - cellTime) <= 32767L ? (int) (short) (int) span : 32767;
                break;
            }
            case 24: {
                // Deadline in seconds, now plus args[0], stored as high and low 16-bit halves in
                // slots 67 and 68. For example, 0x12345678 is stored as 0x1234 and 0x5678.
                int stamp = (int) (System.currentTimeMillis() / 1000L) + args[0];
                writeSlotValue(67, stamp >>> 16, false);
                writeSlotValue(68, stamp & 0xffff, false);
                break;
            }
            case 25: {
                int nowSec = (int) (System.currentTimeMillis() / 1000L);
                int stamp;
                // The low half is masked so a negative short such as -1 becomes 0xffff instead of
                // sign-extending over the high half. The result is true once the deadline is at or
                // before now.
                result = boolToMask((stamp = (args[0] << 16) | (args[1] & 0xffff)) <= nowSec);
                break;
            }
            case 26:
                // Seconds elapsed since the stored stamp, clamped to -32768..32767 to fit a script
                // short.
                if ((result = (int) (System.currentTimeMillis() / 1000L) - ((args[0] << 16) | (args[1] & 0xffff))) < -32768) {
                    result = -32768;
                } else if (result > 32767) {
                    result = 32767;
                }
                break;
            case 27:
                statsBuffer.setLength(0);
                if (args[0] != -1) {
                    setFlagState(args[0], false);
                }
                break;
            case 28:
                setFlagState(args[0], isNonZero(args[1]));
                break;
            case 30:
                fillSlot(args[0], args[1], 0);
                break;
            case 31:
                setTextColor(args[0], args[1]);
                break;
            case 33: {
                int skipA;
                int skipB;
                int timerMark = packSlotState();
                setCaption(args[0], -1, true);
                dialogOpen = true;
                char[] text;
                // Label 95 is handled specially: the info screen is set up and its text comes from
                // labelText(-2).
                if (args[2] == 95) {
                    initInfoScreen();
                    activeBuffer = colorBuffer;
                    int mask = 131072;
                    skipA = -1;
                    skipB = -2;
                    runDialog(labelText(skipB), -1, mask);
                } else {
                    text = parseColorCodes(labelText(args[2]), -13312);
                    activeBuffer = colorBuffer;
                    runDialog(text, -1, 131072);
                }
                restoreTimer(timerMark);
                break;
            }
            case 34: {
                int timerMark = packSlotState();
                setCaption(args[0], args[1], false);
                dialogOpen = false;
                char[] text = parseColorCodes(labelText(args[2]), -13312);
                activeBuffer = colorBuffer;
                runDialog(text, -1, 0x8000000);
                restoreTimer(timerMark);
                break;
            }
            case 35: {
                int timerMark = packSlotState();
                setCaption(args[0], -1, false);
                if (nextState != 6 && nextState != 7) {
                    dialogOpen = true;
                } else {
                    dialogOpen = false;
                }
                char[] text2 = parseColorCodes(labelText(args[1]), -13312);
                activeBuffer = colorBuffer;
                Object placeholder = null;
                char[] text2b = text2;
                initMenu(3);
                setMessage(text2b, 1, 3);
                // Two-item menu with item 0 preselected; the result is true only when item 0 is
                // chosen.
                addItem(0, labelText(keyDownCode), true);
                addItem(1, labelText(keyUpCode), false);
                result = boolToMask(runMenu(1) == 0);
                restoreTimer(timerMark);
                break;
            }
            case 36: {
                int timerMark = packSlotState();
                setCaption(-1, -1, false);
                if (nextState != 6 && nextState != 7) {
                    dialogOpen = true;
                } else {
                    dialogOpen = false;
                }
                char[] text3 = parseColorCodes(labelText(args[0]), -13312);
                activeBuffer = colorBuffer;
                int codeA = 93;
                int codeB = 86;
                char[] text3b = text3;
                initMenu(3);
                setMessage(text3b, 1, 3);
                addItem(0, labelText(86), true);
                addItem(1, labelText(93), false);
                result = runMenu(1);
                restoreTimer(timerMark);
                break;
            }
            case 37:
                startIntro(true);
                break;
            case 38:
                endIntro();
                break;
            case 39:
                result = boolToMask(!gameOver);
                break;
            case 40:
                // Maps the screen id to an image-set mask for loadImages2. Ids 3, 4 and 5 share
                // the mask 24|32 = 56. Any other id is passed through unchanged as the mask.
                // setState still receives the original args[0].
                switch (gridHover = args[0]) {
                    case 0:
                        gridHover = 4;
                        break;
                    case 1:
                        gridHover = 256;
                        break;
                    case 2:
                        gridHover = 512;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        gridHover = 24;
                        gridHover = 24 | 32;
                        break;
                    default:
                        break;
                }
                loadImages2(gridHover);
                if (titleImage != null) {
                    // Centres each banner. Frame y = ((H + frameH + titleH) >> 1) - titleH. For
                    // example, H 320, titleH 100 and frameH 40 give 130, with the title at 110.
                    bannerX = (canvasWidth - titleImage.getWidth()) >> 1;
                    bannerY = (canvasHeight - titleImage.getHeight()) >> 1;
                    bannerHeight = titleImage.getHeight();
                }
                if (frameImage != null) {
                    bannerX2 = (canvasWidth - frameImage.getWidth()) >> 1;
                    bannerHeight2 = frameImage.getHeight();
                    bannerY2 = ((canvasHeight + bannerHeight2) + bannerHeight) >> 1;
                    bannerY2 -= bannerHeight;
                }
                animating2 = true;
                exitCode = -1;
                setState(args[0]);
                break;
            case 41:
                result = boolToMask(animating2);
                break;
            case 42:
                result = currentLanguage;
                break;
            case 43:
                loadStringTable();
                break;
            case 44:
                setLanguage(args[0]);
                break;
            case 45:
                result = dataStatus;
                break;
            case 46:
                loadTiles(openStream("/t.bin", 1));
                break;
            case 47:
                initMenu(args[0]);
                break;
            case 48:
                switch (args[0]) {
                    case 4:
                        setItemValue(args[0], -11506597);
                        break;
                    case 74:
                        setItemValue(args[0], -256);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                titleChars = parseColorCodes(labelText(args[0]), -16731968);
                titleColor = colorBuffer == null ? -16731968 : colorBuffer[1];
                addTextItem(titleChars);
                break;
            case 51:
                addItem(args[0], labelText(args[1]), isNonZero(args[3]));
                break;
            case 52: {
                short first = args[0];
                char[] text = labelText(args[1]);
                boolean flagA = isNonZero(args[3]);
                short second = args[4];
                boolean flagB = isNonZero(args[5]);
                short third = second;
                boolean flagZ = flagA;
                char[] text2 = text;
                // There is no capacity check, so textCount must stay below the item array sizes
                // set up by initMenu. Kind 1 stores its on or off state, and kind 4 (case 54)
                // stores a value. textAlign marks the preselected item.
                itemIds[textCount] = (short) first;
                itemLabels[textCount] = text2;
                itemKinds[textCount] = 1;
                itemStates[textCount] = (short) (flagZ ? 1 : 0);
                itemActions[textCount] = third;
                itemColors[textCount] = -1;
                if (flagB) {
                    textAlign = textCount;
                }
                textCount++;
                textWrap = false;
                break;
            }
            case 54: {
                short first2 = args[0];
                char[] text6 = labelText(args[1]);
                short second3 = args[3];
                boolean flagA2 = isNonZero(args[4]);
                short third3 = second3;
                char[] text7 = text6;
                itemIds[textCount] = (short) first2;
                itemActions[textCount] = -1;
                itemColors[textCount] = -1;
                itemLabels[textCount] = text7;
                itemKinds[textCount] = 4;
                itemStates[textCount] = (short) third3;
                if (flagA2) {
                    textAlign = textCount;
                }
                textCount++;
                break;
            }
            case 55: {
                int timerMark = packSlotState();
                result = runMenu(args[0]);
                restoreTimer(timerMark);
                break;
            }
            case 59: {
                short targetId = args[0];
                boolean isDisabled = isNonZero(args[1]);
                for (int m = 0; m < textCount; m++) {
                    if (itemIds[m] == targetId) {
                        itemDisabled[m] = !isDisabled;
                    }
                }
                break;
            }
            case 61:
                // Installs a new cancel key and returns the previous one.
                result = cancelKey;
                cancelKey = args[0];
                break;
            case 62:
                setHintText(isNonZero(args[0]));
                break;
            case 63:
                setStatusText(isNonZero(args[0]));
                setHintText(keyEnabled);
                break;
            case 64:
                try {
                    long sum = 0L;
                    int idx = bitWidths.length - 1;
                    // Packs nine fields into one long, most significant first. The widths come
                    // from bitWidths read from the end: elapsed minutes 10 bits, slot 62 10,
                    // object 3 flag 13 5, slot 63 8, object 2 flag 13 5, slot 65 7, object 1 flag
                    // 13 5, slot 64 9, object 0 flag 13 5. That sums to exactly 64 bits. Each
                    // field is masked to its width, so larger values lose their high bits instead
                    // of spilling into the next field. Minutes round up: 1 ms counts as 1, 60000
                    // ms as 1, 60001 ms as 2.
                    long packed = ((((((((0L + ((int) ((elapsedMillis + 60000L - 1L) / 60000L) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(62) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(3, 13) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(63) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(2, 13) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(65) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(1, 13) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(64) & maskFor(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(0, 13) & maskFor(bitWidths[idx]));
                    DataOutputStream stream;
                    (stream = openWriter("stats", false)).writeLong(packed);
                    flushRecord();
                } catch (Exception e) {
                    break;
                }
                break;
            case 65:
                result = readStats(isNonZero(args[0]), isNonZero(args[1]));
                break;
            case 66:
                playEffect(args[0]);
                break;
            case 67:
                setLevelPart(args[0], args[1], args[2]);
                break;
            case 68:
                playTimer(args[0], args[1]);
                break;
            case 69:
                setSpeed(args[0]);
                break;
            case 70:
                flushFrame();
                break;
            case 71: {
                int timerMark = packSlotState();
                long startMillis = System.currentTimeMillis();
                // Waits while a deadline is set and either it has not passed or a key is still
                // held. abortRequested clears both conditions, so the loop ends at the next check.
                // Flag 8 ends the wait at once.
                while (deadlineMillis > 0L && (System.currentTimeMillis() < deadlineMillis || keyHeld)) {
                    if (abortRequested) {
                        deadlineMillis = -1L;
                        keyHeld = false;
                    }
                    repaintNow();
                    int step = 0;
                    throttleFrame(50);
                    refreshAll(50);
                    if (frameState == 9) {
                        flushFrame();
                        resetKeys();
                    }
                    if (isFlagSet(8)) {
                        flushFrame();
                        break;
                    }
                }
                restoreTimer(timerMark);
                // Unlike case 20, game time here advances by the time actually spent waiting.
                int spent = (int) (System.currentTimeMillis() - startMillis);
                elapsedMillis += (long) spent;
                elapsedAccum += (long) spent;
                frameStartTime = System.currentTimeMillis();
                break;
            }
            case 72:
                queueEvent(args[0]);
                break;
            case 73:
                stopAll();
                break;
            case 74: {
                boolean newPlaying = (args[0] == 0);
                // Applies only when the playing state changes. On a stop while autoRepeatOn is
                // set, toggleMusic(true) runs first.
                if (playerActive != newPlaying) {
                    boolean newValue = newPlaying;
                    if (!newPlaying && autoRepeatOn) {
                        toggleMusic(true);
                    }
                    playerActive = newValue;
                }
                break;
            }
            case 76:
                saveGame(args[0], args[1], args[2]);
                break;
            case 77:
                // Saves only when no hold is active (pendingC 0) and a pending object is set.
                if (pendingC == 0 && pendingB >= 0) {
                    saveGame(-1, -1, -1);
                }
                break;
            case 78:
                try {
                    DataOutputStream stream;
                    (stream = openWriter("game", false)).write(new byte[0]);
                    flushRecord();
                } catch (Exception e) {
                    break;
                }
                break;
            case 79:
                try {
                    DataInputStream stream = openReader("game");
                    if (boardShorts == null || boardBytes == null) {
                        resetRecords();
                    }
                    // The read order defines the record layout: shorts from the last index down to
                    // 18, then bytes down to 2. Lower indices are never loaded and keep their
                    // current values.
                    for (int idx = boardShorts.length - 1; idx > 17; idx--) {
                        boardShorts[idx] = stream.readShort();
                    }
                    for (int idx = boardBytes.length - 1; idx > 1; idx--) {
                        boardBytes[idx] = stream.readByte();
                    }
                    if (entities != null) {
                        for (int idx = entities.length - 1; idx >= 0; idx--) {
                            int base;
                            // Only entities with bit 0x2 of flag 2 are stored. Each stores its
                            // position, then flags 0 to length-2 in order.
                            if (entities[idx] != null && (((base = getObjectFlag(idx, 2)) & 0x00000002) != 0)) {
                                moveSprite(idx, stream.readShort(), stream.readShort());
                                for (int idx2 = 1; idx2 < entities[idx][0]; idx2++) {
                                    int readShort = stream.readShort();
                                    if (idx2 == 3) {
                                        short old;
                                        int mid;
                                        int fixed;
                                        // For flag index 2, only bits 0x1 and 0x20 come from the
                                        // saved value; every other bit keeps its current in-memory
                                        // value. For example, current 0x31 with saved 0x00 becomes
                                        // 0x10.
                                        readShort = fixed = (mid = (old = (short) getObjectFlag(idx, idx2 - 1)) - (old & 0x1) + (readShort & 0x1)) - (mid & 0x20) + (readShort & 0x20);
                                    }
                                    setObjectFlag(idx, idx2 - 1, readShort);
                                    applyAnimFrame(idx);
                                }
                            }
                        }
                    }
                    writeSlotValue(71, stream.readShort(), false);
                    // After the entities come slot 71, 33 visibleIds, slot 72, pendingC, slots 73
                    // and 74, and a long for elapsedMillis. pendingIds are not stored and are
                    // cleared instead. If a read fails, it stops at that point and the fields
                    // already read stay applied.
                    for (int idx = 0; idx < 33; idx++) {
                        visibleIds[idx] = stream.readShort();
                    }
                    for (int idx = 0; idx < 16; idx++) {
                        pendingIds[idx] = -1;
                    }
                    pendingA = -1;
                    writeSlotValue(72, stream.readShort(), false);
                    pendingC = stream.readShort();
                    writeSlotValue(73, stream.readShort(), false);
                    writeSlotValue(74, stream.readShort(), false);
                    elapsedMillis = stream.readLong();
                    stream.close();
                } catch (Exception e) {
                    break;
                }
                break;
            case 80:
                result = boolToMask(recordStoreExists("game"));
                break;
            case 83: {
                elapsedMillis = 0L;
                gridHover = 100;
                clearBackground = true;
                setState(100);
                activeCount2 = 0;
                activeIndices = null;
                activeIds = new short[40];
                activeCount3 = 0;
                visibleIds = new short[33];
                pendingIds = new short[16];
                for (int idx = 0; idx < 16; idx++) {
                    pendingIds[idx] = -1;
                }
                pendingA = -1;
                pendingB = -1;
                pendingC = 0;
                pendingList = new short[224];
                for (int idx = 0; idx < 16; idx++) {
                    setObjectAttr(idx, 0, -1);
                }
                currentLevel = -1;
                // The record strides used elsewhere are fixed here: tileIndices holds 3 records of
                // 153, tileFlags 12 of 4, and pendingList 16 of 14. Changing a size without its
                // stride breaks the loops in cases 110, 113 and 126 to 138.
                tileIndices = new short[459];
                tileFlags = new short[48];
                int spriteId;
                // A temporary object 137 is created only to read its animation box, then removed
                // from entities.
                viewX = readAnimBox(spriteId = addObject(137, (short[]) null, 0, 0), 0, 0);
                viewY = readAnimBox(spriteId, 0, 1);
                boxWidth = readAnimBox(spriteId, 0, 2);
                boxHeight = readAnimBox(spriteId, 0, 3) + 2;
                entities[spriteId] = null;
                // The box is capped at 16 by 8. Width shrinks around its centre: width 20 adds 2
                // to viewX. Height keeps its bottom edge: height 10 adds 2 to viewY. Height gets
                // +2 before the cap.
                if (boxWidth > 16) {
                    viewX += (boxWidth - 16) / 2;
                    boxWidth = 16;
                }
                if (boxHeight > 8) {
                    viewY += boxHeight - 8;
                    boxHeight = 8;
                }
                loadObjects(true, -1, false);
                releaseImages(40);
                filterId = -1;
                break;
            }
            case 84:
                quitRequested = true;
                break;
            case 85:
                gameThread = null;
                clearRequested = true;
                break;
            case 86:
                // 0 when no resource name is set or it is empty, 65535 otherwise.
                result = (currentResource == null || currentResource.length() <= 0) ? 0 : 65535;
                break;
            case 90:
                saveConfig();
                break;
            case 91:
                // The last entity is never cleared, and entries of length 0 or 1 are kept.
                for (int idx = 0; idx < entities.length - 1; idx++) {
                    short[] entry;
                    if ((entry = entities[idx]) != null && entry.length > 1) {
                        entities[idx] = null;
                    }
                }
                activeIndices = null;
                activeCount2 = 0;
                activeIds = null;
                activeCount3 = 0;
                visibleIds = null;
                pendingIds = null;
                pendingA = -1;
                pendingB = -1;
                pendingList = null;
                tileIndices = null;
                tileFlags = null;
                reset();
                clearCellFlags();
                setCameraMode(0, false, false);
                flushCommands(false);
                setHintText(false);
                setStatusText(false);
                cancelKey = -999;
                needReload = true;
                break;
            case 92: {
                // Each watcher list is a flat array of (a, b) pairs; this opcode appends one pair,
                // growing the array by 2.
                int length = watchers[args[0]].length;
                short[][] watchersRef = watchers;
                short first3 = args[0];
                short[] grown = resizeShorts(watchers[args[0]], length + 2);
                watchersRef[first3] = grown;
                short[] grown2 = grown;
                grown[length] = args[1];
                grown2[length + 1] = args[2];
                watchers[args[0]] = grown2;
                break;
            }
            case 93: {
                short[] list;
                int length = (list = watchers[args[0]]).length;
                int idx2 = 0;
                while (true) {
                    if (idx2 < length) {
                        // Removes only the first matching pair by moving the last pair into its
                        // place, so pair order is not preserved.
                        if (list[idx2] == args[1] && list[idx2 + 1] == args[2]) {
                            list[idx2] = list[length - 2];
                            list[idx2 + 1] = list[length - 1];
                            watchers[args[0]] = resizeShorts(list, length - 2);
                            break;
                        }
                        idx2 += 2;
                        continue;
                    }
                    break;
                }
                break;
            }
            case 94:
                // The slot index passed on is args[0] times 5.
                result = spawnSlot(args[0] * 5, true, -1, false, false);
                break;
            case 95: {
                short first4;
                scheduleSlot(first4 = args[0], false, currentSlot, false);
                break;
            }
            case 96:
                result = currentSlot;
                break;
            case 98: {
                short slotId;
                // Acts only on slots with flag bit 0x1 set. Sub-op 0 clears bit 0x2, 1 sets it, 2
                // pops one frame, and 3 frees the slot and decrements scriptCount.
                if ((slotFlags[slotId = args[0]] & 0x00000001) != 0) {
                    switch (args[1]) {
                        case 0:
                            slotFlags[slotId] &= ~0x00000002;
                            break;
                        case 1:
                            slotFlags[slotId] |= 0x00000002;
                            break;
                        case 2:
                            popFrame(slotId, 1);
                            break;
                        case 3: {
                            scriptCount--;
                            int[] ids = scriptPcs;
                            int[] ids2 = stackTops;
                            scriptBases[slotId] = -1;
                            ids2[slotId] = -1;
                            ids[slotId] = -1;
                            frameBase[slotId] = 0;
                            slotFlags[slotId] = 0;
                            clearSlotLinks(slotId);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 99:
                stopRequested = true;
                break;
            case 100:
                slotDelay[currentSlot] = args[0];
                // Bits 0x1e hold the wait kind. Clearing them also clears bit 0x2, which case 98
                // toggles. Case 100 always uses kind 1 (0x4).
                slotFlags[currentSlot] &= ~0x0000001e;
                slotFlags[currentSlot] |= 0x4;
                stopRequested = true;
                break;
            case 101: {
                int ok = 1;
                switch (args[0]) {
                    case 3:
                        if (!active) {
                            ok = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (ok != 0) {
                    slotDelay[currentSlot] = args[1];
                    slotFlags[currentSlot] &= ~0x0000001e;
                    // The kind is shifted into bits 2 to 4, so args[0] must be 0 to 7 to stay
                    // inside the cleared mask. Kind 3 is refused unless active is set.
                    slotFlags[currentSlot] |= args[0] << 2;
                    stopRequested = true;
                }
                break;
            }
            case 102:
                popFrame(args[0], args[1]);
                break;
            case 103:
                eventTable[args[0]][args[1]] = args[2];
                break;
            case 104:
                setCameraMode(args[0], isNonZero(args[1]), isNonZero(args[2]));
                break;
            case 105:
                result = boolToMask(flushCommands(isNonZero(args[0])));
                break;
            case 106:
                clearSlot(args[0]);
                break;
            case 107: {
                int scale;
                // Converts a percentage to 1/256 units: 100 gives 256 and 50 gives 128. The scale
                // mode is switched only while a transition is running, and exactly 256 restores
                // it.
                if (transitionAlpha != (scale = (args[0] * 256 / 100))) {
                    transitionAlpha = scale;
                    if (transitionIndex >= 0) {
                        if (scale == 256) {
                            restoreScale();
                        } else {
                            enlargeScale();
                        }
                    }
                }
                break;
            }
            case 108:
                result = boolToMask(fadeLevel != 0 && fadeLevel != 1 && !achievementFlags[3]);
                break;
            case 109:
                releaseImages(args[0]);
                break;
            case 110: {
                short first5 = args[0];
                if (nextState == 6) {
                    setState(100);
                    setProgress(5);
                    short second4 = first5;
                    for (int idx = 0; idx < entities.length; idx++) {
                        short[] entry;
                        int base;
                        // When the level changes, entities with bit 0x2 of flag 2 survive; every
                        // other entity with more than one value is dropped.
                        if ((entry = entities[idx]) != null && entry.length > 1 && (((base = getObjectFlag(idx, 2)) & 0x00000002) == 0)) {
                            entities[idx] = null;
                        }
                    }
                    setProgress(15);
                    activeCount2 = 0;
                    activeIndices = null;
                    activeCount3 = 0;
                    pendingD = 0;
                    loadObjects(false, second4, true);
                    setProgress(50);
                    for (int idx = 0; idx < 3; idx++) {
                        tileIndices[idx * 153] = (short) (-1);
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        tileFlags[idx << 2] = (short) (-1);
                    }
                    setProgress(60);
                    short third4 = first5;
                    // Level numbers 0 to 32 load a map. Any other value only resets the tables and
                    // shows progress.
                    if (first5 >= 0 && third4 < 33) {
                        levelBytes = null;
                        freeMemory();
                        freeMemory();
                        setProgress(65);
                        levelBytes = loadBytes("/maps.bin", third4);
                        setProgress(77);
                        filterId = third4;
                        mapLeft = 0;
                        if (tileData == null) {
                            DataInputStream stream = openStream("/shapes.bin", -1);
                            try {
                                short count;
                                // Each shape record holds size*4 shorts, each stored as a byte
                                // value/16 with truncation toward zero. For example, 320 becomes
                                // 20 and -24 becomes -1. A read failure leaves tileData partly
                                // filled.
                                tileData = new byte[count = stream.readShort()][];
                                for (int idx = 0; idx < count; idx++) {
                                    short size = stream.readShort();
                                    tileData[idx] = new byte[size << 2];
                                    int pos = 0;
                                    int idx2 = 0;
                                    while (idx2 < tileData[idx].length) {
                                        short value;
                                        tileData[idx][pos++] = (byte) ((value = stream.readShort()) / 16);
                                        idx2++;
                                    }
                                }
                                stream.close();
                            } catch (Exception ex) {
                            }
                        }
                        spawnX = 96;
                        spawnY = 0;
                        spawnW = -1;
                        spawnH = 0;
                        imageCache = null;
                        setProgress(82);
                        scheduleSlot(12, true, -1, false);
                        setProgress(95);
                        // The first four level bytes are two big-endian shorts: the row length
                        // (unitHeight), then the row count (unitWidth). For example, 00 28 00 1E
                        // gives 40 and 30.
                        unitHeight = (short) (((levelBytes[0] & 0xff) << 8) + (levelBytes[1] & 0xff));
                        unitWidth = (short) (((levelBytes[2] & 0xff) << 8) + (levelBytes[3] & 0xff));
                        levelData = new byte[unitHeight][unitWidth];
                        initMapCells();
                        selectedLevel = 6;
                        short height;
                        // Map size in pixels at 16 per cell: 40 cells give 640. The menu size is
                        // clamped to it.
                        unitDepth = (short) ((height = unitHeight) << 4);
                        short width;
                        unitSpeed = (short) ((width = unitWidth) << 4);
                        menuWidth = (short) hudX;
                        menuHeight = (short) hudY;
                        if (menuWidth > unitDepth) {
                            menuWidth = unitDepth;
                        }
                        if (menuHeight > unitSpeed) {
                            menuHeight = unitSpeed;
                        }
                        panelX = (short) (menuWidth >> 1);
                        panelY = (short) (menuHeight >> 1);
                        isRunning = true;
                        centerCameraOn(true);
                        panelWidth = buttonX;
                        panelHeight = buttonY;
                        loadProgress = panelWidth - 16;
                        loadTotal = panelHeight - 16;
                        for (int idx = 0; idx < frameCounters.length; idx++) {
                            frameCounters[idx] = -1L;
                            cacheValid[idx] = false;
                        }
                        for (int idx = 0; idx < emptyIds.length; idx++) {
                            emptyIds[idx] = -1;
                        }
                        dirtyCount = 0;
                        unitHealth = (short) (unitHealth & ~0x00000010);
                        render(-1);
                        invalidateMap();
                        initMapCells();
                        refreshView();
                        render(-1);
                        long nowMillis;
                        // The load time is added to the game-time counters so it is not lost from
                        // elapsedMillis.
                        int spent = (int) ((nowMillis = System.currentTimeMillis()) - frameStartTime);
                        elapsedMillis += (long) spent;
                        elapsedAccum += (long) spent;
                        frameStartTime = nowMillis;
                    }
                    setProgress(95);
                    throttleFrame(50);
                    setProgress(100);
                    throttleFrame(150);
                    setState(-1);
                }
                break;
            }
            case 111:
                // Returns the current level number only while the effective state is 6, otherwise
                // -1.
                result = (nextState == 2 ? pausedState : nextState) == 6 ? filterId : -1;
                break;
            case 112: {
                short first6;
                short second6;
                int base;
                // Moves an object to group args[1]. Entering the current group (filterId) appends
                // it to activeIds; leaving that group releases its slot and removes it by swapping
                // in the last entry.
                if (((base = getObjectFlag(first6 = args[0], 1)) != (second6 = args[1]))) {
                    short third5;
                    setObjectFlag(third5 = first6, 1, second6);
                    if (second6 == filterId) {
                        invalidateMap();
                        activeIds[activeCount3++] = (short) third5;
                    } else if (base == filterId) {
                        invalidateMap();
                        releaseSlot(third5);
                        int idx = 0;
                        while (idx < activeCount3) {
                            if (activeIds[idx] == third5) {
                                activeIds[idx] = activeIds[--activeCount3];
                            }
                            idx++;
                        }
                    }
                }
                break;
            }
            case 113: {
                short slotId;
                int isActive;
                // Deletes the object and clears every reference to it: pendingIds, pendingB,
                // pendingList heads, tileIndices heads and tileFlags ids.
                if ((isActive = ((getObjectFlag(slotId = args[0], 1)) == filterId) ? 1 : 0) != 0) {
                    releaseSlot(slotId);
                }
                entities[slotId] = null;
                for (int idx = 0; idx < 16; idx++) {
                    if (pendingIds[idx] == slotId) {
                        pendingIds[idx] = -1;
                    }
                }
                if (pendingB == slotId) {
                    pendingB = -1;
                }
                for (int idx = 0; idx < 16; idx++) {
                    int off = idx * 14;
                    if (pendingList[off] == slotId) {
                        pendingList[off] = -1;
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    int off = idx * 153;
                    if (tileIndices[off] == slotId) {
                        tileIndices[off] = -1;
                    }
                }
                for (int idx = 0; idx < 12; idx++) {
                    int off = idx << 2;
                    if (tileFlags[off] == slotId) {
                        tileFlags[off] = -1;
                    }
                }
                if (isActive != 0) {
                    invalidateMap();
                    int idx = 0;
                    while (idx < activeCount3) {
                        if (activeIds[idx] == slotId) {
                            activeIds[idx] = activeIds[--activeCount3];
                        }
                        idx++;
                    }
                }
                break;
            }
            case 114: {
                short slotId = args[0];
                int idx = 0;
                while (idx < 16) {
                    if (pendingIds[idx] == slotId) {
                        // Sets one bit per pendingIds entry holding this id in
                        // visibleIds[pendingA]. pendingA must be a valid index 0 to 32 here.
                        visibleIds[pendingA] |= (1 << idx);
                    }
                    idx++;
                }
                break;
            }
            case 115: {
                int value;
                if ((nextState == 2 ? pausedState : nextState) == 6) {
                    short slotId;
                    int base;
                    boolean ok;
                    if ((getObjectFlag(slotId = args[0], 1)) == filterId && (((base = getObjectFlag(slotId, 2)) & 0x00000001) == 0)) {
                        int cx;
                        // Cell coordinates are pixels/16. x is bounded by unitHeight, y by
                        // unitWidth, and the cell index is row-major: unitHeight*cy + cx.
                        if ((cx = getObjectValue(slotId, 4) / 16) < 0 || cx >= unitHeight) {
                            ok = false;
                        } else {
                            int cy;
                            if ((cy = getObjectValue(slotId, 5) / 16) < 0 || cy >= unitWidth) {
                                ok = false;
                            } else {
                                int cell;
                                if ((cell = lookupCell(unitHeight * cy + cx, -1, -1, 2)) >= 0) {
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            }
                        }
                    } else {
                        ok = false;
                    }
                    value = boolToMask(ok);
                } else {
                    value = 0;
                }
                result = value;
                break;
            }
            case 116: {
                short slotId;
                short kind;
                short skip;
                skip = args[2];
                kind = args[1];
                slotId = args[0];
                short kind2 = kind;
                short slot2 = slotId;
                int base = getObjectFlag(slot2, 1);
                int cx = getObjectValue(slot2, 4);
                int cy = getObjectValue(slot2, 5);
                int bestId = -1;
                int bestDist = Integer.MAX_VALUE;
                for (int idx = 0; idx < entities.length; idx++) {
                    short[] entry;
                    if ((entry = entities[idx]) != null && entry.length != 0 && getObjectFlag(idx, 0) == kind2 && getObjectFlag(idx, 5) != skip && getObjectFlag(idx, 1) == base) {
                        int dx = getObjectValue(idx, 4) - cx;
                        int dy = getObjectValue(idx, 5) - cy;
                        int dist;
                        // Because the comparison is <=, a tie goes to the highest index. The
                        // result is -1 if no entity matches kind, group and the flag 5 exclusion.
                        if ((dist = sqrtInt(dx * dx + dy * dy)) <= bestDist) {
                            bestId = idx;
                            bestDist = dist;
                        }
                    }
                }
                result = bestId;
                break;
            }
            case 117:
                switch (args[0]) {
                    case 0:
                        result = viewX;
                        break;
                    case 1:
                        result = viewY;
                        break;
                    case 2:
                        result = boxWidth;
                        break;
                    case 3:
                        result = boxHeight;
                        break;
                    default:
                        result = 0;
                        break;
                }
                break;
            case 118:
                result = setObjectPosition(args[0], getObjectValue(args[0], 4), getObjectValue(args[0], 5), args[1], isNonZero(args[2]), true);
                break;
            case 119: {
                short first7;
                short second7;
                setObjectFlag(first7 = args[0], 2, getObjectFlag(first7, 2) & ~0x00000040);
                setObjectFlag(second7 = args[1], 2, getObjectFlag(second7, 2) & ~0x00000040);
                break;
            }
            case 120:
                switch (args[0]) {
                    case 0:
                        result = panelHeight + hudHeight;
                        break;
                    case 1:
                        result = panelWidth + hudWidth + canvasWidth - 1;
                        break;
                    case 2:
                        result = panelHeight + hudHeight + canvasHeight - 1;
                        break;
                    case 3:
                        result = panelWidth + hudWidth;
                    default:
                        break;
                }
                break;
            case 121: {
                short newPending;
                if ((newPending = args[0]) != pendingB) {
                    if (pendingB >= 0) {
                        refreshObject(pendingB);
                    }
                    pendingB = newPending;
                }
                break;
            }
            case 122:
                if (nextState == 6 && pendingB < 0) {
                    moveCamera(args[0], true, false, args[1]);
                }
                break;
            case 123:
                if (nextState == 6) {
                    int bits;
                    result = boolToMask(((bits = collides(args[0], args[1], args[2], isNonZero(args[3]), isNonZero(args[4]))) & 0x00000080) == 0);
                } else {
                    result = 0;
                }
                break;
            case 124:
                // pendingC counts nested holds. Only the first hold refreshes pendingB, and case
                // 125 never lets the count go below zero.
                if (pendingC++ == 0 && pendingB >= 0) {
                    refreshObject(pendingB);
                }
                break;
            case 125:
                if (--pendingC < 0) {
                    pendingC = 0;
                }
                break;
            case 126: {
                short kind;
                short x;
                short y;
                short flags2;
                flags2 = args[3];
                y = args[2];
                kind = args[1];
                x = args[0];
                short fourth = flags2;
                short third6 = y;
                int slotIdx = currentSlot;
                short second6 = kind;
                int i5 = 0;
                int found;
                while (true) {
                    if (i5 < 16) {
                        int off = i5 * 14;
                        // A record is free when its head is negative. Returns -1 when all 16 are
                        // in use.
                        if ((pendingList[off] < 0)) {
                            pendingList[off] = (short) x;
                            pendingList[off + 1] = (short) slotIdx;
                            pendingList[off + 2] = 0;
                            pendingList[off + 3] = 32767;
                            pendingList[off + 4] = 32767;
                            pendingList[off + 5] = 0;
                            pendingList[off + 6] = (short) second6;
                            pendingList[off + 7] = (short) third6;
                            pendingList[off + 8] = (short) fourth;
                            pendingList[off + 9] = 0;
                            pendingList[off + 10] = 0;
                            pendingList[off + 11] = 0;
                            pendingList[off + 13] = 0;
                            found = i5;
                            break;
                        }
                        i5++;
                    } else {
                        found = -1;
                        break;
                    }
                }
                result = found;
                break;
            }
            case 127: {
                short slotId;
                // args[0] is a pendingList record index, as returned by case 126, not an object
                // id.
                int off = (slotId = args[0]) * 14;
                short head;
                if ((head = pendingList[off]) >= 0) {
                    refreshObject((int) head);
                    pendingList[off] = -1;
                }
                break;
            }
            case 128:
                result = getObjectAttr(args[0], args[1]);
                break;
            case 129:
                setObjectAttr(args[0], args[1], args[2]);
                break;
            case 130: {
                short first;
                short scale;
                short third8;
                short second8;
                second8 = args[1];
                third8 = args[2];
                scale = args[3];
                first = args[0];
                short fifth = third8;
                short sixth = second8;
                short seventh = first;
                flushEffects();
                switch (seventh) {
                    case 0:
                        levelHeight = 0;
                        levelWidth = sixth;
                        break;
                    case 1:
                    case 2:
                        // Modes 1 and 2 with equal values fall into default, which leaves the
                        // whole opcode without touching currentLevel or viewScale. Mode 0 always
                        // applies.
                        if (sixth != fifth) {
                            viewLeft = sixth;
                            viewTop = fifth;
                            break;
                        }
                    default:
                        break dispatch;
                }
                currentLevel = seventh;
                viewScale = scale;
                for (int idx = 0; idx < activeCount2; idx++) {
                    applyDrag(activeIndices[idx]);
                }
                break;
            }
            case 131:
                flushEffects();
                break;
            case 132: {
                short slotId = args[0];
                boolean flag = isNonZero(args[1]);
                short slot2 = slotId;
                int base = getObjectFlag(slotId, 2);
                int newVal;
                if (flag) {
                    newVal = base | 0x00000400;
                } else {
                    newVal = base & ~0x00000400;
                }
                setObjectFlag(slot2, 2, newVal);
                if (currentLevel != -1) {
                    applyDrag(slot2);
                }
                break;
            }
            case 133: {
                int off = 0;
                int count = 0;
                while (true) {
                    if (count < 12) {
                        tileFlags[off] = -1;
                        count++;
                        off += 4;
                        continue;
                    }
                    break;
                }
                int out = 0;
                for (int idx = 0; idx < entities.length; idx++) {
                    short[] entry;
                    int base;
                    // Collects at most 12 objects of the current group with bit 0x2000 set and 0x2
                    // clear into 4-short records (id, x, y, 0). Unused records keep head -1.
                    if ((entry = entities[idx]) != null && entry.length != 0 && getObjectFlag(idx, 1) == filterId && (((base = getObjectFlag(idx, 2)) & 0x00002000) != 0) && (((base & 0x00000002) == 0))) {
                        if (out >= tileFlags.length) {
                            break;
                        }
                        tileFlags[out] = (short) idx;
                        tileFlags[out + 1] = (short) getObjectValue(idx, 4);
                        tileFlags[out + 2] = (short) getObjectValue(idx, 5);
                        tileFlags[out + 3] = 0;
                        out += 4;
                    }
                }
                break;
            }
            case 134: {
                short start;
                int idx = start = args[0];
                int found;
                while (true) {
                    if (idx < 12) {
                        short id;
                        short tail;
                        // A record qualifies if its id is set, the object is in the current group,
                        // and its fourth value is 0 or negative.
                        if (((id = tileFlags[idx << 2]) >= 0) && (getObjectFlag(id, 1) == filterId) && ((tail = tileFlags[(idx << 2) + 3]) <= 0)) {
                            found = idx;
                            break;
                        }
                        idx++;
                    } else {
                        found = -1;
                        break;
                    }
                }
                result = found;
                break;
            }
            case 135: {
                int bestIdx = -1;
                int bestScore = -1;
                for (int idx = 0; idx < 12; idx++) {
                    short id;
                    short tail;
                    if (((id = tileFlags[idx << 2]) >= 0) && (getObjectFlag(id, 1) == filterId) && ((tail = tileFlags[(idx << 2) + 3]) <= 0)) {
                        // Scores are random below 2^30-1; objects with flag 5 at 0 get 2^30-1
                        // added, so they always beat the rest. The largest sum still fits an int.
                        // Returns -1 if no record qualifies.
                        int score = randomBelow(1073741823);
                        if (getObjectFlag(id, 5) == 0) {
                            score += 1073741823;
                        }
                        if (score > bestScore) {
                            bestIdx = idx;
                            bestScore = score;
                        }
                    }
                }
                result = bestIdx;
                break;
            }
            case 136: {
                short second;
                short first;
                second = args[1];
                first = args[0];
                result = tileFlags[(first << 2) + second];
                break;
            }
            case 137: {
                boolean found;
                search:
                {
                    short target;
                    if ((target = args[0]) >= 0) {
                        int idx = 0;
                        while (idx < 12) {
                            short id;
                            if ((id = tileFlags[idx << 2]) == target) {
                                found = true;
                                break search;
                            }
                            idx++;
                        }
                    }
                    found = false;
                }
                result = boolToMask(found);
                break;
            }
            case 138: {
                short second9;
                short first;
                first = args[0];
                second9 = args[1];
                short third9 = first;
                for (int idx = 0; idx < 12; idx++) {
                    short id;
                    if ((id = tileFlags[idx << 2]) == third9) {
                        tileFlags[(idx << 2) + 3] = (short) second9;
                    }
                }
                break;
            }
            case 139:
                if ((nextState == 2 ? pausedState : nextState) == 6) {
                    short first;
                    short second;
                    short third;
                    third = args[2];
                    second = args[1];
                    first = args[0];
                    short second10 = third;
                    short third10 = first;
                    mapLeft = first;
                    mapTop = third10;
                    mapRight = second;
                    mapBottom = second10;
                }
                break;
            case 140:
                if (nextState == 6) {
                    // mapLeft above 0 counts as set; case 139 stores args[0] in both mapLeft and
                    // mapTop.
                    result = boolToMask(mapLeft > 0);
                } else {
                    result = boolToMask(false);
                }
                break;
            case 141: {
                short value;
                spawnW = value = args[0];
                break;
            }
            case 142: {
                short value;
                // 9600 divided by the value: 40 gives 240. Zero or negative gives
                // Integer.MAX_VALUE.
                spawnX = (value = args[0]) > 0 ? (9600 / value) : Integer.MAX_VALUE;
                break;
            }
            case 143:
                packedOffset = args[0];
                break;
            case 144:
                result = slotValues[args[0]];
                break;
            case 145:
                result = registerSlot(args[0], isNonZero(args[1]));
                break;
            case 146: {
                short first;
                short second11;
                short third11;
                second11 = args[1];
                first = args[0];
                third11 = first;
                // Scales 1 to 4 select a screen height; other values keep the previous height. The
                // slot table is cleared and slot 51 stores args[1]-1.
                screenScale = first;
                switch (third11) {
                    case 1:
                        screenHeight = 824;
                        break;
                    case 2:
                        screenHeight = 874;
                        break;
                    case 3:
                        screenHeight = 1024;
                        break;
                    case 4:
                        screenHeight = 1224;
                    default:
                        break;
                }
                for (int idx = 0; idx < twelveSlots.length; idx++) {
                    twelveSlots[idx] = -1;
                }
                writeSlotValue(51, second11 - 1, true);
                break;
            }
            case 147:
                result = boolToMask(checkFlags(args[0], args[1], args[2]));
                break;
            case 148:
                // fourSlots is indexed relative to boardShorts[41] and packs two 16-bit halves.
                // Cases 149 and 150 read them back as unsigned 0 to 65535.
                fourSlots[args[0] - boardShorts[41]] = ((args[1] & 0xffff) << 16) | (args[2] & 0xffff);
                break;
            case 149:
                result = (fourSlots[args[0] - boardShorts[41]] >> 16) & 0xffff;
                break;
            case 150:
                result = fourSlots[args[0] - boardShorts[41]] & 0xffff;
                break;
            case 151: {
                // Ranks indices 0 to boardShorts[43]-1 ascending by the given flag, with higher
                // indices first on ties. Passes repeat until none swaps. The result is the index
                // at rank args[1].
                int[] order = new int[boardShorts[43]];
                for (int idx = 0; idx < order.length; idx++) {
                    order[idx] = idx;
                }
                short key = args[0];
                int swapped;
                do {
                    swapped = 0;
                    for (int idx = 1; idx < order.length; idx++) {
                        int d1 = getObjectFlag(slotValues[order[idx - 1]], key);
                        int d2 = getObjectFlag(slotValues[order[idx]], key);
                        if ((d1 > d2) || (d1 == d2 && order[idx - 1] < order[idx])) {
                            int tmp = order[idx];
                            order[idx] = order[idx - 1];
                            order[idx - 1] = tmp;
                            if (idx > 1) {
                                idx--;
                            }
                            swapped = 1;
                        }
                    }
                } while (swapped != 0);
                result = order[args[1]];
                break;
            }
            case 152: {
                int swapped;
                do {
                    swapped = 0;
                    // Sorts boardShorts[42] entries of slotValues starting at boardShorts[41],
                    // descending by flag 10; on ties the lower object id comes first.
                    for (int idx = 1; idx < boardShorts[42]; idx++) {
                        int slot = idx + boardShorts[41];
                        int d1 = getObjectFlag(slotValues[slot - 1], 10);
                        int d2 = getObjectFlag(slotValues[slot], 10);
                        if ((d1 < d2) || (d1 == d2 && slotValues[slot - 1] > slotValues[slot])) {
                            int tmp = slotValues[slot];
                            slotValues[slot] = slotValues[slot - 1];
                            slotValues[slot - 1] = tmp;
                            if (idx > 1) {
                                idx--;
                            }
                            swapped = 1;
                        }
                    }
                } while (swapped != 0);
                break;
            }
            case 153:
                // 65535 means true. It stays true unless boardShorts[51] is 1, the slot's row is
                // not 1, and another slot in the same column on a different row decides the
                // result.
                result = 65535;
                if (boardShorts[51] == 1) {
                    short slotId;
                    slotId = args[0];
                    // twelveSlots packs row << 8 | column; -1 marks an empty entry.
                    int row = twelveSlots[slotId] >> 8;
                    int col = twelveSlots[slotId] & 0xff;
                    int idx;
                    int col2;
                    int row2;
                    if (row != 1) {
                        for (idx = 0; idx < boardShorts[41]; idx++) {
                            if (twelveSlots[idx] == -1) {
                                continue;
                            }
                            row2 = twelveSlots[idx] >> 8;
                            col2 = twelveSlots[idx] & 0xff;
                            if (!(col != col2 || row == row2)) {
                                result = boolToMask(getObjectFlag(slotValues[idx], 5) == 5);
                            }
                        }
                    }
                }
                break;
            case 154: {
                short slotId;
                int off;
                int d1;
                off = args[0] * 3;
                d1 = getObjectFlag(slotValues[slotId = args[0]], 11);
                // slotExtra holds triplets of (delta, base, target). 32767 in either the argument
                // or the stored delta restarts the triplet with target = base; otherwise the delta
                // accumulates.
                if (args[1] == 32767 || slotExtra[off] == 32767) {
                    slotExtra[off] = (int) args[1];
                    slotExtra[off + 1] = (int) d1;
                    slotExtra[off + 2] = (int) d1;
                } else {
                    slotExtra[off] += args[1];
                    slotExtra[off + 1] = (int) d1;
                    slotExtra[off + 2] = (int) d1 + slotExtra[off];
                }
                break;
            }
            case 155: {
                int off;
                int step;
                int idx = 0;
                while (idx < slotExtra.length) {
                    if ((slotExtra[idx] != 0 && slotExtra[idx] != 32767)) {
                        int dur = args[1];
                        // Scales each pending delta by args[0]/args[1], so args[1] must be
                        // nonzero. For example, delta 40 scaled by 3/4 gives 30, and target
                        // becomes base + 30.
                        step = slotExtra[idx] * args[0] / dur;
                        slotExtra[off = (int) idx + 2] = (int) slotExtra[idx + 1] + step;
                        slotExtra[idx] = step;
                    }
                    idx += 3;
                }
                break;
            }
            case 156: {
                short[] entry;
                short slotId;
                int off;
                ensureStatTables();
                slotId = (entry = entities[args[0]])[14];
                off = (entry[1] - 15) * 5;
                // Each stat is the base shape stat times a percentage byte / 100, with 5 bytes per
                // entry for entry[1]-15. For example, 200 at 75 gives 150. entry[20] is then
                // rounded down to a multiple of 100: 123 at 50 gives 6100.
                entry[12] = entry[13] = (short) (shapeU[slotId] * (byteData[off] & 0xff) / 100);
                off++;
                entry[20] = (short) (shapeV[slotId] * (byteData[off] & 0xff) / 100 * 100);
                off++;
                entry[16] = (short) (shapeY[slotId] * (byteData[off] & 0xff) / 100);
                off++;
                entry[17] = (short) (shapeW[slotId] * (byteData[off] & 0xff) / 100);
                off++;
                entry[11] = (short) (shapeX[slotId] * (byteData[off] & 0xff) / 100);
                // This holds the next entry's shapeH threshold, or 32767 for the last entry.
                entry[18] = (short) (slotId < shapeH.length - 1 ? shapeH[slotId + 1] : (short) 32767);
                break;
            }
            case 157: {
                int timerMark = packSlotState();
                short three = args[0];
                short mode = args[1];
                int value;
                if (mode == 0) {
                    // Mode 0 only returns the bit for args[0] and runs nothing. Modes other than 0
                    // to 9 leave dirs2 null.
                    value = 1 << three;
                } else {
                    active = true;
                    resetKeys();
                    battleEnded = false;
                    exitFlag = false;
                    byte[] results = new byte[12];
                    int[] dirs2 = null;
                    int[] offs = null;
                    switch (mode) {
                        case 1:
                            dirs2 = new int[]{2, 1};
                            offs = new int[]{0, 0, 0, 1};
                            break;
                        case 2:
                            dirs2 = new int[]{2, 2};
                            offs = new int[]{0, 0, 0, 1};
                            break;
                        case 3:
                            dirs2 = new int[]{1, 1, 2};
                            offs = new int[]{-1, -1, 0, -1, 0, 0};
                            break;
                        case 4:
                            dirs2 = new int[]{2, 2, 1};
                            offs = new int[]{-1, 0, 0, 0, 0, 1};
                            break;
                        case 5:
                            dirs2 = new int[]{1, 2, 2, 1};
                            offs = new int[]{0, -1, 0, 0, 0, 1, 0, 2};
                            break;
                        case 6:
                            dirs2 = new int[]{2, 1, 1, 1};
                            offs = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        case 7:
                            dirs2 = new int[]{2, 2, 2};
                            offs = new int[]{-1, 0, 0, 0, 0, 1};
                            break;
                        case 8:
                            dirs2 = new int[]{2, 2, 1, 1};
                            offs = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        case 9:
                            dirs2 = new int[]{2, 2, 2, 1};
                            offs = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        default:
                            break;
                    }
                    int[] slotIds = new int[4];
                    for (int d = 0; d < dirs2.length; d++) {
                        slotIds[d] = -1;
                        if (dirs2[d] > 0) {
                            int kind;
                            // Direction 1 creates kind 19, direction 2 kind 20, both parked
                            // off-screen at -100,-100 until evaluateLayout places them.
                            slotIds[d] = registerSlot(addObject(kind = ((dirs2[d] == 1) ? 19 : 20), (short[]) null, -100, -100), true);
                        }
                    }
                    // best starts at 1, so rotation moves off 0 only for a score above 1. Ties
                    // keep the earliest rotation.
                    int best = 1;
                    int direction = 0;
                    rotation = 0;
                    while (rotation < 4) {
                        int score = evaluateLayout(three, offs, dirs2, slotIds, results);
                        if (best < score) {
                            direction = rotation;
                            best = score;
                        }
                        rotation++;
                    }
                    rotation = direction;
                    int lastDir = -1;
                    int wait = 50;
                    if (isEntityActive(boardShorts[34])) {
                        isFullscreen = true;
                        playTimer(40, -1);
                        while (!battleEnded) {
                            frameStartTime = System.currentTimeMillis();
                            frameReady = false;
                            updateAnimation(wait);
                            repaintNow();
                            wait = sleepFrame();
                            int dd1 = threadLastY;
                            resetKeys();
                            if (lastDir != rotation) {
                                evaluateLayout(three, offs, dirs2, slotIds, results);
                                lastDir = rotation;
                            }
                            switch (dd1) {
                                case 2:
                                    // Rotation wraps within 0 to 3; adding 3 is a step back by
                                    // one.
                                    rotation = rotation + 1 & 3;
                                    break;
                                case 4:
                                    rotation = rotation + 3 & 3;
                                    break;
                                case 9:
                                    battleEnded = true;
                                    exitFlag = false;
                                    break;
                                case 11:
                                case 14:
                                    battleEnded = true;
                                    exitFlag = true;
                                    break;
                                default:
                                    break;
                            }
                            accumulateFrameTime(-1);
                        }
                        resetKeys();
                        isFullscreen = false;
                        frameStartTime = System.currentTimeMillis();
                        active = false;
                        flushFrame();
                    } else {
                        evaluateLayout(three, offs, dirs2, slotIds, results);
                    }
                    for (int d = 0; d < dirs2.length; d++) {
                        if (slotIds[d] >= 0) {
                            int slotVal = slotValues[slotIds[d]];
                            entities[slotVal] = null;
                            unregisterSlot(slotVal);
                        }
                    }
                    // Result bits start at bit 12, one position per slot with a positive result.
                    // The bit is set only where the result is exactly 1, and the bits are OR-ed
                    // into resultMask as it stands.
                    int bit = 12;
                    for (int m = 0; m < boardShorts[43]; m++) {
                        if (results[m] > 0) {
                            if (results[m] == 1) {
                                resultMask |= (1 << bit);
                            }
                            bit++;
                        }
                    }
                    value = exitFlag ? -1 : resultMask;
                }
                result = value;
                restoreTimer(timerMark);
                break;
            }
            case 158: {
                int timerMark = packSlotState();
                short enemy = args[0];
                boolean fightP1 = isNonZero(args[1]);
                short enemy2 = enemy;
                isLoaded = true;
                active = true;
                resetKeys();
                battleEnded = false;
                exitFlag = false;
                int wait = 50;
                moveSprite(boardShorts[52], -100, -100);
                short lowSlot = 0;
                // The player side covers slots 0 to boardShorts[41]-1 and the other side
                // boardShorts[41] to boardShorts[43]-1. For the other side, the selection starts
                // from boardShorts[34].
                int highSlot = boardShorts[41] - 1;
                if (!fightP1) {
                    lowSlot = boardShorts[41];
                    highSlot = boardShorts[43] - 1;
                    boardShorts[37] = boardShorts[34];
                }
                if (boardShorts[37] == -1) {
                    boardShorts[37] = boardShorts[38];
                    if (boardShorts[37] == -1) {
                        // With no previous pick, the slot with the highest row is chosen, then the
                        // lowest column. bestCol holds the row and bestRow the column.
                        int bestRow = 3;
                        int bestCol = 0;
                        int bestIdx = -1;
                        for (int idx2 = lowSlot; idx2 <= highSlot; idx2++) {
                            int row = twelveSlots[idx2] >> 8;
                            int col = twelveSlots[idx2] & 0xff;
                            if ((row > bestCol) || (row == bestCol && col < bestRow)) {
                                bestRow = col;
                                bestCol = row;
                                bestIdx = idx2;
                            }
                        }
                        boardShorts[37] = (short) bestIdx;
                    }
                }
                if (fightP1 && isEntityActive(boardShorts[37])) {
                    boardShorts[37] = (short) highSlot;
                }
                boardShorts[35] = -1;
                while (!battleEnded) {
                    frameStartTime = System.currentTimeMillis();
                    frameReady = false;
                    updateAnimation(wait);
                    repaintNow();
                    wait = sleepFrame();
                    int dfNow = frameState;
                    resetKeys();
                    int notDone = 0;
                    while (notDone == 0) {
                        switch (dfNow) {
                            case 1:
                                boardShorts[37]--;
                                if (boardShorts[37] < lowSlot) {
                                    boardShorts[37] = (short) highSlot;
                                }
                                moveSprite(boardShorts[52], -100, -100);
                                break;
                            case 2:
                            case 4:
                                if (fightP1 && boardShorts[51] == 1) {
                                    short cur = boardShorts[37];
                                    int row = twelveSlots[cur] >> 8;
                                    int col;
                                    int col2 = col = twelveSlots[cur] & 0xff;
                                    int row2 = row;
                                    int moved = 0;
                                    // Steps through rows 0 to boardShorts[51] and columns 0 to 3
                                    // with wrap-around until it reaches a cell occupied by a slot
                                    // in range. At least one such slot must exist, or this loop
                                    // does not end.
                                    while (moved == 0) {
                                        if (dfNow == 2) {
                                            row2++;
                                            if (row2 > boardShorts[51]) {
                                                row2 = 0;
                                                col2++;
                                                if (col2 > 3) {
                                                    col2 = 0;
                                                }
                                            }
                                        } else if (dfNow == 4) {
                                            row2--;
                                            if (row2 < 0) {
                                                row2 = boardShorts[51];
                                                col2--;
                                                if (col2 < 0) {
                                                    col2 = 3;
                                                }
                                            }
                                        }
                                        for (int idx = lowSlot; idx <= highSlot; idx++) {
                                            if (row2 == (twelveSlots[idx] >> 8) && col2 == (twelveSlots[idx] & 0xff)) {
                                                boardShorts[37] = (short) idx;
                                                moved = 1;
                                            }
                                        }
                                    }
                                    if (row2 != row || col2 != col) {
                                        moveSprite(boardShorts[52], -100, -100);
                                    }
                                } else {
                                    if (dfNow == 4) {
                                        boardShorts[37]--;
                                        if (boardShorts[37] < lowSlot) {
                                            boardShorts[37] = (short) highSlot;
                                        }
                                    } else {
                                        boardShorts[37]++;
                                        if (boardShorts[37] > highSlot) {
                                            boardShorts[37] = (short) lowSlot;
                                        }
                                    }
                                    moveSprite(boardShorts[52], -100, -100);
                                }
                                break;
                            case 3:
                                boardShorts[37]++;
                                if (boardShorts[37] > highSlot) {
                                    boardShorts[37] = (short) lowSlot;
                                }
                                moveSprite(boardShorts[52], -100, -100);
                                break;
                            case 9:
                            case 10:
                                boardShorts[35] = boardShorts[37];
                                boardShorts[38] = boardShorts[37];
                                boardShorts[37] = -1;
                                battleEnded = true;
                                exitFlag = false;
                                break;
                            case 11:
                            case 14:
                                moveSprite(boardShorts[53], -100, -100);
                                battleEnded = true;
                                exitFlag = true;
                                break;
                            default:
                                break;
                        }
                        notDone = 1;
                        short target = boardShorts[37];
                        if (boardShorts[35] >= 0) {
                            target = boardShorts[35];
                        }
                        if (!exitFlag && target >= 0) {
                            // A chosen target whose flag 11 is 0 or below is not accepted. The
                            // input is replayed (confirm becomes a step forward), so the cursor
                            // skips such targets.
                            if (fightP1 && getObjectFlag(slotValues[target], 11) <= 0) {
                                notDone = 0;
                                boardShorts[37] = target;
                                boardShorts[35] = -1;
                            }
                            if (notDone == 0 && (dfNow == 0 || dfNow == 9)) {
                                dfNow = 3;
                            }
                        }
                        if (notDone == 0) {
                            battleEnded = false;
                        }
                        // A negative x on the cursor sprite marks it as parked. Every selection
                        // change parks it, and it is moved back next to the new target once per
                        // change.
                        if (boardShorts[37] >= 0 && getObjectValue(boardShorts[52], 4) < 0) {
                            int slotI = slotValues[boardShorts[37]];
                            moveSprite(boardShorts[52], getObjectValue(enemy2, 4), getObjectValue(enemy2, 5) + 3);
                            moveSprite(boardShorts[53], getObjectValue(slotI, 4), getObjectValue(slotI, 5) - getObjectValue(slotI, 9));
                            playTimer(getObjectFlag(slotI, 6), -1);
                        }
                    }
                    accumulateFrameTime(-1);
                }
                moveSprite(boardShorts[52], -100, -100);
                moveSprite(boardShorts[53], -100, -100);
                resetKeys();
                frameStartTime = System.currentTimeMillis();
                active = false;
                flushFrame();
                isLoaded = false;
                // The result is -1 when cancelled, otherwise the slot index confirmed through
                // boardShorts[35].
                result = exitFlag ? -1 : (int) boardShorts[35];
                restoreTimer(timerMark);
                break;
            }
            case 159:
                commandQueue = new short[20][];
                shapeCount = 0;
                musicVolume = 0;
                soundVolume = 0;
                // The entity offset table is replaced with 24 entries and flag 8 is cleared on
                // every board slot.
                entityOffsets = new byte[24];
                for (int idx = 0; idx < boardShorts[43]; idx++) {
                    setObjectFlag(slotValues[idx], 8, 0);
                }
                break;
            case 160: {
                short[] stats2;
                stats2 = args;
                if (commandQueue == null) {
                    commandQueue = new short[20][];
                    shapeCount = 0;
                }
                // The queue holds 20 commands; more without case 159 throws. A type 4 command
                // spawns an object at once and is removed from the queue again.
                commandQueue[shapeCount++] = stats2;
                switch (stats2[0]) {
                    case 0:
                        short[] stats = new short[5];
                        System.arraycopy(commandQueue[shapeCount - 1], 0, stats, 0, 4);
                        commandQueue[shapeCount - 1] = stats;
                        stats[4] = (short) randomBelow(2);
                        int count = 1;
                        int sum = stats[3];
                        int idx = 0;
                        do {
                            // Type 0 commands share the integer average of their field 3. For
                            // example, 10 and 15 give 12 for both. Only the first type 0 entry of
                            // length 5 gets field 4 set to 1.
                            if (idx >= shapeCount - 1) {
                                break;
                            }
                            if (commandQueue[idx][0] == 0) {
                                count++;
                                sum += commandQueue[idx][3];
                            }
                            idx++;
                        } while (true);
                        boolean first = true;
                        idx = 0;
                        do {
                            if (idx >= shapeCount) {
                                break;
                            }
                            if (commandQueue[idx][0] == 0) {
                                commandQueue[idx][3] = (short) (sum / count);
                                if (commandQueue[idx].length > 4) {
                                    if (first) {
                                        commandQueue[idx][4] = 1;
                                        first = false;
                                    } else {
                                        commandQueue[idx][4] = 0;
                                    }
                                }
                            }
                            idx++;
                        } while (true);
                        break;
                    case 4:
                        short slotId;
                        short onWall = stats2[2];
                        short group = stats2[1];
                        short type = stats2[3];
                        int cx = getObjectValue(group, 4);
                        int cy = getObjectValue(group, 5);
                        if (type == 11) {
                            cy -= getObjectValue(group, 9);
                        }
                        setObjectLocked(slotId = addObject(type, (short[]) null, cx, cy), 32, true);
                        int slotR = registerSlot(slotId, true);
                        slotCounters[slotR] = onWall;
                        commandQueue[--shapeCount] = null;
                    default:
                        break;
                }
                break;
            }
            case 161:
                if (args[1] == 0) {
                    // 1224 minus the speed step for the slot's column (its low byte), which must
                    // be 0 to 3. For example, column 2 gives 724.
                    result = 1224 - speedSteps[twelveSlots[args[0]] & 0xff];
                } else {
                    result = 3302;
                }
                break;
            default:
                break;
        }
        // Only opcodes with bit 0x80 push a result. It goes to the slot that issued the opcode,
        // even if the opcode switched currentSlot, and currentSlot is left as the opcode set it.
        if ((flags & 0x80) != 0) {
            int savedSlot2 = currentSlot;
            currentSlot = savedSlot;
            applyResult(result);
            currentSlot = savedSlot2;
        }
    }

}
