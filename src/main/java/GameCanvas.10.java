import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastKeyCode;
    private static int repeatCount;

    static private short[] flagBits2;

    private static int frameCounter;
    private static int cursor;
    private static int idleFrames;

    private static Image backgroundImage;

    private static int[] gridColors;
    private static int[] maskTable;

    static private boolean[] drawnFlags;

    private static int selectedItem;
    private static int scrollOffset;
    private static int[] positionTable;
    private static int loopCounter;

    static private boolean isBusy = false;
    private static boolean isPaused = false;
    private static boolean finished = false;
    private static int menuSelection = 0;
    private static int menuScroll;
    private static int menuSize;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static int pressedIndex = -1;
    private static int loadStep = 0;
    private static int loadProgress = 0;
    private static int pendingAction = -1;
    private static char[] symbolChars = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean isLoaded = false;
    private static int dialogType = 0;

    static private long[] cacheTimes = new long[208];

    private static byte[] dataBytes;
    private static short activeTile;
    private static int activeMap;
    private static boolean[] achievementFlags;

    private static boolean introActive = false;

    private static int borderColor = -9852928;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelY;
    private static int itemHeight;
    private static int lineHeight;

    static private int lineIndex;
    static private int pageIndex;

    private static boolean canDraw = true;
    private static int hintTimer;
    private static int hintWidth;
    private static char[] hintText;
    private static long hintStartTime = 0L;
    private static boolean infoVisible = false;
    private static int statusTimer;
    private static int statusWidth;
    private static char[] statusText;
    private static long statusStartTime = 0L;
    private static Image backgroundImage3;
    private static char[] leftArrow = {'\u00a6'};
    private static char[] rightArrow = {'\u00a7'};
    private static char[] separatorChars = {'\u00a8'};
    private static char[] downArrow = {'\u00a9'};
    private static char[] checkMark = {'\u00ac'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};
    private static int[] labelWidths;
    private static int bitMask;
    private static boolean blinkOn = true;
    private static int fontMode = 0;
    private static char[] captionChars;
    private static int[] captionStyle;
    private static int[] activeBuffer;
    private static int[] captionLayout;
    private static boolean captionCentered;
    private static int listTop;
    private static int lastSelectedRow;
    private static int markerPause;
    private static int blinkPhase = 0;
    private static int progressDirection = 7;
    private static boolean animating = false;
    private static int itemIndex;
    private static int lastItem;
    private static int itemSpacing;
    private static int headerHeight;
    private static int footerHeight;
    private static int cellStride;
    private static int splitY = -1;
    private static boolean showBackground = false;
    private static int bestScore = -1;

    private static int[] bitWidths = new int[]{ 5, 9, 5, 7, 5, 8, 5, 10, 10 };

    private static int mode;

    private static String[] manifestKeys = new String[]{ "MIDlet-Version", "GET_MORE_GAMES_URL" };

    private static short[][] spriteData;
    private static int cursorPos;
    private static int gameState;
    private static char[] titleChars;
    private static int defaultMenuIndex;
    private static int inputMode;
    private static int flags;
    private static boolean active;
    private static boolean battleEnded;
    private static boolean exitFlag;
    private static int lastTurn;
    private static int cancelKey;
    private static int pendingState;
    private static RecordStore recordStore;
    private static short[] boardShorts;
    private static byte[] boardBytes;
    private static StringBuffer statsBuffer;

    private static int[] colorBuffer2;

    private static volatile int nextState;

    private static long frameStartTime;
    private static int frameLag;
    private static long elapsedMillis;
    private static Graphics canvasGraphics;
    private static int screenWidth2;
    private static int screenHeight;
    private static volatile int frameState;

    static private void processTurn(int amount, int kind)
    {
        switch (kind)
        {

            // Kind 0 only lowers bitMask; kind 2 turns pages; every other kind is ignored.
            case 0 :
            {
                bitMask -= amount;
                int forward = 0;
                if (flags == 3 && (frameState == 1 || frameState == 3))
                {
                    bitMask = 0;
                    resetKeys();
                }
                return;
            }

            case 2 :
                break;
            default:
                return;
        }
        if (frameState == cancelKey)
        {
            battleEnded = true;
            exitFlag = true;
            return;
        }
        if (frameState != 9 && frameState != 10 && frameState != 3 && frameState != 1)
        {
            return;
        }
        int forward;
        // Any state but 1 moves forward. Once the layout is done, moving forward ends the turn,
        // and the exit flag is set only for states 9 and 10.
        if ((forward = frameState != 1 ? 1 : 0) != 0 && isLayoutDone(labelWidths))
        {
            battleEnded = true;
            exitFlag = frameState == 9 || frameState == 10;
        }
        else
        {
            if (forward != 0)
            {
                measureLine(titleChars, labelWidths);
                if (pageIndex < lineIndex)
                {
                    pageIndex++;
                }
            }
            else
            {
                advanceLines(titleChars, labelWidths);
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
                lastTurn = labelWidths[14];
            }
        }
        resetKeys();
    }

    static private void setHintText(boolean visible)
    {

        canDraw = visible;
        animating = true;
        hintTimer = 3 * cellStride;
        hintStartTime = System.currentTimeMillis();
        if (visible)
        {
            if (!isFlagSet(23))
            {
                hintText = getLabel(94);
            }
        }
        else
        {
            hintText = closeBracket;
        }
        // Later assignments win. Flag 23 empties the text, and gameState 0 or an effective state
        // of 7 forces checkMark, whatever fontMode chose.
        switch (fontMode)
        {

            case 0 :
            case 2 :
                hintText = checkMark;
                // When nextState is 2, pendingState is treated as the effective state.
                if ((nextState == 2 ? pendingState : nextState) == 6)
                {
                    hintText = new char[0];
                }
                break;
            case 1 :
                hintText = new char[0];
                break;
        }
        if ((nextState == 2 ? pendingState : nextState) == 7)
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
        if (mode == 100)
        {
            return;
        }
        if (isBusy && (finished || !isLoaded))
        {
            return;
        }
        if (finished)
        {
            return;
        }
        if (fontMode == 1)
        {
            return;
        }
        if (hintText.length <= 0)
        {
            return;
        }
        if (dialogType != 0 && dialogType != 1 && !achievementFlags[3] && !canDraw)
        {
            return;
        }
        if (!active && (dialogType == 1 || dialogType == 0))
        {
            return;
        }

        // The bubble rests one cell above the bottom. While hintTimer is negative it is pushed
        // down by -hintTimer px, and it stops drawing once its top reaches screenHeight.
        int ypos = screenHeight - cellStride;
        int[] savedClip = saveClip(canvasGraphics);
        clearArea(canvasGraphics, 0, 0, screenWidth2, screenHeight);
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

        drawTiledFrame(canvasGraphics, 0, 14, screenWidth2 - bubbleWidth, ypos, bubbleWidth + 8, cellStride + 1);
        // This compares array references, so it turns red only when hintText is the checkMark
        // array itself.
        int bubbleColor = hintText == checkMark ? -65536 : -9852928;
        colorBuffer2[0] = (bubbleColor);
        drawText(0, hintText, 0, hintText.length, screenWidth2 - bubbleWidth + (bubbleWidth - hintWidth >> 1), ypos + (cellStride - lineHeight >> 1) + 1);
        restoreClip(canvasGraphics, savedClip);
    }

    static private void setStatusText(boolean visible)
    {

        infoVisible = visible;
        statusStartTime = System.currentTimeMillis();
        if (visible)
        {
            statusTimer = 3 * cellStride;
            if (introActive)
            {
                statusText = openBracket;
            }
            switch (fontMode)
            {
                case 0 :
                    statusText = separatorChars;
                    break;
                case 2 :
                    statusText = rightArrow;
                    if ((nextState == 2 ? pendingState : nextState) == 6)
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
        if (mode == 100)
        {
            return;
        }
        if (isBusy)
        {
            return;
        }
        if (statusText.length <= 0)
        {
            return;
        }

        int xpos = -8;
        int ypos = screenHeight - cellStride;
        int[] savedClip = saveClip(canvasGraphics);
        clearArea(canvasGraphics, 0, 0, screenWidth2, screenHeight);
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
        // The colour is picked from hintText, not statusText.
        int bubbleColor = hintText == checkMark ? -65536 : -9852928;
        colorBuffer2[0] = (bubbleColor);
        drawText(0, statusText, 0, statusText.length, 3, ypos + (cellStride - lineHeight >> 1) + 1);
        restoreClip(canvasGraphics, savedClip);
    }

    static private void drawProgressBar(Graphics graphics, boolean showLeft, boolean showRight, int fillPercent, int offsetPercent, boolean topBar, boolean showDown)
    {
        int barTop = topBar ? 0 : footerHeight - 2;
        int barInset = topBar ? 4 : 3;
        // + binds tighter than <<, so this is panelHeight - barTop - 2 * (barInset + 4 +
        // lineHeight). For example, 200 - 0 - 2 * (4 + 4 + 12) = 160.
        int barLength = panelHeight - barTop - (barInset + 4 + lineHeight << 1);
        int fillLength;
        // The thumb length is a percentage of the track, capped at 120 px. For example, 25% of 160
        // is 40.
        if ((fillLength = fillPercent * barLength / 100) > 120)
        {
            fillLength = 120;
        }
        // The thumb moves over the track length minus its own length. For example, 50% of (160 -
        // 40) is 60, plus 20 px for the arrow row.
        int offsetStart = offsetPercent * (barLength - fillLength) / 100 + barTop + barInset + lineHeight + 4;
        clearArea(graphics, 0, 0, screenWidth2, screenHeight);
        int color = topBar ? -13312 : -9852928;
        colorBuffer2[0] = color;
        if (showLeft)
        {
            drawText(0, leftArrow, 0, 1, panelX + panelWidth - 16 + (16 - charWidth(0, leftArrow[0], false) >> 1), panelY + barTop + barInset);
        }
        if (!topBar && showRight || topBar && (showRight || !showRight && showDown))
        {
            drawText(0, showRight ? rightArrow : downArrow, 0, 1, panelX + panelWidth - 16 + (16 - charWidth(0, showRight ? rightArrow[0] : downArrow[0],
                    false) >> 1), panelY + barTop + barInset + barLength + 8 + lineHeight);
        }
        // The thumb is drawn only when it is longer than 2 px and shorter than the track, and bit
        // 0x8000000 of flags is clear.
        if (fillLength > 2 && fillPercent < 100 && fillLength < barLength && (flags & 0x8000000) == 0)
        {
            int fillX = panelX + panelWidth - 16 + 4;
            int fillY = panelY + barTop + barInset + lineHeight + 4;
            graphics.setColor(-14934265);
            graphics.fillRect(fillX - 1, fillY - 1, 9, barLength + 2);
            graphics.setColor(topBar ? -13312 : -9852928);
            graphics.fillRect(fillX, panelY + offsetStart, 7, fillLength);
        }
    }

    static private void drawMenu()
    {
        Graphics menuGraphics;
        clearArea(menuGraphics = canvasGraphics, 0, 0, screenWidth2, screenHeight);
        if (showBackground)
        {
            fillBackground(menuGraphics);
        }
        int itemRow = labelWidths[13];
        int borderValue = borderColor;
        colorBuffer2[itemRow] = (borderValue);
        int spare = 0;
        int captionEmpty = captionChars == null ? 1 : 0;
        int captionVisible = 1;
        if (captionChars != null && captionChars.length > 0)
        {
            int captionW;
            if ((captionW = captionLayout[5] + 22) > panelWidth || captionCentered)
            {
                captionW = panelWidth;
                captionVisible = 0;

                // a caption wider than the panel scrolls back and forth, pausing at each end
                if ((lastItem == -1 && captionW - itemIndex - 16 < captionLayout[5]) || (lastItem == 1 && itemIndex < 0))
                {
                    if (itemSpacing == 0)
                    {
                        itemIndex += lastItem;
                    }
                    else
                    {
                        itemSpacing--;
                    }
                }
                else
                {
                    lastItem = -lastItem;
                    itemSpacing = 20;
                }
            }
            drawTiledFrame(menuGraphics, 1, 12, panelX, panelY - footerHeight, captionW, footerHeight);

            int[] savedClip = saveClip(menuGraphics);
            clearArea(menuGraphics, panelX + 11, panelY - footerHeight + 2, captionW - 16, headerHeight);
            drawLayout(panelX + itemIndex + (captionCentered ? (panelWidth >> 1) : 11), panelY - footerHeight + 2, 16711935, captionCentered ? 9 : 0, captionChars,
                    captionLayout, captionStyle);
            restoreClip(menuGraphics, savedClip);
        }

        // Bit 1 joins the top-left corner to the caption frame. Bit 2 also joins the top-right
        // corner when the caption spans the whole panel width.
        drawTiledFrame(menuGraphics, 0, (captionEmpty != 0 ? 0 : 1) | (captionVisible != 0
                ? 0
                : 2), panelX, panelY, panelWidth, panelHeight);
        colorBuffer2[0] = (-13312);
        drawLayout(panelX + 11, panelY + 3, 16711935, 0, titleChars, labelWidths, activeBuffer);
        if (captionChars == null)
        {
            footerHeight = 0;
        }
        // The thumb size is 100 / lineIndex percent and its position is 100 * pageIndex /
        // (lineIndex - 1). For example, 4 lines at page 2 give 25% and 66%. The lineIndex > 1
        // guard avoids dividing by zero.
        drawProgressBar(menuGraphics, labelWidths[3] == 0 ? false : true, (labelWidths[3] + labelWidths[2]) != labelWidths[0], lineIndex > 1 ? 100 / lineIndex : 100,
                lineIndex > 1 ? 100 * pageIndex / (lineIndex - 1) : 0, true, flags != 3);
        drawStatusBubble();
        drawHintBubble();
    }

    static private void drawTiledFrame(Graphics graphics, int frameSet, int edgeFlags, int x, int y, int width, int height)
    {
        drawTiledFrameClipped(graphics, frameSet, edgeFlags, x, y, width, height, false);
    }

    static private void drawTiledFrameClipped(Graphics graphics, int frameSet, int edgeFlags, int x, int y, int width, int height, boolean clipped)
    {
        int[] savedClip = saveClip(graphics);
        if (!clipped)
        {
            graphics.setClip(0, 0, screenWidth2, screenHeight);
        }
        else
        {
            clearArea(graphics,x,y,width,height);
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
                    setClipArea(graphics,tx, ty,tileW, tileH);
                }
                // The tile sheet is three 8 px cells wide, with each frame set taking the next
                // three rows. The image is offset so that the chosen cell falls inside the tile
                // clip. Anchor 20 is TOP | LEFT.
                graphics.drawImage(backgroundImage3, tx - (frameIndex % 3 << 3), ty - (frameIndex / 3 << 3), 20);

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

    static private void updateAnimation(int frameTime)
    {
        if (gameState == 2 && inputMode == 0)
        {
                blinkOn = !blinkOn;
        }

        // blinkPhase bounces between 0 and 100. The direction flips on the frame after an end is
        // reached, so that frame does not move it.
        if ((progressDirection == -7 && blinkPhase > 0) || (progressDirection == 7 && blinkPhase < 100))
        {
            if ((blinkPhase += progressDirection * clampedMinutes(frameTime, 60, 5)) > 100)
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
            progressDirection = -progressDirection;
        }

        shutdownSession(frameTime);

        boolean ticked;
        // Sprites advance only when tick returns false and gameState is 0.
        if (!(ticked = tick(frameTime)) && gameState == 0 && spriteData != null)
        {
            for (int index = 0; index < spriteData.length; index++)
            {
                advanceSprite(index, frameTime);
            }
        }
    }

    static private void resetScrollState()
    {
        lastSelectedRow = -1;
        markerPause = 20;
        listTop = 0;

        if (isFlagSet(23))
        {
            addTextItem(getLabel(defaultMenuIndex + cursorPos));
        }
    }

    static private int switchState(int newState, int newGameState)
    {
        // Returns the state being replaced. nextState is volatile, so the new value is visible to
        // other threads.
        int prevState = nextState;
        gameState = newGameState;
        nextState = newState;
        return prevState;
    }

    static private void computeSplitY(int index)
    {
        splitY = screenHeight / 3;
    }

    static private void layoutHeader()
    {
        headerHeight = lineHeight;
        // (lineHeight + 4) * 2; for example, 12 gives 32.
        itemHeight = lineHeight + 4 << 1;
        footerHeight = headerHeight + 4;
        // Each call adds footerHeight again, so calling this twice grows the panel twice.
        panelHeight += footerHeight;
    }

    static private void runIntroLoop()
    {
        startAnimation(0, 0, 3, 160, -1, 0, false);

        // The loop runs 20 ms frames until achievementFlags[0] is set, and blinkOn follows the low
        // bit of each animation step.
        while (!achievementFlags[0])
        {
            int frameMs = 20;
            int spare = 0;
            int gridBits = advanceAnimation(0);
            repaintNow();
            throttleFrame(20);
            blinkOn = (gridBits & 1) == 1;
            updateAnimation(20);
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
            stream.writeShort(bestScore);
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
                boolean flag2 = (stream = openReader("config")).readBoolean();
                boolean flag3 = stream.readBoolean();

                setFlag(2, flag2, false);
                setFlag(3, flag3, false);
                // If a later read fails, the fields already read stay applied, but the method
                // still returns false.
                bestScore = stream.readShort();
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

            if (boardShorts != null)
            {
                // Layout: boardShorts from last index down to 18, then boardBytes down to 2, then
                // each flagged sprite in reverse order, then the fixed trailer. Any loader must
                // read in exactly this order.
                for (int k = boardShorts.length - 1; k > 17; k--)
                {
                    stream.writeShort(boardShorts[k]);
                }
            }
            if (boardBytes != null)
            {
                for (int k = boardBytes.length - 1; k > 1; k--)
                {
                    stream.writeByte(boardBytes[k]);
                }
            }
            if (spriteData != null)
            {
                for (int k = spriteData.length - 1; k >= 0; k--)
                {
                    int objFlags;

                    // Only sprites whose flag 2 has bit 2 set are saved.
                    if (spriteData[k] != null && ((objFlags = getObjectFlag(k, 2)) & 2) != 0)
                    {
                        stream.writeShort(getObjectValue(k, 4));
                        stream.writeShort(getObjectValue(k, 5));

                        for (int m = 1; m < spriteData[k][0]; m++)
                        {
                            int value = getObjectFlag(k, m - 1);

                            // m is 3 for flag index 2, which is stored with only bits 0x01 and
                            // 0x20 kept.
                            if (m == 3)
                            {
                                int packed;
                                value = packed = (value & 1) + (value & 0x20);
                            }
                            stream.writeShort(value);
                        }
                    }
                }
            }
            stream.writeShort(activeMap);
            for (int k = 0; k < 33; k++)
            {
                stream.writeShort(flagBits2[k]);
            }
            stream.writeShort(cursor);
            // A negative thirdValue keeps the current idleFrames.
            stream.writeShort(thirdValue >= 0 ? thirdValue : idleFrames);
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
            Object placeholder = null;
            try
            {
                DataInputStream stream;
                long packedStats = (stream = openReader("stats")).readLong();
                int[] sizes = bitWidths;
                boolean verboseFlag = verbose;

                int[] widths = sizes;
                long remaining = packedStats;
                char[] alphabet = getLabel(62);
                int total = 0;

                for (int j = 0; j < widths.length; j++)
                {
                    total += widths[j];
                }
                // Text is appended to the shared statsBuffer, which is not cleared here. If an
                // exception occurs, whatever was already appended stays.
                StringBuffer out = statsBuffer;
                // The checksum starts at 234 and XORs in every unpacked field; its low four bits
                // (0 to 15) become the letter shift, and its low five bits are appended as the
                // final check letter.
                int checksum = 234;
                int[] values = new int[widths.length];
                for (int k = 0; k < values.length; k++)
                {
                    // Fields are taken lowest bits first, in bitWidths order; the widths add up to
                    // 64, so the nine fields use the whole long exactly.
                    values[k] = (int) (remaining & maskOf(widths[k]));
                    remaining >>>= widths[k];
                    checksum ^= values[k];
                }
                int lastOffset;
                int offset = lastOffset = checksum & 0xf;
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
                out.append(alphabet[lastOffset & 0x1f]);
                if (verboseFlag)
                {
                    out.append("\\\\");
                    out.append(getLabel(367));
                    out.append("\\");
                    out.append(getLabel(118));
                    out.append(": ");
                    out.append(getLabel(60));
                    out.append(' ');
                    out.append(values[0]);
                    out.append('\\');
                    out.append(getLabel(119));
                    out.append(": ");
                    out.append(getLabel(60));
                    out.append(' ');
                    out.append(values[2]);
                    out.append('\\');
                    out.append(getLabel(120));
                    out.append(": ");
                    out.append(getLabel(60));
                    out.append(' ');
                    out.append(values[4]);
                    out.append('\\');
                    out.append(getLabel(121));
                    out.append(": ");
                    out.append(getLabel(60));
                    out.append(' ');
                    out.append(values[6]);
                    out.append("\\\\");
                    out.append(getLabel(368));
                    out.append(": ");
                    out.append(values[7]);
                    out.append('\\');
                    out.append(getLabel(370));
                    out.append(": ");
                    out.append(values[5]);
                    out.append('\\');
                    out.append(getLabel(366));
                    out.append(": ");
                    out.append(values[1]);
                    out.append('/');
                    out.append(values[3]);
                    out.append('\\');
                    out.append(getLabel(369));
                    out.append(": ");

                    // values[8] counts minutes, with a 10-bit range of 0 to 1023. For example, 125
                    // gives 7,500,000 ms, shown as "02:05"; the maximum, 1023, shows as "17:03".
                    long totalMs = (long) values[8] * 60000L;
                    int hourMs = 3600000;
                    int hours;
                    if ((hours = (int) (totalMs / (long) hourMs)) < 10)
                    {
                        out.append('0');
                    }
                    out.append(hours);
                    out.append(':');
                    int mins;
                    if ((mins = (int) (totalMs % (long) hourMs / 60000L)) < 10)
                    {
                        out.append('0');
                    }
                    out.append(mins);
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

}
