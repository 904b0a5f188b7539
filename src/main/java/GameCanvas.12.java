import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int mainState;
    private static int subState;
    private static int tickCount;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static short[] pendingIds;
    private static int cursor;
    private static int idleFrames;
    private static int selection;
    private static Image bufferImage;
    private static Image overlayImage;
    private static int[] palette = {6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
    private static int scrollX;
    private static int scrollY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static int frameCounter = 0;
    private static long startTime;
    private static Graphics offscreenGraphics;
    private static Image backgroundImage2;
    private static int[][] layerData;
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
    /**
     * -1 until computeBarEnd measures.
     */
    private static int barHeightCache = -1;
    private static int gridW;
    private static int slideFrom;
    private static int slideDelta;
    private static int progressValue;
    /**
     * -1 means the progress bar is not measured yet.
     */
    private static int progressTarget = -1;
    private static int progressBarWidth;
    private static int progressInset;
    private static int progressBarHeight;
    /**
     * White as 0xRRGGBB.
     */
    private static int progressColor = 16777215;
    private static boolean clearBackground = false;
    private static long lastTickMillis;
    private static short[][] frameInfo;
    private static byte[][][] frameIndexTables;
    private static byte[][] frameFlags;
    private static short[][][] frameTiles;
    private static short[][] animBankCache;
    private static Image[] bankImages;
    private static int chunkIndex;
    private static short[][] spriteData;
    private static int cursorPos;
    private static int currentLanguage;
    private static char[][] textTable;
    private static RecordStore recordStore;
    private static volatile int nextState;
    private static int screenWidth2;
    private static int screenHeight;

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
     * Slot 28 receives the status and slot 29 counts calls.
     */
    private static void shutdownSession(int status) {
        writeSlotValue(28, status, false);
        writeSlotValue(29, readSlotValue(29) + 1, false);
        boolean wasIdle = idleFrames > 0;
        // Failures here are dropped so the save and scheduling steps below still run.
        try {
            runSlots(-1, status);
        } catch (Exception e) {
        }
        // Saves only when idleFrames fell from positive to zero during runSlots and a cursor is
        // set.
        if (wasIdle && idleFrames == 0 && cursor >= 0) {
            saveGame(-1, -1, -1);
        }
        // A pending repaint schedules slot 21 unless state 5 is next; the flag is cleared either
        // way.
        if (needsRepaint) {
            if (nextState != 5) {
                scheduleSlot(21, false, -1, false);
            }
            needsRepaint = false;
        }
        if (nextState == 5) {
            short next = readSlotValue(79);
            if (next >= 0) {
                // Reset before scheduling so the queued id runs once.
                writeSlotValue(79, -1, false);
                scheduleSlot(next, false, -1, false);
            }
        }
    }

    /**
     * which is a bit mask; only the button images (bits 1 and 2) are kept once loaded, the rest
     * reload on every call.
     */
    private static void loadImages2(int which) {
        if ((which & 1) != 0 && leftButtonImage == null) {
            leftButtonImage = loadImage("/w.bin", 4, 0, 0);
        }
        if ((which & 2) != 0 && rightButtonImage == null) {
            rightButtonImage = loadImage("/w.bin", 5, 0, 0);
        }
        if ((which & 1024) != 0) {
            backgroundImage2 = loadImage("/w.bin", 0, 0, 0);
        }
        if ((which & 4) != 0) {
            menuImage = loadImage("/w.bin", 1, 0, 0);
        }
        // Bits 4, 256 and 512 all write menuImage; when several are set, 512 wins.
        if ((which & 256) != 0) {
            menuImage = loadImage("/w.bin", 2, 0, 0);
        }
        if ((which & 512) != 0) {
            menuImage = loadImage("/w.bin", 3, 0, 0);
        }
        if ((which & 16) != 0) {
            frameImage = loadImage("/s.bin", 0, 0, 0);
        }
        if ((which & 8) != 0) {
            // Title comes from the language table unless no language is set and cursorPos exceeds
            // 1.
            if (currentLanguage != -1 || cursorPos <= 1) {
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

    private static void setState(int state) {
        exitCode = state;
        // -1 also forgets the bar measurement so state 100 measures again.
        if (exitCode == -1) {
            progressTarget = -1;
        }
        animating2 = false;
        lastTickMillis = System.currentTimeMillis();
        stateTicks = 0;
        switch (exitCode) {
        case 0:
        case 1:
        case 2:
            stateDuration = 2000;
            return;
        case 3:
            slideFrom = gridW;
            slideDelta = screenHeight - gridW;
            cameraTargetX = -bannerHeight2;
            bannerY = screenHeight;
            stateDuration = 800;
            return;
        case 4:
            cameraTargetX = gridW - bannerHeight2;
            bannerY = gridW;
            stateDuration = 1000;
            return;
        case 5:
            cameraTargetX = -bannerHeight2;
            bannerY = 0;
            stateDuration = 1000;
            return;
        case 6:
            stateDuration = 1000;
            return;
        case 100:
            // Needs both button images loaded (loadImages2 bits 1 and 2).
            if (progressTarget == -1) {
                progressTarget = 0;
                progressBarHeight = leftButtonImage.getHeight();
                // Half the height difference, e.g. 12 and 8 give 2; width is three quarters of the
                // screen minus two insets, so 240 gives 180 - 4 = 176.
                progressInset = (progressBarHeight - rightButtonImage.getHeight()) >> 1;
                progressBarWidth = (screenWidth2 * 6 / 8) - (progressInset << 1);
                return;
            }
            return;
        default:
            return;
        }
    }

    private static void setProgress(int value) {
        // Ignored outside state 100; values above 100 are clamped and set animating2.
        if (exitCode != 100) {
            return;
        }
        if (value > 100) {
            animating2 = true;
            value = 100;
        }
        int target = (progressBarWidth * value) / 100;
        // The bar only grows, and only growth repaints: width 176 at 50 gives 88.
        if (target > progressTarget) {
            progressTarget = target;
            progressValue = value;
            repaintNow();
        }
    }

    private static void drawScene(Graphics g) {
        if (exitCode == -1) {
            return;
        }
        setClip(g, 0, 0, screenWidth2, screenHeight);
        switch (exitCode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
            // -1 draws white, as only the low 24 bits count.
            g.setColor(-1);
            g.fillRect(0, 0, screenWidth2, screenHeight);
            if (menuImage != null) {
                g.drawImage(menuImage,
                        (screenWidth2 - menuImage.getWidth()) >> 1,
                        (screenHeight - menuImage.getHeight()) >> 1, 0);
            }
            break;
        default:
            break;
        }
        // State 5 first gets the white menu screen, which the black fill below covers.
        switch (exitCode) {
        case 3:
            g.drawImage(frameImage, bannerX2, cameraTargetX, 0);
            g.drawImage(titleImage, bannerX, bannerY, 0);
            return;
        case 4:
        case 5:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth2, screenHeight);
            fillTiled(g, 0, bannerY + bannerHeight, screenWidth2,
                    barTileBottom.getHeight(), barTileTop);
            fillTiled(g, 0,
                    bannerY + bannerHeight + barTileBottom.getHeight(),
                    screenWidth2, screenHeight, barTileBottom);
            if (frameImage != null) {
                g.drawImage(frameImage, bannerX2, cameraTargetX, 0);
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
                g.fillRect(0, 0, screenWidth2, barSize);
                g.fillRect(0, screenHeight - barSize, screenWidth2, barSize);
            }
            return;
        case 100:
            if (clearBackground) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth2, screenHeight);
            }
            // Centres width plus two insets; the bar's middle sits at seven eighths of the height.
            int sx = ((screenWidth2 - progressBarWidth) - (progressInset << 1)) >> 1;
            int ny = (screenHeight * 7 / 8) - (progressBarHeight >> 1);
            g.setClip(0, 0, screenWidth2, screenHeight);
            g.setColor(progressColor);
            g.drawLine(sx, ny, (sx + progressBarWidth) - 1, ny);
            g.setColor(0);
            g.drawLine(sx, (ny + progressBarHeight) - 1, (sx + progressBarWidth) - 1, (ny + progressBarHeight) - 1);
            g.drawImage(leftButtonImage, sx, ny, 0);
            g.drawImage(leftButtonImage, ((sx + progressBarWidth) - leftButtonImage.getWidth()), ny, 0);
            // While progressTarget is below two insets the width is negative and nothing is drawn.
            fillTiled(g, sx + progressInset, ny + progressInset,
                    (progressTarget - (progressInset * 2)), (progressBarHeight - (progressInset * 2)), rightButtonImage);
            return;
        default:
            return;
        }
    }

    /**
     * clipTile trims the last column and row; the caller's clip is restored.
     */
    private static void fillTiled(Graphics g, int sx, int ny, int width, int height, Image tile) {
        int[] savedClip = saveClip(g);
        setClip(g, sx, ny, width, height);
        int tileWidth = tile.getWidth();
        int tileHeight = tile.getHeight();
        int x = sx;
        while (x < sx + width) {
            int y = ny;
            while (y < ny + height) {
                clipTile(g, x, y, ((x + tileWidth) < (sx + width) ? tileWidth : (sx + width) - x), ((y + tileHeight) < (ny + height) ? tileHeight : (ny + height) - y));
                g.drawImage(tile, x, y, 0);
                y += tileHeight;
            }
            x += tileWidth;
        }
        restoreClip(g, savedClip);
    }

    private static void drawBottomBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, bannerY, screenWidth2, (bannerY + bannerHeight));
        if (barTileTop == null || barTileBottom == null) {
            loadImages2(32);
        }
        if (titleImage == null) {
            loadImages2(8);
        }
        fillTiled(g, 0, bannerY + bannerHeight, screenWidth2, barTileBottom.getHeight(), barTileTop);
        fillTiled(g, 0, (bannerY + bannerHeight) + barTileBottom.getHeight(), screenWidth2, screenHeight, barTileBottom);
        g.drawImage(titleImage, bannerX, bannerY, 0);
    }

    /**
     * A quarter of the top tile height is cached once, e.g. 20 gives 5, and kept if the tiles
     * reload.
     */
    private static int computeBarEnd() {
        if (barHeightCache == -1) {
            if (barTileTop == null || barTileBottom == null) {
                loadImages2(32);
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
            // negative count or hitW throws and is handled below.
            int frameCount = dis.readByte() & 255;
            short groupWidth = dis.readShort();
            short groupHeight = dis.readByte();
            // Two flag bytes per frame: the first half is read here, the second half after the
            // group tables.
            byte[] rawDesc = new byte[frameCount << 1];
            for (int i2 = 0; i2 < frameCount; i2++) {
                rawDesc[i2] = dis.readByte();
            }
            frameFlags[slot] = rawDesc;
            int groupCount = dis.readByte();
            // Group width, group height, frame count and asset index; rebuildObject reads the
            // first three.
            frameInfo[slot] = new short[]{groupWidth, groupHeight, (short) frameCount, (short) assetIndex};
            frameIndexTables[slot] = new byte[groupCount][];
            for (int i3 = 0; i3 < groupCount; i3++) {
                byte[] groupBits = new byte[frameCount];
                frameIndexTables[slot][i3] = groupBits;
                for (int i4 = 0; i4 < frameCount; i4++) {
                    groupBits[i4] = dis.readByte();
                }
            }
            for (int i5 = 0; i5 < frameCount; i5++) {
                rawDesc[frameCount + i5] = dis.readByte();
            }
            byte[] hitW = new byte[frameCount];
            for (int i6 = 0; i6 < frameCount; i6++) {
                hitW[i6] = dis.readByte();
            }
            frameTiles[slot] = new short[frameCount][];
            for (int i7 = 0; i7 < frameCount; i7++) {
                int rowEntries;
                // A frame row has 4 shorts when bits 1-2 of its second flag byte equal 1, else 5,
                // plus 2 when the top bit is set; flag 2 with hitW 3 reads 12 shorts, flag 0x82
                // reads 18.
                if (((rawDesc[frameCount + i7] >> 1) & 3) == 1) {
                    rowEntries = 4;
                } else {
                    rowEntries = 5;
                }
                if ((rawDesc[frameCount + i7] & 128) != 0) {
                    rowEntries += 2;
                }
                int totalTiles = hitW[i7] * rowEntries;
                frameTiles[slot][i7] = new short[totalTiles];
                for (int i8 = 0; i8 < totalTiles; i8++) {
                    frameTiles[slot][i7][i8] = dis.readShort();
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
            int animCount = (dis.readByte() & 255) << 2;
            animBankCache[slot] = new short[animCount];
            for (int i2 = 0; i2 < animCount; i2++) {
                animBankCache[slot][i2] = dis.readShort();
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

    private static int addObject(int object, short[] animSrc, int startX, int startY) {
        int slot = -1;
        for (int i = 0; i < spriteData.length; i++) {
            if (spriteData[i] == null) {
                slot = i;
                break;
            }
        }
        // When full, the table grows by four and the first new slot is used.
        if (slot == -1) {
            short[][] oldData = spriteData;
            spriteData = new short[spriteData.length + 4][];
            System.arraycopy(oldData, 0, spriteData, 0, oldData.length);
            slot = oldData.length;
        }
        short[] obj;
        int offset = 0;
        // Element 0 holds the header length; the copied animSrc shorts follow and are what
        // getObjectFlag and setObjectFlag address from index 0.
        if (animSrc != null) {
            spriteData[slot] = new short[(animSrc.length + 1) + 10];
            obj = spriteData[slot];
            obj[0] = (short) (animSrc.length + 1);
            System.arraycopy(animSrc, 0, obj, 1, animSrc.length);
            offset = obj[0];
        } else {
            spriteData[slot] = new short[1 + 10];
            obj = spriteData[slot];
            obj[0] = 1;
            offset = obj[0];
        }
        obj[offset + 4] = (short) startX;
        obj[offset + 5] = (short) startY;
        // Ids of zero or more rebuild the array with frame data, keeping the header and
        // startX/startY.
        obj[offset] = (short) object;
        if (object >= 0) {
            rebuildObject(slot, object);
        }
        return slot;
    }

    private static int getObjectValue(int obj, int index) {
        short[] data = spriteData[obj];
        return data[data[0] + index];
    }

    private static boolean setObjectValue(int obj, int index, int value) {
        int offset = 0;
        short[] data = spriteData[obj];
        offset = data[0];
        short old = data[offset + index];
        data[offset + index] = (short) value;
        // Compares the int argument, so old -1 and value 65535 report a change though the stored
        // bits are equal.
        return value != old;
    }

    private static int getObjectFlag(int obj, int index) {
        return spriteData[obj][index + 1];
    }

    private static boolean setObjectFlag(int obj, int index, int value) {
        short[] data = spriteData[obj];
        short old = data[index + 1];
        data[index + 1] = (short) value;
        return value != old;
    }

    private static void rebuildObject(int obj, int object) {
        short[] oldObj = spriteData[obj];
        short metaBase = 1;
        short startX = 0;
        short startY = 0;
        if (oldObj != null) {
            metaBase = oldObj[0];
            startX = oldObj[metaBase + 4];
            startY = oldObj[metaBase + 5];
        }
        int frameCount = 0;
        short[] avalues = null;
        byte[] afvalues = null;
        if (object >= 0) {
            avalues = frameInfo[object];
            afvalues = frameFlags[object];
            frameCount = avalues[2];
        }
        // Header of metaBase shorts, then ten values, then nine shorts per frame (one flag, a
        // pair, six bounds); header 1 and 4 frames give 1 + 10 + 36 = 47.
        spriteData[obj] = new short[metaBase + 10 + (frameCount * 9)];
        short[] data = spriteData[obj];
        System.arraycopy(oldObj, 0, data, 0, metaBase);
        data[metaBase] = (short) object;
        // A negative id keeps only the header and the id; position and other values are zero.
        if (object < 0) {
            return;
        }
        data[metaBase + 1] = avalues[0];
        data[metaBase + 2] = avalues[1];
        data[metaBase + 4] = startX;
        data[metaBase + 5] = startY;
        // Bit 1 always, bit 2 only when group tables exist; bits 8 and 64 are added below.
        data[metaBase + 3] = (short) (1 | (frameIndexTables[object].length > 0 ? 2 : 0));
        int offset = metaBase + 10;
        for (int i = 0; i < frameCount; i++) {
            data[offset] = (short) afvalues[i];
            offset = offset + 1;
        }
        // two slots per frame; only the first is set, its top bit taken from the frame's low flag bit
        for (int i2 = 0; i2 < frameCount; i2++) {
            // With the flag bit set this is 0x7FFF | 0x8000 = 0xFFFF, which is -1 as a short;
            // otherwise it stays 32767.
            data[offset] = (short) (Short.MAX_VALUE | ((afvalues[frameCount + i2] & 1) == 1 ? 32768 : 0));
            offset = offset + 2;
        }
        // six slots per frame, reset to extreme values and zeros
        for (int i3 = 0; i3 < frameCount; i3++) {
            data[offset] = Short.MAX_VALUE;
            data[offset + 1] = Short.MAX_VALUE;
            data[offset + 2] = Short.MIN_VALUE;
            data[offset + 3] = Short.MIN_VALUE;
            data[offset + 4] = 0;
            data[offset + 5] = 0;
            offset = offset + 6;
        }
        data[metaBase + 3] = (short) (data[metaBase + 3] | 72);
        advanceSprite(obj, 0);
        // updateSprite runs only if advanceSprite left bit 4 clear, which is then set.
        if ((data[metaBase + 3] & 4) == 0) {
            data[metaBase + 3] = (short) (data[metaBase + 3] | 4);
            updateSprite(obj);
        }
    }

    private static void scaleObject(int obj, int scale) {
        short[] data = spriteData[obj];
        short metaBase = data[0];
        short object;
        if ((object = data[metaBase]) < 0) {
            return;
        }
        short[] aValues = frameInfo[object];
        int fullWidth = aValues[0];
        if (scale < 0) {
            // A negative scale is a percentage of the full width: -50 with width 40 gives 20.
            scale = -scale * fullWidth / 100;
        }
        // Equal to the full width means no entry is touched.
        if (scale == fullWidth) {
            return;
        }
        data[metaBase + 1] = (short) scale;
        int frameCount = aValues[2];
        for (int i = 0; i < frameCount; i++) {
            // Second short of frame i's pair; for metaBase 1, frameCount 4 and frame 0 this is 1 +
            // 10 + 4 + 0 + 1 = 16.
            int base = (((metaBase + 10) + frameCount) + (i << 1)) + 1;
            boolean wasPositive = data[base] >= 0;
            // The product is taken in int before dividing: 30 scaled to 20 of width 40 gives 15.
            data[base] = (short) ((data[base] * scale) / fullWidth);
            if (wasPositive) {
                // A non-negative value that comes out negative after the short cast is pinned to
                // 32767.
                if (data[(((metaBase + 10) + frameCount) + (i << 1)) + 1] < 0) {
                    data[(((metaBase + 10) + frameCount) + (i << 1)) + 1] = Short.MAX_VALUE;
                }
            }
        }
    }

    private static void setObjectSolid(int obj) {
        short[] data = spriteData[obj];
        if (data == null || data.length == 0) {
            return;
        }
        // Bit 16 of value 3; setObjectLocked sets bit 32 in the same word. Both ignore an empty
        // slot.
        data[data[0] + 3] = (short) (data[data[0] + 3] | 16);
    }

    private static void setObjectLocked(int obj, int mid, boolean overrideExisting) {
        short[] data = spriteData[obj];
        if (data == null || data.length == 0) {
            return;
        }
        data[data[0] + 3] = (short) (data[data[0] + 3] | 32);
    }
}
