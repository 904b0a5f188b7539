import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so one set of loaded resources and entities is shared by
 * every caller.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int viewX, viewY;
    private static int boxWidth, boxHeight;
    private static int coinCount;
    private static int dirtyFlag;
    private static int finished;
    private static int[] buttonY = new int[4];
    private static byte[] byteData;
    private static boolean dragging = false;
    private static char[] paletteChars;
    private static int activeIndex = -1;
    private static int dragOffset = 0;
    private static Image[] tileImages;
    private static byte[][] cellFlags;
    private static byte[][][] binaryBlocks;
    private static String currentResource;
    private static char[] logoLetters = {'P', 'L', 'T', 'E'};
    private static byte[] paletteData;
    private static short[][] sprites;
    private static byte[][][] frameIndexTables;
    private static byte[][] spritePixels;
    private static short[][][] frameTiles;
    private static short[][] spriteOffsets;
    private static Image[] bankImages;
    private static short[][] entities;
    private static int viewLeftPx;
    private static int viewTopPx;
    private static int[] entityOrder;
    private static DataInputStream chunkStream;
    private static int chunkPos;
    private static String chunkName;
    private static short[] stateValues;
    private static int[] colorBuffer2;
    private static GameMidlet hostApp2;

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

            if (sprites[spriteIndex] == null) {
                return;
            }

            short[] sprite = sprites[spriteIndex];
            short[][] frameAnim = frameTiles[spriteIndex];
            short frameCount = sprite[2];
            int slot = base + 10 + frameCount;
            int changed = 0;

            short flags;
            if (((flags = entity[base + 3]) & 16) != 0) {
                return;
            }

            // Bit 8 is cleared here so that, after each updateObjectState call, a set bit 8 or a
            // replaced entities entry means the callback changed or removed this entity and this
            // pass must stop.
            entity[base + 3] &= ~8;
            byte[] pixels = spritePixels[spriteIndex];

            for (int f = 0; f < frameCount; f++) {
                entity[slot + 1] -= step;
                if (entity[slot + 1] <= 0) {
                    byte packed;
                    // Frame records take 4 shorts for wide frames and 5 otherwise, plus 2 for the
                    // movement pair when bit 7 is set. E.g. a plain frame with movement takes 7.
                    int wide = ((packed = pixels[frameCount + f]) >> 1 & 3) == 1 ? 1 : 0;
                    int extra = (packed & 128) != 0 ? 1 : 0;
                    int stride = wide != 0 ? 4 : 5;
                    if (extra != 0) {
                        stride += 2;
                    }

                    changed = 1;
                    short rawPos;
                    int reverse = ((rawPos = entity[slot]) & '耀') != 0 ? 1 : 0;
                    int index;
                    // Raw 32767 is the not-started marker. The first advance wraps it to frame 0
                    // without any end-of-cycle handling.
                    if ((index = (rawPos & 32767) + 1) == '耀') {
                        index = 0;
                    } else if (index >= frameAnim[f].length / stride) {
                        // At the end of a layer's frames, with bit 1 set, the end is reported as
                        // state -1 unless the entity has already finished.
                        if (entity[base + 2] != -2 && (flags & 1) != 0) {
                            updateObjectState(entityIndex, spriteIndex, -1);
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
                            updateObjectState(entityIndex, spriteIndex, 0);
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
                                    updateObjectState(entityIndex, spriteIndex, t + 1);
                                    if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    short[] frame = frameAnim[f];
                    int frameBase = index * stride;
                    int pos = base + 10 + frameCount * 3 + f * 6;
                    int noDraw = 1;
                    if (reverse != 0 && wide == 0) {
                        short dx = frame[frameBase + 4];
                        short srcIdx;
                        if ((srcIdx = frame[frameBase + 1]) >= 0) {
                            noDraw = 0;
                            // Bits 4-6 pick one of eight banks after sprite[3]. Each bank holds
                            // four shorts per source image: x, y, w, h. Banks load on first use.
                            int bankSel = (dx & 112) >> 4;
                            short[] offs;
                            if ((offs = spriteOffsets[sprite[3] + bankSel]) == null) {
                                offs = getBankFrames(sprite[3] + bankSel);
                            }

                            short oldX = entity[pos + 4];
                            // The layer box is the frame offset plus the layer's own offset at
                            // pos+4/+5. pos += 2 leaves those offsets untouched.
                            entity[pos++] = (short) (frame[frameBase + 2] + oldX);
                            short oldY = entity[pos + 4];
                            entity[pos++] = (short) (frame[frameBase + 3] + oldY);
                            entity[pos++] = offs[(srcIdx << 2) + 2];
                            entity[pos++] = offs[(srcIdx << 2) + 3];
                            pos += 2;
                        }
                    }

                    // A layer with nothing to draw gets a sentinel box with origin 32767 and size
                    // -32768.
                    if (noDraw != 0) {
                        int markPos = pos++;
                        entity[pos++] = 32767;
                        entity[markPos] = 32767;
                        int markPos2 = pos++;
                        entity[pos] = -32768;
                        entity[markPos2] = -32768;
                    }

                    if (extra != 0) {
                        short dx = frame[frameBase + 5];
                        short dy = frame[frameBase + 6];
                        if (dx != 0 || dy != 0) {
                            entity[base + 4] += dx;
                            entity[base + 5] += dy;
                            if (entity != entities[entityIndex] || (entity[base + 3] & 8) != 0) {
                                return;
                            }
                        }
                    }

                    entity[slot] = (short) ((reverse != 0 ? '耀' : 0) + index);
                    // The timer refill is speed times frame duration, e.g. speed 3 and duration 4
                    // add 12. Only one frame advances per call, so any overshoot carries into the
                    // new timer. A non-negative timer that wraps below zero here is clamped to
                    // 32767.
                    int positive = entity[slot + 1] >= 0 ? 1 : 0;
                    entity[slot + 1] += (short) (entity[base + 1] * frame[frameBase]);
                    if (positive != 0 && entity[slot + 1] < 0) {
                        entity[slot + 1] = 32767;
                    }
                }

                slot += 2;
            }

            // This builds the union of all layer boxes, stored relative to the position. Bit 64
            // marks the box as updated. Bit 4 is cleared by drawSprite, so updateSprite runs only
            // once between draws.
            if (changed != 0) {
                short minX = 32767;
                short minY = 32767;
                int maxX = -32768;
                int maxY = -32768;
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
                    updateSprite(entityIndex);
                }
            }
        }
    }

    /**
     * Moves the entity to (x, y) and shifts its box by the same delta, e.g. moving x from 10 to 15
     * moves box x by 5. updateSprite runs before the position changes, so it sees the old
     * position.
     */
    private static void moveSprite(int entityIndex, int x, int y) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        if ((entity[base + 3] & 4) == 0) {
            entity[base + 3] |= 4;
            updateSprite(entityIndex);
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
    private static boolean setFrameBounds(int entityIndex, int frame, int x, int y) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return false;
        } else {
            short[] sprite;
            int pos = base + 10 + (sprite = sprites[spriteIndex])[2] * 3 + frame * 6;
            boolean changed = entity[pos + 4] != x || entity[pos + 5] != y;
            entity[pos + 4] = (short) x;
            entity[pos + 5] = (short) y;
            short[] entity2;
            short base2 = (entity2 = entities[entityIndex])[0];
            short spriteIndex2 = entity2[base2];
            short[] sprite2;
            short frameCount = (sprite2 = sprites[spriteIndex2])[2];
            int p = base2 + 10 + frameCount * 3;
            short minX = 32767;
            short maxX = -32768;
            short minY = 32767;
            short maxY = -32768;

            for (int k = 0; k < frameCount; k++) {
                short x0 = entity2[p];
                short y0 = entity2[p + 1];
                short w = entity2[p + 2];
                short h = entity2[p + 3];
                short dx = entity2[p + 4];
                short dy = entity2[p + 5];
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

            entity2[base2 + 6] = (short) (entity2[base2 + 4] + minX);
            entity2[base2 + 7] = (short) (entity2[base2 + 5] + minY);
            entity2[base2 + 8] = (short) (maxX - minX);
            entity2[base2 + 9] = (short) (maxY - minY);
            return changed;
        }
    }

    /**
     * Returns field offset (0-5: x, y, w, h, offset x, offset y) of one layer's record, or 0 when
     * there is no sprite.
     */
    private static int getFrameValue(int entityIndex, int frame, int offset) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return 0;
        } else {
            short[] sprite;
            return entity[base + 10 + (sprite = sprites[spriteIndex])[2] * 3 + frame * 6 + offset];
        }
    }

    /**
     * Bit f of mask selects layer f. on sets that layer's enable bit and off clears it, keeping
     * the frame index. Only the first 32 layers can be selected.
     */
    private static void setFrameFlag(int entityIndex, int mask, boolean on) {
        short[] entity;
        short base = (entity = entities[entityIndex])[0];
        short spriteIndex;
        if ((spriteIndex = entity[base]) < 0) {
            return;
        } else {
            short[] sprite;
            short frameCount = (sprite = sprites[spriteIndex])[2];
            int bit = 1;

            for (int f = 0; f < frameCount; f++) {
                if ((mask & bit) != 0) {
                    int pos = base + 10 + frameCount + (f << 1);
                    entity[pos] = (short) (entity[pos] & '翿' | (on ? '耀' : 0));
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
                short[] sprite = sprites[spriteIndex];
                short[][] frameAnim = frameTiles[spriteIndex];
                short frameCount = sprite[2];
                int drawX = entity[base + 4] - viewLeftPx;
                int drawY = entity[base + 5] - viewTopPx;
                byte[] pixels = spritePixels[spriteIndex];

                for (int f = 0; f < frameCount; f++) {
                    // entity[base+10+f] names the layer drawn in place f. That layer's animation
                    // and frame word are used, together with the box offsets of place f.
                    short slotFrame = entity[base + 10 + f];
                    int slot = base + 10 + frameCount + (slotFrame << 1);
                    int pos = base + 10 + frameCount * 3 + f * 6;
                    short fx = entity[pos + 4];
                    short fy = entity[pos + 5];
                    short flagsVal;
                    if (((flagsVal = entity[slot]) & '耀') != 0) {
                        int idx;
                        // A not-started layer ends the whole draw, skipping later layers and
                        // leaving bit 4 set.
                        if ((idx = flagsVal & 32767) == 32767) {
                            return;
                        }

                        byte packed;
                        int wide;
                        int stride = (wide = ((packed = pixels[frameCount + slotFrame]) >> 1 & 3) == 1 ? 1 : 0) != 0 ? 4 : 5;
                        int extra;
                        if ((extra = (packed & 128) != 0 ? 1 : 0) != 0) {
                            stride += 2;
                        }

                        short[] frameRow = frameAnim[slotFrame];
                        int off = idx * stride;
                        // Wide frames draw no image. For sprite 11 they show the count from
                        // stateValues[58], clamped to at most 3. It is centred horizontally on the
                        // point and raised by one line height. A count of 0 or less removes the
                        // entity instead.
                        if (wide != 0) {
                            if (frameRow[off + 1] > 0) {
                                int dx = drawX + fx + frameRow[off + 2];
                                int dy = drawY + fy + frameRow[off + 3];
                                int ex = dx;
                                short kind = spriteIndex;
                                int target = entityIndex;
                                if (kind == 11) {
                                    short count;
                                    if ((count = stateValues[58]) <= 0) {
                                        unregisterSlot(target);
                                        entities[target] = null;
                                    } else {
                                        if (count > 3) {
                                            count = 3;
                                        }

                                        // -65536 is 0xFFFF0000, opaque red as ARGB.
                                        colorBuffer2[0] = -65536;
                                        drawDigits(0, count, 1, ex - (measureGlyph(0, (char) (count + 48), false) >> 1), dy - getLineHeight(0), false, false);
                                    }
                                }
                            }
                        } else {
                            short dataFlags = frameRow[off + 4];
                            short srcIdx;
                            if ((srcIdx = frameRow[off + 1]) >= 0) {
                                int bank = sprite[3] + ((dataFlags & 112) >> 4);
                                int subFlags = dataFlags & 15;
                                short[] offs;
                                if ((offs = spriteOffsets[bank]) == null) {
                                    offs = getBankFrames(bank);
                                }

                                int ox = frameRow[off + 2] + fx;
                                int oy = frameRow[off + 3] + fy;
                                short sx = offs[srcIdx << 2];
                                short sy = offs[(srcIdx << 2) + 1];
                                short sw = offs[(srcIdx << 2) + 2];
                                short sh = offs[(srcIdx << 2) + 3];
                                Image image = bankImages[bank];
                                int transform = 0;
                                int flipH = (subFlags & 1) != 0 ? 1 : 0;
                                int flipV = (subFlags & 2) != 0 ? 1 : 0;
                                int mode;
                                // The low two bits flip and the upper two rotate. The values are
                                // MIDP Sprite transforms: 1 is mirror plus 180° (vertical flip), 2
                                // is mirror, 3 is 180°, 5 is 90° and 6 is 270°. Quarter turns swap
                                // w and h.
                                switch (mode = subFlags >> 2) {
                                    case 1:
                                        transform = 5;
                                        sw = sh;
                                        sh = offs[(srcIdx << 2) + 2];
                                        break;
                                    case 2:
                                        transform = 3;
                                        break;
                                    case 3:
                                        transform = 6;
                                        sw = sh;
                                        sh = offs[(srcIdx << 2) + 2];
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
        byte[] data;
        if (index >= 0) {
            return readChunk(name, index);
        } else {
            data = readResource(name);
            return data;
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
            InputStream resourceAsStream = ((Object) hostApp2).getClass().getResourceAsStream(name);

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
            return new DataInputStream(((Object) hostApp2).getClass().getResourceAsStream(name));
        }
    }

    /**
     * For depth 32 with a palette slot, the PNG PLTE chunk is patched with the cached palette
     * before decoding. The palette loads once, and later calls reuse it whatever paletteSlot they
     * pass. data aliases raw, so the patch is made in place. Without a match the unpatched bytes
     * are decoded, and null or empty bytes give null.
     */
    private static Image loadImage(String name, int index, int bpp, int paletteSlot) {
        byte[] raw;
        byte[] copy = raw = loadBytes(name, index);
        int paletteIdx = paletteSlot;
        int bitDepth = bpp;
        byte[] data = copy;
        Image image;
        if (bitDepth == 32 && paletteIdx != -1) {
            if (paletteData == null) {
                loadPalette(paletteIdx);
            }

            // Locate the PLTE chunk and overwrite it with the loaded palette data
            char marker = (char) ((byte) (paletteData.length - 4));
            int pos = 0;
            boolean matched = false;

            while (pos < data.length) {
                // A match needs the byte before "PLTE" to equal the low byte of paletteData.length
                // - 4, which is the last byte of the chunk's length field. It also needs room for
                // the chunk after it.
                if (data[pos] == marker && pos + marker + logoLetters.length + 4 <= data.length) {
                    pos++;
                    matched = true;

                    for (int k = 0; k < logoLetters.length; k++) {
                        if (data[pos] != logoLetters[k]) {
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

        Image image1 = image;
        if (image == null) {
            image1 = raw != null && raw.length != 0 ? Image.createImage(raw, 0, raw.length) : null;
        }

        Image image2 = image1;
        Image image3 = image1;
        return image1;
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
                return stream.readShort() & '\uffff';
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
                        bytes[i] = (byte[]) ((byte[]) row);
                        break;
                    case 2:
                        shorts[i] = (short[]) ((short[]) row);
                        break;
                    case 4:
                        ints[i] = (int[]) ((int[]) row);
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
        Object unusedA = null;
        Object unusedB = null;

        try {
            byte[][][] tables;
            byte[][][] result = tables = new byte[readUnsigned(stream, 2)][][];

            for (int i = 0; i < tables.length; i++) {
                tables[i] = (byte[][]) ((byte[][]) readArray2D(stream, 1, 2));
            }

            return result;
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
            (chunkStream = new DataInputStream(((Object) hostApp2).getClass().getResourceAsStream(resourceName))).skip(3L);
            (entityOrder = new int[(chunkPos = chunkStream.readInt()) >> 2])[0] = chunkPos;

            for (int i = 1; i < entityOrder.length; i++) {
                entityOrder[i] = chunkStream.readInt();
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
        entityOrder = null;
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

            int start = entityOrder[index];
            int end = entityOrder[index + 1];
            if (start < chunkPos) {
                // Clearing chunkName stops openChunkFile from returning early for the same name.
                chunkName = null;
                openChunkFile(name);
            }

            chunkStream.skip(start - chunkPos);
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
}
