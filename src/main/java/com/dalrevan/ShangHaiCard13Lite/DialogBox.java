/*
 * Draws a text box built from 24-pixel cells. setContext must run first to supply the renderer and
 * image bank. setText stores the lines, measures them and sizes the box. render, called each
 * frame, draws the border and fill through drawFrame and then the text; under flag 4 it counts a
 * timer down and calls clear once the timer reaches zero. The bits of flags choose centring on
 * screen (1), centred lines (2), the timed close (4), a solid fill (8), the pointer position (64,
 * 16 or 32) and the frame image named by style (128).
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.ScreenRenderer;

/**
 * 對話框元件。
 *
 * 負責多行文字框的幀繪製、背景填充、文字渲染。
 */
class DialogBox {
    private String[] lines;
    private int pointerOffsetX = 0;
    private int pointerOffsetY = 0;
    private int posX = 0;
    private int posY = 0;
    private int textColor = 0;
    private int outlineColor = 0;
    /**
     * cols and rows count 24-pixel cells; width and height are those counts times 24.
     */
    private int cols = 0;
    private int rows = 0;
    private int width = 0;
    private int height = 0;
    private int maxTextWidth = 0;
    private int lineCount = 0;
    private int timer = 0;

    String[] labels = new String[4];
    ScreenRenderer canvas;
    ImageBank resources;

    /**
     * Under flag 128, style is the image id used for the frame and color is the solid fill when
     * flag 8 is also set.
     */
    byte style = 0;
    int color = 0;
    int flags = 0;

