import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static int viewX;
  private static int viewY;
  private static int boxWidth;
  private static int boxHeight;
  private static int activeCount2;
  private static int activeCount3;
  private static short[] activeIds;
  private static short[] pendingIds;
  private static int coinCount;
  private static int cursor;
  private static int idleFrames;
  private static int frameSubtick;
  private static int[] easeTable = { 0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98,
      100, 100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0 };
  private static int dragMode = -1;
  private static int dragRange;
  private static int dirtyFlag;
  private static int bonusTimer;
  private static int comboCount;
  private static int dragScale;
  private static short[] gridData;
  private static Image groundTileImage;
  private static Image backgroundImage;
  private static int[] gridColors;
  private static int[] palette = { 6571556, 3090975, 7160362, 5785381, 7096858, 5982511,
      4603405, 3757406, 7095064 };
  private static int[] entityHandles = new int[30];
  private static boolean[] entityActive = new boolean[30];
  private static byte[] entityOffsets = new byte[60];
  private static int bottomMargin;
  private static int[] menuOptions = new int[4];
  private static int[] entitySlots = new int[30];
  private static int lastHighlight;
  private static int[] cellInfo = new int[12];
  private static byte[] byteData;
  private static short[][] commandQueue;
  private static boolean isBusy = false;
  private static long deadlineMillis = -1L;
  private static long lastTick;
  private static boolean dirty;
  private static char[] paletteChars;
  private static int cursorX2;
  private static int cursorY2;
  private static int animStep;
  private static int cursorX;
  private static int bgZ;
  private static int[] scrollGlyphX;
  private static int[] scrollGlyphY;
  private static int currentAction = -1;
  private static int activeIndex = -1;
  private static int fadeStep = -1;
  private static int animTick = 0;
  private static int heroOffsetX = 0;
  private static int deltaY = 0;
  private static int heroOffsetY = 0;
  private static int dragOffset = 0;
  private static int dragOffsetY = 0;
  private static int cursorMode = -1;
  private static int countdown = -1;
  private static long animationStart;
  private static int screenWidth = 1224;
  private static int speedLevel = 4;
  private static int[] levelThresholds = { 0, 300, 500, 650 };
  private static int resultMask;
  private static int rotation;
  private static char[] labelChars = { '\u00a6', '\u00ab', '\u00a7', '\u00aa' };
  private static int mode = 0;
  private static int fadeTarget = 0;
  private static boolean hintShown = false;
  private static int highlightIndex = -1;
  private static int zoom = 256;
  private static Image backBuffer;
  private static int bufferX;
  private static int bufferY;
  private static int bufferWidth;
  private static int bufferHeight;
  private static int transparentColor = 16711935;
  private static int[] pixelBuffer;
  private static int pixelOriginX;
  private static int pixelOriginY;
  private static int pixelStride;
  private static int pixelRows;
  private static int[] pixelSnapshot;
  private static int copyStride;
  private static int copyRows;
  private static int[] itemSlots;
  private static int cameraX2;
  private static int cursorY;
  private static int[] itemOffsets;
  private static int[] itemBaseY;
  private static int screenSpan;
  private static long[] cacheTimes = new long[208];
  private static boolean[] cacheValid = new boolean[208];
  private static int cacheCursor = 0;
  private static int[] dirtyIndices = new int[0];
  private static Image[] tileImages;
  private static byte[] flagBytes;
  private static short mapCols;
  private static Image backBuffer2;
  private static Graphics backGraphics;
  private static Image auxBuffer;
  private static Graphics auxGraphics;
  private static int centerOffsetX;
  private static int centerOffsetY;
  private static int camX;
  private static int camY;
  private static int minCamX;
  private static int minCamY;
  private static byte[] mapData;
  private static int lastAnim = -1;
  private static boolean[] achievementFlags;
  private static int[] endValues;
  private static int[] colorBuffer;
  private static int cameraX3;
  private static int cameraY;
  private static int pendingState;
  private static short[][] eventTable;
  private static short[] boardShorts;
  private static StringBuffer statsBuffer;
  private static volatile int nextState;
  private static long frameStartTime;
  private static int frameLag;
  private static Graphics canvasGraphics;
  private static int screenWidth2;
  private static int screenHeight;
  private static volatile boolean keyDown;

  private static void startStats(int index) {
    if (index >= 0) {
      statsBuffer.setLength(0);
    }
    setStatsActive(index, false);
  }

  private static void dispatch(int target, int value, int kind) {
    // Kind 1 applies the command at once. Any other kind queues it.
    if (kind == 1) {
      applyCommand(target, value);
      return;
    }
    queueCommand(target, value, 0);
  }

  private static void enterStats(int index, int value) {
    startStats(index);
    layoutStats(value);
  }

  private static void layoutStats(int delay) {
    scrollGlyphX =
        layoutText(paletteChars = parseColorCodes(getLabel(-2), -9852928),
            '\0',
            Integer.MAX_VALUE,
            getMenuOption(0),
            0,
            0,
            false);
    if ((cursorX2 = measureText(0, paletteChars, 0, paletteChars.length)) < screenWidth2 - 10) {
      cursorX = 0;
      bgZ = 0;
      animStep = 0;
      cursorY2 = 0;
      dirty = false;
    } else {
      // When the text does not fit, scrolling starts right of the screen and ends once the text is
      // past the left edge. For example, with width 240 and text 400, it runs from 320 to -320.
      int startPos = -(screenWidth2 - cursorX2 >> 1) + screenWidth2;
      cursorY2 = startPos;
      cursorX = startPos;
      int endPos = cursorX - cursorX2 - screenWidth2;
      bgZ = endPos;
      animStep = -1;
      dirty = true;
      lastTick = System.currentTimeMillis();
    }
    scrollGlyphY = colorBuffer;
    // A delay of 0 or less sets the deadline to -1, meaning no timeout.
    if (delay > 0) {
      deadlineMillis = System.currentTimeMillis() + delay;
    } else {
      deadlineMillis = -1L;
    }
  }

  private static void releaseStats() {
    paletteChars = (char[]) null;
    deadlineMillis = -1L;
    scrollGlyphY = null;
    scrollGlyphX = null;
  }

  private static void tickCountdown() {
    // The elapsed time is subtracted and the result floored at 0. The reference time is then
    // reset, so the next call only counts time from now.
    if ((countdown -=
        clampedMinutes((int) (System.currentTimeMillis() - animationStart), 60, 8))
        < 0) {
      countdown = 0;
    }
    animationStart = System.currentTimeMillis();
  }

  private static void recordScore(int score) {
    int slot = findFreeSlot();
    // The event entry is filled before spawnSlot reads it.
    eventTable[slot][1] = (short) score;
    eventTable[slot][4] = (short) lastHighlight;
    try {
      spawnSlot(10, true, slot, true, false);
    } catch (Exception ex) {
      // Failures are ignored.
    }
  }

  private static void assignFreeSlot() {
    int found = -1;
    for (int i = 0; i < boardShorts[43]; i++) {
      int handle;
      int flagA;
      int flagB;
      // The first entity found with flag 5 equal to 0 or 2 and flag 11 at most 0 is used.
      if (((flagA = getObjectFlag(handle = entityHandles[i], 5)) == 0
          || flagA == 2)
          && (flagB = getObjectFlag(handle, 11)) <= 0) {
        found = i;
        break;
      }
    }
    // When no slot is free, both board entries are set to -1 and state -1 is queued with force.
    if (found < 0) {
      boardShorts[35] = -1;
      boardShorts[34] = -1;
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
    // activeIndex, with currentAction 10 marking the wait.
    if (force && deadlineMillis > 0L && !keyDown) {
      activeIndex = state;
      currentAction = 10;
      return;
    }
    currentAction = state;
    activeIndex = -1;
    resetKeys();
    releaseStats();
  }

  private static void alignDrag(int slotA, int slotB, boolean update) {
    if (update) {
      int startX = getObjectFlag(slotA, 7);
      int endX = getObjectFlag(slotB, 7);
      int startY = getObjectFlag(slotA, 9);
      int endY = getObjectFlag(slotB, 9);
      int span = getFrameValue(slotA, 0, 2);
      if (isAtLeastLimit(boardShorts[34])) {
        span = span * 3 / 2;
      }
      // The stop point lies span * endY / screenWidth2 short of slotB, on the side slotA comes
      // from.
      int offset = scaleTo(true, span, endY);
      int target;
      if (startX > endX) {
        target = endX + offset;
      } else {
        target = endX - offset;
      }
      dragOffset = target - startX;
      dragOffsetY = endY - startY;
    }
    if ((update)) {
      heroOffsetX = 0;
      heroOffsetY = 0;
    }
    // With flag 8 the move takes 2 steps and fadeStep is 16. Otherwise it takes 8 steps and
    // fadeStep is 64.
    if (isFlagSet(8)) {
      animTick = dragOffset / 2;
      deltaY = dragOffsetY / 2;
      fadeStep = 16;
    } else {
      animTick = dragOffset / 8;
      deltaY = dragOffsetY / 8;
      fadeStep = 64;
    }
  }

  private static void setEventType(int type) {
    eventTable[lastHighlight][0] = (short) type;
  }

  private static boolean isAtLeastLimit(int value) {
    if (value >= boardShorts[41]) {
      return true;
    }
    return false;
  }

  private static boolean isBelowLimit(int value) {
    if (value < boardShorts[41]) {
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
      // Kind 2 indexes levelThresholds by column, so column must be 0 to 3 here. Other kinds are
      // spread 150 apart in x, and their height threshold is scaled by speedLevel / 4.
      if (kind == 2) {
        setObjectFlag(entityHandles[cell], 7, 3302);
        setObjectFlag(entityHandles[cell], 9, 1224 - levelThresholds[column]);
      } else {
        int bias = speedLevel == 4 ? 238 : 260;
        setObjectFlag(entityHandles[cell], 7, 3072 - bias + kind * 150);
        setObjectFlag(entityHandles[cell], 9, screenWidth - levelThresholds[column] * speedLevel / 4);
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
    for (int clear = 0; clear < results.length; clear++) {
      results[clear] = 0;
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
      switch (rotation) {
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
      for (int other = 0; other < boardShorts[43]; other++) {
        int cx = cellInfo[other] >> 8;
        int cy = cellInfo[other] & 0xFF;
        // A match also requires both positions to be on the same side of x = 2.
        if (cx == x && cy == y && sideA == sideB) {
          int targetHandle = entityHandles[other];
          // A cell whose flag 11 is at most 0 is skipped, unless both boardShorts[34] and the cell
          // index reach the boardShorts[41] limit.
          if ((!isAtLeastLimit(boardShorts[34])) || (!isAtLeastLimit(other))) {
            if (getObjectFlag(targetHandle, 11) <= 0) {
              continue;
            }
          }
          moveSprite(handle,
              getObjectValue(targetHandle, 4),
              getObjectValue(targetHandle, 5) - getObjectValue(targetHandle, 9));
          entitySlots[slot] = other;
          resultMask |= 1 << other;
          results[other] = (byte) weights[step / 2];
          total += weights[step / 2];
        }
      }
    }
    return total;
  }

  private static void transitionTo(int newMode, boolean show, boolean instant) {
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
      if (newMode != mode) {
        fadeTarget = show ? 255 : 0;
      }
      int target = show ? 0 : 255;
      // In mode 3 with the hint shown, the fade stops at 228 instead of 255. setHintShown relies
      // on these two resting values.
      if (newMode == 3 && hintShown && target == 255) {
        target = 228;
      }
      if (!instant) {
        fadeTarget = target;
      }
      startAnimation(3, fadeTarget, target,
          newMode == 2 ? 4000 : duration, -1, 1, false);
    }
    mode = newMode;
    setHighlight(-1);
  }

  private static boolean setHintShown(boolean shown) {
    boolean previous = hintShown;
    hintShown = shown;
    if (mode == 3) {
      int nextAlpha;
      if (hintShown) {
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
      startAnimation(3, fadeTarget, nextAlpha, 750, -1, 1, false);
    }
    return previous;
  }

  private static void setHighlight(int index) {
    if (highlightIndex >= 0 && zoom != 256) {
      clearSnapshot();
    }
    highlightIndex = index;
    zoom = 256;
  }

  private static void updateTransition() {
    if (mode != 0 && mode != 1) {
      fadeTarget = advanceAnimation(3);
    }
    if (highlightIndex >= 0 && zoom != 256) {
      drawHighlight();
    }
    if (mode == 4) {
      if (!achievementFlags[3]) {
        // Scale grows from 1x to about 9x as fadeTarget rises: 256 + 256 * 255 / 32 = 2296.
        drawZoomed(screenWidth2, screenHeight, 256 + 256 * fadeTarget / 32,
            0, 255 - fadeTarget);
        return;
      }
      // Once achievementFlags[3] is set, mode 4 hands over to mode 3 with the fade value inverted,
      // and the frame timer restarts.
      clearSnapshot();
      mode = 3;
      fadeTarget = endValues[3] = 255 - fadeTarget;
      frameStartTime = System.currentTimeMillis();
    }
  }

  private static void renderTransition() {
    Graphics g = canvasGraphics;
    switch (mode) {
      case 0:
        g.setColor(2105376);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        break;
      case 1:
        g.setColor(-1);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        break;
      case 2:
        g.setColor(-16777216 | fadeTarget << 16 | fadeTarget << 8 | fadeTarget);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        break;
      case 3: {
        // Each bar covers half the screen, rounded up, scaled by 255 - fadeTarget. With height
        // 320, fade 0 gives two 160-pixel bars that close the screen, and fade 255 gives none.
        int half = (screenHeight + 1 >> 1) * (255 - fadeTarget) / 255;
        g.setColor(2105376);
        g.fillRect(0, 0, screenWidth2, half);
        g.fillRect(0, screenHeight - half, screenWidth2, half);
      }
        break;
      case 4:
        if (fadeTarget > 0) {
          g.setColor(2105376);
          g.fillRect(0, 0, screenWidth2, screenHeight);
          if (pixelSnapshot != null) {
            // This centres the snapshot on the screen. The offsets are negative when the snapshot
            // is larger than the screen.
            int offsetX = (copyStride - screenWidth2) / 2;
            int offsetY = (copyRows - screenHeight) / 2;
            g.drawRGB(pixelSnapshot, 0, copyStride, offsetX, offsetY,
                copyStride, copyRows, true);
          }
        }
        break;
      default:
        break;
    }
    if (highlightIndex >= 0) {
      int savedCameraX = cameraX3;
      int savedCameraY = cameraY;
      int state;
      // In state 6 the camera is moved to the map view for this draw and restored afterwards.
      if ((state = nextState == 2 ? pendingState : nextState) == 6) {
        cameraX3 = camX + centerOffsetX;
        cameraY = camY + centerOffsetY;
      }
      if (zoom != 256) {
        int x1 = getObjectValue(highlightIndex, 4);
        int y1 = getObjectValue(highlightIndex, 5);
        int x3 = getObjectValue(highlightIndex, 6);
        int y3 = getObjectValue(highlightIndex, 7);
        // This interpolates from (x1, y1) toward (x3, y3). At zoom 256 it lands on (x3, y3).
        int x2 = x1 - (x1 - x3) * zoom / 256;
        int y2 = y1 - (y1 - y3) * zoom / 256;
        canvasGraphics.drawRGB(pixelSnapshot, 0, copyStride, x2 - cameraX3,
            y2 - cameraY, copyStride, copyRows, true);
      } else {
        drawSprite(g, highlightIndex, false);
      }
      cameraX3 = savedCameraX;
      cameraY = savedCameraY;
    }
  }

  private static void drawHighlight() {
    int width;
    int height;
    createObjectImage(highlightIndex);
    width = (bufferWidth * zoom + 256 - 1) / 256;
    height = (bufferHeight * zoom + 256 - 1) / 256;
    drawZoomed(width, height, zoom, 0, 255);
  }

  private static void captureScreen() {
    int snapX = 0;
    int snapY = 0;
    int snapWidth = 0;
    int snapHeight = 0;
    Image snapshot;
    if (nextState == 6) {
      if (tileImages == null) {
        loadPalette(0);
      }
      snapshot = backBuffer2;
      int offsetX = camX - minCamX;
      int offsetY = camY - minCamY;
      // In state 6 the region is cut from backBuffer2 past its 16-pixel margin and clamped to the
      // image edges.
      snapX = offsetX + (16 + centerOffsetX);
      snapY = offsetY + (16 + centerOffsetY);
      snapWidth = screenWidth2;
      if (snapX + snapWidth > snapshot.getWidth()) {
        snapWidth = snapshot.getWidth() - snapX;
      }
      snapHeight = screenHeight;
      if (snapY + snapHeight > snapshot.getHeight()) {
        snapHeight = snapshot.getHeight() - snapY;
      }
    } else {
      Graphics graphics;
      canvasGraphics =
          graphics =
          (snapshot =
          Image.createImage(snapWidth =
          screenWidth2, snapHeight = screenHeight)).getGraphics();
      int savedMode = mode;
      // Mode is -1 while painting into the snapshot, which matches no transition case, and the
      // previous mode is then restored.
      mode = -1;
      paintScreen();
      mode = savedMode;
      canvasGraphics = null;
    }
    setSnapshot(snapshot, snapX, snapY, snapWidth, snapHeight);
    drawZoomed(screenWidth2, screenHeight, 256 + 256 * fadeTarget / 8,
        0, 255);
    frameStartTime = System.currentTimeMillis();
    frameLag = 0;
  }

  private static void setSnapshot(Image img, int x, int y,
      int width, int height) {
    backBuffer = img;
    bufferX = x;
    bufferY = y;
    bufferWidth = width;
    bufferHeight = height;
    pixelBuffer = null;
    pixelSnapshot = null;
  }

  private static void clearSnapshot() {
    backBuffer = null;
    pixelBuffer = null;
    pixelSnapshot = null;
  }

  // Scales and rotates the captured region into pixelSnapshot with the given alpha.
  private static void drawZoomed(int outWidth, int outHeight, int scale,
      int angle, int alpha) {
    copyStride = outWidth;
    copyRows = outHeight;
    int bufW = bufferWidth;
    int bufH = bufferHeight;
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
    // The region is only re-read from the image when its size or origin changes. pixelBuffer is
    // sized once to the whole captured area, which is always big enough because srcW and srcH are
    // clamped to it.
    if (pixelBuffer == null || srcW != pixelStride
        || srcH != pixelRows || offX != pixelOriginX
        || offY != pixelOriginY) {
      if (pixelBuffer == null) {
        pixelBuffer = new int[bufW * bufH];
      }
      Image src = backBuffer;
      int[] buf = pixelBuffer;
      int originX = pixelOriginX = offX + bufferX;
      int originY = pixelOriginY = offY + bufferY;
      pixelStride = srcW;
      pixelRows = srcH;
      src.getRGB(buf, 0, srcW, originX, originY, srcW, srcH);
    }
    int halfSrcW = srcW >> 1;
    int halfOutW = outWidth >> 1;
    // This is the 16.16 step in source pixels per output pixel, so each step moves 1/scale of a
    // source pixel in units of 1/256.
    int invScale = 65536 / scale;
    int cosStep = (sinScaled(360 - angle) << 8) * invScale >> 8;
    // The angle 450 - angle runs 90 degrees ahead of 360 - angle, giving the second axis of the
    // rotation.
    int sinStep = (sinScaled(450 - angle) << 8) * invScale >> 8;
    // The output array is reused while it is large enough, and only grows.
    if (pixelSnapshot == null
        || pixelSnapshot.length < outWidth * outHeight) {
      pixelSnapshot = new int[outWidth * outHeight];
    }
    int outIndex = 0;
    int baseU = -halfOutW * sinStep;
    int baseV = -halfOutW * cosStep;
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
            int pixel = pixelBuffer[sy * srcW + sx];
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
        colU += sinStep;
        colV += cosStep;
      }
      rowU += sinStep;
      rowV += cosStep;
    }
  }

  private static void setCameraX(int value) {
    // The early return skips recomputing every item when the value is unchanged.
    if (cameraX2 == value) {
      return;
    }
    cameraX2 = value;
    for (int i = 0; i < itemOffsets.length; i++) {
      itemOffsets[i] = scaleValue(true,
          value, itemSlots[i]);
    }
  }

  private static void setCursorY(int value) {
    if (cursorY == value) {
      return;
    }
    cursorY = value;
    for (int i = 0; i < itemBaseY.length; i++) {
      itemBaseY[i] = screenSpan * value / itemSlots[i];
    }
  }

  private static int scaleValue(boolean horizontal, int value, int divisor) {
    // A divisor of 0 gives 0.
    if (divisor == 0) {
      return 0;
    }
    return (horizontal ? screenWidth2 : screenSpan)
        * value / divisor;
  }

  private static int scaleTo(boolean horizontal, int value, int divisor) {
    // Both directions are scaled by screenWidth2.
    return value * divisor / screenWidth2;
  }

  private static int roundUp16(int value) {
    // This rounds up to a multiple of 16. For example, 33 becomes 48 and 32 stays 32.
    return (value / 16 << 4) + (value % 16 > 0 ? 16 : 0);
  }

  private static void clearBuffers() {
    flagBytes = null;
    tileImages = null;
    backBuffer2 = null;
    auxBuffer = null;
    backGraphics = null;
    auxGraphics = null;
  }

  private static int lookupId(int index, int row, int col, int layer) {
    int pos;
    if (index < 0) {
      // Each entry is 3 bytes, one per layer, offset by lastAnim. A negative index addresses the
      // map in column-major order.
      pos = (col * mapCols + row) * 3 + layer;
    } else {
      pos = index * 3 + layer;
    }
    int key = pos + lastAnim;
    // A stored 0 becomes -1, meaning no id.
    return (mapData[key] & 255) - 1;
  }

  private static int getFlagStatus(int index, int row, int col, int layer) {
    if (flagBytes == null) {
      return 0;
    }
    int flagIndex;
    if ((flagIndex = lookupId(index, -1, -1, layer)) >= 0
        && flagBytes.length > flagIndex) {
      int flag;
      // Status 2 is returned only for a flag byte of 0. Every other case gives 0.
      switch (flag = flagBytes[flagIndex] & 255) {
        case 0:
          return 2;
        default:
          return 0;
      }
    }
    return 0;
  }

  private static void setCellBounds(int cell, int x, int y,
      int width, int height) {
    if (getObjectFlag(cell, 3) < 0) {
      return;
    }
    // All four values being -1 clears the dirty-list entry instead of adding a rectangle.
    if (x == -1 && y == -1 && width == -1
        && height == -1) {
      dirtyIndices[cell] = -1;
      return;
    }
    long packed = cacheTimes[cell];
    // Positions are converted to 16-pixel tiles. For example, x 20 with width 40 covers pixels 20
    // to 59, which is tiles 1 to 3, so cellWidth is 3.
    int cellX = x / 16;
    int cellY = y / 16;
    int endX;
    int cellWidth =
        (endX = x + width - 1) / 16 - cellX + 1;
    int endY;
    int cellHeight =
        (endY = y + height - 1) / 16 - cellY + 1;
    // A stored value of -1 means no rectangle is stored. Otherwise the new tiles are widened to
    // the bounding box of both rectangles.
    if (packed != -1L) {
      // Merge with the rectangle already stored for this cell.
      short s1 = (short) (int) ((packed & ~0xffffffffffffL) >> 48);
      short s2 = (short) (int) ((packed & 0xffff00000000L) >> 32);
      short s3 = (short) (int) ((packed & ~0xffffL) >> 16);
      short s4 = (short) (int) (packed & 0xffffL);
      int maxX = cellX + cellWidth >= s1 + s3 ? cellX + cellWidth : s1 + s3;
      int maxY = cellY + cellHeight >= s2 + s4 ? cellY + cellHeight : s2 + s4;
      cellX = cellX <= s1 ? cellX : s1;
      cellY = cellY <= s2 ? cellY : s2;
      cellWidth = maxX - cellX;
      cellHeight = maxY - cellY;
    }
    // Pack x, y, width and height in 16-pixel tiles into one long.
    long acc = cellX & 65535;
    acc = (acc << 16) + (cellY & 65535);
    acc = (acc << 16) + (cellWidth & 65535);
    acc = (acc << 16) + (cellHeight & 65535);
    cacheTimes[cell] = acc;
    // Bit 128 of value 3 marks the cell as already queued, so it enters dirtyIndices at most once.
    // The list grows by 10 entries when it is full.
    cacheValid[cell] = false;
    if ((getObjectValue(cell, 3) & 128) == 0) {
      setObjectValue(cell, 3,
          getObjectValue(cell, 3) | 128);
      if (dirtyIndices.length <= cacheCursor) {
        int[] previous = dirtyIndices;
        int newLength = cacheCursor + 10;
        int[] grown = new int[newLength];
        System.arraycopy(previous, 0, grown, 0, minLength(previous.length, newLength));
        dirtyIndices = grown;
      }
      dirtyIndices[cacheCursor++] = cell;
    }
  }

  private static void refreshCell(int cell) {
    setCellBounds(cell,
        getObjectValue(cell, 6),
        getObjectValue(cell, 7),
        getObjectValue(cell, 8),
        getObjectValue(cell, 9));
  }
}
