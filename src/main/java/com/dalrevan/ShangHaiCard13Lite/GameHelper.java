/*
 * Static helpers that work on shared GameView state. saveGame and loadGame move a fixed-order
 * snapshot of GameView fields and the pair through the GameView.saveBytes buffer and a 271-byte
 * file. drawNumber and drawScoreBold only choose an x offset and a digit style, then hand every
 * digit to drawNumberDigits. drawTiledBackground scrolls a tiled backdrop. sortHand reorders one
 * row of cards using the groups that GameView.solver.analyze reports.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.BitmapWrapper;
import com.melrovo.GestureEngine;
import com.melrovo.ScreenRenderer;
import java.lang.reflect.Array;

/**
 * Static helpers for saving and loading, drawing numbers and sprites, and sorting hands. suitOf and
 * rankOf are filled on the first sortHand call; scrollX and scrollY keep the background offset
 * between frames.
 */
class GameHelper {
    /**
     * Lookup tables for card ids 0..99, where the suit is id/13 and the rank is id%13. Example: id
     * 27 is suit 2, rank 1.
     */
    static int[] rankOf;
    static int[] suitOf;
    /**
     * Background offsets that move 2 px on each drawTiledBackground call and wrap within one tile.
     */
    static int scrollX = 0;
    static int scrollY = 0;

    // 輔助函式：計算整數的位數
    static int digitCount(int value) {
        // The sign is not counted, and zero counts as one digit: 0 gives 1, -450 gives 3 and 12345
        // gives 5.
        int count = 1;
        while ((value /= 10) != 0) {
            count++;
        }
        return count;
    }

    static int loadGame(GestureEngine engine, IntPair pair) { // 載入遊戲狀態
        // 資料緩衝區，與 saveGame 中的格式對應

        // 開啟檔案，名稱 "shc13save"，大小 271 bytes
        engine.openFile("shc13save", GameView.saveBytes, 271);
        // The whole buffer is filled from the file before any field is read. engine.init is called
        // after each file operation, both here and in saveGame.
        engine.loadFile(GameView.saveBytes, 271);
        engine.init();

        // 檢查第一個位元組是否為 40 (存檔有效標記)，若不是則代表無存檔
        if (GameView.saveBytes[0] != 40) {
            // Without the marker, 0 is returned before any GameView field or the pair is touched,
            // so the current state is kept.
            return 0;
        }

        // Fields are read in exactly the order saveGame writes them, 4 bytes per int. Changing one
        // side without the other shifts every later offset.
        int offs = 1;
        // 讀取 selectedCards (3 個 int)
        for (int i = 0; i < 3; i++) {
            GameView.selectedCards[i] = engine.readInt(GameView.saveBytes, offs); // 呼叫引擎將 byte 陣列轉為 int
            offs += 4;
        }
        // 讀取下注 bids (4 個 int)
        for (int i = 0; i < 4; i++) {
            GameView.bids[i] = engine.readInt(GameView.saveBytes, offs);
            offs += 4;
        }
        // 讀取牌數 cardCounts (15 x 2 個 int)
        for (int i = 0; i < 15; i++) {
            GameView.cardCounts[i][0] = engine.readInt(GameView.saveBytes, offs);
            offs += 4;
        }
        for (int i = 0; i < 15; i++) {
            GameView.cardCounts[i][1] = engine.readInt(GameView.saveBytes, offs);
            offs += 4;
        }
        // 讀取 pair (2 個 int)
        pair.first = engine.readInt(GameView.saveBytes, offs);
        offs += 4;
        pair.second = engine.readInt(GameView.saveBytes, offs);
        offs += 4;
        // 讀取 bonusFlagB, bonusFlagA (2 個 int)
        GameView.bonusFlagB = engine.readInt(GameView.saveBytes, offs);
        offs += 4;
        GameView.bonusFlagA = engine.readInt(GameView.saveBytes, offs);
        offs += 4;
        // 讀取 dealing 旗標 (1 byte)
        GameView.dealing = (GameView.saveBytes[offs] != 0);
        offs += 1;

        // 讀取牌堆數量 deckCount (1 byte)
        GameView.deckCount = GameView.saveBytes[offs];
        // deckCount is read as a signed byte.
        offs += 1;

        // 讀取牌堆內容 deck (14 個 int)
        for (int i = 0; i < 14; i++) {
            GameView.deck[i] = engine.readInt(GameView.saveBytes, offs);
            offs += 4;
        }

        // 讀取 cardIds
        for (int i = 0; i < GameView.cardIds.length; i++) {
            // cardIds start at offset 223, which leaves 48 bytes, room for 12 ints, in the
            // 271-byte buffer.
            GameView.cardIds[i] = engine.readInt(GameView.saveBytes, offs);
            offs += 4;
        }

        // 1 reports that the saved state has been restored.
        return 1;
    }