    void clear() { // 清理對話框資訊與記憶體空間
        // Does nothing when no text is set, so a second call has no effect.
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }
            lines = null;
            lineCount = 0;
            labels[0] = null;
            labels[1] = null;
            labels[2] = null;
            labels[3] = null;
        }
    }

    void drawFrame(int x, int y, int cols, int rows) { // 繪製對話框四周框框與背景格式
        BitmapWrapper img;
        if ((flags & 8) != 0) {
            img = resources.getImage(27);
        } else {
            img = resources.getImage(18);
        }
        // Flag 128 replaces either image chosen above with the one numbered by style.
        if ((flags & 128) != 0) {
            img = resources.getImage(style);
        }
        BitmapWrapper pointer = resources.getImage(74);
        int srcWidth = 24;
        int srcHeight = 24;
        // rightX and bottomY are the top-left corners of the last column and the last row.
        // Example: x 0 and cols 5 give rightX 96.
        int rightX = x + (cols - 1) * 24;
        int bottomY = y + (rows - 1) * 24;
        // The frame indices are laid out as a 3x3 sheet: corners 0, 2, 6 and 8, top and bottom
        // edges 1 and 7, and left and right edges 3 and 5.
        canvas.drawFrame(img, 0, srcWidth, srcHeight, x, y);
        canvas.drawFrame(img, 2, srcWidth, srcHeight, rightX, y);
        canvas.drawFrame(img, 6, srcWidth, srcHeight, x, bottomY);
        canvas.drawFrame(img, 8, srcWidth, srcHeight, rightX, bottomY);

        int tx = x + 24;
        for (int i = 1; i < cols - 1; i++) {
            canvas.drawFrame(img, 1, srcWidth, srcHeight, tx, y);
            canvas.drawFrame(img, 7, srcWidth, srcHeight, tx, bottomY);
            tx += 24;
        }
        // Only one pointer is drawn, checked in the order 64, 16, 32. After the loop, tx equals
        // rightX when cols is 2 or more, so flag 32 places the pointer 48 px left of the right
        // column.
        if ((flags & 64) != 0) {
            canvas.drawImage(pointer, x + 24 + pointerOffsetX, pointerOffsetY + bottomY);
        } else if ((flags & 16) != 0) {
            int innerCols;
            if (cols < 2) {
                innerCols = cols;
            } else {
                innerCols = cols - 2;
            }
            // Example: cols 7 gives innerCols 5, so the pointer sits 2 cells, 48 px, in.
            canvas.drawImage(pointer, x + innerCols / 2 * 24 + pointerOffsetX, pointerOffsetY + bottomY);
        } else if ((flags & 32) != 0) {
            canvas.drawImage(pointer, tx - 48 + pointerOffsetX, pointerOffsetY + bottomY);
        }

        int ty = y + 24;
        for (int i = 1; i < rows - 1; i++) {
            canvas.drawFrame(img, 3, srcWidth, srcHeight, x, ty);
            canvas.drawFrame(img, 5, srcWidth, srcHeight, rightX, ty);
            ty += 24;
        }
        // Flag 8 fills with a solid colour, using color under flag 128 and white otherwise.
        // Without it, a 12x12 region of the frame image is tiled over the same area.
        if ((flags & 8) != 0) {
            if ((flags & 128) != 0) {
                canvas.fillRectColor(x + 12, y + 12, rightX, bottomY, color);
            } else {
                canvas.fillRectColor(x + 12, y + 12, rightX, bottomY, canvas.argbColor(255, 255, 255));
            }
        } else {
            int centerY = y + 12;
            // The tiled fill steps 12 px at a time from x+12 and y+12 and draws 2*cols-3 tiles per
            // row, which ends at rightX. Example: cols 4 gives 5 tiles spanning x+12 to x+72.
            for (int i = 1; i < 2 * rows - 2; i++) {
                int centerX = x + 12;
                for (int j = 1; j < 2 * cols - 2; j++) {
                    canvas.drawRegion(img, 43, 0, 12, 12, centerX, centerY);
                    centerX += 12;
                }
                centerY += 12;
            }
        }
    }

    void setContext(ScreenRenderer canvas, ImageBank resources) {
        this.canvas = canvas;
        this.resources = resources;
    }

    void setText(String[] text, int lineCount, int x, int y, int textColor, int outlineColor, int flags, int pointerOffsetX, int pointerOffsetY, int timer) { // 開啟對話框
        // A null array or a null first line is ignored, and whatever dialog was set before stays
        // in place.
        if (text != null && text[0] != null) {
            this.lineCount = lineCount;
            this.lines = text;
            this.pointerOffsetX = pointerOffsetX;
            this.pointerOffsetY = pointerOffsetY;
            this.posX = x;
            this.posY = y;
            this.textColor = textColor;
            this.outlineColor = outlineColor;
            this.flags = flags;
            // The timer is replaced only under flag 4; otherwise any earlier countdown value
            // stays.
            if ((this.flags & 4) != 0) {
                this.timer = timer;
            }
            this.maxTextWidth = canvas.measureText(text[0]);
            // The scan stops at the first null line and keeps the widest line measured.
            for (int i = 1; i < lineCount && text[i] != null; i++) {
                if (this.maxTextWidth < canvas.measureText(text[i])) {
                    this.maxTextWidth = canvas.measureText(text[i]);
                }
            }
            this.cols = (this.maxTextWidth / 24) + 3;
            this.rows = ((lineCount << 4) / 24) + 3;
            this.width = this.cols * 24;
            this.height = this.rows * 24;
            // Flag 1 overrides the given x and y and centres the box on the logical screen.
            if ((this.flags & 1) != 0) {
                this.posX = (ScreenRenderer.logicalWidth - this.width) >> 1;
                this.posY = (ScreenRenderer.logicalHeight - this.height) >> 1;
            }
        }
    }

    void render() {
        // After clear, lineCount is 0, so nothing is drawn.
        if (lineCount > 0 && lines != null) {
            int x = posX;
            int y = posY;
            drawFrame(x, y, cols, rows);
            // Under flag 2 each line is centred horizontally. The first line is centred vertically
            // in the box, and each later line sits lineHeight lower.
            if ((flags & 2) != 0) {
                for (int i = 0; i < lineCount; i++) {
                    canvas.drawStringOutline(lines[i], x + ((width - canvas.measureText(lines[i])) >> 1), y + ((height - ScreenRenderer.lineHeight) >> 1), textColor, outlineColor);
                    y += ScreenRenderer.lineHeight;
                }
            } else {
                int textX = x + 10;
                for (int i = 0; i < lineCount; i++) {
                    canvas.drawStringOutline(lines[i], textX, y, textColor, outlineColor);
                    y += ScreenRenderer.lineHeight;
                }
            }

            if ((flags & 4) != 0) {
                // With timer n the dialog is drawn n+1 times. The draw in which timer is already 0
                // calls clear after it has finished drawing.
                if (timer == 0) {
                    clear();
                } else {
                    timer--;
                }
            }
        }
    }
}
