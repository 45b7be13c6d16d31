/*
 * Draws a framed text box and types a message into it, one new character every few frames,
 * following %-prefixed control codes for colour, line and page breaks and two sliding character
 * sprites. init stores the shared static renderer, image bank, input, script player and region
 * objects, so it must run before any other call. setup then takes a message string and box
 * geometry, while loadMessage separately reads a message string from a segmented asset file. Each
 * frame, updateState turns held keys, taps and the timeout into flag bits, and renderFrame reads
 * and clears those bits as it redraws the box, reveals text and pauses at page ends. The single
 * flags int is the state shared between them, and reset ends the box by setting the inactive bit
 * 0x1000000, which makes both return at once.
 */
package com.dalrevan.ShangHaiCard13Lite;

import java.io.InputStream;
import com.melrovo.BitmapWrapper;
import com.melrovo.FrameTimer;
import com.melrovo.GestureEngine;
import com.melrovo.RegionDetector;
import com.melrovo.ScreenRenderer;

/**
 * Per-box state lives in instance fields, but the renderer, image bank, input, script player and
 * region objects are static, so every instance shares the ones last passed to init.
 */
class CardTextRenderer
{
    static ScreenRenderer canvas;
    static ImageBank imageBank;
    static FrameTimer frameTimer;
    static GestureEngine input;
    static ScriptPlayer actorRenderer;
    static RegionDetector language;
    /**
     * Static scratch buffer that collects the word following a %T code; all instances share it.
     */
    static StringBuffer textBuffer = new StringBuffer();
    final int stepSize = 20; // speed of the opening / closing animation
    final int edgeOffset = 52; // horizontal offset of characters when speaking
    final int maxOffset = 120; // extra margin off-screen
    final int[] offsetTable = new int[] {-24, 6};

    /**
     * Indexed by the digit after %C or %T and by setColorIndex; each entry pairs with the shadow
     * colour at the same index, and several entries are 0, which rgb gives for black.
     */
    static int[] fontColors = new int[17];
    static {
        fontColors[0] = rgb(240, 226, 0);
        fontColors[1] = 0;
        fontColors[2] = rgb(240, 0, 0);
        fontColors[3] = rgb(240, 240, 240);
        fontColors[4] = rgb(240, 240, 240);
        fontColors[5] = 0;
        fontColors[6] = rgb(255, 255, 255);
        fontColors[7] = 0;
        fontColors[8] = 0;
        fontColors[9] = 0;
        fontColors[10] = 0;
        fontColors[11] = rgb(255, 216, 0);
        fontColors[12] = rgb(255, 245, 0);
        fontColors[13] = rgb(156, 226, 255);
        fontColors[14] = rgb(177, 255, 86);
        fontColors[15] = rgb(180, 240, 120);
        fontColors[16] = 0;
    }
    static int[] shadowColors = new int[17];
    static {
        shadowColors[0] = rgb(204, 124, 0);
        shadowColors[1] = 0;
        shadowColors[2] = rgb(0, 0, 0);
        shadowColors[3] = rgb(12, 133, 0);
        shadowColors[4] = rgb(0, 6, 240);
        shadowColors[5] = rgb(204, 0, 0);
        shadowColors[6] = rgb(127, 127, 127);
        shadowColors[7] = 0;
        shadowColors[8] = 0;
        shadowColors[9] = 0;
        shadowColors[10] = 0;
        shadowColors[11] = rgb(210, 0, 0);
        shadowColors[12] = rgb(143, 47, 47);
        shadowColors[13] = rgb(0, 94, 174);
        shadowColors[14] = rgb(31, 100, 0);
        shadowColors[15] = rgb(210, 0, 0);
        shadowColors[16] = 0;
    }
    /**
     * Per-channel values handed to imageBank.setTint by drawSprite; the row is chosen by colour 1
     * to 5, as row = colour - 1.
     */
    static int[][] tintTable = { {100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50} };
    int fontColor;
    int shadowColor;
    CardRecord[] actors = new CardRecord[2]; // [0] = left character, [1] = right character
    int[] slotDone = new int[2];    // 1 for the slot not chosen by the last %A code
    int[] slotState = new int[2];   // visibility/open-close state (1 = visible, 0 = hidden)
    int[] slotPos = new int[2];     // animated X position (pixels) for left/right character slots
    int resumeIndex; // furthest character position typed so far
    int markIndex; // character position drawing starts from each frame
    int pauseCounter; // frames remaining before the next character is typed
    int pauseTicks; // frame delay between typed characters
    int textColor; // color picked by the last %T code
    int textShadow; // shadow color picked by the last %T code
    int drawMode; // text rendering mode passed to the character drawing
    /**
     * Text between the %T colour digit and the next '.', measured to size lineCount.
     */
    String wordKey;
    int lineHeight; // vertical advance per line in pixels (fontHeight + 1)
    /**
     * Number of 27-pixel cells the %T word needs: its measured width plus 24, rounded up.
     */
    int lineCount;
    int lineIndex;
    short mode;
    /**
     * Bit state shared by setup, updateState, renderFrame and reset: 0x1000000 disables drawing
     * and input, 0x20000 reveals text at once, 0x4000000 marks a full page, 0x8000000 a
     * confirmation, 0x2000000 and 0x10000000 the end of text, and 0x4000 the two actor slots.
     */
    int flags;
    long maxTicks; // auto-advance timeout in frames, 0 = disabled
    /**
     * Frames counted by updateState toward maxTicks; set to 0 at each new page and to maxTicks by
     * reset.
     */
    long tickCount;
    short width; // panel width in pixels (visibleCols * 27)
    short height; // panel height in pixels (rows * 27)
    int visibleCols; // currently visible columns (grows during the opening animation)
    int rows; // row count
    int totalCols;
    int totalRows;
    int scroll;
    int originX; // panel origin X
    int originY; // panel origin Y
    int boxX;
    int boxY;
    short marginX;  // text offset from the panel's left edge
    short marginY; // text offset from the panel's top edge
    String text;
    byte layer;
    /**
     * Static, so shared by all instances; values below 2 name slot 0 or 1.
     */
    static int speaker; // speaker chosen by %A, 2 after setup

