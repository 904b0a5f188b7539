import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and loop. All state is static, so only one game runs at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int stateTimer;
    private static int stateStep;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int activeCount;
    private static short[] activeObjects;
    private static int queuedCount;
    private static short[] queuedObjects;
    private static short[] spawnQueue;
    private static short[] drawOrder;
    private static int selectedObject;
    private static int playerObject;
    private static int controlMode;
    private static int frameRemainder;
    private static int updateMode = -1;
    private static int elapsedLimit;
    private static int elapsedTime;
    private static int scrollSpeed;
    private static int targetX;
    private static int targetY;
    private static short[] layerData;
    private static short[] timerSlots;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static int[] starPositions;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    private static int[] paletteColors = {4878184, 0, 4878184, 4878184, 4878184, 4878184, 2836564, 4878184};
    private static int[] transparentColors = {16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
    private static int[] slotObjects = new int[30];
    private static boolean[] slotUsed = new boolean[30];
    private static int[] slotOwners = new int[30];
    private static int[] slotTargets;
    private static byte[] levelData;
    private static int objectCount;
    private static int sequenceState = -1;
    private static int returnState = -1;
    private static int fallSpeed = -1;
    private static int shiftStepX = 0;
    private static int shiftX = 0;
    private static int shiftStepY = 0;
    private static int shiftY = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int effectType = -1;
    private static int sequenceTimer = -1;
    private static boolean effectActive = false;
    private static int displayMode = 0;
    private static Image effectImage;
    private static int effectX;
    private static int effectY;
    private static int effectWidth;
    private static int effectHeight;
    private static int transparentColor = 16711935;
    private static int[] effectPixels;
    private static int drawnX;
    private static int drawnY;
    private static int drawnWidth;
    private static int drawnHeight;
    private static int[] drawnPixels;
    private static int drawnScanlength;
    private static int drawnRows;
    private static int starBaseY;
    private static byte[] saveData;
    private static short levelNumber;
    private static boolean motionEnabled = true;
    private static byte[][] frameData;
    private static long[] timerStamps;
    private static boolean[] stageFlags;
    private static String requestUrl;
    private static boolean requestPending = false;
    private static long pauseStart = -1L;
    private static boolean resumed = false;
    private static int transitionType;
    private static int transitionTime;
    private static int transitionDuration;
    private static volatile boolean transitionDone;
    private static int slideTrailing;
    private static int slideLeading;
    private static int slideSize;
    private static int slideStart;
    private static int slideDistance;
    private static int slideDistanceY;
    private static long transitionTick;
    private static short[][] objectTemplates;
    private static short[][] objects;
    private static int overlayStep;
    private static boolean suspended;
    private static int previousState;
    private static short[] typeFlags;
    private static short[] stageValues;
    private static int pendingScreen;
    private static GameCanvas instance;
    private static GameMidlet midlet;
    /**
     * Volatile so a value written on one thread is seen by the others without locking.
     */
    private static volatile int gameState;
    private static int resumeState;
    private static long frameTime;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int keyState;
    private static volatile boolean skipRequested;

    /**
     * Advances one step of timeStep units for the current state. It returns true only when the
     * game update for states 5, 6 or 7 ran.
     */
    private static boolean tick(int timeStep) {
        boolean handled;
        // While gameState is 2, the state it covers (previousState) chooses the branch, so play
        // can keep updating under it.
        switch (gameState == 2 ? previousState : gameState) {
            case 5:
                refresh();
                handled = true;
                break;
            case 6:
                {
                    int step = timeStep;
                    int length = objects.length;
                    for (int index = 0; index < length; index++) {
                        short[] object;
                        if ((object = objects[index]) != null && object.length != 0) {
                            boolean visible = isVisible(object);
                            int flags;
                            // Bit 8 of flag 2 marks an object already placed in activeObjects, so
                            // a visible object is appended only once.
                            int listed = ((flags = getObjectFlag(index, 2)) & 8) != 0 ? 1 : 0;
                            if (visible) {
                                if (listed == 0) {
                                    short[] list = activeObjects;
                                    if (activeCount >= list.length) {
                                        list = activeObjects = growArray(list, activeCount + 5);
                                    }
                                    list[activeCount++] = (short) index;
                                    setObjectFlag(index, 2, flags | 8);
                                }
                            } else {
                                // Only the mark is cleared. The entry already in activeObjects
                                // stays, and the object is appended again if it becomes visible
                                // and unmarked.
                                setObjectFlag(index, 2, flags & ~8);
                            }
                        }
                    }
                    for (int slot = 0; slot < 12; slot++) {
                        // timerSlots holds 12 records of 4 shorts, and the countdown is the fourth
                        // one. Example: slot 2 uses index 11. A countdown only drops while
                        // positive, so it can go at most one step below zero.
                        int timerIndex = (slot << 2) + 3;
                        if (timerSlots[timerIndex] > 0) {
                            timerSlots[timerIndex] -= step;
                        }
                    }
                    if (updateMode != -1) {
                        for (int index = 0; index < activeCount; index++) {
                            updateObject(activeObjects[index]);
                        }
                        // elapsedTime counts only in update mode 0 and stops once it reaches
                        // elapsedLimit. The last step can overshoot the limit.
                        if (updateMode == 0 && elapsedTime < elapsedLimit) {
                            elapsedTime += step;
                        }
                    }
                    // whole 60-unit frames to move, kept between 1 and 6
                    int total;
                    int frames;
                    // Example: step 130 with a remainder of 20 gives 150, which is 2 frames with
                    // 30 carried over. Steps under 60 still move one frame, and more than 6 frames
                    // are cut to 6. In both clamped cases the carried remainder is dropped.
                    if ((frames = (total = step + frameRemainder) / 60) < 1) {
                        frames = 1;
                        frameRemainder = 0;
                    } else if (frames > 6) {
                        frames = 6;
                        frameRemainder = 0;
                    } else {
                        frameRemainder = total % 60;
                    }
                    if (controlMode == 0 && playerObject >= 0) {
                        moveObject(playerObject, keyState, false, 32767, 32767, frames);
                        setMusicState(false);
                    }
                    int moved = 0;
                    // An attribute 0 below zero marks an empty slot. Only objects whose type has
                    // bit 2 in typeFlags are moved.
                    for (int slot = 0; slot < 16; slot++) {
                        int objectIndex;
                        if ((objectIndex = getObjectAttr(slot, 0)) >= 0) {
                            int type = getObjectAttr(slot, 1);
                            if ((typeFlags[type] & 2) != 0) {
                                moveObject(objectIndex, getObjectAttr(slot, 2), true, getObjectAttr(slot, 3), getObjectAttr(slot, 4), frames);
                                moved++;
                            }
                        }
                    }
                    // When nothing moved, the music state keeps what the player branch set.
                    if (moved > 1) {
                        setMusicState(true);
                    } else if (moved == 1) {
                        setMusicState(false);
                    }
                    advanceTimers(step);
                    updateMotion(motionEnabled);
                    animate(timeStep);
                    refresh();
                    handled = true;
                    break;
                }
            case 7:
                {
                    int overlayActive;
                    // With the overlay showing (gameState 2, overlayStep 0), the whole state-7
                    // update is skipped. The screen still refreshes, but tick returns false.
                    if ((overlayActive = gameState == 2 && overlayStep == 0 ? 1 : 0) == 0) {
                        int step = timeStep;
                        if (displayMode != 0 && displayMode != 1 && !stageFlags[3]) {
                            startAnimation(1, 350, 3072, 5000, 0, 1, false);
                            int duration = 900;
                            int delay = 300;
                            if (screenWidth > screenHeight) {
                                duration = 600;
                                delay = 200;
                            }
                            startAnimation(2, duration, delay, 5000, 0, 1, false);
                        } else {
                            if (!stageFlags[1]) {
                                setHeroColor(advanceAnimation(1));
                                setHeroTint(advanceAnimation(2));
                                // A skip finishes both animations at once and scatters the stars.
                                // Keys are reset so the same press is not read again.
                                if (skipRequested) {
                                    finishAnimation(1);
                                    finishAnimation(2);
                                    if (starPositions != null) {
                                        for (int star = 0; star < starPositions.length; star++) {
                                            starPositions[star] = 256 + random(1180);
                                            // The shift binds looser than the addition, so the
                                            // high half holds starBaseY + random(2048) and the low
                                            // half holds 256 + random(1180), at most 1435.
                                            // Example: starBaseY 100 and random values 500 and 40
                                            // store (600 << 16) + 296.
                                            starPositions[star] += starBaseY + random(2048) << 16;
                                        }
                                    }
                                    resetKeys();
                                }
                            }
                            // Flag 8 finishes the animations the same way but leaves the keys as
                            // they are.
                            if (!stageFlags[1] && isFlagSet(8)) {
                                finishAnimation(1);
                                finishAnimation(2);
                                if (starPositions != null) {
                                    for (int star = 0; star < starPositions.length; star++) {
                                        starPositions[star] = 256 + random(1180);
                                        starPositions[star] += starBaseY + random(2048) << 16;
                                    }
                                }
                            }
                        }
                        advanceTimers(step);
                        if (sequenceState == -1 && stageValues[34] == -1 && stageFlags[3] && stageFlags[1]) {
                            sequenceTimer = -1;
                            playTrack(7, true, false);
                        }
                        int first;
                        // Slots 34 and 35 hold slot numbers, with -1 for none. -1 is kept as -1,
                        // and other values are turned into object indices.
                        if ((first = stageValues[34]) >= 0) {
                            first = slotObjects[first];
                        }
                        int second;
                        if ((second = stageValues[35]) >= 0) {
                            second = slotObjects[second];
                        }
                        if (sequenceTimer >= 0 && (sequenceState == 5 || sequenceState == 9)) {
                            // slotTargets holds three ints per slot: a marker (0 means skip), a
                            // start value and a target value.
                            for (int slot = 0; slot < slotTargets.length / 3; slot++) {
                                // progress is 30 - sequenceTimer clamped to -1..10. A negative
                                // value means the timer is still above 30, and nothing moves.
                                // Example: timer 25 gives progress 5, which is 50 percent between
                                // start and target.
                                int progress = minOf(maxOf(30 - sequenceTimer, -1), 10);
                                int marker;
                                if ((marker = slotTargets[slot * 3]) != 0) {
                                    int objectIndex = slotObjects[slot];
                                    if (progress >= 0) {
                                        int target = slotTargets[slot * 3 + 2];
                                        int limit = getObjectFlag(objectIndex, 12);
                                        // The target is kept within 0 and the object's flag 12
                                        // before interpolating.
                                        if (target < 0) {
                                            target = 0;
                                        } else if (target > limit) {
                                            target = limit;
                                        }
                                        int value = interpolate(slotTargets[slot * 3 + 1], target, progress * 10);
                                        int previous = getObjectFlag(objectIndex, 11);
                                        setObjectFlag(objectIndex, 11, value);
                                        // This runs only when flag 11 goes from 0 or below to
                                        // above 0 and flag 5 can be set to 0. It then removes only
                                        // the first type-12 object owned by this slot.
                                        if (previous <= 0 && value > 0 && setObjectFlag(objectIndex, 5, 0)) {
                                            applyAnimFrame(objectIndex);
                                            stageValues[45]++;
                                            for (int owner = 0; owner < slotOwners.length; owner++) {
                                                int ownedObject;
                                                if (slotOwners[owner] == slot && getObjectValue(ownedObject = slotObjects[owner], 0) == 12) {
                                                    // The slot is unregistered before the object entry
                                                    // is nulled, so no slot still refers to a removed
                                                    // object.
                                                    unregisterSlot(ownedObject);
                                                    objects[ownedObject] = null;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        switch (sequenceState) {
                            case 0:
                                playTrack(6, true, false);
                                break;
                            case 1:
                                playTrack(8, true, false);
                                break;
                            case 2:
                                {
                                    // A fallSpeed of -1 marks the first tick: the object is placed
                                    // and nothing accumulates. After that, the height changes by
                                    // fallSpeed, which drops by 16 each tick, until the height
                                    // reaches 0.
                                    if (fallSpeed == -1) {
                                        placeObject(first, second, true);
                                        setObjectFlag(first, 5, 3);
                                        applyAnimFrame(first);
                                    } else {
                                        fallSpeed -= 16;
                                        shiftX += shiftStepX;
                                        shiftY += shiftStepY;
                                    }
                                    setObjectFlag(first, 8, getObjectFlag(first, 8) + fallSpeed);
                                    if (getObjectFlag(first, 8) <= 0) {
                                        fallSpeed = -1;
                                        setObjectFlag(first, 8, 0);
                                        enterState(sequenceState + 1, true);
                                        // This is set after enterState so the next state sees 0
                                        // and plays track 1 once, then resets it to -1.
                                        sequenceTimer = 0;
                                        setObjectFlag(first, 5, 3);
                                        applyAnimFrame(first);
                                    }
                                    break;
                                }
                            case 3:
                                if (sequenceTimer == 0) {
                                    playTrack(1, true, false);
                                    sequenceTimer = -1;
                                }
                                break;
                            case 4:
                                {
                                    if (fallSpeed == -1) {
                                        placeObject(first, second, false);
                                    } else {
                                        fallSpeed -= 16;
                                        shiftX -= shiftStepX;
                                        shiftY -= shiftStepY;
                                    }
                                    setObjectFlag(first, 8, getObjectFlag(first, 8) + fallSpeed);
                                    if (getObjectFlag(first, 8) <= 0) {
                                        setObjectFlag(first, 8, 0);
                                        // The landing clears the shift that the drop built up, so
                                        // the view returns to rest.
                                        shiftX = 0;
                                        shiftY = 0;
                                        fallSpeed = -1;
                                        enterState(sequenceState + 1, true);
                                    }
                                    break;
                                }
                            case 5:
                                if (sequenceTimer == -1) {
                                    // The countdown lasts 50 ticks, or 10 when flag 8 is set.
                                    sequenceTimer = 50;
                                    if (isFlagSet(8)) {
                                        sequenceTimer = 10;
                                    }
                                }
                                if (--sequenceTimer < 0) {
                                    playTrack(9, true, false);
                                    // sequenceState is tested again after playTrack. If it is no
                                    // longer 5, the timer is reset and state 5 is entered again.
                                    if (sequenceState == 5) {
                                        enterState(sequenceState + 1, true);
                                        break;
                                    }
                                    sequenceTimer = -1;
                                    enterState(5, true);
                                }
                                break;
                            case 6:
                                if (effectActive) {
                                    switch (effectType) {
                                        case 0:
                                            if (sequenceTimer == -1) {
                                                sequenceTimer = 10;
                                            }
                                            stepEffect();
                                            break;
                                        case 1:
                                            {
                                                if (sequenceTimer == -1) {
                                                    sequenceTimer = 20;
                                                }
                                                short[] object;
                                                // object[0] is the offset of the template entry, and
                                                // a negative template means no parts are marked.
                                                short base = (object = objects[second])[0];
                                                short template;
                                                int mask;
                                                if ((template = object[base]) < 0) {
                                                    mask = 0;
                                                } else {
                                                    // one bit per part whose entry has the high bit set
                                                    short[] templateData;
                                                    short partCount = (templateData = objectTemplates[template])[2];
                                                    int bit = 1;
                                                    int bits = 0;
                                                    for (int part = 0; part < partCount; part++) {
                                                        short partValue;
                                                        if (((partValue = object[base + 10 + partCount + (part << 1)]) & 0x8000) != 0) {
                                                            bits |= bit;
                                                        }
                                                        bit <<= 1;
                                                    }
                                                    mask = bits;
                                                }
                                                int parts = mask;
                                                int bit = 2;
                                                int part = 1;
                                                // Part 0 is skipped. The loop stops once the bit is
                                                // no longer below the mask.
                                                while (bit < parts) {
                                                    if ((parts & bit) != 0) {
                                                        int drift = getFrameValue(second, part, 4);
                                                        int height = maxOf(getFrameValue(second, part, 5), 1);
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
                                                                drift = random(3) - 1;
                                                            }
                                                            setFrameBounds(second, part, drift, minOf(height << 1, -bottom));
                                                        }
                                                    }
                                                    bit <<= 1;
                                                    part++;
                                                }
                                                stepEffect();
                                                if (sequenceTimer == 0) {
                                                    effectType = 0;
                                                    sequenceTimer = -1;
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                if (sequenceTimer == -1) {
                                                    sequenceTimer = 20;
                                                }
                                                setObjectFlag(second, 8, getObjectFlag(second, 8) + 128);
                                                stepEffect();
                                                break;
                                            }
                                        case 3:
                                            {
                                                if (sequenceTimer == -1) {
                                                    sequenceTimer = 16;
                                                    // Flags 7 and 8 keep value 6 plus half of value 8
                                                    // and value 7 plus half of value 9. These are the
                                                    // start points the sprite moves from.
                                                    setObjectFlag(second, 7, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1));
                                                    setObjectFlag(second, 8, getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                    hideObject(second);
                                                }
                                                int alpha;
                                                // Alpha drops by 20 per tick from 255. Example:
                                                // timer 3 gives 255 - 260 = -5, so alpha becomes 0
                                                // and the timer is set to 1.
                                                if ((alpha = 255 - 20 * (16 - sequenceTimer)) < 0) {
                                                    alpha = 0;
                                                    sequenceTimer = 1;
                                                }
                                                // The move completes at half the effect: timer 8
                                                // gives 8 * 200 / 16 = 100.
                                                int progress = minOf(100, (16 - sequenceTimer) * 200 / 16);
                                                moveSprite(second, interpolate(getObjectFlag(second, 7), screenWidth >> 1, progress), interpolate(getObjectFlag(second, 8), screenHeight >> 1, progress));
                                                // Scale grows by 256 per tick from 256, and the
                                                // angle turns 50 degrees per tick, wrapped to
                                                // 0..359.
                                                drawEffect(screenWidth, screenHeight, 256 + 256 * (16 - sequenceTimer), 50 * (16 - sequenceTimer) % 360, alpha);
                                                stepEffect();
                                                break;
                                            }
                                        case 4:
                                            {
                                                if (sequenceTimer == -1) {
                                                    sequenceTimer = 20;
                                                    hideObject(second);
                                                    moveSprite(second, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1),
                                                            getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                }
                                                int fade;
                                                // Alpha drops by 13 per tick, so at timer 0 it is
                                                // 255 - 260, which the clamp turns into 0.
                                                int alpha = fade = maxOf(0, 255 - 13 * (20 - sequenceTimer));
                                                // The region is read from effectImage only once and
                                                // shared as drawnPixels. Later ticks rework the same
                                                // array, so it must stay non-null for the whole
                                                // effect.
                                                if (effectPixels == null) {
                                                    effectPixels = new int[effectWidth * effectHeight];
                                                    Image image = effectImage;
                                                    int[] pixels = effectPixels;
                                                    int scanlength = effectWidth;
                                                    int x = drawnX = effectX;
                                                    int y = drawnY = effectY;
                                                    int width = effectWidth;
                                                    drawnScanlength = width;
                                                    drawnWidth = width;
                                                    int height = effectHeight;
                                                    drawnRows = height;
                                                    drawnHeight = height;
                                                    image.getRGB(pixels, 0, scanlength, x, y, width, height);
                                                    drawnPixels = effectPixels;
                                                }
                                                // fade the opaque pixels, clear the rest
                                                for (int pixelIndex = effectPixels.length - 1; pixelIndex >= 0; pixelIndex--) {
                                                    int pixel;
                                                    int rgb = (pixel = effectPixels[pixelIndex]) & 0xffffff;
                                                    int pixelAlpha;
                                                    int value;
                                                    // The shift is signed, so any nonzero alpha byte
                                                    // counts as opaque. Pixels with alpha 0 or the key
                                                    // colour become 0, and they stay 0 on later ticks
                                                    // because the buffer is rewritten in place.
                                                    if ((pixelAlpha = pixel >> 24) != 0 && rgb != transparentColor) {
                                                        value = alpha << 24 | rgb;
                                                    } else {
                                                        value = 0;
                                                    }
                                                    effectPixels[pixelIndex] = value;
                                                }
                                                stepEffect();
                                                break;
                                            }
                                        case 5:
                                            {
                                                if (sequenceTimer == -1) {
                                                    sequenceTimer = 12;
                                                    hideObject(second);
                                                    moveSprite(second, getObjectValue(second, 6) + (getObjectValue(second, 8) >> 1),
                                                            getObjectValue(second, 7) + (getObjectValue(second, 9) >> 1));
                                                }
                                                int fade = maxOf(0, 255 - 22 * (12 - sequenceTimer));
                                                int invertMask = 16777215;
                                                if (effectPixels == null) {
                                                    effectPixels = new int[effectWidth * effectHeight];
                                                    Image image = effectImage;
                                                    int[] pixels = effectPixels;
                                                    int scanlength = effectWidth;
                                                    int x = drawnX = effectX;
                                                    int y = drawnY = effectY;
                                                    int width = effectWidth;
                                                    drawnScanlength = width;
                                                    drawnWidth = width;
                                                    int height = effectHeight;
                                                    drawnRows = height;
                                                    drawnHeight = height;
                                                    image.getRGB(pixels, 0, scanlength, x, y, width, height);
                                                    drawnPixels = effectPixels;
                                                }
                                                // fade and invert the opaque pixels, clear the rest
                                                for (int pixelIndex = effectPixels.length - 1; pixelIndex >= 0; pixelIndex--) {
                                                    int pixel;
                                                    int rgb = (pixel = effectPixels[pixelIndex]) & 0xffffff;
                                                    int pixelAlpha;
                                                    int value;
                                                    if ((pixelAlpha = pixel >> 24) != 0 && rgb != transparentColor) {
                                                        value = fade << 24 | rgb ^ invertMask;
                                                    } else {
                                                        value = 0;
                                                    }
                                                    effectPixels[pixelIndex] = value;
                                                }
                                                stepEffect();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // Flag 8 cuts any running effect short on this tick.
                                    if (isFlagSet(8)) {
                                        sequenceTimer = 0;
                                    }
                                    if (sequenceTimer == 0) {
                                        setObjectFlag(second, 5, 5);
                                        applyAnimFrame(second);
                                        stageValues[44]--;
                                        clearTimer();
                                        effectActive = false;
                                        clearSelection();
                                    }
                                } else {
                                    clearTimer();
                                    if (stageValues[35] >= 0) {
                                        second = slotObjects[stageValues[35]];
                                    }
                                    // A capture is tried only when a target object exists and its
                                    // flag 11 is 0 or below. Otherwise both slots are cleared and
                                    // the sequence ends.
                                    if (second >= 0 && getObjectFlag(second, 11) <= 0) {
                                        if (tryCapture(stageValues[35])) {
                                            beginEffect(second);
                                            effectActive = true;
                                            // random(6) picks one of effects 0 to 5, and each one
                                            // sets its own length on its first tick.
                                            effectType = random(6);
                                            sequenceTimer = -1;
                                            playCue(42);
                                            queueSound(0, getObjectFlag(second, 6), 1);
                                            pauseFor(2000);
                                        } else {
                                            stageValues[45]--;
                                            setObjectFlag(second, 5, 5);
                                            applyAnimFrame(second);
                                            if (isSlotActive(stageValues[35])) {
                                                int bottom;
                                                int added;
                                                // The type-12 marker spawned on a failed capture is
                                                // owned by this slot. The loop in the slot update
                                                // removes it once the owner's flag 11 rises above 0
                                                // again.
                                                int slot = registerSlot(added = addObject(12, (short[]) null, getObjectValue(second, 4),
                                                        (bottom = getObjectValue(second, 5)) - getObjectValue(second, 9)), true);
                                                slotOwners[slot] = stageValues[35];
                                                setObjectFlag(second, 14, 0);
                                            }
                                            playCue(41);
                                            queueSound(0, getObjectFlag(second, 6), 1);
                                            pauseFor(2000);
                                            clearTimer();
                                        }
                                    } else {
                                        short[] values = stageValues;
                                        stageValues[35] = -1;
                                        values[34] = -1;
                                        enterState(-1, true);
                                    }
                                }
                                // Both counters are checked. If both reach 0 on the same tick,
                                // state 8 is entered last.
                                if (stageValues[44] == 0) {
                                    sequenceTimer = -1;
                                    enterState(7, true);
                                }
                                if (stageValues[45] == 0) {
                                    sequenceTimer = -1;
                                    enterState(8, true);
                                }
                                break;
                            case 7:
                                {
                                    if (sequenceTimer == -1) {
                                        sequenceTimer = 0;
                                        startPhase(1);
                                    }
                                    int member = 0;
                                    while (true) {
                                        // Members are stageValues[42] slots starting at
                                        // stageValues[41]. At most one member switches to state 6
                                        // per tick, because of the break.
                                        if (member >= stageValues[42]) {
                                            break;
                                        }
                                        int objectIndex;
                                        int state;
                                        if ((state = getObjectFlag(objectIndex = slotObjects[member + stageValues[41]], 5)) == 0) {
                                            setObjectFlag(objectIndex, 5, 6);
                                            applyAnimFrame(objectIndex);
                                            setObjectAttr(objectIndex, -(80 + random(40)));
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
                                if (sequenceTimer == -1) {
                                    sequenceTimer = 0;
                                    startPhase(2);
                                }
                                if (keyState != 0) {
                                    resetKeys();
                                    signalPhase(2);
                                }
                                break;
                            case 9:
                                if (sequenceTimer == -1) {
                                    sequenceTimer = 50;
                                    if (isFlagSet(8)) {
                                        sequenceTimer = 10;
                                    }
                                }
                                // After the countdown the timer stays pinned at 0, so
                                // startPhase(3) and signalPhase(3) run again on every later tick
                                // in this state.
                                if (--sequenceTimer < 0) {
                                    sequenceTimer = 0;
                                    startPhase(3);
                                    signalPhase(3);
                                }
                                break;
                            case 10:
                                enterState(returnState, true);
                                break;
                            default:
                                break;
                        }
                    }
                    refresh();
                    handled = overlayActive == 0;
                    break;
                }
            case 8:
                switch (transitionType) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        // The transition runs to its end inside this call, rendering each pass. A
                        // time of 0 or less is first set to 1 so the following passes add real
                        // elapsed time.
                        while (transitionTime < transitionDuration) {
                            if (transitionTime > 0) {
                                transitionTime = (int) (transitionTime + (System.currentTimeMillis() - transitionTick));
                                transitionTick = System.currentTimeMillis();
                            } else {
                                transitionTime = 1;
                            }
                            renderFrame();
                        }
                        // frameTime is reset so the time spent blocked here is not counted as the
                        // next game step.
                        frameTime = System.currentTimeMillis();
                        transitionDone = true;
                        break;
                    case 3:
                        while (transitionTime < transitionDuration) {
                            if (transitionTime > 0) {
                                transitionTime = (int) (transitionTime + (System.currentTimeMillis() - transitionTick));
                                transitionTick = System.currentTimeMillis();
                                // The leading edge moves from -slideSize to slideDistance -
                                // slideSize, and the trailing edge moves from screenHeight up by
                                // slideDistanceY. Both are clamped at their end points.
                                slideLeading = -slideSize + slideDistance * transitionTime / transitionDuration;
                                slideTrailing = screenHeight - slideDistanceY * transitionTime / transitionDuration;
                                if (slideLeading > slideDistance - slideSize) {
                                    slideLeading = slideDistance - slideSize;
                                }
                                if (slideTrailing < screenHeight - slideDistanceY) {
                                    slideTrailing = screenHeight - slideDistanceY;
                                }
                            } else {
                                transitionTime = 1;
                            }
                            renderFrame();
                        }
                        frameTime = System.currentTimeMillis();
                        transitionDone = true;
                        break;
                    case 4:
                        {
                            int moved = 0;
                            while (transitionTime < transitionDuration) {
                                if (transitionTime > 0) {
                                    transitionTime = (int) (transitionTime + (System.currentTimeMillis() - transitionTick));
                                    transitionTick = System.currentTimeMillis();
                                    // The band slides back from slideStart by up to slideDistance.
                                    // Neither edge goes past -slideSize or 0. Unlike cases 0 to 3,
                                    // frameTime is not reset afterwards.
                                    int travelled = slideDistance * transitionTime / transitionDuration;
                                    slideLeading = slideStart - slideSize - travelled;
                                    slideTrailing = slideStart - travelled;
                                    if (slideLeading < -slideSize) {
                                        slideLeading = -slideSize;
                                    }
                                    if (slideTrailing < 0) {
                                        slideTrailing = 0;
                                    }
                                } else {
                                    transitionTime = 1;
                                }
                                renderFrame();
                            }
                            transitionDone = true;
                            break;
                        }
                    case 5:
                        {
                            int moved = 0;
                            while (transitionTime < transitionDuration) {
                                if (transitionTime > 0) {
                                    transitionTime = (int) (transitionTime + (System.currentTimeMillis() - transitionTick));
                                    transitionTick = System.currentTimeMillis();
                                    // The band slides forward from -slideSize, with the leading
                                    // edge capped at 0 and the trailing edge capped at slideStart.
                                    int travelled = slideDistance * transitionTime / transitionDuration;
                                    slideLeading = -slideSize + travelled;
                                    slideTrailing = travelled;
                                    if (slideLeading > 0) {
                                        slideLeading = 0;
                                    }
                                    if (slideTrailing > slideStart) {
                                        slideTrailing = slideStart;
                                    }
                                } else {
                                    transitionTime = 1;
                                }
                                renderFrame();
                            }
                            transitionDone = true;
                            break;
                        }
                    default:
                        transitionDone = true;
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
                // Command 1 only resumes from state 1, going back to the saved resumeState.
                if (gameState == 1) {
                    gameState = resumeState;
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
                if (requestPending) {
                    clearStatus();
                    saveConfig();
                    showScreen(7);
                    showScreen(-1);
                    requestPending = false;
                    try {
                        ((MIDlet) midlet).platformRequest(requestUrl);
                    } catch (Exception ignored) {}
                    instance.startGame();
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
            if (pauseStart == -1L) {
                // The pause is taken to start 50 ms after the last frame time, not at the current
                // clock.
                pauseStart = frameTime + 50L;
            }
        } else {
            if (pauseStart != -1L) {
                long pausedFor = System.currentTimeMillis() - pauseStart;
                pauseStart = -1L;
                // A negative pause time returns early. This skips the pending screen, the resumed
                // flag and the running check below.
                if (pausedFor < 0L) {
                    return;
                }
                // shift stored timestamps past the pause
                if (timerStamps != null) {
                    for (int index = 0; index < timerStamps.length; index++) {
                        timerStamps[index] += pausedFor;
                    }
                }
            }
            if (pendingScreen != -1) {
                int screen = pendingScreen;
                // Cleared before opening so a screen opened from inside openScreen is not opened
                // twice.
                pendingScreen = -1;
                openScreen(screen);
            }
            resumed = true;
        }
        int state;
        // This runs on both pause and resume: with play states 6 or 7 underneath and no
        // suspension, the loop is marked as not running.
        if (((state = gameState == 2 ? previousState : gameState) == 6 || state == 7) && !suspended) {
            setRunning(false);
        }
    }
}
