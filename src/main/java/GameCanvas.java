import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int viewX;
    private static int viewY;
    private static int boxWidth;
    private static int boxHeight;
    private static int activeCount2;
    private static short[] activeIndices;
    private static int activeCount3;
    private static short[] activeIds;
    private static short[] pendingIds;
    private static short[] attackTable;
    private static int focusIndex;
    private static int bottomMargin;
    private static int lastHighlight;
    private static short[] attackTable2;
    private static int coinCount;
    /**
     * 33 entries rising from 0 to 100 at entries 15 to 17 and falling back to 0 at the last entry.
     */
    private static int[] easeTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
    private static int dragMode = -1;
    private static int dragRange;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static short[] defenseTable;
    private static short[] costTable;
    private static Image groundTileImage;
    private static Image buttonImage;
    private static Image backgroundImage;
    private static Image backdropImage;
    private static int[] gridColors;
    private static int gridScrollX = 0;
    private static int gridScrollY = 0;
    private static int[] palette = {6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
    private static int[] colorTable = {11111514, 5986379, 12156490, 7176485, 12097099, 8680525, 9406560, 7774124, 10448960};
    private static int[] borderColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    /**
     * Every entry equals transparentColor.
     */
    private static int[] highlightColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
    /**
     * Holds the same values as borderColors, as a separate array.
     */
    private static int[] grassFillColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    private static int[] entityHandles = new int[30];
    private static boolean[] entityActive = new boolean[30];
    /**
     * Twice as long as entityHandles and entityActive.
     */
    private static byte[] entityOffsets = new byte[60];
    private static int entityCount = 0;
    private static int[] bitMask;
    private static boolean[] drawnFlags;
    private static int cursorColumn;
    private static int cursorLine;
    private static int[] menuOptions = new int[4];
    private static int[] entitySlots = new int[30];
    private static int slotCount;
    private static int[] cellInfo = new int[12];
    private static int[] entityLinks;
    private static short[] powerTable;
    private static short[] costTable2;
    private static short[] entityCosts;
    private static short[] itemIds;
    private static short[] itemStates;
    private static short[] itemFlags;
    private static byte[] byteData;
    private static int cursor;
    private static short[][] shapeTable;
    private static boolean active = false;
    private static boolean battleEnded = false;
    private static boolean exitFlag = false;
    private static int idleFrames = 0;
    private static int[] pixelBuffer = null;
    private static long animationStart = -1L;
    private static long lastRepeatTime;
    private static boolean isBusy;
    private static char[] paletteChars;
    private static int cursorX;
    private static int cursorY;
    private static int animStep;
    private static int animTick;
    private static int fadeStep;
    private static int[] scrollGlyphX;
    private static int[] scrollGlyphY;
    private static int currentAction = -1;
    private static int activeIndex = -1;
    private static int highlightIndex = -1;
    private static int heroOffsetX = 0;
    private static int heroOffsetY = 0;
    private static int deltaX = 0;
    private static int deltaY = 0;
    private static int dragOffset = 0;
    private static int cameraX = 0;
    private static int cursorMode = -1;
    private static int fadeTarget = -1;
    private static boolean messageVisible = false;
    private static long messageStartTime;
    private static int baseSpeed = 1224;
    private static int speedLevel = 4;
    private static int[] levelThresholds = {0, 300, 500, 650};
    private static boolean hintShown = false;
    private static int resultMask;
    private static int spareValue;
    private static char[] labelChars = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean gameOverFlag = false;
    private static int mode = 0;
    private static int zoom = 0;
    private static boolean countdownActive = false;
    private static int countdown = -1;
    private static int scale = 256;
    private static Image transitionImage;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int transparentColor = 16711935;
    private static int[] pixelRow;
    private static int pixelOriginX;
    private static int pixelOriginY;
    private static int pixelStride;
    private static int pixelRows;
    private static int[] pixelSnapshot;
    private static int copyStride;
    private static int copyRows;
    private static int copyX = 0;
    private static int copyY = 0;
    private static byte[] imageBytes;
    private static int[] rgbBuffer;
    private static int rgbWidth;
    private static int rgbHeight;
    private static int[] sourcePixels;
    private static int[] targetPixels;
    private static int blendLevel;
    private static int blendStep;
    private static int blendTarget;
    /**
     * timerStarts and timerRunning are parallel arrays and must keep the same length.
     */
    private static long[] timerStarts = new long[208];
    private static boolean[] timerRunning = new boolean[208];
    private static int timerCount = 0;
    private static int[] freeTimers = new int[0];
    private static Image[] tileImages;
    private static byte[] tileData;
    private static int tileCount;
    private static int[] tileOffsets;
    private static short mapWidth;
    private static short mapHeight;
    private static short tileWidth;
    private static short tileHeight;
    private static short layerCount;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image auxBuffer;
    private static Graphics auxGraphics;
    private static int scrollSpeed = 10;
    private static boolean redrawAll = true;
    private static boolean hasAuxBuffer;
    private static boolean scrolling;
    private static boolean mapLoaded;
    private static int mapX;
    private static int mapY;
    private static int mapRight;
    private static int mapBottom;
    private static int bufferColumn;
    private static int bufferRow;
    private static int bufferColumns;
    private static int bufferRows;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    private static int tileColumns;
    private static int tileRows;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int targetScrollX = 0;
    private static int targetScrollY = 0;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean clampScroll = true;
    private static boolean wrapScroll = false;
    private static int scrollShift = 4;
    private static boolean drawTiles = true;
    private static int bufferWidth2;
    private static int bufferHeight2;
    private static byte[][] layerData;
    private static byte[] collisionData;
    private static int activeMap;
    private static int loadedMap = -1;
    private static int mapCount;
    private static int roomX;
    private static int roomY;
    private static int roomIndex;
    private static byte[][] roomData;
    private static int triggerCount = 0;
    private static int[] triggerIds = new int[0];
    private static byte[] triggerKinds = new byte[0];
    private static int triggerX;
    private static int triggerY;
    private static int triggerWidth;
    private static int triggerHeight;
    private static boolean[] triggerFired;
    private static boolean triggersEnabled;
    private static int[] spriteOffsets;
    private static byte[][][] spriteFrames;
    private static short[][] spriteTables;
    private static byte[] spriteFlags;
    private static long[] animStartTimes;
    private static int[] animIds;
    private static int[] elapsedTimes;
    private static int[] repeatCounts;
    private static int[] playCounts;
    private static int[] slotFrames;
    private static int[] loopCounts;
    private static boolean[] animFinished;
    private static boolean[] reverseFlags;
    private static boolean[] pausedFlags;
    private static int[] startValues;
    private static int[] endValues;
    private static int[] currentValues;
    private static int[] colorBuffer;
    private static int margin = 2;
    private static String currentResource;
    private static boolean clearRequested = false;
    private static int frameCounter = 0;
    private static long loadStartTime = -1L;
    private static boolean needReload = false;
    private static boolean helpRequested = false;
    private static boolean needSwitch = false;
    private static boolean introActive = false;
    private static int introOffset;
    private static long introStartTime = 0L;
    private static boolean saving = false;
    private static boolean abortRequested = false;
    private static Image splashImage;
    private static int[] keyCodes = {1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
            1073746183, 1073746184, 1073746185, 4362, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
            1073746192, -2147479279, -2147479278, -2147479277, -2147479276, -2147479275, -2147479274};
    private static char[] paletteTag = {'P', 'L', 'T', 'E'};
    private static byte[] paletteData;
    private static int labelCodeA = 97;
    private static int labelCodeB = 89;
    private static int borderColor = -9852928;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int textOffset;
    private static int minPanelHeight;
    private static int lineHeight;
    private static int lineIndex;
    private static int pageIndex;
    private static boolean canDraw = true;
    private static int hintTimer;
    private static int hintWidth;
    private static char[] hintText;
    private static long hintStartTime = 0L;
    private static boolean infoVisible = false;
    private static int statusTimer;
    private static int statusWidth;
    private static char[] statusText;
    private static long statusStartTime = 0L;
    private static Image creditImageA;
    private static Image creditImageB;
    private static char[] leftArrow = {'\u00a6'};
    private static char[] rightArrow = {'\u00a7'};
    private static char[] separatorChars = {'\u00a8'};
    private static char[] downArrow = {'\u00a9'};
    private static char[] leftArrowChar = {'\u00aa'};
    private static char[] rightArrowChar = {'\u00ab'};
    private static char[] checkMark = {'\u00ac'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};
    private static int[] labelWidths;
    private static int defaultChoice;
    private static boolean blinkOn = true;
    private static long blinkTime;
    private static int fontMode = 0;
    private static char[] captionChars;
    private static int[] captionStyle;
    private static int[] captionLayout;
    private static int[] activeBuffer;
    private static boolean captionCentered;
    private static int listTop;
    private static int lastSelectedRow;
    private static int markerPause;
    private static int blinkPhase = 0;
    private static int progressDirection = 7;
    private static boolean animating = false;
    private static int[][] gridIndex;
    private static int[] rowCounts;
    private static int itemIndex;
    private static int lastItem;
    private static int itemSpacing;
    private static int headerHeight;
    private static int footerHeight;
    private static int cellStride;
    private static boolean compactMode;
    private static int itemWidth;
    private static int fullTextWidth;
    private static int iconWidth;
    private static int maxTextWidth;
    private static int[] itemSizes;
    private static int[] itemIndents;
    private static int visibleRows;
    private static int savedCursor = -1;
    private static boolean dialogOpen = false;
    private static int bestScore = -1;
    private static int[] bitWidths = {5, 9, 5, 7, 5, 8, 5, 10, 10};
    private static byte[] scoreData;
    private static long stopwatchStart;
    private static boolean needsRepaint = false;
    private static int exitCode;
    private static int stateTicks;
    private static int stateDuration;
    private static volatile boolean animating2;
    private static Image leftButtonImage;
    private static Image rightButtonImage;
    private static Image menuImage;
    private static Image barTileTop;
    private static Image barTileBottom;
    private static Image titleImage;
    private static Image frameImage;
    private static int bannerX;
    private static int bannerY;
    private static int bannerHeight;
    private static int bannerX2;
    private static int cameraTargetX;
    private static int bannerHeight2;
    private static int barHeightCache = -1;
    private static int bannerY2;
    private static int slideFrom;
    private static int slideDelta;
    private static int progressValue;
    private static int progressTarget = -1;
    private static int progressBarWidth;
    private static int progressInset;
    private static int progressBarHeight;
    private static int progressColor = 16777215;
    private static int gridFlags = 0;
    private static boolean clearBackground = false;
    private static int screenMode = -1;
    private static long tickCounter;
    private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static short[][] frameInfo;
    private static byte[][][] frameIndexTables;
    private static byte[][] frameFlags;
    private static short[][][] frameTiles;
    private static short[][] animBankCache;
    private static Image[] bankImages;
    private static int chunkIndex;
    private static short[][] entities;
    private static int sceneX;
    private static int sceneY;
    private static int viewX2;
    private static int viewY2;
    private static int cameraX3;
    private static int cameraY;
    private static int[] chunkOffsets;
    private static DataInputStream chunkStream;
    private static int chunkPos;
    private static String chunkName;
    private static int cursorPos;
    private static int currentLanguage;
    private static char[][] textTable;
    private static int gameState;
    private static char[] textBuffer;
    private static int textLength;
    private static char[][] itemLabels;
    private static short[] itemCodes;
    private static boolean[] itemDisabled;
    private static int[] itemColors;
    private static byte[] itemKinds;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemActions;
    private static int lastItemIndex;
    private static int defaultMenuIndex;
    private static int itemCount;
    private static int inputMode;
    private static int pageSize;
    private static int pageTop;
    private static int menuFlags;
    private static int columnCount;
    private static boolean menuActive;
    private static boolean menuClosed;
    private static int menuResult;
    private static boolean menuExit;
    private static int lastTurn;
    private static int cancelKey;
    private static int effectCount;
    private static int cursorRow;
    private static boolean textWrap;
    private static ByteArrayOutputStream outputBuffer;
    private static RecordStore recordStore;
    private static int currentSlot;
    private static boolean stopRequested;
    private static short[] slotFlags;
    private static short[] slotDelay;
    private static int[][] savedFrames;
    private static int[] frameTop;
    private static short[][] eventTable;
    private static int[] pc;
    private static byte[] scriptCode;
    private static int scriptLength;
    private static short[][] stacks;
    private static int[] sp;
    private static int[] frameBase;
    private static int threadCount;
    private static short[] scriptOffsets;
    private static byte[] scriptArgs;
    private static short[][] scriptTables;
    private static short[] scriptConsts;
    private static int scriptIndex;
    private static boolean notifyEnabled;
    private static boolean autoRepeatOn;
    private static boolean soundEnabled;
    private static int deferredStateId;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static boolean playerActive;
    private static char[][] menuItems;
    private static char[][] menuLabels;
    private static StringBuffer statsBuffer;
    private static int logCount;
    private static int logMax;
    private static int logLevel;
    private static int logOffset;
    private static int logFlags;
    private static Random[] randomGenerators;
    private static int[] easeTable2;
    private static int[] delayTable;
    private static int delayLong;
    private static int delayShort;
    private static char[] dashChars;
    private static Image[] fontImages;
    private static String[] fontNames;
    private static int[][] glyphWidths;
    private static int[][] glyphIds;
    private static short[] fontSpacing;
    private static short[] fontHeights;
    private static boolean[] fontSingleByte;
    private static boolean[] fontHasExtra;
    private static int[][][] glyphMaps;
    private static int[] fontColors;
    private static int[] fontShadows;
    private static char[] charBuffer;
    private static int[] defaultLayout;
    private static GameCanvas activeCanvas;
    private static GameMidlet hostApp;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int nextState;
    private static int nextState2;
    private static int delayTicks;
    private static boolean quitRequested;
    private static volatile boolean frameReady;
    private static volatile int flagBits;
    private static volatile long threadStart;
    private static volatile long threadEnd;
    private static int frameTimeAvg;
    private static long frameStartTime;
    private static int frameLag;
    private static long elapsedAccum;
    private static long elapsedMillis;
    private static volatile boolean canvasReady;
    private static volatile boolean painting;
    private static Graphics canvasGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Image pendingImage;
    private static boolean loading;
    private static int imageX;
    private static int imageY;
    private static volatile int keyCode;
    private static volatile int gameKey;
    private static volatile int rawKey;
    private static volatile int frameState;
    private static volatile boolean threadFlag;
    private static int sleepScale;

    static {
        int[] timeUnits = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        chunkPos = -1;
        cursorPos = 0;
        currentLanguage = -1;
        textTable = null;
        gameState = -1;
        menuActive = false;
        menuClosed = false;
        menuResult = -1;
        menuExit = false;
        cancelKey = -999;
        // slotFlags, slotDelay, savedFrames, frameTop, eventTable, pc, stacks, sp and frameBase
        // all have 16 rows, so a slot index has to stay in 0..15 for every one of them.
        slotFlags = new short[16];
        slotDelay = new short[16];
        savedFrames = new int[16][30];
        frameTop = new int[16];
        eventTable = new short[16][16];
        pc = new int[16];
        // Only the outer array is made. Each slot's stack stays null until it is assigned.
        stacks = new short[16][];
        sp = new int[16];
        frameBase = new int[16];
        notifyEnabled = true;
        autoRepeatOn = false;
        soundEnabled = false;
        deferredStateId = -1;
        menuItems = new char[10][];
        statsBuffer = new StringBuffer();
        logFlags = 0;
        randomGenerators = new Random[]{new Random()};
        // 90 entries that never decrease, running from 0 up to 255.
        easeTable2 = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
                103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
                180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
                232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 254, 254, 254,
                255, 255, 255};
        delayTable = new int[]{750, 500, 250};
        // delayLong is three times the middle entry, 3 * 500 = 1500. delayShort is the middle
        // entry itself, 500.
        delayLong = 3 * delayTable[1];
        delayShort = delayTable[1];
        dashChars = new char[]{'-'};
        defaultLayout = new int[]{0, 0};
        nextState2 = -1;
        delayTicks = -1;
        quitRequested = false;
        frameReady = false;
        flagBits = 0;
        threadStart = 0L;
        threadEnd = 0L;
        canvasReady = true;
        painting = false;
        loading = false;
        keyCode = -9999;
        gameKey = 0;
        rawKey = -9999;
        frameState = 0;
        threadFlag = false;
        sleepScale = 1024;
    }

    // Collects the objects currently on screen and marks them as drawn (flag 8).
    private static void buildDrawOrder() {
        byte count = 0;
        int length;
        // order is sized for every object. Only its first count entries are copied into
        // activeIndices.
        short[] order = new short[length = entities.length];
        short[][] list = entities;

        for (int i = 0; i < length; i++) {
            short[] entity;
            // Null and empty slots are skipped and their flags are left untouched by this pass.
            if ((entity = list[i]) != null && entity.length != 0) {
                boolean visible = isOnScreen(entity);
                int flag = getObjectFlag(i, 2);
                if (visible) {
                    setObjectFlag(i, 2, flag | 8);
                    markDrawn(i);
                    byte slot = count;
                    count++;
                    order[slot] = (short) i;
                } else {
                    // 0xfffffff7 clears only the 8 bit and leaves the other flag bits as they
                    // were.
                    setObjectFlag(i, 2, flag & 0xfffffff7);
                }
            }
        }
        // activeIndices is replaced by a new array of exactly count entries, in ascending id order
        // until sorted.
        activeCount2 = count;
        activeIndices = new short[count];
        System.arraycopy(order, 0, activeIndices, 0, activeCount2);

        // true keeps making passes until no swap is made, so the list ends fully sorted by depth.
        sortDrawOrder(true);
    }

    /**
     * Returns whether first sits earlier than second in the current draw order. A missing id
     * counts as position -1. If only second is missing the answer is false, if only first is
     * missing it is true, and if both are missing it is false.
     */
    private static boolean comesBefore(int first, int second) {
        int firstPos = -1;
        int secondPos = -1;
        for (int i = 0; i < activeCount2; i++) {
            if (activeIndices[i] == second) {
                secondPos = i;
            }
            if (activeIndices[i] == first) {
                firstPos = i;
            }
            // Stops as soon as both positions are known. Only the first activeCount2 entries are
            // searched.
            if (secondPos != -1 && firstPos != -1) {
                break;
            }
        }
        if (firstPos < secondPos)
            return true;
        else {
            return false;
        }
    }

    // Sorts the drawn objects by depth; a pair that swaps while overlapping has the shared
    // rectangle passed to fitRect for both objects. Objects no longer drawn are cut off the end.
    private static void sortDrawOrder(boolean repeat) {
        short[] order = activeIndices;
        short[][] list = entities;
        int flag = 0;

        boolean hidden = false;

        int count = activeCount2;
        boolean again;
        do {
            again = false;
            for (int pos = 1; pos < count; pos++) {
                short firstId;
                short[] first;
                short firstHead = (first = list[firstId = order[pos - 1]])[0];
                short secondId;
                short[] second;
                short secondHead = (second = list[secondId = order[pos]])[0];
                // Stays Integer.MAX_VALUE for an object without flag 8. Such an entry is never
                // moved ahead of a drawn one, so undrawn objects collect at the end of the list.
                int firstDepth = Integer.MAX_VALUE;
                if (first != null && first.length > 0) {
                    // An object that lost flag 8 since buildDrawOrder forces further passes and a
                    // trim of the tail once sorting is done.
                    if (((flag = getObjectFlag(firstId, 2)) & 8) == 0) {
                        repeat = true;
                        hidden = true;
                    } else {
                        // Depth starts from word head+5 and is biased by flag bits: 0x1 adds
                        // 1073741823, 0x800 adds 357913941 and 0x1000 takes 357913941 off. A short
                        // depth of 100 with 0x1 set becomes 1073741923. Even the largest short
                        // plus both raises stays under Integer.MAX_VALUE, so a drawn object always
                        // sorts before one that is not drawn.
                        firstDepth = first[firstHead + 5];
                        if ((flag & 0x1) != 0)
                            firstDepth += 1073741823;
                        if ((flag & 0x800) != 0)
                            firstDepth += 357913941;
                        if ((flag & 0x1000) != 0)
                            firstDepth -= 357913941;
                    }
                }
                int secondDepth = Integer.MAX_VALUE;
                if (second != null && second.length > 0) {
                    if (((flag = getObjectFlag(secondId, 2)) & 8) == 0) {
                        repeat = true;
                        hidden = true;
                    } else {
                        // Same biasing as for the first object. Both sides must be worked out the
                        // same way or the comparison below stops being consistent.
                        secondDepth = second[secondHead + 5];
                        if ((flag & 0x1) != 0)
                            secondDepth += 1073741823;
                        if ((flag & 0x800) != 0)
                            secondDepth += 357913941;
                        if ((flag & 0x1000) != 0)
                            secondDepth -= 357913941;
                    }
                }
                if (firstDepth > secondDepth) {
                    // The overlap clip is skipped when either side is not drawn, but the swap
                    // below still happens.
                    if (firstDepth != Integer.MAX_VALUE && secondDepth != Integer.MAX_VALUE) {
                        int firstRight = 0;
                        int firstBottom = 0;
                        int secondRight = 0;
                        int secondBottom = 0;
                        int width = 0;
                        int height = 0;
                        int left = 0;
                        int top = 0;
                        short firstX = first[firstHead + 6];
                        short firstW = first[firstHead + 8];
                        short firstY = first[firstHead + 7];
                        short firstH = first[firstHead + 9];
                        short secondX = second[secondHead + 6];
                        short secondW = second[secondHead + 8];
                        short secondY = second[secondHead + 7];
                        short secondH = second[secondHead + 9];
                        if (rectsOverlap(firstX, firstY, firstW, firstH, secondX, secondY,
                                secondW, secondH)) {
                            // The shared rectangle is the intersection of the two boxes. First at
                            // x 10 width 20 and second at x 25 width 30 give left max(10, 25) = 25
                            // and right min(30, 55) = 30, so width 5. Heights work the same way.
                            firstRight = firstX + firstW;
                            firstBottom = firstY + firstH;
                            secondRight = secondX + secondW;
                            secondBottom = secondY + secondH;
                            width = firstRight < secondRight ? firstRight : secondRight;
                            height = firstBottom < secondBottom ? firstBottom : secondBottom;
                            left = firstX > secondX ? firstX : secondX;
                            top = firstY > secondY ? firstY : secondY;
                            width -= left;
                            height -= top;

                            fitRect(firstId, left, top, width, height);
                            fitRect(secondId, left, top, width, height);
                        }
                    }
                    short swap = order[pos - 1];
                    order[pos - 1] = order[pos];
                    order[pos] = swap;

                    if (pos > 1) {
                        pos--;
                    }
                    // With repeat false only one pass is made, so a call may leave the list partly
                    // sorted. Meeting an undrawn object sets repeat for the rest of the call, so
                    // passes continue until no swap happens.
                    again = repeat;
                }
            }
        } while (again);

        // Only runs when an undrawn object was met. It scans back from the end to the last entry
        // still flagged 8 and shrinks activeCount2 to just past it. activeIndices keeps its
        // length, so entries beyond activeCount2 are left in place but no longer counted.
        if (hidden) {
            int last;
            for (last = count - 1; last >= 0; last--) {
                if ((getObjectFlag(order[last] & 0xff, 2) & 0x8) != 0) {
                    break;
                }
            }
            activeCount2 = last + 1;
        }
    }

    /**
     * An object counts as on screen only on the active map (word 2) and when its box at head+6..9
     * overlaps the camera rectangle. Edges that merely touch do not count. With cameraX3 at 100, a
     * box at x 80 width 20 ends at 100 and is off screen.
     */
    private static boolean isOnScreen(short[] entity) {
        short head = 0;
        short x = 0;
        short y = 0;
        short width = 0;
        head = entity[0];
        x = entity[head + 6];
        y = entity[head + 7];
        width = entity[head + 8];
        short height = entity[head + 9];
        if (entity[2] == activeMap
                && x + width > cameraX3 && x < cameraX3 + bufferWidth2
                && y + height > cameraY && y < cameraY + bufferHeight2)
            return true;
        else {
            return false;
        }
    }

    // Returns the lowest id at or above minId that the object would touch at (x, y), or -1.
    private static int findCollider(int objectId, int x, int y, int minId,
                                    boolean includeFlagged, boolean allowOverlap) {
        int flag = getObjectFlag(objectId, 2);
        // An object with flag 0x1 never collides, so the search is skipped.
        if ((flag & 0x1) != 0)
            return -1;
        short[] other;

        int layer = getObjectFlag(objectId, 1);
        // The old position and the probe point are shifted by viewX and viewY because they are
        // compared directly against unshifted values 6 to 9 below.
        int oldX = getObjectValue(objectId, 4) + viewX;
        int oldY = getObjectValue(objectId, 5) + viewY;
        x += viewX;
        y += viewY;
        int found = -1;
        int count = 0;
        short[] candidates;
        // inside the drawn area the on-screen list is enough
        if (x >= cameraX3
                && x + boxWidth <= cameraX3 + bufferWidth2 &&
                y >= cameraY &&
                y + boxHeight <= cameraY + bufferHeight2) {
            // The moving box must lie wholly inside the drawn area, edges included. Otherwise the
            // wider activeIds list is searched.
            count = activeCount2;
            candidates = activeIndices;
        } else {
            count = activeCount3;
            candidates = activeIds;
        }
        for (int i = 0; i < count; i++) {
            int id;
            // A candidate is skipped when it is this object, below minId, null or shorter than two
            // words, on another layer (flag 1), flagged 0x1, or flagged 0x4 while includeFlagged
            // is false.
            if ((id = candidates[i]) != objectId && id >= minId
                    && (other = entities[id]) != null
                    && other.length > 1 && getObjectFlag(id, 1) == layer
                    && ((flag = getObjectFlag(id, 2)) & 0x1) == 0 && (includeFlagged || (flag & 0x4) == 0)) {
                int otherX;
                int otherY;
                int otherWidth;
                int otherHeight;
                // Objects with flag 3 of zero or more are measured as a boxWidth by boxHeight box
                // at values 4 and 5, shifted the same way. Others use their own rectangle from
                // values 6 to 9.
                if (getObjectFlag(id, 3) >= 0) {
                    otherX = getObjectValue(id, 4) + viewX;
                    otherY = getObjectValue(id, 5) + viewY;
                    otherWidth = boxWidth;
                    otherHeight = boxHeight;
                } else {
                    otherX = getObjectValue(id, 6);
                    otherY = getObjectValue(id, 7);
                    otherWidth = getObjectValue(id, 8);
                    otherHeight = getObjectValue(id, 9);
                }
                boolean hitsNew;
                boolean hitsOld;
                // All overlap tests are strict, so boxes that only share an edge do not collide.
                if ((hitsNew = x + boxWidth > otherX &&
                        otherX + otherWidth > x && y + boxHeight > otherY
                        && otherY + otherHeight > y)) {
                    hitsOld = false;
                    // Unless allowOverlap is set, an object already overlapped at the old position
                    // is ignored, so something already inside another box can still move out of
                    // it.
                    if (!allowOverlap)
                        if (oldX + boxWidth > otherX &&
                                otherX + otherWidth > oldX && oldY + boxHeight > otherY
                                && otherY + otherHeight > oldY)
                            hitsOld = true;
                    // Keeping the smallest id makes the result independent of the order of the
                    // candidate list.
                    if (!hitsOld && (found < 0 || id < found)) {
                        found = id;
                    }
                }
            }
        }
        return found;
    }
}
