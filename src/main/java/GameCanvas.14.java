import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    
    private static int gameState;
    private static int nextGameState;
    private static int frameCounter;
    private static int levelIndex;
    private static int tickCount;
    private static short[] gridData;
    private static int[] paletteColors = {11111514, 5986379, 12156490, 7176485, 12097099, 8680525, 9406560, 7774124, 10448960};
    private static boolean[] flagStates;
    private static int loadedImageMask;
    private static int[] keyMap = new int[4];
    private static int[] eventQueue = new int[30];
    private static int eventCount;
    private static int[] timerValues = new int[12];
    private static int[] scratchBuffer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int pendingAction = -1;
    private static int pendingTarget = -1;
    private static int pendingParam = -1;
    private static int actionTimer = 0;
    private static int pauseCounter = 0;
    private static int animFrame = 0;
    private static int lastKeyCode = -1;
    private static long startTime;
    private static byte[] saveFlags;
    private static Graphics graphics;
    private static byte[][][] levelLayers;
    
    // Menu box geometry
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static int lineHeight;
    private static int pageLine;
    private static Image menuImage;
    private static Image iconImage;
    private static int[] textLines;
    private static int textScroll;
    private static boolean layoutDirty = true;
    private static long lastSliderStep;
    private static int[] listOffsets;
    private static int scrollAnimPos;
    private static int scrollAnimTarget;
    private static int scrollAnimStep;
    private static int[][] menuGrid;
    private static int[] rowLengths;
    private static int titleHeight;
    private static int rowHeight;
    private static boolean hasScrollbar;
    private static int itemWidth;
    private static int itemContentWidth;
    private static int controlWidth;
    private static int labelWidth;
    private static int[] labelWidths;
    private static int[] controlWidths;
    private static int rowCount;
    private static int menuMaxHeight = -1;
    private static boolean bottomMenu = false;
    private static int savedLanguage = -1;
    private static boolean menuShown = false;
    private static Image logoImage;
    private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    
    // Number of languages in the string table
    private static int languageCount;
    
    // Active Language Index
    private static int language;
    
    // String Table (loaded from t.bin)
    private static char[][] textTable;
    
    private static int dialogState;
    
    private static char[] pageText;
    
    // Menu Items Data
    private static char[][] itemLabels;
    private static short[] itemIds;
    private static boolean[] itemDisabled;
    private static int[] itemColors;
    private static byte[] itemKinds;
    private static short[] itemStates;
    private static int[] itemRanges;
    private static int[] itemActions;
    
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int rowsPerColumn;
    
    // Layout Configuration
    private static int pageSize;
    private static int pageTop;
    private static int flags;
    private static int columnCount;
    
    // Flow Control
    private static boolean active;
    private static boolean battleEnded;
    
    // State Return Values
    private static int result;
    private static boolean exitFlag;
    
    private static int lastTurn;
    private static int cancelKey;
    
    private static int selectedRow;
    private static int pendingState;
    
    private static boolean textWrap;
    
    private static ByteArrayOutputStream os;
    private static RecordStore recordStore;
    private static volatile boolean frameReady;
    private static long frameStartTime;
    private static int frameLag;
    private static int screenWidth;
    private static int screenHeight;
    
    // Input State
    private static volatile int gameKey;
    private static volatile int frameState;
    
    /**
     * Loads the string table from /t.bin into textTable and picks the language.
     */
    private static void loadStringTable() {
        InputStream is = openStream("/t.bin", 0);
        try {
            // Counts are little-endian 16-bit values: low byte first.
            int externalCount = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            textTable = new char[externalCount][];
            
            int charTotal = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
            
            // Character ranges: first byte, range length, base character
            int count = is.read() * 3;
            int[] prefixes = new int[count];
            for (int i = 0; i < count; i += 3) {
                prefixes[i] = is.read() & 0xFF;
                prefixes[i + 1] = is.read() & 0xFF;
                prefixes[i + 2] = (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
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
                    // tokenIdx trails the loop by one range, so on a break it still holds the
                    // start of the matching triple. Example: a range (10, 5, 1040) turns byte 12
                    // into char 1042.
                    int tokenIdx = 0;
                    for (int j = 0; j < prefixes.length; j += 3) {
                        if (b >= prefixes[j] && b < prefixes[j] + prefixes[j + 1]) {
                            break;
                        }
                        tokenIdx = j + 3;
                    }
                    buffer[idx++] = (char)(b - prefixes[tokenIdx] + prefixes[tokenIdx + 2]);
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
            language = 0;
            setLanguage(0);
            return;
        }
        
        // Multi-language case: check the saved configuration
        loadConfig();
        language = savedLanguage;
        
        // Validate saved language index
        if (language < 0 || language > languageCount) {
            language = -1;
        }
        
        // The setting may be "ASK" to prompt, "LOC" to follow the device locale, or a digit
        // picking the language directly.
        String multiLang = String.valueOf(readSetting("multilang")).toUpperCase();
        
        // If setting is empty and we have no saved language, default to "ASK"
        if (multiLang.length() == 0 && language == -1) {
            multiLang = "ASK";
        }
        
        // If set to ASK, reset language to -1 to trigger prompt
        if (multiLang.compareTo("ASK") == 0) {
            language = -1;
            return;
        }

        // If no language saved, auto-detect from setting
        if (language == -1) {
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
                            language = i;
                        }
                    }
                }
            } else {
                // Numeric specification (0, 1, etc.)
                try {
                    // A digit character gives its value, e.g. "1" gives 1. An empty setting throws
                    // and is caught as -1.
                    language = multiLang.charAt(0) - 48;
                    if (language < 0 || language > languageCount) {
                        language = -1;
                    }
                } catch (Exception e) {
                    language = -1;
                }
            }
        }
        
        // Apply the selected language
        if (language != -1) {
            setLanguage(language);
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
        int entryIndex = language;
        
        // "FILE" marks an entry that differs per language
        if (String.valueOf(textTable[(sheetOffset * (languageCount + 1)) + 2 + languageCount]).compareTo("FILE") == 0) {
            return textTable[(2 + (sheetOffset * (languageCount + 1))) + entryIndex + 1 + languageCount];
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
        int langIndex = language;
        
        if (String.valueOf(textTable[(sheetOffset * (languageCount + 1)) + 2 + languageCount]).compareTo("FILE") == 0) {
            return -1;
        }
        // The first character of the per-language entry is read as a digit.
        return textTable[(2 + (sheetOffset * (languageCount + 1))) + langIndex + 1 + languageCount][0] - 48;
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
        
        language = index;

        // Reopens the string file with index + 2 as its second argument. savedLanguage then
        // records the choice for the stored configuration.
        readStringTable(openStream("/t.bin", index + 2));
        
        savedLanguage = language;
        
        // Reload localized resources
        if (logoImage != null) {
            logoImage = loadImage(String.valueOf(getLanguageEntry(0)), getLanguageCode(0), 0, 0);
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
        itemIds = new short[32];
        itemKinds = new byte[32];
        itemStates = new short[32];
        itemRanges = new int[32];
        itemActions = new int[32];
        menuDepth = -1;
        itemDisabled = new boolean[32];
        itemColors = new int[32];
        selectedItem = -1;
        itemCount = 0;
        flags = menuFlags;
        columnCount = 1;
        
        textWrap = true;
        cancelKey = 11;
        lineHeight = getSlotWidth(0) + getSlotHeight(0);
        // -1 marks the box size as not yet computed.
        boxHeight = -1;
        boxWidth = -1;
    }
    
    private static void addTextItem(char[] text) {
        setMessage(text, 0, flags);
    }
    
    private static void addItem(int id, char[] text, boolean makeDefault) {
        itemIds[itemCount] = (short)id;
        // -1 in itemActions means the item is not bound to a flag or slot value.
        itemActions[itemCount] = -1;
        itemLabels[itemCount] = text;
        itemColors[itemCount] = -1;
        
        // If several items ask to be the default, the last one added wins.
        if(makeDefault) {
            selectedItem = itemCount;
        }
        itemCount++;
    }
    
    private static void setItemValue(int id, int value) {
        // Every item with this id is updated, not just the first.
        for(int i = 0; i < itemCount; i++) {
            if(itemIds[i] == id) {
                itemColors[i] = value;
            }
        }
    }
    
    private static int runMenu(int selectedId) {
        // Init state
        active = true;
        exitFlag = false;
        rowsPerColumn = itemCount;
        menuShown = true;
        // Load dynamic image resources
        if(menuImage == null) { loadImages(64); }
        if(flags == 6) { loadImages(128); }
        
        // Popup lists (flags 6) get 3 extra pixels per row. With lineHeight 12 a row is 14 pixels,
        // or 17 in a popup.
        rowHeight = lineHeight + ((flags == 6) ? 3 : 0) + 2;
        
        if(flags != 3) {
            layoutDirty = true;
            bottomMenu = false;
            
            layoutSidebar();
            
            if(textLines != null && textLines[0] > 1) {
                titleHeight *= textLines[0];
                boxHeight += titleHeight - 1;
            }
            
            // Margin is 6 pixels per side, or 2 for the grid menu (flags 1). With screenWidth 176
            // the box is 164 wide at boxX 6. The minus binds before the shift, so boxX is
            // (screenWidth - boxWidth) / 2.
            boxWidth = screenWidth - (((flags != 1) ? 6 : 2) << 1);
            boxX = screenWidth - boxWidth >> 1;
            
            // 0: bottom list, 6: popup list
            if(flags == 0 || flags == 6) {
                bottomMenu = (flags == 0);
                
                int viewH;
                if(flags == 6) {
                    // Restrict height to 1/4 screen
                    viewH = screenHeight / 4;
                } else {
                    viewH = screenHeight - 8 - titleHeight - computeBarEnd();
                }
                
                pageSize = clampCount(viewH / rowHeight, itemCount);
                
                // Enable scrollbar if content too long
                hasScrollbar = pageSize < itemCount;
                
                itemWidth = boxWidth - 2 - 22 - (hasScrollbar ? 16 : 0);
                // With pageSize 5, rowHeight 14 and titleHeight 10 the box is 70 + 8 + 10 = 88
                // pixels high.
                boxHeight = (pageSize * rowHeight) + 8 + titleHeight;
                if(flags == 6) {
                    // Bottom anchored popup
                    boxY = screenHeight - boxHeight - 2;
                    boxWidth = screenWidth - 4;
                    boxX = screenWidth - boxWidth >> 1;
                } else {
                    // Centers the box in the area below computeBarEnd(). The subtraction happens
                    // before the shift.
                    boxY = (screenHeight - boxHeight - computeBarEnd() >> 1) + computeBarEnd();
                }
            }
        }
        
        // Measure item labels and controls
        labelWidths = new int[itemCount];
        controlWidths = new int[itemCount];
        controlWidth = 0;
        labelWidth = 0;
        
        for(int i = 0; i < itemCount; i++) {
            labelWidths[i] = measureWidth(0, itemLabels[i], 0, itemLabels[i].length);
            controlWidths[i] = 0;
            
            // Kind 1 is a checkbox, kinds 2 and 3 are sliders. Only kinds 1, 2 and 4 reserve label
            // and control width. controlWidth ends as the widest control.
            if(itemKinds[i] == 1 || itemKinds[i] == 2 || itemKinds[i] == 4) {
                if(labelWidths[i] > labelWidth) {
                    labelWidth = labelWidths[i];
                }
                if(itemKinds[i] == 1 && controlWidth < 12) {
                    controlWidth = 12;
                    controlWidths[i] = 12;
                }
                if(itemKinds[i] == 2 && controlWidth < 36) {
                    controlWidth = 36;
                    controlWidths[i] = 36;
                }
                if(itemKinds[i] == 4 && controlWidth < iconImage.getHeight()) {
                    controlWidth = 18;
                    controlWidths[i] = 18;
                }
            }
        }
        
        itemContentWidth = controlWidth + labelWidth;
        
        scrollAnimTarget = -1;
        scrollAnimPos = 0;
        scrollAnimStep = 20;
        
        if(flags != 0 && flags != 6) {
            if(flags == 1) {
                if(menuMaxHeight == -1) {
                    computeSplitY(-1);
                }
                itemWidth = 0;
                for(int i = 0; i < itemCount; i++) {
                    if(labelWidths[i] > itemWidth) { itemWidth = labelWidths[i]; }
                }
                
                boolean applyScrollbar = true;
                hasScrollbar = false;
                int passes = 0;
                
                // At most two passes. The first assumes no scrollbar; if the rows then exceed the
                // page, columns are recomputed with 16 pixels less width.
                while(applyScrollbar) {
                    passes++;
                    
                    // Each column needs itemWidth plus 6 pixels. With boxWidth 172 and itemWidth
                    // 40, (172 - 4) / 46 gives 3 columns.
                    columnCount = (boxWidth - 4 - (hasScrollbar ? 16 : 0)) / (2 + itemWidth + 2 + 2);
                    if(columnCount == 0) { columnCount = 1; }
                    
                    rowCount = itemCount / columnCount + clampCount(itemCount % columnCount, 1);
                    rowsPerColumn = rowCount;
                    
                    pageSize = clampCount((menuMaxHeight - titleHeight) / rowHeight, rowCount);
                    if(pageSize < 1) {
                        computeSplitY(-1);
                    }
                    if(pageSize > itemCount) {
                        pageSize = itemCount;
                    }
                    if(pageSize < 1) { pageSize = 1; }
                    
                    if(pageSize < rowCount) {
                        hasScrollbar = true;
                        applyScrollbar = true;
                    } else {
                        hasScrollbar = false;
                        applyScrollbar = false;
                    }
                    
                    if(passes > 1) { applyScrollbar = false; }
                }
                if(columnCount == 1) {
                    itemWidth = boxWidth - 22 - 2 - (hasScrollbar ? 16 : 0);
                }
                
                // Build the item grid, filled column by column
                int rows = rowCount;
                int columns = columnCount;
                int col = 0;
                int row = 0;
                menuGrid = new int[columns][rows];
                rowLengths = new int[rows];
                for(int i = 0; i < rows; i++) {
                    rowLengths[i] = 0;
                    for(int j = 0; j < columns; j++) {
                        menuGrid[j][i] = -1;
                    }
                }
                for(int i = 0; i < itemCount; i++) {
                    menuGrid[col][row] = i;
                    rowLengths[row]++;
                    
                    // Items fill each column top to bottom. A new column starts when the rows run
                    // out, or when the remaining items only just cover the remaining columns, so
                    // every column gets at least one item. With 7 items, 3 columns and 3 rows, the
                    // columns hold items 0-2, 3-5 and 6, and rowLengths becomes 3, 2, 2.
                    if(row < rows - 1 && itemCount - i > columns - col) {
                        row++;
                    } else {
                        row = 0;
                        col++;
                    }
                }
                
                boxHeight = (pageSize * rowHeight) + 8 + titleHeight;
                boxY = screenHeight - boxHeight - 2;
            }
        } else {
            columnCount = 1;
            listOffsets = new int[2];
        }
        
        int selectedIndex = -1;
        // Scanning downward leaves the lowest index whose id equals selectedId. That item is the
        // target of keys 11 and 14, and its id decides exitFlag.
        for(int i = itemCount - 1; i >= 0; i--) {
            if(itemIds[i] == selectedId) {
                selectedIndex = i;
            }
        }
        
        // An empty menu returns -1 without entering the loop.
        if(itemCount <= 0) {
            active = false;
            return -1;
        }
        
        // Defaults to the first enabled item, or item 0 if all are disabled.
        if(selectedItem < 0) {
            for(int i = 0; i < itemCount; i++) {
                if(!itemDisabled[i]) {
                    selectedItem = i;
                    break;
                }
            }
            if(selectedItem < 0) {
                selectedItem = 0;
            }
        }
        
        // Initialize menu display states
        updateSelection();
        selectedRow = selectedItem % rowsPerColumn;
        pageTop = 0;
        battleEnded = false;
        result = -1;
        
        resetKeys();
        pendingState = switchState(2, 0);
        
        int sleepMillis = 50;
        while(!battleEnded) {
            frameStartTime = System.currentTimeMillis();
            frameReady = false;
            int lastHoverIdx = selectedItem;
            
            boolean markDirty = true;
            
            // Saved so a held slider key can be restored after this frame.
            int savedGameKey = gameKey;
            int savedFrameState = frameState;
            
            if(frameState != 0 || gameKey != 0) {
                
                if (flags == 3) {
                    
                    // Paged text scrolling
                    if(frameState == 1 || frameState == 3) {
                        textScroll = 0;
                        boolean down = true;
                        if(frameState == 1) {
                            down = false;
                        }
                        
                        resetKeys();
                        if(down) {
                            if(!isLayoutDone(textLines)) {
                                measureLine(pageText, textLines);
                                pageLine++;
                            }
                        } else {
                            rewindLine(pageText, textLines);
                            if(pageLine > 0) {
                                pageLine--;
                            }
                        }
                    }
                    
                } else if (flags != 1) {
                    
                    // List vertical paging
                    switch(frameState)
                    {
                        // Paging runs before the selection moves. At item 0 the page jumps to the
                        // end, matching the wrap of the selection to itemCount - 1 below.
                        case 1:
                            if(selectedItem == pageTop) {
                                if(selectedItem == 0) {
                                    pageTop = (itemCount - pageSize);
                                } else {
                                    pageTop--;
                                }
                            }
                        break;
                        case 3:
                            // True when the next item would fall below the page. From the last
                            // item the page returns to 0, matching the wrap of the selection to 0.
                            if(selectedItem + 2 > pageTop + pageSize) {
                                if(selectedItem + 2 > itemCount) {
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
            
            switch(frameState)
            {
                case 1:
                    if(flags != 3) {
                        selectedItem--;
                        if(selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }
                    }
                break;
                case 2:
                case 4:
                    if(flags != 3) {
                        if(itemKinds[selectedItem] != 2 && itemKinds[selectedItem] != 3) {
                            // Horizontal navigation in a multi-column grid
                            if(columnCount > 1) {
                                int target = selectedItem;
                                if(frameState == 4) {
                                    // Left steps back one column in the same row, wrapping across
                                    // rows. Right steps forward, moving to the start of the next
                                    // row at a row's end and to item 0 after the last row.
                                    search:
                                    for(int row = 0; row < menuGrid[0].length; row++) {
                                        for(int col = 0; col < menuGrid.length; col++) {
                                            if(menuGrid[col][row] == selectedItem) {
                                                if(col > 0) {
                                                    target = menuGrid[col - 1][row];
                                                } else if(row > 0) {
                                                    target = menuGrid[rowLengths[row] - 1][row - 1];
                                                } else {
                                                    int lastRow = menuGrid[0].length - 1;
                                                    target = menuGrid[rowLengths[lastRow] - 1][lastRow];
                                                }
                                                break search;
                                            }
                                        }
                                    }
                                } else {
                                    search:
                                    for(int row = 0; row < menuGrid[0].length; row++) {
                                        for(int col = 0; col < menuGrid.length; col++) {
                                            if(menuGrid[col][row] == selectedItem) {
                                                if(col < rowLengths[row] - 1) {
                                                    target = menuGrid[col + 1][row];
                                                } else if(row < menuGrid[0].length - 1) {
                                                    target = menuGrid[0][row + 1];
                                                } else {
                                                    target = 0;
                                                }
                                                break search;
                                            }
                                        }
                                    }
                                }
                                selectedItem = target;
                            }
                            // Leaves the switch, so left and right on a non-slider never reach the
                            // slider code.
                            break;
                        }
                        
                        // Sliders move between the low (min) and high (max) half of itemRanges
                        if(!itemDisabled[selectedItem]) {
                            // When the held key no longer matches this frame's key, the move is
                            // dropped.
                            if(gameKey != frameState) {
                                frameState = 0;
                            }
                            
                            int value = itemStates[selectedItem];
                            // itemRanges packs the maximum in the high 16 bits and the minimum in
                            // the low 16 bits. For a packed value of (100 << 16) | 0, the range is
                            // 0 to 100 and the step is (100 + 19) / 20 = 5, about a twentieth
                            // rounded up.
                            int maxValue = itemRanges[selectedItem] >> 16;
                            short minValue = (short)itemRanges[selectedItem];
                            int step = 0;
                            
                            int sliderRange = itemRanges[selectedItem];
                            int stepSize = ((sliderRange >> 16) - (sliderRange & 0xFFFF) + 19) / 20;
                            
                            // A step is applied at most once per 30 ms while the key is held.
                            if(System.currentTimeMillis() - lastSliderStep > 30 && (itemKinds[selectedItem] == 2 || itemKinds[selectedItem] == 3)) {
                                lastSliderStep = System.currentTimeMillis();
                                step = stepSize;
                            }
                            
                            if(frameState == 4) {
                                if(value > minValue) {
                                    value -= step;
                                    if(value < minValue) {
                                        value = minValue;
                                    }
                                }
                            }
                            if(frameState == 2) {
                                if(value < maxValue) {
                                    value += step;
                                    if(value > maxValue) {
                                        value = maxValue;
                                    }
                                }
                            }
                            
                            itemStates[selectedItem] = (short)value;
                            if(itemActions[selectedItem] >= 0) {
                                writeSlotValue(itemActions[selectedItem], value, true);
                            }
                            // Keeps the key state for the next frame, so holding left or right
                            // keeps moving the slider.
                            markDirty = false;
                        }
                    }
                break;
                case 3:
                    if(flags != 3) {
                        selectedItem++;
                        if(selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                    }
                break;
                
                case 9: // Select / commit keys
                case 10:
                    {
                        byte kind = itemKinds[selectedItem];
                        // Sliders cannot fire actions
                        if(kind != 2 && kind != 3) {
                            
                            // Paged text has no selectable rows, so select always uses item 0.
                            if(flags == 3) {
                                if(!itemDisabled[0]) {
                                    result = itemIds[0];
                                    battleEnded = true;
                                }
                            } else {
                                switch(itemKinds[selectedItem])
                                {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if(!itemDisabled[selectedItem]) {
                                            result = itemIds[selectedItem];
                                            battleEnded = true;
                                        }
                                    break;
                                    case 1:
                                        // Checkbox toggles state
                                        if(!itemDisabled[selectedItem]) {
                                            // Toggles between 0 and 1 and writes the new value
                                            // through setFlag when the item is bound.
                                            itemStates[selectedItem] = (short)(1 - itemStates[selectedItem]);
                                            playConfirm();
                                            
                                            if(itemActions[selectedItem] >= 0) {
                                                boolean toggled = itemStates[selectedItem] == 1;
                                                setFlag(itemActions[selectedItem], toggled, true);
                                            }
                                        }
                                    break;
                                    default:
                                    break;
                                }
                            }
                            
                            if(battleEnded) {
                                playConfirm();
                            }
                        }
                    }
                break;
                case 11:
                case 14:
                    if(selectedIndex >= 0) {
                        result = itemIds[selectedIndex];
                        battleEnded = true;
                        selectedItem = selectedIndex;
                        playConfirm();
                        battleEnded = true;
                    }
                break;
                default:
                break;
            }
            selectedRow = selectedItem % rowsPerColumn;
            if(markDirty) {
                resetKeys();
            } else {
                gameKey = savedGameKey;
                frameState = savedFrameState;
            }
            
            if(lastHoverIdx != selectedItem) {
                updateSelection();
            }
            
            // Refresh bound item states
            for(int i = 0; i < itemCount; i++) {
                if(itemActions[i] >= 0) {
                    if(itemKinds[i] == 1) {
                        itemStates[i] = (short)(isFlagSet(itemActions[i]) ? 1 : 0);
                    } else {
                        itemStates[i] = readSlotValue(itemActions[i]);
                    }
                }
            }
            
            schedulePageSwitch(sleepMillis);
            
            // processTurn only runs while a text page is set and the menu has not ended.
            if(!battleEnded && pageText != null) {
                processTurn(sleepMillis, 0);
            }
            repaintNow();
            sleepMillis = sleepFrame();
        }
        // Restores the state saved by switchState before the loop.
        switchState(pendingState, -1);
        
        itemLabels = null;
        itemKinds = null;
        itemRanges = null;
        itemActions = null;
        setMessage((char[])null, -1, -1);
        itemDisabled = null;
        
        if(selectedIndex >= 0) {
            // exitFlag is true only when the chosen id is that of the item found for selectedId.
            exitFlag = result == itemIds[selectedIndex];
        }
        
        // itemIds and itemStates survive when textWrap is false, so the caller can still read item
        // states after return.
        if(textWrap) {
            itemIds = null;
            itemStates = null;
            itemCount = 0;
        }
        
        frameStartTime = System.currentTimeMillis();
        if(flags == 1) {
            computeSplitY(-1);
        }
        active = false;
        return result;
    }
    
    private static void runDialog(char[] text, int turn, int choice) {
        active = true;
        setMessage(text, 2, choice);
        lastTurn = turn;
        // A turn of -1 takes the current text scroll position instead.
        if(turn == -1) {
            lastTurn = textScroll;
        }
        // A pending cancelKey press is kept across resetKeys, so it still reaches the dialog.
        boolean cancelled = true;
        if(frameState != cancelKey) { cancelled = false; }
        resetKeys();
        if(cancelled) {
            frameState = cancelKey;
        }
        
        pendingState = switchState(2, 1);
        dialogState = 1;
        System.currentTimeMillis();
        battleEnded = false;
        exitFlag = false;
        
        int sleepMillis = 50;
        while(!battleEnded) {
            frameStartTime = System.currentTimeMillis();
            frameReady = false;
            processTurn(turn, 2);
            schedulePageSwitch(sleepMillis);
            repaintNow();
            sleepMillis = sleepFrame();
        }
        
        switchState(pendingState, -1);
        pendingState = -1;
        setMessage((char[])null, -1, -1);
        
        frameStartTime = System.currentTimeMillis();
        // Same here on the way out, so the cancel press is still seen by the caller.
        boolean checkPointerReset = true;
        if(frameState != cancelKey) { checkPointerReset = false; }
        
        resetKeys();
        
        if(checkPointerReset) {
            frameState = cancelKey;
        }
        active = false;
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
        return (byte[])null;
    }
    
    private static DataInputStream openReader(String slotName) {
        byte[] recordBuffer = readRecord(slotName);
        if(recordBuffer == null) {
            return null;
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
        return new DataInputStream(bais);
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
            
            // Data is buffered in os until flushRecord, which must be called once after each
            // successful openWriter.
            os = new ByteArrayOutputStream();
            return new DataOutputStream(os);
        } catch (Exception e) { }
        
        return null;
    }
    
    private static void flushRecord() {
        // Dump buffer if not empty
        if(os.size() > 0) {
            byte[] buffer = os.toByteArray();
            try {
                recordStore.addRecord(buffer, 0, buffer.length);
                os.reset();
            } catch (Exception e) { }
        }
        
        os = null;
        closeStore(recordStore);
    }
}
