import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All drawing state is static and shared by every instance. One cell is 16 pixels, hence the
 * shifts by 4.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int viewX;
    private static int viewY;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int objectCount;
    private static short[] objectOrder;
    private static Image tmpImg;
    private static int keyState = 0;
    private static int slowMotion = 0;
    private static boolean resourcesLoaded = false;
    private static long speedTimer = -1L;
    /**
     * This is indexed by object number; only objects whose entry is true are redrawn after the
     * tiles.
     */
    private static boolean[] entityPointers = new boolean[208];
    private static Image[] tileImages;
    private static int[] tileLookup;
    private static short fieldWidth;
    private static short fieldHeight;
    private static Graphics graphics;
    private static int backBufferWidth;
    private static int backBufferHeight;
    // Per-cell draw flags: bit 1 = base layer, bit 2 = middle layer, bit 4 = top layer
    private static byte[][] flags;
    private static int activeMap;
    // Rectangles (x, y, w, h in cells) of each map
    private static byte[][] mapRects;
    private static int visibleRectCount = 0;
    /**
     * This holds four ints (x, y, w, h in cells) for each of the first visibleRectCount visible
     * rectangles.
     */
    private static int[] visibleRects = new int[0];
    private static byte[] rectIndices = new byte[0];
    private static int effectType;
    private static int effectFrame;
    private static short[][] spriteData;
    private static int cameraX;
    private static int cameraY;
    private static RecordStore activeRecordstore;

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
     * the base, middle and top layers, then the objects the area touches. The flags bits record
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
            (g = graphics).setColor(-16777216);
            int[] lookup = tileLookup;
            if (drawEffects && effectType != -1) {
                int owner = skipObject;
                int unusedTile = -1;
                int areaTop = top;
                int areaLeft = left;
                int areaRows = rowCount;
                int areaCols = colCount;
                int areaRow = firstRow;
                int areaCol = firstCol;
                int[] effectLookup = tileLookup;
                // The effect pass clips to the area and puts the caller's clip back afterwards.
                int[] savedClip = saveClip(graphics);
                setClip(graphics, areaLeft, areaTop, areaCols << 4, areaRows << 4);
                int lastRect = visibleRectCount - 1;
                for (int r = 0; r <= lastRect; r++) {
                    int rectX = visibleRects[r << 2];
                    int rectY = visibleRects[(r << 2) + 1];
                    int rectW = visibleRects[(r << 2) + 2];
                    int rectH = visibleRects[(r << 2) + 3];
                    int[] overlap;
                    if ((overlap = intersectRect(new int[]{rectX, rectY, rectW, rectH},
                            new int[]{areaCol, areaRow, areaCols, areaRows}))[2] > 0 && overlap[3] > 0) {
                        int ox = overlap[0];
                        int oy = overlap[1];
                        int ow = overlap[2];
                        int oh = overlap[3];
                        int dx;
                        int drawX = areaLeft + ((dx = ox - areaCol) << 4);
                        int dy;
                        int drawY = areaTop + ((dy = oy - areaRow) << 4);
                        int shiftX = 0;
                        int shiftXAlt = 0;
                        int shiftY = 0;
                        int direction = 0;
                        int unusedShift = 0;
                        // Offsets of the animated effect for the current frame
                        switch (effectType) {
                            case 0:
                                // The shift steps down from 15 to 0, one pixel per frame, over a
                                // 16-frame cycle.
                                shiftY = 15 - effectFrame % 16;
                                break;
                            case 1:
                                {
                                    int phase;
                                    // Over a 48-frame cycle, frames 0-15 sweep the shift twice at
                                    // double speed (phase 3 gives 15-6 = 9). Frames 24-39 sweep it
                                    // once from 0 up to 15. All other frames leave it at 0.
                                    if ((phase = effectFrame % 48) < 16) {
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
                                shiftY = 15 - (effectFrame >> 2) % 16;
                                break;
                            case 3:
                                {
                                    shiftY = 0;
                                    // The phase runs 0..23 at 3/5 of the frame rate. Phases 0-7
                                    // ramp up, 8-12 hold at 8 and 13-19 ramp down; from 13 on the
                                    // direction flips. For example, phase 15 gives amount 5 and
                                    // shiftX 3, while altAmount (24-15)*2/3 = 6 gives shiftXAlt 4.
                                    int phase = effectFrame * 3 / 5 % 24;
                                    int amount = 0;
                                    int unusedAmount = 0;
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
                        if ((tile = getTileIndex(fieldWidth * oy + ox, -1, -1, 0)) >= 0) {
                            // Lookup entries pack the image index in the high 16 bits and a
                            // horizontal offset into that image in the low 16 bits. The image is
                            // drawn offset pixels to the left, so the wanted 16-pixel slice lands
                            // on the cell.
                            Image image = tileImages[effectLookup[tile] >>> 16];
                            int imageOffset = effectLookup[tile] & 0xffff;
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
                                } else if (row == oh - 1 && effectType == 2) {
                                    clipH = shiftY;
                                }
                                int col = 0;
                                int colX = drawX - shiftX;
                                while (col < ow) {
                                    cell: {
                                        if ((flags[ox + col][oy + row] & 1) == 0) {
                                            // When a skipped owner is given, cells under another
                                            // object are left out. That object must have bit 1
                                            // clear and bit 8 set in value 2, and not be linked to
                                            // the owner.
                                            if (owner != 0) {
                                                short[] order = objectOrder;
                                                int covered = 0;
                                                for (int k = 0; k < objectCount; k++) {
                                                    int objFlags;
                                                    if (owner != order[k]
                                                            && ((objFlags = getObjectValue(order[k], 2)) & 1) == 0
                                                            && (objFlags & 8) != 0
                                                            && objectCoversCell(order[k], col + ox, row + oy)
                                                            && !isLinked(owner, order[k])) {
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
                                            flags[ox + col][oy + row] = 1;
                                            if (effectType == 2) {
                                                // The background from lookup entry 180 is drawn
                                                // twice, 16 pixels apart, so the scrolled copy
                                                // covers the whole cell. The overlay is then drawn
                                                // unshifted at the cell's real top (rowY + shiftY).
                                                clipRect(graphics, clipX, rowY + shiftY, clipW, 16);
                                                graphics.drawImage(tileImages[effectLookup[180] >>> 16],
                                                        colX - (effectLookup[180] & 0xffff), rowY, 0);
                                                graphics.drawImage(tileImages[effectLookup[180] >>> 16],
                                                        colX - (effectLookup[180] & 0xffff), rowY + 16, 0);
                                                int overlay;
                                                if ((overlay = getTileIndex(-1, ox + col, oy + row, 0)) >= 0) {
                                                    int imageIndex = effectLookup[overlay] >>> 16;
                                                    int offset = effectLookup[overlay] & 0xffff;
                                                    Image overlayImage = tileImages[imageIndex];
                                                    graphics.drawImage(overlayImage, colX - offset, rowY + shiftY, 0);
                                                }
                                            } else if (effectType == 0) {
                                                clipRect(graphics, clipX, rowY + shiftY, clipW, 16);
                                                graphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                graphics.drawImage(image, colX - imageOffset, rowY + 16, 0);
                                            } else if (effectType == 1) {
                                                // The two clipped draws together fill exactly one
                                                // 16x16 cell: the tile is shown shifted left by
                                                // shiftX pixels, and its left strip reappears on the
                                                // right. For example, shiftX 5 shows 11 columns from
                                                // the first copy and 5 from the copy at colX + 16.
                                                clipRect(graphics, colX + shiftX, clipY, 16 - shiftX, clipH);
                                                graphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                clipRect(graphics, colX + 16, clipY, shiftX, clipH);
                                                graphics.drawImage(image, colX + 16 - imageOffset, rowY, 0);
                                            } else if (effectType == 3) {
                                                int savedX = 0;
                                                int savedShift = 0;
                                                // Checkerboard cells move opposite to the others
                                                if ((ox + col) % 2 == 0 && (oy + row) % 2 == 0
                                                        || (ox + col) % 2 == 1 && (oy + row) % 2 == 1) {
                                                    if (direction == 1) {
                                                        savedShift = shiftX;
                                                        savedX = colX;
                                                        // right is the cell's true left edge (colX +
                                                        // shiftX). Rebuilding colX from it keeps the clip
                                                        // window on the cell while this cell uses shiftXAlt
                                                        // instead of shiftX.
                                                        int right = colX + shiftX;
                                                        shiftX = shiftXAlt;
                                                        colX = right - shiftX;
                                                    }
                                                } else if (direction == -1) {
                                                    savedShift = shiftX;
                                                    savedX = colX;
                                                    int right = colX + shiftX;
                                                    shiftX = shiftXAlt;
                                                    colX = right - shiftX;
                                                }
                                                clipRect(graphics, colX + shiftX, clipY, 16 - shiftX, clipH);
                                                graphics.drawImage(image, colX - imageOffset, rowY, 0);
                                                clipRect(graphics, colX + 16, clipY, shiftX, clipH);
                                                graphics.drawImage(image, colX + 16 - imageOffset, rowY, 0);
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
                restoreClip(graphics, savedClip);
            }
            for (int row = firstRow; row < firstRow + rowCount; row++) {
                int cellIndex = fieldWidth * row + firstCol;
                int rowOffset;
                int y = top + ((rowOffset = row - firstRow) << 4);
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
                    if (col >= 0 && col < fieldWidth && row >= 0 && row < fieldHeight) {
                        // Without effects, only the top layer (2) is drawn.
                        layers: for (int layer = drawEffects ? 0 : 2; layer < 3; layer++) {
                            // Skip layers already drawn in this cell
                            switch (layer) {
                                case 0:
                                    if ((flags[col][row] & 1) != 0) {
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if ((flags[col][row] & 2) != 0) {
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if ((flags[col][row] & 4) == 0) {
                                        break;
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            if (!skipTopLayer || layer != 2) {
                                if (layer == 0) {
                                    int cellRow = row;
                                    int cellCol = col;
                                    int rectIdx = 0;
                                    int inRect;
                                    while (true) {
                                        if (rectIdx >= visibleRectCount) {
                                            inRect = 0;
                                            break;
                                        }
                                        // rectIndices maps each visible slot back to its rectangle
                                        // in mapRects. The base layer is left out of cells inside
                                        // any visible rectangle, because the effect pass owns
                                        // those cells.
                                        int base = rectIndices[rectIdx] << 2;
                                        if (rectsOverlap(cellCol, cellRow, 1, 1, mapRects[activeMap][base++],
                                                mapRects[activeMap][base++], mapRects[activeMap][base++],
                                                mapRects[activeMap][base])) {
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
                                    short[] order = objectOrder;
                                    for (int k = 0; k < objectCount; k++) {
                                        int objFlags;
                                        if (skipObject != order[k] && ((objFlags = getObjectValue(order[k], 2)) & 1) == 0
                                                && (objFlags & 8) != 0 && objectCoversCell(order[k], col, row)
                                                && !isLinked(skipObject, order[k])) {
                                            continue layers;
                                        }
                                    }
                                }
                                // This skips the top layer where an object on the active map that
                                // is linked to skipObject covers the cell.
                                if (!skipTopLayer && skipObject != -1 && layer == 2) {
                                    short[] order = objectOrder;
                                    for (int k = 0; k < objectCount; k++) {
                                        short obj = order[k];
                                        int objFlags;
                                        if (skipObject != obj && ((objFlags = getObjectValue(obj, 2)) & 1) == 0
                                                && (objFlags & 8) != 0 && getObjectValue(obj, 1) == activeMap
                                                && objectCoversCell(obj, col, row) && isLinked(skipObject, obj)) {
                                            continue layers;
                                        }
                                    }
                                }
                                // With no skipped object, the top layer is left out under every
                                // visible object on the active map whose value 3 is non-negative.
                                if (drawEffects && layer == 2 && skipObject == -1) {
                                    short[] order = objectOrder;
                                    for (int k = 0; k < objectCount; k++) {
                                        short obj;
                                        int objFlags;
                                        if ((obj = order[k]) != -1 && obj != -2 && spriteData[obj] != null
                                                && ((objFlags = getObjectValue(obj, 2)) & 1) == 0 && (objFlags & 8) != 0
                                                && getObjectValue(obj, 3) >= 0 && getObjectValue(obj, 1) == activeMap
                                                && objectCoversCell(obj, col, row)) {
                                            continue layers;
                                        }
                                    }
                                }
                                int tile = getTileIndex(cellIndex, col, row, layer);
                                // Only an index of -1 on the base layer paints the cell black. Any
                                // other negative index draws nothing and leaves the flag unset.
                                if (layer == 0 && tile == -1) {
                                    flags[col][row] |= 1;
                                    // clipRect intersects with the current clip, so the clip is
                                    // widened to the whole buffer first. Otherwise each cell would
                                    // be clipped by the previous cell's 16x16 window.
                                    setClip(g, clipLeft, clipTop, backBufferWidth - clipLeft, backBufferHeight - clipTop);
                                    clipRect(g, x, y, 16, 16);
                                    g.setColor(0);
                                    g.fillRect(x, y, 16, 16);
                                } else if (tile >= 0) {
                                    int imageIndex = lookup[tile] >>> 16;
                                    int offset = lookup[tile] & 0xffff;
                                    setClip(g, clipLeft, clipTop, backBufferWidth - clipLeft, backBufferHeight - clipTop);
                                    clipRect(g, x, y, 16, 16);
                                    switch (layer) {
                                        case 0:
                                            flags[col][row] |= 1;
                                            break;
                                        case 1:
                                            flags[col][row] |= 2;
                                            break;
                                        case 2:
                                            flags[col][row] |= 4;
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
                short[] order = objectOrder;
                int areaX = cameraX + left;
                int areaY = cameraY + top;
                int areaW = colCount << 4;
                int areaH = rowCount << 4;
                int count = objectCount;
                for (int k = 0; k < count; k++) {
                    if (skipObject != order[k] && order[k] != -1) {
                        short[] sprite = spriteData[order[k]];
                        // Sprite layout: sprite[0] is the index of the current frame record, and a
                        // value of -1 there hides the object. Entries frame+6 .. frame+9 hold the
                        // frame box x, y, w, h in world pixels.
                        if (entityPointers[order[k]] && sprite != null && sprite.length > 0 && sprite[sprite[0]] != -1) {
                            short frame = sprite[0];
                            short spriteX = sprite[frame + 6];
                            short spriteY = sprite[frame + 7];
                            short spriteW = sprite[frame + 8];
                            short spriteH = sprite[frame + 9];
                            int right = alignToCell(spriteX + spriteW);
                            int bottom = alignToCell(spriteY + spriteH);
                            short originX = spriteX;
                            // The left and top are rounded down to a 16-pixel boundary, so x 37
                            // becomes 32.
                            int cellX = spriteX / 16 << 4;
                            short originY = spriteY;
                            int cellY = spriteY / 16 << 4;
                            int width = right - cellX;
                            int height = bottom - cellY;
                            // The area is in world pixels (the camera plus the buffer position).
                            // The object's cell-aligned box is widened by one pixel on each side
                            // before the test.
                            if (rectsOverlap(areaX, areaY, areaW, areaH, cellX - 1, cellY - 1, width + 2, height + 2)) {
                                redrawObject(order[k], cellX, cellY, width, height);
                            }
                        }
                    }
                }
            }
            resetClip(g, 0, 0, backBufferWidth, backBufferHeight);
        }
    }

    /**
     * True when the current frame box overlaps the cell's 16x16 pixel square, so cell (2,3) is
     * tested as 32,48,16,16. Objects with no sprite data, or with a frame entry of -1, never cover
     * a cell.
     */
    private static boolean objectCoversCell(int object, int cellX, int cellY) {
        short[] sprite;
        if ((sprite = spriteData[object]) == null) {
            return false;
        }
        short frame = sprite[0];
        if (sprite.length > 0 && sprite[frame] != -1 && rectsOverlap(cellX << 4, cellY << 4, 16, 16,
                sprite[frame + 6], sprite[frame + 7], sprite[frame + 8], sprite[frame + 9])) {
            return true;
        }
        return false;
    }

    private static void clearAllFlags() {
        for (int i = 0; i < flags.length; i++) {
            // Every column is assumed to be as long as column 0.
            for (int j = 0; j < flags[0].length; j++) {
                flags[i][j] = 0;
            }
        }
    }

    private static void clearFlagsInRect(int x, int y, int w, int h) {
        // Calculate intersection with field bounds
        int[] fieldRect = new int[]{0, 0, fieldWidth, fieldHeight};
        int[] clearRect = new int[]{x, y, w, h};
        // The rectangle is in cells and indexes flags as [x][y]; parts outside the field are
        // ignored.
        int[] t = intersectRect(fieldRect, clearRect);
        
        // Early return if no intersection
        if (t[2] <= 0 || t[3] <= 0) return;
        
        // Clear all cell flags in the intersection area
        for (int i = t[0]; i < t[0] + t[2]; i++)
            for (int j = t[1]; j < t[1] + t[3]; j++)
                flags[i][j] = 0;
    }

    // Collects the rectangles of the active map that lie within the camera view, in cells
    private static void updateVisibleRects() {
        visibleRectCount = 0;
        int length = mapRects[activeMap].length;
        // The buffers are reallocated only when the active map's rectangle count changes;
        // otherwise they are reused.
        if (rectIndices == null || rectIndices.length != length / 4) {
            rectIndices = new byte[length / 4];
            visibleRects = new int[length];
        }
        int pos = 0;
        while (pos < length) {
            byte rectX = mapRects[activeMap][pos++];
            byte rectY = mapRects[activeMap][pos++];
            byte rectW = mapRects[activeMap][pos++];
            byte rectH = mapRects[activeMap][pos++];
            int[] rect = new int[4];
            byte copyX = rectX;
            rect[0] = rectX << 4;
            byte copyY = rectY;
            rect[1] = rectY << 4;
            byte copyW = rectW;
            rect[2] = rectW << 4;
            byte copyH = rectH;
            rect[3] = rectH << 4;
            int[] overlap;
            int inView;
            // For example, rectangle cells (2,1,5,4) become pixels (32,16,80,64). Against a
            // 128x128 view at camera (48,0) the overlap is (48,16,64,64), which is stored as cells
            // (3,1,4,4).
            if ((inView = (overlap = intersectRect(rect, new int[]{cameraX, cameraY, backBufferWidth, backBufferHeight}))[2] > 0
                    && overlap[3] > 0 ? 1 : 0) != 0) {
                int overlapX;
                // Dividing by 16 truncates, so a view edge that is not aligned to a cell drops the
                // partial cell.
                visibleRects[visibleRectCount << 2] = (overlapX = overlap[0]) / 16;
                int overlapY;
                visibleRects[(visibleRectCount << 2) + 1] = (overlapY = overlap[1]) / 16;
                int overlapW;
                visibleRects[(visibleRectCount << 2) + 2] = (overlapW = overlap[2]) / 16;
                int overlapH;
                visibleRects[(visibleRectCount << 2) + 3] = (overlapH = overlap[3]) / 16;
                // Rectangle numbers are stored as bytes, so they must stay below 128 to read back
                // unchanged.
                rectIndices[visibleRectCount] = (byte) ((pos - 4) / 4);
                visibleRectCount++;
            }
        }
    }
}
