import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static int boxWidth;
    private static int boxHeight;
    private static int drawListCount;
    private static short[] drawList;
    private static int mapObjectCount;
    private static short[] mapObjects;
    private static short[] takenItemMasks;
    private static short[] mapItems;
    private static int itemsMap;
    private static int playerObject;
    private static int holdCount;
    private static short[] moverRecords;
    private static int stepRemainder;
    /**
     * 33 entries rising from 0 to 100 at entries 15 to 17 and falling back to 0 at the last entry.
     */
    private static int[] easeTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
    private static int waveMode = -1;
    private static int waveDuration;
    private static int waveElapsed;
    private static int waveFrom;
    private static int waveTo;
    private static int waveStrength;
    private static short[] followTrails;
    private static short[] costTable;
    private static Image groundTileImage;
    private static Image bandedEdgeImage;
    private static Image starImage;
    private static Image backdropImage;
    private static int[] starField;
    private static int sceneTheme = 0;
    private static int edgeImageSet = 0;
    private static int[] bandFarColors = {6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
    private static int[] bandNearColors = {11111514, 5986379, 12156490, 7176485, 12097099, 8680525, 9406560, 7774124, 10448960};
    private static int[] upperFillColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    /**
     * Every entry equals transparentColor.
     */
    private static int[] gridLineColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
    /**
     * Holds the same values as upperFillColors, as a separate array.
     */
    private static int[] grassFillColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    private static int[] entityHandles = new int[30];
    private static boolean[] entityOwned = new boolean[30];
    /**
     * Twice as long as entityHandles and entityOwned.
     */
    private static byte[] entityJitter = new byte[60];
    private static int entityCount = 0;
    private static int[] depthOrder;
    private static boolean[] drawnFlags;
    private static int heroMarkerSlot;
    private static int targetMarkerSlot;
    private static int[] menuOptions = new int[4];
    private static int[] entityParents = new int[30];
    private static int battleSlot;
    private static int[] cellInfo = new int[12];
    private static int[] healthChanges;
    private static short[] powerTable;
    private static short[] costTable2;
    private static short[] entityCosts;
    private static short[] levelUpThresholds;
    private static short[] levelHealth;
    private static short[] levelEnergy;
    private static byte[] statPercents;
    private static int effectQueueSize;
    private static short[][] effectQueue;
    private static boolean battleLoaded = false;
    private static boolean partyScreenRequested = false;
    private static boolean partyScreenOpen = false;
    private static int partyScreenPage = 0;
    private static int[] partyOrder = null;
    private static long tickerDeadline = -1L;
    private static long tickerMoveTime;
    private static boolean tickerFirstPass;
    private static char[] tickerText;
    private static int tickerWidth;
    private static int tickerX;
    private static int tickerSpeed;
    private static int tickerStartX;
    private static int tickerEndX;
    private static int[] tickerLayout;
    private static int[] tickerColorSpans;
    private static int currentAction = -1;
    private static int deferredAction = -1;
    private static int jumpVelocity = -1;
    private static int heroStepX = 0;
    private static int heroShiftX = 0;
    private static int heroStepDepth = 0;
    private static int heroShiftDepth = 0;
    private static int heroTravelX = 0;
    private static int heroTravelDepth = 0;
    private static int defeatEffect = -1;
    private static int actionTimer = -1;
    private static boolean defeatEffectActive = false;
    private static long actionTimerStamp;
    private static int formationDepth = 1224;
    private static int formationScale = 4;
    private static int[] columnDepths = {0, 300, 500, 650};
    private static boolean rotationPromptShown = false;
    private static int resultMask;
    private static int groupRotation;
    private static char[] directionArrows = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean selectingTarget = false;
    private static int transitionMode = 0;
    private static int transitionLevel = 0;
    private static boolean countdownActive = false;
    private static int highlightObject = -1;
    private static int highlightScale = 256;
    private static Image captureImage;
    private static int captureX;
    private static int captureY;
    private static int captureWidth;
    private static int captureHeight;
    private static int transparentColor = 16711935;
    private static int[] capturePixels;
    private static int pixelOriginX;
    private static int pixelOriginY;
    private static int pixelStride;
    private static int pixelRows;
    private static int[] pixelSnapshot;
    private static int copyStride;
    private static int copyRows;
    private static int sceneShakeX = 0;
    private static int sceneShakeY = 0;
    private static byte[] layerKinds;
    private static int[] layerDepths;
    private static int sceneCameraX;
    private static int sceneCameraHeight;
    private static int[] layerScrollX;
    private static int[] layerGroundY;
    private static int sceneCenterX;
    private static int horizonY;
    private static int focalLength;
    /**
     * dirtyRects and objectDrawn are parallel arrays and must keep the same length.
     */
    private static long[] dirtyRects = new long[208];
    private static boolean[] objectDrawn = new boolean[208];
    private static int dirtyCount = 0;
    private static int[] dirtyObjects = new int[0];
    private static Image[] tileImages;
    private static byte[] tileData;
    private static int mapTheme;
    private static int[] tileOffsets;
    private static short mapWidth;
    private static short mapHeight;
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static short layerCount;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image auxBuffer;
    private static Graphics auxGraphics;
    private static int cameraStepBudget = 10;
    private static boolean copyAreaUntested = true;
    private static boolean hasAuxBuffer;
    private static boolean rebuildPending;
    private static boolean screenClearPending;
    private static int tiledScreenWidth;
    private static int tiledScreenHeight;
    private static int viewInsetX;
    private static int viewInsetY;
    private static int screenColumns;
    private static int screenRows;
    private static int cameraWidth;
    private static int cameraHeight;
    private static int focusMarginX;
    private static int focusMarginY;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraGoalX;
    private static int cameraGoalY;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int mapOffsetX = 0;
    private static int mapOffsetY = 0;
    private static int snappedCameraX;
    private static int snappedCameraY;
    private static boolean fastDevice = true;
    private static boolean wrapScroll = false;
    private static int maxCameraSteps = 4;
    private static boolean cameraFollowsFacing = true;
    private static int backBufferWidth;
    private static int backBufferHeight;
    private static byte[][] cellDrawFlags;
    private static byte[] mapData;
    private static int activeMap;
    private static int mapDataOffset = -1;
    private static int shakeTimeLeft;
    private static int shakeDuration;
    private static int shakeStartStrength;
    private static int shakeEndStrength;
    private static byte[][] mapAnimRects;
    private static int visibleRectCount = 0;
    private static int[] visibleRects = new int[0];
    private static byte[] visibleRectIndices = new byte[0];
    private static int tileAnimInterval;
    private static int tileAnimElapsed;
    private static int tileAnimEffect;
    private static int tileAnimFrame;
    private static boolean[] tileImageUsed;
    private static boolean mapScrolled;
    private static int[] spriteOffsets;
    private static byte[][][] walkAnimations;
    private static short[][] objectTemplates;
    private static byte[] spriteBanks;
    private static long[] animStartTimes;
    private static int[] animDurations;
    private static int[] elapsedTimes;
    private static int[] animStepCounts;
    private static int[] animStepsDone;
    private static int[] animDeltas;
    private static int[] loopCounts;
    private static boolean[] animFinished;
    private static boolean[] reverseFlags;
    private static boolean[] animFinishRequested;
    private static int[] startValues;
    private static int[] endValues;
    private static int[] currentValues;
    private static int[] parsedColorSpans;
    private static int margin = 2;
    private static String moreGamesUrl;
    private static boolean moreGamesRequested = false;
    private static int frameCounter = 0;
    private static long pauseStartTime = -1L;
    private static boolean gameMenuPending = false;
    private static boolean restartRequested = false;
    private static boolean hintFlashPending = false;
    private static boolean statusFlashPending = false;
    private static int aboutScrollY;
    private static long aboutScrollTime = 0L;
    private static boolean aboutShown = false;
    private static boolean aboutRefreshPending = false;
    private static Image splashImage;
    private static int[] soundCodes = {1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
            1073746183, 1073746184, 1073746185, 4362, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
            1073746192, -2147479279, -2147479278, -2147479277, -2147479276, -2147479275, -2147479274};
    private static char[] paletteTag = {'P', 'L', 'T', 'E'};
    private static byte[] paletteData;
    private static int yesTextId = 97;
    private static int noTextId = 89;
    private static int defaultTextColor = -9852928;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int textOffset;
    private static int minPanelHeight;
    private static int lineHeight;
    private static int pageCount;
    private static int pageIndex;
    private static boolean hintVisible = true;
    private static int hintTimer;
    private static int hintWidth;
    private static char[] hintText;
    private static long hintStartTime = 0L;
    private static boolean statusVisible = false;
    private static int statusTimer;
    private static int statusWidth;
    private static char[] statusText;
    private static long statusStartTime = 0L;
    private static Image frameTileImage;
    private static Image itemIconImage;
    private static char[] scrollUpArrow = {'\u00a6'};
    private static char[] scrollDownArrow = {'\u00a7'};
    private static char[] tickMark = {'\u00a8'};
    private static char[] downArrow = {'\u00a9'};
    private static char[] leftArrowChar = {'\u00aa'};
    private static char[] rightArrowChar = {'\u00ab'};
    private static char[] checkMark = {'\u00ac'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};
    private static int[] textLayout;
    private static int readTimeLeft;
    private static boolean blinkOn = true;
    private static long sliderStepTime;
    private static int textBoxMode = 0;
    private static char[] captionChars;
    private static int[] captionColorSpans;
    private static int[] textColorSpans;
    private static int[] captionTextLayout;
    private static boolean captionCentered;
    private static int labelScrollX;
    private static int labelScrollDir;
    private static int labelScrollPause;
    private static int blinkPhase = 0;
    private static int blinkStep = 7;
    private static boolean hintBubbleEnabled = false;
    private static int[][] gridIndex;
    private static int[] rowCounts;
    private static int captionScrollX;
    private static int captionScrollDir;
    private static int captionScrollPause;
    private static int captionTextHeight;
    private static int captionBarHeight;
    private static int cellStride;
    private static boolean compactMode;
    private static int itemWidth;
    private static int fullTextWidth;
    private static int iconWidth;
    private static int maxTextWidth;
    private static int[] itemSizes;
    private static int[] itemIndents;
    private static int gridRowCount;
    private static int menuHeightLimit = -1;
    private static boolean titleBackgroundShown = false;
    private static int savedLanguage = -1;
    private static int[] bitWidths = {5, 9, 5, 7, 5, 8, 5, 10, 10};
    private static byte[] opcodeFlags;
    private static long stopwatchStart;
    private static boolean needsRepaint = false;
    private static int splashState;
    private static int stateTicks;
    private static int stateDuration;
    private static volatile boolean splashDone;
    private static Image progressCapImage;
    private static Image progressFillImage;
    private static Image logoImage;
    private static Image barTileTop;
    private static Image barTileBottom;
    private static Image titleImage;
    private static Image frameImage;
    private static int bannerX;
    private static int bannerY;
    private static int bannerHeight;
    private static int frameImageX;
    private static int frameImageY;
    private static int frameImageHeight;
    private static int barHeightCache = -1;
    private static int bannerRestY;
    private static int slideFrom;
    private static int slideDelta;
    private static int progressValue;
    private static int progressFillWidth = -1;
    private static int progressBarWidth;
    private static int progressInset;
    private static int progressBarHeight;
    private static int progressColor = 16777215;
    private static int gridFlags = 0;
    private static boolean clearBackground = false;
    private static int splashImageMask = -1;
    private static long stateTickTime;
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
    private static int drawOriginX;
    private static int drawOriginY;
    private static int[] chunkOffsets;
    private static DataInputStream chunkStream;
    private static int chunkPos;
    private static String chunkName;
    private static int languageCount;
    private static int currentLanguage;
    private static char[][] textTable;
    private static int gameState;
    private static char[] textBuffer;
    private static int menuTextColor;
    private static char[][] itemLabels;
    private static short[] itemCodes;
    private static boolean[] itemDisabled;
    private static int[] itemColors;
    private static byte[] itemKinds;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemActions;
    private static int lastItemIndex;
    private static int focusedItem;
    private static int itemCount;
    private static int menuRowCount;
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
    private static int focusedRow;
    private static int coveredState;
    private static boolean clearItemsOnClose;
    private static ByteArrayOutputStream outputBuffer;
    private static RecordStore recordStore;
    private static int currentSlot;
    private static boolean stopRequested;
    private static short[] slotFlags;
    private static short[] slotDelay;
    private static int[][] savedFrames;
    private static int[] frameTop;
    private static short[][] slotRegisters;
    private static int[] pc;
    private static byte[] scriptCode;
    private static int scriptLength;
    private static short[][] stacks;
    private static int[] sp;
    private static int[] frameBase;
    private static int threadCount;
    private static short[] scriptVars;
    private static byte[] scriptFlags;
    private static short[][] watcherLists;
    private static short[] pendingScripts;
    private static int pendingScriptIndex;
    private static boolean notifyEnabled;
    private static boolean sfxEnabled;
    private static boolean musicEnabled;
    private static int currentMusic;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static boolean playerActive;
    private static char[][] extraTexts;
    private static char[][] localizedTexts;
    private static StringBuffer textBuilder;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int randomIndex;
    private static Random[] randomGenerators;
    private static int[] sineTable;
    private static int[] readTimeTable;
    private static int readTimeBase;
    private static int readTimePerWord;
    private static char[] dashChars;
    private static Image[] fontImages;
    private static String[] fontCharMaps;
    private static int[][] glyphBounds;
    private static int[][] glyphMetrics;
    private static short[] fontLineMetrics;
    private static short[] fontCharSpacing;
    private static boolean[] fontSingleByte;
    private static boolean[] fontHasFills;
    private static int[][][] glyphFillRects;
    private static int[] fontColors;
    private static int[] fontShadows;
    private static char[] charBuffer;
    private static int[] defaultColorSpans;
    private static GameCanvas activeCanvas;
    private static MainMidlet hostApp;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int currentState;
    private static int previousState;
    private static int requestedState;
    private static boolean quitRequested;
    private static volatile boolean longGapExpected;
    private static volatile int pauseFlags;
    private static volatile long threadStart;
    private static volatile long threadEnd;
    private static int clockGranularity;
    private static long frameStartTime;
    private static int frameLag;
    private static long elapsedAccum;
    private static long elapsedMillis;
    private static volatile boolean paintsBlocked;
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
    private static volatile int pressedKey;
    private static volatile boolean keyWasPressed;
    private static int sleepScale;

    static {
        chunkPos = -1;
        languageCount = 0;
        currentLanguage = -1;
        textTable = null;
        gameState = -1;
        menuActive = false;
        menuClosed = false;
        menuResult = -1;
        menuExit = false;
        cancelKey = -999;
        // slotFlags, slotDelay, savedFrames, frameTop, slotRegisters, pc, stacks, sp and frameBase
        // all have 16 rows, so a slot index has to stay in 0..15 for every one of them.
        slotFlags = new short[16];
        slotDelay = new short[16];
        savedFrames = new int[16][30];
        frameTop = new int[16];
        slotRegisters = new short[16][16];
        pc = new int[16];
        // Only the outer array is made. Each slot's stack stays null until it is assigned.
        stacks = new short[16][];
        sp = new int[16];
        frameBase = new int[16];
        notifyEnabled = true;
        sfxEnabled = false;
        musicEnabled = false;
        currentMusic = -1;
        extraTexts = new char[10][];
        textBuilder = new StringBuffer();
        randomIndex = 0;
        randomGenerators = new Random[]{new Random()};
        // 90 entries that never decrease, running from 0 up to 255.
        sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
                103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
                180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
                232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 254, 254, 254,
                255, 255, 255};
        readTimeTable = new int[]{750, 500, 250};
        // readTimeBase is three times the middle entry, 3 * 500 = 1500. readTimePerWord is the middle
        // entry itself, 500.
        readTimeBase = 3 * readTimeTable[1];
        readTimePerWord = readTimeTable[1];
        dashChars = new char[]{'-'};
        defaultColorSpans = new int[]{0, 0};
        previousState = -1;
        requestedState = -1;
        quitRequested = false;
        longGapExpected = false;
        pauseFlags = 0;
        threadStart = 0L;
        threadEnd = 0L;
        paintsBlocked = true;
        painting = false;
        loading = false;
        keyCode = -9999;
        gameKey = 0;
        rawKey = -9999;
        pressedKey = 0;
        keyWasPressed = false;
        sleepScale = 1024;
    }

    // Collects the objects currently on screen and marks them as drawn (flag 8).
    private static void buildDrawOrder() {
        byte count = 0;
        int length;
        // order is sized for every object. Only its first count entries are copied into
        // drawList.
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
                    markObjectDirty(i);
                    order[count++] = (short) i;
                } else {
                    // 0xfffffff7 clears only the 8 bit and leaves the other flag bits as they
                    // were.
                    setObjectFlag(i, 2, flag & 0xfffffff7);
                }
            }
        }
        // drawList is replaced by a new array of exactly count entries, in ascending id order
        // until sorted.
        drawListCount = count;
        drawList = new short[count];
        System.arraycopy(order, 0, drawList, 0, drawListCount);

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
        for (int i = 0; i < drawListCount; i++) {
            if (drawList[i] == second) {
                secondPos = i;
            }
            if (drawList[i] == first) {
                firstPos = i;
            }
            // Stops as soon as both positions are known. Only the first drawListCount entries are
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
    // rectangle passed to markDirtyRect for both objects. Objects no longer drawn are cut off the end.
    private static void sortDrawOrder(boolean repeat) {
        short[] order = drawList;
        short[][] list = entities;
        int flag;

        boolean hidden = false;

        int count = drawListCount;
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
                        short firstX = first[firstHead + 6];
                        short firstW = first[firstHead + 8];
                        short firstY = first[firstHead + 7];
                        short firstH = first[firstHead + 9];
                        short secondX = second[secondHead + 6];
                        short secondW = second[secondHead + 8];
                        short secondY = second[secondHead + 7];
                        short secondH = second[secondHead + 9];
                        if (rectOverlaps(firstX, firstY, firstW, firstH, secondX, secondY,
                                secondW, secondH)) {
                            // The shared rectangle is the intersection of the two boxes. First at
                            // x 10 width 20 and second at x 25 width 30 give left max(10, 25) = 25
                            // and right min(30, 55) = 30, so width 5. Heights work the same way.
                            int firstRight = firstX + firstW;
                            int firstBottom = firstY + firstH;
                            int secondRight = secondX + secondW;
                            int secondBottom = secondY + secondH;
                            int width = firstRight < secondRight ? firstRight : secondRight;
                            int height = firstBottom < secondBottom ? firstBottom : secondBottom;
                            int left = firstX > secondX ? firstX : secondX;
                            int top = firstY > secondY ? firstY : secondY;
                            width -= left;
                            height -= top;

                            markDirtyRect(firstId, left, top, width, height);
                            markDirtyRect(secondId, left, top, width, height);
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
        // still flagged 8 and shrinks drawListCount to just past it. drawList keeps its
        // length, so entries beyond drawListCount are left in place but no longer counted.
        if (hidden) {
            int last;
            for (last = count - 1; last >= 0; last--) {
                if ((getObjectFlag(order[last] & 0xff, 2) & 0x8) != 0) {
                    break;
                }
            }
            drawListCount = last + 1;
        }
    }

    /**
     * An object counts as on screen only on the active map (word 2) and when its box at head+6..9
     * overlaps the camera rectangle. Edges that merely touch do not count. With drawOriginX at 100, a
     * box at x 80 width 20 ends at 100 and is off screen.
     */
    private static boolean isOnScreen(short[] entity) {
        short head = entity[0];
        short x = entity[head + 6];
        short y = entity[head + 7];
        short width = entity[head + 8];
        short height = entity[head + 9];
        if (entity[2] == activeMap
                && x + width > drawOriginX && x < drawOriginX + backBufferWidth
                && y + height > drawOriginY && y < drawOriginY + backBufferHeight)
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
        // The old position and the probe point are shifted by boxOffsetX and boxOffsetY because they are
        // compared directly against unshifted values 6 to 9 below.
        int oldX = getObjectValue(objectId, 4) + boxOffsetX;
        int oldY = getObjectValue(objectId, 5) + boxOffsetY;
        x += boxOffsetX;
        y += boxOffsetY;
        int found = -1;
        int count;
        short[] candidates;
        // inside the drawn area the on-screen list is enough
        if (x >= drawOriginX
                && x + boxWidth <= drawOriginX + backBufferWidth &&
                y >= drawOriginY &&
                y + boxHeight <= drawOriginY + backBufferHeight) {
            // The moving box must lie wholly inside the drawn area, edges included. Otherwise the
            // wider mapObjects list is searched.
            count = drawListCount;
            candidates = drawList;
        } else {
            count = mapObjectCount;
            candidates = mapObjects;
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
                    otherX = getObjectValue(id, 4) + boxOffsetX;
                    otherY = getObjectValue(id, 5) + boxOffsetY;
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


	private static void loadObjects(boolean persistent, int zone, boolean append) {
		int itemNumber = 0;

		DataInputStream stream = openStream(persistent ? "/persobjs.bin" : "/objects.bin", -1);
		short[][] records = (short[][]) readArray2D(stream, 2, 2);
		try {
			stream.close();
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
				mapItems[i] = -1;
			}

			itemsMap = zone;
		}

		// Load objects and their flags
		for (int i = 0; i < records.length; i++) {
			short[] record = records[i];
			short objectZone = record[0];

			if (persistent || objectZone == zone) {
				int type = record[1];
				int x = record[2];
				int y = record[3];
				int width = record[4];
				int height = record[5];
				int obj = addObject(-1, objectTemplates[type], x, y);

				// Flags follow as (index, value) pairs from offset 6, and a trailing odd value is
				// ignored.
				for (int j = 6; j + 1 < record.length; j += 2) {
					setObjectFlag(obj, record[j], record[j + 1]);
				}

				if (!persistent && (getObjectFlag(obj, 1) & 0x200) == 0 && getObjectFlag(obj, 7) == 14) {
					// Bit itemNumber of the zone mask marks an item as taken. The bit index is the
					// item's order in the file, so reordering the file changes which saved bits
					// apply.
					if ((takenItemMasks[zone] & (1 << itemNumber)) != 0) {
						// Item taken
						entities[obj] = null;
						itemNumber++;
						continue;
					}
					mapItems[itemNumber++] = (short) obj;
				}

				initObject(obj, objectZone, persistent, width, height, append);
			}
		}
	}


	private static void stopMoving(int obj) {
		// Clear the movement state and refresh the animation if it changed
		if (setObjectFlag(obj, 5, 0))
			applyAnimFrame(obj);
	}


	private static int getMoverAttr(int id, int attr) {
		// Each object uses 14 consecutive shorts.
		return moverRecords[id * 14 + attr];
	}


	private static void setMoverAttr(int id, int attr, int value) {
		moverRecords[id * 14 + attr] = (short) value;
	}


	private static void clearWave() {
		if (waveMode == -1)
			return;

		// Reset the effect on all the objects that use it
		for (int i = 0; i < entities.length; i++) {
			short[] entity;
			if ((entity = entities[i]) == null || entity.length == 0)
				continue;

			int flag = getObjectFlag(i, 2);

			if ((flag & 0x400) != 0) {
				liftUpperParts(i, 0);
			}
		}

		waveMode = -1;
	}


	private static void applyWave(int obj) {
		// Only objects with effects are affected
		int flag = getObjectFlag(obj, 2);
		if ((flag & 0x400) == 0)
			return;

		// Position along the effect range
		int position;
		int range;

		switch (waveMode) {
		case 0:
			position = waveElapsed;
			range = waveDuration;
			break;

		case 1:
			position = getObjectValue(obj, 4) - waveFrom;
			range = waveTo - waveFrom;
			break;

		case 2:
			position = getObjectValue(obj, 5) - waveFrom;
			range = waveTo - waveFrom;
			break;

		default:
			return;
		}

		// This maps the position into 0..32, the index range of the 33-entry easeTable. Half of
		// range gives 16, which reads 100 percent.
		position = (position << 5) / range;

		// Offset taken from the curve table, in percent of the effect strength
		if (position < 0 || position > 32)
			position = 0;
		else
			position = (easeTable[position] * waveStrength) / 100;

		liftUpperParts(obj, -position);
	}


	private static void moveObject(int obj, int key, boolean allowDiagonal,
			int maxX, int maxY, int velocity) {
		int direction = -1;

		if (!allowDiagonal) {
			// Remove the diagonal moves
			if (key == 5 || key == 6 || key == 7 || key == 8)
				key = 0;
		}

		int stepX = 0;
		int stepY = 0;

		boolean unscaled = (getObjectFlag(obj, 2) & 0x10) != 0;

		// Horizontal steps are three times and vertical steps twice the velocity unless flag 0x10
		// is set. For example, velocity 2 gives stepX 6 and stepY 4.
		int straightX = velocity * (unscaled ? 1 : 3);
		int straightY = velocity * (unscaled ? 1 : 2);
		int diagonalX = velocity * (unscaled ? 1 : 2);
		int diagonalY = velocity;

		// Calculate the direction
		switch (key) {
		case 1:
			direction = 0;
			stepY = -straightY;
			break;
		case 2:
			direction = 1;
			stepX = straightX;
			break;
		case 3:
			direction = 2;
			stepY = straightY;
			break;
		case 4:
			direction = 3;
			stepX = -straightX;
			break;
		case 5:
			direction = 0;
			stepX = -diagonalX;
			stepY = -diagonalY;
			break;
		case 6:
			direction = 0;
			stepX = diagonalX;
			stepY = -diagonalY;
			break;
		case 7:
			direction = 2;
			stepX = -diagonalX;
			stepY = diagonalY;
			break;
		case 8:
			direction = 2;
			stepX = diagonalX;
			stepY = diagonalY;
			break;
		default:
			break;
		}

		// Restrict to the X and Y limits
		if (stepX > maxX)
			stepX = maxX;
		else if (stepX < -maxX)
			stepX = -maxX;
		if (stepY > maxY)
			stepY = maxY;
		else if (stepY < -maxY)
			stepY = -maxY;

		// Process movement
		if (stepX != 0 || stepY != 0) {
			boolean changed = false;

			int x = getObjectValue(obj, 4);
			int y = getObjectValue(obj, 5);

			fireTouchEvent(obj, x + stepX, y + stepY);

			// After each blocked try, each axis shrinks by one unit towards zero until a position
			// is accepted or both reach zero.
			while (stepX != 0 || stepY != 0) {
				// Sliding is tried only once the remaining step is at most one unit on each axis.
				boolean unitStep = stepX >= -1 && stepX <= 1 && stepY >= -1 && stepY <= 1;

				int targetX = x + stepX;
				int targetY = y + stepY;

				int collision;
				int packedPos = -1;

				if (((collision = testCollision(obj, targetX, targetY, true, false)) & 0x80) == 0)
					// Full movement possible
					packedPos = (targetX << 16) | (targetY & 0xFFFF);
				else if (unitStep && (collision & ~0x80) != 4) {
					// Slide around the obstacle
					int slideAxis = -1;
					int offset;

					switch (direction) {
					case 0:
					case 2:
						// Offsets are tried nearest first, negative before positive: -1, 1, -2, 2,
						// ... up to 16. The loop ends when offset reaches -17.
						offset = -1;

						do {
							// Try to find a free space
							int probeX = targetX + offset;
							if ((testCollision(obj, probeX, targetY, true, false) & 0x80) == 0) {
								// Step at most three units towards it
								for (int i = 0; i < 3; i++) {
									if (probeX < targetX)
										targetX--;
									else if (probeX > targetX)
										targetX++;
								}
								// Space found
								slideAxis = 1;
								break;
							} else {
								if (offset < 0)
									offset = -offset;
								else
									offset = -(offset + 1);
							}

						} while (offset >= -16);
						break;

					case 1:
					case 3:
						offset = -1;

						do {
							// Try to find a free space
							int probeY = targetY + offset;
							if ((testCollision(obj, targetX, probeY, true, false) & 0x80) == 0) {
								// Step at most three units towards it
								for (int i = 0; i < 3; i++) {
									if (probeY < targetY)
										targetY--;
									else if (probeY > targetY)
										targetY++;
								}

								// Space found
								slideAxis = 2;
								break;
							} else {
								if (offset < 0)
									offset = -offset;
								else
									offset = -(offset + 1);
							}

						} while (offset >= -16);
						break;

					default:
						break;
					}

					// Found free space?
					if (slideAxis > 0) {
						// Check movement
						short[] entity = entities[obj];
						int head = entity[0];
						short storedX = entity[head + 4];
						short storedY = entity[head + 5];
						switch (slideAxis) {
						case 1:
							// Only the X coordinate changes here and Y stays at the stored
							// entity[head + 5]. The slide is rejected if X would not change.
							if ((testCollision(obj, targetX, storedY, true, false) & 0x80) == 0 && (targetX != storedX)) {
								// Movement possible
								packedPos = (targetX << 16) | (storedY & 0xFFFF);
							}
							break;
						case 2:
							if ((testCollision(obj, storedX, targetY, true, false) & 0x80) == 0 && (targetY != storedY)) {
								// Movement possible
								packedPos = (storedX << 16) | (targetY & 0xFFFF);
							}
							break;
						default:
							break;
						}
					}

				}

				if (packedPos != -1) {
					// Move the object
					int newX = packedPos >> 16;
					short newY = (short) packedPos;
					stepX = newX - x;
					stepY = newY - y;
					fireTouchEvent(obj, newX, newY);
					moveSprite(obj, newX, newY);

					// If the object leads others, the following objects must be moved along its path
					if (getObjectFlag(obj, 8) >= 0) {

						int trail = -1;
						int freeTrail = -1;
						for (int i = 0; i < 3; i++) {

							// A negative id marks a free record. If the leader has no record and
							// none is free, its path is not recorded.
							if (followTrails[i * 153] == obj) {
								trail = i;
								break;
							} else if (followTrails[i * 153] < 0)
								freeTrail = i;
						}
						if (trail == -1) {
							int p = freeTrail;
							if (p >= 0) {
								p *= 153;
								followTrails[p] = (short) obj;
								// A new trail starts with one entry of distance 0 at the current
								// position.
								followTrails[p + 1] = 0;
								followTrails[p + 2] = 1;
								p += 3;
								followTrails[p++] = 0;
								followTrails[p++] = (short) newX;
								followTrails[p] = newY;
							}
						} else {
							// Ring buffer of the last 50 positions: start, count, then (distance, x, y)
							int p = trail * 153;
							int start = followTrails[p + 1];
							int size = followTrails[p + 2];
							if (size >= 50) {
								start = (start + 1) % 50;
								followTrails[p + 1] = (short) start;
							} else {
								size++;
								followTrails[p + 2] = (short) size;
							}

							p += 3;
							// previous is the entry before newest. When the buffer is full, start
							// advances and newest reuses the oldest slot: start 0 and size 50 give
							// start 1, newest 0 and previous 49.
							int previous = (start + size - 2) % 50;
							int previousEntry = p + previous * 3;
							int newest = (start + size - 1) % 50;
							int newestEntry = p + newest * 3;
							int dx = abs(newX - followTrails[previousEntry + 1]);
							int dy = abs(newY - followTrails[previousEntry + 2]);
							// The distance is stored in 1/32 units because both squares are scaled
							// by 1024. For example, dx 3 and dy 4 give sqrtInt(25600) = 160, which
							// is 5 × 32.
							followTrails[newestEntry] = (short) sqrtInt(dx * 1024 * dx + dy * 1024 * dy);
							followTrails[newestEntry + 1] = (short) newX;
							followTrails[newestEntry + 2] = newY;

							int follower = getObjectFlag(obj, 8);
							// This is the spacing before a follower, in path units. A value of 8
							// gives (8 << 2) + 2 = 34, and 34 / 5 = 6.
							int spacing = (getObjectValue(follower, 8) << 2) + 2;
							int goal = spacing / 5;
							int travelled = 0;
							int newer = newest;

							int end = (start == 0 ? 49 : start - 1);

							// This walks backwards from the previous entry down to start inclusive,
							// accumulating the path length in travelled. Followers are placed where
							// the accumulated length reaches goal.
							followers: for (int older = previous; older != end; older = ((older == 0) ? 49 : older - 1)) {
								int newerEntry = p + newer * 3;
								int segment = followTrails[newerEntry];

								// On the oldest segment (older == start) every remaining follower is
								// placed there, because the trail runs out.
								while (goal <= ((travelled + segment) / 32) || older == start) {

									int olderEntry = p + older * 3;
									int olderX = followTrails[olderEntry + 1];
									int olderY = followTrails[olderEntry + 2];
									int newerX = followTrails[newerEntry + 1];
									int newerY = followTrails[newerEntry + 2];

									// This interpolates along the segment. goal * 32 - travelled is how
									// far past its start the follower falls, in the same 1/32
									// units as segment.
									int followX = newerX + ((olderX - newerX) * (goal * 32 - travelled) / segment);
									int followY = newerY + ((olderY - newerY) * (goal * 32 - travelled) / segment);
									moveSprite(follower, followX, followY);

									if ((follower = getObjectFlag(follower, 8)) < 0)
										break followers;
									spacing = (getObjectValue(follower, 8) << 2) + 2;
									goal += spacing / 5;
								}
								travelled += segment;
								newer = older;
							}

						}
					}
					break;
				} else {
					// Undo movement
					if (stepX > 0)
						stepX--;
					else if (stepX < 0)
						stepX++;
					if (stepY > 0)
						stepY--;
					else if (stepY < 0)
						stepY++;
				}
			}
			// Flag 5 is 7 while the object moved and 0 when it was fully blocked.
			changed |= setObjectFlag(obj, 5, stepX == 0 && stepY == 0 ? 0 : 7);
			changed |= setObjectFlag(obj, 4, direction);

			if (changed) {
				// If movement changed, update animation
				applyAnimFrame(obj);
			}
		} else if (setObjectFlag(obj, 5, 0))
			applyAnimFrame(obj);
	}


	private static void fireTouchEvent(int obj, int x, int y) {
		int other = findCollider(obj, x, y, 0, true, false);

		if (other == -1)
			return;

		int flag = getObjectFlag(obj, 2);
		int otherFlag = getObjectFlag(other, 2);
		boolean swapped = false;

		// With 0x100 set, the roles are swapped so that the 0x80 check and the saved order apply
		// to the other object. swapped records the swap.
		if ((flag & 0x100) != 0) {
			swapped = true;
			int t = obj;
			obj = other;
			other = t;
			t = flag;
			flag = otherFlag;
			otherFlag = t;
		}

		if ((flag & 0x80) == 0)
			return;

		int type = getObjectFlag(other, 7);
		if (type < 0)
			return;

		if ((flag & 0x40) != 0 || (otherFlag & 0x40) != 0)
			return;

		// Bit 0x40 marks both objects as linked, so the same pair is not scheduled again.
		setObjectFlag(obj, 2, flag | 0x40);
		setObjectFlag(other, 2, otherFlag | 0x40);

		saveGame(-1, -1, -1);
		int id = findFreeSlot();

		slotRegisters[id][3] = (short) obj;
		slotRegisters[id][2] = (short) other;
		slotRegisters[id][4] = (short) type;
		slotRegisters[id][5] = (short) (swapped ? 1 : 0);

		scheduleSlot(16, false, id, true);
	}


	private static void loadStats() {
		// The stats tables are loaded only once
		if (powerTable == null) {
			// Chunks 0 to 6 are read in this order, and the last one holds bytes.
			openChunkFile("/stats.bin");
			powerTable = (short[]) readArray(openStream(null, 0), 2, 2);
			costTable2 = (short[]) readArray(openStream(null, 1), 2, 2);
			entityCosts = (short[]) readArray(openStream(null, 2), 2, 2);

			levelUpThresholds = (short[]) readArray(openStream(null, 3), 2, 2);
			levelHealth = (short[]) readArray(openStream(null, 4), 2, 2);
			levelEnergy = (short[]) readArray(openStream(null, 5), 2, 2);

			statPercents = (byte[]) readArray(openStream(null, 6), 1, 1);
			closeChunkFile();
		}
	}


	/**
	 * The tables hold 30 entries, so entityCount must stay below 30.
	 */
	private static int registerSlot(int sprite, boolean fixed) {
		int id = entityCount;
		entityHandles[entityCount] = sprite;
		entityParents[entityCount] = -1;
		entityOwned[entityCount] = fixed;
		entityCount++;
		return id;
	}


	private static void unregisterSlot(int sprite) {
		// Move the last slot into the freed one
		for (int i = 0; i < entityCount; i++) {
			if (entityHandles[i] == sprite) {
				entityCount--;
				entityOwned[i] = entityOwned[entityCount];
				entityHandles[i] = entityHandles[entityCount];
				entityParents[i] = entityParents[entityCount];
				entityParents[entityCount] = -1;
				return;
			}
		}
	}


	private static void unloadBattle() {
		// Remove the sprites of the fixed slots
		for (int i = 0; i < entityCount; i++) {
			if (entityOwned[i]) {
				int obj = entityHandles[i];
				entities[obj] = null;
			}
		}
		entityCount = 0;

		backdropImage = null;
		bandedEdgeImage = null;
		groundTileImage = null;
		starImage = null;

		battleLoaded = false;
		effectQueue = null;
		effectQueueSize = 0;

		hideTicker();

		setHintText(false);

		heroShiftDepth = 0;
		heroShiftX = 0;
	}


    /**
     * The order matters. Layers come first, then sorted entities, damage numbers, leftover
     * sprites, effects, HUD, ticker and message, so later parts cover earlier ones. Everything
     * after the scene block runs even when there are no layers.
     */
    private static void paintScene() {
        if (layerDepths != null) {
            Graphics g = canvasGraphics;
            intersectClip(g, 0, 0, screenWidth, screenHeight);
            for (int layer = 0; layer < layerDepths.length; layer++) {
                int groundY = horizonY + layerGroundY[layer] + sceneShakeY;
                switch (layerKinds[layer]) {
                    case 1:
                    case 2:
                        {
                            boolean flat = layerKinds[layer] != 2;
                            if (flat) {
                                // A flat layer is limited to the rows above the projection at
                                // depth 1536, the farthest band depth, so it never covers the sky
                                // bands.
                                int clipBottom = horizonY + sceneShakeY + focalLength * sceneCameraHeight / 1536;
                                g.setClip(0, 0, screenWidth, clipBottom);
                                g.setColor(upperFillColors[sceneTheme]);
                                g.fillRect(0, 0, screenWidth, groundY);
                                g.setColor(grassFillColors[sceneTheme]);
                                g.fillRect(0, groundY, screenWidth, screenHeight - groundY);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                // sky gradient, one band per depth step from far to near
                                for (int depth = 1536; depth > 256; depth -= 75) {
                                    int color = blendColor(bandNearColors[sceneTheme], bandFarColors[sceneTheme], 100 * (depth - 256) / 1280);
                                    int bandTop = horizonY + sceneShakeY + focalLength * sceneCameraHeight / depth;
                                    int bandHeight = horizonY + sceneShakeY + focalLength * sceneCameraHeight / (depth - 75) - bandTop;
                                    g.setColor(color);
                                    g.fillRect(0, bandTop, screenWidth, bandHeight);
                                }
                                if (gridLineColors[sceneTheme] != 16711935) {
                                    g.setColor(gridLineColors[sceneTheme]);
                                    // This snaps to a multiple of 320. For example, sceneCameraX 1000
                                    // gives 360 / 320 * 320 = 320. Java division truncates toward
                                    // zero, so negative values round up instead. The six lines
                                    // then cover 1920 world units.
                                    int lineX = (sceneCameraX - 640) / 320 * 320;
                                    for (int n = 0; n < 6; n++) {
                                        // The far end of every line is taken from layer 3, so at
                                        // least four layers are needed.
                                        g.drawLine(projectToScreen(true, lineX, layerDepths[layer]) - layerScrollX[layer] + sceneCenterX + sceneShakeX, groundY,
                                                projectToScreen(true, lineX, layerDepths[3]) - layerScrollX[3] + sceneCenterX + sceneShakeX, horizonY + sceneShakeY + layerGroundY[3]);
                                        lineX += 320;
                                    }
                                }
                                if (starImage != null) {
                                    for (int n = 0; n < starField.length; n++) {
                                        int starX = starField[n] >> 16;
                                        int starDepth = starField[n] & 0xffff;
                                        int screenX = projectToScreen(true, starX - sceneCameraX, starDepth) + sceneCenterX + sceneShakeX;
                                        int screenY = horizonY + sceneShakeY + projectToScreen(false, sceneCameraHeight, starDepth);
                                        if (screenX <= -20 && screenX <= screenWidth + 20) {
                                            // respawn the star at a new depth on the right
                                            starField[n] = 256 + randomInt(1180);
                                            // Precedence makes this add (sceneCameraX + projectToWorld(...))
                                            // << 16, so the respawned star's world x lands in the
                                            // high half while the depth just stored stays in the
                                            // low 16 bits.
                                            starField[n] += sceneCameraX + projectToWorld(true, screenWidth, starField[n]) << 16;
                                        } else {
                                            // The star image is a strip of 8-pixel-wide frames.
                                            // Depth picks the frame, and the 8x8 clip shows only
                                            // that one. Anchor 20 is TOP | LEFT.
                                            int frame = starDepth % (starImage.getWidth() >> 3);
                                            g.setClip(screenX, screenY, 8, 8);
                                            g.drawImage(starImage, screenX - frame * 8, screenY, 20);
                                        }
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                                // Only the last theme draws the extra banded block between world x
                                // 2560 and 3584, in rows from depth 1408 down to 583 (12 rows).
                                // Its blend runs from 100 at depth 1408 to 0 near 576.
                                if (sceneTheme == gridLineColors.length - 1) {
                                    for (int depth = 1408; depth > 576; depth -= 75) {
                                        int left = projectToScreen(true, 2560 - sceneCameraX, depth) + sceneCenterX;
                                        int width = projectToScreen(true, 3584 - sceneCameraX, depth) + sceneCenterX - left;
                                        int top = horizonY + sceneShakeY + focalLength * sceneCameraHeight / depth;
                                        if (backdropImage != null) {
                                            // image holds three pieces: left end, middle, right end
                                            int pieceWidth = backdropImage.getWidth() / 3;
                                            int height = backdropImage.getHeight();
                                            int middleWidth = width - pieceWidth;
                                            for (int offset = 0; offset < middleWidth; offset += pieceWidth) {
                                                int sourceShift = pieceWidth;
                                                int clipWidth = pieceWidth;
                                                // This trims the last middle tile so it stops where
                                                // the right end starts.
                                                if (middleWidth - offset < clipWidth) {
                                                    clipWidth = middleWidth - offset;
                                                }
                                                if (offset == 0) {
                                                    sourceShift = 0;
                                                }
                                                g.setClip(left + offset, top, clipWidth, height);
                                                g.drawImage(backdropImage, left + offset - sourceShift, top, 20);
                                            }
                                            g.setClip(left + middleWidth, top, pieceWidth, height);
                                            g.drawImage(backdropImage, left + middleWidth - pieceWidth * 2, top, 20);
                                        } else {
                                            int bandHeight = horizonY + sceneShakeY + focalLength * sceneCameraHeight / (depth - 75) - top;
                                            g.setColor(blendColor(bandNearColors[sceneTheme + 1], bandFarColors[sceneTheme + 1], 100 * (depth - 576) / 832));
                                            g.fillRect(left, top, width, bandHeight);
                                        }
                                    }
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                }
                            }
                            Image edge = flat ? groundTileImage : bandedEdgeImage;
                            // Edge images tile across the screen starting at the layer's scroll
                            // phase, with their bottoms on groundY.
                            for (int x = -(layerScrollX[layer] % edge.getWidth()); x < screenWidth; x += edge.getWidth()) {
                                canvasGraphics.drawImage(edge, x, groundY - edge.getHeight(), 20);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
            // Flags are cleared every frame. They are what stops the catch-all loop from drawing a
            // sprite twice.
            for (int n = drawnFlags.length - 1; n >= 0; n--) {
                drawnFlags[n] = false;
            }
            short frontCount = scriptVars[43];
            short heroIndex = scriptVars[34];
            // sort the draw order by depth, farthest first
            boolean swapped;
            // Equal depths are never swapped, so ties keep last frame's order and do not flicker.
            // The loop ends only after a full pass with no swap.
            do {
                swapped = false;
                for (int n = 1; n < depthOrder.length; n++) {
                    int previous = depthOrder[n - 1];
                    int previousDepth = getObjectFlag(entityHandles[previous], 9);
                    // The hero sorts by its displayed depth, including heroShiftX, so it layers
                    // correctly while it is offset.
                    if (previous == heroIndex) {
                        previousDepth += heroShiftDepth;
                    }
                    int current = depthOrder[n];
                    int currentDepth = getObjectFlag(entityHandles[current], 9);
                    if (current == heroIndex) {
                        currentDepth += heroShiftDepth;
                    }
                    if (previousDepth < currentDepth) {
                        int swap = depthOrder[n];
                        depthOrder[n] = depthOrder[n - 1];
                        depthOrder[n - 1] = swap;
                        if (n > 1) {
                            n--;
                        }
                        swapped = true;
                    }
                }
            } while (swapped);
            // Only the first frontCount sorted entries are drawn here. Any others are picked up by
            // the catch-all loop at the end.
            for (int n = 0; n < frontCount; n++) {
                int index = depthOrder[n];
                int handle = entityHandles[index];
                if (getObjectValue(handle, 0) >= 0) {
                    int worldX = getObjectFlag(handle, 7);
                    int height = getObjectFlag(handle, 8);
                    int depth = getObjectFlag(handle, 9);
                    if (scriptVars[34] == index) {
                        worldX += heroShiftX;
                        depth += heroShiftDepth;
                    }
                    int screenX = projectToScreen(true, worldX - sceneCameraX, depth) + sceneCenterX;
                    int screenY = horizonY + projectToScreen(false, sceneCameraHeight, depth);
                    if (height > 0) {
                        int lift = projectToScreen(false, height, depth);
                        screenY -= lift;
                        // Part 0 is offset by the lift minus the projection of height / 8. For
                        // example, at height 80 this is the projection of 80 less that of 10.
                        setPartOffset(handle, 0, 0, lift - projectToScreen(false, height / 8, depth));
                    } else {
                        setPartOffset(handle, 0, 0, 0);
                    }
                    // The scriptVars[52] sprite goes down before the hero, so it sits underneath
                    // it. Marking heroMarkerSlot keeps the catch-all loop from drawing it again.
                    if (isAtLeastLimit(index) && index == scriptVars[34]) {
                        drawSprite(g, scriptVars[52], false);
                        drawnFlags[heroMarkerSlot] = true;
                    }
                    boolean drawNormally = true;
                    if (index == scriptVars[35] && isBelowLimit(index) && defeatEffectActive) {
                        switch (defeatEffect) {
                            case 0:
                                // Clipping at screenY makes the sprite sink below its ground line.
                                // The drop grows from 0 at actionTimer 10 to 30 pixels at actionTimer
                                // 0.
                                if (actionTimer >= 0) {
                                    g.setClip(0, 0, screenWidth, screenY);
                                    screenY += (10 - actionTimer) * 3;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                if (pixelSnapshot != null) {
                                    drawNormally = false;
                                    // The overlay is centred on the sprite's stored position and
                                    // replaces the normal draw. The final argument blends its
                                    // alpha.
                                    drawSnapshot(g, getObjectValue(entityHandles[scriptVars[35]], 4) - (copyStride >> 1),
                                            getObjectValue(entityHandles[scriptVars[35]], 5) - (copyRows >> 1));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (drawNormally) {
                        byte jitterX = 0;
                        byte jitterY = 0;
                        // Jitter exists only for the first scriptVars[43] entities, two bytes each
                        // in entityJitter.
                        if (index < scriptVars[43]) {
                            jitterX = entityJitter[index << 1];
                            jitterY = entityJitter[(index << 1) + 1];
                        }
                        int drawX = screenX + sceneShakeX + jitterX;
                        int drawY = screenY + sceneShakeY + jitterY;
                        if (index < scriptVars[43]) {
                            // move attached sprites along with their owner
                            int shiftX = drawX - getObjectValue(handle, 4);
                            int shiftY = drawY - getObjectValue(handle, 5);
                            for (int child = 0; child < entityParents.length; child++) {
                                if (entityParents[child] == index) {
                                    int childHandle = entityHandles[child];
                                    if (entities[childHandle] != null) {
                                        moveSprite(childHandle, getObjectValue(childHandle, 4) + shiftX, getObjectValue(childHandle, 5) + shiftY);
                                    }
                                }
                            }
                        }
                        moveSprite(handle, drawX, drawY);
                        drawSprite(g, handle, false);
                        if (isBelowLimit(index) && isFlagSet(9)) {
                            int state = getObjectFlag(handle, 5);
                            if (getObjectFlag(handle, 8) == 0 && (heroShiftX == 0 || index != scriptVars[34]) && (state == 0 || state == 1 || state == 2)) {
                                int health = getObjectFlag(handle, 11);
                                int maxHealth = getObjectFlag(handle, 12);
                                if (health > 0 && maxHealth > 0) {
                                    int barColor = -65536;
                                    // With maxHealth 90, values of 60 and up get the first colour,
                                    // 31 to 59 the middle one, and 30 or less the low one.
                                    if (health >= (maxHealth << 1) / 3) {
                                        barColor = -7278960;
                                    } else if (health > maxHealth / 3) {
                                        barColor = -256;
                                    }
                                    int barOffset = 10;
                                    if (isBelowLimit(index)) {
                                        barOffset = -14;
                                    }
                                    // The bar scales to at most 16 pixels, and the outline drawn
                                    // next is 17 pixels tall to frame it.
                                    int barHeight = health * 16 / maxHealth;
                                    g.setColor(barColor);
                                    g.fillRect(screenX + barOffset, screenY - barHeight, 4, barHeight);
                                    g.setColor(-16777216);
                                    g.drawRect(screenX + barOffset - 1, screenY - 16 - 1, 5, 17);
                                }
                            }
                        }
                    }
                    drawnFlags[index] = true;
                    if (index == scriptVars[37]) {
                        drawSprite(g, scriptVars[53], false);
                        drawnFlags[targetMarkerSlot] = true;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Children from frontCount + 2 onward are drawn right after their parent, so
                    // they stay on top of it in depth order.
                    for (int child = frontCount + 2; child < entityCount; child++) {
                        if (entityParents[child] == index) {
                            int childHandle = entityHandles[child];
                            if (entities[childHandle] != null) {
                                drawSprite(g, childHandle, false);
                                drawnFlags[child] = true;
                            }
                        }
                    }
                }
            }
            if (actionTimer >= 0 && (currentAction == 5 || currentAction == 9)) {
                for (int index = 0; index < healthChanges.length / 3; index++) {
                    int phase = max(actionTimer - 50 + 10, 0);
                    int amount = healthChanges[index * 3];
                    if (amount != 0) {
                        int handle = entityHandles[index];
                        int color;
                        // 32767 is a marker value. It gets its own colour, and below it prints as
                        // a single digit 0.
                        if (amount == 32767) {
                            color = -16776961;
                        } else {
                            color = amount < 0 ? -65536 : -16744448;
                        }
                        fontColors[0] = color;
                        int rise = sinDegrees(phase * 19) >> 3;
                        int side;
                        if (isBelowLimit(index)) {
                            side = 21;
                        } else {
                            side = -21;
                        }
                        int offsetX = lerp(0, side, 100 - phase * 10);
                        // The popup is cleared on the last tick, but it is still drawn this frame
                        // because amount was read first.
                        if (actionTimer == 0) {
                            healthChanges[index * 3] = 0;
                        }
                        int shown = abs(amount);
                        int value = shown;
                        int rest = shown;
                        if (shown != 0) {
                            if (rest == 32767) {
                                rest = 0;
                                value = 0;
                            }
                            int worldX = getObjectFlag(handle, 7);
                            int depth = getObjectFlag(handle, 9);
                            if (scriptVars[34] == index) {
                                worldX += heroShiftX;
                                depth += heroShiftDepth;
                            }
                            int screenX = projectToScreen(true, worldX - sceneCameraX, depth) + sceneCenterX;
                            int screenY = horizonY + projectToScreen(false, sceneCameraHeight, depth);
                            int digits = 0;
                            if (rest == 0) {
                                digits = 1;
                            } else {
                                // This counts decimal digits, with 0 counting as one. Negative
                                // values work too, since division truncates toward zero; -125
                                // gives 3.
                                for (; rest != 0; rest /= 10) {
                                    digits++;
                                }
                            }
                            // For a mirrored entity, the number is shifted left by its own width
                            // so it ends at the anchor instead of starting there.
                            if (isAtLeastLimit(index)) {
                                offsetX -= digits * charWidth(0, '0', true);
                            }
                            drawNumber(0, value, digits, screenX + offsetX, screenY - rise - getFontAscent(0), false, false);
                        }
                    }
                }
            }
            // This draws every sprite not yet drawn this frame, highest index first, so nothing
            // with sprite data is skipped.
            for (int index = entityCount - 1; index >= 0; index--) {
                int handle = entityHandles[index];
                if (!drawnFlags[index] && entities[handle] != null) {
                    drawSprite(g, handle, false);
                    drawnFlags[index] = true;
                }
            }
        }
        Graphics g = canvasGraphics;
        if (effectQueueSize > 0) {
            for (int n = 0; n < effectQueueSize; n++) {
                short[] effect = effectQueue[n];
                switch (effect[0]) {
                    case 0:
                        if (effect[4] == 1) {
                            drawJaggedLine(g, effect[3], 0, effect[1] - 8 + randomInt(16), effect[2] + randomInt(16), 5609983, 12369904, 10, true);
                            if (randomInt(5) == 0) {
                                effect[4] = 0;
                            }
                            // hand the active flag to one randomly chosen effect of this kind
                            boolean pending = true;
                            while (pending) {
                                for (int other = 0; other < effectQueueSize; other++) {
                                    if (effectQueue[other][0] == 0 && effectQueue[other].length > 4) {
                                        if (pending && randomInt(5) == 0) {
                                            effectQueue[other][4] = 1;
                                            pending = false;
                                        } else {
                                            effectQueue[other][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        {
                            short mask = effect[3];
                            for (int index = 0; index < scriptVars[43]; index++) {
                                // Bit n of the mask selects entity n. Entities whose attribute 3
                                // is 6 are left still.
                                if ((mask & 1 << index) != 0 && getObjectFlag(entityHandles[index], 3) != 6) {
                                    // The offset is centred on zero by subtracting half the range.
                                    // For example, a range of 8 subtracts 4.
                                    entityJitter[index << 1] = (byte) (randomInt(effect[1]) - effect[1] / 2);
                                    entityJitter[(index << 1) + 1] = (byte) (randomInt(effect[2]) - effect[2] / 2);
                                }
                            }
                            break;
                        }
                    case 2:
                        sceneShakeX = randomInt(effect[1]) - effect[1] / 2;
                        sceneShakeY = randomInt(effect[2]) - effect[2] / 2;
                        break;
                    case 3:
                        {
                            int chance = effect[3];
                            // A negative chance counts down by one each frame, so a flash starting
                            // at -30 becomes steadily rarer until it stops at 0.
                            boolean decrementing = chance < 0;
                            if (decrementing) {
                                chance = -chance;
                            }
                            if (randomInt(100) < chance) {
                                g.setColor((effect[1] << 16) + effect[2]);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            if (decrementing) {
                                effect[3]--;
                            }
                            break;
                        }
                    case 5:
                        {
                            short handle = effect[1];
                            int height = getObjectFlag(handle, 8) + effect[2];
                            // On the way up, the height is clamped at effect[3], the target
                            // becomes 0, and the step is reversed and doubled. On the way down,
                            // reaching the target sets type -1, which no case handles, so the
                            // effect goes inert.
                            if (effect[2] > 0 && height > effect[3]) {
                                height = effect[3];
                                effect[3] = 0;
                                effect[2] *= -2;
                            } else if (effect[2] < 0 && height < effect[3]) {
                                height = effect[3];
                                effect[0] = -1;
                            }
                            setObjectFlag(handle, 8, height);
                            break;
                        }
                    case 6:
                        {
                            // While effect[3] counts down by 5, the beam widens, from 2 at 30 to
                            // 32 at 0. Once it is negative, it toggles between -1 and -2, and the
                            // width flickers between 32 and 0.
                            int width = 32 - effect[3];
                            if (effect[3] < 0) {
                                effect[3] = (short) (effect[3] == -1 ? -2 : -1);
                                width = effect[3] == -1 ? 32 : 0;
                            }
                            drawBarGradient(g, effect[1] - (width >> 1), 0, width >> 1, effect[2], -1, -65536, 5, false);
                            drawBarGradient(g, effect[1], 0, width >> 1, effect[2], -65536, -1, 5, false);
                            if (effect[3] >= 0) {
                                effect[3] -= 5;
                            }
                            break;
                        }
                    case 7:
                        {
                            // rain: drops come from a reseeded random source so they stay stable per effect
                            g.setColor(-16711681);
                            int areaWidth = screenWidth;
                            int areaHeight = (screenHeight << 1) / 3;
                            g.setClip(0, 0, areaWidth, areaHeight);
                            // Selecting source 1 and reseeding it with the same effect[3] every
                            // frame redraws the same 20 drops, so the rain only moves through the
                            // effect[1] and effect[2] shifts below. randomIndex must return to 0
                            // before leaving, or later randomInt calls would draw from this
                            // reseeded source.
                            randomIndex = 1;
                            if (effect[3] == 0) {
                                // The clock is cut to a short, so a truncated value of 0 just
                                // causes another seed on the next frame.
                                effect[3] = (short) System.currentTimeMillis();
                                effect[2] = (short) -areaHeight;
                            }
                            randomGenerators[1].setSeed(effect[3]);
                            for (int drop = 0; drop < 20; drop++) {
                                int x = randomInt(areaWidth) + effect[1];
                                int y = randomInt(areaHeight) + effect[2] + (randomInt(2) == 0 && effect[2] > 0 ? effect[2] / 2 : 0);
                                int length = 4 + randomInt(4);
                                int slant = length >> 1;
                                // Drops that scroll off the left edge wrap back by whole area
                                // widths, and drops below the area wrap up. Negative y is not
                                // wrapped; those drops fall outside the clip.
                                for (; x < 0; x += areaWidth) {}
                                for (; y > areaHeight; y -= areaHeight) {}
                                g.drawLine(x, y, x - slant, y + length);
                            }
                            effect[1] -= 4;
                            effect[2] += 8;
                            randomIndex = 0;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        int fontLineHeight = lineHeight;
        // Precedence gives ((lineHeight + 3) << 1) + 8: two slot rows plus padding. For example,
        // lineHeight 12 gives 38.
        int panelHeight = (fontLineHeight + 2 + 1 << 1) + 8;
        int textHeight = getFontAscent(1) + getFontDescent(1);
        int barHeight = textHeight + 4;
        // This centres the gauge bar inside one slot row of height lineHeight + 3.
        int barTop = fontLineHeight + 2 + 1 - barHeight >> 1;
        int textTop = barTop + (barHeight - textHeight >> 1);
        int panelWidth = screenWidth - 4;
        // There are two columns. For example, a 176-pixel screen gives panelWidth 172 and
        // slotWidth 81.
        int slotWidth = (panelWidth - 4 - 6) / 2;
        char[] sampleChars = "00000".toCharArray();
        // Gauges are sized to fit five digits.
        int gaugeWidth = measureText(1, sampleChars, 0, sampleChars.length);
        if (gameState == -1) {
            drawTiledFrame(g, 0, 0, 2, screenHeight - panelHeight - 1, panelWidth, panelHeight);
            fontColors[0] = defaultTextColor;
            setClipAndSave(g, 0, 0, 1000, 1000);
            StringBuffer buffer = new StringBuffer();
            for (int index = scriptVars[41]; index < scriptVars[43]; index++) {
                int slot = index - scriptVars[41];
                // Slots fill top row then bottom row within each column, so four units make a 2x2
                // grid.
                int column = slot >> 1;
                int row = slot & 1;
                int handle = entityHandles[index];
                int slotX = 6 + column * (slotWidth + 2);
                int slotY = screenHeight - panelHeight + 4 + row * (fontLineHeight + 1 + 2);
                drawTiledFrameClipped(g, 1, 15, slotX, slotY, slotWidth, fontLineHeight + 2, true);
                int kind = getObjectFlag(handle, 6);
                int level = getObjectFlag(handle, 13);
                boolean upgraded = false;
                // Kinds 118 to 121 take their label from kind + 4, and each has its own level
                // threshold for counting as upgraded.
                switch (kind) {
                    case 118:
                        kind = 122;
                        upgraded = level >= 15;
                        break;
                    case 119:
                        kind = 123;
                        upgraded = level >= 14;
                        break;
                    case 120:
                        kind = 124;
                        upgraded = level >= 18;
                        break;
                    case 121:
                        kind = 125;
                        upgraded = level >= 19;
                        break;
                    default:
                        break;
                }
                char[] name = parseColorCodes(getText(kind), defaultTextColor);
                fontColors[0] = parsedColorSpans[1];
                drawText(0, name, 0, name.length, slotX + 3, slotY + 1);
                int health = getObjectFlag(handle, 11);
                int maxHealth = getObjectFlag(handle, 12);
                int healthColor = -65536;
                if (health >= (maxHealth << 1) / 3) {
                    healthColor = -7278960;
                } else if (health > maxHealth / 3) {
                    healthColor = -256;
                }
                buffer.setLength(0);
                buffer.append(health);
                char[] healthChars = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), healthChars, 0);
                int healthTextWidth = measureText(1, healthChars, 0, healthChars.length);
                // Health is the second gauge from the slot's right edge, and energy is the
                // rightmost.
                int healthX = slotX + slotWidth - 2 * (gaugeWidth + 3);
                g.setColor(11447982);
                // Each gauge is drawn twice: in full with light text, then clipped to the filled
                // fraction with the fill colour and dark text. The text colour therefore changes
                // exactly at the fill edge.
                g.fillRect(healthX, slotY + barTop, gaugeWidth, barHeight);
                fontColors[1] = -1;
                drawText(1, healthChars, 0, healthChars.length, healthX + (gaugeWidth - healthTextWidth >> 1), slotY + textTop);
                // redraw the filled part of the gauge with dark text on top
                setClipAndSave(g, healthX, slotY + barTop, gaugeWidth * health / maxHealth, barHeight);
                g.setColor(healthColor);
                g.fillRect(healthX, slotY + barTop, gaugeWidth, barHeight);
                fontColors[1] = -16777216;
                drawText(1, healthChars, 0, healthChars.length, healthX + (gaugeWidth - healthTextWidth >> 1), slotY + textTop);
                setClipAndSave(g, 0, 0, 1000, 1000);
                int energy = getObjectFlag(handle, 14);
                int maxEnergy = getObjectFlag(handle, 19);
                boolean boosted = upgraded && isFlagSet(21);
                // The alternate colour appears only when energy is full, maxEnergy is at least
                // 1300, and the upgraded unit has option 21.
                int energyColor = maxEnergy >= 1300 && energy >= maxEnergy && boosted ? 9584301 : 3505407;
                buffer.setLength(0);
                // Energy is shown in hundreds; 1350 shows as 13.
                buffer.append(energy / 100);
                char[] energyChars = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), energyChars, 0);
                int energyTextWidth = measureText(1, energyChars, 0, energyChars.length);
                int energyX = slotX + slotWidth - 1 * (gaugeWidth + 3);
                g.setColor(-5658199);
                g.fillRect(energyX, slotY + barTop, gaugeWidth, barHeight);
                fontColors[1] = -1;
                drawText(1, energyChars, 0, energyChars.length, energyX + (gaugeWidth - energyTextWidth >> 1), slotY + textTop);
                if (maxEnergy > 0) {
                    setClipAndSave(g, energyX, slotY + barTop, gaugeWidth * energy / maxEnergy, barHeight);
                    g.setColor(energyColor);
                    g.fillRect(energyX, slotY + barTop, gaugeWidth, barHeight);
                    fontColors[1] = -16777216;
                    drawText(1, energyChars, 0, energyChars.length, energyX + (gaugeWidth - energyTextWidth >> 1), slotY + textTop);
                }
                setClipAndSave(g, 0, 0, 1000, 1000);
            }
        }
        if (tickerText != null) {
            drawTiledFrame(g, 0, 0, 1, 1, screenWidth - 2, fontLineHeight * 5 / 4);
            fontColors[0] = defaultTextColor;
            setClipAndSave(g, 5, 0, screenWidth - 10, 1000);
            drawLayout((screenWidth - tickerWidth >> 1) + tickerX, 2, 16711935, 0, tickerText, tickerLayout, tickerColorSpans);
            long now = System.currentTimeMillis();
            // Expiry fires only while tickerFirstPass is false. Reaching a scroll limit clears it.
            if (tickerDeadline > 0L && now > tickerDeadline && !tickerFirstPass) {
                hideTicker();
            }
            int elapsed = (int) (now - tickerMoveTime);
            // Speed is in pixels per 20 ms; speed 2 over 50 ms moves 5 pixels. tickerMoveTime stays put
            // until more than 20 ms have passed, so short frames add up rather than being lost.
            if (tickerSpeed != 0 && elapsed > 20) {
                tickerX += tickerSpeed * elapsed / 20;
                // bounce between the scroll limits
                if (tickerSpeed < 0 && tickerX < tickerEndX || tickerSpeed > 0 && tickerX > tickerStartX) {
                    tickerFirstPass = false;
                    tickerSpeed = -tickerSpeed;
                }
                tickerMoveTime = now;
            }
        }
        if (rotationPromptShown) {
            // The box is a square 1.5 lines on a side, centred on screen. groupRotation must index
            // directionArrows, so it must be 0 to 3.
            int boxSize = (getFontAscent(0) + getFontDescent(0)) * 3 / 2;
            int boxX = screenWidth - boxSize >> 1;
            int boxY = screenHeight - boxSize >> 1;
            int glyphWidth = charWidth(0, directionArrows[groupRotation], false);
            drawTiledFrame(g, 0, 0, boxX, boxY, boxSize, boxSize);
            fontColors[0] = defaultTextColor;
            drawText(0, directionArrows, groupRotation, 1, screenWidth - glyphWidth >> 1, boxY + 4);
        }
    }


  private static void beginText(int index) {
    if (index >= 0) {
      textBuilder.setLength(0);
    }
    appendText(index, false);
  }


  private static void fillPlaceholder(int target, int value, int kind) {
    // Kind 1 applies the command at once. Any other kind queues it.
    if (kind == 1) {
      replaceLabel(target, value);
      return;
    }
    replaceNumber(target, value, 0);
  }


  private static void showTickerText(int index, int value) {
    beginText(index);
    showTicker(value);
  }


  private static void showTicker(int delay) {
    tickerLayout =
        layoutText(tickerText = parseColorCodes(getText(-2), defaultTextColor),
            '\0',
            Integer.MAX_VALUE,
            getFontAscent(0),
            0,
            0,
            false);
    if ((tickerWidth = measureText(0, tickerText, 0, tickerText.length)) < screenWidth - 10) {
      tickerStartX = 0;
      tickerEndX = 0;
      tickerSpeed = 0;
      tickerX = 0;
      tickerFirstPass = false;
    } else {
      // When the text does not fit, scrolling starts right of the screen and ends once the text is
      // past the left edge. For example, with width 240 and text 400, it runs from 320 to -320.
      int startPos = -(screenWidth - tickerWidth >> 1) + screenWidth;
      tickerX = startPos;
      tickerStartX = startPos;
      tickerEndX = tickerStartX - tickerWidth - screenWidth;
      tickerSpeed = -1;
      tickerFirstPass = true;
      tickerMoveTime = System.currentTimeMillis();
    }
    tickerColorSpans = parsedColorSpans;
    // A delay of 0 or less sets the deadline to -1, meaning no timeout.
    if (delay > 0) {
      tickerDeadline = System.currentTimeMillis() + delay;
    } else {
      tickerDeadline = -1L;
    }
  }


  private static void hideTicker() {
    tickerText = null;
    tickerDeadline = -1L;
    tickerColorSpans = null;
    tickerLayout = null;
  }


  private static void tickCountdown() {
    // The elapsed time is subtracted and the result floored at 0. The reference time is then
    // reset, so the next call only counts time from now.
    if ((actionTimer -=
        stepCount((int) (System.currentTimeMillis() - actionTimerStamp), 60, 8))
        < 0) {
      actionTimer = 0;
    }
    actionTimerStamp = System.currentTimeMillis();
  }


  private static void reportBattleResult(int score) {
    int slot = findFreeSlot();
    // The event entry is filled before spawnSlot reads it.
    slotRegisters[slot][1] = (short) score;
    slotRegisters[slot][4] = (short) battleSlot;
    try {
      spawnSlot(10, true, slot, true, false);
    } catch (Exception ex) {
      // Failures are ignored.
    }
  }


  private static void selectNextDefeated() {
    int found = -1;
    for (int i = 0; i < scriptVars[43]; i++) {
      int handle;
      int state;
      // The first entity found with flag 5 equal to 0 or 2 and flag 11 at most 0 is used.
      if (((state = getObjectFlag(handle = entityHandles[i], 5)) == 0
          || state == 2)
          && getObjectFlag(handle, 11) <= 0) {
        found = i;
        break;
      }
    }
    // When no slot is free, both board entries are set to -1 and state -1 is queued with force.
    if (found < 0) {
      scriptVars[35] = -1;
      scriptVars[34] = -1;
      queueState(-1, true);
      return;
    }
    writeSlotValue(35, found, false);
  }


  private static void queueState(int state, boolean force) {
    // Flag 8 turns off deferral.
    if (isFlagSet(8)) {
      force = false;
    }
    // A forced state waits while a stats deadline is pending and no key is down. It is stored in
    // deferredAction, with currentAction 10 marking the wait.
    if (force && tickerDeadline > 0L && !keyWasPressed) {
      deferredAction = state;
      currentAction = 10;
      return;
    }
    currentAction = state;
    deferredAction = -1;
    resetKeys();
    hideTicker();
  }


  private static void startJump(int slotA, int slotB, boolean update) {
    if (update) {
      int startX = getObjectFlag(slotA, 7);
      int endX = getObjectFlag(slotB, 7);
      int startDepth = getObjectFlag(slotA, 9);
      int endDepth = getObjectFlag(slotB, 9);
      int span = getFrameValue(slotA, 0, 2);
      if (isAtLeastLimit(scriptVars[34])) {
        span = span * 3 / 2;
      }
      // The stop point lies span * endDepth / screenWidth short of slotB, on the side slotA comes
      // from.
      int offset = projectToWorld(true, span, endDepth);
      int target;
      if (startX > endX) {
        target = endX + offset;
      } else {
        target = endX - offset;
      }
      heroTravelX = target - startX;
      heroTravelDepth = endDepth - startDepth;
    }
    if (update) {
      heroShiftX = 0;
      heroShiftDepth = 0;
    }
    // With flag 8 the move takes 2 steps and jumpVelocity is 16. Otherwise it takes 8 steps and
    // jumpVelocity is 64.
    if (isFlagSet(8)) {
      heroStepX = heroTravelX / 2;
      heroStepDepth = heroTravelDepth / 2;
      jumpVelocity = 16;
    } else {
      heroStepX = heroTravelX / 8;
      heroStepDepth = heroTravelDepth / 8;
      jumpVelocity = 64;
    }
  }


  private static void setEventType(int type) {
    slotRegisters[battleSlot][0] = (short) type;
  }


  private static boolean isAtLeastLimit(int value) {
    if (value >= scriptVars[41]) {
      return true;
    }
    return false;
  }


  private static boolean isBelowLimit(int value) {
    if (value < scriptVars[41]) {
      return true;
    }
    return false;
  }


  private static boolean placeCell(int cell, int column, int kind) {
    // The key holds kind in the high bits and column in the low byte, so column must be below 256.
    // No two cells may share a key, and the method returns false without moving anything when the
    // key is taken.
    int key = (kind << 8) + column;
    boolean free = true;
    for (int other = 0; other < cellInfo.length; other++) {
      if (other != cell && cellInfo[other] == key) {
        free = false;
        break;
      }
    }
    if (free) {
      cellInfo[cell] = key;
      setObjectFlag(entityHandles[cell], 8, 0);
      // Kind 2 indexes columnDepths by column, so column must be 0 to 3 here. Other kinds are
      // spread 150 apart in x, and their height threshold is scaled by formationScale / 4.
      if (kind == 2) {
        setObjectFlag(entityHandles[cell], 7, 3302);
        setObjectFlag(entityHandles[cell], 9, 1224 - columnDepths[column]);
      } else {
        int bias = formationScale == 4 ? 238 : 260;
        setObjectFlag(entityHandles[cell], 7, 3072 - bias + kind * 150);
        setObjectFlag(entityHandles[cell], 9, formationDepth - columnDepths[column] * formationScale / 4);
      }
    }
    return free;
  }


  private static int placeGroup(int cell, int[] offsets, int[] weights,
      int[] indices, byte[] results) {
    if (cell < 0) {
      return 0;
    }
    int total = 0;
    // This unpacks the key written by placeCell: kind becomes x and column becomes y.
    int baseX = cellInfo[cell] >> 8;
    int baseY = cellInfo[cell] & 0xFF;
    int sideA = (baseX >= 2 ? 0 : 1);
    resultMask = 0;
    // Results and resultMask are cleared first, so only matches from this call are reported.
    // resultMask sets one bit per matched cell, which requires cell indices below 32.
    for (int i = 0; i < results.length; i++) {
      results[i] = 0;
    }
    for (int step = 0; step < offsets.length; step += 2) {
      int slot = indices[step / 2];
      int handle = entityHandles[slot];
      // Each piece is parked offscreen first, so any piece that matches no cell stays hidden.
      moveSprite(handle, -100, -100);
      int x = baseX;
      int y = baseY;
      // The offsets are rotated in quarter turns. In case 1, for example, (dx, dy) becomes (-dy,
      // dx).
      switch (groupRotation) {
        case 0:
          x += offsets[step];
          y += offsets[step + 1];
          break;
        case 1:
          x -= offsets[step + 1];
          y += offsets[step];
          break;
        case 2:
          x -= offsets[step];
          y -= offsets[step + 1];
          break;
        case 3:
          x += offsets[step + 1];
          y -= offsets[step];
          break;
        default:
          break;
      }
      int sideB = (x >= 2 ? 0 : 1);
      for (int other = 0; other < scriptVars[43]; other++) {
        int cx = cellInfo[other] >> 8;
        int cy = cellInfo[other] & 0xFF;
        // A match also requires both positions to be on the same side of x = 2.
        if (cx == x && cy == y && sideA == sideB) {
          int targetHandle = entityHandles[other];
          // A cell whose flag 11 is at most 0 is skipped, unless both scriptVars[34] and the cell
          // index reach the scriptVars[41] limit.
          if ((!isAtLeastLimit(scriptVars[34])) || (!isAtLeastLimit(other))) {
            if (getObjectFlag(targetHandle, 11) <= 0) {
              continue;
            }
          }
          moveSprite(handle,
              getObjectValue(targetHandle, 4),
              getObjectValue(targetHandle, 5) - getObjectValue(targetHandle, 9));
          entityParents[slot] = other;
          resultMask |= 1 << other;
          results[other] = (byte) weights[step / 2];
          total += weights[step / 2];
        }
      }
    }
    return total;
  }


  private static void transitionTo(int newMode, boolean show, boolean animate) {
    // Modes 0 and 1 are plain fills and start no animation.
    if (newMode != 0 && newMode != 1) {
      int duration = 750;
      // Mode 4 inverts the direction, runs for 1500 ms and captures the screen before the fade
      // starts.
      if (newMode == 4) {
        show = !show;
        duration = 1500;
      }
      if (newMode == 4) {
        captureScreen();
      }
      if (newMode != transitionMode) {
        transitionLevel = show ? 255 : 0;
      }
      int target = show ? 0 : 255;
      // In mode 3 with the hint shown, the fade stops at 228 instead of 255. setHintShown relies
      // on these two resting values.
      if (newMode == 3 && countdownActive && target == 255) {
        target = 228;
      }
      if (!animate) {
        transitionLevel = target;
      }
      startAnimation(3, transitionLevel, target,
          newMode == 2 ? 4000 : duration, -1, 1, false);
    }
    transitionMode = newMode;
    setHighlight(-1);
  }


  private static boolean setHintShown(boolean shown) {
    boolean previous = countdownActive;
    countdownActive = shown;
    if (transitionMode == 3) {
      int nextAlpha;
      if (countdownActive) {
        // The animation restarts only when it is resting at the opposite value. A fade still
        // heading elsewhere is left alone. The previous flag is always returned.
        if (endValues[3] != 255) {
          return previous;
        }
        nextAlpha = 228;
      } else {
        if (endValues[3] != 228) {
          return previous;
        }
        nextAlpha = 255;
      }
      startAnimation(3, transitionLevel, nextAlpha, 750, -1, 1, false);
    }
    return previous;
  }


  private static void setHighlight(int index) {
    if (highlightObject >= 0 && highlightScale != 256) {
      clearSnapshot();
    }
    highlightObject = index;
    highlightScale = 256;
  }


  private static void updateTransition() {
    if (transitionMode != 0 && transitionMode != 1) {
      transitionLevel = advanceAnimation(3);
    }
    if (highlightObject >= 0 && highlightScale != 256) {
      drawHighlight();
    }
    if (transitionMode == 4) {
      if (!animFinished[3]) {
        // Scale grows from 1x to about 9x as transitionLevel rises: 256 + 256 * 255 / 32 = 2296.
        drawZoomed(screenWidth, screenHeight, 256 + 256 * transitionLevel / 32,
            0, 255 - transitionLevel);
        return;
      }
      // Once animFinished[3] is set, mode 4 hands over to mode 3 with the fade value inverted,
      // and the frame timer restarts.
      clearSnapshot();
      transitionMode = 3;
      transitionLevel = endValues[3] = 255 - transitionLevel;
      frameStartTime = System.currentTimeMillis();
    }
  }


  private static void renderTransition() {
    Graphics g = canvasGraphics;
    switch (transitionMode) {
      case 0:
        g.setColor(2105376);
        g.fillRect(0, 0, screenWidth, screenHeight);
        break;
      case 1:
        g.setColor(-1);
        g.fillRect(0, 0, screenWidth, screenHeight);
        break;
      case 2:
        g.setColor(-16777216 | transitionLevel << 16 | transitionLevel << 8 | transitionLevel);
        g.fillRect(0, 0, screenWidth, screenHeight);
        break;
      case 3: {
        // Each bar covers half the screen, rounded up, scaled by 255 - transitionLevel. With height
        // 320, fade 0 gives two 160-pixel bars that close the screen, and fade 255 gives none.
        int half = (screenHeight + 1 >> 1) * (255 - transitionLevel) / 255;
        g.setColor(2105376);
        g.fillRect(0, 0, screenWidth, half);
        g.fillRect(0, screenHeight - half, screenWidth, half);
      }
        break;
      case 4:
        if (transitionLevel > 0) {
          g.setColor(2105376);
          g.fillRect(0, 0, screenWidth, screenHeight);
          if (pixelSnapshot != null) {
            // This centres the snapshot on the screen. The offsets are negative when the snapshot
            // is larger than the screen.
            int offsetX = (copyStride - screenWidth) / 2;
            int offsetY = (copyRows - screenHeight) / 2;
            drawSnapshot(g, offsetX, offsetY);
          }
        }
        break;
      default:
        break;
    }
    if (highlightObject >= 0) {
      int savedCameraX = drawOriginX;
      int savedCameraY = drawOriginY;
      // In state 6 the camera is moved to the map view for this draw and restored afterwards.
      if ((currentState == 2 ? coveredState : currentState) == 6) {
        drawOriginX = cameraPosX + viewInsetX;
        drawOriginY = cameraPosY + viewInsetY;
      }
      if (highlightScale != 256) {
        int fromX = getObjectValue(highlightObject, 4);
        int fromY = getObjectValue(highlightObject, 5);
        int toX = getObjectValue(highlightObject, 6);
        int toY = getObjectValue(highlightObject, 7);
        // This interpolates from (fromX, fromY) toward (toX, toY). At highlightScale 256 it lands on (toX,
        // toY).
        int x = fromX - (fromX - toX) * highlightScale / 256;
        int y = fromY - (fromY - toY) * highlightScale / 256;
        drawSnapshot(canvasGraphics, x - drawOriginX, y - drawOriginY);
      } else {
        drawSprite(g, highlightObject, false);
      }
      drawOriginX = savedCameraX;
      drawOriginY = savedCameraY;
    }
  }


  // MicroEmulator's drawRGB writes the rectangle unclipped and throws past the image edge (MIDP clips
  // it), so the snapshot is cut to the screen first by moving its offset.
  private static void drawSnapshot(Graphics g, int x, int y) {
    int left = Math.max(0, -x);
    int top = Math.max(0, -y);
    int width = Math.min(copyStride, screenWidth - x) - left;
    int height = Math.min(copyRows, screenHeight - y) - top;
    if (width > 0 && height > 0) {
      g.drawRGB(pixelSnapshot, top * copyStride + left, copyStride, x + left, y + top, width, height, true);
    }
  }

  private static void drawHighlight() {
    createObjectImage(highlightObject);
    int width = (captureWidth * highlightScale + 256 - 1) / 256;
    int height = (captureHeight * highlightScale + 256 - 1) / 256;
    drawZoomed(width, height, highlightScale, 0, 255);
  }


  private static void captureScreen() {
    int snapX = 0;
    int snapY = 0;
    int snapWidth = 0;
    int snapHeight = 0;
    Image snapshot;
    if (currentState == 6) {
      if (tileImages == null) {
        loadPalette(0);
      }
      snapshot = backBuffer;
      int offsetX = cameraPosX - snappedCameraX;
      int offsetY = cameraPosY - snappedCameraY;
      // In state 6 the region is cut from backBuffer past its 16-pixel margin and clamped to the
      // image edges.
      snapX = offsetX + (16 + viewInsetX);
      snapY = offsetY + (16 + viewInsetY);
      snapWidth = screenWidth;
      if (snapX + snapWidth > snapshot.getWidth()) {
        snapWidth = snapshot.getWidth() - snapX;
      }
      snapHeight = screenHeight;
      if (snapY + snapHeight > snapshot.getHeight()) {
        snapHeight = snapshot.getHeight() - snapY;
      }
    } else {
      snapWidth = screenWidth;
      snapHeight = screenHeight;
      snapshot = Image.createImage(snapWidth, snapHeight);
      canvasGraphics = snapshot.getGraphics();
      int savedMode = transitionMode;
      // Mode is -1 while painting into the snapshot, which matches no transition case, and the
      // previous mode is then restored.
      transitionMode = -1;
      paintScreen();
      transitionMode = savedMode;
      canvasGraphics = null;
    }
    setSnapshot(snapshot, snapX, snapY, snapWidth, snapHeight);
    drawZoomed(screenWidth, screenHeight, 256 + 256 * transitionLevel / 8,
        0, 255);
    frameStartTime = System.currentTimeMillis();
    frameLag = 0;
  }


  private static void setSnapshot(Image img, int x, int y,
      int width, int height) {
    captureImage = img;
    captureX = x;
    captureY = y;
    captureWidth = width;
    captureHeight = height;
    capturePixels = null;
    pixelSnapshot = null;
  }


  private static void clearSnapshot() {
    captureImage = null;
    capturePixels = null;
    pixelSnapshot = null;
  }


  // Scales and rotates the captured region into pixelSnapshot with the given alpha.
  private static void drawZoomed(int outWidth, int outHeight, int scale,
      int angle, int alpha) {
    copyStride = outWidth;
    copyRows = outHeight;
    int bufW = captureWidth;
    int bufH = captureHeight;
    // Scale is fixed point with 256 meaning 1x, so the source size is the output size divided by
    // scale, rounded up. For example, an output width of 240 at scale 512 reads 120 source pixels.
    // The source region is clamped to the captured buffer, and when it is smaller it is centred in
    // it.
    int srcW = ((outWidth << 8) + scale - 1) / scale;
    int srcH = ((outHeight << 8) + scale - 1) / scale;
    int offX = 0;
    int offY = 0;
    if (srcW > bufW) {
      srcW = bufW;
    } else {
      offX = (bufW - srcW) / 2;
    }
    if (srcH > bufH) {
      srcH = bufH;
    } else {
      offY = (bufH - srcH) / 2;
    }
    // The region is only re-read from the image when its size or origin changes. capturePixels is
    // sized once to the whole captured area, which is always big enough because srcW and srcH are
    // clamped to it.
    if (capturePixels == null || srcW != pixelStride
        || srcH != pixelRows || offX != pixelOriginX
        || offY != pixelOriginY) {
      if (capturePixels == null) {
        capturePixels = new int[bufW * bufH];
      }
      int originX = pixelOriginX = offX + captureX;
      int originY = pixelOriginY = offY + captureY;
      pixelStride = srcW;
      pixelRows = srcH;
      captureImage.getRGB(capturePixels, 0, srcW, originX, originY, srcW, srcH);
    }
    int halfSrcW = srcW >> 1;
    int halfOutW = outWidth >> 1;
    // This is the 16.16 step in source pixels per output pixel, so each step moves 1/scale of a
    // source pixel in units of 1/256.
    int invScale = 65536 / scale;
    int stepV = (sinDegrees(360 - angle) << 8) * invScale >> 8;
    // The angle 450 - angle runs 90 degrees ahead of 360 - angle, giving the second axis of the
    // rotation.
    int stepU = (sinDegrees(450 - angle) << 8) * invScale >> 8;
    // The output array is reused while it is large enough, and only grows.
    if (pixelSnapshot == null
        || pixelSnapshot.length < outWidth * outHeight) {
      pixelSnapshot = new int[outWidth * outHeight];
    }
    int outIndex = 0;
    int baseU = -halfOutW * stepU;
    int baseV = -halfOutW * stepV;
    int rowU = baseU;
    int rowV = baseV;
    for (int row = outHeight - 1; row >= 0; row--) {
      int colU = baseU;
      int colV = baseV;
      for (int col = outWidth - 1; col >= 0; col--) {
        int sx;
        if ((sx = (colU - rowV >> 16)
            + halfSrcW) >= 0 && sx < srcW) {
          int sy;
          if ((sy = (rowU + colV >> 16)
              + halfSrcW) >= 0 && sy < srcH) {
            int pixel = capturePixels[sy * srcW + sx];
            int value = pixel & 16777215 | alpha << 24;
            // Pixels whose RGB equals transparentColor, and samples that fall outside the source,
            // are written as 0, which is fully transparent.
            if ((pixel & 16777215) == transparentColor) {
              value = 0;
            }
            pixelSnapshot[outIndex++] = value;
          } else {
            pixelSnapshot[outIndex++] = 0;
          }
        } else {
          pixelSnapshot[outIndex++] = 0;
        }
        colU += stepU;
        colV += stepV;
      }
      rowU += stepU;
      rowV += stepV;
    }
  }


  private static void setCameraX(int value) {
    // The early return skips recomputing every item when the value is unchanged.
    if (sceneCameraX == value) {
      return;
    }
    sceneCameraX = value;
    for (int i = 0; i < layerScrollX.length; i++) {
      layerScrollX[i] = projectToScreen(true,
          value, layerDepths[i]);
    }
  }


  private static void setCameraHeight(int value) {
    if (sceneCameraHeight == value) {
      return;
    }
    sceneCameraHeight = value;
    for (int i = 0; i < layerGroundY.length; i++) {
      layerGroundY[i] = focalLength * value / layerDepths[i];
    }
  }


  private static int projectToScreen(boolean horizontal, int value, int divisor) {
    // A divisor of 0 gives 0.
    if (divisor == 0) {
      return 0;
    }
    return (horizontal ? screenWidth : focalLength)
        * value / divisor;
  }


  private static int projectToWorld(boolean horizontal, int value, int divisor) {
    // Both directions are scaled by screenWidth.
    return value * divisor / screenWidth;
  }


  private static int roundUp16(int value) {
    // This rounds up to a multiple of 16. For example, 33 becomes 48 and 32 stays 32.
    return (value / 16 << 4) + (value % 16 > 0 ? 16 : 0);
  }


  private static void clearBuffers() {
    tileData = null;
    tileImages = null;
    backBuffer = null;
    auxBuffer = null;
    backGraphics = null;
    auxGraphics = null;
  }


  private static int lookupId(int index, int x, int y, int layer) {
    int pos;
    if (index < 0) {
      // Each entry is 3 bytes, one per layer, offset by mapDataOffset. A negative index addresses the
      // map by tile x and y, row by row.
      pos = (y * mapWidth + x) * 3 + layer;
    } else {
      pos = index * 3 + layer;
    }
    int key = pos + mapDataOffset;
    // A stored 0 becomes -1, meaning no id.
    return (mapData[key] & 255) - 1;
  }


  private static int getFlagStatus(int index, int x, int y, int layer) {
    if (tileData == null) {
      return 0;
    }
    int flagIndex;
    if ((flagIndex = lookupId(index, x, y, layer)) >= 0
        && tileData.length > flagIndex) {
      // Status 2 is returned only for a flag byte of 0. Every other case gives 0.
      switch (tileData[flagIndex] & 255) {
        case 0:
          return 2;
        default:
          return 0;
      }
    }
    return 0;
  }


  private static void markDirtyRect(int cell, int x, int y,
      int width, int height) {
    if (getObjectFlag(cell, 3) < 0) {
      return;
    }
    // All four values being -1 drops the stored rectangle instead of adding one.
    if (x == -1 && y == -1 && width == -1
        && height == -1) {
      dirtyRects[cell] = -1L;
      return;
    }
    long packed = dirtyRects[cell];
    // Positions are converted to 16-pixel tiles. For example, x 20 with width 40 covers pixels 20
    // to 59, which is tiles 1 to 3, so cellWidth is 3.
    int cellX = x / 16;
    int cellY = y / 16;
    int cellWidth =
        (x + width - 1) / 16 - cellX + 1;
    int cellHeight =
        (y + height - 1) / 16 - cellY + 1;
    // A stored value of -1 means no rectangle is stored. Otherwise the new tiles are widened to
    // the bounding box of both rectangles.
    if (packed != -1L) {
      // Merge with the rectangle already stored for this cell.
      short storedX = (short) ((packed & ~0xffffffffffffL) >> 48);
      short storedY = (short) ((packed & 0xffff00000000L) >> 32);
      short storedWidth = (short) ((packed & ~0xffffL) >> 16);
      short storedHeight = (short) (packed & 0xffffL);
      int maxX = cellX + cellWidth >= storedX + storedWidth ? cellX + cellWidth : storedX + storedWidth;
      int maxY = cellY + cellHeight >= storedY + storedHeight ? cellY + cellHeight : storedY + storedHeight;
      cellX = cellX <= storedX ? cellX : storedX;
      cellY = cellY <= storedY ? cellY : storedY;
      cellWidth = maxX - cellX;
      cellHeight = maxY - cellY;
    }
    // Pack x, y, width and height in 16-pixel tiles into one long.
    long bounds = cellX & 65535;
    bounds = (bounds << 16) + (cellY & 65535);
    bounds = (bounds << 16) + (cellWidth & 65535);
    bounds = (bounds << 16) + (cellHeight & 65535);
    dirtyRects[cell] = bounds;
    // Bit 128 of value 3 marks the cell as already queued, so it enters dirtyObjects at most once.
    // The list grows by 10 entries when it is full.
    objectDrawn[cell] = false;
    if ((getObjectValue(cell, 3) & 128) == 0) {
      setObjectValue(cell, 3,
          getObjectValue(cell, 3) | 128);
      if (dirtyObjects.length <= dirtyCount) {
        int[] previous = dirtyObjects;
        int newLength = dirtyCount + 10;
        int[] grown = new int[newLength];
        System.arraycopy(previous, 0, grown, 0, min(previous.length, newLength));
        dirtyObjects = grown;
      }
      dirtyObjects[dirtyCount++] = cell;
    }
  }


  private static void markObjectDirty(int cell) {
    markDirtyRect(cell,
        getObjectValue(cell, 6),
        getObjectValue(cell, 7),
        getObjectValue(cell, 8),
        getObjectValue(cell, 9));
  }


    // Intersection of two rectangles given as {x, y, w, h}; all zero when they do not overlap
    private static int[] intersectRect(int[] first, int[] second) {
        int[] result = new int[4];
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        if (first[2] > 0 && second[2] > 0 && first[3] > 0 && second[3] > 0) {
            if (first[0] + first[2] <= second[0]) {
                return result;
            }
            if (second[0] + second[2] <= first[0]) {
                return result;
            }
            if (first[1] + first[3] <= second[1]) {
                return result;
            }
            if (second[1] + second[3] <= first[1]) {
                return result;
            }
            // For example, {0,0,10,10} and {4,2,10,3} give x 4 and y 2. The width 10-4 = 6 fits
            // both rectangles, and the height 8 is clamped to 3.
            result[0] = first[0] > second[0] ? first[0] : second[0];
            result[1] = first[1] > second[1] ? first[1] : second[1];
            result[2] = first[0] < second[0] ? first[0] + first[2] - second[0] : second[0] + second[2] - first[0];
            if (result[2] > first[2]) {
                result[2] = first[2];
            }
            if (result[2] > second[2]) {
                result[2] = second[2];
            }
            result[3] = first[1] < second[1] ? first[1] + first[3] - second[1] : second[1] + second[3] - first[1];
            if (result[3] > first[3]) {
                result[3] = first[3];
            }
            if (result[3] > second[3]) {
                result[3] = second[3];
            }
            return result;
        }
        return result;
    }


    private static void drawRegion(int tileX, int tileY, int cols, int rows, int screenX, int screenY,
            boolean drawEffects) {
        // This overload always passes drawEffects as true, draws the top layer and skips no
        // object.
        drawRegion(tileX, tileY, cols, rows, screenX, screenY, true, false, -1);
    }


    /**
     * Draws a cols x rows block of cells, starting at cell (tileX, tileY), at buffer position
     * (screenX, screenY). The order is the animated effect inside the visible map rectangles, then
     * the base, middle and top layers, then the objects the area touches. The cellDrawFlags bits record
     * what each cell already has.
     */
    private static void drawRegion(int tileX, int tileY, int cols, int rows, int screenX, int screenY,
            boolean drawEffects, boolean skipTopLayer, int skipObject) {
        int[] visible;
        if ((visible = intersectRect(new int[]{0, 0, backBufferWidth, backBufferHeight},
                new int[]{screenX, screenY, cols << 4, rows << 4}))[2] > 0 && visible[3] > 0) {
            // A region that starts off the buffer skips the hidden cells. For example, with
            // screenX -32 and the visible left at 0, drawing begins at tileX + 2.
            int firstCol = tileX - (screenX - visible[0]) / 16;
            int firstRow = tileY - (screenY - visible[1]) / 16;
            int left = visible[0];
            int top = visible[1];
            // Only whole 16-pixel cells are counted, so a partly visible cell is dropped.
            int colCount = visible[2] / 16;
            int rowCount = visible[3] / 16;
            Graphics g;
            (g = backGraphics).setColor(-16777216);
            int[] lookup = tileOffsets;
            if (drawEffects && tileAnimEffect != -1) {
                // The effect pass clips to the area and puts the caller's clip back afterwards.
                int[] savedClip = saveClipState(backGraphics);
                setClipAndSave(backGraphics, left, top, colCount << 4, rowCount << 4);
                int lastRect = visibleRectCount - 1;
                for (int r = 0; r <= lastRect; r++) {
                    int rectX = visibleRects[r << 2];
                    int rectY = visibleRects[(r << 2) + 1];
                    int rectW = visibleRects[(r << 2) + 2];
                    int rectH = visibleRects[(r << 2) + 3];
                    int[] overlap;
                    if ((overlap = intersectRect(new int[]{rectX, rectY, rectW, rectH},
                            new int[]{firstCol, firstRow, colCount, rowCount}))[2] > 0 && overlap[3] > 0) {
                        int ox = overlap[0];
                        int oy = overlap[1];
                        int ow = overlap[2];
                        int oh = overlap[3];
                        int drawX = left + ((ox - firstCol) << 4);
                        int drawY = top + ((oy - firstRow) << 4);
                        int shiftX = 0;
                        int shiftXAlt = 0;
                        int shiftY = 0;
                        int direction = 0;
                        // Offsets of the animated effect for the current frame
                        switch (tileAnimEffect) {
                            case 0:
                                // The shift steps down from 15 to 0, one pixel per frame, over a
                                // 16-frame cycle.
                                shiftY = 15 - tileAnimFrame % 16;
                                break;
                            case 1:
                                {
                                    int phase;
                                    // Over a 48-frame cycle, frames 0-15 sweep the shift twice at
                                    // double speed (phase 3 gives 15-6 = 9). Frames 24-39 sweep it
                                    // once from 0 up to 15. All other frames leave it at 0.
                                    if ((phase = tileAnimFrame % 48) < 16) {
                                        shiftX = 15 - phase * 2 % 16;
                                        break;
                                    }
                                    if (phase >= 24 && phase < 40) {
                                        shiftX = phase - 24;
                                    }
                                    break;
                                }
                            case 2:
                                // This works like type 0 but moves one pixel every 4 frames, so
                                // the cycle lasts 64 frames.
                                shiftY = 15 - (tileAnimFrame >> 2) % 16;
                                break;
                            case 3:
                                {
                                    shiftY = 0;
                                    // The phase runs 0..23 at 3/5 of the frame rate. Phases 0-7
                                    // ramp up, 8-12 hold at 8 and 13-19 ramp down; from 13 on the
                                    // direction flips. For example, phase 15 gives amount 5 and
                                    // shiftX 3, while altAmount (24-15)*2/3 = 6 gives shiftXAlt 4.
                                    int phase = tileAnimFrame * 3 / 5 % 24;
                                    int amount = 0;
                                    if (phase < 8) {
                                        amount = phase;
                                        direction = -1;
                                    } else if (phase <= 12) {
                                        amount = 8;
                                        direction = -1;
                                    } else {
                                        if (phase < 20) {
                                            amount = 20 - phase;
                                        }
                                        direction = 1;
                                    }
                                    int altAmount;
                                    if (direction == -1) {
                                        altAmount = (phase << 1) / 3;
                                    } else {
                                        altAmount = (24 - phase << 1) / 3;
                                    }
                                    shiftX = amount * 3 / 4;
                                    shiftXAlt = altAmount * 3 / 4;
                                    break;
                                }
                            default:
                                break;
                        }
                        int tile;
                        // A single tile, taken from the overlap's first cell, is used for every
                        // cell of the overlap. Nothing is drawn for the overlap when that index is
                        // negative.
                        if ((tile = lookupId(mapWidth * oy + ox, -1, -1, 0)) >= 0) {
                            // Lookup entries pack the image index in the high 16 bits and a
                            // horizontal offset into that image in the low 16 bits. The image is
                            // drawn offset pixels to the left, so the wanted 16-pixel slice lands
                            // on the cell.
                            Image image = tileImages[lookup[tile] >>> 16];
                            int imageOffset = lookup[tile] & 0xffff;
                            int row = 0;
                            // Rows start shiftY pixels above the cell. The first row's clip is
                            // moved down by shiftY so nothing is painted above the area.
                            int rowY = drawY - shiftY;
                            while (row < oh) {
                                int clipY = rowY;
                                int clipH = 16;
                                if (row == 0) {
                                    clipY += shiftY;
                                    clipH = 16 - shiftY;
                                } else if (row == oh - 1 && tileAnimEffect == 2) {
                                    clipH = shiftY;
                                }
                                int col = 0;
                                int colX = drawX - shiftX;
                                while (col < ow) {
                                    cell: {
                                        if ((cellDrawFlags[ox + col][oy + row] & 1) == 0) {
                                            // When skipObject is given, cells under another
                                            // object are left out. That object must have bit 1
                                            // clear and bit 8 set in value 2, and not be linked to
                                            // skipObject.
                                            if (skipObject != -1) {
                                                short[] order = drawList;
                                                int covered = 0;
                                                for (int k = 0; k < drawListCount; k++) {
                                                    int objFlags;
                                                    if (skipObject != order[k]
                                                            && ((objFlags = getObjectFlag(order[k], 2)) & 1) == 0
                                                            && (objFlags & 8) != 0
                                                            && objectCoversCell(order[k], col + ox, row + oy)
                                                            && !comesBefore(skipObject, order[k])) {
                                                        covered = 1;
                                                        break;
                                                    }
                                                }
                                                if (covered != 0) {
                                                    break cell;
                                                }
                                            }
                                            int clipX = colX;
                                            int clipW = 16;
                                            if (col == 0) {
                                                clipX += shiftX;
                                                clipW = 16 - shiftX;
                                            } else if (col == ow) {
                                                clipW = shiftX;
                                            }
                                            // Plain assignment rather than |= marks the base layer
                                            // done and clears bits 2 and 4, so the layer loop
                                            // below still draws the middle and top layers of this
                                            // cell over the effect.
                                            cellDrawFlags[ox + col][oy + row] = 1;
                                            if (tileAnimEffect == 2) {
                                                // The background from lookup entry 180 is drawn
                                                // twice, 16 pixels apart, so the scrolled copy
                                                // covers the whole cell. The overlay is then drawn
                                                // unshifted at the cell's real top (rowY + shiftY).
                                                intersectClip(backGraphics, clipX, rowY + shiftY, clipW, 16);
                                                backGraphics.drawImage(tileImages[lookup[180] >>> 16],
                                                        colX - (lookup[180] & 0xffff), rowY, 0);
                                                backGraphics.drawImage(tileImages[lookup[180] >>> 16],
                                                        colX - (lookup[180] & 0xffff), rowY + 16, 0);
                                                int overlay;
                                                if ((overlay = lookupId(-1, ox + col, oy + row, 0)) >= 0) {
                                                    int imageIndex = lookup[overlay] >>> 16;
                                                    int offset = lookup[overlay] & 0xffff;
                                                    Image overlayImage = tileImages[imageIndex];
                                                    backGraphics.drawImage(overlayImage, colX - offset, rowY + shiftY, 0);
                                                }
                                            } else if (tileAnimEffect == 0) {
                                                intersectClip(backGraphics, clipX, rowY + shiftY, clipW, 16);
                                                backGraphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                backGraphics.drawImage(image, colX - imageOffset, rowY + 16, 0);
                                            } else if (tileAnimEffect == 1) {
                                                // The two clipped draws together fill exactly one
                                                // 16x16 cell: the tile is shown shifted left by
                                                // shiftX pixels, and its left strip reappears on the
                                                // right. For example, shiftX 5 shows 11 columns from
                                                // the first copy and 5 from the copy at colX + 16.
                                                intersectClip(backGraphics, colX + shiftX, clipY, 16 - shiftX, clipH);
                                                backGraphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                intersectClip(backGraphics, colX + 16, clipY, shiftX, clipH);
                                                backGraphics.drawImage(image, colX + 16 - imageOffset, rowY, 0);
                                            } else if (tileAnimEffect == 3) {
                                                int savedX = 0;
                                                int savedShift = 0;
                                                // Checkerboard cells move opposite to the others
                                                if ((ox + col) % 2 == 0 && (oy + row) % 2 == 0
                                                        || (ox + col) % 2 == 1 && (oy + row) % 2 == 1) {
                                                    if (direction == 1) {
                                                        savedShift = shiftX;
                                                        savedX = colX;
                                                        // cellLeft is the cell's true left edge (colX +
                                                        // shiftX). Rebuilding colX from it keeps the clip
                                                        // window on the cell while this cell uses shiftXAlt
                                                        // instead of shiftX.
                                                        int cellLeft = colX + shiftX;
                                                        shiftX = shiftXAlt;
                                                        colX = cellLeft - shiftX;
                                                    }
                                                } else if (direction == -1) {
                                                    savedShift = shiftX;
                                                    savedX = colX;
                                                    int cellLeft = colX + shiftX;
                                                    shiftX = shiftXAlt;
                                                    colX = cellLeft - shiftX;
                                                }
                                                intersectClip(backGraphics, colX + shiftX, clipY, 16 - shiftX, clipH);
                                                backGraphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                intersectClip(backGraphics, colX + 16, clipY, shiftX, clipH);
                                                backGraphics.drawImage(image, colX + 16 - imageOffset, rowY, 0);
                                                // shiftX and colX are shared by every cell in the
                                                // row, so the swapped values must be put back before
                                                // the next cell.
                                                if ((ox + col) % 2 == 0 && (oy + row) % 2 == 0
                                                        || (ox + col) % 2 == 1 && (oy + row) % 2 == 1) {
                                                    if (direction == 1) {
                                                        shiftX = savedShift;
                                                        colX = savedX;
                                                    }
                                                } else if (direction == -1) {
                                                    shiftX = savedShift;
                                                    colX = savedX;
                                                }
                                            }
                                        }
                                    }
                                    col++;
                                    colX += 16;
                                }
                                row++;
                                rowY += 16;
                            }
                        }
                    }
                }
                restoreClip(backGraphics, savedClip);
            }
            for (int row = firstRow; row < firstRow + rowCount; row++) {
                int cellIndex = mapWidth * row + firstCol;
                int y = top + ((row - firstRow) << 4);
                int x = left;
                int clipTop = 0;
                if (0 > y) {
                    clipTop = y;
                }
                int col = firstCol;
                while (col < firstCol + colCount) {
                    int clipLeft = 0;
                    if (0 > x) {
                        clipLeft = x;
                    }
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                        // Without effects, only the top layer (2) is drawn.
                        layers: for (int layer = drawEffects ? 0 : 2; layer < 3; layer++) {
                            // Skip layers already drawn in this cell
                            switch (layer) {
                                case 0:
                                    if ((cellDrawFlags[col][row] & 1) != 0) {
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if ((cellDrawFlags[col][row] & 2) != 0) {
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if ((cellDrawFlags[col][row] & 4) == 0) {
                                        break;
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            if (!skipTopLayer || layer != 2) {
                                if (layer == 0) {
                                    int rectIdx = 0;
                                    int inRect;
                                    while (true) {
                                        if (rectIdx >= visibleRectCount) {
                                            inRect = 0;
                                            break;
                                        }
                                        // visibleRectIndices maps each visible slot back to its rectangle
                                        // in mapAnimRects. The base layer is left out of cells inside
                                        // any visible rectangle, because the effect pass owns
                                        // those cells.
                                        int base = visibleRectIndices[rectIdx] << 2;
                                        if (rectOverlaps(col, row, 1, 1, mapAnimRects[activeMap][base++],
                                                mapAnimRects[activeMap][base++], mapAnimRects[activeMap][base++],
                                                mapAnimRects[activeMap][base])) {
                                            inRect = 1;
                                            break;
                                        }
                                        rectIdx++;
                                    }
                                    if (inRect != 0) {
                                        continue;
                                    }
                                }
                                // This skips any layer of a cell covered by another object that is
                                // not linked to skipObject.
                                if (drawEffects && skipTopLayer && skipObject != -1) {
                                    short[] order = drawList;
                                    for (int k = 0; k < drawListCount; k++) {
                                        int objFlags;
                                        if (skipObject != order[k] && ((objFlags = getObjectFlag(order[k], 2)) & 1) == 0
                                                && (objFlags & 8) != 0 && objectCoversCell(order[k], col, row)
                                                && !comesBefore(skipObject, order[k])) {
                                            continue layers;
                                        }
                                    }
                                }
                                // This skips the top layer where an object on the active map that
                                // is linked to skipObject covers the cell.
                                if (!skipTopLayer && skipObject != -1 && layer == 2) {
                                    short[] order = drawList;
                                    for (int k = 0; k < drawListCount; k++) {
                                        short obj = order[k];
                                        int objFlags;
                                        if (skipObject != obj && ((objFlags = getObjectFlag(obj, 2)) & 1) == 0
                                                && (objFlags & 8) != 0 && getObjectFlag(obj, 1) == activeMap
                                                && objectCoversCell(obj, col, row) && comesBefore(skipObject, obj)) {
                                            continue layers;
                                        }
                                    }
                                }
                                // With no skipped object, the top layer is left out under every
                                // visible object on the active map whose value 3 is non-negative.
                                if (drawEffects && layer == 2 && skipObject == -1) {
                                    short[] order = drawList;
                                    for (int k = 0; k < drawListCount; k++) {
                                        short obj;
                                        int objFlags;
                                        if ((obj = order[k]) != -1 && obj != -2 && entities[obj] != null
                                                && ((objFlags = getObjectFlag(obj, 2)) & 1) == 0 && (objFlags & 8) != 0
                                                && getObjectFlag(obj, 3) >= 0 && getObjectFlag(obj, 1) == activeMap
                                                && objectCoversCell(obj, col, row)) {
                                            continue layers;
                                        }
                                    }
                                }
                                int tile = lookupId(cellIndex, col, row, layer);
                                // Only an index of -1 on the base layer paints the cell black. Any
                                // other negative index draws nothing and leaves the flag unset.
                                if (layer == 0 && tile == -1) {
                                    cellDrawFlags[col][row] |= 1;
                                    // intersectClip intersects with the current clip, so the clip is
                                    // widened to the whole buffer first. Otherwise each cell would
                                    // be clipped by the previous cell's 16x16 window.
                                    setClipAndSave(g, clipLeft, clipTop, backBufferWidth - clipLeft, backBufferHeight - clipTop);
                                    intersectClip(g, x, y, 16, 16);
                                    g.setColor(0);
                                    g.fillRect(x, y, 16, 16);
                                } else if (tile >= 0) {
                                    int imageIndex = lookup[tile] >>> 16;
                                    int offset = lookup[tile] & 0xffff;
                                    setClipAndSave(g, clipLeft, clipTop, backBufferWidth - clipLeft, backBufferHeight - clipTop);
                                    intersectClip(g, x, y, 16, 16);
                                    switch (layer) {
                                        case 0:
                                            cellDrawFlags[col][row] |= 1;
                                            break;
                                        case 1:
                                            cellDrawFlags[col][row] |= 2;
                                            break;
                                        case 2:
                                            cellDrawFlags[col][row] |= 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    g.drawImage(tileImages[imageIndex], x - offset, y, 20);
                                }
                            }
                        }
                    }
                    col++;
                    x += 16;
                    cellIndex++;
                }
            }
            if (drawEffects && !skipTopLayer) {
                short[] order = drawList;
                int areaX = drawOriginX + left;
                int areaY = drawOriginY + top;
                int areaW = colCount << 4;
                int areaH = rowCount << 4;
                int count = drawListCount;
                for (int k = 0; k < count; k++) {
                    if (skipObject != order[k] && order[k] != -1) {
                        short[] sprite = entities[order[k]];
                        // Sprite layout: sprite[0] is the index of the current frame record, and a
                        // value of -1 there hides the object. Entries frame+6 .. frame+9 hold the
                        // frame box x, y, w, h in world pixels.
                        if (objectDrawn[order[k]] && sprite != null && sprite.length > 0 && sprite[sprite[0]] != -1) {
                            short frame = sprite[0];
                            short spriteX = sprite[frame + 6];
                            short spriteY = sprite[frame + 7];
                            short spriteW = sprite[frame + 8];
                            short spriteH = sprite[frame + 9];
                            int right = roundUp16(spriteX + spriteW);
                            int bottom = roundUp16(spriteY + spriteH);
                            // The left and top are rounded down to a 16-pixel boundary, so x 37
                            // becomes 32.
                            int cellX = spriteX / 16 << 4;
                            int cellY = spriteY / 16 << 4;
                            int width = right - cellX;
                            int height = bottom - cellY;
                            // The area is in world pixels (the camera plus the buffer position).
                            // The object's cell-aligned box is widened by one pixel on each side
                            // before the test.
                            if (rectOverlaps(areaX, areaY, areaW, areaH, cellX - 1, cellY - 1, width + 2, height + 2)) {
                                markDirtyRect(order[k], cellX, cellY, width, height);
                            }
                        }
                    }
                }
            }
            setClipRect(g, 0, 0, backBufferWidth, backBufferHeight);
        }
    }


    /**
     * True when the current frame box overlaps the cell's 16x16 pixel square, so cell (2,3) is
     * tested as 32,48,16,16. Objects with no sprite data, or with a frame entry of -1, never cover
     * a cell.
     */
    private static boolean objectCoversCell(int object, int cellX, int cellY) {
        short[] sprite;
        if ((sprite = entities[object]) == null || sprite.length == 0) {
            return false;
        }
        short frame = sprite[0];
        if (sprite[frame] != -1 && rectOverlaps(cellX << 4, cellY << 4, 16, 16,
                sprite[frame + 6], sprite[frame + 7], sprite[frame + 8], sprite[frame + 9])) {
            return true;
        }
        return false;
    }


    private static void clearAllFlags() {
        for (int i = 0; i < cellDrawFlags.length; i++) {
            // Every column is assumed to be as long as column 0.
            for (int j = 0; j < cellDrawFlags[0].length; j++) {
                cellDrawFlags[i][j] = 0;
            }
        }
    }


    private static void clearFlagsInRect(int x, int y, int w, int h) {
        // Calculate intersection with field bounds
        int[] fieldRect = new int[]{0, 0, mapWidth, mapHeight};
        int[] clearRect = new int[]{x, y, w, h};
        // The rectangle is in cells and indexes cellDrawFlags as [x][y]; parts outside the field are
        // ignored.
        int[] overlap = intersectRect(fieldRect, clearRect);
        
        // Early return if no intersection
        if (overlap[2] <= 0 || overlap[3] <= 0) return;
        
        // Clear all cell flags in the intersection area
        for (int i = overlap[0]; i < overlap[0] + overlap[2]; i++)
            for (int j = overlap[1]; j < overlap[1] + overlap[3]; j++)
                cellDrawFlags[i][j] = 0;
    }


    // Collects the rectangles of the active map that lie within the camera view, in cells
    private static void updateVisibleRects() {
        visibleRectCount = 0;
        int length = mapAnimRects[activeMap].length;
        // The buffers are reallocated only when the active map's rectangle count changes;
        // otherwise they are reused.
        if (visibleRectIndices == null || visibleRectIndices.length != length / 4) {
            visibleRectIndices = new byte[length / 4];
            visibleRects = new int[length];
        }
        int pos = 0;
        while (pos < length) {
            byte rectX = mapAnimRects[activeMap][pos++];
            byte rectY = mapAnimRects[activeMap][pos++];
            byte rectW = mapAnimRects[activeMap][pos++];
            byte rectH = mapAnimRects[activeMap][pos++];
            int[] rect = new int[4];
            rect[0] = rectX << 4;
            rect[1] = rectY << 4;
            rect[2] = rectW << 4;
            rect[3] = rectH << 4;
            int[] overlap;
            // For example, rectangle cells (2,1,5,4) become pixels (32,16,80,64). Against a
            // 128x128 view at camera (48,0) the overlap is (48,16,64,64), which is stored as cells
            // (3,1,4,4).
            if ((overlap = intersectRect(rect, new int[]{drawOriginX, drawOriginY, backBufferWidth, backBufferHeight}))[2] > 0
                    && overlap[3] > 0) {
                // Dividing by 16 truncates, so a view edge that is not aligned to a cell drops the
                // partial cell.
                visibleRects[visibleRectCount << 2] = overlap[0] / 16;
                visibleRects[(visibleRectCount << 2) + 1] = overlap[1] / 16;
                visibleRects[(visibleRectCount << 2) + 2] = overlap[2] / 16;
                visibleRects[(visibleRectCount << 2) + 3] = overlap[3] / 16;
                // Rectangle numbers are stored as bytes, so they must stay below 128 to read back
                // unchanged.
                visibleRectIndices[visibleRectCount] = (byte) ((pos - 4) / 4);
                visibleRectCount++;
            }
        }
    }


    private static void renderFrame(int elapsed) {
        Graphics target = backGraphics;
        if (copyAreaUntested) {
            copyAreaUntested = false;
            // Copies a black pixel over an overlapping area: if white is left behind,
            // copyArea cannot scroll in place and a second buffer is needed.
            Image image = Image.createImage(3, 1);
            Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 3, 1);
            graphics.setColor(0);
            graphics.fillRect(1, 0, 2, 1);
            graphics.copyArea(0, 0, 2, 1, 1, 0, 20);
            // If the pixel is never read it stays -1, so (pixel & 0xffffff) is non-zero and double
            // buffering is chosen.
            int pixel = -1;
            if (screenWidth == 0 || image.getWidth() < screenWidth || image.getHeight() < screenHeight) {
                int[] rgb = new int[1];
                // Reads the rightmost pixel. A correct overlapping copy moves the black pixel at
                // x=1 into x=2. A copy that runs pixel by pixel from the left spreads white into
                // x=1 and then into x=2.
                image.getRGB(rgb, 0, 1, image.getWidth() - 1, 0, 1, 1);
                pixel = rgb[0];
            }
            hasAuxBuffer = (pixel & 0xffffff) != 0;
        }
        Graphics auxTarget = auxGraphics;
        int reloadTiles = tileImages == null ? 1 : 0;
        int rebuildBuffers = backBuffer == null ? 1 : 0;
        if (hasAuxBuffer) {
            rebuildBuffers |= auxBuffer == null ? 1 : 0;
        }
        if (rebuildBuffers != 0 || rebuildPending || reloadTiles != 0) {
            if (reloadTiles != 0) {
                tileImageUsed = null;
                openChunkFile("/tiles.bin");
                tileData = loadBytes(null, 0);
                int reopen = 0;
                String name = chunkName;
                if (chunkStream == null || chunkPos == -1 || !name.equals(chunkName)) {
                    openChunkFile(name);
                    reopen = 1;
                }
                int chunkCount = chunkOffsets.length - 1;
                if (reopen != 0) {
                    closeChunkFile();
                }
                // Image chunks start at index 1: tile t is loaded from chunk t + 1, so chunk 0
                // holds no tile image.
                tileImages = new Image[chunkCount - 1];
                int lookupSize;
                if (tileOffsets == null && (lookupSize = tileImages.length * 10) > 0) {
                    tileOffsets = new int[lookupSize];
                    for (int k = 0; k < lookupSize; k++) {
                        // Ten entries per tile image, each 16 pixels further on. Example: k = 23
                        // gives image 2 and offset 48, that is (2 << 16) + 48.
                        tileOffsets[k] = (k / 10 << 16) + (k % 10 << 4);
                    }
                }
                loadPalette(mapTheme);
                for (int tile = 0; tile < tileImages.length; tile++) {
                    // The usage table is built once, on the first pass, because it was cleared
                    // above.
                    if (tileImageUsed == null) {
                        // Marks every tile image that the map actually uses.
                        tileImageUsed = new boolean[tileImages.length];
                        for (int k = 0; k < tileImages.length; k++) {
                            tileImageUsed[k] = false;
                        }
                        for (int x = 0; x < mapWidth; x++) {
                            for (int y = 0; y < mapHeight; y++) {
                                for (int layer = 0; layer < 3; layer++) {
                                    int index;
                                    if ((index = lookupId(-1, x, y, layer)) >= 0) {
                                        tileImageUsed[tileOffsets[index] >>> 16] = true;
                                    }
                                }
                            }
                        }
                    }
                    if (tileImageUsed[tile]) {
                        if (tile < 5) {
                            tileImages[tile] = loadImage(null, tile + 1, 32, mapTheme);
                        } else {
                            tileImages[tile] = loadImage(null, tile + 1, 0, -1);
                        }
                    }
                }
                closeChunkFile();
                paletteData = null;
            }
            screenClearPending = true;
            if (rebuildBuffers != 0) {
                // The old buffers are released before the new ones are allocated, so both sets
                // never need to be held at once.
                backBuffer = null;
                backGraphics = null;
                auxBuffer = null;
                auxGraphics = null;
                collectGarbage();
                collectGarbage();
                // The buffer is one 16-pixel tile larger than the view on every side. This matches
                // drawOriginX = snappedCameraX - 16.
                backBuffer = Image.createImage(tiledScreenWidth + 32, tiledScreenHeight + 32);
                target = backGraphics = backBuffer.getGraphics();
                backBufferWidth = backBuffer.getWidth();
                backBufferHeight = backBuffer.getHeight();
                if (hasAuxBuffer) {
                    auxBuffer = Image.createImage(backBufferWidth, backBufferHeight);
                    auxTarget = auxGraphics = auxBuffer.getGraphics();
                    spriteOffsets = new int[1];
                }
            }
            target.setColor(0);
            target.setClip(0, 0, backBufferWidth, backBufferHeight);
            target.fillRect(0, 0, backBufferWidth, backBufferHeight);
            rebuildPending = false;
            // Snaps down to the tile grid: cameraPosX 37 gives 32.
            snappedCameraX = cameraPosX / 16 << 4;
            snappedCameraY = cameraPosY / 16 << 4;
            scrollX = max(0, backBufferWidth - mapPixelWidth >> 1);
            scrollY = max(0, backBufferHeight - mapPixelHeight >> 1);
            mapOffsetX = max(0, screenWidth - mapPixelWidth >> 1);
            mapOffsetY = max(0, screenHeight - mapPixelHeight >> 1);
            viewInsetX = mapOffsetX == 0 ? tiledScreenWidth - screenWidth >> 1 : 0;
            viewInsetY = mapOffsetY == 0 ? tiledScreenHeight - screenHeight >> 1 : 0;
            drawOriginX = snappedCameraX - 16;
            drawOriginY = snappedCameraY - 16;
            if (scrollX > 16) {
                scrollX -= 16;
            } else {
                scrollX = 0;
            }
            if (scrollY > 16) {
                scrollY -= 16;
            } else {
                scrollY = 0;
            }
            // When no centring offset remains, the buffer's surplus over screen plus margin is
            // split evenly. Example: 272 - 176 - 32 = 64 gives -32.
            if (scrollX == 0 && backBufferWidth - screenWidth > 32) {
                scrollX = -(backBufferWidth - screenWidth - 32) >> 1;
            }
            if (scrollY == 0 && backBufferHeight - screenHeight > 32) {
                scrollY = -(backBufferHeight - screenHeight - 32) >> 1;
            }
            buildDrawOrder();
            clearAllFlags();
            updateVisibleRects();
            // Times a full redraw to decide whether the device counts as fast.
            long start = System.currentTimeMillis();
            drawRegion(mapWidth > screenColumns ? cameraPosX / 16 - 1 : -1, mapHeight > screenRows ? cameraPosY / 16 - 1 : -1,
                    screenColumns + 2, screenRows + 2, 0, 0, true);
            Thread.yield();
            long duration = System.currentTimeMillis() - start;
            // Only a call with elapsed == -1 updates fastDevice. Such a call also skips the camera
            // movement below.
            if (elapsed == -1) {
                // A full redraw, including the yield, under 130 ms counts as fast.
                fastDevice = duration < 130L;
                wrapScroll = false;
            }
            if (hasAuxBuffer) {
                // Copies the freshly drawn map so both buffers start with identical content.
                auxTarget.drawImage(backBuffer, 0, 0, 20);
            }
        }
        drawOriginX = snappedCameraX - 16;
        drawOriginY = snappedCameraY - 16;
        mapScrolled = false;
        clearAllFlags();
        // Elapsed time builds up until a phase is due. Example: tileAnimInterval 100 and 250 ms build-up
        // advance tileAnimFrame by 2 and keep 50. tileAnimInterval must not be zero.
        if ((tileAnimElapsed += elapsed) >= tileAnimInterval) {
            tileAnimFrame += tileAnimElapsed / tileAnimInterval;
            tileAnimElapsed %= tileAnimInterval;
            for (int k = 0; k < visibleRectCount; k++) {
                // Each animation record is 4 bytes: x, y, width and height in tiles.
                int pos = visibleRectIndices[k] << 2;
                byte x = mapAnimRects[activeMap][pos++];
                byte y = mapAnimRects[activeMap][pos++];
                byte w = mapAnimRects[activeMap][pos++];
                byte h = mapAnimRects[activeMap][pos];
                drawRegion(x, y, w, h, (x << 4) - drawOriginX, (y << 4) - drawOriginY, true);
            }
        }
        if (elapsed != -1) {
            System.currentTimeMillis();
            cameraStepBudget -= min(elapsed, 50);
            int steps = maxCameraSteps;
            int distX;
            if ((distX = cameraGoalX - cameraPosX) < 0) {
                distX = -distX;
            }
            int distY;
            if ((distY = cameraGoalY - cameraPosY) < 0) {
                distY = -distY;
            }
            // Far jumps are covered in more steps at once.
            if (distX > screenWidth || distY > screenHeight) {
                steps = 16;
                // A debt of -160 repaid 10 per step allows exactly 16 steps this frame (-160 + 16
                // * 10 = 0).
                cameraStepBudget = -160;
            }
            int stepSize = 2 * stepCount(elapsed, 60, 4);
            // Each step repays 10 of the movement debt. Stepping stops once the debt is cleared or
            // the step count runs out.
            while (cameraStepBudget < 0 && steps-- > 0) {
                cameraStepBudget += 10;
                if (cameraPosX == cameraGoalX && cameraPosY == cameraGoalY) {
                    // At the target the budget is reset, so no debt builds up while the camera is
                    // idle.
                    cameraStepBudget = 10;
                    break;
                }
                if (cameraPosX < cameraGoalX) {
                    cameraPosX += stepSize;
                    // Backs off any overshoot so the camera lands exactly on the target and never
                    // oscillates around it.
                    while (cameraPosX > cameraGoalX) {
                        cameraPosX--;
                    }
                } else if (cameraPosX > cameraGoalX) {
                    cameraPosX -= stepSize;
                    while (cameraPosX < cameraGoalX) {
                        cameraPosX++;
                    }
                }
                if (cameraPosY < cameraGoalY) {
                    cameraPosY += stepSize;
                    while (cameraPosY > cameraGoalY) {
                        cameraPosY--;
                    }
                    continue;
                }
                if (cameraPosY > cameraGoalY) {
                    cameraPosY -= stepSize;
                    while (cameraPosY < cameraGoalY) {
                        cameraPosY++;
                    }
                }
            }
            // The difference between the old and new snapped origins. Example: snappedCameraX 32 and
            // cameraPosX 50 give a new origin of 48, so shiftX = -16 and the image moves one tile left.
            int shiftX = snappedCameraX - (cameraPosX / 16 << 4);
            int shiftY = snappedCameraY - (cameraPosY / 16 << 4);
            if (shiftX != 0 || shiftY != 0) {
                if (hasAuxBuffer) {
                    // Swaps the buffers and draws the old frame shifted into the new one.
                    Image previousImage = backBuffer;
                    Graphics previousGraphics = backGraphics;
                    backBuffer = auxBuffer;
                    Graphics graphics = backGraphics = auxGraphics;
                    auxBuffer = previousImage;
                    auxGraphics = previousGraphics;
                    setClipRect(graphics, 0, 0, backBufferWidth, backBufferHeight);
                    graphics.translate(previousGraphics.getTranslateX() - graphics.getTranslateX(),
                            previousGraphics.getTranslateY() - graphics.getTranslateY());
                    graphics.drawImage(auxBuffer, shiftX - graphics.getTranslateX(),
                            shiftY - graphics.getTranslateY(), 20);
                    if (transitionMode == 4) {
                        captureScreen();
                    }
                } else {
                    backGraphics.copyArea(0, 0, backBufferWidth, backBufferHeight,
                            shiftX - backGraphics.getTranslateX(), shiftY - backGraphics.getTranslateY(), 20);
                }
                int startCol = cameraPosX / 16 - 1;
                int startRow = cameraPosY / 16 - 1;
                int offsetX = cameraPosX % 16;
                int offsetY = cameraPosY % 16;
                int cols = screenColumns + 2;
                if (offsetX > 0) {
                    cols++;
                }
                int rows = screenRows + 2;
                if (offsetY > 0) {
                    rows++;
                }
                int drawX = 0;
                int drawY = 0;
                snappedCameraX = cameraPosX / 16 << 4;
                snappedCameraY = cameraPosY / 16 << 4;
                drawOriginX = snappedCameraX - 16;
                drawOriginY = snappedCameraY - 16;
                buildDrawOrder();
                // Redraws the rows uncovered by the vertical shift.
                if (shiftY != 0) {
                    int dist = shiftY;
                    if (shiftY < 0) {
                        dist = -dist;
                    }
                    // Rounds up to whole tiles: a 20-pixel shift needs 2 new rows.
                    int newRows = (dist + 16 - 1) / 16;
                    if (shiftY < 0) {
                        // For a negative shift the camera moved down, so the fresh rows go at the
                        // bottom of the buffer. Otherwise they start at row 0, one tile above the
                        // camera.
                        startRow = (snappedCameraY + cameraHeight + shiftY + 16) / 16;
                        drawY = backBufferHeight + shiftY;
                    } else if (shiftY < -16) {
                        drawY = -16;
                        startRow = (cameraPosY - 16) / 16;
                    }
                    clearFlagsInRect(startCol, startRow, cols, newRows);
                    drawRegion(startCol, startRow, cols, newRows, 0, drawY, true);
                    mapScrolled = true;
                }
                // Redraws the columns uncovered by the horizontal shift.
                if (shiftX != 0) {
                    int dist = shiftX;
                    if (shiftX < 0) {
                        dist = -dist;
                    }
                    int newCols = (dist + 16 - 1) / 16;
                    // Uncovered columns are drawn across every buffer row, so the corner already
                    // drawn by the row pass is drawn again.
                    int row = cameraPosY / 16 - 1;
                    if (shiftX < 0) {
                        drawX = backBufferWidth + shiftX;
                        startCol = (snappedCameraX + cameraWidth + shiftX + 16) / 16;
                    } else if (shiftX < -16) {
                        drawX = -16;
                        startCol = (cameraPosX - 16) / 16;
                    }
                    clearFlagsInRect(startCol, row, newCols, rows);
                    drawRegion(startCol, row, newCols, rows, drawX, 0, true);
                    mapScrolled = true;
                }
                updateVisibleRects();
            }
            System.currentTimeMillis();
        }
        short[] visible = drawList;
        int visibleCount = drawListCount;
        long[] rects = dirtyRects;
        // Restores the map under the rectangles of objects marked dirty.
        for (int k = 0; k < dirtyCount; k++) {
            int obj;
            if ((obj = dirtyObjects[k]) >= 0) {
                long packed = rects[obj];
                // -1L marks "no rectangle". Resetting it here stops the next redraw from merging
                // with a rectangle that has already been restored.
                rects[obj] = -1L;
                // Packed rectangle layout: column in bits 48-63, row in bits 32-47, width in
                // 16-31, height in 0-15. Each field is a signed 16-bit value, so a column of -1
                // stored as 0xffff decodes back to -1.
                short rectX = (short) ((packed & ~0xffffffffffffL) >> 48);
                short rectY = (short) ((packed & 0xffff00000000L) >> 32);
                short rectW = (short) ((packed & ~0xffffL) >> 16);
                short rectH = (short) (packed & 0xffffL);
                for (int y = rectY; y < rectY + rectH; y++) {
                    for (int x = rectX; x < rectX + rectW; x++) {
                        // Rectangles may reach past the map edge, for example at column -1, so
                        // only cells inside the map are reset.
                        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
                            cellDrawFlags[x][y] = 0;
                        }
                    }
                }
                drawRegion(rectX, rectY, rectW, rectH, (rectX << 4) - drawOriginX, (rectY << 4) - drawOriginY, true);
                dirtyObjects[k] = -1;
            }
        }
        dirtyCount = 0;
        for (int k = 0; k < visibleCount; k++) {
            short obj = visible[k];
            // An object is redrawn when its cache is invalid, when the map scrolled this frame, or
            // when it carries value bit 0x80 together with flag bit 8.
            if (!objectDrawn[obj] || mapScrolled
                    || (getObjectValue(obj, 3) & 0x80) != 0 && (getObjectFlag(obj, 2) & 8) != 0) {
                if (getObjectFlag(obj, 3) >= 0) {
                    // Clears bit 0x80 so this request triggers only one redraw.
                    setObjectValue(obj, 3, getObjectValue(obj, 3) & ~0x80);
                    short[] record = entities[obj];
                    short base = record[0];
                    short posX = record[base + 6];
                    short posY = record[base + 7];
                    short width = record[base + 8];
                    short height = record[base + 9];
                    int col = posX / 16;
                    int row = posY / 16;
                    // Tile span of the sprite. Example: posX 20 and width 24 cover pixels 20..43,
                    // so col = 1 and cols = 2.
                    int cols = (posX + width - 1) / 16 - col + 1;
                    int rows = (posY + height - 1) / 16 - row + 1;
                    long packed;
                    // Grows the tile rectangle to also cover the previously drawn one.
                    if ((packed = dirtyRects[obj]) != -1L) {
                        short oldX = (short) ((packed & ~0xffffffffffffL) >> 48);
                        short oldY = (short) ((packed & 0xffff00000000L) >> 32);
                        short oldW = (short) ((packed & ~0xffffL) >> 16);
                        short oldH = (short) (packed & 0xffffL);
                        // The union of the old and new rectangles, so the area the sprite left is
                        // repainted too.
                        int right = col + cols >= oldX + oldW ? col + cols : oldX + oldW;
                        int bottom = row + rows >= oldY + oldH ? row + rows : oldY + oldH;
                        col = col <= oldX ? col : oldX;
                        row = row <= oldY ? row : oldY;
                        cols = right - col;
                        rows = bottom - row;
                    }
                    long rect = (long) (col & 0xffff) << 16;
                    rect = (rect + (row & 0xffff)) << 16;
                    rect = (rect + (cols & 0xffff)) << 16;
                    rect += rows & 0xffff;
                    dirtyRects[obj] = rect;
                    int flags;
                    // With flag bit 1 clear, the map region is drawn before the sprite and again
                    // after it, with different options.
                    if (((flags = getObjectFlag(obj, 2)) & 1) == 0) {
                        drawRegion(col, row, cols, rows, (col << 4) - drawOriginX, (row << 4) - drawOriginY,
                                true, true, obj);
                    }
                    drawSprite(backGraphics, obj, false);
                    objectDrawn[obj] = true;
                    if ((flags & 1) == 0) {
                        drawRegion(col, row, cols, rows, (col << 4) - drawOriginX, (row << 4) - drawOriginY,
                                false, false, obj);
                    }
                }
            }
        }
        if (shakeTimeLeft > 0) {
            shakeTimeLeft -= elapsed;
        }
    }


    // Returns 0 when the object may stand at (x, y), 132 outside the map, a tile hit or'ed
    // with 0x80, or 133 when another object is in the way.
    private static int testCollision(int index, int x, int y, boolean checkObjects, boolean fullCheck) {
        if (mapPixelWidth == 0) {
            return 0;
        }
        short[] record;
        if (((record = entities[index])[3] & 1) != 0) {
            return 0;
        }
        int left = x + boxOffsetX;
        int right = left + boxWidth - 1;
        int top = y + boxOffsetY;
        int bottom = top + boxHeight - 1;
        // The whole box must lie inside the map. The right and bottom edges are inclusive, which
        // is why 1 is subtracted.
        if (left >= 0 && top >= 0 && right < mapPixelWidth && bottom < mapPixelHeight) {
            short base = record[0];
            short oldX = record[base + 4];
            short oldY = record[base + 5];
            // Without fullCheck, an unchanged position has nothing new to test.
            if (!fullCheck && x == oldX && y == oldY) {
                return 0;
            }
            int firstCol = left / 16;
            int lastCol = right / 16;
            int firstRow = top / 16;
            int lastRow = bottom / 16;
            int oldLeft = oldX + boxOffsetX;
            int oldLastCol = (oldLeft + boxWidth - 1) / 16;
            int oldFirstCol = oldLeft / 16;
            int oldTop = oldY + boxOffsetY;
            int oldLastRow = (oldTop + boxHeight - 1) / 16;
            int oldFirstRow = oldTop / 16;
            for (int row = firstRow; row <= lastRow; row++) {
                // Cells are numbered row by row. Example: with mapWidth 20, row 3 and column 5 give
                // cell 65.
                int cell = row * mapWidth + firstCol;
                int col = firstCol;
                while (col <= lastCol) {
                    // Unless fullCheck is set, cells already covered at the old position are skipped.
                    if (fullCheck || col < oldFirstCol || col > oldLastCol || row < oldFirstRow || row > oldLastRow) {
                        int hit;
                        // Layers 0 and 1 are tested in order, and the first non-zero hit is
                        // returned.
                        if ((hit = getFlagStatus(cell, -1, -1, 0)) != 0) {
                            return hit | 0x80;
                        }
                        if ((hit = getFlagStatus(cell, -1, -1, 1)) != 0) {
                            return hit | 0x80;
                        }
                    }
                    col++;
                    cell++;
                }
            }
            // findCollider returns -1 when no other object is in the way.
            if (checkObjects && findCollider(index, x, y, 0, false, fullCheck) != -1) {
                return 133;
            }
            return 0;
        }
        return 132;
    }


    private static void moveCamera(int objectId, boolean alwaysMove, boolean followFacing, int alignFlags) {
        if (objectId < 0) {
            return;
        }
        int objX = getObjectValue(objectId, 4);
        int objY = getObjectValue(objectId, 5);
        int facing = getObjectFlag(objectId, 4);
        // An off-screen object always retargets the camera.
        if (!alwaysMove) {
            int screenX = objX - cameraPosX;
            int screenY = objY - cameraPosY;
            // An object on screen only moves the camera when it nears the edge it faces.
            if (rectOverlaps(0, 0, tiledScreenWidth, tiledScreenHeight, screenX, screenY, 1, 1)) {
                int edgeX = 0;
                int edgeY = 0;
                int edgeW = 0;
                int edgeH = 0;
                // Facing 0 uses a strip along the top, 1 the right, 2 the bottom and 3 the left.
                // Each strip is a quarter of the focus margin deep.
                switch (facing) {
                    case 0:
                        edgeX = 0;
                        edgeY = 0;
                        edgeW = tiledScreenWidth;
                        edgeH = focusMarginY >> 2;
                        break;
                    case 1:
                        edgeX = tiledScreenWidth - (focusMarginX >> 2);
                        edgeY = 0;
                        edgeW = focusMarginX >> 2;
                        edgeH = tiledScreenHeight;
                        break;
                    case 2:
                        edgeX = 0;
                        edgeY = tiledScreenHeight - (focusMarginY >> 2);
                        edgeW = tiledScreenWidth;
                        edgeH = focusMarginY >> 2;
                        break;
                    case 3:
                        edgeX = 0;
                        edgeY = 0;
                        edgeW = focusMarginX >> 2;
                        edgeH = tiledScreenHeight;
                        break;
                    default:
                        break;
                }
                // The object point is tested as an 8x8 box centred on it.
                if (!rectOverlaps(edgeX, edgeY, edgeW, edgeH, screenX - 4, screenY - 4, 8, 8)) {
                    return;
                }
            }
        }
        // Puts the object at the focus margin from the camera's top-left corner.
        int newX = objX - focusMarginX;
        int newY = objY - focusMarginY;
        if (followFacing) {
            switch (facing) {
                case 0:
                    newY -= focusMarginY >> 1;
                    break;
                case 1:
                    // Moves the object half a margin back from centre so more of the view lies
                    // ahead. Example: focusMarginX 88 leaves the object 44 pixels from the left
                    // edge.
                    newX += focusMarginX >> 1;
                    break;
                case 2:
                    newY += focusMarginY >> 1;
                    break;
                case 3:
                    newX -= focusMarginX >> 1;
                    break;
                default:
                    break;
            }
        } else {
            // The low two bits align x and bits 8-9 align y. 0 keeps the current target, 1 and 3
            // shift by half a margin, and 2 keeps the object centred.
            switch (alignFlags & 3) {
                case 0:
                    newX = cameraGoalX;
                    break;
                case 1:
                    newX += focusMarginX >> 1;
                    break;
                case 3:
                    newX -= focusMarginX >> 1;
                    break;
                default:
                    break;
            }
            switch (alignFlags & 0x300) {
                case 0:
                    newY = cameraGoalY;
                    break;
                case 256:
                    newY += focusMarginY >> 1;
                    break;
                case 768:
                    newY -= focusMarginY >> 1;
                    break;
                default:
                    break;
            }
        }
        if (newX < 0) {
            newX = 0;
        } else if (newX + cameraWidth > mapPixelWidth) {
            newX = mapPixelWidth - cameraWidth;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY + cameraHeight > mapPixelHeight) {
            newY = mapPixelHeight - cameraHeight;
        }
        cameraGoalX = newX;
        cameraGoalY = newY;
    }


    private static void followPlayer(boolean alwaysMove) {
        // 514 is 0x202, which takes the centring case on both axes when not following the facing.
        moveCamera(playerObject, alwaysMove, cameraFollowsFacing, 514);
    }


    private static void markSpriteDirty(int objectId) {
        short[] record = entities[objectId];
        // record[0] is the offset of the position block. base + 6..9 hold x, y, width and height.
        // A -1 at the base means no sprite.
        if (record == null
                || record.length <= 0
                || record[record[0]] == -1) {
            return;
        }
        markDirtyRect(
                objectId,
                record[record[0] + 6],
                record[record[0] + 7],
                record[record[0] + 8],
                record[record[0] + 9]
        );
    }


   private static void onAnimationEvent(int objectId, int kind, int phase) {
      // When the object is removed, its slot is released before its entity record is cleared. Kind
      // 11 is kept and only has its frame flags changed.
      if (phase == -1 && getObjectValue(objectId, 2) <= 0 && (getObjectValue(objectId, 3) & 32) != 0) {
         if (kind != 11) {
            unregisterSlot(objectId);
            entities[objectId] = null;
            return;
         }

         setPartsShown(objectId, -2, false);
         setPartsShown(objectId, 1, true);
      }

      int state = getObjectFlag(objectId, 5);
      int flags = getObjectFlag(objectId, 2);
      boolean active = (flags & 512) != 0;
      switch (state) {
         case 1:
            if (active && phase == -1) {
               int slot = -1;
               int i = 0;

               // slot stays -1 when objectId is not among the first entityCount slots.
               search: {
                  while (true) {
                     if (i >= entityCount) {
                        break search;
                     }

                     if (entityHandles[i] == objectId) {
                        break;
                     }

                     ++i;
                  }

                  slot = i;
               }

               if (isAtLeastLimit(slot) && (menuOptions[slot - scriptVars[41]] >> 16 & 0xffff) == 1024) {
                  setObjectFlag(objectId, 5, 2);
               } else {
                  setObjectFlag(objectId, 5, 0);
               }

               applyAnimFrame(objectId);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            if (active) {
               handled: {
                  if (phase == -1) {
                     setObjectFlag(objectId, 5, 0);
                     applyAnimFrame(objectId);
                     ++currentAction;
                  } else {
                     // Phases other than -1, 1 and 2 leave the object unchanged.
                     if (phase != 1) {
                        if (phase != 2) {
                           break;
                        }

                        for (int i = 0; i < scriptVars[43]; ++i) {
                           int slotObject = entityHandles[i];
                           int amount;
                           // healthChanges holds three ints per slot, and 32767 marks an entry to
                           // skip. A negative value resets the object to state 1 and spawns type
                           // 16 particles, a positive value spawns type 15, and zero does nothing.
                           if ((amount = healthChanges[i * 3]) != 32767) {
                              if (amount < 0) {
                                 setObjectFlag(slotObject, 5, 1);
                                 applyAnimFrame(slotObject);
                                 spawnParticles(16, slotObject, i);
                              } else if (amount > 0) {
                                 spawnParticles(15, slotObject, i);
                              }
                           }
                        }

                        break handled;
                     }

                     if (currentAction == 2) {
                        freezeSprite(objectId);
                     }
                  }
               }
            }
            break;
         case 4:
            if (active && phase == 2 && effectQueueSize > 0) {
               short[] entity = entities[objectId];
               short base = entity[0];
               short sprite;
               if ((sprite = entity[base]) >= 0) {
                  byte[][] frames = frameIndexTables[sprite];
                  short[] spriteInfo = frameInfo[sprite];
                  short[][] anims = frameTiles[sprite];
                  short partCount = spriteInfo[2];
                  byte[] frameIndices = frames[0];
                  // Entity layout: entity[0] is the base offset, entity[base] is the sprite
                  // (negative means none), and entity[base + 1] is the scale. Per-part pairs start
                  // at base + 10 + partCount.
                  int pos = base + 10 + partCount;
                  byte[] modes = frameFlags[sprite];
                  entity[base + 3] |= 72;

                  // Write the current frame and scaled value of every part into the entity record
                  for (int part = 0; part < partCount; ++part) {
                     short[] anim = anims[part];
                     byte frame = frameIndices[part];
                     byte mode = modes[partCount + part];
                     // Each frame row in anim is 4 values wide when bits 1 to 2 of mode equal 1
                     // and 5 wide otherwise, plus 2 more when bit 7 is set.
                     boolean shortStride = (mode >> 1 & 3) == 1;
                     int stride = shortStride ? 4 : 5;
                     if ((mode & 128) != 0) {
                        stride += 2;
                     }

                     boolean positive = entity[base + 1] >= 0;
                     // The part's first animation value for this frame is scaled by the entity's
                     // scale. For scale 300 and value 200 the product is 60000, which wraps to
                     // -5536 as a short and is then clamped to 32767.
                     short value = (short) (entity[base + 1] * anim[frame * stride]);
                     if (positive && value < 0) {
                        value = 32767;
                     }

                     // Keeps the top bit of the stored word and replaces the rest with the frame
                     // index.
                     entity[pos] = (short) ((entity[pos] & 32768) + frame);
                     entity[pos + 1] = value;
                     pos += 2;
                  }
               }
            }
            break;
      }

   }


   private static void spawnParticles(int type, int sourceId, int slotIndex) {
      // Spawns one more particle than randomInt(5) returns, each placed at a random offset
      // inside the source's bounds.
      for (int count = randomInt(5); count >= 0; --count) {
         int baseX = getObjectValue(sourceId, 6);
         int baseY = getObjectValue(sourceId, 7);
         int particle;
         setRemoveOnFinish(particle = addObject(type, null, baseX + randomInt(getObjectValue(sourceId, 8)), baseY + randomInt(getObjectValue(sourceId, 9))), 32, true);
         int slot = registerSlot(particle, true);
         // Records which slot produced the particle.
         entityParents[slot] = slotIndex;
      }

   }


   private static void advanceAllSprites(int step) {
      for (int i = 0; i < entities.length; ++i) {
         // Removed objects leave null entries, which are skipped.
         if (entities[i] != null) {
            advanceSprite(i, step);
         }
      }

   }


   private static void loadResources() {
      walkAnimations = (byte[][][]) read3DArray(openStream("/walkAnimations.bin", -1), 1, 2);
      objectTemplates = (short[][]) readArray2D(openStream("/objectTemplates.bin", -1), 2, 2);

      for (int i = 0; i < objectTemplates.length; ++i) {
         short[] template = objectTemplates[i];
         if (template.length > 0) {
            // Each non-empty template's first value is overwritten with its own index; empty
            // templates are skipped.
            template[0] = (short) i;
         }
      }

      spriteBanks = loadBytes("/animBanks.bin", 0);
      frameInfo = new short[208][];
      frameFlags = new byte[208][];
      frameIndexTables = new byte[208][][];
      frameTiles = new short[208][][];
      animBankCache = new short[15][];
      bankImages = new Image[15];
      chunkIndex = 0;
      entities = new short[16][];
      sceneY = 0;
      sceneX = 0;
      drawOriginY = 0;
      drawOriginX = 0;
      viewX2 = screenWidth;
      viewY2 = screenHeight;
      openChunkFile("/anims.bin");

      for (int i = 0; i < 208; ++i) {
         // Sprite i is read from entry i of the open anims.bin and assigned to bank spriteBanks[i].
         loadSprite(openStream(null, i), spriteBanks[i]);
      }

      closeChunkFile();
   }


   private static short[] getBankFrames(int bank) {
      // Banks are loaded lazily on first use
      if (animBankCache[bank] == null) {
         // Bank b uses entry 2b+1 for its image and 2b+2 for its data, so bank 3 reads entries 7
         // and 8. Entry 0 is the per-sprite bank table loaded in loadResources.
         int entry = (bank << 1) + 1;
         openChunkFile("/animBanks.bin");
         loadImageSlot(bank, loadImage(null, entry, 0, 0), openStream(null, entry + 1));
         closeChunkFile();
      }

      // The timer and retry count are reset on every call, whether the bank was cached or not.
      frameStartTime = System.currentTimeMillis();
      frameLag = 0;
      return animBankCache[bank];
   }


   private static void initObject(int objectId, int map, boolean persistent, int width, int height, boolean addToActiveIds) {
      setObjectFlag(objectId, 1, map);
      int flags = getObjectFlag(objectId, 2);
      int newFlags;
      if (persistent) {
         newFlags = flags | 2;
      } else {
         newFlags = flags & -3;
      }

      // Bits 8, 64 and 1024 are always cleared, and bit 2 follows persistent.
      newFlags &= -9;
      newFlags &= -65;
      setObjectFlag(objectId, 2, newFlags & -1025);
      if (getObjectFlag(objectId, 3) >= 0) {
         applyAnimFrame(objectId);
      } else {
         setObjectValue(objectId, 6, getObjectValue(objectId, 4));
         setObjectValue(objectId, 7, getObjectValue(objectId, 5));
         setObjectValue(objectId, 8, width);
         setObjectValue(objectId, 9, height);
      }

      if (addToActiveIds) {
         mapObjects[mapObjectCount++] = (short) objectId;
      }

   }


   private static void applyAnimFrame(int objectId) {
      int animSet;
      if ((animSet = getObjectFlag(objectId, 3)) >= 0) {
         markSpriteDirty(objectId);
         int state = getObjectFlag(objectId, 5);
         int direction = getObjectFlag(objectId, 4);
         int frame = -1;
         // The frame stays -1 when any index is out of range or the table holds -1; otherwise the
         // signed table byte is masked to 0..255.
         if (animSet < walkAnimations.length && direction < walkAnimations[animSet].length && state < walkAnimations[animSet][direction].length && (frame = walkAnimations[animSet][direction][state]) != -1) {
            frame &= 255;
         }

         rebuildObject(objectId, frame);
         if (state == 0) {
            setAnimTimeScale(objectId, -(90 + randomInt(21)));
         }

         int flags = getObjectFlag(objectId, 2);
         if (state == 7 && (flags & 16) != 0) {
            setAnimTimeScale(objectId, -200);
         }

         if ((flags & 32) != 0) {
            setPartsShown(objectId, 2, false);
         }

         if ((flags & 16384) != 0) {
            setPartsShown(objectId, 1, false);
         }

         if (waveMode != -1 && (flags & 1024) != 0) {
            applyWave(objectId);
         }
      }

   }


   private static void createObjectImage(int objectId) {
      int left = getObjectValue(objectId, 6);
      int top = getObjectValue(objectId, 7);
      int width = getObjectValue(objectId, 8);
      int height = getObjectValue(objectId, 9);
      // Image.createImage rejects a zero or negative size, so empty bounds become 1 pixel.
      if (width <= 0) {
         width = 1;
      }

      if (height <= 0) {
         height = 1;
      }

      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(-65281);
      graphics.fillRect(0, 0, width, height);
      // Read back the fill colour as the device actually stores it
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      transparentColor = pixel[0] & 16777215;
      int savedCameraX = drawOriginX;
      int savedCameraY = drawOriginY;
      // The view offset is cleared and the sprite is moved by its bounds origin, so the sprite
      // draws at image coordinates 0,0. Position and offset are restored afterwards.
      drawOriginX = 0;
      drawOriginY = 0;
      int posX = getObjectValue(objectId, 4);
      int posY = getObjectValue(objectId, 5);
      moveSprite(objectId, posX - left, posY - top);
      drawSprite(graphics, objectId, false);
      moveSprite(objectId, posX, posY);
      drawOriginX = savedCameraX;
      drawOriginY = savedCameraY;
      setSnapshot(image, 0, 0, image.getWidth(), image.getHeight());
   }


   private static void liftUpperParts(int objectId, int offsetY) {
      short[] entity;
      short sprite;
      short partCount = (sprite = (entity = entities[objectId])[entity[0]]) >= 0 ? frameInfo[sprite][2] : 0;
      boolean changed = false;

      // Part 0 is left out. Bit 4 is set and the sprite updated at most once, and only if some
      // part changed.
      for (int part = 1; part < partCount; ++part) {
         changed |= setPartOffset(objectId, part, 0, offsetY);
      }

      int flags;
      if (changed && ((flags = getObjectValue(objectId, 3)) & 4) == 0) {
         setObjectValue(objectId, 3, flags | 4);
         markSpriteDirty(objectId);
      }

   }


   private static void startAnimation(int index, int from, int to, int duration, int steps, int loops, boolean pingPong) {
      // A loop count of 0 is treated as a single play.
      if (loops == 0) {
         loops = 1;
      }

      animStartTimes[index] = System.currentTimeMillis();
      startValues[index] = from;
      currentValues[index] = from;
      endValues[index] = to;
      animFinishRequested[index] = false;
      animFinished[index] = false;
      animDurations[index] = duration;
      animStepCounts[index] = steps;
      animStepsDone[index] = 0;
      loopCounts[index] = loops;
      reverseFlags[index] = pingPong;
      // With steps this is the amount added per step; without steps it is the whole range, which
      // advanceAnimation scales by elapsed time over duration.
      animDeltas[index] = steps > 0 ? (to - from) / steps : to - from;
   }


   private static int advanceAnimation(int index) {
      animStepsDone[index]++;
      if (animFinishRequested[index]) {
         animFinished[index] = true;
      } else if (animStepCounts[index] > 0) {
         // Step-based: advance a fixed amount per call
         currentValues[index] += animDeltas[index];
         animFinished[index] = animStepsDone[index] >= animStepCounts[index];
      } else {
         // Time-based: interpolate over the duration
         long now = System.currentTimeMillis();
         elapsedTimes[index] = (int) (now - animStartTimes[index]);
         // Clamped so a clock that steps backwards never moves the value before its start.
         if (elapsedTimes[index] < 0) {
            elapsedTimes[index] = 0;
         }

         animFinished[index] = elapsedTimes[index] >= animDurations[index];
         // Linear interpolation. For from 0, to 100 and duration 1000, animDeltas is 100, so 250
         // ms elapsed gives 0 + 250 * 100 / 1000 = 25.
         currentValues[index] = startValues[index] + elapsedTimes[index] * animDeltas[index] / animDurations[index];
      }

      if (animFinished[index]) {
         // Snaps to the exact target, since integer steps can fall short. For 0 to 10 in 3 steps
         // each step adds 3, reaching 9, and the snap makes it 10.
         currentValues[index] = endValues[index];
         int loops;
         // A loop count of -1 repeats forever, a count above 1 is decremented on each restart, and
         // 1 ends the animation here.
         if ((loops = loopCounts[index]) > 1 || loops == -1) {
            int from = startValues[index];
            int to = endValues[index];
            if (loops > 1) {
               --loops;
            }

            // Ping-pong swaps the endpoints, so the next pass runs back toward the original start.
            if (reverseFlags[index]) {
               to = startValues[index];
               from = endValues[index];
            }

            startAnimation(index, from, to, animDurations[index], animStepCounts[index], loops, reverseFlags[index]);
         }
      }

      return currentValues[index];
   }


   private static void finishAnimation(int index) {
      animStepsDone[index]++;
      loopCounts[index] = 0;
      // The next advanceAnimation sees animFinishRequested, marks the animation done and snaps it to its target;
      // loop count 0 stops any restart.
      animFinishRequested[index] = true;
      if (animStepCounts[index] > 0) {
         elapsedTimes[index] = (int) (System.currentTimeMillis() - animStartTimes[index]);
         if (elapsedTimes[index] > 60000) {
            // Moves the start time forward by the same amount, so elapsedTimes still equals now
            // minus animStartTimes.
            elapsedTimes[index] -= 60000;
            animStartTimes[index] += 60000L;
         }

         // Set one short of the step count so the increment in advanceAnimation lands exactly on
         // it.
         animStepsDone[index] = animStepCounts[index] - 1;
         return;
      }

      elapsedTimes[index] = animDurations[index];
   }


   private static void loadFonts() {
      fontImages = new Image[2];
      fontCharMaps = new String[2];
      glyphBounds = new int[2][];
      fontCharSpacing = new short[2];
      fontSingleByte = new boolean[2];
      glyphMetrics = new int[2][];
      fontLineMetrics = new short[2];
      fontHasFills = new boolean[2];
      glyphFillRects = new int[2][][];
      fontColors = new int[2];
      fontShadows = new int[2];
      openChunkFile("/fonts.bin");

      for (int font = 0; font < 2; ++font) {
         // Font f uses entry 2f for its image and 2f+1 for its metrics.
         int entry = font << 1;
         Image image = loadImage(null, entry, 0, 0);
         byte[] data = loadBytes(null, entry + 1);
         fontImages[font] = image;
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            short glyphCount = stream.readShort();
            byte fontFlags = stream.readByte();
            fontSingleByte[font] = (fontFlags & 1) == 1;
            fontHasFills[font] = (fontFlags & 2) == 2;
            fontCharSpacing[font] = stream.readShort();
            fontLineMetrics[font] = stream.readShort();
            int[] metrics = glyphMetrics[font] = new int[glyphCount];
            // Each glyph maps one character, or a character range when not flagged
            int shift = fontSingleByte[font] ? 0 : 1;
            char[] chars = new char[glyphCount << shift];
            int[] rects = glyphBounds[font] = new int[glyphCount];
            int[][] fillRects = glyphFillRects[font] = new int[glyphCount][];

            for (int glyph = 0; glyph < glyphCount; ++glyph) {
               chars[glyph << shift] = stream.readChar();
               if (shift > 0) {
                  chars[(glyph << shift) + 1] = stream.readChar();
               }

               if (fontHasFills[font]) {
                  byte fillCount = stream.readByte();
                  fillRects[glyph] = new int[fillCount];

                  for (int k = 0; k < fillCount; ++k) {
                     fillRects[glyph][k] = stream.readInt();
                  }
               }

               rects[glyph] = stream.readInt();
               metrics[glyph] = stream.readInt();
            }

            fontCharMaps[font] = String.valueOf(chars);
            stream.close();
         } catch (Exception e) {
         }

         fontColors[font] = 11296276;
         fontShadows[font] = 0;
      }

      closeChunkFile();
   }


   // Strips "::RRGGBB" colour codes from the text and records the coloured runs in parsedColorSpans
   private static char[] parseColorCodes(char[] text, int defaultColor) {
      // With null text the shared textBuilder is parsed in place and null is returned; otherwise a
      // new buffer is used and the stripped text is returned as a new array.
      StringBuffer buffer = text == null ? textBuilder : new StringBuffer();
      // Holds at most 30 runs as start/colour pairs; more codes than that overflow the array.
      int[] runs = new int[60];
      int color = defaultColor;
      int runCount = 0;
      int runStart = 0;
      if (text != null) {
         buffer.setLength(0);
         buffer.append(text);
      }

      char[] digits = new char[6];

      // Each code needs eight characters, "::" plus six digits, so the scan stops eight short of
      // the end. After a code is deleted the next character shifts into pos and is checked again.
      for (int pos = 0; pos < buffer.length() - 7; ++pos) {
         if (buffer.charAt(pos) == ':' && buffer.charAt(pos + 1) == ':') {
            int digit;
            for (digit = 2; digit < 8; ++digit) {
               char current;
               if ((current = buffer.charAt(pos + digit)) >= '0' && current <= '9') {
                  digits[digit - 2] = (char) (current - 48);
               } else if (current >= 'A' && current <= 'F') {
                  digits[digit - 2] = (char) (10 + (current - 65));
               } else {
                  // Only uppercase hex is decoded; any other character below 16 is taken as a raw
                  // digit value 0 to 15, and anything else ends the code unparsed.
                  if (current >= 16) {
                     break;
                  }

                  digits[digit - 2] = current;
               }
            }

            if (digit >= 8) {
               buffer.delete(pos, pos + 8);
               if (pos - runStart > 0) {
                  // A run is packed as start << 16 plus length. For "ab::FF0000cd" this gives (0
                  // << 16) + 2 in the default colour, then (2 << 16) + 2 in 0xFF0000 for "cd".
                  runs[runCount << 1] = (runStart << 16) + pos - runStart;
                  runs[(runCount << 1) + 1] = color;
                  runStart = pos;
                  ++runCount;
               }

               // The code FF00FF (16711935) switches back to the default colour instead of being
               // used as a colour.
               if ((color = ((digits[0] << 4) + digits[1] << 16) + ((digits[2] << 4) + digits[3] << 8) + ((digits[4] << 4) + digits[5])) == 16711935) {
                  color = defaultColor;
               }
               --pos;
            }
         }
      }

      if (runCount > 0) {
         runs[runCount << 1] = (runStart << 16) + buffer.length() - runStart;
         runs[(runCount << 1) + 1] = color;
         ++runCount;
         parsedColorSpans = new int[runCount << 1];
         System.arraycopy(runs, 0, parsedColorSpans, 0, parsedColorSpans.length);
      } else {
         parsedColorSpans = null;
      }

      if (text != null) {
         text = new char[buffer.length()];
         buffer.getChars(0, text.length, text, 0);
         buffer.setLength(0);
      }

      return text;
   }


    /**
     * Advances one step of timeStep units for the current state. It returns true only when the
     * game update for states 5, 6 or 7 ran.
     */
    private static boolean tick(int timeStep) {
        boolean handled;
        // While currentState is 2, the state it covers (coveredState) chooses the branch, so play
        // can keep updating under it.
        switch (currentState == 2 ? coveredState : currentState) {
            case 5:
                updateTransition();
                handled = true;
                break;
            case 6:
                {
                    int length = entities.length;
                    for (int index = 0; index < length; index++) {
                        short[] object;
                        if ((object = entities[index]) != null && object.length != 0) {
                            boolean visible = isOnScreen(object);
                            int flags;
                            // Bit 8 of flag 2 marks an object already placed in drawList, so
                            // a visible object is appended only once.
                            int listed = ((flags = getObjectFlag(index, 2)) & 8) != 0 ? 1 : 0;
                            if (visible) {
                                if (listed == 0) {
                                    short[] list = drawList;
                                    if (drawListCount >= list.length) {
                                        list = drawList = resizeShorts(list, drawListCount + 5);
                                    }
                                    list[drawListCount++] = (short) index;
                                    setObjectFlag(index, 2, flags | 8);
                                }
                            } else {
                                // Only the mark is cleared. The entry already in drawList
                                // stays, and the object is appended again if it becomes visible
                                // and unmarked.
                                setObjectFlag(index, 2, flags & ~8);
                            }
                        }
                    }
                    for (int slot = 0; slot < 12; slot++) {
                        // costTable holds 12 records of 4 shorts, and the countdown is the fourth
                        // one. Example: slot 2 uses index 11. A countdown only drops while
                        // positive, so it can go at most one step below zero.
                        int timerIndex = (slot << 2) + 3;
                        if (costTable[timerIndex] > 0) {
                            costTable[timerIndex] -= timeStep;
                        }
                    }
                    if (waveMode != -1) {
                        for (int index = 0; index < drawListCount; index++) {
                            applyWave(drawList[index]);
                        }
                        // waveElapsed counts only in waveMode 0 and stops once it reaches
                        // waveDuration. The last step can overshoot the limit.
                        if (waveMode == 0 && waveElapsed < waveDuration) {
                            waveElapsed += timeStep;
                        }
                    }
                    // whole 60-unit frames to move, kept between 1 and 6
                    int total;
                    int frames;
                    // Example: timeStep 130 with a remainder of 20 gives 150, which is 2 frames with
                    // 30 carried over. Steps under 60 still move one frame, and more than 6 frames
                    // are cut to 6. In both clamped cases the carried remainder is dropped.
                    if ((frames = (total = timeStep + stepRemainder) / 60) < 1) {
                        frames = 1;
                        stepRemainder = 0;
                    } else if (frames > 6) {
                        frames = 6;
                        stepRemainder = 0;
                    } else {
                        stepRemainder = total % 60;
                    }
                    if (holdCount == 0 && playerObject >= 0) {
                        moveObject(playerObject, gameKey, false, 32767, 32767, frames);
                        sortDrawOrder(false);
                    }
                    int moved = 0;
                    // An attribute 0 below zero marks an empty slot. Only objects whose type has
                    // bit 2 in slotFlags are moved.
                    for (int slot = 0; slot < 16; slot++) {
                        int objectIndex;
                        if ((objectIndex = getMoverAttr(slot, 0)) >= 0) {
                            int type = getMoverAttr(slot, 1);
                            if ((slotFlags[type] & 2) != 0) {
                                moveObject(objectIndex, getMoverAttr(slot, 2), true, getMoverAttr(slot, 3), getMoverAttr(slot, 4), frames);
                                moved++;
                            }
                        }
                    }
                    // When nothing moved, the music state keeps what the player branch set.
                    if (moved > 1) {
                        sortDrawOrder(true);
                    } else if (moved == 1) {
                        sortDrawOrder(false);
                    }
                    advanceAllSprites(timeStep);
                    followPlayer(fastDevice);
                    renderFrame(timeStep);
                    updateTransition();
                    handled = true;
                    break;
                }
            case 7:
                {
                    int overlayActive;
                    // With the overlay showing (currentState 2, gameState 0), the whole state-7
                    // update is skipped. The screen still refreshes, but tick returns false.
                    if ((overlayActive = currentState == 2 && gameState == 0 ? 1 : 0) == 0) {
                        if (transitionMode != 0 && transitionMode != 1 && !animFinished[3]) {
                            startAnimation(1, 350, 3072, 5000, 0, 1, false);
                            int startValue = 900;
                            int endValue = 300;
                            if (screenWidth > screenHeight) {
                                startValue = 600;
                                endValue = 200;
                            }
                            startAnimation(2, startValue, endValue, 5000, 0, 1, false);
                        } else {
                            if (!animFinished[1]) {
                                setCameraX(advanceAnimation(1));
                                setCameraHeight(advanceAnimation(2));
                                // A skip finishes both animations at once and scatters the stars.
                                // Keys are reset so the same press is not read again.
                                if (keyWasPressed) {
                                    finishAnimation(1);
                                    finishAnimation(2);
                                    if (starField != null) {
                                        for (int star = 0; star < starField.length; star++) {
                                            starField[star] = 256 + randomInt(1180);
                                            // The shift binds looser than the addition, so the
                                            // high half holds sceneCameraX + randomInt(2048) and the low
                                            // half holds 256 + randomInt(1180), at most 1435.
                                            // Example: sceneCameraX 100 and random values 500 and 40
                                            // store (600 << 16) + 296.
                                            starField[star] += sceneCameraX + randomInt(2048) << 16;
                                        }
                                    }
                                    resetKeys();
                                }
                            }
                            // Flag 8 finishes the animations the same way but leaves the keys as
                            // they are.
                            if (!animFinished[1] && isFlagSet(8)) {
                                finishAnimation(1);
                                finishAnimation(2);
                                if (starField != null) {
                                    for (int star = 0; star < starField.length; star++) {
                                        starField[star] = 256 + randomInt(1180);
                                        starField[star] += sceneCameraX + randomInt(2048) << 16;
                                    }
                                }
                            }
                        }
                        advanceAllSprites(timeStep);
                        if (currentAction == -1 && scriptVars[34] == -1 && animFinished[3] && animFinished[1]) {
                            actionTimer = -1;
                            scheduleAction(7, true, false);
                        }
                        int first;
                        // Slots 34 and 35 hold slot numbers, with -1 for none. -1 is kept as -1,
                        // and other values are turned into object indices.
                        if ((first = scriptVars[34]) >= 0) {
                            first = entityHandles[first];
                        }
                        int second;
                        if ((second = scriptVars[35]) >= 0) {
                            second = entityHandles[second];
                        }
                        if (actionTimer >= 0 && (currentAction == 5 || currentAction == 9)) {
                            // healthChanges holds three ints per slot: a marker (0 means skip), a
                            // start value and a target value.
                            for (int slot = 0; slot < healthChanges.length / 3; slot++) {
                                // progress is 30 - actionTimer clamped to -1..10. A negative
                                // value means the timer is still above 30, and nothing moves.
                                // Example: timer 25 gives progress 5, which is 50 percent between
                                // start and target.
                                int progress = min(max(30 - actionTimer, -1), 10);
                                if (healthChanges[slot * 3] != 0) {
                                    int objectIndex = entityHandles[slot];
                                    if (progress >= 0) {
                                        int target = healthChanges[slot * 3 + 2];
                                        int limit = getObjectFlag(objectIndex, 12);
                                        // The target is kept within 0 and the object's flag 12
                                        // before interpolating.
                                        if (target < 0) {
                                            target = 0;
                                        } else if (target > limit) {
                                            target = limit;
                                        }
                                        int value = lerp(healthChanges[slot * 3 + 1], target, progress * 10);
                                        int previous = getObjectFlag(objectIndex, 11);
                                        setObjectFlag(objectIndex, 11, value);
                                        // This runs only when flag 11 goes from 0 or below to
                                        // above 0 and flag 5 can be set to 0. It then removes only
                                        // the first type-12 object owned by this slot.
                                        if (previous <= 0 && value > 0 && setObjectFlag(objectIndex, 5, 0)) {
                                            applyAnimFrame(objectIndex);
                                            scriptVars[45]++;
                                            for (int owner = 0; owner < entityParents.length; owner++) {
                                                int ownedObject;
                                                if (entityParents[owner] == slot && getObjectValue(ownedObject = entityHandles[owner], 0) == 12) {
                                                    // The slot is unregistered before the object entry
                                                    // is nulled, so no slot still refers to a removed
                                                    // object.
                                                    unregisterSlot(ownedObject);
                                                    entities[ownedObject] = null;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        switch (currentAction) {
                            case 0:
                                scheduleAction(6, true, false);
                                break;
                            case 1:
                                scheduleAction(8, true, false);
                                break;
                            case 2:
                                {
                                    // A jumpVelocity of -1 marks the first tick: the object is placed
                                    // and nothing accumulates. After that, the height changes by
                                    // jumpVelocity, which drops by 16 each tick, until the height
                                    // reaches 0.
                                    if (jumpVelocity == -1) {
                                        startJump(first, second, true);
                                        setObjectFlag(first, 5, 3);
                                        applyAnimFrame(first);
                                    } else {
                                        jumpVelocity -= 16;
                                        heroShiftX += heroStepX;
                                        heroShiftDepth += heroStepDepth;
                                    }
                                    setObjectFlag(first, 8, getObjectFlag(first, 8) + jumpVelocity);
                                    if (getObjectFlag(first, 8) <= 0) {
                                        jumpVelocity = -1;
                                        setObjectFlag(first, 8, 0);
                                        queueState(currentAction + 1, true);
                                        // This is set after queueState so the next state sees 0
                                        // and plays track 1 once, then resets it to -1.
                                        actionTimer = 0;
                                        setObjectFlag(first, 5, 3);
                                        applyAnimFrame(first);
                                    }
                                    break;
                                }
                            case 3:
                                if (actionTimer == 0) {
                                    scheduleAction(1, true, false);
                                    actionTimer = -1;
                                }
                                break;
                            case 4:
                                {
                                    if (jumpVelocity == -1) {
                                        startJump(first, second, false);
                                    } else {
                                        jumpVelocity -= 16;
                                        heroShiftX -= heroStepX;
                                        heroShiftDepth -= heroStepDepth;
                                    }
                                    setObjectFlag(first, 8, getObjectFlag(first, 8) + jumpVelocity);
                                    if (getObjectFlag(first, 8) <= 0) {
                                        setObjectFlag(first, 8, 0);
                                        // The landing clears the shift that the drop built up, so
                                        // the view returns to rest.
                                        heroShiftX = 0;
                                        heroShiftDepth = 0;
                                        jumpVelocity = -1;
                                        queueState(currentAction + 1, true);
                                    }
                                    break;
                                }
                            case 5:
                                if (actionTimer == -1) {
                                    // The countdown lasts 50 ticks, or 10 when flag 8 is set.
                                    actionTimer = 50;
                                    if (isFlagSet(8)) {
                                        actionTimer = 10;
                                    }
                                }
                                if (--actionTimer < 0) {
                                    scheduleAction(9, true, false);
                                    // currentAction is tested again after scheduleAction. If it is no
                                    // longer 5, the timer is reset and state 5 is entered again.
                                    if (currentAction == 5) {
                                        queueState(currentAction + 1, true);
                                        break;
                                    }
                                    actionTimer = -1;
                                    queueState(5, true);
                                }
                                break;
                            case 6:
                                if (defeatEffectActive) {
                                    switch (defeatEffect) {
                                        case 0:
                                            if (actionTimer == -1) {
                                                actionTimer = 10;
                                            }
                                            tickCountdown();
                                            break;
                                        case 1:
                                            {
                                                if (actionTimer == -1) {
                                                    actionTimer = 20;
                                                }
                                                short[] object;
                                                // object[0] is the offset of the template entry, and
                                                // a negative template means no parts are marked.
                                                short base = (object = entities[second])[0];
                                                short template;
                                                int mask;
                                                if ((template = object[base]) < 0) {
                                                    mask = 0;
                                                } else {
                                                    // one bit per part whose entry has the high bit set
                                                    short partCount = frameInfo[template][2];
                                                    int bit = 1;
                                                    int bits = 0;
                                                    for (int part = 0; part < partCount; part++) {
                                                        if ((object[base + 10 + partCount + (part << 1)] & 0x8000) != 0) {
                                                            bits |= bit;
                                                        }
                                                        bit <<= 1;
                                                    }
                                                    mask = bits;
                                                }
                                                int bit = 2;
                                                int part = 1;
                                                // Part 0 is skipped. The loop stops once the bit is
                                                // no longer below the mask.
                                                while (bit < mask) {
                                                    if ((mask & bit) != 0) {
                                                        int drift = getFrameValue(second, part, 4);
                                                        int height = max(getFrameValue(second, part, 5), 1);
                                                        int bottom;
                                                        // Only parts lying fully above zero are reset. Their
                                                        // drift moves 2 further out, and a zero drift picks
                                                        // -1, 0 or 1 at random.
                                                        if ((bottom = getFrameValue(second, part, 1) + getFrameValue(second, part, 3)) + height < 0) {
                                                            if (drift < 0) {
                                                                drift -= 2;
                                                            } else if (drift > 0) {
                                                                drift += 2;
                                                            } else {
                                                                drift = randomInt(3) - 1;
                                                            }
                                                            setPartOffset(second, part, drift, min(height << 1, -bottom));
                                                        }
                                                    }
                                                    bit <<= 1;
                                                    part++;
                                                }
                                                tickCountdown();
                                                if (actionTimer == 0) {
                                                    defeatEffect = 0;
                                                    actionTimer = -1;
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                if (actionTimer == -1) {
                                                    actionTimer = 20;
                                                }
                                                setObjectFlag(second, 8, getObjectFlag(second, 8) + 128);
                                                tickCountdown();
                                                break;
                                            }
                                        case 3:
                                            {
                                                if (actionTimer == -1) {
                                                    actionTimer = 16;
                                                    // Flags 7 and 8 keep value 6 plus half of value 8
                                                    // and value 7 plus half of value 9. These are the
                                                    // start points the sprite moves from.
                                                    setObjectFlag(second, 7, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1));
                                                    setObjectFlag(second, 8, getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                    createObjectImage(second);
                                                }
                                                int alpha;
                                                // Alpha drops by 20 per tick from 255. Example:
                                                // timer 3 gives 255 - 260 = -5, so alpha becomes 0
                                                // and the timer is set to 1.
                                                if ((alpha = 255 - 20 * (16 - actionTimer)) < 0) {
                                                    alpha = 0;
                                                    actionTimer = 1;
                                                }
                                                // The move completes at half the effect: timer 8
                                                // gives 8 * 200 / 16 = 100.
                                                int progress = min(100, (16 - actionTimer) * 200 / 16);
                                                moveSprite(second, lerp(getObjectFlag(second, 7), screenWidth >> 1, progress), lerp(getObjectFlag(second, 8), screenHeight >> 1, progress));
                                                // Scale grows by 256 per tick from 256, and the
                                                // angle turns 50 degrees per tick, wrapped to
                                                // 0..359.
                                                drawZoomed(screenWidth, screenHeight, 256 + 256 * (16 - actionTimer), 50 * (16 - actionTimer) % 360, alpha);
                                                tickCountdown();
                                                break;
                                            }
                                        case 4:
                                            {
                                                if (actionTimer == -1) {
                                                    actionTimer = 20;
                                                    createObjectImage(second);
                                                    moveSprite(second, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1),
                                                            getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                }
                                                // Alpha drops by 13 per tick, so at timer 0 it is
                                                // 255 - 260, which the clamp turns into 0.
                                                int alpha = max(0, 255 - 13 * (20 - actionTimer));
                                                // The region is read from captureImage only once and
                                                // shared as pixelSnapshot. Later ticks rework the same
                                                // array, so it must stay non-null for the whole
                                                // effect.
                                                if (capturePixels == null) {
                                                    capturePixels = new int[captureWidth * captureHeight];
                                                    int x = pixelOriginX = captureX;
                                                    int y = pixelOriginY = captureY;
                                                    int width = captureWidth;
                                                    copyStride = width;
                                                    pixelStride = width;
                                                    int height = captureHeight;
                                                    copyRows = height;
                                                    pixelRows = height;
                                                    captureImage.getRGB(capturePixels, 0, width, x, y, width, height);
                                                    pixelSnapshot = capturePixels;
                                                }
                                                // fade the opaque pixels, clear the rest
                                                for (int pixelIndex = capturePixels.length - 1; pixelIndex >= 0; pixelIndex--) {
                                                    int pixel;
                                                    int rgb = (pixel = capturePixels[pixelIndex]) & 0xffffff;
                                                    int value;
                                                    // The shift is signed, so any nonzero alpha byte
                                                    // counts as opaque. Pixels with alpha 0 or the key
                                                    // colour become 0, and they stay 0 on later ticks
                                                    // because the buffer is rewritten in place.
                                                    if ((pixel >> 24) != 0 && rgb != transparentColor) {
                                                        value = alpha << 24 | rgb;
                                                    } else {
                                                        value = 0;
                                                    }
                                                    capturePixels[pixelIndex] = value;
                                                }
                                                tickCountdown();
                                                break;
                                            }
                                        case 5:
                                            {
                                                if (actionTimer == -1) {
                                                    actionTimer = 12;
                                                    createObjectImage(second);
                                                    moveSprite(second, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1),
                                                            getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                }
                                                int alpha = max(0, 255 - 22 * (12 - actionTimer));
                                                int invertMask = 16777215;
                                                if (capturePixels == null) {
                                                    capturePixels = new int[captureWidth * captureHeight];
                                                    int x = pixelOriginX = captureX;
                                                    int y = pixelOriginY = captureY;
                                                    int width = captureWidth;
                                                    copyStride = width;
                                                    pixelStride = width;
                                                    int height = captureHeight;
                                                    copyRows = height;
                                                    pixelRows = height;
                                                    captureImage.getRGB(capturePixels, 0, width, x, y, width, height);
                                                    pixelSnapshot = capturePixels;
                                                }
                                                // fade and invert the opaque pixels, clear the rest
                                                for (int pixelIndex = capturePixels.length - 1; pixelIndex >= 0; pixelIndex--) {
                                                    int pixel;
                                                    int rgb = (pixel = capturePixels[pixelIndex]) & 0xffffff;
                                                    int value;
                                                    if ((pixel >> 24) != 0 && rgb != transparentColor) {
                                                        value = alpha << 24 | rgb ^ invertMask;
                                                    } else {
                                                        value = 0;
                                                    }
                                                    capturePixels[pixelIndex] = value;
                                                }
                                                tickCountdown();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // Flag 8 cuts any running effect short on this tick.
                                    if (isFlagSet(8)) {
                                        actionTimer = 0;
                                    }
                                    if (actionTimer == 0) {
                                        setObjectFlag(second, 5, 5);
                                        applyAnimFrame(second);
                                        scriptVars[44]--;
                                        selectNextDefeated();
                                        defeatEffectActive = false;
                                        clearSnapshot();
                                    }
                                } else {
                                    selectNextDefeated();
                                    if (scriptVars[35] >= 0) {
                                        second = entityHandles[scriptVars[35]];
                                    }
                                    // A capture is tried only when a target object exists and its
                                    // flag 11 is 0 or below. Otherwise both slots are cleared and
                                    // the sequence ends.
                                    if (second >= 0 && getObjectFlag(second, 11) <= 0) {
                                        if (isBelowLimit(scriptVars[35])) {
                                            createObjectImage(second);
                                            defeatEffectActive = true;
                                            // randomInt(6) picks one of effects 0 to 5, and each one
                                            // sets its own length on its first tick.
                                            defeatEffect = randomInt(6);
                                            actionTimer = -1;
                                            beginText(42);
                                            fillPlaceholder(0, getObjectFlag(second, 6), 1);
                                            showTicker(2000);
                                        } else {
                                            scriptVars[45]--;
                                            setObjectFlag(second, 5, 5);
                                            applyAnimFrame(second);
                                            if (isAtLeastLimit(scriptVars[35])) {
                                                // The type-12 marker spawned on a failed capture is
                                                // owned by this slot. The loop in the slot update
                                                // removes it once the owner's flag 11 rises above 0
                                                // again.
                                                int slot = registerSlot(addObject(12, null, getObjectValue(second, 4),
                                                        getObjectValue(second, 5) - getObjectValue(second, 9)), true);
                                                entityParents[slot] = scriptVars[35];
                                                setObjectFlag(second, 14, 0);
                                            }
                                            beginText(41);
                                            fillPlaceholder(0, getObjectFlag(second, 6), 1);
                                            showTicker(2000);
                                            selectNextDefeated();
                                        }
                                    } else {
                                        scriptVars[35] = -1;
                                        scriptVars[34] = -1;
                                        queueState(-1, true);
                                    }
                                }
                                // Both counters are checked. If both reach 0 on the same tick,
                                // state 8 is entered last.
                                if (scriptVars[44] == 0) {
                                    actionTimer = -1;
                                    queueState(7, true);
                                }
                                if (scriptVars[45] == 0) {
                                    actionTimer = -1;
                                    queueState(8, true);
                                }
                                break;
                            case 7:
                                {
                                    if (actionTimer == -1) {
                                        actionTimer = 0;
                                        reportBattleResult(1);
                                    }
                                    int member = 0;
                                    while (true) {
                                        // Members are scriptVars[42] slots starting at
                                        // scriptVars[41]. At most one member switches to state 6
                                        // per tick, because of the break.
                                        if (member >= scriptVars[42]) {
                                            break;
                                        }
                                        int objectIndex;
                                        int state;
                                        if ((state = getObjectFlag(objectIndex = entityHandles[member + scriptVars[41]], 5)) == 0) {
                                            setObjectFlag(objectIndex, 5, 6);
                                            applyAnimFrame(objectIndex);
                                            setAnimTimeScale(objectIndex, -(80 + randomInt(40)));
                                            break;
                                        }
                                        if (state == 6) {
                                            // Member lines lie 160 apart from 2688. Example:
                                            // member 2 aims at 3008. Each tick covers 1/20 of the
                                            // gap, so a gap under 20 stops moving.
                                            int lineY = 2688 + member * 640 / 4;
                                            int currentY;
                                            int stepY = ((currentY = getObjectFlag(objectIndex, 7)) - lineY) / 20;
                                            if (currentY > lineY) {
                                                setObjectFlag(objectIndex, 7, currentY - stepY);
                                            }
                                        }
                                        member++;
                                    }
                                    break;
                                }
                            case 8:
                                if (actionTimer == -1) {
                                    actionTimer = 0;
                                    reportBattleResult(2);
                                }
                                if (gameKey != 0) {
                                    resetKeys();
                                    setEventType(2);
                                }
                                break;
                            case 9:
                                if (actionTimer == -1) {
                                    actionTimer = 50;
                                    if (isFlagSet(8)) {
                                        actionTimer = 10;
                                    }
                                }
                                // After the countdown the timer stays pinned at 0, so
                                // reportBattleResult(3) and setEventType(3) run again on every later tick
                                // in this state.
                                if (--actionTimer < 0) {
                                    actionTimer = 0;
                                    reportBattleResult(3);
                                    setEventType(3);
                                }
                                break;
                            case 10:
                                queueState(deferredAction, true);
                                break;
                            default:
                                break;
                        }
                    }
                    updateTransition();
                    handled = overlayActive == 0;
                    break;
                }
            case 8:
                switch (splashState) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // The transition runs to its end inside this call, rendering each pass. A
                        // time of 0 or less is first set to 1 so the following passes add real
                        // elapsed time.
                        while (stateTicks < stateDuration) {
                            if (stateTicks > 0) {
                                stateTicks = (int) (stateTicks + (System.currentTimeMillis() - stateTickTime));
                                stateTickTime = System.currentTimeMillis();
                            } else {
                                stateTicks = 1;
                            }
                            repaintNow();
                        }
                        // frameStartTime is reset so the time spent blocked here is not counted as the
                        // next game step.
                        frameStartTime = System.currentTimeMillis();
                        splashDone = true;
                        break;
                    case 3:
                        while (stateTicks < stateDuration) {
                            if (stateTicks > 0) {
                                stateTicks = (int) (stateTicks + (System.currentTimeMillis() - stateTickTime));
                                stateTickTime = System.currentTimeMillis();
                                // The leading edge moves from -frameImageHeight to slideFrom -
                                // frameImageHeight, and the trailing edge moves from screenHeight up by
                                // slideDelta. Both are clamped at their end points.
                                frameImageY = -frameImageHeight + slideFrom * stateTicks / stateDuration;
                                bannerY = screenHeight - slideDelta * stateTicks / stateDuration;
                                if (frameImageY > slideFrom - frameImageHeight) {
                                    frameImageY = slideFrom - frameImageHeight;
                                }
                                if (bannerY < screenHeight - slideDelta) {
                                    bannerY = screenHeight - slideDelta;
                                }
                            } else {
                                stateTicks = 1;
                            }
                            repaintNow();
                        }
                        frameStartTime = System.currentTimeMillis();
                        splashDone = true;
                        break;
                    case 4:
                        {
                            while (stateTicks < stateDuration) {
                                if (stateTicks > 0) {
                                    stateTicks = (int) (stateTicks + (System.currentTimeMillis() - stateTickTime));
                                    stateTickTime = System.currentTimeMillis();
                                    // The band slides back from bannerRestY by up to slideFrom.
                                    // Neither edge goes past -frameImageHeight or 0. Unlike cases 0 to 3,
                                    // frameStartTime is not reset afterwards.
                                    int travelled = slideFrom * stateTicks / stateDuration;
                                    frameImageY = bannerRestY - frameImageHeight - travelled;
                                    bannerY = bannerRestY - travelled;
                                    if (frameImageY < -frameImageHeight) {
                                        frameImageY = -frameImageHeight;
                                    }
                                    if (bannerY < 0) {
                                        bannerY = 0;
                                    }
                                } else {
                                    stateTicks = 1;
                                }
                                repaintNow();
                            }
                            splashDone = true;
                            break;
                        }
                    case 5:
                        {
                            while (stateTicks < stateDuration) {
                                if (stateTicks > 0) {
                                    stateTicks = (int) (stateTicks + (System.currentTimeMillis() - stateTickTime));
                                    stateTickTime = System.currentTimeMillis();
                                    // The band slides forward from -frameImageHeight, with the leading
                                    // edge capped at 0 and the trailing edge capped at bannerRestY.
                                    int travelled = slideFrom * stateTicks / stateDuration;
                                    frameImageY = -frameImageHeight + travelled;
                                    bannerY = travelled;
                                    if (frameImageY > 0) {
                                        frameImageY = 0;
                                    }
                                    if (bannerY > bannerRestY) {
                                        bannerY = bannerRestY;
                                    }
                                } else {
                                    stateTicks = 1;
                                }
                                repaintNow();
                            }
                            splashDone = true;
                            break;
                        }
                    default:
                        splashDone = true;
                        break;
                }
                // The transition state never reports the tick as handled.
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * Applies a menu command. Commands 0, 3 and 7 do nothing here.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                return;
            case 1:
                // Command 1 only resumes from state 1, going back to the saved previousState.
                if (currentState == 1) {
                    currentState = previousState;
                    return;
                }
                break;
            case 3:
                return;
            case 7:
                return;
            case 8:
                // The request runs once. The flag is cleared before the call so a repeated command
                // does not repeat it. Settings are saved first, and the game restarts whether the
                // request fails or not.
                if (moreGamesRequested) {
                    stopPlayers();
                    saveConfig();
                    showScreen(7);
                    showScreen(-1);
                    moreGamesRequested = false;
                    try {
                        hostApp.platformRequest(moreGamesUrl);
                    } catch (Exception ignored) {}
                    activeCanvas.startGame();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Pausing records a start time only once, so repeated pause calls keep the first one. Resuming
     * moves stored timestamps forward by the paused time.
     */
    private static void setPaused(boolean paused) {
        if (paused) {
            if (pauseStartTime == -1L) {
                // The pause is taken to start 50 ms after the last frame time, not at the current
                // clock.
                pauseStartTime = frameStartTime + 50L;
            }
        } else {
            if (pauseStartTime != -1L) {
                long pausedFor = System.currentTimeMillis() - pauseStartTime;
                pauseStartTime = -1L;
                // A negative pause time returns early. This skips the pending screen, the needsRepaint
                // flag and the running check below.
                if (pausedFor < 0L) {
                    return;
                }
                // shift stored timestamps past the pause
                if (animStartTimes != null) {
                    for (int index = 0; index < animStartTimes.length; index++) {
                        animStartTimes[index] += pausedFor;
                    }
                }
            }
            if (currentMusic != -1) {
                int track = currentMusic;
                // Cleared before playing, because playSound skips the track that currentMusic
                // names as already playing.
                currentMusic = -1;
                playSound(track);
            }
            needsRepaint = true;
        }
        int state;
        // This runs on both pause and resume: with play states 6 or 7 underneath and no
        // suspension, the loop is marked as not running.
        if (((state = currentState == 2 ? coveredState : currentState) == 6 || state == 7) && !menuActive) {
            openGameMenu(false);
        }
    }


    /**
     * Paints the current screen. The volatile currentState is read once so the whole switch sees one
     * value; state 2 paints whatever screen coveredState names.
     */
    private static void paintScreen() {
        Graphics graphics = canvasGraphics;
        int paintState;
        if ((paintState = currentState) == 2) {
            paintState = coveredState;
        }
        switch (paintState) {
            case 0:
                if (splashState == 100) {
                    drawSplash(graphics);
                    return;
                }
                break;
            case 5:
                graphics.setColor(2105376);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                renderTransition();
                if (splashState == 100) {
                    drawSplash(graphics);
                }
                if (hintBubbleEnabled || hintFlashPending) {
                    drawHintBubble();
                }
                if (!statusVisible && !statusFlashPending) {
                    break;
                }
                drawStatusBubble();
                return;
            case 6:
                if (!aboutShown && splashState != 100) {
                    Graphics mapGraphics;
                    // Negating the translation gives the physical screen origin, so the fills
                    // below cover the whole display whatever translation is in effect.
                    int originX = -(mapGraphics = canvasGraphics).getTranslateX();
                    int originY = -mapGraphics.getTranslateY();
                    if (backBuffer != null) {
                        // The whole screen is cleared on request and on every shake tick, because
                        // a shaken map image moves and would leave the previous frame's edges
                        // uncovered. screenClearPending is cleared only here.
                        if (screenClearPending || shakeTimeLeft > 0) {
                            screenClearPending = false;
                            // The clip is widened first so the black fill is not limited by a clip
                            // left over from earlier drawing.
                            mapGraphics.setClip(-100, -100, 1000, 1000);
                            mapGraphics.setColor(-16777216);
                            mapGraphics.fillRect(originX, originY, screenWidth, screenHeight);
                            int[] clip = saveClipState(mapGraphics);
                            int translateX = mapGraphics.getTranslateX();
                            int translateY = mapGraphics.getTranslateY();
                            mapGraphics.setClip(-translateX, -translateY, screenWidth, screenHeight);
                            mapGraphics.setColor(-16777216);
                            mapGraphics.fillRect(-translateX, -translateY, screenWidth, 0);
                            mapGraphics.fillRect(-translateX, -translateY + screenHeight, screenWidth, 0);
                            restoreClip(mapGraphics, clip);
                        }
                        mapGraphics.setClip(originX, originY, screenWidth, screenHeight);
                        int viewLeft = snappedCameraX - cameraPosX + mapOffsetX;
                        int viewTop = snappedCameraY - cameraPosY + mapOffsetY;
                        // The map image is placed 16 pixels up and left of the view origin, so its
                        // visible content starts at drawX + 16 and drawY + 16. The letterbox clip
                        // below relies on this.
                        int drawX = viewLeft - (16 + viewInsetX);
                        int drawY = viewTop - (16 + viewInsetY);
                        // screen shake, strength interpolated over its duration
                        if (shakeTimeLeft > 0) {
                            // Strength moves linearly from start to end as shakeTimeLeft counts down.
                            // With start 100, end 0 and duration 10, it is 100 at ticks 10 and 50
                            // at ticks 5. shakeDuration must be non-zero whenever shakeTimeLeft is
                            // positive.
                            int strength = shakeStartStrength + (shakeEndStrength - shakeStartStrength) * (shakeDuration - shakeTimeLeft) / shakeDuration;
                            // The amplitude is strength percent of one eighth of the screen,
                            // rounded up. A width of 240 at strength 50 gives (30 * 50 + 99) / 100
                            // = 15 pixels.
                            int shakeX = (screenWidth / 8 * strength + 99) / 100;
                            drawX += randomInt(shakeX * 2) - shakeX;
                            int shakeY = (screenHeight / 8 * strength + 99) / 100;
                            drawY += randomInt(shakeY * 2) - shakeY;
                        }
                        // a map smaller than the screen is drawn clipped on a black background
                        int letterbox;
                        // Only the axis where the map is smaller is clipped to the map's size. The
                        // other axis keeps the full screen.
                        if ((letterbox = mapPixelWidth >= screenWidth && mapPixelHeight >= screenHeight ? 0 : 1) != 0) {
                            mapGraphics.setColor(-16777216);
                            mapGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            int clipX = 0;
                            int clipY = 0;
                            int clipWidth = screenWidth;
                            int clipHeight = screenHeight;
                            if (mapPixelWidth < screenWidth) {
                                clipX = drawX + 16;
                                clipWidth = mapPixelWidth;
                            }
                            if (mapPixelHeight < screenHeight) {
                                clipY = drawY + 16;
                                clipHeight = mapPixelHeight;
                            }
                            setClipAndSave(mapGraphics, clipX, clipY, clipWidth, clipHeight);
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        mapGraphics.drawImage(backBuffer, drawX, drawY, 20);
                        // The clip is reset to the full screen so the overlays drawn afterwards
                        // are not cut to the map area.
                        if (letterbox != 0) {
                            setClipAndSave(mapGraphics, 0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        // With no map image loaded, the view is plain black.
                        mapGraphics.setColor(-16777216);
                        mapGraphics.fillRect(originX, originY, screenWidth, screenHeight);
                    }
                }
                renderTransition();
                if (splashState != 100) {
                    if (hintBubbleEnabled || hintFlashPending) {
                        drawHintBubble();
                    }
                    if (statusVisible || statusFlashPending) {
                        drawStatusBubble();
                    }
                }
                // This is a stats panel: a caption frame with arrows, and a stats frame below it,
                // both anchored to the bottom of the screen.
                if (partyScreenOpen && !aboutShown) {
                    Graphics panelGraphics = canvasGraphics;
                    int rowHeight;
                    int captionHeight = (rowHeight = lineHeight) * 3 / 2;
                    // Shift binds looser than +, so this is (rowHeight + 3) << 1. A rowHeight of
                    // 12 gives 30 + 18 + 8 = 56, and captionHeight is 18.
                    int statsHeight = (rowHeight + 2 + 1 << 1) + rowHeight * 3 / 2 + 8;
                    int[] clip = saveClipState(panelGraphics);
                    drawTiledFrame(panelGraphics, 1, 12, 1, screenHeight - statsHeight - captionHeight - 1, screenWidth - 2, captionHeight);
                    int captionY = screenHeight - statsHeight - captionHeight + 4;
                    drawLayout(screenWidth >> 1, captionY, 16711935, captionCentered ? 9 : 0, captionChars, captionTextLayout, captionColorSpans);
                    fontColors[0] = -9852928;
                    drawText(0, leftArrowChar, 0, 1, 11, captionY);
                    // The right arrow is placed so that its right edge sits 11 pixels from the
                    // screen edge, mirroring the left arrow at x = 11.
                    drawText(0, rightArrowChar, 0, 1, screenWidth - 11 - charWidth(0, rightArrowChar[0], false), captionY);
                    restoreClip(panelGraphics, clip);
                    drawTiledFrame(panelGraphics, 0, 3, 1, screenHeight - statsHeight - 1, screenWidth - 2, statsHeight);
                    fontColors[0] = defaultTextColor;
                    setClipAndSave(panelGraphics, 0, 0, 1000, 1000);
                    int rowY = screenHeight - statsHeight + 4;
                    // Left column values are right-aligned to this x. A width of 240 gives 5 + 120
                    // - 11 = 114.
                    int leftColumnEnd = 5 + (screenWidth >> 1) - 11;
                    StringBuffer buffer = new StringBuffer();
                    int valueRight;
                    int lastRowY;
                    // partyScreenPage 4 shows the counters and play time. Any other index shows the
                    // values of entry partyOrder[partyScreenPage], so partyOrder must be set and long
                    // enough.
                    if (partyScreenPage != 4) {
                        char[] firstLabel = getText(55);
                        drawText(0, firstLabel, 0, firstLabel.length, 5, rowY);
                        int firstValue = getObjectFlag(partyOrder[partyScreenPage], 10);
                        buffer.setLength(0);
                        buffer.append(firstValue);
                        char[] firstText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), firstText, 0);
                        int firstWidth = measureText(0, firstText, 0, firstText.length);
                        drawText(0, firstText, 0, firstText.length, leftColumnEnd - firstWidth, rowY);
                        int secondRowY = rowY + rowHeight;
                        char[] secondLabel = getText(56);
                        drawText(0, secondLabel, 0, secondLabel.length, 5, secondRowY);
                        int secondValue = getObjectFlag(partyOrder[partyScreenPage], 15);
                        buffer.setLength(0);
                        buffer.append(secondValue);
                        char[] secondText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), secondText, 0);
                        int secondWidth = measureText(0, secondText, 0, secondText.length);
                        drawText(0, secondText, 0, secondText.length, leftColumnEnd - secondWidth, secondRowY);
                        int thirdRowY = secondRowY + rowHeight;
                        char[] thirdLabel = getText(57);
                        drawText(0, thirdLabel, 0, thirdLabel.length, 5, thirdRowY);
                        int thirdValue = getObjectFlag(partyOrder[partyScreenPage], 16);
                        buffer.setLength(0);
                        buffer.append(thirdValue);
                        char[] thirdText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), thirdText, 0);
                        int thirdWidth = measureText(0, thirdText, 0, thirdText.length);
                        drawText(0, thirdText, 0, thirdText.length, leftColumnEnd - thirdWidth, thirdRowY);
                        int progressRowY = thirdRowY + rowHeight;
                        char[] progressLabel = getText(58);
                        int progressLabelWidth = measureText(0, progressLabel, 0, progressLabel.length);
                        drawText(0, progressLabel, 0, progressLabel.length, 5, progressRowY);
                        buffer.setLength(0);
                        int nextLevel = getObjectFlag(partyOrder[partyScreenPage], 13) + 1;
                        short threshold;
                        int progress;
                        // Progress is (threshold - flag 17) * 100 + flag 18, clamped at 0, and
                        // shown against threshold * 100. Threshold 50, flag 17 = 48 and flag 18 =
                        // 30 give "230/5000". levelUpThresholds must have an entry at flag 13 + 1.
                        if ((progress = ((threshold = levelUpThresholds[nextLevel]) - getObjectFlag(partyOrder[partyScreenPage], 17)) * 100 + getObjectFlag(partyOrder[partyScreenPage], 18)) < 0) {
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
                        valueRight = (rightX = (screenWidth >> 1) + 5) + (screenWidth >> 1) - 11;
                        char[] rightTopLabel = getText(59);
                        drawText(0, rightTopLabel, 0, rightTopLabel.length, rightX, rightY);
                        buffer.setLength(0);
                        buffer.append(getObjectFlag(partyOrder[partyScreenPage], 11));
                        buffer.append('/');
                        buffer.append(getObjectFlag(partyOrder[partyScreenPage], 12));
                        char[] rightTopText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), rightTopText, 0);
                        int rightTopWidth = measureText(0, rightTopText, 0, rightTopText.length);
                        drawText(0, rightTopText, 0, rightTopText.length, valueRight - rightTopWidth, rightY);
                        int rightMiddleY = rightY + rowHeight;
                        char[] rightMiddleLabel = getText(61);
                        drawText(0, rightMiddleLabel, 0, rightMiddleLabel.length, rightX, rightMiddleY);
                        buffer.setLength(0);
                        // Both values are shown divided by 100, truncated toward zero.
                        buffer.append(getObjectFlag(partyOrder[partyScreenPage], 14) / 100);
                        buffer.append('/');
                        buffer.append(getObjectFlag(partyOrder[partyScreenPage], 19) / 100);
                        char[] rightMiddleText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), rightMiddleText, 0);
                        int rightMiddleWidth = measureText(0, rightMiddleText, 0, rightMiddleText.length);
                        drawText(0, rightMiddleText, 0, rightMiddleText.length, valueRight - rightMiddleWidth, rightMiddleY);
                        int levelY = rightMiddleY + rowHeight;
                        char[] levelLabel = getText(60);
                        drawText(0, levelLabel, 0, levelLabel.length, rightX, levelY);
                        buffer.setLength(0);
                        buffer.append(getObjectFlag(partyOrder[partyScreenPage], 13) + 1);
                        char[] levelText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), levelText, 0);
                        int levelWidth = measureText(0, levelText, 0, levelText.length);
                        drawText(0, levelText, 0, levelText.length, valueRight - levelWidth, levelY);
                        lastRowY = levelY + rowHeight;
                    } else {
                        // This variant has no right column, so values are right-aligned 5 pixels
                        // from the screen edge.
                        valueRight = screenWidth - 5;
                        char[] firstLabel = getText(368);
                        drawText(0, firstLabel, 0, firstLabel.length, 5, rowY);
                        short firstCount = scriptVars[62];
                        buffer.setLength(0);
                        buffer.append(firstCount);
                        char[] firstText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), firstText, 0);
                        int firstWidth = measureText(0, firstText, 0, firstText.length);
                        drawText(0, firstText, 0, firstText.length, valueRight - firstWidth, rowY);
                        int secondRowY = rowY + rowHeight;
                        char[] secondLabel = getText(370);
                        drawText(0, secondLabel, 0, secondLabel.length, 5, secondRowY);
                        short secondCount = scriptVars[63];
                        buffer.setLength(0);
                        buffer.append(secondCount);
                        char[] secondText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), secondText, 0);
                        int secondWidth = measureText(0, secondText, 0, secondText.length);
                        drawText(0, secondText, 0, secondText.length, valueRight - secondWidth, secondRowY);
                        int thirdRowY = secondRowY + rowHeight;
                        char[] thirdLabel = getText(366);
                        drawText(0, thirdLabel, 0, thirdLabel.length, 5, thirdRowY);
                        short thirdCount = scriptVars[64];
                        buffer.setLength(0);
                        buffer.append(thirdCount);
                        buffer.append('/');
                        buffer.append(scriptVars[65]);
                        char[] thirdText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), thirdText, 0);
                        int thirdWidth = measureText(0, thirdText, 0, thirdText.length);
                        drawText(0, thirdText, 0, thirdText.length, valueRight - thirdWidth, thirdRowY);
                        lastRowY = thirdRowY + rowHeight;
                        // play time as hh:mm:ss
                        char[] timeLabel = getText(369);
                        buffer.setLength(0);
                        buffer.append(timeLabel);
                        buffer.append(' ');
                        long totalMillis = elapsedMillis;
                        int hourMillis = 3600000;
                        int hours;
                        if ((hours = (int) (totalMillis / hourMillis)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(hours);
                        buffer.append(':');
                        long remainder = totalMillis % hourMillis;
                        int minuteMillis = 60000;
                        int minutes;
                        if ((minutes = (int) (remainder / minuteMillis)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(minutes);
                        buffer.append(':');
                        int seconds;
                        if ((seconds = (int) (remainder % minuteMillis / 1000)) < 10) {
                            buffer.append('0');
                        }
                        buffer.append(seconds);
                        char[] timeText = new char[buffer.length()];
                        buffer.getChars(0, buffer.length(), timeText, 0);
                        drawText(0, timeText, 0, timeText.length, 5, lastRowY);
                    }
                    // The mark goes on the last row, right-aligned to whichever value column the
                    // branch above set.
                    fontColors[0] = -65536;
                    int markWidth = measureText(0, checkMark, 0, 1);
                    drawText(0, checkMark, 0, 1, valueRight - markWidth, lastRowY);
                }
                if (aboutShown) {
                    // aboutRefreshPending is set by openGameMenu. The about text is rebuilt once, keeping the
                    // current scroll offset.
                    if (aboutRefreshPending) {
                        aboutRefreshPending = false;
                        showAbout(false);
                    }
                    frameStartTime = System.currentTimeMillis();
                    int offset = aboutScrollY;
                    int[] clip = saveClipState(canvasGraphics);
                    // 24-pixel bands at the top and bottom are kept clear. This matches the start
                    // offset of screenHeight - 24 set by showAbout(true).
                    setClipAndSave(canvasGraphics, 0, 24, screenWidth, screenHeight - 48);
                    drawLayout(17, offset, 16711935, 1, textBuffer, textLayout, textColorSpans);
                    restoreClip(canvasGraphics, clip);
                    // The first frame after a restart only records the time, so it scrolls by
                    // zero.
                    if (aboutScrollTime == 0L) {
                        aboutScrollTime = System.currentTimeMillis();
                    }
                    // scroll the text up until it has passed completely
                    if (-aboutScrollY > textLayout[8]) {
                        hideAbout();
                    } else {
                        // The text moves one pixel per 30 ms elapsed since the last frame; 90 ms
                        // moves it 3 pixels, and the rest of the 30 ms carries over.
                        int moved = (int) ((System.currentTimeMillis() - aboutScrollTime) / 30L);
                        aboutScrollY -= moved;
                        aboutScrollTime += moved * 30L;
                    }
                }
                if (splashState == 100) {
                    drawSplash(graphics);
                    return;
                }
                break;
            case 7:
                // The progress display is drawn while splashDone is set or a transition is under
                // way.
                if (splashDone || splashState != 100) {
                    paintScene();
                }
                renderTransition();
                if (!splashDone && splashState == 100) {
                    drawSplash(graphics);
                    return;
                }
                if (hintBubbleEnabled || hintFlashPending) {
                    drawHintBubble();
                }
                if (!statusVisible && !statusFlashPending) {
                    break;
                }
                drawStatusBubble();
                return;
            case 8:
                drawSplash(graphics);
                if (splashState == 100) {
                    drawSplash(graphics);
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
        int available = screenWidth - 12 - 22 - paddingOf(5);
        int addressWidth = measureText(0, address, 0, address.length);
        textBuilder.setLength(0);
        appendText(95, false);
        replacePlaceholder(0, readProperty("MIDlet-Version"));
        // a too wide address is given break points
        replacePlaceholder(1, addressWidth <= available ? address : "www.\\studio\\.example".toCharArray());
        parseColorCodes(null, -13312);
        textColorSpans = parsedColorSpans;
    }

    /**
     * Pixels the scroll column takes from a text box's width, for the given column inset.
     */
    private static int paddingOf(int inset) {
        return inset;
    }


    /**
     * restart true starts the text at the bottom of the clipped band. false keeps the current
     * offset and only resets timing. Flag 0x80000 lays the text out with a height of 100000, so
     * the whole text forms one page.
     */
    private static void showAbout(boolean restart) {
        aboutShown = true;
        if (restart) {
            aboutScrollTime = 0L;
            aboutScrollY = screenHeight - 24;
        } else {
            aboutScrollTime = System.currentTimeMillis();
        }
        buildAboutText();
        openTextBox(getText(-2), 2, 524288);
        frameStartTime = System.currentTimeMillis();
    }


    /**
     * Clearing aboutScrollTime makes the next showAbout begin its timing from the first painted frame.
     */
    private static void hideAbout() {
        aboutShown = false;
        aboutScrollTime = 0L;
        textColorSpans = null;
    }


    /**
     * With immediately false, this only sets aboutRefreshPending and gameMenuPending. Otherwise task 19 runs at
     * once on a free slot while the other 15 slots are kept as they were.
     */
    private static void openGameMenu(boolean immediately) {
        aboutRefreshPending = true;
        if (immediately) {
            gameMenuPending = false;
            // findFreeSlot must return an index from 0 to 15, as it indexes states and
            // slotFlags.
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
                    runSlots(slot, 1);
                } catch (Exception ignored) {}
            } while (slotFlags[slot] != 0);
            for (int index = 0; index < 16; index++) {
                if (index != slot) {
                    restoreSlotState(states[index]);
                }
            }
            currentSlot = previousSlot;
            gameMenuPending = false;
            return;
        }
        gameMenuPending = true;
    }


    /**
     * Each mask bit drops references to images: 4, 0x100 and 0x200 all clear logoImage; 0x10
     * clears frameImage; 8 clears titleImage; 0x20 clears both bar tiles; 0x80 clears itemIconImage.
     * The garbage collector is then requested.
     */
    private static void releaseImages(int mask) {
        if ((mask & 4) != 0) {
            logoImage = null;
        }
        if ((mask & 0x100) != 0) {
            logoImage = null;
        }
        if ((mask & 0x200) != 0) {
            logoImage = null;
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
            itemIconImage = null;
        }
        System.gc();
    }


    /**
     * The palette read at the given offset is also kept in paletteData.
     */
    private static byte[] loadPalette(int offset) {
        return paletteData = loadBytes("/plte.bin", offset);
    }


    /**
     * Bit 0x80 here matches the itemIconImage bit in releaseImages. Bit 0x40 loads frameTileImage.
     */
    private static void loadImages(int mask) {
        if ((mask & 0x40) != 0) {
            frameTileImage = loadImage("/m2.bin", 0, 0, 0);
        }
        if ((mask & 0x80) != 0) {
            itemIconImage = loadImage("/g.bin", 0, 0, 0);
        }
    }


    /**
     * A null text clears the layout and returns early, so menuFlags and the panel geometry keep their
     * previous values. Modes 0 to 3 choose the width and height of the text area.
     */
    private static void openTextBox(char[] text, int mode, int boxFlags) {
        textBoxMode = mode;
        setStatusText(true);
        setHintText(hintVisible);
        textBuffer = text;
        if (text == null) {
            textLayout = null;
            return;
        }
        switch (mode) {
            case 0:
                textLayout = layoutText(text, '\0', screenWidth - 12, screenHeight >> 1, 0, 0, true);
                readTimeLeft = -1;
                break;
            case 1:
                textLayout = layoutText(text, '\0', screenWidth - 12 - 22, (screenHeight - 24) / 3, 0, getFontDescent(0) + 1, true);
                countPages(text);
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
                            textLayout = layoutText(text, '\0', screenWidth - 12 - 22, 100000, 0, getFontDescent(0) + 1, true);
                        } else if ((boxFlags & 0x20000) == 0) {
                            textLayout = layoutText(text, '\0', screenWidth - 12 - 22 - (withScrollbar != 0 ? paddingOf(5) : 0), screenHeight - 12 - computeBarEnd(), 0, getFontDescent(0) + 1,
                                    true);
                        } else {
                            textLayout = layoutText(text, '\0', screenWidth - 12 - 22 - (withScrollbar != 0 ? paddingOf(5) : 0), screenHeight - captionBarHeight - 2 - 12 - computeBarEnd(), 0,
                                    getFontDescent(0) + 1, true);
                        }
                        if (withScrollbar == 0 && retry != 0) {
                            retry = withScrollbar = !isLayoutDone(textLayout) ? 1 : 0;
                            continue;
                        }
                        retry = 0;
                    }
                    countPages(text);
                    break;
                }
            case 3:
                textLayout = layoutText(text, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                break;
            default:
                break;
        }
        // Every mode that reaches here takes readTimeLeft from the layout.
        readTimeLeft = textLayout[14];
        menuFlags = boxFlags;
        layoutByMode(mode);
    }


    /**
     * Pages forward to the end to count the pages, then steps back the same number of times to
     * return to the first page. pageCount includes the last page. textLayout must already hold a
     * layout of text.
     */
    private static void countPages(char[] text) {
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
    private static void setCaption(int first, int second, boolean centered) {
        captionCentered = centered;
        StringBuffer buffer = new StringBuffer();
        if (first != -1) {
            buffer.append(getText(first));
        }
        if (first != -1 && second != -1) {
            buffer.append(", ");
        }
        if (second != -1) {
            buffer.append(getText(second));
        }
        captionChars = null;
        if (buffer.length() > 0) {
            captionChars = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), captionChars, 0);
            captionChars = parseColorCodes(captionChars, -16731968);
            // parsedColorSpans is created only once, sized from the first caption. Later captions
            // reuse it unchanged.
            if (parsedColorSpans == null) {
                (parsedColorSpans = new int[2])[0] = buffer.length();
                parsedColorSpans[1] = -16731968;
            }
            captionColorSpans = parsedColorSpans;
        }
        if (captionChars != null) {
            (captionTextLayout = layoutText(captionChars, '\0', 10000, 1000, 0, 2, true))[5] = measureText(0, captionChars, 0, captionChars.length);
        }
        captionScrollX = 0;
        captionScrollDir = -1;
        captionScrollPause = 20;
        layoutHeader();
    }


    /**
     * Places the text panel. In mode 2, menuFlags & 0xf0000 picks the placement: 0 sits above a
     * 24-pixel bottom band; 0x20000 fills the area below the top bar; 0x40000 is inset 15 pixels;
     * any other value, such as 0x80000 from showAbout, takes its size from the layout.
     */
    private static void layoutByMode(int mode) {
        switch (mode) {
            case 1:
                panelWidth = screenWidth - 12;
                panelHeight = textLayout[7] + 8;
                // minPanelHeight applies only while textLayout[2] is less than textLayout[0].
                if (textLayout[2] < textLayout[0] && panelHeight < minPanelHeight) {
                    panelHeight = minPanelHeight;
                }
                // Subtraction binds before the shift, so a width of 240 with panel 228 gives x =
                // 12 >> 1 = 6.
                panelX = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 24;
                return;
            case 2:
                switch (menuFlags & 0xf0000) {
                    case 0:
                        panelWidth = screenWidth - 12;
                        panelHeight = textLayout[7] + 8;
                        if (textLayout[2] < textLayout[0] && panelHeight < minPanelHeight) {
                            panelHeight = minPanelHeight;
                        }
                        panelX = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 24;
                        return;
                    case 131072:
                        panelWidth = screenWidth - 12;
                        panelHeight = screenHeight - captionBarHeight - 12 - computeBarEnd();
                        panelY = computeBarEnd() + 6 + (screenHeight + captionBarHeight - 12 - computeBarEnd() - panelHeight >> 1);
                        panelX = 6;
                        return;
                    case 262144:
                        panelWidth = screenWidth - 30;
                        panelHeight = textLayout[7];
                        panelY = 15;
                        panelX = 15;
                        return;
                    default:
                        panelWidth = textLayout[5];
                        panelHeight = textLayout[7];
                        panelX = screenWidth - panelWidth >> 1;
                        panelY = screenHeight - panelHeight - 24;
                        return;
                }
            case 3:
                panelWidth = screenWidth - 20;
                panelHeight = textLayout[8] + 3 * getFontAscent(0);
                panelX = screenWidth - panelWidth >> 1;
                panelY = screenHeight - panelHeight - 10;
                break;
            default:
                break;
        }
    }


    static private void updateTextBox(int amount, int kind)
    {
        switch (kind)
        {

            // Kind 0 only lowers readTimeLeft; kind 2 turns pages; every other kind is ignored.
            case 0 :
            {
                readTimeLeft -= amount;
                if (menuFlags == 3 && (pressedKey == 1 || pressedKey == 3))
                {
                    readTimeLeft = 0;
                    resetKeys();
                }
                return;
            }

            case 2 :
                break;
            default:
                return;
        }
        if (pressedKey == cancelKey)
        {
            menuClosed = true;
            menuExit = true;
            return;
        }
        if (pressedKey != 9 && pressedKey != 10 && pressedKey != 3 && pressedKey != 1)
        {
            return;
        }
        int forward;
        // Any state but 1 moves forward. Once the layout is done, moving forward ends the turn,
        // and the exit flag is set only for states 9 and 10.
        if ((forward = pressedKey != 1 ? 1 : 0) != 0 && isLayoutDone(textLayout))
        {
            menuClosed = true;
            menuExit = pressedKey == 9 || pressedKey == 10;
        }
        else
        {
            if (forward != 0)
            {
                nextPage(textBuffer, textLayout);
                if (pageIndex < pageCount)
                {
                    pageIndex++;
                }
            }
            else
            {
                previousPage(textBuffer, textLayout);
                if (pageIndex > 0)
                {
                    pageIndex--;
                }
            }
            layoutByMode(kind);
            System.currentTimeMillis();
            // lastTurn is captured only once, while it still holds -1.
            if (lastTurn == -1)
            {
                lastTurn = textLayout[14];
            }
        }
        resetKeys();
    }


    static private void setHintText(boolean visible)
    {

        hintVisible = visible;
        hintBubbleEnabled = true;
        hintTimer = 3 * cellStride;
        hintStartTime = System.currentTimeMillis();
        if (visible)
        {
            if (!isFlagSet(23))
            {
                hintText = getText(94);
            }
        }
        else
        {
            hintText = closeBracket;
        }
        // Later assignments win. Flag 23 empties the text, and gameState 0 or an effective state
        // of 7 forces checkMark, whatever textBoxMode chose.
        switch (textBoxMode)
        {

            case 0 :
            case 2 :
                hintText = checkMark;
                // When currentState is 2, coveredState is treated as the effective state.
                if ((currentState == 2 ? coveredState : currentState) == 6)
                {
                    hintText = new char[0];
                }
                break;
            case 1 :
                hintText = new char[0];
                break;
        }
        if ((currentState == 2 ? coveredState : currentState) == 7)
        {
            hintText = checkMark;
        }
        if (gameState == 0)
        {
            hintText = checkMark;
        }
        if (isFlagSet(23))
        {
            hintText = new char[0];
        }
        // The width is measured only after the final choice of text, so that drawHintBubble
        // centres what is actually shown.
        hintWidth = measureText(0, hintText, 0, hintText.length);
    }


    static private void drawHintBubble()
    {
        if (splashState == 100)
        {
            return;
        }
        if (battleLoaded && (partyScreenOpen || !selectingTarget))
        {
            return;
        }
        if (partyScreenOpen)
        {
            return;
        }
        if (textBoxMode == 1)
        {
            return;
        }
        if (hintText.length <= 0)
        {
            return;
        }
        if (transitionMode != 0 && transitionMode != 1 && !animFinished[3] && !hintVisible)
        {
            return;
        }
        if (!menuActive && (transitionMode == 1 || transitionMode == 0))
        {
            return;
        }

        // The bubble rests one cell above the bottom. While hintTimer is negative it is pushed
        // down by -hintTimer px, and it stops drawing once its top reaches screenHeight.
        int ypos = screenHeight - cellStride;
        int[] savedClip = saveClipState(canvasGraphics);
        setClipAndSave(canvasGraphics, 0, 0, screenWidth, screenHeight);
        int bubbleWidth = hintWidth + 16;
        if (hintTimer < 0)
        {
            ypos -= hintTimer;
        }
        // The 2-second display time starts on the first frame drawn after setHintText, not when
        // the text was set.
        if (hintTimer == 3 * cellStride)
        {
            hintStartTime = System.currentTimeMillis();
        }
        if (ypos < screenHeight)
        {
            hintTimer -= 2;
        }
        // After 2000 ms the timer jumps to -40, moving the bubble 40 px down. It then keeps
        // dropping 2 px a frame, and once it is off screen it stays hidden until the text is set
        // again.
        if (System.currentTimeMillis() - hintStartTime > 2000)
        {
            hintTimer = -40;
        }
        if (ypos >= screenHeight)
        {
            return;
        }

        drawTiledFrame(canvasGraphics, 0, 14, screenWidth - bubbleWidth, ypos, bubbleWidth + 8, cellStride + 1);
        // This compares array references, so it turns red only when hintText is the checkMark
        // array itself.
        fontColors[0] = hintText == checkMark ? -65536 : -9852928;
        drawText(0, hintText, 0, hintText.length, screenWidth - bubbleWidth + (bubbleWidth - hintWidth >> 1), ypos + (cellStride - lineHeight >> 1) + 1);
        restoreClip(canvasGraphics, savedClip);
    }


    static private void setStatusText(boolean visible)
    {

        statusVisible = visible;
        statusStartTime = System.currentTimeMillis();
        if (visible)
        {
            statusTimer = 3 * cellStride;
            if (statusFlashPending)
            {
                statusText = openBracket;
            }
            switch (textBoxMode)
            {
                case 0 :
                    statusText = tickMark;
                    break;
                case 2 :
                    statusText = scrollDownArrow;
                    if ((currentState == 2 ? coveredState : currentState) == 6)
                    {
                        statusText = new char[0];
                    }
                    break;
                case 1 :
                    statusText = new char[0];
                    break;
                default :
                    statusText = openBracket;
                    break;
            }

            statusWidth = measureText(0, statusText, 0, statusText.length);
        }
    }


    static private void drawStatusBubble()
    {
        if (splashState == 100)
        {
            return;
        }
        if (battleLoaded)
        {
            return;
        }
        if (statusText.length <= 0)
        {
            return;
        }

        int xpos = -8;
        int ypos = screenHeight - cellStride;
        int[] savedClip = saveClipState(canvasGraphics);
        setClipAndSave(canvasGraphics, 0, 0, screenWidth, screenHeight);
        int bubbleWidth = statusWidth + 4;
        if (statusTimer < 0)
        {
            ypos -= statusTimer;
        }
        if (statusTimer == 3 * cellStride)
        {
            statusStartTime = System.currentTimeMillis();
        }
        if (ypos < screenHeight)
        {
            statusTimer -= 2;
        }
        if (System.currentTimeMillis() - statusStartTime > 2000)
        {
            statusTimer = -40;
        }
        if (ypos >= screenHeight)
        {
            return;
        }

        drawTiledFrame(canvasGraphics, 0, 13, xpos, ypos, bubbleWidth + 8 + 2, cellStride + 2);
        fontColors[0] = statusText == checkMark ? -65536 : -9852928;
        drawText(0, statusText, 0, statusText.length, 3, ypos + (cellStride - lineHeight >> 1) + 1);
        restoreClip(canvasGraphics, savedClip);
    }


    static private void drawScrollBar(Graphics graphics, boolean showLeft, boolean showRight, int thumbPercent, int positionPercent, boolean topBar, boolean showDown)
    {
        int barTop = topBar ? 0 : captionBarHeight - 2;
        int barInset = topBar ? 4 : 3;
        // + binds tighter than <<, so this is panelHeight - barTop - 2 * (barInset + 4 +
        // lineHeight). For example, 200 - 0 - 2 * (4 + 4 + 12) = 160.
        int barLength = panelHeight - barTop - (barInset + 4 + lineHeight << 1);
        int thumbLength;
        // The thumb length is a percentage of the track, capped at 120 px. For example, 25% of 160
        // is 40.
        if ((thumbLength = thumbPercent * barLength / 100) > 120)
        {
            thumbLength = 120;
        }
        // The thumb moves over the track length minus its own length. For example, 50% of (160 -
        // 40) is 60, plus 20 px for the arrow row.
        int thumbOffset = positionPercent * (barLength - thumbLength) / 100 + barTop + barInset + lineHeight + 4;
        setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
        fontColors[0] = topBar ? -13312 : -9852928;
        if (showLeft)
        {
            drawText(0, scrollUpArrow, 0, 1, panelX + panelWidth - 16 + (16 - charWidth(0, scrollUpArrow[0], false) >> 1), panelY + barTop + barInset);
        }
        if (!topBar && showRight || topBar && (showRight || !showRight && showDown))
        {
            drawText(0, showRight ? scrollDownArrow : downArrow, 0, 1, panelX + panelWidth - 16 + (16 - charWidth(0, showRight ? scrollDownArrow[0] : downArrow[0],
                    false) >> 1), panelY + barTop + barInset + barLength + 8 + lineHeight);
        }
        // The thumb is drawn only when it is longer than 2 px and shorter than the track, and bit
        // 0x8000000 of menuFlags is clear.
        if (thumbLength > 2 && thumbPercent < 100 && thumbLength < barLength && (menuFlags & 0x8000000) == 0)
        {
            int trackX = panelX + panelWidth - 16 + 4;
            int trackY = panelY + barTop + barInset + lineHeight + 4;
            graphics.setColor(-14934265);
            graphics.fillRect(trackX - 1, trackY - 1, 9, barLength + 2);
            graphics.setColor(topBar ? -13312 : -9852928);
            graphics.fillRect(trackX, panelY + thumbOffset, 7, thumbLength);
        }
    }


    static private void drawTextBox()
    {
        Graphics menuGraphics;
        setClipAndSave(menuGraphics = canvasGraphics, 0, 0, screenWidth, screenHeight);
        if (titleBackgroundShown)
        {
            drawTitleBackground(menuGraphics);
        }
        int font = textLayout[13];
        fontColors[font] = defaultTextColor;
        int captionEmpty = captionChars == null ? 1 : 0;
        int captionNarrow = 1;
        if (captionChars != null && captionChars.length > 0)
        {
            int captionWidth;
            if ((captionWidth = captionTextLayout[5] + 22) > panelWidth || captionCentered)
            {
                captionWidth = panelWidth;
                captionNarrow = 0;

                // a caption wider than the panel scrolls back and forth, pausing at each end
                if ((captionScrollDir == -1 && captionWidth - captionScrollX - 16 < captionTextLayout[5]) || (captionScrollDir == 1 && captionScrollX < 0))
                {
                    if (captionScrollPause == 0)
                    {
                        captionScrollX += captionScrollDir;
                    }
                    else
                    {
                        captionScrollPause--;
                    }
                }
                else
                {
                    captionScrollDir = -captionScrollDir;
                    captionScrollPause = 20;
                }
            }
            drawTiledFrame(menuGraphics, 1, 12, panelX, panelY - captionBarHeight, captionWidth, captionBarHeight);

            int[] savedClip = saveClipState(menuGraphics);
            setClipAndSave(menuGraphics, panelX + 11, panelY - captionBarHeight + 2, captionWidth - 16, captionTextHeight);
            drawLayout(panelX + captionScrollX + (captionCentered ? (panelWidth >> 1) : 11), panelY - captionBarHeight + 2, 16711935, captionCentered ? 9 : 0, captionChars,
                    captionTextLayout, captionColorSpans);
            restoreClip(menuGraphics, savedClip);
        }

        // Bit 1 joins the top-left corner to the caption frame. Bit 2 also joins the top-right
        // corner when the caption spans the whole panel width.
        drawTiledFrame(menuGraphics, 0, (captionEmpty != 0 ? 0 : 1) | (captionNarrow != 0
                ? 0
                : 2), panelX, panelY, panelWidth, panelHeight);
        fontColors[0] = (-13312);
        drawLayout(panelX + 11, panelY + 3, 16711935, 0, textBuffer, textLayout, textColorSpans);
        if (captionChars == null)
        {
            captionBarHeight = 0;
        }
        // The thumb size is 100 / pageCount percent and its position is 100 * pageIndex /
        // (pageCount - 1). For example, 4 lines at page 2 give 25% and 66%. The pageCount > 1
        // guard avoids dividing by zero.
        drawScrollBar(menuGraphics, textLayout[3] != 0, (textLayout[3] + textLayout[2]) != textLayout[0], pageCount > 1 ? 100 / pageCount : 100,
                pageCount > 1 ? 100 * pageIndex / (pageCount - 1) : 0, true, menuFlags != 3);
        drawStatusBubble();
        drawHintBubble();
    }


    static private void drawTiledFrame(Graphics graphics, int frameSet, int edgeFlags, int x, int y, int width, int height)
    {
        drawTiledFrameClipped(graphics, frameSet, edgeFlags, x, y, width, height, false);
    }


    static private void drawTiledFrameClipped(Graphics graphics, int frameSet, int edgeFlags, int x, int y, int width, int height, boolean clipped)
    {
        int[] savedClip = saveClipState(graphics);
        if (!clipped)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
        {
            setClipAndSave(graphics,x,y,width,height);
            x -= 1;
            y -= 1;
            width += 2;
            height += 2;
        }

        int right = x + width;
        int bottom = y + height;

        int tileBase = frameSet * 9;

        // Rows and columns step in 8 px tiles: index 0 is the first tile, 2 the last and 1 any
        // middle one. The last tile is moved back to end exactly at the edge, so it may overlap
        // the previous tile.
        for (int ty = y; ty < bottom; ty += 8)
        {
            int rowIdx = 1;
            if (ty == y)
            {
                rowIdx--;
            }
            else if (ty + 8 >= bottom)
            {
                rowIdx++;
                ty = bottom - 8;
            }
            int tileH = 8;
            // When 9 to 15 px remain, the next tile will be the last one, moved back to end at the
            // edge, so this middle tile is clipped to stop where that one starts. For example,
            // height 20 gives clips 0-8, 8-12 and 12-20.
            if (bottom - ty > 8 && bottom - ty < 16)
            {
                tileH = bottom - ty - 8;
            }
            for (int tx = x; tx < right; tx += 8)
            {
                int colIdx = 1;
                if (tx == x)
                {
                    colIdx--;
                }
                else if (tx + 8 >= right)
                {
                    colIdx++;
                    tx = right - 8;
                }
                int tileW = 8;
                if (right - tx > 8 && right - tx < 16)
                {
                    tileW = right - tx - 8;
                }

                int cell;
                // Cells form a 3x3 grid, numbered row * 3 + column. Edge bits 1 and 2 swap the top
                // corners for the middle-row cell below them, and bits 4 and 8 swap the bottom
                // corners for the cell above them.
                int baseCell = cell = rowIdx * 3 + colIdx;
                if (cell == 0 && (edgeFlags & 1) != 0)
                {
                    cell += 3;
                }
                else if (cell == 2 && (edgeFlags & 2) != 0)
                {
                    cell += 3;
                }
                else if (cell == 6 && (edgeFlags & 4) != 0)
                {
                    cell -= 3;
                }
                else if (cell == 8 && (edgeFlags & 8) != 0)
                {
                    cell -= 3;
                }

                int frameIndex = cell + tileBase;
                if (!clipped)
                {
                    graphics.setClip(tx, ty, tileW, tileH);
                }
                else
                {
                    intersectClip(graphics,tx, ty,tileW, tileH);
                }
                // The tile sheet is three 8 px cells wide, with each frame set taking the next
                // three rows. The image is offset so that the chosen cell falls inside the tile
                // clip. Anchor 20 is TOP | LEFT.
                graphics.drawImage(frameTileImage, tx - (frameIndex % 3 << 3), ty - (frameIndex / 3 << 3), 20);

                if (!clipped)
                {
                    graphics.setColor(0);
                    // baseCell keeps the grid position from before the swap, so the black line is
                    // drawn on the edge of each corner that was replaced.
                    if ((baseCell == 0 && (edgeFlags & 1) != 0) || (baseCell == 2 && (edgeFlags & 2) != 0))
                    {
                        graphics.drawLine(tx, ty, tx + 8, ty);
                    }
                    else if ((baseCell == 6 && (edgeFlags & 4) != 0) || (baseCell == 8 && (edgeFlags & 8) != 0))
                    {
                        graphics.drawLine(tx, ty + 8 - 1, tx + 8, ty + 8 - 1);
                    }
                }
            }
        }
        restoreClip(graphics, savedClip);
    }


    static private void updateGame(int frameTime)
    {
        if (gameState == 2 && menuRowCount == 0)
        {
                blinkOn = !blinkOn;
        }

        // blinkPhase bounces between 0 and 100. The direction flips on the frame after an end is
        // reached, so that frame does not move it.
        if ((blinkStep == -7 && blinkPhase > 0) || (blinkStep == 7 && blinkPhase < 100))
        {
            if ((blinkPhase += blinkStep * stepCount(frameTime, 60, 5)) > 100)
            {
                blinkPhase = 100;
            }
            if (blinkPhase < 0)
            {
                blinkPhase = 0;
            }
        }
        else
        {
            blinkStep = -blinkStep;
        }

        updateScripts(frameTime);

        // Sprites advance only when tick returns false and gameState is 0.
        if (!tick(frameTime) && gameState == 0 && entities != null)
        {
            for (int index = 0; index < entities.length; index++)
            {
                advanceSprite(index, frameTime);
            }
        }
    }


    static private void resetScrollState()
    {
        labelScrollDir = -1;
        labelScrollPause = 20;
        labelScrollX = 0;

        if (isFlagSet(23))
        {
            setMenuText(getText(focusedItem + languageCount));
        }
    }


    static private int switchState(int newState, int newGameState)
    {
        // Returns the state being replaced. currentState is volatile, so the new value is visible to
        // other threads.
        int prevState = currentState;
        gameState = newGameState;
        currentState = newState;
        return prevState;
    }


    static private void resetMenuHeightLimit(int index)
    {
        menuHeightLimit = screenHeight / 3;
    }


    static private void layoutHeader()
    {
        captionTextHeight = lineHeight;
        // (lineHeight + 4) * 2; for example, 12 gives 32.
        minPanelHeight = lineHeight + 4 << 1;
        captionBarHeight = captionTextHeight + 4;
        // Each call adds captionBarHeight again, so calling this twice grows the panel twice.
        panelHeight += captionBarHeight;
    }


    static private void flashSoftKey()
    {
        startAnimation(0, 0, 3, 160, -1, 0, false);

        // The loop runs 20 ms frames until animFinished[0] is set, and blinkOn follows the low
        // bit of each animation step.
        while (!animFinished[0])
        {
            int animValue = advanceAnimation(0);
            repaintNow();
            throttleFrame(20);
            blinkOn = (animValue & 1) == 1;
            updateGame(20);
        }
        // Blinking is forced back on so that later screens do not start hidden.
        blinkOn = true;
    }


    static private void saveConfig()
    {
        try
        {
            DataOutputStream stream;
            (stream = openWriter("config", false)).writeBoolean(isFlagSet(2));
            stream.writeBoolean(isFlagSet(3));
            stream.writeShort(savedLanguage);
            stream.writeBoolean(isFlagSet(9));
            stream.writeBoolean(isFlagSet(8));
            flushRecord();
        }
        catch (Exception exception)
        {
        }
    }


    static private boolean loadConfig()
    {
        boolean success = false;

        // These defaults stay in force when there is no record or the read fails early.
        setFlag(9, true, false);
        setFlag(8, false, false);
        if (recordStoreExists("config"))
        {
            try
            {
                DataInputStream stream;
                boolean soundOn = (stream = openReader("config")).readBoolean();
                boolean musicOn = stream.readBoolean();

                setFlag(2, soundOn, false);
                setFlag(3, musicOn, false);
                // If a later read fails, the fields already read stay applied, but the method
                // still returns false.
                savedLanguage = stream.readShort();
                setFlag(9, stream.readBoolean(), false);
                setFlag(8, stream.readBoolean(), false);
                stream.close();
                success = true;
            }
            catch (Exception ignore)
            {
            }
        }
        return success;
    }


    static private void saveGame(int firstValue, int secondValue, int thirdValue)
    {
        try
        {
            DataOutputStream stream = openWriter("game", false);

            if (scriptVars != null)
            {
                // Layout: scriptVars from last index down to 18, then scriptFlags down to 2, then
                // each flagged sprite in reverse order, then the fixed trailer. Any loader must
                // read in exactly this order.
                for (int k = scriptVars.length - 1; k > 17; k--)
                {
                    stream.writeShort(scriptVars[k]);
                }
            }
            if (scriptFlags != null)
            {
                for (int k = scriptFlags.length - 1; k > 1; k--)
                {
                    stream.writeByte(scriptFlags[k]);
                }
            }
            if (entities != null)
            {
                for (int k = entities.length - 1; k >= 0; k--)
                {
                    // Only sprites whose flag 2 has bit 2 set are saved.
                    if (entities[k] != null && (getObjectFlag(k, 2) & 2) != 0)
                    {
                        stream.writeShort(getObjectValue(k, 4));
                        stream.writeShort(getObjectValue(k, 5));

                        for (int m = 1; m < entities[k][0]; m++)
                        {
                            int value = getObjectFlag(k, m - 1);

                            // m is 3 for flag index 2, which is stored with only bits 0x01 and
                            // 0x20 kept.
                            if (m == 3)
                            {
                                value = (value & 1) + (value & 0x20);
                            }
                            stream.writeShort(value);
                        }
                    }
                }
            }
            stream.writeShort(activeMap);
            for (int k = 0; k < 33; k++)
            {
                stream.writeShort(takenItemMasks[k]);
            }
            stream.writeShort(playerObject);
            // A negative thirdValue keeps the current holdCount.
            stream.writeShort(thirdValue >= 0 ? thirdValue : holdCount);
            stream.writeShort(firstValue);
            stream.writeShort(secondValue);
            stream.writeLong(elapsedMillis);
            flushRecord();
        }
        catch (Exception exception)
        {
        }
        // Frame timing restarts after every save attempt, whether it succeeded or failed.
        frameStartTime = System.currentTimeMillis();
        frameLag = 0;
    }


    static private int readStats(boolean load, boolean verbose)
    {
        if (!recordStoreExists("stats"))
        {
            return -1;
        }
        if (load)
        {
            try
            {
                DataInputStream stream;
                long remaining = (stream = openReader("stats")).readLong();
                int[] widths = bitWidths;
                char[] alphabet = getText(62);
                int total = 0;

                for (int j = 0; j < widths.length; j++)
                {
                    total += widths[j];
                }
                // Text is appended to the shared textBuilder, which is not cleared here. If an
                // exception occurs, whatever was already appended stays.
                StringBuffer out = textBuilder;
                // The checksum starts at 234 and XORs in every unpacked field; its low four bits
                // (0 to 15) become the letter shift, and its low five bits are appended as the
                // final check letter.
                int checksum = 234;
                int[] values = new int[widths.length];
                for (int k = 0; k < values.length; k++)
                {
                    // Fields are taken lowest bits first, in bitWidths order; the widths add up to
                    // 64, so the nine fields use the whole long exactly.
                    values[k] = (int) (remaining & makeMask(widths[k]));
                    remaining >>>= widths[k];
                    checksum ^= values[k];
                }
                int offset = checksum & 0xf;
                int valueIndex = 0;
                int bitPos = 0;
                int groupCount = 0;
                // the packed bits are written as 5-bit letters, shifted by the checksum, in groups of three
                for (int pos = 0; pos < total; pos += 5)
                {
                    int code = 0;
                    for (int k = 0; k < 5; k++)
                    {
                        code |= (values[valueIndex] >> bitPos & 1) << k;
                        bitPos++;
                        if (bitPos >= widths[valueIndex])
                        {
                            bitPos = 0;
                            valueIndex++;
                            if (valueIndex >= widths.length)
                            {
                                break;
                            }
                        }
                    }
                    int letter;
                    // code is 0 to 31 and offset 0 to 15, so the sum wraps by 32 into 0 to 31; for
                    // example, 30 + 5 gives letter 3. The alphabet label needs at least 32
                    // characters.
                    if ((letter = code + offset) > 31)
                    {
                        letter -= 32;
                    }
                    out.append(alphabet[letter]);
                    // A space follows every third letter, so 13 letters become four groups of
                    // three, a space, then the last letter, with the check letter straight after
                    // it.
                    if (++groupCount == 3)
                    {
                        out.append(' ');
                        groupCount = 0;
                    }
                }
                out.append(alphabet[offset & 0x1f]);
                if (verbose)
                {
                    out.append("\\\\");
                    out.append(getText(367));
                    out.append("\\");
                    out.append(getText(118));
                    out.append(": ");
                    out.append(getText(60));
                    out.append(' ');
                    out.append(values[0]);
                    out.append('\\');
                    out.append(getText(119));
                    out.append(": ");
                    out.append(getText(60));
                    out.append(' ');
                    out.append(values[2]);
                    out.append('\\');
                    out.append(getText(120));
                    out.append(": ");
                    out.append(getText(60));
                    out.append(' ');
                    out.append(values[4]);
                    out.append('\\');
                    out.append(getText(121));
                    out.append(": ");
                    out.append(getText(60));
                    out.append(' ');
                    out.append(values[6]);
                    out.append("\\\\");
                    out.append(getText(368));
                    out.append(": ");
                    out.append(values[7]);
                    out.append('\\');
                    out.append(getText(370));
                    out.append(": ");
                    out.append(values[5]);
                    out.append('\\');
                    out.append(getText(366));
                    out.append(": ");
                    out.append(values[1]);
                    out.append('/');
                    out.append(values[3]);
                    out.append('\\');
                    out.append(getText(369));
                    out.append(": ");

                    // values[8] counts minutes, with a 10-bit range of 0 to 1023. For example, 125
                    // gives 7,500,000 ms, shown as "02:05"; the maximum, 1023, shows as "17:03".
                    long totalMillis = values[8] * 60000L;
                    int hourMillis = 3600000;
                    int hours;
                    if ((hours = (int) (totalMillis / hourMillis)) < 10)
                    {
                        out.append('0');
                    }
                    out.append(hours);
                    out.append(':');
                    int minutes;
                    if ((minutes = (int) (totalMillis % hourMillis / 60000L)) < 10)
                    {
                        out.append('0');
                    }
                    out.append(minutes);
                }
                stream.close();
            }
            catch (Exception ignore)
            {
            }
        }
        // The result is -2 whenever the record exists, whether or not it was loaded or read
        // without error. Only a missing record gives -1.
        return -2;
    }


    static private boolean isNonZero(short value)
    {
        if (value != 0)
        {
            return true;
        }
        return false;
    }


    static private int boolToMask(boolean flag)
    {
        if (flag)
        {
            // All 16 low bits are set.
            return 65535;
        }
        return 0;
    }


    // Executes one script opcode; its arguments are popped from the current slot's stack.
    private static void runOpcode(int opcode) {
        byte flags = opcodeFlags[opcode];
        int argCount = flags & 0x7f;
        // The low 7 bits of the opcode's flag byte give the argument count; bit 0x80 says whether
        // a result is pushed back. Arguments pop in reverse, so args[0] is the one pushed first.
        // For example, flags 0x83 pops three values and returns one.
        short[] args = new short[argCount];
        int result = 0;
        for (int idx = argCount - 1; idx >= 0; idx--) {
            args[idx] = stacks[currentSlot][sp[currentSlot]--];
        }
        int savedSlot = currentSlot;
        dispatch: switch (opcode) {
            case 1:
                result = pressedKey;
                break;
            case 3:
                pressedKey = 0;
                rawKey = -9999;
                break;
            case 4:
                result = addObject(-1, objectTemplates[args[0]], 0, 0);
                // In state 2 the state saved in coveredState counts, not currentState itself.
                if ((currentState == 2 ? coveredState : currentState) == 6) {
                    initObject(result, activeMap, false, -1, -1, true);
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
                int oldFlags = getObjectFlag(args[0], 2);
                // Only rewrites flag 2 when bit 0x10 actually changes. The frame is re-applied
                // only while flag 5 is 7.
                int newFlags = isNonZero(args[1]) ? oldFlags | 0x10 : oldFlags & ~0x10;
                if (oldFlags != newFlags) {
                    setObjectFlag(args[0], 2, newFlags);
                    if (getObjectFlag(args[0], 5) == 7) {
                        applyAnimFrame(args[0]);
                    }
                }
                break;
            }
            case 11: {
                int oldFlags = getObjectFlag(args[0], 2);
                // This opcode only ever clears bit 0x20, and redraws only if it was set.
                int newFlags = oldFlags & ~0x20;
                if (oldFlags != newFlags) {
                    setObjectFlag(args[0], 2, newFlags);
                    applyAnimFrame(args[0]);
                }
                break;
            }
            case 12: {
                int oldFlags = getObjectFlag(args[0], 2);
                int newFlags;
                if (isNonZero(args[1])) {
                    newFlags = oldFlags | 0x4000;
                } else {
                    newFlags = oldFlags & ~0x4000;
                }
                if (oldFlags != newFlags) {
                    setObjectFlag(args[0], 2, newFlags);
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
                setPartsShown(args[0], args[1], isNonZero(args[2]));
                break;
            case 17:
                result = randomInt(args[0]);
                break;
            case 18:
                result = abs(args[0]);
                break;
            case 19: {
                int dx = args[2] - args[0];
                int dy = args[3] - args[1];
                result = sqrtInt(dx * dx + dy * dy);
                break;
            }
            case 20: {
                long startMillis = System.currentTimeMillis();
                boolean blocking = isNonZero(args[1]);
                short waitTime = args[0];
                if (!blocking) {
                    // With no wait flag this is a single throttled frame, and the result is
                    // throttleFrame's return value plus one.
                    result = throttleFrame(waitTime) + 1;
                } else {
                    // The slot state is captured before nested frames run scripts and restored
                    // after them. Every blocking opcode below brackets its loop the same way.
                    int slotState = packSlotState();
                    int elapsed = (int) (System.currentTimeMillis() - startMillis);
                    // The step is min(50, elapsed so far), so the first pass throttles for close
                    // to 0 ms. The loop ends when the requested time has passed. For waits over
                    // 100 ms it also ends as soon as flag 8 is set.
                    do {
                        repaintNow();
                        int step = 50;
                        if (50 > elapsed) {
                            step = elapsed;
                        }
                        throttleFrame(step);
                        advanceAllSprites(step);
                    } while ((waitTime <= 100 || !isFlagSet(8)) && ((elapsed = (int) (System.currentTimeMillis() - startMillis)) < waitTime));
                    restoreSlotState(slotState);
                    result = (int) (System.currentTimeMillis() - startMillis);
                    // Game time advances by the requested wait, not the measured one. So a 300 ms
                    // wait cut short by flag 8 still adds 300 to both counters.
                    if (waitTime > 0) {
                        elapsedMillis += waitTime;
                        elapsedAccum += waitTime;
                        frameStartTime = System.currentTimeMillis();
                    }
                }
                break;
            }
            case 22:
                stopwatchStart = System.currentTimeMillis();
                break;
            case 23: {
                // Milliseconds since case 22 stored stopwatchStart, capped at 32767 so the value fits a
                // signed script short.
                long span = System.currentTimeMillis() - stopwatchStart;
                result = span <= 32767L ? (short) span : 32767;
                break;
            }
            case 24: {
                // Deadline in seconds, now plus args[0], stored as high and low 16-bit halves in
                // slots 67 and 68. For example, 0x12345678 is stored as 0x1234 and 0x5678.
                int deadline = (int) (System.currentTimeMillis() / 1000L) + args[0];
                writeSlotValue(67, deadline >>> 16, false);
                writeSlotValue(68, deadline & 0xffff, false);
                break;
            }
            case 25: {
                int nowSec = (int) (System.currentTimeMillis() / 1000L);
                // The low half is masked so a negative short such as -1 becomes 0xffff instead of
                // sign-extending over the high half. The result is true once the deadline is at or
                // before now.
                result = boolToMask(((args[0] << 16) | (args[1] & 0xffff)) <= nowSec);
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
                textBuilder.setLength(0);
                if (args[0] != -1) {
                    appendText(args[0], false);
                }
                break;
            case 28:
                appendText(args[0], isNonZero(args[1]));
                break;
            case 30:
                replaceNumber(args[0], args[1], 0);
                break;
            case 31:
                replaceLabel(args[0], args[1]);
                break;
            case 33: {
                int slotState = packSlotState();
                setCaption(args[0], -1, true);
                titleBackgroundShown = true;
                // Label 95 is handled specially: the info screen is set up and its text comes from
                // getText(-2).
                if (args[2] == 95) {
                    buildAboutText();
                    textColorSpans = parsedColorSpans;
                    runDialog(getText(-2), -1, 131072);
                } else {
                    char[] text = parseColorCodes(getText(args[2]), -13312);
                    textColorSpans = parsedColorSpans;
                    runDialog(text, -1, 131072);
                }
                restoreSlotState(slotState);
                break;
            }
            case 34: {
                int slotState = packSlotState();
                setCaption(args[0], args[1], false);
                titleBackgroundShown = false;
                char[] text = parseColorCodes(getText(args[2]), -13312);
                textColorSpans = parsedColorSpans;
                runDialog(text, -1, 0x8000000);
                restoreSlotState(slotState);
                break;
            }
            case 35: {
                int slotState = packSlotState();
                setCaption(args[0], -1, false);
                if (currentState != 6 && currentState != 7) {
                    titleBackgroundShown = true;
                } else {
                    titleBackgroundShown = false;
                }
                char[] text = parseColorCodes(getText(args[1]), -13312);
                textColorSpans = parsedColorSpans;
                initMenu(3);
                openTextBox(text, 1, 3);
                // Two-item menu with item 0 preselected; the result is true only when item 0 is
                // chosen.
                addItem(0, getText(yesTextId), true);
                addItem(1, getText(noTextId), false);
                result = boolToMask(runMenu(1) == 0);
                restoreSlotState(slotState);
                break;
            }
            case 36: {
                int slotState = packSlotState();
                setCaption(-1, -1, false);
                if (currentState != 6 && currentState != 7) {
                    titleBackgroundShown = true;
                } else {
                    titleBackgroundShown = false;
                }
                char[] text = parseColorCodes(getText(args[0]), -13312);
                textColorSpans = parsedColorSpans;
                initMenu(3);
                openTextBox(text, 1, 3);
                addItem(0, getText(86), true);
                addItem(1, getText(93), false);
                result = runMenu(1);
                restoreSlotState(slotState);
                break;
            }
            case 37:
                showAbout(true);
                break;
            case 38:
                hideAbout();
                break;
            case 39:
                result = boolToMask(!aboutShown);
                break;
            case 40:
                // Maps the screen id to an image-set mask for loadSplashImages. Ids 3, 4 and 5 share
                // the mask 24|32 = 56. Any other id is passed through unchanged as the mask.
                // setSplashState still receives the original args[0].
                switch (splashImageMask = args[0]) {
                    case 0:
                        splashImageMask = 4;
                        break;
                    case 1:
                        splashImageMask = 256;
                        break;
                    case 2:
                        splashImageMask = 512;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        splashImageMask = 24;
                        splashImageMask = 24 | 32;
                        break;
                    default:
                        break;
                }
                loadSplashImages(splashImageMask);
                if (titleImage != null) {
                    // Centres each banner. Frame y = ((H + frameH + titleH) >> 1) - titleH. For
                    // example, H 320, titleH 100 and frameH 40 give 130, with the title at 110.
                    bannerX = (screenWidth - titleImage.getWidth()) >> 1;
                    bannerY = (screenHeight - titleImage.getHeight()) >> 1;
                    bannerHeight = titleImage.getHeight();
                }
                if (frameImage != null) {
                    frameImageX = (screenWidth - frameImage.getWidth()) >> 1;
                    frameImageHeight = frameImage.getHeight();
                    bannerRestY = ((screenHeight + frameImageHeight) + bannerHeight) >> 1;
                    bannerRestY -= bannerHeight;
                }
                splashDone = true;
                splashState = -1;
                setSplashState(args[0]);
                break;
            case 41:
                result = boolToMask(splashDone);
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
                result = languageCount;
                break;
            case 46:
                readLocalizedTexts(openStream("/t.bin", 1));
                break;
            case 47:
                initMenu(args[0]);
                break;
            case 48:
                switch (args[0]) {
                    case 4:
                        setItemColor(args[0], -11506597);
                        break;
                    case 74:
                        setItemColor(args[0], -256);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                textBuffer = parseColorCodes(getText(args[0]), -16731968);
                menuTextColor = parsedColorSpans == null ? -16731968 : parsedColorSpans[1];
                setMenuText(textBuffer);
                break;
            case 51:
                addItem(args[0], getText(args[1]), isNonZero(args[3]));
                break;
            case 52: {
                short code = args[0];
                char[] text = getText(args[1]);
                boolean checked = isNonZero(args[3]);
                short action = args[4];
                boolean makeDefault = isNonZero(args[5]);
                // There is no capacity check, so itemCount must stay below the item array sizes
                // set up by initMenu. Kind 1 stores its on or off state, and kind 4 (case 54)
                // stores a value. focusedItem marks the preselected item.
                itemCodes[itemCount] = code;
                itemLabels[itemCount] = text;
                itemKinds[itemCount] = 1;
                itemValues[itemCount] = (short) (checked ? 1 : 0);
                itemActions[itemCount] = action;
                itemColors[itemCount] = -1;
                if (makeDefault) {
                    focusedItem = itemCount;
                }
                itemCount++;
                clearItemsOnClose = false;
                break;
            }
            case 54: {
                short code = args[0];
                char[] text = getText(args[1]);
                short value = args[3];
                boolean makeDefault = isNonZero(args[4]);
                itemCodes[itemCount] = code;
                itemActions[itemCount] = -1;
                itemColors[itemCount] = -1;
                itemLabels[itemCount] = text;
                itemKinds[itemCount] = 4;
                itemValues[itemCount] = value;
                if (makeDefault) {
                    focusedItem = itemCount;
                }
                itemCount++;
                break;
            }
            case 55: {
                int slotState = packSlotState();
                result = runMenu(args[0]);
                restoreSlotState(slotState);
                break;
            }
            case 59: {
                short code = args[0];
                boolean enabled = isNonZero(args[1]);
                for (int i = 0; i < itemCount; i++) {
                    if (itemCodes[i] == code) {
                        itemDisabled[i] = !enabled;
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
                setHintText(hintVisible);
                break;
            case 64:
                try {
                    int idx = bitWidths.length - 1;
                    // Packs nine fields into one long, most significant first. The widths come
                    // from bitWidths read from the end: elapsed minutes 10 bits, slot 62 10,
                    // object 3 flag 13 5, slot 63 8, object 2 flag 13 5, slot 65 7, object 1 flag
                    // 13 5, slot 64 9, object 0 flag 13 5. That sums to exactly 64 bits. Each
                    // field is masked to its width, so larger values lose their high bits instead
                    // of spilling into the next field. Minutes round up: 1 ms counts as 1, 60000
                    // ms as 1, 60001 ms as 2.
                    long packed = ((((((((0L + ((int) ((elapsedMillis + 60000L - 1L) / 60000L) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(62) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(3, 13) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(63) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(2, 13) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(65) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(1, 13) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (readSlotValue(64) & makeMask(bitWidths[idx]))
                            << bitWidths[--idx]) + (getObjectFlag(0, 13) & makeMask(bitWidths[idx]));
                    openWriter("stats", false).writeLong(packed);
                    flushRecord();
                } catch (Exception e) {
                    break;
                }
                break;
            case 65:
                result = readStats(isNonZero(args[0]), isNonZero(args[1]));
                break;
            case 66:
                beginText(args[0]);
                break;
            case 67:
                fillPlaceholder(args[0], args[1], args[2]);
                break;
            case 68:
                showTickerText(args[0], args[1]);
                break;
            case 69:
                showTicker(args[0]);
                break;
            case 70:
                hideTicker();
                break;
            case 71: {
                int slotState = packSlotState();
                long startMillis = System.currentTimeMillis();
                // Waits while a deadline is set and either it has not passed or a key is still
                // held. gameMenuPending clears both conditions, so the loop ends at the next check.
                // Flag 8 ends the wait at once.
                while (tickerDeadline > 0L && (System.currentTimeMillis() < tickerDeadline || tickerFirstPass)) {
                    if (gameMenuPending) {
                        tickerDeadline = -1L;
                        tickerFirstPass = false;
                    }
                    repaintNow();
                    throttleFrame(50);
                    advanceAllSprites(50);
                    if (pressedKey == 9) {
                        hideTicker();
                        resetKeys();
                    }
                    if (isFlagSet(8)) {
                        hideTicker();
                        break;
                    }
                }
                restoreSlotState(slotState);
                // Unlike case 20, game time here advances by the time actually spent waiting.
                int spent = (int) (System.currentTimeMillis() - startMillis);
                elapsedMillis += spent;
                elapsedAccum += spent;
                frameStartTime = System.currentTimeMillis();
                break;
            }
            case 72:
                playSound(args[0]);
                break;
            case 73:
                stopPlayers();
                break;
            case 74: {
                boolean newPlaying = (args[0] == 0);
                // Applies only when the playing state changes. On a stop while sfxEnabled is
                // set, closePlayer(true) runs first.
                if (playerActive != newPlaying) {
                    if (!newPlaying && sfxEnabled) {
                        closePlayer(true);
                    }
                    playerActive = newPlaying;
                }
                break;
            }
            case 76:
                saveGame(args[0], args[1], args[2]);
                break;
            case 77:
                // Saves only when no hold is active (holdCount 0) and a pending object is set.
                if (holdCount == 0 && playerObject >= 0) {
                    saveGame(-1, -1, -1);
                }
                break;
            case 78:
                try {
                    openWriter("game", false).write(new byte[0]);
                    flushRecord();
                } catch (Exception e) {
                    break;
                }
                break;
            case 79:
                try {
                    DataInputStream stream = openReader("game");
                    if (scriptVars == null || scriptFlags == null) {
                        resetBoards();
                    }
                    // The read order defines the record layout: shorts from the last index down to
                    // 18, then bytes down to 2. Lower indices are never loaded and keep their
                    // current values.
                    for (int idx = scriptVars.length - 1; idx > 17; idx--) {
                        scriptVars[idx] = stream.readShort();
                    }
                    for (int idx = scriptFlags.length - 1; idx > 1; idx--) {
                        scriptFlags[idx] = stream.readByte();
                    }
                    if (entities != null) {
                        for (int idx = entities.length - 1; idx >= 0; idx--) {
                            // Only entities with bit 0x2 of flag 2 are stored. Each stores its
                            // position, then flags 0 to length-2 in order.
                            if (entities[idx] != null && ((getObjectFlag(idx, 2) & 0x00000002) != 0)) {
                                moveSprite(idx, stream.readShort(), stream.readShort());
                                for (int j = 1; j < entities[idx][0]; j++) {
                                    int saved = stream.readShort();
                                    if (j == 3) {
                                        // For flag index 2, only bits 0x1 and 0x20 come from the
                                        // saved value; every other bit keeps its current in-memory
                                        // value. For example, current 0x31 with saved 0x00 becomes
                                        // 0x10.
                                        short current = (short) getObjectFlag(idx, j - 1);
                                        int merged = current - (current & 0x1) + (saved & 0x1);
                                        saved = merged - (merged & 0x20) + (saved & 0x20);
                                    }
                                    setObjectFlag(idx, j - 1, saved);
                                    applyAnimFrame(idx);
                                }
                            }
                        }
                    }
                    writeSlotValue(71, stream.readShort(), false);
                    // After the entities come slot 71, 33 takenItemMasks, slot 72, holdCount, slots 73
                    // and 74, and a long for elapsedMillis. mapItems are not stored and are
                    // cleared instead. If a read fails, it stops at that point and the fields
                    // already read stay applied.
                    for (int idx = 0; idx < 33; idx++) {
                        takenItemMasks[idx] = stream.readShort();
                    }
                    for (int idx = 0; idx < 16; idx++) {
                        mapItems[idx] = -1;
                    }
                    itemsMap = -1;
                    writeSlotValue(72, stream.readShort(), false);
                    holdCount = stream.readShort();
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
                splashImageMask = 100;
                clearBackground = true;
                setSplashState(100);
                drawListCount = 0;
                drawList = null;
                mapObjects = new short[40];
                mapObjectCount = 0;
                takenItemMasks = new short[33];
                mapItems = new short[16];
                for (int idx = 0; idx < 16; idx++) {
                    mapItems[idx] = -1;
                }
                itemsMap = -1;
                playerObject = -1;
                holdCount = 0;
                moverRecords = new short[224];
                for (int idx = 0; idx < 16; idx++) {
                    setMoverAttr(idx, 0, -1);
                }
                waveMode = -1;
                // The record strides used elsewhere are fixed here: followTrails holds 3 records of
                // 153, costTable 12 of 4, and moverRecords 16 of 14. Changing a size without its
                // stride breaks the loops in cases 110, 113 and 126 to 138.
                followTrails = new short[459];
                costTable = new short[48];
                // A temporary object 137 is created only to read its animation box, then removed
                // from entities.
                int spriteId = addObject(137, null, 0, 0);
                boxOffsetX = getFrameValue(spriteId, 0, 0);
                boxOffsetY = getFrameValue(spriteId, 0, 1);
                boxWidth = getFrameValue(spriteId, 0, 2);
                boxHeight = getFrameValue(spriteId, 0, 3) + 2;
                entities[spriteId] = null;
                // The box is capped at 16 by 8. Width shrinks around its centre: width 20 adds 2
                // to boxOffsetX. Height keeps its bottom edge: height 10 adds 2 to boxOffsetY. Height gets
                // +2 before the cap.
                if (boxWidth > 16) {
                    boxOffsetX += (boxWidth - 16) / 2;
                    boxWidth = 16;
                }
                if (boxHeight > 8) {
                    boxOffsetY += boxHeight - 8;
                    boxHeight = 8;
                }
                loadObjects(true, -1, false);
                releaseImages(40);
                activeMap = -1;
                break;
            }
            case 84:
                quitRequested = true;
                break;
            case 85:
                gameThread = null;
                moreGamesRequested = true;
                break;
            case 86:
                // 0 when no resource name is set or it is empty, 65535 otherwise.
                result = (moreGamesUrl == null || moreGamesUrl.length() <= 0) ? 0 : 65535;
                break;
            case 90:
                saveConfig();
                break;
            case 91:
                // Entries of length 0 or 1 are kept.
                for (int idx = 0; idx < entities.length; idx++) {
                    short[] entry;
                    if ((entry = entities[idx]) != null && entry.length > 1) {
                        entities[idx] = null;
                    }
                }
                drawList = null;
                drawListCount = 0;
                mapObjects = null;
                mapObjectCount = 0;
                takenItemMasks = null;
                mapItems = null;
                itemsMap = -1;
                playerObject = -1;
                moverRecords = null;
                followTrails = null;
                costTable = null;
                unloadBattle();
                clearBuffers();
                transitionTo(0, false, false);
                setHintShown(false);
                setHintText(false);
                setStatusText(false);
                cancelKey = -999;
                restartRequested = true;
                break;
            case 92: {
                // Each watcher list is a flat array of (a, b) pairs; this opcode appends one pair,
                // growing the array by 2.
                int length = watcherLists[args[0]].length;
                short[] grown = resizeShorts(watcherLists[args[0]], length + 2);
                grown[length] = args[1];
                grown[length + 1] = args[2];
                watcherLists[args[0]] = grown;
                break;
            }
            case 93: {
                short[] list = watcherLists[args[0]];
                int length = list.length;
                int i = 0;
                while (true) {
                    if (i < length) {
                        // Removes only the first matching pair by moving the last pair into its
                        // place, so pair order is not preserved.
                        if (list[i] == args[1] && list[i + 1] == args[2]) {
                            list[i] = list[length - 2];
                            list[i + 1] = list[length - 1];
                            watcherLists[args[0]] = resizeShorts(list, length - 2);
                            break;
                        }
                        i += 2;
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
                scheduleSlot(args[0], false, currentSlot, false);
                break;
            }
            case 96:
                result = currentSlot;
                break;
            case 98: {
                short slot = args[0];
                // Acts only on slots with flag bit 0x1 set. Sub-op 0 clears bit 0x2, 1 sets it, 2
                // pops one frame, and 3 frees the slot and decrements threadCount.
                if ((slotFlags[slot] & 0x00000001) != 0) {
                    switch (args[1]) {
                        case 0:
                            slotFlags[slot] &= ~0x00000002;
                            break;
                        case 1:
                            slotFlags[slot] |= 0x00000002;
                            break;
                        case 2:
                            popFrame(slot, 1);
                            break;
                        case 3: {
                            threadCount--;
                            frameTop[slot] = -1;
                            sp[slot] = -1;
                            pc[slot] = -1;
                            frameBase[slot] = 0;
                            slotFlags[slot] = 0;
                            wakeWaiters(slot);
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
                int allowed = 1;
                switch (args[0]) {
                    case 3:
                        if (!menuActive) {
                            allowed = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (allowed != 0) {
                    slotDelay[currentSlot] = args[1];
                    slotFlags[currentSlot] &= ~0x0000001e;
                    // The kind is shifted into bits 2 to 4, so args[0] must be 0 to 7 to stay
                    // inside the cleared mask. Kind 3 is refused unless menuActive is set.
                    slotFlags[currentSlot] |= args[0] << 2;
                    stopRequested = true;
                }
                break;
            }
            case 102:
                popFrame(args[0], args[1]);
                break;
            case 103:
                slotRegisters[args[0]][args[1]] = args[2];
                break;
            case 104:
                transitionTo(args[0], isNonZero(args[1]), isNonZero(args[2]));
                break;
            case 105:
                result = boolToMask(setHintShown(isNonZero(args[0])));
                break;
            case 106:
                setHighlight(args[0]);
                break;
            case 107: {
                // Converts a percentage to 1/256 units: 100 gives 256 and 50 gives 128. The scale
                // mode is switched only while a transition is running, and exactly 256 restores
                // it.
                int newScale = args[0] * 256 / 100;
                if (highlightScale != newScale) {
                    highlightScale = newScale;
                    if (highlightObject >= 0) {
                        if (newScale == 256) {
                            clearSnapshot();
                        } else {
                            drawHighlight();
                        }
                    }
                }
                break;
            }
            case 108:
                result = boolToMask(transitionMode != 0 && transitionMode != 1 && !animFinished[3]);
                break;
            case 109:
                releaseImages(args[0]);
                break;
            case 110: {
                short level = args[0];
                if (currentState == 6) {
                    setSplashState(100);
                    setProgress(5);
                    for (int idx = 0; idx < entities.length; idx++) {
                        short[] entry;
                        // When the level changes, entities with bit 0x2 of flag 2 survive; every
                        // other entity with more than one value is dropped.
                        if ((entry = entities[idx]) != null && entry.length > 1 && ((getObjectFlag(idx, 2) & 0x00000002) == 0)) {
                            entities[idx] = null;
                        }
                    }
                    setProgress(15);
                    drawListCount = 0;
                    drawList = null;
                    mapObjectCount = 0;
                    stepRemainder = 0;
                    loadObjects(false, level, true);
                    setProgress(50);
                    for (int idx = 0; idx < 3; idx++) {
                        followTrails[idx * 153] = -1;
                    }
                    for (int idx = 0; idx < 12; idx++) {
                        costTable[idx << 2] = -1;
                    }
                    setProgress(60);
                    // Level numbers 0 to 32 load a map. Any other value only resets the tables and
                    // shows progress.
                    if (level >= 0 && level < 33) {
                        mapData = null;
                        collectGarbage();
                        collectGarbage();
                        setProgress(65);
                        mapData = loadBytes("/maps.bin", level);
                        setProgress(77);
                        activeMap = level;
                        shakeTimeLeft = 0;
                        if (mapAnimRects == null) {
                            DataInputStream stream = openStream("/shapes.bin", -1);
                            try {
                                // Each shape record holds size*4 shorts, each stored as a byte
                                // value/16 with truncation toward zero. For example, 320 becomes
                                // 20 and -24 becomes -1. A read failure leaves mapAnimRects partly
                                // filled.
                                short count = stream.readShort();
                                mapAnimRects = new byte[count][];
                                for (int idx = 0; idx < count; idx++) {
                                    short size = stream.readShort();
                                    mapAnimRects[idx] = new byte[size << 2];
                                    int pos = 0;
                                    int i = 0;
                                    while (i < mapAnimRects[idx].length) {
                                        mapAnimRects[idx][pos++] = (byte) (stream.readShort() / 16);
                                        i++;
                                    }
                                }
                                stream.close();
                            } catch (Exception ex) {
                            }
                        }
                        tileAnimInterval = 96;
                        tileAnimElapsed = 0;
                        tileAnimEffect = -1;
                        tileAnimFrame = 0;
                        tileImages = null;
                        setProgress(82);
                        scheduleSlot(12, true, -1, false);
                        setProgress(95);
                        // The first four level bytes are two big-endian shorts: the row length
                        // (mapWidth), then the row count (mapHeight). For example, 00 28 00 1E
                        // gives 40 and 30.
                        mapWidth = (short) (((mapData[0] & 0xff) << 8) + (mapData[1] & 0xff));
                        mapHeight = (short) (((mapData[2] & 0xff) << 8) + (mapData[3] & 0xff));
                        cellDrawFlags = new byte[mapWidth][mapHeight];
                        clearAllFlags();
                        mapDataOffset = 6;
                        // Map size in pixels at 16 per cell: 40 cells give 640. The menu size is
                        // clamped to it.
                        mapPixelWidth = (short) (mapWidth << 4);
                        mapPixelHeight = (short) (mapHeight << 4);
                        cameraWidth = (short) tiledScreenWidth;
                        cameraHeight = (short) tiledScreenHeight;
                        if (cameraWidth > mapPixelWidth) {
                            cameraWidth = mapPixelWidth;
                        }
                        if (cameraHeight > mapPixelHeight) {
                            cameraHeight = mapPixelHeight;
                        }
                        focusMarginX = (short) (cameraWidth >> 1);
                        focusMarginY = (short) (cameraHeight >> 1);
                        rebuildPending = true;
                        followPlayer(true);
                        cameraPosX = cameraGoalX;
                        cameraPosY = cameraGoalY;
                        snappedCameraX = cameraPosX - 16;
                        snappedCameraY = cameraPosY - 16;
                        for (int idx = 0; idx < dirtyRects.length; idx++) {
                            dirtyRects[idx] = -1L;
                            objectDrawn[idx] = false;
                        }
                        for (int idx = 0; idx < dirtyObjects.length; idx++) {
                            dirtyObjects[idx] = -1;
                        }
                        dirtyCount = 0;
                        layerCount = (short) (layerCount & ~0x00000010);
                        renderFrame(-1);
                        buildDrawOrder();
                        clearAllFlags();
                        updateVisibleRects();
                        renderFrame(-1);
                        // The load time is added to the game-time counters so it is not lost from
                        // elapsedMillis.
                        long nowMillis = System.currentTimeMillis();
                        int spent = (int) (nowMillis - frameStartTime);
                        elapsedMillis += spent;
                        elapsedAccum += spent;
                        frameStartTime = nowMillis;
                    }
                    setProgress(95);
                    throttleFrame(50);
                    setProgress(100);
                    throttleFrame(150);
                    setSplashState(-1);
                }
                break;
            }
            case 111:
                // Returns the current level number only while the effective state is 6, otherwise
                // -1.
                result = (currentState == 2 ? coveredState : currentState) == 6 ? activeMap : -1;
                break;
            case 112: {
                short obj = args[0];
                short group = args[1];
                // Moves an object to group args[1]. Entering the current group (activeMap) appends
                // it to mapObjects; leaving that group releases its slot and removes it by swapping
                // in the last entry.
                int oldGroup = getObjectFlag(obj, 1);
                if (oldGroup != group) {
                    setObjectFlag(obj, 1, group);
                    if (group == activeMap) {
                        buildDrawOrder();
                        mapObjects[mapObjectCount++] = obj;
                    } else if (oldGroup == activeMap) {
                        buildDrawOrder();
                        markObjectDirty(obj);
                        int idx = 0;
                        while (idx < mapObjectCount) {
                            if (mapObjects[idx] == obj) {
                                mapObjects[idx] = mapObjects[--mapObjectCount];
                            }
                            idx++;
                        }
                    }
                }
                break;
            }
            case 113: {
                short obj = args[0];
                // Deletes the object and clears every reference to it: mapItems, playerObject,
                // moverRecords heads, followTrails heads and costTable ids.
                int wasActive = getObjectFlag(obj, 1) == activeMap ? 1 : 0;
                if (wasActive != 0) {
                    markObjectDirty(obj);
                }
                entities[obj] = null;
                for (int idx = 0; idx < 16; idx++) {
                    if (mapItems[idx] == obj) {
                        mapItems[idx] = -1;
                    }
                }
                if (playerObject == obj) {
                    playerObject = -1;
                }
                for (int idx = 0; idx < 16; idx++) {
                    int off = idx * 14;
                    if (moverRecords[off] == obj) {
                        moverRecords[off] = -1;
                    }
                }
                for (int idx = 0; idx < 3; idx++) {
                    int off = idx * 153;
                    if (followTrails[off] == obj) {
                        followTrails[off] = -1;
                    }
                }
                for (int idx = 0; idx < 12; idx++) {
                    int off = idx << 2;
                    if (costTable[off] == obj) {
                        costTable[off] = -1;
                    }
                }
                if (wasActive != 0) {
                    buildDrawOrder();
                    int idx = 0;
                    while (idx < mapObjectCount) {
                        if (mapObjects[idx] == obj) {
                            mapObjects[idx] = mapObjects[--mapObjectCount];
                        }
                        idx++;
                    }
                }
                break;
            }
            case 114: {
                short obj = args[0];
                int idx = 0;
                while (idx < 16) {
                    if (mapItems[idx] == obj) {
                        // Sets one bit per mapItems entry holding this id in
                        // takenItemMasks[itemsMap]. itemsMap must be a valid index 0 to 32 here.
                        takenItemMasks[itemsMap] |= (1 << idx);
                    }
                    idx++;
                }
                break;
            }
            case 115: {
                if ((currentState == 2 ? coveredState : currentState) == 6) {
                    short obj = args[0];
                    boolean ok;
                    if (getObjectFlag(obj, 1) == activeMap && ((getObjectFlag(obj, 2) & 0x00000001) == 0)) {
                        int cx;
                        // Cell coordinates are pixels/16. x is bounded by mapWidth, y by
                        // mapHeight, and the cell index is row-major: mapWidth*cy + cx.
                        if ((cx = getObjectValue(obj, 4) / 16) < 0 || cx >= mapWidth) {
                            ok = false;
                        } else {
                            int cy;
                            if ((cy = getObjectValue(obj, 5) / 16) < 0 || cy >= mapHeight) {
                                ok = false;
                            } else {
                                if (lookupId(mapWidth * cy + cx, -1, -1, 2) >= 0) {
                                    ok = true;
                                } else {
                                    ok = false;
                                }
                            }
                        }
                    } else {
                        ok = false;
                    }
                    result = boolToMask(ok);
                } else {
                    result = 0;
                }
                break;
            }
            case 116: {
                short obj = args[0];
                short kind = args[1];
                short skip = args[2];
                int group = getObjectFlag(obj, 1);
                int cx = getObjectValue(obj, 4);
                int cy = getObjectValue(obj, 5);
                int bestId = -1;
                int bestDist = Integer.MAX_VALUE;
                for (int idx = 0; idx < entities.length; idx++) {
                    short[] entry;
                    if ((entry = entities[idx]) != null && entry.length != 0 && getObjectFlag(idx, 0) == kind && getObjectFlag(idx, 5) != skip && getObjectFlag(idx, 1) == group) {
                        int dx = getObjectValue(idx, 4) - cx;
                        int dy = getObjectValue(idx, 5) - cy;
                        // Because the comparison is <=, a tie goes to the highest index. The
                        // result is -1 if no entity matches kind, group and the flag 5 exclusion.
                        int dist = sqrtInt(dx * dx + dy * dy);
                        if (dist <= bestDist) {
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
                        result = boxOffsetX;
                        break;
                    case 1:
                        result = boxOffsetY;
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
                result = findCollider(args[0], getObjectValue(args[0], 4), getObjectValue(args[0], 5), args[1], isNonZero(args[2]), true);
                break;
            case 119: {
                setObjectFlag(args[0], 2, getObjectFlag(args[0], 2) & ~0x00000040);
                setObjectFlag(args[1], 2, getObjectFlag(args[1], 2) & ~0x00000040);
                break;
            }
            case 120:
                switch (args[0]) {
                    case 0:
                        result = cameraPosY + viewInsetY;
                        break;
                    case 1:
                        result = cameraPosX + viewInsetX + screenWidth - 1;
                        break;
                    case 2:
                        result = cameraPosY + viewInsetY + screenHeight - 1;
                        break;
                    case 3:
                        result = cameraPosX + viewInsetX;
                    default:
                        break;
                }
                break;
            case 121: {
                short newPending = args[0];
                if (newPending != playerObject) {
                    if (playerObject >= 0) {
                        stopMoving(playerObject);
                    }
                    playerObject = newPending;
                }
                break;
            }
            case 122:
                if (currentState == 6 && playerObject < 0) {
                    moveCamera(args[0], true, false, args[1]);
                }
                break;
            case 123:
                if (currentState == 6) {
                    result = boolToMask((testCollision(args[0], args[1], args[2], isNonZero(args[3]), isNonZero(args[4])) & 0x00000080) == 0);
                } else {
                    result = 0;
                }
                break;
            case 124:
                // holdCount counts nested holds. Only the first hold refreshes playerObject, and case
                // 125 never lets the count go below zero.
                if (holdCount++ == 0 && playerObject >= 0) {
                    stopMoving(playerObject);
                }
                break;
            case 125:
                if (--holdCount < 0) {
                    holdCount = 0;
                }
                break;
            case 126: {
                short obj = args[0];
                short attr6 = args[1];
                short attr7 = args[2];
                short attr8 = args[3];
                int rec = 0;
                int found;
                while (true) {
                    if (rec < 16) {
                        int off = rec * 14;
                        // A record is free when its head is negative. Returns -1 when all 16 are
                        // in use.
                        if ((moverRecords[off] < 0)) {
                            moverRecords[off] = obj;
                            moverRecords[off + 1] = (short) currentSlot;
                            moverRecords[off + 2] = 0;
                            moverRecords[off + 3] = 32767;
                            moverRecords[off + 4] = 32767;
                            moverRecords[off + 5] = 0;
                            moverRecords[off + 6] = attr6;
                            moverRecords[off + 7] = attr7;
                            moverRecords[off + 8] = attr8;
                            moverRecords[off + 9] = 0;
                            moverRecords[off + 10] = 0;
                            moverRecords[off + 11] = 0;
                            moverRecords[off + 13] = 0;
                            found = rec;
                            break;
                        }
                        rec++;
                    } else {
                        found = -1;
                        break;
                    }
                }
                result = found;
                break;
            }
            case 127: {
                // args[0] is an moverRecords record index, as returned by case 126, not an object
                // id.
                int off = args[0] * 14;
                short head = moverRecords[off];
                if (head >= 0) {
                    stopMoving(head);
                    moverRecords[off] = -1;
                }
                break;
            }
            case 128:
                result = getMoverAttr(args[0], args[1]);
                break;
            case 129:
                setMoverAttr(args[0], args[1], args[2]);
                break;
            case 130: {
                short newMode = args[0];
                short start = args[1];
                short end = args[2];
                short strength = args[3];
                clearWave();
                switch (newMode) {
                    case 0:
                        waveElapsed = 0;
                        waveDuration = start;
                        break;
                    case 1:
                    case 2:
                        // Modes 1 and 2 with equal values fall into default, which leaves the
                        // whole opcode without touching waveMode or waveStrength. Mode 0 always
                        // applies.
                        if (start != end) {
                            waveFrom = start;
                            waveTo = end;
                            break;
                        }
                    default:
                        break dispatch;
                }
                waveMode = newMode;
                waveStrength = strength;
                for (int idx = 0; idx < drawListCount; idx++) {
                    applyWave(drawList[idx]);
                }
                break;
            }
            case 131:
                clearWave();
                break;
            case 132: {
                short obj = args[0];
                boolean enable = isNonZero(args[1]);
                int oldFlags = getObjectFlag(obj, 2);
                int newFlags;
                if (enable) {
                    newFlags = oldFlags | 0x00000400;
                } else {
                    newFlags = oldFlags & ~0x00000400;
                }
                setObjectFlag(obj, 2, newFlags);
                if (waveMode != -1) {
                    applyWave(obj);
                }
                break;
            }
            case 133: {
                int off = 0;
                int count = 0;
                while (true) {
                    if (count < 12) {
                        costTable[off] = -1;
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
                    if ((entry = entities[idx]) != null && entry.length != 0 && getObjectFlag(idx, 1) == activeMap && (((base = getObjectFlag(idx, 2)) & 0x00002000) != 0) && (((base & 0x00000002) == 0))) {
                        if (out >= costTable.length) {
                            break;
                        }
                        costTable[out] = (short) idx;
                        costTable[out + 1] = (short) getObjectValue(idx, 4);
                        costTable[out + 2] = (short) getObjectValue(idx, 5);
                        costTable[out + 3] = 0;
                        out += 4;
                    }
                }
                break;
            }
            case 134: {
                int idx = args[0];
                int found;
                while (true) {
                    if (idx < 12) {
                        short id;
                        // A record qualifies if its id is set, the object is in the current group,
                        // and its fourth value is 0 or negative.
                        if (((id = costTable[idx << 2]) >= 0) && (getObjectFlag(id, 1) == activeMap) && (costTable[(idx << 2) + 3] <= 0)) {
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
                int topScore = -1;
                for (int idx = 0; idx < 12; idx++) {
                    short id;
                    if (((id = costTable[idx << 2]) >= 0) && (getObjectFlag(id, 1) == activeMap) && (costTable[(idx << 2) + 3] <= 0)) {
                        // Scores are random below 2^30-1; objects with flag 5 at 0 get 2^30-1
                        // added, so they always beat the rest. The largest sum still fits an int.
                        // Returns -1 if no record qualifies.
                        int score = randomInt(1073741823);
                        if (getObjectFlag(id, 5) == 0) {
                            score += 1073741823;
                        }
                        if (score > topScore) {
                            bestIdx = idx;
                            topScore = score;
                        }
                    }
                }
                result = bestIdx;
                break;
            }
            case 136: {
                result = costTable[(args[0] << 2) + args[1]];
                break;
            }
            case 137: {
                boolean found;
                search:
                {
                    short target = args[0];
                    if (target >= 0) {
                        int idx = 0;
                        while (idx < 12) {
                            if (costTable[idx << 2] == target) {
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
                short target = args[0];
                short value = args[1];
                for (int idx = 0; idx < 12; idx++) {
                    if (costTable[idx << 2] == target) {
                        costTable[(idx << 2) + 3] = value;
                    }
                }
                break;
            }
            case 139:
                if ((currentState == 2 ? coveredState : currentState) == 6) {
                    shakeTimeLeft = args[0];
                    shakeDuration = args[0];
                    shakeStartStrength = args[1];
                    shakeEndStrength = args[2];
                }
                break;
            case 140:
                if (currentState == 6) {
                    // shakeTimeLeft above 0 counts as set; case 139 stores args[0] in both shakeTimeLeft and
                    // shakeDuration.
                    result = boolToMask(shakeTimeLeft > 0);
                } else {
                    result = boolToMask(false);
                }
                break;
            case 141: {
                tileAnimEffect = args[0];
                break;
            }
            case 142: {
                short value = args[0];
                // 9600 divided by the value: 40 gives 240. Zero or negative gives
                // Integer.MAX_VALUE.
                tileAnimInterval = value > 0 ? (9600 / value) : Integer.MAX_VALUE;
                break;
            }
            case 143:
                mapTheme = args[0];
                break;
            case 144:
                result = entityHandles[args[0]];
                break;
            case 145:
                result = registerSlot(args[0], isNonZero(args[1]));
                break;
            case 146: {
                short level = args[0];
                // Scales 1 to 4 select a screen height; other values keep the previous height. The
                // slot table is cleared and slot 51 stores args[1]-1.
                formationScale = level;
                switch (level) {
                    case 1:
                        formationDepth = 824;
                        break;
                    case 2:
                        formationDepth = 874;
                        break;
                    case 3:
                        formationDepth = 1024;
                        break;
                    case 4:
                        formationDepth = 1224;
                    default:
                        break;
                }
                for (int idx = 0; idx < cellInfo.length; idx++) {
                    cellInfo[idx] = -1;
                }
                writeSlotValue(51, args[1] - 1, true);
                break;
            }
            case 147:
                result = boolToMask(placeCell(args[0], args[1], args[2]));
                break;
            case 148:
                // menuOptions is indexed relative to scriptVars[41] and packs two 16-bit halves.
                // Cases 149 and 150 read them back as unsigned 0 to 65535.
                menuOptions[args[0] - scriptVars[41]] = ((args[1] & 0xffff) << 16) | (args[2] & 0xffff);
                break;
            case 149:
                result = (menuOptions[args[0] - scriptVars[41]] >> 16) & 0xffff;
                break;
            case 150:
                result = menuOptions[args[0] - scriptVars[41]] & 0xffff;
                break;
            case 151: {
                // Ranks indices 0 to scriptVars[43]-1 ascending by the given flag, with higher
                // indices first on ties. Passes repeat until none swaps. The result is the index
                // at rank args[1].
                int[] order = new int[scriptVars[43]];
                for (int idx = 0; idx < order.length; idx++) {
                    order[idx] = idx;
                }
                short key = args[0];
                int swapped;
                do {
                    swapped = 0;
                    for (int idx = 1; idx < order.length; idx++) {
                        int left = getObjectFlag(entityHandles[order[idx - 1]], key);
                        int right = getObjectFlag(entityHandles[order[idx]], key);
                        if ((left > right) || (left == right && order[idx - 1] < order[idx])) {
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
                    // Sorts scriptVars[42] entries of entityHandles starting at scriptVars[41],
                    // descending by flag 10; on ties the lower object id comes first.
                    for (int idx = 1; idx < scriptVars[42]; idx++) {
                        int slot = idx + scriptVars[41];
                        int left = getObjectFlag(entityHandles[slot - 1], 10);
                        int right = getObjectFlag(entityHandles[slot], 10);
                        if ((left < right) || (left == right && entityHandles[slot - 1] > entityHandles[slot])) {
                            int tmp = entityHandles[slot];
                            entityHandles[slot] = entityHandles[slot - 1];
                            entityHandles[slot - 1] = tmp;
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
                // 65535 means true. It stays true unless scriptVars[51] is 1, the slot's row is
                // not 1, and another slot in the same column on a different row decides the
                // result.
                result = 65535;
                if (scriptVars[51] == 1) {
                    short slot = args[0];
                    // cellInfo packs row << 8 | column; -1 marks an empty entry.
                    int row = cellInfo[slot] >> 8;
                    int col = cellInfo[slot] & 0xff;
                    int idx;
                    int otherCol;
                    int otherRow;
                    if (row != 1) {
                        for (idx = 0; idx < scriptVars[41]; idx++) {
                            if (cellInfo[idx] == -1) {
                                continue;
                            }
                            otherRow = cellInfo[idx] >> 8;
                            otherCol = cellInfo[idx] & 0xff;
                            if (!(col != otherCol || row == otherRow)) {
                                result = boolToMask(getObjectFlag(entityHandles[idx], 5) == 5);
                            }
                        }
                    }
                }
                break;
            case 154: {
                int off = args[0] * 3;
                int base = getObjectFlag(entityHandles[args[0]], 11);
                // healthChanges holds triplets of (delta, base, target). 32767 in either the argument
                // or the stored delta restarts the triplet with target = base; otherwise the delta
                // accumulates.
                if (args[1] == 32767 || healthChanges[off] == 32767) {
                    healthChanges[off] = args[1];
                    healthChanges[off + 1] = base;
                    healthChanges[off + 2] = base;
                } else {
                    healthChanges[off] += args[1];
                    healthChanges[off + 1] = base;
                    healthChanges[off + 2] = base + healthChanges[off];
                }
                break;
            }
            case 155: {
                int idx = 0;
                while (idx < healthChanges.length) {
                    if ((healthChanges[idx] != 0 && healthChanges[idx] != 32767)) {
                        // Scales each pending delta by args[0]/args[1], so args[1] must be
                        // nonzero. For example, delta 40 scaled by 3/4 gives 30, and target
                        // becomes base + 30.
                        int step = healthChanges[idx] * args[0] / args[1];
                        healthChanges[idx + 2] = healthChanges[idx + 1] + step;
                        healthChanges[idx] = step;
                    }
                    idx += 3;
                }
                break;
            }
            case 156: {
                loadStats();
                short[] entry = entities[args[0]];
                short shape = entry[14];
                int off = (entry[1] - 15) * 5;
                // Each stat is the base shape stat times a percentage byte / 100, with 5 bytes per
                // entry for entry[1]-15. For example, 200 at 75 gives 150. entry[20] is then
                // rounded down to a multiple of 100: 123 at 50 gives 6100.
                entry[12] = entry[13] = (short) (levelHealth[shape] * (statPercents[off] & 0xff) / 100);
                off++;
                entry[20] = (short) (levelEnergy[shape] * (statPercents[off] & 0xff) / 100 * 100);
                off++;
                entry[16] = (short) (costTable2[shape] * (statPercents[off] & 0xff) / 100);
                off++;
                entry[17] = (short) (entityCosts[shape] * (statPercents[off] & 0xff) / 100);
                off++;
                entry[11] = (short) (powerTable[shape] * (statPercents[off] & 0xff) / 100);
                // This holds the next entry's levelUpThresholds threshold, or 32767 for the last entry.
                entry[18] = shape < levelUpThresholds.length - 1 ? levelUpThresholds[shape + 1] : 32767;
                break;
            }
            case 157: {
                int slotState = packSlotState();
                short cell = args[0];
                short shape = args[1];
                if (shape == 0) {
                    // Mode 0 only returns the bit for args[0] and runs nothing. Modes other than 0
                    // to 9 leave weights null.
                    result = 1 << cell;
                } else {
                    menuActive = true;
                    resetKeys();
                    menuClosed = false;
                    menuExit = false;
                    byte[] results = new byte[12];
                    int[] weights = null;
                    int[] offsets = null;
                    switch (shape) {
                        case 1:
                            weights = new int[]{2, 1};
                            offsets = new int[]{0, 0, 0, 1};
                            break;
                        case 2:
                            weights = new int[]{2, 2};
                            offsets = new int[]{0, 0, 0, 1};
                            break;
                        case 3:
                            weights = new int[]{1, 1, 2};
                            offsets = new int[]{-1, -1, 0, -1, 0, 0};
                            break;
                        case 4:
                            weights = new int[]{2, 2, 1};
                            offsets = new int[]{-1, 0, 0, 0, 0, 1};
                            break;
                        case 5:
                            weights = new int[]{1, 2, 2, 1};
                            offsets = new int[]{0, -1, 0, 0, 0, 1, 0, 2};
                            break;
                        case 6:
                            weights = new int[]{2, 1, 1, 1};
                            offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        case 7:
                            weights = new int[]{2, 2, 2};
                            offsets = new int[]{-1, 0, 0, 0, 0, 1};
                            break;
                        case 8:
                            weights = new int[]{2, 2, 1, 1};
                            offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        case 9:
                            weights = new int[]{2, 2, 2, 1};
                            offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
                            break;
                        default:
                            break;
                    }
                    int[] slotIds = new int[4];
                    for (int d = 0; d < weights.length; d++) {
                        slotIds[d] = -1;
                        if (weights[d] > 0) {
                            // Direction 1 creates kind 19, direction 2 kind 20, both parked
                            // off-screen at -100,-100 until placeGroup places them.
                            slotIds[d] = registerSlot(addObject((weights[d] == 1) ? 19 : 20, null, -100, -100), true);
                        }
                    }
                    // best starts at 1, so groupRotation moves off 0 only for a score above 1. Ties
                    // keep the earliest rotation.
                    int best = 1;
                    int bestRotation = 0;
                    groupRotation = 0;
                    while (groupRotation < 4) {
                        int score = placeGroup(cell, offsets, weights, slotIds, results);
                        if (best < score) {
                            bestRotation = groupRotation;
                            best = score;
                        }
                        groupRotation++;
                    }
                    groupRotation = bestRotation;
                    int lastRotation = -1;
                    int wait = 50;
                    if (isAtLeastLimit(scriptVars[34])) {
                        rotationPromptShown = true;
                        showTickerText(40, -1);
                        while (!menuClosed) {
                            frameStartTime = System.currentTimeMillis();
                            longGapExpected = false;
                            updateGame(wait);
                            repaintNow();
                            wait = sleepFrame();
                            int key = gameKey;
                            resetKeys();
                            if (lastRotation != groupRotation) {
                                placeGroup(cell, offsets, weights, slotIds, results);
                                lastRotation = groupRotation;
                            }
                            switch (key) {
                                case 2:
                                    // Rotation wraps within 0 to 3; adding 3 is a step back by
                                    // one.
                                    groupRotation = groupRotation + 1 & 3;
                                    break;
                                case 4:
                                    groupRotation = groupRotation + 3 & 3;
                                    break;
                                case 9:
                                    menuClosed = true;
                                    menuExit = false;
                                    break;
                                case 11:
                                case 14:
                                    menuClosed = true;
                                    menuExit = true;
                                    break;
                                default:
                                    break;
                            }
                            accumulateFrameTime(-1);
                        }
                        resetKeys();
                        rotationPromptShown = false;
                        frameStartTime = System.currentTimeMillis();
                        menuActive = false;
                        hideTicker();
                    } else {
                        placeGroup(cell, offsets, weights, slotIds, results);
                    }
                    for (int d = 0; d < weights.length; d++) {
                        if (slotIds[d] >= 0) {
                            int obj = entityHandles[slotIds[d]];
                            entities[obj] = null;
                            unregisterSlot(obj);
                        }
                    }
                    // Result bits start at bit 12, one position per slot with a positive result.
                    // The bit is set only where the result is exactly 1, and the bits are OR-ed
                    // into resultMask as it stands.
                    int bit = 12;
                    for (int i = 0; i < scriptVars[43]; i++) {
                        if (results[i] > 0) {
                            if (results[i] == 1) {
                                resultMask |= (1 << bit);
                            }
                            bit++;
                        }
                    }
                    result = menuExit ? -1 : resultMask;
                }
                restoreSlotState(slotState);
                break;
            }
            case 158: {
                int slotState = packSlotState();
                short actor = args[0];
                boolean playerSide = isNonZero(args[1]);
                selectingTarget = true;
                menuActive = true;
                resetKeys();
                menuClosed = false;
                menuExit = false;
                int wait = 50;
                moveSprite(scriptVars[52], -100, -100);
                short lowSlot = 0;
                // The player side covers slots 0 to scriptVars[41]-1 and the other side
                // scriptVars[41] to scriptVars[43]-1. For the other side, the selection starts
                // from scriptVars[34].
                int highSlot = scriptVars[41] - 1;
                if (!playerSide) {
                    lowSlot = scriptVars[41];
                    highSlot = scriptVars[43] - 1;
                    scriptVars[37] = scriptVars[34];
                }
                if (scriptVars[37] == -1) {
                    scriptVars[37] = scriptVars[38];
                    if (scriptVars[37] == -1) {
                        // With no previous pick, the slot with the highest row is chosen, then the
                        // lowest column. bestRow holds the row and bestCol the column.
                        int bestCol = 3;
                        int bestRow = 0;
                        int bestIdx = -1;
                        for (int i = lowSlot; i <= highSlot; i++) {
                            int row = cellInfo[i] >> 8;
                            int col = cellInfo[i] & 0xff;
                            if ((row > bestRow) || (row == bestRow && col < bestCol)) {
                                bestCol = col;
                                bestRow = row;
                                bestIdx = i;
                            }
                        }
                        scriptVars[37] = (short) bestIdx;
                    }
                }
                if (playerSide && isAtLeastLimit(scriptVars[37])) {
                    scriptVars[37] = (short) highSlot;
                }
                scriptVars[35] = -1;
                while (!menuClosed) {
                    frameStartTime = System.currentTimeMillis();
                    longGapExpected = false;
                    updateGame(wait);
                    repaintNow();
                    wait = sleepFrame();
                    int action = pressedKey;
                    resetKeys();
                    int done = 0;
                    while (done == 0) {
                        switch (action) {
                            case 1:
                                scriptVars[37]--;
                                if (scriptVars[37] < lowSlot) {
                                    scriptVars[37] = (short) highSlot;
                                }
                                moveSprite(scriptVars[52], -100, -100);
                                break;
                            case 2:
                            case 4:
                                if (playerSide && scriptVars[51] == 1) {
                                    short cur = scriptVars[37];
                                    int row = cellInfo[cur] >> 8;
                                    int col;
                                    int newCol = col = cellInfo[cur] & 0xff;
                                    int newRow = row;
                                    int moved = 0;
                                    // Steps through rows 0 to scriptVars[51] and columns 0 to 3
                                    // with wrap-around until it reaches a cell occupied by a slot
                                    // in range. At least one such slot must exist, or this loop
                                    // does not end.
                                    while (moved == 0) {
                                        if (action == 2) {
                                            newRow++;
                                            if (newRow > scriptVars[51]) {
                                                newRow = 0;
                                                newCol++;
                                                if (newCol > 3) {
                                                    newCol = 0;
                                                }
                                            }
                                        } else if (action == 4) {
                                            newRow--;
                                            if (newRow < 0) {
                                                newRow = scriptVars[51];
                                                newCol--;
                                                if (newCol < 0) {
                                                    newCol = 3;
                                                }
                                            }
                                        }
                                        for (int idx = lowSlot; idx <= highSlot; idx++) {
                                            if (newRow == (cellInfo[idx] >> 8) && newCol == (cellInfo[idx] & 0xff)) {
                                                scriptVars[37] = (short) idx;
                                                moved = 1;
                                            }
                                        }
                                    }
                                    if (newRow != row || newCol != col) {
                                        moveSprite(scriptVars[52], -100, -100);
                                    }
                                } else {
                                    if (action == 4) {
                                        scriptVars[37]--;
                                        if (scriptVars[37] < lowSlot) {
                                            scriptVars[37] = (short) highSlot;
                                        }
                                    } else {
                                        scriptVars[37]++;
                                        if (scriptVars[37] > highSlot) {
                                            scriptVars[37] = lowSlot;
                                        }
                                    }
                                    moveSprite(scriptVars[52], -100, -100);
                                }
                                break;
                            case 3:
                                scriptVars[37]++;
                                if (scriptVars[37] > highSlot) {
                                    scriptVars[37] = lowSlot;
                                }
                                moveSprite(scriptVars[52], -100, -100);
                                break;
                            case 9:
                            case 10:
                                scriptVars[35] = scriptVars[37];
                                scriptVars[38] = scriptVars[37];
                                scriptVars[37] = -1;
                                menuClosed = true;
                                menuExit = false;
                                break;
                            case 11:
                            case 14:
                                moveSprite(scriptVars[53], -100, -100);
                                menuClosed = true;
                                menuExit = true;
                                break;
                            default:
                                break;
                        }
                        done = 1;
                        short target = scriptVars[37];
                        if (scriptVars[35] >= 0) {
                            target = scriptVars[35];
                        }
                        if (!menuExit && target >= 0) {
                            // A chosen target whose flag 11 is 0 or below is not accepted. The
                            // input is replayed (confirm becomes a step forward), so the cursor
                            // skips such targets.
                            if (playerSide && getObjectFlag(entityHandles[target], 11) <= 0) {
                                done = 0;
                                scriptVars[37] = target;
                                scriptVars[35] = -1;
                            }
                            if (done == 0 && (action == 0 || action == 9)) {
                                action = 3;
                            }
                        }
                        if (done == 0) {
                            menuClosed = false;
                        }
                        // A negative x on the cursor sprite marks it as parked. Every selection
                        // change parks it, and it is moved back next to the new target once per
                        // change.
                        if (scriptVars[37] >= 0 && getObjectValue(scriptVars[52], 4) < 0) {
                            int targetObj = entityHandles[scriptVars[37]];
                            moveSprite(scriptVars[52], getObjectValue(actor, 4), getObjectValue(actor, 5) + 3);
                            moveSprite(scriptVars[53], getObjectValue(targetObj, 4), getObjectValue(targetObj, 5) - getObjectValue(targetObj, 9));
                            showTickerText(getObjectFlag(targetObj, 6), -1);
                        }
                    }
                    accumulateFrameTime(-1);
                }
                moveSprite(scriptVars[52], -100, -100);
                moveSprite(scriptVars[53], -100, -100);
                resetKeys();
                frameStartTime = System.currentTimeMillis();
                menuActive = false;
                hideTicker();
                selectingTarget = false;
                // The result is -1 when cancelled, otherwise the slot index confirmed through
                // scriptVars[35].
                result = menuExit ? -1 : scriptVars[35];
                restoreSlotState(slotState);
                break;
            }
            case 159:
                effectQueue = new short[20][];
                effectQueueSize = 0;
                sceneShakeY = 0;
                sceneShakeX = 0;
                // The entity offset table is replaced with 24 entries and flag 8 is cleared on
                // every board slot.
                entityJitter = new byte[24];
                for (int idx = 0; idx < scriptVars[43]; idx++) {
                    setObjectFlag(entityHandles[idx], 8, 0);
                }
                break;
            case 160: {
                if (effectQueue == null) {
                    effectQueue = new short[20][];
                    effectQueueSize = 0;
                }
                // The queue holds 20 commands; more without case 159 throws. A type 4 command
                // spawns an object at once and is removed from the queue again.
                effectQueue[effectQueueSize++] = args;
                switch (args[0]) {
                    case 0:
                        short[] padded = new short[5];
                        System.arraycopy(effectQueue[effectQueueSize - 1], 0, padded, 0, 4);
                        effectQueue[effectQueueSize - 1] = padded;
                        padded[4] = (short) randomInt(2);
                        int count = 1;
                        int sum = padded[3];
                        int idx = 0;
                        do {
                            // Type 0 commands share the integer average of their field 3. For
                            // example, 10 and 15 give 12 for both. Only the first type 0 entry of
                            // length 5 gets field 4 set to 1.
                            if (idx >= effectQueueSize - 1) {
                                break;
                            }
                            if (effectQueue[idx][0] == 0) {
                                count++;
                                sum += effectQueue[idx][3];
                            }
                            idx++;
                        } while (true);
                        boolean first = true;
                        idx = 0;
                        do {
                            if (idx >= effectQueueSize) {
                                break;
                            }
                            if (effectQueue[idx][0] == 0) {
                                effectQueue[idx][3] = (short) (sum / count);
                                if (effectQueue[idx].length > 4) {
                                    if (first) {
                                        effectQueue[idx][4] = 1;
                                        first = false;
                                    } else {
                                        effectQueue[idx][4] = 0;
                                    }
                                }
                            }
                            idx++;
                        } while (true);
                        break;
                    case 4:
                        int obj;
                        short targetSlot = args[2];
                        short source = args[1];
                        short type = args[3];
                        int cx = getObjectValue(source, 4);
                        int cy = getObjectValue(source, 5);
                        if (type == 11) {
                            cy -= getObjectValue(source, 9);
                        }
                        setRemoveOnFinish(obj = addObject(type, null, cx, cy), 32, true);
                        int slot = registerSlot(obj, true);
                        entityParents[slot] = targetSlot;
                        effectQueue[--effectQueueSize] = null;
                    default:
                        break;
                }
                break;
            }
            case 161:
                if (args[1] == 0) {
                    // 1224 minus the speed step for the slot's column (its low byte), which must
                    // be 0 to 3. For example, column 2 gives 724.
                    result = 1224 - columnDepths[cellInfo[args[0]] & 0xff];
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
            int slotAfter = currentSlot;
            currentSlot = savedSlot;
            pushValue(result);
            currentSlot = slotAfter;
        }
    }


    /**
     * Action n spawns slot n * 5, so 3 gives 15; exceptions are dropped.
     */
    private static void scheduleAction(int action, boolean b1, boolean b2) {
        try {
            spawnSlot(action * 5, true, -1, true, false);
        } catch (Exception e) {
        }
    }


    /**
     * Slot 28 receives frameTime and slot 29 counts calls.
     */
    private static void updateScripts(int frameTime) {
        writeSlotValue(28, frameTime, false);
        writeSlotValue(29, readSlotValue(29) + 1, false);
        boolean wasHeld = holdCount > 0;
        // Failures here are dropped so the save and scheduling steps below still run.
        try {
            runSlots(-1, frameTime);
        } catch (Exception e) {
        }
        // Saves only when holdCount fell from positive to zero during runSlots and playerObject is
        // set (not negative).
        if (wasHeld && holdCount == 0 && playerObject >= 0) {
            saveGame(-1, -1, -1);
        }
        // A pending repaint schedules slot 21 unless state 5 is next; the flag is cleared either
        // way.
        if (needsRepaint) {
            if (currentState != 5) {
                scheduleSlot(21, false, -1, false);
            }
            needsRepaint = false;
        }
        if (currentState == 5) {
            short queuedId = readSlotValue(79);
            if (queuedId >= 0) {
                // Reset before scheduling so the queued id runs once.
                writeSlotValue(79, -1, false);
                scheduleSlot(queuedId, false, -1, false);
            }
        }
    }


    /**
     * which is a bit mask; only the button images (bits 1 and 2) are kept once loaded, the rest
     * reload on every call.
     */
    private static void loadSplashImages(int which) {
        if ((which & 1) != 0 && progressCapImage == null) {
            progressCapImage = loadImage("/w.bin", 4, 0, 0);
        }
        if ((which & 2) != 0 && progressFillImage == null) {
            progressFillImage = loadImage("/w.bin", 5, 0, 0);
        }
        if ((which & 1024) != 0) {
            splashImage = loadImage("/w.bin", 0, 0, 0);
        }
        if ((which & 4) != 0) {
            logoImage = loadImage("/w.bin", 1, 0, 0);
        }
        // Bits 4, 256 and 512 all write logoImage; when several are set, 512 wins.
        if ((which & 256) != 0) {
            logoImage = loadImage("/w.bin", 2, 0, 0);
        }
        if ((which & 512) != 0) {
            logoImage = loadImage("/w.bin", 3, 0, 0);
        }
        if ((which & 16) != 0) {
            frameImage = loadImage("/s.bin", 0, 0, 0);
        }
        if ((which & 8) != 0) {
            // Title comes from the language table unless no language is set and languageCount exceeds
            // 1.
            if (currentLanguage != -1 || languageCount <= 1) {
                titleImage = loadImage(String.valueOf(getLanguageEntry(0)), getLanguageCode(0), 0, 0);
            } else {
                titleImage = loadImage("/s.bin", 1, 0, 0);
            }
        }
        if ((which & 32) != 0) {
            barTileBottom = loadImage("/m2.bin", 2, 0, 0);
            barTileTop = loadImage("/m2.bin", 1, 0, 0);
        }
    }


    private static void setSplashState(int state) {
        splashState = state;
        // -1 also forgets the bar measurement so state 100 measures again.
        if (splashState == -1) {
            progressFillWidth = -1;
        }
        splashDone = false;
        stateTickTime = System.currentTimeMillis();
        stateTicks = 0;
        switch (splashState) {
        case 0:
        case 1:
        case 2:
            stateDuration = 2000;
            return;
        case 3:
            slideFrom = bannerRestY;
            slideDelta = screenHeight - bannerRestY;
            frameImageY = -frameImageHeight;
            bannerY = screenHeight;
            stateDuration = 800;
            return;
        case 4:
            frameImageY = bannerRestY - frameImageHeight;
            bannerY = bannerRestY;
            stateDuration = 1000;
            return;
        case 5:
            frameImageY = -frameImageHeight;
            bannerY = 0;
            stateDuration = 1000;
            return;
        case 6:
            stateDuration = 1000;
            return;
        case 100:
            // Needs both button images loaded (loadSplashImages bits 1 and 2).
            if (progressFillWidth == -1) {
                progressFillWidth = 0;
                progressBarHeight = progressCapImage.getHeight();
                // Half the height difference, e.g. 12 and 8 give 2; width is three quarters of the
                // screen minus two insets, so 240 gives 180 - 4 = 176.
                progressInset = (progressBarHeight - progressFillImage.getHeight()) >> 1;
                progressBarWidth = (screenWidth * 6 / 8) - (progressInset << 1);
                return;
            }
            return;
        default:
            return;
        }
    }


    private static void setProgress(int value) {
        // Ignored outside state 100; values above 100 are clamped and set splashDone.
        if (splashState != 100) {
            return;
        }
        if (value > 100) {
            splashDone = true;
            value = 100;
        }
        int target = (progressBarWidth * value) / 100;
        // The bar only grows, and only growth repaints: width 176 at 50 gives 88.
        if (target > progressFillWidth) {
            progressFillWidth = target;
            progressValue = value;
            repaintNow();
        }
    }


    private static void drawSplash(Graphics g) {
        if (splashState == -1) {
            return;
        }
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        switch (splashState) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
            // -1 draws white, as only the low 24 bits count.
            g.setColor(-1);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logoImage != null) {
                g.drawImage(logoImage,
                        (screenWidth - logoImage.getWidth()) >> 1,
                        (screenHeight - logoImage.getHeight()) >> 1, 0);
            }
            break;
        default:
            break;
        }
        // State 5 first gets the white menu screen, which the black fill below covers.
        switch (splashState) {
        case 3:
            g.drawImage(frameImage, frameImageX, frameImageY, 0);
            g.drawImage(titleImage, bannerX, bannerY, 0);
            return;
        case 4:
        case 5:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fillTiled(g, 0, bannerY + bannerHeight, screenWidth,
                    barTileBottom.getHeight(), barTileTop);
            fillTiled(g, 0,
                    bannerY + bannerHeight + barTileBottom.getHeight(),
                    screenWidth, screenHeight, barTileBottom);
            if (frameImage != null) {
                g.drawImage(frameImage, frameImageX, frameImageY, 0);
            }
            if (titleImage != null) {
                g.drawImage(titleImage, bannerX, bannerY, 0);
            }
            return;
        case 6:
            g.setColor(0);
            // Bars grow from top and bottom; at stateTicks 500 they meet mid-screen.
            int barSize = (screenHeight * stateTicks) / 1000;
            if (barSize > 0) {
                g.fillRect(0, 0, screenWidth, barSize);
                g.fillRect(0, screenHeight - barSize, screenWidth, barSize);
            }
            return;
        case 100:
            if (clearBackground) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            // Centres width plus two insets; the bar's middle sits at seven eighths of the height.
            int barX = ((screenWidth - progressBarWidth) - (progressInset << 1)) >> 1;
            int barY = (screenHeight * 7 / 8) - (progressBarHeight >> 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(progressColor);
            g.drawLine(barX, barY, (barX + progressBarWidth) - 1, barY);
            g.setColor(0);
            g.drawLine(barX, (barY + progressBarHeight) - 1, (barX + progressBarWidth) - 1, (barY + progressBarHeight) - 1);
            g.drawImage(progressCapImage, barX, barY, 0);
            g.drawImage(progressCapImage, ((barX + progressBarWidth) - progressCapImage.getWidth()), barY, 0);
            // While progressFillWidth is below two insets the width is negative and nothing is drawn.
            fillTiled(g, barX + progressInset, barY + progressInset,
                    (progressFillWidth - (progressInset * 2)), (progressBarHeight - (progressInset * 2)), progressFillImage);
            return;
        default:
            return;
        }
    }


    /**
     * intersectClip trims the last column and row; the caller's clip is restored.
     */
    private static void fillTiled(Graphics g, int left, int top, int width, int height, Image tile) {
        int[] savedClip = saveClipState(g);
        setClipAndSave(g, left, top, width, height);
        int tileWidth = tile.getWidth();
        int tileHeight = tile.getHeight();
        int x = left;
        while (x < left + width) {
            int y = top;
            while (y < top + height) {
                intersectClip(g, x, y, ((x + tileWidth) < (left + width) ? tileWidth : (left + width) - x), ((y + tileHeight) < (top + height) ? tileHeight : (top + height) - y));
                g.drawImage(tile, x, y, 0);
                y += tileHeight;
            }
            x += tileWidth;
        }
        restoreClip(g, savedClip);
    }


    private static void drawTitleBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, bannerY, screenWidth, (bannerY + bannerHeight));
        if (barTileTop == null || barTileBottom == null) {
            loadSplashImages(32);
        }
        if (titleImage == null) {
            loadSplashImages(8);
        }
        fillTiled(g, 0, bannerY + bannerHeight, screenWidth, barTileBottom.getHeight(), barTileTop);
        fillTiled(g, 0, (bannerY + bannerHeight) + barTileBottom.getHeight(), screenWidth, screenHeight, barTileBottom);
        g.drawImage(titleImage, bannerX, bannerY, 0);
    }


    /**
     * A quarter of the top tile height is cached once, e.g. 20 gives 5, and kept if the tiles
     * reload.
     */
    private static int computeBarEnd() {
        if (barHeightCache == -1) {
            if (barTileTop == null || barTileBottom == null) {
                loadSplashImages(32);
            }
            barHeightCache = barTileTop.getHeight() >> 2;
        }
        return bannerHeight + barHeightCache;
    }


    private static int loadSprite(DataInputStream dis, int assetIndex) {
        int slot = -1;
        // A null frameInfo entry marks a free slot; with none free, nothing is read and -1 is
        // returned.
        for (int i = 0; i < frameInfo.length; i++) {
            if (frameInfo[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return -1;
        }
        try {
            // Frame count is unsigned (0-255); group height and group count are signed, and a
            // negative count or rowsPerFrame throws and is handled below.
            int frameCount = dis.readByte() & 255;
            short groupWidth = dis.readShort();
            short groupHeight = dis.readByte();
            // Two flag bytes per frame: the first half is read here, the second half after the
            // group tables.
            byte[] flagBytes = new byte[frameCount << 1];
            for (int f = 0; f < frameCount; f++) {
                flagBytes[f] = dis.readByte();
            }
            frameFlags[slot] = flagBytes;
            int groupCount = dis.readByte();
            // Group width, group height, frame count and asset index; rebuildObject reads the
            // first three.
            frameInfo[slot] = new short[]{groupWidth, groupHeight, (short) frameCount, (short) assetIndex};
            frameIndexTables[slot] = new byte[groupCount][];
            for (int group = 0; group < groupCount; group++) {
                byte[] groupBits = new byte[frameCount];
                frameIndexTables[slot][group] = groupBits;
                for (int f = 0; f < frameCount; f++) {
                    groupBits[f] = dis.readByte();
                }
            }
            for (int f = 0; f < frameCount; f++) {
                flagBytes[frameCount + f] = dis.readByte();
            }
            byte[] rowsPerFrame = new byte[frameCount];
            for (int f = 0; f < frameCount; f++) {
                rowsPerFrame[f] = dis.readByte();
            }
            frameTiles[slot] = new short[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                int rowEntries;
                // A frame row has 4 shorts when bits 1-2 of its second flag byte equal 1, else 5,
                // plus 2 when the top bit is set; flag 2 with rowsPerFrame 3 reads 12 shorts, flag 0x82
                // reads 18.
                if (((flagBytes[frameCount + f] >> 1) & 3) == 1) {
                    rowEntries = 4;
                } else {
                    rowEntries = 5;
                }
                if ((flagBytes[frameCount + f] & 128) != 0) {
                    rowEntries += 2;
                }
                int totalShorts = rowsPerFrame[f] * rowEntries;
                frameTiles[slot][f] = new short[totalShorts];
                for (int t = 0; t < totalShorts; t++) {
                    frameTiles[slot][f][t] = dis.readShort();
                }
            }
            return slot;
        } catch (Exception e) {
            // Any read failure, end of stream included, clears all four tables so the slot counts
            // as free again; bytes already read are not rewound.
            frameInfo[slot] = null;
            frameIndexTables[slot] = null;
            frameFlags[slot] = null;
            frameTiles[slot] = null;
            return -1;
        }
    }


    private static int loadImageSlot(int slot, Image image, DataInputStream dis) {
        // A negative slot means the first free entry; a given slot is overwritten.
        if (slot < 0) {
            for (int i = 0; i < animBankCache.length; i++) {
                if (animBankCache[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot < 0) {
            return -1;
        }
        try {
            // The count byte is unsigned and multiplied by four: a count of 3 reads 12 shorts.
            int valueCount = (dis.readByte() & 255) << 2;
            animBankCache[slot] = new short[valueCount];
            for (int i = 0; i < valueCount; i++) {
                animBankCache[slot][i] = dis.readShort();
            }
            bankImages[slot] = image;
            chunkIndex++;
            return slot;
        } catch (Exception e) {
            bankImages[slot] = null;
            animBankCache[slot] = null;
            return -1;
        }
    }


    private static int addObject(int spriteIndex, short[] animSrc, int startX, int startY) {
        int slot = -1;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                slot = i;
                break;
            }
        }
        // When full, the table grows by four and the first new slot is used.
        if (slot == -1) {
            short[][] oldEntities = entities;
            entities = new short[entities.length + 4][];
            System.arraycopy(oldEntities, 0, entities, 0, oldEntities.length);
            slot = oldEntities.length;
        }
        short[] entity;
        int base;
        // Element 0 holds the header length; the copied animSrc shorts follow and are what
        // getObjectFlag and setObjectFlag address from index 0.
        if (animSrc != null) {
            entities[slot] = new short[(animSrc.length + 1) + 10];
            entity = entities[slot];
            entity[0] = (short) (animSrc.length + 1);
            System.arraycopy(animSrc, 0, entity, 1, animSrc.length);
            base = entity[0];
        } else {
            entities[slot] = new short[1 + 10];
            entity = entities[slot];
            entity[0] = 1;
            base = entity[0];
        }
        entity[base + 4] = (short) startX;
        entity[base + 5] = (short) startY;
        // Ids of zero or more rebuild the array with frame data, keeping the header and
        // startX/startY.
        entity[base] = (short) spriteIndex;
        if (spriteIndex >= 0) {
            rebuildObject(slot, spriteIndex);
        }
        return slot;
    }


    private static int getObjectValue(int entityIndex, int index) {
        short[] data = entities[entityIndex];
        return data[data[0] + index];
    }


    private static boolean setObjectValue(int entityIndex, int index, int value) {
        short[] data = entities[entityIndex];
        int offset = data[0];
        short old = data[offset + index];
        data[offset + index] = (short) value;
        // Compares the int argument, so old -1 and value 65535 report a change though the stored
        // bits are equal.
        return value != old;
    }


    private static int getObjectFlag(int entityIndex, int index) {
        return entities[entityIndex][index + 1];
    }


    private static boolean setObjectFlag(int entityIndex, int index, int value) {
        short[] data = entities[entityIndex];
        short old = data[index + 1];
        data[index + 1] = (short) value;
        return value != old;
    }


    private static void rebuildObject(int entityIndex, int spriteIndex) {
        short[] oldEntity = entities[entityIndex];
        short base = 1;
        short startX = 0;
        short startY = 0;
        if (oldEntity != null) {
            base = oldEntity[0];
            startX = oldEntity[base + 4];
            startY = oldEntity[base + 5];
        }
        int frameCount = 0;
        short[] sprite = null;
        byte[] flagBytes = null;
        if (spriteIndex >= 0) {
            sprite = frameInfo[spriteIndex];
            flagBytes = frameFlags[spriteIndex];
            frameCount = sprite[2];
        }
        // Header of base shorts, then ten values, then nine shorts per frame (one flag, a
        // pair, six bounds); header 1 and 4 frames give 1 + 10 + 36 = 47.
        entities[entityIndex] = new short[base + 10 + (frameCount * 9)];
        short[] data = entities[entityIndex];
        System.arraycopy(oldEntity, 0, data, 0, base);
        data[base] = (short) spriteIndex;
        // A negative id keeps only the header and the id; position and other values are zero.
        if (spriteIndex < 0) {
            return;
        }
        data[base + 1] = sprite[0];
        data[base + 2] = sprite[1];
        data[base + 4] = startX;
        data[base + 5] = startY;
        // Bit 1 always, bit 2 only when group tables exist; bits 8 and 64 are added below.
        data[base + 3] = (short) (1 | (frameIndexTables[spriteIndex].length > 0 ? 2 : 0));
        int offset = base + 10;
        for (int i = 0; i < frameCount; i++) {
            data[offset] = flagBytes[i];
            offset = offset + 1;
        }
        // two slots per frame; only the first is set, its top bit taken from the frame's low flag bit
        for (int i = 0; i < frameCount; i++) {
            // With the flag bit set this is 0x7FFF | 0x8000 = 0xFFFF, which is -1 as a short;
            // otherwise it stays 32767.
            data[offset] = (short) (Short.MAX_VALUE | ((flagBytes[frameCount + i] & 1) == 1 ? 32768 : 0));
            offset = offset + 2;
        }
        // six slots per frame, reset to extreme values and zeros
        for (int i = 0; i < frameCount; i++) {
            data[offset] = Short.MAX_VALUE;
            data[offset + 1] = Short.MAX_VALUE;
            data[offset + 2] = Short.MIN_VALUE;
            data[offset + 3] = Short.MIN_VALUE;
            data[offset + 4] = 0;
            data[offset + 5] = 0;
            offset = offset + 6;
        }
        data[base + 3] = (short) (data[base + 3] | 72);
        advanceSprite(entityIndex, 0);
        // markSpriteDirty runs only if advanceSprite left bit 4 clear, which is then set.
        if ((data[base + 3] & 4) == 0) {
            data[base + 3] = (short) (data[base + 3] | 4);
            markSpriteDirty(entityIndex);
        }
    }


    private static void setAnimTimeScale(int entityIndex, int scale) {
        short[] data = entities[entityIndex];
        short base = data[0];
        short spriteIndex;
        if ((spriteIndex = data[base]) < 0) {
            return;
        }
        short[] sprite = frameInfo[spriteIndex];
        int fullWidth = sprite[0];
        if (scale < 0) {
            // A negative scale is a percentage of the full width: -50 with width 40 gives 20.
            scale = -scale * fullWidth / 100;
        }
        // Equal to the full width means no entry is touched.
        if (scale == fullWidth) {
            return;
        }
        data[base + 1] = (short) scale;
        int frameCount = sprite[2];
        for (int i = 0; i < frameCount; i++) {
            // Second short of frame i's pair; for base 1, frameCount 4 and frame 0 this is 1 +
            // 10 + 4 + 0 + 1 = 16.
            int timerPos = (((base + 10) + frameCount) + (i << 1)) + 1;
            boolean wasPositive = data[timerPos] >= 0;
            // The product is taken in int before dividing: 30 scaled to 20 of width 40 gives 15.
            data[timerPos] = (short) ((data[timerPos] * scale) / fullWidth);
            if (wasPositive) {
                // A non-negative value that comes out negative after the short cast is pinned to
                // 32767.
                if (data[timerPos] < 0) {
                    data[timerPos] = Short.MAX_VALUE;
                }
            }
        }
    }


    private static void freezeSprite(int entityIndex) {
        short[] data = entities[entityIndex];
        if (data == null || data.length == 0) {
            return;
        }
        // Bit 16 of value 3; setRemoveOnFinish sets bit 32 in the same word. Both ignore an empty
        // slot.
        data[data[0] + 3] = (short) (data[data[0] + 3] | 16);
    }


    private static void setRemoveOnFinish(int entityIndex, int mid, boolean overrideExisting) {
        short[] data = entities[entityIndex];
        if (data == null || data.length == 0) {
            return;
        }
        data[data[0] + 3] = (short) (data[data[0] + 3] | 32);
    }


    /**
     * Advances every layer of one entity's animation by step ticks. The entity layout starts at
     * base = entity[0]. base holds the sprite index, where negative means none. base+1 is the
     * speed and base+2 the loop count, where -1 is endless and -2 is finished. base+3 holds flag
     * bits, base+4/+5 the position and base+6..+9 the bounding box. From base+10 come frameCount
     * draw-order entries. Then comes one (frame word, timer) pair per layer, then six shorts per
     * layer: box x, y, w, h and offset x, y. The frame word's high bit enables the layer, and its
     * low 15 bits are the frame index, with 32767 meaning not started.
     */
    private static void advanceSprite(int entityIndex, int step) {
        short[] entity;
        if ((entity = entities[entityIndex]) != null && entity.length != 0) {
            short base = entity[0];
            short limit = entity[base + 1];
            // The step is capped at the speed, so one call never subtracts more than base+1 ticks.
            if (step > limit) {
                step = limit;
            }

            short spriteIndex;
            if ((spriteIndex = entity[base]) < 0) {
                return;
            }

            if (frameInfo[spriteIndex] == null) {
                return;
            }

            short[] sprite = frameInfo[spriteIndex];
            short[][] frameAnim = frameTiles[spriteIndex];
            short frameCount = sprite[2];
            int pairPos = base + 10 + frameCount;
            int changed = 0;

            short flags;
            if (((flags = entity[base + 3]) & 16) != 0) {
                return;
            }

            // Bit 8 is cleared here so that, after each onAnimationEvent call, a set bit 8 or a
            // replaced entities entry means the callback changed or removed this entity and this
            // pass must stop.
            entity[base + 3] &= ~8;
            byte[] flagBytes = frameFlags[spriteIndex];

            for (int f = 0; f < frameCount; f++) {
                entity[pairPos + 1] -= step;
                if (entity[pairPos + 1] <= 0) {
                    byte packed;
                    // Frame records take 4 shorts for wide frames and 5 otherwise, plus 2 for the
                    // movement pair when bit 7 is set. E.g. a plain frame with movement takes 7.
                    int wide = ((packed = flagBytes[frameCount + f]) >> 1 & 3) == 1 ? 1 : 0;
                    int hasMovement = (packed & 128) != 0 ? 1 : 0;
                    int stride = wide != 0 ? 4 : 5;
                    if (hasMovement != 0) {
                        stride += 2;
                    }

                    changed = 1;
                    short frameWord;
                    int enabled = ((frameWord = entity[pairPos]) & 0x8000) != 0 ? 1 : 0;
                    int index;
                    // Raw 32767 is the not-started marker. The first advance wraps it to frame 0
                    // without any end-of-cycle handling.
                    if ((index = (frameWord & 32767) + 1) == 0x8000) {
                        index = 0;
                    } else if (index >= frameAnim[f].length / stride) {
                        // At the end of a layer's frames, with bit 1 set, the end is reported as
                        // state -1 unless the entity has already finished.
                        if (entity[base + 2] != -2 && (flags & 1) != 0) {
                            onAnimationEvent(entityIndex, spriteIndex, -1);
                            if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                return;
                            }
                        }

                        // A loop count of 0 or below, other than -1 for endless, ends the
                        // animation. It is marked finished (-2) and stopped with bit 16, which
                        // makes later calls return at the bit 16 check.
                        if (entity[base + 2] <= 0 && entity[base + 2] != -1) {
                            entity[base + 2] = -2;
                            entity[base + 3] |= 16;
                            return;
                        }

                        index = 0;
                        // Only the last layer counts the loop down, so one full cycle of all
                        // layers uses up one loop.
                        if (f == frameCount - 1 && entity[base + 2] > 0) {
                            entity[base + 2]--;
                        }
                    }

                    if (f == 0) {
                        // Layer 0 reaching frame 0 reports state 0.
                        if (index == 0 && (flags & 1) != 0) {
                            onAnimationEvent(entityIndex, spriteIndex, 0);
                            if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                return;
                            }
                        }

                        // Frames listed in frameIndexTables report state t+1, where t is the row
                        // whose first byte equals the frame. The search runs from the last row,
                        // and the first match wins.
                        if (index > 0 && (flags & 2) != 0) {
                            byte[][] indexTable;
                            for (int t = (indexTable = frameIndexTables[spriteIndex]).length - 1; t >= 0; t--) {
                                if (index == indexTable[t][0]) {
                                    onAnimationEvent(entityIndex, spriteIndex, t + 1);
                                    if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    short[] layerFrames = frameAnim[f];
                    int frameBase = index * stride;
                    int pos = base + 10 + frameCount * 3 + f * 6;
                    int noDraw = 1;
                    if (enabled != 0 && wide == 0) {
                        short drawFlags = layerFrames[frameBase + 4];
                        short srcIdx;
                        if ((srcIdx = layerFrames[frameBase + 1]) >= 0) {
                            noDraw = 0;
                            // Bits 4-6 pick one of eight banks after sprite[3]. Each bank holds
                            // four shorts per source image: x, y, w, h. Banks load on first use.
                            int bankSel = (drawFlags & 112) >> 4;
                            short[] regions;
                            if ((regions = animBankCache[sprite[3] + bankSel]) == null) {
                                regions = getBankFrames(sprite[3] + bankSel);
                            }

                            short offsetX = entity[pos + 4];
                            // The layer box is the frame offset plus the layer's own offset at
                            // pos+4/+5. pos += 2 leaves those offsets untouched.
                            entity[pos++] = (short) (layerFrames[frameBase + 2] + offsetX);
                            short offsetY = entity[pos + 4];
                            entity[pos++] = (short) (layerFrames[frameBase + 3] + offsetY);
                            entity[pos++] = regions[(srcIdx << 2) + 2];
                            entity[pos++] = regions[(srcIdx << 2) + 3];
                            pos += 2;
                        }
                    }

                    // A layer with nothing to draw gets a sentinel box with origin 32767 and size
                    // -32768.
                    if (noDraw != 0) {
                        int originPos = pos++;
                        entity[pos++] = 32767;
                        entity[originPos] = 32767;
                        int sizePos = pos++;
                        entity[pos] = -32768;
                        entity[sizePos] = -32768;
                    }

                    if (hasMovement != 0) {
                        short dx = layerFrames[frameBase + 5];
                        short dy = layerFrames[frameBase + 6];
                        if (dx != 0 || dy != 0) {
                            entity[base + 4] += dx;
                            entity[base + 5] += dy;
                            if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                return;
                            }
                        }
                    }

                    entity[pairPos] = (short) ((enabled != 0 ? 0x8000 : 0) + index);
                    // The timer refill is speed times frame duration, e.g. speed 3 and duration 4
                    // add 12. Only one frame advances per call, so any overshoot carries into the
                    // new timer. A non-negative timer that wraps below zero here is clamped to
                    // 32767.
                    int positive = entity[pairPos + 1] >= 0 ? 1 : 0;
                    entity[pairPos + 1] += (short) (entity[base + 1] * layerFrames[frameBase]);
                    if (positive != 0 && entity[pairPos + 1] < 0) {
                        entity[pairPos + 1] = Short.MAX_VALUE;
                    }
                }

                pairPos += 2;
            }

            // This builds the union of all layer boxes, stored relative to the position. Bit 64
            // marks the box as updated. Bit 4 is cleared by drawSprite, so markSpriteDirty runs only
            // once between draws.
            if (changed != 0) {
                short minX = Short.MAX_VALUE;
                short minY = Short.MAX_VALUE;
                int maxX = Short.MIN_VALUE;
                int maxY = Short.MIN_VALUE;
                int p = base + 10 + frameCount * 3;

                for (int k = 0; k < frameCount; k++) {
                    short x0 = entity[p++];
                    short y0 = entity[p++];
                    short w = entity[p++];
                    short h = entity[p++];
                    p += 2;
                    if (minX > x0) {
                        minX = x0;
                    }

                    if (minY > y0) {
                        minY = y0;
                    }

                    if (maxX < x0 + w) {
                        maxX = x0 + w;
                    }

                    if (maxY < y0 + h) {
                        maxY = y0 + h;
                    }
                }

                entity[base + 6] = (short) (entity[base + 4] + minX);
                entity[base + 7] = (short) (entity[base + 5] + minY);
                entity[base + 8] = (short) (maxX - minX);
                entity[base + 9] = (short) (maxY - minY);
                entity[base + 3] |= 64;
                if ((entity[base + 3] & 4) == 0) {
                    entity[base + 3] |= 4;
                    markSpriteDirty(entityIndex);
                }
            }
        }
    }


    /**
     * Moves the entity to (x, y) and shifts its box by the same delta, e.g. moving x from 10 to 15
     * moves box x by 5. markSpriteDirty runs before the position changes, so it sees the old
     * position.
     */
    private static void moveSprite(int entityIndex, int x, int y) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        if ((entity[base + 3] & 4) == 0) {
            entity[base + 3] |= 4;
            markSpriteDirty(entityIndex);
        }

        int dx = x - entity[base + 4];
        int dy = y - entity[base + 5];
        entity[base + 4] = (short) x;
        entity[base + 5] = (short) y;
        entity[base + 6] += dx;
        entity[base + 7] += dy;
    }


    /**
     * Sets one layer's offset and recomputes the union box, here adding each offset to the stored
     * layer origin. Returns true only if the offset actually changed, and false when the entity
     * has no sprite.
     */
    private static boolean setPartOffset(int entityIndex, int layer, int x, int y) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return false;
        } else {
            short[] sprite;
            int pos = base + 10 + (sprite = frameInfo[spriteIndex])[2] * 3 + layer * 6;
            boolean changed = entity[pos + 4] != x || entity[pos + 5] != y;
            entity[pos + 4] = (short) x;
            entity[pos + 5] = (short) y;
            short frameCount = sprite[2];
            int p = base + 10 + frameCount * 3;
            short minX = Short.MAX_VALUE;
            short maxX = Short.MIN_VALUE;
            short minY = Short.MAX_VALUE;
            short maxY = Short.MIN_VALUE;

            for (int k = 0; k < frameCount; k++) {
                short x0 = entity[p];
                short y0 = entity[p + 1];
                short w = entity[p + 2];
                short h = entity[p + 3];
                short dx = entity[p + 4];
                short dy = entity[p + 5];
                if (x0 + dx < minX) {
                    minX = (short) (x0 + dx);
                }

                if (y0 + dy < minY) {
                    minY = (short) (y0 + dy);
                }

                if (x0 + dx + w > maxX) {
                    maxX = (short) (x0 + dx + w);
                }

                if (y0 + dy + h > maxY) {
                    maxY = (short) (y0 + dy + h);
                }

                p += 6;
            }

            entity[base + 6] = (short) (entity[base + 4] + minX);
            entity[base + 7] = (short) (entity[base + 5] + minY);
            entity[base + 8] = (short) (maxX - minX);
            entity[base + 9] = (short) (maxY - minY);
            return changed;
        }
    }


    /**
     * Returns field offset (0-5: x, y, w, h, offset x, offset y) of one layer's record, or 0 when
     * there is no sprite.
     */
    private static int getFrameValue(int entityIndex, int layer, int offset) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return 0;
        } else {
            return entity[base + 10 + frameInfo[spriteIndex][2] * 3 + layer * 6 + offset];
        }
    }


    /**
     * Bit f of mask selects layer f. on sets that layer's enable bit and off clears it, keeping
     * the frame index. Only the first 32 layers can be selected.
     */
    private static void setPartsShown(int entityIndex, int mask, boolean on) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return;
        } else {
            short frameCount = frameInfo[spriteIndex][2];
            int bit = 1;

            for (int f = 0; f < frameCount; f++) {
                if ((mask & bit) != 0) {
                    int pos = base + 10 + frameCount + (f << 1);
                    entity[pos] = (short) (entity[pos] & 0x7FFF | (on ? 0x8000 : 0));
                }

                bit <<= 1;
            }
        }
    }


    private static void drawSprite(Graphics graphics, int entityIndex, boolean flag) {
        if (entities == null) {
            return;
        } else {
            short[] entity;
            short base = (entity = entities[entityIndex])[0];
            short spriteIndex;
            if ((spriteIndex = entity[base]) < 0) {
                return;
            } else {
                short[] sprite = frameInfo[spriteIndex];
                short[][] frameAnim = frameTiles[spriteIndex];
                short frameCount = sprite[2];
                int drawX = entity[base + 4] - drawOriginX;
                int drawY = entity[base + 5] - drawOriginY;
                byte[] flagBytes = frameFlags[spriteIndex];

                for (int f = 0; f < frameCount; f++) {
                    // entity[base+10+f] names the layer drawn in place f. That layer's animation
                    // and frame word are used, together with the box offsets of place f.
                    short layer = entity[base + 10 + f];
                    int pairPos = base + 10 + frameCount + (layer << 1);
                    int pos = base + 10 + frameCount * 3 + f * 6;
                    short fx = entity[pos + 4];
                    short fy = entity[pos + 5];
                    short frameWord;
                    if (((frameWord = entity[pairPos]) & 0x8000) != 0) {
                        int index;
                        // A not-started layer ends the whole draw, skipping later layers and
                        // leaving bit 4 set.
                        if ((index = frameWord & 32767) == 32767) {
                            return;
                        }

                        byte packed;
                        int wide;
                        int stride = (wide = ((packed = flagBytes[frameCount + layer]) >> 1 & 3) == 1 ? 1 : 0) != 0 ? 4 : 5;
                        int hasMovement;
                        if ((hasMovement = (packed & 128) != 0 ? 1 : 0) != 0) {
                            stride += 2;
                        }

                        short[] layerFrames = frameAnim[layer];
                        int off = index * stride;
                        // Wide frames draw no image. For sprite 11 they show the count from
                        // scriptVars[58], clamped to at most 3. It is centred horizontally on the
                        // point and raised by one line height. A count of 0 or less removes the
                        // entity instead.
                        if (wide != 0) {
                            if (layerFrames[off + 1] > 0) {
                                int textX = drawX + fx + layerFrames[off + 2];
                                int textY = drawY + fy + layerFrames[off + 3];
                                if (spriteIndex == 11) {
                                    short count;
                                    if ((count = scriptVars[58]) <= 0) {
                                        unregisterSlot(entityIndex);
                                        entities[entityIndex] = null;
                                    } else {
                                        if (count > 3) {
                                            count = 3;
                                        }

                                        // -65536 is 0xFFFF0000, opaque red as ARGB.
                                        fontColors[0] = -65536;
                                        drawNumber(0, count, 1, textX - (charWidth(0, (char) (count + 48), false) >> 1), textY - getFontAscent(0), false, false);
                                    }
                                }
                            }
                        } else {
                            short drawFlags = layerFrames[off + 4];
                            short srcIdx;
                            if ((srcIdx = layerFrames[off + 1]) >= 0) {
                                int bank = sprite[3] + ((drawFlags & 112) >> 4);
                                int subFlags = drawFlags & 15;
                                short[] regions;
                                if ((regions = animBankCache[bank]) == null) {
                                    regions = getBankFrames(bank);
                                }

                                int ox = layerFrames[off + 2] + fx;
                                int oy = layerFrames[off + 3] + fy;
                                short sx = regions[srcIdx << 2];
                                short sy = regions[(srcIdx << 2) + 1];
                                short sw = regions[(srcIdx << 2) + 2];
                                short sh = regions[(srcIdx << 2) + 3];
                                Image image = bankImages[bank];
                                int transform = 0;
                                int flipH = (subFlags & 1) != 0 ? 1 : 0;
                                int flipV = (subFlags & 2) != 0 ? 1 : 0;
                                // The low two bits flip and the upper two rotate. The values are
                                // MIDP Sprite transforms: 1 is mirror plus 180° (vertical flip), 2
                                // is mirror, 3 is 180°, 5 is 90° and 6 is 270°. Quarter turns swap
                                // w and h.
                                switch (subFlags >> 2) {
                                    case 1:
                                        transform = 5;
                                        sw = sh;
                                        sh = regions[(srcIdx << 2) + 2];
                                        break;
                                    case 2:
                                        transform = 3;
                                        break;
                                    case 3:
                                        transform = 6;
                                        sw = sh;
                                        sh = regions[(srcIdx << 2) + 2];
                                        break;
                                    default:
                                        if (flipH != 0 && flipV == 0) {
                                            transform = 2;
                                        } else if (flipH == 0 && flipV != 0) {
                                            transform = 1;
                                        } else if (flipH != 0 && flipV != 0) {
                                            transform = 3;
                                        }
                                }

                                try {
                                    // 20 is TOP | LEFT. An exception from drawRegion is dropped so
                                    // that later layers still draw.
                                    graphics.drawRegion(image, sx, sy, sw, sh, transform, drawX + ox, drawY + oy, 20);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }

                entity[base + 3] &= ~4;
            }
        }
    }


    /**
     * Mixes each ARGB channel, taking pct percent of c2 over c1. pct must stay in 0..100 to keep
     * channels in 0..255. E.g. channels 200 and 100 at pct 25 give (200*75 + 100*25)/100 = 175.
     * The >>> keeps alpha unsigned.
     */
    private static int blendColor(int c1, int c2, int pct) {
        int keep = 100 - pct;
        return (((c1 >>> 24) * keep + (c2 >>> 24) * pct) / 100 << 24)
                + (((c1 >>> 16 & 255) * keep + (c2 >>> 16 & 255) * pct) / 100 << 16)
                + (((c1 >>> 8 & 255) * keep + (c2 >>> 8 & 255) * pct) / 100 << 8)
                + ((c1 & 255) * keep + (c2 & 255) * pct) / 100;
    }


    /**
     * A non-negative index reads that chunk of a packed file, and a negative one reads the whole
     * resource.
     */
    private static byte[] loadBytes(String name, int index) {
        if (index >= 0) {
            return readChunk(name, index);
        } else {
            return readResource(name);
        }
    }


    /**
     * Reads a resource byte by byte. Any failure, including a missing resource, is swallowed and
     * yields the bytes read so far. The result may be an empty array but is never null.
     */
    private static final byte[] readResource(String name) {
        showScreen(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            InputStream resourceAsStream = hostApp.getClass().getResourceAsStream(name);

            int read;
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }

            resourceAsStream.close();
        } catch (Exception ex) {
        }

        showScreen(-1);
        return stream.toByteArray();
    }


    private static DataInputStream openStream(String name, int index) {
        showScreen(0);
        showScreen(-1);
        if (index >= 0) {
            return new DataInputStream(new ByteArrayInputStream(loadBytes(name, index)));
        } else {
            return new DataInputStream(hostApp.getClass().getResourceAsStream(name));
        }
    }


    /**
     * For depth 32 with a palette slot, the PNG PLTE chunk is patched with the cached palette
     * before decoding. The palette loads once, and later calls reuse it whatever paletteSlot they
     * pass. The patch is made in place in data. Without a match the unpatched bytes
     * are decoded, and null or empty bytes give null.
     */
    private static Image loadImage(String name, int index, int bpp, int paletteSlot) {
        byte[] data = loadBytes(name, index);
        Image image;
        if (bpp == 32 && paletteSlot != -1 && data != null) {
            if (paletteData == null) {
                loadPalette(paletteSlot);
            }

            // Locate the PLTE chunk and overwrite it with the loaded palette data
            char marker = (char) ((paletteData.length - 4) & 255);
            int pos = 0;
            boolean matched = false;

            while (pos < data.length) {
                // A match needs the byte before "PLTE" to equal the low byte of paletteData.length
                // - 4, which is the last byte of the chunk's length field. It also needs room for
                // the chunk after it.
                if ((data[pos] & 255) == marker && pos + marker + paletteTag.length + 4 <= data.length) {
                    pos++;
                    matched = true;

                    for (int k = 0; k < paletteTag.length; k++) {
                        if (data[pos] != paletteTag[k]) {
                            matched = false;
                            break;
                        }

                        pos++;
                    }
                }

                if (matched) {
                    break;
                }

                pos++;
            }

            if (matched) {
                int k = 0;

                // All of paletteData is copied right after the type, so its last 4 bytes land on
                // the chunk's CRC.
                while (k < paletteData.length) {
                    data[pos] = paletteData[k];
                    k++;
                    pos++;
                }

                image = Image.createImage(data, 0, data.length);
            } else {
                image = null;
            }
        } else {
            image = null;
        }

        if (image == null) {
            image = data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
        }

        return image;
    }


    /**
     * Sizes 1 and 2 are zero-extended and 4 is returned as is. Any other size reads nothing and
     * returns 0.
     */
    private static int readUnsigned(DataInputStream stream, int size) throws IOException {
        switch (size) {
            case 1:
                return stream.readByte() & 255;
            case 2:
                return stream.readShort() & 0xFFFF;
            case 4:
                return stream.readInt();
            default:
                return 0;
        }
    }


    /**
     * The format is an unsigned 16-bit count, then count elements of elemSize bytes each, narrowed
     * to type (1 byte, 2 short, 4 int). A read error gives null and leaves the stream mid-array.
     * An unknown type also gives null.
     */
    private static Object readArray(DataInputStream stream, int type, int elemSize) {
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        Object result = null;

        try {
            int count = readUnsigned(stream, 2);
            switch (type) {
                case 1:
                    result = bytes = new byte[count];
                    break;
                case 2:
                    result = shorts = new short[count];
                    break;
                case 4:
                    result = ints = new int[count];
            }

            for (int i = 0; i < count; i++) {
                switch (type) {
                    case 1:
                        bytes[i] = (byte) readUnsigned(stream, elemSize);
                        break;
                    case 2:
                        shorts[i] = (short) readUnsigned(stream, elemSize);
                        break;
                    case 4:
                        ints[i] = readUnsigned(stream, elemSize);
                }
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * A 16-bit row count is followed by each row in readArray's format. A row that fails becomes
     * null while the remaining rows still read.
     */
    private static Object readArray2D(DataInputStream stream, int type, int elemSize) {
        byte[][] bytes = null;
        short[][] shorts = null;
        int[][] ints = null;
        Object[] arrays = null;

        try {
            int count = readUnsigned(stream, 2);
            switch (type) {
                case 1:
                    arrays = bytes = new byte[count][];
                    break;
                case 2:
                    arrays = shorts = new short[count][];
                    break;
                case 4:
                    arrays = ints = new int[count][];
            }

            for (int i = 0; i < count; i++) {
                Object row = readArray(stream, type, elemSize);
                switch (type) {
                    case 1:
                        bytes[i] = (byte[]) row;
                        break;
                    case 2:
                        shorts[i] = (short[]) row;
                        break;
                    case 4:
                        ints[i] = (int[]) row;
                }
            }

            return arrays;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Always reads byte tables: a 16-bit count of readArray2D tables, whose elements are two bytes
     * each narrowed to byte.
     */
    private static Object read3DArray(DataInputStream stream, int type, int elemSize) {
        try {
            byte[][][] tables = new byte[readUnsigned(stream, 2)][][];

            for (int i = 0; i < tables.length; i++) {
                tables[i] = (byte[][]) readArray2D(stream, 1, 2);
            }

            return tables;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * The header is 3 skipped bytes, then an int offset table, with offsets counted from the end
     * of those 3 bytes. The first offset is where data begins, so the table holds first/4 entries.
     * E.g. a first offset of 40 gives 10 entries and leaves the stream at 40. Chunk i spans
     * entries i to i+1, so the last entry is an end offset. Reopening the name already open keeps
     * the position, and null closes the file.
     */
    private static boolean openChunkFile(String resourceName) {
        if (resourceName == null) {
            closeChunkFile();
            return true;
        }

        if (resourceName.equals(chunkName)) {
            return true;
        }

        try {
            if (chunkStream != null) {
                chunkStream.close();
            }

            chunkName = resourceName;
            (chunkStream = new DataInputStream(hostApp.getClass().getResourceAsStream(resourceName))).skip(3L);
            (chunkOffsets = new int[(chunkPos = chunkStream.readInt()) >> 2])[0] = chunkPos;

            for (int i = 1; i < chunkOffsets.length; i++) {
                chunkOffsets[i] = chunkStream.readInt();
            }

            return true;
        } catch (Exception ex) {
            closeChunkFile();
            return false;
        }
    }


    private static void closeChunkFile() {
        if (chunkStream != null) {
            try {
                chunkStream.close();
            } catch (Exception ex) {
            }
        }

        chunkStream = null;
        chunkOffsets = null;
        chunkName = null;
        chunkPos = -1;
    }


    /**
     * Reads one chunk, where a null name means the current file. Reading is forward only: a chunk
     * before chunkPos forces a reopen from the start, so reading in index order is cheapest. A
     * file opened just for this call is closed afterwards and the previous one reopened at its
     * start. Any failure returns null.
     */
    private static byte[] readChunk(String name, int index) {
        if (name == null) {
            name = chunkName;
        }

        showScreen(0);
        byte[] data = null;

        try {
            int opened = 0;
            String previousName = chunkName;
            if (chunkStream == null || chunkPos == -1 || !name.equals(previousName)) {
                openChunkFile(name);
                opened = 1;
            }

            int start = chunkOffsets[index];
            int end = chunkOffsets[index + 1];
            if (start < chunkPos) {
                // Clearing chunkName stops openChunkFile from returning early for the same name.
                chunkName = null;
                openChunkFile(name);
            }

            chunkStream.skipBytes(start - chunkPos);
            data = new byte[end - start];
            chunkStream.readFully(data);
            chunkPos = end;
            if (opened != 0) {
                closeChunkFile();
                if (previousName != null) {
                    openChunkFile(previousName);
                }
            }
        } catch (Exception ex) {
        }

        System.gc();
        showScreen(-1);
        return data;
    }

    
    /**
     * Loads the string table from /t.bin into textTable and picks the language.
     */
    private static void loadStringTable() {
        InputStream is = openStream("/t.bin", 0);
        try {
            // Counts are little-endian 16-bit values: low byte first.
            int stringCount = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            textTable = new char[stringCount][];
            
            int charTotal = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            
            // Character ranges: first byte, range length, base character
            int count = is.read() * 3;
            int[] ranges = new int[count];
            for (int i = 0; i < count; i += 3) {
                ranges[i] = is.read() & 0xFF;
                ranges[i + 1] = is.read() & 0xFF;
                ranges[i + 2] = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            }
            
            // Skip 2 bytes
            is.read();
            is.read();
            
            // Skip a table of 16-bit entries
            int htSize = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            // Each entry is two bytes, so twice htSize bytes are skipped.
            int htLimit = htSize << 1;
            for (int i = 0; i < htLimit; i++) {
                is.read();
            }
            
            // Decode the strings, each terminated by 0xFF
            char[] buffer = new char[charTotal];
            for (int i = 0; i < textTable.length; i++) {
                int idx = 0;
                int b;
                // Masking maps an end-of-stream -1 to 0xFF, so a truncated file ends the current
                // string instead of looping.
                while ((b = is.read() & 0xFF) != 0xFF) {
                    // rangeStart trails the loop by one range, so on a break it still holds the
                    // start of the matching triple. Example: a range (10, 5, 1040) turns byte 12
                    // into char 1042.
                    int rangeStart = 0;
                    for (int j = 0; j < ranges.length; j += 3) {
                        if (b >= ranges[j] && b < ranges[j] + ranges[j + 1]) {
                            break;
                        }
                        rangeStart = j + 3;
                    }
                    buffer[idx++] = (char)(b - ranges[rangeStart] + ranges[rangeStart + 2]);
                }
                textTable[i] = new char[idx];
                System.arraycopy(buffer, 0, textTable[i], 0, idx);
            }
            is.close();
        } catch (Exception e) { }
        
        // Number of languages is stored as a digit in entry 0
        languageCount = textTable[0][0] - 48;
        
        // Single-language case
        if (languageCount == 1) {
            currentLanguage = 0;
            setLanguage(0);
            return;
        }
        
        // Multi-language case: check the saved configuration
        loadConfig();
        currentLanguage = savedLanguage;
        
        // Validate saved language index
        if (currentLanguage < 0 || currentLanguage > languageCount) {
            currentLanguage = -1;
        }
        
        // The setting may be "ASK" to prompt, "LOC" to follow the device locale, or a digit
        // picking the language directly.
        String multiLang = String.valueOf(readProperty("multilang")).toUpperCase();
        
        // If setting is empty and we have no saved language, default to "ASK"
        if (multiLang.length() == 0 && currentLanguage == -1) {
            multiLang = "ASK";
        }
        
        // If set to ASK, reset currentLanguage to -1 to trigger prompt
        if (multiLang.compareTo("ASK") == 0) {
            currentLanguage = -1;
            return;
        }

        // If no language saved, auto-detect from setting
        if (currentLanguage == -1) {
            // Try Locale detection
            if (multiLang.compareTo("LOC") == 0) {
                String locale = System.getProperty("microedition.locale");
                if (locale != null) {
                    // Only the first two letters of the locale are compared, e.g. "en-US" becomes
                    // "EN".
                    locale = locale.toUpperCase().substring(0, 2);
                    // The loop does not stop on a match, so the last matching code wins.
                    for (int i = 0; i < languageCount; i++) {
                        String langCode = String.valueOf(textTable[i + 2]).toUpperCase();
                        if (locale.compareTo(langCode) == 0) {
                            currentLanguage = i;
                        }
                    }
                }
            } else {
                // Numeric specification (0, 1, etc.)
                try {
                    // A digit character gives its value, e.g. "1" gives 1. An empty setting throws
                    // and is caught as -1.
                    currentLanguage = multiLang.charAt(0) - 48;
                    if (currentLanguage < 0 || currentLanguage > languageCount) {
                        currentLanguage = -1;
                    }
                } catch (Exception e) {
                    currentLanguage = -1;
                }
            }
        }
        
        // Apply the selected language
        if (currentLanguage != -1) {
            setLanguage(currentLanguage);
        }
    }

    
    /**
     * Retrieves the first entry of the localized table for the current language.
     * 
     * @param index Ignored; the first entry is always used.
     * @return The entry as a char array.
     */
    private static char[] getLanguageEntry(int index) {
        int sheetOffset = 0;
        
        // "FILE" marks an entry that differs per language
        if (String.valueOf(textTable[(sheetOffset * (languageCount + 1)) + 2 + languageCount]).compareTo("FILE") == 0) {
            return textTable[(2 + (sheetOffset * (languageCount + 1))) + currentLanguage + 1 + languageCount];
        } else {
            return textTable[(sheetOffset * (languageCount + 1)) + 2 + languageCount];
        }
    }

    
    /**
     * Retrieves the digit stored with the first entry of the localized table.
     * 
     * @param index Ignored; the first entry is always used.
     * @return The digit, or -1 if the entry is marked "FILE".
     */
    private static int getLanguageCode(int index) {
        int sheetOffset = 0;
        
        if (String.valueOf(textTable[(sheetOffset * (languageCount + 1)) + 2 + languageCount]).compareTo("FILE") == 0) {
            return -1;
        }
        // The first character of the per-language entry is read as a digit.
        return textTable[(2 + (sheetOffset * (languageCount + 1))) + currentLanguage + 1 + languageCount][0] - 48;
    }

    
    /**
     * Set the active language index and reload internal resources.
     * 
     * @param index Target language index.
     */
    private static void setLanguage(int index) {
        if (index < 0 || index > languageCount) {
            return;
        }
        
        currentLanguage = index;

        // Reopens the string file with index + 2 as its second argument. savedLanguage then
        // records the choice for the stored configuration.
        readLocalizedTexts(openStream("/t.bin", index + 2));
        
        savedLanguage = currentLanguage;
        
        // Reload localized resources
        if (titleImage != null) {
            titleImage = loadImage(String.valueOf(getLanguageEntry(0)), getLanguageCode(0), 0, 0);
        }
    }

    
    /**
     * Initializes menu arrays and state.
     * 
     * @param menuFlags Menu type identifier.
     */
    private static void initMenu(int menuFlags) {
    	
    	showScreen(3);
		showScreen(-1);
        
        // Every item array holds 32 entries and addItem does no bounds check, so a menu holds at
        // most 32 items.
        itemLabels = new char[32][];
        itemCodes = new short[32];
        itemKinds = new byte[32];
        itemValues = new short[32];
        itemRanges = new int[32];
        itemActions = new int[32];
        lastItemIndex = -1;
        itemDisabled = new boolean[32];
        itemColors = new int[32];
        focusedItem = -1;
        itemCount = 0;
        GameCanvas.menuFlags = menuFlags;
        columnCount = 1;
        
        clearItemsOnClose = true;
        cancelKey = 11;
        lineHeight = getFontAscent(0) + getFontDescent(0);
        // -1 marks the box size as not yet computed.
        panelHeight = -1;
        panelWidth = -1;
    }

    
    private static void setMenuText(char[] text) {
        openTextBox(text, 0, menuFlags);
    }

    
    private static void addItem(int id, char[] text, boolean makeDefault) {
        itemCodes[itemCount] = (short)id;
        // -1 in itemActions means the item is not bound to a flag or slot value.
        itemActions[itemCount] = -1;
        itemLabels[itemCount] = text;
        itemColors[itemCount] = -1;
        
        // If several items ask to be the default, the last one added wins.
        if(makeDefault) {
            focusedItem = itemCount;
        }
        itemCount++;
    }

    
    private static void setItemColor(int id, int color) {
        // Every item with this id is updated, not just the first.
        for(int i = 0; i < itemCount; i++) {
            if(itemCodes[i] == id) {
                itemColors[i] = color;
            }
        }
    }

    
    private static int runMenu(int cancelId) {
        // Init state
        menuActive = true;
        menuExit = false;
        menuRowCount = itemCount;
        needsRepaint = true;
        // Load dynamic image resources
        if(frameTileImage == null) { loadImages(64); }
        if(menuFlags == 6) { loadImages(128); }
        
        // Popup lists (menuFlags 6) get 3 extra pixels per row. With lineHeight 12 a row is 14 pixels,
        // or 17 in a popup.
        cellStride = lineHeight + ((menuFlags == 6) ? 3 : 0) + 2;
        
        if(menuFlags != 3) {
            blinkOn = true;
            titleBackgroundShown = false;
            
            layoutHeader();
            
            if(textLayout != null && textLayout[0] > 1) {
                captionBarHeight *= textLayout[0];
                panelHeight += captionBarHeight - 1;
            }
            
            // Margin is 6 pixels per side, or 2 for the grid menu (menuFlags 1). With screenWidth 176
            // the box is 164 wide at panelX 6. The minus binds before the shift, so panelX is
            // (screenWidth - panelWidth) / 2.
            panelWidth = screenWidth - (((menuFlags != 1) ? 6 : 2) << 1);
            panelX = screenWidth - panelWidth >> 1;
            
            // 0: bottom list, 6: popup list
            if(menuFlags == 0 || menuFlags == 6) {
                titleBackgroundShown = (menuFlags == 0);
                
                int viewH;
                if(menuFlags == 6) {
                    // Restrict height to 1/4 screen
                    viewH = screenHeight / 4;
                } else {
                    viewH = screenHeight - 8 - captionBarHeight - computeBarEnd();
                }
                
                pageSize = min(viewH / cellStride, itemCount);
                
                // Enable scrollbar if content too long
                compactMode = pageSize < itemCount;
                
                itemWidth = panelWidth - 2 - 22 - (compactMode ? 16 : 0);
                // With pageSize 5, cellStride 14 and captionBarHeight 10 the box is 70 + 8 + 10 = 88
                // pixels high.
                panelHeight = (pageSize * cellStride) + 8 + captionBarHeight;
                if(menuFlags == 6) {
                    // Bottom anchored popup
                    panelY = screenHeight - panelHeight - 2;
                    panelWidth = screenWidth - 4;
                    panelX = screenWidth - panelWidth >> 1;
                } else {
                    // Centers the box in the area below computeBarEnd(). The subtraction happens
                    // before the shift.
                    panelY = (screenHeight - panelHeight - computeBarEnd() >> 1) + computeBarEnd();
                }
            }
        }
        
        // Measure item labels and controls
        itemSizes = new int[itemCount];
        itemIndents = new int[itemCount];
        iconWidth = 0;
        maxTextWidth = 0;
        
        for(int i = 0; i < itemCount; i++) {
            itemSizes[i] = measureText(0, itemLabels[i], 0, itemLabels[i].length);
            itemIndents[i] = 0;
            
            // Kind 1 is a checkbox, kinds 2 and 3 are sliders. Only kinds 1, 2 and 4 reserve label
            // and control width. iconWidth ends as the widest control.
            if(itemKinds[i] == 1 || itemKinds[i] == 2 || itemKinds[i] == 4) {
                if(itemSizes[i] > maxTextWidth) {
                    maxTextWidth = itemSizes[i];
                }
                if(itemKinds[i] == 1 && iconWidth < 12) {
                    iconWidth = 12;
                    itemIndents[i] = 12;
                }
                if(itemKinds[i] == 2 && iconWidth < 36) {
                    iconWidth = 36;
                    itemIndents[i] = 36;
                }
                if(itemKinds[i] == 4 && iconWidth < itemIconImage.getHeight()) {
                    iconWidth = 18;
                    itemIndents[i] = 18;
                }
            }
        }
        
        fullTextWidth = iconWidth + maxTextWidth;
        
        labelScrollDir = -1;
        labelScrollX = 0;
        labelScrollPause = 20;
        
        if(menuFlags != 0 && menuFlags != 6) {
            if(menuFlags == 1) {
                if(menuHeightLimit == -1) {
                    resetMenuHeightLimit(-1);
                }
                itemWidth = 0;
                for(int i = 0; i < itemCount; i++) {
                    if(itemSizes[i] > itemWidth) { itemWidth = itemSizes[i]; }
                }
                
                boolean applyScrollbar = true;
                compactMode = false;
                int passes = 0;
                
                // At most two passes. The first assumes no scrollbar; if the rows then exceed the
                // page, columns are recomputed with 16 pixels less width.
                while(applyScrollbar) {
                    passes++;
                    
                    // Each column needs itemWidth plus 6 pixels. With panelWidth 172 and itemWidth
                    // 40, (172 - 4) / 46 gives 3 columns.
                    columnCount = (panelWidth - 4 - (compactMode ? 16 : 0)) / (2 + itemWidth + 2 + 2);
                    if(columnCount == 0) { columnCount = 1; }
                    
                    gridRowCount = itemCount / columnCount + min(itemCount % columnCount, 1);
                    menuRowCount = gridRowCount;
                    
                    pageSize = min((menuHeightLimit - captionBarHeight) / cellStride, gridRowCount);
                    if(pageSize < 1) {
                        resetMenuHeightLimit(-1);
                    }
                    if(pageSize > itemCount) {
                        pageSize = itemCount;
                    }
                    if(pageSize < 1) { pageSize = 1; }
                    
                    if(pageSize < gridRowCount) {
                        compactMode = true;
                        applyScrollbar = true;
                    } else {
                        compactMode = false;
                        applyScrollbar = false;
                    }
                    
                    if(passes > 1) { applyScrollbar = false; }
                }
                if(columnCount == 1) {
                    itemWidth = panelWidth - 22 - 2 - (compactMode ? 16 : 0);
                }
                
                // Build the item grid, filled column by column
                int rows = gridRowCount;
                int columns = columnCount;
                int col = 0;
                int row = 0;
                gridIndex = new int[columns][rows];
                rowCounts = new int[rows];
                for(int i = 0; i < rows; i++) {
                    rowCounts[i] = 0;
                    for(int j = 0; j < columns; j++) {
                        gridIndex[j][i] = -1;
                    }
                }
                for(int i = 0; i < itemCount; i++) {
                    gridIndex[col][row] = i;
                    rowCounts[row]++;
                    
                    // Items fill each column top to bottom. A new column starts when the rows run
                    // out, or when the remaining items only just cover the remaining columns, so
                    // every column gets at least one item. With 7 items, 3 columns and 3 rows, the
                    // columns hold items 0-2, 3-5 and 6, and rowCounts becomes 3, 2, 2.
                    if(row < rows - 1 && itemCount - i > columns - col) {
                        row++;
                    } else {
                        row = 0;
                        col++;
                    }
                }
                
                panelHeight = (pageSize * cellStride) + 8 + captionBarHeight;
                panelY = screenHeight - panelHeight - 2;
            }
        } else {
            columnCount = 1;
            captionColorSpans = new int[2];
        }
        
        int cancelIndex = -1;
        // Scanning downward leaves the lowest index whose id equals cancelId. That item is the
        // target of keys 11 and 14, and its id decides menuExit.
        for(int i = itemCount - 1; i >= 0; i--) {
            if(itemCodes[i] == cancelId) {
                cancelIndex = i;
            }
        }
        
        // An empty menu returns -1 without entering the loop.
        if(itemCount <= 0) {
            menuActive = false;
            return -1;
        }
        
        // Defaults to the first enabled item, or item 0 if all are disabled.
        if(focusedItem < 0) {
            for(int i = 0; i < itemCount; i++) {
                if(!itemDisabled[i]) {
                    focusedItem = i;
                    break;
                }
            }
            if(focusedItem < 0) {
                focusedItem = 0;
            }
        }
        
        // Initialize menu display states
        resetScrollState();
        focusedRow = focusedItem % menuRowCount;
        pageTop = 0;
        menuClosed = false;
        menuResult = -1;
        
        resetKeys();
        coveredState = switchState(2, 0);
        
        int frameTime = 50;
        while(!menuClosed) {
            frameStartTime = System.currentTimeMillis();
            longGapExpected = false;
            int previousIndex = focusedItem;
            
            boolean clearKeys = true;
            
            // Saved so a held slider key can be restored after this frame.
            int savedGameKey = gameKey;
            int savedFrameState = pressedKey;
            
            if(pressedKey != 0 || gameKey != 0) {
                
                if (menuFlags == 3) {
                    
                    // Paged text scrolling
                    if(pressedKey == 1 || pressedKey == 3) {
                        readTimeLeft = 0;
                        boolean down = true;
                        if(pressedKey == 1) {
                            down = false;
                        }
                        
                        resetKeys();
                        if(down) {
                            if(!isLayoutDone(textLayout)) {
                                nextPage(textBuffer, textLayout);
                                pageIndex++;
                            }
                        } else {
                            previousPage(textBuffer, textLayout);
                            if(pageIndex > 0) {
                                pageIndex--;
                            }
                        }
                    }
                    
                } else if (menuFlags != 1) {
                    
                    // List vertical paging
                    switch(pressedKey)
                    {
                        // Paging runs before the selection moves. At item 0 the page jumps to the
                        // end, matching the wrap of the selection to itemCount - 1 below.
                        case 1:
                            if(focusedItem == pageTop) {
                                if(focusedItem == 0) {
                                    pageTop = (itemCount - pageSize);
                                } else {
                                    pageTop--;
                                }
                            }
                        break;
                        case 3:
                            // True when the next item would fall below the page. From the last
                            // item the page returns to 0, matching the wrap of the selection to 0.
                            if(focusedItem + 2 > pageTop + pageSize) {
                                if(focusedItem + 2 > itemCount) {
                                    pageTop = 0;
                                } else {
                                    pageTop++;
                                }
                            }
                        break;
                        default:
                        break;
                    }
                }
            }
            
            switch(pressedKey)
            {
                case 1:
                    if(menuFlags != 3) {
                        focusedItem--;
                        if(focusedItem < 0) {
                            focusedItem = itemCount - 1;
                        }
                    }
                break;
                case 2:
                case 4:
                    if(menuFlags != 3) {
                        if(itemKinds[focusedItem] != 2 && itemKinds[focusedItem] != 3) {
                            // Horizontal navigation in a multi-column grid
                            if(columnCount > 1) {
                                int target = focusedItem;
                                if(pressedKey == 4) {
                                    // Left steps back one column in the same row, wrapping across
                                    // rows. Right steps forward, moving to the start of the next
                                    // row at a row's end and to item 0 after the last row.
                                    search:
                                    for(int row = 0; row < gridIndex[0].length; row++) {
                                        for(int col = 0; col < gridIndex.length; col++) {
                                            if(gridIndex[col][row] == focusedItem) {
                                                if(col > 0) {
                                                    target = gridIndex[col - 1][row];
                                                } else if(row > 0) {
                                                    target = gridIndex[rowCounts[row - 1] - 1][row - 1];
                                                } else {
                                                    int lastRow = gridIndex[0].length - 1;
                                                    target = gridIndex[rowCounts[lastRow] - 1][lastRow];
                                                }
                                                break search;
                                            }
                                        }
                                    }
                                } else {
                                    search:
                                    for(int row = 0; row < gridIndex[0].length; row++) {
                                        for(int col = 0; col < gridIndex.length; col++) {
                                            if(gridIndex[col][row] == focusedItem) {
                                                if(col < rowCounts[row] - 1) {
                                                    target = gridIndex[col + 1][row];
                                                } else if(row < gridIndex[0].length - 1) {
                                                    target = gridIndex[0][row + 1];
                                                } else {
                                                    target = 0;
                                                }
                                                break search;
                                            }
                                        }
                                    }
                                }
                                focusedItem = target;
                            }
                            // Leaves the switch, so left and right on a non-slider never reach the
                            // slider code.
                            break;
                        }
                        
                        // Sliders move between the low (min) and high (max) half of itemRanges
                        if(!itemDisabled[focusedItem]) {
                            // When the held key no longer matches this frame's key, the move is
                            // dropped.
                            if(gameKey != pressedKey) {
                                pressedKey = 0;
                            }
                            
                            int value = itemValues[focusedItem];
                            // itemRanges packs the maximum in the high 16 bits and the minimum in
                            // the low 16 bits. For a packed value of (100 << 16) | 0, the range is
                            // 0 to 100 and the step is (100 + 19) / 20 = 5, about a twentieth
                            // rounded up.
                            int maxValue = itemRanges[focusedItem] >> 16;
                            short minValue = (short)itemRanges[focusedItem];
                            int step = 0;
                            
                            int sliderRange = itemRanges[focusedItem];
                            int stepSize = ((sliderRange >> 16) - (sliderRange & 0xFFFF) + 19) / 20;
                            
                            // A step is applied at most once per 30 ms while the key is held.
                            if(System.currentTimeMillis() - sliderStepTime > 30 && (itemKinds[focusedItem] == 2 || itemKinds[focusedItem] == 3)) {
                                sliderStepTime = System.currentTimeMillis();
                                step = stepSize;
                            }
                            
                            if(pressedKey == 4) {
                                if(value > minValue) {
                                    value -= step;
                                    if(value < minValue) {
                                        value = minValue;
                                    }
                                }
                            }
                            if(pressedKey == 2) {
                                if(value < maxValue) {
                                    value += step;
                                    if(value > maxValue) {
                                        value = maxValue;
                                    }
                                }
                            }
                            
                            itemValues[focusedItem] = (short)value;
                            if(itemActions[focusedItem] >= 0) {
                                writeSlotValue(itemActions[focusedItem], value, true);
                            }
                            // Keeps the key state for the next frame, so holding left or right
                            // keeps moving the slider.
                            clearKeys = false;
                        }
                    }
                break;
                case 3:
                    if(menuFlags != 3) {
                        focusedItem++;
                        if(focusedItem >= itemCount) {
                            focusedItem = 0;
                        }
                    }
                break;
                
                case 9: // Select / commit keys
                case 10:
                    {
                        byte kind = itemKinds[focusedItem];
                        // Sliders cannot fire actions
                        if(kind != 2 && kind != 3) {
                            
                            // Paged text has no selectable rows, so select always uses item 0.
                            if(menuFlags == 3) {
                                if(!itemDisabled[0]) {
                                    menuResult = itemCodes[0];
                                    menuClosed = true;
                                }
                            } else {
                                switch(itemKinds[focusedItem])
                                {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if(!itemDisabled[focusedItem]) {
                                            menuResult = itemCodes[focusedItem];
                                            menuClosed = true;
                                        }
                                    break;
                                    case 1:
                                        // Checkbox toggles state
                                        if(!itemDisabled[focusedItem]) {
                                            // Toggles between 0 and 1 and writes the new value
                                            // through setFlag when the item is bound.
                                            itemValues[focusedItem] = (short)(1 - itemValues[focusedItem]);
                                            playConfirm();
                                            
                                            if(itemActions[focusedItem] >= 0) {
                                                boolean toggled = itemValues[focusedItem] == 1;
                                                setFlag(itemActions[focusedItem], toggled, true);
                                            }
                                        }
                                    break;
                                    default:
                                    break;
                                }
                            }
                            
                            if(menuClosed) {
                                playConfirm();
                            }
                        }
                    }
                break;
                case 11:
                case 14:
                    if(cancelIndex >= 0) {
                        menuResult = itemCodes[cancelIndex];
                        menuClosed = true;
                        focusedItem = cancelIndex;
                        playConfirm();
                        menuClosed = true;
                    }
                break;
                default:
                break;
            }
            focusedRow = focusedItem % menuRowCount;
            if(clearKeys) {
                resetKeys();
            } else {
                gameKey = savedGameKey;
                pressedKey = savedFrameState;
            }
            
            if(previousIndex != focusedItem) {
                resetScrollState();
            }
            
            // Refresh bound item states
            for(int i = 0; i < itemCount; i++) {
                if(itemActions[i] >= 0) {
                    if(itemKinds[i] == 1) {
                        itemValues[i] = (short)(isFlagSet(itemActions[i]) ? 1 : 0);
                    } else {
                        itemValues[i] = readSlotValue(itemActions[i]);
                    }
                }
            }
            
            updateGame(frameTime);
            
            // updateTextBox only runs while a text page is set and the menu has not ended.
            if(!menuClosed && textBuffer != null) {
                updateTextBox(frameTime, 0);
            }
            repaintNow();
            frameTime = sleepFrame();
        }
        // Restores the state saved by switchState before the loop.
        switchState(coveredState, -1);
        
        itemLabels = null;
        itemKinds = null;
        itemRanges = null;
        itemActions = null;
        openTextBox(null, -1, -1);
        itemDisabled = null;
        
        if(cancelIndex >= 0) {
            // menuExit is true only when the chosen id is that of the item found for cancelId.
            menuExit = menuResult == itemCodes[cancelIndex];
        }
        
        // itemCodes and itemValues survive when clearItemsOnClose is false, so the caller can still read item
        // states after return.
        if(clearItemsOnClose) {
            itemCodes = null;
            itemValues = null;
            itemCount = 0;
        }
        
        frameStartTime = System.currentTimeMillis();
        if(menuFlags == 1) {
            resetMenuHeightLimit(-1);
        }
        menuActive = false;
        return menuResult;
    }

    /**
     * Feedback when a menu choice is taken. This version gives none: no menu sound is named.
     */
    private static void playConfirm() {
    }

    
    private static void runDialog(char[] text, int turn, int choice) {
        menuActive = true;
        // The box is drawn with the frame tiles that runMenu loads, and a dialog may come first.
        if(frameTileImage == null) { loadImages(64); }
        openTextBox(text, 2, choice);
        lastTurn = turn;
        // A turn of -1 takes the current text scroll position instead.
        if(turn == -1) {
            lastTurn = readTimeLeft;
        }
        // A pending cancelKey press is kept across resetKeys, so it still reaches the dialog.
        boolean cancelled = true;
        if(pressedKey != cancelKey) { cancelled = false; }
        resetKeys();
        if(cancelled) {
            pressedKey = cancelKey;
        }
        
        coveredState = switchState(2, 1);
        gameState = 1;
        System.currentTimeMillis();
        menuClosed = false;
        menuExit = false;
        
        int frameTime = 50;
        while(!menuClosed) {
            frameStartTime = System.currentTimeMillis();
            longGapExpected = false;
            updateTextBox(turn, 2);
            updateGame(frameTime);
            repaintNow();
            frameTime = sleepFrame();
        }
        
        switchState(coveredState, -1);
        coveredState = -1;
        openTextBox(null, -1, -1);
        
        frameStartTime = System.currentTimeMillis();
        // Same here on the way out, so the cancel press is still seen by the caller.
        boolean cancelledOnExit = true;
        if(pressedKey != cancelKey) { cancelledOnExit = false; }
        
        resetKeys();
        
        if(cancelledOnExit) {
            pressedKey = cancelKey;
        }
        menuActive = false;
    }

    
    private static int sleepFrame() {
        long beforeSleep = System.currentTimeMillis();
        // Aim at 50 ms per frame, carrying over the previous lag
        int sleepMillis = (int)(50L - beforeSleep + frameStartTime + frameLag);
        
        if(sleepMillis > 0) {
            throttleFrame(sleepMillis);
        } else {
            throttleFrame(1);
        }
        
        long afterSleep = System.currentTimeMillis();
        int deltaTime = (int)(afterSleep - frameStartTime);
        
        // frameLag is planned sleep minus actual sleep. Oversleeping makes it negative and
        // shortens the next frame: planned 20 and slept 25 gives -5, so the next target is 45 ms.
        // Only the upper end is capped at 1000.
        frameLag = (int)(sleepMillis - (afterSleep - beforeSleep));
        if(frameLag > 1000) {
            frameLag = 1000;
        }
        
        return accumulateFrameTime(deltaTime);
    }

    
    private static void closeStore(RecordStore store) {
        if(store == null) { return; }
        
        // RMS keeps a store open until closeRecordStore has been called once per open. The loop
        // keeps closing until RecordStoreNotOpenException shows it is fully closed, giving up
        // after 50 tries.
        for(int tries = 0; tries < 50; tries++) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                return;
            } catch (Exception e) { }
        }
    }

    
    private static byte[] readRecord(String slotName) {
        try {
            int recordId;
            recordStore = RecordStore.openRecordStore(slotName, false);
            // Reads only the record with the highest id, which is the one flushRecord added after
            // openWriter recreated the store. Any failure, including a missing store, yields null.
            // The store stays open in recordStore.
            recordId = recordStore.getNextRecordID() - 1;
            
            return recordStore.getRecord(recordId);
        } catch (Exception e) { }
        return null;
    }

    
    private static DataInputStream openReader(String slotName) {
        byte[] recordBuffer = readRecord(slotName);
        if(recordBuffer == null) {
            return null;
        }
        
        return new DataInputStream(new ByteArrayInputStream(recordBuffer));
    }

    
    private static DataOutputStream openWriter(String slotName, boolean createNew) {
        try {
            recordStore = RecordStore.openRecordStore(slotName, true);
            
            // Deleting and recreating keeps a single record per slot. deleteRecordStore needs the
            // store fully closed, which is why closeStore runs first.
            if(recordStore.getNumRecords() > 0) {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(slotName);
                recordStore = RecordStore.openRecordStore(slotName, true);
            }
            
            // Data is buffered in outputBuffer until flushRecord, which must be called once after each
            // successful openWriter.
            outputBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(outputBuffer);
        } catch (Exception e) { }
        
        return null;
    }

    
    private static void flushRecord() {
        // Dump buffer if not empty
        if(outputBuffer.size() > 0) {
            byte[] buffer = outputBuffer.toByteArray();
            try {
                recordStore.addRecord(buffer, 0, buffer.length);
                outputBuffer.reset();
            } catch (Exception e) { }
        }
        
        outputBuffer = null;
        closeStore(recordStore);
    }


    /**
     * Returns true only when the store already exists (false means it is not created) and its
     * highest record ID can be read. An empty store throws and gives false.
     */
    private static boolean recordStoreExists(String name) {
        RecordStore store = null;
        boolean exists = false;
        try {
            store = RecordStore.openRecordStore(name, false);
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            exists = true;
        } catch (Exception ex) {
            closeStore(store);
        }
        return exists;
    }


    private static void pushValue(int value) {
        stacks[currentSlot][++sp[currentSlot]] = (short) value;
    }


    private static boolean popBoolean() {
        // Any nonzero entry counts as true. pushBoolean stores true as 0xFFFF, which reads back as
        // -1.
        int value = stacks[currentSlot][sp[currentSlot]--] & 0xFFFF;
        if (value != 0)
            return true;
        return false;
    }


    private static void pushBoolean(boolean value) {
        pushValue(value ? 0xFFFF : 0);
    }


    /**
     * Pushes a three-entry call frame: the high half of the return address, the low half, then the
     * caller's frameBase. With atEnd the return address is -1, so returning from this frame leaves
     * pc at -1 and stops the slot.
     */
    private static void pushFrame(boolean atEnd) {
        int returnAddress = atEnd ? -1 : pc[currentSlot];
        pushValue(returnAddress >> 16);
        pushValue(returnAddress & 0xFFFF);
        pushValue(frameBase[currentSlot]);
        // Locals start just above the saved entries. frameBase-1 holds the saved base, -2 and -3
        // hold the return address halves, and -4 holds the last value pushed before the call.
        frameBase[currentSlot] = sp[currentSlot] + 1;
    }


    private static byte readByte() {
        return scriptCode[pc[currentSlot]++];
    }


    private static void setPc(int addr) {
        pc[currentSlot] = addr;
    }


    /**
     * Every slot gets an empty 128-entry stack, pc -1 and no saved frames, and all flags go to 0,
     * freeing every slot. The boards are kept unless resetBoards is set or one of them is missing.
     */
    private static void resetScripts(boolean resetBoards, boolean clearScript) {
        if (clearScript) {
            scriptCode = new byte[0];
            scriptLength = Integer.MAX_VALUE;
        }
        for (int i = 0; i < 16; ++i) {
            stacks[i] = new short[128];
            sp[i] = pc[i] = -1;
            frameTop[i] = -1;
            frameBase[i] = 0;
        }
        currentSlot = 0;
        threadCount = 0;
        slotFlags = new short[16];
        if (resetBoards || scriptVars == null || scriptFlags == null)
            resetBoards();
    }


    private static void resetBoards() {
        // The current boards are saved before being replaced, and the fresh ones are filled by
        // loadConfig.
        if (scriptVars != null)
            saveConfig();
        scriptVars = new short[256];
        scriptFlags = new byte[256];
        watcherLists = new short[3][];
        for (int i = 0; i < 3; ++i)
            watcherLists[i] = new short[0];
        pendingScripts = new short[5];
        for (int i = 4; i >= 0; --i)
            pendingScripts[i] = -1;
        pendingScriptIndex = 0;
        loadConfig();
    }



    /**
     * A negative minSlot runs slots 0..15 in order; otherwise only that one slot runs.
     */
    private static void runSlots(int minSlot, int since)
    {
        int minSlotOrig = minSlot;
        if (minSlot < 0)
        {
            minSlot = 0;
        }
        int maxSlot = 15;
        int opcode = 0;
        if (minSlotOrig >= 0)
        {
            maxSlot = minSlotOrig;
        }
        for (int slot = minSlot; slot <= maxSlot; slot++)
        {
            currentSlot = slot;
            // Flag bits: 1 marks the slot in use, 2 marks it runnable, and bits 2..4 (mask 28)
            // hold a wait state. A slot that is in use but not runnable runs only once its wait
            // ends.
            int flags = slotFlags[slot];
            if ((flags & 1) != 0)
            {
                if ((flags & 2) == 0)
                {
                    // wait state: 1 counts the delay down, 3 waits until menuActive is cleared
                    switch ((flags & 28) >> 2)
                    {
                        case 1:
                            // since is the elapsed time. With since 0, as spawnSlot passes it, a
                            // delay never counts down.
                            slotDelay[slot] -= since;
                            if (slotDelay[slot] > 0)
                            {
                                continue;
                            }
                            break;
                        case 3:
                            if (menuActive)
                            {
                                continue;
                            }
                            break;
                        default:
                            // Other wait states, including 2 (waiting on another slot), are not
                            // released here.
                            continue;
                    }

                    // -29 clears the wait bits (mask 28) and keeps the rest, then the slot is
                    // marked runnable.
                    slotFlags[slot] &= -29;
                    slotFlags[slot] |= 2;
                }
                stopRequested = false;
                do
                {
                    // A slot stops running when stopRequested is set, when pc reaches scriptLength,
                    // or when pc goes negative after a return through a -1 address.
                    if (stopRequested | pc[slot] >= scriptLength == true)
                    {
                        break;
                    }
                    if (pc[slot] < 0)
                    {
                        break;
                    }
                    opcode = scriptCode[pc[currentSlot]++] & 0xff;
                    boolean wideOffset = false;
                    switch (opcode)
                    {
                        case 0:
                            short operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] += operand;
                            continue;
                        case 1:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] -= operand;
                            continue;
                        case 30:
                            // Logical not: any nonzero value becomes 0, and zero becomes 0xFFFF.
                            // Opcode 5 is the bitwise form; the two agree on 0 and 0xFFFF.
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] != 0)?(short)0:(short)0xFFFF;
                            continue;
                        case 2:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] &= operand;
                            continue;
                        case 3:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] |= operand;
                            continue;
                        case 5:
                            stacks[slot][sp[slot]] = (short)~stacks[slot][sp[slot]];
                            continue;
                        case 6:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] == operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 7:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] >= operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 8:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] > operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 9:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] <= operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 10:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] < operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 14:
                            wideOffset = true;
                            // :: fallthrough

                        case 13:
                            // The offset is read before pushFrame, so the saved return address is
                            // the instruction after the operand. The jump is relative to that same
                            // address. A one-byte offset is signed (-128..127); the four-byte form
                            // is little-endian.
                            int offset = wideOffset ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24) : scriptCode[pc[currentSlot]++];
                            pushFrame(false);
                            setPc(offset + pc[slot]);
                            continue;
                        case 12:
                            wideOffset = true;
                            // :: fallthrough

                        case 11:
                            // Opcodes 11 and 12 leave the switch and take the unconditional jump
                            // below. Every other handled opcode continues the loop.
                            break;
                        case 39:
                            // :: fallthrough

                        case 15:
                            // Any entry above the saved frameBase entry is taken as the return
                            // value. It is lifted off, the frame is unwound, and then it is pushed
                            // back for the caller.
                            boolean hasReturnValue = (frameBase[slot] - 1) < sp[slot];
                            short returnValue = 0;
                            if (hasReturnValue)
                            {
                                returnValue = stacks[currentSlot][sp[currentSlot]--];
                            }
                            byte popAfter = 0;
                            if (opcode == 39)
                            {
                                // Opcode 39 also drops this many caller entries after unwinding,
                                // before the return value is pushed back.
                                popAfter = scriptCode[pc[currentSlot]++];
                            }
                            frameBase[slot] = stacks[currentSlot][sp[currentSlot]--];
                            // The return address is rebuilt as the low half masked to 16 bits plus
                            // the sign-extended high half. A saved -1 (0xFFFF, 0xFFFF) gives 65535
                            // - 65536 = -1 and ends the run. An address of 70000 is stored as 1
                            // and 0x1170 and rebuilt as 0x1170 + (1 << 16).
                            setPc((stacks[currentSlot][sp[currentSlot]--] & 0xffff) + (stacks[currentSlot][sp[currentSlot]--] << 16));
                            sp[slot] -= popAfter;
                            if (hasReturnValue)
                            {
                                pushValue(returnValue);
                            }
                            continue;
                        case 31:
                            wideOffset = true;
                            // :: fallthrough

                        case 16:
                            offset = wideOffset ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24) : scriptCode[pc[currentSlot]++];
                            if (stacks[currentSlot][sp[currentSlot]--] != 0)
                            {
                                setPc(pc[slot] + offset);
                            }
                            continue;
                        case 32:
                            wideOffset = true;
                            // :: fallthrough

                        case 17:
                            offset = wideOffset ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24) : scriptCode[pc[currentSlot]++];
                            if (stacks[currentSlot][sp[currentSlot]--] == 0)
                            {
                                setPc(pc[slot] + offset);
                            }
                            continue;
                        case 19:
                            // Reads a 16-bit little-endian immediate; the high byte keeps its
                            // sign.
                            pushValue((readByte() & 0xff) + (readByte() << 8));
                            continue;
                        case 20:
                            pushBoolean(isFlagSet((readByte() & 0xff) + (readByte() << 8)));
                            continue;
                        case 21:
                            pushValue(readSlotValue(scriptCode[pc[currentSlot]++] & 0xff));
                            continue;
                        case 22:
                            setFlag((readByte() & 0xff) + (readByte() << 8), popBoolean(), true);
                            continue;
                        case 23:
                            writeSlotValue(scriptCode[pc[currentSlot]++] & 0xff, stacks[currentSlot][sp[currentSlot]--], true);
                            continue;
                        case 24:
                            runOpcode(scriptCode[pc[currentSlot]++] & 0xff);
                            continue;
                        case 27:
                            boolean andOperand = stacks[currentSlot][sp[currentSlot]--] != 0;
                            // The pop sits on the left of && so it always runs. With the operands
                            // swapped, a false first value would leave the second entry on the
                            // stack.
                            pushBoolean((stacks[currentSlot][sp[currentSlot]--] != 0) && andOperand);
                            continue;
                        case 28:
                            boolean orOperand = popBoolean();
                            // popBoolean() is on the left of || for the same reason as in opcode
                            // 27: both entries must be popped.
                            pushBoolean(popBoolean() || orOperand);
                            continue;
                        case 33:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] *= operand;
                            continue;
                        case 34:
                            operand = stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] /= operand;
                            continue;
                        case 35:
                            pushValue(scriptCode[pc[currentSlot]++]);
                            continue;
                        case 36:
                            // The offset is a signed byte from frameBase, so negative offsets
                            // reach values pushed before the call.
                            pushValue(stacks[slot][frameBase[slot] + scriptCode[pc[currentSlot]++]]);
                            continue;
                        case 37:
                            stacks[slot][frameBase[slot] + scriptCode[pc[currentSlot]++]] = stacks[currentSlot][sp[currentSlot]--];
                            continue;
                        case 38:
                            // Signed byte: a positive value reserves entries and a negative one
                            // drops them.
                            sp[slot] += scriptCode[pc[currentSlot]++];
                            continue;
                        case 40:
                            // pc is read before the four offset bytes, so the +4 makes the target
                            // relative to the end of the operand, like the other jumps. popFrame
                            // restores this triplet (target, sp, frameBase) in reverse order.
                            savedFrames[slot][++frameTop[slot]] = pc[slot] + (((readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24))) + 4;
                            savedFrames[slot][++frameTop[slot]] = sp[slot];
                            savedFrames[slot][++frameTop[slot]] = frameBase[slot];
                            continue;
                        case 41:
                            // Discards the last triplet pushed by opcode 40 without restoring it.
                            frameTop[slot] -= 3;
                            continue;
                        case 42:
                            pushValue(0);
                            continue;
                        case 43:
                            pushValue(stacks[slot][sp[slot]]);
                            continue;
                        case 45:
                        case 47:
                        case 49:
                        case 51:
                        case 53:
                        case 55:
                            wideOffset = true;
                            // :: fallthrough

                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                            offset = wideOffset ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24) : scriptCode[pc[currentSlot]++];
                            // right is the top entry, so the test is (entry below) op (top),
                            // signed. Even opcodes take a one-byte offset and odd ones four bytes.
                            short right = stacks[currentSlot][sp[currentSlot]--];
                            short left = stacks[currentSlot][sp[currentSlot]--];
                            boolean accept = false;
                            switch (opcode)
                            {
                                case 44:
                                    // :: fallthrough

                                case 45:
                                    accept = (left == right);
                                    break;
                                case 46:
                                    // :: fallthrough

                                case 47:
                                    accept = (left != right);
                                    break;
                                case 48:
                                    // :: fallthrough

                                case 49:
                                    accept = (left < right);
                                    break;
                                case 50:
                                    // :: fallthrough

                                case 51:
                                    accept = (left <= right);
                                    break;
                                case 52:
                                    // :: fallthrough

                                case 53:
                                    accept = (left > right);
                                    break;
                                case 54:
                                    // :: fallthrough

                                case 55:
                                    accept = (left >= right);
                                    break;
                            }
                            if (accept)
                            {
                                setPc(pc[slot] + offset);
                            }
                            continue;
                        case 56:
                            pushValue(1);
                            continue;
                        case 57:
                            pushValue(0xFFFF);
                            continue;
                        case 58:
                            stacks[slot][sp[slot]]++;
                            continue;
                        case 59:
                            stacks[slot][sp[slot]]--;
                            continue;
                        case 60:
                            int incId = scriptCode[pc[currentSlot]++] & 0xff;
                            // Goes through writeSlotValue so specials and watchers fire.
                            writeSlotValue(incId, readSlotValue(incId) + 1, true);
                            continue;
                        case 61:
                            int decId = scriptCode[pc[currentSlot]++] & 0xff;
                            writeSlotValue(decId, readSlotValue(decId) - 1, true);
                            continue;
                        case 62:
                            stacks[slot][frameBase[slot] + scriptCode[pc[currentSlot]++]]++;
                            continue;
                        case 63:
                            stacks[slot][frameBase[slot] + scriptCode[pc[currentSlot]++]]--;
                            continue;
                        case 64:
                        case 65:
                            // 64 compares the top against a signed byte and 65 against a
                            // little-endian 16-bit immediate. The result replaces the top.
                            right = (opcode == 64) ? scriptCode[pc[currentSlot]++] : (short)((readByte() & 0xff) + ((readByte() & 0xff) << 8));
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] == right)?(short)0xFFFF:(short)0;
                            continue;
                        default:
                            if (opcode >= 100)
                            {
                                // Opcodes 100 and up go to runOpcode with opcode - 100, so 100
                                // maps to 0.
                                runOpcode(opcode - 100);
                            }
                            else if (opcode >= 66)
                            {
                                // Opcodes 66..99 push small constants: 66 pushes 2 and 99 pushes
                                // 35. Unlisted opcodes below 66 are skipped without reading
                                // operands.
                                pushValue(opcode - 66 + 2);
                            }
                            continue;
                    }
                    int offset = wideOffset ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24) : scriptCode[pc[currentSlot]++];
                    setPc(offset + pc[slot]);
                }
                while (true);
                // A slot is finished only when it has returned to the -1 address with its stack
                // fully unwound. It is then freed, and any slot waiting on it is woken.
                if (pc[slot] == -1)
                {
                    if (sp[slot] == -1 && (slotFlags[slot] != 0))
                    {
                        slotFlags[slot] = 0;
                        threadCount -= 1;
                        wakeWaiters(slot);
                    }
                }
                stopRequested = false;
            }
        }
    }



    /**
     * Releases every slot in wait state 2 whose slotDelay holds the number of the slot that just
     * finished.
     */
    private static void wakeWaiters(int finishedSlot)
    {
        int slot = 0;
        do
        {
            if (slot < 16)
            {
            }
            else
            {
                break;
            }
            int flags = slotFlags[slot];
            if ((flags & 1) != 0)
            {
                if ((flags & 2) == 0)
                {
                    if (((flags & 28) >> 2) == 2)
                    {
                        if (slotDelay[slot] == finishedSlot)
                        {
                            slotFlags[slot] &= -29;
                            slotFlags[slot] |= 2;
                        }
                    }
                }
            }
        }
        while ((slot += 1) != 0);
    }


    /**
     * Restores a triplet saved by opcode 40 or spawnSlot. For a slot in use, it clears the wait,
     * marks the slot runnable and stores returnValue in register 15. Reaching frameTop -1 means
     * the bottom sentinel was popped, so the slot is freed.
     */
    private static void popFrame(int slot, int returnValue) {
        frameBase[slot] = savedFrames[slot][frameTop[slot]--];
        sp[slot] = savedFrames[slot][frameTop[slot]--];
        pc[slot] = savedFrames[slot][frameTop[slot]--];
        if (slotFlags[slot] != 0) {
            slotFlags[slot] &= 0xFFFFFFE3;
            slotFlags[slot] |= 2;
            slotRegisters[slot][15] = (short) returnValue;
            if (frameTop[slot] == -1) {
                threadCount--;
                slotFlags[slot] = 0;
                wakeWaiters(slot);
            }
        }
    }


    /**
     * Returns the slot number in the high 16 bits and its old flags in the low 16; slot 3 with
     * flags 3 gives 0x30003. It clears the runnable and wait bits but keeps the in-use bit, so the
     * slot is parked rather than freed.
     */
    private static int packSlotState() {
        int slot = currentSlot;
        short flags = slotFlags[slot];
        slotFlags[slot] &= 0xFFFFFFE1;
        return (slot << 16) + flags;
    }


    /**
     * Flags are put back only if the slot is still in use, so a slot freed in the meantime stays
     * free.
     */
    private static void restoreSlotState(int state) {
        int slot = state >> 16;
        if (slotFlags[slot] != 0)
            slotFlags[currentSlot = slot] = (short) state;
    }


    /**
     * Slot 0 is never handed out.
     */
    private static int findFreeSlot() {
        for (int i = 1; i < 16; ++i)
            if (slotFlags[i] == 0)
                return i;
        return -1;
    }


    private static short spawnSlot(int addr, boolean atEnd, int slot,
                                   boolean temporary, boolean wait) {
        int callerSlot = currentSlot;
        int newSlot = 0;
        if (slot < 0) {
            slot = newSlot = findFreeSlot();
            if (newSlot < 0)
                return -1;
            currentSlot = newSlot;
        } else
            currentSlot = newSlot = slot;
        short savedFlags = slotFlags[slot];
        // 3 means in use and runnable, with no wait state.
        slotFlags[slot] = 3;
        boolean firstSpawn;
        // An empty stack marks a fresh slot. It gets a sentinel triplet (-1, -1, 0) that popFrame
        // later turns into a finished, empty slot. A slot that is already running instead saves
        // its sp and frameBase, so the spawned script can be unwound back to them.
        if (firstSpawn = sp[slot] == -1) {
            threadCount++;
            frameTop[slot] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = 0;
        } else {
            savedFrames[slot][++frameTop[slot]] = -1;
            savedFrames[slot][++frameTop[slot]] = sp[slot];
            savedFrames[slot][++frameTop[slot]] = frameBase[slot];
        }
        // A fresh or temporary spawn returns to -1, so its script stops the slot when it returns.
        pushFrame(firstSpawn || temporary);
        int savedPc = pc[slot];
        setPc(addr);
        if (temporary) {
            short callerFlags = slotFlags[callerSlot];
            // The caller loses its runnable bit during the nested run so that runSlots(-1, ...)
            // does not re-enter it. Slot 0 and the spawned slot itself keep theirs.
            if (callerSlot != 0 && callerSlot != currentSlot)
                slotFlags[callerSlot] &= 0xFFFFFFFD;
            // With wait, every slot runs once; without it, only the spawned slot runs. since is 0,
            // so no delay counts down here.
            runSlots(wait ? -1 : slot, 0);
            if (slotFlags[callerSlot] != 0)
                slotFlags[callerSlot] = callerFlags;
            // For a slot that was already running, the spawned script is unwound (through
            // popFrame, with scriptLength as the value, if it stopped early). The slot's own pc and
            // flags are then put back.
            if (!firstSpawn) {
                if (pc[slot] != -1)
                    popFrame(slot, scriptLength);
                else
                    frameTop[slot] -= 3;

                pc[slot] = savedPc;
                slotFlags[slot] = savedFlags;
            }
        }
        currentSlot = callerSlot;
        return (short) newSlot;
    }


    private static int scheduleSlot(int id, boolean atEnd, int slot,
                                    boolean wait) {
        if (id < 0)
            return -1;
        if (slot < 0)
            slot = findFreeSlot();
        if ((atEnd) || (slot != -1)) {
            int newSlot;
            try {
                // Script entries are 5 bytes apart in scriptCode, so id 3 starts at address 15. atEnd is
                // passed as temporary, so only with atEnd does the script run at once.
                newSlot = spawnSlot(id * 5, true, slot, atEnd, wait);
            } catch (Exception e) {
                newSlot = -1;
            }
            return newSlot;
        }

        // With no free slot, the id goes into a 5-entry ring and -2 is returned. The sixth queued
        // id wraps to index 0 and overwrites the first.
        pendingScripts[pendingScriptIndex++] = (short) id;
        while (pendingScriptIndex >= 5)
            pendingScriptIndex -= 5;
        return -2;
    }


    private static boolean isFlagSet(int id) {
        if (scriptFlags == null)
            return false;
        try {
            // Flag id n lives in byte n >> 3, bit n & 7, so id 21 is byte 2 with mask 0x20. Ids
            // outside the 256-byte board read as false through the catch.
            int byteNo = id >> 3;
            int maskBit = 1 << (id & 7);
            if ((scriptFlags[byteNo] & maskBit) == maskBit)
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }


    private static void setFlag(int id, boolean value, boolean doSpecial) {
        if (scriptFlags == null)
            return;
        try {
            int byteNo = id >> 3, maskBit = 1 << (id & 7);
            byte oldByte = scriptFlags[byteNo];
            if (value)
                scriptFlags[byteNo] |= maskBit;
            else
                scriptFlags[byteNo] &= maskBit ^ 0xFF;

            if (doSpecial) {
                switch (id) {
                    case 3:
                        setAudioEnabled(true, value);
                        if (!musicEnabled) {
                        }
                        break;
                    case 2:
                        setAudioEnabled(false, value);
                        break;
                }
            }
            // Watchers fire only on an actual change and only while notifyEnabled is set.
            // watcherLists[1] holds (flag id, script id) pairs. Only the last matching pair, scanned
            // from the end, is scheduled, and the flag id goes into the new slot's register 3.
            if (scriptFlags[byteNo] != oldByte && notifyEnabled) {
                short watchers[] = watcherLists[1];
                for (int i = watchers.length - 2; i >= 0; i -= 2) {
                    if (watchers[i] == id) {
                        // With no free slot, findFreeSlot gives -1, the slotRegisters index throws,
                        // and the catch ends the call without scheduling anything.
                        int freeSlot = findFreeSlot();
                        slotRegisters[freeSlot][3] = (short) id;
                        scheduleSlot(watchers[i + 1], false, freeSlot, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    private static short readSlotValue(int id) {
        try {
            // Ids 0..15 are registers of the current slot; higher ids are shared board values. An
            // out-of-range id reads as 0.
            if (id < 16)
                return slotRegisters[currentSlot][id];
            else
                return scriptVars[id];
        } catch (Exception e) {
        }
        return 0;
    }



    private static void writeSlotValue(int id, int value, boolean doSpecial)
    {
        try
        {
            int oldValue;
            if (id < 16)
            {
                oldValue = slotRegisters[currentSlot][id];
                slotRegisters[currentSlot][id] = (short)value;
                if (id == 15)
                {
                    // Writing register 15 unwinds the current slot to its last saved triplet.
                    popFrame(currentSlot, value);
                }
            }
            else
            {
                oldValue = scriptVars[id];
                scriptVars[id] = (short)value;
            }
            if (doSpecial)
            {
                switch (id)
                {
                    case 32:
                        queueState(value, true);
                        break;
                    case 31:
                        requestState(value, true);
                        break;
                    case 17:
                        // A value of -1 leaves 50 in the board entry, but the change check below
                        // still compares against -1.
                        if (value == -1)
                        {
                            scriptVars[17] = 50;
                        }
                        longGapExpected = true;
                        break;
                    case 16:
                        if (value == -1)
                        {
                            scriptVars[16] = 50;
                        }
                        longGapExpected = true;
                        break;
                }
            }
            // Same watcher rule as in setFlag, using watcherLists[0] for value ids.
            if (oldValue != value && notifyEnabled)
            {
                short[] watchers = watcherLists[0];
                int i = watchers.length - 2;
                do
                {
                    if (i < 0)
                    {
                        break;
                    }
                    if (watchers[i] == id)
                    {
                        int freeSlot = findFreeSlot();
                        slotRegisters[freeSlot][3] = (short)id;
                        scheduleSlot(watchers[i + 1], false, freeSlot, false);
                        break;
                    }
                    else
                    {
                        i -= 2;
                        continue;
                    }
                }
                while (true);
            }
        }
        catch (Exception e)
        {
        }
    }


	private static void createPlayer(int soundCode, byte data[]) {
		longGapExpected = true;
		if (soundCode == -1 || data == null) {
			return;
		}

		try {
			// Every media type in the switch below has the 0x1000 bit; without it no player is
			// made.
			if ((soundCode & 0x1000) == 0) {
				return;
			}

			String mimeType = null;
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			switch (soundCode & 0xffff00) {
				case 4352: {
					mimeType = "audio/midi";
					break;
				}
				case 4608: {
					mimeType = "audio/x-wav";
					break;
				}
				case 4864: {
					mimeType = "audio/amr";
					break;
				}
				case 5120: {
					mimeType = "audio/x-smaf";
					break;
				}
				default:
					break;
			}

			Player player = Manager.createPlayer(input, mimeType);

			// 100, 200 and 400 are the Player UNREALIZED, REALIZED and STARTED states; a failed
			// realize or prefetch is ignored and the player is still kept.
			if (player.getState() == Player.UNREALIZED) {
				try {
					player.realize();
				} catch (Exception ignored) {
				}
			}

			if (player.getState() == Player.REALIZED) {
				try {
					player.prefetch();
				} catch (Exception ignored) {
				}
			}

			// The top bit selects the music player; all other sounds share sfxPlayer.
			if ((soundCode & 0x80000000) == 0) {
				sfxPlayer = player;
			} else {
				musicPlayer = player;
			}
		} catch (Exception ignored) {
		}
	}


	private static void playSound(int soundIndex) {

		if (soundIndex < 0 || soundIndex >= soundCodes.length) {
			return;
		}

		// The music already playing is not restarted.
		if (soundIndex == currentMusic) {
			return;
		}

		// soundCodes[17] is 0x80001111: music bit set, type 0x1100 (midi), low byte 17, which is
		// entry 0 of /m.bin.
		int soundCode = soundCodes[soundIndex];

		if ((soundCode & 0x80000000) == 0) {
			if ((soundCode & 0x40000000) == 0) {
				if (!sfxEnabled && !musicEnabled) {
					return;
				}
			} else {
				if (!sfxEnabled) {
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

		// With both sound and music on, entries from index 17 play only while playerActive is set,
		// and flagged effects below 17 only while it is clear.
		if (musicEnabled && sfxEnabled) {
			if (!playerActive && soundIndex >= 17) {
				return;
			}
			if (playerActive && soundIndex < 17 && (soundCode & 0x40000000) != 0) {
				return;
			}
		}

		if (soundCode == -1) {
			return;
		}

		longGapExpected = true;

		try {
			// Both players are closed first, so at most one sound or music plays at a time.
			stopPlayers();
			byte data[] = null;
			int fileIndex = soundCode & 0xff;
			if (fileIndex < 17) {
				data = loadBytes("/sfx.bin", fileIndex);
			} else {
				data = loadBytes("/m.bin", fileIndex - 17);
			}

			if (data == null) {
				return;
			}

			createPlayer(soundCode, data);

			if ((soundCode & 0x1000) != 0) {
				boolean music = (soundCode & 0x80000000) != 0;
				if (music) {
					// Music loops until closed; closing the music player resets currentMusic to
					// -1.
					musicPlayer.setLoopCount(-1);
					currentMusic = soundIndex;
				}

				Player player = sfxPlayer;
				if (music) {
					player = musicPlayer;
				}
				player.start();
			}
		} catch (Exception ignored) {
		}
	}


	private static void stopPlayers() {
		closePlayer(true);
		closePlayer(false);
	}


	private static void closePlayer(boolean music) {
		longGapExpected = true;
		Player player = null;
		if (music) {
			player = musicPlayer;
			musicPlayer = null;
			currentMusic = -1;
		} else {
			player = sfxPlayer;
			sfxPlayer = null;
		}

		// Each step is guarded on its own so a failing stop or deallocate does not skip close; the
		// field is already cleared.
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (Exception ignored) {
				}
			}

			try {
				player.deallocate();
			} catch (Exception ignored) {
			}

			try {
				player.close();
			} catch (Exception ignored) {
			}
		}
	}


	private static void setAudioEnabled(boolean music, boolean enabled) {
		// true sets music, false sets sound effects.
		if (music) {
			musicEnabled = enabled;
		} else {
			sfxEnabled = enabled;
		}
	}


	private static void readLocalizedTexts(InputStream in) {
		try {
			// Counts in this stream are 16-bit little-endian.
			int count = in.read() & 0xff | (in.read() & 0xff) << 8;
			localizedTexts = new char[count][];

			int maxLength = in.read() & 0xff | (in.read() & 0xff) << 8;

			// each range: first code, code count, first character
			int rangesLength = in.read() * 3;
			int ranges[] = new int[rangesLength];
			for (int i = 0; i < rangesLength; i += 3) {
				ranges[i] = in.read() & 0xff;
				ranges[i + 1] = in.read() & 0xff;
				ranges[i + 2] = (in.read() & 0xff) | ((in.read() & 0xff) << 8);
			}

			// Two header bytes are skipped, then a table of two-byte entries whose count follows.
			in.read();
			in.read();

			int skip = ((in.read() & 0xff) | (in.read() & 0xff) << 8) << 1;
			for (int i = 0; i < skip; i++) {
				in.read();
			}

			// maxLength bounds the longest string; a longer one throws and the catch ends loading.
			char buffer[] = new char[maxLength];

			// read() returns -1 at end of stream, which masks to 0xff, so the end of the data also
			// ends a string.
			for (int label = 0; label < localizedTexts.length; label++) {
				int length = 0;
				int code;
				// every string ends with 0xff
				while ((code = in.read() & 0xff) != 0xff) {
					int range;
					// Finds the range whose codes cover code; with range (0x20, 10, 'A') the code
					// 0x23 becomes 'D'.
					for (range = 0; range < ranges.length && (code < ranges[range] || code >= ranges[range] + ranges[range + 1]); range += 3) {
					}
					buffer[length] = (char) (code - ranges[range] + ranges[range + 2]);
					length++;
				}

				localizedTexts[label] = new char[length];
				System.arraycopy(buffer, 0, localizedTexts[label], 0, length);
			}
			in.close();
			return;
		} catch (Exception e) {
		}
	}


	private static char[] getText(int uid) {
		// -2 returns the built text and empties the buffer.
		if (uid == -2) {
			char text[] = new char[textBuilder.length()];
			textBuilder.getChars(0, text.length, text, 0);
			textBuilder.setLength(0);
			return text;
		}
		if (uid <= -3) {
			// -3 reads "MIDlet-Version", -4 "GET_MORE_GAMES_URL"; -1 falls through to an empty
			// array.
			return readProperty(manifestKeys[-uid - 3]);
		}
		if (uid >= localizedTexts.length) {
			return extraTexts[uid - localizedTexts.length];
		}
		if (uid >= 0 && uid < localizedTexts.length) {
			return localizedTexts[uid];
		} else {
			return new char[0];
		}
	}


	private static void appendText(int uid, boolean withSpace) {
		if (withSpace) {
			textBuilder.append(' ');
		}
		textBuilder.append(getText(uid));
	}


	private static void replaceLabel(int labelIndex, int uid) {
		replacePlaceholder(labelIndex, getText(uid));
	}


	private static void replaceNumber(int labelIndex, int number, int minLength) {
		String text = String.valueOf(number);
		while (text.length() < minLength) {
			text = new StringBuffer().append('0').append(text).toString();
		}

		replacePlaceholder(labelIndex, text.toCharArray());
	}


	// replaces every ":labelIndex:" in the text buffer
	private static void replacePlaceholder(int labelIndex, char[] replacement) {
		String s = textBuilder.toString();
		int offset = 0;
		String placeholder = new StringBuffer().append(":").append(labelIndex).append(":").toString();
		int lastFound = -1;
		int found;
		// s is a snapshot, so inserted text is never searched again; offset maps snapshot
		// positions into the changed buffer, e.g. ":3:" replaced by "42" shifts later matches by
		// -1.
		while ((found = s.indexOf(placeholder, lastFound + 1)) >= 0) {
			lastFound = found;
			int bufferPos = found + offset;
			textBuilder.delete(bufferPos, bufferPos + placeholder.length());
			textBuilder.insert(bufferPos, replacement);
			offset += replacement.length - placeholder.length();
		}
	}


	private static char[] readProperty(String name) {
		String s = hostApp.getAppProperty(name);
		if (s == null) {
			s = "";
		}
		return s.toCharArray();
	}


	private static void setClipRect(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		// A negative origin moves to 0 and the size shrinks by the same amount, so the far edge
		// stays put.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}

		g.setClip(x, y, w, h);
	}


	private static void setClipAndSave(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		savedClipX = x;
		savedClipY = y;
		savedClipWidth = w;
		savedClipHeight = h;

		setClipRect(g, x, y, w, h);
	}


	/**
	 * Intersects with the rectangle saved by setClipAndSave, not with the current Graphics clip,
	 * so two calls in a row do not narrow each other; the second one replaces the first.
	 */
	private static void intersectClip(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		int left = savedClipX > x ? savedClipX : x;
		int top = savedClipY > y ? savedClipY : y;
		int right = savedClipX + savedClipWidth < x + w ? savedClipX + savedClipWidth : x + w;
		int bottom = savedClipY + savedClipHeight < y + h ? savedClipY + savedClipHeight : y + h;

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
		values[4] = savedClipX;
		values[5] = savedClipY;
		values[6] = savedClipWidth;
		values[7] = savedClipHeight;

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


	private static void drawBarGradient(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startColor, int endColor, int stripeWidth, boolean cutBottomLine) {
		int stripe = stripeWidth;
		for (int i = 0; i < width; i += stripe) {
			if (i + stripe > width) {
				stripe = width - i;
			}
			// The blend percentage runs from 0 at the left edge toward 100; a width of 0 skips the
			// loop and the division.
			g.setColor(blendColor(startColor, endColor, 100 * i / width));

			g.fillRect(x, y, stripe, height);
			// shift next stripe
			x += stripe;
		}
	}


	private static void drawJaggedLine(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int color, int endColor, int branchSpacing, boolean thick) {
		// the line is walked along its longer axis
		boolean steep = false;
		if (abs(y2 - y1) > abs(x2 - x1)) {
			steep = true;
		}
		// For a flatter line x and y are swapped on both points so the loop always steps along y;
		// drawing swaps them back.
		if (!steep) {
			int oldX = x1;
			x1 = y1;
			y1 = oldX;
			//
			oldX = x2;
			x2 = y2;
			y2 = oldX;
		}
		// do nothing if two vertices coincide
		if (y2 == y1) {
			return;
		}
		int stepY = y2 > y1 ? 1 : -1;
		// Branches start only past the first quarter of the line, then every branchSpacing pixels.
		int nextBranchY = y1 + (y2 - y1 >> 2);
		int startX = x1;
		int previousX = x1;
		int startY = y1;
		// Slope of x per y step in 10-bit fixed point; the equal-y check above keeps the divisor
		// nonzero.
		int slope = (x2 - x1 << 10) / (y2 - y1);

		int remaining;
		int nextY;
		// Stops within one pixel of the end, or within nine when thick, where the closing
		// segments below reach the exact end point.
		for (; (remaining = y2 - y1) * stepY > 1 && (!thick || remaining * stepY > 9); y1 = nextY) {

			if (stepY * y1 > stepY * nextBranchY) {
				int direction = randomInt(3) - 1;

				if (direction != 0) {
					int branchY = y1 + (remaining >> 1);
					// slope * remaining >> 11 is half the straight-line drift over remaining,
					// matching branchY at the halfway point.
					int branchX = previousX + (remaining >> 2) * direction + (slope * remaining >> 11);

					int branchColor = blendColor(color, endColor, 50);
					if (steep) {
						drawJaggedLine(g, previousX, y1, branchX, branchY, branchColor, endColor, branchSpacing, false);
					} else {
						drawJaggedLine(g, y1, previousX, branchY, branchX, branchColor, endColor, branchSpacing, false);
					}
				}
				// shift branching point
				nextBranchY += branchSpacing * stepY;
			}

			// choose random next node
			int spread = randomInt(6) + 3;
			int halfSpread = spread >> 1;
			// The bound is forced odd so the jitter is centred: spread 4 gives randomInt(5) - 2,
			// in -2..2.
			x1 += randomInt(spread | 1) - halfSpread;

			int maxDrift = (y2 - y1) * stepY - spread >> 1;

			// keep the line from drifting too far off
			if (x1 - startX > maxDrift) {
				x1 -= halfSpread;
			} else if (startX - x1 > maxDrift) {
				x1 += halfSpread;
			}

			nextY = y1 + spread * stepY;

			// Point on the straight line from startY, plus the jitter accumulated in x1.
			int nextX = x1 + (slope * (nextY - startY) >> 10);

			g.setColor(color);

			if (steep) {
				g.drawLine(previousX, y1, nextX, nextY);
				// A second line one pixel to the side widens the stroke.
				if (thick) {
					g.drawLine(previousX - 1, y1, nextX - 1, nextY);
				}
			} else {
				g.drawLine(y1, previousX, nextY, nextX);
				if (thick) {
					g.drawLine(y1, previousX - 1, nextY, nextX - 1);
				}
			}

			previousX = nextX;
		}

		if (thick) {

			if (steep) {
				g.drawLine(previousX, y1, x2, y2);
				g.drawLine(previousX - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, previousX, y2, x2);
			g.drawLine(y1, previousX - 1, y2, x2 - 1);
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


	private static int max(int a, int b) {
		if (a >= b) {
			return a;
		} else {
			return b;
		}
	}


	private static int min(int a, int b) {
		if (a <= b) {
			return a;
		} else {
			return b;
		}
	}


	private static int lerp(int from, int to, int factor) {
		// factor is a percentage; the division truncates toward zero.
		return (from + ((to - from) * factor) / 100);
	}


	// --------------------------------------------------------
	// -- math Funcs
	// --------------------------------------------------------

	// random value in [0, bound)
	private static int randomInt(int bound) {
		int r = randomGenerators[randomIndex].nextInt();
		// Takes the high 32 bits of the unsigned value times bound, giving 0..bound-1 without a
		// modulo; r = 0x80000000 and bound 6 give 3. A bound of 0 always yields 0.
		return (int) (((r & 0xffffffffL) * bound) >> 32);
	}


	// integer square root by Newton iteration
	private static int sqrtInt(int n) {
		// Returns 1 for 0 and for negative input as well.
		if (n <= 1) {
			return 1;
		}

		int shift = 1;
		int bits = n - 1;

		if (bits > 65535) {
			shift += 8;
			bits >>= 16;
		}

		if (bits > 255) {
			shift += 4;
			bits >>= 8;
		}

		if (bits > 15) {
			shift += 2;
			bits >>= 4;
		}

		if (bits > 3) {
			shift++;
		}

		// Starts from a power of two at least the root and iterates down to the floor; for 100, root
		// goes 16, 11, 10.
		int root = 1 << shift;

		int next = (root + (n >> shift)) >> 1;
		while (next < root) {
			root = next;
			next = (next + n / root) >> 1;
		}
		return root;
	}


	private static int sinDegrees(int degrees) {
		// Any int is folded into 0..359 first; the other quadrants reuse the 0..89 table by
		// symmetry.
		while (degrees < 0) {
			degrees += 360;
		}
		while (degrees >= 360) {
			degrees -= 360;
		}

		if (degrees < 90) {
			return sineTable[degrees];
		}
		if (degrees < 180) {
			return sineTable[min(89, 180 - degrees)];
		}
		if (degrees < 270) {
			return -sineTable[degrees - 180];
		} else {
			return -sineTable[min(89, 360 - degrees)];
		}

	}


	private static void collectGarbage() {
		for (int i = 0; i < 4; i++) {
			System.gc();
		}
	}


	private static short[] resizeShorts(short old[], int size) {
		int oldSize = old.length;

		short resized[] = new short[size];

		// Shrinking truncates; growing leaves the new tail zero.
		System.arraycopy(old, 0, resized, 0, min(oldSize, size));

		return resized;
	}


	// value with the lowest count bits set
	private static int makeMask(int count) {
		// 5 gives 31; 0 gives 0, and 32 or more gives -1.
		int mask = 0;
		for (int i = 0; i < count; i++) {
			mask = (mask << 1) + 1;
		}

		return mask;
	}


	private static int measureText(int font, char text[], int offset, int length) {
		int width = 0;
		String charmap = fontCharMaps[font];
		int glyphInfos[] = glyphMetrics[font];

		// spacing bits:
		// low is spacing
		// hi is spacing for SPACE

		int spaceAdvance = fontCharSpacing[font] >>> 8;
		// get spacing
		byte spacing = (byte) fontCharSpacing[font];

		boolean twoCharsPerGlyph = !fontSingleByte[font];

		int shift = twoCharsPerGlyph ? 1 : 0;

		// measure in reverse order
		for (int i = offset + length - 1; i >= offset; i--) {
			char ch = text[i];
			boolean found = false;

			// index of found char
			int glyph = charmap.indexOf(ch);
			// The arithmetic shift keeps a missing character at -1; with two characters per glyph,
			// charmap index 7 maps to glyph 3.
			if ((glyph >>= shift) >= 0) {
				found = true;
				// char_width
				width += ((glyphInfos[glyph] >>> 8) & 0xff) + spacing;
			}

			// space has no entry in glyphInfos
			if (!found) {
				// check for space
				if (ch == ' ') {
					width += spaceAdvance + spacing;
				}
			}
		}

		// remove last spacing
		width -= spacing;

		// Empty text gives -spacing; spacing is a signed byte and may be negative.
		return width;
	}


	private static int charWidth(int font, char character, boolean first) {
		int width = 0;
		String charmap = fontCharMaps[font];
		int glyphInfos[] = glyphMetrics[font];

		// spacing bits:
		// low is spacing
		// hi is spacing for SPACE

		int spaceAdvance = fontCharSpacing[font] >>> 8;
		// get spacing
		byte spacing = (byte) ((first ? fontCharSpacing[font] & 0xff : 0));

		boolean twoCharsPerGlyph = !fontSingleByte[font];
		int shift = twoCharsPerGlyph ? 1 : 0;

		boolean found = false;

		// index of found char
		int glyph = charmap.indexOf(character);
		if ((glyph >>= shift) >= 0) {
			found = true;
			// char width
			width += ((glyphInfos[glyph] >>> 8) & 0xff) + spacing;
		}

		// space has no entry in glyphInfos
		if (!found) {
			// check for space
			if (character == ' ') {
				width += spaceAdvance + spacing;
			}
		}

		// Spacing counts only when first is true.
		return width;
	}


	private static int getFontAscent(int font) {
		return (fontLineMetrics[font] >>> 8) - (fontLineMetrics[font] & 0xff);
	}


	private static int getFontDescent(int font) {
		return fontLineMetrics[font] & 0xff;
	}


	private static void drawText(int font, char text[], int offset, int length, int x, int y) {
		if (length <= 0) {
			return;
		}
		javax.microedition.lcdui.Graphics g = canvasGraphics;

		String charmap = fontCharMaps[font];
		int glyphRects[] = glyphBounds[font];
		int glyphInfos[] = glyphMetrics[font];
		int spaceAdvance = fontCharSpacing[font] >>> 8;
		byte spacing = (byte) fontCharSpacing[font];
		Image fontImage = fontImages[font];

		boolean twoCharsPerGlyph = !fontSingleByte[font];
		int backgroundColor = fontColors[font];
		boolean hasBackground = fontHasFills[font];

		int[][] glyphTiles = null;
		int end = offset + length;
		int shift = twoCharsPerGlyph ? 1 : 0;

		// stack clip
		int[] savedClip = saveClipState(g);

		if (hasBackground) {
			glyphTiles = glyphFillRects[font];
			canvasGraphics.setColor(backgroundColor);
		}

		for (int i = offset; i < end; i++) {
			char ch = text[i];

			int glyph = charmap.indexOf(ch) >> shift;

			if (glyph >= 0) {
				// glyph rectangle in the font image
				int rect = glyphRects[glyph];
				// glyph offset, advance and height
				int info = glyphInfos[glyph];
				// Both words pack four bytes, high to low: rect is x, y, width and height in the
				// font image; info is x offset, y offset, advance and height.
				int offsetX = info >>> 24;
				int offsetY = (info >>> 16) & 0xff;

				// The whole font image is drawn shifted so the glyph rectangle lands at glyphX,
				// glyphY; the clip hides the rest.
				int sheetX = x - (rect >>> 24) + offsetX;
				int sheetY = y - ((rect >>> 16) & 0xff) + offsetY;

				int glyphWidth = (rect >>> 8) & 0xff;
				int glyphHeight = rect & 0xff;
				int advance = (info >>> 8) & 0xff;
				int cellHeight = info & 0xff;

				int glyphX = x + offsetX;
				int glyphY = y + offsetY;

				// clip to the character box
				intersectClip(g, x, y, advance, cellHeight);

				// 0xff00ff means no background fill.
				if (hasBackground && backgroundColor != 0xff00ff) {
					int[] tiles = glyphTiles[glyph];
					for (int t = tiles.length - 1; t >= 0; t--) {
						int tile = tiles[t];

						int fillX = x + (tile >>> 24);
						int fillY = y + ((tile >>> 16) & 0xff);
						int fillWidth = (tile >>> 8) & 0xff;
						int fillHeight = tile & 0xff;

						g.fillRect(fillX, fillY, fillWidth, fillHeight);
					}
				}

				// there is no sense to draw empty glyphs
				if (glyphWidth > 0 && glyphHeight > 0) {
					intersectClip(g, glyphX, glyphY, glyphWidth, glyphHeight);

					g.drawImage(fontImage, sheetX, sheetY, 0);
				}
				x += advance + spacing;
			} else if (ch == ' ') {
				// Characters neither in the charmap nor a space add no advance.
				x += spaceAdvance + spacing;
			}
		}

		// pop clip and end
		restoreClip(g, savedClip);
	}


	private static void drawNumber(int font, int number, int minLength, int x, int y, boolean halign, boolean valign) {
		// negative number
		boolean negative = false;

		if (number < 0) {
			negative = true;
			number = -number;
		}
		// -1 means as many places as the number has digits; 0 still gets one place.
		if (minLength == -1) {
			int rest = number;
			minLength = 0;
			do {
				// Integer.MIN_VALUE stays negative after negation; this stops the count there.
				if (rest < 0) {
					break;
				}
				minLength++;
			} while ((rest /= 10) != 0);
		}

		// One extra place is reserved for the sign, which goes into place 0.
		minLength += negative ? 1 : 0;

		if (charBuffer == null || charBuffer.length < minLength) {
			charBuffer = new char[minLength];
		}

		// mainloop
		for (int index = minLength - 1; index >= 0; index--) {
			// set n -th place on target buffer
			charBuffer[index] = '0';
			charBuffer[index] += number % 10;

			// or space
			if (number == 0) {
				// Once the number is used up, places to its left become spaces while the last
				// place keeps its '0'; 7 in three places draws "  7", 70 draws " 70".
				if (index < minLength - 1) {
					charBuffer[index] = ' ';
				}
			}
			number = number / 10;
		}

		if (negative) {
			charBuffer[0] = negative ? '-' : '+';
		}

		drawText(0, charBuffer, 0, minLength, x, y);
	}

	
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
			if ((width = measureText(0, text, start, length)) > widest)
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
		int rowHeight = getFontAscent(0) + lineSpacing;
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
			nextPage(text, layout);
			if (layout[8] < layout[7])
			{
				layout[8] = layout[7];
			}
		}

		// The layout is finished here, so this call wraps back and leaves the first page measured.
		nextPage(text, layout);
		showScreen(-1);
		return layout;
	}


	private static void previousPage(char[] text, int[] layout)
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
			nextPage(text, layout);
		}
	}


	// Measures the next page of lines and the time needed to read it.
	private static void nextPage(char[] text, int[] layout)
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
		layout[14] = readTimeBase;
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
			if ((lineWidth = measureText(layout[13], text, lineStart, lineLength)) > width)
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
		layout[7] = shown * (getFontAscent(layout[13]) + layout[15]);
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

		int rowHeight = getFontAscent(font) + layout[15];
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

			fontColors[font] = colorSpans[span + 1];
			boolean truncated = false;
			if (lineLength >>> 15 == 1)
			{
				lineLength &= 0x7FFF;
				truncated = true;
			}

			int lineWidth = measureText(font, text, lineStart, lineLength);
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
					drawn = drawn + measureText(font, text, lineStart, part)
							+ (byte) fontCharSpacing[font];
					lineStart += part;
					lineLength -= part;
				}

				span += 2;
				spanEnd = (colorSpans[span] >>> 16) + (colorSpans[span] & 0xFFFF);
				fontColors[font] = colorSpans[span + 1];
			}

			drawText(font, text, lineStart, lineLength, x + offsetX + drawn, y);
			if (truncated)
			{
				drawText(font, dashChars, 0, 1, x + offsetX + lineWidth, y);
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
		activeCanvas = this;
		hostApp = (MainMidlet) owner;
		display = targetDisplay;
		currentState = 0;
		handleCommand(0);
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

		handleCommand(1);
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
		handleCommand(3);
		releaseResources();
	}

	/**
	 * Frees what the game still holds when it stops: the sound players.
	 */
	private static void releaseResources()
	{
		stopPlayers();
	}


	private static boolean tryPause()
	{
		// State 3 is only set while pausing, so a pause already in progress is not entered again.
		if (currentState == 3)
		{
			return false;
		}
		else if ((pauseFlags & 5) == 0)
		{
			return false;
		}
		else
		{
			setPaused(true);
			int savedState = currentState;
			currentState = 3;
			pauseFlags &= ~4;
			currentState = savedState;
			resetKeys();
			setPaused(false);
			// Restart frame timing so the paused time is not counted as a slow frame.
			frameStartTime = System.currentTimeMillis();
			frameLag = 0;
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
		clockGranularity = 0;

		// average the system timer granularity over eight ticks
		for (int sample = 0; sample < 8; sample++)
		{
			long previous = System.currentTimeMillis();
			long tickStart;
			while ((tickStart = System.currentTimeMillis()) == previous)
			{
				Thread.yield();
			}

			int step;

			while ((step = (int) (System.currentTimeMillis() - tickStart)) == 0)
			{
				Thread.yield();
			}

			clockGranularity += step;
		}

		clockGranularity >>= 3;
		handleCommand(7);

		// Ends when stopGame or another start replaces gameThread, or on quit.
		while (Thread.currentThread() == gameThread && !quitRequested)
		{
			frameStartTime = System.currentTimeMillis();
			longGapExpected = false;
			switch (currentState)
			{
			case 0:
			{
				animStartTimes = new long[4];
				animDurations = new int[4];
				elapsedTimes = new int[4];
				animStepCounts = new int[4];
				animStepsDone = new int[4];
				animDeltas = new int[4];
				loopCounts = new int[4];
				animFinished = new boolean[4];
				reverseFlags = new boolean[4];
				animFinishRequested = new boolean[4];
				startValues = new int[4];
				endValues = new int[4];
				currentValues = new int[4];
				loadSplashImages(1024);
				loadSplashImages(3);
				imageX = screenWidth - splashImage.getWidth() - margin;
				imageY = margin;
				if ((moreGamesUrl = hostApp.getAppProperty(manifestKeys[1])) != null)
				{
					moreGamesUrl = moreGamesUrl.trim();
				}

				loadStringTable();
				setFlag(18, false, false);
				requestState(999, false);
				loading = true;
				randomGenerators = new Random[2];

				for (int index = 0; index < 2; index++)
				{
					randomGenerators[index] = new Random();
				}

				setSplashState(100);
				setProgress(4);
				setProgress(15);
				loadFonts();
				setProgress(20);
				loadResources();
				setProgress(40);
				// round the screen size up to whole 16 pixel tiles
				// Round up to 16 pixel tiles: width 130 gives 145 / 16 = 9, so 144 pixels and 9
				// columns.
				int roundedWidth = (screenWidth + 16 - 1) / 16 << 4;
				tiledScreenWidth = roundedWidth;
				screenColumns = roundedWidth / 16;
				int roundedHeight = (screenHeight + 16 - 1) / 16 << 4;
				tiledScreenHeight = roundedHeight;
				screenRows = roundedHeight / 16;
				opcodeFlags = (byte[]) readArray(openStream("/functions.bin", -1), 1, 1);
				setProgress(45);
				byte[] scripts = loadBytes("/scripts.bin", -1);
				setProgress(100);
				setSplashState(-1);
				resetScripts(false, true);
				scriptCode = scripts;
				scriptLength = scripts.length;
				scheduleSlot(0, true, 0, false);
				loading = false;
				if (currentState == 0 && requestedState <= 0)
				{
					requestState(999, false);
				}
				break;
			}
			case 1:
			{
				currentState = previousState;
				tryPause();
				break;
			}
			default:
			{
				if (!countdownActive && hintVisible)
				{
					setHintText(false);
				}

				frameCounter++;
				if (gameMenuPending)
				{
					openGameMenu(true);
				}

				if (restartRequested)
				{
					resetScripts(true, false);
					scheduleSlot(18, false, 0, false);
					restartRequested = false;
				}

				if (hintFlashPending)
				{
					flashSoftKey();
					hintFlashPending = false;
				}

				if (statusFlashPending)
				{
					flashSoftKey();
					statusFlashPending = false;
				}

				if (partyScreenRequested)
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

					partyOrder = new int[4];

					for (int index = 0; index < partyOrder.length; index++)
					{
						partyOrder[index] = index;
					}

					// order entries by descending value, ties by index
					int swapped;
					do
					{
						swapped = 0;

						// After a swap the index steps back one so the moved entry keeps bubbling;
						// higher value first, equal values by lower index.
						for (int index = 1; index < partyOrder.length; index++)
						{
							int previousValue = getObjectFlag(partyOrder[index - 1], 10);
							int value = getObjectFlag(partyOrder[index], 10);
							if (previousValue < value || previousValue == value
									&& partyOrder[index - 1] > partyOrder[index])
							{
								int swap = partyOrder[index];
								partyOrder[index] = partyOrder[index - 1];
								partyOrder[index - 1] = swap;
								if (index > 1)
								{
									index--;
								}

								swapped = 1;
							}
						}
					}
					while (swapped != 0);

					partyScreenRequested = false;
					loadStats();
					menuActive = true;
					resetKeys();
					menuClosed = false;
					menuExit = false;
					int loopTime = 50;
					partyScreenPage = 0;
					setCaption(getObjectFlag(partyOrder[partyScreenPage], 6), -1, true);
					partyScreenOpen = true;

					while (!menuClosed)
					{
						frameStartTime = System.currentTimeMillis();
						longGapExpected = false;
						updateGame(loopTime);
						repaintNow();
						loopTime = sleepFrame();
						int key = pressedKey;
						resetKeys();
						switch (key)
						{
						case 2:
							// Positions 0-3 are the ranked entries, 4 shows caption 367; both
							// directions wrap.
							if (++partyScreenPage > 4)
							{
								partyScreenPage = 0;
							}

							if (partyScreenPage == 4)
							{
								setCaption(367, -1, true);
								continue;
							}

							setCaption(getObjectFlag(partyOrder[partyScreenPage], 6), -1, true);
							continue;
						case 4:
							if (--partyScreenPage < 0)
							{
								partyScreenPage = 4;
							}

							if (partyScreenPage == 4)
							{
								setCaption(367, -1, true);
								continue;
							}

							setCaption(getObjectFlag(partyOrder[partyScreenPage], 6), -1, true);
							continue;
						// Any of these keys closes the ranking screen.
						case 9:
						case 10:
						case 11:
						case 14:
							menuClosed = true;
							menuExit = false;
							continue;
						default:
							continue;
						}
					}

					resetKeys();
					partyScreenOpen = false;
					partyScreenRequested = false;
					menuActive = false;

					for (int slot = 0; slot < slotStates.length; slot++)
					{
						restoreSlotState(slotStates[slot]);
					}

					currentSlot = savedSlot;
				}

				updateScripts(frameTime);
				tick(frameTime);
				break;
			}
			}

			repaintNow();
			long sleepStart = System.currentTimeMillis();
			int sleepTime;
			// The budget is 50 ms per frame plus carried slack; a 30 ms frame with no slack sleeps
			// 20 ms, and an overrun still sleeps 1 ms.
			if ((sleepTime = (int) (50L - sleepStart + frameStartTime + frameLag)) > 0)
			{
				throttleFrame(sleepTime);
			}
			else
			{
				throttleFrame(1);
			}

			long sleepEnd;
			int elapsed = (int) ((sleepEnd = System.currentTimeMillis()) - frameStartTime);
			// Slack is planned minus actual sleep, capped at 1000 ms above but not below.
			if ((frameLag = (int) (sleepTime - (sleepEnd - sleepStart))) > 1000)
			{
				frameLag = 1000;
			}

			frameTime = accumulateFrameTime(elapsed);
			updateState();
		}

		handleCommand(8);
		if (quitRequested)
		{
			hostApp.exitRequested();
		}
	}

	/**
	 * Called once the screen size is known; what depends on it is set up in state 0.
	 */
	private static void initDisplay()
	{
	}


	private static void requestState(int delay, boolean refresh)
	{
		requestedState = delay;
		if (refresh)
		{
			updateState();
		}
	}


  // Applies a pending state change and loads the resources the new state needs.
  private static void updateState() {
    // requestedState holds a requested state, with -1 meaning none. The request is consumed here and
    // the previous state is kept in previousState. The loading below runs only when the state
    // actually changes.
    if (requestedState >= 0) {
      previousState = currentState;
      currentState = requestedState;
      requestedState = -1;
      if (previousState != currentState) {
        writeSlotValue(31, currentState, false);
        needsRepaint = true;
        switch (currentState) {
          case 7:
            // battleLoaded is set on the first entry into state 7, so later entries skip the whole
            // load.
            if (battleLoaded)
              break;
            battleLoaded = true;
            setSplashState(100);
            setProgress(20);
            tickerDeadline = -1L;
            sceneTheme = mapTheme + 1;
            clearBuffers();
            setProgress(23);
            battleSlot = currentSlot;
            drawOriginY = 0;
            drawOriginX = 0;
            // This switches on mapTheme, since sceneTheme was just set to mapTheme + 1.
            // The overrides pick the last or second-to-last index of the eight-entry colour
            // tables.
            switch (sceneTheme - 1) {
              case 0:
                edgeImageSet = 1;
                break;
              case 2:
                edgeImageSet = 0;
                if (scriptVars[80] == 10) {
                  backdropImage = loadImage("/g.bin", 2, 0, 0);
                  sceneTheme = gridLineColors.length - 1;
                }
                break;
              default:
                edgeImageSet = 0;
                if (activeMap == 3 || activeMap == 32) {
                  sceneTheme = gridLineColors.length - 2;
                  edgeImageSet = 2;
                }
                break;
            }
            setProgress(27);
            loadStats();
            setProgress(35);
            // edgeImageSet picks the two images taken from "/b.bin" (index edgeImageSet and edgeImageSet +
            // 3). starImage is loaded only when it is 0.
            if (edgeImageSet == 0)
              starImage = loadImage("/g.bin", 1, 0, 0);
            groundTileImage = loadImage("/b.bin", edgeImageSet, 0, 0);
            bandedEdgeImage = loadImage("/b.bin", (edgeImageSet + 3), 0, 0);
            setProgress(45);
            // A 240-pixel width gives 320. Integer division truncates, so 176 gives 234.
            focalLength = 4 * screenWidth / 3;
            layerDepths = new int[] {2048, 1536, 256, 128};
            layerKinds = new byte[] {1, 2, 3, 4};
            sceneCameraX = 0;
            sceneCameraHeight = 0;
            layerScrollX = new int[layerDepths.length];
            layerGroundY = new int[layerDepths.length];
            sceneCenterX = screenWidth >> 1;
            // This quarter-height value lasts only through the animation calls below; horizonY is
            // set to an eighth of the height afterwards.
            horizonY = screenHeight >> 2;
            setProgress(55);
            if (starImage != null) {
              // There is one particle per 8 pixels of width, and none when the width is under 8.
              starField = new int[screenWidth >> 3];
              // Packs a random x offset in the low bits and a random y position in the high 16 bits.
              for (int p = 0; p < starField.length; p++)
                starField[p] = 256 + randomInt(1180) + (randomInt(screenWidth << 1) << 16);
            }
            startAnimation(1, 350, 3072, 5000, 0, 1, false);
            // Screens wider than tall get the shorter 600/200 pair.
            int from = (screenWidth > screenHeight) ? 600 : 900;
            int to = (screenWidth > screenHeight) ? 200 : 300;
            startAnimation(2, from, to, 5000, 0, 1, false);
            setCameraX(350);
            setCameraHeight(from);
            horizonY = screenHeight >> 3;
            drawnFlags = new boolean[entityHandles.length];
            setProgress(60);
            heroMarkerSlot = registerSlot(scriptVars[52] = (short) addObject(18, null, -100, -100), true);
            targetMarkerSlot = registerSlot(scriptVars[53] = (short) addObject(19, null, -100, -100), true);
            setProgress(70);
            // depthOrder starts in identity order 0..count-1, and healthChanges reserves three ints
            // per entry.
            int count = scriptVars[44] + scriptVars[45];
            healthChanges = new int[count * 3];
            depthOrder = new int[count];
            int k;
            for (k = 0; k < count; k++)
              depthOrder[k] = k;
            // -1 marks a slot with no source entry. The loop below fills in the slots that receive
            // a new object.
            for (k = 0; k < entityParents.length; k++)
              entityParents[k] = -1;
            // Sorts neighbouring slots by their packed position, restarting after each swap.
            k = -1;
            // Neighbouring entries are swapped when the first value is lower but its position is
            // later, comparing the high byte first and the low byte second. After a swap, k is set
            // to -1 so the loop's k++ restarts the scan at 0. The sort ends only after a full pass
            // with no swap.
            for (k++; k < (scriptVars[41] - 1); k++) {
              int handle = entityHandles[k];
              int nextHandle = entityHandles[k + 1];
              int kind = cellInfo[k] >> 8;
              int column = cellInfo[k] & 0xFF;
              int nextKind = cellInfo[k + 1] >> 8;
              int nextColumn = cellInfo[k + 1] & 0xFF;
              if (handle < nextHandle && ((kind == nextKind && column > nextColumn) || kind > nextKind)) {
                cellInfo[k] = -1;
                cellInfo[k + 1] = -1;
                placeCell(k, nextColumn, nextKind);
                placeCell(k + 1, column, kind);
                k = -1;
              }
            }
            // Entries from scriptVars[41] up to scriptVars[43] are placed in sequence with second coordinate
            // 2. Each one whose flag 11 is not positive gets a new object. entityParents maps that
            // object's slot back to k, and scriptVars[45] drops by one per object.
            for (k = scriptVars[41]; k < scriptVars[43]; k++) {
              placeCell(k, k - scriptVars[41], 2);
              int handle = entityHandles[k];
              if (getObjectFlag(handle, 11) <= 0) {
                int obj = addObject(12, null, getObjectValue(handle, 4), getObjectValue(handle, 5) - getObjectValue(handle, 9));
                entityParents[registerSlot(obj, true)] = k;
                scriptVars[45]--;
              }
            }
            setProgress(77);
            scriptVars[38] = -1;
            scriptVars[37] = -1;
            scriptVars[35] = -1;
            scriptVars[34] = -1;
            currentAction = -1;
            menuOptions = new int[4];
            setProgress(97);
            setProgress(100);
            setSplashState(-1);
            throttleFrame(150);
            break;
          case 6:
            // unloadBattle runs only when moving from state 7 to state 6.
            if (previousState != 7)
              break;
            setSplashState(100);
            setProgress(5);
            unloadBattle();
            setProgress(25);
            setProgress(60);
            setProgress(progressValue + 10);
            setProgress(98);
            setProgress(100);
            throttleFrame(150);
            setSplashState(-1);
            break;
        }
      }
    }
  }


  private static int accumulateFrameTime(int elapsed) {
    if (elapsed == -1)
      elapsed = (int)(System.currentTimeMillis() - frameStartTime);
    // A gap over one second sets bit 0x4 of pauseFlags, except once longGapExpected is set.
    boolean longGap = (elapsed > 1000);
    if (longGapExpected)
      longGap = false;
    if (longGap)
      pauseFlags |= 0x4;
    elapsedMillis += elapsed;
    elapsedAccum += elapsed;
    // After a pause the caller gets a fixed 50 ms instead of the measured gap, though both timers
    // have already taken the full gap.
    if (tryPause())
      elapsed = 50;
    return elapsed;
  }


  // Sleeps for a scaled time and recalibrates the scale from the time actually slept.
  private static int throttleFrame(int millis) {
    long start = System.currentTimeMillis();
    // sleepScale is fixed point, with 1024 meaning 1.0. With millis 150 and sleepScale 1024
    // the sleep is 151 ms; with sleepScale 512 it is 76 ms. The +1 keeps the sleep above zero.
    int sleepTime = (millis * sleepScale >> 10) + 1;
    try {
      Thread.sleep(sleepTime);
    } catch (Exception ignored) {}
    millis = (int)(System.currentTimeMillis() - start);
    if (millis > 0) {
      // The scale is recalibrated only when the request exceeded clockGranularity and the measured sleep
      // exceeded twice clockGranularity, so short sleeps do not skew it. For example, requesting 151 ms
      // and sleeping 302 ms sets sleepScale to 151 * 1024 / 302 = 512.
      if (sleepTime > clockGranularity && millis > clockGranularity << 1)
        sleepScale = sleepTime * 1024 / millis;
    } else {
      // If the clock shows no elapsed time, the requested duration is returned instead of 0.
      millis = sleepTime;
    }
    return millis;
  }


  private static void showScreen(int screen) {
    // longGapExpected is set on every call, including when loading causes an early return.
    longGapExpected = true;
    if (loading)
      return;
    if (screen == -1) {
      pendingImage = null;
      return;
    }
    // Only 2 shows an image (splashImage). Any other value clears it, and paint then draws the
    // normal screen.
    pendingImage = (screen == 2) ? splashImage : null;
    if (pendingImage != null)
      repaintNow();
    throttleFrame(1);
  }


  public final void paint(Graphics g) {
    // Paints are dropped while paintsBlocked is true. repaintNow clears it only around its own
    // repaint and serviceRepaints, so once paintsBlocked has been set the screen is drawn only
    // through that path.
    if (paintsBlocked)
      return;
    painting = true;
    canvasGraphics = g;
    // The incoming clip is saved before setClipRect widens it to the full screen.
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
    setClipRect(g, 0, 0, screenWidth, screenHeight);
    if (pendingImage != null) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      canvasGraphics.drawImage(pendingImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    } else {
      paintScreen();
      if (currentState == 2) {
        int scrolled, columnRow, column, highlightWidth, highlightX;
        switch (gameState) {
          case 0:
            if (itemLabels != null) {
              Graphics graphics = canvasGraphics;
              if (menuFlags != 3 && titleBackgroundShown)
                drawTitleBackground(graphics);
              if (menuFlags != 3) {
                if (textBuffer != null) {
                  drawTiledFrame(graphics, 1, 12, panelX, panelY, panelWidth, captionBarHeight);
                  fontColors[0] = menuTextColor;
                  drawLayout(panelX, panelY + 2, 16711935, 1, textBuffer, textLayout, null);
                }
                drawTiledFrame(graphics, 0, 3, panelX, panelY + captionBarHeight - 1, panelWidth, panelHeight - captionBarHeight + 1);
                scrolled = 1;
                // pageTop is the first visible row, pageSize the number of visible rows, and
                // itemCount the total number of rows.
                if (menuFlags != 1 && focusedItem > pageSize + pageTop - 1)
                  pageTop = focusedItem - (pageSize - 1);
                // Scroll until the focused row lies inside the visible rows.
                while (scrolled != 0) {
                  scrolled = 0;
                  if (focusedRow >= pageTop + pageSize) {
                    pageTop++;
                    scrolled = 1;
                  } else if (focusedRow < pageTop) {
                    pageTop--;
                    scrolled = 1;
                  }
                }
                columnRow = 0;
                column = 0;
                highlightX = panelX + (compactMode ? 16 : 5);
                highlightWidth = panelWidth - (compactMode ? 32 : 11);
                // In the column layout (menuFlags 1) every row is visited. Rows outside the
                // visible window are skipped only after their column position has been advanced.
                int firstRow = (menuFlags == 1) ? 0 : pageTop;
                int endRow = (menuFlags == 1) ? itemCount : (pageTop + pageSize);
                int row;
                for (row = firstRow; row < endRow; row++) {
                  if (row > itemCount - 1)
                    break;
                  int textX, rowY;
                  if (menuFlags != 1) {
                    textX = panelX + 11 + (compactMode ? 8 : 0);
                    rowY = panelY + (row - pageTop) * cellStride + 4 + captionBarHeight;
                    if (itemKinds[row] != 1 && itemKinds[row] != 2 && itemKinds[row] != 4) {
                      if (itemSizes[row] <= itemWidth) {
                        textOffset = itemWidth - itemSizes[row] >> 1;
                      } else {
                        textOffset = 0;
                      }
                    } else {
                      if (fullTextWidth > itemWidth) {
                        maxTextWidth -= fullTextWidth - itemWidth;
                        fullTextWidth = itemWidth;
                      }
                      int centerOffset = itemWidth - fullTextWidth >> 1;
                      textOffset = centerOffset + ((itemSizes[row] < maxTextWidth) ? (maxTextWidth - itemSizes[row]) : 0);
                    }
                  } else {
                    // This is the column width after borders. For example, panelWidth 200 with no
                    // side arrows and two columns gives (200 - 8) / 2 = 96.
                    int columnWidth = (panelWidth - 4 - 4 - (compactMode ? 16 : 0)) / columnCount;
                    textOffset = columnWidth - itemSizes[row] >> 1;
                    if (columnCount == 1 && itemSizes[row] > itemWidth)
                      textOffset = 0;
                    textX = panelX + 2 + columnWidth * column + 2;
                    rowY = panelY + (columnRow - pageTop) * cellStride + 4 + captionBarHeight;
                    highlightX = panelX + 2 + columnWidth * column + (columnWidth - itemWidth >> 1);
                    highlightWidth = itemWidth + 4;
                  }
                  // Rows with a control (types 1, 2 and 4) are clipped iconWidth pixels narrower
                  // than plain rows, leaving room for the control.
                  if (itemKinds[row] == 0) {
                    setClipAndSave(graphics, textX + textOffset - 1, rowY, itemWidth + 2, cellStride);
                  } else {
                    setClipAndSave(graphics, textX + textOffset - 1, rowY, itemWidth - iconWidth + 2, cellStride);
                  }
                  int visibleWidth = itemWidth;
                  if (itemKinds[row] != 0)
                    visibleWidth = (itemSizes[row] > maxTextWidth) ? maxTextWidth : itemSizes[row];
                  // Text wider than its cell scrolls back and forth on the selected row.
                  if (row == focusedItem && itemSizes[row] - visibleWidth > 2)
                    if ((labelScrollDir != -1 || visibleWidth - labelScrollX >= itemSizes[row]) && (labelScrollDir != 1 || labelScrollX >= 0)) {
                      labelScrollDir = -labelScrollDir;
                      labelScrollPause = 20;
                    } else if (labelScrollPause == 0) {
                      labelScrollX += labelScrollDir;
                    } else {
                      labelScrollPause--;
                    }
                  if (menuFlags == 1) {
                    int drawnRow = columnRow;
                    if (columnRow < gridRowCount - 1 && itemCount - row > columnCount - column) {
                      columnRow++;
                    } else {
                      columnRow = 0;
                      column++;
                    }
                    if (drawnRow < pageTop || drawnRow >= pageTop + pageSize)
                      continue;
                  }
                  int fill = 0;
                  // -1 in itemColors selects the default colour.
                  int color = (itemColors[row] != -1) ? itemColors[row] : -9852928;
                  if (!itemDisabled[row]) {
                    color = (row == focusedItem) ? blendColor(-10240, -37632, blinkPhase) : color;
                  } else {
                    color = (row == focusedItem) ? blendColor(-15846620, -11506597, blinkPhase) : -11506597;
                  }
                  fontColors[0] = color;
                  if (row == focusedItem) {
                    graphics.setColor(-14934265);
                    setClipAndSave(graphics, highlightX - 1, rowY, highlightWidth + 2, cellStride);
                    graphics.fillRect(highlightX - 1, rowY, highlightWidth + 2, cellStride);
                  }
                  if (itemKinds[row] == 0) {
                    setClipAndSave(graphics, textX + textOffset, rowY, itemWidth, cellStride);
                  } else {
                    setClipAndSave(graphics, textX + textOffset, rowY, itemWidth - iconWidth, cellStride);
                  }
                  int controlX;
                  if (blinkOn || row != focusedItem)
                    drawText(0, itemLabels[row], 0, itemLabels[row].length, textX + textOffset + ((row == focusedItem) ? labelScrollX : 0), rowY + (cellStride - lineHeight >> 1));
                  if (itemKinds[row] == 0)
                    continue;
                  int labelWidth = (itemSizes[row] > maxTextWidth) ? maxTextWidth : itemSizes[row];
                  switch (itemKinds[row]) {
                    case 1:
                      // Check box, ticked when the value is 1.
                      controlX = textX + textOffset + labelWidth + 4;
                      // Only the value 1 counts as ticked.
                      fill = (itemValues[row] == 1) ? 1 : 0;
                      int markWidth = charWidth(0, tickMark[0], false);
                      // This centres the 12-pixel box on the font height; for example, ascent 10
                      // and descent 4 give an offset of 1.
                      int checkTop = rowY + 1 + ((getFontAscent(0) + getFontDescent(0)) - 12 >> 1);
                      setClipAndSave(graphics, controlX, checkTop, 13, 13);
                      graphics.setColor(-16777216);
                      graphics.drawRect(controlX + 1, checkTop + 1, 11, 11);
                      graphics.setColor(color);
                      graphics.drawRect(controlX, checkTop, 11, 11);
                      if (fill != 0) {
                        fontColors[0] = color;
                        drawText(0, tickMark, 0, 1, controlX + (12 - markWidth >> 1), checkTop - 2);
                      }
                      continue;
                    case 2:
                      // Slider; the maximum value is kept in the high 16 bits.
                      controlX = textX + textOffset + labelWidth + 4;
                      // The fill is measured out of 32 pixels; value 5 with maximum 10 gives 16.
                      fill = itemValues[row] * 32 / (itemRanges[row] >> 16);
                      int barTop = rowY + 1 + ((getFontAscent(0) + getFontDescent(0)) - 11 >> 1);
                      setClipAndSave(graphics, controlX, barTop, 37, 12);
                      graphics.setColor(-16777216);
                      graphics.drawRect(controlX + 1, barTop + 1, 35, 10);
                      graphics.fillRect(controlX + 3, barTop + 3, fill, 8);
                      graphics.setColor(color);
                      graphics.drawRect(controlX, barTop, 35, 10);
                      graphics.fillRect(controlX + 2, barTop + 2, fill, 7);
                      continue;
                    case 4:
                      // The image is a horizontal strip of square frames as wide as the image is
                      // tall. Value v shows frame v + 1, so -1 shows the first frame and anything
                      // lower draws nothing.
                      if (itemValues[row] < -1)
                        continue;
                      graphics.setClip(textX + textOffset + labelWidth + 4, rowY + 2, itemIconImage.getHeight(), itemIconImage.getHeight());
                      graphics.drawImage(itemIconImage, textX + textOffset + labelWidth + 4 - (itemValues[row] + 1) * itemIconImage.getHeight(), rowY + 2, Graphics.TOP | Graphics.LEFT);
                      if (row == focusedItem)
                        graphics.drawImage(itemIconImage, textX + textOffset + labelWidth + 4 - (itemValues[row] + 1) * itemIconImage.getHeight(), rowY + 2, Graphics.TOP | Graphics.LEFT);
                      continue;
                  }
                } 
                if (compactMode)
                  if (menuFlags != 3)
                    drawScrollBar(graphics, (focusedItem != 0), (focusedItem < itemCount - 1), 100 * pageSize / itemCount, 100 * focusedItem / (itemCount - 1), false, false);  
              } else {
                drawTextBox();
                // Both soft-key boxes take the width of the wider label plus 16.
                int keyWidth = max(itemSizes[0], itemSizes[1]) + 16;
                int keyTop = screenHeight - cellStride;
                fontColors[0] = -9852928;
                drawTiledFrame(graphics, 0, 13, -8, keyTop - 1, keyWidth + 8, cellStride + 2);
                if (blinkOn || 0 != focusedItem)
                  drawText(0, itemLabels[0], 0, itemLabels[0].length, keyWidth - itemSizes[0] >> 1, keyTop + (cellStride - lineHeight >> 1) + 1);
                drawTiledFrame(graphics, 0, 14, screenWidth - keyWidth, keyTop - 1, keyWidth + 8, cellStride + 2);
                if (blinkOn || 1 != focusedItem)
                  drawText(0, itemLabels[1], 0, itemLabels[1].length, screenWidth - keyWidth + (keyWidth - itemSizes[1] >> 1), keyTop + (cellStride - lineHeight >> 1) + 1);
              } 
              if (statusVisible || statusFlashPending)
                drawStatusBubble();
              if (hintBubbleEnabled || hintFlashPending)
                drawHintBubble();
              setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
            } 
            break;
          case 1:
            drawTextBox();
            break;
        }
      }
    }
    canvasGraphics = null;
    painting = false;
  }


  private static void repaintNow() {
    // serviceRepaints waits for paint to finish, so this returns early while paint is running
    // (painting) rather than being entered from inside a paint.
    if (painting)
      return;
    paintsBlocked = false;
    activeCanvas.repaint();
    activeCanvas.serviceRepaints();
    paintsBlocked = true;
  }


  public final void sizeChanged(int width, int height) {}


  protected final void pointerPressed(int x, int y) {}


  public final void keyPressed(int key) {
    keyWasPressed = true;
    // rawKey and pressedKey keep the last press after keyReleased clears keyCode and
    // gameKey; only resetKeys clears them.
    rawKey = keyCode = key;
    // 49 to 57 are Canvas.KEY_NUM1 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND.
    switch (key) {
      case -7:
        gameKey = 11;
        break;
      case -6:
        gameKey = 10;
        break;
      case KEY_NUM1:
        gameKey = 5;
        break;
      case KEY_NUM3:
        gameKey = 6;
        break;
      case KEY_NUM7:
        gameKey = 7;
        break;
      case KEY_NUM9:
        gameKey = 8;
        break;
      case KEY_STAR:
        gameKey = 12;
        break;
      case KEY_POUND:
        gameKey = 13;
        break;
      case KEY_NUM6:
        gameKey = 2;
        break;
      case KEY_NUM4:
        gameKey = 4;
        break;
      case KEY_NUM8:
        gameKey = 3;
        break;
      case KEY_NUM5:
        gameKey = 9;
        break;
      case KEY_NUM2:
        gameKey = 1;
        break;
      default:
        try {
          // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE. They map to
          // the same codes as keys 2, 4, 6, 8 and 5, and any other action gives 17.
          switch (activeCanvas.getGameAction(key)) {
            case DOWN:
              gameKey = 3;
              break;
            case LEFT:
              gameKey = 4;
              break;
            case RIGHT:
              gameKey = 2;
              break;
            case UP:
              gameKey = 1;
              break;
            case FIRE:
              gameKey = 9;
              break;
            default:
              gameKey = 17;
              break;
          }
        } catch (Exception ignored) {}
        break;
    }
    // Code 10 requests the menu and saves records in state 6, or in state 7 before selectingTarget is
    // set.
    if ((pressedKey = gameKey) == 10 && (currentState == 6 || (currentState == 7 && !selectingTarget))) {
      statusFlashPending = true;
      openGameMenu(false);
    }
    if (pressedKey == 11 && currentState == 6)
      if (hintVisible) {
        hintFlashPending = true;
      } else if (transitionMode == 0 || transitionMode == 1 || animFinished[3]) {
        if (transitionMode == 3 && !countdownActive)
          partyScreenRequested = true;
      }
  }


  public final void keyReleased(int key) {
    gameKey = 0;
    // -9999 marks that no key is held, matching resetKeys.
    keyCode = -9999;
  }


  private static void resetKeys() {
    pressedKey = gameKey = 0;
    rawKey = keyCode = -9999;
    keyWasPressed = false;
  }


  protected final void pointerReleased(int x, int y) {}


  protected final void pointerDragged(int x, int y) {}
}
