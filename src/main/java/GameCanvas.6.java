import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int boxOffsetX; // Collision box offset from an object's position.
    private static int boxOffsetY;
    private static int boxWidth; // Collision box size in pixels.
    private static int boxHeight;
    private static int activeCount; // Number of visible objects.
    private static short[] activeIndices; // Visible object list.
    private static int cursor; // Object the camera follows.
    private static int tempValue;
    private static int scratchValue;
    private static int spareValue;
    private static short[] gridData;
    private static Image auxImage;
    private static int counterValue = 0;
    private static int phaseValue = 0;
    private static int[] colorTable = {6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
    private static int[] shadeTable = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    private static long savedTime = -1L;
    private static int selectedIndex = -1;
    private static int pendingValue = 0;
    private static int gameState = 0;
    private static long[] cacheTimes = new long[208]; // Packed dirty tile rectangle per object.
    private static boolean[] cacheValid = new boolean[208]; // Per-object valid flag for the cached rectangle.
    private static int dirtyCount = 0;
    private static int[] dirtyIndices = new int[0]; // Objects whose old rectangle must be redrawn.
    private static Image[] tileImages;
    private static byte[] tileData;
    private static int paletteIndex;
    private static int[] tileLookup; // Tile image index in the high 16 bits, frame offset in the low bits.
    private static short mapCols; // Map width in tiles.
    private static short mapRows; // Map height in tiles.
    private static short mapPixelWidth;
    private static short mapPixelHeight;
    private static short tileVariant;
    private static Image bufferImage; // Offscreen map buffer.
    private static Graphics bufferGraphics;
    private static Image backBufferImage; // Second buffer used when copyArea cannot scroll in place.
    private static Graphics backGraphics;
    private static int moveBudget = 10; // Remaining budget before the next camera step.
    private static boolean firstFrame = true;
    private static boolean useDoubleBuffer;
    private static boolean forceRebuild;
    private static boolean mapLoaded;
    private static int viewWidth;
    private static int viewHeight;
    private static int centerOffsetX;
    private static int centerOffsetY;
    private static int viewCols; // Number of visible tile columns.
    private static int viewRows; // Number of visible tile rows.
    private static int cameraWidth;
    private static int cameraHeight;
    private static int focusMarginX;
    private static int focusMarginY;
    private static int camX; // Current camera pixel position.
    private static int camY;
    private static int targetCamX; // Camera position being scrolled towards.
    private static int targetCamY;
    private static int mapDrawX = 0;
    private static int mapDrawY = 0;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    private static int tileOriginX; // Camera position snapped to the tile grid.
    private static int tileOriginY;
    private static boolean fastDevice = true; // Device is fast enough for richer effects.
    private static boolean speedCheckPending = false;
    private static int maxSteps = 4;
    private static boolean smoothScroll = true;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[][] cellFlags; // Tile occupancy flags.
    private static int activeMap;
    private static int effectTimer; // Transient effect remaining time in ms.
    private static byte[][] frameData; // Animation rectangles per map.
    private static int animCount = 0;
    private static byte[] animIndices = new byte[0];
    private static int frameDelay; // Milliseconds per animation phase.
    private static int frameElapsed;
    private static int animStep;
    private static boolean[] tileVisible; // Tile usage cache per tile image.
    private static boolean scrolled;
    private static int[] pixelBuffer;
    private static String currentResource;
    private static byte[] chunkBuffer;
    private static short[][] spriteData; // Per-object sprite records.
    private static int drawOriginX; // Map pixel position of the buffer's top-left corner.
    private static int drawOriginY;
    private static int[] chunkOffsets;
    private static DataInputStream chunkStream;
    private static int chunkPos;
    private static String chunkName;
    private static int screenWidth;
    private static int screenHeight;

    private static void renderFrame(int elapsed) {
        Graphics target = bufferGraphics;
        if (firstFrame) {
            firstFrame = false;
            // Copies a black pixel over an overlapping area: if white is left behind,
            // copyArea cannot scroll in place and a second buffer is needed.
            Image image = Image.createImage(3, 1);
            Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 3, 1);
            graphics.setColor(0);
            graphics.fillRect(1, 0, 2, 1);
            graphics.copyArea(0, 0, 2, 1, 1, 0, 0);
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
            useDoubleBuffer = (pixel & 0xffffff) != 0;
        }
        Graphics backTarget = backGraphics;
        int reloadTiles = tileImages == null ? 1 : 0;
        int rebuildBuffers = bufferImage == null ? 1 : 0;
        if (useDoubleBuffer) {
            rebuildBuffers |= backBufferImage == null ? 1 : 0;
        }
        if (rebuildBuffers != 0 || forceRebuild || reloadTiles != 0) {
            if (reloadTiles != 0) {
                tileVisible = null;
                openChunkFile("/tiles.bin");
                tileData = loadBytes((String) null, 0);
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
                if (tileLookup == null && (lookupSize = tileImages.length * 10) > 0) {
                    tileLookup = new int[lookupSize];
                    for (int k = 0; k < lookupSize; k++) {
                        // Ten entries per tile image, each 16 pixels further on. Example: k = 23
                        // gives image 2 and offset 48, that is (2 << 16) + 48.
                        tileLookup[k] = (k / 10 << 16) + (k % 10 << 4);
                    }
                }
                loadPalette(paletteIndex);
                for (int tile = 0; tile < tileImages.length; tile++) {
                    // The usage table is built once, on the first pass, because it was cleared
                    // above.
                    if (tileVisible == null) {
                        // Marks every tile image that the map actually uses.
                        tileVisible = new boolean[tileImages.length];
                        for (int k = 0; k < tileImages.length; k++) {
                            tileVisible[k] = false;
                        }
                        for (int x = 0; x < mapCols; x++) {
                            for (int y = 0; y < mapRows; y++) {
                                for (int layer = 0; layer < 3; layer++) {
                                    int index;
                                    if ((index = tileIndexAt(-1, x, y, layer)) >= 0) {
                                        tileVisible[tileLookup[index] >>> 16] = true;
                                    }
                                }
                            }
                        }
                    }
                    if (tileVisible[tile]) {
                        if (tile < 5) {
                            tileImages[tile] = loadImage(null, tile + 1, 32, paletteIndex);
                        } else {
                            tileImages[tile] = loadImage(null, tile + 1, 0, -1);
                        }
                    }
                }
                closeChunkFile();
                chunkBuffer = null;
            }
            mapLoaded = true;
            if (rebuildBuffers != 0) {
                // The old buffers are released before the new ones are allocated, so both sets
                // never need to be held at once.
                bufferImage = null;
                bufferGraphics = null;
                backBufferImage = null;
                backGraphics = null;
                freeMemory();
                freeMemory();
                // The buffer is one 16-pixel tile larger than the view on every side. This matches
                // drawOriginX = tileOriginX - 16.
                bufferImage = Image.createImage(viewWidth + 32, viewHeight + 32);
                target = bufferGraphics = bufferImage.getGraphics();
                bufferWidth = bufferImage.getWidth();
                bufferHeight = bufferImage.getHeight();
                if (useDoubleBuffer) {
                    backBufferImage = Image.createImage(bufferWidth, bufferHeight);
                    backTarget = backGraphics = backBufferImage.getGraphics();
                    pixelBuffer = new int[1];
                }
            }
            target.setColor(0);
            target.setClip(0, 0, bufferWidth, bufferHeight);
            target.fillRect(0, 0, bufferWidth, bufferHeight);
            forceRebuild = false;
            // Snaps down to the tile grid: camX 37 gives 32.
            tileOriginX = camX / 16 << 4;
            tileOriginY = camY / 16 << 4;
            mapDrawX = clampScroll(0, bufferWidth - mapPixelWidth >> 1);
            mapDrawY = clampScroll(0, bufferHeight - mapPixelHeight >> 1);
            scrollOffsetX = clampScroll(0, screenWidth - mapPixelWidth >> 1);
            scrollOffsetY = clampScroll(0, screenHeight - mapPixelHeight >> 1);
            centerOffsetX = scrollOffsetX == 0 ? viewWidth - screenWidth >> 1 : 0;
            centerOffsetY = scrollOffsetY == 0 ? viewHeight - screenHeight >> 1 : 0;
            drawOriginX = tileOriginX - 16;
            drawOriginY = tileOriginY - 16;
            if (mapDrawX > 16) {
                mapDrawX -= 16;
            } else {
                mapDrawX = 0;
            }
            if (mapDrawY > 16) {
                mapDrawY -= 16;
            } else {
                mapDrawY = 0;
            }
            // When no centring offset remains, the buffer's surplus over screen plus margin is
            // split evenly. Example: 272 - 176 - 32 = 64 gives -32.
            if (mapDrawX == 0 && bufferWidth - screenWidth > 32) {
                mapDrawX = -(bufferWidth - screenWidth - 32) >> 1;
            }
            if (mapDrawY == 0 && bufferHeight - screenHeight > 32) {
                mapDrawY = -(bufferHeight - screenHeight - 32) >> 1;
            }
            resetView();
            clearCellFlags();
            buildVisibleRects();
            // Times a full redraw to decide whether the device counts as fast.
            long start = System.currentTimeMillis();
            drawMapArea(mapCols > viewCols ? camX / 16 - 1 : -1, mapRows > viewRows ? camY / 16 - 1 : -1,
                    viewCols + 2, viewRows + 2, 0, 0, true);
            Thread.yield();
            long duration = System.currentTimeMillis() - start;
            // Only a call with elapsed == -1 updates fastDevice. Such a call also skips the camera
            // movement below.
            if (elapsed == -1) {
                // A full redraw, including the yield, under 130 ms counts as fast.
                fastDevice = duration < 130L;
                speedCheckPending = false;
            }
            if (useDoubleBuffer) {
                // Copies the freshly drawn map so both buffers start with identical content.
                backTarget.drawImage(bufferImage, 0, 0, 20);
            }
        }
        drawOriginX = tileOriginX - 16;
        drawOriginY = tileOriginY - 16;
        scrolled = false;
        clearCellFlags();
        // Elapsed time builds up until a phase is due. Example: frameDelay 100 and 250 ms build-up
        // advance animStep by 2 and keep 50. frameDelay must not be zero.
        if ((frameElapsed += elapsed) >= frameDelay) {
            animStep += frameElapsed / frameDelay;
            frameElapsed %= frameDelay;
            for (int k = 0; k < animCount; k++) {
                // Each animation record is 4 bytes: x, y, width and height in tiles.
                int pos = animIndices[k] << 2;
                byte x = frameData[activeMap][pos++];
                byte y = frameData[activeMap][pos++];
                byte w = frameData[activeMap][pos++];
                byte h = frameData[activeMap][pos];
                drawMapArea(x, y, w, h, (x << 4) - drawOriginX, (y << 4) - drawOriginY, true);
            }
        }
        if (elapsed != -1) {
            System.currentTimeMillis();
            moveBudget -= decayCount(elapsed, 50);
            int steps = maxSteps;
            int distX;
            if ((distX = targetCamX - camX) < 0) {
                distX = -distX;
            }
            int distY;
            if ((distY = targetCamY - camY) < 0) {
                distY = -distY;
            }
            // Far jumps are covered in more steps at once.
            if (distX > screenWidth || distY > screenHeight) {
                steps = 16;
                // A debt of -160 repaid 10 per step allows exactly 16 steps this frame (-160 + 16
                // * 10 = 0).
                moveBudget = -160;
            }
            int stepSize = 2 * clampedMinutes(elapsed, 60, 4);
            // Each step repays 10 of the movement debt. Stepping stops once the debt is cleared or
            // the step count runs out.
            while (moveBudget < 0 && steps-- > 0) {
                moveBudget += 10;
                if (camX == targetCamX && camY == targetCamY) {
                    // At the target the budget is reset, so no debt builds up while the camera is
                    // idle.
                    moveBudget = 10;
                    break;
                }
                if (camX < targetCamX) {
                    camX += stepSize;
                    // Backs off any overshoot so the camera lands exactly on the target and never
                    // oscillates around it.
                    while (camX > targetCamX) {
                        camX--;
                    }
                } else if (camX > targetCamX) {
                    camX -= stepSize;
                    while (camX < targetCamX) {
                        camX++;
                    }
                }
                if (camY < targetCamY) {
                    camY += stepSize;
                    while (camY > targetCamY) {
                        camY--;
                    }
                    continue;
                }
                if (camY > targetCamY) {
                    camY -= stepSize;
                    while (camY < targetCamY) {
                        camY++;
                    }
                }
            }
            // The difference between the old and new snapped origins. Example: tileOriginX 32 and
            // camX 50 give a new origin of 48, so shiftX = -16 and the image moves one tile left.
            int shiftX = tileOriginX - (camX / 16 << 4);
            int shiftY = tileOriginY - (camY / 16 << 4);
            if (shiftX != 0 || shiftY != 0) {
                if (useDoubleBuffer) {
                    // Swaps the buffers and draws the old frame shifted into the new one.
                    Image previousImage = bufferImage;
                    Graphics previousGraphics = bufferGraphics;
                    bufferImage = backBufferImage;
                    Graphics graphics = bufferGraphics = backGraphics;
                    backBufferImage = previousImage;
                    backGraphics = previousGraphics;
                    clearArea(graphics, 0, 0, bufferWidth, bufferHeight);
                    graphics.translate(previousGraphics.getTranslateX() - graphics.getTranslateX(),
                            previousGraphics.getTranslateY() - graphics.getTranslateY());
                    graphics.drawImage(backBufferImage, shiftX - graphics.getTranslateX(),
                            shiftY - graphics.getTranslateY(), 20);
                    if (gameState == 4) {
                        drawHud();
                    }
                } else {
                    bufferGraphics.copyArea(0, 0, bufferWidth, bufferHeight,
                            shiftX - bufferGraphics.getTranslateX(), shiftY - bufferGraphics.getTranslateY(), 0);
                }
                int startCol = camX / 16 - 1;
                int startRow = camY / 16 - 1;
                int offsetX = camX % 16;
                int offsetY = camY % 16;
                int cols = viewCols + 2;
                if (offsetX > 0) {
                    cols++;
                }
                int rows = viewRows + 2;
                if (offsetY > 0) {
                    rows++;
                }
                int drawX = 0;
                int drawY = 0;
                tileOriginX = camX / 16 << 4;
                tileOriginY = camY / 16 << 4;
                drawOriginX = tileOriginX - 16;
                drawOriginY = tileOriginY - 16;
                resetView();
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
                        startRow = (tileOriginY + cameraHeight + shiftY + 16) / 16;
                        drawY = bufferHeight + shiftY;
                    } else if (shiftY < -16) {
                        drawY = -16;
                        startRow = (camY - 16) / 16;
                    }
                    clearFlagsInRect(startCol, startRow, cols, newRows);
                    drawMapArea(startCol, startRow, cols, newRows, 0, drawY, true);
                    scrolled = true;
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
                    int row = camY / 16 - 1;
                    if (shiftX < 0) {
                        drawX = bufferWidth + shiftX;
                        startCol = (tileOriginX + cameraWidth + shiftX + 16) / 16;
                    } else if (shiftX < -16) {
                        drawX = -16;
                        startCol = (camX - 16) / 16;
                    }
                    clearFlagsInRect(startCol, row, newCols, rows);
                    drawMapArea(startCol, row, newCols, rows, drawX, 0, true);
                    scrolled = true;
                }
                buildVisibleRects();
            }
            System.currentTimeMillis();
        }
        short[] visible = activeIndices;
        int visibleCount = activeCount;
        long[] rects = cacheTimes;
        // Restores the map under the rectangles of objects marked dirty.
        for (int k = 0; k < dirtyCount; k++) {
            int obj;
            if ((obj = dirtyIndices[k]) >= 0) {
                long packed = rects[obj];
                // -1L marks "no rectangle". Resetting it here stops the next redraw from merging
                // with a rectangle that has already been restored.
                rects[obj] = -1L;
                // Packed rectangle layout: column in bits 48-63, row in bits 32-47, width in
                // 16-31, height in 0-15. Each field is a signed 16-bit value, so a column of -1
                // stored as 0xffff decodes back to -1.
                short rectX = (short) (int) ((packed & ~0xffffffffffffL) >> 48);
                short rectY = (short) (int) ((packed & 0xffff00000000L) >> 32);
                short rectW = (short) (int) ((packed & ~0xffffL) >> 16);
                short rectH = (short) (int) (packed & 0xffffL);
                for (int y = rectY; y < rectY + rectH; y++) {
                    for (int x = rectX; x < rectX + rectW; x++) {
                        // Rectangles may reach past the map edge, for example at column -1, so
                        // only cells inside the map are reset.
                        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
                            cellFlags[x][y] = 0;
                        }
                    }
                }
                drawMapArea(rectX, rectY, rectW, rectH, (rectX << 4) - drawOriginX, (rectY << 4) - drawOriginY, true);
                dirtyIndices[k] = -1;
            }
        }
        dirtyCount = 0;
        for (int k = 0; k < visibleCount; k++) {
            short obj = visible[k];
            // An object is redrawn when its cache is invalid, when the map scrolled this frame, or
            // when it carries value bit 0x80 together with flag bit 8.
            if (!cacheValid[obj] || scrolled
                    || (getObjectValue(obj, 3) & 0x80) != 0 && (getObjectFlag(obj, 2) & 8) != 0) {
                if (getObjectFlag(obj, 3) >= 0) {
                    // Clears bit 0x80 so this request triggers only one redraw.
                    setObjectValue(obj, 3, getObjectValue(obj, 3) & ~0x80);
                    short[] record = spriteData[obj];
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
                    if ((packed = cacheTimes[obj]) != -1L) {
                        short oldX = (short) (int) ((packed & ~0xffffffffffffL) >> 48);
                        short oldY = (short) (int) ((packed & 0xffff00000000L) >> 32);
                        short oldW = (short) (int) ((packed & ~0xffffL) >> 16);
                        short oldH = (short) (int) (packed & 0xffffL);
                        // The union of the old and new rectangles, so the area the sprite left is
                        // repainted too.
                        int right = col + cols >= oldX + oldW ? col + cols : oldX + oldW;
                        int bottom = row + rows >= oldY + oldH ? row + rows : oldY + oldH;
                        col = col <= oldX ? col : (int) oldX;
                        row = row <= oldY ? row : (int) oldY;
                        cols = right - col;
                        rows = bottom - row;
                    }
                    long rect = (long) (col & 0xffff) << 16;
                    rect = (rect + (row & 0xffff)) << 16;
                    rect = (rect + (cols & 0xffff)) << 16;
                    rect += rows & 0xffff;
                    cacheTimes[obj] = rect;
                    int flags;
                    // With flag bit 1 clear, the map region is drawn before the sprite and again
                    // after it, with different options.
                    if (((flags = getObjectFlag(obj, 2)) & 1) == 0) {
                        drawMapRegion(col, row, cols, rows, (col << 4) - drawOriginX, (row << 4) - drawOriginY,
                                true, true, obj);
                    }
                    drawSprite(bufferGraphics, obj, false);
                    cacheValid[obj] = true;
                    if ((flags & 1) == 0) {
                        drawMapRegion(col, row, cols, rows, (col << 4) - drawOriginX, (row << 4) - drawOriginY,
                                false, false, obj);
                    }
                }
            }
        }
        if (effectTimer > 0) {
            effectTimer -= elapsed;
        }
    }

    // Returns 0 when the object may stand at (x, y), 132 outside the map, a tile hit or'ed
    // with 0x80, or 133 when another object is in the way.
    private static int testCollision(int index, int x, int y, boolean checkObjects, boolean fullCheck) {
        if (mapPixelWidth == 0) {
            return 0;
        }
        short[] record;
        if (((record = spriteData[index])[3] & 1) != 0) {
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
                // Cells are numbered row by row. Example: with mapCols 20, row 3 and column 5 give
                // cell 65.
                int cell = row * mapCols + firstCol;
                int col = firstCol;
                while (col <= lastCol) {
                    // Unless fullCheck is set, cells already covered at the old position are skipped.
                    if (fullCheck || col < oldFirstCol || col > oldLastCol || row < oldFirstRow || row > oldLastRow) {
                        int hit;
                        // Layers 0 and 1 are tested in order, and the first non-zero hit is
                        // returned.
                        if ((hit = probeTile(cell, -1, -1, 0)) != 0) {
                            return hit | 0x80;
                        }
                        if ((hit = probeTile(cell, -1, -1, 1)) != 0) {
                            return hit | 0x80;
                        }
                    }
                    col++;
                    cell++;
                }
            }
            // checkPlacement returns -1 when no other object is in the way.
            if (checkObjects && checkPlacement(index, x, y, 0, false, fullCheck) != -1) {
                return 133;
            }
            return 0;
        }
        return 132;
    }

    private static void moveCamera(int objIdx, boolean alwaysMove, boolean followFacing, int alignFlags) {
        if (objIdx < 0) {
            return;
        }
        int objX = getObjectValue(objIdx, 4);
        int objY = getObjectValue(objIdx, 5);
        int facing = getObjectFlag(objIdx, 4);
        // An off-screen object always retargets the camera.
        if (!alwaysMove) {
            int screenX = objX - camX;
            int screenY = objY - camY;
            // An object on screen only moves the camera when it nears the edge it faces.
            if (rectVisible(0, 0, viewWidth, viewHeight, screenX, screenY, 1, 1)) {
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
                        edgeW = viewWidth;
                        edgeH = focusMarginY >> 2;
                        break;
                    case 1:
                        edgeX = viewWidth - (focusMarginX >> 2);
                        edgeY = 0;
                        edgeW = focusMarginX >> 2;
                        edgeH = viewHeight;
                        break;
                    case 2:
                        edgeX = 0;
                        edgeY = viewHeight - (focusMarginY >> 2);
                        edgeW = viewWidth;
                        edgeH = focusMarginY >> 2;
                        break;
                    case 3:
                        edgeX = 0;
                        edgeY = 0;
                        edgeW = focusMarginX >> 2;
                        edgeH = viewHeight;
                        break;
                    default:
                        break;
                }
                // The object point is tested as an 8x8 box centred on it.
                if (!rectVisible(edgeX, edgeY, edgeW, edgeH, screenX - 4, screenY - 4, 8, 8)) {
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
                    newX = targetCamX;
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
                    newY = targetCamY;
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
        targetCamX = newX;
        targetCamY = newY;
    }

    private static void centerCameraOn(boolean p1) {
        // 514 is 0x202, which takes the centring case on both axes when not following the facing.
        moveCamera(cursor, p1, smoothScroll, 514);
    }

    private static void updateSprite(int objIdx) {
        short[] ss = spriteData[objIdx];
        // record[0] is the offset of the position block. base + 6..9 hold x, y, width and height.
        // A -1 at the base means no sprite.
        if (ss == null
                || ss.length <= 0
                || ss[ss[0]] == -1) {
            return;
        }
        applyBounds(
                objIdx,
                ss[ss[0] + 6],
                ss[ss[0] + 7],
                ss[ss[0] + 8],
                ss[ss[0] + 9]
        );
    }

}
