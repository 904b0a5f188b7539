import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static int worldX;

  private static int viewY;

  private static int pendingValue;

  private static int viewX;

  private static int worldY;

  private static int tickIndex;

  private static int frameIndex;

  private static int pendingLevel;

  private static Image spriteSheetA;

  private static Image spriteSheetB;

  private static Image spriteSheetC;

  private static Image spriteSheetD;

  private static int[] particleData;

  private static int viewLeftPx = 0;

  private static int bgOffsetY = 0;

  private static int[] levelColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};

  private static int[] levelKeyColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};

  private static int[] slotValues = new int[30];

  private static byte[] slotBytes = new byte[60];

  private static int[] slotIndices;

  private static boolean[] slotFlags;

  private static int slotTimer;

  private static int slotMarker;

  private static int[] fourSlots = new int[4];

  private static int[] slotCounters = new int[30];

  private static int activeCount;

  private static int[] twelveSlots = new int[12];

  private static int[] slotExtra;

  private static boolean musicOn = false;

  private static boolean soundOn = false;

  private static boolean optionFlag = false;

  private static int elapsedTicks = 0;

  private static long lastKeyTime = -1L;

  private static int cursorY;

  private static int cursorX;

  private static int targetX;

  private static int targetY;

  private static int lastRow = -1;

  private static int keyRepeatCount = 0;

  private static int lastKeyCount = 0;

  private static int pendingSelection = -1;

  private static boolean isLoaded = false;

  private static int fadeLevel = 0;

  private static boolean isFading = false;

  private static byte[] layerSteps;

  private static int[] layerScales;

  private static int layerOffsetX;

  private static int layerOffsetY;

  private static int[] layerX;

  private static int[] layerY;

  private static int layerCenterX;

  private static int scrollY;

  private static int layerWidth;

  private static boolean[] tileFlags = new boolean[208];

  private static int packedOffset;

  private static int stageType;

  private static boolean[] optionFlags;

  private static boolean helpRequested = false;

  private static boolean menuRequested = false;

  private static Image gameOverImage;

  private static int boxWidth;

  private static int boxHeight;

  private static int boxX;

  private static int boxY;

  private static int rowIndent;

  private static int fontHeight;

  private static boolean keyEnabled = true;

  private static boolean helpVisible = false;

  private static Image creditImageB;

  private static char[] softKeyFire = {'\u00a8'};

  private static int[] rowOffsets;

  private static boolean rowEnabled = true;

  private static int rowMin;

  private static int rowMax;

  private static int rowStep;

  private static int rowMode = 0;

  private static boolean rowFlag = false;

  private static int titleHeight;

  private static int cellRows;

  private static boolean cellVisible;

  private static int cellTimer;

  private static int cellScore;

  private static int cellLives;

  private static int cellState;

  private static int[] cellXs;

  private static int cellIndex;

  private static boolean cellLocked = false;

  private static boolean stateChanged = false;

  private static int gridY;

  private static int scrollLeftPx;

  private static int viewTopPx;

  private static int textIndex;

  private static char[] textChars;

  private static int textCount;

  private static char[][] textTable;

  private static boolean[] textFlags;

  private static int[] textWidths;

  private static byte[] textBytes;

  private static short[] textPalette;

  private static int[] textX;

  private static int selectedRow;

  private static int textAlign;

  private static int textShadow;

  private static int textScale;

  private static int menuLayout;

  private static int columnCount;

  private static int focusRow;

  private static int saveRecord;

  private static short[] partX;

  private static int clipX;

  private static int clipY;

  private static int clipWidth;

  private static int clipHeight;

  private static int[] tileStarts;

  private static GameCanvas instance;

  private static volatile int threadState;

  private static int threadPriority;

  private static int threadWait;

  private static volatile boolean threadStopped;

  private static volatile int threadCount;

  private static int threadRuns;

  private static long threadElapsed;

  private static long threadDeadline;

  private static long threadTimeout;

  private static volatile boolean threadReady;

  private static volatile boolean threadBusy;

  private static Graphics threadGraphics;

  private static int threadX;

  private static int threadY;

  private static Image threadImage;

  private static boolean threadDone;

  private static int threadFrame;

  private static int threadTicks;

  private static volatile int threadLastX;

  private static volatile int threadLastY;

  private static volatile int threadMinX;

  private static volatile int threadMinY;

  private static volatile boolean threadFlag;

  private static int threadScale;

  // Applies a pending state change and loads the resources the new state needs.
  private static void updateState() {
    // threadWait holds a requested state, with -1 meaning none. The request is consumed here and
    // the previous state is kept in threadPriority. The loading below runs only when the state
    // actually changes.
    if (threadWait >= 0) {
      threadPriority = threadState;
      threadState = threadWait;
      threadWait = -1;
      if (threadPriority != threadState) {
        writeSlotValue(31, threadState, false);
        stateChanged = true;
        switch (threadState) {
          case 7:
            // musicOn is set on the first entry into state 7, so later entries skip the whole
            // load.
            if (musicOn)
              break;
            musicOn = true;
            setState(100);
            setProgress(20);
            lastKeyTime = -1L;
            viewLeftPx = packedOffset + 1;
            loadLevelData();
            setProgress(23);
            activeCount = saveRecord;
            viewTopPx = 0;
            scrollLeftPx = 0;
            // This switches on packedOffset, since viewLeftPx was just set to packedOffset + 1.
            // The overrides pick the last or second-to-last index of the eight-entry colour
            // tables.
            switch (viewLeftPx - 1) {
              case 0:
                bgOffsetY = 1;
                break;
              case 2:
                bgOffsetY = 0;
                if (partX[80] == 10) {
                  spriteSheetD = loadImage("/g.bin", 2, 0, 0);
                  viewLeftPx = levelKeyColors.length - 1;
                }
                break;
              default:
                bgOffsetY = 0;
                if (stageType == 3 || stageType == 32) {
                  viewLeftPx = levelKeyColors.length - 2;
                  bgOffsetY = 2;
                }
                break;
            }
            setProgress(27);
            loadStats();
            setProgress(35);
            // bgOffsetY picks the two images taken from "/b.bin" (index bgOffsetY and bgOffsetY +
            // 3). spriteSheetC is loaded only when it is 0.
            if (bgOffsetY == 0)
              spriteSheetC = loadImage("/g.bin", 1, 0, 0);
            spriteSheetA = loadImage("/b.bin", bgOffsetY, 0, 0);
            spriteSheetB = loadImage("/b.bin", (bgOffsetY + 3), 0, 0);
            setProgress(45);
            // A 240-pixel width gives 320. Integer division truncates, so 176 gives 234.
            layerWidth = 4 * threadX / 3;
            layerScales = new int[] {2048, 1536, 256, 128};
            layerSteps = new byte[] {1, 2, 3, 4};
            layerOffsetX = 0;
            layerOffsetY = 0;
            layerX = new int[layerScales.length];
            layerY = new int[layerScales.length];
            layerCenterX = threadX >> 1;
            // This quarter-height value lasts only through the animation calls below; scrollY is
            // set to an eighth of the height afterwards.
            scrollY = threadY >> 2;
            setProgress(55);
            if (spriteSheetC != null) {
              // There is one particle per 8 pixels of width, and none when the width is under 8.
              particleData = new int[threadX >> 3];
              // Packs a random x offset in the low bits and a random y position in the high 16 bits.
              for (int p = 0; p < particleData.length; p++)
                particleData[p] = 256 + randomInt(1180) + (randomInt(threadX << 1) << 16);
            }
            startAnimation(1, 350, 3072, 5000, 0, 1, false);
            // Screens wider than tall get the shorter 600/200 pair.
            int i = (threadX > threadY) ? 600 : 900;
            int j = (threadX > threadY) ? 200 : 300;
            startAnimation(2, i, j, 5000, 0, 1, false);
            setLayerOffsetX(350);
            setLayerOffsetY(i);
            scrollY = threadY >> 3;
            slotFlags = new boolean[slotValues.length];
            setProgress(60);
            slotTimer = registerSlot(partX[52] = (short) addObject(18, null, -100, -100), true);
            slotMarker = registerSlot(partX[53] = (short) addObject(19, null, -100, -100), true);
            setProgress(70);
            // slotIndices starts in identity order 0..count-1, and slotExtra reserves three ints
            // per entry.
            int count = partX[44] + partX[45];
            slotExtra = new int[count * 3];
            slotIndices = new int[count];
            int k;
            for (k = 0; k < count; k++)
              slotIndices[k] = k;
            // -1 marks a slot with no source entry. The loop below fills in the slots that receive
            // a new object.
            for (k = 0; k < slotCounters.length; k++)
              slotCounters[k] = -1;
            // Sorts neighbouring slots by their packed position, restarting after each swap.
            k = -1;
            // Neighbouring entries are swapped when the first value is lower but its position is
            // later, comparing the high byte first and the low byte second. After a swap, k is set
            // to -1 so the loop's k++ restarts the scan at 0. The sort ends only after a full pass
            // with no swap.
            for (k++; k < (partX[41] - 1); k++) {
              int m = slotValues[k];
              int n = slotValues[k + 1];
              int i1 = twelveSlots[k] >> 8;
              int i2 = twelveSlots[k] & 0xFF;
              int i3 = twelveSlots[k + 1] >> 8;
              int i4 = twelveSlots[k + 1] & 0xFF;
              if (m < n && ((i1 == i3 && i2 > i4) || i1 > i3)) {
                twelveSlots[k] = -1;
                twelveSlots[k + 1] = -1;
                setSlotPosition(k, i4, i3);
                setSlotPosition(k + 1, i2, i1);
                k = -1;
              }
            }
            // Entries from partX[41] up to partX[43] are placed in sequence with second coordinate
            // 2. Each one whose flag 11 is not positive gets a new object. slotCounters maps that
            // object's slot back to k, and partX[45] drops by one per object.
            for (k = partX[41]; k < partX[43]; k++) {
              setSlotPosition(k, k - partX[41], 2);
              int m = slotValues[k];
              if (getObjectFlag(m, 11) <= 0) {
                int obj = addObject(12, null, getObjectValue(m, 4), getObjectValue(m, 5) - getObjectValue(m, 9));
                int n;
                slotCounters[n = registerSlot(obj, true)] = k;
                partX[45]--;
              }
            }
            setProgress(77);
            partX[38] = -1;
            partX[37] = -1;
            partX[35] = -1;
            partX[34] = -1;
            lastRow = -1;
            fourSlots = new int[4];
            setProgress(97);
            setProgress(100);
            setState(-1);
            throttleFrame(150);
            break;
          case 6:
            // The reset runs only when moving from state 7 to state 6.
            if (threadPriority != 7)
              break;
            setState(100);
            setProgress(5);
            reset();
            setProgress(25);
            setProgress(60);
            setProgress(gridY + 10);
            setProgress(98);
            setProgress(100);
            throttleFrame(150);
            setState(-1);
            break;
        }
      }
    }
  }

  private static int accumulateFrameTime(int paramInt) {
    if (paramInt == -1)
      paramInt = (int)(System.currentTimeMillis() - threadElapsed);
    // A gap over one second sets bit 0x4 of threadCount, except once threadStopped is set.
    boolean bool = (paramInt > 1000);
    if (threadStopped)
      bool = false;
    if (bool)
      threadCount |= 0x4;
    threadTimeout += paramInt;
    threadDeadline += paramInt;
    // After a pause the caller gets a fixed 50 ms instead of the measured gap, though both timers
    // have already taken the full gap.
    if (tryPause())
      paramInt = 50;
    return paramInt;
  }

  // Sleeps for a scaled time and recalibrates the scale from the time actually slept.
  private static int throttleFrame(int paramInt) {
    long l = System.currentTimeMillis();
    // threadScale is fixed point, with 1024 meaning 1.0. With paramInt 150 and threadScale 1024
    // the sleep is 151 ms; with threadScale 512 it is 76 ms. The +1 keeps the sleep above zero.
    int i = (paramInt * threadScale >> 10) + 1;
    try {
      Thread.sleep(i);
    } catch (Exception exception) {}
    paramInt = (int)(System.currentTimeMillis() - l);
    if (paramInt > 0) {
      // The scale is recalibrated only when the request exceeded threadRuns and the measured sleep
      // exceeded twice threadRuns, so short sleeps do not skew it. For example, requesting 151 ms
      // and sleeping 302 ms sets threadScale to 151 * 1024 / 302 = 512.
      if (i > threadRuns && paramInt > threadRuns << 1)
        threadScale = i * 1024 / paramInt;
    } else {
      // If the clock shows no elapsed time, the requested duration is returned instead of 0.
      paramInt = i;
    }
    return paramInt;
  }

  private static void showScreen(int paramInt) {
    // threadStopped is set on every call, including when threadDone causes an early return.
    threadStopped = true;
    if (threadDone)
      return;
    if (paramInt == -1) {
      threadImage = null;
      return;
    }
    // Only 2 shows an image (gameOverImage). Any other value clears it, and paint then draws the
    // normal screen.
    threadImage = (paramInt == 2) ? gameOverImage : null;
    if (threadImage != null)
      repaintNow();
    throttleFrame(1);
  }

  public final void paint(Graphics paramGraphics) {
    // Paints are dropped while threadReady is true. repaintNow clears it only around its own
    // repaint and serviceRepaints, so once threadReady has been set the screen is drawn only
    // through that path.
    if (threadReady)
      return;
    threadBusy = true;
    threadGraphics = paramGraphics;
    // The incoming clip is saved before setClipRect widens it to the full screen.
    clipX = paramGraphics.getClipX();
    clipY = paramGraphics.getClipY();
    clipWidth = paramGraphics.getClipWidth();
    clipHeight = paramGraphics.getClipHeight();
    setClipRect(paramGraphics, 0, 0, threadX, threadY);
    if (threadImage != null) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      threadGraphics.drawImage(threadImage, threadFrame, threadTicks, 20);
    } else {
      paintScreen();
      if (threadState == 2) {
        int j, k, m, n, i1;
        switch (textIndex) {
          case 0:
            if (textTable != null) {
              Graphics graphics = threadGraphics;
              if (menuLayout != 3 && cellLocked)
                drawBackdrop(graphics);
              if (menuLayout != 3) {
                if (textChars != null) {
                  drawTiledFrame(graphics, 1, 12, boxX, boxY, boxWidth, titleHeight);
                  tileStarts[0] = textCount;
                  drawLayout(boxX, boxY + 2, 16711935, 1, textChars, rowOffsets, null);
                }
                drawTiledFrame(graphics, 0, 3, boxX, boxY + titleHeight - 1, boxWidth, boxHeight - titleHeight + 1);
                j = 1;
                // textScale is the first visible row, textShadow the number of visible rows, and
                // textAlign the total number of rows.
                if (menuLayout != 1 && selectedRow > textShadow + textScale - 1)
                  textScale = selectedRow - (textShadow - 1);
                // Scroll until the focused row lies inside the visible rows.
                while (j != 0) {
                  j = 0;
                  if (focusRow >= textScale + textShadow) {
                    textScale++;
                    j = 1;
                  } else if (focusRow < textScale) {
                    textScale--;
                    j = 1;
                  }
                }
                k = 0;
                m = 0;
                i1 = boxX + (cellVisible ? 16 : 5);
                n = boxWidth - (cellVisible ? 32 : 11);
                // In the column layout (menuLayout 1) every row is visited. Rows outside the
                // visible window are skipped only after their column position has been advanced.
                int i2 = (menuLayout == 1) ? 0 : textScale;
                int i3 = (menuLayout == 1) ? textAlign : (textScale + textShadow);
                int i4;
                for (i4 = i2; i4 < i3; i4++) {
                  int i5 = i4;
                  if (i4 > textAlign - 1)
                    break;
                  int i6, i7;
                  if (menuLayout != 1) {
                    i6 = boxX + 11 + (cellVisible ? 8 : 0);
                    i7 = boxY + (i5 - textScale) * cellRows + 4 + titleHeight;
                    if (textBytes[i5] != 1 && textBytes[i5] != 2 && textBytes[i5] != 4) {
                      if (cellXs[i5] <= cellTimer) {
                        rowIndent = cellTimer - cellXs[i5] >> 1;
                      } else {
                        rowIndent = 0;
                      }
                    } else {
                      if (cellScore > cellTimer) {
                        cellState -= cellScore - cellTimer;
                        cellScore = cellTimer;
                      }
                      int i8 = cellTimer - cellScore >> 1;
                      rowIndent = i8 + ((cellXs[i5] < cellState) ? (cellState - cellXs[i5]) : 0);
                    }
                  } else {
                    i5 = i4;
                    // This is the column width after borders. For example, boxWidth 200 with no
                    // side arrows and two columns gives (200 - 8) / 2 = 96.
                    int i8 = (boxWidth - 4 - 4 - (cellVisible ? 16 : 0)) / columnCount;
                    rowIndent = i8 - cellXs[i5] >> 1;
                    if (columnCount == 1 && cellXs[i5] > cellTimer)
                      rowIndent = 0;
                    i6 = boxX + 2 + i8 * m + 2;
                    i7 = boxY + (k - textScale) * cellRows + 4 + titleHeight;
                    i1 = boxX + 2 + i8 * m + (i8 - cellTimer >> 1);
                    n = cellTimer + 4;
                  }
                  // Rows with a control (types 1, 2 and 4) are clipped cellLives pixels narrower
                  // than plain rows, leaving room for the control.
                  if (textBytes[i5] == 0) {
                    setClipRect(graphics, i6 + rowIndent - 1, i7, cellTimer + 2, cellRows);
                  } else {
                    setClipRect(graphics, i6 + rowIndent - 1, i7, cellTimer - cellLives + 2, cellRows);
                  }
                  int i8 = cellTimer;
                  if (textBytes[i5] != 0)
                    i8 = (cellXs[i5] > cellState) ? cellState : cellXs[i5];
                  // Text wider than its cell scrolls back and forth on the selected row.
                  if (i5 == selectedRow && cellXs[i5] - i8 > 2)
                    if ((rowMax != -1 || i8 - rowMin >= cellXs[i5]) && (rowMax != 1 || rowMin >= 0)) {
                      rowMax = -rowMax;
                      rowStep = 20;
                    } else if (rowStep == 0) {
                      rowMin += rowMax;
                    } else {
                      rowStep--;
                    }
                  if (menuLayout == 1) {
                    i8 = k;
                    if (k < cellIndex - 1 && textAlign - i5 > columnCount - m) {
                      k++;
                    } else {
                      k = 0;
                      m++;
                    }
                    if (i8 < textScale || i8 >= textScale + textShadow)
                      continue;
                  }
                  int i10 = 0;
                  // -1 in textWidths selects the default colour.
                  int i11 = (textWidths[i5] != -1) ? textWidths[i5] : -9852928;
                  if (!textFlags[i5]) {
                    i11 = (i5 == selectedRow) ? blendColor(-10240, -37632, rowMode) : i11;
                  } else {
                    i11 = (i5 == selectedRow) ? blendColor(-15846620, -11506597, rowMode) : -11506597;
                  }
                  tileStarts[0] = i11;
                  if (i4 == selectedRow) {
                    graphics.setColor(-14934265);
                    setClipRect(graphics, i1 - 1, i7, n + 2, cellRows);
                    graphics.fillRect(i1 - 1, i7, n + 2, cellRows);
                  }
                  if (textBytes[i5] == 0) {
                    setClipRect(graphics, i6 + rowIndent, i7, cellTimer, cellRows);
                  } else {
                    setClipRect(graphics, i6 + rowIndent, i7, cellTimer - cellLives, cellRows);
                  }
                  int i12;
                  if (rowEnabled || i4 != selectedRow)
                    drawChars(0, textTable[i5], 0, textTable[i5].length, i6 + rowIndent + ((i5 == selectedRow) ? rowMin : 0), i7 + (cellRows - fontHeight >> 1));
                  if (textBytes[i5] == 0)
                    continue;
                  int i9 = (cellXs[i5] > cellState) ? cellState : cellXs[i5];
                  switch (textBytes[i5]) {
                    case 1:
                      // Check box, ticked when the value is 1.
                      i12 = i6 + rowIndent + i9 + 4;
                      // Only the value 1 counts as ticked.
                      i10 = (textPalette[i5] == 1) ? 1 : 0;
                      int markWidth = charWidth(0, softKeyFire[0], false);
                      // This centres the 12-pixel box on the font height; for example, ascent 10
                      // and descent 4 give an offset of 1.
                      int checkTop = i7 + 1 + ((fontAscent(0) + fontDescent(0)) - 12 >> 1);
                      setClipRect(graphics, i12, checkTop, 13, 13);
                      graphics.setColor(-16777216);
                      graphics.drawRect(i12 + 1, checkTop + 1, 11, 11);
                      graphics.setColor(i11);
                      graphics.drawRect(i12, checkTop, 11, 11);
                      if (i10 != 0) {
                        tileStarts[0] = i11;
                        drawChars(0, softKeyFire, 0, 1, i12 + (12 - markWidth >> 1), checkTop - 2);
                      }
                      continue;
                    case 2:
                      // Slider; the maximum value is kept in the high 16 bits.
                      i12 = i6 + rowIndent + i9 + 4;
                      // The fill is measured out of 32 pixels; value 5 with maximum 10 gives 16.
                      i10 = textPalette[i5] * 32 / (textX[i5] >> 16);
                      int barTop = i7 + 1 + ((fontAscent(0) + fontDescent(0)) - 11 >> 1);
                      setClipRect(graphics, i12, barTop, 37, 12);
                      graphics.setColor(-16777216);
                      graphics.drawRect(i12 + 1, barTop + 1, 35, 10);
                      graphics.fillRect(i12 + 3, barTop + 3, i10, 8);
                      graphics.setColor(i11);
                      graphics.drawRect(i12, barTop, 35, 10);
                      graphics.fillRect(i12 + 2, barTop + 2, i10, 7);
                      continue;
                    case 4:
                      // The image is a horizontal strip of square frames as wide as the image is
                      // tall. Value v shows frame v + 1, so -1 shows the first frame and anything
                      // lower draws nothing.
                      if (textPalette[i5] < -1)
                        continue;
                      graphics.setClip(i6 + rowIndent + i9 + 4, i7 + 2, creditImageB.getHeight(), creditImageB.getHeight());
                      graphics.drawImage(creditImageB, i6 + rowIndent + i9 + 4 - (textPalette[i5] + 1) * creditImageB.getHeight(), i7 + 2, 20);
                      if (i4 == selectedRow)
                        graphics.drawImage(creditImageB, i6 + rowIndent + i9 + 4 - (textPalette[i5] + 1) * creditImageB.getHeight(), i7 + 2, 20);
                      continue;
                  }
                } 
                if (cellVisible)
                  if (menuLayout != 3)
                    drawProgressBar(graphics, (selectedRow != 0), (selectedRow < textAlign - 1), 100 * textShadow / textAlign, 100 * selectedRow / (textAlign - 1), false, false);  
              } else {
                drawMenu();
                // Both soft-key boxes take the width of the wider label plus 16.
                j = maxOf(cellXs[0], cellXs[1]) + 16;
                k = threadY - cellRows;
                tileStarts[0] = -9852928;
                drawTiledFrame(graphics, 0, 13, -8, k - 1, j + 8, cellRows + 2);
                if (rowEnabled || 0 != selectedRow)
                  drawChars(0, textTable[0], 0, textTable[0].length, j - cellXs[0] >> 1, k + (cellRows - fontHeight >> 1) + 1);
                drawTiledFrame(graphics, 0, 14, threadX - j, k - 1, j + 8, cellRows + 2);
                if (rowEnabled || 1 != selectedRow)
                  drawChars(0, textTable[1], 0, textTable[1].length, threadX - j + (j - cellXs[1] >> 1), k + (cellRows - fontHeight >> 1) + 1);
              } 
              if (helpVisible || menuRequested)
                drawStatusBubble();
              if (rowFlag || helpRequested)
                drawHintBubble();
              setClipRect(graphics, 0, 0, threadX, threadY);
            } 
            break;
          case 1:
            drawMenu();
            break;
        }
      }
    }
    threadGraphics = null;
    threadBusy = false;
  }

  private static void repaintNow() {
    // serviceRepaints waits for paint to finish, so this returns early while paint is running
    // (threadBusy) rather than being entered from inside a paint.
    if (threadBusy)
      return;
    threadReady = false;
    instance.repaint();
    instance.serviceRepaints();
    threadReady = true;
  }

  public final void sizeChanged(int paramInt1, int paramInt2) {}

  protected final void pointerPressed(int paramInt1, int paramInt2) {}

  public final void keyPressed(int paramInt) {
    threadFlag = true;
    // threadMinX and threadMinY keep the last press after keyReleased clears threadLastX and
    // threadLastY; only resetKeys clears them.
    threadMinX = threadLastX = paramInt;
    // 49 to 57 are Canvas.KEY_NUM1 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND.
    switch (paramInt) {
      case -7:
        threadLastY = 11;
        break;
      case -6:
        threadLastY = 10;
        break;
      case 49:
        threadLastY = 5;
        break;
      case 51:
        threadLastY = 6;
        break;
      case 55:
        threadLastY = 7;
        break;
      case 57:
        threadLastY = 8;
        break;
      case 42:
        threadLastY = 12;
        break;
      case 35:
        threadLastY = 13;
        break;
      case 54:
        threadLastY = 2;
        break;
      case 52:
        threadLastY = 4;
        break;
      case 56:
        threadLastY = 3;
        break;
      case 53:
        threadLastY = 9;
        break;
      case 50:
        threadLastY = 1;
        break;
      default:
        try {
          // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE. They map to
          // the same codes as keys 2, 4, 6, 8 and 5, and any other action gives 17.
          switch (paramInt = instance.getGameAction(paramInt)) {
            case 6:
              threadLastY = 3;
              break;
            case 2:
              threadLastY = 4;
              break;
            case 5:
              threadLastY = 2;
              break;
            case 1:
              threadLastY = 1;
              break;
            case 8:
              threadLastY = 9;
              break;
            default:
              threadLastY = 17;
              break;
          }
        } catch (Exception exception) {}
        break;
    }
    // Code 10 requests the menu and saves records in state 6, or in state 7 before isLoaded is
    // set.
    if ((threadMinY = threadLastY) == 10 && (threadState == 6 || (threadState == 7 && !isLoaded))) {
      menuRequested = true;
      saveRecords(false);
    }
    if (threadMinY == 11 && threadState == 6)
      if (keyEnabled) {
        helpRequested = true;
      } else if (fadeLevel == 0 || fadeLevel == 1 || optionFlags[3]) {
        if (fadeLevel == 3 && !isFading)
          soundOn = true;
      }
  }

  public final void keyReleased(int paramInt) {
    threadLastY = 0;
    // -9999 marks that no key is held, matching resetKeys.
    threadLastX = -9999;
  }

  private static void resetKeys() {
    threadMinY = threadLastY = 0;
    threadMinX = threadLastX = -9999;
    threadFlag = false;
  }

  protected final void pointerReleased(int paramInt1, int paramInt2) {}

  protected final void pointerDragged(int paramInt1, int paramInt2) {}
}