    static void drawNumber(int x, int y, int style, int value, int digits, int flags, ScreenRenderer canvas, ImageBank resources) { // 渲染分數/金額相關的數字
        int numDigits = digitCount(value); // 計算數字實際需要的顯示位數

        // x offsets for each style based on digit spacing
        int[][] xTable = new int[4][];

        xTable[0] = new int[5];
        xTable[0][0] = 0;
        xTable[0][1] = 8;
        xTable[0][2] = 16;
        xTable[0][3] = 24;
        xTable[0][4] = 32;

        xTable[1] = new int[5];
        xTable[1][0] = 0;
        xTable[1][1] = 6;
        xTable[1][2] = 12;
        xTable[1][3] = 18;
        xTable[1][4] = 24;

        xTable[2] = new int[5];
        xTable[2][0] = 0;
        xTable[2][1] = 7;
        xTable[2][2] = 14;
        xTable[2][3] = 21;
        xTable[2][4] = 28;

        xTable[3] = new int[5];
        xTable[3][0] = 0;
        xTable[3][1] = 7;
        xTable[3][2] = 14;
        xTable[3][3] = 21;
        xTable[3][4] = 28;

        // paddingX shifts shorter numbers right so they end where a full-width number would.
        // Example: style 0, digits 5 and value 42 give a padding of 3 and an offset of 24 px. It
        // indexes a 5-entry row, so its range is 0..4.
        int paddingX = digits - numDigits; // 計算帶有右對齊空白補償的起始 x 座標
        if (paddingX < 0) {
            paddingX = 0;
        }
        // With flags 0, the value, style and flags pass straight to drawNumberDigits, with no
        // clamping and no sign.
        if (flags == 0) {
            // flags 0: 以指定樣式直接繪製
            drawNumberDigits(xTable[style][paddingX] + x, y, value, style, flags, canvas, resources);
        } else if (value >= 0) {
            // 處理正數或為 0
            if (value > 99999) {
                value = 99999; // 超過 5 位數則上限至 99999
            }
            // Here the caller's style only picks the x offset. Under flags 2 the digits are drawn
            // in style 3 with sign frame 10; otherwise they are drawn in style 0 with no sign.
            if (flags == 2) {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 3, 1, canvas, resources);
            } else {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 0, 0, canvas, resources);
            }
        } else {
            // 處理負數
            if (value < -99999) {
                value = -99999; // 下限至 -99999
            }
            // Only the magnitude is drawn. The minus comes from drawNumberDigits flags 3, which
            // select frame 11 to the left, except that flags 2 uses style 3 and frame 10 as it
            // does for positive values.
            if (flags == 2) {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 3, 1, canvas, resources);
            } else {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 0, 3, canvas, resources);
            }
        }
    }

    static void drawNumberDigits(int x, int y, int value, int style, int flags, ScreenRenderer canvas, ImageBank resources) { // 徹底將數字拆解並繪製出來
        int digitsCount = 0;

        // bitmap IDs per style
        int[] bmpIds = {61, 16, 58, 62};

        // cell width per style
        int[] cols = {14, 16, 12, 14};

        // cell height per style
        int[] rows = {16, 20, 14, 16};

        // x offsets for each digit position per style
        int[][] offsets = new int[4][];

        offsets[0] = new int[7];
        offsets[0][0] = 0;
        offsets[0][1] = 14;
        offsets[0][2] = 28;
        offsets[0][3] = 42;
        offsets[0][4] = 56;
        offsets[0][5] = 70;
        offsets[0][6] = 84;

        offsets[1] = new int[7];
        offsets[1][0] = 0;
        offsets[1][1] = 16;
        offsets[1][2] = 32;
        offsets[1][3] = 48;
        offsets[1][4] = 64;
        offsets[1][5] = 80;
        offsets[1][6] = 96;

        offsets[2] = new int[7];
        offsets[2][0] = 0;
        offsets[2][1] = 12;
        offsets[2][2] = 24;
        offsets[2][3] = 36;
        offsets[2][4] = 48;
        offsets[2][5] = 60;
        offsets[2][6] = 72;

        offsets[3] = new int[7];
        offsets[3][0] = 0;
        offsets[3][1] = 14;
        offsets[3][2] = 28;
        offsets[3][3] = 42;
        offsets[3][4] = 56;
        offsets[3][5] = 70;
        offsets[3][6] = 84;

        // Digits go into the shared GameView.digits buffer least significant first, at most ten of
        // them; a value of 0 still stores one 0. Example: 305 stores 5, 0, 3.
        int i = 0;
        while (i < 10) { // 將數字拆解成各個位數：數字取 10 放入 digits 陣列
            GameView.digits[digitsCount] = value % 10;
            value /= 10;
            digitsCount++;
            if (value == 0) {
                break;
            }
            i++;
        }
        BitmapWrapper img = resources.getImage(bmpIds[style]); // 取得該樣式的數字圖片
        // digitsCount now points at the most significant digit, so 305 is drawn as 3, 0, 5 at x,
        // x+14 and x+28 in style 0. Each offsets row has 7 entries, so at most seven digits can be
        // placed.
        digitsCount--;
        int step = 0;
        while (digitsCount >= 0) { // 由最高位開始逐一繪製每一個位數的圖形
            canvas.drawFrame(img, GameView.digits[digitsCount], cols[style], rows[style], offsets[style][step] + x, y);
            step++;
            digitsCount--;
        }

        if ((flags & 1) != 0) { // (flag 1) 是否顯示符號：在左側補繪符號
            int sym = (flags & 4) != 0 ? 12 : 10 + ((flags & 2) >> 1); // flag 4 用第 12 格，否則依 flag 2 選第 10 或 11 格
            // The symbol starts one cell plus 1 px left of x, at x-15 for style 0, which is
            // outside the digit run.
            canvas.drawFrame(img, sym, cols[style], rows[style], x - cols[style] - 1, y);
        }
    }

    static void computeStep(int x0, int y0, int x1, int y1, int factor, int[] result) {
        // outputs the step (vx, vy) toward (x1, y1) with speed factor into result[0..1] using integer math.
        int deltaX = Math.abs(x1 - x0);
        int deltaY = Math.abs(y1 - y0);
        // The axis-aligned cases come first: a zero dx moves only along y and a zero dy moves only
        // along x, each at full factor.
        int vy;
        if (deltaX == 0) {
            vy = factor;
        } else {
            vy = 0;
        }
        int vx;
        if (deltaY == 0) {
            vy = 0;
            vx = factor;
        } else {
            vx = 0;
        }
        // On a diagonal the longer axis gets factor and the shorter axis is scaled down. Example:
        // dx 30, dy 10 and factor 6 give vx 18, which is above 6, so vy becomes 10*6/30 = 2 and vx
        // becomes 6. Equal deltas give factor on both axes.
        if (deltaX > 0 && deltaY > 0) {
            if (deltaX > deltaY) {
                vx = deltaX * factor / deltaY;
                if (vx > factor) {
                    vy = deltaY * factor / deltaX;
                    vx = factor;
                } else {
                    vy = factor;
                }
            } else {
                vy = deltaY * factor / deltaX;
                if (vy > factor) {
                    vx = deltaX * factor / deltaY;
                    vy = factor;
                } else {
                    vx = factor;
                }
            }
        }
        // Signs are applied last, so every magnitude computed above stays non-negative.
        if (y1 < y0) {
            vy = -vy;
        }
        if (x1 < x0) {
            vx = -vx;
        }
        result[0] = vx;
        result[1] = vy;
    }

    static void drawIcon(int x, int y, int index, ScreenRenderer canvas, ImageBank resources) {
        BitmapWrapper img = resources.getImage(index + 200); // 此處圖示碼 + 200
        // After the extra 10 px, the icon's final x is x+16 for index 0 and x+18 for any other
        // index.
        int dx = index == 0 ? x + 6 : x + 8;
        int dy = y + 14;
        canvas.drawImage(img, dx + 10, dy);
    }

    static void drawSprite(int x, int y, ScreenRenderer canvas, ImageBank resources) {
        BitmapWrapper img = resources.getImage(157);
        canvas.drawImage(img, x, y);
    }

    static void drawTiledBackground(ScreenRenderer canvas, ImageBank resources, int mode) {
        BitmapWrapper tile = resources.getImage(51);
        // cols and rows round up so that a partial tile at the edge still counts. Example: width
        // 240 with 64-px tiles gives 3 and then 4.
        int cols = ScreenRenderer.logicalWidth / tile.getWidth();
        if (ScreenRenderer.logicalWidth > tile.getWidth() * cols) {
            cols++;
        }
        int rows = ScreenRenderer.logicalHeight / tile.getHeight();
        if (ScreenRenderer.logicalHeight > tile.getHeight() * rows) {
            rows++;
        }
        scrollX += 2;
        // The mask keeps the offset within 0..width-1 when the tile size is a power of two.
        scrollX &= tile.getWidth() - 1;
        scrollY += 2;
        scrollY &= tile.getHeight() - 1;
        int baseY = scrollY;
        // The loops run rows+1 by cols+1 times on a 64-px grid that starts 64 px up and to the
        // left of the scroll offset, so the shifted grid still reaches every screen edge.
        for (int r = 0; r <= rows; r++) {
            int srcY = (baseY & 0xFFFF) - 64;
            int srcX = 0;
            for (int c = 0; c <= cols; c++) {
                int dstX = (scrollX + srcX) & 0xFFFF;
                canvas.drawImage(tile, dstX - 64, srcY);
                srcX += 64;
            }
            baseY += 64;
        }
    }

    static void drawResultPanel(ScreenRenderer canvas, ImageBank resources, IntPair pair, StringBuffer sbPrint) {
        int panelX = ScreenRenderer.logicalWidth - 48;
        int panelY = ScreenRenderer.logicalHeight - 32;
        // There are two layouts. When not dealing it draws title image 20 and a panel chosen by
        // bonusFlagB. When dealing it draws title image 3 with only the label and the number. Both
        // end by drawing GameDataLoader.lengthTable[3] in digit style 1.
        if (!GameView.dealing) {
            BitmapWrapper imgResult = resources.getImage(20);
            canvas.drawImage(imgResult, (ScreenRenderer.logicalWidth - imgResult.getWidth()) >> 1, 3);
            int boxY = ((ScreenRenderer.logicalHeight - 240) >> 1) + 20;
            int boxX = (ScreenRenderer.logicalWidth - 240) >> 1;

            CardTextRenderer.drawNineSlice(((ScreenRenderer.logicalWidth - 312) >> 1), boxY + 15, 13, 10, 0, 18);

            int infoX = boxX + 18;
            int infoY = boxY + 34;
            BitmapWrapper frames45 = resources.getImage(45);
            canvas.drawRegion(frames45, 0, 0, 36, 44, infoX + 32, infoY);
            canvas.drawRegion(frames45, 36, 0, 36, 44, infoX + 80 + 36, infoY);
            BitmapWrapper frames43 = resources.getImage(43);
            // bonusFlagB selects a 42x42 frame here and a 38-px-tall strip of image 41 below, so
            // it must stay within the rows those images hold.
            canvas.drawFrame(frames43, GameView.bonusFlagB, 42, 42, infoX + 32 + 36, infoY);
            BitmapWrapper frames41 = resources.getImage(41);
            canvas.drawRegion(frames41, 0, GameView.bonusFlagB * 38, 80, 38, infoX + 56, infoY + 68);

            BitmapWrapper frames42 = resources.getImage(42);
            canvas.drawImage(frames42, infoX + 56 + 84, infoY + 68);

            BitmapWrapper imgTitle = resources.getImage(40);
            canvas.drawImage(imgTitle, infoX + 32, infoY + 136);
            drawNumberDigits(infoX + 32 + 144, infoY + 136 + 12, GameDataLoader.lengthTable[3], 1, 0, canvas, resources);
        } else {
            int boxY = (ScreenRenderer.logicalHeight - 240) >> 1;
            int boxX = (ScreenRenderer.logicalWidth - 312) >> 1;

            CardTextRenderer.drawNineSlice(((ScreenRenderer.logicalWidth - 312) >> 1), boxY + 30, 13, 10, 0, 18);

            int infoX = boxX + 18;
            int infoY = boxY + 18 * 3;
            BitmapWrapper img = resources.getImage(3);
            canvas.drawImage(img, (ScreenRenderer.logicalWidth - img.getWidth()) >> 1, 3);
            BitmapWrapper img40 = resources.getImage(40);
            canvas.drawImage(img40, infoX + 32, infoY + 56);
            drawNumberDigits(infoX + 32 + 140, infoY + 72, GameDataLoader.lengthTable[3], 1, 0, canvas, resources);
        }
    }

    static void applySelection(ImageBank resources, IntPair pair) {
        // pair receives the entries at bonusFlagB from both stage tables; this is the same pair
        // that saveGame stores.
        pair.first = GameDataLoader.stageTableA[GameView.bonusFlagB];
        pair.second = GameDataLoader.stageTableB[GameView.bonusFlagB];
        resources.clearCache();
    }

    /**
     * Alignment and clamping match drawNumber. The only difference is that positive values under
     * flags 2 are drawn in style 0 with sign frame 10 instead of style 3.
     */
    static void drawScoreBold(int x, int y, int style, int value, int digits, int flags, ScreenRenderer canvas, ImageBank resources) {
        int digitsCount = digitCount(value);

        int[][] xTable = new int[4][];

        xTable[0] = new int[5];
        xTable[0][0] = 0;
        xTable[0][1] = 8;
        xTable[0][2] = 16;
        xTable[0][3] = 24;
        xTable[0][4] = 32;

        xTable[1] = new int[5];
        xTable[1][0] = 0;
        xTable[1][1] = 6;
        xTable[1][2] = 12;
        xTable[1][3] = 18;
        xTable[1][4] = 24;

        xTable[2] = new int[5];
        xTable[2][0] = 0;
        xTable[2][1] = 7;
        xTable[2][2] = 14;
        xTable[2][3] = 21;
        xTable[2][4] = 28;

        xTable[3] = new int[5];
        xTable[3][0] = 0;
        xTable[3][1] = 7;
        xTable[3][2] = 14;
        xTable[3][3] = 21;
        xTable[3][4] = 28;

        int paddingX = digits - digitsCount;
        if (paddingX < 0) {
            paddingX = 0;
        }
        if (flags == 0) {
            drawNumberDigits(xTable[style][paddingX] + x, y, value, style, flags, canvas, resources);
        } else if (value >= 0) {
            if (value > 99999) {
                value = 99999;
            }
            if (flags == 2) {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 0, 1, canvas, resources);
            } else {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 0, 0, canvas, resources);
            }
        } else {
            if (value < -99999) {
                value = -99999;
            }
            if (flags == 2) {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 3, 1, canvas, resources);
            } else {
                drawNumberDigits(xTable[style][paddingX] + x, y, Math.abs(value), 0, 3, canvas, resources);
            }
        }
    }

    static void saveGame(GestureEngine engine, IntPair pair) {
        // serialize main game state into saveBytes, layout matches loadGame
        GameView.saveBytes[0] = 40;
        int pos = 1;
        for (int i = 0; i < 3; i++) { // 儲存 selectedCards (共 3 個 int)
            engine.writeInt(GameView.selectedCards[i], GameView.saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < 4; i++) { // 儲存下注 bids 情況 (共 4 個 int)
            engine.writeInt(GameView.bids[i], GameView.saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < 15; i++) { // 儲存牌數 cardCounts (共 15 個 int * 2)
            engine.writeInt(GameView.cardCounts[i][0], GameView.saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < 15; i++) {
            engine.writeInt(GameView.cardCounts[i][1], GameView.saveBytes, pos);
            pos += 4;
        }
        engine.writeInt(pair.first, GameView.saveBytes, pos);
        pos += 4;
        engine.writeInt(pair.second, GameView.saveBytes, pos);
        pos += 4;
        engine.writeInt(GameView.bonusFlagB, GameView.saveBytes, pos); // 儲存 bonusFlagB, bonusFlagA
        pos += 4;
        engine.writeInt(GameView.bonusFlagA, GameView.saveBytes, pos);
        pos += 4;
        // dealing is stored as the byte 1 or 0, and loadGame treats any non-zero byte as true.
        if (GameView.dealing) {
            GameView.saveBytes[pos] = 1; // 儲存 dealing 旗標
        } else {
            GameView.saveBytes[pos] = 0;
        }
        pos += 1;
        // The cast keeps only the low 8 bits, which loadGame reads back as a signed byte.
        GameView.saveBytes[pos] = (byte) GameView.deckCount; // 儲存牌堆剩餘数量
        pos += 1;
        for (int i = 0; i < 14; i++) { // 儲存牌堆內容 deck (共 14 個 int)
            engine.writeInt(GameView.deck[i], GameView.saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < GameView.cardIds.length; i++) { // 儲存 cardIds
            engine.writeInt(GameView.cardIds[i], GameView.saveBytes, pos);
            pos += 4;
        }
        // write file: filename "shc13save", 271 bytes to match loadFile
        engine.openFile("shc13save", GameView.saveBytes, 271); // 開啟並寫入檔案
        // Exactly 271 bytes are written, the same length loadGame reads.
        engine.saveFile(GameView.saveBytes, 271);
        engine.init();
    }

    // 依牌型分組結果重新排列指定列的手牌
    static void sortHand(int[][] data, int row, int count) {
        // hand holds 5 cards, so total cannot exceed 5. analyze fills groups, 9 rows of 20 slots,
        // with indices into hand, and sets their sizes in groupCounts.
        int[] hand = new int[5];
        int[] ranks = new int[5];
        int[][] groups = (int[][]) Array.newInstance(int.class, new int[]{9, 20});
        int[] groupCounts = new int[9];
        int[] scratch = new int[13];
        // init cards mapping once
        if (suitOf == null) {
            suitOf = new int[100];
            rankOf = new int[100];
            for (int i = 0; i < 100; i++) {
                suitOf[i] = i / 13;
                rankOf[i] = i % 13;
            }
        }
        // A count of 0 or less falls back to the row's stored card count.
        int total = count > 0 ? count : GameView.cardCounts2[row];
        for (int i = total - 1; i >= 0; i--) {
            hand[i] = data[row][i];
        }
        GameView.solver.analyze(hand, total, total, groups, groupCounts, 20, scratch, 0);
        // Group 8 is sorted by rank and its hand indices move with the ranks, so any cards later
        // written from group 8 come out lowest rank first.
        if (groupCounts[8] > 0) {
            for (int i = groupCounts[8] - 1; i >= 0; i--) {
                ranks[i] = rankOf[hand[groups[8][i]]];
            }
            ArrayUtils.quickSortPaired(ranks, groups[8], 0, groupCounts[8] - 1);
        }

        int usedCols = -1;
        boolean usedPartition = true;
        // If group 8 holds every card and the groups at boardRow[7], [4] and [3] are empty, the
        // row is rewritten in that rank order. Otherwise the highest v from 7 down whose group
        // boardRow[v] is non-empty chooses the layout. If no such group exists, usedPartition
        // stays true and the row is left unchanged.
        if (groupCounts[8] != total || groupCounts[GameView.boardRow[7]] + groupCounts[GameView.boardRow[4]] + groupCounts[GameView.boardRow[3]] != 0) {
            for (int v = 7; v >= 0; v--) {
                if (groupCounts[GameView.boardRow[v]] > 0) {
                    usedPartition = false;
                    usedCols = v;
                    break;
                }
            }
        } else {
            for (int i = total - 1; i >= 0; i--) {
                data[row][i] = hand[groups[8][i]];
            }
            usedPartition = true;
        }
        if (!usedPartition) {
            // c is the number of cards the chosen group places at the front. In cases 0, 1 and 6
            // the remaining total-c cards follow from group 8.
            int c = GameView.boardColumn[usedCols];
            int u = GameView.boardRow[usedCols];
            switch (usedCols) {
                case 0:
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    for (int i = total - c - 1; i >= 0; i--) {
                        data[row][i + c] = hand[groups[8][i]];
                    }
                    break;
                case 1:
                    // When the group's first card has rank 0 or outranks its third card, the
                    // group's indices are reordered with swapRangeOffset before they are written.
                    if (rankOf[hand[groups[u][0]]] == 0 || rankOf[hand[groups[u][0]]] > rankOf[hand[groups[u][2]]]) {
                        ArrayUtils.swapRangeOffset(groups[u], groups[u], 0, 2, 2);
                    }
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    for (int i = total - c - 1; i >= 0; i--) {
                        data[row][i + c] = hand[groups[8][i]];
                    }
                    break;
                case 2:
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    // The trailing cards are written only when group 8 is non-empty; otherwise the
                    // positions from c on keep their old values.
                    if (groupCounts[8] > 0) {
                        for (int i = total - c - 1; i >= 0; i--) {
                            data[row][i + c] = hand[groups[8][i]];
                        }
                        break;
                    }
                    break;
                case 3:
                    // Cases 3 and 5 write only the first c cards and leave the positions from c
                    // onward unchanged.
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    break;
                case 4:
                    // A leading card of rank 0 is moved to slot c-1. Example: ranks 0,3,4,5,6
                    // with c=5 are written as 3,4,5,6,0.
                    int shift = rankOf[hand[groups[8][0]]] == 0 ? 1 : 0;
                    // Case 4 takes its cards from group 8, which is in rank order, not from group
                    // u.
                    for (int i = (c - shift) - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[8][i + shift]];
                    }
                    if (shift > 0) {
                        data[row][c - shift] = hand[groups[8][0]];
                    }
                    break;
                case 5:
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    break;
                case 6:
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    for (int i = total - c - 1; i >= 0; i--) {
                        data[row][i + c] = hand[groups[8][i]];
                    }
                    break;
                case 7:
                    for (int i = c - 1; i >= 0; i--) {
                        data[row][i] = hand[groups[u][i]];
                    }
                    // Sorting by card id orders the cards by suit first and then by rank, because
                    // an id equals suit*13+rank.
                    ArrayUtils.quickSort(data[row], 0, c - 1);
                    break;
            }
        }
    }
}
