import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int viewX, viewY;
    private static int boxWidth, boxHeight;

    private static short[] activeIds;
    private static short[] pendingIds;
    private static int coinCount;
    private static int cursor;
    private static short[] entityCosts;
    private static Image flatEdgeImage;
    private static Image skyEdgeImage;
    private static Image starImage;
    private static Image bandImage;
    // star positions, packed as (x << 16) | depth
    private static int[] gridColors;
    // index of the current scenery theme into the colour tables below
    private static int cameraX4 = 0;
    /**
     * The two sky tables hold one more entry than gridLineColors, because the last theme also
     * reads index cameraX4 + 1 for its band colours.
     */
    private static int[] skyBaseColors = {6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
    private static int[] skyBlendColors = {11111514, 5986379, 12156490, 7176485, 12097099, 8680525, 9406560, 7774124, 10448960};
    private static int[] flatUpperColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    // 16711935 (magenta) means no grid lines for that theme
    private static int[] gridLineColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
    private static int[] flatLowerColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};

    /**
     * Entity tables hold at most 30 entries.
     */
    private static int[] entityHandles = new int[30];
    private static boolean[] entityActive = new boolean[30];
    // per-entity jitter offsets, two bytes (dx, dy) for each entity
    private static byte[] entityOffsets = new byte[60];

    private static int entityCount = 0;
    private static int[] drawOrder;
    private static boolean[] drawnFlags;
    private static int focusIndex;
    private static int bottomMargin;
    private static int[] glyphMetrics = new int[4];
    // index of the entity that each entity is attached to
    private static int[] entityParents = new int[30];
    // three values per entity; the first is the number shown above it
    private static int[] damagePopups;
    private static int effectCount;
    private static short[][] effects;
    private static boolean finished = false;
    private static long deadlineMillis = -1L;
    private static long lastTick;
    private static boolean dirty;
    private static char[] tickerText;
    private static int tickerWidth;
    private static int tickerScroll;
    private static int tickerSpeed;
    private static int tickerMaxScroll;
    private static int tickerMinScroll;
    private static int[] tickerMarkers;
    private static int[] tickerColors;
    private static int currentAction = -1;
    private static int heroOffsetX = 0;
    private static int heroOffsetY = 0;
    private static int heroAnimType = -1;
    private static int countdown = -1;
    private static boolean isBusy2 = false;
    private static boolean messageVisible = false;
    private static int messageIndex;
    private static char[] labelChars = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static int[] overlayPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static byte[] layerTypes;
    private static int[] layerDepths;
    private static int cameraX;
    private static int cameraY;
    private static int[] layerScrollX;
    private static int[] layerOffsetY;
    private static int viewCenterX;
    private static int horizonY;
    private static int perspectiveScale;
    private static byte[] optionBytes;
    private static short storedShort;
    private static byte[][] byteTables;
    private static int[] textColors;
    private static int hudTextColor = -9852928;
    private static int lineHeight;
    private static short[][] spriteData;
    private static int hudState;
    private static short[] gameParams;
    private static int randomSource;
    private static Random[] randoms;
    private static int[] fontColors;
    private static Graphics canvasGraphics;
    private static int screenWidth2;
    private static int screenHeight;

    /**
     * The order matters. Layers come first, then sorted entities, damage numbers, leftover
     * sprites, effects, HUD, ticker and message, so later parts cover earlier ones. Everything
     * after the scene block runs even when there are no layers.
     */
    private static void paintScene() {
        if (layerDepths != null) {
            Graphics g = canvasGraphics;
            beginClip(g, 0, 0, screenWidth2, screenHeight);
            for (int layer = 0; layer < layerDepths.length; layer++) {
                int groundY = horizonY + layerOffsetY[layer] + shakeY;
                switch (layerTypes[layer]) {
                    case 1:
                    case 2:
                        {
                            boolean flat = layerTypes[layer] != 2;
                            if (flat) {
                                // A flat layer is limited to the rows above the projection at
                                // depth 1536, the farthest band depth, so it never covers the sky
                                // bands.
                                int clipBottom = horizonY + shakeY + perspectiveScale * cameraY / 1536;
                                g.setClip(0, 0, screenWidth2, clipBottom);
                                g.setColor(flatUpperColors[cameraX4]);
                                g.fillRect(0, 0, screenWidth2, groundY);
                                g.setColor(flatLowerColors[cameraX4]);
                                g.fillRect(0, groundY, screenWidth2, screenHeight - groundY);
                                g.setClip(0, 0, screenWidth2, screenHeight);
                            } else {
                                // sky gradient, one band per depth step from far to near
                                for (int depth = 1536; depth > 256; depth -= 75) {
                                    int color = blendColor(skyBlendColors[cameraX4], skyBaseColors[cameraX4], 100 * (depth - 256) / 1280);
                                    int bandTop = horizonY + shakeY + perspectiveScale * cameraY / depth;
                                    int bandHeight = horizonY + shakeY + perspectiveScale * cameraY / (depth - 75) - bandTop;
                                    g.setColor(color);
                                    g.fillRect(0, bandTop, screenWidth2, bandHeight);
                                }
                                if (gridLineColors[cameraX4] != 16711935) {
                                    g.setColor(gridLineColors[cameraX4]);
                                    // This snaps to a multiple of 320. For example, cameraX 1000
                                    // gives 360 / 320 * 320 = 320. Java division truncates toward
                                    // zero, so negative values round up instead. The six lines
                                    // then cover 1920 world units.
                                    int lineX = (cameraX - 640) / 320 * 320;
                                    for (int n = 0; n < 6; n++) {
                                        // The far end of every line is taken from layer 3, so at
                                        // least four layers are needed.
                                        g.drawLine(project(true, lineX, layerDepths[layer]) - layerScrollX[layer] + viewCenterX + shakeX, groundY,
                                                project(true, lineX, layerDepths[3]) - layerScrollX[3] + viewCenterX + shakeX, horizonY + shakeY + layerOffsetY[3]);
                                        lineX += 320;
                                    }
                                }
                                if (starImage != null) {
                                    for (int n = 0; n < gridColors.length; n++) {
                                        int starX = gridColors[n] >> 16;
                                        int starDepth = gridColors[n] & 0xffff;
                                        int screenX = project(true, starX - cameraX, starDepth) + viewCenterX + shakeX;
                                        int screenY = horizonY + shakeY + project(false, cameraY, starDepth);
                                        if (screenX <= -20 && screenX <= screenWidth2 + 20) {
                                            // respawn the star at a new depth on the right
                                            gridColors[n] = 256 + randomInt(1180);
                                            // Precedence makes this add (cameraX + unproject(...))
                                            // << 16, so the respawned star's world x lands in the
                                            // high half while the depth just stored stays in the
                                            // low 16 bits.
                                            gridColors[n] += cameraX + unproject(true, screenWidth2, gridColors[n]) << 16;
                                        } else {
                                            // The star image is a strip of 8-pixel-wide frames.
                                            // Depth picks the frame, and the 8x8 clip shows only
                                            // that one. Anchor 20 is TOP | LEFT.
                                            int frame = starDepth % (starImage.getWidth() >> 3);
                                            g.setClip(screenX, screenY, 8, 8);
                                            g.drawImage(starImage, screenX - frame * 8, screenY, 20);
                                        }
                                    }
                                    g.setClip(0, 0, screenWidth2, screenHeight);
                                }
                                // Only the last theme draws the extra banded block between world x
                                // 2560 and 3584, in rows from depth 1408 down to 583 (12 rows).
                                // Its blend runs from 100 at depth 1408 to 0 near 576.
                                if (cameraX4 == gridLineColors.length - 1) {
                                    for (int depth = 1408; depth > 576; depth -= 75) {
                                        int left = project(true, 2560 - cameraX, depth) + viewCenterX;
                                        int width = project(true, 3584 - cameraX, depth) + viewCenterX - left;
                                        int top = horizonY + shakeY + perspectiveScale * cameraY / depth;
                                        if (bandImage != null) {
                                            // image holds three pieces: left end, middle, right end
                                            int pieceWidth = bandImage.getWidth() / 3;
                                            int height = bandImage.getHeight();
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
                                                g.drawImage(bandImage, left + offset - sourceShift, top, 20);
                                            }
                                            g.setClip(left + middleWidth, top, pieceWidth, height);
                                            g.drawImage(bandImage, left + middleWidth - pieceWidth * 2, top, 20);
                                        } else {
                                            int bandHeight = horizonY + shakeY + perspectiveScale * cameraY / (depth - 75) - top;
                                            g.setColor(blendColor(skyBlendColors[cameraX4 + 1], skyBaseColors[cameraX4 + 1], 100 * (depth - 576) / 832));
                                            g.fillRect(left, top, width, bandHeight);
                                        }
                                    }
                                    g.setClip(0, 0, screenWidth2, screenHeight);
                                }
                            }
                            Image edge = flat ? flatEdgeImage : skyEdgeImage;
                            // Edge images tile across the screen starting at the layer's scroll
                            // phase, with their bottoms on groundY.
                            for (int x = -(layerScrollX[layer] % edge.getWidth()); x < screenWidth2; x += edge.getWidth()) {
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
            short frontCount = gameParams[43];
            short heroIndex = gameParams[34];
            // sort the draw order by depth, farthest first
            boolean swapped;
            // Equal depths are never swapped, so ties keep last frame's order and do not flicker.
            // The loop ends only after a full pass with no swap.
            do {
                swapped = false;
                for (int n = 1; n < drawOrder.length; n++) {
                    int previous = drawOrder[n - 1];
                    int previousDepth = entityAttribute(entityHandles[previous], 9);
                    // The hero sorts by its displayed depth, including heroOffsetY, so it layers
                    // correctly while it is offset.
                    if (previous == heroIndex) {
                        previousDepth += heroOffsetY;
                    }
                    int current = drawOrder[n];
                    int currentDepth = entityAttribute(entityHandles[current], 9);
                    if (current == heroIndex) {
                        currentDepth += heroOffsetY;
                    }
                    if (previousDepth < currentDepth) {
                        int swap = drawOrder[n];
                        drawOrder[n] = drawOrder[n - 1];
                        drawOrder[n - 1] = swap;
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
                int index = drawOrder[n];
                int handle = entityHandles[index];
                if (spriteProperty(handle, 0) >= 0) {
                    int worldX = entityAttribute(handle, 7);
                    int height = entityAttribute(handle, 8);
                    int depth = entityAttribute(handle, 9);
                    if (gameParams[34] == index) {
                        worldX += heroOffsetX;
                        depth += heroOffsetY;
                    }
                    int screenX = project(true, worldX - cameraX, depth) + viewCenterX;
                    int screenY = horizonY + project(false, cameraY, depth);
                    if (height > 0) {
                        int lift = project(false, height, depth);
                        screenY -= lift;
                        // Part 0 is offset by the lift minus the projection of height / 8. For
                        // example, at height 80 this is the projection of 80 less that of 10.
                        setSpriteOffset(handle, 0, 0, lift - project(false, height / 8, depth));
                    } else {
                        setSpriteOffset(handle, 0, 0, 0);
                    }
                    // The gameParams[52] sprite goes down before the hero, so it sits underneath
                    // it. Marking focusIndex keeps the catch-all loop from drawing it again.
                    if (isMirrored(index) && index == gameParams[34]) {
                        drawSprite(g, gameParams[52], false);
                        drawnFlags[focusIndex] = true;
                    }
                    boolean drawNormally = true;
                    if (index == gameParams[35] && isPlayerUnit(index) && isBusy2) {
                        switch (heroAnimType) {
                            case 0:
                                // Clipping at screenY makes the sprite sink below its ground line.
                                // The drop grows from 0 at countdown 10 to 30 pixels at countdown
                                // 0.
                                if (countdown >= 0) {
                                    g.setClip(0, 0, screenWidth2, screenY);
                                    screenY += (10 - countdown) * 3;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                if (overlayPixels != null) {
                                    drawNormally = false;
                                    // The overlay is centred on the sprite's stored position and
                                    // replaces the normal draw. The final argument blends its
                                    // alpha.
                                    g.drawRGB(overlayPixels, 0, overlayWidth, spriteProperty(entityHandles[gameParams[35]], 4) - (overlayWidth >> 1),
                                            spriteProperty(entityHandles[gameParams[35]], 5) - (overlayHeight >> 1), overlayWidth, overlayHeight, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (drawNormally) {
                        byte jitterX = 0;
                        byte jitterY = 0;
                        // Jitter exists only for the first gameParams[43] entities, two bytes each
                        // in entityOffsets.
                        if (index < gameParams[43]) {
                            jitterX = entityOffsets[index << 1];
                            jitterY = entityOffsets[(index << 1) + 1];
                        }
                        int drawX = screenX + shakeX + jitterX;
                        int drawY = screenY + shakeY + jitterY;
                        if (index < gameParams[43]) {
                            // move attached sprites along with their owner
                            int deltaX = drawX - spriteProperty(handle, 4);
                            int deltaY = drawY - spriteProperty(handle, 5);
                            for (int child = 0; child < entityParents.length; child++) {
                                if (entityParents[child] == index) {
                                    int childHandle = entityHandles[child];
                                    if (spriteData[childHandle] != null) {
                                        placeSprite(childHandle, spriteProperty(childHandle, 4) + deltaX, spriteProperty(childHandle, 5) + deltaY);
                                    }
                                }
                            }
                        }
                        placeSprite(handle, drawX, drawY);
                        drawSprite(g, handle, false);
                        if (isPlayerUnit(index) && isOptionEnabled(9)) {
                            int state = entityAttribute(handle, 5);
                            if (entityAttribute(handle, 8) == 0 && (heroOffsetX == 0 || index != gameParams[34]) && (state == 0 || state == 1 || state == 2)) {
                                int health = entityAttribute(handle, 11);
                                int maxHealth = entityAttribute(handle, 12);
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
                                    if (isPlayerUnit(index)) {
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
                    if (index == gameParams[37]) {
                        drawSprite(g, gameParams[53], false);
                        drawnFlags[bottomMargin] = true;
                    }
                    g.setClip(0, 0, screenWidth2, screenHeight);
                    // Children from frontCount + 2 onward are drawn right after their parent, so
                    // they stay on top of it in depth order.
                    for (int child = frontCount + 2; child < entityCount; child++) {
                        if (entityParents[child] == index) {
                            int childHandle = entityHandles[child];
                            if (spriteData[childHandle] != null) {
                                drawSprite(g, childHandle, false);
                                drawnFlags[child] = true;
                            }
                        }
                    }
                }
            }
            if (countdown >= 0 && (currentAction == 5 || currentAction == 9)) {
                for (int index = 0; index < damagePopups.length / 3; index++) {
                    int phase = clampValue(countdown - 50 + 10, 0);
                    int amount = damagePopups[index * 3];
                    if (amount != 0) {
                        int handle = entityHandles[index];
                        int fontIndex;
                        int color;
                        // 32767 is a marker value. It gets its own colour, and below it prints as
                        // a single digit 0.
                        if (amount == 32767) {
                            fontIndex = 0;
                            color = -16776961;
                        } else {
                            fontIndex = 0;
                            color = amount < 0 ? -65536 : -16744448;
                        }
                        fontColors[fontIndex] = color;
                        int rise = waveOffset(phase * 19) >> 3;
                        int side;
                        if (isPlayerUnit(index)) {
                            side = 21;
                        } else {
                            side = -21;
                        }
                        int offsetX = interpolate(0, side, 100 - phase * 10);
                        // The popup is cleared on the last tick, but it is still drawn this frame
                        // because amount was read first.
                        if (countdown == 0) {
                            damagePopups[index * 3] = 0;
                        }
                        int shown = displayValue(amount);
                        int value = shown;
                        int rest = shown;
                        if (shown != 0) {
                            if (rest == 32767) {
                                rest = 0;
                                value = 0;
                            }
                            int worldX = entityAttribute(handle, 7);
                            int depth = entityAttribute(handle, 9);
                            if (gameParams[34] == index) {
                                worldX += heroOffsetX;
                                depth += heroOffsetY;
                            }
                            int screenX = project(true, worldX - cameraX, depth) + viewCenterX;
                            int screenY = horizonY + project(false, cameraY, depth);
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
                            if (isMirrored(index)) {
                                offsetX -= digits * charWidth(0, '0', true);
                            }
                            drawNumber(0, value, digits, screenX + offsetX, screenY - rise - fontHeight(0), false, false);
                        }
                    }
                }
            }
            // This draws every sprite not yet drawn this frame, highest index first, so nothing
            // with sprite data is skipped.
            for (int index = entityCount - 1; index >= 0; index--) {
                int handle = entityHandles[index];
                if (!drawnFlags[index] && spriteData[handle] != null) {
                    drawSprite(g, handle, false);
                    drawnFlags[index] = true;
                }
            }
        }
        Graphics g = canvasGraphics;
        if (effectCount > 0) {
            for (int n = 0; n < effectCount; n++) {
                short[] effect = effects[n];
                switch (effect[0]) {
                    case 0:
                        if (effect[4] == 1) {
                            drawLightning(g, effect[3], 0, effect[1] - 8 + randomInt(16), effect[2] + randomInt(16), 5609983, 12369904, 10, true);
                            if (randomInt(5) == 0) {
                                effect[4] = 0;
                            }
                            // hand the active flag to one randomly chosen effect of this kind
                            boolean pending = true;
                            while (pending) {
                                for (int other = 0; other < effectCount; other++) {
                                    if (effects[other][0] == 0 && effects[other].length > 4) {
                                        if (pending && randomInt(5) == 0) {
                                            effects[other][4] = 1;
                                            pending = false;
                                        } else {
                                            effects[other][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        {
                            short mask = effect[3];
                            for (int index = 0; index < gameParams[43]; index++) {
                                // Bit n of the mask selects entity n. Entities whose attribute 3
                                // is 6 are left still.
                                if ((mask & 1 << index) != 0 && entityAttribute(entityHandles[index], 3) != 6) {
                                    // The offset is centred on zero by subtracting half the range.
                                    // For example, a range of 8 subtracts 4.
                                    entityOffsets[index << 1] = (byte) (randomInt(effect[1]) - effect[1] / 2);
                                    entityOffsets[(index << 1) + 1] = (byte) (randomInt(effect[2]) - effect[2] / 2);
                                }
                            }
                            break;
                        }
                    case 2:
                        shakeX = randomInt(effect[1]) - effect[1] / 2;
                        shakeY = randomInt(effect[2]) - effect[2] / 2;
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
                                g.fillRect(0, 0, screenWidth2, screenHeight);
                            }
                            if (decrementing) {
                                effect[3]--;
                            }
                            break;
                        }
                    case 5:
                        {
                            short handle = effect[1];
                            int height = entityAttribute(handle, 8) + effect[2];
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
                            setEntityAttribute(handle, 8, height);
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
                            drawGradientRect(g, effect[1] - (width >> 1), 0, width >> 1, effect[2], -1, -65536, 5, false);
                            drawGradientRect(g, effect[1], 0, width >> 1, effect[2], -65536, -1, 5, false);
                            if (effect[3] >= 0) {
                                effect[3] -= 5;
                            }
                            break;
                        }
                    case 7:
                        {
                            // rain: drops come from a reseeded random source so they stay stable per effect
                            g.setColor(-16711681);
                            int areaWidth = screenWidth2;
                            int areaHeight = (screenHeight << 1) / 3;
                            g.setClip(0, 0, areaWidth, areaHeight);
                            // Selecting source 1 and reseeding it with the same effect[3] every
                            // frame redraws the same 20 drops, so the rain only moves through the
                            // effect[1] and effect[2] shifts below. randomSource must return to 0
                            // before leaving, or later randomInt calls would draw from this
                            // reseeded source.
                            randomSource = 1;
                            if (effect[3] == 0) {
                                // The clock is cut to a short, so a truncated value of 0 just
                                // causes another seed on the next frame.
                                effect[3] = (short) System.currentTimeMillis();
                                effect[2] = (short) -areaHeight;
                            }
                            long seed = effect[3];
                            randoms[1].setSeed(seed);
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
                            randomSource = 0;
                            g.setClip(0, 0, screenWidth2, screenHeight);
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
        int textHeight = fontHeight(1) + fontLeading(1);
        int barHeight = textHeight + 4;
        // This centres the gauge bar inside one slot row of height lineHeight + 3.
        int barTop = fontLineHeight + 2 + 1 - barHeight >> 1;
        int textTop = barTop + (barHeight - textHeight >> 1);
        int panelWidth = screenWidth2 - 4;
        // There are two columns. For example, a 176-pixel screen gives panelWidth 172 and
        // slotWidth 81.
        int slotWidth = (panelWidth - 4 - 6) / 2;
        String sample = "00000";
        char[] sampleChars = sample.toCharArray();
        // Gauges are sized to fit five digits.
        int gaugeWidth = textWidth(1, sampleChars, 0, sampleChars.length);
        if (hudState == -1) {
            drawPanel(g, 0, 0, 2, screenHeight - panelHeight - 1, panelWidth, panelHeight);
            int panelColor = hudTextColor;
            fontColors[0] = panelColor;
            clipArea(g, 0, 0, 1000, 1000);
            StringBuffer buffer = new StringBuffer();
            for (int index = gameParams[41]; index < gameParams[43]; index++) {
                int slot = index - gameParams[41];
                // Slots fill top row then bottom row within each column, so four units make a 2x2
                // grid.
                int column = slot >> 1;
                int row = slot & 1;
                int handle = entityHandles[index];
                int slotX = 6 + column * (slotWidth + 2);
                int slotY = screenHeight - panelHeight + 4 + row * (fontLineHeight + 1 + 2);
                drawFrame(g, 1, 15, slotX, slotY, slotWidth, fontLineHeight + 2, true);
                int kind = entityAttribute(handle, 6);
                int level = entityAttribute(handle, 13);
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
                char[] name = toChars(labelFor(kind), hudTextColor);
                int nameColor = textColors[1];
                fontColors[0] = nameColor;
                drawText(0, name, 0, name.length, slotX + 3, slotY + 1);
                int health = entityAttribute(handle, 11);
                int maxHealth = entityAttribute(handle, 12);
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
                int healthTextWidth = textWidth(1, healthChars, 0, healthChars.length);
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
                clipArea(g, healthX, slotY + barTop, gaugeWidth * health / maxHealth, barHeight);
                g.setColor(healthColor);
                g.fillRect(healthX, slotY + barTop, gaugeWidth, barHeight);
                fontColors[1] = -16777216;
                drawText(1, healthChars, 0, healthChars.length, healthX + (gaugeWidth - healthTextWidth >> 1), slotY + textTop);
                clipArea(g, 0, 0, 1000, 1000);
                int energy = entityAttribute(handle, 14);
                int maxEnergy = entityAttribute(handle, 19);
                boolean boosted = upgraded && isOptionEnabled(21);
                // The alternate colour appears only when energy is full, maxEnergy is at least
                // 1300, and the upgraded unit has option 21.
                int energyColor = maxEnergy >= 1300 && energy >= maxEnergy && boosted ? 9584301 : 3505407;
                buffer.setLength(0);
                // Energy is shown in hundreds; 1350 shows as 13.
                buffer.append(energy / 100);
                char[] energyChars = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), energyChars, 0);
                int energyTextWidth = textWidth(1, energyChars, 0, energyChars.length);
                int energyX = slotX + slotWidth - 1 * (gaugeWidth + 3);
                g.setColor(-5658199);
                g.fillRect(energyX, slotY + barTop, gaugeWidth, barHeight);
                fontColors[1] = -1;
                drawText(1, energyChars, 0, energyChars.length, energyX + (gaugeWidth - energyTextWidth >> 1), slotY + textTop);
                if (maxEnergy > 0) {
                    clipArea(g, energyX, slotY + barTop, gaugeWidth * energy / maxEnergy, barHeight);
                    g.setColor(energyColor);
                    g.fillRect(energyX, slotY + barTop, gaugeWidth, barHeight);
                    fontColors[1] = -16777216;
                    drawText(1, energyChars, 0, energyChars.length, energyX + (gaugeWidth - energyTextWidth >> 1), slotY + textTop);
                }
                clipArea(g, 0, 0, 1000, 1000);
            }
        }
        if (tickerText != null) {
            drawPanel(g, 0, 0, 1, 1, screenWidth2 - 2, fontLineHeight * 5 / 4);
            fontColors[0] = -9852928;
            clipArea(g, 5, 0, screenWidth2 - 10, 1000);
            drawRichText((screenWidth2 - tickerWidth >> 1) + tickerScroll, 2, 16711935, 0, tickerText, tickerMarkers, tickerColors);
            long now = System.currentTimeMillis();
            // Expiry fires only while dirty is false. Reaching a scroll limit clears it.
            if (deadlineMillis > 0L && now > deadlineMillis && !dirty) {
                onTickerExpired();
            }
            int elapsed = (int) (now - lastTick);
            // Speed is in pixels per 20 ms; speed 2 over 50 ms moves 5 pixels. lastTick stays put
            // until more than 20 ms have passed, so short frames add up rather than being lost.
            if (tickerSpeed != 0 && elapsed > 20) {
                tickerScroll += tickerSpeed * elapsed / 20;
                // bounce between the scroll limits
                if (tickerSpeed < 0 && tickerScroll < tickerMinScroll || tickerSpeed > 0 && tickerScroll > tickerMaxScroll) {
                    dirty = false;
                    tickerSpeed = -tickerSpeed;
                }
                lastTick = now;
            }
        }
        if (messageVisible) {
            // The box is a square 1.5 lines on a side, centred on screen. messageIndex must index
            // labelChars, so it must be 0 to 3.
            int boxSize = (fontHeight(0) + fontLeading(0)) * 3 / 2;
            int boxX = screenWidth2 - boxSize >> 1;
            int boxY = screenHeight - boxSize >> 1;
            int glyphWidth = charWidth(0, labelChars[messageIndex], false);
            drawPanel(g, 0, 0, boxX, boxY, boxSize, boxSize);
            fontColors[0] = -9852928;
            drawText(0, labelChars, messageIndex, 1, screenWidth2 - glyphWidth >> 1, boxY + 4);
        }
    }
}