    static {
        speaker = 0;
    }

    /**
     * Packs three 0 to 255 channels into 0xRRGGBB with no alpha; for example, rgb(240, 226, 0)
     * gives 0xF0E200, and a value above 255 would spill into the next channel.
     */
    static int rgb(int red, int green, int blue)
    {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Draws the box frame from image 1 of the image bank, passing flags through to drawNineSlice.
     */
    static void drawPanel(int posX, int posY, int blockCount, int rowCount, int flags)
    {
        if ((flags & 2) != 0)
            drawNineSlice(posX, posY, blockCount, rowCount, flags, 1);
        else
            drawNineSlice(posX, posY, blockCount, rowCount, flags, 1);
    }

    /**
     * Tiles a frame of blockCount by rowCount 24-pixel cells from a 3x3 sheet: frames 0, 2, 6 and
     * 8 are corners, 1 and 7 the top and bottom edges, 3 and 5 the sides, and the interior is
     * copied from source x 87. For example, blockCount 4 puts corners at posX and posX + 72 with
     * edge tiles at posX + 24 and posX + 48. With a count of 1 or 2 the loops draw nothing in that
     * direction, so the corners overlap or touch.
     */
    static void drawNineSlice(int posX, int posY, int blockCount, int rowCount, int flags, int imageIndex)
    {
        short blockSize = 24;
        int pinRadius = 17;

        // Flag 8 hides the frame entirely; a missing image also draws nothing.
        if ((flags & 8) != 0)
            return;

        BitmapWrapper img = imageBank.getImage(imageIndex);
        if (img == null)
            return;

        int extentX = (blockCount - 1) * blockSize;
        int extentY = (rowCount - 1) * blockSize;
        int edgeRight = posX + extentX;
        int edgeBottom = posY + extentY;

        canvas.drawFrameTransformed(img, 0, blockSize, blockSize, posX, posY, 0);
        canvas.drawFrameTransformed(img, 2, blockSize, blockSize, edgeRight, posY, 0);
        canvas.drawFrameTransformed(img, 6, blockSize, blockSize, posX, edgeBottom, 0);
        canvas.drawFrameTransformed(img, 8, blockSize, blockSize, posX + extentX, edgeBottom, 0);

        int tileX = posX + blockSize;
        for (int col = 1; col < blockCount - 1; col++)
        {
            canvas.drawFrameTransformed(img, 1, blockSize, blockSize, tileX, posY, 0);
            canvas.drawFrameTransformed(img, 7, blockSize, blockSize, tileX, edgeBottom, 0);
            tileX += blockSize;
        }

        int tileY = posY + blockSize;
        for (int row = 1; row < rowCount - 1; row++)
        {
            canvas.drawFrameTransformed(img, 3, blockSize, blockSize, posX, tileY, 0);
            canvas.drawFrameTransformed(img, 5, blockSize, blockSize, edgeRight, tileY, 0);
            tileY += blockSize;
        }

        tileY = posY + blockSize;
        for (int row = 1; row < rowCount - 1; row++)
        {
            tileX = posX + blockSize;
            for (int col = 1; col < blockCount - 1; col++)
            {
                canvas.drawRegion(img, 87, 0, blockSize, blockSize, tileX, tileY, 0);
                tileX += blockSize;
            }
            tileY += blockSize;
        }

        // Flag 1 adds a 17-pixel marker from image 46 at the bottom-right; (tickCount & 3) >> 1
        // gives 0, 0, 1, 1, so it bobs one pixel every two ticks.
        if ((flags & 1) != 0)
        {
            BitmapWrapper pinImg = imageBank.getImage(46);
            canvas.drawRegion(pinImg, 17, 0, pinRadius, pinRadius, posX + extentX - pinRadius, posY + extentY + ((FrameTimer.tickCount & 3) >> 1));
        }
    }

    /**
     * Called once per frame: draws actors, the panel and markers, then walks the text from
     * markIndex, typing one new character past resumeIndex per pauseTicks frames. It returns early
     * at a pause, a page end or a blocking control code. Pen position and colours restart from
     * fields on each call, so everything up to the reveal point is redrawn every frame.
     */
    void renderFrame()
    {
        // Inactive after init or reset until setup replaces flags.
        if ((flags & 0x1000000) != 0)
            return;

        String content = text;
        int color = fontColor;
        int shadow = shadowColor;
        int pos = markIndex;
        int x = originX;
        int y = originY;

        // Bit 2 adds half the spare screen width to originX; bit 4 replaces y with half the space
        // left below originY + height.
        if ((flags & 2) != 0)
            x += (ScreenRenderer.logicalWidth - width) >> 1;
        if ((flags & 4) != 0)
            y = (ScreenRenderer.logicalHeight - (originY + height)) >> 1;
        int startX = x + marginX;
        int startY = y + marginY;
        // The right text limit keeps a marginX gap on both sides; the bottom limit subtracts
        // marginY only once.
        int graphicsEndX = width + x - (marginX << 1);
        int graphicsEndY = height + y - marginY;

        if ((flags & 0x4000) != 0)
        {
            // Both actors must exist, which setup guarantees only with bit 0x4000. Each is
            // advanced by the script player, then drawn at its slot X with its origin at the
            // screen's bottom edge, before the panel, so the panel is painted over it.
            if (actors[0] != null && actors[1] != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    actorRenderer.run(actors[i]);
                    int xx = slotPos[i];
                    int yy = ScreenRenderer.logicalHeight;
                    drawSprite(actors[i], xx, yy, 0, 0);
                }
            }
        }

        // Fast-forward also finishes the opening animation in one frame.
        if ((flags & 0x20000) != 0)
            visibleCols = totalCols;

        // Opening animations start at 0 columns from setup. Bit 0x40 grows the panel by two
        // columns a frame and re-centres it as it widens, and 0x20 or 0x80 add two more, so a
        // 4-column panel opens in two frames with one of them set.
        if ((flags & 0x40) != 0)
        {
            visibleCols += 2;
            if (visibleCols >= totalCols)
                visibleCols = totalCols;

            x = (ScreenRenderer.logicalWidth - visibleCols * 27) >> 1;
        }

        if ((flags & 0xa0) != 0)
        {
            visibleCols += 2;
            if (visibleCols >= totalCols)
                visibleCols = totalCols;
        }

        // Maps panel bits: 0x200 to 8 (frame hidden), 0x1000 to 16, and 0x2000 to 2.
        int localFlags = 0; // temp used to combine flag bits
        if ((flags & 0x200) != 0)
            localFlags = 8;

        if ((flags & 0x1000) != 0)
            localFlags |= 16;

        if ((flags & 0x2000) != 0)
            localFlags |= 2;

        // With the actor slots, the panel is first drawn once with no flags, then again below with
        // the mapped flags.
        if ((flags & 0x4000) != 0)
            drawPanel(x, y, visibleCols, rows, 0);

        if ((flags & 0x8000000) != 0 || (flags & 0x100) != 0)
            drawPanel(x, y, visibleCols, rows, localFlags);
        else
            drawPanel(x, y, visibleCols, rows, localFlags);

        // Text waits until the opening animation reaches full width.
        if (visibleCols < totalCols)
            return;

        // Unpadded panel width, used as the wrap limit (minus 20) when flag bit 16 is set.
        int lineWidth = visibleCols * 27;
        if ((flags & 0x4000) != 0)
        {
            // Marker frame chosen by an actor's value / 10, so values 0 to 59 are valid; for
            // example, %L23 sets 23 and draws frame 42, centred on the slot 24 pixels above the
            // bottom edge.
            int[] frames = new int[] {6, 41, 42, 43, 44, 45};
            if (actors[0] != null && actors[1] != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    int w = imageBank.getSpriteWidth(2, frames[actors[i].value / 10]);
                    int sprX = slotPos[i];
                    int sprY = ScreenRenderer.logicalHeight;
                    imageBank.drawSprite(2, frames[actors[i].value / 10], sprX - w / 2, sprY - 24, 0);
                }
            }

        }
        canvas.release();
        // toCharArray returns a new array on each call, so the lowercase rewrites below change
        // only this frame's copy, never text.
        char[] chars = content.toCharArray();
        int len = content.length();

