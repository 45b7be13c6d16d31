/*
 * Draws a box with rounded corners that grows, stays and closes across paint calls, driven by
 * state. In state 1 width and height grow by growStep toward maxWidth and maxHeight; state 2 shows
 * an optional icon and wrapped text until timeout paints pass; state 3 means closed, and paint
 * draws nothing. State 0, set by reset, also draws nothing, so a caller fills the public fields
 * and sets state 1 to show the box. x and y are offsets that the centering flags add to.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

class TextBox {

    /**
     * Paints to stay in state 2; a negative value keeps the box open.
     */
    public int timeout;
    public int fillColor;
    public int height;
    public int borderColor;
    public int x;
    public int y;
    public int cornerRadiusY;
    public int maxHeight;
    /**
     * Bits: 256 sizes maxWidth from text, 1 and 2 center the box across and down, 4 draws the icon
     * (placed at offsetX alone when 32 is set), 8 centers each line, and 16 centers the text block
     * vertically.
     */
    public int layoutFlags;
    /**
     * Number of text characters shown, which must not exceed the length of text.
     */
    public int charCount;
    public int offsetX;
    public StringBuffer text;
    public int growStep;
    public int state;
    public int maxWidth;
    public int width;
    /**
     * 0 draws plain black text, 1 outlined text, 2 shadowed text.
     */
    public int lineMode;
    public int cornerRadiusX;
    static int iconId = 50;
    StringBuffer lineBuffer;

    private int frameCounter;

    TextBox() {
        text = new StringBuffer(32);

        lineBuffer = new StringBuffer(32);

        reset();

    }

    void reset() {
        offsetX = 0;
        y = x = 0;
        // The box starts at 20 by 20 and grows by 30 per paint toward 120 by 48.
        height = width = 1 * 20;
        growStep = 1 * 30;
        maxHeight = 2 * 24;
        maxWidth = 5 * 24;
        cornerRadiusY = 16;
        cornerRadiusX = 16;
        timeout = 30;
        state = 0;
        fillColor = ArrayUtils.packRgb(255, 255, 255);
        borderColor = ArrayUtils.packRgb(0, 0, 0);
        layoutFlags = 24;
        lineMode = 2;
    }

    void paint(ScreenRenderer canvas, ImageBank images) {
        if (state != 3) {
            BitmapWrapper icon;

            // Caps maxWidth at the screen width.
            if (maxWidth > ScreenRenderer.logicalWidth) {
                maxWidth = ScreenRenderer.logicalWidth;
            }

            int boxX = x;
            int boxY = y;
            switch (state) {
                case 1:
                    if ((layoutFlags & 256) != 0 && text != null) {
                        maxWidth = canvas.measureText(text.toString());
                    }

                    // A step that would end less than one growStep short snaps to the limit.
                    // Toward 120, width goes 20, 50, 80, then 110 snaps to 120; height goes from
                    // 20 to 50, which snaps to 48. State 2 therefore begins on the third paint,
                    // and that paint already draws as state 2.
                    if (width < maxWidth) {
                        width += growStep;
                        if (width + growStep > maxWidth) {
                            width = maxWidth;
                        }
                    }

                    if (height < maxHeight) {
                        height += growStep;
                        if (height + growStep > maxHeight) {
                            height = maxHeight;
                        }
                    }

                    if (width == maxWidth && height == maxHeight) {
                        frameCounter = 0;
                        state = 2;
                    }
                    break;
                case 2:
                    if (timeout >= 0) {

                        // frameCounter counts paints in state 2, and the box closes when it equals
                        // timeout.
                        frameCounter++;
                        if (frameCounter == timeout) {
                            height = width = 0;
                            state = 3;
                            break;
                        }
                    }
                default:
                    break;
            }

            // Draws only in states 1 and 2, so the paint that closes the box draws nothing.
            switch (state) {
                case 1:
                case 2:

                    if ((layoutFlags & 1) != 0) {

                        boxX += ScreenRenderer.logicalWidth - width >> 1;
                    }

                    if ((layoutFlags & 2) != 0) {

                        boxY += ScreenRenderer.logicalHeight - height >> 1;
                    }

                    canvas.fillRoundRectClipped(boxX, boxY, width, height, cornerRadiusX, cornerRadiusY, fillColor);
                    canvas.strokeRoundRectClipped(boxX, boxY, width, height, cornerRadiusX, cornerRadiusY, borderColor);

                    if (state == 2) {

                        if ((layoutFlags & 4) != 0) {
                            icon = images.getImage(iconId);

                            if ((layoutFlags & 32) != 0) {
                                // The icon's y uses only y and maxHeight, not the vertically
                                // centered boxY.
                                canvas.drawImage(icon, offsetX, y + maxHeight - 1);
                            } else {
                                canvas.drawImage(icon, offsetX + boxX, y + maxHeight - 1);
                            }
                        }

                        if (text != null && charCount > 0) {
                            int lineX = boxX + 3;
                            int lineY = boxY + 3;
                            int count = charCount;
                            // Assumes 12 pixels per character. With maxWidth 120, perLine is 8,
                            // and 20 characters give lastLine 20 / 9 = 2, so the lines hold
                            // characters 0-7, 8-15 and 16-19.
                            int perLine = maxWidth / 12 - 2;
                            int lastLine = count / (perLine + 1);

                            for (int line = 0; line < lastLine + 1; ++line) {
                                lineBuffer.delete(0, lineBuffer.length());
                                int end = line == lastLine ? count : line * perLine + perLine;

                                int pos;
                                for (pos = line * perLine; pos < end; ++pos) {
                                    lineBuffer.append(text.charAt(pos));
                                }

                                if ((layoutFlags & 8) != 0) {
                                    lineX = (maxWidth - canvas.measureText(lineBuffer.toString()) >> 1) + boxX;
                                }

                                if ((layoutFlags & 16) != 0) {
                                    // Centers lastLine + 1 lines of lineHeight inside maxHeight,
                                    // while the lines themselves are drawn 18 pixels apart.
                                    lineY = (maxHeight - ScreenRenderer.lineHeight * (lastLine + 1) >> 1) + boxY;
                                }

                                switch (lineMode) {
                                    case 0:
                                        canvas.drawString(lineBuffer.toString(), lineX, line * 18 + lineY, canvas.argbColor(0, 0, 0));
                                        break;
                                    case 1:
                                        canvas.drawStringOutline(lineBuffer.toString(), lineX, lineY + line * 18, 16777215, canvas.argbColor(0, 0, 0));
                                        break;
                                    case 2:
                                        canvas.drawStringShadow(lineBuffer.toString(), lineX, lineY + line * 18, 16777215, canvas.argbColor(0, 0, 0));
                                    default:
                                        break;
                                }
                            }
                        }
                    }
            }
        }
    }

}