        // Each pass handles one position; the loop ends only by return.
        while (true) {
            // Typing pace: a position past resumeIndex costs pauseCounter frames. With pauseTicks
            // 3 the counter runs 2, 1, 0, so one new character appears every third frame;
            // fast-forward zeroes it, the decrement gives -1, and the rest of the page appears at
            // once.
            if (pos > resumeIndex) {
                if ((flags & 0x20000) != 0) {
                    pauseCounter = 0;
                }

                --pauseCounter;
                if (pauseCounter > 0) {
                    return;
                }

                pauseCounter = pauseTicks;
                resumeIndex = pos;
            }

            // Bit 0x4000000 means the page is full and waiting. Fast-forward (0x20000) is masked
            // here so skipping stops at the page end. Once confirmed (0x8000000), drawing restarts
            // at resumeIndex as a new page with its own timeout, and flags are masked with
            // invert(0xC000000), the sum of both bits.
            if ((flags & 0x4000000) != 0) {
                flags &= GestureEngine.invert(131072);
                if ((flags & 0x8000000) != 0) {
                    pos = resumeIndex;
                    markIndex = pos;
                    startX = x + marginX;
                    startY = y + marginY;
                    tickCount = 0;
                    flags &= GestureEngine.invert(201326592);
                }
            }

            // Set just below when the text is exhausted. Unless bit 0x800 is set, the page is
            // rewound to its start; then the end bit 0x10000000 and fast-forward are set, and this
            // frame ends.
            if ((flags & 0x2000000) != 0) {
                if ((flags & 2048) == 0) {
                    resumeIndex = markIndex;
                    startX = marginX + x;
                    startY = marginY + y;
                }

                flags &= GestureEngine.invert(33554432);
                flags |= 0x10020000;
                return;
            }

            // After the end, every frame redraws the page instantly; a confirmation closes the box
            // through reset unless 0x200000 or 0x800 is set.
            if ((flags & 0x10000000) != 0) {
                flags |= 131072;
                if ((flags & 0x8000000) != 0 && (flags & 2097152) == 0 && (flags & 2048) == 0) {
                    reset();
                    return;
                }
            }

            // Reading past the end yields 0, which marks the end of text.
            char ch = 0;
            if (pos < len) {
                ch = chars[pos];
            }

            if (ch == 0) {
                flags |= 33554432;
                continue;
            }

            switch (ch) {
                // Codes cost no delay, because the zeroed counter lets the next new character
                // appear at once. A '%' as the last character stops the frame there.
                case 37: // '%' starts a control code
                    pauseCounter = 0;
                    if (pos + 1 >= len) {
                        return;
                    }

                    ch = chars[pos + 1];
                    int characterIndex;
                    int slot;
                    int xw;
                    boolean arrived;
                    switch (ch) {
                        // %A<digit> picks the speaker and consumes three characters. For 0 and 1,
                        // (speaker + 1) & 1 is the other slot (0 gives 1, 1 gives 0); + binds
                        // before &.
                        case 'A':
                            speaker = chars[pos + 2] - 48;
                            if (speaker < 2) {
                                slotDone[speaker + 1 & 1] = 1;
                                slotDone[speaker] = 0;
                            }

                            pos = pos + 2 + 1;
                            continue;
                        // %C<digit> switches colour for the rest of the text and stores it for
                        // later frames; the digit minus '0' must be 0 to 16. Without the digit,
                        // the frame stops.
                        case 'C':
                            if (pos + 2 < len) {
                                ch = chars[pos + 2];
                                color = fontColors[ch - 48];
                                shadow = shadowColors[ch - 48];
                                fontColor = color;
                                shadowColor = shadow;
                                pos = pos + 2 + 1;
                                continue;
                            }

                            return;
                        // %G<slot> slides a slot on screen by 20 pixels a frame and holds the text
                        // until the slot reaches edgeOffset from its side; from setup's -120, slot
                        // 0 passes 52 on the ninth frame and is clamped there. An already visible
                        // slot skips the code.
                        case 'G':
                            arrived = false;
                            characterIndex = chars[pos + 2] - 48;
                            if (slotState[characterIndex] == 1) {
                                pos = pos + 2 + 1;
                                continue;
                            }

                            if (characterIndex == 1) {
                                slotPos[characterIndex] -= 20;
                                if (slotPos[characterIndex] < ScreenRenderer.logicalWidth - edgeOffset) {
                                    slotPos[characterIndex] = ScreenRenderer.logicalWidth - edgeOffset;
                                    slotState[characterIndex] = 1;
                                    arrived = true;
                                }
                            } else {
                                slotPos[characterIndex] += 20;
                                if (slotPos[characterIndex] > edgeOffset) {
                                    slotPos[characterIndex] = edgeOffset;
                                    slotState[characterIndex] = 1;
                                    arrived = true;
                                }
                            }

                            // Once the slot arrives, markIndex moves past the code, so later
                            // frames start after it and never re-run the slide.
                            if (arrived) {
                                chars[pos + 1] = 'g';
                                pos = pos + 2 + 1;
                                markIndex = pos;
                                continue;
                            }
                            return;
                        // %I<x> returns the pen to the left margin without a new line and sets
                        // flag 8, which reset clears; the rewrite to 'i' makes a second pass skip
                        // all three characters.
                        case 'I':
                            chars[pos + 1] = 'i';
                            startX = x + marginX;
                            flags |= 8;
                            pos = pos + 2 + 1;
                            continue;
                        // %L<two digits> sets the left actor's value, so %L23 gives 23; actors[0]
                        // must exist, so this code needs bit 0x4000 at setup.
                        case 'L':
                            actors[0].value = (chars[pos + 2] - 48) * 10 + (chars[pos + 3] - 48);
                            pos = pos + 3 + 1;
                            markIndex = pos;
                            continue;
                        // %N and %Q start a new line. If the next line would pass graphicsEndY -
                        // lineHeight, the page is full: resumeIndex keeps the next position and
                        // the frame ends.
                        case 'N':
                        case 'Q':
                            startX = x + marginX;
                            startY += lineHeight;
                            pos = pos + 1 + 1;
                            if (startY >= graphicsEndY - lineHeight) {
                                startY = y + marginY;
                                resumeIndex = pos;
                                flags |= 67108864;
                                return;
                            }
                            continue;
                        // %O<slot> is the reverse of %G: it slides a visible slot off its side by
                        // 20 pixels a frame to -120 or logicalWidth + 120, which also takes nine
                        // frames from 52.
                        case 'O':
                            arrived = false;
                            slot = chars[pos + 2] - 48;
                            if (slotState[slot] == 0) {
                                pos = pos + 2 + 1;
                                continue;
                            }

                            if (slot == 1) {
                                slotPos[slot] += 20;
                                if (slotPos[slot] > ScreenRenderer.logicalWidth + maxOffset) {
                                    slotPos[slot] = ScreenRenderer.logicalWidth + maxOffset;
                                    slotState[slot] = 0;
                                    arrived = true;
                                }
                            } else {
                                slotPos[slot] -= 20;
                                if (slotPos[slot] < -maxOffset) {
                                    slotPos[slot] = -maxOffset;
                                    slotState[slot] = 0;
                                    arrived = true;
                                }
                            }

                            if (arrived) {
                                chars[pos + 1] = 'o';
                                pos = pos + 2 + 1;
                                markIndex = pos;
                                continue;
                            }
                            return;
                        // %P forces a page break; resumeIndex points just past its two characters,
                        // so the next page starts after it. While waiting, each frame redraws up
                        // to here and stops.
                        case 'P':
                            if ((flags & 0x4000000) == 0) {
                                startX = marginX + x;
                                startY = marginY + y;
                                resumeIndex = pos + 2;
                                flags |= 67108864;
                            }
                            return;
                        // %R<two digits> sets the right actor's value the same way as %L.
                        case 'R':
                            actors[1].value = (chars[pos + 2] - 48) * 10 + (chars[pos + 3] - 48);
                            pos = pos + 3 + 1;
                            markIndex = pos;
                            continue;
                        // %S takes no argument and is skipped.
                        case 'S':
                            pos += 2;
                            continue;
                        // %T<digit>word. picks textColor and textShadow by the digit, which may
                        // follow a U+FEFF, and collects the word up to '.'. For example, a
                        // 100-pixel word gives 124, so lineCount is 4 remainder 16, rounded up to
                        // 5. The word must end with '.'.
                        case 'T':
                            chars[pos + 1] = 't';
                            xw = pos + 2;
                            if (chars[xw] == '\uFEFF') {
                                ++xw;
                            }

                            ch = chars[xw];
                            textColor = fontColors[ch - 48];
                            textShadow = shadowColors[ch - 48];
                            // Clears the shared buffer left by the previous %T.
                            textBuffer.delete(0, 32);

                            int basePos;
                            for (basePos = xw + 1; '.' != (ch = chars[basePos]); ) {
                                textBuffer.append(ch);
                                ++basePos;
                            }

                            wordKey = textBuffer.toString();
                            lineIndex = 0;
                            xw = canvas.measureText(wordKey) + 24;
                            lineCount = xw / 27;
                            if (xw % 27 != 0) {
                                lineCount++;
                            }

                            pos = basePos + 1;
                            continue;
                        // Lowercase forms are codes already handled in this pass: 'i' skips its
                        // three characters, and 't' skips through its '.'.
                        case 'i':
                            pos = pos + 2 + 1;
                            continue;
                        case 't':
                            while (chars[pos] != '.') {
                                ++pos;
                            }

                            ++pos;
                            continue;
                        // Any other letter is skipped with its '%', like %S.
                        default:
                            pos += 2;
                            continue;
                    }
                // Tab, backspace and U+FEFF advance without drawing. Wrapping checks the pen
                // position before the current character's width is added, so a character may start
                // past the limit before the next one moves to a new line.
                default:
                    if (ch != '\t' && ch != '\b' && ch != '\uFEFF') {
                        canvas.drawCharOutline(ch, startX, startY, color, shadow, drawMode);
                        ++pos;
                        int xh = canvas.measureChar(ch);

                        // With flag 16 the limit is lineWidth - 20, which is 88 for a 4-column
                        // panel; otherwise it is graphicsEndX.
                        if (startX <= ((flags & 16) != 0 ? lineWidth - 20 : graphicsEndX)) {
                            startX += xh;
                            continue;
                        }

                        startX = x + marginX;
                        startY += lineHeight;
                        // Same page-full handling as %N.
                        if (startY >= graphicsEndY - lineHeight) {
                            startY = y + marginY;
                            resumeIndex = pos;
                            flags |= 67108864;
                            return;
                        }
                    } else {
                        ++pos;
                    }
            }
        }
    } //renderFrame

    void setDrawMode(int mode)
    {
        drawMode = mode;
    }

    /**
     * Must run before the other methods: fills the static shared objects, sets a three-frame
     * typing delay, and leaves only the inactive bit set, so renderFrame and updateState do
     * nothing until setup.
     */
    void init(ScreenRenderer canvas, ImageBank imageBank, FrameTimer frameTimer, GestureEngine input, ScriptPlayer actorRenderer, RegionDetector language)
    {
        this.canvas = canvas;
        this.imageBank = imageBank;
        this.frameTimer = frameTimer;
        this.input = input;
        this.actorRenderer = actorRenderer;
        this.language = language;
        pauseTicks = 3;
        pauseCounter = 3;
        flags = 16777216;
        text = null;
        wordKey = null;
    }

    /**
     * With flag bit 1 or 4, color 0 clears all flags and 1 to 5 picks a tintTable row. The tint is
     * set on every call, so it returns to zero when not tinting. A frame above 1000 (ScriptPlayer
     * ops 11 and 12) goes to drawSpriteRecolored with 1000 subtracted.
     */
    void drawSprite(CardRecord actor, int x, int y, int flags, int color)
    {
        // A null actor draws nothing and leaves the current tint untouched.
        if(actor != null)
        {
            int tintR = 0;
            int tintG = 0;
            int tintB = 0;
            // The else belongs to the inner if: colour 0 drops the flags, and the other colours
            // look up tintTable.
            if((flags & 5) != 0)
                if(color == 0)
                {
                    flags = 0;
                } else
                {
                    tintR = tintTable[color - 1][0];
                    tintG = tintTable[color - 1][1];
                    tintB = tintTable[color - 1][2];
                }
            imageBank.setTint(tintR, tintG, tintB);
            if(actor.imageId > 1000)
                imageBank.drawSpriteRecolored(actor.imageId - 1000, actor.frame, actor.shiftX + x, actor.shiftY + y, actor.flip, flags, color);
            else
                imageBank.drawImage(actor.imageId, actor.frame, actor.frameWidth, actor.frameHeight, x + actor.shiftX, y + actor.shiftY, actor.flip, flags);
        }
    }

    /**
     * Prepares a new message and sizes the panel in 27-pixel cells, rounding up, so width 100
     * gives 4 columns and this.width 108. Bits 0xe0 start the panel closed at 0 columns for the
     * opening animation. Colours and margins keep earlier values unless both are 0, so the first
     * use gets colour 0 and the default margins.
     */
    void setup(String text, int posX, int posY, int boxX, int boxY, int layer, int width,
                int height, long maxTicks, int flags)
    {
        // Bit 0x4000 creates both actors and parks slot 0 at -120 and slot 1 at logicalWidth +
        // 120, off screen and hidden, ready for %G.
        if ((flags & 16384) != 0)
        {
            for (int i = 0; i < 2; i++)
            {
                actors[i] = new CardRecord();
                actors[i].param1 = 80;
                slotState[i] = 0;
            }

            slotPos[0] = -maxOffset;
            slotPos[1] = ScreenRenderer.logicalWidth + maxOffset;
        }

        // 2 means neither slot is speaking until %A picks one.
        speaker = 2; // default speaker
        wordKey = null;
        this.text = null;
        this.text = text;
        mode = 0;
        this.flags = flags;
        drawMode = 1;
        lineHeight = ScreenRenderer.lineHeight + 1;
        visibleCols = width / 27;
        if (width % 27 != 0)
            visibleCols++;

        rows = height / 27;
        if (height % 27 != 0)
            rows++;

        this.width = (short)(visibleCols * 27);
        this.height = (short)(rows * 27);
        totalCols = visibleCols;
        totalRows = rows;
        if ((this.flags & 0xe0) != 0)
            visibleCols = 0;

        this.maxTicks = maxTicks;
        tickCount = 0L;
        scroll = 0;
        this.originX = posX;
        this.originY = posY;
        this.boxX = boxX;
        this.boxY = boxY;
        this.layer = (byte)layer;
        if (fontColor == 0 && shadowColor == 0)
        {
            fontColor = fontColors[0];
            shadowColor = shadowColors[0];
        }
        if (marginX == 0 && marginY == 0)
        {
            marginX = (short) (ScreenRenderer.charWidth / 2 + 15);
            marginY = 3 + 12;
        }

        // Both indices start at 0, so the first character is drawn on the first frame without
        // delay.
        markIndex = resumeIndex = 0;
        textColor = fontColor;
        textShadow = shadowColor;
    }

    /**
     * Holding any listed key sets fast-forward; a single press or GameView.isTapped() also
     * confirms. Bit 0x400 ignores these keys.
     */
    void updateState()
    {
        boolean fastForward = false;
        boolean confirmed = false;

        // Inactive boxes ignore input and the timeout.
        if ((flags & 0x1000000) != 0)
            return;

        if ((flags & 0x400) == 0)
        {
            fastForward = input.isHeld(19) || input.isHeld(9);
            if (input.isHeld(20) || input.isHeld(15))
                fastForward = true;
            if (input.isHeld(21) || input.isHeld(11))
                fastForward = true;
            if (input.isHeld(22) || input.isHeld(13))
                fastForward = true;
            if (input.isSinglePressed(12) || input.isSinglePressed(23) || input.isSinglePressed(23) || GameView.isTapped())
            {
                fastForward = true;
                confirmed = true;
            }
        }
        // With a positive maxTicks the box counts frames and, once the count reaches maxTicks,
        // acts as if confirmed every frame; 0 disables this.
        if (maxTicks > 0L)
            if (tickCount >= maxTicks)
            {
                fastForward = true;
                confirmed = true;
            } else
            {
                tickCount++;
            }
        if (fastForward)
            flags |= 131072;
        // A confirmation is recorded only while a page is full or the text has ended; at other
        // times it only fast-forwards.
        if ((flags & 0x4000000) != 0 && confirmed)
            flags |= 134217728;
        if ((flags & 0x10000000) != 0 && confirmed)
            flags |= 134217728;
        // Key 10 closes the box at once through reset.
        if (input.isSinglePressed(10) || input.isSinglePressed(10))
            reset();
    }

    void setColorIndex(int pColorIdx)
    {
        // Indices at or beyond 17 are ignored.
        if (pColorIdx < fontColors.length)
        {
            fontColor = fontColors[pColorIdx];
            shadowColor = shadowColors[pColorIdx];
        }
    }

    /**
     * Reads a message from asset msg<label><n>.bin, where n = 1 + index / 128 and label is "1" for
     * region 0, so index 130 reads entry 2 of file 2. The file starts with a two-byte count and
     * that many two-byte offsets measured from the end of that table. Entry i spans offsets i to i
     * + 1, so index & 127 must be below count - 1. Any exception, such as a bad index or a missing
     * file, yields null.
     */
    String loadMessage(int index)
    {
        String result = null;
        String label = "";
        int lang = language.getRegion();
        try
        {
            if(lang == 0)
                label = "1";
            // The stream is read once for the header and reopened to skip straight to the entry.
            InputStream msgIs = GameView.appContext.getAssets().open("msg" + label + (1 + (index >> 7)) + ".bin");
            byte abyte0[] = new byte[2];
            GestureEngine.readFully(msgIs, abyte0);
            short entryCount = GestureEngine.readShort(abyte0, 0);
            short messageOffset[] = new short[entryCount];
            byte abyte1[] = new byte[entryCount * 2];
            GestureEngine.readFully(msgIs, abyte1);
            for(int i = 0; i < entryCount; i++)
                messageOffset[i] = GestureEngine.readShort(abyte1, i * 2);

            msgIs.close();
            InputStream msgIs2 = GameView.appContext.getAssets().open("msg" + label + (1 + (index >> 7)) + ".bin");
            index &= 127; // wrap index within the 128-entry segment
            // Skips the 2 + 2 * count header bytes plus the entry's offset.
            GestureEngine.skipFully(msgIs2, ((short)(2 + entryCount * 2)) + messageOffset[index]);
            abyte0 = new byte[messageOffset[index + 1] - messageOffset[index]];
            GestureEngine.readFully(msgIs2, abyte0);
            msgIs2.close();
            result = GestureEngine.readModifiedUtf8(abyte0);
        }
        catch(Exception _ex) { }

        return result;
    }

    /**
     * Closes the box: sets the inactive bit, drops text and actors, makes the timeout count as
     * expired, masks out bits 0x10000000, 0x8000000, 0x2000000, 0x20000 and 8 (436338696 =
     * 0x1A020008), and clears sprite slots 60 to 66.
     */
    void reset()
    {
        flags |= 0x1000000;
        text = null;
        wordKey = null;
        tickCount = maxTicks;
        if ((flags & 0x4000) != 0)
            for (int i = 0; i < 2; i++)
                actors[i] = null;

        flags &= GestureEngine.invert(436338696);
        for (int i = 60; i <= 66; i++)
            imageBank.clearSprite(i);
        // Requests garbage collection after the text and sprites are released.
        System.gc();
    }

}
